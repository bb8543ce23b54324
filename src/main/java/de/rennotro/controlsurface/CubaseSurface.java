/*
 * Adapts a generic control surface to Cubase and Nuendo by turning button presses, encoder
 * switches and strip or bank moves into numeric command codes on midiOutput, and turning the DAW's
 * feedback (sysex-style codes and text rows) into button icons, display texts and page state.
 * startSync first polls until ObjectTunnel.dawResponded is set, then opens the send and pan pages
 * and steps banks; after that, handleButtonEvent, handleRange and handleSwitch send commands,
 * while handleSysex, handleTextInput and handleTextRow read replies. The page position (for
 * example "2/5") is parsed from column 7 of label rows 4 and 5 into two groups and shown by
 * updateTrackLabel and updateValueDisplay. The modified flag and lastTouched link a bank or strip
 * move to the next name row that arrives. Most handlers catch every exception and then return
 * false or do nothing.
 */
package de.rennotro.controlsurface;

import app.device.DawcDevice;

/**
 * Specifics for Cubase / Nuendo
 */
class CubaseSurface extends DawProfile {
	/**
	 * savedValue holds the value display text captured when an encoder is released in
	 * handleSwitch, and is written back on the next press; timecodeText is restored only while
	 * timecodeActive is set.
	 */
	String currentInfoText, savedValue, timecodeText;
	boolean timecodeActive;
	/**
	 * currentPosition and positionCount are the "current/total" page position shown by
	 * updateValueDisplay; a positionCount of 0 means no position is known and suppresses that
	 * display.
	 */
	int currentPosition, mixMode, positionCount;
	/**
	 * Indexed by mixMode (0 to 2): mixCodes is sent when the mode cycles, mixIcons and mixChannels
	 * (skin colour index) draw the mix or fa3 button.
	 */
	int[] mixChannels, mixCodes, mixIcons;

	
	/**
	 * Group 0 takes its position from label row 4, group 1 from label row 5; each keeps its own
	 * value and count, so switching groups in updateTrackLabel restores that group's position
	 * without a new query.
	 */
	protected int activeGroup, group0Value, group1Value,
				  group0Count, group1Count, markerState;
	private boolean flipped;
	/**
	 * Parallel to pageCodes: the entry at a page code's index gives its default group; only nine
	 * slots are filled, more than the six page codes need.
	 */
	protected int[] groupOfIndex = new int[9];
	protected float scale = 1;
	/**
	 * dB magnitudes at the matching faderPositions breakpoints; entries before position 100 are
	 * negated when shown, entries from 100 on are shown as positive gains.
	 */
	private float[] dbValues = {87.0f, 53.0f, 44.0f, 32.0f, 21.0f, 11.0f, 6.0f, 0.9f, 0.0f, 1.19f, 1.74f, 3.22f, 4.73f, 6.0f};
	/**
	 * Fader breakpoints on a 0 to 127 scale; getUnitSuffix shifts each left by 3 to compare with
	 * values on a 0 to 1016 scale, so 100 becomes 800, the 0 dB point.
	 */
	private int[] faderPositions = {0, 8, 16, 32, 48, 64, 80, 96, 100, 104, 106, 112, 120, 127};
	
	/**
	 * Fills the Cubase tables that the base class and the handlers below read by index, so their
	 * lengths and orders must stay in step with each other.
	 */
	CubaseSurface(DawcDevice parentActivity, ControlSurface dawController) {
		super(parentActivity, dawController);
		profileName = "Cubase";
		dawType = 0;
		// Page codes in the order pan, EQ, send, plugin, instrument, master effects;
		// handleButtonEvent computes an index into this array, and groupForTrack and onStateChange
		// look codes up in it.
		pageCodes = new int[] {0xCA, 0xCC, 0xCD, 0xCB, 0x1AD, 0x1AE};
				
		// Only the pan page (index 0) defaults to group 0, that is label row 4; every other page
		// starts in group 1.
		groupOfIndex = new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1};
		// mixMode 0 sends 0x1A7, modes 1 and 2 both send 0x1A8; handleSysex maps replies with
		// these codes back onto mixMode.
		mixCodes = new int[] {0x1A7, 0x1A8, 0x1A8};
		// Skin colour 8 for mixMode 0 and 9 for the others, the same pair onStateChange uses for
		// inactive and active page buttons.
		mixChannels = new int[] {8, 9, 9, 9, 9};
		mixIcons = new int[]{R.drawable.off_0, R.drawable.write_1, R.drawable.read_1};
		// Eight rows of button captions; row lengths match the rows of controlGroups below.
		controlLabels = new String[][] {
				new String[] { "SMPTE", "Name", "Flip", " Edit"},
				new String[] { "L_ Down", "Up _R", "Pan", "Plugin", "EQ", "FX"},
				new String[] { "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"},
				new String[] { "L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
				new String[] { "1", "2", "3", "4", "5", "6", "7", "8"},
				new String[] { "Undo", "Redo", "Read", "Write", "Sends", "Instr", "Master"},
				new String[] { "Save", "Revert", "Project", "Mixer", "Motors", "Unsolo", "Shift"},
				new String[] { "L_ Left", "Right _R", "Cycle", "Punch", "Prev.", "Add", "Next" },
		};
		// define type of function for illumination
		controlGroups = new int[][] {
			new int[] { 0, 0, 0, 0 },						// 0
			new int[] { 1, 1, 0, 0, 0, 0 },					// 1
			new int[] { 2, 2, 2, 2, 2, 2, 2, 2 },			// 2
			new int[] { 0, 0, 0, 0 },						// 3
			new int[] { 2, 2, 2, 2, 2, 2, 2, 2 },			// 4
			new int[] { 1, 1, 2, 2, 0, 0, 0 },				// 5
			new int[] { 1, 1, 0, 0, 0, 0, 2 },				// 6
			new int[] { 1, 1, 2, 0, 1, 1, 1 },				// 7
		};	
		// Ids listed here are treated by the base class as lockable; only the enter key is listed.
		lockableIds = new int[] {R.id.csf_enter};

	}

