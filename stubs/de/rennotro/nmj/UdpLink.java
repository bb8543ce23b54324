// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Vector;

/**
 * The UDP socket of one channel, shared by the inputs and outputs opened on it. Each datagram
 * carries raw MIDI bytes. A multicast channel (mode 0) receives on its port and sends to the
 * target host at its port; a session channel (mode 1) receives on its local port and sends to its
 * host, or without a host to the peer that last wrote to it.
 */
final class UdpLink {
	private static final HashMap<Integer, UdpLink> links = new HashMap<Integer, UdpLink>();

	final int channel;
	final Vector<NetworkMidiInput> inputs = new Vector<NetworkMidiInput>();
	private DatagramSocket socket;
	private boolean bound;
	private int users;
	private volatile SocketAddress peer;
	private volatile ChannelListener listener;

	private UdpLink(int channel) {
		this.channel = channel;
	}

	/** Opens (or shares) the channel's socket; receive binds it to the channel's receiving port. */
	static synchronized UdpLink open(int ch, boolean receive, ChannelListener l) throws IOException {
		int mode = MidiSupport.getMode(ch);
		if (mode != 0 && mode != 1) {
			MidiSupport.setState(ch, MidiSupport.STATE_FAILED, l);
			throw new IOException("Channel not configured: " + MidiSupport.getName(ch) + " (mode " + mode + ") is not available");
		}
		UdpLink link = links.get(ch);
		if (link == null) link = new UdpLink(ch);
		try {
			link.bind(receive || mode == 1);
		} catch (IOException e) {
			MidiSupport.setState(ch, MidiSupport.STATE_FAILED, l);
			throw e;
		}
		links.put(ch, link);
		link.users++;
		if (l != null) link.listener = l;
		boolean waiting = mode == 1 && MidiSupport.getIP(ch) == null && link.peer == null;
		MidiSupport.setState(ch, waiting ? MidiSupport.STATE_WAITING : MidiSupport.STATE_OPEN, l);
		return link;
	}

	private void bind(boolean receive) throws IOException {
		if (socket != null && (bound || !receive)) return;
		if (socket != null) socket.close();
		int port = MidiSupport.getMode(channel) == 0 ? MidiSupport.getPort(channel) : MidiSupport.getLocalPort(channel);
		final DatagramSocket s = receive ? new DatagramSocket(port) : new DatagramSocket();
		socket = s;
		bound = receive;
		Logger.log(1, "channel " + channel + " on UDP port " + s.getLocalPort());
		Thread rx = new Thread(new Runnable() {
			public void run() {
				receive(s);
			}
		}, "nmj-rx-" + channel);
		rx.setDaemon(true);
		rx.start();
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65536];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				break;
			}
			if (MidiSupport.getMode(channel) == 1) {
				boolean first = peer == null;
				peer = p.getSocketAddress();
				if (first && MidiSupport.getIP(channel) == null) MidiSupport.setState(channel, MidiSupport.STATE_OPEN, listener);
			}
			split(p.getData(), p.getOffset(), p.getLength(), System.currentTimeMillis());
		}
	}

	/** Hands each MIDI message of a datagram (running status expanded) to the listeners. */
	private void split(byte[] d, int off, int len, long time) {
		int end = off + len, status = 0;
		for (int i = off; i < end;) {
			int b = d[i] & 0xFF, n;
			byte[] msg;
			if (b == 0xF0) {
				int j = i;
				while (j < end - 1 && (d[j] & 0xFF) != 0xF7) j++;
				n = j + 1 - i;
			} else if (b >= 0x80) {
				if (b < 0xF0) status = b;
				n = length(b);
			} else if (status != 0) {
				n = Math.min(length(status) - 1, end - i);
				msg = new byte[n + 1];
				msg[0] = (byte) status;
				System.arraycopy(d, i, msg, 1, n);
				dispatch(msg, time);
				i += n;
				continue;
			} else {
				i++;
				continue;
			}
			n = Math.min(n, end - i);
			msg = new byte[n];
			System.arraycopy(d, i, msg, 0, n);
			dispatch(msg, time);
			i += n;
		}
	}

	private static int length(int status) {
		if (status < 0xF0) return (status & 0xE0) == 0xC0 ? 2 : 3;
		return status == 0xF1 || status == 0xF3 ? 2 : status == 0xF2 ? 3 : 1;
	}

	private void dispatch(byte[] msg, long time) {
		for (NetworkMidiInput in : new Vector<NetworkMidiInput>(inputs)) {
			for (MidiEventListener l : in.listeners()) {
				try {
					l.midiReceived(channel, 0, msg, time);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void send(byte[] data) {
		String host = MidiSupport.targetHost(channel);
		SocketAddress to = host != null ? new InetSocketAddress(host, MidiSupport.getPort(channel)) : peer;
		if (to == null || data == null) return; // a session nobody has joined yet
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			Logger.log(1, "channel " + channel + " send failed: " + e);
			ChannelListener l = listener;
			if (l != null) l.onServiceError(channel, 1, "Sending on " + MidiSupport.getName(channel) + " failed: " + e.getMessage());
		}
	}

	synchronized void close(ChannelListener l) {
		synchronized (UdpLink.class) {
			if (--users > 0) return;
			links.remove(channel);
		}
		socket.close();
		MidiSupport.setState(channel, MidiSupport.STATE_CLOSED, l != null ? l : listener);
	}
}
