/*
 * Builds cache keys and file names for models. joinKey joins the path parts with no separator,
 * formats each with KeyPartFormatter mode 15, and prefixes the kind and a colon. modelFileName
 * hashes the UTF-8 key with SHA-256, formats the digest bytes with KeyPartFormatter mode 14, and
 * appends a lower-cased extension taken from the source name when it passes extPattern.
 */
package app.drawing;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import formatting.KeyPartFormatter;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 模型缓存键与文件名的生成。
 */
public abstract class ModelFileNames {
    /**
     * Extensions of 1 to 16 letters, digits or underscores are kept. Anything else, including an
     * empty extension, is dropped from the file name.
     */
    public static final Pattern extPattern = Pattern.compile("[A-Za-z0-9_]{1,16}");

    public static String joinKey(String kind, String... path) {
        String joined = ArraysKt.joinToString(path, "", "", "", -1, "...", new KeyPartFormatter(15));
        return kind + ":" + joined;
    }

    public static String modelFileName(String cacheKey, String name) {
        byte[] keyBytes = cacheKey.getBytes(Charsets.UTF_8);
        keyBytes.getClass();
        String hash = sha256Hex(keyBytes);
        // Path parts are stripped at both '/' and '\\', and then the text after the last '.' is
        // taken. For example, "dir\\part.STEP" gives "model-<hash>.step", while "a.b/readme" has
        // no dot after the slash, so it gets no extension.
        String afterSlash = StringsKt.substringAfterLast(name, '/', name);
        String afterBackslash = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        String rawExt = StringsKt.substringAfterLast(afterBackslash, '.', "");
        String extension = "";
        if (extPattern.matcher(rawExt).matches()) {
            // Locale.ROOT keeps lower-casing independent of the device locale, such as the Turkish
            // dotted I.
            Locale locale = Locale.ROOT;
            locale.getClass();
            String lowerExt = rawExt.toLowerCase(locale);
            lowerExt.getClass();
            extension = ".".concat(lowerExt);
        }
        return "model-" + hash + extension;
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(bytes);
            return ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new KeyPartFormatter(14));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