	// =================================================
	// =============== kb handling
	// =================================================
	
	
	@Override
	protected boolean handleSwitch(int ix, boolean isControlView, int val) {
		// Non-control view: a press in normal mode (surfaceMode 0) restores the channel, the saved
		// value and, once, the timecode text that an encoder touch replaced.
		if(!isControlView) {
			try {
				// Only a press (val 1) restores; releases in this view do nothing.
				if(val == 1 && surfaceMode == 0) {
					controlSurface.showDisplayText(R.id.assignmentDisplay, "Ch" + (channelBase + 1));
					controlSurface.showDisplayText(R.id.valueDisplay, savedValue);
					// timecodeActive is set by handleTextInput when an info message took over the
					// display; clearing it here means the timecode is put back only once.
					if(timecodeActive) {
						if(timecodeText != null)
							controlSurface.showDisplayText(R.id.timecode, timecodeText);
						timecodeActive = false;
					}
				}
			} catch(Exception e) {}
		} else {
			// Control view, val 0: the current value text is saved before the assignment display
			// is overwritten, so the next press can restore it.
			if(val == 0) {
				if(surfaceMode == 0) {
					try {
						savedValue = controlSurface.getViewText(R.id.valueDisplay);
					} catch(Exception e) {}
					// non-numeric encoder text is shown as assignment
					try {
						// The parse only checks whether the encoder text is numeric; a number
						// leaves the assignment display alone, and any other text goes to the
						// catch below.
						Float.parseFloat(controlSurface.getEncoder2(ix).getText());
					} catch(NumberFormatException nf) {
						try {
							// On the pan page the label is always "Pan", whatever the encoder
							// shows.
							String panSaveAs = (controlSurface.getMode() == 0xCA ? "Pan" : controlSurface.getEncoder2(ix).getText());
							// On plugin, instrument or master effect pages at position 1 the
							// channel number is shown instead, taken from the focused control when
							// active, else from channelBase.
							if((controlSurface.getMode() == 0xCB || controlSurface.getMode() >= 0x1AD) 
								&& currentPosition == 1) panSaveAs = "Ch" + ((active ? focusedControl :channelBase) + 1);
							controlSurface.showDisplayText(R.id.assignmentDisplay, panSaveAs);
						} catch(Exception e) {}
					}
				}
			} else if(val == 1) {
				// pressed
				if(surfaceMode == 0) sendButton(ix, false);
			} else if(val == 2) {
				if(surfaceMode == 0) {	
					// val 2 sends a press and release of 0x19B plus the encoder index, so encoder
					// 3 pulses 0x19E; the 10 ms sleep keeps the two messages apart.
					midiOutput.handleResponse(0x19B + ix, 1);
					try {
						Thread.currentThread().sleep(10);
					} catch(InterruptedException e) {}
					midiOutput.handleResponse(0x19B + ix, 0);
				}
			}
		}
		return true;
	}
	
	
	@Override
	protected boolean isAllowed(int keyId, int value) {
		// Keys gated by checkFreeVersion under a feature name; its result decides whether the key
		// may act. Keys not listed are always allowed.
		if(keyId == R.id.csf_plugin || keyId == R.id.csf_trim || keyId == R.id.csf_instr || keyId == R.id.csf_save ||
			keyId == R.id.csf_undo)
			return controlSurface.checkFreeVersion("Editor", value);
		if(keyId == R.id.csf_read || keyId == R.id.csf_write)
			return controlSurface.checkFreeVersion("Automation", value);
		if(keyId == R.id.csf_control) return controlSurface.checkFreeVersion("Save functionality", value);
		if(keyId == R.id.csf_click) return controlSurface.checkFreeVersion("Marker setting", value);
		return true;
	}
	
	
	// =================================================
	// =============== view modes/pages/stripes
	// =================================================
	
	
    @Override
    protected boolean handleSelect(int[] xtrnl, boolean midi, boolean displays) {
    	try {
    	// Surface mode 8 ignores page selection entirely.
    	if(surfaceMode == 8) return false;
    		
    	switch(xtrnl[0]) {
			case 0xC8: //200:
				// Each case lights or dims its page button (icon _1 when xtrnl[1] is exactly 1)
				// and switches the mode only when xtrnl[1] is positive, so a release message just
				// updates the button.
				controlSurface.handleKey(R.id.page_plugin, xtrnl[1] == 1 ? R.drawable.track_1 : R.drawable.track_0, xtrnl[1]);
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xC8);
				}
				break;
			case 0xC9: //201:
				controlSurface.handleKey(R.id.page_send, xtrnl[1] == 1 ? R.drawable.send_1 : R.drawable.send_0, xtrnl[1]);
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xC9);
					// The send and pan pages also reapply the port configuration; on pan, a
					// channelBase above 3 passes offset 4, otherwise 0.
					controlSurface.applyPortConfig(0, ObjectTunnel.getPortConfig(true), null, channelBase);
				}
				break;
			case 0xCA: //202:
				controlSurface.handleKey(R.id.page_pan, xtrnl[1] == 1 ? R.drawable.pan_1 : R.drawable.pan_0, xtrnl[1]);
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xCA);
					// Marking modified lets the next name row from handleTextInput refresh the
					// track name display.
					modified = true;
					controlSurface.applyPortConfig(channelBase > 3 ? 4 : 0, ObjectTunnel.getPortConfig(true), null, channelBase);
				}				
				break;
			case 0xCB: //203:
				controlSurface.handleKey(R.id.page_plugin, xtrnl[1] == 1 ? R.drawable.plugin_1 : R.drawable.plugin_0, xtrnl[1]);
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xCB);
				}
				break;				 			
			case 0xCC: //204:
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xCC);
				}
				controlSurface.handleKey(R.id.page_eq, xtrnl[1] == 1 ? R.drawable.eq_1 : R.drawable.eq_0, xtrnl[1]);
				break;
			case 0xCD: //205:
				controlSurface.handleKey(R.id.page_send, xtrnl[1] == 1 ? R.drawable.send_1 : R.drawable.send_0, xtrnl[1]);
				if(xtrnl[1] > 0) {
					controlSurface.setMode(0xCD);
					// The send page also resets the cursor with -1.
					controlSurface.onCursorMoved(-1, 0);
				}
				break;
			case 0x1A9:
				// The pages that only exist with Shift (0x1A9, 0x1AD, 0x1AE) update their button
				// only when displays is set, but still switch mode.
				if(displays) controlSurface.handleKey(R.id.page_send, xtrnl[1] == 1 ? R.drawable.send_1 : R.drawable.send_0, xtrnl[1]);
				if(xtrnl[1] > 0) controlSurface.setMode(0x1A9);
				break;
			case 0x1AD:
				if(displays) controlSurface.handleKey(R.id.page_instr, xtrnl[1] == 1 ? R.drawable.instr_1 : R.drawable.instr_0, xtrnl[1]);
				if(xtrnl[1] > 0) controlSurface.setMode(0x1AD);
				break;
			case 0x1AE:
				if(displays) controlSurface.handleKey(R.id.page_track, xtrnl[1] == 1 ? R.drawable.track_1 : R.drawable.track_0, xtrnl[1]);
				if(xtrnl[1] > 0) controlSurface.setMode(0x1AE);
				break;
	    	default:
	    		break;
		}
    	// After any activating message the page label and position display are rebuilt for the new
    	// mode; codes 0xC8 and 0xC9 are not in pageCodes, so groupForTrack gives them group 0.
    	if(xtrnl[1] > 0) updateTrackLabel(controlSurface.getMode());
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
    }
    
    
	@Override
	protected String getUnitSuffix(int val) {
		try {
	    	// Values up to 2 read as minus infinity, and anything strictly between 790 and 810
	    	// snaps to "0.0".
	    	if(val <= 2) return "-oo";
	    	if(val > 790 && val < 810) return "0.0";
	    	int i = 0;
	    	// Finds the segment i with (faderPositions[i] << 3) <= val < (faderPositions[i + 1] <<
	    	// 3); for val 100 this stops at i 1, the segment 64 to 128.
	    	for( ; i < faderPositions.length - 1; i++) {
	    		if(val >= faderPositions[i] << 3 && val < faderPositions[i + 1] << 3) break;
	    	}
	    	// No segment found: val at or above 1016 gives "6.02"; with val above 2 no other value
	    	// can reach this branch.
	    	if(i >= faderPositions.length - 1) {
	    		if(val >= faderPositions[faderPositions.length - 1] << 3) return "6.02";
	    		return "?";
	    	}
	    	float range = (faderPositions[i + 1] << 3) - (faderPositions[i] << 3);
	    	// Fraction of the way through the segment, 0 up to below 1; for val 100 it is 36 / 64
	    	// = 0.5625.
	    	float relVal = (val - (faderPositions[i] << 3)) / range;
			String dispVal;
	    	// Below 800 the result is the negative of dbValues[i] moved towards dbValues[i + 1]:
	    	// for val 100 that is -53 + (53 - 44) * 0.5625 = -47.9375.
	    	if(val < 800) {
	    		float diff = (dbValues[i] - dbValues[i + 1]) * relVal;
		    	dispVal = String.valueOf(-dbValues[i] + diff);
	    	} else {
	    		// From 800 up the gain grows from dbValues[i]: for val 840, i is 9 (832 to 848),
	    		// relVal 0.5, giving 1.19 + 0.55 * 0.5, about 1.465.
	    		float diff = (dbValues[i + 1] - dbValues[i]) * relVal;
				dispVal = String.valueOf(dbValues[i] + diff);
	    	}
	    	try {
	    		// Cuts to two decimals, so -47.9375 shows as "-47.93"; text with one decimal, such
	    		// as "-44.0", makes substring throw and the catch appends a zero, giving "-44.00".
	    		if(dispVal.indexOf(".") >= 0) dispVal = dispVal.substring(0, dispVal.indexOf(".") + 3);
	    	} catch(Exception e) {
	    		dispVal = dispVal + "0";
	    	}
	    	return dispVal;
		} catch(Exception e) {}
		return "?";
    }
    
    
    @Override
    protected void sendPageInit(int page) {
    	try {
    	super.sendPageInit(page);
    	
    	// On page 1 the marker button shows the edit icon only while markerState is set and
    	// sub-activity handler 0 cannot handle it.
    	if(page == 1)
    		midiSubActivity.styleButton(R.id.tp_bta, markerState > 0 && !midiSubActivity.canHandle(0) ? 
				R.drawable.edit_1 : R.drawable.edit_0, markerState); 
    	} catch(Exception e) {}
	}
	
	
	@Override
	protected boolean runSaveOption(int fIndex) {
		// fIndex follows the getMenuItems order: 0 Save, 1 Save backup, 2 Revert, 3 Undo, 4 Redo;
		// any other index sends nothing.
		switch(fIndex) {
			case 0:
				try {
					midiOutput.handleResponse(0x1A5, 1);
					midiOutput.handleResponse(0x1A5, 0);
				} catch(Exception e) {}
				break;
			case 1:
				try {
					// Save backup sends the same 0x1A5 press and release as Save, but with 0x1B0
					// held down around it, the same wrapping the Shift variants below use.
					midiOutput.handleResponse(0x1B0, 1);
					midiOutput.handleResponse(0x1A5, 1);
					midiOutput.handleResponse(0x1A5, 0);
					midiOutput.handleResponse(0x1B0, 0);
				} catch(Exception e) {}
				break;					
			case 2:
				try {
					midiOutput.handleResponse(0x1A6, 1);
			    	midiOutput.handleResponse(0x1A6, 0);
				} catch(Exception e) {}
				break;
			case 3:
				try {
					midiOutput.handleResponse(0x1A3, 1);
					midiOutput.handleResponse(0x1A3, 0);
				} catch(Exception e) {}
				break;
			case 4:
				try {
					midiOutput.handleResponse(0x1A4, 1);
					midiOutput.handleResponse(0x1A4, 0);
				} catch(Exception e) {}
				break;
		}
		return true;
	}
	

	
	@Override
	protected boolean startSync() {
		// register at daw and retrieve initial data
		if(midiOutput == null) return false;
		
		try {
		int toggle = 0;
		int timeOut = 0;
		// Each round toggles channel state 8 on and off, alternating the value passed between 1
		// and 0, then waits 500 ms; the loop ends as soon as ObjectTunnel.dawResponded is set
		// elsewhere.
		while(!ObjectTunnel.dawResponded) {
			// poll the DAW until it answers
			midiOutput.setChannelState(toggle != 0 ? 1 : 0, 8, 1);
			midiOutput.setChannelState(toggle != 0 ? 1 : 0, 8, 0);
			toggle = (toggle == 0) ? 1 : 0;
			
			try {
				Thread.currentThread().sleep(500);
			} catch(InterruptedException e) {}
			
			// if no reply after 15 sec, give up
			if(++timeOut > 30) break;
		}		
		
		// timeOut exceeds 30 only after the break, that is after 31 unanswered rounds of about
		// half a second each.
		if(timeOut > 30) {
			controlSurface.showMessage("alertDialog_No response from DAW!\n\n" + 
						"Check the MIDI routing and the DAW's remote control setup.");			
			return false;
		}
		
		// After the DAW answers, the send page (0xCD) is pressed and released, then the pan page
		// is made the sub state and pressed, with short sleeps between the messages.
		midiOutput.queryParam(0xCD, 1);
		try {
			Thread.currentThread().sleep(20);
		} catch(InterruptedException e) {}
		midiOutput.queryParam(0xCD, 0);
		try {
			Thread.currentThread().sleep(70);
		} catch(InterruptedException e) {}
		controlSurface.setSubState(0xCA);
		midiOutput.queryParam(0xCA, 1);
		
		try {
			Thread.currentThread().sleep(20);
		} catch(InterruptedException e) {}
		midiOutput.queryParam(0xCA, 0);
		// modified makes the first name row that arrives refresh the track name display in
		// handleTextInput.
		modified = true;
		
		// Pulses the same command handleRange sends for a rightward bank move.
		midiOutput.sendCommand(0x137, 1);
		try {
			Thread.currentThread().sleep(20);
		} catch(InterruptedException e) {}
		midiOutput.sendCommand(0x137, 0);
		
		try {
			Thread.currentThread().sleep(50);
		} catch(InterruptedException e) {}
		
		// Four pulses of 0x136, the command handleRange sends for a leftward bank move; -1 means
		// no extra code is held around each pulse.
		for(int i = 0; i < 4; i++) pulseTrackSelect(-1);
		
		try {
			Thread.currentThread().sleep(50);
		} catch(InterruptedException e) {}
		
		// Finally selects strip 0 of the current bank.
		sendButton(0, false);
		} catch(Exception e) {return false;}
		return true;
	}
	
	
	
	
	
	// =================================================
	// =============== track names, feedbacks
	// =================================================
	

	protected int groupForTrack(int code) {
		// Codes not found in pageCodes give group 0.
		int ret = 0;
		for(int i = 0; i < pageCodes.length; i++) {
			if(pageCodes[i] == code) {
				ret = groupOfIndex[i];
				try {
					// The default group is swapped when its label row (4 for group 0, 5 for group
					// 1) has no "/" in column 7; for example 0xCC starts in group 1 and falls back
					// to group 0 when row 5 shows no position.
					if(controlSurface.getLabelRow(ret == 0 ? 4 : 5)[7].indexOf("/") < 0)
						ret = (ret == 0) ? 1:0;
				} catch(Exception e) {}
				break;
			}
		}
		return ret;
	}
	
	
	protected boolean pulseTrackSelect(int mode) {
		if(midiOutput == null) return false;
		// In surface mode 2 nothing is sent, yet true is returned as if the pulse had succeeded.
		if(surfaceMode == 2) return true;
		// A positive mode code is held pressed around the 0x136 pulse and released after it;
		// negative or zero codes send only the pulse.
		if(mode > 0) midiOutput.handleResponse(mode, 1);
		modified = true;
		try {
			Thread.currentThread().sleep(30);
		} catch(InterruptedException e) {}
		midiOutput.sendCommand(0x136, 1);
		try {
			Thread.currentThread().sleep(10);
		} catch(InterruptedException e) {}
		midiOutput.sendCommand(0x136, 0);
		try {
			Thread.currentThread().sleep(10);
		} catch(InterruptedException e) {}
		if(mode > 0) midiOutput.handleResponse(mode, 0);
		try {
			Thread.currentThread().sleep(10);
		} catch(InterruptedException e) {}
		
		return true;
	}
	
	
	
	
	// =================================================
	// =============== page labels
	// =================================================
    	
	// sets the page label and the position display for a mode
	protected void updateTrackLabel(int mode) {
		try {
		// Modes not listed keep the previous panLabel; when scale is below 1 the shorter label
		// forms are used.
		if(mode == 0xCA) panLabel = "Pan";
    	else if(mode == 0x1A9) panLabel = "FX";
    	else if(mode == 0xCC) panLabel = "EQ";
    	else if(mode == 0xCD) panLabel = "Send";
    	else if(mode == 0xCB) panLabel = scale < 1 ? "IFx " : "Insert ";
    	else if(mode == 0x1AD) panLabel = scale < 1 ? "Instr" : "Instr. ";
    	else if(mode == 0x1AE) panLabel = scale < 1 ? "MFx" : "MstFx ";
    	
    	activeGroup = groupForTrack(mode);
    	// Restores the selected group's stored count and value, so the position display follows
    	// the page without a new query.
    	positionCount = activeGroup == 0 ? group0Count : group1Count;
    	updateValueDisplay(activeGroup == 0 ? group0Value : group1Value); 
		} catch(Exception e) {}

     }
    
	
	protected void updateValueDisplay(int val) {
		try {
		currentPosition = val;	
		// currentPosition is stored even when nothing is shown.
		if(positionCount == 0) return;
		String current = String.valueOf(currentPosition) + "/" + String.valueOf(positionCount);
		// Padding is chosen before any shortening: labels of up to 3 characters get two spaces,
		// longer ones one.
		String padString = panLabel.length() <= 3 ? "  " : " ";
		// Changes panLabel itself: "Insert " with "2/12" becomes "Ins.", showing "Ins. 2/12";
		// "Pan" with "1/4" shows "Pan  1/4".
		if(current.length() > 3 && panLabel.length() > 3) panLabel = panLabel.substring(0, 3) + ".";
		controlSurface.showDisplayText(R.id.pNameDisplay, panLabel + padString + current);
		} catch(Exception e) {}
	}
	
	
	protected boolean moveTrackPosition(int val) {
		// Acts only on a press (val 1); other values return true without sending.
		if(val != 1) return true;
		// Before the last position a single press of 0xC9 is sent, or 0xC8 when channel flag 1 is
		// set; no release follows.
		if(currentPosition < positionCount) midiOutput.handleResponse(!controlSurface.getChannelFlag(1) ? 0xC9 : 0xC8, 1);
		else {
			if(controlSurface.getChannelFlag(1)) midiOutput.handleResponse(0xC8, 1);
			else for(int i = 0; i < positionCount - 1; i++) midiOutput.handleResponse(0xC8, 1);
		}
		if(controlSurface.getMode() != 0xCA) {
			int csMode = currentPosition;
		}
		return true;	
	}
	
	
