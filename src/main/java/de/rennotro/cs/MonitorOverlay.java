/*
 * Shows two scrolling logs of the byte messages passing through filter. Filter hands every message
 * back unchanged and only records a hex line in the buffer chosen by e. Each buffer is kept near
 * 1024 chars by dropping its oldest entries, and the matching text view is refreshed by a Runnable
 * posted to it. onLayout finds the child views and wires the toggles for source and opacity, while
 * getActive and setActive carry the same flags as a bit mask.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.EditableSubActivity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 *	Overlay view that logs passing messages in two text views,
 *	skipping repeated channel pressure values and allowing activation/deactivation of
 *	the two sources. 
 *
 */
public class MonitorOverlay extends LinearLayout implements ByteFilter {
	private EditableSubActivity owner;
	
	private TextView firstLogView;
	private TextView secondLogView;
	private ImageView firstToggleView;
	private ImageView secondToggleView;
	private ImageView alphaToggleView;

    /**
     * Index 0 backs the first log view and index 1 the second; each entry is a newline followed by
     * the message in hex.
     */
    private StringBuffer[] logBuffers = new StringBuffer[] {new StringBuffer(), new StringBuffer()};
	private boolean[] channelEnabled = new boolean[] {false, true};
	private boolean aFocus = false;

    /**
     * Last seen low nibble of the second byte of channel pressure messages, kept per cid and per
     * high nibble of that byte; all slots start at 0.
     */
    private int lV[][] = new int[2][9];
 	
	public MonitorOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MonitorOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Syncs toggle images, the focus icon tint and log alpha with the current flags; exceptions,
	 * such as views not yet found, are swallowed.
	 */
	private void refreshViews() {
		try {
			firstToggleView.setImageResource(channelEnabled[0] ? DrawableIds.toggleOn : DrawableIds.toggleOff);
			secondToggleView.setImageResource(channelEnabled[1] ? DrawableIds.toggleOn : DrawableIds.toggleOff);

			alphaToggleView.clearColorFilter();
			alphaToggleView.setColorFilter(aFocus ? 0xFFCCCCCC: 0xFF555555);
			
			firstLogView.setAlpha(aFocus ? 1f : 0.8f);
			secondLogView.setAlpha(aFocus ? 1f : 0.8f);
		} catch (Exception ex) {}
	}
	
    @Override
    public byte[] filter(byte[] data, int cid, int e) {
    	// cid must be 0 or 1 since it indexes the two-element arrays; nothing is logged while
    	// hidden, while the source is disabled, or before onLayout has found the views.
    	if(!isShown() || !channelEnabled[cid] || firstLogView == null) return data;

    	if(e == 0) {
			// skip channel pressure messages whose value did not change
			if((data[0] & 0xFF) == 0xD0) {
				// Example: second byte 0x35 stores 5 in slot 3, so a following 0x35 is skipped and
				// 0x36 is logged; a first value with low nibble 0 is skipped too, since slots
				// start at 0.
				if(lV[cid][data[1]>>4] == (data[1]&0xf)) return data;
				else  lV[cid][(int)(data[1]>>4)] = (int)(data[1]&0xf); 
			}
			
			// Trims from the front, one entry at a time as found in the buffer itself,
			// until the buffer holds no more than 1024 chars.
			while(logBuffers[0].length() > 1024) {
				try {int cut = logBuffers[0].indexOf("\n", 1);
					logBuffers[0].delete(0, cut < 0 ? logBuffers[0].length() : cut + 1);
				} catch (Exception ex) {}
			}
			// If building or appending the line fails, the whole first buffer is cleared.
			try {logBuffers[0].append("\n" + DeviceUtils.toHexString(data, " ", false));
			} catch (Exception ex) { 
				try {logBuffers[0].delete(0, logBuffers[0].length());
				} catch (Exception exx) {}
			}
			// Posting makes the updater call setText on the view's UI thread, whichever thread
			// called filter.
			firstLogView.post(firstUpdater);
		} else {
			// Same trimming as the first buffer, but any exception ends the loop instead of
			// retrying.
			while(logBuffers[1].length() > 1024) {
				try {int cut = logBuffers[1].indexOf("\n", 1);
					logBuffers[1].delete(0, cut < 0 ? logBuffers[1].length() : cut + 1);
				} catch (Exception ex) { break; }
			}
			logBuffers[1].append("\n" + DeviceUtils.toHexString(data, " ", false));
			secondLogView.post(secondUpdater);
		}
    	
    	return data;
    }

