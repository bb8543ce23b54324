package de.rennotro.android.widget.skin;

import android.graphics.Canvas;

/**
 * 
 * Base class for component-specific drawing methods.
 *
 */
public class ComponentRenderer{
	
	public int x, y, index;
	public float scale;
	public Skinnable component;
	public Skin skin;
	
	/**
	 * 
	 * @param skinnable The component to draw.
	 * @param skin The skin providing colors and cached bitmaps.
	 */
	public ComponentRenderer(Skinnable skinnable, Skin skin) {
		this.component = skinnable;
		this.skin = skin;
	}
	
	/**
	 * Stores position and scale only; nothing is redrawn until draw is called.
	 */
	public void setGeometry(int x, int y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
	
	
	public Skin getSkin() {
		return skin;
	}
	
	/**
	 * No-op by default; subclasses draw the component at x, y with scale.
	 */
	public void draw(Canvas gr) {}
	
	public Object getData(int index) {
		return null;
	}
	
	public int getLimit(int index) {
		return 0;
	}

}
