/*
 * Mode 0 drives toolpath scrubbing. Touching the bar pauses playback, bumps stockRevision and
 * resets the toolpath; each user move seeks to a fraction of toolpathLength. Releasing it resets,
 * updates, and resumes playback if it had been playing and the end was not reached. Other modes
 * move the section plane, but only while MainActivity is in tool mode 2 and the changed bar is its
 * sectionBar; they show the percentage and clear the part selection on touch.
 */
package app.drawing;

import android.widget.SeekBar;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;

/**
 * One class for the toolpath seek bar and the section-position slider, selected by {@link #mode}.
 */
public final class PositionSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final MainActivity activity;

    public PositionSeekListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                // Changes made by code are ignored, so setting the bar's progress from elsewhere
                // does not trigger a seek.
                if (fromUser) {
                    MainActivity mainActivity = this.activity;
                    // Progress runs out of 1000. With toolpathLength 250 and progress 400, the
                    // seek goes to 250 × 400 / 1000 = 100.
                    mainActivity.seekToolpath(mainActivity.toolpathLength * progress / 1000.0f, false, true);
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.toolMode == 2 && mainActivity2.sectionBar == seekBar) {
                    // Progress is divided by 1000 for the native position, which gives steps of a
                    // tenth of a percent.
                    Native.INSTANCE.sectionPosition(((float) progress) / 1000.0f);
                    TextView textView = mainActivity2.sectionValue;
                    if (textView != null) {
                        // The label splits progress into whole percent and tenths. Progress 457
                        // shows 45.7%, and progress 450 drops the zero and shows 45%.
                        int tenths = progress % 10;
                        int whole = progress / 10;
                        String label = whole + "." + tenths + "%";
                        if (tenths == 0) {
                            label = whole + "%";
                        }
                        textView.setText(label);
                    }
                    mainActivity2.refreshToolpathStatus();
                    TouchSurfaceView touchSurfaceView = mainActivity2.view3d;
                    if (touchSurfaceView != null) {
                        touchSurfaceView.requestRender();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("view3d");
                        throw null;
                    }
                }
                return;
        }
    }

    private final void handleSeekBar(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.toolpathContinuous = true;
                mainActivity.toolpathSeeking = true;
                // resumed records whether playback was running at touch start, so the release
                // handler can restart it.
                mainActivity.resumed = mainActivity.toolpathPlaying;
                mainActivity.pausePlayback();
                // Bumping stockRevision makes pending stock requests stale, because the stock
                // worker puts back only requests whose revision still matches.
                mainActivity.stockRevision.incrementAndGet();
                mainActivity.playbackRemainder = 0.0f;
                mainActivity.resetToolpath();
                return;
            default:
                mainActivity.clearPartSelection();
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.toolpathSeeking = false;
                mainActivity.resetToolpath();
                // toolpathSeeking was cleared just above, so the argument reduces to
                // !toolpathPlaying.
                mainActivity.updateToolpath(!mainActivity.toolpathPlaying && !mainActivity.toolpathSeeking);
                MainActivity mainActivity2 = this.activity;
                // Playback restarts only if it was running at touch start and the seek position is
                // still before the end.
                if (mainActivity2.resumed && mainActivity2.toolpathPos < mainActivity2.toolpathLength) {
                    mainActivity2.playToolpath();
                }
                this.activity.resumed = false;
                return;
            default:
                return;
        }
    }
}
