package de.rennotro.controlsurface;

import app.device.DawcDevice;

class CakewalkSurface extends DawProfile{
	/**
	 * assignmentText keeps the latest line-2 text, trimmed only when it holds a dot;
	 * refreshDisplay checks it for "F1". valueText receives the value display contents when a
	 * strip switch is pressed.
	 */
	String assignmentText = "", valueText;
	/**
	 * assignmentMode is true when line-2 text holds a dot or "F1"; bankLocked makes getBank return
	 * 0; focusFixed makes value slicing use focusedControl instead of an offset derived from the
	 * selected strip.
	 */
	boolean assignmentMode, bankLocked, focusFixed;
	/**
	 * mixMode indexes buttonDrawables and stepSizes and advances 0 to 1 to 2 to 0 on successive
	 * captured mix releases; sendIndex and sendOffset are reset to 0 whenever a new page is
	 * requested.
	 */
	int mixMode, sendIndex, sendOffset;
	/**
	 * Set at the end of the first page pulse in startSync; line-2 text arriving within 5000 ms of
	 * it triggers one more pan-page pulse.
	 */
	long lastSendTime;
	/**
	 * buttonDrawables and stepSizes are read in pairs at index mixMode, the second passed to
	 * getSkinColor, so both need at least three entries.
	 */
	int[] buttonDrawables, selectCodes, stepSizes;

	/**
	 * transportActive follows sysex 0x190 and gates the 302/303 buttons and several redraws;
	 * namePending is set when a track, bus or master header arrives and makes the next plain
	 * header call refreshDisplay.
	 */
	private boolean	transportActive,
					namePending;
	/**
	 * Quoted name taken from a " Track N: \"name\"" header; a later header showing the same name
	 * shows the page label instead.
	 */
	String trackName = "";
	/**
	 * Result of classifyTrackName for the last name header: 0 track, 1 bus, 2 master; it picks
	 * which info page a page key opens.
	 */
	private int	trackType;
	/**
	 * Stays null until a track header containing "lugin" is seen; page 203 then shows it in place
	 * of "Plugin".
	 */
	private String pluginName;

	/**
	 * needsRefresh asks the next plain header text to copy label row 4 into row 0; linked
	 * snapshots ObjectTunnel.settings[3] on a mix press so the matching release sends the 503 pair
	 * even if the setting changes meanwhile.
	 */
	private boolean needsRefresh, linked;

