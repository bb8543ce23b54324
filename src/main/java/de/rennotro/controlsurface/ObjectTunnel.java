/*
 * Keeps static state shared by all screens: the registered main surface, the DAW profile and
 * device, the skin, typefaces, and caches of levels, channel and transport states, display lines
 * and pad data. Many names are aliases: several list and array fields point at one object, and the
 * many ControlSurface, DawProfile and level methods reach the same value, so a write through one
 * name shows under all. Setters range-check their indexes and drop writes outside the range, while
 * getters answer 0, null or blanks there. initialize() clears the surface caches before the first
 * surface starts, and register() and release() bracket the main surface's life.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DawcDevice;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.cs.MonitorOverlay;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiOutput;

/**
 * Static hub shared by the main surface and the sub screens. The main surface (ChannelStrip or
 * TabletView, through ControlSurface) registers itself here; the sub screens reach it through
 * getMain() and read the surface state it caches (levels, display lines, channel and transport
 * states, stored slider values) while they are in front.
 * Edition flags live here too: isFree is only set by the activities' own edition checks.
 */
public class ObjectTunnel {

	/** The running main surface, set by register(). */
	private static ControlSurface main;
	/**
	 * Set by setProfile() and returned by getController(), getDaw() and getProfile();
	 * release(true) clears it.
	 */
	private static DawProfile profile;
	/**
	 * Set by setDevice(); getDevice(), getConnection() and getBankController() all return it, and
	 * release(true) clears it.
	 */
	private static DawcDevice device;
	/**
	 * Null until loadSkin() or the first getSkin() call, which then creates the base Skin.
	 */
	private static Skin skin;
	/**
	 * One lazily created Typeface per style 0-3, kept for the rest of the run once getTypeface()
	 * has made it.
	 */
	private static final Typeface[] typefaces = new Typeface[4];
	private static MonitorOverlay outputMonitor;
	/**
	 * Labels of ports 0 and 1; setPortLabel() ignores any other port, and getPortLabel() answers
	 * null for it.
	 */
	private static final String[] portLabels = new String[2];
	/**
	 * Scroll buffers 0-8 set by prepareBuffer(); an index outside that range throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	private static final byte[][] buffers = new byte[9][];

	// Free edition state. isFree is set from the launch intent by the activities' edition checks;
	// until one has run (a screen started on its own), this build counts as the free edition.
	public static boolean isFree = true;
	public static int flags;
	public static int featureFlags;
	public static int noticeFlags;
	public static boolean feedbackUnlocked;
	public static long demoStartTime;
	public static long demoShownTime;
	public static long lastDemoNotice;

	// Activities
	public static Activity activity;
	public static Activity currentActivity;
	public static Activity setupActivity;
	public static Activity launcherActivity;
	public static Context dialogContext;
	public static KeyboardMapper activeMapper;
	public static ChannelListener callback;
	/** The names of the screens opened, the main surface first. */
	public static final List<String> dawHistory = new ArrayList<String>();
	/**
	 * history, activities and activityStack are the same list object as dawHistory, so adding or
	 * clearing through any of these names changes all four.
	 */
	public static final List<String> history = dawHistory;
	public static final List<String> activities = dawHistory;
	public static final List<String> activityStack = dawHistory;
	public static boolean finishRequested;
	public static boolean suspended;
	public static boolean forwardingDisabled;
	public static boolean running, started, tracking, updating, verbose, ready;
	public static boolean s, t, u;

	// Connection and DAW handshake state
	public static volatile boolean connected;
	public static volatile boolean dawConnected;
	public static volatile boolean dawResponded;
	public static volatile boolean responseReceived;
	public static boolean initialized;
	public static boolean controllerInPending, controllerOutPending;
	public static boolean ctrlInPending, ctrlOutPending;
	public static boolean mainInReady;
	public static boolean midiReady, profileReady, dawInitialized, sessionActive;
	public static int sessionState;
	public static boolean inputFailed, outputFailed, noConnectivity;
	public static boolean controllerInputMissing, controllerOutputMissing;
	public static boolean needMidiPorts, needControllerPorts;
	public static int[] portStates;

