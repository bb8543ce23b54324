/*
 * One-method hook: it receives each message's bytes, source and stream, and returns the bytes to
 * forward.
 */
package de.rennotro.cs;

/**
 * A stage that sees each MIDI message passing through; cid is its source (0 or 1) and e tells
 * which of two streams it belongs to. It returns the bytes to pass on.
 */
public interface ByteFilter {
	byte[] filter(byte[] data, int cid, int e);
}
