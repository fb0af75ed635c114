/*
 * Builds and shows a list dialog of archive entries while the request is still current and the
 * activity is alive, and otherwise deletes targetFile. Each path-and-size pair becomes a two-line
 * label. The click listener and the dismiss listener share one entryPicked BooleanRef.
 */
package app.drawing;

import android.app.AlertDialog;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** 候选文件列表对话框：每项显示文件名，以及所在目录和附加信息，供用户点选。 */
public final class FileChooserRunnable implements Runnable {
    public final int requestId;
    public final MainActivity activity;
    public final File targetFile;
    public final List paths;
    public final String title;
    public final boolean isRar;
    public final String ownerName;

    public FileChooserRunnable(
        int requestId,
        MainActivity activity,
        File targetFile,
        List paths,
        String title,
        boolean isRar,
        String ownerName
    ) {
        this.requestId = requestId;
        this.activity = activity;
        this.targetFile = targetFile;
        this.paths = paths;
        this.title = title;
        this.isRar = isRar;
        this.ownerName = ownerName;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // All checks must pass: a matching sessionSerial, the sequencer still active for
        // currentModel, and an activity that is neither destroyed nor finishing.
        if (this.requestId == activity.sessionSerial && activity.sequencer.isActive(activity.currentModel) && !activity.isDestroyed() && !activity.isFinishing()) {
            Ref.BooleanRef entryPicked = new Ref.BooleanRef();
            List paths = this.paths;
            ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(paths, 10));
            for (Pair entry : (List<Pair>) paths) {
                // Backslashes become slashes first, so both separator styles split the same way.
                // For example, a\b\c.dwg gives file name c.dwg and folder a/b.
                String display = StringsKt.replace((String) entry.getFirst(), '\\', '/', false);
                String fileName = StringsKt.substringAfterLast(display, '/', display);
                int slash = display.lastIndexOf('/');
                String folder;
                // A path without a slash gets an empty folder, which the non-empty filter below
                // then leaves out.
                if (slash == -1) {
                    folder = "";
                } else {
                    folder = display.substring(0, slash);
                }

                // The second value of each pair is read as a Number and formatted as a size.
                Iterable details = CollectionsKt.listOf(new String[]{folder, ArchiveUtils.formatSize(((Number) entry.getSecond()).longValue())});
                ArrayList nonEmpty = new ArrayList();
                for (Object detail : details) {
                    if (((String) detail).length() > 0) {
                        nonEmpty.add(detail);
                    }
                }

                // The label is the file name, a newline, then the non-empty details joined by a
                // middle dot, for example the folder followed by the size.
                items.add(fileName + "\n" + CollectionsKt.joinToString(nonEmpty, " \u00b7 ", "", "", -1, "...", null));
            }

            String[] labelsArr = (String[]) items.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(this.title);
            CharSequence[] sequences = labelsArr;
            // Both the click listener and the dismiss listener receive targetFile, and the
            // activity keeps the dialog as entryDialog.
            ArchiveEntryClickListener listener = new ArchiveEntryClickListener(entryPicked, activity, this.targetFile, paths, this.isRar, this.ownerName);
            builder.setItems(sequences, listener);
            builder.setNegativeButton("\u53d6\u6d88", null);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener2(entryPicked, this.targetFile, activity, dialog));
            activity.entryDialog = dialog;
            dialog.show();
        } else {
            // When the request is stale, no dialog is built and the target file is removed.
            this.targetFile.delete();
        }
    }
}
