/*
 * Holds the state shared by the control-surface activity and its subclasses. This covers the
 * on-screen surface (navigation cross, multitouch area, skin), the MIDI service, port manager,
 * device and DAW control objects, connection and lifecycle flags, dialogs, preferences with their
 * editor, a parsed XML document, a wake lock and a handler. The only behaviour is getMode, which
 * reads mode. Subclasses read and write these fields directly, and nothing here synchronizes them.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base Activity of the control surface views.
 */
public class ControlSurface extends MIDIActivity implements MidiEventListener, MidiStateListener, Logger, ChannelListener, SharedPreferences.OnSharedPreferenceChangeListener  {

	// SURFACE AREA
	protected NavCross navCross;
	protected MultitouchComponent multitouch;
	protected Skin skin;

	/**
	 * Starts at 1.0, the identity factor, until something assigns another value.
	 */
	protected float scale = 1.0F;

	protected DawcDevice controller;
	protected MIDIService midiService;
	protected Daw controls;
	protected MidiPortManager midiPortManager;
	/**
	 * mode starts at 0, while midiInType and cMidiMode start at -1, so getMode returns 0 until
	 * mode is assigned.
	 */
	protected int mode = 0, midiInType = -1, cMidiMode = -1;
	protected int connectivityFlags;

	/**
	 * All of these flags start false, unlike local2 and enabled below, which start true.
	 */
	protected boolean configured, active, dialogShown, armed, autoStart, surfaceLoaded, connected, started;
	protected boolean local2 = true;
	protected boolean enabled = true;

	private long lastPollTime;

	protected Dialog dialog;
	protected AlertDialog ady;
	private CcChooser ccc;

	private byte[][] convertedMidiList;

	protected int bankIndex, faderIndex;
	protected int[] currentFKeys;

	protected Context ctx;
	protected Resources r;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor ed;

	protected Document doc;
	protected MmcSender mmcSender;

	/**
	 * Seventeen fixed display names in a package-private array, so code in the same package can
	 * read entries by position.
	 */
	String[] midiStrs = {"Cubase", "Live", "Logic", "ProTools", "Cakewalk", "FL Studio", "Reason", "Reaper", "StudioOne", "Samplitude", "SAWStudio", "Dig.Perf", "Acid/Vegas", "Traktion", "Cubase 7.5+", "Bitwig", "Mixbus"};
	/**
	 * Each of the four label arrays holds eight empty strings, so all eight slots are non-null
	 * from the start.
	 */
	String[] dawButMap = {"", "", "", "", "", "", "", ""};
	String[] dawAxMap = {"", "", "", "", "", "", "", ""};
	String[] dawButMap2 = {"", "", "", "", "", "", "", ""};
	String[] dawAxMap2 = {"", "", "", "", "", "", "", ""};
	protected String[][] dawAxMaps;
	protected int[][] dawAxXtra;

	protected PowerManager.WakeLock wakeLock;
	protected int powerMode;

	protected Handler handler;

	/**
	 * Reads the field directly with no side effects; the value is whatever was last assigned to
	 * mode, initially 0.
	 */
	public int getMode() {
		return mode;
	}



}
