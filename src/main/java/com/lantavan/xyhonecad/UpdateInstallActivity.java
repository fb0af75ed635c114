/*
 * Drives the last stage of an app update from a persisted install record that UpdateUi stores,
 * branching on its phase string. It asks for the install-unknown-apps permission, starts one
 * background install thread, shows progress while the phase is staging or installing, launches the
 * installer's confirmation when it is confirming, and offers a retry dialog when it has failed.
 * The record, not the activity, holds the truth, so each lifecycle callback re-reads it. The
 * static instanceRef lets UpdateInstallReceiver reach the resumed instance, and installRunning
 * stops a second thread from starting across instances.
 */
package com.lantavan.xyhonecad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.TargetArgumentRunnable;

import axis.InstallStateStep;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.drawing.UpdateCancelListener;
import app.drawing.UpdateDialogClickListener;
import app.drawing.UpdateInstallState;
import app.drawing.UpdateInstallTask;
import app.drawing.UpdateManager;
import app.drawing.UpdateUi;
import app.drawing.InstallStep;

public final class UpdateInstallActivity extends Activity {
    /**
     * Result of the system install confirmation; any result finishes the activity.
     */
    private static final int REQUEST_INSTALL = 701;
    private static final int REQUEST_UNKNOWN_SOURCES = 702;

    /**
     * Set in onResume and cleared in onPause and onDestroy only while it still points to this
     * instance, so it names the resumed activity or nothing; the receiver and resumeConfirmation
     * both check it.
     */
    public static WeakReference instanceRef;
    /**
     * Process-wide and in memory only, so it starts false again in a new process.
     */
    public static final AtomicBoolean installRunning = new AtomicBoolean(false);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ProgressDialog progressDialog;
    public AlertDialog failureDialog;
    public Intent confirmIntent;
    /**
     * Stops resumeConfirmation from launching the same confirmation twice; it survives recreation
     * through the saved state and is cleared by startInstallThread.
     */
    public boolean confirmationLaunched;
    public boolean started;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateManager.suppressNextCheck = true;

