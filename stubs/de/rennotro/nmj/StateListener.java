// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Registered with MidiSupport.addStateListener: gets the ChannelListener events of every channel. */
public interface StateListener extends ChannelListener {
}
