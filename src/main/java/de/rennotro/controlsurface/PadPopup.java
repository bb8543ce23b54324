/*
 * Wraps a PopupWindow tied to an anchor view. The constructor installs a touch interceptor and
 * calls buildContent, setContentView stores the view and skins it if a skin is already set, and
 * showAt configures the window and places it centred near the bottom of the screen. After each
 * show the content's screen position goes into location, which the interceptor uses to close the
 * popup on touches outside the content and run the dismiss listener.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

/**
 * Popup with basic skinning support. 
 */
public class PadPopup {

	/**
	 * Set by showAt for portrait screens whose height-to-width ratio exceeds 1.89; such screens
	 * move the popup lower.
	 */
	protected boolean isTallScreen;
	protected boolean isEnabled = true;
	/**
	 * Pixels subtracted from the screen height to get the popup's y position.
	 */
	protected int bottomMargin = 45;
	private Drawable background;
	/**
	 * Screen position of the content's top-left corner, filled after each show; it stays 0,0
	 * before the first one.
	 */
	private int[] location = new int[2];
	private Typeface typeface;
	protected final View anchor;
	protected final PopupWindow popup;
	private final WindowManager windowManager;
	private View contentView;
	private DismissListener dismissListener;
	protected View[] contentViews;
	private Skin skin;

