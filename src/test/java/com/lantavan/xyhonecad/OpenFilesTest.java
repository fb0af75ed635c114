/*
 * Robolectric tests for opening drawings and models: from the system picker, from other apps' VIEW
 * and SEND intents, and from ZIP or RAR archives, plus the recent-files list, its caches and
 * thumbnails. Each test starts a MainActivity, opens a file through a helper, then polls with
 * AppHarness.await until the activity's state or the latest toast shows the outcome. stages
 * records the loading overlay's texts, so tests can check which steps a load went through. Each
 * archive is built in memory by zip or rar. The files' CAD type is set by their content, so names
 * and contents can disagree on purpose.
 */
package com.lantavan.xyhonecad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.drawing.CadFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: opening files (picker, other apps, ZIP/RAR), recent files, caches and thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFilesTest {
    /** One LINE and one CIRCLE on layer 0. */
    static final String DXF = "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n10\n21\n0\n"
            + "0\nCIRCLE\n8\n0\n10\n5\n20\n5\n40\n2\n0\nENDSEC\n0\nEOF\n";
    /** One part "box" (two facets) and one toolpath operation. */
    static final String STL = "solid box\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\n"
            + "facet normal 1 0 0\nouter loop\nvertex 0 0 0\nvertex 0 1 0\nvertex 0 0 1\nendloop\nendfacet\nendsolid box\n"
            + "(OPERATION rough)\nT1\nG0 X0 Y0 Z5\nG1 X10 Y0 Z0 F100\n";
    static final String PARSING = "正在解析图元…";
    static final String CACHE = "正在读取缓存…";

    @Test
    public void pickerOpensDrawingOrModelByContentAndKeepsACopy() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        List<String> stages = stages(a);
        // The file is named .stp but holds DXF text, so the drawing that follows shows the type is
        // taken from the content.
        pick(a, AppHarness.file("plan.stp", DXF));
        assertEquals(View.VISIBLE, a.loadingPanel.getVisibility());
        AppHarness.await("drawing", () -> a.is2D && a.view2d.getDrawing() != null);
        // The test expects the loading panel to hide only once a frame has been drawn, so a frame
        // is forced here before waiting for that.
        drawWindow(a);
        AppHarness.await("first frame", () -> a.loadingPanel.getVisibility() == View.GONE);
        // Stage texts starting with this prefix are dropped, so the exact three-step order below
        // is compared without them.
        stages.removeIf(text -> text.startsWith("加载模型"));
        assertEquals(Arrays.asList(PARSING, "正在准备显示…", "正在绘制图纸…"), stages);
        assertEquals(View.VISIBLE, a.view2d.getVisibility());
        assertEquals(2, a.view2d.getDrawing().entities.size());
        CadFile plan = a.loadRecent().get(0);
        assertEquals("plan.stp", plan.name);
        // The recent entry keeps its own copy of the picked bytes, checked byte for byte.
        assertArrayEquals(DXF.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(plan.file.toPath()));
        AppHarness.await("2D thumbnail", () -> a.thumbnailFile(plan).isFile());
        assertTrue(MainActivity.fontIdFile(a.meshFile(plan)).isFile());

        // A .dxf name with STL text must open as a 3D model, the reverse of the first pick.
        pick(a, AppHarness.file("part.dxf", STL));
        AppHarness.await("model", () -> a.hasModel && !a.is2D);
        assertEquals(View.VISIBLE, a.view3d.getVisibility());
        assertEquals(View.GONE, a.loadingPanel.getVisibility());
        assertEquals(1, Native.INSTANCE.partCount());
        assertEquals("box", Native.INSTANCE.partName(0));
        assertEquals(1, a.cutItems.size());
        CadFile part = a.loadRecent().get(0);
        assertEquals("part.dxf", part.name);
        AppHarness.await("mesh cache and 3D thumbnail", () -> a.meshFile(part).isFile() && a.thumbnailFile(part).isFile());
        // Both files stay in the recent list, newest first.
        assertEquals(2, a.loadRecent().size());
    }

    @Test
    public void dwgHeaderNeedsSixBytes() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        List<String> stages = stages(a);
        // Six header bytes reach the parser; the five-byte file below must not, and must leave the
        // hint panel showing.
        AppHarness.open(a, AppHarness.file("a.bin", "AC1015"));
        AppHarness.await("load end", () -> a.loadingPanel.getVisibility() == View.GONE);
        assertTrue(stages.contains(PARSING));
        stages.clear();
        AppHarness.open(a, AppHarness.file("b.bin", "AC101"));
        AppHarness.await("load end", () -> a.loadingPanel.getVisibility() == View.GONE);
        assertFalse(stages.contains(PARSING));
        assertFalse(a.hasModel);
        assertEquals(View.VISIBLE, a.hintPanel.getVisibility());
    }

    @Test
    public void fileFromAnotherAppWaitsBehindTheLicenceOverlay() throws Exception {
        File early = AppHarness.file("early.stp", STL);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(early));
        MainActivity a = AppHarness.start(view);
        // With the licence overlay up, the VIEW intent is only stored in pendingIntent: nothing
        // opens and nothing is recorded.
        a.checkActivation(true);
        AppHarness.settle(1000);
        assertEquals(View.VISIBLE, a.activationPanel.getVisibility());
        assertEquals(view, a.pendingIntent);
        assertFalse(a.hasModel);
        assertTrue(a.loadRecent().isEmpty());

        // The overlay is hidden by hand before a SEND intent carrying the file in EXTRA_STREAM is
        // handled.
        a.activationPanel.setVisibility(View.GONE);
        a.handleIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(AppHarness.file("sent.stp", STL))));
        AppHarness.await("model", () -> a.hasModel);
        assertEquals("sent.stp", a.loadRecent().get(0).name);
        assertEquals(1, a.loadRecent().size());
    }

    @Test
    public void archiveDialogListsCadEntriesAndOpensTheChosenOne() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        // Names are written in GB18030, so the UTF-8 flag is not set on them. The rows expected
        // below leave out the __MACOSX and ._ entries, the .txt file and the "empty/" folder, but
        // keep the upper-case .STP.
        AppHarness.open(a, AppHarness.file("set.zip", zip(Charset.forName("GB18030"), "图纸/平面.dxf", DXF, "__MACOSX/图纸/._平面.dxf", DXF,
                "a/._b.stp", STL, "readme.txt", "x", "empty/", "", "Part.STP", STL)));
        AlertDialog dialog = awaitDialog(a);
        assertEquals("set.zip", shadowOf(dialog).getTitle());
        // Each row is the entry name, a newline, then the folder (if any) with " · " and the size
        // in bytes.
        assertEquals(Arrays.asList("平面.dxf\n图纸 · " + DXF.length() + " B", "Part.STP\n" + STL.length() + " B"), rows(dialog));
        shadowOf(dialog).clickOnItem(0);
        AppHarness.await("drawing", () -> a.is2D && a.view2d.getDrawing() != null);
        // Both the chosen entry and the archive itself end up in the recent list, the entry first.
        assertEquals(Arrays.asList("平面.dxf", "set.zip"), names(a));

        // The backslash in the RAR name is expected to split off the folder "parts" in the row.
        byte[] rar = rar("parts\\cube.stp", STL.getBytes(StandardCharsets.UTF_8));
        AppHarness.open(a, AppHarness.file("set.rar", rar));
        dialog = awaitDialog(a);
        assertEquals(Arrays.asList("cube.stp\nparts · " + STL.length() + " B"), rows(dialog));
        shadowOf(dialog).clickOnItem(0);
        AppHarness.await("model", () -> a.hasModel && !a.is2D);
        assertEquals("box", Native.INSTANCE.partName(0));
        assertEquals("cube.stp", a.loadRecent().get(0).name);
        // Only one entry may stay in the cache directory once the temporary copies extracted from
        // the archives are gone.
        AppHarness.await("temporary copies removed", () -> a.getCacheDir().list().length == 1);
    }

    @Test
    public void archiveWithoutCadEntriesOrDamagedShowsItsMessage() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file("notes.zip", zip(StandardCharsets.UTF_8, "a.txt", "x", "b.x_b", "y")));
        awaitToast("压缩包 notes.zip 里没有可打开的图纸或模型");
        AppHarness.open(a, AppHarness.file("bad.rar", "garbage, not an archive"));
        awaitToast("bad.rar：压缩包读取失败");
        byte[] broken = zip(StandardCharsets.UTF_8, "X.dxf", DXF);
        // Offset 30 is the first byte after the 30-byte fixed local header, the start of the name;
        // 0xff never appears in valid UTF-8.
        broken[30] = (byte) 0xff; // the name in the local header and in the central directory
        // 22 is the fixed size of the end-of-central-directory record, so with no extra field or
        // comment this is the name's first byte in the central directory.
        broken[broken.length - 22 - "X.dxf".length()] = (byte) 0xff;
        AppHarness.open(a, AppHarness.file("broken.zip", broken));
        awaitToast("broken.zip：压缩包的 UTF-8 文件名损坏");
        AppHarness.open(a, AppHarness.file("bad.zip", "not a zip"));
        // A file that isn't a ZIP at all must give a different error text from the RAR case above.
        AppHarness.await("read error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("bad.zip："));
        assertFalse(ShadowToast.getTextOfLatestToast().endsWith("压缩包读取失败"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.loadRecent().isEmpty());
        // After all four failures nothing is recorded and the cache directory holds only "input".
        assertEquals(Arrays.asList("input"), Arrays.asList(a.getCacheDir().list()));
    }

    @Test
    public void recentFileReopensFromItsCacheAndAnUnreadableCopyGoes() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        List<String> stages = stages(a);
        AppHarness.open(a, AppHarness.file("part.stp", STL));
        AppHarness.await("model", () -> a.hasModel);
        // Reopened twice with stages cleared each time, so the checks below cover the second
        // reopen only.
        for (int i = 0; i < 2; i++) {
            stages.clear();
            reopen(a, 0);
            AppHarness.await("model", () -> a.hasModel && a.loadingPanel.getVisibility() == View.GONE);
        }
        assertTrue(stages.toString(), stages.contains(CACHE));
        assertFalse(stages.contains("正在读取文件…"));
        // Reopening must not add the toolpath operation again; one remains.
        assertEquals(1, a.cutItems.size());

        AppHarness.open(a, AppHarness.file("plan.dxf", DXF));
        AppHarness.await("drawing", () -> a.is2D && a.view2d.getDrawing() != null);
        drawWindow(a);
        CadFile plan = a.loadRecent().get(0);
        AppHarness.await("thumbnail", () -> a.thumbnailFile(plan).isFile());
        stages.clear();
        reopen(a, 0);
        AppHarness.await("drawing", () -> stages.contains("正在绘制图纸…"));
        assertTrue(stages.contains(CACHE));
        assertFalse(stages.contains(PARSING));

        // The copy is emptied and the font id beside the mesh cache is changed. The reopen must
        // then end in the unreadable-content toast and remove the copy, its mesh cache and its
        // thumbnail.
        Files.write(plan.file.toPath(), new byte[0]);
        Files.write(MainActivity.fontIdFile(a.meshFile(plan)).toPath(), "other fonts".getBytes(StandardCharsets.UTF_8));
        reopen(a, 0);
        awaitToast("读不到 plan.dxf 的内容");
        assertFalse(plan.file.exists() || a.meshFile(plan).exists() || a.thumbnailFile(plan).exists());
        assertEquals(Arrays.asList("part.stp"), names(a));
    }

    @Test
    public void longPressDeletesARecentFile() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        AppHarness.open(a, AppHarness.file("one.stp", STL));
        AppHarness.await("model", () -> a.hasModel);
        AppHarness.open(a, AppHarness.file("two.stp", STL.replace("box", "other")));
        AppHarness.await("second model", () -> a.loadRecent().size() == 2);
        // Index 1 is one.stp, since the list is newest first; row 1 of filesList below is the same
        // file.
        CadFile one = a.loadRecent().get(1);
        AppHarness.await("mesh cache", () -> a.meshFile(one).isFile());
        a.recentButton.performClick();
        a.filesList.getChildAt(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除「one.stp」？", shadowOf(dialog).getTitle());
        // Confirming the dialog deletes the entry together with its copy and mesh cache.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("已删除 one.stp");
        assertEquals(1, a.filesList.getChildCount());
        assertEquals(Arrays.asList("two.stp"), names(a));
        assertFalse(one.file.exists() || a.meshFile(one).exists());
    }

    @Test
    public void emptyFileShowsTheCodesMessage() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        // A zero-byte file must leave the screen as before a load: panel hidden, hint shown,
        // nothing recorded.
        AppHarness.open(a, AppHarness.file("empty.stp", new byte[0]));
        awaitToast("读不到 empty.stp 的内容");
        assertEquals(View.GONE, a.loadingPanel.getVisibility());
        assertEquals(View.VISIBLE, a.hintPanel.getVisibility());
        assertTrue(a.loadRecent().isEmpty());
    }

    @Test
    public void aNewerOpenDropsTheOlderLoad() throws Exception {
        MainActivity a = AppHarness.startBehindOverlay();
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks the sequencer's executor until the gate opens, so both opens below
        // queue behind it.
        a.sequencer.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AppHarness.open(a, AppHarness.file("first.stp", STL.replace("box", "first")));
        AppHarness.open(a, AppHarness.file("second.stp", STL.replace("box", "second")));
        gate.countDown();
        AppHarness.await("model", () -> a.hasModel);
        // Extra looper time lets any late result of the first load arrive before checking that
        // only the second one counts.
        AppHarness.settle(300);
        assertEquals("second", Native.INSTANCE.partName(0));
        assertEquals(Arrays.asList("second.stp"), names(a));
    }

    // ---- helpers ----

    /** The texts the loading overlay shows, in order, without repeats. */
    static List<String> stages(MainActivity a) {
        // Only a text equal to the last one recorded is skipped, so A, A, B, A gives [A, B, A].
        List<String> seen = new ArrayList<>();
        a.loadingBarText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s.toString())) {
                    seen.add(s.toString());
                }
            }
        });
        return seen;
    }

    /** The "打开文件" button, then the system picker answering with the file. */
    static void pick(MainActivity a, File file) {
        ((ViewGroup) a.hintPanel).getChildAt(2).performClick();
        // Taking the started activity also checks that the button asked for ACTION_OPEN_DOCUMENT.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Answers that request with RESULT_OK and the file's URI, as the picker would.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A frame of the screen, as the system draws it. */
    static void drawWindow(MainActivity a) {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void reopen(MainActivity a, int row) {
        // The recent button is clicked only when the panel isn't showing, so an open panel isn't
        // clicked again.
        if (a.filesPanel.getVisibility() != View.VISIBLE) {
            a.recentButton.performClick();
        }
        a.filesList.getChildAt(row).performClick();
    }

    static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<>();
        for (CadFile file : a.loadRecent()) {
            names.add(file.name);
        }
        return names;
    }

    static AlertDialog awaitDialog(MainActivity a) {
        AppHarness.await("entry dialog", () -> a.entryDialog != null && a.entryDialog.isShowing());
        AlertDialog dialog = a.entryDialog;
        // Clearing the field makes the next call wait for a new dialog rather than return this one
        // again.
        a.entryDialog = null;
        return dialog;
    }

    static List<String> rows(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter items are turned into strings, giving each row's full text with its
            // newline.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    static void awaitToast(String text) {
        // Compares the exact latest toast text; while no toast exists, equals with null stays
        // false and polling goes on.
        AppHarness.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static byte[] zip(Charset names, String... nameAndContent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes, names)) {
            // Arguments come in name-content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException. Only names use the given charset; contents are
            // always UTF-8.
            for (int i = 0; i < nameAndContent.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndContent[i]));
                out.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A RAR 4 archive holding one stored file (marker, main header, file header, data, end block). */
    static byte[] rar(String name, byte[] data) {
        // 7 marker bytes, 13 for the main block (2 CRC plus 11), 32 plus the name for the file
        // block (2 CRC plus 30 plus the name), the data, and 7 for the end block (2 plus 5).
        ByteBuffer out = ByteBuffer.allocate(7 + 13 + 32 + name.length() + data.length + 7).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        block(out, new byte[]{0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0});
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer file = ByteBuffer.allocate(30 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        // The size field 32 plus the name length is that block's full length, its 2 CRC bytes
        // included. The name length must equal its US-ASCII byte count, so only ASCII names fit
        // the buffer.
        file.put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length())).putInt(data.length).putInt(data.length)
                .put((byte) 2).putInt((int) crc.getValue()).putInt(0x50210000).put((byte) 20).put((byte) 0x30)
                .putShort((short) name.length()).putInt(0x20).put(name.getBytes(StandardCharsets.US_ASCII));
        block(out, file.array());
        out.put(data);
        block(out, new byte[]{0x7b, 0, 0x40, 7, 0});
        return out.array();
    }

    /** A block: the low 16 bits of the CRC32 of its other bytes, then those bytes. */
    private static void block(ByteBuffer out, byte[] rest) {
        CRC32 crc = new CRC32();
        crc.update(rest);
        // Casting to short keeps the low 16 bits of the CRC; the little-endian order set on out
        // writes the low byte first.
        out.putShort((short) crc.getValue()).put(rest);
    }
}
