/*
 * Value type for a 2D point. equals uses Double.compare, so NaN equals NaN and 0.0 differs from
 * -0.0. This agrees with Double.hashCode, so points that are equal also hash alike.
 */
package app.drawing;

/**
 * 表示二维空间中的一个点。
 */
public final class Point {
    public final double x;
    public final double y;

    public Point(double xCoord, double yCoord) {
        this.x = xCoord;
        this.y = yCoord;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point point = (Point) obj;
        if (Double.compare(this.x, point.x) != 0) {
            return false;
        }
        if (Double.compare(this.y, point.y) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(this.x);
        // Standard 31-multiplier combination; swapping x and y usually changes the hash.
        return (hash * 31) + Double.hashCode(this.y);
    }

    @Override
    public String toString() {
        return "Point(x=" + this.x + ", y=" + this.y + ")";
    }
}
