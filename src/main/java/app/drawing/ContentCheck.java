package app.drawing;

import java.io.File;
import java.util.Arrays;

import kotlin.io.FilesKt;

/**
 * Tells whether a saved copy still holds exactly the given bytes.
 */
public final class ContentCheck {
    private ContentCheck() {
    }

    /** True only when file is a readable file whose whole content equals bytes. */
    public static boolean matches(File file, byte[] bytes) {
        if (!file.isFile() || file.length() != bytes.length) {
            return false;
        }
        try {
            return Arrays.equals(FilesKt.readBytes(file), bytes);
        } catch (Exception e) {
            return false;
        }
    }
}
