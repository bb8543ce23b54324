/*
 * Tablet surface view holding the master fader, one channel processor per strip, the strip view,
 * the LED panel and navigation state. onTouchMapped acts only on the pair (1, 1) and then clears
 * the touch mapping of every channel together. Any other pair, such as (1, 0), leaves every
 * mapping as it was.
 */
package de.rennotro.controlsurface;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.device.Logger;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.PortListener;

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, PortListener {

    /**
     *  master fader
     */
    protected Fader fader;

    /**
     *	channel processors, one per strip
     */
	protected ControlSurfaceChannel channels[];
	private TabletChannelStrip csv;
	private TabletLEDPanel ledPanel;
	
	private int jogMode;
	
	private int pendingX;

	/** mode handed to the navigation cross, cycles 0..2 */
	private int navMode = 2;

	/** last key / value pair per transport key */

	/** padding used to fill display segments to 7 characters */
	private String blankLine;


    /**
     * clears the touch mapping of all channels when both arguments are 1
     */
    @Override
    protected void onTouchMapped(int xMapping, int yMapping) {

        // Any other combination leaves mappings unchanged.
        if (xMapping == 1 && yMapping == 1) {
            // Every strip in channels is reset, so the array must be filled before this is called.
            for (int i = 0; i < channels.length; i++)
                channels[i].touchMapping = null;
        }
    }
}
