package de.rennotro.android.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * DragHandle implements a handle that shows its drag target View when touched.
 * Extends MultitouchComponent.
 * 
 */
public class DragHandle extends MultitouchComponent{

	private View dragTarget;
	private boolean dragging;
	private boolean marginApplied;
	private FrameLayout.LayoutParams targetParams;
	
	/**
	 * Constructor used in order to be able to include from within XML configuration:
	 * 
	 * @param context application context
	 * @param attribs the attributes of the XML tag that is inflating the view
	 */
	public DragHandle(Context context, AttributeSet attribs) {
		super(context, attribs);
		try{
			// The screen width comes from the deprecated Display.getWidth(). Any failure here is
			// ignored, and the layout params are fetched again in accept().
			screenWidth = ((WindowManager)context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getWidth();
			targetParams = (FrameLayout.LayoutParams) this.getLayoutParams();
		}
		catch (Exception e){
		}
	}	
	
	/**
	 * Constructor
	 * 
	 * @param context application context
	 */
	public DragHandle(Context context) {
		super(context);
	}

	public DragHandle(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
	}
	
	/**
	 * Set the sibling View, to be shown when dragged
	 * 
	 * @param dragTarget sibling View that can be bound to what is dragged
	 */
	public void setDragTarget(View dragTarget){
		this.dragTarget = dragTarget;
	}

    @Override
    public boolean accept(MotionEvent e, int pointer){
    	
    	if(!enabled) return false;
    	
    	// An edge-flagged event ends the drag and notifies the listeners, but the event is still
    	// handled below.
    	if(e.getEdgeFlags() != 0){
    		dragging = false;
    		for(SkinComponent c : changeListeners)
    			c.setPressed(dragging, 0);
    	}
		int actionCode = e.getAction() & 0xFF;
    	if(targetParams == null) targetParams =  (FrameLayout.LayoutParams) this.getLayoutParams();
    		
    	// The low byte of the action holds the code. ACTION_POINTER_DOWN is 5 and
    	// ACTION_POINTER_UP is 6, so the masks test for those codes. Other codes that share those
    	// bits also match.
    	if(actionCode == MotionEvent.ACTION_DOWN || (actionCode & MotionEvent.ACTION_POINTER_DOWN) == 5){
    		dragging = true;
    		if(dragTarget.getVisibility() == View.GONE){
    			// Alpha animation needs API 11. Older versions show the target at once.
    			if(Build.VERSION.SDK_INT >= 11){
	    			dragTarget.setAlpha(0);
	    			dragTarget.setVisibility(View.VISIBLE);
	    			final Handler h = new Handler();
		    		// The right margin of 170 px is not scaled by density.
		    		targetParams.setMargins(0, 0, 170, 0);
		    		this.setLayoutParams(targetParams);
		    		this.setAlpha(0);
					h.post(new Runnable(){
						public void run(){
							// The fade goes up in steps every 20 ms: 10 steps below API 17,
							// otherwise 20 steps, about 0.4 s.
							dragTarget.setAlpha(dragTarget.getAlpha() + (Build.VERSION.SDK_INT <17 ? 0.1f : 0.05f));
							setAlpha(dragTarget.getAlpha());
							if(dragTarget.getAlpha() >= 1f)
								setAlpha(1f);		
							else
								h.postDelayed(this, 20);
						}
					});
    			}
    			else
    				dragTarget.setVisibility(View.VISIBLE);
    			// A target that was just shown keeps the margin, so release leaves it in place.
    			marginApplied = false;
    		}
    		else  marginApplied = true;
    	}
    	else if(actionCode == MotionEvent.ACTION_UP  || (actionCode & MotionEvent.ACTION_POINTER_UP) == 6){
    		dragging = false;
    		if(marginApplied){
    			try {
    				targetParams.setMargins(0, 0, 0, 0);
            		this.setLayoutParams(targetParams);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
    			marginApplied = false;
    		}
    	}
    	return true;
    }
}
