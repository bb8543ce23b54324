/*
 * Declares the state of a MIDI control-surface activity: screen and grid metrics, colour and bar
 * tables, dialogs, and the panel key, title and icon tables. It also holds a receiver that filters
 * incoming MIDI before it reaches onMidiData. In MidiReceiver2.a, a sysex message that
 * sendResponse accepts stops there, and every other message is forwarded with its device, port and
 * timestamp unchanged.
 */
package de.rennotro.controlsurface;
import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import java.io.InputStream;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, ControlSurfaceListener, SensorEventListener {

	protected de.rennotro.nmj.y ccOutput;

	/**
	 * This rethrows any Throwable without declaring it, because the unchecked cast to T is removed
	 * at run time.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

	class MidiReceiver2 implements de.rennotro.nmj.x {
		@Override
		public void a(int dev, int port, byte[] msg, long time) {			 
			try {							
				// sysex messages (0xF0) that are handled here are not passed on
				if ((msg[0] & 0xff) == 240 &&  sendResponse(msg)) return;					
				onMidiData(dev, port, msg, time);			
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected int sequencerMode;
	protected boolean compact;
	protected float density; 
	protected DawProfile controller;
	protected int ccChannel;
	protected int[] accentColors, barHeights;
	protected byte[][] messageFlags;	
	protected int screenWidth, screenHeight;
	protected int rowCount, cellWidth, cellHeight, buttonCount;

	protected Dialog dialog2;

	StreamCallback streamCallback;

	/**
	 * panelKeys and panelTitles line up by index, and slot 0 is empty in both, so panel numbers
	 * run from 1 to 6.
	 */
	private String[] panelKeys = {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	private String[] panelTitles = {"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};
	/**
	 * panelIcons has ten entries, three more than the panel tables, so indexes 7..9 have an icon
	 * but no key or title.
	 */
	protected String[] panelIcons = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};

	float[] accelHistory;

	public interface StreamCallback {
		public void onDataReady(int id, String name, InputStream is);
	}
}
