/*
 * Translates touches on a Bitwig control-surface profile into MIDI commands and applies the DAW's
 * feedback to keys, button images and display text. handleButtonEvent and handleRange turn presses
 * and releases (mode or data 1 and 0) into midiOutput pages, switches, commands and actions.
 * handleSelect, handleDisplay, handleSysex, acceptsMessage and handleTextInput take the incoming
 * values and update transportFlags, channelBase, switchIndex, presetActive and the labels. These
 * handlers share that state with the key handlers, so feedback changes what later presses send.
 * startSync has to see ObjectTunnel.connected before it sends the opening page and channel setup.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Bitwig profile built on DawProfile; it overrides the base hooks and reuses inherited state such
 * as channelBase, lastTouched, lastIndex, surfaceMode and midiOutput.
 */
class BitwigSurface extends DawProfile {
    /**
     * Last text received for the assignment display; handleTextInput sets it when which is 2.
     */
    String assignmentText = "";
    /**
     * When focusMode is true, a page change clears the focus and label refreshes take their bank
     * from focusedControl. When pendingFlush is true, handleRange resends the current page before
     * bank and channel moves on pages 204 and 205.
     */
    boolean focusMode, pendingFlush;
    /**
     * Set back to 0 together with lastIndex on a page change and on a press of the type 1 range.
     */
    int lastValue;
    /**
     * Current automation mode, from 0 to 3, used as an index into switchIds, switchImages and
     * switchStyles. An automation key press moves it forward and wraps it; sysex feedback 423,
     * 424, 426 and 427 sets it directly.
     */
    int switchIndex;
    /**
     * switchIds, switchImages and switchStyles are parallel arrays, so one index chooses the
     * command, the key image and the skin colour together.
     */
    int[] pageTrackIds, switchIds, switchImages, switchStyles;
    /**
     * Mixer-view cycle shared by the mix key and tp_win, so both keys move the same counter. From
     * 0 the presses go 1, 2, 3, 0 and send 412, 413, 414, then 414 again, because 0 falls through
     * to the last choice.
     */
    private int mixPage;
    /**
     * True while the most recent track-name text contains "preset" in any letter case. It makes
     * page keys resend the current page instead of switching.
     */
    private boolean presetActive;

