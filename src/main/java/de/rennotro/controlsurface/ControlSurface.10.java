package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base Activity of the control surface views.
 */
public class ControlSurface extends MIDIActivity implements MidiEventListener, MidiStateListener, Logger, ChannelListener, SharedPreferences.OnSharedPreferenceChangeListener  {

	// SURFACE AREA
	protected NavCross navCross;
	protected MultitouchComponent multitouch;
	protected Skin skin;
	int skinRefreshCount;

	protected float scale = 1.0F;

	protected DawcDevice controller;
	protected MIDIService midiService;
	protected Daw controls;
	protected MidiPortManager midiPortManager;
	protected int midiInDevice, midiInDevice2, midiOutDevice, cMidiInDevice, auxSession;
	protected int mode = 0, midiInType = -1, cMidiMode = -1;
	protected int connectivityFlags;

	protected boolean configured, active, dialogShown, armed, autoStart, surfaceLoaded, connected, started;
	protected boolean bigTimeShown;
	protected boolean asyncSendFallback;
	protected boolean local2 = true;
	protected boolean enabled = true;

	private long lastPollTime;

	protected Dialog dialog;
	protected AlertDialog ady;
	private CcChooser ccc;

	protected int windowWidth;

	private byte[][] convertedMidiList;

	protected int bankIndex, faderIndex;
	protected int[] currentFKeys;

	protected Context ctx;
	protected Resources r;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor ed;

	protected Document doc;
	protected MmcSender mmcSender;

	String[] midiStrs = {"Cubase", "Live", "Logic", "ProTools", "Cakewalk", "FL Studio", "Reason", "Reaper", "StudioOne", "Samplitude", "SAWStudio", "Dig.Perf", "Acid/Vegas", "Traktion", "Cubase 7.5+", "Bitwig", "Mixbus"};
	String[] dawButMap = {"", "", "", "", "", "", "", ""};
	String[] dawAxMap = {"", "", "", "", "", "", "", ""};
	String[] dawButMap2 = {"", "", "", "", "", "", "", ""};
	String[] dawAxMap2 = {"", "", "", "", "", "", "", ""};
	protected String[][] dawAxMaps;
	protected int[][] dawAxXtra;

	protected PowerManager.WakeLock wakeLock;
	protected int powerMode;

	protected Handler handler;

	public int getMode() {
		return mode;
	}

	protected DawcDevice getMidiDevice() {
		return controller;
	}

