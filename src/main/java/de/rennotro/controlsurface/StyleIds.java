/*
 * Mirrors three R.style ids as public constants with the same names and values.
 */
package de.rennotro.controlsurface;

/**
 * Holds one alias for each dialog style in R.style, under the same name, so every value here
 * always equals its R.style counterpart.
 */
public final class StyleIds {
	public static final int ColorWheelDialog = R.style.ColorWheelDialog;
	public static final int MenuDialog = R.style.MenuDialog;
	public static final int PadEditorTheme = R.style.PadEditorTheme;
}
