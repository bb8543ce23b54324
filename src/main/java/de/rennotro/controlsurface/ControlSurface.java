package de.rennotro.controlsurface;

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

public class ControlSurface extends MIDIActivity implements ChannelListener, StateListener, DeviceCallback, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener {

    class DataReceiver implements MidiEventListener {

        @Override
        public void onData(int source, int type, byte[] data, long timeStamp) {
            // Every event from the controller input is forwarded unchanged as raw bytes,
            // regardless of source, type or timestamp.
            ControlSurface.this.sendRawBytes(data);
        }
    }

	public static final String[] SOFT_KEY_LABELS = {"",	"Select",	"V-Sel.",	"Insert",	"V-Sel.",	"Auto",	"Plugin",	"Locator",	"< Page",	"Page >",	"Ins./Par."
	};
	protected static final String[] ICON_LABELS = {"=========", "\uf142 \uf142", "\uf1de", "\uf04b \uf04c", "|||||", "\uf05b",
		"00:00", "\u26d2", "\uf013"
	};

	protected boolean keepSession, hidden, busy, busy2, visible, destroying, paused, mixerReady,
	firstRun, dialogShown, online, connected, cMidiEnabled, cMidiMode, configured, autoStart, armed, dawConnected,
		autoConnect, inverted, menuVisible, awaitingServer, calibrating, inMapping, bypassed,
		connectivity, inConnect, tokenBuild, playDemos, waitForPlay, dawInitPending, firstRun2, active, wantPlayPause,
		enabled, encoderMode2;
	protected boolean midiOutEnabled = true;
	protected boolean autoConnectTo = true;

	protected int observedHash, mode, lastLevel, delayedSent, midiInPort, midiOutPort, cMidiInPort, cMidiOutPort,
	curPortFlags, lastValueA, lastValueB, currentVersion, appVersionCode, bankIndex, faderIndex, bankIndex2, hitIndex,
	lastSession, alertState, auxSession, midiInPort2, sequencerMode, depth, selectedOptionIndex, pressedMask, buttonLockMask,
	optionIndex, cMidiInDevice, ignorePortChange, touchBurst;
	protected int currentMode = 0x00ca;
	protected int defaultChannelA = -1;
	protected int defaultChannelB = -1;
	protected int channelIndex = 3;
	protected int portSlots = 14;
	protected int bank = 0;
	protected int defaultTrack = 13;
	protected int encoderClickAction = -1;
	protected int encoder2ActionLeft = -1;
	protected int encoder2ActionRight = -1;

	protected long lastPollTime, lastChangeTime, lastBackPressMillis, pollStamp, lastChannelToggle,
	lastConnectivityTime, longWaitTime, keyDownTime, lastDisplayReset, lastEventTime;
	private long lastSendTime;

	protected Display display;
	protected float scale = 1.0F;
	protected float valueRange = 102.4F;
	protected float touchScale;
	protected String dnsErrorMessage;
	protected String lastLabel = "";

	protected Dialog currentDialog, contextMenuDialog;
	protected NavCross navCross;
	protected MultitouchComponent touchComponent;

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
	protected String[][] channelNames;
	protected int[] channelValues, statusValues, jogValues, faderValues, knobValues, buttonStates, ledStates;
	protected int[][] gridValues;
	private byte[][] midiMaps;

	protected Document layoutDocument;
	private NodeList cmdNodes;
	private Element rootElement, keysElement;
    protected View rootView;
    protected TextView statusText;
	protected Point touchStart, touchEnd;
	protected Point displaySize;
	protected Point screenSize;

    protected Encoder[] encoders;
	protected MultitouchComponent[] multitouchSlots;

	protected PowerManager.WakeLock wakeLock;

	protected MIDIService midiService;
	protected ChannelListener midiListener;
	protected ServiceConnection serviceConnection;
	protected DawProfile dawProfile;
	protected DawcDevice controller;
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

	private ConnectivityReceiver connectivityReceiver;
	private ConnectionWizard connectPicker;
	protected MmcSender mmcSender;
	protected MidiPortManager portManager;

	int connectTrial;
	private int lastMidiOut;
	int mode2, introFlags, userLevel, currentPage, touchCount;
	private NodeList presetNodes;


