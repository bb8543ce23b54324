/*
 * Integer spinner built from a minus button, a value label and a plus button in a row. The range
 * and starting value come from XML attributes, defaulting to 0 to 127 with a start of 64. Each
 * button's touch listener steps the value on press and repeats on move events after a hold,
 * clamping to the range and calling setPressed and setColor on every SkinComponent in listeners.
 * onDialTouch gives a second path for events passed in by a caller, hit-testing the cached screen
 * positions of both buttons.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public class NumberDial extends LinearLayout {
	private int value;
	private TextView valueView;
	private android.widget.Button plusButton;
	private android.widget.Button minusButton;
	private int minimum;
	private int maximum;
	private int step;
	/**
	 * An x of -1 marks the positions as not yet read; onDialTouch fills both arrays on its first
	 * call and keeps them from then on.
	 */
	private int[] minusButtonLocation = new int[] {-1, -1};
	private int[] plusButtonLocation = new int[2];
	private long lastPressTime;
	private String displayText = "  ";
	private Vector<SkinComponent> listeners = new Vector<SkinComponent>();
	
	public NumberDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String val;
		int min = 0, max = 127, def = 64;
		
		// Attribute names match case-insensitively; a value that is not an integer makes
		// Integer.valueOf throw out of the constructor.
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			if(attrs.getAttributeName(i).equalsIgnoreCase("defaultValue")) {
				val = attrs.getAttributeValue(i);
				if(val!=null && val.length() > 0) {
					def = Integer.valueOf(val);
				}
			} else if(attrs.getAttributeName(i).equalsIgnoreCase("max")) {
				val = attrs.getAttributeValue(i);
				if(val!=null && val.length() > 0) {
					max = Integer.valueOf(val);
				}
			} else if(attrs.getAttributeName(i).equalsIgnoreCase("min")) {
				val = attrs.getAttributeValue(i);
				if(val!=null && val.length() > 0) {
					min = Integer.valueOf(val);
				}
			}
		} 
		this.setup(context, min, max, def, 1, 1);
	}
	
	/**
	 * Neither setter clamps the current value into the new range.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
	
	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}
	
	/**
	 * The label shows the text as given, but value changes only when the trimmed text parses as an
	 * integer.
	 */
	public void setText(String text) {
		this.valueView.setText(text);
		try {
			this.value = Integer.valueOf(text.trim());
		} catch(Exception ex) {}
	}
	
	private void setup(Context context, int min, int max, int initialValue, int stepSize, int page) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		this.minimum = min;
		this.maximum = max;
		this.value = (int)initialValue;
		this.step = stepSize <= 0? 1 : stepSize;
		
		// larger controls on big screens with low density
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Example: a 1280 by 800 display at density 1.0 counts as a tablet; the same display at
		// density 1.5, or any display within 1024 by 1024, does not.
		boolean tablet = !((display.getWidth() <= 1024 && display.getHeight() <= 1024)
				|| !(context.getResources().getDisplayMetrics().density < 1.1f));
			
		minusButton = new android.widget.Button(context);
		if(tablet) {
			minusButton.setGravity(Gravity.BOTTOM);
			minusButton.setMinimumWidth(50);
			minusButton.setMinimumHeight(50);
		}
		minusButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// When the value is already at or below minimum minus step, the event is not
				// consumed; otherwise the step is clamped at minimum below.
				if(value <= minimum-step) return false;
				if(e.getAction()==MotionEvent.ACTION_DOWN) {
					lastPressTime = System.currentTimeMillis();
					value -= step;
					if(value < minimum)
						value = minimum;
					// The label keeps only the last three characters of the value padded with two
					// spaces: 5 shows as "  5", 42 as " 42", 100 as "100".
					displayText = "  " + String.valueOf(value);
					valueView.setText(String.valueOf(displayText.substring(displayText.length()-3)));
					for (SkinComponent sr : listeners)  { sr.setPressed(true, 0); sr.setColor(value);}
				} else if(e.getAction()==MotionEvent.ACTION_MOVE) {
					// lastPressTime is set only on press, so after 600 ms every move event steps
					// once more.
					if(System.currentTimeMillis()-lastPressTime>600) {
						value -= step;
						if(value < minimum)
							value = minimum;
						displayText = "  " + String.valueOf(value);
						valueView.setText(String.valueOf(displayText.substring(displayText.length()-3)));
						for (SkinComponent sr : listeners) {
							sr.setColor(value);
						}
					}
				} else if(e.getAction()==MotionEvent.ACTION_UP) {
					for (SkinComponent sr : listeners) 
						sr.setPressed(false, 0); 
				}
				return true;
			}
		});
		
		this.addView(minusButton);
		valueView = new TextView(context);
		displayText = String.valueOf(initialValue);
		valueView.setText(displayText);
		valueView.setTextColor(0xffBBBBBB);
		valueView.setCursorVisible(false);
		valueView.setTextSize(tablet ? 22f : 16f);
		valueView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		valueView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		if(tablet) {
			valueView.setMinimumWidth(50);
			valueView.setMinimumHeight(50);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			params.setMargins(0, 7, 0, 0);
			valueView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			this.addView(valueView, params);
		} else {
			valueView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			this.addView(valueView);
		}
		plusButton = new android.widget.Button(context);
		if(tablet) {
			plusButton.setGravity(Gravity.BOTTOM);
			plusButton.setMinimumWidth(50);
			plusButton.setMinimumHeight(50);
		}
		plusButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// Mirrors the minus listener, with the guard value above maximum plus step, the
				// bare number shown without padding, and a 1000 ms hold before repeating.
				if(value > maximum+step) return false;
				if(e.getAction()==MotionEvent.ACTION_DOWN) {
					lastPressTime = System.currentTimeMillis();
					value += step;
					if(value > maximum)
						value = maximum;
					displayText = String.valueOf(value);
					valueView.setText(displayText);
					for (SkinComponent sr : listeners) { sr.setPressed(true, 0); sr.setColor(value);}
				} else if(e.getAction()==MotionEvent.ACTION_MOVE) {
					if(System.currentTimeMillis()-lastPressTime>1000) {
						value += step;
						if(value > maximum)
							value = maximum;
						displayText = String.valueOf(value);
						valueView.setText(displayText);
						for (SkinComponent sr : listeners)
							sr.setColor(value);
					}
				} else if(e.getAction()==MotionEvent.ACTION_UP) {
					for (SkinComponent sr : listeners) 
						sr.setPressed(false, 0); 
				}
				return true;
			}});
		this.addView(plusButton);
	}
	
	/**
	 * Returns false only when the touched button would push the value past its bound; other
	 * events, including touches outside both buttons, are consumed.
	 */
	public boolean onDialTouch(MotionEvent me, int index) {
		if(this.minusButtonLocation[0] < 0) {
			minusButton.getLocationOnScreen(minusButtonLocation);
			plusButton.getLocationOnScreen(plusButtonLocation);
		}
		int action = me.getAction() & MotionEvent.ACTION_MASK;
		// Actions that share a bit with pointer-down (up, cancel, pointer-down and pointer-up) step
		// the dial; down and move are consumed unchanged. KeyboardActivity passes its releases.
		if((action&MotionEvent.ACTION_DOWN)+(action&MotionEvent.ACTION_POINTER_DOWN)==0) return true;
		float x = (action&MotionEvent.ACTION_DOWN)!=0? me.getX(): me.getX(index);
		// Only x is compared, strictly, against each button's cached screen left edge and width; y
		// is ignored.
		if(x>minusButtonLocation[0] && x<minusButtonLocation[0]+minusButton.getWidth()) {
			// The step is refused rather than clamped: with minimum 0 and step 1, value 0 returns
			// false and value 1 becomes 0.
			if(value<minimum+step)return false;
			value -= step;
			displayText = String.valueOf(value);
			valueView.setText(displayText);
			for (SkinComponent sr : listeners) 
				sr.setColor(value);
		} else if(x>plusButtonLocation[0] && x<plusButtonLocation[0]+plusButton.getWidth()) {
			if(value>maximum-step)return false;
			value += step;
			displayText = String.valueOf(value);
			valueView.setText(displayText);
			for (SkinComponent sr : listeners) 
				sr.setColor(value);
		}
		return true;
	}
}
