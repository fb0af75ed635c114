package app.drawing;

import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

import java.io.File;
import java.util.Objects;

/**
 * 模型加载完成后的界面收尾：网格代次仍一致时切换 2D/3D 视图、更新状态，
 * 并在有关联文件未加载或附加说明时弹出提示。
 */
public final class ModelReady implements z0.a_2 {
    public final long generation;
    public final MainActivity activity;
    public final String filter;
    public final boolean hasModel;
    public final boolean is2D;
    public final SceneData scene;
    public final String cacheName;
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
        String filter,
        boolean hasModel,
        boolean is2D,
        SceneData scene,
        String cacheName,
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
        this.filter = filter;
        this.hasModel = hasModel;
        this.is2D = is2D;
        this.scene = scene;
        this.cacheName = cacheName;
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
    public final Object a() {
        MainActivity a = this.activity;
        // If the native mesh generation has moved on since this load began, a newer load owns the
        // UI, so this returns before touching any view or field.
        if (Native.INSTANCE.meshGeneration() != this.generation) {
            return q0.f_2.c;
        }
        a.allLayers = g1.g.d0(g1.g.c0(new g1.c(new g1.e_2(1, this.filter), true, new a0.i_2(20)), new a0.i_2(21)));
        a.selectedLayerId = -1;
        // The 3D model is shown only when a model loaded and the result is not 2D. Otherwise both
        // flags follow is2D.
        a.showModel = this.hasModel && !this.is2D;
        a.show2D = this.is2D;
        SceneData scene = this.scene;
        long gen = this.generation;
        SessionKey key = this.sessionKey;
        // A pending 2D frame exists only when there is a scene. Its last argument records whether
        // a pending file came with the load.
        a.pendingFrame2D = scene == null
            ? null
            : new DrawingFrameLoad(key, scene, gen, this.fileName, this.fileKey, this.pendingFile != null);
        if (this.is2D) {
            a.showStatus(R.string.drawing_rendering_frame);
        }
        a.view2d.setScene(scene);
        a.view2d.setVisibility(this.is2D ? View.VISIBLE : View.GONE);
        a.view3d.setVisibility(this.is2D ? View.GONE : View.VISIBLE);
        a.labels.setVisibility(this.is2D ? View.GONE : View.VISIBLE);
        a.refreshControls();
        // Only the 3D path ends the progress bar and loading overlay here. In 2D mode they stay up
        // and the rendering status from above is shown.
        if (!this.is2D) {
            a.vsBody = null;
            a.resetModelView();
            a.bar.setIndeterminate(false);
            a.loading.setVisibility(View.GONE);
        }
        if (this.hasModel) {
            // cacheName must be non-null when a model loaded. A null throws here, after the views
            // are already switched.
            Objects.requireNonNull(this.cacheName);
            a.currentFileKey = this.fileKey;
            a.pendingXt = this.pendingFile;
            a.brandLine.setVisibility(View.VISIBLE);
            if (this.is2D) {
                a.onDrawingReady();
            }
            if (!this.is2D) {
                // message must be non-null on the 3D path. An empty message shows nothing.
                if (this.message.length() > 0) {
                    a.showMessage(this.message);
                }
                // The open task runs 600 ms later on the handler and carries this load's
                // generation and session key.
                a.handler.postDelayed(
                    new PendingOpenTask(this.pendingFile, a, this.sessionKey, this.fileKey, this.generation), 600L
                );
            }
        } else {
            a.showMessage(this.errorMessage);
            a.hint.setVisibility(View.VISIBLE);
            a.brandLine.setVisibility(View.GONE);
        }
        a.view3d.refresh();

        if (this.hasModel) {
            String[] files = this.linkedFiles;
            String note = this.missingNote;
            // The notice appears only when some linked file did not load or when o0 rejects the
            // note. Otherwise no dialog is built.
            if (files.length != 0 || !h1.d_2.o0(note)) {
                StringBuilder sb = new StringBuilder();
                // The title and first paragraph depend on whether any linked files are listed. The
                // note, if present, is always appended after a blank line.
                if (files.length == 0) {
                    sb.append("已显示当前文件内可读取的实体。");
                } else {
                    sb.append("以下关联文件未加载，装配尚不完整：\n\n");
                    sb.append(r0.b_2.C(files, "\n", null, 62));
                    sb.append("\n\n已显示当前文件内可读取的实体，以上关联文件对应的零件未显示。");
                }
                if (!h1.d_2.o0(note)) {
                    sb.append("\n\n");
                    sb.append(note);
                }
                String text = sb.toString();
                f.g builder = new f.g(a);
                String title = files.length == 0 ? "显示提示" : "关联文件未加载";
                f.c p = (f.c) builder.b;
                p.d = title;
                p.f = text;
                p.g = "知道了";
                p.h = null;
                f.h_2 dialog = builder.a();
                dialog.setOnDismissListener(new DismissListener(a, 0, dialog));
                dialog.show();
                // The activity keeps the shown dialog, and the dismiss listener is handed the same
                // instance.
                a.noticeDialog = dialog;
            }
        }
        return q0.f_2.c;
    }
}
