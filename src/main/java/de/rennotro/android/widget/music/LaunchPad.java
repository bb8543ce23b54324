/*
 * Turns touches on a grid of up to 64 pads into note, controller and XY-slider messages for every
 * registered ParameterListener, and paints each pad from titles, colors and values pushed in from
 * outside. setGridSize sizes every per-pad array and picks a note table from padLayout, so
 * padLayout must be set before the grid size for the table to match. loadFromXml and loadPad fill
 * titles, colors, groups and modes from a pad XML element, and setPadValue stores incoming values
 * that computePadColor turns into colors. onDraw rebuilds the geometry whenever lastWidth and
 * lastHeight have been reset, and accept maps each pointer to a pad through that same geometry.
 * Blinking runs on message 2048, which onMessage re-posts every 200 ms while any pad is blinking.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.EditableSubActivity;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.controlsurface.ObjectTunnel;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Pad indices run row by row from the top-left pad. Bit i of the long masks toggled, lockedPads
 * and releasedPads stands for pad i, so those masks can hold at most 64 pads.
 */
public class LaunchPad extends MultitouchComponent implements Skinnable, PadStore, PositionListener {
    protected int padId;
    protected int touchX;
    protected int touchY;
    protected int padWidth;
    protected int padHeight;
    protected int innerWidth;
    protected int innerHeight;
    /**
     * Chooses how accept derives a note-on velocity: 0 gives 100, 1 uses the touch height inside
     * the pad, 2 uses pressure, 3 and 4 use fixedVelocity and fixedVelocity2, and 5 uses contact
     * size.
     */
    protected int velocityMode;
    /**
     * Pixel gap between pads in draw style 1, set in onDraw. It is part of every cell size in the
     * hit test and in slider geometry.
     */
    protected int padGap;
    /**
     * Written only for pad set 1 by setBaseNote, and added to the note shown on each pad when the
     * slider flag is set.
     */
    protected int baseOffset;
    /**
     * Selects the note table in setGridSize and the pad behaviour. Layout 3 decodes LED and bank
     * bits in pad values, and layout 4 enables color codes, groups and toggle modes.
     */
    protected int padLayout;
    /**
     * Bank index used by setPadValue: a value with bit 0x08 clears the pad in the bank that is not
     * active.
     */
    protected int activeBank;
    /**
     * X position where the slider area starts, captured in onDraw just after the last pad column
     * drawn before the slider.
     */
    protected int sliderX;
    private String[] padTitles;
    /**
     * Bit mask of pads currently toggled on. Set on press, cleared on group release, and filtered
     * by setToggled.
     */
    private long toggled;
    /**
     * Bit mask of pads that ignore touches and are drawn with a dark overlay.
     */
    private long lockedPads;
    private boolean latchMode;
    /**
     * Vertical position of the last press inside its pad, from 0 at the top to just under 1 at the
     * bottom, used by velocity mode 1.
     */
    private float touchFraction;
    private boolean showNoteNames;
    /**
     * True only for KaossControls instances, which enables the corner mode switch in accept and
     * the kaossPath overlay in onDraw.
     */
    private boolean isKaoss;
    /**
     * Touch area in screen coordinates. onDraw creates it in view coordinates, and accept shifts
     * it by the screen offset once per layout.
     */
    protected Rect padBounds;
    /**
     * When true, a finger that leaves the pad area or lifts near the left or top screen edge can
     * leave its pad held in state 2 instead of releasing it.
     */
    private boolean stickyTouch;
    protected Path kaossPath;
    private boolean sliderEnabled;
    private Point sliderPoint;
    /**
     * True only when padLayout is 3, padId is 1, the slider flag is set, noteOffset is 1 and there
     * are at least six columns. This condition is recomputed in several setters and in onDraw.
     */
    private boolean sliderActive;
    private Point slider2Point;
    private boolean editing;
    private Vector<ColorCode> colorCodes;
    /**
     * Latest value received per pad through setPadValue; computePadColor turns it into a color.
     */
    private byte[] padStates;
    private ComponentRenderer renderer;
    /**
     * Per-pad highlight byte; a nonzero value draws a thick frame around the pad and is reported
     * in bits 16 and up of getColor selector 0x0400.
     */
    private byte[] highlights;
    private Element xmlNode;
    /**
     * Blink phase per pad: 0 for none, 1 for lit, 2 for dark. onMessage swaps 1 and 2, and
     * computePadColor shows the background color in phase 2.
     */
    private byte[] blinkStates;
    private Typeface typeface;
    /**
     * Color code index per pad; -1 means none. Allocated lazily and filled with -1 on first use.
     */
    protected int[] colorCodeIndices;
    /**
     * Per-pad behaviour in layout 4. In mode 1 the pad stays on after release and a second tap
     * turns it off. In mode 2 the pad is cleared on release without a note-off.
     */
    protected int[] padModes;
    /**
     * Group number per pad in layout 4; pressing a pad with a group above 0 releases every other
     * active pad in the same group.
     */
    protected int[] padGroups;
    /**
     * Note number sent for each pad, indexed like the pads. It may point at one of the shared
     * layout tables, so writing into it changes that table.
     */
    protected int[] scaledNotes;
    /**
     * Stays -1 until onDraw computes it. In draw style 1 it becomes half the rounding slack,
     * scaled by density.
     */
    protected int marginX = -1;
    protected int marginY = -1;
    protected int padsX = 3;
    protected int padsY = 3;
    /**
     * 1 draws filled pads with gaps, titles and the slider; 0 draws outlined pads with raw note
     * numbers and no gaps.
     */
    protected int drawStyle = 1;
    protected int titleTextSize = 16;
    /**
     * Added to each scaled note for display. For pad sets 0 and 3 it comes from the grid argument
     * of setBaseNote, for others from the scale argument.
     */
    protected int noteOffset = 36;
    protected int sliderWidth = 1;
    protected int sliderHeight = 1;
    /**
     * When above 0, pressing any ungrouped pad in layout 4 releases every other active ungrouped
     * pad.
     */
    protected int exclusiveGroup = 0;
    protected int fixedVelocity = 100;
    protected int fixedVelocity2 = 100;
    /**
     * Bit mask of pads that have already had a note-off through group handling, so the later
     * finger-up in accept does not send a second one.
     */
    private long releasedPads = 0L;
    /**
     * Two banks of pad values for layout 3, allocated in setGridSize. setPadValue writes or clears
     * them according to bits 0x04 and 0x08.
     */
    private byte[][] bankStates = new byte[2][];
    /**
     * Pad state per pad: 0 released, 1 pressed or toggled on, 2 held after the finger moved away
     * or lifted near a screen edge.
     */
    protected int[] padActive = new int[9];
    /**
     * Pad index each pointer id is currently on, or -1 when that pointer holds no pad.
     */
    protected int[] pointerPads = new int[12];
    protected int[] padColors = new int[64];
    protected int[] textColors = new int[64];
    protected int[] activeColors = new int[64];
    /**
     * Per-pad title format: the low four bits scale the title size, and the bits above four select
     * alignment in drawTitle.
     */
    protected int[] textFormats = new int[64];
    /**
     * The layout tables give the note offset for each pad, listed from the top row down. Layout 0
     * numbers pads consecutively with the highest row on top; for example, the 3x3 table puts 0,
     * 1, 2 on the bottom row and 6, 7, 8 on the top row.
     */
    protected int[] layout0Size1 = {0};
    protected int[] layout0Size2 = {2, 3, 0, 1};
    protected int[] layout0Size3 = {6, 7, 8, 3, 4, 5, 0, 1, 2};
    protected int[] layout0Size4 = {12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3};
    protected int[] layout0Size6 = {30, 31, 32, 33, 34, 35, 24, 25, 26, 27, 28, 29, 18, 19, 20, 21, 22, 23, 12, 13, 14, 15, 16, 17, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4, 5};
    protected int[] layout0Size8 = {56, 57, 58, 59, 60, 61, 62, 63, 48, 49, 50, 51, 52, 53, 54, 55, 40, 41, 42, 43, 44, 45, 46, 47, 32, 33, 34, 35, 36, 37, 38, 39, 24, 25, 26, 27, 28, 29, 30, 31, 16, 17, 18, 19, 20, 21, 22, 23, 8, 9, 10, 11, 12, 13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7};
    protected int[] layout1Size1 = {0};
    /**
     * Layout 1 steps 12 per row with the top row lowest; for example, the 2x2 table puts 0, 1 on
     * top and 12, 13 below.
     */
    protected int[] layout1Size2 = {0, 1, 12, 13};
    protected int[] layout1Size3 = {0, 1, 2, 12, 13, 14, 24, 25, 26};
    protected int[] layout1Size4 = {0, 1, 2, 3, 12, 13, 14, 15, 24, 25, 26, 27, 36, 37, 38, 39};
    protected int[] layout1Size6 = {0, 1, 2, 3, 4, 5, 12, 13, 14, 15, 16, 17, 24, 25, 26, 27, 28, 29, 36, 37, 38, 39, 40, 41, 48, 49, 50, 51, 52, 53, 60, 61, 62, 63, 64, 65};
    protected int[] layout1Size8 = {0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25, 26, 27, 28, 29, 30, 31, 36, 37, 38, 39, 40, 41, 42, 43, 48, 49, 50, 51, 52, 53, 54, 55, 60, 61, 62, 63, 64, 65, 66, 67, 72, 73, 74, 75, 76, 77, 78, 79, 84, 85, 86, 87, 88, 89, 90, 91};
    protected int[] layout2Size1 = {0};
    /**
     * Layout 2 also steps 12 per row but puts the lowest row at the bottom; for example, the 3x3
     * table has 24 to 26 on top and 0 to 2 on the bottom row.
     */
    protected int[] layout2Size2 = {12, 13, 0, 1};
    protected int[] layout2Size3 = {24, 25, 26, 12, 13, 14, 0, 1, 2};
    protected int[] layout2Size4 = {36, 37, 38, 39, 24, 25, 26, 27, 12, 13, 14, 15, 0, 1, 2, 3};
    protected int[] layout2Size6 = {60, 61, 62, 63, 64, 65, 48, 49, 50, 51, 52, 53, 36, 37, 38, 39, 40, 41, 24, 25, 26, 27, 28, 29, 12, 13, 14, 15, 16, 17, 0, 1, 2, 3, 4, 5};
    protected int[] layout2Size8 = {84, 85, 86, 87, 88, 89, 90, 91, 72, 73, 74, 75, 76, 77, 78, 79, 60, 61, 62, 63, 64, 65, 66, 67, 48, 49, 50, 51, 52, 53, 54, 55, 36, 37, 38, 39, 40, 41, 42, 43, 24, 25, 26, 27, 28, 29, 30, 31, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6, 7};
    protected int[] layout3Size1 = {0};
    /**
     * Layout 3 steps 16 per row with the top row lowest; for example, the 4x4 table starts its
     * rows at 0, 16, 32 and 48.
     */
    protected int[] layout3Size2 = {0, 1, 16, 17};
    protected int[] layout3Size3 = {0, 1, 2, 16, 17, 18, 32, 33, 34};
    protected int[] layout3Size4 = {0, 1, 2, 3, 16, 17, 18, 19, 32, 33, 34, 35, 48, 49, 50, 51};
    protected int[] layout3Size6 = {0, 1, 2, 3, 4, 5, 16, 17, 18, 19, 20, 21, 32, 33, 34, 35, 36, 37, 48, 49, 50, 51, 52, 53, 64, 65, 66, 67, 68, 69, 80, 81, 82, 83, 84, 85};
    protected int[] layout3Size8 = {
            0,   1,   2,   3,   4,   5,   6,   7,
            16,  17,  18,  19,  20,  21,  22,  23,
            32,  33,  34,  35,  36,  37,  38,  39,
            48,  49,  50,  51,  52,  53,  54,  55,
            64,  65,  66,  67,  68,  69,  70,  71,
            80,  81,  82,  83,  84,  85,  86,  87,
            96,  97,  98,  99, 100, 101, 102, 103,
           112, 113, 114, 115, 116, 117, 118, 119
    };

