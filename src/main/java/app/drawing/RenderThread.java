/*
 * Runs a loop that waits on lock until frameReady is set or running is cleared, clears the flag,
 * then renders through Native.instance outside the lock and calls the owner's onFrame callback.
 * frameReady starts true, so the first frame renders at once, and several requests made before the
 * thread wakes cause only one render.
 */
package app.drawing;

import com.lantavan.xyhonecad.Native;

import kotlin.jvm.functions.Function0;

/** 渲染线程：frameReady 置位时渲染一帧并回调 onFrame；running 清除后退出。 */
public final class RenderThread extends Thread {

    public final TouchSurfaceView owner;
    public final Object lock = new Object();
    public volatile boolean frameReady = true;
    public volatile boolean running = true;

    public RenderThread(TouchSurfaceView touchSurfaceView) {
        super("xyhone-render");
        this.owner = touchSurfaceView;
    }

    @Override
    public final void run() {
        while (true) {
            Object object = lock;
            synchronized (object) {
                while (running && !frameReady) {
                    try {
                        object.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                // Clearing the flag before rendering means a request made during a render causes
                // one more pass.
                frameReady = false;
            }
            Native.instance.render();
            Function0 it = owner.getOnFrame();
            if (it != null)
                it.invoke();
        }
    }

}
