package androidx.activity;

import compat.ActivityRef;

/** The back press that no callback takes (kind 1): the activity's own onBackPressed. */
public final class d_2 implements Runnable {
    public final ActivityRef a;
    public final int b;

    public d_2(ActivityRef activity, int kind) {
        this.a = activity;
        this.b = kind;
    }

    @Override
    public final void run() {
        this.a.onBackPressed();
    }
}
