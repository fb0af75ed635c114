package fonts;

/**
 * A font family declared in a font resource, handed to Closer.createFromFontFamily.
 */
public final class FontFamily {
}
