/*
 * A runner that starts MainActivity under Robolectric at a 360x760dp xhdpi size, with a VIEW
 * intent for the path in the open property or a MAIN intent when it is empty. It then lets the
 * main looper run in fixed rounds, drawing the window each round and printing each new latest
 * toast. At the end it prints the visible texts, then the licence, pending-file, model and dialog
 * state, and writes the last frame as a PNG.
 */
package com.lantavan.xyhonecad;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity in Robolectric (with the VIEW intent of -Dopen=FILE if given), lets
 * the main looper run, prints what the screen shows and writes a PNG of the window (-Dpng=FILE,
 * default target/start.png). Not a test: surefire picks it up only with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("open", "");
        // An empty open property, the default, means a plain MAIN launch.
        Intent intent = open.isEmpty()
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
        // The controller is closed by try-with-resources once the report is done.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)) {
            MainActivity activity = controller.setup().get();
            View root = activity.getWindow().getDecorView();
            // The bitmap is created after setup, since the decor view has no size before layout.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Background work (loads, licence check) posts back to the main looper; each round also
            // draws the window once, as the display would.
            Toast seen = null;
            // 60 rounds of 100 ms looper time give 6 s of app time, plus about 3 s of real sleep
            // for background threads.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                bitmap.eraseColor(0);
                root.draw(new Canvas(bitmap));
                Thread.sleep(50);
                // A toast is printed when the latest one changes; any toast replaced within the
                // same round is never printed.
                if (ShadowToast.getLatestToast() != seen) {
                    seen = ShadowToast.getLatestToast();
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            System.out.println("== screen ==");
            print(root);
            System.out.println("== state ==");
            System.out.println("licence overlay: " + (activity.activationPanel.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            System.out.println("file waiting for the licence: " + (activity.pendingIntent != null ? activity.pendingIntent.getData() : "none"));
            System.out.println("model: " + (activity.hasModel ? (activity.is2D ? "2D drawing" : "3D model") : "none"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            }
            File png = new File(System.getProperty("png", "target/start.png"));
            // The frame is redrawn so the PNG shows the state after the last round, not a partly
            // erased bitmap.
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
            // Missing parent folders are created so the default target path works in a fresh
            // checkout.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window picture: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }
    }

    /** Visible texts, depth first, top-most views last. */
    private static void print(View view) {
        // A view that isn't VISIBLE hides its whole subtree, so its children are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons are TextViews too and are told apart by brackets; newlines become spaces
                // so each text prints on one line.
                System.out.println((view instanceof android.widget.Button ? "[" + text + "]" : text.toString()).replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