	// Dialog state (Pro Tools style dialog texts on the display)
	public static boolean dialogPending;
	public static boolean showPtDialogs;
	public static boolean displayPaused;
	public static boolean suppressDialHint;
	public static int[] dlgValues = new int[8];

	// Screen
	public static boolean hasCutout;
	public static boolean respectCutout;
	public static boolean displayFlag;
	public static boolean quietMode;
	public static boolean relayoutPending;
	public static boolean bypassRequested;
	public static boolean capturing;
	public static boolean modesLocked;
	public static boolean tdawMode, tdawExtMode;
	public static int changeFlags;
	public static int[][] modeTable = new int[2][9];
	/**
	 * getFadeColors() hands out this array itself, so callers write the colours straight into it.
	 */
	public static final int[] fadeColors = new int[9];

	// Icons shared by the button widgets
	public static Bitmap recordIcon;
	public static Bitmap recordBitmap;
	public static Bitmap armBitmap;
	public static Bitmap defaultIcon;
	public static Bitmap placeholderIcon;
	public static Bitmap idleBitmap;
	public static Bitmap recordIdleIcon;
	public static Bitmap learnIcon;

	/** Fader levels of the 8 channels and the master (index 8); row 0 DAW mode, row 1 MIDI mode. */
	public static final int[][] controlValues = new int[2][9];
	/** Channel button states: bit 0 record arm, bit 1 solo, bit 2 mute, higher bits select and options. */
	public static final int[] channelStates = new int[9];
	/**
	 * channelFlags, buttonStates and channelButtonFlags are the same array as channelStates, so
	 * setChannelFlag() changes what all of them show.
	 */
	public static final int[] channelFlags = channelStates;
	public static final int[] buttonStates = channelStates;
	public static final int[] channelButtonFlags = channelStates;
	public static final int[] channelOptions = new int[9];
	/** Channel modes (0x100, 0x200 ...) per channel, row 1 for the MIDI mode. */
	private static final int[][] channelModes = new int[2][9];
	/** V-Pot ring values as the surface last set them. */
	public static final int[] ringStates = new int[32];
	/** Encoder values set by the surface: 0-7 the DAW page, 8-15 the MIDI page. */
	public static final int[] encoderValues = new int[16];
	/**
	 * Both start at -1, outside the channel range 0-8.
	 */
	public static int selectedChannel = -1;
	public static int lastChannel = -1;

	/** Transport button states, indexed by key - 500. */
	public static final int[] transportStates = new int[32];
	/**
	 * transport, transportState, transportStatus, transportFlags and mcuTransport all name the
	 * transportStates array.
	 */
	public static final int[] transport = transportStates;
	public static final int[] transportState = transportStates;
	public static final int[] transportStatus = transportStates;
	public static final int[] transportFlags = transportStates;
	public static final int[] mcuTransport = transportStates;

	/** The DAW's two display lines (2, 3: the extra lines some profiles write), 56 characters each. */
	private static final String[] displayLines = new String[4];
	/** The channel names the surface shows in MIDI mode, 7 characters per channel. */
	private static final char[][] channelNames = new char[2][56];
	/**
	 * Two sets of 8 buffers of 56 bytes each, allocated once at class load.
	 */
	public static final byte[][][] displayBuffers = new byte[2][8][56];

