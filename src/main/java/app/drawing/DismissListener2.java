package app.drawing;

import android.content.DialogInterface;

/**
 * Dialog dismiss listener that sets UpdateManager.downloadShowing back to false, whichever kind
 * value it was built with.
 */
public final class DismissListener2 implements DialogInterface.OnDismissListener {
   public final int kind;

   public DismissListener2(int kind) {
      this.kind = kind;
   }

   public final void onDismiss(DialogInterface dialog) {
      switch(this.kind) {
      case 0:
         UpdateManager.downloadShowing = false;
         break;
      default:
         UpdateManager.downloadShowing = false;
      }

   }
}
