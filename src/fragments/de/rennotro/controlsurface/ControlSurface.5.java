/*
 * Declares the activity's MIDI, display and connection state, an inner receiver that echoes
 * incoming data, and two helpers. DataReceiver passes each message's extra bytes to sendRawBytes.
 * resetDocument drops the cached layout document and its load time. readTrackColors builds a
 * three-entry colour array from preferences, preferring per-layout keys, then older keys, then
 * fixed defaults.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;
import java.net.BindException;

import org.w3c.dom.Document;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.StateListener, Logger, SurfaceListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected long lastLoadTime;
	protected Document document;
	protected int connectivity;
	protected boolean calibrating;
	protected View rootView;
	protected boolean firstRun;
	protected boolean online;
	protected boolean paused;
	protected MIDIService midiService;
	protected de.rennotro.nmj.ChannelListener midiListener;
	protected ServiceConnection serviceConnection;
	protected DawcDevice controller;
	protected Display display;
	protected MidiOutput cOutput;
	protected MidiInput audioListener;
	protected boolean destroying;
	protected DataReceiver cInputListener;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Context appContext;
	protected MultitouchComponent multitouch;
	protected AlertDialog alertDialog;
	protected int midiInPort2;
	protected int midiOutPort;

	// controller support
	protected int cMidiInDevice;
	protected int cMidiOutPort;

	protected int curPortFlags;
	protected boolean syncState;
	protected boolean busy;
	protected boolean midiOutEnabled;
	protected boolean cMidiEnabled;
	protected int connectivityFlags;
	protected boolean active;
	protected boolean awaitingServer;
	int labelIdx;
	protected boolean bigTimeEnabled;
	protected boolean micSupported;
	/**
	 * mode starts at -1, channelIndex at 3 and sequencerMode at 14 until assigned.
	 */
	protected int mode = -1;
	protected int channelIndex = 3;
	protected int sequencerMode = 14;

	/**
	 * The first four arrays start with eight empty strings. displayLabels uses six spaces per
	 * slot, so its entries have a fixed width from the start.
	 */
	String[] hostSlotsA = new String[]{"", "", "", "", "", "", "", ""},
			bottomLabels = new String[]{"", "", "", "", "", "", "", ""},
			auxLabels = new String[]{"", "", "", "", "", "", "", ""},
			hostSlotsD = new String[]{"", "", "", "", "", "", "", ""},
			displayLabels = new String[]{"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

	protected String[][] labelGrid;
	protected int[] colors;
	protected int[] screenLocation;
	protected int[][] grid;
	protected Encoder[] encoders;
	int lastState;

	/**
	 * Only the extra array is forwarded; command, data1 and timestamp are dropped.
	 */
	class DataReceiver implements de.rennotro.nmj.MidiEventListener {
		@Override
		public void onData(int command, int data1, byte[] extra, long timestamp) {
			sendRawBytes(extra);
		}
	}




	/**
	 * document is released, and lastLoadTime is set to -1 rather than back to its initial 0.
	 */
	protected void resetDocument() {
		document = null;
		lastLoadTime = -1L;
	}


	/**
	 * Entry order is fixed: index 0 comes from cla_col_0_3, index 1 from cla_col_0_4 and index 2
	 * from cla_col_0_14. For example, the fallback FF7683a3 parses to 0xFF7683A3 as a long and
	 * narrows to the int -9010269, keeping the same bits. A stored string that is not valid hex
	 * throws NumberFormatException, which is not caught here.
	 */
	protected int[] readTrackColors() {
        // Colours are stored as hex ARGB strings such as FFc78f00. They are parsed as long and
        // narrowed, because values at or above 0x80000000 overflow Integer.parseInt. The
        // per-layout cla_col keys fall back to the older tdaw keys.
        return new int[]{
                (int)Long.parseLong(prefs.getString("cla_col_0_3",
                        prefs.getString("tdaw_color_ics", "FFc78f00")), 16),
                (int)Long.parseLong(prefs.getString("cla_col_0_4",
                        prefs.getString("tdaw_fcolor_ics", "FF7683a3")), 16),
                (int)Long.parseLong(prefs.getString("cla_col_0_14",
                        prefs.getString("tdaw_mcolor_ics", "FFc78f00")), 16)};
	}

}
