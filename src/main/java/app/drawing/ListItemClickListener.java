/*
 * Routes a dialog click by mode. Mode 0 treats the clicked position as an index into
 * MainActivity.cutItems and either selects that toolpath or says why it cannot. Mode 1 starts an
 * update check, and any other mode starts an activation check; both pass true.
 */
package app.drawing;

import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

/**
 * One class for the operation list dialog, the update-check item and the activation item, selected
 * by {@link #mode}.
 */
public final class ListItemClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ListItemClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The dialog position is used directly as the index, so the dialog must list
                // cutItems in the same order. A position outside the list throws.
                CutItem cutItem = (CutItem) mainActivity.cutItems.get(i);

                // Items that are not operations do nothing when clicked.
                if (cutItem.operation) {
                    if (cutItem.isCuttable()) {
                        mainActivity.selectToolpath(i, false);
                        return;
                    }
                    String error = cutItem.error;
                    // An operation without a cuttable toolpath shows its stored error, or a fixed
                    // message when that error is empty.
                    if (error.length() == 0) {
                        mainActivity.showToast("这条工序没有刀轨");
                        return;
                    }
                    mainActivity.showToast(error);
                    return;
                }
                return;
            case 1:
                UpdateManager.checkForUpdates(this.activity, true);
                return;
            default:
                this.activity.checkActivation(true);
                return;
        }
    }
}
