/*
 * Helpers for reading zip archives of CAD models. entryName recovers a readable name for each
 * entry by strict decoding with charset fallbacks. withZipArchive runs a callback on an opened zip
 * file and closes it whether the callback succeeds or fails. isSupportedEntry narrows entry paths
 * to openable CAD files, and formatSize renders byte counts for display.
 */
package app.drawing;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public abstract class ArchiveUtils {

  /**
   * Lowercase extensions without the dot, matching what isSupportedEntry extracts and lowercases.
   */
  public static final Set cadExtensions = Closer.setOf(new String[]{"stp", "step",
      "igs", "iges", "x_t", "xmt_txt", "prt", "xpr", "sldprt", "dwg", "dxf"});

  /**
   * Uses REPORT for malformed and unmappable input, so a wrong charset yields null rather than
   * replacement characters and the caller can try the next charset.
   */
  public static String decodeStrict(byte[] bytes, Charset charset) {
    try {
      CharBuffer decoded = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
      return decoded.toString();
    } catch (CharacterCodingException exception) {
      return null;
    }
  }

  /**
   * Name resolution order: a name from a unicode extra field is used as is. Otherwise the raw name
   * bytes are decoded. With bit 0x800 of the raw flag set only UTF-8 is accepted. Without it, UTF-8 is tried, then
   * GB18030, then CP437.
   */
  public static String entryName(ZipArchiveEntry entry) {
    String displayName = "";
    if (entry.getNameSource() == ZipArchiveEntry.NameSource.UNICODE_EXTRA_FIELD) {
      String name = entry.getName();
      name.getClass();
      return name;
    }
    byte[] rawNameBytes = entry.getRawName();
    byte[] bytes = null;
    byte[] body = null;
    if (rawNameBytes != null) {
      int length = rawNameBytes.length;
      body = java.util.Arrays.copyOf(rawNameBytes, length);
      body.getClass();
    }
    bytes = body;
    // Without raw bytes, the name the zip reader already decoded is used.
    if (bytes == null) {
      String name = entry.getName();
      name.getClass();
      return name;
    }
    String utf8Name = decodeStrict(bytes, Charsets.UTF_8);
    // General purpose flag bit 11 (0x800) is the ZIP format's marker for UTF-8 names. A failed
    // UTF-8 decode here goes to reject rather than to other charsets.
    if ((entry.getRawFlag() & 0x800) != 0) {
      if (utf8Name == null) {
        a0.ArchiveAndToolpathParser.reject("压缩包的 UTF-8 文件名损坏");
        displayName = null;
      } else {
        displayName = utf8Name;
      }
    } else if (utf8Name == null) {
      // Unflagged names that are not valid UTF-8 fall back to GB18030 and then to CP437. CP437
      // maps every byte value, so the last step always produces a string.
      Charset gb = Charset.forName("GB18030");
      gb.getClass();
      String gb18030Name = decodeStrict(bytes, gb);
      if (gb18030Name == null) {
        Charset cp437 = Charset.forName("CP437");
        cp437.getClass();
        return new String(bytes, cp437);
      }
      displayName = gb18030Name;
    } else {
      displayName = utf8Name;
    }
    return displayName;
  }

  /**
   * Opens the file as a single-disk zip archive, passes it to the callback and closes it
   * afterwards. Names are read as CP437 unless flagged UTF-8 or given in a unicode extra field.
   */
  public static Object withZipArchive(File file, Function1 callback) {
    // If the callback fails, the zip file is handed to Closer.closeAndAddSuppressed with the
    // failure and the original throwable is rethrown. On success, the file is closed before the
    // result is returned.
    try {
      ZipFile zipFile = ZipFile.builder().setFile(file).setCharset("CP437").setUseUnicodeExtraFields(true)
          .setMaxNumberOfDisks(1L).get();
      Object result;
      try {
        result = callback.invoke(zipFile);
      } catch (Throwable throwable) {
        try {
          throw throwable;
        } finally {
          Closer.closeAndAddSuppressed(zipFile, throwable);
        }
      }
      zipFile.close();
      return result;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Lists the entries of the zip archive that lister picks, e.g. a0.ArchiveAndToolpathParser(11): the openable CAD
   * entries as (path, size) pairs.
   */
  public static Object listZipMeshCandidates(File file, Function1 lister) {
    return withZipArchive(file, lister);
  }

  /**
   * Erases the generic type so a checked Throwable can be thrown without declaring it. The
   * RuntimeException return type only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Picks the unit by thresholds of 1024 and prints one decimal in Locale.ROOT, so the separator
   * is always a dot. For example, 1536 gives "1.5 KB", 1023 gives "1023 B", and a negative size
   * gives the unknown-size text.
   */
  public static String formatSize(long size) {
    if (size < 0L) {
      return "大小未知";
    } else if (size < 1024L) {
      return size + " B";
    } else if (size < 1048576L) {
      return String.format(Locale.ROOT,
          "%.1f KB", Arrays.copyOf(new Object[]{Double.valueOf((double) size / 1024.0)},
              1));
    } else if (size < 1073741824L) {
      return String.format(
          Locale.ROOT, "%.1f MB",
          Arrays.copyOf(new Object[]{Double.valueOf((double) size / (double) 1048576)},
              1));
    } else {
      return String.format(Locale.ROOT,
          "%.1f GB", Arrays.copyOf(new Object[]{Double.valueOf((double) size / 1073741824.0)},
              1));
    }
  }

  public static boolean isSupportedEntry(String entryName) {
    entryName.getClass();
    // Backslash separators are treated as slashes, so "a\b.dwg" splits like "a/b.dwg".
    String entryPath = StringsKt.replace(entryName, '\\', '/', false);
    if (entryPath.length() > 0) {
      if (CharsKt.equals(
          entryPath.charAt(entryPath.length() - 1),
          '/', false)) {
        return false;
      }
    }
    List pathParts = StringsKt.split(entryPath, new char[]{'/'}, false, 0);
    if (!pathParts.isEmpty()) {
      Iterator iterator = pathParts.iterator();
      while (iterator.hasNext()) {
        String part = (String) iterator.next();
        if (part != null && part.equalsIgnoreCase("__MACOSX")) {
          return false;
        }
      }
    }
    String baseName = (String) CollectionsKt.last(pathParts);
    // Names starting with "._" are rejected even when their extension matches.
    if (StringsKt.startsWith(baseName, "._", false)) {
      return false;
    }
    String ext = StringsKt.substringAfterLast(baseName, '.', "");
    Locale rootLocale = Locale.ROOT;
    rootLocale.getClass();
    String rootExt = ext.toLowerCase(rootLocale);
    rootExt.getClass();
    if (cadExtensions.contains(rootExt)) {
      return true;
    }
    // Versioned part names such as "asm.prt.12" pass even though "12" is not in cadExtensions.
    if (CadFileTypes.isPartFileName(baseName)) {
      return true;
    }
    return false;
  }
}
