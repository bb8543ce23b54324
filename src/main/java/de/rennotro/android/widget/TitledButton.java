/*
 * A touch button that draws an icon above a text label, or a symbol glyph in place of the words
 * "rewind", "fast fwd", "stop", "play" and "record", and reports presses to pair listeners. Layout
 * attributes are read once in initialize, and onDraw rebuilds text size, textTop and iconRect
 * whenever lastWidth or lastHeight is negative. It then hands drawing to a ComponentRenderer if
 * one is set, or paints mode 0 or mode 1 itself. Touches arrive through accept. Lockable buttons
 * post delayed handler messages 0 and 1 that onMessage resolves into state changes. While
 * applyState holds a state of 2 or more, message 2048 reposts itself every 750 ms to alternate the
 * blink color and icon.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.button.SkinRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

/** <p>A button with a text label instead of or below an icon. </p>
 *  Apart from the features implemented by {@link de.rennotro.android.widget.Button},
 *  this component takes a 'text' string attribute to display below the icon. The labels
 *  "rewind", "fast fwd", "stop", "play" and "record" are replaced by symbol characters
 *  which are drawn with a symbol typeface.
 *  
 */
public class TitledButton extends Button implements Skinnable {
	
	/*------------------- [Defaults] -------------------*/
	int inset=3;
	/**
	 * Bottom margin factor: with a title, the mode-1 border and the lockable hit area end at
	 * lastHeight minus 1.8 times this, which is 18 px.
	 */
	int labelOffset = 10;
	int baseWidth = 67;
	int baseHeight = 40;
	/**
	 * -1 means unset; otherwise this replaces the active color in applyState and setState, and a
	 * faint copy tints the idle face in onDraw.
	 */
	int fillColor=-1;
	
	/*------------------- [Variables/Objects] -------------------*/
	private Bitmap textBitmap;
	/**
	 * Destination of textBitmap, from textTop down for the bitmap's height.
	 */
	private Rect textRect;
	/**
	 * Where the icon is drawn, horizontally centred above textTop.
	 */
	private Rect iconRect;
	private ShapeDrawable border;
	private Context context;
	private ComponentRenderer renderer;
	/**
	 * Last mode given to setButtonMode; a mode of 0 is stored as 32.
	 */
	int buttonMode;
	/**
	 * Reused per-character width buffer, replaced only when the title is longer than it.
	 */
	private float[] charWidths;

	int textWidth;
	int iconWidth, iconHeight;
	/**
	 * Y where the label area starts; it equals lastHeight when there is no title, so the icon may
	 * use the full height.
	 */
	private float textTop;
	
	/**
	 * Stays 0 unless a parseable forcedAspect attribute was given; non-zero switches
	 * getPreferredSize to the 80-unit square base.
	 */
	private float forcedAspect;

	/**
	 * Set when a highlighted lockable press slides off the face; on release below the face the
	 * button then keeps its state.
	 */
	private boolean dragMoved;
	
	/*------------------- [Constructors] -------------------*/
	
	public TitledButton(Context context) {
		super(context);
		initialize(context, null);
	}

	public TitledButton(Context context, AttributeSet attr) {
		super(context, attr);
		initialize(context, attr);
	}
	
