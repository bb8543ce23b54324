/*
 * Holds the state of a MIDI control surface: a device controller, port and power flags, a UI
 * handler and a button layout. It is wired in as a channel, session and preference-change
 * listener. Its inner receiver passes incoming MIDI bytes straight on.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.SessionListener;

public class ControlSurface extends MIDIActivity implements ChannelListener, SessionListener, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener {
	protected boolean autoStart = true;
	protected Context appContext;
	
	protected DawcDevice controller;

	protected int powerMode, curPortFlags;
	protected boolean armed, awaitingServer, active, cMidiEnabled;
	protected Handler uiHandler;

	protected DawProfile buttonLayout;
	
	protected long lastInitTime;
	protected MultitouchComponent multitouch; 

	/**
	 * Each incoming message array goes to sendRawBytes as it stands. Channel, port and timestamp
	 * are dropped, so nothing outgoing keeps the source routing or timing.
	 */
	class DataReceiver implements MidiEventListener {
		@Override
		public void onData(int channel, int port, byte[] msg, long timestamp) {
			sendRawBytes(msg);
		}
	}

}