//	 custom page locator handlers
    @Override
    protected boolean handleRange(int axis, int direction, int state) {
    	try {
    	// Axis -1 moves a whole bank: a press clears the position, requests the pan page again if
    	// another page is open, and marks modified so the next name row refreshes the displays.
    	if(axis == -1) {
    		if(state == 1) {
    			positionCount = 0;
    			currentPosition = 0;
    			if(controlSurface.getMode() != 0xCA) {
    				midiOutput.queryParam(0xCA, 1);
    				midiOutput.queryParam(0xCA, 0);
    			}
    			modified = true;
    		}
    		// 0x136 for a negative direction, 0x137 otherwise, sent with the given state so press
    		// and release both reach the DAW.
    		midiOutput.sendCommand(direction < 0 ? 0x136 : 0x137, state);
    		// A release with no strip remembered selects strip 0, which handleTextInput then
    		// applies to the next name row.
    		if(state == 0 && lastTouched < 0) lastTouched = 0;
    		return true;
    	} else if(axis == 0) {
    		// Axis 0 moves one strip within the bank of 8; inside 0 to 7 the neighbouring strip is
    		// selected on release.
    		if((direction < 0 && channelBase > 0) || (direction > 0 && channelBase < 7)) {
    			if(state == 0) sendButton(channelBase + direction, false);
    		} else {
    			if(state == 1) {
    				// At an edge, a press runs a full bank move (press then release) and remembers
    				// which strip of the new bank to select: 0 after moving right, 7 after moving
    				// left.
    				if(channelBase == 7 && direction > 0) {
    					// switch to next bank
    					handleRange(-1, 1, 1);
    					handleRange(-1, 1, 0);
    					lastTouched = 0;
	    			} else if(channelBase == 0 && direction < 0) {
	    				// switch to previous bank
	    				handleRange(-1, -1, 1);
    					handleRange(-1, -1, 0);
    					lastTouched = 7;
	    			}
    			}
	    	}
    		return true;
    	} else if(axis == 1) {
    		// Axis 1 sends 0x138 or 0x139 and, when moving right from strip 0, selects strip 0
    		// again on release.
    		if(state == 1) modified = true;
    		midiOutput.sendCommand(direction < 0 ? 0x138 : 0x139, state);
    		if(direction > 0 && channelBase == 0 && state == 0) sendButton(channelBase, false);
    		return true;
    	}
    	} catch(Exception e) {}
    	return false;
    }
    
    
    @Override
    protected boolean handleButtonEvent(int xCmd, int value, boolean isControlView, boolean isShift) {
    try {
	// Returning true means the event was consumed here; false passes it on, which mute does even
	// after sending its messages.
	if(xCmd == R.id.solo) {
		if(isControlView) {
			midiOutput.handleResponse(0x1AF, value);
			return true;
		} else return false;
	} else if(xCmd == R.id.mute) {
		if(isControlView) {
			// Holds 0x1B0 while 0x1AF is pressed and released: press 0x1B0 before, release it
			// after.
			if(value == 1) midiOutput.handleResponse(0x1B0, value);
			midiOutput.handleResponse(0x1AF, value);
			if(value == 0) midiOutput.handleResponse(0x1B0, value);
		}
		return false;
	} else if(xCmd == R.id.mix) {
		if(!isShift) {
			if(!isControlView) midiOutput.handleResponse(0x1AB, value);
			else midiOutput.handleResponse(0x190, value);
		} else {
			// Shift plus mix cycles mixMode 0, 1, 2, 0 on each press behind the Automation gate
			// and sends the matching mixCodes entry for press and release.
			if(!checkFeature("Automation", value)) return true;
			if(value == 1) {
				mixMode++;
			if(mixMode > 2) mixMode = 0;
			}
			if(isControlView && value == 1) midiOutput.handleResponse(0x1B0, value);
			midiOutput.handleResponse(mixCodes[mixMode], value);
			if(isControlView && value == 0) midiOutput.handleResponse(0x1B0, value);
		}
	} else if(xCmd == 302) {
		// Channel flag 8 hands buttons 302 and 303 back to the caller.
		if(controlSurface.getChannelFlag(8)) return false;
		// Button 302 at strip 0 (and 303 at strip 7) triggers a bank move instead of a strip move,
		// pre-selecting strip 7 (or 0) in the new bank.
		if(!isShift && channelBase == 0 && !flipped) {
			if(value == 1) {
				handleRange(-1, -1, 1);
				handleRange(-1, -1, 0);
				lastTouched = 7;
			} 
			return true;
		} else return false;
	} else if(xCmd == 303) {
		if(controlSurface.getChannelFlag(8)) return false;
		if(!isShift && channelBase == 7 && !flipped) {
			if(value == 1) {
				handleRange(-1, 1, 1);
				handleRange(-1, 1, 0);
				lastTouched = 0;
			} 
			return true;
		} else return false;
	} else if(xCmd == 301) {
		if(flipped) {
			midiOutput.sendCommand(0x12D, value);
			return true;
		} else return false;
	} else if(xCmd == 300) {
		if(flipped) {
			midiOutput.sendCommand(0x12C, value);
			return true;
		} else return false;
	} else if(xCmd == R.id.page_plugin || xCmd == R.id.page_instr || xCmd == R.id.page_eq ||
			  xCmd == R.id.page_pan || xCmd == R.id.page_send || xCmd == R.id.page_track) {
		if(value == 1) {
			// eq gives index 1, send 2, plugin 3, instr 4, track 5, and pan (the remaining id) 0;
			// the index picks the page code from pageCodes.
			int pageIndex = (xCmd == R.id.page_eq) ? 1 : (xCmd == R.id.page_send) ? 2 : 
						((xCmd == R.id.page_plugin) ? 3 : (xCmd == R.id.page_instr) ? 4 : 
						(xCmd == R.id.page_track) ? 5 : 0);
			controlSurface.setSubState(pageCodes[pageIndex]);
		}
		// With Shift held the sub state is swapped for its alternate page; this runs on release
		// too.
		if(isShift) {
			// shifted controls
			if(controlSurface.getSubState() == 0xCD) controlSurface.setSubState(0x1A9);
			else if(controlSurface.getSubState() == 0xC9) controlSurface.setSubState(0x1AE);	
			else if(controlSurface.getSubState() == 0xC8) controlSurface.setSubState(0x1AD);			 			
		}
		if(controlSurface.checkEditorAccess(controlSurface.getSubState(), value)) {
		
	    	// Pressing the page that is already open steps its position; a release does so only
	    	// when the bank index equals the current mode.
	    	if(controlSurface.getMode() == controlSurface.getSubState() && (value != 0 || controlSurface.getBankIndex() == controlSurface.getMode()))
	    		moveTrackPosition(value);
	    	else {
	    		// Opening a different page clears the position, drops focus, remembers the
	    		// previous mode and turns wifi mode off before the query.
	    		if(value == 1) {
	    			currentPosition = 0;
	    			positionCount = 0;
	    			if(active) setFocus(-1);
	    			controlSurface.setPreviousMode(controlSurface.getMode()); 
			    	controlSurface.setWifiMode(false);
	    		}
	    		// A release with sub state 0 queries the current mode instead.
	    		int targetState = (value == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState());
	    		midiOutput.queryParam(targetState, value);
	    		if(value == 1) {
	    			controlSurface.applyPortConfig(0, null, null, channelBase);
	    			controlSurface.onCursorMoved(-1, 0);
		    	}
	    	}
		}
	} else if(xCmd == R.id.tp_locl || xCmd == R.id.fa1 || xCmd == R.id.ft1) {	// locate left / F1
		// Shift variants pass the locator feature gate and wrap the broadcast in a 0x1B0 press and
		// release.
		if(isShift && !checkFeature("Setting locators", value)) return true;
		if(isShift && value == 1) midiOutput.handleResponse(0x1B0, value);
		midiOutput.broadcastParam(0x1FA, value);
		if(isShift && value == 0) midiOutput.handleResponse(0x1B0, value);
	} else if(xCmd == R.id.tp_locr || xCmd == R.id.fa4 || xCmd == R.id.ft5) {	// locate right / F4
		if(isShift && !checkFeature("Setting locators", value)) return true;
		if(isShift && value == 1) midiOutput.handleResponse(0x1B0, value);
		midiOutput.broadcastParam(0x1FB, value);
		if(isShift && value == 0) midiOutput.handleResponse(0x1B0, value);
	} else if(xCmd == R.id.tp_in) {	// punch in
		if(!isShift) midiOutput.broadcastParam(0x1FC, value);
		else midiOutput.handleResponse(0x1FD, value);
	} else if(xCmd == R.id.tp_out) {	// punch out
		if(!isShift) midiOutput.handleResponse(0x1AC, value);
		else midiOutput.handleResponse(0x1FF, value);
	} else if(xCmd == R.id.tp_bta) {	// locator or set marker
		if(!isShift) midiOutput.handleResponse(0x190, value);
		else {
			if(!checkFeature("Setting markers", value)) return true;
			midiOutput.handleResponse(0x1FE, value);
		}
	} else if(xCmd == R.id.tp_win) {	// some window
		if(!isShift) midiOutput.handleResponse(0x1AB, value);
		else return false;
	} else if(xCmd == R.id.fa2) {
		midiOutput.handleResponse(0x1AB, value);
	} else if(xCmd == R.id.fa3) {
		// fa3 cycles mixMode like Shift plus mix, but without the feature gate.
		if(value == 1) {
			mixMode++;
			if(mixMode > 2) mixMode = 0;
		}
		if(isControlView && value == 1) midiOutput.handleResponse(0x1B0, value);
		midiOutput.handleResponse(mixCodes[mixMode], value);
		if(isControlView && value == 0) midiOutput.handleResponse(0x1B0, value);
	} else if(xCmd == R.id.bt_locl) {	// locate left
		// Plain press broadcasts the locate code; with Shift the punch code; with Shift in control
		// view the event is passed on; without Shift in control view nothing is sent and true is
		// returned.
		if(!isShift && !isControlView) {
			midiOutput.broadcastParam(0x1FA, value);
		} else if(isShift && !isControlView) {
			midiOutput.broadcastParam(0x1FD, value);
		} else if(isShift && isControlView) {
			return false;
		}
	} else if(xCmd == R.id.bt_locr) {	// locate right
		if(!isShift && !isControlView) {
			midiOutput.broadcastParam(0x1FB, value);
		} else if(isShift && !isControlView) {
			midiOutput.broadcastParam(0x1FF, value);
		} else if(isShift && isControlView) {
			return false;
		}
	} else if(xCmd == R.id.shift) {
		// Shift presses are passed on; only the release relights the page buttons.
		if(value == 1) return false;
		// While shifted, the buttons show the shifted pages (0x1A9, 0xC8, 0xC9) as active;
		// otherwise the normal pages (0xCD, 0x1AD, 0x1AE).
		if(isShift) {
			controlSurface.handleKey(R.id.page_send, controlSurface.getMode() == 0x1A9 ? R.drawable.send_1 : R.drawable.send_0, controlSurface.getMode() == 0x1A9 ? 1 : 0);
			controlSurface.handleKey(R.id.page_instr, controlSurface.getMode() == 0xC8 ? R.drawable.instr_1 : R.drawable.instr_0, controlSurface.getMode() == 0xC8 ? 1 : 0);
			controlSurface.handleKey(R.id.page_track, controlSurface.getMode() == 0xC9 ? R.drawable.track_1 : R.drawable.track_0, controlSurface.getMode() == 0xC9 ? 1 : 0);
		} else {
			controlSurface.handleKey(R.id.page_send, controlSurface.getMode() == 0xCD ? R.drawable.send_1 : R.drawable.send_0, controlSurface.getMode() == 0xCD ? 1 : 0);
			controlSurface.handleKey(R.id.page_instr, controlSurface.getMode() == 0x1AD ? R.drawable.instr_1 : R.drawable.instr_0, controlSurface.getMode() == 0x1AD ? 1 : 0);
			controlSurface.handleKey(R.id.page_track, controlSurface.getMode() == 0x1AE ? R.drawable.track_1 : R.drawable.track_0, controlSurface.getMode() == 0x1AE ? 1 : 0);
		}
		return false;
	} else return false;
	return true;

 	} catch(Exception e) {}
	return false;
    }
    
    @Override
    protected boolean handleSysex(int[] xtrnl, boolean midi, boolean displays) {
    	try {
    	if(surfaceMode == 8) return false;
    	
    	switch(xtrnl[0]) {
			case 0x190:	// marker state
				// Marker state is stored for sendPageInit and onStateChange; in surface mode 1 it
				// also sets or clears bit 0x4 of transportFlags.
				markerState = xtrnl[1];
				if(midiSubActivity != null && surfaceMode == 1) {
					if(xtrnl[1] > 0) transportFlags |= 0x4;
					else transportFlags &= ~0x4;
					if(!displays) midiSubActivity.styleButton(R.id.tp_bta, markerState > 0 ? R.drawable.edit_1 : R.drawable.edit_0, xtrnl[1]);
				} else if(!displays && midi)
					controlSurface.handleKey(R.id.mix, markerState > 0 ? R.drawable.edit_1 : R.drawable.edit_0, markerState);
				return true;
			case 0x1FC:
				// transportFlags bit 0x1 tracks 0x1FC, and bit 0x2 (see 0x1AC below) tracks 0x1AC;
				// the bit is updated even when the method then returns false.
				if(xtrnl[1] > 0) transportFlags |= 0x1;
				else transportFlags &= ~0x1;
				if(midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.canHandle(0)) midiSubActivity.styleButton(R.id.tp_in, -1, xtrnl[1]);
				else return false;
		        return true;
	    	case 0x1A7:
	    	    // While mixMode is 1 a 0x1A7 reply is ignored; otherwise off maps to mode 0 and on
	    	    // to mode 2.
	    	    if(mixMode == 1) return true;
	    	    mixMode = xtrnl[1] <= 0 ? 0 : 2;
	    	    if(surfaceMode == 0) {
	    	    	if(!displays) return false;
	    	    	controlSurface.handleKey(R.id.mix, mixIcons[mixMode], controlSurface.getSkinColor(mixChannels[mixMode]));
	    	    } else {
	    	    	if(midiSubActivity != null && midiSubActivity.getSwipeDetector() != null)
	    	    		midiSubActivity.getSwipeDetector().setButtonState(R.id.fa3, controlSurface.getSkinColor(mixChannels[mixMode]), mixIcons[mixMode]);
				}
	    	    return true;
	    	case 0x1A8:
	    	    // An active 0x1A8 sets mode 1; an inactive one turns mode 1 into 2 and leaves
	    	    // modes 0 and 2 unchanged.
	    	    mixMode = xtrnl[1] > 0 ? 1 : (mixMode == 1 ? 2 : mixMode);
	    	    if(surfaceMode == 0) {
	    	    	if(!displays) return false;
	    	    	controlSurface.handleKey(R.id.mix, mixIcons[mixMode], controlSurface.getSkinColor(mixChannels[mixMode]));
	    	    } else {
	    	    	if(midiSubActivity != null && midiSubActivity.getSwipeDetector() != null)
	    	    		midiSubActivity.getSwipeDetector().setButtonState(R.id.fa3, controlSurface.getSkinColor(mixChannels[mixMode]), mixIcons[mixMode]);
				}
	    	    return true;
	    	case 0x1A9:
	    	case 0x1AD:
	    	case 0x1AE:
	    		// Shift-only page codes go to handleSelect with channel flag 1 as midi and flag 0
	    		// as displays.
	    		handleSelect(xtrnl, controlSurface.getChannelFlag(1), controlSurface.getChannelFlag(0));
	    		return true;
			case 0x1AC: 
				if(xtrnl[1] > 0) transportFlags |= 0x2;
				else transportFlags &= ~0x2;
				if(midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.canHandle(0)) midiSubActivity.styleButton(R.id.tp_out, -1, xtrnl[1]);
				else return false;
		        return true;
    	}
    	} catch(Exception e) {}
    	// Unhandled codes, and any exception in the cases above, fall through to the base class.
    	return super.handleSysex(xtrnl, midi, displays);
    }
   
   
    @Override
    protected boolean handleText(int what, String text) {
    	// Only a "terminated" notice on channel 0 is handled here; all other text returns false.
    	if(what == 0 && text != null && text.indexOf("terminated") != -1) {
			controlSurface.showDisplayText(R.id.upperDisplay, text);
			controlSurface.handleTermination();
			return true;
		}
		return false;
	} 
    

    @Override
    protected void onStateChange (int what, boolean displays) {
    try {
    	if(what == 0) {
    		// Repeats the outer test, so this block runs whenever what is 0.
    		if(what == 0) {
    			if(!displays) 
    				controlSurface.handleKey(R.id.mix, R.drawable.mix_0, 0);
				else controlSurface.handleKey(R.id.mix, markerState > 0 ? R.drawable.edit_1 : R.drawable.edit_0, markerState);
    		}
    	} else if(what == 1) {
			// Redraws the mix button from the current mixMode.
			controlSurface.handleKey(R.id.mix, mixIcons[mixMode], controlSurface.getSkinColor(mixChannels[mixMode]));
    	} else if(what == 2) {
        	for(int i = 0; i < pageCodes.length; i++) {
	    		// Highlights the open page with skin colour 9 and dims the others with 8; pageIds
	    		// must have at least as many entries as pageCodes.
	    		if(controlSurface.getMode() == pageCodes[i]) controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(9));
	    		else controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(8));
	    	}
        }
   	} catch(Exception e) {}
    }    
    
    
    @Override
    protected boolean acceptsMessage(int[] xtrnl, boolean track, boolean displays) {
    	// When bit 0x8 of xtrnl[1] is set and xtrnl[2] is positive, xtrnl[0] becomes the new
    	// channelBase; false is returned in every case.
    	if((xtrnl[1] & 0x8) != 0) {
			if(xtrnl[2] > 0) channelBase = xtrnl[0];
    	}
    	return false;
    }

	@Override
	protected boolean handleTextInput(int what, String text) {
    try {
    	if(what == 0) {
        	// Row 4 carries the value texts; the row is read back as an array of columns after
        	// setting.
        	controlSurface.setLabels(4, text, -1);
        	String[] volumes = controlSurface.getLabelRow(4);
        	
        	try {
        	// Non-blank text updates the session names; blank text reapplies the port
        	// configuration with row 0.
        	if(text.trim().length() > 0) controlSurface.setSessionNames(volumes);
        	else controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(0), channelBase);
        	} catch(Exception e) {e.printStackTrace();}
        		
	    	if(controlSurface.getLastSelected() != -1)
	    	try {
	    		int sub = controlSurface.getMode();
	    		// On plugin, instrument, FX or master effect pages with column 2 selected or
	    		// focused, columns 2 to 4 are joined as an info message and timecodeActive is set,
	    		// so handleSwitch later restores the timecode.
	    		if(((sub == 0xCB || sub == 0x1AD || sub == 0x1A9 || sub == 0x1AE) && (controlSurface.getLastSelected() == 2 || focusedControl == 2))) {
	    			timecodeActive = true;
	    			controlSurface.onInfoMessage((volumes[2] + volumes[3] + volumes[4]).trim());
	    		} else if(sub == 0xCA || sub == 0xCC || sub == 0x1A9 || sub == 0xCB || sub == 0xCD || currentPosition > 1) {
	    			timecodeActive = false;
	    			controlSurface.showDisplayText(R.id.valueDisplay, volumes[active ? focusedControl : controlSurface.getLastSelected()]);
	    		}
	    	} catch(Exception e) {}
			// Column 7 holding "x/y" with columns 4 and 5 blank gives the group 0 position; text
			// before a colon is dropped, so "x:2/5" yields value 2 of 5.
			if(volumes[7].indexOf("/") != -1 && volumes[4].trim().length() == 0 && volumes[5].trim().length() == 0) {
				try {
					String valueStr = volumes[7].indexOf(":") != -1 ? volumes[7].substring(volumes[7].indexOf(":") + 1) : volumes[7];
					String[] splitStr = valueStr.split("/");
					// A missing "/y" part makes splitStr[1] throw, which the catch only prints,
					// leaving the previous values.
					group0Value = Integer.valueOf(splitStr[0].trim());
					group0Count = Integer.valueOf(splitStr[1].trim());
					positionCount = group0Count;
					if(activeGroup == 0) updateValueDisplay(group0Value);
				} catch(Exception e) {e.printStackTrace();}
			}
			if(text.indexOf("terminated") != -1) controlSurface.handleTermination();
    	} else if(what == 1) {
			controlSurface.setLabels(5, text, -1);
    		String[] names = controlSurface.getLabelRow(5);
    		// Group 1 also accepts rows whose column 6 reads "Page".
    		if(names[7].indexOf("/") != -1 && ((names[4].trim().length() == 0 && names[5].trim().length() == 0) || names[6].trim().equalsIgnoreCase("Page"))) {
				try {
					String valueStr = names[7].indexOf(":") != -1 ? names[7].substring(names[7].indexOf(":") + 1) : names[7];
					String[] splitStr = valueStr.split("/");
					group1Value = Integer.valueOf(splitStr[0].trim());
					// A row like "3/" splits into one part, so the count defaults to 1.
					group1Count = splitStr.length > 1 ? Integer.valueOf(splitStr[1].trim()) : 1;
					positionCount = group1Count;
					if(activeGroup == 1) updateValueDisplay(group1Value);
				} catch(Exception e) {e.printStackTrace();}
	    	} else if(modified) {
	    		if(!(names[0].indexOf("EQ+") != -1 || names[0].indexOf("FX S") != -1)) {
		    		controlSurface.showDisplayText(R.id.trackNameDisplay, names[channelBase]);
    				controlSurface.setLabels(0, text, -1);
		    		modified = false;
    			} else modified = false;
	    	}
			// last hit strip's name to fixed name display
			if(lastTouched != -1) {
				controlSurface.showDisplayText(R.id.trackNameDisplay, names[lastTouched]);
				sendButton(lastTouched, false);
				modified = true;
			}
			if(text.indexOf("terminated") != -1) controlSurface.handleTermination();
    	} else if(what == 2) {
			currentInfoText = text;
			controlSurface.showDisplayText(R.id.assignmentDisplay, currentInfoText != null ? currentInfoText : "");
    	} else return false;
    	} catch(Exception e) {return false;}
    	return true;
    }
    
    
	@Override
	protected boolean handleTextRow(int what, boolean[] regions, String text) {
		if(what == 0) {
			// Eight 7-character fields: field i covers characters i*7 up to i*7+7, so field 3 is
			// characters 21 to 27; text too short for a field throws and that field is skipped.
			for(int i = 0; i < 8; i++) {
            	try {
            		if(regions[i]) labelTexts[i] = text.substring(i * 7, 7 + i * 7).trim();
            	} catch(Exception e) {
            	}
            }
			try {
				// A "terminated" notice starts the sub-activity action; an exception here makes
				// the method return false.
				if(text.indexOf("terminated") != -1) midiSubActivity.onStartAction();
			} catch(Exception e) {return false;}
			return true;
		} else if (what == 1) {
			for(int i = 0; i < 8; i++) {
            	try {
            		// Row 1 fills all eight column labels regardless of regions and also sets
            		// label row 0.
            		columnLabels[i] = text.substring(i * 7, 7 + i * 7).trim();
            	} catch(Exception e) {
            	}
            }
            try {
            	controlSurface.setLabels(0, text, -1);
            } catch(Exception e) {}
            return true;
		}
		// what 2 is accepted without doing anything; other values return false.
		return what == 2;
	}

    
    // =================================================
	// =============== some query specific methods
	// ================================================= 
		
	@Override
	int getMaxValue (int index, int col) {
		// The same maximum of 255 is reported for every index and column.
		return 255;
	}
    
    
    @Override
    boolean handleIgnored(int[] xtrnl, boolean track, boolean displays) {
		// Always false.
		return false;
	}

    
    // =================================================
	// =============== profile, behaviors
	// ================================================= 
    
	@Override
	protected String getProfileName() {	
		return "Cubase / Nuendo";
	}  
	
	@Override
	protected CharSequence[] getMenuItems() {
		// Order must match the fIndex cases in runSaveOption.
		return new CharSequence[]{"Save", "Save backup", "Revert", "Undo", "Redo"};
	}  
	
	@Override
	protected float getScale() {
		// Fixed scale, independent of the scale field that updateTrackLabel reads.
		return 0.755f;
	}
	
}
