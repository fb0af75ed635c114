/*
 * Runnable that hands a finished bitmap to a DrawingView. It asks the view whether the request is
 * still current for the worker. If so, it installs the bitmap as the cached frame, clears
 * hasDrawing, redraws, logs timing and calls the view's frame-ready callback with the scene;
 * otherwise it recycles the bitmap.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.util.Log;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Publishes a rasterized frame to its drawing view, or recycles the bitmap when the frame is stale. */
public final class PublishFrameTask implements Runnable {
    public PublishFrameTask(final DrawingView rasterizer, final androidx.emoji2.text.RasterWorker worker,
                     final RenderRequest request, final FrameKey contents,
                     final Bitmap bitmap, final long rasterMs, final Ref.IntRef stats) {
        this.rasterizer = rasterizer;
        this.sink = worker;
        this.frame = request;
        this.contents = contents;
        this.bitmap = bitmap;
        this.rasterMs = rasterMs;
        this.stats = stats;
    }

    public final DrawingView rasterizer;
    public final androidx.emoji2.text.RasterWorker sink;
    public final RenderRequest frame;
    public final FrameKey contents;
    public final Bitmap bitmap;
    public final long rasterMs;
    public final Ref.IntRef stats;

    @Override public void run() {
        final SceneData scene = contents.scene;
        // A stale frame's bitmap is never stored by this task, which is why the else branch
        // recycles it.
        final boolean stillValid = rasterizer.isCacheValid(sink, frame);
        if (stillValid) {
            // Compared by reference before the cache entry is replaced. The result is true when no
            // frame was cached or the previous frame came from another scene object, and it is
            // logged as first.
            final boolean sceneChanged = (rasterizer.cachedFrame != null ? rasterizer.cachedFrame.key.scene : null) != scene;
            rasterizer.cachedFrame = new FrameEntry(contents, bitmap);
            rasterizer.hasDrawing = false;
            rasterizer.invalidate();
            Log.i("DrawingRaster", "frame=" + frame.id + " published first=" + sceneChanged + " raster_ms=" + rasterMs + " drawn=" + stats.element);
            final Function1 callback = rasterizer.onFrameReady;
            if (callback != null) callback.invoke(scene);
        } else {
            bitmap.recycle();
        }
    }
}
