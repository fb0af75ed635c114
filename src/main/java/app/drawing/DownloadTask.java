/*
 * One Runnable with two roles, chosen by its constructor. The mode 1 instance fetches the latest
 * release. It then either reuses a package already saved for that version and verified, or
 * downloads a new one to a temporary file, checks its length, verifies it, renames it and saves a
 * ready PendingUpdate. Along the way it posts mode 0 instances to the main handler to update the
 * status text and progress bar. The shared info object carries the expected size to those updates,
 * and the final Boolean or wrapped Throwable is posted at the end.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Result;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// mode 0:在主线程更新进度(对话框已关闭则丢弃);
// mode 1:后台检查新版本并下载、校验安装包,结果回主线程。
public final class DownloadTask implements Runnable {

	public final int mode;
	public final AlertDialog dialog;
	public final TextView statusView;
	public final Serializable payload;
	public final Object extra;
	public final ProgressBar progressBar;
	public final Ref.LongRef info;

	/**
	 * Progress constructor: downloaded is the number of bytes downloaded so far, or null for an
	 * indeterminate bar.
	 */
	public DownloadTask(AlertDialog dialog, TextView statusView, String text, Long downloaded, ProgressBar progressBar, Ref.LongRef info) {
		mode = 0;
		this.dialog = dialog;
		this.statusView = statusView;
		payload = text;
		extra = downloaded;
		this.progressBar = progressBar;
		this.info = info;
	}

	/**
	 * Worker constructor: cancelled is the cancellation flag, checked after the fetch, before each
	 * read and after verification.
	 */
	public DownloadTask(AtomicBoolean cancelled, Activity activity, Ref.LongRef info, AlertDialog dialog, TextView statusView, ProgressBar progressBar) {
		mode = 1;
		payload = cancelled;
		extra = activity;
		this.info = info;
		this.dialog = dialog;
		this.statusView = statusView;
		this.progressBar = progressBar;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 -> {
				String text = (String) payload;
				Long downloaded = (Long) extra;
				if (!dialog.isShowing()) return;
				statusView.setText(text);
				if (downloaded == null) {
					progressBar.setIndeterminate(true);
				} else {
					progressBar.setIndeterminate(false);
					// Progress is in thousandths of the expected size held in info.element.
					// Math.max(1L, …) prevents division by zero while the size is 0. Example:
					// 3,000,000 of 12,000,000 bytes gives 250.
					progressBar.setProgress(RangesKt.coerceIn((int) ((downloaded * 1000) / Math.max(1L, info.element)), 0, 1000));
				}
			}
			default -> {
				AtomicBoolean cancelled = (AtomicBoolean) payload;
				Context context = (Activity) extra;
				Handler handler = UpdateManager.mainHandler;
				UpdateUi store = UpdateUi.instance;
				Object result;
				try {
					ReleaseInfo release = UpdateManager.fetchLatestInfo();
					long size = release.size;
					long versionCode = release.versionCode;
					if (cancelled.get()) {
						throw new CancellationException();
					}
					boolean updated;
					// A release that is not newer than the installed version gives false and
					// starts no download.
					if (versionCode <= UpdateManager.getVersionCode(context)) {
						updated = false;
					} else {
						// The size is stored before any progress task is posted, because mode 0
						// divides by info.element.
						info.element = size;
						double totalMb = size / 1.048576E06;
						handler.post(new androidx.activity.TargetArgumentRunnable(dialog, 2, release));
						File dir = UpdateUi.getUpdateDir(context);
						UpdateInstallState pending = store.getInstallation(context);
						// A saved package is reused only when its version matches and its file
						// passes verifyApk against this release.
						if (pending != null && pending.versionCode == versionCode
								&& UpdateManager.verifyApk(context, new File(dir, pending.filename), release)) {
							// 已有校验通过的同版本安装包:放弃旧安装会话后复用
							int session = pending.sessionId;
							if (session >= 0) {
								try {
									context.getPackageManager().getPackageInstaller().abandonSession(session);
								} catch (Throwable ignored) {
								}
							}
							String id = UUID.randomUUID().toString();
							// The reused entry is saved under a new id with status ready and
							// session -1.
							store.saveInstallation(context, UpdateInstallState.copy(pending, id, "ready", -1, "", false, "", 30));
							updated = true;
						} else {
							// The random UUID in the name gives each attempt its own pair of
							// files.
							String base = "xyhone-" + versionCode + "-" + StringsKt.take(release.sha256, 12)
									+ "-" + UUID.randomUUID();
							// Data goes to the .download.apk file, and only a package that has
							// passed verification is renamed to .apk.
							File part = new File(dir, base.concat(".download.apk"));
							File apk = new File(dir, base.concat(".apk"));
							try {
								HttpsURLConnection connection = UpdateManager.openConnection(release.url);
								try {
									if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
										throw new IllegalStateException("Check failed.");
									}
									try (InputStream input = connection.getInputStream();
											FileOutputStream output = new FileOutputStream(part)) {
										byte[] buffer = new byte[65536];
										long downloaded = 0L;
										long lastPost = 0L;
										while (true) {
											if (cancelled.get()) {
												throw new CancellationException();
											}
											int read = input.read(buffer);
											if (read < 0) {
												break;
											}
											downloaded += read;
											// Reading more than release.size bytes aborts at once.
											if (downloaded > size) {
												throw new IllegalStateException("Check failed.");
											}
											output.write(buffer, 0, read);
											long now = SystemClock.elapsedRealtime();
											// 进度最多每 100ms 刷新一次,最后一块总会刷新
											if (now - lastPost < 100L && downloaded != size) {
												continue;
											}
											String text = "已下载 " + String.format(Locale.ROOT, "%.1f", downloaded / 1.048576E06)
													+ " / " + String.format(Locale.ROOT, "%.1f", totalMb) + " MB";
											UpdateManager.mainHandler.post(
													new DownloadTask(dialog, statusView, text, downloaded, progressBar, info));
											lastPost = now;
										}
										// A stream that ends early also fails, so the file length
										// must equal size exactly.
										if (downloaded != size) {
											throw new IllegalStateException("Check failed.");
										}
									}
								} finally {
									// The connection is closed whether the transfer succeeds or
									// throws.
									connection.disconnect();
								}
								UpdateManager.mainHandler.post(
										new DownloadTask(dialog, statusView, "正在校验安装包…", null, progressBar, info));
								if (!UpdateManager.verifyApk(context, part, release)) {
									throw new IllegalStateException("Check failed.");
								}
								if (cancelled.get()) {
									throw new CancellationException();
								}
								// Failing when apk already exists means renameTo never replaces a
								// file. renameTo reports failure by returning false, not by
								// throwing.
								if (apk.exists() || !part.renameTo(apk)) {
									throw new IllegalStateException("Check failed.");
								}
								// The previous install session is abandoned only after the new
								// package is in place, and any error from abandonSession is
								// ignored.
								if (pending != null && pending.sessionId >= 0) {
									try {
										context.getPackageManager().getPackageInstaller().abandonSession(pending.sessionId);
									} catch (Throwable ignored) {
									}
								}
								store.saveInstallation(context, new UpdateInstallState(UUID.randomUUID().toString(), release.versionCode,
										release.versionName, apk.getName(), release.sha256, "ready", -1, "", false, ""));
							} catch (Throwable e) {
								// On any failure the partial file is deleted and the error is
								// rethrown, so the outer catch turns it into the result.
								part.delete();
								throw e;
							}
							// After a successful rename the part file no longer exists under its
							// old name, so this delete normally does nothing.
							part.delete();
							updated = true;
						}
					}
					result = updated;
				} catch (Throwable e) {
					// Every failure, cancellation included, is wrapped in Result.Failure rather than
					// thrown, so a result is always posted to the main handler.
					result = new Result.Failure(e);
				}
				handler.post(new androidx.emoji2.text.DownloadResultTask(context, result, dialog, 1));
			}
		}
	}
}
