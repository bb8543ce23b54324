/*
 * Fader variant that always allows dragging. Color id 1536 returns custom color 0, and every other
 * id goes to Fader.getColor.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

import de.rennotro.android.widget.skin.Skinnable;

public class SmallFader extends Fader implements Skinnable{

	public SmallFader(Context context) {
		super(context);
	}

	public SmallFader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmallFader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public int getColor(int id){
		if(id == 1536) return getCustomColor(0);
		else return super.getColor(id);
	}
	
	
	@Override
	protected boolean isDragEnabled(){
		return true;
	}

}
