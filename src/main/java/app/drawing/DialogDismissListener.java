package app.drawing;

import android.app.Activity;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.UpdateInstallActivity;

/**
 * kind 0 and 1 recreate through the main handler. Any other kind finishes the host only when it is
 * an UpdateInstallActivity.
 */
public final class DialogDismissListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Activity activity;

    public DialogDismissListener(final Activity activity, final int op) {
        this.kind = op; this.activity = activity;

    }

    @Override public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0 -> {
                final Activity act = activity;
                // The recreation is posted rather than run, so it happens after this click
                // callback returns.
                UpdateManager.mainHandler.post(new ActivityRecreator(act, 0));
            }
            case 1 -> {
                final Activity act = activity;
                UpdateManager.mainHandler.post(new ActivityRecreator(act, 1));
            }
            default -> {
                final Activity act = activity;
                if (act instanceof UpdateInstallActivity) {
                    act.finish();
                }
            }
        }
    }
}
