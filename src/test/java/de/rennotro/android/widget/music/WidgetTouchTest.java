/*
 * Tests three music widgets under Robolectric with native graphics, each built on a freshly set-up
 * Activity. host() puts a widget in a FrameLayout of the given size, forces that size by measuring
 * and laying it out, and draws it once. After that, touch() events go straight into the widget's
 * accept(event, 0). Results are read from the listeners each test registers: a SkinComponent for
 * the fader and a MessageSink for the keyboard. The dial test reads one pixel of a drawn frame
 * instead.
 */
package de.rennotro.android.widget.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SkinComponent;

/** Fader and Keyboard driven through their touch entry, and a dial's frame, hosted and drawn once in an Activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTouchTest {

    private static <T extends MultitouchComponent> T host(T view, int w, int h) {
        // The cast requires the widget to be built on an Activity context; every test here passes
        // one.
        Activity activity = (Activity) view.getContext();
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(w, h));
        activity.setContentView(root);
        // Runs the work queued by setContentView before the explicit measure and layout, so that
        // nothing left on the looper resizes the view afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        // EXACTLY specs pin the view to w by h whatever the window size is; the 80x400 fader and
        // 800x200 keyboard depend on it.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        draw(view);
        return view;
    }

    private static void draw(View view) {
        // Draws into a throwaway bitmap of the view's own size, so the view must already be laid
        // out with a nonzero width and height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static MotionEvent touch(MultitouchComponent view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are view-local: screenOffset is added so accept() receives the positions a
        // real screen event would carry. Down time and event time are both now.
        return MotionEvent.obtain(t, t, action, view.screenOffset[0] + x, view.screenOffset[1] + y, 0);
    }

    @Test
    public void faderDraggedToTheTopReportsItsMaximum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Fader fader = host(new Fader(activity, Robolectric.buildAttributeSet().build()), 80, 400);
        List<Integer> values = new ArrayList<>();
        List<Boolean> pressed = new ArrayList<>();
        // values records every value reported through setColor, and pressed records every press
        // state, in order.
        fader.addChangeListener(new SkinComponent() {
            @Override public void setColor(int value) { values.add(value); }
            @Override public void setValue(int id, int value) { }
            @Override public void setPressed(boolean p, int state) { pressed.add(p); }
        });

        // the thumb rests at the bottom (value 0): grab it there and drag it past the top
        assertTrue(fader.accept(touch(fader, MotionEvent.ACTION_DOWN, 40, 395), 0));
        assertTrue(fader.accept(touch(fader, MotionEvent.ACTION_MOVE, 40, 200), 0));
        // y = -20 lies above the view's top edge, so the finger goes past the top.
        assertTrue(fader.accept(touch(fader, MotionEvent.ACTION_MOVE, 40, -20), 0));
        draw(fader); // the next frame puts the thumb under the finger
        // The release at y = 10 still reports the maximum, as the asserts below require.
        assertTrue(fader.accept(touch(fader, MotionEvent.ACTION_UP, 40, 10), 0));

        // The first callback must be the press and the last the release.
        assertEquals(Boolean.TRUE, pressed.get(0));
        assertEquals(Boolean.FALSE, pressed.get(pressed.size() - 1));
        // Both the last reported value and getValue() must equal getMaximum().
        assertEquals(fader.getMaximum(), (int) values.get(values.size() - 1));
        assertEquals(fader.getMaximum(), fader.getValue());
    }

    @Test
    public void keyboardKeyPressSendsNoteOnAndReleaseNoteOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Keyboard keyboard = new Keyboard(activity, Robolectric.buildAttributeSet().build());
        // Keybed and channel are set before hosting; they come back as the first two fields of
        // every note message.
        keyboard.setKeybedId(1);
        keyboard.setMIDIChannel(3);
        host(keyboard, 800, 200);
        List<int[]> notes = new ArrayList<>();
        List<int[]> offs = new ArrayList<>();
        keyboard.addListener(new MessageSink() {
            @Override public void onEvent(int status, int data1, int data2, int length) { }
            @Override public void onChannelMessage(int keybed, int channel, int note) { offs.add(new int[]{keybed, channel, note}); }
            @Override public void onNoteMessage(int keybed, int channel, int note, int velocity) { notes.add(new int[]{keybed, channel, note, velocity}); }
        });

        // one octave plus a key over 800 px: 100 px per white key; the first visible white key is C (36)
        keyboard.accept(touch(keyboard, MotionEvent.ACTION_DOWN, 50, 180), 0);
        // A single key down gives exactly one note-on.
        assertEquals(1, notes.size());
        int[] on = notes.get(0);
        assertArrayEquals(new int[]{1, 3, 36}, new int[]{on[0], on[1], on[2]});
        // The velocity must be a valid nonzero MIDI velocity, 1 to 127.
        assertTrue("velocity " + on[3], on[3] > 0 && on[3] <= 127);

        keyboard.accept(touch(keyboard, MotionEvent.ACTION_UP, 50, 180), 0);
        // The release reports the same keybed 1, channel 3 and note 36 through onChannelMessage.
        assertArrayEquals(new int[]{1, 3, 36}, offs.get(0));
    }

    @Test
    public void dialWiderThanHighDrawsItsNeedleHubAtTheCentre() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At 200x100 the centre is (100, 50), and the shorter side is 100.
        Chickenhead dial = host(new Chickenhead(activity), 200, 100);
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(frame));
        // the hub is a black circle round the view's centre, right of the shorter side's square too
        int hub = frame.getPixel(110, 50);
        // Point (110, 50) is 10 px right of the centre and outside the left 100x100 square, so it
        // passes only if the hub is centred on the whole view. The check is opaque with red below
        // 16, which means near-black.
        assertTrue(Integer.toHexString(hub), Color.alpha(hub) == 255 && Color.red(hub) < 16);
    }
}
