// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Listener of a NetworkMidiInput. */
public interface NetworkMidiListener extends MidiEventListener {
}
