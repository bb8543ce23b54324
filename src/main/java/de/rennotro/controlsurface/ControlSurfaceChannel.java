/*
 * A channel strip view that connects one fader, one encoder, four titled buttons, text labels and
 * a level meter to one of two places: a controller device (settings), or, in free mode (active
 * true), MIDI messages read from an XML control map. bindChannel wires the widgets to listeners
 * once the channel number is known. setMIDINode fills midiMap, maxValues and channelState from the
 * map, and sendMidiValue turns widget values into bytes sent through sendBytes. In controller
 * mode, button presses arrive through onPair and handleButton, and fader and encoder changes go to
 * the device as channel state, level and request calls. The device pushes values back through
 * updateFaderValue, updateEncoderPosition, setLevel and the label setters. Touches are routed per
 * pointer by handlePointer, which needs onLayout to have collected the button ids that
 * findComponentAt reads.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DawcDevice;

import de.rennotro.android.widget.Button;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.TabletLevelMeter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A channel strip of the control surface: fader, encoder, buttons, labels and
 * level meter, driving either the controller or freely mapped MIDI messages.
 */
public class ControlSurfaceChannel extends ControllerChannel implements IntPairListener {
	
	/**
	 * Time of the last activation in demo mode; sendMidiValue stops sending once 15 minutes have
	 * passed since it. Only setChannelActive sets it, and only while demoLimited is on and feature
	 * bit 0x10 is clear.
	 */
	protected long lastActiveTime;
	
	/**
	 * selectHeld and armHeld remember held buttons so they can be lit again after a mode change.
	 * meterMode makes the lower label show level text, and textSizeSet makes updateTextSizes run
	 * once. networkBlocked switches sendBytes to background sending, hasNoTitle enables the
	 * readout in sendMidiValue, and layoutDone gates level-meter touches.
	 */
	private boolean selectHeld, armHeld, mirrorFader, encoderSwitch, hasNoTitle, demoLimited,
					editMode, meterMode, textSizeSet, networkBlocked, hexMode, layoutDone;
	/**
	 * Ids of all TitledButton children, collected in onLayout; findComponentAt reads them first,
	 * so hit-testing needs a completed layout.
	 */
	private int[] buttonIds;
	/**
	 * Modes of arm, solo, mute and select, in that order. A nonzero low nibble picks a soft-key
	 * label and sends presses to handleSpecialButton instead of the default channel state bit.
	 */
	private int[] buttonModes = new int[4];
	/**
	 * An encoderVelocity of 1, 2 or 3 multiplies controller-mode encoder steps by 2, 4 or 8.
	 * encoderSpeed comes from the low nibble of encoder press flags and scales those steps down
	 * again.
	 */
	private int encoderVelocity, encoderSpeed;
	/**
	 * Readout strings built in sendMidiValue for channels without a title; setTitleText clears
	 * them.
	 */
	private String displayTitle, displayValue;
	protected String upperText, lowerText, title, subtitle;
	protected TextView lowerLabel, upperLabel, spreaderLabel;
	protected Button selectButton;
	protected DawProfile profile;
	protected boolean altMode, enabled = true;
	protected int relativeMode, touchMode;
	protected ControlSurface surface;
	/**
	 * maxTextSize is the normal label size and minTextSize the smaller size used for level text in
	 * meter mode; updateTextSizes sets both.
	 */
	protected float maxTextSize = 24, minTextSize = 14;
	
	/**
	 * Component that owns each active pointer, indexed by pointer id, so ids must stay below 12. A
	 * component keeps receiving move and up events for its pointer even after the finger leaves
	 * it.
	 */
	protected MultitouchComponent[] pointerComponents = new MultitouchComponent[12];
	
	public ControlSurfaceChannel(Context context) {
		this(context, null);
	}
	
	public ControlSurfaceChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Flag 0 makes the encoder follow fader values. Flag 317 switches the pending state, which
	 * flips the fader and encoder only in controller mode; in free mode the state is only stored,
	 * and the next setChannelActive into controller mode applies it. Flag -317 sets flag 1 on both
	 * controls.
	 */
	public void onFlagChanged(int flag, boolean on) {
		switch (flag) {
		case 0:
			mirrorFader = on;
			break;
		case 317:
			pending = on;
			if (!active) {
				fader.setFlipped(pending);
				if (encoder != null) {
					encoder.setFlipMode(pending, (pending ? padding : -1), -1);
				}
			}
			break;
		case -317:
			fader.setFlag(1, on);
			if (encoder != null)
				encoder.setFlag(1, on);
		}
	}
	
