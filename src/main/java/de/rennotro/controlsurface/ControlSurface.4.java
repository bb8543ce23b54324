package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MenuButton;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;
import java.util.ArrayList;

public class ControlSurface extends MIDIActivity implements ChannelListener, MidiStateListener, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener  {

        protected boolean active, firstRun, firstRun2;
        
        String[] bottomLabels = new String[] {"", "", "", "", "", "", "", "" };

        protected MultitouchComponent multitouch;

        protected SharedPreferences prefs;
        protected SharedPreferences.Editor prefsEditor;

        protected int[][] gridValues;
        
        protected Context appContext;
        
        protected ConnectionWizard connectCallback;

        protected boolean paused, destroying, autoStart = true, dialogShown, bigTimeEnabled;
        
        protected int screenWidth, screenHeight, introFlags;
        
        protected int[] colors;
        protected Skin skin;
        
        protected float scale = 1.0f;
        
        protected boolean joined;
        protected int bankIndex, bankIndex2, bankOffset;
        
        protected Daw buttonLayout;
        
        private Dispatcher dispatcher;
        
        protected boolean started, visible;
       
	/**
	 * Handles device initialization.
	 */
	protected void setupDevices() throws IOException {
		MidiSupport.addStateListener((MidiStateListener)this);
		applyRemoteFlags(0, midiInPort2, midiOutPort);
		
		midiService.setup(getApplicationContext(), firstRun2, active, connectCallback);
		
		if(connectivity <= 0) connectivity = MidiSupport.getConnectivity(getApplicationContext());
		// On API 23 and later the wizard's connectivity bits are ORed into whatever was found, so
		// either source alone can enable setup.
		if(Build.VERSION.SDK_INT >= 23) connectivity |= connectCallback.getConnectivity();
		// With no connectivity at all the connector is never created, so controller stays as it
		// was and nothing after this line runs.
		if(connectivity == 0) return;
		
		// Base flags are 16 for sequencer mode 2 and 20 otherwise. Adding 1 for "id_xt" and 0x100
		// when MCU auto-detect is off gives, for mode 14 with both set that way, 20 + 1 + 256 =
		// 277.
		int instanceFlags = sequencerMode == 2 ? 16 : 20;
        instanceFlags += prefs.getBoolean("id_xt", false) ? 1 : 0;
        // The auto-detect default depends on Daw.isSpecialType for the current mode, so an unset
        // preference can still add 0x100.
        instanceFlags += prefs.getBoolean("mcu_auto_detect", Daw.isSpecialType(sequencerMode)) ? 0 : 0x100; 
        
        // A port index at or past the port count falls back to port 2, unless bit 0x10000 is set;
        // such indices are passed through unchanged.
        if(midiInPort2 >= MidiSupport.getPortCount() && (midiInPort2 & 0x10000) == 0) midiInPort2 = 2;
        if(midiOutPort >= MidiSupport.getPortCount() && (midiOutPort & 0x10000) == 0) midiOutPort = 2;
        
        controller = midiService.createConnector(sequencerMode, instanceFlags, midiInPort2, midiOutPort);
        
        controller.setAutoBank(prefs.getBoolean("autobank", false));
        controller.addListener(this);
        ObjectTunnel.setDevice(controller);
        
        if(dialogShown) midiService.setFlagBit(true);

        setSequencer(sequencerMode);
       
        // Output and input are opened separately, so a failure in one is only recorded in
        // ObjectTunnel and does not stop the other or the rest of setup.
        try { this.getMidiOutput(); } catch(Exception ex) { ObjectTunnel.outputFailed = true; } 
        try { this.openMidiInput(); } catch(Exception ex) { ObjectTunnel.inputFailed = true; } 
        
        runPendingAction(); 
        
        // "firstRun" stores a timestamp in milliseconds, not a flag.
        if(firstRun2) savePrefLong("firstRun", System.currentTimeMillis()); 
        if(active) setBooleanPref("reset", false);
        
        applyPreferences(); 
	}
	
	protected void registerConnectivityReceiver() {
		if(connectivityReceiver != null) return;
		
		try {   
		    connectivityReceiver = new ConnectivityReceiver();
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		    registerReceiver(connectivityReceiver, filter);
		} catch(Exception ex) { ex.printStackTrace(); } 
	} 

    protected Handler uiHandler;
    
	int repeatCount;
	
