/*
 * Checks DrawingIndex against a brute-force scan and checks that BinaryCacheReader refuses damaged
 * containers, each with the message of the check that fails. The container and withCrc helpers
 * build the little-endian layout the reader parses: magic, version, body, then a CRC32 over all
 * earlier bytes. Each refused case changes one part of that layout. A last test checks that equal
 * strokes and circles collapse in a HashSet.
 */
package app.drawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Rules the 2D jobs rest on: DrawingIndex picking and BinaryCacheReader's checks of the drawing container. */
@RunWith(RobolectricTestRunner.class)
public class DrawingRulesTest {
    @Test
    public void indexFindsExactlyTheBoxesThatMeetTheRectangle() {
        // 30 x 30 unit squares on a grid of pitch 2: 900 items, so leaves and two parent levels.
        ArrayList<double[]> boxes = new ArrayList<>();
        for (int i = 0; i < 900; i++) {
            // Box i sits at column i % 30 and row i / 30; each box is 1 unit wide with a 1-unit
            // gap. For example, i = 31 gives (2, 2, 3, 3).
            boxes.add(new double[]{i % 30 * 2, i / 30 * 2, i % 30 * 2 + 1, i / 30 * 2 + 1});
        }
        DrawingIndex index = new DrawingIndex(boxes);
        // The queries are a partial overlap, a point touching box 0's corner, a rectangle holding
        // all 900 boxes, a strip meeting only box 29, and a strip lying in the gap between columns
        // 0 and 1, which meets nothing.
        double[][] queries = {{3.5, 3.5, 6.2, 5}, {1, 1, 1, 1}, {-5, -5, 100, 100}, {58.5, 0, 70, 0.5}, {1.2, 0, 1.8, 60}};
        for (double[] q : queries) {
            ArrayList<Integer> expected = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                double[] b = boxes.get(i);
                // The edges are inclusive, as in Numbers.intersects, so touching boxes count; the
                // index must return the same ids in ascending order.
                if (b[2] >= q[0] && b[0] <= q[2] && b[3] >= q[1] && b[1] <= q[3]) {
                    expected.add(i);
                }
            }
            assertEquals(Arrays.toString(q), expected.toString(), Arrays.toString(index.query(q[0], q[1], q[2], q[3])));
        }
        // An inverted rectangle (minX > maxX) and a NaN edge both match nothing.
        assertEquals(0, index.query(6, 0, 5, 60).length);
        assertEquals(0, index.query(Double.NaN, 0, 5, 60).length);
        assertEquals(0, new DrawingIndex(new ArrayList<>()).query(0, 0, 1, 1).length);
        boxes.add(new double[]{0, 0, Double.POSITIVE_INFINITY, 1});
        try {
            new DrawingIndex(boxes);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid drawing item bounds at 900", e.getMessage());
        }
    }

    @Test
    public void readerRefusesACorruptContainer() throws Exception {
        BinaryCacheReader good = new BinaryCacheReader(container(b -> b.putInt(1).put((byte) 1).putDouble(2.5)));
        assertEquals(1, good.readCount(10, 9));
        assertEquals(true, good.readBoolean());
        assertEquals(2.5, good.readCoordinate(), 0);

        byte[] flipped = container(b -> b.putInt(1));
        // Byte 13 lies inside the body's count int (bytes 12 to 15), so only the CRC check can
        // notice the change.
        flipped[13] ^= 1;
        refused("图纸缓存校验失败", () -> new BinaryCacheReader(flipped));
        // 15 bytes is shorter than magic, version and CRC together (16), so the size check fails
        // first.
        refused("图纸缓存大小无效", () -> new BinaryCacheReader(Arrays.copyOf(container(b -> { }), 15)));
        byte[] version2 = container(b -> { });
        // The version byte is set to 2 and the CRC is recomputed over the first 12 bytes, so only
        // the version check can fail.
        version2[8] = 2;
        refused("图纸缓存版本无效", () -> new BinaryCacheReader(withCrc(Arrays.copyOf(version2, 12))));
        // A count must fit in the bytes that remain (the CRC is not counted) and under its limit.
        refused("图纸缓存数量无效", () -> new BinaryCacheReader(container(b -> b.putInt(2).putDouble(0))).readCount(10, 8));
        // With a per-item size of 8, the previous case fails because count 2 needs 16 bytes and
        // only 8 remain. Here 11 items of 8 bytes fit exactly, but 11 exceeds the limit 10. In the
        // good case, 1 item of 9 bytes uses all 9 remaining bytes.
        refused("图纸缓存数量无效", () -> new BinaryCacheReader(container(b -> b.putInt(11).put(new byte[88]))).readCount(10, 8));
        refused("图纸标记无效", () -> new BinaryCacheReader(container(b -> b.put((byte) 2))).readBoolean());
        refused("图纸坐标无效", () -> new BinaryCacheReader(container(b -> b.putDouble(Double.NaN))).readCoordinate());
        refused("图纸路径无效", () -> new BinaryCacheReader(container(b -> b.putInt(0))).readPoints(1));
    }

    @Test
    public void strokesAndCirclesWithTheSameValuesAreOneKey() throws Exception {
        BinaryCacheReader reader = new BinaryCacheReader(container(b -> {
            for (int i = 0; i < 2; i++) {
                // Both strokes are written with identical values, so they must compare equal and
                // hash alike, and the set keeps one.
                b.putInt(7).putDouble(0.5).putInt(2).putDouble(3).putDouble(1.5);
            }
        }));
        assertEquals(1, new HashSet<>(Arrays.asList(reader.readStroke(), reader.readStroke())).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new CircleSource(10, new double[]{80, 15}),
                new CircleSource(10, new double[]{80, 15}))).size());
    }

    interface Read {
        void run() throws Exception;
    }

    /**
     * Passes only when the action throws IllegalArgumentException or IllegalStateException with
     * exactly this message. An AssertionError from fail is not caught, so an action that does not
     * throw fails the test.
     */
    static void refused(String message, Read read) throws Exception {
        try {
            read.run();
            fail(message);
        } catch (IllegalArgumentException | IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** "XYDRAW01", version 3, the body, CRC32. */
    static byte[] container(Consumer<ByteBuffer> body) {
        // 4096 bytes leaves room for every body these tests write; the array is trimmed to the
        // written position before the CRC is added.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put("XYDRAW01".getBytes(StandardCharsets.US_ASCII)).putInt(3);
        body.accept(b);
        return withCrc(Arrays.copyOf(b.array(), b.position()));
    }

    static byte[] withCrc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        byte[] out = Arrays.copyOf(bytes, bytes.length + 4);
        // The CRC covers every earlier byte and is stored little-endian in the last four bytes.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length, (int) crc.getValue());
        return out;
    }
}
