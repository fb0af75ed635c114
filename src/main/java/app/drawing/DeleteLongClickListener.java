package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

import dialog.DialogBuilder;
import dialog.DialogParams;

public final class DeleteLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final CadFile item;

    public DeleteLongClickListener(MainActivity mainActivity, CadFile cadFile) {
        this.activity = mainActivity;
        this.item = cadFile;
    }

    @Override
    public final boolean onLongClick(View view) {
        String[] strArr = MainActivity.NAMES;
        MainActivity activity = this.activity;
        DialogBuilder builder = new DialogBuilder(activity);
        String title = androidx.fragment.app.h_2.c("删除「", this.item.name, "」？");
        DialogParams params = (DialogParams) builder.params;
        params.title = title;
        params.message = "只删掉本机存的副本和缓存，不影响微信/钉钉里的原文件。\n再次打开会重新建立。";
        params.negativeText = "取消";
        // Deletion runs only from the positive button. No negative listener is set here.
        ConfirmAction action = new ConfirmAction(this.item, activity, 1);
        params.positiveText = "删除";
        params.positiveListener = action;
        builder.create().show();
        // Returning true consumes the long press.
        return true;
    }
}
