/*
 * Tagged list entry holding a list of child items and a nesting depth, with its anchor passed to
 * TaggedBase.
 */
package app.drawing;

import java.util.ArrayList;

public final class ListItemGroup extends TaggedBase {
    public final ArrayList children;
    public final int depth;

    public ListItemGroup(int anchor, ArrayList children, int depth) {
        super(anchor);
        this.children = children;
        this.depth = depth;
    }
}
