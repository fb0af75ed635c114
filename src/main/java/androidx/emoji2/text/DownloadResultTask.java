/*
 * Turns the download outcome into UI: the progress dialog is dismissed, then a failure offers a
 * retry dialog, true starts UpdateInstallActivity and false shows a toast with the installed
 * version name.
 */
package androidx.emoji2.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import app.drawing.UpdateCancelListener;
import app.drawing.UpdateDownloadClickListener;
import app.drawing.UpdateManager;

import com.lantavan.xyhonecad.UpdateInstallActivity;

import kotlin.Result;

import java.util.concurrent.CancellationException;

/**
 * Kind 1: the result of an update download (DownloadTask), on the main thread. true opens the
 * installer, false means there is no newer release, a failure offers a retry.
 */
public final class DownloadResultTask implements Runnable {
    public final int kind;
    /**
     * context must be an Activity and dialog an AlertDialog, because run casts both.
     */
    public final Object context;
    /**
     * result is either a kotlin Result.Failure or a Boolean; anything else fails the cast in run.
     */
    public final Object result;
    public final Object dialog;

    public DownloadResultTask(Object context, Object result, Object dialog, int kind) {
        this.kind = kind;
        this.context = context;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Activity activity = (Activity) this.context;
        AlertDialog dialog = (AlertDialog) this.dialog;
        // Nothing is dismissed or shown once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.dismiss();
        if (result instanceof Result.Failure) {
            Throwable error = ((Result.Failure) result).exception;
            // A cancel was the user's choice and needs no message.
            if (error instanceof CancellationException) {
                return;
            }
            Log.e("xy-update", "Download failed", error);
            // Retry and later use UpdateDownloadClickListener kinds 1 and 2, and cancelling the
            // dialog goes to UpdateCancelListener kind 2.
            new AlertDialog.Builder(activity).setTitle("下载未完成").setMessage("更新下载失败，请检查网络和存储空间后重试。")
                    .setPositiveButton("重试", new UpdateDownloadClickListener(activity, 1))
                    .setNegativeButton("稍后", new UpdateDownloadClickListener(activity, 2))
                    .setOnCancelListener(new UpdateCancelListener(activity, 2)).show();
        } else if ((Boolean) result) {
            // FLAG_ACTIVITY_SINGLE_TOP reuses an install activity already at the top instead of
            // stacking another.
            activity.startActivity(new Intent(activity, UpdateInstallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            UpdateManager.showToast(activity, "当前版本 " + UpdateManager.getVersionName(activity) + "，暂无更新");
            // When the check ran from the install screen, that screen is closed once no newer
            // release is found.
            if (activity instanceof UpdateInstallActivity) {
                activity.finish();
            }
        }
    }
}
