/*
 * Runs on the UI thread to show an archive read error, prefixed by prefix, but only while the
 * activity's sessionSerial still equals requestId and the activity is not destroyed.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

/** 会话序号未变且界面仍在时，显示压缩包读取错误。 */
public final class ErrorToastRunnable implements Runnable {
    public final int requestId;
    public final MainActivity activity;
    public final String prefix;
    public final Exception error;

    public ErrorToastRunnable(int requestId, MainActivity activity, String prefix, Exception error) {
        this.requestId = requestId;
        this.activity = activity;
        this.prefix = prefix;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A different serial means a newer request has started, so the old error is dropped
        // silently.
        if (this.requestId == activity.sessionSerial && !activity.isDestroyed()) {
            String msg = this.error.getMessage();
            if (msg == null) {
                msg = "压缩包读取失败";
            }
            activity.showMessage(this.prefix + "：" + msg);
        }
    }
}
