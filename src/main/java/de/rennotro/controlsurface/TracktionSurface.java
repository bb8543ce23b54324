/*
 * Adapts the shared profile base to the Tracktion DAW: the constructor fixes page, mode and label
 * tables; switch, range, button and page events from the surface become MIDI sends through
 * midiOutput; incoming codes, text and meter updates are mapped back onto buttons and displays.
 * Handlers share state: mixMode (a two-bit automation mode that indexes the mode arrays), mixLevel
 * (the last value seen for code 400), vlmActive (set by track-name text, read by getBank),
 * channelBase and lastTouched. startSync pings the DAW until ObjectTunnel.dawResponded is set,
 * then issues page queries and rewinds the bank.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Profile implementation for the Tracktion DAW.
 */
class TracktionSurface extends DawProfile {
    /**
     * Snapshot of the value display text, taken in handleSwitch on each port-0 press.
     */
    String displayValue;
    /**
     * Automation mode from 0 to 3: bit 1 follows code 430 and bit 2 follows code 429 in
     * handleSysex, and shift+mix or fa3 cycles it on each press. It indexes modeColors and
     * modeDrawables, so the shown code only reaches their first four entries.
     */
    int mixMode;
    /**
     * Six-entry tables used in parallel: modeDrawables and modeColors are read at index mixMode.
     * Colour 8 goes with the read_0 entry and colour 9 with the others, the same two colours
     * onStateChange uses to mark inactive and active page buttons.
     */
    int[] modeColors, modeDrawables, modeMessages;

	/**
	 * Last value received with code 400. A nonzero value picks the edit_1 drawable and lets alt
	 * pass raw ids 300 to 303 through handleButtonEvent.
	 */
	private int mixLevel;
    /**
     * True only while the latest track-name text on mode 202 contains "Vlm &". It makes getBank
     * return 0 on mode 200.
     */
    private boolean vlmActive;

    TracktionSurface(DawcDevice output, ControlSurface host) {
        super(output, host);

        profileName = "Tracktion";
        dawType = 13;

        // Page codes in the order handleButtonEvent's modeIndex expects: 0 pan (200), 1 eq (203),
        // 2 send (201), 3 plugin (202), then 204 and 205, which are the codes page_instr and
        // page_track query. onStateChange pairs each entry with pageViewIds at the same index.
        pageIds = new int[] {
                200,    203,      201,       202,         204,     205
        };

        modeMessages = new int[] {
                0,      430,          429,       423,             426,     427
        };

        modeDrawables = new int[] {
                DrawableIds.read_0,  DrawableIds.read_1,  DrawableIds.write_1, DrawableIds.latch_1, DrawableIds.off_0, DrawableIds.touch_0
        };

        modeColors = new int[] {
                8, 9, 9, 9, 9, 9
        };

        // Each label row has the same length as the controlGroups row at the same index, so the
        // two tables can be read with the same indices.
        controlLabels = new String[][] {
                { "SMPTE", "Name", "Flip", "Edit" },
                { "Pan",   "Aux",   "Plugin", "Markers", "L_Page", "Page_R" },
                { "Filters", "Mst.Fil.",  "_R Mark",  "Mark L_", "Cut",     "Copy",    "Paste",   "Delete" },
                { "L_ Page",     "Page _R",    "L_ Bank ",   " Bank _R" },
                { "Fit All", "Zoom Out", "L_Mark", "Mark_R", "Tempo Ch.", "Projects", "Settings", "Edit" },
                { "Shift",  "Marker",  "Meters", "Racks", "H-Def",  "A.Rec",   "A.Play" },
                { "L_Nudge", "Nudge_R", "Save",     "Undo",    "Redo", "Clear", "Freeze"  },
                { "Loop", "Punch", "Click", "Snap", "|_R L_|",   "Scroll",   "Slave"  }
        };

        controlGroups = new int[][] {
                { 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0 },
                { 1, 1, 0, 0, 2, 2, 2, 2 },
                { 0, 0, 0, 0 },
                { 1, 1, 0, 0, 2, 2, 2, 2 },
                { 0, 0, 3, 3, 3, 1, 1 },
                { 2, 2, 1, 1, 1, 2, 2 },
                { 0, 0, 0, 0, 0, 0, 0 }
        };

        lockableIds = new int[] { ViewIds.csf_shift };


        // Starts on the pan page (200). handleSwitch, handleUpdate and getBank behave differently
        // on this mode.
        controlSurface.setMode(200);
    }

