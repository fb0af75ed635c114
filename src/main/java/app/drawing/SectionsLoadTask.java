package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** 读取文件并由原生层生成剖面；成功后上传网格并显示给定图层，结果交回主线程。 */
public final class SectionsLoadTask implements z0.a_2 {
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
    public final Object a() {
        boolean ok;
        File file = this.file;
        int[] sectionIndices = this.sectionIndices;
        String msg;
        try {
            byte[] bytes = x0.i_2.z(file);
            // Any failure, including a read error, becomes text starting with "!", so a message is
            // always produced.
            msg = Native.INSTANCE.prtShowSections(bytes, 0.05, sectionIndices);
        } catch (Throwable e) {
            String message = e.getMessage();
            if (message == null) {
                message = "解算失败";
            }
            msg = "!" + message;
        }
        // Success is decided only by j0 on the result text. The mesh upload and layer visibility
        // happen only then.
        ok = h1.l_2.j0(msg, "文件");
        if (ok) {
            Native.INSTANCE.uploadMesh();
            Iterator iterator = layerIds.iterator();
            while (iterator.hasNext()) {
                int layerId = ((Number) iterator.next()).intValue();
                Native.INSTANCE.setLayerVisible(layerId, true);
            }
        }
        // The result is posted to the UI thread even on failure, together with this task's
        // generation.
        activity.runOnUiThread(new MeshLoadFinishedRunnable(activity, ok, msg, generation));
        return q0.f_2.c;
    }
}
