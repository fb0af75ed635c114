/*
 * Completion callback for a PixelCopy request that writes the captured bitmap to a file as JPEG at
 * quality 80. The image is saved only if the copy succeeded and the native mesh generation still
 * equals the one captured when the listener was made. Otherwise the capture is discarded. The
 * bitmap is recycled on every path, so nothing may use it after this callback.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.lantavan.xyhonecad.Native;

import java.io.File;
import java.io.FileOutputStream;

public final class BitmapSaveListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final /* synthetic */ long generation;
    public final /* synthetic */ File file;
    public final /* synthetic */ Bitmap bitmap;

    public /* synthetic */ BitmapSaveListener(long generation, File file, Bitmap bitmap) {
        this.generation = generation;
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        final long generation = this.generation;
        final File file = this.file;
        final Bitmap bitmap = this.bitmap;
        if (result == PixelCopy.SUCCESS && Native.instance.meshGeneration() == generation) {
            try {
                // If compress throws, the stream is closed and the error is rethrown into the
                // outer catch, where write failures are dropped.
                final FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                } catch (Throwable th) {
                    Closer.closeAndAddSuppressed(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (Exception e) {
                // 保存失败时忽略
            }
        }
        bitmap.recycle();
    }
}
