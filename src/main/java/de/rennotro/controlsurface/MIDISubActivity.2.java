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
    protected final static int KBD_EDIT = 1,
            MIX_MODE = 2,
            BIG_TIME = 5,
            MIDI_FB = 1024,
            TC_MODE = 2048,
            T_MENU = 65574;

    protected boolean channelModeCC;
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
    int counter;

    protected ServiceConnection serviceConnection;
    protected MIDIService midiService;
    protected Dialog dialog2;

    protected int buttonCount;
    protected Point downPoint, currentPoint;
    protected int cellHeight;
    protected TouchFilter[] buttons;
    protected Handler handler;

    protected String midiMapPath;
    protected Document mapDocument;
    protected int screenWidth, screenHeight;
    protected float density;
    protected int[] locationBuffer = new int[2];

    protected int[] accentColors;

    protected Display display;
    protected boolean touchFlag;

    StreamCallback streamCallback;

    private int[][] ccIds;

    float[] sensorValues;

    /**
     * Marks program & bank change as used and shows the demo notice for it.
     */
    protected void enterProgramBankMode() {
        // Sets the feature bit 0x100, shows the notice, then disables program change when this
        // activity is a KeyboardActivity. Otherwise the cast throws and is only logged.
        ObjectTunnel.usedFeatures |= 0x100;
        showDemoDisabled("Program & Bank Change mode");
        try{((KeyboardActivity)this).setPrgChangeEnabled(false);}catch(Exception f){f.printStackTrace();}
    }

    /**
     * Marks timecode as used and shows the demo notice for it.
     */
    protected void enterTimecodeMode() {
        ObjectTunnel.usedFeatures |= TC_MODE;
        showDemoDisabled("Timecode shrinking");
        // The layout call runs only when this is a BigTime; otherwise the cast fails and is
        // logged.
        try{((BigTime)this).layoutTimecode();}catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Marks MIDI feedback as used and shows the demo notice unless it is unlocked.
     */
    protected void enterMidiFeedbackMode() {
        ObjectTunnel.usedFeatures |= MIDI_FB;
        // When feedback is unlocked only the usage bit is recorded.
        if(ObjectTunnel.feedbackUnlocked) return;
        showDemoDisabled("MIDI input / controller feedback\n");
    }

    /**
     * load a MIDI map which binds MIDI input and gestural
     * on-screen input to MIDI send operations
     *
     * @param fName - name of the map file in the "midi_maps" folder. if {@code null} load default map file.
     * @return {@code true} if a map document is loaded, {@code false} else.
     */
    protected boolean loadMidiMap(String fName) {
        try {
            if (fName == null)
                fName = "default.xml";

            // A name without ".xml" gets the extension added, so "live" and "live.xml" load the
            // same file.
            if (fName.indexOf(".xml") < 0)
                fName += ".xml";

            // A map already loaded from a path ending in the same file name is kept without
            // parsing again.
            if (mapDocument != null && midiMapPath.endsWith(fName)) return true;

            File f = getExternalFilesDir(null);
            File f2 = new File(f, "midi_maps");
            File f3 = new File(f2, fName);

            // If parsing throws, the catch below leaves the previous mapDocument in place, and the
            // result reflects whatever document is still loaded.
            if (mapDocument == null || !midiMapPath.equals(f3.getAbsolutePath()))
                mapDocument = XmlUtils.parseFile(f3);
            midiMapPath = f3.getAbsolutePath();
        } catch (Exception e) {}
        return mapDocument != null;
    }

    protected void storeIntPref(String id, int val) {
        // The editor is created once and reused; every call commits at once.
        if (prefsEditor == null) prefsEditor = prefs.edit();
        prefsEditor.putInt(id, val);
        prefsEditor.commit();
    }

    /**
     * Bind the MIDI service.
     */
    protected void bindMidiService() {
        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // Once bound, the control output opens first; the control input opens only
                    // outside KBD_EDIT, and its failure does not stop connectToService.
                    midiService = ((MIDIService.LocalBinder) binder).getService();
                    applyRtpFlags();
                    try {
                        ccOutput = midiService.openOutput(Integer.valueOf(prefs.getString("C_MIDI_out", "3")), connectionListener);
                        cMidiOutPort = ccOutput.getPort();
                        if(mode != KBD_EDIT) {
                            try {
                                ccInput = midiService.openInput(Integer.valueOf(prefs.getString("C_MIDI_in", "3")), connectionListener);
                                cMidiInPort = ccInput.getPort();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        connectToService();
                    } catch (ChannelException e) {
                        // An invalid-channel error resets the configured output channel.
                        if(e.getMessage().indexOf("Invalid channel") != -1) {
                            try {ObjectTunnel.getInstance().resetChannel(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));}catch(Exception f) {}
                        }
                        e.printStackTrace();
                    } catch (IOException e) {
                        if (e.getMessage().indexOf("no connectivity") != -1) showCcChooser();
                    } catch (Exception e) {
                        if(e.toString().indexOf("Channel not configured") != -1) {
                            String txt = e.toString();
                            try {
                                int udt = MidiSupport.getInterfaceType(Integer.valueOf(prefs.getString("C_MIDI_out", "3")));
                                // Interface type 5 gets a clearer message that the interface has
                                // no output.
                                if(udt == 5) txt = "The selected MIDI interface does not provide an output";
                            } catch (Exception f) {}
                            showConnectionError(txt);
                            return;
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    midiService = null;
                    DeviceUtils.logIfVerbose(1, "unbound: " + name.toString());
                }
            };
            bindService(new Intent(this, MIDIService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
            int state = GamepadMapper.readHats(event);

            // Hat positions become D-pad key events. The counter bits record which direction is
            // held (1 left, 2 right, 4 up, 8 down), so the centre position sends key-up only for
            // keys that were pressed.
            if ((state & 1) != 0) { // hat x
                if (event.getAxisValue(MotionEvent.AXIS_HAT_X) < 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, ev);
                    counter |= 1;
                } else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) > 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, ev);
                    counter |= 2;
                } else {
                    if ((counter & 1) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, ev);
                        counter &= ~1;
                    }
                    if ((counter & 2) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                        counter &= ~2;
                    }
                }
            }
            if ((state & 2) != 0) { // hat y
                if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_UP, ev);
                    counter |= 4;
                } else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0) {
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
                    ev.setSource(InputDevice.SOURCE_DPAD);
                    onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, ev);
                    counter |= 8;
                } else {
                    if ((counter & 4) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_UP, ev);
                        counter &= ~4;
                    }
                    if ((counter & 8) != 0) {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
                        ev.setSource(InputDevice.SOURCE_DPAD);
                        onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, ev);
                        counter &= ~8;
                    }
                }
            }

            // Gamepad motion with no hat activity goes to the shared gamepad dispatcher.
            if (state == 0) ObjectTunnel.getInstance().dispatchGamepadEvent(event, null);

            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (Build.VERSION.SDK_INT > 8 && DeviceUtils.isJoystickEvent(event)) {
                return ObjectTunnel.getInstance().dispatchGamepadEvent(null, event);
            }
            int action = event.getAction();
            int kC = event.getKeyCode();
            boolean onEvent = event.getAction() == KeyEvent.ACTION_DOWN;
            // The volume keys swap roles with orientation: in landscape volume-up goes to the
            // volume handler and volume-down opens search; in portrait it is the other way round.
            // Repeat (ACTION_MULTIPLE) events are consumed without action.
            if (kC == KeyEvent.KEYCODE_VOLUME_UP) {
                if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return true;
                if (screenWidth > screenHeight) ObjectTunnel.getInstance().handleVolumeKey();
                else onSearchRequested();
                return true;
            } else if (kC == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return true;
                if (screenWidth > screenHeight) {
                    // In BIG_TIME landscape mode, a volume-down release is consumed so search
                    // opens only once per press.
                    if (mode == BIG_TIME && action == KeyEvent.ACTION_UP) return true;
                    onSearchRequested();
                } else ObjectTunnel.getInstance().handleVolumeKey();
                return true;
            } else if (kC == KeyEvent.KEYCODE_SPACE) {
                return onEvent ? onKeyDown(kC, event) : onKeyUp(kC, event);
            }
        } catch (Exception e) {}
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            // Touch coordinates are shifted by the on-screen position of the top view, so hit
            // tests match the layout when that view does not start at the screen origin. Only
            // positive offsets are applied.
            int[] offset = getTopOffset();
            if (offset[0] != 0 || offset[1] != 0)
                event.offsetLocation(offset[0] > 0 ? offset[0] : 0, offset[1] > 0 ? offset[1] : 0);

            if (action == MotionEvent.ACTION_UP) {
                downPoint.x = (int) (event.getX());
                downPoint.y = (int) (event.getY());
                // A release within 20 dp horizontally of the down point counts as a tap and resets
                // cellHeight.
                if (Math.abs(downPoint.x - currentPoint.x) < density * 20) {
                    cellHeight = 0;
                }

                boolean m = touchFlag;
                View v = findViewAt(event.getX(), event.getY(), false);
                // On the final release the first tracked component gets the up event and its slot
                // is cleared. The method returns at once, so later slots are not visited.
                for (int c = 0; c < buttons.length; c++) {
                    if (buttons[c] != null) {
                        boolean accepted = ((MultitouchComponent) buttons[c]).accept(event, 0);
                        buttons[c] = null;
                        if (mode == MIX_MODE && !accepted) return scrollOnTouch(event);
                        return true;
                    }
                }
                if (v == null) {
                    if (mode == MIX_MODE) if (scrollOnTouch(event)) return true;
                    handleSwipe(0, event, 0);
                    return true;
                } else if (isControlView(v))
                    onDeviceEvent(v.getId(), 0, 0);
                else if (v instanceof MultitouchComponent) {
                    if (!((MultitouchComponent) v).accept(event, 0)) {
                        if (mode == MIX_MODE) if (scrollOnTouch(event)) return true;
                        handleSwipe(0, event, 0);
                    }
                } else if (v instanceof TextView) {
                    handleTouch(v.getId(), 0, event, 0);
                    if (mode == MIX_MODE) return scrollOnTouch(event);
                }
            } else if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {   //pointer up
                // The pointer index comes from the action bits. The first loop matches it against
                // the loop index, and the buttons array is indexed by the pointer id.
                int idx2 = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
                for (int c = 0; c < event.getPointerCount(); c++) {
                    if (c == idx2) {
                        if (buttons[event.getPointerId(c)] != null) {
                            buttons[event.getPointerId(c)].accept(event, c);
                            buttons[event.getPointerId(c)] = null;
                            return true;
                        }
                    }
                }
                for (int c = 0; c < event.getPointerCount(); c++) {
                    if (c == idx2) {
                        View v = findViewAt(event.getX(c), event.getY(c), false);
                        if (v != null) {
                            if (isControlView(v))
                                onDeviceEvent(v.getId(), 0, 0);
                            else if (v instanceof MultitouchComponent)
                                ((MultitouchComponent) v).accept(event, c);
                            else if (v instanceof TextView)
                                handleTouch(v.getId(), 0, event, c);
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                View v = findViewAt(event.getX(), event.getY(), true);
                currentPoint.x = (int) event.getX();
                currentPoint.y = (int) event.getY();
                long tal = System.currentTimeMillis();
                if (v == null) {
                    if (mode == MIX_MODE) if (scrollTouch(event)) return true;
                    handleSwipe(1, event, 0);
                    return true;
                } else {
                    if (mode == MIX_MODE && (!v.isEnabled()) && ObjectTunnel.isFree)
                        Toast.makeText(getActivityContext(), "Demo mode - Channel temporarily disabled", Toast.LENGTH_SHORT).show();
                    if (isControlView(v)) {
                        onDeviceEvent(v.getId(), 1, 0);
                    } else if (v instanceof MultitouchComponent) {
                        // The first finger always uses slot 0; later fingers use their pointer id,
                        // so buttons must have room for the highest id the device reports.
                        buttons[0] = (MultitouchComponent) v;
                        if (!((MultitouchComponent) v).accept(event, 0)) {
                            if (mode == MIX_MODE) if (scrollTouch(event)) return true;
                            handleSwipe(1, event, 0);
                        }
                    } else if (v instanceof TextView) {
                        handleTouch(v.getId(), 1, event, 0);
                        if (mode == MIX_MODE) return scrollTouch(event);
                    }
                }
            }
            // pointer down
            else if ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
                int idx2 = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
                for (int c = 0; c < event.getPointerCount(); c++) {
                    // Here the index from the action is compared with the pointer id, not the loop
                    // index.
                    if (event.getPointerId(c) == idx2) {
                        View v = findViewAt(event.getX(c), event.getY(c), true);

                        if (v != null) {
                            if (isControlView(v)) {
                                buttons[idx2] = null;
                                onDeviceEvent(v.getId(), 1, c);
                            } else if (v instanceof MultitouchComponent) {
                                buttons[idx2] = (MultitouchComponent) v;
                                if (!((MultitouchComponent) v).accept(event, idx2)
                                        && (mode != MIX_MODE || !scrollTouch(event)))
                                    handleSwipe(v.getId(), event, c);
                            } else if (v instanceof TextView)
                                handleTouch(v.getId(), 1, event, c);
                        }
                    }
                }
            }

            else if (action == MotionEvent.ACTION_MOVE) {
                for (int c = 0; c < event.getPointerCount(); c++) {
                    int idx = event.getPointerId(c);
                    // A pointer that went down on a component keeps sending moves to it even after
                    // leaving its bounds.
                    if (buttons[idx] != null) {
                        if (!buttons[idx].accept(event, c))
                            if (mode != MIX_MODE || !scrollTouch(event))
                                handleSwipe(action, event, c);
                    } else {
                        View v = findViewAt(event.getX(c), event.getY(c), false);

                        if (v == null) {
                            handleSwipe(action, event, c);
                        } else {
                            if (v instanceof MultitouchComponent && !isControlView(v)) {
                                if (!((MultitouchComponent) v).accept(event, c)) {
                                    if (mode != MIX_MODE || !scrollTouch(event) )
                                        handleSwipe(action, event, c);
                                }
                            } else if (v instanceof TextView) {
                                // A horizontal move of more than 20 dp from the down point cancels
                                // the pending T_MENU message.
                                if (Math.abs(currentPoint.x - event.getX(c)) > density * 20)
                                    handler.removeMessages(T_MENU);
                                if (mode == MIX_MODE) scrollTouch(event);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    protected void applyRtpFlags() {
        try {
            // rtp_remote_flags drives two global flags: 0 clears both, 1 sets only 0x1000, 2 or
            // more sets 0x1000 and 0x2000.
            int nF = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));

            // a value above 0 turns on flag 0x1000, a value above 1 also flag 0x2000
            boolean outSet = (MidiSupport.getFlags(-1) & 0x1000) != 0;
            if (nF > 0 && !outSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) |
                        0x1000);
            else if (nF == 0 && outSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) &
                        ~0x1000);

            boolean inSet = (MidiSupport.getFlags(-1) & 0x2000) != 0;
            if ((nF > 1) && !inSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) |
                        0x2000);
            else if ((nF < 2) && inSet)
                MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) &
                        ~0x2000);
        } catch (Exception e) {}
    }

    protected void clearPointers() {
        try {
            for (int c = 0; c < buttons.length; c++) buttons[c] = null;
        } catch (Exception e) {}
    }

    protected Context getActivityContext() {
        return context;
    }

    protected void clearPointer(int idx) {
        try {
            buttons[idx] = null;
        } catch (Exception e) {}
    }

    /**
     * Returns the shared locationBuffer, not a copy; callers must read it before the next call.
     */
    int[] getTopOffset() {
        View v = findViewById(ViewIds.top);
        if (v == null || v.getVisibility() != View.VISIBLE) return new int[]{0, 0};
        else {
            v.getLocationOnScreen(locationBuffer);
            return locationBuffer;
        }
    }

    public int currentRotation() {
        try {
            return display.getRotation();
        } catch (Exception e) {
            // Fallback when no display is available.
            return channelModeCC ? 0 : 1;
        }
    }

    /**
     * Stores the accent colours 3, 4 and 15 and pushes the changed ones
     * to all components below the top view.
     *
     * @param col colour for slot 3 (and 9)
     * @param pan colour for slot 4
     * @param level colour for slot 15
     */
    protected void updateChannelValues(int col, int pan, int level) {
        try {
            // Colours are not applied while a present controller is not ready.
            if (ObjectTunnel.getController() != null && !ObjectTunnel.getController().isReady()) return;
            try {
                // If the live apply throws, the colours are only stored.
                ObjectTunnel.getInstance().applyColors(col, pan, level, true);
            } catch (Exception e) {
                ObjectTunnel.storeColors(col, pan, level, true);
            }
            ArrayList<View> v = DeviceUtils.getChildIds((ViewGroup) findViewById(ViewIds.top), null, false);

            if (col != accentColors[3]) {
                accentColors[3] = col;
                // Slot 9 follows slot 3.
                accentColors[9] = col;
                for (View arg3 : v) {
                    // In MIX_MODE a touch the component rejects goes to mixer scrolling first;
                    // only if that is not consumed does it become a swipe.
                    if (arg3 instanceof MultitouchComponent)
                        ((MultitouchComponent) arg3).setColorAt(3, col);
                }
            }
            if (pan != accentColors[4]) {
                accentColors[4] = pan;
                for (View arg4 : v) {
                    if (arg4 instanceof MultitouchComponent)
                        ((MultitouchComponent) arg4).setColorAt(4, pan);
                }
            }
            if (level != accentColors[15]) {
                accentColors[15] = level;
                for (View arg4 : v) {
                    if (arg4 instanceof LevelMeter)
                        ((LevelMeter) arg4).setColor(1, level);
                    else if(arg4 instanceof ControlSurfaceChannel)
                        (((ControlSurfaceChannel)arg4)).setMeterValue(1, level);
                }
            }
            updateChannelValuesFromArray(new int[]{3, 4, 15}, new int[]{col, pan, level});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void sendToggleMessage(int id, int vel) {
        // Finds the slot of id in the first keyMap row; ids not in the map send nothing.
        int midx = 0;
        for (; midx < keyMap[0].length; midx++) {
            if (id == keyMap[0][midx]) break;
        }
        if (midx >= keyMap[0].length) return;
        try {
            // send message bytes that don't end in a parameter value as is
            if (messageBytes[midx].length == 1 ||
                    (messageBytes[midx][0] & 0xff) >= 0xc0 ||
                    messageFlags[0][midx] == 2) {
                if (vel == 0) return;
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
                sendBytes(messageBytes[midx]);
                messageBytes[midx][lidx] = b0;
            }
        } catch (Exception e) {}
    }

    protected int[][] channelMaps;
    protected byte[][] messageBytes, messageFlags;
    protected int[][] keyMap;
}
