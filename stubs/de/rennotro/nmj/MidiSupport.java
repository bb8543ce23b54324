// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import android.content.Context;

import java.io.PrintStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static table of numbered MIDI channels. Modes: 0 multicast (ipMIDI style), 1 network session,
 * 2 Bluetooth, 3 DSMI, 4 ADB, 5 USB, 6 WebSocket, 7 USB serial, 32 MIDI hub driver.
 * Only modes 0 and 1 are carried (raw MIDI bytes in UDP datagrams, see UdpLink); the others
 * report the channel as unavailable.
 *
 * The system property "nmj.host" names the host that multicast channels (and session channels
 * that have a host) send to; multicast channels use 127.0.0.1 when it is not set.
 */
public class MidiSupport {

	static final int STATE_CLOSED = 2, STATE_WAITING = 4, STATE_FAILED = 8, STATE_OPEN = 32, STATE_PEER = 64;
	private static final int DEFAULT_CHANNELS = 14;

	static class Channel {
		String name, host, localName;
		int mode, port, localPort, flags, io = -1, adapter, timeout, state = STATE_CLOSED;

		Channel(String name, int mode, int port, int localPort, int io) {
			this.name = name;
			this.mode = mode;
			this.port = port;
			this.localPort = localPort;
			this.io = io;
		}

		Channel copy() {
			Channel c = new Channel(name, mode, port, localPort, io);
			c.host = host;
			c.localName = localName;
			c.flags = flags;
			c.adapter = adapter;
			c.timeout = timeout;
			return c;
		}
	}

	private static final ArrayList<Channel> channels = new ArrayList<Channel>();
	private static final Vector<StateListener> stateListeners = new Vector<StateListener>();
	private static int globalFlags = -1, portFlags, logLevel;
	private static String localName;
	static PrintStream log = System.out;

	static {
		for (int i = 0; i < DEFAULT_CHANNELS; i++) channels.add(defaultChannel(i));
	}

	private static Channel defaultChannel(int i) {
		switch (i) {
		case 0: return new Channel("Multicast Out (ipMIDI 1)", 0, 21928, 21928, 1);
		case 1: return new Channel("Multicast In (ipMIDI 2)", 0, 21929, 21929, 0);
		case 2: return new Channel("RTP 1", 1, 5004, 5004, -1);
		case 3: return new Channel("RTP 2", 1, 5006, 5006, -1);
		case 4: return new Channel("Multicast Out2 (ipMIDI 3)", 0, 21930, 21930, 1);
		case 5: return new Channel("Multicast In2 (ipMIDI 4)", 0, 21931, 21931, 0);
		case 6: case 7: case 8: return new Channel("Bluetooth " + (i - 5), 2, 0, 0, -1);
		case 9: return new Channel("DSMI", 3, 0, 0, -1);
		case 10: case 11: return new Channel("ADB " + (i - 9), 4, 10000 + i - 10, 0, -1);
		default: return new Channel("WS " + (i - 11), 6, 0, 0, -1);
		}
	}

	static synchronized Channel channel(int ch) {
		if (ch < 0 || ch >= channels.size()) throw new ChannelUnavailableException("Invalid channel " + ch);
		return channels.get(ch);
	}

	/** Host a channel sends to: multicast channels go to nmj.host (default loopback), sessions to their host. */
	static String targetHost(int ch) {
		Channel c = channel(ch);
		String prop = System.getProperty("nmj.host");
		if (c.mode == 0) return prop != null ? prop : "127.0.0.1";
		return c.host == null ? null : (prop != null ? prop : c.host);
	}

	static void setState(int ch, int state, ChannelListener listener) {
		channel(ch).state = state;
		Logger.log(2, "channel " + ch + " state " + state);
		if (listener != null) listener.onSystemChanged(ch, 4, state);
		for (StateListener l : new Vector<StateListener>(stateListeners)) {
			if (l != listener) l.onSystemChanged(ch, 4, state);
		}
	}

	// ---- setup

