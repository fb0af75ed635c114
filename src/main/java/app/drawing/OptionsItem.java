/*
 * Tagged entry carrying items, an enabled flag, a Stroke, and an optional filter and extras.
 * Constructor flag bits can override the passed filter and extras and can set hidden.
 */
package app.drawing;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class OptionsItem extends TaggedBase {
    public final List items;
    public final boolean enabled;
    public final Stroke options;
    public final boolean hidden;
    public final CircleSource filter;
    public final List extras;

    public OptionsItem(
        int anchor,
        List items,
        boolean enabled,
        Stroke options,
        CircleSource customCommand,
        ArrayList extras,
        int flags
    ) {
        super(anchor);
        List extraList = extras;
        // Flag 64 replaces extras with an empty list, 32 drops customCommand, and 16 sets hidden. Other
        // bits have no effect here.
        if ((flags & 64) != 0) {
            extraList = CollectionsKt.emptyList();
        }

        if ((flags & 32) != 0) {
            customCommand = null;
        }

        this.items = items;
        this.enabled = enabled;
        this.options = options;
        // For example, flags 48 (32 plus 16) drops customCommand and sets hidden, but keeps
        // extras.
        this.hidden = (flags & 16) != 0;
        this.filter = customCommand;
        this.extras = extraList;
    }
}
