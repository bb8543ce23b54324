/*
 * Static helpers for an Android control surface: they find network interfaces by name pattern and
 * by their 1-based position in the system's interface list, classify the display into a numeric
 * layout code, parse, pad and format MIDI-style byte messages, adjust colors and bitmaps, build
 * dialogs, walk view trees and write log output. Each call counts interface positions again from
 * NetworkInterface.getNetworkInterfaces, so positions from getActiveInterfaces, getInterfaceIndex,
 * getInterfaceName and getIpForInterface agree only while that list stays the same. classifyDevice
 * stores width, height and density in static fields that hasSoftKeys, isLowResolution and
 * matchesWithPadding read, so their answers describe the real screen only after it has run.
 * Logging passes through a level threshold, an optional file stream and a shared buffer that
 * logBuffered fills and logMessage empties; toHexString and toDecimalString likewise build their
 * results in one shared buffer.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;

import de.rennotro.nmj.MidiSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class DeviceUtils {

    /**
     * Set by setLogFile; while it is non-null, logMessage prints every message to it instead of
     * the Android log.
     */
    static PrintStream logStream;
    /**
     * Collects pieces from logBuffered until logMessage flushes them as one Android log entry;
     * when logStream is set, logMessage prints only its own message and this buffer keeps its
     * contents.
     */
    private static StringBuffer logBuffer = new StringBuffer();
    /**
     * Threshold for logIfVerbose and logBuffered: a message passes only if its minLevel is at or
     * below this value, so with the default 0 only level-0 messages are written.
     */
    private static int logLevel;

    /**
     * Written only by classifyDevice; they stay 0 until then, and hasSoftKeys treats a zero width
     * or height as soft keys being present.
     */
    static private int displayWidth, displayHeight;
    static private float displayDensity;
    /**
     * Incremented on every classifyDevice call; only the first three calls log the raw metrics.
     */
    static int initCount;

    /**
     * Scratch array for measureText, replaced by a longer one when a text exceeds its length and
     * never shrunk.
     */
    static private float[] textWidths = new float[32];
    /**
     * Ascending edge lengths in pixels that hasSoftKeys compares the stored display size against,
     * both directly and minus 42 or 48 density-scaled pixels.
     */
    static final int[] standardResolutions = {240, 320, 400, 480, 540, 600, 640, 720, 768, 800, 854, 900, 960, 1024, 1080, 1200, 1280, 1366, 1400, 1440, 1520, 1536, 1600, 1920, 2048, 2160, 2220, 2244, 2280, 2560, 2880, 2960, 3000, 3840};

    /**
     * Reused by adjustColorHsv so each call allocates nothing; its contents are overwritten on
     * every call.
     */
    private static float[] hsvScratch = new float[3];

    /**
     * Amounts in dp that matchesResolution scales by density and subtracts from a reference size
     * before comparing.
     */
    static int[] offsets = new int[] {16, 42, 48, 56};

    /**
     * Reused by isPointerInView to receive the view's screen position, overwritten on every call.
     */
    static int[] location = new int[2];

    /**
     * Uses the size stored by classifyDevice: an edge above 960 gives true at once, and when
     * hasSoftKeys reports soft keys an edge above 888 is enough, so 900x600 gives true only in
     * that case.
     */
    static public boolean isLowResolution() {
        if (displayWidth > 960 || displayHeight > 960) return true;
        if (hasSoftKeys()) {
            if (displayWidth > 888 || displayHeight > 888) return true;
            return false;
        }
        return false;
    }

    static public boolean isPackageInstalled(Context ctx, String pn) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is absent, which
            // becomes false with a level-5 log; any other exception propagates to the caller.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pn, 0);
            String versionName = pi.versionName;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            logIfVerbose(5, pn + " - Not installed");
        }
        return false;
    }

    /**
     * Scales a dp value by how far the screen's width in dp differs from a reference width, 1280
     * for phones and 800 for tablets, then undoes the user's font scale. Example: phone, 1080 px
     * wide at density 3 is 360 dp, so factor = 1080 / 1280 / 3 = 0.28125; 100 dps gives 28, and
     * with fontScale 1.15 (fontFactor about 0.87) it gives 24.
     */
    public static int toScaledPixels(int dps, Context c, boolean tablet) {
        float factor = 1.f;
        float fontFactor = 1.f;

        try {
            float fontScale;
            // The assignment inside the condition reads the font scale once; any value other than
            // 1 is inverted, e.g. 1.3 gives about 0.77, so the result shrinks as the user's font
            // setting grows.
            if ((fontScale = c.getResources().getConfiguration().fontScale) != 1) {
                fontFactor = 1 / fontScale;
                logIfVerbose(2, "User fontScale != 1, correct by " + fontFactor);
            }
        } catch (Exception fse) {}

        try {
            // When the screen already is exactly the reference width in dp, factor stays 1; a
            // failure reading the metrics also leaves factor at 1.
            if (tablet == false && (c.getResources().getDisplayMetrics().widthPixels / c.getResources().getDisplayMetrics().density) != 1280) {
                factor = c.getResources().getDisplayMetrics().widthPixels / 1280.f / c.getResources().getDisplayMetrics().density;
            }  else if (tablet == true && (c.getResources().getDisplayMetrics().widthPixels / c.getResources().getDisplayMetrics().density) != 800) {
                factor = c.getResources().getDisplayMetrics().widthPixels / 800.f / c.getResources().getDisplayMetrics().density;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The product is truncated toward zero, not rounded.
        return (int) (dps * factor * fontFactor);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static PrintStream getLogStream() {
        return logStream;
    }

    /**
     * Builds labeled address strings ("WIFI: ", "USB: ", "BT-Pan: ", "P2P: ", "AP: ") from each
     * interface whose name matches one of the patterns; interfaces matching none are left out. An
     * exception while enumerating ends the scan but keeps what was gathered.
     */
    public static String[] getNetworkAddresses() {
        Vector<String> ips = new Vector<String>();
        NetworkInterface iface;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                iface = en.nextElement();
                String ni = iface.getName();
                // first non-loopback IPv4 address, otherwise the last address listed
                InetAddress inetAddress = null;
                for (Enumeration<InetAddress> enumIpAddr = iface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && inetAddress.toString().indexOf("127.0.0.1") < 0) break;
                }
                // An interface with no addresses leaves inetAddress null and is skipped.
                if (inetAddress == null) continue;

                String addr = inetAddress.toString();
                // InetAddress.toString gives "host/address", with an empty host part here
                // producing a leading slash that is cut off.
                if (addr.indexOf("/") == 0) addr = addr.substring(1);
                // The tests run in order and the first match wins, so any name with "ra" or "arc"
                // anywhere in it is labeled WIFI before the USB, Bluetooth or P2P tests are
                // reached.
                if (ni.indexOf("eth") == 0 || ni.indexOf("wlan") == 0 || ni.indexOf("mlan") != -1 || ni.indexOf("tiwlan") != -1 || ni.indexOf("wifi") != -1 || ni.indexOf("wl0") != -1 || ni.indexOf("arc") != -1 || ni.indexOf("ap0") != -1 || ni.indexOf("ra")!=-1) {
                    // Wifi entries are inserted at the front, so they come before all others, and
                    // the last wifi interface listed ends up first.
                    if (ips.size() > 0) ips.insertElementAt("WIFI: " + addr, 0);
                    else ips.add("WIFI: " + addr);
                }
                else if (ni.indexOf("usb") == 0 || ni.indexOf("rndis") != -1 ) ips.add("USB: " + addr);
                else if (ni.indexOf("bt-pan") != -1 || ni.indexOf("bnep") != -1 ) ips.add("BT-Pan: " + addr);
                else if (ni.indexOf("p2p-") != -1) ips.add("P2P: " + addr);
                else if (ni.indexOf("swlan") != -1) ips.add("AP: " + addr);
            }
        } catch (Exception e) {}

        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // The default adapter is null on devices without Bluetooth; any exception here, such
            // as a missing permission, only leaves the Bluetooth entry out.
            if (ba != null && ba.isEnabled()) ips.add("Bluetooth: " + ba.getAddress());
        } catch (Exception e) {}
        String[] ret = new String[ips.size()];
        ips.copyInto(ret);
        ips.removeAllElements();
        return ret;
    }

    /**
     * Starts from the resource metrics and, on API 17 and later, takes for each axis the larger of
     * that value and the display's real size, which also counts areas such as system bars.
     */
    public static int[] getScreenSize(Context context) {
        int ret[] = new int[2];
        ret[0] = context.getResources().getDisplayMetrics().widthPixels;
        ret[1] = context.getResources().getDisplayMetrics().heightPixels;

        if (Build.VERSION.SDK_INT >= 17) {
            Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point resolution = new Point();
            disp.getRealSize(resolution);
            ret[0] = Math.max(ret[0], resolution.x);
            ret[1] = Math.max(ret[1], resolution.y);
        }

        return ret;
    }

    public static double getScreenDiagonalInches(Activity act) {
        double ret = -1;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Pythagoras over the physical width and height in inches; e.g. 1080x1920 at 480 dpi
            // on both axes gives 2.25 and 4, so about 4.59. Any exception leaves the result at -1.
            ret = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        } catch (Exception e) {}
        return ret;
    }

    public static boolean isMainThread() {
        // Compares thread ids with the thread that owns the main looper.
        return (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
    }

    /**
     * Returns the name of the interface at the given 1-based position in the current enumeration;
     * a position of zero or less, one past the end, or a failed enumeration gives "Auto".
     */
    public static String getInterfaceName(int type) {
        NetworkInterface iface;
        int ci = 1;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ci++) {
                iface = en.nextElement();
                if (ci == type) return iface.getName();
            }
        } catch (Exception ae) {}
        return "Auto";
    }

    /** Returns the 1-based position of the first interface matching the given type name, or -1. */
    static int getInterfaceIndex(String type) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            int pos = 1;
            while (en.hasMoreElements()) {
                NetworkInterface iface = en.nextElement();
                String ns = iface.getName();
                // The type is lower-cased only for the wifi test; the other branches compare it as
                // given. A wifi-like interface is accepted if no other interface shares its name
                // minus the last character, or failing that if it has an IPv4 address, so with
                // both wlan0 and wlan1 present the first one with IPv4 wins.
                if (type.toLowerCase().indexOf("wifi") != -1 && (ns.indexOf("eth") == 0 || ns.indexOf("wlan") == 0
                        || ns.indexOf("tiwlan") != -1 || ns.indexOf("mlan") != -1 || ns.indexOf("wifi") != -1
                        || ns.indexOf("wl0") != -1 || ns.indexOf("ap0") != -1 || ns.indexOf("arc") != -1
                        || ns.indexOf("ra0") != -1)) {
                    if (isUniqueBaseName(iface)) return pos;
                    if (hasIpv4Address(iface)) return pos;
                } else if (type.indexOf("usb") != -1) {
                    if (ns.toLowerCase().indexOf("usb") == 0 || ns.toLowerCase().indexOf("rndis") == 0) return pos;
                } else if (type.indexOf("p2p") != -1) {
                    // P2P and access-point interfaces also need an IPv4 address found through
                    // getIpForInterface; pos is at least 1 here, so that call never comes back
                    // into this method.
                    if ((ns.toLowerCase().indexOf("p2p-") != -1 || ns.toLowerCase().equals("p2p0"))
                            && getIpForInterface(pos).indexOf("unknown") == -1) return pos;
                } else if (type.indexOf("swlan") != -1) {
                    if ((ns.toLowerCase().indexOf("swlan-") != -1 || ns.toLowerCase().equals("swlan0"))
                            && getIpForInterface(pos).indexOf("unknown") == -1) return pos;
                } else if (type.indexOf("bt-pan") != -1) {
                    if (ns.toLowerCase().indexOf("bt-pan") == 0 || ns.toLowerCase().indexOf("bnep") == 0) return pos;
                } else if (ns.toLowerCase().indexOf(type) != -1) {
                    return pos;
                }
                // Counts every interface, matching or not, so the result lines up with the
                // positions used by getInterfaceName and getInterfaceByIndex.
                pos++;
            }
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Tries three readings in turn and returns -1 if all fail, which cannot be told apart from a
     * parsed -1. Example: "0x1F" is read as hex after dropping its first two characters and gives
     * 31, "12.7" gives 12 from the text before the dot, and "48dip" gives 48. A null value throws
     * before the try, from the "0x" test.
     */
    public static long parseLongFlexible(String value) {
        long ret = -1;
        int radix = 10;
        if (value.indexOf("0x") != -1) radix = 16;
        try {
            if (radix == 16) value = value.substring(2);
            ret = Long.parseLong(value, radix);
        } catch (Exception e) {
            try {
                ret = Long.parseLong(value.substring(0, value.indexOf(".")));
            } catch (Exception ee) {
                try {
                    ret = Long.parseLong(value.substring(0, value.indexOf("dip")));
                } catch (Exception eee) {}
            }
        }
        return ret;
    }

    /**
     * Same fallbacks as parseLongFlexible without the hex case; a null value makes each attempt
     * throw and ends as -1.
     */
    public static int parseIntFlexible(String value) {
        int ret = -1;
        try {
            ret = Integer.parseInt(value);
        }
        catch (Exception e) {
            try {
                ret = Integer.parseInt(value.substring(0, value.indexOf(".")));
            } catch (Exception ee) {
                try {
                    ret = Integer.parseInt(value.substring(0, value.indexOf("dip")));
                } catch (Exception eee) {}
            }
        }
        return ret;
    }

    /**
     * Float.parseFloat already accepts "12.5", so the dot fallback only matters for text it
     * rejects: "12.5dip" fails first, then its part before the dot gives 12.0 and the fraction is
     * lost.
     */
    public static float parseFloatFlexible(String value) {
        float ret = -1;
        try {
            ret = Float.parseFloat(value);
        } catch (Exception e) {
            try {
                ret = Float.parseFloat(value.substring(0, value.indexOf(".")));
            } catch (Exception ee) {
                try {
                    ret = Float.parseFloat(value.substring(0, value.indexOf("dip")));
                } catch (Exception eee) {}
            }
        }
        return ret;
    }

    /**
     * Compares names with their last character dropped, ignoring case: wlan0 alongside wlan1 gives
     * false, while wlan0 alone gives true. The parameter is reused as the loop variable once its
     * name is read. An empty name makes substring throw, which is printed and then gives true.
     */
    static boolean isUniqueBaseName(NetworkInterface iface) {
        try {
            String baseName = iface.getName();
            String ifaceName;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                iface = en.nextElement();
                ifaceName = iface.getName();
                if (!ifaceName.equalsIgnoreCase(baseName)) {
                    if (baseName.substring(0, baseName.length() - 1).equalsIgnoreCase(ifaceName.substring(0, ifaceName.length() - 1))) return false;
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return true;
    }

    /**
     * True as soon as any address of the interface is IPv4.
     */
    static boolean hasIpv4Address(NetworkInterface iface) {
        try {
            for (Enumeration<InetAddress> enumIpAddr = iface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress instanceof Inet4Address) return true;
            }
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Returns the first IPv4 address in InetAddress.toString form, so it can start with a slash,
     * or an empty string when there is none.
     */
    static String getIpv4Address(NetworkInterface iface) {
        try {
            for (Enumeration<InetAddress> enumIpAddr = iface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress instanceof Inet4Address) return inetAddress.toString();
            }
        } catch (Exception e) {e.printStackTrace();}
        return "";
    }

    /** Address of the first interface matching the given type
     * (1 or negative = wifi, 2 = usb, 64 = bt-pan, 256 = p2p, 4096 = ap, other = any).
     * */
    static String getInterfaceAddress(int position, boolean getV6) {
        try {
            NetworkInterface ni;
            String ns;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                ni = en.nextElement();
                ns = ni.getName();
                // Position 1 or any negative value falls to the wifi test, where every pattern
                // must start the name; 0 and codes other than 2, 64, 256 and 4096 enter this
                // branch but no filter applies, so any interface is taken.
                if (position >= 0 && position != 1) {
                    // For USB, a name containing "usb" must start with it; a name without "usb"
                    // must contain "rndis".
                    if (position == 2) {if (ns.indexOf("usb") != -1) {if(ns.indexOf("usb") != 0) continue;} else if (ns.indexOf("rndis") < 0) continue;}
                    else if (position == 64) {if (ns.indexOf("bt-pan") < 0 && ns.indexOf("bnep") < 0) continue;}
                    else if (position == 256) {if (ns.indexOf("p2p-") < 0 && !ns.toLowerCase().equals("p2p0")) continue;}
                    else if (position == 4096) {if (ns.indexOf("swlan-") < 0 && !ns.toLowerCase().equals("swlan0")) continue;}
                } else if (!(ns.indexOf("eth") == 0 || ns.indexOf("wlan") == 0 || ns.indexOf("tiwlan") == 0 || ns.indexOf("mlan") == 0
                    || ns.indexOf("wifi") == 0 || ns.indexOf("wl0") == 0 || ns.indexOf("arc") == 0 || ns.indexOf("ap0") == 0 || ns.indexOf("ra") == 0)) continue;

                for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if ((getV6 && !(inetAddress instanceof Inet6Address)) || !(inetAddress instanceof Inet4Address)) continue;
                    String addr = inetAddress.toString();
                    // Everything up to and including the slash of the toString form is cut off,
                    // leaving the bare address.
                    return addr.indexOf("/")!=-1 ? addr.substring(addr.indexOf("/") + 1) : addr;
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        // Callers recognize failure by the text "unknown" in this value.
        return "unknown IP";
    }

    /**
     * Resolves the position to a name through getInterfaceName and tests it against a type code: 1
     * wifi-like, 2 USB, 4 and 64 Bluetooth ("bt-"), 256 P2P, 4096 access point; any other code
     * gives false. Type 1 also accepts names containing "auto" in any case, so an out-of-range
     * position, which yields "Auto", counts as wifi and fails every other type.
     */
    static boolean isInterfaceType(int position, int type) {
        try {
            String ns = getInterfaceName(position);
            switch (type) {
                case 1:
                    if (!(ns.indexOf("eth") == 0 || ns.indexOf("wlan") == 0 || ns.indexOf("mlan") != -1 || ns.indexOf("tiwlan") != -1 || ns.indexOf("wifi") != -1 || ns.indexOf("wl0") != -1 || ns.indexOf("ap0") != -1 || ns.indexOf("arc") != -1|| ns.indexOf("ra")!=-1 || ns.indexOf("p2p-")!= - 1 || ns.toLowerCase().indexOf("auto") != -1)) return false;
                    break;
                case 2: {
                    if (ns.indexOf("usb") != 0 && ns.indexOf("rndis") == -1) return false;
                }
                break;
                case 4:
                case 64: {
                    if (ns.indexOf("bt-") == -1) return false;
                }
                break;
                case 256: {
                    if (ns.indexOf("p2p-") == -1) return false;
                }
                break;
                case 4096: {
                    if (ns.indexOf("swlan") == -1) return false;
                }
                break;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {}
        return false;
    }

    static String getIpForInterface(int iListPosition) {
        NetworkInterface iface;
        int cPos = 1;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // A position of zero or less means the first wifi interface from getInterfaceIndex;
            // when that finds none it returns -1 and no position matches here.
            int position = iListPosition <= 0 ? getInterfaceIndex("wifi") : iListPosition;
            for (; en.hasMoreElements(); cPos++) {
                iface = en.nextElement();
                if (cPos != position) continue;
                for (Enumeration<InetAddress> e1 = iface.getInetAddresses(); e1.hasMoreElements();) {
                    InetAddress inetAddress = e1.nextElement();
                    if (inetAddress instanceof Inet4Address) return inetAddress.toString();
                }
            }
        } catch (Exception e) {}

        try {
            Vector<String> v = getActiveInterfaces(0);
            return v.get(0).split(",")[1];
        } catch (Exception e) {}

        return "unknown IP";
    }

    /**
     * Lists interfaces with an IPv4 address as "name,address,position", the position being 1-based
     * over all interfaces, skipped ones included. Filter bit 1 keeps USB and RNDIS interfaces, bit
     * 2 keeps Bluetooth ones; loopback, mobile, tunnel and virtual names are always skipped. An
     * exception on one interface skips only that interface.
     */
    public static Vector<String> getActiveInterfaces(int filter) {
        NetworkInterface iface;
        Vector<String> ifv = new Vector<String>();
        int posCheck = 1;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); posCheck++) {
                iface = en.nextElement();
                try {
                    if (iface.getName().startsWith("lo") || iface.getName().startsWith("arc") ||
                            iface.getName().indexOf("rmnet") != -1 || iface.getName().indexOf("sit") != -1 ||
                            iface.getName().indexOf("dummy") != -1 || iface.getName().indexOf("umts") != -1 ||
                            iface.getName().indexOf("erspan") != -1 || iface.getName().indexOf("gre") != -1  ||
                            iface.getName().indexOf("hwsim") != -1 || iface.getName().indexOf("tun") != -1  ||
                            iface.getName().indexOf("vti") != -1 || iface.getName().startsWith("epdg") ||
                            ((iface.getName().startsWith("usb") || iface.getName().startsWith("rndis")) && (filter & 1) == 0) ||
                            (iface.getName().startsWith("bt-") && (filter & 2) == 0)) continue;

                    if (!hasIpv4Address(iface)) continue;
                    String addr = getIpv4Address(iface);
                    logIfVerbose(2, "active: " + iface.getName() + " " + addr + " " + posCheck);
                    ifv.add(iface.getName() + "," + addr  + "," + posCheck);
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return ifv;
    }

    /**
     * Null when the position is zero or less, past the end, or enumeration fails.
     */
    static NetworkInterface getInterfaceByIndex(int position) {
        NetworkInterface iface;
        int cPos = 1;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); cPos++) {
                iface = en.nextElement();
                if (cPos == position) return iface;
            }
        } catch (Exception e) {}
        return null;
    }

    static boolean isBasicMode(int layoutCode) {
        // Codes 1 and below, 3 and 6 count as basic.
        return (layoutCode <= 1 || layoutCode == 3 || layoutCode == 6);
    }

    /** Layout codes other than the basic ones can show both the phone and the tablet layout. */
    public static boolean supportsBothLayouts(int layoutCode) {
        return !isBasicMode(layoutCode);
    }

    public static String getAppVersionString(Context fromContext) {
        String ret = "";
        try {
            String pn = fromContext.getPackageName();
            // Result is "package - versionName"; an empty string if the lookup fails.
            ret = pn + " - " + fromContext.getPackageManager().getPackageInfo(pn, 0).versionName;
        } catch (Exception e) {}
        return ret;
    }

    public static String buildChannelLabel(int channel, String prefix, String infix, int index) {
        try {
            String ip = getIpForInterface(channel >= 0 ? MidiSupport.getChannelAdapter(channel) : Math.abs(channel));
            if (ip.startsWith("unknown")) logIfVerbose(2, "UNKNOWN, ch " + channel + " a " + MidiSupport.getChannelAdapter(channel));
            return prefix + ip.substring(ip.lastIndexOf(".") + 1) + infix + (index + 1);
        } catch (Exception e) {
            return prefix + "???" + infix + (index + 1);
        }
    }

    /**
     * Counts channels in mode 32 (only when countMode32 is set) and channels in mode 1 or 6 that
     * have a target and a name containing "mhb " with its trailing space. An exception stops the
     * scan but keeps the count, so a match found before it still gives true.
     */
    public static boolean hasMhbChannel(boolean countMode32) {
        int count = 0;
        try {
            int channels = MidiSupport.getChannelCount();
            for (int ch = 0; ch < channels; ch++) {
                if (MidiSupport.getChannelMode(ch) == 32 && countMode32) count++;
                if ((MidiSupport.getChannelMode(ch) == 1 || MidiSupport.getChannelMode(ch) == 6) && MidiSupport.getChannelTarget(ch) != null
                        && MidiSupport.getChannelName(ch).indexOf("mhb ") != -1) count++;
            }
        } catch (Exception e) {}
        return count > 0;
    }

    /**
     * Shorthand for a one-button dialog labeled "OK" with no click listener.
     */
    static Dialog showMessageDialog(Context c, String title, String msg) {
        return showMessageDialogWithListener(c, title, msg, null);
    }

    static Dialog showMessageDialogWithListener(Context c, String title, String msg, DialogInterface.OnClickListener posListener) {
        return showConfigurableDialog(c, title, msg, posListener, "OK", null);
    }

    /**
     * A null posText falls back to "OK"; the negative button only appears when negText is given
     * and has no listener, so it only dismisses. show() both creates and displays the dialog, so
     * this must run on the main thread.
     */
    static Dialog showConfigurableDialog(Context c, String title, String msg, DialogInterface.OnClickListener posListener, String posText, String negText) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(posText != null ? posText : "OK", posListener);
        if (negText != null) b.setNegativeButton(negText, null);
        return b.show();
    }

    /**
     * The listener receives the index of the tapped choice; tapping a choice does not dismiss the
     * dialog, and a Cancel button is added only when onCancel is true.
     */
    static Dialog showSingleChoiceDialog(Context c, String title, CharSequence[] choices, int selected, DialogInterface.OnClickListener listener, boolean onCancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(title);
        b.setSingleChoiceItems(choices, selected, listener);
        if (onCancel) b.setNegativeButton("Cancel", cancelListener);
        return b.show();
    }

    /**
     * Flag bit 0x01 adds OK and 0x02 adds Cancel, both with the same listener, which can tell them
     * apart by the button argument; without a listener no buttons are added.
     */
    static Dialog showViewDialog(Context c, String title, View msgView, DialogInterface.OnClickListener listener, int flags) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(title);
        b.setView(msgView);
        if (listener != null && (flags & 0x01) != 0) b.setPositiveButton("OK", listener);
        if (listener != null && (flags & 0x02) != 0) b.setNegativeButton("Cancel", listener);
        return b.show();
    }

    public static Dialog showButtonDialog(Context context, String title, int layoutId, String[] buttonLabels, DialogInterface.OnClickListener[] listener) {
        // Theme id -1 selects the builder's default theme.
        return showThemedButtonDialog(context, title, layoutId, buttonLabels, listener, -1);
    }

    /**
     * Up to three labels map in order to the positive, negative and neutral buttons; a null label
     * skips its button. listener must have an entry for the first non-null label at index 0, while
     * shorter arrays leave the later buttons without listeners.
     */
    public static Dialog showThemedButtonDialog(Context context, String title, int layoutId, String[] buttonLabels, DialogInterface.OnClickListener[] listener, int themeResId) {
        AlertDialog.Builder builder;
        if (themeResId != -1) builder = new AlertDialog.Builder(context, themeResId);
        else builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // From API 21 the builder inflates the layout id itself; earlier levels inflate it here
        // with no parent.
        if (Build.VERSION.SDK_INT >= 21) builder.setView(layoutId);
        else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            builder.setView(inflater.inflate(layoutId, null));
        }

        for (int i = 0; i < Math.min(buttonLabels.length, 3); i++) {
            if (buttonLabels[i] == null) continue;
            if (i == 0) builder.setPositiveButton(buttonLabels[i], listener[i]);
            else if (i == 1) builder.setNegativeButton(buttonLabels[i], listener.length>1 ? listener[i] : null);
            else if (i == 2) builder.setNeutralButton(buttonLabels[i], listener.length>2 ? listener[i] : null);
        }
        return builder.show();
    }

    /**
     * First line is the exception's toString, then at most maxEntries frames as "at: Class.method,
     * line N", each ending in a newline.
     */
    static String formatStackTrace(Exception e, int maxEntries, String maxPackage) {
        StringBuffer sb = new StringBuffer();
        sb.append(e.toString());
        sb.append("\n");
        for (int i = 0; i < Math.min(maxEntries, e.getStackTrace().length); i++) {
            StackTraceElement se = e.getStackTrace()[i];
            sb.append("at: ");
            sb.append(se.getClassName());
            sb.append(".");
            sb.append(se.getMethodName());
            sb.append(", line ");
            sb.append(se.getLineNumber());
            sb.append("\n");
        }

        return sb.toString();
    }

    public static void dumpStackTrace() {
        try {
            // Throwing and catching at once prints the current call stack to standard error
            // without ending the caller.
            throw new RuntimeException();
        } catch (Exception ee) {ee.printStackTrace();}
    }

    public static void setLogFile(File outFile) {
        try {
            // Creates missing parent directories and the file; the stream then truncates it and
            // has no autoflush, so output reaches the file only when the stream's buffer flushes.
            if (!new File(outFile.getParent()).exists()) new File(outFile.getParent()).mkdirs();
            if (!outFile.exists()) outFile.createNewFile();
            logStream = new PrintStream(new FileOutputStream(outFile, false), false);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Shared by toHexString and toDecimalString, created on first use and emptied at the start of
     * each call.
     */
    private static StringBuffer hexBuffer;

    public static String toShortHex(int input) {
        // Long.toHexString sign-extends a negative int, so only the last eight digits are kept: -1
        // gives "ffffffff", while 10 gives "a" with no zero padding.
        String raw = Long.toHexString(input);
        if (raw.length() <= 8) return raw;
        return raw.substring(raw.length()-8, raw.length());
    }

    /**
     * Each byte becomes two uppercase hex digits, optionally preceded by "0x", with the separator
     * only between bytes: {0x90, 0x3C} with " " and prefix gives "0x90 0x3C".
     */
    public static String toHexString(byte[] bytes, String separator, boolean prefix) {
        if (hexBuffer == null) hexBuffer = new StringBuffer();
        hexBuffer.delete(0, hexBuffer.length());
        for (int i = 0; i < bytes.length; i++) {
            if (prefix) hexBuffer.append("0x");
            hexBuffer.append(String.format("%02X", Integer.valueOf(bytes[i] & 0xff)));
            if (separator != null && i < bytes.length - 1) hexBuffer.append(separator);
        }
        return hexBuffer.toString();
    }

    /**
     * Writes unsigned values right-aligned with leading spaces, e.g. 144, " 60" and "  5"; with
     * labels set the first three bytes get "St:", "D1:" and "D2:" in front.
     */
    public static String toDecimalString(byte[] bytes, String separator, boolean labels) {
        if (hexBuffer == null) hexBuffer = new StringBuffer();
        hexBuffer.delete(0, hexBuffer.length());
        for (int i = 0; i < bytes.length; i++) {
            if (labels && i < 3) hexBuffer.append(i == 0 ? "St:" : "D" + i + ":");
            if ((bytes[i] & 0xff) <= 10) hexBuffer.append("  ");
            else if ((bytes[i] & 0xff) <= 100) hexBuffer.append(" ");
            hexBuffer.append(bytes[i] & 0xff);
            if (separator != null && i < bytes.length - 1) hexBuffer.append(separator);
        }
        return hexBuffer.toString();
    }

    public static byte[] parseBytes(String input) {
        byte[] ret = null;
        // Null or empty input gives null.
        if (input == null || input.length() == 0) return ret;
        int offset = 1;
        // Without "0x", commas or spaces the text is read as packed hex pairs; a single character
        // is read as hex, then as decimal.
        if (input.indexOf("0x") < 0 && input.indexOf(",") < 0 && input.indexOf(" ") < 0) {
            if (input.length() < 2) {
                try {
                    return new byte[] {(byte) Integer.parseInt(input, 16)};
                } catch (NumberFormatException e) {
                    try {
                        return new byte[] {(byte) Integer.parseInt(input, 10)};
                    } catch (Exception ee) {
                        return null;
                    }
                }
            }
            // A trailing odd character is dropped and a pair that is not hex becomes 0: "903C7F"
            // gives 90 3C 7F and "903" gives just 90.
            ret = new byte[input.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                try {
                    ret[i] = (byte) Integer.parseInt(input.substring(i * 2, i * 2 + 2), 16);
                } catch (NumberFormatException e) {
                    ret[i] = 0;
                }
            }
        } else {
            // When ", " appears all spaces are removed, so "90, 3C" becomes "90,3C"; otherwise
            // remaining spaces become commas, so "90 3C" is read the same way.
            if (input.indexOf(", ") != -1) input = input.replace(" ", "");
            if (input.indexOf(" ") != -1) input = input.replace(" ", ",");
            if (input.indexOf(",") != -1) {
                String[] parts = input.split(",");
                ret = new byte[parts.length];
                for (int i = 0; i < ret.length; i++) {
                    try {
                        if (parts[i].indexOf("0x") < 0) {
                            try {
                                // Plain parts are read as hex first, so "10" means 0x10, not ten;
                                // decimal is tried only when hex fails. An empty part, as in
                                // "90,,3C", fails both and becomes 0.
                                ret[i] = (byte) Integer.parseInt(parts[i], 16);
                            } catch (NumberFormatException e) {
                                ret[i] = (byte) Integer.parseInt(parts[i], 10);
                            }
                        } else {
                            ret[i] = (byte) Integer.parseInt(parts[i].substring(2), 16);
                        }
                    } catch (NumberFormatException e) {
                        ret[i] = 0;
                    }
                }
            } else {
                // Handles text like "0x900x3C": splitting gives an empty piece before the first
                // "0x", which offset 1 skips; input not starting with "0x", such as "900x3C",
                // keeps every piece.
                String[] parts = input.split("0x");
                if (input.indexOf("0x") != 0) offset = 0;
                ret = new byte[parts.length - offset];
                for (int i = 0; i < ret.length; i++) {
                    try {
                        ret[i] = (byte) Integer.parseInt(parts[i + offset], 16);
                    } catch (NumberFormatException e) {
                        ret[i] = 0;
                    }
                }
            }
        }
        return ret;
    }

    /** Extends a short status message to its full length, or returns null for non-status data. */
    public static byte[] padMessage(byte[] bytes) {
        // Needs a leading byte with the top bit set. The length comes from getMidiMessageLength,
        // except that 0xFF is fixed at 3. A message that is already long enough comes back
        // unchanged.
        if (bytes == null || bytes.length == 0 || (bytes[0] & 0x80) == 0) return null;
        // 0xF0 gives length -1, so sysex data is never padded.
        int len = (bytes[0] & 0xff) == 255 ? 3 : getMidiMessageLength(bytes[0]);
        if (bytes.length < len) {
            byte[] ret = new byte[len];
            System.arraycopy(bytes, 0, ret, 0, bytes.length);
            // Only messages of up to three bytes get a filled last byte: 127 for a three-byte
            // message, so {0x90, 0x3C} becomes 90 3C 7F and {0x90} becomes 90 00 7F; a two-byte
            // one such as {0xC0} gets 0, and 0xFF gets FF 00 00.
            if (len <= 3) ret[len - 1] = (byte) ((bytes[0] & 0xff) != 255 && len >= 3 ? 127 : 0);
            return ret;
        }
        return bytes;
    }

    /**
     * A negative channel selects the global event names; for a channel, event 4 is named by its
     * detail code and events -1, 1 and 2 by fixed names. Any other event or detail leaves only the
     * "Channel n, " prefix, and the result always ends in a newline.
     */
    public static String describeEvent(int channel, int event, int detail) {
        if (channel < 0) {
            if (event == 0) return "SYSTEM_INIT";
            if (event == 1) return "CONNECTIVITY_CHANGED ";
            if (event == 529) return "QUERY_USB ";
            if (event == 528) return "SCAN_BT";
            return "Unknown global event: " + event;
        }
        StringBuffer sb = new StringBuffer("Channel " + channel + ", ");
        if (event == 4) {
            switch (detail) {
                case 4: sb.append("CH_WAITING"); break;
                case 8: sb.append("CH_DISCOVERED"); break;
                case 16: sb.append("CH_PRESENT"); break;
                case 32: sb.append("CH_CONNECTED"); break;
                case 64: sb.append("CLIENT_CONNECT"); break;
                case 128: sb.append("CH_DISCONNECTED"); break;
                case 256: sb.append("CLIENT_DISCONNECT"); break;
                case 512: sb.append("CH_GONE"); break;
                case 1024: sb.append("CH_LOST"); break;
                case 4096: sb.append("NO_RESPONSE"); break;
                case 8192: sb.append("PKT_LOSS"); break;
                default: break;
            }
        } else if (event == -1) sb.append("CH_REMOVED");
        else if (event == 1) sb.append("CH_OPENED");
        else if (event == 2) sb.append("CH_CLOSED");
        return sb.append("\n").toString();
    }

    /**
     * Counts the first byte as one status byte and then each byte from index 3 on with the top bit
     * set other than 247 (0xF7); bytes 1 and 2 are never examined. Example: 90 3C 7F 80 3C 00
     * gives 2.
     */
    public static int countStatusBytes(byte[] bytes) {
        int count = 1;
        for (int i = 3; i < bytes.length; i++) {
            if ((bytes[i] & 0x80) != 0 && (bytes[i] & 0xff) != 247) count++;
        }
        return count;
    }

    /** The message a control gets when its node has no midi attribute: FF FF FF. */
    public static boolean isPlaceholder(byte[] bytes) {
        return bytes != null && bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xff && (bytes[2] & 0xff) == 0xff;
    }

    public static boolean isEmptyMessage(byte[] bytes) {
        // Null, empty and the FF FF FF placeholder all count as empty.
        return bytes == null || bytes.length == 0 || isPlaceholder(bytes);
    }

    /** A controller MSB followed by its LSB partner (controller + 32), as in B0 07 vv 27 ll. */
    public static boolean is14Bit(byte[] bytes) {
        // Shorter than five bytes gives false before any index is read.
        return bytes.length >= 5 && (bytes[0] & 0xf0) == 0xb0 && (bytes[1] & 0xff) < 32 && (bytes[3] & 0xff) == (bytes[1] & 0xff) + 32;
    }

    /** Big-endian int at the given offset. */
    public static int readInt(byte[] bytes, int offset) {
        if (bytes == null) return 0;
        int ret = 0;
        int shift = 3;
        // Multiplication binds tighter than the shift, so each byte moves by shift * 8 bits: 00 00
        // 01 02 gives 258. offset + 4 must not exceed the array length.
        for (int i = offset; i < offset + 4; i++, shift--) ret |= (bytes[i] & 0xff) << shift * 8;
        return ret;
    }

    public static float readFloat(byte[] bytes, int offset) {
        if (bytes == null) return 0;
        // Reinterprets the four big-endian bytes as float bits, e.g. 3F 80 00 00 gives 1.0.
        return Float.intBitsToFloat(readInt(bytes, offset));
    }

    /** Writes the float big-endian and returns the offset behind it. */
    public static int writeFloat(float value, byte[] bytes, int offset) {
        int bits = Float.floatToIntBits(value);
        // 1.0 is written as 3F 80 00 00; returning offset + 4 lets calls be chained to fill
        // consecutive slots.
        for (int i = 0; i < 4; i++) bytes[offset + i] = (byte) ((bits >> (3 - i) * 8) & 0xff);
        return offset + 4;
    }

    public static float expCurve(float value) {
        // Maps 0 to 0 and 1 to 1 along an exponential curve: 0.5 gives 2^1 = 2, so (2 - 0.5) / 7.5
        // = 0.2.
        return (float) ((Math.pow(2, value * 4 - 1) - 0.5) / 7.5);
    }

    /**
     * Guesses from the stored display size whether on-screen navigation keys take up space. API 10
     * and below gives false; before classifyDevice has stored a size it gives true.
     */
    public static boolean hasSoftKeys() {
        if (Build.VERSION.SDK_INT <= 10) return false;

        boolean earlySk = displayWidth <= 0 || displayHeight <= 0;
        if (earlySk) return true;

        for (int i = 0; i < standardResolutions.length; i++) {
            // An edge within 2 px of a standard size minus 42 or 48 dp counts as shortened by soft
            // keys: at density 2, a height of 1184 = 1280 - 96 gives true.
            if (Math.abs(displayHeight - (standardResolutions[i] - (42 * displayDensity))) < 2 ||
                Math.abs(displayHeight - (standardResolutions[i] - (48 * displayDensity))) < 2 ||
                Math.abs(displayWidth- (standardResolutions[i] - (42 * displayDensity))) < 2 ||
                Math.abs(displayWidth - (standardResolutions[i] - (48 * displayDensity))) < 2) {
                return true;
            }
            // When both edges are standard sizes, such as 1920x1080, the screen counts as
            // unshortened and the answer is false.
            if (displayHeight == standardResolutions[i]) {
                for (int j = 0; j < standardResolutions.length; j++) if (displayWidth == standardResolutions[j]) return false;
            }
            if (displayWidth == standardResolutions[i]) {
                for (int j = 0; j < standardResolutions.length; j++) if (displayHeight == standardResolutions[j]) return false;
            }
        }

        if (displayHeight != 1024) { // gap up to the next multiple of 80
            // Example: height 592 at density 1 leaves 592 % 80 = 32, so the gap is 48 = 48 dp and
            // the answer is true; the second test also allows a gap one step of 80 larger.
            float h = 80 - displayHeight % 80;
            if (Math.abs(h - (displayDensity * 42)) < 2 || Math.abs(h - (displayDensity * 48)) < 2) {
                return true;
            }
            h = h + 80;
            if (Math.abs(h - (displayDensity * 42)) < 2 || Math.abs(h - (displayDensity * 48)) < 2) {
                return true;
            }
        }
        // Density between 1.3 and 1.4 decides these listed heights directly: 800 and 1280 give
        // false, 736 and 1205 give true.
        if (displayHeight == 800 || displayHeight == 1280) {
            if (displayDensity > 1.3f && displayDensity < 1.4f) {
                return false;
            }
        }
        if (displayHeight == 736 || displayHeight == 1205) {
            if (displayDensity > 1.3f && displayDensity < 1.4f) {
                return true;
            }
        }

        if (displayWidth != 1024) { // gap up to the next multiple of 80
            float w = 80 - displayWidth % 80;
            if (Math.abs(w - (displayDensity * 42)) < 2 || Math.abs(w - (displayDensity * 48)) < 2) {
                return true;
            }
            w = w + 80;
            if (Math.abs(w - (displayDensity * 42)) < 2 || Math.abs(w - (displayDensity * 48)) < 2) {
                return true;
            }
        }
        if (displayWidth == 800 || displayWidth == 1280) {
            // Exact float comparison, so only that precise density matches.
            if (displayDensity == 1.33125f) {
                return false;
            }
        }

        // Only on API 14 through 28 is the window manager's own navigation bar answer read through
        // reflection; any failure is printed and falls through.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 29) {
            try {
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getServiceMethod = serviceManagerClass.getMethod("getService", new Class[] { String.class });
                IBinder retbinder = (IBinder)getServiceMethod.invoke(serviceManagerClass, new Object[] { "window" }); // Get the service IWindowManager.
                Class<?> iWindowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
                Method asInterface = iWindowManagerStubClass.getMethod("asInterface", new Class[] { IBinder.class });
                Object iWindowManager = asInterface.invoke(iWindowManagerStubClass, new Object[] { retbinder });		// Get the hasNavigationBar method
                Method hasNavBar = iWindowManager.getClass().getMethod("hasNavigationBar");
                return (Boolean)hasNavBar.invoke(iWindowManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every case not decided above is treated as having soft keys.
        return true;

    }

    public static boolean isAndroidUsbName(String inName) {
        // Case-insensitive: " peri" or " péri" anywhere in the name is enough, otherwise it needs
        // both "android" and "usb", as in "Android USB Peripheral Port".
        if (inName.toLowerCase().indexOf(" peri")!=-1 || inName.toLowerCase().indexOf(" p\u00e9ri")!=-1) return true;
        return (inName.toLowerCase().indexOf("android") != -1 && inName.toLowerCase().indexOf("usb") != -1);
    }

    /**
     * Replaces the tokens L_, _R, U_ and _D with replacement characters, in that order. Each
     * length test looks at the string after the earlier replacements, and a string that is exactly
     * two characters long, the token alone, gets a different replacement character than a token
     * inside longer text.
     */
    public static String replaceArrowTokens(String input) {
        if (Build.VERSION.SDK_INT < 23) {
            String s1 = input.replace("L_", input.length() == 2 ? "\u25c4" : "\u25c0");
            String s2 = s1.replace("_R", s1.length() == 2 ? "\u25ba" : "\u25b6");
            String s3 = s2.replace("U_", s2.length() == 2 ? "\u25be" : "\u25b2");
            return s3.replace("_D", s3.length() == 2 ? "\u25b4" : "\u25bc");
        }
        // text variation selector keeps the glyphs from being drawn as emoji
        String s1 = input.replace("L_", input.length() == 2 ? "\u25c4\ufe0e" : "\u25c0\ufe0e");
        String s2 = s1.replace("_R", s1.length() == 2 ? "\u25ba\ufe0e" : "\u25b6\ufe0e");
        String s3 = s2.replace("U_", s2.length() == 2 ? "\u25be\ufe0e" : "\u25b2\ufe0e");
        return s3.replace("_D", s3.length() == 2 ? "\u25b4\ufe0e" : "\u25bc\ufe0e");
    }

    public static String capitalize(String input) {
        // Null or empty input gives an empty string.
        if (input == null || input.length() == 0) return "";
        // Each underscore-separated part is capitalized on its own and joined with spaces, so
        // "play_mode" gives "Play Mode"; only the first letter of each part changes.
        if (input.indexOf("_") != -1) {
            String[] parts = input.split("_");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                sb.append(capitalize(parts[i]));
                sb.append(" ");
            }
            return sb.toString().trim();
        }
        return input.substring(0, 1).toUpperCase() + (input.length() > 1 ? input.substring(1) : "");
    }

    /**
     * Switching on hides the navigation and status bars with the sticky immersive flag written as
     * its literal value; switching off keeps only fullscreen. Below API 16 nothing happens, and
     * exceptions are printed only.
     */
    public static void setImmersiveMode(View decorView, boolean state) {
        try {
            if (Build.VERSION.SDK_INT < 16) return;
            if (state) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | 4096 /*View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY*/);
            else decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * A control change on any channel with controller number 0; the array needs at least two
     * bytes.
     */
    static public boolean isBankSelect(byte[] bytes) {return ((bytes[0] & 0xf0) == 0xb0 && bytes[1] == 0);}

    /**
     * Null counts as white; otherwise only a three-byte array of 255, 255, 255 qualifies.
     */
    static public boolean isAllWhite(byte[] inColor) {if (inColor == null || (inColor.length == 3 && (inColor[0] & 0xff) == 255 && (inColor[1] & 0xff) == 255 && (inColor[2] & 0xff) == 255)) return true; return false;}

    /**
     * Near gray when red and green each differ from blue by at most 1; alpha is ignored, e.g.
     * 0xFF808081 gives true.
     */
    static public boolean isNearGray(int col) {
        int g = col & 0xff;
        return !(Math.abs(g - ((col >> 8) & 0xff)) > 1 || Math.abs(g - ((col >> 16) & 0xff)) > 1);
    }

    /**
     * Weights red 3, green 4 and blue 1, then divides by 8: white gives (765 + 1020 + 255) >> 3 =
     * 255.
     */
    static public int approxBrightness(int col) {return (((col >> 16) & 0xff) * 3 + (col & 0xff) + ((col >> 8) & 0xff) * 4) >> 3;}

    /**
     * Multiplies the HSV value by factor and clamps saturation and value to 0..1, so a factor
     * above 1 brightens; alpha is passed on from the top byte of the input.
     */
    static public int darkenColor(int col, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(col, hsv);

        hsv[2] = hsv[2] *= factor;
        if (hsv[1] < 0) hsv[1] = 0;
        if (hsv[1] > 1) hsv[1] = 1;
        if (hsv[2] < 0) hsv[2] = 0;
        if (hsv[2] > 1) hsv[2] = 1;
        return Color.HSVToColor(col >> 24, hsv);
    }

    /**
     * Same as darkenColor; the factor may be above or below 1.
     */
    static public int scaleColor(int col, float factor) {return darkenColor(col, factor);}

    /**
     * alpha runs from 0 to 1 and is truncated, so 0.5 gives 127 (0x7F); the RGB part is kept.
     */
    static public int withAlpha(int col, float alpha) {return (col & 0xffffff) | (((int) (alpha * 255))<<24);}

    /**
     * A modifier of zero or less leaves its channel unchanged; there is no clamping, so results
     * above 1 are left to Color.HSVToColor.
     */
    public static int adjustColorHsv(int color, float sModifier, float vModifier) {
        int alpha = color >> 24;
        Color.colorToHSV(color, hsvScratch);

        if (sModifier > 0) hsvScratch[1] *= sModifier;
        if (vModifier > 0) hsvScratch[2] *= vModifier;

        return Color.HSVToColor(alpha, hsvScratch);
    }

    /**
     * Adds the per-character widths into an int; each compound addition truncates, so three
     * characters of 5.6 px give 15 rather than 16.8.
     */
    public static int measureText(String text, Paint paint) {
        if (text.length() > textWidths.length) textWidths = new float[text.length()];
        paint.getTextWidths(text, textWidths);
        int ret = 0;
        for (int i = 0; i < text.length(); i++) ret += textWidths[i];
        return ret;
    }

    static Bitmap loadRecolored(Resources res, int resId, int fromColor, int toColor) {
        try {
            // Equal colors return the decoded bitmap without copying; any exception gives null.
            Bitmap bmp = BitmapFactory.decodeResource(res, resId);
            if (fromColor == toColor) return bmp;
            return recolorBitmap(bmp, fromColor, toColor);
        } catch (Exception e) {
            return null;
        }
    }

    /** Moves pixels within 20 per channel of fromColor over to toColor, keeping their offset; grays and transparent pixels stay. */
    static Bitmap recolorBitmap(Bitmap src, int fromColor, int toColor) {
        try {
            // The copy is mutable so setPixel works on it; a bitmap without a config is copied as
            // ARGB_8888.
            Bitmap out = src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    int pixel = out.getPixel(x, y);
                    // Gray pixels and fully transparent ones, whose top byte is 0, are skipped.
                    if (isNearGray(pixel) || pixel >> 24 == 0) continue;
                    int dr = ((pixel >> 16) & 0xff) - ((fromColor >> 16) & 0xff);
                    if (Math.abs(dr) > 20) continue;
                    int dg = ((pixel >> 8) & 0xff) - ((fromColor >> 8) & 0xff);
                    if (Math.abs(dg) > 20) continue;
                    int db = (pixel & 0xff) - (fromColor & 0xff);
                    if (Math.abs(db) > 20) continue;
                    // The per-channel offset from fromColor is added to toColor and clamped to
                    // 0..255, keeping alpha: with fromColor 3366CC and toColor CC3300, pixel
                    // 3A60C0 becomes D32D00.
                    out.setPixel(x, y, (pixel & ~0xffffff)
                            | (Math.min(Math.max(0, ((toColor >> 16) & 0xff) + dr), 255) << 16)
                            | (Math.min(Math.max(0, ((toColor >> 8) & 0xff) + dg), 255) << 8)
                            | Math.min(Math.max(0, (toColor & 0xff) + db), 255));
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Draws a shadowed dot of the given color on a blank bitmap sized like the resource. */
    public static Bitmap createDotBitmap(Resources res, int resId, int color, int extra, float scale) {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(res, resId);
            // The decoded resource only provides the size; the output starts fully transparent.
            Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(out);
            paint.setColor(0x88222222);
            float radius;
            // The record drawable gets a radius of 7 or 6 times scale, all others 8 times scale;
            // e.g. scale 2 gives a radius of 16.
            if (resId == R.drawable.csf_record_0) radius = (scale <= 1 ? 7 : 6) * scale;
            else radius = 8 * scale;
            // The semi-transparent dark shadow sits 1 or 2 px right and down depending on scale;
            // the colored dot is then drawn on top at the exact center.
            canvas.drawCircle(bmp.getWidth() / 2 + (scale < 1.5f ? 1 : 2), bmp.getHeight() / 2 + (scale < 1 ? 1 : 2), radius, paint);
            paint.setColor(color);
            canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, radius, paint);
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Long edge over short edge below 1.5: 1024x768 (1.33) is squarish, 1280x720 (1.78) is not.
     */
    static public boolean isSquarish(Display display) {return ((float)Math.max(display.getWidth(), display.getHeight()) / Math.min(display.getWidth(), display.getHeight()) < 1.5)  ? true : false;}

    /**
     * Each intermediate color subtracts a fixed per-channel step, the start-to-end difference
     * divided by steps - 2 and truncated, from the previous color and is forced opaque. steps must
     * be at least 1; with 2 the loop never runs and the result is just start and end.
     */
    static public int[] interpolateColors(int start, int end, int steps) {
        int[] ret = new int[steps];
        ret[0] = start;
        int ri = (int)((((start >> 16) & 0xff) - ((end >> 16) & 0xff)) / (float)(steps-2));
        int gi = (int)((((start >> 8) & 0xff) - ((end >> 8) & 0xff)) / (float)(steps-2));
        int bi = (int)(((start & 0xff) - (end & 0xff)) / (float)(steps-2));

        for (int i = 1; i < steps - 1; i++) {
            int r = ((ret[i-1] >> 16) & 0xff)-ri;
            int g = ((ret[i-1] >> 8) & 0xff) - gi;
            int b = (ret[i-1] & 0xff) - bi;
            ret[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        ret[ret.length-1] = end;
        return ret;
    }

    /** True if (x, y) lies within the circle of the given radius centered at (radius, radius). */
    public static boolean isInCircle(int x, int y, int radius) {
        // Strictly inside, so a point on the circle such as (0, radius) gives false.
        return Math.pow(radius - x, 2) + Math.pow(radius - y, 2) < Math.pow(radius, 2);
    }

    /**
     * True when the array holds one full message followed by more data with no new status byte.
     * Example: 90 3C 7F 3E 7F has length 3, so index 3 is checked and the result is true. A lone
     * message, or sysex with length -1, gives false; an empty array throws.
     */
    static public boolean isRunningStatusSequence(byte[] checkBytes) {
        int nBytes = DeviceUtils.getMidiMessageLength(checkBytes[0]);
        if (nBytes < 0 || checkBytes.length <= nBytes) return false;

        // Steps by the data length of a message, checking the first byte of each following group,
        // and by 1 for one-byte messages.
        for (int i = nBytes; i < checkBytes.length; i += Math.max(nBytes - 1, 1)){
            if ((checkBytes[i] & 0x80) != 0) return false;
        }
        return true;
    }

    /**
     * The length of the MIDI message a status byte starts: 2 for 0xC0 to 0xDF, 3 for everything
     * else below 0xF0, -1 for 0xF0 (sysex), and special lengths for 0xF1 to 0xF3. Any higher byte
     * gives 1.
     */
    static public int getMidiMessageLength(int firstByte) {
        // Masking with 0xff lets callers pass a signed byte: byte 0x90 arrives as -112 and is
        // compared as 144.
        if ((firstByte & 0xff) < 0xf0) {
            if ((firstByte & 0xff) >= 0xc0 && (firstByte & 0xff) <= 0xdf) return 2;
            else return 3;
        } else {
            if ((firstByte & 0xff) > 0xf0) {
                if ((firstByte & 0xff) == 0xf2) return 3; // 11110010
                if ((firstByte & 0xff) == 0xf1 || (firstByte & 0xff) == 0xf3) return 2; // 11110001, 11110011
                return 1;
            } else return -1; // 11110000
        }
    }

    /**
     * Only the start of the whole string decides the format; the string is then split at that
     * marker and each piece is read as a code point, hex except for the "&#" form. Example:
     * "&#x41;&#x42;" splits into "", "41;", "42;" and gives "AB". Input with no known prefix is
     * returned unchanged.
     */
    static public String decodeCharEntities(String inString) {
        String ret = inString;
        int base = 16;
        String[] sl = null;
        if (inString.startsWith("\\u")) sl = inString.split("\\\\u");
        else if (inString.startsWith("U+")) sl = inString.split("U+");
        else if (inString.startsWith("&#x")) sl = inString.split("&#x");
        else if (inString.startsWith("&#")) {sl = inString.split("&#"); base=10;}

        if (sl != null) {
            ret = "";
            for (int i=0; i<sl.length; i++) {
                try {
                    // NumberFormatException and the exception from an invalid code point are both
                    // IllegalArgumentExceptions, so either one appends the raw piece, and empty
                    // pieces are dropped.
                    if (sl[i].endsWith(";")) sl[i] = sl[i].replace(";", "");
                    int curChar = Integer.parseInt(sl[i], base);
                    ret += new String(Character.toChars(curChar));
                } catch (IllegalArgumentException e) {if (sl[i].length() > 0) ret+=sl[i];}
            }
        }
        return ret;
    }

    static public int computeLayoutCode(Display display, float density) {return DeviceUtils.classifyDevice(display.getWidth(), display.getHeight(), density);}

    /**
     * Stores the metrics for the other display helpers, then returns a layout code chosen by
     * density band and by matching the edges against reference sizes, allowing for 42, 48 or 56 dp
     * of padding. Example: 1280x800 at density 1 matches 1280 and then 800 and gives 4; 854x480 at
     * density 1 matches nothing and falls to the final test, where 480 dp is below 600 and gives
     * 47.
     */
    static public int classifyDevice(int width, int height, float density) {
        displayWidth = width;
        displayHeight = height;
        displayDensity = density;
        if (initCount++ < 3) logIfVerbose(2, "w: " + width + " h: " + height + " d: " + density + " sdk: " + Build.VERSION.SDK_INT);
        int val;

        // Paddings are converted to rounded pixels once and passed to matchesWithPadding.
        int navOff48 = Math.round(48 * density);
        int navOff42 = Math.round(42 * density);
        int navOff56 = Math.round(56 * density);

        if (density <= 1.0) {
            if (matchesWithPadding(800, width, height, navOff42, navOff48) && matchesWithPadding(480, width,height, navOff42, navOff48)) return 9;
            if (matchesWithPadding(1024, width, height, navOff42, navOff48)) {
                if (   matchesWithPadding(600, width, height, navOff42, navOff48)) return 1;
                else if (matchesWithPadding(768, width, height, navOff42, navOff48)) return 6;
                else if (matchesWithPadding(695, width, height, navOff42, navOff48))return 10;
            }

            if (matchesWithPadding(1066, width, height, navOff42, navOff48) &&matchesWithPadding(552, width, height,navOff42, navOff48)) return 1;
            if (matchesWithPadding(768, width, height, navOff42, navOff48) && matchesWithPadding(951, width, height,  navOff42, navOff48)) return 10;

            if (matchesWithPadding(1280, width, height, navOff42, navOff48)) {
                if (matchesWithPadding(720, width, height,navOff42, navOff48)) return 2;
                else if (matchesWithPadding(768, width, height,navOff42, navOff48)) return 3;
                else if (matchesWithPadding(800, width, height,navOff42, navOff48)) return 4;
            }


            if (matchesWithPadding(800, width, height,navOff42, navOff48) && matchesWithPadding(600, width, height,navOff42, navOff48))return 8;
            if (matchesWithPadding(1920, width, height,navOff42, navOff48) && (matchesWithPadding(1200, width, height,navOff42, navOff48) || matchesWithPadding(1200, width, height, navOff56, navOff56) || matchesWithPadding(1080, width, height,navOff42, navOff48) || matchesWithPadding(1080, width, height, navOff56, navOff56) || matchesWithPadding(1280, width, height,navOff42, navOff48) || matchesWithPadding(1280, width, height,navOff56, navOff56))) return 17;

            // Unmatched screens at density 1 or less return here only when the long edge exceeds
            // 1000 px: 1200 or more gives 2, anything else 1.
            val = Math.max(width, height);

            if (val > 1000) {
                if (Math.max(width, height) >= 1200) return 2;
                else return 1;
            }
        }

        else if (density <= 1.5) {
            if (matchesWithPadding(1024, width, height, navOff42, navOff48)) {
                if (matchesWithPadding(600, width, height, navOff42, navOff48)) return 16;
                else if (matchesWithPadding(768, width, height, navOff42, navOff48)) return 22;
            }

            if (matchesWithPadding(1280, width, height, navOff42, navOff48)) {
                // 1280x720 gives 32 at exactly density 1.5 and 18 below it.
                if (matchesWithPadding(720, width, height, navOff42, navOff48)) return density == 1.5f ? 32 : 18;
                else if (matchesWithPadding(768, width, height, navOff42, navOff48)) return 19;
                else if (matchesWithPadding(800, width, height, navOff42, navOff48)) return density < 1.5f ? 21 : 20;
            }

            // A fixed 84 px padding, not scaled by density, is also accepted for these sizes.
            if (matchesWithPadding(1440, width, height, navOff42, navOff48) &&  (matchesWithPadding(900, width, height, navOff42, navOff48) || matchesWithPadding(900, width, height, 84, 84))) return 23;
            if (matchesWithPadding(1440, width, height, 84, 84) &&  (matchesWithPadding(900, width, height, navOff42, navOff48) || matchesWithPadding(900, width, height, 84, 84))) return 23;

            if (matchesWithPadding(1920, width, height, navOff42, navOff48) &&  (matchesWithPadding(1200, width, height, navOff42, navOff48) || matchesWithPadding(1080, width, height, navOff42, navOff48) || matchesWithPadding(1280, width, height, navOff42, navOff48))) return 17;
            if (matchesWithPadding(1920, width, height, 84, navOff48) && matchesWithPadding(1280, width, height, navOff42, 84)) return 17;
            if (matchesWithPadding(2048, width, height, navOff42, navOff48) &&  (matchesWithPadding(1200, width, height, navOff42, navOff48) || matchesWithPadding(1200, width, height, 84, 84))) return 26;
            if (matchesWithPadding(2048, width, height, navOff42, navOff48) &&  (matchesWithPadding(1536, width, height, navOff42, navOff48) || matchesWithPadding(1536, width, height, 84, 84))) return 27;

            // Densities near 1.33 with an edge within 12 px of 1216 give 21; densities near 1.13
            // with a long edge from 1024 up to 1299 give 16.
            if (Math.abs(density - 1.33125f) < 0.1f && (Math.abs(width - 1216) < 12 || Math.abs(height - 1216) < 12)) return 21;
            if (Math.abs(density - 1.13125f) < 0.1f && (Math.max(width, height) >= 1024 && Math.max(width, height) < 1300)) return 16;
            // A long edge above 1280 decides by aspect ratio: 1.7 or more gives 46, e.g.
            // 2400x1080, otherwise 31.
            if (Math.max(width, height) > 1280) return (float)Math.max(width, height) / Math.min(width, height) >= 1.7f ? 46 : 31;
        }

        else if (density <= 2.0) {
            if (matchesWithPadding(1024, width, height, navOff42, navOff48)) {
                if (matchesWithPadding(600, width, height, navOff42, navOff48)) return 34;
                else if (matchesWithPadding(768, width, height, navOff42, navOff48)) return 38;
            }
            if (matchesWithPadding(1280, width, height, navOff42, navOff48)) {
                if (matchesWithPadding(720, width, height, navOff42, navOff48)) return 32;
                else if (matchesWithPadding(800, width, height, navOff42, navOff48)) return 33;
                else if (matchesWithPadding(768, width, height, navOff42, navOff48)) return 35;
            }
            if (matchesWithPadding(1920, width, height, navOff42, navOff48) && (matchesWithPadding(1200, width, height, navOff42, navOff48) || matchesWithPadding(1200, width, height, 112, 112)|| matchesWithPadding(1280, width, height, 112, 112))) return 28;
            if (matchesWithPadding(2048, width, height, navOff42, navOff48) && (matchesWithPadding(1200, width, height, navOff42, navOff48) || matchesWithPadding(1200, width, height, 112, 112))) return 26;
            if (matchesWithPadding(2048, width, height, navOff42, navOff48) && (matchesWithPadding(1536, width, height, navOff42, navOff48) || matchesWithPadding(1536, width, height, 112, 112))) return 27;

            if ((matchesWithPadding(2560, width, height, navOff42, navOff48) || matchesWithPadding(2560, width, height, 112, 112)) && (matchesWithPadding(1600, width, height, navOff42, navOff48) || matchesWithPadding(1600, width, height, 112, 112))) return 25;
            // Every density from 1.5 to 2 returns here: a long edge of at least 1920 - 48 dp with
            // a ratio under 1.6 gives 31, otherwise 46, e.g. at density 2 the edge threshold is
            // 1824.
            if (Math.max(width, height) >= (1920 - 48 * density) && ((float)Math.max(width, height) / Math.min(width, height) < 1.6f)) return 31;
            else return 46;
        }

        else if (density <= 3.0) {
            // The 2560x1600 checks apply only up to density 2.5; above that, and above density 3,
            // only the aspect ratio decides between 31 and 47.
            if (density <= 2.5 && (matchesWithPadding(2560, width, height, navOff42, navOff48) || matchesWithPadding(2560, width, height, 112, 112)) && (matchesWithPadding(1600, width, height, navOff42, navOff48) || matchesWithPadding(1600, width, height, 112, 112))) return 25;
            else if (density <= 2.5 && Math.max(width, height) >= (2560 - 48 * density) && ((float)Math.max(width, height) / Math.min(width, height) < 1.6f)) return 31;
            else if (Math.max((float)width / height, (float)height / width)  < 1.6)  return 31;
            else return 47;
        }

        else {
            if (Math.max((float)width / height, (float)height / width)  < 1.6)  return 31;
            else return 47;
        }

        // Reached only from the density bands up to 1.5; a short edge of 600 dp or more gives 31.
        if (Math.min(width, height) / density >= 600) return 31;

        return 47;
    }

    /**
     * The hex part is a prefix digit, bit 1 for soft keys and bit 2 for ObjectTunnel.displayFlag,
     * followed by the layout code as at least two hex digits: soft keys, flag off and code 4 give
     * "(0x104)".
     */
    static public String describeDisplay(Display display, float density) {
        // hasSoftKeys runs before computeLayoutCode stores the new metrics, so it judges the
        // previous classification, or returns true on the first call.
        int layoutCode = hasSoftKeys() ? 1 : 0;
        layoutCode = ObjectTunnel.displayFlag ? layoutCode | 2 : layoutCode;
        String lc = toShortHex(DeviceUtils.computeLayoutCode(display, density));
        lc = lc.length() < 2 ? "0" + lc : lc;
        String ret = "Display:\n" + display.getWidth() + "*" + display.getHeight()+ ", " + density + " (0x" + layoutCode + lc + ")";
        return ret;
    }

    static private boolean matchesResolution(int refSize, int width, int height, float density) {
        // Tolerance is 3 px, except 0 when either edge is 960 or 540; an edge matches if it equals
        // the reference or the reference minus 16, 42, 48 or 56 dp.
        int pxDiff = (width == 960 || height == 540 || height == 960 || width == 540) ? 0 : 3;
        if (Math.abs(refSize - width) <= pxDiff) return true;
        if (Math.abs(refSize - height) <= pxDiff) return true;

        for (int i = 0; i < offsets.length; i++) {
            if (Math.abs(width - (refSize - Math.round(offsets[i] * density))) <= pxDiff) return true;
            if (Math.abs(height - (refSize - Math.round(offsets[i] * density))) <= pxDiff) return true;
        }

        return false;
    }

    /**
     * Tries the given paddings on either edge, e.g. reference 1280 with padding 96 matches a width
     * of 1184, and then falls back to matchesResolution with the density classifyDevice stored
     * just before calling.
     */
    static private boolean matchesWithPadding(int refSize, int width, int height, int hPadding, int vPadding) {
        int pxDiff = (width == 960 || height == 540 || height == 960 || width == 540) ? 0 : 3;
        if (Math.abs(refSize - width) <= pxDiff) return true;
        if (Math.abs(width - (refSize - hPadding)) <= pxDiff) return true;
        if (Math.abs(width - (refSize - vPadding)) <= pxDiff) return true;
        if (Math.abs(refSize - height) <= pxDiff) return true;
        if (Math.abs(height - (refSize - hPadding)) <= pxDiff) return true;
        if (Math.abs(height - (refSize - vPadding)) <= pxDiff) return true;
        try {
            return matchesResolution(refSize, width, height, displayDensity);
        } catch (Exception e) {}
        return false;
    }

    /**
     * Row 0 holds the ids of leaf views whose class name contains "Button", found through
     * findChildViews with no class filter; row 1 is sized the same and left at 0.
     */
    static public int[][] getChildIds(ViewGroup root) {
        ArrayList<View> v = DeviceUtils.findChildViews(root, null);
        int[][] childIds = new int[2][v.size()];

        int idx = 0;
        for (View v1 : v) childIds[0][idx++] = v1.getId();

        return childIds;
    }

    /**
     * clazz is a fully qualified class name, compared ignoring case, or several separated by "/".
     */
    static public int[] getChildIdsByClass(ViewGroup root, String clazz) {
        int[] childIds;
        ArrayList<View> v = DeviceUtils.findChildViews(root, clazz);

        childIds = new int[v.size()];

        int idx = 0;
        for (View v1 : v) childIds[idx++] = v1.getId();

        return childIds;
    }

    /**
     * Only leaf views of exactly that class that have no id are made invisible; groups are
     * searched recursively and never hidden themselves.
     */
    static void hideViewsByClass(ViewGroup root, String clazz) {
        try {
            for(int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                if (v instanceof ViewGroup) {
                    try {hideViewsByClass((ViewGroup)v, clazz);} catch (NullPointerException e) {}
                } else if (v.getClass().getName().equalsIgnoreCase(clazz) && v.getId() == View.NO_ID) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    static public ArrayList<View> findChildViews(ViewGroup root, String clazz) {
        return collectViews(root, clazz, true);
    }

    /**
     * Recurses into every ViewGroup except Spinner, which is treated as a leaf; other groups are
     * never added. With clazz set, leaves whose fully qualified class name matches it, or one of
     * its "/"-separated names, are added. Without clazz, every leaf is added unless ignoreIfNot is
     * set, which keeps only those with "Button" in the class name. An exception returns what was
     * collected so far.
     */
    static public ArrayList<View> collectViews(ViewGroup root, String clazz, boolean ignoreIfNot) {
        ArrayList<View> v = new ArrayList<View>();
        try {
            for(int i = 0; i < root.getChildCount(); i++) {
                View iv = root.getChildAt(i);
                if (iv instanceof ViewGroup && !(iv instanceof Spinner)) {
                    try {v.addAll(collectViews((ViewGroup)iv, clazz, ignoreIfNot));} catch (NullPointerException e) {}
                } else  {
                    if (clazz != null) {
                        if (clazz.indexOf("/") < 0) {if (iv.getClass().getName().equalsIgnoreCase(clazz)) v.add(iv);}
                        else {
                            String[] names = clazz.split("/");
                            for (int cln = 0; cln < names.length; cln++) if (iv.getClass().getName().equalsIgnoreCase(names[cln])) v.add(iv);
                        }
                    }
                    else if (!ignoreIfNot || iv.getClass().getName().indexOf("Button") != -1) v.add(iv);
                }
            }
        } catch (Exception e) {}
        return v;
    }

    /**
     * With logLevel 2, messages at levels 0 to 2 are written and level 3 is dropped.
     */
    public static void logIfVerbose(int minLevel, String message) {if (minLevel > logLevel) return; logMessage(message);}

    /**
     * Pieces are appended without separators and only appear with the next logMessage call.
     */
    public static void logBuffered(int minLevel, String message) {if (minLevel > logLevel) return; logBuffer.append(message);}

    public static void logBytes(int minLevel, byte[] bytes) {logBytesLabeled(minLevel, null, bytes);}

    public static void logBytesLabeled(int minLevel, String descrip, byte[] bytes) {logBytesRange(minLevel, descrip, bytes, 0, bytes.length);}

    /**
     * Appends each byte in [startIdx, endIdx) as unpadded hex plus a space, so 90 05 gives "90 5
     * ", then logs an empty message to flush the buffered line.
     */
    public static void logBytesRange(int minLevel, String descrip, byte[] bytes, int startIdx, int endIdx) {
        if (bytes == null) return;
        if (descrip != null) logBuffered(minLevel, descrip + ": ");
        for (int i=startIdx; i<endIdx; i++) logBuffered(minLevel, DeviceUtils.toShortHex((bytes[i]&0xff))+ " ");
        logIfVerbose(minLevel, "");
    }

    /**
     * Writes to the file stream when one is set; otherwise it appends the message to any buffered
     * text and logs it as one entry, emptying the buffer, or logs the message alone.
     */
    public static void logMessage(String message) {
        if (message == null) return;

        if (logStream != null) logStream.println(message);
        else if (logBuffer.length() > 0) {
            logBuffer.append(message);
            Log.i("tdaw", logBuffer.toString());
            logBuffer.delete(0, logBuffer.length());
        }
        else Log.i("tdaw", message);
    }

    public static boolean isJoystickEvent(InputEvent inputEvent) {
        // Joystick, gamepad or D-pad source bits count; below API 12 the answer is false.
        if (Build.VERSION.SDK_INT < 12) return false;
        return ((inputEvent.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK || (inputEvent.getSource() &
                InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (inputEvent.getSource() & InputDevice.SOURCE_DPAD) ==
                        InputDevice.SOURCE_DPAD);
    }

    /**
     * True for a low byte of 16 or 9, or whenever bit 0x20 is set, e.g. 0x21.
     */
    public static boolean isControlKey(int chCode) {
        if ((chCode&0xff) == 16) return true;
        if ((chCode&0x20) != 0) return true;
        return ((chCode & 0xff) == 9);
    }

    public static boolean isSpecialCode(int chCode) {
        // Needs bit 0x20 clear and a code of 17 or at least 25: 25 and 64 give true, 32 gives
        // false.
        return ((chCode & 0x20) == 0x0) && (chCode == 17 || chCode >= 25);
    }

    /**
     * Out-of-range values are clamped, or with mirror wrapped to the other end: with range 0..9,
     * -1 gives 9, -2 gives 8 and 10 gives 0. Wrapping is applied once, so the overshoot must be at
     * most max - min + 1 for the result to land in range.
     */
    public static int wrapIndex(int idx, int min, int max, boolean mirror) {
        if (idx >= min && idx <= max) return idx;
        if (idx < min) return mirror ? max - ((min - idx) - 1) : min;
        if (idx > max) return mirror ? min + ((idx - max) -1) : max;
        return idx;
    }

    public static int findStatusNibble(byte[] data) {
        int startSysex = -1;
        // Scans from index 1 to the second-to-last byte, so the first and last bytes are never
        // taken; the low three bits of the first byte with its top bit set are returned, e.g. F0
        // 7E 92 F7 gives 2.
        for (int i=1; i<data.length-1; i++) {
            if ((data[i]&0x80) != 0) {startSysex = i; break;}
        }
        return startSysex != -1 ?  ((byte)(data[startSysex] & 7)) : -1;
    }

    static public boolean isPointerInView(MotionEvent event, int ptrIndex, View v) {
        // The pointer is compared, with strict bounds, against the view's on-screen rectangle, so
        // the event's coordinates must be in the same screen space.
        v.getLocationOnScreen(location);
        return (event.getX(ptrIndex) > (location[0]) && event.getX(ptrIndex) < (location[0] + v.getWidth()) && event.getY(ptrIndex) > (location[1]) && event.getY(ptrIndex) < (location[1] + v.getHeight()));
    }

    static void expandTouchArea(final View container, final View to, final int pixels) {
        if (container == null || to == null) return;
        // Posting defers the work until after layout, when the hit rectangle is known; getHitRect
        // is in the parent's coordinates, so "to" must be a direct child of container, and each
        // call replaces the container's earlier touch delegate.
        container.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Rect r = new Rect();
                    to.getHitRect(r);
                    r.top -= pixels;
                    r.left -= pixels;
                    r.right += pixels;
                    r.bottom += pixels;
                    container.setTouchDelegate(new TouchDelegate(r, to));
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Every descendant is set, nested groups through recursion, and the container last; a failure
     * inside one nested group is ignored and the rest continue.
     */
    static public void setVisibilityRecursive(ViewGroup container, int visibility) {
        try {
            View v;
            for(int i = 0; i < container.getChildCount(); i++) {
                v = container.getChildAt(i);
                if (v instanceof ViewGroup) {try {setVisibilityRecursive((ViewGroup) v, visibility);} catch (Exception e) {}}
                else v.setVisibility(visibility);
            }
            container.setVisibility(visibility);
        } catch (Exception e) {e.printStackTrace();}
    }

    static public void noop(String inString) {}

    static public void noop() {}

}
