package de.rennotro.controlsurface;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.device.DawcDevice;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, ScaleTables, SensorEventListener {

    /** Titles and icon glyphs of the mode menu. */
    protected String[] menuTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
    protected String[] menuIcons = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e", "\uf013", "\uf0dc", "\uf20a"};
	protected SharedPreferences prefs;
    /** Editor for preference updates. */
    protected SharedPreferences.Editor prefsEditor;

    /** Parsed document of the current MIDI map. */
    protected Document mapDocument;
    protected Context context;
    protected Dialog dialog2;
    protected Handler handler;
    protected int midiInPort;
    protected int cellHeight;

    float[] accelHistory;

    DawcDevice bankController;
    protected int[][]keyMap;//button key map
    protected int buttonCount;
    protected int[] extraViewIds;
    protected int[][] channelMaps;
    protected int[] locationBuffer2 = new int[2];
    protected boolean editMode;
    protected int[] accentColors;
    protected de.rennotro.nmj.y ccOutput;
    protected boolean connectionError;
    protected float density;

    protected DawProfile controller;

    /** Shows the demo notice when running the free version. */
    protected void showDemoDialog2() {
        try{
            // This returns at once when not in the free version. No message is re-queued, so the
            // notice cycle stops.
            if(!ObjectTunnel.isFree) return;
            // Only one dialog2 is kept at a time, so any previous one is dismissed first. A null
            // dialog2 throws and is ignored.
            try{ dialog2.dismiss();	}catch(Exception e){};
            try{ObjectTunnel.current().saveState();}catch(Exception e){};
            // If the last notice was under 5 minutes ago, the dialog is not shown. Message 8448 is
            // re-queued instead, with a random delay of 10 to 15 minutes (600000 to 900000 ms).
            if(System.currentTimeMillis() - ObjectTunnel.lastDemoNotice < 5 * 60 * 1000){ // 5 min
                Message msg = Message.obtain();
                msg.what = 8448;
                handler.sendMessageDelayed(msg, (int)(Math.random() * (5 * 60 * 1000) + 10 * 60 * 1000));
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ObjectTunnel.activeContext);
            builder.setMessage("I would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
            builder.setTitle("Demo mode");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        Message msg = Message.obtain();
                        msg.what = 8448;
                        // After OK, the next notice is scheduled 15 to 20 minutes out (900000 to
                        // 1200000 ms).
                        handler.sendMessageDelayed(msg, (int)(Math.random() * (5 * 60 * 1000) + 15 * 60 * 1000));
                    }catch(Exception e){};
                }
            });
            // The timestamp is set before the dialog is shown, so a repeat call within 5 minutes
            // is deferred even if show() fails.
            ObjectTunnel.lastDemoNotice = System.currentTimeMillis();
            builder.setCancelable(false);
            dialog2 = builder.show();
        }catch(Exception e){
        }
    }

    /** Resolves the active scale table from presets or map user scales. */
    int[] getScale(int scaleId) {
        if(scaleId < ScaleTables.presetScales.length){
            return ScaleTables.scaleTable[scaleId];
        }
        try{ // user scales follow the presets
            if(mapDocument == null){
                // The map is parsed lazily and cached in mapDocument. It is not re-read here when
                // the "midi_map" preference changes.
                mapDocument = XmlUtils.parseFile(new File(getExternalFilesDir(null), "midi_maps/" + prefs.getString("midi_map", "default.xml")));
            }
            NodeList userScales = XmlUtils.getNestedElements(mapDocument, "userscales", "scale");
            if(userScales != null && userScales.getLength() > 0){
                // User scale ids continue after the presets. With P presets, scaleId P picks the
                // first <scale> element. An index past the list throws and falls through to the
                // chromatic fallback.
                String[] ids = ((Element)userScales.item(scaleId - ScaleTables.presetScales.length)).getAttribute("steps").split(",");
                // A first step other than "0" gets a leading 0 slot prepended, so the root is
                // always present. For example, steps "2,4,5" give {0,2,4,5}, while "0,2,4" stays
                // {0,2,4}.
                int[] notes = new int[ids.length + (ids[0].trim().equals("0")? 0:1)];
                for(int j = 0; j < ids.length; ++j){
                    notes[j + (ids[0].trim().equals("0")? 0:1)] = Integer.parseInt(ids[j].trim());
                }
                return notes;
            }
            // Only the default map is seeded with user scales. This call still falls through to
            // the chromatic fallback, so the new scales are seen on a later lookup.
            if(prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) addUserScales();
        }catch(Exception e){
            e.printStackTrace();
        }
        // A chromatic 12-step scale is returned whenever no scale could be resolved, including
        // after any parse error.
        return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}; // fallback
    }

    /** Shared control dispatcher for the mode menu actions. */
    protected void handleControlAction(int btnIdx2){
        switch (btnIdx2){
            case -8:
                try{
                    startActivityForResult(new Intent(this, SettingsActivity.class), 1638);
                }catch(Exception e){ }
                break;
            case -7:
                try{
                    ObjectTunnel.current().showWorkshop();
                }catch(Exception e){}
                break;
            case -6:
                try{
                    ObjectTunnel.current().showBigTime();
                }catch(Exception e){}
                break;
            case -5:
                try{
                    ObjectTunnel.current().showXYPads();
                }catch(Exception e){}
                break;
            case -4:
                try{
                    ObjectTunnel.current().showKeyboard();
                }catch(Exception e){}
                break;
            case -3:
                try{
                    ObjectTunnel.current().showMixer();
                }catch(Exception e){}
                break;
            case -2:
                try{ObjectTunnel.current().showTransport();
                }catch(Exception e){}
                break;
            case -1:
                try{ObjectTunnel.current().showDawController();
                }catch(Exception e){}
                break;
        }
    }

    protected Context getContext2(){
        return context;
    }

    /** Maps Control Surface buttons to transport/mixer/plugin commands. */
    public boolean handleCsfKey(int keyCode, int value) {
        try{
            // With no bank controller, false is returned so the caller can handle the key itself.
            if(bankController == null) return false;

            if(keyCode == ViewIds.csf_track) bankController.queryParam(200, value);
            else if(keyCode == ViewIds.csf_send) bankController.queryParam(201, value);
            else if(keyCode == ViewIds.csf_pan) bankController.queryParam(202, value);
            else if(keyCode == ViewIds.csf_plugin) bankController.queryParam(203, value);
            else if(keyCode == ViewIds.csf_eq) bankController.queryParam(204, value);
            else if(keyCode == ViewIds.csf_instr) bankController.queryParam(205, value);
            else if(keyCode == ViewIds.csf_smpte_beats) bankController.handleResponse(402, value);
            else if(keyCode == ViewIds.csf_name_value) bankController.handleResponse(401, value);
            else if(keyCode == ViewIds.csf_flip) bankController.handleResponse(317, value);

            else if(keyCode == ViewIds.csf_global) bankController.handleResponse(400, value);
            else if(keyCode == ViewIds.csf_f1 || keyCode == ViewIds.csf_f2 || keyCode == ViewIds.csf_f3 || keyCode == ViewIds.csf_f4
                    || keyCode == ViewIds.csf_f5 || keyCode == ViewIds.csf_f6 || keyCode == ViewIds.csf_f7 || keyCode == ViewIds.csf_f8){
                // The f1 to f8 keys map to responses 403 to 410. The -2 branch is unreachable
                // because the enclosing condition already limits keyCode to these eight keys.
                int offset = keyCode == ViewIds.csf_f1 ? 0 :
                        keyCode == ViewIds.csf_f2 ? 1 :
                                keyCode == ViewIds.csf_f3 ? 2 :
                                        keyCode == ViewIds.csf_f4 ? 3 :
                                                keyCode == ViewIds.csf_f5 ? 4 :
                                                        keyCode == ViewIds.csf_f6 ? 5 :
                                                                keyCode == ViewIds.csf_f7 ? 6 :
                                                                        keyCode == ViewIds.csf_f8 ? 7 : -2;
                bankController.handleResponse(403 + offset, value);
            }
            else if(keyCode == ViewIds.csf_g1 || keyCode == ViewIds.csf_g2 || keyCode == ViewIds.csf_g3 || keyCode == ViewIds.csf_g4
                    || keyCode == ViewIds.csf_g5 || keyCode == ViewIds.csf_g6 || keyCode == ViewIds.csf_g7 || keyCode == ViewIds.csf_g8){
                // The g1 to g8 keys map to responses 411 to 418.
                int offset = keyCode == ViewIds.csf_g1 ? 0 :
                        keyCode == ViewIds.csf_g2 ? 1 :
                                keyCode == ViewIds.csf_g3 ? 2 :
                                        keyCode == ViewIds.csf_g4 ? 3 :
                                                keyCode == ViewIds.csf_g5 ? 4 :
                                                        keyCode == ViewIds.csf_g6 ? 5 :
                                                                keyCode == ViewIds.csf_g7 ? 6 :
                                                                        keyCode == ViewIds.csf_g8 ? 7 : -2;
                bankController.handleResponse(411 + offset, value);
            }
            else if(keyCode == ViewIds.csf_b_down){
                // The bank command goes out only if the profile did not consume the key as a focus
                // move.
                if(!controller.moveFocus(-1, value)) bankController.sendCommand(312, value);
            }else if(keyCode == ViewIds.csf_b_up){
                if(!controller.moveFocus(1, value)) bankController.sendCommand(313, value);
            }
            else if(keyCode == ViewIds.csf_p_down) bankController.sendCommand(310, value);
            else if(keyCode == ViewIds.csf_p_up) bankController.sendCommand(311, value);

            else if(keyCode == ViewIds.csf_shift)  bankController.handleResponse(419, value);
            else if(keyCode == ViewIds.csf_option)  bankController.handleResponse(420, value);
            else if(keyCode == ViewIds.csf_read)  bankController.handleResponse(423, value);
            else if(keyCode == ViewIds.csf_write)  bankController.handleResponse(424, value);
            else if(keyCode == ViewIds.csf_trim)  bankController.handleResponse(425, value);
            else if(keyCode == ViewIds.csf_save)  bankController.handleResponse(429, value);
            else if(keyCode == ViewIds.csf_undo)  bankController.handleResponse(430, value);

            else if(keyCode == ViewIds.csf_control)  bankController.handleResponse(421, value);
            else if(keyCode == ViewIds.csf_alt)  bankController.handleResponse(422, value);

            else if(keyCode == ViewIds.csf_touch)  bankController.handleResponse(426, value);
            else if(keyCode == ViewIds.csf_latch)  bankController.handleResponse(427, value);
            else if(keyCode == ViewIds.csf_group)  bankController.handleResponse(428, value);

            else if(keyCode == ViewIds.csf_cancel)  bankController.handleResponse(431, value);
            else if(keyCode == ViewIds.csf_enter)  bankController.handleResponse(432, value);

            else if(keyCode == ViewIds.csf_marker)  bankController.handleResponse(506, value);
            else if(keyCode == ViewIds.csf_nudge)  bankController.handleResponse(507, value);
            else if(keyCode == ViewIds.csf_cycle)  bankController.handleResponse(505, value);
            else if(keyCode == ViewIds.csf_drop)  bankController.handleResponse(508, value);
            else if(keyCode == ViewIds.csf_replace)  bankController.handleResponse(509, value);
            else if(keyCode == ViewIds.csf_click)  bankController.handleResponse(510, value);
            else if(keyCode == ViewIds.csf_solo)  bankController.handleResponse(511, value);

            else if(keyCode == ViewIds.csf_rew)  bankController.broadcastParam(500, value);
            else if(keyCode == ViewIds.csf_ffwd)  bankController.broadcastParam(501, value);
            else if(keyCode == ViewIds.csf_stop)  bankController.broadcastParam(502, value);
            else if(keyCode == ViewIds.csf_play)  bankController.broadcastParam(503, value);
            else if(keyCode == ViewIds.csf_rec){
                // A blocked record press still returns true, so the key counts as handled and
                // nothing is broadcast.
                if(!allowFeature("Recording", value)) return true;
                bankController.broadcastParam(504, value);
            }
            else if(keyCode == ViewIds.csf_scrub) bankController.broadcastParam(512, value);

            else if(keyCode == ViewIds.csf_zoom) bankController.sendCommand(304, value);

            else if(keyCode == ViewIds.csf_nav_left)  bankController.sendCommand(300, value);
            else if(keyCode == ViewIds.csf_nav_right)  bankController.sendCommand(301, value);
            else if(keyCode == ViewIds.csf_nav_up)  bankController.sendCommand(302, value);
            else if(keyCode == ViewIds.csf_nav_down)  bankController.sendCommand(303, value);

        }catch(Exception e){
            e.printStackTrace();
        }
        // Once bankController exists, true is returned for any keyCode, including unmatched ones
        // and ones whose handler threw.
        return true;
    }

    protected void setButtonValue(int id, int val) {
        if(id == -1) return;
        // Ids above DawProfile.buttonIdCount are control ids and are converted to a button index
        // before they are matched against keyMap row 1.
        if(id > DawProfile.buttonIdCount) {
            id = DawProfile.indexOfControlId(id);
        }
        // keyMap rows are parallel arrays: row 0 holds view ids, row 1 holds button ids and row 2
        // holds the last value. Only the first match is updated.
        for(int n = 0; n < keyMap[1].length; ++n){
            if(id == keyMap[1][n]){
                try{
                    // The widget is not redrawn in edit mode, but the value is still stored in
                    // keyMap row 2.
                    if(!editMode) ((de.rennotro.android.widget.Button)findViewById(keyMap[0][n])).setState(val, -1);
                }catch(Exception e){}
                keyMap[2][n] = val;
                break;
            }
        }
    }

    /** Saves current in-memory mapping to a user-selected map filename. */
    protected void showSaveMapDialog(String fName){
        try {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View layout = inflater.inflate(LayoutIds.dlg_save, null);
            final EditText nameField = layout.findViewById(ViewIds.dlg_save_fname);
            nameField.setText(fName);
            if(ObjectTunnel.isFree){
                nameField.setFocusable(false);
                nameField.setEnabled(false);
            }
            final Dialog saveDialog = DeviceUtils.showViewDialog(this, "Save MIDI map (as)", layout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dInterface, int which) {
                    // A which value of -2 is DialogInterface.BUTTON_NEGATIVE, i.e. cancel.
                    if(which == -2) return;
                    try {// OK
                        // The map is treated as changed when the entered name differs from fName,
                        // ignoring case and surrounding spaces. Only then is the preference
                        // updated and the mode reloaded.
                        boolean changed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim()).equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + fName);
                        // The last argument is true for about one save in four, based on the
                        // millisecond clock.
                        XmlUtils.exportDocumentWithNotice(ObjectTunnel.current(),ObjectTunnel.current().midiMap, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim(), System.currentTimeMillis() % 4 == 0);
                        if(changed){//remember the new map name in preferences
                            // The editor is created lazily and then reused.
                            if(prefsEditor == null) prefsEditor = prefs.edit();
                            prefsEditor.putString("midi_map", nameField.getText().toString().trim());
                            prefsEditor.commit();
                            onModeToggled(true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 3);

            nameField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {// OK
                    // Enter-to-save is only active in the full version, because the name field is
                    // disabled in the free version.
                    if(!ObjectTunnel.isFree && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        try {
                            boolean changed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim()).equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + fName);
                            // On the Enter key the last argument is true for about one save in
                            // five (clock ms mod 10 is 0 or 1).
                            XmlUtils.exportDocumentWithNotice(MIDISubActivity.this,ObjectTunnel.current().midiMap, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim(), System.currentTimeMillis() % 10 <= 1);
                            if(changed){
                                if(prefsEditor == null) prefsEditor = prefs.edit();
                                prefsEditor.putString("midi_map", nameField.getText().toString().trim());
                                prefsEditor.commit();
                                onModeToggled(true);
                            }
                            // The dialog is dismissed only after a successful save. On an
                            // exception it stays open.
                            saveDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });


        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void showConnectionError(String msg){
        // connectionError stays true until OK is pressed. The positive button is the only place it
        // is cleared.
        connectionError = true;
        try{ dialog2.dismiss();}catch(Exception e){}
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setTitle("Connection Error");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{applyImmersiveMode();}catch(Exception e){}
                    connectionError = false;
                }
            });
            dialog2 = builder.show();
        }catch(Exception e) { e.printStackTrace();}
    }

    //sets image and background of an image button; -1 leaves a value unchanged
    protected void styleButton(int id, int imgId, int backg) {
        try{
            View v = findViewById(id);
            if (v instanceof ImageButton) {
                ImageButton button = ((ImageButton) v);
                if(imgId != -1) button.setImageResource(imgId);
                if(backg != -1){
                    // A backg of 0 selects the default button background, and 1 or 2 select accent
                    // color 9. Any other value is used as a literal color.
                    if(backg == 0) button.setBackgroundColor(getResources().getColor(Colors.button_bg));
                    else if(backg == 1 || backg == 2) button.setBackgroundColor(accentColors[9]);
                    else button.setBackgroundColor(backg);
                }
            } else if (v instanceof de.rennotro.android.widget.ImageButton) {
                de.rennotro.android.widget.ImageButton button = ((de.rennotro.android.widget.ImageButton) v);
                if (imgId != -1) button.setImageResource(imgId);
                if (backg != -1) {
                    // The custom ImageButton receives a state index along with the color, instead
                    // of a plain background.
                    if (backg == 0) button.applyState(0, getResources().getColor(Colors.button_bg));
                    else if (backg == 1 || backg == 2) button.applyState(1, accentColors[9]);
                    else button.setBackgroundColor(backg);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isControlView(View v){
        return (v instanceof ImageButton || v instanceof Button || v instanceof ImageView);
    }

    protected View findViewAt(float x, float y, boolean visible){
        // Channel-strip views are searched before the extra views, so where they overlap the
        // channel view wins. Edges are inclusive.
        for(int n = 0; channelMaps != null && channelMaps[0] != null && n < channelMaps[0].length; ++n){
            View bt = findViewById(channelMaps[0][n]);
            if(bt != null){
                // locationBuffer2 is a shared buffer, so this method is not reentrant across
                // threads.
                bt.getLocationOnScreen(locationBuffer2);
                if(x >= locationBuffer2[0] && x <= locationBuffer2[0] + bt.getWidth()){
                    if(y >= locationBuffer2[1] && y <= locationBuffer2[1] + bt.getHeight()){
                        return bt;
                    }
                }
            }
        }
        // A null channelMaps is tolerated, but a null extraViewIds ends the search with no hit.
        if(extraViewIds == null) return null;
        for(int n = 0; n < extraViewIds.length; ++n){
            View bt = findViewById(extraViewIds[n]);
            if(bt != null){
                bt.getLocationOnScreen(locationBuffer2);
                if(x >= locationBuffer2[0] && x <= locationBuffer2[0] + bt.getWidth()){
                    if(y >= locationBuffer2[1] && y <= locationBuffer2[1] + bt.getHeight()){
                        return bt;
                    }
                }
            }
        }
        return null;
    }


    /** Tells the user that a feature is disabled in the demo version. */
    protected void showDemoDisabled(String what){
        // This sets the same connectionError flag as a connection error, and it is cleared only
        // when OK is pressed.
        connectionError = true;
        try{ dialog2.dismiss();}catch(Exception e){}
        try{ObjectTunnel.current().saveState();}catch(Exception e){};
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A feature name ending in " are" is already plural, so " is" is not appended.
            if(!what.endsWith(" are")) builder.setMessage(what + " is now disabled!");
            else builder.setMessage(what + " now disabled!");
            builder.setTitle("Demo mode");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{applyImmersiveMode();}catch(Exception e){}
                    connectionError = false;
                }
            });

            dialog2 = builder.show();
        }catch(Exception e){}
    }

}
