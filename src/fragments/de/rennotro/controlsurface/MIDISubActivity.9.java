/*
 * Holds the fields of the remote-control activity: mode tables, preferences and their editor,
 * dialogs, skin, layout metrics, key and channel maps, row and column bounds, and the MIDI output.
 * Modes are numbered 1..6, and index 0 of modeNames and modeCodes is empty. modeTitles and
 * modeIcons carry three extra entries after the modes. MidiReceiver2 filters incoming MIDI: a
 * sysex message that sendResponse accepts stops there, and everything else reaches the activity's
 * onMidiData.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.NetworkListener;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Remote control activity hosting the transport / mixer / keyboard / xy / big time / workshop views.
 */
public class MIDISubActivity extends MIDIActivity implements ChannelListener, NetworkListener, ScaleTables, SensorEventListener {
	public int mode;
	protected boolean compact;
	protected boolean isCompactLayout;
	protected Context context;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Dialog dialog2;
	protected Dialog infoDialog;
	/**
	 * modeNames, modeTitles and modeCodes line up by index; for example, mode 2 is "mixer",
	 * "Mixer" and "mix".
	 */
	private String[] modeNames = {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	/**
	 * Entries 7..9 (Setup, Toggle XY Overlay, Channel Mode CCs) have no counterpart in modeNames
	 * or modeCodes.
	 */
	protected String[] modeTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
			"Toggle XY Overlay", "Channel Mode CCs"};
	protected String[] modeIcons = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};
	protected int keyMap[][];
	/**
	 * Starts at Float.MAX_VALUE, so any finite touch coordinate is at most this value until a real
	 * limit is stored.
	 */
	protected float maxTouchY = Float.MAX_VALUE;
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one. Any positive
	 * scale will replace it when compared as a maximum.
	 */
	protected float maxScale = Float.MIN_VALUE;
	float accelHistory[];
	protected int[] accentColors;
	protected int sequencerMode, rowCount, buttonCount, cellHeight, cellWidth, screenWidth, screenHeight, barHeights[];
	protected boolean channelModeCC;
	protected float density;
	protected boolean alertShowing;
	protected Skin skin;
	/**
	 * Short codes match modeNames slot for slot; for example, "kb" is mode 3, "keyboard".
	 */
	static final String modeCodes[] = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
	protected int[] locationBuffer2 = new int[2];
	private int rowBounds[][];
	private int columnBounds[][];
	protected int channelMaps[][];
	protected String[] displayNames;
	protected MidiOutput midiOutput;
	protected static boolean debugEnabled;

	public interface StreamCallback {
		void onStream(int id, String name, InputStream stream);
	}

	class MidiReceiver2 implements MidiEventListener {
		@Override
		public void onMidiData(int id, int group, byte[] data, long timestamp) {
			try {
				// 240 = sysex start
				if((data[0]&0xFF) == 240 && sendResponse(data)) return;
				MIDISubActivity.this.onMidiData(id, group, data, timestamp);		
			} catch(Exception e) {e.printStackTrace();};
		}
	}


	protected boolean autoReconnect;
}
