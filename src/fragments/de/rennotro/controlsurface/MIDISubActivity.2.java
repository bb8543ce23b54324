/*
 * Keeps the activity's preferences, MIDI service, control ports, touch buttons and the template
 * tables that map button ids to MIDI messages. sendToggleMessage looks a button id up in row 0 of
 * keyMap and takes the message stored at the same slot in messageBytes. It sends that message
 * either as is or with its last byte switched according to messageFlags[0]. storeIntPref persists
 * single settings, and clearPointers drops the button references.
 */
package de.rennotro.controlsurface;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.nmj.ChannelException;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SystemListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class MIDISubActivity extends MIDIActivity
        implements
        ChannelListener,
        SystemListener,
        ScaleTables,
        SensorEventListener
{

    protected boolean channelModeCC;
    /**
     * Ten menu entries; positions 1 to 6 line up with the screen codes that modeCodes lists.
     */
    protected String[] menuTitles = new String[]{
            "TouchDAW",
            "Transport",
            "Mixer",
            "Keyboard",
            "XY-Pads",
            "Big Time",
            "Workshop",
            "Setup",
            "Toggle XY Overlay",
            "Channel Mode CCs",
    };
    public int mode;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    protected Context context;

    // input modules
    protected ChannelListener connectionListener;
    protected MidiOutput ccOutput;
    protected MidiInput ccInput;

    protected int cMidiInPort, cMidiOutPort, midiInPort;

    protected ServiceConnection serviceConnection;
    protected MIDIService midiService;
    protected Dialog dialog2;

    protected int buttonCount;
    protected Point currentPoint;
    protected int cellHeight;
    protected Handler handler;

    protected Document mapDocument;
    protected int screenWidth, screenHeight;
    protected float density;
    protected int[] locationBuffer = new int[2];

    protected int[] accentColors;

    protected Display display;

    StreamCallback streamCallback;

    private int[][] ccIds;

    float[] sensorValues;

    protected void storeIntPref(String id, int val) {
        // The editor is created once and reused; every call commits at once.
        if (prefsEditor == null) prefsEditor = prefs.edit();
        prefsEditor.putInt(id, val);
        prefsEditor.commit();
    }

    /**
     * Nulls every button slot but keeps the array's length. A null array throws, and the exception
     * is ignored.
     */
    protected void clearPointers() {
        try {
            for (int c = 0; c < buttons.length; c++) buttons[c] = null;
        } catch (Exception e) {}
    }

    /**
     * Treats vel 0 as a release and 1 as a press. keyMap is read before the try, so it must be
     * set; exceptions inside the try, such as a null slot or ccOutput, are dropped.
     */
    protected void sendToggleMessage(int id, int vel) {
        // Finds the slot of id in the first keyMap row; ids not in the map send nothing.
        int midx = 0;
        for (; midx < keyMap[0].length; midx++) {
            if (id == keyMap[0][midx]) break;
        }
        if (midx >= keyMap[0].length) return;
        // A slot whose byte array is null throws inside this try and sends nothing.
        try {
            // send message bytes that don't end in a parameter value as is
            if (messageBytes[midx].length == 1 ||
                    (messageBytes[midx][0] & 0xff) >= 0xc0 ||
                    messageFlags[0][midx] == 2) {
                // These messages fire on press only.
                if (vel == 0) return;
                // Goes straight out on ccOutput, while the toggled form below goes through
                // sendBytes.
                ccOutput.send(messageBytes[midx]);
            }
            // message with last byte as parameter value
            // -> for toggle, switch between last byte as is and 0x00
            else {
                // Toggle send: the last byte is the parameter value. It is saved in b0 and put
                // back after sending, so the stored message keeps its original value for the next
                // call.
                int lidx = messageBytes[midx].length - 1;
                byte b0 = messageBytes[midx][lidx];
                // Messages with flag magnitude 1 latch: a release (vel 0) sends nothing, and each
                // press flips the flag sign so presses alternate between the stored value and
                // 0x00.
                if (vel == 0 && Math.abs(messageFlags[0][midx]) == 1)
                    return;
                // Momentary messages send 0x00 on release and the stored value when vel is 1.
                if (vel == 0) messageBytes[midx][lidx] = 0x00;
                if (Math.abs(messageFlags[0][midx]) == 1) {
                    messageBytes[midx][lidx] = (messageFlags[0][midx] < 0) ? 0x00 : b0;
                    // Negating the flag keeps its magnitude at 1, so the next press takes the
                    // other branch of the alternation.
                    messageFlags[0][midx] *= -1;
                } else if (vel == 1) messageBytes[midx][lidx] = b0;
                // Example: a template B0 07 7F with flag 1 sends B0 07 7F on the first press,
                // after which the flag becomes -1, and B0 07 00 on the next press. With flag 0,
                // vel 1 sends 7F and vel 0 sends 00.
                sendBytes(messageBytes[midx]);
                messageBytes[midx][lidx] = b0;
            }
        } catch (Exception e) {}
    }

    protected int[][] channelMaps;
    /**
     * Parallel to keyMap[0]: slot k holds the message for id keyMap[0][k], and messageFlags[0][k]
     * holds its toggle mode. sendToggleMessage flips the sign of that mode for latching slots.
     */
    protected byte[][] messageBytes, messageFlags;
    protected int[][] keyMap;
    /**
     * Indexed by key; clearPointers nulls the entries.
     */
    protected TouchFilter[] buttons;
}
