package de.rennotro.controlsurface;
import android.os.Bundle;
import android.os.Message;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.WidgetListener;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.SessionListener;
import de.rennotro.nmj.StateListener;
import host.api.core.HostListener;
import java.nio.CharBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tablet control surface view with eight channels.
 */
public class TabletView extends ControlSurface implements WidgetListener, SessionListener, HostListener, StateListener {

	/* messages */
	final static int INIT_CHANNELS = 0;

	/* vars */
	private int channelFlags;
	protected ControlSurfaceChannel[] channels;
	protected Fader fader;
	String defaultLabel;
	private boolean dawCreating;
	private int selectedChannel;
	private byte[] midiBytes;
	private String upperDisplayText, lowerDisplayText;
	private StringBuffer displayBuffer;

	private TabletChannelStrip channelStrip;

	private NodeList nodeList;
	private long lastEncoderPressTime;
	private MultitouchComponent editComponent;
	private boolean activeFlag;

	private Element mappingElement;

	{
		channelFlags = -1;
	};

	@Override
	public void updateLedState(final int index, boolean aFlag, final int state) {
		try {
			if (daw != null) {
				if (daw.getType() == 2) {
					// Zero levels are sent once, on entering the creating state, before the flag
					// is set; after that sendLevels would drop them.
					if (aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = aFlag && state == 1 ? true : false;
					aFlag = aFlag && (state & 4) != 0;
				} else if (daw.getType() == 5) {
					if (!aFlag && state == 1 && !dawCreating)
						sendLevels(new int[8]);
					dawCreating = !aFlag && state == 1 ? true : false;
					aFlag = aFlag && state == 3;
				} else {
					dawCreating = false;
					aFlag = daw.getType() == 12 ? (state == 7)
							: (daw.getType() == 4 ? (state == 3) : (daw.getType() == 15 && state == 6));
				}
			}
			// The UI is touched only when the active state really changes, so repeated LED states
			// post nothing.
			if (aFlag != activeFlag && daw != null) {
				activeFlag = aFlag;
				Runnable r = new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < 8; i++) {
								int clamped = channels[i].setMeterActive(activeFlag,
										state);
								// A return of 1 puts the channel's 7-character slice of the lower
								// display line back.
								if (clamped == 1)
									channels[i].setDisplayText(1,
											ObjectTunnel.getDisplayText(1).substring(i * 7, i * 7 + 7));
							}
						} catch (Exception e) {
						}
					}
				};
				uiHandler.post(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * sets or clears state bits of a channel and posts the change to the UI
	 * 
	 * @param channel
	 *            channel index
	 * @param state
	 *            state bits
	 * @param on
	 *            set when > 0, cleared otherwise
	 */
	@Override
	public void setChannelFlag(int channel, int state, int on) {
		try {
			// A positive on sets the given bits and zero or less clears them, leaving other bits
			// untouched.
			ObjectTunnel.channelStates[channel] = on > 0 ? (ObjectTunnel.channelStates[channel] | state)
					: (ObjectTunnel.channelStates[channel] & (~state));
		} catch (Exception e) {
		}
		Message m = Message.obtain();
		m.what = INIT_CHANNELS;
		Bundle info = new Bundle();
		info.clear();
		info.putIntArray("chState", new int[] { channel, state, on });
		m.setData(info);
		try {
			uiHandler.sendMessage(m);
		} catch (NullPointerException npe) {
		}
	}

}
