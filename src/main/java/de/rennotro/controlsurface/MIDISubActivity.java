/*
 * Base activity for the control screens. It binds MIDIService, opens the controller MIDI ports and
 * hands the service's connector and the DawProfile to the screen. It routes touches, keys, gamepad
 * hats and accelerometer readings to views, to the profile and bank controller, or to swipe-driven
 * screen switching. onCreate reads preferences and display size and creates the UiMessageHandler;
 * onResume loads the skin and binds the service; the service callback opens ports and calls
 * connectToService; onPause unbinds and drops pending messages and sensors. State is shared
 * through ObjectTunnel statics, and subclasses fill in the empty hook methods.
 */
package de.rennotro.controlsurface;
import de.rennotro.cs.DrawableIds;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.rennotro.android.widget.MenuButton;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.skin.Skin;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.nmj.ChannelUnavailableException;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.DeviceInfo;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.StateListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Several methods cast this activity to one screen class by mode: Mixer for 2, KeyboardActivity
 * for 3, XYPadActivity for 4 and WorkshopActivity for 6, plus BigTime in the timecode helpers.
 * Every such cast sits inside a try block, so on any other screen the ClassCastException is caught
 * and the call has no effect.
 */
public class MIDISubActivity extends MIDIActivity
		implements ChannelListener,
			StateListener, ScaleTables, SensorEventListener {
	/**
	 * Receives the document picked under request 16433 in onActivityResult: flag is that request
	 * code, key the file's display name and ios the opened stream.
	 */
	public interface StreamCallback { void onDataReady(int flag, String key, InputStream ios); }
	/** Receives the result of the next activity started through EditableSubActivity.startForResult. */
	public interface ResultListener { void onActivityResult(int requestCode, int resultCode, Intent data); }

	/**
	 * Registered on ccInput by connectToService. A message whose first byte is 0xF0 is first
	 * offered to sendResponse; when the MIDI map yields a reply, that reply is sent and the
	 * message goes no further, otherwise it reaches onMidiData. Exceptions, including one from an
	 * empty data array, are printed so the port keeps delivering later messages.
	 */
	class MidiReceiver2 implements MidiEventListener {
		@Override
		public void midiReceived(int port, int devId, byte[] data, long msdelay){
			try {
			    if((data[0] & 0xff) == 0xf0 && sendResponse(data)) return;
				onMidiData(port, devId, data, msdelay);
			} catch(Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Relay setting last pushed to the service. updateMidiRelay compares the midi_relay preference
	 * against it, so setRelay runs only when the preference changed; being static, it carries over
	 * between screen instances.
	 */
	protected static boolean debugEnabled;
	/**
	 * Indexed by mode to prefix per-screen preference keys; for example mode 2 reads and writes
	 * "mix_swipe_targets". Index 0 belongs to no screen.
	 */
	static final String [] modeCodes = new String[] {"", "tp", "mix", "kb", "xy", "bt", "ws"};
	/**
	 * Template that findResponse compares incoming MIDI with, through matchesTemplate.
	 */
	protected static final byte[] identityRequest = new byte[] { (byte)240, (byte)126, (byte)127, (byte)6, (byte)1, (byte)247};
	/**
	 * Filled from ObjectTunnel.getAccentColors. Slots 8 and 9 are the off and on colours of
	 * buttons, and updateChannelValues rewrites slots 3, 4, 9 and 15.
	 */
	protected int[] accentColors;
	/**
	 * Set in onCreate from the layout code; when true, isPtlEnabled answers true and handleSwipe
	 * shifts swipe actions above 1 by two.
	 */
	protected boolean isCompactLayout;
	/**
	 * While set, the next showMenu call only clears it and drops the edit preference, and
	 * handleSwipe ignores gestures on EditableSubActivity screens.
	 */
	protected boolean awaitingMenuClose;
	protected boolean relayEnabled;
	protected NodeList xmlNodes;
	protected Element xmlElement;
	protected byte[] pendingBytes;
	protected int[] barHeights;
	protected Document mapDocument;
	protected Point screenSize;
	protected int[][] padGrid;
	protected int[][] channelMaps;
	protected Typeface typeface;
	protected Display display;
	protected MultitouchComponent multitouch;
	/**
	 * Connector taken from the service in connectToService. It stays null until then, and
	 * handleCsfKey and getCsfCode return early without it.
	 */
	DawcDevice bankController;
	private HorizontalScrollView scrollView;
	/**
	 * Profile for the selected DAW type. setDeviceType replaces it when the type changes, and
	 * handleKey offers button events to it before handleCsfKey.
	 */
	protected DawProfile controller;
	protected Dialog menuDialog;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected byte[][] messageFlags;
	protected String[] storedNames;
	protected byte[][] messageBytes;
	/**
	 * Popup currently on screen. Each popup's dismiss listener clears it, and
	 * onConfigurationChanged dismisses it and reopens a panel after the resize.
	 */
	protected PadPopup activePopup;
	/**
	 * Timestamp of the last accelerometer sample that onSensorChanged accepted; 0 means none yet.
	 */
	protected long frameTime;
	protected long startTime;
	protected Handler handler;
	protected long lastUpdateTime;
	protected SensorManager sensorManager;
	protected int screenWidth;
	/**
	 * Created by addMusicListener. Each listener gets the smoothed accelerometer value from
	 * onSensorChanged, and onPause empties the vector.
	 */
	protected Vector<PositionListener> musicListeners;
	protected int screenHeight;
	protected Context context;
	protected int rowCount;
	protected ServiceConnection serviceConnection;
	protected int buttonCount;
	protected MIDIService midiService;
	protected int ccChannel;
	protected MidiInput nmjPort;
	public int mode;
	protected MidiEventListener midiListener;
	protected ChannelListener channelListener;
	protected Dialog dialog2;
	protected int patchIndex;
	protected Dialog infoDialog;
	protected int bankIndex;
	protected Skin skin;
	protected long lastSendTime;
	protected long lastReceiveTime;
	protected boolean mpeEnabled;
	int sensorRate;
	protected boolean isResumed;
	/**
	 * True while a connection error or demo notice dialog is showing; the dialog's OK button
	 * clears it.
	 */
	protected boolean connectionError;
	StreamCallback streamCallback;
	protected boolean ccDialogOpen;
	protected MidiOutput deviceOutput;
	protected boolean exOnly;
	protected float density;
	protected int pressure;
	/**
	 * True when the screen was taller than wide in onCreate. It selects the accelerometer axis,
	 * limits forced immersive mode in big time to landscape, and is the rotation fallback in
	 * currentRotation.
	 */
	protected boolean channelModeCC;
	/**
	 * Key of the controller input port from getPortKey, while cMidiOutPort holds the output's port
	 * id; onActivityResult compares both with the C_MIDI_IN and C_MIDI_OUT extras to decide which
	 * ports to reopen.
	 */
	protected int cMidiInPort;
	protected boolean funcKey;
	protected int cMidiOutPort;
	protected boolean computerKeys;
	/**
	 * Read from the MIDI_in preference in onCreate. postRingArray then uses it as the write index
	 * into ccIds, wrapping to 0.
	 */
	protected int midiInPort;
	protected boolean xyOverlay;
	protected int storedSensitivity;
	/**
	 * Set once ccOutput.send throws NetworkOnMainThreadException; from then on sendBytes uses
	 * sendInBackground.
	 */
	protected boolean helpShown;
	/**
	 * Layout code from DeviceUtils.computeLayoutCode; onCreate derives isCompactLayout from it.
	 */
	protected int cellWidth;
	protected boolean needsRefresh;
	/**
	 * Edge state of the mixer's scroll strip, written by scrollTouch: -1 when a touch began at the
	 * left end, 1 at the right end, 0 otherwise. scrollOnTouch turns -1 or 1 into onItemSelected
	 * on release.
	 */
	protected int cellHeight;
	protected boolean loggingEnabled;
	protected boolean isFreeVersion;
	protected boolean isInfoAvailable;
	protected boolean isTimecodeAvailable;
	protected boolean isSysExAvailable;
	private String[] modeNames = new String[] {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	private String[] labels = new String[] {"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};
	protected String[] menuTitles = new String[] {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
	protected String[] menuIcons = new String[] {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e", "\uf013", "\uf0dc", "\uf20a"};
	protected int[] locationBuffer = new int[2];
	/**
	 * First of four touch thresholds: the smallest and largest pressure and the smallest and
	 * largest touch size, in that order. onCreate restores them from the comma list "ttp",
	 * trackPressure widens them, and saveTouchThresholds writes them back. The MAX_VALUE and
	 * MIN_VALUE starting values let the first real sample replace them.
	 */
	protected float bestDistance = Float.MAX_VALUE;
	protected float maxPressure = Float.MIN_VALUE;
	protected float maxTouchY = Float.MAX_VALUE;
	protected float maxScale = Float.MIN_VALUE;
	protected int[] locationBuffer2 = new int[2];
	/**
	 * 32-row ring of two-int records that postRingArray fills for message types 1, 2 and 6;
	 * pressure is its write index.
	 */
	private int [][] channelTable = new int [0x20][2];
	/**
	 * 40-row ring of three-int records for message types 0 and 8, written at index midiInPort.
	 */
	private int [][] ccIds = new int [0x28][3];
	/**
	 * Row 0 holds the F1 to F8 view ids. Row 1 holds the function assigned to each key: a negative
	 * screen action or a control index, overwritten by loadUserKeys. Row 2 holds the last value
	 * setButtonValue reported for the key.
	 */
	protected int[][] keyMap = new int[][] {{ViewIds.csf_f1,ViewIds.csf_f2,ViewIds.csf_f3,ViewIds.csf_f4,ViewIds.csf_f5,ViewIds.csf_f6,ViewIds.csf_f7,ViewIds.csf_f8},
												{ViewIds.csf_f1,ViewIds.csf_f2,ViewIds.csf_f3,ViewIds.csf_f4,ViewIds.csf_f5,ViewIds.csf_f6,ViewIds.csf_f7,ViewIds.csf_f8},
												{0,0,0,0,0,0,0,0}};
	/**
	 * Touch capture slots indexed by pointer id (0 to 11). The component a pointer went down on
	 * keeps getting that pointer's moves and release, even after the finger leaves it.
	 */
	protected TouchFilter[] buttons = new TouchFilter[12];
	protected String[] functionKeyNames = new String[] {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"};
	protected int itemLimit = 13;
	/**
	 * -1 outside key assignment. Any other value makes showMenu end the assignment, and makes key
	 * and swipe handling step aside.
	 */
	protected int activeKeyGroup = -1;
	protected boolean hexDisplay = true;
	protected boolean alertShowing = false;
	protected String statusText = "";
	protected Point touchPoint = new Point();
	protected Point lastTouchPoint = new Point();
	/**
	 * Ten empty byte-array vectors, created in onCreate.
	 */
	protected Vector[] messageQueues = new Vector[10];
	long lastEventTime = 0L;
	/**
	 * Last eight accelerometer positions, oldest first; onSensorChanged averages them.
	 */
	float[] accelHistory = new float[8];
	private boolean showMessages = false;
	protected ResultListener resultListener;

	protected MidiInput ccInput;
	protected MidiOutput ccOutput;
	/**
	 * compact is set in onCreate for tall, dense screens and narrows popup buttons. dragging
	 * mirrors the reconnect preference. thresholdsChanged marks touch thresholds not yet saved.
	 */
	protected boolean compact, dragging, isChromebook, thresholdsChanged;
	/**
	 * DAW type read from the sequencer preference in onResume. setDeviceType updates it, and the
	 * connection mode and transport popup icons depend on it.
	 */
	protected int sequencerMode;
	/**
	 * Position of the last ACTION_DOWN, in the coordinates produced by dispatchTouchEvent's
	 * offset. onResume sets it to (-1, -1), so handleSwipe ignores input until the next down.
	 */
	protected Point currentPoint = new Point();
	protected Dialog dialog;
    /**
     * Screen mode numbers, feature flag bits and handler message codes, compared with mode,
     * ObjectTunnel.featureFlags and Message.what respectively.
     */
    protected final static int KBD_EDIT = 1,
            MIX_MODE = 2,
            BIG_TIME = 5,
            MIDI_FB = 1024,
            TC_MODE = 2048,
            T_MENU = 65574;
    /**
     * Bit set of d-pad directions held through a gamepad hat: 1 left, 2 right, 4 up, 8 down. It
     * lets a centred hat release exactly the keys that were pressed.
     */
    int counter;
    /**
     * Written with the position of ACTION_UP; handleSwipe subtracts it from currentPoint to get
     * the swipe vector.
     */
    protected Point downPoint = new Point();
    protected String midiMapPath;
    protected boolean touchFlag;
	protected boolean flagX;
	protected long lastInputTime;
	/**
	 * Message code 0x3300, which is 13056. handleSwipe posts it 600 ms after a touch on empty
	 * space; if not cancelled, UiMessageHandler opens the swipe target dialog.
	 */
	private static final int SWIPE_TIMEOUT = 0x3300;
    /**
     * Ids that findViewAt tests after those in channelMaps[0].
     */
    protected int[] extraViewIds;
    /**
     * Set by setEditMode; while true, setButtonValue records values without redrawing the key
     * buttons.
     */
    protected boolean editMode;
	protected boolean flagZ;

	/**
	 * Mixer-mode release handler for the horizontal channel strip. The scroll view is looked up
	 * lazily because onConfigurationChanged drops the cached reference. It returns false when no
	 * pointer lies inside the strip, so the caller goes on to swipe handling.
	 */
	private boolean scrollOnTouch(MotionEvent event) {
		if(scrollView == null) scrollView = findViewById(ViewIds.m_scroll);
		// check if event occurred on scrollable layout
		if(TouchUtils.findPointerInView(scrollView, event) >= 0){
			// An edge state left by scrollTouch becomes a page step. For example, a drag of at
			// least 20 dp that began with the strip at its left end arrives here with -1 and calls
			// onItemSelected(-1).
			if(cellHeight == -1) onItemSelected(-1);
			else if(cellHeight == 1) onItemSelected(1);
			// Cleared so the same edge state is not reported on the next release.
			cellHeight = 0;
			return scrollView.onTouchEvent(event) ;
		}
		return false;
	}

    /**
     * Builds the utility dialog: a channel spinner, two output checkboxes and a toggle that pages
     * four action buttons through twelve actions. Each click sends its message to the chosen
     * outputs.
     */
    protected void showGlobalMidiDialog(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle("Global MIDI Utilities");
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(16, 0, 16, 0);
			LinearLayout optionLayout = new LinearLayout(context);
			optionLayout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.16f);
			LinearLayout.LayoutParams llpro = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.255f);
			LinearLayout.LayoutParams spinlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.19f);
			LinearLayout tmpLayout1 = new LinearLayout(context);
			tmpLayout1.setPadding(0, 12, 0, 8);
			// The spinner position, 0 for Ch1 up to 15 for C16, becomes the MIDI channel nibble.
			final Spinner spinner = new Spinner(context);
			String[] lst = new String[] {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "Ch9", "C10", "C11", "C12", "C13", "C14", "C15", "C16"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lst);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setBackgroundResource(android.R.drawable.btn_default);
			if(Build.VERSION.SDK_INT >= 21){
				spinner.setBackgroundTintList(ColorStateList.valueOf(0xff555555));
			}
			tmpLayout1.addView(spinner);
			optionLayout.addView(tmpLayout1, spinlp);
			final CheckBox out1  = new CheckBox(context);
			out1.setText(" Out 1 ");
			optionLayout.addView(out1, llpro);
			final CheckBox out2  = new CheckBox(context);
			// Out 2, the secondary output, is preselected, while Out 1 starts unchecked.
			out2.setChecked(true);
			out2.setText(" Out 2 ");
			optionLayout.addView(out2, llpro);
			// One-element array so the toggle's and buttons' anonymous listeners can share and
			// change the page offset.
			final int[] offset = new int[] {0};
			// Labels match the entries of msgs by index. The null entry in msgs selects the
			// brute-force path in the click handler.
			String[] nth = new String[] {"All Sounds Off", "Reset All Controllers", "All Notes Off (CC)", "All Notes Off (Brute Force)", "Omni off", "Omni on", "Mono on", "Poly on", "Local Control On", "Local Control Off", "Tune Request", "Reset"};
			byte[][] msgs = new byte[][] {{(byte)0xB0, (byte)120, (byte)0}, {(byte)0xB0, (byte)121, (byte)0}, {(byte)0xB0, (byte)123, (byte)0}, null, {(byte)0xB0, (byte)124, (byte)0}, {(byte)0xB0, (byte)125, (byte)0}, {(byte)0xB0, (byte)126, (byte)0}, {(byte)0xB0, (byte)127, (byte)0}, {(byte)0xB0, (byte)122, (byte)127}, {(byte)0xB0, (byte)122, (byte)0}, {(byte)0xF6}, {(byte)0xFF}};
			final Button[] btns= new  Button[4];
			Button toggle = new Button(context);
			if(Build.VERSION.SDK_INT < 23){
				toggle.setText("  ▶  ");
			}else {
				toggle.setText("  ▶\uFE0E  ");
			}
			final Button[] ref = btns;
			final String[] nth2= nth;
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pages go 0, 4, 8 and then wrap, since 8 + 4 = 12 exceeds 8; three pages of
					// four cover all twelve labels.
					offset[0] += 4;
					if(offset[0] > 8) offset[0] = 0;
					for(int i = 0; i < 4; i++) ref[i].setText(nth2[offset[0]+i]);
				}
			});
			LinearLayout tmpLayout = new LinearLayout(context);
			tmpLayout.setPadding(0,8,0,8);
			tmpLayout.addView(toggle, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			optionLayout.addView(tmpLayout, llp2);
			container.addView(optionLayout);
			// Four buttons are reused for every page: each click reads offset[0] + ind, so the
			// same button sends a different message after paging.
			for(int i = 0; i < 4; i++){
				Button btn = new Button(context);
				btn.setText(nth[i]);
				final int ind = i;
				final byte[][] msgs2= msgs;
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The secondary output is fetched on each click, so a port change
							// takes effect without rebuilding the dialog.
							MidiOutput hw =  ObjectTunnel.getMain().getSecondaryOutput();
							if (msgs2[offset[0] + ind] != null) {
								// Channel messages get the spinner's channel in their low nibble.
								// For example, with C3 chosen (position 2), 0xB0 becomes 0xB2.
								// Masking with 0xF0 first means a value stored by an earlier click
								// is replaced, not combined. Messages whose high nibble is 0xF are
								// sent unchanged.
								if ((msgs2[offset[0] + ind][0] & 0xF0) != 0xF0)
									msgs2[offset[0] + ind][0] = (byte) ((msgs2[offset[0] + ind][0] & 0xF0) | spinner.getSelectedItemPosition());
								if (out1.isChecked())
									ObjectTunnel.getPrimaryOutput().send(msgs2[offset[0] + ind]);
								if (out2.isChecked()) hw.send(msgs2[offset[0] + ind]);
							} else {
								// running status note-ons with zero velocity for all 128 notes
								byte[] allOff = new byte[257];
								for (int i = 0; i < 128; i++) allOff[2*i+1] = (byte) i;
								byte[] noteOff = new byte[]{(byte) 0x90, 0, 0};
								if (out1.isChecked() && ObjectTunnel.getPrimaryOutput() != null) {
									// Ports without bit 0x10000 in their id get the whole 257-byte
									// block once per channel, 16 sends in all. Other ports get 16
									// × 128 = 2048 separate three-byte messages.
									if ((ObjectTunnel.getPrimaryOutput().getPortId() & 0x10000) == 0) {
										for (int i = 0; i < 16; i++) {
											allOff[0] = (byte) (0x90 | i);
											ObjectTunnel.getPrimaryOutput().send(allOff);
										}
									} else {
										for (int i = 0; i < 16; i++)
											for (int j = 0; j < 128; j++) {
												noteOff[0] = (byte) ((0x90 | i));
												noteOff[1] = (byte) j;
												ObjectTunnel.getPrimaryOutput().send(noteOff);
											}
									}
								}
								// The same choice between one block per channel and single
								// messages is made for the secondary output.
								if (out2.isChecked() && hw != null) {
									if ((hw.getPortId() & 0x10000) == 0) {
										for (int i = 0; i < 16; i++) {
											allOff[0] = (byte) (0x90 | i);
											hw.send(allOff);
										}
									} else {
										for (int i = 0; i < 16; i++)
											for (int j = 0; j < 128; j++) {
												noteOff[0] = (byte) ((0x90 | i));
												noteOff[1] = (byte) j;
												hw.send(noteOff);
											}
									}

								}
							}
						}catch(Exception e){e.printStackTrace();}
					}
				});
				btns[i] = btn;
				container.addView(btn);
			}
			ad.setView(container);
			ad.show();
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Early exits run in a fixed order: a skinned screen shows nothing; a pending menu close is
	 * consumed; an active key assignment is ended. Only after these does the menu get built.
	 */
	protected void showMenu(){
		try {
			if(isSkinEnabled()){
				return;
			}
		    if(awaitingMenuClose){
		        awaitingMenuClose = false;
                resetXmlEditPref(awaitingMenuClose);
		        return;
            }
			if(activeKeyGroup != -1) {
                setAssignTarget(-1);
                if(multitouch != null) multitouch.setEditMode(-1);
                return;
            }
			final String title = getDefaultTitle();
			// A non-null title from getDefaultTitle adds a last entry for the screen's own
			// editing; otherwise that entry gets icon 0, an empty name and flag -1.
			boolean showPlugins = title != null;
			final int[] icons2, flags2;
			final String[] names2;
			// The ptl layout leaves out the Mixer and Transport entries, so its arrays have seven
			// slots instead of nine.
			if(isPtlEnabled()) {
				icons2 = new int[] {DrawableIds.ic_encoder_tdaw_menuicon,
						DrawableIds.ic_keyboard,
						DrawableIds.ic_xy,
						DrawableIds.ic_time,
						DrawableIds.ic_workshop,
						DrawableIds.ic_baseline_settings_24,
						showPlugins ? DrawableIds.ic_baseline_build_24 : 0};
				names2 = new String[]{"TouchDAW", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
						showPlugins ? title : ""};
				flags2 = new int[]{1, 1, 1, 1, 1, 1, showPlugins ? 1 : -1};
			}else{
				icons2 = new int[] {DrawableIds.ic_encoder_tdaw_menuicon,
						DrawableIds.ic_baseline_tune_24,
						DrawableIds.ic_play_pause,
						DrawableIds.ic_keyboard,
						DrawableIds.ic_xy,
						DrawableIds.ic_time,
						DrawableIds.ic_workshop,
						DrawableIds.ic_baseline_settings_24,
						showPlugins ? DrawableIds.ic_baseline_build_24 : 0};
				names2 = new String[]{"TouchDAW",
						"Mixer",
						"Transport",
						"Keyboard",
						"XY-Pads",
						"Big Time",
						"Workshop",
						"Setup",
						showPlugins ? title : ""};
				flags2 = new int[] {1, 1, 1, 1, 1, 1, 1, 1, showPlugins ? 1 : -1};
			}
			// MenuDialog dispatches clicks to handleClick; the clicked view's tag string names the
			// target screen.
			menuDialog = new MenuDialog(this, icons2, names2, flags2, new MenuButton.MenuButtonListener() {
				@Override
				public void handleClick(View v) {
					try {
						// A disabled entry only closes the menu.
						if(!v.isEnabled()){
							menuDialog.dismiss();
							menuDialog = null;
							return;
						}
						// On API levels below 19 the menu closes before the action runs, otherwise
						// after it.
						if(Build.VERSION.SDK_INT < 19) menuDialog.dismiss();
						Intent i;
						switch (v.getTag().toString()) {
							case "touchdaw":
                                ObjectTunnel.getMain().switchActivity();
								break;
							case "mixer":
							    ObjectTunnel.getMain().openMixer();
								break;
							case "keyboard":
                                ObjectTunnel.getMain().openKeyboard();
								break;
							case "transport":
                                ObjectTunnel.getMain().openTransport();
								break;
							case "xy-pads":
                                ObjectTunnel.getMain().openXyPad();
								break;
							case "big_time":
                                ObjectTunnel.getMain().openBigTime();
								break;
							case "workshop":
                                ObjectTunnel.getMain().openWorkshop();
								break;
							case "setup":
								i = new Intent(MIDISubActivity.this, SettingsActivity.class);
								startActivityForResult(i, 1638);
								break;
							default:
								// The editing entry's tag is the title with spaces turned into
								// underscores, compared ignoring case. Mixer then assigns keys for
								// channel mode (1) or not (0), transport assigns keys, and
								// keyboard, XY and workshop screens toggle their edit mode.
								if(title != null && v.getTag().toString().equalsIgnoreCase(title.replaceAll(" ","_"))) {
									if (mode == 2){
										if (((Mixer)MIDISubActivity.this).channelModeCC) setAssignTarget(1);
										else setAssignTarget(0);
									}else if(mode == 1){
										setAssignTarget(0);
									}else if(mode == 3){
										((KeyboardActivity)MIDISubActivity.this).toggleEditMode(-1);
                                    }else if(mode == 4){
										((XYPadActivity)MIDISubActivity.this).toggleEditMode(-1);
                                    }else if(mode == 6){
										((WorkshopActivity)MIDISubActivity.this).toggleEditMode(-1);
									}
								}
								break;
						}
						if(Build.VERSION.SDK_INT >= 19) menuDialog.dismiss();
						menuDialog = null;
					}catch (Exception e){
                    }
				}
				@Override
				public boolean handleLongClick(View v) {
					return false;
				}
			}, 0.85f, labels[mode]).getDialog();
		}catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Shows the demo notice, first closing whatever dialog2 holds. OK schedules the next notice,
	 * restores immersive mode and clears connectionError.
	 */
	protected void showDemoDialog() {
		try{ dialog2.dismiss(); }catch(Exception x){}
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("We would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
			builder.setTitle("Demo mode");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								Message message = Message.obtain();
								message.what = 8448;
								// Delay is 300000 ms plus up to another 300000, so the next 8448
								// message, which UiMessageHandler routes to showDemoDialog2,
								// arrives 5 to 10 minutes later.
								handler.sendMessageDelayed(message, (int) (300000 + Math.random() * 300000));
							} catch (Exception e) {
							}
							try {
								applyImmersiveMode();
							} catch (Exception e) {
							}
							connectionError = false;
						}
					});
			dialog2 = builder.show();
		}catch (Exception e){e.printStackTrace();}
	}

    /**
     * Stores row 1 of keyMap under "userkeys_" plus the mode's name and the controller's display
     * name, e.g. "10,11,12,13,14,15,16,17,". The trailing comma is harmless because split drops
     * the trailing empty string. It needs a controller; otherwise the exception is printed and
     * nothing is saved.
     */
    protected void saveUserKeys(){
		try {
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefsEditor == null) prefsEditor = prefs.edit();
			String str = "";
			for(int i = 0; i < keyMap[1].length; i++)
				str += ""+keyMap[1][i]+",";
			prefsEditor.putString("userkeys_"+modeNames[mode]+"_"+controller.getDisplayName(), str);
			prefsEditor.commit();
		}catch(Exception e){e.printStackTrace();}
	}

	protected boolean loadUserKeys() {
		try {
			// User keys are stored per mode and controller name as comma-separated ids; ids above
			// buttonIdCount are control ids translated to an index.
			String keysStr = prefs.getString("userkeys_" + modeNames[mode] + "_" + controller.getDisplayName(), null);
			if (keysStr != null) {
				String[] keys = keysStr.split(",");
				for (int i = 0; i < keyMap[1].length; i++) {
					int k = Integer.parseInt(keys[i]);
					// Ids above buttonIdCount are control ids and are turned into indexes; an id
					// that indexOfControlId cannot place comes back as Integer.MAX_VALUE and falls
					// back to the default 10 + i. A list with fewer than eight entries throws
					// part-way, leaving earlier keys updated, and the method returns false.
					keyMap[1][i] = k > DawProfile.buttonIdCount ? DawProfile.indexOfControlId(k) : k;
					if (keyMap[1][i] == Integer.MAX_VALUE)
						keyMap[1][i] = 10+i;
				}
				return true;
			} else {
				// With nothing stored, keys F1 to F8 get the defaults 10 to 17, and the method
				// still returns false.
				for (int i = 0; i < keyMap[1].length; i++)
					keyMap[1][i] = 10+i;
			}
		} catch (Exception lke) {
			lke.printStackTrace();
		}
		return false;
	}

	protected void disableComputerKeys() {
		// Each disable method sets its own bit in the shared featureFlags mask before telling
		// the user.
		ObjectTunnel.featureFlags |= 0x4000;
		showDemoDisabled("Computer keys support");
	}

	/**
	 * The relay is switched off both in the service and in the preference so it stays off after
	 * restart. If the service is not bound, the exception is ignored after the notice has been
	 * shown.
	 */
	protected void disableMidiRelay() {
		ObjectTunnel.featureFlags |= 0x40;
		showDemoDisabled("MIDI Relay");
		try {
			midiService.setRelay(false);
			prefsEditor.putBoolean("midi_relay", false);
			prefsEditor.commit();
		} catch (Exception e) {}
	}

	/**
	 * Clears MPE on the keyboard screen and resets the kb_midi_channel_0 preference to 0; on other
	 * screens the cast fails and is printed.
	 */
	protected void disableMpe() {
		ObjectTunnel.featureFlags |= 0x2000;
		showDemoDisabled("MPE mode");
		try {
			((KeyboardActivity)this).setMpeEnabled(false);
			putPref("kb_midi_channel_0", 0);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Marks the MTC display as used, shows the notice and resets big time's timecode mode; other
	 * screens fail the cast.
	 */
	protected void disableMtcDisplay() {
		ObjectTunnel.featureFlags |= 0x200;
		showDemoDisabled("MTC display");
		try {
			((BigTime)this).resetMtcMode();
		} catch (Exception e) {e.printStackTrace();}
	}

    /**
     * Marks program & bank change as used and shows the demo notice for it.
     */
    protected void enterProgramBankMode() {
        // The flag bit is set before the notice, so the limit holds even if the dialog fails to
        // show.
        ObjectTunnel.featureFlags |= 0x100;
        showDemoDisabled("Program & Bank Change mode");
        try{((KeyboardActivity)this).setPrgChangeEnabled(false);}catch(Exception f){f.printStackTrace();}
    }

    /**
     * Marks timecode as used and shows the demo notice for it.
     */
    protected void enterTimecodeMode() {
        ObjectTunnel.featureFlags |= TC_MODE;
        showDemoDisabled("Timecode shrinking");
        try{((BigTime)this).layoutTimecode();}catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Marks MIDI feedback as used and shows the demo notice unless it is unlocked.
     */
    protected void enterMidiFeedbackMode() {
        // The bit is recorded even when feedback is unlocked; only the notice is skipped then.
        ObjectTunnel.featureFlags |= MIDI_FB;
        if(ObjectTunnel.feedbackUnlocked) return;
        showDemoDisabled("MIDI input / controller feedback\n");
    }

    /**
     * load a MIDI map which binds MIDI input and gestural
     * on-screen input to MIDI send operations
     *
     * @param fName - name of the map file in the "midi_maps" folder. if {@code null} load default map file.
     * @return {@code true} if a map document is loaded, {@code false} else.
     */
    protected boolean loadMidiMap(String fName) {
        try {
            if (fName == null)
                fName = "default.xml";

            // Names without ".xml" get it appended, e.g. "live" becomes "live.xml".
            if (fName.indexOf(".xml") < 0)
                fName += ".xml";

            // Fast path: a document already parsed from a path ending in this name is reused
            // without touching storage.
            if (mapDocument != null && midiMapPath.endsWith(fName)) return true;

            // Maps live under the app's external files directory, in midi_maps/<name>.
            File f = getExternalFilesDir(null);
            File f2 = new File(f, "midi_maps");
            File f3 = new File(f2, fName);

            // Parses only when nothing is cached or the path differs. If parsing throws, the
            // exception is swallowed, the earlier document and path stay, and the return value
            // reports that earlier document.
            if (mapDocument == null || !midiMapPath.equals(f3.getAbsolutePath()))
                mapDocument = MidiMapIO.parseFile(f3);
            midiMapPath = f3.getAbsolutePath();
        } catch (Exception e) {}
        return mapDocument != null;
    }

    /**
     * Bind the MIDI service.
     */
    protected void bindMidiService() {
        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    midiService = ((MIDIService.LocalBinder) binder).getService();
                    // RTP flags are applied before any port opens, so the new ports see them.
                    applyRtpFlags();
                    try {
                        ccOutput = midiService.openCtrlOutPort(Integer.valueOf(prefs.getString("C_MIDI_out", "3")), channelListener);
                        cMidiOutPort = ccOutput.getPortId();
                        if(mode != KBD_EDIT) {
                            try {
                                ccInput = midiService.openCtrlInPort(Integer.valueOf(prefs.getString("C_MIDI_in", "3")), channelListener);
                                cMidiInPort = ccInput.getPortKey();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        connectToService();
                    } catch (ChannelUnavailableException e) {
                        // An "Invalid channel" error resets that channel's configuration in
                        // ObjectTunnel.
                        if(e.getMessage().indexOf("Invalid channel") != -1) {
                            try {ObjectTunnel.getInstance().resetChannel(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));}catch(Exception f) {}
                        }
                        e.printStackTrace();
                    } catch (IOException e) {
                        // A "no connectivity" error offers the connection chooser instead of
                        // failing silently.
                        if (e.getMessage().indexOf("no connectivity") != -1) showCcChooser();
                    } catch (Exception e) {
                        // For "Channel not configured", an interface of type 5 gets a clearer
                        // message. The return leaves the screen without a connector until the user
                        // fixes the setup.
                        if(e.toString().indexOf("Channel not configured") != -1) {
                            String txt = e.toString();
                            try {
                                int udt = MidiSupport.getInterfaceType(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));
                                if(udt == 5) txt = "The selected MIDI interface does not provide an output";
                            } catch (Exception f) {}
                            showConnectionError(txt);
                            return;
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    midiService = null;
                    DeviceUtils.logIfVerbose(1, "unbound: " + name.toString());
                }
            };
            // BIND_AUTO_CREATE starts the service if needed; onPause unbinds through the same
            // serviceConnection.
            bindService(new Intent(this, MIDIService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reopens both controller ports from the saved preferences, each on its own. Failures,
	 * including a null midiService, are ignored, and the other port is still tried.
	 */
	protected void openControllerPorts() {
		try {
			ccOutput = midiService.openCtrlOutPort(Integer.valueOf(prefs.getString("C_MIDI_out", "3")), channelListener);
			cMidiOutPort = ccOutput.getPortId();
		} catch( Exception ioe) {}
		
		try {
			ccInput = midiService.openCtrlInPort(Integer.valueOf(prefs.getString("C_MIDI_in", "3")), channelListener);
			cMidiInPort = ccInput.getPortKey();
		} catch (Exception dee) {}
	}

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Gamepad hats become d-pad key events so screens can handle them like arrow keys. State
        // bit 1 is handled as the horizontal hat and bit 2 as the vertical one.
        if (Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
            int state = GamepadMapper.readHats(event);

            if ((state & 1) != 0) { // hat x
                // Pushing left sends a LEFT key-down and records bit 1. A later centred reading
                // (axis 0) releases only what was recorded: left then centre gives LEFT down, then
                // LEFT up, with counter back at 0.
                if (event.getAxisValue(MotionEvent.AXIS_HAT_X) < 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, ev);
                    counter |= 1;
                } else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) > 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, ev);
                    counter |= 2;
                } else {
                    if ((counter & 1) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, ev);
                        counter &= ~1;
                    }
                    if ((counter & 2) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                        counter &= ~2;
                    }
                }
            }
            // Vertical hat: negative values press UP (bit 4) and positive values press DOWN (bit
            // 8), released the same way.
            if ((state & 2) != 0) { // hat y
                if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_UP, ev);
                    counter |= 4;
                } else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, ev);
                    counter |= 8;
                } else {
                    if ((counter & 4) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_UP, ev);
                        counter &= ~4;
                    }
                    if ((counter & 8) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, ev);
                        counter &= ~8;
                    }
                }
            }

            // Joystick motion that changes no hat goes to the gamepad dispatcher, and every
            // joystick event is consumed here.
            if (state == 0) ObjectTunnel.getInstance().dispatchGamepadEvent(event, null);

            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
                return ObjectTunnel.getInstance().dispatchGamepadEvent(null, event);
            }
            int action = event.getAction();
            int kC = event.getKeyCode();
            boolean onEvent = event.getAction() == KeyEvent.ACTION_DOWN;
            // The volume keys swap roles with orientation: in landscape volume-up goes to the
            // volume handler and volume-down opens search; in portrait it is the other way round.
            // Only key-down events act; releases and repeat (ACTION_MULTIPLE) events are consumed
            // without action.
            if (kC == KeyEvent.KEYCODE_VOLUME_UP) {
                if (action != KeyEvent.ACTION_DOWN) return true;
                if (screenWidth > screenHeight) ObjectTunnel.getInstance().handleVolumeKey();
                else onSearchRequested();
                return true;
            } else if (kC == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (action != KeyEvent.ACTION_DOWN) return true;
                if (screenWidth > screenHeight) {
                    // Only key-down events get this far, so the ACTION_UP test here never matches.
                    if (mode == BIG_TIME && action == KeyEvent.ACTION_UP) return true;
                    onSearchRequested();
                } else ObjectTunnel.getInstance().handleVolumeKey();
                return true;
            } else if (kC == KeyEvent.KEYCODE_SPACE) {
                return onEvent ? onKeyDown(kC, event) : onKeyUp(kC, event);
            }
        } catch (Exception e) {}
        return super.dispatchKeyEvent(event);
    }

    /**
     * Hit-testing is done here instead of in the view tree: findViewAt picks the target. Plain
     * buttons and images get onDeviceEvent, MultitouchComponent views get accept, and text views
     * get handleTouch. Touches nothing claims go to mixer scrolling or swipe detection.
     * super.dispatchTouchEvent is never called, so views receive touches only through this
     * routing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            // Shifts the event by the top view's on-screen position, so coordinates match the
            // getLocationOnScreen rectangles used by findViewAt. Negative components are treated
            // as 0.
            int[] offset = getTopOffset();
            if (offset[0] != 0 || offset[1] != 0)
                event.offsetLocation(offset[0] > 0 ? offset[0] : 0, offset[1] > 0 ? offset[1] : 0);

            // downPoint gets the release position. If it lies less than 20 dp horizontally from
            // the press (40 px at density 2), the scroll edge state is cleared, so a tap never
            // pages the mixer.
            if (action == MotionEvent.ACTION_UP) {
                downPoint.x = (int) (event.getX());
                downPoint.y = (int) (event.getY());
                if (Math.abs(downPoint.x - currentPoint.x) < density * 20) {
                    cellHeight = 0;
                }

                boolean m = touchFlag;
                View v = findViewAt(event.getX(), event.getY(), false);
                // A pointer captured at press time gets the release wherever the finger is now,
                // and its slot is freed. In the mixer a release the component refuses goes to the
                // strip.
                for (int c = 0; c < buttons.length; c++) {
                    if (buttons[c] != null) {
                        boolean accepted = ((MultitouchComponent) buttons[c]).accept(event, 0);
                        buttons[c] = null;
                        if (mode == MIX_MODE && !accepted) return scrollOnTouch(event);
                        return true;
                    }
                }
                // A release over empty space ends a possible swipe (handleSwipe with 0), unless
                // the mixer strip takes it.
                if (v == null) {
                    if (mode == MIX_MODE) if (scrollOnTouch(event)) return true;
                    handleSwipe(0, event, 0);
                    return true;
                } else if (isControlView(v))
                    onDeviceEvent(v.getId(), 0, 0);
                else if (v instanceof MultitouchComponent) {
                    if (!((MultitouchComponent) v).accept(event, 0)) {
                        if (mode == MIX_MODE) if (scrollOnTouch(event)) return true;
                        handleSwipe(0, event, 0);
                    }
                } else if (v instanceof TextView) {
                    handleTouch(v.getId(), 0, event, 0);
                    if (mode == MIX_MODE) return scrollOnTouch(event);
                }
            } else if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {   //pointer up
                int idx2 = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
                for (int c = 0; c < event.getPointerCount(); c++) {
                    if (c == idx2) {
                        if (buttons[event.getPointerId(c)] != null) {
                            buttons[event.getPointerId(c)].accept(event, c);
                            buttons[event.getPointerId(c)] = null;
                            return true;
                        }
                    }
                }
                for (int c = 0; c < event.getPointerCount(); c++) {
                    if (c == idx2) {
                        View v = findViewAt(event.getX(c), event.getY(c), false);
                        if (v != null) {
                            if (isControlView(v))
                                onDeviceEvent(v.getId(), 0, 0);
                            else if (v instanceof MultitouchComponent)
                                ((MultitouchComponent) v).accept(event, c);
                            else if (v instanceof TextView)
                                handleTouch(v.getId(), 0, event, c);
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                View v = findViewAt(event.getX(), event.getY(), true);
                currentPoint.x = (int) event.getX();
                currentPoint.y = (int) event.getY();
                long tal = System.currentTimeMillis();
                if (v == null) {
                    if (mode == MIX_MODE) if (scrollTouch(event)) return true;
                    handleSwipe(1, event, 0);
                    return true;
                } else {
                    // In the free version, a press on a disabled mixer channel only shows a toast;
                    // routing below goes on as usual.
                    if (mode == MIX_MODE && (!v.isEnabled()) && ObjectTunnel.isFree)
                        Toast.makeText(getActivityContext(), "Demo mode - Channel temporarily disabled", Toast.LENGTH_SHORT).show();
                    if (isControlView(v)) {
                        onDeviceEvent(v.getId(), 1, 0);
                    } else if (v instanceof MultitouchComponent) {
                        buttons[0] = (MultitouchComponent) v;
                        if (!((MultitouchComponent) v).accept(event, 0)) {
                            if (mode == MIX_MODE) if (scrollTouch(event)) return true;
                            handleSwipe(1, event, 0);
                        }
                    } else if (v instanceof TextView) {
                        handleTouch(v.getId(), 1, event, 0);
                        if (mode == MIX_MODE) return scrollTouch(event);
                    }
                }
            }
            // pointer down
            else if ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
                int idx2 = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
                for (int c = 0; c < event.getPointerCount(); c++) {
                    if (event.getPointerId(c) == idx2) {
                        View v = findViewAt(event.getX(c), event.getY(c), true);

                        if (v != null) {
                            if (isControlView(v)) {
                                buttons[idx2] = null;
                                onDeviceEvent(v.getId(), 1, c);
                            } else if (v instanceof MultitouchComponent) {
                                buttons[idx2] = (MultitouchComponent) v;
                                if (!((MultitouchComponent) v).accept(event, idx2)
                                        && (mode != MIX_MODE || !scrollTouch(event)))
                                    handleSwipe(v.getId(), event, c);
                            } else if (v instanceof TextView)
                                handleTouch(v.getId(), 1, event, c);
                        }
                    }
                }
            }

            else if (action == MotionEvent.ACTION_MOVE) {
                for (int c = 0; c < event.getPointerCount(); c++) {
                    int idx = event.getPointerId(c);
                    if (buttons[idx] != null) {
                        if (!buttons[idx].accept(event, c))
                            if (mode != MIX_MODE || !scrollTouch(event))
                                handleSwipe(action, event, c);
                    } else {
                        View v = findViewAt(event.getX(c), event.getY(c), false);

                        if (v == null) {
                            handleSwipe(action, event, c);
                        } else {
                            if (v instanceof MultitouchComponent && !isControlView(v)) {
                                if (!((MultitouchComponent) v).accept(event, c)) {
                                    if (mode != MIX_MODE || !scrollTouch(event) )
                                        handleSwipe(action, event, c);
                                }
                            } else if (v instanceof TextView) {
                                if (Math.abs(currentPoint.x - event.getX(c)) > density * 20)
                                    handler.removeMessages(T_MENU);
                                if (mode == MIX_MODE) scrollTouch(event);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Keeps two global MidiSupport flag bits in step with the rtp_remote_flags preference,
     * rewriting a bit only when it differs. For example, "1" sets 0x1000 and clears 0x2000, while
     * "0" clears both. A value that does not parse leaves the flags as they were.
     */
    protected void applyRtpFlags() {
        try {
            int nF = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));

            // a value above 0 turns on flag 0x1000, a value above 1 also flag 0x2000
            boolean outSet = (MidiSupport.getFlags(-1) & 0x1000) != 0;
            if (nF > 0 && !outSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) |
                        0x1000);
            else if (nF == 0 && outSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) &
                        ~0x1000);

            boolean inSet = (MidiSupport.getFlags(-1) & 0x2000) != 0;
            if ((nF > 1) && !inSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) |
                        0x2000);
            else if ((nF < 2) && inSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) &
                        ~0x2000);
        } catch (Exception e) {}
    }

    protected Context getActivityContext() {
        return context;
    }

    /**
     * Frees a capture slot; an index outside 0 to 11 is ignored.
     */
    protected void clearPointer(int idx) {
        try {
            buttons[idx] = null;
        } catch (Exception e) {}
    }

    /**
     * Returns the shared locationBuffer, which the next call overwrites, so callers read it right
     * away. A missing or hidden top view gives {0, 0}.
     */
    int[] getTopOffset() {
        View v = findViewById(ViewIds.top);
        if (v == null || v.getVisibility() != View.VISIBLE) return new int[]{0, 0};
        else {
            v.getLocationOnScreen(locationBuffer);
            return locationBuffer;
        }
    }

    /**
     * Without a display, portrait (channelModeCC) is reported as rotation 0 and landscape as 1.
     */
    public int currentRotation() {
        try {
            return display.getRotation();
        } catch (Exception e) {
            return channelModeCC ? 0 : 1;
        }
    }

    /**
     * Stores the accent colours 3, 4 and 15 and pushes the changed ones
     * to all components below the top view.
     *
     * @param col colour for slot 3 (and 9)
     * @param pan colour for slot 4
     * @param level colour for slot 15
     */
    protected void updateChannelValues(int col, int pan, int level) {
        try {
            // Returns early when a profile exists but is not ready, so colours are neither stored
            // nor applied.
            if (ObjectTunnel.getController() != null && !ObjectTunnel.getController().isReady()) return;
            try {
                // Colours are stored in ObjectTunnel first; when no instance is available,
                // storeColors keeps them for later.
                ObjectTunnel.getInstance().applyColors(col, pan, level, true);
            } catch (Exception e) {
                ObjectTunnel.storeColors(col, pan, level, true);
            }
            // Views are collected once. Each colour is pushed to them only when it differs from
            // the stored accent, so repeating a call with the same values touches no view.
            ArrayList<View> v = DeviceUtils.collectViews((ViewGroup) findViewById(ViewIds.top), null, false);

            if (col != accentColors[3]) {
                accentColors[3] = col;
                accentColors[9] = col;
                for (View view : v) {
                    if (view instanceof MultitouchComponent)
                        ((MultitouchComponent) view).setColorAt(3, col);
                }
            }
            if (pan != accentColors[4]) {
                accentColors[4] = pan;
                for (View view : v) {
                    if (view instanceof MultitouchComponent)
                        ((MultitouchComponent) view).setColorAt(4, pan);
                }
            }
            if (level != accentColors[15]) {
                accentColors[15] = level;
                for (View view : v) {
                    if (view instanceof LevelMeter)
                        ((LevelMeter) view).setColor(1, level);
                    else if(view instanceof ControlSurfaceChannel)
                        (((ControlSurfaceChannel)view)).setMeterValue(1, level);
                }
            }
            // Rebuilds the record icon so it matches the new slot-3 colour.
            loadRecordIcon(new int[]{3, 4, 15}, new int[]{col, pan, level});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        /**
         * Screen buttons act on press only (val 0 is a release). Each button maps to a
         * handleControlAction code: keyboard -4, main -1, mixer -3, XY -5, big time -6, workshop
         * -7.
         */
        protected void switchScreen(int bId, int val) {
                if (val == 0) return;

                if (bId == ViewIds.sc_keys) {    //keyboard
                        handleControlAction(-4);
                } else if (bId == ViewIds.sc_tdaw) {         //touchdaw
                        handleControlAction(-1);
                } else if (bId == ViewIds.sc_mixer) {    //mixer
                        handleControlAction(-3);
                } else if (bId == ViewIds.sc_xy) {       //xy
                        handleControlAction(-5);
                } else if (bId == ViewIds.sc_bigtime) {  //time
                        handleControlAction(-6);
                }  else if (bId == ViewIds.sc_ws) {  //workshop
                        handleControlAction(-7);
                }
        }

        /**
         * Draws the record dot in accent colour 3 and keeps it in ObjectTunnel.recordIcon.
         * Transport (1) and big time (5) use the t_rec_0 shape, other screens record_0.
         */
        protected void loadRecordIcon() {
                try {
                        ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(getResources(), (mode == 1 || mode == 5) ? DrawableIds.t_rec_0 : DrawableIds.record_0, accentColors[3], screenWidth, density);
                } catch (Exception ex) {
                        System.out.println(ObjectTunnel.getDebugInfo());
                        ex.printStackTrace();
                }
        }

        /**
         * A compact layout always uses the ptl arrangement, whatever the preference says.
         */
        boolean isPtlEnabled() {
                if (isCompactLayout) return true;
                return prefs.getBoolean("ptl", false);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The listener is cleared before it is called, so it can register a new listener
                // for its next request.
                if (resultListener != null) {
                        ResultListener listener = resultListener;
                        resultListener = null;
                        listener.onActivityResult(requestCode, resultCode, data);
                }
                if (resultCode != RESULT_CANCELED) {
                        Bundle b = data.getExtras();

                        switch (requestCode) {
                                case 1638:
                                        boolean errorOutput = false;
                                        try {
                                                if (b.getBoolean("exit")) {
                                                        finish();
                                                        try {
                                                                ObjectTunnel.getSurface().shutdown();
                                                        } catch (Exception ex) {
                                                        }
                                                        return;
                                                }
                                                // The low two bits of resultCode pick the port
                                                // group: 2 for the controller (C_MIDI) ports, 1 for
                                                // the external ports. settingsPending stays set
                                                // while ports are rebuilt.
                                                if ((resultCode & 3) == 2) {
                                                        ObjectTunnel.getSurface().settingsPending = true;
                                                        // -1 passed to changePorts leaves a port untouched.
                                                        // When both ports changed, one call moves them
                                                        // together; otherwise only the changed one is moved,
                                                        // e.g. output 3 to 5 gives changePorts(-1, -1, 5,
                                                        // -1). Unchanged ports with IFC 2 are reapplied as
                                                        // they are.
                                                        if (cMidiOutPort != b.getInt("C_MIDI_OUT") || cMidiInPort != b.getInt("C_MIDI_IN", -1) || b.getInt("IFC", 0) != 2) {
                                                                if (cMidiOutPort != b.getInt("C_MIDI_OUT") && cMidiInPort != b.getInt("C_MIDI_IN", -1)) {
                                                                        midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), b.getInt("C_MIDI_IN"), this);
                                                                        cMidiOutPort = b.getInt("C_MIDI_OUT");
                                                                        cMidiInPort = b.getInt("C_MIDI_IN", -1);
                                                                        prefsEditor.putString("C_MIDI_in", String.valueOf(cMidiInPort));
                                                                        prefsEditor.putString("C_MIDI_out", String.valueOf(cMidiOutPort));
                                                                        onDeviceResult(2, midiService.getCtrlOutPort());
                                                                        onDeviceResult(3, midiService.getCtrlInPort());
                                                                } else {
                                                                        if (cMidiOutPort != b.getInt("C_MIDI_OUT")) {
                                                                                midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), -1, this);
                                                                                cMidiOutPort = b.getInt("C_MIDI_OUT");
                                                                                prefsEditor.putString("C_MIDI_out", String.valueOf(cMidiOutPort));
                                                                                onDeviceResult(2, midiService.getCtrlOutPort());
                                                                        }
                                                                        if (cMidiInPort != b.getInt("C_MIDI_IN")) {
                                                                                midiService.changePorts(-1, -1, -1, b.getInt("C_MIDI_IN"), this);
                                                                                cMidiInPort = b.getInt("C_MIDI_IN");
                                                                                prefsEditor.putString("C_MIDI_in", String.valueOf(cMidiInPort));
                                                                                onDeviceResult(3, midiService.getCtrlInPort());
                                                                        }
                                                                }
                                                                // The surface and the preferences get the new port
                                                                // ids once either branch has finished.
                                                                ObjectTunnel.getSurface().cMidiInDevice = cMidiInPort;
                                                                ObjectTunnel.getSurface().auxSession = cMidiOutPort;
                                                                prefsEditor.commit();
                                                        } else {
                                                                midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), b.getInt("C_MIDI_IN"), this);
                                                        }
                                                } else if ((resultCode & 3) == 1) {    //external port
                                                        ObjectTunnel.getSurface().settingsPending = true;
                                                        // Same scheme for the external ports: rowCount is
                                                        // compared with MIDI_IN and buttonCount with
                                                        // MIDI_OUT.
                                                        if (rowCount != b.getInt("MIDI_IN") || buttonCount != b.getInt("MIDI_OUT") || b.getInt("IFC", 0) != 1) {
                                                                if (rowCount != b.getInt("MIDI_IN") && buttonCount != b.getInt("MIDI_OUT")) {
                                                                        rowCount = b.getInt("MIDI_IN");
                                                                        buttonCount = b.getInt("MIDI_OUT");
                                                                        midiService.changePorts(rowCount, buttonCount, -1, -1, this);
                                                                        prefsEditor.putString("MIDI_in", String.valueOf(rowCount));
                                                                        prefsEditor.putString("MIDI_out", String.valueOf(buttonCount));
                                                                        onDeviceResult(0, midiService.getPrimaryPort());
                                                                        onDeviceResult(1, midiService.getSecondaryPort());
                                                                } else {
                                                                        if (rowCount != b.getInt("MIDI_IN")) {
                                                                                rowCount = b.getInt("MIDI_IN");
                                                                                midiService.changePorts(rowCount, -1, -1, -1, this);
                                                                                prefsEditor.putString("MIDI_in", String.valueOf(rowCount));
                                                                                onDeviceResult(0, midiService.getPrimaryPort());
                                                                        }
                                                                        if (buttonCount != b.getInt("MIDI_OUT")) {
                                                                                buttonCount = b.getInt("MIDI_OUT");
                                                                                midiService.changePorts(-1, buttonCount, -1, -1, this);
                                                                                prefsEditor.putString("MIDI_out", String.valueOf(buttonCount));
                                                                                onDeviceResult(1, midiService.getSecondaryPort());
                                                                        }
                                                                }
                                                                ObjectTunnel.getSurface().midiInPort2 = rowCount;
                                                                ObjectTunnel.getSurface().midiOutPort = buttonCount;
                                                                prefsEditor.commit();
                                                        } else {
                                                                // Unchanged external ports are closed and reopened
                                                                // with the same ids, which re-establishes the
                                                                // connection.
                                                                try {
                                                                        midiService.getPrimaryPort().close((ChannelListener) null);
                                                                } catch (Exception ex) {
                                                                }
                                                                try {
                                                                        midiService.getSecondaryPort().close((ChannelListener) null);
                                                                } catch (Exception ex) {
                                                                }
                                                                try {
                                                                        midiService.changePorts(rowCount, buttonCount, -1, -1, this);
                                                                        onDeviceResult(0, midiService.getPrimaryPort());
                                                                        onDeviceResult(1, midiService.getSecondaryPort());
                                                                } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                }
                                                        }
                                                }
                                                if (sequencerMode != b.getInt("SEQUENCER", sequencerMode)) {
                                                        setDeviceType(b.getInt("SEQUENCER"));
                                                }
                                                if (bankController != null) {
                                                        // autobank mutes the connector, but never while it
                                                        // is not ready.
                                                        boolean mute = prefs.getBoolean("autobank", false);
                                                        if (!bankController.isReady()) mute = false;
                                                        bankController.setMute(mute);
                                                        if (sequencerMode != 3 && b != null && b.getInt("ID_XT") > 0) {
                                                                // Connection mode is 16 for DAW type 2 and 20
                                                                // otherwise, plus 1 with id_xt, OR 0x100 when
                                                                // auto-detect is off. It gets 0x10000 for type 4
                                                                // only when the surface is a ChannelStrip. For
                                                                // example, type 2 with id_xt and auto-detect on
                                                                // gives 17.
                                                                int opt = sequencerMode == 2 ? 16 : 20;
                                                                if (prefs.getBoolean("id_xt", false)) opt++;
                                                                if (!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode))) opt |= 0x100;
                                                                if (sequencerMode == 4 && ObjectTunnel.getSurface() instanceof ChannelStrip) opt |= 0x10000;
                                                                bankController.setConnectionMode(sequencerMode, opt);
                                                        }
                                                }
                                                // A missing POWER_MODE extra gives -2 and is
                                                // skipped; -1 and above are applied.
                                                int power = b.getInt("POWER_MODE", -2);
                                                if (power >= -1) ObjectTunnel.getSurface().setPowerMode(power);
                                                
                                                if(accentColors[3] != b.getInt("track_fg", accentColors[3]) || accentColors[4] != b.getInt("track_fg_alt", accentColors[4]) || accentColors[15] != b.getInt("meter_fg", accentColors[15])) {
                                                	 updateChannelValues(b.getInt("track_fg", accentColors[3]), b.getInt("track_fg_alt", accentColors[4]), b.getInt("meter_fg", accentColors[15]));
                                                }

                                                // Calibration takes precedence: XY resizing is only
                                                // considered when no calibration was asked for.
                                                if (b.getInt("CALIBRATE") > 0) {
                                                        ObjectTunnel.getSurface().calibrate();
                                                        ObjectTunnel.getSurface().refresh();
                                                } else if ( b.getInt("XY_RESIZE") == 1) {
                                                        try {
                                                                if (mode == 4) ((XYPadActivity) this).setSizeMode(true);
                                                                else {
                                                                        // From another screen, the XY pad is opened first
                                                                        // and a background thread polls
                                                                        // ObjectTunnel.currentActivity every 100 ms, for
                                                                        // about a second. The setSizeMode cast is tried
                                                                        // after the loop either way; if another activity is
                                                                        // current, it throws and is caught.
                                                                        ObjectTunnel.getSurface().openXyPad();
                                                                        // wait up to a second for the XY pad screen to come up
                                                                        Runnable run = new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                        int count = 0;
                                                                                        while (!(ObjectTunnel.currentActivity instanceof XYPadActivity) && count++ < 10) {
                                                                                                try {
                                                                                                        Thread.sleep(100);
                                                                                                } catch (InterruptedException e) {
                                                                                                }
                                                                                        }
                                                                                        if (count < 12) try {
                                                                                                ((XYPadActivity) ObjectTunnel.currentActivity).setSizeMode(true);
                                                                                        } catch (Exception e) {
                                                                                        }
                                                                                }
                                                                        };
                                                                        new Thread(run).start();

                                                                }
                                                        } catch (Exception ex) {
                                                        }
                                                }
                                                // Settings are applied; returning here skips the
                                                // error handling below.
                                                ObjectTunnel.getSurface().settingsPending = false;
                                                return;
                                        } catch (IOException ioe) {
                                                if (ioe.toString().indexOf("Channel not configured") != -1) {
                                                        String message = ioe.toString();
                                                        try {
                                                                // A message without "input" is taken as an output
                                                                // error. For CONNECTION 1 the external port is
                                                                // checked, for 2 the controller port, and interface
                                                                // type 5 gets the clearer text.
                                                                if (ioe.toString().indexOf("input") == -1)
                                                                        errorOutput = true;
                                                                if (b.getInt("CONNECTION") == 1 && MidiSupport.getInterfaceType(errorOutput ? b.getInt("MIDI_OUT") : b.getInt("MIDI_IN")) == 5 ||
                                                                        b.getInt("CONNECTION") == 2 && MidiSupport.getInterfaceType(errorOutput ? b.getInt("C_MIDI_OUT") : b.getInt("C_MIDI_IN")) == 5) {
                                                                        message = "The selected MIDI interface does not provide an " + (errorOutput ? "output" : "input");
                                                                }
                                                        } catch (Exception ex) {
                                                        }
                                                        showConnectionError(message);
                                                } else {
                                                        ioe.printStackTrace();
                                                }
                                        } catch (Exception e2) {
                                                e2.printStackTrace();
                                        }
                                        break;

                                // File import: the display name comes from the provider's
                                // "_display_name" column, and the opened stream goes to
                                // streamCallback with the request code as flag.
                                case 16433:
                                        if (Build.VERSION.SDK_INT >= 17 && streamCallback != null) try {
                                                if (data == null) return;
                                                Uri target = data.getData();

                                                final int resultCode2 = requestCode;
                                                String name = "";
                                                Cursor cursor = getContentResolver().query(target, null, null, null, null, null);
                                                try {
                                                        cursor.moveToFirst();
                                                        name = cursor.getString(cursor.getColumnIndex("_display_name"));
                                                } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                } finally {
                                                        cursor.close();
                                                }
                                                final String fName = name;

                                                final InputStream input = getContentResolver().openInputStream(target);
                                                // Streams larger than a twentieth of free heap ask
                                                // first; with 200 MB free the limit is 10 MB. Cancel
                                                // leaves the stream unread.
                                                if (input.available() > Runtime.getRuntime().freeMemory() / 20) {
                                                        new AlertDialog.Builder(getActivityContext())
                                                                .setTitle("Memory Warning")
                                                                .setMessage("The amount of data to be imported may exceed available memory. This might crash the app!")
                                                                .setCancelable(false)
                                                                .setPositiveButton("Nevermind", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                                streamCallback.onDataReady(resultCode2, fName, input);
                                                                        }
                                                                })
                                                                .setNegativeButton("Cancel", null)
                                                                .show();
                                                } else {
                                                        streamCallback.onDataReady(resultCode2, fName, input);
                                                }

                                        } catch (Exception ex) {
                                                ex.printStackTrace();
                                        }

                                        break;
                        }
                }
        }

        @Override
        public void onConfigurationChanged(Configuration conf) {
                // The cached scroll view is dropped because the layout may be rebuilt for the new
                // configuration.
                scrollView = null;
                boolean reopen = (activePopup != null);
                try {
                        if (activePopup != null) {
                                activePopup.dismiss();
                                activePopup = null;
                        }
                } catch (Exception ex) {
                }
                // An open popup is closed before the resize and reopened afterwards through
                // onSearchRequested.
                super.onConfigurationChanged(conf);
                try {
                        screenWidth = display.getWidth();
                        screenHeight = display.getHeight();
                        // With immersive on, the real display size is used, so hidden system bars
                        // count toward the screen size.
                        if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive", "0")) > 0) {
                                Point point = new Point();
                                display.getRealSize(point);
                                screenWidth = Math.max(screenWidth, point.x);
                                screenHeight = Math.max(screenHeight, point.y);
                        }
                        if (reopen) onSearchRequested();
                } catch (Exception ex) {

                }
                try {
                        applyImmersiveMode();
                } catch (Exception ex) {
                }
        }

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Only intents carrying flag bit 0x1000 register this activity with ObjectTunnel.
		if ((getIntent().getFlags() & 0x1000) != 0)
			ObjectTunnel.register(this);
		
		// Preferences and the editor are created before anything that reads them.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		try {
			if (Build.VERSION.SDK_INT >= 16) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			
			// chromebook
			isChromebook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		} catch (Exception changrome) {}
		
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive","0")) > 0) {
			Point p = new Point();
			display.getRealSize(p);
			screenWidth = Math.max(screenWidth, p.x);
			screenHeight = Math.max(screenHeight, p.y);
		}
		int screenMax = Math.max(screenWidth, screenHeight);
		int screenMin = Math.min(screenWidth, screenHeight);
		
		cellWidth = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density);
		// Compact means a positive layout code with bit 0x20 clear.
		isCompactLayout = cellWidth > 0 && (cellWidth & 0x20) == 0;
		
		// Orientation is fixed at creation time: taller than wide means portrait here.
		channelModeCC = screenWidth < screenHeight;
		
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				getWindow().setNavigationBarColor(Color.BLACK);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		try {
			// Extras are only read; a launch without extras prints a stack trace and goes on.
			Bundle extras = getIntent().getExtras();
			extras.getInt("SCREENCHANGE");
			extras.getInt("ACTIVITY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < messageQueues.length; i++) {
			messageQueues[i] = new Vector<byte[]>();
		}
		accentColors = ObjectTunnel.getAccentColors();
		
		// These defaults differ from the "3" that the port-opening code uses for the controller
		// preferences.
		midiInPort = Integer.valueOf(prefs.getString("MIDI_in", "2"));
		rowCount = Integer.valueOf(prefs.getString("MIDI_out", "2"));
		cMidiOutPort = Integer.valueOf(prefs.getString("C_MIDI_out", "0"));
		
		density = this.getResources().getDisplayMetrics().density;
		isFreeVersion = ObjectTunnel.isFree;
		
		// The handler must exist before any post*Message or delayed demo message; those calls
		// catch the exception when it does not.
		handler = new UiMessageHandler();

		
		try {
			// The activity listens for MidiSupport state until onPause removes it, and its
			// component name enters activityStack only once.
			MidiSupport.addStateListener((StateListener) this);
			if (!ObjectTunnel.activityStack.contains(getComponentName().toString())) ObjectTunnel.activityStack.add(getComponentName().toString());
		} catch (Exception mie) {}
		channelListener = this;
		
		dragging = prefs.getBoolean("reconnect", false);
		
		// Thresholds are read as four comma-separated floats in field order. A list with fewer
		// than four entries throws after setting the earlier ones.
		try {
			String thresholds = prefs.getString("ttp", null);
			if (thresholds!=null) {
				String[] t =  thresholds.split(",");
				for (int i = 0; i < 4; i++) {
					float f = Float.parseFloat(t[i]);
					if (i == 0) bestDistance = f;
					else if (i == 1) maxPressure = f;
					else if (i == 2) maxTouchY = f;
					else if (i == 3) maxScale = f;
				}
			}
		} catch (Exception tte) {}
		
		// Compact means density at least 1.5 and an aspect ratio above 1.85; 2340 × 1080 gives
		// about 2.17.
		if (density >= 1.5f && (float)Math.max(screenWidth, screenHeight)/(float)Math.min(screenWidth, screenHeight) > 1.85f ) {
			compact = true;
		}
		
		// r is the current millisecond count modulo 100, so 76 of its 100 values (0 to 75)
		// schedule a demo notice ten minutes later in the free version.
		int r = (int)(System.currentTimeMillis()%100);
		
		if (ObjectTunnel.isFree && r <= 75) // only sometimes
			try {
				Message msg = Message.obtain();
				msg.what = 8448;
				handler.sendMessageDelayed(msg, 600000);
			} catch (Exception f) {}
	}

	@Override
	protected void onDestroy() {
		try { dialog.dismiss(); } catch (Exception de) {}
		super.onDestroy();
	}

	protected void connectToService() {
		try {
			// The connector exists only while the service is bound. Screens that are Loggers are
			// added to its listeners so they see its traffic.
			bankController = midiService.getConnector();
			
			if (bankController != null) {
				if (this instanceof Logger) bankController.addListener((Logger)this);
				controller = ObjectTunnel.getProfile();
				if (controller != null) {
					// The profile's DAW type is brought in line with sequencerMode before the
					// profile gets this screen's mode and is attached.
					if (controller.getDawType() != sequencerMode)
						setDeviceType(sequencerMode);
					controller.setSurfaceMode(mode);
					controller.attach(this);
				}
			}
			
			if (ccInput != null) {
				// A single MidiReceiver2 is created and reused for later connections.
				if (midiListener == null) midiListener = new MIDISubActivity.MidiReceiver2();
				ccInput.addListener(midiListener);
			}
			// The service callback may arrive off the UI thread, so onConnectionLost is posted to
			// it in that case.
			if (!DeviceUtils.isMainThread()) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						onConnectionLost();
					}
				});
			} else
				onConnectionLost();
			
		} catch (Exception mise) {
			mise.printStackTrace();
		}
	}

	protected void updateMidiRelay() {
		try {
			// Acts only when the midi_relay preference differs from the last applied value.
			if (debugEnabled != prefs.getBoolean("midi_relay", false)) {
				debugEnabled = prefs.getBoolean("midi_relay", false);
				
				if (ObjectTunnel.isFree) {
					// In the free version with bit 0x40 set, the relay is forced off and the
					// preference reset. Otherwise, switching it on schedules message 8452
					// (disableMidiRelay) ten minutes later, unless one is already pending.
					if ((ObjectTunnel.featureFlags&0x40) != 0) {
						if (debugEnabled) {
						try {
							prefsEditor.putBoolean("midi_relay", false);
							prefsEditor.commit();
						} catch (Exception pe) {}
						}
						debugEnabled = false;
					} else {
						// free version: post a message ten minutes after the relay is switched on
						if (debugEnabled && !handler.hasMessages(8452)) {
							Message msg = Message.obtain();
							msg.what = 8452;
							handler.sendMessageDelayed(msg, 600000);
						}
					}
				}
				midiService.setRelay(debugEnabled);
				
			}
			// Immersive mode is reapplied and isResumed cleared whether or not the relay changed.
			applyImmersiveMode();
			isResumed = false;
		} catch (Exception melope) {}
	}

	@Override
	protected void onPause() {
		DeviceUtils.logIfVerbose(3, this + " onPause, now unbinding");
		try {
			MidiSupport.removeListener((StateListener) this);
		} catch (Exception mie) {}
		
		try {
			unbindService(serviceConnection);
		} catch (Exception ius) {}
		
		try {
			handler.removeMessages(8448);
		} catch (Exception sdf) {}
		
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception sex) {}
		
		try {
			musicListeners.removeAllElements();
		} catch (Exception mex) {}
		
		try {
			handler.removeMessages(13056);
		} catch (Exception loe) {}
		
		try {
			dialog.dismiss();
		} catch (Exception de) {
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finish() does not end this method; the rest of onResume still runs.
		if (ObjectTunnel.finishRequested) finish();
		
		isResumed = true;
		
		lastEventTime = System.currentTimeMillis();
		try {
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			sequencerMode = Integer.valueOf(prefs.getString("sequencer", "0"));
		} catch (Exception sx) {
			DeviceUtils.logIfVerbose(-1, "MSA, onResume " + sx.toString());
		}
		
		try {
			// The free flag is set from whether the intent's text contains "tdf".
			ObjectTunnel.isFree = getIntent().toString().indexOf("tdf") != -1;
		} catch (Exception x) {}
		
		ObjectTunnel.currentActivity = this;
		
		try {
			// The skin named in laf_skin, with the classic skin as default, is loaded first;
			// accent colours are then re-read so they match that skin.
			ObjectTunnel.loadSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.classic.ClassicSkin"));
			accentColors = ObjectTunnel.getAccentColors();
			ObjectTunnel.getSkin().setColorScale(Float.parseFloat(prefs.getString("phs_colscale", "1.0")));
			
			applySkin(ObjectTunnel.getSkin());
		} catch (Exception she) {
			she.printStackTrace();
		}
		
		hexDisplay = prefs.getBoolean("mixer_hex", true);

		// A changed reconnect preference toggles MidiSupport flag bit 0x10000.
		if (prefs.getBoolean("reconnect", false) != dragging) {
			dragging = prefs.getBoolean("reconnect", false);
			if (dragging)
				MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)|0x10000);
			else
				MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)&~0x10000);
		}
		
		// While ObjectTunnel.suspended is set, the service is not bound and the settings below are
		// not refreshed.
		if (ObjectTunnel.suspended) return;
		
		// Big time (mode 5) always binds; other screens first offer the connection chooser while
		// controller ports are still needed.
		if (mode == 5 || !ObjectTunnel.needControllerPorts)
			bindMidiService();
		else {
			showCcChooser();
		}
		
		try {
			ObjectTunnel.showPtDialogs = prefs.getBoolean("show_pt_dialogs", true);
		} catch (Exception dbx) {}
		
		// Resetting currentPoint makes handleSwipe ignore touches until a fresh ACTION_DOWN.
		currentPoint.set(-1, -1);
		applyRtpFlags();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Drops a sample whose timestamp lies within 20 units of the last accepted one.
		if (frameTime != 0 && event.timestamp - frameTime < 20)
			return;
		frameTime = event.timestamp;
		
		float x = event.values[0];
		float y = event.values[1];

		// Maps an axis range of ±9.81 to 0..1: x = 0 gives 0.5, x = 9.81 gives 1. The y value is
		// inverted.
		float fx = (x + 9.81f) / 19.62f;
		float fy = 1f - ((y + 9.81f) / 19.62f);
		
		// Shifts the history one slot toward the front so the newest sample goes in last.
		for (int i = 0; i < accelHistory.length-1; i++)
			accelHistory[i] = accelHistory[i+1];
		
		// Portrait keeps min(0.5, fy) and landscape 1 − max(0.5, fx), so each stored value lies
		// between 0 and 0.5.
		if (channelModeCC)
			accelHistory[accelHistory.length-1] = Math.min(0.5f, fy);
		else
			accelHistory[accelHistory.length-1] = 1f - Math.max(0.5f, fx);
		
		float f = 0;
		for (int i = 0; i < accelHistory.length; i++)
			f += accelHistory[i];
		
		if (musicListeners == null)
			return;
		
		for (PositionListener pl :musicListeners) {
			// The average times 254, at least 1, stays within a byte. An average of 0.5 gives 127,
			// and a flat 0 gives 1.
			pl.onPositionChanged(4, (byte)Math.max(1, (f/accelHistory.length)*254));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
		
			// Auto-repeat events go straight to the default handling.
			if (event != null && event.getRepeatCount() != 0)
				return super.onKeyDown(keyCode, event);
			
			// Any key press cancels a pending swipe target dialog (13056).
			try { handler.removeMessages(13056); } catch (Exception sumthin) {}
			
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// Back pops the newest entry of activityStack before the default back handling
				// runs.
				if (ObjectTunnel.activityStack.size() > 0) ObjectTunnel.activityStack.remove(ObjectTunnel.activityStack.size()-1);
				return super.onKeyDown(keyCode, event);
			}
			
			if (keyCode == KeyEvent.KEYCODE_M && event.isCtrlPressed()) {
				showMenu();
				return true;
			}
			
			// Other Ctrl combinations, key assignment mode and the free version with computer keys
			// disabled (bit 0x4000) all get default handling only.
			if (event.isCtrlPressed())
				return super.onKeyDown(keyCode, event);
			
			if (activeKeyGroup != -1)
				return super.onKeyDown(keyCode, event);
			
			if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x4000) != 0)
				return super.onKeyDown(keyCode, event);
			
			// Grave and, on ISO keyboards, the extra key (scan code 86) are both treated as AT, so
			// either key works the same.
			if (keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
			
			// scan code 86 is the extra key of ISO keyboards
			if (keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86)
				keyCode = KeyEvent.KEYCODE_AT;
			
			// All keys except Menu are forwarded to the main activity as presses (1).
			if (keyCode != KeyEvent.KEYCODE_MENU) ObjectTunnel.getMainActivity().handleKey(keyCode, 1);
			
			
		} catch (Exception e) {
			
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (event != null && event.getRepeatCount() != 0)
				return super.onKeyUp(keyCode, event);
			
			// Key releases follow the same filters as presses and reach the main activity with
			// value 0.
			if (ObjectTunnel.isFree && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU &&
					(ObjectTunnel.featureFlags&0x4000) != 0)
				return super.onKeyDown(keyCode, event);
			
			if (activeKeyGroup != -1)
				return super.onKeyUp(keyCode, event);
			
			if (keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
			
			if (keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86)
				keyCode = KeyEvent.KEYCODE_AT;
			
			if (keyCode != KeyEvent.KEYCODE_MENU) ObjectTunnel.getMainActivity().handleKey(keyCode, 0);
			
			
		} catch (Exception e) {
			
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void saveTouchThresholds() {
		// Writes only after trackPressure changed a threshold; the order matches what onCreate
		// parses.
		if (!thresholdsChanged) return;
		try {
			String ttps = String.valueOf(bestDistance) + "," + String.valueOf(maxPressure) + "," + String.valueOf(maxTouchY) + "," + String.valueOf(maxScale);
			prefsEditor.putString("ttp", ttps);
			prefsEditor.commit();
		} catch (Exception dox) {dox.printStackTrace();}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a dialog closes, restores immersive mode.
		if (hasFocus) applyImmersiveMode();
	}

	protected void showCcChooser() {
		try {
			ConnectionWizard.getInstance(getApplicationContext(), new ConnectionWizard.ConnectionListener() {
				@Override
				public void applyConnection(int id, int result, int inPort, int outPort, int extra) {
					// Result 0 opens ports on the main activity with its listener and returns
					// without clearing ccDialogOpen.
					if (result == 0) {
						try {
							ObjectTunnel.getMainActivity().midiService.openPorts(inPort, outPort, -1, -1, ObjectTunnel.getMainActivity().midiListener);
						} catch (Exception pde) {}
						return;
					}
					ccDialogOpen = false;
					DeviceUtils.logIfVerbose(1, "sub cc chosen, i: " + inPort + " o:" + outPort + " " + result);
					// Result 1 with an output chosen saves both controller ports, clears the
					// ObjectTunnel port-needed flags and binds the service again.
					if (result == 1 && outPort >= 0) {
						if (prefsEditor == null) prefsEditor = prefs.edit();
						prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
						prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
						prefsEditor.commit();
						ObjectTunnel.needControllerPorts = false;
						ObjectTunnel.needMidiPorts = false;
						bindMidiService();
					}
				}
				
				@Override
				public void reset() {
					ccDialogOpen = false;
				}
				
				@Override
				public void setChannelMode(int first, int second) {}
			}).showConnectivityOptions(context, 1, -1,
					new int[]{Integer.valueOf(prefs.getString("MIDI_in", "2")),
					Integer.valueOf(prefs.getString("C_MIDI_in", "3"))},
					new int[]{Integer.valueOf(prefs.getString("MIDI_out", "2")),
					Integer.valueOf(prefs.getString("C_MIDI_out", "3"))}, ObjectTunnel.getMainActivity().portManager);
		} catch (Exception cce) {
			cce.printStackTrace();
		}
	}

	void applyImmersiveMode() {
		try {
			// Below API 19 the window is left unchanged.
			if (Build.VERSION.SDK_INT < 19) return;
			int immersive = 0;
			try {
				immersive = Integer.parseInt(prefs.getString("immersive","0"));
			} catch (Exception nfe) {};
			// immersive above 0, or big time in landscape, uses sticky immersive flags. Above 1 on
			// API 28 and later, content may extend into short-edge cutouts; otherwise only
			// fullscreen is set and cutouts get the default mode.
			if (immersive > 0 || (mode == 5 && !channelModeCC)) {
				findViewById(ViewIds.top).setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				);
				if (Build.VERSION.SDK_INT >= 28 && immersive > 1)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			} else {
				findViewById(ViewIds.top).setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN);
				if (Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /** Shows the demo notice when running the free version. */
    protected void showDemoDialog2() {
        try{
            // Free version only. State is saved before the dialog so it is not lost.
            if(!ObjectTunnel.isFree) return;
            try{ dialog2.dismiss();	}catch(Exception e){};
            try{ObjectTunnel.current().saveState();}catch(Exception e){};
            // A notice within the last 5 minutes is not repeated; the check is rescheduled 10 to
            // 15 minutes later instead.
            if(System.currentTimeMillis() - ObjectTunnel.lastDemoNotice < 5 * 60 * 1000){ // 5 min
                Message msg = Message.obtain();
                msg.what = 8448;
                handler.sendMessageDelayed(msg, (int)(Math.random() * (5 * 60 * 1000) + 10 * 60 * 1000));
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ObjectTunnel.currentActivity);
            builder.setMessage("I would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
            builder.setTitle("Demo mode");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        Message msg = Message.obtain();
                        msg.what = 8448;
                        // After OK, the next notice comes 15 to 20 minutes later.
                        handler.sendMessageDelayed(msg, (int)(Math.random() * (5 * 60 * 1000) + 15 * 60 * 1000));
                    }catch(Exception e){};
                }
            });
            ObjectTunnel.lastDemoNotice = System.currentTimeMillis();
            builder.setCancelable(false);
            dialog2 = builder.show();
        }catch(Exception e){
        }
    }

    /** Resolves the active scale table from presets or map user scales. */
    int[] getScale(int scaleId) {
        // Ids below the preset count come from the built-in table, and higher ids index the map's
        // user scales.
        if(scaleId < ScaleTables.presetScales.length){
            return ScaleTables.scaleTable[scaleId];
        }
        try{ // user scales follow the presets
            if(mapDocument == null){
                mapDocument = MidiMapIO.parseFile(new File(getExternalFilesDir(null), "midi_maps/" + prefs.getString("midi_map", "default.xml")));
            }
            NodeList userScales = MidiMapIO.getNestedElements(mapDocument, "userscales", "scale");
            if(userScales != null && userScales.getLength() > 0){
                // Steps come from the "steps" attribute of user scale scaleId minus the preset
                // count. A 0 is prepended when the list does not start with one: "2,4,5" gives {0,
                // 2, 4, 5}, while "0,2,4" stays {0, 2, 4}.
                String[] ids = ((Element)userScales.item(scaleId - ScaleTables.presetScales.length)).getAttribute("steps").split(",");
                int[] notes = new int[ids.length + (ids[0].trim().equals("0")? 0:1)];
                for(int j = 0; j < ids.length; ++j){
                    notes[j + (ids[0].trim().equals("0")? 0:1)] = Integer.parseInt(ids[j].trim());
                }
                return notes;
            }
            // Without user scales, the default map gets the two built-in ones added; this call
            // still returns the fallback.
            if(prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) addUserScales();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Chromatic fallback for unknown ids and parse errors.
        return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}; // fallback
    }

    /** Shared control dispatcher for the mode menu actions. */
    protected void handleControlAction(int btnIdx2){
        // Codes -1 to -8 switch screens or open settings; other values do nothing. switchScreen,
        // handleKey and handleSwipe all end up here.
        switch (btnIdx2){
            case -8:
                try{
                    startActivityForResult(new Intent(this, SettingsActivity.class), 1638);
                }catch(Exception e){ }
                break;
            case -7:
                try{
                    ObjectTunnel.current().openWorkshop();
                }catch(Exception e){}
                break;
            case -6:
                try{
                    ObjectTunnel.current().openBigTime();
                }catch(Exception e){}
                break;
            case -5:
                try{
                    ObjectTunnel.current().openXyPad();
                }catch(Exception e){}
                break;
            case -4:
                try{
                    ObjectTunnel.current().openKeyboard();
                }catch(Exception e){}
                break;
            case -3:
                try{
                    ObjectTunnel.current().openMixer();
                }catch(Exception e){}
                break;
            case -2:
                try{ObjectTunnel.current().openTransport();
                }catch(Exception e){}
                break;
            case -1:
                try{ObjectTunnel.current().switchActivity();
                }catch(Exception e){}
                break;
        }
    }

    protected Context getContext2(){
        return context;
    }

    /** Maps Control Surface buttons to transport/mixer/plugin commands. */
    public boolean handleCsfKey(int keyCode, int value) {
        try{
            // Without a connector it returns false. Otherwise it always returns true, even for a
            // key it does not recognise.
            if(bankController == null) return false;

            // View assignment keys query parameters 200 to 205, and mode keys go to handleResponse
            // in the 400 range.
            if(keyCode == ViewIds.csf_track) bankController.queryParam(200, value);
            else if(keyCode == ViewIds.csf_send) bankController.queryParam(201, value);
            else if(keyCode == ViewIds.csf_pan) bankController.queryParam(202, value);
            else if(keyCode == ViewIds.csf_plugin) bankController.queryParam(203, value);
            else if(keyCode == ViewIds.csf_eq) bankController.queryParam(204, value);
            else if(keyCode == ViewIds.csf_instr) bankController.queryParam(205, value);
            else if(keyCode == ViewIds.csf_smpte_beats) bankController.handleResponse(402, value);
            else if(keyCode == ViewIds.csf_name_value) bankController.handleResponse(401, value);
            else if(keyCode == ViewIds.csf_flip) bankController.handleResponse(317, value);

            else if(keyCode == ViewIds.csf_global) bankController.handleResponse(400, value);
            else if(keyCode == ViewIds.csf_f1 || keyCode == ViewIds.csf_f2 || keyCode == ViewIds.csf_f3 || keyCode == ViewIds.csf_f4
                    || keyCode == ViewIds.csf_f5 || keyCode == ViewIds.csf_f6 || keyCode == ViewIds.csf_f7 || keyCode == ViewIds.csf_f8){
                // F-keys map to consecutive codes: F1 gives 403, F3 gives 405, F8 gives 410.
                int offset = keyCode == ViewIds.csf_f1 ? 0 :
                        keyCode == ViewIds.csf_f2 ? 1 :
                                keyCode == ViewIds.csf_f3 ? 2 :
                                        keyCode == ViewIds.csf_f4 ? 3 :
                                                keyCode == ViewIds.csf_f5 ? 4 :
                                                        keyCode == ViewIds.csf_f6 ? 5 :
                                                                keyCode == ViewIds.csf_f7 ? 6 :
                                                                        keyCode == ViewIds.csf_f8 ? 7 : -2;
                bankController.handleResponse(403 + offset, value);
            }
            else if(keyCode == ViewIds.csf_g1 || keyCode == ViewIds.csf_g2 || keyCode == ViewIds.csf_g3 || keyCode == ViewIds.csf_g4
                    || keyCode == ViewIds.csf_g5 || keyCode == ViewIds.csf_g6 || keyCode == ViewIds.csf_g7 || keyCode == ViewIds.csf_g8){
                // G-keys continue after them, from 411 (G1) to 418 (G8).
                int offset = keyCode == ViewIds.csf_g1 ? 0 :
                        keyCode == ViewIds.csf_g2 ? 1 :
                                keyCode == ViewIds.csf_g3 ? 2 :
                                        keyCode == ViewIds.csf_g4 ? 3 :
                                                keyCode == ViewIds.csf_g5 ? 4 :
                                                        keyCode == ViewIds.csf_g6 ? 5 :
                                                                keyCode == ViewIds.csf_g7 ? 6 :
                                                                        keyCode == ViewIds.csf_g8 ? 7 : -2;
                bankController.handleResponse(411 + offset, value);
            }
            else if(keyCode == ViewIds.csf_b_down){
                // Bank keys first try to move the profile's focus, and send the bank command (312
                // down, 313 up) only when the profile does not take it.
                if(!controller.moveFocus(-1, value)) bankController.sendCommand(312, value);
            }else if(keyCode == ViewIds.csf_b_up){
                if(!controller.moveFocus(1, value)) bankController.sendCommand(313, value);
            }
            else if(keyCode == ViewIds.csf_p_down) bankController.sendCommand(310, value);
            else if(keyCode == ViewIds.csf_p_up) bankController.sendCommand(311, value);

            else if(keyCode == ViewIds.csf_shift)  bankController.handleResponse(419, value);
            else if(keyCode == ViewIds.csf_option)  bankController.handleResponse(420, value);
            else if(keyCode == ViewIds.csf_read)  bankController.handleResponse(423, value);
            else if(keyCode == ViewIds.csf_write)  bankController.handleResponse(424, value);
            else if(keyCode == ViewIds.csf_trim)  bankController.handleResponse(425, value);
            else if(keyCode == ViewIds.csf_save)  bankController.handleResponse(429, value);
            else if(keyCode == ViewIds.csf_undo)  bankController.handleResponse(430, value);

            else if(keyCode == ViewIds.csf_control)  bankController.handleResponse(421, value);
            else if(keyCode == ViewIds.csf_alt)  bankController.handleResponse(422, value);

            else if(keyCode == ViewIds.csf_touch)  bankController.handleResponse(426, value);
            else if(keyCode == ViewIds.csf_latch)  bankController.handleResponse(427, value);
            else if(keyCode == ViewIds.csf_group)  bankController.handleResponse(428, value);

            else if(keyCode == ViewIds.csf_cancel)  bankController.handleResponse(431, value);
            else if(keyCode == ViewIds.csf_enter)  bankController.handleResponse(432, value);

            else if(keyCode == ViewIds.csf_marker)  bankController.handleResponse(506, value);
            else if(keyCode == ViewIds.csf_nudge)  bankController.handleResponse(507, value);
            else if(keyCode == ViewIds.csf_cycle)  bankController.handleResponse(505, value);
            else if(keyCode == ViewIds.csf_drop)  bankController.handleResponse(508, value);
            else if(keyCode == ViewIds.csf_replace)  bankController.handleResponse(509, value);
            else if(keyCode == ViewIds.csf_click)  bankController.handleResponse(510, value);
            else if(keyCode == ViewIds.csf_solo)  bankController.handleResponse(511, value);

            else if(keyCode == ViewIds.csf_rew)  bankController.broadcastParam(500, value);
            else if(keyCode == ViewIds.csf_ffwd)  bankController.broadcastParam(501, value);
            else if(keyCode == ViewIds.csf_stop)  bankController.broadcastParam(502, value);
            else if(keyCode == ViewIds.csf_play)  bankController.broadcastParam(503, value);
            else if(keyCode == ViewIds.csf_rec){
                // Recording is refused after the free trial window. Since the key value is passed
                // as linkageID, only a release (0) posts the notice.
                if(!allowFeature("Recording", value)) return true;
                bankController.broadcastParam(504, value);
            }
            else if(keyCode == ViewIds.csf_scrub) bankController.broadcastParam(512, value);

            else if(keyCode == ViewIds.csf_zoom) bankController.sendCommand(304, value);

            else if(keyCode == ViewIds.csf_nav_left)  bankController.sendCommand(300, value);
            else if(keyCode == ViewIds.csf_nav_right)  bankController.sendCommand(301, value);
            else if(keyCode == ViewIds.csf_nav_up)  bankController.sendCommand(302, value);
            else if(keyCode == ViewIds.csf_nav_down)  bankController.sendCommand(303, value);

        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /** Saves current in-memory mapping to a user-selected map filename. */
    protected void showSaveMapDialog(String fName){
        try {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View layout = inflater.inflate(LayoutIds.dlg_save, null);
            final EditText nameField = layout.findViewById(ViewIds.dlg_save_fname);
            nameField.setText(fName);
            if(ObjectTunnel.isFree){
                nameField.setFocusable(false);
                nameField.setEnabled(false);
            }
            final Dialog saveDialog = DeviceUtils.showViewDialog(this, "Save MIDI map (as)", layout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dInterface, int which) {
                    // -2 is the negative button, which closes the dialog without saving.
                    if(which == -2) return;
                    try {// OK
                        // Full paths are compared ignoring case, so changing only the case of the
                        // name does not count as a new map.
                        boolean changed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim()).equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + fName);
                        MidiMapIO.exportDocumentWithNotice(ObjectTunnel.current(),ObjectTunnel.current().layoutDocument, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim(), System.currentTimeMillis() % 4 == 0);
                        // A new name becomes the midi_map preference and the screen reloads
                        // through onModeToggled(true).
                        if(changed){//remember the new map name in preferences
                            if(prefsEditor == null) prefsEditor = prefs.edit();
                            prefsEditor.putString("midi_map", nameField.getText().toString().trim());
                            prefsEditor.commit();
                            onModeToggled(true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 3);

            // Enter in the name field saves and closes the dialog as OK would, except in the free
            // version.
            nameField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {// OK
                    if(!ObjectTunnel.isFree && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        try {
                            boolean changed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim()).equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + fName);
                            MidiMapIO.exportDocumentWithNotice(MIDISubActivity.this,ObjectTunnel.current().layoutDocument, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim(), System.currentTimeMillis() % 10 <= 1);
                            if(changed){
                                if(prefsEditor == null) prefsEditor = prefs.edit();
                                prefsEditor.putString("midi_map", nameField.getText().toString().trim());
                                prefsEditor.commit();
                                onModeToggled(true);
                            }
                            saveDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });


        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows msg in place of any dialog2 dialog; connectionError stays true until OK.
     */
    protected void showConnectionError(String msg){
        connectionError = true;
        try{ dialog2.dismiss();}catch(Exception e){}
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setTitle("Connection Error");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{applyImmersiveMode();}catch(Exception e){}
                    connectionError = false;
                }
            });
            dialog2 = builder.show();
        }catch(Exception e) { e.printStackTrace();}
    }

    //sets image and background of an image button; -1 leaves a value unchanged
    protected void styleButton(int id, int imgId, int backg) {
        try{
            View v = findViewById(id);
            // The platform ImageButton gets plain background colours, while the library
            // ImageButton gets applyState with state 0 (default colour) or 1 (accent 9). Values 1
            // and 2 both select accent 9; values other than -1, 0, 1 and 2 are used as colours.
            if (v instanceof ImageButton) {
                ImageButton button = ((ImageButton) v);
                if(imgId != -1) button.setImageResource(imgId);
                if(backg != -1){
                    if(backg == 0) button.setBackgroundColor(getResources().getColor(ColorIds.button_bg));
                    else if(backg == 1 || backg == 2) button.setBackgroundColor(accentColors[9]);
                    else button.setBackgroundColor(backg);
                }
            } else if (v instanceof de.rennotro.android.widget.ImageButton) {
                de.rennotro.android.widget.ImageButton button = ((de.rennotro.android.widget.ImageButton) v);
                if (imgId != -1) button.setImageResource(imgId);
                if (backg != -1) {
                    if (backg == 0) button.applyState(0, getResources().getColor(ColorIds.button_bg));
                    else if (backg == 1 || backg == 2) button.applyState(1, accentColors[9]);
                    else button.setBackgroundColor(backg);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked before the MultitouchComponent test in dispatchTouchEvent, so a view that is both is
     * handled as a plain control.
     */
    private boolean isControlView(View v){
        return (v instanceof ImageButton || v instanceof Button || v instanceof ImageView);
    }

    /**
     * Linear scan in list order, first over channelMaps[0], then over extraViewIds. The first view
     * whose on-screen rectangle contains the point wins, edges included. Coordinates must be
     * screen coordinates, as dispatchTouchEvent makes them.
     */
    protected View findViewAt(float x, float y, boolean visible){
        for(int n = 0; channelMaps != null && channelMaps[0] != null && n < channelMaps[0].length; ++n){
            View bt = findViewById(channelMaps[0][n]);
            if(bt != null){
                bt.getLocationOnScreen(locationBuffer2);
                if(x >= locationBuffer2[0] && x <= locationBuffer2[0] + bt.getWidth()){
                    if(y >= locationBuffer2[1] && y <= locationBuffer2[1] + bt.getHeight()){
                        return bt;
                    }
                }
            }
        }
        if(extraViewIds == null) return null;
        for(int n = 0; n < extraViewIds.length; ++n){
            View bt = findViewById(extraViewIds[n]);
            if(bt != null){
                bt.getLocationOnScreen(locationBuffer2);
                if(x >= locationBuffer2[0] && x <= locationBuffer2[0] + bt.getWidth()){
                    if(y >= locationBuffer2[1] && y <= locationBuffer2[1] + bt.getHeight()){
                        return bt;
                    }
                }
            }
        }
        return null;
    }

    /** Tells the user that a feature is disabled in the demo version. */
    protected void showDemoDisabled(String what){
        // connectionError is held and state saved before the notice; names ending in " are" drop
        // the "is".
        connectionError = true;
        try{ dialog2.dismiss();}catch(Exception e){}
        try{ObjectTunnel.current().saveState();}catch(Exception e){};
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(!what.endsWith(" are")) builder.setMessage(what + " is now disabled!");
            else builder.setMessage(what + " now disabled!");
            builder.setTitle("Demo mode");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{applyImmersiveMode();}catch(Exception e){}
                    connectionError = false;
                }
            });

            dialog2 = builder.show();
        }catch(Exception e){}
    }

	/**
	 * Forwards the event to the mixer strip and records which end it is at. Non-move events set -1
	 * at the left end, 1 at the right end and 0 in between. A move resets to 0 only while
	 * scrolling is possible both ways, so an edge state survives a drag that starts at an end.
	 */
	private boolean scrollTouch(MotionEvent ev) {
		if(scrollView == null)	scrollView = (HorizontalScrollView)findViewById(ViewIds.m_scroll);
		int pId = de.rennotro.android.widget.TouchUtils.findPointerInView(scrollView, ev);
		if(pId < 0) return false;
		
		if(de.rennotro.android.widget.TouchUtils.isMove(ev, -1)) {
			if(scrollView.canScrollHorizontally(-1) && scrollView.canScrollHorizontally(1))
				cellHeight = 0;
		} else if(!scrollView.canScrollHorizontally(-1)) cellHeight = -1;
		else if(!scrollView.canScrollHorizontally(1)) cellHeight = 1;
		else	cellHeight = 0;
		
		return scrollView.onTouchEvent(ev);
	}

	protected void putPref(String key, int value) {
		try{
			if(prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putInt(key, value);
			prefsEditor.commit();
		} catch(Exception e) {}
	}

	/**
	 * Inverse of handleCsfKey's codes: takes a connector code and returns the key's view id, or -1
	 * without a connector or for unknown codes.
	 */
	public int getCsfCode(int c) {
		if(bankController == null) return -1;
		int msCode = -1;
	
		try {
			switch(c) {
				case 200: msCode = ViewIds.csf_track;	break;
				case 201: msCode = ViewIds.csf_send; 	break;
				case 202: msCode = ViewIds.csf_pan; 	break;
				case 203: msCode = ViewIds.csf_plugin;break;
				case 204: msCode = ViewIds.csf_eq;		break;
				case 205: msCode = ViewIds.csf_instr;	break;
				case 310: msCode = ViewIds.csf_p_down;	break;
				case 311: msCode = ViewIds.csf_p_up;	break;
				case 312: msCode = ViewIds.csf_b_down;	break;
				case 313: msCode = ViewIds.csf_b_up;	break;
				case 317: msCode = ViewIds.csf_flip;	break;
				case 304: msCode = ViewIds.csf_zoom;	break;
				case 400: msCode = ViewIds.csf_global;	break;
				case 401: msCode = ViewIds.csf_name_value;	break;
				case 402: msCode = ViewIds.csf_smpte_beats; break;
				case 403: msCode = ViewIds.csf_f1;	break;
				case 404: msCode = ViewIds.csf_f2;	break;
				case 405: msCode = ViewIds.csf_f3;	break;
				case 406: msCode = ViewIds.csf_f4;	break;
				case 407: msCode = ViewIds.csf_f5;	break;
				case 408: msCode = ViewIds.csf_f6;	break;
				case 409: msCode = ViewIds.csf_f7;	break;
				case 410: msCode = ViewIds.csf_f8;	break;
				case 411: msCode = ViewIds.csf_g1;	break;
				case 412: msCode = ViewIds.csf_g2;	break;
				case 413: msCode = ViewIds.csf_g3;	break;
				case 414: msCode = ViewIds.csf_g4;	break;
				case 415: msCode = ViewIds.csf_g5;	break;
				case 416: msCode = ViewIds.csf_g6;	break;
				case 417: msCode = ViewIds.csf_g7;	break;
				case 418: msCode = ViewIds.csf_g8;	break;
				case 419: msCode = ViewIds.csf_shift;	break;
				case 420: msCode = ViewIds.csf_option;	break;
				case 421: msCode = ViewIds.csf_control;	break;
				case 422: msCode = ViewIds.csf_alt;		break;
				case 423: msCode = ViewIds.csf_read;	break;
				case 424: msCode = ViewIds.csf_write;		break;
				case 425: msCode = ViewIds.csf_trim;	break;
				case 426: msCode = ViewIds.csf_touch;	break;
				case 427: msCode = ViewIds.csf_latch;	break;
				case 428: msCode = ViewIds.csf_group;	break;
				case 429: msCode = ViewIds.csf_save;	break;
				case 430: msCode = ViewIds.csf_undo;	break;
				case 431: msCode = ViewIds.csf_cancel;	break;
				case 432: msCode = ViewIds.csf_enter;	break;
				case 500: msCode = ViewIds.csf_rew;	break;
				case 501: msCode = ViewIds.csf_ffwd;	break;
				case 502: msCode = ViewIds.csf_stop;	break;
				case 503: msCode = ViewIds.csf_play;	break;
				case 504: msCode = ViewIds.csf_rec;	break;
				case 505: msCode = ViewIds.csf_cycle;	break;
				case 506: msCode = ViewIds.csf_marker;	break;
				case 507: msCode = ViewIds.csf_nudge;	break;
				case 508: msCode = ViewIds.csf_drop;	break;
				case 509: msCode = ViewIds.csf_replace;	break;
				case 510: msCode = ViewIds.csf_click;	break;
				case 511: msCode = ViewIds.csf_solo;	break;
				case 512: msCode = ViewIds.csf_scrub;	break;
			}
		} catch (Exception e) {e.printStackTrace();}
		
		return msCode;
	}

	/**
	 * Codes below buttonIdCount index the profile's labels directly; others are looked up in
	 * controlIds. Unmatched codes give "".
	 */
	protected String getLabel(int code) {
		if(code >= 0 && code < DawProfile.buttonIdCount) return controller.getLabels()[code]; 
		else {
			for(int i=0;i<DawProfile.controlIds.length;i++)
				if(code == DawProfile.controlIds[i]) return controller.getLabels()[i];
		}
		return "";
	}

	/**
	 * Returns preset names followed by the map's user scale names; for example, N presets plus two
	 * user scales give N + 2 names.
	 */
	String[] loadScaleNames() {
		int	len = ScaleTables.SCALE_NAMES.length;
		String[] tmpStr = null;
		NodeList nl = null;
		try {
			if(mapDocument == null)
				mapDocument = MidiMapIO.parseFile(new File(this.getExternalFilesDir(null), "midi_maps/"+prefs.getString("midi_map", "default.xml")));
			nl = MidiMapIO.getNestedElements(mapDocument, "userscales", "scale");
			if(nl != null) len += nl.getLength();
			else {
				// For the default map without user scales, the two built-in scales are added and
				// the method calls itself once more to read them.
				if(prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) {
					addUserScales();
					return loadScaleNames();
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		tmpStr = new String[len];
		System.arraycopy(ScaleTables.SCALE_NAMES, 0, tmpStr, 0, ScaleTables.SCALE_NAMES.length);
		
		if(nl != null) {
			for(int i=0;i<nl.getLength();i++) {
				tmpStr[ScaleTables.SCALE_NAMES.length+i] = ((Element)nl.item(i)).getAttribute("name");
			}
		}	
		
		return tmpStr;
	}

	/**
	 * Widens the pressure and size ranges. Because of the else, a value that lowers a minimum does
	 * not raise the maximum in the same call. For example, a first pressure of 0.4 sets only
	 * bestDistance; a later 0.6 is not below 0.4, so it becomes maxPressure. Values of 2 or more,
	 * or 0 and below, never count.
	 */
	protected void trackPressure(MotionEvent ev, int pointerIndex) {
		if(ev.getPressure(pointerIndex) > 0 && ev.getPressure(pointerIndex) < bestDistance) {
			bestDistance = ev.getPressure(pointerIndex); thresholdsChanged = true;
		} else if(ev.getPressure(pointerIndex) < 2 && ev.getPressure(pointerIndex) > maxPressure) {
			maxPressure = ev.getPressure(pointerIndex); thresholdsChanged = true;
		}
		if(ev.getSize(pointerIndex) > 0 && ev.getSize(pointerIndex) < maxTouchY) {
			maxTouchY = ev.getSize(pointerIndex); thresholdsChanged = true;
		} else if(ev.getSize(pointerIndex) < 2 && ev.getSize(pointerIndex) > maxScale) {
			maxScale = ev.getSize(pointerIndex); thresholdsChanged = true;
		}
	}

	public void sendBytes(byte[] data) {
		try {
			// Without a controller output, data is dropped.
			if(ccOutput == null) return;
			if(helpShown) ccOutput.sendInBackground(data);	
			else ccOutput.send(data);
		} catch (NetworkOnMainThreadException nomie) {
			// The message that threw is not resent; only later sends go to the background.
			helpShown = true;
			nomie.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean sendResponse(byte[] mes) {
		try{
			byte[] resp = findResponse(mes);
			// Replies shorter than three bytes are not sent, and the caller then passes the
			// message on.
			if(resp != null && resp.length >= 3) {
				DeviceUtils.logBytesLabeled(3, "sending response", resp);
				sendBytes(resp);
				return true;
			}
		} catch(Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * Looks the key's view id up in keyMap row 0. Negative assignments (-1 to -8) switch screens
	 * on press and reset the key's look, and releases of them do nothing.
	 */
	protected void handleKey(int keyCode, int val) {
		for(int i=0;i<keyMap[0].length; i++) {
			if(keyCode == keyMap[0][i]) {
				if(keyMap[1][i] < 0 && keyMap[1][i] >= -8) {
					if(val != 0 && keyMap[1][i] != 0) {
						handleControlAction(keyMap[1][i]);
						try{
							((de.rennotro.android.widget.Button)findViewById(keyCode)).applyState(0, -1);
						} catch(Exception e) {e.printStackTrace();}
					}
					return;
				}
				// Control ids are turned into indexes in place, so the lookup happens once; an
				// unknown id falls back to i + 10.
				if((keyMap[1][i] >= DawProfile.buttonIdCount)) {
					keyMap[1][i] = DawProfile.indexOfControlId(keyMap[1][i]);
					if(keyMap[1][i] == Integer.MAX_VALUE) keyMap[1][i] = i+10;
				}
				int id = DawProfile.controlIds[keyMap[1][i]];
				// The profile gets the event first; handleCsfKey runs only when the profile does
				// not handle it.
				if(controller != null && controller.handleButtonEvent(id, val, false, false)) return;
				
				handleCsfKey(id, val);
				return;
			}
		}
	}

	public void setAssignTarget(int set) {
		activeKeyGroup = set;
		// The hint toast appears only on the transport screen (mode 1).
		if(activeKeyGroup != -1 && mode == 1) {
			try {
				Toast.makeText(this, "Touch F-key and select functions from list.\nTouch context menu again to exit assignment mode", Toast.LENGTH_LONG).show();
			} catch(Exception e) {}
		}
	}

	protected PadPopup getSwipeDetector() {
		return activePopup;
	}

	protected void setDeviceType(int devType) {
		try {
			// The same type keeps the profile and only updates its screen mode.
			if(controller != null && controller.getDawType() == devType) {
				controller.setSurfaceMode(mode);
				return;
			}
			flagX = false;
			needsRefresh = false;
			controller = DawProfile.create(devType, bankController, ObjectTunnel.getListener());
		
			ObjectTunnel.setProfile(controller);
			if(controller != null) {
				controller.setSurfaceMode(mode);
				// Connection mode: 20, or 16 for type 2, plus 1 with id_xt. OR 0x100 when
				// mcu_auto_detect is off; that preference defaults to whether the type is special,
				// so an unset value adds 0x100 only for non-special types. Type 4 always gets
				// 0x10000 here.
				int connectionMode = 20;
				if(devType == 2) connectionMode = 16;
				if(prefs.getBoolean("id_xt", false)) connectionMode++;	// assume XT
				if(!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(devType))) connectionMode |= 0x100;
				if(devType == 4) connectionMode |= 0x10000;
				bankController.setConnectionMode(devType, connectionMode);
			}
			// sequencerMode is updated even when no profile could be created.
			sequencerMode = devType;
		} catch(Exception e) {}
	}

	/**
	 * The parameter mode is the touch phase (1 press, 0 release, other values moves) and shadows
	 * the screen mode field, which is read as this.mode.
	 */
	void handleSwipe(int mode, MotionEvent ev, int pId) {
		try {
			if((awaitingMenuClose || activeKeyGroup != -1) && this instanceof EditableSubActivity) 
				return;
			int swipeMode = Integer.parseInt(prefs.getString("swipe_nav", "2"));
			// Swipes are off with swipe_nav 0. They are also ignored for secondary or multiple
			// pointers, without a recorded press, and for presses within 8 dp of the left or right
			// screen edge.
			if(swipeMode == 0 || currentPoint.x < 0 || pId > 0 || ev.getPointerCount() > 1 || currentPoint.x < density*8 || currentPoint.x > screenWidth-density*8) return;
			
			if(mode < 0) mode = de.rennotro.android.widget.TouchUtils.getTouchState(ev, pId);

			if(mode == 1) {
				// two taps within 350 ms open the menu instead of starting a swipe
				handler.removeMessages(SWIPE_TIMEOUT);		
				long timestamp = System.currentTimeMillis();
				// Two presses within 350 ms open the menu.
				if(timestamp - lastInputTime < 350) {
					showMenu();
					return;
				}
				lastInputTime = timestamp;
				// swipe_nav 1 stops here. At 2, a press at least 12 dp from every edge starts the
				// 600 ms hold timer that opens the swipe target dialog.
				if(swipeMode < 2) return;
				if(ev.getX(pId) < 12*density || ev.getX(pId)>screenWidth-12*density || ev.getY(pId)>screenHeight-12*density || ev.getY(pId) < 12*density) return;
				Message m = Message.obtain(handler, SWIPE_TIMEOUT);
				handler.sendMessageDelayed(m, 600);
				
			} else if(mode == 0) {
				handler.removeMessages(SWIPE_TIMEOUT);
				// currentPoint holds the press and downPoint the release, so a finger moving left
				// gives positive diffX.
				int diffX = currentPoint.x-downPoint.x;
				int diffY = currentPoint.y-downPoint.y;
				
				// The larger axis decides, and it must reach 40 dp. The result is the bit shift of
				// that direction: 0 for a finger moving left, 4 right, 8 up, 12 down.
				if(Math.abs(diffX) >= Math.abs(diffY)) {
					if(Math.abs(diffX) < density*40) return;
					mode = (diffX > 0 ? 0 : 4);
				} else {
					if(Math.abs(diffY) < density*40) return;
					mode = (diffY > 0 ? 8 : 12);
				}
				
				int control = 0;
				int swipeTargets = prefs.getInt(modeCodes[this.mode]+"_swipe_targets", 0);
				if(swipeTargets == 0) {
					if(swipeMode == 2 && mode != -1) Toast.makeText(this, "No swipe targets set. Touch and hold empty space to edit", Toast.LENGTH_SHORT).show();
					return;
				}
				// four bits per swipe direction
				control = (swipeTargets >> mode) & 0xf;
				if(control == 0) return;
				if(control > 0) {
					// Layouts without Mixer and Transport move targets above 1 by two, so target 2
					// opens the keyboard (-4).
					if(isCompactLayout || prefs.getBoolean("ptl", false)) {
						if(control > 1) control += 2;
					}
					handleControlAction(-control);
				}
			} else {
				// Moving more than 3 dp from the press cancels the hold timer.
				if(Math.abs(ev.getX(pId)-currentPoint.x) > density*3 || Math.abs(ev.getY(pId)-currentPoint.y) > density*3) handler.removeMessages(SWIPE_TIMEOUT);	
			}
		} catch(Exception e) {e.printStackTrace();}
	}

    protected void putBooleanPref(String key, boolean value) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putBoolean(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    // falls back to values stored as strings
    protected int getIntPref(String key, int defValue) {
        // Values stored as strings are also accepted: "5" gives 5, and anything unparsable gives
        // defValue.
        try {
            return prefs.getInt(key, defValue);
        } catch (Exception e) {
            try {
                return Integer.valueOf(prefs.getString(key, String.valueOf(defValue)));
            } catch (Exception e2) {}
        }
        return defValue;
    }

    /**
     * Adds the listener once. Only type 4 registers the accelerometer; in the free version that
     * also schedules message 8453 an hour later unless one is pending.
     */
    protected void addMusicListener(int type, PositionListener listener) {
        if (musicListeners == null) {musicListeners = new Vector<PositionListener>();}

        if (!musicListeners.contains(listener)) {musicListeners.add(listener);}

        // only type 4 uses the accelerometer
        if (type != 4) {
            return;
        }
        try {
            sensorManager = (SensorManager) getSystemService(context.SENSOR_SERVICE);
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel == null) {return;}
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
            DeviceUtils.logIfVerbose(Log.VERBOSE, "Sensor: " + accel.toString());
            if (ObjectTunnel.isFree && !handler.hasMessages(8453)) {
                Message msg = Message.obtain();
                msg.what = 8453;
                handler.sendMessageDelayed(msg, 60 * 60000L);
            }
        } catch (Exception e) {
        }
    }

    protected void postRingArray(final int mode, final String key, int circularTag, int firstVal, int secondVal) {
        try {
            Message msg = Message.obtain();
            msg.what = mode;
            Bundle b = new Bundle();
            // The low byte of mode picks the ring: 1, 2 and 6 use channelTable, while 0 and 8 use
            // ccIds. Other types are posted with an empty bundle.
            switch (mode & 0xFF) {
                case 1:
                case 2:
                case 6:
                    // The index wraps before writing; after 32 posts pressure is 32, which exceeds
                    // 31, so row 0 is written again.
                    if (pressure > channelTable.length - 1) {pressure = 0;}
                    channelTable[pressure][0] = circularTag;
                    channelTable[pressure][1] = firstVal;
                    b.putIntArray(key, channelTable[pressure]);
                    pressure++;
                    break;
                case 0:
                case 8:
                    if (midiInPort > ccIds.length - 1) {midiInPort = 0;}
                    ccIds[midiInPort][0] = circularTag;
                    ccIds[midiInPort][1] = firstVal;
                    ccIds[midiInPort][2] = secondVal;
                    b.putIntArray(key, ccIds[midiInPort]);
                    midiInPort++;
                    break;
            }
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }

    protected void postStringMessage(int mode, String key, String message) {
        try {
            Message msg = Message.obtain();
            msg.what = mode;
            Bundle b = new Bundle();
            b.putString(key, message);
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }

    /**
     * Loads the map named in midi_map, or default.xml when none is set, and returns the response
     * of the first matching active query in document order. null means no map, no queries or no
     * match.
     */
    protected byte[] findResponse(byte[] midi) {
        if (!loadMidiMap(prefs.getString("midi_map", null))) {
            return null;
        }
        NodeList queries = mapDocument.getDocumentElement().getElementsByTagName("query");

        if (queries == null || queries.getLength() == 0) {
            return null;
        }

        Element query;

        for (int i = 0; i < queries.getLength(); i++) {
            query = (Element) queries.item(i);

            // Queries marked active="false", and queries without a response, are skipped.
            if (query.hasAttribute("active") && query.getAttribute("active").equalsIgnoreCase("false")) {
                continue;
            }

            if (!query.hasAttribute("response")) {
                continue;
            }

            // Incoming data that matches the identity template is answered by a query with no midi
            // attribute, or one whose midi also matches it.
            if (this.matchesTemplate(midi, identityRequest) && (!query.hasAttribute("midi") || this.matchesTemplate(DeviceUtils.parseBytes(query.getAttribute("midi")), identityRequest))) {
                // direct identity request
                return DeviceUtils.parseBytes(query.getAttribute("response"));
            } else if (query.hasAttribute("midi") && this.matchesTemplate(DeviceUtils.parseBytes(query.getAttribute("midi")), midi)) {
                return DeviceUtils.parseBytes(query.getAttribute("response"));
            }
        }

        return null;
    }

    protected void postDelayedMessage(int msgType, int delay, String key, Object data) {
        try {
            Message msg = Message.obtain();
            msg.what = msgType;
            Bundle b = null;

            // int[] and String data are stored under key, other types give an empty bundle, and
            // null data sends no bundle.
            if (data != null) {
                b = new Bundle();

                if (data != null) {
                    if (data instanceof int[]) {
                        b.putIntArray(key, (int[]) data);
                    } else if (data instanceof String) {
                        b.putString(key, (String) data);
                    }
                }
                msg.setData(b);
            }

            handler.sendMessageDelayed(msg, delay);
        } catch (Exception e) {}
    }

    /**
     * Posts msgType with the int array under key; if the bundle cannot be built, the message goes
     * without data.
     */
    protected void postIntArrayMessage(int msgType, String key, int[] data) {
        try {
            Message msg = Message.obtain();
            msg.what = msgType;
            try {
                Bundle b = new Bundle();
                b.putIntArray(key, data);
                msg.setData(b);
            } catch (Exception e) {}
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }

    /**
     * Adds a userscales element with two scales to the loaded map and saves it as default.xml. It
     * needs mapDocument to be loaded; callers only use it while midi_map is default.xml.
     */
    void addUserScales() {
        Element scales = MidiMapIO.createChildWithId(mapDocument.getDocumentElement(), "userscales", -1);
        Element scale = MidiMapIO.createChildWithId(scales, "scale", -1);
        scale.setAttribute("name", "Lydian Dominant");
        scale.setAttribute("steps", "0,2,4,6,7,9,10");
        scale = MidiMapIO.createChildWithId(scales, "scale", -1);
        scale.setAttribute("name", "Persian");
        scale.setAttribute("steps", "0,1,4,5,6,8,11");
        try {
            MidiMapIO.saveDocument(mapDocument, context.getExternalFilesDir(null) + "/midi_maps/default.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true would make showMenu do nothing.
     */
    protected boolean isSkinEnabled() {
        return false;
    }

    protected void applySkin(Skin skin) {
        // The whole view tree is styled before onSkinApplied runs; this.skin is updated only after
        // the hook returns.
        applySkinRecursive((ViewGroup) findViewById(ViewIds.top), skin);
        onSkinApplied();

        this.skin = skin;
    }

    /**
     * Styles the group, recurses into child groups and gives Skinnable views a renderer, or none
     * for a null skin. Plain image and text views get applyTo. A failing child is skipped, so the
     * rest of the tree is still styled.
     */
    protected void applySkinRecursive(ViewGroup parent, Skin skin) {
        try {
            skin.applyToGroup(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            View v;
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                v = parent.getChildAt(i);

                if (v instanceof ViewGroup) {
                    try {
                        applySkinRecursive((ViewGroup) v, skin);
                    } catch (Exception e) {
                    }
                } else if (v instanceof Skinnable) {
                    ((Skinnable) v).setRenderer((skin != null) ? skin.createRenderer((Skinnable) v) : null);
                    // On API 16 to 20 the view is redrawn 100 ms later.
                    if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
                        v.postInvalidateDelayed(100);
                    }
                } else if (v instanceof ImageView || v instanceof TextView) {
                    try {
                        skin.applyTo(v);
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSkinApplied() {}

    /** Builds the screen's views; sub-screens override it and call it from onCreate and on configuration changes. */
    protected void setupLayout() {}

    /** A strip's fader was touched (on) or released; sub-screens may react. */
    protected void onChannelFlag(int channel, boolean on, int flags) {}

    /**
     * Called after port changes with the port group: 0 external input, 1 external output, 2
     * controller output, 3 controller input.
     */
    protected void onDeviceResult(int type, DeviceInfo info) {}

    /**
     * Hook for touches on text views: mode is the view id, touchID 1 for press and 0 for release,
     * and index the pointer index.
     */
    void handleTouch(int mode, int touchID, MotionEvent event, int index) {}

    /** Enters edit mode for a mode >= 0, leaves it for -1. */
    public void setEditMode(int mode) {
        editMode = mode != -1;
    }

    /**
     * Receives every handler message that UiMessageHandler does not finish itself.
     */
    void onMessage(Message msg) {}

    /**
     * Receives controller input not answered from the MIDI map.
     */
    protected void onMidiData(int port, int uid, byte[] data, long timestamp) {}

    /**
     * Called with true after the MIDI map changes name; screens reload from it.
     */
    protected void onModeToggled(boolean forward) {
    }

    /**
     * Default for the four profile queries below; returns false for every control.
     */
    protected boolean canHandle(int controlIndex) {
        return false;
    }

    /**
     * Hook run on the UI thread after each connectToService.
     */
    protected void onConnectionLost() {}

    /**
     * Called with -1 or 1 when a release reaches an end of the mixer strip.
     */
    protected void onItemSelected(int id) {}

    protected void onStartAction() {}

    // The profiles reach the members above under these names.
    public boolean checkFlag(int controlIndex) { return canHandle(controlIndex); }
    public boolean isLocked(int controlIndex) { return canHandle(controlIndex); }
    public boolean isHidden(int controlIndex) { return canHandle(controlIndex); }
    public boolean isAssigned(int controlIndex) { return canHandle(controlIndex); }
    public void setButtonState(int id, int imgId, int backg) { styleButton(id, imgId, backg); }
    public void updateButton(int id, int imgId, int backg) { styleButton(id, imgId, backg); }
    public void updateTransportButton(int id, int imgId, int backg) { styleButton(id, imgId, backg); }
    public void setControlValue(int id, int imgId, int backg) { styleButton(id, imgId, backg); }
    public void sendRouted(int id, int imgId, int backg) { styleButton(id, imgId, backg); }
    public void onKey(int id, int event, int data) { onDeviceEvent(id, event, data); }
    public void onSessionClosed() { onStartAction(); }
    public void handleDisconnect() { onStartAction(); }
    public Context getContext() { return getContext2(); }
    public PadPopup getToolbar() { return getSwipeDetector(); }
    public PadPopup getButtonPanel() { return getSwipeDetector(); }
    public PadPopup getKeyPanel() { return getSwipeDetector(); }
    public PadPopup getFunctionKeys() { return getSwipeDetector(); }
    public PadPopup getTransportBar() { return getSwipeDetector(); }
    public PadPopup getPort() { return getSwipeDetector(); }
    public void setSelectedChannel(int index) { setFocusChannel(index); }

    /** The sub-activity with a channel focus keeps it here. */
    protected void setFocusChannel(int index) {}

    /** Starts this activity afresh, e.g. to take up a new pad size. */
    public void relaunch() { recreate(); }

    /** Lights (state 1) or clears (0) the select LED of one channel; only channel views have them. */
    public void setChannelLed(int channel, int imgId, int state) {}

    /**
     * Hook for plain buttons and popup buttons: id is the view id, event 1 for press and 0 for
     * release, data the pointer index.
     */
    void onDeviceEvent(int id, int event, int data) {}

    /**
     * A non-null title adds the screen's edit entry to the menu.
     */
    protected String getDefaultTitle() {
        return null;
    }

    /**
     * Sets title and background of a widget button.
     *
     * @param id    resource id of the target button
     * @param label title to show, null leaves icon and title untouched
     * @param bg    -1 leaves the background untouched, 0 uses the default button color,
     *              1 the accent color, any other value is used as background color
     */
    protected void setButtonStyle(int id, String label, int bg) {
        try {
            View v = findViewById(id);
            if (v instanceof de.rennotro.android.widget.Button) {
                de.rennotro.android.widget.Button btn = (de.rennotro.android.widget.Button) v;

                // A label replaces the icon, and its size scales with density: 22 at density 2.
                if (label != null) {
                    btn.setIcon(null);
                    btn.setTitle(label);
                    btn.setTextSize(11 * density);
                }

                if (bg != -1) {
                    if (bg == 0) {
                        btn.setStateColor(0, getResources().getColor(ColorIds.button_bg));
                    } else if (bg == 1) {
                        btn.setStateColor(1, accentColors[9]);
                    } else {
                        btn.setBackgroundColor(bg);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * showMenu calls it with false to drop the edit preference when a pending menu close is
     * consumed.
     */
    protected void resetXmlEditPref(boolean isActive) {
        if (!isActive) {
            removePref(modeCodes + "_xmledit");
        }
    }

    // free version: features stay allowed for 15 minutes after the given start time
    protected boolean allowFeature(String featureName, int linkageID) {
        return allowFeatureSince(featureName, linkageID, ObjectTunnel.getInstance().lastConnectivityTime);
    }

    /**
     * After 15 minutes from trialSince, the free version refuses the feature. For linkageID 0 it
     * posts a notice through message 8192: "Recording" gives "nagDialog_Recording no longer
     * available in free version.", and the handler strips the ten-character prefix. The " no
     * longer" words are left out when the name already contains "no more".
     */
    protected boolean allowFeatureSince(String featureName, int linkageID, long trialSince) {
        if (ObjectTunnel.isFree) {
            boolean expired = System.currentTimeMillis() - trialSince >= 15 * 60000L;
            if (expired) {
                if (linkageID == 0) {
                    postStringMessage(8192, "display", "nagDialog_" + featureName + " " + (featureName.toLowerCase().indexOf("no more") == -1 ? "no longer" : "") + " available in free version.");
                }
                return false;
            }

        }
        return true;
    }

    public void showFlagPopup(View anchor, int absX, int absY, final boolean frameless, final boolean nolabel) {
        // The frameless flag hides the loop button's group, and nolabel shows the CC bar.
        PadPopup popup = new FloatingBarController(anchor, frameless, nolabel);
        popup.setSkin(skin);
        popup.showAt(absX, absY);
        // activePopup is set only after showAt, and cleared again by the dismiss listener.
        activePopup = popup;
        activePopup.setDismissListener(new PadPopup.DismissListener() {
            @Override
            public void onDismiss() {
                try {
                    applyImmersiveMode();
                } catch (Exception e) {}
                activePopup = null;
            }
        });
    }

    public void showSimplePopup(View anchor, int absX, int absY) {
        // The function key panel follows the same show and dismiss pattern as the other popups.
        PadPopup popup = new FunctionPanel(anchor);
        popup.setSkin(skin);
        popup.showAt(absX, absY);
        activePopup = popup;
        activePopup.setDismissListener(new PadPopup.DismissListener() {
            @Override
            public void onDismiss() {
                activePopup = null;
                try {
                    applyImmersiveMode();
                } catch (Exception e) {}
            }
        });
    }

    protected void loadRecordIcon(int[] myColors, int[] screenDim) {
        try {
            // The first entry of screenDim is the dot colour; updateChannelValues puts its new
            // colour there.
            ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(getResources(), (mode == 1 || mode == 5) ? DrawableIds.t_rec_0 : DrawableIds.record_0, screenDim[0], screenWidth, density);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showViewPopup(int type, View anchor, int absX, int absY) {
        // Only type 2 shows a panel, the transport panel; other types do nothing.
        if (type == 2) {
            PadPopup popup = new TransportPanel(anchor);
            popup.setSkin(skin);
            popup.showAt(absX, absY);
            activePopup = popup;
            activePopup.setDismissListener(new PadPopup.DismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        applyImmersiveMode();
                    } catch (Exception e) {}
                    activePopup = null;
                }
            });
        }
    }

    protected boolean getBooleanPref(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    protected void putLongPref(String key, long value) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putLong(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    protected void putStringPref(String key, String value) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putString(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    protected void removePref(String key) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.remove(key);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    public void setStreamCallback(StreamCallback streamCallback) {
        this.streamCallback = streamCallback;
    }

    protected void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	private class FunctionPanel extends PadPopup implements View.OnTouchListener {
		public FunctionPanel(View anchor) {
			super(anchor);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void buildContent() {
			// Inflates the function key layout and indexes its children. contentViews slots are
			// filled only for image buttons, so plain buttons leave null slots.
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup panel = (ViewGroup)inflater.inflate(LayoutIds.fl_function, null);
			
			int[][] idx = DeviceUtils.getChildIds(panel);
			contentViews = new View[idx[0].length];

			View top = panel.findViewById(ViewIds.ff_top);
			// Screens larger than 1024 px with density below 1.1 get minimum button sizes and lose
			// their image views.
			boolean wideLowDensity = (screenHeight > 1024 || screenWidth > 1024) && density < 1.1f;
			if (wideLowDensity) {
				for (int i = 0; i<idx[0].length; i++) {
					try  {
						top.findViewById(idx[0][i]).setMinimumWidth(94);
						top.findViewById(idx[0][i]).setMinimumHeight(54);
					} catch(Exception e) {}
				}
				try {
					DeviceUtils.hideViewsByClass(panel, "android.widget.ImageView");
				}catch(Exception e) {}
			}else if (density > 3){
				// Above density 3, each button is fixed at 68 × 46 dp and reinserted at the front
				// of its parent.
				for (int i = 0; i<idx[0].length; i++) {
					try {
						View w = (de.rennotro.android.widget.ImageButton)top.findViewById(idx[0][i]);
						ViewGroup vg = ((ViewGroup)w.getParent());
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) w.getLayoutParams();
						lp.width = (int)(68f*density);
						lp.height = (int)(46f*density);
						vg.removeView(w);
						vg.addView(w, 0, lp);
					} catch(Exception e) {}
				}					
			}
													
			for (int i = 0; i<idx[0].length; i++) {
				View w = top.findViewById(idx[0][i]);
				if (w instanceof Button) ((Button)w).setOnTouchListener(this);
				else if (w instanceof de.rennotro.android.widget.ImageButton) {
					contentViews[i] = ((de.rennotro.android.widget.ImageButton)w);
					((de.rennotro.android.widget.ImageButton)w).setOnTouchListener(this);
				}else if (w instanceof ImageButton) {
					contentViews[i] = ((ImageButton)w);
					((ImageButton)w).setOnTouchListener(this);
				}
			}
			
			setContentView(panel);
			panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// The measured height becomes the popup's bottom margin.
			bottomMargin = panel.getMeasuredHeight();						
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press and release become onDeviceEvent with 1 and 0. Every touch is consumed,
			// including moves, which are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) onDeviceEvent(v.getId(), event.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}
		
		@Override
		public void onPositionChanged(int what, int state) {
			// Shift lights slot 8 and Alt slot 11; F2 to F8 light slots 1 to 7. Any other id
			// updates slot 0, the same slot as F1.
			if (what == ViewIds.ff_shift) try {
				((de.rennotro.android.widget.ImageButton)contentViews[8]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
			} catch(Exception ex) {}
			else if (what == ViewIds.ff_alt) try {
				((de.rennotro.android.widget.ImageButton)contentViews[11]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
			} catch(Exception ex) {}
			else {
				int idx = 0;
				if (what == ViewIds.ff_f2) idx = 1;
				else if (what == ViewIds.ff_f3) idx = 2;
				else if (what == ViewIds.ff_f4) idx = 3;
				else if (what == ViewIds.ff_f5) idx = 4;
				else if (what == ViewIds.ff_f6) idx = 5;
				else if (what == ViewIds.ff_f7) idx = 6;
				else if (what == ViewIds.ff_f8) idx = 7;
				try {
					((de.rennotro.android.widget.ImageButton)contentViews[idx]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
				} catch(Exception ex) {}
			}
		}
	}

	private class TransportPanel extends PadPopup implements View.OnTouchListener {
		public TransportPanel(View anchor) {
			super(anchor);
		}
		
		@Override
		public void onPositionChanged(int what, int state) {
			// For ids other than 504, the activity's own view with that id is lit, always in state
			// 1, with accent 9 or accent 8 by state.
			if (what !=  504) try {
				((de.rennotro.android.widget.ImageButton)MIDISubActivity.this.findViewById(what)).applyState(1, state > 0 ? accentColors[9]:accentColors[8]);
			}catch (Exception e) {
				e.printStackTrace();
			}
			else {
				((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(state, state == 1 ? accentColors[9]:accentColors[8]); 
				// Record shows record_1 while on and the shared idle bitmap otherwise.
				if (state == 1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageResource(DrawableIds.record_1);
				else ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageBitmap(ObjectTunnel.idleBitmap);
			}
		}

		@Override
		public void onPositionChangedWithTarget(int what, int state, int resId) {
			// Only fa3 is handled. resId -1 keeps the icon; state 0 and 1 pick the off and on
			// colours, -1 leaves the colour, and any other state is used as the colour, counted as
			// off when it equals accent 8.
			if (what == ViewIds.fa3) {
				if (resId != -1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageResource(resId);
				if (state == 0)	((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(0, accentColors[8]);
				else if (state == 1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(1, accentColors[9]);
				else if (state != -1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(state != accentColors[8] ? 1 : 0, state);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void buildContent() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup panel = (ViewGroup)inflater.inflate(LayoutIds.fl_auto, null);
			
			int[][] idx = DeviceUtils.getChildIds(panel);
			contentViews = new View[idx[0].length];
			
			View top = panel.findViewById(ViewIds.fa_tpbar);
			// Sizing as in the function panel: big low-density screens get a 70 × 37 minimum,
			// density 4 and above 64 × 42 dp, and compact screens narrower widths.
			boolean wideLowDensity = (screenHeight > 1024 || screenWidth > 1024) && density < 1.1f;
			if (wideLowDensity) for (int i = 0; i<idx[0].length; i++) {
				try {
					top.findViewById(idx[0][i]).setMinimumWidth(70);
					top.findViewById(idx[0][i]).setMinimumHeight(37);
				}catch (Exception e) {}
			}else if ( density >=4 && !compact) {
				for (int i = 0; i<idx[0].length; i++) {
					try {
						View w = top.findViewById(idx[0][i]);
						w.getLayoutParams().width = (int)(64f*density);
						w.getLayoutParams().height = (int)(42f*density);
					} catch(Exception e) {}
				}
			}else if (compact) {
				for (int i = 0; i<idx[0].length; i++) {
					try{
						top.findViewById(idx[0][i]).getLayoutParams().width = (int)((density >= 4 ? 63f : 58f)*density);
					} catch(Exception e) {}
				}
			}
			
			for (int i = 0; i<idx[0].length; i++) {
				View w = top.findViewById(idx[0][i]);
				if (w instanceof Button) ((Button)w).setOnTouchListener(this);
				else if (w instanceof de.rennotro.android.widget.ImageButton) {
					contentViews[i] = ((de.rennotro.android.widget.ImageButton)w); 
					// Slot 2 shows the loop icon for DAW type 5 and the idle bitmap for type 1.
					// Other types show the profile's selected icon and colour.
					if (i==2 && sequencerMode != 1) try {
						if (sequencerMode == 5) ((de.rennotro.android.widget.ImageButton)w).setImageResource(DrawableIds.loop_0);
						else {
							((de.rennotro.android.widget.ImageButton)w).setImageResource(controller.iconIds[controller.selected]);
							((de.rennotro.android.widget.ImageButton)w).applyState(1, accentColors[controller.colorIndices[controller.selected]]);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					((de.rennotro.android.widget.ImageButton)w).setOnTouchListener(this);
					if (i==2 && sequencerMode == 1) 
						((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageBitmap(ObjectTunnel.idleBitmap);
				}
			}
			setContentView(panel);
			panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			bottomMargin = panel.getMeasuredHeight();						
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) onDeviceEvent(v.getId(), event.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}
	}

	private class FloatingBarController extends PadPopup implements View.OnTouchListener {
		private View ccBar, tpBar;
		private boolean hidden, playing, showCcBar;
		private int ccBarOffset = 6;
		
		/**
		 * hidden hides the loop button's group and handleCCSeparately shows the CC bar. If ccBar
		 * is not built yet, the measure throws and is ignored.
		 */
		public FloatingBarController(View anchor, boolean hidden, boolean handleCCSeparately) {
			super(anchor);
			this.hidden = hidden;
			showCcBar = handleCCSeparately; 
			if(showCcBar) {
				try {
					ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					bottomMargin += ccBar.getMeasuredHeight();
				} catch(Exception e) {}
			}
		}
		
		@Override
		protected void buildContent() {
			try {
				LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				ViewGroup ft = (ViewGroup) inflater.inflate(LayoutIds.floating, null);
				try {
					ccBar = ft.findViewById(ViewIds.ft_ccbar);					
				} catch(Exception e) {}
				
				int[][] childIds = DeviceUtils.getChildIds(ft);
				contentViews = new View[childIds[0].length];
				View ttpBar = tpBar = ft.findViewById(ViewIds.ft_tpbar);
				View tcBar = ft.findViewById(ViewIds.ft_ccbar);
				// Large low-density screens get a 70 × 37 minimum, density 4 and above gets 60 ×
				// 40 dp, and compact screens get narrower widths.
				boolean isTallScreen = (screenHeight > 1024  || screenWidth > 1024) && density < 1.1f;
				if(isTallScreen) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							ttpBar.findViewById(childIds[0][i]).setMinimumWidth(70);
							ttpBar.findViewById(childIds[0][i]).setMinimumHeight(37);
						} catch(Exception e) {};
					}
				} else if(density >= 4f && !compact) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							View v = ttpBar.findViewById(childIds[0][i]);
							v.getLayoutParams().width = (int)(density*60f);
							v.getLayoutParams().height = (int)(density*40f);
						} catch(Exception e) {};
					}
				} else if(compact) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							View view = ttpBar.findViewById(childIds[0][i]);									
							// Portrait keyboard on a compact screen uses 56 dp buttons and sets
							// flagZ, which makes onBeforeShow give the transport bar 80 dp of
							// height.
							if(channelModeCC && mode == 3) {
								view.getLayoutParams().width = (int)(56f*density);
								flagZ = true;
							} else {
								view.getLayoutParams().width = (int)((density >= 4f ? 63f : (mode == 4 ? 48 : 58))*density);
							}
						} catch(Exception e) {};
					}
				}

				ccBarOffset = 6;
				for(int i=0;i<childIds[0].length;i++) {
					// Ids are looked for in the CC bar first, then in the transport bar.
					View v = tcBar.findViewById(childIds[0][i]);
					if(v == null) v = ttpBar.findViewById(childIds[0][i]);
					
					LinearLayout.LayoutParams layoutParams = compact ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT) : null;
					if(v instanceof Button) ((Button)v).setOnTouchListener(this);
					else if(v instanceof de.rennotro.android.widget.ImageButton) {
						de.rennotro.android.widget.ImageButton ib = (de.rennotro.android.widget.ImageButton)v;
						contentViews[i] = ib;
						// With more than five children, transport buttons follow the six CC slots:
						// play at 7, record at 8, loop at 9; otherwise at 1, 2 and 3. Their look
						// starts from ObjectTunnel.transportStates 3, 4 and 5.
						if(i == ((contentViews.length > 5 ? ccBarOffset : 0) + 1)) {
							ib.applyState(ObjectTunnel.transportStates[3] == 1 ? 1 : 0, -1);	
							ib.setImageResource(ObjectTunnel.transportStates[3] == 0 ? DrawableIds.play  : DrawableIds.pause);
						} else if(i == ((2 + (contentViews.length > 5 ? ccBarOffset : 0)))) {
							if(ObjectTunnel.transportStates[4] > 0) ib.setImageResource(DrawableIds.record_1);
							else ib.setImageResource(-2);
							ib.applyState(ObjectTunnel.transportStates[4] == 1 ? 1 : 0, -1);
						} else if(i == ((contentViews.length > 5 ? ccBarOffset : 0) + 3)) {
							ib.applyState(ObjectTunnel.transportStates[5] == 1 ? 1 : 0, -1);
							ib.setImageResource(ObjectTunnel.transportStates[5] == 1 ? DrawableIds.loop_1 : DrawableIds.loop_0 );										
						}
						ib.setOnTouchListener(this);
					} else if(v instanceof ImageButton) {
						ImageButton ib = (ImageButton)v;
						contentViews[i] = ib;
						ib.setOnTouchListener(this);							
					}									
				}
				
				try {
					ft.findViewById(ViewIds.xy_oltl).setOnTouchListener(this);					
				} catch(Exception e) {}
				
				try {
					ft.findViewById(ViewIds.xy_oltr).setOnTouchListener(this);					
				} catch(Exception e) {}
				
				setContentView(ft);
				ft.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// The bottom margin is the full height, plus the CC bar when it is shown.
				bottomMargin = ft.getMeasuredHeight();

				if(showCcBar) {
					ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					bottomMargin += ccBar.getMeasuredHeight();
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		
		@Override
		protected void onBeforeShow() {
			if(showCcBar) {
				try {
					ccBar.setVisibility(View.VISIBLE);					
				} catch(Exception e) {e.printStackTrace();}
				
				if(flagZ) {
					((LinearLayout.LayoutParams)tpBar.getLayoutParams()).height = (int)(80f*density);
				}
			}

			// Hides the parent of the loop button, slot 9 or 3, in hidden mode.
			if(hidden) {
				try {
					((ViewGroup)contentViews[contentViews.length > 5 ? 9 : 3].getParent()).setVisibility(View.GONE);										
				} catch(Exception e) {};				
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Press and release become onDeviceEvent; all touches are consumed.
			if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
				MIDISubActivity.this.onDeviceEvent(v.getId(), e.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
				return true;
			}
			return true;
		}

		@Override
		public void onPositionChanged(int tag, int value) {
			// Play (503 on) and stop (502 on) set playing; DAW type 7 also stops on a play
			// release. The ft2 button shows pause while playing.
			if(tag == 502 || tag == 503) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft2);
				if(tag == 503 && value == 1) playing = true;
				else if(tag == 502 && value == 1) playing = false;
				else if(sequencerMode == 7 && tag == 503 && value == 0) playing = false;
					
				m.applyState(playing ? 1 : 0, playing ? accentColors[9] : accentColors[8]);
				m.setImageResource(playing ? DrawableIds.pause : DrawableIds.play);			
				
			} else if(tag == 504) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft3);
				m.applyState(value, -1);
				if(value == 1) m.setImageResource(DrawableIds.record_1);
				else m.setImageResource(-2);
				
			} else if(tag == 505) {
				// Hidden bars ignore loop updates because the loop button is gone.
				if(hidden) return;
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
				m.applyState(value, value == 1 ? accentColors[9] : accentColors[8]);
				m.setImageResource(value == 1 ? DrawableIds.loop_1 : DrawableIds.loop_0);

			} else {
				try {
					// Tags 0 to 5 are CC bar slots coloured by background, except slot 2. On API
					// 22 and later, the bar background is reset and the skin reapplied. Higher
					// tags up to the view count are lit with accent 9 or 8.
					if(tag < ccBarOffset) {
						if(tag != 2) {
							contentViews[tag].setBackgroundColor(value > 0 ? accentColors[9] : accentColors[8]);
							if(Build.VERSION.SDK_INT >= 22) {
								getContentGroup().findViewById(ViewIds.ft_top).setBackgroundResource(DrawableIds.tp_bar_bg);							
								getContentGroup().findViewById(ViewIds.ft_top).setBackgroundResource(DrawableIds.solid_bg);							
								if(skin != null) skin.applyToGroup((ViewGroup)getContentGroup().findViewById(ViewIds.ft_top));
							}
						}
					}
					else if(tag < contentViews.length) ((de.rennotro.android.widget.ImageButton)contentViews[tag]).applyState(1, value > 0 ? accentColors[9] : accentColors[8]);					
				} catch(Exception e) {e.printStackTrace();};				
			}			
		}
		
		@Override
		public void onPositionChangedWithTarget(int tag, int value, int onRes) {
			// Same state rules as the transport panel, for ft4: -1 leaves the colour, and other
			// values are used as the colour.
			if(tag == ViewIds.ft4) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
				if(onRes != -1) m.setImageResource(onRes);
				if(value == 0) m.applyState(0, accentColors[8]);
				else if(value == 1) m.applyState(1, accentColors[9]);
				else if(value == -1);
				else m.applyState(value != accentColors[8] ? 1 : 0, value);
			}
		}
		
	}

	/**
	 * Handler for UI messages.
	 */
	protected class UiMessageHandler extends Handler {	
		@Override
    	public void handleMessage(Message msg) {
			// Display text arrives under "display". A "nagDialog_" prefix (10 characters) shows a
			// demo dialog, and an "alertDialog_" prefix (12 characters) shows a connection error
			// with the prefix removed.
			if(msg.what == 8192 || msg.what == 128) {
				String info = msg.getData().getString("display");
				if(info != null) {
					if(info.indexOf("nagDialog_") != -1 && info.length() > 10) {
						AlertDialog.Builder ad = new AlertDialog.Builder(context);
						ad.setMessage(info.substring(10));
						ad.setTitle("Demo mode");
						ad.setPositiveButton("OK", new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									applyImmersiveMode();
								} catch(Exception e) {}
							}
						});
						ad.show();
					}
					
					// alertShowing stops connection alerts from stacking. The flag is cleared by
					// the OK button or when the dialog is cancelled.
					if(info.indexOf("alertDialog_") != -1 && info.length() > 12 && !alertShowing) {
						AlertDialog.Builder abuilder = new AlertDialog.Builder(context);
						final CheckBox dontAskAgain = new CheckBox(context);
						// Closed-connection messages add a checkbox. dontAskAgain.getParent is
						// non-null only in that case, so only then does OK save the reconnect
						// preference and set flag 0x10000.
						if(info.indexOf("connection closed") != -1 || info.indexOf("last client") != -1) {
							LinearLayout ll = new LinearLayout(context);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setPadding((int)(density*24), (int)(density*12), (int)(density*24), (int)(density*15));
							TextView txt = new TextView(context);
							txt.setTextAppearance(context, android.R.style.TextAppearance_Medium);
							txt.setText(info.substring(12));
							txt.setPadding(0, 0, 0, (int)(density*16)); 
							ll.addView(txt);
							dontAskAgain.setText(" Don't tell me again. Just stay ready / try to reconnect");
							ll.addView(dontAskAgain);
							abuilder.setView(ll);
						} else abuilder.setMessage(info.substring(12));
						
						abuilder.setTitle("Connection error");
						abuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								alertShowing = false;
							}
						});
						abuilder.setPositiveButton("OK", new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								alertShowing = false;
								if(dontAskAgain.getParent() != null) {
									dragging = dontAskAgain.isChecked();
									if(prefsEditor == null) prefsEditor = prefs.edit();
									prefsEditor.putBoolean("reconnect", dontAskAgain.isChecked());
									prefsEditor.commit();
									MidiSupport.setFlags(-1, dontAskAgain.isChecked() ? MidiSupport.getFlags(-1)|0x10000 : MidiSupport.getFlags(-1)&~0x10000);
								}
							}
						});
						abuilder.show();
						// Set after show; both OK and cancel clear it again.
						alertShowing = true;
					}							
				}
				return;
			} else if(msg.what == 8448) { showDemoDialog2(); return; }
			else if(msg.what == 8704) {
				Intent settingsActivity = new Intent(getActivityContext(),
						SettingsActivity.class);					
				// 8704 opens settings under request 1638, so onActivityResult applies the result.
				// 8704 and 8707 then still reach onMessage.
				startActivityForResult(settingsActivity, 1638);
			}
			else if(msg.what == 8707) ObjectTunnel.getInstance().openSettings(4);									
			else if(msg.what == 8452) { disableMidiRelay(); return; }
			else if(msg.what == 8454) { disableMtcDisplay(); return; }
			else if(msg.what == 8455) { enterMidiFeedbackMode(); return; }
			else if(msg.what == 8456) { enterTimecodeMode(); return; }
			else if(msg.what == 8457) { enterProgramBankMode(); return; }
			else if(msg.what == 8458) { disableMpe(); return; }
			else if(msg.what == 8459) { disableComputerKeys(); return; }
			else if(msg.what == 13056) {
				try {
					infoDialog.dismiss();
				} catch(Exception e) {}
				// 13056, the swipe hold timeout, opens the target dialog; ptl and compact layouts
				// use the tablet layout without Mixer and Transport.
				infoDialog = DeviceUtils.showButtonDialog(context, "Swipe Targets", !isCompactLayout && !prefs.getBoolean("ptl", false) ? LayoutIds.swipetarget_dialog : LayoutIds.swipetarget_dialog_tablet, new String[]{"OK", "Cancel"}, new DialogInterface.OnClickListener[]{new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)(((Dialog)dialog).findViewById(ViewIds.swipetarget_top)), "android.widget.Spinner");
									int tags = 0;
									// Each spinner's position fills four bits: positions 1, 0 and
									// 3 give 1 | 0 << 4 | 3 << 8 = 0x301. The checkbox sets
									// swipe_nav to "1", which stops the hold timer.
									for(int i=0;i<spinners.size();i++) tags |= ((Spinner)spinners.get(i)).getSelectedItemPosition() << i*4;
									prefsEditor.putInt(modeCodes[mode]+"_swipe_targets", tags);
									if(((CheckBox)(((Dialog)dialog).findViewById(ViewIds.disable_swipe_edits))).isChecked()) prefsEditor.putString("swipe_nav", "1");
									prefsEditor.commit();
								} catch(Exception e) {}
							}								
				}});
				int savedTags = prefs.getInt(modeCodes[mode]+"_swipe_targets", 0);
				// Nothing saved leaves the spinners at their defaults.
				if(savedTags == 0) return;
				ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)(infoDialog.findViewById(ViewIds.swipetarget_top)), "android.widget.Spinner");
				// Each spinner is restored from its own four bits, (saved >> 4i) & 15.
				for(int i=0;i<spinners.size();i++) ((Spinner)spinners.get(i)).setSelection(savedTags >> i*4 & 15);										
				return;
			}
			else try {if(ObjectTunnel.forwardingDisabled == false && msg.what < 10 && msg.what != 3 && msg.what != 5) ObjectTunnel.getInstance().notifyModeChange(msg.what);} catch(Exception e) {}
			
			MIDISubActivity.this.onMessage(msg);
		}
    }

    protected void setButtonValue(int id, int val) {
        // -1 means no button. Control ids above buttonIdCount are turned into indexes before the
        // search.
        if(id == -1) return;
        if(id > DawProfile.buttonIdCount) {
            id = DawProfile.indexOfControlId(id);
        }
        for(int n = 0; n < keyMap[1].length; ++n){
            if(id == keyMap[1][n]){
                try{
                    // The first key assigned to the id is redrawn unless in edit mode, and its
                    // value is recorded in row 2 either way.
                    if(!editMode) ((de.rennotro.android.widget.Button)findViewById(keyMap[0][n])).applyState(val, -1);
                }catch(Exception e){}
                keyMap[2][n] = val;
                break;
            }
        }
    }

    /**
     * Compares two messages byte by byte.
     *
     * @param template Message whose 0xFF bytes match any value.
     * @param midi     Message to compare with.
     * @return boolean true if both have the same length and all other bytes are equal.
     */
    protected boolean matchesTemplate(byte[] template, byte[] midi) {
        // Example: template {0x90, 0xFF, 0x7F} matches {0x90, 0x3C, 0x7F} but not {0x91, 0x3C,
        // 0x7F}. Differing lengths or a null array never match. When findResponse passes incoming
        // data as the template, 0xFF bytes in that data act as wildcards too.
        if (template == null || midi == null || template.length != midi.length)
            return false;
        for (int i = 0; i < template.length; i++) {
            if ((template[i] & 0xff) != (midi[i] & 0xff) && (template[i] & 0xff) != 0xff)
                return false;
        }
        return true;
    }
}
