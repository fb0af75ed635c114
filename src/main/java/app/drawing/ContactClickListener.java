/*
 * Handles the activation dialog's buttons, with each listener bound to one MainActivity and its
 * ActivationView. Kind 0 copies the view's deviceCode to the clipboard and shows a status whose
 * wording depends on whether LicenseState reports the app as activated. Kind 1 pastes clipboard
 * text into codeInput, and any other kind tries to start a dial intent. The constructor that takes
 * a Button ignores that argument and fixes kind to 2, the dial action.
 */
package app.drawing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** 激活弹窗中的按钮：复制设备码（0）、粘贴激活码（1）、拨打联系电话（其他）。 */
public final class ContactClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final ActivationView dialog;

    public ContactClickListener(Button button, MainActivity activity, ActivationView dialog) {
        this.kind = 2;
        this.activity = activity;
        this.dialog = dialog;
    }

    public ContactClickListener(MainActivity activity, ActivationView dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        final ActivationView activatingView = dialog;
        final MainActivity mainActivity = activity;
        switch (kind) {
            case 0: {
                ClipboardManager manager = (ClipboardManager) mainActivity.getSystemService("clipboard");
                manager.setPrimaryClip(ClipData.newPlainText("设备码", activatingView.deviceCode));
                // The true flag is passed with every status message this listener shows.
                activatingView.setStatus(LicenseState.isActivated(mainActivity)
                        ? "设备码已复制，可用于联系客服续期"
                        : "设备码已复制，发给我们即可", true);
                return;
            }
            case 1: {
                // Only the first clip item is read; other items on the clipboard are ignored.
                ClipData primaryClip = ((ClipboardManager) mainActivity.getSystemService("clipboard")).getPrimaryClip();
                ClipData.Item item;
                CharSequence sequence;
                String text;
                // A null at any step, such as no clip, no first item or no text, leaves text
                // empty, so the blank check below skips the paste.
                if (primaryClip == null || (item = primaryClip.getItemAt(0)) == null
                        || (sequence = item.coerceToText(mainActivity)) == null || (text = sequence.toString()) == null) {
                    text = "";
                }
                // 剪贴板内容非空白时填入激活码输入框
                if (!StringsKt.isBlank(text)) {
                    // codeInput must be initialized before a paste, or this throws
                    // UninitializedPropertyAccessException naming "codeInput".
                    TextView codeInput = activatingView.codeInput;
                    if (codeInput == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                        throw null;
                    }
                    // Surrounding whitespace is trimmed, so a clipboard holding "  AB12 \n" fills
                    // the field with "AB12".
                    codeInput.setText(StringsKt.trim(text).toString());
                }
                return;
            }
            default: {
                Object result;
                try {
                    // startActivity can throw, for example when no app handles the dial action;
                    // the Throwable is caught and wrapped in Result.Failure instead of reaching
                    // the caller.
                    mainActivity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:12345678900")));
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = new Result.Failure(e);
                }
                // 无法拨号时改为显示联系电话
                if (result instanceof Result.Failure)
                    activatingView.setStatus("联系电话：12345678900（张先生）", true);
                return;
            }
        }
    }

}
