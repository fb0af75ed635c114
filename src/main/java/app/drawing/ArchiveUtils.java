package app.drawing;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class ArchiveUtils {

  /**
   * Lower-case extensions without the dot. isSupportedEntry lower-cases with Locale.ROOT before
   * looking one up here.
   */
  public static final Set cadExtensions = TypefaceCompatUtil.setOf(new String[]{"stp", "step",
      "igs", "iges", "x_t", "xmt_txt", "prt", "xpr", "sldprt", "dwg", "dxf"});

  /**
   * Malformed or unmappable bytes yield null instead of replacement characters, so a caller can
   * fall back to another charset.
   */
  public static String decodeStrict(byte[] bytes, Charset charset) {
    try {
      CharBuffer decoded = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
      String result = decoded.toString();
      return result;
    } catch (CharacterCodingException exception) {
      return null;
    }
  }

  /**
   * Name resolution order: when n is 3, getName() is used as is. Otherwise the raw bytes in j are
   * decoded. With bit 0x800 of e set only UTF-8 is accepted. Without it, UTF-8 is tried, then
   * GB18030, then CP437.
   */
  public static String entryName(j1.t0_2 entry) {
    String displayName = "";
    if (entry.n == 3) {
      String name = entry.getName();
      name.getClass();
      return name;
    }
    byte[] rawNameBytes = entry.j;
    byte[] bytes = null;
    byte[] body = null;
    if (rawNameBytes != null) {
      int length = rawNameBytes.length;
      // Decodes a copy, so the bytes held by the entry are not touched.
      body = java.util.Arrays.copyOf(rawNameBytes, length);
      body.getClass();
    }
    bytes = body;
    if (bytes == null) {
      String name = entry.getName();
      name.getClass();
      return name;
    }
    String utf8Name = decodeStrict(bytes, h1.a_2.a);
    if ((entry.e & 0x800) != 0) {
      if (utf8Name == null) {
        a0.i_2.f("压缩包的 UTF-8 文件名损坏");
        displayName = null;
      } else {
        displayName = utf8Name;
      }
    } else if (utf8Name == null) {
      Charset gb = Charset.forName("GB18030");
      gb.getClass();
      String gb18030Name = decodeStrict(bytes, gb);
      if (gb18030Name == null) {
        Charset cp437 = Charset.forName("CP437");
        cp437.getClass();
        // new String never throws on undecodable bytes, so this is the last fallback and always
        // yields a name.
        String cp437Name = new String(bytes, cp437);
        return cp437Name;
      }
      displayName = gb18030Name;
    } else {
      displayName = utf8Name;
    }
    return displayName;
  }

  /**
   * Opens the file as a zip archive, passes it to the callback and closes it afterwards.
   */
  public static Object withZipArchive(File file, z0.l_2 callback) {
    try {
      byte[] signature = j1.w0_2.t;
      j1.s0 options = new j1.s0();
      options.f = true;
      options.g = 1L;
      Charset defaultCharset = j1.s0.h;
      Charset currentCharset = options.c;
      int bufferSize = q1.a_2.a;
      options.b = defaultCharset != null ? defaultCharset : currentCharset;
      options.c = defaultCharset;
      options.a = new r1.a_2(0, file);
      Charset cp437 = Charset.forName("CP437");
      Charset keptCharset = options.c;
      options.b = cp437 == null ? keptCharset : cp437;
      options.f = true;
      r1.a_2 origin = options.a;
      j1.w0_2 zipFile = null;
      if (origin != null) {
        OpenOption[] openOptions = options.d;
        if (openOptions.length == 0) {
          openOptions = new OpenOption[]{StandardOpenOption.READ};
        }
        if (origin != null) {
          Path path = origin.z();
          long maxDisks = options.g;
          FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.READ);
          SeekableByteChannel channel = fileChannel;
          try {
            long diskCount;
            // The two header layouts differ. One skips 16 bytes and reads an unsigned 32-bit
            // count, and the other skips 4 bytes and reads a 16-bit disk number plus one.
            // Examples: 0xFFFFFFFF reads as 4294967295 rather than -1, and a 16-bit 0 means 1
            // disk.
            if (j1.w0_2.b(channel)) {
              fileChannel.position(fileChannel.position() + 16L);
              ByteBuffer countBuffer32 = ByteBuffer.allocate(4);
              countBuffer32.order(ByteOrder.LITTLE_ENDIAN);
              p1.b_2.c(channel, countBuffer32);
              ((Buffer) countBuffer32).flip();
              diskCount = countBuffer32.getInt() & 0xffffffffL;
            } else {
              fileChannel.position(fileChannel.position() + 4L);
              ByteBuffer countBuffer16 = ByteBuffer.allocate(2);
              countBuffer16.order(ByteOrder.LITTLE_ENDIAN);
              p1.b_2.c(channel, countBuffer16);
              ((Buffer) countBuffer16).flip();
              diskCount = (countBuffer16.getShort() & 0xffff) + 1;
            }
            // The limit is min(g, Integer.MAX_VALUE). With g set to 1 above, any archive reporting
            // more than one disk is rejected here.
            if (diskCount > Math.min(maxDisks, 2147483647L)) {
              throw new IOException("Too many disks for zip archive, max="
                  + Math.min(maxDisks, 2147483647L) + " actual=" + diskCount);
            }
            // a split archive is read through one channel over all of its parts
            if (diskCount > 1L) {
              fileChannel.close();
              Path parent = path.getParent();
              String baseName = q1.b_2.a(Objects.toString(path.getFileName(), null));
              channel = j1.a1_2.a(IntStream.range(0, (int) diskCount)
                  .mapToObj(new j1.n0_2(diskCount, path, parent, baseName))
                  .collect(Collectors.toList()), openOptions);
            }
          } catch (Throwable throwable) {
            // If reading the header fails, the channel is closed before rethrowing so the file
            // handle does not stay open. Close errors are swallowed so the original throwable
            // propagates.
            ThreadLocal threadLocal = q1.c.a;
            if (channel != null) {
              try {
                channel.close();
              } catch (Exception closeException) {
              }
            }
            throw throwable;
          }
          String archivePath = path.toString();
          zipFile = new j1.w0_2(channel, archivePath, options.b, options.f);
        } else {
          a0.i_2.c("origin == null");
        }
      } else {
        a0.i_2.c("origin == null");
      }
      Object result;
      // If the callback throws, the archive is closed through closeFinally together with that
      // throwable, which is then rethrown. On success it is closed before returning the result.
      try {
        result = callback.d(zipFile);
      } catch (Throwable throwable) {
        try {
          throw throwable;
        } finally {
          TypefaceCompatUtil.closeFinally(zipFile, throwable);
        }
      }
      zipFile.close();
      return result;
    } catch (Throwable undeclared) {
      // Checked exceptions leave unchanged, with no wrapping and no throws clause.
      throw rethrow(undeclared);
    }
  }

  /**
   * The cast to T is unchecked, so any Throwable, checked or not, is thrown as is.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Negative sizes mean unknown. Units are binary (1024) with one decimal place, and Locale.ROOT
   * keeps '.' as the separator. Example: 1536 gives "1.5 KB".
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

  /**
   * Rejects an entry whose last character matches '/', any entry with a __MACOSX path part at any
   * depth (case-insensitive), and a base name matching "._". It accepts a name by extension or by
   * isPartFileName.
   */
  public static boolean isSupportedEntry(String entryName) {
    entryName.getClass();
    String entryPath = h1.l_2.i0(entryName);
    if (entryPath.length() > 0) {
      if (a0.o_2.s(
          entryPath.charAt(entryPath.length() - 1),
          '/', false)) {
        return false;
      }
    }
    List pathParts = h1.d_2.u0(entryPath, new char[]{'/'});
    if (!pathParts.isEmpty()) {
      Iterator iterator = pathParts.iterator();
      while (iterator.hasNext()) {
        String part = (String) iterator.next();
        if (part != null && part.equalsIgnoreCase("__MACOSX")) {
          return false;
        }
      }
    }
    String baseName = (String) r0.c.D(pathParts);
    if (h1.l_2.j0(baseName, "._")) {
      return false;
    }
    String ext = h1.d_2.w0(baseName, '.', "");
    Locale rootLocale = Locale.ROOT;
    rootLocale.getClass();
    // Locale.ROOT keeps lower-casing independent of the device locale, so extensions match in
    // every locale.
    String rootExt = ext.toLowerCase(rootLocale);
    rootExt.getClass();
    if (cadExtensions.contains(rootExt)) {
      return true;
    }
    if (CadFileTypes.isPartFileName(baseName)) {
      return true;
    }
    return false;
  }
}
