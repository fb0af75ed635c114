/*
 * Dialog button handler for UpdateInstallActivity. Mode 0 drops the stored failure dialog and asks
 * UpdateManager to show the download dialog again; any other mode finishes the activity.
 */
package app.drawing;

import android.content.DialogInterface;

import com.lantavan.xyhonecad.UpdateInstallActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Button actions for the update installer's dialogs: show the download dialog again, or finish the
 * installer.
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final UpdateInstallActivity activity;

    public UpdateDialogClickListener(UpdateInstallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // failureDialog is cleared before the download dialog reopens, so the activity
                // stops holding the dialog that was just clicked.
                this.activity.failureDialog = null;
                UpdateManager.showDownloadDialog(this.activity);
                return;
            default:
                AtomicBoolean atomicBoolean = UpdateInstallActivity.installRunning;
                this.activity.finish();
                return;
        }
    }
}
