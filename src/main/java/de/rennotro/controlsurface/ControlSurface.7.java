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

    protected boolean armed;
    protected Document document;
    protected int connectivity;
    private Element keysElement;
    protected boolean mixerHex;
    protected boolean reconnect;
    protected MIDIService calc;
    protected ChannelListener cMidiListener;
    protected ServiceConnection serviceConnection;
    protected KeyFunctions keyFunctions;
    protected DawcDevice proxy;
    protected boolean dialogShown;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected int bankIndex;
    protected Dialog aboutDialog;
    protected Context appContext;
    protected Handler handler;
    protected int previousMode;
    protected NavCross navCross;
    protected ProgressDialog progressDialog;
    protected MultitouchComponent padSurface;
    protected AlertDialog alertDialog;
    protected AlertDialog freeDialog;
    protected Skin skin;
    private CcChooser connectPicker;
    protected int cMidiInDevice;
    protected MidiPortManager connectCallback;
    protected int auxSession;
    protected boolean busy;
    protected int autoIndex;
    protected boolean kitMode;
    protected boolean altLatched;
    private NodeList keyNodes;
    protected boolean micLock;
    protected int connectionFlags;
    protected boolean exitActivity;
    protected boolean awaitingServer;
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
    protected int outputPortType = -1;
    String[] nameLabels = {"", "", "", "", "", "", "", ""};
    String[] valueLabels = {"", "", "", "", "", "", "", ""};
    String[] modeLabels = {"", "", "", "", "", "", "", ""};
    String[] infoLabels = {"", "", "", "", "", "", "", ""};
    String[] displayCells = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};
    protected String[][] pageLabels;
    protected int[] skinColors;
    protected int[] colorMap;
    protected int[] outValues;
    protected Point lastTouch;
    int layoutIndex;
    private int lastMidiOut;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mixerHex = prefs.getBoolean("mixer_hex", true);
        } catch (Exception e) {}
        try {
            ObjectTunnel.showPtDialogs = prefs.getBoolean("show_pt_dialogs", true);
        } catch (Exception e) {}
        if (prefs.getBoolean("reconnect", false) != reconnect) {
            reconnect = prefs.getBoolean("reconnect", false);
            try {
                // 0x10000 is the automatic reconnect flag
                if (reconnect) {
                    MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
                } else {
                    MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~0x10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ObjectTunnel.loadSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.phs.PseudoHardwareSkin"));
            skinColors = ObjectTunnel.getSkinColors();
            applySkin(ObjectTunnel.getSkin());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectTunnel.currentActivity = null;
        lastTouch.set(-1, -1);
        try {
            if ((ObjectTunnel.getPortLabel(0) == null || ObjectTunnel.getPortLabel(0).trim().length() == 0) && proxy != null) {
                ObjectTunnel.setPortLabel(0, proxy.getPortLabel(0));
            }
            if ((ObjectTunnel.getPortLabel(1) == null || ObjectTunnel.getPortLabel(1).trim().length() == 0) && proxy != null) {
                ObjectTunnel.setPortLabel(1, proxy.getPortLabel(1));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String s) {
        if (s.indexOf("phs_") == 0) {
            if (s.indexOf("theme") != -1) {
                skin.setTheme(Integer.parseInt(p.getString(s, "0")));
            }
            skin.update(-1, 0, 0);
            applySkin((ViewGroup) findViewById(ViewIds.top), skin);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (proxy == null) return;
        proxy.removeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    protected void mapKey(int keyCode, int action) {
        try {
            if (keyNodes == null || document == null) {
                String mapName = prefs.getString("midi_map", "default.xml");
                keyNodes = getNodes(mapName, "keys/key");
                if (keyNodes == null && mapName.equalsIgnoreCase("default.xml")) {
                    if (document == null) {
                        document = loadDocument("midi_maps", mapName, 4);
                    }
                    keyNodes = KeyboardMapper.createDefaultMap(this, document);
                }
                keysElement = (Element) keyNodes.item(0).getParentNode();
                ObjectTunnel.keyMap = keyNodes;
            }
            if (keysElement.hasAttribute("active") && !keysElement.getAttribute("active").equalsIgnoreCase("true")) {
                return;
            }
            applyKeyMap(keyNodes, keyCode, action, -1.0F);
        } catch (Exception e) {
            DeviceUtils.logIfVerbose(3, DeviceUtils.formatException(e, 6, ""));
        }
    }

    int getPendingMode() {
        return defaultChannelB;
    }

    protected void startDaw(int p) {
        if (p < 10 && p != 3 && p != 5) {
            if (ObjectTunnel.dawInitialized) return;
            ObjectTunnel.dawInitialized = true;
            try {
                proxy.startSession(1, 0);
                if (!armed && prefs.getBoolean("daw_init", true)) {
                    new Thread(new DawInitTask()).run();
                }
            } catch (Exception e) {}
        }
    }

    void setMode(int m) {
        previousMode = currentMode;
        currentMode = m;
        bankIndex = 0;
    }

    int getMode() {
        return currentMode;
    }

    void setSubState(int s) {
        bankIndex = s;
    }

    protected SharedPreferences.Editor getPrefsEditor() {
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        return prefsEditor;
    }

    int getSubState() {
        return bankIndex;
    }

    protected void setInput(boolean p, int ch) {
        busy = p;
        channelIndex = !p ? -1 : ch;
    }

    protected void setLockBit(int bit, boolean set, int source) {
        if (set) {
            buttonLockMask = 1 << bit | buttonLockMask;
        } else {
            buttonLockMask = ~(1 << bit) & buttonLockMask;
        }
    }

    protected void setButtonLockable(int id, boolean lockable) {
        try {
            ((TitledButton) findViewById(id)).setLockable(lockable);
        } catch (Exception e) {}
    }

    protected void showMessage(String message) {
        showMessage(message, 10);
    }

    void exit() {
        if (exitActivity) {
            return;
        }
        DeviceUtils.logIfVerbose(1, "main exit " + ObjectTunnel.activities.size());
        exitActivity = true;
        try {
            proxy.removeListener(this);
            MidiSupport.removeListener((MidiSystemListener) this);
        } catch (Exception e) {}
        try {
            calc.shutdown();
            unbindService(serviceConnection);
        } catch (Exception e) {}
        try {
            saveMidiPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectTunnel.sessionState = 0;
        if (ObjectTunnel.activities.size() > 1) {
            finishActivity(153);
        }
        try {
            finish();
        } catch (Exception e) {}
    }

    int getLastSelected() {
        return defaultChannelA;
    }

    protected MidiOutput getMidiOutput() throws IOException {
        try {
            MidiOutput o = calc.getCtrlOutPort();
            if (o == null) {
                int oPort = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
                if (oPort == lastMidiOut) return null;
                o = calc.openCtrlOutPort(oPort, cMidiListener);
            }
            return o;
        } catch (Exception ex) {
            lastMidiOut = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
            if (ex.toString().indexOf("Channel not configured") == -1) throw ex;
            String m = ex.toString();
            try {
                if (MidiSupport.getPortType(cMidiInDevice) == 5) m = "The selected MIDI interface does not provide an output";
            } catch (Exception ex2) {}
            showAlertMessage("alertDialog_" + m);
            return null;
        }
    }

    protected void setPromptIndex(int index) {
        promptIndex = index;
    }

    void setPreviousMode(int mode) {
        previousMode = mode;
    }

    protected int[] getVolIds() {
        return volIds;
    }

    protected void setPressed(int mask, boolean pressed, int osf) {
        boolean firstPress = pressedMask == 0 && pressed;
        int what = 2048;
        if (pressed) {
            pressedMask = mask | pressedMask;
            if (firstPress) {
                // the first press is reported after a delay, with the osf index if one is given
                Message message = Message.obtain();
                message.what = osf != -1 ? 2049 : what;
                if (osf != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("osf", osf);
                    message.setData(bundle);
                }
                handler.sendMessageDelayed(message, osf != -1 ? 10L : 750L);
            }
        } else {
            pressedMask = ~mask & pressedMask;
            if (osf != -1) {
                return;
            }
            if (pressedMask == 0) {
                handler.removeMessages(2048);
            }
        }
    }

    void dismissDialogs() {
        try {progressDialog.dismiss();} catch (Exception ex) {}
        try {alertDialog.dismiss();} catch (Exception ex) {}
        if (ObjectTunnel.isFree) {
            try {freeDialog.dismiss();} catch (Exception ex) {}
            try {aboutDialog.dismiss();} catch (Exception ex) {}
        }
    }

    protected void setButtonStyle(int id, int style, int state) {
        setButtonStyle(id, style, state, null);
    }

    protected void chooseConnection(int mode) {
        try {
            CcChooser chooser = CcChooser.getInstance(getApplicationContext(), new CcChooser.CcChooserListener() {
                @Override
                public void applyConnection(int subC, int cat, int i, int o, int lch) {
                    DeviceUtils.logIfVerbose(1, "cs cc chosen, i: " + i + " o:" + o + " " + cat + " " + lch);
                    try {
                        if (prefsEditor == null) prefsEditor = prefs.edit();
                        connectivity = subC;
                        connectionFlags = subC;
                        prefsEditor.putInt("lastConnectivity", subC);
                        if (cat == -2) {
                            prefsEditor.putString("C_MIDI_in", "3");
                            prefsEditor.putString("C_MIDI_out", "3");
                        }
                        prefsEditor.commit();
                        if (cat == -2) return;
                    } catch (Exception ex1) {}
                    int portType = -1;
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
                        Activity current = ObjectTunnel.currentActivity;
                        if (current != null && current instanceof MIDISubActivity) {
                            ((MIDISubActivity) current).openPorts();
                        }
                    }
                    ObjectTunnel.inputsVerified = false;
                    ObjectTunnel.outputsVerified = false;
                    try {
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
                        calc.closePortGroup(1);
                    } else {
                        try {
                            int direction = MidiSupport.getPortDirection(i);
                            int outPort = direction < 0 || direction > 0 ? i : i - 1;
                            int inPort = direction >= 0 && direction > 0 ? i + 1 : i;
                            calc.changePorts(-1, -1, outPort, inPort, cMidiListener);
                        } catch (Exception ex) {}
                    }
                }

                @Override
                public void reset() {}
            });
            if (calc == null) {
                bindMidiService();
            }
            chooser.showConnectivityOptions(ObjectTunnel.currentActivity != null ? ObjectTunnel.currentActivity : appContext, 1, mode,
                    new int[] {Integer.valueOf(prefs.getString("MIDI_in", "2")), Integer.valueOf(prefs.getString("C_MIDI_in", "3"))},
                    new int[] {Integer.valueOf(prefs.getString("MIDI_out", "2")), Integer.valueOf(prefs.getString("C_MIDI_out", "3"))},
                    connectCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // text holds 7-character cells, one per strip; index < 0 updates all 8 cells of the row
    void setTrackLabels(int row, String text, int index) {
        String[] labels;
        switch (row) {
            case 0:
                labels = nameLabels;
                break;
            case 1:
                labels = valueLabels;
                break;
            case 2:
                labels = modeLabels;
                break;
            case 3:
                labels = infoLabels;
                break;
            case 4:
                labels = pageLabels[0];
                break;
            case 5:
                labels = pageLabels[1];
                break;
            default:
                return;
        }
        if (index < 0) {
            for (int cell = 0; cell < 8; cell++) {
                try {
                    int start = cell * 7;
                    labels[cell] = text.substring(start, start + 7).trim();
                } catch (Exception e) {
                    labels[cell] = "";
                }
            }
        } else {
            try {
                int start = index * 7;
                labels[index] = text.substring(start, start + 7).trim();
            } catch (Exception e) {
                labels[index] = "";
            }
        }
    }

    protected void pulseButton(int id, boolean releaseAlt) {
        try {
            proxy.sendControl(id, 16, 1);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
            proxy.sendControl(id, 16, 0);
            if (releaseAlt) {
                altLatched = false;
                if (this instanceof TabletView) {
                    ((TitledButton) findViewById(ViewIds.csf_tdaw_alt)).setIndicator(0, -1);
                }
            }
        } catch (Exception e) {}
    }

    protected String getFunctionName(int id) {
        if (id >= 0 && id < KeyFunctions.FIXED_COUNT) {
            return keyFunctions.getNames()[id];
        }
        int i = 0;
        while (true) {
            int[] ids = KeyFunctions.IDS;
            if (i >= ids.length) {
                return "";
            }
            if (id == ids[i]) {
                break;
            }
            i++;
        }
        return keyFunctions.getNames()[i];
    }
}
