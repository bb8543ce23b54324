// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Marker the surface views implement; the library calls nothing on it. */
public interface MidiCallback {
}
