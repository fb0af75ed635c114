package androidx.activity;

import compat.ActivityRef;

/** The back press that no callback takes (kind 1): the activity's own onBackPressed. */
public final class BackPressFallback implements Runnable {
    public final ActivityRef activity;
    public final int kind;

    public BackPressFallback(ActivityRef activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.onBackPressed();
    }
}
