/*
 * Holds a final table of 21 int constants whose values rise by one from 2131820544 to 2131820564
 * in declaration order, which here follows alphabetical order of the names.
 */
package de.rennotro.controlsurface;

public final class PrefIds {
    /**
     * These compile-time constants are inlined into any class that reads them, so changing a value
     * requires rebuilding those classes too.
     */
    public static final int devices=2131820544;
    public static final int pref_bt=2131820545;
    public static final int pref_dawc_encoders=2131820546;
    public static final int pref_dawc_faders=2131820547;
    public static final int pref_dawcontroller=2131820548;
    public static final int pref_global=2131820549;
    public static final int pref_keyboard=2131820550;
    public static final int pref_laf=2131820551;
    public static final int pref_midi_advanced=2131820552;
    public static final int pref_midiports=2131820553;
    public static final int pref_midiutilities=2131820554;
    public static final int pref_mixer=2131820555;
    public static final int pref_mmc=2131820556;
    public static final int pref_nmj=2131820557;
    public static final int pref_power=2131820558;
    public static final int pref_theme=2131820559;
    public static final int pref_xml_maps=2131820560;
    public static final int pref_xy=2131820561;
    public static final int pref_xy_ma=2131820562;
    public static final int provider_paths=2131820563;
    public static final int root=2131820564;
}