    @Override
    protected boolean handleSwitch(int id, boolean isPressed, int port) {

        // Mode 8 leaves the event unconsumed. Every other path returns true, even when nothing is
        // sent.
        if(surfaceMode == 8) return false;

        if(isPressed) {
            if(port == 0) {
                // Any failure reading the display is swallowed, so displayValue keeps its previous
                // text.
                try {displayValue =
                        controlSurface.getViewText(ViewIds.valueDisplay);} catch(Exception e) {}
                try {
                    // On the pan page a press shows a meter bar for the control's value, at index
                    // ceil(value / 102.4). For example, 512 gives bar 5 and 1 gives bar 1. An
                    // index outside meterBars throws and is swallowed, leaving the display as it
                    // was.
                    if(controlSurface.getMode() == 200)
                        controlSurface.showDisplayText(ViewIds.valueDisplay,
                                meterBars[(int)Math.ceil(ObjectTunnel
                                        .getControlValue(id, true)/102.4f)]);
                } catch(Exception e) {}
            } else if(port == 1) {
                sendButton(id, false);
            } else if(port == 2) {
                // Port 2 moves the cursor one step left before pulsing the pressed button.
                controlSurface.onCursorMoved(-1, 0);
                controlSurface.pulseButton(id, true);
            }
        }

        return true;
    }

    @Override
    protected boolean isAllowed(int br, int value) {
        // Only these ids are checked with checkFreeVersion, each under the feature label given;
        // any other id is allowed. handleButtonEvent calls this for the four page buttons and
        // stops without sending when it returns false.
        if(br == ViewIds.csf_pan || br == ViewIds.csf_plugin
                || br == ViewIds.page_eq
                || br == ViewIds.page_plugin) {
            return controlSurface.checkFreeVersion("Editor", value);
        } else if(br == ViewIds.csf_touch) {
            return controlSurface.checkFreeVersion("Save functionality", value);
        } else if(br == ViewIds.csf_save || br == ViewIds.csf_undo) {
            return controlSurface.checkFreeVersion("Automation", value);
        }

        return true;
    }

    @Override
    protected void setChannelBase(int base) {
        // The base is stored before the config is applied, because getBank reads it. The first
        // bank argument is focusedControl rounded down to a multiple of four when active (6 gives
        // 4); otherwise it comes from getBank.
        channelBase = base;
        controlSurface.applyPortConfig(active ? (focusedControl / 4) * 4 : getBank(),
                null, controlSurface.getLabelRow(0), channelBase);
    }

    @Override
    boolean handleDisplay(int[] message,
                               boolean isAction, boolean fromSurface) {
        // Only code 505 (scrub) is handled. The scrub button is styled only on the transport
        // sub-activity (surfaceMode 1), and the message counts as consumed unless surfaceMode is
        // 8. Any other code returns false.
        if(message[0] == 505) {
            if(midiSubActivity != null && surfaceMode == 1)
                midiSubActivity.styleButton(ViewIds.tp_scrub, -1, message[1]);
            return surfaceMode != 8;
        }

        return false;
    }

    @Override
    boolean isModifierKey(int code) {
        // Key codes 2 and 256 count as modifiers here; every other code is decided by the base
        // profile.
        return (code == 2
                || code == 256) ? true : super.isModifierKey(code);
    }

