/*
 * Turns touches, or positions fed in from a sensor, into a grid of lit pads, note on/off calls and
 * normalized x/y parameter calls to every registered ParameterListener. Grid geometry, padBounds
 * and the fade handler are built on the first onDraw after a size reset, and accept and
 * setSensorPosition use them. accept tracks at most two pointer ids and lights the touched pad at
 * level 10 and its four neighbours at 9. PadHandler then steps every level down by one every 30 ms
 * until all are zero. setPadCount changes the grid shape and forces that layout to be rebuilt.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

import java.util.Vector;

/**
 * A multi-touch pad grid that reports normalized x/y values and column notes to its listeners.
 */
public class KaossPad extends MultitouchComponent implements Skinnable, PositionListener {

	/**
	 * Handler that fades the pad states out.
	 */
	private PadHandler padHandler;
	/**
	 * Column count. 
	 */
	private int columnCount = 12;
	/**
	 * Row count. 
	 */
	private int rowCount = 8;
	/**
	 * Display mode, determines update method.
	 */
	private int displayMode = 1; //0:nothing, 1: trigger
	/**
	 * Sensing mode touch screen presently blocked?
	 */
	private boolean touchscreenBlocked;
	/**
	 * Fade level of each pad.
	 */
	private int[] padStates = new int[columnCount*rowCount];
	/**
	 * Grid origin, x.
	 */
	private int gridOriginX = -1;
	/**
	 * Grid origin, y.
	 */
	private int gridOriginY = -1;
	/**
	 * Factor to scale x pad values to normalized range.
	 */
	private float scaleX = 1;
	/**
	 * Factor to scale y pad values to normalized range.
	 */
	private float scaleY = 1;
	/**
	 * Width of a grid cell, x.
	 */
	private int cellWidth;
	/**
	 * Height of a grid cell, y.
	 */
	private int cellHeight;
	/**
	 * Width of inter-cell space.
	 */
	private int cellGap;
	/**
	 * Index of the pad currently pressed, per pointer.
	 */
	private int[] currentPadIndex = new int[10];
	/**
	 * Index of the pad last pressed, per pointer.
	 */
	private int[] lastPadIndex = new int[10];
	

	/**
	 * Color collection.
	 */
	private int[] padColors = {-3698944, -4159488, -4751360, -5804032, -6855424, -7905536, -8955872, -10005712, -11055552, -12105913};
	/**
	 * Pad identifier.
	 */
	private int padId;
	/**
	 * Pad counts for the longer side of the grid.
	 */
	private int[] squarePadCounts = {
		4, 6, 8, 10, 12
	};
	/**
	 * Pad counts for the shorter side of the grid.
	 */
	private int[] rectPadCounts = {
		3, 4, 5, 7, 8
	};
	/**
	 * App's current touch values.
	 */
	private int touchX, touchY;
	/**
	 * Margin subtracted from the pad bounds.
	 */
	private int padMargin;
	
	/**
	 * Normalized touch input, x position.
	 */
	private float normX;
	/**
	 * Normalized touch input, y position.
	 */
	private float normY;
	/**
	 * Normalized touch input, pressure.
	 */
	private float normPressure = -1;
	/**
	 * Velocity setting mode. 0 and 1=100, 2=pressure based, 3=fixedVelocity, 4=pressureVelocityScale
	 */
	private int velocityMode;
	/**
	 * Velocity used in velocity mode 4.
	 */
	private int pressureVelocityScale;
	/**
	 * Velocity used in velocity mode 3.
	 */
	private int fixedVelocity;
	/**
	 * Sensor mode; above 0, touches are ignored unless touchscreen takeover is on.
	 */
	private int sensorMode;
	/**
	 * 0=notes from all pointers, 1=first pointer only, 2=no notes.
	 */
	private int noteMode;

	

	private Paint gradientPaint;
	private float gradientRadius = 1;
	
