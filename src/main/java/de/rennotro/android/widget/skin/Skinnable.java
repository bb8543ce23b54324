/*
 * Contract a skinned widget implements so a Skin can attach its renderer and colours.
 */
package de.rennotro.android.widget.skin;

public interface Skinnable {

	
	public abstract void setRenderer(ComponentRenderer cr);

	public abstract void setColors(int[] colors);
	
	public abstract int getColor(int col);
	
	public abstract Object getValue2(int what);
}