	/**
	 * Plays a surface action by kind. Type 1 taps a key, 4 sends one packed MIDI message, 3 taps a
	 * transport or channel control, 2 sends MMC and 5 sends a stored byte list. Any exception is
	 * printed and swallowed, so a failed send leaves no trace for the caller.
	 */
	public void sendMidi(int type, int value, int channel) {

		try {
			// free version: wear support stops after ten minutes
			if (ObjectTunnel.isFree) {
				if ((ObjectTunnel.featureFlags & 0x1000)!=0)
					return;

				// The ten minute window starts at the first send, not at startup.
				if (lastPollTime==0L)
					lastPollTime = System.currentTimeMillis();

				// After 600000 ms (ten minutes) the 0x1000 bit is set, so every later call returns
				// at the check above without sending.
				if (System.currentTimeMillis()-lastPollTime > 600000L) {
					ObjectTunnel.featureFlags |= 0x1000;
					showDisabledDialog("Wear support");
					((NotificationManager)getSystemService("notification")).cancel(666);
					return;
				}
			}

			int b0, b1, b2;

			switch (type) {
			case 1:
				controller.sendKey(value, 1);
				// Press and release go out 15 ms apart, which blocks the calling thread for that
				// time.
				Thread.currentThread().sleep(15);
				controller.sendKey(value, 0);
				break;
			case 4:
				// The value packs status, data1 and data2 as 0xSSAABB. For example 0x903C40 gives
				// status 0x90, data1 0x3C and data2 0x40.
				b0 = (value>>16)&0xff;
				int length = DeviceUtils.getMessageLength(b0);
				if (length==1) {
					sendBytes(new byte[]{(byte)b0});
				} else if (length==2) {
					// Data bytes are masked to 0x7f so they can never be read as a status byte.
					sendBytes(new byte[]{(byte)b0, (byte)((value>>8)&0x7f)});
				} else if (length==3) {
					b1 = (value>>8)&0x7f;
					b2 = (value)&0x7f;
					// A note off status is played as a full note: first a note on on the same
					// channel, then the original note off 15 ms later.
					if ((b0&0xf0)==0x80) {
						sendBytes(new byte[]{(byte)(0x90|(b0&0xf)), (byte)b1, (byte)b2});
						Thread.currentThread().sleep(15);
						sendBytes(new byte[]{(byte)b0, (byte)b1, (byte)b2});
					} else {
						// note on toggles between on and off per channel
						if ((b0&0xf0)==0x90) {
							// The bit for the given channel remembers whether the last note on was
							// sent as on. The second press turns it into a note off and clears the
							// bit. The channel must be below 32 or the shift wraps.
							int mask = 1<<channel;
							if ((midiInDevice & mask)!=0) {
								b0 = 0x80|(b0&0xf);
								midiInDevice &= ~mask;
							} else {
								midiInDevice |= mask;
							}
						}
						sendBytes(new byte[]{(byte)b0, (byte)b1, (byte)b2});
					}
				}
				break;
			case 3:
				// Values below ctrln.length are named transport controls. The next 32 are channel
				// buttons, four per bank (value 5 means bank 1, fader 1). Anything above that is
				// sent as a button pressed between two presses of button 470.
				if (value<Daw.ctrln.length) {
					int key = mapTransportKey(Daw.ctrln[value]);
					if (key!=-1) {
						controller.sendKey(key, 1);
						Thread.currentThread().sleep(15);
						controller.sendKey(key, 0);
					} else {
						// The control handler gets the first chance; the futn button is sent only
						// when it returns false.
						if (!controls.handleControl(Daw.ctrln[value], 1, false, false))
							controller.sendButton(Daw.futn[value], 1);
						Thread.currentThread().sleep(15);
						if (!controls.handleControl(Daw.ctrln[value], 0, false, false))
							controller.sendButton(Daw.futn[value], 0);
					}

				} else if (value<Daw.ctrln.length+32) {
					value -= Daw.ctrln.length;
					int bank = value/4;
					int fader = value%4;
					controller.sendChannelButton(bank, 1<<fader, 1);
					Thread.currentThread().sleep(15);
					controller.sendChannelButton(bank, 1<<fader, 0);
				} else {
					value -= Daw.ctrln.length+32;
					controller.beginSequence();

					controller.sendButton(470, 1);
					controller.sendButton(470, 0);

					controller.sendButton(471+value, 1);
					controller.sendButton(471+value, 0);

					controller.sendButton(470, 1);
					controller.sendButton(470, 0);
					controller.endSequence();
				}

				break;
			case 2:
				// The MMC sender is created lazily. The target is read again on every call, so a
				// changed mmcTarget preference takes effect at once. If midiService is null on the
				// first call, mmcSender stays null and the exception is swallowed below.
				if (mmcSender==null && midiService!=null)
					mmcSender = new MmcSender(Integer.valueOf(prefs.getString("mmcTarget", "127")), midiService.getOutput(auxSession, this));
				mmcSender.setTarget(Integer.valueOf(prefs.getString("mmcTarget", "127")).intValue());

				switch (value) {
				case 500:
					mmcSender.send(5, 0, 0);
					break;
				case 501:
					mmcSender.send(4, 0, 0);
					break;
				case 502:
					mmcSender.send(1, 0, 0);
					break;
				case 503:
					mmcSender.send(2, 0, 0);
					break;
				case 504:
					// Value 504 toggles, sending 6 and 7 in turn.
					bigTimeShown = !bigTimeShown;
					mmcSender.send(bigTimeShown?6:7, 0,0);
					break;
				}

				break;
			case 5:
				// Maps are loaded once and cached. Channel is the index into the list.
				if (convertedMidiList==null)
					convertedMidiList = loadMidiMaps();

				sendBytes(convertedMidiList[channel]);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after port p was removed. If p was one of the ports in use, a dialog offers to change
	 * ports or exit. Otherwise every stored port index above p is shifted to match the new
	 * numbering.
	 */
	protected void recheckPortIndices(int p) {

		try {
			if (ed==null)
				ed = prefs.edit();

			DeviceUtils.logIfVerbose(1, "RecheckIndices "+p+" "+midiInDevice2+" usbMode "+midiInType+" "+prefs.getString("midiInName", "??"));
			if (p==midiInDevice2 || p==midiOutDevice) {

				AlertDialog.Builder b = new AlertDialog.Builder(ObjectTunnel.currentActivity==null?ctx:ObjectTunnel.currentActivity);
				b.setTitle("TouchDAW");
				b.setMessage("The DAW Controller's MIDI port was removed:\n\n"+prefs.getString("midiInName", "")+"\n\n"+
						"Please change ports or restart with the interface connected and reselect it.");

				b.setPositiveButton("Change Ports", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							connectivityFlags = 0;
							midiOutDevice = 2;
							midiInDevice2 = 2;
							ed.putString("MIDI_in", "2");
							ed.putString("MIDI_out", "2");
							ed.commit();
							startSetup();
						} catch (Exception e) {}
					}
				});

				b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ed.putString("MIDI_in", "2");
							ed.putString("MIDI_out", "2");
							ed.putString("midiInName", MidiSupport.getName(2));
							ed.putString("midiOutName", MidiSupport.getName(2));
							DeviceUtils.logIfVerbose(-1, "usbMode "+midiInType+" "+connectivityFlags);
							if (midiInType==5 || midiInType==7) {
								connectivityFlags &= ~(midiInType==5?16:32);
								ed.putInt("lastConnectivity", connectivityFlags);
							}

							ed.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Activity current = ObjectTunnel.currentActivity;
						if (current!=null)
							current.finish();
						exit();
					}
				});

