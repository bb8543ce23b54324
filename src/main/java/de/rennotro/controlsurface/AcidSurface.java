/*
 * Implements the Acid profile: it turns surface buttons, page selections, jog and range moves,
 * text rows and sysex into midiOutput calls and controlSurface display updates. State is shared
 * across the handlers. setFocus in mode 204 raises pendingInsertRefresh, and the following
 * handleSelect 204 turns it into peAssigned. peAssigned then gates the step buttons in
 * handleButtonEvent and the PE readout in handleTextInput. acceptsMessage records the selected
 * channel in channelBase and lastSelectedIndex. handleRange and handleToggle clear that selection
 * by pulsing channel state 8, and lastTouched lets handleRange defer a selection until
 * handleTextInput sees the next name row.
 */
package de.rennotro.controlsurface;

import app.device.DawcDevice;

class AcidSurface extends DawProfile {
	/**
	 * Set from text row 2 in handleTextInput; a value equal to "PE" in any case marks a PE
	 * assignment. It starts non-null so the equalsIgnoreCase checks never throw.
	 */
	String assignmentName = "";
	/**
	 * Each of these arrays holds a single entry, filled in by the constructor.
	 */
	int[] defaultIcons, modeIds;
	/**
	 * Cycles through 0..7 with wraparound at both ends, so the bank broadcasts always use
	 * parameters 403 to 410.
	 */
	private int bankIndex;
	/**
	 * Channel that was given a state-8 on/off pulse and must be pulsed again before another
	 * selection; -1 means there is nothing to undo.
	 */
	private int lastSelectedIndex;
	/**
	 * When false, handleButtonEvent ignores channels 302 and 303, and handleTextInput skips the PE
	 * line unless assignmentName is PE.
	 */
	private boolean peAssigned;
	/**
	 * Raised by setFocus in inserts mode and consumed by the next inserts selection, which keeps
	 * peAssigned true.
	 */
	private boolean pendingInsertRefresh;

