/*
 * Reads one named entry from an archive file and returns its bytes, or null. When rar is set, the
 * file path and entry name go to the native RAR extractor. Otherwise the file is read as a zip,
 * and an entry that ArchiveUtils.isSupportedEntry rejects returns null without the archive being
 * opened.
 */
package app.drawing;

import com.lantavan.xyhonecad.Native;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * 从压缩包中读取一个条目。
 */
public final class ArchiveReadTask implements Function0 {
    public final boolean rar;
    public final File file;
    public final String entryName;

    public ArchiveReadTask(boolean rar, File file, String entryName) {
        this.rar = rar;
        this.file = file;
        this.entryName = entryName;
    }

    @Override
    public final Object invoke() {
        if (this.rar) {
            Native nativeInst = Native.instance;
            String path = this.file.getPath();
            // getClass() works as a null check, so a null path throws here before it reaches
            // native code.
            path.getClass();
            return nativeInst.rarExtract(path, this.entryName);
        }
        if (!ArchiveUtils.isSupportedEntry(this.entryName)) {
            return null;
        }
        return (byte[]) ArchiveUtils.withZipArchive(this.file, new EntryReader(this.entryName, 0));
    }
}
