package app.drawing;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import checks.KeyHolder;
import collections.Strings;
import formatting.AxisFormatter;
import text.Charsets;
import text.StringUtils;

/**
 * 模型缓存键与文件名的生成。
 */
public abstract class ModelFileNames {
    public static final KeyHolder extPattern = new KeyHolder(1);

    public static String joinKey(String kind, String... path) {
        String joined = Strings.joinToString(path, "", new AxisFormatter(15), 30);
        return kind + ":" + joined;
    }

    public static String modelFileName(String cacheKey, String name) {
        byte[] keyBytes = cacheKey.getBytes(Charsets.utf8);
        keyBytes.getClass();
        // The hash is SHA-256 of the key's UTF-8 bytes, so equal keys always give the same file
        // name.
        String hash = sha256Hex(keyBytes);
        String afterSlash = StringUtils.afterLast(name, '/', name);
        String afterBackslash = StringUtils.afterLast(afterSlash, '\\', afterSlash);
        // Only the last path segment counts, split on both '/' and '\'. A name without a dot gets
        // no extension.
        String rawExt = StringUtils.afterLast(afterBackslash, '.', "");
        String extension = "";
        // An extension is kept only when it matches extPattern. Otherwise the name is just
        // "model-" plus the hash.
        if (((Pattern) extPattern.value).matcher(rawExt).matches()) {
            Locale locale = Locale.ROOT;
            locale.getClass();
            // Locale.ROOT keeps the lowercasing the same on every device locale. Example:
            // "Part.STEP" gives ".step".
            String lowerExt = rawExt.toLowerCase(locale);
            lowerExt.getClass();
            extension = ".".concat(lowerExt);
        }
        return androidx.fragment.app.h_2.c("model-", hash, extension);
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(bytes);
            return Strings.toHex(hashBytes, new AxisFormatter(14));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This rethrows checked exceptions such as NoSuchAlgorithmException without wrapping them.
        // The return type lets callers write "throw".
        throw (T) thrown;
    }
}
