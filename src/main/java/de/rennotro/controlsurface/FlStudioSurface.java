/*
 * Adapts the generic DAW profile to one mixer host. It turns page, transport, locator and wheel
 * input into MIDI commands on midiOutput, and turns incoming select, sysex, display and text
 * messages into display, label and button updates on controlSurface. A sync runs in steps:
 * startSync sets loading and queries pages. Each page number that later arrives in text slot 2 is
 * stored in pageValue and, while loading, calls pulseKeys, which sends one command pair per report
 * until the value drops low enough to finish. channelBase (set by acceptsMessage) and lastTouched
 * hold the selected strip that the range, text and select handlers read.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * DAW profile for FL Studio mixer integration.
 */
class FlStudioSurface extends DawProfile {
	
	/**
	 * True while a page walk is running. startSync and sendPageReset (modes 0 and 8) set it;
	 * pulseKeys and the text handlers clear it once the reported page value is low enough, after
	 * which page reports no longer trigger pulses.
	 */
	private boolean loading;
	/**
	 * Time of the last press on a timed locator, in/out or window button. A release less than 500
	 * ms later counts as a short press and also calls setGain before the release is sent.
	 */
	private long lastPressTime;
	/**
	 * Eight entries so it fills a whole label row; the last two are empty. handleTextInput indexes
	 * it with getLastSelected, so that index has to stay below 8.
	 */
	private String[] eqLabels = {"B1 freq","B2 freq","B3 freq","B1 qual","B2 qual","B3 qual","",""};
	/**
	 * Shown on page 203. Its first entry is compared with label row 1 to tell whether the row
	 * already holds these labels.
	 */
	private String[] fxLabels = {"FX 1","FX 2","FX 3","FX 4","FX 5","FX 6","FX 7","FX 8"};
	private String[] freeLabels = {"Free 1", "Free 2","Free 3","Free 4","Free 5","Free 6","Free 7","Free 8"};  
	/**
	 * Last page number reported in text slot 2. It starts at 99, above 12, so a pulseKeys call
	 * before any report steps with command 310.
	 */
	private int pageValue = 99;
	/**
	 * Countdown of pending 317 messages. Each 317 that arrives while the count is above zero
	 * decrements it. Landing on 1 with a positive msg[1] calls onSessionChanged; any other result
	 * sends a page reset. Example: count 2 and msg[1] 3 gives 1, so the session hook runs. Count 3
	 * gives 2, so a reset is sent.
	 */
	private int pendingCount;
	
	
	/**
	 * Fills the tables the base profile reads: name, type code, page ids, label and group grids,
	 * and the view ids that can be locked.
	 */
	FlStudioSurface(DawcDevice mc, ControlSurface csf) {
		super(mc, csf);
	
		profileName = "FL Studio";
		dawType = 5;
		
		
		// The index is the subpage number that handleButtonEvent computes: 0 pan 200, 1 EQ 204, 2
		// sends 202, 3 plugin 203, 4 free 205, 5 stereo 201. onStateChange pairs each index with
		// the same index of pageViewIds.
		pageIds = new int[] {200, 204, 202, 203, 205, 201};
		
		// Eight rows of button captions. Each row has as many entries as the same row of
		// controlGroups (4, 6, 8, 4, 8, 7, 7, 7).
		controlLabels = new String[][] {
				{"SMPTE","Meters","Flip", "Smooth"}, 
				{"Pan", "Stereo", "Sends", "Effects", "EQ", "Free"}, 
				{"Cut", "Copy", "Paste", "Insert", "Delete", "Item", "Undo" , "Redo"},
				{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
				{"Pattern", "Mixer", "Channel", "Tempo", "Free", "Free", "Free", "Free"},
				{"L_ Move _R", "Link", "Browser", "Main", "Window", "Save", "Menu"},
				{"L_ Mark _R", "+Mark", "In", "Out", "Select", "Escape", "Enter"},
				{"Shift", "Edison", "Snap", "Click", "3.2.1", "Mode", "Pattern"},
			};
		
		controlGroups = new int[][] {
				{0,0,0,0},
				{0,0,0,0,0,0,},
				{2,2,2,2,2,0,1,1},
				{0,0,0,0},
				{2,2,2,2,2,2,2,2},
				{1,1,2,2,2,1,1},
				{2,2,0,0,0,1,1},
				{1,0,0,0,0,0,2},};

		
		lockableIds = new int[] { 
				ViewIds.csf_f7, ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, 
				ViewIds.csf_g5, ViewIds.csf_g6, ViewIds.csf_g7, ViewIds.csf_g8, ViewIds.csf_shift,
				ViewIds.csf_trim, ViewIds.csf_marker};
	}
	
	
	/** Steps on according to the last reported page value; at 1 or below the mixer pages are queried again. */
	private synchronized void pulseKeys() {
		// The method is synchronized, so page reports handled on different threads cannot
		// interleave their press/release pairs.
		try {
			// Each call sends a single press/release pair, and the next page report calls it
			// again, so the walk advances one step per report. Example: pageValue 20 sends 310, 5
			// sends 312, and 1 ends the walk.
			if (pageValue > 12) {
				midiOutput.sendCommand(310, 1);    
				midiOutput.sendCommand(310, 0);
			} else if (pageValue > 1) {
				midiOutput.sendCommand(312, 1);
				midiOutput.sendCommand(312, 0);	
			} else {
				// Clearing loading first stops further page reports from pulsing; the walk is then
				// flagged as done in ObjectTunnel.
				loading = false;
				ObjectTunnel.pageResetDone = true;
				
				// In surfaceMode 2 the page 204 query pair is skipped and only page 200 is
				// queried.
				if (surfaceMode != 2) {
					midiOutput.queryParam(204, 1);
					// The 20 ms and 10 ms pauses space the query messages apart. Interrupts are
					// ignored, and the pause still ends early.
					try {Thread.sleep(20);} catch (InterruptedException e) {}
					midiOutput.queryParam(204, 0);
					try {Thread.sleep(20);} catch (InterruptedException e) {}
				}
				midiOutput.queryParam(200, 1);	
				try {Thread.currentThread().sleep(10);} catch (InterruptedException e) {}
				midiOutput.queryParam(200, 0);
			}
		} catch (Exception e) {}
	}
	
	
	@Override
	protected boolean handleToggle(int id, boolean isPfl, int fMode) {
		// Toggles are only taken in fMode 2 outside surfaceMode 8. With isPfl the cursor is moved
		// by (-1, 0) and the button pulsed; without it nothing is sent, but true is still
		// returned.
		if (surfaceMode == 8) return false;
		
		if (fMode != 2) return false;
		
		if (isPfl) {
			controlSurface.onCursorMoved(-1, 0);
			controlSurface.pulseButton(id, true);
		}
		
		return true;
	}
	
	
	@Override
	protected boolean isAllowed(int id, int val) {
		// Four groups of ids are gated by checkFreeVersion under a feature name, and its answer is
		// returned as is; any other id is allowed.
		if (id == ViewIds.csf_send || id == ViewIds.csf_pan ||
				id == ViewIds.csf_plugin ||id == ViewIds.csf_instr) {
			return controlSurface.checkFreeVersion("Editor", val);
		} else if (id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || 
				id == ViewIds.csf_f3 || id == ViewIds.csf_f4 || id == ViewIds.csf_f5) {
			return controlSurface.checkFreeVersion("Editing", val);
		} else if (id == ViewIds.csf_save) {
			return controlSurface.checkFreeVersion("Save functionality", val);
		} else if (id == ViewIds.csf_alt) {
			return controlSurface.checkFreeVersion("Marker setting", val);
		}
		
		return true;
	}
	
	
	@Override
	protected boolean handleSelect(int[] msg, boolean isLocal, boolean applyAll) {
		if (surfaceMode == 8) return false;
		
		try {
			// A positive msg[1] activates page msg[0]. Pages 204 and 205 switch input on with 6 or
			// 8; the others pass false and -1. Example: {205, 1} calls setInput(true, 8).
			if (msg[1] > 0) {
				boolean instr = (msg[0] == 204 || msg[0] == 205);
				controlSurface.setInput(instr, !instr ? -1 : (msg[0] == 204 ? 6 : 8));
			}
			
			switch(msg[0]) {
			case 200:
				// Only state 1 picks the _1 image. A state of 2 shows the _0 image yet still
				// activates the page, because the body checks msg[1] > 0.
				controlSurface.handleKey(ViewIds.page_pan, msg[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(200);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
					// The port offset is channelBase rounded down to a multiple of 4; channelBase
					// 6 gives 4. The other pages pass 0, which matches getBank.
					controlSurface.applyPortConfig((int)(channelBase / 4) * 4,
							null, controlSurface.getLabelRow(0), channelBase);
				}
				break;
				
			case 201:
				controlSurface.handleKey(ViewIds.page_track, msg[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, msg[1]); 
				if (msg[1] > 0) {
					controlSurface.setMode(201);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Stereo");
					controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(0), channelBase);
				}
				break;
				
			case 202:
				controlSurface.handleKey(ViewIds.page_send, msg[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(202);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
					// The sends page only refreshes session names and leaves the port
					// configuration as it was.
					controlSurface.setSessionNames(controlSurface.getLabelRow(0));
				}
				break;
				
			case 203:
				controlSurface.handleKey(ViewIds.page_plugin, msg[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, msg[1]);
				if (msg[1] > 0) {
					controlSurface.setMode(203);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Plugin");
					controlSurface.applyPortConfig(0, null, fxLabels, channelBase);
				}
				break;
				
			case 204:
				controlSurface.handleKey(ViewIds.page_eq, msg[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, msg[1]); 
				if (msg[1] > 0) {
					controlSurface.setMode(204);
					// No page name is shown here; handleTextInput sets it once EQ texts arrive.
					controlSurface.applyPortConfig(0, null, eqLabels, channelBase);
				}
				break;
				
			case 205:
				controlSurface.handleKey(ViewIds.page_instr, msg[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, msg[1]); 
				if (msg[1] > 0) {
					controlSurface.setMode(205);
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Free Ctrls");
					controlSurface.applyPortConfig(0, null, freeLabels, channelBase);
				}
				break;
			}
			// Any page id, even one not listed, returns true. A msg shorter than two entries
			// throws and returns false.
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	
	@Override
	boolean handleDisplay(int[] msg, boolean isLocal, boolean applyAll) {
		if (surfaceMode == 8) return false;
		
		try {
			// Only message 511 is handled here. In surfaceMode 1 a missing midiSubActivity throws,
			// is caught, and yields false.
			if (msg[0] == 511) { // loop
				if (surfaceMode == 1) {
					midiSubActivity.updateTransportButton(ViewIds.tp_loop, -1, controlSurface.getResources().getColor(msg[1] == 1 ? ColorIds.button_highlight : ColorIds.button_bg));
					return true;

				} else if (midiSubActivity != null && midiSubActivity.getSwipeDetector() != null) {
					// Mode 2 marks fa3 and every other mode marks ft4, using skin color 9 when on
					// and 8 when off, plus the matching loop image.
					midiSubActivity.getSwipeDetector().setButtonState(surfaceMode == 2 ?
							ViewIds.fa3 : ViewIds.ft4, 
							controlSurface.getSkinColor(msg[1] > 0 ? 9 : 8), 
							msg[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0);
					return true;
				}
			}
		} catch (Exception ex) {}
		
		return false;
	}
	
	
	@Override
	boolean isModifierKey(int key) {
		// Key 256 is always a modifier and 512 never is; other keys fall back to the base rule.
		switch (key) {
		case 256:
		    return true;
		case 512:
			return false;
		}
		return super.isModifierKey(key);
	}

	
	/** Sends a press and release for the function key with the given index. */
	@Override
	protected boolean runSaveOption(int id) {
		// Index 0 to 5 selects the pair 429, 409, 410, 430, 431 or 432. Any other index sends
		// nothing and still returns true.
		try {
			switch(id) {
			case 0:
				midiOutput.handleResponse(429, 1);
				midiOutput.handleResponse(429, 0);
			break;
			case 1:
				midiOutput.handleResponse(409, 1);
				midiOutput.handleResponse(409, 0);
			break;
			case 2:
				midiOutput.handleResponse(410, 1);
				midiOutput.handleResponse(410, 0);
			break;
			case 3:
				midiOutput.handleResponse(430, 1);
				midiOutput.handleResponse(430, 0);
			break;
			case 4:
				midiOutput.handleResponse(431, 1);
				midiOutput.handleResponse(431, 0);
			break;
			case 5:
				midiOutput.handleResponse(432, 1);
				midiOutput.handleResponse(432, 0);
			break;
			}
		} catch (Exception e) {}
		
		return true;
	}
		
	
	@Override
	protected boolean startSync() {
		try {
			// loading is set before the queries so that page reports answering them already drive
			// pulseKeys.
			loading = true;
			
			midiOutput.queryParam(204,1 );
			try {Thread.sleep(20);} catch (InterruptedException e) {}
			midiOutput.queryParam(204,0 );	
			try {Thread.sleep(20);} catch (InterruptedException e) {}
			
			midiOutput.queryParam(200,1 );	
			try {Thread.currentThread().sleep(10);} catch (InterruptedException e) {}
			midiOutput.queryParam(200,0 );
			// After pages 204 and 200 are queried, the profile is marked modified and pairs 313
			// and 402 are sent. The method returns true even if a send throws.
			modified = true;
			midiOutput.sendCommand(313, 1);
			midiOutput.sendCommand(313, 0);
			midiOutput.handleResponse(402, 1);
			midiOutput.handleResponse(402, 0);
		} catch (Exception e) {}
		
		return true;
	}
	
	
	/** Sends the page reset commands that fit the current surface mode. */
	protected boolean sendPageReset(int type) {
		// Modes 0 and 8 start a page walk by setting loading and return false. Mode 2 sends 313
		// and then 312 without setting loading and returns true. Other modes send nothing.
		if (midiOutput == null) return false;
		
		switch (surfaceMode) {
		case 0: case 8:
			loading = true;
			midiOutput.sendCommand(313, 1);
			midiOutput.sendCommand(313, 0);
		return false;
		case 2:
			midiOutput.sendCommand(313, 1);
			midiOutput.sendCommand(313, 0);
			midiOutput.sendCommand(312, 1);
			midiOutput.sendCommand(312, 0);
		return true;
		}
		
		return false;
	}
	
	
	@Override
	int getBank() {
		// Pages 203 to 205 always use bank 0. The others use channelBase rounded down to a
		// multiple of 4, so 7 gives 4.
		return controlSurface.getMode() == 203 || controlSurface.getMode() == 204 ||
			controlSurface.getMode() == 205 ? 0 : (int)(channelBase / 4) * 4;
	}
	
	
	@Override
	protected boolean handleButtonEvent(int id, int fMode, boolean isPfl, boolean applyAll) {
		try {
			// Without applyAll, arm falls through to the final false.
			if (id == ViewIds.arm) {
				if (applyAll) {
					midiOutput.handleResponse(511, fMode);
					return true;
				}
				
			} else if (id == ViewIds.mix || id == ViewIds.fa2) { 
				// Four cases. Plain press sends 425 on and setGain(1); plain release sends 425
				// off. isPfl alone sends 507, applyAll alone sends 423, and both together send
				// 510. The final else belongs to !applyAll, because the inner if already has its
				// own else.
				if (!applyAll)
					if (!isPfl) {
						if (fMode == 1) {
							midiOutput.handleResponse(425, 1);	
							midiOutput.setGain(1);
						} else {
							midiOutput.handleResponse(425, 0);
						}
					} else {
						midiOutput.handleResponse(507, fMode);
					}
				else 
					if (!isPfl) 
						midiOutput.handleResponse(423, fMode);
					else
						midiOutput.handleResponse(510, fMode);
				return true;
				
			} else if (id == ViewIds.page_plugin || id == ViewIds.page_pan || id == ViewIds.page_eq || 
					id == ViewIds.page_send || id == ViewIds.page_instr || id == ViewIds.page_track) {
				if (fMode == 1) {
					// Only a press stores the sub state. page_send gives subpage 2 and so state
					// 202; page_pan gives 0 and so state 200.
					int subpage = id == ViewIds.page_eq ? 1 : (id == ViewIds.page_send ? 2 : (id == ViewIds.page_plugin ? 3 :
						(id == ViewIds.page_instr ? 4 : (id == ViewIds.page_track ? 5 : 0))));
					controlSurface.setSubState(pageIds[subpage]);
				}
				
				// When editor access is refused, nothing is sent, but the event still counts as
				// handled.
				if (!controlSurface.checkEditorAccess(controlSurface.getSubState(), fMode)) return true;
				
				// A release with sub state 0 queries the current mode; every other event queries
				// the sub state.
				int mode = fMode == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState();
				midiOutput.queryParam(mode, fMode);
				return true;
				
			} else if (id == ViewIds.tp_loop) {
				midiOutput.handleResponse(511, fMode);
				return true;
				
			} else if (id == ViewIds.tp_locl) {
				if (!applyAll)
					if (fMode == 1) {
						// Example: press at t and release at t + 300 ms calls setGain(-1) before
						// 419 off; a release after 500 ms sends only 419 off. With applyAll, fMode
						// goes to 505 instead.
						lastPressTime = System.currentTimeMillis();
						midiOutput.handleResponse(419, 1);
					} else {
						if (System.currentTimeMillis() - lastPressTime < 500) // short press
							midiOutput.setGain(-1);
						midiOutput.handleResponse(419, 0);
					}
				else 
					midiOutput.handleResponse(505, fMode);
				return true;
				
			} else if (id == ViewIds.tp_locr) {
				if (!applyAll)
					if (fMode == 1) {
						// Mirrors tp_locl but moves with setGain(1); with applyAll it sends 420.
						lastPressTime = System.currentTimeMillis();
						midiOutput.handleResponse(419, 1);
					} else {
						if (System.currentTimeMillis() - lastPressTime < 500) // short press
							midiOutput.setGain(1);
						midiOutput.handleResponse(419, 0);
					}
				else
					midiOutput.handleResponse(420, fMode);
				return true;

			} else if (id == ViewIds.fa1 || id == ViewIds.ft1 || id == ViewIds.tp_in) {
				// tp_in without applyAll broadcasts 426. fa1 and ft1 in any case, and tp_in with
				// applyAll, use the timed 421 path with setGain(-1).
				if (!applyAll && id == ViewIds.tp_in)
					midiOutput.broadcastParam(426, fMode);
				
				else if (fMode == 1) {
					lastPressTime = System.currentTimeMillis();
					midiOutput.handleResponse(421, 1);
				} else {
					if (System.currentTimeMillis() - lastPressTime < 500) // short press
						midiOutput.setGain(-1);
					midiOutput.handleResponse(421, 0);
				}
				return true;
				
			} else if (id == ViewIds.fa4 || id == ViewIds.ft5 || id == ViewIds.tp_out) {
				// Counterpart of the in button: 427 is broadcast, and a short press calls
				// setGain(1).
				if (!applyAll && id == ViewIds.tp_out)
					midiOutput.broadcastParam(427, fMode);
				
				else if (fMode == 1) {
					lastPressTime = System.currentTimeMillis();
					midiOutput.handleResponse(421, 1);
				} else {
					if (System.currentTimeMillis() - lastPressTime < 500) // short press
						midiOutput.setGain(1);
					midiOutput.handleResponse(421, 0);
				}
				return true;

			} else if (id == ViewIds.tp_bta) {
				if (!applyAll)
					midiOutput.handleResponse(428, fMode);
				else 
					midiOutput.broadcastParam(422, fMode);
				return true;
				
			} else if (id == ViewIds.tp_win) {
				// With applyAll the window button is not handled and reaches the final false.
				if (!applyAll) {
					if (fMode == 1) {
						lastPressTime = System.currentTimeMillis();
						midiOutput.handleResponse(425, 1);
					} else {
						if (System.currentTimeMillis() - lastPressTime < 500) // short press
							midiOutput.setGain(1);
						midiOutput.handleResponse(425, 0);
					}
					return true;
				}
				
			} else if (id == ViewIds.fa3 || id == ViewIds.ft4) {
				// fa3 and ft4 share message 511 with tp_loop and arm.
				midiOutput.handleResponse(511, fMode);
				return true;
				
			} else if (id == ViewIds.bt_locl) {
				// Not timed: every release calls setGain(-1). With isPfl and applyAll the result
				// is false; with isPfl alone nothing is sent and true is returned.
				if (!applyAll && !isPfl) 
					if (fMode == 1) {
						midiOutput.handleResponse(419, 1);
					} else {
						midiOutput.setGain(-1);
						midiOutput.handleResponse(419, 0);
					}
				else if (!isPfl && applyAll) 
					if (fMode == 1) {
						midiOutput.handleResponse(421, 1);
					} else {
						midiOutput.setGain(-1);
						midiOutput.handleResponse(421, 0);
					}
				else if (isPfl && applyAll) {
					return false;
				}
				return true;
				
			} else if (id == ViewIds.bt_locr) {
				// Same dispatch as bt_locl, moving with setGain(1).
				if (!applyAll && !isPfl) 
					if (fMode == 1) {
						midiOutput.handleResponse(419, 1);
					} else {
						midiOutput.setGain(1);
						midiOutput.handleResponse(419, 0);
					}
				else if (!isPfl && applyAll) 
					if (fMode == 1) {
						midiOutput.handleResponse(421, 1);
					} else {
						midiOutput.setGain(1);
						midiOutput.handleResponse(421, 0);
					}
				else if (isPfl && applyAll) {
					return false;
				}
				return true;
			}
		} catch (Exception ex) {}
		
		return false;
	}
	
	
	@Override
	protected boolean handleRange(int strip, int delta, int value) {
		switch (strip) {
		case -1:
			try {
				// Strip -1 sends 310 for a negative delta and 311 otherwise. On release it makes
				// channelBase the touched strip if none is set yet.
				midiOutput.sendCommand(delta < 0 ? 310 : 311, value);
				if (value == 0 && lastTouched < 0)
					lastTouched = channelBase;
				return true;
			}  catch (Exception e) {}
			break;
			
		case 0:
			try {
				// at the bank edge the wheel switches banks instead of moving the selection
				if ((delta >= 0 || channelBase <= 0) && (delta <= 0 || channelBase >= 7)) {
					if (value == 1) {
						// lastTouched is set before the bank step, so the nested release call does
						// not overwrite it. Example: base 0 with delta -1 selects strip 7 and
						// sends 310; base 7 with +1 selects 0 and sends 311.
						if (lastTouched >= 0) return false;
						
						lastTouched = channelBase == 7 ? 0 : 7;
						handleRange(-1, delta, 1);
						handleRange(-1, delta, 0);
					}
					return true;
				}

				// Inside the bank only the release moves the selection. Base 3 with delta -1
				// presses strip 2.
				if (value == 0)
					sendButton(channelBase + delta, false);
				return true;
			}  catch (Exception e) {}
			break;
			
		case 1:
			try {
				// Strip 1 pages with 312 for a negative delta and 313 otherwise.
				midiOutput.sendCommand(delta < 0 ? 312 : 313, value);
				return true;
			} catch (Exception ex) {}
		}
		
		return false;
	}
	
	
	@Override
	protected boolean handleIdle(int[] msg) {
		try {
			// This is the same 317 countdown as handleSysex, and it always returns false.
			if (msg[0] == 317 && pendingCount > 0) {
				pendingCount--;
				if (pendingCount != 1 || msg[1] <= 0)
					sendPageReset(-1);
				else
					controlSurface.onSessionChanged(-1);
			}
		} catch (Exception ex) {}
		
		return false;
	}
	
	
	@Override
	protected boolean handleSysex(int[] msg, boolean isLocal, boolean applyAll) {
		if (surfaceMode == 8) return false;
		
		try {
			// 317 runs the countdown and returns false; 437 is taken without action.
			if (msg[0] == 317) {
				if (pendingCount > 0) {
					pendingCount--;
					if (pendingCount != 1 || msg[1] <= 0)
						sendPageReset(-1);
					else
						controlSurface.onSessionChanged(-1);
				}
				return false;
				
			} else if (msg[0] == 437) {
				return true;
				
			} else if (msg[0] == 511) {
				// The loop state is stored in ObjectTunnel.dlgValues[5] before any mode check.
				// Mode 0 without applyAll falls through to the base handler.
				ObjectTunnel.dlgValues[5] = msg[1];
				if (surfaceMode == 0) {
					if (applyAll) {
						controlSurface.handleKey(ViewIds.arm, -1, msg[1]);
						controlSurface.onCounterUpdate(1, msg[1]);
						return true;
					}
				} else if (surfaceMode == 1) {
					// Mode 1 passes the raw msg[1] to the transport button, where handleDisplay
					// passes a color.
					midiSubActivity.updateTransportButton(ViewIds.tp_loop, -1, msg[1]);
					return true;	
				} else if (midiSubActivity != null && midiSubActivity.getSwipeDetector() != null) {
					System.out.println("RUDE_SOLO to fw");
					midiSubActivity.getSwipeDetector().setButtonState(surfaceMode == 2 ?
							ViewIds.fa3 : ViewIds.ft4,
							controlSurface.getSkinColor(msg[1] > 0 ? 9 : 8),
							msg[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0);
					return true;
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// After an exception, or for unmatched messages, the base profile handles the message.
		return super.handleSysex(msg, isLocal, applyAll);
	}
	
	
	@Override
	protected boolean handleText(int sIdx, String txt) {
		if (txt == null) return false;
		
		// Slot 0 only reacts to "session closed". Slot 2 carries the page number, and non-numeric
		// text there is ignored. The method always returns false.
		if (sIdx == 0) {
			if (txt.indexOf("session closed") != -1) {
				controlSurface.showDisplayText(ViewIds.upperDisplay, txt);
				controlSurface.onResumeHook();
			}
		} else if (sIdx == 2) {
			try {
				pageValue = Integer.valueOf(txt.trim());
				if (loading)
					if (pageValue > 1) pulseKeys();
					else loading = false;
			} catch (NumberFormatException nfe) {
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	@Override
	protected void onStateChange(int id, boolean active) {
		try {
			// id 0 shows the edit image while active and the mix image otherwise.
			if (id == 0) controlSurface.handleKey(ViewIds.mix, 
					(active ?  DrawableIds.edit_0 : DrawableIds.mix_0), -1);
			else if (id == 2) {
				DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());
				// The page button whose pageIds entry equals the current mode gets skin color 9,
				// and all the others get 8.
				for (int i = 0; i < pageIds.length; i++)
					if (controlSurface.getMode() == pageIds[i])
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
					else 
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected boolean acceptsMessage(int[] msg, boolean isLocal, boolean applyAll) {
		try {
			// Only messages with bit 8 set in msg[1] and a positive msg[2] move channelBase.
			// Example: {3, 9, 1} sets base 3 and, in mode 0, shows "Ch4  |  " plus pageValue.
			if ((msg[1] & 8) != 0 && msg[2] > 0) {
				channelBase = msg[0];
				if (surfaceMode == 0)
					controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Ch" + (channelBase + 1) + "  |  " + pageValue);
			}
		} catch (Exception e) {}
		
		return false;
	}
	
	
	@Override
	protected boolean handleTextInput(int sIdx, String txt) { // scribble and control texts
		switch(sIdx) {
		case 2:  // page select
			try {
				// Unlike handleText, this path pulses for any value above 0 and ends loading at 0
				// or below. It returns true even when parsing fails.
				pageValue = Integer.valueOf(txt.trim());
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Ch" + (channelBase + 1) + "  |  " + pageValue);
				if (loading) 
					if (pageValue > 0) pulseKeys();
					else loading = false;
			} catch (Exception ex) { try {ex.printStackTrace();} catch (Exception e) { return false; } }
			return true;
			
		case 1: // scribble
			try {
				// The text is a row of 7-character cells, one per strip. Base 2 shows characters
				// 14 to 20 as the track name; text too short throws and returns false.
				controlSurface.setLabels(0, txt, -1);
				controlSurface.showDisplayText(ViewIds.trackNameDisplay, txt.substring(channelBase * 7, (channelBase * 7) + 7));

				// When a strip was touched, its name replaces the base strip name and its button
				// is sent again.
				if (lastTouched != -1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, (controlSurface.getLabelRow(0))[lastTouched]);
					sendButton(lastTouched, false);
				}
				
				if (controlSurface.getMode() == 201 || controlSurface.getMode() == 200 || controlSurface.getMode() == 202)
					controlSurface.setSessionNames(controlSurface.getLabelRow(0));
				
				return true;
			} catch (Exception ex) {}
			break;
			
		case 0: // control texts
			try {
				// Page 204 must match before 201–203 are checked, because the mode decides which
				// parser runs. A "session closed" text only resumes and returns false.
				if (txt.indexOf("session closed") != -1) {
					controlSurface.onResumeHook();
					break;
				}
				
				if ((controlSurface.getMode() == 200 ||
					controlSurface.getMode() == 201 ||
					controlSurface.getMode() == 203) &&
					txt.indexOf("- Vol") != -1) { // volume
					try {
						// The value starts two characters after the first ':' and ends at '%'.
						// Example: "Ch - Vol: 80%" gives "80%".
						controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 1).trim());
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 200 && txt.indexOf("Pan") != -1) { // pan
					try {
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
						if (txt.indexOf("- Pan") != -1)
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 3).trim().toUpperCase());
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 201) { // track
					try {
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Stereo");
						if (txt.indexOf("- Sep") != -1) {
							controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Sep.");
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 3).trim().toUpperCase());
						}
						controlSurface.setSessionNames(controlSurface.getLabelRow(0));
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 202) { // send	
					try {
						if (txt.indexOf("- To") != -1) {
							controlSurface.showDisplayText(ViewIds.pNameDisplay, "Send to: ");
							// The send target is read from the fixed characters 7 to 13.
							controlSurface.showDisplayText(ViewIds.assignmentDisplay, txt.substring(7,14));
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 1).trim());
						} else {
							controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
						}
						controlSurface.setLabels(1, controlSurface.getLabelRow(0), -1);
						controlSurface.setSessionNames(controlSurface.getLabelRow(0));
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 203) { // plugin
					try {
						if (txt.indexOf("- Mix") != -1) {
							// The plugin name is taken as the first 12 characters of the text.
							controlSurface.showDisplayText(ViewIds.pNameDisplay, txt.substring(0, 12));
							controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Mix");
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 1).trim().toUpperCase());
						}
						// Labels are replaced only when the first entry differs, ignoring case, so
						// repeated texts do not rewrite the row.
						if (!(controlSurface.getLabelRow(1))[0].equalsIgnoreCase(fxLabels[0])) {
							controlSurface.setLabels(1, fxLabels, -1);
							controlSurface.setSessionNames(fxLabels);
						}
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 204 && txt.indexOf("EQ") != -1) { // eq
					try {
						if (txt.indexOf("- EQ") != -1 && controlSurface.getLastSelected() != -1) {
							// The page name comes from the last selected strip and the assignment
							// from the text between the parentheses.
							controlSurface.showDisplayText(ViewIds.pNameDisplay, eqLabels[controlSurface.getLastSelected()]);
							controlSurface.showDisplayText(ViewIds.assignmentDisplay, txt.substring(txt.indexOf("(") + 1, txt.indexOf(")")).trim());
						} else if (txt.indexOf("for selected") != -1)
							controlSurface.showDisplayText(ViewIds.pNameDisplay, "EQ ch. " + (channelBase + 1));
						if (!(controlSurface.getLabelRow(1))[0].equalsIgnoreCase(eqLabels[0])) {
							controlSurface.setLabels(1, eqLabels, -1);
							controlSurface.setSessionNames(eqLabels);
						}
						
						// The value is cut at the last unit: up to "dB" for level, up to "Hz" for
						// freq, and to the end for width.
						if (txt.indexOf("level") != -1)
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.lastIndexOf("dB") + 2).trim());
						else if (txt.indexOf("freq") != -1)
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2, txt.lastIndexOf("Hz") + 2).trim());
						else if (txt.indexOf("width") != -1)
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 2).trim());
					} catch (Exception ex) {}
					
				} else if (controlSurface.getMode() == 205) { // free controls
					controlSurface.showDisplayText(ViewIds.pNameDisplay, "Free Ctrls");
					controlSurface.setLabels(1, freeLabels, -1);
					controlSurface.setSessionNames(freeLabels);
					if (txt.indexOf("Free slider") != -1 && controlSurface.getLastSelected() != -1)
						controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(txt.indexOf(":") + 1).trim());
					
				} else if (txt.indexOf("for selected") != -1 || txt.indexOf(" - ") != -1 || txt.indexOf("press to") != -1 ||
						txt.indexOf("arker") != -1 || txt.indexOf("urrent") != -1 || txt.indexOf("umped to") != -1 ||
						txt.indexOf("armed") != -1 || txt.indexOf("recording") != -1 ) {
					// info
					
				} else if (txt.substring(0,7).trim().length() > 1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, txt.substring(channelBase * 7, (channelBase * 7) + 7));
					controlSurface.setLabels(0, txt, -1);
					if (controlSurface.getMode() != 204)
						controlSurface.setLabels(1, txt, -1);
					else
						System.arraycopy(eqLabels, 0, controlSurface.getLabelRow(1), 0, 8);
					controlSurface.setSessionNames(controlSurface.getLabelRow(1));
					
				} else {
					// Any other text is dropped, and false is returned.
					break;
				}
				
				if (lastTouched != -1) {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, (controlSurface.getLabelRow(0))[lastTouched]);
					controlSurface.setLabels(0, txt, -1);
					sendButton(lastTouched, false);
				}
				
				return true;
			} catch (Exception ex) {}
			break;
		}
		
		return false;
	}
	
	
	@Override
	protected boolean handleTextRow(int sIdx, boolean[] active, String txt) {
		try {
			switch (sIdx) {
			case 0: 
				// A value row contains "- " and ':'. Each active column receives the text from two
				// characters after ':' through '%'.
				if (txt.indexOf("- ") != -1 && txt.indexOf(":") != -1) {
					for (int i = 0; i < active.length; i++)
						if (active[i])
							try {columnLabels[i] = txt.substring(txt.indexOf(":") + 2, txt.indexOf("%") + 1).trim();} catch (Exception ex) {}
					
				} else {
					if (txt.indexOf("session closed") != -1) {
						midiSubActivity.onStartAction();
						return true;
					}
					
					// Cells are 7 characters wide. A 30-character text fills cells 0 to 3; cells 4
					// to 7 throw individually and keep their old text.
					for (int i = 0; i < 8; i++)
						try {labelTexts[i] = txt.substring(i * 7, (i * 7) + 7).trim();} catch (Exception ex) {}

					try {controlSurface.setLabels(0, txt, -1);} catch (Exception ex) {}
				}
			return true;

			case 1: 
				// Only cells holding more than one visible character overwrite labelTexts, and the
				// row is pushed only when at least one did.
				boolean changed = false;
				for (int n = 0; n < 8; n++) {
					try {
						if (txt.substring(n * 7, (n * 7) + 7 ).trim().length() > 1) {
							labelTexts[n] = txt.substring(n * 7, (n * 7) + 7).trim();
							changed = true;
						}
					} catch (Exception ex) {}
				}
				if (changed)
					try {controlSurface.setLabels(0, txt, -1);} catch (Exception ex) {}
			return true;

			case 2:  // page select
				try {
					// Here the page number is only stored; no pulse starts.
					pageValue = Integer.valueOf(txt.trim());
				} catch (Exception ex) { try {ex.printStackTrace();} catch (Exception e) {} }
			return true;
			}
		} catch (Exception ex) {ex.printStackTrace();}
		
		return false;
	}
	
	
	@Override
	protected CharSequence[] getMenuItems() {
		// There are six entries, the same count as the cases in runSaveOption.
		return new CharSequence[] {"Save", "Undo", "Redo", "Menu", "Escape", "Enter"};
	}
}
