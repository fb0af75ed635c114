/*
 * Dialog cancel listener that closes the update-install activity when its dialog is cancelled.
 * Modes 0 and 1 cast the activity to UpdateInstallActivity and finish it, so they require that
 * type. Any other mode finishes the activity only when it is an UpdateInstallActivity and
 * otherwise does nothing.
 */
package app.drawing;

import android.app.Activity;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.UpdateInstallActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Activity activity;

    public /* synthetic */ UpdateCancelListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        final int mode = this.mode;
        final Activity activity = this.activity;
        switch (mode) {
            case 0: {
                AtomicBoolean installRunning = UpdateInstallActivity.installRunning;
                // Given any other Activity, the cast here throws ClassCastException.
                final UpdateInstallActivity installActivity = (UpdateInstallActivity) activity;
                installActivity.finish();
                return;
            }
            case 1: {
                AtomicBoolean installRunning = UpdateInstallActivity.installRunning;
                final UpdateInstallActivity installActivity = (UpdateInstallActivity) activity;
                installActivity.finish();
                return;
            }
            default:
                // Thanks to the type check, this mode can be attached to any activity's dialog;
                // for other activities, cancelling leaves the activity open.
                if (activity instanceof UpdateInstallActivity) {
                    activity.finish();
                    return;
                }
                return;
        }
    }
}
