/*
 * Maps a touch control surface onto a DAW's remote-control protocol by turning local key, range,
 * select and switch events into numbered commands on the device output. It also interprets the
 * DAW's text rows and status messages to update labels, page highlights and the automation-mode
 * key. Shared state ties the handlers together: channelBase holds the selected channel,
 * lastTouched holds the channel to reselect after a bank wrap, pluginPending holds plugin-page
 * header state, and modeIndex holds the automation mode. startSync must complete first: it waits
 * for a DAW reply, then issues the initial page and bank commands.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

class SamplitudeSurface extends DawProfile {
	/**
	 * decimalSeen is set from text rows on surface 2. muted forces getBank to return bank 0.
	 */
	boolean decimalSeen, muted;
	/**
	 * Automation-mode cursor in the range 0..4. Button presses advance it, and DAW feedback in
	 * handleSysex sets it directly.
	 */
	int modeIndex;
	/**
	 * Parallel tables indexed by modeIndex: the command code to send, the key icon to show, and
	 * the skin colour index for that icon.
	 */
	int[] modeCodes, modeIcons, modeSteps;
	
	/**
	 * Name shown in the page-name display. handleSwitch restores it on release, except on the pan
	 * page.
	 */
	private String pageName;
	private String pluginName;
	private int instrumentSlots;
	/**
	 * True after a plugin header line arrives on the plugin page, until the following parameter
	 * row or a track or channel change clears it.
	 */
	private boolean pluginPending;
	/**
	 * Set when the assignment text is "AU". On the aux-send page this makes getBank follow
	 * channelBase.
	 */
	private boolean auMode;
	private String assignmentName = "XX";
	
	SamplitudeSurface(DawcDevice mOut, ControlSurface cs) {
		super(mOut, cs);
		profileName = "Samplitude";
		dawType = 9;
		// Page command ids. Their order must match the cmd index chosen in handleButtonEvent: pan,
		// EQ, send, plugin, instrument, track.
		pageIds = new int[] {202, 204, 201, 203, 205, 200};
		modeCodes = new int[] {423, 423, 424, 426, 427, 424};
		// Only five icons are listed. This is enough because modeIndex always wraps back to 0
		// after 4.
		modeIcons = new int[] {DrawableIds.off_0, DrawableIds.read_0, DrawableIds.write_1, DrawableIds.touch_0, DrawableIds.latch_1};
		modeSteps = new int[] {8, 9, 9, 9, 9, 9};
		lockableIds = new int[] {ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option};
	}

	@Override
	protected boolean handleSwitch(int channel, boolean down, int action) {
		// Surface mode 8 opts out of all switch handling, so the caller handles the event instead.
		int mode = surfaceMode;
		if (mode == 8) return false;
		if (!down) {
			try {
				// On release the page name replaces the channel label that the press showed. The
				// pan page (202) is left untouched.
				if (mode == 0 && controlSurface.getMode() != 202) controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
			}
			catch (Exception e) {;}
		}
		else {
			if (action == 0) {
				if (mode != 0) return false;
				// Display errors are swallowed so that a missing view never blocks the
				// channel-label update that follows.
				try {controlSurface.clearDisplay(ViewIds.valueDisplay);}
				catch (Exception e) {;}
				try {
					if (controlSurface.getMode() != 202) controlSurface.showDisplayText(ViewIds.pNameDisplay, controlSurface.getChannelLabel(channel).getText());
				}
				catch (Exception e) {;}
			}
			else if (action == 1) {
				if (mode != 0) return false;
				sendButton(channel, false);
				return true;
			}
			else if (action == 2) {
				// Resets the cursor and drops any pending plugin header, so a later parameter row
				// is not read as plugin parameters.
				controlSurface.onCursorMoved(-1, 0);
				pluginPending = false;
				// short press on the channel's touch control
				midiOutput.setChannelState(channel, 16, 1);
				// The 10 ms gap keeps the on and off states as two distinct events, so the DAW
				// sees a short press.
				try {Thread.currentThread().sleep(10);} catch (InterruptedException ie) {}
				midiOutput.setChannelState(channel, 16, 0);
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isAllowed(int id, int mode) {
		// Editor pages, automation keys and save/undo all go through the free-version check with
		// their own feature name. Every other id is allowed.
		if (id == ViewIds.csf_track || id == ViewIds.csf_send || id == ViewIds.csf_plugin || id == ViewIds.csf_instr)
			return controlSurface.checkFreeVersion("Editor", mode);
		if (id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_trim || id == ViewIds.csf_touch || id == ViewIds.csf_latch)
			return controlSurface.checkFreeVersion("Automation", mode);
		if (id == ViewIds.csf_save || id == ViewIds.csf_undo)
			return controlSurface.checkFreeVersion("Save functionality", mode);
		return true;
	}

	@Override
	protected CharSequence[] getMenuItems() {
		// runSaveOption receives the position in this list, from 0 for Save to 4 for Enter.
		return new CharSequence[] {"Save", "Undo", "Redo", "Cancel", "Enter"};
	}
	
	@Override
	protected boolean supportsPage(int id) {
		return false;
	}

	@Override
	protected boolean handleSelect(int[] parts, boolean shifted, boolean ctrled) {
		try {
			if (surfaceMode == 8) return false;
			switch(parts[0]) {
				case 202:
					// parts[1] is the on/off state from the DAW. A value of 1 selects the lit
					// icon, and any other value selects the unlit one.
					controlSurface.handleKey(ViewIds.page_pan, (parts[1] == 1) ? DrawableIds.pan_1 : DrawableIds.pan_0, parts[1]);
					if (parts[1] > 0) {
						controlSurface.setMode(202);
						pageName = "Pan";
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
						modified = true;
						
						// Sends the pan page's port configuration for bank 4 when channelBase is
						// above 3, otherwise for bank 0. For example, channelBase 5 gives bank 4.
						controlSurface.applyPortConfig((channelBase > 3) ? 4 : 0, ObjectTunnel.getState(true), null, channelBase);
					}
					break;

				case 204:
					if (parts[1] > 0) {
						pageName = "EQ";
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
						controlSurface.setMode(204);
						modified = true;
					}
					controlSurface.handleKey(ViewIds.page_eq, (parts[1] == 1) ? DrawableIds.eq_1 : DrawableIds.eq_0, parts[1]);
					break;

				case 203:
					controlSurface.handleKey(ViewIds.page_plugin, (parts[1] == 1) ? DrawableIds.plugin_1 : DrawableIds.plugin_0, parts[1]);
					if (parts[1] > 0) {
						// The plugin page keeps its last known plugin name and falls back to
						// "Plugin". pageName is not changed here.
						controlSurface.showDisplayText(ViewIds.pNameDisplay, (pluginName != null) ? pluginName :  "Plugin");
						controlSurface.setMode(203);
					}
					break;

				case 200:
					controlSurface.handleKey(ViewIds.page_track, (parts[1] == 1) ? DrawableIds.track_1 : DrawableIds.track_0, parts[1]);
					if (parts[1] > 0) {
						pageName = "Ch.Strip";
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
						controlSurface.setMode(200);
					}
					break;

				case 201:
					controlSurface.handleKey(ViewIds.page_send, (parts[1] == 1) ? DrawableIds.send_1 : DrawableIds.send_0, parts[1]);
					if (parts[1] > 0) {
						pageName = "Aux Send";
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
						controlSurface.setMode(201);
					}
					break;

				case 205:
					controlSurface.handleKey(ViewIds.page_instr, (parts[1] == 1) ? DrawableIds.instr_1 : DrawableIds.instr_0, parts[1]);
					if (parts[1] > 0) {
						pageName = "Dynamics";
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageName);
						controlSurface.setMode(205);
						controlSurface.onCursorMoved(-1, 0);
					}
					break;

				default:
					break;
			}
			// Each activated page except plugin has its cursor reset. The plugin page sets its own
			// cursor marks later, when its parameter row arrives in handleTextInput.
			if (parts[1] > 0 && parts[0] != 203) {
				controlSurface.onCursorMoved(-1, 0);
			}
			return true;
		}
		catch (Exception e) {
			// Any failure, including a parts array shorter than two entries, reports the event as
			// unhandled.
			return false;
		}
	}


	@Override
	boolean isModifierKey(int id) {
		// Id 256 is treated as a modifier in addition to those the parent class recognises.
		if (id == 256) return true;
		else return super.isModifierKey(id);
	}
	
	@Override
	protected boolean runSaveOption(int key) {
		switch (key) {
			// Each option sends a press and a release of its command code, so a single call
			// reproduces a complete key stroke.
			case 0:
				try {
					midiOutput.handleResponse(429, 1);
					midiOutput.handleResponse(429, 0);
				}
				catch (Exception e) {
					;
				}
				break;
			case 1:
				try {
					midiOutput.handleResponse(430, 1);
					midiOutput.handleResponse(430, 0);
				}
				catch (Exception e) {
					;
				}
				break;
			case 2:
				try {
					// Option 2 uses the same code as option 1 but routes it through sendWithDelay
					// with 419.
					midiOutput.sendWithDelay(430, 1, 419);
					midiOutput.sendWithDelay(430, 0, 419);
				}
				catch (Exception e) {
					;
				}
				break;
			case 3:
				try {
					midiOutput.handleResponse(431, 1);
					midiOutput.handleResponse(431, 0);
				}
				catch (Exception e) {
					;
				}
				break;
			case 4:
				try {
					midiOutput.handleResponse(432, 1);
					midiOutput.handleResponse(432, 0);
				}
				catch (Exception e) {
					;
				}
			default:
				break;
		}
		return true;
	}


	@Override
	protected void onSelect(int buttonId) {
		try {
			// Button 2 pulses command 202 unless that page is already current. The 20 ms and 100
			// ms pauses space the press, the release and whatever call follows.
			if (buttonId == 2 && controlSurface.getMode() != 202) {
				midiOutput.queryParam(202, 1);
				try {Thread.currentThread().sleep(20);} catch (InterruptedException ie) {}
				midiOutput.queryParam(202, 0);
				try {Thread.currentThread().sleep(100);} catch (InterruptedException ie) {}
			}
		}
		catch (Exception e) {;}
	}

	@Override
	protected boolean startSync() {
		// t counts ping rounds. At 500 ms per round, 31 rounds take about 15.5 seconds before the
		// loop gives up.
		int t = 0;
		boolean flasher = false;

		if (midiOutput == null) return false;
		try {
			// ping the DAW until it answers, give up after about 15 seconds
			while (!ObjectTunnel.responseReceived) {
				// Each round alternates the ping between channel 0 and channel 1, sending an on
				// and off pair of state 8 to each in turn.
				midiOutput.setChannelState((flasher) ? 1 : 0, 8, 1);
				midiOutput.setChannelState((flasher) ? 1 : 0, 8, 0);
				flasher = !flasher;
				try {Thread.sleep(500);} catch (InterruptedException ie) {}
				if (++t > 30) break;
			}
			// t only exceeds 30 when the loop ran out without a response. A reply during the last
			// rounds leaves t at 30 or below.
			if (t > 30) {
				controlSurface.showMessage("alertDialog_No response from DAW! Check the MIDI routing and the DAW's remote control setup.");
				return false;
			}

			// After a reply, pulses page command 201 and then 200 with short gaps, so the DAW ends
			// on the 200 page.
			midiOutput.queryParam(201, 1);
			try {Thread.sleep(20);} catch (InterruptedException ie) {}
			midiOutput.queryParam(201, 0);
			try {Thread.sleep(50);} catch (InterruptedException ie) {}
			midiOutput.queryParam(200, 1);
			try {Thread.sleep(20);} catch (InterruptedException ie) {}
			midiOutput.queryParam(200, 0);
			modified = true;
			// Steps the bank back to its start and selects channel 0, which establishes a known
			// starting position.
			sendPageSteps(-1);
			sendButton(0, false);

			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * dir is not read. The routine always sends one 311 stroke followed by four 310 strokes, 100
	 * ms apart, except in surface mode 2, where it sends nothing and reports success.
	 */
	protected boolean sendPageSteps(int dir) {
		if (midiOutput == null) return false;
		if (surfaceMode == 2) return true;
		midiOutput.sendCommand(311, 1);
		midiOutput.sendCommand(311, 0);
		for (int i = 0; i < 4; i++) {
			modified = true;
			midiOutput.sendCommand(310, 1);
			midiOutput.sendCommand(310, 0);
			try {Thread.currentThread().sleep(100);} catch (InterruptedException ie) {}
		}
		return true;
	}

	@Override
	int getBank() {
		if (muted) return 0;
		// Rounds channelBase down to a bank of four. For example, channelBase 6 gives 4. This
		// applies only on the pan page, or on the aux-send page while in AU mode. Every other case
		// uses bank 0.
		if (controlSurface.getMode() == 201 && auMode) return (channelBase / 4) * 4;
		if (controlSurface.getMode() == 202) return (channelBase / 4) * 4;
		return 0;
	}

	@Override
	protected boolean handleRange(int id, int delta, int origin) {
		try {
			switch (id) {
				case 0:
					if (pluginPending) {
						controlSurface.onCursorMoved(-1, 0);
						pluginPending = false;
					}
					// Inside channels 0..7 a step only moves the selection, and only on release.
					// At an edge, a press instead pages the bank.
					if ((delta < 0 && channelBase > 0) || (delta > 0 && channelBase < 7)) {
						if (origin == 0) sendButton(channelBase + delta, false);
						return true;
					}
					if (origin == 1) {
						// A pending wrap (lastTouched not negative) blocks another wrap until
						// handleTextInput consumes it.
						if (lastTouched >= 0) return false;
						// Remembers which channel to select after the bank changes. Stepping past
						// 7 lands on 0, and stepping below 0 lands on 7.
						lastTouched = (channelBase == 7) ? 0 : 7;
						// Sends the bank step as a press followed by a release.
						handleRange(-1, delta, 1);
						handleRange(-1, delta, 0);
					}
					return true;

				case -1:
					if (origin == 1) modified = true;
					midiOutput.sendCommand((delta < 0) ? 310 : 311, origin);
					// A bank step that was not started by a channel wrap still reselects channel 0
					// when the new labels arrive.
					if (origin == 0 && lastTouched < 0) lastTouched = 0;
					return true;

				case 1:
					if (origin == 1) modified = true;
					// Id 1 pages with commands 312 and 313 instead of 310 and 311.
					midiOutput.sendCommand((delta < 0) ? 312 : 313, origin);
					return true;

			}
		}
		catch (Exception e) {;}
		return false;
	}

	@Override
	protected boolean handleButtonEvent(int keyId, int mode, boolean shifted, boolean ctrled) {
		
		try {
			if (keyId == ViewIds.mix || keyId == ViewIds.fa2) {
				// Without ctrl, or for fa2 in any case, the key sends the plain command 400.
				if (!ctrled || keyId == ViewIds.fa2) {
					midiOutput.handleResponse(400, mode);
					return true;
				}
				if (!checkFeature("Automation", mode)) return true;
				if (shifted) {
					midiOutput.handleResponse(428, mode);
					return true;
				}
				// Only the press advances the mode, so one full press and release cycles once. For
				// example, index 4 becomes 0.
				if (mode == 1) {
					modeIndex++;
					if (modeIndex > 4) modeIndex = 0;
				}
				if (modeIndex == 0) {
					// Index 0 sends 423 through sendWithDelay with 419. The key icon is repainted
					// on release, because no sysex feedback arrives for this mode.
					midiOutput.sendWithDelay(423, mode, 419);
					if (mode == 0)
						controlSurface.handleKey(ViewIds.mix, modeIcons[modeIndex], controlSurface.getSkinColor(modeSteps[modeIndex]));
				}
				else midiOutput.handleResponse(modeCodes[modeIndex], mode);
				return true;
			}

			if (keyId == ViewIds.arm) {
				if (!ctrled && shifted) {
					// Shift without ctrl sends a timed command for the current channel.
					midiOutput.sendTimed(channelBase, 1, mode, 419);
					return true;
				}
				return false;
			}
			if (keyId == 302) {
				// Keys 302 and 303 page with 311 and 310 only when channel flag 8 is clear and the
				// current page is send, plugin or EQ. Otherwise the event passes on.
				if (controlSurface.getChannelFlag(8)) return false;
				if (!ctrled) {
					if (controlSurface.getMode() != 201
							&& controlSurface.getMode() != 203
								&& controlSurface.getMode() != 204) return false;
					midiOutput.sendCommand(311, mode);
					return true;
				}
				return false;
			}
			if (keyId == 303) {
				if (controlSurface.getChannelFlag(8)) return false;
				if (!ctrled) {
					if (controlSurface.getMode() != 201
							&& controlSurface.getMode() != 203
								&& controlSurface.getMode() != 204) return false;
					midiOutput.sendCommand(310, mode);
					return true;
				}
				return false;
			}

			if (keyId == ViewIds.page_plugin || keyId == ViewIds.page_instr 
					|| keyId == ViewIds.page_eq || keyId == ViewIds.page_pan || keyId == ViewIds.page_send || keyId == ViewIds.page_track) {
				// index into pageIds
				int cmd = 0;
				if (keyId == ViewIds.page_eq) cmd = 1;
				if (keyId == ViewIds.page_send) cmd = 2;
				if (keyId == ViewIds.page_plugin) cmd = 3;
				if (keyId == ViewIds.page_instr) cmd = 4;
				if (keyId == ViewIds.page_track) cmd = 5;
				// The sub-state is set before the access check. This keeps the pressed page
				// recorded even when access is refused.
				controlSurface.setSubState(pageIds[cmd]);
				if (!controlSurface.checkEditorAccess(pageIds[cmd], mode)) return true;
				if (mode == 1) controlSurface.setSubState(pageIds[cmd]);
				// A release with no sub-state falls back to the current page id, so the DAW
				// receives a release matching its active page.
				if (mode == 0 && controlSurface.getSubState() == 0) cmd = controlSurface.getMode();
				else cmd = controlSurface.getSubState();

				midiOutput.queryParam(cmd, mode);
				return true;
			}

			if (keyId == ViewIds.tp_locl || keyId == ViewIds.fa1 || keyId == ViewIds.ft1) {
				if (!ctrled) {
					midiOutput.sendWithDelay(500, mode, 419);
				}
				else {
					// With ctrl, command 500 is wrapped in a 507 stroke: before the press, and
					// after the release.
					if (mode == 1) {
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
					midiOutput.handleResponse(500, mode);
					if (mode == 0) {
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}
				return true;
			}
			if (keyId == ViewIds.tp_locr || keyId == ViewIds.fa4 || keyId == ViewIds.ft5) {
				if (!ctrled){
					midiOutput.sendWithDelay(501, mode, 419);
				}
				else {
					if (mode == 1) {
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
					midiOutput.handleResponse(501, mode);
					if (mode == 0) {
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}
				return true;
			}
			if (keyId == ViewIds.tp_in) {
				if (!ctrled){
					// Without ctrl, tp_in sends 508. With ctrl, it sends 500 wrapped in 506
					// strokes, in the same pattern as the locator keys.
					midiOutput.handleResponse(508, mode);
				}
				else {
					if (mode == 1) {
						midiOutput.handleResponse(506, 1);
						midiOutput.handleResponse(506, 0);
					}
					midiOutput.handleResponse(500, mode);
					if (mode == 0) {
						midiOutput.handleResponse(506, 1);
						midiOutput.handleResponse(506, 0);
					}
				}
				return true;
			}
			if (keyId == ViewIds.tp_out) {
				if (!ctrled){
					// tp_out uses broadcastParam rather than handleResponse for 509.
					midiOutput.broadcastParam(509, mode);
				}
				else {
					if (mode == 1) {
						midiOutput.handleResponse(506, 1);
						midiOutput.handleResponse(506, 0);
					}
					midiOutput.handleResponse(501, mode);
					if (mode == 0) {
						midiOutput.handleResponse(506, 1);
						midiOutput.handleResponse(506, 0);
					}
				}
				return true;
			}
			if (keyId == ViewIds.tp_bta) {
				if (!ctrled){
					midiOutput.handleResponse(510, mode);
				}
				else {
					// The ctrl variant is a gated feature and forwards to the tp_sc key on the
					// sub-activity.
					if (!checkFeature("Marker setting", mode)) return true;
					midiSubActivity.onKey(ViewIds.tp_sc, mode, -1);
				}
				return true;
			}
			if (keyId == ViewIds.tp_win) {
				if (!ctrled) {
					midiOutput.handleResponse(400, mode);
					return true;
				}
				return false;
			}
			if (keyId == ViewIds.fa3) {
				// Cycles modeIndex like the ctrl-mix path. Here modeCodes is always sent as well,
				// so index 0 sends 423 twice: once delayed and once directly.
				if (mode == 1) {
					modeIndex++;
					if (modeIndex > 4) modeIndex = 0;
				}
				if (modeIndex == 0) {
					midiOutput.sendWithDelay(423, mode, 419);
					if (mode == 0){
						try {midiSubActivity.getKeyPanel().setKey(ViewIds.fa3, controlSurface.getSkinColor(modeSteps[modeIndex]), modeIcons[modeIndex]);}
						catch (Exception e) {;}
					}
				}
				midiOutput.handleResponse(modeCodes[modeIndex], mode);
				return true;
			}
			if (keyId == ViewIds.bt_locl) {
				// Shift alone is consumed without sending anything. Ctrl and shift together leave
				// the key unhandled.
				if (ctrled || shifted) {
					if (ctrled && shifted) return false;
					if (ctrled) {
						if (mode == 1) {
							midiOutput.handleResponse(506, 1);
							midiOutput.handleResponse(506, 0);
						}
						midiOutput.handleResponse(500, mode);
						if (mode == 0) {
							midiOutput.handleResponse(506, 1);
							midiOutput.handleResponse(506, 0);
						}
					}
				}
				else midiOutput.sendWithDelay(500, mode, 419);
				return true;
			}
			if (keyId == ViewIds.bt_locr) {
				if (ctrled || shifted) {
					if (ctrled && shifted) return false;
					if (ctrled) {
						if (mode == 1) {
							midiOutput.handleResponse(506, 1);
							midiOutput.handleResponse(506, 0);
						}
						midiOutput.handleResponse(501, mode);
						if (mode == 0) {
							midiOutput.handleResponse(506, 1);
							midiOutput.handleResponse(506, 0);
						}
					}
				}
				else midiOutput.sendWithDelay(501, mode, 419);
				return true;
			}
		}
		catch (Exception e) {;}

		return false;
	}

	@Override
	protected boolean handleSysex(int[] parts, boolean shifted, boolean ctrled) {
		try {
			switch(parts[0]) {
				case 423:
				case 424:
				case 426:
				case 427:
					// Mode feedback with value 1 sets modeIndex: 423 gives 1, 424 gives 2, 426
					// gives 3, and 427 gives 4. These match the positions of the codes in
					// modeCodes.
					if (parts[1] == 1) {
						switch(parts[0]) {
							case 423:
								modeIndex = 1;
								break;
							case 424:
								modeIndex = 2;
								break;
							case 426:
								modeIndex = 3;
								break;
							case 427:
								modeIndex = 4;
								break;
						}
					}
					// A value of 0 only acknowledges the message and leaves the icons unchanged.
					if (parts[1] == 0) return true;
					if (surfaceMode == 0) {
						// On surface mode 0, the mix key shows the mode only while ctrl is held.
						// Other surface modes show it on the fa3 key panel.
						if (ctrled) controlSurface.handleKey(ViewIds.mix, modeIcons[modeIndex], controlSurface.getSkinColor(modeSteps[modeIndex]));
					}
					else if (midiSubActivity!= null && midiSubActivity.getKeyPanel() != null) {
						midiSubActivity.getKeyPanel().setKey(ViewIds.fa3, controlSurface.getSkinColor(modeSteps[modeIndex]), modeIcons[modeIndex]);
					}
					return true;

			}
		}
		catch (Exception e) {;}
		// Any other message, and any exception in the block above, is passed to the parent class.
		return super.handleSysex(parts, shifted, ctrled);
	}

	@Override
	protected void onStateChange(int flag, boolean ctrled) {
		try {
			// Flag 1 repaints the mix key with the current automation icon and colour.
			if (flag == 1) controlSurface.handleKey(ViewIds.mix, modeIcons[modeIndex], controlSurface.getSkinColor(modeSteps[modeIndex]));
			else if (flag == 2) {
				DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());
				for (int i = 0; i < pageIds.length; i++) {
					if (controlSurface.getMode() == pageIds[i]) {
						// Flag 2 highlights the current page's key with skin colour 9 and paints
						// the rest with 8. pageViewIds is indexed in step with pageIds.
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
					}
					else controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
				}
				// Any instrument slots override the instrument key with colour 10 after the loop.
				if (instrumentSlots > 0) controlSurface.handleKey(ViewIds.page_instr, DrawableIds.instr_0, controlSurface.getSkinColor(10));
			}
		}
		catch (Exception e) {;}
	}

	@Override
	protected boolean acceptsMessage(int[] parts, boolean shifted, boolean ctrled) {
		// A message with bit 8 set in parts[1] and a positive parts[2] makes parts[0] the selected
		// channel. The method returns false in every case.
		if ((parts[1] & 8) != 0 && parts[2] > 0)
			channelBase = parts[0];
		return false;
	}

	@Override
	protected boolean handleTextInput(int info, String what) {
		try {
			if (info == 0) {
				// info 0 is the first text row. Blank rows are ignored.
				if (what.trim().length() == 0) return true;
				if (controlSurface.getSubState() == 203 || controlSurface.getMode() == 203) {
					// On the plugin page a "PlugIn - " header only arms pluginPending and is not
					// shown. The following info 1 row then supplies the parameters.
					if (what.indexOf("PlugIn - ") != -1 || what.trim().length() == 0) {
						pluginPending = true;
						return true;
					}
				}
				else if (controlSurface.getSubState() == 204 || controlSurface.getMode() == 204) {
					controlSurface.showDisplayTextDelayed(1, what, -1);
					// On the EQ page the first row goes to label row 1, and the port configuration
					// follows the focused bank when active, otherwise getBank.
					controlSurface.applyPortConfig((active) ? (focusedControl / 4) * 4 : getBank(), null, controlSurface.getLabelRow(1), channelBase);
					return true;
				}
				pluginPending = false;
				controlSurface.showDisplayTextDelayed(0, what, -1);
				// Assumes label row 0 has an entry at channelBase. An out-of-range index is
				// caught, and the method returns false.
				controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase].trim());
				controlSurface.applyPortConfig((active) ? (focusedControl / 4) * 4 : getBank(), null, controlSurface.getLabelRow(0), channelBase);
				// A pending wrap from handleRange is consumed here. Its channel is named and
				// selected once the new bank's labels arrive.
				if (lastTouched != -1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[lastTouched]);
					sendButton(lastTouched, false);
				}
				return true;
			}
			else if (info == 1) {
				if (controlSurface.getSubState() == 203 || controlSurface.getMode() == 203) {
					if (pluginPending) {
						controlSurface.showDisplayTextDelayed(1, what, -1);
						controlSurface.applyPortConfig((active) ? (focusedControl / 4) * 4 : getBank(), null, controlSurface.getLabelRow(1), channelBase);
						for (int i = 0; i < 8; i++) {
							String param = controlSurface.getLabelRow(1)[i];
							// Marks cursor slots 0..7: 2 for a slot with a real parameter label,
							// and 0 for a blank slot or one containing "Empty".
							controlSurface.onCursorMoved(i, (param.trim().length() > 0 && param.indexOf("Empty") == -1) ? 2 : 0);
						}
						return true;
					}
				}
				else controlSurface.showDisplayTextDelayed(2, what, -1);
				if (controlSurface.getLastSelected() != -1) {
					// Values come in fixed 7-character columns. For example, selected channel 3
					// takes characters 21 to 27. A text too short for the slice throws, which
					// makes the method return false.
					int pos = ((active) ? focusedControl : controlSurface.getLastSelected()) * 7;
					controlSurface.showDisplayText(ViewIds.valueDisplay, what.substring(pos, pos + 7));
				}
				return true;
			}
			else if (info == 2) {
				assignmentName = what;
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, assignmentName);
				// AU mode affects banking in getBank. Only the exact text "AC" enables input, on
				// channel 1.
				auMode = assignmentName.equalsIgnoreCase("AU");
				if (assignmentName.equals("AC")) controlSurface.setInput(true, 1);
				else controlSurface.setInput(false, -1);
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}
	
	@Override
	protected boolean handleTextRow(int surfaceId, boolean[] lz, String what) {
		try {
			if (surfaceId != 0) {
				if (surfaceId == 2) {
					// Surface 2 only records whether its text contains a decimal point. Other
					// non-zero surfaces are accepted and ignored.
					decimalSeen = (what.indexOf(".") != -1) ? true : false;
				}
				return true;
			}
			if (what.indexOf(" Track") != -1 && what.indexOf(": \"") != -1) {
				// Parses a line such as ` Track 12: "Bass"`. With channelOffset 8, this stores
				// "Bass" at label 4.
				int num = Integer.valueOf(what.substring(what.indexOf("Track ") + 6, what.indexOf(":")));
				labelTexts[num - channelOffset] = what.substring(what.indexOf("\"") + 1, what.lastIndexOf("\""));
			}
			// fixed width columns of 7 characters per channel
			for (int i = 0; i < 8; i++) {
				try {
					// Track-name and pan lines are not split into columns. Every other row fills
					// labels 0..7 from 7-character slices.
					if (what.indexOf(" Track") == 0 || what.indexOf("Pan") == 0) break;
					labelTexts[i] = what.substring(i * 7, (i * 7) + 7).trim();
				}
				catch (Exception e) {e.printStackTrace();}
			}
		}
		catch (Exception e) {;}
		return true;
	}

	@Override
	boolean handleIgnored(int[] parts, boolean shifted, boolean ctrled) {
		// Returns false for every message.
		return false;
	}
}
// EOF
