package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SystemListener;
import lib.daw.remote.RemoteListener;
import lib.daw.remote.RemoteSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSurface extends MIDIActivity
    implements ChannelListener, SystemListener, RemoteListener, ControlListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Updates stored preferences and network MIDI channels written by older app versions.
    private void migrateSettings(int old_version, int new_version) {
        try {
            MidiSupport.init(getApplication());

            if(old_version < 135) {
                int nmj_persistent = Math.min(12, MidiSupport.getChannelCount()+2);

                MidiSupport.setChannelCount(nmj_persistent);

                MidiSupport.setChannelMode(10, 4);
                MidiSupport.setChannelName(10, "ADB 1 - "+android.os.Build.MODEL);
                MidiSupport.setChannelAddress(10, "0.0.0.0");
                MidiSupport.setChannelPort(10, 10000);

                MidiSupport.setChannelMode(11, 4);
                MidiSupport.setChannelName(11, "ADB 2 - "+android.os.Build.MODEL);
                MidiSupport.setChannelAddress(11, "0.0.0.0");
                MidiSupport.setChannelPort(11, 10001);

                // Ports or sessions that pointed past 9 now collide with the new ADB channels, so
                // they fall back to fixed low indices.
                if(midiInPort2 > 9) {midiInPort2 = midiOutPort = 2;}
                if(auxSession > 9) {auxSession = cMidiInDevice = 3;}
            }

            if(old_version < 140 && android.os.Build.VERSION.SDK_INT >= 12
                 && android.os.Build.VERSION.SDK_INT < 23)
                    MidiSupport.setFlags(-1, 43);

            if(old_version < 151) {
                int nmj_persistent = MidiSupport.getChannelCount();
                int pdev = nmj_persistent;


                // With 12 or fewer channels the two WebSocket channels simply append at 12 and 13;
                // above 12 the existing tail is moved instead.
                if(nmj_persistent <= 12) {MidiSupport.setChannelCount(14);}
                else {
                    MidiSupport.setChannelCount(nmj_persistent+2);
                    // shift the channels above 11 up by two to make room for the two WebSocket channels
                    for(int i = nmj_persistent-1; i > 11; i--)
                        MidiSupport.copyChannel(i, i+2);
                    // Saved port and session indices that pointed into the shifted range must
                    // follow their channels by the same offset of two.
                    if(midiInPort2 >= 12) {midiInPort2 += 2; midiOutPort += 2;}
                    if(auxSession >= 12) {auxSession += 2; cMidiInDevice += 2;}
                }

                MidiSupport.setChannelMode(12, 6);
                MidiSupport.setChannelMode(13, 6);
                // Slots 12 and 13 still hold the old channels' names, addresses and ports after
                // the shift, so they are cleared before reuse.
                if(pdev > 12) {
                    MidiSupport.setChannelName(12, null); MidiSupport.setChannelAddress(12, null); MidiSupport.setChannelPort(12, 0);
                    MidiSupport.setChannelName(13, null); MidiSupport.setChannelPort(13, 0); MidiSupport.setChannelAddress(13, null);
                }

                String  host0 = DeviceUtils.getLocalAddress(-1, false);
                String name = "tdaw (and_"+host0.substring(host0.lastIndexOf(".")+1)+") ";
                if(host0.equals("10.0.2.15")) name = (Build.MODEL.equalsIgnoreCase("GT-I9300")) ? "tdaw (BlueStacks) ":"tdaw (Emulator) ";
                MidiSupport.setChannelName(12, name+"WS 1");
                MidiSupport.setChannelName(13, name+"WS 2");
            }

            // Uses the non-short-circuit &, so both comparisons always run; the result is the same
            // as && here.
            if((old_version < 155) & (new_version >= 155)) {
                DeviceUtils.log(1, "Updating MIDI config for v."+new_version);
                if(android.os.Build.VERSION.SDK_INT >= 23
                     && (MidiSupport.getFlags(-1) & 0x20) != 0)
                        MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)&~0x20);

                prefsEditor.putBoolean("nmjFlags6", true);
                int system_mode = 0;
                // Bit 0x10000 in a port or session value marks a non-channel source; only real
                // channel indices are looked up.
                if((midiInPort2&0x10000) == 0) {
                    system_mode = (MidiSupport.getChannelMode(midiInPort2) == 2) ?
                                    1:0;
                    system_mode |= (MidiSupport.getChannelMode(midiInPort2) == 6) ?
                                    2:0;
                    system_mode |= (MidiSupport.getChannelMode(midiInPort2) == 3) ?
                                    4:0;
                }
                if((auxSession&0x10000) == 0) {
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 2) ?
                                    1:0;
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 6) ?
                                    2:0;
                    system_mode |= (MidiSupport.getChannelMode(auxSession) == 3) ?
                                    4:0;
                }
                // Each set bit i of system_mode adds "i|" to the list; e.g. modes 2 and 6 give
                // system_mode 3 and the string "0|1|".
                if(system_mode > 0) {
                    String def = "";
                    int i = 0;
                    while(i < 3) {
                        if((system_mode&(1 << i)) != 0) def += String.valueOf(i)+"|";
                        i++;
                    }
                    prefsEditor.putString("opt_tp", def);
                    prefsEditor.commit();
                }
                if(prefs.contains("calibratedFaderZero")) {
                    // The single calibration value becomes per-sequencer, keyed by the current
                    // sequencerMode, and the old key is dropped.
                    prefsEditor.putFloat("calibratedFaderZero_"+String.valueOf(sequencerMode), prefs.getFloat("calibratedFaderZero", -1f));
                    prefsEditor.remove("calibratedFaderZero");
                    prefsEditor.commit();
                }
                if((introFlags&0x10) == 0 && prefs.contains("trad_colors")) {
                    prefsEditor.remove("trad_colors");
                    prefsEditor.commit();
                }
            }

            // Each later block tests both the stored and the new version, so it runs once, only
            // when an upgrade crosses that boundary.
            if(old_version <= 181 && new_version >= 182) {
                if(android.os.Build.VERSION.SDK_INT >= 23
                     && (MidiSupport.getFlags(-1)&0x40) == 0)
                        MidiSupport.setFlags(-1, MidiSupport.getFlags(-1)|0x40);
            }

            if(old_version <= 183 && new_version >= 184) {
                if(Integer.valueOf(prefs.getString("xy_sensor2", "0")) == 7) {
                    prefsEditor.remove("xy_sensor2");
                    prefsEditor.commit();
                }
            }

            if(old_version <= 186 && new_version >= 190) {
                // Sequencer list positions from 16 upward move by one, keeping stored selections
                // on the same entry after the list grew.
                int pos = Integer.valueOf(prefs.getString("sequencer", "14"));
                if(pos >= 16) {
                    prefsEditor.putString("sequencer", String.valueOf(pos+1));
                    prefsEditor.commit();
                }
                // A missing profile file only makes renameTo return false; the inner catch keeps
                // any failure from skipping later migrations.
                try {
                    File dpath = new File(getExternalFilesDir(null), "daw_profiles");
                    new File(dpath, "Sonar.xml").renameTo(new File(dpath, "Cakewalk.xml"));
                } catch(Exception ee) {ee.printStackTrace();}
            }

            if(old_version <= 200 && new_version >= 205) {
                int pos = Integer.valueOf(prefs.getString("lp_numpads", "1"));
                // The stored pad count is raised by two, so a default of "1" becomes "3".
                prefsEditor.putString("lp_numpads", String.valueOf(pos+2));

                if(this instanceof TabletView &&
                     Integer.valueOf(prefs.getString("startscreen", "0")) > 3)
                        prefsEditor.putString("startscreen", "0");

                prefsEditor.commit();
            }
            
            if(old_version <= 205 && new_version >= 206) {
                if(this instanceof TabletView &&
                     Integer.valueOf(prefs.getString("startscreen", "0")) > 3)
                        prefsEditor.putString("startscreen", "0");

                prefsEditor.commit();
            }            
        } catch(Exception e) {}
    }

    // Maps the transport button ids to their command codes.
    private int mapTransportKey(int id) {
        if (id == ViewIds.csf_rew) return 500;
        if (id == ViewIds.csf_ffwd) return 501;
        if (id == ViewIds.csf_stop) return 502;
        if (id == ViewIds.csf_play) return 503;
        if (id == ViewIds.csf_rec) return 504;
        return -1;
    }

    protected Context                                     appContext;
    protected MIDIService                                 midiService;
    protected MultitouchComponent                         multitouch;
    protected Handler                                     uiHandler;
    protected SharedPreferences                           prefs;
    protected SharedPreferences.Editor                    prefsEditor;

    protected AlertDialog                                 alertDialog;
    protected int[]                                       colors;
    protected int[][]                                     gridValues;
    protected int                                         auxSession;

    protected long                                        lastLoadTime;

    protected int                                         introFlags;
    protected int                                         hitIndex;
    protected int                                         pendingAction;
    protected int                                         midiInPort2, midiOutPort, cMidiInDevice;
    protected int                                         connectivityFlags;
    protected int                                         sequencerMode = 14;
    protected String                                      lastLabel = "";
    protected String[][]                                  labelGrid;
    int                                                   stateCode;
    private NodeList                                      cmdNodes;

    protected boolean                                     online, dawConnected, joined, hidden, visible, autoStart = true;

    protected boolean                                     active, enabled, armed, busy2, pendingRefresh, awaitingServer;
    protected Document                                    layoutDocument;


    protected boolean                                     altPressed, bigTimeEnabled, inverted, bigTimeShown,
                                                          bypassed, calibrating, destroying, dawInitPending, menuVisible, inMapping;
                                                          
    protected CharBuffer                                  charBufferA, charBufferB;

    protected int[] faderValues;

    String[]                                              bottomLabels = {"", "", "", "", "", "", "", ""};

    private byte[][] midiMaps;

    protected DawProfile daw;
    protected RemoteSession remoteSession;
    
    private Document loadExtenderMap(int type) throws IOException, ParserConfigurationException, SAXException {
        // Returns null when the extender map was the last one loaded, so repeated calls do not
        // reparse it.
        if(lastLabel.equalsIgnoreCase("mcu_extender.xml")) return null;
        InputStream is;

        is = getResources().getAssets().open("midi_maps/"+"MCU_Extender.xml");

        DeviceUtils.log(1, "Loading Extender map "+is.available());
        // The whole asset is read into a buffer sized from available(); this relies on an asset
        // stream reporting its full length.
        byte[] mapBytes = new byte[is.available()];
        while(is.read(mapBytes) != -1); is.close();

        lastLabel = "MCU_Extender.xml";
        layoutDocument = XmlUtils.parseBytes(mapBytes);
        connected = true;
        // Both 56-character buffers are allocated together on the first load and reused
        // afterwards.
        if(charBufferA == null) {
            charBufferA = CharBuffer.allocate(56);
            charBufferB = CharBuffer.allocate(56);
        }
        return layoutDocument;
    }
    protected byte[][] loadMidiMaps() {
        // Always returns five slots; entries stay null when the map has fewer than five commands
        // or loading fails.
        byte[][] maps = new byte[5][];
        try {
            String mapfile = prefs.getString("midi_map", "default.xml");

            NodeList cmdNodes = getNodes(mapfile, "wear/cmd");
            // Falls back to building a wear map when the file has no wear/cmd entries.
            if(cmdNodes == null || cmdNodes.getLength() == 0) cmdNodes = buildWearMap(mapfile);
            for(int i = 0; i < Math.min(5, cmdNodes.getLength()); i++) {
                maps[i] = XmlUtils.getBytesAttribute((Element)cmdNodes.item(i), "midi");
            }
        } catch (Exception e) {}

        return maps;
    }
    
    protected boolean loadUserKeys() {
        try {
            int i = 0;
            String config = prefs.getString("userkeys_cs_"+daw.getDisplayName(), null);
            // A saved list is stored comma-separated per DAW display name; values above
            // DawProfile.indexLimit are control ids that get turned into indices.
            if(config != null) {
                String[] sconf = config.split(",");
                for(i = 0; i < gridValues[1].length; i++) {
                    gridValues[1][i] = Integer.parseInt(sconf[i]);
                    gridValues[1][i] = (gridValues[1][i] > DawProfile.indexLimit) ?
                                                DawProfile.indexOfControlId(gridValues[1][i]) :
                                                gridValues[1][i];
                    // Ids with no index fall back to the default key for that slot, i + 10.
                    if(gridValues[1][i] == Integer.MAX_VALUE) gridValues[1][i] = (i+10);
                }
                return true;
            }
            // Without a saved list every user key slot gets the default i + 10 and false is
            // returned.
            for(i = 0; i < gridValues[1].length; i++)
                gridValues[1][i] = (i+10);
        } catch(Exception e) {e.printStackTrace();}
        return false;
    }

    protected void runPendingAction() {
        // Zero or negative means nothing is pending; the action is cleared to -1 after one attempt
        // even if it throws.
        if(pendingAction <= 0) return;
        try {
            switch(pendingAction) {
                case 1:openKeyboard(); break;
                case 2:openXyPad();break;
                case 3:openBigTime(); break;
                case 4:if(!(this instanceof TabletView)) {canReconnect();} else openWorkshop(); break;
                case 5:if(!(this instanceof TabletView)) supportsMidi(); break;
                case 6:if(!(this instanceof TabletView)) openWorkshop(); break;
            }
        } catch (Exception e) {}
        pendingAction = -1;
        if(pendingRefresh) {
            // The connection dialog is delayed so it appears after the activity opened by the
            // pending action.
            postUiDelayed(new Runnable(){
                @Override
                public void run() {
                    try {
                        showConnectionDialog(connectivityFlags);
                    } catch (Exception ee) {}
                }
            }, 1500);
            pendingRefresh = false;
        }
    }
    boolean switchActivity() {
        if (this instanceof ChannelStrip) {
            startActivity(new Intent(this, ChannelStrip.class));
        } else {
            startActivity(new Intent(this, TabletView.class));
        }
        return true;
    }
    boolean isRunning() {return inMapping;}

    protected boolean openSettings() {
        Activity a = ObjectTunnel.topActivity;
        return launchSettings((a != null) ? a:this);
    }

    protected boolean openKeyboard() {
        // Tablet view sharing its MIDI port with the extender blocks keyboard input, which would
        // otherwise send into the DAW's remote port.
        if (this instanceof TabletView && connected) {
            showDialog("warningDialog_" + "MIDI port in use by MCU Extender.\n"
                    + "No other controller should send MIDI to a port used for remote control by the DAW");
            return true;
        }

        Bundle extras = new Bundle();
        extras.putInt("ACTIVITY_ID", ViewIds.keyboardItem);
        Intent kIntent = new Intent(this, KeyboardActivity.class);
        kIntent.putExtras(extras);
        hideSystemBars(kIntent);
        startActivityForResult(kIntent, 153);
        return true;
    }

    protected boolean openBigTime() {
        // Remote updates are set to mode 0 while another activity is in front; a missing session
        // is ignored.
        try {remoteSession.setUpdateMode(0);} catch (Exception oSME) {}
        Bundle b = new Bundle();
        b.putInt("ACTIVITY_ID", ViewIds.bigtimeItem);
        Intent bIntent = new Intent(this, BigTime.class);
        bIntent.putExtras(b);
        startActivityForResult(bIntent, 153);
        return true;
    }

    protected boolean openWorkshop() {
        try {remoteSession.setUpdateMode(0);} catch (Exception oSME) {}
        Bundle extras = new Bundle();
        Intent sIntent = new Intent(this, WorkshopActivity.class);
        sIntent.putExtras(extras);
        startActivityForResult(sIntent, 153);
        return true;
    }

    protected boolean openXyPad() {
        if (this instanceof TabletView && connected) {
            showDialog("warningDialog_" + "MIDI port in use by MCU Extender.\n"
                        + "No other controller should send MIDI to a port used for remote control by the DAW");
            return true;
        }
        int layout = Integer.valueOf(prefs.getString("kb_xylayout", "1"));
        Bundle extras = new Bundle();
        extras.putInt("ACTIVITY_ID", ViewIds.padItem);
        extras.putInt("XYLAYOUT", layout);
        Intent pIntent = new Intent(this, XYPadActivity.class);
        pIntent.putExtras(extras);
        hideSystemBars(pIntent);
        startActivityForResult(pIntent, 153);
        return true;
    }
    
    protected void showCalibrationDialog() {
        postUiDelayed(new Runnable(){
            @Override
            public void run() {
                try {
                    calibrating = true;
                    // Falls back to the titled alt button when the layout has no ImageButton with
                    // that id.
                    try {((ImageButton)findViewById(ViewIds.alt)).setBackgroundColor(colors[9]);}
                    catch(Exception ee) {((TitledButton) findViewById(ViewIds.csf_tdaw_alt)).setStyle(2, 0);}
                    showDialog("calibrationDialog_");
                } catch(Exception ee) {}
            }
        }, 1500);
    }

    protected void applyPreferences() {
        try {
            if(midiService == null) return;
            // Relay changes are applied only when the stored setting differs from the current
            // state.
            if(joined != prefs.getBoolean("midi_relay", false)) {
                boolean join = prefs.getBoolean("midi_relay", false);
                if (ObjectTunnel.isFree) {
                    // With feature bit 0x40 in the free variant, the relay setting is reset to off
                    // instead of being honoured.
                    if ((ObjectTunnel.featureFlags & 0x40) != 0) {
                        if (join) try {
                            prefsEditor.putBoolean("midi_relay", false);
                            prefsEditor.commit();
                        } catch (Exception e) {
                        }
                    } else if (join && !uiHandler.hasMessages(8452)) {
                        Message m = Message.obtain();
                        m.what = 8452;
                        uiHandler.sendMessageDelayed(m, 300000);
                    }
                }
                midiService.setRelayEnabled(prefs.getBoolean("midi_relay", false));
                joined = prefs.getBoolean("midi_relay", false);
            }
            // The wear setup is redone when the selected index changes or the wtp_ssc flag
            // requests it; that flag is then cleared.
            if (hitIndex != Integer.parseInt(prefs.getString("daw_wtp", "0"))
                    || prefs.getBoolean("wtp_ssc", false)) {
                if (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x1000) != 0) {applyRemoteFlags(-1, -1, -1);return;}
                hitIndex = Integer.parseInt(prefs.getString("daw_wtp", "0"));
                // Index 0 cancels notification 666; index 5 also reloads the MIDI maps before the
                // notification is shown.
                if (hitIndex == 0) {
                    NotificationManager mNotifyManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                    mNotifyManager.cancel(666);
                } else {if (hitIndex == 5) midiMaps = loadMidiMaps();
                    new WearNotifier().showWearNotification(this, hitIndex);
                }
                if (prefs.getBoolean("wtp_ssc", false)) {
                    prefsEditor.putBoolean("wtp_ssc", false);
                    prefsEditor.commit();
                }
            }
            applyRemoteFlags(-1, -1, -1);
            applyImmersiveMode();
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Clearing lastLoadTime and the cached documents forces the next load to parse again.
     */
    protected void resetState() {
        layoutDocument = null;
        lastLoadTime = 0;
        cmdNodes = null;
        if(bypassed) {
            bypassed = false;
            ObjectTunnel.captureBypassed = false;
            setCapturing(true);
        }
    }

    protected void refreshWearNotification() {
        try {
            // Wear notifications need API 18 or later and the Wear app; the free variant with
            // feature bit 0x1000 skips them.
            if(Build.VERSION.SDK_INT < 18
                    || !DeviceUtils.isPackageInstalled(appContext, "com.google.android.wearable.app")
                        || (ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x1000) != 0)) return;
            
            // Cached maps and layout are dropped so the notification is rebuilt from current data.
            midiMaps = null; layoutDocument = null;
            new WearNotifier().showWearNotification(this, hitIndex);
        } catch(Exception e) {e.printStackTrace();}
    }
   
    protected boolean connected, delayedSent;
}
