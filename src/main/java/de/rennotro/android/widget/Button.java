/*
 * Abstract push button on MultitouchComponent: subclasses draw, size and implement the abstract
 * setters, while this class keeps the public state and routes values out. setState stores a value
 * and redraws, but onStateUpdate records an outside value as both remoteState and state without
 * redrawing. notifyListeners reports (view id, value) to the listeners vector when it exists,
 * otherwise to the single listener. Size and text-size changes reset lastWidth and lastHeight to
 * -1 so the layout is computed again.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Vector;

/**
 * Base of the push buttons (ImageButton, TitledButton): holds the state, colours, icons and
 * lock/toggle flags the subclasses draw from, and reports state changes to an IntPairListener
 * as (view id, value).
 */
public abstract class Button extends MultitouchComponent {
	public Context context;

	public int state;
	public int lastState;
	public int remoteState;
	public int group;
	public int mode;
	public int buttonColor = -1;
	public int pressedColor;
	public int textSizeOverride;
	public int pendingWidth, pendingHeight;

	public boolean visible = true;
	public boolean pressed, touched, down;
	public boolean lockable, sticky;
	public boolean highlighted;
	public boolean toggleMode, toggled, toggleActive;
	public boolean blinking, blinkOn;

	public String title, originalTitle;
	public Bitmap image, icon, normalIcon, highIcon, onImage, offImage;
	public int imageResId = -1, iconResId = -1;
	public Paint buttonNormal = new Paint();

	public IntPairListener listener;
	public Vector<IntPairListener> listeners;

	private int exclusiveGroup = -1;
	private int sendMode;

	public Button(Context context) {
		super(context);
		this.context = context;
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public abstract void applyState(int state, int color);
	public abstract float[] getPreferredSize();
	public abstract void setButtonMode(int mode);
	public abstract void setGroup(int group);
	public abstract void setButtonColor(int color);
	public abstract void setFillColor(int color);
	public abstract void setImageBitmap(Bitmap bitmap);
	public abstract void setImageResource(int resId);
	public abstract void setParentID(int id);
	public abstract void setTitle(String title);

	public void setIcon(Bitmap bitmap) { setImageBitmap(bitmap); }
	public void setIcon(int resId) { setImageResource(resId); }

	/** Colour of state 0 (the background) or state 1 (the fill when on). */
	public void setStateColor(int state, int color) {
		// Any state other than 0, for example 2, sets the fill colour.
		if (state == 0) setButtonColor(color);
		else setFillColor(color);
	}

	public int getState() { return state; }

	public void setState(int state) {
		this.state = state;
		// refresh runs on every call, even when the state is unchanged.
		refresh();
	}

	public int getRemoteState() { return remoteState; }

	/** A state received from outside (e.g. the DAW). */
	public void onStateUpdate(int value, int channel) {
		// Unlike setState this does not call refresh, and channel is not used.
		remoteState = value;
		state = value;
	}

	public void setTextSize(float textSize) {
		// Fractional sizes are truncated, for example 12.7 becomes 12; resetting lastWidth and
		// lastHeight makes the next refresh lay out again.
		textSizeOverride = (int) textSize;
		lastWidth = lastHeight = -1;
		refresh();
	}

	public void setLockable(boolean lockable) {
		this.lockable = lockable;
		// The handler is created once, and only when locking is switched on; setting lockable to
		// false keeps it.
		if (lockable && handler == null) handler = new MessageHandler();
	}

	public void setListener(IntPairListener listener) {
		this.listener = listener;
	}

	/** Tells the listener(s) the new value, keyed by this view's id. */
	protected void notifyListeners(int value) {
		// listeners takes precedence: when it is non-null, the single listener is skipped even if
		// set, and an empty vector notifies nobody.
		if (listeners != null)
			for (IntPairListener l : listeners) l.onPair(getId(), value);
		else if (listener != null)
			listener.onPair(getId(), value);
	}

	public int getExclusiveGroup() { return exclusiveGroup; }
	public void setExclusiveGroup(int group) { exclusiveGroup = group; }

	public int getSendMode() { return sendMode; }
	public void setSendMode(int mode) { sendMode = mode; }

	/** Under wrap content the button takes its preferred size (at most what it is offered); an exact size stays. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float[] size = getPreferredSize();
		// Under AT_MOST resolveSize caps the preferred size, so 200 preferred with 150 offered
		// gives 150; UNSPECIFIED keeps 200.
		setMeasuredDimension(resolveSize((int) size[0], widthMeasureSpec), resolveSize((int) size[1], heightMeasureSpec));
	}

	/** Called with the new size; the cached layout is dropped so the next draw recomputes it. */
	public void onSizeChanged(int w, int h) {
		lastWidth = lastHeight = -1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forwards the framework callback so the two-argument overload, which subclasses may
		// replace, also runs on layout size changes.
		onSizeChanged(w, h);
	}
}
