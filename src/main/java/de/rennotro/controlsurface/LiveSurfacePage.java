/*
 * Adapts the generic DawProfile to Live: surface presses, page selects, banking and transport
 * buttons become midiOutput commands, and incoming text, sysex and display codes become label,
 * button-image and display updates. Most handlers first bail out with false when surfaceMode is 8.
 * Page state lives in controlSurface's mode and sub-state, while channelBase, pluginNames,
 * pluginCount, pluginNamesPending, pendingSelect, shiftHeld and awaitingInstrument are shared
 * across handlers. Entering the plugin page (203) or stepping channels on pages 203 to 205 arms
 * pluginNamesPending; the next non-blank plugin-name text fills pluginNames and then disarms it.
 * startSync runs a fixed press/release handshake and then polls ObjectTunnel.dawResponded.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

/**
 * Control surface profile for Ableton Live. Plugin names arrive positionally
 * and are stored by slot index.
 */
class LiveSurfacePage extends DawProfile {
    /**
     * assignmentText becomes "Ch<n>" once a channel number arrives in handleTextInput; valueText
     * holds the value display read on a source-0 press, and a source-1 release writes it back.
     */
    String assignmentText = "", valueText;
    /**
     * Set when a slot is pressed on the plugin page. While set, handleTextInput applies row 1
     * rather than row 2 to the ports when nothing is last-selected. A page button clears it unless
     * the new sub-state is 204 or 205.
     */
    boolean pendingSelect;
    /**
     * Number of non-empty names stored in the current batch. It is reset to 0 whenever name
     * collection is re-armed, and the first pluginCount cursors are lit afterwards.
     */
    int pluginCount;
    /**
     * Slot last pressed on the plugin page; a source-1 release uses it to pick which pluginNames
     * entry to show again.
     */
    private int focusedSlot;
    /**
     * True only while the 204 select is held; page_track presses are ignored unless it is set.
     */
    private boolean shiftHeld;
    /**
     * True only while the 205 select is held; page_instr presses are ignored unless it is set.
     */
    private boolean awaitingInstrument;
    private boolean pluginNamesPending;
    /**
     * One entry per 7-character slot of a plugin-name line; empty slots hold null, and every entry
     * is nulled on a page change.
     */
    private String[] pluginNames = new String[8];
    /**
     * Flips between 1 and -1 each time isEnabledKey receives valueDisplay.
     */
    private int dialMode = 1;
    /**
     * Scratch buffer reused by each matchPluginNames call; it must have at least as many entries
     * as the label row it is compared against.
     */
    private String[] slotLabels = new String[8];

