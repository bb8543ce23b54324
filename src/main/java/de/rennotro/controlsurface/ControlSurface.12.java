package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SessionListener;
import java.io.IOException;
import java.nio.CharBuffer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity that receives MIDI port and session callbacks, maps them to the state indicator and
 * alert dialogs, and handles swipe navigation. Most callbacks are empty hooks for subclasses to
 * override.
 */
public class ControlSurface extends MIDIActivity implements ChannelListener, SessionListener, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener {

	protected boolean armed;
	protected boolean dawInitPending;
	protected int alertState;
	protected Document layoutDocument;
	protected boolean largeScreen;
	private NodeList altNodeList;
	protected boolean paused;
	protected boolean hidden;
	protected boolean keepSession;
	protected long lastConnectivityTime;
	protected boolean online;
	protected boolean destroying;
	protected boolean busy;
	protected long lastAlertTime;
	protected boolean mixerReady;
	protected long lastSwipeTime;
	protected DawProfile buttonLayout;
	protected boolean visible;
	protected boolean calibrating;
	protected boolean delayedSent;
	protected SharedPreferences prefs;
	protected int screenWidth;
	protected String dnsErrorMessage;
	protected SharedPreferences.Editor prefsEditor;
	protected int screenHeight;
	protected Context appContext;
	protected Handler uiHandler;
	protected MultitouchComponent touchComponent;
	protected AlertDialog alertDialog;
	protected int midiInPort2;
	private ConnectionWizard connectPicker;
	protected int midiOutPort;
	protected int cMidiInDevice;
	protected int auxSession;
	protected boolean inMapping;
	protected int currentPage;
	protected int previousPage;
	private NodeList cmdNodes;
	protected boolean cMidiEnabled;
	protected int connectivityFlags;
	int lastSession;
	protected boolean onlineWithMidi;
	int lastEventType;
	protected boolean awaitingServer;
	int bank;
	protected boolean dialogShown;
	protected boolean enabled;
	protected boolean supportCM;
	protected boolean full;
	protected boolean firstRun;
	protected boolean configured;
	protected boolean autoConnect = true;
	protected boolean autoStart = true;
	protected int defaultLayoutId = 202;
	protected float density = 1.0F;
	String[] labels = {"", "", "", "", "", "", "", ""};
	String[] altLabels = {"", "", "", "", "", "", "", ""};
	protected int[] entries;
	protected int[][] gridValues;
	protected Point anchorPoint;
	protected Point dragPoint;

	@Override
	public void onSystemChanged(int index, int eventType, int eventValue) {
		try {
			DeviceUtils.logIfVerbose(1, "system changed: " + DeviceUtils.describeChannelEvent(index, eventType, eventValue));
			if(index < 0) return;

			if(eventType == 1) {
				awaitingServer = false;
				if((index == midiInPort2 || index == midiOutPort || index == cMidiInDevice || index == auxSession) && MidiSupport.getPortType(index) == 0) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index != midiInPort2 && index != midiOutPort ? 1 : 0, 32);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(eventType == 4) {

				if(index == midiInPort2 || index == auxSession) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index == midiInPort2 ? 0 : 1, eventValue);
					} catch (Exception e) { }
				}

