package de.rennotro.android.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.rennotro.controlsurface.LayoutIds;
import de.rennotro.controlsurface.ViewIds;

/**
 * ListPreference whose row uses a custom layout with an icon.
 */
public class IconListPreference extends ListPreference {
	
	private int iconResId;

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutResource(LayoutIds.iconpref);
		// The loop finds an icon attribute but reads nothing from it, so iconResId stays 0.
		for(int i = 0; i < attrs.getAttributeCount(); i++){
			String s = attrs.getAttributeName(i);
			if(s.equalsIgnoreCase("icon")){
				break;		
			}
		}
	}
	
	@Override 
	public void onBindView(View v){
		super.onBindView(v);
		ImageView iv = (ImageView)v.findViewById(ViewIds.icon_view);
		// iconResId is never assigned, so 0 is passed to setImageResource here.
		if (iv != null)	iv.setImageResource(iconResId);
	}

}
