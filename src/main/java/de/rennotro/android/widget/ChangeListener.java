package de.rennotro.android.widget;

/**
 * Change listener of faders and encoders: the SkinComponent callbacks (value, touch, event)
 * under the name the channel code uses.
 */
public interface ChangeListener extends SkinComponent {
}
