/*
 * Parses a little-endian binary drawing cache. The constructor checks the whole byte array once:
 * the size must be in range, the trailing CRC32 must match, and the file must start with an 8-byte
 * ASCII magic followed by version 3. The read methods then pull fields in file order from one
 * shared buffer position. They also share running totals for points and string bytes, so one
 * instance must read one file from front to back. An invalid count, flag, coordinate, string or
 * stroke throws and ends the read.
 */
package app.drawing;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * 二进制缓存文件读取器。
 */
public final class BinaryCacheReader {
    public int pointTotal;
    public int sectionCount;
    public int stringByteTotal;
    public final ByteBuffer buffer;

    public BinaryCacheReader(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        int length = bytes.length;
        // Accepted sizes are 16 to 134,217,728 bytes. Sixteen bytes is exactly the 8-byte magic,
        // the 4-byte version and the 4-byte CRC trailer.
        if (16 > length || length >= 134217729) {
            Intrinsics.throwIllegalArgument("图纸缓存大小无效");
            throw null;
        }
        CRC32 crc32Checksum = new CRC32();
        crc32Checksum.update(bytes, 0, bytes.length - 4);
        long calculatedCrcValue = crc32Checksum.getValue();
        // The stored CRC is read as a signed int and masked to an unsigned long. This lets it
        // match CRC32.getValue, which ranges from 0 to 2^32-1; a stored 0xFFFFFFFF would otherwise
        // read as -1.
        long storedCrcValue = buffer.getInt(bytes.length - 4) & 0xFFFFFFFFL;
        if (storedCrcValue != calculatedCrcValue) {
            Intrinsics.throwIllegalArgument("图纸缓存校验失败");
            throw null;
        }
        ((Buffer) buffer).limit(bytes.length - 4);
        byte[] header = new byte[8];
        buffer.get(header);
        Charset charset = Charsets.US_ASCII;
        byte[] expectedHeaderBytes = "XYDRAW01".getBytes(charset);
        expectedHeaderBytes.getClass();
        // After the magic the position is 8, so getInt reads bytes 8 to 11 as the version.
        if (!Arrays.equals(header, expectedHeaderBytes) || buffer.getInt() != 3) {
            Intrinsics.throwIllegalArgument("图纸缓存版本无效");
            throw null;
        }
    }

    public final int readUnsignedByte() {
        return buffer.get() & 255;
    }

    /**
     * Rejects a count that is negative, above maxItems, or that would need more bytes than remain.
     * The product is taken in long so a huge count cannot overflow; for example, 100 items of 16
     * bytes need 1,600 bytes left.
     */
    public final int readCount(int maxItems, int bytesPerItem) {
        ByteBuffer buf = buffer;
        int count = buf.getInt();
        if (count < 0 || count > maxItems || ((long) count * bytesPerItem) > buf.remaining()) {
            Intrinsics.throwIllegalArgument("图纸缓存数量无效");
            return 0;
        }
        return count;
    }

    public final boolean readBoolean() {
        // Any byte other than 0 or 1 fails the read.
        int flag = readUnsignedByte();
        if (flag == 0) {
            return false;
        }
        if (flag == 1) {
            return true;
        }
        Intrinsics.throwIllegalState("图纸标记无效");
        return false;
    }

    public final ArrayList readPaths(int minPointsPerPath) {
        // Each path needs at least minPointsPerPath points, so the path count is capped at
        // 2,000,000 / minPointsPerPath; a minimum of 2 allows at most 1,000,000 paths. The 4 bytes
        // per path is its own point count.
        int count = readCount(2_000_000 / minPointsPerPath, 4);
        if (count <= 0) {
            Intrinsics.throwIllegalArgument("图纸路径为空");
            return null;
        }
        ArrayList paths = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            paths.add(readPoints(minPointsPerPath));
        }
        return paths;
    }

    public final double[] readPoints(int minPoints) {
        // pointTotal adds up points across every call, so one reader takes at most 2,000,000
        // points in total. Each point is two doubles, 16 bytes.
        int count = readCount(2_000_000 - pointTotal, 16);
        // A count below minPoints fails here. The cap from pointTotal was already enforced through
        // maxItems.
        if (count < minPoints) {
            Intrinsics.throwIllegalArgument("图纸路径无效");
            return null;
        }
        pointTotal += count;
        // count is at most 2,000,000, so doubling it cannot overflow.
        int totalDoubles = count * 2;
        double[] arr = new double[totalDoubles];
        for (int i = 0; i < totalDoubles; i++) {
            arr[i] = readCoordinate();
        }
        return arr;
    }

    public final double readCoordinate() {
        double value = buffer.getDouble();
        // NaN 与无穷大都视为无效坐标
        if (Math.abs(value) <= Double.MAX_VALUE) {
            return value;
        }
        Intrinsics.throwIllegalArgument("图纸坐标无效");
        return 0.0;
    }

    public final int readColor() {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        // Packs the bytes so the last one read lands in bits 24 to 31 and the first three in bits
        // 16 to 23, 8 to 15 and 0 to 7. For example, bytes 0x11, 0x22, 0x33, 0xFF give 0xFF112233.
        return (b0 << 16) | (b3 << 24) | (b1 << 8) | b2;
    }

    public final String readString() throws CharacterCodingException {
        // stringByteTotal adds up string bytes across calls, capping all strings together at
        // 16,777,216 bytes.
        int remaining = 16_777_216 - stringByteTotal;
        // One byte per item means readCount also checks that the string fits in the bytes that
        // remain.
        int length = readCount(remaining, 1);
        stringByteTotal += length;
        ByteBuffer byteBuffer = buffer;
        // The slice starts at the current position, so limit(length) confines decoding to this
        // string. Decoding the slice does not move the main buffer, which is why its position is
        // advanced by hand afterwards.
        ByteBuffer slice = byteBuffer.slice();
        ((Buffer) slice).limit(length);
        CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
        CodingErrorAction action = CodingErrorAction.REPORT;
        // REPORT makes malformed or unmappable UTF-8 throw CharacterCodingException instead of
        // inserting replacement characters.
        String result = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(slice).toString();
        result.getClass();
        int newPosition = byteBuffer.position() + length;
        ((Buffer) byteBuffer).position(newPosition);
        return result;
    }

    public final Stroke readStroke() {
        int color = readColor();
        double width = readCoordinate();
        // A negative width fails the requirement, and so does a non-positive dash.
        if (width >= 0.0) {
            // At most 1,024 dash lengths of 8 bytes each are allowed. The array stays empty when
            // the count is 0.
            int dashCount = readCount(1024, 8);
            double[] dashPattern = new double[dashCount];
            for (int i = 0; i < dashCount; i++) {
                double dash = readCoordinate();
                if (dash > 0) {
                    dashPattern[i] = dash;
                } else {
                    Intrinsics.throwIllegalArgument("Failed requirement.");
                    return null;
                }
            }
            return new Stroke(color, width, dashPattern);
        }
        Intrinsics.throwIllegalArgument("Failed requirement.");
        return null;
    }
}
