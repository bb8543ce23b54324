/*
 * Lays out children as a LinearLayout, tests whether a touch pointer falls inside a given view,
 * stores integer settings in the default shared preferences, and paints an edit or insert outline
 * over its children. Orientation and display density are read once at construction, and density
 * scales the overlay's stroke and dash. dispatchDraw draws the children first and then the
 * overlay, which appears only while editMode is above -1 or insertPoint is above 0.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import org.w3c.dom.Element;

public class MultitouchContainer extends LinearLayout implements	TouchFilter {
	private Paint paint;
	private DashPathEffect dashEffect;
	/**
	 * Reused output buffer for getLocationOnScreen in hitTest, holding screen x at index 0 and y
	 * at index 1.
	 */
	protected int[] location = new int[2];
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	protected float density = 2f;
	protected boolean portrait;
	/**
	 * -1 means not in edit mode; any value above -1 draws the amber edit border.
	 */
	protected int editMode = -1;
	/**
	 * 1 draws the green insertion line down the left edge, any other positive value draws it along
	 * the top, and 0 or less draws nothing.
	 */
	protected int insertPoint;
	private Element node;
	
	public MultitouchContainer(Context context) {
		this(context, null);
	}
	
	public MultitouchContainer(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public MultitouchContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		long parentThreadId = Thread.currentThread().getId();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.portrait = (context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels);
		this.density = (float)context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * When v is null and id is not -1, the view is looked up by id among the descendants. A hit
	 * needs the pointer's x and y strictly inside the view's on-screen rectangle, so a point on an
	 * edge misses, and a missing or GONE view never hits.
	 */
	public boolean hitTest(View v, int id, MotionEvent me, int index) {
		if(v==null && id!=-1) {
			v = findViewById(id);
		}
		
		boolean hit = false;
		
		if(v!=null) {
			if(v.getVisibility()!=GONE) {
				v.getLocationOnScreen(this.location);
				if(me.getX(index)>location[0] && 
						me.getX(index)<location[0]+v.getWidth() &&
						 me.getY(index)>location[1] &&
						  me.getY(index)<location[1]+v.getHeight()) {
					hit = true;
				}
			}
		}
		
		return hit;
	}

	public MultitouchContainer(Context context, AttributeSet attrs, int defStyle, int m) {
		super(context, attrs, defStyle, m);
		long parentThreadId = Thread.currentThread().getId();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.portrait = (context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels);
		this.density = (float)context.getResources().getDisplayMetrics().density;
	}
	
	public int getPreferenceInt(String key, int def) {
		return this.preferences.getInt(key, def);
	}
	 
	public void saveInt(String key, int val) {
		// The editor is made once and reused; commit writes each value synchronously before
		// returning.
		if(editor==null) {
			editor = preferences.edit();
		}
		editor.putInt(key, val);
		editor.commit();
	}
	
	public boolean dispatchDragEvent(DragEvent e) {
		try {
			return super.dispatchDragEvent(e);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean accept(MotionEvent e,int level) {
		return false;
	}
	
	/**
	 * Returns -1 when the tag is null or is not a whole number.
	 */
	public int parseTagId(View v) {
		try {
			return Integer.parseInt(v.getTag().toString());
		} catch(Exception e) {
			return -1;
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawEditOverlay(canvas);
	}
	
	public void drawEditOverlay(Canvas canvas) {
		if(this.editMode==-1 && insertPoint<=0) return;
		try {
		if(paint==null) {
			this.paint = new Paint();
			this.paint.setStyle(Paint.Style.STROKE);
			this.dashEffect = new DashPathEffect(new float[] {density*2f, density*2f}, 0);
		}
		// Stroke width is saved here and restored at the end so the overlay leaves the shared
		// paint as it found it; with density 2 the stroke is 4 px and the dash is 4 px on, 4 px
		// off.
		float wd = this.paint.getStrokeWidth();
		this.paint.setStrokeWidth(2f*density);
		this.paint.setColor(0xffc78f00);
		if(this.editMode>-1) {
			canvas.drawRect(density, density, getWidth()-2, getHeight()-2, this.paint);
		} else {
			if(insertPoint>0) {
					this.paint.setColor(0x4400cc00);
					this.paint.setPathEffect(this.dashEffect);
					canvas.drawRect(density, density, getWidth()-density, getHeight()-density, this.paint);
					this.paint.setPathEffect(null);
					this.paint.setColor(0xff00cc00);
					if(insertPoint==1) 
						canvas.drawLine(2f, 2f, 2f, getHeight()-2, this.paint);
					else canvas.drawLine(density, density, getWidth()-2, 2f, this.paint);
			}
		}
		this.paint.setStrokeWidth(wd);
		} catch(Exception e2) {
			e2.printStackTrace();
		}
	}
	
	public int getEditMode() {
		return this.editMode;
	}
	
	public void setEditMode(int mode) {
		this.editMode = mode;
		invalidate();
	}
	
	public void setInsertPoint(int point) {
		this.insertPoint = point;
		this.postInvalidate();
	}
	
	public void setNode(Element n) {
		this.node = n;
	}
	
	public Element getNode() {
		return this.node;
	}
	
	/**
	 * Any failure, such as a null parent or a parent that is not a ViewGroup, yields null.
	 */
	public ViewGroup getParentGroup() {
		try {
			ViewGroup v = (ViewGroup)this.getParent();
			if(! (v instanceof MultitouchContainer)) {
				if(v.getChildCount()==1) {
					v = (ViewGroup)v.getParent();
				}
			}
			return v;
		} catch(Exception e) {
			return null;
		}
	}
}
