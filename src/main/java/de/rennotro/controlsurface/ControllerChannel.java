/*
 * Models one channel strip of an on-screen MIDI control surface: an optional encoder, a fader, a
 * level meter and arm/solo/mute/edit buttons inside a LinearLayout. Incoming messages go either
 * through handleMidi or through findChannelIndex followed by updateFromMessage. Both match the
 * message against midiMap and push the decoded value into the matching widget. Parameter-number
 * values arrive through dispatchValue or applyValue instead. configureControl and
 * parseMidiTemplate rewrite midiMap rows and fill modeFlags, channelState and maxValues, which the
 * decoding methods then read, while current values and titles are stored as attributes on the XML
 * element held in midiNode.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DawcDevice;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.nmj.MidiOutput;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControllerChannel extends LinearLayout {
	
	public Encoder encoder;
	public Fader fader;
	public LevelMeter levelMeter;
	public Button armButton, soloButton, muteButton, editButton;
	public Button[] buttons;
	
	protected DawcDevice 	settings;
	protected DawProfile 			channelInfo;
	protected MidiOutput	device;
	protected Node 		midiNode;
	public boolean active, pending, invertedMode, highRes, faderOnly, faderDown;
	public int padding, spare, offset, rowIndex;
	/**
	 * Bit idx of modeFlags is set by configureControl when slot idx runs in split mode (bit 0x01
	 * for the encoder, 0x40 for the fader); encoderValue and faderValue then hold a combined value
	 * whose high and low 7-bit halves arrive separately.
	 */
	public int modeFlags, encoderValue, faderValue;
	/**
	 * Reused as the out-array for getLocationOnScreen, so hitTest allocates nothing per call.
	 */
	protected int[] location = new int[2];
	
	protected final String[] labels = new String[]{"", "", "ARM", "SOLO", "MUTE", "EDIT"};
	/**
	 * Indexed by slot: 0 encoder, 1 ignored by every switch, 2-5 arm/solo/mute/edit, 6 fader. Row
	 * [idx][0] is the primary template (status byte, then number byte, then a value), and [idx][1]
	 * is an optional secondary template, a single 0 when unused.
	 */
	public byte[][][] midiMap = new byte[][][]{
			{{(byte)0xB0, 0x02, 127}, 		{0}}, 						// encoder
			{{(byte)0x90, 0x20, 127}, 		{0}},
			{{(byte)0x90, 0x21, 127}, 		{0}}, 						// arm
			{{(byte)0x90, 0x22, 127}, 		{0}}, 						// solo
			{{(byte)0x90, 0x23, 127}, 		{0}}, 						// mute
			{{(byte)0x90, 0x24, 127}, 		{0}}, 						// edit
			{{(byte)0xB0, 0x07, 127}, 					{0}}		// fader
	};
	
	public byte[] buffer = new byte[3];
	public int[] maxValues = new int[]{127, 127, 127, 127, 127, 127, 127};
	/**
	 * Per slot, filled only by parseMidiTemplate: [0] is the found flag, [1] the byte offset of
	 * the value marker, [2] the marker with its top bit cleared.
	 */
	public byte[][] channelState = new byte[7][4];	
	public boolean initialized = true;
	protected Context context;
	
	public ControllerChannel(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns the visible child view laid over the given screen coordinates, or null.
	 */
	public View hitTest(float x, float y) {
		// Checks run in a fixed order (encoder, fader, buttons, then the two MixerChannel text
		// views), and the first view whose screen rectangle contains the point wins.
		if(encoder != null && encoder.getVisibility() == VISIBLE) {
			encoder.getLocationOnScreen(location);
			if(x >= location[0] && x <= location[0] + encoder.getWidth() && y >= location[1] && y <= location[1] + encoder.getHeight())
				return encoder;
		}
		
		if(fader != null && fader.getVisibility() == VISIBLE) {
			fader.getLocationOnScreen(location);
			if(x >= location[0] && x <= location[0] + fader.getWidth() && y >= location[1] && y <= location[1] + fader.getHeight())
				return fader;
		}
		
		for(int i = 0; i < buttons.length; i++) {
			buttons[i].getLocationOnScreen(location);
			if(x >= location[0] && x <= location[0] + buttons[i].getWidth() && y >= location[1] && y <= location[1] + buttons[i].getHeight())
				if(buttons[i].getVisibility() == VISIBLE) return buttons[i];
		}
		
		if(this instanceof MixerChannel) {
			TextView tx = (TextView)findViewById(ViewIds.ch_text_upper);
			tx.getLocationOnScreen(location);
			if(x >= location[0] && x <= location[0] + tx.getWidth() && y >= location[1] && y <= location[1] + tx.getHeight())
				return tx;
			TextView tx1 = (TextView)findViewById(ViewIds.ch_text_lower);
			tx1.getLocationOnScreen(location);
			if(x >= location[0] && x <= location[0] + tx1.getWidth() && y >= location[1] && y <= location[1] + tx1.getHeight())
				return tx1;	
		}
		
		return null;
	}
	
	public void setMIDINode(Element e) {

	}

	/**
	 * Looks up the "control" child with id index under midiNode and stores the value as its curr
	 * attribute; any failure is printed and swallowed.
	 */
	public void setCurrentAttribute(int index, int value) {
		try {
			MidiMapIO.findChildById(midiNode, "control", index).setAttribute("curr", String.valueOf(value));
		}catch(Exception e) {e.printStackTrace();}
	}

	public Element getMIDINode() {
		return (Element)midiNode;
	}
	public void setFaderDown(boolean b) {
		faderDown = b;
	}
	
	/**
	 * Records each slot's current value as an attribute on the XML node; it sends no MIDI itself.
	 * In split mode the stored combined value is used instead of the widget's value.
	 */
	public void sendAllStates() {
		try {
			value: for(int i = 0; i < 7 ; i++) {
				switch(i) {
					case 0: if(encoder == null) {
								// With no encoder, slot 0 records the fader's value, but only in
								// faderOnly mode.
								if(faderOnly)  setCurrentAttribute(0, (modeFlags & 0x01) == 0 ? fader.getValue() : faderValue);
							}
							else setCurrentAttribute(0, (modeFlags & 0x01) == 0 ? encoder.getValue() : encoderValue);
							break;
					case 1: break;
					case 2: if(armButton != null)setCurrentAttribute(2, armButton.getState());
							break;
					case 3: setCurrentAttribute(3, soloButton.getState());
							break;
					case 4: setCurrentAttribute(4, muteButton.getState());
							break;
					case 5: if(editButton != null) setCurrentAttribute(5, editButton.getState());
							break;
					// The fader was already recorded under slot 0 in this case, so slot 6 is
					// skipped. This is the last iteration, so leaving the loop skips nothing else.
					case 6: if(encoder == null && faderOnly) break value;
							setCurrentAttribute(6, (modeFlags & 0x40) == 0 ? fader.getValue() : faderValue);
				}
			}
		}catch(Exception e) {e.printStackTrace();}
	}

	public boolean isFaderDown() {
		return faderDown;
	}
	
	/**
	 * Index 8 sets the node's own title and 9 its subtitle; any index above 9 is ignored.
	 */
	public void setTitle(int idx, String name) {
		try {
			if(idx < 8) 		
				MidiMapIO.findChildById(midiNode, "control", idx).setAttribute("title", name);
			else if(idx == 8)
				((Element)midiNode).setAttribute("title", name);
			else if(idx == 9)
				((Element)midiNode).setAttribute("subtitle", name);
		}catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * midiDat is [channel, parameter MSB, parameter LSB, value] or the same with a value LSB
	 * appended. It builds a parameter-number template in the CC status; is14bit picks controllers
	 * 0x65/0x64 over 0x63/0x62. Other lengths leave midiMap alone and return 0. Example: {0x02,
	 * 0x01, 0x05, 0x40} with is14bit false gives B2 63 01 62 05 06 00 65 7F 64 7F and returns 64.
	 */
	public int configureControl(int idx, boolean is14bit, byte[] midiDat) {
		if(midiDat.length == 4 || midiDat.length == 5) {

			this.midiMap[idx][0] = new byte[midiDat.length == 4 ? 11 : 13];
			this.midiMap[idx][0][0] = (byte)( 0xB0 | (midiDat[0] & 0x0f));
			this.midiMap[idx][0][1] = (byte)(is14bit ? 0x65 : 0x63);
			this.midiMap[idx][0][2] = (byte)(midiDat[1] & 0x7f);
			this.midiMap[idx][0][3] = (byte)(is14bit ? 0x64 : 0x62);
			this.midiMap[idx][0][4] = (byte)(midiDat[2] & 0x7f);
			// A value byte of 0 switches the slot into split mode (data entry 0x06). 0xff selects
			// controller 0x60 instead and makes the 4-byte form return -1.
			if((midiDat[3] & 0xff) == 0xff || (midiDat[3] & 0xff) == 0) {
				if((midiDat[3] & 0xff) != 0xff) {
					this.modeFlags |= 0x01 << idx;
					this.midiMap[idx][0][5] = (byte)0x06;
					this.midiMap[idx][0][6] = (byte)0x00;
				}
				else {
					this.midiMap[idx][0][5] = (byte)0x60;
					this.midiMap[idx][0][6] = (byte)0x00;
				}
			}
			else {
				this.midiMap[idx][0][5] = (byte)0x06;
				this.midiMap[idx][0][6] = (byte)0x00;
			
				if(midiDat.length == 5) {
					this.midiMap[idx][0][7] = (byte)0x26;
					this.midiMap[idx][0][8] = (byte)0x00;
				}
			}
		
			// Every template ends with both parameter-number controllers set to 0x7f, written at
			// offset 7 for the 11-byte form or offset 9 for the 13-byte form.
			this.midiMap[idx][0][midiDat.length == 4 ? 7 : 9] = (byte)0x65;
			this.midiMap[idx][0][midiDat.length == 4 ? 8 : 10] = 0x7f;
			this.midiMap[idx][0][midiDat.length == 4 ? 9 : 11] = (byte)0x64;
			this.midiMap[idx][0][midiDat.length == 4 ? 10 : 12] = 0x7f;
			
			if((this.modeFlags & (0x01 << idx)) != 0) {
				return 0x7f;
			} else {
				// The 5-byte form joins two 7-bit halves, e.g. value bytes 0x01, 0x20 give 1<<7 |
				// 32 = 160.
				if(midiDat.length == 5) return (midiDat[3] & 0x7f) << 7 | (midiDat[4] & 0x7f);
				else return (midiDat[3] & 0xff) == 0xff ? -1 : (midiDat[3] & 0x7f);
			}
		} else return 0;
	}
	
	/**
	 * Same decoding as dispatchValue, but the slot is given directly instead of being found by
	 * address.
	 */
	public void applyValue(int idx, int value, boolean is14bit) {
		switch(idx) {
			case 0: 	if(encoder != null) { 
							if((0x01 & modeFlags) == 0) {
								// The 11-byte template marks a 7-bit control, so a 14-bit value
								// keeps only its top 7 bits, e.g. 8192 becomes 64.
								if(is14bit && midiMap[0][0].length < 12) encoder.setValue(value >> 7);
								else this.encoder.setValue(value);
								
							} else {
								
								// In split mode the widget is set only when is14bit differs from
								// invertedMode, while the stored value always gets the half that
								// arrived.
								if(!this.invertedMode & is14bit || (!is14bit && this.invertedMode)) encoder.setValue(value);
								// The half that did not arrive is kept: after 3 with is14bit
								// (stored as 384) and then 10 without it, encoderValue is 394.
								this.encoderValue &= (!is14bit ? 0x3f80 : 0x007f);
								this.encoderValue |= is14bit ? value << 7 : value;
							}					
						}
						break;
			case 1			: 	break;

			// Any value above 1 turns the button on; 0 and 1 both turn it off.
			case 2			: if(armButton != null) armButton.applyState(value > 1 ? 1 : 0, -1);
								break;
			
			case 3 :		 	soloButton.applyState(value > 1 ? 1 : 0, -1);
								break;
								
			case 4	:			muteButton.applyState(value > 1 ? 1 : 0, -1);
								break;
				
			case 5			: 	if(editButton != null) editButton.applyState(value > 1 ? 1 : 0, -1);
								break;
			case 6		 	:	if((0x40 & modeFlags) == 0) {
									if(is14bit && midiMap[6][0].length < 12) fader.setValue(value >> 7);
									else fader.setValue(value);
								} else {
									
									if(!this.invertedMode & is14bit || (!is14bit && this.invertedMode)) fader.setValue(value);
									this.faderValue &= (!is14bit ? 0x3f80 : 0x007f);
									this.faderValue |= is14bit ? value << 7 : value;
								}
								break;
			case 7			: break;
		}
	}
	
	/**
	 * cc is a slot index, usually from findChannelIndex. Unlike handleMidi, this does not check
	 * active and matches only on the number byte.
	 */
	public void updateFromMessage(int cc, byte[] msg) {
		switch(cc) {
			case 0	:			if(encoder == null) {
									if(faderOnly) {
										// A pitch-bend template in the primary slot joins the data
										// bytes LSB first, so E0 00 40 gives 0x40<<7 = 8192.
										if((midiMap[0][0][0] & 0xf0) == 0xe0 && midiMap[0][0][0] == msg[0]) 
											fader.setValue((msg[2] & 0xFF) << 7 | (msg[1] & 0xFF));
										else if(midiMap[0][0][1] == msg[1]) fader.setValue(msg[2]);
									}
									else setCurrentAttribute(0, msg[2]);
								}
								else if(midiMap[0][1] != null && midiMap[0][1].length > 1 && midiMap[0][1][1] == msg[1])
									encoder.setMidiValue(msg[2], 10);
								else if(midiMap[0][0][1] == msg[1]) 
									encoder.setValue(msg[2]);
								break;
			case 1				: break;
			// Note-off status, or a value of 64 or less, switches the button off; anything else
			// switches it on.
			case 2				: if(armButton != null) armButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
								  break;
			case 3				: soloButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
								  break;
			case 4				: muteButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
								  break;
			case 5				: if(editButton != null) editButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
								  break;
			// In faderOnly mode the fader value is stored as an attribute rather than applied to
			// the widget.
			case 6				: if(faderOnly) {
									if((midiMap[cc][0][0] & 0xf0) == 0xe0) 
										setCurrentAttribute(6, (msg[2] & 0xFF) << 7 | (msg[1] & 0xFF));
									else if((midiMap[6][0][0] & 0xf0) < 0xe0) setCurrentAttribute(6, msg[2]);
									}
									else if((midiMap[cc][0][0] & 0xf0) == 0xf0) {
									
									// SysEx fader: channelState[6][0] is the found flag set by
									// parseMidiTemplate, bits 3-6 of [2] give the layout, and [1] is the offset of the value in the
									// message. Layouts 1-4 join two 7-bit bytes, adjacent or one
									// byte apart, in LSB/MSB or MSB/LSB order.
									if(channelState[cc][0] == 0) return;
									int layout = valueLayout(cc);
									if(layout == 0) {
										fader.setValue(msg[channelState[cc][1]]);
										return;
									}
									else if(layout == 1) {
										// Layout 1 puts the LSB at the offset and the MSB next to
										// it, so bytes 0x05, 0x02 give 5 | 2<<7 = 261.
										fader.setValue((msg[channelState[cc][1]] | msg[channelState[cc][1]+1] << 7));
										return;
									}
									else if(layout == 2) {
										fader.setValue((msg[channelState[cc][1]+1] | msg[channelState[cc][1]] << 7));
										return;
									}
									else if(layout == 3) {
										fader.setValue((msg[channelState[cc][1]] | msg[channelState[cc][1]+2] << 7));
										return;
									}
									else if(layout == 4) {
										fader.setValue((msg[channelState[cc][1]+2] | msg[channelState[cc][1]] << 7));
										return;
									}

								  } else if((0xf0 & midiMap[6][0][0]) == 0xe0 && midiMap[6][0][0] == msg[0]) {// pitch bend
									// highRes reduces 14-bit pitch bend to 10 bits, the MSB
									// shifted by 3 plus the top three LSB bits; E0 00 40 gives
									// 512.
									if(highRes) fader.setValue((msg[2] & 0xFF) << 3 | (msg[1] & 0xff) >> 4);
									else fader.setValue((msg[2] & 0xFF) << 7 | (msg[1] & 0xFF));
								}
								else if(midiMap[6][0][1] == msg[1]) {
									fader.setValue(msg[2]);
								}
								break;
			// A two-byte message (channel pressure) uses its low nibble. Otherwise the value is
			// scaled to 0-12 against the template's third byte, so 64 of 127 gives 6, and the
			// result is capped at 12.
			case 7				:	int val = 0;
									if(msg.length == 2) val = msg[1] & 0x0f;
									else if(midiMap[cc][0][1] == msg[1]) 
										val = (int)((float)msg[2] / midiMap[cc][0][2] * 12f);
									levelMeter.setLevel(Math.min(12, val));
								  break;
			
		}
	}

	/**
	 * Ignored unless active. Every slot is tried, so one message can update several controls, and
	 * any exception is printed and swallowed.
	 */
	public void handleMidi(byte[] msg) {
		if(!active) return;
		try {
			value: for(int idx = 0; idx < midiMap.length; idx++) {
				// A slot is skipped unless the status equals its primary template, or the message
				// is a note off on the same channel as a note-on template, or the status equals
				// its secondary template's first byte.
				if(midiMap[idx][0] == null || ((midiMap[idx][0][0] != msg[0]) && !((msg[0] & 0xF0) == 0x80 && (midiMap[idx][0][0] & 0xF0) == 0x90 && ((msg[0] & 0x0F) == (midiMap[idx][0][0] & 0x0F)))) && 
						(midiMap[idx].length <= 1 || midiMap[idx][1].length <= 1 || midiMap[idx][1][0] != msg[0])) continue value;
				switch(idx) {
					case 0			: 	if(encoder != null) {
											// A number byte matching the secondary template goes
											// to setMidiValue; one matching the primary template
											// goes to setValue.
											if(midiMap[idx][1] != null && midiMap[idx][1].length > 1 && midiMap[idx][1][1] == msg[1]) {
												encoder.setMidiValue(msg[2], 10);
											} else if(midiMap[idx][0][1] == msg[1]) {
												encoder.setValue(msg[2]);
											}
										}
										break;
					case 1			: break;
					
					case 2			: if(armButton != null && midiMap[idx][0][1] == msg[1])	
										armButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
										break;
					case 3			: if(midiMap[idx][0][1] == msg[1])
										soloButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
										break;
					case 4			: if(midiMap[idx][0][1] == msg[1])
										muteButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
										break;
					case 5			: if(editButton != null && midiMap[idx][0][1] == msg[1])
										editButton.applyState((msg[0] & 0xF0) == 0x80 || (msg[2] <= 64) ? 0 : 1, -1);
										break;
					case 6			: if((midiMap[idx][0][0] & 0xf0) == 0xe0 && midiMap[idx][0][0] == msg[0])	
											fader.setValue((msg[2] & 0xFF) << 7 | (msg[1] & 0xFF));
										else if(midiMap[idx][0][1] == msg[1]) {
											fader.setValue(msg[2]);
										}
										break;
					case 7			: int val = 0;
									  if(msg.length == 2) val = msg[1] & 0x0f;
									  else if(midiMap[idx][0][1] == msg[1]) val = (int)((float)msg[2] / midiMap[idx][0][2] * 12f);
									  levelMeter.setLevel(Math.min(12, val));
								  	  break;
				}	
			}
		}catch(Exception e) {e.printStackTrace();};
	}
	
	/**
	 * Returns the first matching slot, or -1 if no slot matches.
	 */
	public int findChannelIndex(byte[] midi) {
		value: for(int count = 0; count < this.midiMap.length; count++) {
			if(this.midiMap[count][0] == null) continue value;
			int msg = midi[0] & 0xff;
			if(this.midiMap[count][0][0] == midi[0] || ((midi[0] & 0xF0) == 0x80 && (this.midiMap[count][0][0] & 0xf0) == 0x90 && ((midi[0] & 0x0F) == (this.midiMap[count][0][0] & 0x0f)))) {
				// Channel pressure and program change match on status alone.
				if((msg & 0xf0) == 0xd0 || (msg & 0xf0) == 0xc0) return count; // pressure, program
				
				if(msg < 0xe0 && midi.length > 1 && this.midiMap[count][0][1] == midi[1]) {
					return count;
				} else if(msg >= 0xe0 && msg <= 0xef) return count; //pitch bend
				else if(msg == 0xf0) {
					// A SysEx message matches only a slot whose marker was found by
					// parseMidiTemplate.
					if(channelState[count][0] == 0) continue value;
					// Template and message are compared byte by byte, skipping the value positions
					// given by the layout. The slot matches once the message's last byte is
					// reached without a difference.
					value1: for(int count1 = 0; count1 < midiMap[count][0].length; count1++)  {
						if(count1 > midi.length - 1);
						else if(count1 == channelState[count][1] || ((valueLayout(count) == 1 || valueLayout(count) == 2) && count1 == channelState[count][1] + 1) || ((valueLayout(count) == 3 || valueLayout(count) == 4) && count1 == channelState[count][1] + 2));
						else if(midi[count1] != midiMap[count][0][count1]) break value1;
						else if(count1 == midi.length -1) return count;
					}
					continue value;
				}
			} 
			// Falls back to the secondary template, which must match both status and number byte.
			if(midiMap[count].length > 1 && midiMap[count][1].length != 0) {
				if(midiMap[count][1][0] != 0 && midiMap[count][1] != null && midi.length > 1 && midiMap[count][1][0] == midi[0] &&  midiMap[count][1][1] == midi[1]) return count;
			}
		}
		return -1;
	}
		
	/**
	 * addr is the parameter number as MSB<<7 | LSB, read from template bytes 2 and 4; e.g. 0x01,
	 * 0x05 gives 133. Each slot is tested on its own, and exceptions are silently ignored.
	 */
	public void dispatchValue(int addr, int value, boolean is14bit) {
		if(!active) return;
		try{
		if(encoder != null && midiMap[0][0].length > 3 && (midiMap[0][0][2] << 7 | midiMap[0][0][4]) == addr) {
			if((1 & modeFlags) == 0) {
					if(is14bit && midiMap[0][0].length < 12) encoder.setValue(value >> 7);
					else this.encoder.setValue(value);
			} else {
					if(!this.invertedMode & is14bit || (!is14bit && this.invertedMode)) encoder.setValue(value);
					encoderValue &= (is14bit ? 0x007f : 0x3f80);
					encoderValue |= is14bit ? value << 7 : value;
			}					
		}
		if(midiMap[6][0].length > 3 && (midiMap[6][0][2] << 7 | midiMap[6][0][4]) == addr) {
			if((0x40 & modeFlags) == 0) {
				if(is14bit && midiMap[6][0].length < 12) fader.setValue(value >> 7);
				else fader.setValue(value);
			} else {
				if(!invertedMode & is14bit || (!is14bit && invertedMode)) fader.setValue(value);
				faderValue &= (!is14bit ? 0x3f80 : 0x007f);
				faderValue |= (is14bit ? value << 7 : value);
			}
		}
		if(armButton != null && midiMap[2][0].length > 3 && (midiMap[2][0][2] << 7 | midiMap[2][0][4]) == addr) 	armButton.applyState(value > 1 ? 1 : 0, -1);
		if(midiMap[3][0].length > 3 && (midiMap[3][0][2] << 7 | midiMap[3][0][4]) == addr) 	soloButton.applyState(value > 1 ? 1 : 0, -1);
		if(midiMap[4][0].length > 3 && (midiMap[4][0][2] << 7 | midiMap[4][0][4]) == addr) 	muteButton.applyState(value > 1 ? 1 : 0, -1);
		if(editButton != null && midiMap[5][0].length > 3 && (midiMap[5][0][2] << 7 | midiMap[5][0][4]) == addr) 	editButton.applyState(value > 1 ? 1 : 0, -1);
		}catch(Exception e) {}
	}
	
	/**
	 * Uses maxValueFor with channel 0.
	 */
	protected static int defaultMaxValue(int idx) {
		return maxValueFor(0, idx);
	}

	public ControllerChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Uses the same address formula as dispatchValue and returns the first matching slot, or -1.
	 */
	public int findControlByMidi(int addr) {
		for(int i = 0; i < this.midiMap.length; i++) 
			if(this.midiMap[i][0] != null && this.midiMap[i][0].length > 3 && (this.midiMap[i][0][2] << 7 | this.midiMap[i][0][4]) == addr) return i;
		
		return -1;
	}
	
	/**
	 * Bits 3-6 of the marker, giving a layout number from 0 to 15.
	 */
	private int valueLayout(int idx) {
		return (channelState[idx][2] & 0x78) >> 3;
	}
	
	/**
	 * Finds the first byte with its top bit set between the first and last bytes of midiDat. The
	 * marker's low 3 bits and bits 3-6 decide what is written into midiMap[idx][0] and maxValues,
	 * so that row must already cover positions up to two past the marker. Example: marker 0x89
	 * gives low bits 1 and layout 1, so the template byte becomes 0x3f and the max becomes 65.
	 */
	protected void parseMidiTemplate(int idx, byte[] midiDat) {
		byte found = 0;
		value: for(int count = 1; count < midiDat.length - 1; count++) {
			if((midiDat[count] & 0x80) != 0) { // marker byte describing the value layout
				found = 1;
				this.channelState[idx][2] = (byte)(midiDat[count] & 0x7F);
				this.channelState[idx][1] = (byte)(count);
				byte byte1 = (byte)(channelState[idx][2] & 0x07);
				byte byte2 = (byte)((channelState[idx][2] & 0x78) >> 3);
				if(byte1 == 0) ;
				else if(byte1 == 1) {
					this.midiMap[idx][0][count] = 0x01;
					if(byte2 == 0) this.maxValues[idx] = 127;
					else if(byte2 == 1) { this.midiMap[idx][0][count] = 0x3f; this.maxValues[idx] = 65;}
					else if(byte2 == 2) this.maxValues[idx] = 65;
				}
				else if(byte1 == 2 || byte1 == 3) {	
					if(byte2 == 0) { this.midiMap[idx][0][count] = 0x40; this.maxValues[idx] = 127;} // dec msb
					else if(byte2 == 1) this.midiMap[idx][0][count+1] = 0x40;	// dec lsb	
					else if(byte2 == 3) this.midiMap[idx][0][count+2] = 0x40;
					else if(byte2 ==2 || byte2 == 4) this.midiMap[idx][0][count] = 0x40; // delta value goes into '0' msb
				} 
				break value;
			}
		}
		// Stays 0 when no marker was found, so findChannelIndex skips this slot for SysEx.
		this.channelState[idx][0] = found;
	}
	
	/**
	 * Channel 1 always gives 127. Otherwise type 0 gives 127, types 1-4 give 16383 (14-bit), 5-6
	 * give 15, 7 gives 7, and any other type gives 127.
	 */
	protected static int maxValueFor(int ch, int type) {
		if(ch == 1) return 127;
		switch(type) {
			case 0 			: return 127;
			case 1			:
			case 2			: 
			case 3			: 
			case 4			: return 16383;
			case 5			: 
			case 6			: return 15;
			case 7			: return 7;
		}
		return 127;
	}
}
