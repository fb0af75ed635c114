package widget;

import android.graphics.Typeface;

/** Receives a typeface that was loaded in the background (TargetArgumentRunnable's default kind). */
public interface FontHolder {
    void applyTypeface(Typeface typeface);
}
