package app.drawing;

/**
 * One drawable item of a SceneData: its layer, the origin its coordinates are drawn relative to,
 * and its world bounds (minX, minY, maxX, maxY) for the scene's lookup.
 */
public abstract class DrawEntity {
    public final int layerId;
    public final double originX;
    public final double originY;
    public final double[] bounds;

    public DrawEntity(int layerId, double originX, double originY, double[] bounds) {
        this.layerId = layerId;
        this.originX = originX;
        this.originY = originY;
        this.bounds = bounds;
    }
}
