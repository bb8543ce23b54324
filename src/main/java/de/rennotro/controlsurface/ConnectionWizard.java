/*
 * Walks the user through a chain of Android dialogs that decide how one of two MIDI connections is
 * carried (index 0 is titled DAW Controller, index 1 MIDI Utilities), then reports the result to
 * every registered ConnectionListener. showConnectivityOptions is the entry point: it builds a
 * connectivity bit mask, settles some cases without asking, and otherwise offers a transport list
 * whose OK leads to showChannelDialog. From there the per-transport session, interface, serial or
 * URL dialogs are opened. Every dialog writes the shared working fields inChannel, outChannel and
 * adapterChoice, so showConnectivityOptions must run first to set connectionIndex, the channel
 * arrays, deviceProvider and connectivity. showConnectionMessage is the usual last step: it
 * applies a pending network-adapter change, calls applyConnection on each listener and then
 * empties the static listener list.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.nmj.ChannelMonitor;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.service.PortInfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Holds the state of one wizard run in instance fields that the anonymous click handlers read and
 * overwrite, so only one run should be in progress at a time; each entry point resets the fields
 * it depends on before building its dialog.
 */
public class ConnectionWizard {

	/**
	 * Static, so every caller of getInstance shares one list. The handlers that end a run notify
	 * the listeners and then call removeAllElements, so a listener hears about one run only and
	 * must be registered again through getInstance before the next one.
	 */
	private static Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();
	/**
	 * Caller-owned arrays indexed by connection (0 or 1); the wizard reads the other connection's
	 * entry to keep its port out of the offers, and showConnectivityOptions may write default
	 * channels back into them.
	 */
	private int[] inChannels;
	private int[] outChannels;
	/**
	 * Source of Android MIDI service ports: getPortList with type 1, 2 or 3 (USB, virtual and
	 * Bluetooth LE, following the mapping in isChannelAvailable) and findPortByPort to turn a port
	 * id back into a PortInfo.
	 */
	private MidiPortManager deviceProvider;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * portDialog is the multicast port dialog, whose window flags are changed later by its
	 * checkbox; dialog is the most recently shown chooser, cancelled by cancelDialogs and at the
	 * start of showConnectivityOptions.
	 */
	private AlertDialog portDialog;
	private AlertDialog dialog;
	/**
	 * Read once in the constructor; showRtpManualDialog prefills its address field with the part
	 * of this address up to and including the last dot.
	 */
	private String localAddress;
	/**
	 * Labels of whichever choice dialog is currently open; the click handlers index into it by
	 * row, so it must not be replaced while that dialog is still visible.
	 */
	CharSequence[] items;
	/**
	 * The *Index fields are row positions inside the USB menu and stay -1 when that row is not
	 * offered. The *Channel fields are channel or port candidates found for each USB or Bluetooth
	 * mode. bluetoothMode is 0 for the local session row, 1 for a named remote device and 2 for
	 * RTP over the bt-pan interface. rtpMode and webSocketMode use 0 for local, 1 for manual entry
	 * and 2 for a remote session. inChannel/outChannel hold the selection finally passed to
	 * applyConnection.
	 */
	private int availableConnectivity, adbIndex = -1, tetheringIndex = -1, usbMidiIndex = -1, usbSerialIndex = -1, peripheralIndex = -1, usbHostChannel = -1, usbSerialChannel = -1, peripheralChannel = -1, bluetoothChannel = -1, bluetoothMode = -1, tetheredMode, webSocketMode, rtpMode, inChannel, outChannel;
	/**
	 * connectivity is the mask computed in showConnectivityOptions and passed to applyConnection.
	 * selectedIndex is the checked row of the current submenu, with -1 meaning none.
	 * transportFlags holds the optional transports parsed from "opt_tp". selectedTransport is a
	 * single bit whose meaning follows the transportNames table.
	 */
	private int connectivity, selectedIndex, transportFlags = 0, connectionIndex, selectedTransport;
	/**
	 * networkPrompted makes the network-interface prompt in showConnectionMessage appear at most
	 * once per run, because that prompt re-enters showConnectionMessage. noMidiService sends the
	 * USB code to the legacy channel list on API 23+ devices that lack the MIDI system service.
	 */
	private boolean networkPrompted, midiHubMode, interfaceChanged, noMidiService, manualUrlEnabled;
	/**
	 * Pending network change as {channel, interface index}; -1 means none. It is applied only when
	 * the channel is the chosen in or out channel and its current adapter differs.
	 */
	private int[] adapterChoice = new int[]{-1, -1};
	private String multicastMessage = "", connectMessage = "";
	private static ConnectionWizard instance;
	/**
	 * Kept from construction for toasts and for starting the Bluetooth discoverable activity,
	 * because the dialog contexts are passed separately to each call.
	 */
	private Context appContext;

