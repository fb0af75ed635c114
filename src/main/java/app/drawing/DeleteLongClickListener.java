/*
 * On a long press of a stored file entry, asks for confirmation in an alert dialog before deleting
 * the local copy. The cancel button only closes the dialog, while the delete button passes the
 * item and the activity to a ConfirmDeleteClickListener of kind 1.
 */
package app.drawing;

import android.app.AlertDialog;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

public final class DeleteLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final CadFile item;

    public DeleteLongClickListener(MainActivity mainActivity, CadFile cadFile) {
        this.activity = mainActivity;
        this.item = cadFile;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = "删除「" + this.item.name + "」？";
        builder.setTitle(title);
        builder.setMessage("只删掉本机存的副本和缓存，不影响微信/钉钉里的原文件。\n再次打开会重新建立。");
        builder.setNegativeButton("取消", null);
        ConfirmDeleteClickListener action = new ConfirmDeleteClickListener(this.item, activity, 1);
        builder.setPositiveButton("删除", action);
        builder.create().show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