	/**
	 * Attribute names are matched case-insensitively, and an unparsable value leaves the field at
	 * its previous value.
	 */
	private void initialize(Context context, AttributeSet attr) {
		super.initialize(attr);
		this.context=context;
		
		if (attr!=null) {
			for (int i=0; i<attr.getAttributeCount(); i++) {
				if (attr.getAttributeName(i).equalsIgnoreCase("forcedAspect")) {
					try {
						forcedAspect = Float.valueOf(attr.getAttributeValue(i));
					} catch(Exception e) {}
				} else if (attr.getAttributeName(i).equalsIgnoreCase("text")) {
					try {
						title = attr.getAttributeValue(i);
					} catch(Exception e) {}
				} else if (attr.getAttributeName(i).equalsIgnoreCase("isVisible")) {
					try {
						visible = Boolean.valueOf(attr.getAttributeValue(i));
					} catch(Exception e) { enabled = false; }
				} else if (attr.getAttributeName(i).equalsIgnoreCase("enabled")) {
					try {
						enabled = Boolean.valueOf(attr.getAttributeValue(i));
					} catch(Exception e) { enabled = false; }
				} else if (attr.getAttributeName(i).equalsIgnoreCase("button_bg")) {
					try {
						// The value is read as hex without alpha, e.g. "ff8000" gives 0xFF8000;
						// onDraw ORs in 0xFF000000 before painting it.
						buttonColor = Integer.parseInt(attr.getAttributeValue(i), 16);
					} catch(Exception e) {}
				} else if (attr.getAttributeName(i).equalsIgnoreCase("src")) {
					try {
						// A non-reference value yields -1, and the icon is then not decoded.
						iconResId = attr.getAttributeResourceValue(i, -1);
						if (iconResId != -1) {
							icon = BitmapFactory.decodeResource(getResources(), iconResId);
						}
						iconWidth = icon.getWidth();
						iconHeight = icon.getHeight();
						iconRect = new Rect(0, 0, iconWidth, iconHeight);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
				
		try {
			unitScale = 1;		
			// With unitScale 1 the measurer gets the base size of 67 by 40.
			tag = new SizeMeasurer((int)(baseWidth*unitScale), (int)(baseHeight*unitScale));

			textPaint = new Paint();		
			textPaint.setAntiAlias(true);
			// colors[6] is the enabled text color; setEnabled switches to colors[1] when disabled.
			textPaint.setColor(colors[6]);
			Typeface face = ObjectTunnel.getTypeface(this.context, 0);
			textPaint.setTypeface(face);
			
			linePaint = new Paint();
			strokePaint.setStrokeWidth(1.0f);		
		} catch (Exception e) { e.printStackTrace(); }
	}


	/*------------------- [Inherited/Auxiliary methods] -------------------*/

	int lockColor, cachedFillColor;

	/**
	 * Lock indicator color while not locked: buttonColor scaled by 0.6 through
	 * DeviceUtils.scaleColor.
	 */
	private int getLockColor() {
		if (buttonColor == cachedFillColor) return lockColor;
		lockColor = DeviceUtils.scaleColor(buttonColor, .6f);
		return lockColor;
	}

	/**
	 * Renders the title into a bitmap lastWidth wide and lastHeight minus textTop high.
	 * Non-positive sizes fall back to 20 by 20 with textTop 15, which keeps the bitmap height at
	 * least 1. Text size is lastHeight/4 above density 1, else lastHeight/4.4. For example,
	 * lastHeight 80 at density 2 gives size 20.
	 */
	private Bitmap createTextBitmap() {
		if (lastWidth <= 0) lastWidth = 20;
		if (lastHeight <= textTop || lastHeight <= 0) {
			lastHeight = 20;
			textTop = 15;
		}

		Bitmap b = Bitmap.createBitmap(Math.max(1, lastWidth),
				(int)Math.max(1, lastHeight-textTop), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
				
		textWidth = 0;
		if (charWidths == null || charWidths.length < title.length())
			charWidths = new float[title.length()];
		if (density > 1) textPaint.setTextSize(lastHeight / 4f);
		else textPaint.setTextSize(lastHeight / 4.4f);
		textPaint.getTextWidths(title, charWidths);				
		for (int j=0; j<title.length(); j++) textWidth += charWidths[j];
		// The baseline sits (height minus text size)/1.4 above the bitmap bottom. For a 30 px
		// bitmap and size 20 that is 30 - 10/1.4, about 22.9.
		c.drawText(title, (lastWidth/2-textWidth/2), b.getHeight()-((b.getHeight()-textPaint.getTextSize())/1.4f), textPaint);

		// symbol character label: center vertically
		if (title.length() >0 && (title.getBytes()[0]&0xFF) == 0xEF) {
			textTop = (lastHeight-textPaint.getTextSize())/2f;
		}

		if (textRect == null) textRect = new Rect(0,(int)textTop, b.getWidth(), (int)textTop+b.getHeight());
		else textRect.set(0,(int)textTop, b.getWidth(), (int)textTop+b.getHeight());
		
		return b;
	}

	/**
	 * Places the icon using the same textTop rule as setTitleInternal and shrinks it, keeping its
	 * aspect ratio, to fit textTop minus 5. For example, lastHeight 80, size 20 and a 64x64 icon
	 * give textTop 50, a 45x45 icon, and top (int)(23.5-22)+3 = 4.
	 */
	private void layoutIcon() {
		try {
			if (title != null && title.length() > 0) {
				textTop = lastHeight-textPaint.getTextSize()*1.5f;
				if (density <= 1) textTop = lastHeight-textPaint.getTextSize()*1.75f;
			} else {
				textTop = lastHeight;
			}
			
			iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
			if (iconHeight > textTop-5) {
				float ar = (float)iconWidth/(float)iconHeight;
				iconHeight = (int)(textTop-5);
				iconWidth = (int)(iconHeight*ar);
			}

			iconRect = new Rect(0, 0, iconWidth, iconHeight);
			iconRect.left = (lastWidth/2-iconWidth/2);
			iconRect.right = iconRect.left+iconWidth;
			iconRect.top = (int)((textTop-3)/2-(iconHeight/2));
			iconRect.top += 3;	
			iconRect.bottom = iconRect.top+iconHeight;

			refresh();
		} catch(Exception e ) { e.printStackTrace(); }

	}
	
/*------------------- [Interface methods] -------------------*/
	
	/**
	 * Retrieves a property of this object.
	 * @param propertyType the property type to retrieve; 69 returns the title
	 * @return the requested property's value if available or <code>null</code>
	 * if not available.
	 */
	@Override
	public Object getValue2(int propertyType) {
		// Property 69 is the only one answered.
		if (propertyType == 69) return title;
		return null;
	}
	
	@Override
	public void onSizeChanged(int w, int h) {
		// Re-applying the current state after a resize restores its color and restarts blinking if
		// needed.
		super.onSizeChanged(w, h);
		applyState(state, -1);
	}
	
	@Override
	public void applyState(int state, int color) {
		if (!enabled) return;
		this.state = state;
		remoteState = state;
		if (state > 0) {
			if (color == -1) buttonColor = fillColor != -1 ? fillColor : colors[9];
			else buttonColor = color;
			if (color == 1) buttonColor = colors[9];
			else if (color == 0) buttonColor = colors[8];
			// The on image is shown only for state 1, and only when both state icons exist.
			if (state < 2 && onImage != null && offImage != null)
				setImageBitmap(onImage);
		} else {
			setGroup(group);
			if (buttonMode > 0) setButtonMode(buttonMode);
			if (toggleMode) toggled = false;
		}
		refresh();
		
		if (state <= 1) {
			try { handler.removeMessages(2048); } catch (Exception e){}
			try {
				blinking = false;
				highlighted = false;
			} catch (Exception e) {}
			return;
		}
		
		try {
			blinking = state > 1;
			if (blinking) {
				blinkOn = true;
				if (handler == null) handler = new MultitouchComponent.MessageHandler();
				// Posting only when no 2048 message is queued keeps repeated calls from speeding
				// up the 750 ms blink.
				if (handler.hasMessages(2048)) return;
				handler.sendMessageDelayed(Message.obtain(handler, 2048), 750);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Only lockable buttons need move events, to detect sliding off the face.
	 */
	public boolean tracksMoves() { return lockable; }
	
	/**
	 * Shows the pressed look without notifying listeners.
	 */
	public void blink() {
		state = 1;
		down = true;
		refresh();
	}

	/** The lock is the button's own state bit, kept apart from the remote state. */
	public boolean hasStateBit() { return lockable; }

	public void setPressedState(int state, int color) { applyState(state, color); }

	public void setIndicator(int state, int color) { applyState(state, color); }

	/** Icon for state 1 (on) or 0 (off), alternated while blinking; -1 sets both. */
	public void setStateIcon(int state, Bitmap bitmap) {
		// Neither test excludes -1, so -1 assigns both images.
		if (state != 1) offImage = bitmap;
		if (state != 0) onImage = bitmap;
	}
	
	public int getButtonMode() { return buttonMode; }
	
	/**
	 * @return the fill color of the button, or -1 if none is set.
	 */
	 public int getFillColor() { return fillColor; }
	 
	 /**
     * Requests the two dimensional size at which this component would like to be displayed,
     * scaled by the display density. If a forced aspect ratio was set, it is used for the height.
     * 
     * @return a 3 element array containing the preferred width and height of the component and its aspect ratio.
     */
	@Override
    public float[] getPreferredSize() {
    	// With density 2 and forcedAspect 1.5 this gives 160 by 240; without it, 120 by 90 with
    	// ratio 0.75.
    	float[] size = null;
    	if (forcedAspect != 0) {
    		size = new float[]{density*80f, density*80f*forcedAspect, forcedAspect};
    	} else {
    		size = new float[]{density*60f, density*45f, .75f};
    	}
    	return size;
    }
    
    @Override
    public int getRemoteState() { return remoteState; }

    @Override
    public int getState() { return state; }
    
    /**
     * Cancels pending tap messages 0 and 1. Listeners get 0 only if the button was not already in
     * state 0. Expects the handler created by setLockable.
     */
    public void resetLock() {
    	if (!lockable) return;
    	try {
    		handler.removeMessages(0);
			handler.removeMessages(1);
			if (getState() == 0) return;
			else {
				setState(0);
				down = false;
				notifyListeners(0);
				refresh();
			}
		} catch(Exception e){}
    }

    @Override
    protected void notifyListeners(int value) {
    	// In edit mode values pass unchanged. Otherwise toggle and sticky buttons never report 0,
    	// and an untoggled toggle button reports 0 for any value. A listeners list takes
    	// precedence over the single listener.
    	if (this.editMode != -1 || getParentEditMode() != -1) {

    	} else {
    		if (toggleMode || this.sticky) if (value == 0) return;
    		if (toggleMode && !toggled) value = 0;
    	}
		try {
			if (listeners != null) 
				for (IntPairListener l : listeners) l.onPair(getId(), value);
			else if (listener != null) listener.onPair(getId(), value);
		} catch (Exception e) {}
	}

	/*------------------- [Drawing] -------------------*/
    
    private class GradientBorderDrawable extends ShapeDrawable {
        private LinearGradient gradient;
        private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private GradientBorderDrawable(Shape s) {
            super(s);
            gradient = new LinearGradient(-100, 0, 40, 0, 0xff000000, colors[8],
                    Shader.TileMode.CLAMP);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0xFF000000);
            strokePaint.setStrokeWidth(1.5f);
    	}

        @Override
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            paint.setShader(gradient);
            shape.draw(canvas, paint);
            shape.draw(canvas, strokePaint);
        }
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!visible) return;	
		resetSizeIfChanged(pendingWidth, dropZoneY);
		if (lastWidth < 0 || lastHeight < 0) {
			updateClipBounds(canvas);
		
			if (title != null && title.length() > 0) {
				textTop = lastHeight-textPaint.getTextSize()*1.3f;
				if (density <= 1) textTop = lastHeight-textPaint.getTextSize()*1.75f;
				textPaint.getTextSize();
			} else {
				textTop = lastHeight;
			}
			
			if (renderer != null) renderer.setGeometry(lastWidth, lastHeight, density); 
			if (icon != null) {
				iconWidth = icon.getWidth();
				iconHeight = icon.getHeight();
				if (iconHeight > textTop-5) {
					float ar = (float)iconWidth/(float)iconHeight;
					iconHeight = (int)(textTop-5);
					iconWidth = (int)(iconHeight*ar);
				}
				
				if (iconRect == null) iconRect = new Rect(0, 0, iconWidth, iconHeight);
				iconRect.left = (lastWidth/2-iconWidth/2);
				iconRect.right = iconRect.left+iconWidth;
				iconRect.top = (int)((textTop-3)/2-(iconHeight/2));
				iconRect.top += 3;
				iconRect.bottom = iconRect.top+iconHeight;
			}
			
			if (mode == 1) {
				// Corner radii come in x,y pairs clockwise from top-left: the two top corners are
				// 24 wide by 8 high, and the bottom ones are 8 by 8.
				float[] o1 = new float[]{24f, 8f, 24f, 8f, 8f, 8f, 8f, 8f};
				RoundRectShape mortarShape = new RoundRectShape(o1, null, null); 
				border = new GradientBorderDrawable(mortarShape);
				// The border stops 18 px above the bottom, leaving room for the label drawn at
				// lastHeight - 5.
				border.setBounds(2,2,lastWidth-2,(int)(lastHeight-labelOffset*1.8f));
			}
			
			// Re-applying the title recomputes its size and truncation for the new dimensions. A
			// shortened title restarts from the full originalTitle.
			if (title != null && originalTitle != null && originalTitle.length() != title.length()) setTitleInternal(originalTitle);
			else if (title != null && title.length() != 0) setTitleInternal(title);
		}
		
		// A renderer replaces all built-in drawing except the edit frame.
		if (renderer != null) { renderer.draw(canvas); drawEditFrame(canvas); return; }
		
		canvas.save();
		
		try {
			switch(mode) {	
			case 0:
				// With no buttonColor (-1) the face uses colors[9] when active and colors[8] when
				// idle.
				if (buttonColor != -1) {
					if (fillColor != -1 && getState() > 0) buttonNormal.setColor(fillColor);
					else buttonNormal.setColor(buttonColor|0xFF000000);
				} else buttonNormal.setColor(colors[getState()>0?9:8]);	
				// A word label gets a face from y 3 to textTop with the text bitmap below it. A
				// symbol or no title gets a full-height face with the icon or glyph centred.
				if (title != null && title.length() > 0 && (title.getBytes()[0]&0xFF) != 0xEF) {
					canvas.drawRect(inset, 3f, lastWidth-inset, textTop, buttonNormal);
					if (fillColor != -1 && getState() == 0) {
						// The mask keeps the RGB and cuts alpha to at most 0x23; an opaque
						// fillColor becomes about 14% opacity.
						buttonNormal.setColor((fillColor&0x23FFFFFF));
						canvas.drawRect(inset, 3f, lastWidth-inset, textTop, buttonNormal);
					}
					
					if (highlighted && !down && !toggleMode) drawGradientEdges(canvas, inset, 3, lastWidth-inset, textTop);
					if (title != null && textBitmap == null) textBitmap = createTextBitmap();
					if (textBitmap != null) canvas.drawBitmap(textBitmap, null, textRect, null);					
					if (icon != null) canvas.drawBitmap(icon, null, iconRect, null);
				} else {
					canvas.drawRect(inset, 3f, lastWidth-inset, lastHeight-3, buttonNormal);
					
					if (highlighted && !down && !toggleMode) drawGradientEdges(canvas, inset, 3, lastWidth-inset, lastHeight-3);
					if (icon != null) canvas.drawBitmap(icon, null, iconRect, null);
					else if (title != null && title.length() > 0 && (title.getBytes()[0]&0xFF) == 0xEF) {
						if (title != null && textBitmap == null) textBitmap = createTextBitmap();
						if (textBitmap != null) canvas.drawBitmap(textBitmap, null, textRect, null);
					}
				}
				
				if (lockable) {
					int lockCol = 3;
					// The lock square is colors[3] when locked, or colors[0] if the button itself
					// already has that RGB, so it stays visible.
					if ((buttonColor&0xFFFFFF) == (colors[3]&0xFFFFFF)) lockCol = 0;
					buttonNormal.setColor((down ? colors[lockCol] : getLockColor())|0xFF000000);
					// With inset 3 at density 1 or below, the square spans 7.5,6.9 to 13.5,12.9;
					// larger screens get a bigger one.
					if (density <= 1)
						canvas.drawRect(2.5f*inset, inset*2.3f, inset*4.5f, inset*4.3f, buttonNormal);
					else if (screenWidth > 1280) canvas.drawRect(2.5f*inset, inset*2.3f, inset*6f, inset*5.4f, buttonNormal);
					else canvas.drawRect(2.5f*inset, inset*2.3f, inset*5f, inset*4.7f, buttonNormal);
				}
				break;
				
			case 1:
				border.getPaint().setColor(colors[8]);
				border.draw(canvas);
				buttonNormal.setColor(colors[9]);
				// Mode 1 adds a 16 by 6 bar centred at the top and draws the title directly, using
				// textWidth from setTitleInternal.
				canvas.drawRect(lastWidth/2-8, 7, lastWidth/2+8, 13, buttonNormal);
				
				if (title != null && title.length() > 0) canvas.drawText(title, lastWidth/2-textWidth/2, lastHeight-5, this.textPaint);
				break;
			}

			drawEditFrame(canvas);
		} catch (Exception e) { e.printStackTrace();	}
	}


	/**
	 * Paints four gradient bands around the face: top above t, bottom from b to b+2, right from r
	 * to lastWidth, and left from 0 to l. Nothing is drawn while disabled.
	 */
	private void drawGradientEdges(Canvas canvas, int l,  int t, int r, float b) {
		try {
			if (!enabled) return;
			 Shader shader = new LinearGradient(0, 0, 0, 3, colors[0], 0xFFFFFFFF, Shader.TileMode.CLAMP);
			 linePaint.setShader(shader);
			 canvas.drawRect(inset, 0, lastWidth-inset, t, linePaint);
			 	
			 shader = new LinearGradient(0, b, 0, b+2, colors[6],  colors[0], Shader.TileMode.CLAMP);
			 linePaint.setShader(shader);
			 canvas.drawRect(inset, b, lastWidth-inset, b+2, linePaint);	
			 	 
			 shader = new LinearGradient(r, 0, r+2, 0, colors[6], colors[0], Shader.TileMode.CLAMP);
			 linePaint.setShader(shader);
			 canvas.drawRect(r, inset, lastWidth, b, linePaint);
			 
			 shader = new LinearGradient(0, 0, l, 0, colors[0], 0xFFFFFFFF, Shader.TileMode.CLAMP);
			 linePaint.setShader(shader);
			 canvas.drawRect(0, inset, l, b, linePaint);
		 } catch (Exception e) {}
	}
	
	@Override
	public int getColor(int type) {
		// Type 68 packs flags: 1 lockable, 2 down, 4 highlighted or toggled, 8 mode changed, 16
		// blink-on phase of remote state 2, 32 toggle mode. A locked lockable button gives 3.
		// Unknown types return -1.
		if (type == 64) return state;
		else if (type == 65) return remoteState;
		else if (type == 68) {
			int color = 0;
			if (lockable) color++;
			if (down) color += 2;
			if (highlighted || (toggleMode && toggled)) color += 4;
			if (modeChanged) color += 8;
			if (remoteState == 2 && blinkOn) color += 16;
			if (toggleMode) color += 32;
			return color;
		} else if (type == 67) return group;
		else if (type == 66) {
			// Reading type 66 consumes the mode-changed flag that type 68 reports.
			modeChanged = false;
			return buttonMode;
		} else if (type == 0) { 
			return enabled ? 1:0;
		} else if (type == 1) {
			return iconResId;
		} else if (type == 208) {
				return getId();
		} else if (type == 2048) {
			return getCustomColor(2);	
		} else if (type == 1792) {
			return getCustomColor(1);
		}
		return -1;
	}
	
	
	/*------------------- [Setters] -------------------*/

	@Override
	public void setButtonColor(int color) {
		// Disabled buttons and unchanged colors skip the refresh.
		if (!enabled || color == buttonColor) return;
		buttonColor = color;
		refresh();
	}

	private boolean modeChanged;
	@Override
	public void setButtonMode(int mode) {
		// Mode 0 becomes 32, which restores the group color. Modes 33 to 42 set fixed or scaled
		// grays, and other values are only recorded.
		modeChanged = true;
		this.buttonMode = mode;
		if (mode == 0) { this.buttonMode = 32; setGroup(group); }
		else switch (mode) {
		case 32:
			setGroup(group);
			break;
		case 33:
			buttonColor = DeviceUtils.scaleColor(colors[3],.8f);
			break;
		case 34:
		case 36:
		case 37:
			buttonColor = 0xA0A0A0;
			break;
		case 35:
		case 38:
		case 39:
			buttonColor = 0x737373;
			break;
		case 40:
		case 41:
			buttonColor = DeviceUtils.scaleColor(colors[0], 1.7f);
			break;
		case 42:
			buttonColor = DeviceUtils.scaleColor(colors[0], 1.9f);
		}
		refresh();
	}
	
	@Override
	public void setEnabled(boolean mode) {
		super.setEnabled(mode);
		try {
			// Disabling also greys the face with colors[1]; enabling restores the group color.
			textPaint.setColor(mode?colors[6] : colors[1]);
		} catch (Exception e) {}
		if (!mode)
			buttonColor = colors[1];
		else setGroup(group);
	}
	
	@Override
	public void setFillColor(int color){ this.fillColor = color; }

	@Override
	public void setGroup(int group) {
		// A negative group is stored but leaves the color unchanged. Only the low four bits choose
		// a color, so 0x12 gives 0xB0B0B0, while 4 to 15 reset the group to 0.
		this.group = group;
		if (group < 0) return;
		switch (group & 0xF) {
		case 0:
			buttonColor = colors[8];
			break;
		case 1:
			buttonColor = 0x838383;
			break;
		case 2:
			buttonColor = 0xB0B0B0;
			break;
		case 3:
			buttonColor = 0x686868;
			break;
		default:
			this.group = 0;
			buttonColor = colors[8];
			break;
		}
		refresh();
	}
	
	@Override
	public void setImageResource(int resourceId) {
		try {
			// The id is kept even while disabled, but the bitmap is not loaded then. -2 selects
			// the shared default icon and -1 clears it.
			this.iconResId = resourceId;
			if (!enabled) return;
			if (resourceId == -2) icon = ObjectTunnel.defaultIcon;
			else if (resourceId != -1) icon = BitmapFactory.decodeResource(getResources(), resourceId);
			else icon = null;
			if (icon != null) layoutIcon();
		} catch (Exception e) {}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		icon = bitmap;
		layoutIcon();
	}

	public void setLabel(int resourceId, String label) {
		// an icon suppresses the title, so it is cleared first and set only after the title
		setImageResource(-1);
		setTitle(label);
		if (resourceId != -1) setImageResource(resourceId);
	}

	@Override
	public void setLockable(boolean lockable) {
		// The handler is needed by accept and resetLock for the delayed tap messages.
		this.lockable = lockable;
		if (lockable && handler == null) handler = new MultitouchComponent.MessageHandler();
		refresh();
	}
	
	@Override public void setParentID(int pid) { this.channel = pid;	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		// Negative sizes make the next onDraw rebuild the layout and pass the geometry to the new
		// renderer.
		this.lastHeight = this.lastWidth = -1;
		boolean skinned = this.renderer instanceof SkinRenderer;
	}

	@Override
	public void setState(int state) {
		// In edit mode the state is stored as given, without toggle logic or enabled checks.
		if (this.editMode != -1 || getParentEditMode() != -1) { 
			this.state = state; 
			refresh(); 
			return; 
		}
		
		// Toggle buttons ignore releases; each state 1 flips toggled, and untoggling turns into
		// state 0.
		if (toggleMode && state == 0) return;
		if (state == 1) {
			if (toggleMode) toggled = !toggled;
			if (toggleMode && !toggled) state = 0;
		}
		if (!enabled) return;
		if (toggleMode) {
			if (state == 1) buttonColor = fillColor != -1 ? fillColor : colors[9];
			else setGroup(group);
		} else highlighted = (state == 1);
		
		this.state = state;
		refresh();
	}
	
	@Override
	public void setTitle(String label) {
		// Clearing the title lets the icon re-centre in the area above textTop. A non-empty title
		// is ignored while an icon is shown.
		if (label == null || label.length() == 0) { originalTitle = null; this.title = null;
			if (icon != null) {
				iconRect.top = (int)((textTop-3)/2-(iconHeight/2));
				iconRect.bottom = iconRect.top+iconHeight;
			}
			textBitmap = null;
			refresh();
			return; 
		} else if (icon != null) return;

		// The shortened title shown now keeps the full one; any other title replaces it.
		if (originalTitle != null && originalTitle.indexOf(label) >= 0 && label.equals(title)) {}
			else {
				this.originalTitle = label;		
			}
		setTitleInternal(label);
	}
	
	/**
	 * Maps transport words to glyphs and sizes the text at lastHeight/4, or /5 for glyphs. Width
	 * is trimmed from the end until it is under lastWidth. For example, "abcdefg" at 10 px per
	 * character with lastWidth 50 recurses with "abcd" (40).
	 */
	public void setTitleInternal(String label) {
		if (label != null) {
			if (label.equalsIgnoreCase("rewind")) label = "\uf04a";
			else if (label.equalsIgnoreCase("fast fwd")) label = "\uf04e";
			else if (label.equalsIgnoreCase("stop")) label = "\uf04d";
			else if (label.equalsIgnoreCase("play")) label = "\uf0fb";
			else if (label.equalsIgnoreCase("record")) label = "\uf111";
		}
		this.title = label;
	
		try {
			textWidth = 0;
			if (charWidths == null || charWidths.length < title.length()) charWidths = new float[title.length()];
			
			float size = 4f;
			// Glyph labels switch to typeface 3, and that typeface stays set for later labels.
			if (label.length() >0 && (label.getBytes()[0]&0xFF) == 0xEF) {
				textPaint.setTypeface(ObjectTunnel.getTypeface(context, 3));
				size = 5;
			}
			
			if (density > 1) textPaint.setTextSize(lastHeight / size);
			else textPaint.setTextSize((lastHeight / size) + .4f);
			textPaint.getTextWidths(title, charWidths);				
			for (int i=0; i<title.length(); i++) textWidth += charWidths[i];
			
			if (lastWidth>0 && textWidth > lastWidth){
				for (int i=title.length()-1; i>0; i--) {
					textWidth -= charWidths[i];
					if (textWidth < lastWidth) {
						setTitleInternal(label.substring(0, i));
						return;
					}
				}
			}
			
			textTop = lastHeight-textPaint.getTextSize()*1.5f;
			if (density <= 1) textTop = lastHeight-textPaint.getTextSize()*1.75f;
			textPaint.getTextSize();
			
			if (icon != null) {
				iconRect.top = (int)((textTop-3)/2-(iconHeight/2));
				// The 3 px drop applies only when a title is shown.
				iconRect.top += title != null && title.length() > 0 ? 3 : 0;
				iconRect.bottom = iconRect.top+iconHeight;
			}
			// Clearing the cached bitmap makes onDraw render the new title.
			textBitmap = null;
		} catch (Exception e) {}
		refresh();
	}
	
	@Override
	public void setValue(int value) {
		// Any positive value means on; remote updates use the default color.
		applyState(value > 0 ? 1:0, -1);
	}
	
	@Override
	public boolean accept(MotionEvent e, int pointer) {
		int action = e.getAction()&0xFF;
		if (!enabled || !visible) return false;
		boolean isDown = TouchUtils.isPointerDown(e, pointer);
		if (!isDown && !pressed) return false;
		if (isDown && e.getX() > screenWidth-density*5) return false;
		
		int x = (int)( e.getX(pointer)-screenOffset[0]);
        int y = (int)( e.getY(pointer)-screenOffset[1]);
		
		if (action == MotionEvent.ACTION_MOVE) {
			if (lockable && !down && highlighted) {		
				// Sliding a highlighted, unlocked press off the face locks it and reports 273.
				if (x < inset || x > (lastWidth-inset) || y < inset || y > ( title != null && title.length() > 0 ? lastHeight-labelOffset*1.8f : lastHeight-inset)) {
					dragMoved = true;
					handler.removeMessages(0);
					handler.removeMessages(1);
					down = true;
					notifyListeners(273);
					refresh();
				}
			}
			return true;
		}

		pressed = TouchUtils.isPointerDown(e, pointer);
		if (pressed) touchPoint.set((int)e.getX(), (int)e.getY());
		if (lockable) {
			if (pressed) {
				dragMoved = false;
				handler.removeMessages(0);
				handler.removeMessages(1);
				// lastTime is only set on presses here, so the 250 ms double-press window is
				// measured from the previous press.
				if (System.currentTimeMillis() - lastTime < 250 && !down) {
					lastTime = System.currentTimeMillis();
					down = true;
					setState(1);
					notifyListeners(17);
					return true;
				} 
				if (down) {
					down = false;
					setState(0);
					notifyListeners(16);
				} else {
					highlighted = true;
					Message m = Message.obtain();
					m.what = 1;
					// If still held after 250 ms, message 1 turns the press into a momentary on
					// state.
					handler.sendMessageDelayed(m, 250);
				}
				lastTime = System.currentTimeMillis();
			} else {	
				// Releasing after more than 200 ms returns to 0 and reports it. A dragged release
				// below the face instead keeps the state.
				if (System.currentTimeMillis()-lastTime > 200) {
					handler.removeMessages(0);
					handler.removeMessages(1);
					if (getState() == 0) {
						highlighted = false;
						return true;
					} else if (dragMoved && y > (title != null && title.length() > 0 ? lastHeight-labelOffset*1.8f : lastHeight-inset)) {
						highlighted = false;
						return true;
					} 
					
					setState(0);
					down = false;
					notifyListeners(0);
					return true;
				} else if (down) return true;
				// possible single tap, resolved after a short delay
				Message m = Message.obtain();
				m.what = 0;
				// A quick release schedules state 0; a second press inside 250 ms removes it and
				// locks instead.
				handler.sendMessageDelayed(m, 250); 
			}
			return true;
		}
		setState(pressed ? 1:0);
		notifyListeners(pressed ? 1:0);
		return true;
	}

	@Override
	protected void onMessage(Message msg) {
		try {
			// Messages 0 and 1 apply that state and notify only when it differs.
			if (msg.what <= 1 ) {
				if (msg.what == getState()) 
					return;
				setState(msg.what);
				notifyListeners(msg.what);
			} else if (msg.what == 2048) {				// blinker
				// Each 750 ms tick alternates the active color and on image with the group or mode
				// color and off image. The tick reposts itself until applyState with a state of 1
				// or below removes it.
				blinkOn = !blinkOn;
				if (blinkOn) {
					buttonColor = colors[9];
					if (onImage != null) setImageBitmap(onImage);
				} else {
					if (onImage != null && offImage != null) setImageBitmap(offImage);
					setGroup(group);
					if (buttonMode > 0) setButtonMode(buttonMode);
				}
				refresh();
				Message m = Message.obtain();
				m.what = 2048;
				handler.sendMessageDelayed(m, 750);
			}
		} catch (Exception e) {}
	}

}