    /**
     * Per pad, index 0 holds the y where the press started and index 1 the last controller value
     * sent by sendSlide. setGridSize reallocates it to the pad count.
     */
    private int[][] padLastValues;
    private String[] noteNames;
    /**
     * Labels shown in the column next to the slider in layout 3, one per row index.
     */
    private String[] arrowLabels;
    private float gridWidth;
    private float gridHeight;
    /**
     * Multiplier for pressure and size velocities, set from a percentage by setVelocityMode; for
     * example, 150 gives 1.5.
     */
    private float velocityScale;
    /**
     * Pressure of the previous press. Velocity mode 2 compares against it to detect devices that
     * report a constant pressure.
     */
    private float lastPressure;
    private int pressureRepeat;

    private Rect textBounds;

    protected Vector<ParameterListener> listeners;
    /**
     * True when the package manager reports the feature string checked in the constructor. onDraw
     * then watches for height changes that arrive without a new layout.
     */
    private boolean isArcDevice;


    /**
     * Delegates to the two-argument constructor and then calls initDefaults.
     */
    public LaunchPad(Context ctx) {
        this(ctx, null);
        initDefaults();
    }
    
    /**
     * Delegates to the full constructor with style 0 and then runs initialize again with the same
     * attributes.
     */
    public LaunchPad(Context ctx, AttributeSet attrs) {
    	this(ctx, attrs, 0);
    	initialize(attrs);
    }

