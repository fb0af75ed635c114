/*
 * Links an OnBackPressedDispatcher to the activity's window-level OnBackInvokedDispatcher once the
 * lifecycle reaches ON_CREATE, so the fallback can be registered from then on. It is added as an
 * observer only on API 33 and above.
 */
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import compat.ActivityRef;

public final class BackInvokedDispatcherObserver implements LifecycleEventObserver {
    public final OnBackPressedDispatcher dispatcher;
    public final ActivityRef activity;

    public BackInvokedDispatcherObserver(OnBackPressedDispatcher dispatcher, ActivityRef activityRef) {
        this.dispatcher = dispatcher;
        this.activity = activityRef;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Every other event is ignored, so the dispatcher is only set when a create event arrives.
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher onBackInvokedDispatcher;
            onBackInvokedDispatcher = Api33Impl.INSTANCE.getOnBackInvokedDispatcher(this.activity);
            onBackInvokedDispatcher.getClass();
            OnBackPressedDispatcher back = this.dispatcher;
            back.onBackInvokedDispatcher = onBackInvokedDispatcher;
            // Passing hasEnabledCallbacks makes the registration follow the current state: with
            // false and nothing registered, the call does nothing.
            back.updateBackInvokedCallbackState(back.hasEnabledCallbacks);
        }
    }
}
