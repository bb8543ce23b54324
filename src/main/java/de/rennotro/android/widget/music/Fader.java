/*
 * Draws a slider that can be vertical or horizontal and turns touches into an integer value from 0
 * to maximum. initialize reads layout attributes and screen metrics to build a preferred size.
 * onDraw lays out the track and thumb through prepareLayout on the first frame after the size is
 * marked stale. It then either lets a ComponentRenderer paint or draws one of the built-in styles
 * chosen by drawStyle. accept handles multitouch events: moveToTouch turns a touch position into
 * normalizedValue and value and tells changeListeners, while setValueInternal is the path for
 * values set from code. Drawing, touch handling and value setting all share normalizedValue,
 * value, thumbRect and the track fields, and accept refuses events until a layout has created
 * thumbRect or a renderer is set.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SizeMeasurer;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.classic.BarRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

/**
 * Implements Skinnable so that a renderer can do the painting and query state as integer codes
 * through getColor, getCharacter and getValue2.
 */
public class Fader extends MultitouchComponent implements Skinnable{
	
	/**
	 * When non-null, onDraw hands all painting to it and takes thumb size and track length from
	 * it; setRenderer also forces a fresh layout.
	 */
	public ComponentRenderer renderer;
	
	protected boolean vertical = true;
	/**
	 * inverted mirrors value against maximum, pitchWheelEmulation makes a release glide back to
	 * the middle, allowJumps lets a touch away from the thumb move it there, and outsideMoveable
	 * and showLiveInput start out true.
	 */
	protected boolean inverted,
					pitchWheelEmulation,
					swipeable,
					allowJumps,
					outsideMoveable = true,
					thumbHit,
					centered,
					flipped,
					showLiveInput = true,
					useAccentColor;
	
	/**
	 * Indexed by pointer id, it records whether the down event of that pointer landed on the
	 * thumb; it holds ids 0 to 11.
	 */
	protected boolean[] touchHeld = new boolean[12];
	
	
	/**
	 * value starts at -1 so the first real value always differs from it; baseWidth and baseHeight
	 * are the unscaled preferred size; knobArea is the hit margin in dp on each side of the thumb;
	 * lastValue2 keeps the last value so setMaximum can apply it again.
	 */
	protected int maximum = 1024,
				value = -1,
				baseWidth = 80,
				baseHeight = 270,
				knobArea = 40,
				fillBg = 0xFFFFFFFF,
				centerX,
				tickSpacing,
				trackInset,
				thumbWidth,
				thumbHeight,
				thumbHalfWidth, 
				thumbHalf,
				paddingX,
				paddingY,
				midiStatus,
				trackOffset,
				trackLeft,
				trackRight, 
				trackLength,
				trackStart, 
				trackEnd,
				fillColorHigh,
				fillColorLow,
				thumbHeightUnits,
				skinType,
				calibrationPos,
				alternating,
				ignoreMoves,
				swipeDelta,
				lastValue2;
	
	/**
	 * normalizedValue is the thumb position along the track from 0 to 1; liveInputLevel and
	 * calibration use -1 to mean "not set", and getColor(20) returns defaultNormalized until a
	 * calibration arrives.
	 */
	protected float normalizedValue = 0.f,
				liveInputLevel = -1f,
				defaultNormalized = 0.775f,
				calibration = -1f,
				scale = 1F,
				relativeValue;
	/**
	 * Time of the last down, used to spot a second tap within 300 ms.
	 */
	protected long lastClickTime;
	/**
	 * Signed distance between the touch and the thumb centre, taken on down, so a drag moves the
	 * thumb by the finger's movement instead of snapping its centre under the finger.
	 */
	protected int touchOffset;
	/**
	 * 0 after a down, 1 after a small move, 2 after a larger move or once a long click has fired;
	 * onMessage fires a long click only while it is 0.
	 */
	protected int jumpState;
	
	/**
	 * True while a touch holds the fader; while it is true, setValueInternal ignores source 0
	 * values unless contentMark has bit 0x100.
	 */
	protected boolean proxyDown;
	
	/**
	 * Both are created by prepareLayout, so they stay null until the first layout.
	 */
	private Rect trackBounds, thumbRect;
	
	/**
	 * faderBitmap is built by prepareLayout when there is no renderer; trackBitmap and knobBitmap
	 * come only from the track_bmp and knob_bmp attributes.
	 */
	private Bitmap faderBitmap, trackBitmap, knobBitmap;
	private Path arrowPath = new Path();
	private int[]  notchOffsets;
	
	/**
	 * Without an attribute set this calls initDefaults instead of initialize, so none of the size
	 * or paint setup below runs.
	 */
	public Fader(Context context) {
		super(context);
		initDefaults();
	}
	
