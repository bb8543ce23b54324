// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/**
 * Told about the channels it opened: eventType 4 carries a new channel state (2 closed, 4 waiting
 * for a session peer, 8 unavailable, 32 open, 64 peer joined), -1 a removed session.
 */
public interface ChannelListener {
	default void onSystemChanged(int channel, int eventType, int value) {}

	default void onServiceError(int channel, int code, String message) {}
}
