/*
 * Drives MainActivity under Robolectric with native graphics: it opens one DXF drawing and checks
 * the camera, the rendered pixels, the layer list and the measuring tools. Each test opens the
 * shared DXF and waits for its first frame. It then sends synthetic touches and clicks and reads
 * back the native camera (scale, centre x, centre y), the cached frame bitmap and the tool status
 * text. screen maps world points to view pixels through the current camera, so taps land on chosen
 * features. awaitFrame keeps drawing the window until the cached frame matches the camera and the
 * layer version.
 */
package com.lantavan.xyhonecad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.drawing.DrawingView;
import app.drawing.FrameEntry;
import app.drawing.ShapeSegment;
import app.drawing.SystemFontLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: a 2D drawing's pan, zoom and fit, its layers, and measuring it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingJobsTest {
    /**
     * Layer EDGES (red): a 30-40-50 triangle, a line 10 above its base and a polyline of 5000 points
     * along y = -5 from x = 55 to 65; layer HOLES (green): a circle Φ20 and a text.
     */
    static final String DXF = dxf("0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n0\nLAYER\n2\nEDGES\n62\n1\n70\n0\n"
            + "0\nLAYER\n2\nHOLES\n62\n3\n70\n0\n0\nENDTAB\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n"
            + line(0, 0, 40, 0) + line(40, 0, 40, 30) + line(40, 30, 0, 0) + line(0, 10, -30, 10) + polyline()
            + "0\nCIRCLE\n8\nHOLES\n10\n80\n20\n15\n40\n10\n0\nTEXT\n8\nHOLES\n10\n0\n20\n-15\n40\n5\n1\nPLATE 2D\n");

    static String polyline() {
        // 5000 vertices 0.002 apart span x from 55 to 64.998 at y = -5, packing that area densely
        // for the picking tests.
        StringBuilder s = new StringBuilder("0\nLWPOLYLINE\n8\nEDGES\n90\n5000\n70\n0\n");
        for (int i = 0; i < 5000; i++) {
            s.append("10\n").append(55 + i * 0.002).append("\n20\n-5\n");
        }
        return s.toString();
    }

    static String dxf(String body) {
        return body + "0\nENDSEC\n0\nEOF\n";
    }

    static String line(double x1, double y1, double x2, double y2) {
        // Codes 10/20 give the start point and 11/21 the end point; code 8 puts the line on layer
        // EDGES.
        return "0\nLINE\n8\nEDGES\n10\n" + x1 + "\n20\n" + y1 + "\n11\n" + x2 + "\n21\n" + y2 + "\n";
    }

    @Test
    public void firstFrameShowsTheLayersAndTextAndGesturesRasterNewFrames() throws Exception {
        MainActivity a = open("plate.dxf", DXF);
        DrawingView v = a.view2d;
        assertTrue(a.hasModel);
        // The drawing spans x -30..90 (120) and y -15..30 (45); fit leaves a 5% margin.
        double scale = 0.9 * Math.min(v.getWidth() / 120.0, v.getHeight() / 45.0);
        // Fit centres the camera on the middle of the extents, (30, 7.5).
        double[] fit = {scale, 30, 7.5};
        assertArrayEquals(fit, camera(), 1e-9);
        Bitmap frame = v.cachedFrame.bitmap;
        assertTrue(count(frame, RED) > 0);
        // The text PLATE 2D (green) is set in the face that SystemFontLoader found, on its baseline y = -15.
        ShapeSegment text = (ShapeSegment) v.getDrawing().entities.get(6);
        assertSame(SystemFontLoader.INSTANCE.findFont(a, "xy-system-0").typeface, text.paint.getTypeface());
        // Screen y is height/2 + (centerY - y) * scale, so the baseline y = -15 lies (7.5 + 15) *
        // scale below the centre. The strip checked is the 5 text units above it, on the left half
        // of the view.
        int baseline = (int) (v.getHeight() / 2.0 + (7.5 + 15) * scale);
        assertTrue(count(Bitmap.createBitmap(frame, 0, baseline - (int) (5 * scale), v.getWidth() / 2, (int) (5 * scale)), GREEN) > 20);

        long t = SystemClock.uptimeMillis();
        AppHarness.touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 150);
        AppHarness.touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 130, 150);
        AppHarness.touch(v, t, t + 40, MotionEvent.ACTION_MOVE, 160, 150);
        AppHarness.touch(v, t, t + 60, MotionEvent.ACTION_UP, 160, 150);
        // A 60 px drag to the right moves the centre 60 / scale world units left; the scale and y
        // stay the same.
        assertArrayEquals(new double[]{scale, 30 - 60 / scale, 7.5}, camera(), 1e-9);
        awaitFrame(a);

        t += 1000;
        AppHarness.touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 150);
        // The second finger goes down at 140, so the fingers start 40 px apart; they then move to
        // 80 px apart, and their middle stays at x = 120.
        AppHarness.touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 140, 150);
        AppHarness.touch(v, t, t + 30, MotionEvent.ACTION_MOVE, 80, 150, 160, 150);
        AppHarness.touch(v, t, t + 50, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 150, 160, 150);
        AppHarness.touch(v, t, t + 60, MotionEvent.ACTION_UP, 80, 150);
        // Twice the finger distance doubles the scale; the world point under the fingers' middle (120, 150) stays.
        double dx = 120 - v.getWidth() / 2.0;
        double dy = 150 - v.getHeight() / 2.0;
        assertArrayEquals(new double[]{2 * scale, 30 - 60 / scale + dx / scale - dx / (2 * scale), 7.5 - dy / scale + dy / (2 * scale)},
                camera(), 1e-9);
        awaitFrame(a);

        t += 1000;
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart on one spot form a double tap, which restores the fit camera.
            AppHarness.touch(v, t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 150, 150);
            AppHarness.touch(v, t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 150, 150);
        }
        assertArrayEquals(fit, camera(), 1e-9);
        awaitFrame(a);
    }

    @Test
    public void hiddenLayerIsNotDrawnNorPickedAndShowAllBringsItBack() throws Exception {
        MainActivity a = open("plate.dxf", DXF);
        DrawingView v = a.view2d;
        // Tab 1 shows the layer list.
        a.tabButtons.get(1).performClick();
        ListAdapter rows = a.treeList.getAdapter();
        assertEquals(Arrays.asList("EDGES", "HOLES", "0"), Arrays.asList(rows.getItem(0), rows.getItem(1), rows.getItem(2)));
        assertTrue(a.treeList.isItemChecked(1));
        assertTrue(count(v.cachedFrame.bitmap, GREEN) > 0);
        // Unchecking row 1 hides HOLES, so the circle and text lose all green pixels while the red
        // EDGES still draw.
        a.treeList.performItemClick(null, 1, 1);
        awaitFrame(a);
        assertEquals(0, count(v.cachedFrame.bitmap, GREEN));
        assertTrue(count(v.cachedFrame.bitmap, RED) > 0);
        measure(a, 3);
        // (90, 15) lies on the hidden circle centred at (80, 15) with radius 10; the miss shows
        // that hidden layers are not picked.
        tap(a, 90, 15);
        assertEquals("附近没有圆或圆弧", status(a));

        a.tabButtons.get(1).performClick();
        ((ViewGroup) ((ViewGroup) a.treeTabs.getParent()).getChildAt(1)).getChildAt(0).performClick();
        assertTrue(a.treeList.isItemChecked(1));
        awaitFrame(a);
        assertTrue(count(v.cachedFrame.bitmap, GREEN) > 0);
    }

    @Test
    public void measuresDistanceLineDistanceAngleAndDiameterThenClears() throws Exception {
        MainActivity a = open("plate.dxf", DXF);
        // Tab 3 opens measuring, which starts in point-distance mode.
        a.tabButtons.get(3).performClick();
        assertEquals("点距：请点选第 1 个点", status(a));
        // A tap near (0, 0) snaps to the triangle's corner, so the distance to (40, 30) is the 50
        // mm hypotenuse.
        tap(a, 0.3, 0.2);
        assertEquals("点距：请点选第 2 个点", status(a));
        tap(a, 40, 30);
        assertEquals("距离 50 mm", status(a));
        measure(a, 4);
        assertEquals("线距：请点选第 1 条直线", status(a));
        // (20, 0.5) picks the base y = 0 and (-15, 10) picks the line y = 10, which are 10 mm
        // apart.
        tap(a, 20, 0.5);
        tap(a, -15, 10);
        assertEquals("线距 10 mm", status(a));
        measure(a, 2);
        // The base and the vertical side x = 40 meet at 90°.
        tap(a, 20, 0);
        tap(a, 40, 15);
        assertEquals("角度 90°", status(a));
        measure(a, 3);
        assertEquals("直径：请点选一个圆或圆弧", status(a));
        // (89.5, 15) lies 0.5 inside the Φ20 circle centred at (80, 15).
        tap(a, 89.5, 15);
        assertEquals("直径 20 mm", status(a));
        ((ViewGroup) a.toolRow2).getChildAt(0).performClick();
        assertEquals("直径：请点选一个圆或圆弧", status(a));
        assertNull(a.view2d.measureValues);
        a.tabButtons.get(3).performClick();
        // Clicking the active tab again hides the tool row.
        assertEquals(View.GONE, a.toolRow.getVisibility());
    }

    @Test
    public void measuringMistakesShowTheirMessages() throws Exception {
        MainActivity a = open("plate.dxf", DXF);
        a.tabButtons.get(3).performClick();
        // Nothing lies near (60, 25), so the point is taken where tapped and the status adds the
        // snap-miss notice.
        tap(a, 60, 25);
        assertEquals("点距：请点选第 2 个点未吸附到图元，按点击位置取点", status(a));
        // The same spot again would give a zero distance, which is refused.
        tap(a, 60, 25);
        assertEquals("两个点重合，请另选一点", status(a));
        // (60, -5) is on the 5000-point polyline, which puts too many candidates under the tap at
        // this scale.
        tap(a, 60, -5);
        assertEquals("这里图元太密，请放大后再点", status(a));
        measure(a, 4);
        tap(a, 60, 25);
        assertEquals("附近没有直线", status(a));
        // (20, 0) and (25, 0) both hit the base, so the same entity would be chosen twice.
        tap(a, 20, 0);
        tap(a, 25, 0);
        assertEquals("不能两次选同一个图元", status(a));
    }

    @Test
    public void staleTapsAreDropped() throws Exception {
        MainActivity a = open("plate.dxf", DXF);
        a.tabButtons.get(3).performClick();
        float[] p = screen(a, 0, 0);
        long t = SystemClock.uptimeMillis();
        AppHarness.touch(a.view2d, t, t, MotionEvent.ACTION_DOWN, p);
        AppHarness.touch(a.view2d, t, t + 50, MotionEvent.ACTION_UP, p);
        ((ViewGroup) a.toolRow2).getChildAt(0).performClick();
        // The tap is cleared before its 350 ms delay resolves it; the late resolution must add no
        // point, so the first prompt remains.
        AppHarness.settle(500);
        assertEquals("点距：请点选第 1 个点", status(a));
        // A quick second tap on the same place cancels the pending one.
        t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            AppHarness.touch(a.view2d, t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, p);
            AppHarness.touch(a.view2d, t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, p);
        }
        AppHarness.settle(500);
        assertTrue(a.view2d.freePoints.isEmpty());
    }

    @Test
    public void rasterFailureShowsItsReasonAndMeasuringAsksForADrawing() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        // Floats cannot hold this line's coordinates, so its path cannot be drawn.
        AppHarness.open(a, AppHarness.file("huge.dxf", dxf("0\nSECTION\n2\nENTITIES\n" + line(0, 0, 1e39, 0))));
        // Each poll draws the window, which drives the view's rastering and lets its failure raise
        // the toast.
        AppHarness.await("frame error", () -> {
            draw(a);
            return ShadowToast.getLatestToast() != null;
        });
        assertEquals("图纸 huge.dxf 绘制失败：图纸画面绘制失败，请重新打开", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.loadingPanel.getVisibility());
        // The failed drawing is not kept as a model, so measuring then asks for a drawing first.
        assertFalse(a.hasModel);
        a.tabButtons.get(3).performClick();
        assertEquals("请先打开一张图纸", ShadowToast.getTextOfLatestToast());
    }

    static MainActivity open(String name, String dxf) throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file(name, dxf));
        AppHarness.await("drawing", () -> a.view2d.getDrawing() != null);
        // The loading panel stays up until the first frame has been rastered, and is gone after
        // it.
        assertEquals(View.VISIBLE, a.loadingPanel.getVisibility());
        awaitFrame(a);
        assertEquals(View.GONE, a.loadingPanel.getVisibility());
        return a;
    }

    /** Draws the window until the view shows a frame rastered for the current camera and layers. */
    static void awaitFrame(MainActivity a) {
        DrawingView v = a.view2d;
        AppHarness.await("frame", () -> {
            draw(a);
            FrameEntry f = v.cachedFrame;
            double[] c = camera();
            // The values must be exactly equal, so the frame must have been rastered for this very
            // camera and for the current layer version.
            return f != null && f.key.scale == c[0] && f.key.centerX == c[1] && f.key.centerY == c[2]
                    && f.key.visibility == v.layerVersion;
        });
        // One more draw so the view shows the frame that matched.
        draw(a);
    }

    static Bitmap draw(MainActivity a) {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static double[] camera() {
        return Native.INSTANCE.drawingCamera();
    }

    /**
     * Channel selectors for count, not colour values.
     */
    static final int RED = 0;
    static final int GREEN = 1;

    /** Pixels whose red (or green) channel stands out: the layers' colours, not the dark background. */
    static int count(Bitmap b, int channel) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : pixels) {
            int main = channel == RED ? Color.red(p) : Color.green(p);
            int other = channel == RED ? Color.green(p) : Color.red(p);
            // The thresholds keep only clearly red or clearly green pixels; grey, or yellow with
            // both channels high, fails.
            n += main > 100 && other < 80 ? 1 : 0;
        }
        return n;
    }

    static float[] screen(MainActivity a, double x, double y) {
        double[] c = camera();
        // The inverse of the camera transform: world y points up while screen y grows down, and
        // both axes are measured from the view centre.
        return new float[]{(float) (a.view2d.getWidth() / 2.0 + (x - c[1]) * c[0]), (float) (a.view2d.getHeight() / 2.0 + (c[2] - y) * c[0])};
    }

    /** A short still tap on the drawing at a world point, then the 350 ms that resolve it. */
    static void tap(MainActivity a, double x, double y) {
        long t = SystemClock.uptimeMillis();
        AppHarness.touch(a.view2d, t, t, MotionEvent.ACTION_DOWN, screen(a, x, y));
        AppHarness.touch(a.view2d, t, t + 50, MotionEvent.ACTION_UP, screen(a, x, y));
        // 400 ms covers the 350 ms wait in which a second tap could still turn this into a double
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void measure(MainActivity a, int mode) {
        // Clicking tab 3 while it is active would hide the tools, so the tab is clicked only when
        // another one is active.
        if (a.activeTab != 3) {
            a.tabButtons.get(3).performClick();
        }
        // The modes used here are 2 angle, 3 diameter and 4 line distance.
        a.modeButtons.get(mode).performClick();
    }

    static String status(MainActivity a) {
        return a.toolStatus.getText().toString();
    }
}
