/*
 * Long-click on a tree row. If the adapter still treats node as current, the group's ids are
 * passed to adapter.isolateParts. It returns true in every case, which consumes the long click so
 * no ordinary click follows it.
 */
package app.drawing;

import android.view.View;

/**
 * 树状页面的长按监听器。
 */
public final class TreeLongClickListener implements View.OnLongClickListener {
    public final TreeAdapter adapter;
    public final TreeRowBinding node;
    public final IdGroup group;

    public TreeLongClickListener(TreeAdapter adapter, TreeRowBinding node, IdGroup group) {
        this.adapter = adapter;
        this.node = node;
        this.group = group;
    }

    @Override
    public final boolean onLongClick(View view) {
        TreeAdapter adapter = this.adapter;
        if (adapter.isViewCurrent(this.node)) {
            adapter.isolateParts.invoke(this.group.ids);
        }
        return true;
    }
}
