/*
 * Line style holding a packed color int, a width and dash lengths. The constructor checks nothing.
 * BinaryCacheReader.readStroke is what rejects a negative width or a dash that is not positive
 * before building one.
 */
package app.drawing;

import java.util.Arrays;

/**
 * 图纸中的线条样式：颜色、线宽与虚线间隔。
 */
public final class Stroke {
    public final int color;
    public final double width;
    public final double[] dashPattern;

    public Stroke(int color, double width, double[] dashPattern) {
        this.color = color;
        this.width = width;
        // The array is kept as passed, so if the caller later changes its contents, this stroke's
        // equals and hashCode change too.
        this.dashPattern = dashPattern;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Stroke)) return false;
        Stroke o = (Stroke) other;
        // Color must match exactly, and width is compared with Double.compare. The dashes are
        // compared by contents, as hashCode hashes them.
        return this.color == o.color
                && Double.compare(this.width, o.width) == 0
                && Arrays.equals(this.dashPattern, o.dashPattern);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(color);
        result = 31 * result + Double.hashCode(width);
        result = 31 * result + Arrays.hashCode(dashPattern);
        return result;
    }

    @Override
    public String toString() {
        return "Stroke(color=" + color + ", width=" + width
                + ", dash=" + Arrays.toString(dashPattern) + ")";
    }
}
