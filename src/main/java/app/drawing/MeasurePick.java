/*
 * Pairs picked point coordinates with a snapped flag and an optional contour. equals, hashCode and
 * toString are written out by hand.
 */
package app.drawing;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class MeasurePick {

  public final double[] points;

  public final boolean snapped;

  public final Contour contour;

  /**
   * points must be non-null or NullPointerException is thrown. contour may be null and then hashes
   * to 0.
   */
  public MeasurePick(double[] points, boolean snapped, Contour contour) {
    points.getClass();
    this.points = points;
    this.snapped = snapped;
    this.contour = contour;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MeasurePick)) {
      return false;
    }
    MeasurePick o = (MeasurePick) other;
    return Intrinsics.areEqual(this.points, o.points)
        && snapped == o.snapped
        && Intrinsics.areEqual(this.contour, o.contour);
  }

  @Override
  public int hashCode() {
    // points hashes by content, and the flag and contour are folded in with factor 31.
    int result = Arrays.hashCode(points);
    result = 31 * result + Boolean.hashCode(snapped);
    result = 31 * result + (contour == null ? 0 : contour.hashCode());
    return result;
  }

  @Override
  public String toString() {
    String pointsStr = Arrays.toString(points);
    return "MeasurePick(point=" + pointsStr + ", snapped=" + snapped
        + ", contour=" + contour + ")";
  }
}
