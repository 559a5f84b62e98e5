/*
 * Runs the app as a device would for a fixed time, one activity at a time. The main looper is
 * paused, and each pass of the loop sleeps 50 ms of real time and then runs the looper's tasks due
 * within the next 50 ms, so the app's timers fire at about real speed. After each step, any
 * activity the app has asked to start replaces the current one. Screenshots share a running
 * counter, so the files sort in the order the screens appeared.
 */
package com.evroza.booking.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evroza.booking.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The host's part, run by Start: Robolectric creates App from the manifest, this launches the
 * launcher activity and every activity the app starts, lets the app run for start.seconds and
 * writes a PNG of the screen each time the activity changes and at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRun {
    /**
     * Used both as the real sleep and as the looper step, which keeps the two clocks in step.
     */
    private static final long STEP_MS = 50;
    private final File out = new File(System.getProperty("start.out", "target/start"));
    private int shots;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HostDecoder.install();
        HostNetwork.reportConnected();
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start, resume and visible, so it is drawn
        // before the first shot.
        ActivityController<? extends Activity> current = Robolectric.buildActivity(MainActivity.class).setup();
        screenshot(current.get());
        // start.seconds defaults to 20 when no value is given.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds", "20"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The old activity is paused and stopped before the new one is set up, and
                // destroyed only if it called finish; otherwise it stays stopped, as in a back
                // stack.
                current.pause().stop();
                if (current.get().isFinishing()) current.destroy();
                // The intent is passed on so the new activity sees its extras.
                current = Robolectric.buildActivity(activityClass(next), next).setup();
                screenshot(current.get());
            }
        }
        screenshot(current.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the component's class by name. A class that is not an Activity is not caught by
        // this cast, only later when it is built.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void screenshot(Activity activity) throws IOException {
        // Runs pending posted work first so that layout and updates show in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, which a decor view that has not been laid
        // out reports, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Gives names such as 01-MainActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] screen written to " + file);
    }
}
