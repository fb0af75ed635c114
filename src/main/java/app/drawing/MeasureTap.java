/*
 * Immutable snapshot of one measurement tap: the scene and measure mode in effect, a revision
 * number, the tapped point in model coordinates, the view scale, the screen position in pixels and
 * a timestamp. Equality and hashing cover all nine fields in the same order, so two taps are equal
 * only when every field matches.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

/** 一次测量点击的快照。 */
public final class MeasureTap {
    public final SceneData scene;
    public final int mode;
    public final long revision;
    /** 模型坐标。 */
    public final double x;
    public final double y;
    public final double scale;
    public final float screenX;
    public final float screenY;
    public final long time;

    public MeasureTap(SceneData scene, int mode, long revision, double x, double y, double scale, float screenX, float screenY, long time) {
        this.scene = scene;
        this.mode = mode;
        this.revision = revision;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.screenX = screenX;
        this.screenY = screenY;
        this.time = time;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeasureTap)) {
            return false;
        }
        MeasureTap other = (MeasureTap) obj;
        // Intrinsics.areEqual treats two null scenes as equal and otherwise calls scene.equals, so
        // scene equality is defined by SceneData.
        if (!Intrinsics.areEqual(scene, other.scene)) {
            return false;
        }
        if (mode != other.mode) {
            return false;
        }
        if (revision != other.revision) {
            return false;
        }
        // Double.compare and Float.compare compare values the way the boxed types do, so NaN
        // equals NaN and 0.0 differs from -0.0. This matches the Double.hashCode and
        // Float.hashCode calls below.
        if (Double.compare(x, other.x) != 0) {
            return false;
        }
        if (Double.compare(y, other.y) != 0) {
            return false;
        }
        if (Double.compare(scale, other.scale) != 0) {
            return false;
        }
        if (Float.compare(screenX, other.screenX) != 0) {
            return false;
        }
        if (Float.compare(screenY, other.screenY) != 0) {
            return false;
        }
        return time == other.time;
    }

    @Override
    public int hashCode() {
        int result;
        // Fields are folded with the usual multiplier of 31 in declaration order. Reordering the
        // lines changes the hash values but not equality.
        result = scene.hashCode();
        result = 31 * result + Integer.hashCode(mode);
        result = 31 * result + Long.hashCode(revision);
        result = 31 * result + Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        result = 31 * result + Double.hashCode(scale);
        result = 31 * result + Float.hashCode(screenX);
        result = 31 * result + Float.hashCode(screenY);
        result = 31 * result + Long.hashCode(time);
        return result;
    }

    @Override
    public String toString() {
        return "MeasureTap(scene=" + scene + ", mode=" + mode + ", revision=" + revision + ", x=" + x + ", y=" + y + ", scale=" + scale + ", screenX=" + screenX + ", screenY=" + screenY + ", time=" + time + ")";
    }
}
