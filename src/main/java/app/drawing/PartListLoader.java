/*
 * Builds the list of part groups for the layer tree and hands it to the UI thread. It reads
 * per-part geometry counts and layer ids from Native and keeps parts that have geometry and whose
 * layer passes the layer-state filter. Kept parts are grouped by name in first-seen order. If the
 * native mesh generation changes during the scan, it drops the work and posts RefreshRunnable
 * instead of TreeUpdateTask; both tasks carry the same token.
 */
package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// 刷新图层树：遍历部件，按名称生成 IdGroup 列表并回到主线程提交列表；
// 网格已被替换时改为通知重置。
public final class PartListLoader implements Function0 {
    public final MainActivity activity;
    public final long meshGeneration;
    public final long token;

    public PartListLoader(long meshGeneration, long token, MainActivity activity) {
        this.activity = activity;
        this.meshGeneration = meshGeneration;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        Native nativeLib = Native.instance;
        // Part ids are the indices 0..length-1 of this array, and each entry is that part's
        // geometry count.
        int[] partCountArr = nativeLib.partGeometryCounts();

        int[] layerIdArr;
        try {
            layerIdArr = nativeLib.partLayers();
        } catch (Throwable e) {
            // If the layer query throws, every part falls back to layer 0, which the filter below
            // always keeps.
            layerIdArr = new int[0];
        }

        Iterable layers = (Iterable) MainActivity.loadLayers().getFirst();
        // The map is sized for the number of layers, with a floor of 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(layers, 10));
        if (capacity < 16) {
            capacity = 16;
        }

        LinkedHashMap<Object, Object> layerVisibility = new LinkedHashMap<>(capacity);
        for (LayerState item : (Iterable<LayerState>) layers) {
            // Maps each layer id to its locked flag; the filter below drops a part only when this
            // value is exactly FALSE.
            layerVisibility.put(item.id, item.locked);
        }

        LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>();
        int end = partCountArr.length;
        for (int id = 0; id < end; id++) {
            // 每 256 个部件检查一次网格是否已被替换
            if (id % 256 == 0 && Native.instance.meshGeneration() != this.meshGeneration) {
                // The check runs at ids 0, 256, 512 and so on, so a 1000-part scan polls four
                // times; on a mismatch no partial list is delivered.
                this.activity.runOnUiThread(new RefreshRunnable(this.token, this.activity));
                return Unit.INSTANCE;
            }

            Integer layer;
            // Parts beyond the end of the layer array get null and are then treated as layer 0.
            if (id >= 0 && id < layerIdArr.length) {
                layer = layerIdArr[id];
            } else {
                layer = null;
            }
            int layerId = layer != null ? layer.intValue() : 0;

            // 跳过隐藏图层上的部件和没有几何体的部件
            if ((layerId == 0 || !Intrinsics.areEqual(layerVisibility.get(layerId), Boolean.FALSE)) && partCountArr[id] > 0) {
                // Parts with the same name merge into one group; e.g. names bolt, nut, bolt for
                // ids 0–2 give bolt→[0, 2] and nut→[1].
                String name = Native.instance.partName(id);
                List<Integer> ids = groups.get(name);
                if (ids == null) {
                    ids = new ArrayList<>();
                    groups.put(name, ids);
                }
                ids.add(Integer.valueOf(id));
            }
        }

        ArrayList<IdGroup> result = new ArrayList<>(groups.size());
        for (Map.Entry<String, List<Integer>> entry : groups.entrySet()) {
            String key = entry.getKey();
            List<Integer> value = entry.getValue();
            result.add(new IdGroup(key, value));
        }

        // Posted together with the generation the scan ran against.
        this.activity.runOnUiThread(new TreeUpdateTask(this.token, this.activity, this.meshGeneration, result));
        return Unit.INSTANCE;
    }
}
