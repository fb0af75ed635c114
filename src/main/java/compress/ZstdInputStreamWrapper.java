/*
 * Adapts a zstd-jni ZstdInputStream to the Commons Compress CompressorInputStream type so it can
 * be used where that type is expected. The constructor wraps the buffered source in a
 * BoundedInputStream and decompresses from that. Every stream operation then delegates to the zstd
 * stream, so all counts and reads refer to decompressed bytes.
 */
package compress;

import com.github.luben.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

public final class ZstdInputStreamWrapper extends CompressorInputStream {
    public final ZstdInputStream zstdStream;

    public ZstdInputStreamWrapper(BufferedInputStream bufferedInputStream) throws IOException {
        BoundedInputStream.Builder builder = BoundedInputStream.builder();
        builder.setInputStream(bufferedInputStream);
        this.zstdStream = new ZstdInputStream(builder.get());
    }

    @Override
    public final int available() throws IOException {
        return this.zstdStream.available();
    }

    @Override
    public final void close() throws IOException {
        this.zstdStream.close();
    }

    @Override
    public final synchronized void mark(int readLimit) {
        this.zstdStream.mark(readLimit);
    }

    @Override
    public final boolean markSupported() {
        return this.zstdStream.markSupported();
    }

    @Override
    public final synchronized void reset() throws IOException {
        this.zstdStream.reset();
    }

    @Override
    public final long skip(long count) throws IOException {
        InputStream source = this.zstdStream;
        byte[] buffer = IOUtils.byteArray();
        // Negative counts are rejected up front instead of being treated as zero.
        if (count < 0L) {
            throw new IllegalArgumentException("Skip count must be non-negative, actual: " + count);
        }
        long remaining;
        long read;
        // Skips decompressed bytes by reading them into a scratch buffer and discarding
        // them.
        for (remaining = count; remaining > 0L; remaining -= read) {
            // Each pass asks for at most one buffer's worth; with an 8192-byte buffer and count
            // 10000, the first read asks for 8192 and the second for the remaining 1808.
            read = source.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (read < 0L) {
                break;
            }
        }
        // If the stream ends early, the loop stops and only the bytes actually consumed are
        // reported; asking to skip 10 with 4 left returns 4.
        return count - remaining;
    }

    @Override
    public final String toString() {
        return this.zstdStream.toString();
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        // Routes through the three-argument read, so an empty array also takes the zero-length
        // shortcut.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read() throws IOException {
        return this.zstdStream.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching the zstd stream, as the InputStream
        // contract requires.
        if (length == 0) {
            return 0;
        }
        return this.zstdStream.read(buffer, offset, length);
    }
}
