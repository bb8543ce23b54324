/*
 * Int constants that the code passes to resource lookups; PresetsPage hands the three ms_presets
 * values to Resources.getStringArray. There are 86 of them, and together they cover every integer
 * from the lowest to the highest value exactly once. Because a lookup identifies an array by value
 * alone, each value must stay distinct.
 */
package de.rennotro.controlsurface;

/**
 * Final, with only static constants, so it is used through its fields rather than through
 * instances.
 */
public final class ResourceIds {
			/**
			 * Lowest value in the table. Each following constant is one higher, up to xyzSources.
			 */
			public static final int MIDIChannels = 2130837504;
			public static final int MIDIChannels_force = 2130837505;
			public static final int MIDIChannels_mpe = 2130837506;
			public static final int MIDIChannels_num = 2130837507;
			public static final int MIDIChannels_short = 2130837508;
			public static final int MIDIChannels_short_plus = 2130837509;
			public static final int MIDITypes_std_plus = 2130837510;
			public static final int MIDITypes_std_plus_lin = 2130837511;
			/**
			 * These two values skip one that belongs to addcnts, declared just below, so
			 * declaration order and value order differ at this point.
			 */
			public static final int aftertouchModes = 2130837513;
			public static final int aftertouchModes_mpe = 2130837514;
			/**
			 * Its value falls between MIDITypes_std_plus_lin and aftertouchModes, not in its
			 * declared position.
			 */
			public static final int addcnts = 2130837512;
			public static final int basenotes = 2130837515;
			public static final int bba = 2130837516;
			public static final int bbas = 2130837517;
			public static final int bin32 = 2130837518;
			public static final int cc_and_pitch = 2130837519;
			public static final int cc_resize_options = 2130837520;
			public static final int contrasts = 2130837521;
			public static final int contrastvalues = 2130837522;
			public static final int controllerNames = 2130837523;
			public static final int cs_encoder_iam = 2130837524;
			public static final int daw_txt_columns = 2130837525;
			public static final int dawfader_dbltaps = 2130837526;
			public static final int empty_array = 2130837527;
			public static final int encActions = 2130837528;
			public static final int encVelocities = 2130837529;
			public static final int encoder_iam = 2130837530;
			public static final int excl_grps = 2130837531;
			public static final int faderActions = 2130837532;
			public static final int fonts = 2130837533;
			public static final int immersive_modes = 2130837534;
			public static final int immersive_modes_notch28 = 2130837535;
			public static final int kb_velocityModes = 2130837536;
			public static final int kb_velocityModes_short = 2130837537;
			public static final int keyboardOctaves = 2130837538;
			public static final int keyboardWipeDir = 2130837539;
			public static final int maps = 2130837540;
			public static final int midiValues_dec = 2130837541;
			public static final int midiValues_hex = 2130837542;
			public static final int midiValues_hex_plus = 2130837543;
			public static final int midiValues_plus = 2130837544;
			public static final int mixer_banking_modes = 2130837545;
			public static final int mmcAddresses = 2130837546;
			public static final int mmcOptions = 2130837547;
			/**
			 * PresetsPage passes this to getStringArray when maxValue is 4.
			 */
			public static final int ms_presets = 2130837548;
			/**
			 * PresetsPage passes this to getStringArray when maxValue is 3.
			 */
			public static final int ms_presets_kb = 2130837549;
			/**
			 * PresetsPage passes this to getStringArray for any maxValue other than 3 and 4.
			 */
			public static final int ms_presets_wb = 2130837550;
			public static final int ms_types = 2130837551;
			public static final int noteNames = 2130837552;
			public static final int notes = 2130837553;
			public static final int oneThreeOne = 2130837554;
			public static final int optTrans = 2130837555;
			public static final int or_locks = 2130837556;
			public static final int orderedValues = 2130837557;
			public static final int orientations = 2130837558;
			public static final int padInversion = 2130837559;
			public static final int padLayouts = 2130837560;
			public static final int pad_presets = 2130837561;
			public static final int padcounts = 2130837562;
			public static final int phs_themes = 2130837563;
			public static final int pitchRange = 2130837564;
			public static final int portraitViews = 2130837565;
			public static final int powerModes = 2130837566;
			public static final int powerValues = 2130837567;
			public static final int rtpRemoteFlags = 2130837568;
			public static final int screen_orientations = 2130837569;
			public static final int screens = 2130837570;
			public static final int sensors = 2130837571;
			public static final int seqValues = 2130837572;
			public static final int sequencers = 2130837573;
			public static final int skin_classes = 2130837574;
			public static final int skins = 2130837575;
			public static final int snapBackAxes = 2130837576;
			public static final int snapBackVelocities = 2130837577;
			public static final int swipe_options = 2130837578;
			public static final int swipetargets = 2130837579;
			public static final int swipetargets_tablet = 2130837580;
			public static final int tabletscreens = 2130837581;
			public static final int textpositions = 2130837582;
			public static final int textsizes = 2130837583;
			public static final int trackBallValues = 2130837584;
			public static final int velocityModes = 2130837585;
			public static final int wearTargets = 2130837586;
			public static final int xy_velocityModes = 2130837587;
			public static final int xylayouts = 2130837588;
			/**
			 * Highest value in the table; a new constant that continues the run would take the
			 * next integer.
			 */
			public static final int xyzSources = 2130837589;
}