	public ControlSurface() {
		String[] emptyNames = {"", "", "", "", "", "", "", ""};
		versionLabel = "000.00.00.000";
		nullLabel = "NC";
		channelNames = new String[2][8];
		channelValues = new int[16];
		statusValues = new int[5];
		jogValues = new int[2];
		ledStates = new int[16];
		// The first two rows hold the same eight F-key ids, and the third row starts at zero.
		gridValues = new int[][] {
			new int[] {ControlIds.csf_f1, ControlIds.csf_f2, ControlIds.csf_f3, ControlIds.csf_f4, ControlIds.csf_f5, ControlIds.csf_f6, ControlIds.csf_f7, ControlIds.csf_f8 },
			new int[] {ControlIds.csf_f1, ControlIds.csf_f2, ControlIds.csf_f3, ControlIds.csf_f4, ControlIds.csf_f5, ControlIds.csf_f6, ControlIds.csf_f7, ControlIds.csf_f8 },
			new int[] {0,0,0,0,0,0,0,0 },
		};
		int[][] pairTable = new int[24][2];
		int[][] tripleTable = new int[24][3];
		displaySize = new Point();
		screenSize = new Point();
		encoders = new Encoder[8];
		multitouchSlots = new MultitouchComponent[10];
		// connectTrial starts at 5, and lastMidiOut uses -1 to mean no output has been used yet.
		connectTrial = 5;
		lastMidiOut = -1;
	}

	/**
	 * Stores the UIDs of the MIDI ports in use in the preferences.
	 */
	private void saveMidiPrefs() {
		if(prefsEditor == null) return;

		try {
			prefsEditor.remove("padStates");
		}catch(Exception e) {}

		int[] uids = new int[] {
				midiInPort, midiOutPort, cMidiInPort, cMidiOutPort
		};
		// A slot that resolves to -1 is skipped, so the previously stored preference for that port
		// is kept rather than cleared.
		uids = MidiSupport.getPortUIDs(14, uids);
		if(uids[0] != -1)
			prefsEditor.putString("MIDI_in", String.valueOf(uids[0]));
		if(uids[1] != -1)
			prefsEditor.putString("MIDI_out", String.valueOf(uids[1]));
		if(uids[2] != -1)
			prefsEditor.putString("C_MIDI_in", String.valueOf(uids[2]));
		if(uids[3] != -1)
			prefsEditor.putString("C_MIDI_out", String.valueOf(uids[3]));
		// commit() writes synchronously, so the UIDs are persisted before this method returns.
		prefsEditor.commit();
	}

	private void closeActivity() {

		// When the current activity is a MIDISubActivity, that activity refreshes its own system
		// UI. Otherwise this activity reapplies immersive mode.
		Activity act = ObjectTunnel.activity;
		try {
			if(act != null && act instanceof MIDISubActivity)
				((MIDISubActivity)act).updateSystemUi();
			else
				applyImmersiveMode();
		}catch(Exception e) {}

	}

