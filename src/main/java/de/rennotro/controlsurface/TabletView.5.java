package de.rennotro.controlsurface;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.device.Logger;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.PortListener;

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, PortListener {

    /**
     *  master fader
     */
    protected Fader fader;

    /**
     *	channel processors, one per strip
     */
	protected ControlSurfaceChannel channels[];

	private TabletChannelStrip csv;
	private TabletLEDPanel ledPanel;
	
	private int jogMode;
	private boolean recordToggle;
	
	private int pendingX;

	/** mode handed to the navigation cross, cycles 0..2 */
	private int navMode = 2;

	/** last key / value pair per transport key */
	private int[][] transportStates;

	/** padding used to fill display segments to 7 characters */
	private String blankLine;
	
	/**
	 * shifts the state of the first 8 channels up or down by 3
	 */
	private void setAllChannelsState(boolean on) {
		for (int i = 0; i < 8; i++) {
			// Each call shifts by 3 with no bound check, so repeated calls in the same direction
			// accumulate.
			channels[i].adjustState(on ? 3 : -3, false);
		}
	}
	
	private void updateChannelFlags(int ch, int fmin, int val) {
		try {
			channels[ch].setFlag(fmin, val);				 
			
			// Flag 8 with a positive value makes this channel the current mode. The assign display
			// shows it 1-based, so channel 0 reads "1".
			if (val > 0 && fmin == 8) {
				mode = ch;
				if (!buttonLayout.isAssignHidden()) assignLabel.setText(String.valueOf(ch+1));
			}

			// This mirrors the flag bit into the shared per-channel bitmask. A positive val sets
			// the fmin bits and zero or a negative val clears them, so fmin is treated as a bit
			// mask here, not an index.
			ObjectTunnel.channelFlags[ch] = val > 0 ? ObjectTunnel.channelFlags[ch]|fmin : ObjectTunnel.channelFlags[ch]&~fmin; 
			
			// The paused strip view is only updated when it exists.
			if (paused && csv != null) {
				csv.setChannelFlag(ch, fmin, val);
			}
		} catch (Exception e) {}
	}	

    /**
     * posts transport keys (500..505) and function keys to the ui handler
     */
    @Override
    public void onTransportKey(int key, int val) {
        Message msg = Message.obtain();
        // Keys 500..505 index transportStates rows 0..5. Any key above 505 is posted as a function
        // key (what 6). A key below 500 gives a negative index and throws.
        int index = key - 500;
        if (index > 5) {
            Bundle b = new Bundle();
            b.clear();
            msg.what = 6;
            b.putIntArray("functionKey", new int[] { key, val });
            msg.setData(b);
        } else {
            msg.what = 1;
            int[][] states = transportStates;
            states[index][0] = key;
            states[index][1] = val;
            Bundle b = new Bundle();
            b.clear();
            // The bundle receives the stored row itself, so later keys for the same row overwrite
            // the values held there.
            b.putIntArray("transport", transportStates[index]);
            msg.setData(b);
        }
        uiHandler.sendMessage(msg);
    }

    /**
     * returns the text of the assign display, or the joined channel display line
     */
    @Override
    protected String getViewText(int id) {

        if (id == ViewIds.csf_assign)
            return ((TextView)findViewById(ViewIds.csf_assign)).getText().toString();

        StringBuffer dispString = new StringBuffer();

        for (int i = 0; i < 8; i++) {
            try {
                // Each of the 8 channels adds one 7-character segment, giving a 56-character line.
                // A short line is padded from blankLine, and a channel that throws adds 7 spaces.
                String sDispStr = channels[i].getDisplayLine(id == ViewIds.upperDisplay ? 0 : 1);
                dispString.append(sDispStr);
                if (sDispStr.length() < 7)
                    dispString.append(blankLine.substring(0, 7 - sDispStr.length()));
            } catch (Exception e) {
                dispString.append("       ");
            }
        }
        return dispString.toString();
    }

    @Override
    public void onFaderTouch(int chan, int val) {
        sendFunctionKey(chan, val);
    }

    @Override
    public void onFaderChange(int chan, int val) {

        // A bypassed surface still forwards fader moves below, but does not post them to the ui.
        if (!bypassed) {
            Message msg = Message.obtain();
            msg.what = 2;
            Bundle b = new Bundle();
            b.clear();
            b.putIntArray("fader", new int[] { chan, val });
            msg.setData(b);
            try {
                uiHandler.sendMessage(msg);
            } catch (NullPointerException npe) {
            }
        }

        try {
            // While mapping or with the menu shown, and alt not held, the fader goes out in the
            // flagged form. With neither, or with alt held, it goes out in the plain form. Mapping
            // with alt held and no menu takes the second branch.
            if ((inMapping || menuVisible) && !altPressed) {
                ObjectTunnel.sendFader(chan, val, true);
            } else if (!inMapping || altPressed) {
                ObjectTunnel.sendFader(chan, val, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void notifyPort(int port, int val) {

        switch (port) {
            case 3:
                try {
                    // Port 3 sets LED 1 to colors[3]. Other ports are ignored.
                    ledPanel.setLed(1, colors[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * pipe midi events to channelStrips, all of them for a negative channel
     */
    @Override
    protected void notifyMidiEvent(int chan, int cmd, int val) {

        // A negative channel broadcasts the event to every strip. Otherwise chan must be a valid
        // index.
        if (chan < 0) {
            for (int i = 0; i < channels.length; i++)
                channels[i].onMidiEvent(cmd, val);
        } else
            channels[chan].onMidiEvent(cmd, val);
    }

    protected boolean handleControlKey(int key, int val, int meta) {

        boolean nav = loadExtenderMap(key);
        boolean consumed;

        try {
            if (ObjectTunnel.isFree && !buttonLayout.isAllowed(key, val))
                return true;
            // In jog mode 2 with busy2 set, navigation keys skip the button layout entirely, so
            // they fall through to the MMC handling below.
            if (!nav || jogMode < 2 || !busy2)
                consumed = buttonLayout.handleKey(key, val, false, false);
            else
                consumed = false;
        } catch (Exception e) {
            consumed = false;
        }

        // A consumed key stops here unless it is a navigation key while jogMode is non-zero. Those
        // still reach the jog and MMC branches, which check consumed themselves before forwarding
        // to the controller.
        if (consumed && (jogMode == 0 || !nav))
            return true;

        try {
            if ((key == ViewIds.sc_keys || key == ViewIds.mst_sc_keys) && val == 1) {
                openKeyboard();
            } else if ((key == ViewIds.sc_xy || key == ViewIds.mst_sc_xy) && val == 1) {
                openXyPad();
            } else if ((key == ViewIds.sc_workshop || key == ViewIds.mst_sc_workshop || key == ViewIds.sc_ws) && val == 1) {
                openWorkshop();
            } else if (key == ViewIds.sc_bigtime && val == 1) {
                openBigTime();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if ((key == ViewIds.csf_track)) {
                controller.queryParam(200, val);
            } else if ((key == ViewIds.csf_send)) {
                controller.queryParam(201, val);
            } else if ((key == ViewIds.csf_pan)) {
                controller.queryParam(202, val);
            } else if ((key == ViewIds.csf_plugin)) {
                controller.queryParam(203, val);
            } else if ((key == ViewIds.csf_eq)) {
                controller.queryParam(204, val);
            } else if ((key == ViewIds.csf_instr)) {
                controller.queryParam(205, val);
            } else if ((key == ViewIds.csf_smpte_beats)) {
                controller.handleResponse(402, val);
            } else if ((key == ViewIds.csf_name_value)) {
                controller.handleResponse(401, val);
            } else if ((key == ViewIds.csf_flip)) {
                if (buttonLayout.hasFlag(32)) {
                    for (int i = 0; i < 8; i++)
                        channels[i].flip(0, !inMapping);
                }
                if (val > 0) {
                    menuVisible = !inMapping;
                    altPressed = inMapping;
                }

                controller.handleResponse(317, val);

            } else if (key == ViewIds.csf_global) {
                controller.handleResponse(400, val);
            } else if ((key == ViewIds.csf_f1 || key == ViewIds.csf_f2 ||
                    key == ViewIds.csf_f3 || key == ViewIds.csf_f4 || key == ViewIds.csf_f5 ||
                    key == ViewIds.csf_f6 || key == ViewIds.csf_f7 || key == ViewIds.csf_f8)) {

                int offset;

                if (key == ViewIds.csf_f1) {
                    offset = 0;
                } else if (key == ViewIds.csf_f2) {
                    offset = 1;
                } else if (key == ViewIds.csf_f3) {
                    offset = 2;
                } else if (key == ViewIds.csf_f4) {
                    offset = 3;
                } else if (key == ViewIds.csf_f5) {
                    offset = 4;
                } else if (key == ViewIds.csf_f6) {
                    offset = 5;
                } else if (key == ViewIds.csf_f7) {
                    offset = 6;
                } else if (key == ViewIds.csf_f8) {
                    offset = 7;
                } else
                    offset = 0;

                // Jog mode 1 sends an MMC message and also forwards to the controller. Jog mode 2
                // with busy2 sends only the MMC message and returns. The message goes out on the
                // press (val 1) only, never on release.
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x43, offset, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }

                if (!consumed)
                    controller.handleResponse(403 + offset, val);
            } else if ((key == ViewIds.csf_g1 || key == ViewIds.csf_g2 || key == ViewIds.csf_g3 || key == ViewIds.csf_g4
                    || key == ViewIds.csf_g5 || key == ViewIds.csf_g6 || key == ViewIds.csf_g7 || key == ViewIds.csf_g8)) {

                int offset;

                if (key == ViewIds.csf_g1) {
                    offset = 0;
                } else if (key == ViewIds.csf_g2) {
                    offset = 1;
                } else if (key == ViewIds.csf_g3) {
                    offset = 2;
                } else if (key == ViewIds.csf_g4) {
                    offset = 3;
                } else if (key == ViewIds.csf_g5) {
                    offset = 4;
                } else if (key == ViewIds.csf_g6) {
                    offset = 5;
                } else if (key == ViewIds.csf_g7) {
                    offset = 6;
                } else if (key == ViewIds.csf_g8) {
                    offset = 7;
                } else
                    offset = 0;

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x42, offset + 1, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }

                if (!consumed)
                    controller.handleResponse(411 + offset, val);

            } else if ((key == ViewIds.csf_b_down ||
                    key == ViewIds.csf_bank_down)) {

                // When bypassed and not connected, bank and page keys move the settings by -1/+1
                // (bank) or -8/+8 (page) instead of sending a command.
                if (bypassed && !connected)
                    migrateSettings(-1, val);
                else {
                    // Only csf_bank_down, not csf_b_down, may be taken by the layout's bank shift,
                    // which moves by 2.
                    if (key == ViewIds.csf_bank_down && buttonLayout != null && buttonLayout.shiftBank(-2, val))
                        return true;

                    controller.sendCommand(312, val);
                }
            } else if (key == ViewIds.csf_b_up || key == ViewIds.csf_bank_up) {

                if (bypassed && !connected)
                    migrateSettings(1, val);
                else {
                    if (key == ViewIds.csf_bank_up && buttonLayout != null && buttonLayout.shiftBank(2, val))
                        return true;
                    controller.sendCommand(313, val);
                }
            } else if ((key == ViewIds.csf_p_down || key == ViewIds.csf_page_down)) {

                if (bypassed && !connected)
                    migrateSettings(-8, val);
                else
                    controller.sendCommand(310, val);

            } else if (key == ViewIds.csf_p_up || key == ViewIds.csf_page_up) {
                if (bypassed && !connected)
                    migrateSettings(8, val);
                else
                    controller.sendCommand(311, val);

            } else if (key == ViewIds.csf_shift) {
                controller.handleResponse(419, val);
            } else if (key == ViewIds.csf_option) {
                controller.handleResponse(420, val);
            } else if (key == ViewIds.csf_read) {
                controller.handleResponse(423, val);
            } else if (key == ViewIds.csf_write) {
                controller.handleResponse(424, val);
            } else if (key == ViewIds.csf_trim) {
                controller.handleResponse(425, val);
            } else if (key == ViewIds.csf_save) {
                controller.handleResponse(429, val);
            } else if (key == ViewIds.csf_undo) {
                controller.handleResponse(430, val);
            } else if (key == ViewIds.csf_control) {
                controller.handleResponse(421, val);
            } else if (key == ViewIds.csf_alt) {
                controller.handleResponse(422, val);
            } else if (key == ViewIds.csf_touch) {
                controller.handleResponse(426, val);
            } else if (key == ViewIds.csf_latch) {
                controller.handleResponse(427, val);
            } else if (key == ViewIds.csf_group) {
                controller.handleResponse(428, val);
            } else if (key == ViewIds.csf_cancel) {
                controller.handleResponse(431, val);
            } else if (key == ViewIds.csf_enter) {
                controller.handleResponse(432, val);
            } else if (key == ViewIds.csf_marker) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x06, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(506, val);
            } else if (key == ViewIds.csf_nudge) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x07, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(507, val);
            } else if (key == ViewIds.csf_cycle) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x0d, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(505, val);
            } else if (key == ViewIds.csf_drop) {
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x0a, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.handleResponse(508, val);
            } else if (key == ViewIds.csf_replace) {
                controller.handleResponse(509, val);
            } else if (key == ViewIds.csf_click) {
                controller.handleResponse(510, val);
            } else if (key == ViewIds.csf_solo) {
                controller.handleResponse(511, val);
            } else if ((key == ViewIds.csf_rew)) {

                if (controller != null) {
                    // In jog mode 2 with busy2, transport keys skip the controller and only the
                    // MMC message is sent.
                    if (!(jogMode == 2 && busy2))
                        controller.broadcastParam(500, val);
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x05, 0, 0);
                }

            } else if ((key == ViewIds.csf_ffwd)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2))
                        controller.broadcastParam(501, val);
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x04, 0, 0);
                }

            } else if ((key == ViewIds.csf_stop)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2)) {
                        // Stop and rec give the button layout a second chance at the key before
                        // broadcasting. A true result ends handling, so no MMC message is sent
                        // either.
                        if (buttonLayout != null && buttonLayout.handleKey(ViewIds.csf_stop, val, false, false))
                            return true;
                        controller.broadcastParam(502, val);
                    }
                }
                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x09, 0, 0);
                }

            } else if ((key == ViewIds.csf_play)) {

                if (controller != null) {
                    if (!(jogMode == 2 && busy2)) {
                        controller.broadcastParam(503, val);
                    }
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x02, 0, 0);
                }

            } else if ((key == ViewIds.csf_rec)) {

                if (!(jogMode == 2 && busy2)) {
                    if (buttonLayout != null && buttonLayout.handleKey(ViewIds.csf_rec, val, false, false))
                        return true;
                    // Recording is gated by the free-version check before anything is broadcast.
                    if (!checkFreeVersion("Recording", val))
                        return true;
                    controller.broadcastParam(504, val);
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1) {
                        // Each rec press flips between MMC 0x06 and 0x07. The first press after
                        // start sends 0x06.
                        recordToggle = !recordToggle;
                        mmcSender.send(recordToggle ? 0x06 : 0x07, 0, 0);
                    }
                }

            } else if (key == ViewIds.csf_scrub) {

                // While bypassed with an assignment target, scrub switches targets 1 and 3 to
                // index 2, and target 2 to index 1. Release is swallowed.
                if (bypassed && assignmentTarget != -1) {
                    if (val == 0)
                        return true;
                    switch (assignmentTarget) {
                        case 1:
                        case 3:
                            setSelectedIndex (2);
                            break;
                        case 2:
                            setSelectedIndex (1);
                            break;
                    }
                    return true;
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x03, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.broadcastParam(512, val);
            } else if (key == ViewIds.csf_zoom) {

                // In the same assignment state, zoom clears every channel's mapping and offers to
                // save the map under the stored name, defaulting to default.xml.
                if (bypassed && assignmentTarget != -1) {
                    if (val == 1) {
                        for (int i = 0; i < channels.length; i++)
                            channels[i].resetMapping();
                        showSaveMapDialog(prefs.getString("midi_map", "default.xml"));
                    }

                    return true;
                }

                if (jogMode == 1 || ((jogMode == 2) && busy2)) {
                    if (val == 1)
                        mmcSender.send(0x44, 0, 0);
                    if ((jogMode == 2) && busy2)
                        return true;
                }
                if (!consumed)
                    controller.sendCommand(304, val);
            } else if (key == ViewIds.csf_navtog) {
                if (val == 0)
                    return true;
                // Each press steps navMode 0 -> 1 -> 2 -> 0. Releases are ignored.
                if (++navMode > 2)
                    navMode = 0;
                if (navCross != null)
                    navCross.setMode(navMode);
            } else if (key == ViewIds.csf_tdaw_alt) {

                if (val == 0)
                    return true;

                // While calibrating, the next press stores touchScale as the fader zero. The pref
                // key is built from the layout prefix and suffix, so each layout keeps its own
                // value. That press then ends calibration instead of toggling MIDI out.
                if (calibrating) {
                    try {
                        boolean calibrateAll =  prefs.getBoolean("calibrateMeters", false);
                        fader.calibrate(touchScale);
                        for (int i = 0; i < 8; i++)
                            channels[i].calibrate(touchScale, calibrateAll);

                        prefsEditor.putFloat("calibratedFaderZero_" + String.valueOf(buttonLayout.getLayoutPrefix() + buttonLayout.getLayoutSuffix()), touchScale);
                        prefsEditor.commit();
                    } catch (Exception e) {
                    }

                    ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).setState(0, -1);
                    calibrating = false;
                    return true;
                }

                midiOutEnabled = !midiOutEnabled;
                int iamMode = getIntPref("enc_iam", 0);
                if (!busy2) {
                    if (iamMode < 2) {
                        ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).setState(midiOutEnabled ? 1 : 0, -1);
                        applySelectionMode(midiOutEnabled ? 2 : 0);
                    } else {

                        // With enc_iam of 2 or more, presses alternate between selection mode 2
                        // and 0. The second press of each pair also applies mode 16 and resets
                        // pendingX, so pendingX only ever holds 0 or 1 between presses.
                        applySelectionMode(pendingX++ == 0 ? 2 : 0);
                        if (pendingX == 2) {
                            applySelectionMode(16);
                            pendingX = 0;
                        }
                    }
                } else {
                    if (iamMode < 2) {
                        ((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).setState(midiOutEnabled ? 1 : 0, -1);
                        setAllChannelsState(midiOutEnabled);
                    } else {
                        applySelectionMode(16);
                    }
                }

            } else if (key == ViewIds.csf_tdaw_shift) {
                if (val == 0)
                    return true;
                // In the free version with feature bit 0x10, a failed nag check leaves MIDI mode
                // if it is active and closes the activity.
                if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) != 0) {

                    if (!checkNagTimeout("MIDI Mode", 0, 0L)) {
                        if (busy2) {
                            busy2 = false;
                            ((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).setState(0, -1);
                            closeActivity();
                        }
                        return true;
                    }
                }

                // Toggling busy2 only chooses the argument for setCapturing. busy2 is then
                // overwritten with bypassed, so the button state and all later jog checks follow
                // whatever setCapturing left in bypassed, not the toggle.
                busy2 = !busy2;
                setCapturing(busy2);
                busy2 = bypassed;
                ((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).setState(busy2 ? 1 : 0, -1);

                applySelectionMode(0);

            } else if ((key == ViewIds.csf_context || key == ViewIds.csfp_context)) {
                if (val == 0)
                    return true;
                if (bypassed && assignmentTarget != -1) {
                    setSelectedIndex(-1);
                    return true;
                }

                showContextMenu();
            } else if ((key == ViewIds.csf_fd)
                    || (key == ViewIds.csf_fu)) {
                if (val == 0)
                    return true;

                ViewFlipper vfp = (ViewFlipper)findViewById(ViewIds.csf_flipper);
                // Stepping past either end wraps around: back from the first child shows the last,
                // forward from the last shows the first.
                int displayed = vfp.getDisplayedChild() + (key == ViewIds.csf_fd ? -1 : 1);
                if (displayed < 0)
                    vfp.setDisplayedChild(vfp.getChildCount() - 1);
                else if (displayed > vfp.getChildCount() - 1)
                    vfp.setDisplayedChild(0);
                else
                    vfp.setDisplayedChild(displayed);
                // On returning to the first child with intro flag 0x20 on API 19 or later, the
                // menu view is moved back to index 0 of its parent, keeping its layout params.
                if (vfp.getDisplayedChild() == 0 && (introFlags & 0x20) != 0 && Build.VERSION.SDK_INT >= 19) {
                    ViewGroup main = (ViewGroup)findViewById(ViewIds.csf_vft1);
                    View mnu = findViewById(ViewIds.csf_mnu);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mnu.getLayoutParams();
                    main.removeView(mnu);
                    main.addView(mnu, 0, lp);
                }
            } else if (key == ViewIds.split_next && val == 1) {
                ((ViewFlipper)findViewById(ViewIds.split_flipper)).showNext();
            }
        } catch (Exception e) {
        }
        // Every key ends up reported as handled, including unknown keys and keys whose handling
        // threw.
        return true;
    }

    @Override
    public void onPortChanged(int port, int val) {
        // Port changes are forwarded only while paused and the strip view exists.
        if (paused) {
            if (csv == null)
                return;

            try {
                csv.updatePort(port, val);
            } catch (Exception e) {
            }
        }
    }

    /**
     * clears the touch mapping of all channels when both arguments are 1
     */
    @Override
    protected void onTouchMapped(int xMapping, int yMapping) {

        // Any other combination leaves mappings unchanged.
        if (xMapping == 1 && yMapping == 1) {
            for (int i = 0; i < channels.length; i++)
                channels[i].touchMapping = null;
        }
    }
}
