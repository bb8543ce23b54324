package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.nmj.MidiSupport;
import app.device.DawcDevice;
import app.device.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.PortListener, Logger, MapProvider,
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected int lastLevel;

	protected long lastLoadTime;

	protected boolean connected;

	protected boolean active;

	protected Document layoutDocument;

	protected boolean enabled;

	private NodeList altNodeList;

	protected boolean calibrating;

	protected boolean inverted;

	private Element currentController;

	protected boolean awaitingServer;

	protected boolean joined;

	protected boolean hidden;

	protected long lastConnectivityTime;

	protected long lastSendTime;

	protected MIDIService midiService;

	protected DawProfile buttonLayout;

	protected DawcDevice controller;

	protected float touchScale;

	protected SharedPreferences prefs;

	protected int screenWidth;

	/** preferences editing support */
	protected SharedPreferences.Editor prefsEditor;

	/** convenience references to Resources */
	protected Resources appResources;

	protected Handler uiHandler;

	protected int bankIndex2;

	protected NavCross navCross;

	/** convenience reference to touch area */
	protected MultitouchComponent multitouch;

	protected AlertDialog alertDialog;

	protected int midiInPort2;

	private ConnectionWizard connectPicker;

	protected int midiOutPort;

	protected int curPortFlags;

	protected boolean dawInitPending;

	protected boolean dawConnected;

	protected boolean dialogShown;

	protected boolean delayedSent;

	protected int lastValueA;

	protected int lastValueB;

	protected int sequencerMode = 14;

	protected float scale = 1.0F;

	protected String lastLabel = "";

	String[] displayTexts = {"", "", "", "", "", "", "", ""};

	protected int[] colors;

	class InputListener implements de.rennotro.nmj.MidiListener {
		@Override
		public void messageReceived(int source, int index, byte[] data, long timeStamp) {
			ControlSurface.this.processMidi(data);
		}
	}

	protected void applySkin(final ViewGroup vg, final Skin skin) {
		try {
			skin.applyToGroup(vg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// check each item for Skin support
			int N = vg.getChildCount();
			for (int i = 0; i < N; i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					try {
						// Child groups are skinned recursively, so a failure in one subtree does
						// not stop its siblings.
						applySkin((ViewGroup) v, skin);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (v instanceof Skinnable) {
					Skinnable c = (Skinnable) v;
					if (skin != null) {
						c.setRenderer(skin.createRenderer(c));
					} else {
						c.setRenderer(null);
					}
					// Skinned views are redrawn again after 100 ms on Jelly Bean up to KitKat
					// only.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						v.postInvalidateDelayed(100);
					}
				} else if (v instanceof ImageView) {
					try {
						skin.applyTo(v);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set image, title and colour state of an image button.
	 * @param btID id of button to be styled
	 * @param res id of resource to be used as image (-1 to ignore image)
	 * @param cAct colour state (-1 to ignore, 0 for default, 1 to 3 for theme states, else a colour)
	 * @param text title shown instead of the image, or null
	 */
	protected void setButtonStyle(int btID, int res, int cAct, String text) {
		try {
			View v = findViewById(btID);
			if (v == null) return;
			if (v instanceof ImageButton) {
				ImageButton b = (ImageButton) v;
				if (res != -1) {
					b.setImageResource(res);
					b.setTag(Integer.valueOf(res));
				}
				if (cAct != -1) {
					if (cAct == 0) {
						b.setBackgroundColor(getResources().getColor(
								Colors.button_bg)); // default
					} else if (cAct == 1) {
						b.setBackgroundColor(colors[9]);
					} else if (cAct == 2) {
						b.setBackgroundColor(colors[10]);
					} else
						b.setBackgroundColor(cAct);
				}
			} else if (v instanceof de.rennotro.android.widget.ImageButton) {
				de.rennotro.android.widget.ImageButton b = (de.rennotro.android.widget.ImageButton) v;
				if (text != null) {
					b.setTitle(text);
					b.setImageResource(-1);
				} else if (res != -1) {
					b.setTitle(null);
					b.setImageResource(res);
					b.setTag(Integer.valueOf(res));
				}
				if (cAct != -1) {
					if (cAct == 0) {
						b.applyState(0,
								getResources().getColor(Colors.button_bg)); // default
					} else if (cAct == 1) {
						b.applyState(1, -1);
					} else if (cAct == 2) {
						b.applyState(2,
								colors[9]);
					} else if (cAct == 3) {
						b.applyState(1,
								colors[10]);
					} else {
						// A custom colour shows the toggled state unless it equals colors[8] or is
						// near gray.
						int toggle = (cAct != colors[8])
								&& !DeviceUtils.isNearGray(cAct) ? 1
								: 0;
						b.applyState(toggle, cAct);
					}
				}
			}
		} catch (Exception e) {
		}
	}


	protected void setBooleanPref(String name, boolean val) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.putBoolean(name, val);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	protected int getIntPref(String name, int defVal) {
		int res = defVal;
		try {
			res = prefs.getInt(name, defVal);
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				// A value stored as a string makes getInt throw, so it is parsed instead. If
				// parsing also fails, defVal is returned.
				res = Integer.valueOf(prefs.getString(name,
						String.valueOf(defVal)));
			} catch (Exception e2) {
			}
		}
		return res;
	}

	int getBankIndex() {
		return bankIndex2;
	}

	/**
	 * Update title, icon and colour of a visible titled button.
	 * @param resId resource id
	 * @param text title, shown in upper case (null to keep)
	 * @param res icon id (-1 to keep)
	 * @param cAct colour state (-1 to keep, 0 idle, 1 active, 2 emphasized, else a colour)
	 */
	void setTitledButton(int resId, String text, int res, int cAct) {
		try {
			TitledButton b = (TitledButton) findViewById(resId);
			if (b.getVisibility() == View.GONE) {
				return;
			} else {
				if (text != null) b.setTitle(((String) text).toUpperCase());
				if (res != -1)
					b.setIcon(res);
				if (cAct != -1) {
					if (cAct == 0) {
						b.applyState(0, -1);
					} else if (cAct == 1) {
						b.applyState(
								1, -1);
					} else if (cAct == 2) {
						b.setButtonColor(colors[10]);
					} else
						b.setButtonColor(cAct);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the DAW controller for the current sequencer mode and ports.
	 * @param connID connection type
	 */
	protected void createMidiSender(final int connID) {
		try {
			controller = midiService.createConnector(sequencerMode, connID, midiInPort2, midiOutPort);
			controller.addListener(this);
			controller.setMute(prefs.getBoolean("autobank", false));
			ObjectTunnel.setDevice(controller);
			if (dialogShown)
				midiService.setFlagBit(true);
			isSessionVisible(sequencerMode);
		} catch (Exception e) {
		}
	}

	/**
	 * Show display text without delay.
	 *
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 */
	void showDisplayText(int viewID, CharSequence s) {
		showDisplayTextDelayed(viewID, s, 0);
	}

	/**
	 * Show display text after a delay.
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 * @param delay a delay time after that text is applied
	 */
	void showDisplayTextDelayed(final int viewID, CharSequence s, final int delay) {
		showDisplayTextForced(viewID, s, delay, false);
	}

	/**
	 * Update view with ID to some text, directly or through the ui handler.
	 * <p>-1 and -2 as view ID clear the upper and lower display.
	 * @param viewID id of view to be updated
	 * @param s the text we want in there
	 * @param delay a delay time after that text is applied
	 * @param force if true, the display views are addressed by their view ID
	 */
	void showDisplayTextForced(final int viewID, CharSequence s, final int delay, boolean force) {
		try {
			// A null text, or text equal to what is already shown ignoring case, is dropped
			// without a message.
			if (s == null || getViewText(viewID).equalsIgnoreCase(s.toString()))
				return;
			// Only an immediate update for a real view id is applied directly, and only when the
			// current thread id equals lastSendTime; everything else goes through uiHandler.
			if (delay == 0 && viewID != -1 && viewID != -2 &&
					Thread.currentThread().getId() == lastSendTime) {
				TextView v = (TextView) findViewById(viewID);
				if (v != null) v.setText(s);
			} else {
				Message m = Message.obtain();
				Bundle b = new Bundle();
				b.clear();
				// For a TabletView, display views are sent as message 3 with a key naming the
				// slot. With force set, the upper, lower and assignment display ids are instead
				// sent by view id as message 2162.
				if (this instanceof TabletView) {
					m.what = 3;
					String tId = "txt";
					if (viewID == 0 || (viewID == ViewIds.upperDisplay && !force))
						tId = "display_1";
					else if (viewID == 1 || (viewID == ViewIds.lowerDisplay && !force))
						tId = "display_2";
					else if (viewID == ViewIds.assignmentDisplay && !force)
						tId = "display_3";
					else if (viewID == -1)
						tId = "clear_upper";
					else if (viewID == -2)
						tId = "clear_lower";
					else {
						m.what = 2162;
						b.putInt("displayID", viewID);
					}
					b.putCharSequence(tId, s);
				} else {
					m.what = 2162;
					b.putInt("displayID", viewID);
					b.putCharSequence("txt", s);
				}
				m.setData(b);
				uiHandler.sendMessageDelayed(m, delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void postUiDelayed(final Runnable r, final int delay) {
		try {
			uiHandler.postDelayed(r, delay);
		} catch (Exception e) {
		}
	}

	protected boolean checkFreeVersion(final String info, final int type) {
		return checkNagTimeout(info, type, lastConnectivityTime);
	}

	/**
	 * In the free version, a feature is no longer available 15 minutes after lastTime.
	 * @param s name of the feature
	 * @param type 0 to show the nag message
	 * @param lastTime start of the period
	 * @return false if the feature is no longer available
	 */
	protected boolean checkNagTimeout(final String s, final int type,
	                                  final long lastTime) {
		// 900000 ms is 15 minutes after lastTime. Only the free build is limited.
		if (ObjectTunnel.isFree && System.currentTimeMillis() - lastTime >= 900000L) {
			if (type == 0)
				setLabelText("nagDialog_" + s
						+ " "
						+ (s.toLowerCase().indexOf("no more") != -1 ? ""
						: "no longer") + " available in free version.");
			return false;
		}
		return true;
	}

	public NodeList getMapNodes(final String path, final String queryString) throws IOException, ParserConfigurationException, SAXException {
		Document doc;
		if (path.toLowerCase().indexOf("_extender") != -1) {
			doc = loadExtenderMap(1);
		} else
			doc = loadMidiMap("midi_maps", path, 0);
		if (doc == null) return null;
		// The query has the form "element/subelement". The first part is matched by id, the second
		// by tag name.
		String[] pathEl = queryString.split("/");
		return XmlUtils.findChildById(doc.getDocumentElement(), pathEl[0],
				-1).getElementsByTagName(pathEl[1]);
	}

	/**
	 * Load a MIDI map XML document from the external files folder.
	 *
	 * @param mapFolder    sub folder holding the maps ("midi_maps" if null)
	 * @param prefKey      file name of the map (the stored map if null)
	 * @param ignoreCached map section; returns null if the file is unchanged and that section is already cached
	 */
	private Document loadMidiMap(String mapFolder, String prefKey, final int ignoreCached) throws IOException, ParserConfigurationException, SAXException {
		if (prefKey.toLowerCase().indexOf("_extender") != -1) {
			return loadExtenderMap(1);
		}
		connected = false;
		if (mapFolder == null) mapFolder = "midi_maps";
		if (prefKey == null) prefKey = prefs.getString(
				"midi_map", "default.xml");
		if (prefKey.indexOf(".xml") < 0) prefKey += ".xml";
		File rootApp = getExternalFilesDir(null);
		File fold = new File(rootApp, mapFolder);
		File mapFile = new File(fold, prefKey);
		// When the same file name is requested and its modification time is unchanged, null is
		// returned if the requested section is already cached in ObjectTunnel. Section 0 is the
		// map, 1 the xy-pads, 2 the keyboard, 4 the keys and 5 the gamepad; any other value always
		// reloads.
		if (lastLabel.equalsIgnoreCase(prefKey) && lastLoadTime == mapFile.lastModified()) {
			if (ignoreCached == 0 && ObjectTunnel.mapNodes != null)
				return null;
			if (ignoreCached == 1 && ObjectTunnel.xyNodes != null)
				return null;
			if (ignoreCached == 2 && ObjectTunnel.keyboardNodes != null)
				return null;
			if (ignoreCached == 4 && ObjectTunnel.keyNodes != null)
				return null;
			if (ignoreCached == 5 && ObjectTunnel.gamepadNodes != null)
				return null;
		}
		lastLabel = prefKey;
		lastLoadTime = mapFile.lastModified();
		DeviceUtils.log(1, "loading midi map: " + prefKey + ", last mod: "
				+ new Date(mapFile.lastModified()));
		layoutDocument = XmlUtils.parseFile(mapFile);
		try {
			// If upgradeXml changes the document, it is written back to the map file; write
			// failures are ignored and the parsed document is still returned.
			if (upgradeXml())
				XmlUtils.writeDocument(layoutDocument, mapFile);
		} catch (Exception e) {
		}
		return layoutDocument;
	}

	/**
	 * get nodes from MIDI map, querying subelements
	 * via "element/subelement"
	 * @param prefKey file name of the map
	 * @param paths "element/subelement" path to the nodes
	 * @param forceUpdate if true, map will be re-read even if it seems to be loaded already
	 * @return the matching nodes, or null if the element is missing
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	protected NodeList getMapNodesForced(final String prefKey, final String paths, final boolean forceUpdate) throws IOException, ParserConfigurationException, SAXException {
		// The section flag is chosen by the first matching name in this order, so a path
		// containing "xy-pads" wins over "keys". "workshop" maps to 6, which has no cache branch
		// and therefore always reloads.
		int ignoreFlag = (paths.indexOf("xy-pads") != -1 ? 1
				: (paths.indexOf("keyboard") != -1 ? 2
						: (paths.indexOf("workshop") != -1 ? 6
								: ((paths.indexOf("keys") != -1 ? 4 : (paths
								.indexOf("gamepad") != -1 ? 5 : 0))))));
		// A last load time of -1 can never match a file's modification time, so the cache check in
		// loadMidiMap is bypassed.
		if (forceUpdate)
			lastLoadTime = -1;
		if (layoutDocument == null || forceUpdate)
			layoutDocument = loadMidiMap("midi_maps", prefKey, ignoreFlag);
		String[] path = paths.split("/");
		Element top = XmlUtils.findChildById(layoutDocument.getDocumentElement(),
				path[0], -1);
		if (top == null)
			return null;
		return top.getElementsByTagName(path[1]);
	}

	/**
	 * Apply the colours at indices 3, 4 and 14 of the colour table to the
	 * touch components, the record button and the level meters.
	 * @param color1 colour for index 3
	 * @param color2 colour for index 4
	 * @param level colour for the level meters
	 * @param force passed on to ObjectTunnel
	 */
	protected void updateMeters(final int color1, final int color2, final int level, boolean force) {
		try {
			// While the output monitor exists but is inactive, the colours are only remembered in
			// the last values and not applied to views.
			if (ObjectTunnel.getOutputMonitor() != null && !ObjectTunnel.getOutputMonitor().isActive()) {
				if (this instanceof ChannelStrip)
					notifyPort(3, color1);
				lastValueA = color1;
				lastValueB = color2;
				lastLevel = level;
				return;
			}
			ObjectTunnel.setColors(color1, color2, level, force);
			ArrayList<View> ms = DeviceUtils.collectViews(
					(ViewGroup) findViewById(ViewIds.top), null, false);
			// Each colour is applied when it differs from the table entry or from the last value
			// applied.
			if (color1 != colors[3]
					|| color1 != lastValueA) {
				// Index 9 is kept in step with index 3, as it is the colour setButtonStyle uses
				// for state 1.
				colors[3] = color1;
				colors[9] = color1;
				for (View v : ms) {
					if (v instanceof MultitouchComponent)
						((MultitouchComponent) v).setColorAt(
								3, color1);
				}
				notifyPort(3, color1);
				try {
					/* record button icon */
					ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(appResources, (this instanceof TabletView) ? DrawableIds.csf_record_0 : DrawableIds.record_0, colors[3], screenWidth, scale);
					if (this instanceof TabletView)
						((TransportButton) findViewById(ViewIds.csf_rec)).setIcon(ObjectTunnel.recordIcon);
					else
						((de.rennotro.android.widget.ImageButton) findViewById(ViewIds.rec)).setImageBitmap(ObjectTunnel.recordIcon);

				} catch (Exception e) {
					e.printStackTrace();
				}
				lastValueA = color1;
			}
			if (color2 != colors[4]
					|| color2 != lastValueB) {
				for (View v : ms) {
					if (v instanceof MultitouchComponent)
						((MultitouchComponent) v).setColorAt(
								4, color2);
				}
				notifyPort(4, color2);
				lastValueB = color2;
			}
			if (level != colors[14]
					|| level != lastLevel) {
				colors[14] = level;
				for (View v : ms) {
					if (v instanceof LevelMeter)
						((LevelMeter) v).setColor(
								1, level);
				}
				lastLevel = level;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove entry from preferences
	 * @param tag key
	 */
	protected void removePref(String tag) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.remove(tag);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * value to preferences under some key
	 * @param tag key
	 * @param val value
	 */
	protected void savePrefLong(String tag, long val) {
		try {
			if (prefsEditor == null)
				prefsEditor = prefs.edit();
			prefsEditor.putLong(tag, val);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	protected boolean getBoolPref(String tag, boolean defVal) {
		try {
			return prefs.getBoolean(tag, defVal);
		} catch (Exception e) {
		}
		return defVal;
	}

	protected void setUiScale(float f) {
		touchScale = f;
	}

	/**
	 * Open the settings activity.
	 *
	 * @param c
	 *            calling context
	 */
	protected boolean openSettings(Context c) {
		Intent intent = new Intent(c, SettingsActivity.class);
		// The settings screen is started with request code 1638; the MIDI flags are set before it
		// opens.
		MidiSupport.setFlags(-1, 0x01000000);
		MidiSupport.prepare(c);
		startActivityForResult(intent, 1638);
		return true;
	}

	/**
	 * Handle gamepad input through the gamepad bindings of the MIDI map. If the default
	 * map has no bindings, they are created by GamepadMapper.
	 * @param m motion event (if we are dealing with axis)
	 * @param k key event (for buttons)
	 * @return true if event was processed at gamepad level (other handlers shouldn't do anything)
	 */
	protected boolean handleGamepadEvent(MotionEvent m, KeyEvent k) {
		try {
			// Gamepad axis APIs used here start at Honeycomb MR1, so older devices fall back to
			// the normal handlers.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
				return false;
			// Bindings are looked up again whenever they or the map document are missing. Only
			// default.xml gets bindings generated when it has none.
			if (altNodeList == null
					|| layoutDocument == null) {
				String map = prefs.getString(
						"midi_map", "default.xml");
				altNodeList = getNodes(map, "gamepad/gpc");
				if (altNodeList == null) {
					if (map.equalsIgnoreCase("default.xml")) {
						if (layoutDocument == null)
							layoutDocument = loadMidiMap("midi_maps", map, 5);
						altNodeList = GamepadMapper.createKeysElement(this, layoutDocument);
					}
				}
				currentController = ((Element) altNodeList.item(0)
						.getParentNode());
				ObjectTunnel.gamepadNodes = altNodeList;
			}
			if (currentController.hasAttribute("active")) {
				String act = currentController.getAttribute("active");
				// When the controller element is marked inactive, the event is consumed but
				// nothing is sent, so other handlers do not act on it either.
				if (!act.equalsIgnoreCase("true"))
					return true;
			}
			if (m != null) {
				int mask = GamepadMapper.readAxes(m);
				for (int i = 0; i < GamepadMapper.axisCodes.length; i++) {
					if ((1 << i & mask) != 0) {
						float v = m.getAxisValue(
								GamepadMapper.axisCodes[i], 0);
						// the first four axes range from -1 to 1
						if (i < 4)
							v = (v + 1f) / 2f;
						sendGamepadValue(altNodeList,
								GamepadMapper.axisCodes[i], 0, v);
					}
				}
				if (m.getAction() == MotionEvent.ACTION_CANCEL) {
				}
				return true;
			} else if (k != null) {
				int code = k.getKeyCode();
				int action = k.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0;
				return sendGamepadValue(altNodeList, code, action, -1f);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	boolean sendGamepadValue(NodeList list, int code, int action, float val) {
		try {
			for (int i = 0; i < list.getLength(); i++) {
				if (Integer.parseInt(((Element) list.item(i)).getAttribute("code")) == code) {
					String target = ((Element) list.item(i)).getAttribute("cmd");
					if (target.startsWith("0x")) {
						byte[] data = DeviceUtils.parseHexBytes(target);
						int stMax = data[data.length - 1] & 0xff;
						// Pitch bend carries a 14-bit value, LSB in data[1] and MSB in data[2], so
						// its maximum is rebuilt from both bytes; for example 0x7F, 0x7F gives
						// 16383. Other messages use their last byte as the maximum.
						if ((data[0] & 0xF0) == 0xE0) {
							stMax = (data[2] << 7) | data[1];
						}
						int ln = DeviceUtils.getUtf8SequenceLength(data[0]);
						boolean vel = (data[0] & 0xF0) == 0x80;
						// On release a note-off binding does nothing, and any other binding is
						// sent with the byte at ln - 1 zeroed.
						if (action == 0) {
							if (vel)
								return true;
							data[ln - 1] = 0;
						} else if (vel) {
							// note off commands toggle between note on and note off
							if (!((Element) list.item(i)).hasAttribute("state")) {
								((Element) list.item(i)).setAttribute("state", "true");
								data[0] |= 0x90;
							} else {
								((Element) list.item(i)).removeAttribute("state");
								data[2] = 64;
							}
						}
						// Only axis values in 0..1 take this branch; buttons pass -1 and fall
						// through to the on/off byte below.
						if (val >= 0f && val <= 1f) {
							// "lv" holds the last sent value, so repeats are skipped. Near the
							// centre (within 3 of stMax / 2) a one-step change is also skipped to
							// swallow stick jitter. With stMax 127 the centre is 63, so a move
							// from 62 to 63 is not sent.
							if (((Element) list.item(i)).hasAttribute("lv")) {
								int lt = Integer.parseInt(((Element) list.item(i)).getAttribute("lv"));
								int lv = (int) (stMax * val);
								if (lt == lv || (Math.abs(lt - (stMax / 2)) <= 3
										&& Math.abs(lt - lv) == 1))
									continue;
							}
							// Note on and note off statuses (0x8n, 0x9n) cannot send intermediate
							// values: above 0.5 they send stMax, otherwise 0.
							if ((data[0] & 0xF0) <= 0x90)
								data[data.length - 1] = (byte) (val > 0.5f ? stMax : 0);
							else if ((data[0] & 0xF0) != 0xE0)
								data[data.length - 1] = (byte) (int) (stMax * val);
							else {
								// A 14-bit value is split back into two 7-bit bytes, LSB first;
								// for example 8192 becomes 0x00, 0x40.
								int v = (int) (stMax * val);
								data[1] = (byte) (v & 0x7f);
								data[2] = (byte) ((v >> 7) & 0x7f);
							}
							((Element) list.item(i)).setAttribute("lv", String.valueOf((int) (stMax * val)));
						} else
							data[data.length - 1] = (byte) (stMax * action);
						getMidiOutput().send(data);
						return true;
					} else if (target.startsWith("tdaw_")) {
						if (action != 1)
							return true;
						if (target.contains("TouchDAW"))
							switchActivity();
						else if (target.contains("Mixer") && !(this instanceof TabletView))
							canReconnect();
						else if (target.contains("Keyboard"))
							openKeyboard();
						else if (target.contains("XY"))
							openXyPad();
						else if (target.contains("Transport") && !(this instanceof TabletView))
							supportsMidi();
						else if (target.contains("Setup"))
							openSetup();
						else if (target.contains("Workshop"))
							openWorkshop();
						else if (target.contains("Big"))
							openBigTime();
						return true;
					} else {
						int id = Integer.parseInt(target);
						// Ids above DawProfile.buttonIdCount + 48 are consumed without any action.
						if (id > DawProfile.buttonIdCount + 48)
							return true;
						String[] presets = buttonLayout.getControlNames(0);
						// Ids below the preset count address DAW controls directly. The next 40
						// address 8 banks of 5 buttons each. Anything beyond is a command sequence
						// used only for DAW type 3.
						if (id < presets.length) {
							sendCsfCommand(DawProfile.controlIds[id],
									action > 0 ? 1 : 0);
						} else {
							if (id - presets.length < 40) {
								int bt = id - presets.length;
								// For example, bt 13 gives bank 2 with bit 1 << 3.
								int bank = bt / 5;
								bt = bt % 5;
								controller.setButtonState(bank, 1 << bt, action > 0 ? 1
										: 0);
							} else {
								if (buttonLayout.getDawType() == 3) {
									if (action == 0)
										return true;
									// The sequence is batched so button 470 and button 471 + cmd
									// are sent as one group, each pressed and released in order.
									int cmd = id - (presets.length + 40);
									controller.beginBatch();
									controller.sendButton(470, 1);
									controller.sendButton(470, 0);
									controller.sendButton(471 + cmd, 1);
									controller.sendButton(471 + cmd, 0);
									controller.sendButton(470, 1);
									controller.sendButton(470, 0);
									controller.endBatch();
								}
							}
						}
						return true;
					}
				}
			}
			// An event whose code matches no binding is still reported as handled.
			return true;
		} catch (Exception e) {
			DeviceUtils.logMessage(DeviceUtils.formatStackTrace(e, 6, ""));
			return false;
		}
	}

}
