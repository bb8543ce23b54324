/*
 * Translates touch-surface events into MIDI commands for one DAW profile, and turns that DAW's
 * replies back into page icons, display texts and labels. Buttons, range controls and toggles
 * arrive through handleButtonEvent, handleRange and handleToggle, and leave through midiOutput.
 * Replies come back through handleSelect, handleSysex, acceptsMessage and handleTextInput, which
 * update shared state such as pluginMode, dualMode, faderIndex, channelBase and the FX, send and
 * instr slot masks. The button handlers read that state again, for example the scroll arrows in
 * plugin mode. startSync runs a fixed, timed sequence of queries, so the surface and the DAW start
 * from the same page and channel.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Subclass of DawProfile. The protected hooks it overrides are called by the profile machinery,
 * and most return true when they have consumed an event and false when it should go on to other
 * handling.
 */
class ReaperSurface extends DawProfile {
    /**
     * Text before the first '.' of the last type 2 text input, with one leading zero removed; it
     * is shown after the '|' in the assignment display.
     */
    String channelLabel = "";
    /**
     * counterA and counterB are zeroed on each press of range control 1. currentChannel is the
     * parsed channel number minus one and starts at 10. faderIndex selects the current automation
     * entry in the three fader arrays, from 0 to 4.
     */
    int counterA, counterB, currentChannel, faderIndex;
    /**
     * Time in milliseconds of the latest startSync call.
     */
    long lastSendTime;
    /**
     * Parallel five-entry tables indexed by faderIndex: the outgoing code, the icon drawable, and
     * the skin colour type used for the mix/fa3 button.
     */
    int[] faderCodes, faderIcons, faderTypes;
    /**
     * Arm state per channel, from acceptsMessage messages with flag bit 8. An index outside 0..7
     * throws, and the catch there prints the error.
     */
    private boolean[] channelArmed;
    /**
     * Channel to reselect after leaving the plugin page, or -1 for none; it is set when the plugin
     * page button is pressed and cleared by handleSelect.
     */
    private int savedChannel;

    /**
     * Together with rightHeld, this holds which scrub buttons (435 and 436) are down, and decides
     * ObjectTunnel.scrubDirection.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Set to true by handleSelect for plugin-type pages and dual-mode messages. While it is true
     * and page 203 is the mode or sub state, acceptsMessage tracks slot masks instead of channels.
     * The transport buttons also send 500/501 codes instead of trackOffset codes.
     */
    private boolean pluginMode;
    /**
     * Set when handleSelect sees a state value of 2. It changes how handleSelect decodes state,
     * doubles getBeatsFactor and makes text input set selectedIndex.
     */
    private boolean dualMode;
    /**
     * When true, acceptsMessage still records arm state but skips the channel selection;
     * handleRange clears it on every call.
     */
    private boolean ignoreUpdates;
    /**
     * When true, a channel label that is not a number makes handleTextInput return without
     * updating the display or calling startDaw.
     */
    private boolean ignoreParseErrors;
    /**
     * Offset from 0 to 8 added to base code 403 by the locate and nudge buttons; tp_bta can push
     * it to 8 before it wraps.
     */
    private int trackOffset;
    /**
     * Bit i is set once FX slot i has been reported; bit 0 is forced on whenever any other bit is
     * set, so the first slot stays reachable by scrolling up.
     */
    private int fxSlotMask;
    private int currentFxIndex;
    private int currentSendIndex;
    private int currentInstrIndex;
    private int instrSlotMask;
    private int sendSlotMask;
    /**
     * Channel selected by the last acceptsMessage channel message, replayed as a select on the
     * next range press outside plugin mode. It starts at 0, not -1, so the first such press
     * selects channel 0.
     */
    private int pendingChannel;

    ReaperSurface(DawcDevice device, ControlSurface surface) {
        super(device, surface);
        channelArmed = new boolean[8];
        savedChannel = -1;
        profileName = "Reaper";
        faderIndex = 2;
        dawType = 7;
        // Starts on sub state 202, which is pageCodes[0], the pan page.
        controlSurface.setSubState(202);
        // Codes 423 to 427 match the read/write/off/touch/latch cases in handleSysex; with
        // faderIndex 2 the first code sent is 425.
        faderCodes = new int[]{423, 424, 425, 426, 427};
        faderIcons = new int[]{DrawableIds.read_0, DrawableIds.write_1, DrawableIds.off_0, DrawableIds.touch_0, DrawableIds.latch_1};
        faderTypes = new int[]{9, 9, 8, 9, 9};
        // Maps a page action to its page code: action 0 gives 202 (pan), 1 gives 204, 2 gives 201
        // (send), 3 gives 203 (plugin), 4 gives 205, and 5 gives 200. handleSelect uses the same
        // codes.
        pageCodes = new int[]{202, 204, 201, 203, 205, 200};
        controlLabels = new String[][]{{"SMPTE", "Name", "Flip", "Global"}, {"Track", "Send", "Pan", "Plugin", "EQ", "Instr"}, {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"}, {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"}, {"Track", "Items", "Takes", "Create", "Project", "Mixer", "TrackFX", "Master"}, {"Shift", "Option", "Read", "Write", "Trim", "Save", "Undo"}, {"Ctrl", "Alt", "Touch", "Latch", "Group", "Cancel", "Enter"}, {"Marker", "Nudge", "Cycle", "Rec.Mode", " ", "Click", "Unsolo"}};
        // Must keep the same shape as controlLabels, row by row, because each label has a group
        // value at the same position; all eight rows match in length here.
        controlGroups = new int[][]{{0, 0, 1, 1}, {0, 0, 0, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2}, {0, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 2, 2, 2, 1, 1}, {1, 1, 2, 2, 0, 1, 1}, {2, 2, 0, 1, 1, 0, 0}};
        lockableIds = new int[]{ViewIds.csf_eq, ViewIds.csf_shift, ViewIds.csf_alt, ViewIds.csf_control, ViewIds.csf_option, ViewIds.csf_marker};

        // An exception on any channel ends the loop for the remaining channels without notice, but
        // construction still goes on.
        try {
            for (int i = 0; i < 8; i++) {
                ObjectTunnel.setChannelFlag(i, 512, true);
                ObjectTunnel.setChannelOption(i, 0);
                controlSurface.getEncoder2(i).configure(6, 10);
            }
        } catch (Exception ignored) {
        }

        // A value of 7 or more makes startSync send 312 rather than 310.
        currentChannel = 10;
    }

