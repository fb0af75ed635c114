/*
 * Imports a ZIP or RAR archive in the background. It copies the source, either a local file or a
 * content URI, into a temp file in the cache directory and lists its entries. If the import went
 * stale during that work, it only deletes the temp file. An empty listing posts a result runnable.
 * Otherwise the archive is added to the recent list and a chooser runnable receives the temp file
 * and entries. Any exception deletes the temp file and posts an error runnable.
 */
package app.drawing;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

public final class ArchiveImportTask implements Function0 {
    /**
     * When set, the task uses the .rar temp suffix and the RAR entry lister; otherwise it uses the
     * ZIP mesh-candidate lister.
     */
    public final /* synthetic */ boolean isRar;
    public final /* synthetic */ MainActivity activity;
    /**
     * When non-null, the archive is read from this file and sourceUri is ignored; when null,
     * sourceUri must be non-null.
     */
    public final /* synthetic */ File sourceFile;
    public final /* synthetic */ Uri sourceUri;
    /**
     * After listing, this is compared with the activity's sessionSerial, so a result whose serial
     * no longer matches is dropped.
     */
    public final /* synthetic */ int taskId;
    public final /* synthetic */ String name;
    public final /* synthetic */ String targetName;

    public /* synthetic */ ArchiveImportTask(boolean isRar, MainActivity mainActivity, File sourceFile, Uri sourceUri, int taskId, String name, String targetName) {
        this.isRar = isRar;
        this.activity = mainActivity;
        this.sourceFile = sourceFile;
        this.sourceUri = sourceUri;
        this.taskId = taskId;
        this.name = name;
        this.targetName = targetName;
    }

    @Override
    public final Object invoke() {
        boolean isRar = this.isRar;
        final MainActivity mainActivity = this.activity;
        final int taskId = this.taskId;
        final String name = this.name;
        final File sourceFile = this.sourceFile;
        final String targetName = this.targetName;
        final Uri uri = this.sourceUri;

        // 读取完成或失败后回主线程收尾
        File tempFile = null;
        try {
            tempFile = File.createTempFile("archive-", isRar ? ".rar" : ".zip", mainActivity.getCacheDir());
            if (sourceFile != null) {
                // The copy runs under the activity's monitor, the same lock held below when a URI
                // archive is saved into the recent directory.
                synchronized (mainActivity) {
                    FilesKt.copyTo(sourceFile, tempFile, true, 8192);
                }
            } else {
                ContentResolver contentResolver = mainActivity.getContentResolver();
                // A null URI with no source file falls into the catch below and is reported like
                // any other read failure.
                if (uri == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (inputStream == null) throw new IOException("读不到压缩包");
                // If copying fails, each stream is closed through Closer before the error is
                // rethrown. On success the output stream is closed first, then the input stream.
                try {
                    FileOutputStream outputStream = new FileOutputStream(tempFile);
                    try {
                        Closer.copyStream(inputStream, outputStream);
                    } catch (Throwable th) {
                        Closer.closeAndAddSuppressed(outputStream, th);
                        throw th;
                    }
                    outputStream.close();
                } catch (Throwable th) {
                    Closer.closeAndAddSuppressed(inputStream, th);
                    throw th;
                }
                inputStream.close();
            }
            // Listing runs before the staleness check, so even an outdated import pays for reading
            // the whole archive.
            List entries = isRar ? MainActivity.listRarEntries(tempFile) : (List) ArchiveUtils.listZipMeshCandidates(tempFile, new a0.ArchiveAndToolpathParser(11));
            // This check runs after the slow copy and listing. If the current model is no longer
            // active, or sessionSerial no longer equals taskId, the temp file is discarded and
            // nothing is posted.
            if (!mainActivity.sequencer.isActive(mainActivity.currentModel) || taskId != mainActivity.sessionSerial) {
                tempFile.delete();
                return Unit.INSTANCE;
            }
            // With no usable entries the temp file is not needed, and the UI thread is notified
            // with taskId and name.
            if (entries.isEmpty()) {
                tempFile.delete();
                mainActivity.runOnUiThread(new androidx.activity.ResultRunnable(taskId, mainActivity, name));
                return Unit.INSTANCE;
            }
            // A URI import is copied into recentDir under targetName so the recent entry points at
            // a local file. A failed save is only logged, and the import continues with the temp
            // file.
            if (sourceFile == null) {
                try {
                    synchronized (mainActivity) {
                        File savedFile = new File(mainActivity.recentDir(), targetName);
                        FilesKt.copyTo(tempFile, savedFile, true, 8192);
                        long length = savedFile.length();
                        mainActivity.addRecent(new CadFile(name, length, savedFile));
                    }
                } catch (Exception e) {
                    Log.w("xyhone", "无法保存压缩包副本", e);
                }
            } else {
                // A local-file import reuses the source file for the recent entry instead of
                // copying it.
                long length = sourceFile.length();
                mainActivity.addRecent(new CadFile(name, length, sourceFile));
            }
            // The temp file is kept on this path because the chooser runnable receives it together
            // with the entries.
            mainActivity.runOnUiThread(new FileChooserRunnable(taskId, mainActivity, tempFile, entries, name, isRar, targetName));
        } catch (Exception e) {
            // tempFile is still null only when createTempFile itself failed.
            if (tempFile != null) tempFile.delete();
            Log.w("xyhone", "压缩包读取失败 " + name, e);
            mainActivity.runOnUiThread(new ErrorToastRunnable(taskId, mainActivity, name, e));
        }
        return Unit.INSTANCE;
    }
}
