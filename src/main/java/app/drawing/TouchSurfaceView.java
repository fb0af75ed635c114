/*
 * Surface view that forwards touch input to the native library and runs a RenderThread, which is
 * woken through the thread's lock. The first surfaceChanged creates the native surface, reports
 * its error string to onReady and starts rendering only if that string is empty. Later changes
 * resize and wake the thread, and surfaceDestroyed stops and joins it. Touches go first to the
 * native tool path when toolActive is set, and to the general multi-touch path otherwise or when
 * the tool declines. Cancellation, focus loss and surface loss all route through cancelTouch.
 */
package app.drawing;

import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.activity.TargetRunnable;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class TouchSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public Function1 onReady;
    public Function0 onFrame;
    /**
     * Volatile, so a change made on another thread is seen by the touch handler.
     */
    public volatile boolean toolActive;
    public Function0 onToolChanged;
    public Function2 onLongPress;
    public Function0 onTouchDown;
    /**
     * True while the tool owns the current gesture; later events keep going to the tool until it
     * is released.
     */
    public boolean toolPressed;
    public boolean longPressPending;
    /**
     * The last recorded single-pointer position, which is passed to onLongPress.
     */
    public float downX;
    public float downY;
    public RenderThread renderThread;
    /**
     * Posted 300 ms after a first-finger down, and removed on every other action except a move.
     */
    public final TargetRunnable longPressTask = new TargetRunnable(6, this);

    public TouchSurfaceView(MainActivity ctx) {
        super(ctx);
        // Registers this view for its own surface lifecycle callbacks.
        this.getHolder().addCallback(this);
        this.setFocusable(true);
    }

    /**
     * Resets long-press and tool state, then sends action 3 to both native paths with empty
     * pointer arrays so neither keeps a half-finished gesture.
     */
    public final void cancelTouch() {
        this.longPressPending = false;
        this.removeCallbacks(this.longPressTask);
        this.toolPressed = false;
        Native nativeLib = Native.instance;
        nativeLib.toolTouch(0.0F, 0.0F, 3, System.currentTimeMillis());
        nativeLib.touch(new float[0], new float[0], 3, System.currentTimeMillis());
    }

    /**
     * Sets frameReady under the thread's lock and notifies, so a waiting render thread draws. Does
     * nothing when no thread is running.
     */
    public final void requestRender() {
        RenderThread thread = this.renderThread;
        if (thread != null) {
            synchronized (thread.lock) {
                thread.frameReady = true;
                thread.lock.notifyAll();
            }
        }
    }

    public final Function0 getOnFrame() {
        return this.onFrame;
    }

    public final Function2 getOnLongPress() {
        return this.onLongPress;
    }

    public final Function1 getOnReady() {
        return this.onReady;
    }

    public final Function0 getOnToolChanged() {
        return this.onToolChanged;
    }

    public final Function0 getOnTouchDown() {
        return this.onTouchDown;
    }

    public final boolean getToolActive() {
        return this.toolActive;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // ACTION_CANCEL (3) is handled before the mapping, so a cancelled gesture resets all touch
        // state instead of being sent as an up.
        if (event.getActionMasked() == 3) {
            this.cancelTouch();
            return true;
        }

        // Native action code: 0 down, 1 move, 2 up
        int action;
        // DOWN and POINTER_DOWN map to down, MOVE to move, and UP and POINTER_UP to up. Any other
        // action returns false, leaving the event unhandled.
        switch (event.getActionMasked()) {
            case 0:
            case 5:
                action = 0;
                break;
            case 1:
                action = 2;
                break;
            case 2:
                action = 1;
                break;
            case 3:
                action = 2;
                break;
            case 6:
                action = 2;
                break;
            default:
                return false;
        }

        // onTouchDown fires only for the first finger, not for extra pointers.
        if (event.getActionMasked() == 0) {
            Function0 touchDown = this.onTouchDown;
            if (touchDown != null) {
                touchDown.invoke();
            }
        }

        // A first finger schedules the long-press task after 300 ms, and a single-pointer move
        // updates the recorded position. Any other action, including a second finger going down,
        // cancels the pending long press.
        switch (event.getActionMasked()) {
            case 0:
                this.downX = event.getX(0);
                this.downY = event.getY(0);
                this.longPressPending = true;
                this.removeCallbacks(this.longPressTask);
                this.postDelayed(this.longPressTask, 300L);
                break;
            case 2:
                if (event.getPointerCount() == 1) {
                    this.downX = event.getX(0);
                    this.downY = event.getY(0);
                }
                break;
            default:
                this.longPressPending = false;
                this.removeCallbacks(this.longPressTask);
        }

        // Only the first two pointers are sent, leaving out the one being lifted
        int liftedIndex = event.getActionMasked() == 6 ? event.getActionIndex() : -1;
        int pointerCount = event.getPointerCount();
        // For example, with three pointers and pointer 0 lifting: index 0 is skipped, 1 is kept
        // and 2 is dropped, so one pointer is sent.
        IntRange pointers = RangesKt.until(0, pointerCount);
        ArrayList<Object> kept = new ArrayList<>();
        Iterator iterator = pointers.iterator();
        while (true) {
            IntIterator indexIterator = (IntIterator) iterator;
            if (!indexIterator.hasNext()) {
                break;
            }
            Object pointer = indexIterator.next();
            int index = ((Number) pointer).intValue();
            if (index != liftedIndex && index < 2) {
                kept.add(pointer);
            }
        }

        // Parallel coordinate arrays, filled in the order the indices were kept.
        float[] xs = new float[kept.size()];
        float[] ys = new float[kept.size()];
        int position = 0;
        Iterator<Object> items = kept.iterator();

        while (items.hasNext()) {
            Object item = items.next();
            int current = position++;
            if (current < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }

            int pointerIndex = ((Number) item).intValue();
            xs[current] = event.getX(pointerIndex);
            ys[current] = event.getY(pointerIndex);
        }

        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
            action = 2;
        }

        int result;
        // A second finger during a tool gesture ends the tool stroke with an up at the first
        // pointer, so the gesture carries on as multi-touch.
        if (this.toolActive && this.toolPressed && pointerCount >= 2) {
            Native.instance.toolTouch(event.getX(0), event.getY(0), 2, System.currentTimeMillis());
            this.toolPressed = false;
        }

        // The tool sees the event if it already holds the gesture, or if this is a lone pointer
        // that is not a pointer-up.
        if (this.toolActive && (this.toolPressed || pointerCount == 1 && event.getActionMasked() != 6)) {
            result = Native.instance.toolTouch(event.getX(0), event.getY(0), action, System.currentTimeMillis());
            // A nonzero result means the tool changed something, so a frame is requested and
            // onToolChanged runs.
            if (result != 0) {
                this.requestRender();
                Function0 toolChanged = this.onToolChanged;
                if (toolChanged != null) {
                    toolChanged.invoke();
                }
            }

            // Result 1 means the tool consumed the event and general touch is skipped; the tool
            // keeps the gesture until an up. Any other result releases the tool and falls through.
            if (result == 1) {
                this.toolPressed = action != 2;
                return true;
            }

            this.toolPressed = false;
        }

        // A final up sends empty arrays so the native side sees no pointers left, while a
        // pointer-up keeps the remaining ones.
        if (action == 2 && event.getActionMasked() != 6) {
            ys = new float[0];
            xs = new float[0];
        }

        result = Native.instance.touch(xs, ys, action, System.currentTimeMillis());
        if (result != 0) {
            this.requestRender();
        }

        // Native result 3 triggers onLongPress with the last recorded single-pointer position.
        if (result == 3 && event.getActionMasked() != 3) {
            Function2 longPress = this.onLongPress;
            if (longPress != null) {
                longPress.invoke(this.downX, this.downY);
            }
        }

        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus mid-gesture may mean no up ever arrives, so the gesture is cancelled here.
        if (!hasWindowFocus) {
            this.cancelTouch();
        }
    }

    public final void setOnFrame(Function0 onFrame) {
        this.onFrame = onFrame;
    }

    public final void setOnLongPress(Function2 onLongPress) {
        this.onLongPress = onLongPress;
    }

    public final void setOnReady(Function1 onReady) {
        this.onReady = onReady;
    }

    public final void setOnToolChanged(Function0 onToolChanged) {
        this.onToolChanged = onToolChanged;
    }

    public final void setOnTouchDown(Function0 onTouchDown) {
        this.onTouchDown = onTouchDown;
    }

    public final void setToolActive(boolean toolActive) {
        this.toolActive = toolActive;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Native surface setup waits for the first surfaceChanged, where the size is known, which
        // is why surfaceCreated is empty.
        RenderThread thread = this.renderThread;
        if (thread == null) {
            Native nativeLib = Native.instance;
            Surface surface = holder.getSurface();
            String error = nativeLib.surfaceCreated(surface, width, height);
            Function1 ready = this.onReady;
            if (ready != null) {
                ready.invoke(error);
            }

            // Rendering starts only when the native side reported no error
            if (error.length() == 0) {
                RenderThread newThread = new RenderThread(this);
                newThread.start();
                this.renderThread = newThread;
            }
            return;
        }

        // Later changes only resize the native surface and wake the thread for a redraw.
        Native.instance.surfaceChanged(width, height);
        synchronized (thread.lock) {
            thread.frameReady = true;
            thread.lock.notifyAll();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Touch input is cancelled before the surface goes away.
        this.cancelTouch();
        RenderThread thread = this.renderThread;
        if (thread != null) {
            synchronized (thread.lock) {
                thread.running = false;
                thread.lock.notifyAll();
            }

            // Waits at most 500 ms for the thread to exit and ignores interruption. The reference
            // is cleared either way before the native surface is destroyed.
            try {
                thread.join(500L);
            } catch (InterruptedException e) {
            }
        }

        this.renderThread = null;
        Native.instance.surfaceDestroyed();
    }
}
