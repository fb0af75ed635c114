/*
 * Stand-in for the native 2D core of xyhone_core (the CAD kernel's drawing reader, camera and
 * measuring), which is not rebuilt. ShadowNative forwards Native's 2D methods to the static methods
 * here, which have the same names and signatures.
 *
 * It reads a small subset of ASCII DXF: the LAYER table (name, ACI colour, off/frozen) and the
 * entities LINE, CIRCLE, ARC, LWPOLYLINE (with bulges) and TEXT, each with its layer (code 8) and
 * ACI colour (code 62). drawingData() returns the "XYDRAW01" container whose body is read by
 * app.canvas.DrawingBuilder (its layout is written there). The camera (scale in px per unit and
 * centre, world y up) follows drawingResize, drawingFit and drawingTouch: one finger pans, two
 * fingers zoom, a double tap fits.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class Drawing2D {
    static final class Layer {
        String name;
        int argb;
        boolean visible;
    }

    static final class Shape {
        int layer;
        int argb;
        double[] points;
        boolean closed;
        double[] circle;
        List<double[]> straight = new ArrayList<>();
        String text;
        double x, y, height, rotation, oblique, widthFactor = 1.0;
    }

    private static List<Layer> layers = new ArrayList<>();
    private static List<Shape> shapes = new ArrayList<>();
    private static boolean loaded;
    private static int width, height;
    private static double scale = 1.0, centerX, centerY;
    private static float[] lastXs = new float[0], lastYs = new float[0];
    private static boolean moved;
    private static long downTime, lastTapTime = Long.MIN_VALUE / 2;
    private static float downX, downY, lastTapX, lastTapY;

    private Drawing2D() {
    }

    public static synchronized void reset() {
        layers = new ArrayList<>();
        shapes = new ArrayList<>();
        loaded = false;
        width = height = 0;
        scale = 1.0;
        centerX = centerY = 0.0;
        lastXs = lastYs = new float[0];
        lastTapTime = Long.MIN_VALUE / 2;
    }

    // ---- reading ----

    public static synchronized String loadDrawing(byte[] data, String name) {
        if (data.length >= 4 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).startsWith("AC10")) {
            return "暂不支持 DWG 图纸，请另存为 ASCII DXF 后再打开";
        }
        if (new String(data, 0, Math.min(data.length, 22), StandardCharsets.ISO_8859_1).startsWith("AutoCAD Binary DXF")) {
            return "暂不支持二进制 DXF，请另存为 ASCII DXF 后再打开";
        }
        List<Layer> readLayers = new ArrayList<>();
        Map<String, Integer> layerIds = new LinkedHashMap<>();
        List<Shape> readShapes = new ArrayList<>();
        try {
            String[] lines = decode(data).split("\r\n|\n|\r", -1);
            List<Integer> codes = new ArrayList<>();
            List<String> values = new ArrayList<>();
            String section = "";
            String type = null;
            for (int i = 0; i + 1 < lines.length; i += 2) {
                int code = Integer.parseInt(lines[i].trim());
                String value = lines[i + 1].trim();
                if (code != 0) {
                    codes.add(code);
                    values.add(value);
                    continue;
                }
                if (type != null) {
                    section = record(section, type, codes, values, readLayers, layerIds, readShapes);
                }
                type = value;
                codes.clear();
                values.clear();
                if (value.equals("EOF")) {
                    break;
                }
            }
            if (type != null && !type.equals("EOF")) {
                record(section, type, codes, values, readLayers, layerIds, readShapes);
            }
        } catch (RuntimeException e) {
            return "DXF 图纸格式错误，无法读取：" + e.getMessage();
        }
        if (!layerIds.containsKey("0")) {
            layerId("0", readLayers, layerIds);
        }
        layers = readLayers;
        shapes = readShapes;
        loaded = true;
        scale = 1.0;
        centerX = centerY = 0.0;
        drawingFit();
        return "文件已读取：" + shapes.size() + " 个对象，" + layers.size() + " 个图层";
    }

    private static String decode(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            // Older DXF files of Chinese CAD systems are written in the ANSI_936 code page.
            return new String(data, Charset.forName("GB18030"));
        }
    }

    /** Handles one record (a type with its group codes) and returns the section it leaves open. */
    private static String record(String section, String type, List<Integer> codes, List<String> values, List<Layer> readLayers,
            Map<String, Integer> layerIds, List<Shape> readShapes) {
        if (type.equals("SECTION")) {
            return text(codes, values, 2, "");
        }
        if (type.equals("ENDSEC")) {
            return "";
        }
        if (section.equals("TABLES") && type.equals("LAYER")) {
            int colour = (int) number(codes, values, 62, 7);
            int id = layerId(text(codes, values, 2, "0"), readLayers, layerIds);
            Layer layer = readLayers.get(id);
            layer.argb = aci(Math.abs(colour));
            layer.visible = colour >= 0 && ((int) number(codes, values, 70, 0) & 1) == 0;
            return section;
        }
        if (!section.equals("ENTITIES")) {
            return section;
        }
        Shape shape = new Shape();
        shape.layer = layerId(text(codes, values, 8, "0"), readLayers, layerIds);
        int colour = (int) number(codes, values, 62, 256);
        shape.argb = colour >= 1 && colour <= 255 ? aci(colour) : 0;
        double x = number(codes, values, 10, 0);
        double y = number(codes, values, 20, 0);
        switch (type) {
            case "LINE": {
                double x2 = number(codes, values, 11, 0);
                double y2 = number(codes, values, 21, 0);
                shape.points = new double[]{x, y, x2, y2};
                shape.straight.add(shape.points.clone());
                break;
            }
            case "CIRCLE":
            case "ARC": {
                double r = number(codes, values, 40, 0);
                if (!(r > 0)) {
                    throw new IllegalArgumentException(type + " 半径无效");
                }
                boolean full = type.equals("CIRCLE");
                double start = full ? 0 : Math.toRadians(number(codes, values, 50, 0));
                double end = full ? 2 * Math.PI : Math.toRadians(number(codes, values, 51, 360));
                while (end <= start) {
                    end += 2 * Math.PI;
                }
                shape.points = arc(x, y, r, start, end - start, !full);
                shape.closed = full;
                shape.circle = new double[]{x, y, r};
                break;
            }
            case "LWPOLYLINE": {
                List<double[]> vertices = new ArrayList<>();
                for (int i = 0; i < codes.size(); i++) {
                    int code = codes.get(i);
                    if (code == 10) {
                        vertices.add(new double[]{Double.parseDouble(values.get(i)), 0, 0});
                    } else if (code == 20 && !vertices.isEmpty()) {
                        vertices.get(vertices.size() - 1)[1] = Double.parseDouble(values.get(i));
                    } else if (code == 42 && !vertices.isEmpty()) {
                        vertices.get(vertices.size() - 1)[2] = Double.parseDouble(values.get(i));
                    }
                }
                if (vertices.isEmpty()) {
                    throw new IllegalArgumentException("LWPOLYLINE 没有顶点");
                }
                shape.closed = ((int) number(codes, values, 70, 0) & 1) != 0;
                List<Double> points = new ArrayList<>();
                int edges = shape.closed ? vertices.size() : vertices.size() - 1;
                points.add(vertices.get(0)[0]);
                points.add(vertices.get(0)[1]);
                for (int i = 0; i < edges; i++) {
                    double[] a = vertices.get(i);
                    double[] b = vertices.get((i + 1) % vertices.size());
                    if (a[2] == 0.0) {
                        shape.straight.add(new double[]{a[0], a[1], b[0], b[1]});
                        if (i + 1 < vertices.size()) {
                            points.add(b[0]);
                            points.add(b[1]);
                        }
                        continue;
                    }
                    // A bulge is tan(angle / 4) of the arc to the next vertex, positive counter-clockwise.
                    double sweep = 4 * Math.atan(a[2]);
                    double offset = (1 - a[2] * a[2]) / (4 * a[2]);
                    double cx = (a[0] + b[0]) / 2 - (b[1] - a[1]) * offset;
                    double cy = (a[1] + b[1]) / 2 + (b[0] - a[0]) * offset;
                    double r = Math.hypot(a[0] - cx, a[1] - cy);
                    double[] bend = arc(cx, cy, r, Math.atan2(a[1] - cy, a[0] - cx), sweep, true);
                    // The arc's first point is the vertex already added; the closing vertex is not repeated.
                    int last = i + 1 < vertices.size() ? bend.length : bend.length - 2;
                    for (int k = 2; k < last; k++) {
                        points.add(bend[k]);
                    }
                }
                shape.points = new double[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    shape.points[i] = points.get(i);
                }
                break;
            }
            case "TEXT": {
                shape.text = text(codes, values, 1, "").replace("%%c", "Φ").replace("%%C", "Φ").replace("%%d", "°")
                        .replace("%%D", "°").replace("%%p", "±").replace("%%P", "±");
                shape.x = x;
                shape.y = y;
                shape.height = number(codes, values, 40, 2.5);
                shape.rotation = Math.toRadians(number(codes, values, 50, 0));
                shape.oblique = Math.toRadians(number(codes, values, 51, 0));
                shape.widthFactor = number(codes, values, 41, 1);
                break;
            }
            default:
                return section;
        }
        readShapes.add(shape);
        return section;
    }

    private static int layerId(String name, List<Layer> readLayers, Map<String, Integer> layerIds) {
        Integer id = layerIds.get(name);
        if (id == null) {
            Layer layer = new Layer();
            layer.name = name;
            layer.argb = aci(7);
            layer.visible = true;
            id = readLayers.size();
            readLayers.add(layer);
            layerIds.put(name, id);
        }
        return id;
    }

    private static String text(List<Integer> codes, List<String> values, int code, String fallback) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i) == code) {
                return values.get(i);
            }
        }
        return fallback;
    }

    private static double number(List<Integer> codes, List<String> values, int code, double fallback) {
        String value = text(codes, values, code, null);
        return value == null ? fallback : Double.parseDouble(value);
    }

    /** Points of an arc from angle start through sweep (radians); includeEnd adds the end point. */
    private static double[] arc(double cx, double cy, double r, double start, double sweep, boolean includeEnd) {
        int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / (2 * Math.PI) * 72));
        int count = includeEnd ? steps + 1 : steps;
        double[] points = new double[count * 2];
        for (int k = 0; k < count; k++) {
            double angle = start + sweep * k / steps;
            points[k * 2] = cx + r * Math.cos(angle);
            points[k * 2 + 1] = cy + r * Math.sin(angle);
        }
        return points;
    }

    /** AutoCAD Color Index to ARGB: 1-9 fixed, 10-249 hue rows of ten shades, 250-255 greys. */
    static int aci(int index) {
        int[] fixed = {0xFFFFFF, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFFFFFF, 0x808080, 0xC0C0C0};
        int[] greys = {0x333333, 0x505050, 0x696969, 0x828282, 0xBEBEBE, 0xFFFFFF};
        if (index >= 250 && index <= 255) {
            return 0xFF000000 | greys[index - 250];
        }
        if (index < 10 || index > 255) {
            return 0xFF000000 | fixed[index >= 0 && index < 10 ? index : 7];
        }
        double hue = (index / 10 - 1) * 15.0;
        double value = new double[]{1.0, 0.8, 0.6, 0.5, 0.3}[(index % 10) / 2];
        double saturation = index % 2 == 0 ? 1.0 : 0.5;
        int rgb = 0;
        for (double n : new double[]{5, 3, 1}) {
            double k = (n + hue / 60.0) % 6;
            double channel = value - value * saturation * Math.max(0, Math.min(Math.min(k, 4 - k), 1));
            rgb = rgb << 8 | (int) Math.round(channel * 255);
        }
        return 0xFF000000 | rgb;
    }

    // ---- the XYDRAW01 container ----

    public static synchronized byte[] drawingData() {
        if (!loaded) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("XYDRAW01".getBytes(StandardCharsets.US_ASCII));
        putInt(out, 3);
        putInt(out, layers.size());
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            putInt(out, i);
            putString(out, layer.name);
            out.write(layer.visible ? 1 : 0);
            putColour(out, layer.argb);
        }
        putInt(out, shapes.size());
        for (Shape shape : shapes) {
            int argb = shape.argb != 0 ? shape.argb : layers.get(shape.layer).argb;
            out.write(shape.text == null ? 0 : 1);
            putInt(out, shape.layer);
            if (shape.text == null) {
                putColour(out, argb);
                putDouble(out, 0.25);
                putInt(out, 0);
                out.write(0);
                out.write(1);
                putInt(out, 1);
                putInt(out, shape.points.length / 2);
                for (double value : shape.points) {
                    putDouble(out, value);
                }
                out.write(shape.closed ? 1 : 0);
                out.write(shape.circle != null ? 1 : 0);
                if (shape.circle != null) {
                    for (double value : shape.circle) {
                        putDouble(out, value);
                    }
                }
                putInt(out, shape.straight.size());
                for (double[] segment : shape.straight) {
                    for (double value : segment) {
                        putDouble(out, value);
                    }
                }
            } else {
                for (double value : new double[]{shape.x, shape.y, shape.height, shape.rotation, shape.oblique,
                        shape.widthFactor}) {
                    putDouble(out, value);
                }
                putColour(out, argb);
                putString(out, "xy-system-0");
                putInt(out, 1);
                putString(out, shape.text);
            }
        }
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        putInt(out, (int) crc.getValue());
        return out.toByteArray();
    }

    private static void putInt(ByteArrayOutputStream out, int value) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    private static void putDouble(ByteArrayOutputStream out, double value) {
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
    }

    private static void putString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(out, bytes.length);
        out.writeBytes(bytes);
    }

    /** Colours are written as the bytes R, G, B, A. */
    private static void putColour(ByteArrayOutputStream out, int argb) {
        out.write(argb >> 16 & 255);
        out.write(argb >> 8 & 255);
        out.write(argb & 255);
        out.write(argb >>> 24);
    }

    // ---- camera ----

    public static synchronized double[] drawingCamera() {
        return new double[]{scale, centerX, centerY};
    }

    public static synchronized void drawingResize(int w, int h) {
        width = w;
        height = h;
    }

    public static synchronized void drawingLayerVisible(int layer, boolean visible) {
        if (layer >= 0 && layer < layers.size()) {
            layers.get(layer).visible = visible;
        }
    }

    /** Fits the visible shapes (all shapes when none is visible) into the view with a 5% margin. */
    public static synchronized void drawingFit() {
        double[] box = bounds(true);
        if (box == null) {
            box = bounds(false);
        }
        if (box == null || width <= 0 || height <= 0) {
            return;
        }
        double w = box[2] - box[0];
        double h = box[3] - box[1];
        centerX = box[0] * 0.5 + box[2] * 0.5;
        centerY = box[1] * 0.5 + box[3] * 0.5;
        double fit = Math.min(w > 0 ? width / w : Double.POSITIVE_INFINITY, h > 0 ? height / h : Double.POSITIVE_INFINITY);
        scale = Double.isInfinite(fit) ? 1.0 : fit * 0.9;
    }

    private static double[] bounds(boolean visibleOnly) {
        double[] box = null;
        for (Shape shape : shapes) {
            if (visibleOnly && !layers.get(shape.layer).visible) {
                continue;
            }
            double[] points = shape.points;
            if (shape.text != null) {
                // Text width is estimated: about 0.85 of the height per Latin and 1.4 per other character.
                double advance = 0;
                for (char c : shape.text.toCharArray()) {
                    advance += (c < 128 ? 0.85 : 1.4) * shape.height * shape.widthFactor;
                }
                double cos = Math.cos(shape.rotation);
                double sin = Math.sin(shape.rotation);
                points = new double[]{shape.x, shape.y, shape.x + advance * cos, shape.y + advance * sin,
                        shape.x - shape.height * sin, shape.y + shape.height * cos,
                        shape.x + advance * cos - shape.height * sin, shape.y + advance * sin + shape.height * cos};
            }
            for (int i = 0; i < points.length; i += 2) {
                if (box == null) {
                    box = new double[]{points[i], points[i + 1], points[i], points[i + 1]};
                }
                box[0] = Math.min(box[0], points[i]);
                box[1] = Math.min(box[1], points[i + 1]);
                box[2] = Math.max(box[2], points[i]);
                box[3] = Math.max(box[3], points[i + 1]);
            }
        }
        return box;
    }

    /**
     * Phase 0 down (also a further finger), 1 move, 2 up (with the fingers that remain), 3 cancel.
     * One finger pans; two fingers zoom about their midpoint, which also follows the fingers. A
     * second short, still tap within 350 ms and 40 px of the first fits the drawing.
     */
    public static synchronized void drawingTouch(float[] xs, float[] ys, int phase, long time) {
        if (phase == 0 && xs.length == 1) {
            moved = false;
            downTime = time;
            downX = xs[0];
            downY = ys[0];
        } else if (xs.length > 1 || phase == 3) {
            moved = true;
        }
        if (phase == 1 && xs.length == lastXs.length && xs.length > 0 && scale > 0) {
            if (xs.length == 1) {
                centerX -= (xs[0] - lastXs[0]) / scale;
                centerY += (ys[0] - lastYs[0]) / scale;
                moved |= Math.hypot(xs[0] - downX, ys[0] - downY) > 8;
            } else {
                double before = Math.hypot(lastXs[1] - lastXs[0], lastYs[1] - lastYs[0]);
                double after = Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
                double midX = (lastXs[0] + lastXs[1]) / 2.0;
                double midY = (lastYs[0] + lastYs[1]) / 2.0;
                // The world point under the old midpoint stays under the new midpoint.
                double worldX = centerX + (midX - width / 2.0) / scale;
                double worldY = centerY - (midY - height / 2.0) / scale;
                if (before > 0 && after > 0) {
                    scale *= after / before;
                }
                centerX = worldX - ((xs[0] + xs[1]) / 2.0 - width / 2.0) / scale;
                centerY = worldY + ((ys[0] + ys[1]) / 2.0 - height / 2.0) / scale;
            }
        }
        if (phase == 2 && xs.length == 0 && !moved && time - downTime < 300) {
            if (time - lastTapTime < 350 && Math.hypot(downX - lastTapX, downY - lastTapY) < 40) {
                drawingFit();
                lastTapTime = Long.MIN_VALUE / 2;
            } else {
                lastTapTime = time;
                lastTapX = downX;
                lastTapY = downY;
            }
        }
        lastXs = phase == 3 ? new float[0] : xs.clone();
        lastYs = phase == 3 ? new float[0] : ys.clone();
    }

    // ---- measuring ----

    /**
     * Op 1 [x1,y1,x2,y2] gives [distance]. Op 4 two lines (8 values) give [angle between them,
     * 0..π/2]. Op 5 [cx,cy,r] gives [diameter, cx, cy]. Op 6 two lines give [distance, xa, ya, xb,
     * yb]: for parallel lines the distance between the lines, measured from the middle of line B,
     * otherwise the shortest distance between the segments. Anything else gives null.
     */
    public static synchronized double[] drawingMeasure(int op, double[] p) {
        if (op == 1 && p.length == 4) {
            return new double[]{Math.hypot(p[2] - p[0], p[3] - p[1])};
        }
        if (op == 5 && p.length == 3 && p[2] > 0) {
            return new double[]{2 * p[2], p[0], p[1]};
        }
        if ((op != 4 && op != 6) || p.length != 8) {
            return null;
        }
        double ax = p[2] - p[0], ay = p[3] - p[1], bx = p[6] - p[4], by = p[7] - p[5];
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        if (!(la > 0) || !(lb > 0)) {
            return null;
        }
        double cross = ax * by - ay * bx;
        if (op == 4) {
            double angle = Math.abs(Math.atan2(cross, ax * bx + ay * by));
            return new double[]{angle > Math.PI / 2 ? Math.PI - angle : angle};
        }
        if (Math.abs(cross) <= 1e-9 * la * lb) {
            double mx = (p[4] + p[6]) / 2, my = (p[5] + p[7]) / 2;
            double t = ((mx - p[0]) * ax + (my - p[1]) * ay) / (la * la);
            double fx = p[0] + ax * t, fy = p[1] + ay * t;
            return new double[]{Math.hypot(mx - fx, my - fy), fx, fy, mx, my};
        }
        // Crossing segments meet at distance 0; otherwise the nearest pair involves an end point.
        double s = ((p[4] - p[0]) * by - (p[5] - p[1]) * bx) / cross;
        double u = ((p[4] - p[0]) * ay - (p[5] - p[1]) * ax) / cross;
        if (s >= 0 && s <= 1 && u >= 0 && u <= 1) {
            double ix = p[0] + ax * s, iy = p[1] + ay * s;
            return new double[]{0, ix, iy, ix, iy};
        }
        double[] best = null;
        for (int end = 0; end < 4; end++) {
            boolean onA = end < 2;
            double px = p[(onA ? 4 : 0) + (end % 2) * 2], py = p[(onA ? 5 : 1) + (end % 2) * 2];
            double sx = onA ? p[0] : p[4], sy = onA ? p[1] : p[5];
            double dx = onA ? ax : bx, dy = onA ? ay : by, len = onA ? la : lb;
            double t = Math.max(0, Math.min(1, ((px - sx) * dx + (py - sy) * dy) / (len * len)));
            double fx = sx + dx * t, fy = sy + dy * t;
            double d = Math.hypot(px - fx, py - fy);
            if (best == null || d < best[0]) {
                best = onA ? new double[]{d, fx, fy, px, py} : new double[]{d, px, py, fx, fy};
            }
        }
        return best;
    }
}
