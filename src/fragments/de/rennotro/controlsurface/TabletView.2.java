/*
 * Tablet surface view that sets up an MMC sender after the MIDI service is bound, when the sendMMC
 * preference asks for one, and rebuilds its button layout when a session pauses. onBindService
 * opens a port on auxSession only for the first sender; later binds only retarget it.
 * onSessionPaused restores saved state, forces the current layout id to be built again, and then
 * reapplies the default MIDI configuration.
 */
package de.rennotro.controlsurface;

import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SessionListener;
import java.io.IOException;

import app.device.Logger;

import org.w3c.dom.Element;

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SessionListener {

    /** Channel strips of the tablet interface. */
    protected ControlSurfaceChannel[] channels;
    private TabletChannelStrip channelStrip;
    protected Fader fader;
    private TextView timecodeView;
    private String upperDisplayText, lowerDisplayText;
    private MultitouchComponent editComponent;
    private Element mappingElement;
    private int jogMode;
    private byte[] midiBytes;
    /** Set while the layout is rebuilt from onSessionPaused. */
    private boolean rebuildingLayout;

	@Override
	public void onBindService() {
		super.onBindService();
		try{
			// A non-numeric sendMMC throws NumberFormatException, which the outer handler prints,
			// so no sender is created or retargeted on that bind.
			jogMode = Integer.valueOf( prefs.getString("sendMMC", "0") );
			// MMC is off when sendMMC is 0 or below, so no port is opened.
			if(jogMode <= 0) return;
			// 127 is the fallback target; an unreadable mmcTarget is dropped silently by the inner
			// catch and the fallback stays.
			int mmcTarget = 127;
			try{
				mmcTarget = Integer.valueOf( prefs.getString("mmcTarget", "127") );
			}catch(Exception ie){};
			// The sender and its port are created once; a later bind reuses them and only applies
			// the current target below.
			if(mmcSender == null) {
				mmcSender = new MmcSender(mmcTarget, midiService.openPort(auxSession, this));
				mmcSender.setListener(this, null);
			}
			try{
				// This also runs right after construction, with the same value the constructor
				// received.
				mmcSender.setTarget(mmcTarget);
			}catch(Exception ie){};
		}catch(IOException ie2){
			DeviceUtils.logIfVerbose(-1, "TV - onBindService " + ie2.toString());
			// Only an IOException whose message contains "no connectivity" sets the shared
			// ObjectTunnel.noConnectivity flag; any other IOException is only logged at level -1.
			if(ie2.getMessage().indexOf("no connectivity") != -1) {
				ObjectTunnel.noConnectivity = true;
			}
		}catch(Exception ie) {
			ie.printStackTrace();
		}
	}

	@Override
	protected void onSessionPaused() {
		restoreState();
		// The id must be read before buttonLayout is cleared below.
		int curSess = buttonLayout.getLayoutId();
		// Clearing buttonLayout makes isSessionVisible build the layout again for the same layout
		// id.
		buttonLayout = null;
		// This flag is true only while isSessionVisible runs, so code reached from there can tell
		// a rebuild from a normal switch.
		rebuildingLayout = true;
		isSessionVisible(curSess);
		rebuildingLayout = false;
		// Runs after the flag is reset, so this call never sees a rebuild in progress.
		applyDefaultMidiConfig();
	};
}
