/*
 * Callback that receives a position and an on/off integer pair.
 */
package de.rennotro.android.widget;

public interface IntPairListener {
	public boolean onPair(int pos, int on_off);
}
