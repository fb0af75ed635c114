/*
 * Applies one selection picked by mode to the activity and the native layer, then returns Unit.
 * Mode 0 stores the tool sub-mode, sends it to native, clears the status text, refreshes the
 * toolpath status and requests a render. Mode 1 hands the value to setMeasureMode. Any other mode
 * stores the section index, selects it natively, sets the section bar to 500 if that bar exists,
 * refreshes the status and requests a render.
 */
package app.drawing;

import android.widget.ProgressBar;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * 按 mode 选择刀具子项、测量模式或剖面。
 */
public final class ToolOrSectionTask implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    public ToolOrSectionTask(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    /**
     * Mode 0 picks a tool sub-item, mode 1 a measure mode, and any other mode a section. Every
     * branch returns Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                int i = this.value;
                activity.toolSubMode = i;
                Native.instance.toolSub(i);
                activity.statusText = "";
                activity.refreshToolpathStatus();
                TouchSurfaceView touchSurfaceView = activity.view3d;
                // view3d must be initialized. If it is not, this throws after the sub-mode and the
                // native call have already taken effect.
                if (touchSurfaceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                touchSurfaceView.requestRender();
                break;
            }
            case 1: {
                this.activity.setMeasureMode(this.value);
                break;
            }
            default: {
                MainActivity activity2 = this.activity;
                int i2 = this.value;
                activity2.sectionIndex = i2;
                Native.instance.sectionSelect(i2);
                ProgressBar progressBar = activity2.sectionBar;
                // The section bar is optional and skipped when null. The view3d check below throws
                // instead.
                if (progressBar != null) {
                    progressBar.setProgress(500);
                }
                activity2.refreshToolpathStatus();
                TouchSurfaceView touchSurfaceView2 = activity2.view3d;
                if (touchSurfaceView2 == null) {
                    // As in mode 0, the section change is already applied when this throws.
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                touchSurfaceView2.requestRender();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
