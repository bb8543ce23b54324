package de.rennotro.controlsurface;
import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import java.io.InputStream;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, ControlSurfaceListener, SensorEventListener {

	protected de.rennotro.nmj.y ccOutput;

	/**
	 * This rethrows any Throwable without declaring it, because the unchecked cast to T is removed
	 * at run time.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

	class MidiReceiver2 implements de.rennotro.nmj.x {
		@Override
		public void a(int dev, int port, byte[] msg, long time) {			 
			try {							
				// sysex messages (0xF0) that are handled here are not passed on
				if ((msg[0] & 0xff) == 240 &&  sendResponse(msg)) return;					
				onMidiData(dev, port, msg, time);			
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected int sequencerMode;
	protected boolean compact;
	protected float density; 
	protected DawProfile controller;
	protected int ccChannel;
	protected int[] accentColors, barHeights;
	protected byte[][] messageFlags;	
	protected int screenWidth, screenHeight;
	protected int rowCount, cellWidth, cellHeight, buttonCount;

	protected Dialog dialog2;

	StreamCallback streamCallback;

	private String[] panelKeys = {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	private String[] panelTitles = {"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};
	protected String[] panelIcons = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};

	private class FunctionPanel extends PadPopup implements View.OnTouchListener {
		public FunctionPanel(View anchor) {
			super(anchor);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void buildContent() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup panel = (ViewGroup)inflater.inflate(LayoutIds.fl_function, null);
			
			int[][] idx = DeviceUtils.getChildIds(panel);
			contentViews = new View[idx[0].length];

			View top = panel.findViewById(ViewIds.ff_top);
			// Panels are sized for three screen classes: large screens at low density get fixed
			// minimum pixel sizes and lose their image views, very high density screens get sizes
			// scaled by density, and all other screens keep the layout's own sizes.
			boolean wideLowDensity = (screenHeight > 1024 || screenWidth > 1024) && density < 1.1f;
			if (wideLowDensity) {
				for (int i = 0; i<idx[0].length; i++) {
					try  {
						top.findViewById(idx[0][i]).setMinimumWidth(94);
						top.findViewById(idx[0][i]).setMinimumHeight(54);
					} catch(Exception e) {}
				}
				try {
					DeviceUtils.hideViewsByClass(panel, "android.widget.ImageView");
				}catch(Exception e) {}
			}else if (density > 3){
				for (int i = 0; i<idx[0].length; i++) {
					try {
						// The cast throws for children that are not this ImageButton type, and the
						// catch below skips them, so only these buttons are resized.
						View w = (de.rennotro.android.widget.ImageButton)top.findViewById(idx[0][i]);
						ViewGroup vg = ((ViewGroup)w.getParent());
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) w.getLayoutParams();
						lp.width = (int)(68f*density);
						lp.height = (int)(46f*density);
						// Removing the view and adding it back at index 0 with the new params
						// makes the parent lay it out again, but it also moves the view to the
						// front of its parent.
						vg.removeView(w);
						vg.addView(w, 0, lp);
					} catch(Exception e) {}
				}					
			}
													
			// contentViews uses the same index as the child id table, so onPositionChanged can
			// reach a button by its position. Plain Buttons get a touch listener but leave their
			// slot null.
			for (int i = 0; i<idx[0].length; i++) {
				View w = top.findViewById(idx[0][i]);
				if (w instanceof Button) ((Button)w).setOnTouchListener(this);
				else if (w instanceof de.rennotro.android.widget.ImageButton) {
					contentViews[i] = ((de.rennotro.android.widget.ImageButton)w);
					((de.rennotro.android.widget.ImageButton)w).setOnTouchListener(this);
				}else if (w instanceof ImageButton) {
					contentViews[i] = ((ImageButton)w);
					((ImageButton)w).setOnTouchListener(this);
				}
			}
			
			setContentView(panel);
			panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// bottomMargin is the panel's natural height, measured with no size limits once the
			// content is set, so the size changes above are counted.
			bottomMargin = panel.getMeasuredHeight();						
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only press and release are forwarded, as state 1 and 0. Moves and cancels are
			// consumed but dropped, so a cancelled touch never sends a release.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) onDeviceEvent(v.getId(), event.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}
		
		@Override
		public void onPositionChanged(int what, int state) {
			// Shift and alt are at fixed indices 8 and 11 in contentViews. Any id not matched
			// below falls back to index 0, so an unknown id changes the first function button.
			if (what == ViewIds.ff_shift) try {
				((de.rennotro.android.widget.ImageButton)contentViews[8]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
			} catch(Exception ex) {}
			else if (what == ViewIds.ff_alt) try {
				((de.rennotro.android.widget.ImageButton)contentViews[11]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
			} catch(Exception ex) {}
			else {
				int idx = 0;
				if (what == ViewIds.ff_f2) idx = 1;
				else if (what == ViewIds.ff_f3) idx = 2;
				else if (what == ViewIds.ff_f4) idx = 3;
				else if (what == ViewIds.ff_f5) idx = 4;
				else if (what == ViewIds.ff_f6) idx = 5;
				else if (what == ViewIds.ff_f7) idx = 6;
				else if (what == ViewIds.ff_f8) idx = 7;
				try {
					((de.rennotro.android.widget.ImageButton)contentViews[idx]).applyState(state, state > 0 ? accentColors[9] : accentColors[8]);
				} catch(Exception ex) {}
			}
		}
	}

	
	private class TransportPanel extends PadPopup implements View.OnTouchListener {
		public TransportPanel(View anchor) {
			super(anchor);
		}
		
		@Override
		public void onPositionChanged(int what, int state) {
			// Id 504 is the one state that drives contentViews[2] directly, swapping its record
			// image for the idle bitmap. Every other id looks up the view in the activity, not in
			// the panel.
			if (what !=  504) try {
				((de.rennotro.android.widget.ImageButton)MIDISubActivity.this.findViewById(what)).applyState(1, state > 0 ? accentColors[9]:accentColors[8]);
			}catch (Exception e) {
				e.printStackTrace();
			}
			else {
				((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(state, state == 1 ? accentColors[9]:accentColors[8]); 
				if (state == 1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageResource(DrawableIds.record_1);
				else ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageBitmap(ObjectTunnel.idleBitmap);
			}
		}

		@Override
		public void onPositionChangedWithTarget(int what, int state, int resId) {
			if (what == ViewIds.fa3) {
				if (resId != -1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageResource(resId);
				if (state == 0)	((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(0, accentColors[8]);
				else if (state == 1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(1, accentColors[9]);
				else if (state != -1) ((de.rennotro.android.widget.ImageButton)contentViews[2]).applyState(state != accentColors[8] ? 1 : 0, state);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void buildContent() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup panel = (ViewGroup)inflater.inflate(LayoutIds.fl_auto, null);
			
			int[][] idx = DeviceUtils.getChildIds(panel);
			contentViews = new View[idx[0].length];
			
			View top = panel.findViewById(ViewIds.fa_tpbar);
			boolean wideLowDensity = (screenHeight > 1024 || screenWidth > 1024) && density < 1.1f;
			if (wideLowDensity) for (int i = 0; i<idx[0].length; i++) {
				try {
					top.findViewById(idx[0][i]).setMinimumWidth(70);
					top.findViewById(idx[0][i]).setMinimumHeight(37);
				}catch (Exception e) {}
			}else if ( density >=4 && !compact) {
				for (int i = 0; i<idx[0].length; i++) {
					try {
						View w = top.findViewById(idx[0][i]);
						w.getLayoutParams().width = (int)(64f*density);
						w.getLayoutParams().height = (int)(42f*density);
					} catch(Exception e) {}
				}
			}else if (compact) {
				for (int i = 0; i<idx[0].length; i++) {
					try{
						top.findViewById(idx[0][i]).getLayoutParams().width = (int)((density >= 4 ? 63f : 58f)*density);
					} catch(Exception e) {}
				}
			}
			
			for (int i = 0; i<idx[0].length; i++) {
				View w = top.findViewById(idx[0][i]);
				if (w instanceof Button) ((Button)w).setOnTouchListener(this);
				else if (w instanceof de.rennotro.android.widget.ImageButton) {
					contentViews[i] = ((de.rennotro.android.widget.ImageButton)w); 
					// Slot 2 is the mode button. Its icon depends on sequencerMode: mode 5 shows
					// the loop icon, mode 1 gets the idle bitmap after the listener is set, and
					// any other mode shows the selected controller's icon and accent colour.
					if (i==2 && sequencerMode != 1) try {
						if (sequencerMode == 5) ((de.rennotro.android.widget.ImageButton)w).setImageResource(DrawableIds.loop_0);
						else {
							((de.rennotro.android.widget.ImageButton)w).setImageResource(controller.iconIds[controller.selected]);
							((de.rennotro.android.widget.ImageButton)w).applyState(1, accentColors[controller.colorIndices[controller.selected]]);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					((de.rennotro.android.widget.ImageButton)w).setOnTouchListener(this);
					if (i==2 && sequencerMode == 1) 
						((de.rennotro.android.widget.ImageButton)contentViews[2]).setImageBitmap(ObjectTunnel.idleBitmap);
				}
			}
			setContentView(panel);
			panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			bottomMargin = panel.getMeasuredHeight();						
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) onDeviceEvent(v.getId(), event.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}
	}
	float[] accelHistory;

	public interface StreamCallback {
		public void onDataReady(int id, String name, InputStream is);
	}
}
