/*
 * Adapts the shared DAW profile to one DAW's remote protocol. Surface buttons, page selections,
 * transport and automation-mode keys become numbered MIDI control, sysex, pitch and button-press
 * messages, and incoming sysex and text become surface icons, labels and display text. Several
 * fields carry state between handlers: channelBase is set by acceptsMessage and used for banking
 * and name lookup, modeIndex is the automation-mode cursor that both key presses and incoming mode
 * reports move, and panDirty gates a port reconfiguration. startSync must succeed first; it polls
 * until ObjectTunnel.dawResponded turns true and then primes the instrument and pan pages and the
 * bank.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

class StudioOneSurface extends DawProfile {
    /**
     * Copy of the value display text, captured when a type-0 switch is pressed in handleSwitch.
     */
    String valueText;
    /**
     * When true, getBank reports bank 0 whatever page is active.
     */
    boolean suspended;
    /**
     * Shared index into the three parallel mode arrays, kept in 0..4; key presses step it forward
     * and wrap 4 to 0, and incoming mode sysex in handleSysex overwrites it.
     */
    int modeIndex;
    /**
     * Five-entry parallel arrays: the control code to send, the icon and the skin color level for
     * each automation mode. Slots 0 and 1 both send 423, so slot 1 is reached only by stepping or
     * by the counting logic in handleSysex. Level 8 is the color onStateChange uses for unselected
     * page keys, and 9 the color for the selected one.
     */
    int[] modeCodes, modeIcons, modeLevels;
    /**
     * Count of incoming automation-mode messages since the last 423; handleSysex uses it to detect
     * the fourth one.
     */
    private int pressCount;
    /**
     * Set to 1 when a 423 arrives, and replaced by the mode slot number once any mode message with
     * value 1 comes in.
     */
    private int pendingSelection;
    /**
     * When true, the next Pan page selection reapplies the port configuration; it is cleared on
     * that selection and after every label update.
     */
    private boolean panDirty;

    StudioOneSurface(DawcDevice controlSurface, ControlSurface fromDevice) {
        super(controlSurface, fromDevice);
        this.profileName = "StudioOne";
        this.dawType = 8;
        // Order matters: handleButtonEvent turns a page key into an index here (pan 0, eq 1, send
        // 2, plugin 3, instr 4, track 5), and onStateChange pairs each entry with pageViewIds at
        // the same index.
        this.pageIds = new int[]{202, 204, 201, 203, 205, 200};
        // Read and off share code 423; the other three slots map to touch, latch and write, the
        // same codes handleSysex recognises.
        this.modeCodes = new int[]{423, 423, 426, 427, 424};
        this.modeIcons = new int[]{DrawableIds.read_0, DrawableIds.off_0, DrawableIds.touch_0, DrawableIds.latch_1, DrawableIds.write_1};
        this.modeLevels = new int[]{9, 8, 9, 9, 9};
        this.lockableIds = new int[]{ViewIds.csf_shift, ViewIds.csf_option};
    }

    @Override
    protected boolean handleSwitch(int keyCode, boolean keyValue, int keyType) {
        if (this.surfaceMode == 8) {
            return false;
        }
        if (!keyValue) {
            try {
                if (keyType == 1 && this.controlSurface.getMode() == 204
                        && this.controlSurface.getChannelFlag(1)) {
                    // Exceptions during release handling are swallowed, and the method still
                    // returns true.
                    this.midiOutput.sendControl(422, 0);
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                if (!keyValue) {
                    return true;
                }
                if (this.surfaceMode == 8) {
                    return false;
                } else if (keyType == 0) {
                    // Type 0 ends here, so the button and pulse branches below are not reached for
                    // it.
                    this.valueText = this.controlSurface.getViewText(ViewIds.valueDisplay);
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
            if (keyType == 1) {
                this.sendButton(keyCode, false);
            } else if (keyType == 2) {
                // The cursor is moved to -1 before the pulse, so no control stays focused when the
                // key lights.
                this.controlSurface.onCursorMoved(-1, 0);
                this.controlSurface.pulseButton(keyCode, true);
            }
        }
        return true;
    }

    @Override
    protected boolean isAllowed(int keyCode, int value) {
        if (keyCode == ViewIds.csf_track
                || keyCode == ViewIds.csf_send
                || keyCode == ViewIds.csf_plugin) {
            return this.controlSurface.checkFreeVersion("Editor", value);
        }
        if (keyCode == ViewIds.csf_read
                || keyCode == ViewIds.csf_write
                || keyCode == ViewIds.csf_trim
                || keyCode == ViewIds.csf_touch
                || keyCode == ViewIds.csf_latch) {
            return this.controlSurface.checkFreeVersion("Automation", value);
        }
        if (keyCode == ViewIds.csf_save || keyCode == ViewIds.csf_undo) {
            return this.controlSurface.checkFreeVersion("Save functionality", value);
        }
        return true;
    }

    @Override
    protected boolean handleSelect(int[] args, boolean relative, boolean force) {
        if (this.surfaceMode == 8) {
            return false;
        }
        try {
            switch (args[0]) {
                case 200: // Track
                    this.controlSurface.handleKey(ViewIds.page_track, args[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, args[1]);
                    if (args[1] > 0) {
                        this.controlSurface.setMode(200);
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, "Tr.Params");
                        break;
                    }
                    break;
                // Unlike the other pages, EQ sets the name and mode before updating the page key.
                case 204: // EQ
                    if (args[1] > 0) {
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, "FX Bypass");
                        this.controlSurface.setMode(204);
                    }
                    this.controlSurface.handleKey(ViewIds.page_eq, args[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, args[1]);
                    break;
                case 201: // Send
                    this.controlSurface.handleKey(ViewIds.page_send, args[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, args[1]);
                    if (args[1] > 0) {
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends");
                        this.controlSurface.setMode(201);
                    }
                    break;
                case 203: // Plugins
                    this.controlSurface.handleKey(ViewIds.page_plugin, args[1] == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, args[1]);
                    if (args[1] > 0) {
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, "Control Link");
                        this.controlSurface.setMode(203);
                    }
                    break;
                // Instrument shows no page name; it clears the cursor instead.
                case 205: // Instrument
                    this.controlSurface.handleKey(ViewIds.page_instr, args[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, args[1]);
                    if (args[1] > 0) {
                        this.controlSurface.setMode(205);
                        this.controlSurface.onCursorMoved(-1, 0);
                    }
                    break;
                case 202: // Pan
                    this.controlSurface.handleKey(ViewIds.page_pan, args[1] == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, args[1]);
                    if (args[1] > 0) {
                        // The port config is reapplied from the bank half holding channelBase:
                        // channelBase 5 gives offset 4, channelBase 2 gives 0.
                        if (this.panDirty) {
                            this.controlSurface.applyPortConfig(this.channelBase > 3 ? 4 : 0, ObjectTunnel.getPortConfig(true), this.controlSurface.getLabelRow(0), this.channelBase);
                        }
                        this.panDirty = false;
                        this.controlSurface.setMode(202);
                        this.controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    boolean isModifierKey(int keyCode) {
        // Key codes 2 and 256 count as modifiers in addition to those the base profile accepts.
        return keyCode == 2 || keyCode == 256 || super.isModifierKey(keyCode);
    }

    @Override
    protected void sendPageInit(int modeCode) {
        try {
            super.sendPageInit(modeCode);
            if (modeCode == 0) {
                this.controlSurface.handleKey(ViewIds.page_instr, DrawableIds.instr_1, -1);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean runSaveOption(int id) {
        try {
            switch (id) {
                case 0: // Save
                    this.midiOutput.sendControl(429, 1);
                    this.midiOutput.sendControl(429, 0);
                    return true;
                case 1: // Undo
                    this.midiOutput.sendControl(430, 1);
                    this.midiOutput.sendControl(430, 0);
                    return true;
                case 2: // Cancel
                    this.midiOutput.sendControl(431, 1);
                    this.midiOutput.sendControl(431, 0);
                    return true;
                case 3: // Enter
                    this.midiOutput.sendControl(432, 1);
                    this.midiOutput.sendControl(432, 0);
                    return true;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    protected void onSelect(int mode) {
        try {
            if (mode == 2) {
                if (this.controlSurface.getMode() != 202) {
                    this.midiOutput.sendButtonPress(202, 1);
                    try {
                        Thread.currentThread();
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                    this.midiOutput.sendButtonPress(202, 0);
                    try {
                        Thread.currentThread();
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean startSync() {
        if (this.midiOutput == null) {
            return false;
        }
        try {
            boolean sent = false;
            int loop = 0;
            // Each round sends a status pair with the first argument alternating 0 and 1, then
            // waits 500 ms. The loop breaks when loop reaches 31, about 15.5 seconds without a
            // response.
            while (!ObjectTunnel.dawResponded) {
                this.midiOutput.sendStatus(sent ? 1 : 0, 8, 1);
                this.midiOutput.sendStatus(sent ? 1 : 0, 8, 0);
                sent = !sent;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                loop++;
                if (loop > 30) {
                    break;
                }
            }
            // loop exceeds 30 only when the loop above broke on its limit, so a late response just
            // before the limit still counts as success.
            if (loop > 30) {
                this.controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            // Instrument page press and release, 20 ms hold and 100 ms gap, before switching to
            // pan, so the pan press arrives as a fresh page change.
            this.midiOutput.sendButtonPress(205, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            this.midiOutput.sendButtonPress(205, 0);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            this.midiOutput.sendButtonPress(202, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            this.midiOutput.sendButtonPress(202, 0);
            this.controlSurface.showDisplayText(ViewIds.assignmentDisplay, "PN");
            // The same sysex pair that handleRange sends for an upward bank step.
            this.midiOutput.sendSysex(311, 1);
            this.midiOutput.sendSysex(311, 0);
            this.modified = true;
            // Four downward bank steps follow, and then channel 0 is selected.
            sendResetPulses(-1);
            sendButton(0, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the downward bank step (sysex 310, value 1 then 0) four times, 100 ms apart, so it
     * blocks for about 400 ms. It does nothing and reports true in surfaceMode 2, and fails only
     * when there is no output.
     */
    protected boolean sendResetPulses(int mode) {
        if (this.midiOutput == null) {
            return false;
        }
        if (this.surfaceMode == 2) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            this.modified = true;
            this.midiOutput.sendSysex(310, 1);
            this.midiOutput.sendSysex(310, 0);
            try {
                Thread.currentThread();
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
        return true;
    }

    @Override
    int getBank() {
        if (this.suspended) {
            return 0;
        }
        return this.controlSurface.getMode() == 202 ? this.channelBase / 4 * 4 : 0;
    }

    @Override
    protected boolean handleButtonEvent(int id, int value, boolean special, boolean twoState) {
        try {
            if (id == ViewIds.solo) {
                if (!special) {
                    return false;
                }
                this.midiOutput.sendControl(511, value);
                return true;
            }
            if (id == ViewIds.mute) {
                if (!special) {
                    return false;
                }
                // Mute and arm use the same timed call on the current channel and differ only in
                // the second argument, 4 versus 1.
                this.midiOutput.sendTimed(this.channelBase, 4, value, 422);
                return true;
            }
            if (id == ViewIds.arm) {
                if (twoState || !special) {
                    return false;
                }
                this.midiOutput.sendTimed(this.channelBase, 1, value, 422);
                return true;
            }
            if (id == ViewIds.fa2 || id == ViewIds.mix) {
                // A special single-state mix press sends 404; any other single-state fa2 or mix
                // press sends 405. The two-state form steps the automation mode.
                if (id == ViewIds.mix && special && !twoState) {
                    this.midiOutput.sendControl(404, value);
                    return true;
                }
                if (!twoState) {
                    this.midiOutput.sendControl(405, value);
                } else {
                    // A refused feature check still consumes the event, so the base profile does
                    // not act on it.
                    if (!this.checkFeature("Automation", value)) {
                        return true;
                    }
                    // Only the press advances the mode, so the release goes to the same code as
                    // its press. Example: modeIndex 4 and a press wrap to 0 and send control 423
                    // with value 1.
                    if (value == 1) {
                        this.modeIndex++;
                        if (this.modeIndex > 4) {
                            this.modeIndex = 0;
                        }
                    }
                    this.midiOutput.sendControl(this.modeCodes[this.modeIndex], value);
                }
                return true;
            }
            if (id == ViewIds.page_plugin
                    || id == ViewIds.page_instr
                    || id == ViewIds.page_eq
                    || id == ViewIds.page_pan
                    || id == ViewIds.page_send
                    || id == ViewIds.page_track) {
                // On press the key becomes a pageIds index (eq 1, send 2, plugin 3, instr 4, track
                // 5, pan falls to 0) and that page code becomes the sub state: page_plugin gives
                // index 3, so 203.
                if (value == 1) {
                    id = id == ViewIds.page_eq ? 1
                            : id == ViewIds.page_send ? 2
                            : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
                    this.controlSurface.setSubState(this.pageIds[id]);
                }
                if (!this.controlSurface.checkEditorAccess(this.controlSurface.getSubState(), value)) {
                    return true;
                }
                // A release with no sub state sends the current mode's code instead, so the
                // release pairs with a page button.
                id = value == 0 && this.controlSurface.getSubState() == 0 ? this.controlSurface.getMode()
                        : this.controlSurface.getSubState();
                this.midiOutput.sendButtonPress(id, value);
                return true;
            }
            if (id == ViewIds.tp_win) {
                // A two-state tp_win is left to the base profile.
                if (twoState) {
                    return false;
                }
                this.midiOutput.sendControl(405, value);
            } else if (id == ViewIds.tp_bta) {
                if (!twoState) {
                    this.midiOutput.sendControl(404, value);
                } else {
                    // The 506 pulse comes before the press and after the release, so 504 is sent
                    // while the modifier is active.
                    if (value == 1) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                    this.midiOutput.sendControl(504, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                }
            } else if (id == ViewIds.tp_out) {
                if (!twoState) {
                    // Single-state tp_out sends a pitch message on 510, while the single-state
                    // tp_in and tp_bta branches send controls.
                    this.midiOutput.sendPitch(510, value);
                } else {
                    if (value == 1) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                    this.midiOutput.sendControl(501, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                }
            } else if (id == ViewIds.tp_in) {
                if (!twoState) {
                    this.midiOutput.sendControl(508, value);
                } else {
                    if (value == 1) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                    this.midiOutput.sendControl(500, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                }
            } else if (id == ViewIds.tp_locr || id == ViewIds.fa4
                    || id == ViewIds.ft5) {
                // Single-state uses the 506 wrapper around 501, and two-state the 507 wrapper; the
                // tp_locl group below does the same around 500.
                if (!twoState) {
                    if (value == 1) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                    this.midiOutput.sendControl(501, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                } else {
                    if (value == 1) {
                        this.midiOutput.sendControl(507, 1);
                        this.midiOutput.sendControl(507, 0);
                    }
                    this.midiOutput.sendControl(501, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(507, 1);
                        this.midiOutput.sendControl(507, 0);
                    }
                }
            } else if (id == ViewIds.tp_locl || id == ViewIds.fa1
                    || id == ViewIds.ft1) {
                if (!twoState) {
                    if (value == 1) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                    this.midiOutput.sendControl(500, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(506, 1);
                        this.midiOutput.sendControl(506, 0);
                    }
                } else {
                    if (value == 1) {
                        this.midiOutput.sendControl(507, 1);
                        this.midiOutput.sendControl(507, 0);
                    }
                    this.midiOutput.sendControl(500, value);
                    if (value == 0) {
                        this.midiOutput.sendControl(507, 1);
                        this.midiOutput.sendControl(507, 0);
                    }
                }
            } else if (id == ViewIds.fa3) {
                // Steps the automation mode like two-state mix, but with no feature check.
                if (value == 1) {
                    this.modeIndex++;
                    if (this.modeIndex > 4) {
                        this.modeIndex = 0;
                    }
                }
                this.midiOutput.sendControl(this.modeCodes[this.modeIndex], value);
                return true;
            } else if (id == ViewIds.bt_locl) {
                // Without special, the key sends 500 wrapped by 507 when twoState and by 506
                // otherwise. With special, two-state returns false and single-state is consumed
                // without sending.
                if (!special) {
                    if (twoState) {
                        if (value == 1) {
                            this.midiOutput.sendControl(507, 1);
                            this.midiOutput.sendControl(507, 0);
                        }
                        this.midiOutput.sendControl(500, value);
                        if (value == 0) {
                            this.midiOutput.sendControl(507, 1);
                            this.midiOutput.sendControl(507, 0);
                        }
                    } else {
                        if (value == 1) {
                            this.midiOutput.sendControl(506, 1);
                            this.midiOutput.sendControl(506, 0);
                        }
                        this.midiOutput.sendControl(500, value);
                        if (value == 0) {
                            this.midiOutput.sendControl(506, 1);
                            this.midiOutput.sendControl(506, 0);
                        }
                    }
                } else if (twoState) {
                    return false;
                }
            } else if (id == ViewIds.bt_locr) {
                if (!special) {
                    if (twoState) {
                        if (value == 1) {
                            this.midiOutput.sendControl(507, 1);
                            this.midiOutput.sendControl(507, 0);
                        }
                        this.midiOutput.sendControl(501, value);
                        if (value == 0) {
                            this.midiOutput.sendControl(507, 1);
                            this.midiOutput.sendControl(507, 0);
                        }
                    } else {
                        if (value == 1) {
                            this.midiOutput.sendControl(506, 1);
                            this.midiOutput.sendControl(506, 0);
                        }
                        this.midiOutput.sendControl(501, value);
                        if (value == 0) {
                            this.midiOutput.sendControl(506, 1);
                            this.midiOutput.sendControl(506, 0);
                        }
                    }
                } else if (twoState) {
                    return false;
                }
            } else {
                // Unmatched ids go to the base profile.
                return false;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected boolean handleRange(int id, int dir, int type) {
        try {
            switch (id) {
                case -1:
                    if (type == 1) {
                        this.modified = true;
                    }
                    // Only the press marks the surface modified. On release, a negative
                    // lastTouched is reset to 0.
                    this.midiOutput.sendSysex(dir < 0 ? 310 : 311, type);
                    if (type == 0 && this.lastTouched < 0) {
                        this.lastTouched = 0;
                    }
                    return true;
                case 0:
                    // Inside the bank only the release moves the selection; the press is consumed
                    // with no output.
                    if (dir < 0 && this.channelBase > 0
                            || (dir > 0 && this.channelBase < 7)) {
                        if (type == 0) {
                            this.sendButton(this.channelBase + dir, false);
                        }
                        return true;
                    }
                    // At an edge the press wraps: from channel 7 moving up lastTouched becomes 0
                    // and the bank steps up, sending 311 with 1 then 0; from 0 moving down it
                    // becomes 7. A wrap already pending returns false.
                    if (type == 1) {
                        if (this.lastTouched >= 0) {
                            return false;
                        }
                        this.lastTouched = this.channelBase == 7 ? 0 : 7;
                        handleRange(-1, dir, 1);
                        handleRange(-1, dir, 0);
                    }
                    return true;
                // id 1 sends its own down/up pair, 312 and 313, and marks the surface modified
                // only on press.
                case 1:
                    if (type == 1) {
                        this.modified = true;
                    }
                    this.midiOutput.sendSysex(dir < 0 ? 312 : 313, type);
                    return true;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected boolean acceptsMessage(int[] data, boolean special, boolean twoState) {
        if ((data[1] & 8) != 0 && data[2] > 0)
        {
            this.channelBase = data[0];
        }
        return false;
    }

    @Override
    protected boolean handleTextInput(int ofs, String text) {
        String display = null;
        if (ofs == 0) { // names
            try {
                if (this.controlSurface.getMode() == 202 || this.controlSurface.getSubState() == 202) {
                    this.controlSurface.setLabels(0, text, -1);
                    // The track name display shows the trimmed name of the current channel.
                    this.controlSurface.showDisplayText(ViewIds.trackNameDisplay, this.controlSurface.getLabelRow(0)[this.channelBase].trim()); // pan mode
                    this.controlSurface.applyPortConfig(this.active ? this.focusedControl / 4 * 4 : this.getBank(), null, this.controlSurface.getLabelRow(0), this.channelBase);
                    this.panDirty = false;
                } else if (this.controlSurface.getMode() == 200 || this.controlSurface.getSubState() == 200
                        || this.controlSurface.getMode() == 204 || this.controlSurface.getSubState() == 204
                        || this.controlSurface.getMode() == 201 || this.controlSurface.getSubState() == 201
                        || this.controlSurface.getMode() == 203 || this.controlSurface.getSubState() == 203) {
                    this.controlSurface.setLabels(1, text, -1);
                    this.controlSurface.applyPortConfig(this.active ? this.focusedControl / 4 * 4 : this.getBank(), null, this.controlSurface.getLabelRow(1), this.channelBase);
                    this.panDirty = false;
                }
                // lastTouched is the channel chosen by a wrapping step in handleRange; its name is
                // shown and it is selected once the new bank's names have arrived.
                if (this.lastTouched != -1) {
                    this.controlSurface.showDisplayText(ViewIds.trackNameDisplay, this.controlSurface.getLabelRow(0)[this.lastTouched]);
                    this.sendButton(this.lastTouched, false);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (ofs == 1) {
            try {
                this.controlSurface.setLabels(2, text, -1);
                if (this.controlSurface.getLastSelected() != -1) {
                    // Values are fixed seven-character cells, so channel 3 reads characters 21 to
                    // 27. A short text throws, and the method then returns false.
                    ofs = (this.active ? this.focusedControl : this.controlSurface.getLastSelected()) * 7;
                    display = text.substring(ofs, ofs + 7);
                    this.controlSurface.showDisplayText(ViewIds.valueDisplay, display);
                }
                return true;
            } catch (Exception ignored) {
            }
        } else if (ofs == 2) { // assignments
            // Assignment text is shown whole; a display failure is only printed, and the method
            // still returns true.
            display = text;
            try {
                this.controlSurface.showDisplayText(ViewIds.assignmentDisplay, display);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ignored) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleSysex(int[] code, boolean special, boolean button) {
        try {
            switch (code[0]) {
                case 423: // read
                    this.pressCount = 0;
                    this.pendingSelection = 1;
                    // fall through
                case 424:
                case 426:
                case 427:
                    this.pressCount++;
                    if (code[1] == 1) {
                        switch (code[0]) {
                            case 423:
                                this.modeIndex = 0;
                                this.pendingSelection = 0;
                                break;
                            case 424:
                                this.modeIndex = 4;
                                this.pendingSelection = 4;
                                break;
                            case 426:
                                this.modeIndex = 2;
                                this.pendingSelection = 2;
                                break;
                            case 427:
                                this.modeIndex = 3;
                                this.pendingSelection = 3;
                                break;
                        }
                    }
                    if (this.pressCount == 4 && this.pendingSelection == 1) { // read off
                        this.modeIndex = 1;
                    } else {
                        if (code[1] == 0) {
                            return true;
                        }
                    }
                    // In surfaceMode 0 the mix key is redrawn, but only when button is set; other
                    // modes send the mode's color and icon to the sub-activity port at fa3.
                    if (this.surfaceMode == 0) {
                        if (button) {
                            this.controlSurface.handleKey(ViewIds.mix, this.modeIcons[this.modeIndex],
                                    this.controlSurface.getSkinColor(this.modeLevels[this.modeIndex]));
                        }
                    } else if (this.midiSubActivity != null && this.midiSubActivity.getPort() != null) {
                        this.midiSubActivity.getPort().setRouteValue(ViewIds.fa3,
                                this.controlSurface.getSkinColor(this.modeLevels[this.modeIndex]), this.modeIcons[this.modeIndex]);
                    }
                    return true;
                // Track in and out values are forwarded to the sub-activity only in surfaceMode 1
                // and only while its slot 0 is unassigned; otherwise false is returned.
                case 508: // track in
                    if (this.midiSubActivity != null && this.surfaceMode == 1) {
                        if (!this.midiSubActivity.isAssigned(0)) {
                            this.midiSubActivity.sendRouted(ViewIds.tp_in, -1, code[1]);
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                case 510: // track out
                    if (this.midiSubActivity != null && this.surfaceMode == 1) {
                        if (!this.midiSubActivity.isAssigned(0)) {
                            this.midiSubActivity.sendRouted(ViewIds.tp_out, -1, code[1]);
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
            }

        } catch (Exception ignored) {
        }
        // All other codes, and any exception above, are handed to the base profile.
        return super.handleSysex(code, special, button);
    }

    @Override
    boolean handleIgnored(int[] data, boolean fromDevice, boolean special) {
        return false;
    }

    @Override
    protected void onStateChange(int keyMode, boolean force) {
        try {
            if (keyMode == 0) {
                this.controlSurface.handleKey(ViewIds.mix, !force ? DrawableIds.mix_0 : DrawableIds.edit_0, 0);
            } else if (keyMode == 1) {
                this.controlSurface.handleKey(ViewIds.mix, this.modeIcons[this.modeIndex],
                        this.controlSurface.getSkinColor(this.modeLevels[this.modeIndex]));
            } else if (keyMode == 2) {
                DeviceUtils.logIfVerbose(1, "current page is " + this.controlSurface.getMode());
                for (int i = 0; i < this.pageIds.length; i++) {
                    if (this.controlSurface.getMode() == this.pageIds[i]) {
                        this.controlSurface.handleKey(this.pageViewIds[i], -1, this.controlSurface.getSkinColor(9));
                    } else {
                        this.controlSurface.handleKey(this.pageViewIds[i], -1, this.controlSurface.getSkinColor(8));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected String getProfileName() {
        return "Studio One";
    }

    @Override
    protected CharSequence[] getMenuItems() {
        return new CharSequence[]{"Save", "Undo", "Cancel", "Enter"};
    }

    @Override
    protected boolean supportsPage(int id) {
        return false;
    }
}
