/*
 * Handles a tap on an archive entry list. It marks the shared flag as picked and derives a display
 * name and a cache key from the chosen entry. It then opens that entry as a CAD file through
 * MainActivity.openCadFile, passing a FileTask for the archive file and an ArchiveReadTask that
 * reads the entry from the RAR or zip archive.
 */
package app.drawing;

import android.content.DialogInterface;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Opens the archive entry picked at position i of entries. The first value of each pair holds the
 * entry path.
 */
public final class ArchiveEntryClickListener implements DialogInterface.OnClickListener {

  public final Ref.BooleanRef entryPicked;

  public final MainActivity activity;

  public final File file;

  public final List entries;

  public final boolean isRar;

  public final String archiveName;

  public ArchiveEntryClickListener(Ref.BooleanRef entryPicked, MainActivity activity, File file,
      List entries, boolean isRar, String archiveName) {
    this.entryPicked = entryPicked;
    this.activity = activity;
    this.file = file;
    this.entries = entries;
    this.isRar = isRar;
    this.archiveName = archiveName;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    // The flag is set before opening, so a dismiss listener sharing this flag sees a pick and
    // keeps the archive file.
    entryPicked.element = true;
    File file = this.file;
    file.getClass();
    String entryPath = (String) ((Pair) entries.get(i)).getFirst();
    // Strips folders written with either separator. For example, "a/b\c.step" gives "b\c.step" and
    // then "c.step".
    String afterLast = StringsKt.substringAfterLast(entryPath, '/', entryPath);
    String displayName = StringsKt.substringAfterLast(afterLast, '\\', afterLast);
    String[] strArr = {archiveName, entryPath};
    String key =
        ModelFileNames.joinKey("archive-entry", strArr);
    FileTask fileTask = new FileTask(1, file);
    ArchiveReadTask archiveReadTask = new ArchiveReadTask(this.isRar, file, entryPath);
    MainActivity.openCadFile(this.activity, displayName, key, null, null,
        null, fileTask, archiveReadTask, 56);
  }
}
