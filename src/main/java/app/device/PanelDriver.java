/*
 * Translates between a control surface's MIDI byte messages and calls on a device object. receive
 * sorts each incoming message by its status nibble, with running status reusing the last header.
 * It looks note numbers up in codeTable to choose a device callback and a sink tag. It also keeps
 * the text rows and a 13-character counter buffer up to date. The build methods go the other way:
 * findIndex maps a logical code back to a note number, and the result is packed into frames. Most
 * frames are shared fields, so each returned array is overwritten by the next build call that uses
 * the same frame.
 */
package app.device;

import android.os.Message;

import java.nio.Buffer;
import java.nio.CharBuffer;

class PanelDriver extends BaseDriver {
	/**
	 * Five-byte prefix copied into each text and status frame. Its byte 4 stays zero, unlike the
	 * command arrays below, whose byte 4 gets patched.
	 */
	private byte[] frameHeader = new byte[] {
		(byte) 240,
		0,
		0,
		102,
		0
	};
	/**
	 * Canned system-exclusive replies that share frameHeader's first four bytes and end in -9.
	 * Unless deviceType is 24, byte 4 of the first five is set to deviceType in the constructor
	 * and to flags in configure. idleCommand is never patched.
	 */
	private byte[] identifyCommand;
	private byte[] modeCommand;
	private byte[] versionCommand;
	private byte[] versionCommandAlt;
	private byte[] statusCommand;
	private byte[] idleCommand;
	/**
	 * Milliseconds before message 32 is posted after a pressure update: 180 by default, 300 when
	 * mode is 0.
	 */
	private int blinkDelay;
	/**
	 * Two label fragments joined into text. Controller 75 fills index 0 and controller 74 fills
	 * index 1.
	 */
	private String[] parts;
	/**
	 * Trimmed label last built; in mode 7 it is used to drop labels whose first two characters
	 * repeat.
	 */
	private String lastLine;
	private CharBuffer lcdBuffer;
	/**
	 * Maps a digit position (controller low nibble 0-9) to an lcdBuffer index, skipping the dot
	 * slots: position 0 writes index 12 and position 9 writes index 0.
	 */
	private int[] rowOrder;
	/**
	 * Each row is {note, group, code}. The group picks the branch in receive; the code is the
	 * value handed to the device. Group 0 repeats codes 1, 2, 4, 8 and 16 across five banks of
	 * eight notes, matching buildChannelState. Notes 104-112 all carry code 32, so findIndex(32)
	 * returns 104, the first match.
	 */
	private int[][] codeTable;
	/**
	 * One 56-character buffer per display half-row: two in total, or eight when deviceType is 23.
	 * A row pair uses buffers 2*row and 2*row+1.
	 */
	private CharBuffer[] rowBuffers;
	/**
	 * The 64-byte frame is shared by buildText and buildStatus.
	 */
	private byte[][] textFrame;
	private byte[][] setupFrame;
	/**
	 * Shared by buildCommand, buildSet, buildQueryFrame and buildRequest.
	 */
	private byte[][] levelFrame;
	/**
	 * Kept separate so that buildBroadcast does not overwrite levelFrame.
	 */
	private byte[][] stateFrame;
	/**
	 * When false, no handler messages are scheduled, and channel pressure is decoded even while
	 * busy.
	 */
	private boolean handlerEnabled;
	/**
	 * The last status byte seen, stored as 0-255, so that running-status messages can recover type
	 * and channel.
	 */
	private int lastHeader;
	/**
	 * The last group-0 note and velocity; an identical pair arriving next is dropped before
	 * dispatch.
	 */
	private byte lastKeyCode;
	private byte lastKeyValue;
	/**
	 * Together with repeatCount, measures how often note 0 with velocity 0 repeats within 5000 ms.
	 */
	private long lastTime;
	private int repeatCount;
	/**
	 * Set by system-exclusive command 33 and passed to notifyToggle.
	 */
	private boolean dimmed;

