/*
 * Background job that reads a file and asks the native layer to show the given sections. On
 * success it uploads the mesh and turns on each requested layer. It then posts the outcome, with
 * the generation it was started for, to the UI thread.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/** 读取文件并由原生层生成剖面；成功后上传网格并显示给定图层，结果交回主线程。 */
public final class SectionsLoadTask implements Function0 {
    public final File file;
    public final int[] sectionIndices;
    public final LinkedHashSet layerIds;
    public final MainActivity activity;
    public final long generation;

    public SectionsLoadTask(File file, int[] sectionIndices, LinkedHashSet layerIds, MainActivity activity, long generation) {
        this.file = file;
        this.sectionIndices = sectionIndices;
        this.layerIds = layerIds;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        boolean ok;
        File file = this.file;
        int[] sectionIndices = this.sectionIndices;
        String msg;
        try {
            byte[] bytes = FilesKt.readBytes(file);
            // prtShowSections receives the file bytes, 0.05 and the section indices, and returns a
            // message string.
            msg = Native.INSTANCE.prtShowSections(bytes, 0.05, sectionIndices);
        } catch (Throwable e) {
            String message = e.getMessage();
            if (message == null) {
                message = "解算失败";
            }
            // Any failure, in reading or in native code, becomes a message starting with an
            // exclamation mark, so it can never pass the success test below.
            msg = "!" + message;
        }
        // Success is decided only by the result text starting with "文件". The mesh upload and layer visibility
        // happen only then.
        ok = StringsKt.startsWith(msg, "文件", false);
        if (ok) {
            Native.INSTANCE.uploadMesh();
            Iterator iterator = layerIds.iterator();
            while (iterator.hasNext()) {
                // Layers are switched on in insertion order, since layerIds is a LinkedHashSet.
                int layerId = ((Number) iterator.next()).intValue();
                Native.INSTANCE.setLayerVisible(layerId, true);
            }
        }
        // MeshLoadFinishedRunnable always receives the message, whether or not the load succeeded.
        activity.runOnUiThread(new MeshLoadFinishedRunnable(activity, ok, msg, generation));
        return Unit.INSTANCE;
    }
}
