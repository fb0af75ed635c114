/*
 * Runs on the UI thread when a mesh load ends, and first clears the revealing flag. On failure it
 * shows the message without a leading "!" and sets hasModel from the native mesh generation, where
 * 0 counts as no model. On success it acts only if the loaded generation differs from the current
 * native one. In that case it resets the native view, requests a 3D render and, when the tree
 * panel is visible on tab 1, shows the layer panel again. When the generations match, nothing more
 * happens.
 */
package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 网格加载结束后在界面线程上刷新。
 */
public final class MeshLoadFinishedRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean success;
    public final String message;
    public final long generation;

    public MeshLoadFinishedRunnable(MainActivity activity, boolean success, String message, long generation) {
        this.activity = activity;
        this.success = success;
        this.message = message;
        this.generation = generation;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.revealing = false;
        if (!this.success) {
            mainActivity.showToast(StringsKt.removePrefix(this.message, "!"));
            mainActivity.hasModel = (Native.instance.meshGeneration() != 0);
            return;
        }
        long currentGeneration = Native.instance.meshGeneration();
        if (this.generation != currentGeneration) {
            Native.instance.setView(0);
            TouchSurfaceView touchSurfaceView = mainActivity.view3d;
            // view3d and treePanel must be initialized on this path. Otherwise it throws after
            // setView(0) has already run.
            if (touchSurfaceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                throw null;
            }
            touchSurfaceView.requestRender();
            View treePanel = mainActivity.treePanel;
            if (treePanel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tree");
                throw null;
            }
            if (treePanel.getVisibility() == View.VISIBLE) {
                if (mainActivity.treeTab == 1) {
                    mainActivity.showLayerPanel();
                }
            }
        }
    }
}
