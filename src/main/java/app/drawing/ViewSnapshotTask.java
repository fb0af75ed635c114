/*
 * Captures a thumbnail of the 3D view once the request is confirmed still valid. It copies the
 * centered square of the view's surface into a 220 by 220 bitmap with PixelCopy, and a
 * ThumbnailSaveListener receives the bitmap and the output file. A zero-size view, a failed
 * allocation or an exception each call finishThumbnail instead.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class ViewSnapshotTask implements Runnable {

  public final MainActivity activity;

  public final long requestId;

  public final long meshGeneration;

  public final String fileKey;

  public final File outputFile;

  public final TreeRowBinding callback;

  public ViewSnapshotTask(MainActivity activity, long requestId, long meshGeneration, String fileKey,
      File outputFile, TreeRowBinding callback) {
    this.activity = activity;
    this.requestId = requestId;
    this.meshGeneration = meshGeneration;
    this.fileKey = fileKey;
    this.outputFile = outputFile;
    this.callback = callback;
  }

  @Override
  public void run() {
    File file = outputFile;
    TreeRowBinding callback = this.callback;
    long requestId = this.requestId;
    long meshGeneration = this.meshGeneration;
    MainActivity activity = this.activity;
    String fileKey = this.fileKey;
    // When isSnapshotValid rejects the request, nothing is captured and finishThumbnail is not
    // called.
    if (!MainActivity.isSnapshotValid(requestId, meshGeneration, activity, fileKey)) {
      return;
    }
    if (activity.view3d == null) {
      Intrinsics.throwUninitializedPropertyAccessException("view3d");
      throw null;
    }
    int width = activity.view3d.getWidth();
    if (activity.view3d == null) {
      Intrinsics.throwUninitializedPropertyAccessException("view3d");
      throw null;
    }
    int height = activity.view3d.getHeight();
    if (width <= 0 || height <= 0) {
      MainActivity.finishThumbnail(requestId, meshGeneration, activity, fileKey);
      return;
    }
    // centered square region of the 3D view
    int squareSize = width > height ? height : width;
    // For example, a 1080 by 1920 view gives squareSize 1080, left 0, top 420 and the rect from
    // 0,420 to 1080,1500.
    int left = (width - squareSize) / 2;
    int top = (height - squareSize) / 2;
    Rect sourceRect = new Rect(left, top, (width + squareSize) / 2, (height + squareSize) / 2);
    Bitmap bitmap;
    try {
      // PixelCopy scales the source rect into this fixed-size bitmap, so the thumbnail is 220
      // pixels square whatever the view size.
      bitmap = Bitmap.createBitmap(220, 220, Bitmap.Config.ARGB_8888);
    } catch (Exception exception) {
      MainActivity.finishThumbnail(requestId, meshGeneration, activity, fileKey);
      return;
    }
    bitmap.getClass();
    try {
      ThumbnailSaveListener listener =
          new ThumbnailSaveListener(bitmap, file, activity, callback, requestId, meshGeneration, fileKey);
      SurfaceView surfaceView = activity.view3d;
      if (surfaceView != null) {
        Surface surface = surfaceView.getHolder().getSurface();
        // Returns right after the request; the result arrives later in the listener on
        // pixelCopyHandler.
        PixelCopy.request(surface, sourceRect, bitmap, listener, activity.pixelCopyHandler);
        return;
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("view3d");
        throw null;
      }
    } catch (Exception exception) {
      // The bitmap is recycled here because no copy was started into it.
      bitmap.recycle();
      MainActivity.finishThumbnail(requestId, meshGeneration, activity, fileKey);
    }
  }
}
