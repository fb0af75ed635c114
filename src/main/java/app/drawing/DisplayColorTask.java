/*
 * Asks the native library to display a color for a handle and size, then hands the boolean outcome
 * to the UI thread through LoadModelTask with mode 1. A null colorIndex is sent as value 0 with
 * the no-color flag set. Any throwable from the native call becomes false instead of propagating.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.Result;

public final class DisplayColorTask implements Runnable {
    public final MainActivity activity;
    public final long handle;
    public final int width;
    public final int height;
    public final Integer colorIndex;

    public DisplayColorTask(MainActivity activity, long handle, int width, int height, Integer colorIndex) {
        this.activity = activity;
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.colorIndex = colorIndex;
    }

    @Override
    public final void run() {
        long handle = this.handle;
        int width = this.width;
        int height = this.height;
        Object result;
        try {
            Native nativeLib = Native.instance;
            Integer colorIndex = this.colorIndex;
            // A null index gives value 0 with noColor true; a real index is sent with noColor
            // false.
            int colorValue = colorIndex != null ? colorIndex.intValue() : 0;
            boolean noColor = colorIndex == null;
            result = nativeLib.displayColor(handle, width, height, colorValue, noColor);
        } catch (Throwable e) {
            // Catching Throwable stops a native error from escaping run; wrapping it in a failure
            // lets the check below tell it apart from a real result.
            result = new Result.Failure(e);
        }

        // A failed native call counts as false
        Object value = result;
        if (value instanceof Result.Failure) {
            value = Boolean.FALSE;
        }

        boolean shown = (Boolean) value;
        MainActivity activity = this.activity;
        // The outcome is posted with runOnUiThread, so LoadModelTask runs on the UI thread
        // whatever thread ran this task.
        activity.runOnUiThread(new LoadModelTask(activity, shown, 1));
    }
}
