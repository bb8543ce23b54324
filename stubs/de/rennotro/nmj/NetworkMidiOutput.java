// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import java.io.IOException;

/** Output of a multicast or session channel (see UdpLink). */
public class NetworkMidiOutput extends MidiOutput {
	private final UdpLink link;
	private MidiEventListener receiver;
	private boolean closed;

	NetworkMidiOutput(int channel, ChannelListener l) throws IOException {
		link = UdpLink.open(channel, false, l);
	}

	@Override
	public void send(byte[] data) {
		if (!closed) link.send(data);
	}

	public void sendMidi(byte[] data) {
		send(data);
	}

	public void sendMidi(byte[][] data) {
		for (byte[] d : data) send(d);
	}

	@Override
	public MidiEventListener getReceiver(boolean initLazy) {
		if (initLazy && receiver == null) receiver = new MidiEventListener() {
			public void midiReceived(int channel, int type, byte[] data, long timestamp) {
				send(data);
			}
		};
		return receiver;
	}

	@Override
	public synchronized void close(ChannelListener listener) {
		if (closed) return;
		closed = true;
		link.close(listener);
		ChannelMonitor.getInstance().closed(this);
	}

	@Override
	public int getPortId() {
		return link.channel;
	}

	@Override
	public String toString() {
		return "NetworkMidiOutput " + link.channel + " (" + MidiSupport.getName(link.channel) + ")";
	}
}
