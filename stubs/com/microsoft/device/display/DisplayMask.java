// Stand-in for the dual-screen device SDK's DisplayMask (not served by any registry): the display
// mask of a device with two screens. This stand-in is a device without a hinge, so the mask is empty.
package com.microsoft.device.display;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class DisplayMask {
	private final List<Rect> boundingRects = new ArrayList<Rect>();

	public static DisplayMask fromResourcesRectApproximation(Context context) {
		return new DisplayMask();
	}

	/** The rectangles the hinge covers, in window coordinates. */
	public List<Rect> getBoundingRects() {
		return boundingRects;
	}
}
