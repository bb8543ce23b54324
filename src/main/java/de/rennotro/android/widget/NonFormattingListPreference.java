/*
 * List preference whose summary is plain stored text and is not formatted with the selected entry.
 * The constructor takes the raw summary attribute from the XML, and setSummary replaces every %
 * and $ with a space before storing it and passing it on, so "50%" becomes "50 ".
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class NonFormattingListPreference extends ListPreference {
	private CharSequence summaryText = "";
	
	public NonFormattingListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			for(int i = 0; i < attrs.getAttributeCount(); i++) {
				if(attrs.getAttributeName(i).equalsIgnoreCase("summary")) {
					summaryText = attrs.getAttributeValue(i);
					break;
				}
			}
		} catch(Exception ex) {}
	}
	
	public CharSequence getSummary() {
		return summaryText;
	}
	
	public void setSummary(CharSequence summary){
		try {
			String test = summary.toString();
			if(summary.toString().indexOf("%")!= -1)
				test = test.replace("%", " ");
			if(summary.toString().indexOf("$")!= -1)
				test = test.replace("$", " ");
			summaryText = test;
			super.setSummary(summaryText);
		} catch (Exception ex) {}
	}
}
