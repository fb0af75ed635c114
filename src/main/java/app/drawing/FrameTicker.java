/*
 * Choreographer frame callback that advances toolpath playback while toolpathPlaying is set. Each
 * frame turns the time since the previous frame into a position step scaled by playSpeed, seeks
 * there, and posts itself again until the current toolpath's end. At the end it either moves on to
 * the next cut item flagged as an operation or pauses playback.
 */
package app.drawing;

import android.view.Choreographer;

import com.lantavan.xyhonecad.MainActivity;

import java.util.Iterator;

import kotlin.ranges.RangesKt;

public final class FrameTicker implements android.view.Choreographer.FrameCallback {
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ FrameTicker(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        final MainActivity mainActivity = activity;
        // When playback is off, the callback neither seeks nor reposts, which ends the frame loop.
        if (mainActivity.toolpathPlaying) {
            float delta = 0.0f;
            if (mainActivity.lastFrameTime != 0) {
                // While lastFrameTime is 0 the step is zero. Later steps are capped at 0.1 s, so a
                // 250 ms stall advances only playSpeed * 0.1.
                delta = RangesKt.coerceIn((frameTimeNanos - mainActivity.lastFrameTime) / 1.0E9f, 0.0f, 0.1f);
            }
            mainActivity.lastFrameTime = frameTimeNanos;
            float position = (mainActivity.playSpeed * delta) + mainActivity.toolpathPos;
            MainActivity.seekToolpathDefault(mainActivity, position, 6);
            if (position < mainActivity.toolpathLength) {
                Choreographer.getInstance().postFrameCallback(this);
                return;
            }
            // 当前工序播完后，找后面第一个带标记的工序接着播放
            Iterable range = RangesKt.until(mainActivity.selectedToolpath + 1, mainActivity.cutItems.size());
            Iterator iterator = range.iterator();
            Integer nextCut;
            while (true) {
                if (!iterator.hasNext()) {
                    nextCut = null;
                    break;
                }
                Object next = iterator.next();
                if (((CutItem) mainActivity.cutItems.get(((Number) next).intValue())).operation) {
                    nextCut = (Integer) next;
                    break;
                }
            }
            // Playback continues only if that item is cuttable and both it and the current item
            // name a tool. Otherwise playback pauses, with a toast only when a next operation was
            // found.
            if (nextCut != null && ((CutItem) mainActivity.cutItems.get(nextCut)).isCuttable() && ((CutItem) mainActivity.cutItems.get(nextCut)).tool.length() > 0 && ((CutItem) mainActivity.cutItems.get(mainActivity.selectedToolpath)).tool.length() > 0) {
                mainActivity.selectToolpath(nextCut, true);
                mainActivity.playToolpath();
            } else {
                mainActivity.pausePlayback();
                if (nextCut != null) {
                    mainActivity.showToast("后续工序缺少刀轨或刀具关联，连续播放已暂停");
                }
            }
        }
    }
}
