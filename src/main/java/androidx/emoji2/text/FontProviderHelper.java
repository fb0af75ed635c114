package androidx.emoji2.text;

/** Helper that FontRequestMetadataLoader fetches fonts through. */
public final class FontProviderHelper {
}
