package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Ref;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

  public final Ref.BooleanRef dialogState;

  public final File file;

  public final MainActivity activity;

  public final AlertDialog session;

  public DialogDismissListener2(Ref.BooleanRef dialogState, File file, MainActivity activity,
      AlertDialog session) {
    this.dialogState = dialogState;
    this.file = file;
    this.activity = activity;
    this.session = session;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Deleted unless the flag was set before dismissal. ArchiveEntryClickListener sets the flag on
    // its state when an entry is picked.
    if (!dialogState.element) {
      file.delete();
    }
    MainActivity activity = this.activity;
    AlertDialog session = this.session;
    // Cleared only while it still refers to this session, so a newer loading dialog is left in
    // place.
    if (activity.loadingDialog == session) {
      activity.loadingDialog = null;
    }
  }
}
