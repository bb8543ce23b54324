/*
 * Interface fields are implicitly public static final, so implementing classes read these tables
 * by their bare names; scaleTable rows follow the order of SCALE_NAMES.
 */
package de.rennotro.controlsurface;

/**
 * Built-in music tables: the preset scales (their names and semitone steps from the root, which
 * user scales from the MIDI map follow), note names, the meter level labels and the default pad
 * message. Classes that use them often implement this interface.
 */
public interface ScaleTables {

	String[] SCALE_NAMES = {"Chromatic", "Major", "Natural Minor", "Harmonic Minor", "Melodic Minor",
			"Dorian", "Mixolydian", "Major Pentatonic", "Minor Pentatonic", "Blues"};

	/**
	 * presetScales is the same array as SCALE_NAMES, not a copy.
	 */
	String[] presetScales = SCALE_NAMES;

	/** One row per preset scale, in the order of SCALE_NAMES. */
	int[][] scaleTable = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
			{0, 2, 4, 5, 7, 9, 11},
			{0, 2, 3, 5, 7, 8, 10},
			{0, 2, 3, 5, 7, 8, 11},
			{0, 2, 3, 5, 7, 9, 11},
			{0, 2, 3, 5, 7, 9, 10},
			{0, 2, 4, 5, 7, 9, 10},
			{0, 2, 4, 7, 9},
			{0, 3, 5, 7, 10},
			{0, 3, 5, 6, 7, 10}};

	/**
	 * Indexed by semitones above C, 0-11; with root C, the steps 0, 4 and 7 of the Major row name
	 * C, E and G.
	 */
	String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	/** dB labels of the Mackie Control meter levels 0 to 12. */
	String[] levelLabels = {"-\u221e", "-60", "-50", "-40", "-30", "-20", "-14", "-10", "-8", "-6", "-4", "-2", "0"};

	/** The message a pad gets when its MIDI data is cleared: note on C1, velocity 100. */
	byte[] defaultMidi = {(byte) 0x90, 0x24, 0x64};
}
