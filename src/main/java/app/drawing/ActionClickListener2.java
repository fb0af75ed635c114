/*
 * Routes a click by action. Action 0 runs the task only while the activity is in 2D mode, has a
 * model and is on tab 3; in any other state the click is ignored. Any other action clears the part
 * selection, runs the task, and then updates the tool buttons.
 */
package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * 按 action 在满足条件时执行给定动作的点击监听器。
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Function0 task;

    public ActionClickListener2(MainActivity activity, Function0 task, int action) {
        this.action = action;
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                if (mainActivity.is2D && mainActivity.hasModel) {
                    if (mainActivity.activeTab == 3) {
                        this.task.invoke();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // The selection is cleared before the task runs, and the tool buttons are updated
                // only after it returns.
                mainActivity.clearPartSelection();
                this.task.invoke();
                mainActivity.updateToolButtons();
                return;
            }
        }
    }
}
