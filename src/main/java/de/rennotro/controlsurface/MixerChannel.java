/*
 * A mixer strip that binds one channel's fader, solo, mute, select and arm buttons and labels. It
 * then sends their changes as device parameters and channel states, or as raw MIDI when bound to a
 * MIDI message. bindChannel wires the fader listener and buttons once the child views exist.
 * setMidiBinding switches between the two modes and derives midiRange from the bound message.
 * Channel index 8 is the master strip and skips most per-channel handling. getMasterValues and
 * setMasterValues save and restore three values in a fixed order.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.device.DawcDevice;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;

import org.w3c.dom.Element;

public class MixerChannel extends ControlSurfaceChannel {
	/**
	 * selectionMask keeps one bit per channel at position channelIndex. lastSliderValue holds the
	 * previous fader value so relative sends can tell the direction of movement.
	 */
	private int lastSliderValue, lastFaderValue, savedMasterValue, selectionMask;
	private int midiRange;
	private byte []midiMessage;
	protected int channelIndex;
	protected boolean midiBound, flipped;
	protected DawcDevice midiDevice;

	public MixerChannel(Context context) {
        super(context);
	}

	protected void setSliderPosition(int value) {
		// Scales a value in 0..midiRange onto the fader's range, e.g. midiRange 127, value 127,
		// maximum 1024 gives 1024. Any exception, such as an unbound fader, is swallowed and
		// leaves lastFaderValue unchanged.
		try {	fader.setValue((int)(fader.getMaximum()*((float)value/midiRange)));
				lastFaderValue = fader.getValue();
		} catch (Exception ne) {}
	}


	protected int getChannel() {
		return channelIndex;
	}

	protected int[] getMasterValues() {
		// The order is saved master value, last fader value, then current fader value, which
		// setMasterValues reads back by index.
		return new int[]{savedMasterValue, lastFaderValue, fader.getValue()};
	}

    public void onLayout (boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	// Views are looked up again only when the layout changed or the fader has not been found
    	// yet.
    	if (!changed && fader != null) return;

    	soloButton = (ImageButton)findViewById(ViewIds.ch_solo);
		muteButton = (ImageButton)findViewById(ViewIds.ch_mute);
		fader = (Fader)findViewById(ViewIds.ch_slider);
		// The master strip's fader is renumbered to 2457 in bindChannel, so the lookup by its
		// layout id fails and this fallback finds it.
		if (fader == null) fader = (Fader)findViewById(2457);
	}

	protected void setChannel(int id) {
		this.channelIndex = id;
	}

	protected void setMIDIMode(int channel) {
		int lockChannel = channel;
		// A negative channel is activated as channel 0, but the flip choice still uses the raw
		// value: only channel 0 takes pending, all others take flipped.
		if (lockChannel < 0) lockChannel = 0;
		try {
			super.setChannelActive(lockChannel, true);
			fader.setFlipped(channel == 0 ? pending : flipped);
		} catch (Exception ne) {
			ne.printStackTrace();
		}
	}

	protected void setMasterValues(int[] params) {
		// params must hold at least three entries in the order produced by getMasterValues.
		savedMasterValue = params[0];
		lastFaderValue = params[1];
		fader.setValue(params[2]);
	}

	public MixerChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void bindChannel(final ControlSurface controlSurface, final MIDISubActivity activity, int chIndex) {
		super.bindChannel(controlSurface, chIndex);

		surface = controlSurface;
		midiDevice = surface.getMidiDevice();
		channelIndex = chIndex;

		if (fader == null) fader = (Fader)findViewById(ViewIds.ch_slider);
		// The master fader gets id 2457, which onLayout uses as its fallback lookup.
		if (channelIndex == 8) fader.setId(2457);

        fader.setShowLiveInput(false);
        fader.setSwipeable(false);
		// Without a device the fader range is 0..1024; otherwise the device's maximum level sets
		// it.
		fader.setMaximum(midiDevice == null ? 1024 : midiDevice.getMaxLevel());
		fader.setValue(ObjectTunnel.getFaderValue(channelIndex, false));
		fader.setChangeListener(new SkinComponent() {
			@Override
			public void setPressed(boolean modifier, int flag) {
				try {
					activity.onChannelFlag(channelIndex, modifier, flag);
                    // When flag bit 2 is set, only the activity is notified and nothing else is
                    // sent.
                    if ((flag & 2) != 0) return;

					faderDown = modifier;

					if (midiBound) {
						if (touchMode == 1) {
							if (modifier) selectionMask |= 1 << channelIndex;
							else selectionMask &= ~(1 << channelIndex);
							if ((selectionMask & (1 << channelIndex)) == 0) selectionMask |= (1 << channelIndex);
							else selectionMask &= ~(1 << channelIndex);

							// Sends to slot 5, or slot 1 when flipped, the mapped value while this
							// channel's selection bit is set, else 0.
							sendMidiValue(flipped ? 1 : 5, (selectionMask & (1 << channelIndex)) != 0 ? (int)midiMap[flipped ? 1 : 5][0][2] : 0);
							final int lower = (selectionMask & (1 << channelIndex)) != 0 ? ObjectTunnel.getColors()[9] : ObjectTunnel.getColors()[6];
							upperLabel.setSelected((selectionMask & (1 << channelIndex)) != 0);
							lowerLabel.setSelected((selectionMask & (1 << channelIndex)) != 0);
						}
						return;
					} else if (channelIndex == 8) return;
					int flags = flag;
					// Bit 0x100 tells the profile that the press happened in touch mode 1.
					if (touchMode == 1) flags |= 0x100;

					if (profile.handleButton(channelIndex, modifier, flags)) return;
					// In touch mode 1 a press pulses state 8 on, waits 20 ms on the calling
					// thread, then turns it off.
					if (touchMode == 1 && modifier) {
						midiDevice.setChannelState(channelIndex, 8, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (Exception e) {}
						midiDevice.setChannelState(channelIndex, 8, 0);
					}
					// State 32 follows the press: 1 while held, 0 on release.
					midiDevice.setChannelState(channelIndex, 32, modifier ? 1 : 0);
				} catch (NullPointerException npe) {}
			}

			public void setColor(int value) {
				try {
						boolean clicked = false;
					// While calibrating, the fader position sets the UI scale as a fraction of its
					// maximum.
					if (surface.calibrating) surface.setUiScale((float)value/fader.getMaximum());
					if (midiBound) {
						if (channelIndex == 8) {
							if (midiMessage == null) return;

							float v = (float)value/fader.getMaximum();

							// For status 0xE0 the value is 14-bit, split into the low 7 bits at
							// index 1 and the high bits at index 2. E.g. midiRange 16383 at half
							// travel gives 8191, stored as 0x7f and 0x3f.
							if ((midiMessage[0] & 0xf0) == 0xe0) {
                                int intVal = (int)(midiRange * v);
								if (midiMessage[1] != (byte)(intVal & 0x7f) || midiMessage[2] != (byte)(intVal >> 7)) clicked = true;
								midiMessage[1] = (byte)(intVal & 0x7f);
								midiMessage[2] = (byte)(intVal >> 7);
							} else {
								// Other messages carry the scaled value in byte 2 alone.
								if (midiMessage[2] != (byte)(midiRange*v)) clicked = true;
								midiMessage[2] = (byte)(midiRange*v);
							}

							// The message is sent only when a byte changed, so moves that round to
							// the same MIDI value send nothing.
							if (clicked) surface.getMidiOutput().send(midiMessage);
							lastFaderValue = fader.getValue();

							return;
						}

						if (!flipped) sendMidiValue(6, value);
						else {
							// A maximum of 2 or less is treated as relative: 1 is sent when the
							// fader moved up, 0 otherwise.
							if (maxValues[0] <= 2) {
								sendMidiValue(0, relativeValue(maxValues[0], value > lastSliderValue ? 1 : 0));
								lastSliderValue = value;
							} else {
								// Absolute mode scales to the slot's maximum, e.g. 512 of 1024
								// with maximum 127 sends 63.
								sendMidiValue(0, (int)(((float)value/fader.getMaximum())*maxValues[0]));
							}
						}
						return;
					}

					midiDevice.sendParam(channelIndex, value);

					// Only the master, when not pending, stores its value in ObjectTunnel and in
					// savedMasterValue.
					if (channelIndex == 8 && !pending) {
						ObjectTunnel.setFaderValue(8, value, false);
						savedMasterValue = fader.getValue();
					}
					// While pending, and modifier key 256 is not active, the value is mirrored
					// into encoder slot 1.
					if (pending && !profile.isModifierKey(256)) encoder.setValueInternal(1, value, false);
				} catch (Exception e) {}
			}

			public void setValue(int action, int value) {
				// Item selection (action 64) is forwarded for every channel, including the master.
				if (action == 64) {
					activity.onItemSelected(value);
					return;
				}
				// Past this point only channels 0 to 7 with action 16 are handled.
				if (channelIndex > 7) return;

				if (action != 16) return;

					// In touch mode 2 an unbound channel pulses state 8 unless the profile takes
					// the range. A bound channel toggles its selection bit and sends the matching
					// value.
					if (touchMode == 2) {
						if (!midiBound) {
							if (profile.handleRange(channelIndex, action, touchMode)) return;

							midiDevice.setChannelState(channelIndex, 8, 1);
							try {
								Thread.currentThread().sleep(20);
							} catch (Exception e) {}
							midiDevice.setChannelState(channelIndex, 8, 0);
					} else if (midiBound) {
						if ((selectionMask & (1 << channelIndex)) == 0) selectionMask |= (1 << channelIndex);
						else selectionMask &= ~(1 << channelIndex);

						sendMidiValue(flipped ? 1 : 5, (selectionMask & (1 << channelIndex)) != 0 ? maxValues[flipped ? 1 : 5] : 0);
						final int lower = (selectionMask & (1 << channelIndex)) != 0 ? ObjectTunnel.getColors()[9] : ObjectTunnel.getColors()[6];
						upperLabel.setSelected((selectionMask & (1 << channelIndex)) != 0);
						lowerLabel.setSelected((selectionMask & (1 << channelIndex)) != 0);

						return;
					}
												}
				}
			});

			// The buttons are found here if onLayout has not found them yet. Each one reports to
			// this strip, tagged with the channel index.
			if (soloButton == null) soloButton = (ImageButton)findViewById(ViewIds.ch_solo);
			soloButton.setListener((IntPairListener)this);
			soloButton.setParentID(channelIndex);

			if (muteButton == null) muteButton = (ImageButton)findViewById(ViewIds.ch_mute);
			muteButton.setListener((IntPairListener)this);
			muteButton.setParentID(channelIndex);

			// Select and arm buttons may be missing from a layout; the failure is swallowed and
			// later bindings in this block are skipped.
			try {
				if (selectButton == null) selectButton = (ImageButton)findViewById(ViewIds.ch_select);
				selectButton.setListener((IntPairListener)this);
				selectButton.setParentID(channelIndex);

				if (armButton == null) armButton = (ImageButton)findViewById(ViewIds.ch_arm);
				armButton.setListener((IntPairListener)this);
				armButton.setParentID(channelIndex);
			} catch (Exception e) {}

			levelMeter = (LevelMeter)findViewById(ViewIds.ch_levelmeter);

			upperLabel = (TextView)findViewById(ViewIds.ch_text_upper);
			lowerLabel = ((TextView)findViewById(ViewIds.ch_text_lower));
			// Channels 0 to 7 are labelled Ch.1 to Ch.8. The master shows " Master" and hides solo
			// and mute.
			if (channelIndex < 8) lowerLabel.setText("Ch." +(channelIndex+1));
			else {
				lowerLabel.setText(" Master");
				((ImageButton)soloButton).setVisibility(View.INVISIBLE);
				((ImageButton)muteButton).setVisibility(View.INVISIBLE);
			}

			// The order is arm, solo, mute, select, and entries may be null when lookups failed.
			buttons = new Button[] {armButton, soloButton, muteButton, selectButton};

			try {
				spreaderLabel = ((TextView)findViewById(ViewIds.ch_text_spreader));
				spreaderLabel.setTextColor(0xff080808);
			} catch (NullPointerException ne) {}
		}

		@Override
		public void onFlagChanged(int request, boolean yes) {
			// Request 317 flips a bound strip: values for the current MIDI node are cleared before
			// the flip and the node is re-applied after it. Unbound strips pass the request to the
			// parent.
			if (request == 317) {
               if (midiBound) {
                    if (midiNode != null) clearCurrentValues();
                    flipped = yes;
                    fader.setFlipped(flipped);
                    if (midiNode != null) setMIDINode((Element)midiNode);
                }
                else super.onFlagChanged(request, yes);
			} else if (request == 4096) {
				// Request 4096 swaps the solo/mute group for the arm/select group, or back when
				// false.
				findViewById(ViewIds.mc_sm).setVisibility(yes ? View.GONE : View.VISIBLE);
				soloButton.setVisibility(yes ? View.GONE : View.VISIBLE);
				muteButton.setVisibility(yes ? View.GONE : View.VISIBLE);

				armButton.setVisibility(yes ? View.VISIBLE : View.GONE);
				selectButton.setVisibility(yes ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.mc_ae).setVisibility(yes ? View.VISIBLE : View.GONE);
			}
		}

	protected void setButtonHeld(int which, int state) {
		// Bits are tested in the order 32 or 8, then 2, 4, 1, so a combined mask takes only the
		// first match. A positive state on selection also records this channel in
		// ObjectTunnel.selectedChannel.
		if ((which & 32) != 0 || (which & 8) != 0) {
			if (!midiBound) {
				upperLabel.setSelected(state > 0);
				lowerLabel.setSelected(state > 0);
			}
			if (state > 0) ObjectTunnel.selectedChannel = channelIndex;
			if (!midiBound && selectButton != null) selectButton.applyState(state, -1);
		} else if ((which & 2) != 0) {
			if (!midiBound) soloButton.applyState(state, -1);
		} else if ((which & 4) != 0) {
			if (!midiBound) muteButton.applyState(state, -1);
		} else if ((which & 1) != 0) {
			if (!midiBound) armButton.applyState(state, -1);
		}
	}

	protected void applyTextStyle(Typeface tf, int size, int up, int low) {
		try {
			if (tf != null) {
				upperLabel.setTypeface(tf);
				lowerLabel.setTypeface(tf);
				spreaderLabel.setTypeface(tf);
			}
			// A value of -1 leaves that setting unchanged; any other up value clears the label
			// selection highlight.
			if (up != -1) {
				upperLabel.setSelected(false);
				lowerLabel.setSelected(false);
			}
			if (size != -1) {
				upperLabel.setTextSize(size);
				lowerLabel.setTextSize(size);
				spreaderLabel.setTextSize(size);
				maxTextSize = (int)size;
				// minTextSize comes from measuring the lower label with two sample strings.
				minTextSize = measureTextFit(lowerLabel, "1234567", "\u25A0\u25A0\u25A0\u25A0\u25A0\u25A4");
			}

		} catch (Exception te) {
			te.printStackTrace();
		}
	}

	protected void setMidiBinding(boolean bound, byte[] message) {
		midiMessage = message;
		midiBound = bound;
		// A null message unbinds the strip. DAW type 3 parks the fader at 0 and disables it;
		// otherwise the saved master value and label are restored.
		if (message == null) {
			if (profile != null && profile.getDawType() == 3) {
				fader.setValue(0);
				fader.setEnabled(false);
			} else {
				fader.setValue(savedMasterValue);
				lowerLabel.setText(" Master");
			}
			return;
		}

		// For status 0xE0, midiRange is the 14-bit value from bytes 1 and 2, e.g. 0x7f and 0x7f
		// give 16383. Otherwise it is byte 2 alone.
		midiRange = (midiMessage[0] & 0xf0) == 0xe0 ? (midiMessage[1] | (midiMessage[2] << 7)) : (int)midiMessage[2];
		// Binding re-enables the fader at the last bound position and clears the label.
		if (midiBound) {
			fader.setEnabled(true);
			fader.setValue(lastFaderValue);
			lowerLabel.setText("");
		}
	}
}