	// Keyboard and pads
	public static final int[][] controllerValues = new int[16][5];
	public static int pitchBendValue;
	/** Colours routed to the touch components: 3 and 4 the two accent colours, 14 the meters. */
	public static final int[] midiRouting = new int[16];
	/**
	 * routing is the same array as midiRouting, so values written by setColors() show under both
	 * names.
	 */
	public static final int[] routing = midiRouting;
	public static int instrumentLayout;
	public static boolean customFaderActive;
	public static NodeList launchpadLayouts;
	public static NodeList mixerMap;
	public static NodeList mapNodes, xyNodes, keyboardNodes, keyNodes, gamepadNodes, keyMap, channelNodes;
	public static boolean midiMode;
	/**
	 * One row per pad 0-7, null until a caller stores values; sliderValues is the same array, and
	 * clearPad() nulls a row.
	 */
	public static final float[][] storedValues = new float[8][];
	public static final float[][] sliderValues = storedValues;
	/**
	 * Per-pad label tables for pads 0-7, set by storeLabels() and clearPad() and read by
	 * getLabels().
	 */
	private static final String[][][] padLabels = new String[8][][];
	public static final Object[] presetCache = new Object[4];

	// Profile modes
	public static int[] settings = new int[8];
	public static int controlMode;
	public static int scrubDirection;
	public static int pluginSelectMode;
	public static int lockMode;
	public static int toggleMode;
	public static boolean pageResetDone;

	static {
		// Filling with spaces here makes getMidiDisplayLine() return blanks rather than NUL
		// characters before any name is set.
		Arrays.fill(channelNames[0], ' ');
		Arrays.fill(channelNames[1], ' ');
	}

	/** Called by the splash before the first surface starts: clears the cached surface state. */
	public static void initialize() {
		// Clears both level rows, the channel and transport states, the ring values, the display
		// lines, the MIDI-mode names and the screen list; channelModes, channelOptions,
		// encoderValues and the pad data keep their values.
		resetLevels(false);
		resetLevels(true);
		Arrays.fill(channelStates, 0);
		Arrays.fill(ringStates, 0);
		Arrays.fill(transportStates, 0);
		Arrays.fill(displayLines, null);
		Arrays.fill(channelNames[0], ' ');
		Arrays.fill(channelNames[1], ' ');
		dawHistory.clear();
		initialized = true;
	}

	/** The main surface registers itself on creation; sub screens reach it through getMain(). */
	public static void register(MIDIActivity act) {
		// activity is always replaced, but main changes only when act is a ControlSurface, so any
		// other activity leaves the earlier main surface in place.
		activity = act;
		if (act instanceof ControlSurface) main = (ControlSurface) act;
	}

	/** Registers the context dialogs are shown on; kind is the host kind of the caller (3 keyboard). */
	public static void register(Context context, int kind) {
		dialogContext = context;
	}

	/** The main surface unregisters when it is destroyed; all also drops its device and profile. */
	public static void release(boolean all) {
		// Afterwards every ControlSurface getter and getPrimaryOutput() return null; device and
		// profile are kept unless all is true.
		main = null;
		activity = null;
		if (all) {
			device = null;
			profile = null;
		}
	}

	/**
	 * This getter and every other ControlSurface getter down to getDawProfiles() return the same
	 * registered main surface, which is null before register() or after release().
	 */
	public static ControlSurface getMain() {
		return main;
	}

	public static ControlSurface current() {
		return main;
	}

	public static ControlSurface getListener() {
		return main;
	}

	/** The pad screen in front, if a sub screen is. */
	public static MIDISubActivity getPadActivity() {
		// instanceof is false for null, so this returns null when no current activity is set or
		// the current one is not a sub screen.
		return currentActivity instanceof MIDISubActivity ? (MIDISubActivity) currentActivity : null;
	}

	public static ChannelListener getCallback() {
		return callback;
	}

	public static MonitorOverlay getOutputMonitor() {
		return outputMonitor;
	}

	public static ControlSurface getInstance() {
		return main;
	}

	public static ControlSurface getMainActivity() {
		return main;
	}

	public static ControlSurface getMainView() {
		return main;
	}

	public static ControlSurface getActivity() {
		return main;
	}

	public static ControlSurface getSurface() {
		return main;
	}

