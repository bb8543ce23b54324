package de.rennotro.android.widget;

/**
 * Receives position changes as deltas plus scale and direction values.
 */
public interface PositionListener {
	  /**
	   * Called when the position is changed.
	   */
	  public void onPositionChanged(int deltax, int deltay, float scale, int direction, int avert);
}
