package app.drawing;

import android.view.MotionEvent;
import android.view.View;

/** Consumes every touch event so it does not reach the views below. */
public final class ConsumeTouchListener implements View.OnTouchListener {

    /**
     * Returning true marks the event as handled.
     */
    @Override public boolean onTouch(final View view, final MotionEvent event) {
        return true;
    }
}
