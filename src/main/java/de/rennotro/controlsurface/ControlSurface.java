/*
 * Base Activity of the control surface screens. It keeps the DAW and controller MIDI port indices
 * (stored as preference strings), binds MIDIService and builds the DawcDevice controller. It turns
 * keys, gamepad input, swipes and wear commands into MIDI bytes or controller commands. Start-up
 * runs onCreate (preference repair, version migration, default port setup); startSetup then shows
 * the connection wizard and binds the service, and the service's onServiceConnected calls
 * setupDevices. Port state events arrive in onSystemChanged and become prefixed strings that
 * showMessage posts to handleUiMessage on the main thread. Key and gamepad bindings come from the
 * MIDI map XML in layoutDocument; the subclasses TabletView and ChannelStrip fill the empty hooks.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import app.device.DawcDevice;
import de.rennotro.cs.DrawableIds;
import app.device.control.DeviceCallback;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.StateListener;
import java.nio.CharBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;
import app.device.Logger;
import de.rennotro.android.widget.MenuButton;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.skin.Skinnable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Date;
import javax.xml.parsers.ParserConfigurationException;
import lib.daw.remote.RemoteSession;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The activity implements the MIDI and device callbacks itself, so it is both the port listener
 * (midiListener) and a DeviceCallback registered on the controller. onStop removes that
 * registration and onResume adds it again.
 */
