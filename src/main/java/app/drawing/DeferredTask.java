package app.drawing;

import android.view.View;
import android.widget.Button;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Runnable with four untyped slots and a kind code that selects one of three deferred jobs. Kind 0
 * reports a frame error to a DrawingView listener. Kind 1 applies stock-simulation progress to
 * MainActivity's toolpath panel. Any other kind runs a model-load task for a LoadSequencer
 * session. Each branch casts the slots to the types it expects, so the order of the constructor
 * arguments must match the kind.
 */
public final class DeferredTask implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public DeferredTask(Object first, Object second, Object third, Object fourth, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   /**
    * Invokes onFrameError with the request's scene and the message only while the view still
    * treats this source and request as its valid cache; a stale render or an absent listener is
    * dropped silently.
    */
   private static void reportFrameError(DrawingView view, androidx.emoji2.text.RasterWorker source, RenderRequest request, String message) {
      if (view.isCacheValid(source, request)) {
         Function2 listener = view.onFrameError;
         if (listener != null) {
            listener.invoke(request.key.scene, message);
         }
      }

   }

   public final void run() {
      switch(this.kind) {
      case 0: {
         DrawingView view = (DrawingView)this.first;
         androidx.emoji2.text.RasterWorker source = (androidx.emoji2.text.RasterWorker)this.second;
         RenderRequest request = (RenderRequest)this.third;
         String message = (String)this.fourth;
         reportFrameError(view, source, request, message);
         break;
      }
      case 1: {
         MainActivity activity = (MainActivity)this.first;
         StockRequest request = (StockRequest)this.second;
         StockProgress progress = (StockProgress)this.third;
         String message = (String)this.fourth;
         // Nothing happens once the activity is destroyed or stock mode is off, and nothing
         // happens while the toolpath row is hidden.
         if (!activity.isDestroyed() && activity.stockMode) {
            View row = activity.toolpathRow;
            if (row == null) {
               // Throws an uninitialized-property exception if the toolpath views were never set
               // up.
               Intrinsics.throwUninitializedPropertyAccessException("toolpathRow");
            }

            if (row.getVisibility() == View.VISIBLE) {
               CutItem item = (CutItem)CollectionsKt.getOrNull(activity.cutItems, activity.selectedToolpath);
               // The update is discarded unless it targets the selected cut item's showIndex and
               // its epoch, revision and serial all still match the current values, so results
               // from an older stock run are ignored.
               if (item != null && request.index == item.showIndex && request.epoch == Native.INSTANCE.toolpathStockEpoch() && request.revision == activity.stockRevision.get() && request.serial == activity.toolpathSerial.get()) {
                  if (progress != null) {
                     Float reached;
                     // Clamps progress to the request. Complete progress, or progress past the
                     // requested distance, gives the request distance; progress for another index
                     // gives null and leaves stockDistance unchanged. For example, with a request
                     // distance of 50, incomplete progress 70 gives 50 and progress 30 gives 30.
                     if (progress.index == request.index) {
                        if (progress.complete) {
                           reached = request.distance;
                        } else if (progress.distance > request.distance) {
                           reached = request.distance;
                        } else {
                           reached = progress.distance;
                        }
                     } else {
                        reached = null;
                     }

                     if (reached != null) {
                        activity.stockDistance = reached;
                     }
                  }

                  int percent;
                  // Percent of the toolpath covered, clamped to 0..100; for example, stockDistance
                  // 25 over length 200 gives 12. A zero or negative length reports 100.
                  if (activity.toolpathLength > 0.0F) {
                     percent = (int)(activity.stockDistance / activity.toolpathLength * 100.0F);
                     percent = RangesKt.coerceIn(percent, 0, 100);
                  } else {
                     percent = 100;
                  }

                  boolean showNotice = false;
                  // A notice is due only for a non-empty message with no progress that differs
                  // from the previous status, so a repeated message raises no toast.
                  if (message.length() > 0 && progress == null && !message.equals(activity.stockStatus)) {
                     showNotice = true;
                  }

                  String label = message;
                  // With progress, the label is the progress status followed by the percent and a
                  // % sign; otherwise it is the message itself.
                  if (progress != null) {
                     StringBuilder builder = new StringBuilder();
                     builder.append(progress.status);
                     builder.append("");
                     builder.append(percent);
                     builder.append('%');
                     label = builder.toString();
                  }

                  // Stored only after showNotice is decided, because that test compares against
                  // the previous status.
                  activity.stockStatus = label;
                  Button stockButton = activity.toolpathStockButton;
                  if (stockButton == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("toolpathStockButton");
                  }

                  String buttonText;
                  if (progress != null) {
                     if (progress.complete) {
                        Float reached;
                        // Repeats the clamping above to compare the reached distance with
                        // toolpathPos, within a tolerance of 0.001.
                        if (progress.index == request.index) {
                           if (progress.complete) {
                              reached = request.distance;
                           } else if (progress.distance > request.distance) {
                              reached = request.distance;
                           } else {
                              reached = progress.distance;
                           }
                        } else {
                           reached = null;
                        }

                        if (reached != null && !(Math.abs(reached - activity.toolpathPos) > 0.001F)) {
                           buttonText = "";
                        } else {
                           buttonText = "";
                        }
                     } else {
                        buttonText = "";
                     }
                  } else {
                     buttonText = "";
                  }

                  stockButton.setText((CharSequence)buttonText);
                  activity.refreshToolpathStatus();
                  TouchSurfaceView surface = activity.view3d;
                  if (surface == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("");
                  }

                  surface.requestRender();
                  // A non-empty message without progress ends stock mode. The button is restyled
                  // as non-primary and the pending stock is cleared. Native.applyStock is called
                  // with the stock margin, then the status and 3D view refresh again.
                  if (message.length() > 0 && progress == null) {
                     activity.stockMode = false;
                     Button button = activity.toolpathStockButton;
                     if (button == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolpathStockButton");
                     }

                     UpdateUi.styleButton(button, false);
                     activity.pendingStock.set(null);
                     Native.applyStock(activity.stockMargin);
                     activity.refreshToolpathStatus();
                     TouchSurfaceView surfaceAfter = activity.view3d;
                     if (surfaceAfter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("");
                     }

                     surfaceAfter.requestRender();
                     if (showNotice) {
                        // The toast appends a fixed notice to the incoming message.
                        activity.showToast(message.concat("；毛坯已关闭，仍可播放刀路"));
                     }
                  }
               }
            }
         }
         break;
      }
      default: {
         LoadSequencer sequencer = (LoadSequencer)this.first;
         SessionKey session = (SessionKey)this.second;
         ModelLoadTask task = (ModelLoadTask)this.third;
         Function0 onDone = (Function0)this.fourth;

         try {
            // The task runs only if the session is still current. onDone sits in finally, so it
            // fires even for a stale session or a task that throws.
            if (sequencer.isCurrent(session)) {
               task.invoke(session);
            }
         } finally {
            onDone.invoke();
         }
      }
      }

   }
}
