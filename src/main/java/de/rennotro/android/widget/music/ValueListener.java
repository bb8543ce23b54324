/*
 * Callback that reports a new integer value for an id.
 */
package de.rennotro.android.widget.music;

public interface ValueListener {

	public void onValueChanged(int id, int value);
}
