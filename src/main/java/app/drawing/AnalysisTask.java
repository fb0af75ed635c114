/*
 * Runs as a background job that prepares an assembly after a mesh load, and stops as soon as the
 * sequencer ticket is no longer current or the native mesh generation differs from the captured
 * one. It saves the mesh cache twice through MainActivity.saveMeshCacheIfCurrent, once before and
 * once after an optional explode computation, and calls onMeshUpdated after each save that reports
 * a change. For non-rebuild loads where some body is not yet loaded, it reads the cache file from
 * the recent directory, waits for a UI-thread step, preloads hidden entities natively, deletes
 * part thumbnails and saves the cache again. Any throwable is rethrown unchecked through
 * sneakyThrow.
 */
package app.drawing;

import android.os.SystemClock;
import android.util.Log;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * 后台装配准备：票据与网格代次仍有效时计算展开，之后按需从缓存文件补齐隐藏实体并写回网格缓存。
 */
public final class AnalysisTask implements Function0 {
    public final MainActivity activity;
    public final SessionKey ticket;
    public final long generation;
    /**
     * Shared flag that is read twice: its value at start sets the first save's section refresh,
     * and it is read again before the second save.
     */
    public final Ref.BooleanRef options;
    public final boolean rebuild;
    public final String label;
    public final String cacheFileName;
    public final File cacheFile;
    /**
     * Passed unchanged to both cache saves.
     */
    public final Ref.ObjectRef callback;

