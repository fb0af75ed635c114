/*
 * Runs after a long press on the 3D view. It takes the pressed part and face from the native side
 * and checks them against the current mesh. It then records the selection on MainActivity, sets
 * the isolate button's label and visibility, places the action popup near the touch point inside
 * the view, and highlights the part. In 2D mode it returns without doing anything.
 */
package app.drawing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Shows the part action popup next to a long-pressed part, or clears the selection when no valid
 * part was pressed.
 */
public final class ShowPartActionsTask implements Runnable {
    public final MainActivity activity;
    public final float clickX;
    public final float clickY;

    public ShowPartActionsTask(MainActivity mainActivity, float clickX, float clickY) {
        this.activity = mainActivity;
        this.clickX = clickX;
        this.clickY = clickY;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.is2D) {
            return;
        }
        // The mesh generation is read before and after the native queries, so a mesh replaced in
        // between cancels the popup instead of selecting a part of the new mesh.
        long generation = Native.INSTANCE.meshGeneration();
        int face = Native.INSTANCE.longPressedFace();
        int part = Native.INSTANCE.takeLongPressedPart();
        // Counts are fetched only when a model is loaded and the part is not negative. Otherwise
        // the empty array fails the bounds check below and the selection is cleared.
        int[] counts = (mainActivity.hasModel && part >= 0) ? Native.INSTANCE.partGeometryCounts() : new int[0];
        // A part is accepted only when it indexes counts and has a positive geometry count.
        if (part < 0 || part >= counts.length || counts[part] <= 0 || generation != Native.INSTANCE.meshGeneration()) {
            mainActivity.clearPartSelection();
            return;
        }
        IntRange range = new IntRange(0, counts.length - 1);
        Iterator it = range.iterator();
        int visibleCount = 0;
        while (true) {
            IntIterator intIterator = (IntIterator) it;
            if (intIterator.hasNext()) {
                int nextInt = intIterator.nextInt();
                if (counts[nextInt] > 0 && Native.INSTANCE.isPartVisible(nextInt)) {
                    visibleCount++;
                    if (visibleCount < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            } else {
                mainActivity.selectedPartIndex = part;
                mainActivity.selectedFace = face;
                mainActivity.selectionGeneration = generation;
                // One or zero visible parts with geometry counts as isolated. For example, counts
                // {3, 0, 5} with only part 2 visible gives visibleCount 1, which selects the first
                // label.
                mainActivity.partIsolated = visibleCount <= 1;
                TextView textView = mainActivity.partIsolateButton;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("partBtn");
                    throw null;
                }
                textView.setText(mainActivity.partIsolated ? "返回" : "单独显示");
                View view = mainActivity.partIsolateButton;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("partBtn");
                    throw null;
                }
                int length = counts.length;
                int withGeometry = 0;
                for (int p = 0; p < length; p++) {
                    if (counts[p] > 0) {
                        withGeometry++;
                    }
                }
                // The isolate button shows only when more than one part has geometry. Counts {3,
                // 0, 5} give 2, so it shows.
                view.setVisibility(withGeometry > 1 ? View.VISIBLE : View.GONE);
                View view2 = mainActivity.partActions;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("partActions");
                    throw null;
                }
                ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
                layoutParams.getClass();
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layoutParams;
                int popupWidth = mainActivity.dpToPx(120);
                View view3 = mainActivity.partIsolateButton;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("partBtn");
                    throw null;
                }
                // The popup is 144dp tall with the button and 94dp without it, and always 120dp
                // wide.
                int popupHeight = mainActivity.dpToPx(view3.getVisibility() == View.VISIBLE ? 144 : 94);
                TouchSurfaceView touchSurfaceView = mainActivity.view3d;
                if (touchSurfaceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                int width = touchSurfaceView.getWidth();
                TouchSurfaceView touchSurfaceView2 = mainActivity.view3d;
                if (touchSurfaceView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                int height = touchSurfaceView2.getHeight();
                float offset = (float) mainActivity.dpToPx(18);
                // Keep the popup inside the 3D view with a 4dp inset.
                int left = (int) (this.clickX + offset);
                int minLeft = mainActivity.dpToPx(4);
                int maxLeft = (width - popupWidth) - mainActivity.dpToPx(4);
                int floorLeft = mainActivity.dpToPx(4);
                // coerceIn needs its maximum to be at least its minimum, so a view narrower than
                // the popup plus insets pins the popup to 4dp. At density 1, a click x of 300 in a
                // 400-wide view gives left 318, which is clamped to 400 − 120 − 4 = 276.
                layoutParams2.leftMargin = RangesKt.coerceIn(left, minLeft, maxLeft < floorLeft ? floorLeft : maxLeft);
                // The popup's bottom edge lands 32dp above the touch point, because top = clickY −
                // popupHeight − 32. Near the top of the view it is clamped down to 4dp.
                int top = (int) (this.clickY - popupHeight - mainActivity.dpToPx(32));
                int minTop = mainActivity.dpToPx(4);
                int maxTop = (height - popupHeight) - mainActivity.dpToPx(4);
                int floorTop = mainActivity.dpToPx(4);
                layoutParams2.topMargin = RangesKt.coerceIn(top, minTop, maxTop < floorTop ? floorTop : maxTop);
                View view4 = mainActivity.partActions;
                if (view4 != null) {
                    view4.setLayoutParams(layoutParams2);
                    View view5 = mainActivity.partActions;
                    if (view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                        // The part is highlighted only after the popup is visible, and a render is
                        // then requested.
                        Native.INSTANCE.setHighlight(part);
                        TouchSurfaceView touchSurfaceView3 = mainActivity.view3d;
                        if (touchSurfaceView3 != null) {
                            touchSurfaceView3.requestRender();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("view3d");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("partActions");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("partActions");
                throw null;
            }
        }
    }
}
