package support;

import android.os.Trace;

import androidx.emoji2.text.MetadataRepo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

/** Told whether the emoji metadata loaded; with the trace and font-reading helpers of that load. */
public abstract class MetadataRepoLoaderCallback {

    public abstract void onLoaded(MetadataRepo repo);

    public abstract void onFailed(Throwable error);

    public static void beginTraceSection(String name) {
        Trace.beginSection(name);
    }

    /** The "Emji" data of the font's OpenType meta table, as a buffer of its own. */
    public static ByteBuffer readMetadata(MappedByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int tables = buffer.getShort(4) & 0xFFFF;
        for (int i = 0; i < tables; i++) {
            int record = 12 + 16 * i;
            if (buffer.getInt(record) != 0x6D657461) { // "meta"
                continue;
            }
            int meta = buffer.getInt(record + 8);
            int maps = buffer.getInt(meta + 12);
            for (int j = 0; j < maps; j++) {
                int map = meta + 16 + 12 * j;
                if (buffer.getInt(map) == 0x456D6A69) { // "Emji"
                    buffer.position(meta + buffer.getInt(map + 4));
                    buffer.limit(buffer.position() + buffer.getInt(map + 8));
                    return buffer.slice();
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