	/**
	 * 0 when the screen is wider than tall, else 1; set in initialize. It picks the axis along
	 * which the view is offset on screen, the half-screen size in onMeasure and the grid shape
	 * tables used by setPadCount.
	 */
	private int orientation2; //0: landscape, ...
	/**
	 * Ids of the two pointers that accept tracks; -1 marks a free slot.
	 */
	private int pointerId1 = -1, pointerId2 = -1;
	private ComponentRenderer renderer;
	/**
	 * Touch area, built in view coordinates in onDraw and then shifted once by the on-screen
	 * offset, along the long axis only, the first time that offset is read.
	 */
	private Rect padBounds;
	private boolean touchscreenTakeover;
	/**
	 * Each listener gets every note and parameter call; setListener keeps duplicates out.
	 */
	private Vector<ParameterListener> listeners = new Vector<ParameterListener>();

	public KaossPad(Context context) {
		super(context);
		initDefaults();
		
	}

	@Override
	public void setColorAt(int index, int color) {
		// Changing colour 3, the lit-pad colour, rebuilds the ten fade steps that run from it to a
		// dark grey, which onDraw indexes by 10 minus the fade level. A bad index is silently
		// ignored.
		try {
			colors[index] = color;
			if(index == 3) padColors = DeviceUtils.interpolateColors(colors[3], 0xFF474747, 10);
			invalidate();
		} catch (Exception e) {}
	}

