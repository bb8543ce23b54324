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
