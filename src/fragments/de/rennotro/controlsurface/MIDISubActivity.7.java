/*
 * Loads MIDI message templates from a map document and matches incoming MIDI against them.
 * loadMidiTemplates fills messageBytes and messageFlags from XML elements, placing each by its id.
 * matchIncoming compares an incoming message with each slot in order and returns the first
 * matching index together with an on/off bit. MidiReceiver2 routes incoming messages, handling
 * SysEx through sendResponse before anything reaches onMidiData. The ResultListener callbacks and
 * the page and setup hooks are empty here.
 */
package de.rennotro.controlsurface;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.DeviceInfo;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.ResultListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MIDISubActivity extends MIDIActivity implements ChannelListener, ResultListener, ScaleTables, SensorEventListener {

    public interface StreamCallback {
        void onDataReady(int mode, String title, InputStream stream);
    }

    /**
     * A complete SysEx message: it starts with 0xF0 and ends with 0xF7.
     */
    protected static final byte[] identityRequest = new byte[]{(byte) 0xF0, (byte) 0x7E, (byte) 0x7F, (byte) 0x06, (byte) 0x01, (byte) 0xF7};

    /**
     * modeCodes, modeNames and labels are parallel: index k names the same screen in short, long
     * and display form, and index 0 is blank in all three.
     */
    final static String[] modeCodes = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
    private String[] modeNames = new String[]{"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
    private String[] labels = new String[]{"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};

    public int mode;
    protected int screenWidth, pressure, midiInPort, buttonCount,
            rowCount, cellWidth, cellHeight, defaultHue;
    /**
     * maxPressure starts at the smallest positive float, so the first positive reading is larger.
     */
    protected float density, maxPressure = Float.MIN_VALUE;
    protected int[] accentColors;
    private int[][] channelTable, ccIds;

    protected MidiEventListener midiListener;
    protected MidiInput ccInput;
    protected Context context;
    protected Handler handler;
    protected Dialog dialog;
    protected PadPopup activePopup;
    protected Document mapDocument;
    /**
     * Created in loadMidiTemplates with 8 slots. messageFlags has 2 rows of 8, and only row 0 is
     * written there.
     */
    protected byte[][] messageBytes, messageFlags;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected Vector<PositionListener> musicListeners;

    StreamCallback streamCallback;
    protected String[] menuTitles = new String[]{"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
    /**
     * One caption per menuTitles entry, in the same order.
     */
    protected String[] menuIcons = new String[]{"\uF142 \uF142", "\uF04B \uF04C", "\uF1DE", "|||||", "\uF05B", "00:00", "⛒︎", "\uF013", "\uF0DC", "\uF20A"};
    /**
     * Must be allocated before loadMidiTemplates runs, with room for every template in the list.
     */
    protected String[] templateTitles;

    protected SensorManager sensorManager;
    protected Skin skin;
    float[] accelHistory;

    class MidiReceiver2 implements MidiEventListener {

        @Override
        public void onMidiReceived(int port, int nmjDeviceIndex, byte[] data, long time) {
            try {
                // A SysEx message answered from the map is consumed here and not passed on to
                // onMidiData.
                if ((data[0] & 0xFF) == 0xF0 && sendResponse(data)) {
                    return;
                }
                onMidiData(port, nmjDeviceIndex, data, time);
            } catch (Exception e) {
                // Errors are printed and not rethrown.
                e.printStackTrace();
            }
        }

    }

    /**
     * messageBytes must be loaded first. Slots are scanned from 0 upward, so when two templates
     * match, the lower index wins. Example: with slot 2 holding 90 3C 7F, an incoming 80 3C 00 on
     * the same channel returns 2, and 90 3C 70 returns 2 | 256 = 258.
     */
    protected int matchIncoming(byte[] incomingHex) {
        if (incomingHex == null) {return -1;}
        boolean exclude, isCC;
        for (int i = 0; i < messageBytes.length; i++) {
            // Templates of another length can never match, and empty slots are skipped.
            if (messageBytes[i] == null || incomingHex.length != messageBytes[i].length) {continue;}
            exclude = false;
            isCC = true;
            switch (incomingHex[0] & 0xF0) {
                case 0x90:
                case 0x80:
                    // Notes match on channel and note number only, so note on and note off both
                    // hit the same template.
                    exclude |= (incomingHex[0] & 0x0F) != (messageBytes[i][0] & 0x0F);
                    exclude |= (incomingHex[1] != messageBytes[i][1]);
                    // Only a note on with velocity above 64 counts as "on"; a note off is always
                    // "off".
                    isCC = (incomingHex[0] & 0xF0) == 0x90 && incomingHex[2] > 64;
                    break;
                case 0xA0:
                case 0xB0:
                    // Aftertouch and controllers must match status and channel exactly, plus the
                    // controller or note number.
                    exclude |= incomingHex[0] != messageBytes[i][0];
                    exclude |= incomingHex[1] != messageBytes[i][1];
                    // Values from 0 to 64 count as off and 65 to 127 as on.
                    isCC = incomingHex[2] > 64;
                    break;
                case 0xC0:
                case 0xD0:
                    exclude |= incomingHex[0] != messageBytes[i][0];
                    exclude |= incomingHex[1] != messageBytes[i][1];
                    // Program change and channel pressure never set isCC to false, so a match here
                    // always reports on.
                    break;
                case 0xE0: // pitch bend
                    exclude |= incomingHex[0] != messageBytes[i][0];
                    // Pitch bend carries LSB then MSB of a 14-bit value, so 8192 is the centre;
                    // only bends above centre count as "on".
                    int bendVal = (incomingHex[1] | (incomingHex[2] << 0x07));
                    // Any bend on the template's channel matches, and only the on/off bit depends
                    // on the value. Example: LSB 0 and MSB 0x40 give 0x40 << 7 = 8192, which is
                    // the centre and so off; MSB 0x41 gives 8320, which is on.
                    isCC = bendVal > 8192;
                    break;
                default:
                    // System messages with status 0xF0 or above never match any template.
                    exclude = true;
                    break;
            }
            // The result packs the template index in the low byte and the on/off state in bit 8;
            // -1 means no template matched.
            if (!exclude) {return i | ((isCC ? 1 : 0) << 8);}
        }
        // Also the result when there are no template slots at all.
        return -1;
    }

    /**
     * Posts an int array taken from a ring buffer to the handler.
     *
     * @param mode        The message type; its low byte selects the buffer.
     * @param key         The bundle key.
     * @param circularTag First array value.
     * @param firstVal    Second array value.
     * @param secondVal   Third array value, only used by types 0 and 8.
     */

    protected void onBooleanEvent(int mode, boolean active, int button) {}

    /**
     * These hooks are empty, so calls to them have no effect at this level.
     */
    protected void onPageSelected(int page) {}

    protected void onSetupChanged(int mode, int type, int data) {
    }

    /**
     * Slots are only overwritten, never cleared, so templates from an earlier load stay in slots
     * that the new list does not mention. Example: an element with id 3, mode 1 and a midi
     * attribute fills messageBytes[3] and sets messageFlags[0][3] to 1.
     */
    protected void loadMidiTemplates(NodeList templates) {
        Element elm;
        if (messageBytes == null) {
            // The buffers are created once with 8 template slots; an id outside 0-7 throws and
            // ends the load for the remaining templates.
            messageBytes = new byte[8][];
            messageFlags = new byte[2][8];
        }
        // Any failure, including a null templateTitles, stops the loop, and templates already read
        // stay loaded.
        try {
            for (int i = 0; i < templates.getLength(); i++) {
                elm = (Element) templates.item(i);
                int index = MidiMapIO.getLayoutSize(elm, "id");
                messageBytes[index] = MidiMapIO.getBytesAttribute(elm, "midi");

                // A mode above 127 wraps negative in the byte cast and is then stored as 0. For
                // example, 200 becomes -56 and then 0.
                messageFlags[0][index] = (byte) MidiMapIO.getLayoutSize(elm, "mode");
                // A missing or negative mode is stored as 0.
                if (messageFlags[0][index] < 0) messageFlags[0][index] = 0;
                String title = elm.getAttribute("title");
                // Titles are stored by document order i, whereas bytes and flags are stored by the
                // template id.
                if (title != null && title.length() > 0) {templateTitles[i] = title;}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Both result callbacks are ignored.
     */
    @Override
    public void onResult(int resultType, int ptr, int dataLen) {}

    @Override
    public void onResult(int resultType, int ptr, String jsondata) {}
}
