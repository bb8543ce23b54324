package de.rennotro.controlsurface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import de.rennotro.android.widget.DragHandle;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SessionListener;
import app.device.Logger;

import org.w3c.dom.Element;

import static de.rennotro.controlsurface.ViewIds.*;

/**The GUI for touchscreen based devices.*/
public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SessionListener {
	
	/**Last applied "portrait_layout" preference.*/
	private int bankMode;
	
	private String title;
	protected Fader fader;
	private TextView timecodeView;
	private Typeface typeface;

	private TransportButton playButton;
	private TransportButton stopButton;
	private TabletChannelStrip channelStrip;
				
	/**Views that currently hold a pointer, indexed by pointer id */
	private View[] channelViews;
	
	protected ControlSurfaceChannel[] channels;
	
	private int selectedChannel;
	private boolean configChanging;
	
	private MultitouchComponent editComponent;
	private Element mappingElement;
	/**Used for title display padding*/
	private String blankLine;
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
		/* swallow while the intro is showing*/
		if (firstRun) {
			try {
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					ViewFlipper vF = (ViewFlipper)findViewById(intro_flipper);
					uiHandler.removeMessages(8480);
					if (vF.getDisplayedChild() == vF.getChildCount()-1) {
						boolean onButton = vF.getChildAt(vF.getChildCount()-1).dispatchTouchEvent(ev);
						if (onButton) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse ("https://app-vendor.example/help/quickstart.htm")); 
							try {
								startActivity(intent);
							} catch (Exception e) {}
						}
						firstRun = false;
						vF.setVisibility(View.GONE);
					} else {
						vF.showNext();
						Message msg = Message.obtain();
						msg.what = 8480;
						uiHandler.sendMessageDelayed(msg, 12500);
					}
				}
				
			} catch (Exception e) {
				try {
					findViewById(intro_flipper).setVisibility(View.GONE);
				} catch (Exception f) {}
				firstRun = false;
			}
			return true;
		}

		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		/* adjust position by the top view's offset, except in rotation 3*/
		int[] cutOff = getTopViewLocation();
		// The offset is only ever positive. Negative top-view coordinates are clamped to 0 before
		// shifting the event.
		if (getRotationDegrees() != 3 && (cutOff[0] != 0 || cutOff[1] != 0))
			ev.offsetLocation(cutOff[0] > 0 ? cutOff[0] : 0, cutOff[1] > 0 ? cutOff[1] : 0);
					
		// singleEdit is the index of the pointer that went up in an ACTION_POINTER_UP event, or -1
		// when the whole gesture ends or an edge flag is set. When it is -1, every pointer is
		// released and every pointer is dispatched in the loop below.
		int singleEdit = -1;
		if (TouchUtils.isPointerUp(ev, -1) || ev.getEdgeFlags() != 0) {
			dragPoint.set((int)ev.getX(), (int)ev.getY());
		if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
			singleEdit = ((ev.getAction() >> 8) & 0xff);

			for (int i = 0; i < ev.getPointerCount(); i++) {
				int id = ev.getPointerId(i);
				// Only the first pointer whose id still owns a view gets its final event, and the
				// method returns straight after. So on a full release, any other captured pointers
				// are not handed their up event here. Clearing the slot stops later events for
				// this id from reaching the old view.
				if ((singleEdit < 0 || i == singleEdit) && channelViews[id] != null) {	
					if (channelViews[id] instanceof MultitouchComponent)
						((MultitouchComponent)channelViews[id]).handlePointer(ev, i);
					else if (channelViews[id] instanceof ControlSurfaceChannel)
						((ControlSurfaceChannel)channelViews[id]).handlePointer(ev, i);
					channelViews[id] = null;
					return true;
				}
			}
			// This runs only when no captured pointer consumed the event, and only on a full
			// release. A lift of a single pointer (singleEdit >= 0) never clears the other
			// pointers' views.
			if (singleEdit < 0)
				releaseChannelViews(ev);
		}
		// apc is the pointer index packed into bits 8-15 of the action, as with getActionIndex().
		// For a plain DOWN, UP or MOVE it is 0, which is why "apc == 0" below also lets MOVE
		// events through to captured views.
		int apc = ((ev.getAction() >> 8) & 0xff);
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (singleEdit != -1 && i != singleEdit)
				continue;
			// A MOVE goes to every pointer. Any other action goes only to the pointer it belongs
			// to.
			if (action == MotionEvent.ACTION_MOVE || i == apc) {		
				int pointerId = ev.getPointerId(i);
				// A pointer that already owns a view keeps feeding that view even after it slides
				// off it. Only pointers without an owner are hit-tested with findViewAt.
				if (channelViews[pointerId] != null && (apc == 0 || apc == i)) {
					if (channelViews[pointerId] instanceof MultitouchComponent)
						((MultitouchComponent)channelViews[pointerId]).handlePointer(ev, i);
					else if (channelViews[pointerId] instanceof ControlSurfaceChannel)
						((ControlSurfaceChannel)channelViews[pointerId]).handlePointer(ev, i);
				} else {
					View v = findViewAt(ev.getX(i), ev.getY(i), ev);
					if (v != null && v.getVisibility() == View.VISIBLE) {
						if (v instanceof ControlSurfaceChannel) {
							// A channel strip that declines the pointer skips all further type
							// checks for that pointer. One that accepts it still falls through to
							// the instanceof chain below.
							if (((ControlSurfaceChannel)v).handlePointer(ev, i)) {
								channelViews[pointerId] = (ControlSurfaceChannel)v;
							} else continue;
						}
						if (v instanceof Fader) {
							if (((Fader)v).handlePointer(ev, i))
								channelViews[pointerId] = (Fader)v;
						} else if (v instanceof NavCross) {
							if (((NavCross)v).handlePointer(ev, i))
								channelViews[pointerId] = (NavCross)v;
						} else if (v instanceof ImageButton) {
							ImageButton bt = (ImageButton)v;
							if (action == MotionEvent.ACTION_MOVE) 
								continue;
							int upDown = -1;
							if (i == apc) {
								if (action == MotionEvent.ACTION_UP || 
										(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
									upDown = 0;
								else if (action == MotionEvent.ACTION_DOWN || 
										(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
									upDown = 1;
							}
							if (upDown >= 0)
								handleControlKey(bt.getId(), upDown, i);
						} else if (v instanceof TitledButton) {
							TitledButton bt = (TitledButton)v;
							// Buttons that do not track moves react only to down and up. A button
							// that does track moves is fed on every MOVE where apc <= 0.
							if (action == MotionEvent.ACTION_MOVE && !bt.tracksMoves()) 
								continue;
							int upDown = -1;
							if (i == apc) {
								if (action == MotionEvent.ACTION_UP || 
										(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
									upDown = 0;
								else if (action == MotionEvent.ACTION_DOWN || 
										(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
									upDown = 1;
							}
						
							/* buttons that track moves are handled during ACTION_MOVE too*/
							if (upDown >= 0 || (bt.tracksMoves() && apc <= 0)) {
								// Only non-tracking buttons are recorded in channelViews on down
								// and released on up. Tracking buttons are found again by
								// hit-testing on each event.
								if (!bt.tracksMoves()) {
									if (upDown == 1)
										channelViews[pointerId] = v;
									else if (channelViews[pointerId] != null
											&& channelViews[pointerId].equals(v))
										channelViews[pointerId] = null;
								}
								// If the button does not consume the pointer, the gesture is
								// passed to handleSwipe with the same up/down state.
								if (!((TitledButton)v).handlePointer(ev, i))
									handleSwipe(upDown, ev, i);
							}
						} else if (v instanceof TransportButton) {
							TransportButton bt = (TransportButton)v;
							int upDown = -1;
							if (i == apc) {
								if (action == MotionEvent.ACTION_UP || 
										(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
									upDown = 0;
								else if (action == MotionEvent.ACTION_DOWN || 
										(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)
									upDown = 1;
							}
							if (upDown >= 0) {
								if (upDown == 1)
									channelViews[pointerId] = v;
								else if (channelViews[pointerId] != null
										&& channelViews[pointerId].equals(v))
									channelViews[pointerId] = null;
								((TransportButton)v).handlePointer(ev, i);
							}
						} else if (v instanceof TextView) {
							if (action == MotionEvent.ACTION_MOVE) 
								continue;
							// "action > ACTION_MOVE" keeps the masked DOWN (0) and UP (1) values
							// out of the bitwise POINTER_DOWN/POINTER_UP tests. Otherwise UP (1)
							// would match ACTION_POINTER_DOWN (5) & 1 == 1.
							if (action == MotionEvent.ACTION_DOWN || (action > MotionEvent.ACTION_MOVE  &&
									(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) 
								handleTouch(v.getId(), ev, i, true);
							else if (action == MotionEvent.ACTION_UP || (action > MotionEvent.ACTION_MOVE  &&
									(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP))
								handleTouch(v.getId(), ev, i, false);
						} else if (v instanceof LinearLayout) {
							if (v.getId() == csf_tp) {
								handleSplitSwipe(v, ev, i);
							} else {
								if (action == MotionEvent.ACTION_MOVE) 
									continue;
								if (action == MotionEvent.ACTION_DOWN || (action > MotionEvent.ACTION_MOVE  &&
										(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) 
									handleControlKey(v.getId(), 1, i);
								else if (action == MotionEvent.ACTION_UP || (action > MotionEvent.ACTION_MOVE  &&
										(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP))
									handleControlKey(v.getId(), 0, i);
							}
						} else if (v instanceof DragHandle) {
							// The drag handle captures its pointer on down, so later moves reach
							// it through channelViews even after the finger leaves it.
							if (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
								((DragHandle)v).setDragTarget(findViewById(ctrlStrip));
								channelViews[pointerId] = v;
							} else if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
								if (channelViews[pointerId] != null 
										&& channelViews[pointerId].equals(v))
									channelViews[pointerId] = null;
							}
							((DragHandle)v).handlePointer(ev, i);
						} else if (v instanceof SideBar) {
							((SideBar)v).handlePointer(ev, i);
						} else if (v instanceof RelativeLayout) {
							// A swipe on the split pager is first offered to handleSplitSwipe.
							// Only if that declines is it treated as a general swipe, anchored at
							// the DOWN position.
							if (v.getId() == split_pager && !handleSplitSwipe(v, ev, i)) {
								if (action == MotionEvent.ACTION_DOWN)
									anchorPoint.set((int)ev.getX(), (int)ev.getY());
								handleSwipe(TouchUtils.getTouchState(ev, i), ev, i);
							}
						}
					} else {
						// A touch on empty space, or on a view that is not visible, counts as a
						// swipe gesture.
						if (action == MotionEvent.ACTION_DOWN)
							anchorPoint.set((int)ev.getX(), (int)ev.getY());
						handleSwipe(TouchUtils.getTouchState(ev, i), ev, i);
					}
				}
			}
		}
		} catch (Exception ex) {ex.printStackTrace();}
		return true;
	}
	
	protected void saveMidiPrefs() {
		ObjectTunnel.changeFlags |= 0x10;
		// Apart from the change flag, this only acts in bypassed mode. There it leaves assignment,
		// stops capturing, resets the shift button and closes the activity.
		if (!bypassed) return;
		if (assignmentTarget != -1)
			setSelectedIndex(-1);
		setCapturing(false);
		busy2 = false;
		try {
			((TitledButton) findViewById(csf_tdaw_shift)).setState(0, -1);
			showDisabledDialog("MIDI Mode");
			this.closeActivity();
		} catch (Exception e) {}
	}
    
   @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		DeviceUtils.logIfVerbose(1, ">>> onConfigurationChanged " + newConfig);
		try {
			// configChanging is raised for the whole rebuild and cleared at the end, even if a
			// step throws.
			configChanging = true;
			if (bypassed && channels != null) {
				for (int i = 0; i < channels.length; i++) {
					try {
						channels[i].setChannelActive(2, false);
					} catch (Exception e) {}
				}
			}
			// Cached views and the skin are dropped so that applyLayout rebuilds them for the new
			// configuration.
			playButton = null;
			stopButton = null;
			applyDefaultMidiConfig();
			skin = null;
			channelStrip = null;
 
			applyLayout(false);
			try {	
				setCapturing(bypassed);
				// When a MIDI assignment was in progress, the mapping and the component being
				// edited are restored on the rebuilt views. Mapping ids 0 and 1 both select the
				// encoder of the selected channel.
				if (assignmentTarget != -1) {
					setSelectedIndex(assignmentTarget);
					loadMidiMapping(mappingElement);
					switch (Integer.parseInt(mappingElement.getAttribute("id"))) {
					case 0:
					case 1:
						editComponent = encoders[selectedChannel];
						break;
					case 2:
						editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ch_arm);
						break;
					case 3:
						editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ch_solo);
						break;
					case 4:
						editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ch_mute);
						break;
					case 5:
						editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ch_select);
						break;
					case 6:
						editComponent = (MultitouchComponent)channels[selectedChannel].findViewById(ch_slider);
						break;
					}
					if (editComponent != null) editComponent.setEditMode(assignmentTarget);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			restoreState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			applyImmersiveMode();
		} catch (Exception e) {
			;
		}
		configChanging = false;
	}
	
    /* -------------------------------- Android app life cycle (except onResume)---------------------------------------*/

    @Override
	public void onCreate(Bundle savedInstanceState) {
		try { requestWindowFeature(Window.FEATURE_NO_TITLE);} catch (Exception e) {}

    	super.onCreate(savedInstanceState);

		// requestWindowFeature must run before super.onCreate sets content, which is why it comes
		// first.
		mode = -1;	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		appContext = this;
		try {
			String sIT = getIntent().toString();
			// The asset set is chosen from the intent text: "tdawb" if present, otherwise the free
			// or full set.
			copyAssets(sIT.indexOf("tdawb") == -1 ? (ObjectTunnel.isFree ? "tdf" : "tdaw") : "tdawb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		uiHandler = new MessageHandler();
		typeface = ObjectTunnel.loadTypeface(appContext, 2);
    	
    	faderValues = new int[] {
				csf_smpte_beats, csf_name_value, csf_flip, csf_global,  csf_tdaw_alt, csf_tdaw_shift, 
	
				csf_rew, csf_rec, csf_stop, csf_play, csf_ffwd,  
				csf_track, csf_send, csf_pan, csf_eq, csf_instr,
				csf_plugin, csf_fu, csf_fd, csf_b_up, csf_b_down,
				csf_p_up, csf_p_down, csf_nudge, csf_marker, csf_cycle,
				csf_drop, csf_replace, csf_click, csf_solo, 
				csf_scrub, csf_navtog, csf_zoom, csf_shift,  
				csf_option, csf_read, csf_write, csf_trim, 
				csf_save, csf_undo, csf_control, csf_alt,
				csf_touch, csf_latch, csf_group, csf_cancel,
				csf_enter, csf_f1, csf_f2, csf_f3, 
				csf_f4, csf_f5, csf_f6, csf_f7, 
				csf_f8, csf_g1, csf_g2, csf_g3, 
				csf_g4, csf_g5, csf_g6, csf_g7, csf_g8
		};

		try {
			if (!prefs.contains("show_bank_switches"))
				setBooleanPref("show_bank_switches", showErrorDialog());
		} catch (Exception e) {}

			// Buffers 0-7 get 512 columns and buffer 8 gets 768. The first failure stops the loop,
			// leaving later buffers unprepared.
			for (int k = 0; k < 9; k++) {
				int cols = k < 8 ? 512 : 768;
 		    	try {
		    		ObjectTunnel.prepareBuffer(k, cols, false);
		    	} catch (Exception e) {break;}
			}
    
		applyLayout(true);
		
		/* use traditional colors for the record button unless 'trad_colors' is disabled*/
		if (prefs.getBoolean("trad_colors", true)) {
			try { 
				((TransportButton)findViewById(csf_rec)).setFillColor(-7270131); 
		    	ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(appResources,  DrawableIds.csf_record_0,  
	        			-7270131, screenWidth, scale);
				((TransportButton)findViewById(csf_rec)).setIcon(ObjectTunnel.recordIcon);
			} catch (Exception e) {e.printStackTrace();}
		}
		
		/* produce proper title with version number */
		title  = "TouchDAW ";
		try {
			String sIT = getIntent().toString();
			if (sIT.indexOf("de.rennotro.tdawb") != -1) {
				title += "beta ";
				title += (getPackageManager().getPackageInfo("de.rennotro.tdawb", 0)).versionName;
			} else if (sIT.indexOf("de.rennotro.tdaw") != -1)
				title +=(getPackageManager().getPackageInfo("de.rennotro.tdaw", 0)).versionName;
			else
				title +=(getPackageManager().getPackageInfo("de.rennotro.tdf", 0)).versionName;
		} catch (Exception e) {}
		try {
			// This centres the title in a 56-character line. For example, a 20-character title
			// gets (56-20)/2 = 18 leading characters from blankLine. A title longer than 56 makes
			// fill negative, and the catch then skips all the display setup below.
			int fill = (56-title.length())/2;
			title = blankLine.substring(0, fill) + title; 
			title += "                      ";
			showDisplayText(upperDisplay, title);
			sendDisplayText(upperDisplay, 12000, title);
			
			showDisplayText(lowerDisplay, "                       xy 2011-21                             ");
			sendDisplayText(lowerDisplay, 12000, "xy 20");
			
			statusText.setText("NC");
			timecodeView.setText("000.00.00.000");
		} catch (Exception e) {}
		

		
		if (autoConnect)
			startSetup();
		
		try {
			Message msg = Message.obtain();
			msg.what = 65584;
			DeviceUtils.logIfVerbose(1, "schedule power mode change");
			uiHandler.sendMessageDelayed(msg, 1000);
		} catch (Exception e) {}
		
		// This is scheduled in the free version only, after the first run, on roughly 76% of
		// starts (millisecond remainder 0-75), for 10 minutes later.
		if (ObjectTunnel.isFree && !firstRun2 && (System.currentTimeMillis() % 100) <= 75) {
			try {
				Message msg = Message.obtain();
				msg.what = 8448;
				uiHandler.sendMessageDelayed(msg, 1000*60*10);
			} catch (Exception e) {}
		}
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the first 8 channels are reset. The loop stops at the first failure, such as when
		// channels is null or shorter.
		for (int i = 0; i < 8; i++) {
			try {
				if (bypassed)
					channels[i].setChannelActive(2, false);
				channels[i].resetSender();
			} catch (Exception e) {break;}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    
		try {
			// A change of the "or_lock" preference forces a full layout rebuild. The new value is
			// stored only after applyLayout returns.
			if (cMidiInPort != Integer.valueOf(prefs.getString("or_lock", "0"))) {
				skin = null;
				applyLayout(false);
				cMidiInPort = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			boolean showSwitches = false;
			// Bank switches are considered only on displays whose aspect ratio is below 1.5. The
			// layout is rebuilt when their presence or visibility no longer matches
			// "show_bank_switches".
			if (!paused && (((float)appContext.getResources().getDisplayMetrics().widthPixels)/
					appContext.getResources().getDisplayMetrics().heightPixels < 1.5f))
				showSwitches = true;
			if (!paused && ((!showSwitches && (prefs.getBoolean("show_bank_switches", false) 
					&& findViewById(tablet_bank_switches) == null ||
					!prefs.getBoolean("show_bank_switches", false)
						&& findViewById(tablet_bank_switches) != null))
				||(showSwitches && findViewById(tablet_bank_switches).getVisibility() == View.VISIBLE 
						!= prefs.getBoolean("show_bank_switches", false)))) {
				lastState = 2;
				applyLayout(false);
			} else {
				// The portrait layout preference is compared with the last applied value, so the
				// layout is rebuilt only when it changes.
				int bMode = Integer.parseInt(prefs.getString("portrait_layout", "0"));
				if (bMode != bankMode) {
					applyLayout(false);
					bankMode = bMode;
				}
				setValues();
			}
			if (!bypassed && ObjectTunnel.bypassRequested) {
				bypassed = true;
			}
			if (bypassed) {
				setCapturing(bypassed);
				((TitledButton) findViewById(csf_tdaw_shift)).setState(1, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			applyImmersiveMode();
		} catch (Exception e) {
			;
		}
		try {
			applyPreferences();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onRecordModeChanged(int direction) {
		try {
			uiHandler.removeMessages(13056);
		} catch (Exception e) {}
		// Wheel input is ignored while a MIDI assignment is in progress.
		if (assignmentTarget != -1) return;
		for (int i = 0; i < channels.length; i++)
			channels[i].setLevel(-1);
		if (bypassed) {
			// Bypassed: a direction of ±1 moves by 8 and ±2 moves by 1. Otherwise ±1 pages and ±2
			// banks, each sent as a key press followed by a release.
			if (Math.abs(direction) == 1)
				migrateSettings(direction*8, 1);
			else if (Math.abs(direction) == 2)
				migrateSettings((int)(direction/2), 1);
		} else {
			if (buttonLayout != null && buttonLayout.handleWheel(direction, -1)) return;
			if (Math.abs(direction) == 1) {
				handleControlKey(direction > 0 ? csf_p_down : csf_p_up,1, 0);
				handleControlKey(direction > 0 ? csf_p_down : csf_p_up,0, 0);
			} else if (Math.abs(direction) == 2) {
				handleControlKey(direction > 0 ? csf_b_down : csf_b_up,1, 0);
				handleControlKey(direction > 0 ? csf_b_down : csf_b_up,0, 0);
			}
		}
	}

	@Override
	protected String getDeviceName() {
		return (bypassed ? "Edit MIDI" : null);
	}
	
    boolean loadExtenderMap(int id) {
    	// These are the control ids for which an extender map may be loaded.
    	boolean canLoad = (id == csf_f1 ||
				id == csf_f2 ||
				id == csf_f3 ||
				id == csf_f4 ||
				id == csf_f5 ||
				id == csf_f6 ||
				id == csf_f7 ||
				id == csf_f8 ||
				id == csf_g1 ||
				id == csf_g2 ||
				id == csf_g3 ||
				id == csf_g4 ||
				id == csf_g5 ||
				id == csf_g6 ||
				id == csf_g7 ||
				id == csf_g8 ||
				id == csf_marker ||
				id == csf_nudge ||
				id == csf_cycle ||
				id == csf_drop ||
				id == csf_scrub ||
				id == csf_zoom ||
				id == csf_rew ||
				id == csf_ffwd ||
				id == csf_stop ||
				id == csf_play ||
				id == csf_rec);
    	return canLoad;
    }
    
    protected void applySelectionMode(int mode) {
    	try {
    		for (int i = 0; i < channels.length; i++) {
    			channels[i].setSelectionMode(mode);
    		}
    	} catch (Exception e) {e.printStackTrace();}
    }
}
