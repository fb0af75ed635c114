/*
 * Runs one of several unrelated jobs, chosen by an integer kind, using a target and an argument
 * that are cast to the types that branch expects. The jobs are: registering a back-invoked
 * observer, advancing a queued executor, retitling a download dialog, acting on a delayed
 * measuring tap, draining a render queue, refreshing a label list, applying a finished 3D load to
 * the main screen, installing a downloaded update through a package installer session, and
 * applying a typeface. Each branch works only on its own target and argument. The render and
 * install branches clean up in finally blocks, so their shared flags are reset on every exit path,
 * including return and exceptions.
 */
package androidx.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.drawing.CutItem;
import app.drawing.DrawingView;
import app.drawing.LabelView;
import app.drawing.MeasureTap;
import app.drawing.ReleaseInfo;
import app.drawing.RenderRequest;
import app.drawing.Closer;
import app.drawing.TouchSurfaceView;
import app.drawing.UpdateInstallState;
import app.drawing.UpdateInstallTask;
import app.drawing.UpdateManager;
import app.drawing.UpdateUi;

import axis.InstallStateStep;

import callbacks.Callback;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.UpdateInstallActivity;
import com.lantavan.xyhonecad.UpdateInstallReceiver;

import compat.ActivityRef;
import compat.QueuedExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import widget.FontHolder;

public final class TargetArgumentRunnable implements Runnable {
    /**
     * Chooses the branch in run(); any value other than 0 to 7 applies a typeface.
     */
    public final int kind;

    /**
     * Cast per branch; passing a target of the wrong type for the kind throws ClassCastException.
     */
    public final Object target;

    public final Object argument;

