/*
 * Handles a dialog's confirm button in one of two ways, chosen by mode. In mode 0 it raises a
 * shared AtomicBoolean flag and closes the activity if that activity is an UpdateInstallActivity.
 * In any other mode it deletes a recent CAD entry's file, mesh and thumbnail from disk, drops the
 * entry from the recent list that MainActivity saves, and refreshes the file panel. Each branch
 * casts target and activity without checking, so both must match the mode.
 */
package app.drawing;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.UpdateInstallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

/** Confirmation-button action for the in-app update installer and recent-file deletion dialogs. */
public final class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final Activity activity;

    public ConfirmDeleteClickListener(Object target, Activity activity, int mode) {
        this.mode = mode;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                ((AtomicBoolean) obj).set(true);
                if (activity instanceof UpdateInstallActivity) {
                    activity.finish();
                    return;
                }
                return;
            default:
                // Every mode other than 0 needs a CadFile target and a MainActivity. The three
                // delete results are ignored, so a file that is already gone does not stop the
                // list update.
                CadFile entry = (CadFile) obj;
                MainActivity mainActivity = (MainActivity) activity;
                File cad = entry.file;
                cad.delete();
                mainActivity.meshFile(entry).delete();
                mainActivity.thumbnailFile(entry).delete();
                ArrayList loadRecent = mainActivity.loadRecent();
                ArrayList kept = new ArrayList();
                Iterator it = loadRecent.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    // Entries are matched by file name only. Every recent entry whose file has the
                    // deleted file's name is dropped, even one in another folder.
                    if (!Intrinsics.areEqual(((CadFile) item).file.getName(), cad.getName())) {
                        kept.add(item);
                    }
                }
                mainActivity.saveRecent(kept);
                // The list is read back after saving, so the panel shows what was stored. With
                // nothing left, the file list is hidden, and the hint appears only when no model
                // is loaded.
                ArrayList loadRecent2 = mainActivity.loadRecent();
                if (loadRecent2.isEmpty()) {
                    View view = mainActivity.filesPanel;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("files");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    View view2 = mainActivity.hintPanel;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hint");
                        throw null;
                    }
                    view2.setVisibility(mainActivity.hasModel ? View.GONE : View.VISIBLE);
                } else {
                    mainActivity.showFileList(loadRecent2);
                }
                mainActivity.showToast("已删除 " + entry.name);
                return;
        }
    }
}
