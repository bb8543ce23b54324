package de.rennotro.cs;

/**
 * Holds one alias for each string in R.string that this package reads, under the same name, so
 * every value here always equals its R.string counterpart.
 */
public final class StringIds {
	public static final int toolbarTitle = R.string.toolbarTitle;
}
