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
		// The loop finds the icon attribute and reads its resource id into iconResId.
		for(int i = 0; i < attrs.getAttributeCount(); i++){
			String s = attrs.getAttributeName(i);
			if(s.equalsIgnoreCase("icon")){
				iconResId = attrs.getAttributeResourceValue(i, 0);
				break;		
			}
		}
	}
	
	@Override 
	public void onBindView(View v){
		super.onBindView(v);
		ImageView iv = (ImageView)v.findViewById(ViewIds.icon_view);
		// iconResId holds the icon read from the XML attribute, or 0 if none was given.
		if (iv != null)	iv.setImageResource(iconResId);
	}

}
