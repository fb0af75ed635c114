package app.drawing;

import android.content.Context;

import core.DrawingBuilder;
import runtime.KeyHolder;

import java.util.concurrent.atomic.AtomicBoolean;

// 后台许可核验任务：验签通过后缓存到 SharedPreferences，失败时给出提示文本。
public final class LicenseCheckTask implements Runnable {
    public final KeyHolder inputHolder;
    public final Context context;
    public final String key;
    public final KeyHolder outputHolder;
    public final ActivationCallback callback;

    public LicenseCheckTask(KeyHolder activationRef, Context context, String key, KeyHolder resultRef, ActivationCallback callback) {
        this.inputHolder = activationRef;
        this.context = context;
        this.key = key;
        this.outputHolder = resultRef;
        this.callback = callback;
    }

    @Override
    public final void run() {
        KeyHolder activationRef = this.inputHolder;
        Context context = this.context;
        String pubKey = this.key;
        AtomicBoolean busy = ActivationState.busy;
        String license;
        try {
            license = (String) activationRef.value;
        } catch (Throwable e) {
            busy.set(false);
            throw e;
        }

        KeyHolder resultRef = this.outputHolder;
        if (license != null) {
            try {
                DrawingBuilder status = DrawingBuilder.verify(context, pubKey, license);
                if (!(status instanceof ExpiryResult) && !(status instanceof Expired) && !status.equals(LicenseStatusKind.ACTIVE) && !status.equals(LicenseStatusKind.UNKNOWN)) {
                    resultRef.value = status.equals(LicenseStatusKind.EXPIRED)
                            ? "请校准手机系统时间后重试"
                            : "服务器授权校验失败，请稍后重试";
                } else {
                    context.getSharedPreferences("xyhone", 0).edit().putString("online_license", license).apply();
                }
            } catch (Throwable e) {
                busy.set(false);
                throw e;
            }
        }

        busy.set(false);
        Object result = resultRef.value;
        this.callback.onResult(result);
    }
}