	public static ControlSurface getBrowser() {
		return main;
	}

	/** The main surface also holds the loaded MIDI map, so the map getters hand it back. */
	public static ControlSurface getMapManager() {
		return main;
	}

	public static ControlSurface getMapLoader() {
		return main;
	}

	public static ControlSurface getMapStore() {
		return main;
	}

	public static ControlSurface getMidiMap() {
		return main;
	}

	public static ControlSurface getMapping() {
		return main;
	}

	public static ControlSurface getDawMap() {
		return main;
	}

	public static ControlSurface getDawProfiles() {
		return main;
	}

	/** The device that also switches banks; the same object setDevice() stored. */
	public static DawcDevice getBankController() {
		return device;
	}

	/** The DAW output port of the main surface (getSecondaryOutput() is the controller port). */
	public static MidiOutput getPrimaryOutput() {
		// Returns null rather than throwing when no main surface is registered.
		return main == null ? null : main.getPrimaryOutput();
	}

	public static void setProfile(DawProfile p) {
		profile = p;
	}

	/**
	 * getController(), getDaw() and getProfile() are three names for the profile that setProfile()
	 * stored.
	 */
	public static DawProfile getController() {
		return profile;
	}

	public static DawProfile getDaw() {
		return profile;
	}

	public static DawProfile getProfile() {
		return profile;
	}

	public static void setDevice(DawcDevice d) {
		device = d;
	}

	public static DawcDevice getDevice() {
		return device;
	}

	public static DawcDevice getConnection() {
		return device;
	}

	/** Instantiates the skin class named in the preferences, the base skin when that fails. */
	public static void loadSkin(String className) {
		try {
			// Any failure falls back to the base Skin, so skin is never left null here: a missing
			// class, a class that is not a Skin (ClassCastException) or one without a public
			// no-argument constructor.
			skin = (Skin) Class.forName(className).newInstance();
		} catch (Exception e) {
			skin = new Skin();
		}
	}

	public static void setSkin(String className) {
		loadSkin(className);
	}

	public static Skin getSkin() {
		// Creates the base Skin on first use when loadSkin() never ran, so callers always get a
		// skin.
		if (skin == null) skin = new Skin();
		return skin;
	}

	public static int[] getColors() {
		// Asks the current skin on each call; getAccentColors() and getSkinColors() return the
		// same result.
		return getSkin().getColors();
	}

	public static int[] getAccentColors() {
		return getColors();
	}

	public static int[] getSkinColors() {
		return getColors();
	}

	public static int[] getFadeColors() {
		return fadeColors;
	}

	/** Keeps the colours last routed to the touch components; force is the caller's apply flag. */
	public static void setColors(int color1, int color2, int level, boolean force) {
		// Only slots 3, 4 and 14 change: setColors(a, b, 7, true) stores a and b as the two accent
		// colours and 7 for the meters.
		midiRouting[3] = color1;
		midiRouting[4] = color2;
		midiRouting[14] = level;
	}

	public static void storeColors(int color1, int color2, int level, boolean force) {
		setColors(color1, color2, level, force);
	}

	public static void setPortLabel(int port, String label) {
		// Ports other than 0 and 1 are ignored, leaving both labels as they were.
		if (port >= 0 && port < portLabels.length) portLabels[port] = label;
	}

	public static String getPortLabel(int port) {
		return port >= 0 && port < portLabels.length ? portLabels[port] : null;
	}

	/** Styles 0 normal, 1 bold, 2 italic; 3 is the icon font (glyphs such as \uf04a) from the assets. */
	public static Typeface getTypeface(Context context, int style) {
		// Any style outside 0-3 becomes 0, so style 5 gives the normal sans-serif face; the icon
		// font is loaded from the assets of the context passed on the first style-3 call.
		if (style < 0 || style > 3) style = 0;
		if (typefaces[style] == null) typefaces[style] = style == 3
				? Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf")
				: Typeface.create(Typeface.SANS_SERIF, style);
		return typefaces[style];
	}

