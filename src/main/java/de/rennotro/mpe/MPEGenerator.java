/*
 * Touch condensing, voice and rectangle updates, and incoming MIDI handling, as MPE implements
 * them.
 */
package de.rennotro.mpe;

import android.view.MotionEvent;

import java.util.Vector;

public interface MPEGenerator {

    public Vector<MPE.MPERect> updateRects(int[] params, int[] touch, int id);

    public int[] processTouch(MotionEvent me, int idx, int[] origin, int refX, int touchFlags);

    public void handleMidi(byte[] data);
}
