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
	
	private int bankMode, channelOffset, channelValues[], transportViewIds[] = { ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign }; 
	
	private View channelViews[];
	String[] displayNames;

	/**
	 * Set the titles or subtitles on the selected channel
	 * @param ch The 0-based channel number
	 * @param titleRow Title (0) or subtitle (1)
	 */
	private void showTitleDialog(final int ch, final int titleRow) {
		LinearLayout ll = new LinearLayout(appContext); 
		final EditText title = new EditText(appContext);
		title.setText(current.getAttribute("title"));
		title.setMaxLines(1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int)(20*scale), (int)(16*scale), (int)(20*scale), (int)(16*scale)); 
		title.setInputType(InputType.TYPE_CLASS_TEXT);
		ll.addView(title, lp); 
		final AlertDialog.Builder bb = new AlertDialog.Builder(appContext);
		bb.setTitle("Ch."+ (ch+1) + (titleRow == 0 ? " Title" : " SubTitle"))
		.setView(ll).setPositiveButton("Ok",  
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					channels[ch].setNameAttribute(titleRow, title.getText().toString());
				}
		}).setNegativeButton ("Cancel",  
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					dialog_open = false;
				}
		});
		final AlertDialog dia = bb.show();
		title.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
				channels[ch].setNameAttribute(titleRow, title.getText().toString());
				dia.dismiss();
				return true;
			}
		});
	}
	
	@Override
	public void sendEncoderValue(int baseId, int mode, int id) {
		if (id == 0) return;
		if (!bypassed) {
			final Message m = Message.obtain();
			m.what = 8;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("encoder", new int[] { baseId, mode, id });
			m.setData(b);
			try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
		}
		// Only encoders 0 to 7 have a tunnel slot. Higher ids still go to the UI handler above.
		if (baseId > 7 ) return;
		try {
			// The low nibble of mode is a 1-based position, where 0 means zero. For example, a
			// nibble of 5 with pixelsPerUnit 2.5 gives ceil(2.5*4) = 10. Outside map mode and
			// menus the value is rounded up. Otherwise it is truncated, and it is skipped entirely
			// while alt is held.
			if (!mapMode && !menuVisible) ObjectTunnel.setEncoderValue(baseId, (mode & 0xf) != 0 ? (int)Math.ceil(pixelsPerUnit*((mode & 0xf)-1)) : 0, true);
			else if (!altPressed) ObjectTunnel.setEncoderValue(baseId, (mode & 0xf) != 0 ? (int)(pixelsPerUnit*((mode & 0xf)-1)) : 0, false);
		} catch (Exception e) { }
	}
	
	
	/**
	 * Set the content of one of the displays if the given id is 0 or 1
	 * Or set the track name if id is 8
	 * @param id Id of display
	 * @param textId Id of text to be set	
	 * @param text Text to be set
	 */
	@Override
	public void setDisplayText(int id, int textId, String text) {
		// Only the two displays (0 and 1) and the track name (8) are handled. Id 8 maps to the
		// third display name key, and it is still posted while bypassed.
		if (id > 1 && id != 8) return;
		if (id <=1 ) ObjectTunnel.setDisplayText(id, text);
		if (bypassed && id != 8) return;
		final Message m = Message.obtain();
		m.what = 3;
		final Bundle b = new Bundle();
		b.clear();
		b.putCharSequence(displayNames[id == 8 ? 2 : id], text);
		m.setData(b);
		try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
	}
	
	/**
	 * Passes the page state on to the UI handler
	 * @param pageState Page state
	 * @param what selector
	 */
	@Override
	public void sendPageState(int pageState, int what) {
		final Message m = Message.obtain();
		m.what = 7;
		final Bundle b = new Bundle();
		b.clear();
		b.putIntArray("pageState", new int[] {pageState, what});
		m.setData(b);
		uiHandler.sendMessage(m);
	}

	@Override
	protected void setLockMask(int id, boolean locked, int type) {
		super.setLockMask(id, locked, type);
		if ((type & 0x100) != 0) {
			try {
				if (id < 8) channels[id].setFaderDown(locked);
				else fader.setProxyDown(locked);
			} catch (Exception e) {};
		}
	}
	
	/**
	 * Set name of selected channel
	 * @param id Id of button that was pressed
	 * @param textId Id of text
	 * @param name Name to be displayed
	 */
	@Override
	public void setChannelName(int id, int textId, String name) {
		final Message m = Message.obtain();
		m.what = 9;
		// Names are kept for ids 0 to 7 only. A larger id throws here before any message is sent.
		if (presetNames == null) presetNames = new String[8];
		presetNames[id] = (String)name;
		final Bundle b = new Bundle();
		b.clear();
		b.putInt(displayNames[3], (Integer)id);
		m.setData(b);
		try { uiHandler.sendMessage(m); } catch (NullPointerException npe) {};
	}

}
