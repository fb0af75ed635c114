/*
 * Runnable that calls saveThumbnail with the stored path and generation only when the file
 * reference is non-null, the sequencer still reports the session key as current, and the activity
 * has not been destroyed.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

// 文件存在、检查通过且界面未销毁时调用 saveThumbnail。
public final class PendingOpenTask implements Runnable {
    public final File file;
    public final MainActivity activity;
    public final SessionKey sessionKey;
    public final String path;
    public final long generation;

    public PendingOpenTask(File file, MainActivity activity, SessionKey sessionKey, String path, long generation) {
        this.file = file;
        this.activity = activity;
        this.sessionKey = sessionKey;
        this.path = path;
        this.generation = generation;
    }

    @Override
    public final void run() {
        if (file != null) {
            MainActivity activity = this.activity;
            // Both conditions are checked at run time, since the session may be superseded or the
            // activity torn down between posting and running.
            if (activity.sequencer.isCurrent(sessionKey) && !activity.isDestroyed()) {
                activity.saveThumbnail(path, generation);
            }
            return;
        }
    }
}
