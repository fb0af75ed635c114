package a0;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.drawing.ArchiveUtils;
import app.drawing.CutItem;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Archive and toolpath lambdas. Kind 11 lists the openable entries of a zip archive as
 * (decoded path, size or -1) pairs. Kind 20 keeps a toolpath line with its 13 tab-separated
 * fields, and kind 21 turns such a line into a CutItem: depth, name, tool, setup, showIndex,
 * error, operation ("1" or "0"), colour, rapidMm, unknownFeedMm, knownSeconds, previewReason,
 * configuration.
 */
public final class ArchiveAndToolpathParser implements Function1 {
    public final int kind;

    public ArchiveAndToolpathParser(int kind) {
        this.kind = kind;
    }

    /** Rejects an archive entry name that cannot be decoded. */
    public static void reject(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 11: {
                ZipFile zipFile = (ZipFile) obj;
                ArrayList candidates = new ArrayList();
                Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String name = ArchiveUtils.entryName(entry);
                    if (ArchiveUtils.isSupportedEntry(name)) {
                        candidates.add(new Pair(name, Long.valueOf(entry.getSize())));
                    }
                }
                return candidates;
            }
            case 20:
                return Boolean.valueOf(StringsKt.split((String) obj, new char[]{'\t'}, false, 0).size() == 13);
            default: {
                List<String> f = StringsKt.split((String) obj, new char[]{'\t'}, false, 0);
                return new CutItem(Integer.parseInt(f.get(0)), f.get(1), f.get(2), f.get(3), Integer.parseInt(f.get(4)), f.get(5),
                        f.get(6).equals("1"), f.get(7), Double.parseDouble(f.get(8)), Double.parseDouble(f.get(9)),
                        Double.parseDouble(f.get(10)), f.get(11), f.get(12));
            }
        }
    }
}