	AcidSurface(DawcDevice xmlChunk, ControlSurface controlSurface) {
		super(xmlChunk, controlSurface);
		profileName = "Acid";
		dawType = 12;
		// Indexed by the page number chosen in handleButtonEvent: send→2→203, plugin→3→204,
		// instr→4→200, track→5→201, and anything else →0→202.
		pageCodes = new int[] {202, 205, 203, 204, 200, 201};
		modeIds = new int[] {8};
		defaultIcons = new int[] {R.drawable.write_0};
		// Eight button rows. Each row has the same length as the matching row of controlGroups: 4,
		// 6, 8, 4, 8, 7, 7, 7.
		controlLabels = new String[][] {
				{"SMPTE", "Meters", "Flip", "Video"},
				{"Output", "Input", "Pan", "Sends", "Inserts", "Settings"},
				{"Mrk.1/9", "Mrk.2/10", "Mrk.3/11", "Mrk.4/12", "Mrk.5/13", "Mrk.6/14", "Mrk.7/15", "Mrk.8/16"}, 
				{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"}, 
				{"Add Trk.", "Add Bus", "Mixer" , "V-Preview", "Plug-Ins", "Bus-Tracks", "Dock Area", "Track List" }, 
				{"Shift", "Option", "Autom.", "FX-Byp.", "Metro.", "Save", "Undo"}, 
				{"Control", "Alt", "Surr.", "Downmix", "Dim", "Enter", "Cancel"}, 
				{"Marker", "Region", "Loop", "Mrk.In", "Mrk.Out", "Ev.Trim", "RTZ"}};
		// Parallel to controlLabels: one group number from 0 to 2 for every label in the row at
		// the same index.
		controlGroups = new int[][] {
				{ 0, 0, 0, 0 },
				{ 1, 1, 1, 1, 1, 1 },
				{ 2, 2, 2, 2, 2, 2, 2, 2 },
				{ 0, 0, 0, 0 },
				{ 2, 2, 2, 2, 2, 2, 2, 2 },
				{ 1, 1, 2, 2, 2, 0, 0 },
				{ 1, 1, 2, 2, 2, 0, 0},
				{ 0, 0, 0, 1, 1, 2, 2 }
		};
		lockableIds = new int[] {ViewIds.csf_smpte_beats, ViewIds.csf_shift, ViewIds.csf_option, ViewIds.csf_alt, ViewIds.csf_control };
	}

	/**
	 * Dispatches by channel. true means the event is consumed; false lets the caller process it
	 * too. Any exception is swallowed and also yields false. The page_eq and fa1/ft1 branches send
	 * a response and still return false.
	 */
	@Override
	protected boolean handleButtonEvent(final int channel, final int value, final boolean onFocus, final boolean shift) {
		try {
			int param;
			// Step up/down: a press (value 1) sends request 4 with +1 for 302 and −1 for 303.
			// Releases are consumed without sending anything.
			if (channel == 302 || channel == 303) {
				if (!peAssigned)
					return false;
				if (value == 1) 
					midiOutput.sendRequest(4, (channel == 302) ? 1 : -1);
				return true;
			} else if (channel == ViewIds.mix || channel == ViewIds.fa2) {
				// Four codes: 417 for a plain press and 413 with focus; with shift, 423 without
				// focus (gated by the Automation feature check) and 424 with focus.
				if (shift) {
					if (!onFocus) {
						// If the feature check fails, the event is still consumed but nothing is
						// sent.
						if (!checkFeature("Automation", value))
							return true;
						midiOutput.handleResponse(423, value);
					} else midiOutput.handleResponse(424, value);
				} else {
					if (!onFocus) midiOutput.handleResponse(417, value);
					else midiOutput.handleResponse(413, value);
				}
				return true;
			} else if (channel == ViewIds.page_plugin || channel == ViewIds.page_pan || channel == ViewIds.page_send 
					|| channel == ViewIds.page_instr || channel == ViewIds.page_track) {
				// On press only, the page picks the sub-state, for example page_plugin → index 3 →
				// pageCodes[3] = 204.
				if (value == 1) {
					int page = (channel == ViewIds.page_eq) ? 1
							: (channel == ViewIds.page_send) ? 2
									: (channel == ViewIds.page_plugin) ? 3
											: (channel == ViewIds.page_instr) ? 4
													: (channel == ViewIds.page_track) ? 5
															: 0;
					controlSurface.setSubState(pageCodes[page]);
				}
				if (isAllowed(channel, value)) {
					// Presses, and releases while a sub-state is set, query the sub-state. A
					// release with sub-state 0 queries the current mode instead.
					param = (value != 0 || controlSurface.getSubState() != 0) ?
							controlSurface.getSubState() : controlSurface.getMode();
					midiOutput.queryParam(param, value);
				}
				return true;
			} else if (channel == ViewIds.page_eq) {
				midiOutput.handleResponse(400, value);
			} else if (channel == ViewIds.tp_locl) {
				// Unshifted, 511 is sent at once; shifted, 508 goes through sendWithDelay with 419
				// as its third argument.
				if (!shift) {
					midiOutput.handleResponse(511, value);
				} else midiOutput.sendWithDelay(508, value, 419);
				return true;
			} else if (channel == ViewIds.tp_locr) {
				// Both cases here use sendWithDelay with 419: 511 unshifted, 509 shifted.
				if (!shift) {
					midiOutput.sendWithDelay(511, value, 419);
				} else midiOutput.sendWithDelay(509, value, 419);
				return true; 
			} else if (channel == ViewIds.fa1 || channel == ViewIds.ft1) {
				midiOutput.handleResponse(511, value);
			} else if (channel == ViewIds.tp_in) {
				if (!shift) {
					midiOutput.handleResponse(508, value);
				} else {
					if (value > 0) {
						// Wraps below zero: from bankIndex 0, a press moves to 7 and broadcasts
						// 410.
						bankIndex = (bankIndex > 0) ? bankIndex - 1 : 7;
					}
					// Broadcast on both press and release, but only the press moves the index. The
					// release therefore repeats the same parameter.
					midiOutput.broadcastParam(403 + bankIndex, value);	
				}
				return true;
			} else if (channel == ViewIds.fa4 || channel == ViewIds.ft5) {
				midiOutput.sendWithDelay(511, value, 419);
				return true;
			} else if (channel == ViewIds.tp_out) {
				if (!shift) {
					midiOutput.handleResponse(509, value);
				} else {
					if (value > 0)
						bankIndex = (bankIndex < 7) ? bankIndex + 1 : 0;
					midiOutput.broadcastParam(403 + bankIndex, value);	
				}
				return true;
			} else if (channel == ViewIds.tp_bta) {
				if (!shift) {
					midiOutput.handleResponse(507, value);
				} else {
					if (!checkFeature("Setting markers", value))
						return true;
					midiOutput.broadcastParam(506, value);
				}
				return true;
			} else if (channel == ViewIds.tp_win) {
				// With shift held, this branch returns false so the caller handles the key.
				if (!shift) {
					midiOutput.handleResponse(417, value);
					return true;
				}
			} else if (channel == ViewIds.fa3) {
				if (!checkFeature("Automation", value))
					return true;
				midiOutput.handleResponse(423, value);
				return true;
			} else if (channel == ViewIds.bt_locl) {
				// Four cases: no shift and no focus sends 511; shift without focus steps the bank
				// down; shift with focus is passed on as false; focus without shift is consumed
				// with nothing sent.
				if (!shift && !onFocus) {
					midiOutput.handleResponse(511, value);
				} else if (!onFocus && shift) {
					if (value > 0) {
						bankIndex = (bankIndex > 0) ? bankIndex - 1 : 7;
					}
					midiOutput.broadcastParam(403 + bankIndex, value);	
				} else if (onFocus && shift) {
					return false;
				}
				return true;
			} else if (channel == ViewIds.bt_locr) {
				// Mirrors bt_locl: a delayed 511, a bank step up with wrap to 0, or a false return
				// when focused with shift.
				if (!shift && !onFocus) {
					midiOutput.sendWithDelay(511, value, 419);
				} else if (!onFocus && shift) {
					if (value > 0)
						bankIndex = (bankIndex < 7) ? bankIndex + 1 : 0;
					midiOutput.broadcastParam(403 + bankIndex, value);	
				} else if (onFocus && shift) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Sends editor, save, marker and automation channels through the free-version check. Every
	 * other channel is allowed.
	 */
	@Override
	protected boolean isAllowed(int channel, int value) {
		if (channel == ViewIds.csf_send || channel == ViewIds.csf_track || 
				channel == ViewIds.csf_eq || channel == ViewIds.csf_instr || 
				channel == ViewIds.page_plugin || channel == ViewIds.page_eq || 
				channel == ViewIds.page_instr || channel == ViewIds.page_track) {
			return controlSurface.checkFreeVersion("Editor", value);
		} else if (channel == ViewIds.csf_save) {
			return controlSurface.checkFreeVersion("Save functionality", value);
		} else if (channel == ViewIds.csf_marker || channel == ViewIds.csf_replace || channel == ViewIds.csf_drop) {
			return controlSurface.checkFreeVersion("Marker setting", value);
		} else if (channel == ViewIds.csf_read)
			return controlSurface.checkFreeVersion("Automation", value);
		return true;
	}

	@Override
	protected boolean setFocus(int channel) {
		// Modes 200 to 203 refuse focus. Inserts mode (204) pulses channel state 16 on and then
		// off 10 ms apart, blocking the calling thread. Any other mode accepts focus with no
		// action.
		switch (controlSurface.getMode()) {
		case 200:
		case 201:
		case 202:
		case 203:
			return false;
		case 204:
			// Raised before the pulse so that the inserts selection this triggers keeps peAssigned
			// instead of clearing it.
			pendingInsertRefresh = true;
			midiOutput.setChannelState(channel, 16, 1);
			try {
				Thread.currentThread().sleep(10);
			} catch (InterruptedException e) {}
			midiOutput.setChannelState(channel, 16, 0);
			break;
		}
		return true;
	}

	/**
	 * msg[0] is the page code and msg[1] its lit state, where 1 selects the lit icon. Only a value
	 * above zero switches the mode, the title and the label source.
	 */
	@Override
	protected boolean handleSelect(int[] msg, boolean onFocus, boolean shift) {
		try {
			// In surface mode 8 selections are left to the caller.
			if (surfaceMode == 8)
				return false;
			switch (msg[0]) {
			case 200:
				controlSurface.handleKey(ViewIds.page_instr, (msg[1] == 1) ? R.drawable.instr_1 : R.drawable.instr_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(200);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Outputs");
					// The port config starts at the bank of four holding channelBase, for example
					// channelBase 6 → 4.
					controlSurface.applyPortConfig((channelBase / 4) * 4, null, controlSurface.getLabelRow(1), channelBase);
				}
				break;
			case 201:
				controlSurface.handleKey(ViewIds.page_track , (msg[1] == 1) ? R.drawable.track_1 : R.drawable.track_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(201);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Inputs");
					controlSurface.applyPortConfig((channelBase / 4) * 4, null, controlSurface.getLabelRow(1), channelBase);
				}
				break;
			case 202:
				controlSurface.handleKey(ViewIds.page_pan, (msg[1] == 1) ? R.drawable.pan_1 : R.drawable.pan_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(202);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
					controlSurface.setSessionNames(controlSurface.getLabelRow(0));
				}
				break;
			case 203:
				controlSurface.handleKey(ViewIds.page_send, (msg[1] == 1) ? R.drawable.send_1 : R.drawable.send_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(203);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
					controlSurface.applyPortConfig((channelBase / 4) * 4, null, controlSurface.getLabelRow(0), channelBase);
				}
				break;
			case 204:
				controlSurface.handleKey(ViewIds.page_plugin, (msg[1] == 1) ? R.drawable.plugin_1 : R.drawable.plugin_0, msg[1]);
				if (msg[1] > 0) {
					// The title is written only on entering inserts. Repeated selections do not
					// overwrite the parameter name that handleTextInput shows here.
					if (controlSurface.getMode() != 204)
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Inserts");
					controlSurface.setMode(204);
					controlSurface.applyPortConfig((channelBase / 4) * 4, null, controlSurface.getLabelRow(1), channelBase);
					// peAssigned survives only if setFocus just ran or the assignment is PE; the
					// pending flag is consumed in that case.
					if (!pendingInsertRefresh && !assignmentName.equalsIgnoreCase("PE"))
						peAssigned = false;
					else {
						peAssigned = true;
						pendingInsertRefresh = false;
					}
				}
				break;
			}
			// Any lit page, including codes outside 200 to 204, clears both PE flags unless the
			// mode is still inserts.
			if (msg[1] > 0 && controlSurface.getMode() != 204)
				peAssigned = pendingInsertRefresh = false;
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Key 256 counts as a modifier in addition to those accepted by the base profile.
	 */
	@Override
	boolean isModifierKey(int keyCode) {
		if (keyCode == 256)
			return true;
		return super.isModifierKey(keyCode);
	}

	@Override
	protected boolean runSaveOption(final int note) {
		// Notes 0 to 3 send 429, 430, 432 and 431; notes 2 and 3 are not in numeric order. Each is
		// sent as a press then a release. Other notes send nothing but still return true.
		switch (note) {
		case 0:
			try {
				midiOutput.handleResponse(429, 1);
				midiOutput.handleResponse(429, 0);
			} catch (Exception e) {}
			break;
		case 1:
			try {
				midiOutput.handleResponse(430, 1);
				midiOutput.handleResponse(430, 0);
			} catch (Exception e) {}
			break;
		case 2:
			try {
				midiOutput.handleResponse(432, 1);
				midiOutput.handleResponse(432, 0);
			} catch (Exception e) {}
			break;
		case 3:
			try {
				midiOutput.handleResponse(431, 1);
				midiOutput.handleResponse(431, 0);
			} catch (Exception e) {}
			break;
		}
		return true;
	}

	@Override
	protected boolean startSync() {
		// Press/release pairs are sent for 204, 200, command 313 and 202, with sleeps of about 70
		// ms in total between them. The pan page query (202) comes last. An exception stops the
		// remaining steps, and the method still returns true.
		try {
			midiOutput.queryParam(204,1);
			try {
				Thread.currentThread().sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.queryParam(204,0);
			try {
				Thread.currentThread().sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.queryParam(200,1);
			try {
				Thread.currentThread().sleep(10);
			} catch (InterruptedException e) {}
			midiOutput.queryParam(200,0);
			midiOutput.sendCommand(313, 1);
			midiOutput.sendCommand(313, 0);
			try {
				Thread.currentThread().sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.queryParam(202,1);
			midiOutput.queryParam(202,0);
		} catch (Exception e) {}
		return true;
	}

	@Override
	int getBank() {
		// In modes 203, 204 and 205 the bank is 0. Otherwise it is the first channel of the group
		// of four, for example channelBase 5 → 4.
		return (controlSurface.getMode() != 203 && 
				controlSurface.getMode() != 204 &&
				controlSurface.getMode() != 205) ? (channelBase / 4) * 4 : 0;
	}

	@Override
	protected boolean handleRange(int mode, int value, int changed) {
		try {
			// Any move in mode 0 or 1 with changed above zero first undoes a pending selection
			// pulse.
			if (mode >= 0 && changed > 0) {
				if (lastSelectedIndex != -1) {
					midiOutput.setChannelState(lastSelectedIndex, 8, 1);
					midiOutput.setChannelState(lastSelectedIndex, 8, 0);
					lastSelectedIndex = -1;
				}
			}
			// Mode −1 shifts the bank with 310 or 311 depending on the sign of value. On release
			// it stores channelBase in lastTouched if nothing is pending, so handleTextInput
			// reselects that channel after the new names arrive.
			if (mode == -1) {
				midiOutput.sendCommand(value < 0 ? 310 : 311, changed);
				if (changed == 0 && lastTouched < 0)
					lastTouched = channelBase;
				return true;
			} else if (mode == 0) {
				// Inside the bank, a release selects the neighbouring channel, for example
				// channelBase 3 with value 1 → sendButton(4). Presses are consumed.
				if ((value < 0 && channelBase > 0) || (value > 0 & channelBase < 7)) {
					if (changed == 0)
						sendButton(channelBase + value, false);
					return true;
				}
				// at the edge of the bank: wrap to the other end and shift the bank
				if (changed == 1) {
					// On press, the opposite edge is stored: from channel 7 moving up, channel 0
					// is reselected after the bank shift. A second wrap while one is pending
					// returns false.
					if (lastTouched < 0)	
						lastTouched = (channelBase == 7) ? 0 : 7;	
					else return false;
					// The bank shift is replayed as a press and a release. Because lastTouched is
					// already set, the release branch does not replace it.
					handleRange(-1, value, 1);
					handleRange(-1, value, 0);
				}
				return true;
			} else if (mode == 1) {
				// Mode 1 sends 312 or 313 depending on the sign of value.
				midiOutput.sendCommand(value < 0 ? 312 : 313, changed);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	protected void onStateChange(int value, boolean onFocus) {
		try {
			// Only values 0 and 1 change the mix key. With focus it shows the edit icon; otherwise
			// it shows mix for 0 and write for 1.
			if (value == 0)
				controlSurface.handleKey(ViewIds.mix, onFocus ? R.drawable.edit_0 : R.drawable.mix_0, -1);
			else if (value == 1)
				controlSurface.handleKey(ViewIds.mix, onFocus ? R.drawable.edit_0 : R.drawable.write_0, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean handleToggle(int idx, boolean onFocus, int msgWord) {
		try {
			// Toggles are handled only in surface mode 2; in other modes false is returned.
			if ((surfaceMode == 2)) {
				// The upper byte must be non-zero: msgWord 0x0100 proceeds, while 0x0001 is
				// consumed silently.
				boolean offset = (msgWord >> 8) != 0;
				if (!offset)
					return true;
				if (onFocus) {
					if (lastSelectedIndex != -1) {
						midiOutput.setChannelState(lastSelectedIndex, 8, 1);
						midiOutput.setChannelState(lastSelectedIndex, 8, 0);
						lastSelectedIndex = -1;
					}
					// The toggled channel is pulsed and remembered only if it is not already the
					// selected channel.
					if (channelBase != idx) {
						midiOutput.setChannelState(idx, 8, 1);
						midiOutput.setChannelState(idx, 8, 0);
						lastSelectedIndex = idx;
					}
					midiOutput.setChannelState(idx, 32, 1);
				} else midiOutput.setChannelState(idx, 32, 0);
				return true;
			} 
		} catch (Exception e) {}
		return false;
	}

	@Override
	protected boolean handleSysex(int[] msg, boolean onFocus, boolean shift) {
		try {
			if (surfaceMode == 8)
				return false;
			int code = msg[0];
			// Code 400 only mirrors its state onto the EQ page key and stops there.
			if (code == 400) {
				controlSurface.handleKey(ViewIds.page_eq, -1, msg[1]);
				return true;
			}
			// The mix key mirrors 423/424 only when option 0 is set. The message then still goes
			// to the base handler.
			if ((code == 423 || code == 424) && controlSurface.isOptionSet(0))
				controlSurface.handleKey(ViewIds.mix, -1, msg[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.handleSysex(msg, onFocus, shift);
	}

	@Override
	protected boolean acceptsMessage(int[] msg, boolean onFocus, boolean shift) {
		// Bit value 8 of msg[1] with a positive msg[2] marks msg[0] as the selected channel, for
		// example msg[1] = 9. false is always returned, so the message continues to the other
		// handlers.
		if ((msg[1] & 8) != 0 && msg[2] > 0) {
			channelBase = msg[0];
			lastSelectedIndex = channelBase;
		}
		return false;
	}

	@Override
	protected boolean handleTextInput(int index, String text) {
		try {
			switch (index) {
			case 0:
				// Completes the reselection that handleRange deferred until new names arrived.
				if (lastTouched >= 0) {
					sendButton(lastTouched, false);
					lastTouched = -1;
				}
				// In inserts mode, for example "Band 3 Freq|Track2 x": the name shown is "Track2",
				// taken between "|" and the next space. The parameter is the rest after that
				// space. If a control is selected, the text before "|" is used instead, so this
				// example becomes "B.3 Freq", capped at 12 characters. With no space after "|",
				// substring throws and false is returned.
				if (controlSurface.getMode() == 204 && text.indexOf("|") != -1) {
					String name = text.substring(text.indexOf("|") + 1, text.indexOf(" ", text.indexOf("|")));
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, name);
					String param = text.substring(text.indexOf(" ", text.indexOf("|"))).trim();
					if (controlSurface.getLastSelected() != -1) {
						param = text.substring(0, text.indexOf("|")).trim();
						if (param.indexOf("Band") != -1)
							param = "B." + param.substring(5);
						if (param.length() > 12)
							param = param.substring(0, 12);
					}
					controlSurface.showDisplayText(ViewIds.pNameDisplay, param);
				} else {
					// The track name is read from label row 0 before setLabels replaces that row
					// with the new text.
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
					controlSurface.setLabels(0, text, -1);
					if (controlSurface.getMode() == 202 || controlSurface.getMode() == 203)
						controlSurface.setSessionNames(controlSurface.getLabelRow(0));
				}
				return true;
			case 1:
				if (controlSurface.getMode() == 204 && controlSurface.getLastSelected() != -1) {
					String param = text.substring(0, text.indexOf("|")).trim();
					if (param.length() > 12)
						param = param.substring(0, 12);
					controlSurface.showDisplayText(ViewIds.valueDisplay, param);
					return true;
				} else {
					controlSurface.setLabels(1, text, -1);
					if (controlSurface.getMode() == 201 || 
							controlSurface.getMode() == 200 ||
							controlSurface.getMode() == 204)
						controlSurface.setSessionNames(controlSurface.getLabelRow(1));
					else if (controlSurface.getMode() == 202 || controlSurface.getMode() == 203)
						controlSurface.showDisplayText(ViewIds.valueDisplay, controlSurface.getLabelRow(1)[active ? focusedControl : controlSurface.getLastSelected()]);
				}
				if (peAssigned || assignmentName.equalsIgnoreCase("PE")) {
					// The substring keeps the "|": "x|Freq 2k/y" gives "PE |Freq 2k". With no "/"
					// the call throws and false is returned, although the labels were already
					// updated.
					text = text.substring(text.indexOf("|"), text.indexOf("/", text.indexOf("|"))).trim();
					controlSurface.showDisplayText(ViewIds.assignmentDisplay, "PE " + text);
				}
				return true;
			case 2:
				assignmentName = text;
				if (assignmentName.equalsIgnoreCase("PE"))
					peAssigned = true;
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, assignmentName);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	protected boolean handleTextRow(int row, boolean[] rows, String s) {
		switch (row) {
			case 0:
				// Splits the row into eight 7-character columns; column 2, for example, is
				// characters 14 to 20. Columns beyond the end of a short row throw inside the loop
				// and keep their earlier text.
				for (int i = 0; i < 8; ++i) {
					try {
						labelTexts[i] = s.substring(i * 7, i * 7 + 7).trim();
					} catch (Exception e) {}
				}
				try {
					controlSurface.setLabels(0, s, -1);
				} catch (Exception e) {}
				return true;
			case 1:
				for (int i = 0; i < 8; ++i) {
					try {
						// A column replaces its stored label only when its trimmed text is longer
						// than one character.
						if (s.substring(i * 7, i * 7 + 7).trim().length() > 1)
							columnLabels[i] = s.substring(i * 7, i * 7 + 7).trim();
					} catch (Exception e) {}
				}
				return true;
			case 2:
				// Row 2 is consumed without using its text.
				return true;
		}
		return false;
	}

	@Override
	protected boolean handleIdle(int[] msg) {
		return false;
	}
	@Override
	protected CharSequence[] getMenuItems() {
		return new CharSequence[] {"Save", "Undo", "Enter", "Cancel"};
	}
}
