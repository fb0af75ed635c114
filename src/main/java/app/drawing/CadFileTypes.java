package app.drawing;

import java.util.List;

/**
 * Both lists include the leading dot. extensions also covers the zip and rar archive types.
 */
public abstract class CadFileTypes {

  public static final List extensions = r0.d_2.y(new String[]{".stp", ".step", ".igs",
      ".iges", ".x_t", ".xmt_txt", ".prt", ".xpr", ".sldprt", ".dwg", ".dxf",
      ".zip", ".rar"});

  public static final List binaryExtensions = r0.d_2.y(new String[]{".x_b", ".xmt_bin"});

  /**
   * True for names like "part.prt.3": a purely numeric suffix after a .prt or .xpr name.
   */
  public static boolean isPartFileName(String fileName) {
    String basename = "";
    String extension = h1.d_2.w0(fileName, '.', "");
    int m = h1.d_2.p0(fileName, '.');
    if (m != -1) {
      basename = fileName.substring(0, m);
    }
    if (extension.length() > 0) {
      // Every character of the suffix must be '0' to '9', since ':' follows '9' in ASCII. Example:
      // "a.prt.12" passes and "a.prt.1a" fails.
      for (int i = 0; i < extension.length(); i++) {
        char leftBound = extension.charAt(i);
        char rightBound = ':';
        if ('0' <= leftBound && leftBound < rightBound) {
          continue;
        } else {
          return false;
        }
      }
      return h1.l_2.h0(basename, ".prt", true) ||
          h1.l_2.h0(basename, ".xpr", true);
    }
    // A name without a dot, or ending in a dot, has an empty suffix and is rejected.
    return false;
  }
}
