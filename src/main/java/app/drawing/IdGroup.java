/*
 * Pairs a name with a list of ids, with equals and hashCode computed over both. The constructor's
 * getClass calls reject a null name or list.
 */
package app.drawing;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * 标识组。
 */
public final class IdGroup {
    public final String name;
    public final List ids;

    public IdGroup(String name, List ids) {
        name.getClass();
        ids.getClass();
        this.name = name;
        this.ids = ids;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IdGroup)) return false;
        IdGroup o = (IdGroup) other;
        return Intrinsics.areEqual(this.name, o.name) && Intrinsics.areEqual(this.ids, o.ids);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // The hash combines both fields in the same way as equals, so equal groups hash alike.
        result = 31 * result + ids.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Entry(name=" + name + ", ids=" + ids + ")";
    }
}