	@Override
	public boolean accept(MotionEvent event, int pointerIndex) {
		try {
			// A negative offset means the view position has not been read yet; setPadCount sets it
			// back to -1. Only the long-axis bounds are shifted, matching how touchX or touchY is
			// reduced below.
			if(screenOffset[0]<0) {
				this.getLocationOnScreen(screenOffset);
				if(orientation2==0) {
					padBounds.left+=screenOffset[0];
					padBounds.right+=screenOffset[0];
				} else {
					padBounds.top+=screenOffset[1];
					padBounds.bottom+=screenOffset[1];
				}
			}

			// In sensor mode the screen is ignored unless takeover is on; with takeover, a held
			// touch sets touchscreenBlocked so setSensorPosition drops sensor data until the
			// finger lifts.
			if(sensorMode>0 && !touchscreenTakeover) return false;
			int action = event.getAction();
			int idx=0;
			
			if(sensorMode>0 && touchscreenTakeover) touchscreenBlocked = !TouchUtils.isPointerUp(event, pointerIndex);
			
			if(padBounds.contains((int)event.getX(pointerIndex), (int)event.getY(pointerIndex))) {
				boolean down = TouchUtils.isPointerDown(event, pointerIndex);
				if(down) {
					// Both slots are busy, so the new pointer is consumed but neither tracked nor
					// played.
					if(pointerId1!=-1 && pointerId2!=-1) return true;
					if(pointerId1==-1) pointerId1 = event.getPointerId(pointerIndex);
					else if(pointerId2==-1) pointerId2 = event.getPointerId(pointerIndex);
				} 

				// Pointers without a slot are swallowed here, so at most two fingers ever play.
				if(pointerId1!=event.getPointerId(pointerIndex) && pointerId2!=event.getPointerId(pointerIndex)) return true;
				
				boolean up = TouchUtils.isPointerUp(event, pointerIndex);
				if(up) {
					if(pointerId1==event.getPointerId(pointerIndex)) pointerId1 = -1;
					if(pointerId2==event.getPointerId(pointerIndex)) pointerId2 = -1;
				}
					
				// Undoes the screen shift on the long axis only, giving view-local coordinates for
				// the grid maths.
				if(orientation2 == 0) {
					touchX=(int)event.getX(pointerIndex)-screenOffset[0];
					touchY=(int)(event.getY(pointerIndex)); 
				} else {
					touchX=(int)(event.getX(pointerIndex)); 
					touchY=(int)event.getY(pointerIndex)-screenOffset[1]; 
				}

				// Row times columnCount plus column, each found by integer division by the cell
				// pitch (size plus gap), with the column clamped to the last one. Example: origin
				// 2, cell 46x50, gap 4, touch (100, 110): column 98/50=1, row 108/54=2, index
				// 2*12+1=25 with 12 columns.
				currentPadIndex[pointerIndex] = (touchY-gridOriginY)/(cellHeight+cellGap)*columnCount + Math.min(((touchX-gridOriginX)/(cellWidth+cellGap)), columnCount-1);
				// A touch below the last row gives an index past the array and is consumed without
				// any effect.
				if(currentPadIndex[pointerIndex]>padStates.length-1) return true;

				// The release test checks this pointer itself, because a pointer-up action names
				// only one of the pointers in the event.
				if (up) {
					// On release: note off for the column under the finger, both indices reset to
					// -1, and fading starts after 50 ms. The -1 also makes the next press count as
					// a column change, since -1 % columnCount is -1 in Java.
					if(pointerIndex==0 && noteMode<2 || pointerIndex>0 && noteMode<1)for(ParameterListener l : listeners) l.setNote(padId, currentPadIndex[pointerIndex]%columnCount, 0);
					currentPadIndex[pointerIndex] = -1;
					lastPadIndex[pointerIndex] = -1;
					Message msg = Message.obtain();
					msg.what = 1;
					padHandler.sendMessageDelayed(msg, 50);
					return true;
				} else {
					// Each press or move ages all pads by one step before lighting the current
					// ones, so the trail behind a moving finger fades.
					for(idx=0;idx<padStates.length;idx++) {
						if(padStates[idx]>0) padStates[idx]--;
					}

					padStates[currentPadIndex[pointerIndex]] = 10;
					// The four neighbours glow at level 9. The column checks stop left and right
					// from wrapping into the adjacent row, and the catch drops an up or down
					// neighbour that falls off the top or bottom edge.
					try { padStates[currentPadIndex[pointerIndex]-columnCount] = 9;} catch (Exception e) {}
					try {if((currentPadIndex[pointerIndex]%columnCount)!=0)padStates[currentPadIndex[pointerIndex]-1] = 9;} catch (Exception e) {}
					try {if((currentPadIndex[pointerIndex]%columnCount)!=columnCount-1)padStates[currentPadIndex[pointerIndex]+1] = 9;} catch (Exception e) {}
					try {padStates[currentPadIndex[pointerIndex]+columnCount] = 9;} catch (Exception e) {}
					// Pointer index 0 plays when noteMode is 0 or 1, other pointers only when it
					// is 0.
					if(pointerIndex==0 && noteMode<2 || pointerIndex>0 && noteMode<1){
						// notes only for the pointers the note mode allows
						int velocity = 0;
						// The pad was just set to 10, so this holds and velocity comes from the
						// mode: 100 for 0 or 1, pressure times 384 capped at 127 for 2 (pressure
						// 0.25 gives 96), and for 3 and 4 the values set through
						// onPositionChanged.
						if(padStates[currentPadIndex[pointerIndex]]>0) {
							if(velocityMode==0 || velocityMode==1) velocity = 100;
							else if(velocityMode==2) velocity = (int)Math.min(127, event.getPressure(pointerIndex)*384);
							else if(velocityMode==3) velocity = fixedVelocity;
							else if(velocityMode==4) velocity = pressureVelocityScale;
						}
						// Notes are the column number alone, so sliding vertically within a column
						// holds the note, while sliding sideways ends the old column's note and
						// starts the new one.
						if((currentPadIndex[pointerIndex]%columnCount != lastPadIndex[pointerIndex]%columnCount)) {
							//cut old note
							if(lastPadIndex[pointerIndex]!=-1) for(ParameterListener l : listeners) l.setNote(padId, lastPadIndex[pointerIndex]%columnCount, 0);
							if(currentPadIndex[pointerIndex]!=-1) {//send new note
								for(ParameterListener l : listeners) l.setNote(padId, currentPadIndex[pointerIndex]%columnCount, velocity);
							}
						}
					}

					lastPadIndex[pointerIndex] = currentPadIndex[pointerIndex];
				
					// x runs from 0 at the left edge, and y is flipped so it grows upward; the
					// third value is their average. The first pointer reports under padId, all
					// others under padId+1.
					float nx =  (float)touchX/scaleX;
					float ny = 1-(float)touchY/scaleY;
					float nz = (nx+ny)/2f;
					for(ParameterListener l : listeners) l.setParameter( pointerIndex==0?padId:padId+1, nx, ny, nz);
					invalidate();
					return true;
				} 
			} else {
				// Outside the pad area, a tracked pointer lifting here frees its slot and ends its
				// last note, so a finger dragged out and released still sends a note off.
				if(TouchUtils.isPointerUp(event, pointerIndex)) {
					int pid = event.getPointerId(pointerIndex);
					if(pid==pointerId1 || pid==pointerId2) {
						if(pointerId1==pid) pointerId1 = -1;
						if(pointerId2==pid) pointerId2 = -1;
						if(lastPadIndex[pointerIndex]!=-1 && (pointerIndex==0 && noteMode<2 || pointerIndex>0 && noteMode<1)) for(ParameterListener l : listeners) l.setNote(padId, lastPadIndex[pointerIndex]%columnCount, 0);
						currentPadIndex[pointerIndex] = -1;
						lastPadIndex[pointerIndex] = -1;
					}
				}
				// Ages pads one step and, if any were still lit, hands further fading to
				// PadHandler.
				boolean wasActive = false;
				for(idx=0;idx<padStates.length;idx++) {
					if(padStates[idx]>0) {
						padStates[idx]--;
						wasActive = true;
					}
				}
				invalidate();
				if(wasActive){ // pads still fading
					Message msg = Message.obtain();
					msg.what = 1;
					padHandler.sendMessageDelayed(msg, 30);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Touches outside the pad area, and failures, report false.
		return false;
	}

	@Override
	public int getColor(int item) {
		// Item 160 packs the grid shape with rows in the high nibble and columns in the low one; 8
		// rows and 12 columns give 0x8C.
		if(item==160) return (rowCount<<4)|columnCount;
		// Items 0x04nn return the fade level 0 to 10 of pad nn, so 0x0405 reads pad 5; anything
		// else returns 0.
		int localItem = item&0x00FF;
		int type = item&0xFF00;
		if(type == 0x0400 && localItem<padStates.length) return padStates[localItem];
		else return 0;
	}
	
	public int getPadID() {
		return padId;
	}
	
	@Override
	public Object getValue2(int item) {
		return null;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);

			// Layout runs only while both sizes are negative, that is on the first draw and after
			// setPadCount resets them.
			if(lastWidth<0 && lastHeight<0) {
				canvas.getClipBounds(clipBounds);
				lastWidth = clipBounds.right;
				lastHeight = clipBounds.bottom;

				// The scale factors use the grid origin as it stands before it is recomputed
				// below; with the initial origin of -1, a width of 600 gives scaleX 602.
				scaleX = (float)(lastWidth-gridOriginX*2);
				scaleY = (float)(lastHeight-gridOriginY*2);
				cellGap = (int)(density<1 ? 3 : 4.f*density);
				// Cells share the width left after the gaps, rounded down: width 600, 12 columns
				// and gap 4 give (600-44)/12 = 46.
				cellWidth = (int)((float)(lastWidth-(columnCount-1)*cellGap)/columnCount);
				cellHeight = (int)((float)(lastHeight-(rowCount-1)*cellGap)/rowCount);

				padBounds = new Rect(gridOriginX, gridOriginX, lastWidth-padMargin, lastHeight-padMargin);
				touchX = lastWidth/2 + gridOriginX;
				touchY = lastHeight/2 + gridOriginY;
				gradientRadius = (float)cellWidth * 2.5f;

				gradientPaint = new Paint();
				// The fade handler is created here, and accept posts fade messages to it.
				padHandler = new PadHandler();

				// The rounding leftover is split on both sides to centre the grid:
				// (600-(12*46+11*4))/2 = 2.
				gridOriginX = (lastWidth-(columnCount*cellWidth+(columnCount-1)*cellGap))/2;
				gridOriginY = (lastHeight-(rowCount*cellHeight+(rowCount-1)*cellGap))/2;

				if(renderer!=null) renderer.setGeometry(lastWidth, lastHeight, density);

			}

			// A skin renderer takes over all drawing when set.
			if(renderer != null) {
				renderer.draw(canvas);
				return;
			}
			// standard drawing without a skin
			canvas.save();
			int x = gridOriginX;
			int y = gridOriginY;
			int i, j;

			if(displayMode == 1) { //draw trigger matrix
				int colt;
				for(j=0;j<rowCount;j++) { //y
					for(i=0;i<columnCount;i++) { // x

						// Lit pads get a radial gradient from a fade colour to background colour
						// 1. Level 10 uses colour 3 itself, lower levels use padColors[10-level],
						// so level 9 takes index 1 and level 1 index 9.
						if(padStates[columnCount*j+i]>0) {
							colt	= colors[3];
							if(padStates[columnCount*j+i]<10) {
								colt = padColors[10-padStates[columnCount*j+i]];
							}
							// The gradient centre sits 6 px beyond the cell's lower right corner.
							gradientPaint.setShader(new RadialGradient((float)x+cellWidth+6,  (float)y+cellHeight+6, gradientRadius*0.9f, colt, colors[1], Shader.TileMode.CLAMP));
							canvas.drawRect((float)x, (float)y, x+cellWidth+0, y+cellHeight, gradientPaint);
						} else {
							fillPaint.setColor(colors[1]);
							canvas.drawRect(x, y, x+cellWidth+0, y+cellHeight, fillPaint);
						}
						x+=cellWidth+cellGap;
					}
					y+=cellHeight+cellGap;
					x=gridOriginX;
				}
			}
		} catch (Exception e) {
		}
		canvas.restore();
	}


	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures half the screen along its longer side, minus half of an 8 dp padding: a
		// 1920x1080 landscape screen at density 2 gives 960-8 by 1080-8, that is 952 by 1072.
		int paddingOffset = (int)(8f*density +.5f);
		
		// half of the screen along its longer side
		int w = orientation2==0 ? screenWidth/2 : screenWidth;
		int h = orientation2==0 ? screenHeight : screenHeight/2;
		
		int adjX = orientation2==0 ? w-paddingOffset/2 : w-paddingOffset/2;
		int adjY = orientation2==0 ? h-paddingOffset/2 : h-paddingOffset/2;

		setMeasuredDimension(adjX, adjY);
	}
	


