/*
 * Immutable value type for one drawing layer, with equals, hashCode and toString covering all four
 * fields.
 */
package app.drawing;

/**
 * A drawing layer: its id, name, visibility and color.
 */
public final class Layer {
    public final int id;
    public final String name;
    public final boolean visible;
    public final int color;

    public Layer(int id, String name, boolean visible, int color) {
        this.id = id;
        this.name = name;
        this.visible = visible;
        this.color = color;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof Layer) {
            Layer o = (Layer) other;
            // name must be non-null on this object, because it is compared with equals.
            return (this.id == o.id) && this.name.equals(o.name) && (this.visible == o.visible) && this.color == o.color;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The hash folds id, name, visible and color in that order with multiplier 31. It uses the
        // same fields as equals, so equal layers hash the same.
        int result = (Integer.hashCode(this.id) * 31 + this.name.hashCode()) * 31;
        result = (Boolean.hashCode(this.visible) + result) * 31;
        return Integer.hashCode(this.color) + result;
    }

    @Override
    public final String toString() {
        return "Layer(id=" + this.id + ", name=" + this.name + ", visible=" + this.visible + ", color=" + this.color + ")";
    }
}