	/**
	 * getFont() and loadTypeface() forward to getTypeface() and share its cache.
	 */
	public static Typeface getFont(Context context, int style) {
		return getTypeface(context, style);
	}

	public static Typeface loadTypeface(Context context, int style) {
		return getTypeface(context, style);
	}

	// Levels: channel 0-7 and master 8; alt selects the MIDI mode row.

	public static void setLevel(int channel, int value, boolean alt) {
		// Writes outside channels 0-8 are dropped silently; setLevel(8, 100, true) sets the master
		// of the MIDI row to 100.
		if (channel >= 0 && channel < 9) controlValues[alt ? 1 : 0][channel] = value;
	}

	public static int getLevel(int channel, boolean alt) {
		// Returns 0 for a channel outside 0-8, the same value as a level that was never set.
		return channel >= 0 && channel < 9 ? controlValues[alt ? 1 : 0][channel] : 0;
	}

	public static int[] getLevels(boolean alt) {
		// Returns the live row, not a copy, so a caller's writes change the cache.
		return controlValues[alt ? 1 : 0];
	}

	public static int[] getLevels() {
		return getLevels(false);
	}

	public static void resetLevels(boolean alt) {
		Arrays.fill(controlValues[alt ? 1 : 0], 0);
	}

	/**
	 * This setter and the other setters and getters below, down to getTitles(), only forward to
	 * setLevel(), getLevel() or getLevels() and share their range rules.
	 */
	public static void setFaderValue(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static void storeFaderValue(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static void storeFader(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static void setFader(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static void setValue(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static int getValue(int channel, boolean alt) {
		return getLevel(channel, alt);
	}

	public static void sendFader(int channel, int value, boolean alt) {
		setLevel(channel, value, alt);
	}

	public static int getFaderValue(int channel, boolean alt) {
		return getLevel(channel, alt);
	}

	public static int getChannelValue(int channel, boolean alt) {
		return getLevel(channel, alt);
	}

	public static int getControlValue(int channel, boolean alt) {
		return getLevel(channel, alt);
	}

	public static int[] getPortConfig(boolean alt) {
		return getLevels(alt);
	}

	public static int[] getPortValues(boolean alt) {
		return getLevels(alt);
	}

	public static int[] getPanLayout(boolean alt) {
		return getLevels(alt);
	}

	public static int[] portLabels(boolean alt) {
		return getLevels(alt);
	}

	public static int[] getState(boolean alt) {
		return getLevels(alt);
	}

	public static int[] getTitles(boolean alt) {
		return getLevels(alt);
	}

	// Channel states

	public static void setChannelFlag(int channel, int flag, boolean on) {
		// Sets or clears only the bits in flag: setChannelFlag(3, 2, true) sets channel 3's solo
		// bit and leaves its arm and mute bits as they are.
		if (channel < 0 || channel >= channelStates.length) return;
		if (on) channelStates[channel] |= flag;
		else channelStates[channel] &= ~flag;
	}

	public static void setChannelOption(int channel, int value) {
		if (channel >= 0 && channel < channelOptions.length) channelOptions[channel] = value;
	}

	public static void setChannelMode(int channel, int mode, boolean alt) {
		// Uses channels 0-8 in the row that alt selects; other channels are ignored, and
		// getChannelMode() reads 0 for them.
		if (channel >= 0 && channel < 9) channelModes[alt ? 1 : 0][channel] = mode;
	}

	public static int getChannelMode(int channel, boolean alt) {
		return channel >= 0 && channel < 9 ? channelModes[alt ? 1 : 0][channel] : 0;
	}

	public static void setEncoderValue(int index, int value, boolean daw) {
		// daw picks the half: setEncoderValue(2, v, false) writes encoderValues[10]; indexes
		// outside 0-7 are dropped, so one page cannot spill into the other.
		if (index >= 0 && index < 8) encoderValues[(daw ? 0 : 8) + index] = value;
	}

	public static void setEncoderState(int index, int value) {
		if (index >= 0 && index < ringStates.length) ringStates[index] = value;
	}

	// Display lines

	public static void setDisplayLine(int line, String text) {
		// Lines outside 0-3 are dropped; writing null puts a line back to what getDisplayLine()
		// shows as blanks.
		if (line >= 0 && line < displayLines.length) displayLines[line] = text;
	}

	public static void cacheDisplay(int line, String text) {
		setDisplayLine(line, text);
	}

	public static void setDisplay(int line, String text) {
		setDisplayLine(line, text);
	}

	public static void setDisplayText(int line, String text) {
		setDisplayLine(line, text);
	}

	/** A line never written reads as 56 blanks, as an empty display shows. */
	public static String getDisplayLine(int line) {
		String text = line >= 0 && line < displayLines.length ? displayLines[line] : null;
		// Builds a new blank string on each call instead of storing one, so the slot stays null.
		return text != null ? text : new String(blankLine());
	}

	public static String getDisplayText(int line) {
		return getDisplayLine(line);
	}

	public static void setChannelName(int line, int channel, String name) {
		if (line < 0 || line > 1 || channel < 0 || channel > 7) return;
		char[] row = channelNames[line];
		// Always writes exactly 7 characters: "Drums" on channel 2 fills indexes 14-18 and blanks
		// 19-20, longer names are cut at 7, and null blanks the whole slot.
		for (int i = 0; i < 7; i++)
			row[channel * 7 + i] = name != null && i < name.length() ? name.charAt(i) : ' ';
	}

	/** Channel < 0 gives the whole line of channel names, else that channel's 7 characters. */
	public static String getMidiDisplayLine(int line, int channel) {
		// An invalid line gives 56 blanks; channel 3 gives the 7 characters at indexes 21-27.
		if (line < 0 || line > 1) return new String(blankLine());
		if (channel < 0 || channel > 7) return new String(channelNames[line]);
		return new String(channelNames[line], channel * 7, 7);
	}

	public static String getDisplayText(int line, int channel) {
		return getMidiDisplayLine(line, channel);
	}

	public static String getMidiDisplayText(int line, int channel) {
		return getMidiDisplayLine(line, channel);
	}

	/** Allocates the scroll buffer of a display (0-7 the channels, 8 the master); keep leaves a big enough one. */
	public static void prepareBuffer(int index, int columns, boolean keep) {
		// With keep, an existing 64-byte buffer is reused for 56 columns and keeps its contents;
		// for 80 columns, or without keep, a new zeroed array replaces it.
		if (keep && buffers[index] != null && buffers[index].length >= columns) return;
		buffers[index] = new byte[columns];
	}

	public static String getDebugInfo() {
		return "main: " + main + ", current: " + currentActivity + ", profile: " + profile + ", device: " + device
				+ ", history: " + dawHistory + ", connected: " + connected + ", dawResponded: " + dawResponded;
	}

	private static char[] blankLine() {
		char[] c = new char[56];
		Arrays.fill(c, ' ');
		return c;
	}

	// Pads

	public static void storeLabels(int pad, String[][] labels) {
		// Pads outside 0-7 are ignored; the given array is stored itself, not copied.
		if (pad >= 0 && pad < padLabels.length) padLabels[pad] = labels;
	}

	public static String[][] getLabels(int pad) {
		return pad >= 0 && pad < padLabels.length ? padLabels[pad] : null;
	}

	/** Drops the stored values of a pad and sets its labels. */
	public static void clearPad(int pad, String[][] labels) {
		// storedValues and padLabels both have 8 slots, so this one check guards both writes.
		if (pad < 0 || pad >= storedValues.length) return;
		storedValues[pad] = null;
		padLabels[pad] = labels;
	}
}
