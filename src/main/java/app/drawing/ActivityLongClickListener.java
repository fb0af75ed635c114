/*
 * Long-click handler that opens the held MainActivity's toolpath dialog and returns true, so the
 * long press counts as consumed.
 */
package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

public final class ActivityLongClickListener implements View.OnLongClickListener {
   public final MainActivity activity;

   public ActivityLongClickListener(MainActivity activity) {
      this.activity = activity;
   }

   public boolean onLongClick(View view) {
      this.activity.showToolpathDialog();
      return true;
   }
}
