/*
 * Declares the screen, port and layout state of the activity together with its MIDI receiver.
 * MidiReceiver2 is the entry point for incoming MIDI data. It offers SysEx to sendResponse first
 * and hands everything else, including SysEx that sendResponse did not handle, to onMidiData. A
 * message that throws on either path only prints a stack trace and is not rethrown.
 */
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
                                // An empty data array also ends up here, because reading data[0]
                                // throws.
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
        /**
         * Starts at Float.MAX_VALUE, so any finite value is smaller than it.
         */
        protected float minDistance = Float.MAX_VALUE;

        StreamCallback streamCallback;

        /**
         * Ten entries in menu order; positions 1 to 6 match the modeCodes entries.
         */
        protected String[] menuTitles = new String[] {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};

        private HorizontalScrollView scrollView;

        float[] accelHistory;

        private int[][] ccIds;

}
