/*
 * Draws a circular control on an Android Canvas: a ring track, an arc showing the value, a
 * numbered badge, a centered label, glow ticks and a short mode indicator. setGeometry must run
 * first; it derives the center, radius, stroke width, arc bounds and badge text metrics. draw
 * reads a type, a display mode and a flag word from the component each frame, picks arc start and
 * sweep angles from arcTable, and paints in layers so later shapes cover earlier ones. Both
 * methods catch and print exceptions instead of passing them on.
 */
package de.rennotro.android.widget.skin.classic;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

import java.util.Vector;

public class CircleRenderer extends SkinRenderer {
    
	private RectF arcBounds = new RectF(6,6,70,70);
	private RectF glowBounds = new RectF();
	protected int badgeMode = -1; // <0: placed by screen position, 0 and 2: left, 1: right
	protected int accentColor = 0xffaa0a0a;
	protected int strokeWidth;
	private String label;
	
	private boolean showLabel;
	
	/**
	 * Rows 0 and 1 give start and sweep for display mode 1; index 0 gives 135 and 135, reaching
	 * 270, while index 10 gives 270 and 135. Rows 2 and 3 serve mode 3; index 0 covers the full
	 * 270, while index 5 gives 257 and 27. Row 4 holds the start angles of 26-degree segments.
	 */
	private int[][] arcTable = {{135,162,189,216,243,270,270,270,270,270,270},
								{135,108,81,54,27,0,27,54,81,108,135},
								{135,162,189,216,243,257,243,216,189,162,135},
								{270,216,162,108,54,27,54,108,162,216,270},
								{135,159,184,209,233,257,283,307,318,346,19},
								{27}};		
	
	/**
	 * The -1 sentinel makes draw fetch the view's on-screen position once. A left edge under
	 * 40*scale puts the badge on the left side.
	 */
	private int[] screenLocation = {-1, -1};
	
	private boolean highlightEnabled, useGradient;
	
	static {
		new Vector<Object>();
		new Vector<Object>();
		new Vector<Object>();
		new Vector<Object>();
	}

	public CircleRenderer(Skinnable component, Skin skin) {
		super(component, skin);
		
	}

