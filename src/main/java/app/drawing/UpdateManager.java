package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavan.xyhonecad.R;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Update checks and downloads against the update server whose release metadata address is the
 * string resource update_url.
 */
public final class UpdateManager {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);
    public static volatile boolean downloadShowing;
    public static volatile boolean suppressNextCheck;
    // Kept from the callers that have a context, to read update_url.
    private static volatile Context appContext;

    /**
     * Fetches the latest release on a worker; the result comes back through
     * UpdateCheckResultTask. The silent check (notify false) is skipped once after the installer
     * ran.
     */
    public static void checkForUpdates(Activity activity, boolean notify) {
        appContext = activity.getApplicationContext();
        if (!notify && suppressNextCheck) {
            suppressNextCheck = false;
            return;
        }
        if (downloadShowing || !inProgress.compareAndSet(false, true)) {
            return;
        }
        new Thread(new LoadModelTask(activity, notify, 0), "xy-update-check").start();
    }

    public static ReleaseInfo fetchLatestInfo() throws IOException, org.json.JSONException {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("Check failed.");
        }
        HttpsURLConnection connection = openConnection(context.getString(R.string.update_url));
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            JSONObject json;
            try (InputStream input = connection.getInputStream()) {
                json = new JSONObject(new String(Closer.readStreamBytes(input), StandardCharsets.UTF_8));
            }
            return new ReleaseInfo(json.getLong("versionCode"), json.getString("versionName"), json.getString("url"),
                    json.getString("sha256"), json.getLong("size"), json.optString("notes"));
        } finally {
            connection.disconnect();
        }
    }

    /** HTTPS only: any other scheme fails the cast. */
    public static HttpsURLConnection openConnection(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getVersionCode(Context context) {
        appContext = context.getApplicationContext();
        PackageInfo info = packageInfo(context);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static String getVersionName(Context context) {
        String name = packageInfo(context).versionName;
        return name != null ? name : "";
    }

    /** The file must have the release's size and SHA-256. */
    public static boolean verifyApk(Context context, File file, ReleaseInfo release) {
        if (!file.isFile() || file.length() != release.size) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString().equalsIgnoreCase(release.sha256);
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows the progress dialog and runs DownloadTask's worker; cancelling sets its flag. */
    public static void showDownloadDialog(Activity activity) {
        appContext = activity.getApplicationContext();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        int pad = UpdateUi.dpToPx(activity, 20);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity);
        status.setText("正在获取版本信息…");
        layout.addView(status);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setIndeterminate(true);
        layout.addView(bar);
        downloadShowing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("正在下载更新").setView(layout).setCancelable(false)
                .setNegativeButton("取消", new ConfirmDeleteClickListener(cancelled, activity, 0))
                .setOnDismissListener(new DismissListener2(1)).show();
        new Thread(new DownloadTask(cancelled, activity, new Ref.LongRef(), dialog, status, bar), "xy-update-download").start();
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
