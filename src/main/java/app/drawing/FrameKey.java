/*
 * A value key for a rendered frame. Two keys are equal only when scene, pixel size, scale, centre
 * and the visibility value all match, so any pan, zoom, resize or visibility change gives a new
 * key. equals and hashCode use exactly the same fields, which keeps the key consistent in hash
 * maps.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

/** Key identifying a rendered frame: scene, size, scale, centre and visibility state. */
public final class FrameKey {
    public final SceneData scene;
    public final int width;
    public final int height;
    public final double scale;
    public final double centerX;
    public final double centerY;
    public final long visibility;

    public FrameKey(SceneData scene, int width, int height, double scale, double centerX, double centerY, long visibility) {
        // getClass() on a null scene throws NullPointerException, so a key can never be built
        // without a scene.
        scene.getClass();
        this.scene = scene;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.visibility = visibility;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FrameKey)) {
            return false;
        }
        FrameKey frameKey = (FrameKey) obj;
        if (!Intrinsics.areEqual(this.scene, frameKey.scene)) {
            return false;
        }
        if (this.width != frameKey.width) {
            return false;
        }
        if (this.height != frameKey.height) {
            return false;
        }
        // Double.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // agrees with Double.hashCode.
        if (Double.compare(this.scale, frameKey.scale) != 0) {
            return false;
        }
        if (Double.compare(this.centerX, frameKey.centerX) != 0) {
            return false;
        }
        if (Double.compare(this.centerY, frameKey.centerY) != 0) {
            return false;
        }
        return this.visibility == frameKey.visibility;
    }

    @Override
    public final int hashCode() {
        // Uses 31-multiplier chaining. The running value starts at the scene hash, and for each
        // later field it is multiplied by 31 before that field's hash is added, in the order
        // width, height, scale, centerX, centerY, visibility.
        return Long.hashCode(this.visibility) + ((Double.hashCode(this.centerY) + ((Double.hashCode(this.centerX) + ((Double.hashCode(this.scale) + ((Integer.hashCode(this.height) + ((Integer.hashCode(this.width) + (this.scene.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "FrameKey(scene=" + this.scene + ", width=" + this.width + ", height=" + this.height + ", scale=" + this.scale + ", cx=" + this.centerX + ", cy=" + this.centerY + ", visibility=" + this.visibility + ")";
    }
}