	/**
	 * Types 0 and 2 to 5 go straight to the encoder text or a button title. Types 8 and 9 become
	 * the upper (0) and lower (1) name through a posted Runnable, so the label change runs on the
	 * UI thread. Every type, including those with no case, then reaches setTitle unless an earlier
	 * step throws.
	 */
	public void setLabel(final int msgType, final String value) {
		try {
			switch (msgType) {
			case 0:
				if (encoder != null) encoder.setText(value);
				break;
			case 2:
				armButton.setTitle(value);
				break;
			case 3:
				soloButton.setTitle(value);
				break;
			case 4:
				muteButton.setTitle(value);
				break;
			case 5:
				selectButton.setTitle(value);
				break;
			case 8:
			case 9:
				post(new Runnable() {
					@Override
					public void run() {
						try {
							setNameText(msgType - 8, value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			setTitle(msgType, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales the label text sizes to the display width, once.
	 */
	private void updateTextSizes() {
		// Returns early after the first complete run; textSizeSet is only set at the end, so a run
		// that throws is tried again on the next call.
		if (textSizeSet)
			return;
		// The portrait_layout preference is stored as a string; a non-numeric value throws here
		// before any size is set.
		int layout = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("portrait_layout", "0"));
		Typeface mTypeface = ObjectTunnel.getTypeface(context, 2);
		upperLabel.setTypeface(mTypeface);
		lowerLabel.setTypeface(mTypeface);
		((TextView)findViewById(ViewIds.ch_text_spreader)).setTypeface(mTypeface);
		boolean portrait = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		float density = context.getResources().getDisplayMetrics().density;
		boolean set = false;

		// Landscape screens whose width in dp differs from 1280 scale 24 by width/1280 and divide
		// by density. Example: 1024 px at density 1 gives 1024/1280*24 = 19.2. At 1920 px and
		// density 1.5 the width is exactly 1280 dp, so the fallback below is used.
		if (!portrait && (float)width / density != 1280) {
			float textSize = (float)width / 1280f * 24 / density;
			try {
				float scale;
				// A system font scale other than 1 is divided out, so 19.2 at font scale 1.2
				// becomes 16.
				if ((scale = context.getResources().getConfiguration().fontScale) != 1)
					textSize *= 1 / scale;
			} catch (Exception e) {}
			
			// Small low-density landscape screens get the two labels one unit smaller; the
			// spreader keeps the full size.
			if (width <= 800 && density <= 1) {
				upperLabel.setTextSize(textSize - 1);
				lowerLabel.setTextSize(textSize - 1);
			} else {
				upperLabel.setTextSize(textSize);
				lowerLabel.setTextSize(textSize);
			}
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(textSize);
			maxTextSize = textSize;
			set = true;
		} else if (portrait && ((float)width / density != 800 || layout != 0) ) {
			int def;
			if (layout == 1 || layout == 2) {
				def = 18;
			} else if (layout == 3 || layout == 5) {
				if (density == 2 && width <= 800) {
					def = 27;
				} else {
					def = 28;
				}
				if (density <= 1.5f && width <= 600)
					def = 26;
			} else {
				def = 24;
			}
			float textSize = def * ((float)width / 800f) / density;
			try {
				float scale;
				if ((scale = context.getResources().getConfiguration().fontScale) != 1)
					textSize *= 1 / scale;
			} catch (Exception e) {}
			if (width <= 480 && density <= 1) {
				upperLabel.setTextSize(textSize - 1);
				lowerLabel.setTextSize(textSize - 1);
			} else {
				upperLabel.setTextSize(textSize);
				lowerLabel.setTextSize(textSize);
			}
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(textSize);
			maxTextSize = textSize;
			set = true;
		}
		// Fallback when neither branch matched: 24 divided by the font scale.
		if (!set) {
			float scaledSize = 24;
			try {
				float scale;
				if ((scale = context.getResources().getConfiguration().fontScale) != 1)
					scaledSize = 1 / scale * 24;
			} catch (Exception e) {}
			upperLabel.setTextSize(scaledSize);
			lowerLabel.setTextSize(scaledSize);
			((TextView)findViewById(ViewIds.ch_text_spreader)).setTextSize(scaledSize);
			maxTextSize = scaledSize;
		}
		// minTextSize becomes the largest size at which the symbol string fits the width of seven
		// digits measured at maxTextSize; measureTextFit puts the label back to maxTextSize
		// afterwards.
		minTextSize = measureTextFit(lowerLabel, "1234567", "\u25A0\u25A0\u25A0\u25A0\u25A0\u25A4");
		textSizeSet = true;
	}
	
	/**
	 * Passes a calibration position to the fader and marks the matching peak segment on the level
	 * meter.
	 */
	protected void calibrate(float position, boolean peak) {
		fader.calibrate(position);
		levelMeter.setPeakSegment(position, peak);
	}
	
	/*
	 * Switches the lower label between text and level display.
	 * Returns 0 if unchanged, 2 if now showing levels, 1 otherwise.
	 */
	protected int setMeterMode(boolean on, int flags) {
		// Turning on clears the meter bar before the flag changes; the lower label then gets
		// minTextSize and the first level label through setMeterText, which does not check
		// meterMode. Turning off restores maxTextSize. Calling with the current state returns 0
		// and only stores the flag.
		int ret = 0;
		boolean changed = meterMode != on;
		
		if (changed) {
			if (on) {
				levelMeter.setLevel(0);
			} else {
				setDisplayText(1, ScaleTables.levelLabels[0]);
			}
		}
		meterMode = on;
			
		if (changed) {
			if (meterMode) {
				lowerLabel.setTextSize(minTextSize);
				setMeterText(ScaleTables.levelLabels[0]);
			} else {
				lowerLabel.setTextSize(maxTextSize);
			}
			ret = (meterMode ? 2 : 1);
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
		// Includes the channel number held in padding.
		return "CSC, ch. " + padding + " " + hashCode();
	}
	
	/**
	 * Fetches the device from the surface and applies its maximum level; each step has its own
	 * catch, so a null device or a missing encoder skips only that step.
	 */
	private void getController() {
		settings = surface.getMidiDevice();
		try {
			fader.setMaximum(settings.getMaxLevel());
		} catch (Exception e) {}		
		try {
			encoder.setMaximum(settings.getMaxLevel());
		} catch (Exception e) {}
	}
	
	/**
	 * Called through onPair with a button view id and a press value. Returns false only when no
	 * device can be obtained; unknown ids still return true. In free mode the button sends its
	 * MIDI mapping with maxValues[n] when pressed and 0 when released. Example: solo pressed in
	 * controller mode with buttonModes[1] equal to 0 calls setChannelState(channel, 2, 1).
	 */
	private boolean handleButton(int raw, int value) {
		if (settings == null) getController();
		if (settings == null)
			return false;
		
		if (raw == ViewIds.ch_arm) {
			if (active) {
				sendMidiValue(2, (value > 0 ? maxValues[2] : 0));
			} else {
				if ((buttonModes[0] & 15) > 0) {
					handleSpecialButton(buttonModes[0], value);
				} else {
					settings.setChannelState(padding, 1, value);
				}
			}
		} else if (raw == ViewIds.ch_solo) {
			if (active) {
				sendMidiValue(3, (value > 0 ? maxValues[3] : 0));
			} else {
				if ((buttonModes[1] & 15) > 0) {
					handleSpecialButton(buttonModes[1], value);
				} else {
					settings.setChannelState(padding, 2, value);
				}
			}
		} else if (raw == ViewIds.ch_mute) {
			if (active) {
				sendMidiValue(4, (value > 0 ? maxValues[4] : 0));
			} else {
				if ((buttonModes[2] & 15) > 0) {
					handleSpecialButton(buttonModes[2], value);
				} else {
					settings.setChannelState(padding, 4, value);
				}
			}
		} else if (raw == ViewIds.ch_select) {
			if (active) {
				sendMidiValue(5, (value > 0 ? maxValues[5] : 0));
			} else {
				if ((buttonModes[3] & 15) > 0) {
					handleSpecialButton(buttonModes[3], value);
				} else {
					settings.setChannelState(padding, 8, value);
				}
			}
		}
		return true;
	}
	
	/**
	 * Compares the whole mode value, so only 33 to 42 do anything; other modes with a nonzero low
	 * nibble are ignored. Modes 33 to 38 pass both press and release to a single channel state
	 * bit.
	 */
	private void handleSpecialButton(final int mode, final int value) {
		if (settings == null) getController();
		switch (mode) {
		case 33:
			settings.setChannelState(padding, 8, value);
			break;
		case 34:
			settings.setChannelState(padding, 16, value);
			break;
		case 35:
			settings.setChannelState(padding, 64, value);
			break;
		case 36:
			settings.setChannelState(padding, 128, value);
			break;
		case 37:
			settings.setChannelState(padding, 256, value);
			break;
		case 38:
			settings.setChannelState(padding, 1024, value);
			break;
		// Press only: sends press and release pairs for response 470, then for the channel's own
		// response at 471 plus channel, then for 470 again, grouped in one batch.
		case 39:
			if (value == 0)
				return;
			settings.beginBatch();
			settings.handleResponse(470, 1);
			settings.handleResponse(470, 0);
			settings.handleResponse(padding + 471, 1);
			settings.handleResponse(padding + 471, 0);
			settings.handleResponse(470, 1);
			settings.handleResponse(470, 0);
			settings.endBatch();
			break;
		// Press only: a worker thread sends eight requests of -1 (mode 40) or +1 (mode 41) to id
		// 12, 30 ms apart, so the roughly 240 ms of steps do not block the caller.
		case 40:
		case 41:
			if (value == 0)
				return;
			Runnable stepTask = new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 8; i++) {
						settings.sendRequest(12, (mode == 40 ? -1 : 1));
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
						}
					}
				}
			};
			new Thread(stepTask).start();
			break;
		// Passes both press and release values through to response 540.
		case 42:
			settings.handleResponse(540, value);
		}
	}
	
	/**
	 * Forgets the output, so the next sendMidiValue fetches it from the surface again.
	 */
	public void resetSender() {
		device = null;
	}

	/**
	 * Sends the free-mode mapping of one control. param indexes midiMap: 0 is the encoder, 1 the
	 * encoder switch, 2 to 5 the buttons and 6 the fader. The stored template is edited in place
	 * with the new value before sending, so it holds the last value sent; for note, control
	 * change, program, pressure and pitch bend on the encoder and fader, an unchanged value is not
	 * sent again.
	 */
	protected void sendMidiValue(int param, int value) {
		/* demo mode: stop sending 15 minutes after the last activation */
		if (demoLimited) {
			// 15 * 60 * 1000 = 900000 ms. lastActiveTime starts at 0, so in demo mode nothing is
			// sent until setChannelActive has recorded a time.
			if (System.currentTimeMillis() - lastActiveTime > 15 * 60 * 1000) {
				return;
			}
		}
		// Unmapped controls send nothing.
		if (midiMap[param][0] == null)
			return;

		try {
			// The output is fetched on first use and kept; resetSender clears it.
			if (device == null) {
				device = surface.getMidiOutput();
			}
			// RPN or NRPN templates are control changes whose first controller number is 101 or
			// 99, the standard RPN and NRPN MSB numbers, stored as a status byte followed by
			// controller and value pairs. They go out as separate three-byte control changes: five
			// pairs for an 11-byte template, six otherwise.
			if (((midiMap[param][0][0] & 0xF0) == 0xB0) && (midiMap[param][0].length > 3) &&
			   (midiMap[param][0][1] == 101 || midiMap[param][0][1] == 99)) {
				// When the data slot holds 96 or 97 (data increment or decrement), values below 64
				// select 96 and others 97, always with a step of 1.
				if (midiMap[param][0][5] == 96 || midiMap[param][0][5] == 97) {
					midiMap[param][0][5] = (byte)(value < 64 ? 96 : 97);
					midiMap[param][0][6] = 1;
				} else {
					if (midiMap[param][0].length == 11) {
						// Buttons send 0 when released and 65 when pressed.
						if (param >= 2 && param <= 5) {
							midiMap[param][0][6] = (byte)(value <= 0 ? 0 : 65);
						} else {
							// Without the alternating bit for this param, the 7-bit value goes
							// into the data entry slot. With it, the slot switches between
							// controller 6 and 38 by invertedMode, and the value is merged into
							// the matching half of encoderValue or faderValue. Example:
							// invertedMode false, value 5 and encoderValue 0x0123 give 0x23 | (5
							// << 7) = 0x02A3.
							if ((modeFlags & 1 << param) == 0) {
								midiMap[param][0][6] = (byte)(value & 0x7F);
							} else {
								midiMap[param][0][5] = (byte)((invertedMode) ? 38 : 6);
								midiMap[param][0][6] = (byte)(value & 0x7F);
								if (param == 0) {
									encoderValue = ((invertedMode) ? (encoderValue & 0x3F80) : (encoderValue & 0x7F)) | (invertedMode ? (value & 0x7F) : (value << 7));
								} else if (param == 6) {
									faderValue = ((invertedMode) ? (faderValue & 0x3F80) : (faderValue & 0x7F)) | (invertedMode ? (value & 0x7F) : (value << 7));
								}
							}
						}
					} else {
						// Longer templates carry a 14-bit value: byte 6 gets the high seven bits
						// and byte 8 the low ones. Example: 300 gives 2 and 44.
						if (param >= 2 && param <= 5) {
							midiMap[param][0][6] = (byte)(value <= 0 ? 0 : 65);
							midiMap[param][0][8] = (byte)0;
						} else {
							midiMap[param][0][6] = (byte)((value >> 7) & 0x7F);
							midiMap[param][0][8] = (byte)(value & 0x7F);
						}
					}
				}
				// buffer is reused: its status byte stays the template's status while each
				// controller and value pair is copied in and sent.
				buffer[0] = midiMap[param][0][0];
				for (int i = 0; i < (midiMap[param][0].length == 11 ? 5 : 6); i++) {
					buffer[1] = midiMap[param][0][2 * i + 1];
					buffer[2] = midiMap[param][0][2 * i + 2];
					sendBytes(buffer);
				}
				// Readout for untitled channels: the parameter number is built from bytes 2 and 4
				// as a 14-bit number and shown in hex when hexMode is set. Example: bytes 1 and 5
				// give 133, shown as P:133 or P:85. A fader-only strip reads its mapping from slot
				// 0.
				if (!editMode && (param == 0 || param == 6) && hasNoTitle && !altMode) {
					param = (encoder == null && faderOnly) ? 0 : param;
					displayTitle = String.format((hexMode ? "P:%X" : "P:%d"), ((midiMap[param][0][2] << 7) | midiMap[param][0][4]));
					displayValue = String.format("V:" + (hexMode ? "%X" : "%d"), value);
					setNamePair(displayTitle, displayValue);
				}
				return;
			}
			
			// For buttons and the encoder switch, channel messages of at least three bytes get the
			// value in byte 2. Sysex gets the value through applyMidiValue and is dropped if any
			// inner byte has its high bit set.
			if (param != 6 && param != 0) {
				if ((midiMap[param][0][0] & 0xFF) < 0xF0 && midiMap[param][0].length > 2) {
					midiMap[param][0][2] = (byte)(value & 0x7F);
				} else if ((midiMap[param][0][0] & 0xFF) == 0xF0) {
					if (channelState[param][0] > 0)
						applyMidiValue(param, value);
					// Checks every byte between the F0 start and the last byte.
					for (int k = 1; k < midiMap[param][0].length - 1; k++) {
						if ((midiMap[param][0][k] & 0xF0) >= 0x80) {
							DeviceUtils.logBytesLabeled(-1, "" + param + " dropping invalid sysex ", midiMap[param][0]);
							return;
						}
					}
				}
			} else {
				switch (midiMap[param][0][0] & 0xF0) {
				case 0x80:
				case 0x90:
					// Note messages act as a switch: values up to half the maximum send 1, higher
					// ones 65. Example with maximum 127: 63 gives 1 and 64 gives 65. An unchanged
					// byte sends nothing.
					byte val = (byte)(value <= maxValues[param] / 2 ? 1 : 65);
					if (midiMap[param][0][2] == val)
						return;
					midiMap[param][0][2] = val;
					break;
				case 0xA0:
				case 0xB0:
					// Pitch wheel emulation centres a smaller range inside 0 to 127. Example:
					// fader maximum 63 gives an offset of (127 - 63) / 2 = 32, so the fader's 0
					// sends 32 and its middle of 31 sends 63.
					if (fader.getPitchWheelEmulation()) {
						if (param == 6 && fader.getMaximum() < 127) {
							int xOfs = (127 - fader.getMaximum()) / 2;
							value += xOfs;
						} else if (param == 0 && encoder == null && maxValues[0] != 127) {
							int xOfs = (127 - maxValues[0]) / 2;
							value += xOfs;
						}
					}
					if (midiMap[param][0][2] == (byte)(value & 0x7F))
						return;
					midiMap[param][0][2] = (byte)(value & 0x7F);
					break;
				// Program change and channel pressure carry the value in byte 1.
				case 0xC0:
				case 0xD0:
					if (midiMap[param][0][1] == (byte)(value & 0x7F))
						return;
					midiMap[param][0][1] = (byte)(value & 0x7F);
					break;
				case 0xE0:
					// altMode sends a 10-bit value, with the low three bits shifted into the upper
					// part of byte 1 and bits 3 to 9 in byte 2. Example: 1000 gives byte 1 = 0 and
					// byte 2 = 125.
					if (altMode) {
						midiMap[param][0][1] = (byte)((value & 0x7) << 4);
						midiMap[param][0][2] = (byte)((value & 0x3FF) >> 3);
					} else {
						// Pitch wheel emulation centres the fader range inside 14 bits. Example:
						// maximum 8192 gives an offset of 4096, so 8000 is sent as 12096, with
						// byte 2 = 94 and byte 1 = 64.
						if (fader.getPitchWheelEmulation()) {
							if (param == 6 && fader.getMaximum() < (1 << 14) - 4) {
								int xOfs = ((1 << 14) - fader.getMaximum()) / 2;
								value += xOfs;
							} else if (param == 0 && encoder == null && maxValues[0] < (1 << 14) - 4) {
								int xOfs = ((1 << 14) - maxValues[0]) / 2;
								value += xOfs;
							}
						}
						if (midiMap[param][0][2] == (byte)((value >> 7) & 0x7F) && midiMap[param][0][1] == (byte)(value & 0x7F))
							return;
						midiMap[param][0][2] = (byte)((value >> 7) & 0x7F);
						midiMap[param][0][1] = (byte)(value & 0x7F);
					}
					break;
				case 0xF0:
				default:
					// Sysex goes through applyMidiValue when a template was parsed; otherwise byte
					// 2 gets the 7-bit value.
					if ((midiMap[param][0][0] & 0xFF) == 0xF0) {
						if (channelState[param][0] > 0)
							applyMidiValue(param, value);
					} else if (midiMap[param][0][0] < 0xF0) {
						midiMap[param][0][2] = (byte)(value & 0x7F);
					}
					break;
				}
			}
			// The whole template is sent as one message.
			sendBytes(midiMap[param][0]);
			// Untitled readout: control changes show the controller and value padded to a fixed
			// width, e.g. CC:7 followed by three spaces. Pitch bend shows the 1-based channel and
			// the 14-bit value, and other types clear both lines.
			if (!editMode && (param == 0 || param == 6) && hasNoTitle && !altMode) {
				param = (encoder == null && faderOnly) ? 0 : param;
				if ((midiMap[param][0][0] & 0xF0) == 0xB0) {
					displayTitle = "CC:" + String.valueOf(midiMap[param][0][1])
						+ ((midiMap[param][0][1] & 0xFF) < 10 ? "   " : ((midiMap[param][0][1] & 0xFF) < 100 ? "  " : " "));
					displayValue = "V: " + String.valueOf(midiMap[param][0][2])
						+ ((midiMap[param][0][2] & 0xFF) < 10 ? "   " : ((midiMap[param][0][2] & 0xFF) < 100 ? "  " : " "));
				} else if ((midiMap[param][0][0] & 0xF0) == 0xE0) {
					displayTitle = "PB:" + String.valueOf((midiMap[param][0][0] & 0x0F) + 1);
					value = (midiMap[param][0][2] << 7) | midiMap[param][0][1];
					displayValue = (value < 10000 ? "V: " : "V:") + String.valueOf(value);
				} else {
					displayTitle = displayValue = "";
				}
				setNamePair(displayTitle, displayValue);
			}
		} catch (Exception e) {
			// Errors stay silent while no output exists and quiet mode is on.
			if (device == null && ObjectTunnel.quietMode) {
				return;
			}
			e.printStackTrace();
		}
	}
	
	/*
	 * Writes a value into the sysex message of a parameter at the
	 * address given by its template and passes the change on to
	 * the other sysex parameters.
	 */
	private void applyMidiValue(final int param, int value) {
		// A positive channelState[param][0] marks a parsed template, [1] is the value byte index
		// and [2] the format; the format's low three bits give the type and bits 3 to 6 the
		// layout.
		if (channelState[param][0] <= 0)
			return;
		int addressIndex = 0, addressValue = 0;
		final byte type = (byte)(channelState[param][2] & 0x07);
		final byte cmd = (byte)((channelState[param][2] & 0x78) >> 0x3);
		// type: 0 set, 1 boolean, 2 increment, 3 decrement; cmd selects the byte layout
		
		if (type == 0) {
			switch (cmd) {
			case 0:
				midiMap[param][0][channelState[param][1]] = (byte)(value & 0x7F);
				break;
			// Two-byte layouts need room for the second byte and the closing byte. Example: length
			// 10 allows addresses up to 7, writing 7 and 8 with 9 left for the end. Layout 1 puts
			// the low seven bits first, layout 2 the high seven bits first.
			case 1:
				if (channelState[param][1] > midiMap[param][0].length - 3)
					break;
				addressValue = (channelState[param][1] + 1);
				midiMap[param][0][channelState[param][1]] = (byte)(value & 0x7F);
				midiMap[param][0][addressValue] = (byte)((value >> 7) & 0x7F);
				break;
			case 2:
				if (channelState[param][1] > midiMap[param][0].length - 3)
					break;
				addressValue = (channelState[param][1] + 1);
				midiMap[param][0][channelState[param][1]] = (byte)((value >> 7) & 0x7F);
				midiMap[param][0][addressValue] = (byte)(value & 0x7F);
				break;
			// Layouts 3 and 4 leave one byte between the halves, so the address may be at most
			// length minus 4.
			case 3:
				if (channelState[param][1] > midiMap[param][0].length - 4)
					break;
				addressValue = (channelState[param][1] + 2);
				midiMap[param][0][channelState[param][1]] = (byte)(value & 0x7F);
				midiMap[param][0][addressValue] = (byte)((value >> 7) & 0x7F);
				break;
			case 4:
				if (channelState[param][1] > midiMap[param][0].length - 4)
					break;
				addressValue = (channelState[param][1] + 2);
				midiMap[param][0][channelState[param][1]] = (byte)((value >> 7) & 0x7F);
				midiMap[param][0][addressValue] = (byte)(value & 0x7F);
				break;
			// Layouts 5 to 7 write a nibble and keep the other one: layout 5 puts the low four
			// value bits into the upper nibble, layout 6 into the lower nibble, and layout 7 puts
			// three bits into the upper nibble.
			case 5:
				midiMap[param][0][channelState[param][1]] = (byte)((midiMap[param][0][channelState[param][1]] & 0x0F) | ((value & 0x0F) << 4));
				break;
			case 6:
				midiMap[param][0][channelState[param][1]] = (byte)((midiMap[param][0][channelState[param][1]] & 0xF0) | (value & 0x0F));
				break;
			case 7:
				midiMap[param][0][channelState[param][1]] = (byte)((midiMap[param][0][channelState[param][1]] & 0x0F) | ((value & 0x07) << 4));
				break;
			}
			addressIndex = channelState[param][1];
		} else if (type == 1) {
			// Boolean type: on when the value is 1 or reaches the maximum. Layout 0 writes 127 or
			// 1, layout 1 writes 65 or 63, and layout 2 writes 65 or 1.
			switch (cmd) {
			case 0:
				midiMap[param][0][channelState[param][1]] = (byte)((value == 1 || value >= maxValues[param]) ? 127 : 1);
				break;
			case 1:
				midiMap[param][0][channelState[param][1]] = (byte)((value == 1 || value >= maxValues[param]) ? 65 : 63);
				break;
			case 2:
				midiMap[param][0][channelState[param][1]] = (byte)((value == 1 || value >= maxValues[param]) ? 65 : 1);
				break;
			}
			addressIndex = channelState[param][1];
		} else if (type == 2) {
			// Increment type: steps the byte or nibble up by one while it is below the limit that
			// defaultMaxValue gives for the layout.
			int vMax = defaultMaxValue(cmd);
			switch (cmd) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				midiMap[param][0][channelState[param][1]] += (midiMap[param][0][channelState[param][1]] < vMax) ? 1 : 0;
				break;
			case 5:
			case 7:
				if ((midiMap[param][0][channelState[param][1]] >> 4) < vMax)
					midiMap[param][0][channelState[param][1]] = (byte)(((midiMap[param][0][channelState[param][1]] & 0x0F)) | ((midiMap[param][0][channelState[param][1]] >> 4) + 1) << 4);
				break;
			case 6:
				if ((midiMap[param][0][channelState[param][1]] & 0x0F) < vMax)
					midiMap[param][0][channelState[param][1]] = (byte)(((midiMap[param][0][channelState[param][1]] & 0xF0)) | ((midiMap[param][0][channelState[param][1]] & 0x0F) + 1));
				break;
			}
			addressIndex = channelState[param][1];
		} else if (type == 3) {
			// Decrement type: steps the byte or nibble down by one while it is above 0.
			switch (cmd) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				midiMap[param][0][channelState[param][1]] -= (midiMap[param][0][channelState[param][1]] > 0) ? 1 : 0;
				break;
			case 5:
			case 7:
				if ((midiMap[param][0][channelState[param][1]] >> 4) > 0)
					midiMap[param][0][channelState[param][1]] = (byte)(((midiMap[param][0][channelState[param][1]] & 0x0F)) | ((midiMap[param][0][channelState[param][1]] >> 4) - 1) << 4);
				break;
			case 6:
				if ((midiMap[param][0][channelState[param][1]] & 0x0F) > 0)
					midiMap[param][0][channelState[param][1]] = (byte)(((midiMap[param][0][channelState[param][1]] & 0xF0)) | ((midiMap[param][0][channelState[param][1]] & 0x0F) - 1));
			}
			addressIndex = channelState[param][1];
		} else {
			return;
		}
		// addressValue stays 0 except after a two-byte write, which propagateValue reads as no
		// second byte.
		propagateValue(param, addressIndex, midiMap[param][0][addressIndex], addressValue, (addressValue > 0 ? midiMap[param][0][addressValue] : 0));
	}
	
	
	/*
	 * Copies the changed bytes into the sysex messages of other
	 * parameters whose remaining bytes match the source message.
	 */
	private void propagateValue(final int src, final int one, byte valOne, final int two, byte valTwo) {
		// Copies the new bytes into each other slot whose template matches the source at every
		// byte outside the value positions.
		int zDst, bank;
		final int FILTER_OFFSET = 1;
		// dst runs over the seven control slots, 0 to 6.
		for (int dst = 0; dst < 7; dst++) {
			if (dst == src || channelState[dst][0] == 0) continue;
			// Bits 3 to 5 of the destination format give its layout. Two-byte layouts also own the
			// byte one or two after their address, and that byte is left out of the comparison.
			bank = (channelState[dst][2] & 0x38) >> 0x3;
			if (bank == 1 || bank == 2) {
				zDst = channelState[dst][1] + 1;
			} else if (bank == 3 || bank == 4) {
				zDst = channelState[dst][1] + 2;
			} else {
				zDst = -1;
			}
			for (int step = FILTER_OFFSET; (step < midiMap[src][0].length - 1) && (midiMap[dst] != null)
				&& (midiMap[dst][0] != null) && (step <= midiMap[dst][0].length - 1); step++) {
				// Compares one byte at a time from index 1. A mismatch stops this destination; a
				// match at the second-to-last destination byte copies valOne and, when present,
				// valTwo.
				if (step != one && (two <= 0 || step != two)
					&& step != channelState[dst][1] && (zDst <= 0 || step != zDst)) {
					if (midiMap[src][0][step] == midiMap[dst][0][step]) {
						if (step == midiMap[dst][0].length - 2) {
							midiMap[dst][0][one] = valOne;
							if (two > 0) {
								midiMap[dst][0][two] = valTwo;
							}
						} else {
							continue;
						}
					} else {
						break;
					}
				}
			}
		}
	}
	
	/*
	 * Selects (1), deselects (<= 0) or colors (other values) the upper
	 * label (which <= 0) and/or the lower label (|which| == 1).
	 */
	protected void setTextHighlight(int which, int value) {
		// which 0 or below addresses the upper label and which 1 or -1 the lower one, so -1
		// affects both. Values 0 and below deselect, 1 selects, and any value above 1 is used as a
		// text color.
		if (which <= 0) {
			if (value <= 0)
				upperLabel.setSelected(false);
			else if (value == 1)
				upperLabel.setSelected(true);
			else
				upperLabel.setTextColor(value);
		}
		if (Math.abs(which) == 1) {
			if (value <= 0)
				lowerLabel.setSelected(false);
			else if (value == 1)
				lowerLabel.setSelected(true);
			else
				lowerLabel.setTextColor(value);
		}
	}
	
	protected String getDisplayText(int which) {
		String ret = "";
		// Channels above 7 return an empty string.
		if (padding > 7) return ret;
		if (which == 0) {
			ret = upperLabel.getText().toString();
		} else {
			// In meter mode the lower label shows levels, so it reports empty.
			if (meterMode == false)
				ret = lowerLabel.getText().toString();
		}
		return ret;
	}
	
	protected void updateFaderValue(int value, int targetID) {
		// Device updates are ignored in free mode. While the fader is touched (faderDown), values
		// are dropped unless targetID has bit 0x100 set.
		if (active) return;
		try {
			if (faderDown == false || (targetID & 0x100) != 0) {
				fader.setValue(value);
			}
		} catch (Exception e) {}
		// The encoder follows the fader when pending or mirrorFader is on.
		if (encoder != null && (pending || mirrorFader)) {
			encoder.setValueInternal(1, value, false);
		}
	}
	
	protected void setFaderValue(int value) {
		updateFaderValue(value, 0);
	}
	
	protected void updateEncoderPosition(int lights, int targetID) {
		// lights goes to the encoder with a scale of 10. When mirroring, its low nibble 1 to 11
		// maps to fader values from 0 to the maximum. Example: maximum 1024 and low nibble 6 give
		// 5 * 102.4 = 512.
		if (active) return;
		try {
			encoder.setMidiValue(lights, 10);
			if (pending || (mirrorFader)) {
				fader.setValueAndUpdate(1, (int)(((lights & 0x0F) - 1) * (settings.getMaxLevel() / 10.0f)));
			}
		} catch (Exception e) {}
	}
	
	protected void applySetting(int which, int value) {
		try {
			// which selects the setting: 0 allows fader jumps, 1 stores the touch mode, 2 turns
			// button fill colors on or off for non-mixer strips, 3 stores encoder velocity, and 4
			// and 5 set encoder options.
			if (which == 0) {
				if (fader == null) {
					fader = (Fader)findViewById(ViewIds.ch_slider);
				}
				fader.setAllowJumps(value > 0);
			} else if (which == 1) {
				touchMode = value;
			} else if (which == 2 && !(this instanceof MixerChannel)) {
				if (armButton == null) {
					armButton = (TitledButton)findViewById(ViewIds.ch_arm);
				}
				Button button = armButton;
				button.setFillColor(value > 0 ? -9367283 : -1);
				if (soloButton == null) {
					soloButton = (TitledButton)findViewById(ViewIds.ch_solo);
				}
				soloButton.setFillColor(value > 0 ? -13669336 : -1);
				if (muteButton == null) {
					muteButton = (TitledButton)findViewById(ViewIds.ch_mute);
				}
				muteButton.setFillColor(value > 0 ? -7707639 : -1);
			} else if (which == 3) {
				encoderVelocity = value;
			} else if (which == 4) {
				getEncoder().setFeature(1, value > 0);
			} else if (which == 5) {
				encoder.setInteractionMode(value);
			}
			// hexMode is read from preferences again on every call, whichever setting changed.
			hexMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mixer_hex", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setChannelActive(int which, boolean show) {
		// The demo timer restarts each time this is called while feature bit 0x10 is clear.
		if (demoLimited && (ObjectTunnel.featureFlags & 0x10) == 0) {
			lastActiveTime = System.currentTimeMillis();
		}
		
		// which 2 only resends all states, and only in free mode with a map loaded.
		if (which == 2) {
			if (!active) {
				return;
			}
			if (midiNode != null) {
				sendAllStates();
			}
			return;
		}
		// which 3 or -3 chooses which 7-bit half of the stored 14-bit values the encoder and fader
		// show: 3 the low half, -3 the high half. Ignored in controller mode.
		if (Math.abs(which) == 3) {
			if (!active) {
				return;
			}
			invertedMode = (which > 0);
			if (encoder != null && (modeFlags & 1) != 0) {
				encoder.setValue((invertedMode) ? (encoderValue & 0x7F) : (encoderValue >> 7));
				encoder.setAlternating(invertedMode ? -1 : 1);
			}
			if ((modeFlags & 64) != 0) {
				fader.setValue((invertedMode) ? (faderValue & 0x7F) : (faderValue >> 7));
				fader.setAlternating(!invertedMode ? 1 : -1);
			}
			return;
		}
		// Other values switch mode: above 0 enters free mode, and bit value 4 also selects
		// altMode. Example: 5 is free mode with altMode, 0 is controller mode. wAct keeps the
		// previous mode so states are resent when leaving free mode.
		boolean wAct = active;
		active = (which > 0);
		altMode = (which & 4) != 0;
		fader.setAlternating(0);
		if (encoder != null) encoder.setAlternating(0);
		// Free mode clears the flipped state, all button lights and the meter; show false skips
		// the label deselection.
		if (active) {
			try {
				fader.setFlipped(false);
				if (encoder != null) encoder.setFlipMode(false, -1, -1);
			} catch (Exception e) {}			
			try {
				armButton.setButtonMode(0);
				selectButton.setButtonMode(0);
				armButton.applyState(0,-1);
				soloButton.applyState(0,-1);
				muteButton.applyState(0,-1);
				selectButton.applyState(0,-1);
				levelMeter.setLevelFrom((int[])null, padding);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ObjectTunnel.isFree && !enabled) {
				enabled = true;
			}
			if (show == false) return;
			upperLabel.setSelected(false);
			lowerLabel.setSelected(false);
			return;
		}
		
		if (wAct) {			
			if (midiNode != null) {
				sendAllStates();
			}
		}
		// Controller mode restores titles, modes and lit states from buttonModes and the shared
		// channelFlags bits 1, 2, 4 and 8.
		setEnabled(true);
		if (encoder != null) encoder.setText("");
		boolean isMixer = (this instanceof MixerChannel);
		armButton.setButtonMode(buttonModes[0]);
		armButton.setSendMode(0);
		armButton.setTitle((buttonModes[0] & 0x0F) == 0 ? (isMixer ? "A" : "ARM") : ControlSurface.SOFT_KEY_LABELS[(buttonModes[0] & 0x0F)].toUpperCase());
		if ((buttonModes[0] & 0x0F) == 0)
			armButton.applyState(((ObjectTunnel.channelFlags[padding] & 1) != 0 ? 1 : 0),-1);
		soloButton.setTitle((isMixer ? "S" : "SOLO"));
		soloButton.setSendMode(0);
		soloButton.applyState(((ObjectTunnel.channelFlags[padding] & 2) != 0 ? 1 : 0),-1);
		muteButton.setTitle((isMixer ? "M" : "MUTE"));
		muteButton.applyState(((ObjectTunnel.channelFlags[padding] & 4) != 0 ? 1 : 0),-1);
		muteButton.setSendMode(0);
		selectButton.setButtonMode(buttonModes[3]);
		selectButton.setSendMode(0);
		selectButton.setTitle((buttonModes[3] & 0x0F) == 0 ? (isMixer ? "E" : "EDIT") : ControlSurface.SOFT_KEY_LABELS[(buttonModes[3] & 0x0F)].toUpperCase());
		if ((buttonModes[3] & 0x0F) == 0)
			selectButton.applyState((ObjectTunnel.channelFlags[padding] & 8) != 0 ? 1 : 0,-1);
		if (settings != null) {
			int maxLevel = settings.getMaxLevel();
			fader.setMaximum(maxLevel);
			fader.setInverted(false);
			fader.setPitchWheelEmulation(false);
			int val = ObjectTunnel.getFaderValue(padding, pending);
			// With a maximum of 512, a stored value at or above it is reset to 256, the middle,
			// and written back.
			if (val >= maxLevel && maxLevel == 512) {
				ObjectTunnel.setFaderValue(padding, 256, pending);
				val = 256;
			}
			// Slot 0 of the fader gets the value for the current pending state and slot 1 the
			// other one, which the encoder also shows.
			fader.setValueAndUpdate(0, val);
			fader.setValueAndUpdate(1, ObjectTunnel.getFaderValue(padding, !pending));
			fader.setFlipped(pending);
			if (encoder != null) {
				encoder.configure(false, settings.getMaxLevel(), false, false);
				encoder.setFlipMode(pending, (pending ? padding : -1), -1);
				encoder.setValue(ObjectTunnel.getFaderValue(padding, !pending));
			}
		}
		levelMeter.setLevelFrom((int[])null, padding);
		if (show == false) return;
		// Both labels are selected only on the selected channel.
		upperLabel.setSelected((ObjectTunnel.selectedChannel == padding));
		lowerLabel.setSelected(!(ObjectTunnel.selectedChannel != padding));
	}
	
	protected void clearComponents() {
		// Releases every pointer binding, so the next event for any pointer is hit-tested again.
		for (int i = 0; i < pointerComponents.length; i++) {
			pointerComponents[i] = null;
		}
	}
	
	protected void setSelectionMode(int which) {
		// Bit 16 sets interaction mode -1 through getEncoder, which looks the encoder up if
		// needed; other values use the encoder field as it is.
		if ((which & 16) != 0) {
			getEncoder().setInteractionMode(-1);
		} else {
			encoder.setSelectionMode(which);
		}
	}
	
	protected void setDisplayText(int which, String text) {
		// Writes only when the text differs ignoring case; the lower label is left alone in meter
		// mode.
		if (padding > 7) return;
		if (which == 0 && !getDisplayText(0).equalsIgnoreCase(text)) {
			upperLabel.setText(text);
		} else if (which == 1) {
			if (meterMode == false && !getDisplayText(1).equalsIgnoreCase(text))
				lowerLabel.setText(text);
		}
	}

	protected int measureTextWidth(TextView textView, String text) {
		// Sums per-character widths from the label's paint, truncating the running total to an int
		// at each step.
		int ret = 0;
		float[] widths = new float[text.length()];
		textView.getPaint().getTextWidths(text, widths);
		for (int i = 0; i < text.length(); i++) {
			ret = (int)(ret + widths[i]);
		}
		return ret;
	}
	
	/**
	 * Returns the text size, at most maxTextSize, at which label is
	 * no wider than the reference string.
	 * 
	 * @param tv
	 * @param soll reference string
	 * @param label
	 */
	protected float measureTextFit(TextView tv, String soll, String label) {
		// The reference width is measured at the current size. The label then shrinks one unit at
		// a time until it fits or reaches 0, and is reset to maxTextSize before returning.
		// Example: if it first fits at 22 with maxTextSize 24, 22 is returned.
		int preWidth = measureTextWidth(tv, soll);
		float ts = maxTextSize;
		while (ts > 0 && measureTextWidth(tv, label) > preWidth) {
			ts -= 1;
			tv.setTextSize(ts);
		}
		tv.setTextSize(maxTextSize);
		return ts;
	}
	
	/**
	 * A null line becomes seven spaces, matching the seven-character limit in setTitleText.
	 */
	protected void setNamePair(String upper, String lower) {
		setNameText(0, (upper == null ? "       " : upper));
		setNameText(1, (lower == null ? "       " : lower));
	}
	
	protected void setDisplayLines(String upper, String lower) {
		setDisplayLine(0, (upper == null ? "       " : upper));
		setDisplayLine(1, (lower == null ? "       " : lower));
	}
	
	/**
	 * Writes without comparing or publishing, unlike setNameText.
	 */
	protected void setDisplayLine(int which, String text) {
		if (which <= 0)
			upperLabel.setText((text == null ? "       " : text));
		else if (Math.abs(which) == 1)
			lowerLabel.setText((text == null ? "       " : text));
	}
	
	/**
	 * Keeps the text in upperText or lowerText. The label is written and the name shared through
	 * ObjectTunnel.setChannelName only when the text differs ignoring case. In meter mode the
	 * lower line compares against empty, so it is written over the level text.
	 */
	protected void setNameText(int which, String text) {
		if (which <= 0) {
			upperText = (text == null ? "       " : text);
			if (!getDisplayText(0).equalsIgnoreCase(upperText)) {
				upperLabel.setText(upperText);
				ObjectTunnel.setChannelName(0, padding, upperText);
			}
		} else if (Math.abs(which) == 1) {
			lowerText = (text == null ? "       " : text);
			if (!getDisplayText(1).equalsIgnoreCase(lowerText)) {
				lowerLabel.setText(lowerText);
				ObjectTunnel.setChannelName(1, padding, lowerText);
			}
		}
	}
	
	protected void setMeterText(String value) {
		// Skips the write when the text is unchanged ignoring case.
		if (!lowerLabel.getText().toString().equalsIgnoreCase(value)) {
			lowerLabel.setText(value);
		}
	}
	
	public void setMeterValue(int which, int value) {
		// which is unused; value sets color 1 of the meter, and a missing meter is ignored.
		try {
			((LevelMeter)findViewById(ViewIds.ch_levelmeter)).setColor(1, value);
		} catch (Exception e) {
			
		}
	}
	
	protected void resetControls() {
		// Centres the fader, passes 32 to the encoder with the same scale of 10 as
		// updateEncoderPosition, and clears buttons and meter. The first failure, such as a null
		// encoder, skips the rest.
		try {
			fader.setValue(fader.getMaximum() / 2);
			encoder.setMidiValue(32, 10);
			armButton.applyState(0,-1);
			soloButton.applyState(0,-1);
			muteButton.applyState(0,-1);
			selectButton.applyState(0,-1);
			levelMeter.setLevelFrom((int[])null, padding);
		} catch (Exception e) {
			return;
		}
	}
	
	protected void setEditMode(boolean set) {
		editMode = set;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// enabled also gates getLevel, setLevel and, in demo mode, touch handling; disabling
		// clears the meter.
		super.setEnabled(enabled);
		try {
			this.enabled = enabled;
			armButton.setEnabled(enabled);
			soloButton.setEnabled(enabled);
			muteButton.setEnabled(enabled);
			selectButton.setEnabled(enabled);
			if (encoder != null) encoder.setEnabled(enabled);
			fader.setEnabled(enabled);
			if (!enabled) levelMeter.setLevelFrom((int[])null, padding);
		} catch (Exception e) {
			
		}
	}
	
	protected Encoder getEncoder() {
		// Looks the encoder up on first use.
		if (encoder == null) encoder = (Encoder)findViewById(ViewIds.ch_enc);
		return encoder;
	}
	
	@Override
	public void setMIDINode(Element node) {
		// Rebuilds the free-mode mapping from a node's control elements. Each control's id picks a
		// slot from 0 to 6 and sets its bit in mode; ids outside midiMap are skipped. nrpn is
		// preferred over rpn, and rpn over the plain midi bytes. After the loop, slots never named
		// are disabled and the node's title and subtitle go to the labels.
		midiNode = node;
		
		Element current;
		NodeList midiControls = node.getElementsByTagName("control");
		final int MIDI_CONTROLS = midiControls.getLength();
		int mode = 0, layoutIndex, defValue, maxValue, sendMode;
		boolean bool;
		title = "";
		subtitle = "";
		// Alternating state is reset before parsing, so a map without such controls starts from
		// zero values.
		modeFlags = 0;
		fader.setAlternating(0);
		if (encoder != null)
			encoder.setAlternating(0);
		faderValue = encoderValue = 0;
		
		for (int p = 0; p < MIDI_CONTROLS; p++) {
			current = (Element)midiControls.item(p);
			
			layoutIndex = MidiMapIO.getLayoutSize(current, "id");
			
			if (layoutIndex < 0 || layoutIndex > (midiMap.length - 1))
				continue;
			
			mode |= (1 << layoutIndex);
			
			byte[] nrpn = MidiMapIO.getPackedBytesAttribute(current, "nrpn", true);
			byte[] rpn = null;
			byte[] resp = null;
			if (nrpn == null) {
				rpn = MidiMapIO.getPackedBytesAttribute(current, "rpn", true);
			}
			if (nrpn == null && rpn == null) {
				resp = MidiMapIO.getBytesAttribute(current, "midi");
			}
			// curr holds the stored start value; negative results become 0.
			defValue = MidiMapIO.getLayoutSize(current, "curr");
			if (defValue < 0)
				defValue = 0;
			
			boolean applied = nrpn != null || rpn != null || resp != null;
			
			// title is overwritten for each control and used for the encoder text and button
			// titles; the node's own title replaces it after the loop.
			title = current.getAttribute("title");
			
			// configureControl sets up the template and returns the range used below. A plain
			// control change of at least nine bytes takes its maximum from bytes 6 and 8, e.g. 1
			// and 0 give 128; other plain messages default to 127.
			if (nrpn != null) {
				maxValue = configureControl(layoutIndex, false, nrpn);
			} else if (rpn != null) {
				maxValue = configureControl(layoutIndex, true, rpn);
			} else if (resp != null
				&& (resp[0] & 0xF0) == 0xB0 && resp.length >= 9) {
				maxValue = resp[8] | (resp[6] << 7);
				midiMap[layoutIndex][0] = resp;
			} else {
				midiMap[layoutIndex][0] = resp;
				maxValue = 0x7F;
			}
			
			// With the alternating bit set, the start value seeds encoderValue or faderValue.
			if ((modeFlags & 1 << p) != 0) {
				if (p == 0 && encoder != null) {
					encoder.setAlternating(invertedMode ? -1 : 1);
					encoderValue = defValue;
				} else if (p == 6) {
					fader.setAlternating(invertedMode ? -1 : 1);
					faderValue = defValue;
				}
			}
			
			// sendMode is 1 for toggle buttons, else the mode attribute, else 0. Bit 2 is added
			// for program change, and for sysex or system messages whose format value is at most
			// 3.
			if (current.hasAttribute("toggle")) {
				sendMode = MidiMapIO.getBooleanAttribute(current, "toggle") ? 1 : 0;
			} else if (current.hasAttribute("mode")) {
				sendMode = MidiMapIO.getLayoutSize(current, "mode");
			} else {
				sendMode = 0;
			}
			// Sysex templates are parsed into channelState before anything below reads it.
			if (resp != null && (midiMap[layoutIndex][0][0] & 0xFF) == 0xF0) {
				parseMidiTemplate(layoutIndex, midiMap[layoutIndex][0]);
			}
			if (midiMap[layoutIndex][0] != null &&
				((midiMap[layoutIndex][0][0] & 0xF0) == 0xC0 || (midiMap[layoutIndex][0][0] & 0xFF) >= 0xF0
					&& channelState[layoutIndex][2] <= 3)) {
				sendMode |= 0x2;
			}
			switch (layoutIndex) {
			case 0:
				bool = MidiMapIO.getBooleanAttribute(current, "inv");
				// Without an encoder, a fader-only strip maps slot 0 onto the fader; otherwise
				// slot 0 is ignored.
				if (encoder == null) {
					if (faderOnly == false) break;
					if (nrpn != null) {
						// A range of 1 or -1 marks a relative control, which gets no start value.
						relativeMode = Math.abs(maxValue) == 1 ? 1 : 0;
						if (relativeMode == 0) {
							if ((modeFlags & 1) == 0) {
								// Ranges up to 127 with a larger start value use its upper seven
								// bits. Example: 300 shows as 2.
								fader.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
							} else {
								fader.setValue((invertedMode) ? (encoderValue & 0x7F) : (encoderValue >> 7));
							}
						}
					} else if (rpn != null) {
						// A range of -1 disables the fader.
						if (maxValue == -1) {
							fader.setEnabled(false);
							break;
						}
						fader.setMaximum(maxValue);
						if ((modeFlags & 1) == 0) {
							fader.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
						} else {
							fader.setValue((invertedMode) ? (encoderValue & 0x7F) : (encoderValue >> 7));
						}
					} else if (resp != null) {
						// Plain messages take the maximum from the data byte, or from 14 bits for
						// pitch bend.
						if (resp.length == 3) {
							if ((resp[0] & 0xF0) != 0xE0) {
								maxValues[0] = resp[2];
							} else {
								maxValues[0] = resp[2] << 7 | resp[1];
							}
						} else if (resp.length == 2) {
							maxValues[0] = resp[1];
						}
						fader.setInverted(bool);
						fader.setMaximum(maxValue);
						fader.setValue(defValue);
					}
					// Pitch wheel emulation starts the fader at the middle.
					bool = MidiMapIO.getBooleanAttribute(current, "pwe");
					fader.setPitchWheelEmulation(bool);
					if (bool) fader.setValue(fader.getMaximum() / 2);
					break;
				}
				encoder.setEnabled(true);
				if (title != null) {
					encoder.setText(title);
				} else {
					encoder.setText("");
				}
				if (nrpn != null) {
					// A range of 0 disables the encoder; the first configure flag is set only when
					// the range's size exceeds 2.
					if (maxValue == 0) {
						encoder.setEnabled(false);
						break;
					}
					encoder.configure(
							(Math.abs(maxValue) > 2), maxValue, bool, false);
					relativeMode = Math.abs(maxValue) == 1 ? 1 : 0;
					encoder.setMaximum(maxValue);
					if (relativeMode == 0) {
						if ((modeFlags & 1) == 0) {
							encoder.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
						} else {
							encoder.setValue((invertedMode) ? (encoderValue & 0x7F) : (encoderValue >> 7));
						}
					}
				} else if (rpn != null) {
					if (maxValue == -1) {
						encoder.setEnabled(false);
						break;
					}
					encoder.setMaximum(maxValue);
					if ((modeFlags & 1) == 0) {
						encoder.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
					} else {
						encoder.setValue((invertedMode) ? (encoderValue & 0x7F) : (encoderValue >> 7));
					}
				} else if (resp != null) {
					// Parsed sysex templates configure the encoder from their format: the type and
					// layout bits give the range through maxValueFor. The first configure flag is
					// off only for the boolean type 1.
					if ((midiMap[layoutIndex][0][0] & 0xFF) == 0xF0
						&& channelState[layoutIndex][0] > 0) {
						int maxFormat = channelState[layoutIndex][2] & 7;
						final int res = (channelState[layoutIndex][2] & 0x38) >> 3;
						encoder.configure(channelState[layoutIndex][0] == 0 || (maxFormat != 1),
								ControllerChannel.maxValueFor(maxFormat, res), bool, false);
						relativeMode = 0;
						encoder.setValue(defValue);
						break;
					}
					// For two- and three-byte messages maxValues[0] is the last data byte. When
					// that byte is 2 or less the encoder is relative, and relativeValue uses the
					// byte to pick the step encoding.
					if (resp.length == 3) {
						maxValues[0] = resp[2];
					} else if (resp.length == 2) {
						maxValues[0] = resp[1];
					}
					if (resp[resp.length - 1] <= 2) {
						encoder.configure(false, altMode ? 1024 : resp[resp.length - 1], bool, false);
						relativeMode = 1;
					} else {
						encoder.configure(true, altMode ? 1024 : resp[resp.length - 1], bool, false);
						if (resp.length <= 3) {
							encoder.setMaximum(resp[resp.length - 1]);
						} else {
							encoder.setMaximum(maxValue);
						}
						relativeMode = 0;
						encoder.setValue(defValue);
					}
				} else {
					encoder.setEnabled(false);
				}
				try {
					// midi_in bytes go into slot 1 of the same entry.
					byte[] in = MidiMapIO.getBytesAttribute(current, "midi_in");
					if (in != null) {
						midiMap[layoutIndex][1] = in;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// The encoder switch takes its on value from the last data byte.
				if (midiMap[layoutIndex][0] != null) {
					if (midiMap[layoutIndex][0].length == 3) {
						maxValues[1] = midiMap[layoutIndex][0][2];
					} else if (midiMap[layoutIndex][0].length == 2) {
						maxValues[1] = midiMap[layoutIndex][0][1];
					}
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				// Buttons take the control title or the default label. A button is enabled only
				// when a mapping was found and lit when the start value is positive. Parsed sysex
				// templates use send mode 2.
				Button button = getButtonAt(layoutIndex);
				button.setTitle(title != null && title.length() > 0 ? title : labels[layoutIndex]);
				getButtonAt(layoutIndex).setEnabled(applied);
				getButtonAt(layoutIndex).setSendMode(sendMode);
				getButtonAt(layoutIndex).applyState(defValue > 0 ? 1 : 0,-1);
				if (midiMap[layoutIndex][0] != null) {
					if ((midiMap[layoutIndex][0][0] & 0xFF) == 0xF0) {
						if (channelState[layoutIndex][0] > 0) getButtonAt(layoutIndex).setSendMode(2);
					} else if (midiMap[layoutIndex][0].length == 3) {
						maxValues[layoutIndex] = midiMap[layoutIndex][0][2];
					} else if (midiMap[layoutIndex][0].length == 2) {
						maxValues[layoutIndex] = midiMap[layoutIndex][0][1];
					}
				}
				break;
			case 6:
				// A fader-only strip already used slot 0 for its fader.
				if (encoder == null && faderOnly) break;
				fader.setEnabled(true);
				if (nrpn != null) {
					if (maxValue == 0) {
						fader.setEnabled(false);
						break;
					}
					fader.setMaximum(maxValue);					
					fader.setInverted(MidiMapIO.getBooleanAttribute(current, "inv"));
					if ((modeFlags & 64) == 0) {
						fader.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
					} else {
						fader.setValue((invertedMode) ? (faderValue & 0x7F) : (faderValue >> 7));
					}
				} else if (rpn != null) {
					if (maxValue == 0) {
						fader.setEnabled(false);
						break;
					}
					fader.setMaximum(maxValue);					
					fader.setInverted(MidiMapIO.getBooleanAttribute(current, "inv"));
					if ((modeFlags & 64) == 0) {
						fader.setValue((maxValue <= 127 && defValue > 127) ? (defValue >> 7) : defValue);
					} else {
						fader.setValue((invertedMode) ? (faderValue & 0x7F) : (faderValue >> 7));
					}
				} else if (resp != null) {
					fader.setInverted(MidiMapIO.getBooleanAttribute(current, "inv"));
					// Plain fader messages take their maximum from the template. Notes use the
					// data byte, program and pressure the first data byte, pitch bend its 14-bit
					// value (1024 in altMode), sysex its format range, and others bytes 6 and 8 or
					// the last byte. Example: pitch bend bytes 127 and 127 give 16383.
					switch (midiMap[6][0][0] & 0xF0) {
					case 0x80:
					case 0x90:
						fader.setMaximum(midiMap[6][0][2]);
						break;
					case 0xC0:
					case 0xD0:
						fader.setMaximum(midiMap[6][0][1]);
						break;
					case 0xE0:
						if (altMode) {
							fader.setMaximum(1024);
						} else {
							fader.setMaximum((midiMap[6][0][2] << 7) | midiMap[6][0][1]);
						}
						break;
					case 0xF0:
						if ((channelState[6][0] > 0))
							fader.setMaximum(defaultMaxValue((channelState[6][2] & 0x38) >> 3));
						break;
					default:
						if (midiMap[6][0].length >= 9) {
							fader.setMaximum((midiMap[6][0][6] << 7) | midiMap[6][0][8]);
						} else {
							fader.setMaximum(midiMap[6][0][midiMap[6][0].length - 1]);
						}
						break;
					}
					bool = MidiMapIO.getBooleanAttribute(current, "pwe");
					fader.setPitchWheelEmulation(bool);
					fader.setValue(bool ? fader.getMaximum() / 2 : defValue);
				} else {
					fader.setEnabled(false);
				}
				break;
			}
		}
		// Controls not named in the map are disabled; the encoder is disabled only when neither
		// slot 0 nor slot 1 is mapped.
		for (int p = 0; p < 7; p++) {
			if ((mode & 1 << p) == 0) {
				switch (p) {
				case 0:
				case 1:
					/* disable the encoder if neither of its controls is mapped */
					if (encoder != null && (mode & 3) == 0) encoder.setEnabled(false);
					break;
				case 2:
					armButton.setEnabled(false);
					break;
				case 3:
					soloButton.setEnabled(false);
					break;
				case 4:
					muteButton.setEnabled(false);
					break;
				case 5:
					selectButton.setEnabled(false);
					break;
				case 6:
					fader.setEnabled(false);
					break;
				}
			}
		}
		
		title = node.getAttribute("title");
		subtitle = node.getAttribute("subtitle");

		boolean empty = true;
		
		if (title != null && title.length() > 0) {
			setNameText(0, title);
			empty = false;
		}
		if (subtitle != null && subtitle.length() > 0) {
			setNameText(1, subtitle);
			empty = false;
		}
		
		// hasNoTitle turns on the parameter and value readouts in sendMidiValue.
		hasNoTitle = empty || (title == null || title.length() == 0) && (subtitle == null || subtitle.length() == 0);
	}
	
	/**
	 * Lights or clears the buttons whose bits are set in offset (1 arm, 2 solo, 4 mute, 8 select)
	 * and selects the encoder for bit 0x10; ignored in free mode.
	 */
	public void setHighlighted(boolean on) {
		try {
			if (active)
				return;
			
			if ((offset & 0x1) != 0)
				armButton.applyState(on ? 1 : 0,-1);
			
			if ((offset & 0x2) != 0)
				soloButton.applyState(on ? 1 : 0,-1);
			
			if ((offset & 0x4) != 0)
				muteButton.applyState(on ? 1 : 0,-1);
			
			if ((offset & 0x8) != 0)
				selectButton.applyState(on ? 1 : 0,-1);
			
			if ((offset & 0x10) != 0) {
				encoder.setSelectionMode(on ? 2 : 0);
			}
		} catch (Exception e) {
		}
	}
	
	protected void setTitleText(int which, String text) {
		try {
			// Titles are cut to seven characters and stored in both the node attribute and the
			// field, and the readouts are cleared. Failures, such as having no node, are ignored.
			if (text.length() > 7) {
				text = text.substring(0, 7);
			}
			if (which == 0) {
				((Element) midiNode).setAttribute("title", (title = text));
			} else if (which == 1) {
				((Element) midiNode).setAttribute("subtitle", (subtitle = text));
			}
			displayTitle = displayValue = null;

			if (title != null && title.length() > 0) {
				setNameText(0, title);
			}
			if (subtitle != null && subtitle.length() > 0) {
				setNameText(1, subtitle);
			}
		} catch (Exception e) {}
	}
	
	/*
	 * Tracks the pressed state flags of the strip (on == 2: pressed)
	 * and shows the new state on the matching button.
	 */
	protected void setButtonHeld(int state, int on) {
		// montageID is the channel's bit, e.g. 8 for channel 3. A press (on 2) sets the state bit
		// in offset and tells the surface when it is the first held bit. Any other on clears the
		// bit and tells the surface when no bits remain.
		int montageID = 1 << padding;
		if (on == 2) {
			if (offset == 0) {
				offset |= state;
				surface.setPressed(montageID, true, -1);
			}
			offset |= state;
			return;
		}
		if (offset != 0 && (offset &= ~state) == 0) {
			surface.setPressed(montageID, false, -1);
		}
		offset &= (~state);
		// Release values are shown on the button only in controller mode. Arm and select with a
		// soft-key mode only record the held flag, and bit 0x80 colors the select button only when
		// its mode is 35.
		if (active) return;
		TitledButton button = null;
		switch (state) {
		case 1:
			button = (TitledButton) armButton;
			armHeld = on > 0;
			if ((buttonModes[0] & 0x0F) > 0) return;
			break;
		case 2:
			button = (TitledButton) soloButton;
			break;
		case 4:
			button = (TitledButton) muteButton;
			break;
		case 8:
			button = (TitledButton) selectButton;
			selectHeld = on > 0;
			if ((buttonModes[3] & 0x0F) > 0) return;
			break;
		case 0x80:
			if (buttonModes[3] == 35) {
				selectButton.applyState(on, ObjectTunnel.getColors()[6]);
			}
			break;
		default: return;
		}
		if (button == null) return;
		button.applyState(on,-1);
	}
	
	protected void setEncoderCapture(boolean appeared, int montageID) {
		if (active) return;
		try {
			encoder.setCaptureMode(0, appeared);
		} catch (Exception e) {}
	}
	
	/**
	 * Uses the midiMap slot numbers 2 to 5; other values return null.
	 */
	protected Button getButtonAt(int which) {
		switch (which) {
		case 2: return armButton;
		case 3: return soloButton;
		case 4: return muteButton;
		case 5: return selectButton;
		}
		return null;
	}
	
	protected int getButtonValue(int which) {
		// Index 0 to 3 as in buttonModes; -1 outside that range.
		if (which >= 0 && which <= 3) {
			return buttonModes[which];
		}
		return -1;
	}
	
	protected void setButtonState(int which, int what) {
		if (which <0 || which > 3) {
			return;
		}
		// The mode is stored even in free mode and applied on the next switch to controller mode.
		buttonModes[which] = what;
		if (active) return;
		boolean isMixer = (this instanceof MixerChannel);
		if (which == 0) {
			armButton.setButtonMode(what);
			armButton.setTitle((what & 0x0F) == 0 ? (isMixer ? "A" : "ARM") : ControlSurface.SOFT_KEY_LABELS[what & 0x0F].toUpperCase());
			if (what == 0) {
				if (armHeld) armButton.applyState(1,-1);
			}
		} else if (which == 1) {
			soloButton.setButtonMode(what);
			soloButton.setTitle((what & 0x0F) == 0 ? (isMixer ? "S" : "SOLO") : ControlSurface.SOFT_KEY_LABELS[what & 0x0F].toUpperCase());
		} else if (which == 2) {
			muteButton.setButtonMode(what);
			muteButton.setTitle((what & 0x0F) == 0 ? (isMixer ? "M" : "MUTE") : ControlSurface.SOFT_KEY_LABELS[what & 0x0F].toUpperCase());
		} else if (which == 3) {
			selectButton.setButtonMode(what);
			String label = (what & 0x0F) == 0 ? (isMixer ? "E" : "EDIT") : ControlSurface.SOFT_KEY_LABELS[what & 0x0F].toUpperCase();
			// A LOCATOR soft key shows the 1-based channel, e.g. LOC.3 on channel 2.
			label = label.equals("LOCATOR") ? ("LOC." + (padding + 1)) : label;
			selectButton.setTitle(label);
			if ((what & 0x0F) == 0) {
				if (selectHeld) selectButton.applyState(1,-1);
			}
		}
	}
	
	protected void bindController(DawProfile surfaceProfile, DawcDevice midiDevice) {
		// Keeps the profile for the listener callbacks and applies its fader flag, the device
		// range and the meter caps. Channel 8 with fader flag 3 gets a disabled fader at 0.
		profile = surfaceProfile;
		try {
			fader.setFlag(profile.getFaderFlag(), profile.isFaderFlagOn());
			if (settings != null) {
				fader.setMaximum(settings.getMaxLevel());
				if (encoder != null) {
					encoder.setMaximum(settings.getMaxLevel());
				}
			}
			if (padding == 8 && profile.getFaderFlag() == 3) {
				fader.setValue(0);
				fader.setEnabled(false);
			}
			levelMeter.setCaps(profile.hasFeature(2) ? 32 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setPressedFlag(int state, boolean pressed) {
		// Uses the same offset bookkeeping as setButtonHeld, but passes the state bit to the
		// surface and updates no button.
		int montageID = 1 << padding;
		if (pressed) {
			if (offset == 0) {
				offset |= state;
				surface.setPressed(montageID, true, state);
			}
			offset |= state;
			return;
		}
		if (offset != 0 && (offset &= ~state) == 0) {
			surface.setPressed(montageID, false, state);
		}
		offset &= (~state);
	}
	
	/*
	 * Removes the stored current values from the MIDI node.
	 */
	protected void clearCurrentValues() {
		// Removes curr from each control, so a later setMIDINode no longer finds stored start
		// values.
		Node node = midiNode;
		if (node == null) return;
		try {
			NodeList midiControls = ((Element) node).getElementsByTagName("control");
			for (int i = 0; i < midiControls.getLength(); i++) {
				((Element) midiControls.item(i)).removeAttribute("curr");
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean onPair(int id, int value) {
		// Button listeners land here; the work is done by handleButton.
		return handleButton(id, value);
	}
	
	/**
	 * Routes one pointer of a touch event to the component under it.
	 */
	boolean handlePointer(MotionEvent ev, int idx) {		
		// idx is the pointer's index in the event and id its stable id, which indexes
		// pointerComponents. In demo mode a disabled strip refuses touches and shows a notice on
		// the first down.
		boolean dispatched = false;
		int id = ev.getPointerId(idx);
		if (ObjectTunnel.isFree && !enabled) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				Toast.makeText(getContext(), "Demo mode - Channel temporarily disabled", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// A pointer that is already owned keeps going to its component; up or edge events release
		// it.
		if (pointerComponents[id] != null) {
			int act = ev.getAction() & MotionEvent.ACTION_MASK;
			if (TouchUtils.isPointerUp(ev, idx)
					|| ev.getEdgeFlags() != 0) {
				int pId = (act & MotionEvent.ACTION_POINTER_UP)
							== MotionEvent.ACTION_POINTER_UP ?
								ev.getAction()
								>> MotionEvent.ACTION_POINTER_ID_SHIFT
								& 0xFF
								: -1;
				// A pointer-up for a different index leaves this binding in place and reports the
				// event as handled.
				if (pId >= 0 && pId != idx) {
					// another pointer went up
					return true;
				}
				// send up and release the pointer
				pointerComponents[id].accept(ev, idx);
				pointerComponents[id] = null;
			} else {
				// move: pass on to the component holding the pointer
				pointerComponents[id].accept(ev, idx);
			}
			dispatched = true;
			return dispatched;
		}
		
		// New pointers are hit-tested. Faders, encoders and the level meter take ownership at
		// once, buttons only on a down.
		View target = findComponentAt(ev.getX(idx), ev.getY(idx));
		if (target == null) {
			return dispatched;
		}
		if (target instanceof Fader) {
			pointerComponents[id] = (Fader)target;
			((Fader)target).setPointerID(id);
			dispatched = ((Fader)target).accept(ev, idx);
		} else if (target instanceof Encoder) {
			pointerComponents[id] = (Encoder)target;
			dispatched = ((Encoder)target).accept(ev, idx);
		} else if (target instanceof TitledButton) {
			int act = ev.getAction() & MotionEvent.ACTION_MASK;
			
			// Buttons ignore moves and get only down and up events; an up is delivered without
			// taking ownership.
			if (act == MotionEvent.ACTION_MOVE)
				return dispatched;
			else if (act == MotionEvent.ACTION_UP
					|| (act > MotionEvent.ACTION_MOVE
							&& (act
								& MotionEvent.ACTION_POINTER_UP)
									== MotionEvent.ACTION_POINTER_UP)) {
				dispatched = true;
				act = 0;
			} else if (act == MotionEvent.ACTION_DOWN
					|| (act > MotionEvent.ACTION_MOVE
						&& (act
							& MotionEvent.ACTION_POINTER_DOWN)
								== MotionEvent.ACTION_POINTER_DOWN)) {
				act = 1;
				dispatched = true;
			}
			if (dispatched) {
				if (act == 1)
					pointerComponents[id] = (TitledButton)target;
				((TitledButton)target).accept(ev, idx);
			}
		} else if (target instanceof TextView) {
			// Label touches go to a tablet surface with the label id and whether this is a down.
			if (this.surface instanceof TabletView) {
				dispatched = ((TabletView)this.surface).handleTouch(target.getId(), ev, idx, TouchUtils.isPointerDown(ev, idx));
			}
		} else if (target instanceof LevelMeter && layoutDone) {
			// touches on the level meter drive the fader
			pointerComponents[id] = fader;
			fader.setPointerID(id);
			dispatched = fader.accept(ev, idx);
		}
		return dispatched;
	}
	
	/**
	 * Finds the component at a screen position.
	 * 
	 * @return the view at the given position or null on miss
	 */
	protected View findComponentAt(float x, float y) {
		// Checks buttons, fader, encoder, labels and level meter, in that order, against screen
		// bounds with inclusive edges, and the first hit wins. Buttons, fader and encoder are also
		// attached to the surface for this channel; labels and meter are not.
		View comp;
		for (int i = 0; i < buttonIds.length; i++) {
			comp = findViewById(buttonIds[i]);
			if (comp == null || comp.getVisibility() == View.GONE) {
				continue;
			}
			// location is a shared array reused by every check.
			comp.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + comp.getWidth())) {
				continue;
			}
			if (y < location[1] || y > (location[1] + comp.getHeight())) {
				continue;
			}
			surface.attachTouchComponent(padding, (MultitouchComponent)comp);
			return comp;
		}
		if (fader == null) fader = (Fader)findViewById(ViewIds.ch_slider);
		if (fader != null && fader.getVisibility() == View.VISIBLE) {
			fader.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + fader.getWidth())) {
			} else {
				if (y < location[1] || y > (location[1] + fader.getHeight())) {
				} else {
					surface.attachTouchComponent(padding, fader);
					return fader;
				}
			}
		}
		if (encoder == null) encoder = (Encoder)findViewById(ViewIds.ch_enc);
		if (encoder != null && encoder.getVisibility() == View.VISIBLE) {
			encoder.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + encoder.getWidth())) {
			} else {
				if (y < location[1] || y > (location[1] + encoder.getHeight())) {
				
				} else {
					surface.attachTouchComponent(padding, encoder);
					return encoder;
				}
			}
		}
		if (upperLabel == null) {
			upperLabel = (TextView)findViewById(ViewIds.ch_text_upper);
		}
		if (upperLabel != null && upperLabel.getVisibility() == View.VISIBLE) {
			upperLabel.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + upperLabel.getWidth())) {
			} else {
				if (y < location[1] || y > (location[1] + upperLabel.getHeight())) {
				} else {
					return upperLabel;
				}
			}
		}
		if (lowerLabel == null) {
			lowerLabel = (TextView)findViewById(ViewIds.ch_text_lower);
		}
		if (lowerLabel != null && lowerLabel.getVisibility() == View.VISIBLE) {
			lowerLabel.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + lowerLabel.getWidth())) {
			} else {
				if (y < location[1] || y > (location[1] + lowerLabel.getHeight())) {
				} else {
					return lowerLabel;
				}
			}
		}
		
		if (levelMeter == null) {
			levelMeter = (LevelMeter)findViewById(ViewIds.ch_levelmeter);
		}
		if (levelMeter != null && levelMeter.getVisibility() == View.VISIBLE) {
			levelMeter.getLocationOnScreen(location);
			if (x < location[0] || x > (location[0] + levelMeter.getWidth())) {
			} else {
				if (y < location[1] || y > (location[1] + levelMeter.getHeight())) {
				} else {
					return levelMeter;
				}
			}
		}
		
		return null;
	}
	
	protected void bindChannel(ControlSurface controlSurface, int channel) {
		// Stores the surface, device and channel number, then wires listeners to the fader,
		// encoder and buttons. Each block has its own try, so a failure skips only the rest of
		// that block.
		this.surface = controlSurface;
		settings = this.surface.getMidiDevice();
		padding = channel;
		try {
			if (fader == null) {
				fader = (Fader)findViewById(ViewIds.ch_slider);
			}
			try {
				fader.setMaximum(settings.getMaxLevel());
			} catch (Exception e) {}
			try {
				fader.setFlag(1, this instanceof MixerChannel);
				fader.setOutsideMoveable(true);
				fader.setSwipeable(!(this instanceof MixerChannel));
				// Fader callbacks: setColor carries value changes, setPressed touch changes and
				// setValue gestures.
				fader.setChangeListener(new ChangeListener() {
					@Override
					public void setColor(int value) {
						try {
							if (settings == null) {
								getController();
							}
							// A value change counts as a touch, so updateFaderValue drops device
							// values while the finger moves.
							faderDown = true;
							// While calibrating, the position is reported to the surface as a
							// fraction of the maximum.
							if (surface.calibrating) {
								surface.setFaderPosition((float) value / fader.getMaximum());
							}
							if (active) {
								sendMidiValue(6, value);
								return;
							}
							settings.setFaderLevel(padding, value);
							// In pending state the encoder follows the fader unless the profile
							// has feature 256.
							if (pending && !profile.hasFeature(256)) {
								encoder.setValueInternal(1, value, false);
							}
							surface.onFaderChange(padding, value);
						} catch (Exception e) {}
					}

					@Override
					public void setPressed(boolean down, int flags) {
						try {
							if (settings == null) {
								getController();
							}
							faderDown = down;
							surface.onFaderTouch(padding, down, flags);
							if (active) {
								return;
							}
							// touchMode 1 adds bit 0x100 to the flags for the profile. On a down
							// it also pulses the select state for 20 ms before touch is reported
							// as state bit 32.
							int touchFlags = touchMode == 1 ? flags | 0x100 : flags;
							if (profile.handleToggle(padding, down, touchFlags)) {
								return;
							}
							if (touchMode == 1 && down) {
								// select the channel on touch
								settings.setChannelState(padding, 8, 1);
								try {
									Thread.sleep(20);
								} catch (Exception e) {}
								settings.setChannelState(padding, 8, 0);
							}
							settings.setChannelState(padding, 32, down ? 1 : 0);
						} catch (NullPointerException e) {}
					}

					@Override
					public void setValue(int action, int value) {
						if (settings == null) {
							getController();
						}
						faderDown = false;
						if (action == 64) {
							surface.onFaderGesture(value);
						}
						if (active) {
							return;
						}
						// touchMode 2 turns action 16 into a select pulse unless the profile
						// handles it.
						if (action == 16 && touchMode == 2) {
							if (profile.handleRange(padding, action, touchMode)) {
								return;
							}
							settings.setChannelState(padding, 8, 1);
							try {
								Thread.sleep(20);
							} catch (Exception e) {}
							settings.setChannelState(padding, 8, 0);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				DeviceUtils.logIfVerbose(1, fader + " " + settings);
			}
			if (encoder == null) {
				encoder = (Encoder)findViewById(ViewIds.ch_enc);
			}
			encoder.setID(padding, -1);
			try {
				encoderVelocity = surface.getIntPref("enc_velocity", 0);
				if (surface.getIntPref("enc_iam", 0) < 2) {
					encoder.setInteractionMode(surface.getIntPref("enc_iam", 0) * 2);
				}
				encoder.setMaximum(settings.getMaxLevel());
			} catch (NullPointerException e) {}
			encoder.setFeature(1, surface.getBoolPref("dynEncRes", true));
			encoder.setCaptureMode(0, true);
			encoder.setFlag(1, false);
			// Encoder callbacks: setColor carries turns, setPressed pushes and speed, and setValue
			// clicks.
			encoder.setChangeListener(new ChangeListener() {
				@Override
				public void setColor(int value) {
					try {
						if (settings == null) {
							getController();
						}
						if (active) {
							// In free mode, absolute encoders send the value and relative ones a
							// step encoded by relativeValue.
							if (relativeMode == 0) {
								sendMidiValue(0, value);
							} else {
								sendMidiValue(0, relativeValue(maxValues[0], value));
							}
							return;
						}
						if (profile != null && profile.onEncoderChange(encoder.getID(), value)) {
							return;
						}
						// Controller mode multiplies steps by velocity; then speed 2 halves them
						// and higher speeds cut them to one step. Example: velocity 2, speed 2 and
						// a step of 3 give 12, then 6. Velocity 1, speed 3 and -2 give -1.
						if (encoderVelocity == 1) {
							value *= 2;
						} else if (encoderVelocity == 2) {
							value *= 4;
						} else if (encoderVelocity == 3) {
							value *= 8;
						}
						if (encoderVelocity >= 1 && encoderSpeed > 1) {
							if (encoderSpeed == 2) {
								value /= 2;
							} else if (value < 0) {
								value = -1;
							} else {
								value = 1;
							}
						}
						settings.sendRequest(encoder.getID(), value);
					} catch (NullPointerException e) {}
				}

				@Override
				public void setPressed(boolean down, int flags) {
					try {
						if (active) {
							return;
						}
						if (settings == null) {
							getController();
						}
						// Flags with bit 0x10 only report a speed in their low nibble; releasing
						// resets the speed.
						if ((flags & 0x10) != 0) {
							encoderSpeed = flags & 0xF;
							return;
						}
						if (!down) {
							encoderSpeed = 0;
						}
						if (profile != null && profile.handleSwitch(encoder.getID(), down, flags)) {
							return;
						}
						// A push with flags 2 clears the selection and pulses state 16 for 10 ms.
						if (down && flags == 2) {
							encoder.setSelectionMode(0);
							settings.setChannelState(encoder.getID(), 16, 1);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {}
							settings.setChannelState(encoder.getID(), 16, 0);
						}
					} catch (Exception e) {}
				}

				@Override
				public void setValue(int action, int value) {
					try {
						// Action 16 is a click; in free mode it toggles the encoder switch between
						// its maximum and 0.
						if (action == 16) {
							setPressedFlag(16, true);
							if (active) {
								encoderSwitch = !encoderSwitch;
								sendMidiValue(1, encoderSwitch ? maxValues[1] : 0);
								return;
							}
							if (settings == null) {
								getController();
							}
							settings.setChannelState(encoder.getID(), 16, 1);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {}
							settings.setChannelState(encoder.getID(), 16, 0);
						} else if (action == 8) {
							DeviceUtils.logIfVerbose(4, padding + " longClicked");
						}
					} catch (Exception e) {}
				}
			});
			// The buttons report presses through onPair.
			if (selectButton == null) {
				editButton = selectButton = (TitledButton)findViewById(ViewIds.ch_select);
			}
			selectButton.setListener((IntPairListener) this);
			selectButton.setParentID(padding);
			if (armButton == null) {
				armButton = (TitledButton)findViewById(ViewIds.ch_arm);
			}
			armButton.setListener((IntPairListener) this);
			armButton.setParentID(padding);
			if (soloButton == null) {
				soloButton = (TitledButton)findViewById(ViewIds.ch_solo);
			}
			soloButton.setListener((IntPairListener) this);
			soloButton.setParentID(padding);
			soloButton.applyState((ObjectTunnel.channelFlags[padding] & 2) == 0 ? 0 : 1, -1);
			if (muteButton == null) {
				muteButton = (TitledButton)findViewById(ViewIds.ch_mute);
			}
			muteButton.setListener((IntPairListener) this);
			muteButton.setParentID(padding);
			levelMeter = (TabletLevelMeter)findViewById(ViewIds.ch_levelmeter);
			// Demo limits follow the free flag at bind time.
			demoLimited = ObjectTunnel.isFree;
		} catch (Exception e) {}
		try {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			float density = displayMetrics.density;
			// With intro flag 0x20 the meter and, in landscape, the encoder get tighter margins;
			// -2 and -1 are the wrap-content and match-parent sizes.
			if ((ObjectTunnel.getInstance().introFlags & 0x20) != 0) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) levelMeter.getLayoutParams();
				int margin = (int)(3.0f * density);
				layoutParams.setMargins((int)(density * 1.0f), 0, margin, 0);
				levelMeter.setLayoutParams(layoutParams);
				if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
					LinearLayout.LayoutParams encoderParams = (LinearLayout.LayoutParams) encoder.getLayoutParams();
					encoderParams.width = -2;
					encoderParams.height = -1;
					int side = (int)(density * 1.5f);
					encoderParams.setMargins(side, margin, side, margin);
				}
			}
		} catch (Exception e) {}
		try {
			// put the channel number into the status bytes
			for (int i = 0; i < midiMap.length; i++) {
				// The OR keeps the message type, so the low nibble of each template's status byte
				// needs to be 0 here; e.g. 0xB0 on channel 3 becomes 0xB3. A null template ends
				// the loop through the caught exception.
				midiMap[i][0][0] |= padding;
			}
		} catch (Exception e) {}
		try {
			upperLabel = (TextView)findViewById(ViewIds.ch_text_upper);
			lowerLabel = (TextView)findViewById(ViewIds.ch_text_lower);
			spreaderLabel = (TextView)findViewById(ViewIds.ch_text_spreader);
			// updateTextSizes needs the labels looked up first.
			updateTextSizes();
		} catch (Exception e) {}
		try {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Wide low-density screens get extra padding around the buttons and the meter.
			if (displayMetrics.widthPixels >= 1900 && displayMetrics.density <= 1.0f) {
				findViewById(ViewIds.channelButtons).setPadding(4, 2, 4, 0);
				findViewById(ViewIds.meterAndFader).setPadding(4, 3, 9, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Mixer channels skip the rest. Every layout fetches the views again and rebuilds
		// buttonIds, which findComponentAt needs; layoutDone lets level-meter touches drive the
		// fader.
		super.onLayout(changed, l, t, r, b);
		
		if (this instanceof MixerChannel) return;
		
		layoutDone = true;
		
		buttonIds = DeviceUtils.getChildIdsByClass(this, "de.rennotro.android.widget.TitledButton");
		
		fader = (Fader)findViewById(ViewIds.ch_slider);
		encoder = (Encoder)findViewById(ViewIds.ch_enc);
		editButton = selectButton = (TitledButton)findViewById(ViewIds.ch_select);
		armButton = (TitledButton)findViewById(ViewIds.ch_arm);
		soloButton = (TitledButton)findViewById(ViewIds.ch_solo);
		muteButton = (TitledButton)findViewById(ViewIds.ch_mute);
		upperLabel = (TextView)findViewById(ViewIds.ch_text_upper);
		lowerLabel = (TextView)findViewById(ViewIds.ch_text_lower);
	}
	
	protected int getLevel() {
		// A disabled strip or a missing meter reports 0.
		if (!enabled) return 0;
		try {
			return levelMeter.getLevel();
		} catch (Exception e) {
			return 0;
		}
	}

	protected void setLevel(int level) {
		// In meter mode the level picks a text from ScaleTables.levelLabels; levels past its end
		// are ignored.
		if (!enabled) return;
		if (meterMode) {
			if (level < ScaleTables.levelLabels.length) {
				setMeterText(ScaleTables.levelLabels[level]);
			}
		} else {
			try {
				levelMeter.setLevel(level);
		} catch (Exception e) {}}
	}

	protected void setLevel(int[] level) {
		// Per-channel levels indexed by channel number; ignored in free mode. In meter mode a null
		// array passes empty text to setDisplayText.
		if (active || !enabled) return;
		if (meterMode) {
			if (level == null) {
				setDisplayText(1, "");
			} else {
				if (level[padding] < ScaleTables.levelLabels.length) {
					setMeterText(ScaleTables.levelLabels[level[padding]]);
				}
			}
		} else {
			try {
				levelMeter.setLevelFrom(level, padding);
		} catch (Exception e) {}}
	}
	
	/*
	 * Encodes a relative encoder step for the given mode, or returns
	 * the maximum for positive steps in other modes.
	 */
	protected int relativeValue(int max, int value) {
		// max 0 gives 1 for steps of 0 or below and 65 otherwise, and max 1 gives 63 or 65 the
		// same way. max 2 gives 127 for positive steps and 1 otherwise. Any other max sends max
		// for positive steps and 0 otherwise. Example: max 1 and a step of -3 give 63.
		if (max == 0) {
			return value <= 0 ? 1 : 65;
		}
		if (max == 1) {
			return value <= 0 ? 63 : 65;
		}
		if (max == 2) {
			return value > 0 ? 127 : 1;
		}
		return value <= 0 ? 0 : max;
	}
	
	void sendBytes(byte[] bytes) {
		try {
			// After the first NetworkOnMainThreadException every later message goes through
			// sendInBackground; the message whose send threw is not sent again.
			if (networkBlocked) {
				device.sendInBackground(bytes);
			} else {
				device.send(bytes);
			}
		} catch (NetworkOnMainThreadException e) {
			networkBlocked = true;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
