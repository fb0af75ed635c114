/*
 * Handles the package installer's result broadcast and writes the outcome into the same persisted
 * install record that UpdateInstallActivity reads. A result is applied only when the data path,
 * session id and phase all match the record. Success deletes the record, a request for user action
 * stores the confirmation intent as a URI string, and any other status stores a user message with
 * the status and system detail. Afterwards it hands any confirmation intent to the resumed
 * activity and asks it to refresh.
 */
package com.lantavan.xyhonecad;

import axis.InstallStateStep;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.lang.ref.Reference;

import app.drawing.ErrorDetailMapper;
import app.drawing.InstallStep;
import app.drawing.UpdateInstallState;
import app.drawing.UpdateManager;
import app.drawing.UpdateUi;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    /**
     * Set to 0 in the static block, the same value as PackageInstaller.STATUS_SUCCESS.
     */
    public static final int DEFAULT_STATUS;

    static {
        DEFAULT_STATUS = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "com.lantavan.xyhonecad.UPDATE_INSTALL_RESULT")) {
            return;
        }

        UpdateInstallState state = UpdateUi.instance.getInstallation(context);
        if (state == null) {
            return;
        }

        final String token = state.token;
        // A missing extra gives -1, which never matches, because a record with a negative session
        // id returns early.
        final int callbackSessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        Uri data = intent.getData();
        // Drops results for another install token, a record without a session, a different session
        // id, or a phase not waiting for a result such as failed, so stale broadcasts from earlier
        // attempts end here.
        if (!Intrinsics.areEqual(data != null ? data.getLastPathSegment() : null, token) || state.sessionId < 0
                || callbackSessionId != state.sessionId
                || !CollectionsKt.listOf(new String[]{"staging", "installing", "confirming"}).contains(state.phase)) {
            return;
        }

        // A missing status reads as STATUS_FAILURE, which no case below names, so it gets the
        // default message.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        final String rawMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        // A null detail becomes empty, and long system text is cut to 1200 characters before it is
        // logged and stored.
        final String detail = StringsKt.take(rawMessage != null ? rawMessage : "", 1200);
        Log.i("xy-update", "Result session=" + callbackSessionId + " status=" + status + " detail=" + detail);
        Intent confirmation = null;

        try {
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                String message;
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    switch (status) {
                        case PackageInstaller.STATUS_FAILURE_BLOCKED:
                            message = "系统拦截了安装，请检查安装权限或手机的安装限制。";
                            break;
                        case PackageInstaller.STATUS_FAILURE_ABORTED:
                            message = "本次安装已取消或被系统中止。";
                            break;
                        case PackageInstaller.STATUS_FAILURE_INVALID:
                            message = "系统未接受此安装包，请重试。";
                            break;
                        case PackageInstaller.STATUS_FAILURE_CONFLICT:
                            message = "安装与手机上已有应用冲突。请保留旧版，联系支持排查。";
                            break;
                        case PackageInstaller.STATUS_FAILURE_STORAGE:
                            message = "存储空间不足，请清理空间后重试。";
                            break;
                        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                            message = "系统报告此安装包与手机不兼容，请联系支持排查。";
                            break;
                        default:
                            message = "系统未完成安装，请重试。";
                    }

                    UpdateUi.instance.updateInstallation(context, token, new ErrorDetailMapper(message, status, detail));
                } else {
                    // deleteInstallation receives the version code now installed.
                    UpdateUi.instance.deleteInstallation(context, UpdateManager.getVersionCode(context));
                }
            } else {
                // The installer needs the user to confirm; keep its intent for the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The typed getParcelableExtra exists from API 33; older releases use the
                    // untyped form.
                    confirmation = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
                } else {
                    confirmation = intent.getParcelableExtra("android.intent.extra.INTENT");
                }

                if (confirmation == null) {
                    throw new IllegalStateException("Installer confirmation intent missing");
                }

                // Stored in URI form so resumeConfirmation can rebuild it with Intent.parseUri
                // when no activity got it in memory.
                UpdateUi.instance.updateInstallation(context, token, new InstallStep(confirmation.toUri(Intent.URI_INTENT_SCHEME), 2));
            }
        } catch (Exception e) {
            // Any failure here, including a missing confirmation intent, stores step 29 instead.
            Log.e("xy-update", "Cannot handle installation result", e);

            try {
                UpdateUi.instance.updateInstallation(context, token, new InstallStateStep(29));
            } catch (Throwable ignored) {
                // Nothing more can be done if the state cannot be stored.
            }

        }

        Reference currentReference = UpdateInstallActivity.instanceRef;
        UpdateInstallActivity currentActivity = currentReference != null ? (UpdateInstallActivity) currentReference.get() : null;
        // Only a resumed activity is registered; it gets the intent directly and re-reads the
        // record, otherwise the record waits for its next onResume.
        if (currentActivity != null) {
            if (confirmation != null) {
                currentActivity.confirmIntent = confirmation;
            }

            currentActivity.updateProgress();
            currentActivity.resumeConfirmation();
        }

    }
}
