// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj.service;

import android.os.Bundle;

/** Describes one port of a system MIDI device (as MidiPortManager lists them). */
public class PortInfo {
	/** running number of the port in its list */
	public int id;
	/** port key */
	public int key;
	/** port pairing: -1 the device has an output port of the same index, 0 input port only */
	public int mode;
	/** transport: 5 USB, 8 virtual, 9 Bluetooth */
	public int type;
	public String name;

	/** Reads the keys "id", "port", "io", "mode" and "name". */
	public static PortInfo fromBundle(Bundle b) {
		PortInfo pi = new PortInfo();
		pi.id = b.getInt("id");
		pi.key = b.getInt("port");
		pi.mode = b.getInt("io");
		pi.type = b.getInt("mode");
		pi.name = b.getString("name");
		return pi;
	}

	@Override
	public String toString() {
		return "PortInfo " + id + ": " + name + ", key 0x" + Integer.toHexString(key) + ", type " + type + ", io " + mode;
	}
}
