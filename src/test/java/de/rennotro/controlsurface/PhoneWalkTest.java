/*
 * Walks a phone-sized build of the app from its launcher activity to the screen its first tap
 * opens, then to six shortcut screens, a context menu dialog and the Setup screen reached from
 * that menu, and checks the controls on each one. Each tap is a down and up pair at the centre of
 * a view, in window coordinates. The opened screen is read from the next started intent and then
 * launched in turn. A control passes when it has a nonzero size. Unless it sits inside a scrolling
 * container, it must also lie within the root view and be the view that a hit test at its centre
 * lands on.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A phone of 360 x 740 dp: from the launcher's first screen on, each screen that a touch or two
 * reaches shows every control it holds with a size, on the screen, and on top where a touch lands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-normal-port-xhdpi")
public class PhoneWalkTest extends ScreensOverSurface {
    public PhoneWalkTest() { super(46800); }

    @Test
    public void eachScreenWithinTwoTouchesOfTheStartShowsItsControls() throws Exception {
        // The launcher entry is found by intent rather than by name, and the first matching
        // activity is used; an app with no launcher activity fails at get(0).
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> first = (Class<Activity>) Class.forName(app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        Activity splash = launch(first, main);
        // Tapping the splash's whole decor view puts the touch at the centre of the window.
        Activity surface = tap(splash, splash.getWindow().getDecorView());
        assertUsable(surface.getWindow().getDecorView());
        // Every shortcut is tapped on the same surface instance, so each shortcut screen is one
        // touch from it; the screens they open are checked but not tapped further.
        for (int shortcut : new int[] {R.id.sc_mixer, R.id.sc_transport, R.id.sc_keys, R.id.sc_xy, R.id.sc_ws, R.id.sc_bigtime})
            assertUsable(tap(surface, surface.findViewById(shortcut)).getWindow().getDecorView());
        touch(surface, surface.findViewById(R.id.csf_context_left), MotionEvent.ACTION_DOWN);
        touch(surface, surface.findViewById(R.id.csf_context_left), MotionEvent.ACTION_UP);
        // The context control opens a dialog, not an activity, so the next screen is the most
        // recently shown dialog rather than a started intent.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertUsable(menu.getWindow().getDecorView());
        View setup = find(menu.getWindow().getDecorView(), "Setup");
        touch(menu, setup, MotionEvent.ACTION_DOWN);
        touch(menu, setup, MotionEvent.ACTION_UP);
        // The Setup screen's intent is read from the surface activity that owns the dialog, not
        // from the dialog.
        assertUsable(follow(surface, describe(setup)).getWindow().getDecorView());
    }

    /** A touch on the view; returns the screen it opened. */
    private Activity tap(Activity a, View v) {
        touch(a, v, MotionEvent.ACTION_DOWN);
        touch(a, v, MotionEvent.ACTION_UP);
        return follow(a, describe(v));
    }

    /**
     * Looks for the started intent on the activity first, then on the application, where starts
     * made through the application context are recorded; no intent fails with the touched view's
     * description, and an unknown class becomes an assertion failure.
     */
    private Activity follow(Activity from, String touched) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        assertNotNull("a touch on " + touched + " opens the next screen", next);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    private static void touch(Dialog d, View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Example: an 80 x 40 view at window position (20, 100) is touched at (60, 120).
        MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        d.dispatchTouchEvent(e);
        e.recycle();
        idle(100);
    }

    /** Every control shown (a leaf view with an id, or with a word): a size, inside the window unless it scrolls, and on top at its centre. */
    private static void assertUsable(View root) {
        draw(root);
        idle(100);
        check(root, root, false);
    }

    private static void check(View root, View v, boolean scrolls) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            // Once a scrolling container has been passed, every view below it counts as scrolling,
            // including views in nested layouts.
            boolean inner = scrolls || v instanceof ScrollView || v instanceof HorizontalScrollView || v instanceof RecyclerView;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) check(root, ((ViewGroup) v).getChildAt(i), inner);
            return;
        }
        boolean word = v instanceof TextView && ((TextView) v).getText().length() > 0;
        // Skips leaves with neither an id nor text, and text views with empty text even when they
        // have an id.
        if (v.getId() == View.NO_ID && !word || v instanceof TextView && !word) return;
        String name = describe(v);
        assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        // A control in a scrolling container may lie off screen until it is scrolled, so only its
        // size is checked.
        if (scrolls) return;
        Rect r = new Rect(), window = new Rect(0, 0, root.getWidth(), root.getHeight());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        r.set(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        assertTrue(name + " " + r.toShortString() + " lies on the screen", window.contains(r));
        View hit = topmost(root, r.centerX(), r.centerY());
        // Walks up from the hit view; if the parent chain ends before reaching the control, p
        // becomes null and the assertion names the covering view.
        for (View p = hit; p != v; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            assertNotNull(name + " is covered by " + describe(hit), p);
    }

    /** The view a touch at x, y lands on: the last drawn child that holds the point, all the way down. */
    private static View topmost(View v, int x, int y) {
        if (v instanceof ViewGroup) {
            // Children are scanned last to first because later children draw above earlier ones;
            // the left and top edges count as inside and the right and bottom edges do not.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View c = ((ViewGroup) v).getChildAt(i);
                int[] at = new int[2];
                c.getLocationInWindow(at);
                if (c.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + c.getWidth() && y >= at[1] && y < at[1] + c.getHeight())
                    return topmost(c, x, y);
            }
        }
        // Returns this view when no visible child holds the point, which is always the case for a
        // leaf.
        return v;
    }

    private static View find(View v, String word) {
        // The search is depth-first in child order and returns the first match, or null when
        // nothing matches.
        if (v instanceof TextView && word.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), word);
                if (found != null) return found;
            }
        return null;
    }

    private static String describe(View v) {
        String id = "";
        // getResourceEntryName throws for a view with no id or an unknown id, and the description
        // then has no name part.
        try { id = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException none) {}
        return v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "")
                + " in " + v.getContext().getClass().getSimpleName();
    }
}
