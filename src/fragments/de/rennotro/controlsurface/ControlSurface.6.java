/*
 * Declares the state shared by the control surface and its subclasses. This includes lifecycle and
 * restart flags, the MIDI service and listener, port numbers, connectivity bookkeeping, a wake
 * lock, preferences with their editor, display and navigation widgets, and label arrays. No
 * methods act on these fields here; subclasses assign and read them directly. The initialisers
 * below set the state seen before any of that code runs.
 */
package de.rennotro.controlsurface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.StateListener;

import java.io.File;
import java.util.Date;

/**
 * Main activity of the control surface. Holds the shared state and preferences used by the views.
 */
public class ControlSurface extends MIDIActivity implements ChannelListener, StateListener, Logger, SurfaceCallback, SharedPreferences.OnSharedPreferenceChangeListener {

	protected int introFlags;
	protected boolean paused;
	protected boolean editMode;
	protected boolean dawConnected;
	protected boolean hidden;
	protected int hitIndex;
	protected boolean initialized;
	protected boolean justResumed;
	protected int cMidiInPort;
	protected boolean keepSession;
	protected int cMidiOutPort;
	protected long lastConnectivityTime;
	protected boolean pendingRestart;
	protected PowerManager.WakeLock wakeLock;
	protected boolean quitRequested;
	protected long lastSendTime;
	protected MIDIService midiService;
	protected boolean restarting;
	protected ChannelListener midiListener;
	protected boolean transportLocked;
	protected long lastBackPressMillis;
	protected boolean visible;
	protected Display display;
	protected boolean firstRun;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Resources appResources;
	protected Context appContext;
	protected Handler uiHandler;
	protected NavCross navCross;
	protected MultitouchComponent multitouchComponent;
	protected AlertDialog activeDialog;
	/**
	 * Private, so subclasses cannot reach the receiver; only code in this class can use it.
	 */
	private ConnectivityReceiver connectivityReceiver;
	protected int midiInPort2;
	protected int midiOutPort;
	protected int cMidiInDevice;
	protected MidiPortManager connectCallback;
	protected int auxSession;
	protected boolean orientationChanged;
	protected int currentPage;
	protected int currentVersion;
	protected int connectivityFlags;
	protected boolean destroying;
	protected boolean sessionOpen;
	protected boolean touchActive;
	protected boolean firstRun2;
	protected boolean active;
	protected boolean waitingForPort;
	protected int encoderClickAction;
	protected boolean enabled;
	protected boolean zoomed;
	/**
	 * autoConnect is the only flag here that starts true; every other boolean starts false.
	 */
	protected boolean autoConnect = true;
	/**
	 * statusCode starts at 202, sequencerMode at 14, defaultTrack at 13 and scale at 1.0 until
	 * assigned.
	 */
	protected int statusCode = 202;
	protected int sequencerMode = 14;
	protected int defaultTrack = 13;
	protected float scale = 1.0F;
	/**
	 * Eight empty names, one non-null slot each.
	 */
	String[] channelNames = {"", "", "", "", "", "", "", ""};
	/**
	 * Each of the eight display entries starts as six spaces, so every slot begins with the same
	 * fixed width.
	 */
	String[] channelDisplays = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};
	protected int[] colors;
	/**
	 * Package-private unlike the protected fields, so subclasses outside this package cannot see
	 * it.
	 */
	int lastState;

}
