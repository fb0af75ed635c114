/*
 * Runs on the UI thread to finish an update check: it clears UpdateManager.inProgress, then acts
 * on the result if the activity is still alive. A newer version code opens a download dialog. An
 * equal or older version, or a failure, shows a toast only when notifyResult is set.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;

import kotlin.Result;

import java.util.Arrays;
import java.util.Locale;

public final class UpdateCheckResultTask implements Runnable {
    public final /* synthetic */ Activity activity;
    public final /* synthetic */ Object result;
    public final /* synthetic */ boolean notifyResult;

    public /* synthetic */ UpdateCheckResultTask(Activity activity, Object result, boolean notifyResult) {
        this.activity = activity;
        this.result = result;
        this.notifyResult = notifyResult;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;
        // This is cleared before the liveness check, so a check that completes after the activity
        // closes still allows a new one.
        UpdateManager.inProgress.set(false);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            final Object result = this.result;
            // Kotlin stores a Result unboxed: a failure is a Result.Failure, and a success is the
            // ReleaseInfo itself, which is why it is cast directly below.
            Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            boolean notifyResult = this.notifyResult;
            if (error == null) {
                final ReleaseInfo releaseInfo = (ReleaseInfo) result;
                final long versionCode = releaseInfo.versionCode;
                final String versionName = releaseInfo.versionName;
                // Only a strictly higher version code counts as an update; the version name is
                // only displayed.
                if (versionCode > UpdateManager.getVersionCode(activity)) {
                    UpdateManager.downloadShowing = true;
                    // The size is shown in MiB with one decimal, for example 15728640 bytes shows
                    // as 15.0. Locale.ROOT keeps the decimal separator a dot whatever the device
                    // locale.
                    new AlertDialog.Builder(activity).setTitle("发现新版本 ".concat(versionName)).setMessage("当前版本 " + UpdateManager.getVersionName(activity) + " → " + versionName + "\n\n" + releaseInfo.notes + "\n\n下载约 " + String.format(Locale.ROOT, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(((double) releaseInfo.size) / 1048576.0d)}, 1)) + " MB，直接升级，保留授权和文件。").setPositiveButton("下载更新", new UpdateDownloadClickListener(activity, 0)).setNegativeButton("稍后", null).setOnDismissListener(new DismissListener2(0)).show();
                    return;
                } else if (notifyResult) {
                    UpdateManager.showToast(activity, "当前版本 " + UpdateManager.getVersionName(activity) + "，暂无更新");
                    return;
                } else {
                    return;
                }
            } else if (notifyResult) {
                UpdateManager.showToast(activity, "检查更新失败，请检查网络后重试");
                return;
            } else {
                return;
            }
        }
    }
}