	@Override
	public void initialize(AttributeSet attrs) {
		super.initialize(attrs);
		try {
			// Landscape switches to 12 rows and 8 or 12 columns, depending on whether the width
			// exceeds 1000 px, and resizes padStates to match; portrait keeps the 12-column by
			// 8-row defaults.
			orientation2 = screenWidth>screenHeight ? 0 : 1;
			if(orientation2==0) {
				columnCount = screenWidth>1000 ? 12 : 8;
				rowCount = 12;
				padStates = new int[columnCount*rowCount];
			}
			
			padColors = DeviceUtils.interpolateColors(colors[3], 0xFF474747, 10);
		} catch (Exception e) {}
	}


	@Override
	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public void setNoteMode(int noteMode) {
		this.noteMode = noteMode;
	}

	/**
	 * padIndex (0 to 4) picks from the two count tables: wide landscape gets square grids,
	 * narrower landscape fewer columns than rows, portrait more columns than rows. Pad states are
	 * cleared, and resetting the offset and cached size makes the next touch and draw rebuild the
	 * layout.
	 */
	public void setPadCount(int padIndex) {
		if(orientation2 == 0 && screenWidth>1000) {
			columnCount = squarePadCounts[padIndex];
			rowCount = squarePadCounts[padIndex];
		} else if(orientation2 == 0) {
			columnCount = rectPadCounts[padIndex];
			rowCount = squarePadCounts[padIndex];
		} else {
			columnCount = squarePadCounts[padIndex];
			rowCount = rectPadCounts[padIndex];
		}
		
		padStates = new int[columnCount*rowCount];

		for(int i=0;i<currentPadIndex.length;i++) {
			lastPadIndex[i] = currentPadIndex[i] = 0;
		}		
		
		screenOffset[0] = -1;
		lastHeight = -1;
		lastWidth = -1;
		invalidate();
	}

