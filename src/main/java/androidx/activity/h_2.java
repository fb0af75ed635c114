package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import compat.ActivityRef;

public final class h_2 implements LifecycleEventObserver {
    public final OnBackPressedDispatcher a;
    public final ActivityRef b;

    public h_2(OnBackPressedDispatcher dispatcher, ActivityRef activityRef) {
        this.a = dispatcher;
        this.b = activityRef;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher onBackInvokedDispatcher;
            onBackInvokedDispatcher = i_2.a.a(this.b);
            onBackInvokedDispatcher.getClass();
            OnBackPressedDispatcher back = this.a;
            back.e = onBackInvokedDispatcher;
            back.c(back.g);
        }
    }
}
