package app.drawing;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import compat.LifecycleCallback;
import compat.RecreateAction;
import compat.RecreateReflection;

/**
 * Runnable whose kind code picks the job: kinds 0 and 1 show the update download dialog, and any
 * other kind recreates the activity unless it is finishing. Below API 28, recreation uses the
 * reflected handles held in RecreateReflection. It registers a lifecycle callback and queues a
 * RecreateAction on the main handler before the restart. It queues a second RecreateAction after
 * the restart, whether or not the restart throws. On API 28 and up, or when a handle or lookup is
 * missing, it falls back to Activity.recreate().
 */
public final class ActivityRecreator implements Runnable {
   public final int kind;
   public final Activity activity;

   public ActivityRecreator(Activity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   // Below API 28, recreates through reflection when it is available; every failure falls back to Activity.recreate().
   private static void recreateActivity(Activity activity) {
      Handler handler = RecreateReflection.mainHandler;
      Method relaunch = RecreateReflection.relaunchMethod;
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.P) {
         activity.recreate();
      } else {
         // On API 26 and 27 the relaunch method must have been found, and on every level below 28
         // at least one of the two performStopActivity handles must exist; otherwise the plain
         // recreate() at the end runs.
         if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || relaunch != null) && (RecreateReflection.performStopActivity3Params != null || RecreateReflection.performStopActivity2Params != null)) {
            try {
               Object token = RecreateReflection.tokenField.get(activity);
               // A null activity token or main thread skips the reflective path and drops through
               // to recreate().
               if (token != null) {
                  Object thread = RecreateReflection.mainThreadField.get(activity);
                  if (thread != null) {
                     Application application = activity.getApplication();
                     LifecycleCallback callback = new LifecycleCallback(activity);
                     application.registerActivityLifecycleCallbacks(callback);
                     // Queued before the restart and carrying the activity token, with action code
                     // 0.
                     handler.post(new RecreateAction(callback, 0, token));
                     boolean legacy = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
                     try {
                        // API 26 and 27 relaunch through the reflected method on the activity
                        // thread with the token; the other levels below 28 call recreate() while
                        // the callback is registered.
                        if (legacy) {
                           relaunch.invoke(thread, token, null, null, 0, false, null, null, false, false);
                        } else {
                           activity.recreate();
                        }
                     } catch (Throwable error) {
                        // Queues the closing action even when the restart throws, then rethrows so
                        // the outer catch falls back to recreate().
                        handler.post(new RecreateAction(application, callback, 1, false));
                        throw error;
                     }

                     handler.post(new RecreateAction(application, callback, 1, false));
                     return;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         activity.recreate();
      }

   }

   public final void run() {
      switch(this.kind) {
      case 0:
         UpdateManager.showDownloadDialog(this.activity);
         break;
      case 1:
         UpdateManager.showDownloadDialog(this.activity);
         break;
      default:
         // An activity that is already finishing is left alone.
         if (!this.activity.isFinishing()) {
            recreateActivity(this.activity);
         }
      }
   }
}
