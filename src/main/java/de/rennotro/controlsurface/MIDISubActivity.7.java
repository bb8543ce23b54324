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

    protected static final byte[] identityRequest = new byte[]{(byte) 0xF0, (byte) 0x7E, (byte) 0x7F, (byte) 0x06, (byte) 0x01, (byte) 0xF7};

    final static String[] modeCodes = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
    private String[] modeNames = new String[]{"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
    private String[] labels = new String[]{"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};

    public int mode;
    protected int screenWidth, pressure, midiInPort, buttonCount,
            rowCount, cellWidth, cellHeight, defaultHue;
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
    protected byte[][] messageBytes, messageFlags;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected Vector<PositionListener> musicListeners;
    private boolean debugLog = false;


    StreamCallback streamCallback;
    protected String[] menuTitles = new String[]{"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
    protected String[] menuIcons = new String[]{"\uF142 \uF142", "\uF04B \uF04C", "\uF1DE", "|||||", "\uF05B", "00:00", "⛒︎", "\uF013", "\uF0DC", "\uF20A"};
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
                e.printStackTrace();
            }
        }


    }

    protected void putBooleanPref(String key, boolean value) {
        try {
            // One editor is created lazily and shared by every put and remove; each change is
            // committed at once.
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putBoolean(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    // falls back to values stored as strings
    protected int getIntPref(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (Exception e) {
            try {
                return Integer.valueOf(prefs.getString(key, String.valueOf(defValue)));
            } catch (Exception e2) {}
        }
        return defValue;
    }


    protected void addMusicListener(int type, PositionListener listener) {
        if (musicListeners == null) {musicListeners = new Vector<PositionListener>();}

        // Listeners are kept only once, but the sensor is registered again on every type 4 call.
        if (!musicListeners.contains(listener)) {musicListeners.add(listener);}

        // only type 4 uses the accelerometer
        if (type != 4) {
            return;
        }
        try {
            sensorManager = (SensorManager) getSystemService(context.SENSOR_SERVICE);
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel == null) {return;}
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
            DeviceUtils.logIfVerbose(Log.VERBOSE, "Sensor: " + accel.toString());
            // In the free version a single message 8453 is queued one hour later; hasMessages
            // stops duplicates when listeners are added again.
            if (ObjectTunnel.isFree && !handler.hasMessages(8453)) {
                Message msg = Message.obtain();
                msg.what = 8453;
                handler.sendMessageDelayed(msg, 60 * 60000L);
            }
        } catch (Exception e) {
        }
    }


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
                    isCC = incomingHex[2] > 64;
                    break;
                case 0xC0:
                case 0xD0:
                    exclude |= incomingHex[0] != messageBytes[i][0];
                    exclude |= incomingHex[1] != messageBytes[i][1];
                    break;
                case 0xE0: // pitch bend
                    exclude |= incomingHex[0] != messageBytes[i][0];
                    // Pitch bend carries LSB then MSB of a 14-bit value, so 8192 is the centre;
                    // only bends above centre count as "on".
                    int bendVal = (incomingHex[1] | (incomingHex[2] << 0x07));
                    isCC = bendVal > 8192;
                    break;
                default:
                    exclude = true;
                    break;
            }
            // The result packs the template index in the low byte and the on/off state in bit 8;
            // -1 means no template matched.
            if (!exclude) {return i | ((isCC ? 1 : 0) << 8);}
        }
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

    protected void postRingArray(final int mode, final String key, int circularTag, int firstVal, int secondVal) {
        try {
            Message msg = Message.obtain();
            msg.what = mode;
            Bundle b = new Bundle();
            // Only the low byte of mode selects the buffer; msg.what keeps the full value. Other
            // types post an empty bundle.
            switch (mode & 0xFF) {
                case 1:
                case 2:
                case 6:
                    // channelTable and ccIds are reused as ring buffers with pressure and
                    // midiInPort as their write positions, so the posted arrays are overwritten
                    // once the ring wraps.
                    if (pressure > channelTable.length - 1) {pressure = 0;}
                    channelTable[pressure][0] = circularTag;
                    channelTable[pressure][1] = firstVal;
                    b.putIntArray(key, channelTable[pressure]);
                    pressure++;
                    break;
                case 0:
                case 8:
                    if (midiInPort > ccIds.length - 1) {midiInPort = 0;}
                    ccIds[midiInPort][0] = circularTag;
                    ccIds[midiInPort][1] = firstVal;
                    ccIds[midiInPort][2] = secondVal;
                    b.putIntArray(key, ccIds[midiInPort]);
                    midiInPort++;
                    break;
            }
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }

    protected void postStringMessage(int mode, String key, String message) {
        try {
            Message msg = Message.obtain();
            msg.what = mode;
            Bundle b = new Bundle();
            b.putString(key, message);
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }


    protected byte[] findResponse(byte[] midi) {
        if (!loadMidiMap(prefs.getString("midi_map", null))) {
            return null;
        }
        NodeList queries = mapDocument.getDocumentElement().getElementsByTagName("query");

        if (queries == null || queries.getLength() == 0) {
            return null;
        }

        Element query;

        for (int i = 0; i < queries.getLength(); i++) {
            query = (Element) queries.item(i);

            // Queries with active="false" or without a response are skipped; the first remaining
            // match wins.
            if (query.hasAttribute("active") && query.getAttribute("active").equalsIgnoreCase("false")) {
                continue;
            }

            if (!query.hasAttribute("response")) {
                continue;
            }

            // A query without a midi attribute, or whose midi pattern is the identity request
            // itself, answers an incoming identity request.
            if (this.matchesTemplate(midi, identityRequest) && (!query.hasAttribute("midi") || this.matchesTemplate(DeviceUtils.parseHexBytes(query.getAttribute("midi")), identityRequest))) {
                // direct identity request
                return DeviceUtils.parseHexBytes(query.getAttribute("response"));
            } else if (query.hasAttribute("midi") && this.matchesTemplate(DeviceUtils.parseHexBytes(query.getAttribute("midi")), midi)) {
                return DeviceUtils.parseHexBytes(query.getAttribute("response"));
            }
        }

        return null;
    }

    protected void postDelayedMessage(int msgType, int delay, String key, Object data) {
        try {
            Message msg = Message.obtain();
            msg.what = msgType;
            Bundle b = null;

            if (data != null) {
                b = new Bundle();

                if (data != null) {
                    if (data instanceof int[]) {
                        b.putIntArray(key, (int[]) data);
                    } else if (data instanceof String) {
                        b.putString(key, (String) data);
                    }
                }
                msg.setData(b);
            }

            handler.sendMessageDelayed(msg, delay);
        } catch (Exception e) {}
    }


    protected void postIntArrayMessage(int msgType, String key, int[] data) {
        try {
            Message msg = Message.obtain();
            msg.what = msgType;
            try {
                Bundle b = new Bundle();
                b.putIntArray(key, data);
                msg.setData(b);
            } catch (Exception e) {}
            handler.sendMessage(msg);
        } catch (Exception e) {}
    }


    void addUserScales() {
        Element scales = MidiMapIO.createChildWithId(mapDocument.getDocumentElement(), "userscales", -1);
        Element scale = MidiMapIO.createChildWithId(scales, "scale", -1);
        scale.setAttribute("name", "Lydian Dominant");
        scale.setAttribute("steps", "0,2,4,6,7,9,10");
        scale = MidiMapIO.createChildWithId(scales, "scale", -1);
        scale.setAttribute("name", "Persian");
        scale.setAttribute("steps", "0,1,4,5,6,8,11");
        try {
            MidiMapIO.saveDocument(mapDocument, context.getExternalFilesDir(null) + "/midi_maps/default.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected boolean isSkinEnabled() {
        return false;
    }

    protected void applySkin(Skin skin) {
        applySkinRecursive((ViewGroup) findViewById(ViewIds.top), skin);
        onSkinApplied();

        // The skin is stored after it is applied, so popups opened later get the same skin.
        this.skin = skin;
    }

    protected void applySkinRecursive(ViewGroup parent, Skin skin) {
        try {
            skin.applyToGroup(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            View v;
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                v = parent.getChildAt(i);

                if (v instanceof ViewGroup) {
                    try {
                        applySkinRecursive((ViewGroup) v, skin);
                    } catch (Exception e) {
                    }
                } else if (v instanceof Skinnable) {
                    ((Skinnable) v).setRenderer((skin != null) ? skin.createRenderer((Skinnable) v) : null);
                    // On API 16 to 20 the renderer change is redrawn a bit later so the new skin
                    // shows.
                    if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
                        v.postInvalidateDelayed(100);
                    }
                } else if (v instanceof ImageView || v instanceof TextView) {
                    try {
                        skin.applyTo(v);
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSkinApplied() {}

    protected void onDeviceResult(int type, DeviceInfo info) {}

    @Override
    public void onResult(int resultType, int ptr, int dataLen) {}

    @Override
    public void onResult(int resultType, int ptr, String jsondata) {}

    void handleTouch(int mode, int touchID, MotionEvent event, int index) {}

    void onMessage(Message msg) {}

    protected void onMidiData(int port, int uid, byte[] data, long timestamp) {}

    protected void onBooleanEvent(int mode, boolean active, int button) {}

    protected void onModeToggled(boolean forward) {
    }

    protected boolean canHandle(int controlIndex) {
        return false;
    }

    protected void onConnectionLost() {}

    protected void onPageSelected(int page) {}

    protected void onSetupChanged(int mode, int type, int data) {
    }

    protected void onItemSelected(int id) {}

    protected void onStartAction() {}

    void onDeviceEvent(int id, int event, int data) {}

    protected String getDefaultTitle() {
        return null;
    }

    /**
     * Sets title and background of a widget button.
     *
     * @param id    resource id of the target button
     * @param label title to show, null leaves icon and title untouched
     * @param bg    -1 leaves the background untouched, 0 uses the default button color,
     *              1 the accent color, any other value is used as background color
     */
    protected void setButtonStyle(int id, String label, int bg) {
        try {
            View v = findViewById(id);
            if (v instanceof de.rennotro.android.widget.Button) {
                de.rennotro.android.widget.Button btn = (de.rennotro.android.widget.Button) v;

                if (label != null) {
                    btn.setIcon(null);
                    btn.setTitle(label);
                    btn.setTextSize(11 * density);
                }

                if (bg != -1) {
                    if (bg == 0) {
                        // bg 0 and 1 set state colours 0 and 1, whereas other values replace the
                        // whole background.
                        btn.setStateColor(0, getResources().getColor(Colors.button_bg));
                    } else if (bg == 1) {
                        btn.setStateColor(1, accentColors[9]);
                    } else {
                        btn.setBackgroundColor(bg);
                    }
                }
            }
        } catch (Exception e) {}
    }

    protected void resetXmlEditPref(boolean isActive) {
        if (!isActive) {
            removePref(modeCodes + "_xmledit");
        }
    }

    // free version: features stay allowed for 15 minutes after the given start time
    protected boolean allowFeature(String featureName, int linkageID) {
        return allowFeatureSince(featureName, linkageID, ObjectTunnel.getInstance().trialStartTime);
    }

    protected boolean allowFeatureSince(String featureName, int linkageID, long trialSince) {
        if (ObjectTunnel.isFree) {
            // The trial runs 15 minutes from trialSince; at exactly 15 minutes it counts as
            // expired.
            boolean expired = System.currentTimeMillis() - trialSince >= 15 * 60000L;
            if (expired) {
                // Only linkage 0 shows the nag text, so linked checks fail without a message.
                if (linkageID == 0) {
                    postStringMessage(8192, "display", "nagDialog_" + featureName + " " + (featureName.toLowerCase().indexOf("no more") == -1 ? "no longer" : "") + " available in free version.");
                }
                return false;
            }

        }
        return true;
    }


    public void showFlagPopup(View anchor, int absX, int absY, final boolean frameless, final boolean nolabel) {
        PadPopup popup = new FloatingBarController(anchor, frameless, nolabel);
        popup.setSkin(skin);
        popup.showAt(absX, absY);
        activePopup = popup;
        activePopup.setDismissListener(new PadPopup.DismissListener() {
            @Override
            public void onDismiss() {
                try {
                    applyImmersiveMode();
                } catch (Exception e) {}
                // The popup reference is cleared on dismiss, so activePopup only refers to a popup
                // that is still shown.
                activePopup = null;
            }
        });
    }


    public void showSimplePopup(View anchor, int absX, int absY) {
        PadPopup popup = new FunctionPanel(anchor);
        popup.setSkin(skin);
        popup.showAt(absX, absY);
        activePopup = popup;
        activePopup.setDismissListener(new PadPopup.DismissListener() {
            @Override
            public void onDismiss() {
                activePopup = null;
                try {
                    applyImmersiveMode();
                } catch (Exception e) {}
            }
        });
    }

    protected void loadRecordIcon(int[] myColors, int[] screenDim) {
        try {
            ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(getResources(), (mode == 1 || mode == 5) ? DrawableIds.t_rec_0 : DrawableIds.record_0, screenDim[0], screenWidth, density);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showViewPopup(int type, View anchor, int absX, int absY) {
        if (type == 2) {
            PadPopup popup = new TransportPanel(anchor);
            popup.setSkin(skin);
            popup.showAt(absX, absY);
            activePopup = popup;
            activePopup.setDismissListener(new PadPopup.DismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        applyImmersiveMode();
                    } catch (Exception e) {}
                    activePopup = null;
                }
            });
        }
    }

    protected boolean getBooleanPref(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    protected void putLongPref(String key, long value) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putLong(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    protected void putStringPref(String key, String value) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.putString(key, value);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    protected void removePref(String key) {
        try {
            if (prefsEditor == null) {prefsEditor = prefs.edit();}
            prefsEditor.remove(key);
            prefsEditor.commit();
        } catch (Exception e) {}
    }

    protected void loadMidiTemplates(NodeList templates) {
        Element elm;
        if (messageBytes == null) {
            // The buffers are created once with 8 template slots; an id outside 0-7 throws and
            // ends the load for the remaining templates.
            messageBytes = new byte[8][];
            messageFlags = new byte[2][8];
        }
        try {
            for (int i = 0; i < templates.getLength(); i++) {
                elm = (Element) templates.item(i);
                int index = MidiMapIO.getLayoutSize(elm, "id");
                messageBytes[index] = MidiMapIO.getBytesAttribute(elm, "midi");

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
     * Writes a scaled value into the template at the first byte with its high bit set.
     * That byte holds the value type in bits 0-2 and its range in bits 3-6.
     *
     * @param midi    The message template.
     * @param value   The value to scale to (up to 1.0f).
     * @param flags   Only logged.
     * @return The resulting MIDI message, or null.
     */
    protected byte[] scaleMidiValue(byte[] midi, float value, int flags) {
        if (value > 1.f) {return null;}
        int sx = -1;
        // The scan skips the status byte and the last byte, so only inner data bytes can act as
        // the value slot; a template with no flagged inner byte is returned unchanged unless value
        // is 0.
        for (int i = 1; i < midi.length - 1; i++) {
            if ((midi[i] & 0x80) != 0) {
                sx = i;
                break;
            }
        }

        if (debugLog) DeviceUtils.logIfVerbose(-1, "cslot " + sx + " value " + value + " flags " + flags);
        if (sx == -1) {return value == 0.f ? null : midi;}
        byte modeType = (byte) (midi[sx] & 0x07);
        // A negative value clears the slot for every type but 1, which instead maps it to its
        // "off" byte below.
        if (modeType != 1 && value < 0) {
            midi[sx] = (byte) 0x00;
            return midi;
        }
        // Bits 3-6 select the range; for example a slot byte of 0x88 gives type 0 and range 1, the
        // 14-bit LSB-first layout.
        byte modeRange = (byte) ((midi[sx] & 0x78) >> 3);
        int modeMax = ControllerChannel.getMaxValue(modeType, modeRange);

        // The cast truncates, so value 0.5 against a 14-bit maximum of 16383 yields 8191, split
        // into LSB 0x7F and MSB 0x3F.
        int valInt = (int) (modeMax * value);
        if (debugLog) {
            DeviceUtils.logIfVerbose(-1, "alter sx modType: " + modeType + " modRange: " + modeRange + " value: " + value + " max: " + modeMax);
        }

        if (modeType == 0) {
            switch (modeRange) {
                case 0:                // 7_bit
                    midi[sx] = (byte) (valInt & 0x7f);
                    break;
                case 1:                // 14-bit LSB MSB
                    // Both 14-bit layouts need two bytes before the final byte; if the slot sits
                    // too late, the template keeps its flagged byte as is.
                    if (sx <= midi.length - 3) {
                        midi[sx] = (byte) (valInt & 0x7f);
                        midi[sx + 1] = (byte) ((valInt >> 7) & 0x7f);
                    }
                    break;
                case 2:                // 14-bit MSB LSB
                    if (sx <= midi.length - 3) {
                        midi[sx] = (byte) ((valInt >> 7) & 0x7f);
                        midi[sx + 1] = (byte) (valInt & 0x7f);
                    }
                    break;
                case 3:                // 14-bit LSB, one byte apart from MSB
                    // The split layouts write two positions apart, so three bytes must follow the
                    // slot's start before the end byte.
                    if (sx <= midi.length - 4) {
                        midi[sx] = (byte) (valInt & 0x7f);
                        midi[sx + 2] = (byte) ((valInt >> 7) & 0x7f);
                    }
                    break;
                case 4:                // 14-bit MSB, one byte apart from LSB
                    if (sx <= midi.length - 4) {
                        midi[sx] = (byte) ((valInt >> 7) & 0x7f);
                        midi[sx + 2] = (byte) (valInt & 0x7f);
                    }
                    break;
            }
        } else if (modeType == 1) {
            switch (modeRange) {
                case 0:
                case 3:
                    // Type 1 reduces the value to an on/off pair; valInt above .5 means the scaled
                    // value is at least 1.
                    midi[sx] = (byte) (valInt > .5f || value >= 64f ? 0x7f : 0x01);
                    break;
                case 1:
                    midi[sx] = (byte) (valInt > .5 || value >= 64f ? 0x41 : 0x3f);
                    break;
                case 2:
                    midi[sx] = (byte) (valInt > .5f || value >= 64f ? 0x41 : 0x01);
                    break;
                default:
                    midi[sx] = 0;
                    break;
            }
        }

        return midi;
    }


    /**
     * Compares two messages byte by byte.
     *
     * @param template Message whose 0xFF bytes match any value.
     * @param midi     Message to compare with.
     * @return boolean true if both have the same length and all other bytes are equal.
     */
    protected boolean matchesTemplate(byte[] template, byte[] midi) {
        if (template == null || midi == null || template.length != midi.length)
            return false;
        for (int i = 0; i < template.length; i++) {
            // A 0xFF byte in the template acts as a wildcard, since no MIDI data byte can hold
            // that value.
            if ((template[i] & 0xff) != (midi[i] & 0xff) && (template[i] & 0xff) != 0xff)
                return false;
        }
        return true;
    }

    public void setStreamCallback(StreamCallback streamCallback) {
        this.streamCallback = streamCallback;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
