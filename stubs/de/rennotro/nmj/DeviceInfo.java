// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** What a device request hands back; an output port when the request opened one. */
public interface DeviceInfo {
}
