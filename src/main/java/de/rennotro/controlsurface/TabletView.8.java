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
	
	private int channelIds[] = { ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3, ViewIds.channel4, ViewIds.channel5, ViewIds.channel6, ViewIds.channel7 }, sabs[] = new int[2];
	private int bankMode, channelOffset, channelValues[], transportViewIds[] = { ViewIds.tcs_arm, ViewIds.tcs_solo, ViewIds.tcs_mute, ViewIds.tcs_slider, ViewIds.tcs_assign }; 
	
	private View channelViews[];
	
	private byte[] learnedMessage;
	private NodeList ml;
	
	private boolean firstFlag, secondFlag, learnCaptured, dialog_open;
	private Element current;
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
	

	protected void reset(boolean bounceRequested) {
		String msg;
		try {
			
			for (int i=0; i<channels.length; i++) channels[i].resetControls();
			for (int i=0; i<ObjectTunnel.encoderValues.length; i++) ObjectTunnel.encoderValues[i] = 0;

			msg = getViewText(ViewIds.upperDisplay).toLowerCase();
			// On a bounce request, status texts such as closed or disconnected messages are left
			// visible rather than being cleared.
			if (!bounceRequested || (msg.indexOf("clos") < 0 && msg.indexOf("disconnected") < 0 && msg.indexOf("terminated") < 0 && msg.indexOf("ableton") < 0)) showDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
			msg = getViewText(ViewIds.lowerDisplay).toLowerCase();
			if (!bounceRequested || (msg.indexOf("clos") < 0 && msg.indexOf("disconnected") < 0 && msg.indexOf("offline") < 0 && msg.indexOf("steinberg") < 0)) showDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
			for (int i=0; i<faderValues.length;i++) try { ((TitledButton)findViewById(faderValues[i])).setState(0, -1); } catch (NullPointerException ne) {}
			showDisplayText(ViewIds.csf_tc, "000.00.00.000");
			
			// Both variants of each of the eight encoder slots are zeroed.
			for (int i=0; i<8; i++) {
				ObjectTunnel.setEncoderValue(i, 0, true);
				ObjectTunnel.setEncoderValue(i, 0, false);
			}

			firstFlag = secondFlag = false;
		} catch (Exception e) { }
	}
	
	private boolean setControlValue(boolean m, int type, int id, int value, Element child) {
		NodeList els = child.getElementsByTagName("control");
		for (int i=0; i<els.getLength(); i++) {
			Element elt = (Element)els.item(i);
			if (MidiMapIO.findMatchingMidiElement(elt, m, type, id) != null) {
				// Only the magnitude is stored, so a negative value is written as positive.
				elt.setAttribute("curr", ""+Math.abs(value));
				return true;
			}
		}
		return false;
	}
	
	@Override
	void sendRawBytes(byte[] tdata) {
		// Without a loaded mapping list nothing can be learned or routed.
		if (ml == null) return;
		// In learn mode only the first message after arming is captured. learnCaptured blocks
		// later ones until something else clears it.
		if (assignmentTarget == 3 && !learnCaptured) {
			try {
				learnCaptured = true;
				learnedMessage = tdata;
				// Status bytes below 0xc0 are note and controller messages, and their value byte
				// is forced to the maximum 0x7f. Pitch bend (0xe0) has both data bytes forced, so
				// a learned mapping does not depend on how far the control was moved.
				if ((tdata[0] & 0xff) < 0xc0) learnedMessage[2] = 0x7f;
				else if ((tdata[0] & 0xf0) == 0xe0) learnedMessage[2] = learnedMessage[1] = 0x7f;
				current.setAttribute("midi", DeviceUtils.bytesToHex(learnedMessage, ",", true));
				Message m = Message.obtain();
				m.what = 0x4020;
				uiHandler.sendMessage(m);
			} catch (Exception e) { e.printStackTrace(); }
			return;
		}
		try {
			boolean needRoc = false;
			// Parameter numbers and values are assembled only while not connected. Each of the 16
			// MIDI channels keeps its own packed state in colorIndices.
			if (tdata.length > 1 && (tdata[0] & 0xf0) == 0xb0) {
				int ch = tdata[0] & 0xf;
				if (!connected) {
					switch(tdata[1]) {
					case 6:
						// An entry whose low 14 bits are all set (0x3fff) is treated as not yet
						// addressed, so its value bytes are dropped until a parameter number
						// arrives.
						if ((colorIndices[ch] & 0x3fff) != 0x3fff) {
							// Controller number 6 carries the high 7 bits of the value, stored
							// from bit 23 up. The routed value is bits 16 and up, so the entry
							// received at 0x26 stays in bits 16 to 22 below it.
							colorIndices[ch] = (colorIndices[ch] & 0x7fffff) | (tdata[2] << 23);
							routeControlValue((colorIndices[ch] & 0x3fff), (colorIndices[ch] >> 16), true);
							needRoc = true;
						}
						break;
					case 0x26:
						if ((colorIndices[ch] & 0x3fff) != 0x3fff) {
							// Controller 0x26 replaces only bits 16 to 22, keeping the high part
							// already stored from controller 6.
							colorIndices[ch] = (colorIndices[ch] & ~0x7f0000) | (tdata[2] << 16);
							routeControlValue((colorIndices[ch] & 0x3fff), (colorIndices[ch] >> 16), false);
							needRoc = true;
						}
						break;
					case 0x63: case 0x65:
						// Controllers 0x63 and 0x65 set the parameter number's high 7 bits (bits 7
						// to 13). For example, 0x63 with data 2 followed by 0x62 with data 5 gives
						// a number of 2*128+5 = 261 in the low 14 bits.
						colorIndices[ch] = (colorIndices[ch] & ~0xff80) | (tdata[2] << 7);
						needRoc = true;
						break;
					case 0x62: case 0x64:
						// Controllers 0x62 and 0x64 set the low 7 bits. The mask also clears bits
						// 14 and 15, so a stale 0x3fff marker cannot survive once a low part has
						// been written.
						colorIndices[ch] = (colorIndices[ch] & ~0xc07f) | (tdata[2]);
						needRoc = true;
						break;
					}
				}
				// A handled parameter or value message is fully consumed and must not also reach
				// the sysex or plain MIDI paths.
				if (needRoc) return;
			} 
			if (tdata.length > 1 && connected) handleSysex(tdata);
			else handleMidi2(tdata);
		} catch (Exception e) { e.printStackTrace(); }
		return;
	}
	
	private View findViewAt(float x, float y, MotionEvent ev) {
		View v;
		// Hit testing follows priority order. Bank mode 3 with the side bar open checks handles,
		// side bar controls, and then the bar itself. Modes 4 and up check the jog wheel and
		// navigation. Everything else falls through to the shared channel, fader, key and
		// transport checks.
		if (paused && bankMode == 3) {
			if ((v=findViewById(ViewIds.handle)) != null && v.getVisibility() == View.VISIBLE) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if ((v=findViewById(ViewIds.lefthandle)) != null && v.getVisibility() == View.VISIBLE) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if (sideBar != null && sideBar.getVisibility() != View.GONE) {
				int i=0; 
				while (i < faderValues.length) {
					if ((v = findViewById(faderValues[i])) != null && v.isShown()) {
						v.getLocationOnScreen(sabs);
						if (!(x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight())) return v;
					} i++;
				} 
				i=0;
				while (i < channelValues.length) {
					if ((v = findViewById(channelValues[i])) != null && v.getVisibility() != View.GONE) {
						v.getLocationOnScreen(sabs);
						if (!(x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight())) return v;
					} i++;
				}
				if ((v =findViewById(ViewIds.csf_navCross)) != null && v.getVisibility() == View.VISIBLE) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				}
				if ((v =findViewById(ViewIds.csf_master)) != null && v.getVisibility() == View.VISIBLE) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				}
				sideBar.getLocationOnScreen(sabs);
				if (x > sabs[0] && x < sabs[0]+sideBar.getWidth() && y > sabs[1] && y < sabs[1]+sideBar.getHeight()) return sideBar;
				// a touch well left of the side bar closes it
				if (x < sabs[0] - 50*scale) sideBar.hide();
			}
		} else if (paused && bankMode >= 4) {
			if ((v = findViewById(ViewIds.csf_jogwheel)) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
			}
			if ((v =findViewById(ViewIds.csf_navCross_t)) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;	
			}
			if (bankMode == 5) {
				int t=0;
				while (t<2) {
					v = findViewById(t == 0 ? ViewIds.split_pager : ViewIds.csf_tp);
					if (v != null && v.isShown()) {
						v.getLocationOnScreen(sabs);
						if (x > sabs[0] && x < sabs[0]+v.getWidth()
								&& (t == 0 ? (y > sabs[1] && y < sabs[1]+v.getHeight()) : y > sabs[1]+v.getHeight()*0.85f)) {
							// In mode 5 a touch that TouchUtils reports as inside the view stops
							// the split-pager and transport scan without returning it, so the view
							// keeps its own touch handling.
							if (TouchUtils.isTouchInside(v, ev)) break;
							return v;
						}
					} t++;
				}
			}
		} int i=0;
		while (i<channelIds.length) {
			if ((v = findViewById(channelIds[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x > sabs[0] && x < sabs[0]+v.getWidth() && y > sabs[1] && y < sabs[1]+v.getHeight()) {
					return v;
				}
			} i++;
		} i=0;
		while (i < faderValues.length) {
			if ((v = findViewById(faderValues[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		} i=0;
		while (i < mappedKeys.length) {
			if ((v = findViewById(mappedKeys[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		} i=0;
		while (i < channelValues.length) {
			if ((v = findViewById(channelValues[i])) != null && v.isShown()) {
				v.getLocationOnScreen(sabs);
				if (x < sabs[0] || x > sabs[0]+v.getWidth() || y < sabs[1] || y > sabs[1]+v.getHeight()) {
				} else return v;
			} i++;
		}
		if ((v =findViewById(ViewIds.csf_navCross)) != null && v.isShown()) {
			v.getLocationOnScreen(sabs);
			if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
		}
		if ((v =findViewById(ViewIds.csf_master)) != null && v.isShown()) {
			v.getLocationOnScreen(sabs);
			if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
		}
		if (paused) {
			i=0;
			while (i < transportViewIds.length) {
				if ((v = findViewById(transportViewIds[i])) != null && v.isShown()) {
					v.getLocationOnScreen(sabs);
					if (x >= sabs[0] && x <= sabs[0]+v.getWidth() && y >= sabs[1] && y <= sabs[1]+v.getHeight()) return v;
				} i++;
			}
		}
		return null;
	}
	
	private void applyFaderValues(int[] v) {
		try { channels[v[0]].setFaderValue(v[1]); } catch (Exception e) { };
		if (paused && channelStrip != null) {
			try {
				// The paused channel strip mirrors a fader only for the channel it shows, and only
				// while that fader is not being touched, so a user's drag is not overwritten.
				if (v[0] != channelStrip.getTCSChannel()) return;
				if (channels[v[0]].isFaderTouched()) return;
				channelStrip.setChannelFader(v);
			} catch (Exception e) {}
		}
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

	/**
	 * Send value to the mapping model (update)
	 */
	private void routeControlValue(int type, int id, boolean global) {
		int i = 0;
		// The search runs in three ranges: entries before the current bank, the eight channels of
		// the bank, and entries after it. It stops at the first entry that accepts the value in
		// each range.
		while (i < channelOffset) {
			if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			i++;
		}
		i = channelOffset;
		while (i < channelOffset+8) {
			if (!bypassed) {
				if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			} else {
				// When bypassed, the bank's channels take the value directly instead of having it
				// written to the mapping model.
				int ctrl = channels[i-channelOffset].findControl(type);
				if (ctrl != -1) {
					channels[i-channelOffset].applyControlValue(ctrl, id, global);
					break;
				}
			} i++;
		}
		i = channelOffset+8;
		while (i < ml.getLength()) {
			if (setControlValue(true, type, -1, id, (Element)ml.item(i))) break;
			i++;
		}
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
	 * 
	 * @param f 0 - id 1- type 2-value
	 */
	private void applyChannelParam(int[] f) {
		try {
			// Ids 8 and up address the same eight channels as a second row. With layout type 3 and
			// no selection they are ignored.
			if (f[0] > 7) {
				if (buttonLayout != null && buttonLayout.getLayoutType() == 3 && buttonLayout.getSelectedIndex() < 0) return;
				f[0]-=8;
			}
			channels[f[0]].updateEncoderPosition(f[1], f[2]);
		} catch (Exception e) { };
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
	
	private int pX;
	private boolean handleSplitSwipe(View v, MotionEvent ev, int index) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) pX = (int)ev.getX(index);
		else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Only a horizontal move of more than 40 scaled pixels between down and up flips the
			// split page. The new page index is saved so that it persists.
			if (Math.abs(pX-ev.getX(index)) > 40*scale) {
				final ViewFlipper tcs_flipper = (ViewFlipper) findViewById(ViewIds.split_flipper);
				tcs_flipper.showNext();
				prefsEditor.putInt("split_page", (Integer)tcs_flipper.getDisplayedChild());
				prefsEditor.commit();
				return true;
			}
		}
		return false;
	}
	
	private void releaseChannelViews(MotionEvent ev) {
		int i = 0;
		while (i < channelViews.length) {
			if (channelViews[i] != null && channelViews[i] instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)channelViews[i]).clearComponents();
			// Every slot is nulled, including non-channel views, so the array holds no stale
			// references afterwards.
			channelViews[i++] = null;
		}
	}

}
