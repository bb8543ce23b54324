/*
 * Static lookup arrays indexed by drawbar, meter level and pad grid; padNoteMaps is built once at
 * class load through seq().
 */
package de.rennotro.controlsurface;

/**
 * Note and label tables used when building pads and showing DAW feedback on them.
 */
final class MusicTables {

	/** Hammond drawbar footages, in the order of the nine drawbars. */
	static final String[] drawbarNames = {"16'", "5 1/3'", "8'", "4'", "2 2/3'", "2'", "1 3/5'", "1 1/3'", "1'"};

	/** 7-character meter bars for the MCU channel pressure levels 0..12. */
	static final String[] meterLabels = {
			"       ",
			"|      ",
			"|      ",
			"||     ",
			"||     ",
			"|||    ",
			"||||   ",
			"||||   ",
			"|||||  ",
			"|||||  ",
			"|||||| ",
			"|||||| ",
			"|||||||"};

	/**
	 * Note offsets (added to note 36) of the pads of a note pad layout, one table per pad grid:
	 * 3x3, 4x4, 6x6, 8x8, 16 columns, 4x6, 8x3. Pads count upwards from the first pad.
	 */
	static final int[][] padNoteMaps = {
			seq(9),
			seq(16),
			seq(36),
			seq(64),
			seq(92),
			seq(24),
			seq(24)};

	/**
	 * seq(n) returns 0 to n-1, so for the 3x3 grid seq(9) maps pad 0 to note 36 and pad 8 to note
	 * 44.
	 */
	private static int[] seq(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = i;
		return a;
	}
}
