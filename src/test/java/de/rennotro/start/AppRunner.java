/*
 * Drives the app's activities end to end under Robolectric and writes a PNG of each step. run()
 * first registers every manifest service's binder through bindServices(). start() then builds,
 * sets up and shoots each activity, and waitReal() pumps the main looper in real time so work
 * arriving from other threads gets handled. nextStarted() picks up whatever activity was launched
 * so the chain can follow it. Press steps resolve each name with top() and find(), send a down/up
 * touch to the view's centre, and then either follow a newly started activity or shoot the top
 * window.
 */
package de.rennotro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does, under Robolectric: launches the manifest's MAIN/LAUNCHER
 * activity, lets it hand over to the activity it starts, keeps that running for a while and saves
 * a screenshot of each activity under target/screenshots/. Not a test: run it when asked,
 * e.g. mvn test -Dtest=AppRunner -Dscreen=phone|tablet -Dseconds=20 (real seconds on each
 * activity, with a screenshot at the end of each wait, so what a DAW peer sent shows)
 * -Dpress=sc_mixer,msa_context,touchdaw then touches those views one after the other (by id name,
 * text or tag, in the dialog on top or else the activity), as a user's finger would, follows the
 * activity each starts and saves a screenshot after each touch (BACK presses the back key).
 * -Dactivity=<class> starts that
 * activity from its explicit intent instead of the launcher's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        // Any -Dscreen value other than "tablet", including none, gives the phone configuration;
        // it is set before any activity is built, so every activity below inflates for that size
        // and density.
        RuntimeEnvironment.setQualifiers("tablet".equals(System.getProperty("screen"))
                ? "w1280dp-h800dp-xlarge-land-mdpi" : "w640dp-h360dp-normal-land-xhdpi");
        // Binders are registered before the first activity exists, so an activity that binds
        // during setup() already gets the service's own binder.
        bindServices();
        // Restricting the query to the app's own package means only its MAIN/LAUNCHER activities
        // can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // -Dactivity=<class> starts that activity from its explicit intent instead
        String named = System.getProperty("activity");
        // A named class gets an explicit intent without the MAIN action or LAUNCHER category;
        // otherwise the first resolved launcher activity runs with the launcher intent, and
        // found.get(0) throws IndexOutOfBoundsException when nothing resolved.
        if (named != null) main = new Intent().setClassName(RuntimeEnvironment.getApplication(), named);
        else named = found.get(0).activityInfo.name;
        // The first activity's screenshot takes index 0.
        Activity activity = start(Class.forName(named), main, 0);
        // Long.getLong falls back to 10 when the property is unset or not a number.
        long seconds = Long.getLong("seconds", 10);
        // Follows at most five handovers, each sharing one index: a launcher A that starts B gives
        // 0-A, 0-A-end, 1-B, then 1-B-end, and the loop ends there if B starts nothing.
        for (int i = 1; i <= 5 && activity != null; i++) {
            waitReal(seconds);
            screenshot(activity.getWindow().getDecorView(), i - 1 + "-" + activity.getClass().getSimpleName() + "-end");
            Intent next = nextStarted(activity);
            // An intent without a component is implicit and names no class to build, so the chain
            // stops there too.
            if (next == null || next.getComponent() == null) break;
            // Only the new activity is set up; the previous one is left in whatever state it
            // reached.
            activity = start(Class.forName(next.getComponent().getClassName()), next, i);
        }
        // Press screenshots count from 10, clear of the 0 to 5 used by the handover chain.
        int index = 10;
        // Empty entries, such as those from the empty default or doubled commas, are skipped.
        for (String step : System.getProperty("press", "").split(",")) {
            if (step.isEmpty() || activity == null) continue;
            // BACK goes to the activity even while a dialog is showing, and later steps keep using
            // the same activity object even if it finished.
            if (step.equals("BACK")) {
                activity.onBackPressed();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                screenshot(activity.getWindow().getDecorView(), index++ + "-" + step);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = top(activity);
            // onDialog is true only when top() chose a showing dialog's window, and then that same
            // latest dialog receives the events.
            boolean onDialog = root != activity.getWindow().getDecorView();
            // getIdentifier gives 0 for a name that is no id, and find then matches only by text
            // or tag; only the top window is searched, so a view behind a showing dialog cannot be
            // pressed.
            View v = find(root, step, activity.getResources().getIdentifier(step, "id", activity.getPackageName()));
            // A name that matches nothing ends the run with an exception instead of skipping the
            // step.
            if (v == null) throw new IllegalStateException("no view " + step + " on " + activity);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                long t = SystemClock.uptimeMillis();
                // Both events hit the view's centre in window coordinates: a 200x80 view at (40,
                // 100) is touched at (140, 140). Each event is stamped with the current uptime,
                // and the 300 ms idle after each one lets click handlers and posted work run.
                MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
                if (onDialog) dialog.dispatchTouchEvent(e); else activity.dispatchTouchEvent(e);
                // Dispatch is synchronous, so the event can go back to the pool as soon as it
                // returns.
                e.recycle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            // A touch that starts an activity is followed at once: the new activity is shot under
            // this step's index, and no extra shot of the old window is taken.
            Intent next = nextStarted(activity);
            if (next != null && next.getComponent() != null) {
                activity = start(Class.forName(next.getComponent().getClassName()), next, index++);
                continue;
            }
            // Otherwise one more second lets the touch's effects settle, and the top window, which
            // may be a dialog the touch just opened, is saved as "<index>-<step>".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screenshot(top(activity), index++ + "-" + step);
        }
    }

    /** Runs the main looper in short steps for that many real seconds, so the app answers a peer while it waits. */
    private static void waitReal(long seconds) throws InterruptedException {
        // The wall clock bounds the loop; each turn advances the looper 20 ms and then sleeps 20
        // ms, so simulated time roughly keeps pace and other threads get real time to post to the
        // main thread. Ten seconds give at most about 500 turns, and fewer when idling itself
        // takes time.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The activity the last one started, wherever it was started from. */
    private static Intent nextStarted(Activity activity) {
        // The activity's own record is checked first, then the application's, which holds starts
        // made from the application context; getNextStartedActivity removes the intent it returns,
        // so no start is followed twice.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The window on top: the dialog showing, else the activity's. */
    private static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may be an earlier, dismissed dialog, so isShowing decides between it and
        // the activity window.
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** The view with that id, else the first whose text or tag is the name (case ignored). */
    private static View find(View v, String name, int id) {
        // Only the root call tries the id, over the whole subtree; the recursion passes 0 and
        // matches by text or tag alone.
        if (id != 0 && v.findViewById(id) != null) return v.findViewById(id);
        // The whole text or tag must equal the name apart from case: "mixer" matches a button
        // showing "MIXER" but not "Mixer 1".
        if (v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString())
                || v.getTag() != null && name.equalsIgnoreCase(v.getTag().toString())) return v;
        if (v instanceof ViewGroup) {
            // Children are searched depth-first in index order, and a parent whose text or tag
            // matches wins over its children.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name, 0);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The host's part of bindService: each service of the manifest runs and hands out its binder. */
    public static void bindServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES);
        // services is null when the manifest declares none, and then nothing is registered.
        if (info.services == null) return;
        for (android.content.pm.ServiceInfo s : info.services) {
            @SuppressWarnings("unchecked")
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(s.name);
            android.content.ComponentName name = new android.content.ComponentName(app, type);
            // create() runs only onCreate, not onStartCommand.
            android.app.Service service = Robolectric.buildService(type).create().get();
            // onBind is called once per service, with an intent that carries only the component;
            // later bindService calls for that ComponentName receive this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(name,
                    service.onBind(new Intent().setComponent(name)));
        }
    }

    private static Activity start(Class<?> type, Intent intent, int index) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screenshot(activity.getWindow().getDecorView(), index + "-" + type.getSimpleName());
        return activity;
    }

    static void screenshot(View root, String name) throws Exception {
        // Width and height are at least 1, since createBitmap throws on 0, as for a window not
        // laid out yet; with NATIVE graphics mode, draw() renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the process's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // A file of the same name is overwritten, so a rerun replaces the earlier screenshots.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshots/" + name + ".png");
    }
}