	/** The channel table is ready when the class loads; there is nothing else to set up. */
	public static void init(Context ctx, boolean force) {
	}

	public static void init(Context ctx) {
		init(ctx, false);
	}

	public static void initialize(Context ctx, boolean force) {
		init(ctx, force);
	}

	public static void prepare(Context ctx) {
		init(ctx, false);
	}

	/** No devices are driven by this stand-in, so there is nothing to rescan. */
	public static void refreshDevices(Context ctx) {
	}

	/** Closes every open channel and restores the default channel table. */
	public static synchronized void reset() {
		ChannelMonitor.getInstance().closeAll();
		channels.clear();
		for (int i = 0; i < DEFAULT_CHANNELS; i++) channels.add(defaultChannel(i));
	}

	/** Restores a default channel; an index past the default channels drops every channel from there on. */
	public static synchronized void resetPort(int ch) {
		if (ch < DEFAULT_CHANNELS) channels.set(ch, defaultChannel(ch));
		else while (channels.size() > ch) channels.remove(channels.size() - 1);
	}

	public static synchronized int addChannel() {
		channels.add(new Channel("Session " + channels.size(), 1, 0, 0, -1));
		return channels.size() - 1;
	}

	public static synchronized void copyChannel(int from, int to) {
		channels.set(to, channel(from).copy());
	}

	public static synchronized void setChannelCount(int n) {
		while (channels.size() > n) channels.remove(channels.size() - 1);
		while (channels.size() < n) channels.add(defaultChannel(channels.size()));
	}

	/** Removes a session: its ports are closed, listeners get event -1 and the channel is cleared. */
	public static void removeSession(int ch) {
		ChannelMonitor.getInstance().close(ch);
		Channel c = channel(ch);
		c.host = null;
		c.state = STATE_CLOSED;
		for (StateListener l : new Vector<StateListener>(stateListeners)) l.onSystemChanged(ch, -1, 0);
	}

	public static void addStateListener(StateListener l) {
		if (!stateListeners.contains(l)) stateListeners.add(l);
	}

	public static void removeListener(StateListener l) {
		stateListeners.remove(l);
	}

