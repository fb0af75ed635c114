package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;

import fonts.FontResult;
import support.MetadataRepoLoaderCallback;

/**
 * Loads the emoji font that request names from its font provider. callback is told the
 * outcome; lock guards it.
 */
public final class FontRequestMetadataLoader {
    public final Context context;
    public final FontProviderHelper fontProviderHelper;
    public final Object lock = new Object();
    public MetadataRepoLoaderCallback callback;
    private final FontRequest request;

    public FontRequestMetadataLoader(Context context, FontRequest request, FontProviderHelper helper, MetadataRepoLoaderCallback callback) {
        this.context = context.getApplicationContext();
        this.request = request;
        this.fontProviderHelper = helper;
        this.callback = callback;
    }

    /** Drops the callback once loading has ended. */
    public final void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }

    /** Asks the provider for the font and returns its first file. */
    public final FontResult retrieveFontInfo() throws PackageManager.NameNotFoundException {
        FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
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
