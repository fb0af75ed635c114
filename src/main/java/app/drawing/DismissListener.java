/*
 * Reacts to a dialog closing in one of two modes chosen by kind. Kind 0 clears the activity's
 * noticeDialog reference, but only while it still points at the dialog this listener was built
 * for, so a newer dialog stored there in the meantime is kept. Other kinds set a shared boolean
 * ref to false and increment a shared int ref. The code holding those refs can then see that the
 * dialog is closed and how many dismissals have occurred.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.jvm.internal.Ref;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public DismissListener(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // kind 0 expects a MainActivity receiver and an AlertDialog argument. Any other kind
        // expects a Ref.BooleanRef and a Ref.IntRef, and mismatched types throw ClassCastException.
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.receiver;
                AlertDialog dlg = (AlertDialog) this.argument;
                if (mainActivity.noticeDialog == dlg) {
                    mainActivity.noticeDialog = null;
                    break;
                }
                break;
            default:
                Ref.BooleanRef dialogState = (Ref.BooleanRef) this.receiver;
                Ref.IntRef counter = (Ref.IntRef) this.argument;
                dialogState.element = false;
                counter.element++;
                break;
        }
    }
}
