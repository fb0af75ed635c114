/*
 * A Runnable with two jobs, chosen by mode. Mode 0 calls UpdateManager.fetchLatestInfo, wraps any
 * thrown error in a Result.Failure, and posts the result with the changed flag to the main handler
 * as an UpdateCheckResultTask. Other modes clear MainActivity.colorBusy and, if the activity is
 * still alive, show a toast when changed is false and request a 3D redraw.
 */
package app.drawing;

import android.app.Activity;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 fetches the update information and posts the result to the main thread; other modes
 * finish a pending model change on {@link MainActivity}.
 */
public final class LoadModelTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final boolean changed;

    public LoadModelTask(Activity activity, boolean changed, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.changed = changed;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Object obj;
                try {
                    obj = UpdateManager.fetchLatestInfo();
                } catch (Throwable th) {
                    // Catching Throwable means a result is always posted, so the receiver gets a
                    // failure value instead of nothing.
                    obj = new Result.Failure(th);
                }
                UpdateManager.mainHandler.post(new UpdateCheckResultTask(this.activity, obj, this.changed));
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.activity;
                // colorBusy is cleared before the liveness check, so a finishing or destroyed
                // activity is still left not busy.
                mainActivity.colorBusy = false;
                if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
                    // The toast appears only when changed is false. The redraw below runs in both
                    // cases.
                    if (!this.changed) {
                        mainActivity.showToast("模型已变化，请重新选择");
                    }
                    TouchSurfaceView touchSurfaceView = mainActivity.view3d;
                    if (touchSurfaceView != null) {
                        touchSurfaceView.requestRender();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("view3d");
                        throw null;
                    }
                }
                return;
        }
    }
}
