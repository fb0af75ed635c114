/*
 * Wraps the API 33 Activity.getOnBackInvokedDispatcher call in a singleton that
 * BackInvokedDispatcherObserver calls on ON_CREATE.
 */
package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

/** API 33 call: the activity's OnBackInvokedDispatcher. */
public final class Api33Impl {
    public static final Api33Impl INSTANCE = new Api33Impl();

    public final OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