public class ControlSurface extends MIDIActivity implements ChannelListener, StateListener, DeviceCallback, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registered by onActivityResult on the controller input (audioListener) after the controller
     * ports change, so everything a hardware controller sends is passed on to the DAW port.
     */
    class DataReceiver implements MidiEventListener {

        @Override
        public void midiReceived(int source, int type, byte[] data, long timeStamp) {
            // Data is forwarded exactly as received, with no filtering or channel change.
            // sendRawBytes drops it silently while there is no controller.
            ControlSurface.this.sendRawBytes(data);
        }
    }

	public static final String[] SOFT_KEY_LABELS = {"",	"Select",	"V-Sel.",	"Insert",	"V-Sel.",	"Auto",	"Plugin",	"Locator",	"< Page",	"Page >",	"Ins./Par."
	};
	protected static final String[] ICON_LABELS = {"=========", "\uf142 \uf142", "\uf1de", "\uf04b \uf04c", "|||||", "\uf05b",
		"00:00", "\u26d2", "\uf013"
	};

	/**
	 * Shared state flags. online blocks a second connection wizard. awaitingServer suppresses the
	 * 'closed by server' alerts while this side changes ports. armed is set once DawInitTask's
	 * sync succeeded. keepSession (the 'reconnect' preference) suppresses session-ended dialogs.
	 * firstRun2 stays true until a 'firstRun' time is stored, and active mirrors the 'reset'
	 * preference. connected is true while the extender map is loaded, and enabled latches
	 * showErrorDialog.
	 */
	protected boolean keepSession, hidden, busy, busy2, visible, destroying, paused, mixerReady,
	firstRun, dialogShown, online, connected, cMidiEnabled, delayedSent, configured, autoStart, armed, dawConnected,
		autoConnect, inverted, menuVisible, awaitingServer, calibrating, inMapping, bypassed,
		inConnect, tokenBuild, playDemos, waitForPlay, dawInitPending, firstRun2, active, wantPlayPause,
		enabled, encoderMode2;
	/**
	 * getChannelFlag(1) returns this flag; it starts true, unlike the flags above.
	 */
	protected boolean midiOutEnabled = true;
	protected boolean autoConnectTo = true;

	/**
	 * Port and state numbers. midiInPort2/midiOutPort are the DAW in/out port indices and
	 * cMidiInDevice/auxSession the controller in/out ones, loaded from MIDI_in, MIDI_out,
	 * C_MIDI_in and C_MIDI_out; bit 0x10000 in any of them is treated as outside the indexed port
	 * range. curPortFlags gates showErrorDialog, alertState keeps one dialog per kind,
	 * sequencerMode is the 'sequencer' preference and currentPage holds the app version stored by
	 * the previous run.
	 */
	protected int observedHash, mode, lastLevel, cMidiMode, midiInPort, midiOutPort, cMidiInPort, cMidiOutPort,
	curPortFlags, lastValueA, lastValueB, currentVersion, appVersionCode, bankIndex, faderIndex, bankIndex2, hitIndex,
	lastSession, alertState, auxSession, midiInPort2, sequencerMode, depth, selectedOptionIndex, pressedMask, buttonLockMask,
	optionIndex, cMidiInDevice, ignorePortChange, touchBurst;
	/**
	 * Bit set of available connection types. Bit 1 makes applyConnection register the network
	 * change receiver; if setupDevices still finds zero after its lookups, no controller is
	 * created.
	 */
	public int connectivity;
	/**
	 * 0x00ca is 202, the page entry that checkEditorAccess always allows in the free edition
	 * unless sequencerMode is 5.
	 */
	protected int currentMode = 0x00ca;
	/**
	 * defaultChannelA is what getLastSelected reports; defaultChannelB backs getActiveControl and
	 * setActiveControl.
	 */
	protected int defaultChannelA = -1;
	protected int defaultChannelB = -1;
	/**
	 * setInput sets this to -1 whenever input is released.
	 */
	protected int channelIndex = 3;
	protected int portSlots = 14;
	/**
	 * onSystemChanged stores the last state event value here, together with lastSession and
	 * lastEventType, to drop a repeated identical 'closed' event.
	 */
	protected int bank = 0;
	/**
	 * onCreate overwrites this with the low four bits of the maxTCLength preference.
	 */
	protected int defaultTrack = 13;
	/**
	 * onCreate reads this from 'enc_click_action'; the default is 0 on TabletView and 1 otherwise.
	 */
	protected int encoderClickAction = -1;
	protected int encoder2ActionLeft = -1;
	protected int encoder2ActionRight = -1;

	/**
	 * Timestamps in milliseconds. lastConnectivityTime is set once in onCreate; it starts the
	 * one-second setup shortcut, the 2 s and 30 s network grace periods and the free edition's
	 * 15-minute limit. lastBackPressMillis drives the double-Back exit, keyDownTime times volume
	 * key presses, and lastPollTime starts the free edition's wear limit.
	 */
	protected long lastPollTime, lastChangeTime, lastBackPressMillis, pollStamp, lastChannelToggle,
	lastConnectivityTime, longWaitTime, keyDownTime, lastDisplayReset, lastEventTime;
	/**
	 * Holds the main thread's id, set in onCreate. showDisplayTextForced compares it with the
	 * current thread's id to decide whether it may set a view directly.
	 */
	private long lastSendTime;

	protected Display display;
	/**
	 * Display density from onCreate; it scales dp values such as dialog padding and the intro
	 * slide text.
	 */
	protected float scale = 1.0F;
	protected float valueRange = 102.4F;
	/**
	 * Written by setUiScale, which setFaderPosition also calls during calibration.
	 */
	protected float touchScale;
	/**
	 * Text for the next showErrorDialog, written by onServiceError; showErrorDialog may rewrite it
	 * with a prefix and the port flags.
	 */
	protected String dnsErrorMessage;
	/**
	 * File name of the map last parsed into layoutDocument. Together with lastLoadTime it forms
	 * the cache key that loadMidiMap checks, and an empty value forces the next load.
	 */
	protected String lastLabel = "";

	/**
	 * showContextMenu sets contextMenuDialog, and it is cleared after a menu entry has run.
	 */
	protected Dialog currentDialog, contextMenuDialog;
	protected NavCross navCross;
	protected MultitouchComponent editComponent;

	String[] dawNames = new String[] {
		"Cubase", "Live", "Logic", "ProTools", "Cakewalk", "FL Studio", "Reason", "Reaper", "StudioOne", "Samplitude",
		"SAWStudio","Dig.Perf", "Acid/Vegas",  "Traktion","Cubase 7.5+", "Bitwig", "Mixbus"
	};
    String[] bottomLabels = new String[] {"", "", "", "", "", "", "", ""};
    String[] auxLabels = new String[] {"", "", "", "", "", "", "", ""};
    String[] hostSlotsA = new String[] {"", "", "", "", "", "", "", ""};
    String[] hostSlotsD = new String[] {"", "", "", "", "", "", "", ""};
    String[] displayLabels = new String[] {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

	protected CharSequence versionLabel;
	protected CharSequence nullLabel;
	protected CharBuffer timeBuffer, labelBuffer;
	protected String[] presetNames;
	/**
	 * Two rows of eight names, used as rows 4 and 5 by getLabelRow and setLabels.
	 */
	protected String[][] channelNames;
	/**
	 * The constructor allocates 16 slots for channelValues and ledStates, 5 for statusValues and 2
	 * for jogValues; the other arrays are left null here.
	 */
	protected int[] channelValues, statusValues, jogValues, faderValues, knobValues, buttonStates, ledStates;
	/**
	 * Three rows of eight. Row 0 holds the F-key view ids. Row 1 holds the function assigned to
	 * each key: an index into DawProfile.controlIds, a control id, or 0..-8 for special actions.
	 * Row 2 is zeros. dispatchMapping and indexOfMapping search row 0 and read row 1.
	 */
	protected int[][] gridValues;
	/**
	 * Up to five MIDI messages from the map's wear/cmd entries, loaded by loadMidiMaps; sendMidi
	 * type 5 sends one, using the channel argument as the index.
	 */
	private byte[][] midiMaps;

	/**
	 * Parsed MIDI map shared by the key, gamepad, wear and function key lookups. Setting it to
	 * null (reloadMidiMap) makes the next lookup parse the file again.
	 */
	protected Document layoutDocument;
	/**
	 * Key bindings (keys/key) and their parent element, which mapKey loads lazily; the parent's
	 * 'active' attribute switches all of them off.
	 */
	private NodeList cmdNodes;
	private Element rootElement, keysElement;
    protected View rootView;
    protected TextView statusText;
	protected Point touchStart, touchEnd;
	protected Point displaySize;
	protected Point screenSize;

    /**
     * Eight encoders, read by index through getEncoder2 and getChannelLabel.
     */
    protected Encoder[] encoders;
	protected MultitouchComponent[] multitouchSlots;

	/**
	 * Held while a nonzero power mode is set; setPowerMode and onDestroy release it.
	 */
	protected PowerManager.WakeLock wakeLock;

	/**
	 * Set when the service binds and cleared in onServiceDisconnected, so callers have to handle
	 * null.
	 */
	protected MIDIService midiService;
	/**
	 * onCreate points this at the activity itself, so port callbacks reach onSystemChanged and
	 * onServiceError here.
	 */
	protected ChannelListener midiListener;
	protected ServiceConnection serviceConnection;
	protected DawProfile dawProfile;
	/**
	 * The DAW controller from midiService.createConnector; it stays null until setupDevices or
	 * createMidiSender has run.
	 */
	protected DawcDevice controller;
	/**
	 * Controller MIDI input and output, fetched again in onActivityResult when the controller
	 * ports change.
	 */
	protected MidiInput audioListener;
	protected MidiOutput cOutput;
	protected DataReceiver cInputListener;

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	protected Resources appResources;
	protected Context appContext;
	protected Handler uiHandler;
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    protected AlertDialog demoAlert;
    protected Skin skin;

	/**
	 * Registered at most once (registerConnectivityReceiver) and unregistered in onDestroy.
	 */
	private ConnectivityReceiver connectivityReceiver;
	private ConnectionWizard connectPicker;
	/**
	 * Created by sendMidi on the first MMC transport command, on the controller output port.
	 */
	protected MmcSender mmcSender;
	/**
	 * Created in onCreate. On API 23 and later its connectivity bits are ORed into the
	 * connectivity value.
	 */
	protected MidiPortManager portManager;

	int connectTrial;
	/**
	 * Index of the controller output port that last failed to open; getMidiOutput returns null for
	 * it instead of trying again. -1 means no failure yet.
	 */
	private int lastMidiOut;
	/**
	 * introFlags is the layout code from DeviceUtils.computeLayoutCode, and onCreate tests bit 32
	 * as the large-screen bit. currentPage is the app version stored by the previous run.
	 */
	int mode2, introFlags, userLevel, currentPage;
	public int touchCount;
	private NodeList presetNodes;


    /**
     * Allocated with 56 characters each, once, when the extender map is first loaded.
     */
    protected CharBuffer                                  charBufferA, charBufferB;
    /**
     * Colour table from ObjectTunnel. updateMeters sets indices 3, 4 and 14; setButtonStyle uses 9
     * and 10 as highlight colours and 8 as the neutral colour.
     */
    protected int[]                                       colors;
    /**
     * Persisted as 'lastConnectivity'. It is -2 when never stored, and 0 after a 'no connectivity'
     * failure so that the next setup asks again.
     */
    protected int                                         connectivityFlags;
    /**
     * Last modification time of the map file parsed into layoutDocument; -1 forces a reload.
     */
    protected long                                        lastLoadTime;
    /**
     * Screen to open once the devices are set up: 1 keyboard, 2 XY pads, 3 big time, 4 to 6 depend
     * on the surface (runPendingAction). It becomes -1 after it ran.
     */
    protected int                                         pendingAction;
    protected RemoteSession remoteSession;
	int lastState;
	/**
	 * 5 or 7 when the DAW input port's mode has that value, else -1. When that port disappears,
	 * the Exit choice in recheckPortIndices clears connectivity bit 16 or 32 accordingly.
	 */
	protected int midiInType = -1;
	/**
	 * Set when startSetup skips the wizard; runPendingAction then opens the wizard 1.5 s later.
	 */
	protected boolean pendingRefresh;
    /**
     * -1 outside assignment mode. While it is set, showContextMenu leaves assignment mode instead
     * of opening the menu.
     */
    protected int assignmentTarget = -1;
	/**
	 * Last repeat count seen while volume down is held. A release after more than ten repeats,
	 * with connected set, opens the context menu.
	 */
	int repeatCount;
        /**
         * Relay state last applied to the service; applyPreferences compares it with the
         * 'midi_relay' preference.
         */
        protected boolean joined;
	protected int pendingActions;
	/**
	 * Last power preference applied; setPowerMode ignores calls with the same value.
	 */
	protected int powerMode;
	/**
	 * Controller numbers for five keyboard controllers, from kb_ctrl1..5; an unparsable entry
	 * becomes 127.
	 */
	protected int[] controllerValues = new int[5];
	protected boolean largeScreen;
	protected int screenHeight;
	protected int screenWidth;
    protected Dialog aboutDialog;
    protected boolean altLatched;
    protected ChannelListener cMidiListener;
    /**
     * Set by the first exit call so that later calls return at once.
     */
    protected boolean exitActivity;
    protected AlertDialog freeDialog;
    /**
     * anchorPoint is this same Point object. Resetting lastTouch to (-1, -1) in onResume therefore
     * also makes handleSwipe ignore input until a new touch sets the point.
     */
    protected Point lastTouch = new Point();
    protected boolean mixerHex;
    protected int previousMode;
    protected boolean reconnect;
    protected int[] skinColors;
	protected long lastInitTime;
	/**
	 * Becomes true after a send threw NetworkOnMainThreadException; sendBytes then uses
	 * sendInBackground for every later message.
	 */
	protected boolean asyncSendFallback;
	protected boolean bigTimeShown;
	/**
	 * applySkin decrements this on every call; while the result is above zero, even an unchanged
	 * skin is applied again.
	 */
	int skinRefreshCount;
	protected int windowWidth;
	/**
	 * One bit per MIDI channel for note-on entries in sendMidi: set after a note on was sent,
	 * cleared after the matching note off.
	 */
	protected int midiInDevice;
	/**
	 * Gamepad bindings (gamepad/gpc) and their parent element, loaded lazily by
	 * handleGamepadEvent.
	 */
	private NodeList altNodeList;
	private Element currentController;
	/** Where the current touch went down (handleSwipe); the same point the surfaces set as lastTouch. */
	protected Point anchorPoint = lastTouch;
	protected Point dragPoint = new Point();
	/**
	 * Starts at 1.0. handleSwipe multiplies its distance thresholds (12, 40 and 3) by it.
	 */
	protected float density = 1.0F;
	/**
	 * Time of the last 'connection refused' alert, used to hold back repeats.
	 */
	protected long lastAlertTime;
	int lastEventType;
	/**
	 * Time of the last touch start seen by handleSwipe; two within 350 ms count as a double tap.
	 */
	protected long lastSwipeTime;

	/**
	 * Allocates the fixed-size arrays that the rest of the class indexes without checks: eight
	 * encoders, ten touch slots, 2 x 8 channel names and the F-key grid.
	 */
	public ControlSurface() {
		String[] emptyNames = {"", "", "", "", "", "", "", ""};
		versionLabel = "000.00.00.000";
		nullLabel = "NC";
		channelNames = new String[2][8];
		channelValues = new int[16];
		statusValues = new int[5];
		jogValues = new int[2];
		ledStates = new int[16];
		// Rows 0 and 1 start with the same view ids; loadUserKeys later replaces row 1 with
		// function indices.
		gridValues = new int[][] {
			new int[] {ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8 },
			new int[] {ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8 },
			new int[] {0,0,0,0,0,0,0,0 },
		};
		int[][] pairTable = new int[24][2];
		int[][] tripleTable = new int[24][3];
		displaySize = new Point();
		screenSize = new Point();
		encoders = new Encoder[8];
		multitouchSlots = new MultitouchComponent[10];
		connectTrial = 5;
		// -1 so that the first getMidiOutput call opens the port instead of treating it as a known
		// failure.
		lastMidiOut = -1;
	}

	/**
	 * Stores the UIDs of the MIDI ports in use in the preferences.
	 */
	private void saveMidiPrefs() {
		// Without an editor there is nowhere to write; onCreate normally creates it.
		if(prefsEditor == null) return;

		try {
			// padStates is dropped on every save, so it does not outlive a session.
			prefsEditor.remove("padStates");
		}catch(Exception e) {}

		// The order matters: entries 0 to 3 are written to MIDI_in, MIDI_out, C_MIDI_in and
		// C_MIDI_out. MidiSupport.getPortUIDs converts the indices over 14 slots, and a -1 result
		// leaves the stored value untouched.
		int[] uids = new int[] {
				midiInPort2, midiOutPort, cMidiInDevice, auxSession
		};
		uids = MidiSupport.getPortUIDs(14, uids);
		if(uids[0] != -1)
			prefsEditor.putString("MIDI_in", String.valueOf(uids[0]));
		if(uids[1] != -1)
			prefsEditor.putString("MIDI_out", String.valueOf(uids[1]));
		if(uids[2] != -1)
			prefsEditor.putString("C_MIDI_in", String.valueOf(uids[2]));
		if(uids[3] != -1)
			prefsEditor.putString("C_MIDI_out", String.valueOf(uids[3]));
		prefsEditor.commit();
	}

	void refresh() {

		// Applies the full-screen flags again to whichever activity is in front: the registered
		// sub-screen if it is a MIDISubActivity, otherwise this surface.
		Activity act = ObjectTunnel.activity;
		try {
			if(act != null && act instanceof MIDISubActivity)
				((MIDISubActivity)act).applyImmersiveMode();
			else
				applyImmersiveMode();
		}catch(Exception e) {}

	}

	private void showErrorDialog() {
		// enabled works as a latch. After the first call no further error dialog is scheduled
		// until it is cleared, which only the developer-option dialog does in this class.
		if(enabled)return;
		enabled = true;
		// The work is delayed 200 ms and runs on uiHandler, so callers on service threads can use
		// this method.
		this.uiHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					alertDialog.dismiss();
				}catch(Exception e) {}
				try {
					// Positive flags with bit 0 clear count as port-open failures: the text gets a
					// prefix and the flag value, e.g. curPortFlags 2 ends the text with '(2)'.
					// Nothing is shown while there is no controller.
					if(curPortFlags > 0 && (curPortFlags & 1) == 0) {
						if(controller == null) return;
						dnsErrorMessage = "Could not open MIDI port: \n"+dnsErrorMessage+" ("+curPortFlags+")\nCheck your preferences and network settings";
					} else {
						// With no flags, an 'Invalid channel' message is left to openMidiInput's
						// own handling.
						if(curPortFlags == 0 && dnsErrorMessage.indexOf("Invalid channel") != -1)
							return;
						// Any negative value has bit 31 set and so matches 0x80020000; such flags
						// never produce a dialog.
						if((curPortFlags & 0x80020000) != 0)
							return;
					}
					DeviceUtils.logIfVerbose(1,"postError: "+curPortFlags+"\n"+dnsErrorMessage);

					AlertDialog.Builder errorDialog = new AlertDialog.Builder(appContext);
					errorDialog.setTitle("TouchDAW");
					errorDialog.setMessage(dnsErrorMessage);
					errorDialog.setCancelable(false);
					errorDialog.setPositiveButton("OK", null);
					// Kept in alertDialog so that the next call and the network receiver can
					// dismiss it.
					alertDialog = errorDialog.show();
				}catch(Exception ee) {
				}
			}
		}, 200);
	}

	/**
	 * Writes a default configuration for port slots 0 to 13 on first run or after a 'reset'
	 * request: names, modes, hosts and the global flag word. Only slots 2, 3, 12 and 13 get names
	 * built from the device's network address.
	 */
	@SuppressLint("NewApi")
	private void applyDefaultMidiConfig() {
		try {
			DeviceUtils.logIfVerbose(1,"setting default MIDI cfg. On reset: "+active);
			MidiSupport.initialize(getApplication(), true);
			// The label uses the text after the last dot of the address, so an address ending in
			// .23 gives 'tdaw (and_23) '.
			String ip = DeviceUtils.getInterfaceAddress(-1, false);
			String subIp = ip.substring(ip.lastIndexOf(".")+1);
			String netLabel = null;

			// On a reset request MidiSupport.reset runs before the defaults are written; a failure
			// there is ignored.
			if(active) {
				try {
					MidiSupport.reset();
				}catch(Exception any) {}

			}

			// Slot 14 is reset only on first run or reset.
			if(firstRun2 || active)
				MidiSupport.resetPort(14);

			// An address containing 'unknown' leaves netLabel null, so slots 2, 3, 12 and 13 keep
			// their current names.
			if(ip.indexOf("unknown") < 0) {
				// emulator address
				if(ip.equals("10.0.2.15") ) {
					if( android.os.Build.MODEL.equalsIgnoreCase("GT-I9300") || android.os.Build.MODEL.equalsIgnoreCase("GT-N7100") )
						netLabel = "tdaw (BlueStacks) ";
					if(netLabel == null)
						try {
							if(GLES20.glGetString(GLES20.GL_RENDERER).equalsIgnoreCase("Bluestacks"))
								netLabel = "tdaw (BlueStacks) ";
						} catch(Exception any) {}
					if(netLabel == null)
						netLabel = "tdaw (Emulator) ";
				} else
					netLabel = "tdaw (and_"+subIp+") ";
                MidiSupport.setName(2, netLabel+"RTP 1");
			}
			// Slots 2 and 3 get mode 1 and no host; their names end in 'RTP 1' and 'RTP 2'.
			MidiSupport.setMode(2, 1);
			MidiSupport.setHost(2, null);


			MidiSupport.setMode(3, 1);
			if(netLabel != null)
                MidiSupport.setName(3, netLabel+"RTP 2");
			MidiSupport.setHost(3, null);

            // Slots 0, 1, 4 and 5 get multicast port names. Slots 4 and 5 also get mode 0 and a
            // multicast group host, and slot 4 a port number.
            MidiSupport.setName(0, "Multicast Out (ipMIDI 1)");
            MidiSupport.setName(1, "Multicast In (ipMIDI 2)");
            MidiSupport.setName(4, "Multicast Out2 (ipMIDI 3)");
			MidiSupport.setMode(4, 0);
			MidiSupport.setHost(4, "225.0.0.37");
			MidiSupport.setPort(4, 21930);


            MidiSupport.setName(5, "Multicast In2 (ipMIDI 4)");
            MidiSupport.setMode(5, 0);
            MidiSupport.setHost(5, "225.0.0.37");

			// Mode 2 for slots 6 to 8 can throw SecurityException: slot 6 logs it, slot 7 ignores
			// it and slot 8 falls back to mode 0.
			try{
                  MidiSupport.setMode(6, 2);
			}catch(SecurityException e) {
				e.printStackTrace();
			}
            MidiSupport.setFlags(6, 0);
			try{
                   MidiSupport.setMode(7, 2);
			}catch(SecurityException any) {}
            MidiSupport.setFlags(7, 0);

			try{
                    MidiSupport.setMode(8, 2);
			}catch(SecurityException e) {
                   MidiSupport.setMode(8, 0);
			}
            MidiSupport.setFlags(8, 0);
            // Slot 9 gets mode 3, slots 10 and 11 mode 4, and slots 12 and 13 mode 6 with 'WS'
            // names.
            MidiSupport.setMode(9, 3);
            MidiSupport.setName(9, "DSMI");
            MidiSupport.setMode(10, 4);
            MidiSupport.setMode(11, 4);
            MidiSupport.setMode(12, 6);
			if(netLabel != null)
                MidiSupport.setName(12, netLabel+"WS 1");
            MidiSupport.setMode(13, 6);
			if(netLabel != null)
                MidiSupport.setName(13, netLabel+"WS 2");


			// 347 is 283 with bit 0x40 added, so API 23 and later get that extra bit; the
			// migration step for 182 adds the same bit to existing installs.
			int midiFlags = 283;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				midiFlags = 347;

			// API 12 to 22 also get bit 0x20 and the nmjFlags6 mark. onCreate's one-time removal
			// of bit 32 on API 23+ only runs while nmjFlags6 is false.
			if( (android.os.Build.VERSION.SDK_INT >= 12) && (android.os.Build.VERSION.SDK_INT < 23) ) {
				getPrefsEditor().putBoolean("nmjFlags6", true);
				midiFlags |= 0x20;
			}

			// Index -1 addresses the flag word that every flag read and write in this class uses.
			MidiSupport.setFlags(-1, midiFlags);


		}catch(Exception any) {
			any.printStackTrace();
		}
	}

	/**
	 * Upgrades the layout document to the current version, returns whether it was changed.
	 */
	private boolean upgradeXml() {

		// Returns true when the caller must write the document back. A missing version attribute
		// counts as a change and is stamped with currentVersion. An unparsable version is treated
		// as -1 and upgraded, and a version at or above currentVersion returns false before
		// anything is touched.
		boolean changed = false;
		int inVersion = -1;
		if(layoutDocument.getDocumentElement().hasAttribute("version")) {
			try {
				inVersion = Integer.parseInt(layoutDocument.getDocumentElement().getAttribute("version"));
			}catch(Exception e) {
				inVersion = -1;
			}
			if(inVersion >= currentVersion) return false;
		} else {
			layoutDocument.getDocumentElement().setAttribute("version", String.valueOf(currentVersion));
			changed = true;
		}
		DeviceUtils.logIfVerbose(1,"updating xml "+inVersion+" -> "+currentVersion);
		// Older maps used 'overlay' and 'sliders' elements; both are renamed to 'controller', and
		// finding any of them marks the document changed.
		NodeList nodes = layoutDocument.getDocumentElement().getElementsByTagName("overlay");
		changed |= nodes.getLength() > 0;
		for(int i = 0; i<nodes.getLength(); i++) {
			layoutDocument.renameNode(nodes.item(i), null, "controller");
		}
		nodes = layoutDocument.getDocumentElement().getElementsByTagName("sliders");
		changed |= nodes.getLength() > 0;
		for(int i = 0; i<nodes.getLength(); i++) {
			layoutDocument.renameNode(nodes.item(i), null, "controller");
		}


		// Only the first 'keys' element with its 'key' children, then the first 'gamepad' element
		// with its 'gpc' children, are processed; the array only provides the loop count.
		final String[] sections = new String[] {"keys", "gamepad"};
		for(int i= 0; i<sections.length; i++) {
			nodes = layoutDocument.getDocumentElement().getElementsByTagName(i == 0 ? "keys" : "gamepad");
			if(nodes == null || nodes.getLength() == 0)
				continue;
			Element keysNode = (Element)nodes.item(0);
			nodes = keysNode.getElementsByTagName(i == 0 ? "key" : "gpc");
			boolean pre10 = false;
	
			// A section counts as legacy when any cmd value exceeds 0x78 (120). Sections whose
			// cmds are all 120 or less are left unchanged, and non-numeric cmds are skipped during
			// this test.
			for(int j = 0; j<nodes.getLength() && !pre10; j++) {
				try {
					pre10 = Integer.parseInt(((Element)nodes.item(j)).getAttribute("cmd")) > 0x78;
				}catch(NumberFormatException e) {
				}
			}
			if(!pre10) continue; // no legacy command ids

			for(int j = 0; j<nodes.getLength(); j++) {
				try {
					Element n = (Element)nodes.item(j);
					int cmd = Integer.parseInt(n.getAttribute("cmd"));
					// Legacy ids up to 0x8F pack two nibbles, and the new id is MIDI_CMD_BASE +
					// low * 5 + high: 0x23 gives base + 17 and 0x8F gives base + 83. Ids 500..504
					// become 51..55 and 300..303 become 57..60. Any other id is removed together
					// with its element.
					if(cmd <= 0x8F)
						n.setAttribute("cmd", String.valueOf(DawProfile.MIDI_CMD_BASE + ((cmd&0x0f)*5+(cmd>>4))));
					else if(cmd >= 500 && cmd <= 504)
						n.setAttribute("cmd", String.valueOf((cmd - 500) + 51));
					else if(cmd >= 300 && cmd <= 303)
						n.setAttribute("cmd", String.valueOf((cmd - 300) + 57));
					else  // unknown ids are removed
						n.getParentNode().removeChild(n);
				}catch(Exception e) {
				}
			}
			// Any section with legacy ids marks the document changed, even if every element failed
			// to convert.
			changed = true;
		}
			
		return changed;
	}

    // Updates stored preferences and network MIDI channels written by older app versions.
    private void migrateSettings(int old_version, int new_version) {
        // Runs, in ascending order, each step whose version window contains this upgrade. All
        // steps share one try block, so an exception in one step silently skips all later steps.
        // MidiSupport.init runs first.
        try {
            MidiSupport.init(getApplication());

            if(old_version < 135) {
                // Before 135: two more channels, capped at 12. Slots 10 and 11 become mode 4
                // channels on ports 10000 and 10001, named after the device model.
                int nmj_persistent = Math.min(12, MidiSupport.getChannelCount()+2);

                MidiSupport.setChannelCount(nmj_persistent);

                MidiSupport.setChannelMode(10, 4);
                MidiSupport.setChannelName(10, "ADB 1 - "+android.os.Build.MODEL);
                MidiSupport.setChannelAddress(10, "0.0.0.0");
                MidiSupport.setChannelPort(10, 10000);

                MidiSupport.setChannelMode(11, 4);
                MidiSupport.setChannelName(11, "ADB 2 - "+android.os.Build.MODEL);
                MidiSupport.setChannelAddress(11, "0.0.0.0");
                MidiSupport.setChannelPort(11, 10001);

                // Port selections above 9 go back to the defaults: 2 for the DAW and 3 for the
                // controller.
                if(midiInPort2 > 9) {midiInPort2 = midiOutPort = 2;}
                if(auxSession > 9) {auxSession = cMidiInDevice = 3;}
            }

            // Before 140, on API 12 to 22, the whole global flag word is set to 43.
            if(old_version < 140 && android.os.Build.VERSION.SDK_INT >= 12
                 && android.os.Build.VERSION.SDK_INT < 23)
                    MidiSupport.setFlags(-1, 43);

            // Before 151, slots 12 and 13 become mode 6 channels. With 12 or fewer channels the
            // count becomes 14. With more, the count grows by two and channels from 12 upward are
            // copied two slots higher, top first so nothing is overwritten before it is copied.
            // Example: 15 channels become 17 (14 to 16, 13 to 15, 12 to 14), and a port selection
            // of 12 becomes 14.
            if(old_version < 151) {
                int nmj_persistent = MidiSupport.getChannelCount();
                int pdev = nmj_persistent;


                if(nmj_persistent <= 12) {MidiSupport.setChannelCount(14);}
                else {
                    MidiSupport.setChannelCount(nmj_persistent+2);
                    // shift the channels above 11 up by two to make room for the two WebSocket channels
                    for(int i = nmj_persistent-1; i > 11; i--)
                        MidiSupport.copyChannel(i, i+2);
                    if(midiInPort2 >= 12) {midiInPort2 += 2; midiOutPort += 2;}
                    if(auxSession >= 12) {auxSession += 2; cMidiInDevice += 2;}
                }

                MidiSupport.setChannelMode(12, 6);
                MidiSupport.setChannelMode(13, 6);
                // When 12 and 13 were existing channels, their old name, address and port are
                // cleared before the new names are set.
                if(pdev > 12) {
                    MidiSupport.setChannelName(12, null); MidiSupport.setChannelAddress(12, null); MidiSupport.setChannelPort(12, 0);
                    MidiSupport.setChannelName(13, null); MidiSupport.setChannelPort(13, 0); MidiSupport.setChannelAddress(13, null);
                }

                // Same naming rule as applyDefaultMidiConfig: the text after the last dot of the
                // address, or a fixed label for the emulator address.
                String  host0 = DeviceUtils.getInterfaceAddress(-1, false);
                String name = "tdaw (and_"+host0.substring(host0.lastIndexOf(".")+1)+") ";
                if(host0.equals("10.0.2.15")) name = (Build.MODEL.equalsIgnoreCase("GT-I9300")) ? "tdaw (BlueStacks) ":"tdaw (Emulator) ";
                MidiSupport.setChannelName(12, name+"WS 1");
                MidiSupport.setChannelName(13, name+"WS 2");
            }

            // Moving to 155 or later removes bit 0x20 on API 23+, stores the nmjFlags6 mark, and
            // records the transports of the DAW and controller selections in 'opt_tp'.
            if((old_version < 155) & (new_version >= 155)) {
                DeviceUtils.logIfVerbose(1, "Updating MIDI config for v."+new_version);
                if(android.os.Build.VERSION.SDK_INT >= 23
                     && (MidiSupport.getFlags(-1) & 0x20) != 0)
                        MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)&~0x20);

                prefsEditor.putBoolean("nmjFlags6", true);
                // Bit 0 stands for mode 2, bit 1 for mode 6 and bit 2 for mode 3, taken from each
                // selection without bit 0x10000. Example: a DAW port in mode 2 and a controller
                // port in mode 3 give 1 | 4 = 5, stored as '0|2|'.
                int system_mode = 0;
                if((midiInPort2&0x10000) == 0) {
                    system_mode = (MidiSupport.getChannelMode(midiInPort2) == 2) ?
                                    1:0;
                    system_mode |= (MidiSupport.getChannelMode(midiInPort2) == 6) ?
                                    2:0;
                    system_mode |= (MidiSupport.getChannelMode(midiInPort2) == 3) ?
                                    4:0;
                }
                if((auxSession&0x10000) == 0) {
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 2) ?
                                    1:0;
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 6) ?
                                    2:0;
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 3) ?
                                    4:0;
                }
                if(system_mode > 0) {
                    String def = "";
                    int i = 0;
                    while(i < 3) {
                        if((system_mode&(1 << i)) != 0) def += String.valueOf(i)+"|";
                        i++;
                    }
                    prefsEditor.putString("opt_tp", def);
                    prefsEditor.commit();
                }
                // The single calibration value moves to a key per sequencer mode, e.g.
                // 'calibratedFaderZero_14'.
                if(prefs.contains("calibratedFaderZero")) {
                    prefsEditor.putFloat("calibratedFaderZero_"+String.valueOf(sequencerMode), prefs.getFloat("calibratedFaderZero", -1f));
                    prefsEditor.remove("calibratedFaderZero");
                    prefsEditor.commit();
                }
                // trad_colors is dropped only when introFlags bit 0x10 is clear.
                if((introFlags&0x10) == 0 && prefs.contains("trad_colors")) {
                    prefsEditor.remove("trad_colors");
                    prefsEditor.commit();
                }
            }

            // 182 sets bit 0x40 on API 23+, matching what applyDefaultMidiConfig writes for new
            // installs.
            if(old_version <= 181 && new_version >= 182) {
                if(android.os.Build.VERSION.SDK_INT >= 23
                     && (MidiSupport.getFlags(-1)&0x40) == 0)
                        MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)|0x40);
            }

            if(old_version <= 183 && new_version >= 184) {
                // 184 drops an xy_sensor2 value of 7.
                if(Integer.valueOf(prefs.getString("xy_sensor2", "0")) == 7) {
                    prefsEditor.remove("xy_sensor2");
                    prefsEditor.commit();
                }
            }

            if(old_version <= 186 && new_version >= 190) {
                // 190 moves stored sequencer indices of 16 and above up by one and renames one
                // bundled DAW profile file.
                int pos = Integer.valueOf(prefs.getString("sequencer", "14"));
                if(pos >= 16) {
                    prefsEditor.putString("sequencer", String.valueOf(pos+1));
                    prefsEditor.commit();
                }
                try {
                    File dpath = new File(getExternalFilesDir(null), "daw_profiles");
                    new File(dpath, "Sonar.xml").renameTo(new File(dpath, "Cakewalk.xml"));
                } catch(Exception ee) {ee.printStackTrace();}
            }

            // 205 adds 2 to lp_numpads (the default '1' becomes '3') and resets a TabletView start
            // screen above 3 to 0; step 206 repeats that reset.
            if(old_version <= 200 && new_version >= 205) {
                int pos = Integer.valueOf(prefs.getString("lp_numpads", "1"));
                prefsEditor.putString("lp_numpads", String.valueOf(pos+2));

                if(this instanceof TabletView &&
                     Integer.valueOf(prefs.getString("startscreen", "0")) > 3)
                        prefsEditor.putString("startscreen", "0");

                prefsEditor.commit();
            }
            
            if(old_version <= 205 && new_version >= 206) {
                if(this instanceof TabletView &&
                     Integer.valueOf(prefs.getString("startscreen", "0")) > 3)
                        prefsEditor.putString("startscreen", "0");

                prefsEditor.commit();
            }            
        } catch(Exception e) {}
    }

    // Maps the transport button ids to their command codes.
    private int mapTransportKey(int id) {
        // 500..504 are the same transport codes that sendCsfCommand broadcasts. -1 tells sendMidi
        // to go through the DAW profile instead.
        if (id == ViewIds.csf_rew) return 500;
        if (id == ViewIds.csf_ffwd) return 501;
        if (id == ViewIds.csf_stop) return 502;
        if (id == ViewIds.csf_play) return 503;
        if (id == ViewIds.csf_rec) return 504;
        return -1;
    }

    private Document loadExtenderMap(int type) throws IOException, ParserConfigurationException, SAXException {
        // If the extender map is already loaded this returns null, which getMapNodes passes on as
        // no result. The check ignores case, so the name stored below matches.
        if(lastLabel.equalsIgnoreCase("mcu_extender.xml")) return null;
        InputStream is;

        is = getResources().getAssets().open("midi_maps/"+"MCU_Extender.xml");

        DeviceUtils.logIfVerbose(1, "Loading Extender map "+is.available());
        byte[] mapBytes = new byte[is.available()];
        while(is.read(mapBytes) != -1); is.close();

        // Storing the name and setting connected makes openKeyboard and openXyPad refuse on a
        // tablet; loadMidiMap clears connected again for any other map.
        lastLabel = "MCU_Extender.xml";
        layoutDocument = MidiMapIO.parseBytes(mapBytes);
        connected = true;
        // The two 56-character buffers are created once and kept for later extender loads.
        if(charBufferA == null) {
            charBufferA = CharBuffer.allocate(56);
            charBufferB = CharBuffer.allocate(56);
        }
        return layoutDocument;
    }

    protected byte[][] loadMidiMaps() {
        // Always returns five slots. Entries stay null beyond the number of wear commands, or
        // after an exception.
        byte[][] maps = new byte[5][];
        try {
            String mapfile = prefs.getString("midi_map", "default.xml");

            // A map without wear/cmd entries gets five default ones from buildWearMap, which also
            // writes the file.
            NodeList cmdNodes = getNodes(mapfile, "wear/cmd");
            if(cmdNodes == null || cmdNodes.getLength() == 0) cmdNodes = buildWearMap(mapfile);
            for(int i = 0; i < Math.min(5, cmdNodes.getLength()); i++) {
                maps[i] = MidiMapIO.getBytesAttribute((Element)cmdNodes.item(i), "midi");
            }
        } catch (Exception e) {}

        return maps;
    }

    protected void runPendingAction() {
        // Zero and negative values mean nothing is pending.
        if(pendingAction <= 0) return;
        try {
            // On a TabletView, 4 opens the workshop and 5 and 6 do nothing. On other surfaces 4
            // calls canReconnect, 5 supportsMidi and 6 opens the workshop.
            switch(pendingAction) {
                case 1:openKeyboard(); break;
                case 2:openXyPad();break;
                case 3:openBigTime(); break;
                case 4:if(!(this instanceof TabletView)) {canReconnect();} else openWorkshop(); break;
                case 5:if(!(this instanceof TabletView)) supportsMidi(); break;
                case 6:if(!(this instanceof TabletView)) openWorkshop(); break;
            }
        } catch (Exception e) {}
        // Cleared even when the action threw, so each action runs at most once.
        pendingAction = -1;
        // A wizard that startSetup skipped is shown 1.5 s later with the current connectivity
        // flags.
        if(pendingRefresh) {
            postUiDelayed(new Runnable(){
                @Override
                public void run() {
                    try {
                        showConnectionDialog(connectivityFlags);
                    } catch (Exception ee) {}
                }
            }, 1500);
            pendingRefresh = false;
        }
    }

    boolean switchActivity() {
        // A ChannelStrip starts another ChannelStrip; any other surface starts TabletView.
        if (this instanceof ChannelStrip) {
            startActivity(new Intent(this, ChannelStrip.class));
        } else {
            startActivity(new Intent(this, TabletView.class));
        }
        return true;
    }

    boolean isRunning() {return inMapping;}

    protected boolean openSettings() {
        // Uses the sub-screen in front as the starting context when there is one.
        Activity a = ObjectTunnel.currentActivity;
        return openSettings((a != null) ? a:this);
    }

    protected boolean openKeyboard() {
        // On a tablet with the extender map loaded the port is reserved for DAW remote control, so
        // the keyboard is refused with a warning.
        if (this instanceof TabletView && connected) {
            showMessage("warningDialog_" + "MIDI port in use by MCU Extender.\n"
                    + "No other controller should send MIDI to a port used for remote control by the DAW");
            return true;
        }

        Bundle extras = new Bundle();
        extras.putInt("ACTIVITY_ID", ViewIds.keyboardItem);
        Intent kIntent = new Intent(this, KeyboardActivity.class);
        kIntent.putExtras(extras);
        hideSystemBars(kIntent);
        // All sub-screens use request code 153. onActivityResult has no case for it, and exit
        // closes these screens with finishActivity(153).
        startActivityForResult(kIntent, 153);
        return true;
    }

    protected boolean openBigTime() {
        // Remote session updates are switched to mode 0 before leaving; a missing session is
        // ignored.
        try {remoteSession.setUpdateMode(0);} catch (Exception oSME) {}
        Bundle b = new Bundle();
        b.putInt("ACTIVITY_ID", ViewIds.bigtimeItem);
        Intent bIntent = new Intent(this, BigTime.class);
        bIntent.putExtras(b);
        startActivityForResult(bIntent, 153);
        return true;
    }

    protected boolean openWorkshop() {
        try {remoteSession.setUpdateMode(0);} catch (Exception oSME) {}
        Bundle extras = new Bundle();
        Intent sIntent = new Intent(this, WorkshopActivity.class);
        sIntent.putExtras(extras);
        startActivityForResult(sIntent, 153);
        return true;
    }

    protected boolean openXyPad() {
        if (this instanceof TabletView && connected) {
            showMessage("warningDialog_" + "MIDI port in use by MCU Extender.\n"
                        + "No other controller should send MIDI to a port used for remote control by the DAW");
            return true;
        }
        // Passes the XY layout preference (default 1) to the pad activity.
        int layout = Integer.valueOf(prefs.getString("kb_xylayout", "1"));
        Bundle extras = new Bundle();
        extras.putInt("ACTIVITY_ID", ViewIds.padItem);
        extras.putInt("XYLAYOUT", layout);
        Intent pIntent = new Intent(this, XYPadActivity.class);
        pIntent.putExtras(extras);
        hideSystemBars(pIntent);
        startActivityForResult(pIntent, 153);
        return true;
    }

    protected void applyPreferences() {
        // Needs the bound service; before binding nothing is applied.
        try {
            if(midiService == null) return;
            // Only a change of the relay preference is acted on. In the free edition with bit 0x40
            // set (by disableMidiRelay) the preference is forced back to false; otherwise enabling
            // it schedules message 8452 once, five minutes later.
            if(joined != prefs.getBoolean("midi_relay", false)) {
                boolean join = prefs.getBoolean("midi_relay", false);
                if (ObjectTunnel.isFree) {
                    if ((ObjectTunnel.featureFlags & 0x40) != 0) {
                        if (join) try {
                            prefsEditor.putBoolean("midi_relay", false);
                            prefsEditor.commit();
                        } catch (Exception e) {
                        }
                    } else if (join && !uiHandler.hasMessages(8452)) {
                        Message m = Message.obtain();
                        m.what = 8452;
                        uiHandler.sendMessageDelayed(m, 300000);
                    }
                }
                // Reads the preference again, so a value just forced to false also turns the relay
                // off.
                midiService.setRelayEnabled(prefs.getBoolean("midi_relay", false));
                joined = prefs.getBoolean("midi_relay", false);
            }
            // Wear handling runs when the daw_wtp choice changed or the one-shot wtp_ssc flag asks
            // for it. After the free wear limit was hit (featureFlags 0x1000), only the port flags
            // are refreshed.
            if (hitIndex != Integer.parseInt(prefs.getString("daw_wtp", "0"))
                    || prefs.getBoolean("wtp_ssc", false)) {
                if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x1000) != 0) {applyRemoteFlags(-1, -1, -1);return;}
                hitIndex = Integer.parseInt(prefs.getString("daw_wtp", "0"));
                // Choice 0 removes notification 666. Choice 5 also loads the wear MIDI messages
                // before the notification is shown.
                if (hitIndex == 0) {
                    NotificationManager mNotifyManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                    mNotifyManager.cancel(666);
                } else {if (hitIndex == 5) midiMaps = loadMidiMaps();
                    new WearNotifier().showWearNotification(this, hitIndex);
                }
                // wtp_ssc is cleared so the notification is not rebuilt on every call.
                if (prefs.getBoolean("wtp_ssc", false)) {
                    prefsEditor.putBoolean("wtp_ssc", false);
                    prefsEditor.commit();
                }
            }
            applyRemoteFlags(-1, -1, -1);
            applyImmersiveMode();
        } catch(Exception e) {e.printStackTrace();}
    }

	/**
	 * Opens the connection wizard unless one is already showing, binds the service, and lets the
	 * wizard's listener store and open the chosen ports.
	 */
	protected void startSetup()
	{
		try
		{
			// online stays true while a wizard is up; reset and applyConnection clear it.
			if(online)return;
			
			// Within one second of onCreate, with a stored controller output above 0, the wizard
			// is skipped. The service is bound with the stored ports, and runPendingAction shows
			// the wizard later.
			if (System.currentTimeMillis() - lastConnectivityTime < 1000)
			{
				if(auxSession > 0)
				{
					if(midiService == null)
						bindMidiService();
					
					pendingRefresh = true;
					return;
				}
			}
	
			connectPicker = ConnectionWizard.getInstance(getApplicationContext(), new ConnectionWizard.ConnectionListener()
			{
				// Called when the wizard closes without a choice. With autoStart set, it replays
				// the stored DAW ports through applyConnection and then runs setupDevices.
				@Override
				public void reset()
				{
					online = false;

					if (autoStart)
					{
						try
						{
							autoStart = false;

							// Setting the fields to -1 makes applyConnection see both ports as
							// changed. Example: stored ports 2 and 2 are cleared, then
							// applyConnection(..., 2, 2, 0) stores and opens both.
							int mI = midiInPort2, mO = midiOutPort;
							midiInPort2 = -1; 
							midiOutPort = -1;
							// API 23 and later add the port manager's connectivity bits.
							if(Build.VERSION.SDK_INT >= 23)
								applyConnection(MidiSupport.getConnectivity(appContext) | portManager.getConnectivity(), 0, mI, mO, 0);
							else
								applyConnection(MidiSupport.getConnectivity(appContext), 0, mI, mO, 0);

							setupDevices();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							try
							{
								// Even after a failure the subclass hook runs with the current
								// sequencer mode.
								ControlSurface.this.isSessionVisible(sequencerMode);
							}
							catch (Exception ex2)
							{
								ex2.printStackTrace();								
							}
						}
					}
					try
					{
						applyImmersiveMode();
					}
					catch (Exception ex){}
				}
			
				// type -2 stores port 2 for both DAW preferences, 0 applies DAW ports, 1 applies
				// controller ports and -1 only records connectivity. Connectivity is stored first,
				// so it is kept even when opening the ports fails.
				@Override
				public void applyConnection(int flags, int type, int inPort, int outPort, int sessionMode) 
				{
					online = false;
	
					try
					{
						DeviceUtils.logIfVerbose(1, "main chosen " + type + " " + DeviceUtils.toShortHex(inPort) + " " + DeviceUtils.toShortHex(outPort) + " avail: " + flags + "\nBefore: mic " + DeviceUtils.toShortHex(midiInPort2) + " moc " + DeviceUtils.toShortHex(midiOutPort));
					
						autoStart = false;
	
						if (ControlSurface.this.prefsEditor == null)
							ControlSurface.this.prefsEditor = prefs.edit();
	
						connectivity = flags;
						connectivityFlags = flags;
						prefsEditor.putInt("lastConnectivity", flags);
						prefsEditor.commit();
	
						// ObjectTunnel.s records whether the last choice was type -2.
						ObjectTunnel.s = type == -2;
						
						if (type == -2) 
						{
							try
							{
								prefsEditor.putString("MIDI_in", "2");
								prefsEditor.putString("MIDI_out", "2");
								prefsEditor.commit();
							}
							catch(Exception exx){}
						}
						else if(type != -1)
						{
							// Four cases for the DAW pair: unchanged ports with sessionMode 1 are
							// reopened, then both changed, only input changed, only output
							// changed. Changed ports are stored with their names so that
							// recheckPortIndices can find them again by name.
							if (type == 0) 
							{
								// Cleared before the port changes; the check below opens the error
								// dialog if it is nonzero afterwards.
								curPortFlags = 0;
								applyRemoteFlags(0, inPort, outPort);
		
								// awaitingServer is set while ports change, so close events caused
								// by this side raise no 'closed by server' alert in
								// onSystemChanged.
								if (inPort == midiInPort2 && outPort == midiOutPort && sessionMode == 1) 
								{
									awaitingServer = true;
									if (midiService != null)midiService.changePorts(inPort, outPort, -1, -1, midiListener);
									awaitingServer = false;
								}
								else if(inPort != midiInPort2 && outPort != midiOutPort)
								{
									awaitingServer = true;
									
									prefsEditor.putString("MIDI_in", String.valueOf(inPort));
									midiInPort2 = inPort;
									prefsEditor.putString("MIDI_out", String.valueOf(outPort));
									midiOutPort = outPort;
									if(midiService != null)
										midiService.changePorts(inPort, outPort, -1, -1, midiListener);
									
									try
									{
										prefsEditor.putString("midiInName", MidiSupport.getName(midiInPort2));
									}
									catch(Exception exx){}
									try
									{
										prefsEditor.putString("midiOutName", MidiSupport.getName(midiOutPort));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								else if(inPort != midiInPort2)
								{
									awaitingServer = true;
		
									prefsEditor.putString("MIDI_in", String.valueOf(inPort));
									midiInPort2 = inPort;
									
									if (midiService != null)midiService.changePorts(inPort, -1, -1, -1, midiListener);
									
									try
									{
										prefsEditor.putString("midiInName", MidiSupport.getName(midiInPort2));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								else if(outPort != midiOutPort)
								{
									awaitingServer = true;
		
									prefsEditor.putString("MIDI_out", String.valueOf(outPort));
									midiOutPort = outPort;
		
									if(midiService != null)
										midiService.changePorts(-1, outPort, -1, -1, midiListener);
		
									try
									{
										prefsEditor.putString("midiOutName", MidiSupport.getName(midiOutPort));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								
								if (curPortFlags != 0)
								{
									awaitingServer = false;
									showErrorDialog();
								} 
								else 
								{
									// Builds the controller when no controller exists and either
									// ports were changed or the service has no primary port yet.
									if ((awaitingServer || (inPort == midiInPort2 && midiService != null && midiService.getPrimaryPort() == null)) && controller == null)
									{
										DeviceUtils.logIfVerbose(1, "Controller is null, running setup");
										setupDevices();
									}
		
									// Fallback when setupDevices produced no controller. The id is
									// 16 in sequencer mode 2, else 20, plus 0x100 without
									// auto-detect; mode 14 without auto-detect gives 0x114.
									if (controller == null)
										createMidiSender((ControlSurface.this.sequencerMode == 2 ? 16 : 20) |
												(prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode)) ? 
														0 : 0x100));
								}
							} 
							else if (type == 1)
							{
								// The same four cases apply to the controller pair. changePorts
								// takes the controller output third and the controller input
								// fourth, so in and out swap places in these calls.
								applyRemoteFlags(1, inPort, outPort);

								if (inPort == cMidiInDevice && outPort == auxSession && sessionMode == 2)
								{
									awaitingServer = true;
		
									if (midiService == null)
									{}
									else
										midiService.changePorts(-1, -1, outPort, inPort, midiListener);
		
									awaitingServer = false;
								} 
								else if(inPort != cMidiInDevice && outPort != auxSession)
								{
									awaitingServer = true;
									
									prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
									cMidiInDevice = inPort;
									prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
									auxSession = outPort;
									
									if(midiService != null)
										midiService.changePorts(-1, -1, outPort, inPort, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiOutName", MidiSupport.getName(auxSession));
									}
									catch(Exception exx){}
									try
									{
										prefsEditor.putString("cMidiInName", MidiSupport.getName(cMidiInDevice));
									}
									catch(Exception exx){}
									ObjectTunnel.t = false;
									ObjectTunnel.u = false;
									prefsEditor.commit();
								} 
								else if(outPort != -1 && outPort != auxSession)
								{
									awaitingServer = true;
		
									prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
									prefsEditor.commit();
									auxSession = outPort;
		
									if(midiService != null)
										midiService.changePorts(-1, -1, outPort, -1, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiOutName", MidiSupport.getName(auxSession));
									}
									catch(Exception exx){}
									ObjectTunnel.t = false;
								} 
								else if(inPort != -1 && inPort != cMidiInDevice) 
								{
									awaitingServer = true;
									
									prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
									prefsEditor.commit();
									cMidiInDevice = inPort;
									
									if(midiService != null)
										midiService.changePorts(-1, -1, -1, inPort, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiInName", MidiSupport.getName(cMidiInDevice));
									}
									catch(Exception exx){}
									ObjectTunnel.u = false;
								}
							}
						}
	
						// Records whether the affected port is mode 5 or 7 (else -1);
						// recheckPortIndices uses this to clear the matching connectivity bit when
						// that port disappears.
						if(type >= -1)
						{
							try
							{
								if(type < 1)midiInType = MidiSupport.getMode(midiInPort2) == 5 ? 5 : (MidiSupport.getMode(midiInPort2) == 7 ? 7 : -1);
								else cMidiMode = MidiSupport.getMode(auxSession) == 5 ? 5 : (MidiSupport.getMode(auxSession) == 7 ? 7 : -1);
							}
							catch(Exception exx){}
						}
	
						// Only on the first run, and only once, message 8449 follows 1.5 s after a
						// port choice that was not type -2.
						if(firstRun2 && !ObjectTunnel.s && !delayedSent)
						{
							try
							{
								Message msg = Message.obtain();
								msg.what = 8449;
								uiHandler.sendMessageDelayed(msg, 1500);
							}
							catch (Exception ex){}
							
							delayedSent = true;
						}
	
						// Bit 1 of connectivity registers the network change receiver.
						if((ControlSurface.this.connectivity & 1) != 0)
							registerConnectivityReceiver();
					}
					catch(IOException ex)
					{
						// A 'no connectivity' failure resets the stored connectivity to 0 so that
						// the next start offers the wizard again.
						if(ex.getMessage().indexOf("no connectivity") != -1)
						{
							try
							{
								DeviceUtils.logIfVerbose(-1, DeviceUtils.formatStackTrace(ex, 8, "on connectivityChosen"));
								connectivityFlags = 0;
								prefsEditor.putInt("lastConnectivity", 0);
								prefsEditor.commit();
							}
							catch(Exception exx){}
						}
					}
					catch(IllegalArgumentException ex)
					{
						// On API 23+, a 'does not exist' error (a device that is gone) is not
						// logged.
						if(!(Build.VERSION.SDK_INT >= 23 && ex.getMessage().indexOf("does not exist") != -1))
							ex.printStackTrace();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
	
					try
					{
						applyImmersiveMode();
					}
					catch (Exception ex){}
				}
			
				// A nonzero mode reopens the port in both directions of its group: the DAW input
				// index opens group 0, any other index the controller group. Mode 0 closes the
				// group.
				@Override
				public void setChannelMode(int port, int mode)
				{
					if(mode != 0)
					{
						try
						{
							if(port == midiInPort2)
							{
								midiService.changePorts(port, port, -1, -1, midiListener);
							}
							else
								midiService.changePorts(-1, -1, port, port, midiListener);
						}
						catch(Exception ex){}
					}
					else if(midiService != null)
						midiService.closePortGroup(port == midiInPort2 ? 0 : 1);
				}
			});
			
			// Set before binding, so a second call cannot open another wizard.
			online = true;
			
			if(midiService == null) bindMidiService();
			
			// The wizard starts from the DAW port fields and the stored controller ports, which
			// default to 3.
			connectPicker.showConnectivityOptions(ObjectTunnel.currentActivity == null ? appContext : ObjectTunnel.currentActivity, 0, connectivityFlags, new int[]{midiInPort2, Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue()}, new int[]{midiOutPort, Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue()}, portManager);
	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * -1 keeps connectivityFlags, so the wizard opens with the stored flags.
	 */
	protected void resetConnection()
	{
		showConnectionDialog(-1);
	}

	/**
	 * API 19+ only. 'immersive' 0 only hides the status bar, 1 uses sticky immersive mode, and 2
	 * or more also lays out into the display cutout on API 28+.
	 */
	public void applyImmersiveMode()
	{
		try
		{
			if(Build.VERSION.SDK_INT < 19) return;
			
			int mode = 0;
			try
			{
				// A non-numeric value is treated as 0.
				mode = Integer.parseInt(prefs.getString("immersive", "0"));
			}
			catch(Exception ex){}
			
			if(mode > 0)
			{
				findViewById(ViewIds.top).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				
				if(mode > 1 && Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			else
			{
				findViewById(ViewIds.top).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				
				if(Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}

	/**
	 * Handles device initialization.
	 */
	protected void setupDevices() throws IOException {
		// Must run with midiService bound; onServiceConnected and the wizard callbacks call it. It
		// registers for port events, sets up the service, works out connectivity, creates the
		// controller and then opens the controller ports.
		MidiSupport.addStateListener((StateListener)this);
		applyRemoteFlags(0, midiInPort2, midiOutPort);
		
		midiService.setup(getApplicationContext(), firstRun2, active, portManager);
		
		// Connectivity is looked up only when not already known. With none at all, no controller
		// is created and the method returns.
		if(connectivity <= 0) connectivity = MidiSupport.getConnectivity(getApplicationContext());
		if(Build.VERSION.SDK_INT >= 23) connectivity |= portManager.getConnectivity();
		if(connectivity == 0) return;
		
		// Connection id: 16 in sequencer mode 2, else 20; +1 with 'id_xt'; +0x100 without
		// auto-detect. Example: mode 2, id_xt on, auto-detect off gives 0x111.
		int instanceFlags = sequencerMode == 2 ? 16 : 20;
        instanceFlags += prefs.getBoolean("id_xt", false) ? 1 : 0;
        instanceFlags += prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode)) ? 0 : 0x100; 
        
        // Indices past the port count fall back to port 2, unless they carry bit 0x10000.
        if(midiInPort2 >= MidiSupport.getPortCount() && (midiInPort2 & 0x10000) == 0) midiInPort2 = 2;
        if(midiOutPort >= MidiSupport.getPortCount() && (midiOutPort & 0x10000) == 0) midiOutPort = 2;
        
        controller = midiService.createConnector(sequencerMode, instanceFlags, midiInPort2, midiOutPort);
        
        controller.setAutoBank(prefs.getBoolean("autobank", false));
        controller.addListener(this);
        // The DAW's answer to the profiles' sync pings (a channel LED) ends their wait in startSync.
        controller.addListener(new DeviceCallback() {
            @Override
            public void onChannelState(int channel, int flag, int value) {
                ObjectTunnel.dawResponded = ObjectTunnel.connected = ObjectTunnel.dawConnected = ObjectTunnel.responseReceived = true;
            }
        });
        ObjectTunnel.setDevice(controller);
        
        if(dialogShown) midiService.setFlagBit(true);

        isSessionVisible(sequencerMode);
       
        // Failures to open the controller ports are only recorded in ObjectTunnel, so the pending
        // action and the preferences below still run.
        try { this.getMidiOutput(); } catch(Exception ex) { ObjectTunnel.outputFailed = true; } 
        try { this.openMidiInput(); } catch(Exception ex) { ObjectTunnel.inputFailed = true; } 
        
        runPendingAction(); 
        
        // Storing 'firstRun' makes firstRun2 false from the next start on; the 'reset' request is
        // cleared here as well.
        if(firstRun2) savePrefLong("firstRun", System.currentTimeMillis()); 
        if(active) setBooleanPref("reset", false);
        
        applyPreferences(); 
	}

	protected void registerConnectivityReceiver() {
		// Registered once; later calls do nothing.
		if(connectivityReceiver != null) return;
		
		try {   
		    connectivityReceiver = new ConnectivityReceiver();
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		    registerReceiver(connectivityReceiver, filter);
		} catch(Exception ex) { ex.printStackTrace(); } 
	} 

 	/**
 	 * Free edition only. If a dialog was shown within the last five minutes, message 8448 is
 	 * scheduled 10 to 15 minutes ahead instead. After the user confirms, the next one comes 15 to
 	 * 20 minutes later.
 	 */
 	protected void showDemoDialog() {
        try {
            if(!ObjectTunnel.isFree) return;
            
        	try { demoAlert.dismiss(); } catch(Exception ex) {}
        
            if(System.currentTimeMillis() - ObjectTunnel.demoShownTime < 5*60*1000) {
                Message msg = Message.obtain();
                msg.what = 8448;
                
                uiHandler.sendMessageDelayed(msg, (int)(Math.random()*5*60*1000 + 10*60*1000));
                
                return;
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(ObjectTunnel.activity == null ? appContext : ObjectTunnel.activity);

            adb.setMessage("I would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
            adb.setTitle("Demo mode");
            adb.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {     
                    try {
                        Message msg = Message.obtain();
                        msg.what = 8448;
                        uiHandler.sendMessageDelayed(msg, (int)(Math.random()*5*60*1000 + 15*60*1000));      
                        refresh();
                    } catch(Exception ex) {}
				}
            });

            // Nothing is shown while the activity is being destroyed.
            if(destroying) return;
            
            adb.setCancelable(false);
            
            
            // Stamped before showing, so a call during the next five minutes reschedules instead
            // of showing.
            ObjectTunnel.demoShownTime = System.currentTimeMillis();
            demoAlert = adb.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

	protected void showContextMenu() {
        // In assignment mode the menu does not open; the call leaves assignment mode instead.
        if(assignmentTarget != -1) {
            setEditMode(-1);
            if(editComponent != null) editComponent.setEditMode(-1);
            return;
        }
        
        try {
        	// The last menu entry appears only when getDeviceName returns a name (this class
        	// returns null); otherwise its enabled flag is -1.
        	String deviceName = getDeviceName();
        	boolean assignment = deviceName != null;

        	// Phones get Mixer and Transport entries that TabletView lacks. Ids, texts and enabled
        	// flags are parallel arrays.
        	int[] ids = !(this instanceof TabletView) 
        			? new int[]{DrawableIds.ic_encoder_tdaw_menuicon, DrawableIds.ic_baseline_tune_24, DrawableIds.ic_play_pause, DrawableIds.ic_keyboard, DrawableIds.ic_xy, DrawableIds.ic_time, DrawableIds.ic_workshop, DrawableIds.ic_baseline_settings_24, assignment ? DrawableIds.ic_baseline_build_24 : 0}
        			: new int[]{DrawableIds.ic_encoder_tdaw_menuicon, DrawableIds.ic_keyboard, DrawableIds.ic_xy, DrawableIds.ic_time, DrawableIds.ic_workshop, DrawableIds.ic_baseline_settings_24, assignment ? DrawableIds.ic_baseline_build_24 : 0};
        	String[] txt = !(this instanceof TabletView) 
        			? new String[]{"TouchDAW", "Mixer", "Transport", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", assignment ? deviceName : ""}
        			: new String[] {"TouchDAW", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", assignment ? deviceName : ""};
        	int[] en = !(this instanceof TabletView) 
        			? new int[]{1, 1, 1, 1, 1, 1, 1, 1, assignment ? 1 : -1}
        			: new int[]{1, 1, 1, 1, 1, 1, assignment ? 1 : -1};
        	
        	MenuButton.MenuButtonListener bl = new MenuButton.MenuButtonListener () {
				@Override
				public void handleClick(View v) {
					try {
                		// A disabled entry only closes the menu.
                		if(!v.isEnabled()) {
                			contextMenuDialog.dismiss();
                			contextMenuDialog = null;
                			return;
                		}
                		// older platforms close the menu before the selected action runs
                		if(Build.VERSION.SDK_INT < 19) contextMenuDialog.dismiss();
                		// The switch matches each entry's tag. The device entry is matched by its
                		// name with spaces replaced by underscores, ignoring case.
                		switch(v.getTag().toString()) {
                        		case "touchdaw":
                        			switchActivity(); break;
                        		case "mixer":
                        			canReconnect(); break;
                        		case "transport":
                        			supportsMidi(); break;
                        		case "keyboard":
                        			openKeyboard(); break;
                        		case "xy-pads":
                        			openXyPad(); break;
                        		case "big_time":
                        			openBigTime(); break;
                        		case "workshop":
                        			openWorkshop(); break;
                        		case "setup":
                        			openSettings(); break;
                        		default:
                                    if(deviceName != null && v.getTag().toString().equalsIgnoreCase(deviceName.replaceAll(" ", "_"))) {
                                    	// On a tablet the device entry starts assignment mode 1;
                                    	// on other surfaces mode 0, with a hint to touch an F-key.
                                    	if(ControlSurface.this instanceof TabletView) {
                                    		setEditMode(1);
                                    		break;
                                    	} 
                                		
                                		setEditMode(0);
                                		Toast.makeText(ControlSurface.this, "Touch F-key and select functions from list.\nTouch context menu again to exit assignment mode", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                        	}
                        	if(Build.VERSION.SDK_INT >= 19) contextMenuDialog.dismiss();
                        	contextMenuDialog = null;
						} catch(Exception ex) {}
				}
				
				@Override
				public boolean handleLongClick(View v) {
					return false;
				}
        	};
        	contextMenuDialog = new MenuDialog(this, ids, txt, en, bl, 0.85f, "TouchDAW").getDialog();
        } catch(Exception ex){ ex.printStackTrace(); }
    }

	/**
	 * Message 10 carries the text under 'display_2' for channel 1 or the lower display id, else
	 * under 'display_1'. A null uiHandler only drops the text.
	 */
	void sendDisplayText(final int channel, int delay, String val) {
        try {
        	Message msg = Message.obtain();
        	msg.what = 10;
        	Bundle data = new Bundle();
        	data.clear();
        	data.putCharSequence(channel == 1 || channel == ViewIds.lowerDisplay ? "display_2" : "display_1", val);
        	msg.setData(data);
        	uiHandler.sendMessageDelayed(msg, delay);
        } catch(NullPointerException ex) {}
    }

	int axisKeyState; // left 1, right 2, up 4, down 8
	
	/**
	 * Turns gamepad hat axes into D-pad key events. axisKeyState remembers which directions were
	 * sent down, and when an axis returns to 0 the matching key ups are sent. Example: hat X at -1
	 * sends LEFT down and sets bit 1; back at 0 it sends LEFT up and clears the bit.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if(DeviceUtils.isJoystickEvent(ev)) {
			int hats = GamepadMapper.readHats(ev);
			
			if((hats&1) != 0) {
				if(ev.getAxisValue(MotionEvent.AXIS_HAT_X) < 0) {
					KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
					evt.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, evt);
					axisKeyState |= 1;
				} else if(ev.getAxisValue(MotionEvent.AXIS_HAT_X) > 0) {
					KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
					evt.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, evt);
					axisKeyState |= 2;
				} else {
					if((axisKeyState&1) != 0) {
						KeyEvent evt = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
						evt.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, evt);
						axisKeyState &= ~1;
					} if((axisKeyState&2) != 0) {
						KeyEvent evt = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
						evt.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, evt);
						axisKeyState &= ~2;
					}
				}
			} 
			
			if((hats&2) != 0) {
				if(ev.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0) {
					KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
					evt.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_UP, evt);
					axisKeyState |= 4;
				} else if(ev.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0) {
					KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
					evt.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, evt);
					axisKeyState |= 8;
				} else {
					if((axisKeyState&4) != 0) {
						KeyEvent evt = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
						evt.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_UP, evt);
						axisKeyState &= ~4;
					} 	if((axisKeyState&8) != 0) {
						KeyEvent evt = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
						evt.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, evt);
						axisKeyState &= ~8;
					}
				}
			} 
			
			// Only events without hat movement go on to the gamepad bindings.
			if(hats == 0) handleGamepadEvent(ev, null);
			
			return true;
		}
		
		// Motion events that are not joystick events are not handled here.
		return false;
	}

	 /**
	  * Joystick keys reach the gamepad bindings only when the event is not a repeat. Both volume
	  * keys are always consumed and step through controls on TabletView and ChannelStrip. Space
	  * goes straight to onKeyDown or onKeyUp.
	  */
	 @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
            if(event == null || event.getRepeatCount() == 0) return handleGamepadEvent(null, event);
            return false;
        } else {
        		int action = event.getAction();
            int keyCode = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                		if((this instanceof TabletView) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                		    // A release less than 400 ms after the first press uses csf_b_up, a
                		    // longer hold csf_p_up; each is sent as a press (1) and then a release
                		    // (0).
                		    if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				((TabletView)this).handleControlKey(longPress ? ViewIds.csf_b_up : ViewIds.csf_p_up, 1, 0);
                				((TabletView)this).handleControlKey(longPress ? ViewIds.csf_b_up : ViewIds.csf_p_up, 0, 0);
                			} 
                		} else if((this instanceof ChannelStrip) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                		    if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				// ChannelStrip steps by 1 for a quick press and by 2 for a longer
                				// one, with the sign flipped between portrait and landscape. The
                				// second argument, 1 then 0, forms press and release.
                				if(screenWidth < screenHeight) {
	                				((ChannelStrip)this).migrateSettings(longPress ? 1 : 2, 1);
	                				((ChannelStrip)this).migrateSettings(longPress ? 1 : 2, 0);
                				} else {
	                				((ChannelStrip)this).migrateSettings(longPress ? -1 : -2, 1);
	                				((ChannelStrip)this).migrateSettings(longPress ? -1 : -2, 0);
                				}
                			}
                		}
                		return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                		// A volume-down release after more than ten repeats, with connected set,
                		// opens the context menu instead.
                		if(!down && repeatCount > 10 && connected) {
                			showContextMenu();
                			return true;
                		} if((this instanceof TabletView) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                            if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                            
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				((TabletView)this).handleControlKey(longPress ? ViewIds.csf_b_down : ViewIds.csf_p_down, 1, 0);
                				((TabletView)this).handleControlKey(longPress ? ViewIds.csf_b_down : ViewIds.csf_p_down, 0, 0);
                			}
                		} else if((this instanceof ChannelStrip) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                            if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				if(screenWidth < screenHeight) {
	                				((ChannelStrip)this).migrateSettings(longPress ? -1 : -2, 1);
	                				((ChannelStrip)this).migrateSettings(longPress ? -1 : -2, 0);
                				} else {
	                				((ChannelStrip)this).migrateSettings(longPress ? 1 : 2, 1);
	                				((ChannelStrip)this).migrateSettings(longPress ? 1 : 2, 0);
                				}
                			}
                		}
                		// Only key downs update the repeat count checked above.
                		if(down) repeatCount = event.getRepeatCount();
                		return true;
                 case KeyEvent.KEYCODE_SPACE:
             			return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
                 default: return super.dispatchKeyEvent(event);
             }
        }
	} 

	/**
	 * Gray when no skin is loaded or the skin does not know the index.
	 */
	public int getSkinColor(int index) {
		try {
			return skin.getColor(index);
		} catch(Exception ex) {
			return Color.GRAY;
		}
	}

	/**
	 * Binds MIDIService with BIND_AUTO_CREATE. Once bound, setupDevices runs and each kind of
	 * failure becomes an error dialog or a log entry.
	 */
	protected void bindMidiService() {
		try {
		serviceConnection = new ServiceConnection() {
	    	@Override
	    	public void onServiceConnected(ComponentName className, IBinder service) {
	    	    // We've bound to LocalService, cast the IBinder and get LocalService instance
	    	    MIDIService.LocalBinder binder = (MIDIService.LocalBinder) service;
	    	    midiService = binder.getService();

	    	    // ServiceConnection callbacks run on the main thread; setupDevices runs right
	    	    // after the service reference is stored.
	    	    try {
	    	    	setupDevices();
	    	    } catch (BindException e) {
	    	    	e.printStackTrace();
	    	    	// An 'in use' bind error adds a hint about a second instance. Code -2147418110
	    	    	// is 0x80010002, which lacks bit 0x20000, so onServiceError shows it.
	    	    	String hint = (e.getMessage().toLowerCase().indexOf("in use") != -1) ? "\n\nAnother TouchDAW instance may already be running." : "";
	    	    	onServiceError(-1, -2147418110,"Error opening MIDI ports:\n\n" + e.getMessage() + "!" + hint);
	    	    } catch (IOException e) {
	    	    	e.printStackTrace();
	    	    	// 'no connectivity' resets the stored connectivity to 0 so the wizard is
	    	    	// offered again, then lets the surface and the pending actions continue
	    	    	// without ports.
	    	    	if (e.getMessage().indexOf("no connectivity") >= 0) {
	    	    		 try {
	    	    			 DeviceUtils.logIfVerbose(-1, DeviceUtils.formatStackTrace(e, 8, "on setupMIDI"));
	    	    			connectivityFlags = 0;
	    		    		prefsEditor.putInt("lastConnectivity", 0);
	    		    		prefsEditor.commit();
	    		    		isSessionVisible(sequencerMode);

	    	    	        if (pendingActions > 0) runPendingAction();

	    	    	    } catch (Exception ex) {
	    	    	    ex.printStackTrace();
	    	    	    }
	    	    	} else if (e.getMessage().indexOf("Invalid address") != -1
	    	    			&& (MidiSupport.getConnectivity(appContext) & 0x101) == 0x101) {
	    	    		// Reached for 'Invalid address' while connectivity bits 0x101 are both
	    	    		// set; this case is only logged.
	    	    		DeviceUtils.logIfVerbose(1, "no address on WiFi interface, probably P2P only");
	    	    	} else onServiceError(-1, Integer.MIN_VALUE+1,"Error opening MIDI ports:\n\n" + e.getMessage());
	    	    } catch (NullPointerException ee) {
	    	    	ee.printStackTrace();
	    	    	try {
	    	    	DeviceUtils.logIfVerbose(1, DeviceUtils.formatStackTrace(ee, 8, "on setupMIDI"));
	    	    	} catch (Exception e2) {}

	    	    } catch (IllegalArgumentException e) {
	    	    	e.printStackTrace();
	    	    	if (online) return;

	    	    	if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.M
    	    			  && e.getMessage().indexOf("does not exist") != -1 ) {
	    	    		onServiceError(-1, 1,"Error opening MIDI ports: The previously selected device does not exist!\nYou may need to reconnect an interface or reenable Usb MIDI and restart the app or select a different connection.");
	    	    	} else onServiceError(-1, 1,"Error opening MIDI ports: " + e.getMessage());
	    	    } catch (Exception ee) {
	    	    	try {
	    	    		ee.printStackTrace();
	    	    		if (ee.getMessage() == null || ee.getMessage().toString().equalsIgnoreCase("null")) {
	    	    			onServiceError(-1, 1,"Error opening MIDI ports: " + DeviceUtils.formatStackTrace(ee, 4, null));
	    	    		} else onServiceError(-1, 1,"Error opening MIDI ports: " + ee.getMessage());
	    	    		DeviceUtils.logIfVerbose(1, DeviceUtils.formatStackTrace(ee, 8, null));
	    	    	} catch (Exception e) {}
	    	    }

	    	}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				midiService = null;
			}
		};
		bindService(new Intent(appContext, MIDIService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {e.printStackTrace();}
	}

	public Encoder getEncoder2(int idx) {
		return encoders[idx];
	}

	public String getViewText(int id) {
		try {return ((TextView)findViewById(id)).getText().toString();
		} catch (Exception e) {}
		return "";
	}

	public boolean getChannelFlag(int i) {
		if (i == 0) return busy;
		if (i == 1) return midiOutEnabled;
		if (i == 8) return cMidiEnabled;
		return false;
	}

	public String[] getLabelRow(int k) {

		switch (k) {
        case 0:
            return hostSlotsA;
        case 1:
            return bottomLabels;
        case 2:
            return auxLabels;
        case 3:
            return hostSlotsD;
        case 4:
            return channelNames[0];
        case 5:
            return channelNames[1];
        case 6:
            return displayLabels;
        }
		return null;
	}

	void setViewBackground(int id, int color) {
		try {
			((TextView)(findViewById(id))).setBackgroundColor(color);
			} catch (Exception e) {}
	}

	public boolean checkEditorAccess(int entry, int layoutMode) {
		if (layoutMode == 0 && entry <= 0) entry = getMode();

		if (ObjectTunnel.isFree && entry != (sequencerMode == 5 ? 200 : 202)) {
        boolean questionable =  (sequencerMode == 3) ? (entry == 207)
        	: (sequencerMode == 1 || sequencerMode == 10 || sequencerMode == 11) ? (entry == 201) : (entry == 204);
        if (questionable) return true;
        else return checkFreeVersion("Editor", layoutMode);
    } else return true;
	}

	@Override
	protected void onActivityResult(int reqcode, int resultcode, Intent data) {
		// device changed, re-establish
		if (resultcode == 0) return;
		curPortFlags = 0;
		Bundle extras = (data == null) ? null : data.getExtras();

		try {
		switch(reqcode) {
		case 1638:
				if (extras.getBoolean("exit")) {exit(); return;}
				if ((resultcode & 1) != 0) {
					if ((midiInPort2 == extras.getInt("MIDI_IN") && (midiOutPort == extras.getInt("MIDI_OUT")) && ((extras.getInt("IFC", 0) == 1)))) { //reopen on new connect
						awaitingServer = true;
						midiService.openPorts(midiInPort2, midiOutPort, -1, -1, this);
						awaitingServer = false;
					} else if (extras.getInt("MIDI_IN") != midiInPort2 && extras.getInt("MIDI_OUT") != midiOutPort) {
						awaitingServer = true;
						midiInPort2 = extras.getInt("MIDI_IN");
						midiOutPort = extras.getInt("MIDI_OUT");
						if (midiService != null) midiService.openPorts(midiInPort2, midiOutPort, -1, -1, midiListener);
						try {prefsEditor.putString("midiInName", MidiSupport.getPortName(midiInPort2));} catch (Exception e) {}
						try {prefsEditor.putString("midiOutName", MidiSupport.getPortName(midiOutPort));} catch (Exception e) {}
						prefsEditor.commit();
					} else {
						if (midiInPort2 != extras.getInt("MIDI_IN")) {
							awaitingServer = (midiInPort2 & 0x10000) == 0  && MidiSupport.getPortType(midiInPort2) != 0;
							midiInPort2 = extras.getInt("MIDI_IN");
							midiService.openPorts(midiInPort2, -1, -1, -1, this);
							try {prefsEditor.putString("midiInName", MidiSupport.getPortName(midiInPort2));} catch (Exception e) {}
							updatePortStatus(0, 0);
						}
						if (midiOutPort != extras.getInt("MIDI_OUT")) {
							awaitingServer = (midiOutPort & 0x10000) == 0 && MidiSupport.getPortType(midiOutPort) != 0;
							midiOutPort = extras.getInt("MIDI_OUT");
							midiService.openPorts(-1, midiOutPort, -1, -1, this);
							try {prefsEditor.putString("midiOutName", MidiSupport.getPortName(midiOutPort));} catch (Exception e) {}
							updatePortStatus(0, 1);
						}
					}
				}

				if ((resultcode & 2) != 0) {
					if ((auxSession == extras.getInt("C_MIDI_OUT") && cMidiInDevice == extras.getInt("C_MIDI_IN")) && ((extras.getInt("IFC", 0) == 2))) { //reopen on new connect
						awaitingServer = true;
						midiService.openPorts(-1, -1, auxSession, cMidiInDevice, this);
						awaitingServer = false;
					} else if (extras.getInt("C_MIDI_IN") != cMidiInDevice && extras.getInt("C_MIDI_OUT") != auxSession) {
						awaitingServer = (auxSession & 0x10000) == 0  && MidiSupport.getPortType(auxSession) != 0;
						cMidiInDevice = extras.getInt("C_MIDI_IN");
						auxSession = extras.getInt("C_MIDI_OUT");
						try {
						    if (midiService != null) midiService.openPorts(-1, -1, auxSession, cMidiInDevice, midiListener);
						} catch (Exception e) {}
						try {prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(auxSession));} catch (Exception e) {}
						try {prefsEditor.putString("cMidiInName", MidiSupport.getPortName(cMidiInDevice));} catch (Exception e) {}

						cOutput = getMidiOutput();
						audioListener = openMidiInput();
						if (cInputListener == null) {
							cInputListener = new DataReceiver();
							audioListener.addListener(cInputListener);
						} else audioListener.addListener(cInputListener);

						updatePortStatus(1, 0);
						updatePortStatus(1, 1);

						ObjectTunnel.controllerOutputMissing = (cOutput == null);
						ObjectTunnel.controllerInputMissing = (audioListener == null);
					} else {
						if (auxSession != extras.getInt("C_MIDI_OUT")) {
							awaitingServer = (auxSession & 0x10000) == 0  && MidiSupport.getPortType(auxSession) != 0;
							auxSession = extras.getInt("C_MIDI_OUT");
							midiService.openPorts(-1, -1, auxSession, -1, this);
							cOutput = getMidiOutput();
							try {prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(auxSession));} catch (Exception e) {}
							updatePortStatus(1, 1);
							ObjectTunnel.controllerOutputMissing = (cOutput == null);
						}
						if (cMidiInDevice != extras.getInt("C_MIDI_IN")) {
							awaitingServer = (cMidiInDevice & 0x10000) == 0 && MidiSupport.getPortType(cMidiInDevice) != 0;
							cMidiInDevice = extras.getInt("C_MIDI_IN");
							midiService.openPorts(-1, -1, -1, cMidiInDevice, this);
							audioListener = openMidiInput();
							if (cInputListener == null) {
								cInputListener = new DataReceiver();
								audioListener.addListener(cInputListener);
							} else audioListener.addListener(cInputListener);
							try {prefsEditor.putString("cMidiInName", MidiSupport.getPortName(cMidiInDevice));} catch (Exception e) {}
							updatePortStatus(1, 0);
							ObjectTunnel.controllerInputMissing = (audioListener == null);
						}
					}
				}


				int newConnectivity = extras.getInt("CONNECTIVITY");
				if (newConnectivity > 0 && newConnectivity != connectivityFlags) {
					connectivity = newConnectivity;
					connectivityFlags = newConnectivity;
					prefsEditor.putInt("lastConnectivity", connectivityFlags);
					prefsEditor.commit();
				}

				if (extras.getInt("CALIBRATE") == 1) {
					calibrate();
					return;
				} else if (extras.getInt("XY_RESIZE") == 1) {
					try{ObjectTunnel.getPadActivity().relaunch();
					Runnable waitForRestart = new Runnable() {
						@Override
						public void run() {
							int times = 0;
							while (times++ < 10 && !(ObjectTunnel.currentActivity instanceof XYPadActivity)) try {Thread.sleep(100);} catch (InterruptedException e1) {}
							if (times < 12) try {((XYPadActivity)ObjectTunnel.currentActivity).setSizeMode(true);} catch (Exception e1) {}
						}
					};
					new Thread(waitForRestart).start();
				} catch (Exception e) {}
				}

				if (extras.getInt("ptLayoutChanged") == 1) lastState = 3;
				if (sequencerMode != extras.getInt("SEQUENCER", sequencerMode)) {
					sequencerMode = extras.getInt("SEQUENCER");
					if (controller != null) controller.setConnectionMode(sequencerMode, -2);
				}




				if (powerMode != extras.getInt("POWER_MODE", powerMode)) {
					setPowerMode(extras.getInt("POWER_MODE"));
				}  else DeviceUtils.logIfVerbose(1, "no change in power pref");


				if (this.colors[3] != extras.getInt("track_fg", colors[3]) ||
				   this.colors[4] != extras.getInt("track_fg_alt", colors[4]) ||
				   this.colors[14] != extras.getInt("meter_fg", colors[14])) {
					routeMidi(extras.getInt("track_fg", colors[3]),
							extras.getInt("track_fg_alt", colors[4]),
							extras.getInt("meter_fg", colors[14]));
				}



				if (controller != null) {
					    boolean autoBank = prefs.getBoolean("autobank", false);
			    		if (!controller.isReady()) autoBank = false;
			    		controller.setMute(autoBank);
					    if (sequencerMode != 3) {
					    if (extras != null && (extras.getInt("ID_XT") > 0 || extras.getInt("CS_AUTODETECT") > 0)) {

					    	int sequencerID = (sequencerMode == 2) ? 0x10 : 0x14;
					    	sequencerID += (prefs.getBoolean("id_xt", false)) ? 1 : 0;
					    	if (!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode))) sequencerID |= 0x100;
					    	if (sequencerMode == 4 && (this instanceof ChannelStrip)) sequencerID |= 0x10000;
					    	controller.setConnectionMode(sequencerMode, sequencerID);



					    }}

					    }

				if (curPortFlags != 0) showErrorDialog();

				return;
		case 16432: DeviceUtils.logIfVerbose(1, "Font import request");
			return;
		}
		} catch (IOException e) {
			if (e.toString().indexOf("Channel not configured") != -1) {
				String msg = e.toString();
				try {
					boolean output = (e.toString().indexOf("input") == -1);
					int conn = extras.getInt("CONNECTION");
					if ((conn == 1 && (MidiSupport.getPortType(extras.getInt(output ? "MIDI_OUT" : "MIDI_IN"))) == 5
					|| (conn == 2 && (MidiSupport.getPortType(extras.getInt(output ? "C_MIDI_OUT" : "C_MIDI_IN"))) == 5))) msg = "The selected MIDI interface does not provide an " + (output ? "output" : "input");
				} catch (Exception e2) {}
				showMessage("alertDialog_" + msg);
			} else e.printStackTrace();
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
		try	{
			firstRun = false;
			findViewById(ViewIds.intro_flipper).setVisibility(View.GONE);
		}
		catch(Exception e) {}
	}

	@Override
	public void onContextMenuClosed(Menu menu)	{
		try {
			applyImmersiveMode();
		} catch(Exception e) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
				
		try	{
			appContext = this;
			getApplication();
			appResources = getResources();
			midiListener = this;
			scale = appResources.getDisplayMetrics().density;			
			
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
			prefs.registerOnSharedPreferenceChangeListener(this);
			prefsEditor = prefs.edit();
			
			visible = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
			
			WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
			display = wm.getDefaultDisplay();
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();									
		 	introFlags = DeviceUtils.computeLayoutCode(display, scale); 
			
			dawConnected = true;
			if((introFlags & 32) != 0 && Math.max(screenWidth, screenHeight) > 2000 && DeviceUtils.getScreenDiagonalInches(this) >= 7 && !prefs.contains("ptl")) {
				prefsEditor.putBoolean("ptl", true);
				prefsEditor.commit();
			}				
			
			largeScreen = (introFlags & 32) != 0 && Math.max(screenWidth, screenHeight) / scale > 1024 && DeviceUtils.getScreenDiagonalInches(this) >= 7;
			
			ObjectTunnel.running = false;	
		} catch(Exception e) {			

		}
		
		try {
			// disable strict mode
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		} catch(Exception eS) {			
			DeviceUtils.logIfVerbose(-1, "Failed to disable strict mode");
		}
					
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			try {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			} catch(Exception eX) {
			}
		}
		
		if(android.os.Build.VERSION.SDK_INT >= 21)
			try {
				getWindow().setNavigationBarColor(Color.BLACK);
			} catch(Exception eN) {
				 
			}

		lastConnectivityTime = System.currentTimeMillis();					
			
		for(int i = 0; i < 2; i++)
			try {
				if(prefs.contains("xy_snap_"+i) && prefs.getInt("version", -1) < 153) {
					Boolean b = Boolean.valueOf(prefs.getBoolean("xy_snap_"+i, false));
					prefsEditor.remove("xy_snap_"+i);
					prefsEditor.commit();
					prefsEditor.putString("xy_snap_"+i, b?"4":"0");
					prefsEditor.commit();
				}
			} catch(Exception e) { e.printStackTrace(); break;}		
		
		try {
			if (prefs.getBoolean("log_enabled", false)) {
				File logFile = new File(getExternalFilesDir(null) + "/tdaw_log.txt");
				
				DeviceUtils.setLogLevel(4);
				DeviceUtils.setLogFile(logFile);
				MidiSupport.setLogLevel(5);
				
				MidiSupport.setLogStream(DeviceUtils.getLogStream());
				System.setErr(DeviceUtils.getLogStream());
				
				DeviceUtils.logIfVerbose(2, "==================================\n"+ new Date().toString()+"\n==================================");
				DeviceUtils.logIfVerbose(2, DeviceUtils.getAppVersionString(appContext));	
				DeviceUtils.logIfVerbose(2, MidiSupport.getVersionInfo());
				DeviceUtils.logIfVerbose(2, DeviceUtils.describeDisplay(display, scale));
				DeviceUtils.logIfVerbose(2, "");
			}
		} catch (Exception e) {
			  
		}
		
		if(this.visible) DeviceUtils.logIfVerbose(2, "on ChromeOS");

		try {
			String input = this.getIntent().toString();
			
			ObjectTunnel.isFree = input.indexOf("de.rennotro.tdf") != -1;
			
			if (input.indexOf("tdf") != -1) {
				DeviceUtils.noop("tdf");
			} else if (input.indexOf("tdawb") != -1) {
				DeviceUtils.noop("tdawb");			
			} else {
				DeviceUtils.noop("tdaw");
			}		
			ObjectTunnel.ready = false;
		} catch (Exception e) { 
				 
		}
		
		try {
			ObjectTunnel.running = false;
			ObjectTunnel.started = false;
			ObjectTunnel.tracking = false;
			ObjectTunnel.updating = false;
			ObjectTunnel.flags	= 0;	
			ObjectTunnel.activity = null;
			ObjectTunnel.verbose = false;
			ObjectTunnel.callback = null;
		} catch(Exception e) {}
			
		try {	
			ObjectTunnel.register(this);
			firstRun2 = prefs.getLong("firstRun", -1) == -1;
			active = prefs.getBoolean("reset", false);
			currentPage = prefs.getInt("version", -1);	
			DeviceUtils.logIfVerbose(1, "present version: "+currentPage);
			connectivityFlags = prefs.getInt("lastConnectivity", -2);
			midiInPort2 = Integer.valueOf(prefs.getString("MIDI_in", "2"));
			midiOutPort	= Integer.valueOf(prefs.getString("MIDI_out", "2"));
			auxSession = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
			cMidiInDevice =  Integer.valueOf(prefs.getString("C_MIDI_in", "3"));
			sequencerMode = Integer.valueOf(prefs.getString("sequencer", "14"));
			defaultTrack = prefs.getInt("maxTCLength", sequencerMode == 3 ? 10 : 13)&0xf;
			encoderClickAction = Integer.valueOf(prefs.getString("enc_click_action", this instanceof TabletView ? "0" : "1"));
			 prefs.getInt("apmc_result", 0);
			
			if(firstRun2) {			
				if(prefsEditor == null)
					prefsEditor = prefs.edit();				
				
				prefsEditor.putString("lp2_basenote", this instanceof TabletView ? "52" : "45");			
				prefsEditor.commit();
			}
				
			if(!prefs.contains("kb_two_oct")) {
				if(prefsEditor == null)
					prefsEditor = prefs.edit();
				prefsEditor.putString("kb_two_oct", introFlags > 0 || DeviceUtils.isLowResolution() ? "1": "0");
				prefsEditor.commit();
			} else {
				try {
					prefs.getString("kb_two_oct", "0");
				} catch(Exception e) { // previously boolean
						if(prefsEditor == null)
							prefsEditor = prefs.edit();

						boolean b;
						try {
							b = prefs.getBoolean("kb_two_oct", false); 
						}catch(Exception e2) { b = false;}
						prefsEditor.remove("kb_two_oct");
						prefsEditor.putString("kb_two_oct", b?"1":"0");
						prefsEditor.commit();							
					}
			}

			if(prefs.contains("opt_tp")) {
				try {
					prefs.getStringSet("opt_tp", null);
				}catch(Exception e) { removePref("opt_tp");}
			}

			if(prefs.contains("immersive")) {
				try {
					prefs.getString("immersive", "0");
				}catch(Exception e) { // previously boolean
					if(prefsEditor == null)
						prefsEditor = prefs.edit();

					boolean b;
					try {
						b = prefs.getBoolean("immersive", false); 
					}catch(Exception e2) { b = false;}
					prefsEditor.remove("immersive");
					prefsEditor.putString("immersive", b?"1":"0");
					prefsEditor.commit();							
				}
			}

				ObjectTunnel.showPtDialogs = prefs.getBoolean("show_pt_dialogs", true);
				keepSession = prefs.getBoolean("reconnect", false);
				
				try {
					if(!prefs.contains("laf_skin")) {
						prefsEditor.putString("laf_skin", "de.rennotro.android.widget.skin.button.PseudoHardwareSkin");
						prefsEditor.commit();
					}
					ObjectTunnel.setSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.button.PseudoHardwareSkin"));
					colors = ObjectTunnel.getColors();
				} catch(Exception e) {
					 e.printStackTrace();
				}
							
		} catch(Exception e) {			
			 e.printStackTrace();
		}
		
		try {
			controllerValues[0] = Integer.valueOf(prefs.getString("kb_ctrl1", "7"));
		} catch(NumberFormatException nfe) {
			controllerValues[0] = 127;
		}
		
		try {
			controllerValues[1] = Integer.valueOf(prefs.getString("kb_ctrl2", "2"));
		}catch(NumberFormatException nfe) {
			controllerValues[1] = 127;
		}
		
		try {
			controllerValues[2] = Integer.valueOf(prefs.getString("kb_ctrl3", "1"));
		} catch(NumberFormatException nfe) {
			controllerValues[2] = 127;
		}
		
		try {
			controllerValues[3] = Integer.valueOf(prefs.getString("kb_ctrl4", "74"));
		} catch(NumberFormatException nfe) {
			controllerValues[3] = 127;
		}		
		
		try {
			controllerValues[4] = Byte.valueOf(prefs.getString("kb_ctrl5", "71")).byteValue();			
		} catch(NumberFormatException nfe) {
			controllerValues[4] = 127;			
		}
		
		try {
			prefsEditor.remove("padStates");
		} catch(Exception e) {}
		
		try {
			int trkBMode = sequencerMode;
			Integer.valueOf(prefs.getString("trackBallMode", "1")).intValue();
			
			setPowerMode(Integer.valueOf(prefs.getString("power_management", "10")).intValue());
			prefs.getBoolean("dynEncRes", true);
			
			try {
				lastSendTime  = Looper.getMainLooper().getThread().getId();
			} catch(Exception e) {}
			
			try {
				if(this.getIntent().toString().indexOf("tdawb") != -1) {
					currentVersion = this.getPackageManager().getPackageInfo("de.rennotro.tdawb", 0).versionCode;
				} else if (ObjectTunnel.isFree) {
					currentVersion = this.getPackageManager().getPackageInfo("de.rennotro.tdf", 0).versionCode;
				} else 
					currentVersion = this.getPackageManager().getPackageInfo("de.rennotro.tdaw", 0).versionCode;
			} catch(PackageManager.NameNotFoundException e) {}

			if(firstRun2 || active) {
				this.applyDefaultMidiConfig();

				if(prefsEditor == null)
					prefsEditor = prefs.edit();
				prefsEditor.putInt("version", currentVersion);
			} else if (currentPage < currentVersion) {
				if(prefsEditor == null)
					prefsEditor = prefs.edit();
				
				migrateSettings(currentPage, currentVersion);

				if(currentPage <= 150 && prefs.getBoolean("bbea", false)) {
					prefsEditor.putString("bba", "1");
					prefsEditor.remove("bbea");
				}
				prefsEditor.putInt("version", currentVersion);
			} else if(android.os.Build.VERSION.SDK_INT >= 23 && !prefs.getBoolean("nmjFlags6", false)) {
				getPrefsEditor().putBoolean("nmjFlags6", true);
				MidiSupport.init(this, false);
				if((MidiSupport.getFlags(-1) & 32) != 0)
					MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~32);
			}			
			
			if(android.provider.Settings.System.getInt(appContext.getContentResolver(), 
				android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle("TouchDAW");
					builder.setMessage("You have the 'Don't keep activities' developer option active. TouchDAW can not run with this enabled.\nPlease uncheck and try again.\n\nNow exiting");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int wi) {
							enabled = false;
							finish();							
						}});
				builder.show();
			}
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		try {
			portManager = new MidiPortManager(this);
			
			if(android.os.Build.VERSION.SDK_INT >= 23) {
				autoConnect = portManager.checkPortSettings(this, new DialogInterface.OnClickListener[] {
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectivityFlags = 0;
							startSetup();		        }
					}, 
					
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectivityFlags = 0;
							resetConnection();
					}},
					
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Activity current = ObjectTunnel.activity;
						if(current != null) current.finish();
						finish();
				}}}) == 0;
			}	
		} catch(Exception e) {}
		
		cMidiInPort = Integer.valueOf(prefs.getString("or_lock", "0"));
		cMidiOutPort = Integer.parseInt(prefs.getString("startscreen", "0"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DeviceUtils.logIfVerbose(2, "on destroy, history size: " + ObjectTunnel.history.size());
		
		if(ObjectTunnel.history.size() > 1 && !destroying) return;
		try {
			if(wakeLock != null) {
				wakeLock.release();
				DeviceUtils.logIfVerbose(1, "wakelock relased on destroy"); 
				}
		} catch(Exception e) {}		

		try {			
			midiService.closeAll();		
			ObjectTunnel.release(true);
		} catch(Exception e) {}
		
		if(this.connectivityReceiver != null)
			try {
				unregisterReceiver(connectivityReceiver);
			} catch(Exception e) {}
				
		if(hitIndex > 0)
			try {
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(666);
			} catch(Exception en) {}

		try {
				String[]
			del = {"xy_toggled_l", "xy_toggled_r", "xy_xmledit", "kb_toggled_t", "kb_toggled_l", "kb_toggled_r", "kb_padstate_t", "kb_padstate_l", "kb_padstate_r", "kb_xmledit", "kb_pc"};

			for(int i = 0; i < del.length; i++) prefsEditor.remove(del[i]);
			prefsEditor.commit();
		} catch(Exception e) {}
		
		try {
			dismissDialogs();
		} catch(Exception e) {}

		try {
			ObjectTunnel.launcherActivity.finish();
		} catch(Exception e) {	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		try {
			uiHandler.removeMessages(13056);
		} catch(Exception e) {}
		try	{
			if(event != null && DeviceUtils.isJoystickEvent(event)) {
				if(event.getRepeatCount() != 0)
					return false;
				return handleGamepadEvent(null, event);
			}
			
			if((event != null && event.getRepeatCount() != 0)) //long press 
				return super.onKeyDown(keyCode, event);
			
			// In the free edition, with bit 0x4000 set in ObjectTunnel.featureFlags, every key except
			// Back and Menu goes straight to the framework.
			if((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_MENU) && ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x4000)!= 0)
				return super.onKeyDown(keyCode, event);
			
			switch(keyCode) {				
				case KeyEvent.KEYCODE_BACK:
					if(event.getAction() != KeyEvent.ACTION_DOWN) { 						
						return true;
					}

					int bbb = Integer.parseInt(prefs.getString("bbai", "1"));
					switch(bbb) {
						case 0:
							if(ObjectTunnel.history.size() > 1) {
								if(ObjectTunnel.history.get(ObjectTunnel.history.size()-1).toString().equalsIgnoreCase("TouchDAW")) {
									// back re-shows the previous view
									ObjectTunnel.history.remove(ObjectTunnel.history.size()-1);									
									final String next = ObjectTunnel.history.get(ObjectTunnel.history.size()-1).toString();
									if(next.indexOf("Mixer") != -1)
										canReconnect();
									else if(next.indexOf("Keyboard") != -1)
										openKeyboard();
									else if(next.indexOf("XYPad") != -1)
										openXyPad();
									else if(next.indexOf("Transport") != -1)
										supportsMidi();
									else if(next.indexOf("Workshop") != -1)
										openWorkshop();
									else if(next.indexOf("BigTime") != -1)
										openBigTime();

								}
							}
							return true;
							
						case 1:
							if(System.currentTimeMillis()-lastBackPressMillis < 8000) {
								try {
									exit();
								} catch(Exception ei) {}
								return true;
							}
							
							lastBackPressMillis = System.currentTimeMillis();
							if(prefs.getInt("bbx", 0) < 3) {
								try {
									if(findViewById(ViewIds.intro_flipper).getVisibility() == View.VISIBLE)
										return true;
								} catch(Exception e1) {}
								
									Toast.makeText(this, "Use 'Back' again to exit.\n\nMore 'Back' options at Setup / Global / UI.", Toast.LENGTH_LONG).show();
									saveInt("bbx", prefs.getInt("bbx", 0)+1);
								return true;
							}
							Toast.makeText(this, "Use 'Back' again to exit.", Toast.LENGTH_SHORT).show();
						return true;
											
						case 2:
							openKeyboard();
							return true;
							
						case 3:
							openXyPad();
							return true;
							
						case 4:
							openBigTime();
							return true;							
														
						case 5:
							if(this instanceof TabletView)
								openWorkshop();
							else
								canReconnect();
							
							return true;

						case 6:
							supportsMidi();
							return true;						
							
						case 7:
							openWorkshop();
							return true;
							
						default:
							break;
					}	

				break;
				
				default:
					// Ctrl+M
					if(keyCode == KeyEvent.KEYCODE_M && event.isCtrlPressed()) {
						showContextMenu();
						return true;
					}
					
					if(event != null && event.isCtrlPressed() && keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT)
						return super.onKeyDown(keyCode, event);
					
					if(keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
					if(keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86) keyCode = KeyEvent.KEYCODE_AT;
					
					if(keyCode != KeyEvent.KEYCODE_MENU)
						mapKey(keyCode, 1);
				break;
			}		

			return super.onKeyDown(keyCode, event);			
			
		} catch(Exception e) {			
			e.printStackTrace();
		}
		
		return super.onKeyDown(keyCode, event);		
	}

	/**
	 * Dispatch key up event to MIDI objects, if not to be consumed.
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if(event != null) {
				if(DeviceUtils.isJoystickEvent(event)) return handleGamepadEvent(null, event);
			
				if((event != null && event.getRepeatCount() != 0)) //long press
					return super.onKeyUp(keyCode, event);	
			}
			
			if((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_MENU) && ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x4000)!= 0)
				return super.onKeyUp(keyCode, event);
			
			if(keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
			if(keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86) keyCode = KeyEvent.KEYCODE_AT;
			
			if(keyCode != KeyEvent.KEYCODE_MENU)
				mapKey(keyCode, 0);
		} catch(Exception e) {	}
		
		return super.onKeyUp(keyCode, event);		
	}

	@Override
	@SuppressLint("Override")
	public void onMultiWindowModeChanged(boolean b) {
		super.onMultiWindowModeChanged(b);
		System.out.println("multiwindowchanged "+b + " "+this.display);
	}

	@Override
	protected void onPause() {
			super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mixerHex = prefs.getBoolean("mixer_hex", true);
            hexDisplay = bigTimeEnabled = mixerHex;
        } catch (Exception e) {}
        try {
            ObjectTunnel.showPtDialogs = prefs.getBoolean("show_pt_dialogs", true);
        } catch (Exception e) {}
        if (prefs.getBoolean("reconnect", false) != reconnect) {
            reconnect = prefs.getBoolean("reconnect", false);
            try {
                // 0x10000 is the automatic reconnect flag
                if (reconnect) {
                    MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
                } else {
                    MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~0x10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ObjectTunnel.loadSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.button.PseudoHardwareSkin"));
            skinColors = ObjectTunnel.getSkinColors();
            applySkin(ObjectTunnel.getSkin());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectTunnel.currentActivity = null;
        lastTouch.set(-1, -1);
        if (controller != null) controller.addListener(this);
        try {
            if ((ObjectTunnel.getPortLabel(0) == null || ObjectTunnel.getPortLabel(0).trim().length() == 0) && controller != null) {
                ObjectTunnel.setPortLabel(0, controller.getPortLabel(0));
            }
            if ((ObjectTunnel.getPortLabel(1) == null || ObjectTunnel.getPortLabel(1).trim().length() == 0) && controller != null) {
                ObjectTunnel.setPortLabel(1, controller.getPortLabel(1));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String s) {
        if (s.indexOf("phs_") == 0) {
            if (s.indexOf("theme") != -1) {
                skin.setTheme(Integer.parseInt(p.getString(s, "0")));
            }
            skin.update(-1, 0, 0);
            applySkin((ViewGroup) findViewById(ViewIds.top), skin);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (controller == null) return;
        controller.removeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    protected void startDaw(int p) {
        if (p < 10 && p != 3 && p != 5) {
            if (ObjectTunnel.dawInitialized) return;
            ObjectTunnel.dawInitialized = true;
            try {
                controller.startSession(1, 0);
                if (!armed && prefs.getBoolean("daw_init", true)) {
                    new Thread(new DawInitTask()).start();
                }
            } catch (Exception e) {}
        }
    }

    void setMode(int m) {
        previousMode = currentMode;
        currentMode = m;
        bankIndex = 0;
    }

    public int getMode() {
        return currentMode;
    }

    public void setSubState(int s) {
        bankIndex = s;
    }

    protected SharedPreferences.Editor getPrefsEditor() {
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        return prefsEditor;
    }

    public int getSubState() {
        return bankIndex;
    }

    protected void setInput(boolean p, int ch) {
        busy = p;
        channelIndex = !p ? -1 : ch;
    }

    public void setButtonLockable(int id, boolean lockable) {
        try {
            ((TitledButton) findViewById(id)).setLockable(lockable);
        } catch (Exception e) {}
    }

    protected void showMessage(String message) {
        showMessage(message, 10);
    }

    void exit() {
        if (exitActivity) {
            return;
        }
        DeviceUtils.logIfVerbose(1, "main exit " + ObjectTunnel.activities.size());
        exitActivity = true;
        try {
            controller.removeListener(this);
            MidiSupport.removeListener((StateListener) this);
        } catch (Exception e) {}
        try {
            midiService.shutdown();
            unbindService(serviceConnection);
        } catch (Exception e) {}
        try {
            saveMidiPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectTunnel.sessionState = 0;
        if (ObjectTunnel.activities.size() > 1) {
            finishActivity(153);
        }
        try {
            finish();
        } catch (Exception e) {}
    }

    public int getLastSelected() {
        return defaultChannelA;
    }

    protected MidiOutput getMidiOutput() throws IOException {
        try {
            MidiOutput o = midiService.getCtrlOutPort();
            if (o == null) {
                int oPort = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
                if (oPort == lastMidiOut) return null;
                o = midiService.openCtrlOutPort(oPort, cMidiListener);
            }
            return o;
        } catch (Exception ex) {
            lastMidiOut = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
            if (ex.toString().indexOf("Channel not configured") == -1) throw ex;
            String m = ex.toString();
            try {
                if (MidiSupport.getPortType(cMidiInDevice) == 5) m = "The selected MIDI interface does not provide an output";
            } catch (Exception ex2) {}
            showMessage("alertDialog_" + m);
            return null;
        }
    }

    void setPreviousMode(int mode) {
        previousMode = mode;
    }

    protected void setPressed(int mask, boolean pressed, int osf) {
        boolean firstPress = pressedMask == 0 && pressed;
        int what = 2048;
        if (pressed) {
            pressedMask = mask | pressedMask;
            if (firstPress) {
                // the first press is reported after a delay, with the osf index if one is given
                Message message = Message.obtain();
                message.what = osf != -1 ? 2049 : what;
                if (osf != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("osf", osf);
                    message.setData(bundle);
                }
                uiHandler.sendMessageDelayed(message, osf != -1 ? 10L : 750L);
            }
        } else {
            pressedMask = ~mask & pressedMask;
            if (osf != -1) {
                return;
            }
            if (pressedMask == 0) {
                uiHandler.removeMessages(2048);
            }
        }
    }

    void dismissDialogs() {
        try {progressDialog.dismiss();} catch (Exception ex) {}
        try {alertDialog.dismiss();} catch (Exception ex) {}
        if (ObjectTunnel.isFree) {
            try {freeDialog.dismiss();} catch (Exception ex) {}
            try {aboutDialog.dismiss();} catch (Exception ex) {}
        }
    }

    public void handleKey(int id, int style, int state) {
        setButtonStyle(id, style, state, null);
    }

    /** A computer key from a sub-screen, 1 down and 0 up, played through the map's keys section. */
    public void handleKey(int keyCode, int action) {
        mapKey(keyCode, action);
    }

    // text holds 7-character cells, one per strip; index < 0 updates all 8 cells of the row
    public void setLabels(int row, String text, int index) {
        String[] labels;
        switch (row) {
            case 0:
                labels = hostSlotsA;
                break;
            case 1:
                labels = bottomLabels;
                break;
            case 2:
                labels = auxLabels;
                break;
            case 3:
                labels = hostSlotsD;
                break;
            case 4:
                labels = channelNames[0];
                break;
            case 5:
                labels = channelNames[1];
                break;
            default:
                return;
        }
        if (index < 0) {
            for (int cell = 0; cell < 8; cell++) {
                try {
                    int start = cell * 7;
                    labels[cell] = text.substring(start, start + 7).trim();
                } catch (Exception e) {
                    labels[cell] = "";
                }
            }
        } else {
            try {
                int start = index * 7;
                labels[index] = text.substring(start, start + 7).trim();
            } catch (Exception e) {
                labels[index] = "";
            }
        }
    }

    public void pulseButton(int id, boolean releaseAlt) {
        try {
            controller.sendControl(id, 16, 1);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
            controller.sendControl(id, 16, 0);
            if (releaseAlt) {
                altLatched = false;
                if (this instanceof TabletView) {
                    ((TitledButton) findViewById(ViewIds.csf_tdaw_alt)).setIndicator(0, -1);
                }
            }
        } catch (Exception e) {}
    }

    protected void showDisabledDialog(String feature) {
        try {
            demoAlert.dismiss();
        } catch (Exception e) {
        }
        try {
            Context c = ObjectTunnel.currentActivity == null ? appContext : ObjectTunnel.currentActivity;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setMessage(feature + " is now disabled!");
            builder.setTitle("Demo mode");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refresh();
                }
            });

            demoAlert = builder.show();
            demoAlert.setCancelable(false);

        } catch (Exception ve) {
            ve.printStackTrace();
        }

    }

    protected void applyRemoteFlags(int l_id, int l_index, int r_index) {
        try {
            if (MidiSupport.getFlags(-1) == -1) return;

            int flags = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));

            boolean setUDP = (MidiSupport.getFlags(-1) & 0x1000) != 0;
            if (flags > 0 && !setUDP) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        | 0x1000);
            } else if (flags == 0 && setUDP) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        & ~0x1000);
            }

            boolean setDD = (MidiSupport.getFlags(-1) & 0x2000) != 0;
            if (flags > 1 && !setDD) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        | 0x2000);
            } else if (flags < 2 && setDD) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        & ~0x2000);
            }

            if (l_index > 14
                    && MidiSupport.getChannelMode(l_index) == 1
                    && MidiSupport.getRemoteHost(l_index) == null && flags > 0
                    && MidiSupport.getPort(l_index) != MidiSupport.getPort(l_id == 0 ? 2
                    : 3)) {
                MidiSupport.setPort(l_index,
                        MidiSupport.getPort(l_id == 0 ? 2 : 3));
            }

            if (r_index > 14
                    && MidiSupport.getChannelMode(r_index) == 1
                    && MidiSupport.getRemoteHost(r_index) == null && flags > 0
                    && MidiSupport.getPort(r_index) != MidiSupport.getPort(l_id == 0 ? 2
                    : 3)) {
                MidiSupport.setPort(r_index,
                        MidiSupport.getPort(l_id == 0 ? 2 : 3));
            }
        } catch (Exception e) {
        }
    }

    public boolean isEnabled() {
        return bypassed;
    }

    protected void routeMidi(int origin, int l_index, int r_index) {
        updateMeters(origin, l_index, r_index, false);
    }

    /*
     * Runs the special action bound to a negative mapping code (-8..-1).
     */
    protected void runSpecialAction(int command_id) {
        switch (command_id) {
            case -8:
                try {
                    openSettings();
                } catch (Exception ex) {
                }
                break;
            case -7:
                try {
                    switchActivity();
                } catch (Exception ex) {
                }
                break;
            case -6:
                try {
                    openBigTime();
                } catch (Exception ex) {
                }
                break;
            case -5:
                try {
                    canReconnect();
                } catch (Exception ex) {
                }
                break;
            case -4:
                try {
                    openKeyboard();
                } catch (Exception ex) {
                }
                break;
            case -3:
                try {
                    openXyPad();
                } catch (Exception ex) {
                }
                break;
            case -2:
                try {
                    toggleTabletMode();
                } catch (Exception ex) {
                }
                break;
            case -1:
                try {
                    smartDisconnect();
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    public boolean sendCsfCommand(int id, int val) {
        if (controller == null) {
            return false;
        }

        try {

            if (id == ViewIds.csf_track) {
                controller.queryParam(200, val);
            } else if (id == ViewIds.csf_send) {
                controller.queryParam(201, val);
            } else if (id == ViewIds.csf_pan) {
                controller.queryParam(202, val);
            } else if (id == ViewIds.csf_plugin) {
                controller.queryParam(203, val);
            } else if (id == ViewIds.csf_eq) {
                controller.queryParam(204, val);
            } else if (id == ViewIds.csf_instr) {
                controller.queryParam(205, val);
            } else if (id == ViewIds.csf_smpte_beats) {
                controller.handleResponse(402, val);
            } else if (id == ViewIds.csf_name_value) {
                controller.handleResponse(401, val);
            } else if (id == ViewIds.csf_flip) {
                controller.handleResponse(317, val);
            } else if (id == ViewIds.csf_global) {
                controller.handleResponse(400, val);
            } else if (id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || id == ViewIds.csf_f3
                    || id == ViewIds.csf_f4 || id == ViewIds.csf_f5 || id == ViewIds.csf_f6
                    || id == ViewIds.csf_f7 || id == ViewIds.csf_f8) {
                int ix = 403;
                ix += (id == ViewIds.csf_f1 ? 0
                        : (id == ViewIds.csf_f2 ? 1
                        : (id == ViewIds.csf_f3 ? 2
                        : (id == ViewIds.csf_f4 ? 3
                        : (id == ViewIds.csf_f5 ? 4
                        : (id == ViewIds.csf_f6 ? 5 : (id == ViewIds.csf_f7 ? 6 : 7)))))));
                controller.handleResponse(ix, val);
            } else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2 || id == ViewIds.csf_g3
                    || id == ViewIds.csf_g4 || id == ViewIds.csf_g5 || id == ViewIds.csf_g6
                    || id == ViewIds.csf_g7 || id == ViewIds.csf_g8) {
                int ix = 411;
                ix += (id == ViewIds.csf_g1 ? 0
                        : (id == ViewIds.csf_g2 ? 1
                        : (id == ViewIds.csf_g3 ? 2
                        : (id == ViewIds.csf_g4 ? 3
                        : (id == ViewIds.csf_g5 ? 4
                        : (id == ViewIds.csf_g6 ? 5
                        : (id == ViewIds.csf_g7 ? 6 : 7)))))));
                controller.handleResponse(ix, val);
            } else if (id == ViewIds.csf_b_down) {
                if (dawProfile != null && val > 0) {
                    dawProfile.setModified(312);
                }
                controller.sendCommand(312, val);
            } else if (id == ViewIds.csf_b_up) {
                if (dawProfile != null && val > 0) {
                    dawProfile.setModified(313);
                }
                controller.sendCommand(313, val);
            } else if (id == ViewIds.csf_p_down) {
                if (dawProfile != null && val > 0) {
                    dawProfile.setModified(310);
                }
                controller.sendCommand(310, val);
            } else if (id == ViewIds.csf_p_up) {
                if (dawProfile != null && val > 0) {
                    dawProfile.setModified(311);
                }
                controller.sendCommand(311, val);
            } else if (id == ViewIds.csf_shift) {
                controller.handleResponse(419, val);
            } else if (id == ViewIds.csf_option) {
                controller.handleResponse(420, val);
            } else if (id == ViewIds.csf_read) {
                controller.handleResponse(423, val);
            } else if (id == ViewIds.csf_write) {
                controller.handleResponse(424, val);
            } else if (id == ViewIds.csf_trim) {
                controller.handleResponse(425, val);
            } else if (id == ViewIds.csf_save) {
                controller.handleResponse(429, val);
            } else if (id == ViewIds.csf_undo) {
                controller.handleResponse(430, val);
            } else if (id == ViewIds.csf_control) {
                controller.handleResponse(421, val);
            } else if (id == ViewIds.csf_alt) {
                controller.handleResponse(422, val);
            } else if (id == ViewIds.csf_touch) {
                controller.handleResponse(426, val);
            } else if (id == ViewIds.csf_latch) {
                controller.handleResponse(427, val);
            } else if (id == ViewIds.csf_group) {
                controller.handleResponse(428, val);
            } else if (id == ViewIds.csf_cancel) {
                controller.handleResponse(431, val);
            } else if (id == ViewIds.csf_enter) {
                controller.handleResponse(432, val);
            } else if (id == ViewIds.csf_marker) {
                controller.handleResponse(506, val);
            } else if (id == ViewIds.csf_nudge) {
                controller.handleResponse(507, val);
            } else if (id == ViewIds.csf_cycle) {
                controller.handleResponse(505, val);
            } else if (id == ViewIds.csf_drop) {
                controller.handleResponse(508, val);
            } else if (id == ViewIds.csf_replace) {
                controller.handleResponse(509, val);
            } else if (id == ViewIds.csf_click) {
                controller.handleResponse(510, val);
            } else if (id == ViewIds.csf_solo) {
                controller.handleResponse(511, val);
            } else if (id == ViewIds.csf_rew) {
                controller.broadcastParam(500, val);
            } else if (id == ViewIds.csf_ffwd) {
                controller.broadcastParam(501, val);
            } else if (id == ViewIds.csf_stop) {
                controller.broadcastParam(502, val);
            } else if (id == ViewIds.csf_play) {
                controller.broadcastParam(503, val);
            } else if (id == ViewIds.csf_rec) {
                controller.broadcastParam(504, val);
            } else if (id == ViewIds.csf_scrub) {
                controller.broadcastParam(512, val);
            } else if (id == ViewIds.csf_zoom) {
                controller.sendCommand(304, val);
            } else if (id == ViewIds.csf_nav_left) {
                controller.sendCommand(300, val);
            } else if (id == ViewIds.csf_nav_right) {
                controller.sendCommand(301, val);
            } else if (id == ViewIds.csf_nav_up) {
                controller.sendCommand(302, val);
            } else if (id == ViewIds.csf_nav_down) {
                controller.sendCommand(303, val);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private NodeList buildWearMap(String fname) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Document doc = ObjectTunnel.getSurface().layoutDocument;

        Element toplevel = MidiMapIO.getOrCreateChild(doc.getDocumentElement(), "wear", -1, true);
        for (int i = 0; i < 5; i++) {
            Element prefElement = MidiMapIO.createChildWithId(toplevel, "cmd", i);
            prefElement.setAttribute("midi", "0xF0, 0x0" + i + ", 0xF7");
        }
        MidiMapIO.exportDocument(this, doc, getExternalFilesDir(null) + "/midi_maps/" + fname);
        return toplevel.getElementsByTagName("cmd");
    }

    /*
     * Clears the lower (display_2) or upper (display_1) display after id_2 ms.
     */
    public void sendDisplayMessage(int id_1, int id_2) {
        try {
            Message m = Message.obtain();
            Bundle b = new Bundle();
            m.what = 3;
            b.clear();
            b.putCharSequence((id_1 == 1 || id_1 == ViewIds.lowerDisplay) ? "display_2" : "display_1", "");
            m.setData(b);

            uiHandler.sendMessageDelayed(m, id_2);
        } catch (NullPointerException ne) {
        }
    }

    /**
     * Returns the controller's MIDI input, opening it if it is not open yet.
     */
    public MidiInput openMidiInput() throws IOException {
        try {
            MidiInput midiIn = midiService.getCtrlInPort();
            if (midiIn == null) {
                midiIn = midiService.openCtrlInPort(Integer.valueOf(prefs.getString("C_MIDI_in", "3")),
                        midiListener);
            }
            return midiIn;
        } catch (Exception ex) {
            if (ex.toString().indexOf("Channel not configured") != -1) {
                String r_dev = ex.toString();
                try {
                    if (MidiSupport.getChannelMode(cMidiInDevice) == 5) {
                        r_dev = "The selected MIDI interface does not provide an input";
                    }
                } catch (Exception ign) {
                }
                showMessage("alertDialog_" + r_dev);
            } else if (ex.toString().indexOf("Invalid channel") != -1) {
                try {
                    recheckPortIndices(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));
                } catch (Exception ign) {
                }
                return null;
            } else {
                throw ex;
            }
        }
        return null;
    }

    /**
     * Copies the bundled midi_maps and daw_profiles assets into the external
     * files dir when the target folder is missing or empty.
     */
    protected void copyAssets(String appId) throws IOException {
        if (appId == null && getIntent().toString().indexOf("tdawb") == -1) {
            boolean isFree = ObjectTunnel.isFree;
        }
        File filesDir = getExternalFilesDir(null);
        if (filesDir == null) {
            return;
        }

        File maps = new File(filesDir, "midi_maps");
        AssetManager assetManager = getResources().getAssets();
        byte[] buf = new byte[1024];
        int len;
        InputStream in;
        OutputStream out;

        if (!maps.exists() || maps.list().length == 0) {

            maps.mkdirs();

            String[] samps = assetManager.list("midi_maps");
            for (int i = 0; i < samps.length; i++) {
                try {
                    if (samps[i].toLowerCase().indexOf("_extender") != -1) {
                        continue;
                    }
                    in = assetManager.open("midi_maps/" + samps[i]);
                    out = new FileOutputStream(maps.getAbsolutePath() + "/" + samps[i]);
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

        }

        File profiles = new File(filesDir, "daw_profiles");
        if (!profiles.exists() || profiles.list().length == 0) {

            profiles.mkdirs();

            String[] samps = assetManager.list("daw_profiles");
            for (int i = 0; i < samps.length; i++) {
                try {
                    in = assetManager.open("daw_profiles/" + samps[i]);
                    out = new FileOutputStream(profiles.getAbsolutePath() + "/" + samps[i]);
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

    }

    protected void saveInt(String dataname,
                           int intval) {
        try {
            if (prefsEditor == null)
                prefsEditor = prefs.edit();
            prefsEditor.putInt(dataname, intval);
            prefsEditor.commit();
        } catch (Exception ex) {
        }
    }

    protected int indexOfMapping(int n_id) {
        DawProfile dh = dawProfile;
        if (dh == null) {
            return -1;
        }
        int o_id = dh.indexOfButton(n_id);
        if (o_id < 0) {
            return -1;
        }
        for (int i = 0; i < gridValues[1].length; i++) {
            if (o_id == gridValues[1][i]) {
                return i;
            }
        }
        return -1;
    }

    protected float getCalibratedFaderZero() {
        float faderZero = -1f;
        try {
            faderZero = prefs.getFloat("calibratedFaderZero_" + (dawProfile.getDawType() + dawProfile.getProfileIndex()), -1f);
        } catch (Exception ie) {
        }
        return faderZero;
    }

	/** Handles prefixed UI commands: dialogs, display texts and assignment labels. */
	protected void handleUiMessage(String message) {

		if(message == null)
			return;

		try {
			if(message.indexOf("progressDialog_") != -1) {
				if(message.length() > 15) {					
					if(progressDialog != null)
						return;
					else
						progressDialog = ProgressDialog.show(appContext, message.substring(15), "...please hold on");
					return;
				} else {
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					} 
					else
						return;
					
				}	

			} else if(message.indexOf("warningDialog_") != -1) {
				if(message.length() > 13) {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setMessage(message.substring(12));
					builder.setTitle("Warning");
					builder.setMessage(message.substring(14));
					
					builder.setPositiveButton("OK",  null );

					builder.show().setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							try {
								applyImmersiveMode();
							} catch(Exception nre){}
						}
					});				
				}
				return;	

			} else if(message.indexOf("calibrationDialog_") != -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

				builder.setTitle("Calibration");
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(15, 20, 15, 10);
				TextView tV = new TextView(this);
				tV.setTextSize(18.0f);
				tV.setText("Set a fader to match the DAW's 0db position (manually or via MIDI), then click the alt button");
				layout.addView(tV); 
				
				final CheckBox meterBox = new CheckBox(this);
				meterBox.setChecked(prefs.getBoolean("calibrateMeters", false));
				meterBox.setText(" Also apply to meters");

				layout.addView(meterBox);

				builder.setView(layout);
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefsEditor.putBoolean("calibrateMeters", meterBox.isChecked());
						prefsEditor.commit();
						refresh();
					}
				});
				builder.show();
				return;

			} else if( message.indexOf("alertDialog_") != -1) {
				if(message.length() <= 12) {
					progressDialog.dismiss();
					return;
				}

				if(message.indexOf("No response") != -1) {
					if(this instanceof TabletView) {
						showDisplayText(ViewIds.csf_assign, "NC");
						showDisplayText(ViewIds.lowerDisplay, "                  No response from DAW                       ");
						sendDisplayText(ViewIds.lowerDisplay, 5000, "No response");
					} else 
						showDisplayText(ViewIds.valueDisplay, "NC");
					return;
				}
				try {
					try {
						progressDialog.dismiss();
					} catch(Exception ex) {}
					try {
						this.alertDialog.dismiss();
					} catch(Exception ex) {}

					if(dawProfile != null) {
						try {
							dawProfile.onInit();
						} catch(Exception e) {}
					}

					Context context = ObjectTunnel.currentActivity == null ? this.appContext : ObjectTunnel.currentActivity;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final CheckBox reconnectBox = new CheckBox(context);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						reconnectBox.setPadding((int) (reconnectBox.getPaddingLeft() + 5*scale), reconnectBox.getPaddingTop(), reconnectBox.getPaddingRight(), reconnectBox.getPaddingBottom());

					if(message.indexOf("connection closed") != -1 || message.indexOf("last client") != -1) {
						LinearLayout layout = new LinearLayout(context);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setPadding((int) (24*scale), (int) (12*scale), (int) (24*scale), (int) (15*scale));

						TextView tV = new TextView(context);
						tV.setTextAppearance(this, android.R.style.TextAppearance_Medium);
						tV.setText(message.substring(12));
						tV.setPadding(0, 0, 0, (int) (16*scale));
						layout.addView(tV);

						reconnectBox.setText(" Don't tell me again. Just stay ready / try to reconnect");
						layout.addView(reconnectBox);
						builder.setView(layout);
						try {
							if(this.appContext instanceof TabletView)
								showDisplayTextDelayed(ViewIds.csf_assign, "NC", 15);
							else 
								showDisplayTextDelayed(ViewIds.valueDisplay, "NC", 15);
						} catch(Exception ex) {}
					} else
						builder.setMessage(message.substring(12));
					builder.setTitle("Connection error");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String m2 = message.toLowerCase();
								if(m2.indexOf("daw control") != -1) {
									final int session = midiInPort2;
									lastInitTime = System.currentTimeMillis();
									try {
										onLevels(new int[8]);						
									} catch(Exception e) {}
									ObjectTunnel.sessionActive = false;
									closeSession();
								} else if(m2.indexOf("controller") != -1 && (m2.indexOf("connection closed") != -1 || m2.indexOf("last client") != -1)) {
									final int session = auxSession;							
								} else if(message.indexOf("packet loss") != -1) {
									configured = false;
								}
								if(reconnectBox.getParent() != null) {
									keepSession = reconnectBox.isChecked();
									prefsEditor.putBoolean("reconnect", reconnectBox.isChecked());
									prefsEditor.commit();
									// 0x10000: reconnect flag
									MidiSupport.setFlags(-1, reconnectBox.isChecked() ? MidiSupport.getFlags(-1) | 0x10000 : MidiSupport.getFlags(-1) & ~0x10000);
								}
								alertState = -1;
								refresh();
							} catch(Exception e) {}
						}
					} );
					if(message.indexOf("discoverable") != -1) {
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									refresh();
								} catch(Exception e) {}
							}
						} );
					}

					if(message.indexOf("closed") != -1 && message.indexOf("DAW") != -1) {
						try {
							TextView dV = (TextView) findViewById(ViewIds.valueDisplay);
							dV.setText("NC");
						} catch(Exception ex) {
							statusText.setText("NC");
						}
					}

					builder.setCancelable(false);
					alertDialog = builder.create();
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface di) {
							try {
								ObjectTunnel.sessionActive = false;
								try {
									onLevels(new int[8]);						
								} catch(Exception e) {}
								closeSession();
							} catch(Exception nre) {}
						}
					});
					if(!destroying) alertDialog.show();
				} catch(Exception ex) {} 

			} else if(message.indexOf("nagDialog_") != -1) {
				if(message.length() > 10) {
					try {
						demoAlert.dismiss();
					} catch(Exception ex) {}
					Context context = ObjectTunnel.currentActivity == null ? this.appContext : ObjectTunnel.currentActivity;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(message.substring(10));
					builder.setTitle("Demo mode");
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refresh();
						}	
					} );
					demoAlert = builder.show();
				}			
				return;

			} else if(message.indexOf("channelLockDialog_") != -1) {

				if(message.length() > 18) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
					ImageView img = new ImageView(this.appContext);

					if(!hidden) {
						builder.setTitle("Locking Channel");
						img.setImageResource(DrawableIds.lock);
					} else {
						builder.setTitle("Unlocking Channel");
						img.setImageResource(DrawableIds.unlock);
					}

					builder.setView(img);
					builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hidden = !hidden;								
							if(!hidden)
								inverted = false;
							try {
								setRecovering(hidden, false);
								FaderView fV = (FaderView) findViewById(ViewIds.faderview);						
								fV.setOverlay(hidden, false);
							} catch(Exception ex) {}
						}
					} );

					if(!hidden && dawProfile != null && dawProfile.getDawType() != 3) {
						builder.setNeutralButton("Master",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								hidden = true;
								inverted = true;
								try {
									setRecovering(hidden, true);
									FaderView fV = (FaderView) findViewById(ViewIds.faderview);						
									fV.setOverlay(hidden, true);
								} catch(Exception ex) {}
							}
						} );
					}
					builder.setNegativeButton("Cancel",  null );

					builder.show().setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							try {
								applyImmersiveMode();
							} catch(Exception nre){}
						}
					});				
				}

			} else if(message.indexOf("sessionGoneDialog_") != -1) {				
				if(!keepSession && alertState != 512) {
					alertState = 512;
					try {
						progressDialog.dismiss();
					} catch(Exception ex) {}
					try {
						alertDialog.dismiss();
					}catch(Exception ex) {}
					final boolean dawSession = (message.toLowerCase().indexOf("daw control") != -1);
					
					Context context = ObjectTunnel.currentActivity == null ? this.appContext : ObjectTunnel.currentActivity;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final int port = Integer.parseInt(message.substring(18, message.indexOf("_", 18)));
					builder.setMessage(message.substring(message.indexOf("_", 18)+1));
					builder.setTitle("Session terminated");
					builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertState = -1;
							prefsEditor.putBoolean("reconnect", true);
							prefsEditor.commit();
							keepSession = true;
							try {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							} catch(Exception ex) {}
								
							refresh();
						}
					} );
					builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							try {
								alertState = -1;
								prefsEditor.putBoolean("reconnect", false);
								prefsEditor.commit();

								keepSession = false;

								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~0x10000);

								try {
									if(dawSession && port != 2) {
										midiInPort2 = 2;
										midiOutPort = 2;
										if(port > 13) {
											MidiSupport.removeSession(port);
										}
										armed = false;
										prefsEditor.putString("MIDI_in", "2");
										prefsEditor.putString("MIDI_out", "2");
										prefsEditor.commit();
										try {
											midiService.changePorts(2, 2, -1, -1, ObjectTunnel.getCallback());
										} catch(Exception sn) {}
									} else if(!dawSession && port != 3) {
										cMidiInDevice = 3;
										auxSession = 3;
										if(port > 13) {
											MidiSupport.removeSession(port);
										}
										prefsEditor.putString("C_MIDI_in", "3");
										prefsEditor.putString("C_MIDI_out", "3");
										prefsEditor.commit();
										try {
											midiService.changePorts(-1, -1, 3, 3, ObjectTunnel.getCallback());
										} catch(Exception sn) {}
									}
									refresh();
								}catch(Exception e1) {}
													
							} catch(Exception ex) {}
						}
					} );
					alertDialog = builder.show();
				}
				return;
			
			} else if(message.indexOf("upper_") != -1) {
				try {
					showDisplayText(ViewIds.upperDisplay, message.substring(6));
				} catch(NullPointerException nex) {}
				return;
			} else if(message.indexOf("lower_") != -1) {
				try {
					showDisplayText(ViewIds.lowerDisplay, message.substring(6));
				} catch(NullPointerException nex) {}
				return;

			} else if(message.indexOf("assign_") != -1) {
				statusText.setText(message.substring(7));
			}
		} catch(Exception ex) {}

	}

	protected DawcDevice getMidiDevice() {
		return controller;
	}

	public void sendMidi(int type, int value, int channel) {

		try {
			// free version: wear support stops after ten minutes
			if (ObjectTunnel.isFree) {
				if ((ObjectTunnel.featureFlags & 0x1000)!=0)
					return;

				if (lastPollTime==0L)
					lastPollTime = System.currentTimeMillis();

				if (System.currentTimeMillis()-lastPollTime > 600000L) {
					ObjectTunnel.featureFlags |= 0x1000;
					showDisabledDialog("Wear support");
					((NotificationManager)getSystemService("notification")).cancel(666);
					return;
				}
			}

			int b0, b1, b2;

			switch (type) {
			case 1:
				controller.sendKey(value, 1);
				Thread.currentThread().sleep(15);
				controller.sendKey(value, 0);
				break;
			case 4:
				b0 = (value>>16)&0xff;
				int length = DeviceUtils.getMidiMessageLength(b0);
				if (length==1) {
					sendBytes(new byte[]{(byte)b0});
				} else if (length==2) {
					sendBytes(new byte[]{(byte)b0, (byte)((value>>8)&0x7f)});
				} else if (length==3) {
					b1 = (value>>8)&0x7f;
					b2 = (value)&0x7f;
					if ((b0&0xf0)==0x80) {
						sendBytes(new byte[]{(byte)(0x90|(b0&0xf)), (byte)b1, (byte)b2});
						Thread.currentThread().sleep(15);
						sendBytes(new byte[]{(byte)b0, (byte)b1, (byte)b2});
					} else {
						// note on toggles between on and off per channel
						if ((b0&0xf0)==0x90) {
							int mask = 1<<channel;
							if ((midiInDevice & mask)!=0) {
								b0 = 0x80|(b0&0xf);
								midiInDevice &= ~mask;
							} else {
								midiInDevice |= mask;
							}
						}
						sendBytes(new byte[]{(byte)b0, (byte)b1, (byte)b2});
					}
				}
				break;
			case 3:
				if (value<DawProfile.ctrln.length) {
					int key = mapTransportKey(DawProfile.ctrln[value]);
					if (key!=-1) {
						controller.sendKey(key, 1);
						Thread.currentThread().sleep(15);
						controller.sendKey(key, 0);
					} else {
						if (!dawProfile.handleControl(DawProfile.ctrln[value], 1, false, false))
							controller.sendButton(DawProfile.futn[value], 1);
						Thread.currentThread().sleep(15);
						if (!dawProfile.handleControl(DawProfile.ctrln[value], 0, false, false))
							controller.sendButton(DawProfile.futn[value], 0);
					}

				} else if (value<DawProfile.ctrln.length+32) {
					value -= DawProfile.ctrln.length;
					int bank = value/4;
					int fader = value%4;
					controller.sendChannelButton(bank, 1<<fader, 1);
					Thread.currentThread().sleep(15);
					controller.sendChannelButton(bank, 1<<fader, 0);
				} else {
					value -= DawProfile.ctrln.length+32;
					controller.beginSequence();

					controller.sendButton(470, 1);
					controller.sendButton(470, 0);

					controller.sendButton(471+value, 1);
					controller.sendButton(471+value, 0);

					controller.sendButton(470, 1);
					controller.sendButton(470, 0);
					controller.endSequence();
				}

				break;
			case 2:
				if (mmcSender==null && midiService!=null)
					mmcSender = new MmcSender(Integer.valueOf(prefs.getString("mmcTarget", "127")), midiService.getOutput(auxSession, this));
				mmcSender.setDeviceId(Integer.valueOf(prefs.getString("mmcTarget", "127")).intValue());

				switch (value) {
				case 500:
					mmcSender.sendCommand(5, 0, 0);
					break;
				case 501:
					mmcSender.sendCommand(4, 0, 0);
					break;
				case 502:
					mmcSender.sendCommand(1, 0, 0);
					break;
				case 503:
					mmcSender.sendCommand(2, 0, 0);
					break;
				case 504:
					bigTimeShown = !bigTimeShown;
					mmcSender.sendCommand(bigTimeShown?6:7, 0,0);
					break;
				}

				break;
			case 5:
				if (midiMaps==null)
					midiMaps = loadMidiMaps();

				sendBytes(midiMaps[channel]);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void recheckPortIndices(int p) {

		try {
			if (prefsEditor==null)
				prefsEditor = prefs.edit();

			DeviceUtils.logIfVerbose(1, "RecheckIndices "+p+" "+midiInPort2+" usbMode "+midiInType+" "+prefs.getString("midiInName", "??"));
			if (p==midiInPort2 || p==midiOutPort) {

				AlertDialog.Builder b = new AlertDialog.Builder(ObjectTunnel.currentActivity==null?appContext:ObjectTunnel.currentActivity);
				b.setTitle("TouchDAW");
				b.setMessage("The DAW Controller's MIDI port was removed:\n\n"+prefs.getString("midiInName", "")+"\n\n"+
						"Please change ports or restart with the interface connected and reselect it.");

				b.setPositiveButton("Change Ports", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							connectivityFlags = 0;
							midiOutPort = 2;
							midiInPort2 = 2;
							prefsEditor.putString("MIDI_in", "2");
							prefsEditor.putString("MIDI_out", "2");
							prefsEditor.commit();
							startSetup();
						} catch (Exception e) {}
					}
				});

				b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							prefsEditor.putString("MIDI_in", "2");
							prefsEditor.putString("MIDI_out", "2");
							prefsEditor.putString("midiInName", MidiSupport.getName(2));
							prefsEditor.putString("midiOutName", MidiSupport.getName(2));
							DeviceUtils.logIfVerbose(-1, "usbMode "+midiInType+" "+connectivityFlags);
							if (midiInType==5 || midiInType==7) {
								connectivityFlags &= ~(midiInType==5?16:32);
								prefsEditor.putInt("lastConnectivity", connectivityFlags);
							}

							prefsEditor.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Activity current = ObjectTunnel.currentActivity;
						if (current!=null)
							current.finish();
						exit();
					}
				});

				if (Thread.currentThread().equals(Looper.getMainLooper()))
					b.show();
				else {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								b.show();
							} catch (Exception e) {}
						}
					};
					uiHandler.post(r);
				}
				return;
			}
			if (p==cMidiInDevice || p==auxSession) {
				AlertDialog.Builder b = new AlertDialog.Builder(ObjectTunnel.currentActivity==null?appContext:ObjectTunnel.currentActivity);
				b.setTitle("TouchDAW");
				b.setMessage("The MIDI controller's port was removed:\n"+prefs.getString("cMidiOutName", "")+
						"\n\nPlease change ports or restart with the interface connected and reselect it.");

				b.setPositiveButton("Change Ports", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							connectivityFlags = 0;
							auxSession = 3;
							cMidiInDevice = 3;
							prefsEditor.putString("C_MIDI_in", "3");
							prefsEditor.putString("C_MIDI_out", "3");
							prefsEditor.commit();
							resetConnection();
						} catch (Exception e) {}
					}
				});

				b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							prefsEditor.putString("C_MIDI_in", "3");
							prefsEditor.putString("C_MIDI_out", "3");

							prefsEditor.putString("cMidiInName", MidiSupport.getName(3));
							prefsEditor.putString("cMidiOutName", MidiSupport.getName(3));

							if (cMidiMode==5 || cMidiMode==7) {
								connectivityFlags &= ~(cMidiMode==5?16:32);
								prefsEditor.putInt("lastConnectivity", connectivityFlags);
							}

							prefsEditor.commit();
						} catch (Exception e) {}
						Activity current = ObjectTunnel.currentActivity;
						if (current!=null)
							current.finish();
						exit();
					}
				});

				if (Thread.currentThread().equals(Looper.getMainLooper()))
					b.show();
				else {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								b.show();
							} catch (Exception e) {}
						}
					};
					uiHandler.post(r);
				}
				return;
			}
			if(p<midiInPort2) {
				int n = midiInPort2;
				String c = prefs.getString("midiInName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							midiInPort2 = i;
							break;
						}
					}
				if (n==midiInPort2)
					midiInPort2--;
				prefsEditor.putString("MIDI_in", String.valueOf(midiInPort2));
			}
			if(p<midiOutPort) {
				int n = midiOutPort;
				String c = prefs.getString("midiOutName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							midiOutPort = i;
							break;
						}
					}
				if (n==midiOutPort)
					midiOutPort--;
				prefsEditor.putString("MIDI_out", String.valueOf(midiOutPort));
			}
			if(p<auxSession) {
				int n = auxSession;
				String c = prefs.getString("cMidiOutName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							auxSession = i;
							break;
						}
					}
				if (n==auxSession)
					auxSession--;
				prefsEditor.putString("C_MIDI_out", String.valueOf(auxSession));
			}
			if(p<cMidiInDevice) {
				int n = cMidiInDevice;
				String c = prefs.getString("cMidiInName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							cMidiInDevice = i;
							break;
						}
					}
				if (n==cMidiInDevice)
					cMidiInDevice--;
				prefsEditor.putString("C_MIDI_in", String.valueOf(cMidiInDevice));
			}
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			connectivityFlags = MidiSupport.getConnectivity((Context)this);
			if (Build.VERSION.SDK_INT>22)
				connectivityFlags |= portManager.getConnectivity();
			prefsEditor.putInt("lastConnectivity", connectivityFlags);
			prefsEditor.commit();
		} catch (Exception e) { }

	}

	/**
	 * Copies labels into one of the label maps, all eight or only the one at index.
	 */
	public void setLabels(int map, String[] labels, int index) {

		int from = index<0?0:index;
		int to = index<0?8:index+1;
		for (int i=from; i<to; i++) {
			try {
				switch (map) {
				case 0:
					hostSlotsA[i] = labels[i];
					break;
				case 1:
					bottomLabels[i] = labels[i];
					break;
				case 2:
					auxLabels[i] = labels[i];
					break;
				case 3:
					hostSlotsD[i] = labels[i];
					break;
				case 4:
					channelNames[0][i] = labels[i];
					break;
				case 5:
					channelNames[1][i] = labels[i];
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	protected void savePreference(String name, String value) {
		try {
			if (prefsEditor==null)
				prefsEditor = prefs.edit();
			prefsEditor.putString(name, value);
			prefsEditor.commit();

		} catch (Exception e) {

		}
	}

	void sendBytes(byte[] b) {

		try {
			if (asyncSendFallback)
				getMidiOutput().sendInBackground(b);
			else
				getMidiOutput().send(b);
		} catch (NetworkOnMainThreadException e) {
			asyncSendFallback = true;
			e.printStackTrace();
		} catch (Exception e1) {
		}
	}

	public NodeList getNodes(String src, String id) throws IOException, ParserConfigurationException, SAXException {
		return getMapNodesForced(src, id, false);
	}

	protected void applySkin(Skin newSkin) {
		if ((--skinRefreshCount <=0) && skin!=null && newSkin!=null && skin.equals(newSkin))
			return;
		skin = newSkin;
		skin.setTheme(Integer.parseInt(prefs.getString("phs_theme", "0")));
		skin.setColorScale(Float.parseFloat(prefs.getString("phs_colscale", "1.0")));

		if (skin!=null && skin.isColored()) {
			try {
				ObjectTunnel.recordBitmap = DeviceUtils.createDotBitmap(appResources, this instanceof TabletView?R.drawable.csf_record_0:R.drawable.record_0, skin.getColor(3), windowWidth, scale);
			} catch (Exception e) {}
		}

		applySkin((ViewGroup)findViewById(R.id.top), newSkin);
	}

	protected void setPowerMode(int powerPrefs) {

		if (powerPrefs==powerMode)
			return;

		powerMode = powerPrefs;
		DeviceUtils.logIfVerbose(1, "new power preference "+powerMode);

		if (powerMode<0) {
			try {
				if (wakeLock!=null) {
					wakeLock.release();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

			} catch (Exception e) {}
			try {
				midiService.setFlagBit(true);
			} catch (Exception e) {}
			return;
		}
		try {
			if (wakeLock!=null) {
				try {wakeLock.release();} catch (RuntimeException e) {e.printStackTrace();}
			}
			if (powerMode!=0) {
				wakeLock = ((PowerManager)getSystemService("power")).newWakeLock(powerMode, "tdaw:PocketControlWakeLock");
				wakeLock.acquire();
				if (powerMode>=10) {
					try {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Exception e) {}
				}

				DeviceUtils.logIfVerbose(1, "wakelock aquired, powerMode: "+powerMode);
				return;
			}
			wakeLock = null;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				if (Build.VERSION.SDK_INT>21 && powerPrefs>=6)
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e1) {}
			return;
		}
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {}

	}

	protected void applySkin(final ViewGroup vg, final Skin skin) {
		try {
			skin.applyToGroup(vg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// check each item for Skin support
			int N = vg.getChildCount();
			for (int i = 0; i < N; i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					try {
						applySkin((ViewGroup) v, skin);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (v instanceof Skinnable) {
					Skinnable c = (Skinnable) v;
					if (skin != null) {
						c.setRenderer(skin.createRenderer(c));
					} else {
						c.setRenderer(null);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						v.postInvalidateDelayed(100);
					}
				} else if (v instanceof ImageView) {
					try {
						skin.applyTo(v);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set image, title and colour state of an image button.
	 * @param btID id of button to be styled
	 * @param res id of resource to be used as image (-1 to ignore image)
	 * @param cAct colour state (-1 to ignore, 0 for default, 1 to 3 for theme states, else a colour)
	 * @param text title shown instead of the image, or null
	 */
	protected void setButtonStyle(int btID, int res, int cAct, String text) {
		try {
			View v = findViewById(btID);
			if (v == null) return;
			if (v instanceof ImageButton) {
				ImageButton b = (ImageButton) v;
				if (res != -1) {
					b.setImageResource(res);
					b.setTag(Integer.valueOf(res));
				}
				if (cAct != -1) {
					if (cAct == 0) {
						b.setBackgroundColor(getResources().getColor(
								ColorIds.button_bg)); // default
					} else if (cAct == 1) {
						b.setBackgroundColor(colors[9]);
					} else if (cAct == 2) {
						b.setBackgroundColor(colors[10]);
					} else
						b.setBackgroundColor(cAct);
				}
			} else if (v instanceof de.rennotro.android.widget.ImageButton) {
				de.rennotro.android.widget.ImageButton b = (de.rennotro.android.widget.ImageButton) v;
				if (text != null) {
					b.setTitle(text);
					b.setImageResource(-1);
				} else if (res != -1) {
					b.setTitle(null);
					b.setImageResource(res);
					b.setTag(Integer.valueOf(res));
				}
				if (cAct != -1) {
					if (cAct == 0) {
						b.applyState(0,
								getResources().getColor(ColorIds.button_bg)); // default
					} else if (cAct == 1) {
						b.applyState(1, -1);
					} else if (cAct == 2) {
						b.applyState(2,
								colors[9]);
					} else if (cAct == 3) {
						b.applyState(1,
								colors[10]);
					} else {
						int toggle = (cAct != colors[8])
								&& !DeviceUtils.isNearGray(cAct) ? 1
								: 0;
						b.applyState(toggle, cAct);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	protected void setBooleanPref(String name, boolean val) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.putBoolean(name, val);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	protected int getIntPref(String name, int defVal) {
		int res = defVal;
		try {
			res = prefs.getInt(name, defVal);
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				res = Integer.valueOf(prefs.getString(name,
						String.valueOf(defVal)));
			} catch (Exception e2) {
			}
		}
		return res;
	}

	public int getBankIndex() {
		return bankIndex2;
	}

	/**
	 * Update title, icon and colour of a visible titled button.
	 * @param resId resource id
	 * @param text title, shown in upper case (null to keep)
	 * @param res icon id (-1 to keep)
	 * @param cAct colour state (-1 to keep, 0 idle, 1 active, 2 emphasized, else a colour)
	 */
	public void setTitledButton(int resId, String text, int res, int cAct) {
		try {
			TitledButton b = (TitledButton) findViewById(resId);
			if (b.getVisibility() == View.GONE) {
				return;
			} else {
				if (text != null) b.setTitle(((String) text).toUpperCase());
				if (res != -1)
					b.setIcon(res);
				if (cAct != -1) {
					if (cAct == 0) {
						b.applyState(0, -1);
					} else if (cAct == 1) {
						b.applyState(
								1, -1);
					} else if (cAct == 2) {
						b.setButtonColor(colors[10]);
					} else
						b.setButtonColor(cAct);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the DAW controller for the current sequencer mode and ports.
	 * @param connID connection type
	 */
	protected void createMidiSender(final int connID) {
		try {
			controller = midiService.createConnector(sequencerMode, connID, midiInPort2, midiOutPort);
			controller.addListener(this);
			controller.setMute(prefs.getBoolean("autobank", false));
			ObjectTunnel.setDevice(controller);
			if (dialogShown)
				midiService.setFlagBit(true);
			isSessionVisible(sequencerMode);
		} catch (Exception e) {
		}
	}

	/**
	 * Show display text without delay.
	 *
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 */
	public void showDisplayText(int viewID, CharSequence s) {
		showDisplayTextDelayed(viewID, s, 0);
	}

	/**
	 * Show display text after a delay.
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 * @param delay a delay time after that text is applied
	 */
	public void showDisplayTextDelayed(final int viewID, CharSequence s, final int delay) {
		showDisplayTextForced(viewID, s, delay, false);
	}

	/**
	 * Update view with ID to some text, directly or through the ui handler.
	 * <p>-1 and -2 as view ID clear the upper and lower display.
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 * @param delay a delay time after that text is applied
	 * @param force if true, the display views are addressed by their view ID
	 */
	public void showDisplayTextForced(final int viewID, CharSequence s, final int delay, boolean force) {
		try {
			if (s == null || getViewText(viewID).equalsIgnoreCase(s.toString()))
				return;
			if (delay == 0 && viewID != -1 && viewID != -2 &&
					Thread.currentThread().getId() == lastSendTime) {
				TextView v = (TextView) findViewById(viewID);
				if (v != null) v.setText(s);
			} else {
				Message m = Message.obtain();
				Bundle b = new Bundle();
				b.clear();
				if (this instanceof TabletView) {
					m.what = 3;
					String tId = "txt";
					if (viewID == 0 || (viewID == ViewIds.upperDisplay && !force))
						tId = "display_1";
					else if (viewID == 1 || (viewID == ViewIds.lowerDisplay && !force))
						tId = "display_2";
					else if (viewID == ViewIds.assignmentDisplay && !force)
						tId = "display_3";
					else if (viewID == -1)
						tId = "clear_upper";
					else if (viewID == -2)
						tId = "clear_lower";
					else {
						m.what = 2162;
						b.putInt("displayID", viewID);
					}
					b.putCharSequence(tId, s);
				} else {
					m.what = 2162;
					b.putInt("displayID", viewID);
					b.putCharSequence("txt", s);
				}
				m.setData(b);
				uiHandler.sendMessageDelayed(m, delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void postUiDelayed(final Runnable r, final int delay) {
		try {
			uiHandler.postDelayed(r, delay);
		} catch (Exception e) {
		}
	}

	public boolean checkFreeVersion(final String info, final int type) {
		return checkNagTimeout(info, type, lastConnectivityTime);
	}

	/**
	 * In the free version, a feature is no longer available 15 minutes after lastTime.
	 * @param s name of the feature
	 * @param type 0 to show the nag message
	 * @param lastTime start of the period
	 * @return false if the feature is no longer available
	 */
	protected boolean checkNagTimeout(final String s, final int type,
	                                  final long lastTime) {
		if (ObjectTunnel.isFree && System.currentTimeMillis() - lastTime >= 900000L) {
			if (type == 0)
				showMessage("nagDialog_" + s
						+ " "
						+ (s.toLowerCase().indexOf("no more") != -1 ? ""
						: "no longer") + " available in free version.");
			return false;
		}
		return true;
	}

	public NodeList getMapNodes(final String path, final String queryString) throws IOException, ParserConfigurationException, SAXException {
		Document doc;
		if (path.toLowerCase().indexOf("_extender") != -1) {
			doc = loadExtenderMap(1);
		} else
			doc = loadMidiMap("midi_maps", path, 0);
		if (doc == null) return null;
		String[] pathEl = queryString.split("/");
		return MidiMapIO.findChildById(doc.getDocumentElement(), pathEl[0],
				-1).getElementsByTagName(pathEl[1]);
	}

	/**
	 * Load a MIDI map XML document from the external files folder.
	 *
	 * @param mapFolder    sub folder holding the maps ("midi_maps" if null)
	 * @param prefKey      file name of the map (the stored map if null)
	 * @param ignoreCached map section; returns null if the file is unchanged and that section is already cached
	 */
	private Document loadMidiMap(String mapFolder, String prefKey, final int ignoreCached) throws IOException, ParserConfigurationException, SAXException {
		if (prefKey == null) prefKey = prefs.getString(
				"midi_map", "default.xml");
		if (prefKey.toLowerCase().indexOf("_extender") != -1) {
			return loadExtenderMap(1);
		}
		connected = false;
		if (mapFolder == null) mapFolder = "midi_maps";
		if (prefKey.indexOf(".xml") < 0) prefKey += ".xml";
		File rootApp = getExternalFilesDir(null);
		File fold = new File(rootApp, mapFolder);
		File mapFile = new File(fold, prefKey);
		if (lastLabel.equalsIgnoreCase(prefKey) && lastLoadTime == mapFile.lastModified()) {
			if (ignoreCached == 0 && ObjectTunnel.mapNodes != null)
				return null;
			if (ignoreCached == 1 && ObjectTunnel.xyNodes != null)
				return null;
			if (ignoreCached == 2 && ObjectTunnel.keyboardNodes != null)
				return null;
			if (ignoreCached == 4 && ObjectTunnel.keyNodes != null)
				return null;
			if (ignoreCached == 5 && ObjectTunnel.gamepadNodes != null)
				return null;
		}
		lastLabel = prefKey;
		lastLoadTime = mapFile.lastModified();
		DeviceUtils.logIfVerbose(1, "loading midi map: " + prefKey + ", last mod: "
				+ new Date(mapFile.lastModified()));
		layoutDocument = MidiMapIO.parseFile(mapFile);
		try {
			if (upgradeXml())
				MidiMapIO.writeDocument(layoutDocument, mapFile);
		} catch (Exception e) {
		}
		return layoutDocument;
	}

	/**
	 * get nodes from MIDI map, querying subelements
	 * via "element/subelement"
	 * @param prefKey file name of the map
	 * @param paths "element/subelement" path to the nodes
	 * @param forceUpdate if true, map will be re-read even if it seems to be loaded already
	 * @return the matching nodes, or null if the element is missing
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	protected NodeList getMapNodesForced(final String prefKey, final String paths, final boolean forceUpdate) throws IOException, ParserConfigurationException, SAXException {
		int ignoreFlag = (paths.indexOf("xy-pads") != -1 ? 1
				: (paths.indexOf("keyboard") != -1 ? 2
						: (paths.indexOf("workshop") != -1 ? 6
								: ((paths.indexOf("keys") != -1 ? 4 : (paths
								.indexOf("gamepad") != -1 ? 5 : 0))))));
		if (forceUpdate || layoutDocument == null) {
			lastLoadTime = -1;
			lastLabel = "";
		}
		if (layoutDocument == null || forceUpdate)
			layoutDocument = loadMidiMap("midi_maps", prefKey, ignoreFlag);
		String[] path = paths.split("/");
		Element top = MidiMapIO.findChildById(layoutDocument.getDocumentElement(),
				path[0], -1);
		if (top == null)
			return null;
		return top.getElementsByTagName(path[1]);
	}

	/**
	 * Apply the colours at indices 3, 4 and 14 of the colour table to the
	 * touch components, the record button and the level meters.
	 * @param color1 colour for index 3
	 * @param color2 colour for index 4
	 * @param level colour for the level meters
	 * @param force passed on to ObjectTunnel
	 */
	protected void updateMeters(final int color1, final int color2, final int level, boolean force) {
		try {
			if (ObjectTunnel.getOutputMonitor() != null && !ObjectTunnel.getOutputMonitor().isActive()) {
				if (this instanceof ChannelStrip)
					notifyPort(3, color1);
				lastValueA = color1;
				lastValueB = color2;
				lastLevel = level;
				return;
			}
			ObjectTunnel.setColors(color1, color2, level, force);
			ArrayList<View> ms = DeviceUtils.collectViews(
					(ViewGroup) findViewById(ViewIds.top), null, false);
			if (color1 != colors[3]
					|| color1 != lastValueA) {
				colors[3] = color1;
				colors[9] = color1;
				for (View v : ms) {
					if (v instanceof MultitouchComponent)
						((MultitouchComponent) v).setColorAt(
								3, color1);
				}
				notifyPort(3, color1);
				try {
					/* record button icon */
					ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(appResources, (this instanceof TabletView) ? DrawableIds.csf_record_0 : DrawableIds.record_0, colors[3], screenWidth, scale);
					if (this instanceof TabletView)
						((TransportButton) findViewById(ViewIds.csf_rec)).setIcon(ObjectTunnel.recordIcon);
					else
						((de.rennotro.android.widget.ImageButton) findViewById(ViewIds.rec)).setImageBitmap(ObjectTunnel.recordIcon);

				} catch (Exception e) {
					e.printStackTrace();
				}
				lastValueA = color1;
			}
			if (color2 != colors[4]
					|| color2 != lastValueB) {
				for (View v : ms) {
					if (v instanceof MultitouchComponent)
						((MultitouchComponent) v).setColorAt(
								4, color2);
				}
				notifyPort(4, color2);
				lastValueB = color2;
			}
			if (level != colors[14]
					|| level != lastLevel) {
				colors[14] = level;
				for (View v : ms) {
					if (v instanceof LevelMeter)
						((LevelMeter) v).setColor(
								1, level);
				}
				lastLevel = level;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove entry from preferences
	 * @param tag key
	 */
	protected void removePref(String tag) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.remove(tag);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * value to preferences under some key
	 * @param tag key
	 * @param val value
	 */
	protected void savePrefLong(String tag, long val) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.putLong(tag, val);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	protected void setUiScale(float f) {
		touchScale = f;
	}

	/**
	 * Open the settings activity.
	 *
	 * @param c
	 *            calling context
	 */
    protected boolean openSettings(int page) {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (page >= 0) {
            final Bundle tunnel = new Bundle();
            tunnel.putInt("page", page);
            intent.putExtras(tunnel);
        }
        MidiSupport.setFlags(-1, 16777216);
        MidiSupport.saveSettings(appContext);
        startActivityForResult(intent, 1638);
        return true;
    }

	/** Browses the DAW one step back (dir < 0: cursor left, 300) or forward (cursor right, 301). */
	public void browse(int target, int dir, int press) {
		controller.sendBrowseCommand(dir < 0 ? 300 : 301, press);
	}

	/** Volume keys on a sub-screen: consumed, the surface has no volume action of its own. */
	public void handleVolumeKey() {
	}

	protected boolean openSettings(Context c) {
		Intent intent = new Intent(c, SettingsActivity.class);
		MidiSupport.setFlags(-1, 0x01000000);
		MidiSupport.prepare(c);
		startActivityForResult(intent, 1638);
		return true;
	}

	/**
	 * Handle gamepad input through the gamepad bindings of the MIDI map. If the default
	 * map has no bindings, they are created by GamepadMapper.
	 * @param m motion event (if we are dealing with axis)
	 * @param k key event (for buttons)
	 * @return true if event was processed at gamepad level (other handlers shouldn't do anything)
	 */
	protected boolean handleGamepadEvent(MotionEvent m, KeyEvent k) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
				return false;
			if (altNodeList == null
					|| layoutDocument == null) {
				String map = prefs.getString(
						"midi_map", "default.xml");
				altNodeList = getNodes(map, "gamepad/gpc");
				if (altNodeList == null) {
					if (map.equalsIgnoreCase("default.xml")) {
						if (layoutDocument == null)
							layoutDocument = loadMidiMap("midi_maps", map, 5);
						altNodeList = GamepadMapper.createKeysElement(this, layoutDocument);
					}
				}
				currentController = ((Element) altNodeList.item(0)
						.getParentNode());
				ObjectTunnel.gamepadNodes = altNodeList;
			}
			if (currentController.hasAttribute("active")) {
				String act = currentController.getAttribute("active");
				if (!act.equalsIgnoreCase("true"))
					return true;
			}
			if (m != null) {
				int mask = GamepadMapper.readAxes(m);
				for (int i = 0; i < GamepadMapper.axisCodes.length; i++) {
					if ((1 << i & mask) != 0) {
						float v = m.getAxisValue(
								GamepadMapper.axisCodes[i], 0);
						// the first four axes range from -1 to 1
						if (i < 4)
							v = (v + 1f) / 2f;
						sendGamepadValue(altNodeList,
								GamepadMapper.axisCodes[i], 0, v);
					}
				}
				if (m.getAction() == MotionEvent.ACTION_CANCEL) {
				}
				return true;
			} else if (k != null) {
				int code = k.getKeyCode();
				int action = k.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0;
				return sendGamepadValue(altNodeList, code, action, -1f);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	boolean sendGamepadValue(NodeList list, int code, int action, float val) {
		try {
			for (int i = 0; i < list.getLength(); i++) {
				if (Integer.parseInt(((Element) list.item(i)).getAttribute("code")) == code) {
					String target = ((Element) list.item(i)).getAttribute("cmd");
					if (target.startsWith("0x")) {
						byte[] data = DeviceUtils.parseBytes(target);
						int stMax = data[data.length - 1] & 0xff;
						if ((data[0] & 0xF0) == 0xE0) {
							stMax = (data[2] << 7) | data[1];
						}
						int ln = DeviceUtils.getMidiMessageLength(data[0]);
						boolean vel = (data[0] & 0xF0) == 0x80;
						if (action == 0) {
							if (vel)
								return true;
							data[ln - 1] = 0;
						} else if (vel) {
							// note off commands toggle between note on and note off
							if (!((Element) list.item(i)).hasAttribute("state")) {
								((Element) list.item(i)).setAttribute("state", "true");
								data[0] |= 0x90;
							} else {
								((Element) list.item(i)).removeAttribute("state");
								data[2] = 64;
							}
						}
						if (val >= 0f && val <= 1f) {
							if (((Element) list.item(i)).hasAttribute("lv")) {
								int lt = Integer.parseInt(((Element) list.item(i)).getAttribute("lv"));
								int lv = (int) (stMax * val);
								if (lt == lv || (Math.abs(lt - (stMax / 2)) <= 3
										&& Math.abs(lt - lv) == 1))
									continue;
							}
							if ((data[0] & 0xF0) <= 0x90)
								data[data.length - 1] = (byte) (val > 0.5f ? stMax : 0);
							else if ((data[0] & 0xF0) != 0xE0)
								data[data.length - 1] = (byte) (int) (stMax * val);
							else {
								int v = (int) (stMax * val);
								data[1] = (byte) (v & 0x7f);
								data[2] = (byte) ((v >> 7) & 0x7f);
							}
							((Element) list.item(i)).setAttribute("lv", String.valueOf((int) (stMax * val)));
						} else
							data[data.length - 1] = (byte) (stMax * action);
						getMidiOutput().send(data);
						return true;
					} else if (target.startsWith("tdaw_")) {
						if (action != 1)
							return true;
						if (target.contains("TouchDAW"))
							switchActivity();
						else if (target.contains("Mixer") && !(this instanceof TabletView))
							canReconnect();
						else if (target.contains("Keyboard"))
							openKeyboard();
						else if (target.contains("XY"))
							openXyPad();
						else if (target.contains("Transport") && !(this instanceof TabletView))
							supportsMidi();
						else if (target.contains("Setup"))
							openSettings();
						else if (target.contains("Workshop"))
							openWorkshop();
						else if (target.contains("Big"))
							openBigTime();
						return true;
					} else {
						int id = Integer.parseInt(target);
						if (id > DawProfile.buttonIdCount + 48)
							return true;
						String[] presets = dawProfile.getControlNames(0);
						if (id < presets.length) {
							sendCsfCommand(DawProfile.controlIds[id],
									action > 0 ? 1 : 0);
						} else {
							if (id - presets.length < 40) {
								int bt = id - presets.length;
								int bank = bt / 5;
								bt = bt % 5;
								controller.setButtonState(bank, 1 << bt, action > 0 ? 1
										: 0);
							} else {
								if (dawProfile.getDawType() == 3) {
									if (action == 0)
										return true;
									int cmd = id - (presets.length + 40);
									controller.beginBatch();
									controller.sendButton(470, 1);
									controller.sendButton(470, 0);
									controller.sendButton(471 + cmd, 1);
									controller.sendButton(471 + cmd, 0);
									controller.sendButton(470, 1);
									controller.sendButton(470, 0);
									controller.endBatch();
								}
							}
						}
						return true;
					}
				}
			}
			return true;
		} catch (Exception e) {
			DeviceUtils.logMessage(DeviceUtils.formatStackTrace(e, 6, ""));
			return false;
		}
	}

	@Override
	public void onSystemChanged(int index, int eventType, int eventValue) {
		try {
			DeviceUtils.logIfVerbose(1, "system changed: " + DeviceUtils.describeEvent(index, eventType, eventValue));
			if(index < 0) return;

			if(eventType == 1) {
				awaitingServer = false;
				if((index == midiInPort2 || index == midiOutPort || index == cMidiInDevice || index == auxSession) && MidiSupport.getPortType(index) == 0) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index != midiInPort2 && index != midiOutPort ? 1 : 0, 32);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(eventType == 4) {

				if(index == midiInPort2 || index == auxSession) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index == midiInPort2 ? 0 : 1, eventValue);
					} catch (Exception e) { }
				}

				switch(eventValue) {
					case 8 :
						if(MidiSupport.getPortType(index) == 5) {
							if(connectivityFlags < 0 || (connectivityFlags & 0x10) == 0) {

								Runnable onFailConnect = new Runnable() {
									@Override
									public void run() {
										try {
											connectPicker.cancelDialogs();
											online = false;
										} catch (Exception e) {}
										try {
											startSetup();
											connectivityFlags |= 0x10;
											if(prefsEditor == null) prefsEditor = prefs.edit();
											prefsEditor.putInt("lastConnectivity", connectivityFlags);
											prefsEditor.commit();
										} catch (Exception e) {}
									}
								};
								// skip when the previous port is the same device
								if(index > 0 && MidiSupport.getPortType(index - 1) == 5 && MidiSupport.getPortId(index - 1) == MidiSupport.getPortId(index)) return;
								uiHandler.postDelayed(onFailConnect, 200L);
							}
						} else if(MidiSupport.getPortName(index).toLowerCase().indexOf("midifi") != -1) {
							prefsEditor.putBoolean("midifi_seen", true);
							prefsEditor.commit();
						}
						break;
					case 32 :
						System.currentTimeMillis();
						if(index == midiInPort2 && dawProfile == null) dawInitPending = prefs.getBoolean("daw_init", true) &&
								MidiSupport.getPortType(midiInPort2) != 0 &&
								MidiSupport.getPortType(midiInPort2) != 5;
						else if(index == midiInPort2 && dawProfile != null &&
								(dawProfile.getDawType() != 2 ||
								!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(dawProfile.getDawType()))) &&
								prefs.getBoolean("daw_init", true)) {
							(new Thread(new DawInitTask())).start();
						}
						ObjectTunnel.midiReady = true;
						awaitingServer = false;
						alertState = -1;
						try {
							uiHandler.removeMessages(128);
						} catch (Exception e) {}
						try {
							alertDialog.dismiss();
						} catch (Exception e) {}
						break;
					case 64 :
						awaitingServer = false;
						alertState = -1;
						break;
					case 128 :
						if(index == lastSession && eventType == lastEventType && eventValue == bank) return;
						if(keepSession) return;
						if(index != midiInPort2 && index != midiOutPort) {
							if(index == auxSession) {
								if(!awaitingServer) {
									if(MidiSupport.getPortType(index) != 1 && MidiSupport.getPortType(index) != 6) {
										if(MidiSupport.getPortType(index) == 2) {
											showMessage("alertDialog_MIDI controller Bluetooth connection closed by server.");
										} else if(MidiSupport.getPortType(index) == 4) {
											showMessage("alertDialog_MIDI controller ADB connection closed by server.");
										}
									} else {
										if(MidiSupport.getRemoteHost(index) == null) {
											showMessage("alertDialog_The last client has left the MIDI controller " + (MidiSupport.getPortType(index) != 1 ? "WebSocket" : "RTP") + " session", 1000);
										} else {
											showMessage("alertDialog_" + "MIDI controller " +
												(MidiSupport.getPortType(index) != 1 ?
														"WebSocket" : "RTP") +
												" connection closed by server.\n" +
												"Once the server is back, relaunch to reconnect.", 1000);
										}
										System.currentTimeMillis();
									}
								}
								awaitingServer = false;
							} else {
								awaitingServer = false;
							}
						} else {
							armed = false;
							if(!awaitingServer) {
								ObjectTunnel.dawResponded = false;
								ObjectTunnel.midiReady = false;
								if(MidiSupport.getPortType(index) != 1 && MidiSupport.getPortType(index) != 6) {
									if(MidiSupport.getPortType(index) == 2) {
										showMessage("alertDialog_" + "DAW controller Bluetooth connection closed by server.");
									} else if(MidiSupport.getPortType(index) == 4) {
										showMessage("alertDialog_" + "DAW controller ADB connection closed by server.");
									}
								} else {
									if(MidiSupport.getRemoteHost(index) == null) {
										showMessage("alertDialog_The last client has left the DAW control " + (MidiSupport.getPortType(index) != 1 ? "WebSocket" : "RTP") + " session", 1000);
									} else {
										showMessage("alertDialog_" + "DAW controller " +
											(MidiSupport.getPortType(index) != 1 ?
													"WebSocket" : "RTP") +
											" connection closed by server.\n" +
											"Once the server is back, relaunch to reconnect.");
									}
									System.currentTimeMillis();
								}
								onDawDisconnected();
							}
							awaitingServer = false;
						}
						break;
					case 512 :
						if(!keepSession && (index == midiInPort2 || index == midiOutPort || index == auxSession) && index > 13) {
							String alertMsg = "";
							if(MidiSupport.getPortType(index) == 1) {
								alertMsg = "The RTP session used for " +
									(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
									" has gone out of scope.\n\nKeep session to reconnect when it comes back online " +
									"or reset MIDI port preferences to defaults?";
							} else if(MidiSupport.getPortType(index) == 6) {
								alertMsg = "The WebSocket channel used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" has gone out of scope.\n\nKeep session to reconnect when it comes back online " +
								"or reset MIDI port preferences to defaults?";
							}
							mixerReady = true;
							showMessage("sessionGoneDialog_" + index + "_" + alertMsg);
						}
						break;
					case 1024 :
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(index == midiInPort2) {
								armed = false;
								ObjectTunnel.dawResponded = false;
								onDawDisconnected();
							}
							showMessage("alertDialog_" +
								"Connection broken! The RTP session used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" has been lost. Check the remote side.");
						}
						break;
					case 2048 :
						long now = System.currentTimeMillis();
						if(alertState == 2048 || now - lastAlertTime < 15000L || now - lastAlertTime > 3000L && ObjectTunnel.portStates != null) return;
						alertState = 2048;
						lastAlertTime = now;
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(index == midiInPort2) {
								armed = false;
								ObjectTunnel.dawResponded = false;
								onDawDisconnected();
							}
							showMessage("alertDialog_" +
								"Connection refused! The remote RTP session used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" might be set to only accept connections from clients 'in its directory'. Try changing that to 'Anyone' or check the manual's RTP page for other options.");
						}
						break;
					case 4096 :
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(alertState == 4096) return;
							alertState = 4096;
							showMessage("alertDialog_" +
								MidiSupport.getRemoteHost(index) + " did not respond to the invitation.");
						}
						break;
					case 8192 :
						if(configured) return;
						String body = "Excessive packet loss is occuring on " +
								MidiSupport.getPortName(index) +
								", most likely caused by some Wifi problem.\n\n" +
								"Try resetting your router and reconnect the Android device";
						configured = true;
						showMessage("alertDialog_" + body);
						break;
				}
				lastSession = index;
				lastEventType = eventType;
				bank = eventValue;

			} else if(eventType == 2) {

				if(index == midiInPort2 || index == auxSession) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index != midiInPort2 ? 1 : 0, eventType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(eventType == -1) {
				if(keepSession && (index == midiInPort2 || index == midiOutPort || index == auxSession) && index > 13) return;
				if(mixerReady) {
					mixerReady = false;
					return;
				}
				recheckPortIndices(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceError(int index, int code, String message) {
		if((code & 0x80020000) == 0x80020000) {
			DeviceUtils.logIfVerbose(-1, "DNS error " + DeviceUtils.toShortHex(code) + " " + message);
			return;
		}
		dnsErrorMessage = message;
		showErrorDialog();
	}

	void handleSwipe(int action, MotionEvent event, int pointerIndex) {
		try {
			int swipeMode = Integer.parseInt(prefs.getString("swipe_nav", "2"));
			if(swipeMode == 0 || anchorPoint.x < 0 || pointerIndex > 0 || event.getPointerCount() > 1) return;
			if(action < 0) action = TouchUtils.getTouchState(event, pointerIndex);
			if(action == 1) {
				uiHandler.removeMessages(13056);
				long now = System.currentTimeMillis();
				// double tap
				if(now - lastSwipeTime < 350L) {
					showContextMenu();
					return;
				}
				lastSwipeTime = now;
				if(swipeMode < 2) return;
				// ignore touches close to the screen edges
				if(event.getX(pointerIndex) < density * 12.0F || event.getX(pointerIndex) > screenWidth - density * 12.0F ||
						event.getY(pointerIndex) > screenHeight - density * 12.0F || event.getY(pointerIndex) < density * 12.0F) return;
				Message message = Message.obtain(uiHandler, 13056);
				uiHandler.sendMessageDelayed(message, 600L);
			} else if(action == 0) {
				uiHandler.removeMessages(13056);
				int dx = anchorPoint.x - dragPoint.x;
				int dy = anchorPoint.y - dragPoint.y;
				int shift;
				if(Math.abs(dx) >= Math.abs(dy)) {
					if(Math.abs(dx) < density * 40.0F) return;
					shift = dx > 0 ? 0 : 4;
				} else {
					if(Math.abs(dy) < density * 40.0F) return;
					shift = dy > 0 ? 8 : 12;
				}
				// four 4-bit swipe targets, one per direction
				int swipeTargets = prefs.getInt("cs_swipe_targets", 0);
				if(swipeTargets == 0 && shift != -1) {
					if(swipeMode == 2) {
						Toast.makeText(this, "No swipe targets set. Touch and hold empty space to edit", 0).show();
					}
					return;
				}
				int target = swipeTargets >> shift & 0xf;
				if(target == 0) return;
				runSpecialAction(-((this instanceof TabletView || prefs.getBoolean("ptl", false)) && target > 1 ? target + 2 : target));
			} else if(Math.abs(event.getX(pointerIndex) - anchorPoint.x) > density * 3.0F || Math.abs(event.getY(pointerIndex) - anchorPoint.y) > density * 3.0F) {
				uiHandler.removeMessages(13056);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean canReconnect() {
		return false;
	}

	protected void onDawDisconnected() {}

	public void onSessionChanged(int port) {}

	protected void setSessionFlag(int index, boolean enabled) {}

	protected void setWifiMode(boolean enabled) {}

	protected void setRecovering(boolean recPart2, boolean hidden) {}

	public void setSessionNames(String[] names) {}

	protected boolean attachTouchComponent(int index, MultitouchComponent component) {
		return false;
	}

	public void onValueChanged(int id, int value) {}

	protected void setCapturing(boolean capturing) {}

	void onPortChanged(int port) {}

	protected void setControlValue(int id, int value) {}

	protected Context getHostContext() {
		return this;
	}

	protected void onModeChanged(int mode) {}

	public void setChannelState(int channel, int state) {}

	protected int getLayoutMode() {
		return 2;
	}

	class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
				boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				DeviceUtils.logIfVerbose(2, ni.toString());
				if(!noConnection && ni.getState() != NetworkInfo.State.DISCONNECTED) {
					if(ni.getState() == NetworkInfo.State.CONNECTED && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
						if(System.currentTimeMillis() - lastConnectivityTime < 2000L) return;
						if(isSupportedTransport(MidiSupport.getPortType(midiInPort2))) {
							if(MidiSupport.getState(midiInPort2) < 128) {
								try {
									((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, MidiSupport.getState(midiInPort2));
								} catch (Exception e) {}
							} else if((MidiSupport.getPortType(midiInPort2) == 1 || MidiSupport.getPortType(midiInPort2) == 6) && MidiSupport.getRemoteHost(midiInPort2) != null) {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							}
						}
						if(isSupportedTransport(MidiSupport.getPortType(auxSession))) {
							if(MidiSupport.getState(auxSession) < 128) {
								try {
									((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, MidiSupport.getState(auxSession));
								} catch (Exception e) {}
							} else if((MidiSupport.getPortType(auxSession) == 1 || MidiSupport.getPortType(auxSession) == 6) && MidiSupport.getRemoteHost(auxSession) != null) {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							}
						}
						alertDialog.dismiss();
						applyImmersiveMode();
					}
				} else {

					if(System.currentTimeMillis() - lastConnectivityTime < 30000L) {
						try {
							WifiManager wm = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
							if(wm != null && !wm.isWifiEnabled()) {
								DeviceUtils.logIfVerbose(2, "Ignoring networkInfo, WIFI is disabled");
								return;
							}
						} catch (Exception e) {}
					}
					if((ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET) &&
						((isSupportedTransport(MidiSupport.getPortType(midiInPort2)) && (MidiSupport.getState(midiInPort2) == 32 || MidiSupport.getState(midiInPort2) == 64)) ||
						(isSupportedTransport(MidiSupport.getPortType(auxSession)) && (MidiSupport.getState(auxSession) == 32 || MidiSupport.getState(auxSession) == 64)))) {
						System.currentTimeMillis();
						if(isSupportedTransport(MidiSupport.getPortType(midiInPort2))) {
							try {((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, 128);} catch (Exception e) {}
						}
						if(isSupportedTransport(MidiSupport.getPortType(auxSession))) {
							try {((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, 128);} catch (Exception e) {}
						}
						showMessage("alertDialog_WIFI connection lost!");
					}
				}
			} catch (Exception e) {}
		}

		private boolean isSupportedTransport(int transport) {
			return transport <= 1 || transport == 6;
		}

	}

	protected class DawInitTask implements Runnable {

		@Override
		public void run() {
			// at most one init attempt every 5 seconds
			if (!armed && System.currentTimeMillis() - lastInitTime >= 5000) {
				if (controller == null) {
					try { Thread.sleep(100);} catch (InterruptedException iex) { ; }
				}
				if (controller == null) {
					DeviceUtils.logIfVerbose( -3,"controller is null, resetting daw");
					dawProfile = null;
					return;
				}

				try {
					lastInitTime = System.currentTimeMillis();
					if (dawProfile == null)
						return;

					if (appContext instanceof TabletView) {
						showDisplayTextDelayed(ViewIds.lowerDisplay,
								"                " + "Initializing DAW control", 5);
					} else {
						showDisplayTextDelayed(ViewIds.valueDisplay, " INIT ", 5);
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException iex) {;}
					
					armed = dawProfile.startSync();

					try {
						Thread.sleep(100);
					} catch (InterruptedException iex) {;}

					if (appContext instanceof TabletView) {

						if (getViewText(ViewIds.upperDisplay).indexOf("TouchDAW") != -1) {
							showDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
						}
						if (getViewText(ViewIds.lowerDisplay).indexOf("Initializing") != -1 ||
								getViewText(ViewIds.lowerDisplay).indexOf("np") != -1)
							showDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
					} else {
						if (getViewText(ViewIds.valueDisplay).indexOf("INIT") != -1 ||
								(armed && getViewText(ViewIds.valueDisplay).indexOf("NC") != -1))
							showDisplayTextDelayed(ViewIds.valueDisplay, "", 15);
					}
					
					if (!armed) return;
					Message m = Message.obtain();
					m.what = 288;
					uiHandler.sendMessageDelayed(m, 50);
					
					if (dawProfile.isModifierKey(8)) {
						m = Message.obtain();
						m.what = 272;
						uiHandler.sendMessageDelayed(m, 100);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    protected void mapKey(int keyCode, int action) {
        try {
            if (cmdNodes == null || layoutDocument == null) {
                String mapName = prefs.getString("midi_map", "default.xml");
                cmdNodes = getNodes(mapName, "keys/key");
                if (cmdNodes == null && mapName.equalsIgnoreCase("default.xml")) {
                    if (layoutDocument == null) {
                        layoutDocument = loadMidiMap("midi_maps", mapName, 4);
                    }
                    cmdNodes = KeyboardMapper.createKeysElement(this, layoutDocument);
                }
                keysElement = (Element) cmdNodes.item(0).getParentNode();
                ObjectTunnel.keyMap = cmdNodes;
            }
            if (keysElement.hasAttribute("active") && !keysElement.getAttribute("active").equalsIgnoreCase("true")) {
                return;
            }
            sendGamepadValue(cmdNodes, keyCode, action, -1.0F);
        } catch (Exception e) {
            DeviceUtils.logIfVerbose(3, DeviceUtils.formatStackTrace(e, 6, ""));
        }
    }

	protected boolean getBoolPref(String tag, boolean defVal) {
		try {
			return prefs.getBoolean(tag, defVal);
		} catch (Exception e) {
		}
		return defVal;
	}

	/**
	 * Posts a prefixed UI message ("alertDialog_", "nagDialog_", "progressDialog_" ...) to
	 * handleUiMessage on the main thread, after delay ms.
	 */
	protected void showMessage(final String message, int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				handleUiMessage(message);
			}
		}, delay);
	}

	/**
	 * Sends bytes that arrive on the MIDI controller input unchanged on the DAW port.
	 */
	void sendRawBytes(byte[] data) {
		try {
			controller.send(data);
		} catch (Exception e) {}
	}

	/**
	 * Shows the state of a DAW port (group 0), input (0) or output (1), on the status indicator.
	 * The controller ports (group 1) have no indicator.
	 */
	protected void updatePortStatus(int group, int direction) {
		if (group != 0) return;
		try {
			((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(direction,
					MidiSupport.getPortState(direction == 0 ? midiInPort2 : midiOutPort));
		} catch (Exception e) {}
	}

	/**
	 * Opens the connection setup again, with the given connectivity flags or, for -1, the stored ones.
	 */
	protected void showConnectionDialog(int flags) {
		if (flags != -1) connectivityFlags = flags;
		online = false;
		startSetup();
	}

	/**
	 * Sets the assignment target; -1 leaves assignment mode.
	 */
	public void setEditMode(int mode) {
		assignmentTarget = mode;
	}

	/**
	 * Switches the surface screens between the phone and the tablet layout.
	 */
	protected void toggleTabletMode() {
		setBooleanPref("ptl", !prefs.getBoolean("ptl", false));
	}

	/**
	 * Closes the DAW session of the surface.
	 */
	protected void smartDisconnect() {
		closeSession();
	}

	protected boolean supportsMidi() {
		return false;
	}

	protected boolean isSessionVisible(int seqMode) {
		return false;
	}

	protected void closeSession() {}

	protected String getDeviceName() {
		return null;
	}

	protected void notifyPort(int port, int val) {}

	protected void onStopHook() {}

	public void applyPortConfig(int offset, int[] levels, String[] labels, int channel) {}

	public void onCursorMoved(int index, int selectionMode) {}

	public void onResumeHook() {}

	public void onCounterUpdate(int ch, int value) {}

	protected void onInfoMessage(String message) {}

	public void notifyMidiEvent(int chan, int cmd, int val) {}

	public void onFaderTouch(int chan, boolean touched, int val) {}

	/**
	 * Shows the value of the parameter being edited on the value display.
	 */
	public void showEditValue(String value) {
		showDisplayText(ViewIds.valueDisplay, value);
	}

	/**
	 * Leaves the assignment editor before a new plugin or parameter page is opened.
	 */
	public void resetEditor() {
		setEditMode(-1);
	}

	/**
	 * Reads the MIDI map again after it was edited or replaced: key and gamepad bindings and the
	 * map document are parsed from the saved file on their next use.
	 */
	public void reloadMidiMap() {
		layoutDocument = null;
		cmdNodes = null;
		altNodeList = null;
	}

	/**
	 * Reads the wear commands of the MIDI map again.
	 */
	public void reloadWearMap() {
		midiMaps = loadMidiMaps();
	}

	/**
	 * Initializes the DAW profile again after its file was edited.
	 */
	public void reloadDawProfile() {
		armed = false;
		new Thread(new DawInitTask()).start();
	}

	/**
	 * The setup screen's channel test: start opens a port on the MIDI service's groups (-1 leaves
	 * that port as it is), stop closes group 0 (DAW ports) or 1 (controller ports).
	 */
	public final ChannelTester channelTester = new ChannelTester();
	/** The test ports report to the surface itself, as its own ports do (midiListener). */
	public final ChannelListener testListener = this;

	public class ChannelTester {
		public void start(int p1, int p2, int p3, int p4, ChannelListener listener) throws IOException {
			midiService.changePorts(p1, p2, p3, p4, listener);
		}

		public void stop(int group) {
			midiService.closePortGroup(group);
		}
	}

    protected void showIntroSlides() {
    	try {
		 	ViewFlipper vf = (ViewFlipper)findViewById(ViewIds.intro_flipper);
				
			vf.addView(getLayoutInflater().inflate(LayoutIds.intro_0, null));
			if(ObjectTunnel.isFree) vf.addView(getLayoutInflater().inflate(LayoutIds.intro_1, null));
			vf.addView(getLayoutInflater().inflate(LayoutIds.intro_2, null));
					
			firstRun = true;
			
			if(introFlags != 0 && introFlags < 16 || ((introFlags&16) != 0)) {
				View v;
				int h = paused ? (int)(scale*60) : screenWidth/4;
				for(int i=0; i<vf.getChildCount(); i++) {
					for(int j=0; j<((ViewGroup)vf.getChildAt(i)).getChildCount(); j++) {
						 v = ((ViewGroup)vf.getChildAt(i)).getChildAt(j);
						 
						if(v instanceof TextView) {
							((TextView)v).setTextSize(((TextView)v).getTextSize()/scale * (i==0 ? 1.6f : 1.25f));
							v.setPadding(h, 0, h, 0);
						}
					}
				}
			}
				
			vf.setVisibility(View.VISIBLE);
			Message msg = Message.obtain();
			msg.what = 8480;
			uiHandler.sendMessageDelayed(msg, 10000);
    	} catch(Exception ex) { ex.printStackTrace(); }
	}
    

	protected void setNodeList(int type, NodeList nodes, int active) throws IOException, ParserConfigurationException, SAXException {
		if(layoutDocument == null) {
			lastLoadTime = -1;
			lastLabel = "";
			layoutDocument = loadDocument(null, null);
		}
		if(type == 0) {
			cmdNodes = nodes;
		} else if(type == 1) {
			((Element)layoutDocument.getElementsByTagName("keys").item(0)).setAttribute("active", String.valueOf(active == 1));
		} else if(type == 2) {
			altNodeList = nodes;
		} else if(type == 3) {
			((Element)layoutDocument.getElementsByTagName("gamepad").item(0)).setAttribute("active", String.valueOf(active == 1));
		}
	}

    private Document loadDocument(String path, String fname) throws IOException, ParserConfigurationException, SAXException {
        return loadMidiMap(path, fname, 0);
    }

	protected void cancelHandlerMessages() {
		try {
			uiHandler.removeMessages(4);
			uiHandler.removeMessages(5);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the function key controls of the given section, creating
	 * eight default entries if there are none yet.
	 */
	protected NodeList getFunctionKeys(String section) {
		Document document = layoutDocument;
		if (document==null)
			return null;
		Element element = MidiMapIO.findChildById(document.getDocumentElement(), section, -1);
		if (element==null)
			return null;
		NodeList fkeys = element.getElementsByTagName("fkeys");
		Element fkeyElement = (Element)fkeys.item(0);
		if (fkeyElement==null)
			fkeyElement = MidiMapIO.appendElement(document, element, "fkeys");
		NodeList controlNodes = fkeyElement.getElementsByTagName("control");
		if (controlNodes==null || controlNodes.getLength()==0) {
			for (int i=0; i<8; i++)
				MidiMapIO.getOrCreateChild((Node)fkeyElement, "control", i, true).setAttribute("midi", "0x9"+String.valueOf(i)+",0x1F, 0x41");
		}
		return fkeyElement.getElementsByTagName("control");
	}

	void showSwipeTargetsDialog() {
		try {
			int layoutId = this instanceof TabletView ? LayoutIds.swipetarget_dialog_tablet : LayoutIds.swipetarget_dialog;
			
			final Dialog dialog = DeviceUtils.showButtonDialog(appContext, "Swipe Targets", layoutId, new String[] {"OK", "Cancel"}, new DialogInterface.OnClickListener[] { 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try { 
							ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)((Dialog)dialog).findViewById(ViewIds.swipetarget_top), "android.widget.Spinner");
							int swipeTargets = 0;
							// four bits per spinner selection
							for(int i=0; i<spinners.size(); i++) {
								swipeTargets |= ((Spinner)spinners.get(i)).getSelectedItemPosition() << i*4;
							}
							prefsEditor.putInt("cs_swipe_targets", swipeTargets);
							
							if(((CheckBox)((Dialog)dialog).findViewById(ViewIds.disable_swipe_edits)).isChecked()) prefsEditor.putString("swipe_nav", "1");
							
							prefsEditor.commit();	
						} catch(Exception ex) { ex.printStackTrace(); } 
					}
				}
			});
			
			int swipeTargets = prefs.getInt("cs_swipe_targets", 0);
			if(swipeTargets == 0) return; // default
			ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)dialog.findViewById(ViewIds.swipetarget_top), "android.widget.Spinner");
			for(int i=0; i<spinners.size(); i++) {
				((Spinner)spinners.get(i)).setSelection((swipeTargets >> i*4) & 0xf);
			}
		} catch(Exception ex) {}
		
	}

	protected int[] getTopViewLocation() {
		rootView = findViewById(ViewIds.top);
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			rootView.getLocationOnScreen(screenLocation);
			return screenLocation;
		} else return new int[]{0,0};

	}

	public int getRotationDegrees() {
		try {return display.getRotation();
		} catch (Exception e) {return paused ? 0 : 1;}
	}

	protected void disableMidiRelay() {
		ObjectTunnel.featureFlags |= 0x40;
		showDisabledDialog("MIDI Relay");
		try {
			midiService.setRelayEnabled(false);
			prefsEditor.putBoolean("midi_relay", false);
			prefsEditor.commit();
		} catch (Exception e) {}
	}

    protected void showSaveMapDialog(final String cnt_text) {
        try {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            android.view.View v = inflater.inflate(LayoutIds.dlg_save, null);
            final EditText file_name = (EditText) ((ViewGroup) v).findViewById(ViewIds.dlg_save_fname);
            file_name.setText(cnt_text);
            if (ObjectTunnel.isFree) {
                file_name.setFocusable(false);
                file_name.setEnabled(false);
            }
            final Dialog diag = DeviceUtils.showViewDialog(appContext, "Save MIDI map (as)", v,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (id == -2) return;
                            try {
                                boolean exported = (!((getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim())).equalsIgnoreCase((getExternalFilesDir(null) + "/midi_maps/" + cnt_text)));
                                MidiMapIO.exportDocumentWithNotice(ControlSurface.this, ObjectTunnel.getSurface().layoutDocument, (getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim()), System.currentTimeMillis() % 10 <= 2);
                                if (exported) {
                                    if (prefsEditor == null) prefsEditor = prefs.edit();
                                    prefsEditor.putString("midi_map", file_name.getText().toString().trim());
                                    prefsEditor.commit();
                                    setCapturing(true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }, 3);

            file_name.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (!ObjectTunnel.isFree && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        try {
                            boolean exported = (!((getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim())).equalsIgnoreCase((getExternalFilesDir(null) + "/midi_maps/" + cnt_text)));
                            MidiMapIO.exportDocumentWithNotice(ControlSurface.this, ObjectTunnel.getSurface().layoutDocument, (getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim()), System.currentTimeMillis() % 10 <= 2);
                            if (exported) {
                                if (prefsEditor == null) prefsEditor = prefs.edit();
                                prefsEditor.putString("midi_map", file_name.getText().toString().trim());
                                prefsEditor.commit();
                                setCapturing(true);
                            }
                            diag.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/** Shows the calibration prompt; the calibration itself happens on the alt button. */
	public void calibrate() {
		showMessage("calibrationDialog_");
		calibrating = true;
		final int fb = ViewIds.alt;
		if (this instanceof TabletView) ((TitledButton)(findViewById(ViewIds.csf_tdaw_alt))).applyState(2, 0);
		else ((de.rennotro.android.widget.ImageButton)findViewById(fb)).applyState(2, 0);
	}

	// members the sub-screens and the setup reach through ObjectTunnel, pointed at the surface's own methods

	/** A settings result is being applied to the ports. */
	protected boolean settingsPending;
	/** Cleared by the connection wizard when it finished. */
	public boolean connectionPending, portSetupPending;
	/** Time of the last USB MIDI device attach (USBListener). */
	public long lastUsbAttachTime;
	protected boolean altPressed, hexDisplay, bigTimeEnabled;
	protected Point touchPoint;
	protected int[] screenLocation = new int[2];
	int viewIndex;

	public boolean openMixer() { return canReconnect(); }
	public boolean openTransport() { return supportsMidi(); }
	protected boolean showKeyboard() { return openKeyboard(); }
	protected boolean showXYPad() { return openXyPad(); }
	public void onDoubleTap() { openBigTime(); }

	// the map commands 0..7 of the pads, in the order of EditableSubActivity.navigationTitles
	public boolean firstCommand() { return switchActivity(); }
	public boolean secondCommand() { return supportsMidi(); }
	public boolean thirdCommand() { return canReconnect(); }
	public boolean fourthCommand() { return openKeyboard(); }
	public boolean fifthCommand() { return openXyPad(); }
	public boolean sixthCommand() { return openBigTime(); }
	public boolean seventhCommand() { return openWorkshop(); }
	public boolean eighthCommand() { return openSettings(); }

	/** The DAW output port (MIDI_out); getSecondaryOutput() is the controller port (C_MIDI_out). */
	public MidiOutput getPrimaryOutput() { return midiService == null ? null : midiService.getSecondaryPort(); }
	public MidiOutput getSecondaryOutput() throws IOException { return getMidiOutput(); }
	public void resetChannel(int port) { recheckPortIndices(port); }
	public boolean dispatchGamepadEvent(MotionEvent m, KeyEvent k) { return handleGamepadEvent(m, k); }
	public void applyColors(int color1, int color2, int level, boolean force) { updateMeters(color1, color2, level, force); }
	public void updateIO(int l_id, int l_index, int r_index) { applyRemoteFlags(l_id, l_index, r_index); }
	public void shutdown() { exit(); }
	/** Lets onDestroy tear down the shared MIDI state although the setup screen is still open. */
	public void release() { destroying = true; }
	public void saveState() { saveMidiPrefs(); }
	public boolean isBluetoothAvailable() { return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH); }

	public NodeList findNodes(String map, String path, boolean reload) throws IOException, ParserConfigurationException, SAXException { return getMapNodesForced(map, path, reload); }
	public NodeList loadNodes(String map, String path) throws IOException, ParserConfigurationException, SAXException { return getMapNodes(map, path); }
	public NodeList selectNodes(String map, String path) throws IOException, ParserConfigurationException, SAXException { return getNodes(map, path); }
	public NodeList loadDefaultNodes(String map, String path) throws IOException, ParserConfigurationException, SAXException { return getNodes(map, path); }
	public NodeList getKeyNodes(String section) { return getFunctionKeys(section); }
	public void revert() { reloadMidiMap(); }
	public void storeFaderValue(int channel, int value) { ObjectTunnel.storeFaderValue(channel, value, false); }
	// prefixed UI messages (see handleUiMessage) under the names the tablet uses
	protected void showDisplayLine(String display, int timeout) { postDisplayMessage(display, timeout); }
	protected void showStatusMessage(String message) { handleUiMessage(message); }
	protected void handleCommand(String message) { showMessage(message); }
	public float getMeterMinimum() { return getCalibratedFaderZero(); }
	public String[] getCommandNames(int i) { return dawProfile.getControlNames(i); }
	public String[] getCommandNames() { return getCommandNames(0); }
	public String[] getNames(int i) { return getCommandNames(i); }
	public int getDawType() { return dawProfile.getDawType(); }
	public void writeDefaultProfile(String path) throws Exception { dawProfile.saveProfile(path); }

	/** Overscroll gesture of a channel fader: steps pages (1) or banks (2) in the sign's direction. */
	protected void onRecordModeChanged(int direction) {}
	public void onFaderGesture(int direction) { onRecordModeChanged(direction); }
	/** While calibrating, a moved channel fader gives the new fader zero. */
	protected void setFaderPosition(float f) { setUiScale(f); }

	/** A state message from the DAW (codes below 10 except display text and levels) shows the host answers. */
	public void registerActivity(int what) {
		ObjectTunnel.dawResponded = ObjectTunnel.connected = ObjectTunnel.dawConnected = ObjectTunnel.responseReceived = true;
		// startDaw filters the same codes and starts the session and the DAW init once
		startDaw(what);
	}
	/** The sub-screens pass their DAW state messages on to the surface. */
	public void notifyModeChange(int what) { registerActivity(what); }

	// hooks the surfaces override
	protected void selectChannel(int channel) {}
	protected int getInputPortFlags() { return midiInPort2; }
	protected void setLedState(int index, int state) {}
	public int getSelectedChannel() { return mode; }
	protected void setModifierState(int index, boolean state) {}
	void setCustomFaderMode(boolean enabled, int count) {}
	protected void setEncodersSwitchable(boolean switchable) {}
	protected void onPrepare() {}

	/** View ids of the page buttons (pan, eq, send, plugin, instrument, track); the phone sets them in onCreate. */
	protected int[] mapValues;
	protected int[] getPageViewIds() { return mapValues; }
	void setEncoderLabels(String[] labels) {}

    protected boolean loadUserKeys() {
        try {
            int i = 0;
            String config = prefs.getString("userkeys_cs_"+dawProfile.getDisplayName(), null);
            if(config != null) {
                String[] sconf = config.split(",");
                for(i = 0; i < gridValues[1].length; i++) {
                    gridValues[1][i] = Integer.parseInt(sconf[i]);
                    gridValues[1][i] = (gridValues[1][i] > DawProfile.buttonIdCount) ?
                                                DawProfile.indexOfControlId(gridValues[1][i]) :
                                                gridValues[1][i];
                    if(gridValues[1][i] == Integer.MAX_VALUE) gridValues[1][i] = (i+10);
                }
                return true;
            }
            for(i = 0; i < gridValues[1].length; i++)
                gridValues[1][i] = (i+10);
        } catch(Exception e) {e.printStackTrace();}
        return false;
    }

	protected void saveUserKeys() {
		try {
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefsEditor == null) prefsEditor = prefs.edit();
			
			String keys = "";
			for(int i=0; i<gridValues[1].length; i++) {
				keys = keys + String.valueOf(gridValues[1][i]) + ",";
			}
			prefsEditor.putString("userkeys_cs_" + dawProfile.getDisplayName(), keys);
			prefsEditor.commit();
		} catch(Exception ex) { ex.printStackTrace(); }
	}

	protected void enableComputerKeys() {
		ObjectTunnel.featureFlags |= 0x4000;
		showDisabledDialog("Computer keys support");
	}

    protected String getFunctionName(int id) {
        if (id >= 0 && id < DawProfile.buttonIdCount) {
            return dawProfile.getLabels()[id];
        }
        int i = 0;
        while (true) {
            int[] ids = DawProfile.controlIds;
            if (i >= ids.length) {
                return "";
            }
            if (id == ids[i]) {
                break;
            }
            i++;
        }
        return dawProfile.getLabels()[i];
    }

    /* translates a button ID into the local CSF representation */
    protected boolean dispatchMapping(int id, int val) {
        for (int i = 0; i < gridValues[0].length; i++) {
            if (id == gridValues[0][i]) {
                if (gridValues[1][i] <= 0 && gridValues[1][i] >= -8) {
                    if (val != 0 && gridValues[1][i] != 0) {
                        runSpecialAction(gridValues[1][i]);
                    }
                } else {

                    if (gridValues[1][i] >= DawProfile.buttonIdCount) {
                        gridValues[1][i] = DawProfile.indexOfControlId(gridValues[1][i]);
                    }

                    if (gridValues[1][i] == Integer.MAX_VALUE) {
                        gridValues[1][i] = i + 10;
                    }
                    int cub = DawProfile.controlIds[gridValues[1][i]];
                    if (dawProfile != null && dawProfile.handleButtonEvent(cub, val, false, false)) {
                        return true;
                    }
                    sendCsfCommand(cub, val);
                }
                return true;
            }
        }
        return false;
    }

	protected void postDisplayMessage(String display, int timeout) {
		uiHandler.removeMessages(0x0080);
		Message msg = Message.obtain();
		msg.what = 0x0080;
		Bundle b = new Bundle();
		b.clear();
		b.putString("display", display);
		msg.setData(b);
		uiHandler.sendMessageDelayed(msg, timeout);
	}

	// Names the DAW profiles call
	public void setPage(int page) { setMode(page); }
	public int getPage() { return getMode(); }
	public void setPendingPage(int page) { setSubState(page); }
	public int getPendingPage() { return getSubState(); }
	public void updateButton(int id, int style, int state) { handleKey(id, style, state); }
	public void setDisplayText(int viewID, CharSequence s) { showDisplayText(viewID, s); }
	public void clearDisplay(int viewID) { showDisplayText(viewID, ""); }
	public int getStateColor(int index) { return getSkinColor(index); }
	public boolean isFeatureAvailable(String info, int type) { return checkFreeVersion(info, type); }
	public boolean acceptPageKey(int entry, int layoutMode) { return checkEditorAccess(entry, layoutMode); }
	public void setRowText(int row, String text, int index) { setLabels(row, text, index); }
	public String[] getRowItems(int row) { return getLabelRow(row); }
	public int getSelectedControl() { return getLastSelected(); }
	public int getActiveIndex() { return getLastSelected(); }
	public int getActiveControl() { return defaultChannelB; }
	public void setActiveControl(int control) { defaultChannelB = control; }
	public Encoder getChannelLabel(int channel) { return getEncoder2(channel); }
	public boolean isViewShown(int flag) { return getChannelFlag(flag); }
	public boolean isOptionSet(int flag) { return getChannelFlag(flag); }
	public void selectChannel(int channel, boolean select) { setSessionFlag(channel, select); }
	public void setSessionEnabled(int channel, boolean select) { setSessionFlag(channel, select); }
	public void onSwipeResult(int channel) { selectChannel(channel); }
	public void handleTermination() { onResumeHook(); }
}
