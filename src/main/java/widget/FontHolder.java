package widget;

import android.graphics.Typeface;

/** Receives a typeface that was loaded in the background (p_2's default kind). */
public interface FontHolder {
    void applyTypeface(Typeface typeface);
}
