/*
 * Sets fonts on the Button children of this bar once: labels starting with a high code point get
 * an icon font and the rest get the app's text font. On some display layouts it also fixes their
 * text size. The work is posted to run after the current layout pass, and fontsApplied stops
 * repeats once a pass finishes.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class ShortcutBar extends LinearLayout {
	private boolean fontsApplied;

	public ShortcutBar(Context c) {
        super(c);
	}

    public void onLayout (boolean c, int l, int t, int r, int b) {
    	super.onLayout(c, l, t, r, b);
        // The setup runs only on a layout that changed, and only until one pass has completed.
        if (!c || fontsApplied) return;

		Typeface d = ObjectTunnel.getTypeface(getContext(), 0);
		Typeface t2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
		final float density = getContext().getResources().getDisplayMetrics().density;
		// The context must be an Activity for this cast to succeed.
		WindowManager w = (WindowManager)((Activity)getContext()).getSystemService(Context.WINDOW_SERVICE);
		// Bit 0x10 of the layout code selects the fixed text size.
		final boolean fit = (DeviceUtils.computeLayoutCode(w.getDefaultDisplay(), density)&0x10) != 0;
        final Typeface textFont = d;
        final Typeface iconFont = t2;
		final ShortcutBar bar = this;

        post(new Runnable() {
            public void run() {
                try {
                    List<View> buttons = DeviceUtils.findChildViews((ViewGroup)bar, "android.widget.Button");
                    for (View bv : buttons) {
                        Button b = (Button)bv;
                        try {
                            // A first UTF-8 byte of 0xEF means the code point lies in U+F000 to
                            // U+FFFF, so that label gets the icon font. An empty label throws
                            // here; the error is printed and the size step still runs.
                            if ((b.getText().toString().trim().getBytes()[0] & 0xff) == 0xef) b.setTypeface(iconFont);
                            else b.setTypeface(textFont);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With density 2 the size becomes 24 in setTextSize's default unit.
                        if (fit) b.setTextSize(density*12);
                    }

                    // This is reached only if the whole loop finishes, so a failed pass is retried
                    // on the next changed layout.
                    fontsApplied = true;
                } catch (Exception ce) {}
            }
        });
	}

	public ShortcutBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShortcutBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
