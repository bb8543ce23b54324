package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.HorizontalScrollView;
import app.device.DawcDevice;
import java.io.IOException;
import java.io.InputStream;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, ScaleTables, SensorEventListener {

        class MidiReceiver2 implements de.rennotro.nmj.x {

                @Override
                public void a(int port, int ts, byte[] data, long freq) {
                        try {
                                // The status byte is masked to 0..255 because Java bytes are
                                // signed, so 0xF0 would otherwise read as -16. Only SysEx messages
                                // are offered to sendResponse, and when it returns true the
                                // message is consumed and never reaches onMidiData.
                                if ((data[0] & 0xff) == 0xf0) {
                                        if (sendResponse(data)) return;
                                }
                                onMidiData(port, ts, data, freq);
                        } catch (Exception ex) {
                                ex.printStackTrace();
                        }
                }
        }

        /**
         * The entries follow the screen order used in menuTitles, and index 0 is unused.
         */
        static final String modeCodes[] = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};

        protected PadPopup activePopup;
        protected int screenWidth;
        protected int screenHeight;
        protected int cMidiOutPort;
        protected int cMidiInPort;
        protected MIDIService midiService;
        protected float density;
        protected int sequencerMode;
        public int mode;
        protected SharedPreferences prefs;
        protected SharedPreferences.Editor prefsEditor;
        protected Display display;
        protected Dialog dialog2;
        protected int rowCount;
        protected int buttonCount;
        protected int cellHeight;
        protected long lastInputTime;
        protected boolean isFreeVersion;
        protected boolean isCompactLayout;
        DawcDevice bankController;
        protected int[][] padGrid;
        protected int[] accentColors;
        protected boolean connectionError;
        protected de.rennotro.nmj.y nmjPort;
        protected float minDistance = Float.MAX_VALUE;

        StreamCallback streamCallback;

        protected void switchScreen(int bId, int val) {
                // Only a nonzero value switches screens, so a button release (value 0) is ignored.
                if (val == 0) return;

                // Each screen button maps to a negative action code passed to handleControlAction.
                if (bId == ControlIds.sc_keys) {    //keyboard
                        handleControlAction(-4);
                } else if (bId == ControlIds.sc_tdaw) {         //touchdaw
                        handleControlAction(-1);
                } else if (bId == ControlIds.sc_mixer) {    //mixer
                        handleControlAction(-2);
                } else if (bId == ControlIds.sc_xy) {       //xy
                        handleControlAction(-5);
                } else if (bId == ControlIds.sc_bigtime) {  //time
                        handleControlAction(-6);
                }  else if (bId == ControlIds.sc_ws) {  //workshop
                        handleControlAction(-7);
                }
        }

        protected void loadRecordIcon() {
                try {
                        // Modes 1 and 5 use the alternate record drawable. The circle is tinted
                        // with accentColors[3], so that array needs at least four entries before
                        // this runs.
                        ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(getResources(), (mode == 1 || mode == 5) ? DrawableIds.t_rec_0 : DrawableIds.record_0, accentColors[3], screenWidth, density);
                } catch (Exception ex) {
                        System.out.println(ObjectTunnel.getDebugInfo());
                        ex.printStackTrace();
                }
        }

        boolean isPtlEnabled() {
                // Compact layout forces this on, whatever the "ptl" preference holds.
                if (isCompactLayout) return true;
                return prefs.getBoolean("ptl", false);
        }

        protected String[] menuTitles = new String[] {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Any result other than RESULT_CANCELED is read through data's extras, so callers
                // returning a result must supply an Intent.
                if (resultCode != RESULT_CANCELED) {
                        Bundle b = data.getExtras();

                        switch (requestCode) {
                                case 1638:
                                        boolean errorOutput = false;
                                        try {
                                                if (b.getBoolean("exit")) {
                                                        finish();
                                                        try {
                                                                ObjectTunnel.getSurface().shutdown();
                                                        } catch (Exception ex) {
                                                        }
                                                        return;
                                                }
                                                // The low two bits of resultCode choose the branch.
                                                // A value of 2 updates the control ports (C_MIDI_OUT
                                                // and C_MIDI_IN), and 1 updates the external ports
                                                // (MIDI_IN and MIDI_OUT).
                                                if ((resultCode & 3) == 2) {
                                                        ObjectTunnel.getSurface().settingsPending = true;
                                                        // The ports are reassigned if either one differs or
                                                        // IFC is not 2. Otherwise the same indices are
                                                        // passed to changePorts again.
                                                        if (cMidiOutPort != b.getInt("C_MIDI_OUT") || cMidiInPort != b.getInt("C_MIDI_IN", -1) || b.getInt("IFC", 0) != 2) {
                                                                // When both ports change, a single changePorts call
                                                                // moves both. The -1 arguments mark the slots this
                                                                // call does not change.
                                                                if (cMidiOutPort != b.getInt("C_MIDI_OUT") && cMidiInPort != b.getInt("C_MIDI_IN", -1)) {
                                                                        midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), b.getInt("C_MIDI_IN"), this);
                                                                        cMidiOutPort = b.getInt("C_MIDI_OUT");
                                                                        cMidiInPort = b.getInt("C_MIDI_IN", -1);
                                                                        prefsEditor.putString("C_MIDI_in", String.valueOf(cMidiInPort));
                                                                        prefsEditor.putString("C_MIDI_out", String.valueOf(cMidiOutPort));
                                                                        setButton(2, midiService.getCtrlOutPort());
                                                                        setButton(3, midiService.getCtrlInPort());
                                                                } else {
                                                                        if (cMidiOutPort != b.getInt("C_MIDI_OUT")) {
                                                                                midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), -1, this);
                                                                                cMidiOutPort = b.getInt("C_MIDI_OUT");
                                                                                prefsEditor.putString("C_MIDI_out", String.valueOf(cMidiOutPort));
                                                                                setButton(2, midiService.getCtrlOutPort());
                                                                        }
                                                                        if (cMidiInPort != b.getInt("C_MIDI_IN")) {
                                                                                midiService.changePorts(-1, -1, -1, b.getInt("C_MIDI_IN"), this);
                                                                                cMidiInPort = b.getInt("C_MIDI_IN");
                                                                                prefsEditor.putString("C_MIDI_in", String.valueOf(cMidiInPort));
                                                                                setButton(3, midiService.getCtrlInPort());
                                                                        }
                                                                }
                                                                // The surface's copies are synced, and the
                                                                // preferences committed, only after the new ports
                                                                // are in place.
                                                                ObjectTunnel.getSurface().controlMidiIn = cMidiInPort;
                                                                ObjectTunnel.getSurface().controlMidiOut = cMidiOutPort;
                                                                prefsEditor.commit();
                                                        } else {
                                                                midiService.changePorts(-1, -1, b.getInt("C_MIDI_OUT"), b.getInt("C_MIDI_IN"), this);
                                                        }
                                                } else if ((resultCode & 3) == 1) {    //external port
                                                        ObjectTunnel.getSurface().settingsPending = true;
                                                        // rowCount and buttonCount are compared against the
                                                        // MIDI_IN and MIDI_OUT port indices here, and they
                                                        // store those indices.
                                                        if (rowCount != b.getInt("MIDI_IN") || buttonCount != b.getInt("MIDI_OUT") || b.getInt("IFC", 0) != 1) {
                                                                // Both ports changed, so one changePorts call covers
                                                                // them. The -1 slots leave the control ports as they
                                                                // are.
                                                                if (rowCount != b.getInt("MIDI_IN") && buttonCount != b.getInt("MIDI_OUT")) {
                                                                        rowCount = b.getInt("MIDI_IN");
                                                                        buttonCount = b.getInt("MIDI_OUT");
                                                                        midiService.changePorts(rowCount, buttonCount, -1, -1, this);
                                                                        prefsEditor.putString("MIDI_in", String.valueOf(rowCount));
                                                                        prefsEditor.putString("MIDI_out", String.valueOf(buttonCount));
                                                                        setButton(0, midiService.getPrimaryPort());
                                                                        setButton(1, midiService.getSecondaryPort());
                                                                } else {
                                                                        if (rowCount != b.getInt("MIDI_IN")) {
                                                                                rowCount = b.getInt("MIDI_IN");
                                                                                midiService.changePorts(rowCount, -1, -1, -1, this);
                                                                                prefsEditor.putString("MIDI_in", String.valueOf(rowCount));
                                                                                setButton(0, midiService.getPrimaryPort());
                                                                        }
                                                                        if (buttonCount != b.getInt("MIDI_OUT")) {
                                                                                buttonCount = b.getInt("MIDI_OUT");
                                                                                midiService.changePorts(-1, buttonCount, -1, -1, this);
                                                                                prefsEditor.putString("MIDI_out", String.valueOf(buttonCount));
                                                                                setButton(1, midiService.getSecondaryPort());
                                                                        }
                                                                }
                                                                // The surface copies are kept equal to rowCount and
                                                                // buttonCount, and the edits are persisted.
                                                                ObjectTunnel.getSurface().midiIn = rowCount;
                                                                ObjectTunnel.getSurface().midiOut = buttonCount;
                                                                prefsEditor.commit();
                                                        } else {
                                                                // With unchanged indices, the listener is first
                                                                // detached from both ports before changePorts
                                                                // reopens them. Each detach may fail independently,
                                                                // and those failures are ignored.
                                                                try {
                                                                        midiService.getPrimaryPort().b((de.rennotro.nmj.v) null);
                                                                } catch (Exception ex) {
                                                                }
                                                                try {
                                                                        midiService.getSecondaryPort().b((de.rennotro.nmj.v) null);
                                                                } catch (Exception ex) {
                                                                }
                                                                try {
                                                                        midiService.changePorts(rowCount, buttonCount, -1, -1, this);
                                                                        setButton(0, midiService.getPrimaryPort());
                                                                        setButton(1, midiService.getSecondaryPort());
                                                                } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                }
                                                        }
                                                }
                                                // The default is the current mode, so a missing
                                                // "SEQUENCER" extra never triggers setDeviceType.
                                                if (sequencerMode != b.getInt("SEQUENCER", sequencerMode)) {
                                                        setDeviceType(b.getInt("SEQUENCER"));
                                                }
                                                if (bankController != null) {
                                                        boolean mute = prefs.getBoolean("autobank", false);
                                                        // Mute is only applied once the controller reports
                                                        // it is ready.
                                                        if (!bankController.isReady()) mute = false;
                                                        bankController.setMute(mute);
                                                        if (sequencerMode != 3 && b != null && b.getInt("ID_XT") > 0) {
                                                                // This builds the option word for setConnectionMode.
                                                                // For example, with sequencerMode 2 it starts at 16,
                                                                // "id_xt" raises it to 17, and auto-detect being off
                                                                // ORs in 0x100, giving 0x111. For mode 4 on a
                                                                // ChannelStrip surface, 0x10000 is also set.
                                                                int opt = sequencerMode == 2 ? 16 : 20;
                                                                if (prefs.getBoolean("id_xt", false)) opt++;
                                                                if (!prefs.getBoolean("mcu_auto_detect", Daw.isSpecialType(sequencerMode))) opt |= 0x100;
                                                                if (sequencerMode == 4 && ObjectTunnel.getSurface() instanceof ChannelStrip) opt |= 0x10000;
                                                                bankController.setConnectionMode(sequencerMode, opt);
                                                        }
                                                }
                                                // The default of -2 means the extra is absent. Only
                                                // -1 and above reach setPowerMode.
                                                int power = b.getInt("POWER_MODE", -2);
                                                if (power >= -1) ObjectTunnel.getSurface().setPowerMode(power);
                                                
                                                // Each lookup defaults to the current color, so
                                                // missing keys count as unchanged.
                                                // updateChannelValues runs only when at least one of
                                                // indices 3, 4 or 15 differs.
                                                if(accentColors[3] != b.getInt("track_fg", accentColors[3]) || accentColors[4] != b.getInt("track_fg_alt", accentColors[4]) || accentColors[15] != b.getInt("meter_fg", accentColors[15])) {
                                                	 updateChannelValues(b.getInt("track_fg", accentColors[3]), b.getInt("track_fg_alt", accentColors[4]), b.getInt("meter_fg", accentColors[15]));
                                                }

                                                // Calibration takes priority, and XY resizing is
                                                // only considered when no calibration is requested.
                                                if (b.getInt("CALIBRATE") > 0) {
                                                        ObjectTunnel.getSurface().calibrate();
                                                        ObjectTunnel.getSurface().refresh();
                                                } else if ( b.getInt("XY_RESIZE") == 1) {
                                                        try {
                                                                // When this activity is already the XY pad screen,
                                                                // it resizes directly. Otherwise the XY screen is
                                                                // opened first and resized from a background thread
                                                                // once it appears.
                                                                if (mode == 4) ((XYPadActivity) this).setSizeMode(true);
                                                                else {
                                                                        ObjectTunnel.getSurface().showXYPads();
                                                                        // wait up to a second for the XY pad screen to come up
                                                                        Runnable run = new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                        int count = 0;
                                                                                        // This polls every 100 ms, at most 10 times, so it
                                                                                        // waits about one second for the XY pad activity to
                                                                                        // become current.
                                                                                        while (!(ObjectTunnel.currentActivity instanceof XYPadActivity) && count++ < 10) {
                                                                                                try {
                                                                                                        Thread.sleep(100);
                                                                                                } catch (InterruptedException e) {
                                                                                                }
                                                                                        }
                                                                                        if (count < 12) try {
                                                                                                ((XYPadActivity) ObjectTunnel.currentActivity).setSizeMode(true);
                                                                                        } catch (Exception e) {
                                                                                        }
                                                                                }
                                                                        };
                                                                        new Thread(run).start();

                                                                }
                                                        } catch (Exception ex) {
                                                        }
                                                }
                                                // settingsPending is cleared only on this path,
                                                // which is reached when no exception is thrown. The
                                                // catch blocks below leave it set.
                                                ObjectTunnel.getSurface().settingsPending = false;
                                                return;
                                        } catch (IOException ioe) {
                                                // The error is recognized only by the text of the
                                                // exception. A message without "input" is treated as
                                                // an output-side failure.
                                                if (ioe.toString().indexOf("Channel not configured") != -1) {
                                                        String message = ioe.toString();
                                                        try {
                                                                if (ioe.toString().indexOf("input") == -1)
                                                                        errorOutput = true;
                                                                // When the selected port for the active connection
                                                                // type reports 5, the raw exception text is replaced
                                                                // with a plainer message naming the missing
                                                                // direction. Any failure while checking leaves the
                                                                // original text in place.
                                                                if (b.getInt("CONNECTION") == 1 && de.rennotro.nmj.p.y(errorOutput ? b.getInt("MIDI_OUT") : b.getInt("MIDI_IN")) == 5 ||
                                                                        b.getInt("CONNECTION") == 2 && de.rennotro.nmj.p.y(errorOutput ? b.getInt("C_MIDI_OUT") : b.getInt("C_MIDI_IN")) == 5) {
                                                                        message = "The selected MIDI interface does not provide an " + (errorOutput ? "output" : "input");
                                                                }
                                                        } catch (Exception ex) {
                                                        }
                                                        showConnectionError(message);
                                                } else {
                                                        ioe.printStackTrace();
                                                }
                                        } catch (Exception e2) {
                                                e2.printStackTrace();
                                        }
                                        break;

                                case 16433:
                                        // This needs API 17 or later and a registered
                                        // streamCallback. Otherwise the picked document is
                                        // ignored.
                                        if (Build.VERSION.SDK_INT >= 17 && streamCallback != null) try {
                                                if (data == null) return;
                                                Uri target = data.getData();

                                                // The request code (16433), not the activity result,
                                                // is what gets handed to the callback.
                                                final int resultCode2 = requestCode;
                                                String name = "";
                                                // The display name is read from the first row. If
                                                // that fails, the name stays empty and the import
                                                // still proceeds.
                                                Cursor cursor = getContentResolver().query(target, null, null, null, null, null);
                                                try {
                                                        cursor.moveToFirst();
                                                        name = cursor.getString(cursor.getColumnIndex("_display_name"));
                                                } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                } finally {
                                                        // The cursor is closed even when reading the name
                                                        // throws.
                                                        cursor.close();
                                                }
                                                final String fName = name;

                                                final InputStream input = getContentResolver().openInputStream(target);
                                                // The user is warned when available() exceeds 1/20
                                                // of free heap. For example, with 40 MB free the
                                                // limit is 2 MB. The stream stays open and is handed
                                                // to the callback only if the user confirms.
                                                if (input.available() > Runtime.getRuntime().freeMemory() / 20) {
                                                        new AlertDialog.Builder(getActivityContext())
                                                                .setTitle("Memory Warning")
                                                                .setMessage("The amount of data to be imported may exceed available memory. This might crash the app!")
                                                                .setCancelable(false)
                                                                .setPositiveButton("Nevermind", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                                streamCallback.onDataReady(resultCode2, fName, input);
                                                                        }
                                                                })
                                                                .setNegativeButton("Cancel", null)
                                                                .show();
                                                } else {
                                                        streamCallback.onDataReady(resultCode2, fName, input);
                                                }

                                        } catch (Exception ex) {
                                                ex.printStackTrace();
                                        }

                                        break;
                        }
                }
        }

        private HorizontalScrollView scrollView;

        @Override
        public void onConfigurationChanged(Configuration conf) {
                // The popup is dismissed before the configuration change and reopened afterwards
                // through onSearchRequested, so that it is laid out for the new size.
                scrollView = null;
                boolean reopen = (activePopup != null);
                try {
                        if (activePopup != null) {
                                activePopup.dismiss();
                                activePopup = null;
                        }
                } catch (Exception ex) {
                }
                super.onConfigurationChanged(conf);
                try {
                        screenWidth = display.getWidth();
                        screenHeight = display.getHeight();
                        // In immersive mode the real display size, which includes system bar
                        // areas, can be larger. Each dimension keeps the larger of the two values.
                        if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive", "0")) > 0) {
                                Point point = new Point();
                                display.getRealSize(point);
                                screenWidth = Math.max(screenWidth, point.x);
                                screenHeight = Math.max(screenHeight, point.y);
                        }
                        if (reopen) onSearchRequested();
                } catch (Exception ex) {

                }
                try {
                        // Immersive mode is reapplied after every configuration change, and
                        // failures are ignored.
                        applyImmersiveMode();
                } catch (Exception ex) {
                }
        }

        float[] accelHistory;

        private int[][] ccIds;

}
