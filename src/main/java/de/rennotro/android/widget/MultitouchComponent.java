/*
 * Base view for multitouch controls, which subclasses specialise by overriding the default getters
 * and hooks. initialize must run first: it measures the screen, derives scales and the compact
 * flag, creates the paints and reads baseNote, percentWidth and percentHeight from XML attributes.
 * Touch pointers are tracked in singlePointerId or the pointerIds slots, depending on
 * getMaxPointers. Delayed work goes through postMessage, which marks each message code as a bit in
 * pendingMessages and delivers it through MessageHandler to onMessage. Edit mode drives the frame
 * colour and the drag-and-drop insert indicators, and the insert indicators walk up to the
 * enclosing MultitouchContainer.
 */
package de.rennotro.android.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.rennotro.android.widget.music.DrumPad;
import de.rennotro.android.widget.music.Label;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * General Multitouch enabled View.<br>
 * Reads size and note attributes when instantiated from XML.<br> 
 * Type specific implementation required for actual layout.<br>
 * Defines edit modes.<br>
 * Allows reporting of changes to listeners.
 */
public class MultitouchComponent extends View implements TouchFilter{
	public int screenWidth;
	public int screenHeight;
	public boolean compact;			// is mobile layout
	public int maxDimension;		// largest side of screen
	public int lastWidth = -1;
	public int lastHeight = -1;
	public boolean flagOne = true;	// for custom use, see setFlag()

	public int dropZoneX;
	public int dropZoneY;

	public Paint fillPaint;
	public Paint textPaint;
	public Paint strokePaint;
	public int strokeWidth = 1;
	public int strokeColor = 0xFF3C3C3C;
	public Paint linePaint;

	public boolean editHighlight;
	protected byte streamFlags;

	public long uiThreadId;
	public Point touchPoint = new Point();
	public long createdTime = System.currentTimeMillis();
	public long lastTime = createdTime;
	public float unusedFloat;
	public int unusedCount;
	public int channel;
	public int baseNote;
	public int controlIndex;
	public int unusedIndex;
	public float percentWidth;
	public float percentHeight;
	public Rect clipBounds;
	/**
	 * Bitmask of posted message codes; postMessage sets a code's bit and clearMessages clears it.
	 */
	public int pendingMessages;
	public int unusedState;

	/**
	 * Pointer id held when getMaxPointers is 1; -1 means the control is free.
	 */
	public int singlePointerId = -1;
	/**
	 * A negative value makes getModeFlags fall back to getDefaultModeFlags.
	 */
	public int modeFlags = -1;
	/**
	 * -1 means not editing; getEditColor maps the modes 0 to 6 to frame colours.
	 */
	public int editMode = -1;
	public int parentEditMode = -1;

	public int[] colors = new int[16];
	public int activeColor;
	public int[] defaultColors = new int[]{-10921639, -12105913, -3698944, -9010269, -5000269, -5881826, -13948117};
	public int[] customColors;
	public float viewScale = 1f;
	public float scaleFactor = 1f;
	public float baseScale = 1f;
	public float density = 1f;
	public float unitScale = 1f;	// size scale of the long side, set by subclasses from the screen size
	public long pad;			// value at touch-down, compared on release
	public boolean longClickEnabled;
	public int drawStyle;
	public float lastValue = -1f;
	public Rect visibleRect;
	/**
	 * Screen position of this view, refreshed in updateClipBounds; isTouchInside shifts its bounds
	 * by it.
	 */
	public int screenOffset[] = new int[]{-1, -1};
	public int decorOffset[] = new int[]{-1, -1};
	public boolean initialized;
	public boolean enabled = true;
	public boolean adjustable;

	/**
	 * Slots for multi-pointer controls, where a negative id marks a free slot; they are read only
	 * when getMaxPointers is above 1 and must hold at least that many entries.
	 */
	public int[] pointerIds;
	public Point[] touchPoints;

