/*
 * Drives a mixer screen of eight channel strips plus a master strip, in two modes. In normal mode,
 * controller callbacks are packed into handler messages (0 channel state, 1 transport, 2 fader, 3
 * display, 5 levels, 6 function keys, 7 page), and onMessage applies them on the UI thread;
 * handleKey sends presses back to the controllers. In MIDI mode (editMode), onModeToggled binds
 * the strips to channel nodes of an XML map, and parseMidi, routeMidi and onNrpn apply incoming
 * MIDI. activeKeyGroup (-1 off, 0 key assignment, 1 byte editing, 2 learn, 3 armed) drives editing
 * through the shared xmlElement, pendingBytes, patchIndex and bankIndex.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.Logger;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;

import java.io.FileNotFoundException;
import java.nio.CharBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class Mixer extends MIDISubActivity implements Logger, IntPairListener {
	
	/**
	 * MIDI bytes of the map's "master" element. routeMidi compares incoming status bytes against
	 * it to move the master slider. It is null outside MIDI mode.
	 */
	private byte[] masterMidi;
	private int channelOffset;
	/**
	 * Together with levelFrameCount, makes onMessage drop every second meter frame while it is
	 * above zero.
	 */
	private int levelThrottle;
	private int levelFrameCount;
	/**
	 * Direction of the last trackball move: 1 left, 2 right, 3 up, 4 down. Mode 0 uses it with
	 * lastTrackballTime to skip repeats in the same direction within 250 ms.
	 */
	private int lastTrackDirection;
	private int trackBallMode;
	private int currentPage;
	private int dcvSetting;
	private int touchStartX;
	private int selectedChannel;
	private long lastTrackballTime;
	private long lastTouchTime;
	/**
	 * Zero until the first updateIdleDimming call records the start of the 20-minute window.
	 */
	private long idleStartTime;
	
	/**
	 * The eight channel strips at indices 0-7 and the master strip last, in the same order as
	 * channelIds.
	 */
	private MixerChannel channels[];
	/**
	 * Channel nodes of the loaded MIDI map. midiChannelOffset is the map index shown on strip 0.
	 */
	private NodeList midiMapChannels;
	private HorizontalScrollView scrollView2;
	
	/**
	 * Per-MIDI-channel (N)RPN state for the 16 channels. Bits 7-13 hold the parameter MSB, bits
	 * 0-6 the LSB, bits 16-22 the fine data and bits 23 and up the coarse data.
	 */
	protected int[] nrpnState;
	
	/**
	 * Set while the button-title dialog from adjustEditValue is showing, so a second call does not
	 * open another one.
	 */
	private boolean titleDialogOpen;
	/**
	 * flipped is the flip state the host has confirmed through function key 317. flipEngaged and
	 * flipReleased mark a press that the host has not confirmed yet; while either is set,
	 * onMessage ignores incoming fader values.
	 */
	private boolean flipped, flipEngaged, flipReleased, playing;
	/**
	 * midiFlip is a local flip used only in MIDI mode. touchToggle switches on each tap in
	 * handleTouch and is passed to the strips as flag 4096. reconfiguring is true during
	 * onConfigurationChanged.
	 */
	private boolean midiFlip, touchToggle, reconfiguring;
	private boolean largeLayout;
	/**
	 * keyboardMode is set when the map name contains "_Extender"; routeMidi then hands messages to
	 * routeExtenderMidi and the strips use MIDI mode 5. reconfiguringFlag is set by onToggle and
	 * holds back meter levels.
	 */
	private boolean keyboardMode, reconfiguringFlag;
	private int screenType;
	/**
	 * Titles of the eight function keys in MIDI mode. They default to "F1" to "F8".
	 */
	private String[] keyTitles = new String[8];
	
	private int[] channelIds;
	private int[] locationScratch = new int[2];
	/**
	 * Last fader values per strip for the normal and the flipped state. When a flip is confirmed,
	 * the strips swap between these two arrays.
	 */
	private int faderValues[] = new int[8];
	private int[] flipFaderValues = new int[8];
	/**
	 * Entries 0 and 1 hold the strip indices disabled by idle dimming, or -1 when none. The array
	 * starts at zero.
	 */
	private int[] dimmedChannels = new int[4];
	/**
	 * colorSet, automationColors and automationIcons are indexed by sequencerKind when the
	 * automation button fa3 is highlighted.
	 */
	private int[] colorSet = new int[] {ColorIds.button_bg, ColorIds.button_highlight, ColorIds.button_highlight};
	private int[] automationColors = {DrawableIds.read_0, DrawableIds.off_0, DrawableIds.write_1, DrawableIds.touch_0, DrawableIds.latch_1};
	private int[] automationIcons = new int[] {DrawableIds.off_0, DrawableIds.arm_1, DrawableIds.write_1};
	/**
	 * focusChannel is the selected strip, or -1 when none. sequencerKind stays -1 until onResume
	 * derives it.
	 */
	private int focusChannel = -1, sequencerKind = -1;

	private int fontSize = 23;
	private int midiChannelOffset = 0;
	
	private Rect visibleRect = new Rect();
	
	private Typeface typeface2 = Typeface.MONOSPACE;
	
	public Mixer() {
		super();
		
		byte[][] presetBytes = new byte[5][3];
		String[] init = new String[] { "Ch:", "T:", "D1:", "D2:", "Ti:", "M:", "Inv:" } ;
	}
	
	/**
	 * Inside the 20-minute window after the first call, this only reschedules message 65585 to
	 * fire at the end of the window; removeMessages keeps a single message pending. For example, a
	 * call 5 minutes in posts it with a 15-minute delay. After the window, each call re-enables
	 * the two dimmed strips and disables two new random ones.
	 */
	private void updateIdleDimming() {
		if (idleStartTime == 0L) idleStartTime = System.currentTimeMillis();
		
		if ((System.currentTimeMillis() - idleStartTime) < (1200 * 1000L) /*20min*/) {
			handler.removeMessages(65585);
			Message msg = Message.obtain();
			msg.what = 65585; handler.sendMessageDelayed(msg, 1200 * 1000L - (System.currentTimeMillis() - idleStartTime));
			return;
		}
		
		// Re-enables the strips dimmed last time and clears both slots before picking again, so
		// pickRandomChannel only avoids entries already picked in this round.
		for (int i = 0; i < 2; i++) { 
			if (dimmedChannels[i] != -1) ((MixerChannel) findViewById(channelIds[dimmedChannels[i]])).setEnabled(true);
			dimmedChannels[i] = -1;
		}
		
		for (int i = 0; i < 2; i++) {
			dimmedChannels[i] = pickRandomChannel(i); ((ControlSurfaceChannel) findViewById(channelIds[dimmedChannels[i]])).setEnabled(false);
		}		
	}
	
	/**
	 * Math.round of random()*7 gives 0 to 7, with 0 and 7 drawn half as often as the others. The
	 * method retries recursively until the value differs from both dimmedChannels slots.
	 */
	private int pickRandomChannel(int i) {
		int j = (int) Math.round(Math.random() * 7);
		for (int k = 0; k < 2; k++) if (dimmedChannels[k] == j) return pickRandomChannel(i);
		return j;
	}
	
	/**
	 * Returns the first strip whose on-screen part inside the scroll view is wider than 80% of its
	 * width, or 0 if none is. For a 100-pixel strip, 85 visible pixels qualify and 70 do not.
	 * Editing displays use this strip as the first of their four cells.
	 */
	private int firstVisibleChannel() {
		for (int i = 0; i < channels.length; i++)
			if (channels[i].getLocalVisibleRect(visibleRect) && (visibleRect.right - visibleRect.left) /*visible part*/ > (channels[i].getWidth() * 0.8f)) return i;

		return 0;
	}	

	/**
	 * Outside MIDI mode, labels come from the user key map when loadUserKeys succeeds. keyMap[1]
	 * codes above 0 or below -8 are named by getLabel, codes -8 to 0 index ICON_LABELS by their
	 * negation, and only the text before the first "/" is kept. In MIDI mode, the titles and
	 * on/off states come from keyTitles and messageFlags[1]. The last pad is skipped when
	 * channelModeCC is set. An exception ends the loop, leaving later buttons unchanged.
	 */
	private void updateFunctionButtons() {
		try {
			for (int i = 0; i < padGrid[0].length - (channelModeCC ? 1 : 0) ; i++) {
				Button b = (Button) findViewById(padGrid[0][i]);
				
				if (!editMode) {
					String tmpLabel = loadUserKeys() ? keyMap[1][i] > 0 || keyMap[1][i] < -8 ? getLabel(keyMap[1][i]) : ControlSurface.ICON_LABELS[-1 * keyMap[1][i]] : "F" + (i + 1);
					if (tmpLabel.indexOf("/") != -1) tmpLabel = tmpLabel.substring(0, tmpLabel.indexOf("/"));
					
					b.setTitle(tmpLabel); b.applyState(keyMap[2][i], -1);
				} else {
					b.setTitle(keyTitles[i]);
					b.applyState(messageFlags[1][i], -1);
				}
			}			
		} catch (Exception ignore) {}
	}
	
	/**
	 * Reads the function bar keys of the MIDI map: per key the "midi" bytes, the "title" and the
	 * button "mode" (0 momentary, 1 toggle, 2 single). messageFlags[0] holds the modes, [1] the states.
	 */
	private void setKeyNodes(NodeList nodes) {
		// Fresh arrays discard the key bytes and button states of any map loaded before.
		messageBytes = new byte[8][];
		messageFlags = new byte[2][8];
		for (int i = 0; i < 8; i++) keyTitles[i] = "F" + (i + 1);
		// With null nodes, every key keeps its default title and has no bytes. Only the first
		// eight nodes are read.
		for (int i = 0; nodes != null && i < Math.min(8, nodes.getLength()); i++) {
			Element key = (Element) nodes.item(i);
			messageBytes[i] = MidiMapIO.getBytesAttribute(key, "midi");
			if (key.hasAttribute("title")) keyTitles[i] = key.getAttribute("title");
			// A missing or non-numeric mode leaves the key at 0, momentary.
			try { messageFlags[0][i] = (byte) Integer.parseInt(key.getAttribute("mode")); } catch (Exception ex) {}
		}
	}

	/**
	 * Finds the function bar key whose bytes match status and first data byte of the message.
	 * Returns the key index, with the new state (data byte 2 above 0) in bits 8 and up, or -1.
	 */
	private int matchKeyMessage(byte[] bytes) {
		if (messageBytes == null || bytes.length < 2) return -1;
		for (int i = 0; i < messageBytes.length; i++) {
			byte[] m = messageBytes[i];
			// Only status and first data byte are compared, so a note-on for key 0x24 matches
			// whatever its velocity. The first matching key wins.
			if (m == null || m.length < 2 || m[0] != bytes[0] || m[1] != bytes[1]) continue;
			// For key 3 and bytes 0x90 0x24 0x7F, this returns 3 | 1 << 8 = 259. routeMidi splits
			// it again with & 0xFF and >> 8.
			return i | ((bytes.length > 2 && bytes[2] > 0 ? 1 : 0) << 8);
		}
		return -1;
	}

	/**
	 * MIDI mode: a function bar key sends its map bytes on the controller port, data byte 2 set to
	 * 0 when the key turns off. Toggle keys switch on each press, single keys only send presses.
	 */
	private void handleMidiKey(int key, int value) {
		if (padGrid == null || messageBytes == null) return;
		// padGrid[0] and messageBytes share indices, so the position of the pressed pad's id is
		// the key index.
		for (int i = 0; i < padGrid[0].length && i < messageBytes.length; i++) {
			if (padGrid[0][i] != key) continue;
			if (messageBytes[i] == null) return;
			int mode = messageFlags[0][i];
			// Toggle and single keys react only to presses; only momentary keys send on release.
			if (mode != 0 && value == 0) return;
			if (mode == 1) messageFlags[1][i] = (byte) (messageFlags[1][i] > 0 ? 0 : 1);
			else messageFlags[1][i] = (byte) (value > 0 ? 1 : 0);
			// A copy is taken so that zeroing byte 2 for an "off" message leaves the stored map
			// bytes untouched.
			byte[] msg = messageBytes[i].clone();
			// System messages (status 0xF0 to 0xFF) are sent unchanged, whatever the key state.
			if (msg.length > 2 && (msg[0] & 0xF0) != 0xF0 && messageFlags[1][i] == 0) msg[2] = 0;
			sendBytes(msg);
			((Button) findViewById(key)).applyState(mode == 2 ? 0 : messageFlags[1][i], -1);
			return;
		}
	}

	/**
	 * Lays the six edit fields over the four strips from selectedChannel. Row 0 holds channel,
	 * type, D1 and D2 (bankIndex 0-3), and row 1 holds the options (bankIndex 4 and 5). The
	 * highlighted cell is strip bankIndex % 4 in row bankIndex / 4, so bankIndex 5 highlights row
	 * 1 of the second strip. pendingBytes must be non-null, and selectedChannel plus 3 must be a
	 * valid strip.
	 */
	private void refreshChannelDisplay() {
		selectedChannel = firstVisibleChannel();
		
		for (int i = selectedChannel; i < selectedChannel + 4; i++) channels[i].setTextHighlight(-1, 0);
		channels[selectedChannel + bankIndex % 4].setTextHighlight(bankIndex / 4, 1);
		
		channels[selectedChannel].setDisplayLine(0, "Ch: " + ((pendingBytes[0] & 0x0F) + 1));

		// Maps the status nibble to an index into MidiNames.messageTypes. Both 0x8 and 0x9 (note
		// off and on) give 0, and the others subtract 9, so 0xB0 control change gives 2.
		int tmpType = (pendingBytes[0] & 0xF0) >> 4;
		tmpType = (tmpType == 0x08 ? 0 : tmpType - 9);	
		
		// A type index past the names table cannot be edited here. The bytes are logged and the
		// three cells say so.
		if (tmpType >= MidiNames.messageTypes.length) {
			DeviceUtils.logBytes(1, pendingBytes);
			channels[selectedChannel + 1].setDisplayLine(0, "T:SysEx");
			channels[selectedChannel + 2].setDisplayLine(0, " Can't");
			channels[selectedChannel + 3].setDisplayLine(0, " edit");
			
			return;
		} else if (tmpType == 2 && pendingBytes.length >= 9) {
			channels[selectedChannel + 1].setDisplayLine(0, pendingBytes[1] == 0x63 ? "T:NRPN" : "T:RPN");
			channels[selectedChannel + 2].setDisplayLine(0, "P.M:" + (hexDisplay ? DeviceUtils.toShortHex(pendingBytes[2] & 0x7f).toUpperCase() : (pendingBytes[2] & 0x7f)));
			channels[selectedChannel + 3].setDisplayLine(0, "P.L:" + (hexDisplay ? DeviceUtils.toShortHex(pendingBytes[4] & 0x7f).toUpperCase() : (pendingBytes[4] & 0x7f)));			
		} else {
			// Names of four or more characters follow "T:" directly and shorter ones get a space,
			// so the cell text lines up.
			if (MidiNames.messageTypes[tmpType].length() >= 4) channels[selectedChannel + 1].setDisplayLine(0, "T:" + MidiNames.messageTypes[tmpType]);
			else channels[selectedChannel + 1].setDisplayLine(0, "T: " + MidiNames.messageTypes[tmpType]);
			// Cells for data bytes the message lacks are cleared with null. A two-byte program
			// change, for example, shows no D2.
			channels[selectedChannel + 2].setDisplayLine(0, pendingBytes.length < 2 ? null : " D1:" + (hexDisplay ? DeviceUtils.toShortHex(pendingBytes[1] & 0x7f).toUpperCase() : (pendingBytes[1] & 0x7f)));
			channels[selectedChannel + 3].setDisplayLine(0, pendingBytes.length < 3 ? null : " D2:" + (hexDisplay ? DeviceUtils.toShortHex(pendingBytes[2] & 0x7f).toUpperCase() : (pendingBytes[2] & 0x7f)));
		}

		// Row 1 depends on the control type. Faders show the "inv" and "pwe" flags. Other controls
		// show the first three characters of the title, with "." when it is longer, or four spaces
		// when there is no title.
		if (multitouch instanceof Fader) {
			channels[selectedChannel + 0].setDisplayLine(1, "Inv:" + (MidiMapIO.getBooleanAttribute(xmlElement, "inv") ? "On" : "Off"));
			channels[selectedChannel + 1].setDisplayLine(1, "Pwe:" + (MidiMapIO.getBooleanAttribute(xmlElement, "pwe") ? "On" : "Off"));
			for (int i = 2; i < 4; i++) channels[selectedChannel + i].setDisplayLine(1, null);
		} else {
			channels[selectedChannel + 0].setDisplayLine(1, "Ti:" + (xmlElement.hasAttribute("title") ?  xmlElement.getAttribute("title").substring(0, Math.min(xmlElement.getAttribute("title").length(), 3)) + (xmlElement.getAttribute("title").length() > 3 ? "." : "") : "    "));
			if (multitouch instanceof Button) {
				try {
					// Boolean "toggle" and "single" attributes are rewritten into the numeric
					// "mode" (1 toggle, 2 single) and removed, so the element keeps one form. If
					// both are present, "single" decides.
					if (xmlElement.hasAttribute("toggle")) {
						int m = (Boolean.valueOf(xmlElement.getAttribute("toggle"))) ? 1 : 0;
						xmlElement.setAttribute("mode", String.valueOf(m));
						xmlElement.removeAttribute("toggle");
					}
					if (xmlElement.hasAttribute("single")) {
						int m = (Boolean.valueOf(xmlElement.getAttribute("single"))) ? 2 : 0;
						xmlElement.setAttribute("mode", String.valueOf(m));
						xmlElement.removeAttribute("single");
					}
					int tmp = Integer.parseInt(xmlElement.getAttribute("mode"));
					channels[selectedChannel + 1].setDisplayLine(1, "M: " + MidiNames.buttonModes[tmp]);
				} catch (Exception ex) { channels[selectedChannel + 1].setDisplayLine(1, "M: " + MidiNames.buttonModes[0]); }
				for (int i = selectedChannel + 2; i < selectedChannel + 4; i++) channels[i].setDisplayLine(1, null);
			} else if (multitouch instanceof Encoder) {
				channels[selectedChannel + 1].setDisplayLine(1, "Inv:" + (MidiMapIO.getBooleanAttribute(xmlElement, "inv") ? "On" : "Off"));
				for (int i = selectedChannel + 2; i < selectedChannel + 4; i++) channels[i].setDisplayLine(1, null);
			}
		}
		
		// Strips outside the four-strip window are blanked so that no stale edit text remains.
		for (int i = 0; i < selectedChannel; i++) channels[i].setDisplayLines(null, null);
		for (int i = selectedChannel + 4; i < channels.length; i++) channels[i].setDisplayLines(null, null);
	}

	private void adjustEditValue(int delta) {		
		if (bankIndex == 0) {
			// Field 0, the MIDI channel nibble, wraps both ways. With 0x9F and delta +1 the value
			// becomes 0x90, and with 0x90 and -1 it becomes 0x9F.
			int tmpVal = ((pendingBytes[0] & 0xFF) & 0x0F) + delta;
			if (tmpVal < 0) tmpVal = 0x0F;
			else if (tmpVal > 0x0F) tmpVal = 0;
			
			pendingBytes[0] &= 0xF0; pendingBytes[0] |= (tmpVal & 0x0F);
		} else if (bankIndex == 1) {
			// The nine-byte control change sequences count as pseudo-types 0xF (NRPN) and 0x10
			// (RPN), so stepping can move between them and plain types.
			int tmpType = (pendingBytes[0] & 0xF0) >> 4; if (tmpType == 0xB && pendingBytes.length >= 9) tmpType = (pendingBytes[1] == 0x63) ? 0xF : 0x10;
			// Buttons cycle through 0x9 to 0xE and other controls through 0xA to 0x10, wrapping at
			// the ends. A fader can pick NRPN and RPN but not note-on, and a button the reverse.
			int minType = (multitouch instanceof Button ? 0x09 : 0x0A);
			int maxType = (multitouch instanceof Button ? 0x0E : 0x10);

			int mod = tmpType + delta;
			if (mod < minType) mod = maxType;
			else if (mod > maxType) mod = minType;
			
			int tmpCh = (pendingBytes[0]) & 0x0F;
			
			// Each type change replaces pendingBytes with a default message on the same channel.
			// For example, a button on control change (0xB) with delta +1 becomes the two-byte
			// program change 0xC0|channel, 0.
			switch(mod) {
			case 0x9 : pendingBytes = new byte[] { (byte) (0x90 | tmpCh), (byte) 0x24, (byte) 0x7F }; break;
			case 0xA : pendingBytes = new byte[] { (byte) (0xA0 | tmpCh), (byte) 0x24, (byte) 0x7F }; break;
			case 0xB : pendingBytes = new byte[] { (byte) (0xB0 | tmpCh), (byte) 0x07, (byte) 0x7F }; break;
			case 0xC : pendingBytes = new byte[] { (byte) (0xC0 | tmpCh), (byte) 0x0 }; break;
			case 0xD : pendingBytes = new byte[] { (byte) (0xD0 | tmpCh), (byte) 0x0 }; break;
			case 0xE : pendingBytes = new byte[] { (byte) (0xE0 | tmpCh), (byte) 0x7F, (byte) 0x7F }; break;
			case 0xF : pendingBytes = new byte[] { (byte) (0xB0 | tmpCh), (byte) 0x63, (byte) 0, (byte) 0x62, (byte) 0, (byte) 6, (byte) 127, (byte) 38, (byte) 127, (byte) 0x63, (byte) 127, (byte) 0x62, (byte) 127 }; break;
			case 0x10 : pendingBytes = new byte[] { (byte) (0xB0 | tmpCh), (byte) 0x65, (byte) 0, (byte) 0x64, (byte) 0, (byte) 6, (byte) 127, (byte) 38, (byte) 127, (byte) 0x65, (byte) 127, (byte) 0x64, (byte) 127 }; break;
			}
			
		} else if (bankIndex < 4) {
			// In an (N)RPN sequence, fields 2 and 3 edit the parameter MSB (byte 2) and LSB (byte
			// 4). Otherwise field k edits byte k-1, with DeviceUtils.wrapIndex given the bounds
			// 0x00 and 0x7F.
			if ((pendingBytes[0] & 0xF0) == 0xb0 && pendingBytes.length >= 9) {
				if (bankIndex == 2) pendingBytes[2] = (byte) DeviceUtils.wrapIndex(pendingBytes[2] + delta, 0x00, 0x7F, true);
				else if (bankIndex == 3) pendingBytes[4] = (byte) DeviceUtils.wrapIndex(pendingBytes[4] + delta, 0x00, 0x7F, true);
			} else pendingBytes[bankIndex - 1] = (byte) DeviceUtils.wrapIndex(pendingBytes[bankIndex - 1] + delta, 0x00, 0x7F, true);
		} else {
			// For faders, field 4 toggles "inv" and saves at once. For other controls it opens a
			// dialog for the title.
			if (bankIndex == 4) {
				if (multitouch instanceof Fader) {
					boolean inv = !(MidiMapIO.getBooleanAttribute(xmlElement, "inv"));
					xmlElement.setAttribute("inv", String.valueOf(inv));
					xmlElement.setAttribute("midi", DeviceUtils.toHexString(pendingBytes, ",", true));
					
					// A negative patchIndex addresses function key -patchIndex-1; -3, for example,
					// is key 2. A non-negative one is a strip index, and setting the strip's node
					// again makes it re-read the edited element.
					if (patchIndex < 0) messageBytes[Math.abs(patchIndex) - 1] = pendingBytes;
					else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());
					refreshChannelDisplay();
					
					return;					
				} else {
					// The dialog opens from adjustEditValue calls, including the one setEditIndex
					// makes on entering field 4, so this flag keeps it to a single dialog.
					if (titleDialogOpen) return;
					titleDialogOpen = true;
					
					LinearLayout lin = new LinearLayout(context);
					final EditText et = new EditText(context);
					et.setText(xmlElement.getAttribute("title")); et.setMaxLines(1); et.setInputType(InputType.TYPE_CLASS_TEXT);
					
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					p.setMargins((int) (20.0f * density), (int) (16.0f * density), (int) (20.0f * density), (int) (16.0f * density));
					lin.addView(et, p);
					
					// The window start is captured when the dialog opens, so the highlight lands
					// on the same strips after it closes.
					final int o = firstVisibleChannel();		
					final AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle("Button Title")
						.setView(lin)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							// Writes the title to the element and, for a function key, to
							// keyTitles and its button before redrawing the edit fields.
							@Override public void onClick(DialogInterface dialog, int which) {
								xmlElement.setAttribute("title", et.getText().toString()); titleDialogOpen = false;
								if (patchIndex < 0) {
									int idx = Math.abs(patchIndex) - 1;
									keyTitles[idx] = et.getText().toString();
									((Button) findViewById(padGrid[0][idx])).setTitle(keyTitles[idx]);
								} else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());
								
								refreshChannelDisplay();
								channels[o + bankIndex % 4].setTextHighlight(bankIndex / 4, 1);
		
								try {
									applyImmersiveMode();
								} catch (Exception ex) {}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								titleDialogOpen = false;
								try {
									applyImmersiveMode();
								} catch (Exception ex) {}
							}
						}).show();
					// The back key cancels the dialog without the Cancel button, so the guard flag
					// is cleared here too.
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) { titleDialogOpen = false; }
					});
					// Enter commits the title the same way the Ok button does.
					et.setOnKeyListener(new View.OnKeyListener() {
						@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
							dlg.dismiss();
							xmlElement.setAttribute("title", et.getText().toString()); titleDialogOpen = false;
							if (patchIndex < 0) {
								int idx = Math.abs(patchIndex) - 1;
								keyTitles[idx] = et.getText().toString();
								((Button) findViewById(padGrid[0][idx])).setTitle(keyTitles[idx]);
							} else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());
										
							refreshChannelDisplay();
							channels[o + bankIndex % 4].setTextHighlight(bankIndex / 4, 1);

							try {
								applyImmersiveMode();
							} catch (Exception ex) {}
							
							return true;
						}
						
					});							
					return;
				}
			} else if (bankIndex == 5) {
				// Field 5 on a fader toggles "pwe", saves at once and puts the fader at half its
				// maximum when the flag is on, or at 0 when off.
				if (multitouch instanceof Fader) {
					boolean pwe = !(MidiMapIO.getBooleanAttribute(xmlElement, "pwe"));
					xmlElement.setAttribute("pwe", String.valueOf(pwe));
					xmlElement.setAttribute("midi", DeviceUtils.toHexString(pendingBytes, ",", true));

					if (patchIndex < 0) messageBytes[Math.abs(patchIndex) - 1] = pendingBytes;
					else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());
					
					((Fader) multitouch).setValue(pwe ? ((Fader) multitouch).getMaximum() / 2 : 0);
					refreshChannelDisplay();
					
					return;									
				} else if (multitouch instanceof Encoder) {
					// For encoders, only "inv" toggles here; the save below writes the element.
					boolean inv = !(MidiMapIO.getBooleanAttribute(xmlElement, "inv"));
					xmlElement.setAttribute("inv", String.valueOf(inv));
				} else {
					// Button mode steps through 0, 1 and 2 and wraps, so -1 from 0 gives 2.
					// Function keys also update messageFlags[0], so handleMidiKey uses the new
					// mode at once.
					int tmp = 0;
					try {
						tmp = Integer.parseInt(xmlElement.getAttribute("mode"));
					} catch (Exception ignore) {}

					
					int mod = tmp + delta;
					if (mod < 0) mod = 2;
					else if (mod > 2) mod = 0;
				
					xmlElement.setAttribute("mode", String.valueOf(mod));	
					if (patchIndex < 0) messageFlags[0][Math.abs(patchIndex) - 1] = (byte) mod;
				}
			}
		} 

		// The shared tail: pendingBytes go into the "midi" attribute as comma-separated hex, and
		// then into the key bytes or the strip's node.
		xmlElement.setAttribute("midi", DeviceUtils.toHexString(pendingBytes, ",", true));
		if (patchIndex < 0) messageBytes[Math.abs(patchIndex) - 1] = pendingBytes;
		else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());

		refreshChannelDisplay();
	}

	/**
	 * Selects edit field index (0 to 5) directly, as a tap does. Data fields past the message are
	 * refused: a two-byte message accepts field 2 (D1) but not field 3, since 3 > 2.
	 */
	private boolean setEditIndex(int index) {
		if (index > 5) return false;
		if (index < 4 && index > pendingBytes.length) return false;
			
		// If the view has scrolled, the window is re-anchored before the highlight moves.
		if (selectedChannel != firstVisibleChannel()) refreshChannelDisplay();
		
		channels[selectedChannel + bankIndex % 4].setTextHighlight(bankIndex / 4, 0); bankIndex = index;
		channels[selectedChannel + bankIndex % 4].setTextHighlight(bankIndex / 4, 1);
		// Entering field 4 on a non-fader runs adjustEditValue(0), which opens the title dialog.
		if (bankIndex == 4 && !(multitouch instanceof Fader)) adjustEditValue(0);

		for (int i = 0; i < selectedChannel; i++) {
			channels[i].setTextHighlight(-1, 0);
			channels[i].setDisplayLines(null, null);
		}

		for (int i = selectedChannel + 4; i < channels.length; i++) {
			channels[i].setTextHighlight(-1, 0);
			channels[i].setDisplayLines(null, null);
		}

		return true;
	}

	/**
	 * Edits a strip's title (row 0) or subtitle (row 1) through setTitleText. The text field
	 * starts with the current element's "title". Message 65574 calls this with the hit packed as
	 * row * 8 + channel.
	 */
	private void showTitleDialog(final int channel, final int row) {
		LinearLayout lin = new LinearLayout(context);
		final EditText et = new EditText(context);
		et.setText(xmlElement.getAttribute("title")); et.setMaxLines(1); et.setInputType(InputType.TYPE_CLASS_TEXT);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins((int) (20.0f * density), (int) (16.0f * density), (int) (20.0f * density), (int) (16.0f * density));
		lin.addView(et, p);
		
		final AlertDialog dlg = new AlertDialog.Builder(context)
			.setTitle("Ch." + (channel + 1) + (row == 0 ? " Title" : " SubTitle"))
			.setView(lin)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					channels[channel].setTitleText(row, et.getText().toString());
					try {
						applyImmersiveMode();
					} catch (Exception ex) {}				
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					titleDialogOpen = false;
					try {
						applyImmersiveMode();
					} catch (Exception ex) {}				
				}
			}).show();
		et.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
				channels[channel].setTitleText(row, et.getText().toString());				
				dlg.dismiss();
				try {
					applyImmersiveMode();
				} catch (Exception ex) {}
		
				return true;
			}
			
		});					
	}	
	
	private void handleOverscroll(int direction, int value) {
		if (bankController == null) return;

		// The "mixer_overscroll" preference picks the switch codes. A value of 1 or less uses 313
		// and 312, which the controller may handle first; larger values send 311 and 310.
		if (Integer.parseInt(prefs.getString("mixer_overscroll", "1")) <= 1) {
			// let the controller handle bank scrolling, else send the bank switch
			if (!controller.handleBankScroll(direction, value)) bankController.sendSwitch(direction > 0 ? 313 : 312, value);
		} else bankController.sendSwitch(direction > 0 ? 311 : 310, value);

		// On a press, the meters of the eight channel strips are zeroed.
		if (value == 0) return;
		
		try {for (int i = 0; i < channels.length - 1; i++) channels[i].setLevel(0); } catch (Exception ex) {}
	}
	
	/**
	 * Sets bit 0x10 in featureFlags, which onModeToggled and the mb3 handler check to refuse MIDI
	 * mode while ObjectTunnel.isFree is set. If MIDI mode is active, it leaves any assign state
	 * and turns MIDI mode off. Message 8450, posted 15 minutes after entering MIDI mode, calls
	 * this.
	 */
	protected void lockMidiMode() {
		ObjectTunnel.featureFlags |=0x10;
		if (!editMode) return;
		
		if (activeKeyGroup != -1) {
			setAssignTarget(-1);					
		}
		onModeToggled(false);
		
		try {
			((ImageButton) findViewById(ViewIds.mb3)).setImageResource(editMode ? DrawableIds.shift_1 : DrawableIds.shift_0);
			((ImageButton) findViewById(ViewIds.mb3)).applyState(editMode ? 1 : 0, -1);
			
			showDemoDisabled("MIDI Mode");
			updateIdleDimming();
		} catch (Exception ex) {}		
	}

	@Override
	public void onDisplayText(int channel, int value, String text) {
		// Channels 0 and 1 are the two display rows. They are stored in ObjectTunnel and posted as
		// message 3 under "display_1" or "display_2".
		if (channel <= 1) {
			ObjectTunnel.setDisplayLine(channel, text);
			postStringMessage(3, "display_" + (channel + 1), text);
		} else if (channel == 8) {
			postStringMessage(3, "display_2", text);
			// In sequencer mode 1, text on channel 8 that starts with a digit sets the focus
			// strip. "05" becomes strip 4 after the leading zero is dropped, while text that does
			// not parse as a number leaves it unchanged.
			if (sequencerMode == 1 && (text.getBytes()[0] & 0xFF) >= '0' && (text.getBytes()[0] & 0xFF) <= '9') {
				try {
					String tmp = text.getBytes()[0] == '0' ? text.substring(1) : text;
					focusChannel = Integer.parseInt(tmp) - 1;
				} catch (Exception ex) {}
			}
		}
	}

	@Override
 	public void onChannelState(int channel, int key, int value) {
		if (!(channel < 0 || channel > 8)) {
			// Key bit 8 on a press marks the channel as focused. The other bits are set or cleared
			// in channelStates before the UI message is posted.
			if ((key & 8) != 0 && value > 0) focusChannel = channel;
			
			ObjectTunnel.channelStates[channel] = (value > 0 ? (ObjectTunnel.channelStates[channel] |= key) : (ObjectTunnel.channelStates[channel] &= ~key));
			
			postRingArray(0, "chState", channel, key, value);
		}
	}

 	@Override
 	public void onTransportChange(int key, int value) {
 		// Keys above 0x1F9 (505) go out as function-key messages (6), and the rest as transport
 		// messages (1).
 		if (key > 0x1F9) postRingArray(6, "functionKey", key, value, -1);
 		else postRingArray(1, "transport", key, value, -1);
 	}

 	@Override
 	public void onFaderChange(int channel, int value) {
 		// While a flip is pending or active, values are also kept in flipFaderValues, so the
 		// strips can switch to them when the flip is confirmed.
 		try {
 			// while flipped the incoming values belong to the flipped faders
 			if ((flipped || flipEngaged) && !flipReleased) {
 				flipFaderValues[channel] = value;
 				ObjectTunnel.storeFaderValue(channel, value, true);
 			} else ObjectTunnel.storeFaderValue(channel, value, false);
 		} catch (Exception ex) {}
 		
 		// A repeated value is dropped before posting. In MIDI mode the value is recorded but not
 		// posted.
 		if (faderValues[channel] == value) return;
		faderValues[channel] = value;
		if (!editMode) postRingArray(2, "fader", channel, value, -1);
	}
 	
 	protected void setFocusChannel(int index) {
		focusChannel = index;
	}

	@Override
	protected void onItemSelected(int direction) {
		try {
			handler.removeMessages(13056);
		} catch (Exception ex) {}
		try {
			if (activeKeyGroup != -1) return; int offset = Integer.parseInt(prefs.getString("mixer_overscroll", "1"));
			if (offset == 0) return;
			
			for (int i = 0; i < channels.length; i++) channels[i].setLevel(-1); 		
			offset *= (direction >= 0 ? 1 : -1);
			
			if (editMode) {
				if (Math.abs(offset) == 1) scrollMidiChannels(offset * 8, 1);
				else if (Math.abs(offset) == 2) scrollMidiChannels(offset / 2, 1);		
			} else {
				if (controller != null && controller.handleScroll(offset, -1)) return;
				
				if (Math.abs(offset) == 1) {
					bankController.sendSwitch(offset < 0 ? 312 : 313, 1);
					bankController.sendSwitch(offset >= 0 ? 313 : 312, 0);
				} else if (Math.abs(offset) == 2) {
					bankController.sendSwitch(offset < 0 ? 310 : 311, 1);
					bankController.sendSwitch(offset >= 0 ? 311 : 310, 0);
				}
			}
		} catch (Exception ex) {}
	}
 	
	/**
	 * Moves the window of eight map channels, keeping it inside the map. Scrolling forward past
	 * the end stops at length - 8. Going back by 8 from the last window snaps to a multiple of 8:
	 * length 20, offset 12 gives 8. Strips beyond the map get the null that NodeList.item returns
	 * for an index out of range.
	 */
	private void scrollMidiChannels(int offset, int value) {
		if (value == 0) return;
		
		try {
			for (int i = 0; i < 8; i++) channels[i].setNamePair((String) null, (String) null);
			
			if (offset < 0 && midiChannelOffset > 0) {
				midiChannelOffset = (midiChannelOffset + 8 == midiMapChannels.getLength() && offset == -8 ? (midiChannelOffset / 8) * 8 : midiChannelOffset + offset);
				if (midiChannelOffset < 0) midiChannelOffset = 0;
			} else if (offset > 0 && midiChannelOffset < midiMapChannels.getLength()) { 
				midiChannelOffset += offset; 
				if (midiChannelOffset + 8 > midiMapChannels.getLength()) midiChannelOffset = midiMapChannels.getLength() - 8;
			}
			
			for (int i = 0; i < channels.length - 1; i++) channels[i].setMIDIMode(2);
			for (int i = 0; i < channels.length - 1; i++)  channels[i].setMIDINode((Element) midiMapChannels.item(midiChannelOffset + i));		
		} catch (Exception ex) {ex.printStackTrace();}
	}	
	
	@Override
	protected String getDefaultTitle() {
		return editMode ? "Edit MIDI" : "Assign F-Keys";
	}

 	@Override
 	protected void setupLayout() {
 		super.setupLayout();

		try {
			// The controllers and the handler are fetched once; this screen then registers as a
			// bank listener.
			if (controller == null || bankController == null) {
				controller = ObjectTunnel.getController();			
				handler = new UiMessageHandler();
				bankController = ObjectTunnel.getBankController();
				if (bankController != null) bankController.addListener(this);
			}
		} catch (Exception ex) {}
		
		// For example, a 1920-pixel long side at density 3 is 640 dp and qualifies.
		largeLayout = density >= 3.0f && (Math.max(screenWidth, screenHeight) / density) >= 640.0f;
			
		// or_lock 0 follows the device, with channelModeCC meaning portrait; 1 forces portrait and
		// 2 forces landscape. With 0, the orientation is fixed while the layout inflates and set
		// back to user at the end.
		int lockValue = Integer.valueOf(prefs.getString("or_lock", "0"));

		if (lockValue == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);				
			channelModeCC = (context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels);				
		}
		
		try {
			if (lockValue != 1 && (!channelModeCC || lockValue == 2)) {
				if ((!channelModeCC) || lockValue == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			setContentView(LayoutIds.mixer);					

			applySkin(ObjectTunnel.getSkin());
					
			if (screenWidth > screenHeight) findViewById(ViewIds.mixer_fbar).setVisibility (prefs.getBoolean("mixer_sfk", false) ? View.VISIBLE : View.GONE);
			channelMaps = DeviceUtils.getChildIds((ViewGroup) findViewById(ViewIds.mixer_transport)); 	
		} catch (Exception ex) {ex.printStackTrace(); return; }
		
		// cellWidth picks the font size. Its low byte 21 also widens the margins of the transport
		// buttons in portrait, and each button is removed and added back so the new parameters
		// apply.
		fontSize = (channelModeCC ? 23 : 22);
		if (cellWidth == 16) fontSize = (!channelModeCC ? 20 : 21);
		else if ((cellWidth & 0xFF) == 21) {
			fontSize = (channelModeCC ? 32 : 26);
			try {
				for (int i = 0; i < channelMaps[0].length; i++) {
					if (!channelModeCC) break;
					final View b = findViewById(channelMaps[0][i]);
					try {
						ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
						if (channelModeCC) p.setMargins(30, 15, 30, 15); else p.setMargins(20, 10, 20, 10);
						ViewGroup vg = (ViewGroup) b.getParent();
						vg.removeView(b);
						vg.addView(b, p);
					} catch (Exception ex) { 
						ex.printStackTrace(); 
					}
				}
			} catch (Exception ex) { ex.printStackTrace(); }
		} else if (compact || largeLayout) {
			// In landscape, compact and large layouts set the transport buttons to 53 or 58 dp,
			// plus 2 dp when the screen is wider than 720 dp including 48 dp. At density 3 and
			// 2160 pixels, (2160 + 144) / 3 = 768 gives 55 dp, or 165 pixels.
			int ovs = (((float) screenWidth + 48.0f * density) / density) > 720 ? 2 : 0;
			for (int i = 0; i < channelMaps[0].length; i++) {
				try {
					View b = findViewById(channelMaps[0][i]);
					if (!channelModeCC) b.getLayoutParams().width = (int) (((density >= 4.0f ? 58 : 53) + ovs) * density);
				} catch (Exception ignore) {}
			}
		}
		
		try {
			float fs = context.getResources().getConfiguration().fontScale;
			// Dividing by the user's font scale keeps the text size fixed: 23 at scale 1.15
			// becomes 20.
			if (fs != 1.0f) fontSize = (int) (fontSize * (1.0f / fs));
		} catch (Exception ex) {}

		try {
			((TextView) findViewById(ViewIds.mixer_text_spreader)).setTypeface(typeface2);
			((TextView) findViewById(ViewIds.mixer_text_spreader)).setTextSize(fontSize + 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		float minimum = ObjectTunnel.getMapManager().getMeterMinimum();
		boolean calibrate = prefs.getBoolean("calibrateMeters", false);

		for (int i = 0; i < channelIds.length; i++) {
			try {
				channels[i] = (MixerChannel) findViewById(channelIds[i]);
				// The last strip is bound as channel 8, the master, and starts at fader value 800.
				// The other strips are posted the stored value for the current flip state.
				channels[i].bindChannel(ObjectTunnel.getMapManager(), this, i < channelIds.length - 1 ? i : 8);
				channels[i].applyTextStyle(typeface2, fontSize, accentColors[6], -1);
				
				if (controller != null) {
					channels[i].bindController(controller, bankController);
					channels[i].applySetting(0, (prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0));
					channels[i].applySetting(1, Integer.valueOf(prefs.getString("mixer_selects", "2")));
					channels[i].applySetting(2, (prefs.getBoolean("trad_colors", false) ? 1 : 0));
					channels[i].calibrate(minimum, calibrate);

					if (!editMode) {
						if (i == channelIds.length - 1) channels[i].setFaderValue(8 * 100);
						else postRingArray(2, "fader", i, ObjectTunnel.getFaderValue(i, flipped), -1);
					}
				}
				
				// Bits 0-3 of the stored channel state restore held buttons. This is skipped while
				// reconfiguring, since onConfigurationChanged restores them itself.
				if (!reconfiguring) {
					for (int b = 0; b < 4; b++) channels[i].setButtonHeld(1 << b, (ObjectTunnel.channelStates[i] >> b) & 1);
					if (i == focusChannel) channels[i].setButtonHeld(8, 1);
				}
			} catch (Exception ex) {ex.printStackTrace(); }
		}
			
		try {
			for (int i = 0; i < channelMaps[0].length; i++) {
		 		try {
					Button b = (Button) findViewById(channelMaps[0][i]);
					b.setListener(this);
				} catch (Exception e) {}
			}
		} catch (Exception ex) {ex.printStackTrace(); }

 		// The flip button shows midiFlip in MIDI mode and the host's flip state otherwise.
 		try { ((ImageButton) findViewById(ViewIds.mb4)).applyState((editMode ? midiFlip : flipped) ? 1 : 0, -1); }
 		catch (Exception ex) {ex.printStackTrace(); }
 		
 		try {
 			scrollView2 = (HorizontalScrollView) findViewById(ViewIds.m_scroll);
 			scrollView2.setHorizontalScrollBarEnabled(false);
 			scrollView2.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
 			handler.removeMessages(65572); handler.removeMessages(65573);
 		} catch (Exception ex) {ex.printStackTrace(); }
 		
 		try {
 	 		// Transport state 3 is play, matching code 503 minus 500 in onMessage.
 	 		boolean running = ObjectTunnel.transportStates[3] > 0;
 	 		((ImageButton) findViewById(ViewIds.mb5)).applyState(running ? 1 : 0, running ? accentColors[3] : accentColors[7]);
 	 		((ImageButton) findViewById(ViewIds.mb6)).applyState(running ? 0 : 1, running ? accentColors[7] : accentColors[3]);
 		} catch (Exception ex) {ex.printStackTrace(); }
 		
 		// Function-bar labels follow the same rules as updateFunctionButtons. Compact and large
 		// landscape layouts also widen each button.
 		try {
 			boolean dawLabels = loadUserKeys();
 			padGrid = DeviceUtils.getChildIds((ViewGroup) findViewById(ViewIds.mixer_fbar)); 

 	 		for (int i = 0; i < padGrid[0].length; i++) {
 				Button b = (Button) findViewById(padGrid[0][i]);	

 				if ((b) != null) {
 					b.setListener(this);
 					
 					String tmpLabel = dawLabels ? keyMap[1][i] > 0 || keyMap[1][i] < -8 ? getLabel(keyMap[1][i]) : ControlSurface.ICON_LABELS[-1 * keyMap[1][i]] : "F" + (i+1);
 					if (tmpLabel.indexOf("/") != -1) tmpLabel = tmpLabel.substring(0, tmpLabel.indexOf("/"));
 					
 					b.setTitle(tmpLabel);				

 					if (!(compact || largeLayout)) continue;
 					
 					if (!channelModeCC) {
 						int ovs = (((float) screenWidth + 48.0f * density) / density) > 720 ? 2 : 0;
 						b.getLayoutParams().width = (int) (((density >= 4.0f ? 63 : 58) + ovs) * density);
 					}
 				}
 	 		}
 		} catch (Exception ex) {ex.printStackTrace(); }

 		try { registerForContextMenu(findViewById(ViewIds.msa_context)); } catch (Exception ignore) {}

 		
 		// In landscape, message 65584 invalidates all strips after 100 ms.
 		if (!channelModeCC) {
 			Message msg = Message.obtain();
 			msg.what = 65584; handler.sendMessageDelayed(msg, 100L);
 		}
 		
 		if (lockValue == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
 	}

	@Override
	protected void handleKey(int key, int value) {
		try {
			// mb1 and mb2 step a bank backward or forward in normal mode. In MIDI mode, a press
			// moves the edit field while editing bytes and otherwise scrolls the map by one
			// channel.
			if (key == ViewIds.mb1) {
				if (!editMode) {
		 			handleOverscroll(-1, value);
				} else {
					if (value != 1) return; 
					if (activeKeyGroup == 1) moveEditIndex(-1);
					else scrollMidiChannels(-1, value);
				}
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();
				
				return;
			} else if (key == ViewIds.mb2) {
				if (!editMode) {
		 			handleOverscroll(1, value);
				} else { 
					if (value != 1) return;
					if (activeKeyGroup == 1) moveEditIndex(1);
					else scrollMidiChannels(1, value);
				}
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();
				
				return;
			} else if (key == ViewIds.mb3) {
				// mb3 reacts to presses only. During assignment it switches between learning and
				// editing: editing or armed go to learn, and learn goes to editing. Otherwise it
				// toggles MIDI mode.
				if (value == 0) return;
				else if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) != 0 && !allowFeature("MIDI Mode", 0)) {
					((ImageButton) findViewById(ViewIds.mb3)).applyState(0, -1); 
					updateIdleDimming();
					return;
				}
				if (editMode && activeKeyGroup != -1) {
					if (activeKeyGroup == 1 || activeKeyGroup == 3) setAssignTarget(2);
					else if (activeKeyGroup == 2) setAssignTarget(1);
					
					return;
				}
				
				editMode = !editMode; onModeToggled(editMode);
				((ImageButton) findViewById(ViewIds.mb4)).applyState((editMode ? !midiFlip : !flipped) ? 0 : 1, -1);
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();
					
				return;
			} else if (key == ViewIds.mb4) {
				// mb4 in MIDI mode either saves the map while assigning or toggles the local
				// midiFlip. In normal mode a press marks a flip as pending; onMessage clears that
				// when function key 317 confirms the new state.
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();
					
				if (editMode) {
					if (value == 0) return;
					else if (activeKeyGroup != -1) {
						for (int i = 0; i < channels.length; i++) channels[i].clearCurrentValues();
						showSaveMapDialog(prefs.getString("midi_map", "default.xml"));
						return;
					}
					
					midiFlip = !midiFlip;
					for (int i = 0; i < channels.length - 1; i++) channels[i].onFlagChanged(317, midiFlip);
	 				((ImageButton) findViewById(key)).applyState(midiFlip ? 1 : 0, -1);
					
					return;
				}
				
				if (!allowFeature("Mixer flipping", value)) return;
				else if (!controller.hasFeature(1)) return;
				
				if (value == 1) {
					if (flipped) {flipEngaged = false; flipReleased = true; } else { flipEngaged = true; flipReleased = false; }
				}
				if (controller.handleButtonEvent(key, value, false, false)) return;
				
				bankController.sendButton(317, value);
				return;
			} else if (key == ViewIds.mb5) {
				// While editing bytes, each press posts 16418, which after 350 ms starts steps
				// every 50 ms through onMessage. A release posts and then removes it, and applies
				// one last step, so a short tap changes the value by exactly one. Otherwise mb5
				// sends transport 503.
				if (editMode && activeKeyGroup == 1) {
					// auto repeat while the key is held
					Message msg = Message.obtain(); msg.what = 16418; handler.sendMessageDelayed(msg, 350L);
					if (value != 0) return;
					handler.removeMessages(16418);

					adjustEditValue(1);
				} else {
					bankController.sendTransport(503, value);
				}
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();

				return;
			} else if (key == ViewIds.mb6) {
				// The decrementing twin of mb5 uses repeat message 16419. Outside editing it sends
				// transport 502.
				if (editMode && activeKeyGroup == 1) {
					Message msg = Message.obtain(); msg.what = 16419; handler.sendMessageDelayed(msg, 350L);
					if (value != 0) return;
					handler.removeMessages(16419);

					adjustEditValue(-1);		
				} else {
					bankController.sendTransport(502, value);
				}
				if (screenWidth > screenHeight) for (int i = 0; i < channels.length; i++) channels[i].invalidate();
					
				return;
			} else if (key == ViewIds.m_sc) {

				// Only a press with no popup open shows view popup 2 at the top, raised 30 dp in
				// landscape. The bank listener is registered again first.
				if (activePopup == null && value == 1) {
					if (bankController != null) bankController.addListener(this);
		
					int topOffset = (int) ((screenWidth > screenHeight) ? -30 * density : 0);
					showViewPopup(2, (ViewGroup) findViewById(ViewIds.top), topOffset, 0);
				}
					
				return;
			} else if (ViewIds.msa_context == key) {
				// In MIDI mode, the context key leaves assignment and re-enters MIDI mode; with no
				// assignment active it opens the menu. During function-key assignment in normal
				// mode, it ends the assignment and restores the host display lines in cells of 7
				// characters.
				if (value == 0) return;
				else if (editMode && activeKeyGroup != -1) { 
					setAssignTarget(-1); onModeToggled(true); return;
				} else if (editMode || activeKeyGroup == -1) showMenu(); 
				else { 
					setAssignTarget(-1); 
					String str1 = ObjectTunnel.getDisplayLine(0); String str2 = ObjectTunnel.getDisplayLine(1);
					
					for (int i = 0; i < channels.length - 1; i++) {
						// The end index is min(i*7+7, length). For a 50-character line, strip 7
						// gets the single character at index 49, and a strip starting past the end
						// gets seven spaces.
						try { channels[i].setDisplayText(0, str1.substring(i * 7, Math.min(7, str1.length() - (i * 7)) + i * 7)); } catch (Exception ex2) { try { channels[i].setDisplayText(0, "       "); } catch (Exception ex3) {return;} }
						try { channels[i].setDisplayText(1, str2.substring(i * 7, Math.min(7, str2.length() - (i * 7)) + i * 7)); } catch (Exception ex2) { try { channels[i].setDisplayText(1, "       "); } catch (Exception ex3) {return;} }
					}
				}
	
				return;
			} else if (key == ViewIds.fa1 || key == ViewIds.fa2 || key == ViewIds.fa3 || key == ViewIds.fa4) {
				// Only the fa3 automation button is gated by allowFeature.
				if (key == ViewIds.fa3 && !allowFeature("Automation", value)) return;
				if (controller != null) controller.handleButtonEvent(key, value, false, false);
				return;
			}
	
			if (!editMode) super.handleKey(key, value);
			else handleMidiKey(key, value);
		} catch(Exception ex) {}
	}
	
	/**
	 * Steps the edit field by mod and skips data fields the message lacks. For a two-byte message,
	 * field 2 plus 1 jumps to 4, and field 4 minus 1 lands on 2. The fields wrap between 5 and 0,
	 * and an (N)RPN sequence has all six.
	 */
	private void moveEditIndex(int mod) {	
		if (selectedChannel != firstVisibleChannel()) refreshChannelDisplay();

		channels[selectedChannel + bankIndex % 4].setTextHighlight(bankIndex / 4, 0); bankIndex += mod;
		if (bankIndex < 4 && bankIndex > pendingBytes.length) bankIndex = mod > 0 ? 4 : pendingBytes.length;

		if (bankIndex < 0) bankIndex = 5;
		else if (bankIndex > 5) bankIndex = 0;
				
		channels[selectedChannel + bankIndex % 4].setTextHighlight(bankIndex / 4, 1);

		for (int i = 0; i < selectedChannel; i++) {
			channels[i].setTextHighlight(-1, 0);
			channels[i].setDisplayLines(null, null);
		}

		for (int i = selectedChannel + 4; i < channels.length; i++) {
			channels[i].setTextHighlight(-1, 0);
			channels[i].setDisplayLines(null, null);
		}		
	}
 	
	@Override
 	protected void onModeToggled(boolean on) {
		String mapName = "default.xml";
 		try {
 			if (editMode && activeKeyGroup != -1 && !reconfiguring) setAssignTarget(-1);
 			ObjectTunnel.midiMode = on;
 			if (on) { if (ObjectTunnel.isFree) {
	 						if ((ObjectTunnel.featureFlags & 0x10) != 0) { ObjectTunnel.midiMode = false; editMode = false; return; }
	 	
	 						// With the free flag set, message 8450 is posted once, 15 minutes
	 						// ahead. Pending display messages (3) are dropped.
	 						if (!handler.hasMessages(8450)) { Message msg = Message.obtain(); msg.what = 8450; handler.sendMessageDelayed(msg, 15 * 60 * 1000); } /*15min*/ } handler.removeMessages(3);
 	
				try {
					mapName = prefs.getString("midi_map", "default.xml");
					NodeList list = ObjectTunnel.getMapManager().loadNodes(mapName, "mixer/channel");
					if (list != null) {
						DeviceUtils.logIfVerbose(2, "Loaded MIDI map: " + mapName);
						midiChannelOffset = 0;
						midiMapChannels = list;
						ObjectTunnel.mixerMap = midiMapChannels;
					} else if (midiMapChannels == null && ObjectTunnel.mixerMap != null) midiMapChannels = ObjectTunnel.mixerMap;

					if (midiMapChannels != null) {
						keyboardMode = mapName.indexOf("_Extender") != -1;
						for (int i = 0; i < Math.min(channels.length - 1, midiMapChannels.getLength()); i++) {
							channels[i].setMIDIMode(keyboardMode ? 5 : 1);
							channels[i].setMIDINode((Element) midiMapChannels.item(midiChannelOffset + i));
							if (midiFlip) channels[i].onFlagChanged(317, midiFlip);
						}
						// The master element is searched among all descendants of the first
						// channel's parent, and the first one found is used.
						NodeList masterNodes = ((Element) midiMapChannels.item(0).getParentNode()).getElementsByTagName("master");
						if (masterNodes != null && masterNodes.getLength() > 0) {
							masterMidi = MidiMapIO.getBytesAttribute((Element) masterNodes.item(0), "midi");
							channels[channels.length - 1].setMidiBinding(true, masterMidi);
						}
					}

					try {
						xmlNodes = ObjectTunnel.getMapManager().getKeyNodes("mixer");
						setKeyNodes(xmlNodes);
					} catch (Exception ex) { ex.printStackTrace(); }

					editMode = true;
					if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) == 0) lastEventTime = System.currentTimeMillis();
				} catch (SAXParseException ex) {
					// The dialog shows the text after the first ":" of the exception, cut before
					// any "in java" part.
					String msg = ex.toString().substring(ex.toString().indexOf(":") + 2);
					String shortMsg = msg.indexOf("in java") != -1 ? msg.substring(0, msg.indexOf("in java")) : msg;
					DeviceUtils.showConfigurableDialog(context, "Invalid XML!", shortMsg, new EditorLauncher(context, shortMsg), "Show XML", "Cancel");
					return;
				} catch (FileNotFoundException ex) {
					String msg = ex.toString().substring(ex.toString().indexOf(":") + 2);
					if (Build.VERSION.SDK_INT >= 23) {
						String fileName = mapName.indexOf(".xml") < 0 ? mapName + ".xml" : mapName;
						DeviceUtils.showMessageDialog(context, "Can not access " + fileName + "!",
								"The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occurred. Unable to enter MIDI mode!");
					} else {
						DeviceUtils.showMessageDialog(context, "File not found!", msg);
					}
					DeviceUtils.logIfVerbose(-1, msg);
					// A missing file leaves MIDI mode off.
					editMode = false;
					ObjectTunnel.getMapManager().lastLabel = "";
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
 			} else {
 				editMode = false;
 				for (int i = 0; i < channels.length - 1; i++) {
 					channels[i].setMIDIMode(0);
 					if (flipped) channels[i].onFlagChanged(317, true);

 					// Text colors are reset only for strips with channelOffset + i up to 7. The
 					// focus strip gets accent color 8.
 					if (channelOffset + i <= 7) channels[i].applyTextStyle(null, -1, (i == focusChannel ? accentColors[8] : accentColors[6]), -1);
 					else break;

 					try { ((Button) findViewById(keyMap[0][i])).applyState(keyMap[2][i], -1); } catch (Exception ex) { ex.printStackTrace(); }
 				}
 				
 				channels[channels.length - 1].setMidiBinding(false, null);
 				masterMidi = null;
 				
 				if (ObjectTunnel.isFree) updateIdleDimming();
 			}

 			// MIDI input is attached only in MIDI mode; the (N)RPN state and the receiver are
 			// created on first use.
 			if (editMode && ccInput != null) {
 				if (nrpnState == null) nrpnState = new int[16];
 				if (midiListener == null) midiListener = new MIDISubActivity.MidiReceiver2();
 				ccInput.addListener(midiListener);
 			}
 			
 			((ImageButton) findViewById(ViewIds.mb3)).setImageResource(editMode ? DrawableIds.shift_1 : DrawableIds.shift_0);
 			((ImageButton) findViewById(ViewIds.mb3)).applyState(editMode ? 1 : 0, -1);
 			
 			updateFunctionButtons();
 			
 			String str1 = editMode ? ObjectTunnel.getMidiDisplayLine(0, -1) : ObjectTunnel.getDisplayLine(0); 
 			String str2 = editMode ? ObjectTunnel.getMidiDisplayLine(1, -1) : ObjectTunnel.getDisplayLine(1);
 					
 			for (int i = 0; i < channels.length - 1; i++) {
 				try { channels[i].setDisplayText(0, str1.substring(i * 7, Math.min(7, str1.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(0, "       "); }
 				try { channels[i].setDisplayText(1, str2.substring(i * 7, Math.min(7, str2.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(1, "       "); }
 			}
 		} catch (Exception ex) {ex.printStackTrace(); }
	}
	
	@Override
 	public boolean onPair(int key, int value) {
 		handleKey(key, value);
 		return true;
 	}

	/** Buttons of the floating panels (automation fa1-fa4, F-keys) arrive here; they take the same path as the screen's own buttons. */
	@Override
	void onDeviceEvent(int key, int value, int extra) {
		handleKey(key, value);
	}
	
	@Override
 	protected View findViewAt(float x, float y, boolean pressed) {
 		for (int i = 0; i < channelMaps[0].length; i++) {
 			try {
 				View bt = findViewById(channelMaps[0][i]); if (bt == null || bt.getVisibility() != View.VISIBLE) continue;
 				bt.getLocationOnScreen(locationScratch); if (x < locationScratch[0]) continue; if (x > (locationScratch[0] + bt.getWidth())) continue; if (y < locationScratch[1]) continue; if (y > (locationScratch[1] + bt.getHeight())) continue;
 				return bt;
 			} catch (Exception ex) {ex.printStackTrace(); }
 		}

 		View t;
 		t = findViewById(ViewIds.m_sc);
 		if (t != null) {
 			t.getLocationOnScreen(locationScratch);
 			if ((x >= locationScratch[0] && x <= (locationScratch[0] + t.getWidth())) && (y >= locationScratch[1] && y <= (locationScratch[1] + t.getHeight()))) return t;
 		}
 		t = findViewById(ViewIds.msa_context);
 		if (t != null) {
 			t.getLocationOnScreen(locationScratch);
 			if ((x >= locationScratch[0] && x <= (locationScratch[0] + t.getWidth())) && (y >= locationScratch[1] && y <= (locationScratch[1] + t.getHeight()))) return t;
 		}
 		if (screenWidth > screenHeight) {
 			t = findViewById(ViewIds.mixer_transport);
 			t.getLocationOnScreen(locationScratch);
 			if ((x >= locationScratch[0] && x < (locationScratch[0] + t.getWidth())) && (y >= locationScratch[1] && y < (locationScratch[1] + t.getHeight()))) return null;
 		}
 		for (int i = 0; i < channelIds.length; i++) {  
 			if (channels[i].getVisibility() != View.VISIBLE || !channels[i].getLocalVisibleRect(visibleRect)) continue;
 			channels[i].getLocationOnScreen(locationScratch); if (x > locationScratch[0] && x < (locationScratch[0] + channels[i].getWidth())) { if (y > locationScratch[1] && y < (locationScratch[1] + channels[i].getHeight())) {
 				t = channels[i].hitTest(x, y);
 				// A hit result that is not a MultitouchComponent does not start editing.
 				if (pressed) try { beginEditing(i, (MultitouchComponent) t); } catch (ClassCastException ignore) {}
 				return t;
 			} }
 		}
 		
 		for (int i = 0; i < padGrid[0].length; i++) {
 	 		try {
 				View bt = findViewById(padGrid[0][i]);
 				if (bt == null || bt.getVisibility() != View.VISIBLE || !bt.getLocalVisibleRect(visibleRect)) continue;
 				bt.getLocationOnScreen(locationScratch); if (x < locationScratch[0]) continue; if (x > (locationScratch[0] + bt.getWidth())) continue; if (y < locationScratch[1]) continue; if (y > (locationScratch[1] + bt.getHeight())) continue;
 				if (pressed && beginEditing(-1, (MultitouchComponent) bt)) return null;
 				return bt;
 			} catch (Exception ex) {ex.printStackTrace(); }
 		}
 		
 		return null;
 	}

 	protected void onChannelFlag(int value, boolean on, int offset) {}

	@Override
 	void onMessage(Message m) {
 		Bundle data = m.getData();
 		
 		try {
 			if (m.what == 0) {
 	 	 		int[] chInfo = data.getIntArray("chState");
 	 	 		if (chInfo != null && chInfo[0] >= 0 && chInfo[0] <= channelIds.length) {
 	 	 			// The channel state is recomputed here as well, then the controller may
 	 	 			// consume the message before the strip shows the held button.
 	 	 			ObjectTunnel.channelStates[chInfo[0]] = (chInfo[2] > 0 ? ObjectTunnel.channelStates[chInfo[0]] | chInfo[1] : ObjectTunnel.channelStates[chInfo[0]] & ~chInfo[1]);
 	 	 			
 	 	 			if (controller != null && controller.acceptsMessage(chInfo, false, false)) return;

 		 			channels[chInfo[0]].setButtonHeld(chInfo[1], chInfo[2]);
 	 	 		}
 	 		} else if (m.what == 1) {
 			    int[] btnInfo = data.getIntArray("transport");
 			    if (btnInfo != null) {
 			    	// Transport codes start at 500, so 503 writes transportStates[3].
 			    	try { ObjectTunnel.transportStates[btnInfo[0] - 500] = btnInfo[1]; } catch (Exception ignore) {}
 				    setButtonValue(getCsfCode(btnInfo[0]), btnInfo[1]);
 					if (controller != null && controller.handleDisplay(btnInfo, false, false)) return;
 				    
 				    // 503 sets playing from its value. 502 clears playing only when its value is
 				    // nonzero.
 				    if (btnInfo[0] == 502 || btnInfo[0] == 503) {
 				    	if (btnInfo[0] == 502) { if (playing) playing = btnInfo[1] == 0; }
 				    	else if (btnInfo[0] == 503) playing = btnInfo[1] > 0;
 				   		((ImageButton) findViewById(ViewIds.mb5)).applyState(playing ? 1 : 0, playing ? accentColors[3] : accentColors[7]);
 				   		((ImageButton) findViewById(ViewIds.mb6)).applyState(playing ? 0 : 1, playing ? accentColors[7] : accentColors[3]);
 				    } else if (btnInfo[0] == 504 && activePopup != null) activePopup.onPositionChanged(btnInfo[0], btnInfo[1]); 
 			    }
 	 		} else if (m.what == 3 || m.what == 33) {
 	 			// Message 3 is ignored in MIDI mode, while 33 is applied in either mode. Only the
 	 			// first display key found in the bundle is applied.
 	 			if (m.what == 3 && editMode) return;

 	 			String display = data.getString("display_1");
 	 			
 	 			if (display != null) {
 	 				for (int i = 0; i < 8; i++) { try { channels[i].setDisplayText(0, display.substring(i * 7, (i * 7) + 7)); } catch (Exception ex) { channels[i].setDisplayText(0, "       "); } }
 	 				
 	 				return;
 	 			}
 	 			display = data.getString("display_2");
 	 			if (display != null) {
 	 				for (int i = 0; i < 8; i++) { try { channels[i].setDisplayText(1, display.substring(i * 7, (i * 7) + 7)); } catch (Exception ex) { channels[i].setDisplayText(1, "       "); } }
 	 				return;
 	 			}
 				display = data.getString("display_3");
 		 		if (display != null && controller != null) controller.showText(2, null, display);
 	 		} else if (m.what == 2) {
 	 			// Fader updates are ignored while a flip is pending, so a fader does not jump
 	 			// between the two value sets.
 	 			if (flipEngaged || flipReleased) return;

 	 			int[] faderIndex = data.getIntArray("fader");
 	 			if (faderIndex == null) return;
 	 			if (faderIndex[0] != 8) channels[faderIndex[0]].setFaderValue(faderIndex[1]); else { try {channels[channels.length - 1].setFaderValue(faderIndex[1]); } catch(Exception ex) {} }
 	 		} else if (m.what == 5) {
 	 			// meters are thinned out to every second frame in these cases
 	 			if ((editMode) || (levelThrottle > 0 || sequencerMode == 3) && levelFrameCount++ % 2 == 1) return;
 	 			int[] levels = data.getIntArray("levels");
 	 			if (levels != null) { for (int i = 0; i < channels.length - 1; i++) channels[i].setLevel(levels); }
 	 		} else if (m.what == 6) {
 	 			int[] btnInfo = data.getIntArray("functionKey");
 	 			
 	 			if (btnInfo != null) {
 	 				setButtonValue(getCsfCode(btnInfo[0]), btnInfo[1]);
 					if (controller != null && controller.handleSysex(btnInfo, false, false)) return;
 		
 	 				switch (btnInfo[0]) {
 	 				// A confirmed flip clears the pending flags and shows the value set for the
 	 				// new state on the strips.
 	 				case 317: flipped = btnInfo[1] > 0; flipEngaged = false; flipReleased = false;
 	 					for (int i = 0; i < channels.length - 1; i++) {
 	 						channels[i].onFlagChanged(317, flipped);
 	 						channels[i].setFaderValue(flipped ? flipFaderValues[i] : faderValues[i]);
 	 					}
 	 					
 	 					if (controller.hasFeature(1)) controller.setFlipped(flipped);
 	 					((ImageButton) findViewById(ViewIds.mb4)).applyState(flipped ? 1 : 0, -1);
 	 					break;
 	 				case 511 : if (sequencerMode == 5) activePopup.onPositionChangedWithTarget(ViewIds.fa3, getResources().getColor(accentColors[btnInfo[1] > 0 ? 8 : 7]), automationColors[sequencerKind]);
 	 					break;
 	 				}
 	 			}
 	 		} else if (m.what == 7) {
 	 			int[] pageState = data.getIntArray("pageState");
 	 			if (pageState == null) return;

 	 			setButtonValue(getCsfCode(pageState[0]), pageState[1]);
 	 		} else if (m.what == 9) {
 	 			try {
 	 				// The controller receives the names only when the first two stored names
 	 				// together contain a fixed hint phrase and such hints are not suppressed.
 	 				if (storedNames[0] != null && storedNames[1] != null && (storedNames[0] + storedNames[1]).indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.suppressDialHint) {
 	 					int index = data.getInt("display_4");
 	 					if (controller != null && controller.handleNames(storedNames, index)) return;
 	 				}
 	 			} catch (Exception ignore) {}
 	 		} else if (m.what == 257) {
 	 		} else if (m.what == 8450) lockMidiMode();
 	 		else if (m.what == 8464) {
 	 			try {
 	 				int textFieldId = data.getInt("tf_id");
 	 				// tf_id above 1 sets that TextView's text. 0 or less fills row 0, and 1 or -1
 	 				// fills row 1, so -1 fills both. Only full 7-character cells are written: 20
 	 				// characters fill two strips.
 	 				if (textFieldId > 1) {
 	 					((TextView) findViewById(textFieldId)).setText(data.getString("txt"));
 	 					return;
 	 				}
 	 				if (textFieldId <= 0) {
 	 					String text = data.getString("txt_0");
 	 					for (int i = 0; i < text.length() / 7; i++) channels[i].setDisplayText(0, text.substring(i * 7, Math.min(i * 7 + 7, text.length())));
 	 				}
 	 				if (Math.abs(textFieldId) == 1) {
 	 					String text = data.getString("txt_1");
 	 					for (int i = 0; i < text.length() / 7; i++) channels[i].setDisplayText(1, text.substring(i * 7, Math.min(i * 7 + 7, text.length())));
 	 				}
 	 			} catch (Exception ignore) {}
 	 		} else if (m.what == 65574) {
 	 			int hit = m.getData().getInt("hit");
 	 			// The hit comes from handleTouch: 11 opens the subtitle dialog for strip 3.
 	 			try { showTitleDialog(hit % 8, hit / 8); } catch (Exception ignore) {}
 	 		} else if (m.what == 32) {
 	 		} else if (m.what == 16416) {
 	 			// The learned bytes are stored and shown as "MIDI learned:" over two strips with
 	 			// the bytes beneath. After 3 s, message 16417 returns to learn mode.
 	 			if (patchIndex < 0) messageBytes[Math.abs(patchIndex) - 1] = pendingBytes;
 	 			else channels[patchIndex].setMIDINode(channels[patchIndex].getMIDINode());
 	 			
 	 			String tmpStr = hexDisplay ? DeviceUtils.toHexString(pendingBytes, " ", true) : DeviceUtils.toDecimalString(pendingBytes, " ", true);
 	 			selectedChannel = firstVisibleChannel();
 	 			int offset = selectedChannel;
 	 			
 	 	 		for (int i = offset; i < offset + 2; i++) channels[i].setDisplayLine(0, "MIDI learned:  ".substring((i - offset) * 7, ((i - offset) * 7) + 7));
 	 	 		for (int i = offset + 2; i < channels.length; i++) channels[i].setDisplayLine(0, null);
 	 	 		for (int i = offset; i < offset + Math.round(tmpStr.length() / 7.0f); i++) { int pos = (i - offset) * 7; if (tmpStr.length() <= pos) continue; if (i > channels.length - 2) break; channels[i].setDisplayLine(1, tmpStr.substring(pos, Math.min(pos + 7, tmpStr.length()))); }
 	 	 		for (int i = offset + Math.round(tmpStr.length() / 7.0f); i < channels.length; i++) channels[i].setDisplayLine(0, null);		
 	 	 		
 	 	 		Message msg = Message.obtain();
 	 	 		msg.what = 16417; handler.sendMessageDelayed(msg, 3000L);	
 	 		} else if (m.what == 16417) { setAssignTarget(2);
 	 		} else if (m.what == 16418 || m.what == 16419) { 
 	 			// Auto-repeat for mb5 and mb6 re-posts itself every 50 ms until the button release
 	 			// removes it.
 	 			adjustEditValue(m.what != 16419 ? 1 : -1);
 	 			
 	 			Message msg = Message.obtain(); msg.what = m.what; handler.sendMessageDelayed(msg, 50L);
 	 		} else if (m.what == 65584) { for (int i = 0; i < channels.length; i++) { channels[i].invalidate(); }
 	 		} else if (m.what == 65585) updateIdleDimming();
 	 	} catch (Exception ex) {ex.printStackTrace();}
 		
 	}
 	
 	@Override
 	protected void onMidiData(int id, int deviceId, byte[] bytes, long timeStamp) {
 		if (midiMapChannels == null) return;
 		else parseMidi(bytes);
 	}
 	
 	void parseMidi(byte[] bytes) {
 		// While armed, the first message after arming is captured as the element's new bytes;
 		// mpeEnabled blocks later ones. Messages below 0xC0 get value 127, and pitch bend gets 127
 		// in both data bytes. The UI update runs through message 16416.
 		if (activeKeyGroup == 3 && !mpeEnabled) {
 			try {
 				mpeEnabled = true;
 				pendingBytes = bytes;
 				if ((bytes[0] & 0xFF) < 0xC0) pendingBytes[2] = 127; //velocity
 				else if ((bytes[0] & 0xF0) == 0xE0) pendingBytes[2] = pendingBytes[1] = 127; //center bend 
 				
 				xmlElement.setAttribute("midi", DeviceUtils.toHexString(pendingBytes, ",", true));
 				Message msg = Message.obtain(); msg.what = 16416; handler.sendMessage(msg);
 			} catch (Exception ex) { ex.printStackTrace(); }
 			
 			return;
 		} else {
 			try {
 				boolean parsed = true;
 				if ((bytes[0] & 0xB0/*CC*/) == 0xB0) {
 					int chan = (bytes[0] & 0xF);
 					
 					// collect (N)RPN parameter and data bytes per channel
 					if (bytes[1] == 0x63 || bytes[1] == 0x65) {
 						// The parameter MSB (controls 0x63 and 0x65) goes into bits 7-13 and
 						// clears bits 14-15. The LSB (0x62 and 0x64) goes into bits 0-6.
 						nrpnState[chan] = (bytes[2] << 7) | (nrpnState[chan] & ~0xff80);
 					} else if (bytes[1] == 0x62 || bytes[1] == 0x64) {
 						nrpnState[chan] = bytes[2] | (nrpnState[chan] & ~0xc07f);
 					} else if (bytes[1] == 6 && (nrpnState[chan] & 0x3fff) != 0x3fff) {
 						nrpnState[chan] = (bytes[2] << 23) | (nrpnState[chan] & 0x7fffff);
 						onNrpn((nrpnState[chan] & 0x3fff), nrpnState[chan] >> 16, true);
 					} else if (bytes[1] == 38 && (nrpnState[chan] & 0x3fff) != 0x3fff) {
 						nrpnState[chan] = (bytes[2] << 16) | (nrpnState[chan] & ~0x7f0000);
 						onNrpn((nrpnState[chan] & 0x3fff), nrpnState[chan] >> 16, false);
 					} else parsed = false; if (parsed) return;
 				}
 				
 				routeMidi(bytes);
 			} catch (Exception ex) {ex.printStackTrace(); }
 		}
 	}
 	

	/**
	 * Records values in map channels outside the visible window through matchControl. Inside the
	 * window, normal mode does the same, while MIDI mode lets the first strip that knows the
	 * message update itself and otherwise tries the function keys. Pitch bend passes data1 as -1.
	 */
	protected void routeMidi(byte[] bytes) {
 		if (midiMapChannels == null) return;
 		else if (keyboardMode) { routeExtenderMidi(bytes); return; }

 		int status = (bytes[0] & 0xFF), data1 = 0, data2 = 0;
 		if (bytes.length > 1) data1 = (status & 0xF0) == 0xE0 ? -1 : bytes[1];
 		if (bytes.length > 2) data2 = bytes[2] & 0xFF;		

 		if (Build.VERSION.SDK_INT >= 9) { for (int j = 0; j < midiChannelOffset; j++) matchControl(false, status, data1, data2, (Element) midiMapChannels.item(j)); }
 		
 		for (int j = midiChannelOffset; j < channels.length - 1 + midiChannelOffset; j++) {
 			if (!editMode) { matchControl(false, status, data1, data2, (Element) midiMapChannels.item(j)); continue; }
 			else {
 				int idx = channels[j - midiChannelOffset].findChannelIndex(bytes);
 				if (idx != -1) { channels[j - midiChannelOffset].updateFromMessage(idx, bytes); break; }
 				else {
 					idx = matchKeyMessage(bytes);
 					if (idx != -1) {
 						((ImageButton) findViewById(keyMap[0][idx & 0xFF])).applyState(idx >> 8, -1);
 						messageFlags[1][idx & 0xFF] = (byte) (idx >> 8);
 					}
 				}
 				
 				// A system exclusive message with byte 1 0x7D, a fixed four-character tag and 'A'
 				// sets name slot bytes[9] of strip bytes[8]. The text starts at byte 11, and
 				// bytes[10] gives its length; 0 takes everything except the final byte.
 				if ((bytes[1] & 0xFF) == 0x7D && new String(bytes, 2, 4).equals("tdaw") && bytes[7] == 'A') channels[bytes[8]].setNameText(bytes[9], new String(bytes, 11, bytes[10] == 0 ? bytes.length - 12 : bytes[10] & 0xFF));				
 			}
 		}

 		if (masterMidi != null && bytes[0] == masterMidi[0]) {
 			int value = 0;
 			// Pitch bend builds a 14-bit value: 0x00, 0x40 gives 8192. Otherwise the first data
 			// byte must match the master's controller number.
 			if ((status & 0xF0) == 0xE0) value = (bytes[1] | (bytes[2] << 7));
 			else if (bytes[1] == masterMidi[1]) value = (bytes[2] & 0xFF);
 			channels[8].setSliderPosition(value);
 		}
 			
 		if (Build.VERSION.SDK_INT >= 9) 
 			for (int j = midiChannelOffset + (channels.length - 1); j < midiMapChannels.getLength(); j++) matchControl(false, status, data1, data2, (Element) midiMapChannels.item(j));
 	}

 	/**
 	 * Handles maps marked as extenders. System exclusive messages end here.
 	 */
 	protected void routeExtenderMidi(byte[] bytes) {
		int status = (bytes[0] & 0xFF);
		 

		 if (status == 0xf0/*SYSEX*/) {
			 if (bytes.length > 7 && bytes[1] == 0 && bytes[2] == 0 && (bytes[3] & 0xff) == 102 && bytes[5] == 18) {
				 int offset = (bytes[6] & 0xFF);
				 Math.min(63 - (offset - (offset > 0x37 ? 0x38 : 0)), bytes.length - 1);
			 }
			 return;
	 	} else if (status == 0xd0/*Channel Pressure*/) {
			 // In MIDI mode, channel pressure carries strip and meter level in its data byte's
			 // nibbles: 0x35 sets strip 3 to level 5.
			 if (editMode && (bytes[1] >> 4) < channels.length - 1) channels[bytes[1] >> 4].setLevel(bytes[1] & 0xF);
			 return;
		 }
		 
		 for (int i = 0; i < 8; i++) {
			 int value1 = 0, value2 = -1;
			 if (!editMode) {
				 value1 = (bytes.length > 2 ? bytes[2] & 0xFF : 0); 
				 value2 = (bytes.length > 1 ? bytes[1] & 0xFF : -1);

				 // Pitch bend is reduced to 10 bits: 0x00, 0x40 gives 512. It is matched against
				 // the first eight map channels in order, and the first match ends the loop.
				 if ((status & 0xF0) == 0xE0) { value1 = ((bytes[1] >> 4) | (bytes[2] << 3)); value2 = -1; }
				 if (matchControl(false, status, value2, value1, (Element) midiMapChannels.item(i))) return;
			 } else if (i <= channels.length - 1) { int idx = channels[i].findChannelIndex(bytes); if (idx != -1) { channels[i].updateFromMessage(idx, bytes); return; } }
		 }
	 }	

 	
 	/**
 	 * Finds the first "control" descendant whose MIDI description matches status and data1, and
 	 * stores |data2| in its "curr" attribute. Returns whether one matched.
 	 */
 	private boolean matchControl(boolean exact, int status, int data1, int data2, Element item) {
		NodeList ctrlNodes = item.getElementsByTagName("control");

		for (int j = 0; j < ctrlNodes.getLength(); j++) {
			Element control = (Element) ctrlNodes.item(j);

			if (MidiMapIO.findMatchingMidiElement(control, exact, status, data1) == null) continue;
			
			control.setAttribute("curr", String.valueOf(Math.abs(data2)));
			return true;
		}
		
		return false;
	}

	/**
	 * data1 is the 14-bit parameter and data2 is coarse << 7 | fine. Parameter MSB 1 and LSB 2
	 * give 130, and coarse 64 with fine 0 gives 8192. Each range stops at its first match.
	 */
	protected void onNrpn(int data1, int data2, boolean coarse) {
 		if (midiMapChannels == null || keyboardMode) return;
 		DeviceUtils.logIfVerbose(1, "Mixer - NRPN received " + data1 + " "+ data2);

 		for (int j = 0; j < midiChannelOffset; j++) { if (matchControl(true, data1, -1, data2, (Element) midiMapChannels.item(j))) break; }
 		
 		for (int j = midiChannelOffset; j < channels.length - 1 + midiChannelOffset; j++) {
			if (!editMode) { 
				if (matchControl(true, data1, -1, data2, (Element) midiMapChannels.item(j))) break; 
			} else { 
				int idx = channels[j - midiChannelOffset].findControlByMidi(data1);
				if (idx != -1) { channels[j - midiChannelOffset].applyValue(idx, data2, coarse); break; }
			}
 		}
 		
 		for (int j = midiChannelOffset + (channels.length - 1); j < midiMapChannels.getLength(); j++) { if (matchControl(true, data1, -1, data2, (Element) midiMapChannels.item(j))) break; }
	}
 	
 	@Override
 	void handleTouch(int id, int action, MotionEvent event, int pointerIndex) {
 		channels[0].getLocationOnScreen(locationScratch);

 		if (action == 1) { 
 			touchStartX = (int) event.getX(pointerIndex) - locationScratch[0];
 			lastTouchTime = System.currentTimeMillis();
 			if (activeKeyGroup == 1) {
 				// long press opens the title dialog
 				Message msg = Message.obtain();
 				msg.what = 65574;
 	 			// The hit is the strip index from the touch's x; the lower text row adds 8, which
 	 			// message 65574 decodes into a subtitle.
 	 			int hit = (int) ((event.getX() - locationScratch[0]) / channels[selectedChannel].getWidth());
 	 			if (hit > 8) return;
 				if (id == ViewIds.ch_text_lower) hit += 8;
 				
 	 			Bundle data = new Bundle(); data.putInt("hit", hit);
 	 			msg.setData(data); 
 	 			handler.sendMessageDelayed(msg, 600L);
 			}
 			
 		} else {
 			if (Math.abs((event.getX(pointerIndex)) - locationScratch[0] - touchStartX) > 20 || System.currentTimeMillis() - lastTouchTime > 600) return;				
 		}

 		if (action == 1) return;
 		else handler.removeMessages(65574);
			
 		
 		if (activeKeyGroup == 1) { 		
 			int hit = (int) ((event.getX() - locationScratch[0]) / channels[selectedChannel].getWidth());
 			if (hit < 4 && setEditIndex(id == ViewIds.ch_text_lower ? hit + 4 : hit)) return;
 		} 			
 		
 		touchToggle = !touchToggle;
 		for (int i = 0; i < channels.length - 1; i++) channels[i].onFlagChanged(4096, touchToggle);
 	}


	@Override
	public void onSystemChanged(int channel, int command, int velocity) {
		super.onSystemChanged(channel, command, velocity);
		if (channel < 0) return;
		
		// A command 4 with velocity 128 on channel rowCount clears the meters of the eight strips
		// with zeros.
		if (!editMode && command == 4 && velocity == 128 && channel == rowCount) {
			try {
			int[] values = new int[9];
			for (int i = 0; i < channels.length - 1; i++) channels[i].setLevel(values);
			} catch (Exception ex) {}
		}
	}
	
	@Override
	public void onLevels(int[] peak) {
		if (!editMode && !reconfiguringFlag) postIntArrayMessage(5, "levels", peak);
	}
	
	@Override
	public void onToggle(int index, boolean fold, final int meterLow) {
		try {
			boolean recording = fold;
			
			if (controller != null) {
				if (controller.getDawType() == 2) {
					if (fold && meterLow == 1 && !reconfiguringFlag) onLevels(new int[8]);
					
					reconfiguringFlag = fold && meterLow == 1;					
					recording = fold && (meterLow & 4) != 0;
				} else if (controller.getDawType() == 5) {
					if (!fold && meterLow == 1 && !reconfiguringFlag) onLevels(new int[8]);
					
					reconfiguringFlag = !fold && meterLow == 1;
					recording = fold && meterLow == 3;					
				} else {
					reconfiguringFlag = false;
					if (controller.getDawType() == 12) recording = meterLow == 7;
					else if (controller.getDawType() == 4) recording = meterLow == 3;
					else recording = controller.getDawType() == 15 && meterLow == 6;
				}
			}
			
			if (recording != needsRefresh && controller != null) {
				needsRefresh = recording;
				
				final int meterValue = meterLow;
				Runnable met = new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 8; i++) {
							try {
								 if (channels[i].setMeterMode(needsRefresh, meterValue) == 1) {
									  channels[i].setDisplayText(1, ObjectTunnel.getDisplayLine(1).substring(i * 7, (i * 7) + 7));
								 }
							} catch (Exception ex) { break; }								
						}
					}
					
				};
				
				handler.post(met);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	protected void connectToService() {
		super.connectToService();
		
		try {
			for (int i = 0; i < channels.length; i++) {
				channels[i].bindController(controller, bankController);
				channels[i].applySetting(0, (prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0));
				channels[i].applySetting(1, Integer.valueOf(prefs.getString("mixer_selects", "2")));
				channels[i].applySetting(2, (prefs.getBoolean("trad_colors", false) ? 1 : 0));
			}
			
			if (controller != null && controller.hasFeature(2)) {
				 Message msg = Message.obtain(); msg.what = 32; handler.sendMessageDelayed(msg, 250L);
			}
			
			try { if (focusChannel >= 0 && focusChannel < 8) postRingArray(0, "chState", focusChannel, 8, 1); } catch (Exception ex) {}
			onModeToggled(editMode);
		} catch (Exception ex2) {ex2.printStackTrace();}
	}
	
	@Override
	protected void onStartAction() {
		try {
			for (int i = 0; i < channels.length; i++) {
				channels[i].setFaderValue(0);
				channels[i].setDisplayText(0, "");
				channels[i].setDisplayText(1, "");
			}
		} catch (Exception ignore) {}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// screenType is set before super.onCreate.
		screenType = 2;
		try {
			super.onCreate(bundle);
			requestWindowFeature(1);
			Bundle extras = getIntent().getExtras();
			context = this;
			// Starting values come from the intent. A missing SEL_CH gives strip 0, and missing
			// extras end setup through the catch.
			sequencerMode = extras.getInt("SEQUENCER");
			faderValues = extras.getIntArray("FADERS");
			focusChannel = extras.getInt("SEL_CH", 0);
			accentColors = ObjectTunnel.getColors();
			typeface2 = ObjectTunnel.getTypeface(context, 2);
			// The master must stay last, because the code treats channels.length - 1 as the master
			// everywhere.
			channelIds = new int[] {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, ViewIds.channel5, ViewIds.channel6,
					ViewIds.channel7, ViewIds.mixer_master};
			channels = new MixerChannel[channelIds.length];
			// MIDI mode carries over when it is still active globally.
			if (!editMode && ObjectTunnel.midiMode) editMode = true;
			
			setupLayout();
			
			String str1 = editMode ? ObjectTunnel.getMidiDisplayLine(0, -1) : ObjectTunnel.getDisplayLine(0); 
			String str2 = editMode ? ObjectTunnel.getMidiDisplayLine(1, -1) : ObjectTunnel.getDisplayLine(1);
			
			for (int i = 0; i < channels.length - 1; i++) {
				try { channels[i].setDisplayText(0, str1.substring(i * 7, Math.min(7, str1.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(0, "       "); }
				try { channels[i].setDisplayText(1, str2.substring(i * 7, Math.min(7, str2.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(1, "       "); }
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
 	@Override
	public void onPause() {
		super.onPause();

		try {
			// The mode is saved, MIDI-mode strips drop to mode 2, and the MIDI listener is
			// detached until onModeToggled adds it back.
			putBooleanPref("midiMode", editMode);
			putPref("mixer_dcv", dcvSetting);
			for (int i = 0; i < channels.length - 1; i++) {
				if (editMode) channels[i].setMIDIMode(2);
				channels[i].resetSender();
			}
		} catch (Exception ex) {}				
		
		try {
			ccInput.removeListener(midiListener);
		} catch (Exception ex) {}			
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() { 
		super.onResume();
		
		try {
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			sequencerMode = Integer.valueOf(prefs.getString("sequencer", "0"));
			Integer.valueOf(prefs.getString("mixer_midi_channel", "0"));
			// Derived once: sequencer modes 3 and 4 give 0, and the others give 1.
			if (sequencerKind < 0) sequencerKind = (sequencerMode == 3 || sequencerMode == 4) ? 0 : 1;	
			
			if (ObjectTunnel.isFree) updateIdleDimming();
					
			Integer.valueOf(prefs.getString("mixer_selects", "2"));
			
			if (ObjectTunnel.transportStates != null) {
				// During assignment mb5 and mb6 act as arrows, so their transport look is restored
				// only outside it.
				if (activeKeyGroup == -1) {
					((ImageButton) findViewById(ViewIds.mb5)).applyState(ObjectTunnel.transportStates[3] > 0 ? 1 : 0, ObjectTunnel.transportStates[3] > 0 ? accentColors[3] : accentColors[7]);
					((ImageButton) findViewById(ViewIds.mb6)).applyState(ObjectTunnel.transportStates[3] > 0 ? 0 : 1, ObjectTunnel.transportStates[3] > 0 ? accentColors[7] : accentColors[3]);
				}
			}

			trackBallMode = Integer.valueOf(prefs.getString("trackBallMode", "1"));
			if (isFreeVersion && (ObjectTunnel.featureFlags & 0x4) != 0) { 
				connectionError = (ObjectTunnel.featureFlags & 0x4) != 0; lastEventTime = 0L;
			}
			
			dcvSetting = prefs.getInt("mixer_dcv", 0);
			
			if (screenWidth > screenHeight) ((View) findViewById(ViewIds.mixer_fbar)).setVisibility(!prefs.getBoolean("mixer_sfk", false) ? View.GONE :  View.VISIBLE);
			updateMidiRelay();
		} catch (Exception ex) { }
	}
	
	@Override
	public void onStop() {
		super.onStop();
			
		try { bankController.removeListener(this); } catch (NullPointerException ex) {}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Opens the view popup lower on the screen than the scroll button does, and returns true
		// to consume the search key.
		int topOffset = (int) ((screenWidth > screenHeight) ? -30 * density : 0);
		showViewPopup(2, (ViewGroup) findViewById(ViewIds.top), topOffset, screenHeight / 2 - 45); 
		if (sequencerMode == 4 && sequencerKind > 0) { try { activePopup.onPositionChangedWithTarget(ViewIds.fa3, getResources().getColor(colorSet[sequencerKind]), automationIcons[sequencerKind]); } catch (Exception ex) {} }
		
		return true;
	}	

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (bankController == null) try { bankController = ObjectTunnel.getBankController(); } catch (Exception ignore) {}
		if (bankController == null) return false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) { 
			if (trackBallMode == 0) this.bankController.sendSwitch(304, 1);
			else if (trackBallMode == 1) this.bankController.sendSwitch(512, 1);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (trackBallMode == 0) this.bankController.sendSwitch(304, 0);
			else if (trackBallMode == 1) this.bankController.sendSwitch(512, 0);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getY() == 0) {
				int c;
				if (event.getX() < 0) c = 1; else c = 2;
				
				if (trackBallMode == 0) {
					if (c == lastTrackDirection && System.currentTimeMillis() - lastTrackballTime < 250) return true;
	 				handleOverscroll(event.getX() < 0 ? -1 : 1, 1);
				} else if (trackBallMode >= 1) {
					// Horizontal moves pick even encoders (modes 3-6 give 0, 2, 4, 6) and mode 1
					// picks 8. Other modes use channelOffset.
					int toggle = channelOffset;
					if (trackBallMode == 3) toggle = 0;
					else if (trackBallMode == 4) toggle = 2;
					else if (trackBallMode == 5) toggle = 4;
					else if (trackBallMode == 6) toggle = 6;
					else if (trackBallMode == 1) toggle = 8;
					
	 				this.bankController.sendEncoder(toggle, event.getX() < 0 ? -1 : 1);
				}
				
				lastTrackDirection = event.getX() < 0 ? 1 : 2;					
			} else if (event.getX() == 0) {
				int c;
				if (event.getY() < 0) c = 3; else c = 4;
				
				if (trackBallMode == 0) {
					if (c == lastTrackDirection && System.currentTimeMillis() - lastTrackballTime < 250) return true;
	 				handleOverscroll(event.getY() < 0 ? -1 : 1, 1);					
				} else if (trackBallMode >= 1) {
					// Vertical moves pick odd encoders (1, 3, 5, 7) and mode 1 picks 8. Mode 2
					// uses channelOffset + 1 and drops the move if that is above 7.
					int toggle = channelOffset + 1;
					if (trackBallMode == 2 && toggle > 7) return true;
					else if (trackBallMode == 3) toggle = 1;
					else if (trackBallMode == 4) toggle = 3;
					else if (trackBallMode == 5) toggle = 5;
					else if (trackBallMode == 6) toggle = 7;
					else if (trackBallMode == 1) toggle = 8;
					
	 				this.bankController.sendEncoder(toggle, event.getY() < 0 ? -1 : 1);
				}

				lastTrackDirection = event.getY() < 0 ? 3 : 4;				
			}
			lastTrackballTime = System.currentTimeMillis();
		}
		
 		return true;
 	}	
	
 	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int[] additional = null;
		try {
			reconfiguring = true;
			
			if (editMode && channels != null) {
				for (int i = 0; i < channels.length - 1; i++) {
					try { channels[i].setMIDIMode(2); } catch (Exception ignore) {}
				}
			}
			
			try {
				additional = channels[channels.length - 1].getMasterValues();
			} catch (Exception ex) {ex.printStackTrace(); }
			
			setupLayout();
			
			try {
				onModeToggled(editMode);
				
				if (activeKeyGroup != -1) {
					setAssignTarget(activeKeyGroup);
					selectButton(xmlElement);
					
					// The element's "id" matches the control ids beginEditing assigns: 2 arm, 3
					// solo, 4 mute, 5 select, 6 slider.
					switch (Integer.parseInt(xmlElement.getAttribute("id"))) {
					case 2: multitouch = (MultitouchComponent) channels[patchIndex].findViewById(ViewIds.ch_arm); break;
					case 3: multitouch = (MultitouchComponent) channels[patchIndex].findViewById(ViewIds.ch_solo); break;
					case 4: multitouch = (MultitouchComponent) channels[patchIndex].findViewById(ViewIds.ch_mute); break;
					case 5: multitouch = (MultitouchComponent) channels[patchIndex].findViewById(ViewIds.ch_select); break;
					case 6: multitouch = (MultitouchComponent) channels[patchIndex].findViewById(ViewIds.ch_slider); break;				
					}
					if (multitouch != null) multitouch.setEditMode(activeKeyGroup);
					
					reconfiguring = false;
					return;
				}
			} catch (Exception ex) {ex.printStackTrace(); }
			
			String str1 = editMode ? ObjectTunnel.getMidiDisplayLine(0, -1) : ObjectTunnel.getDisplayLine(0); 
			String str2 = editMode ? ObjectTunnel.getMidiDisplayLine(1, -1) : ObjectTunnel.getDisplayLine(1);
				
			for (int i = 0; i < channels.length - 1; i++) {
				try { channels[i].setDisplayText(0, str1.substring(i * 7, Math.min(7, str1.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(0, "       "); }
				try { channels[i].setDisplayText(1, str2.substring(i * 7, Math.min(7, str2.length() - (i * 7)) + i * 7)); } catch (Exception ex) { channels[i].setDisplayText(1, "       "); }

				if (needsRefresh) channels[i].setMeterMode(true, 3);

				for (int b = 0; b < 4; b++) channels[i].setButtonHeld(1 << b, (ObjectTunnel.channelStates[i] >> b) & 1);
				channels[i].onFlagChanged(4096, touchToggle);
			}
			
			if (focusChannel >= 0) channels[focusChannel].setButtonHeld(8, 1);
		} catch (Exception ignore) {}

		if (additional != null) try { channels[channels.length - 1].setMasterValues(additional); } catch (Exception ex) {}			
		try { applyImmersiveMode(); } catch (Exception ex) {}
			
		reconfiguring = false;
	}

	@Override
	public void onChannelLabel(int index, int value, String text) {
		// The name is stored for message 9. A NullPointerException before the handler exists is
		// swallowed.
		if (storedNames == null) storedNames = new String[8];
		storedNames[index] = text;
		
		Message msg = Message.obtain();
		msg.what = 9;
		Bundle data = new Bundle();
		data.clear();
		data.putInt("display_4", index);
		msg.setData(data);
		try {
			handler.sendMessage(msg);
		} catch (NullPointerException ex) {}
	}

	@Override
	public void onFunctionKey(int key, int value) {
		postRingArray(6, "functionKey", key, value, -1);
	}

	@Override
	public void onPageState(int page, int value) {
		// Only presses change the current page; every state is still posted as message 7.
		if (value > 0) {
			currentPage = page;
			DeviceUtils.logIfVerbose(1, "mixer, current page " + currentPage);
		}
		
		Message msg = Message.obtain();
		msg.what = 7;
		Bundle data = new Bundle();
		data.clear();
		data.putIntArray("pageState", new int[] {page, value});
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void setAssignTarget(int group) {
		try {
			// Strips go into edit mode for groups 1 to 3.
			for (int i = 0; i < channels.length; i++) channels[i].setEditMode(group >= 1);
			
			if (group < 2) {
				((ImageButton) findViewById(ViewIds.mb3)).applyState(0, -1);
				((ImageButton) findViewById(ViewIds.mb3)).setStateImage(-1, null);
			}
			
			activeKeyGroup = group;
			
			if (activeKeyGroup == 1) {
				for (int i = 0; i < channels.length; i++) channels[i].setMIDIMode(2);
				
				selectedChannel = firstVisibleChannel();
				for (int i = 0; i < 4; i++) channels[selectedChannel + i].setDisplayLines("Touch control to edit         ".substring(i * 7, i * 7 + 7), "Contextmenu to exit editing         ".substring(i * 7, i * 7 + 7));
				
				((ImageButton) findViewById(ViewIds.mb4)).setTitle(null);
				((ImageButton) findViewById(ViewIds.mb4)).setImageResource(DrawableIds.m_save);
				((ImageButton) findViewById(ViewIds.mb3)).setImageResource(-2);
				((ImageButton) findViewById(ViewIds.mb5)).setImageResource(DrawableIds.m_down_single_0);
				((ImageButton) findViewById(ViewIds.mb6)).setImageResource(DrawableIds.m_up_single_0);
				((ImageButton) findViewById(ViewIds.mb5)).applyState(0, -1);
				((ImageButton) findViewById(ViewIds.mb6)).applyState(0, -1);
				
				for (int i = 0; i < selectedChannel; i++) channels[i].setDisplayLines(null, null);
				for (int i = selectedChannel + 4; i < channels.length; i++) channels[i].setDisplayLines(null, null);
				return;
			} else if (activeKeyGroup == 2) {
				selectedChannel = firstVisibleChannel();
				for (int i = 0; i < 4; i++) {
					channels[selectedChannel + i].setTextHighlight(-1, 0);
					channels[selectedChannel + i].setDisplayLines("MIDI learn, touch control to         ".substring(i * 7, i * 7 + 7), "arm, record / menu to exit         ".substring(i * 7, i * 7 + 7));
				}
				
				if (multitouch != null) {
					multitouch.setEditMode(-1);
					multitouch = null;
				}
				
				((ImageButton) findViewById(ViewIds.mb3)).setStateImage(0, ObjectTunnel.armBitmap);
				((ImageButton) findViewById(ViewIds.mb3)).setStateImage(1, BitmapFactory.decodeResource(getResources(), DrawableIds.record_1));
				((ImageButton) findViewById(ViewIds.mb3)).applyState(2, -1);
				
				for (int i = 0; i < selectedChannel; i++) channels[i].setDisplayLines(null, null);
				for (int i = selectedChannel + 4; i < channels.length; i++) channels[i].setDisplayLines(null, null);
				return;
			} else if (activeKeyGroup == 3) {
				selectedChannel = firstVisibleChannel();
				for (int i = 0; i < 4; i++) channels[selectedChannel + i].setDisplayLines("Armed, waiting for MIDI         ".substring(i * 7, i * 7 + 7), null);
				
				((ImageButton) findViewById(ViewIds.mb3)).applyState(1, -1);
				// mpeEnabled false lets parseMidi capture the next incoming message.
				mpeEnabled = false;
				return;
			} else if (activeKeyGroup == 0) {
				channels[0].setTextHighlight(-1, 0);
				// In landscape with the function bar hidden, no hint is shown.
				if (screenWidth > screenHeight && !prefs.getBoolean("mixer_sfk", false)) return;
				
				String[] hints = {"Touch b", "utton ", (screenHeight > screenWidth ? "\u25b2\ufe0e" : "\u25c0\ufe0e") + "  to", " edit"};
				selectedChannel = firstVisibleChannel();
				for (int i = 0; i < 4; i++) channels[selectedChannel + i].setDisplayLines(hints[i], "Contextmenu to exit editing         ".substring(i * 7, i * 7 + 7));
				
				for (int i = 0; i < selectedChannel; i++) channels[i].setDisplayLines(null, null);
				for (int i = selectedChannel + 4; i < channels.length; i++) channels[i].setDisplayLines(null, null);
				return;
			} else if (activeKeyGroup == -1) {
				for (int i = 0; i < channels.length; i++) channels[i].setTextHighlight(-1, 0);
				
				((ImageButton) findViewById(ViewIds.mb4)).setTitle("FLIP");
				((ImageButton) findViewById(ViewIds.mb4)).setImageResource(-1);
				((ImageButton) findViewById(ViewIds.mb4)).applyState(midiFlip ? 1 : 0, -1);
				((ImageButton) findViewById(ViewIds.mb3)).setImageResource(DrawableIds.shift_0);
				((ImageButton) findViewById(ViewIds.mb5)).setImageResource(DrawableIds.play);
				((ImageButton) findViewById(ViewIds.mb6)).setImageResource(DrawableIds.pause);
				((ImageButton) findViewById(ViewIds.mb5)).applyState(ObjectTunnel.transportStates[3], -1);
				((ImageButton) findViewById(ViewIds.mb6)).applyState(ObjectTunnel.transportStates[2], -1);
				
				if (multitouch != null) {
					multitouch.setEditMode(-1);
					multitouch = null;
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Runs only during assignment and never for a component with id 2457. In learn mode a touch
	 * arms the capture (group 3). Groups 1 and 3 find the map element for a strip control or
	 * function key. Group 0 opens a chooser of DAW functions for function keys. Returns true when
	 * the touch started editing.
	 */
	protected boolean beginEditing(int channelIndex, MultitouchComponent component) {
		if (activeKeyGroup != -1 && (component == null || component.getId() != 2457)) {
			try {
				if (multitouch != null && !multitouch.equals(component)) multitouch.setEditMode(-1);
				if (activeKeyGroup == 2) setAssignTarget(3);
				if (component == null) return false;
				
				component.setEditMode(activeKeyGroup);
				multitouch = component;
				
				if (activeKeyGroup == 1 || activeKeyGroup == 3) {
					int controlId = -1;
					if (multitouch.getId() == ViewIds.ch_enc) controlId = 0;
					else if (multitouch.getId() == ViewIds.ch_arm) controlId = 2;
					else if (multitouch.getId() == ViewIds.ch_solo) controlId = 3;
					else if (multitouch.getId() == ViewIds.ch_mute) controlId = 4;
					else if (multitouch.getId() == ViewIds.ch_select) controlId = 5;
					else if (multitouch.getId() == ViewIds.ch_slider) controlId = midiFlip ? 0 : 6;
					
					if (controlId >= 0) {
						try {
							patchIndex = channelIndex;
							selectButton(MidiMapIO.findChildById(channels[channelIndex].getMIDINode(), "control", controlId));
						} catch (Exception ex) { ex.printStackTrace(); }
						return true;
					}
					
					// function bar buttons are edited through their key map entries
					for (int i = 0; i < keyMap[0].length; i++) {
						if (multitouch.getId() != keyMap[0][i]) continue;
						try {
							for (int j = 0; j < xmlNodes.getLength(); j++) {
								Element element = (Element) xmlNodes.item(j);
								if (MidiMapIO.getIntAttribute(element, "id") == i) {
									// Function keys are stored as -(i+1), so key 0 is -1 and never
									// collides with strip 0.
									patchIndex = -(i + 1);
									selectButton(element);
									return true;
								}
							}
						} catch (Exception ex) { ex.printStackTrace(); }
					}
				} else if (activeKeyGroup == 0) {
					if (multitouch instanceof Button && multitouch.getId() != ViewIds.ch_solo && multitouch.getId() != ViewIds.ch_mute
							&& multitouch.getId() != ViewIds.ch_arm && multitouch.getId() != ViewIds.ch_select) {
						int selection = 0;
						for (int i = 0; i < keyMap[0].length; i++) {
							if (multitouch.getId() != keyMap[0][i]) continue;
							bankIndex = i;
							// Codes below buttonIdCount are used directly as the list position,
							// and others by their position in controlIds.
							if (keyMap[1][bankIndex] < DawProfile.buttonIdCount) {
								selection = keyMap[1][bankIndex];
							} else {
								for (int j = 0; j < DawProfile.controlIds.length; j++) {
									if (keyMap[1][bankIndex] == DawProfile.controlIds[j]) { selection = j; break; }
								}
							}
							break;
						}
						
						String[] functionNames = controller.getLabels();
						final String[] names = new String[functionNames.length + 8];
						System.arraycopy(functionNames, 0, names, 0, functionNames.length);
						names[functionNames.length] = "==========";
						names[functionNames.length + 1] = "TouchDAW";
						names[functionNames.length + 2] = "Transport";
						names[functionNames.length + 3] = "Keyboard";
						names[functionNames.length + 4] = "XY Pads";
						names[functionNames.length + 5] = "Big Time";
						names[functionNames.length + 6] = "Workshop";
						names[functionNames.length + 7] = "Setup";
						
						// Codes -1 to -8 select entries after the separator. -1 maps to
						// controlIds.length + 1, and -3 to controlIds.length + 2.
						int checked = keyMap[1][bankIndex] < 0 && keyMap[1][bankIndex] >= -8
								? DawProfile.controlIds.length + Math.abs(keyMap[1][bankIndex] + (keyMap[1][bankIndex] > -2 ? 0 : 1)) : selection;
						
						DeviceUtils.showSingleChoiceDialog(context, "Select DAW Function", names, checked, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									if (which < DawProfile.controlIds.length) {
										keyMap[1][bankIndex] = DawProfile.controlIds[which];
										String label = names[which];
										if (label.indexOf("/") != -1) label = label.substring(0, label.indexOf("/"));
										((Button) multitouch).setTitle(label);
										saveUserKeys();
										applyImmersiveMode();
										return;
									}
									if (which != DawProfile.controlIds.length) {
										// The inverse of the mapping above: entry
										// controlIds.length + k stores -k, and -(k+1) once k is 2
										// or more. Entry +3 stores -4, and its title comes from
										// ICON_LABELS[4].
										keyMap[1][bankIndex] = (which - DawProfile.controlIds.length) * -1;
										if (keyMap[1][bankIndex] < -1) keyMap[1][bankIndex]--;
										((Button) multitouch).setTitle(ControlSurface.ICON_LABELS[keyMap[1][bankIndex] * -1]);
										saveUserKeys();
										applyImmersiveMode();
										return;
									}
								} catch (Exception ex) { return; }
								try { applyImmersiveMode(); } catch (Exception ex) {}
							}
						}, channelModeCC, null);
						return true;
					}
					multitouch.setEditMode(-1);
					return false;
				}
			} catch (Exception ignore) {}
		}
		return false;
	}

	/**
	 * Makes element the edit target and loads its bytes. Without bytes, the four cells show field
	 * labels, with NRPN labels on row 1 when the element has an "nrpn" attribute. During byte
	 * editing, a negative bankIndex highlights the first cell.
	 */
	private void selectButton(Element element) {
		xmlElement = element;
		pendingBytes = MidiMapIO.getBytesAttribute(xmlElement, "midi");
		
		if (pendingBytes == null) {
			selectedChannel = firstVisibleChannel();
			for (int i = 0; i < 4; i++) {
				channels[selectedChannel + i].setDisplayLine(0, MidiNames.editLabels[i]);
				if (xmlElement != null && xmlElement.hasAttribute("nrpn")) channels[selectedChannel + i].setDisplayText(1, MidiNames.nrpnLabels[i]);
				else channels[selectedChannel + i].setDisplayLine(1, null);
			}
			return;
		}
		
		if (activeKeyGroup == 1) {
			refreshChannelDisplay();
			if (bankIndex < 0) channels[firstVisibleChannel()].setTextHighlight(0, 1);
		}
	}

	@Override
	public void onValueChange(int value) {}

	@Override
	public void onTimecode(CharBuffer buffer) {}

	public void onLed(int index, int value) {}

	@Override
	public void onEncoderChange(int index, int mode, int value) {}

	public void onJog(int index, int value) {}
}
