/*
 * Robolectric tests with native graphics that build an ASCII STL text in code, open it through
 * AppHarness behind the licence overlay, and drive the 3D jobs: touch navigation, explode,
 * section, model tree, long-press popup, recolouring, layers, measuring and weight. open waits
 * until loading ends. openHeld only pumps the main looper until hasModel, so the background
 * preload of hidden bodies is still pending and a test can watch the mesh change under it. Helpers
 * find views by text or type, read the tree rows and map part names to native part indices, whose
 * order follows the solids in the file. The final group checks the rules behind the jobs: density
 * limits, stale selections, tree and explode rebuilds on a new mesh generation, and a single part.
 */
package com.lantavan.xyhonecad;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.drawing.BodyState;
import app.drawing.LayerState;
import app.drawing.TreeUpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D jobs on a model opened through the app: an ASCII STL (.stp) with two "bolt" cubes, a "plate" cube between them
 * (all 10 mm) and a 10 × 10 × 2 mm "washer" on NX layer 3 lying on the plate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelJobsTest {
    /**
     * Bolts at x 0–10 and 50–60 and the plate at 25–35, all z 0–10; the washer lies on the plate
     * at z 10–12. So the whole model measures 60 × 10 × 12 mm, and the two solids named "bolt" are
     * grouped as one tree row.
     */
    static final String MODEL = solid("bolt", box(0, 0, 10)) + solid("plate", box(25, 0, 10)) + solid("bolt", box(50, 0, 10))
            + solid("washer layer=3", box(25, 10, 2));

    /** A box over x from x to x+10, y 0..10, z from z, as 12 outward triangles. */
    static String box(double x, double z, double dz) {
        StringBuilder out = new StringBuilder();
        // Corner index k encodes a vertex in its bits: bit 0 adds 10 to x, bit 1 gives y = 10, bit
        // 2 adds dz to z. For example, k = 7 at box(25, 10, 2) is (35, 10, 12); each quad is split
        // into triangles (q0, q1, q2) and (q0, q2, q3).
        int[][] quads = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] q : quads) {
            for (int[] t : new int[][]{{q[0], q[1], q[2]}, {q[0], q[2], q[3]}}) {
                out.append("facet normal 0 0 0\nouter loop\n");
                for (int k : t) {
                    // Locale.ROOT keeps a dot as the decimal separator whatever the JVM's locale.
                    out.append(String.format(Locale.ROOT, "vertex %s %s %s\n", x + (k & 1) * 10, (k & 2) * 5, z + (k >> 2) * dz));
                }
                out.append("endloop\nendfacet\n");
            }
        }
        return out.toString();
    }

    static String solid(String name, String facets) {
        return "solid " + name + "\n" + facets + "endsolid\n";
    }

    static MainActivity open(String model) throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file("pump.stp", model));
        // hasModel alone is not enough: the loading panel must also be gone before the jobs can be
        // used.
        AppHarness.await("the model", () -> a.hasModel && a.loadingPanel.getVisibility() == View.GONE);
        return a;
    }

    /** Opens the model but runs the UI thread only until it shows, so the background hidden-body preload still waits. */
    static MainActivity openHeld(String model) throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file("pump.stp", model));
        // A 10-second deadline; runOneTask runs one queued UI task at a time, and the sleep gives
        // the loader threads time to post, until the model shows.
        long end = System.currentTimeMillis() + 10_000;
        while (!a.hasModel && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        assertTrue(a.hasModel);
        return a;
    }

    /** The system sets up the 3D surface at the view's size; answers the view centre. */
    static float[] surface(MainActivity a) {
        // The view's own width and height are passed by hand, so all later touch coordinates refer
        // to that size.
        a.view3d.surfaceChanged(a.view3d.getHolder(), 1, a.view3d.getWidth(), a.view3d.getHeight());
        return new float[]{a.view3d.getWidth() / 2f, a.view3d.getHeight() / 2f};
    }

    static void touch(MainActivity a, int action, float... xy) {
        // The down time and the event time are the same instant.
        long t = android.os.SystemClock.uptimeMillis();
        AppHarness.touch(a.view3d, t, t, action, xy);
    }

    static void tap(MainActivity a, float x, float y) {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
    }

    /** Holds a finger still for longer than a long press, then lifts it; answers the name of the part in the popup. */
    static String longPress(MainActivity a, float[] at) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, at[0], at[1]);
        Thread.sleep(600);
        touch(a, MotionEvent.ACTION_UP, at[0], at[1]);
        // null means the press hit nothing; otherwise the native name of the selected part is
        // returned.
        return a.partActions.getVisibility() == View.VISIBLE ? Native.INSTANCE.partName(a.selectedPartIndex) : null;
    }

    static TextView find(View root, String text) {
        // Depth-first search; the first match in child order wins, and null means no view shows
        // exactly this text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Same depth-first walk, matching by class, so subclasses of type also match.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tree rows as shown: "label" or "label (hidden)" when the checkbox is clear. */
    static List<String> rows(MainActivity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.treeList.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) a.treeList.getChildAt(i);
            // Relies on the row layout: child 0 is the checkbox and child 2 is the label.
            rows.add(((TextView) row.getChildAt(2)).getText() + (((CheckBox) row.getChildAt(0)).isChecked() ? "" : " (hidden)"));
        }
        return rows;
    }

    static int part(String name) {
        // Returns the first part with the name (for "bolt", part 0), or -1 while that body is not
        // loaded.
        for (int i = 0; i < Native.INSTANCE.partCount(); i++) {
            if (name.equals(Native.INSTANCE.partName(i))) {
                return i;
            }
        }
        return -1;
    }

    static boolean visible(String name) {
        return Native.INSTANCE.isPartVisible(part(name));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void touchesNavigateTheViewAndResetBringsItBack() throws Exception {
        MainActivity a = open(MODEL);
        float[] c = surface(a);
        // The view centre falls on the plate, which sits in the middle of the 0–60 mm span.
        assertEquals("plate", longPress(a, c));
        // Two fingers drag the model by 60% of the view's width: the centre then shows empty space.
        float x = c[0];
        float y = c[1];
        // x is half the view's width, so d = 1.2 × x moves both fingers by 60% of the width.
        float d = 1.2f * x;
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        // Pointer index 1 is packed into the action bits, so the second finger goes down at 40 px
        // to the right of the first.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 40, y);
        touch(a, MotionEvent.ACTION_MOVE, x + d, y, x + d + 40, y);
        touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + d, y, x + d + 40, y);
        touch(a, MotionEvent.ACTION_UP, x + d, y);
        assertNull(longPress(a, c));
        assertEquals("plate", longPress(a, new float[]{x + d, y}));
        // Tab 2 shows the explode row, whose reset also brings the view back; after the surface is
        // recreated, the centre shows the plate again.
        a.tabButtons.get(2).performClick();
        find(a.explodeRow, "复位").performClick();
        // The surface goes away (app in the background) and comes back.
        a.view3d.surfaceDestroyed(a.view3d.getHolder());
        surface(a);
        assertEquals("plate", longPress(a, c));
    }

    @Test
    public void explodeSpreadsThePartsByModeAndShowsTheFullView() throws Exception {
        MainActivity a = open(MODEL);
        // The background assembly preparation makes the slider usable.
        AppHarness.await("explode prepared", () -> a.explodeBar.isEnabled());
        a.tabButtons.get(2).performClick();
        assertEquals(View.VISIBLE, a.explodeRow.getVisibility());
        a.explodeBar.setProgress(100);
        // At full explode the parts spread along X past the 60 mm width of the assembled model.
        assertTrue(boxX(a) > 60);
        // boxX switched to tab 3, so tab 2 is opened again before the mode button is pressed
        // twice, reaching the Y mode.
        a.tabButtons.get(2).performClick();
        a.explodeModeButton.performClick();
        a.explodeModeButton.performClick();
        assertEquals("Y 向", a.explodeModeButton.getText().toString());
        // All parts stand side by side along X, so spreading along Y leaves the width at 60 mm.
        assertEquals(60, boxX(a), 1e-6);
        a.tabButtons.get(2).performClick();
        find(a.explodeRow, "复位").performClick();
        assertEquals(0, a.explodeBar.getProgress());
        // Explode-all still works after all parts are hidden: it sets the slider to 100 and shows
        // every part again.
        find(a.treePanel, "全部隐藏").performClick();
        find(a.explodeRow, "全部炸开").performClick();
        assertEquals(100, a.explodeBar.getProgress());
        assertTrue(visible("bolt") && visible("plate") && visible("washer"));
    }

    /** The measured bounding box width along X, in mm. */
    static double boxX(MainActivity a) {
        // Opens the tool tab (3), which leaves the explode row.
        a.tabButtons.get(3).performClick();
        find(a.toolRow, "包围盒").performClick();
        String status = a.toolStatus.getText().toString();
        // (?s) lets the pattern span the status's lines; it keeps the number between "X " and "
        // ×", so "X 60.000 × Y …" gives 60.0.
        return Double.parseDouble(status.replaceAll("(?s).*X ([0-9.]+) ×.*", "$1"));
    }

    @Test
    public void sectionAxisPositionFlipAndResetWithTheLabelFollowing() throws Exception {
        MainActivity a = open(MODEL);
        a.tabButtons.get(4).performClick();
        assertEquals(View.VISIBLE, a.sectionRow.getVisibility());
        // Opening the section tab sets toolMode to 2.
        assertEquals(2, a.toolMode);
        a.sectionBar.setProgress(700);
        find(a.sectionRow, "Y").performClick();
        assertEquals(1, a.sectionIndex);
        // Switching the axis puts the slider back to the middle, 500, whatever its previous value.
        assertEquals(500, a.sectionBar.getProgress());
        a.sectionBar.setProgress(123);
        // The slider counts tenths of a percent: 123 reads "12.3%", and 120 reads "12%" without a
        // trailing zero.
        assertEquals("12.3%", a.sectionValue.getText().toString());
        a.sectionBar.setProgress(120);
        assertEquals("12%", a.sectionValue.getText().toString());
        find(a.sectionRow, "反向").performClick();
        assertTrue(a.flipped);
        find(a.sectionRow, "复位").performClick();
        assertEquals("50%", a.sectionValue.getText().toString());
    }

    @Test
    public void modelTreeGroupsPartsByNameAndItsCheckboxesShowAndHideThem() throws Exception {
        MainActivity a = open(MODEL);
        a.tabButtons.get(1).performClick();
        // Four solids give three rows, because the two bolts share a row.
        AppHarness.await("tree rows", () -> a.treeList.getChildCount() == 3);
        assertEquals(List.of("bolt  ×2", "plate", "washer"), rows(a));
        // Thumbnails: each group is shown alone for its capture, then the user's visibility comes back.
        AppHarness.await("thumbnail captures", () -> a.capturedThumbnails.size() == 3 && a.savedPartVisibility == null);
        assertTrue(visible("bolt") && visible("plate") && visible("washer"));
        ((CheckBox) ((ViewGroup) a.treeList.getChildAt(0)).getChildAt(0)).performClick();
        assertFalse(Native.INSTANCE.isPartVisible(0) || Native.INSTANCE.isPartVisible(2));
        assertTrue(visible("plate"));
        assertEquals(List.of("bolt  ×2 (hidden)", "plate", "washer"), rows(a));
        find(a.treePanel, "全部隐藏").performClick();
        assertEquals(List.of("bolt  ×2 (hidden)", "plate (hidden)", "washer (hidden)"), rows(a));
        assertFalse(visible("plate") || visible("washer"));
        find(a.treePanel, "全部显示").performClick();
        assertEquals(List.of("bolt  ×2", "plate", "washer"), rows(a));
        assertTrue(Native.INSTANCE.isPartVisible(0) && Native.INSTANCE.isPartVisible(2));
        // A long press on a row shows that group alone.
        a.treeList.getChildAt(1).performLongClick();
        assertEquals("只显示这一个零件，长按零件可返回", ShadowToast.getTextOfLatestToast());
        assertTrue(visible("plate"));
        assertFalse(Native.INSTANCE.isPartVisible(0) || visible("washer"));
    }

    @Test
    public void longPressPopupIsolatesReturnsAndHides() throws Exception {
        MainActivity a = open(MODEL);
        float[] c = surface(a);
        assertEquals("plate", longPress(a, c));
        assertEquals("单独显示", a.partIsolateButton.getText().toString());
        // Isolating turns the button into a return button on the next long press; pressing it
        // there brings the other parts back.
        a.partIsolateButton.performClick();
        assertEquals("只显示这一个零件，长按零件可返回", ShadowToast.getTextOfLatestToast());
        assertTrue(visible("plate"));
        assertFalse(visible("bolt") || visible("washer"));
        assertEquals("plate", longPress(a, c));
        assertEquals("返回", a.partIsolateButton.getText().toString());
        a.partIsolateButton.performClick();
        assertTrue(visible("bolt") && visible("washer"));
        longPress(a, c);
        find(a.partActions, "隐藏").performClick();
        assertEquals("已隐藏，可在模型树中恢复显示", ShadowToast.getTextOfLatestToast());
        assertFalse(visible("plate"));
        // Hiding also closes the popup.
        assertEquals(View.GONE, a.partActions.getVisibility());
    }

    @Test
    public void recolourTheWholePartRestoreItAndRefuseAStaleSelection() throws Exception {
        MainActivity a = open(MODEL);
        float[] c = surface(a);
        pickColour(a, c, "蓝色");
        // The value is the colour the test expects for the blue swatch; restoring the original
        // colour sets it back to 0, and colorBusy must have cleared.
        AppHarness.await("blue plate", () -> colour("plate") == 0xFF42A5F5);
        pickColour(a, c, null);
        AppHarness.await("original colour", () -> colour("plate") == 0 && !a.colorBusy);
        // The model changes while the colour dialog is open.
        longPress(a, c);
        find(a.partActions, "颜色").performClick();
        AlertDialog choice = dialog();
        // Reopening the model while the colour dialog is open makes the earlier selection stale;
        // picking a colour afterwards is refused with a toast, and the plate keeps colour 0.
        AppHarness.open(a, AppHarness.file("pump.stp", MODEL));
        AppHarness.await("the reopened model", () -> a.hasModel && a.loadingPanel.getVisibility() == View.GONE);
        shadowOf(choice).clickOnItem(1);
        find(dialog().getWindow().getDecorView(), "红色").performClick();
        AppHarness.await("refusal", () -> "模型已变化，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, colour("plate"));
    }

    /** Long-press, 颜色, 整个实体颜色, then a swatch, or 恢复原色 when swatch is null. */
    static void pickColour(MainActivity a, float[] at, String swatch) throws Exception {
        assertEquals("plate", longPress(a, at));
        find(a.partActions, "颜色").performClick();
        assertEquals("修改颜色", shadowOf(dialog()).getTitle().toString());
        // The dialog offers two choices; item 1 opens the 12-swatch grid, and its neutral button
        // restores the original colour.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog grid = dialog();
        assertEquals(12, find(grid.getWindow().getDecorView(), android.widget.GridLayout.class).getChildCount());
        if (swatch != null) {
            find(grid.getWindow().getDecorView(), swatch).performClick();
        } else {
            grid.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
    }

    static int colour(String name) {
        int part = part(name);
        // The first body state of the part gives the colour; a part with no body state fails the
        // test.
        for (BodyState body : MainActivity.bodyStates()) {
            if (body.part == part) {
                return body.color;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void layerPanelTogglesALayer() throws Exception {
        MainActivity a = open(MODEL);
        a.tabButtons.get(1).performClick();
        find(a.treeTabs, "图层").performClick();
        // Waiting for the layout to finish as well as the single tile ensures the tile can be
        // found and clicked.
        AppHarness.await("layer tiles", () -> a.layerGrid.getChildCount() == 1 && !a.layerGrid.isLayoutRequested());
        // Clicking tile 3 hides only the washer; switching to the parts tab then lists only bolt
        // and plate, and a second click shows the washer again.
        find(a.layerGrid, "3").performClick();
        assertFalse(visible("washer"));
        assertTrue(visible("plate"));
        assertFalse(((LayerState) a.layerAdapter.getItem(0)).locked);
        find(a.treeTabs, "零件").performClick();
        AppHarness.await("tree rows", () -> rows(a).equals(List.of("bolt  ×2", "plate")));
        find(a.treeTabs, "图层").performClick();
        AppHarness.await("layer tiles", () -> a.layerGrid.getChildCount() == 1 && !a.layerGrid.isLayoutRequested());
        find(a.layerGrid, "3").performClick();
        assertTrue(visible("washer"));
    }

    @Test
    public void layerPanelLoadsTheUnloadedBodiesOfALayer() throws Exception {
        // The extra pin lies on layer 5 and starts hidden; openHeld keeps it unloaded, so
        // part("pin") is -1.
        MainActivity a = openHeld(MODEL + solid("pin layer=5 hidden", box(25, 30, 10)));
        a.tabButtons.get(1).performClick();
        find(a.treeTabs, "图层").performClick();
        assertEquals(-1, part("pin"));
        // Position 1 is the second tile; the ellipsis on "5…" marks a layer whose bodies are not
        // loaded yet.
        View tile = a.layerAdapter.getView(1, null, a.layerGrid);
        assertEquals("5…", ((TextView) tile).getText().toString());
        tile.performClick();
        assertEquals("正在解算 1 个实体…", ShadowToast.getTextOfLatestToast());
        // A second click while loading only asks the user to wait; once loading ends, the pin is
        // visible and the tile drops the ellipsis.
        tile.performClick();
        assertEquals("正在加载，请稍候", ShadowToast.getTextOfLatestToast());
        AppHarness.await("the bodies loaded", () -> !a.revealing && part("pin") >= 0);
        assertTrue(visible("pin"));
        assertEquals("5", ((TextView) a.layerAdapter.getView(1, null, a.layerGrid)).getText().toString());
    }

    @Test
    public void measuringToolPicksPointsBoxesAndClears() throws Exception {
        MainActivity a = open(MODEL);
        float[] c = surface(a);
        a.tabButtons.get(3).performClick();
        // The tool tab starts in mode 1, in which two taps measure a distance and add three
        // labels: two points and their distance.
        assertEquals(1, a.toolMode);
        tap(a, c[0], c[1]);
        tap(a, c[0] - 10, c[1] + 10);
        assertTrue(a.toolStatus.getText().toString().startsWith("距离"));
        AppHarness.await("labels of two points and their distance", () -> a.labelOverlay.items.size() == 3);
        find(a.toolRow, "清除").performClick();
        AppHarness.await("labels cleared", () -> a.labelOverlay.items.isEmpty());
        assertFalse(a.toolStatus.getText().toString().contains("距离"));
        find(a.toolRow, "点坐标").performClick();
        tap(a, c[0], c[1]);
        // The centre of the view looks at the plate's front face, y = 0.
        assertTrue(a.toolStatus.getText().toString(), a.toolStatus.getText().toString().contains("Y 0.000"));
        find(a.toolRow, "包围盒").performClick();
        // Measured over the whole model: bolts from 0 to 60 in X, and the washer on top reaching
        // 12 in Z.
        assertTrue(a.toolStatus.getText().toString().contains("X 60.000 × Y 10.000 × Z 12.000"));
    }

    @Test
    public void weightEstimateFromThePartsVolume() throws Exception {
        MainActivity a = open(MODEL);
        a.tabButtons.get(6).performClick();
        View content = dialog().getWindow().getDecorView();
        Spinner scope = find(content, Spinner.class);
        // The default scope is all visible parts, counted per part (4), not per tree row (3).
        assertEquals("全部当前可见零件（4 个）", scope.getSelectedItem());
        TextView status = find(content, "正在检查网格并计算体积…");
        // Three 10 mm cubes and a 10 × 10 × 2 mm washer: 3.2 cm³; steel 7.85 g/cm³.
        AppHarness.await("summary", () -> status.getText().toString().contains("25.12 g"));
        assertTrue(status.getText().toString().contains("3.200"));
        scope.setSelection(2);
        assertEquals("2 · plate", scope.getSelectedItem());
        AppHarness.await("plate summary", () -> status.getText().toString().contains("7.85 g"));
        find(content, "铝合金 2.70").performClick();
        assertTrue(status.getText().toString().contains("2.70 g"));
        // Choosing a preset saves its density to the "weight" preferences.
        assertEquals("2.70", a.getSharedPreferences("weight", 0).getString("density", null));
        dialog().dismiss();
        find(a.treePanel, "全部隐藏").performClick();
        a.tabButtons.get(6).performClick();
        // With no visible part, tab 6 shows a toast instead of the dialog.
        assertEquals("没有可见的三维零件", ShadowToast.getTextOfLatestToast());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void densityOutsideZeroToHundredIsShownButNotSaved() throws Exception {
        MainActivity a = open(MODEL);
        a.tabButtons.get(6).performClick();
        View content = dialog().getWindow().getDecorView();
        TextView status = find(content, "正在检查网格并计算体积…");
        EditText density = find(content, EditText.class);
        AppHarness.await("summary", () -> status.getText().toString().contains("25.12 g"));
        density.setText("100");
        // 3.2 cm³ × 100 = 320.00 g, and 3.2 × 150 = 480.00 g; both weights are shown, but only 100
        // is saved, and neither 150 nor 0 replaces it.
        assertTrue(status.getText().toString().contains("320.00 g"));
        density.setText("150");
        assertTrue(status.getText().toString().contains("480.00 g"));
        find(content, "自定义").performClick();
        density.setText("0");
        assertEquals("100", a.getSharedPreferences("weight", 0).getString("density", null));
    }

    @Test
    public void selectionFromAnOlderMeshIsRefused() throws Exception {
        MainActivity a = openHeld(MODEL + solid("pin hidden", box(25, 30, 10)));
        float[] c = surface(a);
        // The mesh generation is taken before the preload of the hidden pin replaces the mesh.
        long generation = Native.INSTANCE.meshGeneration();
        assertEquals("plate", longPress(a, c));
        // The background preload of the hidden body makes a new mesh meanwhile.
        AppHarness.await("the preload", () -> Native.INSTANCE.meshGeneration() != generation && ((Set<?>) a.captureState.value).isEmpty());
        find(a.partActions, "隐藏").performClick();
        // A hide aimed at the older mesh is refused: the plate stays visible, and there is no
        // hidden toast.
        assertTrue(visible("plate"));
        assertNotEquals("已隐藏，可在模型树中恢复显示", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void treeIsRebuiltWhenTheMeshChanges() throws Exception {
        MainActivity a = openHeld(MODEL + solid("pin hidden", box(25, 30, 10)));
        long generation = Native.INSTANCE.meshGeneration();
        a.tabButtons.get(1).performClick();
        // The pause lets the tree be built for the first mesh before the preload adds the pin as a
        // fourth row.
        Thread.sleep(200);
        // The tree is built for the first mesh; the background preload of the hidden body then makes a new one.
        AppHarness.await("rows of the new mesh", () -> a.treeAdapter.getCount() == 4);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            names.add(((app.drawing.IdGroup) a.treeAdapter.getItem(i)).name);
        }
        assertEquals(List.of("bolt", "plate", "washer", "pin"), names);
        assertEquals(Native.INSTANCE.meshGeneration(), a.treeMeshGeneration);
        // Rows built for an older mesh are not shown: the tree is built again.
        long revision = a.treeRevision;
        // A tree update made for the older generation with no rows is run directly; the tree keeps
        // the current four rows, and the revision rises because the tree is built again.
        new TreeUpdateTask(revision, a, generation, new ArrayList<>()).run();
        assertEquals(4, a.treeAdapter.getCount());
        assertTrue(a.treeRevision > revision);
    }

    @Test
    public void explodeIsPreparedAgainWhenTheMeshChangesUnderTheOpenTab() throws Exception {
        MainActivity a = openHeld(MODEL + solid("pin hidden", box(25, 30, 10)));
        long generation = Native.INSTANCE.meshGeneration();
        // The explode tab is open while the preload changes the mesh; the explode must be prepared
        // again for the new mesh before its slider is enabled.
        a.tabButtons.get(2).performClick();
        AppHarness.await("the preload", () -> Native.INSTANCE.meshGeneration() != generation && ((Set<?>) a.captureState.value).isEmpty());
        AppHarness.await("explode prepared", () -> a.explodeBar.isEnabled());
        a.explodeBar.setProgress(100);
        assertTrue(boxX(a) > 60);
    }

    @Test
    public void aSinglePartIsNotExploded() throws Exception {
        MainActivity a = open(solid("plate", box(25, 0, 10)));
        a.tabButtons.get(2).performClick();
        AppHarness.settle(300);
        // With one part, the slider stays disabled and explode-all leaves it at 0.
        assertFalse(a.explodeBar.isEnabled());
        find(a.explodeRow, "全部炸开").performClick();
        assertEquals(0, a.explodeBar.getProgress());
    }
}
