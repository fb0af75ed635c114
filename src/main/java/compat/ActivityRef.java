/*
 * Drives a LifecycleRegistry from the activity's own platform callbacks, so lifecycle observers
 * follow this activity's state. It also owns a view-model store that ModelProvider can read and
 * fill under keys.
 */
package compat;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.ReportFullyDrawnExecutor;
import androidx.activity.ActivityComponentFactory;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * An activity with a lifecycle, a view-model store, the executor that waits for the next frame
 * to report it fully drawn and its fully-drawn reporter (reporterHolder).
 */
public class ActivityRef extends Activity implements LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    /**
     * Observers registered here receive the events dispatched by the overridden callbacks below.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final ReportFullyDrawnExecutor reportFullyDrawnExecutor = new ReportFullyDrawnExecutor(this);
    /**
     * LazyKt.lazy runs the factory on first access to the value, not when the activity is
     * constructed.
     */
    public final Lazy reporterHolder = LazyKt.lazy(new ActivityComponentFactory(this, 1));
    /**
     * The store lives as long as this activity instance and is returned as-is to every caller.
     */
    private final ViewModelStore store = new ViewModelStore();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Upward events are dispatched after the platform callback returns, so observers see an
        // activity that has already been created.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // As with ON_CREATE, observers hear of the start only after the platform has started the
        // activity.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        // Downward events reach observers before the platform callback, the reverse of the upward
        // order.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // ON_DESTROY moves the registry to its final destroyed state before the platform tears the
        // activity down.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
