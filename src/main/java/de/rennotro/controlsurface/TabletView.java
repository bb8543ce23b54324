package de.rennotro.controlsurface;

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

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, MidiCallback {

	private int defaultMode = 2;
	private int navMode = 2;
	

	private int 				bankMode;
	private int 				jogMode;
	private int channelOffset;
	private int pendingX;
	private int pendingY;
	private int[] pairBuffer = new int[2];
	private long 				lockStartMillis;
	private int[] savedVPotModes = new int[8];
	private int channelFlags = -1;
	private long				remoteStateLowBits, remoteStateHighBits;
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
	private boolean displayDirty, dawCreating, layoutPending;
	private SideBar sideBar;
	private boolean testMode;
	private long lastEncoderPressTime;
	private boolean configChanging;
	private String blankLine = "                                                                        ";
	private Element mappingElement;
	private boolean activeFlag;
	private byte[] midiBytes;
	private boolean vPotTouchFlag;
	private boolean testStop;
	private MultitouchComponent editComponent;
	private boolean dialogOpen;
	private int selectedChannel;
	private int activeChannel;
	
	private int maxValue = 127;
	private int unit, base;
	private int[][] grid = new int[6][2];
	private View[] channelViews = new View[12];

	private int[] channelValues;
	private int[] savedChannelValues;
	private byte[] lastMessage;
	protected ControlSurfaceChannel[] channels = new ControlSurfaceChannel[8];
	private int[] channelIds = new int[] {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
	private int[] transportViewIds = new int[] {ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign};
	private int[] lockedChannels = new int[4];
	String[] displayNames = new String[]{"display_1", "display_2", "display_3", "display_4"};
	
	String defaultLabel = "x";

	private void adjustSelected(int direction) {
		int index;
		if(activeChannel == 0) {
			// Field 0 edits the MIDI channel nibble, wrapping 0 to 15, while the status nibble
			// stays as it is.
			index = (midiBytes[0]&0xf) + direction;
			if(index < 0) index = 0xf;
			else if(index > 0xf) index = 0;
			midiBytes[0] = (byte) ((midiBytes[0]&0xf0) | index);
		} 
			
		else if(activeChannel == 1) {
			index = (midiBytes[0]&0xf0)>>4;
			// A control change of nine or more bytes is one of the multi-message templates below;
			// byte 1 tells them apart (99 gives NRPN, anything else RPN).
			if(index == 0xb && midiBytes.length >= 9) {
				index = midiBytes[1] == 99 ? 15 : 16;
			}
			
			// 9 to 14 are status nibbles, 15 and 16 stand for NRPN and RPN
			index += direction;
			// Buttons cycle through status values 9 to 14 only; other components skip 9 (note on)
			// and may also pick NRPN and RPN, so the range is 10 to 16.
			int b = editComponent instanceof Button ? 9 : 10;
			int b2 = editComponent instanceof Button ? 14 : 16;
			// The index wraps at both ends, e.g. a Button at 9 moving -1 goes to 14.
			if(index < b) index = b2;
			else if(index > b2) index = b;
			
			int channel = midiBytes[0]&0xf;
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
				// NRPN template on the edited channel: CC 99/98 select parameter MSB/LSB, CC 6/38
				// carry the data value, then 99/98 set to 127 close the selection.
				midiBytes = new byte[] {(byte) (0xb0 | channel), 99, 0, 98, 0, 6, 127, 38, 127, 99, 127, 98, 127};
				break;
			case 16:
				// RPN template, same layout as NRPN but using CC 101/100 as the parameter select
				// pair.
				midiBytes = new byte[] {(byte) (0xb0 | channel), 101, 0, 100, 0, 6, 127, 38, 127, 101, 127, 100, 127};
				break;
			default:
				break;
			}
		}
			
		else if(activeChannel < 4) {
			// For NRPN/RPN templates fields 2 and 3 edit the parameter MSB (byte 2) and LSB (byte
			// 4); for short messages they edit data bytes 1 and 2.
			if((midiBytes[0]&0xf0) == 0xb0 && midiBytes.length >= 9) {
				if(activeChannel == 2) midiBytes[2] = (byte) DeviceUtils.wrapIndex(midiBytes[2]+direction, 0, 0x7f, true);
				else if(activeChannel == 3) midiBytes[4] = (byte) DeviceUtils.wrapIndex(midiBytes[4]+direction, 0, 0x7f, true);
			}
			else midiBytes[activeChannel-1] = (byte) DeviceUtils.wrapIndex(midiBytes[activeChannel-1]+direction, 0, 0x7f, true);
		}
		
		else if(activeChannel == 4) {
			boolean inv;
			if(editComponent instanceof Fader) {
				inv = !(MidiMapIO.getBooleanAttribute(mappingElement, "inv"));
				mappingElement.setAttribute("inv", String.valueOf(inv));
				mappingElement.setAttribute("midi", DeviceUtils.bytesToHex(midiBytes, ",", true));
				
				// Re-setting the channel's own MIDI node makes it read back the attributes just
				// written to mappingElement.
				channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
				updateChannelDisplay();
				return;
			}
				
			else {
				// Guards against stacking a second title dialog while one is already showing.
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
				}).show();
				// Enter commits the title the same way as the Ok button, and also dismisses the
				// dialog.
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
			if((editComponent) instanceof Fader) {
				boolean pwe = !(MidiMapIO.getBooleanAttribute(mappingElement, "pwe"));
				mappingElement.setAttribute("pwe", String.valueOf(pwe));
				((Fader) editComponent).setValue(pwe ? ((Fader) editComponent).getMaximum()/2 : 0);
				updateChannelDisplay();
				return;
			}
			else if(editComponent instanceof Encoder) {
				boolean inv = !(MidiMapIO.getBooleanAttribute(mappingElement, "inv"));
				mappingElement.setAttribute("inv", String.valueOf(inv));
			}
				
			else {
				// A missing or unparsable mode attribute counts as mode 0; the mode then wraps
				// through 0..2.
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
		
		mappingElement.setAttribute("midi", DeviceUtils.bytesToHex(midiBytes, ",", true));
		channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
		updateChannelDisplay();
		// The highlight grid is 4 fields per row: activeChannel%4 chooses the channel view and
		// activeChannel/4 the row.
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
	}

	/**
	 * Chooses a slot 0..7 that is not already in lockedChannels, retrying recursively until a free
	 * one turns up. Math.round makes 0 and 7 half as likely as the others.
	 */
	private int pickRandomSlot(int slot) {
		int i = (int) Math.round(Math.random()*7.0);
		for(int j = 0; j < 4; j++) if(lockedChannels[j] == i) return(pickRandomSlot(slot));
		return(i);
	}

	private void moveSelection(int direction) {
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 0);
		activeChannel = activeChannel+direction;
		// Data fields past the end of a short message (for example a 2-byte program change) are
		// skipped, and the selection goes on to field 4.
		if(activeChannel < 3 && activeChannel > midiBytes.length) activeChannel = 4;
		// The last selectable field is 3 for an Encoder whose mapping id is "1" and 5 otherwise;
		// selection wraps around at both ends.
		int l = editComponent instanceof Fader ? 5 : (editComponent instanceof Encoder && mappingElement.getAttribute("id").equals("1") ? 3 : 5);
		if(activeChannel < 0) activeChannel = l;
		else if(activeChannel > l) activeChannel = 0;
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
	}

	private boolean selectControl(int control) {
		// Refuses fields above the same limit moveSelection uses.
		if(control > ((editComponent instanceof Fader) ? 5 : (editComponent instanceof Encoder && mappingElement.getAttribute("id").equals("1") ? 3 : 5))) return(false);
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 0);
		activeChannel = control;
		channels[activeChannel%4].setTextHighlight(activeChannel/4, 1);
		// For components other than faders, choosing field 4 opens the title dialog straight away.
		if(activeChannel == 4 && !(editComponent instanceof Fader)) adjustSelected(0);
		return(true);
	}

	private boolean showErrorDialog() {
		final Resources r = appContext.getResources();
		final int x = r.getDisplayMetrics().widthPixels;
		final int y = r.getDisplayMetrics().heightPixels;
		// Aspect ratio of the long side over the short side, e.g. 1920x1200 gives 1.6.
		float ratio = (float) (Math.max(x, y)/(float) Math.min(x, y));
		return(ratio <= 1.6 || (introFlags&0xff) == 4 || (introFlags&0xff) == 17 || (introFlags&0xff) == 20 || (introFlags&0xff) == 26 || (introFlags&0xff) == 25);
	}

	private void closeActivity() {
		// The 20 minute window is measured from the first call; until it runs out the call only
		// reschedules message 65585 for the rest of the window.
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
		// Releases the slots locked before and then locks three new random ones. Only indices 0..2
		// of lockedChannels are used.
		for(int i = 0; i < 3; i++) {
			if(lockedChannels[i] != -1) ((ControlSurfaceChannel) findViewById(channelIds[lockedChannels[i]])).setEnabled(true);
			lockedChannels[i] = -1;
		}
		for(int i = 0; i < 3; i++) {
			lockedChannels[i] = pickRandomSlot(i);
			((ControlSurfaceChannel) findViewById(channelIds[lockedChannels[i]])).setEnabled(false);
		}
	}

	private void applyDefaultMidiConfig() {
		if(timecodeView == null) return;
		// Packs the state of every plain TitledButton (nav and transport ids are left out) into
		// two 32-bit halves kept in longs; a counts only buttons that were actually found.
		remoteStateLowBits = remoteStateHighBits = stateLowBits = stateHighBits = 0;
		versionLabel = timecodeView.getText();
		nullLabel = statusText.getText();
		
		if(buttonLayout != null && buttonLayout.getDawType() == 3) {
			// Two saved values per channel: button 0 at 2*i and button 3 at 2*i+1, which is 16
			// entries for 8 channels.
			if(savedChannelValues == null) savedChannelValues = new int[16];
			for(int i = 0; i < channels.length; i++) {
				savedChannelValues[2*i] = channels[i].getButtonValue(0);
				savedChannelValues[2*i+1] = channels[i].getButtonValue(3);
			}
		}
		if(encoders[0] != null) for(int i = 0; i < encoders.length; i++) {
			savedVPotModes[i] = encoders[i].getVPotMode();
		}
		for(int i = 0, a = 0; i < faderValues.length; i++) {
			if(faderValues[i] != ViewIds.csf_fu && faderValues[i] != ViewIds.csf_fd && faderValues[i] != ViewIds.csf_b_up && faderValues[i] != ViewIds.csf_b_down 
					&& faderValues[i] != ViewIds.csf_p_up && faderValues[i] != ViewIds.csf_p_down ) {
				if(faderValues[i] != ViewIds.csf_rew && faderValues[i] != ViewIds.csf_rec && faderValues[i] != ViewIds.csf_stop 
						&& faderValues[i] != ViewIds.csf_play && faderValues[i] != ViewIds.csf_ffwd) {
					try {
						TitledButton button = (TitledButton) findViewById(faderValues[i]);
						if(button != null) {
							int remoteState = button.getRemoteState();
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

	private void upgradeXml() {
		if(buttonLayout == null) return;
		String label = null;
		for(int i = 0; i < faderValues.length; i++) {
			try {
				label = buttonLayout.getControlName(faderValues[i]);
				if(label == null) continue;
				// While paused, the fader up/down buttons and Bank/Page buttons keep their titles
				// unless bankMode is 4.
				if(!paused || (faderValues[i] != ViewIds.csf_fd && faderValues[i] != ViewIds.csf_fu && ((bankMode == 4 || 
						(label.indexOf("Bank") == -1 && label.indexOf("Page") == -1))))) {
					((TitledButton) findViewById(faderValues[i])).setTitle(null);
					((TitledButton) findViewById(faderValues[i])).setTitle(label.toUpperCase());
					((TitledButton) findViewById(faderValues[i])).setGroup(buttonLayout.getControlGroupFor(faderValues[i]));
				}
			} catch (Exception e) {}
		}
	}

	private void restoreState() {
		if(timecodeView == null) return;
		int state, rState;
		
		if(buttonLayout != null && buttonLayout.getDawType() == 3) {
			for(int i = 0; i < channels.length; i++) {
				// Expects savedChannelValues to be filled by applyDefaultMidiConfig under the same
				// DAW type 3.
				channels[i].setButtonState(0, savedChannelValues[2*i]);
				channels[i].setButtonState(3, savedChannelValues[(2*i)+1]);
			}
		}
		
		// Has to skip the same ids, in the same order, as applyDefaultMidiConfig, so that bit a
		// points to the same button in both.
		for(int i = 0, a = 0; i < faderValues.length; i++) {
			if(faderValues[i] != ViewIds.csf_fu && faderValues[i] != ViewIds.csf_fd  && faderValues[i] != ViewIds.csf_b_up  && faderValues[i] != ViewIds.csf_b_down 
					&&  faderValues[i] != ViewIds.csf_p_up  && faderValues[i] != ViewIds.csf_p_down ) {
				if(faderValues[i] != ViewIds.csf_rew && faderValues[i] != ViewIds.csf_rec && faderValues[i] != ViewIds.csf_stop 
						&& faderValues[i] != ViewIds.csf_play && faderValues[i] != ViewIds.csf_ffwd) {
					try {
						rState = a < 32 ? (remoteStateLowBits & (1 << (a))) != 0 ? 1 :  0 : (remoteStateHighBits & (1 << (a-32))) != 0 ? 1 :  0;
						state = a < 32 ? (stateLowBits & (1 << (a))) == 0 ? 0 : 1 :  (stateHighBits & (1 << (a-32))) == 0 ? 0 : 1;
						TitledButton button = (TitledButton) findViewById(faderValues[i]);
						if(button != null) {
							button.setStateValue(rState != 0 ? 1 : 0, -1);
							if(state != 0) button.blink();
							if(buttonLayout != null && buttonLayout.getDawType() == 3 && rState != 0) {
								if(button.getId() == ViewIds.csf_send) ((PluginPage) buttonLayout).updateButtonLabels(0, 1);
								else if(button.getId() == ViewIds.csf_plugin) ((PluginPage) buttonLayout).updateButtonLabels(1, 1);
								else if(button.getId() == ViewIds.csf_replace) ((PluginPage) buttonLayout).updateButtonLabels(2, 1);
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
		// While a configuration change with an assignment target is in progress, the display and
		// indicator refresh below is left out.
		if(configChanging && assignmentTarget != -1) return;
		showDisplayTextDelayed(ViewIds.upperDisplay, (CharSequence) (bypassed ? ObjectTunnel.getDisplayText(0, -1) : ObjectTunnel.getDisplayText(0)), 0);
		showDisplayTextDelayed(ViewIds.lowerDisplay, (CharSequence) (bypassed ? ObjectTunnel.getDisplayText(1, -1) : ObjectTunnel.getDisplayText(1)), 0);
		
		if(activeFlag) for(int i = 0; i < channels.length; i++) channels[i].setMeterActive(true, 3);
		try {
			// When bit 0x10000 is set, the indicator shows the connect callback flags (bits 0-1
			// for port 1, bits 2-3 for port 2) and not the port level.
			if((midiInPort2&0x10000) != 0) ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(0, (connectCallback.flags&3) != 0 ? 32 : 0);
			else ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(0, MidiSupport.toIndicatorLevel(midiInPort2));
			if((auxSession&0x10000) != 0) ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(1, (connectCallback.flags&0xc) != 0 ? 32 : 0);
			else ((StateIndicator) findViewById(ViewIds.csi)).setIndicatorState(1, MidiSupport.toIndicatorLevel(auxSession));
		} catch(Exception e) {}
		
		if(paused && (bankMode == 1 || bankMode == 2)) {
			if(channelFlags != -1 && channelStrip != null) channelStrip.updateChannel(channelFlags == 8 ? currentChannel : 
				channelFlags, 8, 1);
			handleButton(hidden, inverted);
		}
	}

}
