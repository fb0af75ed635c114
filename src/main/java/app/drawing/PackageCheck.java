/*
 * Holds shared static state for a one-time check and tests whether the running app's package name
 * equals one fixed value.
 */
package app.drawing;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public abstract class PackageCheck {
    public static long lastCheckTime;
    public static final AtomicBoolean checked = new AtomicBoolean(false);

    public static boolean isOwnPackage(Context context) {
        return Intrinsics.areEqual(context.getPackageName(), "com.lantavan.xyhonecad");
    }
}
