/*
 * Translates control-surface gestures into host commands for one DAW profile, and turns the host's
 * feedback into display, icon and latch updates. The constructor fills the label, group, page-key
 * and icon tables that the base class and these handlers index. Button, range, select and switch
 * handlers send presses and releases through midiOutput. The sysex, display and text handlers read
 * host reports and keep soloLatched, btaLatched, armLatched, inputLatched, mixMode and the page
 * labels current. The button handlers read those flags to decide when to pulse 507 or 506 around a
 * command. startSync pulses 317, then requests page 202, and handleSysex consumes the 317 echo.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Most handlers work with the base class's channelBase, lastTouched, surfaceMode and panLabel. A
 * surfaceMode of 8 makes handleDisplay, handleSelect and handleSwitch return false without acting.
 */
class SawStudioSurface extends DawProfile {
    /**
     * Holds the valueDisplay text saved when a switch is pressed with latchMode 0.
     */
    String lastValue;
    /**
     * bankLocked forces getBank to 0. hasDecimal is set from text row 2 when it contains a dot.
     * mixFlag flips on each press of mix, fa2 or tp_win and chooses command 409 (true) or 403
     * (false).
     */
    boolean bankLocked, hasDecimal, mixFlag;
    /**
     * Cycles between 0 and 1 on presses and is overwritten by host 509 reports. It indexes
     * buttonIcons and valueSources, which have two entries each, so only 0 and 1 are valid.
     */
    int mixMode;
    /**
     * pageKeys maps the page index computed in handleButtonEvent to the page codes that
     * handleSelect receives back. buttonIcons and valueSources are read in parallel by mixMode.
     */
    int[] buttonIcons, pageKeys, rowCodes, valueSources;
    /**
     * Set from host 506 reports. With shift, tp_bta uses it to decide whether to pulse 506 before
     * the press or after the release.
     */
    private boolean btaLatched;
    /**
     * Set only from 505 reports in handleDisplay. The group arm path reads it to place its 505
     * pulse before or after the channel-state command.
     */
    private boolean armLatched;
    /**
     * Mirrors the last 507 state reported through handleSysex or handleDisplay. Many transport
     * branches pulse 507 on press when it is false and on release when it is true. Because the
     * release check reads the flag again, a report that arrives between press and release changes
     * which pulse is sent.
     */
    private boolean soloLatched;
    /**
     * Flipped on each release of page_plugin after the 203 request.
     */
    private boolean pluginPageOn = false;
    /**
     * Set from host 426 reports. It decides whether shifted tp_in wraps its 426 command in 507
     * pulses.
     */
    private boolean inputLatched = false;

