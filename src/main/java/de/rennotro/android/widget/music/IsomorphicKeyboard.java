/*
 * Builds, draws and plays a grid of hexagonal note keys inside an Android view. The code supports
 * two geometries: flat-topped hexagons stacked in columns (gridType 0, used by note layout 0) and
 * pointy-topped hexagons laid in offset rows (gridType 1, used by the other layouts). drawKeyboard
 * measures the canvas the first time it runs and calls buildKeys. buildKeys fills the inherited
 * allKeys, whiteKeys and blackKeys lists with HexKey objects that carry pitch, octave label and
 * outline. Touches go through accept, which finds keys with keyAt or containsPoint; both test the
 * bounding rectangle minus its corner triangles, and keyAt sends corner hits to the neighbouring
 * key via getNeighbor and createGridBitmap. setNoteLayout must keep gridType and noteLayout in
 * step, and onNoteChanged relabels every key's octave.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.controlsurface.DeviceUtils;

import java.util.Vector;

/**
 * A custom view for an (isomorphic) hexagonal keyboard
 *
 */
public class IsomorphicKeyboard extends Keyboard {
    /**
     * Template hexagon at the origin, rebuilt by buildKeys together with keyWidth, keyHeight and
     * halfKeyHeight; each key gets a translated copy, so this one is never drawn itself.
     */
    private Path hexPath;
    private float keyWidth, keyHeight, halfKeyHeight, overlapRadius;
    private Matrix transform = new Matrix();
    /**
     * Layout 0 labels index this with midiNote % 12, so the twelve entries follow pitch classes
     * upward from C.
     */
    private String[] noteNames = new String[]{"C", "C#", "D", "D#/Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
    /**
     * Row 0 holds flat spellings and row 1 sharp spellings; layout 1 picks the row per key from
     * its column and row, then indexes by midiNote, which therefore must stay within 0..11.
     */
    private String[][] noteNameGrid = new String[][]{
            new String[]{"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "Cb"},
            new String[]{"C", "C#", "D", "D#", "E", "E#", "F#", "G", "G#", "A", "A#", "B"}
    };
    /**
     * Starting pitch class for even (index 0) and odd (index 1) rows in layout 1; each step to the
     * right adds two semitones.
     */
    int[] rowBasePitch = new int[]{6, 11};
    /**
     * Per-column seed for layout 0: buildKeys adds 7 and then subtracts 7 before the first key, so
     * the top key of column v has pitch class pitchSequence[v]. The 14 entries cover at most 14
     * columns, that is numOctaves of 1 or 2.
     */
    int[] pitchSequence = new int[]{9, 6, 10, 7, 11, 8, 0, 9, 6, 10, 7, 11, 8, 0};
    // octave offsets, indexed by column and row
    byte[][] rowOffsetTable = new byte[][]{
            {-1, 0, 0, 1, 2, 2, 3, 3, 4, 4},
            {-1, 0, 0, 1, 1, 2, 2, 3, 3, 4},
            {-1, 0, 0, 1, 2, 2, 3, 3, 4, 4},

            {-1, 0, 0, 1, 1, 2, 3, 3, 4, 5},
            {-1, 0, 1, 1, 2, 2, 3, 3, 4, 4},
            {-1, 0, 0, 1, 1, 2, 3, 3, 4, 4},
            {-1, 0, 1, 1, 2, 2, 3, 4, 4, 5}};

    /**
     * gridType chooses the geometry and noteLayout the pitch and label scheme. octave is the
     * view-wide value from onNoteChanged and is separate from the octave field that each HexKey
     * keeps.
     */
    private int gridType = 0, noteLayout = 0, octave = 1;
    /**
     * Marker points at shared hexagon vertices and edges, rebuilt on every buildKeys; drawKeyboard
     * paints only cornerOverlaps.
     */
    private Vector<HexOverlap> cornerOverlaps = new Vector(), edgeOverlaps = new Vector<HexOverlap>();

    /**
     * A point tagged with the key that created it and a position code: 17 for the right vertex, 16
     * for the left vertex, and 0 to 2 for the lower-left, bottom and lower-right edge markers.
     */
    private class HexOverlap extends Point {
        HexKey key;
        int corner;

        HexOverlap(HexKey k, int c, int x, int y) {
            super(x, y);
            key = k;
            corner = c;
        }

        public String toString() {
            return "Overlap " + corner + " at " + super.toString() + ", " + key;
        }
    }

    /**
     * One hexagonal key. In both grids initialNote holds the horizontal index and pendingValue the
     * vertical index, because buildKeys passes its loop variables in swapped order for gridType 1;
     * displayedNote holds the creation index.
     */
    private class HexKey extends Key {
        private Path hexPath, scaledPath;
        /**
         * This octave shadows the outer field and starts at 3 until setOctave changes it; getNote
         * and the labels use this copy.
         */
        private int textX, textY, noteOffset, octave = 3;
        private Rect textBounds = new Rect();
        private String label;
        private Matrix scaleMatrix = new Matrix();
        /**
         * Indexed by the colour slot chosen in drawOffset; slots 0 and 1 can be overwritten there
         * by cursor and match colours.
         */
        private int[] fillColors = new int[]{0xff005588, 0xff000044, 0xffaaaaaa, 0xff181818, 0xff666666, 0xff444444};


        /**
         * Reads the outer noteLayout while it runs, so keys must be rebuilt whenever the layout
         * changes; noteCount is used only in layout 0 to index rowOffsetTable.
         */
        public HexKey(Path hp,
                      int index, int y, int x, int noteCount, int left, int top,
                      int width, int height, int note, boolean bKey, int _baseID) {
            super(left, top, width, height, note, bKey, _baseID);
            this.displayedNote = index;
            this.hexPath = hp;
            this.initialNote = y;
            this.pendingValue = x;

            boolean  isOffset = initialNote < 7 ? initialNote % 2 == 0 : initialNote % 2 == 0;

            if (noteLayout == 0) {
                // The row of rowOffsetTable comes from the column index modulo 7, and the column
                // of the table from noteCount minus the vertical index, so with 7 rows entries
                // 1..7 are read. Example: column 0, vertical index 6, noteCount 7 gives
                // rowOffsetTable[0][1] = 0, and the label octave is 3 + 0 - 2 = 1.
                noteOffset = rowOffsetTable[initialNote % rowOffsetTable.length][noteCount - pendingValue];
                label = noteNames[midiNote % 12] + (octave + noteOffset - 2);
            } else if (noteLayout == 1) {
                // The base offset drops by one about every other row: row 0 gives 2, rows 1 and 2
                // give 1, rows 3 and 4 give 0. Column bands then raise it; for example, row 1 at
                // column 8 is odd with y at least 7, giving 1 + 1 = 2.
                noteOffset = 4 - (int)(pendingValue / 2) - pendingValue % 2 - 2 ;
                if (pendingValue % 2 == 0 && y >= 9) noteOffset++;
                else if (pendingValue % 2 == 1) {
                    if (y >=7) noteOffset++;
                    if (y >12) noteOffset++;
                }

                // Chooses flats (0) for columns below 5 and from 9 on, except column 0 on odd rows
                // and column 12 on odd rows; every other column takes sharps (1). Example: column
                // 3 gives flats, column 6 gives sharps, and column 0 on row 1 gives sharps.
                int tuning = y < 5 && (y != 0 || (pendingValue % 2 == 0)) || (y >= 9 && (y != 12 || (pendingValue % 2 != 1))) ? 0 : 1;
                label = noteNameGrid[tuning][midiNote] + (octave + noteOffset);
            }

            // Sets the shared text size before measuring, so the label is centred horizontally
            // using its measured width; textY sits near the vertical middle of the key box.
            textPaint.setTextSize(density * 12);
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            textX = left + (width/2) - textBounds.width()/2;
            textY = (int)(top + (height + textPaint.getTextSize()) / 2.1f);

            // Shrinks the outline to 86% around the centre of its bounds; drawOffset fills this
            // inner copy over the full hexagon, leaving a grey rim.
            scaleMatrix.setScale(0.86f, 0.86f, getBounds().left + getBounds().width() * 0.5f, getBounds().top + getBounds().height() * 0.5f);
            scaledPath = new Path();
            scaledPath.addPath(hexPath, scaleMatrix);
        }

        /**
         * Example: octave 3, noteOffset 0 and midiNote 9 give 36 + 0 + 9 = 45.
         */
        @Override
        protected int getNote() {
            return octave * 12 + noteOffset * 12 + midiNote;
        }

        /**
         * Returns the neighbor key in a given direction (if any)
         *
         * @return the neighbor
         */
        protected Key getNeighbor(int direction) {
            // Directions run 0 upper-left, 1 above, 2 upper-right, 3 lower-right, 4 below, 5
            // lower-left; a lookup off the grid returns null. Column parity decides whether a side
            // neighbour has the same vertical index or the one above. From column 7 on, even
            // columns drop a full key height instead of none, which flips that rule. Left-hand
            // lookups use <= 7 because column 7 still borders the unshifted column 6, while
            // right-hand lookups switch at 7 itself.
            if (noteLayout == 0 && gridType == 0) {
                if (direction == 0) {
                    if (initialNote <= 7)
                        return createGridBitmap(pendingValue - (initialNote % 2 == 0 ? 1 : 0), initialNote - 1);
                    else return createGridBitmap(pendingValue - (initialNote % 2), initialNote - 1);
                } else if (direction == 1)
                    return createGridBitmap(pendingValue - 1, initialNote);
                else if (direction == 2) {
                    if (initialNote < 7)
                        return createGridBitmap(pendingValue - (initialNote % 2 == 0 ? 1 : 0), initialNote + 1);
                    else return createGridBitmap(pendingValue - (initialNote % 2), initialNote + 1);
                } else if (direction == 3) {
                    if (initialNote < 7)
                        return createGridBitmap(pendingValue + (initialNote % 2), initialNote + 1);
                    else return createGridBitmap(pendingValue + (initialNote % 2 == 0 ? 1 : 0), initialNote + 1);
                } else if (direction == 4)
                    return createGridBitmap(pendingValue + 1, initialNote);
                else if (direction == 5) {
                    if (initialNote <= 7)
                        return createGridBitmap(pendingValue + (initialNote % 2), initialNote - 1);
                    else return createGridBitmap(pendingValue + (initialNote % 2 == 0 ? 1 : 0), initialNote - 1);
                }

            } else if (gridType == 1) {
                // Even rows are shifted right by half a key, so the lower neighbours depend on row
                // parity. Example: row 0, column 2 has lower-right (row 1, column 3) and
                // lower-left (row 1, column 2).
                if (direction == 0)
                    return createGridBitmap(pendingValue - 1, initialNote - 1);
                else if (direction == 1)
                    return createGridBitmap(pendingValue - 1, initialNote);
                else if (direction == 2)
                    return createGridBitmap(pendingValue, initialNote + 1);
                else if (direction == 3)
                    return createGridBitmap(pendingValue + 1, initialNote + (pendingValue % 2 == 0 ? 1 : 0));
                else if (direction == 4)
                    return createGridBitmap(pendingValue + 1, initialNote - (pendingValue % 2));
                else if (direction == 5)
                    return createGridBitmap(pendingValue, initialNote - 1);
            }

            // Reached for directions outside 0..5, or when gridType is 0 while noteLayout is not
            // 0.
            return null;
        }

        /**
         * Rebuilds only the label with the constructor's rules, using initialNote where the
         * constructor used y; textX and textY keep their constructor values.
         */
        protected void setOctave(int oct) {
            octave = oct;
            if (noteLayout == 0)
                label = noteNames[midiNote % 12] + (octave + noteOffset - 2);
            else if (noteLayout == 1)
                label = noteNameGrid[(initialNote < 5 && (initialNote != 0 || (pendingValue % 2 == 0))) || (initialNote >= 9 && (initialNote != 12 || (pendingValue % 2 != 1))) ? 0 : 1][midiNote] + (octave + noteOffset);
        }

        public String toString() {
            return "HexKey @" + pendingValue + "/" + initialNote + ", " + midiNote + " " + label;
        }

        /**
         * Draw a key
         */
        @Override
        public void drawOffset(Canvas canvas, int matchColor, int cursorColor) {
            // Any exception is printed and that key is left partly drawn; the order is grey outer
            // fill, black outline, coloured inner fill, then the label.
            try {
                // Keys whose pitch falls outside the MIDI range 0..127 are not drawn at all.
                if (getNote() < 0 || getNote() > 127) return;
                // A non-zero colour stays in fillColors for later draws; passing 0 keeps the
                // previous colour.
                if (matchColor != 0) fillColors[1] = matchColor;
                if (cursorColor != 0) fillColors[0] = cursorColor;

                // In layout 0 an idle black key uses slot 3, but slot 1 when midiNote is 8; an
                // idle white key uses slot 2, but slot 0 when midiNote is 2. A key whose state is
                // not 0 uses 4 for white and 5 for black.
                int c = 0;
                if (noteLayout == 0) {
                    if (state == 0) {
                        if (isBlackKey)
                            c = (midiNote == 8) ? 1 : 3;
                        else c = (midiNote == 2) ? 0 : 2;
                    }
                    else if (!isBlackKey) c = 4;
                    else c = 5;
                } else if (noteLayout == 1) {
                    if (state == 0) {
                        // Light slot 2 covers columns 3 to 5, 9 to 11 and 15 onwards on even rows,
                        // and 3 to 6, 9 to 12 and 15 onwards on odd rows, plus columns 0, 9, 18
                        // and so on in odd rows; all other idle keys get slot 3.
                        if ((initialNote >= 3 && (initialNote < pendingValue % 2 + 6 || initialNote >= 9)
                                && (initialNote < pendingValue % 2 + 12 || initialNote >= 15))
                                || (pendingValue % 2 == 1 && initialNote % 9 == 0))
                            c = 2;
                        else c = 3;
                    }
                    else if (!isBlackKey) c = 4;
                    else c = 5;
                } else c = 2;

                int col = fillColors[c];
                fillPaint.setColor(0xff484848);
                canvas.drawPath(hexPath, fillPaint);

                strokePaint.setStrokeWidth(2 * density);
                strokePaint.setColor(0xff000000);
                canvas.drawPath(hexPath, strokePaint);

                fillPaint.setColor(col);
                canvas.drawPath(scaledPath, fillPaint);

                // Even slots get dark text and odd slots light text; keyAlpha is shifted into the
                // top byte, so it must stay within 0..255.
                if ((c) % 2 == 0) textPaint.setColor(0x00111111 | (keyAlpha << 24));
                else textPaint.setColor(0x00cccccc | (keyAlpha << 24));

                canvas.drawText(label, textX, textY, textPaint);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    public IsomorphicKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IsomorphicKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void setScrollAbsolute(int abs) {
    }

    /**
     * Linear scan returning the first key whose pendingValue equals col and whose initialNote
     * equals row, or null if none matches.
     */
    private Key createGridBitmap(int col, int row) {
        for (Key k : allKeys) {
            if (k.pendingValue == col && k.initialNote == row) return k;
        }
        return null;
    }

    /**
     * Returns the first key in list order whose bounding rectangle holds the point. If the point
     * lies in a corner triangle outside that key's hexagon, the method returns the neighbour in
     * that direction, or null at the grid edge, without trying later keys. Flat-topped keys have
     * only four outside corners, so directions 1 and 4 never arise here.
     */
    @Override
    protected Key keyAt(int x, int y) {
        for (Key k : allKeys) {
            Rect r = k.getBounds();
            if (r.contains(x, y)) {
                if (gridType == 0) {
                    if (isPointInTriangle(r.left, r.top, r.left + r.width() * 0.25f, r.top, r.left, r.top + r.height() * 0.5f, x, y))
                        return ((HexKey) k).getNeighbor(0);
                    else if (isPointInTriangle(r.left + r.width() * 0.75f, r.top, r.right, r.top, r.right, r.top + r.height() * 0.5f, x, y))
                        return ((HexKey) k).getNeighbor(2);
                    else if (isPointInTriangle(r.right, r.top + r.height() * 0.5f, r.right, r.bottom, r.left + r.width() * 0.75f, r.bottom, x, y))
                        return ((HexKey) k).getNeighbor(3);
                    else if (isPointInTriangle(r.left, r.top + r.height() * 0.5f, r.left, r.bottom, r.left + r.width() * 0.25f, r.bottom, x, y))
                        return ((HexKey) k).getNeighbor(5);
                } else if (gridType == 1) {
                    // Pointy-topped keys have empty corners at the top-left, top-right,
                    // bottom-right and bottom-left, mapped to directions 0, 1, 3 and 4.
                    if (isPointInTriangle(r.left, r.top, r.left + r.width() * 0.5f, r.top, r.left, r.top + r.height() * 0.25f, x, y))
                        return ((HexKey) k).getNeighbor(0);
                    else if (isPointInTriangle(r.left + r.width() * 0.5f, r.top, r.right, r.top, r.right, r.top + r.height() * 0.25f, x, y))
                        return ((HexKey) k).getNeighbor(1);
                    else if (isPointInTriangle(r.right, r.top + r.height() * 0.75f, r.right, r.bottom, r.left + r.width() * 0.5f, r.bottom, x, y))
                        return ((HexKey) k).getNeighbor(3);
                    else if (isPointInTriangle(r.left, r.top + r.height() * 0.75f, r.left, r.bottom, r.left + r.width() * 0.5f, r.bottom, x, y))
                        return ((HexKey) k).getNeighbor(4);
                }
                return k;
            }
        }

        return null;
    }

    /**
     * check if point (x, y) lies within the triangle that is made up of the remaining 6 coordinates
     */
    boolean isPointInTriangle(float x1, float y1, float x2, float y2, float x3, float y3, float x, float y) {
        // d is twice the signed area and d1 to d3 are edge cross products; a point is inside when
        // all share d's sign. The comparison is strict, so points on an edge, or any point of a
        // degenerate triangle with d = 0, give false. Example: triangle (0,0), (4,0), (0,4) with
        // point (1,1) gives d = 16 and d1, d2, d3 = 4, 8, 4, so the result is true.
        float d = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
        float d1 = (x2 - x1) * (y - y1) - (x - x1) * (y2 - y1);
        float d2 = (x3 - x2) * (y - y2) - (x - x2) * (y3 - y2);
        float d3 = (x1 - x3) * (y - y3) - (x - x3) * (y1 - y3);
        return (d1 * d > 0 && d2 * d > 0 && d3 * d > 0);
    }

    /**
     * Create the keys
     */
    @Override
    protected void buildKeys() {
        // Any exception is printed and leaves the lists as far as they were built.
        try {
            allKeys.removeAllElements();
            whiteKeys.removeAllElements();
            blackKeys.removeAllElements();
            cornerOverlaps.removeAllElements();
            edgeOverlaps.removeAllElements();

            // Radius of the circles drawn at corner overlaps, scaled by screen density.
            overlapRadius = 9 * density;
            hexPath = new Path();
            if (gridType == 0) {
                // Columns sit 0.75 key widths apart, so 7 columns need 6 × 0.75 + 1 = 5.5 widths
                // and 14 need 10.75. Heights are 7.5 for one block because of the half-key shift,
                // and 8 for two because of the full-key shift.
                keyHeight = lastHeight / (numOctaves == 1 ? 7.5f : 8.0f);
                halfKeyHeight = keyHeight / 2;
                keyWidth = lastWidth / (numOctaves == 1 ? 5.5f : 10.75f);
                // Flat-topped hexagon: vertices at the left and right midpoints, and flat edges
                // spanning a quarter to three quarters of the width.
                hexPath.moveTo(0, halfKeyHeight);
                hexPath.lineTo(keyWidth * 0.25f, 0);
                hexPath.lineTo(keyWidth * 0.75f, 0);
                hexPath.lineTo(keyWidth, halfKeyHeight);
                hexPath.lineTo(keyWidth * 0.75f, keyHeight);
                hexPath.lineTo(keyWidth * 0.25f, keyHeight);
                hexPath.lineTo(0, halfKeyHeight);
            } else if (gridType == 1) {
                // Nine rows spaced 0.75 key heights fill 8 × 0.75 + 1 = 7 heights; width is split
                // into 10 or 16 keys.
                float disp = numOctaves == 1 ? 10f : 16f;
                keyHeight = lastHeight / 7f;
                halfKeyHeight = keyHeight / 2;
                keyWidth = lastWidth / disp;
                hexPath = new Path();
                // Pointy-topped hexagon: vertices at the top and bottom centre, and vertical sides
                // between a quarter and three quarters of the height.
                hexPath.moveTo(keyWidth / 2, 0);
                hexPath.lineTo(keyWidth, keyHeight * 0.25f);
                hexPath.lineTo(keyWidth, keyHeight * 0.75f);
                hexPath.lineTo(keyWidth / 2, keyHeight);
                hexPath.lineTo(0, keyHeight * 0.75f);
                hexPath.lineTo(0, keyHeight * 0.25f);
                hexPath.lineTo(keyWidth / 2, 0);
            }

            hexPath.close();
            // The HexKey constructor sets the text size to 12 × density, so this value is replaced
            // once the first key is built.
            textPaint.setTextSize(keyHeight / 4);
            int key = 0, colCount = 0, note = 0;
            allKeys.removeAllElements();
            if (gridType == 0) {

                // colCount is set only for noteLayout 0, so with any other layout this grid gets
                // no keys.
                for (int v = 0; v < numOctaves * 7; v++) {

                    if (noteLayout == 0) {
                        note = pitchSequence[v] + 7;
                        colCount = 7;
                    }

                    for (int h = 0; h < colCount; h++) {
                        float oX = v * (keyWidth * 0.75f);
                        float oY = h * keyHeight;
                        // Odd columns drop half a key; from column 7 on, even columns drop a full
                        // key, which lowers the second block.
                        if (v < 7 && v % 2 == 1) oY += halfKeyHeight;
                        else if (v >= 7) oY += v % 2 == 1 ? halfKeyHeight : keyHeight;
                        transform.reset();
                        transform.setTranslate(oX, oY);
                        Path hexPath2 = new Path();
                        hexPath.transform(transform, hexPath2);
                        // Each step down subtracts 7 semitones modulo 12. Example: column 0 starts
                        // at 16 and yields 9, 2, 7, 0, 5, 10, 3.
                        note -= 7;
                        if (note < 0) note += 12;
                        // v becomes initialNote (column) and h becomes pendingValue (row);
                        // noteCount is 7.
                        HexKey hk = new HexKey(hexPath2, key, v, h, colCount, (int) oX, (int) oY, (int) keyWidth, (int) keyHeight, note, isBlackNote(note), getId());
                        hk.setRenderStyle(2);
                        if (hk.isBlackKey) blackKeys.add(hk);
                        else whiteKeys.add(hk);
                        allKeys.add(hk);
                        key++;

                        // Right-vertex markers are skipped in the last column and left-vertex
                        // markers in the first column, so each marker lies between two columns.
                        if (v < numOctaves * 7 - 1) cornerOverlaps.add(new HexOverlap(hk, 17, (int) (oX + keyWidth), (int) (oY + halfKeyHeight)));
                        if (v > 0) cornerOverlaps.add(new HexOverlap(hk, 16, (int) oX, (int) (oY + halfKeyHeight)));

                        // Edge markers are added only where a neighbouring key exists in that
                        // direction.
                        if (v > 0 & (h < colCount - 1 || v % 2 == 0)) edgeOverlaps.add(new HexOverlap(hk, 0, (int) (oX + keyWidth * 0.125f), (int) (oY + halfKeyHeight * 1.5f)));
                        if (h < colCount - 1) edgeOverlaps.add(new HexOverlap(hk, 1, (int) (oX + keyWidth * 0.5f), (int) (oY + keyHeight)));
                        if (v < numOctaves * 7 - 1 && (h < colCount - 1 || v % 2 == 0)) edgeOverlaps.add(new HexOverlap(hk, 2, (int) (oX + keyWidth * 0.825f), (int) (oY + halfKeyHeight * 1.5f)));

                    }
                }

            } else if (gridType == 1) {

                for (int v = 0; v < 9; v++) {

                    // Even rows get 9n + n - 1 keys and odd rows 10n; with numOctaves 2 that is 19
                    // and 20. Layout 1 instead uses 9/10 or 15/16 for one or two octaves.
                    colCount = (v % 2 == 0 ? 9 : 10) * numOctaves + (v % 2 == 0 ? numOctaves - 1 : 0);
                    if (noteLayout == 1) colCount = (numOctaves == 1 ? (v % 2 == 0 ? 9 : 10) : (numOctaves == 2 ? (v % 2 == 0 ? 15 : 16) : colCount));

                    for (int h = 0; h < colCount; h++) {
                        // Example: even rows start at pitch class 6 (6, 8, 10, …) and odd rows at
                        // 11 (11, 1, 3, …), because (11 + 2) % 12 = 1.
                        if (noteLayout == 1) note = DeviceUtils.wrapIndex((rowBasePitch[v % 2] + h * 2) % 12, 0, 11, true);
                        float oX = h * keyWidth + (v % 2 == 0 ? keyWidth * 0.5f : 0);
                        float oY = v * keyHeight * 0.75f;

                        transform.reset();
                        transform.setTranslate(oX, oY);

                        Path hexPath2 = new Path();
                        hexPath.transform(transform, hexPath2);

                        // Passes h then v, so initialNote again holds the column and pendingValue
                        // the row; noteCount 9 is unused in layout 1.
                        HexKey hk = new HexKey(hexPath2, key, h, v, 9, (int) oX, (int) oY, (int) keyWidth, (int) keyHeight, note, isBlackNote(note), getId());
                        hk.setRenderStyle(2);
                        if (hk.isBlackKey) blackKeys.add(hk);
                        else whiteKeys.add(hk);
                        allKeys.add(hk);
                        key++;
                    }
                }
            }

            for (Key k : allKeys) {
            }

            if (renderer != null) renderer.setGeometry(lastWidth, lastHeight, density);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Draws the hexagonal keyboard
     *
     */
    @Override
    protected void drawKeyboard(Canvas canvas) {
        try {
            canvas.save();
            resetSizeIfChanged(0, 0);

            // Negative sizes mean the view has not been measured yet, so the keys are built here
            // during the first draw.
            if (lastWidth < 0 || lastHeight < 0) {
                canvas.getClipBounds(clipBounds);
                lastWidth = clipBounds.width();
                lastHeight = clipBounds.height();
                screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                boolean first = noteWidth <= 0;
                // One note width per semitone plus one; contentWidth is then noteWidth times the
                // number of keys.
                noteWidth = (int) (lastWidth / (12 * numOctaves + 1f));
                whiteKeyHeight = lastHeight;
                buildKeys(); // build physical keyboard for this layout
                contentWidth = noteWidth * allKeys.size();

                if (topOffset > 0)
                    repositionKeys(0, topOffset, contentWidth, topOffset + lastHeight);
                // Only on the first build: passes initialScroll / 10, which onNoteChanged divides
                // by 7 and rounds into an octave.
                if (first)
                    onNoteChanged(4, initialScroll, initialScroll / 10);
            }

            // Records the midiNote of the first key in list order whose right edge is at or past x
            // = 0.
            firstVisibleKey = -1;


            for (Key k : allKeys) {
                k.drawKey(canvas);
                if (firstVisibleKey < 0 && k.getBounds().right >= 0)
                    firstVisibleKey = k.midiNote;
            }
            // Translucent black circles are painted after all keys, so they sit on top of the
            // shared vertices.
            fillPaint.setColor(0x66000000);
            for(Point o : cornerOverlaps) {
                canvas.drawCircle(o.x, o.y, overlapRadius, fillPaint);
            }

            canvas.restore();

        } catch (Exception ee) {
        }
    }

    @Override
    public boolean accept(MotionEvent me, int index) {
        // Fetched once, on the first event, and subtracted from every coordinate used for key
        // lookups.
        if (screenOffset[0] < 0)
            getLocationOnScreen(screenOffset);
        int masked = me.getAction() & MotionEvent.ACTION_MASK;
        Key k = keyAt((int) me.getX(index) - screenOffset[0], (int) me.getY(index) - screenOffset[1]);

        // Order matters: the later branches use bit tests, so (masked & 6) == 6 catches
        // ACTION_POINTER_UP (6) and also code 7, which then never reaches the (masked & 5) == 5
        // test used for ACTION_POINTER_DOWN (5).
        if (masked == MotionEvent.ACTION_UP) {
            pointerMask = 0;
            if (k != null) k.release();
            // -1 is sent to every listener when the last pointer lifts; the mask is cleared
            // completely.
            for (MessageSink l : listeners) l.onChannelMessage(keybedId, midiChannel, -1);
            invalidate();
        } else if ((masked & 6) == 6) {
            // This clears only the lifted pointer's bit, so the mask keeps the other bits
            // set.
            pointerMask &= ~(1 << me.getPointerId(index));
            // If no key is under the lifted pointer, the method returns before the -2 check and
            // the redraw.
            if (k != null) {

                k.release();
            } else return true;


            // -2 goes to the listeners only once no key is still sounding.
            if (!anyKeyOn())
                for (MessageSink l : listeners) l.onChannelMessage(keybedId, midiChannel, -2);
            invalidate();
        } else if ((masked == MotionEvent.ACTION_DOWN)) {
            // The bit is set even when no key is hit, so this pointer can later press keys by
            // sliding onto them.
            pointerMask |= 1 << me.getPointerId(index);
            // Keys in state 3 ignore touches.
            if (k == null || k.state == 3) return true;
            k.setPointerId(me.getPointerId(index));
            // A standing key toggles: a touch on a sounding key releases it instead of pressing
            // again. Velocity here uses the primary pointer's y and pressure.
            int vel = k.computeVelocity(me.getY() - screenOffset[1], me.getPressure(0), me.getSize(index), 1);
            if (!k.standing) {
                k.press(vel);
                invalidate();
            } else {
                k.release();
                invalidate();
            }
        } else if ((masked & 5) == 5) {
            pointerMask |= 1 << me.getPointerId(index);
            if (k == null || k.state == 3) return true;
            k.setPointerId(me.getPointerId(index));
            // Unlike ACTION_DOWN, velocity is computed from the added pointer's own y and
            // pressure.
            int vel = k.computeVelocity(me.getY(index) - screenOffset[1], me.getPressure(index), me.getSize(index), 1);
            if (!k.standing) {
                k.press(vel);
                invalidate();
            } else {
                k.release();
                invalidate();
            }

        } else if ((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // Handles only the pointer at index and ignores pointers whose bit is not set.
            if ((pointerMask & (1 << me.getPointerId(index))) == 0) return true;
            boolean done = false;
            // Entering a key presses it and claims it for this pointer, staying on a sounding key
            // sends pitch bend from y, and leaving a key owned by this pointer releases it.
            for (Key _k : allKeys) {
                if (containsPoint(_k, (int) me.getX(index) - screenOffset[0], (int) me.getY(index) - screenOffset[1])) {
                    if (_k.isOn()) {
                        _k.sendPitchBend(me.getY(index) - screenOffset[1]);
                        // continue skips setting done, so pitch bend alone does not trigger a
                        // redraw.
                        continue;
                    } else {
                        _k.press(_k.computeVelocity(me.getY(index) - screenOffset[1], me.getPressure(index), me.getSize(index), 2));
                        _k.setPointerId(me.getPointerId(index));
                    }
                    done = true;
                } else if (_k.getPointerId() == me.getPointerId(index)) {
                    _k.release();
                    done = true;
                }

            }
            if (done) invalidate();
        }
        return true;
    }

    /**
     * Same corner-triangle test as keyAt, but returns false for corners instead of redirecting.
     * Points exactly on a triangle edge count as inside the key.
     */
    boolean containsPoint(Key k, int x, int y) {
        Rect r = k.getBounds();
        if (!r.contains(x, y)) return false;
        if (gridType == 0) {
            if (isPointInTriangle(r.left, r.top, r.left + r.width() * 0.25f, r.top,
                    r.left, r.top + r.height() * 0.5f, x, y)) return false;
            if (isPointInTriangle(r.left + r.width() * 0.75f, r.top, r.right, r.top,
                    r.right, r.top + r.height() * 0.5f, x, y)) return false;
            if (isPointInTriangle(r.right, r.top + r.height() * 0.5f, r.right, r.bottom,
                    r.left + r.width() * 0.75f, r.bottom, x, y)) return false;
            if (isPointInTriangle(r.left, r.top + r.height() * 0.5f, r.left, r.bottom,
                    r.left + r.width() * 0.25f, r.bottom, x, y)) return false;
        } else if (gridType == 1) {
            if (isPointInTriangle(r.left, r.top, r.left + r.width() * 0.5f, r.top,
                    r.left, r.top + r.height() * 0.25f, x, y)) return false;
            if (isPointInTriangle(r.left + r.width() * 0.5f, r.top, r.right, r.top,
                    r.right, r.top + r.height() * 0.25f, x, y)) return false;
            if (isPointInTriangle(r.right, r.top + r.height() * 0.75f, r.right, r.bottom,
                    r.left + r.width() * 0.5f, r.bottom, x, y)) return false;
            if (isPointInTriangle(r.left, r.top + r.height() * 0.75f, r.left, r.bottom,
                    r.left + r.width() * 0.5f, r.bottom, x, y)) return false;
        }
        return true;
    }

    @Override
    protected void setTextAlpha(int alpha) {
        // Read by drawOffset as the alpha byte of the label colour.
        keyAlpha = alpha;
    }

    /**
     * Set note layout
     *
     * @param layoutId
     */
    public void setNoteLayout(int layoutId) {
        // gridType follows the layout: 0 for layout 0 and 1 for every other layout. Keys are
        // rebuilt from the current lastWidth and lastHeight.
        if (noteLayout == layoutId) return;
        noteLayout = layoutId;
        gridType = noteLayout == 0 ? 0 : 1;
        buildKeys(); // rebuild the keys
        invalidate();
    }

    /**
     * Sets the octave shown on the key labels from {@code arg}
     *
     * @return always false
     */
    @Override
    public boolean onNoteChanged(int state, int note, int arg) {
        // Example: arg 10 gives 10 / 7 ≈ 1.43, rounded to 1; arg 25 gives ≈ 3.57, rounded to 4. If
        // the result equals the stored octave (initially 1), keys keep their own octave, which
        // starts at 3.
        int newOctave = Math.round(arg / 7f);
        if (newOctave == octave) return false;

        octave = newOctave;
        // Every key in allKeys is a HexKey because only buildKeys fills the list here.
        for (HexKey hk : (Vector<HexKey>) (Vector) allKeys)
            hk.setOctave(octave);
        invalidate();
        return false;
    }
}
