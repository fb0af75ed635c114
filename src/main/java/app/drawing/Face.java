/*
 * Immutable value holder pairing a font id and choice with a numeric cap and the loaded Typeface.
 * equals, hashCode and toString all use the same four fields, so Face objects with equal parts
 * compare equal and hash alike.
 */
package app.drawing;

import android.graphics.Typeface;

public final class Face {
    public final double cap;
    public final Choice choice;
    public final String id;
    public final Typeface typeface;

    public Face(String id, Choice choice, double cap, Typeface typeface) {
        this.id = id;
        this.choice = choice;
        this.cap = cap;
        this.typeface = typeface;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Face) {
                Face face = (Face) obj;
                // cap is compared with Double.compare, so NaN equals NaN and 0.0 differs from
                // -0.0, which keeps equals consistent with Double.hashCode.
                if (this.id.equals(face.id) && this.choice.equals(face.choice) && Double.compare(this.cap, face.cap) == 0 && this.typeface.equals(face.typeface)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes with multiplier 31 in the order id, choice, cap, typeface.
        return this.typeface.hashCode() + ((Double.hashCode(this.cap) + ((this.choice.hashCode() + (this.id.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Face(id=");
        sb.append(this.id);
        sb.append(", choice=");
        sb.append(this.choice);
        sb.append(", cap=");
        sb.append(this.cap);
        sb.append(", typeface=");
        sb.append(this.typeface);
        sb.append(')');
        return sb.toString();
    }
}
