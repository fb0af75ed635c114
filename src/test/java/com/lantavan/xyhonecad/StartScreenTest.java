/*
 * Checks what the user first sees. The test starts the app, lets it settle for 300 ms, and then
 * reads the text of every TextView under a root view. It asserts three things: the activation
 * panel is visible and shows the 设备码 label and its own non-empty licence code; the window's full
 * view tree still holds the toolbar's 打开 label; and no model has been loaded.
 */
package com.lantavan.xyhonecad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: with no licence the app opens on its main screen with the licence overlay over it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void opensOnTheLicenceOverlayOverTheMainScreen() {
        MainActivity activity = AppHarness.start();
        AppHarness.settle(300);
        assertEquals(View.VISIBLE, activity.activationPanel.getVisibility());
        List<String> overlay = texts(activity.activationPanel);
        assertTrue(overlay.contains("设备码"));
        assertFalse(activity.activationPanel.licenseCode.isEmpty());
        assertTrue(overlay.contains(activity.activationPanel.licenseCode));
        // The main screen lies under it, with its toolbar.
        List<String> screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen.contains("打开"));
        assertFalse(activity.hasModel);
    }

    /**
     * Walks the tree depth-first, parent before children, so a TextView's own text comes before
     * the texts of its children, in child order. Buttons and EditTexts are TextViews, so their
     * labels are collected too. Any other leaf adds nothing, so a view without text gives an empty
     * list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
