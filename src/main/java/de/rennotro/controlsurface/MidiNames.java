/*
 * Fixed label arrays that the editors read by index; an index past the end of an array throws
 * ArrayIndexOutOfBoundsException.
 */
package de.rennotro.controlsurface;

/**
 * Short labels of the MIDI-map editors (Mixer and tablet MIDI mode), sized for the 7-character
 * strip displays.
 */
final class MidiNames {
	/** By status nibble: 0x8/0x9 note, 0xA poly pressure, 0xB controller, 0xC program, 0xD channel pressure, 0xE pitch bend. */
	static final String[] messageTypes = {"Note", "PAT", "CC", "PC", "AT", "PB"};
	/** By the element's "mode" attribute. */
	static final String[] buttonModes = {"Mom", "Tgl", "Sgl"};
	/** Upper row of the four edit strips before a control is chosen. */
	static final String[] editLabels = {"Ch:", "T:", "D1:", "D2:"};
	/** Lower row of the four edit strips for an NRPN control. */
	static final String[] nrpnLabels = {"NRPN", "P.M:", "P.L:", "V:"};

	/**
	 * The private constructor keeps the class from being instantiated, so only its static arrays
	 * are used.
	 */
	private MidiNames() {}
}
