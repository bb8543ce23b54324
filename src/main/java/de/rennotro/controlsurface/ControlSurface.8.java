package de.rennotro.controlsurface;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import app.device.DawcDevice;
import app.device.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSurface extends MIDIActivity implements ChannelListener, MidiStateListener, Logger, SurfaceListener, SharedPreferences.OnSharedPreferenceChangeListener {

    protected boolean bypassed;
    protected boolean joined;
    protected boolean active;
    protected Document layoutDocument;
    protected boolean busy;
    protected boolean hidden;
    protected boolean awaitingServer;
    protected boolean dawConnected;
    protected boolean dawInitPending;
    protected boolean inverted;
    protected MIDIService midiService;
    protected ChannelListener midiListener;
    protected DawProfile buttonLayout;
    protected DawcDevice controller;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected Context appContext;
    protected Handler uiHandler;
    protected ProgressDialog progressDialog;
    protected MultitouchComponent multitouch;
    protected AlertDialog alertDialog;
    protected int fillColor;
    protected AlertDialog demoAlert;
    private SurfaceDelegate delegate;
    protected int cMidiInDevice;
    protected boolean selected;
    protected boolean calibrating;
    protected boolean paused;
    protected boolean connected;
    protected boolean delayedSent;
    protected int[] colors;
    String bottomLabels[] = new String[]{"", "", "", "", "", "", "", ""};
    protected int[] faderValues;
    protected int[][] gridValues;


    protected void showDisabledDialog(String feature) {
        try {
            // Any earlier demo alert is dismissed first so that only one stays up. When demoAlert
            // is null, the exception is swallowed.
            demoAlert.dismiss();
        } catch (Exception e) {
        }
        try {
            Context c = ObjectTunnel.activityContext == null ? appContext : ObjectTunnel.activityContext;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setMessage(feature + " is now disabled!");
            builder.setTitle("Demo mode");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    closeActivity();
                }
            });

            demoAlert = builder.show();
            // The alert cannot be cancelled, so OK, which closes the activity, is the only way
            // out.
            demoAlert.setCancelable(false);

        } catch (Exception ve) {
            ve.printStackTrace();
        }

    }

    /**
     * Brings the global 0x1000 and 0x2000 flags in line with the "rtp_remote_flags" preference,
     * then fixes ports on the channels at l_index and r_index. A global flag word of -1 is taken
     * as "no settings", so nothing changes. The flag values follow a ladder: 0 clears both bits, 1
     * sets 0x1000 and clears 0x2000, and 2 or more sets both. Any failure, including a preference
     * string that does not parse as an int, is swallowed and leaves the remaining steps undone.
     */
    protected void applyRemoteFlags(int l_id, int l_index, int r_index) {
        try {
            if (MidiSupport.getFlags(-1) == -1) return;

            int flags = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));

            // Each bit is written only when it differs from the wanted state, so a preference that
            // already matches causes no setFlags call.
            boolean setUDP = (MidiSupport.getFlags(-1) & 0x1000) != 0;
            if (flags > 0 && !setUDP) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        | 0x1000);
            } else if (flags == 0 && setUDP) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        & ~0x1000);
            }

            boolean setDD = (MidiSupport.getFlags(-1) & 0x2000) != 0;
            if (flags > 1 && !setDD) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        | 0x2000);
            } else if (flags < 2 && setDD) {
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)
                        & ~0x2000);
            }

            // Only channels with an index above 14, in channel mode 1, with no remote host and
            // remote flags on, get their port forced. The reference port comes from channel 2 when
            // l_id is 0 and from channel 3 otherwise. Both the l_index and the r_index check use
            // l_id for this choice.
            if (l_index > 14
                    && MidiSupport.getChannelMode(l_index) == 1
                    && MidiSupport.getRemoteHost(l_index) == null && flags > 0
                    && MidiSupport.getPort(l_index) != MidiSupport.getPort(l_id == 0 ? 2
                    : 3)) {
                MidiSupport.setPort(l_index,
                        MidiSupport.getPort(l_id == 0 ? 2 : 3));
            }

            if (r_index > 14
                    && MidiSupport.getChannelMode(r_index) == 1
                    && MidiSupport.getRemoteHost(r_index) == null && flags > 0
                    && MidiSupport.getPort(r_index) != MidiSupport.getPort(l_id == 0 ? 2
                    : 3)) {
                MidiSupport.setPort(r_index,
                        MidiSupport.getPort(l_id == 0 ? 2 : 3));
            }
        } catch (Exception e) {
        }
    }

    protected boolean isEnabled() {
        // This returns the bypassed flag as it is.
        return bypassed;
    }

    protected void routeMidi(int origin, int l_index, int r_index) {
        updateMeters(origin, l_index, r_index, false);
    }

    /*
     * Runs the special action bound to a negative mapping code (-8..-1).
     */
    protected void runSpecialAction(int command_id) {
        switch (command_id) {
            case -8:
                try {
                    openSettings();
                } catch (Exception ex) {
                }
                break;
            case -7:
                try {
                    switchActivity();
                } catch (Exception ex) {
                }
                break;
            case -6:
                try {
                    openBigTime();
                } catch (Exception ex) {
                }
                break;
            case -5:
                try {
                    canReconnect();
                } catch (Exception ex) {
                }
                break;
            case -4:
                try {
                    openKeyboard();
                } catch (Exception ex) {
                }
                break;
            case -3:
                try {
                    openXyPad();
                } catch (Exception ex) {
                }
                break;
            case -2:
                try {
                    toggleTabletMode();
                } catch (Exception ex) {
                }
                break;
            case -1:
                try {
                    smartDisconnect();
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when there is no controller. Otherwise it returns true, even for an id
     * that matches nothing or a call that threw. The response, broadcast and command families take
     * fixed numeric codes that the controller reads.
     */
    public boolean sendCsfCommand(int id, int val) {
        if (controller == null) {
            return false;
        }

        try {

            if (id == ViewIds.csf_track) {
                controller.queryParam(200, val);
            } else if (id == ViewIds.csf_send) {
                controller.queryParam(201, val);
            } else if (id == ViewIds.csf_pan) {
                controller.queryParam(202, val);
            } else if (id == ViewIds.csf_plugin) {
                controller.queryParam(203, val);
            } else if (id == ViewIds.csf_eq) {
                controller.queryParam(204, val);
            } else if (id == ViewIds.csf_instr) {
                controller.queryParam(205, val);
            } else if (id == ViewIds.csf_smpte_beats) {
                controller.handleResponse(402, val);
            } else if (id == ViewIds.csf_name_value) {
                controller.handleResponse(401, val);
            } else if (id == ViewIds.csf_flip) {
                controller.handleResponse(317, val);
            } else if (id == ViewIds.csf_global) {
                controller.handleResponse(400, val);
            } else if (id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || id == ViewIds.csf_f3
                    || id == ViewIds.csf_f4 || id == ViewIds.csf_f5 || id == ViewIds.csf_f6
                    || id == ViewIds.csf_f7 || id == ViewIds.csf_f8) {
                // csf_f1 through csf_f8 map to codes 403 to 410. For example, csf_f3 gives 403 + 2
                // = 405.
                int ix = 403;
                ix += (id == ViewIds.csf_f1 ? 0
                        : (id == ViewIds.csf_f2 ? 1
                        : (id == ViewIds.csf_f3 ? 2
                        : (id == ViewIds.csf_f4 ? 3
                        : (id == ViewIds.csf_f5 ? 4
                        : (id == ViewIds.csf_f6 ? 5 : (id == ViewIds.csf_f7 ? 6 : 7)))))));
                controller.handleResponse(ix, val);
            } else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2 || id == ViewIds.csf_g3
                    || id == ViewIds.csf_g4 || id == ViewIds.csf_g5 || id == ViewIds.csf_g6
                    || id == ViewIds.csf_g7 || id == ViewIds.csf_g8) {
                // csf_g1 through csf_g8 map to codes 411 to 418. For example, csf_g8 gives 411 + 7
                // = 418.
                int ix = 411;
                ix += (id == ViewIds.csf_g1 ? 0
                        : (id == ViewIds.csf_g2 ? 1
                        : (id == ViewIds.csf_g3 ? 2
                        : (id == ViewIds.csf_g4 ? 3
                        : (id == ViewIds.csf_g5 ? 4
                        : (id == ViewIds.csf_g6 ? 5
                        : (id == ViewIds.csf_g7 ? 6 : 7)))))));
                controller.handleResponse(ix, val);
            } else if (id == ViewIds.csf_b_down) {
                // Bank and page moves mark the profile as modified only on a nonzero value, so a
                // release is still sent but leaves the profile unmarked.
                if (buttonLayout != null && val > 0) {
                    buttonLayout.setModified(312);
                }
                controller.sendCommand(312, val);
            } else if (id == ViewIds.csf_b_up) {
                if (buttonLayout != null && val > 0) {
                    buttonLayout.setModified(313);
                }
                controller.sendCommand(313, val);
            } else if (id == ViewIds.csf_p_down) {
                if (buttonLayout != null && val > 0) {
                    buttonLayout.setModified(310);
                }
                controller.sendCommand(310, val);
            } else if (id == ViewIds.csf_p_up) {
                if (buttonLayout != null && val > 0) {
                    buttonLayout.setModified(311);
                }
                controller.sendCommand(311, val);
            } else if (id == ViewIds.csf_shift) {
                controller.handleResponse(419, val);
            } else if (id == ViewIds.csf_option) {
                controller.handleResponse(420, val);
            } else if (id == ViewIds.csf_read) {
                controller.handleResponse(423, val);
            } else if (id == ViewIds.csf_write) {
                controller.handleResponse(424, val);
            } else if (id == ViewIds.csf_trim) {
                controller.handleResponse(425, val);
            } else if (id == ViewIds.csf_save) {
                controller.handleResponse(429, val);
            } else if (id == ViewIds.csf_undo) {
                controller.handleResponse(430, val);
            } else if (id == ViewIds.csf_control) {
                controller.handleResponse(421, val);
            } else if (id == ViewIds.csf_alt) {
                controller.handleResponse(422, val);
            } else if (id == ViewIds.csf_touch) {
                controller.handleResponse(426, val);
            } else if (id == ViewIds.csf_latch) {
                controller.handleResponse(427, val);
            } else if (id == ViewIds.csf_group) {
                controller.handleResponse(428, val);
            } else if (id == ViewIds.csf_cancel) {
                controller.handleResponse(431, val);
            } else if (id == ViewIds.csf_enter) {
                controller.handleResponse(432, val);
            } else if (id == ViewIds.csf_marker) {
                controller.handleResponse(506, val);
            } else if (id == ViewIds.csf_nudge) {
                controller.handleResponse(507, val);
            } else if (id == ViewIds.csf_cycle) {
                controller.handleResponse(505, val);
            } else if (id == ViewIds.csf_drop) {
                controller.handleResponse(508, val);
            } else if (id == ViewIds.csf_replace) {
                controller.handleResponse(509, val);
            } else if (id == ViewIds.csf_click) {
                controller.handleResponse(510, val);
            } else if (id == ViewIds.csf_solo) {
                controller.handleResponse(511, val);
            } else if (id == ViewIds.csf_rew) {
                controller.broadcastParam(500, val);
            } else if (id == ViewIds.csf_ffwd) {
                controller.broadcastParam(501, val);
            } else if (id == ViewIds.csf_stop) {
                controller.broadcastParam(502, val);
            } else if (id == ViewIds.csf_play) {
                controller.broadcastParam(503, val);
            } else if (id == ViewIds.csf_rec) {
                controller.broadcastParam(504, val);
            } else if (id == ViewIds.csf_scrub) {
                controller.broadcastParam(512, val);
            } else if (id == ViewIds.csf_zoom) {
                controller.sendCommand(304, val);
            } else if (id == ViewIds.csf_nav_left) {
                controller.sendCommand(300, val);
            } else if (id == ViewIds.csf_nav_right) {
                controller.sendCommand(301, val);
            } else if (id == ViewIds.csf_nav_up) {
                controller.sendCommand(302, val);
            } else if (id == ViewIds.csf_nav_down) {
                controller.sendCommand(303, val);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private NodeList buildWearMap(String fname) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Document doc = ObjectTunnel.getSurface().layoutDocument;

        // Writes five "cmd" children, each holding a three-byte SysEx string whose middle byte is
        // the index 0 to 4. The document is then exported under midi_maps/fname. The returned list
        // reads from the surface's live document, not from the file.
        Element toplevel = XmlUtils.getOrCreateChild(doc.getDocumentElement(), "wear", -1, true);
        for (int i = 0; i < 5; i++) {
            Element prefElement = XmlUtils.createChildWithId(toplevel, "cmd", i);
            prefElement.setAttribute("midi", "0xF0, 0x0" + i + ", 0xF7");
        }
        XmlUtils.exportDocument(this, doc, getExternalFilesDir(null) + "/midi_maps/" + fname);
        return toplevel.getElementsByTagName("cmd");
    }

    /*
     * Clears the lower (display_2) or upper (display_1) display after id_2 ms.
     */
    void sendDisplayMessage(int id_1, int id_2) {
        try {
            Message m = Message.obtain();
            Bundle b = new Bundle();
            m.what = 3;
            b.clear();
            // An id_1 of 1 or ViewIds.lowerDisplay selects "display_2"; every other value selects
            // "display_1". Message what=3 carries the key with an empty text. If uiHandler is
            // null, the NullPointerException is swallowed and nothing is scheduled.
            b.putCharSequence((id_1 == 1 || id_1 == ViewIds.lowerDisplay) ? "display_2" : "display_1", "");
            m.setData(b);

            uiHandler.sendMessageDelayed(m, id_2);
        } catch (NullPointerException ne) {
        }
    }


    /**
     * Returns the controller's MIDI input, opening it if it is not open yet.
     */
    public MidiInput openMidiInput() throws IOException {
        try {
            // An input port that is already open is reused, so the listener is attached only when
            // the port is first opened. The default input index is 3.
            MidiInput midiIn = midiService.getCtrlInPort();
            if (midiIn == null) {
                midiIn = midiService.openCtrlInPort(Integer.valueOf(prefs.getString("C_MIDI_in", "3")),
                        midiListener);
            }
            return midiIn;
        } catch (Exception ex) {
            // The failure is sorted by its message text. "Channel not configured" shows an alert
            // and then returns null. For a channel in mode 5, the alert text is replaced with the
            // note that the interface has no input. "Invalid channel" rechecks port indices using
            // the output preference and returns null. Any other failure is rethrown.
            if (ex.toString().indexOf("Channel not configured") != -1) {
                String r_dev = ex.toString();
                try {
                    if (MidiSupport.getChannelMode(cMidiInDevice) == 5) {
                        r_dev = "The selected MIDI interface does not provide an input";
                    }
                } catch (Exception ign) {
                }
                showInfoMessage("alertDialog_" + r_dev);
            } else if (ex.toString().indexOf("Invalid channel") != -1) {
                try {
                    recheckPortIndices(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));
                } catch (Exception ign) {
                }
                return null;
            } else {
                throw ex;
            }
        }
        return null;
    }


    private Document loadDocument(String path, String fname) throws IOException, ParserConfigurationException, SAXException {
        return loadMidiMap(path, fname, 0);
    }

    /**
     * Copies the bundled midi_maps and daw_profiles assets into the external
     * files dir when the target folder is missing or empty.
     */
    protected void copyAssets(String appId) throws IOException {
        if (appId == null && getIntent().toString().indexOf("tdawb") == -1) {
            boolean isFree = ObjectTunnel.isFree;
        }
        File filesDir = getExternalFilesDir(null);
        if (filesDir == null) {
            return;
        }

        File maps = new File(filesDir, "midi_maps");
        AssetManager assetManager = getResources().getAssets();
        byte[] buf = new byte[1024];
        int len;
        InputStream in;
        OutputStream out;

        // Copying happens only when the folder is missing or empty, so files the user has edited
        // are never overwritten. Map assets whose names contain "_extender" are skipped. A failed
        // map copy stops the whole method, profiles included, while a failed profile copy only
        // skips that one file.
        if (!maps.exists() || maps.list().length == 0) {

            maps.mkdirs();

            String[] samps = assetManager.list("midi_maps");
            for (int i = 0; i < samps.length; i++) {
                try {
                    if (samps[i].toLowerCase().indexOf("_extender") != -1) {
                        continue;
                    }
                    in = assetManager.open("midi_maps/" + samps[i]);
                    out = new FileOutputStream(maps.getAbsolutePath() + "/" + samps[i]);
                    // The 1024-byte buffer is shared by both loops. If a write fails, the streams
                    // are left open.
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

        }

        File profiles = new File(filesDir, "daw_profiles");
        if (!profiles.exists() || profiles.list().length == 0) {

            profiles.mkdirs();

            String[] samps = assetManager.list("daw_profiles");
            for (int i = 0; i < samps.length; i++) {
                try {
                    in = assetManager.open("daw_profiles/" + samps[i]);
                    out = new FileOutputStream(profiles.getAbsolutePath() + "/" + samps[i]);
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

    }

    protected void saveInt(String dataname,
                           int intval) {
        try {
            // The editor is created lazily and shared with the other preference writes.
            if (prefsEditor == null)
                prefsEditor = prefs.edit();
            prefsEditor.putInt(dataname, intval);
            prefsEditor.commit();
        } catch (Exception ex) {
        }
    }

    /* translates a button ID into the local CSF representation */
    protected boolean dispatchMapping(int id, int val) {
        // gridValues[0] holds the incoming button ids and gridValues[1] holds what each one maps
        // to, read at the same index. Row 1 must be at least as long as row 0. Codes from -8 to 0
        // are special actions; of these only a nonzero code with a nonzero val fires, so a release
        // or a code of 0 does nothing but still counts as handled.
        for (int i = 0; i < gridValues[0].length; i++) {
            if (id == gridValues[0][i]) {
                if (gridValues[1][i] <= 0 && gridValues[1][i] >= -8) {
                    if (val != 0 && gridValues[1][i] != 0) {
                        runSpecialAction(gridValues[1][i]);
                    }
                } else {

                    // Codes at or above DawProfile.buttonIdCount are raw control ids. They are
                    // turned into an index and written back into gridValues, so this lookup runs
                    // only once per slot.
                    if (gridValues[1][i] >= DawProfile.buttonIdCount) {
                        gridValues[1][i] = DawProfile.indexOfControlId(gridValues[1][i]);
                    }

                    // When indexOfControlId gives Integer.MAX_VALUE, the slot falls back to index
                    // i + 10 and is stored that way. For example, slot 3 becomes index 13.
                    if (gridValues[1][i] == Integer.MAX_VALUE) {
                        gridValues[1][i] = i + 10;
                    }
                    int cub = DawProfile.controlIds[gridValues[1][i]];
                    // If the profile consumes the event, no CSF command is sent.
                    if (buttonLayout != null && buttonLayout.handleButtonEvent(cub, val, false, false)) {
                        return true;
                    }
                    sendCsfCommand(cub, val);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the grid slot whose mapped index equals the profile's index for n_id. It returns -1
     * when there is no profile, the button is unknown, or no slot matches. Only the first match is
     * returned.
     */
    protected int indexOfMapping(int n_id) {
        DawProfile dh = buttonLayout;
        if (dh == null) {
            return -1;
        }
        int o_id = dh.indexOfButton(n_id);
        if (o_id < 0) {
            return -1;
        }
        for (int i = 0; i < gridValues[1].length; i++) {
            if (o_id == gridValues[1][i]) {
                return i;
            }
        }
        return -1;
    }

    protected boolean openSettings(int page) {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (page >= 0) {
            final Bundle tunnel = new Bundle();
            tunnel.putInt("page", page);
            intent.putExtras(tunnel);
        }
        // The global flag word is replaced with this value, not OR-ed into it, and saved before
        // settings open. The result comes back under request code 1638.
        MidiSupport.setFlags(-1, 16777216);
        MidiSupport.saveSettings(appContext);
        startActivityForResult(intent, 1638);
        return true;
    }

    protected float getCalibratedFaderZero() {
        float faderZero = -1f;
        try {
            // The key joins the DAW type and the profile id with "+", so it forms a number when
            // both are numeric and a string otherwise. It returns -1 when no value is stored or
            // there is no profile.
            faderZero = prefs.getFloat("calibratedFaderZero_" + (buttonLayout.getDawType() + buttonLayout.getProfileId()), -1f);
        } catch (Exception ie) {
        }
        return faderZero;
    }

    protected void showSaveMapDialog(final String cnt_text) {
        try {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            android.view.View v = inflater.inflate(LayoutIds.dlg_save, null);
            final EditText file_name = (EditText) ((ViewGroup) v).findViewById(ViewIds.dlg_save_fname);
            file_name.setText(cnt_text);
            if (ObjectTunnel.isFree) {
                file_name.setFocusable(false);
                file_name.setEnabled(false);
            }
            final Dialog diag = DeviceUtils.showViewDialog(appContext, "Save MIDI map (as)", v,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An id of -2 is DialogInterface.BUTTON_NEGATIVE, so cancel skips the
                            // export.
                            if (id == -2) return;
                            try {
                                // The map is saved under a new name only when the trimmed name
                                // differs from cnt_text, ignoring case. In that case the new name
                                // becomes the "midi_map" preference and capture is turned on.
                                // Saving under the same name exports the file and leaves the
                                // preference as it is.
                                boolean exported = (!((getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim())).equalsIgnoreCase((getExternalFilesDir(null) + "/midi_maps/" + cnt_text)));
                                XmlUtils.exportDocumentWithNotice(ControlSurface.this, ObjectTunnel.getSurface().layoutDocument, (getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim()), System.currentTimeMillis() % 10 <= 2);
                                if (exported) {
                                    if (prefsEditor == null) prefsEditor = prefs.edit();
                                    prefsEditor.putString("midi_map", file_name.getText().toString().trim());
                                    prefsEditor.commit();
                                    setCapturing(true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }, 3);

            file_name.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // In the free build the Enter key does nothing here, which matches the name
                    // field being disabled above.
                    if (!ObjectTunnel.isFree && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        try {
                            boolean exported = (!((getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim())).equalsIgnoreCase((getExternalFilesDir(null) + "/midi_maps/" + cnt_text)));
                            XmlUtils.exportDocumentWithNotice(ControlSurface.this, ObjectTunnel.getSurface().layoutDocument, (getExternalFilesDir(null) + "/midi_maps/" + file_name.getText().toString().trim()), System.currentTimeMillis() % 10 <= 2);
                            if (exported) {
                                if (prefsEditor == null) prefsEditor = prefs.edit();
                                prefsEditor.putString("midi_map", file_name.getText().toString().trim());
                                prefsEditor.commit();
                                setCapturing(true);
                            }
                            diag.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