	public Fader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initialize(attrs);
	}
	
	public Fader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}
	
	/**
	 * Reads attributes, works out the preferred size from screen metrics and stores it as a
	 * SizeMeasurer in tag, then sets up the paints, the typeface and the thumb padding. An
	 * exception in the outer block is printed and leaves every later step undone.
	 */
	@Override
	public void initialize(AttributeSet attrs) {
		try {
			super.initialize(attrs);
			
			visibleRect = new Rect();

			//static widths
			for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i=i+1) {
				try{
					// Tries a plain integer first. For "80.5" the integer parse fails and the part
					// before the dot gives 80. For "80dp" there is no dot, so baseWidth keeps its
					// old value. Only when the part before the dot cannot be parsed does
					// getAttributeIntValue decide, with 80 as the fallback.
					if(attrs.getAttributeName(i).equalsIgnoreCase("minWidth")){
						try{
							baseWidth = Integer.valueOf(attrs.getAttributeValue(i)).intValue();
						}catch(Exception e){
							try{if(attrs.getAttributeValue(i).indexOf(".")!= -1){
									baseWidth =Integer.valueOf(attrs.getAttributeValue(i).substring(0,attrs.getAttributeValue(i).indexOf("."))).intValue();
								}
							}catch(Exception e2){
								baseWidth = attrs.getAttributeIntValue(i, 80);
							}
						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("minHeight")){
						try{ baseHeight =Integer.valueOf(attrs.getAttributeValue(i)).intValue(); 
						}catch(Exception e){
							try{if(attrs.getAttributeValue(i).indexOf(".")!= -1){
									baseHeight =Integer.valueOf(attrs.getAttributeValue(i).substring(0,attrs.getAttributeValue(i).indexOf("."))).intValue(); 
								}
							}catch(Exception e2){
								baseHeight =attrs.getAttributeIntValue(i,270);
							}
						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("value")){
						try{
							// Kept only in lastValue2; setMaximum later applies it if it is
							// positive and below the new maximum.
							lastValue2 = Integer.valueOf(attrs.getAttributeValue(i)).intValue();
						}catch(Exception e2){
							
						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("knob_bmp")){
						try{
							// -1 marks an attribute that is not a resource reference, and then no
							// bitmap is decoded.
							int resId =  attrs.getAttributeResourceValue(i, -1);
							if (resId != -1) 
								 knobBitmap = BitmapFactory.decodeResource(getResources(), resId);
						}catch(Exception e2){
							
						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("track_bmp")){
						try{
							int resId =  attrs.getAttributeResourceValue(i, -1);
							if (resId != -1) 
							  trackBitmap = BitmapFactory.decodeResource(getResources(), resId);
						}catch(Exception e2){

						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("midi_status")){
						try{
							// The default of 7 applies only when the attribute is present but
							// cannot be read as an integer.
							midiStatus = attrs.getAttributeIntValue(i, 7);
						}catch(Exception e2){

						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("knob_area")){
						try{
							knobArea = attrs.getAttributeIntValue(i, 30);
						}catch(Exception e2){

						}
					}else if(attrs.getAttributeName(i).equalsIgnoreCase("fill_bg")){
						try{
							fillBg = attrs.getAttributeIntValue(i, 0xFFFFFFFF);
						}catch(Exception e2){

						}
					}	
				}catch(Exception e){
					// A failure here returns from initialize, so the size, paints and padding
					// below are never set.
					e.printStackTrace();
					return;
				}
			}
			
			
			// Percent sizing: on a 1280x800 screen, a percentWidth of 10 gives 128. Density is not
			// below 1, the width is above 800 and the height is below 960, so it is scaled by 1.06
			// to 135. The 1.08 branch is reached only for screens at least 960 wide and 960 to 999
			// tall.
			if(percentWidth > 0 && percentHeight > 0){
				baseWidth = (int)(screenWidth / 100f * percentWidth);
				baseWidth = density < 1 ? (int)(baseWidth*.93f) : screenWidth > 800 && screenHeight < 960 ? (int)(baseWidth*1.06f) : screenWidth >= 960 && screenHeight < 1000 ? (int)(baseWidth*1.08f) : baseWidth;
				baseHeight = (int)(screenHeight / 100f * percentHeight);
				// Orientation follows the aspect: taller than wide means vertical.
				vertical = baseHeight > baseWidth;
			}else{
				vertical = baseHeight > baseWidth;
				// Horizontal faders scale their width by screen-width band. For example, with
				// screenWidth 1024 and density 2, a 270x80 base becomes 216x68, because the
				// compound assignment truncates to int. A width of exactly 1000 matches no band.
				if(!vertical){
					if(screenWidth > 820 && screenWidth < 1000){
						baseWidth *= 1.03f;
					}else if(screenWidth > 1000 && screenWidth<=1024){
						if(density > 1){
							baseWidth *= .8f;
							baseHeight *= .85f;
						}
						else baseWidth *= 0.95f;
					}else if(screenWidth > 1024){
						baseWidth *= 1.145f;
					}
					
					// Large screens use an unscaled unit.
					if(screenWidth > 1000 || screenHeight > 1000) unitScale = 1f;
				}else{	
					// unitScale is the longer screen side over a divisor that depends on the exact
					// screen height; for 480x800 it is 800 / 361.5, about 2.213.
					float screenBase = ((screenHeight>screenWidth)? screenHeight : screenWidth);
					
					if(screenHeight == 480) unitScale = screenBase / 365f;
					else if(screenHeight == 800) unitScale =	screenBase / 361.5f;
					else if(screenHeight > 800) unitScale = screenBase / 362f;
					else if(screenHeight>330 && screenHeight < 420) unitScale = screenBase / 362f;
					else unitScale = screenBase / 350f;
					
					
					// scale comes from the shorter side divided by 3 in portrait or 3.25 in
					// landscape, then by 90; for 480x800 it is 160 / 90, about 1.778.
					screenBase = ((screenHeight > screenWidth)? screenWidth : screenHeight);
					screenBase /= (screenHeight> screenWidth)? 3f : 3.25f;
					scale = (screenBase/90f);
	
					if(screenHeight>330 && screenHeight < 420) scale -= 0.05f;
				}
			}
			
			// Vertical faders multiply width by scale and height by unitScale, and horizontal ones
			// do the reverse; the default 80x270 on 480x800 gives 142x597.
			if(vertical) tag = new SizeMeasurer((int)(baseWidth*scale), (int)(baseHeight*unitScale));
			else tag = new SizeMeasurer((int)(baseWidth*unitScale),(int)(baseHeight*scale));
		
			
			fillPaint.setColor(0xFF000000);
			strokePaint.setARGB(255, 40, 40, 40);
			
			// density is read again from the display metrics here; the sizing above used the value
			// the field already held.
			density = getContext().getResources().getDisplayMetrics().density;
			
			textPaint.setColor(0xFF333333);
			Typeface font = ObjectTunnel.getTypeface(getContext(), 0);
			// If applying the typeface throws, monospace is used instead.
			try {
				textPaint.setTypeface(font);
			} catch (Exception e) {
				textPaint.setTypeface(Typeface.MONOSPACE);
			}
			textPaint.setTextSize(36f);
			// Brighter copies of colors[2] and colors[3] are used for the calibration marks; if
			// this fails, both stay 0.
			try {
				fillColorHigh = DeviceUtils.scaleColor(colors[2], 1.3f);
				fillColorLow = DeviceUtils.scaleColor(colors[3], 1.15f);
			} catch (Exception e) {}
			
			// These dp-based sizes only hold until prepareLayout recomputes them from the real
			// view size.
			if(vertical){
				paddingX = (int)(7 * density);
				paddingY = (int)(7 * density);
				thumbHeightUnits = 21;
				thumbHeight = (int)(thumbHeightUnits * density);
				thumbHalf = thumbHeight / 2;
			}else{
				paddingX = (int)(4 * density);
				paddingY = (int)(2 * density);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * identifier is passed as the source, so 0 sets the value, 1 sets the live input level and any
	 * other value only redraws.
	 */
	public void setValueAndUpdate(int identifier, int aValue) {
		setValueInternal(identifier, aValue, 0);
	}

	@Override 
	public float getDefaultValue() {
		return centered ? 0.5f : 0.8f;
	}
	
	@Override
	public int getMaximum() {
		return maximum;
	}
	
	public boolean getPitchWheelEmulation() {
		return pitchWheelEmulation;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	/**
	 * Lays out again when the size is stale, then paints through the renderer or the built-in
	 * style. Both paths end with drawEditFrame and canvas.restore, which keeps save and restore
	 * balanced.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		
		try {
			resetSizeIfChanged(dropZoneX, dropZoneY);
	
			
			// A non-positive lastWidth or lastHeight marks the layout as stale, and setRenderer
			// sets both to -1. Resetting calibrationPos to -1 makes it count as unset, so
			// prepareLayout or getColor(18) works it out again.
			if (lastWidth <= 0 || lastHeight <= 0) {
				calibrationPos = -1;
				prepareLayout(canvas);
				
				// With a renderer, thumb size comes from its data rect and the track runs from
				// half a thumb in from each end. For example, a 40x20 thumb on a 400 px view gives
				// trackStart 10 and trackEnd 390.
				if (renderer != null) {
					Rect t = (Rect)renderer.getData(16);
					thumbWidth = t.width();
					thumbHeight = t.height();
					thumbHalfWidth = thumbWidth / 2;
					thumbHalf = thumbHeight / 2;
					trackStart = thumbHalf;
					trackLeft = thumbHalfWidth;
					trackEnd = lastHeight - thumbHalf;
					trackLength = renderer.getLimit(17);
					updateThumbRect();
				}
			}
			// Orientation is worked out again from the current size on every frame, whatever
			// setOrientation set.
			vertical = lastHeight > lastWidth;
			
			if (renderer != null) {
				renderer.draw(canvas);
				drawEditFrame(canvas);
				canvas.restore();
				return;
			}
			
			int thumbPos = 0;
			if(vertical){
				// Screen y grows downward, so a higher value puts the thumb higher. With
				// lastHeight 440, thumbHalf 10, trackOffset 0 and trackLength 420, normalizedValue
				// 0.5 gives thumbPos 440 - (10 + 210) = 220.
				thumbPos = trackOffset + (lastHeight - (int)(trackStart + trackLength*normalizedValue));
				
				switch(drawStyle){
					// Above the thumb is colors[2], or colors[1] when disabled. Below it is
					// colors[3], or colors[4] when flipped with the accent color, and a negative
					// alternating dims that lower part to 75 percent.
					case 0:
						//plain color fill
						fillPaint.setColor(enabled ? colors[2] : colors[1]);
						canvas.drawRect(0, 0, lastWidth, thumbPos, fillPaint);
						if(enabled){
							if(alternating >= 0){
								fillPaint.setColor(flipped && useAccentColor ? colors[4] : colors[3]);
							}else fillPaint.setColor(DeviceUtils.scaleColor(flipped && useAccentColor ? colors[4] : colors[3], 0.75f));
						}else fillPaint.setColor(colors[2]);
						
						canvas.drawRect(0,thumbPos, lastWidth, lastHeight, fillPaint);
						
						// live input
						if (liveInputLevel >= 0 && flipped && enabled && showLiveInput) {
							fillPaint.setColor(0xBB000000 | colors[6]&0x00FFFFFF);
							int triPos = lastHeight - (int)(trackStart + trackLength*liveInputLevel);
							
							arrowPath.rewind();
							arrowPath.moveTo(3, triPos);
							arrowPath.lineTo(13*density, triPos - 7*density);
							arrowPath.lineTo(13*density, triPos + 7*density);
							arrowPath.lineTo(3, triPos);
							arrowPath.close();
							canvas.drawPath(arrowPath, fillPaint);
						}
						//end live input
						
						strokePaint.setStrokeWidth(density > 1 ? density : 1);
						// A thumb below the calibration line, meaning a larger y, uses the
						// brighter high color. The two short marks cover the outer quarters and
						// are hidden while flipped.
						strokePaint.setColor(thumbPos > calibrationPos ? fillColorHigh : fillColorLow);
						if (!flipped && enabled) {
							canvas.drawLine(5, calibrationPos, lastWidth/4, calibrationPos, strokePaint);	
							canvas.drawLine(lastWidth - lastWidth/4, calibrationPos, lastWidth - 5, calibrationPos, strokePaint);
						}
					
						// thumbRect is updated here because accept uses it for hit testing in the
						// built-in styles.
						thumbRect.top = thumbPos - thumbHalf;
						thumbRect.bottom = thumbRect.top + thumbHeight;
						thumbRect.left = 0;
						thumbRect.right = lastWidth;
						canvas.drawBitmap(faderBitmap, null, thumbRect, null);
						break;
					// Scale style: 11 major lines start at y 20 and are spaced (lastHeight - 40) /
					// 10 apart; at height 440 that is 40 px with minor ticks every 10 px. The
					// third line is thicker, the two segments after the second and third lines are
					// dotted, and every other segment gets three minor ticks.
					case 1:
						fillPaint.setColor(0xFF000000);
					
						fillPaint.setColor(colors[8]);
						strokePaint.setColor(colors[8]);
						
						int scaleWidth = lastHeight - 40;
						int scaleResolution = scaleWidth / 10;
						int subTicks = (scaleWidth/10) / 4;
						int markyPos = 20;
						for(int i=0; i <= 10; i++){
							if(i != 2){
								strokePaint.setStrokeWidth(2);
								canvas.drawLine(4, markyPos, centerX - 8, markyPos, strokePaint);
								canvas.drawLine(centerX + 8, markyPos, lastWidth - 4, markyPos, strokePaint);
							}else{
								strokePaint.setStrokeWidth(4);
								canvas.drawLine(4, markyPos-1, centerX - 8, markyPos-1, strokePaint);
								canvas.drawLine(centerX + 8, markyPos-1, lastWidth - 4, markyPos-1, strokePaint);
							}
							strokePaint.setStrokeWidth(1);
							
							if(i == 10) break;
							if(i == 1 || i==2){
								for(int x=0; x < centerX - 8; x=x+3){
									for(int y=4; y <= scaleResolution-4; y+=3){
										canvas.drawRect(4+x, markyPos+y, 4+x+1, markyPos+y+1, fillPaint);
										if(centerX + 8+x < lastWidth-4)canvas.drawRect(centerX + 8+x, markyPos+y, centerX + 8+x+1, markyPos+y+1, fillPaint);
									}
								}
							}else{
								for(int j=0; j<3; j++){
									canvas.drawLine(4, markyPos+(j+1)*subTicks, centerX - 16, markyPos+(j+1)*subTicks, strokePaint);
									canvas.drawLine(centerX + 16, markyPos+(j+1)*subTicks, lastWidth - 4, markyPos+(j+1)*subTicks, strokePaint);
								}
							}
							markyPos += scaleResolution;
						}
						
						// A slot 6 px wide runs down the centre from trackStart to trackEnd.
						canvas.drawRect(centerX-3, trackStart, centerX+3, trackEnd, fillPaint);
					
						
						//thumb
						fillPaint.setColor(colors[6]);
						// This thumb has a fixed size of 44 by 76 px, not scaled by density. Only
						// the top and bottom of thumbRect follow it; left and right keep their
						// layout values.
						canvas.drawRect(centerX-22, thumbPos-38, centerX+22, thumbPos+38,fillPaint);
						thumbRect.top = thumbPos-38;
						thumbRect.bottom = thumbPos+38;
					
						strokePaint.setColor(0xFF000000);
						strokePaint.setStrokeWidth(2);
						canvas.drawLine(centerX-19, thumbPos-8, centerX+19, thumbPos-8, strokePaint);
						canvas.drawLine(centerX-19, thumbPos+8, centerX+19, thumbPos+8, strokePaint);
						canvas.drawLine(centerX-18, thumbPos-15, centerX+18, thumbPos-15, strokePaint);
						canvas.drawLine(centerX-18, thumbPos+15, centerX+18, thumbPos+15, strokePaint);
						canvas.drawLine(centerX-17, thumbPos-22, centerX+17, thumbPos-22, strokePaint);
						canvas.drawLine(centerX-17, thumbPos+22, centerX+17, thumbPos+22, strokePaint);
						strokePaint.setColor(0xFF555555);
						canvas.drawLine(centerX-17, thumbPos-28, centerX+17, thumbPos-28, strokePaint);
						canvas.drawLine(centerX-17, thumbPos+28, centerX+17, thumbPos+28, strokePaint);

						canvas.drawLine(centerX-24, thumbPos-38, centerX-17, thumbPos-28, strokePaint);
						canvas.drawLine(centerX+24, thumbPos-38, centerX+17, thumbPos-28, strokePaint);
						canvas.drawLine(centerX-17, thumbPos-28, centerX-21, thumbPos, strokePaint);
						canvas.drawLine(centerX+17, thumbPos-28, centerX+21, thumbPos, strokePaint);

						canvas.drawLine(centerX-24, thumbPos+38, centerX-17, thumbPos+28, strokePaint);
						canvas.drawLine(centerX+24, thumbPos+38, centerX+17, thumbPos+28, strokePaint);
						canvas.drawLine(centerX-17, thumbPos+28, centerX-21, thumbPos, strokePaint);
						canvas.drawLine(centerX+17, thumbPos+28, centerX+21, thumbPos, strokePaint);

						fillPaint.setColor(0xFF000000);
						canvas.drawRect(centerX-20, thumbPos-2, centerX+20, thumbPos+2, fillPaint);
						
						break;
					// Paints only the bitmap from the track_bmp attribute, stretched over
					// trackBounds, with no thumb.
					case 2:
						canvas.drawBitmap(trackBitmap,null,trackBounds,null);
						break;
				}
			}else{
				int thumbXPos = 0;
				switch(drawStyle){
					case 0:
						// With lastWidth 400, the thumb is 20 wide and trackLength is 380, so
						// normalizedValue 0.25 places the thumb centre at 10 + 95 = 105.
						thumbXPos = (int)(trackLeft + trackLength*normalizedValue);
						// When midiStatus is 0xE0, the accent fill runs from the middle to the
						// thumb on either side; otherwise it runs from the left edge.
						if (midiStatus == 0xE0) {
							fillPaint.setColor(colors[2]);
							canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
							fillPaint.setColor(flipped && useAccentColor ? colors[4] : colors[3]);
							if(thumbXPos < lastWidth/2) canvas.drawRect(thumbXPos, 0, lastWidth/2, lastHeight, fillPaint);
							else canvas.drawRect(lastWidth/2, 0, thumbXPos, lastHeight, fillPaint);
						} else {
							fillPaint.setColor(flipped && useAccentColor ? colors[4] : colors[3]);
							canvas.drawRect(0, 0, thumbXPos, lastHeight, fillPaint);
							fillPaint.setColor(colors[2]);
							canvas.drawRect(thumbXPos, 0, lastWidth, lastHeight, fillPaint);
						}
						thumbRect.left = thumbXPos - thumbHalfWidth;
						thumbRect.right = thumbRect.left + thumbWidth;
						thumbRect.top = 0;
						thumbRect.bottom = lastHeight;
						canvas.drawBitmap(faderBitmap, null, thumbRect, null);
						break;
					case 1:
						fillPaint.setColor(0xFF000000);
						canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
						
						
						fillPaint.setARGB(0xFF, 35, 35, 35);
						for(int i=0; i < 8; i++)
							canvas.drawLine(trackStart + i * tickSpacing, 6, trackStart + i * tickSpacing, lastHeight-6, strokePaint);
						
						// In horizontal layout centerX holds half the view height, so this slot is
						// centred vertically and spans about 9 units up and down.
						int crossHeight = (int)(9 * unitScale);
					
						
						fillPaint.setColor(0xFF000000);
						canvas.drawRect(trackLeft, centerX - crossHeight, trackRight, centerX + crossHeight - 2, fillPaint);
						
						
						fillPaint.setARGB(0xFF, 70, 70, 70);
						canvas.drawRect(trackLeft, centerX, trackRight, centerX+crossHeight/2, fillPaint);
						fillPaint.setARGB(0xFF, 55, 55, 55);
						canvas.drawRect(trackLeft, centerX-1, trackRight, centerX+crossHeight/2-1, fillPaint);
				
						canvas.drawRect(1, 1, lastWidth-1, lastHeight-1, strokePaint);
					
						
						// In this style the horizontal position also grows left to right from
						// trackLeft.
						thumbXPos = (int)(trackLeft + trackLength*normalizedValue);

						// A knob bitmap is stretched over thumbRect, whose top and bottom keep
						// their layout values; otherwise a grey knob with dark grip bars is drawn.
						if (knobBitmap != null) {
						    thumbRect.left = thumbXPos - thumbHalfWidth;
							thumbRect.right = thumbRect.left + thumbWidth;
							canvas.drawBitmap(knobBitmap, null, thumbRect, null);
						} else {
							fillPaint.setARGB(0xFF, 120, 120, 120);
							canvas.drawRect(thumbXPos - thumbHalfWidth, trackInset, thumbHalfWidth + thumbXPos,  lastHeight - trackInset, fillPaint);
							
							fillPaint.setColor(0xFF000000);
							// notchOffsets is only read in this branch, when no knob bitmap
							// exists; it is set with the thumb's width in the horizontal layout.
							canvas.drawRect(thumbXPos - notchOffsets[0], trackInset + 4, thumbXPos - (notchOffsets[0] +2), lastHeight -(trackInset + 4), fillPaint);
							canvas.drawRect(thumbXPos - notchOffsets[1], trackInset + 5, thumbXPos - (notchOffsets[1] +2), lastHeight -(trackInset + 5), fillPaint);
							// Centre bar of five: the bars at notchOffsets distances step one
							// pixel longer outward. With thumbHalfWidth 10 the offsets are 6 and
							// 3.
							canvas.drawRect(thumbXPos - 1, trackInset + 6, thumbXPos + 1, lastHeight -(trackInset + 6), fillPaint);
							canvas.drawRect(notchOffsets[1]+thumbXPos, trackInset + 5, notchOffsets[1]+thumbXPos +2, lastHeight -(trackInset + 5), fillPaint);
							canvas.drawRect(notchOffsets[0]+thumbXPos, trackInset + 4, thumbXPos + notchOffsets[0] +2, lastHeight -(trackInset + 4), fillPaint);
						}
						
						break;
				}
			}
		} catch (Exception e) {
			// A failure while drawing is printed, and the edit frame and restore below still run.
			e.printStackTrace();
		}
		
		drawEditFrame(canvas);
		canvas.restore();
	}
	
	/**
	 * pos is a raw screen coordinate, so the view's screen offset is removed first. The vertical
	 * margin is knobArea dp and the horizontal margin is a fixed 40 dp.
	 */
	private boolean isTouchInRange(float pos){
		if (vertical) {
			return (pos - screenOffset[1]) > thumbRect.top - knobArea * density  && (pos - screenOffset[1]) < thumbRect.bottom + knobArea * density;
		}else{
			return (pos - screenOffset[0]) > thumbRect.left - 40 * density  && (pos - screenOffset[0]) < thumbRect.right + 40 * density;	
		}
	}
	
	//---------------------------- touch events --------------------------------------
	

	
	@Override
	public boolean accept(MotionEvent event, int pointerID) {
		// Returns whether this fader takes the event. Nothing is taken while disabled or before a
		// layout or renderer exists, because thumbRect is needed for hit tests.
		if (!enabled || (renderer == null && thumbRect == null)) return false;
		
		// Edge-flagged events first report a release to the listeners, then carry on.
		if (event.getEdgeFlags() != 0) {
			proxyDown = false;
			for(SkinComponent c: changeListeners) c.setPressed(proxyDown, 0);
		}
		
		// There are three paths: moves, secondary pointer down or up, and primary ACTION_DOWN or
		// ACTION_UP.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
			// pointer down / pointer up are told apart from moves by their bits
			if ((action & 5) != 5 && (action & 6) != 6) {
				// A move with no prior down is taken only for a vertical fader when the pointer is
				// within the bottom 10 dp of the view or below it, and within 40 dp of the thumb.
				// That move then counts as a press.
				if (!proxyDown) {
					if (!vertical || !(event.getY(pointerID) > screenOffset[1] + getHeight() - 10*density)) return false;
					thumbHit = (event.getY(pointerID) - screenOffset[1]) > thumbRect.top - 40 * density  && (event.getY(pointerID) - screenOffset[1]) < thumbRect.bottom + 40 * density;
					if (!thumbHit) return false;
					proxyDown = true;
					for(SkinComponent c: changeListeners) c.setPressed(proxyDown, ((proxyDown || pad == getValue()) ? 0 : 1));
					createdTime = System.currentTimeMillis();
				}
				// After a double tap the next 8 moves are consumed without changing the value.
				if (ignoreMoves > 0) {
					ignoreMoves--;
					return true;
				}
				boolean insideFader = isTouchInside(event, pointerID);
				// With outsideMoveable off, a drag leaving the view releases the fader and cancels
				// pending messages.
				if (!outsideMoveable && !insideFader) {
					proxyDown = false;
					clearMessages(255);
					for(SkinComponent c: changeListeners) c.setPressed(proxyDown, 0);
					return false;
				}
				moveToTouch(event, pointerID);
			} else {
				proxyDown = (action & 5) == 5;
				if (proxyDown) {
					touchPoint.set((int)event.getX(pointerID), (int)event.getY(pointerID));
					pad = getValue();
					// A second down within 300 ms tells listeners code 16 and centres a centered
					// fader. Zeroing lastClickTime stops a third tap from counting as another
					// double tap.
					if (System.currentTimeMillis() - lastClickTime < 300) {
						lastClickTime = 0;
						ignoreMoves = 8;
						for(SkinComponent c: changeListeners) c.setValue(16, 0);
						if (centered) jumpToCenter();
						return true;
					}
					
					ignoreMoves = 0;
					lastClickTime = System.currentTimeMillis();
					// The long click message is posted with a 1000 ms delay here and 1100 ms for
					// the primary pointer. onMessage still checks that nothing moved.
					if (longClickEnabled) {
						jumpState = 0;
						postMessage(8, "long_click", channel, 1000);
					}
				} else {
					clearMessages(255);
				}
				
				if (vertical) {
					thumbHit = (event.getY(pointerID) - screenOffset[1]) > thumbRect.top - knobArea * density && (event.getY(pointerID)  - screenOffset[1]) < thumbRect.bottom + knobArea * density;
					if (thumbHit) {
						// The offset is negated because moveToTouch adds it for vertical faders.
						// With the thumb centre at 200 and the touch at 210, the offset is -10, so
						// the drag starts exactly at the thumb centre.
						touchOffset = (int)(event.getY(pointerID) - screenOffset[1] - (thumbRect.top + (thumbRect.bottom - thumbRect.top) / 2));
						touchOffset *= -1;
					}
				} else {
					thumbHit = (event.getX(pointerID) - screenOffset[0]) > thumbRect.left - knobArea * density  && (event.getX(pointerID)  - screenOffset[0]) < thumbRect.right + knobArea * density;
					if (thumbHit) touchOffset = (int)(event.getX(pointerID)  - screenOffset[0] - (thumbRect.left + (thumbRect.right - thumbRect.left) / 2));
				}
				
				// On release, pitch wheel emulation glides back to the middle whether or not the
				// thumb was hit.
				if(proxyDown) touchHeld[pointerID] = thumbHit;
				else if (pitchWheelEmulation) {
					animateToCenter();
					return true;
				}
				// A press on the thumb only reports the press state; the value changes only on
				// later moves.
				if (thumbHit) {
					for(SkinComponent c: changeListeners) c.setPressed(proxyDown, ((proxyDown || pad == getValue()) ? 0 : 1));
					createdTime = System.currentTimeMillis();
					return true;
				}
				// Off-thumb touches without allowJumps are refused; a release may still report a
				// swipe, and this pointer path doubles its delta.
				if (!allowJumps) {
					if (!proxyDown && swipeable) {
						swipeDelta = TouchUtils.getScrollDirection(event, pointerID, touchPoint, 0, getWidth()) * 2;
						if (swipeDelta != 0) for(SkinComponent c: changeListeners) c.setValue(64, swipeDelta);
					}
					proxyDown = false;
					return false;
				}
				// In the press state, bit 2 marks a touch that did not start on the thumb, and bit
				// 1 marks a release after the value changed since the down. The thumb then jumps
				// under the touch with no offset.
				for(SkinComponent c: changeListeners) c.setPressed(proxyDown, (touchHeld[pointerID] ? 0 : 2) | ((proxyDown || pad == getValue()) ? 0 : 1));
				createdTime = System.currentTimeMillis();
				touchOffset = 0;
				moveToTouch(event, pointerID);
			}
		} else {
			// Primary pointer path: it works like the secondary path but always uses slot 0 of
			// touchHeld and resets swipeDelta. A double tap without allowJumps stays pressed only
			// if it lands near the thumb.
			proxyDown = action == MotionEvent.ACTION_DOWN;
			if (proxyDown) {
				if (System.currentTimeMillis() - lastClickTime < 300) {
					lastClickTime = 0;
					ignoreMoves = 8;
					for(SkinComponent c: changeListeners) c.setValue(16, 0);
					if (!allowJumps) proxyDown = isTouchInRange(vertical ? event.getY(pointerID) : event.getX(pointerID));
					if (centered && !allowJumps) jumpToCenter();
					return true;
				}
				
				ignoreMoves = 0;
				lastClickTime = System.currentTimeMillis();
				touchPoint.set((int)event.getX(pointerID), (int)event.getY(pointerID));
				pad = getValue();
				if (longClickEnabled) {
					jumpState = 0;
					postMessage(8, "long_click", channel, 1100);
				}
			} else {
				clearMessages(255);
			}
			
			if (vertical) {
				thumbHit = (event.getY(pointerID) - screenOffset[1]) > thumbRect.top - knobArea * density && (event.getY(pointerID)  - screenOffset[1]) < thumbRect.bottom + knobArea * density;
				if (thumbHit) {
					touchOffset = (int)(event.getY(pointerID) - screenOffset[1] - (thumbRect.top + thumbHalf));
					touchOffset *= -1;
				}
			} else {
				thumbHit = (event.getX(pointerID) - screenOffset[0]) > thumbRect.left - knobArea * density  && (event.getX(pointerID)  - screenOffset[0]) < thumbRect.right + knobArea * density;
				if (thumbHit) touchOffset = (int)(event.getX(pointerID)  - screenOffset[0] - (thumbRect.left + (thumbRect.right - thumbRect.left) / 2));
			}
			
			if(proxyDown) {
				swipeDelta = 0;
				touchHeld[0] = thumbHit;
			}
			else if (pitchWheelEmulation) {
				animateToCenter();
				return true;
			}
			if (thumbHit) {
				for(SkinComponent c: changeListeners) c.setPressed(proxyDown, ((proxyDown || pad == getValue()) ? 0 : 1));
				createdTime = System.currentTimeMillis();
				return true;
			}
			if (!allowJumps) {
				// A swipe is reported at most once per gesture, because swipeDelta must still be
				// 0.
				if (!proxyDown && swipeable && swipeDelta == 0) {
					swipeDelta = TouchUtils.getScrollDirection(event, pointerID, touchPoint, 0, getWidth());
					if (swipeDelta != 0) for(SkinComponent c: changeListeners) c.setValue(64, swipeDelta);
				}
				proxyDown = false;
				swipeDelta = 0;
				return false;
			}
			for(SkinComponent c: changeListeners) c.setPressed(proxyDown, (touchHeld[0] ? 0 : 2) | ((proxyDown || pad == getValue()) ? 0 : 1));
			createdTime = System.currentTimeMillis();
			touchOffset = 0;
			moveToTouch(event, 0);
		}
		return true;
	}
	
	/**
	 * Turns a touch into normalizedValue and value, then notifies listeners. For example, with
	 * screenOffset[1] 100, trackStart 10, trackLength 420 and y 320, the vertical result is 1 -
	 * 210 / 420 = 0.5. It returns early when the truncated result equals the stored value.
	 */
	private void moveToTouch(MotionEvent event, int pointerID) {
			if (vertical) {
				normalizedValue = 1 - ((event.getY(pointerID) + touchOffset- (screenOffset[1] + trackStart))/trackLength);		
			} else {
				normalizedValue = (event.getX(pointerID) - touchOffset - (screenOffset[0]  + trackLeft))/trackLength;
			}
			
			if (normalizedValue < 0f) normalizedValue = 0f;
			if (normalizedValue > 1f) normalizedValue = 1f;
			
			if(value == (int)(normalizedValue * maximum)) return;
			
			value = Math.round(normalizedValue * maximum);
			// Only value is mirrored; normalizedValue keeps the touch position so the thumb stays
			// under the finger.
			if (inverted) value = maximum - value;
			
			if (longClickEnabled) {
				// Moves beyond 5 steps, or 2 on screens wider than 1000, set jumpState 2 and
				// cancel the pending long click; smaller moves of more than 3 or 1 only set 1.
				if (jumpState < 2 && Math.abs(value - pad) > (screenWidth > 1000 ? 2 : 5)) jumpState = 2;
				if (jumpState < 1 && Math.abs(value - pad) > (screenWidth > 1000 ? 1 : 3)) jumpState = 1;
				if (jumpState > 1) clearMessages(255);
			}
			
			// thumbRect is recomputed only for renderers; the built-in styles set it while
			// drawing.
			if (renderer != null) updateThumbRect();
		
			// Listeners receive the new value through setColor.
			for(SkinComponent c: changeListeners) c.setColor(value);
			
			refresh();
	}
	
	/**
	 * value is maximum / 2, so 1023 gives 511 with normalizedValue exactly 0.5.
	 */
	private void jumpToCenter() {
		normalizedValue = 0.5f;
		value = maximum / 2;
	
		if (renderer != null) updateThumbRect();
		
		for(SkinComponent c: changeListeners) c.setColor(value);
		
		refresh();
	}
	
	/**
	 * A background thread moves the value 0.05 toward 0.5 every 10 ms and posts a listener update
	 * to the UI thread after each step. From full scale that takes about 10 steps. It stops near
	 * the centre or when a step makes no progress, then sets (maximum + 1) / 2, which is 512 for
	 * 1023.
	 */
	private void animateToCenter() {
		final Runnable r = new Runnable() {
			public void run() {
				for(SkinComponent c: changeListeners) c.setColor(getValue());
			}
		};
		
		final Runnable toCenter = new Runnable() {
			public void run() {
				try {
					float targetPos = 0f;
					
					float val = (getValue() / (float)getMaximum());
					
					while (true) {
						if (val == 0.5f) return;
						if (val > 0.5f) {
							targetPos = Math.max(0.5f, val - 0.05f);
						} else {
							if (getValue() / getMaximum() < 0.5f) targetPos = Math.min(0.5f, val + 0.05f);
						}
						setValue(Math.round(targetPos * maximum));
						post(r);

						if ((Math.abs(targetPos - 0.5f) < 0.005f) || targetPos == val) break;
						
						Thread.sleep(10);
						
						val = getValue() / (float)getMaximum();
					}
					Fader.this.setValue((maximum+1)/2);
					Fader.this.post(r);
				} catch (Exception e) {}
			}
		};
		
		new Thread(toCenter).start();
	}
	
	//-------------------------------------------------------------------------------
	private void updateThumbRect() {
		// thumbRect is null until the first layout.
		if (thumbRect == null) return;
		
		// The thumb's top edge moves over trackLength from 0 to the bottom, with 4 px side insets;
		// trackLength 420 and normalizedValue 0.25 give a top of 315.
		if (vertical) {
			thumbRect.top = (int)(trackLength*(1f-normalizedValue));
			thumbRect.left = 4;
			thumbRect.bottom = thumbRect.top + thumbHeight;
			thumbRect.right = lastWidth - 4;

		} else {
			thumbRect.left = (int)(trackLength*normalizedValue);
			thumbRect.top = 4;
			thumbRect.right = thumbRect.left + thumbWidth;
			thumbRect.bottom = lastHeight-4;
		}

	}
		
	/**
	 * Ignores non-positive or repeated positions. The line sits half a thumb below the track
	 * position, so trackLength 420, position 0.75 and thumbHalf 10 give 420 - 315 + 10 = 115. If
	 * there is no track length yet, the value is kept until one exists.
	 */
	public void calibrate(float position) {
		if(position <= 0 || position == calibration) return;
		if(renderer != null) trackLength = renderer.getLimit(17);
		calibration = position;
		if(trackLength <= 0) return;
		calibrationPos = (int)(trackLength - (trackLength*position) + thumbHalf);
		DeviceUtils.logIfVerbose(1, "fader calibrate "+position+"  "+calibrationPos+" "+trackLength);
		if(renderer != null) renderer.getLimit(32);
		refresh();
		
	}
	
	/**
	 * defaultNormalized is always updated. calibrationPos, which here has no thumbHalf offset, is
	 * recomputed only when uncalibrated or when the skin type changes and the position differs.
	 * skinType is stored afterward, so the comparison uses the previous skin type.
	 */
	public void updateLevel(int skinType, float position) {
		defaultNormalized = position;
		if(renderer != null) trackLength = renderer.getLimit(17);
		if (trackLength > 0 && (calibration <= 0 || this.skinType != skinType) && calibrationPos != (int)(trackLength - (trackLength*position))) {
			calibrationPos = (int)(trackLength - (trackLength*position));
			if(renderer != null) renderer.getLimit(32);
			refresh();
		}
		
		this.skinType = skinType;
	}
	
	public void setPointerID(int pointerID) {
		singlePointerId = pointerID;
		refresh();
	}
	
	/**
	 * Lets other code set the hold state that blocks source 0 values in setValueInternal.
	 */
	public void setProxyDown(boolean proxyDown) {
		this.proxyDown = proxyDown;
	}
	
	/**
	 * Answers renderer queries by code. Codes 16, 17 and 20 return float bits that the caller must
	 * turn back with Float.intBitsToFloat. Code 18 returns calibrationPos, and code 19 returns
	 * flags: 1 flipped, 2 live input shown, 4 accent, 8 alternating, 16 bipolar. Code 0 returns
	 * enabled, 2 returns fillBg, and any other code returns white.
	 */
	@Override
	public int getColor(int which) {
		if(which == 16) return Float.floatToIntBits(normalizedValue);
		else if(which == 17) return Float.floatToIntBits(liveInputLevel);
		else if(which == 18){
			if(renderer != null) trackLength = renderer.getLimit(17);
			// A calibrationPos no larger than a thumb height counts as unset, including the -1 set
			// by onDraw. For example, skinType 1 with trackLength 420 gives 420 - 340.2, which
			// truncates to 79.
			if(calibrationPos <= thumbHeight){
				if(calibration > 0) calibrationPos = (int)(trackLength - (trackLength*calibration) + thumbHalf);
				else if(skinType == 0) calibrationPos = (int)(trackLength - (trackLength*0.755f));
				else if(skinType == 1) calibrationPos = (int)(trackLength - (trackLength*0.81f));
				else if(skinType == 3) calibrationPos = (int)(trackLength - (trackLength*.725f));
				else if(skinType == 4 || skinType == 10) calibrationPos = (int)(trackLength - (trackLength*.765f));
				else if(skinType == 7) calibrationPos = (int)(trackLength - (trackLength*.71f));
				else calibrationPos = (int)(trackLength - (trackLength*0.8f));
			}
			return calibrationPos;
		}
		else if(which == 20) return calibration < 0 ? Float.floatToIntBits(defaultNormalized) : Float.floatToIntBits(calibration);
		else if(which == 19) return (flipped ? 0x1 : 0) | (showLiveInput ? 0x2 : 0) | (flipped && useAccentColor ? 0x4 : 0) | (alternating > 0 ? 0x8 : 0) | ((midiStatus == 0xE0 || centered) ? 0x10 : 0);
		else if(which == 0) return enabled ? 1 : 0;
		else if(which == 2) return fillBg;
		else return 0xFFFFFFFF;
	}
	
	@Override
	public int getCharacter() {
		return 0;
	}
	
	/**
	 * Keeps bit 2 of modeFlags in step, the same bit setModeFlags decodes.
	 */
	public void setAllowJumps(boolean allowJumps) {
		this.allowJumps = allowJumps;
		modeFlags = allowJumps ? modeFlags | 2 : modeFlags & ~2;
	}
	
	public void setAlternating(int alternating) {
		this.alternating = alternating;
	}

	
	/**
	 * setValue is skipped while disabled or held, but normalizedValue is still forced to the
	 * middle.
	 */
	public void setCentered(boolean centered) {
		this.centered = centered;
		if (centered) {
			setValue(getMaximum() / 2);
			normalizedValue = 0.5f;
			refresh();
		}
		modeFlags = centered ? modeFlags | 4 : modeFlags & ~4;
	}
	
	
	/**
	 * Redraws only when the flag actually changes.
	 */
	public void setFlipped(boolean flipped) {
		if (this.flipped == flipped) return;
		this.flipped = flipped;
		refresh();
	}
	
	/**
	 * The product is truncated, so 0.5 with maximum 1023 gives 511.
	 */
	@Override
	public void setFloatValue(float fval) {
		setValueInternal(0, (int)(fval * maximum), 0);
	}
	
	/**
	 * Does not remap the current position; it applies to the next set value or touch.
	 */
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
		modeFlags = inverted ? modeFlags | 1 : modeFlags & ~1;
	}
	
	@Override
	public void setLongClickable(boolean longClickable) {
		longClickEnabled = longClickable;
	}
	
	@Override
	public void setMaximum(int max) {
		if(max == maximum) return;

		
		maximum = max;
		if(maximum == 1024) maximum--;
		if(lastValue2 > 0 && lastValue2 < maximum){
			setValue(lastValue2);
		}
	}
	
	@Override
	public void setColorAt(int index, int color) {
		super.setColorAt(index, color);
		
		if (index == 2) fillColorHigh = DeviceUtils.scaleColor(colors[2], 1.3f);
		else if (index == 3) fillColorLow = DeviceUtils.scaleColor(colors[3], 1.15f);
	}
	
	@Override
	public void setModeFlags(int flags) {
		modeFlags = flags;
		inverted = (modeFlags & 1)!=0;
		allowJumps = (modeFlags & 2) != 0;
		setCentered((modeFlags & 4) != 0);
		setPitchWheelEmulation((modeFlags & 0xC) == 0xC);
	}
	
	public void setMode(int index, boolean on) { setFlag(index, on); }

	public void setMode(int index, int on) { setFlag(index, on != 0); }

	/**
	 * source has the same meaning as in setValueInternal.
	 */
	public void setControl(int source, int value, int contentMark) { setValueInternal(source, value, contentMark); }

	public void setOutsideMoveable(boolean outsideMoveable) {
		this.outsideMoveable = outsideMoveable;
	}
	
	/**
	 * onDraw overrides this from the view's aspect on every frame.
	 */
	@Override
	public void setOrientation(int orientation) {
		vertical = orientation > 0;
	}
	
	public void setPitchWheelEmulation(boolean pitchWheelEmulation) {
		this.pitchWheelEmulation = pitchWheelEmulation;
		modeFlags = pitchWheelEmulation ? modeFlags | 8 : modeFlags & ~8;
	}
	
	@Override
	public void setRenderer(ComponentRenderer r) {
		renderer = r;
		if (renderer != null && !(r instanceof BarRenderer)) thumbHalf = (int)(getHeight()*0.22f);
		lastHeight = lastWidth = -1;
	}
	
	public void setShowLiveInput(boolean showLiveInput) {
		this.showLiveInput = showLiveInput;
	}
	
	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
	
	@Override
	public void setValue(int value) {
		setValueInternal(0, value, 0);
	}
	
	/**
	 * Clamps the value into 0 to maximum and routes it by source: 0 sets the value, 1 sets the
	 * live input level, and anything else only redraws.
	 */
	public void setValueInternal(int source, int value, int contentMark) {
		if (!enabled) return;
		
		try {
			if (value < 0) value = 0;
			else if (value > maximum) value = maximum;
			
			if (source == 0){
				// Repeated values are dropped, and so are values that arrive while a touch holds
				// the fader, unless contentMark has bit 0x100.
				if (this.value == value || (proxyDown & (contentMark & 0x100)==0)) return;
				this.value = value;
				lastValue2 = this.value;
				// A zero value skips the division. With maximum 1023, value 256 gives about 0.25,
				// or 0.75 when inverted.
				normalizedValue = this.value == 0 ? 0 : this.value / (float)maximum;
				if (inverted) normalizedValue = 1 - normalizedValue;
				relativeValue = normalizedValue;
				if (renderer != null) updateThumbRect();
			} else if (source == 1) {
				liveInputLevel = value / (float)maximum;
			}
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works out the geometry from the clip size. For example, a vertical 60x440 view gives
	 * thumbHeight 20, trackLength 420 and tickSpacing 52. With a renderer it hands over the size
	 * and returns before the thumb bitmap and calibration steps. Failures are silently ignored.
	 */
	private void prepareLayout(Canvas g){
		try {
			updateClipBounds(g);
			vertical = lastHeight > lastWidth;
			
			scaleFactor = lastWidth / (float)baseWidth;
			baseScale = lastHeight / (float)baseHeight;

			if (vertical) {
				
				dropZoneY = (int)(lastHeight * 0.03f);
				thumbHeight = (int)(lastHeight / 22f);
				thumbHalf = thumbHeight / 2;
				
				paddingX = (int)(lastWidth / 14f);
				paddingY = (int)(thumbHeight / 3f);
				
				thumbRect = new Rect(0,lastHeight-thumbHeight,lastWidth,lastHeight);
				trackBounds = new Rect(0, 0, lastWidth, lastHeight);
				centerX = lastWidth / 2;
				// A zero position keeps the initial rect at the bottom.
				if (normalizedValue != 0f) updateThumbRect();
				
				trackStart = thumbHalf + trackOffset;
				trackEnd = lastHeight - thumbHalf;
				trackLength = lastHeight - thumbHalf * 2 - trackOffset;
				tickSpacing = trackLength / 8;
				
				
				
				if(renderer != null){
					renderer.setGeometry(lastWidth, lastHeight, density);
					return;
				}
				
				//draw fader
				faderBitmap = Bitmap.createBitmap(lastWidth, thumbHeight, Bitmap.Config.ARGB_8888);
				faderBitmap.eraseColor(colors[0]);
				for(int i = paddingY; i < thumbHeight - paddingY; i++){
					for(int j = paddingX; j < lastWidth - paddingX; j++){
						faderBitmap.setPixel(j, i, colors[6]);
					}
				}
				
				
			}else{
				// With lastWidth 400 the thumb is 20 px wide, the notch offsets are 6 and 3, and
				// trackLength is 380.
				thumbWidth = (int)(lastWidth / 20f);
				thumbHalfWidth = thumbWidth / 2;
				notchOffsets = new int[]{thumbHalfWidth * 2 / 3, thumbHalfWidth / 3};
				
				paddingY = (int)(lastHeight / 14f);
				paddingX = (int)(thumbWidth / 3f);
				
				thumbRect = new Rect(0,0,thumbWidth,lastHeight);
				centerX = lastHeight / 2;
				if (normalizedValue != 0f)	updateThumbRect();
				
				trackLeft = thumbHalfWidth;
				trackRight = lastWidth - thumbHalfWidth;
				trackLength = lastWidth - thumbWidth;
				tickSpacing = (int)((lastWidth - 40f * unitScale) / 8f);
				
				
				if(renderer != null){
					renderer.setGeometry(lastWidth, lastHeight, density);
					return;
				}
				
				faderBitmap = Bitmap.createBitmap(thumbWidth,lastHeight, Bitmap.Config.ARGB_8888);
				faderBitmap.eraseColor(colors[0]);
				for(int i = paddingY; i < lastHeight - paddingY; i++){
					for(int j = paddingX; j < thumbWidth - paddingX; j++){
						faderBitmap.setPixel(j, i, colors[6]);
					}
				}
				
				
				// Bipolar and centered faders start at the middle after each horizontal layout.
				if(midiStatus == 0xE0 || centered) normalizedValue = 0.5f;
			}
			
			// This is the same fallback table getColor(18) uses, chosen by skinType when no
			// calibration is set.
			if(calibrationPos <= thumbHeight){
				if(calibration > 0) calibrationPos = (int)(trackLength - (trackLength*calibration) + thumbHalf);
				else if(skinType == 0) calibrationPos = (int)(trackLength - (trackLength*0.755f));
				else if(skinType == 1) calibrationPos = (int)(trackLength - (trackLength*0.81f));
				else if(skinType == 3) calibrationPos = (int)(trackLength - (trackLength*.725f));
				else if(skinType == 4 || skinType == 10) calibrationPos = (int)(trackLength - (trackLength*.765f));
				else if(skinType == 7) calibrationPos = (int)(trackLength - (trackLength*.71f));
				else calibrationPos = (int)(trackLength - (trackLength*0.8f));
			}
			
			int subDiv = tickSpacing/2;
		} catch (Exception e) {}
		
	}


	
	
	/**
	 * Fires a long click only when nothing has moved since the down and more than 1000 ms have
	 * passed since createdTime. Setting jumpState to 2 makes it fire once per press.
	 */
	@Override
	protected void onMessage(Message message){
		if(message.what == 8 && jumpState == 0 && System.currentTimeMillis() - createdTime > 1000){	
			for(SkinComponent c: changeListeners) c.setValue(8, 0);
			jumpState = 2;
		}
	}

	/**
	 * The fader offers no text form of its value for any unit.
	 */
	@Override
	public String getValue2(int unit) {
		return null;
	}
	
}
