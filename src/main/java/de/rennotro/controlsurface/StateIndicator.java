/*
 * A button showing two indicator cells. Each cell has a state byte: 0 and 1 take palette color 1,
 * and 2 takes palette color 3. setIndicatorState maps incoming codes to those states and repaints.
 * When a renderer is set, drawing goes to it; otherwise two rectangles are placed on a grid of one
 * eighteenth of the longer side.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;

public class StateIndicator extends TitledButton implements Skinnable {
	private float cellSize;
	private ComponentRenderer renderer;
	/**
	 * Both cells start grey until a state is applied.
	 */
	private int[] colors = new int[] {0xff474747, 0xff474747};
	private byte[] states = new byte[2];
	private Paint paint = new Paint();

	public StateIndicator(Context c) {
        super(c);
	}

	public int getColor(int which) {
		// Packs both cell states, e.g. states 2 and 1 give 0x0201, which is 513.
		if (which == 114) return (states[0]<<8)|states[1];
		return 0;
	}

	@Override
	public void setColorAt(int which, int state) {
		super.setColorAt(which, state);
		// When palette entry 3 changes, cells in state 2 pick up the new color.
		if (which == 3) {
			if (states[0] == 2) colors[0] = super.colors[3];
			if (states[1] == 2) colors[1] = super.colors[3];
			refresh();
		}
	}

	public void setIndicatorState(int index, int state) {
		switch (state) {
				case 0: case 2: case 512: case 1024:
				if (colors[index] != 0) {
					colors[index] = super.colors[1];
					states[index] = 0;
					refresh();
				}
				break;
				case 32: case 64:
				if (states[index] != 2) {
					colors[index] = super.colors[3];
					states[index] = 2;
					refresh();
				}
				break;
				// Code 16 is ignored if the cell already shows color 3; otherwise it falls through
				// to state 1.
				case 16:
				if (colors[index] == super.colors[3]) return;
				case 4: case 128:
				if (states[index] != 1) {
					colors[index] = super.colors[1];
					states[index] = 1;
					refresh();
				}
				break;
			}
	}

	protected void onDraw(Canvas canvas) {
		if (lastWidth > 0 && lastHeight > 0) {
			// A size change beyond the pending tolerance forces the geometry below to be
			// recomputed.
			if (Math.abs(lastHeight-getHeight()) > pendingHeight
				|| Math.abs(lastWidth-getWidth()) > pendingWidth) {
				lastHeight = -1;
				lastWidth = -1;
			}
		}

		if (lastWidth < 0 || lastHeight < 0) {
			getLocationOnScreen(screenOffset);
			Rect clip = new Rect();
			canvas.getClipBounds(clip);

			lastWidth = clip.right;
			lastHeight = clip.bottom;
			// E.g. a clip of 180 by 40 gives cellSize 10.
			if (lastWidth >= lastHeight) cellSize = lastWidth/18;
			else cellSize = lastHeight/18;

			if (renderer != null) renderer.setGeometry(lastWidth, lastHeight, density);
		}

		if (renderer != null) {
			renderer.draw(canvas);
			return;
		}

		canvas.save();
		// Horizontal layout: the cells span columns 4 to 6 and 12 to 14, two cells tall and
		// centred. E.g. with height 40 and cellSize 10 they run from 10 to 30.
		if (lastWidth >= lastHeight) {
			int vizHeight = (int)(2*cellSize);
			paint.setColor(colors[0]);

			canvas.drawRect(4*cellSize, 0+(lastHeight-vizHeight)/2, 6*cellSize, 0+(lastHeight-vizHeight)/2+vizHeight, paint);
			paint.setColor(colors[1]);
			canvas.drawRect(12*cellSize, 0+(lastHeight-vizHeight)/2, 14*cellSize, 0+(lastHeight-vizHeight)/2+vizHeight, paint);
		} else {//vertical
			paint.setColor(colors[0]);
			canvas.drawRect(0, 5*cellSize, 3*cellSize, 8*cellSize, paint);
			paint.setColor(colors[1]);
			canvas.drawRect(0, 13*cellSize, 3*cellSize, 16*cellSize, paint);
		}
		canvas.restore();
	}

	/**
	 * Resetting lastWidth makes the next draw recompute the geometry and pass it to the new
	 * renderer.
	 */
	public void setRenderer(ComponentRenderer r) {
		renderer = r;
		lastWidth = -1;
		try {postInvalidateDelayed(200);} catch (Exception ne) {}
	}

    @Override
    public Object getValue2(int which) {
        return null;
    }

	public StateIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
