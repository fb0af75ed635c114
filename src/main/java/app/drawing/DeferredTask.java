package app.drawing;

import android.view.View;
import android.widget.Button;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import check.Arguments;
import collections.CollectionUtil;
import functions.ActionListener;
import functions.ErrorListener;
import util.DrawingBuilder;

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

   private static void reportFrameError(DrawingView view, androidx.emoji2.text.v_2 source, RenderRequest request, String message) {
      if (view.isCacheValid(source, request)) {
         ErrorListener listener = view.onFrameError;
         if (listener != null) {
            listener.onError(request.key.id, message);
         }
      }

   }

   public final void run() {
      switch(this.kind) {
      case 0: {
         DrawingView view = (DrawingView)this.first;
         androidx.emoji2.text.v_2 source = (androidx.emoji2.text.v_2)this.second;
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
         String[] table = MainActivity.STRING_TABLE;
         if (!activity.isDestroyed() && activity.toolpathVisible) {
            View row = activity.toolpathRow;
            if (row == null) {
               Arguments.fail("toolpathRow");
            }

            if (row.getVisibility() == 0) {
               CutItem item = (CutItem)CollectionUtil.get(activity.toolpathList, activity.toolpathIndex);
               if (item != null && request.index == item.showIndex && request.epoch == Native.INSTANCE.toolpathStockEpoch() && request.revision == activity.revisionCounter.get() && request.serial == activity.serialCounter.get()) {
                  if (progress != null) {
                     Float reached;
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
                  if (activity.toolpathLength > 0.0F) {
                     percent = (int)(activity.stockDistance / activity.toolpathLength * 100.0F);
                     percent = DrawingBuilder.clamp(percent, 0, 100);
                  } else {
                     percent = 100;
                  }

                  boolean showNotice = false;
                  if (message.length() > 0 && progress == null && !message.equals(activity.stockLabel)) {
                     showNotice = true;
                  }

                  String label = message;
                  if (progress != null) {
                     StringBuilder builder = new StringBuilder();
                     builder.append(progress.status);
                     builder.append("");
                     builder.append(percent);
                     builder.append('%');
                     label = builder.toString();
                  }

                  activity.stockLabel = label;
                  Button stockButton = activity.toolpathStockButton;
                  if (stockButton == null) {
                     Arguments.fail("toolpathStockButton");
                  }

                  String buttonText;
                  if (progress != null) {
                     if (progress.complete) {
                        Float reached;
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
                     Arguments.fail("");
                  }

                  surface.requestRender();
                  if (message.length() > 0 && progress == null) {
                     activity.toolpathVisible = false;
                     Button button = activity.toolpathStockButton;
                     if (button == null) {
                        Arguments.fail("toolpathStockButton");
                     }

                     UpdateUi.styleButton(button, false);
                     activity.pendingStock.set(null);
                     Native.applyStock(activity.stockLimit);
                     activity.refreshToolpathStatus();
                     TouchSurfaceView surfaceAfter = activity.view3d;
                     if (surfaceAfter == null) {
                        Arguments.fail("");
                     }

                     surfaceAfter.requestRender();
                     if (showNotice) {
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
         ActionListener onDone = (ActionListener)this.fourth;

         try {
            if (sequencer.isCurrent(session)) {
               task.apply(session);
            }
         } finally {
            onDone.call();
         }
      }
      }

   }
}
