package de.rennotro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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

/**
 * Starts the app the way its host does, under Robolectric: launches the manifest's MAIN/LAUNCHER
 * activity, lets it hand over to the activity it starts, keeps that running for a while and saves
 * a screenshot of each activity under target/screenshots/. Not a test: run it when asked,
 * e.g. mvn test -Dtest=AppRunner -Dscreen=phone|tablet -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        RuntimeEnvironment.setQualifiers("tablet".equals(System.getProperty("screen"))
                ? "w1280dp-h800dp-xlarge-land-mdpi" : "w640dp-h360dp-normal-land-xhdpi");
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Activity activity = start(Class.forName(found.get(0).activityInfo.name), main, 0);
        long seconds = Long.getLong("seconds", 10);
        for (int i = 1; i <= 5 && activity != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = start(Class.forName(next.getComponent().getClassName()), next, i);
        }
    }

    /** The host's part of bindService: each service of the manifest runs and hands out its binder. */
    public static void bindServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (android.content.pm.ServiceInfo s : info.services) {
            @SuppressWarnings("unchecked")
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(s.name);
            android.content.ComponentName name = new android.content.ComponentName(app, type);
            android.app.Service service = Robolectric.buildService(type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(name,
                    service.onBind(new Intent().setComponent(name)));
        }
    }

    private static Activity start(Class<?> type, Intent intent, int index) throws Exception {
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screenshot(activity, index + "-" + type.getSimpleName());
        return activity;
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshots/" + name + ".png");
    }
}
