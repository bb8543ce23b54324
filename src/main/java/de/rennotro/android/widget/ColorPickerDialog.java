/*
 * Dialog that keeps a ColorWheel and a hex text field showing the same colour, plus a close
 * button. Typing sends colours to the wheel, and wheel changes rewrite the text. A final wheel
 * change goes to the caller's listener and closes the dialog. setupColorWheel needs the dialog's
 * layout with these view ids already set, or the lookups find nothing.
 */
package de.rennotro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ViewIds;

public class ColorPickerDialog extends Dialog {

	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
		// Window features must be requested before any content is added, which is why this runs in
		// the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setupColorWheel(final ColorWheel.OnColorChangedListener listener,
   	     int initColor) {
		final ColorWheel wheel = (ColorWheel)findViewById(ViewIds.color_wheel);
    	wheel.initialize(null, initColor);
    	
    	final EditText entry = (EditText)findViewById(ViewIds.cw_textentry);
    	entry.setText(DeviceUtils.toShortHex(initColor).toUpperCase());
    	entry.addTextChangedListener(new TextWatcher() {
    		@Override
    	    public void afterTextChanged(Editable s) {
    			// Ignores edits made by code, such as the wheel listener's setText, so only user
    			// typing reaches the wheel.
    			if (!entry.hasFocus()) return;
    			try {   			
	    			if (s.toString().length() == 8) {
						// Parsed as a long because eight hex digits can exceed the int range; e.g.
						// "FF00FF00" gives 4278255360, which the cast turns into -16711936.
						int color = (int)Long.parseLong(s.toString(), 16);
						wheel.setColor(color);
	    			}
    			} catch (Exception e) {
    				// A duration of 0 is a short toast; any failure to show it is ignored.
    				try {
	    				Toast.makeText(ColorPickerDialog.this.getContext(), 
	    						s.toString() + " is not a valid color value",
	                       		0).show();
	    			} catch (Exception e2) {
	    				/* SWALLOW */
	    			}
    			}
    	    }

    	    @Override
    	    public void beforeTextChanged(CharSequence s, int start, 
    	            int count, int after) {}

    	    @Override
    	    public void onTextChanged(CharSequence s, int start, 
    	            int before, int count) {}
    	});
    	entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		
    	       @Override
    	       public boolean onEditorAction(TextView exampleView, int actionId,KeyEvent event) {
    	           if (actionId == EditorInfo.IME_ACTION_DONE) {
    	        	   try {
    	        		   // Unlike live typing, Done applies hex text of any length.
    	        		   wheel.setColor((int)Long.parseLong(entry.getText().toString(), 16));
    	        	   } catch (Exception e) {
    	        		   try {
    			        		Toast.makeText(ColorPickerDialog.this.getContext(), 
    			        				entry.getText() + " is not a valid color value",
    			                   		0).show();
    	        		   } catch (Exception e2) {
    	        			   /* SWALLLOW */
    	        		   }
    	        	   }
    	            }
    	            // Returning false lets the editor's default Done handling still run.
    	            return false;
    	       }
    	});        	  
    	
    	wheel.addListener(new ColorWheel.OnColorChangedListener() {
    		
    		@Override
			public void onColorChanged(int color, boolean fin) {
				try {
					// Skips setText when the text already matches, so the text watcher is not
					// fired needlessly.
					if	(!entry.getText().toString().equalsIgnoreCase(DeviceUtils.toShortHex(color).toUpperCase())) {
						entry.setText(DeviceUtils.toShortHex(color).toUpperCase());
					}
					
					// Intermediate changes only update the text; the final one notifies the
					// listener and dismisses.
					if (!fin) return;
					
					if (listener != null) {
						listener.onColorChanged(color, fin);
					}
					ColorPickerDialog.this.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
    	
    	// Closing here does not call the listener.
    	findViewById(ViewIds.cw_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					ColorPickerDialog.this.dismiss();
				} catch (Exception e) {
					/* SWALLOW*/
				}
				
			}
		});
     }
}
