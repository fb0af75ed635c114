/*
 * Immutable pair of a selected measure object, which may be null, and a dense flag, with value
 * equality over both fields.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectSearch {
    public final MeasureObject selected;
    public final boolean dense;

    public ObjectSearch(MeasureObject selected, boolean dense) {
        this.selected = selected;
        this.dense = dense;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ObjectSearch)) {
                return false;
            }
            return Intrinsics.areEqual(this.selected, ((ObjectSearch) obj).selected) && this.dense == ((ObjectSearch) obj).dense;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null selection hashes as 0. Two searches with no selection and the same flag therefore
        // hash alike and compare equal.
        return (((this.selected == null ? 0 : selected.hashCode()) * 31) + Boolean.hashCode(this.dense));
    }

    @Override
    public String toString() {
        return "ObjectSearch(selected=" + this.selected + ", dense=" + this.dense + ")";
    }
}
