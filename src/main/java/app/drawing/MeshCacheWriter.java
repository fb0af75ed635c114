/*
 * Saves the native mesh cache for one generation to the file it is invoked with, logs the elapsed
 * time on success, and returns whether the save worked. After a successful save, when writeFontId
 * is set and the owning SessionKey is still current in the activity's sequencer, it also writes
 * the font id from fontIdRef to the companion file given by MainActivity.fontIdFile.
 */
package app.drawing;

import android.util.Log;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

public final class MeshCacheWriter implements Function1 {

    public final long generation;

    public final boolean analysisResult;

    public final String description;

    public final boolean writeFontId;

    public final MainActivity activity;

    public final SessionKey task;

    /**
     * Read only when invoke runs, so a value stored after construction is still picked up.
     */
    public final Ref.ObjectRef fontIdRef;

    public MeshCacheWriter(long generation, boolean analysisResult, String description, boolean writeFontId, MainActivity mainActivity, SessionKey loadTask, Ref.ObjectRef fontIdRef) {
        this.generation = generation;
        this.analysisResult = analysisResult;
        this.description = description;
        this.writeFontId = writeFontId;
        this.activity = mainActivity;
        this.task = loadTask;
        this.fontIdRef = fontIdRef;
    }

    @Override
    public final Object invoke(Object obj) {
        File file = (File) obj;
        long startTime = System.currentTimeMillis();
        boolean saved = Native.instance.saveMeshCache(file.getPath(), this.generation);
        if (saved) {
            Log.i("xyhone", "缓存保存 " + (this.analysisResult ? "分析结果 " : "已加载几何 ") + (System.currentTimeMillis() - startTime) + " ms  " + this.description);
        }
        // The currency check comes after the save, so a task that was superseded meanwhile keeps
        // its cache but writes no font id.
        if (saved && this.writeFontId && this.activity.sequencer.isCurrent(this.task)) {
            String fontId = (String) this.fontIdRef.element;
            if (fontId != null) {
                // A failed write is swallowed; the returned value reports only the mesh save.
                try {
                    FilesKt.writeText(MainActivity.fontIdFile(file), fontId, Charsets.UTF_8);
                } catch (Exception ignored) {
                }
            }
        }
        return Boolean.valueOf(saved);
    }
}
