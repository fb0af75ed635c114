package com.lantavan.xyhonecad;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity for the tests and runs its background work to an end. */
public final class AppHarness {
    private AppHarness() {
    }

    /** A fresh app: the native core's state is cleared as on a new process. */
    public static MainActivity start(Intent intent) {
        Native.INSTANCE.release();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Tests begin behind the licence overlay: hide it as a granted licence would. */
    public static MainActivity startBehindOverlay() {
        MainActivity activity = start();
        activity.activationPanel.setVisibility(View.GONE);
        return activity;
    }

    /** Runs the main looper, letting worker threads post back, until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets queued work run for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static File file(String name, byte[] content) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "input");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    public static File file(String name, String content) throws IOException {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens a file as another app hands it in (VIEW). */
    public static void open(MainActivity activity, File file) {
        activity.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** Sends one touch event with the pointers at xy (x0, y0, x1, y1, …). */
    public static void touch(View v, long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