				// The dialog must be shown on the UI thread; from any other thread it is posted to
				// the handler.
				if (Thread.currentThread().equals(Looper.getMainLooper()))
					b.show();
				else {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								b.show();
							} catch (Exception e) {}
						}
					};
					handler.post(r);
				}
				return;
			}
			if (p==cMidiInDevice || p==auxSession) {
				AlertDialog.Builder b = new AlertDialog.Builder(ObjectTunnel.currentActivity==null?ctx:ObjectTunnel.currentActivity);
				b.setTitle("TouchDAW");
				b.setMessage("The MIDI controller's port was removed:\n"+prefs.getString("cMidiOutName", "")+
						"\n\nPlease change ports or restart with the interface connected and reselect it.");

				b.setPositiveButton("Change Ports", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							connectivityFlags = 0;
							auxSession = 3;
							cMidiInDevice = 3;
							ed.putString("C_MIDI_in", "3");
							ed.putString("C_MIDI_out", "3");
							ed.commit();
							resetConnection();
						} catch (Exception e) {}
					}
				});

				b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ed.putString("C_MIDI_in", "3");
							ed.putString("C_MIDI_out", "3");

							ed.putString("cMidiInName", MidiSupport.getName(3));
							ed.putString("cMidiOutName", MidiSupport.getName(3));

							if (cMidiMode==5 || cMidiMode==7) {
								connectivityFlags &= ~(cMidiMode==5?16:32);
								ed.putInt("lastConnectivity", connectivityFlags);
							}

							ed.commit();
						} catch (Exception e) {}
						Activity current = ObjectTunnel.currentActivity;
						if (current!=null)
							current.finish();
						exit();
					}
				});

				if (Thread.currentThread().equals(Looper.getMainLooper()))
					b.show();
				else {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								b.show();
							} catch (Exception e) {}
						}
					};
					handler.post(r);
				}
				return;
			}
			// A port below ours was removed, so our index moves. The saved port name is looked up
			// first. If the name is not found, the index is just decremented by one.
			if(p<midiInDevice2) {
				int n = midiInDevice2;
				String c = prefs.getString("midiInName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							midiInDevice2 = i;
							break;
						}
					}
				if (n==midiInDevice2)
					midiInDevice2--;
				ed.putString("MIDI_in", String.valueOf(midiInDevice2));
			}
			if(p<midiOutDevice) {
				int n = midiOutDevice;
				String c = prefs.getString("midiOutName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							midiOutDevice = i;
							break;
						}
					}
				if (n==midiOutDevice)
					midiOutDevice--;
				ed.putString("MIDI_out", String.valueOf(midiOutDevice));
			}
			if(p<auxSession) {
				int n = auxSession;
				String c = prefs.getString("cMidiOutName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							auxSession = i;
							break;
						}
					}
				if (n==auxSession)
					auxSession--;
				ed.putString("C_MIDI_out", String.valueOf(auxSession));
			}
			if(p<cMidiInDevice) {
				int n = cMidiInDevice;
				String c = prefs.getString("cMidiInName", null);
				if (c!=null)
					for (int i=0; i<MidiSupport.getPortCount(); i++) {
						if (MidiSupport.getName(i).equalsIgnoreCase(c)) {
							cMidiInDevice = i;
							break;
						}
					}
				if (n==cMidiInDevice)
					cMidiInDevice--;
				ed.putString("C_MIDI_in", String.valueOf(cMidiInDevice));
			}
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Connectivity is read again after the port change and saved. The MIDI port manager
			// adds its own flags only above API level 22.
			connectivityFlags = MidiSupport.getConnectivity((Context)this);
			if (Build.VERSION.SDK_INT>22)
				connectivityFlags |= midiPortManager.getConnectivity();
			ed.putInt("lastConnectivity", connectivityFlags);
			ed.commit();
		} catch (Exception e) { }

	}

	protected void cancelHandlerMessages() {
		try {
			handler.removeMessages(4);
			handler.removeMessages(5);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the function key controls of the given section, creating
	 * eight default entries if there are none yet.
	 */
	protected NodeList getFunctionKeys(String section) {
		// Returns null when there is no document or no such section.
		Document document = doc;
		if (document==null)
			return null;
		Element element = XmlUtils.findElement(document.getDocumentElement(), section, -1);
		if (element==null)
			return null;
		NodeList fkeys = element.getElementsByTagName("fkeys");
		Element fkeyElement = (Element)fkeys.item(0);
		if (fkeyElement==null)
			fkeyElement = XmlUtils.addElement(doc, element, "fkeys");
		NodeList controlNodes = fkeyElement.getElementsByTagName("control");
		if (controlNodes==null || controlNodes.getLength()==0) {
			// The defaults are note on messages on channels 0 to 7, with data 0x1F and 0x41.
			for (int i=0; i<8; i++)
				XmlUtils.getChild((Node)fkeyElement, "control", i).setAttribute("midi", "0x9"+String.valueOf(i)+",0x1F, 0x41");
		}
		return fkeyElement.getElementsByTagName("control");
	}

	/**
	 * Copies labels into one of the label maps, all eight or only the one at index.
	 */
	void setLabels(int map, String[] labels, int index) {

		// A negative index copies all eight entries. Out of range indices and short label arrays
		// are skipped silently because the exception is caught.
		int from = index<0?0:index;
		int to = index<0?8:index+1;
		for (int i=from; i<to; i++) {
			try {
				switch (map) {
				case 0:
					dawButMap[i] = labels[i];
					break;
				case 1:
					dawAxMap[i] = labels[i];
					break;
				case 2:
					dawButMap2[i] = labels[i];
					break;
				case 3:
					dawAxMap2[i] = labels[i];
					break;
				case 4:
					dawAxMaps[0][i] = labels[i];
					break;
				case 5:
					dawAxMaps[1][i] = labels[i];
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	protected void savePreference(String name, String value) {
		try {
			if (ed==null)
				ed = prefs.edit();
			ed.putString(name, value);
			ed.commit();

		} catch (Exception e) {

		}
	}

	/**
	 * Once a blocking send fails with NetworkOnMainThreadException, every later send goes async.
	 * The message that raised it is dropped.
	 */
	void sendBytes(byte[] b) {

		try {
			if (asyncSendFallback)
				getMidiOutput().sendAsync(b);
			else
				getMidiOutput().send(b);
		} catch (NetworkOnMainThreadException e) {
			asyncSendFallback = true;
			e.printStackTrace();
		} catch (Exception e1) {
		}
	}

	public NodeList getNodes(String src, String id) throws IOException, ParserConfigurationException, SAXException {
		return getMapNodesForced(src, id, false);
	}

	protected void applySkin(Skin newSkin) {
		// An equal skin is skipped only once the refresh counter has run down. Each call
		// decrements the counter, so a positive count forces that many reapplies.
		if ((--skinRefreshCount <=0) && skin!=null && newSkin!=null && skin.equals(newSkin))
			return;
		skin = newSkin;
		// Theme and colour scale come from preferences and are applied to the skin before any view
		// is painted.
		skin.setTheme(Integer.parseInt(prefs.getString("phs_theme", "0")));
		skin.setColorScale(Float.parseFloat(prefs.getString("phs_colscale", "1.0")));

		if (skin!=null && skin.isColored()) {
			try {
				ObjectTunnel.recordBitmap = DeviceUtils.createCircleBitmap(r, this instanceof TabletView?R.drawable.csf_record_0:R.drawable.record_0, skin.getColor(3), windowWidth, scale);
			} catch (Exception e) {}
		}

		applySkin((ViewGroup)findViewById(R.id.top), newSkin);
	}

	/**
	 * A negative mode releases the wake lock and hands power control to the MIDI service. Zero
	 * releases it without taking a new one. A positive mode is passed to newWakeLock as the lock
	 * level. At 10 or above, the window also keeps the screen on.
	 */
	protected void setPowerMode(int powerPrefs) {

		if (powerPrefs==powerMode)
			return;

		powerMode = powerPrefs;
		DeviceUtils.logIfVerbose(1, "new power preference "+powerMode);

		if (powerMode<0) {
			try {
				if (wakeLock!=null) {
					wakeLock.release();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

			} catch (Exception e) {}
			try {
				midiService.setFlagBit(true);
			} catch (Exception e) {}
			return;
		}
		try {
			if (wakeLock!=null) {
				// The old lock is always released before a new one is taken, so locks never stack.
				try {wakeLock.release();} catch (RuntimeException e) {e.printStackTrace();}
			}
			if (powerMode!=0) {
				wakeLock = ((PowerManager)getSystemService("power")).newWakeLock(powerMode, "tdaw:PocketControlWakeLock");
				wakeLock.acquire();
				if (powerMode>=10) {
					try {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Exception e) {}
				}

				DeviceUtils.logIfVerbose(1, "wakelock aquired, powerMode: "+powerMode);
				return;
			}
			wakeLock = null;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				// If acquiring the lock fails, the window keeps the screen on instead, but only
				// above API 21 with a mode of 6 or more.
				if (Build.VERSION.SDK_INT>21 && powerPrefs>=6)
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e1) {}
			return;
		}
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {}

	}
}
