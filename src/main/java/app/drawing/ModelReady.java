/*
 * Runs after a model load to apply its results to the activity, and does nothing if the native
 * mesh generation has moved on. It parses toolpath text into cut items, records 2D/3D state and a
 * pending 2D frame load, and swaps the visible views. It then either completes a successful load,
 * which sets the file key and mesh file and, for 3D, schedules a delayed PendingOpenTask, or it
 * shows the error and the hint panel. For successful loads it finally shows a notice dialog about
 * linked files that did not load, or about an extra note.
 */
package app.drawing;

import android.app.AlertDialog;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

import java.io.File;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * 模型加载完成后的界面收尾：网格代次仍一致时切换 2D/3D 视图、更新状态，
 * 并在有关联文件未加载或附加说明时弹出提示。
 */
public final class ModelReady implements Function0 {
    public final long generation;
    public final MainActivity activity;
    public final String toolpathText;
    public final boolean hasModel;
    public final boolean is2D;
    public final SceneData scene;
    public final String label;
    public final String fileKey;
    public final File pendingFile;
    public final String message;
    public final String errorMessage;
    public final String[] linkedFiles;
    public final String missingNote;
    public final SessionKey sessionKey;
    public final String fileName;

    public ModelReady(
        long generation,
        MainActivity activity,
        String toolpathText,
        boolean hasModel,
        boolean is2D,
        SceneData scene,
        String label,
        String fileKey,
        File pendingFile,
        String message,
        String errorMessage,
        String[] linkedFiles,
        String missingNote,
        SessionKey sessionKey,
        String fileName) {
        this.generation = generation;
        this.activity = activity;
        this.toolpathText = toolpathText;
        this.hasModel = hasModel;
        this.is2D = is2D;
        this.scene = scene;
        this.label = label;
        this.fileKey = fileKey;
        this.pendingFile = pendingFile;
        this.message = message;
        this.errorMessage = errorMessage;
        this.linkedFiles = linkedFiles;
        this.missingNote = missingNote;
        this.sessionKey = sessionKey;
        this.fileName = fileName;
    }

    @Override
    public final Object invoke() {
        MainActivity a = this.activity;
        // Drops results from an older load that finished after a newer one started.
        if (Native.INSTANCE.meshGeneration() != this.generation) {
            return Unit.INSTANCE;
        }
        // Each toolpath line is filtered and then mapped by two ArchiveAndToolpathParser
        // instances. The resulting list replaces cutItems, and the selection is reset to none.
        a.cutItems = SequencesKt.toList(SequencesKt.map(SequencesKt.filter(StringsKt.lineSequence(this.toolpathText), new a0.ArchiveAndToolpathParser(20)), new a0.ArchiveAndToolpathParser(21)));
        a.selectedToolpath = -1;
        // The activity's hasModel is true only for a loaded 3D model, and a 2D drawing keeps it
        // false.
        a.hasModel = this.hasModel && !this.is2D;
        a.is2D = this.is2D;
        SceneData scene = this.scene;
        long gen = this.generation;
        SessionKey key = this.sessionKey;
        // A null scene clears pendingFrame2D. Otherwise the frame load records whether a pending
        // file exists.
        a.pendingFrame2D = scene == null
            ? null
            : new DrawingFrameLoad(key, scene, gen, this.fileName, this.fileKey, this.pendingFile != null);
        if (this.is2D) {
            a.showStatus(R.string.drawing_rendering_frame);
        }
        a.view2d.setDrawing(scene);
        // Exactly one of the 2D and 3D views is shown, and the label overlay follows the 3D view.
        a.view2d.setVisibility(this.is2D ? View.VISIBLE : View.GONE);
        a.view3d.setVisibility(this.is2D ? View.GONE : View.VISIBLE);
        a.labelOverlay.setVisibility(this.is2D ? View.GONE : View.VISIBLE);
        a.refreshControls();
        // For 3D the loading UI is cleared here. For 2D it is left as is, with the rendering-frame
        // status set above.
        if (!this.is2D) {
            a.loadingText = null;
            a.resetModelView();
            a.loadingBar.setIndeterminate(false);
            a.loadingPanel.setVisibility(View.GONE);
        }
        if (this.hasModel) {
            // label must be non-null when a model loaded. A null throws here, after the views
            // are already switched.
            Objects.requireNonNull(this.label);
            a.currentFileKey = this.fileKey;
            a.currentMeshFile = this.pendingFile;
            a.brandLine.setVisibility(View.VISIBLE);
            if (this.is2D) {
                a.onDrawingReady();
            }
            if (!this.is2D) {
                // message must be non-null for a loaded 3D model, and it is shown only when
                // non-empty.
                if (this.message.length() > 0) {
                    a.showMessage(this.message);
                }
                // PendingOpenTask runs after 600 ms and receives the same session key and
                // generation captured here.
                a.handler.postDelayed(
                    new PendingOpenTask(this.pendingFile, a, this.sessionKey, this.fileKey, this.generation), 600L
                );
            }
        } else {
            // On failure errorMessage is shown and the brand line is hidden, while currentFileKey
            // and currentMeshFile keep their earlier values.
            a.showMessage(this.errorMessage);
            a.hintPanel.setVisibility(View.VISIBLE);
            a.brandLine.setVisibility(View.GONE);
        }
        a.view3d.requestRender();

        if (this.hasModel) {
            String[] files = this.linkedFiles;
            String note = this.missingNote;
            // The notice appears only when some linked file did not load or when the note is not
            // blank. Otherwise no dialog is built.
            if (files.length != 0 || !StringsKt.isBlank(note)) {
                StringBuilder sb = new StringBuilder();
                // With no linked files the text starts with a general line. Otherwise it lists one
                // file per line between explanatory text. A non-blank note is appended after a
                // blank line.
                if (files.length == 0) {
                    sb.append("已显示当前文件内可读取的实体。");
                } else {
                    sb.append("以下关联文件未加载，装配尚不完整：\n\n");
                    sb.append(ArraysKt.joinToString(files, "\n", "", "", -1, "...", null));
                    sb.append("\n\n已显示当前文件内可读取的实体，以上关联文件对应的零件未显示。");
                }
                if (!StringsKt.isBlank(note)) {
                    sb.append("\n\n");
                    sb.append(note);
                }
                String text = sb.toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                // The title depends only on whether any files were listed.
                String title = files.length == 0 ? "显示提示" : "关联文件未加载";
                builder.setTitle(title);
                builder.setMessage(text);
                builder.setPositiveButton("知道了", null);
                AlertDialog dialog = builder.create();
                // The dismiss listener receives the activity, 0 and the dialog, and the dialog is
                // stored in noticeDialog after it is shown.
                dialog.setOnDismissListener(new DismissListener(a, 0, dialog));
                dialog.show();
                a.noticeDialog = dialog;
            }
        }
        return Unit.INSTANCE;
    }
}
