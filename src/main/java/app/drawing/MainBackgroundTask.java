/*
 * Runs one of five MainActivity jobs, picked by mode. Mode 0 is the stock simulation loop: it
 * takes the newest StockRequest from pendingStock, calls the native stock routine, puts back an
 * unfinished request that is still current, and posts each result to the UI thread as a
 * DeferredTask. On exit it clears stockRunning and restarts the worker if work arrived in the
 * meantime. Mode 2 captures one part thumbnail per pass: it shows only that part's ids in the
 * native view and schedules a ViewSnapshotTask 90 ms later. Modes 1, 3 and the default forward to
 * clearing the selection, updating the toolpath and refreshing the status.
 */
package app.drawing;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * One {@link Runnable} for several {@link MainActivity} tasks, selected by {@link #mode}: the stock
 * simulation worker, clearing the part selection, capturing tree thumbnails, a toolpath update and
 * a status refresh.
 */
public final class MainBackgroundTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainBackgroundTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                AtomicBoolean atomicBoolean = mainActivity.stockRunning;
                ExecutorService executorService = mainActivity.stockExecutor;
                AtomicReference atomicReference = mainActivity.pendingStock;
                try {
                    // On Android's scale a larger number means lower priority, so 2 runs slightly
                    // below default-priority threads such as the UI thread.
                    android.os.Process.setThreadPriority(2);
                    // The loop ends when the executor shuts down or pendingStock is empty.
                    // getAndSet(null) takes only the newest request, so a request replaced before
                    // it was taken is never simulated.
                    while (!executorService.isShutdown()) {
                        StockRequest request = (StockRequest) atomicReference.getAndSet(null);
                        if (request == null) {
                            return;
                        }
                        String result;
                        try {
                            // Any Exception from the native call becomes an error string, so the
                            // loop keeps going and the UI still receives a result.
                            result = Native.INSTANCE.toolpathStock(request.index, request.distance, request.margin, request.epoch, request.complete, request.serial, request.finalOnly);
                        } catch (Exception e) {
                            result = "毛坯模拟失败：" + e.getMessage();
                        }
                        StockProgress parseRecord = Closer.parseRecord(result);
                        // The request is put back only when the record parses as unfinished and
                        // its serial, revision and epoch all still equal the activity's and the
                        // native side's current values. Otherwise a newer request or a reset has
                        // replaced it.
                        if (parseRecord != null && !parseRecord.complete && request.serial == mainActivity.toolpathSerial.get()
                                && request.revision == mainActivity.stockRevision.get()
                                && request.epoch == Native.INSTANCE.toolpathStockEpoch()) {
                            // Queue the unfinished request again unless a newer one is already waiting.
                            while (!atomicReference.compareAndSet(null, request) && atomicReference.get() == null) {
                            }
                        }
                        // Every pass posts its result, finished or not, to the UI thread, passing
                        // 1 to DeferredTask.
                        mainActivity.runOnUiThread(new DeferredTask(mainActivity, request, parseRecord, result, 1));
                    }
                    return;
                } finally {
                    // The flag is cleared before pendingStock is checked, so a request stored
                    // after the final take is still caught by the check below.
                    atomicBoolean.set(false);
                    // Calls runStockTask when a request is still pending and the executor is
                    // live, covering one set after the last take.
                    if (atomicReference.get() != null && !executorService.isShutdown()) {
                        mainActivity.runStockTask();
                    }
                }
            case 1:
                mainActivity.clearPartSelection();
                return;
            case 2:
                HashSet hashSet = mainActivity.capturedThumbnails;
                Payload payload = mainActivity.captureState;
                View view = mainActivity.treePanel;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tree");
                    throw null;
                }
                // Thumbnails are taken only while the tree panel is visible on tab 0.
                if (view.getVisibility() == View.VISIBLE && mainActivity.treeTab == 0) {
                    long treeGeneration = mainActivity.treeMeshGeneration;
                    long meshGeneration = Native.INSTANCE.meshGeneration();
                    boolean capturing = payload.valid;
                    Set set = (LinkedHashSet) payload.value;
                    // Nothing starts while a capture is marked active, while the capture set has
                    // entries, or while the tree's mesh generation is zero or differs from the
                    // native one, which would mean the rows describe another mesh.
                    if (!capturing && set.isEmpty() && treeGeneration > 0 && treeGeneration == meshGeneration) {
                        TreeAdapter treeAdapter = mainActivity.treeAdapter;
                        if (treeAdapter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("treeAdapter");
                            throw null;
                        }
                        treeAdapter.purgeStaleRefs();
                        Rect rect = new Rect();
                        ArrayList arrayList = treeAdapter.viewRefs;
                        ArrayList arrayList2 = new ArrayList();
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            // A weak reference may already be cleared, so only live holders are
                            // kept.
                            TreeRowBinding holder = (TreeRowBinding) ((WeakReference) it.next()).get();
                            if (holder != null) {
                                arrayList2.add(holder);
                            }
                        }
                        ArrayList arrayList3 = new ArrayList();
                        Iterator it2 = arrayList2.iterator();
                        while (it2.hasNext()) {
                            TreeRowBinding holder2 = (TreeRowBinding) it2.next();
                            boolean current = treeAdapter.isViewCurrent(holder2);
                            View view2 = holder2.row;
                            // A row counts as on screen only when it still shows the adapter's
                            // current data, is attached and shown, and has a non-empty visible
                            // area. getLocalVisibleRect fills the reused rect and returns whether
                            // any part is visible.
                            if (current && view2.isAttachedToWindow() && view2.isShown() && view2.getLocalVisibleRect(rect)) {
                                arrayList3.add(holder2);
                            }
                        }
                        // First visible row whose thumbnail was neither captured in this pass nor saved before.
                        TreeRowBinding next = null;
                        Iterator it3 = arrayList3.iterator();
                        while (it3.hasNext()) {
                            TreeRowBinding candidate = (TreeRowBinding) it3.next();
                            if (!hashSet.contains(candidate.group.name) && !mainActivity.partThumbnailFile(candidate.group.name).isFile()) {
                                next = candidate;
                                break;
                            }
                        }
                        // Once no visible row still needs a thumbnail, restorePartVisibility is
                        // called and the pass ends.
                        if (next == null) {
                            mainActivity.restorePartVisibility();
                            return;
                        }
                        IdGroup idGroup = next.group;
                        // These values are read now and passed to ViewSnapshotTask, so the
                        // snapshot carries the state from the moment it was scheduled.
                        long sessionId = mainActivity.captureRequestId;
                        long snapshotGeneration = mainActivity.treeMeshGeneration;
                        String fileKey = mainActivity.currentFileKey;
                        File partThumbnailFile = mainActivity.partThumbnailFile(idGroup.name);
                        Native nativeLib = Native.INSTANCE;
                        long currentGeneration = nativeLib.meshGeneration();
                        // The same guard is checked again with fresh values before the capture is
                        // marked active.
                        if (!payload.valid && set.isEmpty() && snapshotGeneration > 0 && snapshotGeneration == currentGeneration) {
                            payload.valid = true;
                            // The name is recorded before rendering, so later passes skip this row
                            // for as long as the set keeps it.
                            hashSet.add(idGroup.name);
                            // Only the first capture, while savedPartVisibility is null, saves
                            // each part's shown state together with its mesh generation. Later
                            // captures leave that saved copy untouched.
                            if (mainActivity.savedPartVisibility == null) {
                                mainActivity.savedMeshGeneration = nativeLib.meshGeneration();
                                int partCount = nativeLib.partCount();
                                boolean[] savedVisibility = new boolean[partCount];
                                for (int part = 0; part < partCount; part++) {
                                    savedVisibility[part] = Native.INSTANCE.isPartShown(part);
                                }
                                mainActivity.savedPartVisibility = savedVisibility;
                            }
                            int partCount2 = Native.INSTANCE.partCount();
                            // Builds a visibility array in which only the group's ids are true,
                            // ignoring ids outside 0 to partCount-1. For example, partCount 4 and
                            // ids {1, 5} show only part 1.
                            boolean[] groupVisibility = new boolean[partCount2];
                            Iterator it4 = idGroup.ids.iterator();
                            while (it4.hasNext()) {
                                int intValue = ((Number) it4.next()).intValue();
                                if (intValue >= 0 && intValue < partCount2) {
                                    groupVisibility[intValue] = true;
                                }
                            }
                            nativeLib.setPartVisibility(groupVisibility);
                            nativeLib.setView(0);
                            TouchSurfaceView touchSurfaceView = mainActivity.view3d;
                            if (touchSurfaceView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                                throw null;
                            }
                            touchSurfaceView.requestRender();
                            // The snapshot runs 90 ms later on the activity handler, after the
                            // render requested above has had time to happen.
                            mainActivity.handler.postDelayed(new ViewSnapshotTask(mainActivity, sessionId, snapshotGeneration, fileKey, partThumbnailFile, next), 90L);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 3:
                Payload payload2 = mainActivity.toolpathUpdateState;
                long uptimeMillis = SystemClock.uptimeMillis();
                // Marks the update state as not valid and stamps it with uptimeMillis, which does
                // not count deep sleep, before updating the toolpath with false.
                payload2.valid = false;
                payload2.value = Long.valueOf(uptimeMillis);
                mainActivity.updateToolpath(false);
                return;
            default:
                mainActivity.refreshToolpathStatus();
                return;
        }
    }
}
