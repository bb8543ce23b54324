/*
 * Mirrors the two R.color ids, button_bg and button_highlight, as public constants with the same
 * names and values.
 */
package de.rennotro.controlsurface;

/**
 * Holds one alias for each color in R.color that the code resolves through getColor(), under the
 * same name, so every value here always equals its R.color counterpart.
 */
public final class ColorIds {
	public static final int button_bg = R.color.button_bg;
	public static final int button_highlight = R.color.button_highlight;
}
