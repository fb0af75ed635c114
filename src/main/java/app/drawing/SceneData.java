/*
 * Holds 2D drawing strokes, entities and sections, and builds a DrawingIndex from each entity's
 * bounds.
 */
package app.drawing;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * 2D 图纸的场景数据；构造时按实体建立查找索引。
 */
public final class SceneData {
    public final ArrayList strokes;
    public final ArrayList entities;
    public final ArrayList sections;
    public final DrawingIndex lookup;

    public SceneData(ArrayList strokes, ArrayList entities, ArrayList polygons, ArrayList sections) {
        this.strokes = strokes;
        this.entities = entities;
        this.sections = sections;
        ArrayList bounds = new ArrayList(CollectionsKt.collectionSizeOrDefault(entities, 10));
        // Every element of entities must be a DrawEntity. Positions in the bounds list match
        // positions in entities.
        for (Object o : entities) {
            bounds.add(((DrawEntity) o).bounds);
        }
        this.lookup = new DrawingIndex(bounds);
    }
}
