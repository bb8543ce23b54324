/*
 * Declares the state of the control-surface activity in the form that listens for sessions,
 * controls and preference changes. The fields hold MIDI port numbers, view and dialog references,
 * UI flags, preferences and the MIDI service. No methods are declared, and all fields except scale
 * and displayLabels start at Java defaults.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.nmj.MidiSupport;

public class ControlSurface extends MIDIActivity implements
		de.rennotro.nmj.ChannelListener, de.rennotro.nmj.SessionListener, Logger, ControlListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Four MIDI port numbers, all 0 until they are assigned.
	 */
	protected int midiInPort2, midiOutPort, cMidiInDevice, auxSession;
	protected MultitouchComponent multitouch;
	protected boolean armed, busy, destroying, inverted, hidden, visible, active, awaitZero, bankLock, fastLane;
	int surfaceMode;
	/**
	 * A neutral factor of 1.0 until a different scale is set.
	 */
	protected float scale = 1.0f;
	protected AlertDialog alertDialog, demoAlert;
	protected ProgressDialog progressDialog;
	protected Handler uiHandler;
	protected TextView statusText;
	/**
	 * Null until created; it has to exist before any grid value is read.
	 */
	protected int[][] gridValues;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected MIDIService midiService;
	protected Context appContext;
	protected boolean configured;
	protected DawProfile buttonLayout;
	protected int alertState;
	protected boolean keepSession;


	/**
	 * Eight labels of six spaces each, one blank label per channel strip.
	 */
	String[] displayLabels = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

}
