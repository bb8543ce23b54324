package de.rennotro.android.widget.music;

/**
 * Listener for position-changes of the song's playhead.
 *
 */
public interface PositionListener {

	/**
	 * Measure and beat of the current playhead position.
	 */
	public void onPositionChanged(int measure, int beat);

	public default void setPosition(int measure, int beat) { onPositionChanged(measure, beat); }
}
