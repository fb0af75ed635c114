/*
 * A background job with three modes. Mode 0 deletes a CadFile's file with its mesh and thumbnail
 * files, then rewrites the recent list without entries of the same file name. Mode 1 runs a
 * callback only while the activity is alive. Any other mode reads all bytes behind a content URI.
 * It first tries a file descriptor of known size and falls back to a plain input stream. The URI
 * read returns a byte array or null; the other modes return Unit.
 */
package app.drawing;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DocumentLoadTask implements Function0 {
    public final /* synthetic */ int mode;
    public final /* synthetic */ MainActivity activity;
    /**
     * This is a CadFile, a Function0 or a Uri depending on mode. A mismatched type fails its cast
     * when invoke runs.
     */
    public final /* synthetic */ Object payload;

    public /* synthetic */ DocumentLoadTask(MainActivity mainActivity, Object payload, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            int mode = this.mode;
            Object payload = this.payload;
            final MainActivity mainActivity = this.activity;
            switch (mode) {
                case 0: {
                    final CadFile cadFile = (CadFile) payload;

                    File file = cadFile.file;
                    // Deletion results are ignored, so a missing file does not stop the recent
                    // list from being pruned.
                    file.delete();
                    mainActivity.meshFile(cadFile).delete();
                    mainActivity.thumbnailFile(cadFile).delete();
                    ArrayList<CadFile> recent = mainActivity.loadRecent();
                    ArrayList<CadFile> files = new ArrayList<>();
                    Iterator<CadFile> it = recent.iterator();
                    while (it.hasNext()) {
                        CadFile next = it.next();
                        // Entries are matched by file name only, so every recent entry with that
                        // name is removed, not just this object.
                        if (!Intrinsics.areEqual(next.file.getName(), file.getName())) files.add(next);
                    }
                    mainActivity.saveRecent(files);
                    return Unit.INSTANCE;
                }
                case 1: {
                    Function0 callback = (Function0) payload;

                    // Liveness is checked when the task runs, so a callback queued before the
                    // activity finished is skipped.
                    if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) callback.invoke();
                    return Unit.INSTANCE;
                }
                default: {
                    final Uri uri = (Uri) payload;

                    // 先按文件描述符一次读满；大小不符或出错时改用输入流读取
                    try {
                        ParcelFileDescriptor descriptor = mainActivity.getContentResolver().openFileDescriptor(uri, "r");
                        if (descriptor != null) {
                            byte[] bytes = null;
                            try {
                                long statSize = descriptor.getStatSize();
                                // Only sizes that fit an int-indexed array take this path. An
                                // unknown size (negative) or one of 2^31 bytes or more goes
                                // straight to the stream read.
                                if (0 <= statSize && statSize < 2147483648L) {
                                    int size = (int) statSize;
                                    byte[] buffer = new byte[size];
                                    FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                                    try {
                                        int offset = 0;
                                        // A single read may return fewer bytes than requested, so
                                        // the loop continues until the buffer is full or the
                                        // stream ends.
                                        while (offset < size) {
                                            int read = fileInputStream.read(buffer, offset, size - offset);
                                            if (read < 0) {
                                                break;
                                            }
                                            offset += read;
                                        }
                                        // The buffer is accepted only if exactly statSize bytes
                                        // arrived and the next read hits the end. A file that came
                                        // up short or grew since stat leaves bytes null and forces
                                        // the stream fallback.
                                        if (offset == size && fileInputStream.read() < 0) {
                                            bytes = buffer;
                                        }
                                    } catch (Throwable th) {
                                        Closer.closeAndAddSuppressed(fileInputStream, th);
                                        throw th;
                                    }
                                    fileInputStream.close();
                                }
                            } catch (Throwable th) {
                                Closer.closeAndAddSuppressed(descriptor, th);
                                throw th;
                            }
                            descriptor.close();
                            // If the descriptor was null or bytes stayed null, control falls
                            // through to reopen the URI as a stream.
                            if (bytes != null) {
                                return bytes;
                            }
                        }
                    } catch (Exception e) {
                        // 改用输入流读取
                    }
                    // The stream read starts from the beginning of the URI. A null stream makes
                    // the result null instead of throwing.
                    InputStream inputStream = mainActivity.getContentResolver().openInputStream(uri);
                    byte[] streamBytes;
                    if (inputStream == null) {
                        streamBytes = null;
                    } else {
                        try {
                            streamBytes = Closer.readStreamBytes(inputStream);
                        } catch (Throwable th) {
                            Closer.closeAndAddSuppressed(inputStream, th);
                            throw th;
                        }
                        inputStream.close();
                    }
                    return streamBytes;
                }
            }
        } catch (Throwable thrown) {
            // Checked throwables are rethrown unchanged, without wrapping, even though invoke()
            // declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Works through generic erasure: the cast to T does nothing at run time, so the given
     * Throwable is thrown as is while the compiler sees only T. The RuntimeException return type
     * lets callers write throw rethrowUnchecked(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
