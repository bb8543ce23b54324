// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Marker the channel strip implements; the library calls nothing on it. */
public interface SurfaceListener {
}
