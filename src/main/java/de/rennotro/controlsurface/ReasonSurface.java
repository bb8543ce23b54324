/*
 * Adapts the generic DAW profile to one remote protocol, translating surface button, range and
 * page events into numbered MIDI commands and applying the DAW's feedback and text lines back onto
 * the surface. Text from the DAW drives most state: the selected device name sets `trackName` and
 * `trackIsMixerLike`, which change how mute, solo, arm and page feedback behave, while
 * `needsParamRefresh` arms a one-shot copy of the next long parameter line into the encoder
 * labels. Page buttons map through `pageIds` both when a page is requested and when the DAW
 * confirms it. `startSync` must succeed before normal use: it pings the DAW, asks for the current
 * device and finally selects page 202.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Control surface profile for Propellerhead Reason.
 */

class ReasonSurface extends DawProfile {
    /**
     * Channel label text from the DAW, cut at the first "." before parsing, so "C12.foo" is stored
     * as "C12".
     */
    String channelLabel = "";
    /**
     * `pageCount` equals the number of entries in `pageIds`.
     */
    int defaultPage, pageCount;
    /**
     * Name of the device selected in the DAW, without the 6-character prefix of the incoming line.
     * Several branches test it for "Mixer", "Transport" or drum-device names.
     */
    private String trackName = "";
    /**
     * Track whether the DAW reports the EQ and pan modes as on; together they decide
     * `ObjectTunnel.controlMode` in `handleSysex`.
     */
    private boolean eqActive, panActive;
    /** true when the selected track is a mixer or drum device. */
    private boolean trackIsMixerLike;
    /**
     * Eight labels, one per encoder, shown instead of the device's own parameter names when a
     * "Mixer" device's channel is selected in `acceptsMessage`.
     */
    private String[] sendLabels = {"Send 1", "Send 2", "Send 3", "Send 4", "EQ on", "Treble", "Bass", "Pan"};
    /**
     * Set when the encoder labels are stale; `handleTextInput` clears it after copying the next
     * parameter line of 50 or more trimmed characters that does not contain the track name.
     */
    private boolean needsParamRefresh;

