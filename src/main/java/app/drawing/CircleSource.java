/*
 * Immutable value that pairs a radius with an array of center coordinates, and compares and hashes
 * the array by its contents rather than by reference.
 */
package app.drawing;

import java.util.Arrays;

public final class CircleSource {
    /**
     * The constructor stores the array without copying it, so equals and hashCode read whatever
     * the array holds when they are called.
     */
    public final double[] center;
    public final double radius;

    public CircleSource(double radius, double[] center) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CircleSource)) {
                return false;
            }
            CircleSource other = (CircleSource) obj;
            if (!Arrays.equals(center, other.center)) {
                return false;
            }
            // Double.compare treats two NaN radii as equal and tells 0.0 apart from -0.0, which
            // keeps equals consistent with Double.hashCode.
            return Double.compare(radius, other.radius) == 0;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = Arrays.hashCode(center);
        result = 31 * result + Double.hashCode(radius);
        return result;
    }

    @Override
    public String toString() {
        return "CircleSource(center=" + Arrays.toString(center) + ", radius=" + radius + ")";
    }
}