    @SuppressWarnings("deprecation")
	public PadPopup(View anchor) {
        background = null;
		this.anchor = anchor;
		this.popup = new PopupWindow(anchor.getContext());
		// An ACTION_OUTSIDE event or any touch beyond the content bounds held in location closes
		// the popup, runs the listener and is consumed; a missing listener only throws into the
		// empty catch. Touches inside return false so the content handles them.
		this.popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| (event.getRawX() < location[0]) || (event.getRawX() > location[0] + contentView.getWidth())
						|| (event.getRawY() < location[1]) || (event.getRawY() > location[1] + contentView.getHeight())) {
					popup.dismiss();
					try {
						popup.dismiss();
					} catch (Exception e) {}
					try {
						dismissListener.onDismiss();
					} catch (Exception e) {}
					return true;
				} else {
					return false;
				}
			}
		});
		
		typeface = ObjectTunnel.getTypeface(this.anchor.getContext(), 3);
		windowManager = (WindowManager) this.anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
		buildContent();
	}

	/**
	 * Runs from the constructor once popup, typeface and windowManager are set. The base version
	 * throws NullPointerException, so construction only completes when a subclass replaces it.
	 */
	protected void buildContent() {
		throw new NullPointerException();
	}
	
    /**
     * Runs before every show. It throws IllegalStateException when no content view is set, and a
     * plain BitmapDrawable is used when no background is given.
     */
    @SuppressWarnings("deprecation")
	private void configurePopup() {
	    if (contentView == null)
	    	throw new IllegalStateException("setContentView was not called with a view to display.");
	    onBeforeShow();
		if (background == null) {
			popup.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popup.setBackgroundDrawable(background);
		}
		popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setContentView(contentView);
	}
	
	public void onPositionChanged(int p0, int p1) {
		throw new NullPointerException();	
	}
	
	/**
	 * Empty here, and every setter below forwards to it, so those setters do nothing unless it is
	 * overridden.
	 */
	public void onPositionChangedWithTarget(int p0, int p1, int target) {	
	}

	// The profiles set a button's colour and image (-1 keeps it) under these names.
	public void setButton(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void setButtonState(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void updateButton(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void apply(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void setKey(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void updateKey(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void setButtonColor(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void setItem(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }
	public void setRouteValue(int id, int color, int res) { onPositionChangedWithTarget(id, color, res); }

	protected void onBeforeShow() {
	}
	
	/**
	 * The skin is applied here only if setSkin ran first; otherwise setSkin applies it later. With
	 * a skin set, the root must be a ViewGroup or the cast fails.
	 */
	public void setContentView(View root) {
		contentView = root;
		popup.setContentView(contentView);
		if (skin != null) {
			applySkin((ViewGroup)contentView, skin);
		}
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Shows the popup horizontally centered near the bottom of the screen.
	 * @param xOffset horizontal offset in pixels
	 * @param yOffset not used
	 */
	public void showAt(int xOffset, int yOffset) {
		// Any failure, including one from configurePopup, is swallowed.
		try {
			configurePopup();
			
			/* anchor offset */
			int[] o = new int[2];
			anchor.getLocationOnScreen(o);
			 
			@SuppressWarnings("unused")
			Rect anchorRect = new Rect(o[0], o[1], o[0] + anchor.getWidth(), o[1] + anchor.getHeight());
			contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int rootWidth = contentView.getMeasuredWidth();
			int rootHeight = contentView.getMeasuredHeight();
	
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			// Example: screen width 1080, content width 400 and xOffset 0 give xPos 340.
			int xPos = (screenWidth - rootWidth) / 2 + xOffset;
			isTallScreen = screenHeight > screenWidth && (float)screenHeight / (float)screenWidth > 1.89f;
			int h = 0;
			if (isTallScreen) {
				try {
					h = (int)(anchor.getContext().getResources().getDisplayMetrics().density * 9);
				} catch (Exception e) {
					h = 20;
				}
			}
			// Example: a 1080 by 2280 screen has a ratio of about 2.11, so it is tall; with
			// density 2.75, h is 24 and yPos is 2280 - 45 + 24 = 2259.
			int yPos = screenHeight - bottomMargin + (!isTallScreen ? 0 : h); 
			// On API 28 and later, portrait screens with ObjectTunnel.respectCutout set add the
			// cutout's top safe inset; without a cutout the failure is caught and yPos stays as it
			// was.
			if (Build.VERSION.SDK_INT >= 28 && screenHeight > screenWidth && ObjectTunnel.respectCutout) {
				try {
					yPos += anchor.getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
				} catch (Exception e) {
					
				}
			}
			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			// Read after showing so the interceptor compares touches with the real on-screen
			// bounds.
			contentView.getLocationOnScreen(location);
		} catch (Exception e) {
			
		}
	}
    	
	public void dismiss() {
		try {
			popup.dismiss();
		} catch (Exception e) {
			
		}
	}

	/** dismiss() alone skips the listener; this runs it after a programmatic dismiss. */
	public void setDismissed(boolean dismissed) {
		if (dismissed && dismissListener != null) dismissListener.onDismiss();
	}

	public void setDismissListener(PadPopup.DismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * INVISIBLE keeps the group's layout space; a null text only changes visibility. The group's
	 * first child must be a TextView.
	 */
	protected void setGroupText(int group_id, boolean vis, String text) {
		ViewGroup cg = (ViewGroup)contentView.findViewById(group_id);
		cg.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		if (text == null) {
			return;
		}
		TextView view = (TextView)cg.getChildAt(0);
		if (text.length() > 0 && (text.getBytes()[0]&0xff) == 0xef) {
			view.setTypeface(typeface);
		}
		view.setText(text);
	}
	
	protected void setSkin(Skin skin) {
		this.skin = skin;
		if (contentView != null)
			applySkin((ViewGroup)contentView, skin);
	}
	
	/**
	 * Applies the skin to the group, then walks its children: nested groups recurse, Skinnable
	 * views get a renderer from the skin, and image views go to skin.applyTo. Each step has its
	 * own catch, so one failing view does not stop the rest. A view that is both a ViewGroup and
	 * Skinnable is only recursed into.
	 */
	protected void applySkin(ViewGroup group, Skin skin) {
		try {
			skin.applyToGroup(group);
		} catch (Exception e) {
		}
		try {
			int count = group.getChildCount();
			for (int c = 0; c < count; c++) {
				View child = group.getChildAt(c);
				if (child instanceof ViewGroup) {
					try {
						applySkin((ViewGroup)child, skin);
					} catch (Exception e) {
						
					}
				} else if (child instanceof Skinnable) {
					Skinnable targ = (Skinnable)child;
					try {
						targ.setRenderer(skin.createRenderer(targ));
					} catch (Exception e) {
						
					}
				} else if (child instanceof ImageView || child instanceof ImageButton) {
					try {
						skin.applyTo(child);
					} catch (Exception e) {
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected ViewGroup getContentGroup() {
		return (ViewGroup) contentView;
	}
	
	protected interface DismissListener {
		void onDismiss();	
	}
}
