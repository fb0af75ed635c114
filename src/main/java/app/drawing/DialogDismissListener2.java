/*
 * Cleans up when the archive entry dialog closes. The archive file is deleted unless an entry was
 * picked, and the activity's reference to the dialog is cleared.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Ref;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

  public final Ref.BooleanRef entryPicked;

  public final File file;

  public final MainActivity activity;

  public final AlertDialog dialog;

  public DialogDismissListener2(Ref.BooleanRef entryPicked, File file, MainActivity activity,
      AlertDialog dialog) {
    this.entryPicked = entryPicked;
    this.file = file;
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Deletes the file only while the flag is still false, meaning no click handler sharing it
    // marked a pick before dismissal.
    if (!entryPicked.element) {
      file.delete();
    }
    MainActivity activity = this.activity;
    AlertDialog dialog = this.dialog;
    // Cleared only while it still refers to this dialog, so a newer loading dialog is left in
    // place.
    if (activity.entryDialog == dialog) {
      activity.entryDialog = null;
    }
  }
}