    BitwigSurface(DawcDevice device, ControlSurface ic) {
        super(device, ic);
        profileName = "Bitwig";
        dawType = 15;

        // The order is off, write, touch, latch. The first entry uses skin colour 8 and the others
        // 9, the same pair onStateChange uses for unselected and selected page keys.
        switchIds = new int[]{423, 424, 426, 427};
        switchImages = new int[]{DrawableIds.off_0, DrawableIds.write_1, DrawableIds.touch_1, DrawableIds.latch_1};
        switchStyles = new int[]{8, 9, 9, 9};

        controlLabels = new String[][]{
                {"SMPTE", "Meters", "Flip", "-"},
                {"Track", "Send", "Pan", "Device", "L_Page", "Page_R"},
                {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"},
                {"L_ Ch.", "Ch. _R", "L_ Bank ", " Bank _R"},
                {"Note", "Autom.", "Devices", "Mixer", " ", " ", " ", "Browser"},
                {"Shift", " ", "Read", "Write", "Cl. Auto", " ", "Undo"},
                {"BTA", " ", "Touch", "Latch", "Group", "Cancel", "Enter"},
                {" ", " ", "Cycle", " ", "OVR", "Click", "Shuffle"}};

        // Indexed by the page number worked out in handleButtonEvent (0 pan/track key, 1 eq, 2 send, 3
        // plugin, 4 instr, 5 track), so six entries are required; updateLeds also walks it in step
        // with sendButtonIds.
        pageTrackIds = new int[]{200, 202, 201, 203, 204, 205};
        // Only the shift key can be locked on this profile.
        lockableIds = new int[]{ViewIds.csf_shift};
    }

    /**
     * Returns true when the key is consumed here. Returns false for ids not listed, for rec with
     * ctl, for bt_locl and bt_locr with shift, and whenever an exception is swallowed.
     */
    @Override
    protected boolean handleButtonEvent(int id, int mode, boolean shift, boolean ctl) {
        try {
            // A release (mode 0) sends nothing. A press sends a two-step pulse, either action 504
            // on and off or action 503 with the mode and then 0, chosen by settings[4].
            if (id == ViewIds.rec || id == ViewIds.tp_rec || id == ViewIds.bt_rec || id == ViewIds.ft3) {//record
                if (id == ViewIds.rec && ctl) return false;
                // When the feature check fails, true is still returned, so the denied press counts
                // as handled.
                if (!checkFeature("Recording", mode)) return true;
                if (mode != 0) {
                    if (ObjectTunnel.settings[4] <= 0) {
                        midiOutput.sendAction(504, 1);
                        midiOutput.sendAction(504, 0);
                    } else {
                        midiOutput.sendAction(503, mode);
                        midiOutput.sendAction(503, 0);
                    }
                }
                return true;
            }

            // With ctl the same command goes out with modifier 419, the same modifier the locate
            // and in/out keys use.
            if (id == 302) {
                if (ctl)
                    midiOutput.sendCommandWithModifier(302, mode, 419);
                else midiOutput.sendSwitch(302, mode);
                return true;
            }

            if (id == 303) {
                if (ctl)
                    midiOutput.sendCommandWithModifier(303, mode, 419);
                else midiOutput.sendSwitch(303, mode);
                return true;
            }

            // Without ctl, mix and fa2 send 421 with shift and otherwise step the mixer view. fa3,
            // or any of the three with ctl, steps the automation mode instead.
            if (id == ViewIds.mix || id == ViewIds.fa2 || id == ViewIds.fa3) {
                if (!ctl && id != ViewIds.fa3) {
                    if (shift) midiOutput.sendCommand(421, mode);
                    else {
                        // cycles through four mixer views on each press
                        if (mode == 1) mixPage++;
                        // mixPage changes only on a press, so the release that follows sends the
                        // same view command with mode 0.
                        if (mixPage > 3) mixPage = 0;
                        midiOutput.sendCommand(mixPage == 1 ? 412 : mixPage == 2 ? 413 : 414, mode);
                    }
                    return true;
                }
                // This check is skipped on the plain mix path above, so only the automation cycle
                // is gated.
                if (!checkFeature("Automation", mode)) return true;
                if (mode == 1) {
                    switchIndex++;
                    // Example: at switchIndex 3 a press wraps to 0 and sends switchIds[0], which
                    // is 423 (off).
                    if (switchIndex > 3) switchIndex = 0;
                }
                // The release reuses the index the press set, so it goes to the same automation
                // command.
                midiOutput.sendCommand(switchIds[switchIndex], mode);
                return true;
            }

            // Each page key maps to a page id through pageTrackIds.
            if (id == ViewIds.page_plugin || id == ViewIds.page_pan || id == ViewIds.page_eq
                    || id == ViewIds.page_send || id == ViewIds.page_instr || id == ViewIds.page_track) {//page keys
                if (mode == 1) {
                    // page_pan and any other id left over fall to index 0, which is page 200.
                    int newPage = id == ViewIds.page_eq ? 1 : id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
                    // The sub-state is recorded on a press before isAllowed runs, so it changes
                    // even when the feature check then refuses the key.
                    controlSurface.setSubState(pageTrackIds[newPage]);
                }
                if (!isAllowed(id, mode)) return true;
                // Takes this branch when a preset is active, or when the requested page is already
                // the current mode and either this is a press or the bank index equals the mode.
                if (presetActive
                        || (controlSurface.getMode() == controlSurface.getSubState() && (mode != 0 || controlSurface.getBankIndex() == controlSurface.getMode()))) {
                    // instr and track keys send 403 or 404 only when a preset is active in device
                    // mode 203; every other case here resends the current page.
                    if (id != ViewIds.page_instr && id != ViewIds.page_track
                            || controlSurface.getMode() != 203
                            || !presetActive)
                        sendPageValue(mode);
                    else midiOutput.sendCommand(id == ViewIds.page_instr ? 403 : 404, mode);

                } else {
                    // Moving to another page clears the last control and value and drops any
                    // focused control, but only on a press.
                    if (mode > 0) {
                        this.lastIndex = 0;
                        this.lastValue = 0;
                        if (focusMode) setFocus(-1);
                    }

                    // A press, or any non-zero sub-state, uses the sub-state; only a release with
                    // sub-state 0 falls back to the current mode.
                    int tmpPage = mode != 0 || controlSurface.getSubState() != 0 ? controlSurface.getSubState() : controlSurface.getMode();
                    midiOutput.sendPage(tmpPage, mode);
                    if (mode > 0) {
                        // On a press, the port configuration resets to bank 0 and the cursor is
                        // cleared with -1.
                        this.controlSurface.applyPortConfig(0, null, null, channelBase);
                        controlSurface.onCursorMoved(-1, 0);
                    }
                }
                return true;
            }
            if (id == ViewIds.tp_locl) {//marker left
                midiOutput.sendCommand(509, mode);
                return true;
            }

            if (id == ViewIds.tp_locr) {//marker right
                midiOutput.sendCommand(510, mode);
                return true;
            }

            // Action 500 is also the id that handleDisplay reports back as the tp_in state.
            if (id == ViewIds.ft1 || id == ViewIds.fa1) {
                midiOutput.sendAction(500, mode);
                return true;
            }

            if (id == ViewIds.fa4 || id == ViewIds.ft5) {
                midiOutput.sendAction(501, mode);
                return true;
            }

            // In/out use commands 500 and 501 with modifier 419, not the plain actions that ft1
            // and fa4 send.
            if (id == ViewIds.tp_in) {
                midiOutput.sendCommandWithModifier(500, mode, 419);
                return true;
            }

            if (id == ViewIds.tp_out) {
                midiOutput.sendCommandWithModifier(501, mode, 419);
                return true;
            }

            // With ctl, this key sends 421, the same command the mix key sends with shift.
            if (id == ViewIds.tp_bta) {
                if (!ctl) midiOutput.sendCommand(511, mode);
                else midiOutput.sendCommand(421, mode);
                return true;
            }

            if (id == ViewIds.tp_win) {//window
                if (mode == 1) mixPage++;
                if (mixPage > 3) mixPage = 0;
                midiOutput.sendCommand(mixPage == 1 ? 412 : mixPage == 2 ? 413 : 414, mode);
                return true;
            }

            if (id == ViewIds.tp_scrub) {//scrub
                midiOutput.sendCommand(419, mode);
                return true;
            }

            // Plain press sends in (500 with 419), ctl alone sends marker left (509), and any
            // shift leaves the key unhandled.
            if (id == ViewIds.bt_locl) {
                if (!ctl && !shift) {
                    midiOutput.sendCommandWithModifier(500, mode, 419);
                    return true;
                } else if (ctl && !shift) {
                    midiOutput.sendCommand(509, mode);
                    return true;
                }
                return false;
            }

            // With shift, this falls through to the final return false, the same as bt_locl.
            if (id == ViewIds.bt_locr) {
                if (!ctl && !shift) {
                    midiOutput.sendCommandWithModifier(501, mode, 419);
                    return true;
                } else if (ctl && !shift) {
                    midiOutput.sendCommand(510, mode);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Also reached after any exception, because the catch is empty.
        return false;
    }

    /**
     * Plugin keys are gated by the "Editor" check and automation keys by the "Automation" check;
     * every other id is allowed.
     */
    @Override
    protected boolean isAllowed(int id, int mode) {
        return (id == ViewIds.csf_plugin || id == ViewIds.page_plugin) ? controlSurface.checkFreeVersion("Editor", mode)
                : (id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_trim
                || id == ViewIds.csf_touch || id == ViewIds.csf_latch) ? controlSurface.checkFreeVersion("Automation", mode) : true;
    }

    /**
     * data[0] is a page id and data[1] its state. A state of exactly 1 shows the lit image, and
     * any positive state also sets the mode and the page name. Returns true for every page id,
     * unknown ones included, unless surfaceMode is 8 or an exception occurs.
     */
    @Override
    protected boolean handleSelect(int[] data, boolean shift, boolean ctl) {
        try {
            // Mode 8 leaves select feedback to other handlers.
            if (surfaceMode == 8) return false;
            switch (data[0]) {
                case 200:
                    controlSurface.handleKey(ViewIds.page_pan, data[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, data[1]);
                    if (data[1] > 0) {
                        controlSurface.setMode(200);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Track");
                    }
                    break;
                case 201:
                    controlSurface.handleKey(ViewIds.page_send, data[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, data[1]);
                    if (data[1] > 0) {
                        controlSurface.setMode(201);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
                    }
                    break;
                case 202:
                    // Page 202 is shown on the page_eq key with the pan images, the same pairing
                    // sendPageInit uses.
                    controlSurface.handleKey(ViewIds.page_eq, data[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, data[1]);
                    if (data[1] > 0) {
                        controlSurface.setMode(202);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
                    }
                    break;
                case 203:
                    controlSurface.handleKey(ViewIds.page_plugin, data[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, data[1]);
                    if (data[1] > 0) {
                        controlSurface.setMode(203);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Device");
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only works while the sub-activity is in mode 1. Ids 500, 501 and 511 set or clear bits 1, 2
     * and 4 of transportFlags and restyle tp_in, tp_out and tp_bta.
     */
    @Override
    boolean handleDisplay(int[] data, boolean shift, boolean ctl) {
        if (midiSubActivity != null && midiSubActivity.mode == 1) {
            if (data[0] == 500) {
                if (data[1] > 0) transportFlags |= 1;
                else transportFlags &= ~1;
                midiSubActivity.styleButton(ViewIds.tp_in, -1, data[1]);
                return true;
            } else if (data[0] == 501) {
                if (data[1] > 0) transportFlags |= 2;
                else transportFlags &= ~2;
                midiSubActivity.styleButton(ViewIds.tp_out, -1, data[1]);
                return true;
            } else if (data[0] == 511) {
                if (data[1] > 0) transportFlags |= 4;
                else transportFlags &= ~4;
                // The bta flag bit is kept up to date even when the sub-activity can't take the
                // restyle.
                if (!midiSubActivity.canHandle(0)) return true;
                midiSubActivity.styleButton(ViewIds.tp_bta, -1, data[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 2 and 256 count as modifiers here; other ids go to the base rule.
     */
    @Override
    boolean isModifierKey(int id) {
        return id == 2 ? true
                : id == 256 ? true : super.isModifierKey(id);
    }

    /**
     * After the base initialisation, page 0 resets the four page keys to their unlit images.
     */
    @Override
    protected void sendPageInit(int which) {
        try {
            super.sendPageInit(which);
            if (which == 0) {
                controlSurface.handleKey(ViewIds.page_pan, DrawableIds.track_0, -1);
                controlSurface.handleKey(ViewIds.page_eq, DrawableIds.pan_0, -1);
                controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_0, -1);
                controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_0, -1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each option sends a press-and-release pulse: 0 sends 430, 1 sends 430 with modifier 419, 2
     * sends 432 and 3 sends 431. True is returned for any id, unknown ones included.
     */
    @Override
    protected boolean runSaveOption(int id) {
        switch (id) {
            case 0:
                try {
                    midiOutput.sendCommand(430, 1);
                    midiOutput.sendCommand(430, 0);
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    midiOutput.sendCommandWithModifier(430, 1, 419);
                    midiOutput.sendCommandWithModifier(430, 0, 419);

                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    midiOutput.sendCommand(432, 1);
                    midiOutput.sendCommand(432, 0);
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    midiOutput.sendCommand(431, 1);
                    midiOutput.sendCommand(431, 0);
                } catch (Exception e) {
                }
                break;
        }
        return true;
    }

    /**
     * Returns false when the DAW never answers or an exception occurs; otherwise it selects page
     * 202 and then 200, pulses switch 311, runs sendInitPulse and selects channel 0.
     */
    @Override
    protected boolean startSync() {
        try {
            int count = 0;
            boolean non = false;
            // ping the DAW until it answers, giving up after 30 tries
            while (!ObjectTunnel.connected) {
                // The first handshake argument alternates between 1 and 0 on each try. The loop
                // stops once count passes 30, which is 31 tries 500 ms apart, about 15.5 seconds.
                midiOutput.sendHandshake(non ? 1 : 0, 8, 1);
                midiOutput.sendHandshake(non ? 1 : 0, 8, 0);
                non = !non;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                count++;
                if (count > 30) break;
            }
            if (count > 30) {
                this.controlSurface.showMessage("alertDialog_" + "No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }

            // Page 202 goes first and 200 last, so the track page is left current. The short
            // sleeps space the press and release messages apart.
            midiOutput.sendPage(202, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            midiOutput.sendPage(202, 0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            midiOutput.sendPage(200, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            midiOutput.sendPage(200, 0);
            midiOutput.sendSwitch(311, 1);
            midiOutput.sendSwitch(311, 0);

            sendInitPulse(-1);

            sendButton(0, false);

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Does nothing without an output and returns true early in surfaceMode 2. Otherwise it sends
     * two pulses of switch 310, the bank-down switch of handleRange, 100 ms apart, and marks the
     * profile modified.
     */
    protected boolean sendInitPulse(int which) {
        if (midiOutput == null) return false;
        if (surfaceMode == 2) return true;

        for (int i = 0; i < 2; i++) {
            this.modified = true;
            midiOutput.sendSwitch(310, 1);
            midiOutput.sendSwitch(310, 0);
            try {
                Thread.currentThread().sleep(100);
            } catch (java.lang.InterruptedException e) {
            }
        }
        return true;
    }

    /**
     * Resends the current mode as a page with the given press or release state; errors are
     * swallowed and true is always returned.
     */
    protected boolean sendPageValue(int mode) {
        try {
            midiOutput.sendPage(controlSurface.getMode(), mode);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Rounds channelBase down to a multiple of four, for example 6 becomes 4. In device mode 203
     * the bank is always 0.
     */
    @Override
    int getBank() {
        return controlSurface.getMode() != 203 ? channelBase / 4 * 4 : 0;
    }

    /**
     * type -1 sends bank switches 310 and 311, 0 steps the channel, 1 sends switches 312 and 313,
     * and 2 sends 300 and 301. data is 1 on a press and 0 on a release.
     */
    @Override
    protected boolean handleRange(int type, int direction, int data) {
        try {
            // On pages 204 and 205 a press of type -1, 0 or 1 first resends the current page and
            // waits 20 ms when pendingFlush is set.
            if (data == 1 && type <= 1 && (controlSurface.getMode() == 204 || controlSurface.getMode() == 205)
                    && pendingFlush) {
                sendPageValue(1);
                sendPageValue(0);
                try {
                    java.lang.Thread.currentThread().sleep(20);
                } catch (java.lang.InterruptedException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        switch (type) {
            case -1:
                try {
                    midiOutput.sendSwitch(direction < 0 ? 310 : 311, data);
                    // On a release, the current channel is recorded as lastTouched if none is
                    // stored.
                    if (data == 0 && lastTouched < 0) lastTouched = channelBase;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    // Inside 0 to 7 the channel moves on release, for example channelBase 3 with
                    // direction -1 selects 2. At an edge, a press instead triggers a bank move.
                    if ((direction < 0 && channelBase > 0) || (direction > 0 && channelBase < 7)) {
                        if (data == 0) sendButton(channelBase + direction, false);
                    } else {
                        if (data == 1) {
                            // A pending lastTouched blocks the edge bank move and leaves the event
                            // unhandled.
                            if (lastTouched >= 0) return false;
                            // Example: at channel 7 moving up, lastTouched becomes 0, so the next
                            // bank starts at its first strip.
                            lastTouched = channelBase == 7 ? 0 : 7;
                            // These recursive type -1 calls pass through the pendingFlush step
                            // again.
                            handleRange(-1, direction, 1);
                            handleRange(-1, direction, 0);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    if (data > 0) {
                        this.lastValue = 0;
                        this.lastIndex = 0;
                        // A press outside page 202 first sends page 202 with state -1.
                        if (controlSurface.getMode() != 202) {
                            midiOutput.sendPage(202, -1);
                        }
                    }
                    midiOutput.sendSwitch(direction < 0 ? 312 : 313, data);
                    // On release the name of the strip under channelBase is shown, and after 30 ms
                    // that channel is selected again.
                    if (data == 0) {
                        String tmp = controlSurface.getLabelRow(0)[channelBase];
                        try {
                            controlSurface.showDisplayText(ViewIds.trackNameDisplay, tmp);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        try {
                            Thread.currentThread().sleep(30);
                        } catch (Exception ex2) {
                        }
                        sendButton(channelBase, false);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    midiOutput.sendSwitch((direction < 0 ? 300 : 301), data);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    /**
     * Handles marker, bta and automation-mode feedback. Returns false when nothing here applies or
     * surfaceMode is 8.
     */
    @Override
    protected boolean handleSysex(int[] data, boolean shift, boolean ctl) {
        try {
            if (surfaceMode == 8) return false;

            if (data[0] == 509) {
                if (midiSubActivity != null && midiSubActivity.mode == 1) {
                    midiSubActivity.styleButton(ViewIds.tp_locl, -1, data[1]);
                    return true;
                }
                return false;
            } else if (data[0] == 510) {
                if (midiSubActivity != null && midiSubActivity.mode == 1) {
                    midiSubActivity.styleButton(ViewIds.tp_locr, -1, data[1]);
                    return true;
                }
                return false;
            } else if (data[0] == 511) {
                if (midiSubActivity != null && midiSubActivity.mode == 1) {
                    if (data[1] > 0) transportFlags |= 4;
                    else transportFlags &= ~4;
                    // Unlike handleDisplay, the restyle is skipped here when canHandle(0) is true.
                    if (midiSubActivity.canHandle(0)) return true;
                    midiSubActivity.styleButton(ViewIds.tp_bta, -1, data[1]);
                    return true;
                }
                return false;
            } else if (data[0] == 423) {
                // A release keeps the current switchIndex but still redraws. In surfaceMode 0 the
                // mix key updates only with ctl; other modes update fa3 on the button panel, and
                // only on a press.
                if (data[1] > 0) switchIndex = 0;
                if (surfaceMode == 0) {
                    if (!ctl) return false;
                    controlSurface.handleKey(ViewIds.mix, switchImages[switchIndex], controlSurface.getSkinColor(switchStyles[switchIndex]));
                } else {
                    if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null) {
                        if (data[1] > 0) {
                            midiSubActivity.getButtonPanel().setButton(ViewIds.fa3, controlSurface.getSkinColor(switchStyles[switchIndex]), switchImages[switchIndex]);
                        }
                    }
                }
                return true;
            } else if (data[0] == 424) {
                if (data[1] > 0) switchIndex = 1;
                if (surfaceMode == 0) {
                    if (!ctl) return false;
                    controlSurface.handleKey(ViewIds.mix, switchImages[switchIndex], controlSurface.getSkinColor(switchStyles[switchIndex]));
                } else {
                    if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null) {
                        if (data[1] > 0)
                            midiSubActivity.getButtonPanel().setButton(ViewIds.fa3, controlSurface.getSkinColor(switchStyles[switchIndex]), switchImages[switchIndex]);
                    }
                }
                return true;
            } else if (data[0] == 426) {
                if (data[1] > 0) switchIndex = 2;
                if (surfaceMode == 0) {
                    if (!ctl) return false;
                    controlSurface.handleKey(ViewIds.mix, switchImages[switchIndex], controlSurface.getSkinColor(switchStyles[switchIndex]));
                } else {
                    if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null) {
                        if (data[1] > 0)
                            midiSubActivity.getButtonPanel().setButton(ViewIds.fa3, controlSurface.getSkinColor(switchStyles[switchIndex]), switchImages[switchIndex]);
                    }
                }
                return true;
            } else if (data[0] == 427) {
                if (data[1] > 0) switchIndex = 3;
                if (surfaceMode == 0) {
                    if (!ctl) return false;
                    controlSurface.handleKey(ViewIds.mix, switchImages[switchIndex], controlSurface.getSkinColor(switchStyles[switchIndex]));

                } else {
                    if (midiSubActivity != null && midiSubActivity.getButtonPanel() != null) {
                        if (data[1] > 0)
                            midiSubActivity.getButtonPanel().setButton(ViewIds.fa3, controlSurface.getSkinColor(switchStyles[switchIndex]), switchImages[switchIndex]);
                    }
                }
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * which 0 draws the mix key as flashing or idle, which 1 shows the current automation mode,
     * and which 2 lights the page key whose id matches the mode. pageViewIds must have at least as
     * many entries as pageTrackIds.
     */
    @Override
    protected void onStateChange(int which, boolean flash) {
        try {
            if (which == 0) {
                controlSurface.handleKey(ViewIds.mix, flash ? DrawableIds.m_back_to : DrawableIds.mix_0, controlSurface.getSkinColor(8));
            } else if (which == 1) {
                controlSurface.handleKey(ViewIds.mix, switchImages[switchIndex], controlSurface.getSkinColor(switchStyles[switchIndex]));
            } else if (which == 2) {
                for (int i = 0; i < pageTrackIds.length; i++) {
                    if (controlSurface.getMode() == pageTrackIds[i]) {
                        controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
                    } else {
                        controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bit 8 of data[1] together with a positive data[2] sets the current channel from data[0].
     * Returns false in every case.
     */
    @Override
    protected boolean acceptsMessage(int[] data, boolean shift, boolean ctl) {
        if ((data[1] & 8) != 0 && data[2] > 0) {
            channelBase = data[0];
        }
        return false;
    }

    /**
     * which 0 carries track names, 1 carries values in 7-character slots per strip, and 2 carries
     * assignment text. An exception, such as a slot past the end of the text, makes it return
     * false.
     */
    @Override
    protected boolean handleTextInput(int which, String text) {
        try {
            if (which == 0) {
                controlSurface.setLabels(0, text, -1);
                controlSurface.showDisplayText(ViewIds.trackNameDisplay,
                        controlSurface.getLabelRow(0)[channelBase].trim());

                // In focus mode the bank is focusedControl rounded down to a multiple of four, for
                // example 6 becomes 4; otherwise it is getBank().
                controlSurface.applyPortConfig(this.focusMode ? focusedControl / 4 * 4 : getBank(), null, controlSurface.getLabelRow(0), channelBase);

                if (lastTouched != -1) {
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[lastTouched]);
                    sendButton(this.lastTouched, false);
                }

                // Recomputed on every track-name update. Without a colon, indexOf gives -1, so the
                // substring starts at 0 and the whole text follows "Pr.:".
                presetActive = text.toLowerCase().indexOf("preset") != -1;
                if (presetActive) {
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay, "Pr.:" + text.substring(text.indexOf(":") + 1).trim());
                }
                if (text.toLowerCase().indexOf("exit bitwig studio") != -1) {
                    controlSurface.onResumeHook();
                }
                return true;
            } else if (which == 1) {
                controlSurface.setLabels(2, text, -1);
                if (controlSurface.getLastSelected() != -1) {
                    // Example: strip 2 shows characters 14 to 20 of the value row.
                    int start = (this.focusMode ? focusedControl : controlSurface.getLastSelected()) * 7;
                    controlSurface.showDisplayText(ViewIds.valueDisplay,
                            text.substring(start, start + 7));
                }
                return true;
            } else if (which == 2) {
                assignmentText = text;
                controlSurface.showDisplayText(ViewIds.assignmentDisplay, assignmentText);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Fixed labels for the four menu entries.
     */
    @Override
    protected CharSequence[] getMenuItems() {
        return new CharSequence[]{"Undo", "Redo", "Enter", "Cancel"};
    }

    /**
     * No page ids are reported as supported by this profile.
     */
    @Override
    protected boolean supportsPage(int id) {
        return false;
    }
}
