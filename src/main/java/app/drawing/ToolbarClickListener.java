/*
 * Click handler for one toolbar button, where action picks the toggle. Action 0 cycles the explode
 * mode, 1 flips whether the toolpath is enabled, 2 flips whether the toolpath path is visible, and
 * any other action flips stock mode. Each branch updates activity state, the button's text, style
 * or description, and the native side where it applies. It then either requests a 3D render
 * (actions 0 and 2) or re-seeks the toolpath at its current position (actions 1 and other).
 */
package app.drawing;

import android.view.View;
import android.widget.Button;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;

/**
 * 工具栏切换按钮的点击监听。
 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Button button;

    public ToolbarClickListener(MainActivity activity, Button button, int action) {
        this.action = action;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity;
        switch (this.action) {
            case 0: {
                activity = this.activity;
                int i = activity.explodeStep + 1;
                String[] explodeModes = activity.explodeModes;
                // The step wraps around: with 3 modes at step 2, (2+1)%3 = 0 goes back to the
                // first mode. An empty explodeModes array would make the modulo throw.
                int step = i % explodeModes.length;
                activity.explodeStep = step;
                this.button.setText(explodeModes[step]);
                Native nInst = Native.instance;
                nInst.explodeMode(activity.explodeStep);
                // The native view is reset after the new explode mode is sent and before the
                // render is requested.
                nInst.setView(0);
                TouchSurfaceView view3d = activity.view3d;
                if (view3d == null) {
                    // If view3d is uninitialized, this throws after the step, the button text and
                    // the native mode have all changed.
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                view3d.requestRender();
                break;
            }
            case 1: {
                activity = this.activity;
                activity.toolpathEnabled = !activity.toolpathEnabled;
                UpdateUi.styleButton(this.button, activity.toolpathEnabled);
                MainActivity.seekToolpathDefault(activity, activity.toolpathPos, 6);
                break;
            }
            case 2: {
                MainActivity activity2 = this.activity;
                boolean visible = !activity2.toolpathVisible;
                activity2.toolpathVisible = visible;
                UpdateUi.styleButton(this.button, visible);
                // The description names the action a tap would take next. While paths are visible
                // it offers to hide them, and otherwise it offers to show them.
                this.button.setContentDescription(activity2.toolpathVisible ? "隐藏刀路路径" : "显示刀路路径");
                Native.instance.toolpathVisible(activity2.toolpathVisible);
                TouchSurfaceView touchSurfaceView = activity2.view3d;
                if (touchSurfaceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
                touchSurfaceView.requestRender();
                break;
            }
            default: {
                activity = this.activity;
                boolean stockMode = !activity.stockMode;
                activity.stockMode = stockMode;
                // Turning stock mode on forces toolpathContinuous to true. Turning it off leaves
                // that flag as it was.
                if (stockMode) {
                    activity.toolpathContinuous = true;
                }
                // The same stock reset sequence as the rapid and margin dialog: the serial is
                // bumped, stockDistance is zeroed, pendingStock is cleared, the margin is
                // reapplied natively and lastSeekTime is zeroed before the re-seek.
                activity.toolpathSerial.incrementAndGet();
                activity.stockDistance = 0.0f;
                // The label is the same in both states, so only styleButton shows whether stock
                // mode is on.
                this.button.setText("毛坯");
                UpdateUi.styleButton(this.button, activity.stockMode);
                activity.pendingStock.set(null);
                Native.applyStock(activity.stockMargin);
                activity.stockStatus = "";
                activity.lastSeekTime = 0L;
                MainActivity.seekToolpathDefault(activity, activity.toolpathPos, 6);
                break;
            }
        }
    }
}
