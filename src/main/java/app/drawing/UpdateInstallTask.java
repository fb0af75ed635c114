/*
 * Runnable steps for UpdateInstallActivity, selected by action. Action 1 reopens the download
 * dialog through UpdateManager, and every other action, 0 included, refreshes the progress
 * display.
 */
package app.drawing;

import com.lantavan.xyhonecad.UpdateInstallActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/** Posted steps of the update installer, selected by {@link #action}. */
public final class UpdateInstallTask implements Runnable {
    public final int action;
    public final UpdateInstallActivity activity;

    public UpdateInstallTask(UpdateInstallActivity updateInstallActivity, int action) {
        this.action = action;
        this.activity = updateInstallActivity;
    }

    @Override
    public final void run() {
        int i = this.action;
        UpdateInstallActivity updateInstallActivity = this.activity;
        switch (i) {
            case 0:
                AtomicBoolean atomicBoolean = UpdateInstallActivity.installRunning;
                updateInstallActivity.updateProgress();
                return;
            case 1:
                AtomicBoolean atomicBoolean2 = UpdateInstallActivity.installRunning;
                // The dialog is shown only while the activity is neither finishing nor destroyed,
                // because a posted step can run after the activity has closed.
                if (!updateInstallActivity.isFinishing() && !updateInstallActivity.isDestroyed()) {
                    UpdateManager.showDownloadDialog(updateInstallActivity);
                    return;
                }
                return;
            default:
                AtomicBoolean atomicBoolean3 = UpdateInstallActivity.installRunning;
                updateInstallActivity.updateProgress();
                return;
        }
    }
}
