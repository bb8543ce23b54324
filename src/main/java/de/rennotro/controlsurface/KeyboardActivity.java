package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.android.widget.NumberDial;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.ValueListener;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.IsomorphicKeyboard;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MessageSink;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.OctaveSelector;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.music.ParameterListener;
import de.rennotro.android.widget.music.PitchWheel;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.music.PrgChangeEntry;
import de.rennotro.android.widget.music.ScalePad;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.mpe.MPE;
import de.rennotro.mpe.MidiSender;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KeyboardActivity extends EditableSubActivity
implements MessageSink, MidiSender, PrgChangeEntry.PbcListener, ParameterListener {

	/**
	 * Index 0 is the upper keybed and index 1 the lower one throughout (activeKeyboard, the _0/_1
	 * preference suffixes, the MPE zone fields). replaceKeyboard can swap either field for a new
	 * view instance, so code must read these fields again rather than keep an older reference.
	 */
	private Keyboard upperKeyboard, lowerKeyboard;
	/**
	 * Assigned in onCreate only when channelModeCC is true; while it is null, all drag handling in
	 * dispatchTouchEvent and findTouchedView is skipped.
	 */
	private View dragHandle;
	private OctaveSelector octaveSelector;
	/**
	 * Target of the numeric entry mode in onNoteMessage; editing only takes effect while
	 * editingText is true.
	 */
	private TextView valueText;
	private PitchWheel pitchWheel;
	private Fader faderThree, faderFour, faderFive;
	private Typeface iconTypeface;

	/**
	 * State of the numeric entry in onNoteMessage: valueSlots holds one label per slot, editBuffer
	 * collects typed digits, editSlot is the selected slot, editStep is 0 before and 1 during
	 * entry, editMaxValue clamps the typed number, and editKeyOffset is subtracted from a note
	 * number to get the key index.
	 */
	private String[] valueSlots = new String[]{"","","",""};
	private StringBuffer editBuffer = new StringBuffer();
	/**
	 * Milliseconds before the next auto-repeat of the value up/down buttons; onMessage shortens it
	 * by 25 per repeat down to 100, and releasing the button in onDeviceEvent puts it back to 500.
	 */
	private int editSlot = 0, editStep, editMaxValue = 0x7f, editKeyOffset = 21,
			repeatDelay = 500;

	/**
	 * pitchRangeIndex picks the bend scaling used by the bend wheel listener, dragPointer is the
	 * pointer index holding the drag handle or -1, keyboardCount is 1 or 2, and controlsLayout
	 * (from kb_cc_resize) chooses the bottom panel arrangement in applySplitRatio.
	 */
	private int lowerBaseNote = -2, pitchRangeIndex,
			 dragPointer = -1, keyboardCount = 1,
			 controlsLayout = 2;

	/**
	 * noteBuffer is one reused 3-byte message for note on, note off and polyphonic aftertouch;
	 * onPause inspects its last contents to release a held note. lastPitchBytes holds the last
	 * bend bytes sent so unchanged positions are not resent.
	 */
	private byte[] noteBuffer = new byte[3], controllerDefaults = new byte[5],
		channelPressureBuffer = new byte[2], lastPitchBytes = new byte[2];
	/**
	 * One reusable message per control, laid out as status|channel, data1, data2: row 0 is pitch
	 * bend (0xE0), row 1 the mod wheel on CC 1, rows 2 to 4 the three faders whose CC numbers come
	 * from preferences. onMidiData compares incoming bytes against rows 1 to 4 to mirror external
	 * changes.
	 */
	private byte[][] controllerMessages = new byte[5][3];
	/**
	 * locationBuffer3 is scratch space for getLocationOnScreen during hit tests; controllerTargets
	 * holds the CC picked in showControllerDialog until OK copies it into controllerMessages.
	 */
	private int[] editMaxValues = new int[]{}, editValues = new int[]{},
		locationBuffer3 = new int[2], controllerTargets = new int[]{
				0,1,2,3};
	/**
	 * Indexed by note number 0 to 127; onNoteMessage stores channel + 1 for a sounding note and
	 * onChannelMessage clears it to 0 on release, so 0 always means not sounding.
	 */
	private byte[] activeNotes = new byte[0x80];
	private Rect visibleRect = new Rect();
	private int[] screenLocation = new int[2];
	/**
	 * Distance from the touch point to the visible bottom of the drag handle, computed at touch
	 * down; adding it to later pointer y values gives the handle position that applySplitRatio
	 * takes in pixels.
	 */
	private int touchOffsetY;
	private float dragStartY;

	/**
	 * panelMode cycles 0 to 2 and selects which of the octave selector, kb_dr_co and kb_plp is
	 * visible. mpeLowerZone is the aftertouch mode for keybed 0 and mpeUpperZone the one for
	 * keybed 1; onEvent reads both, and a value above 3 in mpeLowerZone stops all aftertouch
	 * sending.
	 */
	private int panelMode = 0, mpeLowerZone, mpeUpperZone;
	/**
	 * buttonIds are hit-tested before textIds in findTouchedView; textIds are collected in
	 * loadRecordIcon from all TextView and TextDisplay children of R.id.top.
	 */
	private int[] buttonIds, textIds;
	/**
	 * Index order here must match the rows of optionLabels and the columns of parameterKeys;
	 * stepParameter wraps around at this array's length.
	 */
	private String[] parameterNames = new String[]{"Hide Labels", "MIDI Channel", "Aftertouch",
		"Velocity Mode", "Keyboard Type", "Scale", "Basenote", "Note Layout", "MPE Bendrange"};
	/**
	 * One row per keybed and one column per parameter index, giving the preference key that stores
	 * that setting.
	 */
	private String[][] parameterKeys = new String[][]{
		{"","","","","","","","",""},
		{"","","","","","","","",""},
	};
	private int[] parameterDefaults = new int[]{};
	/**
	 * One row of option labels per parameter index, built in onCreate; the row length sets the
	 * wrap point for stepValue.
	 */
	private String[][] optionLabels;
	/**
	 * parameterIndex is persisted as kb_paramIdx, parameterValue is the option index currently
	 * shown, sequencerType (from the "sequencer" preference) chooses the transport messages in
	 * onDeviceEvent, and midiChannel mirrors kb_midi_channel_0, where 16 means MPE.
	 */
	private int parameterIndex = 1, parameterValue = 0,
			sequencerType, midiChannel;
	/**
	 * editingText turns the keybed into a numeric keypad; prgChangeActive makes the lowest twelve
	 * keys of the active keybed choose program and bank numbers instead of sounding notes.
	 */
	private boolean editingText, prgChangeActive;

	/**
	 * splitRatio is the fraction of screen height given to the controls area in portrait;
	 * bottomRatio is its upper limit, set from controlsLayout.
	 */
	private float splitRatio, bottomRatio = 0.8f;
	/**
	 * currentChannel is ORed into every controller status byte and is reset whenever the active
	 * keybed or its channel changes.
	 */
	private int activeKeyboard, currentChannel;
	/**
	 * Channel assigned to each pad slot from the MIDI map, or -1 when the map gives none; a
	 * freshly built slot 2 layout gets 9.
	 */
	private int[] channelSlots = new int[4];
	private int lastOrientationLock, layoutVariant;
	/**
	 * clickTime records when the settings button went down; a release within 450 ms of it opens
	 * SettingsActivity.
	 */
	private long sessionStart, touchStamp, clickTime;
	private boolean multitouchBlocked, isRestoring, isLoadingPads;
	private String pageTitle;
	/**
	 * Fetched lazily from ObjectTunnel on first need; this activity registers itself as a listener
	 * once it is found.
	 */
	private app.device.DawcDevice device;

	public KeyboardActivity() {
	}

	/**
	 * Fallback values for restoreToggleState and the 0x4003 message when the kb_toggled_*
	 * preferences are missing.
	 */
	private long toggledDefaultT, toggledDefaultL, toggledDefaultR;
	/**
	 * Lets loadRecordIcon write its one-time landscape default only when the preference does not
	 * exist yet.
	 */
	private boolean firstRun = true;

	// Shorter names the touch and menu code below uses for the base class hooks.
	void buttonTouched(int id, int force, int pointerIndex){ onDeviceEvent(id, force, pointerIndex); }
	void forwardTouch(int mode, MotionEvent ev, int pointerIndex){ handleSwipe(mode, ev, pointerIndex); }
	private void attachPositionListener(int type, PositionListener listener){ addMusicListener(type, listener); }
	private void enableFreeMpe(boolean doWarn){ removePadsAndWarn(doWarn); }
	private void selectSlot(int request){ toggleEditMode(request); }
	private void showSearchPanel(ViewGroup anchor, int x, int y, boolean frameless, boolean nolabel){ showFlagPopup(anchor, x, y, frameless, nolabel); }
	void openKeyboardMenu(){ onSearchRequested(); }
	private void restoreSession(){ afterResume(); }

	/** Dialogs leave the system bars showing; this hides them again. */
	private void closeDialog(){ applyImmersiveMode(); }

	/** All pointers are up: no view keeps tracking one. */
	private void onTouchFinished(){
		for(int i = 0; i < buttons.length; i++) clearPointer(i);
	}

	/**
	 * Feeds the compact-layout decision in loadRecordIcon, where it forces the compact layout
	 * regardless of screen size.
	 */
	private boolean isLargeScreen(){ return isChromebook; }

	/**
	 * The dialog preselects the channel stored for the given keybed index, and its OK handler
	 * passes the checked row to setMidiChannel, so choosing the 17th row (value 16) turns on MPE
	 * for both keybeds.
	 */
	private void showMidiChannelDialog(final int channel){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(keyboardCount == 1){
				builder.setTitle("MIDI Channel");
			}else builder.setTitle((activeKeyboard == 0 ? "" : "") + " MIDI Channel");

			// The MPE list is offered only when the active keybed is type 0 and, with two keybeds,
			// the other one is type 0 as well; stepValue applies the same test before allowing
			// value 16.
			boolean mpe = (prefs.getInt("kb_type_" + activeKeyboard, 0) == 0
					&& !(keyboardCount != 1 && prefs.getInt("kb_type_" + (activeKeyboard == 0 ? 1 : 0), 0) != 0));

			builder.setSingleChoiceItems(getResources().getStringArray(
					mpe ? ResourceIds.MIDIChannels_mpe : ResourceIds.MIDIChannels), prefs.getInt("kb_midi_channel_" + channel, 0), null);
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 try{
							 // The list has no click listener, so the checked row is read from the
							 // dialog's ListView when OK is pressed.
							 ListView listView = ((AlertDialog)dialog).getListView();
							 setMidiChannel(channel, listView.getCheckedItemPosition());
							 closeDialog();
						 }catch(Exception e){
							 e.printStackTrace();
						 }
					 }
					});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeDialog();
				}
			});
			builder.show();
		}catch(Exception e){}
	}

	/**
	 * Index -1 edits the bend range, 0 to 2 edit the CC number of the faders held in
	 * controllerMessages rows 2 to 4. A bend range choice takes effect and is saved as soon as a
	 * row is tapped; a fader choice is saved at once but only copied into the outgoing message
	 * when OK is pressed.
	 */
	private void showControllerDialog(final int index){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The list position doubles as the CC number, which is why the current CC byte is used
			// directly as the preselected row.
			builder.setTitle(index < 0 ? "Pitch Range " : "MIDI Controller " + (index + 1));

			builder.setSingleChoiceItems(getResources().getStringArray(
					index < 0 ? ResourceIds.pitchRange : ResourceIds.controllerNames),
					(index < 0 ? pitchRangeIndex : (int)controllerMessages[index + 2][1]),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(index < 0){
								pitchRangeIndex = which;
								putStringPref("kb_pitch_range", String.valueOf(pitchRangeIndex));
							}else{
								controllerTargets[index] = which;
								putStringPref(String.valueOf(index + 1), String.valueOf(which));
							}
						}
					});
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 // Pitch range was already applied when its row was tapped, so OK has
						 // nothing more to do for it.
						 if(index < 0) return;
						 controllerMessages[index + 2][1] = (byte)controllerTargets[index];
						 try{
							 // In portrait or on screens narrower than 1024 pixels the label shows
							 // the bare CC number; otherwise it shows the name from
							 // controllerNames, cut to the text inside parentheses when present,
							 // so an entry "Name (ABC)" is shown as ABC.
							 if(channelModeCC || screenWidth < 1024){
								 ((TextView)findViewById(index == 0 ? R.id.cname3 : (index == 1 ? R.id.cname4 : R.id.cname5)))
													.setText(String.valueOf(controllerMessages[index + 2][1]));
							 }else{
								 String s = context.getResources().getStringArray(
										 ResourceIds.controllerNames)[
												 controllerMessages[index + 2][1]];
								 s = s.indexOf("(") != -1 ?
										 s.substring(s.indexOf("(") + 1, s.lastIndexOf(")")) : s;
								 ((TextView)findViewById(index == 0 ? R.id.cname3 : (index == 1 ? R.id.cname4 : R.id.cname5)))
															.setText(s.toUpperCase());
							 }
							 closeDialog();
						 }catch(Exception e){}
					 }
					});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeDialog();
				}
			});
			builder.show();
		}catch(Exception e){
		}
	}

	/**
	 * Toggle controller slider/prg. change panel.
	 */
	private int togglePanel(int mode){
		try{
			if(channelModeCC){
				// Swapping in portrait is limited to the compact layout.
				if(!isCompactLayout){
					// no swapping in portrait mode
					return -1;
				}
				View slidercontainer = findViewById(R.id.dark);
				if(slidercontainer == null) return -1;
				if(mode <= 0 && slidercontainer.getVisibility() == View.GONE){
					// Program-change state is saved before its container is hidden so the last
					// program and sysex row survive the swap.
					savePrgChangeState();
					slidercontainer.setVisibility(View.VISIBLE);
					findViewById(R.id.kb_mscontainer).setVisibility(View.GONE);
					((TextView)findViewById(R.id.kb_openclose)).setText("");
					return 1;
				}else if(Math.abs(mode) == 1 && slidercontainer.getVisibility() == View.VISIBLE){
					slidercontainer.setVisibility(View.GONE);
					// Pads are reloaded from the MIDI map each time the container is shown again.
					setupPrgChangeEntry();
					findViewById(R.id.kb_mscontainer).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.kb_openclose)).setText("");
					return 0;
				}
			}

			// landscape/compactlayout
			View slidercontainer = findViewById(R.id.dark);
			if(Math.abs(mode) == 1 && slidercontainer.getVisibility() == View.VISIBLE){
				slidercontainer.setVisibility(View.GONE);
				setupPrgChangeEntry();
				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.VISIBLE);
				// Bit 2 of the stored panel flags, written by savePrgChangeState when the launch
				// pad container was hidden, means the multi-slider is expanded; in that case the
				// program entry and launch pad stay hidden.
				boolean dampfmodus = (prefs.getInt("", 1) & 2) != 0;
				MultiSlider ms = (MultiSlider)getPad(3);
				if(ms.getFirstLabel() != null){
					findViewById(R.id.kb_prgchanger).setVisibility(dampfmodus ? View.GONE: View.VISIBLE);
					findViewById(R.id.kb_lpcontainer).setVisibility(dampfmodus ? View.GONE: View.VISIBLE);
					// The expand button is only useful when there are more than 9 sliders;
					// otherwise it stays INVISIBLE so the row keeps its space.
					findViewById(R.id.kb_expand).setVisibility(
							(getPad(3).getCount() <= 9 ?
									View.INVISIBLE : View.VISIBLE));
					ms.setRevertable(dampfmodus);
				}else{
					findViewById(R.id.kb_expand).setVisibility(View.GONE);
				}
				((TextView)findViewById(R.id.kb_openclose)).setText("");
				return 1;
			}else if(mode <= 0 && slidercontainer.getVisibility() == View.GONE){
				savePrgChangeState();
				slidercontainer.setVisibility(View.VISIBLE);
				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.GONE);
				((TextView)findViewById(R.id.kb_openclose)).setText("");
				return 0;
			}
		}catch(Exception e){}
		return -1;
	}

	/**
	 * Writes the parameter name, marked with an arrow for the target keybed when two keybeds show
	 * the MIDI channel, and the option label at idx. An idx outside the row is printed to standard
	 * output instead of stopping the caller.
	 */
	private void updateParameterDisplay(int idx){
		if(keyboardCount > 1){
			if(parameterIndex == 1 && channelModeCC){
				((TextView)findViewById(R.id.kb_parameter_display)).setText(activeKeyboard == 0 ?
						"\u25B2MIDI Channel" : "\u25BCMIDI Channel");
			}else if(parameterIndex != 0){
				((TextView)findViewById(R.id.kb_parameter_display)).setText(
						(activeKeyboard == 0 ? "" : "") + parameterNames[parameterIndex] + ":");
			}else{
				((TextView)findViewById(R.id.kb_parameter_display)).setText(
						"" + (Build.VERSION.SDK_INT >= 21 ? "" : "")
				 + "  " + parameterNames[parameterIndex] + ":");
			}
		}else{
			((TextView)findViewById(R.id.kb_parameter_display)).setText(
					parameterNames[parameterIndex] + ":");
		}

		try{
			((TextView)findViewById(R.id.kb_value_display)).setText(
					optionLabels[parameterIndex][idx]);
		}catch(Exception e){
			System.out.println(e.getMessage());
			System.out.println(parameterIndex + " " + idx);
		}
	}

	/**
	 * A positive direction steps forward and a negative one back, with wrap around; 0 keeps the
	 * index but re-checks it and reloads its value, which is how callers refresh the display after
	 * other changes.
	 */
	private void stepParameter(int direction){

		if(direction < 0 && parameterIndex == 0){
				parameterIndex = parameterNames.length - 1;
		}else if(direction > 0 && parameterIndex == parameterNames.length - 1){
			parameterIndex = 0;
		}else if(direction != 0) parameterIndex = parameterIndex + (direction > 0 ? 1 : -1);

		// MPE is on when keybed 0 is stored on channel 16.
		boolean mpe = getIntPref("kb_midi_channel_0", 0) == 16;
		// A stored keyboard type of 2 has its own set: Scale jumps to Note Layout (7), and
		// Basenote or MPE Bendrange jump to Hide Labels (0).
		if(prefs.getInt(parameterKeys[activeKeyboard][4], 0) == 2){
			if(parameterIndex == 5 || parameterIndex == 8 || parameterIndex == 6){
				parameterIndex = parameterIndex == 5 ? 7 : (parameterIndex == 8 ? 0 : 0);
			}
		}else if(((parameterIndex == 7) || (parameterIndex == 8 && !mpe))
				|| (mpe && (parameterIndex == 4 || parameterIndex == 5 || parameterIndex == 6))){
			// skip parameters that don't apply to the current mode
			if(direction != 0){
				stepParameter(direction);
				return;
			}else parameterIndex = 1;
		}

		putPref("kb_paramIdx", parameterIndex);

		parameterValue = 0;
		// Settings are stored with different types, and SharedPreferences throws
		// ClassCastException when the stored type differs, so the value is tried as int, then as a
		// parsed string, then as a boolean mapped to 1 or 0.
		try{
			parameterValue = prefs.getInt(parameterKeys[activeKeyboard][parameterIndex],
							parameterDefaults[parameterIndex]);
		}catch(Exception ex){
			try{
				parameterValue = Integer.valueOf(prefs.getString(parameterKeys[activeKeyboard][parameterIndex],
				(String.valueOf(parameterDefaults[parameterIndex]))));
			}catch(Exception exx){
				parameterValue = prefs.getBoolean(parameterKeys[activeKeyboard][parameterIndex],
						(parameterDefaults[parameterIndex] > 0 ? true : false)) ? 1 : 0;
			}
		}
		updateParameterDisplay(parameterValue);

		// Choosing a keyboard type other than the standard piano also switches a boolean setting
		// off.
		if(parameterIndex == 4 && parameterValue > 0){
			putBooleanPref("", false);
		}
	}

	/**
	 * Used when entering MPE: both keybeds go back to scale 0 on screen and in preferences.
	 */
	private void resetScales(){
		upperKeyboard.setActiveNotes(getScale(0), 0);
		lowerKeyboard.setActiveNotes(getScale(0), 0);
		putPref("kb_scale_0", 0);
		putPref("kb_scale_1", 0);
	}

	/**
	 * Loads the launch pad of slot 1 into the program-change entry, 8 columns by 3 rows in wide
	 * portrait and 4 by 6 otherwise. In landscape it also loads the mixer pad (slot 2, 4 by 6) and
	 * the multi-slider (slot 3); in portrait the slider is loaded only in the compact layout. The
	 * message tables each load returns go into padMessages by slot.
	 */
	private void setupPrgChangeEntry(){
		try{
		PrgChangeEntry pce = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
		padMessages[1] = pce.loadLayout(
				getLaunchpadNode(1, (channelModeCC && !isCompactLayout) ? 8 : 4,
								   (channelModeCC && !isCompactLayout) ? 3 : 6, -1), this);

		if(!channelModeCC){
			LaunchPad mixerLp = (LaunchPad)getPad(2), lp = (LaunchPad)getPad(1);
			setupColorCodes(new LaunchPad[]{
				mixerLp, lp
		    });
			padMessages[2] = mixerLp.loadFromXml(2,
				getLaunchpadNode(2, 4, 6, -1), this);

			MultiSlider ms = (MultiSlider)getPad(3);
			ms.loadPad(getControllerNode(), false);
			padMessages[3] = ms.configure(3, this);
			ms.setSkin(ObjectTunnel.getSkin());
		}else{
			LaunchPad lp = (LaunchPad)getPad(1);
			setupColorCodes(new LaunchPad[]{lp});

			if(isCompactLayout){
				MultiSlider ms = (MultiSlider)getPad(3);
				ms.loadPad(getControllerNode(), false);
				padMessages[3] = ms.configure(3, this);
				ms.setSkin(ObjectTunnel.getSkin());
			}
		}
		// Restores the program number last used on the active keybed; selectKeyboard and
		// savePrgChangeState write it under the same key.
		pce.setLast(prefs.getInt("pc_last_" + activeKeyboard, 0x00FFFFFF));
		pce.setSysexRow(prefs.getInt("", -1));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the first keyboard/controller element of the map named by the midi_map preference.
	 * When the map has none, one is created with 18 drawbar controls on CCs 12 to 29;
	 * channelSlots[3] is cleared first and only set again from the found element.
	 */
	protected Element getControllerNode() throws IOException, ParserConfigurationException, SAXException{
		channelSlots[3] = -1;

		String sel = prefs.getString("midi_map", "default.xml");
		NodeList nodes = ObjectTunnel.getMain().findNodes(sel, "keyboard/controller", false);
		if(nodes == null || nodes.getLength() == 0){
			// no controller section in the map: create a default drawbar set
			Element root = ObjectTunnel.getMain().layoutDocument.getDocumentElement();
			Element d = MidiMapIO.getOrCreateChild(root, "keyboard", -1, true);
			d = MidiMapIO.getOrCreateChild(d, "controller", -1, true);
			Element e;
			for(int i = 0; i < 18; i++){
				e = MidiMapIO.getOrCreateChild((Node)d, "control", i, true);
				e.setAttribute("type", "drawbar");
				e.setAttribute("midi", "" + DeviceUtils.toShortHex(i + 12) + "");
				// Controls 9 to 17 get mode bit 64, and positions 0, 1, 4, 6 and 7 within each
				// group of nine get bit 0x20; for control 10 that gives CC 22, title
				// drawbarNames[1] and mode 64 | 0x20 = 96.
				int mode = (i >= 9 ? 64 : 0);
				mode |= (i % 9 < 2 || i % 9 == 4 || i % 9 == 6 || i % 9 == 7) ? 0x20 : 0;
				e.setAttribute("title", MusicTables.drawbarNames[i % 9]);
				e.setAttribute("mode", String.valueOf(mode));
			}
			return d;
		}

		if(((Element)nodes.item(0)).hasAttribute("")){
			channelSlots[3] = Integer.parseInt(((Element)nodes.item(0)).getAttribute(""));
		}

		return (Element)nodes.item(0);
	}

	/**
	 * Bit mask of visible editable panels: 1 for the program-change container (in portrait only
	 * when a stored flag is 0), 2 for the octave selector row when the stored panel mode is 2, 4
	 * for the compact portrait multi-slider. A result of 0 means no pad can be edited, which ends
	 * edit mode in onConfigurationChanged and blocks saveToggleState.
	 */
	protected int getPanelState(){
		int state = 0;
		try{
			int viz = findViewById(R.id.kb_prgchangecontainer).getVisibility();
			if(viz == View.VISIBLE){
				if(!channelModeCC || getIntPref("", 1) == 0){
					state |= 1;
				}
			}
		}catch(Exception ex){
			state = 0;
		}

		try{
			if(((ViewGroup)octaveSelector.getParent()).getVisibility() == View.VISIBLE
				&& prefs.getInt("", 0) == 2){
				state |= 2;
			}
		}catch(Exception ex){
		}

		try{
			if(channelModeCC && isCompactLayout && findViewById(R.id.kb_mscontainer).getVisibility() != View.GONE){
				state |= 4;
			}
		}catch(Exception ex){}
		return state;
	}

	/**
	 * Landscape only: brings back the program entry and launch pad after an expanded multi-slider
	 * and makes the slider non-revertable again.
	 */
	protected void resetPanel(){
		try{
			if(channelModeCC){
				return;
			}
			findViewById(R.id.kb_prgchanger).setVisibility(View.VISIBLE);
			findViewById(R.id.kb_lpcontainer).setVisibility(View.VISIBLE);
			putPref("", 1);
			((MultiSlider)getPad(3)).setRevertable(false);
		}catch(Exception ex){}
	}

	/**
	 * Shows the options of the current parameter with the stored value preselected; OK applies the
	 * checked row by parameter index. Hide Labels and MIDI Channel are reached through other paths
	 * in onDeviceEvent, and Note Layout never opens this dialog.
	 */
	private void showParameterDialog(){

		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(keyboardCount == 1){
			builder.setTitle(parameterNames[parameterIndex]);
		}else builder.setTitle((activeKeyboard == 0 ? "" : "") + " " + parameterNames[parameterIndex]);

		int idx = -1;
		String[] opts = optionLabels[parameterIndex];
		try{
			// Same int, string, boolean fallback as in stepParameter; a missing Basenote string
			// defaults to 36.
			idx = prefs.getInt(parameterKeys[activeKeyboard][parameterIndex], 0);
		}catch(Exception ex){
			try{
				idx = Integer.valueOf(prefs.getString(parameterKeys[activeKeyboard][parameterIndex],
				(parameterIndex == 6 ? "36" : "0")));
			}catch(Exception ex1){
				idx = prefs.getBoolean(parameterKeys[activeKeyboard][parameterIndex], false) ? 1 : 0;
			}
		}

		builder.setSingleChoiceItems(opts, idx, null);
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					try{
					 ListView listView = ((AlertDialog)dialog).getListView();
					 int idx = listView.getCheckedItemPosition();
					 if(parameterIndex == 2){
						 putPref(parameterKeys[activeKeyboard][parameterIndex], idx);
						 if(activeKeyboard == 0){
							// For keybed 0 the new aftertouch mode is also pushed into the shared
							// MPE generator when one is set.
							mpeLowerZone = idx;
							try{
								((MPE)upperKeyboard.getMPEGenerator()).setMode(mpeLowerZone);
							}catch(Exception ex){}
						 }else{
							mpeUpperZone = idx;
						 }
					 }else if(parameterIndex == 3){
						int velType = idx;
						putPref("" + activeKeyboard, velType);
						setVelocityFor(activeKeyboard, velType);
					}else if(parameterIndex == 4){
						putPref("kb_type_" + activeKeyboard, idx);

						replaceKeyboard(activeKeyboard, idx,
								activeKeyboard == 0 ?
										upperKeyboard : lowerKeyboard);

					}else if(parameterIndex == 5){
						// Scale and base note are stored separately, so changing one re-applies
						// the other's stored value.
						applyScale(getScale(idx), idx,
								 prefs.getInt(parameterKeys[activeKeyboard][6], 0));
					}else if(parameterIndex == 6){
						int scale = prefs.getInt(parameterKeys[activeKeyboard][5], 0);
						applyScale(getScale(scale), scale, idx);
					}else if(parameterIndex == 8){
						setMpeBendRange(idx);
					}

					updateParameterDisplay(idx);

					parameterValue = idx;
				}catch(Exception ex){
					ex.printStackTrace();
				}
				 }
				});
		builder.setNegativeButton("Cancel", null);
		if(parameterIndex == 5){
			// Clear resets the active keybed to scale 0 with base note 0.
			builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						applyScale(getScale(0), 0, 0);
					}catch(Exception ex){
					}
				}
			});
		}
		builder.show();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Reads all keybed and controller settings and pushes them into the views; onCreate, onResume
	 * and replaceKeyboard call it, so it has to tolerate running many times. Each group of steps
	 * has its own try block so one bad preference does not stop the rest.
	 */
	private void applyPreferences(){
		try{
			if(prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(ObjectTunnel.getMain());
			sequencerType = Integer.valueOf(prefs.getString("sequencer", "0"));

			midiChannel = prefs.getInt("kb_midi_channel_0", 0);
			// Channel value 16 (MPE) only works with the standard piano type; any other type falls
			// back to channel 0.
			if(upperKeyboard.getType() > 0 &&
					midiChannel == 16) midiChannel = 0;
			// Channel 16 is capped at 15 for status bytes, since 0xE0 | 16 would give 0xF0, a
			// system message rather than pitch bend.
			currentChannel = Math.min(15, midiChannel);
			upperKeyboard.setMIDIChannel(midiChannel);
			upperKeyboard.setVelocityMode(prefs.getInt("", 1),
					   prefs.getInt("", 100));
			controllerMessages[1][2] = (byte)prefs.getInt("kb_mod_wheel", 0);

			// The three fader CC numbers come from string preferences with defaults 7, 2 and 74;
			// text that does not parse, or a number above 127 that Byte.valueOf rejects, falls
			// back to 127. controllerDefaults keeps a copy that setMpeEnabled uses for its
			// controller template.
			try{
				controllerMessages[2][1] = controllerDefaults[0] =
						Byte.valueOf(prefs.getString("", "7"));
			}catch(NumberFormatException noe){
				controllerMessages[2][1] = controllerDefaults[0] = (byte)0x7F;
			}
			try{
				controllerMessages[3][1] = controllerDefaults[1] =
						Byte.valueOf(prefs.getString("", "2"));
			}catch(NumberFormatException noe){
				controllerMessages[3][1] = controllerDefaults[1] = (byte)0x7F;
			}
			try{
				controllerMessages[4][1] = controllerDefaults[2] =
						Byte.valueOf(prefs.getString("", "74"));
			}catch(NumberFormatException noe){
				controllerMessages[4][1] = controllerDefaults[2] = (byte)0x7F;
			}

			// set correct chan in controller listeners
			for(int i = 0; i < controllerMessages.length; i++){
				controllerMessages[i][0] = (byte)(i == 0 ? 0xE0 | currentChannel : 0xB0 | currentChannel);
			}

			// The mod wheel row is always CC 1, whatever was loaded before.
			controllerMessages[1][1] = (byte)0x01;

			pitchRangeIndex = Integer.parseInt(prefs.getString("kb_pitch_range", "0"));

			((PitchWheel)findViewById(R.id.kb_ctrl1)).setSnapBack(
					Integer.valueOf(prefs.getString("kb_snap_0", "3")));

			controlsLayout = Integer.parseInt(prefs.getString(
					"kb_cc_resize", "2"));
			try{
				mpeLowerZone = prefs.getInt("", 0);
			}catch(Exception cex){
				prefsEditor.remove("");
			}
			try{
				int parsed = Integer.parseInt(prefs.getString(
						"", "1"));

				// A stored value of 3 or more means two keybeds. Octaves are parsed % 3 clamped to
				// at least 1 in portrait and parsed % 3 + 1 in landscape, so 4 gives two keybeds
				// with 1 octave in portrait and 2 in landscape, and 2 gives one keybed with 2 or
				// 3.
				keyboardCount = parsed >= 3 ?
						2 : 1;

				parsed = (channelModeCC ? Math.max(1, parsed % 3) : parsed % 3 + 1);

				octaveSelector.addKeyboard(null, -1, -1);

				// The upper bound of the octave range shrinks as the keybed gets wider so the
				// whole window stays in range, e.g. 11 - 3 = 8 for three octaves in the full
				// build.
				octaveSelector.setKeyRange(3, parsed,
						  (ObjectTunnel.isFree ? 2 : 0),
						  (ObjectTunnel.isFree ? (channelModeCC ? 6 : 7) - parsed : 11 - parsed));
				octaveSelector.setNumOctaves(parsed);
				upperKeyboard.setNumOctaves(parsed);
				octaveSelector.addKeyboard(upperKeyboard,
						prefs.getInt("kb_basenote_0", 21), 0);
				upperKeyboard.addListener(octaveSelector);

				lowerKeyboard.setVisibility(keyboardCount > 1 ? View.VISIBLE : View.GONE);
				if(keyboardCount > 1){
					int mchan = prefs.getInt("kb_midi_channel_1", 0);
					if(lowerKeyboard.getType() > 0 &&
							midiChannel == 16) mchan = 0;

					lowerKeyboard.setNumOctaves(parsed);
					lowerKeyboard.setMIDIChannel(mchan);
					lowerKeyboard.setWipeDir(Integer.valueOf(prefs.getString("kb_wipe_dir", "2")));
					lowerKeyboard.setVelocityMode(
							prefs.getInt("", 1),
							prefs.getInt("", 100));

					lowerBaseNote = 0;

					octaveSelector.addKeyboard(lowerKeyboard,
							prefs.getInt("kb_basenote_1",
									(ObjectTunnel.isFree ? 14 : 7)), lowerBaseNote);
					lowerKeyboard.addListener(octaveSelector);

					mpeUpperZone = prefs.getInt("", 0);

					// With two keybeds the stored active keybed is restored; selectKeyboard also
					// sets currentChannel from that keybed.
					selectKeyboard(prefs.getInt("", 0));
				}else{
					selectKeyboard(0);
				}

				if(!channelModeCC){
					findViewById(R.id.oct_extra_l).setVisibility(
							keyboardCount > 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.oct_extra_r).setVisibility(
							keyboardCount > 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_sr_settings).setVisibility(
							keyboardCount == 1 ? View.VISIBLE : View.INVISIBLE);
				}else{
					findViewById(R.id.kb_dr_target_up).setVisibility(
									keyboardCount > 1 ? View.VISIBLE : View.INVISIBLE);
					findViewById(R.id.kb_dr_target_down).setVisibility(
									keyboardCount > 1 ? View.VISIBLE : View.INVISIBLE);
					if(isCompactLayout){
						findViewById(R.id.kb_dr_target).setVisibility(
										keyboardCount > 1 ? View.VISIBLE : View.GONE);
					}
				}

				octaveSelector.refresh();

			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				LaunchPad klp = ((LaunchPad)getPad(0));
				// The keyboard-page launch pad is 8 by 2 in portrait and 16 by 1 in landscape.
				padMessages[0] = klp.loadFromXml(0,
						getLaunchpadNode(0, channelModeCC ? 8 : 16, channelModeCC ? 2 : 1, -1), this);
			}catch(Exception e){
				e.printStackTrace();
			}

			// trial version multitouch block
			if(isFreeVersion && (ObjectTunnel.flags & 1) != 0){
				multitouchBlocked = (ObjectTunnel.flags & 1) != 0;
				sessionStart = 0;
			}
			upperKeyboard.setWipeDir(Integer.valueOf(prefs.getString("kb_wipe_dir", "2")));
			setMpeEnabled(midiChannel == 16);

			upperKeyboard.toggleHighlight(prefs.getBoolean("", true) ? 1 : 0);
			if(keyboardCount > 1){
				lowerKeyboard.toggleHighlight(prefs.getBoolean("", true) ? 1 : 0);
			}

			// Velocity modes from 3 up also register the keybed as a position listener; the fourth
			// fader's listener feeds those listeners.
			if(prefs.getInt("", 1) >= 3){
				attachPositionListener(prefs.getInt("", 1), (PositionListener)upperKeyboard);
			}

			if(keyboardCount > 1 && prefs.getInt("", 1) >= 3){
				attachPositionListener(prefs.getInt("", 1), (PositionListener)lowerKeyboard);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Brings back toggled pads and pad states saved by saveToggleState; isLoadingPads is raised
	 * for the length of the restore.
	 */
	private void restoreToggleState(){
		try{
			// Restore toggled pads from previous session
			isLoadingPads = true;
			if(getPad(0) != null){
				((LaunchPad)getPad(0)).setToggled(prefs.getLong("kb_toggled_t", toggledDefaultT));
				try{
					((LaunchPad)getPad(0)).setPadState(DeviceUtils.parseBytes(prefs.getString("kb_padstate_t", null)));
				}catch(Exception ex){}
			}
			if(getPad(1) != null){
				((LaunchPad)getPad(1)).setToggled(prefs.getLong("kb_toggled_l", toggledDefaultL));
				try{
					((LaunchPad)getPad(1)).setPadState(DeviceUtils.parseBytes(prefs.getString("kb_padstate_l", null)));
				}catch(Exception ex){}
			}
			if(!channelModeCC && getPad(2) != null){
				((LaunchPad)getPad(2)).setToggled(prefs.getLong("kb_toggled_r", toggledDefaultR));
				try{
					((LaunchPad)getPad(2)).setPadState(DeviceUtils.parseBytes(prefs.getString("kb_padstate_r", null)));
				}catch(Exception ex){}
			}
			isLoadingPads = false;

			if(prefs.getLong("kb_toggled_l", toggledDefaultL) > 0){
				// When pad 1 had toggles, its state is applied once more 500 ms later through
				// message 0x4003 in onMessage.
				handler.sendMessageDelayed(Message.obtain(handler, 0x4003), 500);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Refreshes controller labels and positions from the shared values in ObjectTunnel so they
	 * match what other pages last sent, then reapplies the stored scales and, in wide portrait,
	 * the saved panel split.
	 */
	private void updateControllerLabels(){
		try{
			if(channelModeCC || screenWidth <= 1000){
				((TextView)findViewById(R.id.cname3)).setText(
							String.valueOf(controllerMessages[2][1]));
				((TextView)findViewById(R.id.cname4)).setText(
							String.valueOf(controllerMessages[3][1]));
			}else{
				String[] names = context.getResources().getStringArray(
							ResourceIds.controllerNames);
				String s = names[controllerMessages[2][1]];
				s = s.indexOf("(") != -1 ? s.substring(s.indexOf("(") + 1, s.lastIndexOf(")")) : s;

				((TextView)findViewById(R.id.cname3)).setText(s.toUpperCase());
				s = names[controllerMessages[3][1]];
			    s = s.indexOf("(") != -1 ? s.substring(s.indexOf("(") + 1, s.lastIndexOf(")")) : s;

			    ((TextView)findViewById(R.id.cname4)).setText(s.toUpperCase());
			}

			((TextView)findViewById(R.id.val3)).setText(String.valueOf(
							ObjectTunnel.controllerValues[midiChannel][0]));
			((TextView)findViewById(R.id.val4)).setText(String.valueOf(
							ObjectTunnel.controllerValues[midiChannel][1]));
			((Fader)findViewById(R.id.kb_ctrl3)).setValue(ObjectTunnel.controllerValues[midiChannel][0]);
			((Fader)findViewById(R.id.kb_ctrl4)).setValue(ObjectTunnel.controllerValues[midiChannel][1]);
		    ((PitchWheel)findViewById(R.id.kb_ctrl2)).setValue(ObjectTunnel.pitchBendValue);
		    ((TextView)findViewById(R.id.val2)).setText(String.valueOf(ObjectTunnel.pitchBendValue));

		    if(channelModeCC){
		    	try{
				   ((TextView)findViewById(R.id.cname5)).setText(
		    			String.valueOf(controllerMessages[4][1]));
				   ((TextView)findViewById(R.id.val5)).setText(
		    			String.valueOf(ObjectTunnel.controllerValues[midiChannel][2]));
				   ((Fader)findViewById(R.id.kb_ctrl5)).setValue(
					    		ObjectTunnel.controllerValues[midiChannel][2]);
		    	}catch(Exception ex){}
		    }

			upperKeyboard.setActiveNotes(getScale(
					prefs.getInt("kb_scale_0", 0)), prefs.getInt("", 0));
			lowerKeyboard.setActiveNotes(getScale(
					prefs.getInt("kb_scale_1", 0)), prefs.getInt("", 0));

		    if(!isCompactLayout && channelModeCC && prefs.contains("kb_ysplit")){
		    	splitRatio = Float.parseFloat(prefs.getString("kb_ysplit", "0.38"));
		    	// A stored split of exactly 0.38 leaves the inflated layout as it is; smaller
		    	// values become 0.381 because applySplitRatio ignores anything below 0.38.
		    	if(splitRatio != 0.38f){
		    		if(splitRatio < 0.38f){
		    			splitRatio = 0.381f;
		    		}
		    		applySplitRatio(splitRatio, true);
		    	}
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Base notes, pad toggles and program-change state are saved first because loadRecordIcon
	 * inflates a fresh layout. isRestoring stays true until the end, so applySplitRatio clamps
	 * instead of ignoring and selectKeyboard does not overwrite the stored program number.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		try{
			if(octaveSelector != null){
				putPref("kb_basenote_0", octaveSelector.getNoteValue(0));
				if(octaveSelector.getNoteValue(1) >= 0){
					putPref("kb_basenote_1", octaveSelector.getNoteValue(1));
				}
			}
			saveToggleState();
			savePrgChangeState();

			isRestoring = true;

			loadRecordIcon();
			if(!channelModeCC){
				togglePanel(prefs.getInt("", 0) & 1);
			}else if(isCompactLayout){
				if(prefs.getInt("", 0) > 0){
					togglePanel(1);
				}else setupPrgChangeEntry();
			}

			if(awaitingMenuClose){
				if(activePopup != null){
					activePopup.dismiss();
					activePopup.setDismissed(true);
					activePopup = null;
				}
				// kb_xmledit packs the pad being edited: bits 4 to 7 are the pad index and bits 8
				// to 13 the slot, so 0x1230 gives pad 3 and slot 18. In portrait only pads 0 and 1
				// can be reopened.
				int ename = getIntPref("kb_xmledit", 0);
				int ctr = (ename >> 4) & 0xF;
				boolean canEdit = (!channelModeCC || ctr <= 1);
				int panelState = getPanelState();
				// Pad 0 needs panel bit 2 and pads 1 and up need bit 1; with no panel visible,
				// edit mode ends.
				if(panelState == 0){
					canEdit = false;
					awaitingMenuClose = false;
				}else if(ctr == 0 && ((panelState & 2) == 0)){
					canEdit = false;
				}else if(ctr >= 1 && ((panelState & 1) == 0)){
					canEdit = false;
				}
				if(canEdit){
					openPadEditor(ctr, (ename >> 8) & 0x3F);
					Message msg = Message.obtain();
					msg.what = 0x4002;
					Bundle b = new Bundle();
					b.putInt("", ename);
					msg.setData(b);
					// After a second, message 0x4002 carries the same packed value so onMessage
					// can light the edited slot on the rebuilt pad.
					handler.sendMessageDelayed(msg, 1000);
				}

			}else restoreToggleState();

			if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x8000) != 0){
				enableFreeMpe(false);
			}
		}catch(Exception e){}
		try{
			closeDialog();
		}catch(Exception e){}
		isRestoring = false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both are set before super.onCreate so the base class sees them during its own setup.
		mode = 3;
		pageTitle = "";
		super.onCreate(savedInstanceState);
		isRestoring = true;
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			context = KeyboardActivity.this;
			typeface = ObjectTunnel.getTypeface(context, Typeface.NORMAL);
			iconTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");

			// Rows must stay in the order of parameterNames; the comments give the index each row
			// belongs to.
			optionLabels = new String[][]{
					// Hide Labels: 0
					{"", "" },
					// MIDI Channel: 1
					{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", ""},
					// Aftertouch: 2
					getResources().getStringArray(ResourceIds.aftertouchModes),
					// Velocity Mode: 3
					getResources().getStringArray(
							(isCompactLayout && !channelModeCC ?
									ResourceIds.kb_velocityModes : ResourceIds.kb_velocityModes_short)),
					// Keyboard Type: 4
					new String[]{"Standard Piano", "Scalepad"},
					// Scale: 5
					loadScaleNames(),
					// Basenote: 6
					new String[]{"", "", "", "", "", "", "", "", "", "", "", ""},
					// Note Layout: 7
					new String[]{"Harmonic Table", ""},
					// MPE Bendrange: 8
					new String[]{"+- 2", "+- 4", "+- 8", "+- 12", "+- 24", "+- 48", "+- 96"},

			};

		// Does the actual layout work: orientation, content view, keybeds, text styling and
		// controller listeners.
		loadRecordIcon();

		}catch(Exception ex){}
		isRestoring = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first auto-repeat is handled here; later repeats go straight to the base class.
		if(event.getRepeatCount() > 1) return super.onKeyDown(keyCode, event);
		PadStore rPad = null;
		// Ctrl+E opens an editor for the visible pad found first from slot 3 down to 0, passing
		// over a hidden pad or an empty or hidden multi-slider. Without Shift it enters pad edit
		// mode at slot 0 (only when no key group is active) and returns false; with Shift it opens
		// the XML editor instead.
		if(keyCode == KeyEvent.KEYCODE_E){
			if(!event.isCtrlPressed()){
				return super.onKeyDown(keyCode, event);
			}
			for(int i = 3; i >= 0; i--){
				rPad = getPad(i);
				System.out.println(rPad);
				if(rPad == null
					|| (rPad instanceof MultiSlider
							 && (((MultiSlider)rPad).getSliderCount() == 0
								 || !((MultiSlider)rPad).isShown()))
					|| (rPad instanceof LaunchPad
							 && !((LaunchPad)rPad).isShown())) continue;
				break;
			}
			if(rPad != null && ((View)rPad).isShown()){
				if(!event.isShiftPressed()){
					if(activeKeyGroup == -1){
						selectSlot(-2);
						openPadEditor(rPad.getPadID(), 0);
					}
					return false;
				}
				openXmlEditor(rPad);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getBaseChannel(){
		return currentChannel;
	}

	@Override
	protected String getDefaultTitle(){
		// Pad edit mode is only offered while some pad panel is visible.
		return getPanelState() > 0 ? "Edit" : null;
	}

	/**
	 * Decides orientation and layout size, inflates the page and sets up its controls; it runs in
	 * onCreate, again on configuration changes, and from onResume when the orientation lock
	 * preference changed.
	 */
	@Override
	protected void loadRecordIcon(){
		super.loadRecordIcon();
		try{
			// or_lock 0 follows the sensor and decides portrait from the current screen shape, 1
			// forces portrait and 2 forces landscape; channelModeCC is true for portrait.
			int orLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			if(orLock == 0){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				channelModeCC = (context.getResources().getDisplayMetrics().widthPixels
						< context.getResources().getDisplayMetrics().heightPixels);
			}else if(orLock == 1){
				channelModeCC = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if(orLock == 2){
				channelModeCC = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// Compact layout means a diagonal of at least 6.75 inches with density below 2.5, or a
			// large screen.
			isCompactLayout = (DeviceUtils.getScreenDiagonalInches((Activity)context) >= 6.75 && density < 2.5f) || isLargeScreen();

			if(isCompactLayout){
				float  sWidth = Math.min(getResources().getDisplayMetrics().heightPixels,
			               getResources().getDisplayMetrics().widthPixels)
									/ density;

				int sizeClass = sWidth < 600 ? -1 : (sWidth == 600 ? 0 : 1);
			}

			if(channelModeCC){
				setContentView(R.layout.keyboard);
			}else{
				setContentView(R.layout.keyboard);
				if(firstRun && !prefs.contains("")){
					prefsEditor.putString("", "1");
					prefsEditor.commit();
				}
			}

			buttonIds = new int[]{
					R.id.kb_ctrl1, R.id.kb_ctrl2, R.id.kb_ctrl3, R.id.kb_ctrl4, R.id.kb_ctrl5,
					R.id.kb_oct, R.id.kb_lp, R.id.kb_ms, R.id.kb_plp
			};

			upperKeyboard = (Keyboard)findViewById(R.id.keyboard);
			// With type -1, replaceKeyboard uses the stored type; it returns false when that
			// matches the inflated view, which then still needs its listener and typeface set
			// here.
			if(!replaceKeyboard(0, -1, upperKeyboard)){
				upperKeyboard.addListener(this);
				upperKeyboard.setTypeface(typeface);
			}

			lowerKeyboard = (Keyboard)findViewById(R.id.keyboard_lower);
			lowerKeyboard.setKeybedId(1);
			if(!replaceKeyboard(1, -1, lowerKeyboard)){
				lowerKeyboard.addListener(this);
				lowerKeyboard.setTypeface(typeface);
			}

			// Base text size: 30 or 25 in portrait depending on a height above 2000 pixels, 20 or
			// 32 in landscape depending on a width of at least 1000, and 18 on nearly square
			// portrait screens. It is divided by the system font scale, so 25 at a scale of 1.25
			// becomes 20 and the layout keeps its size.
			int u = DeviceUtils.toScaledPixels(
					(channelModeCC ? (screenHeight > 2000 ? 30 : 25) : (screenWidth >= 1000 ? 20 : 32)), context, channelModeCC);
			if(channelModeCC && screenHeight / (float)screenWidth < 1.2f) u = 18;
			try{
				float fscale = context.getResources().getConfiguration().fontScale;
				if(fscale != 1f){
					u = (int)(u * (1f / fscale));
				}
			}catch(Exception e){}

			textIds = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "android.widget.TextView/de.rennotro.android.widget.TextDisplay");
			for(int i = 0; i < textIds.length; i++){
				TextView tv = ((TextView)findViewById(textIds[i]));
				// Icon views get the icon font instead of the text font, and some get their own
				// size in the compact layout.
				if(textIds[i] == R.id.msa_context){
					tv.setTypeface(iconTypeface);
					tv.setText("");
				}else if(textIds[i] == R.id.sc_tdaw){
					tv.setTypeface(iconTypeface);
					tv.setText("");
				}else if(textIds[i] == R.id.sc_xy){
					tv.setTypeface(iconTypeface);
					tv.setText("");
				}else if(textIds[i] == R.id.kb_sc){
					tv.setTypeface(iconTypeface);
					tv.setText("");
				}else if(textIds[i] == R.id.kb_dr_settings){
					tv.setTypeface(iconTypeface);
					tv.setText("");
					if(isCompactLayout) tv.setTextSize(u * (channelModeCC ? 0.95f : 1.4f));
				}else if(textIds[i] == R.id.kb_draghandle){
					tv.setTypeface(iconTypeface);
					tv.setText("");
					if(isCompactLayout){
						tv.setTextSize(u * 1.3f);
						tv.setPadding((int)(5 * density), 0, 0, (int)(7 * density));
					}
				}else if(textIds[i] == R.id.kb_dr_target_up){
					tv.setTypeface(iconTypeface);
					tv.setText("");
					if(isCompactLayout) tv.setTextSize(u * (channelModeCC ? 0.6f : 1.2f));
				}else if(textIds[i] == R.id.kb_dr_target_down){
					tv.setTypeface(iconTypeface);
					tv.setText("");
					if(isCompactLayout) tv.setTextSize(u * (channelModeCC ? 0.6f : 1.2f));
				}else if(!channelModeCC && textIds[i] == R.id.kb_sr_settings){
					tv.setTypeface(iconTypeface);
					tv.setText("");
					if(isCompactLayout) tv.setTextSize(u * (channelModeCC ? 1f : 1.3f));
				}else if(textIds[i] == R.id.kb_close
						||  textIds[i] == R.id.kb_openclose
						||  textIds[i] == R.id.kb_expand
						||  textIds[i] == R.id.pc_label_syx
						||  textIds[i] == R.id.pc_sos){
					tv.setTypeface(iconTypeface);

					if(isCompactLayout && (textIds[i] == R.id.kb_openclose
									   ||  textIds[i] == R.id.kb_expand))
						tv.setTextSize(u * (channelModeCC ? 0.9f : 1.2f));

					// These keep the size set in the layout and skip the general styling below.
					continue;
				}else{
					try{
						tv.setTypeface(typeface);
						tv.setTextColor(accentColors[6]);

						if(textIds[i] == R.id.kb_parameter_display
								|| textIds[i] == R.id.kb_value_display
								|| textIds[i] == R.id.kb_parameter_up
								|| textIds[i] == R.id.kb_parameter_down
								|| textIds[i] == R.id.kb_value_up
								|| textIds[i] == R.id.kb_value_down
								|| textIds[i] == R.id.bpc_pdisplay
								|| textIds[i] == R.id.bpc_msbdisplay
								|| textIds[i] == R.id.bpc_lsbdisplay
								|| textIds[i] == R.id.syx_record
								|| textIds[i] == R.id.syx_play){
							// Before API 21 the stepper arrows get replacement glyphs.
							if(Build.VERSION.SDK_INT < 21){
								if(textIds[i] == R.id.kb_parameter_up || textIds[i] == R.id.kb_value_up){
									tv.setText("");
								}else if(textIds[i] == R.id.kb_parameter_down || textIds[i] == R.id.kb_value_down){
									tv.setText("");
								}
							}
							if(isCompactLayout){
								if(textIds[i] != R.id.bpc_pdisplay &&
									textIds[i] != R.id.bpc_msbdisplay &&
									textIds[i] != R.id.bpc_lsbdisplay){
									tv.setTextSize(u * (channelModeCC ? 0.95f : 1.2f));
								}
							}
						}else{
							// Label and value views alternate in textIds, so even and odd
							// positions are padded toward each other: top and bottom in portrait,
							// right and left aligned on wide landscape screens.
							if(channelModeCC){
								if((i % 2) == 0){
									tv.setPadding(0, (int)(1.5f * density), 0, 0);
								}else{
									tv.setPadding(0, 0, 0, (int)(1.5f * density));
								}
							}
							else if(screenWidth >= 1000){
								if((i % 2) == 1){
									tv.setPadding((int)(5 * density), (int)(1.5f * density), 0, (int)(1.5f * density));
									tv.setGravity(Gravity.LEFT);
								}
								else{
									tv.setPadding(0, (int)(1.5f * density), (int)(5 * density), (int)(1.5f * density));
									tv.setGravity(Gravity.RIGHT);
								}
							}
							tv.setTextSize((channelModeCC ? u * (isCompactLayout ? 0.9f : 1.1f) : u));
							tv.setMaxLines(1);
						}
					}catch(NullPointerException npe){}

					continue;
				}

			}

			if(channelModeCC && isCompactLayout){
				try{
					findViewById(R.id.kb_page_pad_l).setVisibility(View.GONE);
					findViewById(R.id.kb_page_pad_r).setVisibility(View.GONE);
				}catch(Exception ex){}
			}
			applySkin(ObjectTunnel.getSkin());

			try{
				// kb_ctrl1 sends 14-bit pitch bend from 0 to 0x3FFF with 0x2000 as centre; its
				// listener's setColor is the value callback.
				final PitchWheel pWheel1 = ((PitchWheel)findViewById(R.id.kb_ctrl1));
				pWheel1.setMaximum(0x3FFF);
				pWheel1.setValue(0x2000);
				pWheel1.setChangeListener(new ValueListener(){

					@Override
					public void setColor(int val){
						try{
							controllerMessages[0][0] = (byte)(0xE0 | currentChannel);
							// The low 7 bits always go in the first data byte. Range 0 sends the
							// true high 7 bits; ranges 1 to 3 scale only the second byte around
							// 0x40 across spans of 96, 64 and 32 steps. For val 0x3000 that gives
							// 0x60 for range 0, 0x58 for range 1 and 0x50 for range 2.
							controllerMessages[0][1] = (byte)(val & 0x7f);
							switch(pitchRangeIndex){
								case 0:
									controllerMessages[0][2] = (byte)((val >> 7) & 0x7f);
									break;
								case 1:
									controllerMessages[0][2] = (byte)(0x40 + ((val / (float)0x4000 - 0.5f) * 96));
									break;
								case 2:
									controllerMessages[0][2] = (byte)(0x40 + ((val / (float)0x4000 - 0.5f) * 64));
									break;
								case 3:
									controllerMessages[0][2] = (byte)(0x40 + ((val / (float)0x4000 - 0.5f) * 32));
									break;
							}

							// The wheel reports many positions that map to the same bytes; those
							// are not sent again.
							if(controllerMessages[0][1] == lastPitchBytes[0] &&
									 controllerMessages[0][2] == lastPitchBytes[1]){
								return;
							}

							lastPitchBytes[0] = controllerMessages[0][1];
							lastPitchBytes[1] = controllerMessages[0][2];

							sendBytes(controllerMessages[0]);

						}catch(Exception ex){
							ex.printStackTrace();
						}
						// bend in percent of the full range, centered at 0x2000
						int v100 = (int)(val < 0x2000 ? ((val / (float)0x2000) * 100 - 100) :
							(((val - 0x2000) / (float)(0x2000 - 1)) * 100));
						String padding = "";
						if(Math.abs(v100) < 10){
							padding = "  ";
						}else if(Math.abs(v100) < 100){
							padding = " ";
						}
						try{
							((TextView)findViewById(R.id.val1)).setText(
								padding + String.valueOf(v100) + "%");
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void setValue(int oldVal, int newVal){}

					@Override
					public void setPressed(boolean onOff, int button){}

				});

				// kb_ctrl2 sends CC 1 on row 1 from 0 to 127, and its value is shared through
				// ObjectTunnel.pitchBendValue so updateControllerLabels can restore it.
				pitchWheel = ((PitchWheel)findViewById(R.id.kb_ctrl2));
				pitchWheel.setMaximum(127);
				pitchWheel.setValue(ObjectTunnel.pitchBendValue);
				pitchWheel.setChangeListener(new ValueListener(){

					@Override
					public void setColor(int val){
						try{
							if(controllerMessages[1][2] == (byte)val) return;
							controllerMessages[1][0] = (byte)(0xB0 | currentChannel);
							controllerMessages[1][1] = (byte)0x01;
							controllerMessages[1][2] = (byte)(val);
							sendBytes(controllerMessages[1]);
							ObjectTunnel.pitchBendValue = controllerMessages[1][2];
						}catch(Exception ex){}
						String padding = "";
						if(val < 10){
							padding = "  ";
						}else if(val < 100){
							padding = " ";
						}
						try{
							((TextView)findViewById(R.id.val2)).setText(
								padding + String.valueOf(val));
						}catch(Exception e){}
					}

					@Override
					public void setValue(int oldVal, int newVal){}

					@Override
					public void setPressed(boolean onOff, int button){}

				});

				faderThree = ((Fader)findViewById(R.id.kb_ctrl3));
				faderThree.setMaximum(127);
				faderThree.setLongClickable(true);
				faderThree.setValue(ObjectTunnel.controllerValues[midiChannel][0]);
				faderThree.setChangeListener(new ValueListener(){

					@Override
					public void setColor(int val){
						try{
							// The early return skips repeats of the value already sent; the new
							// value is also stored per channel in ObjectTunnel for the next page
							// load.
							if(controllerMessages[2][2] == (byte)val) return;
							controllerMessages[2][0] = (byte)(0xB0 | currentChannel);
							controllerMessages[2][2] = (byte)(val);
							sendBytes(controllerMessages[2]);
							ObjectTunnel.controllerValues[currentChannel][0] = (byte)val;
						}catch(Exception ex){}
						String padding = "";
						if(val < 10){
							padding = "  ";
						}else if(val < 100){
							padding = " ";
						}
						try{
							((TextView)findViewById(R.id.val3)).setText(
								padding + String.valueOf(val));
						}catch(Exception e){}
					}

					@Override
					public void setValue(int oldVal, int newVal){}

					@Override
					public void setPressed(boolean onOff, int button){}

				});

				faderFour = ((Fader)findViewById(R.id.kb_ctrl4));
				faderFour.setMaximum(127);
				faderFour.setLongClickable(true);
				faderFour.setValue(ObjectTunnel.controllerValues[midiChannel][1]);
				faderFour.setChangeListener(new ValueListener(){

					@Override
					public void setColor(int val){
						try{
							if(controllerMessages[3][2] == (byte)val) return;
							controllerMessages[3][0] = (byte)(0xB0 | currentChannel);
							controllerMessages[3][2] = (byte)(val);
							sendBytes(controllerMessages[3]);
							ObjectTunnel.controllerValues[currentChannel][1] = (byte)val;
							// This fader also drives the keybeds registered as position listeners;
							// the value is kept at least 1.
							if(musicListeners != null){
								for(PositionListener pl : musicListeners){
									pl.onPositionChanged(3, Math.max(1, val));
								}
							}
						}catch(Exception ex){}
						String padding = "";
						if(val < 10){
							padding = "  ";
						}else if(val < 100){
							padding = " ";
						}
						try{
							((TextView)findViewById(R.id.val4)).setText(
								padding + String.valueOf(val));
						}catch(Exception e){}
					}

					@Override
					public void setValue(int oldVal, int newVal){}

					@Override
					public void setPressed(boolean onOff, int button){}

				});

				// Fader and wheel margins are tuned per screen width and density; the compact
				// layout multiplies them by 1.6.
				if(!channelModeCC && screenWidth > 1000){
					try{
						if(isCompactLayout){
							LinearLayout.LayoutParams ctrlsLp = (LinearLayout.LayoutParams)findViewById(R.id.kb_ctrls).getLayoutParams();
							ctrlsLp.setMargins((int)(4 * density), (int)(6 * density), (int)(4 * density), 0);
							findViewById(R.id.kb_ctrls).setLayoutParams(ctrlsLp);
						}
					}catch(Exception ex){}
					try{
						int m = 0, m1 = 0;
						if(screenWidth >= 2390){
							if(density == 2){
								m = (int)(8 * density);
								m1 = (int)(5 * density);
							}else if(density == 3){
								m = (int)(2 * density);
							}else if(density >= 3.5){
								m = (int)(0.75f * density);
							}
						}else if(screenWidth < 2000 && density >= 2 && !compact){
							m = (int)(2 * density);
						}else if(screenWidth >= 2048 && density == 3 && compact){
							m = 2;
						}else if(screenWidth >= 2048 && density >= 2 && density < 3){
							boolean isScale = (float)context.getResources().getDisplayMetrics().widthPixels
									/ context.getResources().getDisplayMetrics().heightPixels < 1.5;
							m = (int)((isScale ? 10 : 6) * density);
							m1 = isScale ? (int)(8 * density) : 0;
							if(!isCompactLayout && (float)screenWidth / screenHeight > 2)
								m = (int)(m / density);
						}else if(screenWidth <= 1366 && density == 1){
							m = 7;
						}else if(screenWidth > 1280 && screenWidth <= 1920 && density == 1.5f){
							m = 9;
						}

						if(m != 0){
							if(isCompactLayout){
								m *= 1.6f;
							}
							((LinearLayout.LayoutParams)faderThree.getLayoutParams())
									.setMargins(0, m, 0, m);
							((LinearLayout.LayoutParams)faderFour.getLayoutParams())
									.setMargins(0, m, 0, m);
						}
						if(m1 != 0){
							if(isCompactLayout){
								m1 *= 1.6f;
							}
							((LinearLayout.LayoutParams)pWheel1.getLayoutParams())
									.setMargins(0, m1, 0, m1);
							((LinearLayout.LayoutParams)pitchWheel.getLayoutParams())
									.setMargins(0, m1, 0, m1);
						}
					}catch(Exception ex){}
				}else if(channelModeCC && screenWidth > 1400){
						try{
					int m = 0, m1 = 0;
					if(density == 2.0f){
						m = (int)(6 * density);
						m1 = (int)(10 * density);
					}
					if(m != 0){
					((LinearLayout.LayoutParams)faderThree.getLayoutParams())
								.setMargins(m, 0, m, 0);
					((LinearLayout.LayoutParams)faderFour.getLayoutParams())
							.setMargins(m, 0, m, 0);
					((LinearLayout.LayoutParams)findViewById(R.id.kb_ctrl5).getLayoutParams())
							.setMargins(m, 0, m, 0);
					}
					if(m1 != 0){
					((LinearLayout.LayoutParams)pWheel1.getLayoutParams())
							.setMargins(m1, 0, m1, 0);
					((LinearLayout.LayoutParams)pitchWheel.getLayoutParams())
							.setMargins(m1, 0, m1, 0);
					}
						}catch(Exception ex){
							ex.printStackTrace();
						}

				}
				faderFive = ((Fader)findViewById(R.id.kb_ctrl5));
				faderFive.setMaximum(127);
				faderFive.setLongClickable(true);
				faderFive.setValue(ObjectTunnel.controllerValues[currentChannel][2]);
				faderFive.setChangeListener(new ValueListener(){

					@Override
					public void setColor(int val){
						try{
							if(controllerMessages[4][2] == (byte)val) return;
							controllerMessages[4][0] = (byte)(0xB0 | currentChannel);
							controllerMessages[4][2] = (byte)(val);
							sendBytes(controllerMessages[4]);
							ObjectTunnel.controllerValues[currentChannel][2] = (byte)val;
						}catch(Exception ex){}
						String padding = "";
						if(val < 10){
							padding = "  ";
						}else if(val < 100){
							padding = " ";
						}
						try{
							((TextView)findViewById(R.id.val5)).setText(
								padding + String.valueOf(val));
						}catch(Exception e){}
					}

					@Override
					public void setValue(int oldVal, int newVal){}

					@Override
					public void setPressed(boolean onOff, int button){}

				});

			}catch(Exception wex){}

		    try{
		    	octaveSelector = (OctaveSelector)findViewById(R.id.kb_oct);
				octaveSelector.setTypeface(typeface);
		    }catch(Exception e){e.printStackTrace();}
		    try{
		    	if(channelModeCC){
		    		dragHandle = findViewById(R.id.kb_draghandle);
		    	}
		    }catch(Exception ex){}
			// Restored here but only checked against the current mode by the stepParameter(0) call
			// at the end of setup.
			parameterIndex = prefs.getInt("kb_paramIdx", 1);
			try{
				registerForContextMenu(findViewById(R.id.msa_context));
				registerForContextMenu(findViewById(R.id.msa_context_blind));
			}catch(Exception ex){}

			// enlarge the touch area of the context button
			if(!isCompactLayout || !channelModeCC){
				// Gives the small context button a larger touch area inside its container.
				DeviceUtils.expandTouchArea(findViewById(R.id.msa_context_container),
						findViewById(R.id.msa_context), 10);
			}

			try{
				PadStore pad = getPad(0);
				setupColorCodes(new LaunchPad[]{(LaunchPad)pad});

			}catch(Exception npe){
				npe.printStackTrace();
			}
			try{
				findViewById(R.id.ms_sliders).setBackgroundColor(0x88111111);
			}catch(Exception ex){}


			applyPreferences();

			updateControllerLabels();

			((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).setPBCListener(this);
			// The panel selection is restored whenever the octave area is shown, which excludes
			// wide portrait with the controls pushed past a split of 0.52 unless controlsLayout is
			// 0.
			if(isCompactLayout || !(channelModeCC && splitRatio >= 0.52f) || controlsLayout == 0){
				panelMode = prefs.getInt("", 0);
				octaveSelector.setVisibility(panelMode == 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_dr_co).setVisibility(panelMode == 1 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_plp).setVisibility(panelMode == 2 ? View.VISIBLE : View.GONE);
			}

			stepParameter(0);

		}catch(Exception e){}
	}

	/**
	 * Writes back what onCreate and onResume read: base notes (the lower one only when a second
	 * keybed exists), touch thresholds, program-change state and pad toggles.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		try{
			putPref("kb_basenote_0", octaveSelector.getNoteValue(0));
			if(octaveSelector.getNoteValue(1) >= 0){
				putPref("kb_basenote_1", octaveSelector.getNoteValue(1));
			}
			saveTouchThresholds();
		}catch(Exception e){
			e.printStackTrace();
		}
		savePrgChangeState();

	try{
		// release a still sounding note
		if((noteBuffer[0] & 0xf0) > 0x80
				&& noteBuffer[2] > 0){
			noteBuffer[0] = (byte)(0x80 | (noteBuffer[0] & 0xF));
			sendBytes(noteBuffer);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	saveToggleState();
	}

	/**
	 * Values between 0 and 1 are taken as a ratio and anything else as a pixel y position, so y
	 * 1000 on a 2000-pixel screen gives 0.5. Ratios below 0.38 are ignored. At or above
	 * bottomRatio the call is ignored during a drag and clamped just below the limit while
	 * restoring.
	 */
	private void applySplitRatio(float rat, boolean force){
		try{
		View darkScreen = findViewById(R.id.dark);
		splitRatio = (rat > 0f && rat < 1f ? rat : rat / screenHeight);
		if(splitRatio < 0.38f){
			return;
		}
		if(controlsLayout == 0){
			bottomRatio = 0.80f;
		}else if(controlsLayout == 1){
			bottomRatio = 0.91f;
		}else if(controlsLayout == 2){
			bottomRatio = 0.74f;
		}
		if(splitRatio >= bottomRatio){
			if(isRestoring){
				splitRatio = bottomRatio - 0.005f;
			}else return;
		}

		LinearLayout.LayoutParams lp =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, splitRatio - 0.08f);
		findViewById(R.id.kb_ctrls).setLayoutParams(lp);

		// splitAdj runs from 0 at a split of 0.38 to 1 at 0.88: the padding beside the wheels
		// shrinks and the wheels grow, so at 0.63 the pads get 0.11 and the wheels 0.84.
		float splitAdj = (splitRatio - 0.38f) / 0.5f;
		float pitchAdj = 1f - splitAdj;
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.22f * pitchAdj);
		findViewById(R.id.kb_pw1_pad).setLayoutParams(lp);
		findViewById(R.id.kb_pw2_pad).setLayoutParams(lp);
		float growAdj = splitAdj + 1f;
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.56f * growAdj);
		findViewById(R.id.kb_ctrl1).setLayoutParams(lp);
		findViewById(R.id.kb_ctrl2).setLayoutParams(lp);

		((TextView)findViewById(R.id.kb_parameter_up)).setTextColor(
				splitRatio > 0.47f ? 0 : 0xFF777777);
		((TextView)findViewById(R.id.kb_parameter_down)).setTextColor(
				splitRatio > 0.47f ? 0 : 0xFF777777);
		((TextView)findViewById(R.id.kb_value_up)).setTextColor(
				splitRatio > 0.47f ? 0 : 0xFF777777);
		((TextView)findViewById(R.id.kb_value_down)).setTextColor(
				splitRatio > 0.47f ? 0 : 0xFF777777);

		// Fader widths are only recomputed while splitAdj is below 0.9 (a split under 0.83) or
		// when forced; at 0.63 the spacers get 0.175 and the faders the 0.85 cap.
		if(splitAdj < 0.9f || force){
			float actAdj = Math.max(0f, pitchAdj * 0.35f);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, actAdj);
			findViewById(R.id.kb_f1_pad).setLayoutParams(lp);
			findViewById(R.id.kb_f2_pad).setLayoutParams(lp);
			findViewById(R.id.kb_f3_pad).setLayoutParams(lp);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
					Math.min(0.85f, growAdj * 0.65f));
			findViewById(R.id.kb_ctrl3).setLayoutParams(lp);
			findViewById(R.id.kb_ctrl4).setLayoutParams(lp);
			findViewById(R.id.kb_ctrl5).setLayoutParams(lp);
		}

		findViewById(R.id.kb_draghandle).setPadding((int)(((splitRatio - 0.38f) * 10 + 2) * density), 0, 0, (int)(6 * density));
		findViewById(R.id.kb_dr_target_up).setPadding((int)((splitRatio - 0.38f) * 10 * density), 0, 0, 0);
		findViewById(R.id.kb_dr_target_down).setPadding((int)((splitRatio - 0.38f) * 10 * density), 0, 0, 0);

		// Above 0.52 the bottom area switches with controlsLayout: 0 keeps the dark screen and
		// octave row, 1 shows the kb_nothing filler, 2 shows the filler plus the program-change
		// container and reloads its pads. Going back below 0.52 restores the dark screen and
		// octave row.
		if(splitRatio > 0.52f){
			if(darkScreen.getVisibility() != View.GONE || isRestoring){
				darkScreen.setVisibility(controlsLayout == 0 ? View.VISIBLE : View.GONE);
				((View)octaveSelector.getParent()).setVisibility(controlsLayout == 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_dr_settings).setVisibility(controlsLayout == 0 ? View.VISIBLE : View.INVISIBLE);

				findViewById(R.id.kb_nothing).setVisibility(controlsLayout > 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_prgchangecontainer).setVisibility(controlsLayout == 2 ? View.VISIBLE : View.GONE);

				setupPrgChangeEntry();
			}
		}else{
			if(darkScreen.getVisibility() == View.GONE){
				darkScreen.setVisibility(View.VISIBLE);
				((View)octaveSelector.getParent()).setVisibility(View.VISIBLE);

				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.GONE);
				findViewById(R.id.kb_nothing).setVisibility(View.GONE);
				findViewById(R.id.kb_dr_settings).setVisibility(View.VISIBLE);
			}
		}

		// The remaining height below the split sets the weights of the bottom views.
		float botRat = 1f - splitRatio;

		if(controlsLayout == 0){
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Math.max(0.08f, 0.18f * botRat));
			((View)octaveSelector.getParent()).setLayoutParams(lp);
			darkScreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Math.max(0.12f, 0.82f * botRat)));
		}else{
			if(controlsLayout == 1){
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, botRat);
				findViewById(R.id.kb_nothing).setLayoutParams(lp);
			}else if(controlsLayout == 2){
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, botRat - 0.25f);
				findViewById(R.id.kb_nothing).setLayoutParams(lp);
			}
		}

		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public boolean onSearchRequested(){
		// The device is looked up and given this activity as listener once, on the first request.
		if(device == null){
			device = ObjectTunnel.getDevice();
			if(device != null){
				device.addListener(this);
			}
		}
		showSearchPanel((ViewGroup)findViewById(R.id.top), 0, 0, false, false);
		return true;
	}

	@Override
	protected PadStore getPad(int index){
		if(index == 0){
			return (PadStore)findViewById(R.id.kb_plp);
		}
		if(index == 1){
			return (PadStore)findViewById(R.id.pc_lp);
		}
		if(index == 2){
			return (PadStore)findViewById(R.id.kb_lp);
		}
		if(index == 3){
			return (PadStore)findViewById(R.id.kb_ms);
		}
		return null;
	}

	/**
	 * Handles every touch itself and never calls the base class, so views only get touches through
	 * this routing. A view that accepts a pointer's down is stored in buttons under the pointer
	 * id, and later moves and the up of that pointer go to it even after the finger leaves it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		boolean eventConsumed = false;

		try{
			View touchedView = null;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int actPointerId;

			// Coordinates are shifted by the top offset unless the rotation is 3; only positive
			// components are applied.
			final int[] touchCompOffset = getTopOffset();
			if(currentRotation() != 3 && (touchCompOffset[0] != 0 || touchCompOffset[1] != 0)){
				event.offsetLocation(touchCompOffset[0] > 0 ? touchCompOffset[0] : 0f,
						touchCompOffset[1] > 0 ? touchCompOffset[1] : 0f);
			}

			switch(action){
			case MotionEvent.ACTION_DOWN:
				// ignore touches in the system gesture areas at the screen edges
				if(Build.VERSION.SDK_INT >= 29 &&
						(event.getX() - touchCompOffset[0] > screenWidth - density * 7
						 || event.getX() - touchCompOffset[0] < density * 8)){
					eventConsumed = false;
					break;
				}
				currentPoint.set((int)(event.getX()), (int)event.getY());

				touchedView = findTouchedView(event.getX(), event.getY(), 1);
				if(touchedView == null) {
					forwardTouch(1, event, 0);
					return false;
				}
				if(touchedView instanceof TouchFilter){
					// Pointer id 0 always starts a new gesture, so its capture goes in slot 0.
					buttons[0] = (TouchFilter)touchedView;
					eventConsumed = ((TouchFilter)touchedView).accept(event, 0);
				}else if(dragHandle != null && touchedView.equals(dragHandle)){
					dragPointer = 0;
					dragStartY = event.getY();
					dragHandle.getLocationOnScreen(screenLocation);
					dragHandle.getLocalVisibleRect(visibleRect);
					// Recorded so later moves can place the handle relative to where it was
					// grabbed, not where the finger is.
					touchOffsetY = (int)(screenLocation[1] + visibleRect.bottom - dragStartY);
					eventConsumed = false;
				}else if(touchedView instanceof ImageButton
						|| touchedView instanceof TextView
						|| touchedView instanceof LinearLayout){
					// Plain buttons get onDeviceEvent with force 1 on press and 0 on release,
					// which press-and-hold actions such as value repeat and the settings tap need.
					buttonTouched(touchedView.getId(), 1, 0);
					eventConsumed = true;
				}else{
					eventConsumed = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				downPoint.set((int)(event.getX()), (int)event.getY());
				// Ending a drag in wide portrait stores the split and clears the upper keybed's
				// touch state, since the finger may have passed over it.
				if(dragPointer >= 0 && channelModeCC && !isCompactLayout){
					upperKeyboard.clearTouchState();
					putStringPref("kb_ysplit", String.valueOf(splitRatio));
				}
				dragPointer = -1;
				// Releasing the last finger also stops any value auto-repeat.
				handler.removeMessages(0x4000);
				handler.removeMessages(0x4001);
				actPointerId = event.getPointerId(0);
				if (buttons[actPointerId] != null){
					eventConsumed = buttons[actPointerId].accept(event, 0);
					if(!eventConsumed) touchedView = (View)buttons[actPointerId];
				}else{
					touchedView = findTouchedView(event.getX(), event.getY(), 0);
					if(touchedView == null) {
						forwardTouch(0, event, 0);
						return true;
					}
					if(touchedView instanceof TouchFilter){
						eventConsumed = ((TouchFilter)touchedView).accept(event, 0);
					}else if(touchedView instanceof NumberDial){
						eventConsumed = ((NumberDial)touchedView).onDialTouch(event, 0);
					}else if(touchedView instanceof TextView){
						buttonTouched(touchedView.getId(), 0, 0);
						eventConsumed = true;
					}else{
						eventConsumed = false;
					}
				}
				onTouchFinished();
			    break;
			case MotionEvent.ACTION_POINTER_UP:
				// In the free build, pointer ups and downs after 1,200,000 ms (20 minutes) since
				// sessionStart are ignored.
				if(isFreeVersion && (System.currentTimeMillis() - sessionStart) > 1200000L){
					eventConsumed = false;
					break;
				}
				// Index of the pointer that changed, taken from the action bits.
				actPointerId = (event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff;
				for(int i = 0; i < event.getPointerCount(); i++){
					// When that pointer holds a captured view, the view gets the up and its slot
					// is freed.
					if (i == actPointerId && buttons[event
							.getPointerId(i)] != null){
						eventConsumed = buttons[event
								.getPointerId(i)].accept(event, actPointerId);
						clearPointer(event.getPointerId(i));
						return eventConsumed;
					}
				}

				touchedView = null;
				eventConsumed = false;
				for(int i = 0; i < event.getPointerCount(); i++){
					if(i != actPointerId) continue;
					if(i == dragPointer){
						if(channelModeCC){
							upperKeyboard.clearTouchState();
							putStringPref("kb_ysplit", String.valueOf(splitRatio));
						}
						dragPointer = -1;
					}
					touchedView = findTouchedView(event.getX(i), event.getY(i), 0);
					if(touchedView == null) {
						forwardTouch(0, event, i);
					}else if(touchedView instanceof TouchFilter){
						// An octave selector already held by another pointer is not given this
						// pointer as well.
						if(touchedView instanceof OctaveSelector){
							for(int j = 0; j < buttons.length; j++){
								if(j == i || buttons[j] == null) continue;
								if(buttons[j].equals(touchedView)){
									return true;
								}
							}
						}
						eventConsumed = ((TouchFilter)touchedView).accept(event, actPointerId);
					}else if(touchedView instanceof TextView){
						buttonTouched(touchedView.getId(), 0, actPointerId);
						eventConsumed = true;
					}
				}
			    break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(isFreeVersion && (System.currentTimeMillis() - sessionStart) > 1200000L){
					if(!multitouchBlocked){
						showDemoDisabled("Multitouch");
						ObjectTunnel.flags |= 1;
					}
					eventConsumed = false;
					break;
				}
				actPointerId = (event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff;
				touchedView = null;
				eventConsumed = false;
				for(int i = 0; i < event.getPointerCount(); i++){
					if(i != actPointerId) continue;
					touchedView = findTouchedView(event.getX(i), event.getY(i), 1);
					if(touchedView == null) {
						forwardTouch(0, event, i);
					}else if(touchedView instanceof TouchFilter){
						if(touchedView instanceof OctaveSelector){
							for(int j = 0; j < buttons.length; j++){
								if(buttons[j] != null
										&& buttons[j].equals(touchedView)){
									return true;
								}
							}
						}
						// The new pointer is captured by its pointer id, matching the lookup used
						// for moves.
						buttons[event.getPointerId(i)] = (TouchFilter)touchedView;
						eventConsumed = ((TouchFilter)touchedView).accept(event, actPointerId);
					}else if(dragHandle != null && touchedView.equals(dragHandle)){
						dragPointer = i;
						dragStartY = event.getY(i);
						dragHandle.getLocationOnScreen(screenLocation);
						dragHandle.getLocalVisibleRect(visibleRect);
						touchOffsetY = (int)(screenLocation[1] + visibleRect.bottom - dragStartY);
					}else if(touchedView instanceof ImageButton
							|| touchedView instanceof TextView){
						buttonTouched(touchedView.getId(), 1, actPointerId);
						eventConsumed = true;
					}
				}

				break;
			default:
				if(isFreeVersion){
					touchStamp = System.currentTimeMillis();
				}
				touchedView = null;
				eventConsumed = false;
				for(int i = 0; i < event.getPointerCount(); i++){
					// The drag pointer only resizes panels, passing its y plus touchOffsetY in the
					// pixel form applySplitRatio expects.
					if(dragHandle != null && i == dragPointer){
						applySplitRatio(event.getY(i) + touchOffsetY, false);
						continue;
					}
					if(isFreeVersion && i > 0 &&
							(touchStamp - sessionStart) > 1200000L){
						if(!multitouchBlocked){
							showDemoDisabled("Multitouch");
							ObjectTunnel.flags |= 1;
						}
						return true;
					}

					try{
						trackPressure(event, i);
					}catch(Exception ex){
					}
					actPointerId = event.getPointerId(i);
					// Pointer ids beyond the buttons array are passed over.
					if(actPointerId > buttons.length - 1){
						continue;
					}
					if (buttons[actPointerId] != null){
						eventConsumed = buttons[actPointerId].accept(event, i);
						if(!eventConsumed) touchedView = (View)buttons[actPointerId];
					}else{
						touchedView = findTouchedView(event.getX(i), event.getY(i), 2);
						if(touchedView == null){
							forwardTouch(2, event, i);
						}else if(touchedView instanceof TouchFilter){
							if(touchedView instanceof OctaveSelector){
								for(int j = 0; j < buttons.length; j++){
									if(j == i || buttons[j] == null) continue;
									if(buttons[j].equals(touchedView)){
										return true;
									}
								}
							}
							eventConsumed = ((TouchFilter)touchedView).accept(event, i);

						}
					}
				}
				break;
			}

			// A touch the program-change entry did not take is forwarded as a swipe using the
			// event's touch state.
			if(!eventConsumed && touchedView != null
					&& touchedView instanceof PrgChangeEntry){
				forwardTouch(TouchUtils.getTouchState(event, 0), event, 0);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return eventConsumed;

	}

	/**
	 * Checks candidates in a fixed order and returns the first one whose screen bounds strictly
	 * contain the point: keybeds (when their parent is visible), control views, text views other
	 * than display-only ones, shortcut views, context buttons, drag handle and finally the
	 * program-change entry. The action argument does not change the result in this method.
	 */
	protected View findTouchedView(float x, float y, int action){
		if(((View)upperKeyboard.getParent()).getVisibility() == View.VISIBLE){
			upperKeyboard.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + upperKeyboard.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + upperKeyboard.getHeight()){
				return upperKeyboard;
			}
			if(keyboardCount > 1){
				lowerKeyboard.getLocationOnScreen(locationBuffer3);
				if(x > locationBuffer3[0] && x < locationBuffer3[0] + lowerKeyboard.getWidth()
						&& y > locationBuffer3[1] && y < locationBuffer3[1] + lowerKeyboard.getHeight()){
					return lowerKeyboard;
				}
			}
		}
		for(int i = 0; i < buttonIds.length; i++){
			View view = findViewById(buttonIds[i]);
			if(view != null && view.getVisibility() != View.GONE
					&& ((View)view.getParent()).getVisibility() != View.GONE){
				view.getLocationOnScreen(locationBuffer3);
				if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
						&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
					return view;
				}
			}
		}
		for(int i = 0; i < textIds.length; i++){
			if(textIds[i] != -1
					&& textIds[i] != R.id.bpc_pdisplay
					&& textIds[i] != R.id.bpc_msbdisplay
					&& textIds[i] != R.id.bpc_lsbdisplay
					&& textIds[i] != R.id.syx_record
					&& textIds[i] != R.id.syx_play
					&& textIds[i] != R.id.pc_sos){
				View view = findViewById(textIds[i]);
				if(view != null && view.isShown()){
					view.getLocationOnScreen(locationBuffer3);
					if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
							&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
						return view;
					}
				}
			}
		}
		View view = findViewById(R.id.kb_sc);
		if(view != null && view.getVisibility() != View.GONE){
			view.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
				return view;
			}
		}
		view = findViewById(R.id.kb_sc_cont);
		if(view != null && view.getVisibility() != View.GONE){
			view.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
				return view;
			}
		}
		view = findViewById(R.id.msa_context);
		if(view != null){
			view.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
				return view;
			}
		}
		view = findViewById(R.id.msa_context_blind);
		if(view != null){
			view.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + view.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + view.getHeight()){
				return view;
			}
		}
		if(dragHandle != null){
			dragHandle.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + dragHandle.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + dragHandle.getHeight()){
				return dragHandle;
			}
		}
		// The program-change entry only counts where it can be on screen: portrait compact,
		// portrait with a split of at least 0.52, or landscape with its container visible.
		if((channelModeCC && (isCompactLayout || splitRatio >= 0.52f))
				|| (!channelModeCC && findViewById(R.id.kb_prgchangecontainer).getVisibility() == View.VISIBLE)){
			PrgChangeEntry pce = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
			if(pce.getVisibility() != View.VISIBLE){
				return null;
			}
			pce.getLocationOnScreen(locationBuffer3);
			if(x > locationBuffer3[0] && x < locationBuffer3[0] + pce.getWidth()
					&& y > locationBuffer3[1] && y < locationBuffer3[1] + pce.getHeight()){
				return pce;
			}
		}
		return null;
	}

	@Override
	protected void reloadPad(int param, boolean indicate){
		// A negative param reloads all four slots.
		if(param < 0){
			for(int i = 0; i < 4; i++){
				reloadPad(i, indicate);
			}
			return;
		}
		try{
			if(param < 3){
				padMessages[param] = ((LaunchPad)getPad(param)).loadFromXml(param,
					getLaunchpadNode(param, -1, -1, -1), this);
			}else{
				padMessages[param] = ((MultiSlider)getPad(param)).load(param,
						getControllerNode(), this);
				View expandButton = findViewById(R.id.kb_expand);
				if(expandButton != null){
					MultiSlider msSource = (MultiSlider)getPad(3);
					// The expand button is hidden when the multi-slider has 9 sliders or fewer or
					// no labels.
					expandButton.setVisibility(msSource.getCount() <= 9 || msSource.getFirstLabel() == null
							? View.INVISIBLE : View.VISIBLE);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Finds or creates the launchpad child for slot under the keyboard element of the selected
	 * map. When the node already counts as populated (by minEntries when it is not -1), or cols or
	 * rows is not positive as reloadPad passes, it is used as stored; otherwise
	 * buildLaunchPadLayout writes a default cols by rows layout.
	 */
	protected Element getLaunchpadNode(int slot, int cols, int rows, int minEntries)
			throws IOException, ParserConfigurationException, SAXException{
		String sel = prefs.getString("midi_map", "default.xml");
		NodeList nodes = ObjectTunnel.getMain().findNodes(sel, "keyboard/launchpad", false);
		channelSlots[slot] = -1;
		Element d;
		if(nodes != null && nodes.getLength() != 0){
			d = MidiMapIO.getOrCreateChild(nodes.item(0).getParentNode(), "launchpad", slot, true);
		}else{
			d = MidiMapIO.getOrCreateChild(ObjectTunnel.getMain().layoutDocument.getDocumentElement(), "keyboard", -1, true);
			d = MidiMapIO.getOrCreateChild(d, "launchpad", slot, true);
		}

		if((d.getElementsByTagName("").getLength() != 0
				&& (minEntries == -1 || d.getElementsByTagName("").getLength() >= minEntries))
			|| cols <= 0 || rows <= 0){
			if(d.hasAttribute("")){
				channelSlots[slot] = MidiMapIO.getIntAttribute(d, "");
			}
		}else{
			// create a default layout for an empty pad
			int grid = 3;
			// Default grid sizes are 3 for slot 0, 5 for slot 1 and 4 for slot 2, and slot 2 also
			// gets channel 9.
			if(slot == 1) grid = 5;
			else if(slot == 2){
				channelSlots[slot] = 9;
				grid = 4;
			}

			buildLaunchPadLayout(d, cols, rows, grid, 0, 0, 0);
		}
		return d;
	}

	@Override
	protected void onResume(){
		super.onResume();
		try{
			// The layout is rebuilt only when the orientation lock changed since the last check;
			// the field starts at 0.
			if(lastOrientationLock != Integer.valueOf(prefs.getString("or_lock", "0")).intValue()){
				loadRecordIcon();
				lastOrientationLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		}catch(Exception i){
			i.printStackTrace();
		}
		try{
			applyPreferences();
			updateControllerLabels();

			restoreToggleState();
			if(!channelModeCC){
				togglePanel(prefs.getInt("", 0) & 1);
			}else if(isCompactLayout){
				if(prefs.getInt("", 0) > 0){
					togglePanel(1);
				}else setupPrgChangeEntry();
			}

			if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x8000) != 0){
				enableFreeMpe(false);
			}
			restoreSession();
		}catch(Exception i){
			i.printStackTrace();
		}

	}

	/**
	 * Called by the program-change entry: 0 sends a program change, 1 bank select MSB (CC 0), 2
	 * bank select LSB (CC 32), and 3 moves the active keybed to the given channel.
	 */
	@Override
	public void onValueChanged(int type, int value){

		try{
			checkDeadline();
			switch(type){
				case 0:
					// program change
					sendBytes(new byte[]{(byte)(0xC0 | currentChannel),
							(byte)value});
					break;
				case 1:
					// bank select MSB
					sendBytes(new byte[]{(byte)(0xB0 | currentChannel), (byte)0x00,
							(byte)value});
					break;
				case 2:
					// bank select LSB
					sendBytes(new byte[]{(byte)(0xB0 | currentChannel), (byte)0x20,
							(byte)value});
					break;
				case 3:
					// currentChannel follows at once so later controller messages use the new
					// channel.
					currentChannel = value;
					(activeKeyboard == 0 ? upperKeyboard : lowerKeyboard).setMIDIChannel(value);
					putPref("kb_midi_channel_" + (activeKeyboard), value);
					if(parameterIndex == 1){
						parameterValue = value;
						updateParameterDisplay(value);
					}
					break;
				case 4:
					sendBytes(new byte[]{});
					break;
				case 5:
					sendBytes(new byte[]{});
					break;
			}
		}catch(Exception e){}
	}

	/**
	 * force above 0 is a press and 0 a release; the external controller gets first chance and a
	 * true return from it stops all further handling.
	 */
	@Override
	void onDeviceEvent(int id, int force, int pointerIndex){
		try{
			if(controller != null && controller.handleControl(id, force, false, false)){
				return;
			}
			if(force > 0){
				if(id == R.id.cname1 || id == R.id.val1){
					showControllerDialog(-1);
				}else if(id == R.id.cname3 || id == R.id.val3){
					showControllerDialog(0);
				}else if(id == R.id.cname4 || id == R.id.val4){
					showControllerDialog(1);
				}else if(id == R.id.cname5 || id == R.id.val5){
					showControllerDialog(2);
				}else if(id == R.id.kb_sc || R.id.kb_sc_cont == id){
					if(force == 1){
						if(device == null){
							device = ObjectTunnel.getDevice();
						}
						if(device != null){
							device.addListener(this);
						}
						showSearchPanel((ViewGroup)findViewById(R.id.top),
							0, 0, false, false);
					}
				}else if(R.id.kb_parameter_up == id){
					stepParameter(1);
				}else if(R.id.kb_parameter_down == id){
					stepParameter(-1);
				}else if(R.id.kb_value_up == id){
					// A press steps once and queues 0x4000 or 0x4001 after repeatDelay; onMessage
					// keeps repeating until the release below removes the messages.
					stepValue(1);
					Message msg = Message.obtain();
					msg.what = 0x4000;
					handler.sendMessageDelayed(msg, repeatDelay);
				}else if(R.id.kb_value_down == id){
					stepValue(-1);
					Message msg = Message.obtain();
					msg.what = 0x4001;
					handler.sendMessageDelayed(msg, repeatDelay);
				}else if(R.id.kb_parameter_display == id
						|| R.id.kb_value_display == id){
					// Tapping the parameter or value text acts on the parameter: Hide Labels
					// toggles, MIDI Channel opens its own dialog, and indices 2 to 6 and 8 open
					// the option list.
					switch(parameterIndex){
						case 0:
							stepValue(1);
							break;
						case 1:
							showMidiChannelDialog(activeKeyboard);
							break;
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							showParameterDialog();
						break;
					}
				}else if(R.id.msa_context == id
						|| R.id.msa_context_blind == id){
					if(prgChangeActive){
						setPrgChangeEnabled(false);
					}else if(awaitingMenuClose){
						selectSlot(-1);
					}else showMenu();
				}else if(R.id.kb_dr_settings  == id
								|| R.id.kb_sr_settings  == id
								|| R.id.kb_settings_exp  == id){
					// Cycles 0, 1, 2 and back to 0, showing one of the three bottom panels.
					panelMode = DeviceUtils.wrapIndex(++panelMode, 0, 2, true);
					octaveSelector.setVisibility(panelMode == 0 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_dr_co).setVisibility(panelMode == 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_plp).setVisibility(panelMode == 2 ? View.VISIBLE : View.GONE);
					putPref("", panelMode);
					}else if(R.id.kb_dr_target_up  == id
								|| R.id.kb_dr_target_down  == id
								|| R.id.kb_target_exp  == id){
					selectKeyboard(-1);
				}else if(R.id.sc_tdaw == id){
					ObjectTunnel.getMain().switchActivity();
				}else if(R.id.sc_tdaw == id){
					ObjectTunnel.getMain().switchActivity();
				}else if(R.id.sc_mixer == id){
					ObjectTunnel.getMain().openMixer();
				}else if(R.id.sc_transport == id){
					ObjectTunnel.getMain().openTransport();
				}else if(R.id.sc_xy == id){
					ObjectTunnel.getMain().openXyPad();
				}else if(R.id.sc_settings == id){
					// A press schedules 0x2203 after 500 ms; a release within 450 ms cancels it
					// and opens the settings screen instead.
					clickTime = System.currentTimeMillis();
					handler.sendEmptyMessageDelayed(0x2203, 500);
				}else if(id == R.id.kb_openclose){
					togglePanel(-1);
				}else if(id == R.id.kb_close){
					togglePanel(0);
				}else if(id == R.id.kb_expand){
					findViewById(R.id.kb_prgchanger).setVisibility(View.GONE);
					findViewById(R.id.kb_lpcontainer).setVisibility(View.GONE);
					putPref("", 3);
					((MultiSlider)getPad(3)).setRevertable(true);
					Toast.makeText(KeyboardActivity.this, "Swipe on labels \u25BC to revert", Toast.LENGTH_SHORT).show();
				}else if(id == R.id.pc_label0 || id == R.id.pc_label1){
					((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).toggleHexMode();
				}
			}else if(force == 0){
				if(R.id.kb_value_up == id
						|| R.id.kb_value_down == id){
					handler.removeMessages(0x4000);
					handler.removeMessages(0x4001);
					repeatDelay = 500;
				}else if(R.id.sc_settings == id){
					if((System.currentTimeMillis() - clickTime) > 450) return;
					handler.removeMessages(0x2203);
					startActivityForResult(new Intent(KeyboardActivity.this, SettingsActivity.class), 0x666);
				}

			}

			if(device == null) device = ObjectTunnel.getDevice();
			// Transport buttons ft1 to ft5 send fixed parameter codes to the device, chosen by
			// sequencerType; some types pulse several codes on release.
			if(id == R.id.ft1){
				if(sequencerType == 0) device.broadcastParam(506, force);
				else if(sequencerType == 1) device.handleResponse(506, force);
				else if(sequencerType == 3) device.handleResponse(466, force);
				else if(sequencerType == 4) {
					if(force == 1) device.handleResponse(507, force);
					else{
						device.handleResponse(500, 1);
						device.handleResponse(500, 0);
						device.handleResponse(507, 0);
						device.handleResponse(507, 1);
						device.handleResponse(507, 0);
					}
				}
				else if(sequencerType == 5) {
					if(force == 1) device.handleResponse(421, 1);
					else {
						device.setGain(-1);
						device.handleResponse(421, 0);
					}
				}
			}else if(id == R.id.ft2){
				if(ObjectTunnel.transportStates[3] > 0) device.broadcastParam(502, force);
				else device.broadcastParam(503, force);
			}else if(id == R.id.ft3){
				if(!allowFeature("Recording", force)) return;

				// For sequencerType 2 only presses count, and each press sends a start and a stop
				// 50 ms apart, choosing between the two codes by transport state 4.
				if(sequencerType != 2){
					device.broadcastParam(504, force);
				}else{
					if(force == 0) return;

					if(ObjectTunnel.transportStates[4] <= 0){
						device.broadcastParam(504, 1);
						try{
							Thread.sleep(50);
						}catch(Exception ex){}
						device.broadcastParam(504, 0);
					}else{
						device.broadcastParam(503, force);
						try{
							Thread.sleep(50);
						}catch(Exception ex){}
						device.broadcastParam(503, 0);
					}

				}
			}else if(id == R.id.ft4){
				if(sequencerType == 5) {
					device.handleResponse(511, force);
				}else{
					device.broadcastParam(sequencerType != 4 ? 505 : 510, force);
				}
			}else if(id == R.id.ft5){
				if(sequencerType == 0) device.broadcastParam(507, force);
				else if(sequencerType == 1) device.handleResponse(507, force);
				else if(sequencerType == 3) device.handleResponse(465, force);
				else if(sequencerType == 4) {
					if(force == 1) device.handleResponse(507, force);
					else{
						device.handleResponse(501, 1);
						device.handleResponse(501, 0);
						device.handleResponse(507, 0);
						device.handleResponse(507, 1);
						device.handleResponse(507, 0);
					}
				}
				else if(sequencerType == 5) {
					if(force == 1) device.handleResponse(421, 1);
					else {
						device.setGain(1);
						device.handleResponse(421, 0);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			DeviceUtils.logMessage("kb - buttonTouched: " + ex.toString());
		}
	}

	/**
	 * Moves parameterValue one option with wrap around over the current parameter's labels and
	 * applies it at once, unlike the dialog, which waits for OK.
	 */
	private void stepValue(int direction){
		if(direction < 0 && parameterValue == 0){
			parameterValue = optionLabels[parameterIndex].length - 1;
		}else if(direction > 0 && parameterValue == optionLabels[parameterIndex].length - 1){
			parameterValue = 0;
		}else parameterValue = parameterValue + (direction > 0 ? 1 : -1);

		switch(parameterIndex){
			case 0:
				boolean up = upperKeyboard.toggleHighlight(-1);
				if(lowerKeyboard != null){
					lowerKeyboard.toggleHighlight(-1);
				}
				prefsEditor.putBoolean("", up);
				prefsEditor.commit();
				break;
			case 1:
				boolean mpe = (prefs.getInt("kb_type_" + activeKeyboard, 0) == 0
						&& !(keyboardCount != 1 && prefs.getInt("kb_type_" + (activeKeyboard == 0 ? 1 : 0), 0) != 0));
				// Outside MPE the value 16 is skipped, so up from 15 gives 0 and down from 0 gives
				// 15.
				if(!mpe && parameterValue == 16){
					parameterValue = direction < 0 ? 15 : 0;
				}
				setMidiChannel(activeKeyboard, parameterValue);
				// setMidiChannel already refreshes the display.
				return;
			case 2:
				if(activeKeyboard == 0){
					mpeLowerZone = parameterValue;
					putPref("", mpeLowerZone);
					try{
						((MPE)upperKeyboard.getMPEGenerator()).setMode(mpeLowerZone);
					}catch(Exception ex){}
				}else{
					mpeUpperZone = parameterValue;
					putPref("", mpeUpperZone);
				}
				break;
			case 3:
				putPref("" + activeKeyboard, parameterValue);
				setVelocityFor(activeKeyboard,
						parameterValue);
				break;
			case 4:
				putPref("kb_type_" + activeKeyboard, parameterValue);
				replaceKeyboard(activeKeyboard, parameterValue,
						activeKeyboard == 0 ? upperKeyboard : lowerKeyboard);

				break;
			case 5:
				applyScale(getScale(parameterValue), parameterValue,
						prefs.getInt(parameterKeys[activeKeyboard][6], 0));
				break;
			case 6:
				applyScale(getScale(prefs.getInt(parameterKeys[activeKeyboard][5], 0)),
						prefs.getInt(parameterKeys[activeKeyboard][5], 0), parameterValue);
				break;
			case 7:
				Keyboard kb = (activeKeyboard == 0 ? upperKeyboard : lowerKeyboard);
				((IsomorphicKeyboard)kb).setNoteLayout(parameterValue);
				putPref("kb_hexnl_" + activeKeyboard, parameterValue);

				break;
			case 8:
				setMpeBendRange(parameterValue);
				break;
		}
		updateParameterDisplay(parameterValue);
	}

	/**
	 * Velocity sensitivity comes from a stored value with default 100; types from 3 up also make
	 * the keybed a position listener.
	 */
	private void setVelocityFor(int kb, int velocityType){
		if(kb == 0){
			upperKeyboard.setVelocityMode(velocityType, prefs.getInt("", 100));
			if(velocityType >= 3){
				attachPositionListener(velocityType, (PositionListener)upperKeyboard);
			}
		}else if(kb == 1){
			lowerKeyboard.setVelocityMode(velocityType, prefs.getInt("", 100));
			if(velocityType >= 3){
				attachPositionListener(velocityType, (PositionListener)lowerKeyboard);
			}
		}
	}

	@Override
	protected void openXmlEditor(PadStore pad){
		try{
			// The editor gets the page name, -1, the pad's node name and one of its attributes;
			// the result comes back with request code 0x4040.
			Intent ie = new Intent(getActivityContext(), XMLEditor.class);
			ie.putExtra("", new String[]{
					"keyboard", "-1", pad.getXMLNode().getNodeName(), pad.getXMLNode().getAttribute("")});
			startActivityForResult(ie, 0x4040);
		}catch(Exception ex){}
	}

	/**
	 * kb -1 switches to the other keybed. The program number of the keybed being left is stored
	 * (not while restoring), program-change mode moves with the selection, and keybed 1 is only
	 * taken when the lower view is visible, else keybed 0 is used.
	 */
	private void selectKeyboard(int kb){

		try{
			if(!isRestoring){
				putPref("pc_last_" + activeKeyboard,
						((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).getCurrent());
			}
		}catch(Exception ex){}

		if(prgChangeActive){
			(activeKeyboard == 0 ? upperKeyboard : lowerKeyboard).setPrgChangeMode(false);
		}
		activeKeyboard = kb < 0 ? (activeKeyboard == 0 ? 1 : 0) : kb;

		if(activeKeyboard == 1 && lowerKeyboard != null
				&& lowerKeyboard.getVisibility() == View.VISIBLE){
			currentChannel = lowerKeyboard.getMIDIChannel();
			((TextView)findViewById(R.id.kb_dr_target_down)).setTextColor(0xFF888888);
			((TextView)findViewById(R.id.kb_dr_target_up)).setTextColor(0xFF444444);
			octaveSelector.setTarget(1);
			if(prgChangeActive){
				lowerKeyboard.setPrgChangeMode(true);
				if(prefs.contains("")){
					lowerKeyboard.setPrgChangeNumber(
							prefs.getInt("", 0));
				}
			}
		}else{
			activeKeyboard = 0;
			currentChannel = upperKeyboard.getMIDIChannel();
			((TextView)findViewById(R.id.kb_dr_target_up)).setTextColor(0xFF888888);
			((TextView)findViewById(R.id.kb_dr_target_down)).setTextColor(0xFF444444);
			octaveSelector.setTarget(0);
			if(prgChangeActive){
				upperKeyboard.setPrgChangeMode(true);
				if(prefs.contains("")){
					upperKeyboard.setPrgChangeNumber(
							prefs.getInt("", 0));
				}
			}
		}

		putPref("", activeKeyboard);

		// update entry fields
		stepParameter(0);

		try{
			((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).setLast(
					prefs.getInt("pc_last_" + activeKeyboard, 0x00FFFFFF));
		}catch(Exception ex){}
	}

	/**
	 * Sets a keybed's channel and keeps both in step around MPE: channel 16 puts both keybeds on
	 * 16, clears the scales and turns MPE on, while a normal channel also moves the other keybed
	 * off 16 when it was there.
	 */
	private void setMidiChannel(int kb, int channel){
		if(kb == 0){
			upperKeyboard.setMIDIChannel(channel);
			putPref("kb_midi_channel_0", channel);

			if(channel < 0x10){
				if(prefs.getInt("kb_midi_channel_1", 0) == 16){
					putPref("kb_midi_channel_1", channel);
					lowerKeyboard.setMIDIChannel(channel);
				}
				setMpeEnabled(false);
				currentChannel = channel;
			}else{
				// channel 16 selects MPE mode for both keyboards
				lowerKeyboard.setMIDIChannel(0x10);
				putPref("kb_midi_channel_1", 16);
				resetScales();
				setMpeEnabled(true);
				currentChannel = 0;
			}
		}else if(kb == 1){
			lowerKeyboard.setMIDIChannel(channel);
			putPref("kb_midi_channel_1", channel);

			if(channel < 0x10){
				if(prefs.getInt("kb_midi_channel_0", 0) == 16){
					putPref("kb_midi_channel_0", channel);
					upperKeyboard.setMIDIChannel(channel);
				}
				setMpeEnabled(false);
				currentChannel = channel;
			}else{
				upperKeyboard.setMIDIChannel(0x10);
				putPref("kb_midi_channel_0", 16);
				resetScales();
				setMpeEnabled(true);
				currentChannel = 0;
			}
		}

		if(parameterIndex == 1){
			parameterValue = channel;
			updateParameterDisplay(channel);
		}
	}

	/**
	 * Sends CC 6 with the step value for the chosen index through the MPE generator on the second
	 * channel (status 0xB1), then stores the index.
	 */
	private void setMpeBendRange(int mpeBend){
		try{
			upperKeyboard.getMPEGenerator().handleMidi(new byte[]{});
			upperKeyboard.getMPEGenerator().handleMidi(new byte[]{});
			upperKeyboard.getMPEGenerator().handleMidi(new byte[]{
					(byte)0xB1, 0x06, (byte)MPE.pitchRangeSteps[mpeBend]});
			putPref("", mpeBend);
		}catch(Exception e){}
	}

	/**
	 * Builds one MPE generator shared by both keybeds, from templates for bend, the third fader's
	 * CC and an aftertouch form: modes 0 and 1 use channel pressure carrying the mode, 2 and 3
	 * polyphonic aftertouch, higher modes none. Program-change mode is left first, and a missing
	 * stored mode becomes 2.
	 */
	public void setMpeEnabled(boolean enabled){
		try{
			if(enabled && ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x2000) != 0){
				return;
			}
			if(prgChangeActive){
				setPrgChangeEnabled(false);
			}
			byte[] aftertouchTemplate = null;
			if(enabled){
				midiChannel = 0;
				currentChannel = 0;
				if(!prefs.contains("")){
					putPref("", 2);
					mpeLowerZone = 2;
				}
				if(mpeLowerZone < 2){
					aftertouchTemplate = new byte[]{(byte)0xD0, (byte)mpeLowerZone, 0};
				}else if(mpeLowerZone < 4){
					aftertouchTemplate = new byte[]{(byte)0xA0, (byte)(mpeLowerZone - 2)};
				}
				byte[][] templates = {{(byte)0xE0, 127, 127}, {(byte)0xB0, controllerDefaults[2], 127}, aftertouchTemplate};
				MPE mpe = new MPE(templates, new float[]{bestDistance, maxPressure, maxTouchY, maxScale},
						DeviceUtils.getLogLevel() > 0 ? 1 : 0);
				upperKeyboard.setMPEGenerator(mpe);
				if(lowerKeyboard != null){
					lowerKeyboard.setMPEGenerator(mpe);
				}
				setMpeBendRange(getIntPref("", 4));
				mpe.setSender(this);
				// Free build only: message 8458 is queued once, 20 minutes ahead; turning MPE off
				// removes it.
				if(enabled && ObjectTunnel.isFree && !handler.hasMessages(8458)){
					Message msg = Message.obtain();
					msg.what = 8458;
					handler.sendMessageDelayed(msg, 1200000L);
				}
			}else{
				upperKeyboard.setMPEGenerator(null);
				if(lowerKeyboard != null){
					lowerKeyboard.setMPEGenerator(null);
				}
				handler.removeMessages(8458);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Refused by feature flag 0x100 and while MPE is on. Turning it off takes both keybeds out of
	 * the mode and reapplies their stored scales; turning it on puts only the active keybed in it
	 * and clears that keybed's scale for the duration.
	 */
	public void setPrgChangeEnabled(boolean enabled){
		if(enabled && (ObjectTunnel.featureFlags & 0x100) != 0){
			return;
		}
		if(midiChannel == 16 && enabled){
			return;
		}
		prgChangeActive = enabled;
		if(!prgChangeActive){
			upperKeyboard.setPrgChangeMode(false);
			if(prefs.getInt("kb_scale_0", 0) != 0){
				upperKeyboard.setActiveNotes(getScale(prefs.getInt("kb_scale_0", 0)), prefs.getInt("", 0));
			}
			lowerKeyboard.setPrgChangeMode(false);
			if(keyboardCount > 1 && prefs.getInt("kb_scale_1", 0) != 0){
				lowerKeyboard.setActiveNotes(getScale(prefs.getInt("kb_scale_1", 0)), prefs.getInt("", 0));
			}
		}else if(keyboardCount != 1 && activeKeyboard != 0){
			if(prefs.getInt("kb_scale_1", 0) != 0){
				lowerKeyboard.setActiveNotes(getScale(enabled ? 0 : prefs.getInt("kb_scale_1", 0)),
						enabled ? 0 : prefs.getInt("", 0));
			}
			lowerKeyboard.setPrgChangeMode(true);
			if(prefs.contains("")){
				lowerKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
			}
		}else{
			if(prefs.getInt("kb_scale_0", 0) != 0){
				upperKeyboard.setActiveNotes(getScale(enabled ? 0 : prefs.getInt("kb_scale_0", 0)),
						enabled ? 0 : prefs.getInt("", 0));
			}
			upperKeyboard.setPrgChangeMode(true);
			if(prefs.contains("")){
				upperKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
			}
		}
		if(!ObjectTunnel.isFree){
			try{
				if(prefsEditor == null){
					prefsEditor = prefs.edit();
				}
				if(enabled){
					prefsEditor.putBoolean("", true);
				}else{
					prefsEditor.remove("");
				}
				prefsEditor.commit();
			}catch(Exception ex){}
		}
	}

	private void saveToggleState(){
		// Nothing is written while no pad panel is visible, so state saved earlier is kept.
		if(getPanelState() == 0){
			return;
		}
		try{
			prefsEditor.putLong("kb_toggled_t", ((LaunchPad)getPad(0)).getToggled());
			prefsEditor.putString("kb_padstate_t", ((LaunchPad)getPad(0)).getPadState());
			prefsEditor.putLong("kb_toggled_l", ((LaunchPad)getPad(1)).getToggled());
			prefsEditor.putString("kb_padstate_l", ((LaunchPad)getPad(1)).getPadState());
			if(!channelModeCC){
				prefsEditor.putLong("kb_toggled_r", ((LaunchPad)getPad(2)).getToggled());
				prefsEditor.putString("kb_padstate_r", ((LaunchPad)getPad(2)).getPadState());
			}
			prefsEditor.commit();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void savePrgChangeState(){
		try{
			PrgChangeEntry pce = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
			putPref("pc_last_" + activeKeyboard,
					pce.getCurrent());
			putPref("", pce.getSysexRow());
			if(!channelModeCC){
				int dampfmodus = findViewById(R.id.kb_prgchangecontainer).getVisibility() == View.GONE ?
					0 : 1;

				// Landscape panel flags: bit 1 for the program-change container visible and bit 2
				// for the launch pad container hidden; togglePanel and onResume read them back.
				dampfmodus |= (findViewById(R.id.kb_lpcontainer).getVisibility() == View.GONE ? 2 : 0);
				putPref("", dampfmodus);

				((MultiSlider)getPad(3)).saveState();
			}else if(isCompactLayout){
				((MultiSlider)getPad(3)).saveState();
				putPref("", findViewById(R.id.kb_mscontainer).getVisibility() == View.GONE ?
						0 : 1);
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	@Override
	public void setNote(int bank, int slot, int pressure){
		// In pad edit mode a press opens the editor for that pad slot and a release is ignored.
		if(awaitingMenuClose){
			if(pressure == 0) return;
			openPadEditor(bank, slot);
			return;
		}
		sendPadMessage(bank, slot, pressure);
	}

	@Override
	protected int mapPadIndex(int slot){
		// Slots 3 and above map to 4.
		return slot >= 3 ? 4 : slot;
	}

	/**
	 * Returns true only when the view was swapped. The old view is detached from this activity and
	 * the octave selector, and the new Keyboard or ScalePad goes in its place and layout. A type
	 * other than the standard piano leaves MPE by moving keybed 0 to channel 0.
	 */
	private boolean replaceKeyboard(int kb, int type, Keyboard oldKeyboard){
		try{
		int newType = type >= 0 ? type : prefs.getInt("kb_type_" + kb, 0);

		if(newType == oldKeyboard.getType()) return false;
		oldKeyboard.removeListener(this);
		if(octaveSelector != null){
			octaveSelector.removeKeyboard(oldKeyboard);
			oldKeyboard.removeListener(octaveSelector);
		}

		ViewGroup.LayoutParams layp = upperKeyboard.getLayoutParams();
		ViewGroup par = (ViewGroup)upperKeyboard.getParent();
		int kpos = par.indexOfChild(oldKeyboard);
		par.removeView(oldKeyboard);
		switch(newType){
			case 0:
				if(kb == 0){
					upperKeyboard = new Keyboard(this, null);
				}else{
					lowerKeyboard = new Keyboard(this, null);
				}
				break;
			case 1:
				if(kb == 0){
					upperKeyboard = new ScalePad(this);
					upperKeyboard.setActiveNotes(getScale(prefs.getInt("kb_scale_0", 13)),
							prefs.getInt("", 5));
				}else{
					lowerKeyboard = new ScalePad(this);
					lowerKeyboard.setActiveNotes(getScale(prefs.getInt("kb_scale_1", 0)),
							prefs.getInt("", 0));
				}
				break;
		}

		if(newType != 0 && getIntPref("kb_midi_channel_0", 0) == 16){
			setMidiChannel(0, 0);
		}

		((kb == 0) ? upperKeyboard : lowerKeyboard).addListener(this);
		((kb == 0) ? upperKeyboard : lowerKeyboard).setTypeface(typeface);
		if(octaveSelector != null){
			octaveSelector.attachKeyboard((kb == 0) ? upperKeyboard : lowerKeyboard);
			((kb == 0 ? upperKeyboard : lowerKeyboard)).addListener(octaveSelector);
		}
		par.addView(kb == 0 ? upperKeyboard : lowerKeyboard, kpos, layp);

		// Only user-chosen types get their skin and a preference reload here; the onCreate path
		// with type -1 relies on applySkin being called afterwards.
		if(type >= 0){
			Skinnable skinnable = (kb == 0 ? upperKeyboard : lowerKeyboard);
			Skin skin = ObjectTunnel.getSkin();
			if(skin != null){
				skinnable.setRenderer(skin.createRenderer(skinnable));
			}else{
				skinnable.setRenderer(null);
			}
			applyPreferences();
		}
		((kb == 0) ? upperKeyboard : lowerKeyboard).setScale(getScale(prefs.getInt("kb_scale_" + activeKeyboard, 0))
				, prefs.getInt("" + activeKeyboard, 0));

		return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized void onNoteMessage(int id, int chan, int note, int velocity){
				// Key index is the note minus editKeyOffset: key 10 starts and then commits an
				// entry, keys 11 and 12 pick the previous or next slot, and other keys append
				// their index as digits while an entry is open. With a maximum of 127, keys 1, 5,
				// 0 show 1, 15 and then 127.
				if(editingText){
					// keyboard used as numeric entry
					switch(note - editKeyOffset){
						case 10:
							if(editStep == 0){
								editStep++;
								valueText.setText(String.valueOf(editValues[editSlot]));
								editBuffer.setLength(0);
							}else if(editStep == 1){
								editStep = 0;
								valueText.setText(editBuffer.toString());
								editValues[editSlot] = Integer.valueOf(editBuffer.toString());
								editingText = false;
							}
							editMaxValue = editMaxValues[editSlot];
							break;
						case 11:
							if(editSlot > 0){
								editSlot--;
							}
							valueText.setText(valueSlots[editSlot]);
							break;
						case 12:
							if(editSlot < valueSlots.length - 1){
								editSlot++;
							}
							valueText.setText(valueSlots[editSlot]);
							break;
						default:
							if(editStep != 1) break;
							editBuffer.append(String.valueOf(note - editKeyOffset));
							if(Integer.valueOf(editBuffer.toString()) > editMaxValue){
								editBuffer.setLength(0);
								editBuffer.append(String.valueOf(editMaxValue));
							}
							valueText.setText(editBuffer.toString());
							break;
					}
				}else if(prgChangeActive){
					// Only the twelve keys from the base note up count here: keys 0 to 9 pass 1 to
					// 10 to adjustPrgNumber, key 10 sends bank select MSB and key 11 a program
					// change.
					Keyboard k = (keyboardCount == 1 || activeKeyboard == 0 ? upperKeyboard : lowerKeyboard);
					if(note - k.getBaseNote() <= 11){
						int transChan = note - k.getBaseNote();
						// modLight is 1 for black keys (note % 12 of 1, 3, 6, 8 or 10), which need
						// harder velocities: below 30 or 40 adjusts by -2 and below 50 or 80 by -1
						// before sending.
						int modLight = (note % 12 <= 4 && note % 12 % 2 == 1)
							|| (note % 12 > 4 && note % 12 % 2 == 0) ? 1 : 0;
						if(transChan <= 9){
							k.adjustPrgNumber(transChan + 1);
						}else if(transChan == 10){
							if(velocity < (modLight == 0 ? 30 : 40)){
								k.adjustPrgNumber(-2);
							}else if(velocity < (modLight == 0 ? 50 : 80)){
								k.adjustPrgNumber(-1);
							}

							try{
								byte pnum = k.getPrgChangeNumber();
								sendBytes(new byte[]{(byte)(0xB0 | k.getMIDIChannel()), (byte)0x00, pnum});
								putPref("" + activeKeyboard, pnum);
							}catch(Exception ex){
								ex.printStackTrace();
							}

						}
						else if(transChan == 11){
							if(velocity < (modLight == 0 ? 30 : 40)){
								k.adjustPrgNumber(-2);
							}else if(velocity < (modLight == 0 ? 50 : 80)){
								k.adjustPrgNumber(-1);
							}
							try{
								byte pnum = k.getPrgChangeNumber();
								sendBytes(new byte[]{(byte)(0xC0 | k.getMIDIChannel()), pnum});
								putPref("" + activeKeyboard, pnum);
							}catch(Exception ex){
								ex.printStackTrace();
							}

						}
					}
				}else{
					 // Negative velocities are not notes: -1 marks the key active on the octave
					 // selector and other values mark it inactive.
					 if(velocity < 0){
						 try{
							 octaveSelector.setKeyActive(note, velocity == -1 ? true : false);
						 }catch(Exception ex){}
						 return;
					 }
					noteBuffer[0] = (byte)(0x90 | chan);
					noteBuffer[1] = (byte)note;
					noteBuffer[2] = (byte)velocity;
					activeNotes[note] = (byte)(chan + 1);

					try{
					sendBytes(noteBuffer);
					}catch(NullPointerException nex){
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}

	@Override
	public synchronized void onChannelMessage(int id, int chan, int note){
		// In program-change mode releases of the selection keys produce no note off, matching the
		// missing note on.
		if(prgChangeActive && note - upperKeyboard.getBaseNote() <= 11){
			return;
		}

		if(note < 0){
			for(int i = 0; i < 128; i++){
				byte held = activeNotes[i];
			}
			return;
		}
		noteBuffer[0] = (byte)((0x80) | chan);
		noteBuffer[1] = (byte)note;
		noteBuffer[2] = (byte)0x00;

		activeNotes[note] = 0;
		try{
			sendBytes(noteBuffer);
		}catch(Exception ex){}
	}

	@Override
	protected void onMidiData(int port, int flags, byte[] data, long timestamp){
		try{
			upperKeyboard.processMidi(data);
			if(keyboardCount > 1){
				lowerKeyboard.processMidi(data);
			}
			// A CC matching the fourth fader's number on the current channel also reaches the
			// position listeners.
			if((data[0] & 0xff) == (currentChannel | 0xb0) && data[1] == controllerMessages[3][1] && musicListeners != null){
				for(PositionListener pl : musicListeners){
					pl.onPositionChanged(3, Math.max(1, data[2]));
				}
			}
			// mirror incoming controllers on the matching on-screen controls
			for(int i = 0; i < 4; i++){
				try{
					if((data[0] & 0xff) == ((controllerMessages[i + 1][0] & 0xf0) | currentChannel)
							&& data[1] == controllerMessages[i + 1][1]){
						(i == 0 ? pitchWheel : i == 1 ? faderThree : i == 2 ? faderFour : faderFive).setValue(data[2]);
						String padding = data[2] < 10 ? "  " : data[2] < 100 ? " " : "";
						((TextDisplay)findViewById(i == 0 ? R.id.val2 : i == 1 ? R.id.val3 : i == 2 ? R.id.val4 : R.id.val5))
								.setDisplayText(padding + String.valueOf(data[2]));
					}
				}catch(Exception ex){}
			}
			// Pads with a loaded XML node get every incoming message for their own routing.
			for(int i = 0; i < 4; i++){
				PadStore pad = getPad(i);
				if(pad != null && pad.getXMLNode() != null){
					routeIncoming(i, data);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(Message msg){
		try{
			msg.getData();
			int what = msg.what;
			// Only 33 and 8005, plus whats 0 to 8, reach processMessage; other handled codes
			// return here, and unknown ones are dropped.
			if(what != 33 && what != 8005){
				if(what == 8460){
					enableFreeMpe(true);
					return;
				}
				switch(what){
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						break;
					case 0x4000:
					case 0x4001:
						{
							stepValue(what == 0x4000 ? 1 : -1);
							// A copy is queued because the message being handled is still in use;
							// the delay falls from 500 ms by 25 per repeat and stops shrinking at
							// 100.
							Message repeater = Message.obtain(msg);

							if(repeatDelay > 100){
								repeatDelay -= 25;
							}
							handler.sendMessageDelayed(repeater, repeatDelay);
							return;
						}
					case 0x4002:
						{
							int editState = msg.getData().getInt("");
							if(editState > 0){
								getPad((editState >> 4) & 0xF).setPadValue((editState >> 8) & 0x3F, (byte)1);
							}
							return;
						}
					case 0x4003:
						((LaunchPad)getPad(1)).setToggled(prefs.getLong("kb_toggled_l", toggledDefaultL));
						return;
					default:
						return;
				}
			}
			processMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Applies to the active keybed (the lower one only when two keybeds exist) and stores the
	 * scale index and base note for it; a ScalePad also gets refreshed from the octave selector's
	 * note value, ten times that value as its second argument.
	 */
	protected void applyScale(int[] scale, int scaleIndex, int baseNote){
		try{
			if(keyboardCount != 1 && activeKeyboard != 0){
				lowerKeyboard.setActiveNotes(scale, baseNote);
				prefsEditor.putInt("kb_scale_1", scaleIndex);
				prefsEditor.putInt("", baseNote);
				prefsEditor.commit();
				if(prefs.getInt("kb_type_1", 0) == 1){
					int note = octaveSelector.getNoteValue(1);
					lowerKeyboard.updateScalePad(4, note * 10, note);
				}
			}else{
				upperKeyboard.setActiveNotes(scale, baseNote);
				prefsEditor.putInt("kb_scale_0", scaleIndex);
				prefsEditor.putInt("", baseNote);
				prefsEditor.commit();
				if(prefs.getInt("kb_type_0", 0) == 1){
					int note = octaveSelector.getNoteValue(0);
					upperKeyboard.updateScalePad(4, note * 10, note);
				}
			}
			if(parameterIndex == 5){
				updateParameterDisplay(scaleIndex);
			}else if(parameterIndex == 6){
				updateParameterDisplay(baseNote);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setParameter(int id, float a, float b, float c){
	}

	@Override
	public void setControl(int id, int chan, int val){
	}

	@Override
	public void setProgram(int id, int val){
	}

	/**
	 * Aftertouch from keybed id 0 uses mpeLowerZone and from keybed 1 mpeUpperZone: modes 0 and 1
	 * send polyphonic aftertouch, 2 and 3 channel pressure, and the odd modes invert pressure, so
	 * 100 in mode 1 is sent as 27.
	 */
	@Override
	public synchronized void onEvent(int id, int chan, int note, int pressure){
		if(prgChangeActive && note - upperKeyboard.getBaseNote() <= 11){
			return;
		}

		if(mpeLowerZone > 3){
			return;
		}
		int aftertouch = id == 0 ? mpeLowerZone : mpeUpperZone;

		if(aftertouch <= 1){
			// polyphonic aftertouch, inverted for mode 1
			noteBuffer[0] = (byte)(0xA0 | chan);
			noteBuffer[1] = (byte)note;
			noteBuffer[2] = (byte)(aftertouch != 0 ? 127 - pressure : pressure);
			try{
				sendBytes(noteBuffer);
			}catch(Exception ex){}
		}else if(aftertouch <= 3){
			// channel pressure, inverted for mode 3
			channelPressureBuffer[0] = (byte)(0xD0 | chan);
			channelPressureBuffer[1] = (byte)(aftertouch != 2 ? 127 - pressure : pressure);
			try{
				sendBytes(channelPressureBuffer);
			}catch(Exception ex){}
		}
	}

	/**
	 * Output path for the MPE generator, which was handed this activity as its sender; send
	 * failures are dropped.
	 */
	@Override
	public synchronized void send(byte[] data){
		try{
		sendBytes(data);
		}catch(Exception ex){}
	}

}
