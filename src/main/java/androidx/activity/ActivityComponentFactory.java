/*
 * Builds one of several per-activity components lazily, with the kind fixed at construction
 * selecting what invoke() returns. Kind 1 creates a second instance of this class with kind 0 and
 * hands it to a FullyDrawnReporter as its task, so the report runs back through this same
 * invoke(). Kind 2 creates a back dispatcher and, on API 33 and later, attaches a lifecycle
 * observer for it; off the main thread that step is posted through TargetArgumentRunnable kind 0.
 * The default branch looks up the SavedStateHandlesVM model in the activity's own ViewModelStore.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ApplicationKey;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import common.InitializerFactory;
import common.ModelProvider;
import compat.ActivityRef;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import viewmodel.EmptyExtras;
import viewmodel.MutableCreationExtras;
import viewmodel.InitializerEntry;
import viewmodel.CreationExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public final class ActivityComponentFactory extends Lambda implements Function0 {
    /**
     * Read only by the switch in invoke(); values other than 0, 1 and 2 all take the model lookup
     * branch.
     */
    public final int kind;

    /**
     * Every branch reads this activity; the default branch also uses it as the
     * ViewModelStoreOwner.
     */
    public final ActivityRef activity;

    public ActivityComponentFactory(ActivityRef activity, int kind) {
        // Arity 0 matches Function0, whose invoke() takes no arguments.
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reports fully drawn, 1 wraps that report in a FullyDrawnReporter, 2 builds a back
        // dispatcher, and any other value looks up the shared SavedStateHandlesVM model.
        switch (this.kind) {
            case 0:
                this.activity.reportFullyDrawn();
                return Unit.INSTANCE;
            case 1:
                ReportFullyDrawnExecutor executor = activity.reportFullyDrawnExecutor;
                // A kind-0 instance, so running the reporter's task calls reportFullyDrawn() on
                // the same activity.
                ActivityComponentFactory fullyDrawnTask = new ActivityComponentFactory(activity, 0);
                return new FullyDrawnReporter(executor, fullyDrawnTask);
            case 2:
                ActivityRef hostActivity = this.activity;
                BackPressFallback fallbackCallback = new BackPressFallback(hostActivity, 1);
                OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(fallbackCallback);
                // Below API 33 the dispatcher is returned with no observer registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Off the main thread the registration is posted to the main looper, so the
                    // dispatcher can be returned before its observer exists.
                    if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        Looper mainLooper = Looper.getMainLooper();
                        new Handler(mainLooper).post(new TargetArgumentRunnable(hostActivity, 0, dispatcher));
                    } else {
                        hostActivity.lifecycleRegistry.addObserver(new BackInvokedDispatcherObserver(dispatcher, hostActivity));
                    }
                }
                return dispatcher;
            default:
                ArrayList arrayList = new ArrayList();
                // The factory gets a single initializer entry, keyed by the SavedStateHandlesVM
                // class.
                arrayList.add(new InitializerEntry(Objects.requireNonNull(new ClassReference(SavedStateHandlesVM.class).getJClass())));
                InitializerEntry[] initializerEntryArr = (InitializerEntry[]) arrayList.toArray(new InitializerEntry[0]);
                InitializerFactory factory = new InitializerFactory(16, Arrays.copyOf(initializerEntryArr, initializerEntryArr.length));
                ViewModelStoreOwner owner = this.activity;
                ViewModelStore store = owner.getViewModelStore();
                CreationExtras creationExtras = EmptyExtras.instance;
                // Extras are filled only for owners of this type, which are then cast to the activity; any
                // other owner gets empty extras.
                if (owner instanceof androidx.lifecycle.HasDefaultViewModelProviderFactory) {
                    Activity ownerActivity = (ActivityRef) owner;
                    CreationExtras ownerExtras = new MutableCreationExtras(EmptyExtras.instance);
                    Application appOrNull = ownerActivity.getApplication();
                    Map map = ownerExtras.map;
                    // A null application leaves APPLICATION_KEY out of the extras, not mapped to
                    // null.
                    if (appOrNull != null) {
                        ApplicationKey key = ApplicationKey.APPLICATION_KEY;
                        Application application = ownerActivity.getApplication();
                        application.getClass();
                        map.put(key, application);
                    }
                    // The activity serves as both the saved-state owner and the view-model-store
                    // owner in the extras.
                    map.put(androidx.lifecycle.CreationExtrasKey.SAVED_STATE_REGISTRY_OWNER_KEY, ownerActivity);
                    map.put(androidx.lifecycle.CreationExtrasKey.VIEW_MODEL_STORE_OWNER_KEY, ownerActivity);
                    Intent intent = ownerActivity.getIntent();
                    // A null intent, or an intent with no extras, leaves DEFAULT_ARGS_KEY unset.
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    if (extras != null) {
                        map.put(androidx.lifecycle.CreationExtrasKey.DEFAULT_ARGS_KEY, extras);
                    }
                    creationExtras = ownerExtras;
                }
                // Every call asks the activity's store for the entry under this one fixed key and
                // class.
                return new ModelProvider(store, factory, creationExtras).get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM.class);
        }
    }
}
