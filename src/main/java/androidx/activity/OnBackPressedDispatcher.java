package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Routes the system back gesture (API 33) to the fallback action while it is registered with the
 * window's OnBackInvokedDispatcher. hasEnabledCallbacks tells whether a callback wants the back presses.
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    public OnBackInvokedDispatcher onBackInvokedDispatcher;
    public boolean hasEnabledCallbacks;
    private OnBackInvokedCallback callback;
    private boolean registered;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Registers the back callback with the window's dispatcher when register is set, and takes it off again otherwise. */
    public final void updateBackInvokedCallbackState(boolean register) {
        OnBackInvokedDispatcher dispatcher = this.onBackInvokedDispatcher;
        if (dispatcher == null) {
            return;
        }
        if (register && !registered) {
            if (callback == null) {
                callback = fallback::run;
            }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            registered = true;
        } else if (!register && registered) {
            dispatcher.unregisterOnBackInvokedCallback(callback);
            registered = false;
        }
    }
}
