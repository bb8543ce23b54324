/*
 * A subclass of MultitouchContainer that adds nothing: each of its four constructors passes its
 * arguments unchanged to the matching parent constructor.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MultitouchGroup extends MultitouchContainer {

	public MultitouchGroup(Context context) {
		super(context);
	}
	
	public MultitouchGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MultitouchGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MultitouchGroup(Context context, AttributeSet attrs, int defStyle, int m) {
		super(context, attrs, defStyle, m);
	}

}
