package app.drawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules under the toolpath jobs: time estimates of a cut and the stock worker's record. */
@RunWith(RobolectricTestRunner.class)
public class ToolpathRulesTest {
    static CutItem cut(double rapidMm, double unknownFeedMm, double knownSeconds, String previewReason) {
        return new CutItem(1, "粗加工", "T1", "正面", 0, "", true, "#FFA726", rapidMm, unknownFeedMm, knownSeconds, previewReason, "G54");
    }

    @Test
    public void timeEstimateTakesRapidMovesAtTheRapidFeedPerMinute() {
        // 300 mm at 600 mm/min is 30 s, plus 12 s of known feed moves.
        assertEquals(42.0, cut(300, 0, 12, "").estimateSeconds(600), 1e-9);
        assertEquals(42.0, cut(300, 1e-7, 12, "").estimateSeconds(600), 1e-9);
        // No estimate when a length has no feed, arcs are only previewed, or the rapid feed is not a speed.
        assertTrue(Double.isNaN(cut(300, 0.5, 12, "").estimateSeconds(600)));
        assertTrue(Double.isNaN(cut(300, 0, 12, "圆弧按直线预览").estimateSeconds(600)));
        for (double feed : new double[]{0, -600, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertTrue(String.valueOf(feed), Double.isNaN(cut(300, 0, 12, "").estimateSeconds(feed)));
        }
    }

    @Test
    public void stockRecordIsLabelIndexDistanceAndDoneFlag() {
        assertEquals(new StockProgress("连续去料 余量0.50mm ", 3, 2.5f, true), Closer.parseRecord("连续去料 余量0.50mm \t3\t2.5\t1"));
        assertEquals(new StockProgress("连续去料", 0, 0f, false), Closer.parseRecord("连续去料\t0\t0\t0"));
        for (String bad : new String[]{"毛坯模拟失败：内存不足", "", "刀路\t3\t2.5\t1", "连续去料\t3\t2.5", "连续去料\t3\t2.5\t1\t0",
                "连续去料\t-1\t2.5\t1", "连续去料\tx\t2.5\t1", "连续去料\t3\t-2.5\t1", "连续去料\t3\tNaN\t1", "连续去料\t3\tInfinity\t1",
                "连续去料\t3\t2.5\t2"}) {
            assertNull(bad, Closer.parseRecord(bad));
        }
        assertEquals(1, new HashSet<>(Arrays.asList(new StockProgress(null, 3, 2.5f, true), new StockProgress(null, 3, 2.5f, true))).size());
    }
}
