package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.Logger;
import de.rennotro.android.widget.Button;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.ProToolsSurface;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiCallback;
import de.rennotro.nmj.MidiSupport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import de.rennotro.android.widget.DragHandle;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import org.xml.sax.SAXParseException;
import static de.rennotro.controlsurface.ViewIds.*;

/**The GUI for touchscreen based devices.*/
public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, MidiCallback {

	private int defaultMode = 2;
	/**
	 * Current navigation-cross mode, cycled 0, 1, 2 by the csf_navtog key; applyDefaultMidiConfig
	 * copies it from navCross before a relayout and restoreState writes it back afterwards.
	 */
	private int navMode = 2;
	

	/**
	 * Portrait layout index last applied by applyLayout (0 to 5, from the "portrait_layout"
	 * preference); findViewAt uses values 3, 4 and 5 to pick which extra views to hit-test first.
	 */
	private int 				bankMode;
	/**
	 * Read from the "sendMMC" preference in setValues. With 1, transport and locator keys also
	 * send MMC commands; with 2 and busy2 set, they send MMC only and skip the controller.
	 */
	private int 				jogMode;
	/**
	 * Index in nodeList of the map channel shown on strip 0; migrateSettings keeps it between 0
	 * and nodeList length minus 8.
	 */
	private int channelOffset;
	/**
	 * Press counter for csf_tdaw_alt when the "enc_iam" preference is 2 or more: the first press
	 * applies selection mode 2, the second applies 0 and then 16 and resets the counter to 0.
	 */
	private int pendingX;
	private int pendingY;
	private int[] pairBuffer = new int[2];
	private long 				lockStartMillis;
	/**
	 * Encoder V-Pot modes saved by applyDefaultMidiConfig and restored by restoreState, one per
	 * strip.
	 */
	private int[] savedVPotModes = new int[8];
	/**
	 * Value returned by channelStrip.enterAssignMode; -1 until the first call. When it is 8,
	 * restoreState passes currentChannel to the channel strip instead.
	 */
	private int channelFlags = -1;
	/**
	 * Bit sets of the remote state of each restorable button, one bit per button in faderValues
	 * order; buttons 0 to 31 go in the low long, the rest in the high long.
	 */
	private long				remoteStateLowBits, remoteStateHighBits;
	/**
	 * Same layout as the remote-state bits, but holding the blink state of buttons that report a
	 * state bit.
	 */
	private long				stateLowBits, stateHighBits;
	private String title;
	private String upperDisplayText, lowerDisplayText;
	private StringBuffer displayBuffer;
	
	protected Fader fader;
	private TextView labelViewA, labelViewB;
	private TextView timecodeView;
	private Typeface typeface;
	private TabletLEDPanel ledPanel;
	private TabletChannelStrip channelStrip;
	private TransportButton stopButton, playButton;
	private NodeList nodeList;
	/**
	 * While dawCreating is set, sendLevels drops meter updates; onToggle sets and clears it for
	 * some DAW types.
	 */
	private boolean displayDirty, dawCreating, layoutPending;
	private SideBar sideBar;
	private boolean testMode;
	private long lastEncoderPressTime;
	private boolean configChanging;
	/**
	 * Padding source: the centring code takes substrings of this run of spaces.
	 */
	private String blankLine = "                                                                        ";
	private Element mappingElement;
	/**
	 * Meter mode computed by onToggle; restoreState re-applies meter mode 3 to every strip when it
	 * is set.
	 */
	private boolean activeFlag;
	/**
	 * Bytes of the MIDI message being edited, loaded by loadMidiMapping from the element's midi
	 * attribute. adjustSelected may replace the array with one of a different length, and
	 * moveSelection and selectControl read that length.
	 */
	private byte[] midiBytes;
	private boolean vPotTouchFlag;
	private boolean testStop;
	/**
	 * Control currently selected for mapping edits; set by attachTouchComponent and cleared when
	 * edit mode is left or learning starts.
	 */
	private MultitouchComponent editComponent;
	private boolean dialogOpen;
	/**
	 * Strip whose map node holds mappingElement; edit paths re-set this strip's node after a
	 * change.
	 */
	private int selectedChannel;
	/**
	 * Index of the highlighted edit field, 0 to 5: 0 MIDI channel, 1 message type, 2 and 3 data
	 * bytes, 4 invert or title, 5 pitch-wheel, invert or button mode. The highlight sits on strip
	 * activeChannel % 4, row activeChannel / 4.
	 */
	private int activeChannel;
	
	/**
	 * Full-scale value of the master fader mapping: 127 by default, or the value in the map's
	 * master message (up to 16383 for pitch bend).
	 */
	private int maxValue = 127;
	private int unit, base;
	private int[][] grid = new int[6][2];
	/**
	 * Per pointer id, the view that captured that pointer during a gesture. There are 12 slots, so
	 * a pointer id of 12 or more throws, and the outer catch in dispatchTouchEvent absorbs it.
	 */
	private View[] channelViews = new View[12];

	/**
	 * Ids of all TextView and TextDisplay children of the current layout, filled by applyLayout
	 * and hit-tested by findViewAt.
	 */
	private int[] channelValues;
	private int[] savedChannelValues;
	/**
	 * Master-fader message from the MIDI map; the fader listener rewrites its data bytes in place
	 * before each send, and handleMidi2 matches incoming messages against it.
	 */
	private byte[] lastMessage;
	/**
	 * The eight channel strips, re-bound from the current layout by every applyLayout.
	 */
	protected ControlSurfaceChannel[] channels = new ControlSurfaceChannel[8];
	private int[] channelIds = new int[] {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
	/**
	 * Arm, solo, mute, slider and assign views of the portrait channel strip; findViewAt tests
	 * them only while paused.
	 */
	private int[] transportViewIds = new int[] {ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign};
	private int[] lockedChannels = new int[4];
	/**
	 * Bundle keys for posted text: indices 0 and 1 are the upper and lower strip rows, 2 is the
	 * status text (also used for track names) and 3 carries a channel-label index.
	 */
	String[] displayNames = new String[]{"display_1", "display_2", "display_3", "display_4"};
	
	/**
	 * Last timecode text minus its final character, kept by onTimecode on devices where
	 * DeviceUtils.isSpecialCode(introFlags) holds.
	 */
	String defaultLabel = "x";
	private boolean playing, blinkState;
	private int[] sabs = new int[2];
	/**
	 * Message code for timecode updates; MessageHandler case 4 writes the text into timecodeView.
	 */
	final static int TOGGLE_DISPLAYS = 4;
	private int[] screenLocation = new int[2];
	private int currentChannel;
	/**
	 * Ids of the ImageButton children of the current layout, found by class in applyLayout.
	 */
	private int[] mappedKeys;
	/**
	 * Per MIDI channel, packed NRPN/RPN state built by sendRawBytes: bits 0-6 and 7-13 hold the
	 * parameter number (CC 98/100 and 99/101), bits 16-22 the data LSB (CC 38) and bits 23-29 the
	 * data MSB (CC 6), so value >> 16 is the 14-bit data.
	 */
	private int[] colorIndices = new int[16];

	/**
	 * Alternates on each record press in MMC mode, choosing which of two commands is sent.
	 */
	private boolean recordToggle;
	private boolean learnReceived;
	/**
	 * Master-fader position in DAW mode, saved while the fader is taken over by the MIDI map and
	 * put back when capture ends.
	 */
	private int lastValue;
	/**
	 * Master-fader position in map mode, saved when capture ends and restored when the map takes
	 * the fader again.
	 */
	private int faderBackup;
	private boolean timecodeFrozen;
	private String emptyString = blankLine;
	/**
	 * Message code for meter levels; MessageHandler skips registerActivity for it.
	 */
	final static int LEVEL_UPDATE = 5;
	/**
	 * Message code for function keys; MessageHandler case 6 lets the profile handle them first.
	 */
	final static int FUNCTION_KEY = 6;
	private int editChannel;
    private boolean skipInitializer;
	
	/**
	 * First message caught while learning (assignment mode 3), with its data bytes raised to full
	 * scale.
	 */
	private byte[] learnedMessage;
	/**
	 * Copy of nodeList taken by sendRawBytes so routeControlValue can walk every map channel.
	 */
	private NodeList ml;
	
	/**
	 * learnCaptured keeps the learn path to one message per arming; setEditMode(3) clears it.
	 */
	private boolean firstFlag, secondFlag, learnCaptured, dialog_open;
	/**
	 * Same element as mappingElement; the title dialog and learn capture write to it.
	 */
	private Element current;
	/**
	 * One {key, value} pair per transport key 500 to 505; onTransportChange puts the matching row
	 * into the Bundle itself.
	 */
	private int[][] transportStates = new int[6][2];
	/**
	 * Message code for channel-state changes posted by onChannelState.
	 */
	final static int INIT_CHANNELS = 0;
	
	/**
	 * X position of the ACTION_DOWN that handleSplitSwipe compares against on ACTION_UP.
	 */
	private int pX;

	/**
	 * Steps the highlighted field (activeChannel) of the edited message by direction, +1 or -1, or
	 * 0 to re-trigger field 4. Each branch rewrites midiBytes or the map element's attributes,
	 * then the shared tail saves midiBytes as the hex midi attribute, hands the strip its node
	 * again and re-highlights the field.
	 */
	private void adjustSelected(int direction) {
		int index;
		// Field 0 is the MIDI channel in the low nibble of the status byte, wrapping over 0 to 15;
		// for example channel nibble 15 plus 1 becomes 0, and the high nibble is kept.
		if(activeChannel == 0) {
			index = (midiBytes[0]&0xf) + direction;
			if(index < 0) index = 0xf;
			else if(index > 0xf) index = 0;
			midiBytes[0] = (byte) ((midiBytes[0]&0xf0) | index);
		} 
			
		else if(activeChannel == 1) {
			// Field 1 is the message type, taken from the status high nibble (9 to 14). A CC of 9
			// bytes or more counts as 15 when byte 1 is 99 and as 16 otherwise.
			index = (midiBytes[0]&0xf0)>>4;
			if(index == 0xb && midiBytes.length >= 9) {
				index = midiBytes[1] == 99 ? 15 : 16;
			}
			
			// 9 to 14 are status nibbles, 15 and 16 stand for NRPN and RPN
			index += direction;
			// Buttons cycle types 9 to 14, so they cannot pick NRPN or RPN; faders and encoders
			// cycle 10 to 16, so they cannot pick note-on. For example, a button at pitch bend
			// (14) stepped +1 gives 15, which wraps to 9.
			int b = editComponent instanceof Button ? 9 : 10;
			int b2 = editComponent instanceof Button ? 14 : 16;
			if(index < b) index = b2;
			else if(index > b2) index = b;
			
			int channel = midiBytes[0]&0xf;
			// Each type gets a fresh template that keeps the current MIDI channel. Lengths become
			// 2, 3 or 13 bytes, which changes which data fields moveSelection lets the user reach.
			switch(index) {
			case 9:
				midiBytes = new byte[] {(byte) (0x90 | channel), 36, 127};
				break;
			case 10:
				midiBytes = new byte[] {(byte) (0xa0 | channel), 36, 127};
				break;
			case 11:
				midiBytes = new byte[] {(byte) (0xb0 | channel), 7, 127};
				break;
			case 12:
				midiBytes = new byte[] {(byte) (0xc0 | channel), 0};
				break;
			case 13:
				midiBytes = new byte[] {(byte) (0xd0 | channel), 0};
				break;
			case 14:
				midiBytes = new byte[] {(byte) (0xe0 | channel), 127, 127};
				break;	
			case 15:
				// CC 99 and 98 carry the parameter number, CC 6 and 38 the value, and the closing
				// 99/98 pair with 127 selects the null parameter. The RPN template below uses 101
				// and 100 the same way.
				midiBytes = new byte[] {(byte) (0xb0 | channel), 99, 0, 98, 0, 6, 127, 38, 127, 99, 127, 98, 127};
				break;
			case 16:
				midiBytes = new byte[] {(byte) (0xb0 | channel), 101, 0, 100, 0, 6, 127, 38, 127, 101, 127, 100, 127};
				break;
			default:
				break;
			}
		}
			
		else if(activeChannel < 4) {
			// For a 9-byte or longer CC (NRPN or RPN), field 2 edits byte 2 (parameter MSB) and
			// field 3 edits byte 4 (parameter LSB). Plain messages edit byte activeChannel - 1, so
			// field 2 is data byte 1. Values go through DeviceUtils.wrapIndex with bounds 0 and
			// 0x7f.
			if((midiBytes[0]&0xf0) == 0xb0 && midiBytes.length >= 9) {
				if(activeChannel == 2) midiBytes[2] = (byte) DeviceUtils.wrapIndex(midiBytes[2]+direction, 0, 0x7f, true);
				else if(activeChannel == 3) midiBytes[4] = (byte) DeviceUtils.wrapIndex(midiBytes[4]+direction, 0, 0x7f, true);
			}
			else midiBytes[activeChannel-1] = (byte) DeviceUtils.wrapIndex(midiBytes[activeChannel-1]+direction, 0, 0x7f, true);
		}
		
		else if(activeChannel == 4) {
			boolean inv;
			// For a fader, field 4 flips the "inv" attribute and saves at once; direction only
			// decides that something changed, not which way.
			if(editComponent instanceof Fader) {
				inv = !(MidiMapIO.getBooleanAttribute(mappingElement, "inv"));
				mappingElement.setAttribute("inv", String.valueOf(inv));
				mappingElement.setAttribute("midi", DeviceUtils.toHexString(midiBytes, ",", true));
				
				// Every edit path hands the strip its own node again after changing the element,
				// so the strip re-reads the mapping before the display is redrawn.
				channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
				updateChannelDisplay();
				return;
			}
				
			else {
				// dialogOpen stops a second title dialog from stacking; OK, Cancel, back-out and
				// the Enter key each clear it.
				if(dialogOpen) return;
				dialogOpen = true;
				LinearLayout ll = new LinearLayout(appContext);
				final EditText et = new EditText(appContext);
				et.setText(mappingElement.getAttribute("title"));
				et.setMaxLines(1);
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins((int) (20*scale), (int) (16*scale), (int) (20*scale), (int) (16*scale));	
				ll.addView(et, lp);
				// OK writes the text as the element's title, refreshes the strip and display, and
				// restores the field highlight the dialog took away.
				final AlertDialog ad = new AlertDialog.Builder(appContext).setTitle("Button Title").setView(ll).
						setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mappingElement.setAttribute("title", et.getText().toString());
						dialogOpen = false;
						channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
						updateChannelDisplay();
						channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogOpen = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialogOpen = false;
					}
				}).show();
				// Enter in the one-line field commits the same way as OK and dismisses the dialog
				// itself.
				et.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							ad.dismiss();
							mappingElement.setAttribute("title", et.getText().toString());
							dialogOpen = false;
							channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
							updateChannelDisplay();
							channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
							return true;
						}
					return(false);
					}
				});
				return;
			}
		}
		
		else if(activeChannel == 5) {
			// Field 5 on a fader flips "pwe" and moves the fader to half its maximum when it is
			// on, or to 0 when it is off, so the centre position shows.
			if((editComponent) instanceof Fader) {
				boolean pwe = !(MidiMapIO.getBooleanAttribute(mappingElement, "pwe"));
				mappingElement.setAttribute("pwe", String.valueOf(pwe));
				((Fader) editComponent).setValue(pwe ? ((Fader) editComponent).getMaximum()/2 : 0);
				updateChannelDisplay();
				return;
			}
			else if(editComponent instanceof Encoder) {
				// On an encoder, field 5 flips "inv"; unlike field 4, it falls through to the
				// shared save below.
				boolean inv = !(MidiMapIO.getBooleanAttribute(mappingElement, "inv"));
				mappingElement.setAttribute("inv", String.valueOf(inv));
			}
				
			else {
				// For buttons, field 5 cycles the "mode" attribute over 0 to 2; a missing or
				// unparsable value counts as 0 before stepping, so stepping -1 from it gives 2.
				index = 0;
				try {
					index = Integer.parseInt(mappingElement.getAttribute("mode"));
				} catch(Exception e) {}
				index += direction;
				if(index < 0) index = 2;
				else if(index > 2) index = 0;
				mappingElement.setAttribute("mode", String.valueOf(index));
			}
		} 
		
		// Shared tail for fields 0 to 3 and the field-5 encoder and button cases: midiBytes is
		// saved as comma-separated hex in the midi attribute.
		mappingElement.setAttribute("midi", DeviceUtils.toHexString(midiBytes, ",", true));
		channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
		updateChannelDisplay();
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
	}

	/**
	 * Draws a strip index with Math.round(random*7), so 0 and 7 come up half as often as 1 to 6,
	 * and draws again whenever the result is already in lockedChannels.
	 */
	private int pickRandomSlot(int slot) {
		int i = (int) Math.round(Math.random()*7.0);
		for(int j = 0; j < 4; j++) if(lockedChannels[j] == i) return(pickRandomSlot(slot));
		return(i);
	}

	/**
	 * Moves the edit highlight by direction: it clears the old field's highlight, steps, skips
	 * fields the message does not have, then wraps and highlights the new field.
	 */
	private void moveSelection(int direction) {
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 0);
		activeChannel = activeChannel+direction;
		// Data fields past the end of a short message (for example a 2-byte program change) are
		// skipped, and the selection goes on to field 4, or back to the last data field.
		if(activeChannel < 4 && activeChannel > midiBytes.length) activeChannel = direction > 0 ? 4 : midiBytes.length;
		// Last reachable field: 3 for an encoder whose element id is "1" (no title or mode
		// fields), otherwise 5. Stepping below 0 wraps to it, and stepping past it wraps to 0.
		int l = editComponent instanceof Fader ? 5 : (editComponent instanceof Encoder && mappingElement.getAttribute("id").equals("1") ? 3 : 5);
		if(activeChannel < 0) activeChannel = l;
		else if(activeChannel > l) activeChannel = 0;
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
	}

	/**
	 * Jumps straight to a field when its text on a strip is tapped. It returns false, leaving the
	 * highlight unchanged, when the field is past the control's last field or is a data field the
	 * message does not have.
	 */
	private boolean selectControl(int control) {
		if(control > ((editComponent instanceof Fader) ? 5 : (editComponent instanceof Encoder && mappingElement.getAttribute("id").equals("1") ? 3 : 5))) return(false);
		if(control < 4 && control > midiBytes.length) return(false);
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 0);
		activeChannel = control;
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
		// Selecting field 4 on a non-fader runs adjustSelected(0), which opens the title dialog
		// directly.
		if(activeChannel == 4 && !(editComponent instanceof Fader)) adjustSelected(0);
		return(true);
	}

	/**
	 * Default for the "show_bank_switches" preference on first start: true when the long side of
	 * the display is at most 1.6 times the short side, or when the low byte of introFlags is one
	 * of the listed layout codes.
	 */
	private boolean showErrorDialog() {
		final Resources r = appContext.getResources();
		final int x = r.getDisplayMetrics().widthPixels;
		final int y = r.getDisplayMetrics().heightPixels;
		float ratio = (float) (Math.max(x, y)/(float) Math.min(x, y));
		return(ratio <= 1.6 || (introFlags&0xff) == 4 || (introFlags&0xff) == 17 || (introFlags&0xff) == 20 || (introFlags&0xff) == 26 || (introFlags&0xff) == 25);
	}

	/**
	 * Until 20 minutes after its first call, it only re-posts message 65585, which calls it again,
	 * for the remaining time. After that it re-enables the strips in the first three
	 * lockedChannels slots and disables three strips chosen by pickRandomSlot.
	 */
	private void closeActivity() {
		if(lockStartMillis == 0) lockStartMillis = System.currentTimeMillis();
		if((System.currentTimeMillis()-lockStartMillis) < (1000*60*20)) {
			try {
				uiHandler.removeMessages(65585); 
				Message msg = Message.obtain(); 
				msg.what = 65585; 
				uiHandler.sendMessageDelayed(msg, (long) ((1000*60*20) - (System.currentTimeMillis()-lockStartMillis))); 
				return;
			} catch (Exception e) {e.printStackTrace();}
		}
		for(int i = 0; i < 3; i++) {
			if(lockedChannels[i] != -1) ((ControlSurfaceChannel) findViewById(channelIds[lockedChannels[i]])).setEnabled(true);
			lockedChannels[i] = -1;
		}
		for(int i = 0; i < 3; i++) {
			lockedChannels[i] = pickRandomSlot(i);
			((ControlSurfaceChannel) findViewById(channelIds[lockedChannels[i]])).setEnabled(false);
		}
	}

	/**
	 * Snapshots surface state before a relayout (onConfigurationChanged calls it just before
	 * applyLayout): timecode and status texts, two button values per strip for DAW type 3, encoder
	 * modes, per-button state bits and the nav-cross mode. restoreState reads them back after the
	 * new views exist.
	 */
	private void applyDefaultMidiConfig() {
		if(timecodeView == null) return;
		// Clears the bit sets first, because the bits are only ever ORed in.
		remoteStateLowBits = remoteStateHighBits = stateLowBits = stateHighBits = 0;
		versionLabel = timecodeView.getText();
		nullLabel = statusText.getText();
		
		if(dawProfile != null && dawProfile.getDawType() == 3) {
			// Two slots per strip, holding button values 0 and 3, for 8 strips in a 16-element
			// array.
			if(savedChannelValues == null) savedChannelValues = new int[16];
			for(int i = 0; i < channels.length; i++) {
				savedChannelValues[2*i] = channels[i].getButtonValue(0);
				savedChannelValues[2*i+1] = channels[i].getButtonValue(3);
			}
		}
		if(encoders[0] != null) for(int i = 0; i < encoders.length; i++) {
			savedVPotModes[i] = encoders[i].getVPotMode();
		}
		// Paging buttons and transport buttons are skipped. Counter a only advances for buttons
		// found in the layout, and restoreState applies the same filters in the same order, so bit
		// a stays tied to the same button.
		for(int i = 0, a = 0; i < faderValues.length; i++) {
			if(faderValues[i] != ViewIds.csf_fu && faderValues[i] != ViewIds.csf_fd && faderValues[i] != ViewIds.csf_b_up && faderValues[i] != ViewIds.csf_b_down 
					&& faderValues[i] != ViewIds.csf_p_up && faderValues[i] != ViewIds.csf_p_down ) {
				if(faderValues[i] != ViewIds.csf_rew && faderValues[i] != ViewIds.csf_rec && faderValues[i] != ViewIds.csf_stop 
						&& faderValues[i] != ViewIds.csf_play && faderValues[i] != ViewIds.csf_ffwd) {
					try {
						TitledButton button = (TitledButton) findViewById(faderValues[i]);
						if(button != null) {
							int remoteState = button.getRemoteState();
							// Buttons 0 to 31 fill the low long and later ones the high long, with
							// bit a - 32.
							if(a < 32) {
								remoteStateLowBits |= (remoteState << a); 
								if(button.hasStateBit()) stateLowBits |= (button.getState() << a);
							}
							else {
								remoteStateHighBits |= (remoteState << (a-32)); 
								if(button.hasStateBit()) stateHighBits |= (button.getState() << (a-32));
							}
							a++;
						}
					} catch (Exception e) {e.printStackTrace();}
				}
			} 
		}
		if(navCross != null) navMode = navCross.getMode();
	}

	/**
	 * Re-titles every button listed in faderValues from dawProfile.getControlName and sets its
	 * group. In portrait (paused), csf_fd and csf_fu keep their titles, and labels containing
	 * "Bank" or "Page" are skipped unless bankMode is 4. Missing views and names are silently
	 * skipped.
	 */
	private void upgradeXml() {
		if(dawProfile == null) return;
		String label = null;
		for(int i = 0; i < faderValues.length; i++) {
			try {
				label = dawProfile.getControlName(faderValues[i]);
				if(label == null) continue;
				if(!paused || (faderValues[i] != ViewIds.csf_fd && faderValues[i] != ViewIds.csf_fu && ((bankMode == 4 || 
						(label.indexOf("Bank") == -1 && label.indexOf("Page") == -1))))) {
					((TitledButton) findViewById(faderValues[i])).setTitle(null);
					((TitledButton) findViewById(faderValues[i])).setTitle(label.toUpperCase());
					((TitledButton) findViewById(faderValues[i])).setGroup(dawProfile.getControlGroupFor(faderValues[i]));
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Reverses applyDefaultMidiConfig on the freshly laid-out views, then re-applies displays,
	 * meters, connection indicators and the portrait assign state. It expects
	 * applyDefaultMidiConfig to have run first; for DAW type 3 it reads savedChannelValues.
	 */
	private void restoreState() {
		if(timecodeView == null) return;
		int state, rState;
		
		if(dawProfile != null && dawProfile.getDawType() == 3) {
			for(int i = 0; i < channels.length; i++) {
				channels[i].setButtonState(0, savedChannelValues[2*i]);
				channels[i].setButtonState(3, savedChannelValues[(2*i)+1]);
			}
		}
		
		for(int i = 0, a = 0; i < faderValues.length; i++) {
			if(faderValues[i] != ViewIds.csf_fu && faderValues[i] != ViewIds.csf_fd  && faderValues[i] != ViewIds.csf_b_up  && faderValues[i] != ViewIds.csf_b_down 
					&&  faderValues[i] != ViewIds.csf_p_up  && faderValues[i] != ViewIds.csf_p_down ) {
				if(faderValues[i] != ViewIds.csf_rew && faderValues[i] != ViewIds.csf_rec && faderValues[i] != ViewIds.csf_stop 
						&& faderValues[i] != ViewIds.csf_play && faderValues[i] != ViewIds.csf_ffwd) {
					try {
						// Reads bit a from the low or high long, mirroring how
						// applyDefaultMidiConfig stored it; the counter only advances for buttons
						// that exist, so the bits line up with the same buttons.
						rState = a < 32 ? (remoteStateLowBits & (1 << (a))) != 0 ? 1 :  0 : (remoteStateHighBits & (1 << (a-32))) != 0 ? 1 :  0;
						state = a < 32 ? (stateLowBits & (1 << (a))) == 0 ? 0 : 1 :  (stateHighBits & (1 << (a-32))) == 0 ? 0 : 1;
						TitledButton button = (TitledButton) findViewById(faderValues[i]);
						if(button != null) {
							// The remote bit becomes the button state, and a set state bit starts
							// it blinking.
							button.applyState(rState != 0 ? 1 : 0, -1);
							if(state != 0) button.blink();
							// For DAW type 3, an active send, plugin or replace button also
							// restores the profile's button labels for that group.
							if(dawProfile != null && dawProfile.getDawType() == 3 && rState != 0) {
								if(button.getId() == ViewIds.csf_send) ((ProToolsSurface) dawProfile).updateButtonLabels(0, 1);
								else if(button.getId() == ViewIds.csf_plugin) ((ProToolsSurface) dawProfile).updateButtonLabels(1, 1);
								else if(button.getId() == ViewIds.csf_replace) ((ProToolsSurface) dawProfile).updateButtonLabels(2, 1);
							}
							a++;
						}
					} catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		
		if(encoders[0] != null) for(int i = 0; i < encoders.length; i++) {
			encoders[i].setModeFlags2(savedVPotModes[i], true);
		}
		
		timecodeView.setText(versionLabel);
		statusText.setText(nullLabel);
		if(navCross != null) navCross.setMode(navMode);
		// During a configuration change in edit mode, the strip texts belong to the edit prompts,
		// so DAW display text is not written back over them.
		if(configChanging && assignmentTarget != -1) return;
		showDisplayTextDelayed(ViewIds.upperDisplay, (CharSequence) (bypassed ? ObjectTunnel.getDisplayText(0, -1) : ObjectTunnel.getDisplayText(0)), 0);
		showDisplayTextDelayed(ViewIds.lowerDisplay, (CharSequence) (bypassed ? ObjectTunnel.getDisplayText(1, -1) : ObjectTunnel.getDisplayText(1)), 0);
		
		if(activeFlag) for(int i = 0; i < channels.length; i++) channels[i].setMeterMode(true, 3);
		try {
			// When bit 0x10000 is set in a port value, the indicator shows 32 or 0 from
			// connectedMask (bits 0-1 for indicator 0, bits 2-3 for indicator 1); otherwise
			// MidiSupport converts the port value to a level.
			if((midiInPort2&0x10000) != 0) ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(0, (portManager.connectedMask&3) != 0 ? 32 : 0);
			else ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(0, MidiSupport.toIndicatorLevel(midiInPort2));
			if((auxSession&0x10000) != 0) ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(1, (portManager.connectedMask&0xc) != 0 ? 32 : 0);
			else ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(1, MidiSupport.toIndicatorLevel(auxSession));
		} catch(Exception e) {}
		
		// In portrait layouts 1 and 2, the channel strip is pointed back at its channel
		// (currentChannel when channelFlags is 8) and its assign mode is re-entered.
		if(paused && (bankMode == 1 || bankMode == 2)) {
			if(channelFlags != -1 && channelStrip != null) channelStrip.updateChannel(channelFlags == 8 ? currentChannel : 
				channelFlags, 8, 1);
			setRecovering(hidden, inverted);
		}
	}

	
	
	/**
	 * Routes every touch itself instead of using normal view dispatch: while the intro shows it
	 * only pages slides, otherwise each pointer goes to the view that captured it or to the view
	 * found under it. It always returns true, so the framework never dispatches on its own.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
		/* swallow while the intro is showing*/
		if (firstRun) {
			try {
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					ViewFlipper vF = (ViewFlipper)findViewById(intro_flipper);
					uiHandler.removeMessages(8480);
					// On the last slide, the touch is passed to that slide; if a child takes it,
					// the help page opens in a browser. Either way the intro ends.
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
						// Other slides advance on touch and re-arm the 12.5-second auto-advance
						// that MessageHandler case 8480 carries out.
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
		if (getRotationDegrees() != 3 && (cutOff[0] != 0 || cutOff[1] != 0))
			ev.offsetLocation(cutOff[0] > 0 ? cutOff[0] : 0, cutOff[1] > 0 ? cutOff[1] : 0);
					
		int singleEdit = -1;
		// Pointer-up or edge events first release whatever view captured the pointer: that view
		// gets the final event and its slot is cleared.
		if (TouchUtils.isPointerUp(ev, -1) || ev.getEdgeFlags() != 0) {
			dragPoint.set((int)ev.getX(), (int)ev.getY());
		// singleEdit becomes the index of the pointer that went up, taken from bits 8 to 15 of the
		// action.
		if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)
			singleEdit = ((ev.getAction() >> 8) & 0xff);

			for (int i = 0; i < ev.getPointerCount(); i++) {
				int id = ev.getPointerId(i);
				// The first captured view matching the lifted pointer gets the event and the
				// method returns at once, so other pointers are not processed for this event.
				if ((singleEdit < 0 || i == singleEdit) && channelViews[id] != null) {	
					if (channelViews[id] instanceof MultitouchComponent)
						((MultitouchComponent)channelViews[id]).accept(ev, i);
					else if (channelViews[id] instanceof ControlSurfaceChannel)
						((ControlSurfaceChannel)channelViews[id]).handlePointer(ev, i);
					channelViews[id] = null;
					return true;
				}
			}
			// With no single lifted pointer (for example a final ACTION_UP with no captured view),
			// every capture is dropped.
			if (singleEdit < 0)
				releaseChannelViews(ev);
		}
		// apc is the index of the pointer the action refers to; for plain DOWN, UP and MOVE it is
		// 0.
		int apc = ((ev.getAction() >> 8) & 0xff);
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (singleEdit != -1 && i != singleEdit)
				continue;
			// On MOVE every pointer is processed; on other actions only the acting pointer is.
			if (action == MotionEvent.ACTION_MOVE || i == apc) {		
				int pointerId = ev.getPointerId(i);
				// A captured view keeps getting its pointer's events even after the finger leaves
				// its bounds, which is what lets faders and drags work.
				if (channelViews[pointerId] != null && (apc == 0 || apc == i)) {
					if (channelViews[pointerId] instanceof MultitouchComponent)
						((MultitouchComponent)channelViews[pointerId]).accept(ev, i);
					else if (channelViews[pointerId] instanceof ControlSurfaceChannel)
						((ControlSurfaceChannel)channelViews[pointerId]).handlePointer(ev, i);
				} else {
					// With no capture, the pointer is hit-tested; only visible views count.
					View v = findViewAt(ev.getX(i), ev.getY(i), ev);
					if (v != null && v.getVisibility() == View.VISIBLE) {
						// A strip captures the pointer when handlePointer accepts it; if it
						// refuses, this pointer is skipped.
						if (v instanceof ControlSurfaceChannel) {
							if (((ControlSurfaceChannel)v).handlePointer(ev, i)) {
								channelViews[pointerId] = (ControlSurfaceChannel)v;
							} else continue;
						}
						// Faders and nav crosses capture the pointer only when they accept the
						// event.
						if (v instanceof Fader) {
							if (((Fader)v).accept(ev, i))
								channelViews[pointerId] = (Fader)v;
						} else if (v instanceof NavCross) {
							if (((NavCross)v).accept(ev, i))
								channelViews[pointerId] = (NavCross)v;
						} else if (v instanceof android.widget.ImageButton) {
							android.widget.ImageButton bt = (android.widget.ImageButton)v;
							if (action == MotionEvent.ACTION_MOVE) 
								continue;
							// upDown is 1 for a down edge, 0 for an up edge and -1 for anything
							// else.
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
								// Buttons that do not track moves capture on down and release on
								// up, so a later move off the button does not reach other views.
								if (!bt.tracksMoves()) {
									if (upDown == 1)
										channelViews[pointerId] = v;
									else if (channelViews[pointerId] != null
											&& channelViews[pointerId].equals(v))
										channelViews[pointerId] = null;
								}
								// A titled button that refuses the event is treated as a swipe on
								// the surface.
								if (!((TitledButton)v).accept(ev, i))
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
							// Transport buttons always capture between their down and up edges and
							// receive both.
							if (upDown >= 0) {
								if (upDown == 1)
									channelViews[pointerId] = v;
								else if (channelViews[pointerId] != null
										&& channelViews[pointerId].equals(v))
									channelViews[pointerId] = null;
								((TransportButton)v).accept(ev, i);
							}
						} else if (v instanceof TextView) {
							if (action == MotionEvent.ACTION_MOVE) 
								continue;
							// Text views get down and up edges through handleTouch; the action >
							// ACTION_MOVE test limits the pointer checks to multi-pointer actions.
							if (action == MotionEvent.ACTION_DOWN || (action > MotionEvent.ACTION_MOVE  &&
									(action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) 
								handleTouch(v.getId(), ev, i, true);
							else if (action == MotionEvent.ACTION_UP || (action > MotionEvent.ACTION_MOVE  &&
									(action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP))
								handleTouch(v.getId(), ev, i, false);
						} else if (v instanceof LinearLayout) {
							// The csf_tp panel takes horizontal swipes to page the split flipper;
							// other linear layouts act as keys through handleControlKey.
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
							// A drag handle is given the control strip as its target and captures
							// the pointer until up.
							if (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
								((DragHandle)v).setDragTarget(findViewById(ctrlStrip));
								channelViews[pointerId] = v;
							} else if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
								if (channelViews[pointerId] != null 
										&& channelViews[pointerId].equals(v))
									channelViews[pointerId] = null;
							}
							((DragHandle)v).accept(ev, i);
						} else if (v instanceof SideBar) {
							((SideBar)v).handleTouch(ev, i);
						} else if (v instanceof RelativeLayout) {
							// On the split pager, a touch that is not a page swipe becomes an
							// ordinary surface swipe, anchored at its down position.
							if (v.getId() == split_pager && !handleSplitSwipe(v, ev, i)) {
								if (action == MotionEvent.ACTION_DOWN)
									anchorPoint.set((int)ev.getX(), (int)ev.getY());
								handleSwipe(TouchUtils.getTouchState(ev, i), ev, i);
							}
						}
					} else {
						// A touch over no view becomes a surface swipe; ACTION_DOWN sets
						// anchorPoint so handleSwipe can measure from it.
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
	
	/**
	 * Leaves map mode when a gated feature is withdrawn (MessageHandler case 8450): it sets bit
	 * 0x10 in featureFlags first, so a later setCapturing(true) refuses, then exits edit mode,
	 * stops capturing, resets the shift button and shows a notice.
	 */
	protected void saveMidiPrefs() {
		ObjectTunnel.featureFlags |= 0x10;
		if (!bypassed) return;
		if (assignmentTarget != -1)
			setEditMode(-1);
		setCapturing(false);
		busy2 = false;
		try {
			((TitledButton) findViewById(csf_tdaw_shift)).applyState(0, -1);
			showDisabledDialog("MIDI Mode");
			this.closeActivity();
		} catch (Exception e) {}
	}
    
   /**
    * Rebuilds the layout on rotation and similar changes without losing state: it snapshots state,
    * drops cached views, lays out again, re-enters capture and any edit mode, then restores.
    * configChanging stays set throughout, so MessageHandler drops messages meanwhile.
    */
   @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		DeviceUtils.logIfVerbose(1, ">>> onConfigurationChanged " + newConfig);
		try {
			configChanging = true;
			if (bypassed && channels != null) {
				for (int i = 0; i < channels.length; i++) {
					try {
						// In map mode the strips are first set inactive so they stop sending
						// during the rebuild.
						channels[i].setChannelActive(2, false);
					} catch (Exception e) {}
				}
			}
			// The cached buttons, skin and channel strip belong to the old layout; with them null,
			// the handler and applyLayout look them up again in the new one.
			playButton = null;
			stopButton = null;
			applyDefaultMidiConfig();
			skin = null;
			channelStrip = null;
 
			applyLayout(false);
			try {	
				setCapturing(bypassed);
				if (assignmentTarget != -1) {
					setEditMode(assignmentTarget);
					loadMidiMapping(mappingElement);
					// The element id says which control was being edited: 0 and 1 the encoder, 2
					// to 6 arm, solo, mute, select and slider. These match the ctrl numbers
					// attachTouchComponent uses.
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
		// Cleared after restoreState and the immersive-mode call, so handler messages flow again.
		configChanging = false;
	}
	
    /* -------------------------------- Android app life cycle (except onResume)---------------------------------------*/

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before super.onCreate and setContentView, because Android
		// only allows window features to be requested before content exists.
		try { requestWindowFeature(Window.FEATURE_NO_TITLE);} catch (Exception e) {}

    	super.onCreate(savedInstanceState);

		mode = -1;	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		appContext = this;
		try {
			String sIT = getIntent().toString();
			// The asset set to copy is chosen by a substring of the launching intent's text and by
			// the isFree flag.
			copyAssets(sIT.indexOf("tdawb") == -1 ? (ObjectTunnel.isFree ? "tdf" : "tdaw") : "tdawb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The handler exists before applyLayout, because applyLayout's sendLevels call returns
		// without effect while uiHandler is null.
		uiHandler = new MessageHandler();
		typeface = ObjectTunnel.loadTypeface(appContext, 2);
    	
    	// Every button id the surface manages. Listeners, titles and hit-testing walk this array,
    	// and its order fixes the bit positions used by applyDefaultMidiConfig and restoreState.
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
			// Only the first start writes a default, so a value set by the user is never
			// overwritten.
			if (!prefs.contains("show_bank_switches"))
				setBooleanPref("show_bank_switches", showErrorDialog());
		} catch (Exception e) {}

			// Prepares nine buffers, the last one 768 wide and the rest 512; the first failure
			// stops the loop.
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
		    	ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(appResources,  DrawableIds.csf_record_0,  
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
			// Centres the title across the 56 characters of the eight strip rows; for example, a
			// 16-character title gets (56 - 16) / 2 = 20 leading spaces.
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
		

		
		// Starts connection setup at once when the autoConnect flag is set.
		if (autoConnect)
			startSetup();
		
		try {
			Message msg = Message.obtain();
			msg.what = 65584;
			DeviceUtils.logIfVerbose(1, "schedule power mode change");
			// One second after start, message 65584 reads the "power_management" preference and
			// applies it through setPowerMode.
			uiHandler.sendMessageDelayed(msg, 1000);
		} catch (Exception e) {}
		
		// When isFree is set and not on a first start, about 76 starts in 100 (millisecond residue
		// 0 to 75) schedule message 8448, the demo dialog, ten minutes later.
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
		// Strips stop sending while paused, and in map mode are also set inactive; the first
		// failure stops the loop.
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
			// A changed "or_lock" preference means the orientation lock changed, so the skin is
			// dropped and the layout rebuilt before the new value is stored.
			if (cMidiInPort != Integer.valueOf(prefs.getString("or_lock", "0"))) {
				skin = null;
				applyLayout(false);
				cMidiInPort = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// showSwitches means the screen is landscape with width/height below 1.5, where the
			// bank switches are a view inside the layout that can be shown or hidden.
			boolean showSwitches = false;
			if (!paused && (((float)appContext.getResources().getDisplayMetrics().widthPixels)/
					appContext.getResources().getDisplayMetrics().heightPixels < 1.5f))
				showSwitches = true;
			// Rebuilds the layout when the bank switches do not match the preference: on wider
			// screens the switches only exist in some layouts, so their presence is checked; on
			// squarer ones their visibility is checked.
			if (!paused && ((!showSwitches && (prefs.getBoolean("show_bank_switches", false) 
					&& findViewById(tablet_bank_switches) == null ||
					!prefs.getBoolean("show_bank_switches", false)
						&& findViewById(tablet_bank_switches) != null))
				||(showSwitches && findViewById(tablet_bank_switches).getVisibility() == View.VISIBLE 
						!= prefs.getBoolean("show_bank_switches", false)))) {
				lastState = 2;
				applyLayout(false);
			} else {
				// Otherwise a changed portrait layout preference forces a rebuild, and in every
				// case the preferences are pushed to the strips by setValues.
				int bMode = Integer.parseInt(prefs.getString("portrait_layout", "0"));
				if (bMode != bankMode) {
					applyLayout(false);
					bankMode = bMode;
				}
				setValues();
			}
			// A bypass requested elsewhere while paused is taken up here and re-enters capture
			// with the shift button lit.
			if (!bypassed && ObjectTunnel.bypassRequested) {
				bypassed = true;
			}
			if (bypassed) {
				setCapturing(bypassed);
				((TitledButton) findViewById(csf_tdaw_shift)).applyState(1, -1);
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
		if (assignmentTarget != -1) return;
		// Meters are blanked first so stale levels are not left on strips whose content changes.
		for (int i = 0; i < channels.length; i++)
			channels[i].setLevel(-1);
		if (bypassed) {
			if (Math.abs(direction) == 1)
				migrateSettings(direction*8, 1);
			else if (Math.abs(direction) == 2)
				migrateSettings((int)(direction/2), 1);
		} else {
			if (dawProfile != null && dawProfile.handleWheel(direction, -1)) return;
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
		// Names the device only in map mode; null otherwise.
		return (bypassed ? "Edit MIDI" : null);
	}
	
    /**
     * Lists the function, locator and transport keys that can be redirected to MMC. When jogMode
     * is 2 and busy2 is set, handleControlKey does not offer these keys to the profile.
     */
    boolean loadExtenderMap(int id) {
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
    
    /**
     * Sets the same selection mode on every strip; the first failure stops the loop.
     */
    protected void applySelectionMode(int mode) {
    	try {
    		for (int i = 0; i < channels.length; i++) {
    			channels[i].setSelectionMode(mode);
    		}
    	} catch (Exception e) {e.printStackTrace();}
    }

	/**
	 * Chooses and inflates the layout for the current orientation, screen shape and preferences,
	 * then binds every view the class caches: buttons, displays, strips, master fader, nav
	 * controls and the context menu. Every cached view reference is replaced, so callers must drop
	 * or refresh references taken before a call. The portrait parameter only affects the final
	 * isFree check.
	 */
	private void applyLayout(boolean portrait){
		int portraitLayout;
		// "or_lock": 0 follows the device, 1 forces portrait, 2 forces landscape. In mode 0 the
		// current orientation is pinned while building and released at the end of this method.
		// paused is true exactly when the layout is portrait.
		int lock = Integer.valueOf(prefs.getString("or_lock", "0"));
		if (lock==0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			paused = appContext.getResources().getDisplayMetrics().widthPixels<appContext.getResources().getDisplayMetrics().heightPixels;
			if (paused){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (lock==1) {
				paused = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (lock==2) {
				paused = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		// device check for specials
		introFlags = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density);
		DeviceUtils.logIfVerbose(1, "TabSize " + DeviceUtils.toShortHex(introFlags) + ", SDK: " + android.os.Build.VERSION.SDK_INT + ", soft keys: " + DeviceUtils.hasSoftKeys());
		
		float aspect;
		
		// alternate landscape/portrait layout needed?
		if (!paused) {
			int w = appContext.getResources().getDisplayMetrics().widthPixels;
			int h = appContext.getResources().getDisplayMetrics().heightPixels;
			
			aspect = (float)w/(float)h;
			float inverseAspect = (float)h/(float)w;
			
			// Near-square landscape screens (long side below 1.5 times the short side) use the
			// squarer layout, with the bank switches visible (0) or invisible (4) per preference.
			// Below 1.2 the centre area gets weight 0.8 and the upper and lower areas 0.1 each.
			// Any failure falls back to the standard layout.
			if (Math.max(aspect, inverseAspect) < 1.5){
				try {
					setContentView(R.layout.tablet_uni_423);
					int visibility = prefs.getBoolean("show_bank_switches", true) ? 0x00 : 0x04;
					findViewById(R.id.tablet_bank_switches).setVisibility(visibility);
					
					// assign weight to main part of face
					if (Math.max(aspect, inverseAspect) < 1.2){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_center).getLayoutParams();
						lp.weight = 0.8f;
						findViewById(R.id.ftt_center).setLayoutParams(lp);
					
						lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_lower).getLayoutParams();
						lp.weight = 0.1f;
						findViewById(R.id.ftt_lower).setLayoutParams(lp);
						
						lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_upper).getLayoutParams();
						lp.weight = 0.1f;
						findViewById(R.id.ftt_upper).setLayoutParams(lp);
					}
				} catch (Exception e) { e.printStackTrace(); 
					setContentView(R.layout.tablet_uni);
				}
			}
			else if (prefs.getBoolean("show_bank_switches", false)) {
				try {
					setContentView(R.layout.tablet_uni_169plus);
				} catch (Exception e) {
					setContentView(R.layout.tablet_uni);
				}
			} else {
				setContentView(R.layout.tablet_uni);
			}
		}
		
		else {
			// Portrait layouts 0 to 5 come from the preference; only layouts 1 and 2 have a
			// selected-channel strip and only layout 3 has a side bar, so both references are
			// cleared first.
			portraitLayout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
			sideBar = null;
			channelStrip = null;
			switch(portraitLayout) {
				case 0:
					setContentView(R.layout.tablet_uni);
					break;
				case 1:
				case 2:
					setContentView(portraitLayout == 1 ?
						R.layout.tcs_left : R.layout.tcs_right);
					channelStrip = (TabletChannelStrip)findViewById(R.id.selectedChannel);
					// With introFlags bit 0x20, the flip, arm, solo and mute views are set to wrap
					// their content height.
					if (introFlags != 0 && (introFlags & 0x20) != 0){
						int[] ids = new int[]{R.id.csf_flip, R.id.tcs_arm, R.id.tcs_solo, R.id.tcs_mute};
						for (int id : ids){
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(id).getLayoutParams();
							lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						}
					}
					break;
				case 3:
					setContentView(R.layout.extender);
					sideBar = (SideBar)findViewById(R.id.ctrlStrip);
					// On API 29 and later, a 40-by-200 area (times scale) in each bottom corner is
					// excluded from system gestures, so edge drags reach the side bar handles
					// instead of the system.
					if (Build.VERSION.SDK_INT>=29){
						try {
						List<Rect> gestRects = new ArrayList<Rect>();
						gestRects.add(new Rect(0, (int)(screenHeight - (scale * 200)), (int)(40*scale), screenHeight));
						gestRects.add(new Rect((int)(screenWidth - (40*scale)), (int)(screenHeight - (scale * 200)), screenWidth, screenHeight));
						findViewById(R.id.top).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.csf_channels).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.handle).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.lefthandle).setSystemGestureExclusionRects(gestRects);
							
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					break;
				case 4:
					setContentView(R.layout.tablet_master);
					break;
				case 5:
					setContentView(R.layout.swipeable);					
					ViewFlipper flipper = (ViewFlipper)findViewById(R.id.split_flipper);
					flipper.setDisplayedChild(prefs.getInt("split_page", 0));
					break;
			}
			// Switching to a different portrait layout replaces the background with a plain colour
			// and drops the skin.
			if (portraitLayout != bankMode){ // disable background if not in same mode
				findViewById(R.id.top).setBackgroundColor(-14737633);
				skin = null;
			}
			bankMode = portraitLayout;
		}
		
		// For layout code 0, or with bit 0x20, the shortcut keys are hidden and the workshop and
		// text shortcuts adjusted; portrait layouts 3 and 5 keep sc_keys and sc_xy.
		if (introFlags == 0x00000000 || ((introFlags & 0x20) != 0)){
			boolean p5ok = !paused || (bankMode!=3 && bankMode!=5);
			try {
				if (p5ok) {
					findViewById(R.id.sc_keys).setVisibility(View.GONE);
					findViewById(R.id.sc_xy).setVisibility(View.GONE);
				}
			} 
			catch (Exception e) {}
			try {
				findViewById(R.id.mst_sc_keys).setVisibility(View.GONE);
			} catch (Exception e) {}
			try {
				findViewById(R.id.mst_sc_xy).setVisibility(View.GONE);
			} catch (Exception e) {}
			
			try {
				if (!paused) 
					((View)findViewById(R.id.sc_workshop).getParent()).setVisibility(View.GONE);
				else if (bankMode == 4) 
					findViewById(R.id.sc_workshop).setVisibility(View.INVISIBLE);
				else if (bankMode == 5) {
					findViewById(R.id.mst_sc_workshop).setVisibility(View.INVISIBLE);
					LinearLayout.LayoutParams lp = 
						(LinearLayout.LayoutParams)findViewById(R.id.csf_jogwheel).getLayoutParams();
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				TextView workshopText = (TextView)findViewById(R.id.sc_keys_txt);
				((TextView)findViewById(R.id.sc_keys_txt)).setVisibility(View.VISIBLE);
				// Landscape screens with a short side of 720 pixels or less get a smaller shortcut
				// label.
				if (!paused && Math.min(screenHeight, screenWidth)<=720){
					workshopText.setTextSize(11);
				}
				((TextView)findViewById(R.id.sc_xy_txt)).setTypeface(ObjectTunnel.getTypeface(this, 3));
				findViewById(R.id.sc_xy_txt).setVisibility(View.VISIBLE);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			// Portrait layout 0 tightens the arm/solo/mute row margins and the padding around each
			// titled button in it.
			if ((bankMode==0) && paused){
				try {
					ViewGroup p = (ViewGroup)findViewById(R.id.csf_t3); //arm/solo/mute
					((ViewGroup.MarginLayoutParams)p.getLayoutParams()).setMargins((int)(6*scale), 0, 
								(int)(5*scale), 0);
					List<View> buts = DeviceUtils.findChildViews(p, 
						"de.rennotro.android.widget.TitledButton");
					for (View b : buts){
						((View)b.getParent()).setPadding((int)(3*scale), 0, 
								(int)(3*scale), 0);
					}
				} catch (Exception t) {
				}
			}
		}
		// same for all layouts
		
		// update levels
		sendLevels(ObjectTunnel.getLevels());
		
		// bind button listeners
		for (int i=0;i<faderValues.length;i++) {
			// Ids that the current layout lacks throw NullPointerException and are skipped.
			try {
				((Button)findViewById(faderValues[i])).setListener(this);
			} catch (NullPointerException e) {}
		}
		
		// retrieve layout specific key IDs
		mappedKeys = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "android.widget.ImageButton");
		
		// get IDs of text displays
		channelValues = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "android.widget.TextView/de.rennotro.android.widget.TextDisplay");
		ledPanel = (TabletLEDPanel)findViewById(R.id.csf_leds);
		((TabletLEDPanel)ledPanel).setColor(1, colors[3]);
		playButton = (TransportButton)findViewById(R.id.csf_play);
		stopButton = (TransportButton)findViewById(R.id.csf_stop);
		
		// Re-applies MIDI routing only when the shared routing values differ from those last
		// applied.
		if (ObjectTunnel.routing[3]!=lastValueA || ObjectTunnel.routing[4]!=lastValueB || ObjectTunnel.routing[14]!=lastLevel)
			routeMidi(ObjectTunnel.routing[3], ObjectTunnel.routing[4], ObjectTunnel.routing[14]);
		
		// fontCorr cancels the user's system font scale so the LED-style texts keep their designed
		// size; for example, a font scale of 1.25 gives a factor of 0.8.
		float fontCorr = 1;
		try { // device uses user defined font scale?
			fontCorr = appContext.getResources().getConfiguration().fontScale;
			if (fontCorr!=1){
				fontCorr = 1/fontCorr;
				DeviceUtils.logIfVerbose(2, "User fontScale != 1, correct by " + fontCorr);
			}
		} catch (Exception e){
		}
		
		// Skin text scale, 1 when no skin is loaded.
		float sk = skin == null ? 1 : skin.getTextScale();
		
		//initialize LED status display
	 	try {
			statusText = (TextView)findViewById(R.id.csf_assign); 
			statusText.setTypeface(typeface);
			
			timecodeView = (TextView)findViewById(R.id.csf_tc);
			timecodeView.setTypeface(typeface);
			
			// Text sizes scale with screen width in dp: against 800 in portrait, 1280 in
			// landscape. A portrait screen exactly 800 dp wide on layout 0 keeps the layout's own
			// sizes.
			if (paused || (appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density) == 1280){
				if (paused && ((appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density) != 800
						|| Integer.parseInt(prefs.getString("portrait_layout", "0")) != 0)) {
					if (Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0){
						// For example, a portrait screen 600 dp wide gives f = 0.75, so the status
						// text is 36 × 0.75 = 27 before font and skin factors.
						float f = appContext.getResources().getDisplayMetrics().widthPixels / 800f 
								/ appContext.getResources().getDisplayMetrics().density; 
						statusText.setTextSize(36 * f * fontCorr * sk);
						timecodeView.setTextSize(55 * f * fontCorr * sk);
						if (scale >= 2 && appContext.getResources().getDisplayMetrics().widthPixels < 720) {
							timecodeView.setTextSize(53 * f * fontCorr * sk);
						}
						((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
						((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * f * fontCorr);
					}
					else { // all others
						portraitLayout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
						float f = appContext.getResources().getDisplayMetrics().widthPixels / 800f 
								/ appContext.getResources().getDisplayMetrics().density; 
						switch(portraitLayout) {
							case 1:
							case 2:
								statusText.setTextSize(39 * f * fontCorr * sk);
								((TextView)findViewById(R.id.tcs_assign)).setTextSize(
										42 * f * fontCorr * sk);
								timecodeView.setTextSize(42 * f * fontCorr * sk);
								break;
							case 3:
								statusText.setTextSize(34 * f * fontCorr * sk);
								// Layout 3 uses a smaller timecode size on low-scale screens, and
								// also on bit-0x10 screens with scale 2 or more.
								int txtSize = 21;
						      	if (scale <= 1.5) txtSize = 19;
								if ((introFlags & 0x10) != 0 
										&& scale>=2){
									txtSize = 19;
								}
								timecodeView.setTextSize(txtSize * f * fontCorr * sk);
								
								// The side bar is 20% of the display width (18% on squarish
								// displays, or 80 × scale with bit 0x20), the master fader a third
								// of that, and the play button 4.2% of the display height.
								int cw = (int)(display.getWidth() * 0.2f);
								if (DeviceUtils.isSquarish(display))
									 cw = (int)(display.getWidth() * 0.18f);
								if ((introFlags & 0x20) != 0) {
									cw = (int)( scale * 80 );
								}
								FrameLayout.LayoutParams p = 
									(FrameLayout.LayoutParams)sideBar.getLayoutParams();
								p.width = cw;
								sideBar.setLayoutParams(p);
								LinearLayout.LayoutParams mlp = 
									(LinearLayout.LayoutParams)findViewById(R.id.csf_master).getLayoutParams();
								mlp.width = cw / 3;
								findViewById(R.id.csf_master).setLayoutParams(mlp);

								mlp = (LinearLayout.LayoutParams)findViewById(R.id.csf_play).getLayoutParams();
								mlp.height = (int)(display.getHeight() * 0.042f);
								findViewById(R.id.csf_play).setLayoutParams(mlp);
								
								break;
							default:
								if (portraitLayout >= 4) {
									statusText.setTextSize(36 * f * fontCorr * sk);
									timecodeView.setTextSize(88 * f * fontCorr * sk);
								}
								break;
						}
					}
				}
			} else {
				// For landscape, for example, a screen 1024 dp wide gives f = 0.8 and a timecode
				// size of 44, which bit 0x20 cuts by a quarter.
				float f = appContext.getResources().getDisplayMetrics().widthPixels / 1280f 
						/ appContext.getResources().getDisplayMetrics().density; 
				statusText.setTextSize(36 * f * fontCorr * sk );
				float timeSize = 55 * f * fontCorr * sk;
				if ((introFlags & 0x20) != 0){
					timeSize *= 0.75f;
				}
				timecodeView.setTextSize(timeSize);
				((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
				((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * f * fontCorr);
				// The nine spreader views are looked up at ids mst_text_spreader1 plus 0 to 8; any
				// that are missing are skipped.
				for (int i=0;i<9;i++){
					try {
						TextView tv = (TextView)findViewById(R.id.mst_text_spreader1 + i);
						tv.setTypeface(typeface);
						tv.setTextSize(24 * f * fontCorr);
					} catch (Exception e) { ; }
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		// bind all channel strips
		for (int i=0;i<channelIds.length;i++){
			channels[i] = ((ControlSurfaceChannel)findViewById(channelIds[i]));
			
			// Strips are bound to their index before the encoder is taken from them, and the
			// shared encoders array follows the strips of the new layout.
			channels[i].bindChannel(this, i);
			channels[i].setMeterValue(-1, colors[14]);
			encoders[i] = channels[i].getEncoder();
			
			// When the profile treats both modifier keys 1 and 32 as set, the strips start with
			// flag 317 matching inMapping.
			if (dawProfile!=null && dawProfile.isModifierKey(1) &&
					dawProfile.isModifierKey(32)){
				channels[i].onFlagChanged(317, inMapping);
			}
			if (dawProfile!=null){
				channels[i].bindController(dawProfile, controller);
			}
		}
		
		// bind selected channel strip in portrait mode
		if (paused && channelStrip!=null){
			channelStrip.bindView(this, -1);
			if (dawProfile!=null){
				channelStrip.bindController(dawProfile, controller);
			}
			((TextView)findViewById(R.id.tcs_assign)).setTypeface(typeface);
		}
		
		// set up master controls
		fader = ((Fader)findViewById(R.id.csf_master));
		
		try {
			fader.setOutsideMoveable(true);
			// In sequencer mode 3 the master fader is parked at 0 and disabled; otherwise it shows
			// the shared value for channel 8.
			if (sequencerMode == 3){
				fader.setValue(0);
				fader.setEnabled(false);
			}
			
			else {
				fader.setValue(ObjectTunnel.getValue(8, false));
			}
			// Fader movements arrive through this listener's setColor, the only method here that
			// does work; the value range is 0 to 1024.
			fader.addChangeListener(new SkinComponent() {

				@Override
				public void setValue(int value, int flag) {}

				@Override
				public void setPressed(boolean arg, int pos) {}

				@Override
				public void setColor(int value) {
					try {
						// While calibrating, the fader position sets the UI scale as a fraction of
						// its maximum.
						if (calibrating) {
							setUiScale(value/(float)fader.getMaximum());
						}
						// In map mode the map's master message is rescaled and sent. Pitch bend
						// splits the value into two 7-bit bytes; for example, 512 with maxValue
						// 16383 gives level 0.5, pos 8191, byte 1 = 127 and byte 2 = 63. Other
						// messages put maxValue × level in byte 2, for example 63 for 512 with
						// maxValue 127.
						if (bypassed && lastMessage != null){
							float level = (float)value / 1024.0f;
							if ((lastMessage[0] & 0xF0) == 224){
								int pos = (int)(maxValue * level);
								lastMessage[1] = (byte)(pos & 0x007F);
								lastMessage[2] = (byte)(pos >> 7);
							} else
								lastMessage[2] = (byte)(maxValue * level);
							getMidiOutput().send(lastMessage);
						} else {
							// In DAW mode the value goes to the controller as fader 8, the
							// portrait strip mirrors it, and it is stored in the shared state.
							controller.setFaderValue(8, value);
							if (paused && channelStrip != null){
								onPortChanged(8, value);
							}
							ObjectTunnel.setValue(8, value, false);
						}
					} catch (Exception e){
						
					}
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
		
		// navigation cross: standard one first, else touch cross and jog wheel
		SkinComponent l = new SkinComponent() {
			@Override
			public void setPressed(boolean touched, int flags){
				// Events with flag 16 are ignored; only touches with flags 0 or 1 reset the jog
				// accumulator and reach the profile.
				if ((flags & 16) != 0) return;
				if ((flags<=1)) {
					userLevel = 0;
					// Releasing the jog wheel while MMC is sending issues one MMC command.
					if (!touched && (jogMode == 1 || (jogMode == 2 && busy2))) {
						try {
							mmcSender.send(9, 0, 0);
						} catch (NullPointerException ne) {}
					}
					try {dawProfile.onJogTouch(touched, flags);}
		            catch (Exception e){}
				}
			}
			@Override
			public void setValue(int i, int v){
				// In map edit mode, nav keys 0 and 1 move between fields and keys 2 and 3 step the
				// value; only presses (v == 1) count.
				if (bypassed && assignmentTarget == 1){
					if (v != 1) return;
					switch(i){
						case 0:
							moveSelection(-1);
							break;
						case 1:
							moveSelection(1);
							break;
						case 2:
							adjustSelected(1);
							break;
						case 3:
							adjustSelected(-1);
							break;
					}
					return;
				}
	            // Otherwise nav key i is sent to the controller as key 300 + i.
	            try {controller.sendKey(300 + i, v);}
	            catch (Exception e){}    
			}
			@Override
			public void setColor(int i){
				try {
					if (bypassed && assignmentTarget == 1){
						// In map edit mode a jog tick steps the highlighted field by one in the
						// tick's direction.
						adjustSelected(i > 0 ? 1 : -1);
						return;
					}
					// userLevel accumulates jog ticks between touches; MMC receives userLevel / 5,
					// so 12 ticks send 2.
					userLevel += i > 0 ? 1 : -1;
					// When isFree is set, the demo dialog appears once the jog tick count passes
					// 1000, and the count restarts.
					if (ObjectTunnel.isFree) {
						viewIndex++;
						if (viewIndex > 1000){
							viewIndex = 0;
							showDemoDialog();
						}
					}
	            	try {
	            		// Jog goes to the controller unless MMC has exclusive use (jogMode 2 with
	            		// busy2).
	            		if (jogMode != 2 || !busy2) 
	            			controller.jog(i);
	            		} catch (NullPointerException ne) {}
	            	if (jogMode == 1 || (jogMode == 2 && busy2)) {
	            		try {
	            			mmcSender.send(71, (int)(userLevel/5f), 0);
	            		} catch (NullPointerException ne) {} 
	            	}   
				} catch (Exception e) {}
			}
		}; 
		
		// Layouts either have the standard nav cross or a touch cross and jog wheel; all of them
		// share one listener.
		navCross = (NavCross)findViewById(R.id.csf_navCross);
		if (navCross != null)
			navCross.addChangeListener(l);
		else {
			MultitouchComponent touchCross = (NavCross)findViewById(R.id.csf_navCross_t);
			if (touchCross != null) touchCross.addChangeListener(l);
			MultitouchComponent jogWheel = (NavCross)findViewById(R.id.csf_jogwheel);
			if (jogWheel != null) jogWheel.addChangeListener(l);
		}
		
		if ((introFlags & 0x20) != 0){
			try {
				View lm = findViewById(R.id.csf_levelmeter);
				LinearLayout.LayoutParams lLp = 
						(LinearLayout.LayoutParams)lm.getLayoutParams();
				lLp.setMargins((int)scale, 0, (int)scale, 0);
				lm.setLayoutParams(lLp);
			} catch (Exception b) { ; }
			// On bit-0x20 screens more than twice as tall as wide, in portrait layout 0, the nav
			// cross fills the width with a small right margin.
			if (navCross != null) {
				try {
					if (Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0
							&& ((float)getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels) > 2) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, (int)(4*scale), 0);
						navCross.setLayoutParams(lp);
					}
				} catch (Exception t) { }
			}			
		}
		
		// Titles are applied before setValues, which pushes values and preferences into the new
		// views.
		upgradeXml();
		
		setValues();
		 
		// register context menu
		try {
			// Landscape layouts have csf_context; the fallback registers csfp_context instead.
			registerForContextMenu(findViewById(R.id.csf_context));
		} catch (Exception e) {
			try {
				registerForContextMenu(findViewById(R.id.csfp_context));
			} catch (Exception e2){
				e2.printStackTrace();
			}
		}
		
		TitledButton rec = null;
		try {
			rec = (TitledButton)findViewById(R.id.csf_rec);
			rec.setIcon(ObjectTunnel.recordIcon);
		} catch (Exception e){}
		
		if (paused) {
			ViewFlipper flipper = (ViewFlipper)findViewById(R.id.csf_flipper);
		}
		// Releases the orientation pinned at the start when the lock preference is 0.
		if (lock==0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		// detect display cutout
		if (android.os.Build.VERSION.SDK_INT>=28){
			try {
				findViewById(R.id.top).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						try {
							ObjectTunnel.hasCutout = v.getRootWindowInsets().getDisplayCutout() != null;
							v.removeOnAttachStateChangeListener(this);
						} catch (Exception e){ e.printStackTrace(); }
					}
					@Override
					public void onViewDetachedFromWindow(View v) { }
				});
			} catch (Exception e) { e.printStackTrace(); ; }
		} 
		ObjectTunnel.relayoutPending = false;
		
		if (!portrait && ObjectTunnel.isFree) closeActivity();
		
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Wide screens at density 1 or less get extra padding around the master meter and
			// fader.
			if (dm.widthPixels >= 1900 && dm.density <= 1)
				findViewById(R.id.mst_meterAndFader).setPadding(2, 3, 8, 0);
		} catch (Exception b) { b.printStackTrace(); };
	}
	
	/**
	 * Applies posted surface updates on the thread that created it in onCreate, so DAW callbacks
	 * and MIDI input never touch views directly. Each case reads its Bundle by key and returns.
	 */
	private class MessageHandler extends Handler  {
		
		@Override
		public void handleMessage(Message m) {
			
			// Messages that arrive during a configuration change are dropped, not deferred;
			// restoreState re-applies the saved state instead.
			if(configChanging) return;
			
			final Bundle data = m.getData();
			int i = 0;
			
			try {
				// Codes below 10 except display text (3) and levels (5) count as activity for
				// registerActivity.
				if(m.what < 10 && m.what != 3 && m.what != 5) registerActivity(m.what);
				switch(m.what) {
					case 8704:
						// fade the alpha of every faded entry by one step every 10 s
						for(i = 0; i < colors.length; i++) {
							if((ObjectTunnel.getFadeColors()[i] >> 24 & 0xff) > 0) ObjectTunnel.getFadeColors()[i] -= 285212672;
						}
						// Re-posts itself, so after the first 8704 message the fade keeps running
						// every 10 seconds.
						Message fade = Message.obtain();
						fade.what = 8704;
						uiHandler.sendMessageDelayed(fade, 10000);
						return;
					case 8705:
						return;
					case 0:
						// Channel state from onChannelState, as {channel, flag bits, on}: the
						// profile sees it first, then updateChannelFlags updates the strips and
						// shared flags.
						int[] chState = data.getIntArray("chState");
						if(chState != null) {
							dawProfile.acceptsMessage(chState, midiOutEnabled, busy2);
							updateChannelFlags(chState[0], chState[1], chState[2]);					
						}
						return;
					case 1:
						int[] transport_st = data.getIntArray("transport");
						// Transport codes 500 to 505 update the shared transport state at index
						// code - 500; the profile may take over the display.
						if(transport_st != null && transport_st[0]-500 <= 6) { 
							
							ObjectTunnel.transportStates[transport_st[0]-500] = transport_st[1];
							if(dawProfile != null && dawProfile.handleDisplay(transport_st, midiOutEnabled, busy2)) return;

							// 502 is stop and 503 play: stop with value 0 means playing, and each
							// clears the other's shared state; value 1 lights the button.
							if(transport_st[0] == 502) {
								playing = transport_st[1] == 0;
								if(!playing) ObjectTunnel.transportStates[3] = 0;
								
								if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
								stopButton.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								stopButton.applyState(transport_st[1], -1);
								
							} else if(transport_st[0] == 503) {
								playing = transport_st[1] > 0;
								if(playing) ObjectTunnel.transportStates[2] = 0; 
								
								if(playButton == null) playButton = (TransportButton)findViewById(ViewIds.csf_play);
								playButton.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								playButton.applyState(transport_st[1], -1);

								if(playing && dawProfile != null && dawProfile.getMode() == 5) {
									if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
									stopButton.setButtonColor(colors[8]);
								} 
							} else if(transport_st[0] == 504) {								
								
								TransportButton rec = (TransportButton)findViewById(ViewIds.csf_rec);
								if(transport_st[1] == 1)
									rec.setIcon(ObjectTunnel.recordIcon);
								else rec.setIcon(ObjectTunnel.recordIdleIcon);
									
								// Record lights in its fill colour unless that is white, in which
								// case colour 9 is used.
								rec.setButtonColor(transport_st[1] == 1 ? rec.getFillColor() != Color.WHITE ? rec.getFillColor() : colors[9] : colors[8]);
								rec.applyState(transport_st[1], -1);
							} else if(transport_st[0] == 500) {																
								ImageButton rew = (TransportButton)findViewById(ViewIds.csf_rew);
								rew.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								rew.applyState(transport_st[1], -1);
							} else if(transport_st[0] == 501) {																
								ImageButton ffwd = (TransportButton)findViewById(ViewIds.csf_ffwd);
								ffwd.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								ffwd.applyState(transport_st[1], -1);
							} else if(transport_st[0] == 505) {																
								// Cycle shows its state with the colour mapTransportKey gives.
								TitledButton cycle = (TitledButton)findViewById(ViewIds.csf_cycle);
								cycle.applyState(transport_st[1], mapTransportKey(transport_st[1])); 
							}
						}
						return;
					case 2: 
						final int[] faderState = data.getIntArray("fader");
						if(faderState == null) return;
						if(calibrating) {
							setUiScale((float)faderState[1]/fader.getMaximum());
						}
						// Fader updates for 0 to 7 go to the strips; anything higher is the master
						// fader, mirrored on the portrait strip.
						if(faderState[0] < 8) applyFaderValues(faderState);
						else {
							((Fader)findViewById(ViewIds.csf_master)).setValue(faderState[1]);
							if(paused && channelStrip != null) channelStrip.setFaderValue(faderState[0], faderState[1]);
						}
						return;
					case 3:
						
						CharSequence display = data.getCharSequence("display_1");
						if(display != null) {
							// Upper row text: ignored in map mode outside edit mode, and offered
							// to the profile first in DAW mode.
							if(bypassed && assignmentTarget == -1) return;
							if(!bypassed && dawProfile.handleText(0, display.toString())) return;
							upperDisplayText = display.toString();
							for(i = 0; i < 8; i++) {
								try {
									// Each strip shows 7 characters. For a 40-character text,
									// strip 6 gets characters 42 to 40, which throws, so it shows
									// blanks, as does strip 7.
									channels[i].setDisplayText(0, upperDisplayText.substring(i*7, Math.min(7, upperDisplayText.length()-i*7)+i*7));
								}catch(StringIndexOutOfBoundsException e) {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {
								}
							}		
							return;
						}

						display = data.getCharSequence("display_2");
						if(display != null) {
							if(bypassed && assignmentTarget == -1) return;
							if(!bypassed && dawProfile.handleText(1, display.toString())) return;
							lowerDisplayText = display.toString();
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, lowerDisplayText.substring(i*7, Math.min(7, lowerDisplayText.length()-i*7)+i*7));
								}catch(StringIndexOutOfBoundsException e) {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {
									e.printStackTrace();
								}
							}		
							return;
						}

						display = data.getCharSequence("display_3");
						if(display != null && display.length() > 0) {
							if(dawProfile.handleText(2, display.toString())) return;							
							// Non-empty status text replaces the assign display, and a dot in it
							// lights LED 1.
							statusText.setText(display.toString());
							if(display.toString().indexOf(".") != -1) ledPanel.setState(1, 1);
							else ledPanel.setState(1, 0); 
							return;
						}									
						
						display = data.getCharSequence("display_4");
						// display_4 only goes to the profile; the clear flags are checked after
						// it.
						if(display != null) dawProfile.handleText(3, display.toString());
														
						if(data.getCharSequence("clear_upper") != null) {
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {}							
							}							
						} else if(data.getCharSequence("clear_lower") != null) {
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {}							
							}							
						}
						return;
					case 10:
						// clear a display only while it still shows the given text
						CharSequence shown = data.getCharSequence("display_1");
						if(shown != null) {
							if(getViewText(ViewIds.upperDisplay).trim().indexOf(shown.toString().trim()) == -1) return;
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {}							
							}
							return;
						}
						shown = data.getCharSequence("display_2");
						if(shown != null) {
							if(getViewText(ViewIds.lowerDisplay).trim().indexOf(shown.toString().trim()) == -1) return;
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {}							
							}
						}
						return;
					case 2160:
					case 2161:
						final String newLabel = data.getString("display");
						if(newLabel == null) return;
						if(m.what == 2160) {
							// These labels are cut to 56 characters, the width of one strip row.
							labelViewA.setText(newLabel.length() > 56 ? newLabel.substring(0, 56) : newLabel);
							return;
						}
						labelViewB.setText(newLabel.length() > 56 ? newLabel.substring(0, 56) : newLabel);
						return;
					case 4:
						CharSequence tc = data.getCharSequence("timecode");
						if(tc != null) timecodeView.setText(tc);
						return;
					case 5:
						final int[] levels = data.getIntArray("levels");
						if(levels == null) return;
						setLevels(levels);
						return;
					case 6: 
					case 7:
						int[] intA = data.getIntArray("functionKey");
						if(intA == null) intA = data.getIntArray("pageState");
						// Function keys (6) may be consumed by the profile's handleIdle. For page
						// state (7), currentMode follows presses of the profile's mode key and
						// handleSelect may consume it. The rest reach handleFunction to light
						// buttons.
						if(intA == null || (m.what == 6 && dawProfile.handleIdle(intA))) return;
							 							 
						if(m.what == 7) {
							if(intA[1] ==  dawProfile.getModeKey()) currentMode = intA[0];
							if(dawProfile.handleSelect(intA, false, false)) return;						
						}						

						handleFunction(intA[0], intA[1]);
						return;	
					case 9:
						i = data.getInt("display_4");
						if(dawProfile != null) dawProfile.handleNames(presetNames, i);
						return;
					case 2162:
						try {
							i = data.getInt("displayID");
							// Upper and lower display ids go through the strip splitter; any other
							// id is treated as a TextView.
							if(i == ViewIds.upperDisplay || i == ViewIds.lowerDisplay) showDisplayTextDelayed(i, data.getCharSequence("txt"), 0);
							else ((TextView)findViewById(i)).setText(data.getCharSequence("txt"));
						}catch(Exception e) {}
						return;
					case 8: 
						int[] encoderState = data.getIntArray("encoder");
						if(encoderState == null) return;
						applyChannelParam(encoderState);
						return;
					case 32:
					case 256:
					case 512:
					case 1024:
						return;
					case 1280:
						byte[] bytes = data.getByteArray("midi");
						if(bytes != null) {
							// Raw MIDI goes to the strip named in the Bundle; NRPN data arrives as
							// {strip, parameter, value, flag}.
							channels[data.getInt("channel")].handleMidi(bytes);
							return;
						}
						int nrpn[] = data.getIntArray("nrpn");
						if(nrpn != null) {
							channels[nrpn[0]].dispatchValue(nrpn[1], nrpn[2], nrpn[3] > 0);
						}
						return;					
					case 288:
						// A connection reset: the profile resets, a leftover "NC" is blanked and
						// flag 317 is cleared on every strip.
						dawProfile.reset();
						if(getViewText(ViewIds.csf_assign).equals("NC")) showDisplayText(ViewIds.csf_assign, "");
						setChannelState(-1, 317, false);
						return;
					case 272:
						// blink button 402 twice
						try {
							// Runs on the UI thread, so the two press/release pairs block it for
							// about 100 ms in total.
							controller.sendButton(402, 1);
							try {
								Thread.currentThread().sleep(20);
							}catch(Exception e) {}
							controller.sendButton(402, 0);
							try {
								Thread.currentThread().sleep(60);
							}catch(Exception e) {}
							controller.sendButton(402, 1);
							try {
								Thread.currentThread().sleep(20);
							}catch(Exception e) {}
							controller.sendButton(402, 0);
						}catch(Exception e) {}
						return;
					case 8448: showDemoDialog(); return; 
					case 8449: showIntroSlides(); return;
					case 8450: saveMidiPrefs(); return;
					case 8452:
						disableMidiRelay();
						return;
					case 8459:
						showSwipeTargetsDialog();
						return;
					case 13056:
						// Message 13056 is posted elsewhere; onRecordModeChanged removes any
						// pending one.
						closeActivity();
						return;
					case 8480:
						// Intro auto-advance: it shows the next slide and re-arms itself every
						// 12.5 seconds until the last slide, then hides the intro; a touch that
						// already ended the intro makes it a no-op.
						if(!firstRun) return;
						try {
							ViewFlipper flipper = (ViewFlipper)findViewById(ViewIds.intro_flipper);
							if(flipper.getDisplayedChild() < flipper.getChildCount()-1) {
								flipper.showNext();
								Message next = Message.obtain();
								next.what = 8480;
								uiHandler.sendMessageDelayed(next, 12500);
								return;
							}
							flipper.setVisibility(View.GONE);
							firstRun = false;
						}catch(Exception e) {}
						return;
					case 65536:
						// The DAW initialiser runs on its own thread so the UI thread is not
						// blocked.
						new Thread(new DawInitTask()).start();
						return;
					case 65574:
						// hit comes from a long press on a strip's text rows: hit % 8 is the strip
						// and hit / 8 the row, so 11 opens the subtitle dialog of strip 4.
						int hit = data.getInt("hit");
						try {
							showTitleDialog(hit % 8, hit / 8);
						}catch(Exception e) {
							e.printStackTrace();
						}
						return;
					case 2048:
						// Blinks every strip whose bit is set in pressedMask every 750 ms, until
						// the mask is empty.
						if(pressedMask == 0) return;
						
						blinkState = !blinkState; 
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) channels[i].setHighlighted(blinkState);
						}
						Message blink = Message.obtain();
						blink.what = 2048;
						uiHandler.sendMessageDelayed(blink, 750);
						return;
					case 2049:
						// Highlights the pressed strips, then case 2050 clears their highlight,
						// pressed flag and mask bit 200 ms later.
						if(pressedMask == 0) return;
						
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) channels[i].setHighlighted(true);
						}
						Message blinkEnd = Message.obtain();
						blinkEnd.what = 2050;
						blinkEnd.setData(data);
						uiHandler.sendMessageDelayed(blinkEnd, 200);
						return;
					case 2050:
						if(pressedMask == 0) return;
						
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) {
								channels[i].setHighlighted(false);
								channels[i].setPressedFlag(data.getInt("osf"), false);
								pressedMask &= ~(1 << i);
							}
						}
						return;
					case 16416:
						// Shows a learn result: "MIDI learned:" across strips 0 and 1, the message
						// bytes in hex or decimal across at most three strips, then case 16417
						// returns to learn mode after 3 seconds.
						channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
						String learned;
						if(hexDisplay) learned = DeviceUtils.toHexString(learnedMessage, " ", true);
						else learned = DeviceUtils.toDecimalString(learnedMessage, " ", true);
						for(i = 0; i < 2; i++) {
							channels[i].setDisplayLine(0, "MIDI learned:  ".substring(i*7, i*7+7));
						}
						for(i = 2; i < channels.length; i++) {
							channels[i].setDisplayLine(0, null);
						}
						for(i = 0; i < Math.min(learned.length(), 3); i++) {
							if(learned.length() > i*7) channels[i].setDisplayLine(1, learned.substring(i*7, Math.min(i*7+7, learned.length())));
						}
						Message restore = Message.obtain();
						restore.what = 16417;
						uiHandler.sendMessageDelayed(restore, 3000);
						return;
					case 16417:
						setEditMode(2);
						return;
					case 16418:
					case 16419:
						// repeats every 50 ms until removed from the queue
						adjustSelected(m.what != 16419 ? 1 : -1);
						Message repeat = Message.obtain();
						repeat.what = m.what;
						uiHandler.sendMessageDelayed(repeat, 50);
						return;
					case 65584:
						// powerMode is reset first so the setter applies the preference value even
						// when it equals the old mode.
						powerMode = -1;
						setPowerMode(Integer.valueOf(prefs.getString("power_management", "6")).intValue());
						return;				
					case 65585:
						closeActivity();
						return;
					case 64: 
						int[] confirm = data.getIntArray("confirm");
						if(confirm != null) {
							// Presses control 16 on the given channel and releases it 100 ms
							// later, blocking the UI thread in between.
							controller.sendControl(confirm[0], 16, 1);
							try {
								Thread.currentThread().sleep(100);
							}catch(InterruptedException e) {}
							controller.sendControl(confirm[0], 16, 0);
						}
						return;
					case 128:
						final String message = data.getString("display");
						showStatusMessage(message);
						return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * shifts the state of the first 8 channels up or down by 3
	 */
	private void setAllChannelsState(boolean on) {
		for (int i = 0; i < 8; i++) {
			channels[i].setChannelActive(on ? 3 : -3, false);
		}
	}
	
	/**
	 * Updates one strip's held-button flag and the shared per-channel flag bits. Flag 8 turned on
	 * makes that channel the current mode and shows it 1-based in the status display, so channel 2
	 * shows "3". The portrait channel strip mirrors the change.
	 */
	private void updateChannelFlags(int ch, int fmin, int val) {
		try {
			channels[ch].setButtonHeld(fmin, val);				 
			
			if (val > 0 && fmin == 8) {
				mode = ch;
				if (!dawProfile.isAssignHidden()) statusText.setText(String.valueOf(ch+1));
			}

			ObjectTunnel.channelFlags[ch] = val > 0 ? ObjectTunnel.channelFlags[ch]|fmin : ObjectTunnel.channelFlags[ch]&~fmin; 
			
			if (paused && channelStrip != null) {
				channelStrip.updateChannel(ch, fmin, val);
			}
		} catch (Exception e) {}
	}	

    /**
     * returns the text of the assign display, or the joined channel display line
     */
    @Override
    public String getViewText(int id) {

        if (id == ViewIds.csf_assign)
            return ((TextView)findViewById(ViewIds.csf_assign)).getText().toString();

        StringBuffer dispString = new StringBuffer();

        for (int i = 0; i < 8; i++) {
            try {
                String sDispStr = channels[i].getDisplayText(id == ViewIds.upperDisplay ? 0 : 1);
                dispString.append(sDispStr);
                if (sDispStr.length() < 7)
                    dispString.append(blankLine.substring(0, 7 - sDispStr.length()));
            } catch (Exception e) {
                dispString.append("       ");
            }
        }
        return dispString.toString();
    }

    public void onFaderTouch(int chan, boolean touched, int val) {
        // Only val is forwarded, as the state of function key chan; the touched flag is not used.
        sendFunctionKey(chan, val);
    }

    @Override
    public void onFaderChange(int chan, int val) {

        if (!bypassed) {
            Message msg = Message.obtain();
            msg.what = 2;
            Bundle b = new Bundle();
            b.clear();
            b.putIntArray("fader", new int[] { chan, val });
            msg.setData(b);
            try {
                uiHandler.sendMessage(msg);
            } catch (NullPointerException npe) {
            }
        }

        try {
            if ((inMapping || menuVisible) && !altPressed) {
                ObjectTunnel.sendFader(chan, val, true);
            } else if (!inMapping || altPressed) {
                ObjectTunnel.sendFader(chan, val, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void notifyPort(int port, int val) {

        // Only port 3 has a visible effect: LED 1 is repainted in colour 3.
        switch (port) {
            case 3:
                try {
                    ledPanel.setColor(1, colors[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * pipe midi events to channelStrips, all of them for a negative channel
     */
    public void notifyMidiEvent(int chan, int cmd, int val) {

        if (chan < 0) {
            for (int i = 0; i < channels.length; i++)
                channels[i].updateEncoderPosition(val, cmd);
        } else
            channels[chan].updateEncoderPosition(val, cmd);
    }

    /**
     * Central key handler for surface buttons; val is 1 for press and 0 for release. The profile
     * gets first chance; then shortcut keys open tools, and the rest go to the controller or MMC
     * according to jogMode and busy2. It always returns true.
     */
    protected boolean handleControlKey(int key, int val, int meta) {

        // nav marks keys that MMC can take over; when jogMode is 2 and busy2 is set, these keys
        // skip the profile.
        boolean nav = loadExtenderMap(key);
        boolean consumed;

        try {
            // When isFree is set, keys the profile does not allow are swallowed here.
            if (ObjectTunnel.isFree && !dawProfile.isAllowed(key, val))
                return true;
            if (!nav || jogMode < 2 || !busy2)
                consumed = dawProfile.handleButtonEvent(key, val, false, false);
            else
                consumed = false;
        } catch (Exception e) {
            consumed = false;
        }

        // A consumed key stops here unless MMC is active and it is an MMC-capable key; such keys
        // still send MMC below but skip their controller calls through the !consumed checks.
        if (consumed && (jogMode == 0 || !nav))
            return true;

        try {
            // Shortcut keys open their tools on press only and then continue through the chain
            // below.
            if ((key == ViewIds.sc_keys || key == ViewIds.mst_sc_keys) && val == 1) {
                openKeyboard();
            } else if ((key == ViewIds.sc_xy || key == ViewIds.mst_sc_xy) && val == 1) {
                openXyPad();
            } else if ((key == ViewIds.sc_workshop || key == ViewIds.mst_sc_workshop || key == ViewIds.sc_ws) && val == 1) {
                openWorkshop();
            } else if (key == ViewIds.sc_bigtime && val == 1) {
                openBigTime();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if ((key == ViewIds.csf_track)) {
                // Assignment-mode keys query parameters 200 to 205 on both press and release.
                controller.queryParam(200, val);
            } else if ((key == ViewIds.csf_send)) {
                controller.queryParam(201, val);
            } else if ((key == ViewIds.csf_pan)) {
                controller.queryParam(202, val);
            } else if ((key == ViewIds.csf_plugin)) {
                controller.queryParam(203, val);
            } else if ((key == ViewIds.csf_eq)) {
                controller.queryParam(204, val);
            } else if ((key == ViewIds.csf_instr)) {
                controller.queryParam(205, val);
            } else if ((key == ViewIds.csf_smpte_beats)) {
                controller.handleResponse(402, val);
            } else if ((key == ViewIds.csf_name_value)) {
                controller.handleResponse(401, val);
            } else if ((key == ViewIds.csf_flip)) {
                // Flip also sets flag 0 on every strip when the profile has flag 32. On press,
                // menuVisible and altPressed are set from inMapping, which decides whether
                // onFaderChange sends values flagged.
                if (dawProfile.hasFlag(32)) {
                    for (int i = 0; i < 8; i++)
                        channels[i].onFlagChanged(0, !inMapping);
                }
                if (val > 0) {
                    menuVisible = !inMapping;
                    altPressed = inMapping;
                }

                controller.handleResponse(317, val);

            } else if (key == ViewIds.csf_global) {
                controller.handleResponse(400, val);
            } else if ((key == ViewIds.csf_f1 || key == ViewIds.csf_f2 ||
                    key == ViewIds.csf_f3 || key == ViewIds.csf_f4 || key == ViewIds.csf_f5 ||
                    key == ViewIds.csf_f6 || key == ViewIds.csf_f7 || key == ViewIds.csf_f8)) {

                int offset;

                if (key == ViewIds.csf_f1) {
                    offset = 0;
                } else if (key == ViewIds.csf_f2) {
                    offset = 1;
                } else if (key == ViewIds.csf_f3) {
                    offset = 2;
                } else if (key == ViewIds.csf_f4) {
                    offset = 3;
                } else if (key == ViewIds.csf_f5) {
                    offset = 4;
                } else if (key == ViewIds.csf_f6) {
                    offset = 5;
                } else if (key == ViewIds.csf_f7) {
                    offset = 6;
                } else if (key == ViewIds.csf_f8) {
                    offset = 7;
                } else
                    offset = 0;

                // Function keys F1 to F8 send offset 0 to 7 over MMC on press; otherwise the
                // controller gets response 403 + offset, so F3 gives 405.
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x43, offset, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }

                if (!consumed)
                    controller.handleResponse(403 + offset, val);
            } else if ((key == ViewIds.csf_g1 || key == ViewIds.csf_g2 || key == ViewIds.csf_g3 || key == ViewIds.csf_g4
                    || key == ViewIds.csf_g5 || key == ViewIds.csf_g6 || key == ViewIds.csf_g7 || key == ViewIds.csf_g8)) {

                int offset;

                if (key == ViewIds.csf_g1) {
                    offset = 0;
                } else if (key == ViewIds.csf_g2) {
                    offset = 1;
                } else if (key == ViewIds.csf_g3) {
                    offset = 2;
                } else if (key == ViewIds.csf_g4) {
                    offset = 3;
                } else if (key == ViewIds.csf_g5) {
                    offset = 4;
                } else if (key == ViewIds.csf_g6) {
                    offset = 5;
                } else if (key == ViewIds.csf_g7) {
                    offset = 6;
                } else if (key == ViewIds.csf_g8) {
                    offset = 7;
                } else
                    offset = 0;

                // G keys send offset + 1 over MMC and respond with 411 + offset, so G1 gives 411.
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x42, offset + 1, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }

                if (!consumed)
                    controller.handleResponse(411 + offset, val);

            } else if ((key == ViewIds.csf_b_down ||
                    key == ViewIds.csf_bank_down)) {

                // In map mode without a connection, bank keys scroll the map channels by one.
                // migrateSettings only acts when its second argument, here val, is non-zero, so
                // only the press moves.
                if (bypassed && !connected)
                    migrateSettings(-1, val);
                else {
                    // The alternate bank ids offer a two-step bank shift to the profile before
                    // falling back to the controller command.
                    if (key == ViewIds.csf_bank_down && dawProfile != null && dawProfile.shiftBank(-2, val))
                        return true;

                    controller.sendCommand(312, val);
                }
            } else if (key == ViewIds.csf_b_up || key == ViewIds.csf_bank_up) {

                if (bypassed && !connected)
                    migrateSettings(1, val);
                else {
                    if (key == ViewIds.csf_bank_up && dawProfile != null && dawProfile.shiftBank(2, val))
                        return true;
                    controller.sendCommand(313, val);
                }
            } else if ((key == ViewIds.csf_p_down || key == ViewIds.csf_page_down)) {

                // Page keys scroll the map by 8 channels in the same offline map case, otherwise
                // send commands 310 and 311.
                if (bypassed && !connected)
                    migrateSettings(-8, val);
                else
                    controller.sendCommand(310, val);

            } else if (key == ViewIds.csf_p_up || key == ViewIds.csf_page_up) {
                if (bypassed && !connected)
                    migrateSettings(8, val);
                else
                    controller.sendCommand(311, val);

            } else if (key == ViewIds.csf_shift) {
                controller.handleResponse(419, val);
            } else if (key == ViewIds.csf_option) {
                controller.handleResponse(420, val);
            } else if (key == ViewIds.csf_read) {
                controller.handleResponse(423, val);
            } else if (key == ViewIds.csf_write) {
                controller.handleResponse(424, val);
            } else if (key == ViewIds.csf_trim) {
                controller.handleResponse(425, val);
            } else if (key == ViewIds.csf_save) {
                controller.handleResponse(429, val);
            } else if (key == ViewIds.csf_undo) {
                controller.handleResponse(430, val);
            } else if (key == ViewIds.csf_control) {
                controller.handleResponse(421, val);
            } else if (key == ViewIds.csf_alt) {
                controller.handleResponse(422, val);
            } else if (key == ViewIds.csf_touch) {
                controller.handleResponse(426, val);
            } else if (key == ViewIds.csf_latch) {
                controller.handleResponse(427, val);
            } else if (key == ViewIds.csf_group) {
                controller.handleResponse(428, val);
            } else if (key == ViewIds.csf_cancel) {
                controller.handleResponse(431, val);
            } else if (key == ViewIds.csf_enter) {
                controller.handleResponse(432, val);
            } else if (key == ViewIds.csf_marker) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x06, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(506, val);
            } else if (key == ViewIds.csf_nudge) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x07, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(507, val);
            } else if (key == ViewIds.csf_cycle) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x0d, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(505, val);
            } else if (key == ViewIds.csf_drop) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x0a, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(508, val);
            } else if (key == ViewIds.csf_replace) {
                controller.handleResponse(509, val);
            } else if (key == ViewIds.csf_click) {
                controller.handleResponse(510, val);
            } else if (key == ViewIds.csf_solo) {
                controller.handleResponse(511, val);
            } else if ((key == ViewIds.csf_rew)) {

                // Transport keys broadcast their parameter unless MMC is exclusive, and send their
                // MMC command on press when MMC is on.
                if (controller != null) {
                    if (!(jogMode == 2 && busy2))
                        controller.broadcastParam(500, val);
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x05, 0, 0);
                }

            } else if ((key == ViewIds.csf_ffwd)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2))
                        controller.broadcastParam(501, val);
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x04, 0, 0);
                }

            } else if ((key == ViewIds.csf_stop)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2)) {
                        // The profile may take over stop before it is broadcast.
                        if (dawProfile != null && dawProfile.handleButtonEvent(ViewIds.csf_stop, val, false, false))
                            return true;
                        controller.broadcastParam(502, val);
                    }
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x09, 0, 0);
                }

            } else if ((key == ViewIds.csf_play)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2)) {
                        controller.broadcastParam(503, val);
                    }
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x02, 0, 0);
                }

            } else if ((key == ViewIds.csf_rec)) {

                if (!(jogMode == 2 && busy2)) {
                    // Record offers the profile first chance, then checkFreeVersion may block it,
                    // before it is broadcast.
                    if (dawProfile != null && dawProfile.handleButtonEvent(ViewIds.csf_rec, val, false, false))
                        return true;
                    if (!checkFreeVersion("Recording", val))
                        return true;
                    controller.broadcastParam(504, val);
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1) {
                        // In MMC mode each record press alternates between the two record
                        // commands.
                        recordToggle = !recordToggle;
                        mmcSender.send(recordToggle ? 0x06 : 0x07, 0, 0);
                    }
                }

            } else if (key == ViewIds.csf_scrub) {

                // In map edit mode, scrub toggles learning: edit (1) and armed (3) go to learn
                // (2), and learn goes back to edit (1).
                if (bypassed && assignmentTarget != -1) {
                    if (val == 0)
                        return true;
                    switch (assignmentTarget) {
                        case 1:
                        case 3:
                            setEditMode(2);
                            break;
                        case 2:
                            setEditMode(1);
                            break;
                    }
                    return true;
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x03, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.broadcastParam(512, val);
            } else if (key == ViewIds.csf_zoom) {

                // In map edit mode, zoom clears the strips' current values and offers to save the
                // map under the current map file name.
                if (bypassed && assignmentTarget != -1) {
                    if (val == 1) {
                        for (int i = 0; i < channels.length; i++)
                            channels[i].clearCurrentValues();
                        showSaveMapDialog(prefs.getString("midi_map", "default.xml"));
                    }

                    return true;
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x44, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.sendCommand(304, val);
            } else if (key == ViewIds.csf_navtog) {
                if (val == 0)
                    return true;
                // The nav-cross mode cycles 0, 1, 2 on press.
                if (++navMode > 2)
                    navMode = 0;
                if (navCross != null)
                    navCross.setMode(navMode);
            } else if (key == ViewIds.csf_tdaw_alt) {

                if (val == 0)
                    return true;

                // While calibrating, this key stores the master fader position as the zero point.
                // It calibrates the fader and every strip, saves the value under a key built from
                // the profile's layout prefix and suffix, and ends calibration.
                if (calibrating) {
                    try {
                        boolean calibrateAll =  prefs.getBoolean("calibrateMeters", false);
                        fader.calibrate(touchScale);
                        for (int i = 0; i < 8; i++)
                            channels[i].calibrate(touchScale, calibrateAll);

                        prefsEditor.putFloat("calibratedFaderZero_" + String.valueOf(dawProfile.getLayoutPrefix() + dawProfile.getLayoutSuffix()), touchScale);
                        prefsEditor.commit();
                    } catch (Exception e) {
                    }

                    ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(0, -1);
                    calibrating = false;
                    return true;
                }

                // Otherwise it toggles midiOutEnabled; what the strips show then depends on the
                // "enc_iam" preference and on busy2.
                midiOutEnabled = !midiOutEnabled;
                int iamMode = getIntPref("enc_iam", 0);
                if (!busy2) {
                    if (iamMode < 2) {
                        ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(midiOutEnabled ? 1 : 0, -1);
                        applySelectionMode(midiOutEnabled ? 2 : 0);
                    } else {

                        applySelectionMode(pendingX++ == 0 ? 2 : 0);
                        if (pendingX == 2) {
                            applySelectionMode(16);
                            pendingX = 0;
                        }
                    }
                } else {
                    if (iamMode < 2) {
                        ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(midiOutEnabled ? 1 : 0, -1);
                        setAllChannelsState(midiOutEnabled);
                    } else {
                        applySelectionMode(16);
                    }
                }

            } else if (key == ViewIds.csf_tdaw_shift) {
                if (val == 0)
                    return true;
                // When isFree is set and feature bit 0x10 is set, checkNagTimeout may refuse; if
                // capture was on, it is then switched off.
                if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) != 0) {

                    if (!checkNagTimeout("MIDI Mode", 0, 0L)) {
                        if (busy2) {
                            busy2 = false;
                            ((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(0, -1);
                            closeActivity();
                        }
                        return true;
                    }
                }

                // busy2 is flipped to request the new capture state, then copied from bypassed, so
                // it only stays on if setCapturing actually entered map mode.
                busy2 = !busy2;
                setCapturing(busy2);
                busy2 = bypassed;
                ((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(busy2 ? 1 : 0, -1);

                applySelectionMode(0);

            } else if ((key == ViewIds.csf_context || key == ViewIds.csfp_context)) {
                if (val == 0)
                    return true;
                // In edit mode the context key leaves editing instead of opening the menu.
                if (bypassed && assignmentTarget != -1) {
                    setEditMode(-1);
                    return true;
                }

                showContextMenu();
            } else if ((key == ViewIds.csf_fd)
                    || (key == ViewIds.csf_fu)) {
                if (val == 0)
                    return true;

                ViewFlipper vfp = (ViewFlipper)findViewById(ViewIds.csf_flipper);
                // Flipper pages wrap in both directions; for example, csf_fd on page 0 shows the
                // last page.
                int displayed = vfp.getDisplayedChild() + (key == ViewIds.csf_fd ? -1 : 1);
                if (displayed < 0)
                    vfp.setDisplayedChild(vfp.getChildCount() - 1);
                else if (displayed > vfp.getChildCount() - 1)
                    vfp.setDisplayedChild(0);
                else
                    vfp.setDisplayedChild(displayed);
                // On bit-0x20 screens with API 19 or later, returning to page 0 moves the menu
                // view to the front of its parent.
                if (vfp.getDisplayedChild() == 0 && (introFlags & 0x20) != 0 && Build.VERSION.SDK_INT >= 19) {
                    ViewGroup main = (ViewGroup)findViewById(ViewIds.csf_vft1);
                    View mnu = findViewById(ViewIds.csf_mnu);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mnu.getLayoutParams();
                    main.removeView(mnu);
                    main.addView(mnu, 0, lp);
                }
            } else if (key == ViewIds.split_next && val == 1) {
                ((ViewFlipper)findViewById(ViewIds.split_flipper)).showNext();
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Mirrors a value on the portrait channel strip only; landscape ignores it.
     */
    public void onPortChanged(int port, int val) {
        if (paused) {
            if (channelStrip == null)
                return;

            try {
                channelStrip.setFaderValue(port, val);
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Switches mapping edit modes: -1 off, 0 prompt, 1 edit, 2 learn, 3 armed. It sets the prompt
	 * text across strips 0 to 3 in 7-character slices, blanks strips 4 to 7, and relabels the
	 * scrub and zoom keys. Leaving with -1 reloads the map through setCapturing(true).
	 */
	public void setEditMode(int mode)
	{
		try
		{
			// Strips are in edit mode for modes 1 and up; modes below 2 also reset the scrub key.
			for(int i = 0; i < channels.length; i++) channels[i].setEditMode(mode >= 1);

			if(mode < 2)
			{
				((TitledButton)findViewById(ViewIds.csf_scrub)).applyState(0, -1);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-1, null);
			}

			assignmentTarget = mode;
			if(assignmentTarget == 1)
			{
				// Prompts are padded with spaces so that slices 0 to 3 (characters 0 to 27) always
				// exist.
				for(int i = 0; i < 4; i++)
					channels[i].setDisplayLines("Touch control to edit         ".substring(i*7, i*7+7), "Contextmenu to exit editing         ".substring(i*7, i*7+7));
				for(int i = 4; i < 8; i++)
					channels[i].setDisplayLines(null, null);
				((TitledButton)findViewById(ViewIds.csf_zoom)).setLabel(DrawableIds.mm_save, "SAVE");
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-2, "LEARN");
			}
			else if(assignmentTarget == 2)
			{
				for(int i = 0; i < 4; i++)
				{
					channels[i].setTextHighlight(-1, 0);
					channels[i].setDisplayLines("MIDI learn, touch control to         ".substring(i*7, i*7+7), "arm, record / menu to exit         ".substring(i*7, i*7+7));
				}
				for(int i = 4; i < 8; i++)
					channels[i].setDisplayLines(null, null);
				// Starting to learn releases the previous edit target, so the next touched control
				// becomes the one learned.
				if(editComponent != null)
				{
					editComponent.setEditMode(-1);
					editComponent = null;
				}
				Bitmap rec = BitmapFactory.decodeResource(this.getResources(), DrawableIds.csf_record_1);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setIcon(rec);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setStateIcon(0, ObjectTunnel.learnIcon);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setStateIcon(1, rec);
				((TitledButton)findViewById(ViewIds.csf_scrub)).applyState(2, -1);
			}
			else if(assignmentTarget == 3)
			{
				for(int i = 0; i < 4; i++)
					channels[i].setDisplayLines("Armed, waiting for MIDI         ".substring(i*7, i*7+7), null);
				for(int i = 4; i < 8; i++)
					channels[i].setDisplayLines(null, null);
				((TitledButton)findViewById(ViewIds.csf_scrub)).applyState(1, -1);
				// Arming clears both flags so sendRawBytes captures exactly one message.
				learnReceived = false;
				learnCaptured = false;
			}
			else if(assignmentTarget == 0) 
			{
				channels[0].setTextHighlight(-1, 0);
				// Mode 0 shows its prompt only in portrait, or in landscape when the "mixer_sfk"
				// preference is set.
				if(screenWidth > screenHeight && !prefs.getBoolean("mixer_sfk", false)) return;
				String[] labels = new String[]{"Touch b", "utton ", (screenHeight > screenWidth ? "\u25b2" : "\u25c0")+"  to", " edit"};
				for(int i = 0; i < 4; i++)
					channels[i].setDisplayLines(labels[i], "Contextmenu to exit editing         ".substring(i*7, i*7+7));
				for(int i = 4; i < 8; i++)
					channels[i].setDisplayLines(null, null);
			}			
			else if(assignmentTarget == -1)
			{
				// Leaving edit mode removes the highlight on every strip, restores the scrub and
				// zoom labels and clears the edit target.
				for(int i = 0; i < channels.length; i++) channels[i].setTextHighlight(-1, 0);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-1, "SCRUB");
				((TitledButton)findViewById(ViewIds.csf_scrub)).applyState(0, -1);
				((TitledButton)findViewById(ViewIds.csf_zoom)).setLabel(-1, "ZOOM");
				if(editComponent != null)
				{
					editComponent.setEditMode(-1);
					editComponent = null;
				}

				for(int i = 0; i < 8; i++)
					channels[i].setDisplayLines(null, null);

				setCapturing(true);
			}
		}catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Enters or leaves map mode (bypassed). Leaving restores DAW use of the strips and master
	 * fader. Entering loads the map file named in the preferences, binds its channel nodes to the
	 * strips from channelOffset, takes over the master fader when the map has one, and registers
	 * for MIDI input.
	 */
	@Override
	protected void setCapturing(boolean yes)
	{
		NodeList list = null;
		String labelText = null;

		try
		{
			// The assignment publishes the new capture state before either branch runs.
			if(!(ObjectTunnel.capturing = yes))
			{
				if(assignmentTarget > -1) setEditMode(-1);
				bypassed = false;
				// If MIDI output was on, the alt key is pressed once on the way out.
				if(midiOutEnabled) handleControlKey(ViewIds.csf_alt, 1, 0);

				for(int i = 0; i < 8; i++)
					channels[i].setChannelActive(0, true);	

				// The map's fader position is saved. With protocol 3 the master fader is disabled;
				// otherwise the DAW position is put back when the map had taken the fader.
				faderBackup = fader.getValue();
				if(dawProfile != null && dawProfile.getProtocol() == 3) fader.setEnabled(false);
				else if(lastMessage != null) fader.setValue(lastValue);
				if(ObjectTunnel.isFree) closeActivity();
			}
			else
			{
				// These shared modes refuse map mode; the shift button is reset and nothing is
				// loaded.
				if(ObjectTunnel.tdawMode || ObjectTunnel.tdawExtMode)
				{
					resetConnection();
					busy2 = false;
					((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(!busy2 ? 0 : 1, -1);
					return;
				}

				// When isFree is set, feature bit 0x10 refuses map mode outright. Otherwise
				// message 0x2102 (case 8450, saveMidiPrefs) is scheduled once, 15 minutes ahead.
				if(ObjectTunnel.isFree)
				{
					if((ObjectTunnel.featureFlags & 0x10) != 0)
					{
						ObjectTunnel.capturing = false;
						bypassed = false;
						return;
					}
					if(!uiHandler.hasMessages(0x00002102))
					{
						Message m = Message.obtain();
						m.what = 0x00002102;
						uiHandler.sendMessageDelayed(m, 1000*60*15);		// in 15 minutes
					}
				}
				
				// Pending display-text messages are dropped so DAW text does not overwrite the map
				// banner.
				uiHandler.removeMessages(3);
				if(bypassed && midiOutEnabled) handleControlKey(ViewIds.csf_alt, 1, 0);
			}
		}
		catch(Exception e) { e.printStackTrace(); return; }

		if(yes)
		{
			String filename = "default.xml";

			try
			{
				try	
				{	
					filename = prefs.getString("midi_map", "default.xml");

					// A map file with "_extender" in its name triggers a warning when the profile
					// uses protocol 3 and there is no connection.
					if(filename.toLowerCase().indexOf("_extender") != -1 && dawProfile.getProtocol() == 3 && !connected)
						handleCommand("warningDialog_The extender MIDI mapping is not currently HUI compatible!");

					DeviceUtils.logIfVerbose(0x02, "Loading MIDI map: " + filename);

					list = getMapNodes(filename, "mixer/channel");

					if(list != null)
					{
						// A newly loaded map always starts at its first channel.
						channelOffset = 0;
						nodeList = list;
						ObjectTunnel.channelNodes = nodeList;
						String mapName = "MIDI map: " + prefs.getString("midi_map", "default.xml");

						if(mapName.indexOf(".xml") != -1) mapName = mapName.substring(0,mapName.indexOf(".xml"));
						// centered across the 56 characters of the eight channel displays
						labelText = emptyString.substring(0,(56-mapName.length())/2)+mapName;
						for(int i = 0; i < 8; i++)
						{
							try
							{
								channels[i].setDisplayText(0, labelText.substring(i*7, i*7 +Math.min(7,labelText.length()-i*7)));
							}
							catch(Exception exp)
							{
								channels[i].setDisplayText(0, "       ");
							}
						}
					}
					
					// If loading gives no nodes, the previously loaded nodes are reused, so the
					// strips keep their last map.
					if(nodeList == null && ObjectTunnel.channelNodes != null) nodeList = ObjectTunnel.channelNodes;
					if(nodeList != null)
					{
						for(int i = 0; i < 8; i++)
						{
							// Strips start active in state 5 when connected and 1 otherwise; the
							// second argument is true only when no new map was read.
							channels[i].setChannelActive(connected ? 5 : 1, list == null);
							channels[i].setMIDINode((Element)nodeList.item(channelOffset+i));
						}
					} 
					
					bypassed = true;
					
					try
					{
						NodeList ml = MidiMapIO.findChildById(layoutDocument.getDocumentElement(), "mixer", -1).getElementsByTagName("master");
						if(ml != null && ml.getLength() > 0)
						{
							lastMessage = MidiMapIO.getBytesAttribute((Element)ml.item(0), "midi");
							// pitch bend carries a 14 bit value, anything else the third byte
							maxValue = (lastMessage[0] & 0xF0) == 0xE0 ? lastMessage[1] | (lastMessage[2] << 7) : lastMessage[2];
							// The map takes the master fader: its DAW position goes to lastValue
							// and the map's saved position comes back.
							fader.setEnabled(true);
							lastValue = fader.getValue();
							fader.setValue(faderBackup);
						}
						else lastMessage = null;
					}
					catch (Exception e)	{	}

					if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) == 0)
						System.currentTimeMillis();
					// The map-name banner is cleared after 2.5 seconds, and the lower row at once.
					if(list != null && getViewText(ViewIds.upperDisplay).indexOf("MIDI map") != -1) 
					{
						showDisplayTextDelayed(-1, emptyString, 2500);
						showDisplayTextDelayed(-2, emptyString, 0);
					}
				}
				catch(SAXParseException exception) 
				{
					// The parser message is shortened to the text after the first ": " and before
					// "in java", then shown with an option to open the XML.
					String n = exception.toString().substring(exception.toString().indexOf(":")+2);
					if(n.indexOf("in java") != -1)	n = n.substring(0, n.indexOf("in java"));
					DeviceUtils.showConfigurableDialog(appContext, "Invalid XML!", n, new EditorLauncher(appContext, n), "Show XML", "Cancel");
					return;
				}
				catch(FileNotFoundException exception) 
				{	
					String n = exception.toString().substring(exception.toString().indexOf(":")+2); 		
					// From API 23 on, a file error shows the file name with a longer explanation;
					// lastLabel is cleared and capture is not entered.
					if(Build.VERSION.SDK_INT >= 23)
					{
						if(filename.indexOf(".xml") < 0) filename = filename + ".xml";
						DeviceUtils.showMessageDialog(appContext, "Can not access "+filename+"!", "The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occured. Unable to enter MIDI mode!");
					}
					else DeviceUtils.showMessageDialog(appContext, "File not found!", n);
					lastLabel = "";			
					return;
				}
				catch(Exception e) 				{ e.printStackTrace(); return; }
			}
			catch(Exception e) 				{ e.printStackTrace(); return; }
		}

		try
		{
			if(bypassed)
			{
				// The MIDI input and its receiver are created once and reused; the receiver is
				// added to the input each time map mode is entered here.
				if(audioListener == null) audioListener = openMidiInput();
				if(cInputListener == null) cInputListener = new ControlSurface.DataReceiver();
				audioListener.addListener(this.cInputListener);
			}

			// A freshly loaded map uses sendDisplayText for 5000 on the upper row; otherwise the
			// rows show map or DAW text according to bypassed.
			if(yes && list != null && labelText != null) 	sendDisplayText(ViewIds.upperDisplay, 5000, ObjectTunnel.getMidiDisplayText(0, -1));
			else 											showDisplayTextDelayed(ViewIds.upperDisplay, bypassed ? ObjectTunnel.getMidiDisplayText(0, -1) :  ObjectTunnel.getDisplayText(0), 0);
			showDisplayTextDelayed(ViewIds.lowerDisplay, bypassed ? ObjectTunnel.getMidiDisplayText(1, -1) :  ObjectTunnel.getDisplayText(1), 0);
		}
		catch(Exception e) 				{ e.printStackTrace(); }
	}

	/* (non-Javadoc)
	 * @see de.rennotro.controlsurface.ControlSurface#handleButton(int, int)
	 */
	@Override
	public boolean onPair(int id, int status)
	{
		// The low nibble of status is the button value. Bit 0x100 only marks the control as
		// touched. Bit 0x10 with a non-zero value marks it and also handles the key.
		int val = status & 0x0f;
		if((status & 0x100) != 0)
		{
			dawProfile.markTouched(id);
			return true;
		}
		if((status & 0x10) != 0 && val > 0)
			dawProfile.markTouched(id);
		return handleControlKey(id, val, 0);
	}

	/**
	 * Handles taps and drags on text views: shortcut labels, assign display, timecode, the strip
	 * text rows and the portrait assign view. It returns true only when a branch stops early.
	 */
	boolean handleTouch(int id, MotionEvent event, int pointer, boolean down)
	{
		try
		{
			if(id == ViewIds.sc_keys_txt && down)
				showKeyboard();
			else if(id == ViewIds.sc_xy_txt && down)	
				showXYPad();
		} catch(Exception e) { }

		try
		{
			if(down) 
			{
				// Every down records the start point that the drag checks below measure from.
				if(touchPoint == null) touchPoint = new Point();
				touchPoint.set((int)event.getX(pointer), (int)event.getY(pointer));
			}
			
			if(id == ViewIds.csf_assign)
			{
				// Tapping the assign display while it shows "NC" starts DAW initialisation on a
				// new thread.
				if(statusText.getText().toString().equalsIgnoreCase("NC"))
					new Thread(new ControlSurface.DawInitTask()).start();
			}
			else if(id == ViewIds.csf_tc)
			{
				boolean down2 = TouchUtils.isPointerDown(event, pointer);

				if(down2)
				{
					long time = System.currentTimeMillis();
					// Two downs on the timecode within 350 ms open the big time view.
					if(time-lastChangeTime < 350)
					{
						openBigTime();
						return true;
					}
					else lastChangeTime = time;
				}
				
				// Sequencer mode 3 fixes the timecode length at 10 characters.
				if(sequencerMode == 3)
				{
					defaultTrack = 10;
					return true;
				}
				
				if(screenSize == null) screenSize = new Point();
				if(down2) screenSize.set((int)event.getX(pointer), (int)event.getY(pointer));

				int dir = TouchUtils.getScrollDirection(event, pointer, screenSize, 0, 25);
				if(dir == 0) return true;

				// Vertical drags change the visible timecode length between 9 and 13 characters.
				// Growing from 9 jumps to 11 and appends ".0"; shrinking drops one more character
				// if the text would end on a dot.
				if(dir < 0 && defaultTrack < 13) 
				{
					defaultTrack += defaultTrack == 9 ? 2 : 1;
					if(!timecodeFrozen) timecodeView.setText(timecodeView.getText()+(timecodeFrozen ? "" : (defaultTrack == 11 ? ".0" : "0")));
				}
				else if(dir > 0 && defaultTrack > 9)
				{
					defaultTrack -= 1;
					if(timecodeView.getText().toString().lastIndexOf(".") == defaultTrack-1) defaultTrack--;
					if(!timecodeFrozen) timecodeView.setText(timecodeView.getText().toString().substring( 0, defaultTrack));
				}
				// Only the low nibble of "maxTCLength" holds the length (at most 13); the mask
				// keeps bits 4 to 11.
				saveInt("maxTCLength", (prefs.getInt("maxTCLength", dawProfile.getTimeDigits()) & 0x0FF0 | defaultTrack));
			}
			else if(id == ViewIds.ch_text_upper || id == ViewIds.ch_text_lower)
			{
				// In edit mode, a press on the strip text rows schedules the title dialog
				// (0x00010026, case 65574) for 600 ms later. Releasing sooner cancels it and
				// selects the tapped field; releasing later does nothing more.
				if(bypassed && assignmentTarget == 1)
				{
					if(down)
					{
						pollStamp = System.currentTimeMillis();
						if(assignmentTarget == 1)
						{
							Message m = Message.obtain();
							m.what = 0x00010026;
							channels[0].getLocationOnScreen(screenLocation);
							// target is the strip column under the finger, plus 8 for the lower
							// row, so case 65574 can recover strip and row.
							int target = (int)((event.getX()-screenLocation[0])/channels[0].getWidth());
							if(target > 7) return true;
							target = id == ViewIds.ch_text_lower ? target+8 : target;
							Bundle b = new Bundle();
							b.putInt("hit", target);
							m.setData(b);
							System.out.println("send >> "+target);
							uiHandler.sendMessageDelayed(m, 600);
						}					
					}
					else 
					{
						if(System.currentTimeMillis()-pollStamp > 600) return true;
					}
					if(down) return true;
					if(TouchUtils.isPointerUp(event, -1))
					{
						uiHandler.removeMessages(0x00010026);
						int col = (int)(event.getX()/channels[0].getWidth());
						if(col < 4)
						{
							// Fields map to columns 0 to 3 on the upper row and 4 to 7 on the
							// lower row, though selectControl rejects anything past the control's
							// last field.
							if(selectControl(id == ViewIds.ch_text_lower ? col+4 : col)) return true;
						}
					}
				}
				
				// A long drag (threshold 70) pages and a short one (threshold 20) banks. Each
				// sends press and release 20 ms apart, or in the offline map case scrolls the map
				// by 8 channels or 1.
				int dir = TouchUtils.getScrollDirection(event, pointer, touchPoint, 0, 70);
				
				if(dir != 0)
				{
					if(bypassed && !connected)
					{
						migrateSettings(-dir*8, 1);
						return true;
					}
					controller.handleResponse(dir > 0 ? 310 : 311, 1);
					try
					{
						Thread.currentThread().sleep(20);
					} catch(InterruptedException e) {}
					controller.handleResponse(dir > 0 ? 310 : 311, 0);
				}
				else
				{	
					dir = TouchUtils.getScrollDirection(event, pointer, touchPoint, 0, 20);
					if(dir != 0)
					{
						if(bypassed && !connected)
						{
							migrateSettings(-dir, 1);
							return true;
						}
						// Bank drags are offered to the profile's jog first.
						if(!dawProfile.jog(dir > 0 ? -1 : 1, 1))
							controller.handleResponse(dir > 0 ? 312 : 313, 1);
						try
						{
							Thread.currentThread().sleep(20);
						} catch(InterruptedException e) {}
						if(!dawProfile.jog(dir > 0 ? -1 : 1, 0))
							controller.handleResponse(dir > 0 ? 312 : 313, 0);
						return true;
					}
				}
			}
			else if(id == ViewIds.tcs_assign && !down)
			{
				// Holding longer than one second enters the hard assign mode, except for protocol
				// 3.
				boolean rec = event.getEventTime()-event.getDownTime() > 1000;
				if(dawProfile != null && dawProfile.getProtocol() == 3) rec = false;
				setRecovering(!hidden, rec);
			}
		}catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	/**
	 * send meter updates
	 */
	public void sendLevels(final int[] l) {
		// Levels are dropped before the handler exists and while a DAW profile is being created.
		if (uiHandler == null || dawCreating)
			return;
		Message m = Message.obtain();
		m.what = LEVEL_UPDATE;
		Bundle b = new Bundle();
		b.clear();
		b.putIntArray("levels", l);
		m.setData(b);
		uiHandler.sendMessage(m);
	}

	/**
	 * handles incoming MIDI: LCD sysex, meter values and control messages
	 */
	private void handleSysex(byte[] b) {
		int msg = b[0] & 0xff;
		// LCD message
		if (msg == 0xf0) {
			// A display sysex needs a fixed header in bytes 1 to 3, command byte 5 equal to 18,
			// and a start offset in byte 6.
			if (b.length > 7 && b[1] == 0x0 && b[2] == 0x0
					&& (b[3] & 0xff) == 0x66 && b[5] == 18) {
				// Offsets 0 to 55 start in the upper line, 56 and up in the lower; for example,
				// offset 60 writes the lower buffer from position 4.
				int nx = b[6] & 0xff;
				int l = nx > 55 ? 1 : 0;
				nx -= l == 1 ? 56 : 0;
				CharBuffer cb = l == 0 ? charBufferA : charBufferB;
				cb.position(nx);
				// Bytes from 7 to before the last are copied; values 0, above 128 and 63 become
				// spaces.
				for (int j = 7; j < Math.min(63 - nx, b.length - 1); j++)
					cb.put((b[j] & 0xff) > 0 && (b[j] & 0xff) <= 128 && (b[j] & 0xff) != 63 ? (char) b[j]
							: ' ');
				cb.position(0);
				if (l == 0) {
					if (bypassed)
						showDisplayTextDelayed(ViewIds.upperDisplay, cb.toString()
								.trim(), 1);					
				} else if (l == 1) {
					if (bypassed)
						showDisplayTextDelayed(ViewIds.lowerDisplay, cb.toString()
								.trim(), 1);
				}
				// A message carrying more than 56 characters continues into the lower line from
				// byte 63.
				if (b.length - 7 > 56) {
					charBufferB.position(0);
					for (int j = 63; j < b.length - 1; j++)
						charBufferB.put((b[j] & 0xff) == 0 || (b[j] & 0xff) == 63 ? ' '
								: (char) b[j]);
					charBufferB.position(0);
					if (bypassed)
						showDisplayTextDelayed(ViewIds.lowerDisplay, charBufferB.toString()
								.trim(), 1);
					displayBuffer.replace(0, 56, charBufferB.toString().trim());
				}
			}
			// LED meter
		} else if (msg == 0xd0) {
			if (bypassed)
				channels[(b[1] >> 4)].setLevel(b[1] & 0xf);
			// Control message
		} else {
			// In DAW mode the first map channel whose controls match stores the value; pitch bend
			// combines both data bytes and drops the data-1 match. In map mode the first strip
			// that recognises the bytes takes them.
			for (int i = 0; i < 8; ++i) {
				if (!bypassed) {
					int value = b.length > 2 ? (b[2] & 0xff) : 0, cc = b.length > 1 ? (b[1] & 0xff)
							: -1;
					if ((msg & 0xf0) == 0xe0) {
						value = (b[1] >> 4 | b[2] << 3);
						cc = -1;
					}
					if (setControlValue(false, msg, cc, value,
							(Element) nodeList.item(i)))
						break;
				} else {
					int code = channels[i].findChannelIndex(b);
					if (code != -1) {
						channels[i].updateFromMessage(code, b);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onTimecode(final CharBuffer cb) {
		// Formats the timecode to defaultTrack characters, drops a trailing dot, and posts it as a
		// TOGGLE_DISPLAYS message. For example, "001.02.03." is shown as "001.02.03".
		String tt = dawProfile.formatTime(cb, defaultTrack);
		if (tt != null && tt.length() > 1) {
			// On special layout codes, a pending timecode message is dropped when the new text
			// contains the previous label, so only the newest is shown.
			if (DeviceUtils.isSpecialCode(introFlags)) {
				if (uiHandler.hasMessages(TOGGLE_DISPLAYS)
						&& tt.indexOf(defaultLabel) != -1)
					uiHandler.removeMessages(TOGGLE_DISPLAYS);
				defaultLabel = tt.substring(0, tt.length() - 1);
			}
			Message m = Message.obtain();
			m.what = TOGGLE_DISPLAYS;
			Bundle b = new Bundle();
			b.clear();
			b.putCharSequence("timecode",
					tt.lastIndexOf(".") == tt.length() - 1 ? tt.substring(0, tt
							.length() - 1) : tt);
			m.setData(b);
			uiHandler.sendMessage(m);
		}
	}

	/**
	 * @param nrs
	 *            new level values
	 */
	private void setLevels(int[] nrs) {
		try {
			// Strips only take DAW levels outside map mode; the portrait channel strip always
			// does.
			if (!bypassed) {
				for (int i = 0; i < channels.length; i++)
					channels[i].setLevel(nrs);
			}
			if (channelStrip != null)
				channelStrip.setLevel(nrs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * with a delay of 0, upper and lower display text is split into parts of 7
	 * characters over the 8 channels; everything else goes to the super class
	 * 
	 * @param mode
	 *            display id
	 * @param t
	 *            line text
	 * @param delay
	 *            delay mode
	 */
	@Override
	public void showDisplayTextDelayed(int mode, CharSequence t, int delay) {
		try {
			// The text is split into 7-character slices per strip, as in MessageHandler case 3,
			// and strips past the end of the text get blanks.
			if (delay == 0 && (mode == ViewIds.upperDisplay || mode == ViewIds.lowerDisplay)) {
				if (mode == ViewIds.upperDisplay) {
					upperDisplayText = t.toString();
					for (int i = 0; i < 8; i++) {
						try {
							channels[i].setDisplayText(0, upperDisplayText.substring(i
									* 7, i * 7
									+ Math.min(7, upperDisplayText.length() - i * 7)));
						} catch (Exception e) {
							channels[i].setDisplayText(0, "       ");
						}
					}
				} else if (mode == ViewIds.lowerDisplay) {
					lowerDisplayText = t.toString();
					for (int i = 0; i < 8; i++) {
						try {
							channels[i].setDisplayText(1, lowerDisplayText.substring(i
									* 7, i * 7
									+ Math.min(7, lowerDisplayText.length() - i * 7)));
						} catch (Exception e) {
							channels[i].setDisplayText(1, "       ");
						}
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Delayed text and other display ids go through the superclass, with no forcing.
		super.showDisplayTextForced(mode, t, delay, false);
	}

	/**
	 * posts a function key event to the UI
	 */
	public void sendFunctionKey(int type, int state) {
		Message m = Message.obtain();
		Bundle functionKey = new Bundle();
		functionKey.clear();
		m.what = FUNCTION_KEY;
		// Key 317 also switches the profile's feature on or off when the profile supports feature
		// 1.
		if (type == 317 && dawProfile != null && dawProfile.hasFeature(1)) {
			dawProfile.setFeatureEnabled(state > 0);
		}
		functionKey.putIntArray("functionKey", new int[] { type, state });
		m.setData(functionKey);
		try {
			uiHandler.sendMessage(m);
		} catch (NullPointerException npe) {
		}

	}

	/**
	 * switches the channel strip into or out of assign mode
	 * 
	 * @param on
	 *            enter or leave
	 */
	@Override
	protected void setRecovering(boolean on, boolean hard) {
		try {
			if (on) {
				hidden = true;
				inverted = hard;
				// The strip's channel is remembered unless the previous assign already reported 8.
				if (channelFlags != 8) currentChannel = channelStrip.getTCSChannel();

				channelFlags = channelStrip.enterAssignMode(true, hard,
						ObjectTunnel.modeTable[0][hard ? 8 : (mode < 0 ? 0 : mode)]);
			} else {
				hidden = false;
				inverted = false;

				channelFlags = channelStrip.enterAssignMode(false, false,
						ObjectTunnel.modeTable[0][mode < 0 ? 0 : mode]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * a channel state has changed - update Tablet
	 * 
	 * @param int channel (all)/nr (0..7)
	 * @param int state
	 */
	protected void setChannelState(int ch, int state, boolean on) {
		try {
			// A negative channel applies the flag to every strip.
			if (ch < 0) {
				for (int i = 0; i < channels.length; i++)
					channels[i].onFlagChanged(state, on);
			} else
				channels[ch].onFlagChanged(state, on);
		} catch (Exception e) {
		}
	}

	/**
	 * selects the touched component for assignment editing
	 */
	@Override
	protected boolean attachTouchComponent(int cId, MultitouchComponent aTmc) {
		if (assignmentTarget == -1)
			return false;
		if (editComponent != null) {
			if (editComponent.equals(aTmc)) {
				if (editComponent.getId() == ViewIds.ch_enc) {
					// second tap on the encoder within 400 ms
					if (System.currentTimeMillis() - lastEncoderPressTime < 400l) {
						Element midiNode = MidiMapIO.findChildById(channels[cId]
								.getMIDINode(), "control", 1);
						loadMidiMapping(midiNode);
					}
					lastEncoderPressTime = System.currentTimeMillis();
				}
				return false;
			} else
				editComponent.setEditMode(-1);
		}
		// A touch in learn mode arms learning for this control.
		if (assignmentTarget == 2)
			setEditMode(3);
		aTmc.setEditMode(assignmentTarget);
		editComponent = aTmc;
		if (assignmentTarget == 1
				|| assignmentTarget == 3) {
			int ctrl = -1;
			// Control numbers follow the map: 0 encoder, 2 arm, 3 solo, 4 mute, 5 select, 6
			// slider. These are the same numbers onConfigurationChanged reads back from the
			// element id.
			if (editComponent.getId() == ViewIds.ch_enc) {
				lastEncoderPressTime = System.currentTimeMillis();
				ctrl = 0;
			} else if (editComponent.getId() == ViewIds.ch_arm)
				ctrl = 2;
			else if (editComponent.getId() == ViewIds.ch_solo)
				ctrl = 3;
			else if (editComponent.getId() == ViewIds.ch_mute)
				ctrl = 4;
			else if (editComponent.getId() == ViewIds.ch_select)
				ctrl = 5;
			else if (editComponent.getId() == ViewIds.ch_slider)
				ctrl = 6;
			if (ctrl >= 0) {
				try {
					selectedChannel = cId;
					Element midiNode = MidiMapIO.findChildById(channels[cId]
							.getMIDINode(), "control", ctrl);
					loadMidiMapping(midiNode);
				} catch (Exception e) {
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes e the edited element and reads its midi bytes. Without bytes, strips 0 to 3 show the
	 * plain edit labels, or the NRPN labels on the lower row when the element has an "nrpn"
	 * attribute. With bytes in edit mode, the field display is drawn and field 0 highlighted on
	 * strip 0.
	 */
	private void loadMidiMapping(Element e) {
		mappingElement = e;
		current = e;
		midiBytes = MidiMapIO.getBytesAttribute(mappingElement, "midi");
		if (midiBytes == null) {
			for (int ii = 0; ii < 4; ++ii) {
				channels[ii].setDisplayLine(0, MidiNames.editLabels[ii]);
				if (mappingElement == null || !mappingElement.hasAttribute("nrpn"))
					channels[ii].setDisplayLine(1, null);
				else
					channels[ii].setNameText(1, MidiNames.nrpnLabels[ii]);
			}
		} else if (assignmentTarget == 1) {
			updateChannelDisplay();
			channels[editChannel].setTextHighlight(0, 1);
		}
	}

	/**
	 * Set the titles or subtitles on the selected channel
	 * @param ch The 0-based channel number
	 * @param titleRow Title (0) or subtitle (1)
	 */
	private void showTitleDialog(final int ch, final int titleRow) {
		// The row chosen by a long press gets a one-line dialog prefilled with the edited
		// element's title; OK or Enter set strip ch's title or subtitle text.
		LinearLayout ll = new LinearLayout(appContext); 
		final EditText title = new EditText(appContext);
		title.setText(current.getAttribute("title"));
		title.setMaxLines(1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(20*scale), (int)(16*scale), (int)(20*scale), (int)(16*scale)); 
		title.setInputType(InputType.TYPE_CLASS_TEXT);
		ll.addView(title, lp); 
		final AlertDialog.Builder bb = new AlertDialog.Builder(appContext);
		bb.setTitle("Ch."+ (ch+1) + (titleRow == 0 ? " Title" : " SubTitle"))
		.setView(ll).setPositiveButton("Ok",  
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					channels[ch].setTitleText(titleRow, title.getText().toString());
				}
		}).setNegativeButton ("Cancel",  
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					dialog_open = false;
				}
		});
		final AlertDialog dia = bb.show();
		title.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
				channels[ch].setTitleText(titleRow, title.getText().toString());
				dia.dismiss();
				return true;
			}
		});
	}

    /**
     * posts transport keys (500..505) and function keys to the ui handler
     */
    @Override
    public void onTransportChange(int key, int val) {
        Message msg = Message.obtain();
        // Keys 500 to 505 become transport messages with their state row; for example, 503 with
        // value 1 stores {503, 1} in row 3. Higher keys go out as function keys (case 6); keys
        // below 500 would give a negative index.
        int index = key - 500;
        if (index > 5) {
            Bundle b = new Bundle();
            b.clear();
            msg.what = 6;
            b.putIntArray("functionKey", new int[] { key, val });
            msg.setData(b);
        } else {
            msg.what = 1;
            int[][] states = transportStates;
            states[index][0] = key;
            states[index][1] = val;
            Bundle b = new Bundle();
            b.clear();
            b.putIntArray("transport", transportStates[index]);
            msg.setData(b);
        }
        uiHandler.sendMessage(msg);
    }

	/**
	 * Set the content of one of the displays if the given id is 0 or 1
	 * Or set the track name if id is 8
	 * @param id Id of display
	 * @param textId Id of text to be set	
	 * @param text Text to be set
	 */
	@Override
	public void onDisplayText(int id, int textId, String text) {
		// Only ids 0, 1 and 8 pass. Rows 0 and 1 are always stored in the shared text, but in map
		// mode only id 8 (track name, sent as display_3 for the status text) is posted.
		if (id > 1 && id != 8) return;
		if (id <=1 ) ObjectTunnel.setDisplayText(id, text);
		if (bypassed && id != 8) return;
		final Message m = Message.obtain();
		m.what = 3;
		final Bundle b = new Bundle();
		b.clear();
		b.putCharSequence(displayNames[id == 8 ? 2 : id], text);
		m.setData(b);
		try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
	}

	/**
	 * Passes the page state on to the UI handler
	 * @param pageState Page state
	 * @param what selector
	 */
	@Override
	public void onPageState(int pageState, int what) {
		final Message m = Message.obtain();
		m.what = 7;
		final Bundle b = new Bundle();
		b.clear();
		b.putIntArray("pageState", new int[] {pageState, what});
		m.setData(b);
		uiHandler.sendMessage(m);
	}

	/**
	 * Set name of selected channel
	 * @param id Id of button that was pressed
	 * @param textId Id of text
	 * @param name Name to be displayed
	 */
	@Override
	public void onChannelLabel(int id, int textId, String name) {
		final Message m = Message.obtain();
		m.what = 9;
		// Names are stored in the shared array of 8, created on first use; the handler gets only
		// the index and reads the array.
		if (presetNames == null) presetNames = new String[8];
		presetNames[id] = (String)name;
		final Bundle b = new Bundle();
		b.clear();
		b.putInt(displayNames[3], (Integer)id);
		m.setData(b);
		try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
	}

	/**
	 * sets or clears state bits of a channel and posts the change to the UI
	 * 
	 * @param channel
	 *            channel index
	 * @param state
	 *            state bits
	 * @param on
	 *            set when > 0, cleared otherwise
	 */
	@Override
	public void onChannelState(int channel, int state, int on) {
		try {
			// The shared channel state bits are updated at once, before the UI message is handled.
			ObjectTunnel.channelStates[channel] = on > 0 ? (ObjectTunnel.channelStates[channel] | state)
					: (ObjectTunnel.channelStates[channel] & (~state));
		} catch (Exception e) {
		}
		Message m = Message.obtain();
		m.what = INIT_CHANNELS;
		Bundle info = new Bundle();
		info.clear();
		info.putIntArray("chState", new int[] { channel, state, on });
		m.setData(info);
		try {
			uiHandler.sendMessage(m);
		} catch (NullPointerException npe) {
		}
	}

	@Override
	public void onEncoderChange(int baseId, int mode, int id) {
		// An id of 0 is ignored. Outside map mode the change is posted for the strips; base ids
		// above 7 stop after that.
		if (id == 0) return;
		if (!bypassed) {
			final Message m = Message.obtain();
			m.what = 8;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("encoder", new int[] { baseId, mode, id });
			m.setData(b);
			try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
		}
		if (baseId > 7 ) return;
		try {
			// The low nibble of mode is a position starting at 1, stored as valueRange × (n - 1).
			// For example, with valueRange 102.4, n = 4 gives ceil(307.2) = 308 normally, or 307
			// truncated on the mapping path, which skips storing while altPressed is set.
			if (!inMapping && !menuVisible) ObjectTunnel.setEncoderValue(baseId, (mode & 0xf) != 0 ? (int)Math.ceil(valueRange*((mode & 0xf)-1)) : 0, true);
			else if (!altPressed) ObjectTunnel.setEncoderValue(baseId, (mode & 0xf) != 0 ? (int)(valueRange*((mode & 0xf)-1)) : 0, false);
		} catch (Exception e) { }
	}

	@Override
	public void onToggle(final int index, boolean aFlag, final int state) {
		try {
			// The meter flag and dawCreating depend on the DAW type: types 2 and 5 each blank the
			// meters when creation starts; types 12, 4 and 15 turn the flag on only for states 7,
			// 3 and 6.
			if (dawProfile != null) {
				if (dawProfile.getDawType() == 2) {
					if (aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = aFlag && state == 1 ? true : false;
					aFlag = aFlag && (state & 4) != 0;
				} else if (dawProfile.getDawType() == 5) {
					if (!aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = !aFlag && state == 1 ? true : false;
					aFlag = aFlag && state == 3;
				} else {
					dawCreating = false;
					aFlag = dawProfile.getDawType() == 12 ? (state == 7)
							: (dawProfile.getDawType() == 4 ? (state == 3) : (dawProfile.getDawType() == 15 && state == 6));
				}
			}
			// Only a change of the flag re-applies meter mode on the UI thread; a strip that
			// reports 1 gets its lower row text restored from the shared text.
			if (aFlag != activeFlag && dawProfile != null) {
				activeFlag = aFlag;
				Runnable r = new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < 8; i++) {
								int clamped = channels[i].setMeterMode(activeFlag,
										state);
								if (clamped == 1)
									channels[i].setDisplayText(1,
											ObjectTunnel.getDisplayText(1).substring(i * 7, i * 7 + 7));
							}
						} catch (Exception e) {
						}
					}
				};
				uiHandler.post(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the DAW state that the methods above post to the ui handler
	@Override
	public void onLevels(int[] levels) { sendLevels(levels); }
	@Override
	public void onFunctionKey(int id, int state) { sendFunctionKey(id, state); }
	@Override
	public void onControlMessage(int id, int value) { sendFunctionKey(id, value); }

	@Override
	public void onValueChanged(int value, int flags) {

	}

	@Override
	public void onModeChanged(int mode) {

	}
    
    /**
     * Pushes preferences, shared values and transport state into the freshly bound views: strip
     * options and calibration, DAW fader positions, button flags and display slices, master fader,
     * MMC sender, record colours and the portrait strip. Finally it lets the controller re-check
     * the session type.
     */
    private void setValues() {
        try{
        	float calFaderZero = getCalibratedFaderZero();
        	boolean noCalMtrs = prefs.getBoolean("calibrateMeters", false);
        	final int encIam = getIntPref("enc_iam", 0);

        	for(int f=0; f<channels.length; f++) {
        		channels[f].setMeterValue(-1, colors[14]);
        		channels[f].applySetting(0,  prefs.getBoolean("allow_fader_jumps", false)  ? 1 : 0);
        		channels[f].applySetting(1, Integer.valueOf(prefs.getString("mixer_selects", "2")) );
        		channels[f].setEncoderCapture(prefs.getBoolean("mcu_led_ring", true), 0);
        		channels[f].applySetting(2,  prefs.getBoolean("trad_colors", true) ? 1 : 0);
        		channels[f].applySetting(3, Integer.valueOf(prefs.getString("enc_velocity", "0")) );
        		channels[f].applySetting(4, prefs.getBoolean("dynEncRes", true) ? 1 : 0 );

        		// Setting 5 is only applied for "enc_iam" values 0 and 1 (as 0 and 2).
        		if(encIam < 2) channels[f].applySetting(5, encIam*2 );

        		// A stored zero point of -1 means no calibration was saved.
        		if(calFaderZero != -1) {
        			channels[f].calibrate(calFaderZero, noCalMtrs);
        			try{
        				fader.calibrate(calFaderZero);
        			} catch(Exception ie) {};
        		}

            // In map mode the strip faders keep their map values.
            if(!bypassed) applyFaderValues(new int[]{f, ObjectTunnel.getFaderValue(f, inMapping)}); // the faders

			// The lowest four shared button bits set the held state of the first four strip
			// buttons.
			for(int b=0; b<4; b++) channels[f].setButtonHeld(1<<b, (ObjectTunnel.channelButtonFlags[f]>>b)&1);

			// Row texts are restored from the last DAW text unless it is still the start-up
			// banner.
			try{if(f < 8 && upperDisplayText != null && upperDisplayText.indexOf("TouchDAW") < 0) 
				channels[f].setDisplayText(0, upperDisplayText.substring(f*7, f*7 + Math.min(7, upperDisplayText.length()-(f*7)  ))); }
			catch(Exception ie) { channels[f].setDisplayText(0, "       "); };
			
			try{if(f < 8 && lowerDisplayText != null && lowerDisplayText.indexOf("np 20") < 0) 
				channels[f].setDisplayText(1, lowerDisplayText.substring(f*7, f*7 + Math.min(7, lowerDisplayText.length()-(f*7)  ))); }
			catch(Exception ie) { channels[f].setDisplayText(1, "       "); };
			// The strip of the current mode is marked held with flag 8.
			if(f == mode) channels[f].setButtonHeld(8, 1);
		}
        
        
        fader.setValue( ObjectTunnel.getFaderValue(8, false) );
        fader.setAllowJumps( prefs.getBoolean("allow_fader_jumps", false) );


        try{
        	((TransportButton)findViewById(ViewIds.csf_play)).applyState(ObjectTunnel.transportStates[3]>0 ? 1 : 0, ObjectTunnel.transportStates[3]>0 ? colors[3] : colors[8]);
        	((TransportButton)findViewById(ViewIds.csf_stop)).applyState(ObjectTunnel.transportStates[3]>0 ? 0 : 1, ObjectTunnel.transportStates[3]>0 ? colors[8] : colors[3]);
			((TransportButton)findViewById(ViewIds.csf_rec)).applyState(ObjectTunnel.transportStates[4]>0 ? 1 : 0, -1);
		} catch(Exception ie) { ie.printStackTrace(); };

        try{
        	// jogMode is re-read on every call; the MMC sender is created once and only its
        	// target, 127 by default, is updated.
        	jogMode = Integer.valueOf( prefs.getString("sendMMC", "0") );
        	if(jogMode > 0) {
        		int mmcTarget = 127;
        		try{
        			mmcTarget = Integer.valueOf( prefs.getString("mmcTarget", "127") );
        		}catch(Exception ie){};
        		if(mmcSender == null && midiService != null) mmcSender = new MmcSender(mmcTarget, midiService.openPort(auxSession, this));
        		try{
        			mmcSender.setTarget(mmcTarget);
        		}catch(Exception ie){};
        	}
        }catch(java.io.IOException ie2){
   			// Log exception message.
        	DeviceUtils.logIfVerbose(-1, "TV - setValues " + ie2.toString());
   			// An IOException whose message contains "no connectivity" sets the shared
   			// noConnectivity flag.
   			if(ie2.getMessage().indexOf("no connectivity") != -1) {
   				ObjectTunnel.noConnectivity = true;
   			}
       	}catch(Exception ie) {
       		DeviceUtils.logIfVerbose(-1, "TV - setValues " + ie.toString());
       	}

		try{
			// "trad_colors" picks a fixed red fill for the record icon; otherwise colour 3 on a
			// white fill.
			if(prefs.getBoolean("trad_colors", true)) {
				((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xFF91110D);
				ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(appResources, DrawableIds.csf_record_0, 0xFF91110D, screenWidth, scale);
			} else {
				((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xFFFFFFFF);
				ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(appResources, DrawableIds.csf_record_0, colors[3], screenWidth, scale);
			}
			((TransportButton)findViewById(ViewIds.csf_rec)).setIcon(ObjectTunnel.recordIcon);
		} catch(Exception ie) { ie.printStackTrace(); };

		if(channelStrip != null) {
			if(skin == null || skin.isDefault()) channelStrip.setMeterLevel(-1, colors[0xe]);
			channelStrip.setOption(0,  prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
			channelStrip.setOption(2,  prefs.getBoolean("trad_colors", true) ? 1 : 0);
			channelStrip.setFaderPosition(getCalibratedFaderZero(), prefs.getBoolean("calibrateMeters", false));
		}
        
		if(controller != null) {
			controller.setSurface(this);
			cancelHandlerMessages();
			// isSessionVisible returns false when the selected profile type is already active and
			// otherwise creates the profile and returns true, so the timecode length is only reset
			// after a new profile.
			if(isSessionVisible(Integer.valueOf(prefs.getString("sequencer", "14")))) {
				defaultTrack = dawProfile.getLayoutId()==3 ? 10 : prefs.getInt("maxTCLength", dawProfile.getTimeDigits())&0xf;
			};
		}
		} catch(Exception e) { e.printStackTrace(); }
	};
	
	/**
	 * Draws the edited message across strip rows: channel, type and data bytes on the upper row
	 * (in hex when bigTimeEnabled), and the invert, pitch-wheel, title or mode options on the
	 * lower row, depending on the control type.
	 */
	private void updateChannelDisplay() {
		channels[0].setDisplayLine(0, "Ch: "+((midiBytes[0]&0xf)+1));
		// The type index folds note-off (8) into 0 and shifts the other status nibbles down by 9,
		// so CC (0xB) is 2; system messages fall past messageTypes and show "Can't edit".
		int msg = (midiBytes[0]&0xf0)>>4;
		if( msg == 0x8) msg = 0;
		else msg -= 0x9;
		if(msg < MidiNames.messageTypes.length) {
			// NRPN and RPN messages show the parameter MSB and LSB (bytes 2 and 4) instead of the
			// data bytes.
			if(msg == 0x02 && midiBytes.length >= 9) {
				channels[1].setDisplayLine(0, midiBytes[1] == 0x63 ? "T:NRPN" : "T:RPN");
				channels[2].setDisplayLine(0, "P.M:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[2]&0x7f).toUpperCase() : (midiBytes[2]&0x7f)));
				channels[3].setDisplayLine(0, "P.L:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[4]&0x7f).toUpperCase() : (midiBytes[4]&0x7f)));
			} else {
				if(MidiNames.messageTypes[msg].length() >= 4) {
					channels[1].setDisplayLine(0, "T:"+MidiNames.messageTypes[msg]);
				} else {
					channels[1].setDisplayLine(0, "T: "+MidiNames.messageTypes[msg]);
				}
				channels[2].setDisplayLine(0, midiBytes.length < 2 ? null : " D1:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[1]&0x7f).toUpperCase() : (midiBytes[1]&0x7f)));
				channels[3].setDisplayLine(0, midiBytes.length < 3 ? null : " D2:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[2]&0x7f).toUpperCase() : (midiBytes[2]&0x7f)));
			}
			if(editComponent instanceof Fader) {
				channels[0].setDisplayLine(1, "Inv:"+(MidiMapIO.getBooleanAttribute(mappingElement, "inv") ? "On" : "Off"));
				channels[1].setDisplayLine(1, "Pwe:"+(MidiMapIO.getBooleanAttribute(mappingElement, "pwe") ? "On" : "Off"));
				for(int ch = 2; ch<8; ch++) {
					channels[ch].setDisplayLine(1, null);
				}
			} else if(mappingElement.getAttribute("id").equals("1")) {
				for(int ch = 0; ch<8; ch++) {
					channels[ch].setDisplayLine(1, null);
				}
			} else {
				// Titles are cut to three characters plus a dot.
				channels[0].setDisplayLine(1, "Ti:"+(mappingElement.hasAttribute("title") ? mappingElement.getAttribute("title").substring(0, Math.min(mappingElement.getAttribute("title").length(), 3))+"." : "    "));
				if(editComponent instanceof Button) {
					try {
						// Older "toggle" and "single" attributes become modes 1 and 2 and are
						// removed from the element.
						if(mappingElement.hasAttribute("toggle")) {
							int tgl = Boolean.valueOf(mappingElement.getAttribute("toggle")) ? 1 : 0;
							mappingElement.setAttribute("mode", String.valueOf(tgl));
							mappingElement.removeAttribute("toggle");
						}
						if(mappingElement.hasAttribute("single")) {
							int sgl = Boolean.valueOf(mappingElement.getAttribute("single")) ? 2 : 0;
							mappingElement.setAttribute("mode", String.valueOf(sgl));
							mappingElement.removeAttribute("single");
						}
						int mode = Integer.parseInt(mappingElement.getAttribute("mode"));
						channels[1].setDisplayLine(1, "M: "+MidiNames.buttonModes[mode]);
					} catch(Exception btMode) {	
						channels[1].setDisplayLine(1, "M: "+MidiNames.buttonModes[0]);
					}
					for(int ch = 2; ch<8; ch++) {
						channels[ch].setDisplayLine(1, null);
					}
				} else { 
					if(editComponent instanceof Encoder) {
						channels[1].setDisplayLine(1, "Inv:"+(MidiMapIO.getBooleanAttribute(mappingElement, "inv") ? "On" : "Off"));
					} else {
						channels[1].setDisplayLine(1, null);
					}
					for(int ch = 2; ch<8; ch++) {
						channels[ch].setDisplayLine(1, null);
					}
				}
			}
		} else {
			DeviceUtils.logBytes(1, midiBytes);
			channels[1].setDisplayLine(0, "T:SysEx");
			channels[2].setDisplayLine(0, " Can't");
			channels[3].setDisplayLine(0, " edit");
		}
	}

	@Override
	protected void closeSession() {
		try{
			// Closing a session leaves the portrait strip's assign mode.
			if(paused && channelStrip != null) {
				setRecovering(false, false);
			}
		} catch(Exception ie) { }
	}
	
	@Override
	public void onResumeHook() {
		try{
			statusText.setText("NC");
		} catch(Exception ie) { }
    	// A resume clears the armed state and resets the strips, with the bounce check.
    	armed = false;
    	reset(true);
	};

    @Override
    public void onCursorMoved(int channelIndex, int selectionMode) {
        // A negative channel index applies the selection mode to every strip.
        if (channelIndex < 0) {
            applySelectionMode(selectionMode);
            return;
        }

        channels[channelIndex].setSelectionMode(selectionMode);
    }

    @Override
    public void onCounterUpdate(int ch, int value) {
        ledPanel.setState(ch, value > 0 ? 1 : 0);
    }

    /**
     * Scrolls the map channels shown on the strips by delta, but only when the second argument is
     * non-zero and the map has more than 8 channels. Names are cleared, strips set inactive and
     * re-bound from the new offset.
     */
    public void migrateSettings(int delta, int channel) {
        try {
            if (channel != 0) {
                if (nodeList.getLength() <= 8) return;
                for (int i = 0; i < 8; i++)
                    channels[i].setNamePair(null, null);
                
                if (delta < 0 && channelOffset > 0) {
                    // Paging back from the end snaps to a multiple of 8; for example, with 20
                    // channels, 8 + 8 gives 16, which is clamped to 12, and 12 - 8 snaps to 8.
                    if (channelOffset+8 == nodeList.getLength() && delta == -8) channelOffset = (channelOffset/8)*8;
                    else channelOffset += delta;
                    if (channelOffset < 0) channelOffset = 0;
                    
                } else if (delta > 0 && channelOffset < nodeList.getLength()) {
                    channelOffset += delta;
                    if (channelOffset+8 > nodeList.getLength())
                        channelOffset = nodeList.getLength() - 8;
                }
                
                for (int u = 0; u < 8; u++) channels[u].setChannelActive(2, false);
                for (int i = 0; i < 8; i++) 
                    channels[i].setMIDINode((Element)nodeList.item(channelOffset + i));
                
            }
         
        } catch (Exception dmx) {dmx.printStackTrace();}
   }
    
    protected int mapTransportKey(int targetMode) {
        return colors[targetMode > 0 ? 9 : 8];
    }
    
    /**
     * Handles MIDI when not connected. Sysex goes to the first visible strip that recognises it,
     * or sets a strip label. Other messages store values on every map channel outside the window,
     * feed the visible window, and drive the master fader when they match the map's master
     * message.
     */
    private void handleMidi2(byte[] m) {
        int status = m[0]&0xff;
        
        if (status == 0xF0) {
            if (!bypassed) return;
            for (int j = channelOffset; j < channelOffset+8; j++) {
                int i =channels[j-channelOffset].findChannelIndex(m);
                if (i != -1){ 
                    channels[j-channelOffset].updateFromMessage(i, m);
                    return;
                }
            }
            
            // Label sysex: a four-character tag in bytes 2 to 5 and byte 7 equal to 0x41; byte 8
            // picks the strip, byte 9 the label slot and byte 10 the length. A length of 0 means
            // up to the last byte, so a 20-byte message gives 8 characters from byte 11.
            if (m.length > 11 && (m[1]&0xff) == 0x7d && (new String(m, 2, 4)).equals("tdaw") && m[7] == 0x41) {
                int index = (int)m[8];
                int length = m[10] == 0 ? m.length-12 : m[10]&0xff;
                if (index >= 0 && index < channels.length && 11 + length <= m.length) {
                    channels[index].setLabel(m[9], new String(m, 11, length));
                }
            }
        
        } else if (status == 0xf1) {
            // MTC quarter frames are ignored
        
        } else if (status == 0xf8) {
            // MIDI clock is ignored
        
        } else {
            // For pitch bend there is no data-1 match (-1).
            int data1 = m.length > 1 ? ((status&0xf0) == 0xe0 ? -1 : m[1]) : 0;
            int data2 = (m.length > 2 ? m[2]&0xff : 0);
        
            for (int i = 0; i < channelOffset; i++) {
                setControlValue(false, status, data1, data2, (Element)nodeList.item(i));
            }
            
            // Visible channels store values in DAW mode; in map mode the first strip that
            // recognises the message takes it.
            for (int j = channelOffset; j < channelOffset+8; j++) {
                if (!bypassed) setControlValue(false, status, data1, data2, (Element)nodeList.item(j));
                else {
                    int i = channels[j-channelOffset].findChannelIndex(m);
                    if (i != -1){ 
                        channels[j-channelOffset].updateFromMessage(i, m);
                        break;
                    }
                }
            }
            
            for (int i = channelOffset+8; i < nodeList.getLength(); i++) {
                setControlValue(false, status, data1, data2, (Element)nodeList.item(i));
            }
            
            
            // A message with the master's status byte (and, except for pitch bend, the same data
            // 1) moves the master fader, scaled to 0..1024; for example, CC value 64 with maxValue
            // 127 gives 516.
            if (lastMessage != null && m.length > 2 && lastMessage.length > 1 && m[0] == lastMessage[0]) {
                int v;
                if ((status&0xf0) == 0xe0) {
                    v = (m[2]<<7) | m[1];
                } else {
                    if (m[1] != lastMessage[1]) return;
                    v = m[2]&0xff;
                }
                v = (int)(v/(float)maxValue*1024);

                fader.setValue(v);
            }
        }
    }

    /**
     * Maps a DAW function code back to its button and shows the pressed state with the matching
     * colour. Code 317 also sets the flip state, 304 and 512 set nav-cross flags, 437 drives LED 0
     * and 1000 resets the surface.
     */
    private void handleFunction(int key, int pressure) {
        int kik = -1;
          try {
              switch (key) {
              case 200: kik = ViewIds.csf_track; break;
              case 201: kik = ViewIds.csf_send; break;
              case 202: kik = ViewIds.csf_pan; break;
              case 203: kik = ViewIds.csf_plugin; break;
              case 204: kik = ViewIds.csf_eq; break;
              case 205: kik = ViewIds.csf_instr; break;
              case 256:
                  DeviceUtils.logIfVerbose(1, "controller auto detected and connected");
                  break;
              case 304:
                  kik = ViewIds.csf_zoom;
                  try {
                      if (navCross != null) navCross.setFlag(16, pressure);
                  } catch (Exception ppx){}
                  if (navCross == null) {
                      try {
                          ((NavCross)findViewById(ViewIds.csf_navCross_t)).setFlag(16, pressure);
                      } catch (Exception ppx){}
                  }
                  break;
              case 317:
                  kik = ViewIds.csf_flip;
                  // Flip mode: inMapping follows the DAW, and the local menu and alt states are
                  // cleared.
                  inMapping = (pressure > 0);
                  menuVisible = false;
                  altPressed = false;
                  if (dawProfile.isModifierKey(1) && dawProfile.isModifierKey(32))
                        setChannelState(-1, 317, pressure > 0);
                  break;
              case 400: kik = ViewIds.csf_global; break;
              case 401: kik = ViewIds.csf_name_value; break;
              case 402: kik = ViewIds.csf_smpte_beats; break;
              case 403: kik = ViewIds.csf_f1; break;
              case 404: kik = ViewIds.csf_f2; break;
              case 405: kik = ViewIds.csf_f3; break;
              case 406: kik = ViewIds.csf_f4; break;
              case 407: kik = ViewIds.csf_f5; break;
              case 408: kik = ViewIds.csf_f6; break;
              case 409: kik = ViewIds.csf_f7; break;
              case 410: kik = ViewIds.csf_f8; break;
              case 411: kik = ViewIds.csf_g1; break;
              case 412: kik = ViewIds.csf_g2; break;
              case 413: kik = ViewIds.csf_g3; break;
              case 414: kik = ViewIds.csf_g4; break;
              case 415: kik = ViewIds.csf_g5; break;
              case 416: kik = ViewIds.csf_g6; break;
              case 417: kik = ViewIds.csf_g7; break;
              case 418: kik = ViewIds.csf_g8; break;
              case 419: kik = ViewIds.csf_shift; break;
              case 420: kik = ViewIds.csf_option; break;
              case 421: kik = ViewIds.csf_control; break;
              case 422: kik = ViewIds.csf_alt; break;
              case 423: kik = ViewIds.csf_read; break;
              case 424: kik = ViewIds.csf_write; break;
              case 425: kik = ViewIds.csf_trim; break;
              case 426: kik = ViewIds.csf_touch; break;
              case 427: kik = ViewIds.csf_latch; break;
              case 428: kik = ViewIds.csf_group; break;
              case 429: kik = ViewIds.csf_save; break;
              case 430: kik = ViewIds.csf_undo; break;
              case 431: kik = ViewIds.csf_cancel; break;
              case 432: kik = ViewIds.csf_enter; break;
              case 437:
                  ledPanel.setState(0, pressure > 0 ? 1 : 0);
                  break;
              case 505: kik = ViewIds.csf_cycle; break;
              case 506: kik = ViewIds.csf_marker; break;
              case 507: kik = ViewIds.csf_nudge; break;
              case 508: kik = ViewIds.csf_drop; break;
              case 509: kik = ViewIds.csf_replace; break;
              case 510: kik = ViewIds.csf_click; break;
              case 511: kik = ViewIds.csf_solo; break;
              case 512:
                  try {
                      if (navCross != null) navCross.setFlag(64, pressure);
                  } catch (Exception ppx){}
                  kik = ViewIds.csf_scrub;
                  break;
              case 1000:
                  reset(false);
                  break;
              default:
                  break;
              }
              
              if (kik <0) return;
              TitledButton fb = (TitledButton)findViewById(kik);
              
              fb.setPressedState(pressure, mapTransportKey(pressure));
              
            } catch (Exception ex) {ex.printStackTrace();}
    }

    @Override
    protected boolean isSessionVisible(int targetType) {
        if (dawProfile != null) DeviceUtils.logIfVerbose(1, "CS: dawType " + dawProfile.getDawType() + " wanted " + targetType);
        if (dawProfile != null && ((dawProfile.getDawType() < 17)
                ? dawProfile.getDawType() == targetType
                : (dawProfile.getDawType() == targetType && ((GenericProfile)dawProfile).getProfileIndex() == targetType - 17))) {
            dawProfile.setSurfaceMode(8);
            
            if (dawProfile.isActive())
                  if (dawProfile.isModifierKey(1)) 
                      try {  onSessionChanged(-1);  } catch (Exception cppx) {}

            return false;
        
        } else if (dawProfile != null && dawProfile.getDawType() == 3) { 
              // Leaving DAW type 3 clears channel mode 0x200 on every channel.
              for (int i = 0; i < 8; i++) {
                    ObjectTunnel.setChannelMode(i, 0x200, false);
              }
        }
        
        boolean b = dawProfile == null;
        
        if (!b) reset(false);
        
        DeviceUtils.logIfVerbose(1, "TV: creating DAW " + targetType);
        dawCreating = false;
        activeFlag = false;
        
        // DAW type 3 caps the timecode at 10 characters, storing that in the low nibble of the
        // preference, and demotes channel modes of 0x200 and above to 0x100 unless modes are
        // locked.
        if (targetType == 3) {
              if (defaultTrack > 10) {
                    defaultTrack = 10;
                    try {
                          prefsEditor.putInt("maxTCLength", (prefs.getInt("maxTCLength", dawProfile.getTimeDigits())&0xff0)|0xa); prefsEditor.commit();
                    } catch (Exception cre) {}
              }
              
              if (!ObjectTunnel.modesLocked)
                    for (int i = 0; i < 8; i++) {
                          if (ObjectTunnel.getChannelMode(i, false) >= 0x200) ObjectTunnel.setChannelMode(i, 0x100, false);
                    }
        }
        ObjectTunnel.profileReady = false;
        ObjectTunnel.modesLocked = false;
        armed = false;
        currentMode = 202;
        dawProfile = DawProfile.create(targetType, controller, this);
        
        ObjectTunnel.setProfile(dawProfile);
        
        if (dawProfile != null) {
            // valueRange scales encoder positions in onEncoderChange: 51.2 for type 3, 102.4
            // otherwise.
            valueRange = dawProfile.getDawType() == 3 ? 51.2f : 102.4f;
            for (int i =0; i< faderValues.length; i++) {
                for (int j =0; j < faderValues.length; j++) {
                    try {
                        Button fb = (Button)findViewById(faderValues[j]);
                        fb.setLockable(false);
                    } catch (NullPointerException npx) {}
                }
            }
            
            dawProfile.setSurfaceMode(8);
      
            // Connection code: 0x10 for type 2, 20 otherwise, plus 1 with "id_xt", and bit 256
            // when auto-detect is off.
            int cc = targetType == 2 ? 0x10 : 20;
            if (prefs.getBoolean("id_xt", false)) cc++;
            
            if (!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(targetType))) {
                cc |= 256;
            }
            
            if (controller != null) controller.setConnectionMode(targetType, cc);
            float zeroDb = getCalibratedFaderZero();
            boolean disc = prefs.getBoolean("calibrateMeters", false);
            
            for (int i = 0; i < channelIds.length; i++) {
                ControlSurfaceChannel ht = (ControlSurfaceChannel)findViewById(channelIds[i]);
                ht.bindChannel(this, i);
                ht.bindController(dawProfile, controller);

                if (zeroDb != -1) {
                    ht.calibrate(zeroDb, disc);
                }
                ht.setMeterMode(false, 0);
              }
        
            if (ObjectTunnel.isFree) closeActivity();
            
            upgradeXml();
            
            fader.updateLevel(dawProfile.getDawType(), dawProfile.getScale());
            // Profiles with modifier 64 keep the master fader enabled, starting at 80% of the
            // controller's maximum; others leave it disabled at 0.
            boolean ftnl = dawProfile.isModifierKey(64);
            if (ftnl) fader.setEnabled(true);
            
            if (controller!= null) fader.setValue(ftnl ? (int)(controller.getMaxLevel()*0.8f) : 0);
            fader.calibrate(getCalibratedFaderZero());
            
            if (!ftnl) fader.setEnabled(false);
                  
            defaultTrack = dawProfile.getDawType() == 3 ? 0xa : prefs.getInt("maxTCLength", dawProfile.getTimeDigits())&0xf;
            
            // The initialiser runs once per pending request, skipped for type 2 with auto-detect
            // or when skipInitializer is set.
            if (controller != null && dawInitPending) {  
              if (!skipInitializer && !(targetType == 2 && prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(targetType)))) {
                  DeviceUtils.logIfVerbose(2, "on createDAW, running initializer for " + dawProfile);
                  Thread dvelin = new Thread(new DawInitTask());
                  dvelin.start();
              }
              dawInitPending = false;
            }

            if (channelStrip != null) {
                channelStrip.bindController(dawProfile, controller);
            }
        }
            
        sequencerMode = targetType;
        cMidiEnabled = false;
        try {
            statusText.setText("NC");
              // The profile name is centred in 56 characters with the padding rounded up to even;
              // for example, a 13-character name gives 21, raised to 22.
              int s = (56-dawProfile.getProfileName().length())/2;
            
              if ((s%2) == 1) ++s;
              if (!b) showDisplayLine("upper_" + title, 10);
            if (!bypassed &&!b) showDisplayLine("lower_" + blankLine.substring(0, s) + dawProfile.getProfileName(), b ? 3000 : 10);
            
            if (!b && !bypassed) sendDisplayText(ViewIds.lowerDisplay, b ? 6000 : 3010, dawProfile.getProfileName());
          } catch (Exception x) {x.printStackTrace();}
          
        return true;
    }
	

	/**
	 * Clears strip controls, encoder values, button states and timecode. With bounceRequested, a
	 * display row showing a closing or disconnect message is kept so the user can still read it.
	 */
	protected void reset(boolean bounceRequested) {
		String msg;
		try {
			
			for (int i=0; i<channels.length; i++) channels[i].resetControls();
			for (int i=0; i<ObjectTunnel.encoderValues.length; i++) ObjectTunnel.encoderValues[i] = 0;

			msg = getViewText(ViewIds.upperDisplay).toLowerCase();
			if (!bounceRequested || (msg.indexOf("clos") < 0 && msg.indexOf("disconnected") < 0 && msg.indexOf("terminated") < 0 && msg.indexOf("ableton") < 0)) showDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
			msg = getViewText(ViewIds.lowerDisplay).toLowerCase();
			if (!bounceRequested || (msg.indexOf("clos") < 0 && msg.indexOf("disconnected") < 0 && msg.indexOf("offline") < 0 && msg.indexOf("steinberg") < 0)) showDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
			for (int i=0; i<faderValues.length;i++) try { ((TitledButton)findViewById(faderValues[i])).applyState(0, -1); } catch (NullPointerException ne) {}
			showDisplayText(ViewIds.csf_tc, "000.00.00.000");
			
			for (int i=0; i<8; i++) {
				ObjectTunnel.setEncoderValue(i, 0, true);
				ObjectTunnel.setEncoderValue(i, 0, false);
			}

			firstFlag = secondFlag = false;
		} catch (Exception e) { }
	}
	
	/**
	 * Stores |value| as the "curr" attribute of the first control in child that matches the MIDI
	 * message, and reports whether one matched.
	 */
	private boolean setControlValue(boolean m, int type, int id, int value, Element child) {
		NodeList els = child.getElementsByTagName("control");
		for (int i=0; i<els.getLength(); i++) {
			Element elt = (Element)els.item(i);
			if (MidiMapIO.findMatchingMidiElement(elt, m, type, id) != null) {
				elt.setAttribute("curr", ""+Math.abs(value));
				return true;
			}
		}
		return false;
	}
	
	@Override
	void sendRawBytes(byte[] tdata) {
		ml = nodeList;
		// Nothing is processed until a map has been loaded.
		if (ml == null) return;
		if (assignmentTarget == 3 && !learnCaptured) {
			try {
				learnCaptured = true;
				learnedMessage = tdata;
				// Learned messages are raised to full scale: byte 2 becomes 127 for status below
				// 0xC0, and both data bytes for pitch bend. The result goes into the midi
				// attribute and case 16416 shows it.
				if ((tdata[0] & 0xff) < 0xc0) learnedMessage[2] = 0x7f;
				else if ((tdata[0] & 0xf0) == 0xe0) learnedMessage[2] = learnedMessage[1] = 0x7f;
				current.setAttribute("midi", DeviceUtils.toHexString(learnedMessage, ",", true));
				Message m = Message.obtain();
				m.what = 0x4020;
				uiHandler.sendMessage(m);
			} catch (Exception e) { e.printStackTrace(); }
			return;
		}
		try {
			boolean needRoc = false;
			if (tdata.length > 1 && (tdata[0] & 0xf0) == 0xb0) {
				int ch = tdata[0] & 0xf;
				if (!connected) {
					switch(tdata[1]) {
					case 6:
						// Data-entry CCs route only after a parameter number has been set (both
						// halves 127 counts as none).
						if ((colorIndices[ch] & 0x3fff) != 0x3fff) {
							colorIndices[ch] = (colorIndices[ch] & 0x7fffff) | (tdata[2] << 23);
							routeControlValue((colorIndices[ch] & 0x3fff), (colorIndices[ch] >> 16), true);
							needRoc = true;
						}
						break;
					case 0x26:
						if ((colorIndices[ch] & 0x3fff) != 0x3fff) {
							colorIndices[ch] = (colorIndices[ch] & ~0x7f0000) | (tdata[2] << 16);
							routeControlValue((colorIndices[ch] & 0x3fff), (colorIndices[ch] >> 16), false);
							needRoc = true;
						}
						break;
					case 0x63: case 0x65:
						colorIndices[ch] = (colorIndices[ch] & ~0xff80) | (tdata[2] << 7);
						needRoc = true;
						break;
					case 0x62: case 0x64:
						colorIndices[ch] = (colorIndices[ch] & ~0xc07f) | (tdata[2]);
						needRoc = true;
						break;
					}
				}
				// Parameter-number CCs are absorbed here and go no further.
				if (needRoc) return;
			} 
			if (tdata.length > 1 && connected) handleSysex(tdata);
			else handleMidi2(tdata);
		} catch (Exception e) { e.printStackTrace(); }
		return;
	}
	
	/**
	 * Returns the view under screen point x, y in a fixed priority order: layout-specific views
	 * first (side bar handles and contents in portrait layout 3, jog wheel and touch cross in
	 * layouts 4 and 5), then strips, buttons, image buttons, text views, nav cross, master fader
	 * and, in portrait, the channel strip controls. It returns null when nothing is hit.
	 */
	private View findViewAt(float x, float y, MotionEvent ev) {
		View v;
		if (paused && bankMode == 3) {
			if ((v=findViewById(ViewIds.handle)) != null && v.getVisibility() == View.VISIBLE) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if ((v=findViewById(ViewIds.lefthandle)) != null && v.getVisibility() == View.VISIBLE) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if (sideBar != null && sideBar.getVisibility() != View.GONE) {
				int i=0; 
				while (i < faderValues.length) {
					if ((v = findViewById(faderValues[i])) != null && v.isShown()) {
						v.getLocationOnScreen(sabs);
						if (!(x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight())) return v;
					} i++;
				} 
				i=0;
				while (i < channelValues.length) {
					if ((v = findViewById(channelValues[i])) != null && v.getVisibility() != View.GONE) {
						v.getLocationOnScreen(sabs);
						if (!(x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight())) return v;
					} i++;
				}
				if ((v =findViewById(ViewIds.csf_navCross)) != null && v.getVisibility() == View.VISIBLE) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				}
				if ((v =findViewById(ViewIds.csf_master)) != null && v.getVisibility() == View.VISIBLE) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				}
				sideBar.getLocationOnScreen(sabs);
				if (x > sabs[0] && x < sabs[0]+sideBar.getWidth() && y > sabs[1] && y < sabs[1]+sideBar.getHeight()) return sideBar;
				// a touch well left of the side bar closes it
				if (x < sabs[0] - 50*scale) sideBar.hide();
			}
		} else if (paused && bankMode >= 4) {
			if ((v = findViewById(ViewIds.csf_jogwheel)) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if ((v =findViewById(ViewIds.csf_navCross_t)) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;	
			}
			if (bankMode == 5) {
				int t=0;
				while (t<2) {
					v = findViewById(t == 0 ? ViewIds.split_pager : ViewIds.csf_tp);
					if (v != null && v.isShown()) {
						v.getLocationOnScreen(sabs);
						// In layout 5 the pager is hit anywhere inside, but csf_tp only in its
						// bottom 15%; a touch TouchUtils counts as inside it ends this loop and
						// falls through to the general search.
						if (x > sabs[0] && x < sabs[0]+v.getWidth()
								&& (t == 0 ? (y > sabs[1] && y < sabs[1]+v.getHeight()) : y > sabs[1]+v.getHeight()*0.85f)) {
							if (TouchUtils.isTouchInside(v, ev)) break;
							return v;
						}
					} t++;
				}
			}
		} int i=0;
		while (i<channelIds.length) {
			if ((v = findViewById(channelIds[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x > sabs[0] && x < sabs[0]+v.getWidth() && y > sabs[1] && y < sabs[1]+v.getHeight()) {
					return v;
				}
			} i++;
		} i=0;
		while (i < faderValues.length) {
			if ((v = findViewById(faderValues[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		} i=0;
		while (i < mappedKeys.length) {
			if ((v = findViewById(mappedKeys[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		} i=0;
		while (i < channelValues.length) {
			if ((v = findViewById(channelValues[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		}
		if ((v =findViewById(ViewIds.csf_navCross)) != null && v.isShown()) {
			v.getLocationOnScreen(sabs);
			if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
		}
		if ((v =findViewById(ViewIds.csf_master)) != null && v.isShown()) {
			v.getLocationOnScreen(sabs);
			if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
		}
		if (paused) {
			i=0;
			while (i < transportViewIds.length) {
				if ((v = findViewById(transportViewIds[i])) != null && v.isShown()) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				} i++;
			}
		}
		return null;
	}
	
	/**
	 * v is {channel, value}. The strip is updated, and the portrait channel strip mirrors it only
	 * when it shows that channel and that strip's fader is not being held.
	 */
	private void applyFaderValues(int[] v) {
		try { channels[v[0]].setFaderValue(v[1]); } catch (Exception e) { };
		if (paused && channelStrip != null) {
			try {
				if (v[0] != channelStrip.getTCSChannel()) return;
				if (channels[v[0]].isFaderDown()) return;
				channelStrip.setChannelFader(v);
			} catch (Exception e) {}
		}
	}

	/**
	 * Send value to the mapping model (update)
	 */
	private void routeControlValue(int type, int id, boolean global) {
		int i = 0;
		while (i < channelOffset) {
			if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			i++;
		}
		i = channelOffset;
		while (i < channelOffset+8) {
			if (!bypassed) {
				if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			} else {
				int ctrl = channels[i-channelOffset].findControlByMidi(type);
				if (ctrl != -1) {
					channels[i-channelOffset].applyValue(ctrl, id, global);
					break;
				}
			} i++;
		}
		i = channelOffset+8;
		while (i < ml.getLength()) {
			if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			i++;
		}
	}
	
	/**
	 * 
	 * @param f 0 - id 1- type 2-value
	 */
	private void applyChannelParam(int[] f) {
		// Ids above 7 refer to the same strips minus 8; for DAW type 3 they are dropped while the
		// profile has no selection.
		try {
			if (f[0] > 7) {
				if (dawProfile != null && dawProfile.getDawType() == 3 && dawProfile.getSelectedIndex() < 0) return;
				f[0]-=8;
			}
			channels[f[0]].updateEncoderPosition(f[1], f[2]);
		} catch (Exception e) { };
	}
	/**
	 * A horizontal travel of more than 40 × scale between down and up pages the split flipper and
	 * saves the page in "split_page"; it returns true only then.
	 */
	private boolean handleSplitSwipe(View v, MotionEvent ev, int index) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) pX = (int)ev.getX(index);
		else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (Math.abs(pX-ev.getX(index)) > 40*scale) {
				final ViewFlipper tcs_flipper = (ViewFlipper) findViewById(ViewIds.split_flipper);
				tcs_flipper.showNext();
				prefsEditor.putInt("split_page", (Integer)tcs_flipper.getDisplayedChild());
				prefsEditor.commit();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops every pointer capture and lets captured strips clear their touched components.
	 */
	private void releaseChannelViews(MotionEvent ev) {
		int i = 0;
		while (i < channelViews.length) {
			if (channelViews[i] != null && channelViews[i] instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)channelViews[i]).clearComponents();
			channelViews[i++] = null;
		}
	}
}