    public AnalysisTask(
        MainActivity activity,
        SessionKey ticket,
        long generation,
        Ref.BooleanRef options,
        boolean rebuild,
        String label,
        String cacheFileName,
        File cacheFile,
        Ref.ObjectRef callback
    ) {
        this.activity = activity;
        this.ticket = ticket;
        this.generation = generation;
        this.options = options;
        this.rebuild = rebuild;
        this.label = label;
        this.cacheFileName = cacheFileName;
        this.cacheFile = cacheFile;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            MainActivity a = this.activity;
            LoadSequencer sequencer = a.sequencer;
            SessionKey ticket = this.ticket;
            // A stale ticket ends the task at once. The same ticket-and-generation pair is checked
            // again after each long step, because either can change while this thread runs.
            if (!sequencer.isCurrent(ticket)) {
                return Unit.INSTANCE;
            } else {
                Native n = Native.INSTANCE;
                long gen = this.generation;
                if (n.meshGeneration() != gen) {
                    return Unit.INSTANCE;
                } else {
                    Ref.BooleanRef options = this.options;
                    boolean wantOverlay = options.element;
                    File cacheFile = this.cacheFile;
                    String label = this.label;
                    boolean rebuild = this.rebuild;
                    Ref.ObjectRef callback = this.callback;
                    // The first save passes wantOverlay and false as its last argument. Its result
                    // both triggers onMeshUpdated and feeds the section decision of the second
                    // save.
                    boolean firstPassChanged = MainActivity.saveMeshCacheIfCurrent(cacheFile, a, ticket, gen, label, rebuild, callback, wantOverlay, false);
                    if (firstPassChanged) {
                        a.onMeshUpdated();
                    }
                    if (!sequencer.isCurrent(ticket)) {
                        return Unit.INSTANCE;
                    } else if (n.meshGeneration() != gen) {
                        return Unit.INSTANCE;
                    } else {
                        long t0 = SystemClock.elapsedRealtime();
                        // 仅在非重建且有多个零件时计算装配展开
                        boolean explode = !rebuild && n.effectivePartCount() > 1;
                        // Short-circuiting means explodeCompute runs only when explode is true.
                        // envOk holds its result, picks which of the two log words is written, and
                        // is passed to the second save.
                        boolean envOk = explode && n.explodeCompute(gen);
                        // Timing is logged only when the explode step ran and the work is still
                        // current.
                        if (explode && sequencer.isCurrent(ticket) && n.meshGeneration() == gen) {
                            long ms = SystemClock.elapsedRealtime() - t0;
                            Log.i("xyhone", "\u88c5\u914d\u51c6\u5907 " + ms + " ms  " + (envOk ? "\u65b0\u8ba1\u7b97  " : "\u590d\u7528  ") + label);
                        }
                        // Sections are refreshed on the second save if the option is now set or
                        // the first save changed something. For example, option false with a
                        // first-save result of true still refreshes.
                        boolean refreshSections = options.element || firstPassChanged;
                        if (MainActivity.saveMeshCacheIfCurrent(cacheFile, a, ticket, gen, label, rebuild, callback, refreshSections, envOk)) {
                            a.onMeshUpdated();
                        }
                        // Hidden-entity backfill applies only to non-rebuild loads whose ticket
                        // and generation are still current.
                        if (!rebuild && sequencer.isCurrent(ticket) && n.meshGeneration() == gen) {
                            List roster = MainActivity.bodyStates();
                            if (roster.isEmpty()) {
                                return Unit.INSTANCE;
                            }
                            // 只有存在尚未加载的实体时才继续补齐
                            Iterator bodies = roster.iterator();
                            // The loop returns once every body reports loaded, and falls through
                            // at the first body whose loaded is false.
                            do {
                                if (!bodies.hasNext()) {
                                    return Unit.INSTANCE;
                                }
                            } while (((BodyState) bodies.next()).loaded);
                            // The bytes come from recentDir plus cacheFileName, not from the
                            // cacheFile field, which is null-checked further down.
                            File disk = new File(a.recentDir(), this.cacheFileName);
                            if (disk.exists()) {
                                t0 = SystemClock.elapsedRealtime();
                                byte[] xt;
                                try {
                                    xt = FilesKt.readBytes(disk);
                                } catch (Exception readError) {
                                    // A read failure ends the task before anything is posted to
                                    // the UI thread, so finishHiddenPreload is not scheduled in
                                    // that case.
                                    return Unit.INSTANCE;
                                }
                                if (sequencer.isCurrent(ticket) && n.meshGeneration() == gen) {
                                    // Part names for ids 0 to partCount-1 are gathered before the
                                    // preload, and their thumbnails are deleted afterwards.
                                    IntRange partIds = RangesKt.until(0, n.partCount());
                                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(partIds, 10));
                                    Iterator ids = partIds.iterator();
                                    while (ids.hasNext()) {
                                        names.add(n.partName(((IntIterator) ids).nextInt()));
                                    }
                                    // The latch is handed to AddIdRunnable, and this thread blocks
                                    // in await until its count reaches zero.
                                    CountDownLatch gate = new CountDownLatch(1);
                                    a.runOnUiThread(new AddIdRunnable(a, gen, gate));
                                    Ref.LongRef ok = new Ref.LongRef();
                                    try {
                                        gate.await();
                                        long preloaded;
                                        try {
                                            // The native preload receives the file bytes, 0.05 and
                                            // the generation. A throw counts as a result of 0,
                                            // which skips logging, thumbnail deletion and the
                                            // cache save.
                                            preloaded = n.prtPreloadHidden(xt, 0.05, gen);
                                        } catch (Throwable preloadError) {
                                            preloaded = 0L;
                                        }
                                        // ok is a LongRef so the lambda in the finally block can
                                        // read the preload result.
                                        ok.element = preloaded;
                                        if (preloaded != 0L) {
                                            long elapsedMs = SystemClock.elapsedRealtime() - t0;
                                            Log.i("xyhone", "\u540e\u53f0\u8865\u9f50\u9690\u85cf\u5b9e\u4f53 " + elapsedMs + " ms  " + label);
                                            String debugState = "?";
                                            try {
                                                debugState = n.prtDebugState();
                                            } catch (Throwable debugError) {
                                            }
                                            Log.i("xylayer", "\u6362\u5165\u540e\n" + debugState);
                                            // Deletes the thumbnail file for every gathered part
                                            // name, and ignores each delete result.
                                            for (Object name : names) {
                                                a.partThumbnailFile((String) name).delete();
                                            }
                                            if (cacheFile != null && sequencer.isCurrent(ticket)) {
                                                // The cache is saved only when the current mesh
                                                // generation equals the preload's return value, and
                                                // that value is also passed as the generation to
                                                // saveMeshCache.
                                                if (n.meshGeneration() == ok.element) {
                                                    if (n.saveMeshCache(cacheFile.getPath(), ok.element)) {
                                                        a.onMeshUpdated();
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // Runs once the wait has been entered, even on
                                        // interruption or failure. ok.element stays 0 unless a preload
                                        // value was stored.
                                        a.runOnUiThread(() -> MainActivity.finishHiddenPreload(a, gen, ok, ticket));
                                    }
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                }
            }
        } catch (Throwable e) {
            // Lets checked exceptions leave invoke without wrapping, even though Function0.invoke
            // declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to T lets the compiler accept throwing any Throwable. The method never
     * returns normally, and its RuntimeException return type exists only so callers can write
     * throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