	public void setPadID(int padId) {
		this.padId = padId;
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void onPositionChanged(int id, int value) {
		// Ids 3 and 4 set the velocities used by velocity modes 3 and 4; other ids are ignored.
		if (id == 3) {
			fixedVelocity = value;
		} else if(id == 4) {
			pressureVelocityScale = value;
		}
	}


	public void setSensor(int sensorMode) {
		this.sensorMode = sensorMode;
	}

	public void setTouchscreenTakeover(boolean touchscreenTakeover) {
		this.touchscreenTakeover = touchscreenTakeover;
	}

	public void setVelocityMode(int mode) {
		this.velocityMode = mode;
	}

	
	public void setListener(ParameterListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	private class PadHandler extends Handler {
		protected PadHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Each message ages every pad by one step and reposts itself after 30 ms while any pad
			// is lit, so a pad at level 10 goes dark after ten steps.
			if(msg.what == 1) {
				boolean wasActive = false;
				for(int i=0;i<padStates.length;i++) {
					if(padStates[i]>0) {
						padStates[i]--;
						wasActive = true;
					}
				}
				invalidate();
				if(wasActive){ // pads still fading
					msg = Message.obtain();
					msg.what = 1;
					sendMessageDelayed(msg, 30);
				}
			}
		}
	}

	
	public KaossPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public KaossPad(Context ctx, AttributeSet attributeSet, int defStyle) {
		super(ctx, attributeSet, defStyle);
		initialize(attributeSet);
	}

	public void setSensorPosition(float x, float y, float z) {
		// Takes a sensor position normalized to the view size; it is dropped while a touch holds
		// the screen in takeover mode.
		if(touchscreenBlocked) return;
		
		if(screenOffset[0]<0 && padBounds!=null) {
			this.getLocationOnScreen(screenOffset);
			if(orientation2==0) {
				padBounds.left+=screenOffset[0];
				padBounds.right+=screenOffset[0];
			} else {
				padBounds.top+=screenOffset[1];
				padBounds.bottom+=screenOffset[1];
			}
		}
		
		// Changes below 0.015 on x or y, or below 0.02 on pressure, keep the previous value, so
		// small jitter does not move the pad.
		if(Math.abs(x-normX)>0.015) normX = x;
		if(Math.abs(y-normY)>0.015) normY = y;
		if(Math.abs(z-normPressure)>0.02) normPressure = z;
		
		int i=0;
		if(orientation2 == 0) {
			touchX=(int)(this.getWidth() * normX);
			touchY=(int)(this.getHeight() * normY); 
		} else {
			touchX=(int)(this.getWidth() * normX);
			touchY=(int)(this.getHeight() * normY); 
		}
		
		// Positions are ignored until the first draw sets the cell sizes, which also avoids a
		// division by zero below.
		if(cellHeight==0 || cellWidth == 0) return;
		
		// Same row-major index as accept but divided by cell size alone. Only slot 0 is used, and
		// velocity is always 100 because the pad was just lit.
		currentPadIndex[0] = (touchY-gridOriginY)/(cellHeight)*columnCount + Math.min(((touchX-gridOriginX)/cellWidth), columnCount-1);
		if(currentPadIndex[0]>padStates.length-1) return;

		for(i=0;i<padStates.length;i++) {
			if(padStates[i]>0) padStates[i]--;
		}
		padStates[currentPadIndex[0]] = 10;
		int velocity = 0;
		try {padStates[currentPadIndex[0]-columnCount] = 9;} catch (Exception e) {}
		try {if((currentPadIndex[0]%columnCount)!=0)padStates[currentPadIndex[0]-1] = 9;} catch (Exception e) {}
		try {if((currentPadIndex[0]%columnCount)!=columnCount-1)padStates[currentPadIndex[0]+1] = 9;} catch (Exception e) {}
		try {padStates[currentPadIndex[0]+columnCount] = 9; } catch (Exception e) {}
		if(padStates[currentPadIndex[0]]>0) velocity = 100;
		if((currentPadIndex[0]%columnCount != this.lastPadIndex[0]%columnCount)) {
			if(this.lastPadIndex[0]!=-1) for(ParameterListener l : listeners) l.setNote(padId, lastPadIndex[0]%columnCount, 0);
			if(this.currentPadIndex[0]!=-1) {
				for(ParameterListener l : listeners) l.setNote(padId, currentPadIndex[0]%columnCount, velocity);
			}
		}
		this.lastPadIndex[0] = this.currentPadIndex[0];

		// Reports the scaled position under padId with the raw z, not the filtered normPressure.
		for(ParameterListener l : listeners) l.setParameter(padId, (float)touchX/scaleX, 1.f-(float)touchY/scaleY, z);
		
		invalidate();
	}

}
