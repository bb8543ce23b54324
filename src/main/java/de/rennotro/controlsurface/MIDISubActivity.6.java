package de.rennotro.controlsurface;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.device.DawcDevice;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.SystemListener, ScaleTables, SensorEventListener {
	protected int buttonCount;
	
	/* single touch handling */
	protected Point downPoint;
	protected Point currentPoint;
	
	protected int screenWidth;
	protected int screenHeight;
	protected float density;
	protected int cellHeight;
	protected boolean isCompactLayout;
	
	/* input forwarding */
	protected boolean helpShown;
	protected boolean needsRefresh;
	protected de.rennotro.android.widget.TouchFilter[] buttons;
	
	protected String[] buttonGlyphs = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};
	
	protected Dialog dialog;
	
	protected de.rennotro.nmj.MidiOutput ccOutput;
	
	private HorizontalScrollView scrollView;
	
	/**
	 * Returns false when no pointer lies inside the scroll view, so the event goes to other
	 * handlers.
	 */
	private boolean scrollTouch(MotionEvent ev) {
		if(scrollView == null)	scrollView = (HorizontalScrollView)findViewById(ViewIds.m_scroll);
		int pId = de.rennotro.android.widget.TouchUtils.findPointerInView(scrollView, ev);
		if(pId < 0) return false;
		
		// During a move, cellHeight resets to 0 only when the view can still scroll both ways.
		// Otherwise it records the edge reached: -1 at the left end, 1 at the right end, 0 in
		// between.
		if(de.rennotro.android.widget.TouchUtils.isMove(ev, -1)) {
			if(scrollView.canScrollHorizontally(-1) && scrollView.canScrollHorizontally(1))
				cellHeight = 0;
		} else if(!scrollView.canScrollHorizontally(-1)) cellHeight = -1;
		else if(!scrollView.canScrollHorizontally(1)) cellHeight = 1;
		else	cellHeight = 0;
		
		return scrollView.onTouchEvent(ev);
	}
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	/**
	 * The editor is created on first use and reused. Write failures are ignored.
	 */
	protected void putPref(String key, int value) {
		try{
			if(prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putInt(key, value);
			prefsEditor.commit();
		} catch(Exception e) {}
	}
	
	/**
	 * Returns -1 when there is no bank controller or the code has no mapping.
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
	
	protected DawProfile controller;
	
	protected String getLabel(int code) {
		// Codes below buttonIdCount index the labels directly. Any other code is looked up in
		// controlIds, and an unknown code gives "".
		if(code >= 0 && code < DawProfile.buttonIdCount) return controller.getDefaultLabels()[code]; 
		else {
			for(int i=0;i<DawProfile.controlIds.length;i++)
				if(code == DawProfile.controlIds[i]) return controller.getDefaultLabels()[i];
		}
		return "";
	}
	
	protected Document mapDocument;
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
				// If the default map has no user scales, they are added and the method calls
				// itself once more. This recurses for as long as addUserScales leaves the map
				// without them.
				if(prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) {
					addUserScales();
					return loadScaleNames();
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		// Built-in scale names come first, followed by user scales in document order. With 10
		// built-ins and 3 user scales the array has 13 entries.
		tmpStr = new String[len];
		System.arraycopy(ScaleTables.SCALE_NAMES, 0, tmpStr, 0, ScaleTables.SCALE_NAMES.length);
		
		if(nl != null) {
			for(int i=0;i<nl.getLength();i++) {
				tmpStr[ScaleTables.SCALE_NAMES.length+i] = ((Element)nl.item(i)).getAttribute("name");
			}
		}	
		
		return tmpStr;
	}
	
	 /* track the range of pressure and contact size values seen so far */
	protected float bestDistance  = Float.MAX_VALUE;	// smallest pressure
	protected float maxPressure	= Float.MIN_VALUE;		// greatest pressure
	protected float maxTouchY	   = Float.MAX_VALUE;	// smallest contact size
	protected float maxScale	   = Float.MIN_VALUE;		// largest contact size
	
	protected void trackPressure(MotionEvent ev, int pointerIndex) {
		// A reading moves only one bound per call. A value below the current minimum never also
		// raises the maximum, and readings of 2 or more are not taken as maxima.
		if(ev.getPressure(pointerIndex) > 0 && ev.getPressure(pointerIndex) < bestDistance) {
			bestDistance = ev.getPressure(pointerIndex); flagY = true;
		} else if(ev.getPressure(pointerIndex) < 2 && ev.getPressure(pointerIndex) > maxPressure) {
			maxPressure = ev.getPressure(pointerIndex); flagY = true;
		}
		if(ev.getSize(pointerIndex) > 0 && ev.getSize(pointerIndex) < maxTouchY) {
			maxTouchY = ev.getSize(pointerIndex); flagY = true;
		} else if(ev.getSize(pointerIndex) < 2 && ev.getSize(pointerIndex) > maxScale) {
			maxScale = ev.getSize(pointerIndex); flagY = true;
		}
	}
	
	public void sendBytes(byte[] data) {
		try {
			if(ccOutput == null) return;
			// After a NetworkOnMainThreadException, helpShown switches every later send to
			// writeBytes.
			if(helpShown) ccOutput.writeBytes(data);	
			else ccOutput.sendBytes(data);
		} catch (NetworkOnMainThreadException nomie) {
			helpShown = true;
			nomie.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public int mode;
	
	protected boolean flagX, flagY;
	
	protected void setButton(int key, de.rennotro.android.widget.TouchFilter button) {
		try{
			buttons[key] = button;
		} catch(Exception e) {}
	}
	
	protected boolean sendResponse(byte[] mes) {
		try{
			byte[] resp = findResponse(mes);
			// Responses shorter than 3 bytes are not sent.
			if(resp != null && resp.length >= 3) {
				DeviceUtils.logBytesLabeled(3, "sending response", resp);
				sendBytes(resp);
				return true;
			}
		} catch(Exception e) {e.printStackTrace();}
		return false;
	}
	
	/* SWIPE GESTURE DETECTION AND BUTTON TOUCH */
	protected Handler handler;
	
	protected int[][] keyMap;
	protected long lastInputTime;
	protected void handleKey(int keyCode, int val) {
		for(int i=0;i<keyMap[0].length; i++) {
			if(keyCode == keyMap[0][i]) {
				// Values from -8 to -1 are control actions. They fire only on press (val != 0),
				// after which the button's state is reset.
				if(keyMap[1][i] < 0 && keyMap[1][i] >= -8) {
					if(val != 0 && keyMap[1][i] != 0) {
						handleControlAction(keyMap[1][i]);
						try{
							((de.rennotro.android.widget.Button)findViewById(keyCode)).setState(0, -1);
						} catch(Exception e) {e.printStackTrace();}
					}
					return;
				}
				// Entries at or above buttonIdCount hold raw control ids. They are turned into an
				// index once and written back, so later lookups skip the search. A missing id
				// falls back to i+10.
				if((keyMap[1][i] >= DawProfile.buttonIdCount)) {
					keyMap[1][i] = DawProfile.indexOfControlId(keyMap[1][i]);
					if(keyMap[1][i] == Integer.MAX_VALUE) keyMap[1][i] = i+10;
				}
				int id = DawProfile.controlIds[keyMap[1][i]];
				// The profile gets the first chance at the button, and the local csf handling runs
				// only if it declines.
				if(controller != null && controller.handleButton(id, val, false, false)) return;
				
				handleCsfKey(id, val);
				return;
			}
		}
	}
	
	protected int activeKeyGroup;
	public void setAssignTarget(int set) {
		activeKeyGroup = set;
		// The assignment hint appears only in mode 1, and -1 leaves assignment mode.
		if(activeKeyGroup != -1 && mode == 1) {
			try {
				Toast.makeText(this, "Touch F-key and select functions from list.\nTouch context menu again to exit assignment mode", Toast.LENGTH_LONG).show();
			} catch(Exception e) {}
		}
	}
	
	protected Dialog dialog2;
	protected DawcDevice bankController;
	protected int sequencerMode;
	
	protected PadPopup activePopup;
	protected PadPopup getSwipeDetector() {
		return activePopup;
	}
	
	protected void setDeviceType(int devType) {
		try {
			// Choosing the type already active only updates the surface mode and keeps the
			// existing profile.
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
				// The connection mode base is 20, or 16 for type 2. The XT preference adds 1,
				// turning auto-detect off sets 0x100, and type 4 sets 0x10000. For example, type 2
				// with XT and auto-detect off gives 0x111.
				int connectionMode = 20;
				if(devType == 2) connectionMode = 16;
				if(prefs.getBoolean("id_xt", false)) connectionMode++;	// assume XT
				if(!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(devType))) connectionMode |= 0x100;
				if(devType == 4) connectionMode |= 0x10000;
				bankController.setConnectionMode(devType, connectionMode);
			}
			sequencerMode = devType;
		} catch(Exception e) {}
	}
	
	protected boolean awaitingMenuClose;
	
	private static final int SWIPE_TIMEOUT = 0x3300;

	static final String[] modeCodes = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
	void handleSwipe(int mode, MotionEvent ev, int pId) {
		try {
			// Swipes are suppressed while the menu is closing or keys are being assigned on an
			// editable surface.
			if((awaitingMenuClose || activeKeyGroup != -1) && this instanceof EditableSubActivity) 
				return;
			int swipeMode = Integer.parseInt(prefs.getString("swipe_nav", "2"));
			// Swipes are ignored when turned off, for any pointer but the first, for multi-touch,
			// and for touches within 8 dp of the left or right edge.
			if(swipeMode == 0 || currentPoint.x < 0 || pId > 0 || ev.getPointerCount() > 1 || currentPoint.x < density*8 || currentPoint.x > screenWidth-density*8) return;
			
			if(mode < 0) mode = de.rennotro.android.widget.TouchUtils.getTouchState(ev, pId);

			// A second tap within 350 ms of the last one opens the menu. Clearing the pending
			// timeout first keeps the earlier tap from firing it.
			if(mode == 1) {
				// two taps within 350 ms open the menu instead of starting a swipe
				handler.removeMessages(SWIPE_TIMEOUT);		
				long timestamp = System.currentTimeMillis();
				if(timestamp - lastInputTime < 350) {
					showMenu();
					return;
				}
				lastInputTime = timestamp;
				if(swipeMode < 2) return;
				// Long presses within 12 dp of any screen edge are not armed. Otherwise
				// SWIPE_TIMEOUT fires after 600 ms unless a move or release clears it.
				if(ev.getX(pId) < 12*density || ev.getX(pId)>screenWidth-12*density || ev.getY(pId)>screenHeight-12*density || ev.getY(pId) < 12*density) return;
				Message m = Message.obtain(handler, SWIPE_TIMEOUT);
				handler.sendMessageDelayed(m, 600);
				
			} else if(mode == 0) {
				handler.removeMessages(SWIPE_TIMEOUT);
				int diffX = currentPoint.x-downPoint.x;
				int diffY = currentPoint.y-downPoint.y;
				
				// The larger axis decides the direction, and ties count as horizontal. Movement
				// under 40 dp on that axis is not a swipe.
				if(Math.abs(diffX) >= Math.abs(diffY)) {
					if(Math.abs(diffX) < density*40) return;
					mode = (diffX > 0 ? 0 : 4);
				} else {
					if(Math.abs(diffY) < density*40) return;
					mode = (diffY > 0 ? 8 : 12);
				}
				
				int control = 0;
				// Targets are stored per surface mode, so this.mode must stay a valid index into
				// modeCodes.
				int swipeTargets = prefs.getInt(modeCodes[this.mode]+"_swipe_targets", 0);
				if(swipeTargets == 0) {
					if(swipeMode == 2 && mode != -1) Toast.makeText(this, "No swipe targets set. Touch and hold empty space to edit", Toast.LENGTH_SHORT).show();
					return;
				}
				// four bits per swipe direction
				control = (swipeTargets >> mode) & 0xf;
				if(control == 0) return;
				if(control > 0) {
					// In compact layout, or with "ptl" set, targets above 1 move up by two, so a
					// stored 2 triggers handleControlAction(-4).
					if(isCompactLayout || prefs.getBoolean("ptl", false)) {
						if(control > 1) control += 2;
					}
					// The target is passed negated because negative action codes name control
					// actions, matching the -1..-8 range handleKey accepts.
					handleControlAction(-control);
				}
			} else {
				// Movement of more than 3 dp cancels the pending long-press timeout.
				if(Math.abs(ev.getX(pId)-currentPoint.x) > density*3 || Math.abs(ev.getY(pId)-currentPoint.y) > density*3) handler.removeMessages(SWIPE_TIMEOUT);	
			}
		} catch(Exception e) {e.printStackTrace();}
	}
	
	protected int[] locationBuffer = new int[2];
	
	float[] accelHistory;
}
