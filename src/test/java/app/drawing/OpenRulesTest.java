/*
 * Exercises the rules that opening files rests on: which archive entry names count as CAD files,
 * how raw zip entry names are decoded, whether leading bytes look like DXF, and when LoadSequencer
 * still treats a load as current. The archive is written with ISO-8859-1 names, so each entry
 * keeps its exact raw bytes. This lets the test choose which charset must decode each name.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that opening files rests on: archive entries, their names, DXF sniffing, stale loads. */
@RunWith(RobolectricTestRunner.class)
public class OpenRulesTest {
    @Test
    public void archiveEntriesAreCadFilesOnly() {
        // Matching ignores case, accepts both slash kinds and accepts a numbered suffix after the
        // extension.
        for (String name : new String[]{"a/b.STEP", "w\\x\\part.X_T", "asm.prt.12"}) {
            assertTrue(name, ArchiveUtils.isSupportedEntry(name));
        }
        // Directory entries, macOS resource entries (__macosx folders and names starting with ._)
        // and the x_b extension are refused.
        for (String name : new String[]{"dir/", "a/__macosx/b.dxf", "a/._b.stp", "b.x_b"}) {
            assertFalse(name, ArchiveUtils.isSupportedEntry(name));
        }
        assertEquals("大小未知", ArchiveUtils.formatSize(-1));
        // 1536 bytes is 1.5 KB, and a negative size gives the unknown-size text.
        assertEquals("1.5 KB", ArchiveUtils.formatSize(1536));
    }

    @Test
    public void entryNamesAreUtf8ThenGb18030ThenCp437() throws Exception {
        File file = File.createTempFile("names", ".zip");
        String gb = new String("图纸/平面.dxf".getBytes("GB18030"), StandardCharsets.ISO_8859_1);
        String utf8 = new String("零件.stp".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        // A lone 0x80 byte is valid in neither UTF-8 nor GB18030, so decoding falls back to CP437,
        // where 0x80 becomes Ç.
        String neither = new String(new byte[]{(byte) 0x80, 'a', '.', 's', 't', 'p'}, StandardCharsets.ISO_8859_1);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
            for (String name : new String[]{gb, utf8, neither, "skip.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        List<String> names = new ArrayList<>();
        // skip.txt is dropped as unsupported, so three names remain, in entry order.
        for (Object pair : (List<?>) ArchiveUtils.listZipMeshCandidates(file, new a0.ArchiveAndToolpathParser(11))) {
            names.add((String) ((Pair<?, ?>) pair).getFirst());
        }
        assertEquals(Arrays.asList("图纸/平面.dxf", "零件.stp", "Ça.stp"), names);
        // The entry is found by its decoded name, and its content comes back as the raw GB18030
        // bytes that were written.
        byte[] read = (byte[]) ArchiveUtils.withZipArchive(file, new EntryReader("图纸/平面.dxf", 0));
        assertArrayEquals(gb.getBytes(StandardCharsets.ISO_8859_1), read);
        file.delete();
    }

    @Test
    public void dxfIsSniffedFromTheFirstGroupAfterComments() {
        // Group-code 999 comment pairs are skipped, and spaces around codes and CRLF endings are
        // tolerated. The first real group must be 0 followed by SECTION, in any case.
        assertTrue(MainActivity.isDxfBytes(bytes("999\nmade by hand\n  0\r\nSECTION\r\n2\r\nHEADER\r\n")));
        assertTrue(MainActivity.isDxfBytes(bytes("0\nsection\n")));
        assertFalse(MainActivity.isDxfBytes(bytes("0\nLINE\n")));
        // Comments alone leave no first group, so the bytes are not DXF.
        assertFalse(MainActivity.isDxfBytes(bytes("999\nonly a comment\n")));
    }

    @Test
    public void onlyTheLatestLoadOfALiveOwnerIsCurrent() {
        LoadSequencer sequencer = new LoadSequencer(Executors.newSingleThreadExecutor());
        ProjectModel owner = new ProjectModel();
        // The owner starts at counter 0 with the flag false; setting the flag true later makes the
        // owner inactive.
        sequencer.current.set(new RequestState(owner, 0, false));
        SessionKey first = sequencer.acquire(owner);
        SessionKey second = sequencer.acquire(owner);
        // Each acquire for the same owner supersedes the key before it.
        assertFalse(sequencer.isCurrent(first));
        assertTrue(sequencer.isCurrent(second));
        // A key for a different owner is not current, and it does not displace this owner's latest
        // key.
        assertFalse(sequencer.isCurrent(sequencer.acquire(new ProjectModel())));
        assertTrue(sequencer.isCurrent(second));
        // Same counter with the flag true: the owner is no longer active, so even a freshly
        // acquired key is not current.
        sequencer.current.set(new RequestState(owner, sequencer.counter.get(), true));
        assertFalse(sequencer.isCurrent(sequencer.acquire(owner)));
        assertFalse(sequencer.isActive(owner));
        sequencer.executor.shutdown();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
