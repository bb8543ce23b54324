/*
 * Lets skinning code set a colour, indexed values and per-pointer pressed state.
 */
package de.rennotro.android.widget;

public interface SkinComponent {
	
	public  void setColor(int color);

	public  void setValue(int id, int color); 
	
	public  void setPressed(boolean pressed, int pointerID);

}
