/*
 * Declares the activity's connection, layout, paging and dialog state along with a large set of
 * callback and hook methods. Every hook here is empty or returns a fixed value: isBusy gives
 * false, canSend gives true and getTitleText gives null. The listener callbacks for connections,
 * text, values, messages, state, parameters, devices and drivers do nothing. Work triggered by
 * these callbacks therefore happens only in subclasses that override them, while this class keeps
 * the fields they share.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SessionListener;
import java.io.IOException;
import java.nio.CharBuffer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity that receives MIDI port and session callbacks, maps them to the state indicator and
 * alert dialogs, and handles swipe navigation. Most callbacks are empty hooks for subclasses to
 * override.
 */
public class ControlSurface extends MIDIActivity implements ChannelListener, SessionListener, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener {

	protected boolean armed;
	protected boolean dawInitPending;
	protected int alertState;
	protected Document layoutDocument;
	protected boolean largeScreen;
	private NodeList altNodeList;
	protected boolean paused;
	protected boolean hidden;
	protected boolean keepSession;
	protected long lastConnectivityTime;
	protected boolean online;
	protected boolean destroying;
	protected boolean busy;
	protected boolean mixerReady;
	protected DawProfile buttonLayout;
	protected boolean visible;
	protected boolean calibrating;
	protected boolean delayedSent;
	protected SharedPreferences prefs;
	protected int screenWidth;
	protected String dnsErrorMessage;
	protected SharedPreferences.Editor prefsEditor;
	protected int screenHeight;
	protected Context appContext;
	protected Handler uiHandler;
	protected MultitouchComponent touchComponent;
	protected AlertDialog alertDialog;
	protected int midiInPort2;
	private ConnectionWizard connectPicker;
	protected int midiOutPort;
	protected int cMidiInDevice;
	protected int auxSession;
	protected boolean inMapping;
	protected int currentPage;
	protected int previousPage;
	private NodeList cmdNodes;
	protected boolean cMidiEnabled;
	protected int connectivityFlags;
	int lastSession;
	protected boolean onlineWithMidi;
	protected boolean awaitingServer;
	int bank;
	protected boolean dialogShown;
	protected boolean enabled;
	protected boolean supportCM;
	protected boolean full;
	protected boolean firstRun;
	protected boolean configured;
	/**
	 * autoConnect and autoStart are the only flags here that start true; every other boolean
	 * starts false.
	 */
	protected boolean autoConnect = true;
	protected boolean autoStart = true;
	/**
	 * Starts at 202 until another layout id is assigned.
	 */
	protected int defaultLayoutId = 202;
	/**
	 * Both label arrays start with eight empty strings, so each slot is non-null before any text
	 * arrives.
	 */
	String[] labels = {"", "", "", "", "", "", "", ""};
	String[] altLabels = {"", "", "", "", "", "", "", ""};
	protected int[] entries;
	protected int[][] gridValues;

	/**
	 * Always false here, so any check on it proceeds as if idle unless a subclass overrides it.
	 */
	protected boolean isBusy() {
		return false;
	}

	protected void refreshControls() {}

	protected void updateLayout() {}

	protected void resetView() {}

	/**
	 * Port connection changes are ignored at this level; the port, connected and flags arguments
	 * are never read.
	 */
	@Override
	public void onConnectionChanged(int port, boolean connected, int flags) {}

	protected void setEntries(int index, int[] values, String[] names, int flags) {}

	/**
	 * The buffer is not read here, so its position is left exactly as it arrived.
	 */
	@Override
	public void onTextReceived(CharBuffer buffer) {}

	@Override
	public void onValuesReceived(int[] values) {}

	@Override
	public void onMessage(int id, int value, String text) {}

	/**
	 * Package-private and not an override, so only callers in this package reach it; the data is
	 * ignored.
	 */
	void onBytesReceived(byte[] data) {}

	@Override
	public void onStateChanged(int id, int value) {}

	@Override
	public void onStatusMessage(int id, int value, String text) {}

	/**
	 * Permits every trigger, including zero or negative values, because the argument is never
	 * read.
	 */
	protected boolean canSend(int trigger) {
		return true;
	}

	protected void onLayoutReady() {}

	@Override
	public void onIndexChanged(int index, int value) {}

	@Override
	public void onMidiEvent(int id, int value, int extra) {}

	protected void setPortEnabled(int port, boolean connect) {}

	@Override
	public void onControlEvent(int id, int offset, int num) {}

	@Override
	public void onParameterChanged(int id, int value) {}

	@Override
	public void onDeviceEvent(int id, int value) {}

	@Override
	public void onDriverEvent(int id, int value) {}

	protected void setLabelText(String text) {}

	protected void updateControl(int id, int value, int extra) {}

	protected void onRemoteValue(int id, int value) {}

	protected void onTouchValue(int id, int value) {}

	protected void onUserValue(int id, int value) {}

	protected void onWidgetRemoved(int id) {}

	/**
	 * Returns null here, so callers must cope with a missing title unless a subclass overrides
	 * this.
	 */
	protected String getTitleText() {
		return null;
	}

}
