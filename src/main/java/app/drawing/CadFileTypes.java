/*
 * Holds two dotted extension lists, one that includes zip and rar archives and one with two binary
 * types. It also recognizes part file names that carry a numeric version suffix.
 */
package app.drawing;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class CadFileTypes {

  public static final List extensions = CollectionsKt.listOf(new String[]{".stp", ".step", ".igs",
      ".iges", ".x_t", ".xmt_txt", ".prt", ".xpr", ".sldprt", ".dwg", ".dxf",
      ".zip", ".rar"});

  public static final List binaryExtensions = CollectionsKt.listOf(new String[]{".x_b", ".xmt_bin"});

  /**
   * True for names like "part.prt.3": a purely numeric suffix after a .prt or .xpr name.
   */
  public static boolean isPartFileName(String fileName) {
    String basename = "";
    String extension = StringsKt.substringAfterLast(fileName, '.', "");
    int lastDot = fileName.lastIndexOf('.');
    if (lastDot != -1) {
      basename = fileName.substring(0, lastDot);
    }
    if (extension.length() > 0) {
      for (int i = 0; i < extension.length(); i++) {
        char ch = extension.charAt(i);
        // ':' follows '9', so only ASCII digits pass, and any other character rejects the name.
        if ('0' <= ch && ch < ':') {
          continue;
        } else {
          return false;
        }
      }
      // The match ignores case. "part.PRT.3" gives extension "3" and basename "part.PRT", so it
      // matches, while "part.prt" fails because "prt" is not numeric.
      return StringsKt.endsWith(basename, ".prt", true) ||
          StringsKt.endsWith(basename, ".xpr", true);
    }
    return false;
  }
}