    public TargetArgumentRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Used only by kind 6, where it is cleared when the tool mode is 0.
        boolean toolActive = true;
        switch (kind) {
            case 0:
                ActivityRef activity = (ActivityRef) this.target;
                OnBackPressedDispatcher callback = (OnBackPressedDispatcher) this.argument;
                // Same registration as the main-thread path of ActivityComponentFactory kind 2, run here after being
                // posted to the main looper.
                activity.lifecycleRegistry.addObserver(new BackInvokedDispatcherObserver(callback, activity));
                break;
            case 1:
                QueuedExecutor executor = (QueuedExecutor) this.target;
                Runnable command = (Runnable) this.argument;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                break;
            case 2:
                AlertDialog dialog = (AlertDialog) this.target;
                ReleaseInfo release = (ReleaseInfo) this.argument;
                // A dialog that has already been dismissed is left untouched; otherwise the title
                // gets the release's version name.
                if (dialog.isShowing()) {
                    dialog.setTitle("正在下载序元3D ".concat(release.versionName));
                    break;
                }
                break;
            case 3:
                final DrawingView drawingView = (DrawingView) this.target;
                final MeasureTap tap = (MeasureTap) this.argument;
                // A newer touch replaces pendingTouch, so this stale runnable does nothing; both
                // pending fields are cleared before measuring so the tap is not handled twice.
                if (drawingView.pendingTouch == tap) {
                    drawingView.pendingTouch = null;
                    drawingView.pendingTap = null;
                    drawingView.measureAt(tap);
                    break;
                }
                break;
            case 4:
                final androidx.emoji2.text.RasterWorker renderState = (androidx.emoji2.text.RasterWorker) this.target;
                final DrawingView drawingView2 = (DrawingView) this.argument;
                // Drain queued render requests until cancelled or the queue is empty
                try {
                    while (!renderState.cancelled.get()) {
                        // getAndSet(null) takes the queued request and empties the slot in one
                        // step, so any request submitted during rasterizing is picked up on the
                        // next pass.
                        final RenderRequest renderRequest = renderState.pending.getAndSet(null);
                        if (renderRequest == null) {
                            // Returning here still runs the finally block below.
                            return;
                        }
                        try {
                            synchronized (drawingView2.lock) {
                                drawingView2.rasterize(renderState, renderRequest);
                            }
                        } catch (OutOfMemoryError e) {
                            drawingView2.onRasterFailed(renderState, renderRequest, "图纸显示内存不足，请关闭其他图纸后重试", e);
                        } catch (Exception e) {
                            if (!drawingView2.isRasterCancelled(renderState, renderRequest)) {
                                drawingView2.onRasterFailed(renderState, renderRequest, "图纸画面绘制失败，请重新打开", e);
                            }
                        }
                    }
                    return;
                } finally {
                    // running is cleared before pending is checked again, so a request that
                    // arrives after the loop's last empty read still gets a new submitRaster
                    // instead of waiting forever.
                    renderState.running.set(false);
                    if (!renderState.cancelled.get() && renderState.pending.get() != null) {
                        drawingView2.submitRaster(renderState);
                    }
                }
            case 5:
                LabelView labelView = (LabelView) this.target;
                labelView.items = (List) this.argument;
                labelView.invalidate();
                break;
            case 6:
                final MainActivity mainActivity = (MainActivity) this.target;
                final String errText = (String) this.argument;
                // Results for a mesh that is no longer current, or that arrive after the activity
                // is destroyed, are dropped.
                if (mainActivity.sequencer.isCurrent(mainActivity.activeMesh) && !mainActivity.isDestroyed()) {
                    // A non-empty text means loading failed; the toast is shown only in 3D mode
                    // while the 3D view is visible.
                    if (errText.length() > 0) {
                        if (!mainActivity.is2D) {
                            View view = mainActivity.view3d;
                            if (view == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                                throw null;
                            }
                            if (view.getVisibility() == View.VISIBLE) {
                                mainActivity.showToast("渲染初始化失败：" + errText);
                            }
                        }
                    } else if (mainActivity.hasModel && !mainActivity.is2D) {
                        // An empty text means success: the mesh is uploaded and the view is
                        // updated only when a model is loaded and the screen is in 3D mode.
                        final Native nativeR = Native.instance;
                        nativeR.uploadMesh();
                        TouchSurfaceView touchSurfaceView = mainActivity.view3d;
                        if (touchSurfaceView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("view3d");
                            throw null;
                        }
                        if (mainActivity.toolMode == 0) {
                            // With toolMode 0, setToolActive(false) is called; any other mode
                            // passes true.
                            toolActive = false;
                        }
                        touchSurfaceView.setToolActive(toolActive);
                        mainActivity.refreshToolpathStatus();
                        View view2 = mainActivity.toolpathRow;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("toolpathRow");
                            throw null;
                        }
                        if (view2.getVisibility() == View.VISIBLE) {
                            int index = mainActivity.selectedToolpath;
                            // A negative index, or an index past the end of cutItems (getOrNull
                            // then returns null), skips restoring the toolpath.
                            if (index >= 0) {
                                final CutItem item2 = (CutItem) CollectionsKt.getOrNull(mainActivity.cutItems, index);
                                if (item2 != null) {
                                    nativeR.toolpathShow(item2.showIndex, false);
                                    nativeR.toolpathVisible(mainActivity.toolpathVisible);
                                    mainActivity.toolpathLength = nativeR.toolpathLength();
                                    MainActivity.seekToolpathDefault(mainActivity, mainActivity.toolpathPos, 6);
                                }
                            }
                        }
                        TouchSurfaceView touchSurfaceView2 = mainActivity.view3d;
                        if (touchSurfaceView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("view3d");
                            throw null;
                        }
                        touchSurfaceView2.requestRender();
                    }
                }
                break;
            case 7:
                UpdateInstallActivity updateInstallActivity = (UpdateInstallActivity) this.target;
                final Handler mainHandler = updateInstallActivity.mainHandler;
                final UpdateInstallState state = (UpdateInstallState) this.argument;
                final UpdateUi updateUi = UpdateUi.instance;
                // The shared installRunning flag is cleared in the outer finally, whatever the
                // outcome.
                final AtomicBoolean atomicBoolean = UpdateInstallActivity.installRunning;
                // Holds the new session id; -1 means no session exists yet, so the catch block
                // skips abandoning one. It is a Ref so the Callback can read the same value.
                final Ref.IntRef counter = new Ref.IntRef();
                counter.element = -1;
                try {
                    try {
                        // A session left over from an earlier attempt is abandoned first; failures
                        // there are ignored.
                        if (state.sessionId >= 0) {
                            try {
                                updateInstallActivity.getPackageManager().getPackageInstaller().abandonSession(state.sessionId);
                            } catch (Throwable unused) {
                            }
                        }
                        long targetVersion = state.versionCode;
                        final String token = state.token;
                        ReleaseInfo latest = UpdateManager.fetchLatestInfo();
                        long latestVersion = latest.versionCode;
                        // Three cases: a newer server build skips to step 22 below, an older one
                        // throws, and an equal one is installed from the downloaded file.
                        if (latestVersion <= targetVersion) {
                            if (latestVersion != targetVersion) {
                                throw new IllegalStateException("服务器版本已变化，请重新获取最新版");
                            }
                            final File file = new File(UpdateUi.getUpdateDir(updateInstallActivity), state.filename);
                            // The file on disk must match the release info just fetched, not the
                            // one saved when it was downloaded.
                            if (!UpdateManager.verifyApk(updateInstallActivity, file, latest)) {
                                throw new IllegalStateException("安装包校验不通过，请重新下载");
                            }
                            final PackageInstaller packageInstaller = updateInstallActivity.getPackageManager().getPackageInstaller();
                            packageInstaller.getClass();
                            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                            sessionParams.setAppPackageName(updateInstallActivity.getPackageName());
                            sessionParams.setSize(file.length());
                            // On API 31 and later the install is requested without user action; on
                            // API 33 and later the source is marked as a downloaded file.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                sessionParams.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
                            }
                            counter.element = packageInstaller.createSession(sessionParams);
                            // The session id is stored in the update state through a Callback; a
                            // null result is treated as failure, and the catch block then abandons
                            // the session.
                            if (updateUi.updateInstallation(updateInstallActivity, token, new Callback(3, counter)) == null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            final PackageInstaller.Session session = packageInstaller.openSession(counter.element);
                            try {
                                // The whole file is written as the single "base.apk" entry, with
                                // its length declared up front.
                                OutputStream outputStreamOpenWrite = session.openWrite("base.apk", 0L, file.length());
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(file);
                                    try {
                                        // If copying fails, the input stream is closed with the
                                        // error as suppressed and the error is rethrown to the
                                        // outer handlers.
                                        Closer.copyStream(fileInputStream, outputStreamOpenWrite);
                                    } catch (Throwable th) {
                                        Closer.closeAndAddSuppressed(fileInputStream, th);
                                        throw th;
                                    }
                                    fileInputStream.close();
                                    // fsync flushes the written bytes before the stream is closed
                                    // and the session is committed.
                                    session.fsync(outputStreamOpenWrite);
                                } catch (Throwable th2) {
                                    Closer.closeAndAddSuppressed(outputStreamOpenWrite, th2);
                                    throw th2;
                                }
                                outputStreamOpenWrite.close();
                                Intent intent = new Intent(updateInstallActivity, (Class<?>) UpdateInstallReceiver.class);
                                intent.setAction("com.lantavan.xyhonecad.UPDATE_INSTALL_RESULT");
                                // The token in the data URI ties the install result to this
                                // update; the session id as request code gives each session its
                                // own PendingIntent.
                                intent.setData(new Uri.Builder().scheme("xyhone-update").authority("result").appendPath(token).build());
                                // On API 31 and later a flag must say whether the PendingIntent is
                                // mutable; it is made mutable so the installer can add its result
                                // extras.
                                int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                                PendingIntent receiver = PendingIntent.getBroadcast(updateInstallActivity, counter.element, intent, mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);
                                // Step 23 is recorded before commit, so the state is already set
                                // when the result broadcast arrives.
                                if (updateUi.updateInstallation(updateInstallActivity, token, new InstallStateStep(23)) == null) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                Log.i("xy-update", "Commit session=" + counter.element + " current=" + UpdateManager.getVersionCode(updateInstallActivity) + " target=" + targetVersion + "/" + state.versionName);
                                // Commit returns right away; the install result is delivered to
                                // UpdateInstallReceiver later.
                                session.commit(receiver.getIntentSender());
                            } catch (Throwable th3) {
                                Closer.closeAndAddSuppressed(session, th3);
                                throw th3;
                            }
                            session.close();
                            // The return still runs the outer finally, which clears the flag and
                            // posts task 2.
                            return;
                        }
                        // The server offers a newer build than the downloaded one
                        updateUi.updateInstallation(updateInstallActivity, token, new InstallStateStep(22));
                        mainHandler.post(new UpdateInstallTask(updateInstallActivity, 1));
                    } catch (Exception e) {
                        // Any Exception abandons a session that was already created; Errors skip
                        // this handler but still reach the finally block.
                        if (counter.element >= 0) {
                            try {
                                updateInstallActivity.getPackageManager().getPackageInstaller().abandonSession(counter.element);
                            } catch (Throwable unused2) {
                            }
                        }
                        // The failure is reported under the state's token with a message asking
                        // the user to check the network and storage.
                        updateInstallActivity.reportFailure(state.token, "请检查网络和存储空间后重试。", e);
                    }
                } finally {
                    atomicBoolean.set(false);
                    // Posted after the flag is cleared, so task 2 runs once the install is no
                    // longer marked as running.
                    mainHandler.post(new UpdateInstallTask(updateInstallActivity, 2));
                }
                return;
            default:
                ((FontHolder) this.target).applyTypeface((Typeface) this.argument);
                break;
        }
    }
}
