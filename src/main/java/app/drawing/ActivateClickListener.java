/*
 * One click listener class serves several buttons, picking its behavior from the kind value given
 * at construction and casting target to match. Kind 0 fires the activation view's onActivate
 * callback. Kind 1 reads the typed code, checks it against the view's device code through
 * LicenseStatus.verify, and on success stores it, hides the view and fires onSubmit. Any other
 * kind treats target as a no-argument function and invokes it. Each failed verification result is
 * mapped to its own status message on the activation view.
 */
package app.drawing;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lantavan.xyhonecad.MainActivity;

import app.license.LicenseStatus;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActivateClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; callers must pair it with a target of the matching type, or
     * the cast throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActivateClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((ActivationView) this.target).onActivate.invoke();
                return;
            case 1:
                ActivationView activationView = (ActivationView) this.target;
                EditText editText = activationView.codeInput;
                // codeInput is a late-initialized property, so a click before it is set fails with
                // an uninitialized-property error rather than a NullPointerException.
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                    throw null;
                }
                String code = StringsKt.trim(editText.getText().toString()).toString();
                // Surrounding whitespace is trimmed first, so a code of only spaces counts as
                // empty and never reaches verification.
                if (code.length() == 0) {
                    activationView.setStatus("请先填入激活码", false);
                    return;
                }
                Context context = activationView.getContext();
                LicenseStatus result = LicenseStatus.verify(context, activationView.deviceCode, code);
                if (result instanceof ExpiryResult) {
                    Context context2 = activationView.getContext();
                    // The code is saved under key "license" in the "xyhone" preferences before the
                    // view is hidden and onSubmit runs.
                    context2.getSharedPreferences("xyhone", 0).edit().putString("license", code).apply();
                    activationView.statusView.setText("");
                    activationView.setVisibility(8);
                    activationView.onSubmit.invoke();
                    Toast.makeText(activationView.getContext(), "激活成功，有效期至 ".concat(((ExpiryResult) result).expiry), 1).show();
                    return;
                }
                if (result instanceof Expired) {
                    activationView.setStatus("这个激活码已于 " + ((Expired) result).expiry + " 过期，请联系我们重新获取", false);
                    return;
                }
                // The remaining results are singleton status values compared by equals; a result
                // matching none of them throws NoWhenBranchMatchedException.
                LicenseStatusKind pending = LicenseStatusKind.PENDING;
                if (result.equals(pending)) {
                    activationView.setStatus("激活码不正确（请核对是否为本设备码 " + activationView.licenseCode + " 签发的）", false);
                    return;
                }
                LicenseStatusKind expired = LicenseStatusKind.EXPIRED;
                if (result.equals(expired)) {
                    activationView.setStatus("手机时间被调早了，请把系统时间改回正确后再试", false);
                    return;
                }
                LicenseStatusKind active = LicenseStatusKind.ACTIVE;
                if (result.equals(active)) {
                    activationView.setStatus("此设备已停用，请联系我们", false);
                    return;
                }
                LicenseStatusKind unknown = LicenseStatusKind.UNKNOWN;
                if (result.equals(unknown)) {
                    activationView.setStatus("请联网刷新授权", false);
                    return;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            default:
                // Any kind other than 0 or 1 lands here, and target must then be a Function0.
                Function0 actionListener = (Function0) this.target;
                String[] strArr = MainActivity.STRINGS;
                actionListener.invoke();
                return;
        }
    }
}
