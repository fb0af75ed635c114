package app.drawing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.util.Iterator;

/**
 * Shows the part action popup next to a long-pressed part, or clears the selection when no valid
 * part was pressed.
 */
public final class ShowPartActionsTask implements Runnable {
    public final MainActivity activity;
    public final float clickX;
    public final float clickY;

    public ShowPartActionsTask(MainActivity mainActivity, float f, float f2) {
        this.activity = mainActivity;
        this.clickX = f;
        this.clickY = f2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // No popup in 2D mode.
        if (mainActivity.is2D) {
            return;
        }
        // The mesh generation is read before the part data and compared again below, so a part
        // taken from a mesh that was replaced meanwhile is dropped.
        long j = Native.INSTANCE.meshGeneration();
        int i = Native.INSTANCE.longPressedFace();
        int part = Native.INSTANCE.takeLongPressedPart();
        // With no model or a negative part the counts array is empty, which fails the bounds check
        // below.
        int[] counts = (mainActivity.hasModel && part >= 0) ? Native.INSTANCE.partGeometryCounts() : new int[0];
        // A part index out of range, a part without geometry or a changed mesh clears the
        // selection instead of showing the popup.
        if (part < 0 || part >= counts.length || counts[part] <= 0 || j != Native.INSTANCE.meshGeneration()) {
            mainActivity.clearPartSelection();
            return;
        }
        // Counts parts that have geometry and are currently visible.
        e1.b_2 range = new e1.b_2(0, counts.length - 1, 1);
        Iterator it = range.iterator();
        int visibleCount = 0;
        while (true) {
            e1.a_2 intIterator = (e1.a_2) it;
            if (intIterator.c) {
                int nextInt = intIterator.nextInt();
                if (counts[nextInt] > 0 && Native.INSTANCE.isPartVisible(nextInt)) {
                    visibleCount++;
                    if (visibleCount < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            } else {
                mainActivity.selectedPart = part;
                mainActivity.selectedFace = i;
                mainActivity.selectedPartId = j;
                // At most one visible part means the view is already isolated, so the button
                // offers to go back.
                mainActivity.hasSelection = visibleCount <= 1;
                TextView textView = mainActivity.partIsolateButton;
                if (textView == null) {
                    a1.d_2.c("partBtn");
                    throw null;
                }
                textView.setText(mainActivity.hasSelection ? "返回" : "单独显示");
                View view = mainActivity.partIsolateButton;
                if (view == null) {
                    a1.d_2.c("partBtn");
                    throw null;
                }
                // The isolate button is shown only when more than one part has geometry; 0 is
                // VISIBLE and 8 is GONE.
                int length = counts.length;
                int i3 = 0;
                for (int i4 = 0; i4 < length; i4++) {
                    if (counts[i4] > 0) {
                        i3++;
                    }
                }
                view.setVisibility(i3 > 1 ? 0 : 8);
                View view2 = mainActivity.partActions;
                if (view2 == null) {
                    a1.d_2.c("partActions");
                    throw null;
                }
                ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
                layoutParams.getClass();
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layoutParams;
                // The popup is 120dp wide and 144dp tall with the isolate button, 94dp without it.
                int dpToPx = mainActivity.dpToPx(120);
                View view3 = mainActivity.partIsolateButton;
                if (view3 == null) {
                    a1.d_2.c("partBtn");
                    throw null;
                }
                int dpToPx2 = mainActivity.dpToPx(view3.getVisibility() == 0 ? 144 : 94);
                TouchSurfaceView touchSurfaceView = mainActivity.view3d;
                if (touchSurfaceView == null) {
                    a1.d_2.c("view3d");
                    throw null;
                }
                int width = touchSurfaceView.getWidth();
                TouchSurfaceView touchSurfaceView2 = mainActivity.view3d;
                if (touchSurfaceView2 == null) {
                    a1.d_2.c("view3d");
                    throw null;
                }
                int height = touchSurfaceView2.getHeight();
                float dpToPx3 = (float) mainActivity.dpToPx(18);
                // Keep the popup inside the 3D view with a 4dp inset.
                int left = (int) (this.clickX + dpToPx3);
                // The left margin lies between 4dp and the view width minus the popup width minus
                // 4dp; a 400dp view allows at most 276dp.
                int minLeft = mainActivity.dpToPx(4);
                int maxLeft = (width - dpToPx) - mainActivity.dpToPx(4);
                int floorLeft = mainActivity.dpToPx(4);
                // When the view is narrower than the popup plus both insets, the upper bound is
                // raised to 4dp so it never falls below the lower bound.
                layoutParams2.leftMargin = a0.o_2.m(left, minLeft, maxLeft < floorLeft ? floorLeft : maxLeft);
                // The popup sits its own height plus 32dp above the press and 18dp to its right.
                int top = (int) (this.clickY - dpToPx2 - mainActivity.dpToPx(32));
                int minTop = mainActivity.dpToPx(4);
                int maxTop = (height - dpToPx2) - mainActivity.dpToPx(4);
                int floorTop = mainActivity.dpToPx(4);
                layoutParams2.topMargin = a0.o_2.m(top, minTop, maxTop < floorTop ? floorTop : maxTop);
                View view4 = mainActivity.partActions;
                if (view4 != null) {
                    view4.setLayoutParams(layoutParams2);
                    View view5 = mainActivity.partActions;
                    if (view5 != null) {
                        view5.setVisibility(0);
                        // The part is highlighted only after the popup is laid out and shown.
                        Native.INSTANCE.setHighlight(part);
                        TouchSurfaceView touchSurfaceView3 = mainActivity.view3d;
                        if (touchSurfaceView3 != null) {
                            touchSurfaceView3.requestRender();
                            return;
                        }
                        a1.d_2.c("view3d");
                        throw null;
                    }
                    a1.d_2.c("partActions");
                    throw null;
                }
                a1.d_2.c("partActions");
                throw null;
            }
        }
    }
}
