/*
 * Declares the fields of the control-surface activity in the form that listens for surface events,
 * MIDI state changes and preference changes. The fields hold connection and display flags, the
 * MIDI service and its listener, the DAW profile and device, preferences, dialogs, the multitouch
 * view and per-strip value arrays. No methods are declared, so every field except bottomLabels
 * starts at its Java default.
 */
package de.rennotro.controlsurface;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import app.device.DawcDevice;
import app.device.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSurface extends MIDIActivity implements ChannelListener, MidiStateListener, Logger, SurfaceListener, SharedPreferences.OnSharedPreferenceChangeListener {

    protected boolean bypassed;
    protected boolean joined;
    protected boolean active;
    protected Document layoutDocument;
    protected boolean busy;
    protected boolean hidden;
    protected boolean awaitingServer;
    protected boolean dawConnected;
    protected boolean dawInitPending;
    protected boolean inverted;
    /**
     * Null until assigned, so code using the service has to check it first.
     */
    protected MIDIService midiService;
    protected ChannelListener midiListener;
    protected DawProfile buttonLayout;
    protected DawcDevice controller;
    protected SharedPreferences prefs;
    /**
     * Null at first; it has to be obtained from prefs before any put or commit.
     */
    protected SharedPreferences.Editor prefsEditor;
    protected Context appContext;
    protected Handler uiHandler;
    protected ProgressDialog progressDialog;
    protected MultitouchComponent multitouch;
    protected AlertDialog alertDialog;
    protected int fillColor;
    protected AlertDialog demoAlert;
    private SurfaceDelegate delegate;
    protected int cMidiInDevice;
    protected boolean selected;
    protected boolean calibrating;
    protected boolean paused;
    protected boolean connected;
    protected boolean delayedSent;
    /**
     * colors, faderValues and gridValues all start null, so they must be created before they are
     * indexed.
     */
    protected int[] colors;
    /**
     * Eight empty labels, so any index from 0 to 7 reads as "" before real labels are set.
     */
    String bottomLabels[] = new String[]{"", "", "", "", "", "", "", ""};
    protected int[] faderValues;
    protected int[][] gridValues;




}
