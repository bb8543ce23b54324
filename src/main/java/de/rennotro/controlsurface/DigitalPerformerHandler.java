/*
 * Maps a control surface onto Digital Performer. Surface pages, buttons, encoders and incoming
 * display text are translated to and from numeric command codes sent through midiOutput. The
 * constructor fills the page, automation and label tables. startSync then pings the DAW until
 * ObjectTunnel.dawResponded is set, and sends the opening page selections. Button handling and
 * text input set flags such as presetMode, instrumentActive, assignArmed and timecodeShown, which
 * later decide page titles, label rows and where text is displayed. Automation codes reported by
 * the DAW are posted to handler and applied in onMessage, which sets autoStep and redraws the
 * automation icon.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import app.device.DawcDevice;

class DigitalPerformerHandler extends DawProfile {
	/**
	 * Filled from the value and timecode displays when a switch goes down in operating mode 0.
	 * savedTimecode is written back on release while timecodeShown is set.
	 */
	String savedTimecode, savedValue;
	/**
	 * hasDot records whether the assignment text contains "."; it decides how value text is shown
	 * on the plugin and preset pages. inputLocked forces getBank to 0. windowToggle flips on each
	 * press so window buttons alternate between codes 408 and 410.
	 */
	boolean hasDot, inputLocked, timecodeShown, windowToggle;
	/**
	 * Index into autoCodes, autoIcons and autoIconCounts. The button paths keep it in 0..6, and
	 * onMessage sets it to 1..6 from a reported code.
	 */
	int autoStep;
	/**
	 * Parallel seven-entry tables: the automation command, icon and skin color index for each
	 * autoStep. Entries 0 and 1 share code 423.
	 */
	int[] autoCodes, autoIconCounts, autoIcons;

	/**
	 * Step chosen by the last automation button press. onMessage sends the release for this step's
	 * code once the DAW reports the new mode.
	 */
	private int autoModeIndex;
	private boolean assignArmed, assignArmedAlt, instrumentActive, presetMode, effectDialogOpen, eqPending;
	private String trackName = "";
	private AlertDialog dlg;
	/**
	 * Previous channel 0 meter value, used by handleUpdate to drop falls from above 1.
	 */
	int lastValue = -1;

	DigitalPerformerHandler(DawcDevice midiOutput, ControlSurface controlSurface) {
		super(midiOutput, controlSurface);
		profileName = "Dig.Perf.";
		dawType = 11;
		// The page buttons pan, eq, send and plugin map to indexes 0..3 in handleButtonEvent,
		// which select codes 202, 200, 201 and 203.
		pageCodes = new int[] { 202, 200, 201, 203, -1, 205 };
		autoCodes = new int[] { 423, 423, 424, 425, 426, 427, 428 };
		autoIcons = new int[] { DrawableIds.off_0, DrawableIds.read_0, DrawableIds.touch_0, DrawableIds.touch_1,
								DrawableIds.write_0, DrawableIds.latch_1, DrawableIds.latch_0, };
		autoIconCounts = new int[] { 8, 9, 9, 9, 9, 9, 9 };
		handler = new MessageHandler();
		autoStep = 0;
		// The surface starts on the pan page, code 202.
		this.controlSurface.setMode(202);
		// Eight label rows for the control buttons. controlGroups below has the same row lengths
		// and gives each label a group of 0, 1 or 2.
		controlLabels = new String[][] {
				{ "SMPTE",		"Meters",	"Flip", 	"Edit" },
				{ "Mode", 		"Send", 	"Pan", 		"Effect",	"EQ", 		"Preset" },
				{ "Enter", 		"Escape", 	"Group",	"Ungroup",	"Suspend", 	"Seq:Edit", "Tracks",	"Mixer", },
				{ "L_ Page",	"Page _R",	"L_ Bank ", " Bank _R" },
				{ "Click",		"Countoff",	"Overdub",	"Patch",	"Clear", 	"Slave",	"Mem.Link", "Preroll" },
				{ "Shift", 		"Ctrl", 	"Read", 	"Touch", 	"Tr.Touch", "Save" , 	"Audible"},
				{ "Option", 	"Cmd.", 	"Write", 	"Latch", 	"Tr.Latch", "Undo", 	"Redo" },			
				{ "RTZ",		"L_ Mark _R","Grid", 	"L_Cycle_R","L_Punch_R","L_ Sel _R", "Solo" },		
				};
		controlGroups = new int[][] {
				{ 1,1,2,2 },
				{ 0,0,0,0,0,0 },
				{ 2,2,0,0,0,1,1,1 },
				{ 0,0,0,0 },
				{ 2,2,2,2,2,1,1,1 },
				{ 0,0,1,1,1,2,2 },
				{ 0,0,1,1,1,2,2 },
				{ 1,1,0,0,0,0,0 } };
		// Views that can be latched on.
		lockableIds = new int[] { ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option, ViewIds.csf_global,
						ViewIds.csf_read, ViewIds.csf_write, ViewIds.csf_trim, ViewIds.csf_latch, ViewIds.csf_touch, ViewIds.csf_group };
	}
	
	
	/**
	 * The editor views, Save and the automation buttons are passed to checkFreeVersion under a
	 * feature name. Any other id is allowed.
	 */
	@Override
	protected boolean isAllowed(int id, int tmpmode) {
		if (id == ViewIds.csf_track || id == ViewIds.csf_eq || id == ViewIds.csf_plugin || id == ViewIds.csf_instr) return controlSurface.checkFreeVersion("Editor", tmpmode);
		else if (id == ViewIds.csf_save) return controlSurface.checkFreeVersion("Save functionality", tmpmode);
		else if (id == ViewIds.csf_read || 
				 id == ViewIds.csf_write ||
				 id == ViewIds.csf_touch ||
				 id == ViewIds.csf_latch ||
				 id == ViewIds.csf_trim ||
				 id == ViewIds.csf_group) return controlSurface.checkFreeVersion("Automation", tmpmode);
		return true;	// else allow
	}

	/**
	 * Applies a page state reported by the DAW. cmd[0] is the page code and cmd[1] its state: the
	 * page icon always follows the state, and a nonzero state also switches the surface mode and
	 * page title. Surface mode 8 is ignored, and an exception such as a short cmd returns false.
	 */
	@Override
	protected boolean handleSelect(int[] cmd, boolean all, boolean sysex) {
		try {
			if (surfaceMode == 8) return false;

			switch (cmd[0]) {
				case 200:
					controlSurface.handleKey(ViewIds.page_eq, cmd[1] == 1 ?  DrawableIds.track_1 : DrawableIds.track_0, cmd[1]);
					if (cmd[1] > 0) {
						controlSurface.setMode(200);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "IO");
						// eqPending is set by handleSwitch in mode 200. It skips one cursor change
						// here and is then cleared.
						if (!eqPending) controlSurface.onCursorMoved(-1, 2);
						eqPending = false;
					}
					break;
				case 201:
					controlSurface.handleKey(ViewIds.page_send, cmd[1] == 1 ?  DrawableIds.send_1 : DrawableIds.send_0, cmd[1]);
					if (cmd[1] > 0) {
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Aux Send");
						controlSurface.setMode(201);
					}
					break;
				case 202:
					controlSurface.handleKey(ViewIds.page_pan, cmd[1] == 1 ?  DrawableIds.pan_1 : DrawableIds.pan_0, cmd[1]);
					if (cmd[1] > 0) {
						controlSurface.setMode(202);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
							modified = true;
						// Bank start: when active, the focused control rounded down to a multiple
						// of 4 (6 gives 4); otherwise getBank().
						controlSurface.applyPortConfig(active ? (focusedControl / 4) * 4 : getBank(), null,
								controlSurface.getLabelRow(0), channelBase);
					}
					break;
				case 203:
					controlSurface.handleKey(ViewIds.page_plugin, cmd[1] == 1 ?  DrawableIds.plugin_1 : DrawableIds.plugin_0, cmd[1]);
					if (cmd[1] > 0)	{
						// The title changes only when the bank index is not already 203. A null
						// trackName falls back to "Plugin".
						if (controlSurface.getBankIndex() != 203) controlSurface.showDisplayText(ViewIds.pNameDisplay,
								trackName != null ? trackName : "Plugin" );
						controlSurface.setMode(203);
					}
					controlSurface.handleKey(ViewIds.page_track, cmd[1] > 0 ? DrawableIds.m_down_single_0 : DrawableIds.m_down_single_1, -1);
					break;
				case 205:
					// presetMode follows the reported state, but the icon and title change only
					// while on the plugin or preset page.
					presetMode = (cmd[1] > 0);
					if (controlSurface.getMode() == 203 || controlSurface.getMode() == 205) {
						controlSurface.handleKey(ViewIds.page_track, cmd[1] == 1 ?  DrawableIds.m_up_single_0 : DrawableIds.m_down_single_0, 0);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, presetMode ? "Presets" : "Plugin");
					}
					break;
			}

			// Any page turned on resets the cursor unless the new mode is 200, and ends instrument
			// view outside the plugin and preset pages.
			if (cmd[1] > 0) {
				if (controlSurface.getMode() != 200) controlSurface.onCursorMoved(-1, 0);
				if (controlSurface.getMode() != 203 && controlSurface.getMode() != 205) instrumentActive = false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	boolean	isModifierKey(int modifier) {
		// Modifier values 2 and 256 are added to those the base profile accepts.
		if (modifier == 2 || modifier == 256) return true;
		else return super.isModifierKey(modifier);
	}

	/**
	 * After the base initialisation, mode 0 also resets the eq, instrument and track page icons.
	 * Exceptions are swallowed.
	 */
	@Override
	protected void sendPageInit(int mode) {
		try {
		super.sendPageInit(mode);
		if (mode == 0) {
			controlSurface.handleKey(ViewIds.page_eq, DrawableIds.track_0, -1);
			controlSurface.handleKey(ViewIds.page_instr, DrawableIds.blank, -1);
			controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_1, -1);
		}
		} catch (Exception e) {}
	}

	/**
	 * The id is the position in getMenuItems: Save, Undo, Redo, Enter, Escape. Each sends press
	 * then release. Other ids send nothing but still return true.
	 */
	@Override
	protected boolean runSaveOption(int id) {
		try {
			switch (id) {
				case 0 : midiOutput.handleResponse(429, 1); midiOutput.handleResponse(429, 0); break;		// save
				case 1 : midiOutput.handleResponse(431, 1); midiOutput.handleResponse(431, 0); break;		// undo
				case 2 : midiOutput.handleResponse(432, 1); midiOutput.handleResponse(432, 0); break;		// redo
				case 3 : midiOutput.handleResponse(403, 1); midiOutput.handleResponse(403, 0); break;		// enter
				case 4 : midiOutput.handleResponse(404, 1); midiOutput.handleResponse(404, 0); break;		// escape
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * When mute is 2 and the surface is off the pan page, pulses pan code 202. The calling thread
	 * is held for about 120 ms: 20 ms between press and release, then 100 ms after.
	 */
	@Override
	protected void onSelect(int mute) {
		try {
			if (mute == 2 && controlSurface.getMode() != 202) {
				midiOutput.queryParam(202, 1);
				try { Thread.currentThread().sleep(20); } catch (InterruptedException e) {}
				midiOutput.queryParam(202, 0);
				try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {}
			}			
		} catch (Exception e) {}
	}


	@Override
	protected boolean isEnabledKey(int id) {
		// Handles only the timecode view while channel flag 0 is set, sending code 402 press and
		// release with delay argument 419.
		if (id != ViewIds.timecode || !controlSurface.getChannelFlag(0)) return false;
		midiOutput.sendWithDelay(402, 1, 419);
		midiOutput.sendWithDelay(402, 0, 419);
		return true;
	}
	
	/**
	 * Pings the DAW every 500 ms, alternating between channel 0 and channel 1 with state 8 press
	 * and release, until ObjectTunnel.dawResponded is set. num reaches 31 after 31 unanswered
	 * pings (about 15.5 s); an alert is then shown and false returned. On success it selects aux
	 * send, sends 311, runs sendAutoPunch and selects pan last, so pan ends as the active page.
	 */
	@Override
	protected boolean startSync() {
		if (midiOutput == null) return false;
		int which = 0, num = 0;
		try {
			while (!ObjectTunnel.dawResponded) {
				midiOutput.setChannelState(which != 0 ? 1 : 0, 8, 1);
				midiOutput.setChannelState(which != 0 ? 1 : 0, 8, 0);

				which = which == 0 ? 1 : 0;
				try { Thread.sleep(500); } catch (InterruptedException e) {}
				num++;
				if (num > 30) {
					controlSurface.showMessage("alertDialog_No response from DAW!\n\n" +
									"Check the MIDI routing and the DAW's remote control setup.");				
					return false;
				}
			}
			midiOutput.queryParam(201, 1);	// aux send by default
			midiOutput.queryParam(201, 0);
			midiOutput.handleResponse(311, 1);
			midiOutput.handleResponse(311, 0);
			sendAutoPunch(419);
			midiOutput.queryParam(202, 1);
			midiOutput.queryParam(202, 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false with no output. In surface mode 2 it returns true without sending. Otherwise
	 * it marks the profile modified and sends code 310 press and release with the given delay
	 * argument.
	 */
	protected boolean sendAutoPunch(int command) {
		if (midiOutput == null) return false;
		if (surfaceMode == 2) return true;
		else modified = true;
		midiOutput.sendWithDelay(310, 1, command);
		midiOutput.sendWithDelay(310, 0, command);
		return true;
	}

	/**
	 * Surface mode 8 is ignored. On release in operating mode 1, the saved timecode is restored if
	 * timecodeShown is set, or else the track name if instrument view is on. On press the work
	 * depends on operatingMode: 0 saves display text, 1 sends the button, 2 completes a pending
	 * assignment.
	 */
	@Override
	protected boolean handleSwitch(final int id, boolean down, int operatingMode) {
		if (surfaceMode == 8) return false;

		if (down == false) {
			if (operatingMode == 1) {
				if (timecodeShown)  {
					if (savedTimecode != null) controlSurface.showDisplayText(ViewIds.timecode, savedTimecode);
					timecodeShown =false;
				}	else if (instrumentActive) controlSurface.showDisplayText(ViewIds.pNameDisplay, trackName);
			}
			return true;
		}

		if (down) {
			if (operatingMode == 0) {
				try { savedValue = controlSurface.getViewText(ViewIds.valueDisplay); } catch (Exception e) {}
				try { savedTimecode = controlSurface.getViewText(ViewIds.timecode); } catch (Exception e) {}
				try {
					// show the encoder's name while the button is held
					if (instrumentActive) controlSurface.showDisplayText(ViewIds.pNameDisplay,
							controlSurface.getEncoder2(id).getText());
				} catch (Exception e) {}
			} else if (operatingMode == 1) {
				sendButton(id, false);
			} else if (operatingMode == 2) {
				controlSurface.onCursorMoved(-1, 0);
				controlSurface.pulseButton(id, true);
				// assignArmed is set by the page_instr alternate press. Picking a strip stores its
				// encoder text as trackName and sends the 400 release; handleSysex clears the flag
				// when 400 comes back.
				if (assignArmed) {
					trackName = controlSurface.getEncoder2(id).getText();
					controlSurface.showDisplayText(ViewIds.pNameDisplay, trackName);
					midiOutput.handleResponse(400, 0);
				}
				if (assignArmedAlt) {
					midiOutput.handleResponse(204, 0);
				}	
				// Marks that the next IO page select must not move the cursor.
				if (controlSurface.getMode() == 200) eqPending = true;
				assignArmedAlt = false;
			}
		}
		return true;
	}

	/**
	 * On the pan page, channelBase is rounded down to a multiple of 4 (channelBase 6 gives 4).
	 * Other pages and inputLocked give 0.
	 */
	@Override
	int getBank() {
		if (inputLocked) return 0;
		return controlSurface.getMode() == 202 ? (channelBase / 4) * 4 : 0;
	}

	/**
	 * id 0 moves the selection one channel within 0..7, id -1 shifts the bank with codes 310/311,
	 * and id 1 sends 312/313. Other ids and exceptions return false.
	 */
	@Override
	protected boolean handleRange(int id, int command, int pressed) {
		try {
			switch (id) {
				case 0 :
					// A step inside the bank selects on release: channelBase 3 with command -1
					// selects channel 2. At an edge, a press sets lastTouched to the opposite edge
					// (7 becomes 0, 0 becomes 7) and shifts the bank. handleTextInput selects that
					// channel when the new names arrive. A pending lastTouched blocks another edge
					// shift.
					if (command < 0 && channelBase > 0 || command > 0 && channelBase < 7) {
						if (pressed == 0) sendButton(channelBase + command, false);
					} else {
						if (pressed == 1) {
						if (lastTouched >= 0) return false;
						// remember the edge channel to select once the bank has moved
						lastTouched = channelBase == 7 ? 0 : 7;
							handleRange(-1, command, 1);	handleRange(-1, command, 0);
						}
					}
					break;
				case -1 :
					if (pressed == 1) modified = true;
						// Sent on both press and release; only the press marks the profile
						// modified.
						midiOutput.sendCommand(command < 0 ? 310 : 311, pressed);
					// A direct bank release with nothing pending queues channel 0 for selection.
					if (pressed == 0 && lastTouched < 0) lastTouched = 0;
					break;
				case 1 :
					if (pressed == 1) modified = true;
					midiOutput.sendCommand(command < 0 ? 312 : 313, pressed);
					break;
				default :
					return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean handleSysex(int[] cmd, boolean all, boolean sysex) {
		try {
			if (surfaceMode == 8) return false;

			switch (cmd[0]) {

			// The DAW confirms or clears the assignment. The flag is cleared, instrument view
			// follows cmd[1] on the plugin and preset pages, and the assignment display takes skin
			// color 3 when on or 8 otherwise.
			case 400 :
				assignArmed = false;
				if (controlSurface.getMode() == 203 || controlSurface.getMode() == 205) { 	
					if (sysex) controlSurface.handleKey(ViewIds.page_instr, -1, cmd[1]);
					instrumentActive = cmd[1] > 0;
					if (!instrumentActive) controlSurface.onCursorMoved(-1, 0);
				}
				controlSurface.setViewBackground(ViewIds.assignmentDisplay, controlSurface.getSkinColor(cmd[1] == 1 ?  3 : 8));
				return true;
			case 429 :		// save
				if (surfaceMode == 1 && midiSubActivity.canHandle(0)) midiSubActivity.styleButton(ViewIds.tp_win, -1, cmd[1]);
				return true;

			// Only the on state is used. The mode is the code minus 423 plus 1, so 423 gives 1 and
			// 428 gives 6, matching the autoIcons positions. It is handed to handler and applied
			// in onMessage.
			case 423 : case 424 : case 425 : case 426 : case 427 : case 428 :
				DeviceUtils.logIfVerbose(1, "Auto " + cmd[0] + " " + cmd[1]);
				if (cmd[1] == 0) return true;
				Message msg = Message.obtain();
				msg.what = 0;
				Bundle b = new Bundle();
				b.putInt("autoMode", cmd[0] - 423 + 1);
				msg.setData(b);
				handler.sendMessage(msg);
				return true;
			}
		} catch (Exception e) {}
		// Unmatched codes and caught exceptions fall through to the base profile.
		return super.handleSysex(cmd, all, sysex);
	}

	@Override
	protected boolean handleUpdate(int[] cmd) {
		// While active, a channel 0 value falling from above 1 to 1 or less is dropped without
		// updating lastValue. After 5, a 0 is dropped, and so is every following low value until
		// one above 1 arrives.
		if (active && cmd[0] == 0) {
			if (lastValue > 1 && cmd[1] <= 1) return true;
			lastValue = cmd[1];
		}
		// show the value name outside the plugin and preset pages
		if (surfaceMode == 0 && controlSurface.getMode() != 203 && controlSurface.getMode() != 205)
			controlSurface.showDisplayText(ViewIds.valueDisplay,
					meterBars[Math.max(0, (cmd[1] & 0x0f) - 1)]);
		return false;
	}

	@Override
	protected boolean handleButtonEvent(int id, int nr, boolean standard, boolean alternate) {
		try {
			if (id == ViewIds.solo) { if (standard) midiOutput.sendTimed(channelBase, 2, nr, 420); else return false; }
			else if (id == ViewIds.mute) { if (standard) midiOutput.sendTimed(channelBase, 4, nr, 420); return false; }
			else if (id == ViewIds.arm) {
				if (alternate) midiOutput.sendWithDelay(508, nr, 420);
				else if (!alternate && standard) midiOutput.sendTimed(channelBase, 1, nr, 421);
				else return false;
			} else if (id == ViewIds.rec) {
				// Handled only with the alternate modifier and settings[3] equal to 0.
				if (alternate && ObjectTunnel.settings[3] == 0) midiOutput.handleResponse(506, nr);
				else return false;
			} else if (id == ViewIds.bt_locl) {
				if (!alternate && !standard) midiOutput.handleResponse(506, nr);
				else if (alternate && !standard) midiOutput.sendWithDelay(508, nr, 419);
				else if (alternate && standard) return false;
			} else if (id == ViewIds.bt_locr) {
				if (!alternate && !standard) midiOutput.sendWithDelay(417, nr, 422);
				else if (alternate && !standard) midiOutput.sendWithDelay(508, nr, 421);
				else if (alternate && standard) return false;
			} else if (id == ViewIds.fa2 || id == ViewIds.mix) {
				if (id == ViewIds.mix && !alternate && standard) {
					midiOutput.handleResponse(400, nr);
				} else {
					if (!alternate) {
						// The toggle flips only on press, so the release uses the same code: the
						// first press sends 408 press then 408 release.
						if (nr == 1) windowToggle = !windowToggle;
						if (windowToggle) midiOutput.handleResponse(408, nr);
						else midiOutput.handleResponse(410, nr);
					}
					else {
						if (!checkFeature("Automation", nr)) return true;
						// A standard press cycles between steps 0 and 1, wrapping to 0 above 1,
						// and sends the code before advancing. Both steps give 423. Only the press
						// is sent; onMessage sends the release.
						if (standard && nr == 1) {
							if (autoStep > 1) autoStep = 0;
							autoModeIndex = autoStep;
							DeviceUtils.logIfVerbose(1, "set auto " + autoStep);
							midiOutput.handleResponse(autoCodes[autoStep++], 1);
						} else if (!standard && nr == 1) {
							if (autoStep < 1) autoStep = 1;
							autoStep++;
							if (autoStep > 6) autoStep = 2;
							autoModeIndex = autoStep;
							DeviceUtils.logIfVerbose(1, "set auto " + autoStep);
							midiOutput.handleResponse(autoCodes[autoStep], 1);
						} else return true;
					}
				}
			} else if (id == ViewIds.fa1 || id == ViewIds.ft1 || id == ViewIds.tp_locl) {
				if (!alternate) midiOutput.handleResponse(506, nr);
				else midiOutput.sendWithDelay(508, nr, 419);
			} else if (id == ViewIds.tp_locr) {
				if (!alternate) midiOutput.sendWithDelay(417, nr, 422);
				else midiOutput.sendWithDelay(508, nr, 421);
			} else if (id == ViewIds.fa4 || id == ViewIds.ft5) { return true; }
			else if (id == ViewIds.tp_in) { if (!alternate) midiOutput.handleResponse(509, nr); }
			else if (id == ViewIds.tp_out) { if (!alternate) midiOutput.sendWithDelay(509, nr, 419); }
			else if (id == ViewIds.tp_bta) { if (!alternate) midiOutput.sendWithDelay(509, nr, 420); }
			else if (id == ViewIds.tp_win) {
				if (!alternate) {
					if (nr == 1) windowToggle = !windowToggle;
					if (windowToggle) midiOutput.handleResponse(408, nr);
					else midiOutput.handleResponse(410, nr);
				}
				else return false;
			} else if (id == ViewIds.tp_loop) { midiOutput.sendWithDelay(508, nr, 420); 
			} else if (id == ViewIds.fa3) {
				// A press advances the step, wrapping to 0 above 4 (4 gives 0, code 423). Press
				// and release both send the current step's code.
				if (nr == 1) { autoStep++; if (autoStep > 4) autoStep = 0; }
				midiOutput.handleResponse(autoCodes[autoStep], nr);
			} else if (id == ViewIds.page_instr) {
				// With no modifiers, a press toggles the encoder cursor between modes 0 and 2,
				// based on encoder 0's mode.
				if (!alternate && !standard) {
					if (nr == 1) controlSurface.onCursorMoved(-1,
							controlSurface.getEncoder2(0).getMode() == 2 ?
									0 : 2);
				}
				else if (alternate && !standard) {
					if (nr == 1) {
						if (ObjectTunnel.isFree) return true;

						 midiOutput.handleResponse(400, nr);
						 controlSurface.onCursorMoved(-1, 2);
						 assignArmed = true;
					}
				} else if (!alternate && standard)	 { 
					if (nr == 1) {
						if (ObjectTunnel.isFree) return true;

						midiOutput.handleResponse(204, nr);
						controlSurface.onCursorMoved(-1, 2);
						assignArmedAlt = true;
					}
				}
				return true;
			} else if (id == ViewIds.page_track) {
				if (ObjectTunnel.isFree) return true;
				// Asks for the opposite of the current preset state.
				if (nr == 1) midiOutput.queryParam(205, presetMode ? 0 : 1);	// toggle presets
				return true;
			} else if (id == ViewIds.page_pan || id == ViewIds.page_plugin || id == ViewIds.page_eq || id == ViewIds.page_send) {
				if (id == ViewIds.page_pan && nr == 0) controlSurface.onCursorMoved(-1, 0);
				int page = id == ViewIds.page_eq ? 1 :
						   id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 :
						   id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;

				// Denied access still counts as handled.
				if (!controlSurface.checkEditorAccess(pageCodes[page], nr)) return true;
				
				if (nr == 1) {
					if ((id == ViewIds.page_pan || id == ViewIds.page_eq || id == ViewIds.page_send) && alternate) controlSurface.setSessionEnabled(0, false);
					// leave preset mode when switching pages
					if (presetMode) {midiOutput.handleResponse(205, 0); presetMode = false; }

					// The previous mode is saved before the sub state is changed.
					controlSurface.setPreviousMode(controlSurface.getMode());
					controlSurface.setSubState(pageCodes[page]);
				}

				// A release with no sub state re-queries the current mode; otherwise the sub state
				// is sent. Pressing pan sets sub state 202 and sends 202 on.
				midiOutput.queryParam(nr == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState(), nr);
				// close the instrument view again when leaving the plugin page
				if (nr == 0 && id == ViewIds.page_plugin && instrumentActive) {
					midiOutput.handleResponse(400, 1);
					midiOutput.handleResponse(400, 0);
				}
			} else return false;
		} catch (Exception e) { return false; }
		return true;
	}

	/**
	 * State 0 swaps the mix icon between mix and edit and resets the instrument key. State 1 shows
	 * the current automation icon in its skin color. On the plugin and preset pages, both also set
	 * the instrument key from onOff.
	 */
	@Override
	protected void onStateChange(int id, boolean onOff) {
		try {
			if (id == 0) {
				controlSurface.handleKey(ViewIds.mix, !onOff ? DrawableIds.mix_0 : DrawableIds.edit_0, -1);
				controlSurface.handleKey(ViewIds.page_instr, DrawableIds.blank, 0);
				if (controlSurface.getMode() == 203 || controlSurface.getMode() == 205) controlSurface.handleKey(ViewIds.page_instr, onOff ? DrawableIds.eq_0 : DrawableIds.blank, 0);
			} else if (id == 1) { 
				controlSurface.handleKey(ViewIds.mix, autoIcons[autoStep], controlSurface.getSkinColor(autoIconCounts[autoStep]));
				if (controlSurface.getMode() == 203 || controlSurface.getMode() == 205) controlSurface.handleKey(ViewIds.page_instr, onOff ? DrawableIds.eq_0 : DrawableIds.edit_0, 0);
			}
		} catch (Exception e) {}
	}

	@Override
	protected boolean acceptsMessage(int[] cmd, boolean all, boolean sysex) {
		// When bit 3 of cmd[1] is set and cmd[2] is positive, cmd[0] becomes channelBase: {5,
		// 0x08, 127} gives 5. Always returns false.
		if (((cmd[1] & 8) != 0) && cmd[2] > 0) channelBase = cmd[0];
		return false;
	}

	/**
	 * Target 0 carries track names, target 1 the value row and target 2 the assignment text. Other
	 * targets and exceptions return false.
	 */
	@Override
	protected boolean handleTextInput(int target, String s) {
		try {
			if (target == 0) {
				// a preset listing is being shown
				if (s.indexOf("Preset for") != -1) {presetMode = true; return true; }
				// an effect chooser is open: leave the track names alone
				if (s.indexOf("Select Effect") != -1) {effectDialogOpen = true;	return true; }

				// ObjectTunnel.dialogPending keeps a second notice from opening while one is
				// pending.
				if (s.indexOf("A modal dialog") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showUserActionDialog(getContext());
					return true;
				}
				// The effect chooser flag is cleared when the next value row arrives.
				if (effectDialogOpen) return true;

				// Names go to label row 0, or to row 1 while instrument view or assignment is on.
				if (!instrumentActive && !assignArmed) {
					controlSurface.setLabels(0, s, -1);
					controlSurface.showDisplayText(ViewIds.trackNameDisplay,
							controlSurface.getLabelRow(0)[channelBase].trim());
					controlSurface.applyPortConfig(active ? (focusedControl / 4) * 4 : getBank(), null,
							controlSurface.getLabelRow(0), channelBase);
				} else {
					controlSurface.setLabels(1, s, -1);
					controlSurface.applyPortConfig(active ? (focusedControl / 4) * 4 : getBank(), null,
							controlSurface.getLabelRow(1), channelBase);
				}						

				// Selects the edge channel queued by handleRange now that the new bank names are
				// in.
				if (lastTouched != -1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay,
							controlSurface.getLabelRow(0)[lastTouched]);
					sendButton(lastTouched, false);
				}
			} else if (target == 1) {
				controlSurface.setLabels(2, s, -1);
				if (controlSurface.getLastSelected() != -1) {
					// Each channel has 7 characters, so position 3 reads characters 21 to 27.
					int pos = active ? focusedControl : controlSurface.getLastSelected();
					pos *= 7;
					if ((controlSurface.getMode() == 203 || controlSurface.getMode() == 205) && !hasDot) {
						// Takes the text after ": " up to the next double space, capped at 19
						// characters: "Gain: 3.5 dB  x" gives "3.5 dB". Without a double space,
						// substring throws and the method returns false.
						int incr = s.indexOf(": ") != -1 ? s.indexOf(": ")+ 2 : 0;
						timecodeShown = true;
						s = s.substring(incr, s.indexOf("  ", incr));
						if (s.length() > 19) s = s.substring(0, 19);
						controlSurface.onInfoMessage(s);
					} else {
						controlSurface.showDisplayText(ViewIds.valueDisplay, s.substring(pos, pos + 7));
						timecodeShown = false;
					}
				} else if (controlSurface.getMode() == 203 || controlSurface.getSubState() == 203) {
					// A row containing "|" on the plugin page passes label row 2 on as session
					// names.
					if (s.indexOf("|") != -1 && !instrumentActive) controlSurface.setSessionNames(controlSurface.getLabelRow(2));
				}
				effectDialogOpen = false;
			} else if (target == 2) {
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, s);
				// "PF" switches the cursor to mode 2.
				if (s.equals("PF")) controlSurface.onCursorMoved(-1, 2);
				hasDot = s.indexOf(".") != -1;
				controlSurface.onCounterUpdate(1, hasDot ? 1 : 0);
			} else return false;
		} catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Parses ` Track N: "name"` into labelTexts[N - channelOffset]: ` Track 12: "Bass"` with
	 * channelOffset 8 sets labelTexts[4]. Otherwise the row is split into eight 7-character cells
	 * unless it starts with " Track" or "Pan". A failing cell is printed and skipped, and the
	 * method always returns true.
	 */
	@Override
	protected boolean handleTextRow(int target, boolean[] menu, String s) {
		if (target == 0) {
			try {
				if (s.indexOf(" Track") != -1 && s.indexOf(": \"") != -1) {
					int track = Integer.valueOf(s.substring(s.indexOf("Track ") + 6, s.indexOf(":")));
					labelTexts[track - channelOffset] = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
				}
				for (int i = 0; i < 8; i++) {
					try {
						if (s.indexOf(" Track") == 0 || s.indexOf("Pan") == 0) break;
						labelTexts[i] = s.substring(i * 7, (i * 7) + 7).trim();
					} catch (Exception e) { e.printStackTrace(); }
				}
			} catch (Exception e) { return true; }
		}
		return true;
	}
	
	/**
	 * For message 0, the reported mode becomes autoStep, channelBase is pinged with state 8, and
	 * the release for autoModeIndex's code is sent. The icon is then redrawn on the main surface
	 * (only while channel flag 0 is set) or on the sub-activity's fa3 button.
	 */
	@Override
	protected void onMessage(Message msg) {
		try {
			Bundle b = msg.getData();
			switch (msg.what) {
				case 0:
					autoStep = b.getInt("autoMode",0);
					midiOutput.setChannelState(channelBase, 8, 1);
					midiOutput.setChannelState(channelBase, 8, 0);
					midiOutput.handleResponse(autoCodes[autoModeIndex], 0);
					if (surfaceMode == 0) {
						if (!controlSurface.getChannelFlag(0)) return;
						controlSurface.handleKey(ViewIds.mix, autoIcons[autoStep],
								controlSurface.getSkinColor(autoIconCounts[autoStep]));
					} else
						if (midiSubActivity != null && midiSubActivity.getSwipeDetector() != null) {
							midiSubActivity.getSwipeDetector().updateButton(ViewIds.fa3, controlSurface.getSkinColor(autoIconCounts[autoStep]), autoIcons[autoStep]);
					}
					break;
			}
		} catch (Exception e) {}
	}

	@Override
	boolean handleIgnored(int[] cmd, boolean all, boolean sysex) {
		return false;
	}

	/**
	 * Closes any open DAW dialog notice.
	 */
	@Override
	protected void onInit() {
		if (dlg != null) {dlg.dismiss(); dlg = null; }
	}

	/**
	 * Returns true only when a new dialog is shown. With one already open, it closes it and
	 * returns false. It is off when showPtDialogs is false or on a TabletView.
	 */
	protected boolean showUserActionDialog(Context ctx) {
		try {
			if (!ObjectTunnel.showPtDialogs) return false;
			if (controlSurface != null) {
				if (controlSurface instanceof TabletView) return false;
			}
			if (dlg != null) {
				dlg.dismiss();
				dlg = null;
				return false;
			}
			if (ctx != null && midiOutput != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage("Digital Performer has a dialog.onscreen! Please confirm or cancel.");
				builder.setTitle("User action required");
				// OK sends Enter (403) and Cancel sends Escape (404), each as press and release
				// 200 ms apart, then clears the pending flag.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
	            	public void onClick(DialogInterface d, int which) {
	            		try {
	            			midiOutput.handleResponse(403, 1); 
	            			try { Thread.currentThread().sleep(200); } catch (InterruptedException e) {}
	            			midiOutput.handleResponse(403, 0);
	            			ObjectTunnel.dialogPending = false;
	            		} catch (Exception e) {}
	            	}
	            });
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
    	            public void onClick(DialogInterface d, int which) {
    	            	try {	
    	            		midiOutput.handleResponse(404, 1);
    	            		try { Thread.currentThread().sleep(200); } catch (InterruptedException e) {}
    	            		midiOutput.handleResponse(404, 0);
    	            		ObjectTunnel.dialogPending = false;
    	            	} catch (Exception e) {}
    	            }
    	        });
				dlg = builder.show();
				// Clearing dlg and the pending flag lets the next notice open a new dialog.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							ObjectTunnel.dialogPending = false;
							dlg = null;
						} catch (Exception e) {}
					}
				});
				return true;
			} else return false;
		}  catch (Exception e) { return false; }
	}
	
	/**
	 * 0x10 (16) when leaving mode 1, otherwise 0xff (255).
	 */
	@Override
	int getMaxValue(int oldMode, int newMode) {
		if (oldMode == 1) return 0x10;
		return 0xff;
	}
	
	@Override
	protected String getProfileName() {
		return "Digital Performer";
	}
	
	/**
	 * The order must match the runSaveOption ids 0..4.
	 */
	@Override
	protected CharSequence[] getMenuItems() {
		return new CharSequence[] { "Save", "Undo", "Redo", "Enter", "Escape" };
	}
}
