/*
 * Field declarations of a tablet surface view that builds on ControlSurface and takes
 * integer-pair, channel, logger and system callbacks. The state it keeps is a channel offset, the
 * last MIDI message, a status text, the transport fader and timecode view, a DOM node list, the
 * component being edited, a pending-refresh flag, a maximum value and the channel processors.
 */
package de.rennotro.controlsurface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;
import app.device.Logger;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SystemListener;

import java.io.FileNotFoundException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SystemListener
{
	private int		channelOffset;
	private byte[] lastMessage;
	private String statusMessage;
	protected Fader fader;					// transport
	private TextView timecodeView;		// transport
	private NodeList nodeList;
	private MultitouchComponent editComponent;
	private boolean pendingRefresh;
	private int maxValue;
	protected ControlSurfaceChannel[] channels;
}
