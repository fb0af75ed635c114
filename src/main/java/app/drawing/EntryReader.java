package app.drawing;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;

import kotlin.jvm.functions.Function1;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Reads one entry of an open zip archive: the bytes of the first file entry whose decoded name
 * (ArchiveUtils.entryName) equals entryName, or null when there is none. Kind 0 is the only kind.
 */
public final class EntryReader implements Function1 {
    public final String entryName;
    public final int kind;

    public EntryReader(String entryName, int kind) {
        this.entryName = entryName;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        ZipFile zipFile = (ZipFile) obj;
        Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            if (!entry.isDirectory() && ArchiveUtils.entryName(entry).equals(this.entryName)) {
                try (InputStream inputStream = zipFile.getInputStream(entry)) {
                    return Closer.readStreamBytes(inputStream);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }
}
