package fonts;

import android.net.Uri;

/**
 * One font file found for a font request: the file's Uri and the fetch result code, 0 meaning
 * the file can be read.
 */
public final class FontResult {
    public final Uri source;
    public final int resultCode;

    public FontResult(Uri source, int resultCode) {
        this.source = source;
        this.resultCode = resultCode;
    }
}
