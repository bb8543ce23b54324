/*
 * Draws and drives a touch grid that in mode 1 is an edit page for five settings and in mode 0
 * hands drawing and touches to the LaunchPad parent. In edit mode, accept maps each touch to a pad
 * index, then steps or cycles the settings and reports changes to the bound ValueListener; onDraw
 * paints rows 0, 2 and 3 as pads and row 1 as the current setting's name and value. The shared
 * idleCountdown links them: a press made after the countdown has run out only wakes the page, and
 * TimerHandler ticks it down so the label fades back to its idle colour. Mode changes set
 * lastWidth, lastHeight and screenOffset to -1 so the next draw and touch redo their geometry.
 * When a ComponentRenderer is set, it draws instead and pulls text, arrow paths and state through
 * getValue2 and getColor.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

/**
 * Pad surface with an edit page for scale, base note, note mode, pad count and MIDI channel.
 */
public class KaossControls extends LaunchPad {

	/** Mode: 0 - default, 1 - edit */
    private int mode = 1;
    /**
     * When false, onDraw skips pad labels and getColor(0xA0) returns padsX without the 0x100 flag.
     */
    private boolean showLabels = true;
    /** Special pad decoration */
    private Path indicatorPath;

    /** Timeout for attention blinking */
    private int idleCountdown;
    
    /**
     * Indexed by selectedIndex: scale index, base note, note mode, pad count index and MIDI
     * channel. Each value runs from 0 to the matching maximum and wraps at both ends; maxima 30, 2
     * and 4 are the last indices of scaleNames, onOffLabels and padCountLabels, and channel 0-15
     * is shown as 1-16.
     */
    private int[] settingValues = new int[] {0, 36, 0, 4, 0}, 
    			  settingMaxValues = new int[] {30, 115, 2, 4, 15};
    /**
     * Setting that - and + change and row 1 shows; the Edit pad advances it from 0 to 4 and back
     * to 0.
     */
    private int selectedIndex;
   
    /**
     * Ten fade steps toward 0xFF474747 that onDraw walks through during the last ten ticks of
     * idleCountdown; initialize and setColorAt(3, ...) rebuild it from colors[3].
     */
    private int[] flashColors = new int[] { 0xFFC78F00, 0xFFC08800, 0xFFB78000, 0xFFA77000, 0xFF976500, 
    							  			0xFF875F00, 0xFF775820, 0xFF675330, 0xFF574E40, 0xFF474747};
    /**
     * Scratch buffer for getTextWidths; text measured into it must have at most 60 characters, or
     * the call throws and onDraw's outer catch drops the rest of the frame.
     */
    private float[] glyphWidths = new float[60];
    /**
     * Press time per pointer id, read by the move branch of accept.
     */
    private long[] pressTimes = new long[10];
    
    /**
     * Label per pad index, row by row: pad 8 is Edit and pads 9 and 10 are - and +, matching the
     * cases in accept; empty entries draw no text.
     */
    private String[] padLabels = new String[] {"", "", "", "", "", "", "", "", "Edit", "-", "+", "", "", "", "", ""};
    private String[] settingNames = new String[] {"Scale", "Basenote", "Notes", "Pad count", "MIDI channel"},
		  onOffLabels = new String[] {"On", "1 - On, 2 - Off", "Off"},
		  padCountLabels = new String[] {"4", "6", "8", "10", "12"},
		  scaleNames = new String[] {"Chromatic", "Ionian", "Dorian", "Phyrgian", "Lydian", "Mixolydian", 
								"Aeolian", "Locrian", "Major Blues", "Minor Blues", "Diminish", 
								"Comb. Diminish", "Major Pentatonic", "Minor Pentatonic", "Raga Bhairav", "Raga Gamanasrama", 
								"Raga Todi", "Spanish", "Gypsy", "Arabian", "Egyptian", "Hawaiian", 
								"Bali Island", "Japanese Miyakobushi", "Ryukyu", "Wholetone", "Minor 3rd Interval", 
								"3rd Interval", "4th Interval", "5th Interval", "Octave Interval"	};
    		
