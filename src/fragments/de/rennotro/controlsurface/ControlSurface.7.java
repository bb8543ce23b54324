/*
 * Lets the user pick the MIDI control ports, applies the choice and keeps the activity's
 * connection state in step with it. chooseConnection builds a CcChooser and shows it with the
 * stored ports preselected. When the user picks, the listener writes the choice into preferences
 * and moves the MIDI service to the new input and output ports through changePorts. It then asks
 * the current MIDISubActivity to reopen its ports and derives outputPortType from the new output.
 * cMidiInDevice and auxSession mirror the stored C_MIDI_in and C_MIDI_out values, which is how a
 * later pick tells changed ports from unchanged ones.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.MidiSystemListener;
import java.io.IOException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ControlSurface extends MIDIActivity
    implements ChannelListener, MidiSystemListener, Logger, ScaleTables,
    SharedPreferences.OnSharedPreferenceChangeListener {

    protected Document document;
    private NodeList keyNodes;
    protected boolean armed;
    protected int connectivity;
    private Element keysElement;
    /**
     * The bound MIDI service; it can be null, so every use in the chooser listener checks it first
     * or runs inside a try.
     */
    protected MIDIService calc;
    protected ServiceConnection serviceConnection;
    protected KeyFunctions keyFunctions;
    protected DawcDevice proxy;
    protected boolean dialogShown;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected int bankIndex;
    protected Context appContext;
    protected Handler handler;
    protected NavCross navCross;
    protected ProgressDialog progressDialog;
    protected MultitouchComponent padSurface;
    protected AlertDialog alertDialog;
    protected Skin skin;
    private CcChooser connectPicker;
    /**
     * Current control input port number, kept equal to the stored C_MIDI_in value by
     * applyConnection.
     */
    protected int cMidiInDevice;
    protected MidiPortManager connectCallback;
    /**
     * Current control output port number, kept in step with the stored C_MIDI_out value and used
     * to derive outputPortType.
     */
    protected int auxSession;
    protected boolean busy;
    protected int autoIndex;
    protected boolean kitMode;
    protected boolean micLock;
    protected int connectionFlags;
    /**
     * Set to true whenever applyConnection moves ports; only the reopen path sets it back to false
     * here.
     */
    protected boolean awaitingServer;
    /**
     * One bit per lock, written in this code only by setLockBit.
     */
    protected int buttonLockMask;
    protected boolean flipped;
    protected boolean csfDock;
    protected boolean visible;
    protected int[] volIds;
    protected boolean rawNotes;
    protected int pressedMask;
    protected boolean rpcMode;
    protected boolean inMapping;
    protected int currentMode = 202;
    protected int defaultChannelA = -1;
    protected int defaultChannelB = -1;
    protected int channelIndex = 3;
    protected int promptIndex = -1;
    /**
     * Set by applyConnection from the chosen output port: 5, 7 or -1.
     */
    protected int outputPortType = -1;
    /**
     * Each of these label arrays has eight entries and starts empty, whereas every displayCells
     * entry starts as six spaces.
     */
    String[] nameLabels = {"", "", "", "", "", "", "", ""};
    String[] valueLabels = {"", "", "", "", "", "", "", ""};
    String[] modeLabels = {"", "", "", "", "", "", "", ""};
    String[] infoLabels = {"", "", "", "", "", "", "", ""};
    String[] displayCells = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};
    protected String[][] pageLabels;
    protected int[] colorMap;
    protected int[] outValues;
    int layoutIndex;
    private int lastMidiOut;

    /**
     * Returns defaultChannelB, which starts at -1 until something assigns it.
     */
    int getPendingMode() {
        return defaultChannelB;
    }

    /**
     * Sets or clears one bit of buttonLockMask and leaves the other bits alone. Example: setting
     * bit 2 on mask 0b0001 gives 0b0101, and clearing bit 0 then gives 0b0100.
     */
    protected void setLockBit(int bit, boolean set, int source) {
        if (set) {
            buttonLockMask = 1 << bit | buttonLockMask;
        } else {
            buttonLockMask = ~(1 << bit) & buttonLockMask;
        }
    }

    protected void setPromptIndex(int index) {
        promptIndex = index;
    }

    protected int[] getVolIds() {
        return volIds;
    }

    /**
     * Shows the connectivity chooser with the current ports preselected, and mode is passed on to
     * showConnectivityOptions. Any failure, such as a stored port preference that is not a number,
     * is printed and the chooser is not shown.
     */
    protected void chooseConnection(int mode) {
        try {
            CcChooser chooser = CcChooser.getInstance(getApplicationContext(), new CcChooser.CcChooserListener() {
                @Override
                public void applyConnection(int subC, int cat, int i, int o, int lch) {
                    DeviceUtils.logIfVerbose(1, "cs cc chosen, i: " + i + " o:" + o + " " + cat + " " + lch);
                    try {
                        // The editor is created on first use and reused afterwards.
                        if (prefsEditor == null) prefsEditor = prefs.edit();
                        connectivity = subC;
                        connectionFlags = subC;
                        prefsEditor.putInt("lastConnectivity", subC);
                        // A cat of -2 resets both stored control ports to "3", the same value used
                        // as the default when reading C_MIDI_in. After the commit the pick ends,
                        // so the service ports are not touched.
                        if (cat == -2) {
                            prefsEditor.putString("C_MIDI_in", "3");
                            prefsEditor.putString("C_MIDI_out", "3");
                        }
                        prefsEditor.commit();
                        if (cat == -2) return;
                    } catch (Exception ex1) {}
                    int portType = -1;
                    // The same ports are picked again with lch 2: the service is told to reopen
                    // them and no preferences change. awaitingServer is true only for the duration
                    // of that call.
                    if (i == cMidiInDevice && o == auxSession && lch == 2) {
                        awaitingServer = true;
                        MIDIService service = calc;
                        if (service != null) {
                            try {
                                service.changePorts(-1, -1, o, i, cMidiListener);
                            } catch (Exception ex) {}
                        }
                        awaitingServer = false;
                    } else {
                        // Both ports differ from the current ones, even when one of them is -1.
                        // Both are stored, both fields are updated and the service is moved in a
                        // single changePorts call. A failing port-name lookup only skips storing
                        // that name.
                        if (i != cMidiInDevice && o != auxSession) {
                            awaitingServer = true;
                            prefsEditor.putString("C_MIDI_in", String.valueOf(i));
                            cMidiInDevice = i;
                            prefsEditor.putString("C_MIDI_out", String.valueOf(o));
                            auxSession = o;
                            try {
                                if (calc != null) {
                                    calc.changePorts(-1, -1, o, i, cMidiListener);
                                }
                            } catch (Exception ex2) {}
                            try {
                                prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(auxSession));
                            } catch (Exception ex2) {}
                            try {
                                prefsEditor.putString("cMidiInName", MidiSupport.getPortName(cMidiInDevice));
                            } catch (Exception ex2) {}
                            ObjectTunnel.inputsVerified = false;
                            ObjectTunnel.outputsVerified = false;
                            prefsEditor.commit();
                        } else {
                            // Reached when at least one side equals its current port. A side that
                            // is -1 or unchanged is left alone, and -1 is passed to changePorts
                            // for it. Example: with cMidiInDevice 2 and auxSession 5, a pick of i
                            // = 4 and o = 5 skips the output block and moves only the input, via
                            // changePorts(-1, -1, -1, 4, …).
                            if (o != -1 && o != auxSession) {
                                awaitingServer = true;
                                prefsEditor.putString("C_MIDI_out", String.valueOf(o));
                                prefsEditor.commit();
                                auxSession = o;
                                if (calc != null) {
                                    try {
                                        calc.changePorts(-1, -1, o, -1, cMidiListener);
                                    } catch (Exception ex) {}
                                }
                                try {
                                    prefsEditor.putString("cMidiOutName", MidiSupport.getPortName(auxSession));
                                } catch (Exception ex) {}
                            }
                            if (i != -1 && i != cMidiInDevice) {
                                awaitingServer = true;
                                prefsEditor.putString("C_MIDI_in", String.valueOf(i));
                                prefsEditor.commit();
                                cMidiInDevice = i;
                                if (calc != null) {
                                    try {
                                        calc.changePorts(-1, -1, -1, i, cMidiListener);
                                    } catch (Exception ex) {}
                                }
                                try {
                                    prefsEditor.putString("cMidiInName", MidiSupport.getPortName(cMidiInDevice));
                                } catch (Exception ex) {}
                            }
                        }
                        // When the front activity is a MIDISubActivity, it reopens its ports so
                        // that it uses the new choice; other activities are left alone.
                        Activity current = ObjectTunnel.currentActivity;
                        if (current != null && current instanceof MIDISubActivity) {
                            ((MIDISubActivity) current).openPorts();
                        }
                    }
                    // Every path that gets here, including the reopen case, clears both
                    // ObjectTunnel verified flags.
                    ObjectTunnel.inputsVerified = false;
                    ObjectTunnel.outputsVerified = false;
                    try {
                        // outputPortType becomes 5 when bit 0x10000 of auxSession is set or its
                        // port type is 5, becomes 7 when the port type is 7, and is -1 otherwise.
                        // If getPortType throws, outputPortType keeps its old value.
                        if ((auxSession & 0x10000) == 0 && MidiSupport.getPortType(auxSession) != 5) {
                            if (MidiSupport.getPortType(auxSession) == 7) {
                                portType = 7;
                            }
                        } else {
                            portType = 5;
                        }
                        outputPortType = portType;
                    } catch (Exception ex) {}
                }

                @Override
                public void setChannelMode(int i, int cm) {
                    if (cm == 0) {
                        if (calc != null) calc.closePortGroup(1);
                    } else {
                        try {
                            int direction = MidiSupport.getPortDirection(i);
                            int outPort = direction < 0 || direction > 0 ? i : i - 1;
                            int inPort = direction >= 0 && direction > 0 ? i + 1 : i;
                            calc.changePorts(-1, -1, outPort, inPort, cMidiListener);
                        } catch (Exception ex) {}
                    }
                }

                // The chooser's reset callback is ignored.
                @Override
                public void reset() {}
            });
            // The service is bound if it is missing, but the chooser is shown without waiting for
            // it, which is why the listener checks calc again when the user picks.
            if (calc == null) {
                bindMidiService();
            }
            // The dialog is anchored on the current activity when there is one. The first array
            // holds the inputs and the second the outputs; each pairs the MIDI_* port (default
            // "2") with the C_MIDI_* port (default "3").
            chooser.showConnectivityOptions(ObjectTunnel.currentActivity != null ? ObjectTunnel.currentActivity : appContext, 1, mode,
                    new int[] {Integer.valueOf(prefs.getString("MIDI_in", "2")), Integer.valueOf(prefs.getString("C_MIDI_in", "3"))},
                    new int[] {Integer.valueOf(prefs.getString("MIDI_out", "2")), Integer.valueOf(prefs.getString("C_MIDI_out", "3"))},
                    connectCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
