package de.rennotro.cs;

/**
 * Holds one alias for each view id in R.id that the monitor overlay and the toolbar look up, under
 * the same name, so every value here always equals its R.id counterpart.
 */
public final class ViewIds {
	public static final int monitorClose = R.id.monitorClose;
	public static final int monitorFirstLog = R.id.monitorFirstLog;
	public static final int monitorFirstToggle = R.id.monitorFirstToggle;
	public static final int monitorFocusToggle = R.id.monitorFocusToggle;
	public static final int monitorSecondLog = R.id.monitorSecondLog;
	public static final int monitorSecondToggle = R.id.monitorSecondToggle;
	public static final int toolbar = R.id.toolbar;
}
