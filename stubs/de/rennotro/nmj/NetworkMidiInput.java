// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import java.io.IOException;
import java.util.Vector;

/** Input of a multicast or session channel (see UdpLink). */
public class NetworkMidiInput extends MidiInput {
	private final UdpLink link;
	private final Vector<MidiEventListener> listeners = new Vector<MidiEventListener>();
	private boolean closed;

	NetworkMidiInput(int channel, ChannelListener l) throws IOException {
		link = UdpLink.open(channel, true, l);
		link.inputs.add(this);
	}

	Vector<MidiEventListener> listeners() {
		return new Vector<MidiEventListener>(listeners);
	}

	@Override
	public void addListener(MidiEventListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public void removeListener(MidiEventListener listener) {
		listeners.remove(listener);
	}

	public void addMidiListener(NetworkMidiListener listener) {
		addListener(listener);
	}

	public void removeMidiListener(NetworkMidiListener listener) {
		removeListener(listener);
	}

	@Override
	public synchronized void close(ChannelListener listener) {
		if (closed) return;
		closed = true;
		link.inputs.remove(this);
		link.close(listener);
		ChannelMonitor.getInstance().closed(this);
	}

	@Override
	public int getPortKey() {
		return link.channel;
	}

	@Override
	public String toString() {
		return "NetworkMidiInput " + link.channel + " (" + MidiSupport.getName(link.channel) + ")";
	}
}
