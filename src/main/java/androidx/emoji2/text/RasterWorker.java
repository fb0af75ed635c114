/*
 * Bundles a one-thread executor with atomic slots that the drawing code and the raster thread
 * share.
 */
package androidx.emoji2.text;

import app.drawing.RenderRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State of a DrawingView's raster worker: its single thread, the next RenderRequest, and the
 * running and cancelled flags.
 */
public final class RasterWorker {
    public final ExecutorService executor;
    /**
     * Holds at most one RenderRequest at a time.
     */
    public final AtomicReference<RenderRequest> pending;
    public final AtomicBoolean running;
    public final AtomicBoolean cancelled;

    public RasterWorker(int kind) {
        // One thread runs submitted work strictly in order, and as a daemon named drawing-raster
        // it does not block JVM exit.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "drawing-raster");
            thread.setDaemon(true);
            return thread;
        });
        this.pending = new AtomicReference<>();
        this.running = new AtomicBoolean();
        this.cancelled = new AtomicBoolean();
    }
}
