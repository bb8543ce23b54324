// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Receives one MIDI message (channel, 0, bytes, time in ms) from an input. */
public interface MidiEventListener {
	void midiReceived(int channel, int type, byte[] data, long timestamp);
}
