/*
 * Tablet surface view that, besides the base lock handling, mirrors lock-mask changes onto its
 * faders. When bit 0x100 of the type is set, a lock presses or releases either a channel strip's
 * fader or the master fader's proxy, depending on the id.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import app.device.Logger;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SurfaceListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class combining several channels of ControlSurfaceChannel and bringing them together with
 * custom navigational controls
 */
public class TabletView extends ControlSurface implements ChannelListener, IntPairListener, SurfaceListener, Logger  {
	
	protected ControlSurfaceChannel channels[];
	protected Fader fader;
	private SideBar sideBar;
	private TabletChannelStrip channelStrip;
	
	/**
	 * transportViewIds lists a strip's arm, solo, mute, slider and assign view ids, in that order.
	 */
	private int bankMode, channelOffset, channelValues[], transportViewIds[] = { ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign }; 
	
	private View channelViews[];
	String[] displayNames;

	
	

	@Override
	protected void setLockMask(int id, boolean locked, int type) {
		super.setLockMask(id, locked, type);
		// Only types with bit 0x100 set reach the faders; for example, type 0x101 does, while
		// 0x001 runs only the base handling.
		if ((type & 0x100) != 0) {
			try {
				// Ids below 8 index channels. A negative id, an id past the array, or a null fader
				// throws and is swallowed below. Ids 8 and above drive the master fader's proxy.
				if (id < 8) channels[id].setFaderDown(locked);
				else fader.setProxyDown(locked);
			} catch (Exception e) {};
		}
	}
	

}
