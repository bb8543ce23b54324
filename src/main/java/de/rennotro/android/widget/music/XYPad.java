/*
 * A touch pad view that turns a pointer position into normalized x and y values (y inverted, so
 * the top is 1) plus a z value, and sends them to registered ParameterListener objects through
 * setParameter. onDraw does the layout lazily: whenever lastWidth and lastHeight are both
 * negative, it derives the padding, dot sizes, bounds and the restored cursor position, and then
 * draws either the dot-style or the ring-style cursor, or hands drawing to a renderer. accept runs
 * the pointer state machine, which covers the primary move, a second pointer for pinch (grid size
 * or the parent's padding in zoom mode), double tap to leave zoom mode, and release, which may
 * start a snap-back animation on its own thread. Sensor input arrives through setSensorPosition
 * and setPositionWithLabel, and getColor exposes packed state under the keys 144 to 147. accept
 * dereferences bounds, which onDraw creates, so touches before the first layout fail inside the
 * catch and return false.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Implements PadStore as a store of exactly one pad (getCount returns 1) whose XML element is kept
 * from loadPad.
 */
public class XYPad extends MultitouchComponent implements Skinnable, PadStore {
    /**
     * The touch area; onDraw creates it in view coordinates and accept or setSensorPosition shift
     * it once by screenOffset into the coordinates that pointer events are tested against.
     */
    private Rect bounds;
    /**
     * With id 0, z is always -1: computeZ returns -1 and getColor(146) reports -1.
     */
    private int padId;
    /**
     * The upper limit for the parent's padding while pinching in zoom mode, set in initialize to a
     * quarter of the shorter screen side.
     */
    private int maxPadding;
    /**
     * The cursor position in pixels relative to the view; it is divided by areaWidth and
     * areaHeight to give the normalized values.
     */
    private int cursorX;
    private int cursorY;
    /**
     * When this is set, onDraw delegates all drawing to it and skips its own painting.
     */
    private ComponentRenderer renderer;
    private int ringRadius;
    private Element xmlElement;
    private int centerX;
    private int centerY;
    /**
     * 0 when the screen is wider than tall, otherwise 1; it also scales the ring spacing and ring
     * count in drawMode 0.
     */
    private int orientation;
    private int ringCount;
    private int ringSpacing;
    private int borderWidth;
    /**
     * A value above 0 means the position comes from a sensor: touches are ignored unless
     * touchscreenTakeover is set, snap back is skipped, and a filled disc of sensorRadius is
     * drawn.
     */
    private int sensor;
    /**
     * 0 means no snap back, 1 to 3 give an animated return that gets faster with larger values,
     * and 4 gives an instant return; startSnapBack ignores any other value.
     */
    private int snapBack;
    /**
     * 0 returns both axes, 1 only x and 2 only y, as the done bits in the animation show.
     */
    private int snapBackAxes;
    /**
     * Selects the z source in computeZ: 0 is the average of x and y, 1 is inverted x, 2 is
     * inverted y, 3 is pressure and 4 is motion axis 25.
     */
    private int zSource;
    /**
     * The last sensor x and y accepted by the hysteresis checks in setSensorPosition and
     * setPositionWithLabel.
     */
    private float sensorX;
    private float sensorY;
    /**
     * The normalized position restored by setPadState; it is applied only when onDraw next lays
     * out, and only when it is above 0.
     */
    private float stateX;
    private float stateY;
    /**
     * The pinch scale from the previous zoom-mode pinch event, used to decide whether the fingers
     * are spreading or closing.
     */
    private float lastPinchScale;
    /**
     * The fractional cursor position during snap back, so that sub-pixel steps build up before
     * they are truncated into cursorX and cursorY.
     */
    private float animX;
    private float animY;
    private float velocityX;
    private float velocityY;
    /**
     * Time of the last primary down, used for double tap (500 ms) and for the pinch window (1000
     * ms) measured against secondTouchTime.
     */
    private long lastTouchTime;
    private long secondTouchTime;
    private boolean gridEnabled;
    /**
     * While set, primary moves still redraw the cursor but send nothing to listeners, pinch
     * changes the parent's padding instead of the grid, and release does not snap back.
     */
    private boolean zoomMode;
    private boolean touchscreenTakeover;
    /**
     * In sensor mode with takeover, true while a pointer is held; it blocks setSensorPosition and
     * makes getColor report zValue instead of sensorRadius.
     */
    private boolean touchActive;
    private String label;
    private int paddingX = -1;
    private int paddingY = -1;
    /**
     * -1 until onDraw reads the parent's left padding; pinching in zoom mode and setFrozen also
     * update it.
     */
    private int padding = -1;
    /**
     * 1 selects the dot cursor with a filled background, 0 selects concentric rings with a double
     * frame.
     */
    private int drawMode = 1;
    /**
     * Pointer ids, or -1 when no such pointer is down.
     */
    private int primaryPointer = -1;
    private int secondaryPointer = -1;
    private int gridCols = 4;
    private int gridRows = 4;
    /**
     * The grid size when the second pointer went down; pinch scales from these, so one gesture
     * scales from a fixed base and not from its own last result.
     */
    private int baseGridCols = 4;
    private int baseGridRows = 4;
    /**
     * The sleep in ms between animation frames; it is reset to 12 for each snap back and lowered
     * one step at a time, never below 5.
     */
    private int animDelay = 12;
    /**
     * The pointer id of the last primary down; a double tap needs the same id within 500 ms.
     */
    private int lastPointerId = -1;
    /**
     * Bit value 4 marks zoom or label mode and is reported through getColor(147).
     */
    private int flagBits = 0;
    /**
     * Divisors for normalizing the cursor; the default of 1 keeps the divisions finite before the
     * first layout.
     */
    private float areaWidth = 1.0F;
    private float areaHeight = 1.0F;
    /**
     * -1 means no sensor disc, because onDraw draws the disc only when this is 0 or more.
     */
    private float sensorRadius = -1.0F;
    private float zValue = 0.5F;
    /**
     * setNormalizedPosition applies only while this is true; a primary move clears it and the last
     * pointer lifting sets it again.
     */
    private boolean singleTouch = true;
    // divisors for the animation step of snap back modes 1 to 3
    float[] snapBackDivisors = {36.0F, 18.0F, 10.0F};
    /**
     * The position where the second pointer went down; together with touchPoint (the primary down)
     * it gives the start separation for pinch.
     */
    private Point lastPoint;
    /**
     * Base dot sizes in dp, with index 0 the centre dot and 1 to 3 the outer dots; the ring arrays
     * hold the same values scaled to pixels.
     */
    private int[] baseRadii;
    private int[] ringRadii;
    private int[] baseSpacings;
    private int[] ringSpacings;
    /**
     * Listeners are iterated from the UI thread and from snap-back threads, and Vector's methods
     * are synchronized.
     */
    private Vector<ParameterListener> listeners;
    /**
     * True when the package manager reports this system feature; it makes onDraw lay out again
     * when the drawn height changes.
     */
    private boolean arcDevice;
    /**
     * Volatile, so the animation thread sees increments from the UI thread; each new snap back or
     * primary down bumps it, which stops any older animation.
     */
    private volatile int animGeneration;

