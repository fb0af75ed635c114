package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;

import fonts.FontResult;
import support.DrawingBuilder;

/**
 * Loads the emoji font that request names from its font provider. h is the callback told the
 * outcome; d guards it.
 */
public final class s_2 {
    public final Context a;
    public final c c_2;
    public final Object d = new Object();
    public DrawingBuilder h;
    private final FontRequest request;

    public s_2(Context context, FontRequest request, c helper, DrawingBuilder callback) {
        this.a = context.getApplicationContext();
        this.request = request;
        this.c_2 = helper;
        this.h = callback;
    }

    /** Drops the callback once loading has ended. */
    public final void a() {
        synchronized (d) {
            h = null;
        }
    }

    /** Asks the provider for the font and returns its first file. */
    public final FontResult b() throws PackageManager.NameNotFoundException {
        FontsContract.FontFamilyResult result = FontsContract.fetchFonts(a, null, request);
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontResult(fonts[0].getUri(), fonts[0].getResultCode());
    }
}
