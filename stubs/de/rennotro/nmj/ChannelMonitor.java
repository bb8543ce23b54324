// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import android.content.Context;

import java.io.IOException;
import java.util.Vector;

/** Opens channel ports and keeps track of the open ones. */
public class ChannelMonitor {
	private static ChannelMonitor instance;
	private final Vector<Object> open = new Vector<Object>();

	public static synchronized ChannelMonitor getInstance() {
		if (instance == null) instance = new ChannelMonitor();
		return instance;
	}

	public static ChannelMonitor getInstance(Context ctx) {
		MidiSupport.init(ctx, false);
		return getInstance();
	}

	public MidiInput openInput(int channel, ChannelListener listener) throws IOException {
		NetworkMidiInput in = new NetworkMidiInput(channel, listener);
		open.add(in);
		return in;
	}

	public MidiOutput openOutput(int channel, ChannelListener listener) throws IOException {
		NetworkMidiOutput out = new NetworkMidiOutput(channel, listener);
		open.add(out);
		return out;
	}

	void closed(Object port) {
		open.remove(port);
	}

	/** Closes every port open on a channel (-1: on all channels). */
	void close(int channel) {
		for (Object port : new Vector<Object>(open)) {
			if (port instanceof MidiInput && (channel < 0 || ((MidiInput) port).getPortKey() == channel)) ((MidiInput) port).close(null);
			else if (port instanceof MidiOutput && (channel < 0 || ((MidiOutput) port).getPortId() == channel)) ((MidiOutput) port).close(null);
		}
	}

	public void closeAll() {
		close(-1);
	}

	/** direction 0: an input, 1: an output, -1: either is open on the channel. */
	public boolean isOpen(int direction, int channel) {
		for (Object port : new Vector<Object>(open)) {
			if (direction != 1 && port instanceof MidiInput && ((MidiInput) port).getPortKey() == channel) return true;
			if (direction != 0 && port instanceof MidiOutput && ((MidiOutput) port).getPortId() == channel) return true;
		}
		return false;
	}
}
