package compat;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.l_2;
import androidx.activity.o_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.h_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.l0_2;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * An activity with a lifecycle (a), a view-model store, the executor that waits for the next frame
 * to report it fully drawn (f_3) and its fully-drawn reporter (reporterHolder).
 */
public class ActivityRef extends Activity implements LifecycleOwner, l0_2, h_2 {
    public final LifecycleRegistry a = new LifecycleRegistry(this);
    public final l_2 f_3 = new l_2(this);
    public final Lazy reporterHolder = LazyKt.lazy(new o_2(this, 1));
    private final k0_2 store = new k0_2();

    @Override
    public Lifecycle getLifecycle() {
        return a;
    }

    @Override
    public k0_2 c() {
        return store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        a.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        a.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        a.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
