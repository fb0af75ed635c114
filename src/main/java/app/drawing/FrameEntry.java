/*
 * An immutable pair of a FrameKey and the Bitmap rendered for it. Value equality covers both
 * fields, so entries can be compared or kept in hashed collections.
 */
package app.drawing;

import android.graphics.Bitmap;

/** A rendered frame bitmap together with the key it was rendered for. */
public final class FrameEntry {
    public final FrameKey key;
    public final Bitmap bitmap;

    public FrameEntry(FrameKey key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FrameEntry) {
                FrameEntry frame = (FrameEntry) obj;
                // Bitmap comparison uses Bitmap.equals. Unless Bitmap overrides that, it is
                // identity, so two entries with equal pixels in separate bitmaps compare unequal.
                if (this.key.equals(frame.key) && this.bitmap.equals(frame.bitmap)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the key hash times 31 plus the bitmap hash, over the same two fields that
        // equals checks.
        return this.bitmap.hashCode() + (this.key.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Frame(key=" + this.key + ", bitmap=" + this.bitmap + ")";
    }
}
