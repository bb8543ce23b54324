/*
 * Declares the state of a tablet surface view: channel processors, master fader, display texts and
 * their buffer, selected channel, MIDI bytes, node list, mapping element, edit component, encoder
 * press time and the channel flags. It takes widget, session, host and state callbacks on top of
 * ControlSurface.
 */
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
		// The instance initializer runs before any constructor body, so channelFlags starts at -1,
		// with all bits set, rather than 0.
		channelFlags = -1;
	};



}
