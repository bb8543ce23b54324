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
	private int[][] transportStates;

	/** padding used to fill display segments to 7 characters */
	private String blankLine;

    /**
     * posts transport keys (500..505) and function keys to the ui handler
     */
    @Override
    public void onTransportKey(int key, int val) {
        Message msg = Message.obtain();
        // Keys 500..505 index transportStates rows 0..5. Any key above 505 is posted as a function
        // key (what 6). A key below 500 gives a negative index and throws.
        int index = key - 500;
        if (index > 5) {
            Bundle b = new Bundle();
            b.clear();
            msg.what = 6;
            b.putIntArray("functionKey", new int[] { key, val });
            msg.setData(b);
        } else {
            msg.what = 1;
            int[][] states = transportStates;
            states[index][0] = key;
            states[index][1] = val;
            Bundle b = new Bundle();
            b.clear();
            // The bundle receives the stored row itself, so later keys for the same row overwrite
            // the values held there.
            b.putIntArray("transport", transportStates[index]);
            msg.setData(b);
        }
        uiHandler.sendMessage(msg);
    }

    /**
     * clears the touch mapping of all channels when both arguments are 1
     */
    @Override
    protected void onTouchMapped(int xMapping, int yMapping) {

        // Any other combination leaves mappings unchanged.
        if (xMapping == 1 && yMapping == 1) {
            for (int i = 0; i < channels.length; i++)
                channels[i].touchMapping = null;
        }
    }
}