	/** Bit 1: an IP network interface is up (loopback included, so loopback sessions work). */
	public static int getConnectivity(Context ctx) {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				if (e.nextElement().isUp()) return 1;
			}
		} catch (Exception ignored) {}
		return 0;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void setDebugLevel(int level) {
		setLogLevel(level);
	}

	static int getLogLevel() {
		return logLevel;
	}

	public static void setLogStream(PrintStream ps) {
		log = ps;
	}

	public static String getVersionInfo() {
		return "nmj stand-in (UDP multicast/session channels)";
	}

	public static String getVersion() {
		return getVersionInfo();
	}

	// ---- table

	public static synchronized int getNumChannels() {
		return channels.size();
	}

	public static int getChannelCount() {
		return getNumChannels();
	}

	public static int getPortCount() {
		return getNumChannels();
	}

	public static String getName(int ch) {
		return channel(ch).name;
	}

	public static String getChannelName(int ch) {
		return getName(ch);
	}

	public static String getPortName(int ch) {
		return getName(ch);
	}

	/** A null name restores the channel's default name. */
	public static void setName(int ch, String name) {
		channel(ch).name = name != null ? name : (ch < DEFAULT_CHANNELS ? defaultChannel(ch).name : "Session " + ch);
	}

	public static void setChannelName(int ch, String name) {
		setName(ch, name);
	}

	public static int getMode(int ch) {
		return channel(ch).mode;
	}

	public static int getChannelMode(int ch) {
		return getMode(ch);
	}

	public static int getPortType(int ch) {
		return getMode(ch);
	}

	public static int getInterfaceType(int ch) {
		return getMode(ch);
	}

	public static int getType(int ch) {
		return getMode(ch);
	}

	public static void setMode(int ch, int mode) {
		channel(ch).mode = mode;
	}

	public static void setChannelMode(int ch, int mode) {
		setMode(ch, mode);
	}

	public static String getIP(int ch) {
		return channel(ch).host;
	}

	public static String getIp(int ch) {
		return getIP(ch);
	}

	public static String getRemoteHost(int ch) {
		return getIP(ch);
	}

	public static String getChannelTarget(int ch) {
		return getIP(ch);
	}

	public static void setIP(int ch, String host) {
		channel(ch).host = host;
	}

	public static void setHost(int ch, String host) {
		setIP(ch, host);
	}

	public static void setChannelAddress(int ch, String host) {
		setIP(ch, host);
	}

	public static int getPort(int ch) {
		return channel(ch).port;
	}

	public static void setPort(int ch, int port) {
		channel(ch).port = port;
	}

	public static void setChannelPort(int ch, int port) {
		setPort(ch, port);
	}

	public static int getLocalPort(int ch) {
		return channel(ch).localPort;
	}

	public static void setLocalPort(int ch, int port) {
		channel(ch).localPort = port;
	}

	/** Index -1 reads the global flags. */
	public static int getFlags(int ch) {
		return ch == -1 ? globalFlags : channel(ch).flags;
	}

	/** Stores the channel table; this stand-in keeps it in memory only, so there is nothing to write. */
	public static void saveSettings(Context ctx) {
	}

	public static void setFlags(int ch, int flags) {
		if (ch == -1) globalFlags = flags;
		else channel(ch).flags = flags;
	}

	/** Index -1 reads the global port flags (0x20: USB MIDI handled here). */
	public static int getPortFlags(int ch) {
		return ch == -1 ? portFlags : channel(ch).flags;
	}

	public static void setPortFlags(int ch, int flags) {
		if (ch == -1) portFlags = flags;
		else channel(ch).flags = flags;
	}

	/** IO direction of a multicast channel: 0 input, 1 output; -1 for both ways. */
	public static int getIO(int ch) {
		return channel(ch).io;
	}

	public static int getDirection(int ch) {
		return getIO(ch);
	}

	public static int getNetworkAdapter(int ch) {
		return channel(ch).adapter;
	}

	public static int getChannelAdapter(int ch) {
		return getNetworkAdapter(ch);
	}

	public static int getInterface(int ch) {
		return getNetworkAdapter(ch);
	}

	public static int getInterfaceIndex(int ch) {
		return getNetworkAdapter(ch);
	}

	public static void setNetworkAdapter(int ch, int adapter) {
		channel(ch).adapter = adapter;
	}

	/** Channels are their own device here, so the id is the channel number. */
	public static int getPortId(int ch) {
		channel(ch);
		return ch;
	}

	/** Keys of the given ports; -1 for one that names no channel (0x10000 keys pass unchanged). */
	public static int[] getPortUIDs(int n, int[] ports) {
		int[] ret = new int[ports.length];
		for (int i = 0; i < ports.length; i++) {
			ret[i] = (ports[i] & 0x10000) != 0 || (ports[i] >= 0 && ports[i] < getNumChannels()) ? ports[i] : -1;
		}
		return ret;
	}

	public static int getState(int ch) {
		return channel(ch).state;
	}

	public static int getStatus(int ch) {
		return getState(ch);
	}

	public static int getPortState(int ch) {
		return getState(ch);
	}

	public static int toIndicatorLevel(int ch) {
		return getState(ch);
	}

	public static int getTimeout(int ch) {
		return channel(ch).timeout;
	}

	public static void setTimeout(int ch, int ms) {
		channel(ch).timeout = ms;
	}

	/** Name the app announces itself with on every session channel. */
	public static void setLocalName(String name) {
		localName = name;
	}

	public static void setLocalName(int ch, String name) {
		channel(ch).localName = name;
	}

	public static String getProperty(int ch, String key, String def) {
		if ("localClientName".equals(key)) {
			String n = channel(ch).localName;
			return n != null ? n : localName != null ? localName : def;
		}
		return def;
	}
}