				switch(eventValue) {
					case 8 :
						if(MidiSupport.getPortType(index) == 5) {
							// A negative connectivityFlags has the sign bit set, so testing bit
							// 0x10 alone would be unreliable. A negative value is therefore
							// treated as "not yet failed".
							if(connectivityFlags < 0 || (connectivityFlags & 0x10) == 0) {

								Runnable onFailConnect = new Runnable() {
									@Override
									public void run() {
										try {
											connectPicker.cancelDialogs();
											online = false;
										} catch (Exception e) {}
										try {
											startSetup();
											connectivityFlags |= 0x10;
											if(prefsEditor == null) prefsEditor = prefs.edit();
											prefsEditor.putInt("lastConnectivity", connectivityFlags);
											prefsEditor.commit();
										} catch (Exception e) {}
									}
								};
								// skip when the previous port is the same device
								if(index > 0 && MidiSupport.getPortType(index - 1) == 5 && MidiSupport.getPortId(index - 1) == MidiSupport.getPortId(index)) return;
								// The 200 ms delay lets the failure handling run on the UI thread
								// after the callback. The runnable sets bit 0x10 in
								// connectivityFlags and stores it, so the check above stops this
								// from firing again while the flag is set.
								uiHandler.postDelayed(onFailConnect, 200L);
							}
						} else if(MidiSupport.getPortName(index).toLowerCase().indexOf("midifi") != -1) {
							prefsEditor.putBoolean("midifi_seen", true);
							prefsEditor.commit();
						}
						break;
					case 32 :
						System.currentTimeMillis();
						// With no button layout yet, DAW init is only marked pending and runs
						// later. It is never pending for port types 0 or 5.
						if(index == midiInPort2 && buttonLayout == null) dawInitPending = prefs.getBoolean("daw_init", true) &&
								MidiSupport.getPortType(midiInPort2) != 0 &&
								MidiSupport.getPortType(midiInPort2) != 5;
						else if(index == midiInPort2 && buttonLayout != null &&
								(buttonLayout.getDawType() != 2 ||
								!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(buttonLayout.getDawType()))) &&
								prefs.getBoolean("daw_init", true)) {
							(new Thread(new DawInitTask())).start();
						}
						ObjectTunnel.midiReady = true;
						awaitingServer = false;
						alertState = -1;
						try {
							// Message 128 is cleared and the dialog closed because the port is now
							// connected. Either may be absent, so failures are ignored.
							uiHandler.removeMessages(128);
						} catch (Exception e) {}
						try {
							alertDialog.dismiss();
						} catch (Exception e) {}
						break;
					case 64 :
						awaitingServer = false;
						alertState = -1;
						break;
					case 128 :
						// Repeats of the same port, event type and value as the last handled event
						// are ignored. That record is only written at the end of the eventType 4
						// branch, so a return from any case leaves it unchanged.
						if(index == lastSession && eventType == lastEventType && eventValue == bank) return;
						// keepSession suppresses close handling so the session can reconnect
						// later.
						if(keepSession) return;
						if(index != midiInPort2 && index != midiOutPort) {
							if(index == auxSession) {
								if(!awaitingServer) {
									if(MidiSupport.getPortType(index) != 1 && MidiSupport.getPortType(index) != 6) {
										if(MidiSupport.getPortType(index) == 2) {
											showMessage("alertDialog_MIDI controller Bluetooth connection closed by server.");
										} else if(MidiSupport.getPortType(index) == 4) {
											showMessage("alertDialog_MIDI controller ADB connection closed by server.");
										}
									} else {
										if(MidiSupport.getRemoteHost(index) == null) {
											showDelayedMessage("alertDialog_The last client has left the MIDI controller " + (MidiSupport.getPortType(index) != 1 ? "WebSocket" : "RTP") + " session", 1000);
										} else {
											showDelayedMessage("alertDialog_" + "MIDI controller " +
												(MidiSupport.getPortType(index) != 1 ?
														"WebSocket" : "RTP") +
												" connection closed by server.\n" +
												"Once the server is back, relaunch to reconnect.", 1000);
										}
										System.currentTimeMillis();
									}
								}
								awaitingServer = false;
							} else {
								awaitingServer = false;
							}
						} else {
							// For the DAW ports (midiInPort2 or midiOutPort), a closed session
							// disarms the surface. While awaitingServer is set, the ready flags
							// are kept and onDawDisconnected is not called.
							armed = false;
							if(!awaitingServer) {
								ObjectTunnel.dawReady = false;
								ObjectTunnel.midiReady = false;
								if(MidiSupport.getPortType(index) != 1 && MidiSupport.getPortType(index) != 6) {
									if(MidiSupport.getPortType(index) == 2) {
										showMessage("alertDialog_" + "DAW controller Bluetooth connection closed by server.");
									} else if(MidiSupport.getPortType(index) == 4) {
										showMessage("alertDialog_" + "DAW controller ADB connection closed by server.");
									}
								} else {
									if(MidiSupport.getRemoteHost(index) == null) {
										showDelayedMessage("alertDialog_The last client has left the DAW control " + (MidiSupport.getPortType(index) != 1 ? "WebSocket" : "RTP") + " session", 1000);
									} else {
										showMessage("alertDialog_" + "DAW controller " +
											(MidiSupport.getPortType(index) != 1 ?
													"WebSocket" : "RTP") +
											" connection closed by server.\n" +
											"Once the server is back, relaunch to reconnect.");
									}
									System.currentTimeMillis();
								}
								onDawDisconnected();
							}
							awaitingServer = false;
						}
						break;
					case 512 :
						// Only ports above index 13 count as network sessions for the "gone out of
						// scope" prompt. Port types other than 1 (RTP) and 6 (WebSocket) get an
						// empty message body.
						if(!keepSession && (index == midiInPort2 || index == midiOutPort || index == auxSession) && index > 13) {
							String alertMsg = "";
							if(MidiSupport.getPortType(index) == 1) {
								alertMsg = "The RTP session used for " +
									(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
									" has gone out of scope.\n\nKeep session to reconnect when it comes back online " +
									"or reset MIDI port preferences to defaults?";
							} else if(MidiSupport.getPortType(index) == 6) {
								alertMsg = "The WebSocket channel used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" has gone out of scope.\n\nKeep session to reconnect when it comes back online " +
								"or reset MIDI port preferences to defaults?";
							}
							// mixerReady makes the next eventType -1 callback skip
							// recheckPortIndices once, while this prompt is open.
							mixerReady = true;
							showMessage("sessionGoneDialog_" + index + "_" + alertMsg);
						}
						break;
					case 1024 :
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(index == midiInPort2) {
								armed = false;
								ObjectTunnel.dawReady = false;
								onDawDisconnected();
							}
							showMessage("alertDialog_" +
								"Connection broken! The RTP session used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" has been lost. Check the remote side.");
						}
						break;
					case 2048 :
						long now = System.currentTimeMillis();
						// Drops the alert if one is already showing or one was shown in the last
						// 15 s. It also drops it when more than 3 s have passed and
						// ObjectTunnel.portStates is set, so the only remaining case is a time gap
						// of exactly 15 s or more with portStates null.
						if(alertState == 2048 || now - lastAlertTime < 15000L || now - lastAlertTime > 3000L && ObjectTunnel.portStates != null) return;
						alertState = 2048;
						lastAlertTime = now;
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(index == midiInPort2) {
								armed = false;
								ObjectTunnel.dawReady = false;
								onDawDisconnected();
							}
							showMessage("alertDialog_" +
								"Connection refused! The remote RTP session used for " +
								(index != midiInPort2 ? "MIDI controllers" : "DAW control") +
								" might be set to only accept connections from clients 'in its directory'. Try changing that to 'Anyone' or check the manual's RTP page for other options.");
						}
						break;
					case 4096 :
						if(index == midiInPort2 || index == midiOutPort || index == auxSession) {
							if(alertState == 4096) return;
							alertState = 4096;
							showMessage("alertDialog_" +
								MidiSupport.getRemoteHost(index) + " did not respond to the invitation.");
						}
						break;
					case 8192 :
						// configured is set after the first packet-loss alert, so that alert shows
						// at most once per instance.
						if(configured) return;
						String body = "Excessive packet loss is occuring on " +
								MidiSupport.getPortName(index) +
								", most likely caused by some Wifi problem.\n\n" +
								"Try resetting your router and reconnect the Android device";
						configured = true;
						showMessage("alertDialog_" + body);
						break;
				}
				// Remembers this event for the duplicate check in case 128. It is reached only
				// when a case breaks, not when a case returns.
				lastSession = index;
				lastEventType = eventType;
				bank = eventValue;

			} else if(eventType == 2) {

				if(index == midiInPort2 || index == auxSession) {
					try {
						((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(index != midiInPort2 ? 1 : 0, eventType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(eventType == -1) {
				// Port removal is ignored for kept network sessions above index 13, so the stored
				// port indices stay valid when the session returns.
				if(keepSession && (index == midiInPort2 || index == midiOutPort || index == auxSession) && index > 13) return;
				// Consumes the one-shot skip armed by case 512.
				if(mixerReady) {
					mixerReady = false;
					return;
				}
				recheckPortIndices(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceError(int index, int code, String message) {
		// Codes with all of the 0x80020000 bits set are DNS errors. They are only logged; any
		// other code shows the error dialog.
		if((code & 0x80020000) == 0x80020000) {
			DeviceUtils.logIfVerbose(-1, "DNS error " + DeviceUtils.toShortHex(code) + " " + message);
			return;
		}
		dnsErrorMessage = message;
		showErrorDialog();
	}

	void handleSwipe(int action, MotionEvent event, int pointerIndex) {
		try {
			int swipeMode = Integer.parseInt(prefs.getString("swipe_nav", "2"));
			// Swipes are tracked only for the first pointer of a single-touch gesture. A negative
			// anchorPoint.x marks the touch as not anchored.
			if(swipeMode == 0 || anchorPoint.x < 0 || pointerIndex > 0 || event.getPointerCount() > 1) return;
			if(action < 0) action = TouchHelper.getAction(event, pointerIndex);
			if(action == 1) {
				uiHandler.removeMessages(13056);
				long now = System.currentTimeMillis();
				// double tap
				if(now - lastSwipeTime < 350L) {
					showContextMenu();
					return;
				}
				lastSwipeTime = now;
				// swipe_nav 1 allows only the double tap; 2 or more also arms the 600 ms hold
				// message 13056.
				if(swipeMode < 2) return;
				// ignore touches close to the screen edges
				if(event.getX(pointerIndex) < density * 12.0F || event.getX(pointerIndex) > screenWidth - density * 12.0F ||
						event.getY(pointerIndex) > screenHeight - density * 12.0F || event.getY(pointerIndex) < density * 12.0F) return;
				Message message = Message.obtain(uiHandler, 13056);
				uiHandler.sendMessageDelayed(message, 600L);
			} else if(action == 0) {
				uiHandler.removeMessages(13056);
				// The swipe vector runs from dragPoint to anchorPoint. The larger axis must be at
				// least 40 dp, so 80 px at density 2.0.
				int dx = anchorPoint.x - dragPoint.x;
				int dy = anchorPoint.y - dragPoint.y;
				int shift;
				if(Math.abs(dx) >= Math.abs(dy)) {
					if(Math.abs(dx) < density * 40.0F) return;
					// Shift picks a nibble from cs_swipe_targets: 0 for positive dx, 4 for
					// negative dx, 8 for positive dy, 12 for negative dy. For example, targets
					// 0x0302 with shift 8 gives 3.
					shift = dx > 0 ? 0 : 4;
				} else {
					if(Math.abs(dy) < density * 40.0F) return;
					shift = dy > 0 ? 8 : 12;
				}
				// four 4-bit swipe targets, one per direction
				int swipeTargets = prefs.getInt("cs_swipe_targets", 0);
				// shift is always 0, 4, 8 or 12 here, so this test depends only on swipeTargets
				// being 0.
				if(swipeTargets == 0 && shift != -1) {
					if(swipeMode == 2) {
						Toast.makeText(this, "No swipe targets set. Touch and hold empty space to edit", 0).show();
					}
					return;
				}
				int target = swipeTargets >> shift & 0xf;
				if(target == 0) return;
				// On tablets, or when ptl is set, targets above 1 are offset by 2. For example, 3
				// becomes action -5. Actions are passed as negative ids.
				runSpecialAction(-((this instanceof TabletView || prefs.getBoolean("ptl", false)) && target > 1 ? target + 2 : target));
			} else if(Math.abs(event.getX(pointerIndex) - anchorPoint.x) > density * 3.0F || Math.abs(event.getY(pointerIndex) - anchorPoint.y) > density * 3.0F) {
				// A move of more than 3 dp from the anchor cancels the pending hold message.
				uiHandler.removeMessages(13056);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setNodeList(int type, NodeList nodes, int active) throws IOException, ParserConfigurationException, SAXException {
		// The layout document is loaded lazily the first time a node list is set. Types 1 and 3
		// only set the "active" attribute on the first keys or gamepad element.
		if(layoutDocument == null) layoutDocument = loadDocument(null, null);
		if(type == 0) {
			cmdNodes = nodes;
		} else if(type == 1) {
			((Element)layoutDocument.getElementsByTagName("keys").item(0)).setAttribute("active", String.valueOf(active == 1));
		} else if(type == 2) {
			altNodeList = nodes;
		} else if(type == 3) {
			((Element)layoutDocument.getElementsByTagName("gamepad").item(0)).setAttribute("active", String.valueOf(active == 1));
		}
	}

	protected boolean canReconnect() {
		return false;
	}

	protected boolean isBusy() {
		return false;
	}

	protected void onDawDisconnected() {}

	protected void refreshControls() {}

	protected void updateLayout() {}

	protected void resetView() {}

	@Override
	public void onSessionChanged(int port) {}

	protected void setSessionFlag(int index, boolean enabled) {}

	@Override
	public void onConnectionChanged(int port, boolean connected, int flags) {}

	protected void setEntries(int index, int[] values, String[] names, int flags) {}

	@Override
	public void onTextReceived(CharBuffer buffer) {}

	protected void setWifiMode(boolean enabled) {}

	protected void setRecovering(boolean recPart2, boolean hidden) {}

	@Override
	public void onValuesReceived(int[] values) {}

	void setSessionNames(String[] names) {}

	protected boolean attachTouchComponent(int index, MultitouchComponent component) {
		return false;
	}

	@Override
	public void onValueChanged(int id, int value) {}

	@Override
	public void onMessage(int id, int value, String text) {}

	protected void setCapturing(boolean capturing) {}

	void onBytesReceived(byte[] data) {}

	@Override
	public void onStateChanged(int id, int value) {}

	@Override
	public void onStatusMessage(int id, int value, String text) {}

	protected boolean canSend(int trigger) {
		return true;
	}

	protected void onLayoutReady() {}

	void onPortChanged(int port) {}

	@Override
	public void onIndexChanged(int index, int value) {}

	@Override
	public void onMidiEvent(int id, int value, int extra) {}

	protected void setPortEnabled(int port, boolean connect) {}

	@Override
	public void onControlEvent(int id, int offset, int num) {}

	@Override
	public void onParameterChanged(int id, int value) {}

	protected void setLabelText(String text) {}

	@Override
	public void onDeviceEvent(int id, int value) {}

	@Override
	public void onDriverEvent(int id, int value) {}

	protected void setControlValue(int id, int value) {}

	protected void updateControl(int id, int value, int extra) {}

	protected Context getHostContext() {
		return this;
	}

	protected void onModeChanged(int mode) {}

	public void setChannelState(int channel, int state) {}

	protected int getLayoutMode() {
		return 2;
	}

	protected void onRemoteValue(int id, int value) {}

	protected void onTouchValue(int id, int value) {}

	protected void onUserValue(int id, int value) {}

	protected void onWidgetRemoved(int id) {}

	protected String getTitleText() {
		return null;
	}

	class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
				boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				DeviceUtils.logIfVerbose(2, ni.toString());
				if(!noConnection && ni.getState() != NetworkInfo.State.DISCONNECTED) {
					if(ni.getState() == NetworkInfo.State.CONNECTED && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
						// Reconnect events within 2 s of lastConnectivityTime are ignored.
						if(System.currentTimeMillis() - lastConnectivityTime < 2000L) return;
						if(isSupportedTransport(MidiSupport.getPortType(midiInPort2))) {
							// A state below 128 is only shown on the indicator. For a
							// connected-to-host RTP or WebSocket port, global flag 0x10000 is set
							// on all ports (index -1) instead.
							if(MidiSupport.getState(midiInPort2) < 128) {
								try {
									((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, MidiSupport.getState(midiInPort2));
								} catch (Exception e) {}
							} else if((MidiSupport.getPortType(midiInPort2) == 1 || MidiSupport.getPortType(midiInPort2) == 6) && MidiSupport.getRemoteHost(midiInPort2) != null) {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							}
						}
						if(isSupportedTransport(MidiSupport.getPortType(auxSession))) {
							if(MidiSupport.getState(auxSession) < 128) {
								try {
									((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, MidiSupport.getState(auxSession));
								} catch (Exception e) {}
							} else if((MidiSupport.getPortType(auxSession) == 1 || MidiSupport.getPortType(auxSession) == 6) && MidiSupport.getRemoteHost(auxSession) != null) {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							}
						}
						// Throws if no dialog exists. The outer catch then also skips
						// applyImmersiveMode.
						alertDialog.dismiss();
						applyImmersiveMode();
					}
				} else {

					// Within 30 s of the last connectivity change, a disconnect caused by Wi‑Fi
					// being switched off is only logged.
					if(System.currentTimeMillis() - lastConnectivityTime < 30000L) {
						try {
							WifiManager wm = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
							if(wm != null && !wm.isWifiEnabled()) {
								DeviceUtils.logIfVerbose(2, "Ignoring networkInfo, WIFI is disabled");
								return;
							}
						} catch (Exception e) {}
					}
					// The "Wi‑Fi lost" alert is shown only when a Wi‑Fi or Ethernet network drops
					// while a supported port is in state 32 or 64.
					if((ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET) &&
						((isSupportedTransport(MidiSupport.getPortType(midiInPort2)) && (MidiSupport.getState(midiInPort2) == 32 || MidiSupport.getState(midiInPort2) == 64)) ||
						(isSupportedTransport(MidiSupport.getPortType(auxSession)) && (MidiSupport.getState(auxSession) == 32 || MidiSupport.getState(auxSession) == 64)))) {
						System.currentTimeMillis();
						if(isSupportedTransport(MidiSupport.getPortType(midiInPort2))) {
							try {((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(0, 128);} catch (Exception e) {}
						}
						if(isSupportedTransport(MidiSupport.getPortType(auxSession))) {
							try {((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(1, 128);} catch (Exception e) {}
						}
						postMessage("alertDialog_WIFI connection lost!");
					}
				}
			} catch (Exception e) {}
		}

		private boolean isSupportedTransport(int transport) {
			// Port types 0, 1 (and lower) and 6 depend on the network.
			return transport <= 1 || transport == 6;
		}

	}

}
