// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** A MIDI input port: hands every message it receives to its listeners. */
public abstract class MidiInput implements DeviceInfo {
	public abstract void addListener(MidiEventListener listener);

	public abstract void removeListener(MidiEventListener listener);

	/** Relays this input to an output (connect) or stops the relay. */
	public void attach(MidiOutput mo, boolean connect) {
		if (connect) addListener(mo.getReceiver(true));
		else removeListener(mo.getReceiver(false));
	}

	public abstract void close(ChannelListener listener);

	/** The channel number (or port key) the input was opened on. */
	public abstract int getPortKey();
}
