package app.drawing;

/**
 * Placement of a text item: layer id, insertion point, height in world units, and rotation and
 * oblique angle in radians.
 */
public final class ShapeData {
    public final int id;
    public final double x;
    public final double y;
    public final double height;
    public final double rotation;
    public final double oblique;

    public ShapeData(int id, double x, double y, double height, double rotation, double oblique) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.height = height;
        this.rotation = rotation;
        this.oblique = oblique;
    }
}
