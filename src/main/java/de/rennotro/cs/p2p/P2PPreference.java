/*
 * A Preference row whose layout is looked up by the name "p2ppreference" in the app's own package.
 * On the first view creation it makes a P2PController, binds the controller to the view and
 * activates it. Later view creations rebind the same controller to the new view. release tears the
 * controller down.
 */
package de.rennotro.cs.p2p;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class P2PPreference extends Preference {

	/**
	 * This is static, so the density from the most recently constructed instance is shared by all
	 * instances.
	 */
	private static float density = 1;
	private Preference boundPreference;
	private Preference.OnPreferenceChangeListener changeListener;
	private Context context;
	private P2PController controller;
	
	public P2PPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
		
		for(int i=0; i < attrs.getAttributeCount(); i++){
			if(attrs.getAttributeName(i).equalsIgnoreCase("defaultValue"));
		}
		
		density = this.context.getResources().getDisplayMetrics().density;

	}
	
	public void onBindView(View view){
		super.onBindView(view);
		boundPreference = this;
	}
	
	public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener changeListener){
		this.changeListener = changeListener;
		boundPreference = this;
	}
	
	@Override
    protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		String prefix = context.getPackageName();

		LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout is resolved by name at runtime, so it is found in whatever package the
		// context belongs to.
		View v =  inflater.inflate(
				context.getResources().getIdentifier("p2ppreference", "layout", prefix), 
				parent, false);
		
		// The controller is reused across views, so state set through it survives when the row is
		// recreated.
		if(controller != null) controller.bindView(v);
		else{
			controller = new P2PController(context, this);
			controller.bindView(v);
			controller.setActive(true);
		}
         
        return v;   
     }

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When there is no saved value, an empty string is stored in place of the XML default.
        if (!restoreValue) persistString("");
    }
	
	public void release(){
		// Any exception is swallowed, including the one thrown when the controller is already
		// null, so calling this twice has no effect.
		try{controller.release(); controller=null;}catch(Exception e){}
	}
}
