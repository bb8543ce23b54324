/*
 * Preference that stores one colour. A tap opens a colour-wheel dialog seeded with the current
 * colour, and every colour it reports is saved at once; a long tap saves defaultColor. store keeps
 * the value, persists it as lowercase hex and calls notifyChanged.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;

import de.rennotro.controlsurface.LayoutIds;
import de.rennotro.controlsurface.StyleIds;

/**
 * Preference holding one colour, stored as hex text under its key. A touch opens the colour wheel,
 * a long touch goes back to the default colour.
 */
public class ColorPreference extends Preference {

	private int color, defaultColor;

	public ColorPreference(Context context) {
		super(context);
	}

	public void setColor(int color) {
		// Sets only the in-memory value; nothing is persisted or redrawn.
		this.color = color;
	}

	public void setDefaultColor(int color) {
		defaultColor = color;
	}

	private void store(int c) {
		color = c;
		// toHexString writes the unsigned value without a prefix, so 0xFFFF0000 becomes
		// "ffff0000".
		persistString(Integer.toHexString(c));
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(getContext(), StyleIds.ColorWheelDialog);
				dialog.setContentView(LayoutIds.colorwheel_dialog);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setupColorWheel(new ColorWheel.OnColorChangedListener() {
					public void onColorChanged(int c, boolean fin) {
						// Every reported colour is stored, whatever fin is, so dragging the wheel
						// persists each intermediate colour.
						store(c);
					}
				}, color);
				dialog.show();
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				store(defaultColor);
				// Returning true consumes the long touch, so no click follows it.
				return true;
			}
		});
	}
}
