/*
 * Declares the activity's state: context, MIDI service and listener, port numbers, display and
 * grid metrics, sensor access, the skin and the key map. It also defines the StreamCallback
 * contract and the receiver for incoming MIDI. MidiReceiver2 gives SysEx messages to sendResponse
 * first and passes everything else on to onMidiData, with device, port, bytes and time unchanged.
 */
package de.rennotro.controlsurface;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SystemListener;
import java.io.InputStream;
import java.util.Vector;

public class MIDISubActivity extends MIDIActivity implements ChannelListener, SystemListener, ScaleTables, SensorEventListener {

	public static interface StreamCallback {
		/**
		 * The receiver is given an int code, a name and the stream.
		 */
		void onDataReady(int msg, String name, InputStream is);
	}
	
	protected Context context;
	protected ServiceConnection serviceConnection;
	protected MIDIService midiService;
	protected MidiEventListener midiListener;
	
	protected int midiInPort, cMidiInPort, cMidiOutPort;
	
	protected Display display;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SensorManager sensorManager;
	
	protected int screenWidth, screenHeight, cellWidth, cellHeight, rowCount, buttonCount, columnCount;
	public int mode;
	protected boolean channelModeCC, isFreeVersion, isCompactLayout, isResumed, autoScroll;
	
	protected Vector<PositionListener> musicListeners;
	protected float density;
	protected long lastEventTime;
	protected int[] accentColors;
	protected Skin skin;
	
	protected Handler handler;
	
	protected String[] screenTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
			"Toggle XY Overlay", "Channel Mode CCs"};
	protected int[] screenPosition = new int[2];
	
	// touch thresholds, stored as "ttp"
	protected float bestDistance = Float.MAX_VALUE;
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one, so any positive
	 * reading exceeds it but zero does not.
	 */
	protected float maxPressure = Float.MIN_VALUE;
	protected float maxTouchY = Float.MAX_VALUE;
	protected float maxScale = Float.MIN_VALUE;
	
	protected int[][] keyMap;
	protected int activeKeyGroup;
	/**
	 * One Vector per queue, declared as a raw type, so elements need casting when read.
	 */
	protected Vector[] messageQueues;
	private boolean started;
	
	class MidiReceiver2 implements MidiEventListener {
		@Override
		public void onMidiEvent(int device, int port, byte[] msg, long t) {
            try {
				// SysEx messages are first offered to sendResponse; when it reports them handled
				// they are not passed on to onMidiData.
				if ((msg[0]&0xFF) == 0xF0) {
					if (sendResponse(msg))
						return;
				}
				onMidiData(device, port, msg, t);
			} catch (Exception e) {
				// Exceptions, including the one an empty msg causes, are printed and not rethrown.
				e.printStackTrace();
			}
		}
	};
	
	protected static boolean debugEnabled;
	protected DawProfile controller;
	DawcDevice bankController;
	long frameTime;

	/**
	 * Long names at the positions that modeCodes uses for its short codes; index 0 is empty.
	 */
	private String[] modeNames = new String[]{"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	protected Dialog dialog2;

	protected boolean ccDialogOpen;

	float[] accelHistory;
}