	/**
	 * Registers the first listener directly, which is why getInstance does not add it a second
	 * time. On API 23+ it either marks the MIDI service as missing or clears global flag 32.
	 * Clearing flag 32 makes showLimitedConnectivityDialog read the service port list instead of
	 * mode-5 channels, and drops the USB launch hint from the no-connectivity message.
	 */
	ConnectionWizard(Context context, ConnectionListener listener) {
		appContext = context;
		MidiSupport.init(context, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		listeners.add(listener);
		localAddress = DeviceUtils.getInterfaceAddress(1, false);
		if(Build.VERSION.SDK_INT >= 23) {
			try {
				if(context.getSystemService(Context.MIDI_SERVICE) == null)
					noMidiService = true;
				else if(((MidiSupport.getFlags(-1)) & 32) != 0)
					MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~32);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Lazily creates the single instance. Later calls only add a non-null listener; the context
	 * passed on those calls is ignored, because appContext keeps the one from the first call.
	 */
	static ConnectionWizard getInstance(Context context, ConnectionListener listener) {
		if (instance == null)
			instance = new ConnectionWizard(context, listener);
		else if (listener != null)
			listeners.add(listener);
		return instance;
	}

	/**
	 * Cancels the last chooser and drops all listeners without calling reset on them. Each step is
	 * wrapped separately, so a missing dialog (nothing shown yet) does not stop the listener list
	 * from being cleared.
	 */
	void cancelDialogs() {
		try {
			dialog.cancel();
		} catch (Exception inner) {
		}
		try {
			listeners.removeAllElements();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Computes the available connectivity for connection connectionIndex and either resolves it
	 * without a dialog or shows the transport chooser. previousConnectivity -1 forces the chooser,
	 * an equal mask means no change, and -2 or 0 means nothing was connected before, which enables
	 * automatic defaults. inChannel and outChannel are the caller's per-connection arrays and may
	 * be rewritten here.
	 */
	public void showConnectivityOptions(final Context context, final int connectionIndex, int previousConnectivity, final int[] inChannel, final int[] outChannel, MidiPortManager devProv) {
		try {
			dialog.cancel();
		} catch (Exception ignored) {
		}
		// Per-run state is cleared here because the instance is reused: a stale adapterChoice
		// would otherwise change a network adapter in a later run, and a stale networkPrompted
		// would suppress the interface prompt.
		adapterChoice[0] = adapterChoice[1] = -1;
		networkPrompted = false;

		try {
			// Each stored option string is tested for digits rather than compared as a whole.
			// Example: the set {"0","3"} gives transportFlags 4 (Bluetooth shown) and
			// manualUrlEnabled true; "1" adds 64 (WebSockets in the WiFi menu) and "2" adds 8
			// (DSMI in the WiFi menu).
			transportFlags = 0;
			manualUrlEnabled = false;
			Set<String> choiceSet = prefs.getStringSet("opt_tp", new HashSet<String>());
			for (String option : choiceSet) {
				if (option.indexOf("0") != -1)
					transportFlags |= 4;
				if (option.indexOf("1") != -1)
					transportFlags |= 64;
				if (option.indexOf("2") != -1)
					transportFlags |= 8;
				if (option.indexOf("3") != -1)
					manualUrlEnabled = true;
			}
		} catch (Exception invalidEx) {
			// A preference of the wrong type or any other read failure falls back to showing no
			// optional transports.
			transportFlags = 0;
		}

		this.connectionIndex = connectionIndex;
		int currCON = inChannel[connectionIndex];
		int currCOUT = outChannel[connectionIndex];

		interfaceChanged = false;
		this.inChannels = inChannel;
		this.outChannels = outChannel;
		// When set, the multicast messages built later gain an extra hint about patching the
		// multicast port.
		midiHubMode = DeviceUtils.hasMhbChannel(true);
		deviceProvider = devProv;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int conResP = MidiSupport.getConnectivity(appContext);
		// Keeps bit 16 for a USB device that was attached less than 5000 ms ago but is not
		// reported yet, provided the previous run had it. Example: previousConnectivity 0x11,
		// current report 0x01 and an attach 2 s ago give 0x11; after 6 s the result is 0x01.
		int con2Use = previousConnectivity > 0 && ((previousConnectivity & 16) != 0) && (conResP & 16) == 0 && (System.currentTimeMillis() - ObjectTunnel.getInstance().lastUsbAttachTime) < 5000 ? (conResP | 16) : conResP;
		// On API 23+ the ports seen by the MIDI service are ORed in, so a device known only to the
		// service still counts.
		int thresh = Build.VERSION.SDK_INT >= 23 ? devProv.getConnectivity() : 0;
		int connectivity = con2Use | thresh;
		connectivity &= ~0x400;

		String btNotification = "";
		String addBtWord = ",";
		// A mask that is exactly 4 (Bluetooth only) while optional transports hide Bluetooth is
		// treated as no connectivity, and the message explains why. Example: connectivity 4 and
		// transportFlags 0 give connectivity 0 plus the hidden-Bluetooth note.
		if (connectivity == 4 && (transportFlags & 4) == 0) {
			btNotification = "\n(Bluetooth is available, but hidden)";
			addBtWord = " resp. make sure optional transports are shown, then";
			connectivity = 0;
		}

		// Copy of the mask that the USB branch of showChannelDialog narrows by clearing bits 16 or
		// 32 once their channels turn out to be taken.
		availableConnectivity = connectivity;

		DeviceUtils.logIfVerbose(1, "con " + DeviceUtils.toShortHex(connectivity) + " conBefore " + DeviceUtils.toShortHex(previousConnectivity) + " currIn " + DeviceUtils.toShortHex(inChannel[connectionIndex]) + " currOut " + DeviceUtils.toShortHex(outChannel[connectionIndex]));
		// With no connectivity, every listener receives applyConnection(-2, -2, 0, 0, 0) when OK
		// is pressed, and the list is then emptied.
		if (connectivity <= 0) {
			builder.setTitle("No connectivity!");
			String widgetMsg = "Neither WiFi or LAN nor Bluetooth, USB tethering or ADB seem to be enabled." + btNotification + "\nPlease enable at least one of them" + addBtWord + " restart the app and adjust MIDI ports in the setup.";
			if (Build.VERSION.SDK_INT < 23 || (MidiSupport.getFlags(-1) & 32) != 0)
				widgetMsg += "\n\n(Usb interfaces need to be present at launch. If you have connected one and just granted permission to access it, it should become available in a second)";
			builder.setMessage(widgetMsg);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners) {
							try {
								listener.applyConnection(-2, -2, 0, 0, 0);
							} catch (Exception inner) {
							}
						}
						listeners.removeAllElements();
					} catch (Exception ignored) {
					}
				}
			});
			dialog = builder.show();
			return;
		} else if (previousConnectivity != -1 && connectivity == previousConnectivity) {
			DeviceUtils.logIfVerbose(1, "no change in connectivity");
			for (ConnectionListener listener : listeners)
				listener.applyConnection(connectivity, 0, inChannel[connectionIndex], outChannel[connectionIndex], 0);
			listeners.removeAllElements();
			return;
		} else if (previousConnectivity == -2 || previousConnectivity == 0) {
			DeviceUtils.logIfVerbose(3, "was <= 0, now " + connectivity);
			DeviceUtils.logIfVerbose(3, "previously: " + inChannel[connectionIndex] + " " + outChannel[connectionIndex]);
			// Bluetooth only: each listener gets two calls, channel 6 for connection 0 and channel
			// 7 for connection 1.
			if (connectivity == 4) {
				for (ConnectionListener listener : listeners) {
					listener.applyConnection(connectivity, 0, 6, 6, 0);
					listener.applyConnection(connectivity, 1, 7, 7, 0);
				}
				listeners.removeAllElements();
				return;
			} else if (((connectivity & 1) == 1) && ((inChannel[connectionIndex] >= 6 && inChannel[connectionIndex] <= 8) || (inChannel[connectionIndex] >= 10 && inChannel[connectionIndex] <= 11))) {
				for (ConnectionListener listener : listeners) {
					listener.applyConnection(connectivity, 0, 2, 2, 0);
					listener.applyConnection(connectivity, 1, 3, 3, 0);
				}
				listeners.removeAllElements();
				return;
			} else if (connectivity == 8) {
				for (ConnectionListener listener : listeners) {
					listener.applyConnection(connectivity, 0, 10, 10, 0);
					listener.applyConnection(connectivity, 1, 11, 11, 0);
				}
				listeners.removeAllElements();
				return;
			} else if (connectivity == 16) {
				showLimitedConnectivityDialog(context, connectivity, inChannel);
				return;
			} else if (inChannel[connectionIndex] < 6 && (connectivity & 1) != 0) {
				for (ConnectionListener listener : listeners)
					listener.applyConnection(connectivity, -1, inChannel[connectionIndex], outChannel[connectionIndex], 0);
				listeners.removeAllElements();
				return;
			}
		}

		// Stored so that the final applyConnection in showConnectionMessage reports the same mask
		// that decided the offers.
		this.connectivity = connectivity;
		int currC = inChannels[connectionIndex];
		// The other connection's current in-channel; a port it holds is not offered here.
		int otherCon = inChannels[connectionIndex == 0 ? 1 : 0];

		// transports lists the rows offered; overviewMsg collects transports that exist as
		// categories but cannot be offered, and the title names them as disabled or in use.
		Vector<CharSequence> transports = new Vector<CharSequence>();
		Vector<CharSequence> overviewMsg = new Vector<CharSequence>();
		if ((connectivity & 1) != 0)
			transports.add("WiFi");
		else if ((connectivity & 1024) != 0)
			transports.add("WiFi / Mobile");
		else
			overviewMsg.add("WiFi");

		// Bluetooth is considered only when the user opted in or bit 64 is present; it is offered
		// when bit 4 or 64 is present and otherwise listed in the title.
		if ((transportFlags & 4) != 0 || (connectivity & 64) != 0) {
			if ((connectivity & (4 | 64)) != 0)
				transports.add("Bluetooth");
			else
				overviewMsg.add("Bluetooth");
		}

		// 58 is 2|8|16|32 and 10 is 2|8. Bits 2 and 8 always offer "Usb". Bits 16 and 32 offer it
		// only when isChannelAvailable reports a free host (type 5) channel, or, with bit 32, a
		// free serial (type 7) one.
		if ((connectivity & 58) != 0) {
			if ((connectivity & 10) != 0)
				transports.add("Usb");
			if (((connectivity & (16 | 32)) != 0)) {
				// isChannelAvailable returns false when some channel of that type remains for this
				// connection. Example: two legacy mode-5 channels give n = 2, the call returns
				// false and "Usb" is added.
				if ((!isChannelAvailable(5, otherCon) || (connectivity & 32) != 0 && !isChannelAvailable(7, otherCon)) && !transports.contains("Usb"))
					transports.add("Usb");
				else if ((connectivity & 10) == 0)
					overviewMsg.add("Usb");
			}
		} else
			overviewMsg.add("Usb");

		// Virtual (type 8) and Bluetooth LE (type 9) are offered only when a port of that type is
		// left over after the other connection's.
		if ((connectivity & 512) != 0 && !isChannelAvailable(8, otherCon))
			transports.add("Virtual");
		if ((connectivity & 2048) != 0 && !isChannelAvailable(9, otherCon))
			transports.add("Bluetooth LE");

		boolean hasAlternatives = false;
		// A USB-host-only mask with one offer, or with no offer while this connection's own
		// channel is the only host port, goes to the limited-connectivity choice instead of the
		// chooser.
		if ((transports.size() == 1 || (transports.size() == 0 && isChannelAvailable(5, currC))) && connectivity == 16) {
			showLimitedConnectivityDialog(context, connectivity, inChannel);
			return;
		} else if (transports.size() == 0 && connectivity == 16) {
			builder.setTitle("No more connectivity");
			builder.setMessage("The only available interface is in use by the other connection.\n\nUse that port's menu to reassign it or enable other options on the system level.");
			builder.setPositiveButton("OK", null);
			listeners.removeAllElements();
			showDialog(builder);
			return;
		} else if (transports.size() == 1 && (connectivity & 15) == 0) {
			try {
				if ((connectivity & 16) != 0 && (((currC & (1 << 16)) == 0 && MidiSupport.getMode(currC) == 5) || ((currC >> 12) & 15) == 1))
					hasAlternatives = true;
				else if ((connectivity & 512) != 0 && ((currC >> 12) & 15) == 2 || (connectivity & 2048) != 0 && ((currC >> 12) & 15) == 3)
					hasAlternatives = true;
			} catch (Exception invalidC) {
			}
		} else if (transports.size() == 0) {
			builder.setTitle("No more connectivity");
			builder.setMessage("Everything available seems to be in use. Please enable other options on the system level.");
			builder.setPositiveButton("OK", null);
			listeners.removeAllElements();
			showDialog(builder);
			return;
		}

		// The offers are frozen into an array because the click handler below indexes it by row.
		final CharSequence[] choices = new CharSequence[transports.size()];
		transports.copyInto(choices);
		selectedTransport = -1;
		final boolean hA = hasAlternatives;

		// Example: connection 0 with USB unavailable gives the title "DAW Controller Connection:"
		// followed by "(Usb disabled or in use)" on its own line.
		StringBuilder sb = new StringBuilder();
		sb.append((connectionIndex == 0 ? "DAW Controller" : "MIDI Utilities") + " Connection:");
		if (overviewMsg.size() > 0) {
			sb.append("\n(");
			for (int i = 0; i < overviewMsg.size(); i++) {
				sb.append(overviewMsg.get(i).toString());
				if (i < overviewMsg.size() - 1)
					sb.append(", ");
			}
			sb.append(" disabled or in use)");
		}
		builder.setTitle(sb.toString());

		// Prefers the in-channel and falls back to the out-channel when in is negative. A legacy
		// channel number at or beyond getNumChannels is stale and is replaced in the caller's
		// arrays by channel 2 for connection 0 or 3 for connection 1.
		int c = inChannel[connectionIndex] < 0 ? outChannel[connectionIndex] : inChannel[connectionIndex];
		if ((c & 1 << 16) == 0 && c >= MidiSupport.getNumChannels()) {
			if (connectionIndex == 0)
				outChannel[connectionIndex] = inChannel[connectionIndex] = 2;
			else
				outChannel[connectionIndex] = inChannel[connectionIndex] = 3;
		}

		c = inChannel[connectionIndex] < 0 ? outChannel[connectionIndex] : inChannel[connectionIndex];
		// Maps the current channel's mode to a transport bit for preselection: 2→4, 0→1, 4→8,
		// 5→16, 7→32, 8→512. Other modes, such as RTP, are placed by their network interface name,
		// so a channel on a usb or rndis interface preselects tethered USB (2), one on bt-pan or
		// bnep preselects Bluetooth (4), and anything else preselects WiFi.
		if ((c & (1 << 16)) == 0) {
			if (MidiSupport.getMode(c) == 2)
				selectedTransport = 4;
			else if (MidiSupport.getMode(c) == 0)
				selectedTransport = 1;
			else if (MidiSupport.getMode(c) == 4)
				selectedTransport = 8;
			else if (MidiSupport.getMode(c) == 5)
				selectedTransport = 16;
			else if (MidiSupport.getMode(c) == 7)
				selectedTransport = 32;
			else if (MidiSupport.getMode(c) == 8)
				selectedTransport = 512;
			else {
				String side = DeviceUtils.getInterfaceName(MidiSupport.getNetworkAdapter(inChannel[connectionIndex] < 0 ? outChannel[connectionIndex] : inChannel[connectionIndex]));
				if (side.indexOf("usb") != -1 || side.indexOf("rndis") != -1)
					selectedTransport = 2;
				else if (side.indexOf("bt-pan") != -1 || side.indexOf("bnep") != -1)
					selectedTransport = 4;
				else
					selectedTransport = 1;
			}
		} else {
			// Service ports are mapped by their PortInfo type (8→512, 5→16, 9→2048); an unknown
			// type or an unresolved id leaves no preselection.
			PortInfo pi = devProv.findPortByPort(c, null);
			if (pi != null) {
				if (pi.type == 8)
					selectedTransport = 512;
				else if (pi.type == 5)
					selectedTransport = 16;
				else if (pi.type == 9)
					selectedTransport = 2048;
			}
		}
		// A preselection whose transport is not in the list is dropped, so the chooser cannot open
		// with a hidden row implied.
		if ((selectedTransport == 1 && !transports.contains("WiFi"))
				|| ((selectedTransport == 2 || selectedTransport == 8 || selectedTransport == 16 || selectedTransport == 32) && !transports.contains("Usb"))
				|| (selectedTransport == 4 && !transports.contains("Bluetooth"))
				|| (selectedTransport == 512 && !transports.contains("Virtual"))
				|| (selectedTransport == 2048 && !transports.contains("Bluetooth LE")))
			selectedTransport = -1;

		// s is the row to check initially; -1 shows the chooser with nothing checked.
		int s = -1;
		if (selectedTransport != -1) {
			// without a match the last entry ends up selected
			for (int i = 0; i < transports.size(); i++) {
				if (selectedTransport == 1
						&& transports.get(i).toString().equalsIgnoreCase("WiFi")) {
					s = i;
					break;
				} else if ((selectedTransport == 8
						|| selectedTransport == 2 || selectedTransport == 16 || selectedTransport == 32)
						&& transports.get(i).toString().equalsIgnoreCase("Usb")) {
					s = i;
					break;
				} else if ((selectedTransport == 4 || selectedTransport == 64)
						&& transports.get(i).toString().equalsIgnoreCase("Bluetooth")) {
					s = i;
					break;
				} else if (selectedTransport == 512
						&& transports.get(i).toString().equalsIgnoreCase("Virtual")) {
					s = i;
					break;
				} else if (selectedTransport == 2048
						&& transports.get(i).toString().equalsIgnoreCase("Bluetooth LE")) {
					s = i;
					break;
				} else
					s = i;
			}
		} else if (choices.length == 1) {
			s = 0;
			if (choices[0].toString().indexOf("WiFi") != -1)
				selectedTransport = 1;
			else if (choices[0].toString().indexOf("Bluetooth LE") != -1)
				selectedTransport = 2048;
			else if (choices[0].toString().indexOf("Bluetooth") != -1)
				selectedTransport = 4;
			else if (choices[0].toString().indexOf("Virtual") != -1)
				selectedTransport = 512;
			else if ((connectivity & 2) != 0)
				selectedTransport = 2;
			else if ((connectivity & 8) != 0)
				selectedTransport = 8;
			else if ((connectivity & 16) != 0)
				selectedTransport = 16;
			else if ((connectivity & 32) != 0)
				selectedTransport = 32;
		}

		// Converts the clicked label into a bit through the first equal entry of transportNames.
		// Example: "Usb" first appears at index 1 and gives 2, and "Bluetooth LE" sits at index 11
		// and gives 2048. A label without an equal entry leaves selectedTransport unchanged.
		builder.setSingleChoiceItems(choices, s, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				for (int i = 0; i < transportNames.length; i++) {
					if (choices[id].toString().equalsIgnoreCase(transportNames[i])) {
						selectedTransport = 1 << i;
						break;
					}
				}
			}
		});

		// Passes selectedTransport as it stands; with -1 showChannelDialog matches no branch and
		// ends in its "No connection!" message.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					showChannelDialog(context, selectedTransport, inChannel[connectionIndex], outChannel[connectionIndex]);
				} catch (Exception ex) {
				}
				try {
					ObjectTunnel.getInstance().refresh();
				} catch (Exception ex) {
				}
			}
		});

		// Cancel reports reset to each listener rather than applyConnection, so they keep their
		// previous setup.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					for (ConnectionListener listener : listeners)
						listener.reset();
					listeners.removeAllElements();
					ObjectTunnel.getInstance().refresh();
				} catch (Exception ex) {
				}
			}
		});
		if (hA) {
			// Free Port closes this connection's port group and sets the connection to its default
			// channel (2 for connection 0, 3 for connection 1), which lets the other connection
			// take the released port in its own menu.
			builder.setNeutralButton("Free Port", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						new AlertDialog.Builder(context).setTitle("Swap available ports?").setMessage("This will close this connection's port. You can then assign it to the other connection and can afterwards use the other one's here").setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									ObjectTunnel.getInstance().midiService.closePortGroup(connectionIndex);
								} catch (Exception inner) {
								}
								for (ConnectionListener listener : listeners)
									listener.applyConnection(availableConnectivity, connectionIndex, connectionIndex == 0 ? 2 : 3, connectionIndex == 0 ? 2 : 3, 0);
								listeners.removeAllElements();
							}
						}).setNegativeButton("Cancel", null).show();
						ObjectTunnel.getInstance().refresh();
					} catch (Exception inner) {
					}
				}
			});
		} else {
			builder.setNeutralButton("?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						showHelpDialog(context, 0);
					} catch (Exception inner) {
					}
				}
			});
		}

		// In the posted branch the dialog is shown on the UI handler. Its OK button then gets a
		// View listener, which replaces the built-in listener that would dismiss the dialog; with
		// no transport picked it only shows a toast and leaves the dialog open.
		if (Thread.currentThread().equals(Looper.getMainLooper()))
			dialog = builder.show();
		else {
			Runnable showCO = new Runnable() {
				@Override
				public void run() {
					try {
						dialog = builder.show();
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									if (selectedTransport >= 0) {
										dialog.dismiss();
										showChannelDialog(context, selectedTransport, inChannel[connectionIndex], outChannel[connectionIndex]);
										ObjectTunnel.getInstance().refresh();
									} else
										Toast.makeText(appContext, "Please make a selection", 3000).show();
								} catch (Exception ex) {
								}
							}
						});
					} catch (Exception ex) {
						DeviceUtils.logIfVerbose(-1, ex.toString());
					}
				}
			};
			ObjectTunnel.getInstance().uiHandler.post(showCO);
		}
	}

	/**
	 * Second stage: builds the menu for one transport bit and turns the user's choice into
	 * inChannel and outChannel. bC and aC are this connection's current in and out channels, used
	 * for preselection. selectedIndex starts from the current mode, with mode 6 mapped to row 2
	 * and mode 3 to row 3; other modes that fail DeviceUtils.isBasicMode give no preselection. For
	 * a service port it is the port id's low 6 bits, or none under WiFi.
	 */
	private void showChannelDialog(Context context, int selectedTransport, int bC, int aC) {
		try {
			DeviceUtils.logIfVerbose(1, "idx " + this.connectionIndex + " req.connectivity " + selectedTransport + " before " + bC + " " + aC);
			inChannel = bC;
			outChannel = aC;
			int c = inChannel < 0 ? outChannel : inChannel;
			if ((c & (1 << 16)) == 0) {
				selectedIndex = MidiSupport.getMode(inChannel < 0 ? outChannel : inChannel);
				if (selectedIndex == 6)
					selectedIndex = 2;
				else if (selectedIndex == 3)
					selectedIndex = 3;
				else if (!DeviceUtils.isBasicMode(selectedIndex))
					selectedIndex = -1;
			} else if (selectedTransport == 1)
				selectedIndex = -1;
			else
				selectedIndex = (inChannel < 0 ? outChannel : inChannel) & 63;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Connection 0 never sees DSMI; connection 1 sees WebSockets with flag 64 and DSMI
			// with flag 8. The min calls keep selectedIndex within the row count of the shorter
			// menus, and the length check catches a DSMI preselection (3) in a three-row menu.
			if (selectedTransport == 1) {
				builder.setTitle("Select WiFi transport");
				if (connectionIndex == 0)
					if ((transportFlags & 64) != 0)
						items = new CharSequence[]{"Multicast", "RTP", "WebSockets"};
					else
						items = new CharSequence[]{"Multicast", "RTP"};
				else if ((transportFlags & 64) != 0 && (transportFlags & 8) != 0)
					items = new CharSequence[]{"Multicast", "RTP", "WebSockets", "DSMI"};
				else if ((transportFlags & 64) != 0) {
					items = new CharSequence[]{"Multicast", "RTP", "WebSockets"};
					selectedIndex = Math.min(selectedIndex, 2);
				} else if ((transportFlags & 8) != 0) {
					items = new CharSequence[]{"Multicast", "RTP", "DSMI"};
					selectedIndex = Math.min(selectedIndex, 2);
				} else {
					items = new CharSequence[]{"Multicast", "RTP"};
					selectedIndex = Math.min(selectedIndex, 1);
				}
				if (selectedIndex >= items.length)
					selectedIndex = -1;

				int s = inChannels[connectionIndex] < 0 ? outChannels[connectionIndex] : inChannels[connectionIndex];

				// Row 0 (Multicast) takes, as in-channel, the connectionIndex-th mode-0 channel
				// whose IO is 0 and, as out-channel, the connectionIndex-th one whose IO is 1.
				// Example: mode-0 inputs at channels 1 and 5 give connection 1 the in-channel 5.
				// Row 1 (RTP) takes the connectionIndex-th mode-1 channel and queues a switch to
				// the WiFi interface.
				builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (id == 0) {
							inChannel = outChannel = -1;
							int h = -1;
							for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
								if (MidiSupport.getMode(idx) == 0 && MidiSupport.getIO(idx) == 0) {
									h++;
									if (h == connectionIndex) {
										inChannel = idx;
										break;
									}
								}
							}
							h = -1;
							for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
								if (MidiSupport.getMode(idx) == 0 && MidiSupport.getIO(idx) == 1) {
									h++;
									if (h == connectionIndex) {
										outChannel = idx;
										break;
									}
								}
							}
							selectedIndex = 0;
						} else if (id == 1) {
							int h = -1;
							for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
								if (MidiSupport.getMode(idx) == 1) {
									h++;
									if (h == connectionIndex) {
										adapterChoice[0] = idx;
										adapterChoice[1] = DeviceUtils.getInterfaceIndex("wifi");
										inChannel = outChannel = idx;
										break;
									}
								}
							}
							selectedIndex = 1;
						} else if (items[id].toString().equalsIgnoreCase("WebSockets")) {
							for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
								if (MidiSupport.getMode(idx) == 6 && connectionIndex == 0) {
									inChannel = outChannel = idx;
									break;
								}
							}
							selectedIndex = 2;
						} else if (items[id].toString().equalsIgnoreCase("DSMI")) {
							for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
								if (MidiSupport.getMode(idx) == 3) {
									inChannel = outChannel = idx;
									break;
								}
							}
							selectedIndex = 3;
						}
					}
				});

				// An empty listener is enough to make the button appear; the real handler is
				// attached after show so that the dialog can stay open when nothing is selected.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							for (ConnectionListener listener : listeners)
								listener.reset();
							listeners.removeAllElements();
						} catch (Exception inner) {
						}
					}
				});

				dialog = builder.show();
				// Fixed channel pairs are set here whatever the row click chose. Multicast uses in
				// 1/out 0 for connection 0 and in 5/out 4 for connection 1, WebSockets uses 12 +
				// connectionIndex and DSMI uses 9.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selectedIndex != -1) {
							int cnt;
							try {
								if (selectedIndex == 0) {
									if (connectionIndex == 0) {
										inChannel = 1;
										outChannel = 0;
										multicastMessage = "Connecting via Multicast.\n\nUse ipMIDI Port 1 (1 Ethernet MIDI on Windows) for remote control input & ipMIDI Port 2 (2 Ethernet MIDI) for output in the DAW";
										if (midiHubMode)
											multicastMessage += "\n\nIf you use MIDIHub, patch Multicast 1 to the port used for remote control IO in the DAW.";
									} else {
										inChannel = 5;
										outChannel = 4;
										multicastMessage = "Connecting via Multicast.\n\nUse ipMIDI Port 3 (3 Ethernet MIDI on Windows) as input for TouchDAW's MIDI controllers, ipMIDI Port 4 to send MIDI to the app";
										if (midiHubMode)
											multicastMessage += "\n\nIf you use MIDIHub, patch Multicast 2 to the port you want to receive controllers on.";
									}
								} else if (selectedIndex == 1) {
									// Counts remote RTP sessions on the WiFi or P2P interface or
									// on no interface (adapter <= 0), skipping channels whose name
									// contains this device's address with dots turned into
									// underscores (a.b.c.d becomes a_b_c_d), which are its own
									// sessions.
									int wifi = DeviceUtils.getInterfaceIndex("wifi");
									int p2p = DeviceUtils.getInterfaceIndex("p2p");
									cnt = 0;
									for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
										String channelName = MidiSupport.getName(i);
										if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && (MidiSupport.getNetworkAdapter(i) <= 0 || MidiSupport.getNetworkAdapter(i) == wifi || MidiSupport.getNetworkAdapter(i) == p2p) && channelName.indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0)
											cnt++;
									}

									// Remote sessions or manual entry need the session chooser;
									// otherwise the local RTP channel 2 + connectionIndex is used
									// and queued for the WiFi interface.
									if (cnt > 0 || manualUrlEnabled) {
										dialog.dismiss();
										showRtpSessionDialog(context);
										return;
									} else {
										outChannel = inChannel = 2 + connectionIndex;
										adapterChoice[0] = inChannel;
										adapterChoice[1] = wifi;
										if (connectionIndex == 0)
											multicastMessage = "Connecting via RTP. \n\nIn MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nto the port / session used for remote control IO in the DAW";
										else
											multicastMessage = "Connecting via RTP. \n\nIn MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nto the port / session used for non DAW control MIDI input";
									}
								} else if (selectedIndex == 2) {
									outChannel = inChannel = 12 + connectionIndex;
									dialog.dismiss();
									showWebSocketSessionDialog(context);
									return;
								} else if (selectedIndex == 3) {
									outChannel = inChannel = 9;
									multicastMessage = "Connecting via DSMI.\nRun the DSMIDIWIFI server on the DAW machine and use its virtual input port in the DAW (OS X) or relay its output via loopback drivers (Windows)";
								}
								dialog.dismiss();
								showConnectionMessage(context, multicastMessage);
							} catch (Exception ex) {
							}
						} else
							Toast.makeText(appContext, "Please make a selection", 0).show();
					}
				});
			} else if (selectedTransport == 8 || selectedTransport == 2 || selectedTransport == 16 || selectedTransport == 32) {
				usbHostChannel = -1;
				peripheralChannel = -1;
				usbSerialChannel = -1;
				int[] freePeripheralChannels = new int[8];

				int num = 0;
				Vector<CharSequence> usbModes = new Vector<CharSequence>();
				if ((availableConnectivity & 8) != 0)
					usbModes.add("ADB");
				if ((availableConnectivity & 2) != 0)
					usbModes.add("Tethering");
				if ((availableConnectivity & 16) != 0) {
					// MIDI service path: ports whose names pass isAndroidUsbName are counted in h
					// as peripheral ports, with lh holding the last one's id; the other ports are
					// USB MIDI interfaces and are collected as free candidates.
					if (Build.VERSION.SDK_INT >= 23 && !noMidiService) {
						Vector<Integer> freeChannels = new Vector<Integer>();
						int currC = inChannels[connectionIndex];
						int otherCon = inChannels[connectionIndex == 0 ? 1 : 0];
						PortInfo[] pis = deviceProvider.getPortList(1);
						int h = 0, lh = -1;
						for (int idx = 0; idx < pis.length; idx++) {
							if (DeviceUtils.isAndroidUsbName(pis[idx].name)) {
								h++;
								lh = pis[idx].id;
							} else {
								freeChannels.add(new Integer(pis[idx].id));
								num++;
							}
						}
						if (freeChannels.size() > 0) {
							freePeripheralChannels = new int[freeChannels.size()];
							for (int i = 0; i < freeChannels.size(); i++)
								freePeripheralChannels[i] = freeChannels.get(i);
						}

						// One peripheral port: it is skipped when the other connection holds a
						// service port that is that peripheral port, and bit 16 is then cleared
						// when no interface is left. Otherwise it is offered, and becomes the
						// current channel if this connection already uses it.
						if (h == 1) {
							DeviceUtils.logIfVerbose(1, "got peripheral ch, otherCon = " + DeviceUtils.toShortHex(otherCon) + " currCon " + DeviceUtils.toShortHex(currC));
							if ((otherCon & (1 << 16)) != 0 && (deviceProvider.findPortByPort(otherCon, pis) != null && (deviceProvider.findPortByPort(otherCon, pis) == null || DeviceUtils.isAndroidUsbName(deviceProvider.findPortByPort(otherCon, pis).name)))) {
								if (freeChannels.size() == 0)
									availableConnectivity &= ~16;
							} else {
								usbModes.add("Android USB Peripheral Port");
								if (currC == lh) {
									outChannel = lh;
									inChannel = lh;
								}
								peripheralChannel = lh;
							}
						}
						// One interface: offered unless the other connection holds it. If it is
						// held and there is no peripheral port either, USB MIDI is removed from
						// the mask.
						if (num == 1) {
							if (otherCon != freePeripheralChannels[0]) {
								usbModes.add("Usb MIDI Interface");
								usbHostChannel = freePeripheralChannels[0];
							} else if (h == 0)
								availableConnectivity &= ~16;
						} else if (num > 1) {
							usbModes.add("Usb MIDI Interface");
							usbHostChannel = 0;
							for (int idx = 0; idx < freePeripheralChannels.length; idx++) {
								if (otherCon != freePeripheralChannels[idx])
									usbHostChannel++;
							}
							if (usbHostChannel < 2) {
								for (int idx = 0; idx < freePeripheralChannels.length; idx++) {
									if (otherCon != freePeripheralChannels[idx]) {
										usbHostChannel = freePeripheralChannels[idx];
										break;
									}
								}
							} else
								usbHostChannel = -1;
						}
					} else {

						// Legacy path on older systems or without the MIDI service: host
						// interfaces are channels with mode 5.
						for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
							if (MidiSupport.getMode(i) == 5)
								num++;
						}
						DeviceUtils.logIfVerbose(2, "USB Host channels: " + num);

						// A single host channel is offered and selected only when the other
						// connection's in-channel is not in mode 5; otherwise no host channel is
						// found and bit 16 is cleared.
						if (num == 1) {
							if (MidiSupport.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) != 5) {
								usbModes.add("Usb MIDI Interface");
								for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
									if (MidiSupport.getMode(i) == 5) {
										usbHostChannel = i;
										outChannel = inChannel = usbHostChannel;
										DeviceUtils.logIfVerbose(2, "Found single free USB Host channel at " + i + " - " + MidiSupport.getName(i));
										break;
									}
								}
							}

							if (usbHostChannel < 0) {
								DeviceUtils.logIfVerbose(2, "no more free Usb Host channels available");
								availableConnectivity &= ~16;
							}
						} else {

							// Two host channels with one used by the other connection: the
							// remaining one becomes usbHostChannel. In the other cases only
							// inChannel/outChannel are set to the first host channel, and
							// usbHostChannel stays -1, so confirming the row opens the interface
							// list.
							if (MidiSupport.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) == 5 || MidiSupport.getMode(outChannels[connectionIndex == 0 ? 1 : 0]) == 5) {
								if (num == 2) {
									DeviceUtils.logIfVerbose(2, "Ch " + inChannels[connectionIndex == 0 ? 1 : 0] + " uses USB Host, find remaining free one");
									num = 0;
									for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
										if (MidiSupport.getMode(idx) == 5) {
											if (idx != inChannels[connectionIndex == 0 ? 1 : 0]) {
												usbHostChannel = idx;
												outChannel = inChannel = usbHostChannel;
												DeviceUtils.logIfVerbose(2, "Found free USB Host channel at " + idx + " - " + MidiSupport.getName(idx));
												break;
											}
											num++;
										}
									}
								} else {
									// find first free
									for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
										if (MidiSupport.getMode(i) == 5) {
											outChannel = inChannel = i;
											DeviceUtils.logIfVerbose(2, "First free USB Host channel at " + i + " - " + MidiSupport.getName(i));

											break;
										}
									}
								}
							} else
								for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
									if (MidiSupport.getMode(i) == 5) {
										outChannel = inChannel = i;
										DeviceUtils.logIfVerbose(2, "First free USB Host channel at " + i + " - " + MidiSupport.getName(i));
										break;
									}
								}
							usbModes.add("Usb MIDI Interface");
						}
					}
				}
				// Serial interfaces are mode 7. A single serial channel is offered and selected
				// unless the other connection uses it, in which case bit 32 is cleared. With
				// several serial channels no serial row is added here and bit 32 stays set.
				if ((availableConnectivity & 32) != 0) {
					int numSerial = 0;
					for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
						if (MidiSupport.getMode(i) == 7)
							numSerial++;
					}
					DeviceUtils.logIfVerbose(2, "USB COM channels: " + numSerial);
					if (numSerial == 1) {
						if (MidiSupport.getMode(inChannels[connectionIndex == 0 ? 1 : 0]) != 7) {
							usbModes.add("Usb Serial Interface");

							for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
								if (MidiSupport.getMode(i) == 7) {
									usbSerialChannel = i;
									outChannel = inChannel = usbSerialChannel;
									DeviceUtils.logIfVerbose(2, "Found single free USB Serial channel at " + i + " - " + MidiSupport.getName(i));
									break;
								}
							}
						}

						if (usbSerialChannel < 0) {
							DeviceUtils.logIfVerbose(2, "no more free Usb Serial channels available");
							availableConnectivity &= ~32;
						}
					}
				}
				DeviceUtils.logIfVerbose(2, "usbModes " + usbModes.size() + " hc " + num + " fhc " + usbHostChannel + " fpc " + peripheralChannel + " " + DeviceUtils.toShortHex(availableConnectivity));
				// A single usable mode skips the menu. The switch uses the remaining USB bits, so
				// only a mask holding exactly one of 2, 8, 16 or 32 reaches a case.
				if (usbModes.size() == 1) {
					switch (availableConnectivity & (2 | 8 | 16 | 32)) {
						case 2:
							// Tethering: remote RTP sessions on the USB interface, excluding this
							// device's own, lead to the tethered-session chooser. Otherwise the
							// connectionIndex-th RTP channel is queued for the USB interface, and
							// the message gives the local USB address (getLocalIp(1)) and the
							// channel's local port for manual setup.
							int usbAdapter = DeviceUtils.getInterfaceIndex("usb");
							int cnt = 0;
							for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
								String channelName = MidiSupport.getName(i);
								if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && MidiSupport.getNetworkAdapter(i) == usbAdapter && channelName.indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0) {
									cnt++;
								}
							}
							if (cnt > 0) {
								showTetheredDialog(context, 2);
								return;
							} else {
								cnt = -1;
								for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
									if (MidiSupport.getMode(i) == 1) {
										cnt++;
										if (cnt == connectionIndex) {
											outChannel = inChannel = i;
											adapterChoice[0] = i;
											adapterChoice[1] = usbAdapter;
										}
									}
								}
								showConnectionMessage(context, "Connecting via tethered USB (not supported in OS X)\n\nYou may need to manually configure sessions in rtpMIDI's control panel. " + (connectionIndex == 0 ? "For the DAW controller " : "For MIDI controllers ") + "set up and connect a participant with IP:\n\n" + getLocalIp(1) + "\n\nand port number:\n\n" + MidiSupport.getLocalPort(inChannel));
							}
							break;
						case 8:
							// inChannel serves as a counter starting at -1 and becomes the channel
							// once it reaches connectionIndex. Example: ADB channels 10 and 11
							// give connection 1 the count 0 at 10 and 1 at 11, so in = out = 11.
							inChannel = -1;
							outChannel = -1;
							for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
								if (MidiSupport.getMode(i) == 4) {
									inChannel++;
									if (inChannel == connectionIndex) {
										DeviceUtils.logIfVerbose(1, "adb ch " + i);
										outChannel = i;
										inChannel = i;
										break;
									}
								}
							}
							showConnectionMessage(context, "Connecting via ADB.\n\nLaunch MIDIHub and let it do an adb scan. Then patch\n" + MidiSupport.getName(inChannel) + "\nto the MIDI port that " + (connectionIndex == 0 ? "the DAW uses for remote control." : " your VSTi or other software is listening on"));
							break;
						case 16:
							// On API 23+ with no USB MIDI interface, only the peripheral port can
							// remain. Its fixed label is stored under "mmw_daw" or "mmw_midi"
							// depending on the connection.
							if ((Build.VERSION.SDK_INT >= 23) && num == 0) {
								if (peripheralChannel != -1) {
									outChannel = inChannel = peripheralChannel;
									showConnectionMessage(context, "Using Android 6 USB Peripheral Port for in- and output.\n\nA MIDI port called 'Android', 'MIDI Function' or evtl. also named after your Android device ( '" + Build.MODEL + "' ) should be available on the PC.");
									prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", "Android USB Peripheral Port");
									prefsEditor.commit();
								} else
									DeviceUtils.logIfVerbose(1, "Peripheral Port already in use");
							} else {
								// No preselected interface means the user chooses from the list.
								// Otherwise the interface's name is shown and, for a service port,
								// stored under the connection's preference key.
								if (usbHostChannel < 0)
									showMidiInterfaceDialog(context);
								else {
									outChannel = inChannel = usbHostChannel;
									String utName = "";
									if ((inChannel & (1 << 16)) != 0)
										utName = deviceProvider.findPortByPort(inChannel, null).name;
									else
										utName = MidiSupport.getName(inChannel);
									showConnectionMessage(context, "Using hardware USB interface\n\n" + utName + "\n\nfor in- and output.");
									if ((inChannel & (1 << 16)) != 0) {
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", utName);
										prefsEditor.commit();
									}

								}
							}
							break;
						case 32:
							// No single free serial channel was found, so the serial list dialog
							// lets the user pick one.
							if (usbSerialChannel < 0) {
								showSerialDialog(context);
							} else {
								inChannel = usbSerialChannel;
								outChannel = inChannel;
								showConnectionMessage(context, "Using USB Serial interface\n\n" + MidiSupport.getName(inChannel) + "\n\nfor in- and output.\n\nIf this is a known DMX interface, CCs and Notes on MIDI channels 1-4 should create valid DMX output on the interface.");
							}
							break;
					}
				} else {
					// Several USB modes: the row positions are recorded by label, because which
					// rows exist depends on the checks above.
					builder.setTitle("Select USB transport");
					items = new CharSequence[usbModes.size()];
					usbModes.copyInto(items);
					adbIndex = tetheringIndex = usbMidiIndex = -1;
					usbSerialIndex = peripheralIndex = -1;

					for (int i = 0; i < items.length; i++) {
						if (items[i].toString().equalsIgnoreCase("ADB"))
							adbIndex = i;
						else if (items[i].toString().equalsIgnoreCase("Tethering"))
							tetheringIndex = i;
						else if (items[i].toString().equalsIgnoreCase("Usb MIDI Interface"))
							usbMidiIndex = i;
						else if (items[i].toString().equalsIgnoreCase("Usb Serial Interface"))
							usbSerialIndex = i;
						else if (DeviceUtils.isAndroidUsbName(items[i].toString()))
							peripheralIndex = i;
					}

					// Preselects the row matching the current channel. A service port selects the
					// peripheral row when its name passes isAndroidUsbName and the interface row
					// otherwise. Mode 4 selects ADB and recomputes the connectionIndex-th ADB
					// channel. Mode 1 selects tethering only when the mask has bit 2 and the
					// adapter was not just changed. Modes 5 and 7 select the interface and serial
					// rows.
					selectedIndex = -1;
					int s = bC < 0 ? aC : bC;
					if ((s & (1 << 16)) != 0) {
						PortInfo pi = deviceProvider.findPortByPort(bC < 0 ? aC : bC, null);
						if (DeviceUtils.isAndroidUsbName(pi.name)) {
							outChannel = inChannel = pi.id;
							selectedIndex = peripheralIndex;
						} else {
							if (usbHostChannel != -1)
								outChannel = inChannel = usbHostChannel;
							selectedIndex = usbMidiIndex;
						}
					} else if (MidiSupport.getMode(bC < 0 ? aC : bC) == 4) {
						selectedIndex = adbIndex;
						inChannel = -1;
						outChannel = -1;
						for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
							if (MidiSupport.getMode(i) == 4) {
								inChannel++;
								if (inChannel == connectionIndex) {
									outChannel = inChannel = i;
									break;
								}
							}
						}
					} else if (MidiSupport.getMode(bC < 0 ? aC : bC) == 1 && (availableConnectivity & 2) != 0) {
						selectedIndex = interfaceChanged ? -1 : tetheringIndex;
					} else if (MidiSupport.getMode(bC < 0 ? aC : bC) == 5) {
						if (usbHostChannel != -1)
							outChannel = inChannel = usbHostChannel;
						selectedIndex = usbMidiIndex;
					} else if (MidiSupport.getMode(bC < 0 ? aC : bC) == 7) {
						selectedIndex = usbSerialIndex;
					} else
						selectedIndex = -1;


					// Row clicks only update the working channels. Tethering takes the
					// connectionIndex-th local RTP channel (one without an IP) and queues the USB
					// interface. The peripheral row also stores that port's name under the
					// connection's preference key at once.
					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (id == adbIndex) {
									inChannel = -1;
									outChannel = -1;
									for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
										if (MidiSupport.getMode(i) == 4) {
											inChannel++;
											if (inChannel == connectionIndex) {
												outChannel = inChannel = i;
												break;
											}
										}
									}
								} else if (id == tetheringIndex) {
									int h = -1;
									for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
										if (MidiSupport.getMode(idx) == 1 && MidiSupport.getIP(idx) == null) {
											h++;
											if (h == connectionIndex) {
												outChannel = inChannel = idx;
												adapterChoice[0] = idx;
												adapterChoice[1] = DeviceUtils.getInterfaceIndex("usb");
											}
										}
									}
								} else if (id == usbMidiIndex) {
									if (usbHostChannel != -1)
										outChannel = inChannel = usbHostChannel;
								} else if (id == peripheralIndex) {
									if (peripheralChannel != -1) {
										outChannel = inChannel = peripheralChannel;
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", deviceProvider.findPortByPort(peripheralChannel, null).name);
										prefsEditor.commit();
									}
								} else if (id == usbSerialIndex) {
									if (usbSerialChannel != -1)
										outChannel = inChannel = usbSerialChannel;
								}
								selectedIndex = id;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
							} catch (Exception ex) {
							}
						}
					});
					dialog = builder.show();
					// Confirms the checked row and builds the message that showConnectionMessage
					// will show. The tethering and interface rows may branch into their own
					// dialogs and return. Without a selection a toast is shown and the menu stays
					// open.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (selectedIndex != -1) {
								String m = "";
								try {
									int h = 0;
									if (selectedIndex == adbIndex) {
										m = "Connecting via ADB.\n\nLaunch MIDIHub and let it do an adb scan. Then patch\n\n" + MidiSupport.getName(inChannel) + "\n\nto the MIDI port that " + (connectionIndex == 0 ? " the DAW uses for remote control." : "your VSTi or other software is listening on");
									} else if (selectedIndex == tetheringIndex) {
										int usbAdapter = DeviceUtils.getInterfaceIndex("usb");
										int cnt = 0;
										for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
											String channelName = MidiSupport.getName(i);
											if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && MidiSupport.getNetworkAdapter(i) == usbAdapter && channelName.indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0) {
												cnt++;
											}
										}
										if (cnt > 0) {
											dialog.dismiss();
											showTetheredDialog(context, 2);
											return;
										} else {
											h = -1;
											for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
												if (MidiSupport.getMode(i) == 1) {
													h++;
													if (h == connectionIndex) {
														outChannel = inChannel = i;
														adapterChoice[0] = i;
														adapterChoice[1] = usbAdapter;
														break;
													}
												}
											}
											// The "(and_" label written in this message is the
											// marker that showConnectionMessage looks for when it
											// rewrites the label after an adapter change.
											m = "Connecting via tethered USB (not supported in OS X)\n\nIn MIDIHub, resp. the rtpMIDI control panel connect\n\ntdaw (and_129) RTP " + (connectionIndex + 1) + "\n\nto the port / session used for " + (connectionIndex == 0 ? "remote control IO in the DAW" : "MIDI controllers");
										}
									} else if (selectedIndex == usbMidiIndex) {
										if (usbHostChannel < 0) {
											dialog.dismiss();
											showMidiInterfaceDialog(context);
											return;
										} else {
											String utName = "";
											if ((inChannel & (1 << 16)) != 0)
												utName = deviceProvider.findPortByPort(inChannel, null).name;
											else
												utName = MidiSupport.getName(inChannel);
											m = "Using hardware USB interface\n\n" + utName + "\n\nfor in- and output.";
											if ((inChannel & (1 << 16)) != 0) {
												prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", utName);
												prefsEditor.commit();
											}
										}
									} else if (selectedIndex == peripheralIndex) {
										m = "Using Android 6 USB Peripheral Port for in- and output.\n\nA MIDI port named after your Android device ( '" + Build.MODEL + "' ) should be available on the PC.";
										prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", "Android USB Peripheral Port");
										prefsEditor.commit();
									} else if (selectedIndex == usbSerialIndex) {
										m = "Using USB Serial interface\n\n" + MidiSupport.getName(inChannel) + "\n\nfor in- and output.\n\nIf this is a known DMX interface, CCs and Notes on MIDI channels 1-4 should create valid DMX output on the interface.";
									}
									dialog.dismiss();
									showConnectionMessage(context, m);
								} catch (Exception ex) {
								}
							} else
								Toast.makeText(appContext, "Please make a selection", 3000).show();
						}
					});
				}
			} else if (selectedTransport == 4 || selectedTransport == 64) {
				int btThere, cnt, i, j = 0;
				boolean fixedBt = DeviceUtils.getInterfaceIndex("bt-pan") != -1;
				boolean hasBtRemote = (4 & transportFlags) != 0;
				btThere = 0;
				for (i = 0; i < MidiSupport.getNumChannels(); i++) {
					if (MidiSupport.getMode(i) == 2)
						btThere++;
				}
				DeviceUtils.logIfVerbose(1, "Bluetooth, nr. channels: " + btThere + " tethered: " + fixedBt);
				// Exactly three Bluetooth channels and no bt-pan interface: the connectionIndex-th
				// one is used without a menu, and the message asks for discoverability, which the
				// final OK requests.
				if (btThere == 3 && !fixedBt) {
					int btIdx = -1;
					String btName = "";
					for (i = 0; i < MidiSupport.getNumChannels(); i++) {
						if (MidiSupport.getMode(i) == 2) {
							btIdx++;
							if (btIdx == connectionIndex) {
								outChannel = inChannel = i;
								btName = MidiSupport.getName(i);
								break;
							}
						}
					}
					if (connectionIndex == 0)
						showConnectionMessage(context, "Connecting via Bluetooth 2.0.\n\nStart MIDIHub (the mnet control panel), run a Bluetooth scan (only needs to be done once per device) and when done route\n" + btName + "\nto the ports used for remote control IO in the DAW.\n\nClick OK to make device discoverable now.");
					else
						showConnectionMessage(context, "Connecting via Bluetooth 2.0.\n\nStart MIDIHub (the mnet control panel) on the computer, run a Bluetooth scan (only needs to be done once per device) and when done route\n" + btName + "\nto a port used for regular MIDI IO in the DAW.\n\nClick OK to make device discoverable now.");
					return;
				} else {
					if (hasBtRemote) {
						// The row count is 1 for the local session, plus 1 for the RTP row when
						// fixedBt, plus one per remote channel with an IP. Example: hasBtRemote,
						// fixedBt and two remotes give [Local BT 2.0 Session, remote 1, remote 2,
						// RTP over Bluetooth].
						cnt = fixedBt ? 2 : 1;
						for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
							if (MidiSupport.getMode(idx) == 2 && MidiSupport.getIP(idx) != null)
								cnt++;
						}

						items = new CharSequence[cnt];
						j = 1;
						items[0] = "Local BT 2.0 Session";
						if (cnt > 1) {
							for (i = 0; i < MidiSupport.getNumChannels(); i++) {
								if (MidiSupport.getMode(i) == 2 && MidiSupport.getIP(i) != null) {
									items[j] = MidiSupport.getName(i);
									j++;
								}
							}
						}
					}
					if (fixedBt) {
						// Without remote rows the menu shrinks to the single RTP row; j marks
						// where "RTP over Bluetooth" goes, which is the last slot in both layouts.
						if (items == null || !hasBtRemote) {
							items = new CharSequence[1];
							j = 0;
						}
						items[j] = "RTP over Bluetooth";
					}

					// dress up items
					for (int i2 = 0; i2 < items.length; i2++) {
						// Rows left unnamed by the fill loop become empty strings, so that the
						// list adapter and the label comparisons below get no null entries.
						if (items[i2] == null)
							items[i2] = "";
					}

					selectedIndex = -1;
					bluetoothMode = -1;
					outChannel = inChannel = -1;
					int s = bC < 0 ? aC : bC;

					// An RTP channel on the bt-pan interface preselects the last row (mode 2) and
					// takes the connectionIndex-th RTP channel. A Bluetooth channel with an IP is
					// matched by name to a remote row, skipping row 0 and the RTP row. One without
					// an IP selects row 0 (local, mode 0).
					if ((s & (1 << 16)) == 0 && MidiSupport.getMode(s) == 1 && (availableConnectivity & 64) != 0 && MidiSupport.getNetworkAdapter(bC < 0 ? aC : bC) == DeviceUtils.getInterfaceIndex("bt-pan")) {
						selectedIndex = items.length - 1;
						bluetoothMode = 2;
						for (j = 0; j < MidiSupport.getNumChannels(); j++) {
							if (MidiSupport.getMode(j) == 1) {
								inChannel++;
								if (inChannel == connectionIndex) {
									DeviceUtils.logIfVerbose(1, "bt-pan ch " + j);
									bluetoothChannel = j;
									outChannel = inChannel = bluetoothChannel;
									break;
								}
							}
						}
					} else if ((s & (1 << 16)) == 0 && MidiSupport.getMode(s) == 2) {
						if (MidiSupport.getIP(s) != null) {
							for (j = 0; j < MidiSupport.getNumChannels(); j++) {
								if (MidiSupport.getMode(j) == 2 && MidiSupport.getIP(j) != null && MidiSupport.getName(j).equalsIgnoreCase(MidiSupport.getName(bC < 0 ? aC : bC))) {
									DeviceUtils.logIfVerbose(2, "bt-remote ch " + j);
									for (int k = 1; k < items.length - (fixedBt ? 1 : 0); k++) {
										if (MidiSupport.getName(j).equalsIgnoreCase(items[k].toString())) {
											selectedIndex = k;
											break;
										}
									}
									bluetoothMode = 1;
									outChannel = inChannel = bluetoothChannel = j;
									break;
								}
							}
						} else {
							selectedIndex = 0;
							bluetoothMode = 0;
							for (j = 0; j < MidiSupport.getNumChannels(); j++) {
								if (MidiSupport.getMode(j) == 2 && MidiSupport.getIP(j) == null) {
									inChannel++;
									if (inChannel == connectionIndex) {
										DeviceUtils.logIfVerbose(1, "bt-local ch " + j);
										outChannel = inChannel = bluetoothChannel = j;
										break;
									}
								}
							}
						}
					} else if (items.length == 1) {
						if (fixedBt) {
							bluetoothMode = 2;
							bluetoothChannel = 2 + connectionIndex;
						} else {
							bluetoothMode = 0;
							bluetoothChannel = 6 + connectionIndex;
						}
						selectedIndex = 0;
					} else
						selectedIndex = -1;

					builder.setTitle("Select Bluetooth transport");
					final boolean hHBTR = hasBtRemote, fBT = fixedBt;
					// Row 0 means the local session only when remote rows exist. The last row with
					// fixedBt means RTP over bt-pan, which takes the connectionIndex-th local RTP
					// channel and queues the bt-pan interface. Any other row is a remote device
					// looked up by its label.
					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							selectedIndex = 0;
							int ct = -1;
							if (!hHBTR || id != 0) {
								if (fBT && id == (items.length - 1)) {
									bluetoothMode = 2;
									for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
										if (MidiSupport.getMode(idx) == 1 && MidiSupport.getIP(idx) == null) {
											ct++;
											if (ct == connectionIndex) {
												bluetoothChannel = idx;
												outChannel = inChannel = bluetoothChannel;
												adapterChoice[0] = bluetoothChannel;
												adapterChoice[1] = DeviceUtils.getInterfaceIndex("bt-pan");
												break;
											}
										}
									}
								} else {
									bluetoothMode = 1;
									for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
										if (MidiSupport.getMode(idx) == 2 && MidiSupport.getIP(idx) != null && MidiSupport.getName(idx).equalsIgnoreCase(items[id].toString())) {
											bluetoothChannel = idx;
											outChannel = inChannel = bluetoothChannel;
											break;
										}
									}
								}
							} else {
								bluetoothMode = 0;
								for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
									if (MidiSupport.getMode(idx) == 2 && MidiSupport.getIP(idx) == null) {
										ct++;
										if (ct == connectionIndex) {
											bluetoothChannel = idx;
											outChannel = inChannel = bluetoothChannel;
											break;
										}
									}
								}
							}
						}
					});

					// Uses the default dismissing OK and cancels when no row or channel is known.
					// RTP over bt-pan is checked for remote sessions on bt-pan first and goes to
					// the tethered chooser with mode 64 if any exist. Otherwise the message gives
					// the local Bluetooth address (getLocalIp(2)) and the local port.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (selectedIndex < 0 || bluetoothChannel < 0) {
									dialog.cancel();
								} else {
									if (inChannel < 0 || outChannel < 0)
										outChannel = inChannel = bluetoothChannel;
									String message = MidiSupport.getName(bluetoothChannel);
									if (bluetoothMode == 0) {
										message = connectionIndex == 0 ? "Connecting via Bluetooth 2.0.\n\nStart MIDIHub (the mnet control panel), run a Bluetooth scan (only needs to be done once per device) and when done route\n" + message + "\nto the ports used for remote control IO in the DAW.\n\nClick OK to make device discoverable now." : "Connecting via Bluetooth 2.0.\nStart MIDIHub (the mnet control panel), run a Bluetooth scan (only needs to be done once per device) and when done route\n" + message + "\nto a port used for regular MIDI IO in the DAW.\n\nClick OK to make device discoverable now.";
									} else if (bluetoothMode == 2) {
										int numBTRemotes = 0;
										int c = DeviceUtils.getInterfaceIndex("bt-pan");
										for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
											String channelName = MidiSupport.getName(i);
											if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && MidiSupport.getNetworkAdapter(i) == c && channelName.indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0) {
												numBTRemotes++;
											}
										}
										DeviceUtils.logIfVerbose(-1, "num bt remotes " + numBTRemotes);
										if (numBTRemotes > 0) {
											// present rtpMIDI dialog
											showTetheredDialog(context, 64);
											return;
										} else {
											adapterChoice[0] = bluetoothChannel;
											adapterChoice[1] = c;
											message = "Connecting via tethered Bluetooth network connection\n\nYou will need to manually configure sessions in rtpMIDI's control panel or OS X's Audio/MIDI Setup. " + (connectionIndex == 0 ? "For the DAW controller " : "For MIDI controllers ") + "set up and connect a participant with IP:\n\n" + getLocalIp(2) + "\n\nand port number:\n\n" + MidiSupport.getLocalPort(inChannel);
										}
									} else
										message = "Connecting to remote Bluetooth device:\n" + message;
									showConnectionMessage(context, message);
								}
							} catch (Exception ex) {
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
							} catch (Exception inner) {
							}
						}
					});
					dialog = builder.show();
				}
			} else if (selectedTransport == 512 || selectedTransport == 2048) {
				// Virtual and Bluetooth LE ports come only from the MIDI service, so older systems
				// get no menu here.
				if (Build.VERSION.SDK_INT < 23)
					return;

				if (selectedTransport == 512) {
					builder.setTitle("Select Virtual / Inter-app Connection");
					PortInfo[] pis = deviceProvider.getPortList(2);
					// Lists the service ports except the one whose id is the other connection's
					// out-channel, and preselects this connection's current out-channel. A single
					// candidate is taken without a menu and its name is stored under the
					// connection's preference key.
					int n = 0;
					for (int i = 0; i < pis.length; i++) {
						if (outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id)
							n++;
					}
					items = new String[n];
					final int[] ids = new int[n];
					int j = 0;
					selectedIndex = -1;
					for (int i = 0; i < pis.length; i++) {
						if (outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id) {
							if (outChannels[connectionIndex] == pis[i].id)
								selectedIndex = j;
							ids[j] = pis[i].id;
							items[j] = pis[i].name;
							j++;
						}
					}
					if (j == 1) {
						outChannel = inChannel = ids[0];
						prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", items[0].toString());
						prefsEditor.commit();
						showConnectionMessage(context, "Connecting to virtual device:\n\n" + items[0].toString() + "\n\n(This may require further configuration in the target app)");
						return;
					}

					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							selectedIndex = id;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
							} catch (Exception inner) {
							}
						}
					});
					dialog = builder.show();
					// The OK check keeps the dialog open with a toast until a row is chosen; ids
					// maps the checked row back to its port id.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (selectedIndex != -1) {
									String name = items[selectedIndex].toString();
									outChannel = inChannel = ids[selectedIndex];
									String message = "Connecting to virtual device:\n\n" + name + "\n\n(This may require further configuration in the target app)";
									prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
									prefsEditor.commit();
									dialog.dismiss();
									showConnectionMessage(context, message);
								} else
									Toast.makeText(appContext, "Please make a selection", 3000).show();
							} catch (Exception ex) {
							}
						}
					});
				} else {
					builder.setTitle("Select Bluetooth LE device");
					// Same flow as the virtual branch, fed by the Bluetooth LE port list (type 3).
					PortInfo[] pis = deviceProvider.getPortList(3);
					int n = 0;
					for (int i = 0; i < pis.length; i++) {
						if (outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id)
							n++;
					}
					items = new String[n];
					final int[] ids = new int[n];
					int j = 0;
					selectedIndex = -1;
					for (int i = 0; i < pis.length; i++) {
						if (outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id) {
							if (outChannels[connectionIndex] == pis[i].id)
								selectedIndex = j;
							ids[j] = pis[i].id;
							items[j] = pis[i].name;
							j++;
						}
					}
					if (j == 1) {
						outChannel = inChannel = ids[0];
						prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", items[0].toString());
						prefsEditor.commit();
						showConnectionMessage(context, "Connecting to Bluetooth LE device:\n\n" + items[0].toString());
						return;
					}

					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							selectedIndex = id;
						}
					});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
							} catch (Exception inner) {
							}
						}
					});
					dialog = builder.show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (selectedIndex != -1) {
									String name = items[selectedIndex].toString();
									outChannel = inChannel = ids[selectedIndex];
									String message = "Connecting to Bluetooth LE device:\n\n" + name;
									prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
									prefsEditor.commit();
									dialog.dismiss();
									showConnectionMessage(context, message);
								} else
									Toast.makeText(appContext, "Please make a selection", 3000).show();
							} catch (Exception ex) {
							}
						}
					});
				}
			} else
				showConnectionMessage(context, "No connection!\nThe app will not be functional");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Position i names transport bit 1 << i. Several positions share a label, and the chooser uses
	 * the first equal entry, so "Usb" maps to 2, "Bluetooth" to 4 and "WiFi" to 1.
	 */
	String[] transportNames = new String[]{"WiFi", "Usb", "Bluetooth", "Usb", "Usb", "Usb", "Bluetooth", "WiFi", "WiFi", "Virtual", "Mobile", "Bluetooth LE"};

	/**
	 * Lets the user pick the local RTP session or a remote one reached over USB tethering
	 * (selectedMode 2) or Bluetooth networking (any other value, 64 in practice). Remote sessions
	 * are RTP channels with an IP on that interface other than the other connection's in-channel.
	 * The preselected row is the one whose name equals this connection's current channel; the
	 * local row sets channel 2 or 3.
	 */
	private void showTetheredDialog(final Context context, final int selectedMode) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select Tethered Session");

			int otherConnection = inChannels[connectionIndex == 0 ? 1 : 0];
			final int c = DeviceUtils.getInterfaceIndex(selectedMode == 2 ? "usb" : "bt-pan");
			Vector<String> hostNames = new Vector<String>();
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && MidiSupport.getNetworkAdapter(i) == c && i != otherConnection)
					hostNames.add(MidiSupport.getName(i));

			}

			final CharSequence[] labels = new CharSequence[hostNames.size() + 1];
			int s = 0;
			labels[0] = "Local Session";
			for (int i = 0; i < hostNames.size(); i++) {
				labels[i + 1] = hostNames.get(i) + " [ " + (selectedMode == 2 ? "USB" : "BT-pan") + " ]";
				// The label suffix " [ USB ]" or " [ BT-pan ]" is added only for display; this
				// comparison uses the bare host names.
				if (hostNames.get(i).equalsIgnoreCase(MidiSupport.getName(inChannels[connectionIndex] < 0 ? outChannels[connectionIndex] : inChannels[connectionIndex])))
					s = i + 1;
			}
			tetheredMode = s;
			if (s == 0)
				outChannel = inChannel = connectionIndex == 0 ? 2 : 3;

			builder.setSingleChoiceItems(labels, s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// A remote pick prefixes the channel's local name. When global flag 0x1000 is
					// set, it also copies the local port of this connection's default channel (2
					// or 3). Labels carry a suffix, so the channel is found by indexOf on the
					// label instead of by equality.
					if (id != 0) {
						tetheredMode = 1;
						for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
							if (MidiSupport.getMode(idx) == 1 && MidiSupport.getIP(idx) != null && MidiSupport.getNetworkAdapter(idx) == c && labels[id].toString().indexOf(MidiSupport.getName(idx)) != -1) {
								outChannel = inChannel = idx;
								try {
									MidiSupport.setLocalName(idx, "TouchDAW/" + MidiSupport.getName(idx));
									if ((MidiSupport.getFlags(-1) & 0x1000) != 0)
										MidiSupport.setLocalPort(idx, MidiSupport.getLocalPort(connectionIndex == 0 ? 2 : 3));
								} catch (Exception ignored) {
								}
								break;
							}
						}
					} else {
						tetheredMode = 0;
						outChannel = inChannel = connectionIndex == 0 ? 2 : 3;
					}
				}
			});

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						boolean isUsb = selectedMode == 2;
						// The local session queues the tethering interface and names its label in
						// the instructions; any nonzero tetheredMode counts as remote, including a
						// preselected row index greater than 1.
						if (tetheredMode == 0) {
							adapterChoice[0] = inChannel < 0 ? outChannel : inChannel;
							adapterChoice[1] = DeviceUtils.getInterfaceIndex(isUsb ? "usb" : "bt-pan");
							connectMessage = "In rtpMIDI connect\n\ntdaw (and_" + (isUsb ? "129" : "1") + ") RTP " + (connectionIndex + 1) + "\n\nto the port / session used for " + (connectionIndex == 0 ? "remote control IO in the DAW" : "MIDI controllers");
						} else {
							connectMessage = "On OS X make sure the DAW using\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nfor IO (or Audio MIDI Setup) is up an running before proceeding.";
						}
						showConnectionMessage(context, "Using RTP over tethered " + (isUsb ? "Usb" : "Bluetooth") + " connection\n\n" + connectMessage);
						ObjectTunnel.getInstance().refresh();
					} catch (Exception ex) {
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners)
							listener.reset();
						listeners.removeAllElements();
						ObjectTunnel.getInstance().refresh();
					} catch (Exception inner) {
					}
				}
			});
			dialog = builder.show();
		} catch (Exception inner) {
		}
	}

	/**
	 * Lets the user pick the local RTP session, a remote session, or manual entry. Remote sessions
	 * are RTP channels with an IP on an interface of type 1 (per DeviceUtils.isInterfaceType),
	 * excluding this device's own sessions and the other connection's channel. On API 14+ an
	 * interface of type 256 adds the " [P2P]" suffix.
	 */
	private void showRtpSessionDialog(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Select RTP Session");

			int s = -1;
			int otherCon = inChannels[connectionIndex == 0 ? 1 : 0];
			Vector<String> hostNames = new Vector<String>();
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 1 && MidiSupport.getIP(i) != null && DeviceUtils.isInterfaceType(MidiSupport.getNetworkAdapter(i), 1)) {
					String channelName = MidiSupport.getName(i);
					if (channelName.indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0 && i != otherCon) {
						if (Build.VERSION.SDK_INT >= 14 && DeviceUtils.isInterfaceType(MidiSupport.getNetworkAdapter(i), 256))
							hostNames.add(channelName + " [P2P]");
						else
							hostNames.add(channelName);
					}
				}
			}
			// Row 0 is the local session, rows 1..n the remote sessions, and the last row the
			// manual-entry option when enabled.
			final CharSequence[] labels = new CharSequence[hostNames.size() + (manualUrlEnabled ? 2 : 1)];
			s = 0;
			labels[0] = "Local Session";
			if (manualUrlEnabled)
				labels[hostNames.size() + 1] = "Manually enter URL";
			for (int i = 0, j = 1; i < hostNames.size(); i++, j++) {
				labels[j] = hostNames.get(i);
			}
			s = 0;
			// The suffix is removed before comparing with the current channel name. Example:
			// "Studio [P2P]" is cut at the index of "[" minus one and trimmed to "Studio". The
			// last match wins.
			for (int i = 1; i < labels.length; i++) {
				String channelName = labels[i].toString();
				if (channelName.indexOf("[") != -1)
					channelName = channelName.substring(0, channelName.indexOf("[") - 1).trim();
				if (channelName.equalsIgnoreCase(MidiSupport.getName(inChannel < 0 ? outChannel : inChannel)))
					s = i;
			}
			rtpMode = s;

			// rtpMode 1 means manual entry, which sits in the last slot when enabled. Any other
			// preselection past position 0 is a remote session, so it is set to 2.
			if (rtpMode != 0 && (!manualUrlEnabled || rtpMode != labels.length - 1))
				rtpMode = 2;

			// Local resets the channels to 2 or 3, and manual only sets the mode. A remote row is
			// looked up by its stripped name; a P2P-labelled row also needs an interface number
			// above 0.
			builder.setSingleChoiceItems(labels, s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						if (id == 0) {
							rtpMode = 0;
							outChannel = inChannel = connectionIndex == 0 ? 2 : 3;
							return;
						} else if (!manualUrlEnabled || id != labels.length - 1)
							rtpMode = 2;
						else {
							rtpMode = 1;
							return;
						}
						for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
							String channelName = labels[id].toString();
							if (channelName.indexOf("[") != -1)
								channelName = channelName.substring(0, channelName.indexOf("[") - 1).trim();
							if (MidiSupport.getMode(idx) == 1 && MidiSupport.getIP(idx) != null && MidiSupport.getName(idx).equalsIgnoreCase(channelName)) {
								if (labels[id].toString().indexOf("[") == -1 || MidiSupport.getNetworkAdapter(idx) > 0) {
									outChannel = inChannel = idx;
									// An open channel is switched to mode 0 through the first
									// listener before its local name and port change, and back to
									// mode 1 afterwards; awaitingServer is raised first.
									boolean active = ChannelMonitor.getInstance().isOpen(-1, idx);
									if (active) {
										ObjectTunnel.getInstance().awaitingServer = true;
										listeners.get(0).setChannelMode(idx, 0);
									}

									MidiSupport.setLocalName(idx, "TouchDAW/" + MidiSupport.getName(idx));
									if ((MidiSupport.getFlags(-1) & 0x1000) != 0)
										MidiSupport.setLocalPort(idx, MidiSupport.getLocalPort(connectionIndex == 0 ? 2 : 3));
									if (active)
										listeners.get(0).setChannelMode(idx, 1);
									break;
								}
							}
						}
					} catch (Exception inner) {
					}
				}
			});
			// Local RTP queues the WiFi interface. Manual entry hands over to showRtpManualDialog.
			// A remote on the P2P interface and any other remote get different messages, and
			// connection 1 differs only in the target text.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						if (rtpMode == 0) {
							adapterChoice[0] = inChannel < 0 ? outChannel : inChannel;
							adapterChoice[1] = DeviceUtils.getInterfaceIndex("wifi");
						}
						if (connectionIndex == 0) {
							if (rtpMode == 0)
								connectMessage = "In MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nto the port / session used for remote control IO in the DAW";
							else if (rtpMode == 1) {
								showRtpManualDialog(context);
								return;
							}
							else if (MidiSupport.getNetworkAdapter(inChannel) == DeviceUtils.getInterfaceIndex("p2p"))
								connectMessage = "Making peer to peer connection to\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel);
							else
								connectMessage = "Joining remote session:\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\n(No more action to take on the PC side)";

						} else {
							if (rtpMode == 0)
								connectMessage = "In MIDIHub, rtpMIDI or OS X's MIDI Network connect\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nto the port / session used for non DAW control MIDI input";
							else if (rtpMode == 1) {
								showRtpManualDialog(context);
								return;
							} else if (MidiSupport.getNetworkAdapter(inChannel) == DeviceUtils.getInterfaceIndex("p2p"))
								connectMessage = "Making peer to peer connection to\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel);
							else
								connectMessage = "Joining remote session:\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\n(No more action to take on the PC side)";
						}
						showConnectionMessage(context, "Connecting via RTP.\n\n" + connectMessage);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners)
							listener.reset();
						listeners.removeAllElements();
					} catch (Exception inner) {
					}
				}
			});
			dialog = builder.show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Lets the user pick the local WebSocket server, a remote server (mode-6 channels with an IP,
	 * excluding the other connection's and this device's own), or a URL typed by hand, which is
	 * always offered as the last row. The current channel preselects by name; otherwise channel 12
	 * or 13 is used as the local server.
	 */
	private void showWebSocketSessionDialog(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select WebSocket Session");

			int otherCon = inChannels[connectionIndex == 0 ? 1 : 0];
			int n = 0;
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 6 && MidiSupport.getIP(i) != null && i != otherCon && MidiSupport.getName(i).indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0)
					n++;
			}
			final CharSequence[] labels = new CharSequence[n + 2];
			labels[0] = "Local Server";
			labels[n + 1] = "Manually enter URL";
			int j = 1;
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 6 && MidiSupport.getIP(i) != null && i != otherCon && MidiSupport.getName(i).indexOf(DeviceUtils.getInterfaceAddress(-1, false).replace(".", "_")) < 0)
					labels[j++] = MidiSupport.getName(i);
			}
			int c = inChannel < 0 ? outChannel : inChannel;
			int s = 0;
			if ((c & (1 << 16)) == 0) {
				for (int i = 1; i < labels.length; i++) {
					if (labels[i].toString().equalsIgnoreCase(MidiSupport.getName(c)))
						s = i;
				}
			}
			if (s == 0)
				outChannel = inChannel = connectionIndex == 0 ? 12 : 13;

			// Row clicks set webSocketMode: 0 for local (channel 12 or 13), 2 for a remote found
			// by label, 1 for the manual row.
			builder.setSingleChoiceItems(labels, s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (id == 0) {
						webSocketMode = 0;
						outChannel = inChannel = connectionIndex == 0 ? 12 : 13;
					} else if (id != labels.length - 1) {
						for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
							if (MidiSupport.getMode(idx) == 6 && MidiSupport.getIP(idx) != null && MidiSupport.getName(idx).equalsIgnoreCase(labels[id].toString())) {
								webSocketMode = 2;
								outChannel = inChannel = idx;
								return;
							}
						}
					} else
						webSocketMode = 1;
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						if (connectionIndex == 0) {
							if (webSocketMode == 0)
								connectMessage = "Running local WebSocket server. Point clients to:\n ws://" + DeviceUtils.getInterfaceAddress(-1, false) + ":" + MidiSupport.getLocalPort(inChannel) + "\nor patch the MIDIHub channel named " + MidiSupport.getName(inChannel) + " to the MIDI port used for DAW remote control";
							else if (webSocketMode == 1) {
								showWebSocketUrlDialog(context);
								return;
							} else
								connectMessage = "Connecting to remote WebSocket server " + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel);
						} else {
							if (webSocketMode == 0)
								connectMessage = "Running local WebSocket server. Point clients to:\n ws://" + DeviceUtils.getInterfaceAddress(-1, false) + ":" + MidiSupport.getLocalPort(inChannel) + "\nor patch the MIDIHub channel named " + MidiSupport.getName(inChannel) + " to a MIDI port you have set up for keyboard input";
							else if (webSocketMode == 1) {
								showWebSocketUrlDialog(context);
								return;
							} else
								connectMessage = "Connecting to remote WebSocket server " + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel);
						}
						showConnectionMessage(context, "Connecting via WebSockets.\n" + connectMessage);
						ObjectTunnel.getInstance().refresh();
					} catch (Exception ex) {
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners)
							listener.reset();
						listeners.removeAllElements();
						ObjectTunnel.getInstance().refresh();
					} catch (Exception inner) {
					}
				}
			});
			dialog = builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showWebSocketUrlDialog(final Context context) {
		final EditText urlField = new EditText(context);
		urlField.setPadding(10, 0, 10, 0);
		urlField.setText("ws://");
		urlField.setSelection(5);
		final AlertDialog urlDialog = new AlertDialog.Builder(context).setTitle("WebSocket URL").setMessage("Enter server URL (ws://host:port)").setView(urlField).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					for (ConnectionListener listener : listeners)
						listener.reset();
					listeners.removeAllElements();
					ObjectTunnel.getInstance().refresh();
				} catch (Exception inner) {
				}
			}
		}).show();
		urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = urlField.getText().toString();
					if (url == null || url.length() == 0 || url.indexOf("ws://") < 0 || url.indexOf(":", url.indexOf("ws://") + 5) < 0) {
						urlDialog.setMessage("Invalid URL, should be ws://host:port");
						return;
					}
					// The URL serves as both the new channel's name and its IP, and the channel
					// becomes this connection's in and out.
					int newChannel = MidiSupport.addChannel();
					MidiSupport.setMode(newChannel, 6);
					MidiSupport.setName(newChannel, url);
					MidiSupport.setIP(newChannel, url);
					outChannel = newChannel;
					inChannel = newChannel;
					String message = "Connecting to server at " + MidiSupport.getIP(inChannel);
					showConnectionMessage(context, "WebSocket client mode.\n" + message);
					urlDialog.dismiss();
					ObjectTunnel.getInstance().refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		urlField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done from a soft keyboard (no KeyEvent) or an Enter key-down (IME_NULL) acts as
				// pressing OK, which runs the same validation.
				if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
					urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Lists all mode-7 (serial) channels and starts with the first as the selection, so that OK
	 * without a click still has a channel. Because in/out were just set to that first channel, the
	 * preselection search matches its name.
	 */
	private void showSerialDialog(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select Serial Interface");
			int n = 0;
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 7)
					n++;
			}
			CharSequence[] labels = new CharSequence[n];
			int j = 0;
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == 7) {
					if (j == 0)
						outChannel = inChannel = i;
					labels[j++] = MidiSupport.getName(i);
				}
			}
			int s = 0;
			for (int i = 0; i < labels.length; i++) {
				if (labels[i].toString().equalsIgnoreCase(MidiSupport.getName(inChannel < 0 ? outChannel : inChannel)))
					s = i;
			}
			// Row id is mapped back to the id-th mode-7 channel in channel order, the same order
			// used to build the labels.
			builder.setSingleChoiceItems(labels, s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					int j = 0;
					for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
						if (MidiSupport.getMode(i) == 7) {
							if (j == id) {
								outChannel = inChannel = i;
								return;
							}
							j++;
						}
					}
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showConnectionMessage(context, "Using serial interface\n\n" + MidiSupport.getName(inChannel < 0 ? outChannel : inChannel) + "\n\nfor in- and output.");
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners)
							listener.reset();
						listeners.removeAllElements();
						ObjectTunnel.getInstance().refresh();
					} catch (Exception inner) {
					}
				}
			});
			dialog = builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a two-column form for a remote RTP host: address field plus interface spinner on the
	 * left, port field plus "protect" checkbox on the right. OK creates a new mode-1 channel from
	 * these values.
	 */
	private void showRtpManualDialog(final Context context) {
		LinearLayout parent = new LinearLayout(context);
		parent.setPadding(12, 12, 12, 12);
		parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// address
		LinearLayout addressView = new LinearLayout(context);
		addressView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
		addressView.setPadding(8, 8, 8, 8);
		addressView.setOrientation(LinearLayout.VERTICAL);
		TextView adLabel = new TextView(context);
		adLabel.setText("IP4 Address");
		adLabel.setGravity(Gravity.CENTER);
		addressView.addView(adLabel);
		final EditText editText = new EditText(context);
		editText.setSingleLine(true);
		// Prefills the subnet prefix of localAddress followed by "..", leaving the user to type
		// the last octet.
		String baseAdd = localAddress.substring(0, localAddress.lastIndexOf(".") + 1);
		editText.setText(baseAdd + "..");
		addressView.addView(editText);
		TextView netLabel = new TextView(context);
		netLabel.setText("Network");
		netLabel.setGravity(Gravity.CENTER);
		addressView.addView(netLabel);
		// network
		final Spinner s = new Spinner(context);
		final Vector<NetworkEntry> networkEntries = getNetworkEntries();
		final ArrayAdapter<NetworkEntry> namesArrayAdapter = new ArrayAdapter<NetworkEntry>(context, android.R.layout.simple_spinner_item, networkEntries);
		namesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(namesArrayAdapter);
		// Preselects the last entry labelled WiFi; the label is the category set in
		// getNetworkEntries, not the interface name.
		for (int i = 0; i < namesArrayAdapter.getCount(); i++) {
			if (namesArrayAdapter.getItem(i).label.toLowerCase().indexOf("wifi") != -1)
				s.setSelection(i);
		}
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Changing the interface replaces the address text with a prefix for that kind of
				// network: a fixed address for P2P, the local subnet for WiFi, and fixed prefixes
				// for USB and BT.
				if (namesArrayAdapter.getItem(position).label.toLowerCase().indexOf("p2p") != -1)
					editText.setText("192.168.49.1");
				else if (namesArrayAdapter.getItem(position).label.toLowerCase().indexOf("wifi") != -1)
					editText.setText(localAddress.substring(0, localAddress.lastIndexOf(".") + 1) + "..");
				else if (namesArrayAdapter.getItem(position).label.toLowerCase().indexOf("usb") != -1)
					editText.setText("192.168.42...");
				else if (namesArrayAdapter.getItem(position).label.toLowerCase().indexOf("bt") != -1)
					editText.setText("192.168.43...");
				editText.append("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		addressView.addView(s);
		parent.addView(addressView);

		// port
		LinearLayout portView = new LinearLayout(context);
		portView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
		portView.setPadding(8, 8, 8, 8);
		portView.setOrientation(LinearLayout.VERTICAL);
		TextView poLabel = new TextView(context);
		poLabel.setText("Port");
		poLabel.setGravity(Gravity.CENTER);
		portView.addView(poLabel);
		final EditText portTF = new EditText(context);
		portTF.setInputType(InputType.TYPE_CLASS_NUMBER);
		portTF.setSingleLine(true);
		portView.addView(portTF);
		TextView protectLabel = new TextView(context);
		protectLabel.setGravity(Gravity.CENTER);
		protectLabel.setText("(mDNS) protect");
		portView.addView(protectLabel);
		final CheckBox protectCB = new CheckBox(context);
		protectCB.setGravity(Gravity.CENTER_HORIZONTAL);
		portView.addView(protectCB);
		parent.addView(portView);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Define remote RTP host").setView(parent).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					for (ConnectionListener listener : listeners)
						listener.reset();
					listeners.removeAllElements();
					ObjectTunnel.getInstance().refresh();
				} catch (Exception inner) {
				}
			}
		});
		final AlertDialog dialog = builder.show();
		// Moves the cursor behind the prefilled text so that typing continues the address.
		editText.setSelection(editText.getText().length(), editText.getText().length());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String message = editText.getText().toString() + ":" + portTF.getText().toString();
					int portNum = 0;

					try {
						portNum = Integer.parseInt(portTF.getText().toString());
					} catch (NumberFormatException ex) {
					}
					// Needs exactly four dot-separated parts and a port from 1024 to 65535; a port
					// that does not parse stays 0 and fails. Example: "a.b.c.d:5004" passes, while
					// the untouched prefill "a.b.c..:5004" splits into five parts and is rejected
					// with a toast.
					if (message == null || message.length() == 1 || message.split("\\.").length != 4 || portNum < 1024 || portNum > 65535) {
						Toast.makeText(context, "Invalid address, should be like AA.BB.CC.DD:xxxx. Portnumbers between 1024 and 65535", Toast.LENGTH_LONG).show();
						return;
					}

					int newChannel = MidiSupport.addChannel();
					MidiSupport.setMode(newChannel, 1);
					MidiSupport.setName(newChannel, message);
					MidiSupport.setIP(newChannel, message.substring(0, message.indexOf(":")));
					MidiSupport.setPort(newChannel, Integer.parseInt(message.substring(message.indexOf(":") + 1)));
					// The adapter number stored is the spinner entry's position among IPv4
					// interfaces plus one; the checkbox sets channel flag 1.
					MidiSupport.setNetworkAdapter(newChannel, networkEntries.get(s.getSelectedItemPosition()).index + 1);
					MidiSupport.setFlags(newChannel, protectCB.isChecked() ? 1 : 0);

					outChannel = newChannel;
					inChannel = newChannel;

					message = "\nConnecting to session host at\n\n" + message;
					showConnectionMessage(context, "RTP client mode.\n" + message);
					dialog.dismiss();
					ObjectTunnel.getInstance().refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Lists the interfaces that have an IPv4 address and sorts them by name into P2P, USB, BT-pan,
	 * WiFi and Hotspot entries. "p2p-" is checked anywhere in the name and first, so a P2P
	 * interface built on wlan is not listed as WiFi; the other categories test name prefixes.
	 */
	private Vector<NetworkEntry> getNetworkEntries() {
		Vector<NetworkEntry> entries = new Vector<NetworkEntry>();
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			int index = 0;
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface ni = networkInterfaces.nextElement();
				if (!DeviceUtils.hasIpv4Address(ni))
					continue;
				String name = ni.getName().toLowerCase();
				if (name.indexOf("p2p-") != -1)
					entries.add(new NetworkEntry(ni, index, "P2P"));
				else if (name.indexOf("usb") == 0 || name.indexOf("rndis") == 0)
					entries.add(new NetworkEntry(ni, index, "USB"));
				else if (name.indexOf("bt-pan") == 0)
					entries.add(new NetworkEntry(ni, index, "BT-pan"));
				else if (name.indexOf("eth") == 0 || name.indexOf("wlan") == 0 || name.indexOf("tiwlan") == 0 || name.indexOf("mlan") == 0 || name.indexOf("wifi") == 0 || name.indexOf("ra") == 0 || name.indexOf("ap0") == 0)
					entries.add(new NetworkEntry(ni, index, "WiFi"));
				else if (name.indexOf("swlan") == 0)
					entries.add(new NetworkEntry(ni, index, "Hotspot"));
				// index counts every IPv4 interface, including ones with no matching category, so
				// an entry's index is its position among IPv4 interfaces. Example: an unmatched
				// first interface and wlan0 second give the WiFi entry index 1.
				index++;
			}
		} catch (SocketException ex) {
		}
		// A SocketException ends the scan and returns the entries found so far.
		return entries;
	}

	/**
	 * Lets the user pick a USB MIDI interface. Without the MIDI service it lists mode-5 channels
	 * not used by the other connection; with it, it lists service ports other than the peripheral
	 * port and the other connection's out port. The preselected row follows this connection's
	 * current out-channel.
	 */
	private void showMidiInterfaceDialog(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Select MIDI Interface");

			CharSequence[] uMC;
			int s = -1;
			if (Build.VERSION.SDK_INT < 23 || noMidiService) {
				int n = 0;
				for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
					if (MidiSupport.getMode(i) == 5 && i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0])
						n++;
				}
				uMC = new CharSequence[n];
				int j = 0;
				for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
					if (MidiSupport.getMode(i) == 5 && i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0])
						uMC[j++] = MidiSupport.getName(i);
				}
				for (int i = 0; i < uMC.length; i++) {
					if (uMC[i].toString().equalsIgnoreCase(MidiSupport.getName(outChannels[connectionIndex])))
						s = i;
				}
			} else {
				PortInfo[] pis = deviceProvider.getPortList(1);
				int n = 0;
				for (int i = 0; i < pis.length; i++) {
					if (!DeviceUtils.isAndroidUsbName(pis[i].name) && outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id)
						n++;
				}
				uMC = new String[n];
				int j = 0;
				for (int i = 0; i < pis.length; i++) {
					if (!DeviceUtils.isAndroidUsbName(pis[i].name) && outChannels[connectionIndex == 0 ? 1 : 0] != pis[i].id) {
						if (outChannels[connectionIndex] == pis[i].id)
							s = j;
						uMC[j++] = pis[i].name;
					}
				}
			}

			// Starts from the current out-channel when it is listed, otherwise -1, so OK without a
			// pick is refused.
			outChannel = inChannel = s >= 0 ? outChannels[connectionIndex] : -1;
			builder.setSingleChoiceItems(uMC, s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The row is mapped back by walking the list again with the same kind of
					// filter and counting rows. On the service path the chosen port's name is
					// stored at once under the connection's preference key.
					if (Build.VERSION.SDK_INT >= 23 && !noMidiService) {
						PortInfo[] pis = deviceProvider.getPortList(1);
						if (pis == null)
							return;
						int j = 0;
						for (int i = 0; i < pis.length; i++) {
							if (DeviceUtils.isAndroidUsbName(pis[i].name) || pis[i].id == inChannels[connectionIndex == 0 ? 1 : 0] || pis[i].id == outChannels[connectionIndex == 0 ? 1 : 0])
								continue;
							if (j++ == id) {
								outChannel = inChannel = pis[i].id;
								prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", pis[i].name);
								prefsEditor.commit();
								break;
							}
						}
					} else {
						for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
							if (MidiSupport.getMode(i) == 5 && i != inChannels[connectionIndex == 0 ? 1 : 0] && i != outChannels[connectionIndex == 0 ? 1 : 0]) {
								// id is counted down once per matching channel, and the channel
								// where it reaches 0 is the clicked row.
								if (id-- == 0) {
									outChannel = inChannel = i;
									break;
								}
							}
						}
					}
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						for (ConnectionListener listener : listeners)
							listener.reset();
						listeners.removeAllElements();
						ObjectTunnel.getInstance().refresh();
					} catch (Exception inner) {
					}
				}
			});
			dialog = builder.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Only both channels negative count as "no selection"; the name comes from
						// the channel list or, for service ports (bit 16), from deviceProvider.
						if (inChannel < 0 && outChannel < 0) {
							Toast.makeText(appContext, "Please make a selection", 3000).show();
						} else {
							String name = "";
							int c = inChannel < 0 ? outChannel : inChannel;
							int pt = (c & (1 << 16));
							try {
								if (pt == 0) {
									name = MidiSupport.getName(c);
								} else {
									name = deviceProvider.findPortByPort(c, null).name;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							dialog.dismiss();
							showConnectionMessage(context, "Using hardware USB interface\n\n" + name + "\n\nfor in- and output.");
							if ((inChannel & (1 << 16)) != 0) {
								prefsEditor.putString(connectionIndex == 0 ? "mmw_daw" : "mmw_midi", name);
								prefsEditor.commit();
							}
						}
					} catch (Exception ex) {
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Used when USB host is the only connectivity. It picks up to two ports: on the service path
	 * the ids are built as i | 0x11000 from list positions (the second port gives 0x11001);
	 * otherwise the first two mode-5 channels are used.
	 */
	private void showLimitedConnectivityDialog(Context context, final int selectedTransport, final int[] aC) {
		try {
			int pc = -1;
			int sc = -1;
			if (Build.VERSION.SDK_INT >= 23 && ((MidiSupport.getFlags(-1)) & 0x20) == 0) {
				PortInfo[] pis = deviceProvider.getPortList(1);
				for (int i = 0; i < pis.length; i++) {
					if (pc < 0)
						pc = (i | 0x11000);
					else if (sc < 0)
						sc = (i | 0x11000);
				}
			} else {
				for (int idx = 0; idx < MidiSupport.getNumChannels(); idx++) {
					if (MidiSupport.getMode(idx) == 5) {
						if (pc < 0)
							pc = idx;
						else if (sc < 0)
							sc = idx;
					}
				}
			}

			DeviceUtils.logIfVerbose(2, "Only USB_HOST available, " + pc + " " + sc);
			String name = "";
			// Two ports: connection 0 gets the first and connection 1 the second without a dialog.
			// Their names are saved under "mmw_daw"/"mmw_midi" for service ports, or the legacy
			// in/out name keys otherwise.
			if (pc >= 0 && sc >= 0) {
				for (ConnectionListener listener : listeners) {
					if (pc != -1)
						listener.applyConnection(selectedTransport, 0, pc, pc, 0);
					if (sc != -1)
						listener.applyConnection(selectedTransport, 1, sc, sc, 0);
				}

				int c = pc & (1 << 16);
				try {
					if (c != 0) {
						name = deviceProvider.findPortByPort(pc, null).name;
						prefsEditor.putString("mmw_daw", name);
						prefsEditor.commit();
					} else {
						prefsEditor.putString("midiInName", MidiSupport.getName(pc));
						prefsEditor.putString("midiOutName", MidiSupport.getName(pc));
						prefsEditor.commit();
					}
				} catch (Exception invalind) {
				}

				c = sc & (1 << 16);
				try {
					if (c != 0) {
						name = deviceProvider.findPortByPort(sc, null).name;
						prefsEditor.putString("mmw_midi", name);
						prefsEditor.commit();
					} else {
						prefsEditor.putString("cMidiInName", MidiSupport.getName(sc));
						prefsEditor.putString("cMidiOutName", MidiSupport.getName(sc));
						prefsEditor.commit();
					}
				} catch (Exception invalind) {
				}
				listeners.removeAllElements();
			} else if (pc >= 0) {
				if ((pc & (1 << 16)) != 0)
					try {
						name = deviceProvider.findPortByPort(pc, null).name;
					} catch (Exception ex) {
					}
				try {
					dialog.cancel();
				} catch (Exception inner) {
				}
				String message = (DeviceUtils.isAndroidUsbName(name) ? "Only the single channel Android 6 Usb peripheral mode" : "Only a single channel Usb interface") + " is available.\n\nPlease select what to use it for:";
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				final int singleCh = pc;
				dialog.setTitle("Limited Connectivity").setMessage(message).setPositiveButton("DAW Control", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// DAW Control, with connection 0 already on the port: only
							// RefreshListener instances get applyConnection(-1, -1, -1, -1, 0),
							// and the run ends.
							if (aC[0] == singleCh) {
								for (ConnectionListener listener : listeners) {
									if (listener instanceof RefreshListener)
										listener.applyConnection(-1, -1, -1, -1, 0);
								}
								listeners.removeAllElements();
								return;
							}

							// Connection 1 holds the port. If connection 0 is being edited, group
							// 1 is closed and connection 1 falls back to channel 3 in the
							// preferences and in ObjectTunnel; otherwise the listeners are told
							// that connection 1 now uses 3.
							if (aC[1] == singleCh) {
								if (connectionIndex == 0) {
									try {
										ObjectTunnel.getInstance().midiService.closePortGroup(1);
									} catch (Exception ignored) {
									}
									try {
										prefsEditor.putString("C_MIDI_in", "3");
										prefsEditor.putString("C_MIDI_out", "3");
										prefsEditor.commit();
										ObjectTunnel.getInstance().cMidiInDevice = 3;
										ObjectTunnel.getInstance().auxSession = 3;
									} catch (Exception ignored) {
									}
								} else {
									for (ConnectionListener listener : listeners)
										listener.applyConnection(selectedTransport, 1, 3, 3, 0);
								}
							}

							// A service port's name moves to "mmw_daw" and "mmw_midi" is removed,
							// so the two connections do not both claim the port; legacy channels
							// store their names under the plain in/out keys.
							int c = singleCh & (1 << 16);
							try {
								if (c != 0) {
									String name = deviceProvider.findPortByPort(singleCh, null).name;
									prefsEditor.remove("mmw_midi");
									prefsEditor.putString("mmw_daw", name);
									prefsEditor.commit();
								} else {
									prefsEditor.putString("midiInName", MidiSupport.getName(singleCh));
									prefsEditor.putString("midiOutName", MidiSupport.getName(singleCh));
									prefsEditor.commit();
								}
							} catch (Exception invalind) {
							}

							// Editing connection 0 just notifies the listeners. Editing connection
							// 1 drives the change directly: group 1 is closed, and the port is
							// opened in the first argument pair, the pair the MIDI Tools branch
							// leaves at -1. The DAW keys and ObjectTunnel fields are then written.
							if (connectionIndex == 0) {
								for (ConnectionListener listener : listeners)
									listener.applyConnection(selectedTransport, 0, singleCh, singleCh, 0);
							} else {
								try {
									ObjectTunnel.getInstance().midiService.closePortGroup(1);
								} catch (Exception ignored) {
								}
								try {
									ObjectTunnel.getInstance().midiService.openPorts(singleCh, singleCh, -1, -1, ObjectTunnel.getInstance());
								} catch (Exception ignored) {
								}
								try {
									prefsEditor.putString("MIDI_in", String.valueOf(singleCh));
									prefsEditor.putString("MIDI_out", String.valueOf(singleCh));
									prefsEditor.commit();
									ObjectTunnel.getInstance().midiInPort2 = singleCh;
									ObjectTunnel.getInstance().midiOutPort = singleCh;
									ObjectTunnel.getInstance().midiInType = 5;
									for (ConnectionListener listener : listeners) {
										if (listener instanceof RefreshListener)
											listener.applyConnection(-1, -1, -1, -1, 0);
									}
								} catch (Exception ignored) {
								}
							}
							// The chosen mask is stored as lastConnectivity, and ObjectTunnel's
							// pending flags are cleared, so the connection counts as settled.
							ObjectTunnel.getInstance().connectivity = selectedTransport;
							ObjectTunnel.getInstance().connectionPending = false;
							ObjectTunnel.getInstance().portSetupPending = false;
							prefsEditor.putInt("lastConnectivity", selectedTransport);
							prefsEditor.commit();
							listeners.removeAllElements();

						} catch (Exception inner) {
						}
					}
				}).setNegativeButton("MIDI Tools", new DialogInterface.OnClickListener() {
					// MIDI Tools mirrors DAW Control with the roles swapped: connection 1 keeps
					// the port, and connection 0 falls back to channel 2.
					public void onClick(DialogInterface dialog, int id) {
						try {
							if (aC[1] == singleCh) {
								for (ConnectionListener listener : listeners) {
									if (listener instanceof RefreshListener)
										listener.applyConnection(-1, -1, -1, -1, 0);
								}
								listeners.removeAllElements();
								return;
							}

							if (aC[0] == singleCh) {
								if (connectionIndex == 1) {
									try {
										ObjectTunnel.getInstance().midiService.closePortGroup(0);
									} catch (Exception ignored) {
									}
									try {
										prefsEditor.putString("MIDI_in", "2");
										prefsEditor.putString("MIDI_out", "2");
										prefsEditor.commit();
										ObjectTunnel.getInstance().midiInPort2 = 2;
										ObjectTunnel.getInstance().midiOutPort = 2;
										ObjectTunnel.getInstance().midiInType = -1;
									} catch (Exception ignored) {
									}
								} else {
									for (ConnectionListener listener : listeners)
										listener.applyConnection(selectedTransport, 0, 2, 2, 0);
								}
							}

							int c = singleCh & (1 << 16);
							try {
								if (c != 0) {
									String name = deviceProvider.findPortByPort(singleCh, null).name;
									prefsEditor.remove("mmw_daw");
									prefsEditor.putString("mmw_midi", name);
									prefsEditor.commit();
								} else {
									prefsEditor.putString("cMidiInName", MidiSupport.getName(singleCh));
									prefsEditor.putString("cMidiOutName", MidiSupport.getName(singleCh));
									prefsEditor.commit();
								}
							} catch (Exception invalind) {
							}

							if (connectionIndex == 1) {
								for (ConnectionListener listener : listeners)
									listener.applyConnection(selectedTransport, 1, singleCh, singleCh, 0);
							} else {
								try {
									ObjectTunnel.getInstance().midiService.closePortGroup(0);
								} catch (Exception ignored) {
								}
								try {
									ObjectTunnel.getInstance().midiService.openPorts(-1, -1, singleCh, singleCh, ObjectTunnel.getInstance());
								} catch (Exception ignored) {
								}
								try {
									prefsEditor.putString("C_MIDI_in", String.valueOf(singleCh));
									prefsEditor.putString("C_MIDI_out", String.valueOf(singleCh));
									prefsEditor.commit();
									ObjectTunnel.getInstance().cMidiInDevice = singleCh;
									ObjectTunnel.getInstance().auxSession = singleCh;
									ObjectTunnel.controllerInPending = false;
									ObjectTunnel.controllerOutPending = false;
									for (ConnectionListener listener : listeners) {
										if (listener instanceof RefreshListener)
											listener.applyConnection(-1, -1, -1, -1, 0);
									}
								} catch (Exception ignored) {
								}
							}
							ObjectTunnel.getInstance().connectivity = selectedTransport;
							ObjectTunnel.getInstance().connectionPending = false;
							ObjectTunnel.getInstance().portSetupPending = false;
							prefsEditor.putInt("lastConnectivity", selectedTransport);
							prefsEditor.commit();
							listeners.removeAllElements();
						} catch (Exception inner) {
						}
					}
				});
				showDialog(dialog);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a builder and keeps the result in dialog so that cancelDialogs can reach it; the
	 * posted branch runs show on the UI handler's thread.
	 */
	private void showDialog(final AlertDialog.Builder alert) {
		try {
			if (Thread.currentThread().equals(Looper.getMainLooper()))
				dialog = alert.show();
			else {
				Runnable showADDialog = new Runnable() {
					public void run() {
						try {
							dialog = alert.show();
						} catch (Exception inner) {
						}
					}
				};
				ObjectTunnel.getInstance().uiHandler.post(showADDialog);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Explains why transports may be missing; its OK refreshes ObjectTunnel, and the manual
	 * reference in the message is made a link through a regex match.
	 */
	private void showHelpDialog(Context context, int connectionIndex) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Help");
			String htmlString = "Only connectivity enabled on the system level and not already in use elsewhere will show up here.\n\nAdditionally, some technically obsolete options are hidden by default since TouchDAW 1.6\n\nPlease see the manual at manual.example/midi.htm for more details.";

			builder.setMessage(htmlString);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						ObjectTunnel.getInstance().refresh();
					} catch (Exception ex) {
					}
				}
			});

			AlertDialog d = builder.show();
			Pattern pattern = Pattern.compile("manual.example/midi.htm");

			Linkify.addLinks((TextView) d.findViewById(android.R.id.message), pattern, "https://www.");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * Picks the first address entry from DeviceUtils.getNetworkAddresses tagged WIFI, USB, BT or
	 * P2P for connectivity 0, 1, 2 or 3, and returns the text after its first colon, trimmed.
	 * Example: an entry "USB: x" returns "x". With no match, or on failure, it returns "unknown
	 * IP".
	 */
	private String getLocalIp(int connectivity) {
		try {
			String[] adds = DeviceUtils.getNetworkAddresses();
			for (int i = 0; i < adds.length; i++) {
				if (connectivity == 0 && adds[i].indexOf("WIFI") != -1)
					return adds[i].substring(adds[i].indexOf(":") + 1).trim();
				if (connectivity == 1 && adds[i].indexOf("USB") != -1)
					return adds[i].substring(adds[i].indexOf(":") + 1).trim();
				if (connectivity == 2 && adds[i].indexOf("BT") != -1)
					return adds[i].substring(adds[i].indexOf(":") + 1).trim();
				if (connectivity == 3 && adds[i].indexOf("P2P") != -1)
					return adds[i].substring(adds[i].indexOf(":") + 1).trim();
			}
		} catch (Exception inner) {
		}
		return "unknown IP";
	}

	/**
	 * Describes a comma-separated interface entry by its first field. The kind is found by a
	 * substring search on the whole entry, with p2p checked first, then eth, then swlan, and WiFi
	 * as the fallback. Example: "eth0,..." gives "Ethernet (eth0)".
	 */
	private String describeAddress(String si) {
		String[] sia = si.split(",");
		if (si.indexOf("p2p") != -1)
			return "Peer To Peer (" + sia[0] + ")";
		if (si.indexOf("eth") != -1)
			return "Ethernet (" + sia[0] + ")";
		if (si.indexOf("swlan") != -1)
			return "Hotspot (" + sia[0] + ")";
		return "WiFi (" + sia[0] + ")";
	}

	/**
	 * Last step of a run, in up to three passes. First, a local RTP channel (mode 1 without an IP)
	 * or a multicast channel (mode 0) may prompt for the network interface and re-enter with
	 * networkPrompted set. Then a multicast message gets the port-sharing dialog. Otherwise a
	 * plain message is shown, and its OK applies any adapter change and notifies the listeners.
	 */
	private void showConnectionMessage(final Context context, final String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Density defaults to 2 when the display metrics cannot be read; it scales the padding
			// of the views built below.
			float metrics = 2f;
			try {
				metrics = context.getResources().getDisplayMetrics().density;
			} catch (Exception ex) {
			}

			// Bit 16 marks a service port, which has no network interface to choose.
			if ((inChannel & (1 << 16)) == 0 && !networkPrompted && ((MidiSupport.getMode(inChannel) == 1 && MidiSupport.getIP(inChannel) == null) || MidiSupport.getMode(inChannel) == 0)) {
				networkPrompted = true;
				final Vector<String> networkSelections = DeviceUtils.getActiveInterfaces(0);
				// Each interface entry is a comma-separated string whose third field is the
				// interface index and whose second field is used as the address.
				if (networkSelections.size() > 1) {
					builder.setTitle("Multiple Networks Available");

					LinearLayout layoutBasic = new LinearLayout(appContext);
					int px = (int) (metrics * 8);
					layoutBasic.setPadding(px, px, px, px);
					TextView prompt = new TextView(appContext);
					prompt.setPadding(px, 0, 8, px);
					prompt.setText("Please select the interface to use:");
					try {
						if (Build.VERSION.SDK_INT > 20) {
							// Night UI mode on API 21+ gets white prompt text.
							if ((appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
								prompt.setTextColor(Color.WHITE);
							}
						}
					} catch (Exception ignored) {
					}
					layoutBasic.addView(prompt);
					layoutBasic.setOrientation(LinearLayout.VERTICAL);

					RadioGroup networks = new RadioGroup(appContext);
					networks.setOrientation(LinearLayout.VERTICAL);
					final RadioButton buttons[] = new RadioButton[networkSelections.size()];
					int i = 0;
					for (String net : networkSelections) {
						RadioButton b = new RadioButton(context);
						// Checks the button whose interface index equals the channel's current
						// adapter, so the prompt opens on the interface already in use.
						if (MidiSupport.getNetworkAdapter(inChannel) == Integer.parseInt(net.split(",")[2]))
							b.setChecked(true);
						b.setId(i);
						b.setPadding(8, 0, 8, 0);
						b.setText(describeAddress(net));
						networks.addView(b, i, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						buttons[i++] = b;
					}
					layoutBasic.addView(networks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					builder.setView(layoutBasic);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								String text = message;
								int i = 0;
								for (RadioButton b : buttons) {
									if (b.isChecked()) {
										String[] parts = networkSelections.get(i).split(",");
										if (MidiSupport.getMode(inChannel) == 1) {
											// For RTP the message is rewritten to name the
											// interface, and the text from the first '_' to the
											// last ')' is replaced by the last octet of the chosen
											// address. Example: a label "x (and_12) RTP 1" with an
											// address ending in ".34" becomes "x (and_34) RTP 1".
											text = message.replace("Connecting via RTP", "Running RTP over " + describeAddress(networkSelections.get(i)));
											text = text.substring(0, text.indexOf("_") + 1) + parts[1].substring(parts[1].lastIndexOf(".") + 1) + text.substring(text.lastIndexOf(")"));
										}
										adapterChoice[0] = inChannel;
										adapterChoice[1] = Integer.parseInt(parts[2]);
									}
									i++;
								}
								// Re-enters with the rewritten text; networkPrompted is already
								// true, so this time the multicast or plain dialog follows.
								showConnectionMessage(context, text);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
								ObjectTunnel.getInstance().refresh();
							} catch (Exception ignored) {
							}
						}
					});
					// Not cancelable, so the run can only end through OK or Cancel, which apply or
					// reset the listeners.
					builder.setCancelable(false);
					builder.show();
					return;
				} else if (networkSelections.size() == 1) {
					String[] parts = networkSelections.get(0).split(",");
					int idx = Integer.parseInt(parts[2]);
					DeviceUtils.logIfVerbose(2, "single adapter at " + idx + " " + MidiSupport.getNetworkAdapter(inChannel));
					DeviceUtils.logIfVerbose(2, DeviceUtils.getInterfaceByIndex(idx) + " " + DeviceUtils.getInterfaceByIndex(MidiSupport.getNetworkAdapter(inChannel)));
					if (MidiSupport.getNetworkAdapter(inChannel) != idx) {
						adapterChoice[0] = inChannel;
						adapterChoice[1] = idx;
					}
				}
			}

			// Matching "ulticast" catches both "Multicast" and "multicast".
			if (message.indexOf("ulticast") != -1) {
				try {
					// channels 0/1 carry the first ipMIDI port pair, 4/5 the second one
					final int multiCh = message.indexOf("1 Ethernet") != -1 ? 0 : 4;
					LinearLayout parent = new LinearLayout(context);
					parent.setOrientation(LinearLayout.VERTICAL);
					int pxAll = (int) (metrics * 16);
					parent.setPadding(pxAll, pxAll, pxAll, pxAll);
					TextView info = new TextView(context);
					info.setText(message);
					parent.addView(info);

					info.setTextSize(16);
					info.setTextColor(Color.BLACK);

					LinearLayout cbContainer = new LinearLayout(context);
					cbContainer.setOrientation(LinearLayout.VERTICAL);
					cbContainer.setBackgroundColor(0x66dddddd);

					LinearLayout box = new LinearLayout(context);

					final CheckBox cb = new CheckBox(context);
					try {
						// Checked when both channels of the pair already share one port.
						// Unchecking restores the default split port text (21928 or 21930).
						// Checking clears the window flags that the dialog gets after show, so
						// that the soft keyboard can reach the port field.
						cb.setChecked(MidiSupport.getPort(multiCh) == MidiSupport.getPort(multiCh + 1));
					} catch (Exception ignored) {
					}
					final EditText portEdit = new EditText(context);
					cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							try {
								portEdit.setEnabled(isChecked);
								if (!isChecked)
									portEdit.setText(multiCh == 0 ? "21928" : "21930");
								else
									portDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
							} catch (Exception ignored) {
							}

						}
					});
					cb.setText("Run in- & output over one port:");
					box.addView(cb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .82f));
					portEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					portEdit.setTextSize(13);
					portEdit.setGravity(Gravity.CENTER);
					portEdit.setEnabled(cb.isChecked());
					try {
						portEdit.setText(String.valueOf(MidiSupport.getPort(multiCh)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					box.addView(portEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .18f));
					cbContainer.addView(box);
					TextView mixbusTag = new TextView(context);
					mixbusTag.setText("( Mixbus / Ardour built-in ipMIDI )");
					mixbusTag.setTextSize(13);
					mixbusTag.setTextColor(0xff333333);
					mixbusTag.setGravity(Gravity.CENTER);
					mixbusTag.setPadding(0, 0, 0, (int) (metrics * 6));
					cbContainer.addView(mixbusTag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					int tutColor = cb.getCurrentTextColor();
					info.setTextColor(tutColor);
					mixbusTag.setTextColor(tutColor);
					LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lllp.setMargins(0, pxAll, 0, 0);
					parent.addView(cbContainer, lllp);
					builder.setView(parent);
					// whatToDo 0 merges the pair onto one port and 1 splits it back; -1 leaves it
					// alone. Example: checked with ports 21928 and 21929 gives 0, and both
					// channels get the typed port, or 21928 if the field does not parse. Unchecked
					// with both on 21930 for the pair 4/5 gives 1, and the ports become 21930 and
					// 21931.
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								int whatToDo = -1;
								if (cb.isChecked()) {
									if (MidiSupport.getPort(multiCh) != MidiSupport.getPort(multiCh + 1))
										whatToDo = 0;
								} else {
									if (MidiSupport.getPort(multiCh) == MidiSupport.getPort(multiCh + 1))
										whatToDo = 1;
								}

								if (whatToDo != -1) {
									// An open multicast channel is set to mode 0 through the first
									// listener before its ports change and to mode 1 after, with
									// awaitingServer raised each time.
									boolean active = ChannelMonitor.getInstance().isOpen(-1, multiCh);
									if (active) {
										ObjectTunnel.getInstance().awaitingServer = true;
										listeners.get(0).setChannelMode(multiCh, 0);
									}

									if (whatToDo == 1) {
										int inPort = multiCh == 0 ? 21928 : 21930;
										int outPort = multiCh == 0 ? 21929 : 21931;
										MidiSupport.setPort(multiCh, inPort);
										MidiSupport.setPort(multiCh + 1, outPort);
									} else {
										int port = multiCh == 0 ? 21928 : 21930;
										try {
											port = Integer.parseInt(portEdit.getText().toString().trim());
										} catch (Exception invalid) {
										}
										MidiSupport.setPort(multiCh, port);
										MidiSupport.setPort(multiCh + 1, port);
									}
									if (active) {
										ObjectTunnel.getInstance().awaitingServer = true;
										listeners.get(0).setChannelMode(multiCh, 1);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							try {
								// The adapter change is applied to the chosen channel and to its
								// partner: channel 1 pairs with 0, and any other channel pairs
								// with 4. The listeners then receive 1 << connectionIndex as
								// iFace, which is 2 for connection 1.
								interfaceChanged = adapterChoice[0] >= 0 && (adapterChoice[0] == inChannel || adapterChoice[0] == outChannel) && adapterChoice[1] > 0 && MidiSupport.getNetworkAdapter(adapterChoice[0]) != adapterChoice[1];
								if (interfaceChanged) {
									int cid = adapterChoice[0] == 1 ? 0 : 4;
									boolean alreadyActive = ChannelMonitor.getInstance().isOpen(-1, adapterChoice[0]) || ChannelMonitor.getInstance().isOpen(-1, cid);
									if (alreadyActive) {
										ObjectTunnel.getInstance().awaitingServer = true;
										listeners.get(0).setChannelMode(adapterChoice[0], 0);
										listeners.get(0).setChannelMode(cid, 0);
									}
									MidiSupport.setNetworkAdapter(adapterChoice[0], adapterChoice[1]);
									MidiSupport.setNetworkAdapter(cid, adapterChoice[1]);
								}
								for (ConnectionListener listener : listeners) {
									try {
										DeviceUtils.logIfVerbose(1, "CMgr " + connectionIndex + " - in: " + DeviceUtils.toShortHex(inChannel) + " out: " + DeviceUtils.toShortHex(outChannel) + " change interface: " + interfaceChanged);
										listener.applyConnection(connectivity, connectionIndex, inChannel, outChannel, interfaceChanged ? 1 << connectionIndex : 0);
									} catch (Exception inner) {
									}
								}
								listeners.removeAllElements();
								ObjectTunnel.getInstance().refresh();
							} catch (Exception ignored) {
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								for (ConnectionListener listener : listeners)
									listener.reset();
								listeners.removeAllElements();
								ObjectTunnel.getInstance().refresh();
							} catch (Exception inner) {
							}
						}
					});
					builder.setCancelable(false);
					// Opened non-focusable for the soft keyboard until the checkbox enables the
					// port field.
					portDialog = builder.show();
					try {
						portDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					} catch (Exception ignored) {
					}
					return;
				} catch (Exception invalid) {
				}
			}

			try {
				// Only a local channel (no IP) that is this connection's in or out and sits on a
				// different interface gets the queued adapter. Its label in the message is
				// previewed with the new interface.
				final boolean changeAdapter = adapterChoice[0] >= 0 && (adapterChoice[0] == inChannel || adapterChoice[0] == outChannel) && adapterChoice[1] > 0 && MidiSupport.getNetworkAdapter(adapterChoice[0]) != adapterChoice[1] && MidiSupport.getIP(adapterChoice[0]) == null;
				if (changeAdapter && message.indexOf("tdaw (and_") != -1) {
					try {
						String s = DeviceUtils.buildChannelLabel(-adapterChoice[1], "tdaw (and_", MidiSupport.getMode(adapterChoice[0]) == 1 ? ") RTP " : ") WS ", connectionIndex);
						int from = message.indexOf("tdaw (and_");
						// The replaced span runs from the marker to 6 characters past the next ")
						// ", plus one more. Example: in "x (and_12) RTP 1" the 7 characters ") RTP
						// 1" after the number are consumed, so the connection digit goes too.
						int to = message.indexOf(") ", from) + 6;
						builder.setMessage(message.substring(0, from) + s + message.substring(to + 1, message.length()));
					} catch (Exception inner) {
					}
				} else
					builder.setMessage(message);

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The network adapter is changed only on OK, after pausing the channel if
						// it is open; the channel is then renamed with a label built for the new
						// interface.
						if (changeAdapter) {
							try {
								interfaceChanged = true;
								boolean alreadyActive = ChannelMonitor.getInstance().isOpen(-1, adapterChoice[0]);
								if (alreadyActive) {
									ObjectTunnel.getInstance().awaitingServer = true;
									listeners.get(0).setChannelMode(adapterChoice[0], 0);
								}
								MidiSupport.setNetworkAdapter(adapterChoice[0], adapterChoice[1]);
								DeviceUtils.logIfVerbose(1, "Adapter after: " + MidiSupport.getNetworkAdapter(adapterChoice[0]) + " adapter name " + DeviceUtils.getInterfaceName(MidiSupport.getNetworkAdapter(adapterChoice[0])));
								String zs = DeviceUtils.buildChannelLabel(adapterChoice[0], "tdaw (and_", MidiSupport.getMode(adapterChoice[0]) == 1 ? ") RTP " : ") WS ", connectionIndex);
								MidiSupport.setName(adapterChoice[0], zs);
							} catch (Exception ignored) {
							}
						}
						try {
							// Messages about Bluetooth that are neither LE nor tethered request
							// discoverability for 300 seconds when the device is not already
							// discoverable. With Bluetooth missing or off, the listeners are
							// dropped without applyConnection.
							if (message.toLowerCase().indexOf("bluetooth") != -1 && message.indexOf("LE") < 0 && message.toLowerCase().indexOf("tethered") < 0) {
								BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
									listeners.removeAllElements();
									return;
								}
								if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
									Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
									discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
									appContext.startActivity(discoverableIntent);
								}
							}
						} catch (Exception ignored) {
						}
						try {
							// Each listener is called separately, so one that throws does not keep
							// the others from hearing the result; the list is emptied afterwards.
							for (ConnectionListener listener : listeners) {
								try {
									DeviceUtils.logIfVerbose(1, "CMgr " + connectionIndex + " - in: " + DeviceUtils.toShortHex(inChannel) + " out: " + DeviceUtils.toShortHex(outChannel) + " change interface: " + interfaceChanged);
									listener.applyConnection(connectivity, connectionIndex, inChannel, outChannel, interfaceChanged ? 1 << connectionIndex : 0);
								} catch (Exception inner) {
								}
							}
							listeners.removeAllElements();
							ObjectTunnel.getInstance().refresh();
						} catch (Exception ignored) {
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							for (ConnectionListener listener : listeners)
								listener.reset();
							listeners.removeAllElements();
							ObjectTunnel.getInstance().refresh();
						} catch (Exception ignored) {
						}
					}
				});
				builder.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// bit 16 marks ports provided by the Android MIDI service instead of channel indices
	private boolean isChannelAvailable(int type, final int other) {
		// Returns true when no port of this type can go to this connection, either because none
		// exists or because the only one is other's. Returns false when more than one exists. Type
		// 5 maps to service list 1, type 8 to list 2, and any other type to list 3. Example: with
		// a legacy other-channel on API 23+, one mode-5 channel plus one service USB port gives n
		// = 2, so the result is false.
		if (Build.VERSION.SDK_INT < 23 || (other & (1 << 16)) == 0) {
			int n = 0;
			for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
				if (MidiSupport.getMode(i) == type)
					n++;
			}
			if (Build.VERSION.SDK_INT >= 23) {
				int mt = type == 5 ? 1 : type == 8 ? 2 : 3;
				PortInfo[] mpis = deviceProvider.getPortList(mt);
				if (mpis != null)
					n += mpis.length;
			}
			if (n == 0)
				return true;
			else if (n > 1)
				return false;
			// With exactly one port of the type, the result depends on whether the other
			// connection's channel has that mode.
			return MidiSupport.getMode(other) == type;
		} else {
			int mt = type == 5 ? 1 : type == 8 ? 2 : 3;
			PortInfo[] pis = deviceProvider.getPortList(mt);
			if (pis == null || pis.length == 0)
				return true;
			if (pis.length > 1)
				return false;
			// On the service path, a single port is unavailable only when the other connection
			// holds its id.
			return other == pis[0].id;
		}
	}

	/**
	 * Receives the outcome of a run. reset is called on Cancel. setChannelMode(port, 0) and then 1
	 * bracket changes to an open channel. applyConnection carries the mask, connection index, in,
	 * out and an interface-changed bit mask; the index is -1 when existing channels are kept, and
	 * -2 appears with mask -2 when there is no connectivity.
	 */
	public interface ConnectionListener {
		void reset();

		void setChannelMode(int port, int mode);

		void applyConnection(int connectivity, int cIdx, int in, int out, int iFace);
	}

	/**
	 * Marker type: in the limited-connectivity dialog, only listeners of this type get the
	 * applyConnection(-1, -1, -1, -1, 0) refresh call.
	 */
	public interface RefreshListener extends ConnectionListener {

	}

	/**
	 * Spinner item for the manual RTP form: toString supplies the category label shown in the
	 * list, and index is the interface's position among IPv4 interfaces, used to set the adapter.
	 */
	private class NetworkEntry {
		private String label;
		private int index;

		@Override
		public String toString() {
			return this.label;
		}

		private NetworkEntry(NetworkInterface ni, int index, String label) {
			this.index = index;
			this.label = label;
		}
	}
}