    /**
     * Builds the helper arrays and note names, then applies the XML attributes through initialize.
     */
    public LaunchPad(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        // Sized for nine pads until setGridSize allocates one row per pad.
        padLastValues = new int[9][2];
        noteNames = new String[] {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        arrowLabels = new String[] {"  \u25b2", "  \u25bc", "  \u25c0", "  \u25b6", "Session", "User 1", "User 2", "Mixer"};

        gridWidth = 1f;
        gridHeight = 1f;
        velocityScale = 1f;
        textBounds = new Rect();
        listeners = new Vector<ParameterListener>();

        initialize(attrs);
        try {
            // Any failure of the feature query is swallowed, so isArcDevice stays false.
            isArcDevice = ctx.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        } catch (Exception e) {}
    }

    /**
     * Reads pads_x, pads_y and pad_layout from the XML attributes, matched without regard to case;
     * values that fail to parse are skipped.
     */
    @Override
    public void initialize(AttributeSet attrs) {
        super.initialize(attrs);
        int px = -1, py = -1;

        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equalsIgnoreCase("pads_x")) {
                    try {
                        px = Integer.valueOf(attrs.getAttributeValue(i));
                    } catch (Exception ignored) {
                    }
                } else if (attrs.getAttributeName(i).equalsIgnoreCase("pads_y")) {
                    try {
                        py = Integer.valueOf(attrs.getAttributeValue(i));
                    } catch (Exception ignored) {
                    }
                } else if (attrs.getAttributeName(i).equalsIgnoreCase("pad_layout")) {
                    try {
                        this.padLayout = Integer.valueOf(attrs.getAttributeValue(i));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // setGridSize runs only when both sizes are positive; otherwise a square 6x6 grid is used.
        // padLayout has already been read at this point, so the note table matches the layout.
        if (px > 0 && py > 0) setGridSize(px, py);
        else setNumPads(6);
        this.isKaoss = this instanceof KaossControls;
        // Sets the title size in pixels from a 16-unit base; onDraw replaces it with
        // getDefaultTextSize once the geometry is known.
        this.titleTextSize = (int) (this.density * 16.0f);
        this.typeface = this.textPaint.getTypeface();
    }

    @Override
    public int getMaxPointers() {
        return 10;
    }

    @Override
    public String getNodeName() {
        return "pad";
    }

    /**
     * Group 0 sets the pad color, 1 the text color and 2 the active color; other groups and pads
     * outside 0 to 63 are ignored. A value of 0 means the default from colors is used.
     */
    public void setPadColor(int group, int pad, int value) {
        if (pad < 0 || pad > 63) return;

        switch (group) {
            case 0 :
                if (this.padColors == null) this.padColors = new int[64];
                this.padColors[pad] = value;
                break;
            case 1 :
                if (this.textColors == null) this.textColors = new int[64];
                this.textColors[pad] = value;
                break;
            case 2 :
                if (this.activeColors == null) this.activeColors = new int[64];
                this.activeColors[pad] = value;
                break;
        }
    }

    @Override
    public int getPreferenceFlags() {
        return 0;
    }

    @Override
    public void setPreferenceFlags(int prefs) {}

    @Override
    public void onPositionChanged(int mode, int velocity) {
        // Mode 3 stores the velocity used by velocity mode 3, and mode 4 the one used by velocity
        // mode 4; other modes change nothing.
        if (mode == 3) this.fixedVelocity = velocity;
        else if (mode == 4) this.fixedVelocity2 = velocity;

        if (this.fixedVelocity == 0) DeviceUtils.noop();
    }

    /**
     * Reads a pad set element into this view and returns one MIDI byte array per pad, indexed by
     * each pad's id attribute. Any exception prints a stack trace and returns null, and the
     * listener is then not registered.
     */
    public byte[][] loadFromXml(int id, Element elem, ParameterListener pl) {
        try {
            padId = id;
            NodeList lPads = elem.getElementsByTagName("pad");

            // Applies the set-level attributes without resizing the grid, resets the toggle masks
            // and keeps elem as the node that getPadNode reads from.
            loadPad(elem, false);

            // The result holds as many slots as the larger of the grid size and the pad element
            // count, but only the smaller count is read. Slots not named by an id stay null.
            byte[][] midi = new byte[Math.max(padsX * padsY, lPads.getLength())][];
            int defColorCode = MidiMapIO.getIntAttributeWithFallback(elem, "vc", "colorcode", -1);

            for (int i = 0; i < Math.min(padsX * padsY, lPads.getLength()); i++) {
                Element pad = (Element)lPads.item(i);
                // The id attribute decides the slot, so pads may appear in any order in the XML; a
                // missing or non-numeric id ends the whole load through the catch.
                int idx = Integer.parseInt(pad.getAttribute("id"));
                midi[idx] = DeviceUtils.parseBytes(pad.getAttribute("midi"));
                String[] colArr = null;

                if (pad.hasAttribute("title"))
                    setPadTitle(idx, pad.getAttribute("title"));
                else setPadTitle(idx, null);

                // A color on the parent element serves as the default, and a color on the pad
                // itself replaces it completely.
                if (((Element)pad.getParentNode()).hasAttribute("color")) {
                    colArr = ((Element)pad.getParentNode()).getAttribute("color").split(",");
                }

                if (pad.hasAttribute("color")) {
                    colArr = pad.getAttribute("color").split(",");
                }

                // Each comma-separated part is pad, text and active color in that order. Only
                // parts containing 0x are parsed, as hex after the x; for example,
                // 0xff202020,0xffffffff sets the pad and text colors and leaves the active color
                // unchanged.
                if (colArr != null && colArr.length > 0) {
                    if (colArr.length > 0 && colArr[0].indexOf("0x") != -1)
                        setPadColor(0, idx, (int) Long.parseLong((colArr[0].substring(colArr[0].indexOf("x") + 1)), 16));
                    if (colArr.length > 1 && colArr[1].indexOf("0x") != -1)
                        setPadColor(1, idx, (int) Long.parseLong((colArr[1].substring(colArr[1].indexOf("x") + 1)), 16));
                    if (colArr.length > 2 && colArr[2].indexOf("0x") != -1)
                        setPadColor(2, idx, (int) Long.parseLong((colArr[2].substring(colArr[2].indexOf("x") + 1)), 16));
                } else {
                    // With no color anywhere, all three colors go to 0, so drawing falls back to
                    // the palette in colors.
                    for (int c = 0; c < 3; c++) setPadColor(c, idx, 0);
                }
                // The pad's own color code wins, with the set-level value read above as the
                // fallback; -1 means no color code.
                setColorCode(idx, MidiMapIO.getIntAttributeWithFallback(pad, "vc", "colorcode", defColorCode));

                if (pad.hasAttribute("grp"))
                    setPadGroup(idx, Integer.parseInt(pad.getAttribute("grp")));
                else setPadGroup(idx, 0);
                if (pad.hasAttribute("mode"))
                    setPadMode(idx, Integer.parseInt(pad.getAttribute("mode")));
                else setPadMode(idx, 0);
                if (pad.hasAttribute("tf"))
                    setTextFormat(idx, Integer.parseInt(pad.getAttribute("tf")));
                else setTextFormat(idx, 0);
            }

            // The listener is added only after every pad has loaded, and addListener skips a
            // listener that is already registered.
            addListener(pl);

            return midi;
        } catch (Exception e) {
            e.printStackTrace(); return null;
        }
    }

    /**
     * Dumps pad values as a hex string that is always 64 bytes long; pads outside the grid appear
     * as zero.
     */
    public String getPadState() {
        byte[] dump = new byte[64];
        System.arraycopy(padStates, 0, dump, 0, padStates.length);
        return (DeviceUtils.toHexString(dump, null, false));
    }

    /**
     * Only layouts 3 and 4 accept a restored state. data must hold at least one byte per pad, or
     * arraycopy throws.
     */
    public void setPadState(byte[] data) {
        if (!(padLayout == 3 || padLayout == 4)) return;
        System.arraycopy(data, 0, padStates, 0, padStates.length);
        postInvalidate();
    }

    /**
     * Restores a toggle mask. A bit survives only for pads that are grouped, or covered by an
     * exclusive group, or in toggle mode 1. Those pads become active, and every active pad in the
     * grid gets a note-on with velocity 127.
     */
    public void setToggled(long toggled) {
        this.toggled = toggled;

        for (int i = 0; padActive != null && i < (padsX * padsY); i++) {
            // Example: mask 0b101 with pad 0 in mode 1 and pad 2 ungrouped, while exclusiveGroup
            // is 0. Bit 2 is dropped, toggled becomes 0b001, and pad 0 is set active.
            if (	(((padGroups != null && padGroups[i] > 0) || exclusiveGroup > 0) && (((1L << i) & toggled) != 0))
                    || ( (padModes != null && padModes[i] == 1) && (((1L << i) & toggled) != 0))) {
                padActive[i] = 1;
            } else this.toggled = (this.toggled & ~(1L << i));

            // This also fires for pads that were already active before the call, so their note-on
            // is sent again.
            if (padActive[i] == 1)
                for (ParameterListener pl : listeners)
                    pl.setNote(	padId, scaledNotes[i], 127);
        }
        invalidate();
    }

    public long getToggled() {
        return toggled;
    }

    @Override
    public Element getPadNode(int slot) {
        Element res = null;
        try {
            res = (Element) xmlNode.getElementsByTagName("pad").item(slot);
        } catch (Exception e) {}
        return res;
    }

    public void addListener(ParameterListener pl) {
        if (!listeners.contains(pl)) listeners.add(pl);
    }

    @Override
    public Element getXMLNode() {
        return xmlNode;
    }

    @Override
    public int getCount() {
        return getNumPads();
    }

    @Override
    public int getPadID() {
        return padId;
    }

    /**
     * Values 0 to 3 are stored and also recompute the slider flag; 4 is stored alone, and anything
     * else falls back to 0. The grid keeps its old note table until setGridSize runs again.
     */
    public void setPadLayout(int columns) {
        if (columns >= 0 && columns <= 3) {
            padLayout = columns;
            this.sliderActive =
                    padLayout == 3 && padId == 1 && this.sliderEnabled && noteOffset == 1 && padsX >= 6;
        } else if (columns == 4) {
            padLayout = 4;
        } else {
            padLayout = 0;
        }
    }

    /**
     * The slider flag is recomputed only for a nonzero id whose first scaled note is below the pad
     * count.
     */
    public void setPadID(int id) {
        padId = id;
        if (padId != 0 && scaledNotes[0] < padsY * padsX)
            this.sliderActive = padLayout == 3 && padId == 1 && this.sliderEnabled && noteOffset == 1 && padsX >= 6;
    }

    /**
     * Edit mode -1 means normal play. Entering any other mode drops all toggles and active pads
     * and redraws, and while editing, layout 4 group and toggle rules are skipped in accept.
     */
    @Override
    public void setEditMode(int mode) {
        editMode = mode;
        editing = editMode != -1;

        if (editing) {
            releasedPads = 0;
            toggled = 0;
            for (int i = 0; i < padActive.length; i++) padActive[i] = 0;
            refresh();
        }
    }

    @Override
    public int getEditMode() {
        return editMode;
    }

    public void setColorCodes(Vector<ColorCode> codes) {
        this.colorCodes = codes;
    }

    /**
     * When off is not null it becomes entry 0 and the code names follow; for example, off plus two
     * codes gives three entries. Returns null when no codes are set.
     */
    public String[] getColorCodeNames(String off) {
        if (colorCodes == null) return null;

        String[] out = new String[(off != null ? 1 : 0) + colorCodes.size()];
        if (off != null) out[0] = off;
        for (int i = 0, pos = (off != null ? 1 : 0); i < colorCodes.size(); i++, pos++) out[pos] = colorCodes.get(i).getName();

        return out;
    }

    /**
     * Returns a pair from the color code: index 0 is the color and bit 0 of index 1 requests
     * blinking, as used by computePadColor.
     */
    private int[] getCodeColor(int mode, int value) {
        return colorCodes.get(mode).getColorForVelocity(value);
    }

    /**
     * Stores the code index even when it is negative; only a non-negative index loads that code's
     * colors, and a failed load is printed and ignored.
     */
    public void setColorCode(int pad, int mode) {
        if (pad < 0 || pad > 63) return;

        if (colorCodeIndices == null) {
            colorCodeIndices = new int[64];
            for (int i = 0; i < colorCodeIndices.length; i++) colorCodeIndices[i] = -1;
        }

        colorCodeIndices[pad] = mode;

        if (mode < 0) return;
        try {
            colorCodes.get(mode).loadColors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPadGroup(int pad, int mode) {
        if (pad < 0 || pad > 63) return;

        if (padGroups == null) padGroups = new int[64];
        padGroups[pad] = mode;
    }

    public void setPadMode(int pad, int mode) {
        if (pad < 0 || pad > 63) return;

        if (padModes == null) padModes = new int[64];
        padModes[pad] = mode;
    }

    /**
     * Unlike the other per-pad setters, the pad index is not range-checked here.
     */
    public void setTextFormat(int pad, int mode) {
        textFormats[pad] = mode;
    }

    /**
     * These three methods are alternate names for setColorCode, setPadMode and setTextFormat.
     */
    public void setColorIndex(int pad, int mode) { setColorCode(pad, mode); }

    public void setToggleMode(int pad, int mode) { setPadMode(pad, mode); }

    public void setTextStyle(int pad, int mode) { setTextFormat(pad, mode); }

    /**
     * Makes a square grid of number by number pads.
     */
    public void setNumPads(int number) {
        setGridSize(number, -1);
    }

    /**
     * Fills the grid from the bottom row upward, left to right, reusing notes and adding 12 each
     * time the list runs out, capped at 127. Example for 2x2 with notes 0, 2, 4: the bottom pads 2
     * and 3 get 0 and 2, pad 0 gets 4, and pad 1 gets 12.
     */
    public void setScaledNotes(int[] notes) {
        if (scaledNotes == null|| scaledNotes.length != (padsX * padsY)) scaledNotes = new int[padsX * padsY];

        for (int i = padsY - 1, k = -1, offs = 0; i >= 0; i--) {
            for (int j = 0; j < padsX; j++) {
                k++;
                if (k >= notes.length) {
                    offs += 12;
                    k = 0;
                }
                scaledNotes[(i * padsX) + j] = (notes[k] + offs) < 127 ? (notes[k] + offs) : 127;
            }
        }
    }

    /**
     * Sends a controller on the pad's note whose value is 64 plus the distance moved since the
     * press, clamped to 0 to 127. For example, a press at y 300 that moves to 340 sends 104.
     * Repeated values are suppressed, and errors are ignored.
     */
    private void sendSlide(int pad, int y) {
        try {
            int max = 127;
            int v = y - padLastValues[pad][0] + 64;

            if (v > max) v = max;
            else if (v < 0) v = 0;
            if (v == padLastValues[pad][1]) return;

            for (ParameterListener pl : listeners) pl.setControl(padId, scaledNotes[pad], v);
            padLastValues[pad][1] = v;
        } catch (Exception e) {}
    }

    public void setShowNoteNames(boolean show) {
        showNoteNames = show;
    }

    public int getNumPads() {
        return (padsX * padsY);
    }

    /**
     * Returns padsX for dimension 0 and padsY for any other value.
     */
    public int getGridSize(int dim) {
        return (dim == 0) ? padsX : padsY;
    }

    /**
     * Stores a value for pad id after passing it through DeviceUtils.wrapIndex with the range 0 to
     * 127, and ignores ids outside the grid.
     */
    public void setPadValue(int id, int value) {
        if (id < 0 || id > (padStates.length - 1)) return;

        byte val = (byte) DeviceUtils.wrapIndex(value, 0, 127 , false);
        padStates[id] = val;

        if (padLayout == 3) {
            // In layout 3, bit 0x08 clears this pad in the inactive bank, and bit 0x04 copies the
            // value into both banks.
            int toggle   = padStates[id] & 0x0c;
            boolean trig = (toggle & 0x04) != 0;
            boolean tBank = (toggle & 0x08) != 0;
            if (tBank) bankStates[activeBank == 0 ? 1 : 0][id] = 0;

            if (trig) {
                bankStates[0][id] = val;
                bankStates[1][id] = val;
            }
        }

        refresh();
    }

    /**
     * Types 0 to 3 return the shared table for grid sizes 1, 2, 3, 4, 6 or 8; type 5 returns the
     * live scaledNotes. Anything else, including type 4, returns null.
     */
    public int[] getLayoutNotes(int type, int scale) {
        if (type == 0) {
            if (scale == 1) return(layout0Size1);
            if (scale == 2) return(layout0Size2);
            if (scale == 3) return(layout0Size3);
            if (scale == 4) return(layout0Size4);
            if (scale == 6) return(layout0Size6);
            if (scale == 8) return(layout0Size8);
        } else if (type == 1) {
            if (scale == 1) return(layout1Size1);
            if (scale == 2) return(layout1Size2);
            if (scale == 3) return(layout1Size3);
            if (scale == 4) return(layout1Size4);
            if (scale == 6) return(layout1Size6);
            if (scale == 8) return(layout1Size8);
        } else if (type == 2) {
            if (scale == 1) return(layout2Size1);
            if (scale == 2) return(layout2Size2);
            if (scale == 3) return(layout2Size3);
            if (scale == 4) return(layout2Size4);
            if (scale == 6) return(layout2Size6);
            if (scale == 8) return(layout2Size8);
        } else if (type == 3) {
            if (scale == 1) return(layout3Size1);
            if (scale == 2) return(layout3Size2);
            if (scale == 3) return(layout3Size3);
            if (scale == 4) return(layout3Size4);
            if (scale == 6) return(layout3Size6);
            if (scale == 8) return(layout3Size8);
        } else if (type == 5) {
            return(this.scaledNotes);
        }
        return null;
    }

    @Override
    public void setRenderer(ComponentRenderer r) {
        this.renderer = r;
    }

    /**
     * Pad sets 0 and 3 take the grid base and the others take the scale base, and set 1 also keeps
     * the grid base as baseOffset for note display.
     */
    public void setBaseNote(int grid, int scale) {
        this.noteOffset = (this.padId == 0 || this.padId == 3) ? grid : scale;
        if (this.padId == 1) this.baseOffset = grid;
        this.sliderActive =
                padLayout == 3 && padId == 1 && this.sliderEnabled && this.noteOffset == 1 && this.padsX >= 6;
    }

    /**
     * Only scale 0 searches: it returns the first pad whose scaled note equals the given note.
     * Otherwise, or when nothing matches, the input is returned unchanged.
     */
    public int findPadForNote(int pad, int scale) {
        int res = pad;
        for (int i = 0; i < (this.padsX * this.padsY); i++) {
            if (scale == 0 && scaledNotes[i] == pad) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * staticVel is a percentage scaling pressure and size velocities; 100 leaves them unscaled.
     */
    public void setVelocityMode(int velocityMode, int staticVel) {
        this.velocityMode = velocityMode;
        this.velocityScale = (float)staticVel/ 100f;
    }

    public void setExclusive(int group) {
        exclusiveGroup = group;
    }

    /**
     * Bit 0 enables latch mode, bit 2 enables the slider, and a clear bit 1 enables sticky touch.
     */
    public void setFlags(int flags) {
        latchMode = (flags & 0x01) != 0;
        stickyTouch = (flags & 0x02) == 0;
        sliderEnabled = (flags & 0x04) != 0;

        this.sliderActive =
                padLayout == 3 && padId == 1
                        && this.sliderEnabled && this.noteOffset == 1 && this.padsX >= 6;
    }

    /**
     * -1 unlocks all pads and n >= 0 locks pad n. -2 first unlocks everything through the
     * recursive call and then locks a quarter of the pad count at random positions; duplicate
     * picks can lock fewer pads.
     */
    @Override
    public void removePad(int pad) {
        if (pad == -2) removePad(-1);

        if (pad == -1) {
            lockedPads = 0L;
        } else if (pad >= 0) {
            lockedPads |= 1L << pad;
        } else if (pad == -2) {
            // lock a random quarter of the pads
            for (int i = 0; i < getNumPads() / 4; i++) {
                lockedPads |= 1L << (int) (Math.random() * getNumPads());
            }
        }
        refresh();
    }

    /**
     * The low seven bits of id pick the pad and bits 8 to 11 the query: 0 returns the lock mask as
     * a decimal string, 0x100 a title or note label, and 0x500 the slider point.
     */
    @Override
    public Object getValue2(int id) {
        int pad = id & 0x7f;
        int off = id & 0xf00;

        if (off == 0) return String.valueOf(lockedPads);

        if (off == 0x0100) {
            // A stored title wins over any computed note name.
            if (padTitles != null && pad < padTitles.length && padTitles[pad] != null) return padTitles[pad];

            int nCode = 0;
            String noteVal = null;
            // Mirrors the note labelling in onDraw, so both places must change together.
            if (padLayout != 0 && padId != 0 && sliderEnabled) {
                if (noteOffset > 1) {
                    nCode = scaledNotes[pad] + noteOffset;
                } else if (padLayout == 3 && noteOffset != 0) {
                    int row = pad / padsX;
                    int col = pad % padsX;
                    if (padsX < 6) {
                        nCode = baseOffset + scaledNotes[pad] + padsX;
                    } else if (padsX == 6) {
                        if (col < 2) nCode = baseOffset + scaledNotes[pad] + padsX;
                        else if (col == 2) noteVal = "  \u25b6";
                        else if (col == 3) noteVal = arrowLabels[row];
                        else nCode = 255;
                    } else if (padsX == 8) {
                        if (col == 0) noteVal = "  \u25b6";
                        else if (col == 1) noteVal = arrowLabels[row];
                        else nCode = 255;
                    }
                } else {
                    nCode = baseOffset + scaledNotes[pad] + padsX;
                }
            } else {
                nCode = noteOffset + scaledNotes[pad];
            }
            if (nCode < 128) {
                // Octaves start at -2; for example, note 60 gives noteNames[0] and 60 / 12 - 2 =
                // 3, that is C3. Codes of 128 or more, including the 255 marker, return null.
                return noteVal == null ? noteNames[nCode % 12] + String.valueOf(nCode / 12 - 2) : noteVal;
            }
        } else if (off == 0x0500) {
            // Pad 0 returns the upper slider point and any other pad the lower one; either may be
            // null before the first slider move.
            return pad == 0 ? sliderPoint : slider2Point;
        }
        return null;
    }

    /**
     * Takes a new pad set element or null. It resets the toggle masks and, with a notelayout
     * element, corrects its id attribute to match the pad count. With propagate it may resize the
     * grid and report the result to the host activity.
     */
    @Override
    public void loadPad(Element xml, boolean propagate) {
        if (xml != null && xml.hasAttribute("grp"))
            setExclusive(Integer.parseInt(xml.getAttribute("grp")));
        else exclusiveGroup = 0;

        // Remembers whether a node was loaded before, so clearing to null only wipes per-pad
        // settings that a previous node could have set.
        boolean hadNode =  this.xmlNode != null;
        this.xmlNode = xml;

        // Toggle state belongs to the previous set and must not carry over.
        toggled = releasedPads = 0;

        if (xml == null) {
            exclusiveGroup = 0;
            padTitles = null;
            for (int i = 0; hadNode && i < 64; i++) {
                if (padColors != null) padColors[i] = 0;
                if (activeColors != null) activeColors[i] = 0;
                if (textColors != null) textColors[i] = 0;
                if (textFormats  != null) textFormats[i] = 0;
                if (padGroups != null) padGroups[i] = 0;
                if (padModes != null) padModes[i] = 0;
            }
        } else {
            try {
                // The id is rewritten from the square root of the pad count; for example, 25 pads
                // give size 5, which normalizes to 6, so the id becomes 4.
                if (xml.getNodeName().equalsIgnoreCase("notelayout")) {
                    int id = Integer.parseInt(xml.getAttribute("id"));
                    int size = (int)Math.sqrt(xml.getElementsByTagName("pad").getLength());
                    int mode = normalizeGridSize(size);
                    if (mode > 0 && id != layoutIdForSize(mode))
                        xml.setAttribute("id", String.valueOf(layoutIdForSize(mode)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        postInvalidate();

        // Without propagation the grid size and the host activity are left as they are.
        if (!propagate) return;

        int m = -1;
        try {
            // Only a square grid is checked. m stays -1 unless a valid size is found and applied,
            // and it is then passed to setPadMapValue. The context must be an EditableSubActivity,
            // or the call fails silently.
            if (padsX == padsY && Math.pow(getNumPads(), 2) != xml.getElementsByTagName("pad").getLength()) {
                m = normalizeGridSize((int) Math.sqrt(xml.getElementsByTagName("pad").getLength()));
                if (m > 0) setNumPads(m);
            }
            ((EditableSubActivity) getContext()).setPadMapValue(this.padId, m);
        } catch (Exception ignored) {}
    }

    /**
     * A negative index clears every highlight; otherwise the byte is stored for that pad.
     */
    @Override
    public void setPadValue(int selectedPad, byte color) {
        if (selectedPad < 0)
            for (int i = 0; i < highlights.length; i++) highlights[i] = 0;
        else highlights[selectedPad] = color;

        postInvalidate();
    }

    /**
     * Titles are allocated lazily at 64 entries; a null title makes the pad show its note name
     * when that option is on.
     */
    public void setPadTitle(int pad, String title) {
        if (pad < 0 || pad > 63) return;

        if (padTitles == null) padTitles = new String[64];
        padTitles[pad] = title;

        refresh();
    }

    /**
     * Maps a grid size to its layout id: 1, 2, 3, 4, 6 and 8 give 0 to 5, and any other size gives
     * 3.
     */
    private int layoutIdForSize(int scaleCode) {
        return (scaleCode == 1)	? 0
                : (scaleCode == 2)	? 1
                : (scaleCode == 3)	? 2
                : (scaleCode == 4)	? 3
                : (scaleCode == 6)	? 4
                : (scaleCode == 8)	? 5
                : 3;
    }

    /**
     * Rounds a side length to a supported grid size: 5 becomes 6, 7 or more becomes 8, and 0 or
     * less gives -1.
     */
    private int normalizeGridSize(int scaleSize) {
        return (scaleSize == 1)	? 1
                : (scaleSize == 2)	? 2
                : (scaleSize == 3)	? 3
                : (scaleSize == 4)	? 4
                : (scaleSize == 5 || scaleSize == 6)	? 6
                : (scaleSize >= 7)	? 8
                : -1;
    }

    /**
     * Derives a pad's display color from its value. Zero shows the pad color or the palette
     * background, layout 3 decodes LED bits, layout 4 uses color codes or scaled colors, and other
     * layouts use a translucent palette color.
     */
    private int computePadColor(int i) {

        // A zero value also ends blinking for the pad.
        if (padStates[i] == 0) {
            if (blinkStates != null && i < blinkStates.length) blinkStates[i] = 0;
            return ((padColors[i] == 0 ? colors[1] : padColors[i]));
        }

        if (padLayout == 3) {
            // Bits 4 and 5 give one level and bits 0 and 1 another, each 0 to 3, and bits 2 and 3
            // select blinking.
            int tVal = padStates[i] >> 4 & 3;
            int tLed = padStates[i] & 3;
            int togB = padStates[i] & 0x0c;

            // Only the exact value 8 in bits 2 and 3 blinks; the first blinking pad starts the
            // timer message if none is queued.
            if (togB == 8) {
                if (handler == null) handler = new MultitouchComponent.MessageHandler();
                if (blinkStates[i] == 0) blinkStates[i] = 1;
                if (!handler.hasMessages(2048)) {
                    Message m = Message.obtain();
                    m.what = 2048;
                    handler.sendMessage(m);
                }
            } else blinkStates[i] = 0;
            // Example: value 0x31 gives levels 3 and 1, so the color is 0xff000000 | 0x330000 |
            // 0x9900 = 0xff339900.
            return (	((tLed == 0 && tVal == 0) || blinkStates[i] == 2) ? colors[1]
                    : 0xff000000 | (tLed * 0x330000) | (tVal * 0x3300));
        } else if (padLayout == 4) {
            // A color code wins over plain colors when codes exist and the pad has a non-negative
            // index.
            if (colorCodes != null && colorCodes.size() != 0 && colorCodeIndices != null && colorCodeIndices[i] >= 0) {
                int[] res = getCodeColor(colorCodeIndices[i], padStates[i]);

                if ((res[1] & 0x01) != 0) {
                    if (handler == null) handler = new MultitouchComponent.MessageHandler();
                    if (blinkStates[i] == 0) blinkStates[i] = 1;
                    if (!handler.hasMessages(2048)) {
                        Message m = Message.obtain();
                        m.what = 2048;
                        handler.sendMessage(m);
                    }
                } else blinkStates[i] = 0;
                // In the dark blink phase the pad shows its own pad color, or the background when
                // it has none.
                if (blinkStates[i] == 2) return (padColors[i] != 0 ? padColors[i] : colors[1]);
                return res[0];

            } else if (activeColors[i] != 0) {
                // The brightness factor is value / 250 + 0.6; for example, 100 gives 1.0 and 25
                // gives 0.7.
                return  (DeviceUtils.scaleColor(activeColors[i], (float)padStates[i]/250f + 0.6f));
            } else if (padColors[i] != 0) {
                return  (DeviceUtils.scaleColor(padColors[i], (float)padStates[i]/250f + 0.6f));
            }
            return  (
                    renderer != null
                            ? DeviceUtils.scaleColor(	renderer.skin.getColor(12),
                            (float)padStates[i]/250f + 0.6f)
                            : DeviceUtils.scaleColor(	colors[3],
                            (float)padStates[i]/250f + 0.6f));
        }

        // The value sets the alpha of palette color 4; for example, 82 gives 127 and 127 gives
        // 197.
        int opacity = (int)((float)padStates[i] / 164f * 255f);

        return ((opacity << 24)|(colors[4] & 0x00ffffff));
    }

    /**
     * Active pads show their active color, or palette color 3 when none is set; inactive pads show
     * the value-derived color.
     */
    private int getPadColor(int slot) {
        if (padActive[slot] > 0) {
            if (activeColors[slot] == 0) return colors[3];
            return activeColors[slot];
        }
        return computePadColor(slot);
    }

    /**
     * The selector in bits 8 to 15 picks the data and the low seven bits the pad: 0x0200 color
     * code, 0x0300 display color, 0x0400 packed state, and 0x0600 to 0x0900 the stored pad, text
     * and active colors and text format.
     */
    @Override
    public int getColor(int id) {
        int off = 0xff00 & id;
        int pad = id & 0x7f;

        if (off == 0) {
            if (id == 160) {
                // Packs grid size and flags; for example, 8x8 gives (8 << 5) | 8 = 264, then
                // 0x0400 when titles or note names show and 0x0800 when the slider is active.
                int val = (padsX << 5) | padsY;
                if (!showNoteNames) {
                    if (padTitles != null && pad < padTitles.length)
                        val |= 0x0400;
                } else val |= 0x0400;
                if (this.sliderActive) val |= 0x0800;
                return val;
            }
            return	0;
        } else if (off == 0x0200) {
            if (colorCodeIndices == null || pad >= colorCodeIndices.length || colorCodeIndices[pad] == -1) return 0;
            return colorCodeIndices[pad];
        } else if (off == 0x0300) {
            return	getPadColor(pad);
        } else if (off == 0x0400) {
            // Bits 8 to 14 hold the pad value, the low bits the active state, and bits 16 and up
            // the highlight.
            return	(padStates[pad] & 0x7f) << 8 | padActive[pad] | (highlights[pad] << 16);
        } else if (off == 0x0600) {
            return	padColors[pad];
        } else if (off == 0x0700) {
            return	textColors[pad];
        } else if (off == 0x0800) {
            return	activeColors[pad];
        } else if (off == 0x0900) {
            return	textFormats[pad];
        } else {
            return 0;
        }
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * When lastWidth and lastHeight have been reset to -1, the geometry and text sizes are rebuilt
     * first. A renderer, if set, then draws everything; otherwise the pads are drawn here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before the geometry check below, since the base class may reset the cached size.
        resetSizeIfChanged(10, 2);

        // the visible height changed without a new layout: start over with the geometry
        if (this.isArcDevice && this.lastHeight != -1) {
            canvas.getClipBounds(clipBounds);
            if (Math.abs(clipBounds.bottom - clipBounds.top - this.lastHeight) > 16) {
                // Resetting the screen offset also makes accept recompute padBounds in screen
                // coordinates.
                this.lastHeight = (this.lastWidth = -1);
                this.screenOffset[1] = (this.screenOffset[0] = -1);
            }
        }

        if (this.lastWidth <= 0 && this.lastHeight <= 0) {
            this.sliderActive =   padLayout == 3 && padId == 1
                    && this.sliderEnabled && this.noteOffset == 1 && this.padsX >= 6;

            canvas.getClipBounds(clipBounds);
            this.lastWidth = clipBounds.right;
            this.lastHeight = clipBounds.bottom;

            // Style 0 uses fixed margins scaled by the base class factors and no gaps between
            // pads.
            if (this.drawStyle == 0) {
                this.marginX = (int)(3 * this.scaleFactor);
                this.marginY = (int)(3 * this.baseScale);
                this.gridWidth = (float)(this.lastWidth - this.marginX * 2);
                this.gridHeight = (float)(this.lastHeight - this.marginY * 2);
                this.padWidth = (this.lastWidth - this.marginX * 2) / this.padsX;
                this.padHeight = (this.lastHeight - this.marginY * 2) / this.padsY;
            } else {
                this.marginX = (this.marginY = 0);
                // The gap rounds up from 4 density units; at density 2 it is ceil(8.5) = 9 pixels.
                this.padGap = (int)Math.ceil(4.0f * this.density + 0.5f);

                this.gridWidth = (float)(this.lastWidth - (this.padsX - 1) * this.padGap);
                this.gridHeight = (float)(this.lastHeight - (this.padsY - 1) * this.padGap);

                this.padWidth = (int)this.gridWidth / this.padsX;
                this.padHeight = (int)this.gridHeight / this.padsY;
            }

            // Example: width 1000, eight columns, gap 9 gives a grid width of 937, a pad width of
            // 117, and a 1-pixel slack that becomes marginX 1 at density 2.
            this.innerWidth = (int)(this.gridWidth / (float)this.padsX);
            this.innerHeight = (int)(this.gridHeight / (float)this.padsY);

            if (this.innerWidth * this.padsX < this.gridWidth) {
                this.marginX = (int)((this.gridWidth - this.innerWidth * this.padsX) * this.density) / 2;
            }

            // padBounds starts in view coordinates and is shifted to the screen by accept.
            this.padBounds = new Rect(	this.marginX, 0,
                    this.lastWidth - this.marginX, this.lastHeight - this.marginY);
            this.touchX = this.marginX;
            this.touchY = this.marginY;

            this.strokePaint.setColor(colors[6]);
            this.strokePaint.setStrokeWidth(3);
            this.fillPaint.setARGB(255, 60, 60, 60);

            float d = getResources().getDisplayMetrics().density;

            // Below density 1 the stroke text size scales down with the density.
            if (d < 1.0f) this.strokePaint.setTextSize((int)
                    (this.strokePaint.getTextSize() * d));
            try {
                boolean landscape = (this.lastHeight > this.lastWidth);
                this.textPaint.setTextSize((int)(14.0f * d));

                // The variable landscape is true when the view is taller than wide. The smaller
                // sizes apply on 1.5-density screens below 1024 pixels for wide grids.
                if ((d == 1.5) && Math.max(screenWidth, screenHeight) < 1024) {
                    if ((this.padsX == 8 && !landscape) || (this.padsX == 6 && landscape))
                        this.textPaint.setTextSize((int)(11.0f * d));
                    else if (this.padsX == 8 && landscape)
                        this.textPaint.setTextSize((int)(9.0f * d));
                }
                // On dense screens below 1300 pixels, grids of six or more columns get a fixed
                // pixel size: 20 for six columns and 17 otherwise.
                if (d >= 2 && screenWidth < 1300 && screenHeight < 1300 && this.padsX >= 6) {
                    this.textPaint.setTextSize((this.padsX == 6) ? 20.0f : 17.0f);
                }
                if (d >= 3) {
                    if ((this.padsX == 8 && !landscape) || (this.padsX == 6 && landscape))
                        this.textPaint.setTextSize((int) (11 * d));
                    else if (this.padsX == 8 && landscape)
                        this.textPaint.setTextSize((int) (9.0f * d));
                }

                // Titles are sized from the pad size after the note text size is settled.
                this.titleTextSize = getDefaultTextSize();
            } catch (Exception ignored) {}

            if (this.renderer != null && this.lastWidth > 0 && this.lastHeight > 0) {
                this.renderer.setGeometry(this.lastWidth, this.lastHeight, d);
            }
        }

        // A renderer with an x of 0 has no geometry yet, so it is given the current size before
        // drawing.
        if (this.renderer != null) {
            if (this.renderer.x == 0) {
                this.renderer.setGeometry(this.lastWidth, this.lastHeight, this.density);
            }
            this.renderer.draw(canvas);
            return;
        }

        canvas.save();
        int	posX = this.marginX, posY = 0;

        if (this.drawStyle == 1) {
            for (int i = 0; i < this.padsY; i++) {
                posX = this.marginX;

                for (int j = 0; j < this.padsX; j++) {
                    int touchIndex = i * this.padsX + j;

                    // The highlight frame is drawn before the pad fill, in palette color 3 at
                    // width 6, and the stroke paint is then reset.
                    if (highlights[touchIndex] != 0) {
                        this.strokePaint.setColor(colors[3]);
                        this.strokePaint.setStrokeWidth(6);
                        canvas.drawRect((float)posX, (float)posY, (float)(posX + this.padWidth),
                                (float)(posY + this.padHeight), this.strokePaint);
                        this.strokePaint.setStrokeWidth(1);
                        this.strokePaint.setColor(0xff000000);
                    }

                    // The background is painted first so translucent pad colors blend over it
                    // rather than over earlier frames.
                    try {
                        this.fillPaint.setColor(colors[1]);
                        canvas.drawRect((float)posX, (float)posY, (float)(posX + this.padWidth),
                                (float)(posY + this.padHeight), this.fillPaint);
                        this.fillPaint.setColor(getPadColor(touchIndex));
                    } catch (Exception ignored) {}
                    canvas.drawRect((float)posX, (float)posY, (float)(posX + this.padWidth),
                            (float)(posY + this.padHeight), this.fillPaint);

                    if (textColors[touchIndex] != 0) this.textPaint.setColor(textColors[touchIndex]);
                    else this.textPaint.setColor(0xff1f1f1f);

                    // A title replaces the note name; its size comes from the low four bits of the
                    // text format, 1 for 0.75 times and any other nonzero value for 1.4 times.
                    if (padTitles != null && touchIndex < padTitles.length &&
                            padTitles[touchIndex] != null) {
                        this.textPaint.setTextSize(titleTextSize);
                        if ((textFormats[touchIndex] & 0x0f) > 0) {
                            this.textPaint.setTextSize(titleTextSize * ((textFormats[touchIndex]
                                    & 0x0f) == 1 ? 0.75f : 1.4f));
                        }

                        // Short titles whose first UTF-8 byte is 0x80 or above are enlarged: 2
                        // times in general, or 1.25 or 1.75 times when that byte is 0xef.
                        if (padTitles[touchIndex].length() > 0
                                && padTitles[touchIndex].length() <= 4
                                && (padTitles[touchIndex].getBytes()[0] & 0xff) >= 0x80) {
                            if ((padTitles[touchIndex].getBytes()[0] & 0xff) != 0xef)
                                this.textPaint.setTextSize(this.textPaint.getTextSize() * 2f);
                            else this.textPaint.setTextSize(this.textPaint.getTextSize()
                                    * (padTitles[touchIndex].equals("\uf04b \uf04c") ? 1.25f : 1.75f));
                        } else if (	padTitles[touchIndex].equals("|||||")
                                || padTitles[touchIndex].equals("00:00"))
                            this.textPaint.setTextSize(this.textPaint.getTextSize() * 1.4f);

                        // The inner margin is 6 units on grids of four rows or fewer, 8 for Kaoss
                        // views, and 4 on larger grids, each 2 units more on screens over 1000
                        // pixels.
                        int lBorder = (int)((padsY <= 4 ? (isKaoss ? 8 : 6) : 4) * this.density);

                        if (	screenWidth > 1000
                                || screenHeight > 1000)
                            lBorder = (int)((padsY <= 4 ? (isKaoss ? 10 : 8) :  6) * this.density);

                        drawTitle(	padTitles[touchIndex], canvas, textFormats[touchIndex],
                                lBorder, posX, posY);
                        this.textPaint.setTextSize(titleTextSize);
                    } else if (showNoteNames && padLayout != 4) {
                        int nCode = 0;
                        String noteVal = null;
                        if (padLayout != 0 && padId != 0 && sliderEnabled) {
                            if (noteOffset > 1) {
                                nCode = scaledNotes[touchIndex] + noteOffset;
                            } else if (padLayout == 3 && noteOffset != 0) {
                                if (this.padsX < 6) {
                                    nCode = this.padsX + baseOffset + scaledNotes[touchIndex];
                                } else if (this.padsX == 6) {
                                    if (j < 2) nCode = this.padsX + baseOffset + scaledNotes[touchIndex];
                                    else if (j == 2) noteVal = "  \u25b6";
                                    else if (j == 3) noteVal = this.arrowLabels[i];
                                    else nCode = 255;
                                } else if (this.padsX == 8) {
                                    if (j == 0) noteVal = "  \u25b6";
                                    else if (j == 1) noteVal = this.arrowLabels[i];
                                    else nCode = 255;
                                }
                            } else {
                                nCode = baseOffset + scaledNotes[touchIndex] + this.padsX;
                            }
                        } else {
                            nCode = noteOffset + scaledNotes[touchIndex];
                        }

                        // Codes of 128 or more, including the 255 marker for pads under the
                        // slider, draw no label.
                        if (nCode < 128) {
                            if (noteVal == null)
                                noteVal = noteNames[nCode % 12] + String.valueOf(nCode / 12 - 2);

                            if (	screenWidth
                                    > 1000
                                    || screenHeight > 1000) {

                                canvas.drawText(	noteVal,
                                        posX + 5 * this.density,
                                        posY + this.padHeight - ((this.padsY <= 4
                                                && i == this.padsY - 1) ?
                                                (isKaoss ? 10 : 8)
                                                : 6) * this.density,
                                        this.textPaint);

                            } else if (screenWidth <= 320) canvas.drawText(noteVal, posX + 3, posY
                                    + this.padHeight - (i == 2 ? 7 : 4) * this.density, this.textPaint);
                            else canvas.drawText(noteVal, posX + 5, posY + this.padHeight - (i == 2 ? 8 : 6), this.textPaint);
                        }

                    }

                    // The locked overlay is drawn last so it dims the pad and its label.
                    if ((lockedPads & (1L << touchIndex)) != 0) {
                        this.fillPaint.setColor(0x66202020);
                        canvas.drawRect((float)posX, (float)posY, (float)(posX + this.padWidth),
                                (float)(posY + this.padHeight), this.fillPaint);
                    }
                    posX += this.padWidth + this.padGap;
                    // With the slider active, the row stops after column 3 of six or column 1 of
                    // eight; the rest of the row is slider area.
                    if (this.sliderActive && ((this.padsX == 6 && j == 3) || (this.padsX == 8 && j == 1))) {
                        this.sliderX = posX;
                        // The slider background is drawn once per half, on row 0 and on the first
                        // row of the lower half, each spanning half the rows.
                        if (i == 0 || i == (this.padsX == 8 ? 4 : 3)) {
                            this.fillPaint.setColor(colors[1]);
                            this.sliderWidth = (this.padsX == 8) ? this.padWidth * 6 + this.padGap * 7
                                    : this.padWidth * 2 + this.padGap * 3;
                            this.sliderHeight = (this.padsX == 8) ? this.padHeight * 4 + this.padGap * 3
                                    : this.padHeight * 3 + this.padGap * 2;
                            canvas.drawRect((float)posX, (float)posY, (float)(posX + this.sliderWidth),
                                    (float)(posY + this.sliderHeight), this.fillPaint);

                            this.fillPaint.setColor(colors[0]);
                            this.fillPaint.setStrokeWidth(this.padGap);

                            // Each touched slider shows a crosshair: a vertical line at its x and
                            // a horizontal line at its y.
                            if (this.sliderPoint != null) {
                                canvas.drawLine(this.sliderPoint.x, 0, this.sliderPoint.x,
                                        this.sliderHeight + this.padGap, this.fillPaint);
                                canvas.drawLine(this.sliderX, this.sliderPoint.y, this.sliderX
                                        + this.sliderWidth, this.sliderPoint.y, this.fillPaint);
                            }
                            if (this.slider2Point != null) {
                                canvas.drawLine(this.slider2Point.x, this.padGap	+ this.sliderHeight,
                                        this.slider2Point.x,
                                        this.padGap * 4 + this.sliderHeight * 2, this.fillPaint);
                                canvas.drawLine(this.sliderX, slider2Point.y, this.sliderX
                                        + this.sliderWidth, this.slider2Point.y, this.fillPaint);
                            }
                        }
                        break;
                    }
                }
                posY += this.padHeight + this.padGap;
            }
            // The Kaoss path is drawn over all pads.
            if (this.isKaoss && kaossPath != null) {
                this.fillPaint.setColor(colors[0]);
                canvas.drawPath(this.kaossPath, this.fillPaint);
            }
            this.textPaint.setColor(0xff1f1f1f);
            canvas.drawRect(0f, 0f, (float)this.lastWidth, (float)this.lastHeight, this.strokePaint);
        } else if (this.drawStyle == 0) {
            for (int i = 0; i < this.padsY; i++) {
                for (int j = 0; j < this.padsX; j++) {
                    canvas.drawRect((float)posX, (float)posY, (float)(posX + this.padWidth),
                            (float)(posY + this.padHeight), (padActive[i * this.padsX + j] == 1) ? this.fillPaint : this.strokePaint);
                    canvas.drawText(String.valueOf(noteOffset + scaledNotes[i * this.padsX + j]), posX + 3,
                            posY + this.padHeight - 3, this.strokePaint);
                    posX += this.padWidth;
                }
                posY += this.padHeight;
                posX = this.marginX;
            }
        }
        canvas.restore();
    }

    @Override
    public boolean accept(MotionEvent event, int pointerIndex) {
        try {
            // The first touch after a layout reset moves padBounds to screen coordinates and
            // shrinks it by 8 pixels at the left and top and 16 at the right and bottom.
            if (this.screenOffset[0] < 0) {
                this.getLocationOnScreen(this.screenOffset);
                this.padBounds.left += this.screenOffset[0];
                this.padBounds.right += this.screenOffset[0];
                this.padBounds.top += this.screenOffset[1];
                this.padBounds.bottom += this.screenOffset[1];
                this.padBounds.left += 8;
                this.padBounds.right -= 2 * 8;
                this.padBounds.top += 8;
                this.padBounds.bottom -= 2 * 8;
            }

            final int id = event.getPointerId(pointerIndex);
            // A pointer outside the pad area is handled only when sticky touch is on; otherwise it
            // falls through to the grid hit test.
            if (!this.padBounds.contains((int)event.getX(pointerIndex), (int)event.getY(pointerIndex)) && this.stickyTouch) {
                // In latch mode, the pointer's pressed pad is released only if some other pad is
                // already held.
                if (this.latchMode) {
                    if (this.pointerPads[id] >= 0 && this.pointerPads[id] < this.padActive.length
                            && this.padActive[this.pointerPads[id]] == 1) {
                        for (int i = 0; i < this.padActive.length; i++) {
                            if (this.padActive[i] == 2 && i != this.pointerPads[id]) {
                                for (final ParameterListener pl : this.listeners) {
                                    pl.setNote(this.padId, this.scaledNotes[this.pointerPads[id]], 0);
                                }
                                this.padActive[this.pointerPads[id]] = 0;
                                this.invalidate();
                                return true;
                            }
                        }
                    }
                } else if (this.pointerPads[id] >= 0 && this.pointerPads[id] < this.padActive.length
                        && this.padActive[this.pointerPads[id]] == 1) {
                    // A press longer than 100 ms becomes a held pad that keeps sounding and no
                    // longer follows the pointer; a shorter one is released with a note-off.
                    if (event.getEventTime() - event.getDownTime() > 100L) {
                        this.padActive[this.pointerPads[id]] = 2;
                        this.pointerPads[id] = -1;
                    } else {
                        for (final ParameterListener pl : this.listeners) {
                            pl.setNote(this.padId, this.scaledNotes[this.pointerPads[id]], 0);
                        }
                        this.padActive[this.pointerPads[id]] = 0;
                        this.pointerPads[id] = -1;
                        this.invalidate();
                    }
                }
                return true;
            }

            final int action = event.getAction() & 0xFF;
            // The touch is made relative to the grid origin by removing the screen offset and the
            // margins.
            this.touchX = (int)event.getX(pointerIndex) - this.screenOffset[0] - this.marginX;
            this.touchY = (int)event.getY(pointerIndex) - this.screenOffset[1] - this.marginY;

            // Touches right of the slider start go to the slider and never reach the pads.
            if (this.sliderActive && this.touchX > this.sliderX) {
                this.handleSlider(this.touchX, this.touchY, action);
                return true;
            }

            // Integer division picks the row and column; for example, a cell height of 105, touchY
            // 230 and touchX 50 on four columns give row 2 and column 0, which is pad 8.
            final int padIdx = this.touchY / (this.innerHeight + this.padGap) * this.padsX + this.touchX / (this.innerWidth + this.padGap);
            // Without sticky touch, sliding below the grid releases the pointer's pad, or does
            // nothing when that pad is already off.
            if (padIdx >= this.padActive.length && !this.stickyTouch && this.pointerPads[id] >= 0
                    && this.pointerPads[id] < this.padActive.length) {
                if (this.padActive[this.pointerPads[id]] == 0) {
                    return true;
                }
                for (final ParameterListener pl2 : this.listeners) {
                    pl2.setNote(this.padId, this.scaledNotes[this.pointerPads[id]], 0);
                }
                this.padActive[this.pointerPads[id]] = 0;
                this.invalidate();
                return true;
            }

            // A Kaoss view switches to mode 1 and pad set 0 when a press lands within 40 density
            // units of the top corner set by the orientation.
            if ((padIdx == 0 || padIdx == this.padsX - 1) && this.isKaoss &&
                  (action == MotionEvent.ACTION_DOWN || (action & 5) == 5)
                   && ((this.orientation == 1 && (event.getX(pointerIndex) > this.padBounds.right - this.density * 40f) && (event.getY(pointerIndex) < this.padBounds.top + this.density * 40f))
                   || (this.orientation == 0 && (event.getX(pointerIndex) < this.padBounds.left + this.density * 40f) && (event.getY(pointerIndex) < this.padBounds.top + this.density * 40f)))) {
                ((KaossControls) this).setMode(1);
                this.setPadID(0);
                return true;
            }
            final long padBit = 1L << padIdx;
            // Locked pads swallow every action, including moves and releases.
            if ((this.lockedPads & padBit) != 0L) {
                return true;
            }

            // Moves that stay on the same pad only send slide controllers; moves onto another pad
            // may first release or hold the old pad.
            if (action == MotionEvent.ACTION_MOVE) {
                if (padIdx != this.pointerPads[id]) {
                    if (this.pointerPads[id] >= 0 && this.pointerPads[id] < this.padActive.length && this.padActive[this.pointerPads[id]] > 0) {
                        // Without sticky touch the pointer keeps its first pad, and no slide is
                        // sent for the new one.
                        if (!this.stickyTouch) {
                            return true;
                        }
                        if (this.latchMode) {
                            for (int i = 0; i < this.padActive.length; i++) {
                                if (this.padActive[i] == 2) {
                                    return true;
                                }
                            }
                        }
                        // The same 100 ms rule as above decides between holding the old pad and
                        // releasing it.
                        if (event.getEventTime() - event.getDownTime() > 100L) {
                            this.padActive[this.pointerPads[id]] = 2;
                        } else {
                            for (final ParameterListener pl3 : this.listeners) {
                                pl3.setNote(this.padId, this.scaledNotes[this.pointerPads[id]], 0);
                            }
                            this.padActive[this.pointerPads[id]] = 0;
                            this.invalidate();
                            return true;
                        }
                    }
                    this.pointerPads[id] = padIdx;
                }
                // The slide uses the raw event y, so the value is relative to the y stored at the
                // press.
                this.sendSlide(padIdx, (int)event.getY(pointerIndex));
                return true;
            }
            // Example: cell height 105 and touchY 230 leave 20 pixels into the pad, a fraction of
            // 0.19, which gives velocity (1 - 0.19) * 127, about 102.
            if (this.velocityMode == 1) {
                this.touchFraction = this.touchY % (this.innerHeight + this.padGap) / ((float)(this.innerHeight + this.padGap) * 1.0f);
            }
            // Touches outside the grid are dropped here, after the move and slide handling above.
            if (padIdx > this.padsX * this.padsY - 1) {
                return true;
            }

            if (action != MotionEvent.ACTION_UP && action != 6) {
                // A held pad ignores new presses until a finger-up releases it.
                if (this.padActive[padIdx] == 2 && (action == MotionEvent.ACTION_DOWN || action == 5)) {
                    return true;
                }
                // Presses set state 1; other non-up actions, such as cancel, set 0 and so send a
                // note-off.
                final int state = (action == MotionEvent.ACTION_DOWN || action == 5) ? 1 : 0;

                if (this.padLayout == 4 && !this.editing) {
                    // Pressing a grouped pad releases other active pads in the same group. Only
                    // those in toggle mode 1 get an explicit note-off, because momentary pads
                    // already sent theirs on finger-up.
                    if (this.padGroups != null && this.padGroups[padIdx] > 0) {
                        for (int j = 0; j < this.padsX * this.padsY; ++j) {
                            if (j != padIdx && this.padGroups[j] == this.padGroups[padIdx] && this.padActive[j] != 0) {
                                if (this.padModes != null && this.padModes[j] == 1) {
                                    for (final ParameterListener pl4 : this.listeners) {
                                        pl4.setNote(this.padId, this.scaledNotes[j], 0);
                                    }
                                }
                                this.toggled &= ~(1L << j);
                                this.padActive[j] = 0;
                                this.releasedPads |= 1L << j;
                            }
                        }
                    } else if (this.exclusiveGroup > 0) {
                        // Exclusive mode does the same across all ungrouped pads.
                        for (int j = 0; j < this.padsX * this.padsY; ++j) {
                            if (j != padIdx && (this.padGroups == null || this.padGroups[j] <= 0) && this.padActive[j] != 0) {
                                if (this.padModes != null && this.padModes[j] == 1) {
                                    for (final ParameterListener pl5 : this.listeners) {
                                        pl5.setNote(this.padId, this.scaledNotes[j], 0);
                                    }
                                }
                                this.padActive[j] = 0;
                                this.releasedPads |= 1L << j;
                                this.toggled &= ~(1L << j);
                            }
                        }
                    } else if (this.padModes != null && this.padModes[padIdx] == 1 && this.padActive[padIdx] > 0) {
                        // A second tap on an active toggle pad turns it off, sends a note-off and
                        // marks it released.
                        for (final ParameterListener pl2 : this.listeners) {
                            pl2.setNote(this.padId, this.scaledNotes[padIdx], 0);
                        }
                        this.padActive[padIdx] = 0;
                        this.releasedPads |= padBit;
                        this.toggled &= ~padBit;
                        this.invalidate();
                        return true;
                    }
                }
                // Nothing is sent when the pad already has the requested state.
                if (state == this.padActive[padIdx]) {
                    return true;
                }
                if (state > 0 && !this.editing) {
                    this.releasedPads &= ~padBit;
                    this.toggled |= padBit;
                }
                this.padActive[padIdx] = state;
                this.pointerPads[id] = padIdx;

                int value = this.padActive[padIdx];
                if (this.padActive[padIdx] > 0) {
                    // The press y is stored as the base for later slide controllers.
                    this.padLastValues[padIdx][0] = (int)event.getY(pointerIndex);
                    switch (this.velocityMode) {
                        // Example for mode 2: pressure 0.5 with velocityScale 1.2 gives 76. After
                        // more than five equal readings in a row, a fixed 100 is used instead.
                        case 0:
                            value = 100;
                            break;
                        case 1:
                            value = (int)((1.0f - this.touchFraction) * 127.0f);
                            break;
                        case 2:
                            // a pressure reading that keeps repeating is treated as unsupported
                            if (event.getPressure(pointerIndex) == this.lastPressure) {
                                this.pressureRepeat++;
                                if (this.pressureRepeat > 5) {
                                    value = 100;
                                } else {
                                    value = (int)Math.min(127.0f, event.getPressure(pointerIndex) * 127.0f * this.velocityScale);
                                }
                            } else {
                                this.pressureRepeat = 0;
                                value = (int)Math.min(127.0f, event.getPressure(pointerIndex) * 127.0f * this.velocityScale);
                            }
                            this.lastPressure = event.getPressure(pointerIndex);
                            break;
                        case 3:
                            value = this.fixedVelocity;
                            break;
                        case 4:
                            value = this.fixedVelocity2;
                            break;
                        case 5:
                            if (event.getSize(pointerIndex) == 0.0f) {
                                value = 100;
                            } else {
                                value = (int)Math.min(127.0f, event.getSize(pointerIndex) * 127.0f * this.velocityScale);
                            }
                            break;
                    }
                }
                // Every listener gets the note, with velocity 0 when the state is 0.
                for (final ParameterListener pl8 : this.listeners) {
                    pl8.setNote(this.padId, this.scaledNotes[padIdx], value);
                }
            } else {
                // In layout 4, releasing a grouped or exclusive pad leaves it active like a radio
                // button; momentary pads get their note-off only if group handling has not already
                // sent one.
                if (this.padLayout == 4 && !this.editing) {
                    if (this.padGroups != null && this.padGroups[padIdx] > 0 || this.exclusiveGroup > 0) {
                        if (this.padModes != null && this.padModes[padIdx] == 0) {
                            for (final ParameterListener pl7 : this.listeners) {
                                if ((this.releasedPads & 1L << padIdx) == 0L) {
                                    pl7.setNote(this.padId, this.scaledNotes[padIdx], 0);
                                }
                            }
                        }
                        this.releasedPads |= 1L << padIdx;
                        this.pointerPads[id] = -1;
                        this.invalidate();
                        return true;
                    }
                    // Toggle pads in mode 1 stay on when the finger that pressed them lifts, and
                    // mode 2 pads clear without a note-off.
                    if (padIdx == this.pointerPads[id]) {
                        if (this.padModes[padIdx] == 1) {
                            this.pointerPads[id] = -1;
                            return true;
                        }
                        if (this.padModes[padIdx] == 2) {
                            this.padActive[padIdx] = 0;
                            this.pointerPads[id] = -1;
                            this.invalidate();
                            return true;
                        }
                    }
                }
                // An UP within maxDimension / 30 (maxDimension / 80 above 1280) of the left or top
                // screen edge leaves the held pad sounding in state 2 instead of releasing it.
                if (this.stickyTouch && (event.getX(pointerIndex) < this.maxDimension / ((this.maxDimension > 1280) ? 80.0f : 30.0f)
                        || event.getY(pointerIndex) < this.maxDimension / ((this.maxDimension > 1280) ? 80.0f : 30.0f)) && this.pointerPads[id] >= 0
                        && this.pointerPads[id] < this.padActive.length) {
                    this.padActive[this.pointerPads[id]] = 2;
                    return true;
                }
                // A pad under the lifting finger that is pressed or held gets a note-off.
                if (this.padActive[padIdx] == 1 || this.padActive[padIdx] == 2) {
                    for (final ParameterListener pl6 : this.listeners) {
                        pl6.setNote(this.padId, this.scaledNotes[padIdx], 0);
                    }
                    this.releasedPads |= 1L << padIdx;
                    this.padActive[padIdx] = 0;
                }
                // If the finger slid away from its original pad, that pad is released too. In
                // layout 4 this is skipped when the groups differ or the pad is a toggle.
                if (this.pointerPads[id] >= 0 && this.padActive[this.pointerPads[id]] == 1) {
                    if (this.padLayout == 4 && this.padGroups != null && this.padGroups[padIdx] != this.padGroups[this.pointerPads[id]]
                            && !this.editing) {
                        this.pointerPads[id] = -1;
                        this.invalidate();
                        return true;
                    }
                    if (this.padLayout == 4 && this.padModes[this.pointerPads[id]] == 1 && !this.editing) {
                        this.pointerPads[id] = -1;
                        return true;
                    }
                    for (final ParameterListener pl3 : this.listeners) {
                        pl3.setNote(this.padId, this.scaledNotes[this.pointerPads[id]], 0);
                    }
                    this.padActive[this.pointerPads[id]] = 0;
                }
                // The pointer no longer owns any pad after it lifts.
                this.pointerPads[id] = -1;
            }
            this.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onMessage(Message msg) {
        try {
            if (msg.what == 2048) {
                boolean needsUpdate = false;
                for (int i = 0; i < blinkStates.length; i++) {
                    if (blinkStates[i] != 0) {
                        blinkStates[i] = (byte) (blinkStates[i] == 1 ? 2 : 1);
                        needsUpdate = true;
                    }
                }

                if (!needsUpdate) {
                    invalidate();
                    return;
                }

                // A new message is needed because the incoming one is recycled by the handler
                // after delivery.
                msg = Message.obtain();
                msg.what = 2048;
                handler.sendMessageDelayed(msg, 200);

                invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only moves update a slider: the upper half of the view drives slider 0 and the lower half
     * slider 1. Each reports x and y scaled to 0 to 1, with y growing upward, through
     * setParameter.
     */
    private void handleSlider(float x, float y, int action) {
        if (action != MotionEvent.ACTION_MOVE) return;

    	int slider = (y < this.lastHeight / 2) ? 0 : 1;

        // If onDraw has not yet set sliderX, it is computed from pad sizes: four columns plus gaps
        // for six columns, two for eight.
        if (this.sliderX <= 0) {
            this.sliderX = (this.padsX == 6 ? 4 : 2) * this.padWidth + (this.padsX == 6 ? 4 : 2) * this.padGap;
        }

        int w = (this.padsX == 8) ? this.padWidth * 6 + this.padGap * 7 : this.padWidth * 2
        		+ this.padGap * 3;
        int h = (this.padsX == 8) ? (this.padHeight * 4 + this.padGap * 3) : (this.padHeight * 3 + this.padGap * 2);

        // For the lower slider, y is made relative to that slider's top; for example, eight
        // columns with pad height 100 and gap 9 give an offset of 4 * 100 + 3 * 9 = 427.
        if (slider == 1) {
            if (this.slider2Point == null) this.slider2Point = new Point();
            this.slider2Point.set((int)Math.max(x, this.sliderX), (int)y);
            this.sliderHeight = this.padsX / 2 * this.padHeight + (this.padsX / 2 - 1)
            		* this.padGap;
            y -= this.sliderHeight;
        } else {
        	if (this.sliderPoint == null) this.sliderPoint = new Point();
        	this.sliderPoint.set((int)Math.max(x, this.sliderX), (int)y);
        }

        // The slider width covers the columns right of the labels; for example, eight columns give
        // six pad widths and seven gaps.
        x = (x - this.sliderX) / (float)w;
        if (x < 0) x = 0;
        else if (x > 1) x = 1;
        y = 1f - y / (float)h;
        if (y < 0) y = 0;
        else if (y > 1) y = 1;

        for (final ParameterListener pl : this.listeners)
        	pl.setParameter(slider, x, y, -1);
        this.invalidate();
    }

    // Draws a title that may span several lines, aligned inside the pad by the upper bits of alignment.
    private boolean drawTitle(String text, Canvas canvas,
    		int alignment, float margin, int baseX, int baseY) {
        // The alignment code works like a keypad: 1 to 3 are top, 4 to 6 middle and 7 to 9 bottom,
        // each left, center and right in turn; 0 behaves like top-left. For example, 0x50 gives 5,
        // centered both ways.
        int cut = alignment >> 4;
        int cutPos = 0;
        int lines = 1;
        int lP;

        // The first pass counts lines separated by a literal backslash-n pair or a real newline,
        // so vertical centering knows the total height.
        while (true) {
            lP = text.indexOf("\\n", cutPos);
            int skip = 2;
            if (lP < 0) {
                lP = text.indexOf("\n", cutPos);
                skip = 1;
            }
            if (lP < 0) break;
            lines++;
            cutPos = lP + skip;
        }
        lP = cutPos = 0;

        // A first UTF-8 byte of 0xef switches to font 3 from ObjectTunnel for this title; the
        // default typeface is restored at the end.
        if (text.length() > 0 && (text.getBytes()[0] & 0xff) == 0xef)
        	this.textPaint.setTypeface(ObjectTunnel.getFont(this.getContext(), 3));
        else this.textPaint.setTypeface(this.typeface);

        this.textPaint.getTextBounds("M", 0, 1, this.textBounds);

        // Line height is 1.5 times the height of M, and lineShift is half of the extra space.
        int lineSpace = (int)(this.textBounds.height() * 1.5f);
        int lineShift = (lineSpace - this.textBounds.height()) / 2;
        int spaceSum = lines * lineSpace;
        int line_ = 0;

        float oX = 0;
        float oY = 0;

        // The second pass cuts the same lines again and positions each one by its own measured
        // width.
        while (lP >= 0) {
            lP = text.indexOf("\\n", cutPos);
            int skip = 2;
            if (lP < 0) {
            	lP = text.indexOf("\n",	cutPos);
            	skip = 1;
            }
            String line = text.substring(cutPos,
            		(lP < 0) ?text.length() : lP);
            if (lP >= 0) cutPos = lP + skip;

            this.textPaint.getTextBounds(	line, 0,
            		line.length(),	this.textBounds);

            // horizontal offset
            switch (cut) {
                case 0 : case 1 : case 4 : case 7 :
                    oX = margin - this.density * 2.5f;
                    break;
                case 2 : case 5 : case 8 :
                    oX = this.padWidth / 2 - this.textBounds.width() / 2;
                    break;
                case 3 : case 6 : case 9 :
                    oX = this.padWidth - margin - this.textBounds.width();
                    break;
                default :
                    break;
            }

            // vertical offset
            switch (cut) {
                case 0 : case 1 : case 2 : case 3 :
                    oY = margin + (line_ + 1) * lineSpace - lineShift * 2;
                    break;
                case 4 : case 5 :	case 6 :
                    oY = this.padHeight / 2 - spaceSum / 2
                    + (line_ + 1) * lineSpace - lineShift;
                    break;
                case 7 : case 8 : case 9 :
                    oY = this.padHeight - margin - (lines - 1 - line_) * lineSpace;
                    break;
                default :
                    break;
            }
            canvas.drawText(line, baseX + oX, baseY + oY, this.textPaint);
            line_++;
        }

        // Restores the typeface so later labels are not drawn in the title font.
        if (text.length() > 0 && (text.getBytes()[0] & 0xff) == 0xef)
            this.textPaint.setTypeface(this.typeface);
        return(true);
    }

    /**
     * Divides the smaller pad side by a factor that grows with pad size. Example at density 2: a
     * side of 150 lies in the 100 to 180 range, so the factor is 5.2 and the size is round(28.8) =
     * 29.
     */
    private int getDefaultTextSize() {
        int txtS = 0;

        float mDim = Math.min(this.innerWidth, this.innerHeight);

        float f4;

        if (mDim > 30.0f * this.density && mDim <= 50.0f * this.density)
        { f4 = 4.0f; }
        else if (mDim > 50.0f * this.density && mDim <= 90.0f * this.density)
        { f4 = 5.2f; }
        else if (mDim > 90.0f * this.density)
        { f4 = 6.7f; }
        else
        { f4 = 3.5f; }

        txtS = Math.round(mDim / f4);

        return txtS;
    }

    /**
     * Sets the grid size and reallocates every per-pad array, so all pad state, values and
     * highlights are cleared. With a negative yCt the grid is square. The note table is chosen
     * from padLayout and the column count.
     */
    public void setGridSize(int xCt, int yCt) {
    	try {
    		if (yCt < 0) this.padsX = this.padsY = xCt;
    		else {
    			this.padsX = xCt;
    			this.padsY = yCt;
    		}

    		// Column counts other than 1, 2, 3, 4, 6 and 8 keep the previous note table in layouts
    		// 0 to 3.
    		if (this.padLayout == 0) {
        		if (xCt == 1) this.scaledNotes = this.layout0Size1;
        		else if (xCt == 2) this.scaledNotes = this.layout0Size2;
        		else if (xCt == 3) this.scaledNotes = this.layout0Size3;
        		else if (xCt == 4) this.scaledNotes = this.layout0Size4;
        		else if (xCt == 6) this.scaledNotes = this.layout0Size6;
        		else if (xCt == 8) this.scaledNotes = this.layout0Size8;
        	} else if (this.padLayout == 1) {
        		if (xCt == 1) this.scaledNotes = this.layout1Size1;
        		else if (xCt == 2) this.scaledNotes = this.layout1Size2;
        		else if (xCt == 3) this.scaledNotes = this.layout1Size3;
        		else if (xCt == 4) this.scaledNotes = this.layout1Size4;
        		else if (xCt == 6) this.scaledNotes = this.layout1Size6;
        		else if (xCt == 8) this.scaledNotes = this.layout1Size8;
        	} else if (this.padLayout == 2) {
        		if (xCt == 1) this.scaledNotes = this.layout2Size1;
        		else if (xCt == 2) this.scaledNotes = this.layout2Size2;
        		else if (xCt == 3) this.scaledNotes = this.layout2Size3;
        		else if (xCt == 4) this.scaledNotes = this.layout2Size4;
        		else if (xCt == 6) this.scaledNotes = this.layout2Size6;
        		else if (xCt == 8) this.scaledNotes = this.layout2Size8;
        	} else if (this.padLayout == 3) {
        		if (xCt == 1) this.scaledNotes = this.layout3Size1;
        		else if (xCt == 2) this.scaledNotes = this.layout3Size2;
        		else if (xCt == 3) this.scaledNotes = this.layout3Size3;
        		else if (xCt == 4) this.scaledNotes = this.layout3Size4;
        		else if (xCt == 6) this.scaledNotes = this.layout3Size6;
        		else if (xCt == 8) this.scaledNotes = this.layout3Size8;
        		// Layout 3 also needs blink phases and both value banks for the new pad count.
        		this.blinkStates = new byte[this.padsX * this.padsY];
        		this.bankStates[0] = new byte[this.padsX * this.padsY];
        		this.bankStates[1] = new byte[this.padsX * this.padsY];
        	} else if (this.padLayout == 4) {
        		// Layout 4 numbers pads 0 upward from the top-left, so pad index and note are
        		// equal.
        		this.scaledNotes = new int[this.padsX * this.padsY];
        		for (int i = 0; i < this.scaledNotes.length; i++) this.scaledNotes[i] = i;
        		this.blinkStates = new byte[this.padsX * this.padsY];
        	} else if (this.padLayout == 5) {
        		this.scaledNotes = new int[this.padsX * this.padsY];
        	}

        	// pointerPads is indexed by pointer id but sized by pad count, so very small grids
        	// leave few pointer slots.
        	this.padActive = new int[this.padsX * this.padsY];
        	this.pointerPads = new int[this.padsX * this.padsY];
        	this.padStates = new byte[this.padsX * this.padsY];
        	this.highlights = new byte[this.padsX * this.padsY];
        	// Resetting the cached size and screen offset makes the next onDraw rebuild the
        	// geometry and the next touch recompute padBounds.
        	this.lastHeight = -1;
        	this.lastWidth = -1;
        	this.screenOffset[0] = -1;

        	this.padLastValues = new int[this.padsX * this.padsY][2];

        	// Dense screens below 1300 pixels with six or more columns get smaller note text,
        	// three quarters of the stroke text size.
        	if (this.density >= 2f && this.screenWidth < 1300 && this.screenHeight < 1300 && xCt >= 6) {
        		try {
        			this.textPaint.setTextSize((int) (this.strokePaint.getTextSize() * 0.75d));
        		} catch (Exception e) {
        			return;
        		}
        	}
        	try {
        		int activeColor = this.colors[3];
        		int gridColor = this.colors[1];
        	    // The slider flag is recomputed here because the column count is part of its
        	    // condition.
        	    this.sliderActive = this.padLayout == 3 && this.padId == 1
        		    	&& this.sliderEnabled && this.noteOffset == 1 && this.padsX >= 6;
        	} catch (Exception e) {
                return;
        	}
        } catch (Exception e) { return; }
    }
}
