package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.f0_2;
import androidx.lifecycle.i0_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.l0_2;

import common.InitializerFactory;
import common.ModelProvider;
import compat.ActivityRef;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import viewmodel.EmptyExtras;
import viewmodel.ExtrasBuilder;
import viewmodel.InitializerEntry;
import viewmodel.MutableExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Runs one of several actions picked by the kind given at construction, so what compute returns
 * depends on that kind.
 */
public final class o_2 extends Lambda implements Function0 {
    public final int a;

    public final ActivityRef b;

    public o_2(ActivityRef activity, int kind) {
        super(0);
        this.a = kind;
        this.b = activity;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reports fully drawn, 1 wraps that report in an s_2, 2 builds a back dispatcher,
        // and any other value looks up the shared f0_2 model.
        switch (this.a) {
            case 0:
                this.b.reportFullyDrawn();
                return Unit.INSTANCE;
            case 1:
                ActivityRef activity = this.b;
                l_2 toastPaddingWatcher = activity.f_3;
                o_2 fullyDrawnTask = new o_2(activity, 0);
                return new FullyDrawnReporter(toastPaddingWatcher, fullyDrawnTask);
            case 2:
                ActivityRef hostActivity = this.b;
                d_2 fallbackCallback = new d_2(hostActivity, 1);
                OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(fallbackCallback);
                // Below API 33 the dispatcher is returned without this registration. The
                // registration has to happen on the main looper, so a call from another thread
                // posts it there and returns the dispatcher before it is registered.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        Looper mainLooper = Looper.getMainLooper();
                        new Handler(mainLooper).post(new p_2(hostActivity, 0, dispatcher));
                    } else {
                        hostActivity.a.a(new h_2(dispatcher, hostActivity));
                    }
                }
                return dispatcher;
            default:
                ArrayList arrayList = new ArrayList();
                arrayList.add(new InitializerEntry(Objects.requireNonNull(new ClassReference(f0_2.class).getJClass())));
                InitializerEntry[] initializerEntryArr = (InitializerEntry[]) arrayList.toArray(new InitializerEntry[0]);
                InitializerFactory factory = new InitializerFactory(16, (InitializerEntry[]) Arrays.copyOf(initializerEntryArr, initializerEntryArr.length));
                l0_2 owner = this.b;
                k0_2 store = owner.c();
                MutableExtras mutableExtras = EmptyExtras.instance;
                // Extras are filled only for owners of this type, which are then cast to q_2; any
                // other owner gets empty extras.
                if (owner instanceof androidx.lifecycle.h_2) {
                    Activity ownerActivity = (ActivityRef) ((androidx.lifecycle.h_2) owner);
                    MutableExtras mutableExtras2 = new ExtrasBuilder(EmptyExtras.instance);
                    Application appOrNull = ownerActivity.getApplication();
                    Map map = mutableExtras2.map;
                    // The application entry is added only when getApplication is non-null.
                    if (appOrNull != null) {
                        i0_2 key = i0_2.a;
                        Application application = ownerActivity.getApplication();
                        application.getClass();
                        map.put(key, application);
                    }
                    map.put(androidx.lifecycle.d0_2.a, ownerActivity);
                    map.put(androidx.lifecycle.d0_2.b, ownerActivity);
                    Intent intent = ownerActivity.getIntent();
                    // Intent extras are added only when both the intent and its bundle exist.
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    if (extras != null) {
                        map.put(androidx.lifecycle.d0_2.c, extras);
                    }
                    mutableExtras = mutableExtras2;
                }
                // The fixed key makes every call on the same store return the same instance
                // instead of building a new one.
                return (f0_2) new ModelProvider(store, factory, mutableExtras).get("androidx.lifecycle.internal.SavedStateHandlesVM", f0_2.class);
        }
    }
}
