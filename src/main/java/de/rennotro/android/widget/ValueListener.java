package de.rennotro.android.widget;

/**
 * Change listener of the keyboard screen's wheels and faders: the SkinComponent callbacks
 * (value, touch, event) under the name the keyboard code uses.
 */
public interface ValueListener extends SkinComponent {
}
