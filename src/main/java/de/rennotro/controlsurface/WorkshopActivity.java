/*
 * Runs a single-screen controller editor around one MultiSlider, which serves as pad 2.
 * loadRecordIcon fixes orientation and layout size, inflates the view and calls loadPadMap.
 * loadPadMap picks a screen from the map file's workshop/controller node by rotation, falling back
 * to a created preset. It then configures the controls into padMessages[2], seeds
 * ObjectTunnel.storedValues[5] and the LCD label buffers, and restores values into the controls.
 * Touches go to an info hotspot or to the slider, incoming MIDI is routed to pad 2, and a
 * configuration change rebuilds everything and reopens an open pad editor.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.rennotro.android.widget.music.Label;
import de.rennotro.android.widget.music.MidiTimecode;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PadStore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TouchDAW editor.
 */
public class WorkshopActivity extends EditableSubActivity {
	private MultiSlider multiSlider;
	private Dialog infoDialog2;
	private Element infoElement;
	private boolean portrait;

	/** First-bank controls: the meta controls, LCD texts only from bank 0 (bit 7 of byte 2 clear). */
	private boolean isFirstBankControl(byte[] msg) { return isMetaControl(msg); }
	/** The one meta control type (0x16) past the range isMetaControl takes. */
	private boolean isFirstBankExtraControl(byte[] msg) { return msg != null && msg.length > 1 && (msg[0] & 0xff) == 0xff && msg[1] == 0x16; }
	/**
	 * Chromebooks get the compact layout whatever their screen size.
	 */
	private boolean isLargeLayoutForced() { return isChromebook; }