    /**
     * Delegates through the two-argument constructor, so initialize has already run twice before
     * initDefaults.
     */
    public XYPad(Context context) {
        this(context, null);
        initDefaults();
    }

    /**
     * Returns a new array holding the current counts, which pinch may have changed from those set
     * by setGridSize.
     */
    public int[] getGrid() {
        return new int[]{gridCols, gridRows};
    }

    @Override
    public int getPadID() {
        return padId;
    }

    /**
     * Encodes the cursor as two floats at offsets 0 and 4 of a 64-byte buffer, with the rest left
     * zero, as hex; setPadState reads the same offsets. Example: cursorX 150 with lastWidth 300
     * writes 0.5. Before layout, when lastWidth is not positive, the current view size is used
     * instead.
     */
    public String getPadState() {
        byte[] bs = new byte[64];
        if (lastWidth > 0 && lastHeight > 0) {
            DeviceUtils.writeFloat((float) cursorX / lastWidth, bs, 0);
            DeviceUtils.writeFloat((float) cursorY / lastHeight, bs, 4);
        } else {
            DeviceUtils.writeFloat((float) cursorX / getWidth(), bs, 0);
            DeviceUtils.writeFloat((float) cursorY / getHeight(), bs, 4);
        }
        return DeviceUtils.toHexString(bs, null, false);
    }

    @Override
    public Element getXMLNode() {
        return xmlElement;
    }

