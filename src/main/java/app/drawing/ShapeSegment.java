/*
 * Immutable drawable entity built from a ShapeData. It takes id and position from the source and
 * the color from the caller. It keeps the point list, paint, stroke width, x/y offset and radius
 * for drawing, so source must be non-null.
 */
package app.drawing;

import android.graphics.Paint;

import java.util.List;

public final class ShapeSegment extends DrawEntity {
    public final ShapeData source;
    public final List points;
    public final Paint paint;
    public final float strokeWidth;
    public final float offsetX;
    public final float offsetY;
    public final double radius;

    public ShapeSegment(ShapeData source, List points, Paint paint, float strokeWidth, float offsetX, float offsetY, double radius, double[] color) {
        super(source.id, source.x, source.y, color);
        this.source = source;
        this.points = points;
        this.paint = paint;
        this.strokeWidth = strokeWidth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.radius = radius;
    }
}
