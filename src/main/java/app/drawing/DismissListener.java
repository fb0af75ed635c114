package app.drawing;

import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import dialog.MessageDialog;

import runtime.Counter;
import runtime.DialogState;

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
        // kind 0 expects a MainActivity receiver and a MessageDialog argument. Any other kind
        // expects a DialogState and a Counter, and mismatched types throw ClassCastException.
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.receiver;
                MessageDialog dlg = (MessageDialog) this.argument;
                // Clears the field only if it still holds this dialog, so a newer dialog opened
                // meanwhile stays tracked.
                if (mainActivity.openDialog == dlg) {
                    mainActivity.openDialog = null;
                    break;
                }
                break;
            default:
                DialogState dialogState = (DialogState) this.receiver;
                Counter counter = (Counter) this.argument;
                dialogState.value = false;
                // Incremented on every dismiss of this kind.
                counter.value++;
                break;
        }
    }
}