 	protected void showDemoDialog() {
        try {
            if(!ObjectTunnel.isFree) return;
            
        	try { demoAlert.dismiss(); } catch(Exception ex) {}
        
            // If the demo dialog was shown less than 5 minutes ago it is not shown again. Message
            // 8448 is re-posted after a random 10 to 15 minutes (600000 to 900000 ms).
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
                        // After the user confirms, the next reminder comes after a random 15 to 20
                        // minutes, and the activity is closed.
                        uiHandler.sendMessageDelayed(msg, (int)(Math.random()*5*60*1000 + 15*60*1000));      
                        closeActivity();
                    } catch(Exception ex) {}
				}
            });

            // This is checked after the builder is set up but before show(), so no dialog is
            // attached to an activity that is being torn down.
            if(destroying) return;
            
            adb.setCancelable(false);
            
            
            // The timestamp is set before show(), so the 5 minute guard above also counts attempts
            // whose show() throws.
            ObjectTunnel.demoShownTime = System.currentTimeMillis();
            demoAlert = adb.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    protected void showIntroSlides() {
    	try {
		 	ViewFlipper vf = (ViewFlipper)findViewById(ControlIds.intro_flipper);
				
			vf.addView(getLayoutInflater().inflate(LayoutIds.intro_0, null));
			// The number of slides depends on ObjectTunnel.isFree, so child indices past 0 do not
			// map to fixed layouts.
			if(ObjectTunnel.isFree) vf.addView(getLayoutInflater().inflate(LayoutIds.intro_1, null));
			vf.addView(getLayoutInflater().inflate(LayoutIds.intro_2, null));
					
			firstRun = true;
			
			// Text is resized when introFlags is 1 to 15, or when bit 16 is set. A value of 0, or
			// values of 16 and above without bit 16, leave the slides unchanged.
			if(introFlags != 0 && introFlags < 16 || ((introFlags&16) != 0)) {
				View v;
				// Horizontal padding is 60 scaled units while paused, otherwise a quarter of the
				// screen width.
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
			// Message 8480 is handled 10 seconds after the slides appear.
			uiHandler.sendMessageDelayed(msg, 10000);
    	} catch(Exception ex) { ex.printStackTrace(); }
	}
    
    protected boolean busy, pendingRefresh;

    protected Dialog currentDialog, contextMenuDialog;

	protected void showContextMenu() {
        // While an assignment target is set, the menu key only leaves assignment mode and no menu
        // is built.
        if(assignmentTarget != -1) {
            setSelectedIndex(-1);
            if(multitouch != null) multitouch.setEditMode(-1);
            return;
        }
        
        try {
        	String deviceName = getDeviceName();
        	boolean assignment = deviceName != null;

        	// ids, txt and en are parallel arrays and must keep the same length and order.
        	// TabletView drops the Mixer and Transport entries.
        	int[] ids = !(this instanceof TabletView) 
        			? new int[]{DrawableIds.ic_encoder_tdaw_menuicon, DrawableIds.ic_baseline_tune_24, DrawableIds.ic_play_pause, DrawableIds.ic_keyboard, DrawableIds.ic_xy, DrawableIds.ic_time, DrawableIds.ic_workshop, DrawableIds.ic_baseline_settings_24, assignment ? DrawableIds.ic_baseline_build_24 : 0}
        			: new int[]{DrawableIds.ic_encoder_tdaw_menuicon, DrawableIds.ic_keyboard, DrawableIds.ic_xy, DrawableIds.ic_time, DrawableIds.ic_workshop, DrawableIds.ic_baseline_settings_24, assignment ? DrawableIds.ic_baseline_build_24 : 0};
        	String[] txt = !(this instanceof TabletView) 
        			? new String[]{"TouchDAW", "Mixer", "Transport", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", assignment ? deviceName : ""}
        			: new String[] {"TouchDAW", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", assignment ? deviceName : ""};
        	// The last entry is disabled (-1) with an empty label and icon 0 when there is no
        	// device name.
        	int[] en = !(this instanceof TabletView) 
        			? new int[]{1, 1, 1, 1, 1, 1, 1, 1, assignment ? 1 : -1}
        			: new int[]{1, 1, 1, 1, 1, 1, assignment ? 1 : -1};
        	
        	MenuButton.MenuButtonListener bl = new MenuButton.MenuButtonListener () {
				@Override
				public void handleClick(View v) {
					try {
                		if(!v.isEnabled()) {
                			contextMenuDialog.dismiss();
                			contextMenuDialog = null;
                			return;
                		}
                		// older platforms close the menu before the selected action runs
                		if(Build.VERSION.SDK_INT < 19) contextMenuDialog.dismiss();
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
                                    // Tags are compared case-insensitively against the device name
                                    // with spaces replaced by underscores.
                                    if(deviceName != null && v.getTag().toString().equalsIgnoreCase(deviceName.replaceAll(" ", "_"))) {
                                    	if(ControlSurface.this instanceof TabletView) {
                                    		setSelectedIndex(1);
                                    		break;
                                    	} 
                                		
                                		setSelectedIndex(0);
                                		Toast.makeText(ControlSurface.this, "Touch F-key and select functions from list.\nTouch context menu again to exit assignment mode", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                        	}
                        	// On API 19 and later the menu is dismissed only after the action ran;
                        	// below that it was already dismissed before the switch.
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
 
	protected void showHuiDialog() {
		try {
	    	// After three cancelled prompts (count above 2) no further HUI dialog is shown.
	    	if(huiHandshakeCount > 2) return;
		
	    	final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(huiHandshakeCount == 0 ? "HUI handshake received!" : "Still receiving HUI...");
			
			if(huiHandshakeCount == 0) builder.setMessage("TouchDAW talks HUI only in Pro Tools mode.\nChange DAW now?");
			else if(huiHandshakeCount == 1) builder.setMessage("HUI only makes sense for TouchDAW in Pro Tools mode.\nClick OK to change the DAW preset now or check your DAW's settings.");
			else builder.setMessage("You seem to have a fault in your control surface setup.\nIf you do not want to run the app in Pro Tools mode, configure your DAW to not use HUI (or at least do not send it out to MIDI ports that non-HUI controllers are hooked up to).\n\nPress cancel again to ignore further configuration problems.");
			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						SharedPreferences.Editor edits = defaults.edit();
						// The sequencer preference is stored as the string "3", not an int,
						// matching how it is read back as a string preference.
						edits.putString("sequencer", String.valueOf(3));
						edits.commit();
						
						setSequencer(3);
						
						onStopHook();
					} catch(Exception ex) {}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Only Cancel advances the count, so confirming never silences later prompts.
					huiHandshakeCount++;
				}
			});
			// The dismiss listener fires for both buttons, so the activity closes whichever choice
			// is made.
			builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
                        closeActivity();
					} catch(Exception ex) {}
				}
			});
		} catch(Exception ex) {}
	}
	
	protected AlertDialog demoAlert;
	private ConnectivityReceiver connectivityReceiver;
	
	void sendDisplayText(final int channel, int delay, String val) {
        try {
        	Message msg = Message.obtain();
        	msg.what = 10;
        	Bundle data = new Bundle();
        	data.clear();
        	// Channel 1 or the lower display id writes to "display_2"; every other channel writes
        	// to "display_1".
        	data.putCharSequence(channel == 1 || channel == ControlIds.lowerDisplay ? "display_2" : "display_1", val);
        	msg.setData(data);
        	// The text is applied on the UI handler after delay ms; if uiHandler is still null the
        	// call is silently dropped.
        	uiHandler.sendMessageDelayed(msg, delay);
        } catch(NullPointerException ex) {}
    }

	void showSwipeTargetsDialog() {
		try {
			int layoutId = this instanceof TabletView ? LayoutIds.swipetarget_dialog_tablet : LayoutIds.swipetarget_dialog;
			
			final Dialog dialog = DeviceUtils.showButtonDialog(appContext, "Swipe Targets", layoutId, new String[] {"OK", "Cancel"}, new DialogInterface.OnClickListener[] { 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try { 
							ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)((Dialog)dialog).findViewById(ControlIds.swipetarget_top), "android.widget.Spinner");
							int swipeTargets = 0;
							// four bits per spinner selection
							for(int i=0; i<spinners.size(); i++) {
								// Each spinner position takes 4 bits, so positions must stay in
								// 0..15 and at most 8 spinners fit in the int. Positions 2, 0 and
								// 5 give 0x502.
								swipeTargets |= ((Spinner)spinners.get(i)).getSelectedItemPosition() << i*4;
							}
							prefsEditor.putInt("cs_swipe_targets", swipeTargets);
							
							// Unchecking the box does not write "swipe_nav" back, so the value
							// stays "1" once set.
							if(((CheckBox)((Dialog)dialog).findViewById(ControlIds.disable_swipe_edits)).isChecked()) prefsEditor.putString("swipe_nav", "1");
							
							prefsEditor.commit();	
						} catch(Exception ex) { ex.printStackTrace(); } 
					}
				}
			});
			
			int swipeTargets = prefs.getInt("cs_swipe_targets", 0);
			// 0 means nothing was saved yet, so the spinners keep their layout defaults.
			if(swipeTargets == 0) return; // default
			ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)dialog.findViewById(ControlIds.swipetarget_top), "android.widget.Spinner");
			for(int i=0; i<spinners.size(); i++) {
				((Spinner)spinners.get(i)).setSelection((swipeTargets >> i*4) & 0xf);
			}
		} catch(Exception ex) {}
		
	}

	int axisKeyState; // left 1, right 2, up 4, down 8
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if(DeviceUtils.isJoystickEvent(ev)) {
			int hats = GamepadMapper.readHats(ev);
			
			// Hat bit 1 is the X hat. A non-zero axis value synthesizes a DPAD key down; a centred
			// hat releases whichever direction axisKeyState still marks as held.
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
			
			// Hat bit 2 is the Y hat, handled the same way with the up and down bits 4 and 8.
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
			
			// Joystick motion without hat input goes to the generic gamepad handler. All joystick
			// events are consumed either way.
			if(hats == 0) handleGamepadEvent(ev, null);
			
			return true;
		}
		
		return false;
	}
	
	 @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
            // Only the first press of a joystick key is handled; auto-repeats return false and
            // fall through unconsumed.
            if(event == null || event.getRepeatCount() == 0) return handleGamepadEvent(null, event);
            return false;
        } else {
        		int action = event.getAction();
            int keyCode = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                		// ACTION_MULTIPLE events are skipped so a batched repeat cannot trigger a
                		// release action.
                		if((this instanceof TabletView) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                		    if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                			if(!down) {
                				// longPress is true when the key is released within 400 ms of its
                				// first down.
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				((TabletView)this).handleControlKey(longPress ? ControlIds.csf_b_up : ControlIds.csf_p_up, 1, 0);
                				((TabletView)this).handleControlKey(longPress ? ControlIds.csf_b_up : ControlIds.csf_p_up, 0, 0);
                			} 
                		} else if((this instanceof ChannelStrip) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                		    if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				// In portrait the volume-up direction is positive; in landscape
                				// the sign flips so the key follows the screen orientation.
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
                		// Holding volume down for more than 10 repeats while connected opens the
                		// context menu on release instead of the step action.
                		if(!down && repeatCount > 10 && connected) {
                			showContextMenu();
                			return true;
                		} if((this instanceof TabletView) && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
                            if(down && event.getRepeatCount() == 0) keyDownTime = System.currentTimeMillis();
                            
                			if(!down) {
                				boolean longPress = System.currentTimeMillis() - keyDownTime < 400;
                				((TabletView)this).handleControlKey(longPress ? ControlIds.csf_b_down : ControlIds.csf_p_down, 1, 0);
                				((TabletView)this).handleControlKey(longPress ? ControlIds.csf_b_down : ControlIds.csf_p_down, 0, 0);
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
                		// The repeat count is recorded only on down events, so the release check
                		// above sees the last repeat value.
                		if(down) repeatCount = event.getRepeatCount();
                		return true;
                 case KeyEvent.KEYCODE_SPACE:
             			// Space bypasses the default dispatch and goes straight to the activity's
             			// key handlers.
             			return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
                 default: return super.dispatchKeyEvent(event);
             }
        }
	} 

	 protected long keyDownTime;
	
	protected int getSkinColor(int index) {
		try {
			return skin.getColor(index);
		} catch(Exception ex) {
			// A missing skin or a bad index falls back to gray instead of failing the draw.
			return Color.GRAY;
		}
	}
	
	protected void saveUserKeys() {
		try {
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefsEditor == null) prefsEditor = prefs.edit();
			
			// Every value is followed by a comma, so the stored string ends with one; values 1, 0
			// and 3 store as "1,0,3,".
			String keys = "";
			for(int i=0; i<gridValues[1].length; i++) {
				keys = keys + String.valueOf(gridValues[1][i]) + ",";
			}
			// Keys are stored per button layout name, so each Daw layout keeps its own user keys.
			prefsEditor.putString("userkeys_cs_" + buttonLayout.getName(), keys);
			prefsEditor.commit();
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	
    protected boolean connected, calibrating, hidden, inverted, awaitingServer, destroyed;
    protected int connectivity;
    /**
     * The mode starts at 202 until a mode change replaces it.
     */
    protected int currentMode = 202;
    protected int defaultChannelA = -1;
    
    /**
     * The sequencer mode defaults to 14 before preferences are read.
     */
    protected int sequencerMode = 14;
    protected int midiInPort2, midiOutPort;

    protected MIDIService midiService;
    protected DawcDevice controller;
    
    protected boolean dawInitPending, dawConnected;
    protected boolean delayedSent, asyncSendFallback;
    
    protected int assignmentTarget = -1;
    protected int huiHandshakeCount;
}
