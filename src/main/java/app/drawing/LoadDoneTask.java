/*
 * Resets the activity when a model load ends. It clears hasModel, the pending 2D frame and the
 * loading text, and stops the progress loop. It then takes the progress bar out of indeterminate
 * mode, hides the loading panel, shows the hint panel and hides the brand line. Only after that
 * does it optionally run the callback and then show the message as a toast. Each view must already
 * be initialized. The first one that is not throws UninitializedPropertyAccessException, after the
 * state fields are reset but before later views, the callback or the toast are touched.
 */
package app.drawing;

import android.view.View;
import android.widget.ProgressBar;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * 模型加载结束后复位界面，按需执行回调并显示消息。
 */
public final class LoadDoneTask implements Function0 {
    public final MainActivity activity;
    public final boolean runCallback;
    public final Function0 callback;
    public final String message;

    public LoadDoneTask(MainActivity activity, boolean runCallback, Function0 callback, String message) {
        this.activity = activity;
        this.runCallback = runCallback;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        mainActivity.hasModel = false;
        mainActivity.pendingFrame2D = null;
        mainActivity.loadingText = null;
        mainActivity.stopProgressLoop();
        ProgressBar progressBar = mainActivity.loadingBar;
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            View loadingPanel = mainActivity.loadingPanel;
            if (loadingPanel != null) {
                loadingPanel.setVisibility(View.GONE);
                View hintPanel = mainActivity.hintPanel;
                if (hintPanel != null) {
                    hintPanel.setVisibility(View.VISIBLE);
                    View brandLine = mainActivity.brandLine;
                    if (brandLine != null) {
                        brandLine.setVisibility(View.GONE);
                        // The callback runs only when runCallback is true and a callback is
                        // present. It runs before the toast.
                        if (this.runCallback) {
                            Function0 actionListener = this.callback;
                            if (actionListener != null) {
                                actionListener.invoke();
                            }
                        }
                        mainActivity.showToast(this.message);
                        // Unit.INSTANCE is the return value that the Function0 contract expects
                        // for a task that returns nothing.
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("brandLine");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("hint");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("loading");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bar");
        throw null;
    }
}
