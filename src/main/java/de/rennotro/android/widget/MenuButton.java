/*
 * Builds a vertical menu button from an inflated layout holding an image button and a text label,
 * and forwards clicks and long clicks to one listener. The enabled flag is kept in a field and
 * shown by tinting the icon and label and swapping the circle background. The constructors chain
 * to the three-argument one, which inflates the layout before any setter looks up the children by
 * id.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rennotro.cs.DrawableIds;
import de.rennotro.controlsurface.ViewIds;
import de.rennotro.controlsurface.LayoutIds;

public class MenuButton extends LinearLayout {

	private boolean enabled = true;
	private MenuButtonListener listener;

	private String text;

	public interface MenuButtonListener {
		public void handleClick(View me);
		public boolean handleLongClick(View me);
	}

	public MenuButton(Context context) {
		this(context, null);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Looks children up by id, so it needs the layout that initView inflated.
		android.widget.ImageButton ib = (android.widget.ImageButton) findViewById(ViewIds.mb_ib);
		ib.clearColorFilter();
		// The old filter is cleared before the SRC_IN tint: light grey when enabled, a translucent
		// grey when disabled.
		ib.setColorFilter(enabled ? Color.LTGRAY : 0x55cccccc, PorterDuff.Mode.SRC_IN);
		((TextView) findViewById(ViewIds.mb_tv)).setTextColor(enabled ? Color.LTGRAY : 0x66cccccc);
		ib.setBackgroundResource(enabled ? DrawableIds.dark_circle : DrawableIds.darker_circle);
	}

	public void setFlags(int flag) {
		// Only bit 0x01 is checked; a clear bit leaves the background unchanged.
		if ((flag&0x01) != 0)
			((android.widget.ImageButton) findViewById(ViewIds.mb_ib)).setBackgroundResource(DrawableIds.extra_circle);
	}

	public void setIcon(int res) {
		android.widget.ImageButton ib = (android.widget.ImageButton) findViewById(ViewIds.mb_ib);
		ib.clearColorFilter();
		ib.setImageResource(res);
		ib.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

	}

	public void setMenuButtonListener(MenuButtonListener listener) {
		this.listener = listener;
		// The handlers read the listener field at click time, so a later call changes which
		// listener receives events.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuButton.this.listener.handleClick(v);
			}
		});

		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return MenuButton.this.listener.handleLongClick(v);
			}
		});
	}

	public void setText(String text) {
		this.text = text;
		((TextView) findViewById(ViewIds.mb_tv)).setText(this.text);
	}

	public MenuButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initView(AttributeSet col) {
		inflate(getContext(), LayoutIds.menu_button, this);

		setOrientation(LinearLayout.VERTICAL);

		if (col != null) {
			for (int i = 0; i < col.getAttributeCount(); i++) {
				if (col.getAttributeName(i).equalsIgnoreCase("onLongClick")) {
					// ignored here
				} else if (col.getAttributeName(i).equalsIgnoreCase("src")) {
					int imageResId = col.getAttributeResourceValue(i, 0);
				} else if (col.getAttributeName(i).equalsIgnoreCase("text")) {
					// The text attribute is only stored in the field; setText also pushes it to
					// the label.
					text = col.getAttributeValue(i);
				}
			}
		}

		// Makes the inner image button non-focusable, so focus stays on this container.
		try { findViewById(ViewIds.mb_ib).setFocusable(false); }
		catch (Exception e) {};
	}

	public MenuButton(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		initView(attrs);
	}
}
