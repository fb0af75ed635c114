/*
 * Polyline or polygon stored as a flat x,y array, with its bounding box computed once in the
 * constructor. equals and hashCode use points, closed, circleSource and straightSegments, but not
 * bounds, dirty or cache.
 */
package app.drawing;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Contour {
	public final double[] points;

	public final boolean closed;
	public final CircleSource circleSource;
	public final List straightSegments;
	public boolean dirty;
	// 包围盒:minX, minY, maxX, maxY
	public final double[] bounds;

	public double[] cache;

	/**
	 * points must hold at least one x,y pair and an even number of values. An empty array throws
	 * ArrayIndexOutOfBoundsException, and an odd length makes the loop read past the end.
	 */
	public Contour(double[] points, boolean closed, CircleSource circleSource, List straightSegments) {
		points.getClass();
		straightSegments.getClass();
		// The array is stored as given, so changing it later leaves bounds stale and changes
		// hashCode.
		this.points = points;
		this.closed = closed;
		this.circleSource = circleSource;
		this.straightSegments = straightSegments;
		// Example: points {3,1, -2,5, 4,0} give bounds {-2, 0, 4, 5}.
		double[] b = {this.points[0], this.points[1], this.points[0], this.points[1]};
		for (int i = 2; i < this.points.length; i += 2) {
			b[0] = Math.min(b[0], this.points[i]);
			b[1] = Math.min(b[1], this.points[i + 1]);
			b[2] = Math.max(b[2], this.points[i]);
			b[3] = Math.max(b[3], this.points[i + 1]);
		}
		bounds = b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Contour)) return false;
		Contour other = (Contour) o;
		if (!Intrinsics.areEqual(points, other.points)) return false;
		if (closed != other.closed) return false;
		if (!Intrinsics.areEqual(circleSource, other.circleSource)) return false;
		if (!Intrinsics.areEqual(straightSegments, other.straightSegments)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(points);
		result = 31 * result + Boolean.hashCode(closed);
		// circleSource may be null, and a null circleSource hashes as 0.
		result = 31 * result + (circleSource != null ? circleSource.hashCode() : 0);
		result = 31 * result + straightSegments.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Contour(points=" + java.util.Arrays.toString(points) + ", closed=" + closed + ", circleSource=" + circleSource + ", straightSegments=" + straightSegments + ")";
	}
}
