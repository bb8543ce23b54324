/*
 * Declares the activity's shared state and three routines that reset or refresh it.
 * showCalibrationDialog waits 1500 ms through postUiDelayed, sets the calibrating flag, highlights
 * the alt button and opens the calibration dialog. resetState drops the cached layout document and
 * command node list, and re-enables capturing when capture was bypassed. refreshWearNotification
 * returns early on old platforms, without the wear companion app, or when the feature bit excludes
 * it. Otherwise it clears midiMaps and layoutDocument before building a notification for the
 * current hitIndex.
 */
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

    protected Context                                     appContext;
    protected MIDIService                                 midiService;
    protected MultitouchComponent                         multitouch;
    protected Handler                                     uiHandler;
    protected SharedPreferences                           prefs;
    protected SharedPreferences.Editor                    prefsEditor;

    protected AlertDialog                                 alertDialog;
    protected int[][]                                     gridValues;
    protected int                                         auxSession;

    protected int                                         introFlags;
    protected int                                         hitIndex;
    protected int                                         midiInPort2, midiOutPort, cMidiInDevice;
    /**
     * Defaults to 14 before preferences or other code assign it.
     */
    protected int                                         sequencerMode = 14;
    /**
     * Empty rather than null, so it can be compared before any label is set.
     */
    protected String                                      lastLabel = "";
    protected String[][]                                  labelGrid;
    int                                                   stateCode;
    private NodeList                                      cmdNodes;

    protected boolean                                     online, dawConnected, joined, hidden, visible, autoStart = true;

    protected boolean                                     active, enabled, armed, busy2, pendingRefresh, awaitingServer;
    /**
     * Cleared by both resetState and refreshWearNotification.
     */
    protected Document                                    layoutDocument;

    protected boolean                                     altPressed, bigTimeEnabled, inverted, bigTimeShown,
                                                          bypassed, calibrating, destroying, dawInitPending, menuVisible, inMapping;
                                                          
    protected int[] faderValues;

    /**
     * Eight empty strings, one per bottom label slot.
     */
    String[]                                              bottomLabels = {"", "", "", "", "", "", "", ""};

    /**
     * Set to null by refreshWearNotification before each rebuild.
     */
    private byte[][] midiMaps;

    protected DawProfile daw;
    

    /**
     * calibrating is set inside the runnable, so it stays false for the 1500 ms before the
     * runnable runs.
     */
    protected void showCalibrationDialog() {
        postUiDelayed(new Runnable(){
            @Override
            public void run() {
                try {
                    // The flag is set before any view lookup, so it stays true even if both button
                    // lookups or showDialog throw, because the outer catch swallows the error
                    // without undoing it.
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

    /**
     * Clearing lastLoadTime and the cached documents forces the next load to parse again.
     */
    protected void resetState() {
        layoutDocument = null;
        lastLoadTime = 0;
        cmdNodes = null;
        // Only a bypassed capture is restored. The local and shared bypass flags are cleared
        // first, then capturing is switched back on; when bypassed is false, capture is left
        // untouched.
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
            // hitIndex is read at call time, so the notification uses the index current when this
            // line runs.
            new WearNotifier().showWearNotification(this, hitIndex);
        } catch(Exception e) {e.printStackTrace();}
    }
   
    /**
     * Both flags start false.
     */
    protected boolean connected, delayedSent;
}