	/**
	 * Only fills the profile tables; no MIDI is sent until startSync.
	 */
	CakewalkSurface(DawcDevice midiOut, ControlSurface control){
		super(midiOut,control);

		profileName = "Cakewalk";

		dawType = 4;

		// Order matters: handleButtonEvent maps page keys through fixed indexes (0 pan, 1 EQ, 2
		// send, 3 plugin, 4 info, 5 track) and onStateChange pairs pageCodes[i] with pageIds[i].
		pageCodes = new int[]{202, 204, 201, 203, 429, 200};
		selectCodes = new int[]{423, 424};

		stepSizes = new int[]{8, 9, 9, 9, 9};
		buttonDrawables = new int[]{R.drawable.off_0, R.drawable.arm_1, R.drawable.write_1};
		// Eight label rows; controlGroups below has the same eight rows with the same lengths (4,
		// 6, 8, 4, 8, 7, 7, 7), so edits to one need the same shape in the other.
		controlLabels = new String[][]{
				   	{"SMPTE", "Name", "Flip", "Edit"},
					{"Trk/Bus", "Send", "Pan", "Plugin", "EQ", "Dyn"},
					{"F1/Cut", "F2/Copy", "F3/Paste", "F4/Del.", "F5/Space", "F6/Alt", "F7/Tab", "F8/Back"},
					{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
					{"New Audio", "New Midi", "Fit Tr.", "Fit Pr.", "OK", "Cancel", "Next Win", "Close Win"},
					{"M1", "M2", "Read", "Snapshot", "Track", "Aux", "Main"},
					{"M3", "M4", "Disarm", "Offset", "Save", "Undo", "Redo"},
					{"L_ Mark _R", "L_ Loop _R", "L_ Sel _R", "L_Punch_R", "Jog", "Loop", "Home"},
					};
		controlGroups = new int[][]{
				{1,1,2,2},
				{0,0,0,0,0,0},
				{2,2,2,2,2,2,2,2},
				{0,0,0,0},
				{2,2,2,2,0,0,2,2},
				{0,0,2,2,1,1,1},
				{0,0,2,2,0,0,0},
				{1,1,1,1,2,1,1},
				};

		lockableIds = new int[] {ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option};
	}

	/**
	 * Chooses the label row handed to applyPortConfig: row 4 holds the last plain header text, row
	 * 5 the last value text, row 0 the strip names.
	 */
	private void refreshDisplay(){
		int mode = controlSurface.getMode();
		// Info modes 429 and 430 always show row 4 at bank 0; EQ mode 204 returns early; modes 200
		// to 203, 205 and 425 reach the shared logic below; any other mode does nothing.
		if (mode != 425){
			if (mode == 429 || mode == 430){
				controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(4), channelBase);
				return;
			}
			switch (mode){
				case 200:
				case 201:
				case 202:
				case 203:
				case 205:
					break;
				case 204:
					// While the assignment text shows "F1" the EQ layout is left as it is.
					if (assignmentText.indexOf("F1") != -1)
						return;
					if (!assignmentMode)
						controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(5), channelBase);
					else
						controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(4), channelBase);
					return;
				default:
					return;
			}
		}
		// Outside assignment mode, row 4 replaces the strip names unless it currently holds
		// parameter captions such as "Vol" or "Pan".
		if (!assignmentMode){
			if (!isParamName(controlSurface.getLabelRow(4)[0])){
				controlSurface.setLabels(0, controlSurface.getLabelRow(4), -1);
				controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(4)[channelBase]);
			}
			String[] row = controlSurface.getLabelRow(4);
			// Row 4 is used only when its first two cells are non-empty, e.g. {"Vol","Pan",...};
			// if either is empty the strip names in row 0 are shown instead.
			if (row[0].length() > 0 && row[1].length() > 0)
				controlSurface.applyPortConfig(getBank(), null, controlSurface.getLabelRow(4), channelBase);
			else
				controlSurface.applyPortConfig(getBank(), null, controlSurface.getLabelRow(0), channelBase);
		}else
			controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(4), channelBase);
	}

	@Override
	protected boolean handleSwitch(int switchIndex, boolean press, int fct) {
		if (surfaceMode == 8)
			return false;
		// Release: with function 1 in EQ mode and channel flag 1 set, sends the 422 release
		// matching the press sent below.
		if (!press){
			try {
				if (fct == 1 && controlSurface.getMode() == 204 && controlSurface.getChannelFlag(1))
					midiOutput.handleResponse(422, 0);
			} catch (Exception e) {}
		}else{
			// Press with function 0 records the value display, shows the encoder's text as
			// parameter name except in pan mode, and in EQ mode with flag 1 sends 422 pressed.
			if (fct == 0){
				try {
					valueText = controlSurface.getViewText(ViewIds.valueDisplay);
				} catch (Exception e) {}
				try{
					if (controlSurface.getMode() != 202)
						controlSurface.showDisplayText(ViewIds.pNameDisplay, controlSurface.getEncoder2(switchIndex).getText());
					if (controlSurface.getMode() == 204 && controlSurface.getChannelFlag(1))
						midiOutput.handleResponse(422, 1);
				}catch(Exception e){}
			}else if (fct == 1){
				sendButton(switchIndex, false);
			}else if (fct == 2){
				// Function 2 clears the cursor before pulsing the switch.
				controlSurface.onCursorMoved(-1,0);
				controlSurface.pulseButton(switchIndex, true);
			}
		}
		return true;
	}

	@Override
	protected boolean isAllowed(int id, int fct){
		// Maps view ids to a feature label for checkFreeVersion and passes fct through; every
		// other id is allowed.
		if (id == ViewIds.csf_track || id == ViewIds.csf_plugin || id == ViewIds.csf_instr)
			return controlSurface.checkFreeVersion("Editor", fct);
		else if (id == ViewIds.csf_group)
			return controlSurface.checkFreeVersion("Save functionality", fct);
		else if (id == ViewIds.csf_cancel || id == ViewIds.csf_enter)
			return controlSurface.checkFreeVersion("Undo functionality", fct);
		else if (id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_touch || id == ViewIds.csf_latch)
			return controlSurface.checkFreeVersion("Automation", fct);
		return true;
	}

	@Override
	protected boolean handleTextInput(int line, String txt){
		if (line == 1){
			try {
				controlSurface.setLabels(5, txt, -1);
				if (assignmentMode){
					if (controlSurface.getLastSelected() != -1){
						// Each strip owns a 7-character slot, so with lastSelected 3 and
						// focusFixed false the value shown is characters 21 to 27; text shorter
						// than the slot throws and the method returns false.
						int pos = focusFixed ? focusedControl : 7*(controlSurface.getLastSelected() != -1 ? controlSurface.getLastSelected() : channelBase);
						controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(pos, pos + 7));
					}
				}else if (transportActive && (controlSurface.getMode() == 204 || controlSurface.getMode() == 203 || controlSurface.getMode() == 201)){
					controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(5), channelBase);
				}
				return true;
			} catch (Exception e) {}
		}else if (line == 0){//header text
			try {
				// pos doubles as a flag: 1 once a track header has been parsed, 0 otherwise.
				int pos = 0;
				if (txt.startsWith(" Track") && txt.indexOf(":") != -1){
					try {
						// For " Track 3: \"Vocals\"", "Track " ends at index 7 and the colon is at
						// 8, so the number is "3" and selectedIndex becomes 2; the quotes at 10
						// and 17 give trackName "Vocals".
						selectedIndex = Integer.parseInt(txt.substring(txt.indexOf("Track ") + 6, txt.indexOf(":")).trim())-1;
						pos = txt.indexOf("\"", txt.indexOf(":"))+1;
						trackName = txt.substring(pos, txt.indexOf("\"",pos+1));
						pos = 1;
					}catch(Exception e){e.printStackTrace();pos = 0;}
				}
				// A negative result means ordinary label text rather than a track, bus or master
				// name.
				int tp = classifyTrackName(txt);
				if (tp < 0){
					controlSurface.setLabels(4, txt,-1);
					// Consumes needsRefresh only when the new text is not parameter captions, so
					// the flag survives until real strip names arrive.
					if (needsRefresh && !isParamName(txt)){
						controlSurface.setLabels(0, controlSurface.getLabelRow(4), -1);
						controlSurface.showDisplayText(ViewIds.trackNameDisplay,controlSurface.getLabelRow(4)[channelBase]);
						needsRefresh = false;
					}
					if (namePending){
						refreshDisplay();
						namePending = false;
					}
					else if (controlSurface.getMode() == 202 && !assignmentMode && pos == 0)
						controlSurface.setLabels(0, txt, -1);
					else if (pos != 0) {
						controlSurface.showDisplayText(ViewIds.trackNameDisplay,trackName);
					}
					// lastTouched is set by handleRange when stepping past a bank edge; once the
					// new bank's names arrive, the remembered strip is selected, becomes
					// channelBase and the wrap is finished.
					if (lastTouched >= 0){
						controlSurface.setLabels(0, txt, -1);
						controlSurface.showDisplayText(ViewIds.trackNameDisplay,controlSurface.getLabelRow(0)[lastTouched]);
						sendButton(lastTouched, false);
						channelBase = lastTouched;
						lastTouched = -1;
					}
					if (!assignmentMode){
						if (controlSurface.getLastSelected()!= -1) {
							// Same 7-character slicing as the value line, here taken from the
							// header text.
							pos = focusFixed ? focusedControl : 7*(controlSurface.getLastSelected() != -1 ? controlSurface.getLastSelected() : channelBase);
							controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(pos, pos + 7));
						}
						if (controlSurface.getMode() == 202 || controlSurface.getMode() == 425)
							controlSurface.applyPortConfig(getBank(), null, controlSurface.getLabelRow(0), channelBase);
					}else{
						if (transportActive && (controlSurface.getMode() == 204 || controlSurface.getMode() == 203 ||
							controlSurface.getMode() == 201 || controlSurface.getMode() == 200 ||
							controlSurface.getMode() == 425)){
							controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(4), channelBase);
						}
					}
					return true;
				}else{
					// Name headers: bus and master names are taken from index 1 up to the first
					// colon, e.g. " Bus A: Out" gives "Bus A"; track names are taken after the
					// last colon with quotes removed.
					trackType = tp;
					try {
						String show;
						if (txt.indexOf("Bus") != -1 || txt.indexOf("Master") != -1) {
							show = txt.substring(1, txt.indexOf(":"));
						}else {
							show = txt.substring(txt.lastIndexOf(":") + 1);
						}
						if (show.indexOf("\"") != -1)
							show = show.replace("\"", "");
						if (!show.trim().equalsIgnoreCase(trackName))
							controlSurface.showDisplayText(ViewIds.pNameDisplay, show.trim());
						else
							controlSurface.showDisplayText(ViewIds.pNameDisplay, getPageLabel(controlSurface.getMode()));
					}catch(Exception e){}
					if (trackType == 0 && txt.indexOf("lugin") != -1){
						try {
							pluginName = txt.substring(txt.lastIndexOf(":")+1).trim().replaceAll("\"", "");
						}catch(Exception e){}
					}

					// Outside the info modes, a bus or master header recolours the info page key
					// with skin colour 10.
					if (controlSurface.getMode() != 425 && controlSurface.getMode() != 429 && controlSurface.getMode() != 430)
						if (trackType > 0)
							controlSurface.handleKey(ViewIds.page_instr, R.drawable.instr_0, controlSurface.getSkinColor(10));
					namePending = true;
				}
			} catch (Exception e) {}
		}else if (line == 2){
			try {
				String[] row = controlSurface.getLabelRow(4);
				try {
					// "F1" in the assignment text turns on the custom fader mode with value 4;
					// otherwise it is turned off with -1, also when the check throws.
					boolean eqFocus = txt.indexOf("F1") != -1;
					controlSurface.setCustomFaderMode(eqFocus, !eqFocus ? -1 : 4);
				} catch (Exception e) {
					controlSurface.setCustomFaderMode(false, -1);
				}
				// A dot marks assignment mode: the text is trimmed, LED set 1 is lit, and within 5
				// s of startSync the pan page is pulsed again with a 20 ms gap.
				if (txt.indexOf(".") != -1){
					assignmentText = txt.trim();
					controlSurface.setLedState(1, 1);
					assignmentMode = true;
					// shortly after synchronizing, pulse the pan page once more
					if (lastSendTime != 0 && System.currentTimeMillis() - lastSendTime < 5000){
						midiOutput.queryParam(202, 1);
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {}
						midiOutput.queryParam(202, 0);
					}
				}else{
					assignmentText = txt;
					controlSurface.setLedState(1, 0);
					assignmentMode = assignmentText.indexOf("F1") != -1;
					// Strip names are restored from row 4 only when its first two cells do not
					// together form a name header and the cell at channelBase is not a parameter
					// caption.
					if (classifyTrackName(row[0] + row[1]) < 0){
						if (!assignmentMode && !isParamName(row[channelBase])){
							controlSurface.showDisplayText(ViewIds.trackNameDisplay, row[channelBase]);
							controlSurface.setLabels(0, row, -1);
						}
						if (!assignmentText.equalsIgnoreCase("TR") && !assignmentText.equalsIgnoreCase("PN") && !assignmentText.equalsIgnoreCase("P1")
								&& !assignmentText.equalsIgnoreCase("E1"))
							assignmentText.equalsIgnoreCase("SE");
					}
				}
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, assignmentText);
				// Runs for both branches so the layout always follows the new assignment state.
				refreshDisplay();
				return true;
			} catch (Exception e) {}
		}
		return false;
	}

	@Override
	protected boolean handleTextRow(int displayIndex, boolean[] flags, String txt){
		if(displayIndex == 0){
			try {
				if(!assignmentMode){
					// Track headers, quoted name lines and percent values are not strip names and
					// are dropped.
					if (!assignmentMode && (txt.indexOf(" Track") == 0 || txt.indexOf(": \"") != -1 || txt.indexOf("%") != -1)){
						return true;
					}
					// Splits the line into eight 7-character cells; a line of 56 characters fills
					// all eight, while a shorter one throws for the missing cells, which keep
					// their old labelTexts.
					for (int i = 0; i < 8; i++) {
						try{
							labelTexts[i] = txt.substring(i * 7, i * 7 + 7).trim();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					controlSurface.setLabels(0, txt, -1);
				}
			} catch (Exception e) {}
		}else if(displayIndex == 2){
			try {
				// Display 2 only toggles assignmentMode by the presence of a dot, without the "F1"
				// rule used in handleTextInput.
				assignmentMode = txt.indexOf(".") != -1;
			} catch (Exception e) {	}
		}
		return true;
     }

	@Override
	protected  CharSequence[] getMenuItems(){
		// Seven entries; runSaveOption below handles button ids 0 to 6.
		return new CharSequence[]{"Save", "Undo", "Redo", "Enter", "Cancel", "New audio track", "New MIDI track"};
	}

	@Override
	protected void onSelect(int trackId){
		if (trackId == 2){
			try {
				if (controlSurface.getMode() != 202){
					midiOutput.queryParam(202,1);
					try {
						Thread.currentThread();Thread.sleep(20);
					} catch (InterruptedException e) {}
					midiOutput.queryParam(202,0);
					try {
						Thread.currentThread();Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				if (assignmentMode){
					midiOutput.queryParam(202,1);
					try {
						Thread.currentThread();Thread.sleep(20);
					} catch (InterruptedException e) {}
					midiOutput.queryParam(202,0);
				}
			}catch(Exception e){}
		}
	}

	@Override
	protected boolean runSaveOption(int buttonId){
		switch(buttonId){
			case 0:
				try {
					midiOutput.handleResponse(428,1);
					midiOutput.handleResponse(428, 0);
				} catch (Exception e) {
				}
				break;
			case 1:
				try {
					midiOutput.handleResponse(431,1);
					midiOutput.handleResponse(431, 0);
				} catch (Exception e) {
				}
				break;
			case 2:
				try {
					midiOutput.handleResponse(432,1);
					midiOutput.handleResponse(432, 0);
				} catch (Exception e) {
				}
				break;
			case 3:
				try {
					midiOutput.handleResponse(415,1);
					midiOutput.handleResponse(415, 0);
				} catch (Exception e) {
				}
				break;
			case 4:
				try {
					midiOutput.handleResponse(416,1);
					midiOutput.handleResponse(416, 0);
				} catch (Exception e) {
				}
				break;
			case 5:
				try {
					midiOutput.handleResponse(411,1);
					midiOutput.handleResponse(411, 0);
				} catch (Exception e) {
				}
				break;
			case 6:
				try {
					midiOutput.handleResponse(412,1);
					midiOutput.handleResponse(412,0);
				} catch (Exception e) {
				}
				break;
		}
		return true;
	}

	@Override
	protected boolean handleIdle(int[] e){
		return false;
	}

	@Override
	boolean handleIgnored(int[] data, boolean synch, boolean curMsgChanged){
		return false;
	}

	/**
	 * Outside the info modes the current mode is re-sent with fct; inside them a press moves to
	 * the next info page in the cycle 425, 429, 430, 425, e.g. mode 429 sends queryParam(430, 1),
	 * while a release sends code 0.
	 */
	protected boolean routeSelection(int fct){
		int ctl = controlSurface.getMode();

		if (ctl != 425 && ctl != 429 && ctl != 430)
			midiOutput.queryParam(ctl, fct);
		else{
			// cycle through the info pages
			if (fct == 1){
				if (ctl == 425)
					ctl = 429;
				else if (ctl == 429)
					ctl = 430;
				else if (ctl == 430)
					ctl = 425;
			}else
				ctl = 0;
			midiOutput.queryParam(ctl, fct);
		}
		return true;
	}



	@Override
	protected boolean handleSelect(int[] data, boolean mixer, boolean curMsgChanged){
		if(surfaceMode == 8)
			return false;
		try{
			switch (data[0]) {
				case 200:
					controlSurface.handleKey(ViewIds.page_track, data[1] == 1 ? R.drawable.track_1 : R.drawable.track_0, data[1]);
					if (data[1] > 0) {
						controlSurface.setMode(200);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Ch.Strip");
					}
					break;
				case 201:
					controlSurface.handleKey(ViewIds.page_send, data[1] == 1 ? R.drawable.send_1 : R.drawable.send_0, data[1]);
					if(data[1] > 0){
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Aux Send");
						controlSurface.setMode(201);
					}
					break;
				case 202:
					controlSurface.handleKey(ViewIds.page_pan, data[1] >= 1 ? R.drawable.pan_1 : R.drawable.pan_0, data[1]);
					if (data[1] > 0) {
						controlSurface.setMode(202);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
						needsRefresh = true;
						// Pan layout is applied per four-strip half: channelBase 5 uses bank 4,
						// channelBase 2 uses bank 0.
						controlSurface.applyPortConfig(channelBase > 3 ? 4 : 0, ObjectTunnel.getPanLayout(true), null, channelBase);
					}
					break;
				case 204:
					if(data[1] > 0) {
						controlSurface.setMode(204);
						needsRefresh = true;
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Chan.EQ");
					}
					controlSurface.handleKey(ViewIds.page_eq, data[1] == 1 ? R.drawable.eq_1 : R.drawable.eq_0, data[1]);
					break;
				case 203:
					controlSurface.handleKey(ViewIds.page_plugin, data[1] == 1 ? R.drawable.plugin_1 : R.drawable.plugin_0, data[1]);
					if (data[1] > 0){
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pluginName != null ? pluginName : "Plugin");
						controlSurface.setMode(203);
					}
					break;
				case 425:
					controlSurface.handleKey(ViewIds.page_instr, data[1] == 1 ? R.drawable.instr_1 : R.drawable.instr_0, data[1]);
					if (data[1] > 0)
						controlSurface.setMode(425);
					break;
				case 429:
					// The info pages 429 and 430 share the info key and show state by skin colour
					// only, 10 when on and 8 otherwise.
					controlSurface.handleKey(ViewIds.page_instr, R.drawable.instr_0, controlSurface.getSkinColor(data[1] == 1 ? 10 : 8));
					if (data[1] > 0) {
						controlSurface.setMode(429);
					}
					break;
				case 430:
					controlSurface.handleKey(ViewIds.page_instr, R.drawable.instr_0, controlSurface.getSkinColor(data[1] == 1 ? 10 : 8));
					if (data[1] > 0) {
						controlSurface.setMode(430);
					}
					break;
				case 205:
					controlSurface.handleKey(ViewIds.page_plugin, data[1] == 1 ? R.drawable.plugin_1 : R.drawable.plugin_0, data[1]);
					if (data[1] > 0) {
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Dynamics");
						controlSurface.setMode(205);
						// Switching to Dynamics also clears the cursor.
						controlSurface.onCursorMoved(-1, 0);
					}
					break;
				default:
					break;
			}
			return true;
		} catch (Exception e) {}
		return false;
	}

	@Override
	int getBank(){
		if (bankLocked)
			return 0;
		// Only pan mode is banked, rounding channelBase down to a multiple of 4, e.g. 6 gives 4;
		// other modes use bank 0.
		return controlSurface.getMode() == 202 ? channelBase / 4 * 4 : 0;
	}


	int classifyTrackName(String txt) {
		// Each keyword has to start at index 0 or 1 (first occurrence); e.g. " Bus 2: Out" gives
		// 1. Null or texts under three characters give -1.
		if (txt == null || txt.length() < 3)
			return -1;
		if(txt.indexOf("Track") != -1 && txt.indexOf("Track") <= 1 && txt.trim().indexOf(": \"") != -1)
			return 0;
		else if(txt.indexOf("Bus") != -1 && txt.indexOf(": ") != -1 && txt.indexOf("Bus") <= 1)
			return 1;
		else if(txt.indexOf("Master") != -1 && txt.indexOf("Master") <= 1 && txt.indexOf(":") != -1)
			return 2;
		return -1;
	}


	@Override 
	protected void setModified(int idx){
		// Strip names are copied now when row 4 holds names; otherwise the copy is deferred via
		// needsRefresh to the next header text.
		if (idx == 0 && !isParamName(controlSurface.getLabelRow(4)[0])) {
			try {
				controlSurface.setLabels(0, controlSurface.getLabelRow(4), -1);
			} catch (Exception e) {}
		}else
			needsRefresh = true;
	}

	@Override
	protected float getScale(){
		return 0.765f;
	}

	protected boolean sendTrackArm(int p){
		// Without an output it fails; in surfaceMode 2 it reports success without sending;
		// otherwise it sends a delayed 310 press and release and asks for a name refresh.
		if (midiOutput == null)
			return false;
		if (surfaceMode == 2)
			return true;
		needsRefresh = true;
		midiOutput.sendWithDelay(310, 1, 419);
		midiOutput.sendWithDelay(310, 0, 419);
		return true;
	}

	@Override
	protected boolean handleSysex(int[] parsed, boolean mixer, boolean curMsgChanged) {
		try {
			int ctl = parsed[0];
			// 0x13d acts only on value 2, answering with a 317 pulse; any other value returns
			// false without reaching the superclass.
			if (ctl == 0x13d){
				if (parsed[1] == 2){
					midiOutput.handleResponse(317, 1);
					try {
						Thread.currentThread();Thread.sleep(20);
					} catch (InterruptedException e) {}
					midiOutput.handleResponse(317, 0);
					return true;
				}else return false;
			}else if (ctl == 0x190){
				// Transport state also colours the assignment display (skin 3 when the value is 1,
				// 8 otherwise) in surfaceMode 0.
				transportActive = parsed[1] > 0;
				if (surfaceMode == 0){
					controlSurface.setViewBackground(ViewIds.assignmentDisplay, controlSurface.getSkinColor(parsed[1] == 1 ? 3 : 8));
					controlSurface.setSessionEnabled(1, false);
				}
				return true;
			}else if (ctl == 426){
				// Only a changed message with value 0 or less resets mixMode; other 426 messages
				// fall through to the superclass.
				if (parsed[1] <= 0 && curMsgChanged){
					mixMode = 0;
					if (surfaceMode == 0)
						controlSurface.handleKey(ViewIds.mix, buttonDrawables[mixMode], controlSurface.getSkinColor(stepSizes[mixMode]));
					else if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null){
						midiSubActivity.getButtonPanel().setButtonState(ViewIds.fa3, controlSurface.getSkinColor(stepSizes[mixMode]), buttonDrawables[mixMode]);
					}
					return true;
				}
			}else if (ctl == 510){
				// Value 510 updates the loop control in surfaceMode 1 or redraws the mix button in
				// modes 3 and 4; it is consumed even without a sub-activity.
				if (midiSubActivity != null){
					if (surfaceMode == 1){
						midiSubActivity.setControlValue(ViewIds.tp_loop, -1, parsed[1]);
					}
					else if (surfaceMode == 3 || surfaceMode == 4){
						if (midiSubActivity.getButtonPanel() != null)
							midiSubActivity.getButtonPanel().setButtonState(ViewIds.fa3, controlSurface.getSkinColor(stepSizes[mixMode]), buttonDrawables[mixMode]);
					}
				}
				return true;
			}else if (ctl == 423 || ctl == 424)
				return true;
		} catch (Exception e) {}
		// Reached for unhandled codes and for any exception above.
		return super.handleSysex(parsed, mixer, curMsgChanged);
	}


	@Override
	protected void onStateChange(int ledSet, boolean on){
		try{
			if (ledSet == 1){
				controlSurface.handleKey(ViewIds.mix, buttonDrawables[mixMode], controlSurface.getSkinColor(stepSizes[mixMode]));
			}else if (ledSet == 2){
				for(int i = 0; i < pageCodes.length;i++){
					// The active page gets skin 9; while the mode is below 425 all others get 8.
					// In info modes, the key whose page code equals the bank index is also lit.
					if (controlSurface.getMode() == pageCodes[i])
						controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(9));
					else if (controlSurface.getMode() < 425)
						controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(8));
					if (controlSurface.getMode() >= 425 && controlSurface.getBankIndex() != 0 && controlSurface.getBankIndex() == pageCodes[i] )
						controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(9));
				}
				if (trackType > 0)
					controlSurface.handleKey(ViewIds.page_instr, R.drawable.instr_0, controlSurface.getSkinColor(10));
			}
		}catch(Exception e){}
	}

	@Override
	protected boolean acceptsMessage(int[] data, boolean mixer, boolean curMsgChanged){
		// Bit value 8 in data[1] with a positive data[2] makes channel data[0] the current strip
		// and clears the selected track index; the method returns false in every case.
		if ((data[1] & 8) != 0 && data[2] > 0){
			channelBase = data[0];
			selectedIndex = -1;
		}
		return false;
	}

	private boolean isParamName(String txt){
		if (txt == null)
			return false;
		txt = txt.trim();
		// "Track" counts as a caption only with a colon after it; null gives false.
		return txt.startsWith("Pan") || txt.startsWith("Vol") ||
		(txt.startsWith("Track") && txt.indexOf(":") != -1) || txt.startsWith("LFF") || txt.startsWith("HFF") ||
		txt.startsWith("LPF") || txt.startsWith("HPF") ||  txt.startsWith("LMF") || txt.startsWith("HMF") ||
		txt.startsWith("LF Q") || txt.startsWith("HF Q") || txt.startsWith("Bus") || txt.startsWith("Master");
	}

	@Override
	protected boolean handleButtonEvent(final int ctl, final int fct, boolean down, boolean captured){
		try{
			// Codes 302 and 303 work only while the transport is active and channel flag 8 is
			// clear; the press is sent delayed, the release directly, and captured switches
			// 311/310 to 313/312.
			if (ctl == 302){
				if (controlSurface.getChannelFlag(8))
					return false;
				if (transportActive){
					if (down)
						midiOutput.sendWithDelay(captured ? 313 : 311, fct, 419);
					else
						midiOutput.handleResponse(captured ? 313 : 311, fct);
					return true;
				}
				return false;
			}else if (ctl == 303){
				if (controlSurface.getChannelFlag(8))
					return false;
				if (transportActive){
					if (down)
						midiOutput.sendWithDelay(captured ? 312 : 310, fct, 419);
					else
						midiOutput.handleResponse(captured ? 312 : 310, fct);
					return true;
				}
				return false;
			}else if (ctl == 304){
				if (down){
					midiOutput.handleResponse(400, fct);
					return true;
				}
				return false;
			}else if (ctl == ViewIds.tp_locl || ctl == ViewIds.fa1 || ctl == ViewIds.ft1){
				// Uncaptured press sends 507 pressed; release sends a 500 pulse and then 507 off,
				// on, off. Captured sends a delayed 500.
				if (!captured){
					if (fct == 1)
						midiOutput.handleResponse(507, fct);
					else {
						midiOutput.handleResponse(500, 1);
						midiOutput.handleResponse(500, 0);
						midiOutput.handleResponse(507, 0);
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}else
					midiOutput.sendWithDelay(500, fct, 419);
				return true;
			}else if (ctl == ViewIds.tp_locr || ctl == ViewIds.fa4 || ctl == ViewIds.ft5){
				if (!captured){

					if (fct == 1)
						midiOutput.handleResponse(507, fct);
					else {
						midiOutput.handleResponse(501, 1);
						midiOutput.handleResponse(501, 0);
						midiOutput.handleResponse(507, 0);
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}else
					midiOutput.sendWithDelay(501, fct, 419);
				return true;
			}else if (ctl == ViewIds.tp_in){
				// In and out broadcasts are bracketed by a held modifier: 508 (506 when captured)
				// is pressed before the broadcast on press and released after it on release.
				if (!captured){
					if (fct == 1)
						midiOutput.handleResponse(508, 1);
					midiOutput.broadcastParam(500, fct);
					if (fct == 0)
						midiOutput.handleResponse(508, 0);
				}else{
					if (fct == 1)
						midiOutput.handleResponse(506, 1);
					midiOutput.broadcastParam(500, fct);
					if (fct == 0)
						midiOutput.handleResponse(506, 0);
				}
				return true;
			}else if (ctl == ViewIds.tp_out){
				if (!captured){
					if (fct == 1)
						midiOutput.handleResponse(508, 1);
					midiOutput.broadcastParam(501, fct);
					if (fct == 0)
						midiOutput.handleResponse(508, 0);
				}else{
					if (fct == 1)
						midiOutput.handleResponse(506, 1);
					midiOutput.broadcastParam(501, fct);
					if (fct == 0)
						midiOutput.handleResponse(506, 0);
				}
				return true;
			}else if (ctl == ViewIds.tp_bta){
				if (captured){
					if (!checkFeature("Setting markers", fct))
						return true;
					// Captured: 419 and 506 are pressed in that order before the broadcast and
					// released in reverse order after it.
					if (fct == 1) {
						midiOutput.handleResponse(419, 1);
						midiOutput.handleResponse(506, 1);
					}
					midiOutput.broadcastParam(500, fct);
					if (fct == 0) {
						midiOutput.handleResponse(506, 0);
						midiOutput.handleResponse(419, 0);
					}
				}else {
					midiOutput.handleResponse(414, fct);
				}
				return true;
			}else if (ctl == ViewIds.tp_win){
				if (!captured){
					// Toggles flipped on press only, so the release goes to the same code, 404 or
					// 403, as its press.
					if (fct == 1)
						flipped = !flipped;
					if (flipped)
						midiOutput.handleResponse(404, fct);
					else
						midiOutput.handleResponse(403, fct);
					return true;
				}
			}else if (ctl == ViewIds.fa3){
				// Release steps mixMode 0 to 1 or 2 to 0; from 1 it sends a delayed 504 and goes
				// to 2. Linked mode wraps the change in 502 and 503 pulses.
				if (mixMode == 0 || mixMode == 2){
					if(fct == 1){
						linked = ObjectTunnel.settings[3] == 1;
						if (linked) {
							midiOutput.broadcastParam(502, 1);
							midiOutput.broadcastParam(502, 0);
						}
						midiOutput.handleResponse(419, 1);
						midiOutput.setChannelState(channelBase, 1, fct);
					} else if(fct == 0){
						midiOutput.setChannelState(channelBase, 1,  fct);
						midiOutput.handleResponse(419, 0);
						mixMode  = mixMode == 0 ? 1 : 0;
						if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null)
							midiSubActivity.getButtonPanel().setButtonState(ViewIds.fa3, controlSurface.getSkinColor(stepSizes[mixMode]), buttonDrawables[mixMode]);
						if (linked){
							midiOutput.broadcastParam(503, 1);
							midiOutput.broadcastParam(503, 0);
						}
					}
				}else if (mixMode == 1){
					midiOutput.sendWithDelay(504, fct, 419);
					if (fct == 0){
						if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null)
							midiSubActivity.getButtonPanel().setButtonState(ViewIds.fa3, controlSurface.getSkinColor(stepSizes[2]), buttonDrawables[2]);
						mixMode = 2;
					}
				}
				return true;
			}else if (ctl == ViewIds.bt_locl){
				// These act on release; a captured press returns false.
				if (!captured && !down){
					if (fct == 1)
						midiOutput.handleResponse(507, fct);
					else {
						midiOutput.handleResponse(500, 1);
						midiOutput.handleResponse(500, 0);
						midiOutput.handleResponse(507, 0);
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}else if (captured && !down){
					if (fct == 1)
						midiOutput.handleResponse(506, 1);
					midiOutput.broadcastParam(500, fct);
					if (fct == 0)
						midiOutput.handleResponse(506, 0);
				}else if (down && captured)
					return false;
				return true;
			}else if (ctl == ViewIds.bt_locr){
				if (!captured && !down){
					if (fct == 1)
						midiOutput.handleResponse(507, fct);
					else {
						midiOutput.handleResponse(501, 1);
						midiOutput.handleResponse(501, 0);
						midiOutput.handleResponse(507, 0);
						midiOutput.handleResponse(507, 1);
						midiOutput.handleResponse(507, 0);
					}
				}else if (captured && !down){
					if (fct == 1)
						midiOutput.handleResponse(506, 1);
					midiOutput.broadcastParam(501, fct);
					if (fct == 0)
						midiOutput.handleResponse(506, 0);
				}else if (down && captured)
					return false;
				return true;
			}else if (ctl == ViewIds.solo){
				if(down){
					// Solo, mute and arm send timed channel messages for channelBase with values
					// 2, 4 and 1.
					midiOutput.sendTimed(channelBase, 2, fct, 422);
					return true;
				}else
					return false;
			}else if (ctl == ViewIds.mute){
				if(down){
					midiOutput.sendTimed(channelBase, 4, fct, 422);
				}
			}else if (ctl == ViewIds.mix || ctl == ViewIds.fa2){
				if (!captured){
					if (fct == 1)
						flipped = !flipped;
					if (flipped)
						midiOutput.handleResponse(404, fct);
					else
						midiOutput.handleResponse(403, fct);
				}else{
					// Captured mix follows the same three-step cycle as fa3 above but redraws the
					// mix key; a captured press only sends 423.
					if (!checkFeature("Automation", fct))
						return true;
					if (!down){
						if (mixMode == 0 || mixMode == 2){
							if (fct == 1){
								linked = ObjectTunnel.settings[3] == 1;
								if (linked){
									midiOutput.broadcastParam(502, 1);
									midiOutput.broadcastParam(502, 0);
								}
								midiOutput.handleResponse(419, 1);
								midiOutput.setChannelState(channelBase, 1, fct);
							}else if (fct == 0){
								midiOutput.setChannelState(channelBase, 1, fct);
								midiOutput.handleResponse(419, 0);
								mixMode = mixMode == 0 ? 1 : 0;
								controlSurface.handleKey(ViewIds.mix, buttonDrawables[mixMode], controlSurface.getSkinColor(stepSizes[mixMode]));
								if (linked){
									midiOutput.broadcastParam(503, 1);
									midiOutput.broadcastParam(503, 0);
								}
							}
						}else if (mixMode == 1){
							midiOutput.sendWithDelay(504, fct, 419);
							if (fct == 0){
								controlSurface.handleKey(ViewIds.mix, buttonDrawables[2], controlSurface.getSkinColor(stepSizes[2]));
								mixMode = 2;
							}
						}
					}else
						midiOutput.handleResponse(423, fct);
				}
				return true;
			}else if (ctl == ViewIds.arm){
				if (!captured && down){
					midiOutput.sendTimed(channelBase, 1, fct, 422);
					return true;
				}else
					return false;
			}else if (ctl == ViewIds.rec){
				if(down){
					if (!checkFeature("Automation", fct))
						return true;
					midiOutput.handleResponse(424, fct);
					return true;
				}else
					return false;
			}else if (ctl == ViewIds.page_plugin || ctl == ViewIds.page_instr ||
					ctl == ViewIds.page_eq || ctl == ViewIds.page_pan || ctl == ViewIds.page_send ||
					ctl == ViewIds.page_track){
				// A press translates the page key into its page code via pageCodes and, with the
				// transport active, pulses 400 for the pan or info page.
				if (fct == 1){
				    if (ctl == ViewIds.page_eq)
					    controlSurface.setSubState (pageCodes[1]);
				    else if (ctl == ViewIds.page_send)
					    controlSurface.setSubState (pageCodes[2]);
				    else if (ctl == ViewIds.page_plugin)
					    controlSurface.setSubState (pageCodes[3]);
				    else if (ctl == ViewIds.page_instr)
					    controlSurface.setSubState (pageCodes[4]);
					else if (ctl == ViewIds.page_track)
						controlSurface.setSubState (pageCodes[5]);
				    else
					    controlSurface.setSubState (pageCodes[0]);
					if (transportActive && (controlSurface.getSubState() == 202 || controlSurface.getSubState() == 429)){
						midiOutput.handleResponse(400, 1);
						midiOutput.handleResponse(400, 0);
					}
				}

				// Info page: if already in an info mode, the press cycles via routeSelection;
				// otherwise the start page depends on trackType (0 gives 429, 1 gives 430, 2 gives
				// 425).
				if (controlSurface.getSubState() == 425 || controlSurface.getSubState() == 429 || controlSurface.getSubState() == 430){
				    if (controlSurface.getMode() == 425 || controlSurface.getMode() == 429 || controlSurface.getMode() == 430){
						routeSelection(fct);
						return true;
					}
					controlSurface.setSubState(trackType != 0 ? (trackType == 1 ? 430 : 425) : 429);
				} else if (controlSurface.getSubState() == 203 && captured){
					controlSurface.setSubState(205);
				}
				if(!controlSurface.checkEditorAccess(controlSurface.getSubState(), fct))
					return true;
				// A request is sent when the target differs from the mode, or on release when the
				// bank index lags behind the mode; a press also resets send paging and stores the
				// previous mode.
				if (controlSurface.getMode() != controlSurface.getSubState() || (fct == 0 && controlSurface.getBankIndex() != controlSurface.getMode())){
					if (fct == 1){
						sendIndex = 0;
						sendOffset = 0;
						controlSurface.setPreviousMode(controlSurface.getMode());
						controlSurface.setWifiMode(false);
					}
					// On release with sub-state 0 the current mode is released instead.
					int ctlSwapped = fct == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState();
					midiOutput.queryParam(ctlSwapped, fct);
					if (fct == 1){
						controlSurface.applyPortConfig(0, null, null, channelBase);
						controlSurface.onCursorMoved(-1,0);
					}
				}else
					routeSelection(fct);
				return true;
			}
		}catch(Exception e){}
		return false;
	}

	@Override
	protected boolean handleRange(int controlType, int increment, int fct) {
		try{
			if (controlType == 0){
				if (increment < 0 && channelBase > 0 || increment > 0 && channelBase < 7){
					if (fct == 0)
						sendButton(channelBase + increment, false);
				}else if (fct == 1){
					// A wrap already pending blocks a second one.
					if (lastTouched >= 0)
						return false;
					// wrap around to the other end of the bank
					lastTouched = channelBase == 7 ? 0 : 7;
					handleRange(-1,increment,1);
					handleRange(-1,increment,0);
				}
				return true;
			}else if (controlType == 1){
				if (fct == 1)
					needsRefresh = true;
				midiOutput.sendCommand(increment < 0 ? 312 : 313, fct);
				return true;
			}else if (controlType == -1){
				if (fct == 1){
					needsRefresh = true;
					// Keeps the strip across a bank shift unless a wrap already chose one.
					if (lastTouched < 0)
						lastTouched = channelBase;
				}
				midiOutput.sendCommand(increment < 0 ? 310 : 311, fct);
				return true;
			}
		}catch (Exception e){}
		return false;
	}

	@Override
	protected boolean startSync() {
		if (midiOutput == null)
			return false;
		try{
			int trials = 0;
			boolean on = false;
			// poll until the DAW answers, giving up after 30 trials
			while (!ObjectTunnel.dawConnected) {
				midiOutput.setChannelState(on?1:0, 0x08, 1);
				midiOutput.setChannelState(on?1:0, 0x08, 0);
				on = !on;
				try{Thread.sleep(500);}catch(InterruptedException e){}
				if (++trials > 30)
					break;
			}
			if (trials > 30) {
				controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
				return false;
			}

			// Fixed order: Dynamics page pulse, pan page pulse, a 311 pulse, info pages 430 and
			// 425, then track arm; short sleeps separate each pulse.
			midiOutput.queryParam(205,1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {}
			midiOutput.queryParam(205,0);
			try {
			 	Thread.sleep(50);
			} catch (InterruptedException e1) {}
			lastSendTime = System.currentTimeMillis();

			midiOutput.queryParam(202,1);
			try {
				 Thread.sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.queryParam(202,0);
			needsRefresh = true;

			midiOutput.sendCommand(311,1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.sendCommand(311,0);
			try{Thread.sleep(50);} catch(InterruptedException ex){}
			midiOutput.handleResponse(430,1);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {}
			midiOutput.sendCommand(430,0);
			try{Thread.sleep(50);} catch(InterruptedException ex){}
			midiOutput.handleResponse(425,1);
			try {
				 Thread.sleep(20);
			} catch (InterruptedException e) {}
			midiOutput.sendCommand(425,0);
			try{Thread.sleep(50);} catch(InterruptedException ex){}

			sendTrackArm(419);

			// Ends on the pan page outside assignment mode so later text lands in a known layout.
			if(assignmentMode || controlSurface.getMode() != 202){
			    midiOutput.queryParam(202,1);
		   	 	try {
		   	 		 Thread.sleep(20);
		    	} catch (InterruptedException e) {}
		    	 midiOutput.queryParam(202,0);
			}

			try {
			     Thread.sleep(100);
			} catch (InterruptedException e) {}

			return true;
		}catch(Exception e){
		}
		return false;
	}

	/**
	 * Unlisted modes, including the info modes, fall back to "Pan".
	 */
	String getPageLabel(int mode){
		if (mode == 202)
			return "Pan";
		if (mode == 205)
			return "Dynamics";
		if (mode == 201)
			return "Aux Sends";
		if (mode == 203)
			return "Plugin";
		if (mode == 204)
			return "Chan.EQ";
		if (mode == 200)
			return "Ch.Strip";
		return "Pan";
	}

}
