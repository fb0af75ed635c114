/*
 * Tracks one activity instance and keeps its hashCode, so the instance can still be recognised
 * after the reference is dropped on destroy. When an activity pauses, queueStop is tried only if
 * the tracked instance was destroyed without having started and no stop is queued yet. queueStop
 * compares the activity's token with the token set from outside and then posts the stop.
 */
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity being recreated. When it pauses after it was destroyed without having
 * started again, its stop is run on the main thread at once, so the old instance is stopped before
 * the relaunched one starts.
 */
public final class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by RecreateAction kind 0 and cleared once a stop has been queued.
     */
    public Object token;
    private Activity activity;
    private final int activityHash;
    /**
     * Once the tracked activity starts, no stop is ever queued.
     */
    private boolean started;
    private boolean destroyed;
    private boolean stopQueued;

    public LifecycleCallback(Activity activity) {
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (activity == a) {
            started = true;
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        // The cheap flag checks short-circuit before the reflection in queueStop, and stopQueued
        // limits queueing to one time.
        if (destroyed && !stopQueued && !started && queueStop(token, a)) {
            stopQueued = true;
            token = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            // Later matching relies on activityHash instead of this reference.
            activity = null;
            destroyed = true;
        }
    }

    private boolean queueStop(Object recreatingToken, Activity a) {
        try {
            Object current = RecreateReflection.tokenField.get(a);
            // Both the token and the hashCode must match the recorded ones; otherwise nothing is
            // posted.
            if (current != recreatingToken || a.hashCode() != activityHash) {
                return false;
            }
            Object thread = RecreateReflection.mainThreadField.get(a);
            // postAtFrontOfQueue makes the stop run ahead of messages already waiting on that
            // handler.
            RecreateReflection.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    // The three-parameter variant is used when it was found, and the two-parameter
                    // one otherwise.
                    if (RecreateReflection.performStopActivity3Params != null) {
                        RecreateReflection.performStopActivity3Params.invoke(thread, current, false, "AppCompat recreation");
                    } else {
                        RecreateReflection.performStopActivity2Params.invoke(thread, current, false);
                    }
                } catch (Throwable ignored) {
                }
            });
            return true;
        } catch (Throwable e) {
            // Any reflective failure counts as not queued, so the flags and token stay unchanged.
            return false;
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle state) {
    }
}
