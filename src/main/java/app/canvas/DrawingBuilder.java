/*
 * Builds the 2D scene from Native.drawingData(). The container ("XYDRAW01", int32 version 3, body,
 * CRC32) is checked by BinaryCacheReader. The body, all little-endian, is:
 *
 *   body     = count L, L x layer, count E, E x entity
 *   layer    = int32 id, string name, bool visible, colour
 *   entity   = u8 kind, int32 layer id, then kind 0 a path or kind 1 a text
 *   path     = stroke, bool filled, bool pickable, count C (at least 1), C x contour
 *   contour  = count P (at least 1), P x (f64 x, f64 y), bool closed,
 *              bool circle [f64 centre x, f64 centre y, f64 radius],
 *              count S, S x (f64 x1, f64 y1, f64 x2, f64 y2)    straight segments of the contour
 *   text     = f64 x, y (baseline start), height (cap height), rotation, oblique (radians),
 *              width factor, colour, string font key ("xy-system-N"), count N, N x string line
 *   stroke   = colour, f64 width in mm, count D, D x f64 dash length (> 0, world units)
 *   colour   = 4 bytes R, G, B, A
 *   count    = int32 >= 0;  bool = u8 0 or 1;  string = int32 byte length, UTF-8 bytes
 *
 * Coordinates are world units with y up. Circles and arcs come as their points plus the circle.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Paint;

import app.drawing.BinaryCacheReader;
import app.drawing.CircleSource;
import app.drawing.Contour;
import app.drawing.Face;
import app.drawing.Layer;
import app.drawing.PaintKey;
import app.drawing.SceneData;
import app.drawing.ShapeData;
import app.drawing.ShapeSegment;
import app.drawing.Stroke;
import app.drawing.SystemFontLoader;
import app.drawing.ToolpathSegment;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.ArraysKt;

public final class DrawingBuilder {
    /** Text size of the text paints; ShapeSegment's text scale maps it to world units. */
    public static final float TEXT_SIZE = 100.0F;

    private DrawingBuilder() {
    }

    public static SceneData build(Context context, byte[] data) throws CharacterCodingException {
        BinaryCacheReader reader = new BinaryCacheReader(data);
        ArrayList layers = new ArrayList();
        int layerCount = reader.readCount(65536, 13);
        for (int i = 0; i < layerCount; i++) {
            int id = reader.buffer.getInt();
            String name = reader.readString();
            boolean visible = reader.readBoolean();
            layers.add(new Layer(id, name, visible, reader.readColor()));
        }
        ArrayList entities = new ArrayList();
        HashMap<PaintKey, Paint> paints = new HashMap<>();
        int entityCount = reader.readCount(2_000_000, 5);
        for (int i = 0; i < entityCount; i++) {
            int kind = reader.readUnsignedByte();
            int layerId = reader.buffer.getInt();
            if (kind == 0) {
                entities.add(readPath(reader, layerId, i, paints));
            } else if (kind == 1) {
                entities.add(readText(reader, layerId, context));
            } else {
                throw new IllegalArgumentException("图纸对象类型无效");
            }
        }
        return new SceneData(layers, entities, new ArrayList(), new ArrayList());
    }

    private static ToolpathSegment readPath(BinaryCacheReader reader, int layerId, int order, HashMap<PaintKey, Paint> paints) {
        Stroke stroke = reader.readStroke();
        boolean filled = reader.readBoolean();
        boolean pickable = reader.readBoolean();
        int contourCount = reader.readCount(2_000_000, 4);
        if (contourCount == 0) {
            throw new IllegalArgumentException("图纸路径为空");
        }
        ArrayList contours = new ArrayList(contourCount);
        double[] bounds = null;
        for (int c = 0; c < contourCount; c++) {
            double[] points = reader.readPoints(1);
            boolean closed = reader.readBoolean();
            CircleSource circle = null;
            if (reader.readBoolean()) {
                double centerX = reader.readCoordinate();
                double centerY = reader.readCoordinate();
                circle = new CircleSource(reader.readCoordinate(), new double[]{centerX, centerY});
            }
            int segmentCount = reader.readCount(2_000_000, 32);
            ArrayList segments = new ArrayList(segmentCount);
            for (int s = 0; s < segmentCount; s++) {
                segments.add(new double[]{reader.readCoordinate(), reader.readCoordinate(), reader.readCoordinate(),
                        reader.readCoordinate()});
            }
            Contour contour = new Contour(points, closed, circle, segments);
            contours.add(contour);
            double[] b = contour.bounds;
            bounds = bounds == null ? b.clone() : new double[]{Math.min(bounds[0], b[0]), Math.min(bounds[1], b[1]),
                    Math.max(bounds[2], b[2]), Math.max(bounds[3], b[3])};
        }
        PaintKey key = new PaintKey(stroke.color, stroke.width, ArraysKt.asList(stroke.dashPattern), filled);
        Paint paint = paints.get(key);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(stroke.color);
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paints.put(key, paint);
        }
        float[] dash = null;
        if (stroke.dashPattern.length > 0) {
            dash = new float[stroke.dashPattern.length];
            for (int d = 0; d < dash.length; d++) {
                dash[d] = (float) stroke.dashPattern[d];
            }
        }
        // The origin is the centre of the bounds, so path coordinates stay small as floats.
        return new ToolpathSegment(layerId, bounds[0] * 0.5 + bounds[2] * 0.5, bounds[1] * 0.5 + bounds[3] * 0.5, bounds,
                paint, stroke.width, filled, order, contours, pickable, dash);
    }

    private static ShapeSegment readText(BinaryCacheReader reader, int layerId, Context context) throws CharacterCodingException {
        double x = reader.readCoordinate();
        double y = reader.readCoordinate();
        double height = reader.readCoordinate();
        double rotation = reader.readCoordinate();
        double oblique = reader.readCoordinate();
        double widthFactor = reader.readCoordinate();
        int color = reader.readColor();
        String fontKey = reader.readString();
        int lineCount = reader.readCount(65536, 4);
        ArrayList lines = new ArrayList(lineCount);
        for (int i = 0; i < lineCount; i++) {
            lines.add(reader.readString());
        }
        Face face = SystemFontLoader.INSTANCE.findFont(context, fontKey);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(color);
        paint.setTypeface(face.typeface);
        paint.setTextSize(TEXT_SIZE);
        // The cap height of the face, in paint units, is scaled to the text height in world units.
        // Lines follow each other at 5/3 of the cap height.
        float textScale = (float) (height / (face.cap * TEXT_SIZE));
        float lineSpacing = (float) (face.cap * TEXT_SIZE * 5.0 / 3.0);
        double advance = 0.0;
        for (Object line : lines) {
            advance = Math.max(advance, SystemFontLoader.measureAdvance(paint, (String) line));
        }
        // Bounds are those of the corners of the text box, in paint units from ascent to the last
        // line's descent, put through the raster transform: skew, scale, then rotation.
        double top = paint.ascent();
        double bottom = Math.max(0, lineCount - 1) * lineSpacing + paint.descent();
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double skew = Math.tan(oblique);
        double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY};
        for (double u : new double[]{0.0, advance}) {
            for (double v : new double[]{top, bottom}) {
                double localX = (u - skew * v) * widthFactor * textScale;
                double localY = -v * textScale;
                double worldX = x + localX * cos - localY * sin;
                double worldY = y + localX * sin + localY * cos;
                bounds[0] = Math.min(bounds[0], worldX);
                bounds[1] = Math.min(bounds[1], worldY);
                bounds[2] = Math.max(bounds[2], worldX);
                bounds[3] = Math.max(bounds[3], worldY);
            }
        }
        ShapeData style = new ShapeData(layerId, x, y, height, rotation, oblique);
        return new ShapeSegment(style, lines, paint, textScale, lineSpacing, 0.0F, widthFactor, bounds);
    }
}