        // The typed getParcelable overload exists from API 33; older releases only have the
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            confirmIntent = savedInstanceState != null ? savedInstanceState.getParcelable("confirmation", Intent.class) : null;
        } else {
            confirmIntent = savedInstanceState != null ? savedInstanceState.getParcelable("confirmation") : null;
        }

        confirmationLaunched = savedInstanceState != null && savedInstanceState.getBoolean("confirmationLaunched");
        UpdateInstallState installation = UpdateUi.instance.getInstallation(this);
        // A record already in the ready phase is continued at once; the permission and staging
        // phases are picked up in onResume.
        if (Intrinsics.areEqual(installation != null ? installation.phase : null, "ready")) {
            started = true;
            continueInstall();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        // Must be set before resumeConfirmation below, which returns unless instanceRef points to
        // this instance.
        instanceRef = new WeakReference<>(this);
        UpdateInstallState state = UpdateUi.instance.getInstallation(this);
        // When the phase is permission and the user has now granted install rights, the install
        // starts; started keeps it from starting twice.
        if (!started && Intrinsics.areEqual(state != null ? state.phase : null, "permission")
                && getPackageManager().canRequestPackageInstalls()) {
            started = true;
            startInstallThread(state);
        }

        // Restarts a staging record whose thread is not running, for example in a recreated
        // process where the flag starts false; installRunning keeps this from duplicating a live
        // thread.
        if (Intrinsics.areEqual(state != null ? state.phase : null, "staging") && !installRunning.get()) {
            startInstallThread(state);
        }

        updateProgress();
        resumeConfirmation();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateProgress();
        UpdateInstallState installation = UpdateUi.instance.getInstallation(this);
        if (Intrinsics.areEqual(installation != null ? installation.phase : null, "ready")) {
            continueInstall();
        }
    }

    @Override
    public final void onPause() {
        Reference currentReference = instanceRef;
        UpdateInstallActivity currentActivity = currentReference != null ? (UpdateInstallActivity) currentReference.get() : null;
        // A newer instance may already have registered itself; clearing only our own entry leaves
        // that one in place.
        if (currentActivity == this) {
            instanceRef = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        Reference currentReference = instanceRef;
        UpdateInstallActivity currentActivity = currentReference != null ? (UpdateInstallActivity) currentReference.get() : null;
        if (currentActivity == this) {
            instanceRef = null;
        }
        // Dialogs still showing must be dismissed before the window goes away, or Android reports
        // a leaked window.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog alertDialog = failureDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Keeping both lets a recreated activity reuse the confirmation intent without launching
        // it a second time.
        outState.putParcelable("confirmation", confirmIntent);
        outState.putBoolean("confirmationLaunched", confirmationLaunched);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INSTALL) {
            finish();
        }

        // If permission was granted, the activity stays open, and onResume, which runs after this
        // callback, can start the install.
        if (requestCode == REQUEST_UNKNOWN_SOURCES && !getPackageManager().canRequestPackageInstalls()) {
            finish();
        }
    }

    public final void continueInstall() {
        final UpdateInstallState state = UpdateUi.instance.getInstallation(this);
        if (state == null) {
            return;
        }

        final int sessionId = state.sessionId;
        final String token = state.token;
        // Installed version at or past the target means the update is in place; updateProgress
        // then deletes the record and finishes. E.g. installed 42, target 42 ends here.
        if (UpdateManager.getVersionCode(this) >= state.versionCode) {
            updateProgress();
            return;
        }

        // Without permission, step 25 is stored, started is cleared so onResume may start the
        // install later, and the settings page for this package opens.
        if (!getPackageManager().canRequestPackageInstalls()) {
            UpdateUi.instance.updateInstallation(this, token, new InstallStateStep(25));
            started = false;
            Object outcome;
            try {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES);
                outcome = Unit.INSTANCE;
            } catch (Throwable e) {
                outcome = new Result.Failure(e);
            }

            // Works like Kotlin runCatching: outcome is Unit on success or a Result.Failure
            // holding the exception, and only a failure is reported.
            Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (error != null) {
                reportFailure(token, "请在系统设置中允许安装更新后重试。", error);
            }

            updateProgress();
        } else if (state.phase.equals("failed")) {
            // A negative session id means no installer session was recorded, the same test the
            // receiver applies.
            if (sessionId >= 0) {
                try {
                    getPackageManager().getPackageInstaller().abandonSession(sessionId);
                } catch (Throwable ignored) {
                    // The old session may already be gone.
                }
            }

            UpdateUi.instance.updateInstallation(this, token, new InstallStateStep(26));
            UpdateManager.showDownloadDialog(this);
        } else {
            startInstallThread(state);
        }
    }

    public final void startInstallThread(final UpdateInstallState state) {
        // Atomic check and set, so of two racing callers only one starts a thread; the other
        // returns without touching the record.
        if (!installRunning.compareAndSet(false, true)) {
            return;
        }

        // Drops any confirmation from an earlier attempt, which would otherwise block or replace
        // the new one.
        confirmIntent = null;
        confirmationLaunched = false;

        try {
            // A null result counts as a failure to persist step 27, the same as an exception.
            if (UpdateUi.instance.updateInstallation(this, state.token, new InstallStateStep(27)) == null) {
                throw new IllegalStateException("Check failed.");
            }
        } catch (Exception e) {
            installRunning.set(false);
            Log.e("xy-update", "Cannot persist install task", e);
            showFailureDialog("无法准备安装，请检查存储空间后重试。");
            return;
        }

        // Progress is refreshed before the work moves off the main thread onto a named thread.
        updateProgress();
        (new Thread(new TargetArgumentRunnable(this, 7, state), "xy-update-install")).start();
    }

    public final void updateProgress() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        final UpdateInstallState state = UpdateUi.instance.getInstallation(this);
        if (state == null) {
            // With no record left, deleteInstallation gets the installed version code and the
            // activity closes.
            UpdateUi.instance.deleteInstallation(this, UpdateManager.getVersionCode(this));
            finish();
            return;
        }

        final String phase = state.phase;
        if (UpdateManager.getVersionCode(this) >= state.versionCode) {
            UpdateUi.instance.deleteInstallation(this, UpdateManager.getVersionCode(this));
            finish();
            return;
        }

        // The progress dialog is created once and kept while the phase stays staging or
        // installing; any other phase dismisses it.
        boolean showProgress = phase.equals("staging") || phase.equals("installing");
        if (showProgress && progressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("正在准备安装…");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new UpdateCancelListener(this, 1));
            dialog.show();
            progressDialog = dialog;
        } else if (!showProgress && progressDialog != null) {
            Dialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }

            progressDialog = null;
        }

        // Shown once per failure while failureDialog is set, with step 28 stored first.
        if (phase.equals("failed") && failureDialog == null) {
            UpdateUi.instance.updateInstallation(this, state.token, new InstallStateStep(28));
            String message = state.message;
            // Only the first line of the stored message is shown.
            int firstLine = StringsKt.indexOf(message, "\n", 0, false);
            if (firstLine != -1) {
                message = message.substring(0, firstLine);
            }
            if (StringsKt.isBlank(message)) {
                message = "安装未完成，请重试。";
            }

            showFailureDialog(message);
        }

    }

    public final void showFailureDialog(String message) {
        // At most one failure dialog exists; it also replaces the progress dialog so the two never
        // show together.
        if (isFinishing() || isDestroyed() || failureDialog != null) {
            return;
        }

        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

        progressDialog = null;
        failureDialog = (new AlertDialog.Builder(this))
                .setTitle("更新未完成").setMessage(message)
                .setPositiveButton("重试", new UpdateDialogClickListener(this, 0))
                .setNegativeButton("稍后", new UpdateDialogClickListener(this, 1))
                .setOnCancelListener(new UpdateCancelListener(this, 0))
                .show();
    }

    public final void reportFailure(final String token, final String message, final Throwable throwable) {
        Log.e("xy-update", message, throwable);
        String errorMessage = throwable.getMessage();
        // Stored text is message, newline, a label, the exception's simple class name and up to
        // 1200 characters of its message; e.g. an IOException saying disk full ends with
        // IOException: disk full. A null exception message becomes empty.
        final String detail = message + "\n系统详情：" + throwable.getClass().getSimpleName() + ": "
                + StringsKt.take(errorMessage == null ? "" : errorMessage, 1200);
        Object outcome;
        try {
            outcome = UpdateUi.instance.updateInstallation(this, token, new InstallStep(detail, 1));
        } catch (Throwable e) {
            outcome = new Result.Failure(e);
        }
        // A failure to store the record is only logged; the UI follow-up still runs.
        Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (error != null) {
            Log.e("xy-update", "Cannot persist installation failure", error);
        }

        // Posted through mainHandler so the follow-up runs on the main thread, whichever thread
        // called.
        this.mainHandler.post(new UpdateInstallTask(this, 0));
    }

    public final void resumeConfirmation() {
        if (confirmationLaunched) {
            return;
        }

        Reference currentReference = instanceRef;
        UpdateInstallActivity currentActivity = currentReference != null ? (UpdateInstallActivity) currentReference.get() : null;
        // Only the resumed, registered instance may launch, so calls on a paused or closing
        // activity are ignored.
        if (currentActivity != this || isFinishing() || isDestroyed()) {
            return;
        }

        final UpdateInstallState state = UpdateUi.instance.getInstallation(this);
        if (state == null) {
            return;
        }

        final String token = state.token;
        final String rawIntent = state.confirmation;
        if (!state.phase.equals("confirming")) {
            return;
        }

        Object outcome;
        try {
            // An intent passed in memory by the receiver or restored from saved state is used as
            // is; otherwise the stored string is parsed.
            Intent installIntent = confirmIntent;
            if (installIntent == null) {
                // The flag matches the toUri(Intent.URI_INTENT_SCHEME) the receiver stores.
                installIntent = Intent.parseUri(rawIntent, Intent.URI_INTENT_SCHEME);
            }

            // A blank stored string is rejected even when confirmIntent is already set.
            if (StringsKt.isBlank(rawIntent)) {
                throw new IllegalStateException("Check failed.");
            }

            // Set before the launch, so if starting the activity throws, the flag stays set and
            // the failure goes to reportFailure.
            confirmationLaunched = true;
            UpdateUi.instance.updateInstallation(this, token, new InstallStateStep(24));
            startActivityForResult(installIntent, REQUEST_INSTALL);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = new Result.Failure(e);
        }

        Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (error != null) {
            reportFailure(token, "无法打开系统安装确认，请重试。", error);
        }

    }
}
