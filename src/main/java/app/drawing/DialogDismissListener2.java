package app.drawing;

import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

  public final a1.g dialogState;

  public final File file;

  public final MainActivity activity;

  public final f.h_2 session;

  public DialogDismissListener2(a1.g dialogState, File file, MainActivity activity,
      f.h_2 session) {
    this.dialogState = dialogState;
    this.file = file;
    this.activity = activity;
    this.session = session;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    String[] strings = MainActivity.STRINGS;
    // Deleted unless the flag was set before dismissal. ArchiveEntryClickListener sets the flag on
    // its state when an entry is picked.
    if (!dialogState.a) {
      file.delete();
    }
    MainActivity activity = this.activity;
    f.h_2 session = this.session;
    // Cleared only while it still refers to this session, so a newer loading dialog is left in
    // place.
    if (activity.loadingDialog == session) {
      activity.loadingDialog = null;
    }
  }
}
