/*
 * Deferred model-tree refresh that acts only if no newer tree revision has appeared since it was
 * scheduled.
 */
package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RefreshRunnable implements Runnable {
    public final MainActivity activity;
    public final long token;

    public RefreshRunnable(long token, MainActivity mainActivity) {
        this.token = token;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // token is the treeRevision captured at scheduling time; if the revision has since
        // changed, this run is stale and does nothing.
        if (this.token == mainActivity.treeRevision) {
            View view = mainActivity.treePanel;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tree");
                throw null;
            }
            // The tree is rebuilt only while its panel is visible and tab 0 is selected.
            if (view.getVisibility() == View.VISIBLE && mainActivity.treeTab == 0) {
                mainActivity.showModelTree();
            }
        }
    }
}