    /**
     * Sets the profile identity and the fixed tables. mixMode starts at 0, so the mix icon starts
     * at buttonIcons[0].
     */
    SawStudioSurface(DawcDevice controller, ControlSurface view) {
        super(controller, view);
        this.profileName = "SAWStudio";
        this.dawType = 10;
        this.mixMode = 0;
        this.rowCodes = new int[]{0, 509};
        // Index 0 is the default pan page (202). Then 1 is EQ (204), 2 is send (201), 3 is plug-in
        // (203), 4 is instrument (205) and 5 is track (200).
        this.pageKeys = new int[]{202, 204, 201, 203, 205, 200};
        this.buttonIcons = new int[]{DrawableIds.off_0, DrawableIds.write_0};
        this.valueSources = new int[]{8, 9};
        // Each of the eight label rows has a row of the same length in controlGroups, and the two
        // are read position by position.
        this.controlLabels = new String[][]{new String[]{"Snapshot", "Save", "Sel.Ch", "Mix/Edit"}, new String[]{"Channel", "Send", "Pan", "Plug-ins", "EQ", "Dyn"}, new String[]{"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"}, new String[]{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"}, new String[]{"Split", "Spli/Rem", "Update", "Move", "Stretch", "Delete", "Retake", "Un/Redo"}, new String[]{"No", "Clear SE", "SoftEdge", "Sel.Ext", "View Fil.", "Zero Cr", "Clear"}, new String[]{"Enter", "Cancel", "Locate", "Select", "Fade", "_R Mark", "Mark L_"}, new String[]{"Shift", "Ctrl", "Alt", "Sel.Mode", "Auto", "Offset", "Auto Rew"}};
        this.controlGroups = new int[][]{new int[]{1, 1, 2, 2}, new int[]{0, 0, 0, 0, 0, 0}, new int[]{2, 2, 2, 2, 2, 2, 2, 2}, new int[]{0, 0, 0, 0}, new int[]{2, 2, 1, 1, 1, 1, 1, 1}, new int[]{2, 0, 0, 0, 1, 2, 2}, new int[]{2, 2, 0, 0, 1, 2, 2}, new int[]{1, 1, 1, 0, 1, 2, 2}};
        // The marker, nudge and cycle views are the ones the base class may lock.
        this.lockableIds = new int[]{ViewIds.csf_marker, ViewIds.csf_nudge, ViewIds.csf_cycle};
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean isAllowed(int cat, int flags) {
        if (cat == ViewIds.csf_track || cat == ViewIds.csf_eq || cat == ViewIds.csf_plugin || cat == ViewIds.csf_instr) {
            return this.controlSurface.checkFreeVersion("Editor", flags);
        }
        if (cat == ViewIds.csf_smpte_beats || cat == ViewIds.csf_name_value) {
            return this.controlSurface.checkFreeVersion("Save functionality", flags);
        }
        if (cat == ViewIds.csf_trim || cat == ViewIds.csf_group || cat == ViewIds.csf_replace) {
            return this.controlSurface.checkFreeVersion("Automation", flags);
        }
        return true;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleRange(int id, int val, int pressed) {
        if (id != -1) {
            if (id != 0) {
                if (id != 1) {
                    return false;
                }
                try {
                    // Only presses mark the profile as modified. Releases are still sent so that
                    // the command is paired.
                    if (pressed == 1) {
                        this.modified = true;
                    }
                    // The sign of val picks the direction: negative sends 312, zero or positive
                    // sends 313.
                    this.midiOutput.sendCommand(val < 0 ? 312 : 313, pressed);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            try {
                // Moving left from a channel above 0 selects channelBase+val on release. For
                // example, channelBase 3 with val -1 selects channel 2.
                if (val < 0 && this.channelBase > 0) {
                    if (pressed == 0) {
                        sendButton(this.channelBase + val, false);
                    }
                } else if (val <= 0 || this.channelBase >= 7) {
                    if (pressed == 1) {
                        // A bank crossing that is already pending (lastTouched is 0 or more) is
                        // refused, so repeated presses cannot stack crossings.
                        if (this.lastTouched >= 0) {
                            return false;
                        }
                        // Records which channel the new bank should touch: 0 after leaving channel
                        // 7, otherwise 7. For example, channelBase 7 with val +1 sets lastTouched
                        // 0, then pulses 311.
                        this.lastTouched = this.channelBase == 7 ? 0 : 7;
                        // Recurses into the id -1 path with a full press and release, which sends
                        // a 310 or 311 pulse in the direction of val. The release does not reset
                        // lastTouched because it is already 0 or more.
                        handleRange(-1, val, 1);
                        handleRange(-1, val, 0);
                    }
                } else {
                    // A rightward step inside the bank selects channelBase+val on release. For
                    // example, base 2 with val 1 selects channel 3.
                    if (pressed == 0) {
                        sendButton(this.channelBase + val, false);
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            if (pressed == 1) {
                this.modified = true;
            }
            // Negative val sends 310, zero or positive sends 311.
            this.midiOutput.sendCommand(val < 0 ? 310 : 311, pressed);
            // A manual bank step with no pending crossing sets lastTouched to 0. This makes the
            // next text refresh re-select channel 0.
            if (pressed == 0 && this.lastTouched < 0) {
                this.lastTouched = 0;
            }
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleButtonEvent(int id, int pressed, boolean group, boolean shift) {
        try {
            if (id == ViewIds.solo) {
                // Solo only acts when group is set.
                if (!group) {
                    return false;
                }
                // When 507 is not latched, it is pulsed before the press, followed by a 100 ms
                // pause so the pulse goes out well ahead of the channel command. An interrupt only
                // shortens the pause.
                if (!this.soloLatched && pressed == 1) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
                // Sets state 2 of the selected channel to the press or release value.
                this.midiOutput.setChannelState(this.channelBase, 2, pressed);
                // When 507 reads as latched at release, it is pulsed again after the channel
                // command.
                if (this.soloLatched && pressed == 0) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                }
            } else if (id == ViewIds.mute) {
                if (!group) {
                    return false;
                }
                // Mute sends a timed channel command (state 4, 422), yet this branch still returns
                // false.
                this.midiOutput.sendTimed(this.channelBase, 4, pressed, 422);
                return false;
            } else if (id == ViewIds.arm) {
                // With shift, arm sends 511 regardless of group. Without shift or group it returns
                // false. Otherwise it sets channel state 1, framed by 505 pulses that depend on
                // armLatched.
                if (!group || shift) {
                    if (!shift) {
                        return false;
                    }
                    this.midiOutput.handleResponse(511, pressed);
                } else {
                    if (!this.armLatched && pressed == 1) {
                        this.midiOutput.handleResponse(505, 1);
                        this.midiOutput.handleResponse(505, 0);
                        try {
                            Thread.currentThread();
                            Thread.sleep(100L);
                        } catch (InterruptedException e2) {
                        }
                    }
                    this.midiOutput.setChannelState(this.channelBase, 1, pressed);
                    if (this.armLatched && pressed == 0) {
                        this.midiOutput.handleResponse(505, 1);
                        this.midiOutput.handleResponse(505, 0);
                    }
                }
            } else if (id == ViewIds.mix || id == ViewIds.fa2) {
                // Without shift, each press flips mixFlag, and the press and its release both go
                // to the command that the new flag selects.
                if (!shift) {
                    if (pressed == 1) {
                        this.mixFlag = !this.mixFlag;
                    }
                    if (this.mixFlag) {
                        this.midiOutput.handleResponse(409, pressed);
                    } else {
                        this.midiOutput.handleResponse(403, pressed);
                    }
                } else if (!checkFeature("Automation", pressed)) {
                    return true;
                } else {
                    if (!group) {
                        // Without group, a press advances mixMode (0→1→0) and sends 509. With
                        // group, 428 is sent only while mixMode is 1.
                        if (pressed == 1) {
                            this.mixMode++;
                            if (this.mixMode > 1) {
                                this.mixMode = 0;
                            }
                        }
                        this.midiOutput.handleResponse(509, pressed);
                    } else if (this.mixMode == 1) {
                        this.midiOutput.handleResponse(428, pressed);
                    }
                }
                return true;
            } else if (id == ViewIds.rec) {
                // Acts only on a shifted press while transportFlags[3] is 0. Everything else
                // returns false.
                if (!shift || pressed != 1 || ObjectTunnel.transportFlags[3] != 0) {
                    return false;
                }
                if (!this.soloLatched) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e3) {
                    }
                }
                // A complete 500 pulse goes out between the 507 frames, rather than following the
                // press and release.
                this.midiOutput.broadcastParam(500, 1);
                this.midiOutput.broadcastParam(500, 0);
                if (this.soloLatched) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                }
            } else if (id == ViewIds.tp_rec || id == ViewIds.bt_rec || id == ViewIds.ft3) {
                // The recording feature check comes first. Releases are then ignored, so one press
                // gives one pulse.
                if (!checkFeature("Recording", pressed)) {
                    return true;
                }
                if (pressed == 0) {
                    return true;
                }
                // transportFlags[4] picks the command. A value of 0 or below pulses 504, and a
                // positive value pulses 503.
                if (ObjectTunnel.transportFlags[4] <= 0) {
                    this.midiOutput.broadcastParam(504, 1);
                    this.midiOutput.broadcastParam(504, 0);
                } else {
                    this.midiOutput.broadcastParam(503, 1);
                    this.midiOutput.broadcastParam(503, 0);
                }
                return true;
            } else if (id == ViewIds.page_plugin) {
                // Editor access for page 203 is checked before anything is sent.
                if (!this.controlSurface.checkEditorAccess(203, pressed)) {
                    return true;
                }
                if (!this.soloLatched && pressed == 1) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e4) {
                    }
                }
                // Requests page 203 with the press or release, inside the same 507 framing used by
                // the transport buttons.
                this.midiOutput.queryParam(203, pressed);
                if (this.soloLatched && pressed == 0) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                }
                if (pressed == 0) {
                    this.pluginPageOn = !this.pluginPageOn;
                }
                return true;
            } else if (id == ViewIds.page_instr || id == ViewIds.page_eq || id == ViewIds.page_pan || id == ViewIds.page_send || id == ViewIds.page_track) {
                if (pressed == 1) {
                    // Maps the button to a pageKeys index. For example, page_eq gives 1, which is
                    // 204. page_plugin never reaches this branch, so index 3 is not produced here.
                    int i = id == ViewIds.page_eq ? 1 : id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
                    // The sub-state is set only on press, so the release uses the page chosen by
                    // its own press.
                    this.controlSurface.setSubState(this.pageKeys[i]);
                }
                if (!this.controlSurface.checkEditorAccess(this.controlSurface.getSubState(), pressed)) {
                    return true;
                }
                // A release with sub-state 0 falls back to the current mode, so the release still
                // names a page.
                int f = (pressed == 0 && this.controlSurface.getSubState() == 0) ? this.controlSurface.getMode() : this.controlSurface.getSubState();
                this.midiOutput.queryParam(f, pressed);
                return true;
            } else if (id == ViewIds.tp_locl || id == ViewIds.fa1 || id == ViewIds.ft1) {
                if (!shift) {
                    // Without shift, 500 follows the press, framed by 507. On a latched release
                    // the 507 pulse has a 20 ms gap between its on and off.
                    if (!this.soloLatched && pressed == 1) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                        try {
                            Thread.currentThread();
                            Thread.sleep(100L);
                        } catch (InterruptedException e5) {
                        }
                    }
                    this.midiOutput.broadcastParam(500, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        try {
                            Thread.currentThread();
                            Thread.sleep(20L);
                        } catch (InterruptedException e6) {
                        }
                        this.midiOutput.handleResponse(507, 0);
                    }
                } else {
                    // With shift, 426 and 500 both follow the press, with a 507 pulse after the
                    // press and another on release, whatever soloLatched holds.
                    this.midiOutput.handleResponse(426, pressed);
                    if (pressed == 1) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                    this.midiOutput.handleResponse(500, pressed);
                    if (pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                }
                return true;
            } else if (id == ViewIds.tp_locr || id == ViewIds.fa4 || id == ViewIds.ft5) {
                if (!shift) {
                    // Same pattern as the left locate, using command 501.
                    if (!this.soloLatched && pressed == 1) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                        try {
                            Thread.currentThread();
                            Thread.sleep(100L);
                        } catch (InterruptedException e7) {
                        }
                    }
                    this.midiOutput.broadcastParam(501, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                } else {
                    // With shift, 501 is framed by unconditional 507 pulses on press and on
                    // release.
                    if (pressed == 1) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                    this.midiOutput.handleResponse(501, pressed);
                    if (pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                }
                return true;
            } else if (id == ViewIds.tp_in) {
                // Without shift, tp_in sends 431. With shift it sends 426, wrapped in 507 pulses
                // only when inputLatched is true.
                if (!shift) {
                    this.midiOutput.handleResponse(431, pressed);
                } else if (!this.inputLatched) {
                    this.midiOutput.handleResponse(426, pressed);
                } else {
                    if (!this.soloLatched && pressed == 1) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                    this.midiOutput.handleResponse(426, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        this.midiOutput.handleResponse(507, 0);
                    }
                }
                return true;
            } else if (id == ViewIds.tp_out) {
                // Without shift, tp_out broadcasts 432. With shift it sends 416.
                if (!shift) {
                    this.midiOutput.broadcastParam(432, pressed);
                } else {
                    this.midiOutput.handleResponse(416, pressed);
                }
                return true;
            } else if (id == ViewIds.tp_bta) {
                // Without shift, tp_bta sends 430. With shift it sends 426, framed by 506 pulses
                // chosen by btaLatched.
                if (!shift) {
                    this.midiOutput.handleResponse(430, pressed);
                } else {
                    if (!this.btaLatched && pressed == 1) {
                        this.midiOutput.handleResponse(506, 1);
                        this.midiOutput.handleResponse(506, 0);
                    }
                    this.midiOutput.handleResponse(426, pressed);
                    if (this.btaLatched && pressed == 0) {
                        this.midiOutput.handleResponse(506, 1);
                        this.midiOutput.handleResponse(506, 0);
                    }
                }
                return true;
            } else if (id == ViewIds.tp_win) {
                // Without shift, tp_win toggles mixFlag just as the mix button does. With shift it
                // returns false.
                if (!shift) {
                    if (pressed == 1) {
                        this.mixFlag = !this.mixFlag;
                    }
                    if (this.mixFlag) {
                        this.midiOutput.handleResponse(409, pressed);
                    } else {
                        this.midiOutput.handleResponse(403, pressed);
                    }
                    return true;
                }
                return false;
            } else if (id == ViewIds.tp_loop) {
                this.midiOutput.handleResponse(511, pressed);
                return true;
            } else if (id == ViewIds.tp_stop) {
                // Stop is refused (false) while transportFlags[3] is non-zero. Otherwise it
                // broadcasts 500 with 507 framing.
                if (ObjectTunnel.transportFlags[3] != 0) {
                    return false;
                }
                if (!this.soloLatched && pressed == 1) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e8) {
                    }
                }
                this.midiOutput.broadcastParam(500, pressed);
                if (this.soloLatched && pressed == 0) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                }
            } else if (id == ViewIds.fa3) {
                // fa3 always cycles mixMode on press and sends 509. The host's 509 report then
                // updates the icon.
                if (pressed == 1) {
                    this.mixMode++;
                    if (this.mixMode > 1) {
                        this.mixMode = 0;
                    }
                }
                this.midiOutput.handleResponse(509, pressed);
                return true;
            } else if (id == ViewIds.bt_locl) {
                // With shift or group set, this returns true when only one of them is set and
                // false when both are.
                if (shift || group) {
                    if (!shift || !group) {
                        return true;
                    }
                    return false;
                } else if (!this.soloLatched && pressed == 1) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e9) {
                    }
                    this.midiOutput.broadcastParam(500, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        try {
                            Thread.currentThread();
                            Thread.sleep(20L);
                        } catch (InterruptedException e10) {
                        }
                        this.midiOutput.handleResponse(507, 0);
                    }
                } else {
                    this.midiOutput.broadcastParam(500, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        try {
                            Thread.currentThread();
                            Thread.sleep(20L);
                        } catch (InterruptedException e11) {
                        }
                        this.midiOutput.handleResponse(507, 0);
                    }
                }
            } else if (id == ViewIds.bt_locr) {
                // Mirrors bt_locl with command 501.
                if (shift || group) {
                    if (!shift || !group) {
                        return true;
                    }
                    return false;
                } else if (!this.soloLatched && pressed == 1) {
                    this.midiOutput.handleResponse(507, 1);
                    this.midiOutput.handleResponse(507, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100L);
                    } catch (InterruptedException e12) {
                    }
                    this.midiOutput.broadcastParam(501, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        try {
                            Thread.currentThread();
                            Thread.sleep(20L);
                        } catch (InterruptedException e13) {
                        }
                        this.midiOutput.handleResponse(507, 0);
                    }
                } else {
                    this.midiOutput.broadcastParam(501, pressed);
                    if (this.soloLatched && pressed == 0) {
                        this.midiOutput.handleResponse(507, 1);
                        try {
                            Thread.currentThread();
                            Thread.sleep(20L);
                        } catch (InterruptedException e15) {
                        }
                        this.midiOutput.handleResponse(507, 0);
                    }
                }
            } else if (id != ViewIds.ft4) {
                return false;
            } else {
                this.midiOutput.handleResponse(511, pressed);
                return true;
            }
        } catch (Exception e14) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean runSaveOption(int lampNo) {
        switch (lampNo) {
            case 0:
                try {
                    this.midiOutput.handleResponse(401, 1);
                    this.midiOutput.handleResponse(401, 0);
                    return true;
                } catch (Exception e) {
                    return true;
                }
            case 1:
                try {
                    this.midiOutput.handleResponse(402, 1);
                    this.midiOutput.handleResponse(402, 0);
                    return true;
                } catch (Exception e2) {
                    return true;
                }
            case 2:
                try {
                    this.midiOutput.handleResponse(418, 1);
                    this.midiOutput.handleResponse(418, 0);
                    return true;
                } catch (Exception e3) {
                    return true;
                }
            case 3:
                try {
                    this.midiOutput.handleResponse(506, 1);
                    this.midiOutput.handleResponse(506, 0);
                    this.midiOutput.handleResponse(418, 1);
                    this.midiOutput.handleResponse(418, 0);
                    this.midiOutput.handleResponse(506, 1);
                    this.midiOutput.handleResponse(506, 0);
                    return true;
                } catch (Exception e4) {
                    return true;
                }
            case 4:
                try {
                    this.midiOutput.handleResponse(421, 1);
                    this.midiOutput.handleResponse(421, 0);
                    return true;
                } catch (Exception e5) {
                    return true;
                }
            case 5:
                try {
                    this.midiOutput.handleResponse(422, 1);
                    this.midiOutput.handleResponse(422, 0);
                    return true;
                } catch (Exception e6) {
                    return true;
                }
            default:
                return true;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    boolean isModifierKey(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 32:
                return false;
            case 4:
            case 16:
            case 64:
                return true;
            case 8:
                return false;
            default:
                return false;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleSysex(int[] msg, boolean shift, boolean alt) {
        try {
            if (msg[0] == 511) {
                // On surface mode 0 with channel flag 0 set, the loop state shows on the arm key.
                // Mode 1 updates tp_loop. Any other mode updates function key ft4 when it exists,
                // then continues to the base class.
                if (this.surfaceMode == 0 && this.controlSurface.getChannelFlag(0)) {
                    this.controlSurface.handleKey(ViewIds.arm, msg[1] > 0 ? DrawableIds.loop_1 : DrawableIds.loop_0, msg[1]);
                    return true;
                } else if (this.surfaceMode == 1) {
                    this.midiSubActivity.updateButton(ViewIds.tp_loop, -1, msg[1]);
                    return true;
                } else if (this.midiSubActivity != null && this.midiSubActivity.getFunctionKeys() != null) {
                    this.midiSubActivity.getFunctionKeys().updateKey(ViewIds.ft4, msg[1], -1);
                }
            } else if (msg[0] == 317) {
                return true;
            } else {
                if (msg[0] == 435) {
                    System.out.println("SMPTE");
                    return true;
                }
                if (msg[0] == 436) {
                    System.out.println("BEATS");
                    return true;
                }
                if (msg[0] == 509) {
                    // The host's value becomes mixMode directly. It must be 0 or 1 to index
                    // buttonIcons and valueSources; any other value throws, and the catch passes
                    // the message to the base class.
                    this.mixMode = msg[1];
                    if (this.surfaceMode == 0) {
                        this.controlSurface.handleKey(ViewIds.mix, this.buttonIcons[this.mixMode], this.controlSurface.getSkinColor(this.valueSources[this.mixMode]));
                    } else if (this.midiSubActivity != null && this.midiSubActivity.getFunctionKeys() != null) {
                        this.midiSubActivity.getFunctionKeys().updateKey(ViewIds.fa3, this.controlSurface.getSkinColor(this.valueSources[this.mixMode]), this.buttonIcons[this.mixMode]);
                    }
                    return true;
                } else if (msg[0] == 507) {
                    // Records the host's latch states, which the button handlers read on their
                    // next press or release.
                    this.soloLatched = msg[1] > 0;
                    return true;
                } else if (msg[0] == 506) {
                    this.btaLatched = msg[1] > 0;
                    return true;
                } else if (msg[0] == 426) {
                    this.inputLatched = msg[1] > 0;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return super.handleSysex(msg, shift, alt);
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleTextInput(int stripIx, String name) {
        if (stripIx == 0) {
            try {
                // Row 4 is always refreshed. The mode then decides which display also changes.
                this.controlSurface.setLabels(4, name, -1);
                int m = this.controlSurface.getMode();
                // On the pan page (202), row 0 is refreshed too, and the selected channel's
                // trimmed name is shown.
                if (m == 202) {
                    this.controlSurface.setLabels(0, name, -1);
                    this.controlSurface.showDisplayText(ViewIds.trackNameDisplay, this.controlSurface.getLabelRow(0)[this.channelBase].trim());
                } else if (m == 204) {
                    // On the EQ page (204), marker text in the row picks which of the four EQ
                    // label pages is shown. If no marker is found, the previous label is kept.
                    if (name.indexOf("Gain_1") != -1) {
                        this.panLabel = "EQ 1/4";
                    } else if (name.indexOf("Freq_1") != -1) {
                        this.panLabel = "EQ 2/4";
                    } else if (name.indexOf("_Q_1__") != -1) {
                        this.panLabel = "EQ 3/4";
                    } else if (name.indexOf("LO_Frq") != -1) {
                        this.panLabel = "EQ 4/4";
                    }
                    this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                }
                // The bank passed on is the focused control rounded down to a multiple of four
                // when active, for example 6 gives 4, and getBank otherwise.
                this.controlSurface.applyPortConfig(this.active ? this.focusedControl / 4 * 4 : getBank(), null, this.controlSurface.getLabelRow(4), this.channelBase);
                // A pending channel from a bank crossing in handleRange is named and selected once
                // the new labels have arrived.
                if (this.lastTouched != -1) {
                    this.controlSurface.showDisplayText(ViewIds.trackNameDisplay, this.controlSurface.getLabelRow(0)[this.lastTouched]);
                    sendButton(this.lastTouched, false);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (stripIx == 1) {
            try {
                int m2 = this.controlSurface.getMode();
                if (m2 == 200) {
                    if (name.indexOf("I/O") != -1) {
                        this.panLabel = "I/O";
                    }
                    this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                } else if (m2 == 201) {
                    // The send label is taken from the first "Aux_" to the end of the row. For
                    // example, "…Aux_3 Lvl" gives "Aux_3 Lvl".
                    if (name.indexOf("Aux_") != -1) {
                        this.panLabel = name.substring(name.indexOf("Aux_")).trim();
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                    }
                } else if (m2 == 205) {
                    // The checks run in order, so when the row holds several markers, the last
                    // match (Key EQ, then Gate, then Comp.) decides the label.
                    if (name.indexOf("_Comp_") != -1) {
                        this.panLabel = "Comp.";
                    }
                    if (name.indexOf("_Gate_") != -1) {
                        this.panLabel = "Gate";
                    }
                    if (name.indexOf("_Key_") != -1) {
                        this.panLabel = "Key EQ";
                    }
                    this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                }
                this.controlSurface.setLabels(2, name, -1);
                if (this.controlSurface.getLastSelected() != -1) {
                    // Each value occupies a 7-character cell. Index 2 shows characters 14 to 20. A
                    // row too short for the cell throws and returns false.
                    int lp = (this.active ? this.focusedControl : this.controlSurface.getLastSelected()) * 7;
                    this.controlSurface.showDisplayText(ViewIds.valueDisplay, name.substring(lp, lp + 7));
                }
                return true;
            } catch (Exception e2) {
                return false;
            }
        } else if (stripIx != 2) {
            return false;
        } else {
            return true;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected void onStateChange(int stripIx, boolean immediate) {
        if (stripIx == 1) {
            try {
                this.controlSurface.handleKey(ViewIds.mix, this.buttonIcons[this.mixMode], this.controlSurface.getSkinColor(this.valueSources[this.mixMode]));
            } catch (Exception e) {
            }
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    boolean handleDisplay(int[] set, boolean shift, boolean c) {
        if (this.surfaceMode == 8) {
            return false;
        }
        try {
            int i = set[0];
            if (i == 511) {
                if (this.controlSurface.getChannelFlag(0)) {
                    this.controlSurface.handleKey(ViewIds.arm, -1, set[1]);
                    return true;
                }
            } else if (i != 507) {
                if (i != 506) {
                    if (i != 505) {
                        return false;
                    }
                    this.armLatched = set[1] > 0;
                    return true;
                }
                this.btaLatched = set[1] > 0;
                return true;
            } else {
                this.soloLatched = set[1] > 0;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    int getBank() {
        if (this.bankLocked) {
            return 0;
        }
        // on the pan page the bank follows the selected channel in groups of four
        return this.controlSurface.getMode() == 202 ? this.channelBase / 4 * 4 : 0;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean isEnabledKey(int id) {
        return id == ViewIds.timecode || id == ViewIds.tp_timecode || id == ViewIds.bt_tc;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected CharSequence[] getMenuItems() {
        return new CharSequence[]{"Snapshot", "Save", "Undo", "Redo", "Enter", "Cancel"};
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected void onSelect(int bank) {
        try {
            if (bank == 2 && this.controlSurface.getMode() != 202) {
                this.midiOutput.queryParam(202, 1);
                try {
                    Thread.currentThread();
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
                this.midiOutput.queryParam(202, 0);
                try {
                    Thread.currentThread();
                    Thread.sleep(100L);
                } catch (InterruptedException e2) {
                }
            }
        } catch (Exception e3) {
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected float getScale() {
        return 0.785f;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean startSync() {
        if (this.midiOutput == null) {
            return false;
        }
        try {
            this.midiOutput.handleResponse(317, 1);
            try {
                Thread.currentThread();
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
            this.midiOutput.handleResponse(317, 0);
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
            }
            this.midiOutput.queryParam(202, 1);
            try {
                Thread.currentThread();
                Thread.sleep(20L);
            } catch (InterruptedException e3) {
            }
            this.midiOutput.queryParam(202, 0);
            return true;
        } catch (Exception e4) {
            return false;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleSelect(int[] key, boolean shift, boolean c) {
        try {
            if (this.surfaceMode == 8) {
                return false;
            }
            switch (key[0]) {
                case 200:
                    this.panLabel = "I/O";
                    this.controlSurface.handleKey(ViewIds.page_track, key[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, key[1]);
                    if (key[1] > 0) {
                        this.controlSurface.setMode(200);
                        break;
                    }
                    break;
                case 201:
                    this.controlSurface.handleKey(ViewIds.page_send, key[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, key[1]);
                    if (key[1] > 0) {
                        this.controlSurface.setMode(201);
                        break;
                    }
                    break;
                case 202:
                    this.controlSurface.handleKey(ViewIds.page_pan, key[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, key[1]);
                    if (key[1] > 0) {
                        this.controlSurface.setMode(202);
                        this.panLabel = "Pan";
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                        this.modified = true;
                        // Entering the pan page marks the profile modified and loads the stored
                        // port config into bank 4 when channelBase is above 3, or bank 0
                        // otherwise.
                        this.controlSurface.applyPortConfig(this.channelBase > 3 ? 4 : 0, ObjectTunnel.getPortConfig(true), null, this.channelBase);
                        break;
                    }
                    break;
                case 204:
                    if (key[1] > 0) {
                        // Unlike the other pages, EQ sets its mode before its key icon is updated.
                        this.controlSurface.setMode(204);
                        this.modified = true;
                    }
                    this.controlSurface.handleKey(ViewIds.page_eq, key[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, key[1]);
                    break;
                case 205:
                    this.controlSurface.handleKey(ViewIds.page_instr, key[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, key[1]);
                    if (key[1] > 0) {
                        this.controlSurface.setMode(205);
                        // Entering the instrument page also resets the cursor.
                        this.controlSurface.onCursorMoved(-1, 0);
                        break;
                    }
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleSwitch(int id, boolean pressed, int latchMode) {
        if (this.surfaceMode == 8) {
            return false;
        }
        if (!pressed) {
            try {
                if (this.surfaceMode == 0) {
                    this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.panLabel);
                }
            } catch (Exception e) {
            }
        } else if (pressed) {
            if (latchMode == 0) {
                try {
                    if (this.surfaceMode == 0) {
                        try {
                            this.lastValue = this.controlSurface.getViewText(ViewIds.valueDisplay);
                        } catch (Exception e2) {
                        }
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, this.controlSurface.getEncoder2(id).getText());
                    }
                } catch (Exception e3) {
                }
            } else if (latchMode == 1) {
                sendButton(id, false);
            } else if (latchMode == 2) {
                this.controlSurface.onCursorMoved(-1, 0);
                this.controlSurface.pulseButton(id, true);
            }
        }
        return true;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean acceptsMessage(int[] trInfo, boolean touched, boolean c) {
        if ((trInfo[1] & 8) != 0 && trInfo[2] > 0) {
            this.channelBase = trInfo[0];
        }
        return false;
    }

    @Override // de.rennotro.controlsurface.DawProfile
    protected boolean handleTextRow(int id, boolean[] canWrite, String name) {
        if (id == 0) {
            try {
                // Parses a quoted track report. For example, ' Track 5: "Vox"' with channelOffset
                // 1 stores "Vox" at index 4. A non-numeric track number throws and the row is
                // skipped.
                if (name.indexOf(" Track") != -1 && name.indexOf(": \"") != -1) {
                    this.labelTexts[Integer.valueOf(name.substring(name.indexOf("Track ") + 6, name.indexOf(":"))).intValue() - this.channelOffset] = name.substring(name.indexOf("\"") + 1, name.lastIndexOf("\""));
                }
                // Rows that start with " Track" or "Pan" are not split. Any other row is cut into
                // eight 7-character cells, and a cell past the end of the row is reported and
                // skipped.
                for (int i = 0; i < 8 && name.indexOf(" Track") != 0 && name.indexOf("Pan") != 0; i++) {
                    try {
                        this.labelTexts[i] = name.substring(i * 7, (i * 7) + 7).trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e2) {
            }
        } else if (id == 2) {
            try {
                this.hasDecimal = name.indexOf(".") != -1;
            } catch (Exception e3) {
            }
        }
        return true;
    }
}
