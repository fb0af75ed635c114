package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

// 文件存在、检查通过且界面未销毁时调用 saveThumbnail。
public final class PendingOpenTask implements Runnable {
    public final File file;
    public final MainActivity activity;
    public final SessionKey permitCheck;
    public final String path;
    public final long timestamp;

    public PendingOpenTask(File file, MainActivity activity, SessionKey permitCheck, String path, long timestamp) {
        this.file = file;
        this.activity = activity;
        this.permitCheck = permitCheck;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        if (file != null) {
            MainActivity activity = this.activity;
            if (activity.sequencer.isCurrent(permitCheck) && !activity.isDestroyed()) {
                activity.saveThumbnail(path, timestamp);
            }
            return;
        }
    }
}