    /**
     * Runs in two phases: a layout phase when both sizes are negative, then painting; an exception
     * in the layout phase drops the frame silently.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            canvas.getClipBounds(clipBounds);
            // The parent's left padding is read once; if the parent is not a ViewGroup the
            // exception is printed and padding stays -1.
            if (padding < 0) {
                try {
                    padding = ((ViewGroup) getParent()).getPaddingLeft();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (arcDevice && lastHeight != -1) {
                canvas.getClipBounds(clipBounds);
                // the window was resized, lay out again
                if (Math.abs(clipBounds.bottom - clipBounds.top - lastHeight) > 16) {
                    lastHeight = -1;
                    lastWidth = -1;
                    screenOffset[1] = -1;
                    screenOffset[0] = -1;
                }
            }
            // The layout block; the sizes come from the clip rectangle, so they measure the area
            // being drawn.
            if (lastWidth < 0 && lastHeight < 0) {
                canvas.getClipBounds(clipBounds);
                lastWidth = clipBounds.right;
                lastHeight = clipBounds.bottom;
                centerX = lastWidth / 2;
                centerY = lastHeight / 2;
                areaWidth = lastWidth - paddingX * 2;
                areaHeight = lastHeight - paddingY * 2;
                if (drawMode != 0) {
                    if (drawMode == 1) {
                        paddingX = 0;
                        paddingY = 0;
                        strokePaint.setColor(colors[0]);
                        int haloRadius = (int) (density * 11.0F + 0.5F) / 2;
                        strokePaint.setStrokeWidth(3.0F);
                        // The dot scale is the larger area side over the shorter screen side,
                        // capped at 1 on screens longer than 1000 px with density at most 2, and
                        // at 1.5 in all cases. Example: area 800x600 on 1920x1080 at density 2
                        // gives 0.74, times 1.5 is 1.11, so it is capped to 1.0.
                        float scale = Math.max(areaWidth, areaHeight) / Math.min(screenWidth, screenHeight);
                        if (Math.max(screenWidth, screenHeight) > 1000 && density <= 2.0F) {
                            scale = Math.min(1.0F, scale * 1.5F);
                        }
                        if (scale > 1.5F) {
                            scale = 1.5F;
                        }
                        for (int n = 0; n < ringRadii.length; n++) {
                            // Example: base radius 5 at density 2 and scale 1 gives (10 + 0.5) ×
                            // 1, truncated to 10 px.
                            ringRadii[n] = (int) ((baseRadii[n] * density + 0.5F) * scale);
                        }
                        for (int n = 0; n < ringSpacings.length; n++) {
                            ringSpacings[n] = (int) ((baseSpacings[n] * density + 0.5F) * scale);
                        }
                        fillPaint.setTextSize(density * 16.0F * scale);
                        ringRadius = (int) ((density * 9.0F + 0.5F) * scale);
                        // The ring spacing is a quarter of the radius.
                        ringSpacing = ringRadius / 4;
                        fillPaint.setAntiAlias(true);
                        fillPaint.setTextSize(density * 16.0F);
                    }
                } else {
                    paddingX = (int) (scaleFactor * 3.0F);
                    paddingY = (int) (scaleFactor * 3.0F);
                    ringRadius = (int) (scaleFactor * 20.0F);
                    // Integer division happens before scaling. Example: lastWidth 560, scaleFactor
                    // 1 and orientation 0 give 20 × 1.2 = 24 px between rings.
                    double ringStep = lastWidth / 28 * scaleFactor;
                    ringSpacing = (int) (ringStep * (orientation + 1.2));
                }
                bounds = new Rect(paddingX, paddingX, lastWidth, lastHeight);
                // A restored value of 0 counts as "none", so the cursor starts centred. Example:
                // stateX 0.25, lastWidth 400 and paddingX 0 give cursorX 100.
                if (stateX > 0.0F) {
                    cursorX = (int) (lastWidth * stateX + paddingX);
                } else {
                    cursorX = lastWidth / 2 + paddingX;
                }
                if (stateY > 0.0F) {
                    cursorY = (int) (lastHeight * stateY + paddingY);
                } else {
                    cursorY = lastHeight / 2 + paddingY;
                }
                if (stateX > 0.0F && stateY > 0.0F) {
                    // z is the average of x and inverted y, and -1 for pad 0. Example: stateX 0.4
                    // and stateY 0.2 give (0.4 + 0.8) / 2 = 0.6.
                    zValue = padId == 0 ? -1.0F : (stateX + (1.0F - stateY)) / 2.0F;
                }
                double countStep = lastWidth / 16 * scaleFactor;
                // Example: lastWidth 320 gives 20 under integer division; with scaleFactor 1 in
                // portrait that is 20 × 2.5 = 50 rings.
                ringCount = (int) (countStep * (orientation + 1.5));
                borderWidth = (int) (scaleFactor * 12.0F);
                if (renderer != null) {
                    renderer.setGeometry(lastWidth, lastHeight, density);
                }
            }
        } catch (Exception e) {
            return;
        }
        try {
            if (renderer != null) {
                // A renderer with x still 0 is treated as not yet given its geometry, so it is
                // given geometry again before drawing.
                if (renderer.x == 0) {
                    renderer.setGeometry(lastWidth, lastHeight, density);
                }
                renderer.draw(canvas);
                return;
            }
            canvas.save();
            if (drawMode != 0) {
                if (drawMode == 1) {
                    fillPaint.setColor(colors[1]);
                    canvas.drawRect(0.0F, 0.0F, lastWidth, lastHeight, fillPaint);
                    if (sensor > 0 && sensorRadius >= 0.0F) {
                        fillPaint.setColor(colors[0]);
                        // The disc radius is sensorRadius times the shorter side. Example: 0.25 on
                        // a 400x300 view is 75 px.
                        canvas.drawCircle(centerX, centerY, Math.min(lastWidth, lastHeight) * sensorRadius, fillPaint);
                    }
                    if (gridEnabled) {
                        // Grid lines take the RGB of colors[0] with alpha 0x55.
                        strokePaint.setColor(0x55000000 | colors[0] & 0xffffff);
                        strokePaint.setStrokeWidth(density > 2.0F ? density : 2.0F);
                        for (int n = 1; n < gridCols; n++) {
                            // The step uses integer division and there are gridCols - 1 lines.
                            // Example: width 400 with 3 columns draws lines at 133 and 266.
                            canvas.drawLine(lastWidth / gridCols * n, 0.0F, lastWidth / gridCols * n, lastHeight, strokePaint);
                        }
                        for (int n = 1; n < gridRows; n++) {
                            canvas.drawLine(0.0F, lastHeight / gridRows * n, lastWidth, lastHeight / gridRows * n, strokePaint);
                        }
                    }
                    // cursor: a centre dot with three dots on each side
                    fillPaint.setColor(colors[3]);
                    // The centre dot uses radius index 0, and each axis then gets dots at spacings
                    // 0 to 2 with radii 1 to 3 on both sides.
                    canvas.drawCircle(cursorX, cursorY, ringRadii[0], fillPaint);
                    canvas.drawCircle(cursorX - ringSpacings[0], cursorY, ringRadii[1], fillPaint);
                    canvas.drawCircle(cursorX - ringSpacings[1], cursorY, ringRadii[2], fillPaint);
                    canvas.drawCircle(cursorX - ringSpacings[2], cursorY, ringRadii[3], fillPaint);
                    canvas.drawCircle(cursorX + ringSpacings[0], cursorY, ringRadii[1], fillPaint);
                    canvas.drawCircle(cursorX + ringSpacings[1], cursorY, ringRadii[2], fillPaint);
                    canvas.drawCircle(cursorX + ringSpacings[2], cursorY, ringRadii[3], fillPaint);
                    canvas.drawCircle(cursorX, cursorY - ringSpacings[0], ringRadii[1], fillPaint);
                    canvas.drawCircle(cursorX, cursorY - ringSpacings[1], ringRadii[2], fillPaint);
                    canvas.drawCircle(cursorX, cursorY - ringSpacings[2], ringRadii[3], fillPaint);
                    canvas.drawCircle(cursorX, cursorY + ringSpacings[0], ringRadii[1], fillPaint);
                    canvas.drawCircle(cursorX, cursorY + ringSpacings[1], ringRadii[2], fillPaint);
                    canvas.drawCircle(cursorX, cursorY + ringSpacings[2], ringRadii[3], fillPaint);
                    // The outer frame reuses strokePaint as it was last set by the grid or by
                    // layout.
                    canvas.drawRect(0.0F, 0.0F, lastWidth, lastHeight, strokePaint);
                    if (label != null) {
                        canvas.drawText(label, density * 10.0F, density * 20.0F, fillPaint);
                    }
                }
            } else {
                for (int n = 0; n < ringCount; n++) {
                    // The rings are concentric around the cursor, each ringSpacing wider than the
                    // one before.
                    canvas.drawCircle(cursorX, cursorY, ringRadius + ringSpacing * n, strokePaint);
                }
                // A thick black frame is drawn first, then a thin grey inset frame, and the stroke
                // width is set back for the next draw.
                strokePaint.setStrokeWidth(borderWidth);
                strokePaint.setColor(-16777216);
                canvas.drawRect(paddingX / 2, paddingY / 2, lastWidth, lastHeight, strokePaint);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setARGB(255, 60, 60, 60);
                canvas.drawRect(paddingX, paddingY, lastWidth - paddingX, lastHeight - paddingY, strokePaint);
            }
            canvas.restore();
        } catch (Exception e) {
        }
    }

    @Override
    public void setColors(int[] is) {
        // Keeps the caller's array; drawMode 1 reads indices 0, 1 and 3.
        colors = is;
    }

    public void setPadID(int i) {
        padId = i;
    }

    /**
     * Needs at least 8 bytes; the values take effect only at the next layout, for example after
     * toggleInGroup.
     */
    public void setPadState(byte[] bs) {
        stateX = DeviceUtils.readFloat(bs, 0);
        stateY = DeviceUtils.readFloat(bs, 4);
    }

