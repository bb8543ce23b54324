// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Thrown for a channel number outside the table or a channel whose transport is not available. */
public class ChannelUnavailableException extends RuntimeException {
	public ChannelUnavailableException(String message) {
		super(message);
	}
}
