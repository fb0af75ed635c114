/*
 * Dialog click handler whose action is picked by kind; which button was pressed is ignored. Kinds
 * 0 and 1 post an ActivityRecreator of the same kind to UpdateManager's main handler. Any other
 * kind finishes the activity, but only when it is an UpdateInstallActivity.
 */
package app.drawing;

import android.app.Activity;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.UpdateInstallActivity;

public final class UpdateDownloadClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Activity activity;

    public UpdateDownloadClickListener(final Activity activity, final int kind) {
        this.kind = kind; this.activity = activity;

    }

    @Override public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0 -> {
                UpdateManager.mainHandler.post(new ActivityRecreator(activity, 0));
            }
            case 1 -> {
                UpdateManager.mainHandler.post(new ActivityRecreator(activity, 1));
            }
            default -> {
                if (activity instanceof UpdateInstallActivity) {
                    activity.finish();
                }
            }
        }
    }
}
