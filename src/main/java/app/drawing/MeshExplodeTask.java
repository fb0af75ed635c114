/*
 * Background job for the explode view. It asks the native layer to compute the view for a mesh
 * generation. When that succeeds and cacheFile is given, it saves the mesh cache there, and it
 * cleans the cache files only if the save reports success. It then posts applyExplode with the
 * token and generation to the UI thread, whether or not the compute or the save succeeded.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 计算爆炸视图并写入网格缓存，然后回到界面线程应用结果。
 */
public final class MeshExplodeTask implements Function0 {
    public final long generation;
    public final File cacheFile;
    public final MainActivity activity;
    public final long token;

    public MeshExplodeTask(long generation, File cacheFile, MainActivity activity, long token) {
        this.generation = generation;
        this.cacheFile = cacheFile;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        Native nativeInst = Native.instance;
        long generation = this.generation;
        boolean success = nativeInst.explodeCompute(generation);
        MainActivity activity = this.activity;
        if (success && this.cacheFile != null) {
            String path = this.cacheFile.getPath();
            // getClass() is a null check on the path before it goes to native code.
            path.getClass();
            if (nativeInst.saveMeshCache(path, generation)) {
                activity.cleanCacheFiles();
            }
        }
        long token = this.token;
        // The token and generation are held in locals so the posted lambda captures their values.
        activity.runOnUiThread(() -> MainActivity.applyExplode(token, generation, activity));
        return Unit.INSTANCE;
    }
}
