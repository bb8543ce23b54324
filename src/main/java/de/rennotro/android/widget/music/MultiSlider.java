/*
 * Builds a touch control-surface pad from an XML element. configure reads the pad node, picks a
 * horizontal or vertical scroll view, and buildControls walks the element tree, creating nested
 * groups and controls through createControl and addControl while collecting one MIDI byte array
 * per stream. The components vector holds each control once per stream, so its indexes match those
 * byte arrays and the values array of normalized levels, which is seeded from or restored to
 * ObjectTunnel.storedValues at slot padId plus sourceOffset. Touches arrive through accept and go
 * to the control holding or hit by the pointer, otherwise to the scroll view or the listener.
 * configure must run before touches, drags or incoming values are handled, since it sets the
 * listener, components and values.
 */
package de.rennotro.android.widget.music;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.MultitouchGroup;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.Space;
import de.rennotro.android.widget.TextComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.EditableSubActivity;
import de.rennotro.controlsurface.KeyboardActivity;
import de.rennotro.controlsurface.MIDISubActivity;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.ViewIds;
import de.rennotro.controlsurface.WorkshopActivity;
import de.rennotro.cs.MidiMapIO;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MultiSlider extends MultitouchContainer implements PositionListener, View.OnDragListener, PadStore {
    /**
     * Footer band checked in accept; while visible, a down of any pointer but the first landing on
     * it sends the -1 command to the listener.
     */
    private ViewGroup footer;
    /**
     * LinearLayout that receives all built controls; configure moves it between the horizontal and
     * vertical scroll containers to match the orientation, and it is the root container for group
     * selection.
     */
    private ViewGroup sliderContainer;
    private HorizontalScrollView horizontalScroll;
    private ScrollView verticalScroll;
    /**
     * The pad's XML element, set by load or loadPad and read by configure, onLayout and the scroll
     * helpers; configure does nothing while it is null.
     */
    private Element node2;
    /**
     * Normalized value per components index, allocated in configure after the controls are built;
     * a multi-stream control occupies consecutive slots, one per stream.
     */
    private float[] values;
    /**
     * One entry per stream: a control with three streams is added three times in a row, so its
     * control index is the position of its first entry.
     */
    private Vector<MultitouchComponent> components = new Vector<>();
    /**
     * Title TextViews, one added per control by addControl rather than per stream; fader titles
     * are attached views, other controls get an unattached placeholder unless their title is
     * stacked.
     */
    private Vector<TextView> labels = new Vector<>();
    /**
     * Value TextViews, added in step with labels so both vectors always have the same length.
     */
    private Vector<TextView> valueLabels = new Vector<>();
    private int padId;
    private SliderListener listener;
    /**
     * Scratch array reused by every getLocationOnScreen call; its content is only meaningful right
     * after such a call.
     */
    private int[] location2 = new int[2];
    /**
     * X of the single pointer that started the current gesture, or -1 once the gesture ended or
     * the revert swipe fired.
     */
    private int dragStartX;
    private boolean dragging;
    /**
     * Time the revert swipe fired; accept swallows touches for 2000 ms after it and suppresses
     * unhandled-up reports for 1000 ms.
     */
    private long lastTouchTime;
    /**
     * Pointer count at the last down event, decremented on each secondary pointer up and zeroed on
     * the final up.
     */
    private int pointerCount;
    /**
     * Counts onLayout passes since the last configure; unchanged layouts are only reexamined while
     * it is small.
     */
    private int layoutPasses;
    /**
     * Enables the horizontal revert swipe in accept.
     */
    private boolean revertable;
    /**
     * Per control index, whether a fader's title and value labels show plain text (true) or slices
     * of the display lines in monospace (false); room for 128 indexes.
     */
    private boolean[] textEnabled = new boolean[128];
    /**
     * Maximum applied to matching faders as they are built; -1 keeps each fader's own maximum. It
     * is set through setControlValue with a negative index, so it must be set before configure to
     * take effect.
     */
    private int maxOverride = -1;
    /**
     * Current pad edit mode, -1 when not editing; accept only drags controls in mode 6, and
     * setPadValue keeps a group selection only in that mode.
     */
    private int editMode = -1;
    /**
     * True for screens at least 540 dp on their short side with density at most 2.5; it enlarges
     * text and changes several size ratios.
     */
    private boolean largeScreen;
    /**
     * Added to padId to pick the ObjectTunnel slot, so the same pad id used from different
     * listener activities keeps separate stored values and labels.
     */
    private int sourceOffset;
    private Skin skin;
    /**
     * Control margin in pixels: the "dm" attribute in dp times density, 2 dp by default.
     */
    private int margin = 2;
    /**
     * Sum of widths of top-level components from the latest onLayout, used as the minimum
     * container width when the width attribute is dropped.
     */
    private int totalWidth;
    /**
     * Group currently marked with edit mode 5 during selection cycling, or null.
     */
    private MultitouchContainer selectedGroup;
    /**
     * Control where the current selection cycle began; clicking a different control restarts the
     * cycle.
     */
    private MultitouchComponent selectionCycleRoot;
    /**
     * Horizontal scroll offset at the last single-pointer down, compared in handleScrollTouch to
     * tell a scroll from a tap.
     */
    private int scrollStartX;
    /**
     * Vertical counterpart of scrollStartX.
     */
    private int scrollStartY2;
    /**
     * When set, computed sizes use the full screen width in landscape instead of half of it.
     */
    private boolean wideLayout;
    /**
     * Moves values and texts from other threads onto the thread whose looper it was bound to at
     * construction.
     */
    private MessageHandler handler = new MessageHandler();

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSlider(Context context) {
        super(context);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the node and builds the pad; any exception from configure is printed and turned into
     * null, so a null result means either an inactive pad or a failed build.
     */
    public byte[][] load(int padIndex, Element padNode, SliderListener list) {
        node2 = padNode;
        try {
            return configure(padIndex, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Counts stream entries, so a two-stream control counts twice.
        return components != null ? components.size() : 0;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        if (!(v instanceof MultitouchComponent)) return false;

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                try {
                    // Marks a drag in progress so the end handler knows to report an outcome.
                    dragging = true;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                try {
                    ((MultitouchComponent) v).setInsertPoint(false);
                    ((MultitouchComponent) v).setEditMode(-1);
                    // The listener is removed from each view as its drag ends, so setDragListeners
                    // must be called again before the next drag.
                    v.setOnDragListener(null);

                    // A completed ACTION_DROP clears dragging first, so this report only happens
                    // for drags that ended without a drop on a control.
                    if (dragging) {
                        this.getLocationOnScreen(location2);

                        // True when the end point is not (0,0) and lies within 2 px of, or beyond,
                        // any edge of this view. With the view at screen (100, 200), x = 101 gives
                        // 101 <= 102 and thus true; x = 250, y = 400 in a 300 x 400 view gives
                        // false.
                        boolean inside = event.getX() != 0 || event.getY() != 0 ? event.getX() <= location2[0] + 2 || event.getY() <= location2[1] + 2 ||
                                event.getX() >= location2[0] + getWidth() - 2 || event.getY() >= location2[1] + getHeight() - 2 : false;
                        if (inside) {
                            final MultiSlider me = this;
                            // This edge report runs 200 ms later with no source and
                            // insertBeforeDest true, and swallows any exception, including a
                            // missing listener.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onComponentDropped(me, null, false, null, true);
                                    } catch (Exception e) {
                                    }
                                }
                            }, 200);
                        } else {
                            // Otherwise the drop-less end is reported at once with
                            // insertBeforeDest false.
                            listener.onComponentDropped(this, null, false, null, false);
                        }
                    }
                    dragging = false;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                try {
                    // The hovered control shows an insertion marker until exit, end or drop.
                    MultitouchComponent target = (MultitouchComponent) v;
                    getEditedControl();
                    target.setInsertPoint(true);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                try {
                    ((MultitouchComponent) v).setInsertPoint(false);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Moves the marker by the pointer position relative to the control being edited;
                // the framework only uses the return value for ACTION_DRAG_STARTED and
                // ACTION_DROP.
                try {
                    ((MultitouchComponent) v).updateInsertPoint(getEditedControl(), event.getX(), event.getY());
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DragEvent.ACTION_DROP:
                try {
                    ClipData data = event.getClipData();
                    // The clip text is the dragged control's components index, negative when the
                    // control is new; its absolute value selects the source. For example "-3"
                    // picks components[3] and passes isNew true.
                    int childIndex = Integer.valueOf(data.getItemAt(0).getText().toString());
                    MultitouchComponent newSource = components.get(Math.abs(childIndex));
                    boolean insertBefore = ((MultitouchComponent) v).getInsertBeforeParent();
                    newSource.setEditMode(-1);
                    listener.onComponentDropped(this, newSource, childIndex < 0, (MultitouchComponent) v, insertBefore);
                    dragging = false;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Unhandled actions and caught exceptions also return true.
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Unchanged layouts are rechecked only while the post-incremented counter is at most 2, so
        // the first three unchanged passes after configure run the checks and later ones return at
        // once.
        if (!changed && layoutPasses++ > 2) return;
        boolean tooWide = false;
        totalWidth = 0;
        final Vector<MultitouchComponent> oversized = new Vector<>();
        // A control is collected when wider than its parent minus both margins, or taller than
        // that and not yet collected. Width is summed only for controls isTopLevel accepts, and a
        // multi-stream control is visited once per stream.
        for (MultitouchComponent comp : components) {
            if (isTopLevel(comp)) totalWidth += comp.getWidth();
            ViewGroup parent = (ViewGroup) comp.getParent();
            if (comp.getWidth() <= parent.getWidth() - margin * 2
                    && (comp.getHeight() <= parent.getHeight() - margin * 2 || oversized.contains(comp))) continue;
            oversized.add(comp);
        }
        // The limit is the full screen width in portrait or wide layout and half of it otherwise;
        // at 2400 px landscape it is 1200 px.
        if (totalWidth > getResources().getDisplayMetrics().widthPixels / (portrait || wideLayout ? 1 : 2)
                && getIntAttribute(node2, "width", 0) == -1) {
            tooWide = true;
        }
        if (oversized.size() > 0 || tooWide) {
            final boolean resetWidth = tooWide;
            // Posting defers the layout param changes until the current layout pass has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (resetWidth) {
                            // Removing the attribute makes getIntAttribute return 0 for it
                            // afterwards, so tooWide cannot trigger again for this node.
                            node2.removeAttribute("width");
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sliderContainer.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // With WRAP_CONTENT the container takes its content width, and the
                            // minimum width keeps it at least as wide as the measured total.
                            sliderContainer.setMinimumWidth(totalWidth);
                            sliderContainer.setLayoutParams(lp);
                            sliderContainer.requestLayout();
                        }
                        for (MultitouchComponent comp : oversized) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) comp.getLayoutParams();
                            // 1: width was shrunk, 0: height was shrunk
                            int shrunk = -1;
                            ViewGroup parent = (ViewGroup) comp.getParent();
                            // Width takes precedence: a control both too wide and too tall is only
                            // narrowed in this run. A control collected for exceeding the parent
                            // minus margins but not the parent itself matches neither branch,
                            // keeps shrunk at -1 and only has its params set again.
                            if (comp.getWidth() > parent.getWidth()) {
                                lp.width = parent.getWidth() - margin * 2;
                                shrunk = 1;
                            } else if (comp.getHeight() > parent.getHeight()) {
                                // Shrinks to the parent height minus both margins.
                                lp.height = parent.getHeight() - margin * 2;
                                // Buttons and drum pads rescale their width by their preferred
                                // width-to-height ratio so their shape is kept.
                                if (comp instanceof Button) {
                                    lp.width = (int) (lp.height * (((Button) comp).getPreferredSize()[0] / ((Button) comp).getPreferredSize()[1]));
                                } else if (comp instanceof DrumPad) {
                                    lp.width = (int) (lp.height * (((DrumPad) comp).getPreferredSize()[0] / ((DrumPad) comp).getPreferredSize()[1]));
                                }
                                shrunk = 0;
                            }
                            comp.setLayoutParams(lp);
                            try {
                                // After shrinking, the wrapper and enclosing group are switched to
                                // wrap content on the other axis unless they have a fixed size
                                // smaller than the control, so they follow its new size.
                                LinearLayout.LayoutParams parentLp = (LinearLayout.LayoutParams) ((ViewGroup) comp.getParent()).getLayoutParams();
                                ViewGroup group = comp.getParentGroup(true);
                                LinearLayout.LayoutParams groupLp = (LinearLayout.LayoutParams) group.getLayoutParams();
                                if (shrunk == 0) {
                                    if (!hasFixedSize(parentLp, 0) || parentLp.width >= comp.getWidth()) {
                                        parentLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                    // For the group, && binds tighter than ||: it wraps when it is
                                    // vertical and not fixed, or whenever its width is at least
                                    // the control's.
                                    if (((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL && !hasFixedSize(groupLp, 0)
                                            || groupLp.width >= comp.getWidth()) {
                                        group.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                    continue;
                                }
                                // Mirrors the height case for the heights of the wrapper and group
                                // after a width shrink.
                                if (shrunk == 1) {
                                    if (!hasFixedSize(parentLp, 1) || parentLp.height >= comp.getHeight()) {
                                        parentLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                    if (((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL && !hasFixedSize(parentLp, 1)
                                            || parentLp.height >= comp.getHeight()) {
                                        group.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        oversized.removeAllElements();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Attaches onDrag to every control except the dragged view, so it never becomes its own drop
     * target; multi-stream controls get the same listener set once per entry.
     */
    public void setDragListeners(View view) {
        for (MultitouchComponent comp : components) {
            if (comp.equals(view)) continue;
            comp.setOnDragListener(this);
        }
    }

    public void setRevertable(boolean revertable) {
        this.revertable = revertable;
    }

    /**
     * Stores the skin for controls built later and gives every current control a renderer from it;
     * controls that are not Skinnable or whose renderer creation fails are skipped silently.
     */
    public void setSkin(Skin skin) {
        this.skin = skin;
        if (components == null) return;
        for (MultitouchComponent sc : components) {
            try {
                ((Skinnable) sc).setRenderer(this.skin.createRenderer((Skinnable) sc));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            ObjectTunnel.storedValues[padId + sourceOffset] = new float[values.length];
            System.arraycopy(values, 0, ObjectTunnel.storedValues[padId + sourceOffset], 0, values.length);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes values for fader-type controls from their current position, then stores values and
     * label texts in the pad's slot. A fader at 64 of maximum 127 stores 0.504; other control
     * types keep the value last written into values. Any exception aborts the save silently.
     */
    public void saveState() {
        try {
            String[][] texts = new String[2][components.size()];
            for (int i = 0; i < components.size(); i++) {
                if (isFaderKind(components.get(i))) {
                    values[i] = (float) components.get(i).getValue() / components.get(i).getMaximum();
                }
                // Label texts are collected by components index, up to the number of labels.
                if (i < labels.size()) texts[0][i] = labels.get(i).getText().toString();
                if (i < valueLabels.size()) texts[1][i] = valueLabels.get(i).getText().toString();
            }
            // The slot is reallocated when missing or sized for a different number of streams, so
            // it always receives a full copy.
            if (ObjectTunnel.storedValues[padId + sourceOffset] == null
                    || ObjectTunnel.storedValues[padId + sourceOffset].length != components.size()) {
                ObjectTunnel.storedValues[padId + sourceOffset] = new float[components.size()];
            }
            System.arraycopy(values, 0, ObjectTunnel.storedValues[padId + sourceOffset], 0, components.size());
            ObjectTunnel.storeLabels(padId + sourceOffset, texts);
        } catch (Exception e) {
        }
    }

    public void saveValues() { saveState(); }

    /**
     * Same as configure; the node must already be set by load or loadPad.
     */
    public byte[][] buildMappings(int padId, SliderListener listener) { return configure(padId, listener); }

    /**
     * Rebuilds the whole pad from node2 and returns one MIDI byte array per stream, or null when
     * there is no node or the pad is marked inactive. It picks the storage slot and layout mode
     * from the listener, places the slider container in the matching scroll view, builds all
     * controls, then sets each control to its stored or default value.
     */
    public byte[][] configure(int padId, SliderListener listener) {
        if (node2 == null) return null;
        this.padId = padId;
        // The listener type selects the slot offset: 1 for a KeyboardActivity, 3 for a
        // WorkshopActivity, 0 otherwise.
        sourceOffset = 0;
        if (listener instanceof KeyboardActivity) {
            this.sourceOffset = 1;
        } else if (listener instanceof WorkshopActivity) {
            this.sourceOffset = 3;
        }
        // The listener must also be a MIDISubActivity, or this cast throws out of configure; modes
        // 3, 4 and 6 change the layout below.
        final int mode = ((MIDISubActivity) listener).mode;

        this.listener = listener;
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        float aDensity = dm.density;
        // Example: 1200 x 1920 px at density 2.0 is 600 dp on its short side, so it counts as
        // large.
        largeScreen = Math.min(dm.widthPixels, dm.heightPixels) / aDensity >= 540 && aDensity <= 2.5f;
        portrait = dm.widthPixels < dm.heightPixels;
        // Mode 6 always uses the wide layout; mode 4 uses it only when the "kb_xylayout"
        // preference is "3", and a failed preference read leaves it off.
        wideLayout = mode == 6;
        if (mode == 4) {
            try {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
                wideLayout = p.getString("kb_xylayout", "1").equals("3");
            } catch (Exception e) {
            }
        }
        // Example: the default 2 dp at density 3.0 gives a 6 px margin.
        margin = (int) (getIntAttribute(node2, "dm", 2) * aDensity);

        // Orientation 1 is vertical, 2 follows the device, anything else is horizontal. With 2 the
        // configuration value is used, which is 1 in portrait and 2 in landscape, so portrait
        // becomes vertical.
        int globalOrientation = node2.hasAttribute("orientation") ? Integer.parseInt(node2.getAttribute("orientation")) : 0;
        boolean autoSized = globalOrientation == 2;
        if (autoSized) {
            globalOrientation = getContext().getResources().getConfiguration().orientation;
        }

        // Collapses every value but 1 to horizontal, including the landscape value 2.
        globalOrientation = globalOrientation == 1 ? 1 : 0;
        horizontalScroll = (HorizontalScrollView) findViewById(ViewIds.ms_scrollview);
        horizontalScroll.setHorizontalScrollBarEnabled(false);
        horizontalScroll.setFocusable(false);
        verticalScroll = (ScrollView) findViewById(ViewIds.msv_scrollview);
        verticalScroll.setVerticalScrollBarEnabled(false);
        verticalScroll.setFocusable(false);
        final int oCopy = globalOrientation;
        // Reports the offsets of the scroll view chosen by this configure's orientation; it is
        // added to both views' observers and listener failures are ignored.
        final ViewTreeObserver.OnScrollChangedListener sclistener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                try {
                    MultiSlider.this.listener.onScrollChanged(MultiSlider.this.padId, (oCopy == 1 ? verticalScroll : horizontalScroll).getScrollX(),
                            (oCopy == 1 ? verticalScroll : horizontalScroll).getScrollY());
                } catch (Exception e) {
                }
            }
        };
        horizontalScroll.getViewTreeObserver().addOnScrollChangedListener(sclistener);
        verticalScroll.getViewTreeObserver().addOnScrollChangedListener(sclistener);

        sliderContainer = (ViewGroup) findViewById(ViewIds.ms_sliders);
        sliderContainer.getChildCount();
        // Clears views left from a previous configure before new ones are built.
        sliderContainer.removeAllViews();
        components.removeAllElements();
        // Resets the counter so onLayout rechecks sizes for the new controls.
        layoutPasses = 0;

        // Vertical layout: the container is moved into the vertical scroll's inner container and
        // stacks controls top to bottom.
        if (globalOrientation == 1) {
            horizontalScroll.setVisibility(View.GONE);
            ((ViewGroup) sliderContainer.getParent()).removeView(sliderContainer);
            // A height of -1, from the attribute or as the follow-device default, becomes a
            // computed height: 74 percent of the screen in mode 3, otherwise full height, or half
            // in non-wide portrait; a 2000 px tall portrait screen in a normal mode gives 1000 px.
            // A height of 0 or below -2 falls back to wrap content, while -2 and positive values
            // are kept.
            int h = MidiMapIO.getIntAttributeOrDefault(node2, "height", autoSized ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            if (h == -1) {
                h = mode == 3 ? (int) (dm.heightPixels * 0.74f) : dm.heightPixels / (portrait && !wideLayout ? 2 : 1);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                findViewById(ViewIds.msv_slidercontainer).setLayoutParams(p);
            } else if (h == 0 || h < -2) h = ViewGroup.LayoutParams.WRAP_CONTENT;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            ((ViewGroup) findViewById(ViewIds.msv_slidercontainer)).addView(sliderContainer, lp);
            ((LinearLayout) sliderContainer).setOrientation(LinearLayout.VERTICAL);
            verticalScroll.setVisibility(View.VISIBLE);
        } else {
            // Horizontal layout only moves the container when the vertical scroll view is
            // currently shown; otherwise it stays in place and only an explicit width attribute is
            // reapplied.
            if(verticalScroll.getVisibility() == View.VISIBLE) {
                verticalScroll.setVisibility(View.GONE);
                ((ViewGroup) sliderContainer.getParent()).removeView(sliderContainer);

                int w = MidiMapIO.getIntAttributeOrDefault(node2, "width", autoSized ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
                if (w == -1) {
                    // Width -1 becomes half the screen width in mode 3, otherwise the full width
                    // in portrait or wide layout and half otherwise; 2400 px landscape in a normal
                    // mode gives 1200 px.
                    w = mode == 3 ? dm.widthPixels / 2 : dm.widthPixels / (portrait || wideLayout ? 1 : 2);
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
                    findViewById(ViewIds.ms_slidercontainer).setLayoutParams(p);
                } else if (w == 0 || w < -2) w = ViewGroup.LayoutParams.WRAP_CONTENT;

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) findViewById(ViewIds.ms_slidercontainer)).addView(sliderContainer, lp);
                ((LinearLayout) sliderContainer).setOrientation(LinearLayout.HORIZONTAL);
                horizontalScroll.setVisibility(View.VISIBLE);
            } else {
                // Without a width attribute the container keeps its current layout params here.
                if(node2.hasAttribute("width")) {
                    int w = MidiMapIO.getIntAttributeOrDefault(node2, "width", autoSized ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (w == -1) {
                        w = dm.widthPixels / (portrait || wideLayout ? 1 : 2);
                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
                        findViewById(ViewIds.ms_slidercontainer).setLayoutParams(p);
                    } else if (w == 0 || w < -2) w = ViewGroup.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
                    sliderContainer.setLayoutParams(lp);
                }
            }
        }
        // Cleared again before building, so components, labels and valueLabels all restart from
        // empty together.
        components.removeAllElements();
        labels.removeAllElements();
        valueLabels.removeAllElements();

        // An inactive pad is left empty and callers receive null.
        if (node2.hasAttribute("active") && node2.getAttribute("active").equalsIgnoreCase("false")) return null;

        if (node2.hasAttribute("color")) {
            String[] values1 = node2.getAttribute("color").split(",");
            try {
                // Only the first comma-separated value is used, as hex with an optional "0x"
                // prefix; parsing as a long and casting lets an eight-digit ARGB value with the
                // top bit set become a negative int color.
                int support = (int) Long.parseLong(values1[0].substring(values1[0].startsWith("0x") ? 2 : 0), 16);
                sliderContainer.setBackgroundColor(support);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // No color attribute means a transparent container, clearing any color from a
                // previous configure.
                sliderContainer.setBackgroundColor(0);
            } catch (Exception e) {
            }
        }
        try {
            applyPadding(sliderContainer, node2);
            applyMargins((LinearLayout.LayoutParams) sliderContainer.getLayoutParams(), node2);
        } catch (Exception e) {
        }

        // Depth-first build; the returned vector has one entry per stream, in the same order as
        // components.
        Vector<byte[]> initData = buildControls(node2, sliderContainer, globalOrientation, new Vector<byte[]>());

        byte[][] initData2 = new byte[initData.size()][];
        initData.copyInto(initData2);
        // Sized after building so values and components share indexes.
        values = new float[components.size()];
        // A slot without stored values is first seeded from each control's defaults and saved, so
        // later configures restore instead of reseeding.
        if (ObjectTunnel.storedValues[padId + sourceOffset] == null) {
            ObjectTunnel.storedValues[padId + sourceOffset] = new float[components.size()];
            for (int c = 0; c < components.size(); c++) {
                MultitouchComponent comp = components.get(c);
                if(comp.getNumStreams() == 1) {
                    float aValue = comp.getDefaultValue();
                    // A single-stream control whose first two init bytes are 0xff and 0x11 starts
                    // from an ObjectTunnel channel value instead of its default: the channel is
                    // the third byte when at most 8, otherwise the last selected one, and the
                    // value is divided by the control's maximum.
                    if ((initData2[c][0] & 0xff) == 0xff && initData2[c][1] == 0x11) {
                        aValue = (initData2[c][2] <= 0x08 ? ObjectTunnel.getChannelValue(initData2[c][2], false)
                                : ObjectTunnel.getChannelValue(ObjectTunnel.getInstance().getLastSelected(), false)) / comp.getMaximum();
                    }
                    ObjectTunnel.storedValues[padId + sourceOffset][c] = aValue;
                    values[c] = aValue;
                } else {
                    // Multi-stream controls store each stream's own value and skip their remaining
                    // duplicate entries: a two-stream control at c = 4 fills slots 4 and 5, c
                    // becomes 5 and the loop continues at 6.
                    for(int i = 0; i < comp.getNumStreams(); i++) {
                        ObjectTunnel.storedValues[padId + sourceOffset][c+i] = comp.getFloatValueAt(i);
                        values[c+i] = comp.getFloatValueAt(i);
                    }
                    c += (comp.getNumStreams()-1);
                }
            }
        } else {
            // Restores only the overlap of stored and current lengths, so extra streams in a
            // larger layout stay 0; stored entries of -1 also leave the slot at 0.
            for (int k = 0; k < Math.min(values.length, ObjectTunnel.storedValues[padId + sourceOffset].length); k++) {
                if (ObjectTunnel.storedValues[padId + sourceOffset][k] != -1) values[k] = ObjectTunnel.storedValues[padId + sourceOffset][k];
            }
        }

        // Pushes values into the controls with the same stride as the seeding loop, one
        // applyFloatValue per stream.
        for (int c = 0; c < components.size(); c++) {
            MultitouchComponent comp = components.get(c);
            if(comp.getNumStreams() == 1) {
                comp.applyFloatValue(0, values[c]);
            } else {
                for(int i = 0; i < comp.getNumStreams(); i++) {
                    comp.applyFloatValue(i, values[c+i]);
                }
                c+=(comp.getNumStreams()-1);
            }
        }

        return initData2;
    }

    @Override
    public String getNodeName() {
        return "control";
    }

    @Override
    public void loadPad(Element node, boolean ioCall) {
        node2 = node;
        if (!ioCall) return;
        try {
            ((EditableSubActivity) getContext()).setPadMapValue(padId, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public Element getXMLNode() {
        return node2;
    }

    /** Rebuilds the pad from its node after the node's structure was edited. */
    public void refresh() {
        loadPad(node2, true);
    }


    @Override
    public void setEditMode(int mode) {
        for (MultitouchComponent c : components) c.setParentEditMode(mode);

        if (mode != editMode && editMode != -1) {
            editMode = mode;
            this.setPadValue(-1, (byte) 0);
        }
        editMode = mode;
    }

    @Override
    public int getEditMode() {
        return editMode;
    }

    /**
     * Returns the first entry with a control edit mode set; for a multi-stream control that is its
     * first stream entry.
     */
    public MultitouchComponent getEditedControl() {
        for (int i = 0; i < components.size(); i++)
            if (components.get(i).getEditMode() != -1) return components.get(i);
        return null;
    }

    @Override
    public void removePad(int index) {
        if (index == -2) removePad(-1);
        try {
            if (index == -1) {
                for (MultitouchComponent c : components) c.setEnabled(true);
                return;
            }
            if (index >= 0) {
                components.get(index).setEnabled(false);
                return;
            }
            if (index != -2) return;
        } catch (Exception e) {
            return;
        }
        // disable a random selection of controls
        int max = Math.max(2, components.size() / 4);
        for (int i = 0; i < max; i++) {
            try {
                components.get((int) (Math.random() * components.size())).setEnabled(false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean accept(MotionEvent event, int pointerIndex) {
        int action = event.getAction();
        int pointerID = event.getPointerId(pointerIndex);
        // Without a listener from configure nothing is accepted.
        if (listener == null) return false;
        boolean isDown = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ||
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
        final int type = action & MotionEvent.ACTION_MASK;
        try {
            if (type == MotionEvent.ACTION_MOVE) {
                // In edit mode 6 the holding control is also dragged; the first holder that
                // accepts ends handling, and refusals fall through to the hit test below.
                for (int i = 0; i < components.size(); i++) {
                    if (components.get(i).hasPointer(pointerID)) {
                        if (editMode == 6) {
                            components.get(i).onDrag(event.getX(), event.getY());
                        }
                        if (components.get(i).accept(event, pointerIndex)) return true;
                    }
                }
                // Revert swipe: with revertable set and a tracked start, more than 60 dp of
                // horizontal travel below the top of the first visible label sends the -2 command
                // and stops tracking. At density 2.0 the travel must exceed 120 px.
                if (revertable && dragStartX > 0) {
                    if (Math.abs(event.getX(pointerIndex) - dragStartX) > density * 60) {
                        // With no visible label the move is consumed without further checks.
                        if (getFirstLabel() == null) return true;
                        getFirstLabel().getLocationOnScreen(location2);
                        if (event.getY(pointerIndex) > location2[1]) {
                            dragStartX = -1;
                            lastTouchTime = System.currentTimeMillis();
                            listener.sendValue(padId, -2, 0, 0);
                            return true;
                        }
                    }
                }
            } else if (type == MotionEvent.ACTION_POINTER_UP) {
                // Only the pointer that actually went up handles this event; other pointers of the
                // same event return false.
                if (event.getPointerId(event.getActionIndex()) != pointerID) return false;
                pointerCount--;
                dragStartX = -1;
                for (int i = 0; i < components.size(); i++) {
                    if (components.get(i).hasPointer(pointerID)) {
                        boolean result = components.get(i).accept(event, pointerIndex);
                        // The control releases this pointer so another pointer can claim it.
                        components.get(i).singlePointerId = -1;
                        if (result) return true;
                    }
                }
            } else if (type == MotionEvent.ACTION_UP) {
                // Final up: every control holding the pointer gets the event and every control's
                // claim is cleared; result keeps only the last holder's answer.
                float dragDistance = Math.abs(event.getX() - dragStartX);
                dragStartX = -1;
                boolean result = false;


                for (int i = 0; i < components.size(); i++) {
                    if (components.get(i).hasPointer(pointerID)) result = components.get(i).accept(event, pointerIndex);
                    components.get(i).singlePointerId = -1;
                }

                pointerCount = 0;
                if (result) return true;
                // An up that neither a control nor the scroll view consumed is reported, except
                // within one second of a revert swipe.
                if (!handleScrollTouch(event, pointerID) && System.currentTimeMillis() - lastTouchTime > 1000)
                    listener.onUnhandledTouch(event, pointerIndex);
                return false;
            }

            // Records the pointer count; the first pointer also sets the drag start and the scroll
            // offset that handleScrollTouch compares against.
            if (isDown) {
                pointerCount = event.getPointerCount();
                if (pointerCount == 1) {
                    dragStartX = (int) event.getX();
                    float dragStartY = event.getY();
                    if (horizontalScroll.getVisibility() == View.VISIBLE)
                        scrollStartX = horizontalScroll.getScrollX();
                    else if (verticalScroll.getVisibility() == View.VISIBLE)
                        scrollStartY2 = verticalScroll.getScrollY();
                }
                long now = System.currentTimeMillis();
            }

            // Hit test against each control's on-screen bounds, also requiring the pointer inside
            // the control's parent view. The first control with a free pointer slot that accepts
            // wins and keeps the pointer as its single pointer if it has none.
            for (int i = 0; i < components.size(); i++) {
                components.get(i).getLocationOnScreen(location2);
                if (event.getX(pointerIndex) > location2[0] && event.getX(pointerIndex) < location2[0] + components.get(i).getWidth()) {
                    if (event.getY(pointerIndex) > location2[1] && event.getY(pointerIndex) < location2[1] + components.get(i).getHeight()) {
                        MultitouchComponent mc = components.get(i);
                        if (!DeviceUtils.isPointerInView(event, pointerIndex, (View) mc.getParent())) continue;
                        if (mc.getFreePointerSlot() >= 0) {
                            if (mc.accept(event, pointerIndex)) {
                                if (mc.singlePointerId < 0) mc.singlePointerId = pointerID;
                                return true;
                            }
                        }
                    }
                }
            }
            // A down of any pointer but the first over the visible footer sends the -1 command;
            // the event still continues below.
            if (footer != null && footer.getVisibility() == VISIBLE) {
                footer.getLocationOnScreen(location2);
                if (event.getY(pointerIndex) > location2[1] && event.getY(pointerIndex) < location2[1] + footer.getHeight()) {
                    if (isDown && pointerID > 0) listener.sendValue(padId, -1, 0, 0);
                }
            }

            // Touches within two seconds of a revert swipe are swallowed.
            if (lastTouchTime > 0 && System.currentTimeMillis() - lastTouchTime < 2000) return true;

        } catch (Exception e) {
        }
        // When the container fits inside the scroll view in both directions there is nothing to
        // scroll, so the touch goes straight to the listener and is consumed.
        if (sliderContainer != null && sliderContainer.getWidth() <= ((View) sliderContainer.getParent().getParent()).getWidth()
                && sliderContainer.getHeight() <= ((View) sliderContainer.getParent().getParent()).getHeight()) {
            listener.onUnhandledTouch(event, pointerIndex);
            return true;
        }

        // Otherwise the scroll view gets the event, and the listener hears of it only when no
        // scroll resulted.
        if (!handleScrollTouch(event, pointerID)) listener.onUnhandledTouch(event, pointerIndex);

        return true;
    }

    /**
     * Feeds the event to whichever scroll view is visible and reports a scroll once it has moved
     * more than 4 dp from the offset stored at the last down; at density 2.5 that is 10 px.
     * Returns false when neither is visible.
     */
    private boolean handleScrollTouch(MotionEvent event, int pointerID) {
        if (horizontalScroll != null && horizontalScroll.getVisibility() == View.VISIBLE) {
            horizontalScroll.onTouchEvent(event);
            return Math.abs(scrollStartX - horizontalScroll.getScrollX()) > density * 4;
        } else if (verticalScroll != null && verticalScroll.getVisibility() == View.VISIBLE) {
            verticalScroll.onTouchEvent(event);
            return Math.abs(scrollStartY2 - verticalScroll.getScrollY()) > density * 4;
        }
        return false;
    }


    @Override
    public void setPadValue(int controlIndex, byte mode) {
        if (controlIndex >= components.size()) controlIndex = -1;
        for (int c = controlIndex < 0 ? 0 : controlIndex; c < (controlIndex < 0 ? components.size() : controlIndex + 1); c++) {
            try {
                MultitouchComponent toChange = components.get(c);
                toChange.setEditMode(controlIndex < 0 || mode <= 0 ? -1 : 5);
                // Clearing all also clears the edit mode of each control's enclosing container.
                if (controlIndex < 0 && mode <= 0) {
                    try {
                        this.containerOf(toChange).setEditMode(-1);
                    } catch (Exception e) {
                    }
                }
                toChange.invalidate();
                if (toChange.getEditMode() != -1) focusControl(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The marked group is always unmarked on clear-all; the selection itself survives only in
        // pad edit mode 6.
        if (selectedGroup != null && controlIndex < 0 && mode <= 0) {
            selectedGroup.setEditMode(-1);
            if (editMode != 6) {
                selectedGroup = null;
                selectionCycleRoot = null;
            }
        }
    }

    @Override
    public Element getPadNode(int index) {
        try {
            return components.get(index).getNode();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public int getPadID() {
        return padId;
    }

    /**
     * textID 0 sets a title label, 1 a value label, and -1 the text of a Timecode at that
     * components index; indexes past the vectors and other IDs are ignored. Title and value labels
     * are indexed per control, not per stream.
     */
    public void setLabelText(int textID, int componentID, String text) {
        try {
            if (textID == 0 && componentID < labels.size())
                labels.get(componentID).setText(text);
            else if (textID == 1 && componentID < valueLabels.size())
                valueLabels.get(componentID).setText(text);
            else if(textID == -1) {
                MultitouchComponent mc = getComponent(componentID);
                if(mc instanceof Timecode) ((Timecode)mc).setText(text);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the view two levels up, since each control sits in its own wrapper LinearLayout
     * inside its group; null when that view is not a MultitouchContainer.
     */
    private MultitouchContainer containerOf(MultitouchComponent mc) {
        try {
            return (MultitouchContainer) mc.getParent().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    public int getSliderCount() {
        return components.size();
    }

    /**
     * Returns the x offset for dimension 0 and y otherwise, from the scroll view chosen by the
     * node's orientation attribute, where only the literal 1 selects the vertical one; 0 on any
     * failure.
     */
    public int getScrollPosition(int dimension) {
        try {
            boolean v = node2.hasAttribute("orientation") && Integer.parseInt(node2.getAttribute("orientation")) == 1;
            if (!v) {
                HorizontalScrollView hs = (HorizontalScrollView) findViewById(ViewIds.ms_scrollview);
                return dimension == 0 ? hs.getScrollX() : hs.getScrollY();
            } else {
                ScrollView vs = (ScrollView) findViewById(ViewIds.msv_scrollview);
                return dimension == 0 ? vs.getScrollX() : vs.getScrollY();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An offset of (0, 0) is ignored; scrolling is posted so it runs after the pending layout,
     * once the content has its size.
     */
    public void scrollToOffset(final int x, final int y) {
        if (x == 0 && y == 0) return;
        try {
            final boolean v = node2.hasAttribute("orientation") && Integer.parseInt(node2.getAttribute("orientation")) == 1;
            if (!v) {
                final HorizontalScrollView hs = (HorizontalScrollView) findViewById(ViewIds.ms_scrollview);
                hs.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hs.scrollTo(x, y);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                final ScrollView vs = (ScrollView) findViewById(ViewIds.msv_scrollview);
                vs.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            vs.scrollTo(x, y);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (verticalScroll.getVisibility() == View.VISIBLE) verticalScroll.scrollTo(x, y);
        else horizontalScroll.scrollTo(x, y);
    }

    /**
     * First label currently shown, or null; accept uses its top edge as the line below which a
     * revert swipe counts.
     */
    public View getFirstLabel() {
        for (TextView l : labels) if (l.isShown()) return l;
        return null;
    }

    /**
     * Cycles the edit selection outward from a clicked control. A first click selects its
     * enclosing group, or hands an already marked group's mode back to the control; each further
     * click on the same control moves to the parent group until a parent is not a container, which
     * wraps to the control alone. A different control restarts the cycle with itself selected.
     * Returns the group, or null when a control is selected.
     */
    public MultitouchContainer selectParentGroup(int indexInGroup) {
        MultitouchComponent clickedComponent = components.get(indexInGroup);
        if (selectionCycleRoot == null || selectionCycleRoot.equals(clickedComponent)) {
            if (selectedGroup != null) {
                try {
                    // A parent that is not a MultitouchContainer throws here, ending the outward
                    // walk.
                    MultitouchContainer newSelectedGroup = (MultitouchContainer) selectedGroup.getParentGroup();
                    selectedGroup.setEditMode(-1);
                    newSelectedGroup.setEditMode(5);
                    selectedGroup = newSelectedGroup;
                    return selectedGroup;
                } catch (ClassCastException e) {
                    if (selectedGroup != null) selectedGroup.setEditMode(-1);
                    selectedGroup = null;
                    selectionCycleRoot = clickedComponent;
                    clickedComponent.setEditMode(5);
                    return null;
                }
            } else {
                selectionCycleRoot = clickedComponent;
                ViewGroup parent = clickedComponent.getParentGroup(true);
                if (parent != null && parent instanceof MultitouchContainer) {
                    MultitouchContainer groupParent = (MultitouchContainer) parent;
                    if (groupParent.getEditMode() == -1) {
                        groupParent.setEditMode(5);
                        selectedGroup = groupParent;
                        clickedComponent.setEditMode(-1);
                        return selectedGroup;
                    } else {
                        // A group already in an edit mode hands that mode to the control and loses
                        // it, leaving no group selected.
                        clickedComponent.setEditMode(groupParent.getEditMode());
                        groupParent.setEditMode(-1);
                        return null;
                    }
                }
            }
        } else {
            if (selectedGroup != null) selectedGroup.setEditMode(-1);
            selectedGroup = null;
            selectionCycleRoot = clickedComponent;
            clickedComponent.setEditMode(5);
            return null;
        }
        return null;
    }

    public MultitouchContainer getSelectedGroup() {
        return selectedGroup;
    }

    public MultitouchComponent getSelectionCycleRoot() {
        return selectionCycleRoot;
    }

    public void clearSelection() {
        if (selectedGroup != null) selectedGroup.setEditMode(-1);
        selectedGroup = null;
        selectionCycleRoot = null;
    }

    public void clearContainerEditMode() {
        try {
            if (((MultitouchContainer) sliderContainer).getEditMode() != -1) {
                ((MultitouchContainer) sliderContainer).setEditMode(-1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the selected group's node is named "controller" or "screen", in any case.
     */
    public boolean isControllerOrScreenSelected() {
        if (selectedGroup == null)
            return false;

        return selectedGroup.getNode().getNodeName().equalsIgnoreCase("controller") ||
                selectedGroup.getNode().getNodeName().equalsIgnoreCase("screen");
    }

    /**
     * A null node selects the root container; otherwise the matching container is searched. The
     * cycle root comes from componentIndex, so an invalid index throws out of this method.
     */
    public void selectNode(Element node, int componentIndex) {
        selectedGroup = node == null ? (MultitouchContainer) sliderContainer : findContainer((MultitouchContainer) sliderContainer, node);
        if (selectedGroup != null) {
            selectedGroup.setEditMode(5);
            selectionCycleRoot = components.get(componentIndex);
        }
    }

    /**
     * Depth-first search of nested containers for the one bound to the node; a null root starts
     * from this view. Children that are not MultitouchContainers are skipped by the caught cast,
     * and their subtrees are not searched.
     */
    private MultitouchContainer findContainer(MultitouchContainer root, Element node) {
        if (root == null) root = this;
        for (int i = 0; i < root.getChildCount(); i++) {
            try {
                MultitouchContainer g = (MultitouchContainer) root.getChildAt(i);
                if (g.getNode().equals(node)) return g;
                g = findContainer(g, node);
                if (g != null) return g;
            } catch (ClassCastException e) {
            }
        }

        return null;
    }

    /**
     * Matches by equality or by sharing the same node, so a rebuilt control maps to its position;
     * returns the first stream entry.
     */
    public int findIndex(MultitouchComponent mc) {
        if (mc == null) return -1;
        for (int i = 0; i < components.size(); i++) {
            if (mc.equals(components.get(i)) || mc.getNode().equals(components.get(i).getNode()))
                return i;
        }
        return -1;
    }

    public MultitouchComponent getComponent(int componentIndex) {
        return components.get(componentIndex);
    }

    /**
     * Builds the children of one element into a parent view and returns initData extended by one
     * MIDI byte array per stream, in the order controls join components. Group children recurse
     * with their own orientation; top-level controls get a sized wrapper, while controls inside a
     * group are added directly.
     */
    private Vector<byte[]> buildControls(Element node, ViewGroup parent, int parentLayout, Vector<byte[]> initData) {
        LinearLayout.LayoutParams lp;
        // Binds the parent container to its node for later selection lookups; plain views are
        // skipped.
        try {
            ((MultitouchContainer) parent).setNode(node);
        } catch (Exception e) {
        }
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        node.getElementsByTagName("control");
        // Number of control children of this element, used for sizing and weights.
        int areaChildren = MidiMapIO.countChildren(node, "control");
        // Inside a nested group only known control types are built; the root container accepts any
        // type createControl knows.
        boolean buildingWithinGroup = parent instanceof MultitouchGroup && !parent.equals(sliderContainer);
        NodeList children2 = node.getChildNodes();
        for (int i = 0; i < children2.getLength(); i++) {
            if (!(children2.item(i) instanceof Element)) continue;
            Element childNode = (Element) children2.item(i);
            String type = childNode.getAttribute("type");
            // Children without a type attribute are skipped.
            if (type == null || type.length() == 0) continue;
            if (buildingWithinGroup && !isControlType(type)) {
                DeviceUtils.logMessage("Invalid child type: " + type);
                continue;
            }

            TouchFilter comp = createControl(type);
            if (comp == null) {
                DeviceUtils.logMessage("failed to make control: " + type);
                continue;
            } else if (comp instanceof MultitouchGroup) {
                // A group without an orientation attribute runs across its parent: vertical
                // parents get horizontal groups and vice versa.
                int ori2 = this.getOrientation2(childNode, parentLayout == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

                ViewGroup pCopy = (ViewGroup) comp;
                setGroupOrientation(pCopy, childNode, ori2);
                applyPadding((View) comp, childNode);

                // When ori2 is 0 or 1, both branches pass the orientation across the parent, since
                // a differing ori2 equals it.
                if (ori2 == parentLayout) {
                    parent.addView((MultitouchGroup) comp, createLayoutParams(childNode, parentLayout == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL));
                } else {
                    parent.addView((MultitouchGroup) comp, createLayoutParams(childNode, ori2));
                }

                // Colors and children are applied after the group is attached; the recursion
                // appends to the same vector.
                applyColors(comp, childNode);
                initData = buildControls(childNode, pCopy, ori2, initData);
            } else {
                // Encoder and rotary types get ID location 4; a scrub type with a "pr" attribute
                // gets that travel range.
                if (type.indexOf("encoder") != -1 || type.indexOf("rotary") != -1)
                    ((Encoder) comp).setIDLoc(4);
                else if (type.indexOf("scrub") != -1 && childNode.hasAttribute("pr"))
                    ((ScrubWheel) comp).setTravelRange(Integer.parseInt(childNode.getAttribute("pr")));

                LinearLayout group = null;
                // Top-level controls get a wrapper LinearLayout tagged "ms_tls" sized along the
                // parent's axis; fader title columns are later added to it too.
                if (!buildingWithinGroup) {
                    group = new LinearLayout(getContext());
                    // The wrapper runs across the parent: vertical under a horizontal parent,
                    // LinearLayout's default horizontal otherwise.
                    if (parentLayout == LinearLayout.HORIZONTAL) {
                        group.setOrientation(LinearLayout.VERTICAL);
                    }
                    // Reference length: full screen width in portrait, otherwise half, or full in
                    // wide layout.
                    int coDim1 = portrait ? dm.widthPixels : dm.widthPixels / (wideLayout ? 1 : 2);

                    // Length along the parent axis, from how many siblings share this type and
                    // whether all of them do.
                    int initLength = this.controlSize(type, this.countControlsOfType(children2, "type", type), this.allChildrenOfType(node, type), parentLayout == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL, true);
                    // Areas of 5 to 7 controls without a compact button group give each control at
                    // least an equal share: 1080 px portrait with 6 controls gives 180 px.
                    if (areaChildren > 4 && areaChildren < 8 && !this.hasCompactGroup(children2))
                        initLength = Math.max(initLength, coDim1 / areaChildren);

                    // Cross size: screen width, halved in landscape, under a vertical parent, and
                    // -1 (MATCH_PARENT) under a horizontal one.
                    coDim1 = parentLayout == LinearLayout.VERTICAL ? dm.widthPixels / (portrait ? 1 : 2) : -1;
                    // Explicit width and height attributes override the computed sizes, and a
                    // non-zero weight replaces the length along the parent axis with 0 plus that
                    // weight.
                    float weight = getFloatAttribute(childNode, "weight", 0);
                    if (parentLayout == LinearLayout.VERTICAL) {
                        int height = getIntAttribute(childNode, "height", initLength);
                        int width = getIntAttribute(childNode, "width", coDim1);
                        lp = weight == 0 ? new LinearLayout.LayoutParams(width, height) : new LinearLayout.LayoutParams(width, 0, weight);
                    } else {
                        int width = getIntAttribute(childNode, "width", initLength);

                        int height = getIntAttribute(childNode, "height", coDim1);
                        lp = weight == 0 ? new LinearLayout.LayoutParams(width, height) : new LinearLayout.LayoutParams(0, height, weight);
                    }
                    parent.addView(group, lp);
                    group.setTag("ms_tls");
                }
                MultitouchComponent mc = (MultitouchComponent) comp;
                // Groups where fader-like and other types, or encoder-like and other types, follow
                // each other use weightOf in addControl.
                boolean autoSized = hasMixedGroup(node);

                // The control index passed is the number of streams built so far, which is also
                // the control's first index in components.
                byte[][] controlData = addControl(mc, initData.size(), childNode, group != null ? group : parent,
                        areaChildren, autoSized, parentLayout);
                for (byte[] streamData : controlData) initData.add(streamData);
            }
        }
        return initData;
    }

    /**
     * Integer attribute, or the default when missing or not a valid integer.
     */
    private int getIntAttribute(Element node, String key, int defaultValue) {
        if(node.hasAttribute(key)) {
            try {
                return Integer.parseInt(node.getAttribute(key));
            } catch(NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Float attribute with the same fallback rule.
     */
    private float getFloatAttribute(Element node, String key, float defaultValue) {
        if(node.hasAttribute(key)) {
            try {
                return Float.parseFloat(node.getAttribute(key));
            } catch(NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }


    /**
     * Case-insensitive substring test, so "small_fader" and "transport_button" match through
     * "fader" and "button".
     */
    private boolean isControlType(String type) {
        type = type.toLowerCase();
        return type.indexOf("encoder") != -1 || type.indexOf("rotary") != -1 || type.indexOf("button") != -1 ||
                type.indexOf("jogwheel") != -1 || type.indexOf("scrubwheel") != -1 ||
                type.indexOf("fader") != -1 || type.indexOf("drawbar") != -1 ||
                type.indexOf("pitchwheel") != -1 || type.indexOf("navigation") != -1 ||
                type.indexOf("label") != -1 || type.indexOf("lcd") != -1 ||
                type.indexOf("led") != -1 || type.indexOf("meter") != -1 ||
                type.indexOf("timecode") != -1 || type.indexOf("space") != -1 ||
                type.indexOf("xypad") != -1 || type.indexOf("chickenhead") != -1 ||
                type.indexOf("drumpad") != -1 || type.indexOf("group") != -1;
    }

    /**
     * Counts element children whose attribute equals value, ignoring case; non-element nodes are
     * skipped by the caught cast.
     */
    private int countControlsOfType(NodeList children, String attribute, String value) {
        int areaChildren = 0;
        for (int i = 0; i < children.getLength(); i++) {
            try {
                if (((Element) children.item(i)).getAttribute(attribute).equalsIgnoreCase(value))
                    areaChildren++;
            } catch (ClassCastException e) {
            }
        }
        return areaChildren;
    }

    /**
     * True when some child group has one or two child nodes and one of them is button-like. The
     * count includes text nodes, so whitespace between elements counts toward that limit.
     */
    private boolean hasCompactGroup(NodeList children) {
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) continue;
            Element childNode = (Element) children.item(i);
            String type = childNode.getAttribute("type");
            if (type.indexOf("group") != -1) {
                NodeList children2 = childNode.getChildNodes();
                if (children2.getLength() > 0 && children2.getLength() < 3) {
                    for (int j = 0; j < children2.getLength(); j++) {
                        try {
                            if (isButtonType(((Element) children2.item(j)).getAttribute("type")))
                                return true;
                        } catch (ClassCastException e) {
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only a "group" element can be mixed. Consecutive control children are compared, skipping
     * comparisons at non-slider types but still remembering them: fader then encoder is mixed,
     * fader then small_fader is not, and fader, label, fader is mixed because the second fader is
     * compared with the label.
     */
    private boolean hasMixedGroup(Element node) {
        if (!node.getAttribute("type").equalsIgnoreCase("group")) return false;
        NodeList children2 = node.getChildNodes();
        String lastChild = null;
        for (int j = 0; j < children2.getLength(); j++) {
            if (!MidiMapIO.isElementNamed(children2.item(j), "control")) continue;
            String currentChild = ((Element) children2.item(j)).getAttribute("type");
            if (isSliderType(currentChild)) {
                if (lastChild != null && !lastChild.equalsIgnoreCase(currentChild)) {
                    if (isFaderLike(currentChild) && !isFaderLike(lastChild)) return true;
                    else if (!isFaderLike(currentChild) && isFaderLike(lastChild)) return true;
                    else if (isEncoderLike(lastChild) && !isEncoderLike(currentChild)) return true;
                    else if (!isEncoderLike(lastChild) && isEncoderLike(currentChild)) return true;
                }
            }
            lastChild = currentChild;
        }
        return false;
    }

    /**
     * Every type except space, label, group and led counts, ignoring case.
     */
    private boolean isSliderType(String type) {
        return (type.equalsIgnoreCase("space") || type.equalsIgnoreCase("label") ||
                type.equalsIgnoreCase("group") || type.equalsIgnoreCase("led")) ? false : true;
    }

    private boolean isFaderLike(String type) {
        return type.equalsIgnoreCase("drawbar") || type.equalsIgnoreCase("pitchwheel") || type.toLowerCase().indexOf("fader") != -1;
    }

    private boolean isEncoderLike(String type) {
        return type.equalsIgnoreCase("encoder") || type.equalsIgnoreCase("jogwheel") || type.toLowerCase().indexOf("scrubwheel") != -1;
    }

    /**
     * The types hasCompactGroup looks for.
     */
    private boolean isButtonType(String type) {
        return type.equalsIgnoreCase("encoder") || type.equalsIgnoreCase("scrubwheel") || type.equalsIgnoreCase("jogwheel") ||
                type.equalsIgnoreCase("button") || type.equalsIgnoreCase("navigation");
    }

    /**
     * Numeric orientation as given; a non-numeric "portrait" or "vertical" gives 1, any other word
     * 0.
     */
    private int getOrientation2(Element childNode, int insteadOf) {
        if (!childNode.hasAttribute("orientation")) return insteadOf;
        String ori = childNode.getAttribute("orientation");
        try {
            return Integer.parseInt(ori);
        } catch (NumberFormatException e) {
            return ori.equalsIgnoreCase("portrait") || ori.equalsIgnoreCase("vertical") ? 1 : 0;
        }
    }

    /**
     * Centers content in both directions; a view that is not a LinearLayout is left unchanged.
     */
    private void setGroupOrientation(ViewGroup parent, Element node, int orientation) {
        try {
            ((LinearLayout) parent).setOrientation(orientation);
            int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            ((LinearLayout) parent).setGravity(gravity);
        } catch (Exception e) {
        }
    }

    /**
     * Numeric gravity attribute, or the default when missing or unparsable.
     */
    private int getGravity(Element childNode, int defaultGravity) {
        if (!childNode.hasAttribute("gravity")) return defaultGravity;
        try {
            return Integer.parseInt(childNode.getAttribute("gravity"));
        } catch (NumberFormatException e) {
            return defaultGravity;
        }
    }


    private boolean isPlainEncoder(MultitouchComponent comp) {
        return comp instanceof Encoder && !(comp instanceof JogShuttle) &&
                !(comp instanceof ScrubWheel);
    }

    private boolean isFaderKind(MultitouchComponent comp) {
        return comp instanceof Fader || comp instanceof Drawbar || comp instanceof PitchWheel;
    }

    private boolean isEncoder(MultitouchComponent comp) {
        return comp instanceof Encoder;
    }

    /**
     * Types whose negative incoming value may be centered at 0.5 by applyValue.
     */
    private boolean isFaderComponent(MultitouchComponent comp) {
        return comp instanceof Fader || comp instanceof PitchWheel || comp instanceof Encoder;
    }

    /**
     * False only when the control's view parent is not the root container and its node's parent
     * element has type "group", matched case-sensitively; any exception also gives false.
     * Top-level controls sit in wrappers, so their view parent is never the root container and the
     * XML parent's type decides.
     */
    private boolean isTopLevel(MultitouchComponent comp) {
        boolean topLevel = false;
        try {
            if (!comp.getParent().equals(sliderContainer)
                    && ((Element) comp.getNode().getParentNode()).getAttribute("type").equals("group")) {
                return topLevel;
            }
            topLevel = true;
        } catch (Exception e) {
        }
        return topLevel;
    }

    /**
     * A dimension is fixed when positive, or zero with a positive weight; dimension 0 checks
     * width, any other height. WRAP_CONTENT and MATCH_PARENT are negative and never fixed.
     */
    private boolean hasFixedSize(LinearLayout.LayoutParams params, int dimension) {
        if (dimension == 0) {
            return params.width > 0 || params.width == 0 && params.weight > 0.0f;
        }
        return params.height > 0 || params.height == 0 && params.weight > 0.0f;
    }

    /**
     * True when every control child has this type, ignoring case, including when there are none.
     */
    private boolean allChildrenOfType(Element node, String type) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!MidiMapIO.isElementNamed(children.item(i), "control")) continue;
            if (!((Element) children.item(i)).getAttribute("type").equalsIgnoreCase(type))
                return false;
        }
        return true;
    }

    /**
     * Layout params for a nested group. A weight in (0, 1] is used as given; a group inside two or
     * more groups gets an equal share by its parent's child node count, text nodes included;
     * otherwise a vertical-orientation group uses its width in dp, else the widest default of its
     * controls, else wrap content. Returns null if anything throws.
     */
    private LinearLayout.LayoutParams createLayoutParams(Element childNode, int orient) {
        try {
            float weight = MidiMapIO.getFloatAttribute(childNode, "weight", 0);
            int w = MidiMapIO.getIntAttributeOrDefault(childNode, "width", 0);
            MidiMapIO.getIntAttributeOrDefault(childNode, "height", 0);
            // dp to px: a width of 100 at density 2.0 becomes 200.
            w *= density;

            LinearLayout.LayoutParams lp = null;
            if (orient == LinearLayout.VERTICAL) {
                if (weight > 0.0f && weight <= 1.0f)
                    lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
                else if (this.groupDepth(childNode) > 1)
                    lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f / childNode.getParentNode().getChildNodes().getLength());
                else {
                    if (w == 0) w = maxControlSize(childNode);
                    lp = new LinearLayout.LayoutParams(w == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : w, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            } else {
                if (weight > 0.0f && weight <= 1.0f)
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
                else if (this.groupDepth(childNode) > 1)
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f / childNode.getParentNode().getChildNodes().getLength());
                else lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (childNode.hasAttribute("margin")) applyMargins(lp, childNode);
            return lp;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Widest default size among all descendant controls, since getElementsByTagName searches the
     * whole subtree; unlisted types add nothing, so 0 is possible.
     */
    private int maxControlSize(Element group) {
        NodeList childControls = group.getElementsByTagName("control");
        int maxChildWidth = 0;
        for (int i = 0; i < childControls.getLength(); i++) {
            String type = ((Element) childControls.item(i)).getAttribute("type").toLowerCase();
            switch (type) {
                case "led":
                    maxChildWidth = Math.max(maxChildWidth, (int) (density * 40));
                    break;
                case "fader":
                case "small_fader":
                case "drawbar":
                case "pitchwheel":
                case "button":
                case "label":
                case "lcd":
                    maxChildWidth = Math.max(maxChildWidth, (int) (density * 80));
                    break;
                case "transport_button":
                    maxChildWidth = Math.max(maxChildWidth, (int) (density * 100));
                    break;
                case "encoder":
                    maxChildWidth = Math.max(maxChildWidth, (int) (density * 120));
                    break;
            }
        }
        return maxChildWidth;
    }

    private int controlSizeDefault(String type, int numChildren, boolean autoSize, int direction) {
        return controlSize(type, numChildren, autoSize, direction, false);
    }

    /**
     * Default length in pixels along the parent axis. Fader types with several siblings, or with
     * minimal set, share the reference width, more tightly in auto-sized areas of 8 or more; a
     * single one fills or wraps by direction. Example: 1080 px portrait at density 3.0, not large,
     * four faders: 1080 / 6 - 9 = 171 px.
     */
    private int controlSize(String type, int numChildren, boolean autoSize, int direction, boolean minimal) {
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        // Reference lengths: width in portrait or half width in landscape, and half height in
        // portrait or full height in landscape.
        int coDim1 = portrait ? dm.widthPixels : dm.widthPixels / 2;
        int coDim2 = portrait ? dm.heightPixels / 2 : dm.heightPixels;
        // A null type counts as a fader.
        if (type == null || type.equalsIgnoreCase("fader")) {
            if (numChildren > 1 || minimal) {
                if (numChildren >= 9 && autoSize) return (int) (coDim1 / 9f - 1.5f * density);
                else if (numChildren == 8 && autoSize) return (int) (coDim1 / 7.8f - 2 * density);
                return (int) (coDim1 / (largeScreen && portrait ?  7.2f : 6f) - 3 * density);
            } else
                return direction != LinearLayout.VERTICAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (type.equalsIgnoreCase("small_fader")) {
            if (numChildren > 1 || minimal) {
                if (numChildren >= 9 && autoSize) return (int) (coDim1 / 9f);
                else if (numChildren == 8 && autoSize) return (int) (coDim1 / 8f);
                return (int) (coDim1 / 7f);
            } else return direction != LinearLayout.VERTICAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (type.equalsIgnoreCase("drawbar")) {
            if (numChildren > 1 || minimal) {
                if (numChildren >= 9 && autoSize) return (int) (coDim1 / 9f);
                else return (int) (coDim1 / 8f);
            } else return direction != LinearLayout.VERTICAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (type.equalsIgnoreCase("pitchwheel"))
            return (int) (coDim1 / (largeScreen && portrait ?  7.5f : 6.5f));
        else if (type.equalsIgnoreCase("space"))
            return direction == LinearLayout.VERTICAL ? (int) (coDim1 / 11f) : (int) (coDim2 / 11f);
        else if (type.equalsIgnoreCase("navigation"))
            return (int) (coDim1 / 2.5f);
        else if (isEncoderLike(type))
            return (int) (120 * density);
        else if (type.equalsIgnoreCase("meter"))
            return (int) (12 * density);
        else return (int) (80 * density);
    }

    /**
     * Parses every comma-separated hex value; a group uses the first as background, a control gets
     * the whole list. Any parse failure drops all colors for this node silently.
     */
    private void applyColors(TouchFilter control, Element childNode) {
        try {
            if (!childNode.hasAttribute("color")) return;
            String[] values = childNode.getAttribute("color").split(",");
            int[] colors = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                colors[i] = (int) Long.parseLong(values[i].substring(values[i].startsWith("0x") ? 2 : 0), 16);
            }
            if (control instanceof MultitouchGroup) {
                ((MultitouchGroup) control).setBackgroundColor(colors[0]);
            } else if (control instanceof MultitouchComponent) {
                ((MultitouchComponent) control).setCustomColors(colors);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases every control's pointer claim.
     */
    public void resetPointerIds() {
        if (components == null) return;
        for (int i = 0; i < components.size(); i++) {
            try {
                components.get(i).singlePointerId = -1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Components index of the first entry equal to comp, or -1.
     */
    public int indexOf2(MultitouchComponent comp) {
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).equals(comp)) return i;
        }
        return -1;
    }

    /**
     * An explicit weight wins; otherwise fader-like and unmatched types share equally, buttons get
     * 1/8 or 1/6 and encoders 1/5 or 1/4 by screen size. An unparsable weight attribute throws.
     */
    private float weightOf(Element childNode, int numChildren) {
        String type = childNode.getAttribute("type");
        float weight;

        if (childNode.hasAttribute("weight")) weight = Float.parseFloat(childNode.getAttribute("weight"));
        else if (isFaderLike(type)) weight = 1f / numChildren;
        else if (type.indexOf("button") != -1) {
            weight = 1f / (largeScreen ? 8f : 6f);
        } else if (type.indexOf("encoder") != -1) {
            weight = 1f / (largeScreen ? 5f : 4f);
        } else weight = 1f / numChildren;

        return weight;
    }

    /**
     * Selects the root container with control 0 as cycle root, then clears that control's edit
     * mode; failures such as an empty pad are ignored.
     */
    public void resetSelection() {
        try {
            selectNode(null, 0);
            selectionCycleRoot.setEditMode(-1);
        } catch (Exception e) {
        }
    }

    /**
     * Stream 0 reads attribute "midi" and stream n reads "midi_n", so stream 2 uses "midi_2". A
     * missing attribute, or a null result from parsing and padding, gives three 0xff bytes.
     */
    private byte[] getMidiBytes(Element c, int streams) {
        String midiType = "midi";
        if (streams > 0) midiType += "_" + streams;
        byte[] midiBytes = null;

        if (c.hasAttribute(midiType))
            midiBytes = DeviceUtils.padMessage(DeviceUtils.parseBytes(c.getAttribute(midiType)));

        if (midiBytes == null) midiBytes = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff};


        return midiBytes;
    }

    /**
     * Parses "margin" as left, top, right, bottom in dp, split on commas if any comma is present,
     * else on spaces. One value applies to all sides; two or three use the first for left and
     * right and the second for top and bottom. Empty entries count as 0. "4 8" at density 2.0
     * gives 8, 16, 8, 16 px. Returns false without changes on bad input.
     */
    private boolean applyMargins(LinearLayout.LayoutParams params, Element childNode) {
        if (!childNode.hasAttribute("margin")) return false;
        String[] values = childNode.getAttribute("margin").split(childNode.getAttribute("margin").indexOf(",") == -1 ? " " : ",");
        if (values.length < 4)
            values = new String[]{values[0], values.length > 1 ? values[1] : values[0], values[0], values.length > 1 ? values[1] : values[0]};

        for (int i = 0; i < values.length; i++) {
            if (values[i].length() == 0) values[i] = "0";
        }

        try {
            params.setMargins((int) (Integer.parseInt(values[0]) * density), (int) (Integer.parseInt(values[1]) * density),
                    (int) (Integer.parseInt(values[2]) * density), (int) (Integer.parseInt(values[3]) * density));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same format as applyMargins but without the empty-entry rule. The root container without a
     * padding attribute is reset to zero; bad values leave padding unchanged.
     */
    private void applyPadding(View parent, Element childNode) {
        if (!childNode.hasAttribute("padding")) {
            if (parent.equals(sliderContainer)) {
                parent.setPadding(0, 0, 0, 0);
            }
            return;
        }
        String[] values = childNode.getAttribute("padding").split(childNode.getAttribute("padding").indexOf(",") == -1 ? " " : ",");
        if (values.length < 4)
            values = new String[]{values[0], values.length > 1 ? values[1] : values[0], values[0], values.length > 1 ? values[1] : values[0]};

        try {
            parent.setPadding((int) (Integer.parseInt(values[0]) * density), (int) (Integer.parseInt(values[1]) * density),
                    (int) (Integer.parseInt(values[2]) * density), (int) (Integer.parseInt(values[3]) * density));
        } catch (Exception e) {
        }
    }

    /**
     * Counts the chain of direct ancestors whose type is "group", stopping at the first that is
     * not.
     */
    private int groupDepth(Element node) {
        int depth = 0;
        while (node != null && node.getParentNode() != null &&
                ((Element) node.getParentNode()).getAttribute("type").equalsIgnoreCase("group")) {
            depth++;
            node = (Element) node.getParentNode();
        }
        return depth;
    }

    /**
     * Maps a control back to its type name; the first matching instanceof wins, so a subclass must
     * be listed before its parent class to get its own name.
     */
    private String typeName(MultitouchComponent comp) {
        if (comp instanceof SmallFader) return "small_fader";
        if (comp instanceof Fader) return "fader";
        if (comp instanceof Drawbar) return "drawbar";
        if (comp instanceof PitchWheel) return "pitchwheel";
        if (comp instanceof ScrubWheel) return "scrubwheel";
        if (comp instanceof JogShuttle) return "jogwheel";
        if (comp instanceof Encoder) return "encoder";
        if (comp instanceof TransportButton) return "transport_button";
        if (comp instanceof TitledButton) return "button";
        if (comp instanceof Space) return "space";
        if (comp instanceof Label) return "label";
        if (comp instanceof LED) return "led";
        if (comp instanceof LCD) return "lcd";
        if (comp instanceof LevelMeter) return "meter";
        if (comp instanceof Timecode) return "timecode";
        if (comp instanceof Chickenhead) return "chickenhead";
        if (comp instanceof MultiXYPad) return "xypad";
        if (comp instanceof DrumPad) return "drumpad";
        if (comp instanceof NavCross) return "navigation";
        return "unknown";
    }

    /**
     * Exact, case-insensitive type names; "rotary" also builds an Encoder, any name containing
     * "group" builds a group, and unknown names return null so the caller skips them.
     */
    private TouchFilter createControl(String cType) {
        if (cType == null || cType.equalsIgnoreCase("fader")) {
            return new Fader(this.getContext());
        } else if (cType.equalsIgnoreCase("small_fader")) {
            return new SmallFader(getContext());
        } else if (cType.equalsIgnoreCase("drawbar")) {
            return new Drawbar(this.getContext());
        } else if (cType.equalsIgnoreCase("pitchwheel")) {
            return new PitchWheel(getContext());
        } else if (cType.equalsIgnoreCase("space")) {
            return new Space(this.getContext());
        } else if (cType.equalsIgnoreCase("encoder") || cType.equalsIgnoreCase("rotary")) {
            return new Encoder(this.getContext());
        } else if (cType.equalsIgnoreCase("jogwheel")) {
            return new JogShuttle(this.getContext());
        } else if (cType.equalsIgnoreCase("scrubwheel")) {
            return new ScrubWheel(this.getContext());
        } else if (cType.equalsIgnoreCase("navigation")) {
            return new NavCross(this.getContext());
        } else if (cType.equalsIgnoreCase("transport_button")) {
            return new TransportButton(this.getContext());
        } else if (cType.equalsIgnoreCase("button")) {
            return new TitledButton(this.getContext());
        } else if (cType.equalsIgnoreCase("label")) {
            return new Label(this.getContext());
        } else if (cType.equalsIgnoreCase("led")) {
            return new LED(this.getContext());
        } else if (cType.equalsIgnoreCase("lcd")) {
            return new LCD(this.getContext());
        } else if (cType.equalsIgnoreCase("meter")) {
            LevelMeter lm = new LevelMeter(this.getContext());
            lm.initDefaults();
            return lm;
        } else if (cType.equalsIgnoreCase("timecode")) {
            return new Timecode(this.getContext());
        } else if (cType.equalsIgnoreCase("chickenhead")) {
            return new Chickenhead(this.getContext());
        } else if (cType.equalsIgnoreCase("xypad")) {
            return new MultiXYPad(this.getContext());
        } else if (cType.equalsIgnoreCase("drumpad")) {
            return new DrumPad(this.getContext());
        } else if (cType.indexOf("group") != -1) {
            return new MultitouchGroup(this.getContext());
        }
        return null;
    }

    /**
     * Wraps one control in its own LinearLayout, sizes it for the parent, binds its MIDI streams
     * and listeners, appends one components entry per stream and adds its label views. Returns one
     * byte array per stream.
     */
    private byte[][] addControl(final MultitouchComponent c, int cQuantity, Element childNode, ViewGroup targetParent, int numChildren, boolean autoSize, int parentLayout) {
        // Logs and dumps the node, returning null.
        if (c == null) {
            DeviceUtils.logMessage("component is null @" + cQuantity);
            MidiMapIO.dumpElement(childNode);
            return null;
        }

        // True inside a group; top-level controls arrive in the plain wrapper LinearLayout from
        // buildControls.
        boolean grouped = targetParent instanceof MultitouchGroup;
        LinearLayout.LayoutParams lp;
        int hMargin;
        int vMargin;
        // encoders titled with a leading "_" get their title stacked inside the control's layout
        boolean stackedTitle = false;

        c.setNode(childNode, false);

        LinearLayout group = new LinearLayout(getContext());
        if (grouped) {
            // Weight from the attribute, else weightOf in mixed groups, else an equal share: four
            // siblings give 0.25 each.
            float weight = getFloatAttribute(childNode, "weight", autoSize ? weightOf(childNode, numChildren) : 1f / numChildren);
            if (parentLayout == LinearLayout.HORIZONTAL) {
                // Buttons in mixed groups and fader types fill the height of a horizontal group;
                // other controls wrap unless a height is given.
                int height = getIntAttribute(
                        childNode,
                        "height",
                        c instanceof Button && autoSize || isFaderKind(c) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
                lp = new LinearLayout.LayoutParams(0, height, weight);
                vMargin = margin;
                hMargin = vMargin;
            }
            else {
                // In a vertical group an encoder titled with "_" turns its wrapper vertical.
                if (c instanceof Encoder && childNode.getAttribute("title").startsWith("_")) {
                    group.setOrientation(LinearLayout.VERTICAL);
                    stackedTitle = true;
                }
                lp = new LinearLayout.LayoutParams(-1, 0, weight);
                vMargin = margin;
                hMargin = 0;
            }
            group.setGravity(getGravity(childNode, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
        }
        else {
            // At top level the control takes 0.92 or 0.88 of the wrapper's length; a fader title
            // column added later takes the remaining 0.08 or 0.12.
            float co_dim1_weight = largeScreen ? 0.92f : 0.88f;
            if (parentLayout == LinearLayout.HORIZONTAL) {
                lp = new LinearLayout.LayoutParams(-1, 0, co_dim1_weight);
            }
            else {
                lp = new LinearLayout.LayoutParams(0, -1, co_dim1_weight);
            }
            // Fader margins start at 1.5 dp but are replaced with fewer than 8 siblings (twice the
            // margin) or in a vertical parent (three quarters of it). With a 6 px margin and 5
            // siblings every control gets 12 px.
            if (childNode.getAttribute("type").equalsIgnoreCase("fader")) {
                hMargin = (int) (1.5 * density);
            } else {
                hMargin = 0;
            }
            if (numChildren < 8) {
                hMargin = margin << 1;
            } else if (parentLayout == LinearLayout.VERTICAL) {
                hMargin = (int) (0.750F * margin);
            }
            vMargin = 0;
        }

        lp.gravity = Gravity.CENTER;

        applyColors(c, childNode);

        // The control index equals the number of stream entries before it in components.
        c.setControlIndex(cQuantity);
        byte[][] initData = new byte[c.getNumStreams()][];
        for (int i = 0; i < c.getNumStreams(); i++) {
            initData[i] = getMidiBytes(childNode, i);
            // A stream is flagged active only when its message is not empty.
            c.setStreamBit(i, !DeviceUtils.isEmptyMessage(initData[i]));
        }

        c.setStreamListener(this);
        // Pitch wheels are centered when the first message's status nibble is 0xE, the MIDI pitch
        // bend status.
        if (c instanceof PitchWheel) {
            ((PitchWheel) c).setCentered((initData[0][0] & 0xf0) == 0xe0);
            // A skin whose class name contains "Pseudo" removes horizontal margins from pitch
            // wheels.
            if (skin != null && skin.getClass().getName().indexOf("Pseudo") != -1) hMargin = 0;
        } else if (c instanceof Label) {
            hMargin = 0;
            vMargin = 0;
        }
        lp.setMargins(hMargin, vMargin, hMargin, vMargin);
        // An unparsable mode attribute throws out of addControl and so out of configure.
        if (childNode.hasAttribute("mode")) c.setModeFlags(Integer.parseInt(childNode.getAttribute("mode")));
        if (skin != null) {
            c.setRenderer(skin.createRenderer((Skinnable) c));
            // With a skin whose class name contains "Classic" and 8 or more siblings, margins
            // become 4 dp on the two sides along the parent axis only.
            if (skin.getClass().getName().indexOf("Classic") != -1 && numChildren >= 8) {
                int classicMargin = (int) ((numChildren < 8 ? 8 : 4) * density);
                if (parentLayout == LinearLayout.HORIZONTAL) {
                    lp.setMargins(classicMargin, 0, classicMargin, 0);
                } else {
                    lp.setMargins(0, classicMargin, 0, classicMargin);
                }
            }
        }

        // At top level, fader types fill the wrapper; other controls are centered and span only
        // the cross axis.
        if (!grouped) {
            LinearLayout.LayoutParams lp2;
            if(isFaderKind(c)) {
                lp2 = new LinearLayout.LayoutParams(-1, -1);
            } else {
                group.setGravity(Gravity.CENTER);
                lp2 = new LinearLayout.LayoutParams(parentLayout == LinearLayout.HORIZONTAL ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT, parentLayout == LinearLayout.HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT);
            }
            applyMargins(lp2, childNode);
            group.addView(c, lp2);
        } else {
            LinearLayout.LayoutParams lp2;
            if (parentLayout == LinearLayout.VERTICAL) {
                // The encoder takes 0.8 of the height, leaving 0.2 for its stacked title.
                if (stackedTitle) {
                    lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.8f);
                } else {
                    if(isFaderKind(c)) {
                        // With 0 siblings and minimal false, fader and drawbar types get
                        // MATCH_PARENT here and skip the subtraction, while a pitch wheel gets a
                        // real length: at 1080 px portrait, not large, 1080 / 6.5 = 166, and with
                        // 3 siblings in an auto-sized group 166 - (int)(166 * 3 * 0.075) = 129 px.
                        int initLength = controlSizeDefault(typeName(c), 0, autoSize, LinearLayout.VERTICAL);
                        int width = numChildren > 1 && initLength > 0 ? initLength - (int) (initLength * numChildren * (autoSize ? 0.075f : 0.2f)) : initLength;
                        lp2 = new LinearLayout.LayoutParams(width, -1);
                    }
                    else {
                        // Width comes from the attribute; without it, a height of -1 gives wrap
                        // content and anything else MATCH_PARENT.
                        int width = getIntAttribute(childNode, "width", getIntAttribute(childNode, "height", ViewGroup.LayoutParams.WRAP_CONTENT) == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
                        int height = getIntAttribute(childNode, "height", ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp2 = new LinearLayout.LayoutParams(width, height);
                    }
                }
            } else {
                int width = getIntAttribute(childNode, "width", getIntAttribute(childNode, "height", ViewGroup.LayoutParams.WRAP_CONTENT) == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
                int height = getIntAttribute(childNode, "height", ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2 = new LinearLayout.LayoutParams(width, height);
                lp2.gravity = Gravity.CENTER;
            }

            applyMargins(lp2, childNode);
            group.addView(c, lp2);

            // Encoders take flags from mode bits 0x01 and 0x04 and derive direction and resolution
            // from the first message.
            if (isEncoder(c)) {
                boolean be1 = childNode.hasAttribute("mode") && (Integer.parseInt(childNode.getAttribute("mode")) & 0x01) != 0;
                boolean be2 = childNode.hasAttribute("mode") && (Integer.parseInt(childNode.getAttribute("mode")) & 0x04) != 0;

                // Init bytes starting 0xff, 0x12 skip the derivation, keeping resolution 1024 with
                // msb false.
                boolean isSysex = (initData[0][0] & 0xff) == 0xff && initData[0][1] == 0x12;
                int resolution = 1024;
                boolean msb;
                if (!isSysex) {
                    byte last = initData[0][initData[0].length - 1];
                    // A last byte other than 0xF7, the MIDI SysEx end byte, sets msb when above 3
                    // as a signed byte; ending in 0xF7 defers to the status nibble search. Last
                    // byte 0x40 gives msb and resolution 127, 0x02 gives resolution 1023.
                    msb = (last & 0xff) != 0xf7 ? last > 3 : DeviceUtils.findStatusNibble(initData[0]) == 0;
                    resolution = !msb && last <= 3 ? 1023 : 127;
                } else msb = false;

                Encoder encoder = (Encoder) c;
                encoder.configure(msb, resolution, be1, be2);
                encoder.setFlag(1, false);
                // Only plain encoders use interaction modes: mode bit 2 selects 1, otherwise bit
                // 16 selects 2.
                if (isPlainEncoder(c) && childNode.hasAttribute("mode")) {
                    if((Integer.parseInt(childNode.getAttribute("mode")) & 2) != 0)
                        encoder.setInteractionMode(1);
                    else if((Integer.parseInt(childNode.getAttribute("mode")) & 16) != 0)
                        encoder.setInteractionMode(2);
                }
            }
        }


        // Text controls take their title and optional "tf" flags; init bytes starting 0xff, 0x14
        // replace the flags with the third byte. Their edits are sent as the second value with
        // flag 0x10000.
        if (c instanceof TextComponent) {
            TextComponent tc = (TextComponent) c;
            tc.setText(childNode.getAttribute("title"));
            if (childNode.hasAttribute("tf")) {
                try {
                    tc.setTextFlags(Integer.parseInt(childNode.getAttribute("tf")));
                } catch (NumberFormatException e) {
                }
            }

            boolean utf = (initData[0][0] & 0xff) == 0xff && initData[0][1] == 0x14;
            if (utf) tc.setTextFlags(initData[0][2]);
            tc.setListener(new IntPairListener() {
                @Override
                public boolean onPair(int first, int second) {
                    listener.sendValue(padId, c.getControlIndex(), second, 0x10000);
                    return true;
                }
            });

        } else if (c instanceof Button) {
            final Button button = (Button) c;
            if (childNode.hasAttribute("grp"))
                button.setExclusiveGroup(Integer.parseInt(childNode.getAttribute("grp")));
            if (childNode.hasAttribute("lockable")) button.setLockable(true);

            // A press in an exclusive group clears every other pressed button of that group before
            // the own value is sent; cleared buttons are reported as 0 only in send mode 1. Send
            // mode 2 adds 0x200 to the flags.
            button.setListener(new IntPairListener() {
                @Override
                public boolean onPair(int which, int value) {
                    if (button.getExclusiveGroup() >= 0 && value > 0) { // button really is part of an exclusive group
                        for (MultitouchComponent comp : components) {
                            if (!(comp instanceof Button) || comp.equals(button)) continue;
                            if (((Button) comp).getExclusiveGroup() == button.getExclusiveGroup() &&
                                    ((Button) comp).getState() != 0) {
                                ((Button) comp).applyState(0, -1);
                                if (button.getSendMode() == 1) {
                                    listener.sendValue(padId, comp.getControlIndex(), 0, 0x10000);
                                }
                            }
                        }
                    }
                    int flags = button.getSendMode() == 2 ? 0x10200 : 0x10000;
                    listener.sendValue(padId, c.getControlIndex(), value, flags);
                    return true;
                }
            });
            button.setTitle(childNode.getAttribute("title"));
            // The listener reads the send mode at press time, so setting it after registering
            // still applies.
            if (childNode.hasAttribute("mode")) {
                try {
                    button.setSendMode(Integer.parseInt(childNode.getAttribute("mode")));
                } catch (NumberFormatException e) {
                }
            }
        } else {
            if (c instanceof Encoder) {
                // Titles starting with "_" are shown as a separate label instead of on the
                // encoder.
                if (childNode.getAttribute("title").length() > 0 && !childNode.getAttribute("title").startsWith("_"))
                    ((Encoder) c).updateText(childNode.getAttribute("title"), false);

                ((Encoder) c).setVPotEnabled(0, true);

                if (c instanceof Chickenhead) {
                    // Chickenheads whose init bytes start 0xff, 0x18 get one step per status byte
                    // in the message.
                    boolean utf = (initData[0][0] & 0xff) == 0xff && initData[0][1] == 0x18;
                    if (utf) ((Chickenhead) c).setStepCount(DeviceUtils.countStatusBytes(initData[0]));
                }

            } else if (c instanceof NavCross) {
                if (childNode.hasAttribute("bm"))
                    ((NavCross) c).setArrowMap(Integer.parseInt(childNode.getAttribute("bm")));
            } else if (isFaderKind(c)) {
                // Faders whose init bytes start 0xff, 0x11 take maxOverride as maximum when one
                // was set.
                boolean isMCU = (initData[0][0] & 0xff) == 0xff && initData[0][1] == 0x11;
                if (isMCU && c instanceof Fader) {
                    if (this.maxOverride != -1) c.setMaximum(this.maxOverride);
                }
            }

            // Forwards control changes to the listener, keyed by the index of the control's first
            // stream.
            c.addChangeListener(new SkinComponent() {
                @Override
                public void setColor(int value) {
                    try {
                        if (c instanceof Encoder) {
                            // Bit 0 of the encoder's color slot 38 selects relative mode.
                            boolean is_relative = (((Encoder) c).getColor(38) & 0x01) != 0;

                            // Absolute encoders send only when the value crosses one of 128 steps:
                            // at maximum 1000, values 500 and 499 both map to step 63, so the
                            // second is dropped.
                            if (!is_relative) {
                                float rValue = (float) value / c.getMaximum();
                                int quantizedCurrent = (int) (rValue * 127);
                                int quantizedPrevious = (int) (values[c.getControlIndex()] * 127);
                                if (quantizedCurrent == quantizedPrevious) return;

                                values[c.getControlIndex()] = rValue;
                                listener.sendValue(padId, c.getControlIndex(), rValue, 0);
                            } else {
                                // Relative encoders send +1 or -1 with the velocity and flag
                                // 0x20000, leaving values untouched.
                                float rValue = value > 0 ? 1 : -1;

                                int vel = ((Encoder) c).getVelocity();
                                listener.sendValue(padId, c.getControlIndex(), rValue, vel | 0x20000);
                            }
                        } else {
                            // Other controls use 16384 steps and show the listener's returned text
                            // in their value label when plain text is enabled.
                            float rValue = (float) c.getValue() / c.getMaximum();
                            int quantizedCurrent = (int) (rValue * 16383);
                            int quantizedPrevious = (int) (values[c.getControlIndex()] * 16383);
                            if (quantizedCurrent == quantizedPrevious) return;

                            int controlIndex = c.getControlIndex();
                            values[controlIndex] = rValue;

                            String newVal = listener.sendValue(padId, controlIndex, rValue, c.getModeFlags());
                            if (controlIndex < valueLabels.size() && textEnabled[controlIndex])
                                valueLabels.get(controlIndex).setText(newVal != null ? newVal : "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void setPressed(boolean pressed, int mode) {
                    // Presses with mode bit 0x10 are not reported.
                    if ((mode & 0x10) != 0) return;
                    try {

                        int controlIndex = c.getControlIndex();
                        // Value -2 carries touch state, 1 for pressed and 0 for released; the
                        // labels brighten or dim with it.
                        listener.sendValue(padId, controlIndex, -2, pressed ? 1 : 0);

                        if (controlIndex < valueLabels.size()) {
                            labels.get(controlIndex).setTextColor(pressed ? (textEnabled[controlIndex] ? 0xffaaaaaa : 0xffcccccc) :
                                    (textEnabled[controlIndex] ? 0xff666666 : 0xff999999));
                            valueLabels.get(controlIndex).setTextColor(pressed ? (textEnabled[controlIndex] ? 0xffaaaaaa : 0xffcccccc) :
                                    (textEnabled[controlIndex] ? 0xff666666 : 0xff999999));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void setValue(int eventType, int value) {
                    try {
                        int controlIndex = c.getControlIndex();
                        // Event 16 sends -3 with mode flag bits 12 and 13, plus 0x20000 for
                        // relative encoders; event 8 sends -4; other non-negative events from a
                        // navigation cross send the value with the event shifted into bit 10 and
                        // up plus 0x50000, so event 2 gives 0x50800.
                        if (eventType == 16) {
                            int flags = c.getModeFlags() >> 12 & 3;
                            if (c instanceof Encoder && ((Encoder) c).relativeMode) flags |= 0x20000;
                            listener.sendValue(padId, controlIndex, -3, flags);
                        } else if (eventType == 8)
                            listener.sendValue(padId, controlIndex, -4, 0);
                        else if (eventType >= 0 && c instanceof NavCross)
                            listener.sendValue(padId, controlIndex, value, (eventType << 10) | 0x50000);
                    } catch (Exception e) {
                    }
                }
            });
        }


        // One entry per stream keeps components aligned with initData and values.
        for (int i = 0; i < c.getNumStreams(); i++) components.add(c);

        targetParent.addView(group, lp);

        // Top-level fader types with a title get a column with title and value labels beside the
        // control.
        if (childNode.hasAttribute("title") && !grouped && isFaderKind(c)) {
            String[][] presetLabels = ObjectTunnel.getLabels(padId + sourceOffset);

            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(parentLayout == LinearLayout.VERTICAL ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    parentLayout == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : 0, largeScreen ? 0.08f : 0.12f);
            // Titles containing either of the two marker strings switch the labels to monospace
            // display text instead of plain text.
            this.textEnabled[cQuantity] = !(childNode.getAttribute("title").indexOf("MCU") >= 0 || childNode.getAttribute("title").indexOf("HUI") >= 0);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);

            LinearLayout group2 = new LinearLayout(getContext());
            group2.setOrientation(LinearLayout.VERTICAL);
            TextView t = new TextView(this.getContext());
            String label = childNode.getAttribute("title");

            // Titles over 6 characters are cut to 5 plus a dot: "Volume1" becomes "Volum.".
            if (label.length() > 6) label = label.substring(0, 5) + ".";
            if (textEnabled[cQuantity]) t.setText(label);
            else {
                t.setTypeface(Typeface.MONOSPACE);
                if (presetLabels == null || cQuantity >= presetLabels[0].length || presetLabels[0][cQuantity] == null || presetLabels[0][cQuantity].length() == 0)
                    try {
                        String cur = ObjectTunnel.getDisplayLine(0);
                        t.setText(cur.substring(initData[0][2] * 7, initData[0][2] * 7 + 7));
                    } catch (Exception e) {
                    }
                else t.setText(presetLabels[0][cQuantity]);
            }
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            float textSize;
            // Text size in sp: plain text 16 or 13, display text 18, or 9.5 to 10 by sibling
            // count; "tf" bits 0 to 1 pick 13/10 for value 1 and 24/21 for value 2.
            if (textEnabled[cQuantity]) textSize = largeScreen ? 16 : 13;
            else
                textSize = largeScreen ? 18 : (numChildren > 8 ? 9.5f : 10);
            if (textEnabled[cQuantity] && childNode.hasAttribute("tf")) {
                int set = Integer.parseInt(childNode.getAttribute("tf")) & 0x03;
                if (set == 1) textSize = largeScreen ? 13 : 10;
                else if (set == 2) textSize = largeScreen ? 24 : 21;
            }
            t.setMaxLines(1);
            t.setTextSize(textSize);
            t.setTextColor(textEnabled[cQuantity] ? 0xff666666 : 0xff999999);
            group2.addView(t, llp);
            this.labels.add(t);
            t = new TextView(this.getContext());

            try {
                if (presetLabels != null && presetLabels[1][cQuantity] != null) t.setText(presetLabels[1][cQuantity]);
                else if (textEnabled[cQuantity]) t.setText("0");
                else {
                    String cur = ObjectTunnel.getDisplayLine(1);
                    t.setText(cur.substring(initData[0][2] * 7, initData[0][2] * 7 + 7));
                }
            } catch (Exception e) {
            }
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            t.setTextSize(textSize);
            t.setMaxLines(1);
            t.setTextColor(this.textEnabled[cQuantity] ? 0xff666666 : 0xff999999);
            group2.addView(t, llp);
            if (!textEnabled[cQuantity]) t.setTypeface(Typeface.MONOSPACE);
            this.valueLabels.add(t);
            targetParent.addView(group2, llp2);
        } else {
            // Other controls still add one title and one value view, so both label vectors grow
            // once per control.
            TextView t = new TextView(this.getContext());
            if (stackedTitle) {
                t.setTextColor(0xff999999);
                t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // "__" puts the title above the control, "_" below it
                boolean up = childNode.getAttribute("title").startsWith("__");
                t.setText(childNode.getAttribute("title").substring(up ? 2 : 1));
                // The title takes 0.2 of the wrapper height, complementing the encoder's 0.8.
                group.addView(t, up ? 0 : 1, new LinearLayout.LayoutParams(-1, 0, 0.2f));
            }

            labels.add(t);
            this.valueLabels.add(new TextView(this.getContext()));
        }

        return initData;
    }


    /**
     * A negative index selects the last entry; requestChildFocus travels up the hierarchy, letting
     * an enclosing scroll view bring the control into view.
     */
    public void focusControl(int index) {
        try {
            if (index < 0) index = components.size() - 1;
            components.get(index).getParent().requestChildFocus(components.get(index), components.get(index));
        } catch (Exception e) {
        }
    }

    /**
     * Applies an incoming value directly on the main thread; from other threads it is packed into
     * a message with what 0 for the handler.
     */
    public void sendValue(int mode, float val, int special) {
        try {
            if (DeviceUtils.isMainThread()) applyValue(mode, val, special);
            else {
                Bundle data = new Bundle();
                data.putInt("cid", mode);
                data.putFloat("value", val);
                data.putInt("port", special);

                Message m = Message.obtain(handler, 0);
                m.setData(data);
                handler.sendMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the main thread code 1 updates LCDs and any other code sets a label. From other threads
     * the message what is code + 1, so code 0 becomes a label update, 1 an LCD update, and other
     * codes are dropped by the handler.
     */
    public void sendText(int mode, int id, String text, int code) {
        try {
            if (DeviceUtils.isMainThread()) {
                if (code == 1) setLcdText(mode, id, text);
                else setLabelText(mode, id, text);
            }
            else {
                Bundle data = new Bundle();
                data.putInt("tid", mode);
                data.putInt("cid", id);
                data.putString("txt", text);

                Message m = Message.obtain(handler, code + 1);
                m.setData(data);
                handler.sendMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative index stores the value as maxOverride for faders built later. Otherwise the entry
     * must be a Fader; other types throw a caught ClassCastException and values stays unchanged.
     */
    public void setControlValue(int index, float value) {
        if (index < 0) {
            maxOverride = (int) value;
            return;
        }
        try {
            ((Fader) components.get(index)).setValue((int) (components.get(index).getMaximum() * value));
            values[index] = value;
        } catch (Exception e) {
        }
    }

    /**
     * Applies a value received for a control. Non-fader controls are updated per type without
     * echo; fader types and encoders on port 1 are set, echoed to the listener with flag 0x100,
     * and their value label is refreshed. The value is stored in values in both cases.
     */
    public void applyValue(int controlIndex, float value, int port) {
        try {
            MultitouchComponent comp = components.get(controlIndex);
            if (!isFaderKind(comp) && (!isEncoder(comp) || port != 1)) {
                if (comp instanceof DrumPad) {
                    comp.applyFloatValue(0, value);
                } else if (isButtonComponent(comp)) {
                    // Buttons turn on for values in (0, 1] and off otherwise, so 1.5 switches a
                    // button off.
                    int ival = value > 0 && value <= 1 ? 1 : 0;
                    ((Button) comp).applyState(ival, -1);
                } else if (isEncoder(comp) && port == 0) {
                    ((Encoder) comp).handleCommand(0, ((int) value) & 0x7f, 10);
                } else if (comp instanceof TextComponent) {
                    ((TextComponent) comp).setState(value >= 0.5f ? 1 : 0);
                } else if (comp instanceof LCD) {
                    ((LCD) comp).setValue(value);
                } else if (comp instanceof LevelMeter) {
                    // Port 0 sets an integer meter level, other ports a float value.
                    if (port == 0) ((LevelMeter) comp).setLevel((int) value);
                    else comp.applyFloatValue(0, value);
                } else if (comp.getNumStreams() > 1) {
                    // For other multi-stream controls the stream is the entry's offset from the
                    // control's first entry.
                    comp.applyFloatValue(streamOffset(comp, controlIndex), value);
                }
            } else {
                // Negative values reset to center 0.5 for faders, pitch wheels and encoders with
                // mode bit 4, otherwise to 0.
                if (value < 0) {
                    if (isFaderComponent(comp) && (comp.getModeFlags() & 4) != 0)
                        value = 0.5f;
                    else value = 0f;
                }

                if (comp.getNumStreams() > 1) {
                    comp.applyFloatValue(streamOffset(comp, controlIndex), value);
                } else comp.setValue((int) (value * comp.getMaximum()));

                String newVal = listener.sendValue(padId, controlIndex, value, comp.getModeFlags() | 0x100);

                if (controlIndex < valueLabels.size() && textEnabled[controlIndex])
                    valueLabels.get(controlIndex).setText(newVal != null ? newVal : "");
            }
            // Stored without clamping, so a button set with 1.5 stores 1.5.
            values[controlIndex] = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every LCD at the given row and column receives the text.
     */
    public void setLcdText(int row, int column, String s) {
        for (MultitouchComponent comp : components) {
            if (!(comp instanceof LCD)) continue;
            if (((LCD) comp).getRow() == row && ((LCD) comp).getColumn() == column)
                ((LCD) comp).setText(s);
        }
    }

    /**
     * Number of entries before controlIndex that belong to the same control, which is its stream
     * number. The loop includes index 0, so a control starting at 0 reports its full stream
     * number.
     */
    private int streamOffset(MultitouchComponent comp, int controlIndex) {
        // Example: with components [A, B, B, B], comp B and index 3 give 2.
        int offset = 0;
        while (--controlIndex >= 0) {
            if (!components.get(controlIndex).equals(comp)) break;
            offset++;
        }
        return offset;
    }

    private boolean isButtonComponent(MultitouchComponent comp) {
        return comp instanceof Button;
    }


    @Override
    public void setPreferenceFlags(int stylesFlag) {
    }

    @Override
    public int getPreferenceFlags() {
        return 0;
    }

    @Override
    public void onPositionChanged(int context, int index, float value, int source, int mode) {
        values[context + index] = value;

        if (source != 2) {
            if (source == 0) listener.sendValue(padId, context + index, value, source);
            listener.sendValue(padId, context + index, -2, source);
            if (source == 0) return;
        }
        listener.sendValue(padId, context + index, value, mode);
    }

    /**
     * Receives control output. sendValue returns text for a value label or null; controlIndex -1
     * and -2 and values -2, -3 and -4 are used as commands rather than control values.
     */
    public interface SliderListener {
        public String sendValue(int padId, int controlIndex, float value, int port);

        public void onScrollChanged(int padId, int x, int y);

        void onUnhandledTouch(MotionEvent event, int pointerIndex);

        void onComponentDropped(MultiSlider receiver, MultitouchComponent source, boolean isNew, MultitouchComponent destination, boolean insertBeforeDest);
    }

    /**
     * Created with the view, so it runs on the looper of the constructing thread; what 0 applies a
     * value, 1 sets a label text and 2 an LCD text, using the keys written by sendValue and
     * sendText.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle data = msg.getData();
                int comp = data.getInt("cid");
                switch (msg.what) {
                    case 0:
                        applyValue(comp, data.getFloat("value"), data.getInt("port"));
                        break;
                    case 1:
                        setLabelText(data.getInt("tid"), comp, data.getString("txt"));
                        break;
                    case 2:
                        setLcdText(data.getInt("tid"), comp, data.getString("txt"));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
