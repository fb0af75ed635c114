package androidx.emoji2.text;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State of a DrawingView's raster worker: a the single-thread ExecutorService, b the
 * AtomicReference holding the next RenderRequest, c the running flag and d the cancelled flag.
 */
public final class v_2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;

    public v_2(int kind) {
        this.a = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "drawing-raster");
            thread.setDaemon(true);
            return thread;
        });
        this.b = new AtomicReference<>();
        this.c = new AtomicBoolean();
        this.d = new AtomicBoolean();
    }
}
