package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;
import java.net.BindException;

import org.w3c.dom.Document;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.StateListener, Logger, SurfaceListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected long lastLoadTime;
	protected Document document;
	protected int connectivity;
	protected boolean calibrating;
	protected View rootView;
	protected boolean firstRun;
	protected int pendingActions;
	protected boolean online;
	protected boolean paused;
	protected MIDIService midiService;
	protected de.rennotro.nmj.ChannelListener midiListener;
	protected ServiceConnection serviceConnection;
	protected DawcDevice controller;
	protected Display display;
	protected MidiOutput cOutput;
	protected MidiInput audioListener;
	protected boolean destroying;
	protected DataReceiver cInputListener;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Context appContext;
	protected MultitouchComponent multitouch;
	protected AlertDialog alertDialog;
	protected int midiInPort2;
	protected int midiOutPort;

	// controller support
	protected int cMidiInDevice;
	protected int cMidiOutPort;

	protected int curPortFlags;
	protected boolean syncState;
	protected int powerMode;
	protected boolean busy;
	protected boolean midiOutEnabled;
	protected boolean cMidiEnabled;
	protected int connectivityFlags;
	protected boolean active;
	protected boolean awaitingServer;
	int labelIdx;
	protected boolean bigTimeEnabled;
	protected boolean micSupported;
	protected int mode = -1;
	protected int channelIndex = 3;
	protected int sequencerMode = 14;

	String[] hostSlotsA = new String[]{"", "", "", "", "", "", "", ""},
			bottomLabels = new String[]{"", "", "", "", "", "", "", ""},
			auxLabels = new String[]{"", "", "", "", "", "", "", ""},
			hostSlotsD = new String[]{"", "", "", "", "", "", "", ""},
			displayLabels = new String[]{"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

	protected String[][] labelGrid;
	protected int[] colors;
	protected int[] screenLocation;
	protected int[][] grid;
	protected Encoder[] encoders;
	int lastState;



	class DataReceiver implements de.rennotro.nmj.MidiEventListener {
		@Override
		public void onData(int command, int data1, byte[] extra, long timestamp) {
			sendRawBytes(extra);
		}
	}


	protected void enableComputerKeys() {
		// The feature bit is set before the dialog is shown, so the feature stays disabled
		// whatever the dialog result.
		ObjectTunnel.disabledFeatures |= 0x4000;
		showDisabledDialog("Computer keys support");
	}

	protected void bindMidiService() {
		try {
		serviceConnection = new ServiceConnection() {
	    	@Override
	    	public void onServiceConnected(ComponentName className, IBinder service) {
	    	    // We've bound to LocalService, cast the IBinder and get LocalService instance
	    	    MIDIService.LocalBinder binder = (MIDIService.LocalBinder) service;
	    	    midiService = binder.getService();

	    	    try {
	    	    	setupDevices();
	    	    } catch (BindException e) {
	    	    	e.printStackTrace();
	    	    	// A BindException whose message contains "in use" gets an extra hint that a
	    	    	// second instance may hold the ports. A null message throws inside this
	    	    	// handler.
	    	    	String hint = (e.getMessage().toLowerCase().indexOf("in use") != -1) ? "\n\nAnother TouchDAW instance may already be running." : "";
	    	    	showMidiError(-1, -2147418110,"Error opening MIDI ports:\n\n" + e.getMessage() + "!" + hint);
	    	    } catch (IOException e) {
	    	    	e.printStackTrace();
	    	    	// With "no connectivity", the stored connectivity is cleared to 0 so the next
	    	    	// start does not retry the same setup. Pending actions still run.
	    	    	if (e.getMessage().indexOf("no connectivity") >= 0) {
	    	    		 try {
	    	    			 Tracer.log(-1, Tracer.toString(e, 8, "on setupMIDI"));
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
	    	    		Tracer.log(1, "no address on WiFi interface, probably P2P only");
	    	    	} else showMidiError(-1, Integer.MIN_VALUE+1,"Error opening MIDI ports:\n\n" + e.getMessage());
	    	    } catch (NullPointerException ee) {
	    	    	ee.printStackTrace();
	    	    	try {
	    	    	Tracer.log(1, Tracer.toString(ee, 8, "on setupMIDI"));
	    	    	} catch (Exception e2) {}

	    	    } catch (IllegalArgumentException e) {
	    	    	e.printStackTrace();
	    	    	// Once online, an IllegalArgumentException from setup is not reported to the
	    	    	// user.
	    	    	if (online) return;

	    	    	if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.M
    	    			  && e.getMessage().indexOf("does not exist") != -1 ) {
	    	    		showMidiError(-1, 1,"Error opening MIDI ports: The previously selected device does not exist!\nYou may need to reconnect an interface or reenable Usb MIDI and restart the app or select a different connection.");
	    	    	} else showMidiError(-1, 1,"Error opening MIDI ports: " + e.getMessage());
	    	    } catch (Exception ee) {
	    	    	try {
	    	    		ee.printStackTrace();
	    	    		// Some exceptions carry no message, so a short stack trace is shown
	    	    		// instead.
	    	    		if (ee.getMessage() == null || ee.getMessage().toString().equalsIgnoreCase("null")) {
	    	    			showMidiError(-1, 1,"Error opening MIDI ports: " + Tracer.toString(ee, 4, null));
	    	    		} else showMidiError(-1, 1,"Error opening MIDI ports: " + ee.getMessage());
	    	    		Tracer.log(1, Tracer.toString(ee, 8, null));
	    	    	} catch (Exception e) {}
	    	    }

	    	}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				midiService = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if needed. Device setup happens only in
		// onServiceConnected, not here.
		bindService(new Intent(appContext, MIDIService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns the top view's screen position, or 0,0 when that view is missing or not visible. The
	 * visible case reuses and overwrites the shared screenLocation array.
	 */
	protected int[] getTopViewLocation() {
		rootView = findViewById(ViewIds.top);
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			rootView.getLocationOnScreen(screenLocation);
			return screenLocation;
		} else return new int[]{0,0};

	}

	protected Encoder getEncoder2(int idx) {
		return encoders[idx];
	}

	public int getRotationDegrees() {
		// If reading the display fails, this reports 0 while paused and 1 otherwise.
		try {return display.getRotation();
		} catch (Exception e) {return paused ? 0 : 1;}
	}


	protected String getViewText(int id) {
		try {return ((TextView)findViewById(id)).getText().toString();
		} catch (Exception e) {}
		return "";
	}

	protected void resetDocument() {
		document = null;
		lastLoadTime = -1L;
	}



	protected void disableMidiRelay() {
		ObjectTunnel.disabledFeatures |= 0x40;
		showDisabledDialog("MIDI Relay");
		try {
			midiService.setMidiRelay(false);
			prefsEditor.putBoolean("midi_relay", false);
			prefsEditor.commit();
		} catch (Exception e) {}
	}

	protected int[] readTrackColors() {
        // Colours are stored as hex ARGB strings such as FFc78f00. They are parsed as long and
        // narrowed, because values at or above 0x80000000 overflow Integer.parseInt. The
        // per-layout cla_col keys fall back to the older tdaw keys.
        return new int[]{
                (int)Long.parseLong(prefs.getString("cla_col_0_3",
                        prefs.getString("tdaw_color_ics", "FFc78f00")), 16),
                (int)Long.parseLong(prefs.getString("cla_col_0_4",
                        prefs.getString("tdaw_fcolor_ics", "FF7683a3")), 16),
                (int)Long.parseLong(prefs.getString("cla_col_0_14",
                        prefs.getString("tdaw_mcolor_ics", "FFc78f00")), 16)};
	}

	/**
	 * Only indices 0, 1 and 8 map to flags; every other index reads as false.
	 */
	boolean getChannelFlag(int i) {
		if (i == 0) return busy;
		if (i == 1) return midiOutEnabled;
		if (i == 8) return cMidiEnabled;
		return false;
	}

	/**
	 * Rows 4 and 5 come from labelGrid, which must be set before these rows are requested. An
	 * unknown k returns null.
	 */
	String[] getLabelRow(int k) {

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
            return labelGrid[0];
        case 5:
            return labelGrid[1];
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

	protected boolean checkEditorAccess(int entry, int layoutMode) {
		if (layoutMode == 0 && entry <= 0) entry = getMode();

		// In the free version, the entry matching the sequencer mode (200 for mode 5, otherwise
		// 202) is always allowed. A mode-specific second entry is also allowed; every other entry
		// needs an unlock.
		if (ObjectTunnel.isFree && entry != (sequencerMode == 5 ? 200 : 202)) {
        boolean questionable =  (sequencerMode == 3) ? (entry == 207)
        	: (sequencerMode == 1 || sequencerMode == 10 || sequencerMode == 11) ? (entry == 201) : (entry == 204);
        if (questionable) return true;
        else return isFeatureUnlocked("Editor", layoutMode);
    } else return true;
	}


	@Override
	protected void onActivityResult(int reqcode, int resultcode, Intent data) {
		// device changed, re-establish
		if (resultcode == 0) return;
		// This is reset before handling the result, so showErrorDialog further down reflects only
		// port failures from this result.
		curPortFlags = 0;
		Bundle extras = (data == null) ? null : data.getExtras();

		try {
		switch(reqcode) {
		case 1638:
				// extras is null when no Intent came back. Any dereference then throws and is
				// absorbed by the outer catch, so the whole result is ignored.
				if (extras.getBoolean("exit")) {exit(); return;}
				if ((resultcode & 1) != 0) {
					// Same in/out ports and IFC == 1 means the MIDI interface reconnected. The
					// existing ports are reopened rather than replaced, and awaitingServer is set
					// only for the duration of the openPorts call.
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
							// The flag is set before the port variable is overwritten, so it is
							// computed from the previous input port. It becomes true only when
							// that port lacks bit 0x10000 and has a nonzero port type.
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
					if ((cMidiOutPort == extras.getInt("C_MIDI_OUT") && cMidiInDevice == extras.getInt("C_MIDI_IN")) && ((extras.getInt("IFC", 0) == 2))) { //reopen on new connect
						awaitingServer = true;
						midiService.openPorts(-1, -1, cMidiOutPort, cMidiInDevice, this);
						awaitingServer = false;
					} else if (extras.getInt("C_MIDI_IN") != cMidiInDevice && extras.getInt("C_MIDI_OUT") != cMidiOutPort) {
						// Computed from the previous controller output port, before it is
						// replaced, as in the single-port branches below.
						awaitingServer = (cMidiOutPort & 0x10000) == 0  && MidiSupport.getPortType(cMidiOutPort) != 0;
						cMidiInDevice = extras.getInt("C_MIDI_IN");
						cMidiOutPort = extras.getInt("C_MIDI_OUT");
						try {
						    if (midiService != null) midiService.openPorts(-1, -1, cMidiOutPort, cMidiInDevice, midiListener);
						} catch (Exception e) {}
						try {prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(cMidiOutPort));} catch (Exception e) {}
						try {prefsEditor.putString("cMidiInName", MidiSupport.getPortName(cMidiInDevice));} catch (Exception e) {}

						cOutput = getMidiOutput();
						audioListener = openMidiInput();
						// One DataReceiver is created lazily and reused, so every incoming
						// controller message goes to sendRawBytes. If openMidiInput returns null,
						// addListener throws here before controllerInputMissing is set; the outer
						// catch then swallows it.
						if (cInputListener == null) {
							cInputListener = new DataReceiver();
							audioListener.addListener(cInputListener);
						} else audioListener.addListener(cInputListener);

						updatePortStatus(1, 0);
						updatePortStatus(1, 1);

						ObjectTunnel.controllerOutputMissing = (cOutput == null);
						ObjectTunnel.controllerInputMissing = (audioListener == null);
					} else {
						if (cMidiOutPort != extras.getInt("C_MIDI_OUT")) {
							awaitingServer = (cMidiOutPort & 0x10000) == 0  && MidiSupport.getPortType(cMidiOutPort) != 0;
							cMidiOutPort = extras.getInt("C_MIDI_OUT");
							midiService.openPorts(-1, -1, cMidiOutPort, -1, this);
							cOutput = getMidiOutput();
							try {prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(cMidiOutPort));} catch (Exception e) {}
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
				// A zero or negative CONNECTIVITY, which is also what getInt returns when the key
				// is absent, keeps the current flags. Only real changes are persisted.
				if (newConnectivity > 0 && newConnectivity != connectivityFlags) {
					connectivity = newConnectivity;
					connectivityFlags = newConnectivity;
					prefsEditor.putInt("lastConnectivity", connectivityFlags);
					prefsEditor.commit();
				}

				// In calibration mode, the steps after this return are skipped: sequencer mode,
				// power mode, colours and controller ID are not applied.
				if (extras.getInt("CALIBRATE") == 1) {
					showNamedDialog("calibrationDialog_");
					calibrating = true;
					final int fb = ViewIds.alt;
					if (this instanceof TabletView) ((TitledButton)(findViewById(ViewIds.csf_tdaw_alt))).applyState(2, 0);
					else ((de.rennotro.android.widget.ImageButton)findViewById(fb)).applyState(2, 0);
					return;
				} else if (extras.getInt("XY_RESIZE") == 1) {
					try{ObjectTunnel.getPadActivity().relaunch();
					Runnable waitForRestart = new Runnable() {
						@Override
						public void run() {
							int times = 0;
							// Polls up to 10 times at 100 ms, so it waits about one second for the
							// relaunched XYPadActivity to become current. After the loop, times is
							// at most 11, so the times < 12 check always passes; the cast is
							// guarded only by the catch.
							while (times++ < 10 && !(ObjectTunnel.currentActivity instanceof XYPadActivity)) try {Thread.sleep(100);} catch (InterruptedException e1) {}
							if (times < 12) try {((XYPadActivity)ObjectTunnel.currentActivity).setSizeMode(true);} catch (Exception e1) {}
						}
					};
					new Thread(waitForRestart).start();
				} catch (Exception e) {}
				}

				if (extras.getInt("ptLayoutChanged") == 1) lastState = 3;
				// The default argument makes a missing SEQUENCER key compare equal, so the
				// connection mode is reset only on an actual change.
				if (sequencerMode != extras.getInt("SEQUENCER", sequencerMode)) {
					sequencerMode = extras.getInt("SEQUENCER");
					controller.setConnectionMode(sequencerMode, -2);
				}




				if (powerMode != extras.getInt("POWER_MODE", powerMode)) {
					setPowerMode(extras.getInt("POWER_MODE"));
				}  else Tracer.log(1, "no change in power pref");


				// Indices 3, 4 and 14 match the cla_col_0_3/_4/_14 keys read in readTrackColors.
				if (this.colors[3] != extras.getInt("track_fg", colors[3]) ||
				   this.colors[4] != extras.getInt("track_fg_alt", colors[4]) ||
				   this.colors[14] != extras.getInt("meter_fg", colors[14])) {
					routeMidi(extras.getInt("track_fg", colors[3]),
							extras.getInt("track_fg_alt", colors[4]),
							extras.getInt("meter_fg", colors[14]));
				}



				if (controller != null) {
					    boolean autoBank = prefs.getBoolean("autobank", false);
			    		// Auto-bank is forced off while the controller is not ready, regardless of
			    		// the stored preference.
			    		if (!controller.isReady()) autoBank = false;
			    		controller.setMute(autoBank);
					    if (sequencerMode != 3) {
					    if (extras != null && (extras.getInt("ID_XT") > 0 || extras.getInt("CS_AUTODETECT") > 0)) {

					    	// Base ID 0x10 for sequencer mode 2, otherwise 0x14. The id_xt pref
					    	// adds 1, and bits 0x100 and 0x10000 are ORed on as flags. Example:
					    	// mode 2 with id_xt set and auto detect off gives 0x111.
					    	int sequencerID = (sequencerMode == 2) ? 0x10 : 0x14;
					    	sequencerID += (prefs.getBoolean("id_xt", false)) ? 1 : 0;
					    	if (!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode))) sequencerID |= 0x100;
					    	if (sequencerMode == 4 && (this instanceof ChannelStrip)) sequencerID |= 0x10000;
					    	controller.setConnectionMode(sequencerMode, sequencerID);



					    }}

					    }

				if (curPortFlags != 0) showErrorDialog();

				return;
		case 16432: Tracer.log(1, "Font import request");
			return;
		}
		} catch (IOException e) {
			// The error text decides whether the output or the input side failed: any mention of
			// "input" counts as the input side. The generic message is replaced when the chosen
			// port has type 5.
			if (e.toString().indexOf("Channel not configured") != -1) {
				String msg = e.toString();
				try {
					boolean output = (e.toString().indexOf("input") == -1);
					int conn = extras.getInt("CONNECTION");
					if ((conn == 1 && (MidiSupport.getPortType(extras.getInt(output ? "MIDI_OUT" : "MIDI_IN"))) == 5
					|| (conn == 2 && (MidiSupport.getPortType(extras.getInt(output ? "C_MIDI_OUT" : "C_MIDI_IN"))) == 5))) msg = "The selected MIDI interface does not provide an " + (output ? "output" : "input");
				} catch (Exception e2) {}
				showNamedDialog("alertDialog_" + msg);
			} else e.printStackTrace();
		} catch (Exception e) {e.printStackTrace();}
	}

}
