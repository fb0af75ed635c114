/*
 * Drawable entity for one toolpath: paint, fill flag, contours, pick flag, dash pattern and draw
 * order. The Path fields are mutable and left null by the constructor, and the stroke width is
 * fixed at construction.
 */
package app.drawing;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import kotlin.ranges.RangesKt;

public final class ToolpathSegment extends DrawEntity {
    public final Paint paint;
    public final boolean filled;
    public final ArrayList contours;
    public final boolean pickable;
    public final float[] dashPattern;
    public Path path;
    public Path simplifiedPath;
    public int order;
    public final double strokeWidth; // 毫米按 96 DPI 换算为像素，限制在 1 到 3 之间
    public double simplifiedTolerance;

    public ToolpathSegment(int id, double x, double y, double[] color, Paint paint, double widthMm, boolean closed, int order, ArrayList points, boolean visible, float[] coords) {
        super(id, x, y, color);
        this.paint = paint;
        this.filled = closed;
        this.order = order;
        this.contours = points;
        this.pickable = visible;
        this.dashPattern = coords;
        // For example, 0.5 mm gives 96*0.5/25.4 ≈ 1.89 px and is kept as is. 0.1 mm (≈0.38 px) is
        // raised to 1, and 1 mm (≈3.78 px) is lowered to 3.
        this.strokeWidth = RangesKt.coerceIn(96.0d * widthMm / 25.4d, 1.0d, 3.0d);
        // NaN marks that no tolerance has been recorded yet. Every comparison with NaN is false,
        // so any check against a real tolerance treats it as different.
        this.simplifiedTolerance = Double.NaN;
    }
}
