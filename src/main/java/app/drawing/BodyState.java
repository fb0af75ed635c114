/*
 * Immutable value record for one body: section, layer, color, part and the four flags blanked,
 * sheet, savedShown and loaded, all set once by the constructor. Equality compares all eight
 * fields. The hash mixes the same eight fields in the same order with the multiply-by-31 scheme,
 * so equal instances always hash alike and the type can serve as a set or map key. toString lists
 * every field for logging.
 */
package app.drawing;

public final class BodyState {
    public final int section;
    public final int layer;
    public final int color;
    public final boolean blanked;
    public final boolean sheet;
    public final boolean savedShown;
    public final boolean loaded;
    public final int part;

    public BodyState(final int section, final int layer, final int color,
               final boolean blanked, final boolean sheet, final boolean savedShown,
               boolean loaded, final int part) {
        this.section = section;
        this.layer = layer;
        this.color = color;
        this.blanked = blanked;
        this.sheet = sheet;
        this.savedShown = savedShown;
        this.loaded = loaded;
        this.part = part;
    }

    /**
     * Fields are compared one by one and the method returns false at the first mismatch. Because
     * the class is final there are no subclasses, so the instanceof test stays symmetric.
     */
    @Override public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof BodyState)) return false;
        final BodyState that = (BodyState)other;
        if (section != that.section) return false;
        if (layer != that.layer) return false;
        if (color != that.color) return false;
        if (blanked != that.blanked) return false;
        if (sheet != that.sheet) return false;
        if (savedShown != that.savedShown) return false;
        if (loaded != that.loaded) return false;
        return part == that.part;
    }

    @Override public int hashCode() {
        int h = Integer.hashCode(section);
        h = h * 31 + Integer.hashCode(layer);
        h = h * 31 + Integer.hashCode(color);
        h = h * 31 + Boolean.hashCode(blanked);
        h = h * 31 + Boolean.hashCode(sheet);
        h = h * 31 + Boolean.hashCode(savedShown);
        h = h * 31 + Boolean.hashCode(loaded);
        h = h * 31 + Integer.hashCode(part);
        return h;
    }

    @Override public String toString() {
        return "Body(section=" + section + ", layer=" + layer + ", color=" + color + ", blanked=" + blanked + ", sheet=" + sheet
                + ", savedShown=" + savedShown + ", loaded=" + loaded + ", part=" + part + ")";
    }
}
