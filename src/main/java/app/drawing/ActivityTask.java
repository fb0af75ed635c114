/*
 * A Runnable that the activity posts to its own handlers to repeat a UI job. Mode 0 refreshes and
 * rechecks activation every 900000 ms (15 minutes) while the activation panel exists. Any other
 * mode redraws the loading bar and its label every 60 ms while the active mesh session is still
 * current. Each run reschedules itself, so the loop ends only when a guard at the top returns
 * without posting again.
 */
package app.drawing;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run(): 0 is the activation loop, and every other value is the
     * loading-progress loop.
     */
    public final /* synthetic */ int mode;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ ActivityTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = activity;
                // Once the activity is finishing or destroyed, or has no activation panel, this
                // returns without reposting, which is what ends the periodic check.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.activationPanel == null) {
                    return;
                }
                mainActivity.refreshActivation();
                mainActivity.checkActivation(false);
                mainActivity.activationHandler.postDelayed(this, 900000L);
                return;
            }
            default: {
                final MainActivity mainActivity = activity;
                final SessionKey sessionKey = mainActivity.activeMesh;
                // The loop stops for good when there is no active mesh key, when the sequencer no
                // longer treats that key as current, or when the activity is destroyed.
                if (sessionKey == null || !mainActivity.sequencer.isCurrent(sessionKey) || mainActivity.isDestroyed()) return;
                // 有阶段文字时显示不定进度和该文字，否则显示百分比
                String stageText = mainActivity.loadingText;
                if (stageText != null) {
                    ProgressBar progressBar = mainActivity.loadingBar;
                    if (progressBar == null) {
                        // This is Kotlin's lateinit check: loadingBar must be assigned before this
                        // loop runs. The call always throws, so the throw null after it is never
                        // reached.
                        Intrinsics.throwUninitializedPropertyAccessException("bar");
                        throw null;
                    }
                    progressBar.setIndeterminate(true);
                    TextView textView = mainActivity.loadingBarText;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("barText");
                        throw null;
                    }
                    textView.setText(stageText);
                } else {
                    // Progress comes in permille, and the integer division by 10 in the label
                    // turns it into a whole percent. For example, 537 shows as 53%.
                    int progress = Native.instance.progressPermille();
                    ProgressBar progressBar = mainActivity.loadingBar;
                    if (progressBar == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("bar");
                        throw null;
                    }
                    progressBar.setProgress(progress);
                    TextView textView = mainActivity.loadingBarText;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("barText");
                        throw null;
                    }
                    textView.setText("加载模型  " + progress / 10 + '%');
                }
                // Reposting the same instance keeps the bar and label tracking native progress
                // until the guard above ends the loop.
                mainActivity.loadingHandler.postDelayed(this, 60L);
                return;
            }
        }
    }
}