	private void showErrorDialog() {
		// The enabled flag lets only the first call schedule a dialog. Later calls return here.
		if(enabled)return;
		enabled = true;
		// The dialog is posted with a 200 ms delay on the UI handler. Any earlier alert is
		// dismissed first, so only one error box is shown.
		this.uiHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					alertDialog.dismiss();
				}catch(Exception e) {}
				try {
					// A positive flag value with bit 0 clear builds a port-open message, but only
					// when a controller exists.
					if(curPortFlags > 0 && (curPortFlags & 1) == 0) {
						if(controller == null) return;
						dnsErrorMessage = "Could not open MIDI port: \n"+dnsErrorMessage+" ("+curPortFlags+")\nCheck your preferences and network settings";
					} else {
						// With zero flags, "Invalid channel" errors are suppressed.
						if(curPortFlags == 0 && dnsErrorMessage.indexOf("Invalid channel") != -1)
							return;
						// Any flag value that has one of the 0x80020000 bits set is also
						// suppressed, and so are negative values.
						if((curPortFlags & 0x80020000) != 0)
							return;
					}
					Logger.log(1,"postError: "+curPortFlags+"\n"+dnsErrorMessage);

					AlertDialog.Builder errorDialog = new AlertDialog.Builder(appContext);
					errorDialog.setTitle("TouchDAW");
					errorDialog.setMessage(dnsErrorMessage);
					errorDialog.setCancelable(false);
					errorDialog.setPositiveButton("OK", null);
					alertDialog = errorDialog.show();
				}catch(Exception ee) {
				}
			}
		}, 200);
	}

	@SuppressLint("NewApi")
	private void applyDefaultMidiConfig() {
		try {
			Logger.log(1,"setting default MIDI cfg. On reset: "+active);
			MidiSupport.initialize(getApplication(), true);
			String ip = Logger.getIpAddress(-1, false);
			String subIp = ip.substring(ip.lastIndexOf(".")+1);
			String netLabel = null;

			// An active reset tears down MidiSupport before the ports are reconfigured. Failures
			// there are ignored so that the defaults still get applied.
			if(active) {
				try {
					MidiSupport.reset();
				}catch(Exception any) {}

			}

			// Port slot 14 is reset on the second first-run flag or on an active reset, the same
			// 14 slots used for the UID lookup in saveMidiPrefs.
			if(firstRun2 || active)
				MidiSupport.resetPort(14);

			// When the address is unknown, netLabel stays null and the RTP and WS ports 2, 3, 12
			// and 13 keep whatever names they had.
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
			MidiSupport.setMode(2, 1);
			MidiSupport.setHost(2, null);


			MidiSupport.setMode(3, 1);
			if(netLabel != null)
                MidiSupport.setName(3, netLabel+"RTP 2");
			MidiSupport.setHost(3, null);

            MidiSupport.setName(0, "Multicast Out (ipMIDI 1)");
            MidiSupport.setName(1, "Multicast In (ipMIDI 2)");
            MidiSupport.setName(4, "Multicast Out2 (ipMIDI 3)");
			MidiSupport.setMode(4, 0);
			MidiSupport.setHost(4, "225.0.0.37");
			MidiSupport.setPort(4, 21930);


            MidiSupport.setName(5, "Multicast In2 (ipMIDI 4)");
            MidiSupport.setMode(5, 0);
            MidiSupport.setHost(5, "225.0.0.37");

			// Modes 6 to 8 can throw SecurityException. Slots 6 and 7 keep their previous mode in
			// that case, while slot 8 falls back to mode 0.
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


			// On API 23 and above the value becomes 347, which is 283 with 0x40 added.
			int midiFlags = 283;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				midiFlags = 347;

			// API 12 to 22 also sets 0x20 and records that in the "nmjFlags6" preference.
			if( (android.os.Build.VERSION.SDK_INT >= 12) && (android.os.Build.VERSION.SDK_INT < 23) ) {
				getPrefsEditor().putBoolean("nmjFlags6", true);
				midiFlags |= 0x20;
			}

			// Slot -1 applies these flags globally rather than to a single port.
			MidiSupport.setFlags(-1, midiFlags);


		}catch(Exception any) {
			any.printStackTrace();
		}
	}

	/**
	 * Upgrades the layout document to the current version, returns whether it was changed.
	 */
	private boolean upgradeXml() {

		boolean changed = false;
		int inVersion = -1;
		if(layoutDocument.getDocumentElement().hasAttribute("version")) {
			try {
				inVersion = Integer.parseInt(layoutDocument.getDocumentElement().getAttribute("version"));
			}catch(Exception e) {
				inVersion = -1;
			}
			// An unparsable version counts as -1 and is upgraded. An equal or newer version
			// returns early without touching anything.
			if(inVersion >= currentVersion) return false;
		} else {
			layoutDocument.getDocumentElement().setAttribute("version", String.valueOf(currentVersion));
			changed = true;
		}
		Logger.log(1,"updating xml "+inVersion+" -> "+currentVersion);
		// Older layouts used "overlay" and "sliders" elements. Both are renamed to "controller".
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


		final String[] sections = new String[] {"keys", "gamepad"};
		for(int i= 0; i<sections.length; i++) {
			// Index 0 processes the "keys" section with "key" children, and index 1 processes
			// "gamepad" with "gpc" children. Only the first section element of each kind is
			// examined.
			nodes = layoutDocument.getDocumentElement().getElementsByTagName(i == 0 ? "keys" : "gamepad");
			if(nodes == null || nodes.getLength() == 0)
				continue;
			Element keysNode = (Element)nodes.item(0);
			nodes = keysNode.getElementsByTagName(i == 0 ? "key" : "gpc");
			boolean pre10 = false;
	
			// A section counts as legacy as soon as one cmd exceeds 0x78. Non-numeric cmd values
			// are ignored for this test.
			for(int j = 0; j<nodes.getLength() && !pre10; j++) {
				try {
					pre10 = Integer.parseInt(((Element)nodes.item(j)).getAttribute("cmd")) > 0x78;
				}catch(NumberFormatException e) {
				}
			}
			// Sections whose ids are all 0x78 or lower are left unchanged and do not set changed.
			if(!pre10) continue; // no legacy command ids

			for(int j = 0; j<nodes.getLength(); j++) {
				try {
					Element n = (Element)nodes.item(j);
					int cmd = Integer.parseInt(n.getAttribute("cmd"));
					// Legacy ids up to 0x8F carry the column in the low nibble and the row in the
					// high nibble, flattened as column*5+row. For example 0x23 maps to
					// MIDI_CMD_BASE + 3*5 + 2 = MIDI_CMD_BASE + 17.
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
			// Any section that went through remapping reports a change, even if no attribute
			// actually differed.
			changed = true;
		}
			
		return changed;
	}

}
