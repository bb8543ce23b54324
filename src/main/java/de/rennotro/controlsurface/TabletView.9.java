package de.rennotro.controlsurface;
import android.os.Bundle;
import android.os.Message;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.WidgetListener;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.SessionListener;
import de.rennotro.nmj.StateListener;
import host.api.core.HostListener;
import java.nio.CharBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tablet control surface view with eight channels.
 */
public class TabletView extends ControlSurface implements WidgetListener, SessionListener, HostListener, StateListener {

	/* messages */
	final static int INIT_CHANNELS = 0;
	final static int TOGGLE_DISPLAYS = 4;
	final static int LEVEL_UPDATE = 5;
	final static int FUNCTION_KEY = 6;

	/* vars */
	private int channelFlags;
	protected ControlSurfaceChannel[] channels;
	protected Fader fader;
	String defaultLabel;
	private boolean dawCreating;
	private int selectedChannel;
	private byte[] midiBytes;
	private String upperDisplayText, lowerDisplayText;
	private StringBuffer displayBuffer;

	private TabletChannelStrip channelStrip;

	private NodeList nodeList;
	private long lastEncoderPressTime;
	private MultitouchComponent editComponent;
	private int editChannel;
	private boolean activeFlag;

	private Element mappingElement;

	{
		channelFlags = -1;
	};

	/**
	 * send meter updates
	 */
	@Override
	public void sendLevels(final int[] l) {
		// Meter updates are dropped while the host is in its creating state.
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
			if (b.length > 7 && b[1] == 0x0 && b[2] == 0x0
					&& (b[3] & 0xff) == 0x66 && b[5] == 18) {
				int nx = b[6] & 0xff;
				// Display offsets 0..55 address the upper line and 56 and up the lower line;
				// offset 60, for example, writes the lower line from position 4.
				int l = nx > 55 ? 1 : 0;
				nx -= l == 1 ? 56 : 0;
				CharBuffer cb = l == 0 ? charBufferA : charBufferB;
				cb.position(nx);
				// Only bytes before the last one are copied, so the closing sysex byte never
				// reaches the display, and the copy stops at the end of the 63-position window.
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
				// More than 56 text bytes means the message spans both lines, so the bytes from
				// index 63 on refill the lower line from its start.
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
			// Each of the eight channels is offered the message in turn, and the first one that
			// accepts it ends the search.
			for (int i = 0; i < 8; ++i) {
				if (!bypassed) {
					int value = b.length > 1 ? (b[1] & 0xff) : 0, cc = b.length > 1 ? (b[1] & 0xff)
							: -1;
					if ((msg & 0xf0) == 0xe0) {
						// Pitch bend packs the fader value from both data bytes: 0x70 and 0x7f
						// give 7 | 1016 = 1023. A cc of -1 marks that no controller number
						// applies.
						value = (b[1] >> 4 | b[2] << 3);
						cc = -1;
					}
					if (setControlValue(false, msg, cc, value,
							(Element) nodeList.item(i)))
						break;
				} else {
					int code = channels[i].matchMessage(b);
					if (code != -1) {
						channels[i].handleMessage(code, b);
						break;
					}
				}
			}
		}
	}