	private String[] noteNames = new String[] {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};   		
    
    
    /** Timer handler to trigger blink animation */
    private TimerHandler timerHandler;

    /** Component renderer */
    private ComponentRenderer componentRenderer;
    
    /** Receives setting changes and pad commands */
    private ValueListener midiOut;
    
    /**
     * Area the touch grid is divided over; in edit mode it is the view size minus 8 * density, so
     * innerWidth/innerHeight (hit testing) differ from padWidth/padHeight (drawing).
     */
    private float drawWidth = 1, drawHeight = 1;
    private int textWidth;
    
    /**
     * Shared by onDraw, which resets it after drawing each arrow, and getValue2, which resets it
     * before building one; a path returned by getValue2 holds only until the next draw or call.
     */
    private Path iconPath = new Path();
	
        
    /** Timer handler class */    
    private class TimerHandler extends Handler {
    	protected TimerHandler() {}
		@Override
		public void handleMessage(Message msg) {
			// Tests the value before the decrement, so from 40 it runs 41 ticks, about 3.2 s, and
			// stops after seeing 0, leaving -1. Presses during the run set the count back to 40
			// without starting a second chain.
			if (msg.what == 1) {
				boolean seq = (idleCountdown--  <= 0);
				invalidate();
				// keep ticking until the countdown has run out
				if ( !seq ) {
					Message msgIG = Message.obtain();
					msgIG.what = 1;
    			   	sendMessageDelayed(msgIG, 80);
				}
			}			
		}
    }
    
    
    /**
     * Does not call initialize, so timerHandler stays null and the font and fade colours set there
     * are not applied; only the two attribute-taking constructors set them up.
     */
    public KaossControls(Context context) {
		super(context);
		initDefaults();
	}

