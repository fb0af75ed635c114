/*
 * Runs the whole update flow against a local UpdateServer that listens at the app's update_url. A
 * check from the licence overlay shows a dialog for a newer published package. The download is
 * refused when its bytes or size differ, and a verified file is kept under files/updates.
 * UpdateInstallActivity is then started, and UpdateInstallReceiver turns installer results into
 * the saved UpdateInstallState. Each test first clears the static progress flags and starts a
 * server, and closes the server afterwards. The saved state is read through UpdateUi.instance, and
 * dialogs, toasts and started activities through Robolectric shadows.
 */
package com.lantavan.xyhonecad;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.drawing.PackageCheck;
import app.drawing.UpdateInstallState;
import app.drawing.UpdateManager;
import app.drawing.UpdateUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import stubs.UpdateServer;

import static com.lantavan.xyhonecad.LicenceJobsTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check, download and install (issue 12) against the update-server stand-in at update_url. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Supplies the update_url string, the files directory and the queue of started activities that
     * the tests read.
     */
    final Application app = RuntimeEnvironment.getApplication();
    UpdateServer server;

    @Before
    public void freshProcess() throws Exception {
        // These flags are static, so without clearing them a value left by an earlier test in the
        // same process would carry over into this one.
        PackageCheck.checked.set(false);
        UpdateManager.inProgress.set(false);
        UpdateManager.downloadShowing = false;
        UpdateInstallActivity.installRunning.set(false);
        // Tries up to 51 times, 200 ms apart, which is about 10 s in all. After the last try it
        // rethrows the BindException.
        for (int i = 0; server == null; i++) { // another run may still hold the port
            try {
                server = UpdateServer.start(app.getString(R.string.update_url));
            } catch (BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        // Closing after each test frees the port for the next test's server.
        server.close();
    }

    /** Publishes a release of size random bytes as versionCode/versionName. */
    File publish(int size, long code, String name) throws Exception {
        // The random generator is seeded with the version code, so the same code always gives the
        // same bytes. The returned file is the one the server sends: tests later overwrite or
        // delete it to change what a download receives.
        byte[] bytes = new byte[size];
        new Random(code).nextBytes(bytes);
        File apk = AppHarness.file("xyhone-" + code + ".apk", bytes);
        server.publish(apk, code, name, "修复了测量的显示");
        return apk;
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // Gives an empty string, not null, when there is no dialog or no title, so the startsWith
        // and equals calls in the await conditions never throw.
        return dialog == null || shadowOf(dialog).getTitle() == null ? "" : shadowOf(dialog).getTitle().toString();
    }

    UpdateInstallState state() {
        // Null when nothing is saved; the cancel and failure tests expect exactly that.
        return UpdateUi.instance.getInstallation(app);
    }

    File updates() {
        return new File(app.getFilesDir(), "updates");
    }

    /** Checks from the overlay and starts the download from the dialog that finds the new version. */
    void checkAndDownload(MainActivity activity) {
        click(activity.activationPanel, "检查软件更新");
        // Waits until the latest dialog is both titled with the new version and showing. Pressing
        // earlier would hit the wrong dialog.
        AppHarness.await("new version", () -> title(latest()).startsWith("发现新版本") && latest().isShowing());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    Intent installerStarted() {
        // peek waits without consuming; getNext then takes the intent off the queue, so the next
        // call waits for a new start.
        AppHarness.await("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateInstallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void checkShowsTheNewVersionNoneOrTheFailure() throws Exception {
        MainActivity activity = AppHarness.start();
        // 700,000 bytes is what the dialog's message shows as about 0.7 MB.
        publish(700_000, 2, "2.0");
        // Two quick clicks, yet only one dialog appears, as the count below shows.
        click(activity.activationPanel, "检查软件更新");
        click(activity.activationPanel, "检查软件更新");
        AppHarness.await("new version", () -> latest() != null && latest().isShowing());
        AlertDialog found = latest();
        assertEquals("发现新版本 2.0", title(found));
        assertEquals("当前版本 1.0 → 2.0\n\n修复了测量的显示\n\n下载约 0.7 MB，直接升级，保留授权和文件。", shadowOf(found).getMessage().toString());
        // Neither a check still running nor one while the dialog shows is repeated.
        click(activity.activationPanel, "检查软件更新");
        AppHarness.settle(500);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same version from the licence dialog's button: nothing newer.
        publish(600_000, 1, "1.0");
        click(activity.getWindow().getDecorView(), "授权");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await("none", () -> "当前版本 1.0，暂无更新".equals(ShadowToast.getTextOfLatestToast()));
        // With the server closed, the check fails with the network toast.
        server.close();
        click(activity.activationPanel, "检查软件更新");
        AppHarness.await("failure", () -> "检查更新失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadKeepsTheVerifiedPackageAndReusesIt() throws Exception {
        MainActivity activity = AppHarness.start();
        File apk = publish(700_000, 2, "2.0");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The SHA-256 digest as 64 hex digits, padded with leading zeros. Its first 12 digits
        // appear in the stored file name.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        checkAndDownload(activity);
        installerStarted();
        // After the installer starts, the progress dialog is still the latest, and its first child
        // shows the verifying text.
        AlertDialog progress = latest();
        assertEquals("正在下载序元3D 2.0", title(progress));
        ViewGroup content = (ViewGroup) shadowOf(progress).getView();
        assertEquals("正在校验安装包…", ((TextView) content.getChildAt(0)).getText().toString());
        String[] names = updates().list();
        assertEquals(1, names.length);
        // The name is the version code, 12 hex digits of the hash, and 36 hex digits and dashes
        // (the length of a textual UUID).
        assertTrue(names[0], names[0].matches("xyhone-2-" + sha.substring(0, 12) + "-[0-9a-f-]{36}\\.apk"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(updates(), names[0]).toPath()));
        UpdateInstallState ready = state();
        assertEquals("ready", ready.phase);
        assertEquals(names[0], ready.filename);
        assertEquals(2, ready.versionCode);
        // The server can no longer send the file: the verified one is used again.
        apk.delete();
        checkAndDownload(activity);
        installerStarted();
        // No second file is written; the same single name remains.
        assertArrayEquals(names, updates().list());
        assertEquals("ready", state().phase);
        // Each reuse gets a new token, although the file stays the same.
        assertNotEquals(ready.token, state().token);
    }

    @Test
    public void downloadRefusesAWrongSizeOrHashAndCanBeCancelledOrRetried() throws Exception {
        MainActivity activity = AppHarness.start();
        File apk = publish(700_000, 2, "2.0");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        AlertDialog progress;
        // While this block holds the monitor, the download waits, so the cancel is pressed before
        // it can finish. The monitor is released only when the block ends.
        synchronized (UpdateUi.instance) { // the download waits at its read of the stored state until the cancel is in
            checkAndDownload(activity);
            shadowOf(Looper.getMainLooper()).idle();
            progress = latest();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the cancel, the dialog is closed, no state is saved and no installer is started.
        AppHarness.settle(1000);
        assertTrue(progress == latest() && !progress.isShowing());
        assertNull(state());
        assertNull(shadowOf(app).peekNextStartedActivity());
        byte[] other = bytes.clone();
        // Flipping one bit at offset 350,000 keeps the size but changes the hash. The second case,
        // one byte longer, changes the size.
        other[350_000] ^= 1;
        for (byte[] served : new byte[][]{other, Arrays.copyOf(bytes, bytes.length + 1)}) {
            Files.write(apk.toPath(), served);
            AlertDialog before = latest();
            checkAndDownload(activity);
            // The wait requires a dialog other than the one shown before this download, so a
            // failure dialog left from the previous round does not count.
            AppHarness.await("failure", () -> latest() != before && "下载未完成".equals(title(latest())) && latest().isShowing());
            assertEquals("更新下载失败，请检查网络和存储空间后重试。", shadowOf(latest()).getMessage().toString());
            // A refused download leaves no saved state and no file in the updates folder.
            assertNull(state());
            assertEquals(0, updates().list().length);
            // Only the hash failure's dialog is closed. The size failure's dialog stays open, so
            // its positive button can retry below.
            if (served == other) {
                latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        // Retry once the server sends the right file again.
        Files.write(apk.toPath(), bytes);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installerStarted();
        assertEquals("ready", state().phase);
    }

    static Intent result(UpdateInstallState state, int status) {
        // The installer result's shape: the result action, data that carries the state's token,
        // and extras with the session id and status.
        return new Intent("com.lantavan.xyhonecad.UPDATE_INSTALL_RESULT", Uri.parse("xyhone-update://result/" + state.token))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, state.sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    /** What the system sends when the session ends: the result through the PendingIntent the code committed with. */
    void systemResult(UpdateInstallState state, Intent fillIn) throws Exception {
        // Its action, component and data must match the intent the code committed with, or the
        // lookup below finds nothing.
        Intent committed = new Intent(app, UpdateInstallReceiver.class).setAction("com.lantavan.xyhonecad.UPDATE_INSTALL_RESULT")
                .setData(Uri.parse("xyhone-update://result/" + state.token));
        // With FLAG_NO_CREATE, getBroadcast returns null unless the code registered a matching
        // PendingIntent for this session id. send would then throw, failing the test. send adds
        // fillIn's extras, the status and session, to the delivered intent.
        PendingIntent.getBroadcast(app, state.sessionId, committed, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, fillIn);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installAsksPermissionStagesAndHandlesTheInstallersResults() throws Exception {
        MainActivity activity = AppHarness.start();
        publish(700_000, 2, "2.0");
        checkAndDownload(activity);
        Intent started = installerStarted();
        UpdateInstallState ready = state();
        // Runs the installer activity with the intent it was started with, through create, start
        // and resume.
        ActivityController<UpdateInstallActivity> controller = Robolectric.buildActivity(UpdateInstallActivity.class, started).setup();
        UpdateInstallActivity installer = controller.get();
        // Installs from this app are not allowed yet: the settings page.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.lantavan.xyhonecad", settings.getDataString());
        assertEquals("permission", state().phase);
        // The user allows them and comes back: the package is staged and committed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A pause and resume imitate the user returning from the settings page, now with installs
        // allowed.
        controller.pause().resume();
        assertTrue(installer.progressDialog.isShowing());
        AppHarness.await("committed", () -> "installing".equals(state().phase));
        UpdateInstallState committed = state();
        // The committed state carries the session id the installer session got.
        assertTrue(committed.sessionId >= 0);
        // The system asks the user to confirm.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action result with the system's confirm intent makes the code start that
        // intent. The phase stays installing while the user decides.
        systemResult(committed, result(committed, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("installing", state().phase);
        // The system fails the session.
        systemResult(committed, result(committed, PackageInstaller.STATUS_FAILURE));
        AppHarness.await("failure", () -> "更新未完成".equals(title(latest())) && latest().isShowing());
        assertEquals("系统未完成安装，请重试。", shadowOf(latest()).getMessage().toString());
        UpdateInstallState failed = state();
        assertEquals("failed", failed.phase);
        // The failed state keeps the ready state's token, version, file and release, plus the
        // committed session id, so a retry can reuse them.
        assertEquals(Arrays.asList(ready.token, ready.versionCode, ready.versionName, ready.filename, ready.release, committed.sessionId),
                Arrays.asList(failed.token, failed.versionCode, failed.versionName, failed.filename, failed.release, failed.sessionId));
        // Retry downloads again (the verified file is reused) and reopens the installer.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installerStarted();
        assertEquals("ready", state().phase);
    }

    @Test
    public void receiverGivesEachStatusItsMessageAndIgnoresStaleResults() {
        // Indexed by status − 1. PackageInstaller's failure statuses run from 1 (STATUS_FAILURE)
        // to 7 (STATUS_FAILURE_INCOMPATIBLE).
        String[] messages = {"系统未完成安装，请重试。", "系统拦截了安装，请检查安装权限或手机的安装限制。", "本次安装已取消或被系统中止。",
                "系统未接受此安装包，请重试。", "安装与手机上已有应用冲突。请保留旧版，联系支持排查。", "存储空间不足，请清理空间后重试。",
                "系统报告此安装包与手机不兼容，请联系支持排查。"};
        UpdateInstallState installing = new UpdateInstallState("t-1", 2, "2.0", "xyhone-2-ab12.apk", "ab12", "installing", 7, "", false, "");
        for (int status = 1; status <= 7; status++) {
            // Saved again before each result, since each handled failure replaces the state with a
            // failed one.
            UpdateUi.instance.saveInstallation(app, installing);
            new UpdateInstallReceiver().onReceive(app, result(installing, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "E" + status));
            assertEquals("failed", state().phase);
            // For status 3, this is messages[2], then "\n错误码：3" and "\n系统详情：E3" built from the
            // extra.
            assertEquals(messages[status - 1] + "\n错误码：" + status + "\n系统详情：E" + status, state().message);
        }
        // A confirmation without the installer's intent fails with no message.
        UpdateUi.instance.saveInstallation(app, installing);
        // STATUS_PENDING_USER_ACTION, but without EXTRA_INTENT there is nothing to start.
        new UpdateInstallReceiver().onReceive(app, result(installing, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("failed", state().phase);
        assertEquals("", state().message);
        // Stale: another token or session, or a phase that no longer waits for a result.
        UpdateUi.instance.saveInstallation(app, installing);
        // One copy carries token t-0 and the other session 6. Neither matches the saved state, so
        // the whole saved state must stay as it was.
        for (UpdateInstallState sent : new UpdateInstallState[]{UpdateInstallState.copy(installing, "t-0", null, 0, null, false, null, 1022),
                UpdateInstallState.copy(installing, null, null, 6, null, false, null, 959)}) {
            new UpdateInstallReceiver().onReceive(app, result(sent, 3));
            assertEquals(installing.toJson(), state().toJson());
        }
        // The token and session match, but a ready state is not waiting for a result, so status 3
        // leaves it unchanged.
        UpdateInstallState ready = UpdateInstallState.copy(installing, null, "ready", 0, null, false, null, 991);
        UpdateUi.instance.saveInstallation(app, ready);
        new UpdateInstallReceiver().onReceive(app, result(ready, 3));
        assertEquals(ready.toJson(), state().toJson());
    }
}
