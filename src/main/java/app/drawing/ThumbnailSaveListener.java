/*
 * Receives the result of a PixelCopy into bitmap and saves it as a thumbnail. If isSnapshotValid
 * rejects the request's id, mesh generation and file key, the bitmap is recycled and nothing else
 * is done. Otherwise a successful copy is written to file as a JPEG at quality 78, and it becomes
 * the row icon if the adapter still treats holder as current. Any Exception while writing or
 * showing it is swallowed. After that, finishThumbnail runs for the request.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * 像素拷贝完成后保存缩略图。
 */
public final class ThumbnailSaveListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final File file;
    public final MainActivity activity;
    public final TreeRowBinding holder;
    public final long requestId;
    public final long meshGeneration;
    public final String fileKey;

    public ThumbnailSaveListener(Bitmap bitmap, File file, MainActivity activity, TreeRowBinding holder, long requestId, long meshGeneration, String fileKey) {
        this.bitmap = bitmap;
        this.file = file;
        this.activity = activity;
        this.holder = holder;
        this.requestId = requestId;
        this.meshGeneration = meshGeneration;
        this.fileKey = fileKey;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        File file = this.file;
        TreeRowBinding holder = this.holder;
        long requestId = this.requestId;
        long meshGeneration = this.meshGeneration;
        MainActivity activity = this.activity;
        String fileKey = this.fileKey;

        if (!MainActivity.isSnapshotValid(requestId, meshGeneration, activity, fileKey)) {
            this.bitmap.recycle();
            return;
        }
        // 只有缩略图被显示时才保留位图，其余情况都回收
        boolean saved = false;
        if (copyResult == PixelCopy.SUCCESS) {
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    this.bitmap.compress(Bitmap.CompressFormat.JPEG, 78, stream);
                } catch (Throwable e) {
                    // If compress fails, the stream is closed with any close error added as
                    // suppressed, and the original error is rethrown to the outer catch.
                    Closer.closeAndAddSuppressed(stream, e);
                    throw e;
                }
                stream.close();
                TreeAdapter adapter = activity.treeAdapter;
                if (adapter == null) {
                    // A missing treeAdapter throws inside the try. The catch swallows it, so the
                    // file stays written but the bitmap is recycled.
                    Intrinsics.throwUninitializedPropertyAccessException("treeAdapter");
                    throw null;
                }
                // When isViewCurrent is false, the JPEG is still saved but the bitmap is not shown
                // and is recycled below.
                if (adapter.isViewCurrent(holder)) {
                    holder.icon.setImageBitmap(this.bitmap);
                    saved = true;
                }
            } catch (Exception ignored) {
            }
        }

        if (!saved) {
            this.bitmap.recycle();
        }

        MainActivity.finishThumbnail(requestId, meshGeneration, activity, fileKey);
    }
}
