/*
 * Fixed table of 16 ARGB colours, read by index through get().
 */
package de.rennotro.controlsurface;

/**
 * Palette of pad colours by index: 0 pad text, 1 pad background, 12 pad hit colour, the rest
 * the colours offered for pads.
 */
final class PadColors {

	private static final int[] colors = {
			0xff1f1f1f, 0xff474747, 0xff000000, 0xffffffff,
			0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00,
			0xffff00ff, 0xff00ffff, 0xffff8000, 0xff8000ff,
			0xff551800, 0xff808080, 0xffc78f00, 0xff991111};

	/**
	 * There is no range check: an index outside 0-15 throws ArrayIndexOutOfBoundsException.
	 */
	static int get(int index) {
		return colors[index];
	}
}
