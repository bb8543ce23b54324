#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths
# and runs Debian's aapt over src/main/res (app first, so it wins) and the AARs' res, writing R
# for the app's packages and each AAR's package, and the binary resource apk for Robolectric.
set -e
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/../.." && pwd)"
aars="$target/aars"; out="$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/aar-test-classes" "$out"
res=(); pkgs=(de.rennotro.controlsurface de.rennotro.cs de.rennotro.android.widget)
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest="$target/classes"
    case "$(basename "$aar")" in monitor-*) dest="$target/aar-test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
  fi
  case "$(basename "$aar")" in monitor-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$out" -F "$target/resources.ap_"
