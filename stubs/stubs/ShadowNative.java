/*
 * Stand-in for the native core xyhone_core (a CAD kernel and renderer), which is not rebuilt. It is a
 * Robolectric shadow of com.lantavan.xyhonecad.Native: Robolectric skips System.loadLibrary for the
 * class and routes every native method here. The answers are computed from the input:
 * - 3D models are ASCII STL, whatever the file's extension; each "solid NAME ... endsolid" is one part.
 *   After the name, "layer=N" puts the solid on NX-style layer N and "hidden" leaves it unloaded and
 *   hidden until prtShowSections or prtPreloadHidden loads it (its section id is its 1-based order).
 * - Toolpaths are G-code lines in the same file: "(SETUP name)", "(OPERATION name)" (or "; ..."),
 *   T words for tools, G0/G1 (G2/G3 previewed as lines) with X Y Z F words.
 * - 2D drawings are read by Drawing2D; RAR archives by junrar; mesh caches are files of its own.
 * - Surfaces and rendering are plain: nothing is drawn. Licences are always refused: there is no
 *   licence server and no key.
 * Like a loaded library, the state lasts as long as the JVM; release() clears it.
 */
package stubs;

import android.content.Context;
import android.view.Surface;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.lantavan.xyhonecad.Native;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {
    static final class Body {
        String name;
        int section;
        int layer;
        boolean hidden;
        boolean loaded;
        boolean shown;
        float[] tri;
        int[] face;
        int faces;
        int colour;
        Map<Integer, Integer> faceColours = new HashMap<>();
        double[] centre = new double[3];
        double[] dir = new double[3];
    }

    static final class Path {
        double[] points;
        double[] length;
        String[] lines;
    }

    private static final long LONG_PRESS_MS = 500;
    private static final float SLOP_PX = 12;
    private static final String[] TOOL_COLOURS = {"#EF5350", "#FFA726", "#FFEE58", "#66BB6A", "#26C6DA", "#42A5F5", "#AB47BC", "#EC407A"};

    private static long counter;
    private static long generation;
    private static boolean drawing;
    private static byte[] source;
    private static double tolerance;
    private static String fontDir;
    private static volatile int progress;
    private static List<Body> bodies = new ArrayList<>();
    private static List<Body> parts = new ArrayList<>();
    private static Map<Integer, Boolean> layerOn = new HashMap<>();
    private static int highlight;
    private static boolean edges;
    private static int width;
    private static int height;
    private static double yaw;
    private static double pitch;
    private static double zoom;
    private static double panX;
    private static double panY;
    private static double[] fitCentre;
    private static double fitSize;
    private static long downTime;
    private static float anchorX;
    private static float anchorY;
    private static float[] lastX;
    private static float[] lastY;
    private static boolean moved;
    private static boolean longDone;
    private static int longPart;
    private static int longFace;
    private static long explodeGen;
    private static float explodeAmount;
    private static int explodeMode;
    private static int sectionAxis;
    private static float sectionPos;
    private static boolean sectionFlipped;
    private static int toolMode;
    private static int toolSub;
    private static float toolDownX;
    private static float toolDownY;
    private static List<double[]> picks = new ArrayList<>();
    private static List<Path> paths = new ArrayList<>();
    private static int pathIndex;
    private static boolean pathVisible;
    private static long stockEpoch;
    private static int stockIndex;
    private static double stockReached;

    static {
        reset();
    }

    private static void reset() {
        counter = generation = 0;
        drawing = false;
        source = null;
        fontDir = "";
        progress = 0;
        bodies = new ArrayList<>();
        parts = new ArrayList<>();
        layerOn = new HashMap<>();
        highlight = longPart = stockIndex = pathIndex = -1;
        width = height = 0;
        resetView();
        fit();
        explodeGen = 0;
        explodeAmount = 0;
        sectionAxis = 0;
        sectionPos = 0.5f;
        sectionFlipped = false;
        toolMode = toolSub = 0;
        picks = new ArrayList<>();
        paths = new ArrayList<>();
        stockEpoch = 1;
        Drawing2D.reset();
    }

    // ---- lifecycle, progress, notices ----

    @Implementation
    public void initLogging() {
    }

    @Implementation
    public synchronized void release() {
        long next = counter;
        reset();
        counter = next;
    }

    @Implementation
    public String version() {
        return "xyhone_core stand-in 1 (ASCII STL, G-code, DXF subset)";
    }

    @Implementation
    public int progressPermille() {
        return progress;
    }

    @Implementation
    public String progressStage() {
        return "";
    }

    @Implementation
    public synchronized String loadNotice() {
        int hidden = 0;
        for (Body b : bodies) {
            hidden += b.loaded ? 0 : 1;
        }
        return hidden == 0 ? "" : "另有 " + hidden + " 个隐藏实体未加载";
    }

    @Implementation
    public String referenceNotice() {
        return "";
    }

    @Implementation
    public String[] unloadedReferences() {
        return new String[0];
    }

    // ---- loading ----

    @Implementation
    public String loadStep(byte[] data, double tol) {
        progress = 0;
        List<Body> read;
        try {
            read = parseSolids(data, tol);
        } catch (IllegalArgumentException e) {
            progress = 1000;
            return e.getMessage();
        }
        for (Body b : read) {
            b.loaded = !b.hidden;
        }
        synchronized (this) {
            setModel(read);
            source = data;
            tolerance = tol;
            progress = 1000;
            return "文件已读取：" + parts.size() + " 个零件，" + triangleTotal() + " 个三角形";
        }
    }

    @Implementation
    public String loadDrawing(byte[] data, String name) {
        progress = 0;
        String result = Drawing2D.loadDrawing(data, name);
        synchronized (this) {
            if (result != null && result.startsWith("文件")) {
                setModel(new ArrayList<>());
                drawing = true;
                source = data;
                fontDir = name;
            }
            progress = 1000;
            return result;
        }
    }

    @Implementation
    public synchronized boolean isDrawing() {
        return drawing;
    }

    @Implementation
    public synchronized long meshGeneration() {
        return generation;
    }

    @Implementation
    public synchronized boolean uploadMesh() {
        return generation != 0 && !drawing;
    }

    // Cache file: "XYMESH01", u8 kind (0 mesh, 1 drawing), UTF font folder, f64 tolerance,
    // int n + n loaded section ids, int length + the source bytes (big-endian, DataOutputStream).
    @Implementation
    public synchronized boolean saveMeshCache(String path, long gen) {
        if (gen == 0 || gen != generation || source == null) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeBytes("XYMESH01");
            out.writeByte(drawing ? 1 : 0);
            out.writeUTF(fontDir);
            out.writeDouble(tolerance);
            List<Integer> loaded = new ArrayList<>();
            for (Body b : bodies) {
                if (b.loaded) {
                    loaded.add(b.section);
                }
            }
            out.writeInt(loaded.size());
            for (int s : loaded) {
                out.writeInt(s);
            }
            out.writeInt(source.length);
            out.write(source);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    public boolean loadMeshCache(String path) throws Exception {
        byte[] magic = new byte[8];
        byte[] data;
        int kind;
        String dir;
        double tol;
        int[] loaded;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(magic);
            if (!new String(magic, StandardCharsets.ISO_8859_1).equals("XYMESH01")) {
                return false;
            }
            kind = in.readUnsignedByte();
            dir = in.readUTF();
            tol = in.readDouble();
            int size = in.readInt();
            loaded = new int[Math.max(0, Math.min(size, in.available() / 4))];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = in.readInt();
            }
            size = in.readInt();
            data = new byte[Math.max(0, Math.min(size, in.available()))];
            in.readFully(data);
            if (in.read() != -1) {
                return false;
            }
        }
        if (kind == 1) {
            return loadDrawing(data, dir).startsWith("文件");
        }
        List<Body> read = parseSolids(data, tol);
        for (Body b : read) {
            b.loaded = false;
            for (int s : loaded) {
                b.loaded |= s == b.section;
            }
        }
        synchronized (this) {
            setModel(read);
            source = data;
            tolerance = tol;
            return true;
        }
    }

    // ---- parts and visibility ----

    @Implementation
    public synchronized int partCount() {
        return parts.size();
    }

    @Implementation
    public synchronized int effectivePartCount() {
        int n = 0;
        for (Body b : parts) {
            n += b.tri.length > 0 ? 1 : 0;
        }
        return n;
    }

    @Implementation
    public synchronized String partName(int part) {
        return part >= 0 && part < parts.size() ? parts.get(part).name : "";
    }

    @Implementation
    public synchronized int[] partGeometryCounts() {
        int[] counts = new int[parts.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = parts.get(i).faces;
        }
        return counts;
    }

    @Implementation
    public synchronized int[] partTriangleCounts() {
        int[] counts = new int[parts.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = parts.get(i).tri.length / 9;
        }
        return counts;
    }

    @Implementation
    public synchronized int[] partLayers() {
        int[] layers = new int[parts.size()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = parts.get(i).layer;
        }
        return layers;
    }

    @Implementation
    public synchronized int partTriangles(int part) {
        return part >= 0 && part < parts.size() ? parts.get(part).tri.length / 9 : 0;
    }

    @Implementation
    public synchronized int triangleCount() {
        return triangleTotal();
    }

    // One vertex per triangle corner, with the explode offset applied; normals are facet normals.
    @Implementation
    public synchronized float[] positions() {
        float[] out = new float[triangleTotal() * 9];
        int k = 0;
        for (Body b : parts) {
            double[] off = offset(b);
            for (int i = 0; i < b.tri.length; i++) {
                out[k++] = (float) (b.tri[i] + off[i % 3]);
            }
        }
        return out;
    }

    @Implementation
    public synchronized float[] normals() {
        float[] out = new float[triangleTotal() * 9];
        int k = 0;
        for (Body b : parts) {
            for (int t = 0; t < b.tri.length; t += 9) {
                double[] n = normal(b.tri, t);
                for (int c = 0; c < 9; c++) {
                    out[k++] = (float) n[c % 3];
                }
            }
        }
        return out;
    }

    @Implementation
    public synchronized int[] indices() {
        int[] out = new int[triangleTotal() * 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = i;
        }
        return out;
    }

    @Implementation
    public synchronized boolean isPartVisible(int part) {
        return part >= 0 && part < parts.size() && visible(parts.get(part));
    }

    @Implementation
    public synchronized boolean isPartShown(int part) {
        return part >= 0 && part < parts.size() && parts.get(part).shown;
    }

    @Implementation
    public synchronized void setPartVisibility(boolean[] visibility) {
        for (int i = 0; i < visibility.length && i < parts.size(); i++) {
            parts.get(i).shown = visibility[i];
        }
    }

    @Implementation
    public synchronized void setPartVisible(int part, boolean visible) {
        if (part >= 0 && part < parts.size()) {
            parts.get(part).shown = visible;
        }
    }

    @Implementation
    public synchronized void setAllPartsVisible(boolean visible) {
        for (Body b : parts) {
            b.shown = visible;
        }
    }

    @Implementation
    public synchronized void setHighlight(int part) {
        highlight = part;
    }

    @Implementation
    public synchronized void setLayerVisible(int layer, boolean visible) {
        layerOn.put(layer, visible);
    }

    @Implementation
    public synchronized void setEdges(boolean enabled) {
        edges = enabled;
    }

    @Implementation
    public synchronized int takeLongPressedPart() {
        int part = longPart;
        longPart = -1;
        return part;
    }

    @Implementation
    public synchronized int longPressedFace() {
        return longFace;
    }

    @Implementation
    public synchronized boolean displayColor(long gen, int part, int face, int argb, boolean reset) {
        if (gen == 0 || gen != generation || part < 0 || part >= parts.size()) {
            return false;
        }
        Body b = parts.get(part);
        if (face > 0) {
            if (reset) {
                b.faceColours.remove(face);
            } else {
                b.faceColours.put(face, argb);
            }
        } else {
            b.colour = reset ? 0 : argb;
            if (reset) {
                b.faceColours.clear();
            }
        }
        return true;
    }

    // ---- surface, camera, touch ----

    @Implementation
    public synchronized String surfaceCreated(Surface surface, int w, int h) {
        width = w;
        height = h;
        fit();
        return "";
    }

    @Implementation
    public synchronized void surfaceChanged(int w, int h) {
        width = w;
        height = h;
        fit();
    }

    @Implementation
    public synchronized void surfaceDestroyed() {
    }

    @Implementation
    public boolean render() {
        return true;
    }

    // 0 resets the orientation and fits the visible parts; 1 fits them as they stand (exploded).
    @Implementation
    public synchronized void setView(int view) {
        if (view != 1) {
            resetView();
        }
        zoom = 1;
        panX = panY = 0;
        fit();
    }

    // One finger turns the model, two fingers pan and pinch. A press held still for 500 ms or more
    // answers 3 (long press) on its next event, and picks the part under the press point.
    @Implementation
    public synchronized int touch(float[] xs, float[] ys, int action, long time) {
        int result = 0;
        if (action == 3) {
            lastX = null;
            longDone = true;
            return 0;
        }
        if (action == 0) {
            if (xs.length == 1) {
                downTime = time;
                anchorX = xs[0];
                anchorY = ys[0];
                moved = longDone = false;
            } else {
                moved = true;
            }
        } else if (action == 1 && lastX != null && xs.length == lastX.length) {
            if (xs.length == 1) {
                moved |= Math.hypot(xs[0] - anchorX, ys[0] - anchorY) > SLOP_PX;
                if (moved && (xs[0] != lastX[0] || ys[0] != lastY[0])) {
                    yaw += (xs[0] - lastX[0]) * 0.01;
                    pitch = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, pitch + (ys[0] - lastY[0]) * 0.01));
                    result = 1;
                }
            } else if (xs.length >= 2) {
                double before = Math.hypot(lastX[1] - lastX[0], lastY[1] - lastY[0]);
                double after = Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
                if (before > 0 && after > 0 && before != after) {
                    zoom = Math.max(0.01, Math.min(100, zoom * after / before));
                    result = 1;
                }
                float dx = (xs[0] + xs[1] - lastX[0] - lastX[1]) / 2;
                float dy = (ys[0] + ys[1] - lastY[0] - lastY[1]) / 2;
                if (dx != 0 || dy != 0) {
                    panX += dx;
                    panY += dy;
                    result = 1;
                }
            }
        }
        lastX = xs.clone();
        lastY = ys.clone();
        if (action != 0 && !moved && !longDone && time - downTime >= LONG_PRESS_MS) {
            longDone = true;
            double[] hit = pick(anchorX, anchorY);
            longPart = hit == null ? -1 : (int) hit[0];
            longFace = hit == null ? 0 : parts.get(longPart).face[(int) hit[1]];
            return 3;
        }
        return result;
    }

    @Implementation
    public synchronized boolean hasPivot() {
        return highlight >= 0 && highlight < parts.size();
    }

    // ---- explode: each part moves away from the model centre along its own centre's direction ----

    @Implementation
    public synchronized void explodePrepare() {
        explodeGen = 0;
    }

    @Implementation
    public synchronized boolean explodeCompute(long gen) {
        if (gen == 0 || gen != generation || explodeGen == gen) {
            return false;
        }
        double[] all = bounds(false);
        for (Body b : parts) {
            for (int c = 0; c < 3; c++) {
                b.dir[c] = b.centre[c] - (all[c] + all[c + 3]) / 2;
            }
        }
        explodeGen = gen;
        return true;
    }

    @Implementation
    public synchronized boolean explodeReady(long gen) {
        return gen != 0 && explodeGen == gen && gen == generation;
    }

    @Implementation
    public synchronized void explodeSet(float amount) {
        explodeAmount = Math.max(0, Math.min(1, amount));
    }

    // 0 in every direction, 1 along X only, 2 along Y only, 3 along Z only.
    @Implementation
    public synchronized void explodeMode(int mode) {
        explodeMode = Math.floorMod(mode, 4);
    }

    @Implementation
    public synchronized String explodeStatus() {
        if (explodeGen == 0 || explodeGen != generation) {
            return "";
        }
        return "爆炸 " + Math.round(explodeAmount * 100) + "%  " + new String[]{"径向", "X 向", "Y 向", "Z 向"}[explodeMode];
    }

    // ---- tools: 1 measure (sub 0 distance of two points, 1 point, 2 box), 2 section ----

    @Implementation
    public synchronized void toolSetMode(int mode) {
        toolMode = mode;
        picks.clear();
    }

    @Implementation
    public synchronized void toolSub(int sub) {
        toolSub = sub;
        picks.clear();
    }

    @Implementation
    public synchronized String toolBox(boolean enabled) {
        return enabled ? boxText() : "";
    }

    @Implementation
    public synchronized void toolClear() {
        picks.clear();
    }

    // A tap (down and up within the slop) picks a point on the visible mesh: answers 2 (changed,
    // not consumed). Anything else answers 0.
    @Implementation
    public synchronized int toolTouch(float x, float y, int action, long time) {
        if (toolMode != 1 || toolSub > 1) {
            return 0;
        }
        if (action == 0) {
            toolDownX = x;
            toolDownY = y;
            return 0;
        }
        if (action != 2 || Math.hypot(x - toolDownX, y - toolDownY) > SLOP_PX) {
            return 0;
        }
        double[] hit = pick(x, y);
        if (hit == null) {
            return 0;
        }
        if (picks.size() >= (toolSub == 0 ? 2 : 1)) {
            picks.clear();
        }
        picks.add(new double[]{hit[2], hit[3], hit[4]});
        return 2;
    }

    @Implementation
    public synchronized String toolStatus() {
        if (toolMode == 2) {
            return "剖切 " + "XYZ".charAt(sectionAxis) + String.format(Locale.ROOT, " %.1f%%", sectionPos * 100) + (sectionFlipped ? " 反向" : "");
        }
        // The box text is toolBox's answer, not a status.
        if (toolMode != 1 || toolSub > 1) {
            return "";
        }
        if (picks.isEmpty()) {
            return "点选模型上的点";
        }
        double[] a = picks.get(0);
        if (toolSub == 1) {
            return String.format(Locale.ROOT, "X %.3f  Y %.3f  Z %.3f", a[0], a[1], a[2]);
        }
        if (picks.size() < 2) {
            return "点选第二个点";
        }
        double[] b = picks.get(1);
        return String.format(Locale.ROOT, "距离 %.3f mm  ΔX %.3f  ΔY %.3f  ΔZ %.3f",
                Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2])), b[0] - a[0], b[1] - a[1], b[2] - a[2]);
    }

    // One label a line: x TAB y TAB text [TAB #AARRGGBB], in surface pixels (baseline).
    @Implementation
    public synchronized String toolLabels() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < picks.size(); i++) {
            double[] s = project(picks.get(i));
            out.append(String.format(Locale.ROOT, "%.1f\t%.1f\tP%d\n", s[0], s[1], i + 1));
        }
        if (toolSub == 0 && picks.size() == 2) {
            double[] a = project(picks.get(0));
            double[] b = project(picks.get(1));
            double[] p = picks.get(0);
            double[] q = picks.get(1);
            out.append(String.format(Locale.ROOT, "%.1f\t%.1f\t%.3f mm\t#FFFFD54F\n", (a[0] + b[0]) / 2, (a[1] + b[1]) / 2,
                    Math.sqrt(sq(q[0] - p[0]) + sq(q[1] - p[1]) + sq(q[2] - p[2]))));
        }
        return out.toString();
    }

    @Implementation
    public synchronized void sectionSelect(int axis) {
        sectionAxis = Math.floorMod(axis, 3);
        sectionPos = 0.5f;
    }

    @Implementation
    public synchronized void sectionPosition(float position) {
        sectionPos = Math.max(0, Math.min(1, position));
    }

    @Implementation
    public synchronized void sectionFlip() {
        sectionFlipped = !sectionFlipped;
    }

    @Implementation
    public synchronized void sectionReset() {
        sectionPos = 0.5f;
        sectionFlipped = false;
    }

    // ---- weight ----

    // Volume in cm³ (model units mm) of the given parts, each closed mesh by the divergence theorem.
    @Implementation
    public synchronized String weightVolume(long gen, int[] ids) {
        if (gen == 0 || gen != generation) {
            return "模型已变化，请重新打开面板";
        }
        double volume = 0;
        for (int id : ids) {
            if (id >= 0 && id < parts.size()) {
                float[] t = parts.get(id).tri;
                double v = 0;
                for (int i = 0; i < t.length; i += 9) {
                    v += (t[i] * (t[i + 4] * t[i + 8] - t[i + 5] * t[i + 7]) - t[i + 1] * (t[i + 3] * t[i + 8] - t[i + 5] * t[i + 6])
                            + t[i + 2] * (t[i + 3] * t[i + 7] - t[i + 4] * t[i + 6])) / 6;
                }
                volume += Math.abs(v);
            }
        }
        return volume > 0 ? String.valueOf(volume / 1000) : "所选零件没有封闭体积";
    }

    @Implementation
    public String weightSummary(double volume, double density) {
        String text = String.format(Locale.ROOT, "体积 %.3f cm³", volume);
        if (!(density > 0) || Double.isInfinite(density)) {
            return text + "\n请输入有效密度 (g/cm³)";
        }
        double grams = volume * density;
        return text + (grams >= 1000 ? String.format(Locale.ROOT, "\n重量 %.3f kg", grams / 1000) : String.format(Locale.ROOT, "\n重量 %.2f g", grams));
    }

    // ---- NX extras: layers and hidden bodies ----

    // id TAB savedVisible TAB savedSelectable TAB objects TAB loaded TAB on (flags 0/1).
    @Implementation
    public synchronized String prtLayers() {
        TreeMap<Integer, int[]> layers = new TreeMap<>();
        for (Body b : bodies) {
            if (b.layer > 0) {
                int[] l = layers.computeIfAbsent(b.layer, k -> new int[3]);
                l[0] |= b.hidden ? 0 : 1;
                l[1]++;
                l[2] += b.loaded ? 1 : 0;
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Integer, int[]> e : layers.entrySet()) {
            int[] l = e.getValue();
            boolean on = layerOn.getOrDefault(e.getKey(), layerShown(e.getKey()));
            out.append(e.getKey()).append('\t').append(l[0]).append("\t1\t").append(l[1]).append('\t').append(l[2]).append('\t').append(on ? 1 : 0).append('\n');
        }
        return out.toString();
    }

    // section TAB layer TAB colour TAB blanked TAB sheet TAB savedShown TAB loaded TAB part.
    @Implementation
    public synchronized String prtObjects() {
        StringBuilder out = new StringBuilder();
        for (Body b : bodies) {
            out.append(b.section).append('\t').append(b.layer).append('\t').append(b.colour).append('\t').append(b.hidden ? 1 : 0)
                    .append("\t0\t").append(b.hidden ? 0 : 1).append('\t').append(b.loaded ? 1 : 0).append('\t').append(parts.indexOf(b)).append('\n');
        }
        return out.toString();
    }

    @Implementation
    public String prtShowSections(byte[] data, double tol, int[] sections) {
        List<Body> read;
        try {
            read = parseSolids(data, tol);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return showSections(read, sections);
    }

    private synchronized String showSections(List<Body> read, int[] sections) {
        if (read.size() != bodies.size()) {
            return "文件与当前模型不一致";
        }
        int shown = 0;
        for (int s : sections) {
            if (s < 1 || s > bodies.size()) {
                return "找不到实体 " + s;
            }
            Body b = bodies.get(s - 1);
            take(b, read.get(s - 1));
            b.loaded = b.shown = true;
            shown++;
        }
        rebuildParts();
        return "文件已显示 " + shown + " 个实体";
    }

    @Implementation
    public long prtPreloadHidden(byte[] data, double tol, long gen) {
        return preload(parseSolids(data, tol), gen);
    }

    private synchronized long preload(List<Body> read, long gen) {
        if (gen == 0 || gen != generation || read.size() != bodies.size()) {
            return 0;
        }
        int added = 0;
        for (int i = 0; i < bodies.size(); i++) {
            Body b = bodies.get(i);
            if (!b.loaded) {
                take(b, read.get(i));
                b.loaded = true;
                b.shown = false;
                added++;
            }
        }
        if (added == 0) {
            return 0;
        }
        rebuildParts();
        return generation;
    }

    @Implementation
    public synchronized String prtDebugState() {
        StringBuilder out = new StringBuilder("generation " + generation + "\n");
        for (Body b : bodies) {
            out.append(b.section).append(' ').append(b.name).append(" layer ").append(b.layer).append(b.loaded ? " loaded" : "")
                    .append(b.shown ? " shown" : "").append('\n');
        }
        return out.toString();
    }

    // ---- 2D drawing: Drawing2D ----

    @Implementation
    public byte[] drawingData() {
        return Drawing2D.drawingData();
    }

    @Implementation
    public double[] drawingCamera() {
        return Drawing2D.drawingCamera();
    }

    @Implementation
    public void drawingFit() {
        Drawing2D.drawingFit();
    }

    @Implementation
    public void drawingLayerVisible(int layer, boolean visible) {
        Drawing2D.drawingLayerVisible(layer, visible);
    }

    @Implementation
    public double[] drawingMeasure(int op, double[] points) {
        return Drawing2D.drawingMeasure(op, points);
    }

    @Implementation
    public void drawingResize(int w, int h) {
        Drawing2D.drawingResize(w, h);
    }

    @Implementation
    public void drawingTouch(float[] xs, float[] ys, int action, long time) {
        Drawing2D.drawingTouch(xs, ys, action, time);
    }

    // ---- toolpaths ----

    // One cut-list row a line, 13 TAB-separated fields in CutItem's constructor order: depth, name,
    // tool, setup, showIndex, error, operation 0/1, colour, rapidMm, unknownFeedMm, knownSeconds,
    // previewReason, configuration. "" when the file holds no move.
    @Implementation
    public synchronized String toolpathLoad(byte[] data) {
        Pattern word = Pattern.compile("([A-Z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");
        Pattern directive = Pattern.compile("(?i)^\\s*(SETUP|OPERATION)\\s+(.*?)\\s*$");
        List<Path> found = new ArrayList<>();
        StringBuilder rows = new StringBuilder();
        double[] pos = new double[3];
        double feed = Double.NaN;
        String tool = "";
        String setup = "";
        String workOffset = "G54";
        int motion = 0;
        String name = null;
        List<Double> points = null;
        List<String> lines = null;
        double[] sums = new double[3];
        String preview = "";
        String[] text = new String(data, StandardCharsets.UTF_8).split("\r?\n|\r", -1);
        for (int n = 0; n <= text.length; n++) {
            String line = n < text.length ? text[n].trim() : "";
            String comment = "";
            int paren = line.indexOf('(');
            int semi = line.indexOf(';');
            int cut = paren >= 0 && (semi < 0 || paren < semi) ? paren : semi;
            if (cut >= 0) {
                comment = line.substring(cut + 1).replaceAll("\\)\\s*$", "");
                line = line.substring(0, cut);
            }
            Matcher d = directive.matcher(comment);
            boolean isDirective = d.matches();
            if (n == text.length || isDirective) {
                if (name != null) {
                    int show = points.size() > 3 ? found.size() : -1;
                    if (show >= 0) {
                        found.add(path(points, lines));
                    }
                    rows.append(setup.isEmpty() ? 0 : 1).append('\t').append(name).append('\t').append(tool).append('\t').append(setup)
                            .append('\t').append(show).append("\t\t1\t").append(colour(tool)).append('\t').append(sums[0]).append('\t')
                            .append(sums[1]).append('\t').append(sums[2]).append('\t').append(preview).append('\t').append(workOffset).append('\n');
                    name = null;
                }
                if (n == text.length) {
                    break;
                }
                String title = d.group(2).replace('\t', ' ');
                if (d.group(1).equalsIgnoreCase("SETUP")) {
                    setup = title;
                    rows.append("0\t").append(title).append("\t\t").append(title).append("\t-1\t\t0\t#8FA3B8\t0\t0\t0\t\t\n");
                } else {
                    name = title;
                    points = new ArrayList<>(List.of(pos[0], pos[1], pos[2]));
                    lines = new ArrayList<>();
                    sums = new double[3];
                    preview = "";
                }
                continue;
            }
            if (line.matches("(?i)\\s*(solid|endsolid|facet|endfacet|outer|endloop|vertex)\\b.*")) {
                continue;
            }
            Matcher m = word.matcher(line.toUpperCase(Locale.ROOT));
            double[] target = pos.clone();
            boolean move = false;
            while (m.find()) {
                char letter = m.group(1).charAt(0);
                double value = Double.parseDouble(m.group(2));
                if (letter == 'G' && value >= 0 && value <= 3 && value == Math.floor(value)) {
                    motion = (int) value;
                } else if (letter == 'G' && value >= 54 && value <= 59) {
                    workOffset = "G" + (int) value;
                } else if (letter == 'T') {
                    tool = "T" + (int) value;
                } else if (letter == 'F' && value > 0) {
                    feed = value;
                } else if (letter >= 'X' && letter <= 'Z') {
                    target[letter - 'X'] = value;
                    move = true;
                }
            }
            if (!move) {
                continue;
            }
            if (name == null) {
                name = "刀路 " + (found.size() + 1);
                points = new ArrayList<>(List.of(pos[0], pos[1], pos[2]));
                lines = new ArrayList<>();
                sums = new double[3];
                preview = "";
            }
            double length = Math.sqrt(sq(target[0] - pos[0]) + sq(target[1] - pos[1]) + sq(target[2] - pos[2]));
            if (motion == 0) {
                sums[0] += length;
            } else if (Double.isNaN(feed)) {
                sums[1] += length;
            } else {
                sums[2] += length / feed * 60;
            }
            if (motion >= 2) {
                preview = "圆弧按直线预览";
            }
            points.add(target[0]);
            points.add(target[1]);
            points.add(target[2]);
            lines.add(text[n].trim());
            pos = target;
        }
        paths = found;
        pathIndex = stockIndex = -1;
        stockEpoch++;
        return found.isEmpty() ? "" : rows.toString();
    }

    @Implementation
    public synchronized void toolpathShow(int index, boolean visible) {
        pathIndex = index >= 0 && index < paths.size() ? index : -1;
        pathVisible = visible;
    }

    @Implementation
    public synchronized void toolpathVisible(boolean visible) {
        pathVisible = visible;
    }

    @Implementation
    public synchronized float toolpathLength() {
        if (pathIndex < 0) {
            return 0;
        }
        double[] length = paths.get(pathIndex).length;
        return (float) length[length.length - 1];
    }

    // The tool at the given distance along the shown path: mode "line" answers the G-code line being
    // run there, any other mode the position "X… Y… Z…".
    @Implementation
    public synchronized String toolpathSeek(float position, String mode) {
        if (pathIndex < 0) {
            return "";
        }
        Path p = paths.get(pathIndex);
        int seg = segmentAt(p, position);
        if ("line".equals(mode)) {
            return p.lines[seg];
        }
        double span = p.length[seg + 1] - p.length[seg];
        double f = span > 0 ? Math.max(0, Math.min(1, (position - p.length[seg]) / span)) : 1;
        double[] at = new double[3];
        for (int c = 0; c < 3; c++) {
            at[c] = p.points[seg * 3 + c] + (p.points[seg * 3 + 3 + c] - p.points[seg * 3 + c]) * f;
        }
        return String.format(Locale.ROOT, "X%.3f Y%.3f Z%.3f", at[0], at[1], at[2]);
    }

    // Index -1 (a new stock margin) starts a new epoch. Otherwise the removal follows path index up
    // to the distance asked, at most 64 moves a call unless finalOnly; the record names the margin.
    @Implementation
    public synchronized String toolpathStock(int index, float distance, double margin, long epoch, boolean complete, long serial,
            boolean finalOnly) {
        if (index < 0) {
            stockEpoch++;
            stockIndex = -1;
            return "";
        }
        if (epoch != stockEpoch) {
            return "";
        }
        if (index >= paths.size()) {
            return "刀路 " + index + " 不存在";
        }
        Path p = paths.get(index);
        double target = Math.max(0, Math.min(distance, p.length[p.length.length - 1]));
        if (stockIndex != index || target < stockReached) {
            stockIndex = index;
            stockReached = 0;
        }
        int seg = segmentAt(p, stockReached);
        stockReached = finalOnly ? target : Math.min(target, p.length[Math.min(seg + 64, p.length.length - 1)]);
        return String.format(Locale.ROOT, "连续去料 余量%.2fmm \t%d\t%s\t%d", margin, index, Float.toString((float) stockReached),
                stockReached >= target ? 1 : 0);
    }

    @Implementation
    public synchronized long toolpathStockEpoch() {
        return stockEpoch;
    }

    @Implementation
    public synchronized void toolpathStockTarget(long epoch) {
        stockEpoch = epoch;
        stockIndex = -1;
    }

    // ---- RAR ----

    // One file entry a line: size TAB path (UTF-8, "/" separators, size -1 when unknown).
    @Implementation
    public String rarList(String archivePath) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Archive archive = new Archive(new File(archivePath))) {
            for (FileHeader h : archive.getFileHeaders()) {
                if (!h.isDirectory()) {
                    long size = h.getFullUnpackSize();
                    out.append(size >= 0 ? size : -1).append('\t').append(h.getFileName().replace('\\', '/')).append('\n');
                }
            }
        }
        return out.toString();
    }

    @Implementation
    public byte[] rarExtract(String archivePath, String entryName) throws Exception {
        try (Archive archive = new Archive(new File(archivePath))) {
            for (FileHeader h : archive.getFileHeaders()) {
                if (!h.isDirectory() && h.getFileName().replace('\\', '/').equals(entryName)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    archive.extractFile(h, out);
                    return out.toByteArray();
                }
            }
        }
        return null;
    }

    // ---- licence: no licence server and no key, so every check is refused ----

    @Implementation
    public String licenseCheck(String license, String deviceCode, long now) {
        return "BAD";
    }

    @Implementation
    public String licenseAuthorize(Context context, String code, long now) {
        return "OFFLINE";
    }

    // 12 upper-case hex digits of the seed's 64-bit FNV-1a hash, grouped XXXX-XXXX-XXXX.
    @Implementation
    public String licenseDeviceCode(String seed) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : seed.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        String hex = String.format("%012X", hash & 0xffffffffffffL);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8);
    }

    @Implementation
    public void licenseRevoke() {
    }

    // Days since 1970-01-01 (UTC) of the given time in milliseconds.
    @Implementation
    public long licenseToday(long now) {
        return Math.floorDiv(now, 86400000L);
    }

    // ---- helpers ----

    static List<Body> parseSolids(byte[] data, double tol) {
        double grid = tol > 0 ? tol : 1e-3;
        List<Body> read = new ArrayList<>();
        Body body = null;
        float[] buf = new float[0];
        int count = 0;
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n|\r");
        for (int n = 0; n < lines.length; n++) {
            if ((n & 1023) == 0) {
                progress = (int) (900L * n / lines.length);
            }
            String[] w = lines[n].trim().split("\\s+");
            String key = w[0].toLowerCase(Locale.ROOT);
            if (key.equals("solid")) {
                if (body != null) {
                    finish(body, buf, count, grid);
                }
                body = new Body();
                body.section = read.size() + 1;
                StringBuilder name = new StringBuilder();
                for (int i = 1; i < w.length; i++) {
                    if (w[i].matches("layer=\\d+")) {
                        body.layer = Integer.parseInt(w[i].substring(6));
                    } else if (w[i].equals("hidden")) {
                        body.hidden = true;
                    } else {
                        name.append(name.length() == 0 ? "" : " ").append(w[i]);
                    }
                }
                body.name = name.length() == 0 ? "零件" + body.section : name.toString();
                read.add(body);
                count = 0;
            } else if (body != null && key.equals("vertex")) {
                if (w.length < 4) {
                    throw new IllegalArgumentException("第 " + (n + 1) + " 行顶点缺少坐标");
                }
                if (count + 3 > buf.length) {
                    buf = Arrays.copyOf(buf, Math.max(96, buf.length * 2));
                }
                try {
                    for (int c = 1; c <= 3; c++) {
                        buf[count++] = Float.parseFloat(w[c]);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("第 " + (n + 1) + " 行坐标无效");
                }
            } else if (body != null && key.equals("endsolid")) {
                finish(body, buf, count, grid);
                body = null;
            }
        }
        if (body != null) {
            finish(body, buf, count, grid);
        }
        if (read.isEmpty()) {
            throw new IllegalArgumentException("没有找到实体：只能读取 ASCII STL（solid … endsolid）");
        }
        progress = 950;
        return read;
    }

    // Keeps whole triangles, groups them into faces by their normal (rounded to the tolerance),
    // and finds the part's centre.
    private static void finish(Body body, float[] buf, int count, double grid) {
        body.tri = Arrays.copyOf(buf, count - count % 9);
        body.face = new int[body.tri.length / 9];
        Map<String, Integer> faces = new HashMap<>();
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int t = 0; t < body.tri.length; t += 9) {
            double[] n = normal(body.tri, t);
            String key = Math.round(n[0] / grid) + "," + Math.round(n[1] / grid) + "," + Math.round(n[2] / grid);
            body.face[t / 9] = faces.computeIfAbsent(key, k -> faces.size() + 1);
            for (int i = 0; i < 9; i++) {
                box[i % 3] = Math.min(box[i % 3], body.tri[t + i]);
                box[i % 3 + 3] = Math.max(box[i % 3 + 3], body.tri[t + i]);
            }
        }
        body.faces = faces.size();
        for (int c = 0; c < 3 && body.tri.length > 0; c++) {
            body.centre[c] = (box[c] + box[c + 3]) / 2;
        }
    }

    private static void take(Body to, Body from) {
        to.tri = from.tri;
        to.face = from.face;
        to.faces = from.faces;
        to.centre = from.centre;
    }

    private static void setModel(List<Body> read) {
        bodies = read;
        drawing = false;
        layerOn = new HashMap<>();
        highlight = longPart = -1;
        longFace = 0;
        explodeGen = 0;
        explodeAmount = 0;
        picks.clear();
        sectionPos = 0.5f;
        sectionFlipped = false;
        for (Body b : read) {
            b.shown = b.loaded;
        }
        rebuildParts();
        resetView();
        fit();
    }

    private static void rebuildParts() {
        parts = new ArrayList<>();
        for (Body b : bodies) {
            if (b.loaded) {
                parts.add(b);
            }
        }
        generation = ++counter;
    }

    private static int triangleTotal() {
        int n = 0;
        for (Body b : parts) {
            n += b.tri.length / 9;
        }
        return n;
    }

    private static boolean visible(Body b) {
        return b.shown && (b.layer == 0 || layerOn.getOrDefault(b.layer, layerShown(b.layer)));
    }

    // A layer starts on when one of its bodies is saved as shown.
    private static boolean layerShown(int layer) {
        for (Body b : bodies) {
            if (b.layer == layer && !b.hidden) {
                return true;
            }
        }
        return false;
    }

    private static double[] offset(Body b) {
        double[] off = new double[3];
        if (explodeGen != 0 && explodeGen == generation) {
            for (int c = 0; c < 3; c++) {
                off[c] = explodeMode == 0 || explodeMode == c + 1 ? b.dir[c] * explodeAmount : 0;
            }
        }
        return off;
    }

    private static double[] bounds(boolean visibleOnly) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Body b : parts) {
            if (visibleOnly && !visible(b)) {
                continue;
            }
            double[] off = visibleOnly ? offset(b) : new double[3];
            for (int i = 0; i < b.tri.length; i++) {
                box[i % 3] = Math.min(box[i % 3], b.tri[i] + off[i % 3]);
                box[i % 3 + 3] = Math.max(box[i % 3 + 3], b.tri[i] + off[i % 3]);
            }
        }
        if (box[0] > box[3]) {
            return new double[6];
        }
        return box;
    }

    private static String boxText() {
        double[] b = bounds(true);
        return String.format(Locale.ROOT, "包围盒 X %.3f × Y %.3f × Z %.3f mm", b[3] - b[0], b[4] - b[1], b[5] - b[2]);
    }

    private static void resetView() {
        yaw = -Math.PI / 6;
        pitch = Math.PI / 8;
        zoom = 1;
        panX = panY = 0;
    }

    private static void fit() {
        double[] b = bounds(true);
        fitCentre = new double[]{(b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2};
        fitSize = Math.max(Math.sqrt(sq(b[3] - b[0]) + sq(b[4] - b[1]) + sq(b[5] - b[2])), 1e-6);
    }

    // Orthographic view: yaw turns about Z, pitch tilts towards the top view. Answers {x, y, depth}
    // in surface pixels, depth growing towards the viewer.
    private static double[] project(double[] p) {
        double vx = p[0] - fitCentre[0];
        double vy = p[1] - fitCentre[1];
        double vz = p[2] - fitCentre[2];
        double x1 = vx * Math.cos(yaw) - vy * Math.sin(yaw);
        double y1 = vx * Math.sin(yaw) + vy * Math.cos(yaw);
        double up = vz * Math.cos(pitch) + y1 * Math.sin(pitch);
        double toward = -y1 * Math.cos(pitch) + vz * Math.sin(pitch);
        int w = Math.max(width, 1);
        int h = Math.max(height, 1);
        double scale = 0.8 * Math.min(w, h) / fitSize * zoom;
        return new double[]{w / 2.0 + panX + x1 * scale, h / 2.0 + panY - up * scale, toward};
    }

    // The nearest visible triangle under a surface point: {part, triangle, x, y, z} or null.
    private static double[] pick(float x, float y) {
        double[] best = null;
        for (int p = 0; p < parts.size(); p++) {
            Body b = parts.get(p);
            if (!visible(b)) {
                continue;
            }
            double[] off = offset(b);
            for (int t = 0; t < b.tri.length; t += 9) {
                double[][] v = new double[3][];
                double[][] s = new double[3][];
                for (int k = 0; k < 3; k++) {
                    v[k] = new double[]{b.tri[t + k * 3] + off[0], b.tri[t + k * 3 + 1] + off[1], b.tri[t + k * 3 + 2] + off[2]};
                    s[k] = project(v[k]);
                }
                double det = (s[1][1] - s[2][1]) * (s[0][0] - s[2][0]) + (s[2][0] - s[1][0]) * (s[0][1] - s[2][1]);
                if (det == 0) {
                    continue;
                }
                double l0 = ((s[1][1] - s[2][1]) * (x - s[2][0]) + (s[2][0] - s[1][0]) * (y - s[2][1])) / det;
                double l1 = ((s[2][1] - s[0][1]) * (x - s[2][0]) + (s[0][0] - s[2][0]) * (y - s[2][1])) / det;
                double l2 = 1 - l0 - l1;
                if (l0 < 0 || l1 < 0 || l2 < 0) {
                    continue;
                }
                double depth = l0 * s[0][2] + l1 * s[1][2] + l2 * s[2][2];
                if (best == null || depth > best[5]) {
                    best = new double[]{p, t / 9, l0 * v[0][0] + l1 * v[1][0] + l2 * v[2][0], l0 * v[0][1] + l1 * v[1][1] + l2 * v[2][1],
                            l0 * v[0][2] + l1 * v[1][2] + l2 * v[2][2], depth};
                }
            }
        }
        return best;
    }

    private static double[] normal(float[] t, int i) {
        double ux = t[i + 3] - t[i];
        double uy = t[i + 4] - t[i + 1];
        double uz = t[i + 5] - t[i + 2];
        double vx = t[i + 6] - t[i];
        double vy = t[i + 7] - t[i + 1];
        double vz = t[i + 8] - t[i + 2];
        double[] n = {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
        double len = Math.sqrt(sq(n[0]) + sq(n[1]) + sq(n[2]));
        return len > 0 ? new double[]{n[0] / len, n[1] / len, n[2] / len} : new double[3];
    }

    private static Path path(List<Double> points, List<String> lines) {
        Path p = new Path();
        p.points = new double[points.size()];
        for (int i = 0; i < p.points.length; i++) {
            p.points[i] = points.get(i);
        }
        p.lines = lines.toArray(new String[0]);
        p.length = new double[p.points.length / 3];
        for (int k = 1; k < p.length.length; k++) {
            int i = k * 3;
            p.length[k] = p.length[k - 1] + Math.sqrt(sq(p.points[i] - p.points[i - 3]) + sq(p.points[i + 1] - p.points[i - 2]) + sq(p.points[i + 2] - p.points[i - 1]));
        }
        return p;
    }

    // The move (0-based) that holds the given distance.
    private static int segmentAt(Path p, double distance) {
        int seg = 0;
        while (seg < p.lines.length - 1 && p.length[seg + 1] < distance) {
            seg++;
        }
        return seg;
    }

    private static String colour(String tool) {
        return tool.isEmpty() ? "#9E9E9E" : TOOL_COLOURS[Math.floorMod(Integer.parseInt(tool.substring(1)), TOOL_COLOURS.length)];
    }

    private static double sq(double v) {
        return v * v;
    }
}
