/*
 * Groups a contour with a nearest point, optional endpoint and circle arrays, a Path, a segment
 * index, and geometry and bounds arrays. equals, hashCode and toString are written out by hand, so
 * a new field has to be added to all three.
 */
package app.drawing;

import android.graphics.Path;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class MeasureObject {

  public final Contour contour;

  public final double[] nearest;

  public final double[] endpoints;

  public final double[] circle;

  public final Path path;

  public final int segmentIndex;

  public final double[] geometry;

  public final double[] bounds;

  /**
   * contour and nearest are required, and either one being null throws NullPointerException.
   * endpoints and circle may be null; hashCode maps them to 0 and toString prints them as "null".
   */
  public MeasureObject(Contour contour, double[] nearest, double[] endpoints,
      double[] circle, Path path, int segmentIndex, double[] geometry, double[] bounds) {
    contour.getClass();
    nearest.getClass();
    this.contour = contour;
    this.nearest = nearest;
    this.endpoints = endpoints;
    this.circle = circle;
    this.path = path;
    this.segmentIndex = segmentIndex;
    this.geometry = geometry;
    this.bounds = bounds;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MeasureObject)) {
      return false;
    }
    MeasureObject o = (MeasureObject) other;
    return Intrinsics.areEqual(this.contour, o.contour)
        && Intrinsics.areEqual(this.nearest, o.nearest)
        && Intrinsics.areEqual(this.endpoints, o.endpoints)
        && Intrinsics.areEqual(this.circle, o.circle)
        && path.equals(o.path)
        && segmentIndex == o.segmentIndex
        && geometry.equals(o.geometry)
        && bounds.equals(o.bounds);
  }

  @Override
  public int hashCode() {
    // Folds all eight fields with the usual factor 31, hashing arrays by their contents.
    int result = contour.hashCode();
    result = 31 * result + (nearest == null ? 0 : Arrays.hashCode(nearest));
    result = 31 * result + (endpoints == null ? 0 : Arrays.hashCode(endpoints));
    result = 31 * result + (circle == null ? 0 : Arrays.hashCode(circle));
    result = 31 * result + path.hashCode();
    result = 31 * result + Integer.hashCode(segmentIndex);
    result = 31 * result + Arrays.hashCode(geometry);
    result = 31 * result + Arrays.hashCode(bounds);
    return result;
  }

  @Override
  public String toString() {
    // Arrays are printed element by element, because an array's own toString shows only its type
    // and identity hash.
    String nearestStr = nearest == null ? "null" : Arrays.toString(nearest);
    String endpointsStr = endpoints == null ? "null" : Arrays.toString(endpoints);
    String circleStr = circle == null ? "null" : Arrays.toString(circle);
    String geometryStr = Arrays.toString(geometry);
    String boundsStr = Arrays.toString(bounds);
    return "MeasureObject(contour=" + contour + ", nearest=" + nearestStr + ", endpoints="
        + endpointsStr + ", circle=" + circleStr + ", path=" + path + ", segmentIndex="
        + segmentIndex + ", geometry=" + geometryStr + ", bounds=" + boundsStr + ")";
  }
}
