package compat;

import android.app.Application;

/**
 * ActivityRecreator's posted steps. Kind 0 hands the token of the activity being recreated to its
 * callback; kind 1 unregisters the callback from the application again.
 */
public final class RecreateAction implements Runnable {
    private final Application application;
    private final LifecycleCallback callback;
    private final int kind;
    private final Object token;

    public RecreateAction(LifecycleCallback callback, int kind, Object token) {
        this.application = null;
        this.callback = callback;
        this.kind = kind;
        this.token = token;
    }

    public RecreateAction(Application application, LifecycleCallback callback, int kind, boolean unused) {
        this.application = application;
        this.callback = callback;
        this.kind = kind;
        this.token = null;
    }

    @Override
    public void run() {
        if (kind == 0) {
            callback.token = token;
        } else {
            application.unregisterActivityLifecycleCallbacks(callback);
        }
    }
}
