package de.rennotro.controlsurface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.StateListener;

import java.io.File;
import java.util.Date;

/**
 * Main activity of the control surface. Holds the shared state and preferences used by the views.
 */
public class ControlSurface extends MIDIActivity implements ChannelListener, StateListener, Logger, SurfaceCallback, SharedPreferences.OnSharedPreferenceChangeListener {

	protected int introFlags;
	protected boolean paused;
	protected boolean editMode;
	protected boolean dawConnected;
	protected boolean hidden;
	protected int hitIndex;
	protected boolean initialized;
	protected boolean justResumed;
	protected int cMidiInPort;
	protected boolean keepSession;
	protected int cMidiOutPort;
	protected long lastConnectivityTime;
	protected boolean pendingRestart;
	protected PowerManager.WakeLock wakeLock;
	protected boolean quitRequested;
	protected long lastSendTime;
	protected MIDIService midiService;
	protected boolean restarting;
	protected ChannelListener midiListener;
	protected boolean transportLocked;
	protected boolean largeScreen;
	protected long lastBackPressMillis;
	protected boolean visible;
	protected Display display;
	protected boolean firstRun;
	protected SharedPreferences prefs;
	protected int screenWidth;
	protected SharedPreferences.Editor prefsEditor;
	protected int screenHeight;
	protected Resources appResources;
	protected Context appContext;
	protected Handler uiHandler;
	protected NavCross navCross;
	protected MultitouchComponent multitouchComponent;
	protected AlertDialog activeDialog;
	private ConnectivityReceiver connectivityReceiver;
	protected int midiInPort2;
	protected int midiOutPort;
	protected int cMidiInDevice;
	protected MidiPortManager connectCallback;
	protected int auxSession;
	protected boolean orientationChanged;
	protected int currentPage;
	protected int currentVersion;
	protected int connectivityFlags;
	protected boolean destroying;
	protected boolean sessionOpen;
	protected boolean touchActive;
	protected boolean firstRun2;
	protected boolean active;
	protected boolean waitingForPort;
	protected int encoderClickAction;
	protected boolean enabled;
	protected boolean zoomed;
	protected boolean autoConnect = true;
	protected int statusCode = 202;
	protected int sequencerMode = 14;
	protected int defaultTrack = 13;
	protected float scale = 1.0F;
	String[] channelNames = {"", "", "", "", "", "", "", ""};
	String[] channelDisplays = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};
	protected int[] colors;
	protected int[] controllerValues;
	int lastState;

	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
		try	{
			// Any configuration change, such as a rotation, ends the first-run state and hides the
			// intro flipper.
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
			// On a large display with introFlags bit 32 set, "ptl" is written once. Because of the
			// contains check, a value the user has changed later is never overwritten.
			if((introFlags & 32) != 0 && Math.max(screenWidth, screenHeight) > 2000 && DeviceUtils.getScreenDiagonalInches(this) >= 7 && !prefs.contains("ptl")) {
				prefsEditor.putBoolean("ptl", true);
				prefsEditor.commit();
			}				
			
			// The long side is measured here in density-independent pixels. At density 2.0, 2560
			// physical pixels come to 1280, which is over 1024.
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
				// Before version 153 these keys were stored as booleans. They are rewritten as
				// strings, true becoming "4" and false "0". The remove is committed first so the
				// string does not collide with the old boolean under the same key.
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
			
			// Edition detection relies on the intent's text containing the package name. "tdf" is
			// tested before "tdawb" so that each string lands in exactly one branch.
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
		
		// These are static fields, so they outlive the activity. They are reset here before
		// register() so that a recreated activity does not inherit flags or callbacks from an
		// earlier instance.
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
			// A missing firstRun timestamp, read as -1, means this is a first start. Defaults and
			// the version key are then written instead of migrating.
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
			// Only the low four bits are kept, so the stored value always ends up in 0..15; the
			// default is 10 when sequencerMode is 3 and 13 otherwise.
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
				// On first use the two-octave keyboard is turned on whenever introFlags is
				// positive or the display is low resolution.
				prefsEditor.putString("kb_two_oct", introFlags > 0 || DeviceUtils.isLowResolution() ? "1": "0");
				prefsEditor.commit();
			} else {
				// Reading the key as a string throws if an older boolean is stored there; the
				// catch converts it to "1" or "0" and keeps that meaning.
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
					// A value here that cannot be read as a string set is dropped instead of
					// converted.
					prefs.getStringSet("opt_tp", null);
				}catch(Exception e) { removePref("opt_tp");}
			}

			// This does the same boolean-to-string conversion as kb_two_oct, for the same reason.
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
						prefsEditor.putString("laf_skin", "de.rennotro.android.widget.skin.phs.PseudoHardwareSkin");
						prefsEditor.commit();
					}
					ObjectTunnel.setSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.phs.PseudoHardwareSkin"));
					colors = ObjectTunnel.getColors();
				} catch(Exception e) {
					 e.printStackTrace();
				}
							
		} catch(Exception e) {			
			 e.printStackTrace();
		}
		
		// The prefs hold these controller numbers as strings; a value that does not parse falls
		// back to 127 instead of aborting the rest of onCreate.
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
			// Byte.valueOf rejects anything above 127, so a stored controller number of 128 or
			// more also takes the 127 fallback.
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

			// On a first run, or after a reset, default MIDI settings are applied. Otherwise
			// settings are migrated only when the stored version is older than the installed one.
			// The third branch runs once per install on API 23 and later, and it clears flag bit
			// 32.
			if(firstRun2 || active) {
				this.applyDefaultMidiConfig();

				if(prefsEditor == null)
					prefsEditor = prefs.edit();
				prefsEditor.putInt("version", currentVersion);
			} else if (currentPage < currentVersion) {
				if(prefsEditor == null)
					prefsEditor = prefs.edit();
				
				migrateSettings(currentPage, currentVersion);

				// The "bbea" boolean from versions up to 150 becomes the string option "bba" =
				// "1".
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
			
			// With the "Don't keep activities" developer option on, the app asks the user to turn
			// it off and then finishes when OK is tapped.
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
			connectCallback = new MidiPortManager(this);
			
			if(android.os.Build.VERSION.SDK_INT >= 23) {
				// autoConnect stays true only when checkPortSettings returns 0. The three
				// listeners run setup, reset the connection, or quit, both the current tunnelled
				// activity and this one.
				autoConnect = connectCallback.checkPortSettings(this, new DialogInterface.OnClickListener[] {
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
		
		// These are parsed outside any try block, so a stored value that is not a number throws
		// out of onCreate.
		cMidiInPort = Integer.valueOf(prefs.getString("or_lock", "0"));
		cMidiOutPort = Integer.parseInt(prefs.getString("startscreen", "0"));
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DeviceUtils.logIfVerbose(2, "on destroy, history size: " + ObjectTunnel.history.size());
		
		// When other activities are still on the history stack and this is not a deliberate
		// teardown, shared MIDI and preference state is left alone, because another view is still
		// using it.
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
				
		// The notification with id 666 is cancelled only when hitIndex is positive.
		if(hitIndex > 0)
			try {
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(666);
			} catch(Exception en) {}

		try {
				// These keys hold per-session view state and are cleared on every full destroy, so
				// the next launch starts without them.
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
			// Any pending message 13056 is dropped whenever a key is pressed.
			uiHandler.removeMessages(13056);
		} catch(Exception e) {}
		try	{
			if(event != null && DeviceUtils.isGamepadEvent(event)) {
				// Gamepad key repeats are ignored. Only the first press and the release reach
				// handleGamepadEvent.
				if(event.getRepeatCount() != 0)
					return false;
				return handleGamepadEvent(null, event);
			}
			
			if((event != null && event.getRepeatCount() != 0)) //long press 
				return super.onKeyDown(keyCode, event);
			
			// In the free edition, with bit 0x4000 set in ObjectTunnel.flags, every key except
			// Back and Menu goes straight to the framework.
			if((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_MENU) && ObjectTunnel.isFree && (ObjectTunnel.flags&0x4000)!= 0)
				return super.onKeyDown(keyCode, event);
			
			switch(keyCode) {				
				case KeyEvent.KEYCODE_BACK:
					if(event.getAction() != KeyEvent.ACTION_DOWN) { 						
						return true;
					}

					// The "bbai" preference chooses what Back does. 0 steps back through the view
					// history, 1 exits on a second press within 8 seconds, and 2 to 7 open a fixed
					// view.
					int bbb = Integer.parseInt(prefs.getString("bbai", "1"));
					switch(bbb) {
						case 0:
							// This only applies when the top history entry is "TouchDAW". That
							// entry is popped, and the view named by the new top entry is
							// reopened.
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
							// The long hint is shown at most three times, counted in "bbx". It is
							// skipped entirely while the intro flipper is visible.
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
						handleCtrlM();
						return true;
					}
					
					// Other Ctrl combinations are passed to the framework. A bare Ctrl key still
					// falls through to dispatchKey.
					if(event != null && event.isCtrlPressed() && keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT)
						return super.onKeyDown(keyCode, event);
					
					// Grave, and backslash with scan code 86, are both mapped to KEYCODE_AT, so
					// those physical keys send the same MIDI key.
					if(keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
					if(keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86) keyCode = KeyEvent.KEYCODE_AT;
					
					if(keyCode != KeyEvent.KEYCODE_MENU)
						dispatchKey(keyCode, 1);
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
				if(DeviceUtils.isGamepadEvent(event)) return handleGamepadEvent(null, event);
			
				if((event != null && event.getRepeatCount() != 0)) //long press
					return super.onKeyUp(keyCode, event);	
			}
			
			if((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_MENU) && ObjectTunnel.isFree && (ObjectTunnel.flags&0x4000)!= 0)
				return super.onKeyUp(keyCode, event);
			
			// These key remaps must match the ones in onKeyDown, or a key's press and release
			// would be dispatched under different codes.
			if(keyCode == KeyEvent.KEYCODE_GRAVE) keyCode = KeyEvent.KEYCODE_AT;
			if(keyCode == KeyEvent.KEYCODE_BACKSLASH && event != null && event.getScanCode() == 86) keyCode = KeyEvent.KEYCODE_AT;
			
			if(keyCode != KeyEvent.KEYCODE_MENU)
				dispatchKey(keyCode, 0);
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

}