	/**
	 * Every frame is allocated once here and then reused by the build methods.
	 */
	PanelDriver(DawcDevice device, int type, int mode, int channels) {
		super(device, type, mode, channels);
		setupFrame = new byte[1][3];
		levelFrame = new byte[1][3];
		stateFrame = new byte[1][3];
		textFrame = new byte[1][64];
		blinkDelay = 180;
		handlerEnabled = true;
		identifyCommand = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			1,
			116,
			100,
			97,
			119,
			50,
			49,
			48,
			75,
			52,
			88,
			71,
			-9
		};
		modeCommand = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			3,
			116,
			100,
			97,
			119,
			50,
			49,
			48,
			-9
		};
		versionCommand = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			20,
			86,
			49,
			46,
			48,
			46,
			-9
		};
		versionCommandAlt = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			20,
			86,
			49,
			46,
			48,
			0,
			-9
		};
		statusCommand = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			27,
			7,
			116,
			100,
			97,
			119,
			49,
			53,
			48,
			-9
		};
		idleCommand = new byte[] {
			(byte) 240,
			0,
			0,
			102,
			20,
			27,
			5,
			66,
			49,
			49,
			53,
			52,
			51,
			-9
		};
		lcdBuffer = CharBuffer.allocate(13);
		parts = new String[2];
		lastLine = "";
		rowOrder = new int[] {
			12,
			11,
			10,
			8,
			7,
			5,
			4,
			2,
			1,
			0
		};
		codeTable = new int[][] {
			new int[] {
				0,
				0,
				1
			}, new int[] {
				1,
				0,
				1
			}, new int[] {
				2,
				0,
				1
			}, new int[] {
				3,
				0,
				1
			}, new int[] {
				4,
				0,
				1
			}, new int[] {
				5,
				0,
				1
			}, new int[] {
				6,
				0,
				1
			}, new int[] {
				7,
				0,
				1
			}, new int[] {
				8,
				0,
				2
			}, new int[] {
				9,
				0,
				2
			}, new int[] {
				10,
				0,
				2
			}, new int[] {
				11,
				0,
				2
			}, new int[] {
				12,
				0,
				2
			}, new int[] {
				13,
				0,
				2
			}, new int[] {
				14,
				0,
				2
			}, new int[] {
				15,
				0,
				2
			}, new int[] {
				16,
				0,
				4
			}, new int[] {
				17,
				0,
				4
			}, new int[] {
				18,
				0,
				4
			}, new int[] {
				19,
				0,
				4
			}, new int[] {
				20,
				0,
				4
			}, new int[] {
				21,
				0,
				4
			}, new int[] {
				22,
				0,
				4
			}, new int[] {
				23,
				0,
				4
			}, new int[] {
				24,
				0,
				8
			}, new int[] {
				25,
				0,
				8
			}, new int[] {
				26,
				0,
				8
			}, new int[] {
				27,
				0,
				8
			}, new int[] {
				28,
				0,
				8
			}, new int[] {
				29,
				0,
				8
			}, new int[] {
				30,
				0,
				8
			}, new int[] {
				31,
				0,
				8
			}, new int[] {
				32,
				0,
				16
			}, new int[] {
				33,
				0,
				16
			}, new int[] {
				34,
				0,
				16
			}, new int[] {
				35,
				0,
				16
			}, new int[] {
				36,
				0,
				16
			}, new int[] {
				37,
				0,
				16
			}, new int[] {
				38,
				0,
				16
			}, new int[] {
				39,
				0,
				16
			}, new int[] {
				40,
				2,
				200
			}, new int[] {
				41,
				2,
				201
			}, new int[] {
				42,
				2,
				202
			}, new int[] {
				43,
				2,
				203
			}, new int[] {
				44,
				2,
				204
			}, new int[] {
				45,
				2,
				205
			}, new int[] {
				46,
				3,
				310
			}, new int[] {
				47,
				3,
				311
			}, new int[] {
				48,
				3,
				312
			}, new int[] {
				49,
				3,
				313
			}, new int[] {
				50,
				4,
				317
			}, new int[] {
				51,
				4,
				400
			}, new int[] {
				52,
				4,
				401
			}, new int[] {
				53,
				4,
				402
			}, new int[] {
				54,
				4,
				403
			}, new int[] {
				55,
				4,
				404
			}, new int[] {
				56,
				4,
				405
			}, new int[] {
				57,
				4,
				406
			}, new int[] {
				58,
				4,
				407
			}, new int[] {
				59,
				4,
				408
			}, new int[] {
				60,
				4,
				409
			}, new int[] {
				61,
				4,
				410
			}, new int[] {
				62,
				4,
				411
			}, new int[] {
				63,
				4,
				412
			}, new int[] {
				64,
				4,
				413
			}, new int[] {
				65,
				4,
				414
			}, new int[] {
				66,
				4,
				415
			}, new int[] {
				67,
				4,
				416
			}, new int[] {
				68,
				4,
				417
			}, new int[] {
				69,
				4,
				418
			}, new int[] {
				70,
				4,
				419
			}, new int[] {
				71,
				4,
				420
			}, new int[] {
				72,
				4,
				421
			}, new int[] {
				73,
				4,
				422
			}, new int[] {
				74,
				4,
				423
			}, new int[] {
				75,
				4,
				424
			}, new int[] {
				76,
				4,
				425
			}, new int[] {
				77,
				4,
				426
			}, new int[] {
				78,
				4,
				427
			}, new int[] {
				79,
				4,
				428
			}, new int[] {
				80,
				4,
				429
			}, new int[] {
				81,
				4,
				430
			}, new int[] {
				82,
				4,
				431
			}, new int[] {
				83,
				4,
				432
			}, new int[] {
				84,
				5,
				506
			}, new int[] {
				85,
				5,
				507
			}, new int[] {
				86,
				5,
				505
			}, new int[] {
				87,
				5,
				508
			}, new int[] {
				88,
				5,
				509
			}, new int[] {
				89,
				5,
				510
			}, new int[] {
				90,
				5,
				511
			}, new int[] {
				91,
				5,
				500
			}, new int[] {
				92,
				5,
				501
			}, new int[] {
				93,
				5,
				502
			}, new int[] {
				94,
				5,
				503
			}, new int[] {
				95,
				5,
				504
			}, new int[] {
				101,
				5,
				512
			}, new int[] {
				96,
				3,
				302
			}, new int[] {
				97,
				3,
				303
			}, new int[] {
				98,
				3,
				300
			}, new int[] {
				99,
				3,
				301
			}, new int[] {
				100,
				3,
				304
			}, new int[] {
				102,
				4,
				433
			}, new int[] {
				103,
				4,
				434
			}, new int[] {
				104,
				1,
				32
			}, new int[] {
				105,
				1,
				32
			}, new int[] {
				106,
				1,
				32
			}, new int[] {
				107,
				1,
				32
			}, new int[] {
				108,
				1,
				32
			}, new int[] {
				109,
				1,
				32
			}, new int[] {
				110,
				1,
				32
			}, new int[] {
				111,
				1,
				32
			}, new int[] {
				112,
				1,
				32
			}, new int[] {
				113,
				4,
				435
			}, new int[] {
				114,
				4,
				436
			}, new int[] {
				115,
				4,
				437
			}, new int[] {
				118,
				4,
				438
			}
		};
		// Mode 2 starts with a fixed first label fragment.
		sequence = 0;
		if (mode == 2) {
			parts[0] = "C";
		}
		// Writes the counter reset pattern; receive repeats the same loop when lineIndex changes.
		for(int i = 0; i < 13; i++) {
			if(i == 3 || i == 6 || i == 9) {
				lcdBuffer.put(i, '.');
			} else {
				lcdBuffer.put(i, '0');
			}
		}
		// Type 24 keeps the byte-4 value written in the array literals.
		if (deviceType != 24) {
			identifyCommand[4] = (byte) deviceType;
			modeCommand[4] = (byte) deviceType;
			versionCommand[4] = (byte) deviceType;
			versionCommandAlt[4] = (byte) deviceType;
			statusCommand[4] = (byte) deviceType;
		}
		int rowCount = 2;
		if (deviceType == 23) {
			rowCount = 8;
		}
		rowBuffers = new CharBuffer[rowCount];
		for(int i = 0; i < rowCount; i++) {
			rowBuffers[i] = CharBuffer.allocate(56);
		}
		// The handler receives delayed messages 32, 64 and 128 posted from receive and from the
		// build methods.
		handler = new MessageHandler();
		if (mode == 0) {
			blinkDelay = 300;
		}
		// Starts the 5-second repeat window used for note 0.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Linear search by note. An unknown note returns {note, -1, -1}, and group -1 matches no case
	 * in receive's group switch.
	 */
	private int[] findEntry(int key) {
		for(int i = 0; i < codeTable.length; i++) {
			if (codeTable[i][0] == key) {
				return codeTable[i];
			}
		}
		return new int[] {
			key,
			-1,
			-1
		};
	}

	/**
	 * Reverse lookup that returns the first note whose code has this absolute value. When nothing
	 * matches it returns -1, which callers cast to a byte of -1.
	 */
	private int findIndex(int param) {
		for(int i = 0; i < codeTable.length; i++) {
			if(Math.abs(codeTable[i][2]) == param) {
				return codeTable[i][0];
			}
		}
		return -1;
	}

	@Override
	void receive(byte[] data) {
		// Any exception during decoding is printed, and the raw message is then forwarded through
		// sink.writeFrame(data).
		try {
			if(data != null && data.length != 0) {
				int type = data[0] & 240;
				int offset = 0;
				// If the first byte is a data byte, running status applies. After a 0x90 header,
				// {60, 127} decodes as type 144 with offset -1, so data[offset + 1] is the note
				// 60.
				if((type & 128) == 0) {
					// A two-byte message of zeros is ignored before it can count as running
					// status.
					if(data.length == 2 && data[0] == 0 && data[1] == 0) {
						return;
					}
					// running status: the status byte is omitted, reuse the previous one
					type = lastHeader & 240;
					offset = -1;
				} else {
					lastHeader = data[0] & 255;
				}
				// Labelled block, so that the mode-7 duplicate check can leave the switch and
				// still reach the trailing counter-digit code.
				dispatch: {
					switch(type) {
					// Only channel 0 is handled; other channels fall through to the break below.
					case 128:
					case 144:
						if(((offset < 0 ? lastHeader : data[offset]) & 15) == 0) {
							// Note-off is rewritten as note-on with velocity 0, so the rest sees
							// one form. Under running status the header is absent, so only the
							// velocity is cleared.
							if((type & 16) == 0) {
								if(offset >= 0) {
									data[offset] |= 16;
								}
								data[offset + 2] = 0;
							}
							// Duplicate press. Repeats of note 0 at velocity 0 less than 5000 ms
							// apart are counted, and flag 1000 is raised at counts 15, 215, 415
							// and so on.
							if (data[offset + 1] == lastKeyCode && data[offset + 2] == lastKeyValue) {
								if (lastKeyCode == 0 && lastKeyValue == 0) {
									if (System.currentTimeMillis() - lastTime < 5000L) {
										repeatCount++;
									} else {
										repeatCount = 0;
									}

									lastTime = System.currentTimeMillis();
								}

								if (repeatCount >= 15 && (repeatCount - 15) % 200 == 0) {
									device.setFlagBit(1000, 1);
								}

								return;
							}

							repeatCount = 0;
							int[] entry;
							if(deviceType == 23) {
								// The velocity becomes a three-state value: 0 gives 0, 65-127
								// gives 1, and 1-64 gives 2. The same mapping recurs below.
								device.setChannelFlag(0, data[offset + 1], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
							} else {
								// In keyMode, notes 24-31 are tracked in activeMask. A release
								// clears its bit; a press replaces the mask with only its own bit.
								// Once the mask is empty and none of messages 128, 256 or 512 is
								// queued, 128 is posted after 150 ms. Any press cancels all three.
								if(keyMode && data[offset + 1] >= 24 && data[offset + 1] < 32) {
									if(data[offset + 2] == 0) {
										activeMask &= ~(1 << data[offset + 1] - 24);
									} else {
										// The first press on an empty mask consumes holdPending
										// once.
										if(activeMask == 0 && holdPending) {
											holdPending = false;
											device.setFlagBit(2000, 1);
										}
										activeMask = 1 << data[offset + 1] - 24;
									}
									if(activeMask == 0 && !handler.hasMessages(128) && !handler.hasMessages(512) && !handler.hasMessages(256)) {
										handler.sendMessageDelayed(Message.obtain(handler, 128), 150L);
									} else if(activeMask > 0) {
										handler.removeMessages(128);
										handler.removeMessages(256);
										handler.removeMessages(512);
									}
								}
								entry = findEntry(data[offset + 1] & 255);
								// Records the pressed state by note number before the group branch
								// runs.
								if((data[offset + 1] & 255) <= states.length) {
									states[data[offset + 1] & 255] = (data[offset + 2] & 255) > 0;
									int index;
									// Each group forwards the raw message to the sink under its
									// own tag, from 256 to 1536, and then calls its own device
									// method.
									switch(entry[1]) {
									case 0:
										sink.writeFrame(256, data);
										// The channel is note % 8; for example, note 19 gives
										// channel 3 with code 4.
										device.setChannelFlag((data[offset + 1] & 255) % 8, entry[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
										lastKeyCode = data[offset + 1];
										lastKeyValue = data[offset + 2];
										break;
									case 1:
										sink.writeFrame(512, data);
										// A negative code is added to the note as an offset;
										// otherwise the index is note % 8, so note 105 with code
										// 32 gives index 1.
										if(entry[2] < 0) {
											index = (data[offset + 1] & 255) + entry[2];
										} else {
											index = (data[offset + 1] & 255) % 8;
										}
										device.notifyLevelChange(index, data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
										break;
									case 2:
										sink.writeFrame(768, data);
										device.setParamBit(entry[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
										break;
									case 3:
										sink.writeFrame(1024, data);
										device.notifyHeader(entry[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
										// Codes 310-313 also clear every level.
										if(entry[2] >= 310 && entry[2] <= 313) {
											for(index = 0; index < levels.length; index++) {
												levels[index] = 0;
											}
										}
										break;
									case 4:
										sink.writeFrame(1280, data);
										// With option bit 0 set, code 317 at velocity exactly 1
										// goes to handleResponse instead of setting a flag.
										if((options & 1) != 0 && entry[2] == 317 && data[offset + 2] == 1) {
											device.handleResponse(317, 1);
										} else {
											device.setFlagBit(entry[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
											// Codes 435 and 436, when pressed, select lineIndex 0
											// or 1, and the counter is reset only if the line
											// actually changes.
											if(entry[2] == 435 && data[offset + 2] > 0) {
												if(lineIndex != 0) {
													lineIndex = 0;
													for(index = 0; index < 13; index++) {
														if(index == 3 || index == 6 || index == 9) {
															lcdBuffer.put(index, '.');
														} else {
															lcdBuffer.put(index, '0');
														}
													}
												}
											} else if(entry[2] == 436 && data[offset + 2] > 0 && lineIndex != 1) {
												lineIndex = 1;
												for(index = 0; index < 13; index++) {
													if(index == 3 || index == 6 || index == 9) {
														lcdBuffer.put(index, '.');
													} else {
														lcdBuffer.put(index, '0');
													}
												}
											}
										}
										break;
									case 5:
										sink.writeFrame(1536, data);
										device.setActiveBit(entry[2], data[offset + 2] > 0 ? (data[offset + 2] > 64 ? 1 : 2) : 0);
									}
								}
							}

							return;
						}
					case 160:
					case 192:
					default:
						break;
					case 176:
						// Type 23 treats controller minus 32 as the level index and passes the raw
						// value with mode 1.
						if(deviceType == 23) {
							device.setLevel(data[offset + 1] - 32, data[offset + 2], 1);
							break;
						}

						// Controllers 16-23 are relative, with a value above 64 meaning -1 and
						// otherwise +1. Controllers 48-55 are absolute. The low nibble is the
						// channel in both cases, and inputMode 2 or higher ignores both.
						if((data[offset + 1] & 255) >= 16 && (data[offset + 1] & 255) <= 23 && inputMode < 2) {
							if(mode != 9) {
								device.setLevel(data[offset + 1] & 15, (data[offset + 2] & 255) > 64 ? -1 : 1, 0);
							}
						} else if((data[offset + 1] & 255) >= 48 && (data[offset + 1] & 255) <= 55 && inputMode < 2) {
							device.setLevel(data[offset + 1] & 15, data[offset + 2], 1);
						} else if(data[offset + 1] == 60) {
							// Controller 60 steps refresh: a value below 64 gives +1, and 64 or
							// above gives -1.
							device.notifyRefresh((data[offset + 2] & 255) < 64 ? 1 : -1);
						} else if((data[offset + 1] & 240) == 64) {
							if((data[offset + 1] & 15) < 10) {
								byte value = data[offset + 2];
							} else if((data[offset + 1] & 15) == 10 || (data[offset + 1] & 15) == 11) {
								int partIndex;
								if((data[offset + 1] & 15) == 10) {
									partIndex = 1;
								} else {
									partIndex = 0;
								}

								// Bits 4-5 of the value pick the labelTable row and the low nibble
								// picks the column. Bit 6, checked below, appends a dot.
								parts[partIndex] = labelTable[((data[offset + 2] & 255) >> 4) & 3][data[offset + 2] & 15];

								text.setLength(0);

								for(int i = 0; i < parts.length; i++) {
									if(parts[i] != null) {
										text.append(parts[i]);
									}
								}

								if(data[offset + 2] >> 6 != 0) {
									text.append('.');
								}

								// In mode 7, a label whose first two characters match lastLine,
								// ignoring case, is skipped without updating lastLine.
								if (mode == 7) {
									String str = text.toString().trim();

									if (lastLine.length() >= 2 && str.length() >= 2 && lastLine.substring(0, 2).equalsIgnoreCase(str.substring(0, 2))) {
										break dispatch;
									}
								}

								lastLine = text.toString().trim();

								// In modes 5 and 7, only the fragment from controller 74 triggers
								// setLabel; in other modes both fragments do.
								if (mode != 5 && mode != 7 || partIndex != 0) {
									device.setLabel(8, 0, text.toString().trim());
								}
							}
						}
						break;
					case 208:
						// The high nibble is the meter index and the low nibble the level, so 0x35
						// sets meter 3 to 5. A level of 14 is stored as 12, and 15 is never
						// stored. Decoding is skipped while busy unless handlerEnabled is false.
						if(inputMode <= 0 && (!handlerEnabled || !busy)) {
							if(((data[offset + 1] & 255) >> 4) <= levels.length && (data[offset + 1] & 15) <= 14) {
								// An unchanged level notifies only once after all eight levels
								// reach zero; the sent flag blocks repeats until a level changes.
								if(levels[(data[offset + 1] & 255) >> 4] == (data[offset + 1] & 15)) {
									int sum = 0;
									for(int j = 0; j < 8; j++) {
										sum += levels[j];
									}

									if(sum == 0 && !sent) {
										device.notifyArray(levels);
										sent = true;
									}
								} else {
									sent = false;
									if (mode == 0) {
										handler.removeMessages(32);
									}

									if ((data[offset + 1] & 15) < 15) {
										levels[data[offset + 1] >> 4] = (data[offset + 1] & 15) < 14 ? (data[offset + 1] & 15) : 12;
										device.notifyArray(levels);
									}
								}
								// A non-zero level schedules message 32 after blinkDelay unless
								// one is already pending.
								if(handlerEnabled && !handler.hasMessages(32) && (data[offset + 1] & 15) > 0) {
									Message message = Message.obtain();
									message.what = 32;
									handler.sendMessageDelayed(message, blinkDelay);
								}
								return;
							}
						}
						break;
					case 224:
						// This 10-bit value is the inverse of buildParamFrame: bytes 0x70 and 0x7F
						// give 7 | 1016 = 1023. Channels 0-8 are accepted.
						if(inputMode <= 1) {
							if(offset < 0) {
								if(data.length > 1 && (lastHeader & 15) <= 8) {
									device.setLevelValue(lastHeader & 15, ((data[offset + 1] & 255) >> 4) | ((data[offset + 2] & 255) << 3));
								}
							} else if((data[offset + 0] & 15) <= 8) {
								device.setLevelValue(data[offset + 0] & 15, ((data[offset + 1] & 255) >> 4) | ((data[offset + 2] & 255) << 3));
							}
						}
						break;
					case 240:
						if(data.length >= 5 + offset) {
							// Only messages whose bytes 1-3 match the frameHeader prefix are
							// handled here. Command byte 18, or 48-51, is display text; other
							// values select the branches below.
							if(data[offset + 1] == 0 && data[offset + 2] == 0 && (data[offset + 3] & 255) == 102) {
								if(data[offset + 5] != 18 && (data[offset + 5] < 48 || data[offset + 5] > 51)) {
									if (data[offset + 5] == 16) {
										text.setLength(0);

										// Characters are read backwards from the second-to-last
										// byte down to index 6. A byte above 63 has 64 subtracted
										// and is followed by a dot.
										for(int i = data.length - 2; i > 5; i--) {
											boolean hasDot = false;
											if ((data[offset + i] & 255) > 63) {
												hasDot = true;
												data[offset + i] = (byte) (data[offset + i] - 64);
											}
											text.append(labelTable[(data[offset + i] & 255) >> 4][data[offset + i] & 255 & 15]);
											if (hasDot) {
												text.append(".");
											}
										}
									} else if (data[offset + 5] == 32) {
										byte channel = data[offset + 6];
										// Only channels 0-7 are forwarded.
										if (channel >= 0 && channel <= 7) {
											device.notifyToggle(channel, dimmed, data[offset + 7]);
										}
									} else if (data[offset + 5] == 33) {
										dimmed = data[offset + 6] == 0;
									} else if (data[offset + 4] >= 16 && data[offset + 4] <= 23) {
										byte command;
										byte payload;
										if (data.length < 6 || !isValidCommand(data[offset + 4])) {
											return;
										}

										command = data[offset + 5];
										if (command != 0) {
											if (command != 2) {
												if (command != 4) {
													if (command != 13 && command != 14) {
														if (command == 19) {
															device.writeToDevice(versionCommand);
														} else if (command == 26) {
															if (data[offset + 6] == 0) {
																device.writeToDevice(statusCommand);
															}
														} else if (command != 32) {
															if (command != 33) {
																switch (command) {
																	case 10:
																		if (deviceType > 17 && mode != 2) {
																			payload = data[offset + 6];
																		} else {
																			payload = data[offset + 6];
																		}
																		break;
																	case 11:
																		payload = data[offset + 6];
																		break;
																	case 12:
																		payload = data[offset + 6];
																		break;
																	default:
																		switch (command) {
																			case 15:
																				for(int i = 0; i < 9; i++) {
																					device.setLevelValue(i, 0);
																				}
																				break;
																			case 97:
																				for(int i = 0; i < 9; i++) {
																					device.setLevelValue(i, 0);
																				}
																				break;
																			case 99:
																				device.resetPending();
																		}
																}
															} else {
																payload = data[offset + 6];
															}
														} else {
															payload = data[offset + 6];
														}
													} else {
														payload = data[offset + 6];
														payload = data[offset + 7];
														if (data[offset + 6] == 8) {
															device.setFlagBit(255, 1);
														}
													}
												}
											} else {
												device.writeToDevice(modeCommand);
											}
										} else {
											device.writeToDevice(identifyCommand);
										}
									}
								} else {
									// display text: the position byte selects the row half, the command byte the row pair
									lastSeen = System.currentTimeMillis();
									int rawPosition = data[offset + 6] & 255;
									int row = data[offset + 5] >= 48 && data[offset + 5] <= 51 ? data[offset + 5] & 15 : 0;
									int column = rawPosition - (rawPosition > 55 ? 56 : 0);
									int rowBase = row * 2;
									int bufferIndex = (rawPosition > 55 ? 1 : 0) + rowBase;
									if(bufferIndex < rowBuffers.length) {
										CharBuffer buffer = rowBuffers[bufferIndex];
										((Buffer) buffer).position(column);
										// Copies bytes from index 7 up to the byte before the
										// terminator, at most 56 - column characters. Bytes 0 and
										// 63 become spaces.
										for(int i = 7; i < Math.min(63 - column, data.length - 1); i++) {
											buffer.put((char) ((data[i] & 255) != 0 && (data[i] & 255) != 32 && (data[i] & 255) != 63 ? data[i] : 32));
										}
										((Buffer) buffer).position(0);
										device.setLabel(bufferIndex, column, buffer.toString());
										// Text that starts in the first half and runs past column
										// 56 continues into the pair's second buffer, starting
										// from position 0.
										if(rawPosition < 56 && data.length - 7 > 56 - rawPosition) {
											CharBuffer nextBuffer = rowBuffers[rowBase + 1];
											((Buffer) nextBuffer).position(0);
											for(int i = 56 - rawPosition + 7; i < data.length - 1; i++) {
												nextBuffer.put((char) ((data[i] & 255) != 0 && (data[i] & 255) != 63 ? data[i] : 32));
											}
											((Buffer) nextBuffer).position(0);
											device.setLabel(rowBase + 1, column, nextBuffer.toString());
										}
									}
								}
							} else if(((data[offset + 1] & 255) != 126 || data[3] != 6 || data[4] != 1)
									&& data[2] == 1 && data[3] == 5 && data[4] == 3 && deviceType == 24 && (flags & 1) == 0) {
								device.writeToDevice(new byte[] {
									(byte) 240,
									0,
									1,
									5,
									3,
									0,
									2,
									0,
									10,
									7,
									0,
									1,
									-9
								});
							}
						}
						break;
					}
				}
				// Counter digits come from any controller on header 191, or from controllers 64-73
				// on header 176. Note messages have already returned before this point.
				if(((offset < 0 ? lastHeader : data[offset + 0]) & 255) != 191) {
					if(((offset < 0 ? lastHeader : data[offset + 0]) & 255) != 176) {
						return;
					}
					if(data[offset + 1] < 64 || data[offset + 1] > 73) {
						return;
					}
				}
				if (inputMode <= 0) {
					int position = data[offset + 1] & 15;
					// Bits 4-5 and the low nibble pick the character, and '@' or a space is shown
					// as '0'. For example, controller 0x40 with value 0x35 writes charTable[3][5]
					// at index 12.
					char digit = charTable[(data[offset + 2] & 63) >> 4][data[offset + 2] & 15];
					if (digit == '@' || digit == ' ') {
						digit = '0';
					}

					// Writes only on a change, and notifies only for indexes up to threshold.
					if (position <= rowOrder.length - 1 && lcdBuffer.get(rowOrder[position]) != digit) {
						lcdBuffer.put(rowOrder[position], digit);
						if (rowOrder[position] <= threshold) {
							device.notifyBuffer(lcdBuffer);
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			try {
				sink.writeFrame(data);
			} catch(Exception writeError) {
			}
		}
	}

	@Override
	byte[][] buildParamFrame(int page, int value) {
		// Builds a pitch-bend frame on channel page, which is expected to be 0-15. Values are
		// capped at 1023, so 1023 gives 0x70 and 0x7F, which receive decodes back to 1023.
		value = Math.min(value, 1023);
		setupFrame[0][0] = (byte)(224 | page);
		setupFrame[0][1] = (byte)((value & 7) << 4);
		setupFrame[0][2] = (byte)(((value & 1023) >> 3));
		return setupFrame;
	}

	@Override
	boolean hasFlag(int flag) {
		// An unknown code maps to -1, and the resulting index exception is caught and reported as
		// false.
		try {
			return states[findIndex(flag)];
		} catch(Exception e) {
		}
		return false;
	}

	@Override
	void setMode(int mode) {
		// inputMode gates receive: pressure and counter digits need 0 or below, pitch bend needs 1
		// or below, and faders need below 2.
		this.inputMode = mode;
	}

	@Override
	void configure(int mode, int flags) {
		super.configure(mode, flags);
		// A flags value of 0 or below becomes 20 before byte 4 of the commands is patched.
		if (flags <= 0) {
			flags = 20;
		}
		if (deviceType != 24) {
			identifyCommand[4] = (byte) (flags & 255);
			modeCommand[4] = (byte) (flags & 255);
			versionCommand[4] = (byte) (flags & 255);
			versionCommandAlt[4] = (byte) (flags & 255);
			statusCommand[4] = (byte) (flags & 255);
		}

		int rowCount = 2;
		if (deviceType == 23) {
			rowCount = 8;
		}

		// Rebuilding the buffers discards any row text already received.
		rowBuffers = new CharBuffer[rowCount];

		for(int i = 0; i < rowCount; i++) {
			rowBuffers[i] = CharBuffer.allocate(56);
		}

		// Only mode 0 changes blinkDelay; other modes keep the current value.
		if (mode == 0) {
			blinkDelay = 300;
		}
	}

	@Override
	byte[][] buildCommand(int offset, int value) {
		// Note-on on channel 0. An offset of 0 or below is used directly as the note, after taking
		// its absolute value; larger values go through findIndex. Any positive value sends
		// velocity 127.
		levelFrame[0][0] = -112;
		levelFrame[0][1] = (byte)(offset <= 0 ? Math.abs(offset) : findIndex(offset));
		levelFrame[0][2] = (byte)(value > 0 ? 127:0);
		// Releasing codes 310-313 sets busy, sets every level to 1 and posts message 64 after 70
		// ms. While busy is set, receive ignores channel pressure.
		if(offset >= 310 && offset <= 313 && value == 0) {
			busy = true;
			for(int i = 0; i < levels.length; i++) {
				levels[i] = 1;
			}
			if(handlerEnabled) {
				Message message = Message.obtain();
				message.what = 64;
				handler.sendMessageDelayed(message, 70L);
			}
		}
		return levelFrame;
	}

	@Override
	byte[][] buildSet(int page, int value) {
		// Codes 512 and 427 and codes 300-313 are sent as notes without going through
		// buildCommand; for example, 512 maps to note 101. Codes 310-313 released here set busy
		// and clear the levels to 0.
		if(page != 512 && page != 427) {
			switch(page) {
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
				break;
			case 310:
			case 311:
			case 312:
			case 313:
				if(value == 0) {
					busy = true;
					for(int i = 0; i < levels.length; i++) {
						levels[i] = 0;
					}

					if(handlerEnabled) {
						Message message = Message.obtain();
						message.what = 64;
						handler.sendMessageDelayed(message, 70L);
					}
				}
				break;
			default:
				return buildCommand(page, value);
			}
		} else if(page == 427) {
			levelFrame[0][0] = -112;
			levelFrame[0][1] = (byte)findIndex(427);
			levelFrame[0][2] = (byte)(value <= 0 ? 0 : 127);
			return levelFrame;
		}
		levelFrame[0][0] = -112;
		levelFrame[0][1] = (byte)findIndex(page);
		levelFrame[0][2] = (byte)(value <= 0 ? 0 : 127);
		return levelFrame;
	}

	@Override
	byte[][] buildQueryFrame(int page, int value) {
		// Same frame as buildSet's direct path, but without the busy or level side effects.
		levelFrame[0][0] = -112;
		levelFrame[0][1] = (byte)findIndex(page);
		levelFrame[0][2] = (byte)(value > 0 ? 127:0);
		return levelFrame;
	}

	@Override
	byte[][] buildBroadcast(int param, int value) {
		stateFrame[0][0] = -112;
		stateFrame[0][1] = (byte)findIndex(param);
		stateFrame[0][2] = (byte)(value > 0 ? 127:0);
		return stateFrame;
	}

	@Override
	byte[] buildQuery(int code) {
		// Types other than 24 answer code 1 with identifyCommand and code 3 with modeCommand. Byte
		// 4 of modeCommand is first restored to deviceType, overriding the flags value written by
		// configure.
		if(deviceType != 24) {
			if(code == 1)
				return identifyCommand;
			if(code == 3) {
				modeCommand[4] = (byte)deviceType;
				return modeCommand;
			}
		}
		return idleCommand;
	}

	private boolean isValidCommand(byte cmd) {
		// Command bytes 16 and 20 are interchangeable for device types 16 and 20, as are 17 and 21
		// for types 17 and 21; any other byte must equal deviceType.
		return ((cmd & 255) != 16 && (cmd & 255) != 20) || (deviceType != 16 && deviceType != 20) ?
			(((cmd & 255) != 17) && ((cmd & 255) != 21)) || (deviceType != 17 && deviceType != 21) ?
			(cmd == deviceType) : true : true;
	}

	@Override
	byte[][] buildChannelState(int param, int m4, int value) {
		// A value of -1 is sent as pressed and -2 as released.
		if(value == -1) {
			return buildChannelState(param, m4, 1);
		}
		if(value == -2) {
			return buildChannelState(param, m4, 0);
		}
		// The lowest set bit of m4 among bits 0-4 picks the bank of eight notes. For example,
		// param 3 with m4 = 4 gives note 19, which codeTable maps to code 4. Bit 5 alone maps to
		// note param + 104, and no matching bit returns null.
		for(int i = 0; i < 5; i++) {
			if((1 << i & m4) != 0) {
				return new byte[][] { { -112, (byte)(i * 8 + param), (byte)(value <= 0 ? 0:127) } };
			}
		}
		if((m4 & 32) != 0) {
			return new byte[][] { { -112, (byte)(param + 104), (byte)(value <= 0 ? 0:127) } };
		} else {
			return null;
		}
	}

	@Override
	byte[][] buildRequest(int flag, int level) {
		// Control change on channel 0. For types other than 23, flags 0-7 use controllers 16-23
		// and flag 8 uses controller 60; type 23 uses the flag itself as the controller.
		levelFrame[0][0] = -80;
		if(deviceType != 23) {
			if(flag < 8) {
				levelFrame[0][1] = (byte)(16 | flag);
			} else if(flag == 8) {
				levelFrame[0][1] = 60;
			}
		} else {
			levelFrame[0][1] = (byte)(0 | flag);
		}
		// A level of 0 or below sets bit 6 above its magnitude, so -3 becomes 67. Flags of 8 or
		// above cap the magnitude at 14 for types other than 23.
		if(flag >= 8 && deviceType != 23) {
			levelFrame[0][2] = (byte)(level <= 0 ? 64 + Math.min(14, Math.abs(level)) : Math.min(14, Math.abs(level)));
		} else {
			levelFrame[0][2] = (byte)(level <= 0 ? 64 + Math.abs(level) : level);
		}
		return levelFrame;
	}

	@Override
	byte[][] buildText(int type, int size, String string) {
		// Strings longer than 56 characters produce no frame.
		if(string.length() > 56) {
			return null;
		}

		System.arraycopy(frameHeader, 0, textFrame[0], 0, frameHeader.length);
		textFrame[0][5] = 18;
		// Bit 1 of type selects the second half by adding 56. Size is both the start column in
		// byte 6 and the offset of the copy.
		int i = ((type & 2) == 0) ? 0 : 56;
		textFrame[0][6] = (byte) (i + size);
		i = 7;
		do {
			if(i >= textFrame[0].length) {
				break;
			}
			textFrame[0][i] = 32;
			i++;
		} while(true);

		// A 56-character string at size 0 fills bytes 7-62 and leaves byte 63 for the terminator.
		// Longer runs are cut at the frame end, and their last byte is then replaced by -9.
		if(string.length() + size + 7 < textFrame[0].length) {
			System.arraycopy(string.getBytes(), 0, textFrame[0], 7 + size, string.length());
		} else {
			System.arraycopy(string.getBytes(), 0, textFrame[0], 7 + size, textFrame[0].length - (7 + size));
		}
		textFrame[0][textFrame[0].length - 1] = -9;
		return textFrame;
	}

	@Override
	byte[][] buildStatus(int type) {
		// Sends a blank row: the first half when type is not 1, the second half (position 56) when
		// it is.
		System.arraycopy(frameHeader, 0, textFrame[0], 0, frameHeader.length);
		textFrame[0][5] = 18;
		textFrame[0][6] = (byte) (type != 1 ? 0 : 56);
		int i = 7;
		do {
			if(i >= textFrame[0].length) {
				break;
			}
			textFrame[0][i] = 32;
			i++;
		} while(true);

		textFrame[0][textFrame[0].length - 1] = -9;
		return textFrame;
	}
}