    /**
     * Packs the flags as a bit mask: 0x1 means the first source is on, 0x2 the second, and 0x4
     * focus; the defaults give 0x2.
     */
    public int getActive() {
    	int active = channelEnabled[0] ? 0x1 : 0;
    	active |= channelEnabled[1] ? 0x2 : 0;
    	active |= aFocus ? 0x4 : 0;
    	return active;
    }
    
    /** @return whether any log source is switched on (getActive() != 0) */
    public boolean isActive() {
    	return getActive() != 0;
    }

    /**
     *  @return whether the log views are shown fully opaque
     */
    public boolean isFirstFocused() {
    	return aFocus;
    }
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	if(!changed) return;
    	
    	firstLogView = (TextView)findViewById(ViewIds.monitorFirstLog);
    	firstLogView.setMovementMethod(new ScrollingMovementMethod());
    	firstLogView.setAlpha(0.7f);
    	secondLogView = (TextView)findViewById(ViewIds.monitorSecondLog);
    	secondLogView.setMovementMethod(new ScrollingMovementMethod());
    	secondLogView.setAlpha(0.7f);
    	firstToggleView = (ImageView)findViewById(ViewIds.monitorFirstToggle);
    	firstToggleView.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The second switch always ends up opposite the first, and both logs are cleared
    			// so no output from the old source remains.
    			channelEnabled[0] = !channelEnabled[0];
    			channelEnabled[1] = !channelEnabled[0];
    			firstToggleView.setImageResource(channelEnabled[0] ? DrawableIds.toggleOn : DrawableIds.toggleOff);
    			secondToggleView.setImageResource(channelEnabled[1] ? DrawableIds.toggleOn : DrawableIds.toggleOff);
    			logBuffers[0].delete(0, logBuffers[0].length());
    			logBuffers[1].delete(0, logBuffers[1].length());
    			firstLogView.setText("");
    			secondLogView.setText("");
    		}
    	});
    	secondToggleView = (ImageView)findViewById(ViewIds.monitorSecondToggle);
    	secondToggleView.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			 channelEnabled[1] = !channelEnabled[1];
    			 channelEnabled[0] = !channelEnabled[1];
    			 secondToggleView.setImageResource(channelEnabled[1] ? DrawableIds.toggleOn : DrawableIds.toggleOff);
    			 firstToggleView.setImageResource(channelEnabled[0] ? DrawableIds.toggleOn : DrawableIds.toggleOff);
    			 logBuffers[0].delete(0, logBuffers[0].length());
    			 logBuffers[1].delete(0, logBuffers[1].length());
    			 firstLogView.setText("");
    			 secondLogView.setText("");
    		}
    	});
    	// The focus toggle switches log opacity between fully opaque and 0.7 and tints its own
    	// icon light or dark.
    	alphaToggleView = (ImageView)findViewById(ViewIds.monitorFocusToggle);
    	alphaToggleView.setColorFilter(aFocus ? 0xFFCCCCCC: 0xFF555555);
    	alphaToggleView.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			aFocus = !aFocus;
    			alphaToggleView.clearColorFilter();
    			alphaToggleView.setColorFilter(aFocus ? 0xFFCCCCCC: 0xFF555555);
    			firstLogView.setAlpha(aFocus ? 1f : 0.7f);
    			secondLogView.setAlpha(aFocus ? 1f : 0.7f);
    		}
    	});
    	
    	// Closing goes through the owner when one was set; otherwise the overlay just hides
    	// itself.
    	findViewById(ViewIds.monitorClose).setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if(owner != null) 	owner.showMonitor(false);
    			else	setVisibility(GONE);
    		}
    	});
    	
    	refreshViews();
    }
    
    public void setActive(int active) {
    	// Example: 0x5 turns the first source and focus on and the second off; an unchanged mask
    	// skips the view refresh.
    	if(getActive() == active) return;
    	channelEnabled[0] = (active & 0x1) != 0;
    	channelEnabled[1] = (active & 0x2) != 0;
    	aFocus = (active & 0x4) != 0;
    	refreshViews();
    }
    
    protected void setOwner(EditableSubActivity a) {
    	owner = a;
    }
    
    /**
     * Copies the buffer into the first view and reveals the focus toggle; failures are ignored.
     */
    private Runnable firstUpdater = new Runnable() {
		@Override
		public void run() {
			try {
				firstLogView.setText(logBuffers[0].toString());
				alphaToggleView.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}
		}
    };
    
    private Runnable secondUpdater = new Runnable() {
		@Override
		public void run() {
			try {
				secondLogView.setText(logBuffers[1].toString());
				alphaToggleView.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}
		}
	};
}
