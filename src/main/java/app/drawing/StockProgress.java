/*
 * Immutable value record of a status text, an index, a distance and a completion flag. It has
 * field-by-field equality, a matching hash and a readable toString.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

public final class StockProgress {
    public final String status;
    public final int index;
    public final float distance;
    public final boolean complete;
    public StockProgress(final String status, final int index, final float distance, final boolean complete) {
        this.status = status;
        this.index = index;
        this.distance = distance;
        this.complete = complete;
    }

    @Override public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof StockProgress)) return false;
        final StockProgress that = (StockProgress)other;
        // A null status is allowed and equals only another null status.
        if (!Intrinsics.areEqual(status, that.status)) return false;
        if (index != that.index) return false;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        if (Float.compare(distance, that.distance) != 0) return false;
        return complete == that.complete;
    }

    @Override public int hashCode() {
        int h = status != null ? status.hashCode() : 0;
        h = h * 31 + Integer.hashCode(index);
        h = h * 31 + Float.hashCode(distance);
        h = h * 31 + Boolean.hashCode(complete);
        return h;
    }

    @Override public String toString() {
        return "StockProgress(status=" + status + ", index=" + index + ", distance=" + distance + ", complete=" + complete + ")";
    }
}