	@Override
	public void setGeometry(int visibleWidth, int visibleHeight, float scale) {
		super.setGeometry(visibleWidth, visibleHeight, scale);
		
		try {
			Math.min(screenWidth, screenHeight);
			this.centerX = this.x / 2;
			this.centerY = this.y / 2;
			this.size = Math.min(this.x, this.y);
			// One pixel is taken off the radius so the antialiased edge is not clipped.
			this.radius = Math.min(centerX, centerY)-1;
			
			strokeWidth = (int)(radius/2.7f);
			
			strokePaint.setStyle(Paint.Style.STROKE);
			
			// The arc is inset by half the preliminary stroke so the stroke stays inside. this.x
			// is used for both axes.
			arcBounds = new RectF(strokeWidth/2+1, strokeWidth/2+1, this.x-strokeWidth/2-1, this.x-strokeWidth/2-1);
			if(this.scale<1f) {
				arcBounds.left += 1.5f;
				arcBounds.right -= 1.5f;
				arcBounds.top += 1.5f;
				arcBounds.bottom -= 1.5f;
			}
		
			// b is the distance from the origin to the center minus the radius, which is the gap
			// left in the corner. The badge size is scaled from it.
			double b = Math.sqrt(Math.pow(centerX, 2)+Math.pow(centerY, 2));
			b -= radius;
			badgeSize = (int)(Math.sin(45)*b*0.75);
			labelTextSize = radius/3.5f;
			badgeTextSize = radius/4.9f;
			textPaint.setColor(0xffdddddd);
			Typeface tf = ObjectTunnel.getTypeface(context,0);
		    textPaint.setTypeface(tf);
		    badgeTextY = this.badgeSize/2+this.badgeTextSize*0.35f;
		    // Shifts the badge number (value 33 plus 1) left by a fraction of its measured width,
		    // and the fraction depends on the scale.
		    if(this.scale>2)
		    	this.badgeTextX = this.badgeSize/2-DeviceUtils.measureText(String.valueOf(component.getColor(33)+1), textPaint);
		    else if(this.scale>1.5f)
		    	this.badgeTextX = this.badgeSize/2-DeviceUtils.measureText(String.valueOf(component.getColor(33)+1), textPaint)*0.66f;
		    else if(this.scale>1.35f)
		    	this.badgeTextX = this.badgeSize/2-DeviceUtils.measureText(String.valueOf(component.getColor(33)+1), textPaint)*0.50f;
		    else if(this.scale>1f)
		    	this.badgeTextX = this.badgeSize/2-DeviceUtils.measureText(String.valueOf(component.getColor(33)+1), textPaint)*0.66f;
		    else
		    	this.badgeTextX = this.badgeSize/2-DeviceUtils.measureText(String.valueOf(component.getColor(33)+1), textPaint)*0.33f;
		    
			this.insetX = (this.x-this.size)/2;
			this.insetY = (this.y-this.size)/2;
			Rect r = new Rect(insetX, insetY, insetX+this.size, insetY+this.size);
			
			// The stroke width is recomputed here from size, replacing the radius/2.7 value that
			// was used for arcBounds.
			strokeWidth = (int)(this.size/(screenWidth>1000&&this.scale<2?5.1f:5.5f));
			
			if(useGradient) shader = new RadialGradient(-40, -20, 260, 0xddc78f00, 0xddf7bf00, Shader.TileMode.CLAMP);
			int innerCenter = screenWidth>1000?0x44ffffff:0x99ffffff;
			new LinearGradient(-10,-10,this.x*.6f, this.y*.4f, innerCenter, 0x22000000, Shader.TileMode.CLAMP);
			labelTextSize = this.size/6f;
			new RadialGradient(centerX,centerY,Math.min(centerY, centerX), accentColor,DeviceUtils.scaleColor(accentColor, .5f), Shader.TileMode.REPEAT);
			new RadialGradient(centerX,centerY,Math.min(centerY, centerX), DeviceUtils.scaleColor(skin.getColor(3),1.2f),DeviceUtils.scaleColor(skin.getColor(3),0.7f), Shader.TileMode.REPEAT);
			
			int parity = (this.radius/2)%2;
			
			// The badge placement is read again on each setGeometry.
			badgeMode = component.getColor(40);
			
			fillPaint.setAntiAlias(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw(Canvas g) {
		
		try {
			int l, c;
			
			boolean inact = component.getColor(0)>0;
			int type = component.getColor(32);
			int displayMode = component.getColor(34);
			boolean disc = type == 1;
			boolean disc2 = type == 2;
			boolean bool = type == 3;
			
			// Bits 0 to 7 are arrow, dot, flag4, useAccent, mark2, highlight, mark4 and linkOn.
			// Bits 8 and 9 hold adMode.
			int flags = component.getColor(38);
			boolean arrow = (flags & 1) != 0;
			boolean dot = (flags & 2) != 0;
			boolean flag4 = (flags & 4) != 0;
			boolean useAccent =  (flags & 8) != 0;
			boolean mark2 =  (flags & 16) != 0;
			highlightEnabled = (flags & 32) != 0;
			boolean mark4 =  (flags & 64) != 0;
			boolean linkOn =  (flags & 128) != 0;
			int adMode = ((flags>>8)&3);
			// Any change of mode sets flashFrames to 1, so the indicator is drawn on the next
			// frame only.
			if(adMode!=lastMode) {
				lastMode = adMode;
				flashFrames = 1;
			}
			
			if(screenLocation[0]==-1) ((View)component).getLocationOnScreen(screenLocation);
			
			int labelUID = component.getColor(33);
			Object o = component.getValue2(39);
			String s = o!=null?o.toString():null;	
			
			// The label is measured again only when its text changes. The widths buffer grows only
			// when it is too short.
			if(s!=null&&(label==null||!s.equals(label))) {
				label = s;
				if(textWidths==null||textWidths.length<label.length())textWidths = new float[label.length()];
				textPaint.getTextWidths(label, textWidths);
				l = label.length();
				for(int i=0; i<l; i++) labelWidth += textWidths[i];
			}
			// The badge circle needs position-based placement or mode 2, an inact component, and
			// either highlight or flag4. It switches the text to black.
			if((badgeMode<0||badgeMode==2)&&inact&&(highlightEnabled||flag4)) {
				fillPaint.setColor(skin.getColor((flag4&&useAccent)?4:3));
				if(badgeMode<0) g.drawCircle(screenLocation[0]<40*scale?this.badgeSize/2:this.x-this.badgeSize/2, this.badgeSize/2, this.badgeSize/2, fillPaint);
				else if(badgeMode!=0&&badgeMode!=2) g.drawCircle(this.x-this.badgeSize/2, this.badgeSize/2, this.badgeSize/2, fillPaint);
				else g.drawCircle(this.badgeSize/2, this.badgeSize/2, this.badgeSize/2, fillPaint);
				
				textPaint.setColor(0xff000000);
			}	else if(inact) {
				textPaint.setColor(skin.getColor(6));
			} else
				textPaint.setColor(skin.getColor(1));
			
			textPaint.setTextSize(badgeTextSize);
			// The number shown is labelUID+1, placed by the same rule as the circle.
			if(badgeMode<0) g.drawText(String.valueOf(labelUID+1), screenLocation[0]<40*scale?this.badgeTextX:this.x-this.badgeSize+this.badgeTextX, this.badgeTextY, textPaint);
			else if(badgeMode==0||badgeMode==2) g.drawText(String.valueOf(labelUID+1), this.badgeTextX, this.badgeTextY, textPaint);
			else if(badgeMode==1) g.drawText(String.valueOf(labelUID+1), this.x-this.badgeSize+this.badgeTextX, this.badgeTextY, textPaint);
			
			textPaint.setColor(skin.getColor(6));
		
			fillPaint.setColor(skin.getColor(2));
			g.drawCircle(centerX, centerX, radius, fillPaint);
			
			strokePaint.setColor(skin.getColor(1));
			strokePaint.setStrokeWidth(strokeWidth);
			
			if(arrow) {
			
				g.drawArc(arcBounds, 0f, 360f, false, strokePaint);
				strokePaint.setColor(skin.getColor((flag4&&useAccent)?4:3));
				angleData = component.getColor(35);
				// The low 16 bits hold an angle that is doubled into degrees, so 45 starts at 90.
				// The value 180 means no new angle, and lastAngle is redrawn.
				if((angleData&0xffff)!=180) {
					g.drawArc(arcBounds, (angleData&0xffff)*2, 120f, false, strokePaint);
					lastAngle = (angleData&0xffff);
				} else g.drawArc(arcBounds, lastAngle*2, 120f, false, strokePaint);
				
				strokePaint.setColor(0xbbb3b3b3);
				
				// The high 16 bits index row 4 for a grey 26-degree tick, drawn only when in range
				// and flag4 is clear.
				l = (angleData>>16);
				if(l>=0&&l<arcTable[4].length&&!flag4)g.drawArc(arcBounds, arcTable[4][l], 26f, false, strokePaint);
			
			} else {
				
				// Mode 2 draws its sweep from value 37 instead of a table index, so l is -1.
				l = (displayMode==2)?-1:component.getColor(35);
				// Canvas angles run clockwise from 3 o'clock, so 135 plus 270 leaves the bottom 90
				// degrees open.
				g.drawArc(arcBounds, 135f, 270f, false, strokePaint);
				
				if(inact) {
					if(selectedIndex>=0) strokePaint.setColor(skin.getColor((flag4&&useAccent)?4:3));
					else strokePaint.setColor(DeviceUtils.scaleColor(skin.getColor((flag4&&useAccent)?4:3),0.75f));
				}
				else strokePaint.setColor(DeviceUtils.scaleColor(skin.getColor(6),0.7f));
				if(useGradient) strokePaint.setShader(shader);
				switch(displayMode) {
				
				case 0:
					if(l>=0) g.drawArc(arcBounds, arcTable[4][l], 26f, false, strokePaint);
				break;
				
				case 1:
					if(l>=0) g.drawArc(arcBounds, arcTable[0][l], arcTable[1][l], false, strokePaint);
				break;
				
				case 2:
					sweepData = component.getColor(37);
					g.drawArc(arcBounds, 135f, sweepData, false, strokePaint);
				break;
				
				case 3:
					if(l>=0) {
						g.drawArc(arcBounds, arcTable[2][l], arcTable[3][l], false, strokePaint);
					} 
				break;
				}
				
				if(flag4&&inact){
					glowAngle = component.getColor(36);
					strokePaint.setStrokeWidth(2*scale);
					strokePaint.setColor(0xbb000000|skin.getColor(6)&0x00ffffff);
					int aw = 4;
					glowBounds.set(strokeWidth-2, strokeWidth-2, x-strokeWidth+2,x-strokeWidth+2);
					// The arc count and widening depend on scale. At scale 1.5 there are 10 arcs,
					// each 2 degrees wider, growing from 4 to 22 degrees as the bounds grow by
					// scale each pass.
					int buffer = scale>=2?12:(scale>1&&scale<2?10:(scale<1?6:8));
					int aws = scale>=2?1:2;
					if(scale>=2&&x<scale*50) {
						buffer = 6;
						aws = 2;
					}
					
					// widening arcs drawn further and further out
					for(c=0;c<buffer;c++){
						glowBounds.left-=scale;
						glowBounds.top-=scale;
						glowBounds.right+=scale;
						glowBounds.bottom+=scale;
						// Each arc is centered on glowAngle+145.
						g.drawArc(glowBounds, glowAngle+145-aw/2, aw,false, strokePaint);
						aw += aws;
					}
				}
				if(useGradient) strokePaint.setShader(null);
				
				if(dot) {
					fillPaint.setColor(skin.getColor(0));
					// The dot sits inside the ring, straight below the center.
					g.drawCircle(centerX, centerX+radius-strokeWidth*0.67f, strokeWidth*0.3f, fillPaint);
				}
			}
			
			if(disc) {
				fillPaint.setColor(DeviceUtils.scaleColor(skin.getColor(3), highlightEnabled?0.8f:0.5f));
				g.drawCircle(centerX, centerX, radius-strokeWidth, fillPaint);
			} else if((mark2&&showLabel&&label.length()>1)||disc2||bool) {
				fillPaint.setColor(skin.getColor(0));
				g.drawCircle(centerX, centerX, radius-strokeWidth, fillPaint);
			}
			
			if(label!=null) {
				textPaint.setTextSize(labelTextSize);
				// labelWidth is reset and measured at the label size, so centering ignores the
				// width added up earlier.
				labelWidth = 0;
				textPaint.getTextWidths(label, textWidths);
				l = label.length();
				for(int i=0; i<l; i++) labelWidth += textWidths[i];
				g.drawText(label, centerX-labelWidth/2f, centerX+5, textPaint);
			}
			
			// Mode 0 draws a small circle, mode 1 a circle with a slash and mode 2 a vertical
			// line. The frame counter then drops.
			if(flashFrames>0) {
				if(x/scale<50) {
					strokePaint.setColor(skin.getColor(6));
					strokePaint.setStrokeWidth(Math.min(2,scale));
				} else {
					strokePaint.setColor(0x66111111);
					strokePaint.setStrokeWidth(3*scale);
				}
				if(lastMode==0) g.drawCircle(centerX,centerX, radius*0.2f, strokePaint);
				else if(lastMode==1) {
					g.drawCircle(centerX,centerX, radius*0.2f, strokePaint);
					g.drawLine(centerX-radius*0.1f, centerX+radius*0.1f, centerX+ radius*0.1f, centerX-radius*0.1f, strokePaint);
				}
				else if(lastMode==2) {
					g.drawLine(centerX, centerX+radius*0.2f, centerX, centerX-radius*0.2f, strokePaint);
				}
				flashFrames--;
				strokePaint.setColor(0xff111111);
			}
		
			// A translucent dark overlay covers the whole circle when the component is not inact.
			if(!inact) {
				fillPaint.setColor(0x66383838);
				g.drawCircle(centerX, centerY, radius, fillPaint);
			}
		} catch(Exception e){e.printStackTrace();}
	}	

	protected int insetX, insetY, badgeSize;
	
	protected float labelTextSize, badgeTextSize;
	protected float badgeTextX, badgeTextY, labelWidth;
	
	protected int angleData = 2, lastAngle=1, sweepData;
	private Shader shader;

	
	protected int glowAngle;
	protected int selectedIndex;
	
	protected int lastMode;
	protected int flashFrames; 

		
}
