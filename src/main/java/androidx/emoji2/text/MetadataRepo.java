package androidx.emoji2.text;

import android.graphics.Typeface;

/** An emoji font and the metadata read from it. */
public final class MetadataRepo {
    public final Typeface typeface;
    public final Object metadata;

    public MetadataRepo(Typeface typeface, Object metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
