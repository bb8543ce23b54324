/*
 * Implements the Mixbus profile of a DAW control surface. It turns surface switches, buttons,
 * encoders and page selections into numeric codes sent through the device with handleResponse,
 * queryParam or sendCommand. It feeds replies back to the display: automation replies set
 * automationMode and its icon, transport replies set button states and transportFlags, and text
 * input fills label rows and name or value displays. startSync has to succeed first: it blinks a
 * channel state until ObjectTunnel.dawResponded turns true, then requests the pan page and nudges
 * the bank. channelBase is taken from acceptsMessage and drives banking, range moves and label
 * lookups.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

class MixbusSurface extends DawProfile {
	String valueText;
	boolean bankLocked, toggleState;
	/**
	 * Always 0..3; it indexes the three automation arrays below and wraps after 3.
	 */
	int automationMode;
	/**
	 * Parallel tables indexed by automationMode: index 0 is code 423 with read_0 and skin color 9,
	 * index 1 is 428 with off_0 and color 8, matching the reverse mapping in handleSysex.
	 */
	int[] automationColors, automationCommands, automationIcons;
	/**
	 * When set, selecting the pan page re-applies the port configuration; applying new labels in
	 * handleTextInput clears it.
	 */
	private boolean panPending;

	MixbusSurface(DawcDevice midiOut, ControlSurface parent) {
		super(midiOut, parent);
		
		profileName="Mixbus";
		dawType = 0x10;
		// Order matters: handleButtonEvent picks entries by index (0 pan 202, 1 EQ 204, 2 send
		// 201, 3 plugin 203, 4 instr 205, 5 track 200), and onStateChange pairs each entry with
		// pageViewIds at the same index.
		pageIds = new int[]{202, 204, 201, 203, 205, 200};
		automationCommands = new int[] {423, 428, 426, 424};
		automationIcons = new int[]{DrawableIds.read_0, DrawableIds.off_0, DrawableIds.touch_0, DrawableIds.write_1};
		automationColors = new int[]{9, 8, 9, 9};
		
		lockableIds = new int[]{ ViewIds.csf_shift, ViewIds.csf_option, ViewIds.csf_alt, ViewIds.csf_control };
		
		controlGroups[6][4] = 2;
	}	

	@Override
	protected boolean handleSwitch(int id, boolean inputOn, int type) {
		// Only surfaceMode 8 yields false; in every other case the switch counts as handled, even
		// when an exception is swallowed.
		if (surfaceMode == 8 )
			return false;
		
		// On release only one case sends anything: a type-1 switch on the EQ page (204) with
		// channel flag 1 set sends code 422 off.
		if (!inputOn) {
			try {
				if (type == 1 && controlSurface.getMode() == 204 && controlSurface.getChannelFlag(1)) {
					midiOutput.handleResponse(422, 0);
				} 
			} catch (Exception e) {}
			return true;
		}
		try {
			if (surfaceMode==8  )
				return false;

			// Type 0 only captures the current value display text; type 1 sends the button, and
			// type 2 resets the cursor and pulses the key.
			if (type == 0) {
				valueText = controlSurface.getViewText(ViewIds.valueDisplay);
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		if (type == 1) {
			sendButton(id, false);
		} else if (type == 2) {
			controlSurface.onCursorMoved(-1, 0);
			controlSurface.pulseButton(id, true);
		}
		return true;
	}
	
	@Override
	protected boolean isAllowed(int f, int s) {
		// Groups feature ids into editor pages (0), automation (1) and save/undo (3); any other id
		// is allowed without a check, e.g. csf_read becomes 1 and is checked as "Automation".
		if (f == ViewIds.csf_track
				|| f == ViewIds.csf_send || f == ViewIds.csf_plugin || f == ViewIds.csf_instr) {
			f = 0;
		}
		else if (f == ViewIds.csf_read || f == ViewIds.csf_write || f == ViewIds.csf_latch) f = 1;
		else if (f == ViewIds.csf_save || f == ViewIds.csf_undo) f = 3;
		else return true;
		return controlSurface.checkFreeVersion(f == 0 ? "Editor" : (f == 1 ? "Automation" : "Save functionality"), s);
	}
	
	@Override
	protected boolean handleSelect(int[] pageInfo, boolean hasAlt, boolean hasShift) {
		if (surfaceMode == 8) return false;
		try {
			// pageInfo[0] is the page id and pageInfo[1] its state: only state 1 picks the lit
			// icon, and mode and page name change only for a state above 0.
			switch (pageInfo[0]) {
			case 200:
				controlSurface.handleKey(ViewIds.page_track, pageInfo[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, pageInfo[1]);
				if (pageInfo[1] > 0) {
					controlSurface.setMode(200);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Tr.Params");
				}
				break;
			case 201:
				controlSurface.handleKey(ViewIds.page_send, pageInfo[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, pageInfo[1]);
				if (pageInfo[1] > 0) {
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
					controlSurface.setMode(201);
				}
				break;
			case 202:
				controlSurface.handleKey(ViewIds.page_pan, pageInfo[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, pageInfo[1]);
				if (pageInfo[1] > 0) {
					if (panPending)
						controlSurface.applyPortConfig(channelBase > 3 ? 4 : 0, ObjectTunnel.getPortValues(true), controlSurface.getLabelRow(0), channelBase);
					panPending = false;
					controlSurface.setMode(202);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
				}
				break;
			case 203:
				controlSurface.handleKey(ViewIds.page_plugin, pageInfo[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, pageInfo[1]);
				if (pageInfo[1] > 0) {
					controlSurface.showDisplayText(ViewIds.pNameDisplay, " - ");
					controlSurface.setMode(203);
				}
				break;
			case 204:
				// For EQ the mode and name are set before the key is drawn; the other pages draw
				// the key first.
				if (pageInfo[1] > 0) {
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "EQ");
					controlSurface.setMode(204);
				}
				controlSurface.handleKey(ViewIds.page_eq, pageInfo[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, pageInfo[1]);
				break;
			case 205:
				controlSurface.handleKey(ViewIds.page_instr, pageInfo[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, pageInfo[1]);
				if (pageInfo[1] > 0) {
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Compressor");
					controlSurface.setMode(205);
					controlSurface.onCursorMoved(-1, 0);
				}
				break;
			default:
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	@Override
	boolean isModifierKey(int id) {
		// Id 1 is never a modifier, ids 2 and 256 always are, and every other id is left to the
		// base profile.
		if (id == 1) return false;
		if (id == 2 ||  id == 256)
			return true;
		return super.isModifierKey(id);
	}
	
	@Override
	protected void sendPageInit(int type) {
		try {
			super.sendPageInit(type);
			// Type 0 also draws the instr page key with its lit icon.
			if (type == 0) {
				controlSurface.handleKey(ViewIds.page_instr, DrawableIds.instr_1, -1);
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected boolean runSaveOption(int id) {
		try {
			// Ids 0..3 send codes 429..432, each as a press (1) followed by a release (0); other
			// ids send nothing but still return true.
			if (id == 0) {
				midiOutput.handleResponse(429, 1);
				midiOutput.handleResponse(429, 0);
			} else if (id == 1) {
				midiOutput.handleResponse(430, 1);
				midiOutput.handleResponse(430, 0);
			} else if (id == 2) {
				midiOutput.handleResponse(431, 1);
				midiOutput.handleResponse(431, 0);
			} else if (id == 3) {
				midiOutput.handleResponse(432, 1);
				midiOutput.handleResponse(432, 0);
			}
		} catch (Exception e) {}
		return true;
	}
	
	@Override
	protected void onSelect(int type) {
		try {
			// Only for type 2 when the pan page is not already the mode: it requests page 202 with
			// a press and release 20 ms apart, then waits 100 ms, blocking the calling thread for
			// about 120 ms.
			if (type == 2 && controlSurface.getMode() != 202) {
				midiOutput.queryParam(202, 1);
				try {
					Thread.currentThread().sleep(20);
				} catch (InterruptedException e) {}				
				midiOutput.queryParam(202, 0);
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {}
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected boolean startSync() {
		// Without a device there is nothing to sync, so it reports failure.
		if (midiOutput == null) return false;
		
		try {
			int retries = 0;
			int state = 0;
			
			//blink test
			while (!ObjectTunnel.dawResponded) {
				// Each pass sets channel 8 to the same alternating value for both last arguments,
				// so the state blinks every 500 ms until the DAW answers.
				midiOutput.setChannelState(state != 0 ? 1 : 0, 8, 1);
				midiOutput.setChannelState(state != 0 ? 1 : 0, 8, 0);
				state = (state + 1) % 2;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				// retries reaches 31 after about 15.5 s of blinking; the alert is shown once and
				// the loop ends without rechecking the reply flag.
				if (++retries > 30) {
					controlSurface.showMessage("alertDialog_No response from DAW!"
										+ "\n\nCheck the MIDI routing"
										+ " and the DAW's remote control setup.");
					break;
				}
			}
			
			// Only the timeout path leaves retries above 30, so this separates a timeout from a
			// DAW reply.
			if (retries > 30) return false;
			
			try {Thread.sleep(50);} catch (InterruptedException e) {}
			
			// Requests the pan page (202) with a press and release, the same page onSelect falls
			// back to.
			midiOutput.queryParam(202, 1);
			try {Thread.sleep(20);} catch (InterruptedException e) {}
			midiOutput.queryParam(202, 0);

			controlSurface.showDisplayText(ViewIds.assignmentDisplay, "PN");
			midiOutput.sendCommand(311, 1);
			try {Thread.sleep(20);} catch (InterruptedException e) {}
			midiOutput.sendCommand(311, 0);
			
			// Marks the profile modified before the reset pulses, which set the flag again
			// themselves.
			modified = true;
			sendResetPulse(-1);
			// Presses channel button 1 and then 0 with 50 ms between, leaving channel 0 selected.
			sendButton(1, false);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
			sendButton(0, false);
		} catch (Exception e) {return false;}
		return true;
	}
	
	protected boolean sendResetPulse(int type) {
		if (midiOutput == null) return false;
		// In surfaceMode 2 no pulses are sent, but success is still reported.
		if (surfaceMode == 2) return true;

		// Two press/release pairs of code 310, each taking about 120 ms including the pauses.
		for (int i = 0; i < 2; i++) {		
			modified = true;
			midiOutput.sendCommand(310, 1);
			try {Thread.sleep(20);} catch (InterruptedException e) {}
			midiOutput.sendCommand(310, 0);
			try {Thread.currentThread().sleep(100);} catch (InterruptedException e) {}
		}
		return true;
	}
	
	@Override
	int getBank() {
		// Bank is 0 when locked or off the pan page; otherwise channelBase is rounded down to a
		// multiple of 4, e.g. 6 gives 4.
		if (bankLocked) return 0;
		return controlSurface.getMode() == 202 ? (channelBase / 4) * 4 : 0;
	}
	
	@Override
	protected boolean handleButtonEvent(int id, int type, boolean shiftMod, boolean altMod) {
		// Returns true when the event was consumed here; false for unmatched ids, solo without
		// shift, tp_win with alt and the bt_loc buttons with both modifiers.
		try {
			if (id == ViewIds.solo) {
				if (shiftMod) {
					midiOutput.handleResponse(511, type);
					return true;
				}
				return false;
			} else if (id == ViewIds.fa2 || id == ViewIds.mix) {
				if (!altMod) {
					// Only a press flips the toggle, so the release sends the same code as its
					// press; with shift both toggle states send 405.
					if (type == 1) toggleState = !toggleState;
					if (toggleState) midiOutput.handleResponse(shiftMod ? 405 : 403, type);
					else midiOutput.handleResponse(shiftMod ? 405 : 404, type);
				} else {
					// A refused automation feature still counts as handled, so nothing else acts
					// on the press.
					if (!checkFeature("Automation", type)) return true;
					// A press advances the mode 0→1→2→3→0 and a release resends the current code;
					// e.g. mode 3 plus a press gives 0 and sends 423.
					if (type == 1)	{++automationMode;if (automationMode > 3) automationMode = 0;}
					midiOutput.handleResponse(automationCommands[automationMode], type);
				}
				return true;
			} else if (id == ViewIds.page_plugin || id == ViewIds.page_instr
					|| id == ViewIds.page_eq || id == ViewIds.page_pan || id == ViewIds.page_send || id == ViewIds.page_track) {
				if (type == 1) {
					int chosenPage = 0;
					if (id == ViewIds.page_eq) chosenPage = 1;
					else if (id == ViewIds.page_send) chosenPage = 2;
					else if (id == ViewIds.page_plugin) chosenPage = 3;
					else if (id == ViewIds.page_instr) chosenPage = 4;
					else if (id == ViewIds.page_track) chosenPage = 5;
					// A press stores the chosen page id as the sub-state, e.g. page_eq gives index
					// 1 and page 204.
					controlSurface.setSubState(pageIds[chosenPage]);
				}
				if (!controlSurface.checkEditorAccess(controlSurface.getSubState(), type)) return true;
				// A release with no sub-state queries the current mode instead of sub-state 0.
				int page = (type == 0 && controlSurface.getSubState() == 0) ? controlSurface.getMode() : controlSurface.getSubState(); 
				midiOutput.queryParam(page, type);
				return true;
			} else if (id == ViewIds.tp_locl || id == ViewIds.fa1 || id == ViewIds.ft1) {
				if (!altMod) {
					// Code 507 brackets 500: a press sends 507 on then 500 on, and a release sends
					// 500 off then 507 off.
					if (type == 1) midiOutput.handleResponse(507, 1);
					midiOutput.handleResponse(500, type);
					if (type == 0) midiOutput.handleResponse(507, 0);
				}else {
					midiOutput.handleResponse(508, type);
				}
				return true;
			} else if (id == ViewIds.tp_locr || id == ViewIds.fa4 || id == ViewIds.ft5) {
				if (!altMod) {
					if (type == 1) midiOutput.handleResponse(507, 1);
					midiOutput.handleResponse(501, type);
					if (type == 0) midiOutput.handleResponse(507, 0);
				}else {
					midiOutput.handleResponse(509, type);
				}
				return true;
			} else if (id == ViewIds.tp_in) {
				if (!altMod) {
					midiOutput.sendWithDelay(508, type, 419);
				} else {
					if (type == 1) midiOutput.handleResponse(506, 1);
					midiOutput.handleResponse(500, type);
					if (type == 0) midiOutput.handleResponse(506, 0);
				}
				return true;
			} else if (id == ViewIds.tp_out) {
				if (!altMod) {
					midiOutput.sendWithDelay(509, type, 419);
				} else {
					if (type == 1) midiOutput.handleResponse(506, 1);
					midiOutput.handleResponse(501, type);
					if (type == 0) midiOutput.handleResponse(506, 0);
				}
				return true;
			} else if (id == ViewIds.tp_bta) {
				if (!altMod) {
					midiOutput.handleResponse(510, type);
				} else {
					midiOutput.handleResponse(506, type);
				}
				return true;
			} else if (id == ViewIds.tp_win) {
				if (!altMod) {
					// Flips on any positive type, and maps the toggle the opposite way from the
					// mix button (true sends 404 here).
					if (type > 0) toggleState = !toggleState;
					midiOutput.handleResponse(toggleState ? 404 : 403, type);
					return true;
				}
				return false;
			} else if (id == ViewIds.fa3) {
				// Cycles automationMode and sends its code the same way alt+mix does.
				if (type == 1)	{++automationMode;if (automationMode > 3) automationMode = 0;}
				midiOutput.handleResponse(automationCommands[automationMode], type);
				return true;
			} 
			if (id == ViewIds.bt_locl) {
				// No modifier brackets the locate code with 506, alt alone with 507, alt+shift is
				// left unhandled, and shift alone is consumed without sending.
				if (!altMod && !shiftMod) {
					if (type == 1) midiOutput.handleResponse(506, 1);
					midiOutput.handleResponse(500, type);
					if (type == 0) midiOutput.handleResponse(506, 0);
				} else if (altMod && !shiftMod) {
					if (type == 1) midiOutput.handleResponse(507, 1);
					midiOutput.handleResponse(500, type);
					if (type == 0) midiOutput.handleResponse(507, 0);
				} else if (altMod && shiftMod) {
					return false;
				}
				return true;
			} else if (id == ViewIds.bt_locr) {
				if (!altMod && !shiftMod) {
					if (type == 1) midiOutput.handleResponse(506, 1);
					midiOutput.handleResponse(501, type);
					if (type == 0) midiOutput.handleResponse(506, 0);
				} else if (altMod && !shiftMod) {
					if (type == 1) midiOutput.handleResponse(507, 1);
					midiOutput.handleResponse(501, type);
					if (type == 0) midiOutput.handleResponse(507, 0);
				} else if (altMod && shiftMod) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	@Override
	protected boolean handleRange(int id, int val, int type) {
		try {
			// Id -1 steps the bank: negative val sends 310 and anything else 311; a release with
			// no pending channel sets lastTouched to 0.
			if (id == -1) {
				if (type == 1) modified = true;
				midiOutput.sendCommand(val < 0 ? 310 : 311, type);
				if (type == 0 && lastTouched < 0) lastTouched = 0;
				return true;
			} else if (id == 0) {
				// Inside channels 0..7 the release selects the neighbour, e.g. channelBase 3 with
				// val -1 sends button 2.
				if (val < 0 && channelBase > 0 || (val > 0 && channelBase < 7)) {
					if (type == 0) sendButton(channelBase + val, false);
					return true;
				}
				if (type == 1) {
					// At an edge, a wrap already waiting on lastTouched leaves the event
					// unhandled.
					if (lastTouched >= 0) return false;
					// Past the edge it stores the channel to select after the bank move (0 when
					// leaving channel 7, otherwise 7) and sends a full bank step press and
					// release.
					lastTouched = channelBase == 7 ? 0 : 7;
					handleRange(-1, val, 1);
					handleRange(-1, val, 0);
				}
				return true;
			} else
				if (id == 1) {
				if (type == 1) modified = true;
				midiOutput.sendCommand(val < 0 ? 312 : 313, type);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	@Override
	protected boolean handleSysex(int[] r, boolean fromRemote, boolean fromInit) {
		try {
			// r[0] is the code and r[1] its value; a value of 0 changes nothing.
			if (r[0] == 423 || r[0] == 424 || r[0] == 426 || r[0] == 428) {
				if (r[1] == 0) return true;
				
				// Inverts the automationCommands table, e.g. 426 becomes mode 2.
				automationMode = r[0] == 423 ? 0 : (r[0] == 424 ? 3 : (r[0] == 426 ? 2 : 1));
				if (surfaceMode == 0) {
					// In surfaceMode 0 the mix key is redrawn only for init messages; other modes
					// recolor toolbar key fa3.
					if (fromInit) {
						controlSurface.handleKey(ViewIds.mix, automationIcons[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
					}
						
				} else if (midiSubActivity != null && midiSubActivity.getToolbar() != null) {
					midiSubActivity.getToolbar().setButtonColor(ViewIds.fa3, controlSurface.getSkinColor(automationColors[automationMode]), automationIcons[automationMode]);
				}
				return true;
			}
			if(r[0] == 508 || r[0] == 509){
				// Transport replies are shown only in surfaceMode 1 with sub-activity flag 0
				// clear; 508 uses transportFlags bit 1 and 509 bit 2.
				if (midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.checkFlag(0)) {
					midiSubActivity.setButtonState(r[0] == 508 ? ViewIds.tp_in : ViewIds.tp_out, -1, r[1]);
					if (r[1] > 0) transportFlags |= (r[0] == 508 ? 1 : 2);
					else transportFlags &= ~(r[0] == 508 ? 1 : 2);
					return true;
				}
				return false;
			}
			if(r[0] == 510){
				if (midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.checkFlag(0)) {
					midiSubActivity.setButtonState(ViewIds.tp_bta, -1, r[1]);
					if (r[1] > 0) transportFlags |= 4;
					else transportFlags &= ~4;
					return true;
				}
				return false;
			}
		} catch (Exception e) {}
		// Any other code, or an exception above, falls through to the base handler.
		return super.handleSysex(r, fromRemote, fromInit);
	}
	
	@Override
	protected void onStateChange(int page, boolean ignore) {
		try {
			if (page == 0) {
				controlSurface.handleKey(ViewIds.mix, ignore ? DrawableIds.edit_0 : DrawableIds.mix_0, 0);
			} else if (page == 1) {
				controlSurface.handleKey(ViewIds.mix, automationIcons[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
			} else if (page == 2) {
				int mode = controlSurface.getMode();
				DeviceUtils.logIfVerbose(1, "current page is " + mode);
				// The current page key gets skin color 9 and the others color 8; pageViewIds must
				// be at least as long as pageIds.
				for (int i = 0; i < pageIds.length; ++i){
					if (controlSurface.getMode() == pageIds[i])
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
					else
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
				}
			}
		}catch (Exception e) {}
	}	
	
	@Override
	protected boolean acceptsMessage(int[] msg, boolean init, boolean fromRemote) {
		// Bit value 8 of msg[1] together with a positive msg[2] moves channelBase to msg[0], e.g.
		// {5, 8, 127} sets 5; the message is never accepted.
		if ((msg[1] & 8) != 0 && msg[2] > 0)
			channelBase = msg[0];
		return false;
	}
	
	@Override
	boolean handleIgnored(int[] msg, boolean init, boolean fromRemote) {
		return false;
	}
	
	@Override
	protected boolean handleTextInput(int metric, String str) {
		try {
			if (metric == 0) {
				// Track names go to label row 0 on the pan page and to row 1 otherwise.
				if (controlSurface.getMode() == 202 || controlSurface.getSubState() == 202) {
					controlSurface.setLabels(0, str, -1);
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase].trim());
					// When active the bank is focusedControl rounded down to 4 (6 gives 4);
					// otherwise getBank supplies it.
					controlSurface.applyPortConfig(active ? ((focusedControl / 4) * 4) : getBank(), null, controlSurface.getLabelRow(0), channelBase);
					panPending = false;
				} else {
					controlSurface.setLabels(1, str, -1);
					controlSurface.applyPortConfig(active ? ((focusedControl / 4) * 4) : getBank(), null, controlSurface.getLabelRow(1), channelBase);
					panPending = false;
				}
				
				// A channel stored by an edge wrap in handleRange is shown and selected once the
				// new bank's names arrive.
				if (lastTouched != -1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[lastTouched]);
					sendButton(lastTouched, false);
				}
				return true;
			} else if (metric == 1) {
				controlSurface.setLabels(2, str, -1);
				if (controlSurface.getLastSelected() != -1) {
					// This local is a channel index and hides the field of the same name.
					int lastTouched = active ? focusedControl : controlSurface.getLastSelected();
					// Values are fixed 7-character cells, so channel 3 reads characters 21..27.
					controlSurface.showDisplayText(ViewIds.valueDisplay, 
							str.substring(lastTouched * 7, (lastTouched * 7) + 7));
				}
				
				return true;
			} else if (metric == 2) {
				try {controlSurface.showDisplayText(ViewIds.assignmentDisplay, str);} catch (Exception e) {e.printStackTrace();}
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	protected String getProfileName() {
		return "Mixbus";
	}

	@Override
	protected CharSequence[] getMenuItems() {
		return new CharSequence[]{"Save", "Undo", "Cancel", "Enter"};
	}
	
	@Override
	protected boolean supportsPage(int pageId) {
		return false;
	}
}
