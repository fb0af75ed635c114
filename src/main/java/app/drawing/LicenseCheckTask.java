/*
 * Runnable that verifies a license string taken from a shared holder and reports the outcome
 * through a callback. An accepted status stores the license in SharedPreferences, and a rejected
 * one writes a user message into the output holder. The shared PackageCheck.checked flag is
 * cleared on every exit, including when reading or verifying throws. After that the callback
 * receives whatever the output holder then contains.
 */
package app.drawing;

import android.content.Context;

import app.license.LicenseStatus;
import kotlin.jvm.internal.Ref;

import java.util.concurrent.atomic.AtomicBoolean;

// 后台许可核验任务：验签通过后缓存到 SharedPreferences，失败时给出提示文本。
public final class LicenseCheckTask implements Runnable {
    /**
     * Kotlin ObjectRef holders are mutable boxes shared with the creator, so the license is read
     * and the message written when run executes, not when the task is built.
     */
    public final Ref.ObjectRef inputHolder;
    public final Context context;
    public final String key;
    public final Ref.ObjectRef outputHolder;
    public final ActivationCallback callback;

    public LicenseCheckTask(Ref.ObjectRef activationRef, Context context, String key, Ref.ObjectRef resultRef, ActivationCallback callback) {
        this.inputHolder = activationRef;
        this.context = context;
        this.key = key;
        this.outputHolder = resultRef;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Ref.ObjectRef activationRef = this.inputHolder;
        Context context = this.context;
        String pubKey = this.key;
        AtomicBoolean busy = PackageCheck.checked;
        String license;
        try {
            license = (String) activationRef.element;
        } catch (Throwable e) {
            busy.set(false);
            throw e;
        }

        Ref.ObjectRef resultRef = this.outputHolder;
        if (license != null) {
            try {
                LicenseStatus status = LicenseStatus.verify(context, pubKey, license);
                // Four outcomes are accepted: the two status subclasses and the ACTIVE and UNKNOWN
                // kinds; every other status is rejected.
                if (!(status instanceof ExpiryResult) && !(status instanceof Expired) && !status.equals(LicenseStatusKind.ACTIVE) && !status.equals(LicenseStatusKind.UNKNOWN)) {
                    // EXPIRED gets the message asking the user to calibrate the phone's clock; any
                    // other rejected status gets the server-authorization-failure message.
                    resultRef.element = status.equals(LicenseStatusKind.EXPIRED)
                            ? "请校准手机系统时间后重试"
                            : "服务器授权校验失败，请稍后重试";
                } else {
                    // Mode 0 is private, and apply() commits the write asynchronously.
                    context.getSharedPreferences("xyhone", 0).edit().putString("online_license", license).apply();
                }
            } catch (Throwable e) {
                busy.set(false);
                throw e;
            }
        }

        // The flag is cleared before the callback runs. The callback gets the message, or the
        // holder's earlier value when the license was null or accepted.
        busy.set(false);
        Object result = resultRef.element;
        this.callback.invoke(result);
    }
}
