/*
 * Draws a skinnable push button that shows a title string, a bitmap icon or, for TransportButton
 * instances, a glyph chosen by the button mode, and it tracks pressed, state and blinking toggle
 * states. initialize reads the attributes that seed the title, colors, group and icons. onDraw
 * recomputes text sizes and the bitmap and background rectangles whenever lastWidth or lastHeight
 * is not positive; setTextSize and setRenderer force this by resetting both to -1. Touches arrive
 * through accept, which calls setState and notifyListeners. applyState and onMessage share the
 * handler: a state above 1 starts a self-rescheduling 0x0800 message that flips toggled and swaps
 * colors and icons until the state drops.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

public class ImageButton extends Button implements Skinnable {

	/**
	 * Glyph strings indexed by the mode that getColor(0x42) returns; onDraw uses them only for
	 * TransportButton instances in modes 0 to 8. The first five match the titles that setTitle
	 * substitutes for rewind, fast fwd, stop, play and record, in that order.
	 */
	String[] iconCodes = {"\uf04a", "\uf04e", "\uf04d", "\uf04b", "\uf111", "\uf021", "\uf04c", "\uf048", "\uf051"};

	/**
	 * Color that applyState uses for an active state when it gets no channel color. The default
	 * 0xffffffff equals -1 as an int, so by default applyState falls back to colors[9].
	 */
	int fillColor = 0xffffffff;
	/**
	 * Nominal size used while parsing attributes, to center the src bitmap and derive unitScale
	 * and the first text sizes, e.g. height 40 gives 19.6 single and 14.8 multi.
	 */
	int width = 60, height = 40;

	private float[] colorParams = new float[3];

	public ComponentRenderer renderer;

	/**
	 * When false, setImageBitmap and setImageResource leave an image that is already set in place.
	 */
	private boolean replaceImageAllowed = true;
	/**
	 * Records that setTitle installed typeface 0x03, so a later plain title switches textPaint
	 * back to typeface 0.
	 */
	private boolean iconFontActive;
	/**
	 * Sum of the truncated per-character widths of the title; used to center the text and to
	 * decide when to clip it.
	 */
	int textWidth;

	private Rect backgroundRect, backgroundRectInset; 	// area to draw background to
	private Rect bitmapRect, bitmapRectInset;			// area to draw icon bitmap to
	/**
	 * Reused width buffer, grown when a longer title arrives, since getTextWidths needs one slot
	 * per character.
	 */
	private float[] charWidths = new float[12];
	private float textSizeSingle, textSizeMulti;
	int bitmapHeight, bitmapWidth;
	private String title;

	/**
	 * Mode that is re-applied on release and when a blink turns off; for TransportButton it is
	 * also the glyph index.
	 */
	int buttonMode;

	/**
	 * Scales the bitmap into the last measured size while keeping its aspect ratio, then centers
	 * it. Example, 100x50 in 60x40 at density 1: the height cap 36 gives 72x36; 72 exceeds 56, so
	 * the width becomes 52 and the height 26.
	 */
	private void updateBitmapLayout() {
		if (image == null)
			return;
		
		try {
			bitmapWidth = image.getWidth();
			bitmapHeight = image.getHeight();
			// The height check uses a fixed 4 pixel margin, while the width check below scales its
			// margin by density.
			if (lastHeight > 0 && bitmapHeight > (lastHeight-4)) {
				float aspect = bitmapWidth / (float) bitmapHeight;
				bitmapHeight = lastHeight-4;
				bitmapWidth = (int)(bitmapHeight*aspect);
			}
			if (lastWidth > 0 && bitmapWidth > (lastWidth-4*density)) {
				float aspect = bitmapWidth / (float) bitmapHeight;
				bitmapWidth = (int) (lastWidth - 8*density);
				bitmapHeight = (int) (bitmapWidth/ aspect);					
			}
			bitmapRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
			// Centers within the background area, which is the view size minus 4*density; in the
			// example above, left = 28 - 26 = 2 and top = 18 - 13 = 5.
			bitmapRect.left = (int)((lastWidth-4*density))/2 - bitmapWidth/2;
			bitmapRect.right = bitmapRect.left + bitmapWidth;
			bitmapRect.top = (int)((lastHeight-4*density))/2 - bitmapHeight/2;
			// When the clip starts below the top, the bitmap moves down by half that offset so it
			// stays centered in the visible part.
			if (clipBounds != null && clipBounds.top > 0)
				bitmapRect.top += clipBounds.top/2;
			bitmapRect.bottom = bitmapRect.top + bitmapHeight;
			// With a title, the bitmap rises by half the text size so it does not overlap text
			// drawn near the vertical center.
			if (title != null && title.length() > 0) {
				bitmapRect.top -= textPaint.getTextSize()/2;
				bitmapRect.bottom -= textPaint.getTextSize()/2;
			}
			bitmapRectInset = new Rect(bitmapRect);
			// The inset copy is the pressed-state rectangle, 2 pixels smaller on each side.
			bitmapRectInset.inset(2, 2);

			refresh();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	public ImageButton(Context context) {
		super(context);
		initialize(null);
	}

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public ImageButton(Context context, int percentageWidth, int percentageHeight) {
		super(context);
		this.percentWidth = percentageWidth;
		this.percentHeight = percentageHeight;
		initialize(null);
	}

	@Override
	public void initialize(AttributeSet attrs) {
		super.initialize(attrs);

		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equalsIgnoreCase("title")
						|| attrs.getAttributeName(i).equalsIgnoreCase("text")) {
					try {
						title = attrs.getAttributeValue(i);
					}
					catch(Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("isVisible")) {
					try {
						visible = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					} catch(Exception e) {
						visible = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("enabled")) {
					try {
						enabled = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					} catch(Exception e) {
						enabled = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("lockable")) {
					try {
						lockable = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
						// A lockable button gets its message handler up front; applyState
						// otherwise creates one lazily when a blink starts.
						if (lockable)
							handler = new MultitouchComponent.MessageHandler();
					} catch(Exception e) {
						lockable = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("button_bg")) {
					try {
						// Parsed as hex through Long, so values with the top bit set, such as
						// ffaabbcc, wrap to a negative int where Integer.parseInt would throw.
						buttonColor = (int) Long.parseLong(attrs.getAttributeValue(i), 16);
					} catch (Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("group")) {
					try {
						group = Integer.parseInt(attrs.getAttributeValue(i), 10);
					} catch (Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("changeIcon")) {
					try {
						boolean change = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					}
					catch(Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("src")) {
					try {
						imageResId = attrs.getAttributeResourceValue(i, -1);
						if (imageResId != -1)
							image = BitmapFactory.decodeResource(getResources(), imageResId);
						bitmapWidth = image.getWidth();
						bitmapHeight = image.getHeight();
						// Centers the bitmap in the nominal width by height box; onDraw replaces
						// this layout once a real size is known.
						bitmapRect = new Rect((width-bitmapWidth)/2, (height-bitmapHeight)/2,
								(width-bitmapWidth)/2 + bitmapWidth, (height-bitmapHeight)/2 + bitmapHeight);
					}
					catch (Exception e) {e.printStackTrace();}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("icon_high")) {
					try {
						highIcon = BitmapFactory.decodeResource(getResources(), attrs.getAttributeResourceValue(i, -1));
					}
					catch (Exception e) {e.printStackTrace();}
				}
			}

			// A negative width restores 60x40 before unitScale is derived as width/60, e.g. width
			// 120 gives 2.
			if (width < 0) {
				width = 60;
				height = 40;
			}
			unitScale = (float)width/60;
		}
		try {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			// Typeface 0 is the face for plain text; setTitle and onDraw switch to 0x03 for
			// glyphs.
			Typeface tf = ObjectTunnel.getTypeface(getContext(), 0);
			textPaint.setTypeface(tf);
			textSizeSingle = height*0.49f;
			textSizeMulti = height*0.37f;
			if (title != null) {
				// A positive textSizeOverride wins; otherwise a one-character title uses the
				// larger single size.
				if (textSizeOverride <= 0)
					textPaint.setTextSize(title.length() > 1 ? textSizeMulti : textSizeSingle);
				else
					textPaint.setTextSize(textSizeOverride);
				
				if (charWidths == null || title.length() > charWidths.length)
					charWidths = new float[title.length()];
				
				textWidth = 0;
				textPaint.getTextWidths(title, charWidths);
				for (int i = 0; i < title.length(); ++i) {
					textWidth += (int)charWidths[i];
				}
				// setTitle repeats the sizing and adds word substitution, typeface switching and
				// clipping.
				setTitle(title);
			}
			if (group > 0)
				setGroup(group);
		}
		catch (Exception e) {e.printStackTrace(); }
	}

	@Override
	public Object getValue2(int requestCode) {
		// Request 0x45 returns the stored title, which may already be substituted or clipped; any
		// other code gives null.
		if (requestCode == 0x45)
			return title;
		else 
			return null;
	}

	@Override
	public void onStateUpdate(int value, int channel) {
		super.onStateUpdate(value, channel);
		this.applyState(state, -1);
	}

	@Override
	public void applyState(int value, int channel) {
		if (!enabled) {
			return;
		}
		state = value;
		lastState = value;

		if (value > 0) {
			if (channel == -1) {
				if (fillColor != -1)
					channel = fillColor;
				else
					channel = colors[9];
			}
			setButtonColor(channel);
			
			if (highIcon != null)
				setImageBitmap(highIcon);

			refresh();
		}
		else {
			setGroup(group);
			if (buttonMode > 0) {
				setButtonMode(buttonMode);
			}
			
			if (normalIcon != null)
				setImageBitmap(normalIcon);
		}
			
		// States 0 and 1 cancel any pending blink tick and clear the pressed look.
		if (value <= 1) {
			try { handler.removeMessages(0x0800); }
			catch (Exception e) {}
			try {
				pressed = false;
			} catch (Exception e) { return; }
		}
		
		try {
			// Only states above 1 blink. toggled starts true, so the first tick 750 ms later flips
			// to the plain look.
			toggleActive = value > 1;
			if (!toggleActive)
				return;
			toggled = true;
			if (handler == null)
				handler = new MultitouchComponent.MessageHandler();
			// A tick that is already queued keeps its timing, so repeated updates do not speed up
			// the blink.
			if (handler.hasMessages(0x0800))
				return;
			handler.sendMessageDelayed(Message.obtain(handler, 0x0800), 750);
		} catch (Exception e) {}
	}

	public int getFillColor() {
		return fillColor;
	}

	/** Icon for state 1 (high) or 0 (normal); -1 sets both. */
	public void setStateImage(int state, Bitmap image) {
		if (state != 1) normalIcon = image;
		if (state != 0) highIcon = image;
	}

	@Override
	public float[] getPreferredSize() {
		// Returns width, height and a fixed 0.8. Large screens get bigger sizes only at density 3
		// or more, e.g. a landscape screen 2560 wide gives 261x174 at density 3, but 120x80 at
		// density 2.
		boolean portrait = screenWidth < screenHeight;
		if ((portrait&&screenWidth >= 1400) 
				|| (!portrait&&screenWidth > 2400)) {
			if (density == 3)
				return new float[] {87*density, 58*density, 0.8f};
			else if (density > 3)
				return new float[] {77*density, 52*density, 0.8f};
		}
		return new float[] {60*density, 40*density, 0.8f};
	}

	@Override
	protected void onDraw(Canvas c) {
		if (!visible)
			return;

		resetSizeIfChanged(pendingWidth, pendingHeight);

		if (this.lastWidth <= 0 || this.lastHeight <= 0) {
			updateClipBounds(c);

			unitScale = (float)lastWidth/60;

			// Text sizes now follow the real height, e.g. 120 pixels gives 58.8 single and 44.4
			// multi.
			textSizeSingle = lastHeight*0.49f;
			textSizeMulti = lastHeight*0.37f;
			if (title != null) {
				if (textSizeOverride <= 0)
					textPaint.setTextSize(title.length() > 1 ? textSizeMulti : textSizeSingle);
				else
					textPaint.setTextSize(textSizeOverride);
				float[] widths = new float[title.length()];

				textWidth = 0;
				textPaint.getTextWidths(title, widths);
				for (int i = 0; i < title.length(); ++i)
					textWidth += (int) widths[i];
				setTitle(title);
			}

			getLocationOnScreen(screenOffset);

			if (image != null) {
				updateBitmapLayout();
				bitmapRectInset = new Rect(bitmapRect);
				bitmapRectInset.inset(2, 2);
			}

			// The background leaves a 4*density strip at the right and bottom for the shadow; the
			// inset version is the pressed look.
			backgroundRect = new Rect(0, 0, (int) (lastWidth-4*density), (int) (lastHeight-4*density));
			backgroundRectInset = new Rect(2, 2, (int) (lastWidth-6*density), (int) (lastHeight-6*density));

			// Re-clips a title wider than the view now that the width is known.
			if (textWidth > lastWidth && title != null)
				setTitle(title);
			
			if (renderer != null)
				renderer.setGeometry(lastWidth, lastHeight, density);
		}
		
		if (renderer != null) {
			renderer.draw(c);
			drawEditFrame(c);
			return;
		}

		c.save();
		try {
			fillPaint.setShader(null);

			// drop shadow, alpha increasing towards the button
			int shadowRange = (int) (4*Math.min(3, density));
			Rect r = new Rect();
			int diff = 255/shadowRange;
			int grey = 0;
			// Draws from the widest rectangle to the narrowest, raising the alpha by 255/steps
			// each time, so the stacked layers darken toward the button. Example: 8 steps use
			// alpha 0, 31, 62 up to 217.
			for (int i = shadowRange; i > 0; --i) {
				r.set(pressed ? backgroundRectInset : backgroundRect);
				// Left and top are pinned to density, so the shadow shows only past the right and
				// bottom edges.
				r.left = (int)density;
				r.top = (int)density;
				r.right += i;
				r.bottom +=i;
				fillPaint.setColor((grey<<24)|0x080808);
				c.drawRect(r, fillPaint);
				grey += diff;
			}

			// -1 means no button color, so colors[8] is used; otherwise the alpha is forced
			// opaque, because colors such as 0xa0a0a0 from setGroup carry no alpha byte.
			if (buttonColor != -1)
				fillPaint.setColor(0xff000000 | buttonColor);
			else
				fillPaint.setColor(colors[8]);

			c.drawRect(pressed ? backgroundRectInset : backgroundRect, fillPaint);

			if (this.title != null && this.title.trim().length() > 0) {
				if (image != null) {
					c.drawBitmap(image, null, bitmapRect, null);
				}
				
				textPaint.setColor(colors[0]);
				
				// Pressed text shrinks by 2 and grows back after drawing, so the paint keeps its
				// size.
				if (pressed)
					textPaint.setTextSize(textPaint.getTextSize()-2);
				
				// The baseline sits at the vertical center plus a third of the text size.
				float textY = (lastHeight - 4)/2 + textPaint.getTextSize()/3;
				
				if (clipBounds != null && clipBounds.top > 0)
					textY += clipBounds.top/2;
				
				// The first pass draws a copy offset by one pixel in colors[0]. The colors[6] pass
				// on top runs only when enabled and in state 0, so an active button shows only the
				// offset copy.
				c.drawText(this.title, (lastWidth - 4)/2 - textWidth/2+1, textY+1, textPaint);

				textPaint.setColor(colors[6]);
				
				if (enabled && lastState == 0)
					c.drawText(this.title, (lastWidth - 4)/2 - textWidth/2, textY, textPaint);
			
				if (pressed)
					textPaint.setTextSize(textPaint.getTextSize()+2);
			}
			else if (image != null) {
				c.drawBitmap(image, null, pressed ? bitmapRectInset : bitmapRect, null);
			}
			else if (this instanceof TransportButton) {
				// Transport buttons use buttonMode: 0 to 8 index iconCodes in typeface 0x03, and
				// 9, 10 and 11 draw a short text label.
				int button = getColor(0x42);
				String symbol = null;

				if (button >= 0 && button < iconCodes.length) {
					textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0x03));
					textPaint.setColor(lastState > 0 ? colors[8] : colors[6]);
					textPaint.setTextSize(lastHeight/3);
					// Compact mode places the glyph one density unit further left and lower.
					c.drawText(iconCodes[button], (lastWidth/2) - (!compact ? 7 : 8)*density, lastHeight*(compact ? 0.60f : 0.55f), textPaint);
				}
				else {
					if (button == 0x09) symbol = "CUE"; 
					if (button == 0x0A) symbol = "CUP";
					if (button == 0x0B) symbol = "SYNC";
					if (symbol != null) {
						textPaint.setTextSize(lastHeight/3);
						textPaint.setColor(colors[6]);
						float textY = (lastHeight - 4)/2 + textPaint.getTextSize()/3;
						textWidth = 0;
						textPaint.getTextWidths(symbol, charWidths);
						for (int i = 0; i < symbol.length(); ++i)
							textWidth += (int) charWidths[i];

						c.drawText(symbol, (lastWidth - 4)/2 - textWidth/2+1, textY+1, textPaint);
					}
				}
			}

			// A translucent grey covers the background, then fillPaint is reset to opaque black.
			if (!enabled) {
				fillPaint.setColor(0x66383838);
				c.drawRect(backgroundRect, fillPaint);
				fillPaint.setColor(0xff000000);
			}
		}
		catch (Exception e) {e.printStackTrace();}

		drawEditFrame(c);

		c.restore();
	}

	@Override
	public int getColor(int requestCode) {
		if (requestCode == 0x42)
			return buttonMode;
		else if (requestCode == 0x40) 
			return state;
		else if (requestCode == 0x41) 
			return lastState;
		else if (requestCode == 0x44 ) {
			// Flag bits: 0x01 lockable, 0x02 highlighted, 0x04 pressed, 0x10 in state 2 with the
			// blink phase on; e.g. a lockable pressed button returns 0x05.
			int retQuery = 0;

			if (this.lockable) 
				retQuery |= 0x01;
			if (this.highlighted) 
				retQuery |= 0x02;
			if (this.pressed) 
				retQuery |= 0x04;
			if (!(lastState!= 2 || !toggled))
				retQuery |= 0x10;

			return retQuery;		
		} 
		else if (requestCode == 0x00) {
			return enabled ? 1 : 0;
		}
		else if (requestCode == 0x01)
			return imageResId;
		else if (requestCode == 0x600)
			return this.getCustomColor(0);
		else if (requestCode == 0x800)
			return this.getCustomColor(0x02);
		else if (requestCode == 0x700)
			return this.getCustomColor(0x01);


		return -1;
	}

	// M E S S A G E   H A N D L I N G

	@Override
	protected void onMessage(Message msg) {
		try {
			if (msg.what <= 1) {
				if (msg.what == getState())
					return;
				this.setState(msg.what);
				notifyListeners(msg.what);
			}
			else if (msg.what == 0x0800) {
				if (!toggleActive) {
					toggled = false;
					setGroup(group);
					return;
				}
				toggled = !toggled;
				if (toggled) {
					// A pressed color with no RGB bits falls back to colors[3]; the test masks off
					// alpha, so 0xff000000 also falls back.
					buttonColor = (pressedColor&0xffffff)==0 ? colors[3] : pressedColor;
					if (highIcon != null)
						setImageBitmap(highIcon);
				}
				else {
					// The normal icon is restored only when a high icon exists, since only then
					// was the icon swapped.
					if (highIcon != null && normalIcon != null)
						setImageBitmap(normalIcon);
					setGroup(group);
					if (buttonMode > 0) {
						setButtonMode(buttonMode);
					}
				}
				refresh();
				Message m = Message.obtain();
				m.what = 0x0800;
				// Later ticks come every 500 ms, after the first 750 ms delay set by applyState.
				handler.sendMessageDelayed(m, 500);
			}
		}
		catch (Exception e) {}
	}

	@Override
	public void setButtonMode(int buttonMode) {
		this.buttonMode = buttonMode;
		refresh();
	}

	@Override
	public void setGroup(int group) {
		this.group = group;
		if (group < 0) {
			refresh();
			return;
		}
		switch (group&0xf) {
		case 2:
			buttonColor = 0xa0a0a0;
			break;
		case 0:
			buttonColor = 0xffffffff;
			break;
		case 1:
			buttonColor = 0x737373;
			break;
		}

		refresh();
	}

	@Override
	public void setTextSize(float textSize) {
		// Truncates the size to whole pixels and forces the next onDraw to relayout and remeasure.
		try {
			this.textSizeOverride = (int) textSize;
		} catch (Exception e) {}
		this.lastHeight = -1;
		this.lastWidth = -1;
	}

	@Override
	public void setButtonColor(int color) {
		float level = colorParams[2];

		buttonColor = color;
		pressedColor = color;
	}

	@Override
	public void setBackgroundColor(int color) {
		setButtonColor(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The text color follows the enabled flag: colors[6], or colors[1] when disabled.
		super.setEnabled(enabled);
		try {
			textPaint.setColor(enabled ? colors[6] : colors[1]);
		} catch (Exception e) {}
		ImageButton.this.invalidate();
	}

	@Override
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	@Override
	public void setImageBitmap(Bitmap newIcon) {
		if (image != null && !replaceImageAllowed)
			return;

		image = newIcon;

		updateBitmapLayout();
	}

	@Override
	public void setImageResource(int newIcon) {
		try {
			// The id is stored even while disabled, but the image changes only while enabled.
			imageResId = newIcon;

			if (!enabled)
				return;

			if (image != null && !replaceImageAllowed)
				return;

			// -1 clears the image, -2 uses the shared placeholder, and any other id is decoded
			// from resources.
			if (imageResId == -1)
				image = null;
			else if (imageResId == -2)
				image = ObjectTunnel.placeholderIcon;
			else
				image = BitmapFactory.decodeResource(getResources(), newIcon);

			updateBitmapLayout();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void setParentID(int id) {
		// The parent id is stored in channel.
		this.channel = id;
	}

	@Override
	public void setTitle(String title) {
		if (title == null || title.length() == 0) {
			this.title = null;
			return;
		}

		if (title.equalsIgnoreCase("rewind"))
			title = "\uf04a";
		else if (title.equalsIgnoreCase("fast fwd"))
			title = "\uf04e";
		else if (title.equalsIgnoreCase("stop"))
			title = "\uf04d";
		else if (title.equalsIgnoreCase("play"))
			title = "\uf04b";
		else if (title.equalsIgnoreCase("record"))
			title = "\uf111";	
		
		if (textSizeOverride > 0)
			textPaint.setTextSize(textSizeOverride);
		else
			textPaint.setTextSize(title.length() > 1 ? textSizeMulti : textSizeSingle);
		
		if (charWidths == null || title.length() > charWidths.length)
			charWidths = new float[title.length()];

		// Single characters skip token replacement and clipping.
		if (title.length() == 1) {
			try {
				// The first encoded byte equal to 239 selects typeface 0x03.
				int charCode = title.getBytes()[0] & 0xff;
				if (charCode == 239) {
					textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0x03));
					iconFontActive = true;
				}
				else if (iconFontActive)
					textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0));
			}
			catch (Exception e) { e.printStackTrace(); }

			this.title = title;
			textWidth = 0;
			textPaint.getTextWidths(this.title, charWidths);
			for (int i = 0; i < this.title.length(); ++i)
				textWidth += (int) charWidths[i];

			refresh();
			return;
		}

		// Titles containing L_, _R, _U or D_ go through DeviceUtils.replaceArrowTokens before
		// measuring.
		if (title.indexOf("L_") !=-1 || title.indexOf("_R") != -1
				|| title.indexOf("_U") != -1 || title.indexOf("D_") != -1) {
			title = DeviceUtils.replaceArrowTokens(title);
        } 

		try {
			if (title.length() > 0 && (title.getBytes()[0] & 0xff) == 239) {
				textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0x03));
				// The title made of iconCodes[3] and iconCodes[6] joined by a space gets 0.29 of
				// the height instead of 0.40, e.g. 11.6 versus 16 for 40 pixels.
				if (!title.equals("\uf04b \uf04c"))
					textPaint.setTextSize(lastHeight*0.40f);
				else 
					textPaint.setTextSize(lastHeight*0.29f);
				
				iconFontActive = true;
			}
			else if (iconFontActive)
				textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0));
		}
		catch (Exception e) { e.printStackTrace(); }
		 
		this.title = title;

		try {
			textWidth = 0;
			textPaint.getTextWidths(this.title, charWidths);
			for (int i = 0; i < this.title.length(); ++i)
				textWidth += (int) charWidths[i];

			// clip the title until it fits the button width
			if (lastWidth > 0 && textWidth > Math.max(lastWidth, this.getWidth())-4) {
				for (int i = this.title.length()-1; i > 0; --i) {
					textWidth -= charWidths[i];
					if (textWidth < Math.max(lastWidth, this.getWidth())-4) {
						setTitle(title.substring(0, i));
						return;
					}
				}
			}
		}
		catch (Exception e) {}
		refresh();
	}

	@Override
	public boolean accept(MotionEvent e, int parentID) {
		int action = (e.getAction()&MotionEvent.ACTION_MASK);

		if (enabled && this.visible) {
			if (action == MotionEvent.ACTION_MOVE)
				return true;

			else if (TouchUtils.isPointerDown(e, parentID) || touched) {
				touched = TouchUtils.isPointerDown(e, parentID);
				if (touched)
					touchPoint.set((int)e.getX(), (int)e.getY());

				setState(touched ? 1 : 0);
				notifyListeners(touched ? 1 : 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void setRenderer(ComponentRenderer componentRenderer) {
		// Forces a relayout, so onDraw hands the geometry to the new renderer before it draws.
		this.renderer = componentRenderer;
		this.lastHeight = -1;
		this.lastWidth = -1;
	}
}
