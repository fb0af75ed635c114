package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

/** API 33 call: the activity's OnBackInvokedDispatcher. */
public final class i_2 {
    public static final i_2 a = new i_2();

    public final OnBackInvokedDispatcher a(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