    @Override
    protected void sendPageInit(int pageIndex) {
        try {
            // The base initialisation runs first, so the buttons styled below overwrite whatever
            // it set for the same views.
            super.sendPageInit(pageIndex);
            switch(pageIndex) {
                case(0): {
                    controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_0, -1);
                    controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_0, -1);
                    break;
                }
                case(1): {
                    // The edit_1 drawable is shown only while mixLevel is positive and the
                    // sub-activity cannot handle 0. A null midiSubActivity throws here, and the
                    // catch below swallows it.
                    midiSubActivity.styleButton(ViewIds.tp_bta,
                            mixLevel > 0 && !midiSubActivity.canHandle(0)?
                                    DrawableIds.edit_1 : DrawableIds.edit_0, mixLevel);
                    break;
                }
            }
        } catch(Exception e) {}
    }

    @Override
    protected boolean runSaveOption(int key) {
        try {
            // Each option sends a press (1) then a release (0). Keys 0 to 2 map to codes 426 to
            // 428. Any other key maps to 407 + key - 3, so key 3 sends 407 and key 5 sends 409.
            // The method returns true even if sending failed.
            switch(key) {
                case(0): {
                    midiOutput.handleResponse(426, 1);
                    midiOutput.handleResponse(426, 0);
                    break;
                }
                case(1): {
                    midiOutput.handleResponse(427, 1);
                    midiOutput.handleResponse(427, 0);
                    break;
                }
                case(2): {
                    midiOutput.handleResponse(428, 1);
                    midiOutput.handleResponse(428, 0);
                    break;
                }
                default: {
                    midiOutput.handleResponse(407 + key - 3, 1);
                    midiOutput.handleResponse(407 + key - 3, 0);
                    break;
                }
            }
        } catch(Exception e) {
        }
        return true;
    }

    @Override
    protected boolean startSync() {
        // Nothing is sent without an output, and the sync reports failure.
        if(midiOutput == null) return false;

        try {
            int toggle = 0;
            int attempts = 0;
            // ping the DAW until it answers, giving up after 30 attempts
            while(!ObjectTunnel.dawResponded) {
                // The first argument alternates between 0 and 1 on each ping, and each ping is a
                // value-1 then a value-0 note. Pings are 500 ms apart and an interrupted sleep is
                // ignored. The loop leaves once attempts reaches 31, so the longest wait is 31
                // pings, about 15.5 seconds.
                midiOutput.sendNote(toggle != 0 ? 1 : 0, 8, 1);
                midiOutput.sendNote(toggle != 0 ? 1 : 0, 8, 0);
                toggle ^= 1;
                try {
                    Thread.sleep(500L);
                } catch(InterruptedException e) {}
                if(++attempts > 30) break;
            }
            // attempts is above 30 only when the loop gave up. A reply that arrives during the
            // 30th wait still leaves attempts at 30, and sync continues.
            if(attempts > 30) {
                controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            // After the reply, page 202 and then page 200 are queried as press and release pairs,
            // with short sleeps between steps. Command 311 is the same bank-step code handleRange
            // sends for a non-negative id.
            midiOutput.queryParam(202, 1);
            try {
                Thread.sleep(20L);
            } catch(InterruptedException e) {}
            midiOutput.queryParam(202, 0);
            try {
                Thread.sleep(50L);
            } catch(InterruptedException e) {}
            midiOutput.queryParam(200, 1);
            try {
                Thread.sleep(20L);
            } catch(InterruptedException e) {}
            midiOutput.queryParam(200, 0);
            midiOutput.sendCommand(311, 1);
            midiOutput.sendCommand(311, 0);
            // Marks the state as changed before the bank is rewound and channel 0 is selected
            // through sendButton.
            modified = true;
            rewindBank(-1);
            sendButton(0, false);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    protected boolean rewindBank(int direction) {
        if(midiOutput == null) return false;
        // In surfaceMode 2 the rewind is skipped and still reports success.
        if(surfaceMode == 2) return true;

        // Sends command 310 (the code handleRange uses for a negative bank step) as press and
        // release four times, 100 ms apart. The calling thread blocks for about 400 ms.
        for(int i = 0; i < 4; i++) {
            modified = true;
            midiOutput.sendCommand(310, 1);
            midiOutput.sendCommand(310, 0);
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch(InterruptedException e) {}
        }
        return true;
    }

    @Override
    int getBank() {
        // Returns channelBase rounded down to a multiple of four (for example 6 gives 4). On mode
        // 203, or on mode 200 while vlmActive is set, the bank is 0.
        if(controlSurface.getMode() != 203
                && (controlSurface.getMode() != 200 || !vlmActive))
            return (channelBase / 4) * 4;
        return 0;
    }

    @Override
    protected boolean handleSelect(int[] message,
                           boolean isDefault, boolean fromSurface) {
        if(surfaceMode == 8) return false;

        try {
            // message[0] selects the page and message[1] is its state. The _1 drawable is used
            // only when the state is exactly 1, while the raw state is passed on. Only a positive
            // state switches mode and renames the parameter display. Unknown codes still return
            // true; only an exception, such as a null view text, returns false.
            switch(message[0]) {
                case(200): {
                    controlSurface.handleKey(ViewIds.page_pan,
                            message[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, message[1]);
                    if(message[1] > 0) {
                        controlSurface.setMode(200);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
                        String current = controlSurface.getViewText(ViewIds.valueDisplay);
                        // The value display is cleared unless it holds an "INIT" or "NC" status
                        // text, so such a status survives a change to the pan page.
                        if(current.indexOf("INIT") < 0 && current.indexOf("NC") < 0)
                            controlSurface.showDisplayText(ViewIds.valueDisplay, "      ");
                    }
                    break;
                }
                case(201): {
                    controlSurface.handleKey(ViewIds.page_send,
                            message[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, message[1]);
                    if(message[1] > 0) {
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
                        controlSurface.setMode(201);
                        // The sends page clears the value display without the status check used
                        // for pan and plug-in.
                        controlSurface.showDisplayText(ViewIds.valueDisplay, "      ");
                    }
                    break;
                }
                case(202): {
                    controlSurface.handleKey(ViewIds.page_plugin,
                            message[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, message[1]);
                    if(message[1] > 0) {
                        controlSurface.setMode(202);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Plug-In");
                        String current = controlSurface.getViewText(ViewIds.valueDisplay);
                        if(current.indexOf("INIT") < 0 && current.indexOf("NC") < 0)
                            controlSurface.showDisplayText(ViewIds.valueDisplay, "      ");
                    }
                    break;
                }
                case(203): {
                    controlSurface.handleKey(ViewIds.page_eq,
                            message[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, message[1]);
                    if(message[1] > 0) {
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Markers");
                        controlSurface.setMode(203);
                        // The markers page also clears the value display with no status check.
                        controlSurface.showDisplayText(ViewIds.valueDisplay, "      ");
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    protected boolean handleRange(int type, int id, int val) {

        try {
            // Type -1 is a bank step, type 0 a channel step and type 1 another step pair
            // (312/313). Unknown types and exceptions return false.
            switch(type) {
                case(-1): {
                    if(val == 1) modified = true;
                    // A negative id sends 310 and any other id sends 311. Releasing while
                    // lastTouched is negative sets lastTouched to 0.
                    midiOutput.sendCommand(id < 0 ? 310 : 311, val);
                    if(val == 0 && lastTouched < 0) {
                        lastTouched = 0;
                    }
                    return true;
                }
                case(0): {
                    // A step that stays inside channels 0 to 7 selects the next channel on
                    // release. For example, base 3 with id 1 sends button 4.
                    if(id < 0 && channelBase > 0
                            || id > 0 && channelBase < 7) {
                        if(val == 0)
                            sendButton(channelBase + id, false);
                    } else {
                        // A step past either edge instead banks on press: from base 7 it remembers
                        // channel 0, and from any other base channel 7, in lastTouched. It then
                        // sends a full bank step through type -1. handleTextInput selects that
                        // remembered channel once the new names arrive. While lastTouched is
                        // already set, further edge presses return false.
                        if(val == 1) {
                            if(lastTouched >= 0) return false;
                            lastTouched = (channelBase == 7 ? 0 : 7);
                            handleRange(-1, id, 1);
                            handleRange(-1, id, 0);
                        }
                    }
                    return true;
                }
                case(1): {
                    if(val == 1) modified = true;
                    midiOutput.sendCommand(id < 0 ? 312 : 313, val);
                    return true;
                }
            }
        } catch(Exception e) {}

        return false;
    }

    @Override
    protected boolean handleButtonEvent(int br, int value, boolean alt, boolean shift) {

        try {
            // Raw ids 300 to 303 are forwarded as commands only with alt held and mixLevel
            // nonzero. Otherwise the event falls through and returns false.
            if(br == 300 || br == 301 || br == 302 || br == 303) {
                if(alt && mixLevel != 0) {
                    midiOutput.sendCommand(br, value);
                    return true;
                }
            } else if(br == ViewIds.csf_rec || br == ViewIds.rec
                    || br == ViewIds.tp_rec || br == ViewIds.bt_rec || br == ViewIds.ft3) {
            	// A denied feature still consumes the event. On press, 504=1 is sent before 503;
            	// on release, 504=0 is sent after it, so 504 brackets the record message.
            	if(!checkFeature("Recording", value))
            		return true;
            	if(value == 1) midiOutput.broadcastParam(504, 1);
				midiOutput.broadcastParam(503, value);
				if(value == 0) midiOutput.broadcastParam(504, 0);
                return true; 
            } else if(br == ViewIds.arm) {
                // Alt alone sends a timed message for channelBase with code 419. Any shift sends
                // 506, the loop code also sent by tp_loop and ft4. With neither key held the event
                // is not consumed.
                if(!shift && alt) {
                    midiOutput.sendTimed(channelBase, 1, value, 419);
                    return true;
                } else if(shift) {
                	midiOutput.handleResponse(506, value);
                    return true;
                }
            } else if(br == ViewIds.mix) {
                // A plain press sends 423 and alt alone sends 400. Shift alone cycles the
                // automation mode. Shift with alt is consumed without sending.
                if(!shift && !alt) {
                    midiOutput.handleResponse(423, value);
                    return true;
                } else if(alt && !shift) {
                    midiOutput.handleResponse(400, value);
                    return true;
                } else if(shift && !alt) {
                	if(!checkFeature("Automation", value))
                		return true;
                    // The mode advances only on press and wraps 0→1→2→3→0. Codes 430 and 429 are
                    // then sent with the same value: 430 only for modes 1 and 3, 430 then 429 for
                    // mode 2, and 429 then 430 for mode 0. A release therefore repeats the pattern
                    // for the mode chosen on press.
                    if(value == 1) {
                        mixMode++;
                        if(mixMode > 3) mixMode = 0;
                    }
                    if(mixMode == 1 || mixMode == 3) {
                        midiOutput.handleResponse(430, value);
                    } else if(mixMode == 2) {
                        midiOutput.handleResponse(430, value);
                        midiOutput.handleResponse(429, value);
                    } else if(mixMode == 0) {
                        midiOutput.handleResponse(429, value);
                        midiOutput.handleResponse(430, value);
                    }
                    return true;
                }
                return true;
            } else if(br == ViewIds.page_plugin ||
                    br == ViewIds.page_pan ||
                    br == ViewIds.page_send ||
                    br == ViewIds.page_eq) {
                if(!isAllowed(br, value)) return true;
                if(value == 1) {
                    // The button maps to a pageIds slot: eq gives 203, send 201, plugin 202 and
                    // pan 200. The slot becomes the sub-state on press.
                    int modeIndex = (br == ViewIds.page_eq ? 1 :
                            (br == ViewIds.page_send ?
                                    2 : (br == ViewIds.page_plugin ? 3 :
                                            (br == ViewIds.page_instr ? 4 :
                                                    (br == ViewIds.page_track ? 5 : 0)))));
                    controlSurface.setSubState(pageIds[modeIndex]);
                }

                // A release with no sub-state set queries the current mode instead. Otherwise the
                // sub-state code is sent with the press or release value.
                int code = value == 0 && controlSurface.getSubState()
                        == 0 ?
                        controlSurface.getMode()
                        : controlSurface.getSubState();

                midiOutput.queryParam(code, value);

                return true;
            } else if(br == ViewIds.page_instr || br == ViewIds.page_track) {
                // The instrument and track buttons query 204 and 205 directly, without the
                // free-version check.
                midiOutput.queryParam(br == ViewIds.page_instr ? 204 : 205, value);
                return true;
            } else if(br == ViewIds.tp_locl) {
                // Shift swaps each locator to its alternate code: 405/421 on the left and 406/422
                // on the right.
                if(!shift) {
                	midiOutput.handleResponse(405, value);
                    return true;
                } else {
                	midiOutput.handleResponse(421, value);
                    return true;
                }
            } else if(br == ViewIds.tp_locr) {
                if(!shift) {
                	midiOutput.handleResponse(406, value);
                    return true;
                } else {
                	midiOutput.handleResponse(422, value);
                    return true;
                }
            } else if(br == ViewIds.tp_in) {            	
                if(!shift) {
                	// Plain in and out send 507 and 508, the codes handleSysex maps to
                	// transportFlags bits 1 and 2. Out is broadcast rather than passed to
                	// handleResponse.
                	midiOutput.handleResponse(507, value);
                    return true;
                } else {
                	midiOutput.handleResponse(413, value);
                    return true;
                }
            } else if(br == ViewIds.tp_out) {            	
                if(!shift) {
                    midiOutput.broadcastParam(508, value);
                    return true;
                } else {
                	midiOutput.handleResponse(414, value);
                    return true;
                }
            } else if(br == ViewIds.tp_bta) {
                if(!shift) {
                	midiOutput.handleResponse(400, value);
                    return true;
                } else {
                	// Shift+bta is checked as a feature and, when allowed, sends 420. A denied
                	// check still consumes the event.
                	if(!checkFeature("Setting markers", value))
                		return true;
                	midiOutput.handleResponse(420, value);
                    return true;
                }
            } else if(br == ViewIds.tp_win) {
                // Shift+win is not handled and falls through to return false.
                if(!shift) {
                	midiOutput.handleResponse(423, value);
                    return true;
                }
            } else if(br == ViewIds.tp_loop) {
            	midiOutput.handleResponse(506, value);
                return true;
            } else if(br == ViewIds.tp_scrub) {
            	midiOutput.handleResponse(505, value);
                return true;
            } else if(br == ViewIds.fa1 || br == ViewIds.ft1) {
            	// Each event sends a complete press and release of 500, whatever value was passed,
            	// so both press and release of the button produce a pulse.
            	midiOutput.handleResponse(500, 1);
            	midiOutput.handleResponse(500, 0);
                return true;
            } else if(br == ViewIds.fa2) {
            	midiOutput.handleResponse(423, value);
                return true;
            } else if(br == ViewIds.fa4 || br == ViewIds.ft5) {
            	midiOutput.handleResponse(414, value);
                return true;
            } else if(br == ViewIds.fa3) {
            	// Same automation cycle as shift+mix, sharing mixMode.
            	if(!checkFeature("Automation", value))
            		return true;
                if(value == 1) {
                    mixMode++;
                    if(mixMode > 3) mixMode = 0;
                }
                if(mixMode == 1 || mixMode == 3) {
                    midiOutput.handleResponse(430, value);
                } else if(mixMode == 2) {
                    midiOutput.handleResponse(430, value);
                    midiOutput.handleResponse(429, value);
                } else if(mixMode == 0) {
                    midiOutput.handleResponse(429, value);
                    midiOutput.handleResponse(430, value);
                }
                return true;
            } else if(br == ViewIds.ft4) {
            	midiOutput.handleResponse(506, value);
                return true;
            } else if(br == ViewIds.bt_locl) {
                // Plain, shift, and shift+alt send 500, 413 and 421. Alt alone is consumed without
                // sending.
                if(!shift && !alt) {
                    midiOutput.handleResponse(500, value);
                    return true;
                } else if(shift && !alt) {
                    midiOutput.handleResponse(413, value);
                    return true;
                } else if(shift && alt) {
                    midiOutput.handleResponse(421, value);
                    return true;
                }
                return true;
            } else if(br == ViewIds.bt_locr) {
                // Mirror of the left locator: 501, 414 and 422.
                if(!shift && !alt) {
                    midiOutput.handleResponse(501, value);
                    return true;
                } else if(shift && !alt) {
                    midiOutput.handleResponse(414, value);
                    return true;
                } else if(shift && alt) {
                    midiOutput.handleResponse(422, value);
                    return true;
                }
                return true;
            }

        } catch(Exception e) {}

        return false;
    }

    @Override
    protected boolean handleSysex(int[] message,
                        boolean isDefault, boolean fromSurface) {
        try {
            // Mode 8 returns false before any code is examined. Unlisted codes and exceptions go
            // to the base handler.
            if(surfaceMode == 8) return false;
            switch(message[0]) {
                case(506): {
                    // The loop state is shown on the first target that applies: the transport
                    // sub-activity, then a swipe detector's ft4 button, then the arm button for
                    // surface-originated messages in surfaceMode 0. The raw state is always
                    // recorded in transportStates[5].
                    if(midiSubActivity != null && surfaceMode == 1) {
                        midiSubActivity.styleButton(ViewIds.tp_loop, -1, message[1]);
                    } else if(midiSubActivity != null && midiSubActivity.getSwipeDetector() != null) {
                        midiSubActivity.getSwipeDetector().setButton(ViewIds.ft4,
                                message[1], message[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0);
                    } else if(surfaceMode == 0 && fromSurface) {
                        controlSurface.handleKey(ViewIds.arm,
                                message[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0, message[1]);
                    }
                    ObjectTunnel.transportStates[5] = message[1];
                    return true;
                }
                case(400): {
                    // mixLevel is stored before styling, so both branches read the new value. In
                    // surfaceMode 1 bit 4 of transportFlags follows it, and the bta button is
                    // restyled only for messages not from the surface. Otherwise the mix button is
                    // restyled only for non-surface default messages.
                    mixLevel = message[1];
                    if(midiSubActivity != null && surfaceMode == 1) {
                        if(message[1] > 0)
                            transportFlags |= 4;
                        else
                            transportFlags &= ~4;
                        if(!fromSurface)
                            midiSubActivity.styleButton(ViewIds.tp_bta,
                                    mixLevel > 0 ? DrawableIds.edit_1 : DrawableIds.edit_0,
                                    message[1]);
                    } else if(!fromSurface && isDefault) {
                        controlSurface.handleKey(ViewIds.mix,
                                mixLevel > 0 ? DrawableIds.edit_1 : DrawableIds.edit_0,
                                mixLevel);
                    }
                    return true;
                }
                case(430): {
                    // Only bit 1 changes, so mixMode stays within 0 to 3. For example, mode 2 with
                    // 430 on becomes 3, which shows latch_1 with colour 9.
                    if(message[1] > 0)
                        mixMode |= 1;
                    else
                        mixMode &= ~1;
                    if(midiSubActivity != null &&
                            midiSubActivity.getSwipeDetector() != null) {
                        midiSubActivity.getSwipeDetector().setButton(ViewIds.fa3,
                                controlSurface.getSkinColor(modeColors[mixMode]),
                                modeDrawables[mixMode]);
                    } else if(fromSurface) {
                        controlSurface.handleKey(ViewIds.mix, modeDrawables[mixMode],
                                controlSurface.getSkinColor(modeColors[mixMode]));
                    }
                    return true;
                }
                case(429): {
                    // Sets or clears bit 2, the partner of the 430 case. Any value above 0 counts
                    // as on.
                    if(message[1] > 0)
                        mixMode |= 2;
                    else
                        mixMode &= ~2;
                    if(midiSubActivity != null &&
                            midiSubActivity.getSwipeDetector() != null) {
                        midiSubActivity.getSwipeDetector().setButton(ViewIds.fa3,
                                controlSurface.getSkinColor(modeColors[mixMode]),
                                modeDrawables[mixMode]);
                    } else if(fromSurface) {
                        controlSurface.handleKey(ViewIds.mix, modeDrawables[mixMode],
                                controlSurface.getSkinColor(modeColors[mixMode]));
                    }
                    return true;
                }
                case(507): {
                    // Handled only in surfaceMode 1 with a sub-activity; bit 1 of transportFlags
                    // tracks the in state. When the sub-activity can handle 0, the method returns
                    // false without styling and without the base handler.
                    if(midiSubActivity != null && surfaceMode == 1) {
                        if(message[1] > 0)
                            transportFlags |= 1;
                        else
                            transportFlags &= ~1;
                        if(!midiSubActivity.canHandle(0))
                            midiSubActivity.styleButton(ViewIds.tp_in, -1, message[1]);
                        else
                            return false;
                        return true;
                    }
                    return false;
                }
                case(508): {
                    // Same as the 507 case for the out button, using bit 2 of transportFlags.
                    if(midiSubActivity != null && surfaceMode == 1) {
                        if(message[1] > 0)
                            transportFlags |= 2;
                        else
                            transportFlags &= ~2;
                        if(!midiSubActivity.canHandle(0))
                            midiSubActivity.styleButton(ViewIds.tp_out, -1, message[1]);
                        else
                            return false;
                        return true;
                    }
                    return false;
                }
            }
        } catch(Exception e) {
            // The trace is printed, and the message still goes to the base handler.
            e.printStackTrace();
        }

        return super.handleSysex(message, isDefault, fromSurface);
    }

    @Override
    protected void onStateChange(int parameter, boolean exclusive) {
        try {
            // Parameter 0 restores the mix button: the edit drawable chosen by mixLevel when
            // exclusive, otherwise mix_0. Parameter 1 shows the current automation mode.
            if(parameter == 0) {
                if(!exclusive) {
                    controlSurface.handleKey(ViewIds.mix, DrawableIds.mix_0, 0);
                } else {
                    controlSurface.handleKey(ViewIds.mix,
                            mixLevel > 0 ? DrawableIds.edit_1 : DrawableIds.edit_0, mixLevel);
                }
            } else if(parameter == 1) {
                controlSurface.handleKey(ViewIds.mix, modeDrawables[mixMode],
                        controlSurface.getSkinColor(modeColors[mixMode]));
            } else if(parameter == 2) {
                DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());
                // Lights the page button whose code matches the current mode in skin colour 9 and
                // dims the others in colour 8. pageViewIds must have at least as many entries as
                // pageIds, or the loop throws and the catch ends it.
                for(int i = 0; i < pageIds.length; i++) {
                    if(controlSurface.getMode() == pageIds[i])
                        controlSurface.handleKey(pageViewIds[i], -1,
                                controlSurface.getSkinColor(9));
					else
						controlSurface.handleKey(pageViewIds[i], -1,
                                controlSurface.getSkinColor(8));
				}
			}
		} catch(Exception e) {
		}
	}

	@Override
    protected boolean acceptsMessage(int[] msg, boolean isAction, boolean fromSurface) {
		// When bit 8 of msg[1] is set and msg[2] is positive, msg[0] becomes the channel base. For
		// example, {3, 9, 1} sets it to 3. The method returns false whatever it records.
		if((msg[1] & 8) != 0 && msg[2] > 0)
			channelBase = msg[0];
        return false;
    }

    @Override
    protected boolean handleTextInput(int target, String text) {
        try {
            if(target == 0) {
                // trackNameDisplay
                controlSurface.setLabels(0, text, -1);
                // Every new name row clears vlmActive first, so the flag reflects only the latest
                // text.
                vlmActive = false;
                // On mode 202, text containing "Vlm &" sets vlmActive and shows the first label.
                // Otherwise the label at channelBase is shown, except on mode 203. A channelBase
                // beyond the label row throws, and the method returns false.
                if(controlSurface.getMode() == 202
                        && text.indexOf("Vlm &") != -1) {
                    vlmActive = true;
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay,
                            controlSurface.getLabelRow(0)[0].trim());
                } else if(controlSurface.getMode() != 203)
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay,
                            controlSurface.getLabelRow(0)[channelBase].trim());
                // Re-applies the port config with the new labels, using the same bank rule as
                // setChannelBase.
                controlSurface.applyPortConfig(active
                        ? (focusedControl / 4) * 4 : getBank(),
                        null, controlSurface.getLabelRow(0),
                        channelBase);
                // Completes an edge step from handleRange: the remembered channel's name is shown
                // and that channel is selected.
                if(lastTouched != -1) {
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay,
                            controlSurface.getLabelRow(0)[lastTouched]);
                    sendButton(lastTouched, false);
				}
				return true;
			} else if(target == 1) {
				// valueDisplay
				controlSurface.setLabels(2, text, -1);
				if(controlSurface.getLastSelected() != -1) {
					// The text is read as 7-character cells: the focused control when active,
					// otherwise the last selected control. For example, index 2 shows characters
					// 14 to 20. Text too short for the cell throws, and the method returns false.
					int chunk = (active ? focusedControl
							: controlSurface.getLastSelected()) * 7;
					controlSurface.showDisplayText(ViewIds.valueDisplay,
							text.substring(chunk, chunk + 7));
				}
				return true;
			} else if(target == 2) {
				// assignmentDisplay
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, text);
				return true;
			}
		} catch(Exception e) {
		}

		return false;
	}

    @Override
    protected boolean handleUpdate(int[] msg) {

        // Only surfaceMode 0 on the pan page uses updates, and only for channels 0 to 7.
        if(surfaceMode == 0) {
            if(msg[0] > 7 || controlSurface.getMode() != 200)
                return false;

            // The bar index is the low nibble of msg[1] minus 1, floored at 0. For example, 0x35
            // gives bar 4 and 0x30 gives bar 0. The method always returns false.
            if(msg[0] == channelBase
                    || msg[0] == controlSurface.getLastSelected()) {
                controlSurface.showDisplayText(ViewIds.valueDisplay,
                        meterBars[Math.max(0, (msg[1] & 0xF) - 1)]);
            }
        }
        return false;
    }

    @Override
	protected String getProfileName() {
		return "Tracktion";
	}

    @Override
    protected CharSequence[] getMenuItems() {
        // Seven menu labels, in the order they are offered.
        return new CharSequence[] {
                "Save", "Undo", "Redo", "Cut",
                "Copy", "Paste", "Delete"
        };
    }

    @Override
    protected boolean supportsPage(int key) {
        // Returns false for every key.
        return false;
    }

    @Override
    protected boolean supportsFaders() {
        return true;
    }
}