	// --- Rotation match ----------------------------------------------------
	private boolean isRotationMatch(String rotStr) {
		// Numbers are compared as ActivityInfo orientation constants. Any non-numeric word other
		// than portrait or vertical counts as landscape, unlike readRotation, which keeps its
		// default. A square display counts as portrait because of the <= test.
		int rot;
		try {
			rot = Integer.parseInt(rotStr);
		} catch (NumberFormatException e) {
			rot = rotStr.equalsIgnoreCase("portrait") || rotStr.equalsIgnoreCase("vertical")
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		Resources r = getActivityContext().getResources();
		boolean isPortrait = r.getDisplayMetrics().widthPixels <= r.getDisplayMetrics().heightPixels;
		return rot == (isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	// --- openXmlEditor -----------------------------------------------------
	@Override
	protected void openXmlEditor(PadStore pad) {
		try {
			Intent xmlEdit = new Intent(getActivityContext(), XMLEditor.class);
			// The pn extra names the workshop/controller path with -1 for both indices.
			String[] pn = new String[]{"workshop", Integer.toString(-1), "controller", Integer.toString(-1)};
			xmlEdit.putExtra("pn", pn);
			startActivityForResult(xmlEdit, 0x4040);
		} catch(Exception e) {}
	}

	// --- loadPadMap ----------------------------------------------------------
	@Override
	protected void loadPadMap(int mode, boolean useDefault, int comp) {
		Element screen = null;
		String mapFile = null; // the XML file to read
		try {
			// Only pad 2 exists here, so every mode is forced to 2; a negative mode first drops
			// the cached layoutDocument.
			if(mode != 2) {
				if(mode < 0) ObjectTunnel.getMapLoader().layoutDocument = null;
				mode = 2;
			}
			mapFile = prefs.getString("midi_map", "default.xml");
			getPad(mode);
			try {
				NodeList screens = ObjectTunnel.getMapLoader().selectNodes(mapFile, "workshop/controller");
				NodeList screenNodes = ((Element)screens.item(0)).getElementsByTagName("screen");
				// without screen elements the controller nodes themselves are used
				if(screenNodes != null && screenNodes.getLength() > 0) {
					screens = screenNodes;
				}

				// A single candidate with a rotation attribute locks the orientation to it;
				// readRotation returns -1 for an unreadable value, which leaves the orientation
				// alone.
				if(screens.getLength() == 1 && ((Element)screens.item(0)).hasAttribute("rotation")) {
					screen = (Element)screens.item(0);
					int or = readRotation(screen, "rotation", -1);
					if(or >= 0) setRequestedOrientation(or);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					// The first screen whose rotation matches the current display wins. If none
					// matches, screen ends as the last element, even without a rotation attribute.
					for(int i = 0; i < screens.getLength(); i++) {
						screen = (Element)screens.item(i);
						if(screen.hasAttribute("rotation")) {
							if(isRotationMatch(screen.getAttribute("rotation"))) {
								break;
							}
						}
					}

				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			// An empty screen element counts as no screen, so the fallback below can replace it.
			if(screen != null && screen.hasChildNodes() == false) screen = null;
			boolean resetControls = false;
			// The fallback writes a preset controller into layoutDocument, and resetControls makes
			// sure that document is exported to the map file further down.
			if(screen == null && useDefault) {
				screen = findOrCreateController(ObjectTunnel.getMapLoader().layoutDocument, 9);
				resetControls = true;
			}
			multiSlider.setSkin(ObjectTunnel.getSkin());
			multiSlider.loadPad(screen, false);
			// Four slots are allocated, but only index mode, which is 2, is filled here.
			if(padMessages == null) padMessages = new byte[4][][];
			padMessages[mode] = multiSlider.configure(mode, this);
			// Stored values are reseeded from component defaults only when missing or shorter than
			// the control list, so values survive reloads of the same or a smaller layout.
			if(ObjectTunnel.storedValues[5] == null || ObjectTunnel.storedValues[5].length < padMessages[mode].length) {
				ObjectTunnel.storedValues[5] = new float[padMessages[mode].length];
				for(int i = 0; i < padMessages[mode].length; i++) {
					ObjectTunnel.storedValues[5][i] = multiSlider.getComponent(i).getDefaultValue();
					if(isMetaTextEvent(padMessages[mode][i]) && multiSlider.getComponent(i) instanceof Label) {
						try {
							String s = ((Label)multiSlider.getComponent(i)).getText();
							int lcId = ((padMessages[mode][i][2]>>4) & 0x07);
							int lcLine = (padMessages[mode][i][2] & 0x0F);
							int lcBank = 0;
							if((padMessages[mode][i][2] & 0x80) !=0) {
								lcBank = 1;
							}
							if(lcLine == 8) {
								System.arraycopy(s.getBytes(), 0, labelBuffers[lcBank][lcId], 0, Math.min(s.length(), 56));
							} else {
								System.arraycopy(s.getBytes(), 0, labelBuffers[lcBank][lcId], 7*(lcLine), Math.min(s.length(), 7));
							}
						} catch(Exception exc) {
						}
					} else if(isQuarterFrame(padMessages[mode][i]) && midiTimecode == null) midiTimecode = new MidiTimecode(handler);
				}
				multiSlider.requestLayout();
			}
			for(int i = 0; i < padMessages[mode].length; i++) {
				int swV = 0;
				// Bank index 0 for first-bank and first-bank-extra controls, 1 for all others; it
				// chooses the labelBuffers bank and is passed to applyValue.
				if(isFirstBankControl(padMessages[mode][i]) || isFirstBankExtraControl(padMessages[mode][i])) swV = 0;
				else swV = 1;
				if(isMetaTextEvent(padMessages[mode][i])) {
					int line = (padMessages[mode][i][2] & 0x0F);
					if(line == 9) {
						line = bankController.getSelectedTrack();
					}
					int lcId = ((padMessages[mode][i][2]>>4) & 0x07);
					if(labelBuffers[swV]!=null && labelBuffers[swV][lcId] != null) {
						if(line < 8) {
							String s = new String(labelBuffers[swV][lcId], 7*(line), 7);
							multiSlider.setLcdText(lcId, line, s);
						} else {
							String s = new String(labelBuffers[swV][lcId]);
							multiSlider.setLcdText(lcId, 0, s);
						}
					}
				} else {
					// Controls without a stored value get -1.
					multiSlider.applyValue(i, ObjectTunnel.storedValues[5] != null && i < ObjectTunnel.storedValues[5].length ? ObjectTunnel.storedValues[5][i] : -1, swV);
				}
			}
			if(resetControls) {
				// The exported file is the same midi_maps file the preference names. The last
				// argument is true only when the millisecond clock ends in 0 or 1.
				String exportPath = new String(getExternalFilesDir(null)+"/midi_maps/"+mapFile);
				MidiMapIO.exportDocumentWithNotice(this, ObjectTunnel.getMapLoader().layoutDocument, exportPath, System.currentTimeMillis()%10 <= 1);
			}
			// The info icon is shown only when the chosen screen has an info child.
			infoElement = MidiMapIO.findChildById(screen, "info", -1);
			((ImageView)findViewById(ViewIds.wb_info)).setVisibility(infoElement != null ? View.VISIBLE : View.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// --- dispatchTouchEvent ------------------------------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The top-right 40 dp square acts as the info button while an info element exists.
		if(infoElement != null && event.getX() > screenWidth - 40 * density && event.getY() < 40 * density) {
			// Other actions inside that square are consumed so they never reach the sliders.
			if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(LayoutIds.wb_info_dlg, null);
			final TextView tv = ((TextView)view.findViewById(ViewIds.wb_info_txt));
			tv.setText(infoElement.getTextContent());
			final CheckBox clear = (CheckBox)view.findViewById(ViewIds.wb_info_clear);
			infoDialog2 = DeviceUtils.showViewDialog(this, "Controller Info", view, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// When the clear box is ticked, the info element is removed from the document
					// and the map is re-exported, so the info does not return on the next load.
					if(clear.isChecked()) {
						try {
							findViewById(ViewIds.wb_info).setVisibility(View.GONE);
							infoElement.getParentNode().removeChild(infoElement);
							MidiMapIO.exportDocumentWithNotice(getActivityContext(), ObjectTunnel.getMapLoader().layoutDocument, 
									getExternalFilesDir(null)+"/midi_maps/"+prefs.getString("midi_map", "default.xml"), false);
							infoElement = null;
						} catch(Exception e) {
						}
					}
					infoDialog2 = null;
				}
			}, 1);
			try {
				// Web links are only linkified when the text contains http.
				if(tv.getText().toString().indexOf("http") != -1)
					Linkify.addLinks(tv, Linkify.WEB_URLS);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		int[] top = getTopOffset();
		// Negative offsets are clamped to zero, and rotation 3 gets no offset at all.
		if(currentRotation() == 3 || (top[0] == 0 && top[1] == 0)) {
			//do nothing
		} else {
			event.offsetLocation(top[0] > 0 ? top[0] : 0, top[1] > 0 ? top[1] : 0);
		}
		int used = 0;
		// Each pointer is offered to the slider separately, and the event counts as handled if any
		// pointer was accepted.
		for(int i = 0; i < event.getPointerCount(); i++) {
			if(multiSlider.accept(event, i))
				used++;
		}
		return used > 0 ? true : false;
	}

	// --- loadRecordIcon ----------------------------------------------------
	@Override
	protected void loadRecordIcon() {
		super.loadRecordIcon();
		try {
        	// or_lock 0 follows the device and derives portrait from the display, while 1 and 2
        	// lock to portrait or landscape. Any other value leaves both orientation and portrait
        	// as they were.
        	int or = Integer.valueOf(prefs.getString("or_lock", "0"));
    		if(or == 0) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    			portrait = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
    		} else if(or == 1) {
    			portrait = true;
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		} else if(or == 2) {
    			portrait = false;
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    		// isCompactLayout must be set before loadPadMap, because the fallback preset in
    		// findOrCreateController reads it.
    		boolean semi = (DeviceUtils.getScreenDiagonalInches((Activity)context) >= 6.75 && density < 2.5f) || isLargeLayoutForced();
    		isCompactLayout = semi;
    		// A new content view means a new MultiSlider, so the field is looked up again before
    		// loadPadMap uses it.
    		setContentView(LayoutIds.workshop);
			multiSlider = (MultiSlider)findViewById(ViewIds.wb_multislider);
			loadPadMap(2, true, -1);
	        	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// --- readRotation ------------------------------------------------------
	private int readRotation(Element element, String attr, int default_) {
		int r = default_;
		try {
			r = Integer.parseInt(element.getAttribute(attr));
		} catch(NumberFormatException e) {
			if(element.getAttribute(attr).equalsIgnoreCase("portrait") || element.getAttribute(attr).equalsIgnoreCase("vertical"))
				r = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if(element.getAttribute(attr).equalsIgnoreCase("landscape") || element.getAttribute(attr).equalsIgnoreCase("horizontal"))
				r = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return r;
	}

	// --- onMidiReceived ----------------------------------------------------
	@Override
	protected void onMidiData(int source, int type, byte[] data, long timestamp) {
		try {
			// All incoming MIDI goes to pad 2; on failure the raw bytes are logged.
			routeIncoming(2, data);
		} catch(Exception e) {
			DeviceUtils.logBytes(-1, data);
			e.printStackTrace();
		}
	}

	// --- findOrCreateController --------------------------------------------
	private Element findOrCreateController(Document document, int type) {
		// Both the workshop and controller nodes are created under the document root when absent,
		// and the Introduction preset is applied to the controller either way.
		Element controller = MidiMapIO.getOrCreateChild(MidiMapIO.getOrCreateChild(document.getDocumentElement(), "workshop", -1, true), "controller", -1, true);
		LayoutPresets.applyPreset("Introduction", controller, isCompactLayout, -1, 6);
		return controller;
	}

	// --- onConfigurationChanged --------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	try {
    		isResumed = true;
    		int id = -1;
    		try {
    			// The index is read before loadRecordIcon replaces the slider, so the edited
    			// control can be reopened on the new one.
    			id = multiSlider.findIndex(multiSlider.getEditedControl());
    		} catch(Exception eee) {
    		}
    		loadRecordIcon();
    		// An open pad editor dialog belongs to the old view, so it is dismissed and reopened
    		// on the same control index after the rebuild.
    		if(awaitingMenuClose) {
        		if(dialog != null) {
        			dialog.dismiss();
        			padEditor.clearTarget(false);
        			dialog = null;
        		}
        		if(id >= 0) {
	    			openPadEditor(2, id);
	        		
	            	Message m = Message.obtain();
	            	m.what = 16386;
	            	Bundle mb = new Bundle();
	            	// The xef value packs the index above bit 8 with 0x20 below it, so control 3
	            	// gives 0x320; it is posted one second later.
	            	mb.putInt("xef", 0x20 | (id << 8));
	            	m.setData(mb);
	            	handler.sendMessageDelayed(m, 1000);
        		}
    		}
    		applySkin(ObjectTunnel.getSkin());
    		if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags & (1<<15)) != 0) removePadsAndWarn(false);
    	} catch(Exception exc) {

    	}
    	try {
    	    // Immersive mode is reapplied in its own try, so a failure above does not skip it.
    	    applyImmersiveMode();
    	} catch(Exception exc) {
    		
    	}
    	isResumed = false;
	}

	// --- onCreate ----------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mode and xmlKeyPrefix are set before super.onCreate so the base class sees them when it
		// runs.
		mode = 6;
		xmlKeyPrefix = "ws";
		super.onCreate(savedInstanceState);
		isResumed = true;
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// context must be set before loadRecordIcon, which reads display metrics from it and
			// casts it to Activity.
			context = this;
			loadRecordIcon();
		} catch (Exception e) {

		}
		isResumed = false;
	}

	// --- onDestroy ---------------------------------------------------------
	@Override
	protected void onDestroy() {
		try {
			// infoDialog2 is null when no info dialog is open; the resulting exception is caught.
			infoDialog2.dismiss();
		} catch(Exception e) {}
		super.onDestroy();
	}

	// --- onKeyDown ---------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key repeats past the first are passed straight to the superclass.
		if(event.getRepeatCount() > 1) return super.onKeyDown(keyCode, event);
		// Ctrl+E starts editing, Ctrl+Shift+E opens the XML editor
    	if(keyCode == 33) {
    		if(!event.isCtrlPressed()) return super.onKeyDown(keyCode, event);
    		if(event.isShiftPressed()) {
    			openXmlEditor(getPad(2));
    		} else {
    	        // Editing starts only while no key group is active, and the key always goes on to
    	        // the superclass as well.
    	        if(activeKeyGroup == -1) {
    	        	setEditMode(-2);
    	    		openPadEditor(2, -2);
    	        }
    		}
    	}
		return super.onKeyDown(keyCode, event);
	}

	// --- onResume ----------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		try {
    		updateMidiRelay();
    	} catch(Exception exc) {
    		exc.printStackTrace();
    	}
	}

	// --- getController -----------------------------------------------------
	@Override
	protected PadStore getPad(int t) {
		if(t == 2) return multiSlider;
		return null;
	}

	// --- findViewAt --------------------------------------------------------
	@Override
	protected View findViewAt(float x, float y, boolean center) {
		return multiSlider;
	}

	// --- onPageChanged (no-op in workshop) ---------------------------------
	protected void onPageChanged(int pn) {}

	// --- onMessage ---------------------------------------------------------
	@Override
	public void onMessage(Message msg) {
		try {
			Bundle data = msg.getData();
			// Handled codes go to processMessage, 8460 removes pads with a warning, and any other
			// code is ignored.
			switch(msg.what) {
	        case 33:
	        case 220:
	        case 8005:
	        	processMessage(msg);
	        	break;
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        	processMessage(msg);
	        	break;
	        case 8460:
	        	removePadsAndWarn(true);
	        	break;
			}
		} catch(Exception e) {}
	}

	// --- getDefaultTitle ---------------------------------------------------
	@Override
	protected String getDefaultTitle() {
		return "Edit";
	}

	// --- getDefaultMode ----------------------------------------------------
	protected int getDefaultMode(int vm) {
		// The same mode is returned for every vm.
		return 5;
	}
}
