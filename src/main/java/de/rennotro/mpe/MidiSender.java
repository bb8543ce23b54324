/*
 * Receives each outgoing MIDI message MPE builds, as a byte array.
 */
package de.rennotro.mpe;

public interface MidiSender {
    public void send(byte[] data);
}