    /**
     * Clears the send and instr slot state, and the FX state only when clearFx is true. Only in
     * surfaceMode 0 does it then paint the scroll arrows with the icons that acceptsMessage uses
     * when a mask is empty.
     */
    private void resetSelection(boolean clearFx) {
        sendSlotMask = 0;
        instrSlotMask = 0;
        currentInstrIndex = 0;
        currentSendIndex = 0;
        if (clearFx) {
            currentFxIndex = 0;
            fxSlotMask = 0;
        }
        if (surfaceMode != 0) {
            return;
        }
        try {
            controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_1, -1);
            controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_1, -1);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean handleButtonEvent(int event, int state, boolean captureActive, boolean globalPressed) {
        try {
            if (event == ViewIds.solo) {
                if (captureActive) {
                    midiOutput.handleResponse(2, state);
                    return true;
                }
                return false;
            } else if (event == ViewIds.mix || event == ViewIds.fa2 || event == ViewIds.fa3) {
                // fa2, and mix without globalPressed, go to code 508. fa3, and mix with
                // globalPressed, cycle the automation mode.
                if ((event != ViewIds.mix || globalPressed) && event != ViewIds.fa2) {
                    if (!checkFeature("Automation", state)) {
                        return true;
                    }
                    // The index moves only on press, so the release sends the same code again:
                    // index 4 becomes 0 on press, then 423 is sent for both press and release.
                    if (state == 1) {
                        faderIndex++;
                        if (faderIndex > 4) {
                            faderIndex = 0;
                        }
                    }

                    // Code 421 wraps the automation code: on press it is sent before it, on
                    // release after it.
                    if (captureActive && state == 1) {
                        midiOutput.handleResponse(421, state);
                    }
                    midiOutput.handleResponse(faderCodes[faderIndex], state);
                    if (captureActive && state == 0) {
                        midiOutput.handleResponse(421, state);
                    }
                    return true;
                } else {
                    midiOutput.handleResponse(508, state);
                    return true;
                }
            } else if (event == 304) {
                if (captureActive) {
                    midiOutput.handleResponse(400, state);

                    return true;
                }
                return false;
            } else if (event == ViewIds.page_plugin || event == ViewIds.csf_plugin || event == ViewIds.page_eq ||
                    event == ViewIds.csf_eq || event == ViewIds.csf_instr || event == ViewIds.page_send || event ==
                    ViewIds.page_pan || event == ViewIds.csf_pan || event == ViewIds.csf_send) {


                // Pan and send pages need no feature check. When the Editor check fails, the event
                // is still consumed by the final return true and nothing is sent.
                if (event == ViewIds.csf_pan || event == ViewIds.csf_send || event == ViewIds.page_pan || event ==
                        ViewIds.page_send || this.checkFeature("Editor", state)) {
                    // If the plugin page is already showing, the plugin button sends 317 instead.
                    // Otherwise a press remembers channelBase, and handleSelect reselects that
                    // channel later.
                    if (event == ViewIds.page_plugin && pluginMode) {
                        if (controlSurface.getMode() == 203) {
                            midiOutput.handleResponse(317, state);
                            return true;
                        } else if (state == 1) {
                            savedChannel = channelBase;
                        }
                    }

                    if (state == 1) {
                        // In surfaceMode 0 the page_ views choose the action, and in other modes
                        // the csf_ views do. For example, page_send gives action 2, which is
                        // pageCodes[2] = 201.
                        if (surfaceMode == 0) {
                            resetSelection(true);
                            int action = event == ViewIds.page_eq ? 1 : (event == ViewIds.page_send ? 2 : (event == ViewIds.page_plugin ? 3 : (event == ViewIds.page_instr ? 4 : (event == ViewIds.page_track ? 5 : 0))));
                            controlSurface.setSubState(pageCodes[action]);

                        } else {
                            int action = event == ViewIds.csf_send ? 2 : (event == ViewIds.csf_pan ? 0 : (event == ViewIds.csf_plugin ? 3 : (event == ViewIds.csf_eq ? 1 : (event == ViewIds.csf_instr ? 4 : 0))));
                            controlSurface.setSubState(pageCodes[action]);
                        }
                    }
                    // on release without a sub state, the mode is reported instead
                    int code = state == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState();
                    // Queries the DAW with the page code on press, and on release with the sub
                    // state, or with the mode when the sub state is 0.
                    midiOutput.queryParam(code, state);

                    return true;
                }
                return true;
            } else if (event == ViewIds.page_instr) {
                // scroll fx/track/send parameter up
                if (controlSurface.getMode() == 203 && state != 0) {
                    if (captureActive) {
                        if (currentFxIndex > 0 && (fxSlotMask & 1 << (currentFxIndex - 1)) != 0) {
                            midiOutput.setChannelState(currentFxIndex - 1, 8, 1);
                            midiOutput.setChannelState(currentFxIndex - 1, 8, 0);
                        }
                    } else if (globalPressed) {
                        if (currentSendIndex > 0 && (sendSlotMask & 1 << (currentSendIndex - 1)) != 0) {
                            midiOutput.setChannelState(currentSendIndex - 1, 2, 1);
                            midiOutput.setChannelState(currentSendIndex - 1, 2, 0);
                        }
                    } else {
                        if (currentInstrIndex > 0 && (instrSlotMask & 1 << (currentInstrIndex - 1)) != 0) {
                            midiOutput.setChannelState(currentInstrIndex - 1, 4, 1);
                            midiOutput.setChannelState(currentInstrIndex - 1, 4, 0);
                        }
                    }
                }
                return true;
            } else if (event == ViewIds.page_track) {
                // scroll fx/track/send parameter down
                if (controlSurface.getMode() == 203 && state != 0) {
                    if (captureActive) {
                        if (currentFxIndex < 7 && (fxSlotMask & 1 << (currentFxIndex + 1)) != 0) {
                            midiOutput.setChannelState(currentFxIndex + 1, 8, 1);
                            midiOutput.setChannelState(currentFxIndex + 1, 8, 0);
                        }
                    } else if (globalPressed) {
                        if (currentSendIndex < 7 && (sendSlotMask & 1 << (currentSendIndex + 1)) != 0) {
                            midiOutput.setChannelState(currentSendIndex + 1, 2, 1);
                            midiOutput.setChannelState(currentSendIndex + 1, 2, 0);
                        }
                    } else {
                        if (currentInstrIndex < 7 && (instrSlotMask & 1 << (currentInstrIndex + 1)) != 0) {
                            midiOutput.setChannelState(currentInstrIndex + 1, 4, 1);
                            midiOutput.setChannelState(currentInstrIndex + 1, 4, 0);
                        }
                    }
                }
                return true;
            } else if (event == ViewIds.shift) {
                // Repaints the arrows from the send mask, or from the instr mask while global is
                // held. It returns false so that shift keeps its normal handling.
                if (!captureActive && controlSurface.getMode() == 203 && state != 0) {
                    try {
                        if (!globalPressed) {
                            controlSurface.handleKey(ViewIds.page_instr, sendSlotMask != 0 ? DrawableIds.m_up_single_0 : DrawableIds.m_up_single_1, -1);
                            controlSurface.handleKey(ViewIds.page_track, sendSlotMask != 0 ? DrawableIds.m_down_single_0 : DrawableIds.m_down_single_1, -1);
                        } else {
                            controlSurface.handleKey(ViewIds.page_instr, instrSlotMask != 0 ? DrawableIds.m_up_single_0 : DrawableIds.m_up_single_1, -1);
                            controlSurface.handleKey(ViewIds.page_track, instrSlotMask != 0 ? DrawableIds.m_down_single_0 : DrawableIds.m_down_single_1, -1);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return false;
            } else if (event == ViewIds.alt) {
                if (controlSurface.getMode() == 203 && state != 0) {
                    try {
                        // Recurses with globalPressed in the capture position and false for
                        // global. The shift branch therefore repaints from the send mask only when
                        // globalPressed is false; otherwise it does nothing and returns false.
                        if (captureActive) {
                            return handleButtonEvent(ViewIds.shift, state, globalPressed, false);
                        } else {
                            // Without capture, alt shows the arrow state of the FX slot list.
                            controlSurface.handleKey(ViewIds.page_instr, fxSlotMask != 0 ? DrawableIds.m_up_single_0 : DrawableIds.m_up_single_1, -1);
                            controlSurface.handleKey(ViewIds.page_track, fxSlotMask != 0 ? DrawableIds.m_down_single_0 : DrawableIds.m_down_single_1, -1);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return false;
            } else if (event == ViewIds.tp_locl || event == ViewIds.fa1 || event == ViewIds.ft1) {
                // Outside plugin mode, the locate-left view sends 407 or 403. The other two views
                // step trackOffset down to a floor of 0 on press and send 403 plus the offset. In
                // plugin mode, code 500 is sent through sendWithDelay, with 420 or 421 depending
                // on global.
                if (!pluginMode) {
                    if (event == ViewIds.tp_locl) {
                        midiOutput.handleResponse(globalPressed ? 407 : 403, state);
                    } else {
                        if (state > 0 && trackOffset > 0) {
                            trackOffset--;
                        }
                        midiOutput.handleResponse(trackOffset + 403, state);
                    }
                } else {
                    if (!globalPressed) {
                        midiOutput.sendWithDelay(500, state, 420);
                    } else {
                        midiOutput.sendWithDelay(500, state, 421);
                    }
                }

                return true;
            } else if (event == ViewIds.tp_locr || event == ViewIds.fa4 || event == ViewIds.ft5) {
                // Outside plugin mode, trackOffset steps up to 7 on press and 403 plus the offset
                // is sent. In plugin mode, code 501 is sent through sendWithDelay, with 420 or
                // 421.
                if (!pluginMode) {
                    if (event == ViewIds.tp_locl) {
                        midiOutput.handleResponse(!globalPressed ? 404 : 408, state);
                    } else {
                        if (state > 0 && trackOffset < 7) {
                            trackOffset++;
                        }
                        midiOutput.handleResponse(trackOffset + 403, state);
                    }
                } else {
                    if (!globalPressed) {
                        midiOutput.sendWithDelay(501, state, 420);
                    } else {
                        midiOutput.sendWithDelay(501, state, 421);
                    }

                }
                return true;
            } else if (event == ViewIds.tp_in) {
                if (!pluginMode) {
                    midiOutput.handleResponse(!globalPressed ? 405 : 409, state);
                } else {
                    // 506 brackets the move: on press it goes out before the 500 code, and on
                    // release after it. A 20 ms pause separates 506 from the move.
                    if (state == 1) {
                        midiOutput.handleResponse(506, 1);
                    }
                    try {
                        Thread.currentThread().sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                    if (!globalPressed) {
                        midiOutput.sendWithDelay(500, state, 422);
                    } else {
                        midiOutput.broadcastParam(500, state);
                    }
                    if (state == 0) {
                        midiOutput.handleResponse(506, 0);
                    }
                }
                return true;
            } else if (event == ViewIds.tp_out) {
                if (!pluginMode) {
                    midiOutput.handleResponse(!globalPressed ? 406 : 410, state);
                } else {
                    // Same bracketing with 506 as for tp_in, but with code 501.
                    if (state == 1) {
                        midiOutput.handleResponse(506, 1);
                    }
                    try {
                        Thread.currentThread().sleep(20);
                    } catch (InterruptedException ignored) {
                    }

                    if (!globalPressed) {
                        midiOutput.sendWithDelay(501, state, 422);
                    } else {
                        midiOutput.broadcastParam(501, state);
                    }
                    if (state == 0) {
                        midiOutput.handleResponse(506, 0);
                    }
                }

                return true;
            } else if (event == ViewIds.tp_bta) {
                if (globalPressed) {
                    if (!checkFeature("Setting markers", state)) {
                        return true;
                    }
                    // Post-increment compares the old value. From 7, the offset becomes 8 and 411
                    // is sent; on the next press it wraps to 0 and 403 is sent. A release resends
                    // the current offset without changing it.
                    if (state > 0 && trackOffset++ > 7) {
                        trackOffset = 0;
                    }
                    midiOutput.sendWithDelay(403 + trackOffset, state, 421);
                } else {
                    midiOutput.handleResponse(510, state);
                }
                return true;
            } else if (event == ViewIds.tp_win) {
                // With global held, this falls through to the final return false, so the event is
                // not consumed here.
                if (!globalPressed) {
                    midiOutput.handleResponse(508, state);
                    return true;
                }
            } else if (event == ViewIds.bt_locl) {
                // With no modifier, acts as the nudge-left path; with global only, as tp_in; with
                // both, returns false to pass the event on. With capture only, it is consumed
                // without sending anything.
                if (!globalPressed && !captureActive) {
                    if (!pluginMode) {
                        if (event == ViewIds.tp_locl) {
                            midiOutput.handleResponse(globalPressed ? 407 : 403, state);
                        } else {
                            if (state > 0 && trackOffset > 0) {
                                trackOffset--;
                            }
                            midiOutput.handleResponse(trackOffset + 403, state);
                        }
                    } else {
                        if (!globalPressed) {
                            midiOutput.sendWithDelay(500, state, 420);
                        } else {
                            midiOutput.sendWithDelay(500, state, 421);
                        }
                    }
                } else if (globalPressed && !captureActive) {
                    if (!pluginMode) {
                        midiOutput.handleResponse(!globalPressed ? 405 : 409, state);
                    } else {
                        if (state == 1) {
                            midiOutput.handleResponse(506, 1);
                        }
                        try {
                            Thread.currentThread().sleep(20);
                        } catch (InterruptedException ignored) {
                        }
                        if (!globalPressed) {
                            midiOutput.sendWithDelay(500, state, 422);
                        } else {
                            midiOutput.broadcastParam(500, state);
                        }
                        if (state == 0) {
                            midiOutput.handleResponse(506, 0);
                        }
                    }
                } else if (globalPressed && captureActive) {
                    return false;
                }
                return true;
            } else if (event == ViewIds.bt_locr) {
                // Mirror of bt_locl: with no modifier it acts as the nudge-right path, with global
                // only as tp_out, and with both it passes the event on.
                if (!globalPressed && !captureActive) {
                    if (!pluginMode) {
                        if (event == ViewIds.tp_locl) {
                            midiOutput.handleResponse(!globalPressed ? 404 : 408, state);
                        } else {
                            if (state > 0 && trackOffset < 7) {
                                trackOffset++;
                            }
                            midiOutput.handleResponse(trackOffset + 403, state);
                        }
                    } else {
                        if (!globalPressed) {
                            midiOutput.sendWithDelay(501, state, 420);
                        } else {
                            midiOutput.sendWithDelay(501, state, 421);
                        }
                    }
                } else if (globalPressed && !captureActive) {
                    if (!pluginMode) {
                        midiOutput.handleResponse(!globalPressed ? 406 : 410, state);
                    } else {
                        if (state == 1) {
                            midiOutput.handleResponse(506, 1);
                        }
                        try {
                            Thread.currentThread().sleep(20);
                        } catch (InterruptedException ignored) {
                        }

                        if (!globalPressed) {
                            midiOutput.sendWithDelay(501, state, 422);
                        } else {
                            midiOutput.broadcastParam(501, state);
                        }
                        if (state == 0) {
                            midiOutput.handleResponse(506, 0);
                        }
                    }
                } else if (globalPressed && captureActive) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected boolean isAllowed(int event, int state) {
        if (!(event == ViewIds.csf_track || event == ViewIds.csf_eq || event == ViewIds.csf_plugin || event == ViewIds.csf_instr)) {
            if (event == ViewIds.csf_save) {
                return this.controlSurface.checkFreeVersion("Save functionality", state);
            } else {
                if ((event == ViewIds.csf_read || event == ViewIds.csf_write || event == ViewIds.csf_touch || event == ViewIds.csf_latch || event == ViewIds.csf_trim)) {
                    return this.controlSurface.checkFreeVersion("Automation", state);
                }
            }
        } else {
            return controlSurface.checkFreeVersion("Editor", state);
        }
        return true;
    }

    @Override
    protected boolean handleSelect(int[] parameters, boolean captureActive, boolean globalPressed) {
        try {

            // A state value of 2 switches on dual mode, which also implies plugin mode.
            if (parameters[1] == 2) {
                this.dualMode = true;
                pluginMode = true;
            }
            if (surfaceMode == 8) { // for tablet updates no index matters, only id
                if (parameters[1] > 0) {
                    if (parameters[0] == 204 || parameters[0] == 201 || parameters[0] == 203) {
                        pluginMode = true;
                    }
                    if (parameters[0] == 203) {
                        ((TabletView) controlSurface).setChannelState(-1, 317, false);
                    }
                }
                return false;
            }

            // In dual mode only the value 2 counts as active: 2 becomes 1, and any other value, 1
            // included, becomes 0. Otherwise the raw value is used.
            int state = this.dualMode ? parameters[1] == 2 ? 1 : 0 : parameters[1];

            if (state == 1) {
                // The send, Actions (204) and plugin pages set input with 8, and the other pages
                // with -1.
                boolean isPlugin = parameters[0] == 204 || parameters[0] == 201 || parameters[0] == 203;
                controlSurface.setInput(isPlugin, isPlugin ? 8 : -1);
                if (isPlugin) {
                    pluginMode = true;
                }
            }

            switch (parameters[0]) {
                case 200:
                    controlSurface.handleKey(ViewIds.page_track, state == 1 ? DrawableIds.track_1 : DrawableIds.track_0, state);
                    break;
                case 201:
                    controlSurface.handleKey(ViewIds.page_send, state == 1 ? DrawableIds.send_1 : DrawableIds.send_0, state);
                    if (state > 0) {
                        controlSurface.setMode(201);
                        // Keeps a Sends or Receive title already shown by the DAW, and writes
                        // "Sends Tr." only when neither word appears.
                        if (controlSurface.getViewText(ViewIds.pNameDisplay).indexOf("Sends") < 0 && controlSurface.getViewText(ViewIds.pNameDisplay).indexOf("Receive") < 0) {
                            controlSurface.showDisplayText(ViewIds.pNameDisplay, "Sends Tr.");
                        }

                        this.pluginMode = true;
                    }
                    break;
                case 202:
                    controlSurface.handleKey(ViewIds.page_pan, state == 1 ? DrawableIds.pan_1 : DrawableIds.pan_0, state);
                    if (state > 0) {
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Pan");
                        controlSurface.setMode(202);
                    }
                    break;
                case 203:
                    controlSurface.handleKey(ViewIds.page_plugin, state == 1 ? DrawableIds.plugin_1 : DrawableIds.plugin_0, state);
                    if (state > 0) {
                        controlSurface.setMode(203);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Plugin");
                        this.pluginMode = true;
                    }
                    break;
                case 204:
                    controlSurface.handleKey(ViewIds.page_eq, state == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, state);
                    if (state > 0) {
                        controlSurface.setMode(204);
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, "Actions");
                        this.pluginMode = true;
                    }
                    break;
                case 205:
                    controlSurface.handleKey(ViewIds.page_instr, state == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, state);

                    break;
            }

            // Pairs with the plugin button press in handleButtonEvent: once a page other than 203
            // is activated, the remembered channel is selected again, a single time.
            if (pluginMode && savedChannel != -1 && state > 0 ) {
                if(controlSurface.getMode() != 203) {
					midiOutput.setChannelState(savedChannel, 8, 1);
					savedChannel = -1;
				}
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    boolean isModifierKey(int type) {
        // Case 1 is true unless surfaceMode is 0, pluginMode is on and page 203 is the mode or sub
        // state. Case 32 is true unless pluginMode is on and page 203 is current. Case 256 is true
        // only on the pan page 202.
        switch (type) {
            case 1:
                return surfaceMode == 0 && pluginMode ? controlSurface.getMode() != 203 && controlSurface.getSubState() != 203 : true;
            case 16:
                return true;
            case 32:
                return !pluginMode || controlSurface.getMode() != 203 && controlSurface.getSubState() != 203 ? true : false;
            case 256:
                return controlSurface.getMode() == 202 ? true : false;
            default:
                return super.isModifierKey(type);
        }
    }

    @Override
    protected int getBeatsFactor() {
        return dualMode ? 2 : 1;
    }

    @Override
    protected boolean runSaveOption(int idx) {
        switch (idx) {
            case 0: //Save
                try {
                    midiOutput.handleResponse(429, 1);
                    midiOutput.handleResponse(429, 0);
                } catch (Exception e) {

                }
                break;
            case 1: //Undo
                try {
                    midiOutput.handleResponse(430, 1);
                    midiOutput.handleResponse(430, 0);
                } catch (Exception e1) {

                }
                break;
            case 2: //Enter
                try {
                    midiOutput.handleResponse(432, 1);
                    midiOutput.handleResponse(432, 0);
                } catch (Exception e) {

                }
                break;
            case 3: //Cancel
                try {
                    midiOutput.handleResponse(431, 1);
                    midiOutput.handleResponse(431, 0);
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected boolean startSync() {
        try {
            if(midiOutput == null) {
                return false;
            }
            lastSendTime = System.currentTimeMillis();
            modified = true;

            // The two conditions are complements, so press and release carry the same code: with
            // currentChannel 10, both are 312.
            midiOutput.sendCommand(currentChannel >= 7 ? 312 : 310, 1);
            midiOutput.sendCommand(currentChannel < 7 ? 310 : 312, 0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }

            // Selects channel 0 before the page queries; it is selected again at the end, after
            // the last reply has been triggered.
            midiOutput.setChannelState(0, 8, 1);
            midiOutput.setChannelState(0, 8, 0);

            midiOutput.queryParam(201, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            midiOutput.queryParam(201, 0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }


            // The 204 page query is skipped in the free version.
            if (!ObjectTunnel.isFree) {
                midiOutput.queryParam(204, 1);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                midiOutput.queryParam(204, 0);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
            }

            midiOutput.queryParam(202, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            midiOutput.queryParam(202, 0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }

            // When the surface is running, 317 is toggled so the DAW reports the plugin page state
            // again.
            if (controlSurface.isRunning()) {
                midiOutput.handleResponse(317, 1);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                midiOutput.handleResponse(317, 0);
            }
            midiOutput.setChannelState(0, 8, 1);
            midiOutput.setChannelState(0, 8, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    boolean isBusy() {
        return this.pluginMode && (this.controlSurface.getMode() == 203 || this.controlSurface.getSubState() == 203);
    }

    @Override
    protected void sendPageInit(int id) {
        try {
            super.sendPageInit(id);
            // Page 0 starts with both scroll arrows in the empty-mask icon state.
            if (id == 0) {
                controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_1, -1);
                controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_1, -1);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    boolean handleIgnored(int[] parameters, boolean captureActive, boolean globalPressed) {
        // Send (bit 2) or instr (bit 4) messages still reach acceptsMessage so the slot masks keep
        // updating; its result is dropped and the message is always treated as handled.
        if ((parameters[1] & 2) != 0 || (parameters[1] & 4) != 0) {
            acceptsMessage(parameters, captureActive, globalPressed);
        }
        return true;
    }

    @Override
    protected boolean handleRange(int control, int chan, int state) {
        try {
            // Replays a channel selection reported by acceptsMessage on the next press, only once,
            // and only outside plugin mode.
            if (state > 0 && !pluginMode && pendingChannel != -1) {
                midiOutput.setChannelState(pendingChannel, 8, 1);
                midiOutput.setChannelState(pendingChannel, 8, 0);
                pendingChannel = -1;
            }

            ignoreUpdates = false;

            if (control == -1) {
                midiOutput.sendCommand(chan < 0 ? 310 : 311, state);
                // On release, waits 40 ms, then clears the session flag of the touched channel,
                // defaulting to channelBase, and resets lastTouched to -1.
                if (state == 0) {
                    if (lastTouched < 0) {
                        lastTouched = channelBase;
                    }
                    try {
                        Thread.currentThread().sleep(40);
                    } catch (Exception ignored) {
                    }
                    controlSurface.setSessionFlag(lastTouched < 0 ? channelBase : lastTouched, false);
                    lastTouched = -1;
                }
                return true;
            } else if (control == 0) {
                // Inside the bank (0..7), the neighbour channel is selected on release.
                if ((chan < 0 && channelBase > 0) || (chan > 0 && channelBase < 7)) {
                    if (state == 0) {
                        sendButton(channelBase + chan, false);
                    }
                } else {
                    if (state == 1) {
                        // At the edge, on press, the bank is moved through a recursive press and
                        // release. For example, with channelBase 7 and chan +1: lastTouched is set
                        // to 0, 311 is sent for press and release, and after 40 ms the flag of
                        // channel 0 is cleared. A second edge press while lastTouched is set
                        // returns false.
                        if (lastTouched < 0) {
                            // at the bank edge: move the bank and land on the opposite channel
                            lastTouched = (channelBase == 7) ? 0 : 7;
                            handleRange(-1, chan, 1);
                            handleRange(-1, chan, 0);
                        } else {
                            return false;
                        }
                    }
                }

                return true;
            } else if (control == 1) {
                if (state > 0) {
                    counterA = counterB = 0;
                }
                if (state == 1) {
                    modified = true;
                }
                midiOutput.sendCommand(chan < 0 ? 312 : 313, state);

                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected boolean handleToggle(int index, boolean flip, int modifiers) {
        try {
            if (surfaceMode == 2) {
                boolean oE = modifiers >> 8 != 0;
                if (!pluginMode && oE) {
                    if (flip) {
                        if (!pluginMode) {
                            for (int i = 0; i < channelArmed.length; i++) {
                                if (channelArmed[i]) {
                                    midiOutput.setChannelState(i, 8, 1);
                                    midiOutput.setChannelState(i, 8, 0);
                                }
                            }
                        }
                        if (channelBase != index) {
                            midiOutput.setChannelState(index, 8, 1);
                            midiOutput.setChannelState(index, 8, 0);
                        }
                        midiOutput.setChannelState(index, 32, 1);
                    } else {
                        midiOutput.setChannelState(index, 32, 0);
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected boolean handleIdle(int[] parameters) {
        try {
            if (parameters[0] == 511) {
                controlSurface.onCounterUpdate(0, parameters[1] > 0 ? 1 : 0);
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    protected boolean handleSysex(int[] parameters, boolean captureActive, boolean globalPressed) {
        try {
            // On a tablet only the answer matters: true for 317 outside plugin mode, with nothing
            // else done.
            if (surfaceMode == 8) {
                return parameters[0] == 317 && !pluginMode;
            }

            switch (parameters[0]) {
                case 317:
                    if (pluginMode && (controlSurface.getMode() == 203 || controlSurface.getSubState() == 203)) {
                        // A value of 0 shows the plugin button off (plugin_0, state 2), and any
                        // other value shows it on (plugin_1, state 1). Outside the plugin page,
                        // 317 breaks out and returns false.
                        int f = parameters[1] == 0 ? 1 : 0;
                        controlSurface.handleKey(ViewIds.page_plugin, f != 0 ? DrawableIds.plugin_0 : DrawableIds.plugin_1, f != 0 ? 2 : 1);
                        return true;
                    }
                    break;
                case 435:
                    // Left held sets direction 0, right held sets 1, and neither sets -1.
                    // Releasing one button while the other is held keeps the last direction: left
                    // down, right down, right up leaves 1.
                    leftHeld = parameters[1] > 0;
                    if (leftHeld || rightHeld) {
                        if (leftHeld) {
                            ObjectTunnel.scrubDirection = 0;
                        }
                    } else {
                        ObjectTunnel.scrubDirection = -1;
                    }
                    return true;
                case 436:
                    rightHeld = parameters[1] > 0;
                    if (leftHeld || rightHeld) {
                        if (rightHeld) {
                            ObjectTunnel.scrubDirection = 1;
                        }
                    } else {
                        ObjectTunnel.scrubDirection = -1;
                    }
                    return true;

                case 511:
                case 437:
                    controlSurface.onCounterUpdate(0, parameters[1] > 0 ? 1 : 0);
                    return true;
                case 423: //read
                case 424: //write
                case 425: //off
                case 426: //touch
                case 427: //latch

                    // Only nonzero values change faderIndex, which keeps it in step with the DAW:
                    // 426 gives index 3. Releases are consumed without change.
                    if (parameters[1] != 0) {
                        faderIndex = parameters[0] - 423;
                        if (surfaceMode == 0) {
                            if (globalPressed) {
                                controlSurface.handleKey(ViewIds.mix, faderIcons[faderIndex], controlSurface.getSkinColor(faderTypes[faderIndex]));
                            }
                        } else if (midiSubActivity != null && midiSubActivity.getSwipeDetector() != null) {
                            midiSubActivity.getSwipeDetector().updateButton(ViewIds.fa3, controlSurface.getSkinColor(faderTypes[faderIndex]), faderIcons[faderIndex]);
                        }
                    }
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected void onStateChange(int mode, boolean flip) {
        try {
            if (mode == 1) {
                // Mode 1 repaints the mix button from the current automation entry. Mode 2 colours
                // each page button with skin colour 9 when its code is the current mode and 8
                // otherwise. This reads pageViewIds in step with pageCodes, so it needs at least
                // six entries; any exception is swallowed.
                controlSurface.handleKey(ViewIds.mix, faderIcons[faderIndex], controlSurface.getSkinColor(faderTypes[faderIndex]));
            } else if (mode == 2) {
                DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());

                for (int i = 0; i < pageCodes.length; i++) {
                    if (controlSurface.getMode() == pageCodes[i]) {
                        controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
                    } else {
                        controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean acceptsMessage(int[] parameters, boolean captureActive, boolean globalPressed) {
        if (!pluginMode || (controlSurface.getMode() != 203 && controlSurface.getSubState() != 203)) {
            if ((parameters[1] & 8) != 0) {
                try {
                    channelArmed[parameters[0]] = parameters[2] > 0;
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (ignoreUpdates) {
                    return true;
                }
                if (parameters[2] > 0) {
                    channelBase = parameters[0];
                    pendingChannel = channelBase;
                    try {
                        if (surfaceMode == 0) {
                            controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Ch" + (channelBase + 1) + "  |  " + (currentChannel + 1));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if (surfaceMode == 0) {
            // A value of 2 marks the current FX slot, and any positive value marks the slot as
            // present. For example, slot 3 alone gives mask 0b1000, and forcing bit 0 makes it 9.
            // This branch returns true, so the send and instr blocks never see the same message.
            if ((parameters[1] & 8) != 0 && parameters[2] > 0) { // FX editor
                if (parameters[2] == 2) {
                    currentFxIndex = parameters[0];
                }
                fxSlotMask |= 1 << parameters[0];
                if (fxSlotMask > 0 && (fxSlotMask & 1) == 0) {
                    fxSlotMask |= 1;
                }
                DeviceUtils.logIfVerbose(5, "currFX: " + currentFxIndex + " fx: " + fxSlotMask);
                if (!controlSurface.getChannelFlag(1)) {
                    return true;
                }
                if (fxSlotMask != 0) {
                    controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_0, -1);
                    controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_0, -1);
                }
                return true;
            }
            // Same mask rules for sends; the arrows are repainted only when channel flag 0 is set,
            // and otherwise false is returned.
            if ((parameters[1] & 2) != 0 && parameters[2] > 0) { // send editor
                if (parameters[2] == 2) {
                    currentSendIndex = parameters[0];
                }
                sendSlotMask |= 1 << parameters[0];
                if (sendSlotMask > 0 && (sendSlotMask & 1) == 0) {
                    sendSlotMask |= 1;
                }
                if (!controlSurface.getChannelFlag(0)) {
                    return false;
                }
                if (sendSlotMask != 0) {
                    controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_0, -1);
                    controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_0, -1);
                }
            }
            // Same mask rules for instr slots; the arrows are repainted only when channel flag 0
            // is clear.
            if ((parameters[1] & 4) != 0 && parameters[2] > 0) { // Instr/ItemFX editor
                if (parameters[2] == 2) {
                    currentInstrIndex = parameters[0];
                }
                instrSlotMask |= 1 << parameters[0];
                if (instrSlotMask > 0 && (instrSlotMask & 1) == 0) {
                    instrSlotMask |= 1;
                }
                if (controlSurface.getChannelFlag(0)) {
                    return false;
                }
                if (instrSlotMask != 0) {
                    controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_0, -1);
                    controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_0, -1);
                }
            }
        }
        // Every path except the FX branch and ignored updates reports the message as not consumed.
        return false;
    }

    @Override
    protected boolean handleTextInput(int type, String text) {
        switch (type) {
            case 0:
                try {

                    if (controlSurface.getSubState() == 202 || controlSurface.getMode() == 202) {
                        controlSurface.setLabels(0, text, -1);
                        // Takes the slice of the selected channel: channelBase 2 gives characters
                        // 14 to 20.
                        controlSurface.showDisplayText(ViewIds.trackNameDisplay, text.substring(channelBase * 7, channelBase * 7 + 7));
                        controlSurface.setSessionNames(controlSurface.getLabelRow(0));
                    } else if (controlSurface.getSubState() == 201) {
                        controlSurface.showDisplayText(ViewIds.pNameDisplay, text.substring(0, 8));
                    }
                    if (controlSurface.getMode() == 203 && controlSurface.getLastSelected() != -1) {
                        // Characters 42 to 48 are column 6 (6 × 7 = 42). In the plugin page with a
                        // selection, that column becomes the page title if it is not blank.
                        String label = text.substring(42, 49);
                        if (label.trim().length() > 0) {
                            controlSurface.showDisplayText(ViewIds.pNameDisplay, label);
                        }
                    }
                    if (lastTouched != -1) {
                        this.sendButton(lastTouched, false);
                    }
                    return true;
                } catch (Exception ignored) {
                }
                break;
            case 1:
                try {
                    // The bottom row fills label row 1 on the send, Actions and plugin sub states,
                    // and in plugin mode when there is no sub state.
                    if (controlSurface.getSubState() == 201 || controlSurface.getSubState() == 204 || controlSurface.getSubState() == 203 || ((controlSurface.getMode() == 203 && controlSurface.getSubState() == 0))) {
                        controlSurface.setLabels(1, text, -1);

                        controlSurface.setSessionNames(controlSurface.getLabelRow(1));
                    }

                    if (controlSurface.getMode() == 203 && controlSurface.getLastSelected() != -1) {
                        controlSurface.showDisplayText(ViewIds.valueDisplay, text.substring(42, 49));
                    } else if (controlSurface.getLastSelected() != -1) {
                        controlSurface.showDisplayText(ViewIds.valueDisplay, text.substring(controlSurface.getLastSelected() * 7, controlSurface.getLastSelected() * 7 + 7).trim());
                    }
                    // When the DAW asks for a selection, channel 0 is selected with a press and
                    // release.
                    if (text.indexOf("You must select") != -1) {
                        midiOutput.setChannelState(0, 8, 1);
                        midiOutput.setChannelState(0, 8, 0);
                    }
                    return true;
                } catch (Exception ignored) {
                }
                break;
            case 2:
                try {
                    // "03.1" is cut to "03", the zero is removed to give "3", and currentChannel
                    // becomes 2. "0" stays "0" and gives -1.
                    channelLabel = text.indexOf(".") != -1 ? text.substring(0, text.indexOf(".")) : text;
                    if (channelLabel.indexOf("0") == 0 && channelLabel.length() > 1) {
                        channelLabel = channelLabel.substring(1);
                    }
                    try {
                        currentChannel = Integer.valueOf(channelLabel).intValue() - 1;
                        if (dualMode) {
                            // In dual mode this keeps the position within the bank of eight:
                            // channel 10 gives 2. A value of -1 stays -1, because Java's % keeps
                            // the sign.
                            selectedIndex = currentChannel % 8;
                        }
                    } catch (Exception e) {
                        // If parsing fails and parse errors are not ignored, the label is still
                        // shown with the previous currentChannel.
                        if (ignoreParseErrors) {
                            return true;
                        }
                    }
                    controlSurface.showDisplayText(ViewIds.assignmentDisplay, "Ch" + (channelBase + 1) + "  |  " + channelLabel);
                    controlSurface.startDaw(0);

                    return true;
                } catch (Exception ignored) {
                }
        }
        return false;
    }

    @Override
    protected boolean handleTextRow(int mode, boolean[] valid, String trackNames) {
        switch (mode) {
            case 0: // top row
                for (int i = 0; i < 8; i++) {
                    try {
                        labelTexts[i] = trackNames.substring(i * 7, i * 7 + 7).trim();
                    } catch (Exception ignored) {
                    }
                }
                return true;
            case 1: // bottom row
                for (int i = 0; i < 8; i++) {
                    try {
                        if (valid[i]) {
                            columnLabels[i] = trackNames.substring(i * 7, i * 7 + 7).trim();
                        }
                    } catch (Exception ignored) {
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected CharSequence[] getMenuItems() {
        // The order here sets the idx values that runSaveOption reads.
        return new CharSequence[]{"Save", "Undo", "Enter", "Cancel"};
    }


    @Override
    protected float getScale() {
        return 0.765f;
    }
}
