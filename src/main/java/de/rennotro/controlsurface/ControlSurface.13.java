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

	
	class DataReceiver implements MidiEventListener {
		@Override
		public void onData(int channel, int port, byte[] msg, long timestamp) {
			sendRawBytes(msg);
		}
	}


	protected class DawInitTask implements Runnable {

		@Override
		public void run() {
			// at most one init attempt every 5 seconds
			if (!armed && System.currentTimeMillis() - lastInitTime >= 5000) {
				// A controller set up concurrently gets one 100 ms grace period before the layout
				// is dropped.
				if (controller == null) {
					try { Thread.sleep(100);} catch (InterruptedException iex) { ; }
				}
				if (controller == null) {
					DeviceUtils.logIfVerbose( -3,"controller is null, resetting daw");
					// With no controller the layout is cleared, so later runs return early until a
					// new layout is assigned.
					buttonLayout = null;
					return;
				}

				try {
					lastInitTime = System.currentTimeMillis();
					if (buttonLayout == null)
						return;

					if (appContext instanceof TabletView) {
						showDisplayTextDelayed(ViewIds.lowerDisplay,
								"                " + "Initializing DAW control", 5);
					} else {
						showDisplayTextDelayed(ViewIds.valueDisplay, " INIT ", 5);
					}
					
					// Gives the "INIT" text time to show before initialize runs.
					try {
						Thread.sleep(500);
					} catch (InterruptedException iex) {;}
					
					armed = buttonLayout.initialize();

					try {
						Thread.sleep(100);
					} catch (InterruptedException iex) {;}

					// The status text is cleared only if it still shows init or "np"/"NC"
					// placeholders, so newer text set meanwhile stays visible.
					if (appContext instanceof TabletView) {

						if (getViewText(ViewIds.upperDisplay).indexOf("TouchDAW") != -1) {
							showDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
						}
						if (getViewText(ViewIds.lowerDisplay).indexOf("Initializing") != -1 ||
								getViewText(ViewIds.lowerDisplay).indexOf("np") != -1)
							showDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
					} else {
						if (getViewText(ViewIds.valueDisplay).indexOf("INIT") != -1 ||
								(armed && getViewText(ViewIds.valueDisplay).indexOf("NC") != -1))
							showDisplayTextDelayed(ViewIds.valueDisplay, "", 15);
					}
					
					// Follow-up UI messages go out only after a successful initialize.
					if (!armed) return;
					Message m = Message.obtain();
					m.what = 288;
					uiHandler.sendMessageDelayed(m, 50);
					
					// Message 272 is queued 50 ms after 288, so the two arrive in that order.
					if (buttonLayout.isModifierKey(8)) {
						m = Message.obtain();
						m.what = 272;
						uiHandler.sendMessageDelayed(m, 100);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