    @Override
    public void setRenderer(ComponentRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSensor(int i) {
        sensor = i;
    }

    public void setSnapBack(int i) {
        snapBack = i;
    }

    public void setSnapBackAxes(int i) {
        snapBackAxes = i;
    }

    public void setTouchscreenTakeover(boolean touchscreenTakeover) {
        this.touchscreenTakeover = touchscreenTakeover;
    }

    /**
     * Any source other than 0 shows z as -1 until computeZ produces a new value.
     */
    public void setZSource(int zSource) {
        this.zSource = zSource;
        if (this.zSource > 0) {
            zValue = -1.0F;
        } else {
            zValue = 0.5F;
        }
        invalidate();
    }

    // moves the cursor back to the centre, animated for modes 1 to 3, at once for mode 4
    private void startSnapBack() {
        // Sensor-driven pads keep their position.
        if (sensor > 0) {
            return;
        }
        try {
            // The thread captures this generation and stops at its next step once the counter
            // moves on.
            final int generation = ++animGeneration;
            animX = cursorX;
            animY = cursorY;
            this.animDelay = 12;
            int mode = snapBack;
            // Values other than 1 to 4 do nothing.
            if (mode != 1 && mode != 2 && mode != 3) {
                if (mode == 4) {
                    cursorX = lastWidth / 2 + paddingX;
                    cursorY = lastHeight / 2 + paddingY;
                    // Normalized the same way as in accept, with y inverted so the top is 1.
                    float posX = cursorX / areaWidth;
                    float posY = 1.0F - cursorY / this.areaHeight;
                    float z = padId == 0 ? -1.0F : computeZ(null, -1, posX, posY);
                    for (ParameterListener listener : listeners) {
                        listener.setParameter(padId, posX, posY, z);
                    }
                    postInvalidate();
                }
            } else {
                // Runs on a new thread; it writes the cursor fields and calls listeners from that
                // thread and redraws through postInvalidate.
                Runnable animation = new Runnable() {
                    @Override
                    public void run() {
                        float midX = lastWidth / 2;
                        float midY = lastHeight / 2;
                        float distX = animX - midX;
                        float distY = animY - midY;
                        // The per-frame step is fixed at the start distance divided by the mode's
                        // divisor, and it is applied with its sign worked out per frame from which
                        // side of the centre the cursor is on.
                        velocityX = distX / snapBackDivisors[snapBack - 1];
                        velocityY = distY / snapBackDivisors[snapBack - 1];
                        int step = 0;
                        // bit 1: x axis done, bit 2: y axis done
                        int done;
                        if (snapBackAxes == 1) {
                            done = 2;
                        } else if (snapBackAxes == 2) {
                            done = 1;
                        } else {
                            done = 0;
                        }
                        while (true) {
                            int nextStep = step + 1;
                            // Stops when a newer animation or touch has started, after (4 -
                            // snapBack) × 20 steps (60, 40 or 20 for modes 1 to 3), or when both
                            // axis bits are set.
                            if (generation != animGeneration || step > (4 - snapBack) * 20 || done >= 3) {
                                return;
                            }
                            if (snapBackAxes <= 1) {
                                // Within 0.05 px of centre the axis counts as done.
                                if (Math.abs(animX - midX) < 0.05) {
                                    done |= 1;
                                } else {
                                    if (animX > midX) {
                                        animX = animX - Math.abs(velocityX);
                                    } else {
                                        animX = animX + Math.abs(velocityX);
                                    }
                                    // Compares signed distances; when x was the larger and the
                                    // cursor is within distX × snapBack / 4 of centre, the delay
                                    // drops 1 ms per frame. Example: mode 2 with distX 100 starts
                                    // speeding up within 50 px.
                                    if (distX > distY && Math.abs(animX - midX) < distX / (4.0F / snapBack)
                                            && animDelay > 5) {
                                        animDelay = animDelay - 1;
                                    }
                                }
                            }
                            if (snapBackAxes % 2 == 0) {
                                if (Math.abs(animY - midY) < 0.05) {
                                    done |= 2;
                                } else {
                                    if (animY > midY) {
                                        animY = animY - Math.abs(velocityY);
                                    } else {
                                        animY = animY + Math.abs(velocityY);
                                    }
                                    if (distY > distX && Math.abs(animY - midY) < distY / (4.0F / snapBack)
                                            && animDelay > 5) {
                                        animDelay = animDelay - 1;
                                    }
                                }
                            }
                            // Truncated to whole pixels each frame, while animX and animY keep the
                            // fraction.
                            cursorX = (int) animX;
                            cursorY = (int) animY;
                            float posX = cursorX / areaWidth;
                            float posY = 1.0F - cursorY / areaHeight;
                            float z = -1.0F;
                            if (padId > 0) {
                                z = computeZ(null, -1, posX, posY);
                            }
                            zValue = z;
                            for (ParameterListener listener : listeners) {
                                listener.setParameter(padId, posX, posY, z);
                            }
                            postInvalidate();
                            try {
                                // Interruption is ignored and the loop goes on.
                                Thread.sleep(animDelay);
                            } catch (InterruptedException e) {}
                            step = nextStep;
                        }
                    }
                };
                new Thread(animation).start();
            }
        } catch (Exception e) {}
    }

    /**
     * Forces a new layout at the next draw and a new on-screen location at the next accept.
     */
    public void toggleInGroup() {
        screenOffset[0] = -1;
        lastWidth = -1;
        lastHeight = -1;
    }

    public XYPad(Context context, AttributeSet set) {
        this(context, set, 0);
        // Calls initialize again after the three-argument constructor has already done so.
        initialize(set);
    }

    // two finger gesture: changes the grid size, or the parent's padding in zoom mode
    private boolean handlePinch(MotionEvent event) {
        // Acts only while both pointers are known and the second went down within 1000 ms of the
        // primary.
        if (primaryPointer >= 0 && secondaryPointer >= 0 && secondTouchTime - lastTouchTime <= 1000L) {
            int startDistX = Math.abs(touchPoint.x - lastPoint.x);
            int startDistY = Math.abs(touchPoint.y - lastPoint.y);
            float primaryX = 0.0F;
            float secondaryX = 0.0F;
            float primaryY = 0.0F;
            float secondaryY = 0.0F;
            // Finds both pointers by id; a pointer missing from this event keeps coordinate 0.
            for (int n = 0; n < event.getPointerCount(); n++) {
                if (event.getPointerId(n) == primaryPointer) {
                    primaryX = event.getX(n);
                    primaryY = event.getY(n);
                } else if (event.getPointerId(n) == secondaryPointer) {
                    secondaryX = event.getX(n);
                    secondaryY = event.getY(n);
                }
            }
            float distX = Math.abs(primaryX - secondaryX);
            float distY = Math.abs(primaryY - secondaryY);
            float startX = startDistX;
            float scaleX = distX / startX;
            boolean smallScreen = Math.min(screenWidth, screenHeight) <= 480;
            // An axis is ignored when the start separation or its change is under 10 px on screens
            // whose shorter side is at most 480 px, and under 20 px otherwise; this also covers a
            // start separation of 0. Example: 200 px growing to 300 px gives scaleX 1.5.
            if (startDistX < (smallScreen ? 10 : 20) || Math.abs(distX - startX) < (smallScreen ? 10 : 20)) {
                scaleX = 1.0F;
            }
            float startY = startDistY;
            float scaleY = distY / startY;
            if (startDistY < (smallScreen ? 10 : 20) || Math.abs(distY - startY) < (smallScreen ? 10 : 20)) {
                scaleY = 1.0F;
            }
            boolean changed;
            if (!zoomMode) {
                int cols = baseGridCols;
                // Columns change only when the scaled count falls in [2, 9), truncated. Example:
                // base 4 at scale 1.5 gives 6, while scale 2.5 gives 10 and is rejected.
                if (cols * scaleX >= 2.0F && cols * scaleX < 9.0F) {
                    changed = scaleX != 1.0F;
                    gridCols = (int) (baseGridCols * scaleX);
                } else {
                    changed = false;
                }
                int rows = baseGridRows;
                if (rows * scaleY >= 2.0F && rows * scaleY < 9.0F) {
                    if (!changed) {
                        changed = scaleY != 1.0F;
                    }
                    gridRows = (int) (baseGridRows * scaleY);
                }
            } else {
                // Each event moves the parent's padding by 1 px. A shrinking scale adds padding up
                // to maxPadding, a growing one removes padding while it is above 3 dp, and the
                // sizes change by 2 because the padding is on both sides.
                float scale = Math.max(scaleX, scaleY);
                int direction = scale > lastPinchScale ? 1 : -1;
                lastPinchScale = scale;
                ViewGroup parent = (ViewGroup) getParent();
                int paddingLeft = parent.getPaddingLeft();
                if (direction < 0) {
                    if (paddingLeft >= maxPadding) {
                        changed = false;
                    } else {
                        int newPadding = paddingLeft + 1;
                        parent.setPadding(newPadding, newPadding, newPadding, newPadding);
                        lastWidth -= 2;
                        lastHeight -= 2;
                        padding = newPadding;
                        changed = true;
                    }
                } else if (!(paddingLeft > density * 3.0F)) {
                    changed = false;
                } else {
                    int newPadding = paddingLeft - 1;
                    lastWidth += 2;
                    lastHeight += 2;
                    parent.setPadding(newPadding, newPadding, newPadding, newPadding);
                    padding = newPadding;
                    changed = true;
                }
            }
            if (changed) {
                invalidate();
            }
        }
        // Always false, so accept reports pinch events as not handled.
        return false;
    }

    public XYPad(Context context, AttributeSet set, int i) {
        super(context, set, i);
        new Point();
        lastPoint = new Point();
        // Index 0 is the centre dot; the ring copies start equal to the base values and are scaled
        // in onDraw.
        baseRadii = new int[]{5, 4, 3, 2};
        ringRadii = new int[]{5, 4, 3, 2};
        baseSpacings = new int[]{32, 60, 88};
        ringSpacings = new int[]{32, 60, 88};
        listeners = new Vector<>();
        initialize(set);
        try {
            // A failed feature query leaves arcDevice false.
            arcDevice = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        } catch (Exception e) {}
    }

    /**
     * Ignores a listener already present by equals.
     */
    public void addListener(ParameterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void initialize(AttributeSet set) {
        super.initialize(set);
        // Example: a 1080x1920 screen gives orientation 1 and maxPadding 270.
        orientation = screenWidth > screenHeight ? 0 : 1;
        maxPadding = Math.min(screenWidth, screenHeight) / 4;
    }

    /**
     * Returns true when this pad consumed the pointer at index i.
     */
    @Override
    public boolean accept(MotionEvent event, int i) {
        try {
            // screenOffset[0] below 0 marks that bounds still needs its one-time shift into screen
            // coordinates.
            if (screenOffset[0] < 0) {
                getLocationOnScreen(screenOffset);
                bounds.left += screenOffset[0];
                bounds.right += screenOffset[0];
                bounds.top += screenOffset[1];
                bounds.bottom += screenOffset[1];
            }
            // Without takeover, sensor pads leave touches to others.
            if (sensor > 0 && !touchscreenTakeover) {
                return false;
            }
            event.getAction();
            if (sensor > 0 && touchscreenTakeover) {
                // A down outside bounds in takeover mode shifts bounds along the long screen axis
                // when it still lies before the view's on-screen offset.
                touchActive = !TouchUtils.isPointerUp(event, i);
                if (TouchUtils.isPointerDown(event, i) && !bounds.contains((int) event.getX(i), (int) event.getY(i))) {
                    getLocationOnScreen(screenOffset);
                    if (screenHeight > screenWidth && bounds.top < screenOffset[1]) {
                        bounds.top += screenOffset[1];
                        bounds.bottom += screenOffset[1];
                    } else if (screenHeight < screenWidth && bounds.left < screenOffset[0]) {
                        bounds.left += screenOffset[0];
                        bounds.right += screenOffset[0];
                    }
                }
            }
            if (bounds.contains((int) event.getX(i), (int) event.getY(i))) {
                // A non-primary up while other pointers remain releases the secondary; when the
                // grid was not changed by pinch, listeners get setProgram(padId, -1). Otherwise
                // the primary is released, snap back may start, and singleTouch is set again only
                // when this was the last pointer.
                if (TouchUtils.isPointerUp(event, i)) {
                    if (event.getPointerCount() != 1 && primaryPointer != event.getPointerId(i)) {
                        if (secondaryPointer == event.getPointerId(i)) {
                            secondaryPointer = -1;
                            if (gridEnabled && !zoomMode && gridCols == baseGridCols && gridRows == baseGridRows) {
                                for (ParameterListener listener : listeners) {
                                    listener.setProgram(padId, -1);
                                }
                            }
                        }
                    } else {
                        primaryPointer = -1;
                        if (snapBack > 0 && !zoomMode) {
                            startSnapBack();
                        }
                        singleTouch = event.getPointerCount() == 1;
                    }
                    return true;
                }
                if (TouchUtils.isPointerDown(event, i)) {
                    // An extra pointer becomes the secondary only if none exists; it records the
                    // pinch start and snapshots the grid as the pinch base. Any further pointers
                    // are consumed without effect.
                    if (primaryPointer != -1 && primaryPointer != event.getPointerId(i)) {
                        if (secondaryPointer == -1) {
                            lastPoint.set((int) event.getX(i), (int) event.getY(i));
                            secondaryPointer = event.getPointerId(i);
                            secondTouchTime = System.currentTimeMillis();
                            if (!zoomMode) {
                                baseGridCols = gridCols;
                                baseGridRows = gridRows;
                            }
                            if (!gridEnabled) {
                                for (ParameterListener listener : listeners) {
                                    listener.setProgram(padId, -1);
                                }
                            }
                        }
                        return true;
                    }
                    touchPoint.set((int) event.getX(i), (int) event.getY(i));
                    // double tap leaves zoom mode
                    if (System.currentTimeMillis() - lastTouchTime < 500L && event.getPointerId(i) == lastPointerId && zoomMode) {
                        zoomMode = false;
                        label = null;
                        flagBits &= ~4;
                        getLocationOnScreen(screenOffset);
                        bounds.set(screenOffset[0], screenOffset[1], screenOffset[0] + getWidth(), screenOffset[1] + getHeight());
                        for (ParameterListener listener : listeners) {
                            listener.setProgram(padId, padding);
                        }
                        areaWidth = getWidth() - paddingX * 2;
                        this.areaHeight = getHeight() - paddingY * 2;
                        ringRadii = new int[]{5, 4, 3, 2};
                        ringSpacings = new int[]{32, 60, 88};
                        float scale = Math.max(areaWidth, this.areaHeight) / Math.min(screenWidth, screenHeight);
                        if (Math.max(screenWidth, screenHeight) > 1000 && density <= 2.0F) {
                            scale = Math.min(1.0F, scale * 1.5F);
                        }
                        for (int n = 0; n < ringRadii.length; n++) {
                            ringRadii[n] = (int) ((baseRadii[n] * density + 0.5F) * scale);
                        }
                        for (int n = 0; n < ringSpacings.length; n++) {
                            ringSpacings[n] = (int) ((baseSpacings[n] * density + 0.5F) * scale);
                        }
                        fillPaint.setTextSize(density * 16.0F * scale);
                        invalidate();
                        return true;
                    }
                    lastTouchTime = System.currentTimeMillis();
                    // Stops any running snap back before this touch takes over the cursor.
                    animGeneration++;
                    primaryPointer = event.getPointerId(i);
                    lastPointerId = primaryPointer;
                }
                // Moves with no primary pointer are consumed silently.
                if (primaryPointer < 0) {
                    return true;
                }
                if (primaryPointer != event.getPointerId(i)) {
                    // Only secondary-pointer moves go to handlePinch, and only when the grid or
                    // zoom mode is active.
                    if (!gridEnabled && !zoomMode || secondaryPointer != event.getPointerId(i)) {
                        return true;
                    }
                    return handlePinch(event);
                }
                singleTouch = false;
                // While two pointers are inside and the second came within 1000 ms after the
                // first, primary moves are ignored so that pinching does not drag the cursor.
                if (gridEnabled && countPointersInside(event) > 1 && secondTouchTime > lastTouchTime && secondTouchTime - lastTouchTime < 1000L) {
                    return true;
                }
                // Pointer coordinates minus screenOffset; in portrait, the padding is also
                // subtracted when the horizontal offset differs from it.
                if (orientation == 0) {
                    cursorX = (int) event.getX(i) - screenOffset[0];
                    cursorY = (int) event.getY(i) - screenOffset[1];
                } else {
                    cursorX = (int) event.getX(i) - screenOffset[0];
                    cursorY = (int) event.getY(i) - screenOffset[1];
                    if (screenOffset[0] != padding) {
                        cursorY -= padding;
                    }
                }
                if (!zoomMode) {
                    // Values above 0.995 become exactly 1, and negative values pass through.
                    // Example: cursorX 200 on areaWidth 400 gives 0.5, and cursorY 0 gives posY 1.
                    float posX = cursorX / areaWidth;
                    float posY = 1.0F - cursorY / this.areaHeight;
                    if (posY > 0.995) {
                        posY = 1.0F;
                    }
                    if (posX > 0.995) {
                        posX = 1.0F;
                    }
                    float z = -1.0F;
                    if (padId > 0) {
                        z = computeZ(event, i, posX, posY);
                    }
                    zValue = z;
                    for (ParameterListener listener : listeners) {
                        listener.setParameter(padId, posX, posY, z);
                    }
                }
                invalidate();
                return true;
            }
            // Releasing the primary or last pointer outside bounds still snaps back and clears
            // both pointers.
            if (TouchUtils.isPointerUp(event, i) && (event.getPointerCount() == 1 || primaryPointer == event.getPointerId(i))) {
                if (snapBack > 0 && !zoomMode) {
                    startSnapBack();
                }
                primaryPointer = -1;
                secondaryPointer = -1;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes positions as fractions of the view size, with -1 leaving an axis unchanged; y is not
     * inverted here. z is the average of x and inverted y whatever zSource is.
     */
    public void setNormalizedPosition(float posX, float posY) {
        if (!singleTouch) {
            return;
        }
        if (posX != -1.0F) {
            cursorX = (int) (getWidth() * posX);
        }
        if (posY != -1.0F) {
            cursorY = (int) (getHeight() * posY);
        }
        zValue = ((float) cursorX / getWidth() + (1.0F - (float) cursorY / getHeight())) / 2.0F;
        postInvalidate();
    }

    @Override
    public Object getValue2(int i) {
        // Key 148 returns the label; any other key returns null.
        if (i != 148) {
            return null;
        }
        return label;
    }

    /**
     * Without a MotionEvent, sources 3 and 4 and unknown sources give -1; a negative index reads
     * pointer 0. Results are capped at 1 but not clamped below. Example: source 0 with posX 0.2
     * and posY 0.6 gives 0.4.
     */
    private float computeZ(MotionEvent event, int i, float posX, float posY) {
        float axisValue;
        if (padId > 0) {
            int source = this.zSource;
            if (source != 0) {
                if (source != 1) {
                    if (source != 2) {
                        if (source != 3) {
                            if (source == 4 && event != null) {
                                axisValue = event.getAxisValue(25, i < 0 ? 0 : i);
                            } else {
                                axisValue = -1.0F;
                            }
                        } else if (event != null) {
                            axisValue = event.getPressure(i < 0 ? 0 : i);
                        } else {
                            axisValue = -1.0F;
                        }
                    } else {
                        axisValue = 1.0F - posY;
                    }
                } else {
                    axisValue = 1.0F - posX;
                }
            } else {
                axisValue = (posX + posY) / 2.0F;
            }
            if (axisValue > 1.0F) {
                axisValue = 1.0F;
            }
        } else {
            axisValue = -1.0F;
        }
        return axisValue;
    }

    /**
     * Counts pointers inside bounds, using the same coordinates as the hit test in accept.
     */
    private int countPointersInside(MotionEvent event) {
        int count = 0;
        for (int n = 0; n < event.getPointerCount(); n++) {
            if (bounds.contains((int) event.getX(n), (int) event.getY(n))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Also resets the pinch base, so the next pinch scales from these counts.
     */
    public void setGridSize(boolean gridEnabled, int cols, int rows) {
        this.gridEnabled = gridEnabled;
        gridCols = cols;
        gridRows = rows;
        baseGridCols = cols;
        baseGridRows = rows;
    }

    /**
     * Bit value 4 of flagBits mirrors zoom mode; a padding other than -1 is applied to all four
     * sides of the parent.
     */
    public void setFrozen(boolean zoomMode, int i) {
        this.zoomMode = zoomMode;
        if (zoomMode) {
            flagBits |= 4;
        } else {
            flagBits &= ~4;
        }
        if (i != -1) {
            padding = i;
            try {
                ((ViewGroup) getParent()).setPadding(padding, padding, padding, padding);
            } catch (Exception e) {}
        }
    }

    /**
     * Ignored while a touch is held. The one-time bounds shift uses only the horizontal offset in
     * landscape and only the vertical offset in portrait.
     */
    public void setSensorPosition(float sensorX, float sensorY, float sensorRadius) {
        if (touchActive) {
            return;
        }
        if (screenOffset[0] < 0 && bounds != null) {
            getLocationOnScreen(screenOffset);
            if (orientation == 0) {
                bounds.left += screenOffset[0];
                bounds.right += screenOffset[0];
            } else {
                bounds.top += screenOffset[1];
                bounds.bottom += screenOffset[1];
            }
        }
        // Hysteresis: x and y must change by more than 0.015 and the radius by more than 0.02, so
        // 0.50 followed by 0.51 keeps 0.50. A value of -1 keeps the stored value.
        if (sensorX != -1.0F && Math.abs(sensorX - this.sensorX) > 0.015) {
            this.sensorX = sensorX;
        }
        if (sensorY != -1.0F && Math.abs(sensorY - this.sensorY) > 0.015) {
            this.sensorY = sensorY;
        }
        if (sensorRadius != -1.0F && Math.abs(sensorRadius - this.sensorRadius) > 0.02) {
            this.sensorRadius = sensorRadius;
        }
        // The cursor moves and listeners are notified only when both axes are given, and z is the
        // radius argument passed in.
        if (sensorX != -1.0F && sensorY != -1.0F) {
            if (orientation == 0) {
                cursorX = (int) (getWidth() * this.sensorX);
                cursorY = (int) (getHeight() * this.sensorY);
            } else {
                cursorX = (int) (getWidth() * this.sensorX);
                cursorY = (int) (getHeight() * this.sensorY);
            }
            for (ParameterListener listener : listeners) {
                listener.setParameter(padId, cursorX / areaWidth, 1.0F - cursorY / areaHeight, sensorRadius);
            }
        }
        invalidate();
    }

    /**
     * Uses a finer hysteresis of 0.005, inverts y unlike setSensorPosition, and notifies no
     * listeners. A non-null label sets flag bit 4, and the label is drawn and returned for key
     * 148.
     */
    public void setPositionWithLabel(float sensorX, float sensorY, float sensorRadius, String label) {
        if (sensorX != -1.0F && Math.abs(sensorX - this.sensorX) > 0.005) {
            this.sensorX = sensorX;
            cursorX = (int) (getWidth() * this.sensorX);
        }
        if (sensorY != -1.0F && Math.abs(sensorY - this.sensorY) > 0.005) {
            this.sensorY = sensorY;
            cursorY = (int) (getHeight() * (1.0F - this.sensorY));
        }
        if (sensorRadius != -1.0F && Math.abs(sensorRadius - this.sensorRadius) > 0.005) {
            this.sensorRadius = sensorRadius;
        }
        if (label != null) {
            flagBits |= 4;
            this.label = label;
        }
        invalidate();
    }

    @Override
    public int getColor(int i) {
        switch (i) {
            case 144:
                return cursorX;
            case 145:
                return cursorY;
            case 146:
                // Key 146 returns the float bits of sensorRadius while the sensor drives the pad
                // and no touch is held, otherwise those of zValue.
                return padId != 0 ? Float.floatToIntBits(sensor > 0 && !touchActive ? sensorRadius : zValue) : -1;
            case 147:
                {
                    int bits = 0;
                    if (gridEnabled) {
                        bits = 1;
                    }
                    // Key 147 packs bit 0 for grid, bit 1 for sensor-driven, the flag bits,
                    // columns from bit 8 and rows from bit 12; counts fit only below 16. Example:
                    // a 4x4 grid with no sensor gives 1 + 1024 + 16384 = 17409.
                    return (sensor > 0 && !touchActive ? bits | 2 : bits) | flagBits | gridCols << 8 | gridRows << 12;
                }
            default:
                return -1;
        }
    }

    @Override
    public void loadPad(Element element, boolean z) {
        xmlElement = element;
    }

    @Override
    public void setPadValue(int i, byte b) {}

    @Override
    public Element getPadNode(int i) {
        return null;
    }

    @Override
    public void removePad(int i) {}

    /**
     * This view is a single pad.
     */
    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getEditMode() {
        return -1;
    }

    @Override
    public String getNodeName() {
        return "control";
    }

    @Override
    public int getPreferenceFlags() {
        return 0;
    }

    @Override
    public void setEditMode(int i) {}

    @Override
    public void setPreferenceFlags(int i) {}
}