	private Element node;
	public SizeMeasurer tag;
	/**
	 * 0 draws nothing, 1 a line down the left edge, 2 a line along the top edge.
	 */
	private int insertIndicator;
	private boolean insertBeforeParent;
	public Vector<PositionListener> streamListeners;
	public Vector<SkinComponent> changeListeners = new Vector<SkinComponent>();
	public MessageHandler handler;
	public int orientation;
	private boolean inGroup;
	private boolean parentScrollChecked;
	public int scrollState;
	
	
	/**
	 * Exceptions thrown by onMessage are caught and dropped here, so a failing subclass message
	 * does not leave the handler.
	 */
	public class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			try{
				onMessage(msg);
			}catch (Exception ex){};
		}
	}

	public MultitouchComponent(Context context) {
		super(context);
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	public void initDefaults(){
		initialize(null);
	}

	/**
	 * Runs only once per instance; the thread recorded here is what refresh treats as the UI
	 * thread.
	 */
	public void initialize(AttributeSet attrs) {
		if (initialized) return;
		uiThreadId = Thread.currentThread().getId();
		clipBounds = new Rect();
		
		Display display = ((WindowManager)(getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		try{
			// in immersive mode the real display size includes the system bars
			if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt((PreferenceManager.getDefaultSharedPreferences(getContext())).getString("immersive", "0")) > 0) {
				Point size = new Point();
				display.getRealSize(size);
				screenWidth = Math.max(screenWidth, size.x);
				screenHeight = Math.max(screenHeight, size.y);
			}
		}catch (Exception e){}

		maxDimension = Math.max(screenWidth, screenHeight);
		orientation = screenWidth > screenHeight ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
		// Scale relative to a 320-pixel long side, for example 1280 by 720 gives 4.0.
		baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth)/320f;
		scaleFactor = baseScale;

		if (screenHeight > 600)
			strokeWidth = 2;

		density = getContext().getResources().getDisplayMetrics().density;
		int type = DeviceUtils.classifyDevice(screenWidth, screenHeight, density);
		// Compact only when the classification is positive and bit 0x20 is clear.
		compact = type > 0 && (type & 0x20) == 0;

		fillPaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);

		if (attrs != null){
			// Names are matched case-insensitively; a value that fails to parse leaves that field
			// at 0.
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equalsIgnoreCase("baseNote"))
					try{baseNote = Integer.valueOf(attrs.getAttributeValue(i));}catch (Exception e){}
				else if (attrs.getAttributeName(i).equalsIgnoreCase("percentWidth"))
					try{
						percentWidth = DeviceUtils.parseFloatFlexible(attrs.getAttributeValue(i));
						
					}catch (Exception e){}
				else if (attrs.getAttributeName(i).equalsIgnoreCase("percentHeight"))
					try{
						percentHeight = DeviceUtils.parseFloatFlexible(attrs.getAttributeValue(i));
						
					}catch (Exception e){}
			}	
		}

		initialized = true;
		// The shared palette replaces the local colors array once initialisation is done.
		colors = ObjectTunnel.getColors();
	}

	protected void ensurePaints(){
		if (fillPaint == null)
			fillPaint = new Paint();
		if (strokePaint == null){
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
		}
		if (textPaint == null){
			textPaint = new Paint();
		}
	}

	public void setStreamListener(PositionListener listener) {
		if (streamListeners == null)
			streamListeners = new Vector<PositionListener>();

		// Empties the list first, so the new listener becomes the only stream listener.
		try { while(streamListeners.size() > 0) streamListeners.remove(0); } catch (Exception e) {}
		streamListeners.add(listener);
	}

	public void setChangeListener(SkinComponent listener) {
		try { while(changeListeners.size() > 0) changeListeners.remove(0); } catch (Exception e) {}
		changeListeners.add(listener);
	}

	public void addChangeListener(SkinComponent listener){
		if (!changeListeners.contains(listener))
			changeListeners.add(listener);
	}

	public void setRenderer(ComponentRenderer renderer){}

	/**
	 * Streams are reported only for these four control types and for ids from 0 up to
	 * getNumStreams minus one.
	 */
	public boolean isStreamSupported(int id){ return id >= 0 && id < getNumStreams() && (this instanceof Button || this instanceof Label || this instanceof DrumPad || this instanceof NavCross);}

	/**
	 * Single-pointer controls report slot 0 when free and -1 when taken; others report the first
	 * slot with a negative id, or -1 when all are taken.
	 */
	public int getFreePointerSlot(){
		if (getMaxPointers() == 1)
			return singlePointerId < 0 ? 0 : -1;
		
		for (int i = 0; i < getMaxPointers(); i++) {
			if (pointerIds[i] < 0) return i;
		}

		return -1;
	}

	public boolean hasPointer(int id){
		if (getMaxPointers() == 1)
			return id == singlePointerId;
		for (int i = 0; i < getMaxPointers(); i++) {
			if (id == pointerIds[i]) return true;
		}

		return false;
	}

	@Override
	public boolean accept(MotionEvent event, int pointerIndex){ return false;}

	/**
	 * Bounds are strict and shifted by screenOffset, so event coordinates must be in the same
	 * screen space as updateClipBounds recorded.
	 */
	public boolean isTouchInside(MotionEvent event, int pointerIndex){
		return (event.getX(pointerIndex) > screenOffset[0] && event.getY(pointerIndex) > screenOffset[1] &&
				event.getX(pointerIndex) < getWidth() + screenOffset[0] && event.getY(pointerIndex) < getHeight() + screenOffset[1]);
	}

	/**
	 * Only the low eight bits of which are checked; each set bit is a message code that is removed
	 * from the queue and from pendingMessages.
	 */
	protected void clearMessages(int which){
		if (handler != null && pendingMessages != 0){
			for (int i = 0; i < 8; i++) {
				if ((which &  (1 << i)) != 0) {
					handler.removeMessages(1 << i);
					pendingMessages &= ~(1 << i);
				}
			}
		}
	}

	protected void scheduleMessage(final int message, int delay){
		postMessage(message, null, 0, delay);
	}

	/**
	 * The message code is also its bit in pendingMessages, so re-posting a pending code first
	 * removes the queued copy and leaves at most one per code; a key adds a one-integer Bundle.
	 */
	protected void postMessage(final int message, final String bundleKey, final int bundledValue, int delay){
		if (handler == null)
			handler = new MessageHandler();
		if ((pendingMessages & message) != 0) handler.removeMessages(message);
		
		Message msg = Message.obtain();
		msg.what = message;
		pendingMessages |= message;
		if (bundleKey != null){
			Bundle b = new Bundle();
			b.putInt(bundleKey, bundledValue);
			msg.setData(b);
		}
		if (delay > 0)
			handler.sendMessageDelayed(msg, delay);
		else
			handler.sendMessage(msg);
	}

	public void drawEditFrame(Canvas canvas){
		// Nothing is drawn unless the control is in an edit mode or shows an insert indicator.
		if (editMode == -1 && insertIndicator <= 0) return;
		try{
			if (strokePaint == null){
				strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
			}
			float sw = strokePaint.getStrokeWidth();

			// The frame is drawn three density-independent pixels thick.
			strokePaint.setStrokeWidth(density*3f);
			strokePaint.setColor(getEditColor());

			// Edit mode takes precedence: the frame uses getEditRect when a subclass supplies one,
			// otherwise the last known size inset by 2 pixels.
			if (editMode > -1){
				Rect cr = getEditRect();
				if (cr == null)
					canvas.drawRect(2, 2, lastWidth-2, lastHeight-2, strokePaint);
				else
					canvas.drawRect(cr, strokePaint);
				return;
			}else if (insertIndicator > 0){
				strokePaint.setColor(0xFF00cc00);
				if (insertIndicator == 1)
					canvas.drawLine(2, 2, 2, lastHeight-2, strokePaint);
				else
					canvas.drawLine(2, 2, lastWidth-2, 2, strokePaint);
			}	

			strokePaint.setStrokeWidth(sw);

		}catch (Exception e){
			e.printStackTrace();
		}	
	}

	/**
	 * Records the drawable size from the canvas clip; below API 16 it is raised to at least the
	 * measured size. Drop zones are 10% of each side, for example 250 pixels wide gives 25.
	 */
	public void updateClipBounds(Canvas canvas){
		getLocationOnScreen(screenOffset);
		if (clipBounds==null)
			clipBounds = new Rect();

		canvas.getClipBounds(clipBounds);
		lastWidth = clipBounds.right;
		lastHeight = clipBounds.bottom;
		if (Build.VERSION.SDK_INT < 16){
			if (lastWidth < getMeasuredWidth())
				lastWidth = getMeasuredWidth();
			if (lastHeight < getMeasuredHeight())
				lastHeight = getMeasuredHeight();
		}
		dropZoneX = (int)(lastWidth*0.1f);
		dropZoneY = (int)(lastHeight*0.1f);
	}

	public void setColors(int[] colors){this.colors = colors;}

	/**
	 * Modes 0, 1 and 5 take palette colours, mode 4 blinks with editHighlight, and any other value
	 * gives translucent white.
	 */
	public int getEditColor(){
		if (editMode < 0) return 0x44FFFFFF;
		if (editMode == 1) return colors[3];
		if (editMode == 0) return colors[4];
		if (editMode == 2) return 0x33eeeeee;
		if (editMode == 3) return 0xAAFF0909;
		if (editMode == 4) return editHighlight ? 0x6600FF00 : 0;
		if (editMode == 5) return colors[3];
		if (editMode == 6) return 0xFF009900;
		
		return 0x44FFFFFF;
	}

	public void setCustomColors(int[] colors){
		customColors = colors;
		// A non-zero first custom colour becomes the background, unless the subclass enables
		// dragging.
		if (customColors[0] != 0 && !isDragEnabled())
			setBackgroundColor(customColors[0]);
	}
	
	protected boolean isDragEnabled(){ return false;}
	
	public void refresh(){ 
		// invalidate is only called on the thread recorded by initialize; any other thread goes
		// through postInvalidate.
		if (Thread.currentThread().getId() == uiThreadId)
			invalidate();
		else
			postInvalidate();
	}
	
	public float getDefaultValue(){ return getFloatValueAt(0);}

	/**
	 * sets color at specified position
	 */
	public void setColorAt(int pos, int color){
		try{
			colors[pos] = color;
			invalidate();
		}catch (Exception e){}
	}

	public void setTypeface(Typeface tf){
		if (textPaint == null){
			textPaint =new Paint();
			textPaint.setAntiAlias(true);
		}
		try{ textPaint.setTypeface(tf);}catch (Exception e){}
	}

	/**
	 * Adds character widths one by one and truncates after each addition, so widths 3.6 and 3.6
	 * give 3 and then 6.
	 */
	protected int getTextWidth(String text){
		float[] widths = new float[text.length()];
		textPaint.getTextWidths(text, widths);
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width = (int)(width + widths[i]);
		}
		return width;
	}

	public int[] getDisplayOffset(){
		// Falls back to 0,0 when the context is not an Activity or the decor view is hidden; on
		// success it returns the decorOffset field itself.
		try{
			View decorView = ((Activity)getContext()).getWindow().getDecorView();
			if (decorView != null && decorView.getVisibility() == View.VISIBLE){
				decorView.getLocationOnScreen(decorOffset);
				return decorOffset;
			}
		}catch (Exception e){e.printStackTrace();}
		return new int[]{0, 0};
	}

	public Element getNode(){ return node;}
	public void setNode(Element node, boolean isDefault){ this.node = node; }
	public int getCharacter(){ return -1;}
	public int getValue(){return 0;}
	public void setValue(int value){}
	public int getMaximum(){ return 127;}
	public void setMaximum(int maximum){}
	public float getFloatValueAt(int idx){ return 0f;}
	/**
	 * Scales a 0 to 1 fraction to the maximum, for example 0.5 with 127 gives 63.
	 */
	public void setFloatValue(float val){ setValue((int)(val*getMaximum()));}
	public int getMaxPointers(){ return 1;}
	public int getNumStreams() {return 1;}
	public String[] getStreamNames() { return null;}
	public byte setStreamBit(int which, boolean val){
		if (which < 0 || which > getNumStreams()) return streamFlags;
		// A true value clears the stream's bit and a false value sets it, for example which 1 and
		// false turn 0 into 2.
		streamFlags = val ? (byte)(~(1 << which) & streamFlags) : (byte)(1 << which | streamFlags);
		return streamFlags;
	}
	/**
	 * Only index 0, or a negative index, is applied by default.
	 */
	public void applyFloatValue(int idx, float val){ if (idx <= 0) setFloatValue(val);}
	public int getDefaultModeFlags() {return 0;}
	public int getModeFlags() {return modeFlags < 0 ? getDefaultModeFlags() : modeFlags;}

	public int getChannel() { return channel;}
	public int getControlIndex() { return controlIndex;}
	public void setChannel(int channel) { this.channel = channel ;}
	public void setControlIndex(int controlId) {this.controlIndex = controlId;}
	/**
	 * Mode 3 schedules message 2049 after 500 ms, and mode 4 turns the highlight on and schedules
	 * 2050 after 1000 ms; other modes cancel both. These codes are not recorded in
	 * pendingMessages.
	 */
	public void setEditMode(int mode){
		editMode = mode;
		if (editMode == 3){
			if (handler == null)
				handler = new MessageHandler();
			Message msg = Message.obtain();
			msg.what = 2049;
			editHighlight = false;
			handler.sendMessageDelayed(msg, 500);
		}else if (editMode == 4){
			if (handler == null)
				handler = new MessageHandler();
			Message msg = Message.obtain();
			msg.what = 2050;
			editHighlight = true;
			handler.sendMessageDelayed(msg, 1000);
		}else {
			editHighlight = false;
			if (handler != null){
				handler.removeMessages(2049);
				handler.removeMessages(2050);
			}
		}

		refresh();
	}

	public void setEditable(int mode){ setEditMode(mode);}

	public int getEditMode(){ return editMode;}
	public void setParentEditMode(int mode){
		parentEditMode = mode;
	}
	public int getParentEditMode(){ return parentEditMode;}
	public boolean getInsertBeforeParent(){
		return insertBeforeParent;
	}
	public Rect getEditRect(){ return null;}

	public void setModeFlags(int flags){
		modeFlags = flags;
	}
	public Element getGroupNode(){
		Node parent = getNode().getParentNode();
		return (Element)parent;
	}

	/**
	 * Acts only after setInsertPoint(true) has found a group parent. In a horizontal parent, a
	 * point in the top quarter means insert before the parent group, for example y below 50 for a
	 * height of 200; otherwise the left quarter of the width decides.
	 */
	public void updateInsertPoint(MultitouchComponent drag, float x, float y){
		if (!inGroup) return;

		if (getParentOrientation() == 1){
			insertBeforeParent = (y < getHeight()/4);
			insertIndicator = insertBeforeParent ? 0 : 1;
			((MultitouchContainer)getParentGroup(true)).setInsertPoint(insertBeforeParent ? 2 : 0);
		}else{
			insertBeforeParent = x < getWidth()/4;
			insertIndicator = insertBeforeParent ? 0 : 2;
			((MultitouchContainer)getParentGroup(true)).setInsertPoint(insertBeforeParent ? 1 : 0);
		}
		try{
			// No indicator is drawn when the dragged node is already the previous sibling, since
			// dropping there changes nothing.
			if (insertIndicator > 0 && drag.getNode().equals(getNode().getPreviousSibling()))
				insertIndicator = 0;
		}catch (Exception e){}

		postInvalidate();
	}


	public void startDragging(float x, float y, ViewGroup topLevelContainer){
		try{
			Point touchoffset = new Point(touchPoint.x-screenOffset[0], touchPoint.y-screenOffset[1]);
			// The clip text is the control index, negated when dragging through a top-level
			// container, and the touch offset is then measured from that container.
			String tag = String.valueOf(getControlIndex());
			if (topLevelContainer != null){
				tag = String.valueOf(-getControlIndex());
				topLevelContainer.getLocationOnScreen(screenOffset);
				touchoffset = new Point(touchPoint.x-screenOffset[0], touchPoint.y-screenOffset[1]);
			}
			setEditMode(6);
			ClipData.Item item = new ClipData.Item(tag);
			String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
			ClipData data = new ClipData(tag, mimeTypes, item);
			// The container lookup overwrote screenOffset, so it is reset to this view's own
			// position.
			this.getLocationOnScreen(screenOffset);
			DragShadow shadow = new DragShadow(topLevelContainer == null ? this : topLevelContainer, touchoffset);
			startDrag(data, shadow, null, 0);
		}catch (Exception e){e.printStackTrace();}
	}

	public void onDrag(float x, float y){}

	/**
	 * Climbs the parents recursively; a null or non-ViewGroup parent ends the search with null
	 * through the caught exception.
	 */
	public MultitouchContainer findContainer(ViewGroup viewGroup){
		try{
			ViewGroup parent = ((ViewGroup)viewGroup.getParent());
			return (parent instanceof MultitouchContainer) ? (MultitouchContainer)parent : findContainer(parent);
		}catch (Exception e){}
		return null;
	}

	public ViewGroup getParentGroup(boolean searchLayout){
		try{
			ViewGroup parent = (ViewGroup)getParent();
			return (searchLayout && !(parent instanceof MultitouchContainer)) ? findContainer(parent) : parent;
		}catch (Exception e){e.printStackTrace();}

		return null;
	}

	private int getParentOrientation(){
		try{
			// The LinearLayout orientation plus one: 1 for horizontal, 2 for vertical, and -1 when
			// there is no such parent.
			return ((LinearLayout)getParentGroup(true)).getOrientation()+1;
		}catch (Exception e){}
		return -1;
	}

	/**
	 * Turning the indicator off also clears the container's insert point; turning it on takes the
	 * indicator from the parent's orientation and refreshes the group check that updateInsertPoint
	 * needs.
	 */
	public void setInsertPoint(boolean on){
		if (!on){
			insertIndicator = 0;
			((MultitouchContainer)getParentGroup(true)).setInsertPoint(0);
		}else{
			insertIndicator = getParentOrientation();
			inGroup = isInGroup();
		}
		postInvalidate();
	}

	private boolean isInGroup(){
		Node parent = getNode().getParentNode();
		String val =((Element)parent).getAttribute("type");
		// A group parent is an XML element whose type attribute equals "group", ignoring case.
		return (val != null && val.equalsIgnoreCase("group"));
	}

	@Override
	public void setEnabled(boolean val){
		super.setEnabled(val);
		enabled = val;
		refresh();
	}
	
	public void setOrientation(int orientation){}
	
	/**
	 * custom use flags
	 */
	public void setFlag(int index, boolean val){
		if (index == 1)
			flagOne = val;
	}

	public int getScrollState(){
		// The result is cached after the first call.
		if (parentScrollChecked) return scrollState;

		try{
			View view = this;
			ViewParent parent = getParent();
			while(parent != null){
				// Only the nearest scroll view counts, and it is compared with its direct child: 1
				// when the child fits along the scroll axis and 2 when it is larger, for example
				// 800 wide inside 600 gives 2. Without a scroll ancestor the state is 0.
				if (parent instanceof HorizontalScrollView || parent instanceof ScrollView){
					if (parent instanceof HorizontalScrollView)
						scrollState = view.getWidth() <= ((View)parent).getWidth() ? 1 : 2;
					else
						scrollState = view.getHeight() <= ((View)parent).getHeight() ? 1 : 2;
					parentScrollChecked = true;
					return scrollState;
				}

				view = (View)parent;
				parent = parent.getParent();
			}
		}catch (Exception e){}
		scrollState = 0;
		parentScrollChecked = true;
		return 0;
	}


	
	protected void onMessage(Message msg){}

	public void resetSizeIfChanged(int margin, int vMargin){
		try{
			// Skips when the view is not visible or its visible part is narrower than its width
			// minus twice the margin; a NullPointerException, as while visibleRect is null,
			// creates the rect and goes on.
			if (!getLocalVisibleRect(visibleRect)) return;
			if (visibleRect.right < getWidth()-margin*2) return;
		}catch (NullPointerException npe){ visibleRect = new Rect();}
		// A known size that drifted past the margins is forgotten by setting it to -1, for example
		// a last width of 300, a new width of 310 and a margin of 5.
		if (lastWidth > 0 && lastHeight > 0 && (Math.abs(lastWidth-getWidth()) > margin || Math.abs(lastHeight-getHeight()) > vMargin)){
			try{
				String tag = getClass().getName();
				tag = tag.substring(tag.lastIndexOf(".")+1);
				try{ tag = getContext().getResources().getResourceName(getId());
				tag = tag.substring(tag.lastIndexOf("/")+1);
				}catch (Exception e){};
				lastWidth = lastHeight = -1;
			}catch (Exception e){e.printStackTrace();}
		}
	}

	public MultitouchComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Of the three constructors, only this one loads the shared palette at construction.
		colors = ObjectTunnel.getColors();
	}

	public MultitouchComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	/**
	 * Returns 0 when no custom colours are set or the index is past their end.
	 */
	public int getCustomColor(int idx) {return customColors != null 
				&& idx < customColors.length ? customColors[idx]: 0;}
}
