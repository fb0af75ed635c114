/*
 * Pairs a distance with a point held as a double array. The array is stored as passed, without a
 * copy. hashCode and toString read the array by its contents.
 */
package app.drawing;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * 线段命中结果：距离与命中点坐标。
 */
public final class SegmentHit {
    public final double distance;
    public final double[] point;

    public SegmentHit(double distance, double[] point) {
        this.distance = distance;
        this.point = point;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SegmentHit)) return false;
        SegmentHit o = (SegmentHit) other;
        return Double.compare(this.distance, o.distance) == 0
                && Intrinsics.areEqual(this.point, o.point);
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(distance);
        // Arrays.hashCode hashes the element values, so two arrays with equal contents give equal
        // hashes.
        result = 31 * result + Arrays.hashCode(point);
        return result;
    }

    @Override
    public String toString() {
        return "SegmentHit(distance=" + distance + ", point=" + Arrays.toString(point) + ")";
    }
}
