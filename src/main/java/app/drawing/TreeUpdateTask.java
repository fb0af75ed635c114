/*
 * Applies a model-tree result to the activity. The result is dropped when revision no longer
 * equals treeRevision, and nothing happens while treePanel is not visible. If Native's mesh
 * generation differs from the one the items were built for, showModelTree is called instead of
 * using the stale items. Otherwise the adapter receives the new items, and the activity records
 * the generation and schedules the next refresh.
 */
package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/** 模型树结果回写：仅当请求版本仍是最新且树面板可见时更新；网格已变化则重新构建模型树。 */
public final class TreeUpdateTask implements Runnable {

    public final long revision;
    public final MainActivity activity;
    public final long generation;
    public final ArrayList items;

    public TreeUpdateTask(long revision, MainActivity activity, long generation, ArrayList items) {
        this.revision = revision;
        this.activity = activity;
        this.generation = generation;
        this.items = items;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        // Example: a task built with revision 4 is ignored once a newer request has moved
        // treeRevision to 5.
        if (revision != mainActivity.treeRevision)
            return;
        View treePanel = mainActivity.treePanel;
        if (treePanel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tree");
            throw null;
        }
        if (treePanel.getVisibility() == View.VISIBLE) {
            long meshGeneration = Native.instance.meshGeneration();
            long g = generation;
            if (meshGeneration != g) {
                mainActivity.showModelTree();
                return;
            }
            TreeAdapter adapter = mainActivity.treeAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("treeAdapter");
                throw null;
            }
            adapter.clearViews();
            adapter.generation++;
            adapter.items = items;
            adapter.notifyDataSetChanged();
            // Records which mesh generation the displayed tree matches.
            mainActivity.treeMeshGeneration = g;
            mainActivity.scheduleTreeRefresh();
        }
    }

}