    LiveSurfacePage(DawcDevice midiPort, ControlSurface host) {
        super(midiPort, host);
        profileName  = "Live";
        dawType      = 1;
        // The index into this array is what handleButtonEvent computes from a page button:
        // page_pan 0 (202), page_eq 1 (203), page_send 2 (201), page_plugin 3 (200), page_instr 4
        // (205), page_track 5 (204).
        pageCodes    = new int[]{202, 203, 201, 200, 205, 204};
        controlLabels = new String[][]{
            {"SMPTE", "Name", "Flip", "Returns"},
            {"IO", "Sends", "Pan", "Plugin", "< Down", "Up >"},
            {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"},
            {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
            {"F9", "F10", "F11", "F12", "F13", "F14", "F15", "F16"},
            {"Shift", "Option", "S/A", "Clip/Ch.", "Undo", "BTA", "Draw"},
            {"Ctrl", "Alt", "Browser", "Detail", "Redo", "Marker", "Follow"},
            {"L_ Loc.", "Loc. _R", "Loop", "L_ Punch", "Punch _R", "Home", "End"}
        };
        // Each row here has the same length as the matching controlLabels row (4, 6, 8, 4, 8, 7,
        // 7, 7), and each entry is 0, 1 or 2.
        controlGroups = new int[][]{
            {0, 0, 1, 1},{0, 0, 0, 0, 0, 0},
            {2, 2, 2, 2, 2, 2, 2, 2},{0, 0, 0, 0},
            {2, 2, 2, 2, 2, 2, 2, 2},{1, 1, 2, 2, 0, 1, 1},
            {1, 1, 2, 2,  0,1,1},{2, 2, 0, 1, 1, 0, 0}
        };
        lockableIds = new int[]{ViewIds.csf_alt, ViewIds.csf_shift, ViewIds.csf_control, ViewIds.csf_option};
    }

    @Override
    protected boolean handleSwitch(int id, boolean down, int source) {
        if (surfaceMode == 8) return false;
        if (!down) {
            if (source == 1) {
                // On the plugin page the name of focusedSlot is shown, which may be null if that
                // slot was empty; other pages show panLabel.
                controlSurface.showDisplayText(ViewIds.pNameDisplay, controlSurface.getMode() == 203 ? pluginNames[focusedSlot] : panLabel);
                controlSurface.showDisplayText(ViewIds.valueDisplay, valueText);
            }
        } else if (down) {
            if (source == 0) {
                try { valueText = controlSurface.getViewText(ViewIds.valueDisplay); } catch (Exception ex) {}
                if (controlSurface.getMode() == 201 || controlSurface.getMode() >= 203) {
                    // Only pages 201 and 203 and above show the label. An id beyond the row's
                    // length throws, and the catch leaves the display unchanged.
                    try { controlSurface.showDisplayText(ViewIds.pNameDisplay, controlSurface.getLabelRow(1)[id]); }
                    catch (Exception ex) {}
                }
            } else if (source == 1) {
                sendButton(id, false);
            } else if (source == 2) {
                if (controlSurface.getMode() == 203) {
                    pendingSelect = true;
                    focusedSlot = id;
                    if (surfaceMode == 0) {
                        try {controlSurface.showDisplayText(ViewIds.pNameDisplay, pluginNames[id]);}catch (Exception ex) {}
                    }
                }
                // These three calls run for every source-2 press, on any page.
                controlSurface.onCursorMoved(-1, 0);
                controlSurface.pulseButton(id, true);
                controlSurface.defaultChannelA = -1;
            }
        }
        return true;
    }

    @Override
    protected boolean isAllowed(int code, int state) {
        if (code == ViewIds.csf_plugin || code == ViewIds.csf_track) {
            return controlSurface.checkFreeVersion("Editor", state);
        } else if (code == ViewIds.csf_undo) {
            return controlSurface.checkFreeVersion("Marker setting", state);
        }
        return true;
    }

    @Override
    protected boolean handleSelect(int[] data, boolean handFlag, boolean shiftHeldFlag) {
        try {
            if (surfaceMode == 8) return false;
            // page codes: 202 pan, 203 plugin, 201 sends, 200 track IO, 205 up, 204 down
            int slot = data[0];
            if (slot==200) {
                controlSurface.handleKey(ViewIds.page_plugin, data[1]==1?DrawableIds.track_1:DrawableIds.track_0, data[1]);
                if (data[1]>0) {
                    controlSurface.setMode(200);
                    pluginNamesPending = false;
                    panLabel = "Track IO";
                    controlSurface.showDisplayText(ViewIds.pNameDisplay, panLabel);
                }
            } else if (slot==201) {
                controlSurface.handleKey(ViewIds.page_send, data[1]==1?DrawableIds.send_1:DrawableIds.send_0, data[1]);
                if (data[1]>0) {
                    controlSurface.setMode(201);
                    pluginNamesPending = false;
                    controlSurface.applyPortConfig(0, ObjectTunnel.portLabels(true), null, channelBase);
                    panLabel = "Sends";
                    controlSurface.showDisplayText(ViewIds.pNameDisplay, panLabel);
                }
            } else if (slot==202) {
                controlSurface.handleKey(ViewIds.page_pan, data[1]==1?DrawableIds.pan_1:DrawableIds.pan_0, data[1]);
                if (data[1]>0) {
                    controlSurface.setMode(202);
                    pluginNamesPending = false;
                    panLabel = "Pan";
                    controlSurface.showDisplayText(ViewIds.pNameDisplay, panLabel);
                    // The pan page banks in groups of four: channelBase 5 gives bank 4, and
                    // channelBase 2 gives bank 0.
                    controlSurface.applyPortConfig(channelBase > 3 ? 4 : 0, ObjectTunnel.portLabels(true), null, channelBase);
                }
            } else if (slot==203) {
                controlSurface.handleKey(ViewIds.page_eq, data[1]==1?DrawableIds.plugin_1:DrawableIds.plugin_0, data[1]);
                if (data[1]>0) {
                    controlSurface.setMode(203);
                    panLabel="Plugin";
                    controlSurface.showDisplayText(ViewIds.pNameDisplay, panLabel);
                    controlSurface.applyPortConfig(0, null, null, channelBase);
                    // Arms collection so that the next plugin-name line from handleTextInput is
                    // stored in pluginNames, counting from zero.
                    pluginNamesPending=true;
                    pluginCount=0;
                }
            } else if (slot==204) {
                // Tracks a held-down state only; no page change happens here.
                shiftHeld=data[1]>0;
                controlSurface.handleKey(ViewIds.page_track, data[1]==1?DrawableIds.m_down_single_0:DrawableIds.m_down_single_1, data[1]);
            } else if (slot==205) {
                awaitingInstrument=data[1]>0;
                controlSurface.handleKey(ViewIds.page_instr, data[1]==1?DrawableIds.m_up_single_0:DrawableIds.m_up_single_1, data[1]);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    boolean handleDisplay(int[] data, boolean handFlag, boolean shiftHeldFlag) {
        if (surfaceMode==8) return false;
        if (data[0]==511) {
            if (surfaceMode==1) {
                midiSubActivity.styleButton(ViewIds.tp_bta, -1, controlSurface.getSkinColor(data[1]==1?9:8));
                return true;
            }
        } else if (data[0]==504) {
            if (surfaceMode==2 && midiSubActivity!=null && midiSubActivity.getSwipeDetector()!=null) {
                midiSubActivity.getSwipeDetector().apply(ViewIds.fa3, controlSurface.getSkinColor(data[1]>0?9:8),data[1]>0?DrawableIds.record_1:DrawableIds.record_0);
                return true;
            }
        }
        return false;
    }

    @Override
    boolean isModifierKey(int keyCode) {
        // Key 2 always counts as a modifier and 128 never does; every other key is decided by the
        // base class.
        if (keyCode==2) return true;
        if (keyCode==128) return false;
        return super.isModifierKey(keyCode);
    }

    @Override
    protected void sendPageInit(int mode) {
        try {
            // The base initialisation runs first, and the Live-specific images are applied on top.
            // For page_instr and page_track the idle image is the _1 drawable, which matches the
            // inverted mapping in handleSelect. Any exception is swallowed.
            super.sendPageInit(mode);
            if (mode==0) {
                controlSurface.handleKey(ViewIds.page_eq, DrawableIds.plugin_0, -1);
                controlSurface.handleKey(ViewIds.page_plugin, DrawableIds.track_0, -1);
                controlSurface.handleKey(ViewIds.page_instr, DrawableIds.m_up_single_1, -1);
                controlSurface.handleKey(ViewIds.page_track, DrawableIds.m_down_single_1, -1);
            } else if (mode==1) {
                midiSubActivity.styleButton(ViewIds.tp_bta, DrawableIds.t_back_to, -1);
            }
        } catch (Exception ex) {}
    }

    @Override
    protected boolean runSaveOption(int side) {
        switch (side) {
            case 0:
                try {
                    midiOutput.handleResponse(425, 1);
                    midiOutput.handleResponse(425, 0);
                } catch (Exception ex) {}
                return true;
            case 1:
                try {
                    midiOutput.handleResponse(428, 1);
                    midiOutput.handleResponse(428, 0);
                } catch (Exception ex) {}
                return true;
        }
        return true;
    }

    @Override
    protected boolean isEnabledKey(int id) {
        // Only valueDisplay is claimed; each call flips dialMode, so two calls restore its value.
        if (id == ViewIds.valueDisplay) {
            dialMode *= -1;
            return true;
        }
        return false;
    }

    // --- handshake sequence ----------------------------------------------------

    @Override
    protected boolean startSync() {
        try {
            midiOutput.queryParam(201, 1);
            try {Thread.sleep(100);} catch (InterruptedException e) {}
            midiOutput.queryParam(201, 0);
            try {Thread.sleep(100);} catch (InterruptedException e) {}
            midiOutput.queryParam(202, 1);
            try {Thread.sleep(20);} catch (InterruptedException e) {}
            midiOutput.queryParam(202, 0);
            try {Thread.sleep(100);} catch (InterruptedException e) {}
            // Selects the current channel by pulsing flag 8 on channelBase, the same press/release
            // pattern handleRange uses.
            midiOutput.setChannelState(channelBase, 8, 1);
            try {Thread.sleep(20);} catch (InterruptedException e) {}
            midiOutput.setChannelState(channelBase, 8, 0);
            sendStartup(419);
            if (surfaceMode!=8) {
                midiOutput.handleResponse(423, 1);
                midiOutput.handleResponse(423, 0);
                midiOutput.handleResponse(423, 1);
                midiOutput.handleResponse(423, 0);
                midiOutput.handleResponse(310, 1);
                midiOutput.handleResponse(310, 0);
                midiOutput.setChannelState(1, 8, 1);
                midiOutput.setChannelState(1, 8, 0);
                midiOutput.setChannelState(0, 8, 1);
                midiOutput.setChannelState(0, 8, 0);
            }
            int cnt = 0;
            while (!ObjectTunnel.dawResponded) {
                try {Thread.sleep(500);} catch (InterruptedException e) {}
                cnt++;
                if (cnt>30) {
                    break;
                }
            }
            if (cnt>30) {
                controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
                return false;
            }
            return true;
        } catch (Exception ex3) {
            return false;
        }
    }

    protected boolean sendStartup(int startVal) {
        // Returns false when there is no output, and true without sending in surfaceMode 2.
        // Otherwise it marks the profile modified and queues a 310 press and release, each with
        // delay 419.
        if (midiOutput == null) return false;
        if (surfaceMode == 2) return true;
        modified = true;
        midiOutput.sendWithDelay(310, 1, 419);
        midiOutput.sendWithDelay(310, 0, 419);
        return true;
    }

    @Override
    int getBank() {
        if (controlSurface.getMode() != 203 && controlSurface.getMode() != 201) {
            return (channelBase/4)*4;
        } else {
            return 0;
        }
    }

    @Override
    protected boolean handleRange(int what, int direction, int state) {
        try {
                if (what == -1) {
                    // banking
                    midiOutput.sendCommand(direction<0?310:311, state);
                    if (state==0) {
                        // On bank release a negative lastTouched is raised to 0, so later
                        // track-name lookups index a valid slot.
                        if (lastTouched<0) lastTouched=0;
                    }
                    return true;
                 } else if (what == 0) {
                     if (state==0)
                         return true;
                    // Changing channel on pages 203 to 205 re-arms plugin-name collection, so the
                    // new channel's names replace the old ones.
                    if (controlSurface.getMode()==203 || controlSurface.getMode()==204 || controlSurface.getMode()==205) {
                        pluginCount=0;
                        pluginNamesPending=true;
                    }
                    // Inside 0..7 the neighbouring channel is selected directly: from 3 with
                    // direction +1, channel 4 is pulsed.
                    if (direction < 0 && channelBase > 0 || direction > 0 && channelBase < 7) {
                        //Live channel selection
                        midiOutput.setChannelState(channelBase+direction, 8, 1);
                        midiOutput.setChannelState(channelBase+direction, 8, 0);
                    } else {// bank over at the edges
                        // At an edge the step banks instead, through a recursive press and
                        // release. From 7 going right it banks forward and lastTouched becomes 0;
                        // from 0 going left it banks back and lastTouched becomes 7.
                        if (channelBase==7 && direction>0) {
                            handleRange(-1, 1, 1);
                            handleRange(-1, 1, 0);
                            lastTouched=0;
                        } else  if (channelBase==0 && direction<0) {
                            handleRange(-1, -1, 1);
                            handleRange(-1, -1, 0);
                            lastTouched=7;
                        }
                    }
                     return true;
                }
                 if (what == 1) {
                     if (state==0) {
                         try {
                            // On release this shows the name of channelBase from row 0; an
                            // out-of-range index is printed and otherwise ignored.
                            controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
                         } catch (Exception e) {
                            e.printStackTrace();
                         }
                     }
                     midiOutput.sendCommand(direction<0?312:313, state);
                     return true;
                 }
           } catch (Exception ex) {return false;}
         return false;
    }

    @Override
    protected boolean handleButtonEvent(int id, int state, boolean isBottom, boolean isCtrl) {
        try {
            if (id==304 || id==ViewIds.csf_zoom) {
                // not handled here
            } else if (id == ViewIds.mix) {
                // A plain top press sends 423, a plain bottom press queries 424, and ctrl queries
                // 429 whether top or bottom.
                if (!isCtrl){
                    if (!isBottom)
                        midiOutput.handleResponse(423, state);
                    else
                        midiOutput.queryParam(424,state);
                } else
                    midiOutput.queryParam(429,state);
                return true;
            } else if (id == ViewIds.csf_save) {
                    midiOutput.queryParam(429,state);
                    return true;
            } else if (id==ViewIds.page_plugin||id==ViewIds.page_instr||id==ViewIds.page_eq||id==ViewIds.page_pan||id==ViewIds.page_send||id==ViewIds.page_track) {
                if (state==1) {
                    // For example, page_send gives index 2, so sub-state becomes pageCodes[2],
                    // which is 201. Any id not matched in this chain, here only page_pan, maps to
                    // index 0, which is 202.
                    int mp = id==ViewIds.page_eq?1:id==ViewIds.page_send?2:id==ViewIds.page_plugin?3:id==ViewIds.page_instr?4:id==ViewIds.page_track?5:0;
                    controlSurface.setSubState(pageCodes[mp]);
                    if (controlSurface.getSubState()!=205 && controlSurface.getSubState()!=204) pendingSelect=false;
                }
                if ((id==ViewIds.page_instr&&!awaitingInstrument)||(id==ViewIds.page_track&&!shiftHeld)) return true;
                // Below page 203, the 204 and 205 sub-states have no effect.
                if (controlSurface.getMode()<203 && controlSurface.getSubState()>=204) return true;
                // A plain press of the plugin page button while already on 203 moves to mode 205
                // with sub-state 203. The difference test below then queries 203.
                if (controlSurface.getMode()==203&&(controlSurface.getSubState()==203||controlSurface.getSubState()==0)&&
                        !awaitingInstrument && !shiftHeld && state==1) {
                    controlSurface.setMode(205);
                    controlSurface.setSubState(203);
                }
                if (!controlSurface.checkEditorAccess(controlSurface.getSubState(), state)) return true;
                // This branch runs when the target page differs from the current one, or on a
                // release while the bank index does not match the mode. A release with sub-state 0
                // queries the current mode; every other event queries the sub-state. A press also
                // clears the modifiers, the stored plugin names, the port labels and the cursor.
                if (controlSurface.getMode()!=controlSurface.getSubState() || (state==0 && controlSurface.getBankIndex()!=controlSurface.getMode())) {
                    if (state==1) {
                        controlSurface.setPreviousMode(controlSurface.getMode());
                        controlSurface.setWifiMode(false);
                    }
                    int which = state==0&&controlSurface.getSubState()==0? controlSurface.getMode():controlSurface.getSubState();
                    midiOutput.queryParam(which, state);
                    if (state==1) {
                        awaitingInstrument=false;
                        shiftHeld=false;
                        controlSurface.getSubState();
                        for (int i=0; i<pluginNames.length; i++)pluginNames[i]=null;
                        controlSurface.applyPortConfig(0, null, null, channelBase);
                        controlSurface.onCursorMoved(-1, 0);
                    }
                } else {
                    // When the target page is already current, the track page re-sends 200.
                    // Otherwise, whichever of instr (205) or track (204) is held is forwarded.
                    if (controlSurface.getMode() == 200) {
                        midiOutput.handleResponse(200, state);
                    } else if (awaitingInstrument) {
                        midiOutput.handleResponse(205, state);
                    } else if (shiftHeld) {
                        midiOutput.queryParam(204, state);
                    }
                }
                return true;
            } else if (id==ViewIds.tp_locl || id==ViewIds.fa1 || id==ViewIds.ft1) {
                midiOutput.broadcastParam(510, state);
                return true;
            } else if (id==ViewIds.tp_locr || id==ViewIds.fa4 || id==ViewIds.ft5) {
                midiOutput.broadcastParam(511, state);
                return true;
            } else if (id == ViewIds.tp_in) {// punch in
                if (!isCtrl) {
                    midiOutput.broadcastParam(508, state);
                } else {
                    midiOutput.handleResponse(506, state);
                }
                return true;
            } else if (id == ViewIds.tp_out) {//punch out
                if (!isCtrl) {
                    midiOutput.handleResponse(509, state);
                } else {
                    midiOutput.handleResponse(507, state);
                }
                return true;
            } else if (id == ViewIds.tp_bta) {
                 // A plain press queries 429. With ctrl, the "Setting markers" check runs first;
                 // if it fails, the event is consumed and nothing is sent.
                 if (!isCtrl) {
                    midiOutput.queryParam(429, state);
                } else {
                   if (!checkFeature("Setting markers", state)) return true;
                    midiOutput.handleResponse(431, state);
                }
                return true;
            } else if (id == ViewIds.tp_win) {
                if (!isCtrl) {
                    midiOutput.handleResponse(423, state);
                    return true;
                }
            } else if (id == ViewIds.tp_scrub) {
                if (isCtrl) {
                    midiOutput.handleResponse(432, state);
                    return true;
                }
            } else if (id == ViewIds.fa2) {
                midiOutput.handleResponse(423, state);
                return true;
            } else if (id == ViewIds.fa3) {
                midiOutput.handleResponse(504, state);
                return true;
            } else if (id == ViewIds.bt_locl) {
                // A top press without ctrl broadcasts 510 and a top press with ctrl broadcasts
                // 506. A bottom press without ctrl sends nothing but still returns true.
                if (!isBottom &&!isCtrl) midiOutput.broadcastParam(510, state);
                else if (isCtrl && !isBottom) midiOutput.broadcastParam(506, state);
                else if (isBottom && isCtrl) return false;
                return true;
            } else if (id == ViewIds.bt_locr) {
                if (!isBottom &&!isCtrl) midiOutput.broadcastParam(511, state);
                else if (isCtrl && !isBottom) midiOutput.broadcastParam(507, state);
                else if (isBottom && isCtrl) return false;
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    protected boolean handleIdle(int[] code){
        if (code[0] == 429 && ObjectTunnel.isFree) {
            int value = code[1];
        }
        return false;
    }

    @Override
    protected boolean handleSysex(int[] data, boolean egUpdate, boolean isHand) {
        try {
            if (surfaceMode==8) return false;
            if (data[0]==400) {
                // A positive value shows "Returns"; zero restores the current page label.
                controlSurface.showDisplayText(ViewIds.pNameDisplay, data[1]>0?"Returns":panLabel);
                return true;
            }
            else if (data[0]==429) {
                if (isHand && surfaceMode==0)
                    controlSurface.handleKey(ViewIds.mix, -1, data[1]);
                if (surfaceMode==1)
                    midiSubActivity.styleButton(ViewIds.tp_bta, -1, data[1]);
                return true;
            } else if (data[0]==508) {
                // Bit 0 of transportFlags follows 508 and bit 1 follows 509: a value of 1 sets the
                // bit and 0 clears it. The flags update even when the method then returns false.
                transportFlags&=~1;
                if (data[1]>0) transportFlags|=1;
                if (midiSubActivity!=null&&surfaceMode==1&&!midiSubActivity.canHandle(0))
                    midiSubActivity.styleButton(ViewIds.tp_in, -1, data[1]);
                else
                    return false;
                return true;
            }else if (data[0]==509) {
                transportFlags&=~2;
                if (data[1]>0) transportFlags|=2;
                if (midiSubActivity!=null&&surfaceMode==1&&!midiSubActivity.canHandle(0))
                    midiSubActivity.styleButton(ViewIds.tp_out, -1, data[1]);
                else
                    return false;
                return true;
            }
        } catch (Exception ex) {}
        return super.handleSysex(data, egUpdate, isHand);
    }

    @Override
    protected boolean handleText(int id, String text) {
        // Only text for id 2 is examined, and only to detect "@@". Returning false lets the base
        // class process every text as well.
        if (id==2) {
            if (text!=null&&text.indexOf("@@")!=-1) controlSurface.onResumeHook();
        }
        return false;
    }

    private boolean matchPluginNames(String text, int what) {
        // The text is cut into eight 7-character slots from offsets 0 to 55. A slot that would run
        // past the end becomes "": text of length 10 fills slot 0, and slots 1 to 7 are empty. It
        // returns true only if every label in row `what` equals its slot after trimming, ignoring
        // case. A null text or an empty row gives false.
        if (text==null) return false;
        String[] alt = controlSurface.getLabelRow(what);
        if (alt==null||alt.length==0) return false;
        // split into eight 7-character slots
        for (int i=0; i<56; i+=7)
                try {slotLabels[i/7]=text.substring(i,i+7);}catch(Exception ex){slotLabels[i/7]="";}
        for (int i=0; i<alt.length; i++)if (!slotLabels[i].trim().equalsIgnoreCase(alt[i].trim())) return false;
        return true;
    }

    @Override
    protected void onStateChange(int mode, boolean empty) {
        try {
            if (mode==0) {
                controlSurface.handleKey(ViewIds.mix, empty?DrawableIds.edit_0:DrawableIds.mix_0, controlSurface.getSkinColor(8));
            } else if (mode==1) {
                controlSurface.handleKey(ViewIds.mix, DrawableIds.m_back_to, controlSurface.getSkinColor(midiOutput.hasParam(429)?9:8));
            } else if (mode==2) {
                DeviceUtils.logIfVerbose(1, "current page is "+controlSurface.getMode());
                for (int i=0; i<pageCodes.length; i++) {
                    if (controlSurface.getMode()==pageCodes[i]) {
                        if (controlSurface.getMode()==203) controlSurface.handleKey(ViewIds.page_eq, -1, controlSurface.getSkinColor(9));
                        else if (controlSurface.getMode()==200) controlSurface.handleKey(ViewIds.page_plugin, -1, controlSurface.getSkinColor(9));
                        else if (controlSurface.getMode()==205||controlSurface.getMode()==204) controlSurface.handleKey(ViewIds.page_eq, -1, controlSurface.getSkinColor(9));
                        else controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(9));
                    } else controlSurface.handleKey(pageIds[i], -1, controlSurface.getSkinColor(8));
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected boolean acceptsMessage(int[] data, boolean onPort, boolean isSelect) {
        if ((data[1]&8)!=0&&data[2]>0)
            channelBase=data[0];
        return false;
    }

    @Override
    protected boolean handleTextInput(int which, String name) {
        try {
            if (which==0) {
                // On the pan page a name whose first 7 characters hold more than 3 non-space
                // characters is also stored as row 0. A name shorter than 7 characters throws here
                // and ends the call with false.
                if (controlSurface.getMode()== 202 && name.substring(0,7).trim().length()>3) {
                    controlSurface.setLabels(0, name, -1);
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[(active)?focusedControl:channelBase]);
                }
                if (lastTouched!=-1) {
                    controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[lastTouched]);
                    sendButton(lastTouched, false);
                }
                controlSurface.setLabels(1, name, -1);
                // Row 1 is pushed to the ports only on the sends page, or while a slot press is
                // pending with nothing last-selected.
                if (controlSurface.getMode()==201||(pendingSelect&&controlSurface.getLastSelected()==-1))
                    controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(1), channelBase);
                return true;
            } // track name or channel number
                else if (which==2) {
                    if (controlSurface.getMode()==200) {
                        controlSurface.showDisplayText(ViewIds.pNameDisplay,"Track - "+name);
                    } else if (!((name.getBytes()[0]&0xFF)<'0' ||(name.getBytes()[0]&0xFF)>'9')) {
                        try {
                            // A leading '0' is dropped, and the number wraps into 0..7: "12" gives
                            // (12-1)%8 = 3, shown as "Ch4", and "09" gives 8%8 = 0, shown as
                            // "Ch1". onSwipeResult is called only when the channel actually
                            // changes.
                            int has = Integer.parseInt((name.getBytes()[0]=='0')?name.substring(1):name);
                            has = ((has-1)%8);
                            if (has!=channelBase)
                                controlSurface.onSwipeResult(channelBase=has);
                            assignmentText = "Ch"+(channelBase+1);
                            controlSurface.showDisplayText(ViewIds.assignmentDisplay, assignmentText);
                        } catch (Exception ex) {}
                    } else if (name.indexOf("@@")!=-1) {
                       controlSurface.onResumeHook();
                    }
                    return true;
                } // plugin names
            else if (which==1) {
                    // A line equal to the stored row-2 labels, or a blank line, is ignored
                    // entirely, so repeats neither reset names nor consume the pending flag.
                    boolean hasFakeNames = matchPluginNames(name, 2);
                    if (name.trim().length()!=0 && !hasFakeNames) {
                        // positional plugin names
                        if (pluginNamesPending) {
                            for (int i=0; i<8; i++) {
                                // Slot i covers characters i*7 up to (i+1)*7. A slot cut off by a
                                // short line throws, and the catch leaves that entry unchanged.
                                int limit=(i+1)*7;
                                try {
                                    String ps = name.substring(i*7,limit).trim();
                                    if (pluginNamesPending) {
                                        if (ps!=null&&ps.trim().length()>0) {
                                            pluginCount++;
                                            DeviceUtils.logIfVerbose(1, "store plugin name "+ps);
                                            pluginNames[i]=ps;
                                        } else pluginNames[i]=null;
                                    }
                                } catch (Exception ex) {}
                            }
                        }
                        controlSurface.setLabels(2, name, -1);
                        if (controlSurface.getMode()!=201 && !pendingSelect && controlSurface.getLastSelected()==-1)
                            controlSurface.applyPortConfig(getBank(), null, controlSurface.getLabelRow(2), channelBase);
                        // The value display follows focusedControl while active, and otherwise the
                        // last selected control. On the pan and track pages the ports are rebanked
                        // from the focused control: focusedControl 6 gives bank 4.
                        if (focusedControl!=-1 || controlSurface.getLastSelected() != -1) {
                            try {
                                controlSurface.showDisplayText(ViewIds.valueDisplay, controlSurface.getLabelRow(2)[(active)?focusedControl:controlSurface.getLastSelected()]);
                                if (controlSurface.getMode()==202||controlSurface.getMode()==200)
                                    controlSurface.applyPortConfig(active?(focusedControl/4)*4:getBank(), null, controlSurface.getLabelRow(2), channelBase);
                            } catch (Exception f) {}
                        }
                        // Collection is disarmed after the first accepted line, so later lines
                        // update labels but not pluginNames. On the plugin page cursors 0 to
                        // pluginCount-1 get state 2 and the rest get 0.
                        if (pluginNamesPending) {
                            pluginNamesPending=false;
                            if (controlSurface.getMode()==203) {
                                for (int i=0; i<8; i++)
                                    controlSurface.onCursorMoved(i, i<pluginCount?2:0);
                            }
                        }
                    }
                    return true;
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected boolean handleTextRow(int mode, boolean[] valid, String segment) {
        if (mode == 0) {
            for (int i = 0; i < 8; i++) {
                try {
                    labelTexts[i] = segment.substring(i * 7, (i + 1) * 7).trim();
                } catch (Exception ex) {}
            }
            return true;
        }
        if (mode == 1) {
            try {
                // A segment containing "offline" triggers onStartAction before the labels are
                // stored; a null segment makes the method return false.
                if (segment.indexOf("offline")!=-1) {
                    midiSubActivity.onStartAction();
                }
            } catch (Exception ex) {return false;}
            for (int i = 0; i < 8; i++) {
                try {
                    if (valid[i]) columnLabels[i] = segment.substring(i * 7, (i + 1) * 7).trim();
                } catch (Exception ex) {}
            }
            return true;
        } else if (mode == 2) return true;
        return false;
    }

    @Override
    protected CharSequence[] getMenuItems() {
        return new CharSequence[]{"Undo", "Redo"};
    }

    @Override
    protected float getScale() {
        return 0.81f;
    }

}
