/*
 * Turns explode-slider progress into a fraction for the native renderer, stores the latest
 * progress on MainActivity, and requests a 3D redraw after each change. The stored explodeProgress
 * lets a change detect the moment the slider first arrives at its maximum, so setView(1) fires
 * once per arrival, not on every repeated max event.
 */
package app.drawing;

import android.widget.SeekBar;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;

/**
 * Feeds the explode slider to the native view. The view mode switches to 1 when the slider reaches
 * its maximum and back to 0 on release.
 */
public final class ExplodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SeekBar seekBar;
    public final MainActivity activity;

    public ExplodeSeekBarListener(SeekBar seekBar, MainActivity activity) {
        this.seekBar = seekBar;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is divided by 100, so with a maximum of 100 a progress of 40 sends 0.4.
        Native.INSTANCE.explodeSet(((float) progress) / 100.0f);
        SeekBar seekBar2 = this.seekBar;
        if (progress == seekBar2.getMax()) {
            MainActivity activity = this.activity;
            if (activity.explodeProgress != seekBar2.getMax()) {
                Native.INSTANCE.setView(1);
            }
        }
        // This is stored after the max check, so the check above compares against the previous
        // progress.
        this.activity.explodeProgress = progress;
        TouchSurfaceView touchSurfaceView = this.activity.view3d;
        if (touchSurfaceView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view3d");
            throw null;
        }
        touchSurfaceView.requestRender();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the slider returns the view to mode 0 wherever the slider was left.
        Native.INSTANCE.setView(0);
        TouchSurfaceView touchSurfaceView = this.activity.view3d;
        if (touchSurfaceView != null) {
            touchSurfaceView.requestRender();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("view3d");
            throw null;
        }
    }
}
