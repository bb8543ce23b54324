/*
 * Declares the activity's MIDI, connection and dialog state together with an inner receiver that
 * sends incoming data straight back out through sendRawBytes. Subclasses read and update these
 * fields directly, and the initialisers below fix the state before any setup runs.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import java.io.IOException;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * autoStart and autoConnect start true; the remaining flags start false.
	 */
	protected boolean autoStart = true;
	protected boolean autoConnect = true;
	/**
	 * sequencerMode starts at 14 and cMidiMode at -1 until assigned.
	 */
	protected int sequencerMode = 14;

	protected int cMidiMode = -1;

	protected DawcDevice controller;

	private ConnectionWizard connectPicker;
	protected MidiPortManager connectCallback;
	protected de.rennotro.nmj.v midiListener;
	protected MIDIService midiService;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Context appContext;
	protected Handler uiHandler;

	protected int connectivityFlags;
	protected int curPortFlags;
	protected int connectivity;
	protected boolean firstRun;
	protected boolean firstRun2;
	protected boolean awaitingServer;
	protected boolean configured;
	protected long lastConnectivityTime;
	protected boolean online;
	protected boolean busy2;
	protected boolean enabled;
	protected boolean active;
	protected boolean destroying;
	protected boolean delayedSent;
	protected boolean inMapping;

	protected boolean mixerReady;

	protected int midiInPort2;
	protected int midiOutPort;
	protected int cMidiOutPort;
	protected int cMidiInDevice;
	protected int auxSession;

	protected Dialog currentDialog;

	protected AlertDialog alertDialog;

	protected MultitouchComponent multitouch;
	
	/**
	 * Eight empty strings each, so every slot is non-null from the start.
	 */
	String[] bottomLabels = new String[] {"", "", "", "", "", "", "", ""};
	String[] hostSlotsD = new String[] {"", "", "", "", "", "", "", ""};
	/**
	 * Each of the eight display slots starts as six spaces instead of an empty string, giving
	 * every slot the same fixed width.
	 */
	String[] displayLabels = new String[] {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

	protected boolean visible;

	/**
	 * Only the data array reaches sendRawBytes; the dev, stamp and ts arguments are dropped.
	 */
	class DataReceiver implements de.rennotro.nmj.x 
	{
		@Override
		public void a(int dev, int stamp, final byte[] data, long ts) 
		{
			sendRawBytes(data);
		}
	}

}
