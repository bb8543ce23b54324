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
	private boolean learnReceived;
	private int		channelOffset;
	private byte[] lastMessage;
	private int lastValue;
	private int faderBackup;
	private String statusMessage;
	protected Fader fader;					// transport
	private TextView timecodeView;		// transport
	private NodeList nodeList;
	private boolean timecodeFrozen;
	private MultitouchComponent editComponent;
	private boolean pendingRefresh;
	private int[] screenLocation = new int[2];
	private int maxValue;
	private String emptyString;
	protected ControlSurfaceChannel[] channels;

	@Override
	public void setEditMode(int mode)
	{
		try
		{
			// Modes 1 and above put every channel into edit mode; 0 and -1 take them out.
			for(int i = 0; i < channels.length; i++) channels[i].setEditMode(mode >= 1);

			// Below mode 2 the scrub button leaves its learn or record state, so a stale record
			// icon is not shown outside learning.
			if(mode < 2)
			{
				((TitledButton)findViewById(ViewIds.csf_scrub)).setState(0, -1);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-1, null);
			}

			assignmentTarget = mode;
			if(assignmentTarget == 1)
			{
				// Each hint string is cut into four 7-character slices, one per channel display;
				// the trailing spaces keep substring(i*7, i*7+7) inside the string for i up to 3.
				for(int i = 0; i < 4; i++)
					channels[i].setLabels("Touch control to edit         ".substring(i*7, i*7+7), "Contextmenu to exit editing         ".substring(i*7, i*7+7));
				for(int i = 4; i < 8; i++)
					channels[i].setLabels(null, null);
				((TitledButton)findViewById(ViewIds.csf_zoom)).setLabel(DrawableIds.mm_save, "SAVE");
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-2, "LEARN");
			}
			else if(assignmentTarget == 2)
			{
				for(int i = 0; i < 4; i++)
				{
					channels[i].setTextHighlight(-1, 0);
					channels[i].setLabels("MIDI learn, touch control to         ".substring(i*7, i*7+7), "arm, record / menu to exit         ".substring(i*7, i*7+7));
				}
				for(int i = 4; i < 8; i++)
					channels[i].setLabels(null, null);
				// Entering learn mode drops any control picked in plain edit mode, so a later
				// touch arms a fresh control instead of editing the old one.
				if(editComponent != null)
				{
					editComponent.setEditMode(-1);
					editComponent = null;
				}
				Bitmap rec = BitmapFactory.decodeResource(this.getResources(), DrawableIds.csf_record_1);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setIcon(rec);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setStateIcon(0, ObjectTunnel.learnIcon);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setStateIcon(1, rec);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setState(2, -1);
			}
			else if(assignmentTarget == 3)
			{
				for(int i = 0; i < 4; i++)
					channels[i].setLabels("Armed, waiting for MIDI         ".substring(i*7, i*7+7), null);
				for(int i = 4; i < 8; i++)
					channels[i].setLabels(null, null);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setState(1, -1);
				// Arming clears the flag, so the next incoming MIDI message is treated as the
				// first one for the armed control.
				learnReceived = false;
			}
			else if(assignmentTarget == 0) 
			{
				channels[0].setTextHighlight(-1, 0);
				// In landscape without the "mixer_sfk" preference no hint is shown, and the
				// highlight reset above is the only change.
				if(screenWidth > screenHeight && !prefs.getBoolean("mixer_sfk", false)) return;
				// The arrow points up in portrait and left in landscape, toward the button that
				// starts editing.
				String[] labels = new String[]{"Touch b", "utton ", (screenHeight > screenWidth ? "\u25b2" : "\u25c0")+"  to", " edit"};
				for(int i = 0; i < 4; i++)
					channels[i].setLabels(labels[i], "Contextmenu to exit editing         ".substring(i*7, i*7+7));
				for(int i = 4; i < 8; i++)
					channels[i].setLabels(null, null);
			}			
			else if(assignmentTarget == -1)
			{
				for(int i = 0; i < channels.length; i++) channels[i].setTextHighlight(-1, 0);
				((TitledButton)findViewById(ViewIds.csf_scrub)).setLabel(-1, "SCRUB");
				((TitledButton)findViewById(ViewIds.csf_scrub)).setState(0, -1);
				((TitledButton)findViewById(ViewIds.csf_zoom)).setLabel(-1, "ZOOM");
				if(editComponent != null)
				{
					editComponent.setEditMode(-1);
					editComponent = null;
				}

				for(int i = 0; i < 8; i++)
					channels[i].setLabels(null, null);

				// Leaving edit mode re-enters capturing, which reloads the MIDI map and reassigns
				// channel nodes.
				setCapturing(true);
			}
		}catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void setCapturing(boolean yes)
	{
		NodeList list = null;
		String labelText = null;

		try
		{
			// The assignment both stores the new state and picks the branch; false means capture
			// is being switched off.
			if(!(ObjectTunnel.capturing = yes))
			{
				if(assignmentTarget > -1) setEditMode(-1);
				bypassed = false;
				if(MIDIOutIsEnabled) handleControlKey(ViewIds.csf_alt, 1, 0);

				for(int i = 0; i < 8; i++)
					channels[i].setButtonLockable(0, true);	

				// The transport fader's value is kept so it can be restored when capture is turned
				// back on; in protocol 3 the fader is disabled instead.
				faderBackup = fader.getValue();
				if(buttonLayout != null && buttonLayout.getProtocol() == 3) fader.setEnabled(false);
				else if(lastMessage != null) fader.setValue(lastValue);
				// Free builds close the activity as soon as capture is switched off.
				if(ObjectTunnel.isFree) closeActivity();
			}
			else
			{
				// In tdaw modes only the connection is reset and the shift button cleared; no MIDI
				// map is loaded.
				if(ObjectTunnel.tdawMode || ObjectTunnel.tdawExtMode)
				{
					resetConnection();
					busy2 = false;
					((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).setState(!busy2 ? 0 : 1, -1);
					return;
				}

				// With feature flag 0x10 set, free builds refuse capture; otherwise a single
				// delayed message is queued 15 minutes out, and hasMessages keeps repeated calls
				// from stacking more.
				if(ObjectTunnel.isFree)
				{
					if((ObjectTunnel.featureFlags & 0x10) != 0)
					{
						ObjectTunnel.capturing = false;
						bypassed = false;
						return;
					}
					if(!uiHandler.hasMessages(0x00002102))
					{
						Message m = Message.obtain();
						m.what = 0x00002102;
						uiHandler.sendMessageDelayed(m, 1000*60*15);		// in 15 minutes
					}
				}
				
				uiHandler.removeMessages(3);
				if(bypassed && MIDIOutIsEnabled) handleControlKey(ViewIds.csf_alt, 1, 0);
			}
		}
		catch(Exception e) { e.printStackTrace(); return; }

		if(yes)
		{
			String filename = "default.xml";

			try
			{
				try	
				{	
					filename = prefs.getString("midi_map", "default.xml");

					// Warns only when offline, since the extender map does not suit protocol 3
					// (HUI).
					if(filename.toLowerCase().indexOf("_extender") != -1 && buttonLayout.getProtocol() == 3 && !connected)
						handleCommand("warningDialog_The extender MIDI mapping is not currently HUI compatible!");

					AppUtils.log(0x02, "Loading MIDI map: " + filename);

					list = getMapNodes(filename, "mixer/channel");

					if(list != null)
					{
						channelOffset = 0;
						nodeList = list;
						ObjectTunnel.channelNodes = nodeList;
						String mapName = "MIDI map: " + prefs.getString("midi_map", "default.xml");

						if(mapName.indexOf(".xml") != -1) mapName = mapName.substring(0,mapName.indexOf(".xml"));
						// centered across the 56 characters of the eight channel displays
						labelText = emptyString.substring(0,(56-mapName.length())/2)+mapName;
						for(int i = 0; i < 8; i++)
						{
							try
							{
								// The last displays may get fewer than 7 characters; a negative
								// length throws and the catch blanks that display.
								channels[i].setDisplayText(0, labelText.substring(i*7, i*7 +Math.min(7,labelText.length()-i*7)));
							}
							catch(Exception exp)
							{
								channels[i].setDisplayText(0, "       ");
							}
						}
					}
					
					// A map that fails to load falls back to the nodes kept from an earlier load,
					// so channels keep their previous assignments.
					if(nodeList == null && ObjectTunnel.channelNodes != null) nodeList = ObjectTunnel.channelNodes;
					if(nodeList != null)
					{
						for(int i = 0; i < 8; i++)
						{
							// Channels are only made lockable when no new list was read, that is,
							// when reusing the earlier nodes.
							channels[i].setButtonLockable(connected ? 5 : 1, list == null);
							// channelOffset selects which group of eight map nodes the eight
							// strips show; it is reset to 0 on every fresh load.
							channels[i].setMIDINode((Element)nodeList.item(channelOffset+i));
						}
					} 
					
					bypassed = true;
					
					try
					{
						NodeList ml = XmlUtils.findChildById(layoutDocument.getDocumentElement(), "mixer", -1).getElementsByTagName("master");
						if(ml != null && ml.getLength() > 0)
						{
							lastMessage = XmlUtils.getBytesAttribute((Element)ml.item(0), "midi");
							// pitch bend carries a 14 bit value, anything else the third byte
							maxValue = (lastMessage[0] & 0xF0) == 0xE0 ? lastMessage[1] | (lastMessage[2] << 7) : lastMessage[2];
							fader.setEnabled(true);
							lastValue = fader.getValue();
							// The live fader value is saved to lastValue and the value backed up
							// at capture-off is put back, mirroring the swap in the off branch.
							fader.setValue(faderBackup);
						}
						else lastMessage = null;
					}
					catch (Exception e)	{	}

					if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x10) == 0)
						System.currentTimeMillis();
					// The map name banner is cleared after 2.5 seconds, but only if it is still
					// the text on the upper display.
					if(list != null && getViewText(ViewIds.upperDisplay).indexOf("MIDI map") != -1) 
					{
						showDisplayTextDelayed(-1, emptyString, 2500);
						showDisplayTextDelayed(-2, emptyString, 0);
					}
				}
				catch(SAXParseException exception) 
				{
					// The text after the first ": " is the parser's message; any "in java" tail is
					// cut off before showing it.
					String n = exception.toString().substring(exception.toString().indexOf(":")+2);
					if(n.indexOf("in java") != -1)	n = n.substring(0, n.indexOf("in java"));
					AppUtils.showChoice(appContext, "Invalid XML!", n, new EditorLauncher(appContext, n), "Show XML", "Cancel");
					return;
				}
				catch(FileNotFoundException exception) 
				{	
					String n = exception.toString().substring(exception.toString().indexOf(":")+2); 		
					// From API 23 a missing file is often a storage or permission problem, so a
					// fuller message is shown.
					if(Build.VERSION.SDK_INT >= 23)
					{
						if(filename.indexOf(".xml") < 0) filename = filename + ".xml";
						AppUtils.showMessage(appContext, "Can not access "+filename+"!", "The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occured. Unable to enter MIDI mode!");
					}
					else AppUtils.showMessage(appContext, "File not found!", n);
					// Clearing lastLabel makes the next label update treat the display as empty.
					lastLabel = "";			
					return;
				}
				catch(Exception e) 				{ e.printStackTrace(); return; }
			}
			catch(Exception e) 				{ e.printStackTrace(); return; }
		}

		try
		{
			if(bypassed)
			{
				// The MIDI input and its receiver are created once and reused on later entries
				// into capture.
				if(audioListener == null) audioListener = openMidiInput();
				if(cInputListener == null) cInputListener = new ControlSurface.DataReceiver();
				audioListener.addReceiver(this.cInputListener);
			}

			if(yes && list != null && labelText != null) 	sendDisplayText(ViewIds.upperDisplay, 5000, ObjectTunnel.getMidiDisplayText(0, -1));
			else 											showDisplayTextDelayed(ViewIds.upperDisplay, bypassed ? ObjectTunnel.getMidiDisplayText(0, -1) :  ObjectTunnel.getDisplayText(0), 0);
			showDisplayTextDelayed(ViewIds.lowerDisplay, bypassed ? ObjectTunnel.getMidiDisplayText(1, -1) :  ObjectTunnel.getDisplayText(1), 0);
		}
		catch(Exception e) 				{ e.printStackTrace(); }
	}

	/* (non-Javadoc)
	 * @see de.rennotro.controlsurface.ControlSurface#handleButton(int, int)
	 */
	@Override
	public boolean handleButton(int id, int status)
	{
		// The low nibble holds the button value; bit 0x100 only marks the button as touched, and
		// bit 0x10 marks it only when pressed.
		int val = status & 0x0f;
		if((status & 0x100) != 0)
		{
			buttonLayout.markTouched(id);
			return true;
		}
		if((status & 0x10) != 0 && val > 0)
			buttonLayout.markTouched(id);
		return handleControlKey(id, val, 0);
	}

	boolean handleTouch(int id, MotionEvent event, int pointer, boolean down)
	{
		try
		{
			if(id == ViewIds.sc_keys_txt && down)
				showKeyboard();
			else if(id == ViewIds.sc_xy_txt && down)	
				showXYPad();
		} catch(Exception e) { }

		try
		{
			if(down) 
			{
				if(touchPoint == null) touchPoint = new Point();
				touchPoint.set((int)event.getX(pointer), (int)event.getY(pointer));
			}
			
			if(id == ViewIds.csf_assign)
			{
				if(statusText.getText().toString().equalsIgnoreCase("NC"))
					new Thread(new ControlSurface.RefreshTask()).start();
			}
			else if(id == ViewIds.csf_tc)
			{
				boolean down2 = TouchUtils.isPointerDown(event, pointer);

				if(down2)
				{
					long time = System.currentTimeMillis();
					// Two touches within 350 ms on the timecode open the big time view instead of
					// scrolling.
					if(time-lastChangeTime < 350)
					{
						openBigTime();
						return true;
					}
					else lastChangeTime = time;
				}
				
				if(sequencerMode == 3)
				{
					defaultTrack = 10;
					return true;
				}
				
				if(screenSize == null) screenSize = new Point();
				if(down2) screenSize.set((int)event.getX(pointer), (int)event.getY(pointer));

				int dir = TouchUtils.getScrollDirection(event, pointer, screenSize, 0, 25);
				if(dir == 0) return true;

				// defaultTrack is the visible timecode length, kept between 9 and 13; going from 9
				// it skips to 11 so the "." and the digit after it appear together.
				if(dir < 0 && defaultTrack < 13) 
				{
					defaultTrack += defaultTrack == 9 ? 2 : 1;
					if(!timecodeFrozen) timecodeView.setText(timecodeView.getText()+(timecodeFrozen ? "" : (defaultTrack == 11 ? ".0" : "0")));
				}
				else if(dir > 0 && defaultTrack > 9)
				{
					defaultTrack -= 1;
					// When shrinking would leave a trailing ".", one more character is dropped so
					// the text never ends on the separator.
					if(timecodeView.getText().toString().lastIndexOf(".") == defaultTrack-1) defaultTrack--;
					if(!timecodeFrozen) timecodeView.setText(timecodeView.getText().toString().substring( 0, defaultTrack));
				}
				// Only the low 4 bits of maxTCLength hold the length; bits under mask 0x0FF0 are
				// kept, the rest dropped.
				saveInt("maxTCLength", (prefs.getInt("maxTCLength", buttonLayout.getDefaultTcLength()) & 0x0FF0 | defaultTrack));
			}
			else if(id == ViewIds.ch_text_upper || id == ViewIds.ch_text_lower)
			{
				if(bypassed && assignmentTarget == 1)
				{
					if(down)
					{
						pollStamp = System.currentTimeMillis();
						if(assignmentTarget == 1)
						{
							Message m = Message.obtain();
							m.what = 0x00010026;
							channels[0].getLocationOnScreen(screenLocation);
							// Column from the touch x relative to the first channel; the lower
							// text row maps to targets 8 to 15.
							int target = (int)((event.getX()-screenLocation[0])/channels[0].getWidth());
							if(target > 7) return true;
							target = id == ViewIds.ch_text_lower ? target+8 : target;
							Bundle b = new Bundle();
							b.putInt("hit", target);
							m.setData(b);
							System.out.println("send >> "+target);
							// A message 600 ms out marks a long press; lifting earlier removes it
							// and treats the touch as a tap that selects a control.
							uiHandler.sendMessageDelayed(m, 600);
						}					
					}
					else 
					{
						if(System.currentTimeMillis()-pollStamp > 600) return true;
					}
					if(down) return true;
					if(TouchUtils.isPointerUp(event, -1))
					{
						uiHandler.removeMessages(0x00010026);
						int col = (int)(event.getX()/channels[0].getWidth());
						if(col < 4)
						{
							if(selectControl(id == ViewIds.ch_text_lower ? col+4 : col)) return true;
						}
					}
				}
				
				// A swipe past 70 pixels moves by a bank of eight channels, and one past 20 moves
				// by a single channel.
				int dir = TouchUtils.getScrollDirection(event, pointer, touchPoint, 0, 70);
				
				if(dir != 0)
				{
					if(bypassed && !connected)
					{
						migrateSettings(-dir*8, 1);
						return true;
					}
					controller.handleResponse(dir > 0 ? 310 : 311, 1);
					try
					{
						// Press and release go out 20 ms apart so the host sees a distinct button
						// tap.
						Thread.currentThread().sleep(20);
					} catch(InterruptedException e) {}
					controller.handleResponse(dir > 0 ? 310 : 311, 0);
				}
				else
				{	
					dir = TouchUtils.getScrollDirection(event, pointer, touchPoint, 0, 20);
					if(dir != 0)
					{
						if(bypassed && !connected)
						{
							migrateSettings(-dir, 1);
							return true;
						}
						if(!buttonLayout.jog(dir > 0 ? -1 : 1, 1))
							controller.handleResponse(dir > 0 ? 312 : 313, 1);
						try
						{
							Thread.currentThread().sleep(20);
						} catch(InterruptedException e) {}
						if(!buttonLayout.jog(dir > 0 ? -1 : 1, 0))
							controller.handleResponse(dir > 0 ? 312 : 313, 0);
						return true;
					}
				}
			}
			else if(id == ViewIds.tcs_assign && !down)
			{
				// Holding longer than one second requests recovery with rec set, except in
				// protocol 3.
				boolean rec = event.getEventTime()-event.getDownTime() > 1000;
				if(buttonLayout != null && buttonLayout.getProtocol() == 3) rec = false;
				setRecovering(!hidden, rec);
			}
		}catch(Exception e) { e.printStackTrace(); }
		return false;
	}
}
