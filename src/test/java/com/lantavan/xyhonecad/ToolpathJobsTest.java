/*
 * Drives the toolpath player through the same calls a user's touches make. opened loads a model
 * file and waits for its cut items. pick opens the operations list from the 刀路 tab and clicks a
 * row. drag and wheel feed the seek bar listener and the ruler view with touch input. Each test
 * then checks the activity's fields (selection, position, length, speed, stock state) and the
 * status text. Time advances only through AppHarness.await and settle or explicit looper idling,
 * so playback moves only as far as the clock is moved.
 */
package com.lantavan.xyhonecad;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.drawing.CutItem;
import app.drawing.DeferredTask;
import app.drawing.StockProgress;
import app.drawing.StockRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Toolpath jobs on a model file that carries two operations. 粗加工 (T1): rapid 5 mm, then 5 + 30 + 40 mm at
 * F600, so 80 mm long, 7.5 s of cutting. 精加工 (T2): rapid 5 + 50 mm, then 5 + 60 mm at F1200, so 120 mm, 3.25 s.
 * They stand under the heading 正面; the last operation, 空, has no move.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolpathJobsTest {
    /**
     * An ASCII STL solid of one triangle, followed by G-code split by (SETUP) and (OPERATION)
     * markers. In the list dialog this gives four rows: row 0 is the 正面 heading, rows 1 and 2 are
     * the two operations with moves, and row 3 is 空.
     */
    static final String FILE = "solid block\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 10 0 0\nvertex 0 10 0\n"
            + "endloop\nendfacet\nendsolid block\n(SETUP 正面)\n"
            + "(OPERATION 粗加工)\nT1\nG0 X0 Y0 Z5\nG1 Z0 F600\nG1 X30\nG1 Y40\n"
            + "(OPERATION 精加工)\nT2\nG0 Z5\nG0 X0 Y0\nG1 Z0 F1200\nG1 X60\n(OPERATION 空)\n";

    /** Frames come as the clock moves, not all at once whenever the looper idles. */
    @Before
    public void framesFollowTheClock() {
        // The timing asserts below depend on this. For example, playback runs into the next
        // operation only after about 4 s of advanced clock, and a paused position stays still
        // through 300 ms of settling.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Returns only once hasModel is true and cutItems is non-empty, so a test can open the
     * operations list at once.
     */
    static MainActivity opened(String content) throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file("part.stp", content));
        AppHarness.await("toolpath loaded", () -> a.hasModel && !a.cutItems.isEmpty());
        return a;
    }

    /** The user taps the 刀路 tab and picks a row of the operations list. */
    static AlertDialog pick(MainActivity a, int row) {
        // Button 5 of the tab bar is the 刀路 tab. Each press opens a new list dialog, so the latest
        // dialog is the one just shown.
        a.tabButtons.get(5).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem counts rows from 0 and includes the heading row, so row 1 is the first
        // operation, not the second.
        shadowOf(list).clickOnItem(row);
        return list;
    }

    /**
     * Gathers the subtree root-first and returns the match numbered skip, counting from 0. A view
     * matches when it has the given type and its text equals the given text; a null text accepts
     * any text. skip-- runs only after the other checks pass, so views that don't match don't use
     * up the count. For example, find(row, TextView.class, null, 1) gives the second TextView of a
     * row, the tool label T1. When there are too few matches, an AssertionError names the type and
     * text.
     */
    static <T extends View> T find(View root, Class<T> type, String text, int skip) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (type.isInstance(v) && (text == null || (v instanceof TextView && text.contentEquals(((TextView) v).getText()))) && skip-- == 0) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static String status(MainActivity a) {
        return a.toolStatus.getText().toString();
    }

    /** A user drag on the seek bar to the given 0–1000 progress. */
    static void drag(MainActivity a, int progress) {
        // The listener is called in the order a finger would cause: start tracking, the new
        // progress with fromUser true, then stop tracking. The bar's own progress is set as well,
        // so a read of the bar agrees with the listener. 500 is half of the 0–1000 range.
        SeekBar.OnSeekBarChangeListener l = shadowOf(a.toolpathBar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(a.toolpathBar);
        a.toolpathBar.setProgress(progress);
        l.onProgressChanged(a.toolpathBar, progress, true);
        l.onStopTrackingTouch(a.toolpathBar);
    }

    /** A finger moves dx pixels across the ruler wheel in the given time. */
    static void wheel(MainActivity a, float dx, long millis) {
        // Child 1 of the toolpath row is taken as the ruler wheel.
        View ruler = ((ViewGroup) a.toolpathRow).getChildAt(1);
        // Idling 20 ms moves uptimeMillis on, so each gesture starts later than the last one ended
        // and their times never overlap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        // The move and the up carry the same time, t + millis, so the finger's speed is dx over
        // millis. 10 px in 1000 ms is a slow turn; 3000 px in 1 ms is a fast flick.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
    }

    @Test
    public void operationsListShowsBothOperationsAndPicksOne() throws Exception {
        MainActivity a = opened(FILE);
        // Row 0 is the 正面 heading, so picking it selects no operation (-1). The title counts three
        // operations, while the list has four rows.
        AlertDialog list = pick(a, 0);
        assertEquals("刀轨工序（3 条）", shadowOf(list).getTitle().toString());
        assertEquals(-1, a.selectedToolpath);
        // Row 3 is 空, which has no moves, so picking it only shows the toast.
        pick(a, 3);
        assertEquals("这条工序没有刀轨", ShadowToast.getTextOfLatestToast());
        pick(a, 2);
        // The adapter is read from the first dialog, which still holds the same four rows: the
        // heading and the three operations.
        ListAdapter rows = list.getListView().getAdapter();
        assertEquals(4, rows.getCount());
        assertEquals("▸ 正面", find(rows.getView(0, null, null), TextView.class, null, 0).getText().toString());
        View first = rows.getView(1, null, null);
        assertEquals("1. 粗加工", find(first, TextView.class, null, 0).getText().toString());
        assertEquals("T1", find(first, TextView.class, null, 1).getText().toString());
        assertEquals("2. 精加工", find(rows.getView(2, null, null), TextView.class, null, 0).getText().toString());
        // 精加工 is 5 + 50 + 5 + 60 mm; time = 55 mm rapid at the default 5000 mm/min + 3.25 s = 3.9 s.
        assertEquals(120f, a.toolpathLength, 1e-3f);
        assertEquals(View.VISIBLE, a.toolpathRow.getVisibility());
        // Right after a pick, the status shows position 0.0 of the 120.0 mm length and the play
        // speed of 20 mm/s.
        assertTrue(status(a), status(a).contains("精加工  0.0 / 120.0 mm  20 mm/s  预计 3.9 s"));
    }

    @Test
    public void playRunsOnIntoTheNextOperationAndPauses() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        Button play = find(a.toolpathRow, Button.class, "播放", 0);
        // The same button switches its label between 播放 and 暂停 as playback starts and stops.
        play.performClick();
        assertEquals("暂停", play.getText().toString());
        // 80 mm at 20 mm/s: after about 4 s the tool runs on into 精加工.
        AppHarness.await("next operation", () -> a.selectedToolpath == 2);
        assertTrue(a.toolpathPlaying);
        assertEquals(120f, a.toolpathLength, 1e-3f);
        play.performClick();
        assertEquals("播放", play.getText().toString());
        // Once paused, the position must not change at all (delta 0) across another 300 ms of
        // clock.
        float at = a.toolpathPos;
        AppHarness.settle(300);
        assertEquals(at, a.toolpathPos, 0f);

        // An operation cut without a tool does not run on into the next: playback stops with the code's message.
        MainActivity b = opened("solid s\nendsolid s\n(OPERATION A)\nG0 X0 Y0 Z5\nG1 Z0 F600\n(OPERATION B)\nT1\nG1 X10\n");
        pick(b, 0);
        // Playback is started through the method, not the button.
        b.playToolpath();
        AppHarness.await("pause", () -> !b.toolpathPlaying);
        // There is no (SETUP) line here. Row 0 selects operation 0, and it stays selected when
        // playback pauses.
        assertEquals(0, b.selectedToolpath);
        assertEquals("后续工序缺少刀轨或刀具关联，连续播放已暂停", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndRulerWheel() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        a.playToolpath();
        drag(a, 500);
        // Half of 80 mm is 40 mm: after 5 mm up, 5 mm down and 30 mm along X the tool is at X30.
        assertTrue("a drag resumes playback", a.toolpathPlaying);
        a.pausePlayback();
        // The same drag while paused only moves the tool; it does not start playback.
        drag(a, 500);
        assertEquals(40f, a.toolpathPos, 1e-3f);
        assertTrue(status(a), status(a).contains("40.0 / 80.0 mm") && status(a).contains("X30.000 Y0.000 Z0.000"));
        // Paused, a slow 10 px turn moves the tool 0.1 mm a pixel.
        wheel(a, 10, 1000);
        // 10 px at 0.1 mm a pixel is 1 mm, so the position goes from 40 to 41 mm.
        assertEquals(41f, a.toolpathPos, 1e-3f);
        // Playing, it scales the speed by 1.02 a pixel, within 0.5–20000 mm/s.
        a.playToolpath();
        wheel(a, 10, 1000);
        // 20 mm/s × 1.02^10 ≈ 20 × 1.219 ≈ 24.38 mm/s.
        assertEquals(20 * Math.pow(1.02, 10), a.playSpeed, 1e-3);
        // Starting near 24.4 mm/s, a factor of 1.02^3000 lands far above the top bound, so the
        // speed is held at 20000. The -3000 px turn then drives it down to the 0.5 floor.
        wheel(a, 3000, 1);
        assertEquals(20000f, a.playSpeed, 0f);
        wheel(a, -3000, 1);
        assertEquals(0.5f, a.playSpeed, 0f);
        // Stops playback so no frame keeps running after the test.
        a.pausePlayback();
    }

    @Test
    public void pathLinesAndProgramLineToggle() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        // The operation is picked but not played, so the drag only moves the tool to 40 mm.
        drag(a, 500);
        Button path = find(a.toolpathRow, Button.class, "路径", 0);
        // Each press flips toolpathVisible. The content description changes with it, so the two
        // asserts check both states.
        path.performClick();
        assertFalse(a.toolpathVisible);
        assertEquals("显示刀路路径", path.getContentDescription());
        path.performClick();
        assertTrue(a.toolpathVisible);
        assertEquals("隐藏刀路路径", path.getContentDescription());
        // The toggle re-seeks: at 40 mm the tool runs the file's line "G1 X30".
        find(a.toolpathRow, Button.class, "程序段", 0).performClick();
        assertEquals("G1 X30", a.seekText);
        assertTrue(status(a).contains("G1 X30"));
    }

    @Test
    public void stockSimulationFollowsTheToolAndAFailureTurnsItOff() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        drag(a, 500);
        // Turning stock on also switches the player to continuous mode.
        a.toolpathStockButton.performClick();
        assertTrue(a.stockMode && a.toolpathContinuous);
        // stockStatus ends with a percentage only once a stock record has arrived, so the wait
        // holds until then.
        AppHarness.await("stock record", () -> a.stockStatus.endsWith("%"));
        // The stock has been cut up to the tool: 40 of 80 mm.
        assertEquals(40f, a.stockDistance, 1e-3f);
        // 40 of 80 mm is 50%.
        assertTrue(a.stockStatus, a.stockStatus.startsWith("连续去料") && a.stockStatus.endsWith("50%"));
        assertTrue(status(a).contains(a.stockStatus));

        CutItem item = a.cutItems.get(1);
        // Every field of this request is read from the activity's current state (position, margin,
        // epoch, revision, serial), so the result is accepted as current and not dropped as stale.
        StockRequest now = new StockRequest(item.showIndex, a.toolpathPos, a.stockMargin, Native.INSTANCE.toolpathStockEpoch(),
                a.stockRevision.get(), true, a.toolpathSerial.get(), true);
        // The task is run directly on the test thread, with no progress and an error text, just as
        // a failed stock result would arrive. It turns stock mode off and shows the text with the
        // note seen in the toast.
        new DeferredTask(a, now, null, "毛坯模拟失败：内存不足", 1).run();
        assertFalse(a.stockMode);
        assertEquals("毛坯模拟失败：内存不足；毛坯已关闭，仍可播放刀路", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staleStockRecordsAreDropped() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        // 250 of 1000 is a quarter of 80 mm, so the position is 20 mm.
        drag(a, 250);
        a.toolpathStockButton.performClick();
        AppHarness.await("stock record", () -> a.stockStatus.endsWith("%"));
        assertEquals(20f, a.stockDistance, 1e-3f);
        CutItem item = a.cutItems.get(1);
        long epoch = Native.INSTANCE.toolpathStockEpoch();
        // A finished result at 80 mm. It would move the stock to the end of the path if any of the
        // requests below were taken as current.
        StockProgress done = new StockProgress("连续去料", item.showIndex, 80f, true);
        // Each request differs from the live one in exactly one field: a serial one lower, a
        // revision one lower, an epoch one lower, or the next show index.
        StockRequest[] stale = {
                new StockRequest(item.showIndex, 80f, 0, epoch, a.stockRevision.get(), true, a.toolpathSerial.get() - 1, true),
                new StockRequest(item.showIndex, 80f, 0, epoch, a.stockRevision.get() - 1, true, a.toolpathSerial.get(), true),
                new StockRequest(item.showIndex, 80f, 0, epoch - 1, a.stockRevision.get(), true, a.toolpathSerial.get(), true),
                new StockRequest(item.showIndex + 1, 80f, 0, epoch, a.stockRevision.get(), true, a.toolpathSerial.get(), true)};
        for (StockRequest request : stale) {
            // Neither the success nor the failure of any stale request may touch the stock. The
            // distance stays at 20 mm and stock mode stays on.
            new DeferredTask(a, request, done, "连续去料", 1).run();
            new DeferredTask(a, request, null, "失败", 1).run();
            assertEquals(request.toString(), 20f, a.stockDistance, 1e-3f);
            assertTrue(a.stockMode);
        }
    }

    @Test
    public void rapidFeedAndMarginDialog() throws Exception {
        MainActivity a = opened(FILE);
        pick(a, 1);
        // The 设置 button opens a form whose first EditText is the rapid speed and whose second is
        // the stock margin.
        find(a.toolpathRow, Button.class, "设置", 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(dialog).getView();
        EditText rapid = find(form, EditText.class, null, 0);
        EditText margin = find(form, EditText.class, null, 1);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // 0.05 is below the lower bound of 0.1 mm/min, so OK is refused with the range toast.
        rapid.setText("0.05");
        ok.performClick();
        assertEquals("请输入 0.1～1000000 mm/min 的速度", ShadowToast.getTextOfLatestToast());
        rapid.setText("100");
        // 1000.5 is above the 1000 mm margin bound. The dialog stays open, so the user can correct
        // the value.
        margin.setText("1000.5");
        ok.performClick();
        assertEquals("毛坯余量请输入 0～1000 mm", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        margin.setText("2.5");
        // Only when both values are in range does OK close the dialog.
        ok.performClick();
        assertFalse(dialog.isShowing());
        // 粗加工 at 100 mm/min: 5 mm rapid take 3 s, plus 7.5 s cutting.
        assertTrue(status(a), status(a).contains("预计 10.5 s"));
        // Both values are stored as floats in the toolpath preferences under rapid and margin.
        SharedPreferences prefs = a.getSharedPreferences("toolpath", 0);
        assertEquals(100f, prefs.getFloat("rapid", 0), 0f);
        assertEquals(2.5f, prefs.getFloat("margin", 0), 0f);
        // A newly started activity reads the stored values back, so rapidSpeed and stockMargin
        // start at 100 and 2.5.
        MainActivity again = AppHarness.startBehindOverlay();
        assertEquals(100.0, again.rapidSpeed, 0);
        assertEquals(2.5, again.stockMargin, 0);
    }
}