    /**
     * Sets up the profile identity, six pages, the start page and two label/group tables whose
     * rows must match in length. It touches `controlSurface` and `ObjectTunnel`, so both must be
     * usable before construction.
     */
    ReasonSurface(DawcDevice app, ControlSurface surface) {
        super(app, surface);

        profileName = "Reason";
        dawType = 6;
        defaultPage = 2;
        pageCount = 6;
        // Index is the page slot used by the page buttons and `onStateChange`: index 0 is 202
        // (pan), 1 is 200 (page_eq button), 2 is 201 (send), 3 is 203 (plugin), 4 is 204 (instr)
        // and 5 is 205 (page_track button).
        pageIds = new int[]{202, 200, 201, 203, 204, 205};

        // Both the current and the pending page start at 200, which is `pageIds[1]`, so a release
        // before any press resolves to a real page.
        controlSurface.setPage(200);
        controlSurface.setPendingPage(200);

        ObjectTunnel.controlMode = 1;

        // Eight rows of control captions; blank " " entries keep a position in a row without
        // showing text.
        controlLabels = new String[][]{
                {" ", "Dev.Param", "Flip", "Normal"},
                {"Send 1", "Send 2", "Pan", "Aux Ret", "Treble", "Bass"},
                {"Pat.1", "Pat.2", "Pat.3", "Pat.4", "Pat.5", "Pat.6", "Pat.7", "Pat.8"},
                {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
                {"Bank A",
                        "Bank B", "Bank C", "Bank D",
                        "Run", " ", "L_ Patch", "Patch _R"},
                {
                        " ", " ", "Auto Res", " ",
                        "Undo", "Mute def", "Solo def"},
                {" ", " ", " ", " ",
                        "Redo", "Tr.Mute", "Tr.Solo"},
                {"L_ Loc", "Loc _R", "Song Pos", "L_ Pos",
                        "Pos _R", "Loop", "Click"}
        };

        // Each row holds one value per entry in the same row of `controlLabels`, with lengths 4,
        // 6, 8, 4, 8, 7, 7 and 7. A label added or removed there needs a matching entry here.
        controlGroups = new int[][]{
                {0, 1, 1, 1},
                {0, 0, 0, 0, 0, 0},
                {2, 2, 2, 2, 2, 2, 2, 2},
                {0, 0, 0, 0},
                {2, 2, 2, 2,
                        1, 0, 2, 2},
                {
                        0, 0, 1, 0,
                        2, 1, 1},
                {0, 0, 0, 0,
                        2, 1, 1},
                {1, 1, 0, 0,
                        0, 2, 2}
        };
    }

    @Override
    boolean isModifierKey(int key) {
        // Key 8 is never a modifier here and key 256 always is; every other key follows the base
        // profile.
        switch (key) {
            case 8:
                return false;
            case 256:
                return true;
            default:
                return super.isModifierKey(key);
        }

    }

    @Override
    protected boolean handleSysex(int[] cmd, boolean cshift, boolean toggleOn) {
        try {
            // Surface mode 8 leaves all feedback to other handlers.
            if (surfaceMode == 8) { return false; }
            switch (cmd[0]) {
                case 429:
                case 431:
                    // On mixer or drum devices, mute feedback is only applied when `toggleOn` is
                    // set; otherwise false passes it on to other handlers.
                    if (trackIsMixerLike && !toggleOn) {return false;}
                    controlSurface.updateButton(ViewIds.mute, cmd[1] == 1 ? DrawableIds.mute_1 : DrawableIds.mute_0, cmd[1]);
                    return true;

                case 430:
                case 432:
                    if (trackIsMixerLike && !toggleOn) {return false;}
                    controlSurface.updateButton(ViewIds.solo, cmd[1] == 1 ? DrawableIds.solo_1 : DrawableIds.solo_0, cmd[1]);
                    return true;

                // Falls through on purpose: 400 records whether the surface is active (value 0
                // means active) and then, like 304, is consumed.
                case 400:
                    active = cmd[1] == 0;
                case 304:
                    return true;

                // EQ and pan share one control mode. When both are off the mode becomes -1, and
                // the flag that was just turned on sets it to 0. Turning one off while the other
                // stays on leaves the mode unchanged.
                case 435:
                    eqActive = cmd[1] > 0;
                    if (!eqActive && !panActive) {
                        ObjectTunnel.controlMode = -1;
                    } else if (eqActive) {
                        ObjectTunnel.controlMode = 0;
                    }
                    return true;

                case 436:
                    panActive = cmd[1] > 0;
                    if (!eqActive && !panActive) {
                        ObjectTunnel.controlMode = -1;
                    } else if (panActive) {
                        ObjectTunnel.controlMode = 0;
                    }
                    return true;

                // Loop state reaches a different widget per mode: the arm button in mode 0 (only
                // with `toggleOn`), the loop transport button in mode 1, and toolbar item ft4 in
                // modes 3 and 4, where state colour 9 means on and 8 means off. It is consumed in
                // all modes.
                case 510:
                    if (surfaceMode == 0 && toggleOn) {
                        controlSurface.updateButton(ViewIds.arm, cmd[1] == 1 ? DrawableIds.loop_1 : DrawableIds.loop_0, cmd[1]);
                    } else if (surfaceMode == 1) {
                        midiSubActivity.setButtonState(ViewIds.tp_loop, -1, cmd[1]);
                    } else if (surfaceMode == 3 || surfaceMode == 4) {
                        if (midiSubActivity.getToolbar() != null) {
                            midiSubActivity.getToolbar().setItem(ViewIds.ft4, controlSurface.getStateColor(cmd[1] > 0 ? 9 : 8), cmd[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0);
                        }
                    }
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {}

        // Reached for unknown commands and for any exception, such as a `cmd` too short to hold a
        // value, which is swallowed.
        return false;
    }

    @Override
    protected boolean acceptsMessage(int[] cmd, boolean cshift, boolean toggleOn) {
        // In mode 0, a message whose second value has bit 8 set and whose third value is positive
        // marks a channel selection. For example, {3, 9, 127} sets `channelBase` to 3. A "Mixer"
        // device then shows `sendLabels` until fresh parameter text arrives.
        if (surfaceMode == 0 && (cmd[1] & 8) != 0 && cmd[2] > 0) {
            channelBase = cmd[0];
            selectedIndex = -1;
            if (trackName.indexOf("Mixer") != -1) {
                controlSurface.setEncoderLabels(sendLabels);
                needsParamRefresh = true;
            }
        }
        // Always false, so the message still goes through normal handling after this bookkeeping.
        return false;
    }

    @Override
    protected boolean handleButtonEvent(int item, int pressVal, boolean alt, boolean handled) {
        try {
            switch (item) {
                /* ------------------------------------------	 PLAYBACK CONTROLS	-------------------------------------------------*/
                case 302:
                // 302 and 303 are only acted on when no other handler took them. With alt they
                // send 418 and 417. Otherwise any active control is cleared and false lets default
                // handling run.
                case 303:
                    if (handled) {return false;}
                    if (alt) {
                        midiOutput.sendControl(item == 302 ? 418 : 417, pressVal);
                        return true;
                    }
                    if (controlSurface.getActiveControl() != -1) {
                        controlSurface.setActiveControl(-1);
                    }
                    break;

                /* ------------------------------------------	 MIX POINTS	-------------------------------------------------*/
                case ViewIds.solo:
                    // On mixer or drum devices, solo is left to another handler unless it was
                    // already handled.
                    if (trackIsMixerLike && !handled) {
                        return false;
                    }
                    // The plain press sends 432 and the alt press 430, the same numbers
                    // `handleSysex` accepts as solo feedback; mute below uses 431 and 429 in the
                    // same way.
                    if (!alt) {midiOutput.sendControl(432, pressVal);} else

                    {midiOutput.sendControl(430, pressVal);}
                    return true;

                case ViewIds.mute:
                    if (trackIsMixerLike && !handled) {
                        return false;
                    }
                    if (!alt) {midiOutput.sendControl(431, pressVal);} else

                    {midiOutput.sendControl(429, pressVal);}
                    return true;

                case ViewIds.arm:
                case ViewIds.tp_loop:
                case ViewIds.ft4:
                    // An unhandled arm press sends the channel's indexed arm message (8) only with
                    // alt and otherwise returns false. Every other path here sends loop command
                    // 510, whose feedback `handleSysex` shows.
                    if (item == ViewIds.arm && !handled) {
                        if (item != ViewIds.arm || !alt) {return false;}
                        midiOutput.sendIndexed(channelBase, 8, pressVal);
                    } else {midiOutput.sendControl(510, pressVal);}
                    return true;

                case ViewIds.mix:
                    // Sent for the selected channel only, using `channelBase` as last set by
                    // selection feedback.
                    midiOutput.sendIndexed(channelBase, 415, pressVal);
                    return true;

                /* ------------------------------------------	 PAGE SELECTION	-------------------------------------------------*/
                case ViewIds.page_plugin:
                case ViewIds.page_instr:
                case ViewIds.page_send:
                case ViewIds.page_track:
                case ViewIds.page_eq:
                case ViewIds.page_pan:
                    // Pan and EQ pages are always reachable, while the other four also need the
                    // "Editor" feature. The event is consumed either way, so a denied page press
                    // does nothing.
                    if (item == ViewIds.page_pan || item == ViewIds.page_eq || checkFeature("Editor", pressVal)) {
                        int pageIndex = -1;
                        // Only a press picks a new pending page. For example, page_send maps to
                        // slot 2, giving page 201.
                        if (pressVal == 1) {
                            switch (item) {
                                case ViewIds.page_eq:
                                    pageIndex = 1;
                                    break;

                                case ViewIds.page_send:
                                    pageIndex = 2;
                                    break;

                                case ViewIds.page_plugin:
                                    pageIndex = 3;
                                    break;

                                case ViewIds.page_instr:
                                    pageIndex = 4;
                                    break;

                                case ViewIds.page_track:
                                    pageIndex = 5;
                                    break;

                                case ViewIds.page_pan:
                                    pageIndex = 0;
                                    break;
                            }
                            controlSurface.setPendingPage(pageIds[pageIndex]);
                        }
                        // `pageIndex` now holds a page id, not a slot. A release with no pending
                        // page (0) repeats the current page, and anything else uses the pending
                        // one, so press and release of page_send both send 201.
                        pageIndex = pressVal == 0 && controlSurface.getPendingPage() == 0 ? controlSurface.getPage() : controlSurface.getPendingPage();
                        midiOutput.sendPageCommand(pageIndex, pressVal);
                    }
                    return true;

                /* ------------------------------------------	 TIME POSITION	-------------------------------------------------*/
                case ViewIds.tp_locl:
                case ViewIds.fa1:
                case ViewIds.ft1:
                case ViewIds.tp_locr:
                case ViewIds.fa4:
                case ViewIds.ft5:
                    // Left locator, fa1 and ft1 send 506, and the other three send 507, with press
                    // and release passed through.
                    midiOutput.sendControl(item == ViewIds.tp_locl || item == ViewIds.fa1 || item == ViewIds.ft1 ? 506 : 507, pressVal);
                    return true;

                case ViewIds.tp_in:
                    if (pressVal == 1) {
                        midiOutput.sendControl(508, pressVal);
                    } else {
                        midiOutput.sendControl(508, pressVal);
                        // On release, after 508 is sent, a full press/release of 505 follows;
                        // `handleDisplay` consumes the 505 echo. tp_out below does the same after
                        // 509.
                        midiOutput.sendControl(505, 1);
                        midiOutput.sendControl(505, 0);
                    }
                    return true;

                case ViewIds.tp_out:
                    if (pressVal == 1) {
                        midiOutput.sendControl(509, pressVal);
                    } else {
                        midiOutput.sendControl(509, pressVal);
                        midiOutput.sendControl(505, 1);
                        midiOutput.sendControl(505, 0);
                    }
                    return true;

                case ViewIds.fa3:
                    midiOutput.sendMode(504, pressVal);
                    return true;

                case ViewIds.bt_locr:
                case ViewIds.bt_locl:
                    // With alt, the locator buttons are left to other handlers.
                    if (alt) {return false;}
                    midiOutput.sendControl(item == ViewIds.bt_locl ? 506 : 507, pressVal);
                    return true;

                case ViewIds.tp_bta:
                    midiOutput.sendControl(511, pressVal);
                    return true;

                case ViewIds.tp_win:
                    // 423 is sent only if no one else handled the key, but the event is consumed
                    // in both cases.
                    if (!handled) {
                        midiOutput.sendControl(423, pressVal);
                    }
                    return true;

                // Consumed without sending anything.
                case ViewIds.tp_scrub:
                    return true;

                case ViewIds.mb4:
                    // Only reacts while `active` is set (from command 400). The release is
                    // swallowed, and the press asks `setFocus(-1)` to send 400.
                    if (!active) {
                        return false;
                    }
                    if (pressVal == 0) {return true;}
                    setFocus(-1);
                    return true;

                default:
                    break;
            }
        } catch (Exception e) {}
        return false;
    }

    @Override
    protected boolean handleRange(int navigation, int direction, int pressVal) {
        // Navigation -1 steps the fader bank, 0 moves the channel within the bank of eight, and 1
        // steps pages. Any other value is consumed.
        switch (navigation) {
            /* ------------------------------------------	 CHANNEL NAVIGATION	-------------------------------------------------*/
            case -1: //channel fader
                // A negative direction sends 310 and zero or positive sends 311. A release resets
                // a negative `lastTouched` to 0.
                try {
                    midiOutput.sendCommand(direction < 0 ? 310 : 311, pressVal);
                    if (pressVal == 0 && lastTouched < 0) {
                        lastTouched = 0;
                    }
                    return true;
                } catch (Exception e) {return false;}

            case 0: //channel bank
                try {
                    // Inside channels 0–7 only the release moves the selection. For example,
                    // `channelBase` 3 with direction +1 selects 4 on release.
                    if (direction < 0 && channelBase > 0 || direction > 0 && channelBase < 7) {
                        if (pressVal == 0) {
                            controlSurface.selectChannel(channelBase + direction, false);
                        }
                        return true;
                    }
                    // At an edge (or with direction 0) the press instead steps the whole fader
                    // bank, with a press and a release through navigation -1. `lastTouched` first
                    // becomes 0 when leaving channel 7 and 7 otherwise, so the new bank starts at
                    // the opposite end.
                    if (pressVal == 1) {
                        lastTouched = channelBase == 7 ? 0 : 7;
                        handleRange(-1, direction, 1);
                        handleRange(-1, direction, 0);
                    }
                    return true;
                } catch (Exception e) {return false;}

            case 1: //page
                try {
                    // A negative direction sends 312 and any other direction 313.
                    midiOutput.sendCommand(direction < 0 ? 312 : 313, pressVal);
                    return true;
                } catch (Exception e) {}
                return false;

            default:
                // Unknown navigation types are swallowed.
                return true;
        }
    }

    /** Shows page selector button feedback according to displayed pane */
    @Override
    protected boolean handleSelect(int[] pageData, boolean modifier, boolean enable) {
        try {
            if (surfaceMode == 8) { return false; }
            // `pageData[0]` is the page id and `pageData[1]` its state. Ids map to buttons as in
            // `pageIds`, except that 200 lights page_eq with the track drawable and 205 lights
            // page_track with the EQ drawable.
            switch (pageData[0]) {
                case 203:
                    controlSurface.updateButton(ViewIds.page_plugin, pageData[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        // Only a page being switched on updates the current page. For a "Mixer"
                        // device it also names that page in the parameter display.
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Returns");
                        }
                    }
                    break;
                case 204:
                    controlSurface.updateButton(ViewIds.page_instr, pageData[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Treble");
                        }
                    }
                    break;
                case 201:
                    controlSurface.updateButton(ViewIds.page_send, pageData[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Aux 2");
                        }
                    }
                    break;
                case 205:
                    controlSurface.updateButton(ViewIds.page_track, pageData[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Bass");
                        }
                    }
                    break;
                case 200:
                    controlSurface.updateButton(ViewIds.page_eq, pageData[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Aux 1");
                        }
                    }
                    break;
                case 202:
                    controlSurface.updateButton(ViewIds.page_pan, pageData[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, pageData[1]);
                    if (pageData[1] > 0) {
                        controlSurface.setPage(pageData[0]);
                        if (trackName.indexOf("Mixer") != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "Pan");
                        }
                    }
                    break;
            }
            // Unknown page ids are still reported as handled.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void sendPageInit(int channel) {
        try {
            // After the base init, channel 0 also resets the page_eq and page_track buttons with
            // the value -1 and their off drawables.
            super.sendPageInit(channel);
            if (channel == 0) {
                controlSurface.updateButton(ViewIds.page_eq, DrawableIds.track_0, -1);
                controlSurface.updateButton(ViewIds.page_track, DrawableIds.eq_0, -1);
            }
        } catch (Exception e) {}
    }

    @Override
    protected boolean runSaveOption(int fn) {
        try {
            // Each save option is a press/release pulse: 0 sends 425 and 1 sends 428. Other values
            // send nothing, but true is returned anyway.
            switch (fn) {
                case 0:
                    midiOutput.sendControl(425, 1);
                    midiOutput.sendControl(425, 0);
                    break;
                case 1:
                    midiOutput.sendControl(428, 1);
                    midiOutput.sendControl(428, 0);
            }
        } catch (Exception e) {}
        return true;
    }

    @Override
    protected boolean isEnabledKey(int item) {
        // Only the three timecode views are enabled keys.
        return (item == ViewIds.timecode || item == ViewIds.tp_timecode || item == ViewIds.bt_tc);
    }

    /**
     * Updates button visuals according to feedback received from the DAW.
     */
    @Override
    boolean handleDisplay(int[] cmd, boolean cshift, boolean toggleOn) {
        if (surfaceMode == 8) { return false; }
        // 505 is the echo of the pulse sent after the in and out buttons and is consumed silently.
        // 511 only updates the button colour in mode 1.
        if (cmd[0] == 505) {
            return true;
        } else if (cmd[0] == 511 && surfaceMode == 1) {
            midiSubActivity.setButtonState(ViewIds.tp_bta, -1, controlSurface.getResources().getColor(cmd[1] == 1 ? ColorIds.button_highlight : ColorIds.button_bg));
            return true;
        }
        return false;
    }

    @Override
    protected boolean isAllowed(int item, int val) {
        // Each feature-gated view asks `isFeatureAvailable` with the incoming value; any view not
        // listed is allowed.
        switch (item) {
            case ViewIds.csf_plugin:
            case ViewIds.csf_send:
            case ViewIds.csf_instr:
            case ViewIds.csf_eq:
                return controlSurface.isFeatureAvailable("Editor", val);

            case ViewIds.csf_trim:
            case ViewIds.csf_group:
                return controlSurface.isFeatureAvailable("Save functionality", val);

            case ViewIds.csf_read:
                return controlSurface.isFeatureAvailable("Automation", val);

            default:
                return true;
        }
    }

    @Override
    int getMaxValue(int col, int row) {
        // Column 1 has a range up to 16 and every other column up to 255, whatever the row.
        return col == 1 ? 16 : 255;
    }

    /**
     * Pings the DAW until it answers, then requests the current device and selects the pan page.
     */
    @Override
    protected boolean startSync() {
        try {
            // Blocks the calling thread. Each attempt alternates 303 and 302 as a 20 ms press plus
            // a 500 ms pause, for at most 31 attempts (0–30), or about 16 s, until
            // `ObjectTunnel.dawResponded` turns true.
            int attempts = 0;

            while (!ObjectTunnel.dawResponded && attempts <= 30) {
                midiOutput.sendCommand(attempts % 2 == 0 ? 303 : 302, 1);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {}
                midiOutput.sendCommand(attempts % 2 == 0 ? 303 : 302, 0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {}
                ++attempts;
            }

            // A count past 30 means the loop ran out, so the failure is shown as an alert dialog
            // and sync stops.
            if (attempts > 30) {
                controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }

            // Sends one 303 pulse and then one 302 pulse, each preceded by setting `modified`.
            modified = true;
            midiOutput.sendCommand(303, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {}
            midiOutput.sendCommand(303, 0);

            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {}
            modified = true;
            midiOutput.sendCommand(302, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {}
            midiOutput.sendCommand(302, 0);
            try {
                // The 200 ms wait gives the DAW time to send its "Track" text, which sets
                // `trackName` before the check below.
                Thread.sleep(200);
            } catch (InterruptedException ie) {}

            DeviceUtils.logIfVerbose(1, "device " + trackName);
            // When the selected device is "Transport", one more 303 pulse is sent.
            if (trackName.equalsIgnoreCase("Transport")) {
                midiOutput.sendCommand(303, 1);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {}
                midiOutput.sendCommand(303, 0);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {}
            // Ends by pressing and releasing page 202, slot 0 of `pageIds`, so the pan page is
            // selected after sync.
            midiOutput.sendPageCommand(202, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {}
            midiOutput.sendPageCommand(202, 0);
            return true;
        } catch (Exception e) {}
        return false;
    }

    @Override
    boolean setFocus(int enc) {
        // Only a negative encoder sends 400 (press) and reports success; a non-negative one or a
        // send error returns false.
        if (enc < 0) {
            try {
                midiOutput.sendControl(400, 1);
                return true;
            } catch (Exception e) {}
        }

        return false;
    }

    @Override
    protected boolean handleTextInput(int which, String data) {
        try {
            // Case 0 is the DAW's top text line, case 1 the value line and case 2 the channel
            // label. Substring errors from short lines fall to the outer catch and return false.
            switch (which) {
                case 0:
                    // Lines naming the groove device switch faders into custom mode 8; any other
                    // line turns it off with -1.
                    boolean groove = (data.indexOf("ReGroove") != -1);
                    controlSurface.setCustomFaderMode(groove, groove ? 8 : -1);
                    // Calls `onStateChange` with page 0 and returns false, so other handlers still
                    // see the line.
                    if (data.indexOf("Next 8 Remote") != -1) {
                        onStateChange(0, false);
                        return false;
                    }
                    // The raw line is stored in row 4 before the filters below, so status lines
                    // are kept too.
                    controlSurface.setRowText(4, data, -1);
                    if (data.indexOf("Track Mute") != -1 || data.indexOf("Track Solo") != -1 || data.indexOf("Target Track") != -1 || data.indexOf("Loop On") != -1) {return true;}
                    if (data.indexOf("Time position") != -1) {return true;}
                    if (data.indexOf("Propellerhead Software Remote Disconnected") != -1) {
                        if (surfaceMode == 0) {controlSurface.onResumeHook();}
                        return true;
                    }
                    // A "Track " line without "=" is read as a device name, assuming the
                    // 6-character prefix starts the line. For example, "Track Mixer 14:2" gives
                    // "Mixer 14:2".
                    if (data.indexOf("Track ") != -1 && data.indexOf("=") < 0) {
                        trackName = data.substring(6).trim();
                        // Mixer and drum-type devices change how mute, solo and feedback are
                        // handled elsewhere.
                        trackIsMixerLike = trackName.indexOf("Mixer") != -1 || trackName.indexOf("Drums") != -1 || trackName.indexOf("Kong") != -1 || trackName.indexOf("Redrum") != -1;
                        // The track display shows at most 14 characters.
                        controlSurface.setDisplayText(ViewIds.trackNameDisplay, trackName.length() > 14 ? trackName.substring(0, 14) : trackName);
                        if (trackName.equals("Transport")) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, "");
                            controlSurface.setEncoderLabels(new String[]{"", "", "", "", "", "", "", ""});
                            return true;
                        }
                        // Any other device flags its labels as stale and sends a 401
                        // press/release, which the DAW answers with parameter text.
                        needsParamRefresh = true;
                        midiOutput.sendControl(401, 1);
                        midiOutput.sendControl(401, 0);
                        return true;
                    }

                    // Assumes "Rotaries = " (11 characters) starts the line and shows the rest as
                    // the parameter name.
                    if (data.indexOf("Rotaries = ") != -1) {
                        String names = data.substring(11).trim();
                        controlSurface.setDisplayText(ViewIds.pNameDisplay, names);
                    }
                    if (needsParamRefresh) {
                        // The one-shot copy skips the line that names the device and any line
                        // under 50 trimmed characters. The first other line becomes row 1 and the
                        // encoder labels.
                        if (data.indexOf(trackName) != -1) {return true;}
                        if (data.trim().length() < 50) {return true;}
                        DeviceUtils.logMessage("copy parameters");
                        controlSurface.setRowText(1, data, -1);
                        controlSurface.setEncoderLabels(controlSurface.getRowItems(1));
                        needsParamRefresh = false;
                    }

                    // the text holds one 7 character field per strip
                    if (controlSurface.getSelectedControl() != -1) {
                        if (controlSurface.getActiveControl() != -1) {
                            // The active control picks its 7-character field. For example, control
                            // 2 reads characters 14–20, trimmed; the selected control below reads
                            // its field untrimmed.
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, data.substring(controlSurface.getActiveControl() * 7, controlSurface.getActiveControl() * 7 + 7).trim());
                        } else {
                            if (trackName.indexOf("Mixer") != -1) {controlSurface.setRowText(0, data, controlSurface.getSelectedControl());}
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, data.substring(controlSurface.getSelectedControl() * 7, controlSurface.getSelectedControl() * 7 + 7));
                        }
                    }
                    return true;

                case 1:
                    // With a selected control, the name comes from row 4 at that index and the
                    // value from the matching 7-character field of the line.
                    if (controlSurface.getSelectedControl() != -1) {
                        if (controlSurface.getActiveControl() != -1) {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, controlSurface.getRowItems(4)[controlSurface.getActiveControl()]);
                            controlSurface.setDisplayText(ViewIds.valueDisplay, data.substring(controlSurface.getActiveControl() * 7, controlSurface.getActiveControl() * 7 + 7).trim());
                        } else {
                            controlSurface.setDisplayText(ViewIds.pNameDisplay, controlSurface.getRowItems(4)[controlSurface.getSelectedControl()]);
                            controlSurface.setDisplayText(ViewIds.valueDisplay, data.substring(controlSurface.getSelectedControl() * 7, controlSurface.getSelectedControl() * 7 + 7).trim());
                        }
                    } else if (data.trim().length() == 1) {
                        // A line with only one non-blank character marks a channel by position: a
                        // "0", or else a "1", at index 21 selects channel 3. A line with neither
                        // character is consumed with no change.
                        int check = data.indexOf("0");
                        if (check < 0) {check = data.indexOf("1");}
                        if (check < 0) {return true;}
                        controlSurface.selectChannel(check / 7);
                        return true;
                    } else if (trackName.equalsIgnoreCase("Drums") || trackName.indexOf("Kong") != -1 || trackName.indexOf("Redrum") != -1) {
                        // For drum-type devices the value line holds pad names, which fill row 1,
                        // the encoder labels and row 0. The track display shows the field of the
                        // current channel.
                        controlSurface.setRowText(1, data, -1);
                        controlSurface.setEncoderLabels(controlSurface.getRowItems(1));
                        controlSurface.setRowText(0, data, controlSurface.getSelectedControl());
                        controlSurface.setDisplayText(ViewIds.trackNameDisplay, data.substring(channelBase * 7, channelBase * 7 + 7).trim());
                    }
                    return true;

                case 2:
                    try {
                        // Keeps only the text before the first "."; a null line returns false.
                        channelLabel = data.indexOf(".") != -1 ? data.substring(0, data.indexOf(".")) : data;
                    } catch (Exception e) {
                        return false;
                    }
                    try {
                        // One leading "C" or "P" is dropped before parsing, and the number is made
                        // 0-based. For example, "C12" gives 11.
                        if ((channelLabel.indexOf("C") == 0) || (channelLabel.indexOf("P") == 0)) {
                            channelBase = Integer.valueOf(channelLabel.substring(1).trim()).intValue() - 1;
                        } else {
                            channelBase = Integer.valueOf(channelLabel.trim()).intValue() - 1;
                        }
                        // Label "0" leaves `channelBase` at -1 and changes nothing else.
                        if (channelBase < 0) {return true;}
                        controlSurface.setDisplayText(ViewIds.assignmentDisplay, channelLabel);
                        // Channels above 7 wrap into the bank of eight, so 11 becomes 3 and
                        // selects strip 3.
                        if (channelBase > 7) {channelBase = channelBase % 8;}
                        selectedIndex = channelBase;
                        controlSurface.selectChannel(selectedIndex);
                        if (trackName.indexOf("Mixer") != -1) {
                            needsParamRefresh = true;
                        }
                    } catch (Exception e1) {}
                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onStateChange(int page, boolean reset) {
        try {
            // Only page 2 acts: the button whose slot matches the current page gets state colour 9
            // and the rest colour 8. `pageViewIds` is read index by index alongside `pageIds`.
            if (page == 2) {
                DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getPage());
                for (int i = 0; i < pageIds.length; i++) {
                    if (controlSurface.getPage() == pageIds[i]) {
                        controlSurface.updateButton(pageViewIds[i], -1, controlSurface.getStateColor(9));
                    } else {
                        controlSurface.updateButton(pageViewIds[i], -1, controlSurface.getStateColor(8));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean handleText(int track, String data) {
        // Always returns false after its bookkeeping, so the text reaches other handlers as well.
        if (data == null) {return false;}
        if (track == 0) {
            if (data.indexOf("Disconnected") != -1) {
                controlSurface.setDisplayText(ViewIds.upperDisplay, data);
                controlSurface.onResumeHook();
            }
            // Takes the name after a 6-character prefix, like `handleTextInput`, but does not
            // update `trackIsMixerLike`.
            if (data.indexOf("Track") != -1) {
                trackName = data.substring(6).trim();
            }
        }
        return false;
    }

    @Override
    protected boolean handleTextRow(int what, boolean[] colors, String data) {
        switch (what) {
            case 0:
                // Splits the line into eight 7-character fields. Each strip's error is caught on
                // its own, so a short line fills the strips it reaches and skips the rest.
                for (int i = 0; i < 8; i++) {
                    try {
                        if (colors[i]) {
                            labelTexts[i] = data.substring(i * 7, i * 7 + 7).trim();
                        }
                    } catch (Exception e) {}
                }
                try {
                    // The disconnect text in row 0 hands over to the sub activity's disconnect
                    // handling.
                    if (data.indexOf("Propellerhead Software Remote Disconnected") != -1) {
                        midiSubActivity.handleDisconnect();
                    }
                    return true;
                } catch (Exception e) {}
                return false;

            case 1:
                // Strips with a colour flag get a column label. The others keep their label text
                // only when the field holds more than one character, so blank or one-character
                // fields leave the old text.
                for (int i = 0; i < 8; i++) {
                    try {
                        if (colors[i]) {
                            columnLabels[i] = data.substring(i * 7, i * 7 + 7).trim();
                        } else if (data.substring(i * 7, i * 7 + 7).trim().length() > 1) {
                            labelTexts[i] = data.substring(i * 7, i * 7 + 7).trim();
                        }
                    } catch (Exception e) {}
                }
                return true;

            case 2:
                try {
                    // Cuts the label at the first "."; an error here is printed and still counts
                    // as handled.
                    channelLabel = data.indexOf(".") != -1 ? data.substring(0, data.indexOf(".")) : data;
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        return false;
                    }
                    return true;
                }
                try {
                    // Unlike the text-input path, only a "C" prefix is stripped and channels above
                    // 7 are not wrapped.
                    if ((channelLabel.indexOf("C") == 0)) {
                        channelBase = Integer.valueOf(channelLabel.substring(1).trim()).intValue() - 1;
                    } else {
                        channelBase = Integer.valueOf(channelLabel.trim()).intValue() - 1;
                    }
                    if (channelBase < 0) {return true;}
                    midiSubActivity.setSelectedChannel(channelBase);
                    // In mode 2 the four channel LEDs act as a group: all but `channelBase % 4`
                    // are turned off, then the LED for `channelBase` is lit.
                    if (surfaceMode == 2) {
                        for (int mCount = 0; mCount < 4; mCount++) {
                            if (mCount != channelBase % 4) {
                                midiSubActivity.setChannelLed(mCount, -1, 0);
                            }
                        }
                        midiSubActivity.setChannelLed(channelBase, -1, 1);
                    }
                } catch (Exception e2) {}
                return true;
            default:
                return false;
        }
    }

    @Override
    protected CharSequence[] getMenuItems() {
        // Two menu entries; the trailing comma adds no third item.
        return new CharSequence[]{"Undo", "Redo",};
    }
}
