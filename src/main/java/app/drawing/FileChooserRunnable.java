package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 候选文件列表对话框：每项显示文件名，以及所在目录和附加信息，供用户点选。 */
public final class FileChooserRunnable implements Runnable {
    public final int requestId;
    public final MainActivity activity;
    public final File targetFile;
    public final List paths;
    public final String title;
    public final boolean multiSelect;
    public final String ownerName;

    public FileChooserRunnable(
        int requestId,
        MainActivity activity,
        File targetFile,
        List paths,
        String title,
        boolean multiSelect,
        String ownerName
    ) {
        this.requestId = requestId;
        this.activity = activity;
        this.targetFile = targetFile;
        this.paths = paths;
        this.title = title;
        this.multiSelect = multiSelect;
        this.ownerName = ownerName;
    }

    @Override
    public final void run() {
        MainActivity a = this.activity;
        // The dialog is shown only for the latest session serial, an active current model and a
        // live activity. Otherwise the target file is deleted below.
        if (this.requestId == a.sessionSerial && a.sequencer.isActive(a.currentModel) && !a.isDestroyed() && !a.isFinishing()) {
            a1.g dialog = new a1.g();
            List paths = this.paths;
            ArrayList items = new ArrayList(r0.e_2.z(paths));
            for (q0.a_2 entry : (List<q0.a_2>) paths) {
                String display = h1.l_2.i0((String) entry.a);
                String fileName = h1.d_2.w0(display, '/', display);
                int slash = h1.d_2.p0(display, '/');
                String folder;
                // With no slash, the folder is empty and is dropped from the details.
                if (slash == -1) {
                    folder = "";
                } else {
                    folder = display.substring(0, slash);
                }

                Iterable details = r0.d_2.y(new String[]{folder, EntryFormat.format(((Number) entry.b).longValue())});
                // Empty details are skipped so no stray " · " appears. For example, with no folder
                // the row is the name, a newline, and the formatted value alone.
                ArrayList nonEmpty = new ArrayList();
                for (Object detail : details) {
                    if (((String) detail).length() > 0) {
                        nonEmpty.add(detail);
                    }
                }

                items.add(fileName + "\n" + r0.c.C(nonEmpty, " \u00b7 ", null, 62));
            }

            String[] labelsArr = (String[]) items.toArray(new String[0]);
            f.g builder = new f.g(a);
            f.c p = (f.c) builder.b;
            p.d = this.title;
            CharSequence[] sequences = (CharSequence[]) labelsArr;
            // Both the click listener and the dismiss listener receive targetFile, and the
            // activity keeps the dialog as loadingDialog.
            ArchiveEntryClickListener listener = new ArchiveEntryClickListener(dialog, a, this.targetFile, paths, this.multiSelect, this.ownerName);
            p.k = sequences;
            p.m = listener;
            p.i = "\u53d6\u6d88";
            f.h_2 dialogRef = builder.a();
            dialogRef.setOnDismissListener(new DialogDismissListener2(dialog, this.targetFile, a, dialogRef));
            a.loadingDialog = dialogRef;
            dialogRef.show();
        } else {
            // A stale or unshowable request still removes its target file.
            this.targetFile.delete();
        }
    }
}
