package de.rennotro.controlsurface;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SystemListener;
import java.io.InputStream;
import java.util.Vector;

public class MIDISubActivity extends MIDIActivity implements ChannelListener, SystemListener, ScaleTables, SensorEventListener {

	public static interface StreamCallback {
		void onDataReady(int msg, String name, InputStream is);
	}
	
	protected Context context;
	protected ServiceConnection serviceConnection;
	protected MIDIService midiService;
	protected ChannelListener connectionListener;
	protected MidiEventListener midiListener;
	
	protected int midiInPort, cMidiInPort, cMidiOutPort;
	protected MidiInput ccInput;
	protected MidiOutput ccOutput;
	
	protected Display display;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SensorManager sensorManager;
	
	protected int screenWidth, screenHeight, cellWidth, cellHeight, rowCount, buttonCount, columnCount;
	public int mode;
	protected boolean compact, channelModeCC, isFreeVersion, dragging, isCompactLayout, isResumed, isChromebook, thresholdsChanged, autoScroll;
	protected int sequencerMode;
	
	protected Vector<PositionListener> musicListeners;
	protected float density;
	protected long lastEventTime;
	protected int[] accentColors;
	protected Skin skin;
	
	protected Handler handler;
	
	protected String[] screenTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
			"Toggle XY Overlay", "Channel Mode CCs"};
	protected int[] screenPosition = new int[2];
	
	// touch thresholds, stored as "ttp"
	protected float bestDistance = Float.MAX_VALUE;
	protected float maxPressure = Float.MIN_VALUE;
	protected float maxTouchY = Float.MAX_VALUE;
	protected float maxScale = Float.MIN_VALUE;
	
	protected int[][] keyMap;
	protected int activeKeyGroup;
	protected Point currentPoint;
	protected Vector[] messageQueues;
	private boolean started;
	
	class MidiReceiver2 implements MidiEventListener {
		@Override
		public void onMidiEvent(int device, int port, byte[] msg, long t) {
            try {
				// SysEx messages are first offered to sendResponse; when it reports them handled
				// they are not passed on to onMidiData.
				if ((msg[0]&0xFF) == 0xF0) {
					if (sendResponse(msg))
						return;
				}
				onMidiData(device, port, msg, t);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	protected static boolean debugEnabled;
	protected DawProfile controller;
	DawcDevice bankController;
	long frameTime;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Only intents carrying flag 0x1000 register this activity with ObjectTunnel.
		if ((getIntent().getFlags() & 0x1000) != 0)
			ObjectTunnel.register(this);
		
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
		// With immersive mode on, the real display size is used so the area behind the system bars
		// is included; Math.max keeps the larger of both measurements.
		if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive","0")) > 0) {
			Point p = new Point();
			display.getRealSize(p);
			screenWidth = Math.max(screenWidth, p.x);
			screenHeight = Math.max(screenHeight, p.y);
		}
		int screenMax = Math.max(screenWidth, screenHeight);
		int screenMin = Math.min(screenWidth, screenHeight);
		
		cellWidth = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density);
		// The layout is compact only when a positive layout code is returned and its 0x20 bit is
		// clear; a zero or negative code never counts as compact.
		isCompactLayout = cellWidth > 0 && (cellWidth & 0x20) == 0;
		
		channelModeCC = screenWidth < screenHeight;
		
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				getWindow().setNavigationBarColor(Color.BLACK);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		try {
			Bundle extras = getIntent().getExtras();
			extras.getInt("SCREENCHANGE");
			extras.getInt("ACTIVITY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// messageQueues must already be allocated before onCreate reaches this loop, otherwise it
		// throws; each slot gets its own byte-array queue.
		for (int i = 0; i < messageQueues.length; i++) {
			messageQueues[i] = new Vector<byte[]>();
		}
		accentColors = ObjectTunnel.getAccentColors();
		
		midiInPort = Integer.valueOf(prefs.getString("MIDI_in", "2"));
		rowCount = Integer.valueOf(prefs.getString("MIDI_out", "2"));
		cMidiOutPort = Integer.valueOf(prefs.getString("C_MIDI_out", "0"));
		
		density = this.getResources().getDisplayMetrics().density;
		isFreeVersion = ObjectTunnel.isFree;
		
		handler = new UiMessageHandler();

		
		try {
			MidiSupport.addSystemListener((SystemListener) this);
			if (!ObjectTunnel.activityStack.contains(getComponentName().toString())) ObjectTunnel.activityStack.add(getComponentName().toString());
		} catch (Exception mie) {}
		connectionListener = this;
		
		dragging = prefs.getBoolean("reconnect", false);
		
		try {
			// Thresholds are stored as four comma-separated floats in the order written by
			// saveTouchThresholds; a short or malformed list stops parsing at the failing entry
			// and keeps the values read so far.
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
		
		// High-density screens with an aspect ratio above 1.85, e.g. 2160x1080 (2.0), switch to
		// the compact layout.
		if (density >= 1.5f && (float)Math.max(screenWidth, screenHeight)/(float)Math.min(screenWidth, screenHeight) > 1.85f ) {
			compact = true;
		}
		
		// r is the current time modulo 100, so the delayed message is posted for roughly three
		// quarters of launches in the free version.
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
			bankController = midiService.getConnector();
			
			if (bankController != null) {
				if (this instanceof Logger) bankController.addListener((Logger)this);
				controller = ObjectTunnel.getProfile();
				if (controller != null) {
					if (controller.getDawType() != sequencerMode)
						setDeviceType(sequencerMode);
					controller.setSurfaceMode(mode);
					controller.attach(this);
				}
			}
			
			if (ccInput != null) {
				if (midiListener == null) midiListener = new MIDISubActivity.MidiReceiver2();
				ccInput.setListener(midiListener);
			}
			// onConnectionLost touches the UI, so it is posted to the UI thread when this runs
			// elsewhere.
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
	
	protected void openControllerPorts() {
		try {
			// The controller ports fall back to port 3 when no preference is stored; a failure to
			// open one leaves the other attempt unaffected.
			ccOutput = midiService.openCtrlOutPort(Integer.valueOf(prefs.getString("C_MIDI_out", "3")), connectionListener);
			cMidiOutPort = ccOutput.getPort();
		} catch( Exception ioe) {}
		
		try {
			ccInput = midiService.openCtrlInPort(Integer.valueOf(prefs.getString("C_MIDI_in", "3")), connectionListener);
			cMidiInPort = ccInput.getPort();
		} catch (Exception dee) {}
	}
	
	protected void updateMidiRelay() {
		try {
			// The relay state is only pushed to the service when the preference differs from the
			// cached static flag.
			if (debugEnabled != prefs.getBoolean("midi_relay", false)) {
				debugEnabled = prefs.getBoolean("midi_relay", false);
				
				if (ObjectTunnel.isFree) {
					// With feature flag 0x40 in the free version the relay is forced off and the
					// stored preference is reset as well.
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
			applyImmersiveMode();
			isResumed = false;
		} catch (Exception melope) {}
	}
	
	@Override
	protected void onPause() {
		DeviceUtils.logIfVerbose(3, this + " onPause, now unbinding");
		try {
			MidiSupport.removeSystemListener((SystemListener) this);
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
			ObjectTunnel.isFree = getIntent().toString().indexOf("tdf") != -1;
		} catch (Exception x) {}
		
		ObjectTunnel.currentActivity = this;
		
		try {
			ObjectTunnel.loadSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.cs.ClassicSkin"));
			accentColors = ObjectTunnel.getAccentColors();
			ObjectTunnel.getSkin().setColorScale(Float.parseFloat(prefs.getString("phs_colscale", "1.0")));
			
			applySkin(ObjectTunnel.getSkin());
		} catch (Exception she) {
			she.printStackTrace();
		}
		
		autoScroll = prefs.getBoolean("mixer_hex", true);

		// Flag 0x10000 in the global MidiSupport flags mirrors the "reconnect" preference and is
		// only rewritten when the preference changed.
		if (prefs.getBoolean("reconnect", false) != dragging) {
			dragging = prefs.getBoolean("reconnect", false);
			if (dragging)
				MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)|0x10000);
			else
				MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)&~0x10000);
		}
		
		// While suspended, no service binding or port dialog is started.
		if (ObjectTunnel.suspended) return;
		
		// Mode 5 binds directly; other modes open the port chooser first while controller ports
		// are still required.
		if (mode == 5 || !ObjectTunnel.needControllerPorts)
			bindMidiService();
		else {
			showCcChooser();
		}
		
		try {
			ObjectTunnel.showPtDialogs = prefs.getBoolean("show_pt_dialogs", true);
		} catch (Exception dbx) {}
		
		currentPoint.set(-1, -1);
		applyRtpFlags();
	}
	
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
	
	float[] accelHistory;
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Sensor events closer than 20 timestamp units to the last accepted one are dropped;
		// frameTime 0 means no event has been accepted yet, so the first always passes.
		if (frameTime != 0 && event.timestamp - frameTime < 20)
			return;
		frameTime = event.timestamp;
		
		float x = event.values[0];
		float y = event.values[1];

		// Maps an acceleration of -9.81..+9.81 onto 0..1, e.g. x = 0 gives 0.5 and x = 9.81 gives
		// 1.0; fy is inverted so tilting the other way raises the value.
		float fx = (x + 9.81f) / 19.62f;
		float fy = 1f - ((y + 9.81f) / 19.62f);
		
		// Shifts the history left by one so the newest sample always sits in the last slot; the
		// array works as a fixed-length moving window.
		for (int i = 0; i < accelHistory.length-1; i++)
			accelHistory[i] = accelHistory[i+1];
		
		// In channel-mode CC layout the value is capped at 0.5 from fy; otherwise fx is floored at
		// 0.5 and inverted, so both branches yield at most 0.5.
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
			// The window average (at most 0.5) times 254 gives at most 127, the MIDI data byte
			// range; the floor of 1 keeps the sent value from being 0.
			pl.setValue(4, (byte)Math.max(1, (f/accelHistory.length)*254));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
		
			// Key repeats are passed straight to the default handling and never forwarded as key
			// presses.
			if (event != null && event.getRepeatCount() != 0)
				return super.onKeyDown(keyCode, event);
			
			try { handler.removeMessages(13056); } catch (Exception sumthin) {}
			
			// Back pops the most recent entry from the shared activity stack before default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (ObjectTunnel.activityStack.size() > 0) ObjectTunnel.activityStack.remove(ObjectTunnel.activityStack.size()-1);
				return super.onKeyDown(keyCode, event);
			}
			
			if (keyCode == KeyEvent.KEYCODE_M && event.isCtrlPressed()) {
				showMenu();
				return true;
			}
			
			if (event.isCtrlPressed())
				return super.onKeyDown(keyCode, event);
			
			if (activeKeyGroup != -1)
				return super.onKeyDown(keyCode, event);
			
			if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x4000) != 0)
				return super.onKeyDown(keyCode, event);
			
			// Grave and the ISO extra key are both folded onto the @ key code so either keyboard
			// layout triggers the same mapping.
			if (keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
			
			// scan code 86 is the extra key of ISO keyboards
			if (keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86)
				keyCode = KeyEvent.KEYCODE_AT;
			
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
			
			// The free version with feature flag 0x4000 forwards no key releases except Back and
			// Menu.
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
	
	
	private String[] modeNames = new String[]{"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	protected Dialog dialog, dialog2;

	/**
	 * Writes the four touch thresholds only when they were marked changed, in the same order
	 * onCreate reads them back.
	 */
	protected void saveTouchThresholds() {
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
		if (hasFocus) applyImmersiveMode();
	}
	
	protected boolean loadUserKeys() {
		try {
			// User keys are stored per mode and controller name as comma-separated ids; ids above
			// MAX_KEY_INDEX are control ids translated to an index.
			String keysStr = prefs.getString("userkeys_" + modeNames[mode] + "_" + controller.getDisplayName(), null);
			if (keysStr != null) {
				String[] keys = keysStr.split(",");
				for (int i = 0; i < keyMap[1].length; i++) {
					int k = Integer.parseInt(keys[i]);
					keyMap[1][i] = k > DawProfile.MAX_KEY_INDEX ? DawProfile.indexOfControlId(k) : k;
					// An unresolvable id (Integer.MAX_VALUE) falls back to the default key 10+i,
					// the same default used when nothing is stored.
					if (keyMap[1][i] == Integer.MAX_VALUE)
						keyMap[1][i] = 10+i;
				}
				return true;
			} else {
				for (int i = 0; i < keyMap[1].length; i++)
					keyMap[1][i] = 10+i;
			}
		} catch (Exception lke) {
			lke.printStackTrace();
		}
		return false;
	}
	
	protected void showCcChooser() {
		try {
			PortDialog.create(getApplicationContext(), new PortDialog.Listener() {
				@Override
				public void onResult(int id, int result, int inPort, int outPort, int extra) {
					// Result 0 only updates the port display and keeps the dialog state; result 1
					// with a valid out port stores the ports and binds the service.
					if (result == 0) {
						try {
							ObjectTunnel.getMainActivity().portDisplay.setPorts(inPort, outPort, -1, -1, ObjectTunnel.getMainActivity().portListener);
						} catch (Exception pde) {}
						return;
					}
					ccDialogOpen = false;
					DeviceUtils.logIfVerbose(1, "sub cc chosen, i: " + inPort + " o:" + outPort + " " + result);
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
				public void onCancel() {
					ccDialogOpen = false;
				}
				
				@Override
				public void onSelection(int first, int second) {}
			}).show(context, 1, -1,
					new int[]{Integer.valueOf(prefs.getString("MIDI_in", "2")),
					Integer.valueOf(prefs.getString("C_MIDI_in", "3"))},
					new int[]{Integer.valueOf(prefs.getString("MIDI_out", "2")),
					Integer.valueOf(prefs.getString("C_MIDI_out", "3"))}, ObjectTunnel.getMainActivity().portOptions);
		} catch (Exception cce) {
			cce.printStackTrace();
		}
	}
	
	protected boolean ccDialogOpen;

	void applyImmersiveMode() {
		try {
			if (Build.VERSION.SDK_INT < 19) return;
			int immersive = 0;
			try {
				immersive = Integer.parseInt(prefs.getString("immersive","0"));
			} catch (Exception nfe) {};
			// Immersive mode also applies in mode 5 when not in channel-mode CC layout; an
			// immersive level above 1 extends into the display cutout on API 28+.
			if (immersive > 0 || (mode == 5 && !channelModeCC)) {
				findViewById(ControlIds.top).setSystemUiVisibility(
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
				findViewById(ControlIds.top).setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN);
				if (Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