	public KaossControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}
	
	public KaossControls(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Drops any pending tick and posts the first one 2.5 s out, so the highlight holds for 2.5 s
	 * before TimerHandler starts counting. An exception, for example when timerHandler was never
	 * created, is swallowed and the redraw skipped.
	 */
	private void isInGroup() {
		try {
   			Message msgIG = Message.obtain();
   			msgIG.what = 1;
   			timerHandler.removeMessages(1);
           	timerHandler.sendMessageDelayed(msgIG, 2500);
           	invalidate();
   		} catch (Exception ex) {}
	}
	
	/**
	 * Steps the selected setting by the sign of inc, wrapping: a scale of 0 with -1 gives 30, and
	 * 30 with +1 gives 0. The countdown goes back to 40 in both branches, so a press on an idle
	 * page only wakes it. A change is sent with key 0x300 plus the index, e.g. 0x301 for the base
	 * note.
	 */
	private void getPadColor(int inc) {
		try {
			boolean seq = (idleCountdown <= 0);
			idleCountdown = 40;
   			if ( seq ) {
	    		isInGroup(); 	    		
   			} else {
				if (inc < 0 ) settingValues[selectedIndex] = (settingValues[selectedIndex]>0) ? settingValues[selectedIndex]-1 : settingMaxValues[selectedIndex];
				else if (inc > 0 ) settingValues[selectedIndex] = (settingValues[selectedIndex]<settingMaxValues[selectedIndex]) ? settingValues[selectedIndex]+1 : 0;
				midiOut.onValueChanged(0x300 | selectedIndex, settingValues[selectedIndex]);
			}   			
        } catch (Exception e) { }
	}
	
	/**
	 * Handles touches on the edit page; in mode 0 they are passed to the pad surface.
	 */
	@Override
	public boolean accept(MotionEvent event, int pId) {
		if (mode == 0) return super.accept(event, pId);
		try {
			// screenOffset[0] is -1 after each mode change; the first edit touch then moves
			// padBounds into screen coordinates and insets it by 8 px on the left and top and 16
			// px on the right and bottom.
			if (screenOffset[0] < 0) {
 				this.getLocationOnScreen(screenOffset);
 				padBounds.left += screenOffset[0];
				padBounds.right += screenOffset[0];
				padBounds.top += screenOffset[1];
				padBounds.bottom += screenOffset[1];
				padBounds.left += 8;
				padBounds.right -= 16;
				padBounds.top += 8;
				padBounds.bottom -= 16;
			}
			
			int action = (event.getAction() & 255);
    		if (mode == 0) {
    			super.accept(event, pId);
       		} else { 
				// Coordinates become view-relative and are divided by innerWidth and innerHeight,
				// giving row * padsX + column. With inner sizes 176 by 150, a touch at (400, 320)
				// is pad 2*4 + 2 = 10, the + pad.
				touchX = (int)event.getX(pId) - screenOffset[0] - marginX;
				touchY = (int)event.getY(pId) - screenOffset[1] - marginY;
				int pad = touchY/innerHeight * padsX + touchX/innerWidth;
				
				// Release: ACTION_UP (1), or an action whose bits include 6 as ACTION_POINTER_UP
				// does, only clears the highlight; buttons act before the release.
				if (action == 1 || (action & 6) == 6) {
					padActive[pad] = 0;
					invalidate();
				} else {
					// ACTION_DOWN (0) or ACTION_POINTER_DOWN (5) records the press time and lights
					// the pad.
					if (action == 0 || (action & 5) == 5) {
						pressTimes[pId] = System.currentTimeMillis();
						padActive[pad] = 1;
					} 
					// ACTION_MOVE (2) returns before any button code, so sliding or holding never
					// repeats a step; after a pointer has been down 1 s, its press time is set to
					// 800 ms ago.
					if (action == 2) {
						if ( (System.currentTimeMillis()-pressTimes[pId]) < 1000 ) return true;
						pressTimes[pId] = System.currentTimeMillis() - 800;
						return true;
					} else if ( pad == 0 || pad == 3 ) {
						// the corner pad on the orientation's side returns to the pad surface
						if ( ((pad == 0 && orientation == 0) || (pad == 3 && orientation != 0))
								&& ( action == 0 || (action & 5) == 5) ) {
       			        	// Leaves the edit page on a press: 4x4 on screens over 1000 px in
       			        	// either direction, else 3x3. Clearing the sizes and screenOffset
       			        	// makes onDraw and accept redo their geometry for mode 0.
       			        	padsY = padsX = ( screenWidth > 1000 || screenHeight > 1000 ) ? 4 : 3;
       			        	lastWidth = lastHeight = -1;
       			        	screenOffset[0] = -1;
       			        	mode = 0;
       			        	setPadID(0);
       			        	
       			        	invalidate();
				        }
	       			} else {
	       				// edit page buttons
	       				switch(pad) {
	       					// Edit: a press while idle only wakes the page, like getPadColor;
	       					// otherwise it selects the next setting, wrapping from 4 to 0.
	       					case 8:	       						
        						boolean seq = idleCountdown <= 0;
	    	   					if ( seq ) {
		    	    				isInGroup();
		    	    			}
	    	   					idleCountdown = 40;
	    	   					if (!seq) {		    	   						
				    		   		if ( selectedIndex < settingNames.length - 1) selectedIndex++;
				    		   		else selectedIndex = 0;	    	    			
	    	   					}
	    	   					break;
				        	case 9:
				        		getPadColor(-1);
				        		break;
				    			
				        	case 10:
				        		getPadColor(1);
				        		break;
				        
				        	// Pads 12 to 15 are the row 3 arrow pads (up, down, left, right); each
				        	// sends key 0x308 with a fixed value and leaves settingValues
				        	// unchanged.
				        	case 12:
				        		midiOut.onValueChanged(0x308, 0x12e);
				        		break;
				        	case 13:
				        		midiOut.onValueChanged(0x308, 0x12f);
				        		break;
				        	case 14:
				        		midiOut.onValueChanged(0x308, 0x12C);
				        		break;
				        	case 15:
				        		midiOut.onValueChanged(0x308, 0x12d);
				        		break;
				        	// Pads without a button (1, 2, 11 and row 1) return without a redraw.
				        	default:
				        		return true;
	       				}
	       			}
	       			
					invalidate();
				}        		
        	}
		} catch (Exception e) {
		}
        // Every path returns true, so the event counts as handled even after a swallowed
        // exception.
        return true;
	}
	
	/**
     * Sets the pad id.
     * @param id the pad id
     */
    @Override
    public void setPadID(int id) {
    	padId = id;
   		if ( id != 0 && scaledNotes[0] >= 9 ) {
   		}
    }
    
    /**
     * Specify the <code>ComponentRenderer</code> that is used to render this control.
     * @param renderer the <code>ComponentRenderer</code> used
     */
    @Override
	public void setRenderer(ComponentRenderer renderer) {
    	componentRenderer = renderer;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Geometry is computed only on the first draw after lastWidth and lastHeight are set
			// to -1, using the clip bounds as the view size.
			if (lastWidth < 0 && lastHeight < 0) {
				canvas.getClipBounds(clipBounds);
				lastWidth = clipBounds.right;
        		lastHeight = clipBounds.bottom;        		
        		if (mode == 0) {        		
        			marginX = (int)(3*scaleFactor);
        			marginY = (int)(3*baseScale);
        			drawWidth = lastWidth - 2*marginX;
        			drawHeight = lastHeight - 2*marginY;
        			padWidth = (lastWidth - (2*marginX)) / padsX;
        			padHeight = (lastHeight - (2*marginY)) / padsY;
        		} else {
        			// With density 2 and a width of 720, padGap is ceil(8.5) = 9 and padWidth is
        			// (720 - 3*9)/4 = 173. Hit testing uses innerWidth (720 - 16)/4 = 176.
        			marginX = marginY = 0;
	        		drawWidth = lastWidth - 2*marginX - 8*density;
	   			 	drawHeight = lastHeight - 2*marginY - 8*density;
	   			 	padGap = (int)Math.ceil(4 * density + 0.5f);
	   			 	padWidth = (int)(((float)(lastWidth - (padsX-1)*padGap) / padsX));
	   			 	padHeight = (int)(((float)(lastHeight - (padsY-1)*padGap) / padsY));	
        		}
    			
    			innerWidth = (int)(drawWidth/padsX);
    			innerHeight = (int)(drawHeight/padsY);
    			
    			padBounds = new Rect(marginX, marginX, lastWidth-marginX, lastHeight-marginY);
    			int l,w;
    			// Corner triangle legs in density units: 27 and 25 on screens under 800 px both
    			// ways, otherwise 31 and 29.
    			if ( screenWidth < 800 && screenHeight < 800 ) {
    				l = 27;
    				w = 25;
    			} else {
    				l = 31;
    				w = 29;
    			}
    			// kaossPath and indicatorPath get the same triangle, inset 6 px: top-left when
    			// orientation is 0, else top-right, over the pad that accept uses to leave edit
    			// mode. Both are built only while null, so later layout passes keep the first
    			// shape.
    			if (kaossPath == null) {
	    			kaossPath = new Path();    			
	    			kaossPath.setFillType(Path.FillType.EVEN_ODD);
					if ( orientation == 0 ) {
						kaossPath.moveTo(padBounds.left+6, padBounds.top+6);
		    			kaossPath.lineTo(padBounds.left+l*density, padBounds.top+6);
		    			kaossPath.lineTo(padBounds.left+6, padBounds.top+w*density);
		    			kaossPath.lineTo(padBounds.left+6, padBounds.top+6);
		    		} else {
		    			kaossPath.moveTo(padBounds.right-l*density, padBounds.top+6);
		    			kaossPath.lineTo(padBounds.right-6, padBounds.top+6);
		    			kaossPath.lineTo(padBounds.right-6, padBounds.top+w*density);
		    			kaossPath.lineTo(padBounds.right-l*density, padBounds.top+6);
		    		}
	    			kaossPath.close();
    			}
    			
    			if (indicatorPath == null) {
	    			indicatorPath = new Path();    			
	    			indicatorPath.setFillType(Path.FillType.EVEN_ODD);
					if ( orientation == 0 ) {
	    				indicatorPath.moveTo(padBounds.left+6, padBounds.top+6);
	    				indicatorPath.lineTo(padBounds.left+l*density, padBounds.top+6);
	    				indicatorPath.lineTo(padBounds.left+6, padBounds.top+w*density);
	    				indicatorPath.lineTo(padBounds.left+6, padBounds.top+6);
	    			} else {
	    				indicatorPath.moveTo(padBounds.right-l*density, padBounds.top+6);
	    				indicatorPath.lineTo(padBounds.right-6, padBounds.top+6);
	    				indicatorPath.lineTo(padBounds.right-6, padBounds.top+w*density);
	    				indicatorPath.lineTo(padBounds.right-l*density, padBounds.top+6);
	    			} 
	    			indicatorPath.close();
	    		}

    			touchX = marginX;
    			touchY = marginY;    		    			
    			strokePaint.setColor(defaultColors[6]);
    			strokePaint.setStrokeWidth(3f);
    			fillPaint.setARGB(255, 60, 60, 60);
    			
    			// Edit text sizes use the display density: 18 below density 1, 17 above density 2,
    			// else 20, all times density. Density 3 gives 51 px; density 2 gives 40 px.
    			float deviceDensity = this.getResources().getDisplayMetrics().density;
    			if ( deviceDensity < 1 ) {
    				int si = (int)(strokePaint.getTextSize() * deviceDensity);
    	        	strokePaint.setTextSize(si);
    	        }
    			try {
	    			if ( deviceDensity < 1 )
	    				textPaint.setTextSize((int)((mode==0?12:18)*deviceDensity));
	    			else 
	    				textPaint.setTextSize((int)((mode==0?14:(deviceDensity>2?17:20))*deviceDensity));
	    		} catch (Exception e) { }
    			
    			// set component geometry if a renderer is specified
    			if ( componentRenderer != null )
    				componentRenderer.setGeometry(lastWidth, lastHeight, deviceDensity);
	    	}
			
	    	// Without a renderer, mode 0 is drawn by LaunchPad; with one, the renderer draws every
	    	// mode and the manual drawing below is skipped.
	    	if (mode == 0 && componentRenderer == null) {
	    		super.onDraw(canvas);    		    		
	    	} else {
	    		if ( componentRenderer != null ) {
		    		if ( componentRenderer.x == 0 )
		    			componentRenderer.setGeometry(lastWidth, lastHeight, density);
		    		componentRenderer.draw(canvas);
		    		return;
	    		}
	    		
	    		canvas.save();
	    		int y = 0, x;
	    		int padT;
		    	for (int r=0; r<padsY; r++) {
		    		x = 0;
		    		padT = r*padsX;
		    		for (int c=0; c<padsX; c++) {
		    			// Row 1 draws no pads: column 0 writes the setting name and value across
		    			// the row, and x still advances for each column.
		    			if ( r == 1 ) {
		    				x += padWidth + padGap;
		    				if ( c == 0 ) {		    					
		    					// Idle uses colors[1]; a count above 10 uses flashColors[0], and
		    					// counts 10 down to 1 step through indices 0 to 9.
		    					if ( idleCountdown <= 0 ) 
			    					textPaint.setColor(colors[1]);
		    					else {
			    					textPaint.setColor(idleCountdown>10?flashColors[0]:flashColors[10-idleCountdown]);
			    				}
		    					String ctext = settingNames[selectedIndex]+":";
		    					textPaint.getTextWidths(ctext, glyphWidths);
		    					// Text width plus 9 px. A name at least padWidth - 5 wide is
		    					// centred over the first two pads, a shorter one over the first
		    					// pad; both are shifted 7 px right.
		    					int tw = 9;
		    					for (int i=0;i<ctext.length(); i++) tw += glyphWidths[i];
		    					
		    					int tx = ( tw >= padWidth - 5 ) ? ((padWidth*2+padGap)/2 - tw/2) + 7 : padWidth/2 - tw/2 + 7;
		    					canvas.drawText(ctext, tx, y + padHeight/2 + textPaint.getTextSize()/2, textPaint);
		    					// display current value
		    					if ( selectedIndex == 0 ) 
		    						ctext = scaleNames[settingValues[selectedIndex]];
		    					else if ( selectedIndex == 1 ) 
		    						ctext = String.valueOf(settingValues[selectedIndex]);
		    					else if ( selectedIndex == 2 ) 
		    						ctext = onOffLabels[settingValues[selectedIndex]];
		    					else if ( selectedIndex == 3 ) 
		    						ctext = padCountLabels[settingValues[selectedIndex]];
		    					else if ( selectedIndex == 4 ) 
		    						ctext = String.valueOf(settingValues[selectedIndex] + 1);
		    					textPaint.getTextWidths(ctext, glyphWidths);
		    					textWidth = 0;
		    					for (int i=0;i<ctext.length(); i++) textWidth += glyphWidths[i];
		    					// Centres the value past the name's end, offset by half of what
		    					// the name leaves of the row width.
		    					tx += tw + (lastWidth - tw) / 2;
		    					canvas.drawText(ctext, tx - textWidth/2, y + padHeight/2 + textPaint.getTextSize()/2, textPaint);
		    				}
		    				
		    			} else {
		    				try {
			    				// Pads in rows 0, 2 and 3 are filled with colors[3] while pressed
			    				// and colors[1] otherwise.
			    				fillPaint.setColor(padActive[padT + c] > 0 ?colors[3] : colors[1]);
			    			} catch (Exception e) { }
			    			
			    			canvas.drawRect(x, y, x+padWidth, y+padHeight, fillPaint);
			    			
			    			if (showLabels) {
			    				textPaint.setColor(colors[0]);
			    				String ctext = padLabels[padT + c];
			    				if (ctext.length() > 0) {
			    					
			    					textPaint.getTextWidths(ctext, glyphWidths);
			    					textWidth = 0;
			    					for (int i=0;i<ctext.length(); i++) textWidth += glyphWidths[i];
			    					canvas.drawText(ctext, x + (padWidth/2 - textWidth/2),  y + padHeight/2 + textPaint.getTextSize()/2, textPaint);
			    				}
			    			}
			    			
			    			// Row 3 arrows: column 0 up, 1 down, 2 left, 3 right, with columns 1-3
			    			// nudged 2 px. Resetting the path and returning fillPaint to colors[1]
			    			// keeps the next pad clean.
			    			if ( r == 3 ) {
				    			int sx = (int)(x + padWidth/2), sy = (int)(y + padHeight/2), w = (int)(density*(compact?8:6)), h = (int)(density*(compact?7:4.5f));
				    			int d = (int)(density*(compact?8:6));
				    			iconPath.setFillType(Path.FillType.EVEN_ODD);
				    			switch (c) {
				    				case 0:
				    					iconPath.moveTo(sx, (sy - h));
				    					iconPath.lineTo(sx+w, (sy + h));
				    					iconPath.lineTo((sx - w), (sy + h));
				    					iconPath.lineTo(sx, (sy - h));
				    					break;
				    				
				    				case 1:
				    					sy += 2;
				    					iconPath.moveTo(sx, (sy + h));
				    					iconPath.lineTo(sx+w, (sy - h));
				    					iconPath.lineTo((sx - w), (sy - h));
				    					iconPath.lineTo(sx, (sy + h));
				    					break;
				    				
				    				case 2:
				    					sx -= 2;
				    					iconPath.moveTo(sx+w, (sy - d));
				    					iconPath.lineTo((sx - w), sy);
				    					iconPath.lineTo(sx+w, (sy + d));
				    					iconPath.lineTo(sx+w, (sy - d));
				    					break;
				    				
				    				case 3:
				    					sx += 2;
				    					iconPath.moveTo((sx - w), (sy - d));
				    					iconPath.lineTo(sx+w, sy);
				    					iconPath.lineTo((sx - w), (sy + d));
				    					iconPath.lineTo((sx - w), (sy - d));
				    					break;
				    			}
				    			iconPath.close();
				    			fillPaint.setColor(colors[0]);
				    			canvas.drawPath(iconPath, fillPaint);
				    			iconPath.reset();    			
				    			fillPaint.setColor(colors[1]);
				    		} 
			    			x += padWidth+padGap;
		    			}
		    		}
	    			y += padHeight+padGap;
		    	}
			    	
		    	// Drawn after the pads, so the corner marker lies over pad 0 or 3.
		    	if ( indicatorPath != null ) {
	    			fillPaint.setColor(colors[0]);
	    			canvas.drawPath(indicatorPath, fillPaint);	
	    		}			
		   		canvas.drawRect(0, 0, lastWidth, lastHeight, strokePaint);
		   		
		    	canvas.restore();
	    	}
		} catch (Exception e) { }
	}
	
	@Override
	public int getColor(int type) {
		// type packs a command in bits 8-15 and a parameter in bits 0-7. With labels on and 4
		// columns, 0xA0 gives 0x104; 0x200 reads colorCodeIndices, with 0 for missing or -1. 0x300
		// gives colors[param], or the countdown for 255; 0x400 gives a pad's active flag. Other
		// types go to LaunchPad.
		int param = (type & 0xFF);
		int cmd = (type & 0xFF00);
		
		if ((type & 0xFF) == 0xC0) {
			return mode;
		}
		
		switch (cmd) {
			case 0:
				if ( type == 0xA0 )
					return showLabels ? (0x100 | padsX) : padsX;
				break;
				
			case 0x200:
				if (colorCodeIndices == null || param >= colorCodeIndices.length || colorCodeIndices[param] == -1) {
					return 0;
				} else {
					return colorCodeIndices[param];
				}  				    		
			case 0x300:
				if (param == 255) {
					return idleCountdown;
	    		} else {
	    			if (param < colors.length) {
	    				return colors[param];
	    			} else {
	    				return 0;
	    			}
	    		}
			case 0x400: {
	    		return padActive[param];  				
	    	}
		}
		
		return super.getColor(type);
	}
	
	@Override
	public void setColors(int[] colorValues) {
		// Keeps the given array; flashColors is rebuilt only in setColorAt and initialize.
		colors = colorValues;
	}
	
	@Override
	public void setColorAt(int id, int color) {
		try {
			// An out-of-range id is swallowed with no redraw; changing entry 3 rebuilds the fade
			// toward 0xFF474747.
			colors[id] = color;
			
			if (id == 3) {
				flashColors = DeviceUtils.interpolateColors(colors[3], 0xFF474747, 10);					
			}
			invalidate();
		} catch (Exception e) { }
	}
	
	
	@Override
	public Object getValue2(int type) {
		// When bits 8-11 are not 1 and bits 4-7 are 0xB, the low nibble picks an arrow path (0-3)
		// or, for 15, the corner indicator; 4-14 return the reset path with no shape. When bits
		// 8-11 are 1 in edit mode, 0xFF gives the setting name, 0xFE its formatted value, and
		// lower values a pad label; other params give "".
		int param = (type & 0xFF);
		int btn, bw, bh;
		if ((type & 0x0F00) != 0x100) {
			if ( (type&0xF0) == 0xb0 ) {
   		   		if ((type & 0xF) == 15) return indicatorPath;
   		   		
   		   		btn = (type & 0xF);
   		   		bw = (int)((compact?8:6)*density);
				bh = (int)((!compact?6:8)*density);
				// Centre of pad btn in row 3; with padWidth 173, padGap 9 and btn 2, cx = 86 +
				// 182*2 = 450.
				int cy = padHeight/2 + ((padHeight + padGap) * 3);
	   			int cx = padWidth/2 + ((padWidth + padGap) * btn);
				
				iconPath.reset();
   		   		iconPath.setFillType(Path.FillType.EVEN_ODD);
	   			switch (btn) {
	   				case 0:
	   					iconPath.moveTo(cx, (cy - bh));
	   					iconPath.lineTo((cx+bw), cy+bh);
	   					iconPath.lineTo((cx-bw), cy+bh);
	   					iconPath.lineTo(cx, (cy - bh));
	   					break;
	   				
	   				case 1:
	   					cy += 2;
	   					iconPath.moveTo(cx, (cy + bh));
	   					iconPath.lineTo((cx + bw), (cy - bh));
	   					iconPath.lineTo((cx-bw), (cy - bh));
	   					iconPath.lineTo(cx, (cy + bh));
	   					break;
	   				
	   				case 2:
	   					cx -= 2;
	   					iconPath.moveTo(cx+bw, (cy - bh));
	   					iconPath.lineTo((cx - bw), cy);
	   					iconPath.lineTo(cx+bw, (cy + bh));
	   					iconPath.lineTo(cx+bw, (cy - bh));
	   					break;
	   				
	   				case 3:
	   					cx += 2;
	   					iconPath.moveTo((cx - bw), (cy - bh));
	   					iconPath.lineTo(cx+bw, cy);
	   					iconPath.lineTo((cx - bw), (cy + bh));
	   					iconPath.lineTo((cx - bw), (cy - bh));
	   					break;
	   			}
	   			iconPath.close();
				return iconPath;
			}
			return super.getValue2(type);
		}
		if (mode == 1) {
			if ( param == 0xFF ) {
				return settingNames[selectedIndex]+":";
			} else if ( param == 0xFE ) {
				if (selectedIndex==0)
					 return scaleNames[settingValues[selectedIndex]];
				else if (selectedIndex==1)
					return String.valueOf(settingValues[selectedIndex]);
				else if (selectedIndex==2)
					 return onOffLabels[settingValues[selectedIndex]];
				else if (selectedIndex==3)
					return padCountLabels[settingValues[selectedIndex]];
				else if (selectedIndex==4)
					return String.valueOf(settingValues[selectedIndex]+1);
			} else if ( param < padLabels.length )
				return padLabels[param];
			return "";
		}
		return super.getValue2(type);
	}
	
	/**
	 * Always sets a 4x4 grid, unlike the corner pad in accept, and clears the cached geometry;
	 * text size comes from the density field with the values onDraw picks.
	 */
	void setMode(int mode) {
		padsY = padsX = 4;
		lastHeight = -1;
		lastWidth = -1;
		screenOffset[0] = -1;
    	this.mode = mode;
    	if (this.mode==0) 
    		try {
    			textPaint.setTextSize((int)((density<1 ? 12:14)*density));
    		} catch (Exception e) { e.printStackTrace(); }
    	else 
    		try {
    			textPaint.setTextSize((int)((density<1 ? 18:(density>2?17:20))*density));
    		} catch (Exception e) { }
    	invalidate();
	}
	
	/**
	 * Sets the scale maximum to the new list's last index, so - and + wrap over it.
	 */
	public void setScales(String[] scales) {
		scaleNames = scales;
		settingMaxValues[0] = scaleNames.length - 1;
	}
	
	@Override
	public void initialize(AttributeSet attrs) {
        // Sets up the grid, the fade timer and the note layout. Font load and fade build share one
        // try, so a failed font load also leaves the default flashColors.
        super.initialize(attrs);
		
        padsY = padsX = 4;
        
        timerHandler = new TimerHandler();
        scaledNotes = layout0Size4;        
        try {
        	Typeface font = ObjectTunnel.loadTypeface(getContext(), 0);
        	textPaint.setTypeface(font);
        	flashColors = DeviceUtils.interpolateColors(colors[3], 0xFF474747, 10);
		} catch (Exception e) { }
    }
	
	
	/**
	 * vals, when not null, must hold at least five entries in settingValues order; their first
	 * five replace the current settings.
	 */
	public void bindMidi(ValueListener midiOut, int[] vals) {
		this.midiOut = midiOut;
		
		if (vals != null)
			System.arraycopy(vals, 0, settingValues, 0, 5 );
		
		try {
			invalidate();
		} catch (Exception e) { }
	}
}