	@Override
	public void updateLedState(final int index, boolean aFlag, final int state) {
		try {
			if (daw != null) {
				if (daw.getType() == 2) {
					// Zero levels are sent once, on entering the creating state, before the flag
					// is set; after that sendLevels would drop them.
					if (aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = aFlag && state == 1 ? true : false;
					aFlag = aFlag && (state & 4) != 0;
				} else if (daw.getType() == 5) {
					if (!aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = !aFlag && state == 1 ? true : false;
					aFlag = aFlag && state == 3;
				} else {
					dawCreating = false;
					aFlag = daw.getType() == 12 ? (state == 7)
							: (daw.getType() == 4 ? (state == 3) : (daw.getType() == 15 && state == 6));
				}
			}
			// The UI is touched only when the active state really changes, so repeated LED states
			// post nothing.
			if (aFlag != activeFlag && daw != null) {
				activeFlag = aFlag;
				Runnable r = new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < 8; i++) {
								int clamped = channels[i].setMeterActive(activeFlag,
										state);
								// A return of 1 puts the channel's 7-character slice of the lower
								// display line back.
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

	@Override
	public void onTimecode(final CharBuffer cb) {
		String tt = daw.formatTime(cb, defaultTrack);
		if (tt != null && tt.length() > 1) {
			if (DeviceUtils.isSpecialCode(introFlags)) {
				if (uiHandler.hasMessages(TOGGLE_DISPLAYS)
						&& tt.indexOf(defaultLabel) != -1)
					uiHandler.removeMessages(TOGGLE_DISPLAYS);
				// The last character of the time text is left out of the stored label.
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
	public void setChannelFlag(int channel, int state, int on) {
		try {
			// A positive on sets the given bits and zero or less clears them, leaving other bits
			// untouched.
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
	void showDisplayTextDelayed(int mode, CharSequence t, int delay) {
		try {
			if (delay == 0 && (mode == ViewIds.upperDisplay || mode == ViewIds.lowerDisplay)) {
				if (mode == ViewIds.upperDisplay) {
					upperDisplayText = t.toString();
					// Each channel gets 7 characters. With a 20-character line, channel 2 gets
					// characters 14..19 and channel 3 and up fall into the catch and show blanks.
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

		// Delayed text and other display ids go to the super class unchanged.
		super.showDisplayTextForced(mode, t, delay, false);
	}

	/**
	 * posts a function key event to the UI
	 */
	@Override
	public void sendFunctionKey(int type, int state) {
		Message m = Message.obtain();
		Bundle functionKey = new Bundle();
		functionKey.clear();
		m.what = FUNCTION_KEY;
		// Key 317 also switches the host feature when the host reports it.
		if (type == 317 && daw != null && daw.hasFeature(1)) {
			daw.setFeatureEnabled(state > 0);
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

				// A hard recovery uses mode table column 8; a negative mode falls back to column
				// 0.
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
			// A negative channel applies the state to every channel.
			if (ch < 0) {
				for (int i = 0; i < channels.length; i++)
					channels[i].setState(state, on);
			} else
				channels[ch].setState(state, on);
		} catch (Exception e) {
		}
	}

	/**
	 * selects the touched component for assignment editing
	 */
	@Override
	protected boolean attachTouchComponent(int cId, MultitouchComponent aTmc) {
		// Nothing is edited unless an assignment target is set.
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
				// Tapping the component already being edited never changes the selection.
				return false;
			} else
				editComponent.setEditMode(-1);
		}
		if (assignmentTarget == 2)
			setSelectedIndex(3);
		aTmc.setEditMode(assignmentTarget);
		editComponent = aTmc;
		if (assignmentTarget == 1
				|| assignmentTarget == 3) {
			// Controls map encoder 0, arm 2, solo 3, mute 4, select 5, slider 6; other components
			// load no mapping.
			int ctrl = -1;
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

	private void loadMidiMapping(Element e) {
		mappingElement = e;
		midiBytes = MidiMapIO.getBytesAttribute(mappingElement, "midi");
		// Without MIDI bytes the first four channels show the plain labels, and the NRPN names
		// only when the mapping has an nrpn attribute.
		if (midiBytes == null) {
			for (int ii = 0; ii < 4; ++ii) {
				channels[ii].setDisplayLine(0, ChannelLabels.primary[ii]);
				if (mappingElement == null || !mappingElement.hasAttribute("nrpn"))
					channels[ii].setDisplayLine(1, null);
				else
					channels[ii].setNameText(1, ChannelLabels.nrpn[ii]);
			}
		} else if (assignmentTarget == 1) {
			updateChannelDisplay();
			channels[editChannel].setTextHighlight(0, 1);
		}
	}

	@Override
	public void onValueChanged(int value, int flags) {

	}

	@Override
	public void onModeChanged(int mode) {

	}

}
