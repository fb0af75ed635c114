/*
 * Loads one model or 2D drawing off the main thread for a single load session, then posts the
 * result back through MainActivity.postIfCurrent. It picks a cache name for the source and tries a
 * stored mesh cache, which must match the content and the current font identity. On a miss it
 * parses the bytes through Native as a drawing or as a 3D model. It then gathers notices, builds a
 * drawing scene, saves the cache and its notice sidecar, and reads toolpath data before posting
 * ModelReady and starting an analysis thread. Between stages it checks the LoadSequencer, so a
 * newer session makes this run return without posting anything more.
 */
package app.drawing;

import android.util.Log;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import app.canvas.DrawingBuilder;

import java.io.File;

import kotlin.Result;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * The argument to invoke is ignored; every input is captured in the fields at construction and
 * only read during one run.
 */
public final class ModelLoadTask implements Function1 {
    /**
     * Passed to every LoadDoneTask posted on a failure path.
     */
    public final Function0 $callback;
    public final String $contentKey;
    public final File $fallbackFile;
    /**
     * When true, the source bytes are read before the cache lookup so the cache can be checked
     * against the content; otherwise they are read only on a cache miss.
     */
    public final boolean $fresh;
    public final String $label;
    public final File $meshFile;
    /**
     * Controls two things: whether a cache candidate must carry the current font identity before
     * it is loaded, and whether the progress ToolTask steps 0, 1 and 3 are posted.
     */
    public final boolean $remember;
    public final Function0 $source;
    public final String $sourceHash;
    /**
     * Once loadGuard.isCurrent(token) turns false, a newer load has replaced this one and every
     * later stage returns Unit quietly.
     */
    public final SessionKey $token;
    public final MainActivity activity;

    public ModelLoadTask(boolean remember, MainActivity activity, File fallbackFile, boolean fresh, Function0 source, String label, SessionKey token, File meshFile, String sourceHash, String contentKey, Function0 callback) {
        this.$remember = remember;
        this.activity = activity;
        this.$fallbackFile = fallbackFile;
        this.$fresh = fresh;
        this.$source = source;
        this.$label = label;
        this.$token = token;
        this.$meshFile = meshFile;
        this.$sourceHash = sourceHash;
        this.$contentKey = contentKey;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        LoadSequencer loadGuard = mainActivity.sequencer;
        String label = this.$label;
        SessionKey sessionKey = this.$token;
        String sourceHash = this.$sourceHash;
        Function0 callback = this.$callback;
        try {
            // Held in a Ref so a font identity fetched lazily in a later stage can still be shared
            // with AnalysisTask at the end.
            Ref.ObjectRef fontIdRef = new Ref.ObjectRef();
            fontIdRef.element = this.$remember ? SystemFontLoader.INSTANCE.getSystemFonts(mainActivity).identity : null;
            byte[] rawBytes = null;
            if (this.$fresh) {
                try {
                    rawBytes = (byte[]) this.$source.invoke();
                } catch (OutOfMemoryError unused) {
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new LoadDoneTask(mainActivity, false, callback, label + " 太大，这台手机的内存装不下"));
                    return Unit.INSTANCE;
                } catch (Exception unused) {
                }
                // Checked after the read, which may be slow, so a superseded session posts
                // nothing.
                if (!loadGuard.isCurrent(sessionKey)) {
                    return Unit.INSTANCE;
                }
                if (rawBytes == null || rawBytes.length == 0) {
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new LoadDoneTask(mainActivity, true, callback, "读不到 " + label + " 的内容"));
                    return Unit.INSTANCE;
                }
            }
            File meshFile = this.$meshFile;
            String contentKey = this.$contentKey;
            // The name comes from the given mesh file without ".mesh", else from the content, else
            // from sourceHash. For example, 1024 fresh bytes give the key "content:1024:" plus
            // their SHA-256 hex, which is passed to modelFileName along with contentKey.
            String meshFileName = meshFile != null ? meshFile.getName() : null;
            String name;
            if (meshFileName != null) {
                name = StringsKt.removeSuffix(meshFileName, ".mesh");
            } else if (rawBytes != null) {
                name = ModelFileNames.modelFileName("content:" + rawBytes.length + ":" + ModelFileNames.sha256Hex(rawBytes), contentKey);
            } else {
                name = ModelFileNames.modelFileName(sourceHash, contentKey);
            }
            if (meshFile == null) {
                // With no mesh file supplied, the cache lives in meshDir as name plus ".mesh".
                // mkdirs runs first so later writes into that directory have somewhere to go.
                File meshDir = (File) mainActivity.meshDir.getValue();
                meshDir.mkdirs();
                meshFile = new File(meshDir, name.concat(".mesh"));
            }
            File file;
            // With bytes in hand, the mesh is a candidate only if it exists and the recent copy
            // stored under the same name matches those bytes. Without bytes, fallbackFile is taken
            // as the candidate as-is, even if it is null.
            if (rawBytes != null) {
                File recentCopy = new File(mainActivity.recentDir(), name);
                if (!meshFile.isFile()) {
                    file = null;
                } else if (!ContentCheck.matches(recentCopy, rawBytes)) {
                    file = null;
                } else {
                    file = meshFile;
                }
            } else {
                file = this.$fallbackFile;
            }
            if (!loadGuard.isCurrent(sessionKey)) {
                return Unit.INSTANCE;
            }
            Ref.BooleanRef cacheHit = new Ref.BooleanRef();
            // A candidate recorded under a different font identity is dropped before it is read. A
            // null identity here throws, and the outer catch turns that into a failure message.
            if (this.$remember && file != null) {
                Object fontId = fontIdRef.element;
                if (fontId == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                if (!MainActivity.hasFontId(file, (String) fontId)) {
                    file = null;
                }
            }
            if (file != null && file.exists()) {
                if (this.$remember) {
                    // Progress step 0 is posted before the cache read begins.
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new ToolTask(mainActivity, 0));
                }
                long startTime = System.currentTimeMillis();
                boolean fromCache = false;
                try {
                    // An exception from the cache loader counts as a miss.
                    fromCache = Native.INSTANCE.loadMeshCache(file.getPath());
                } catch (Exception unused) {
                }
                cacheHit.element = fromCache;
                // A cache that loads as a drawing is checked against the font identity even when
                // remember is off, fetching the identity lazily if needed.
                if (fromCache && Native.INSTANCE.isDrawing()) {
                    if (fontIdRef.element == null) {
                        fontIdRef.element = SystemFontLoader.INSTANCE.getSystemFonts(mainActivity).identity;
                    }
                    Object fontId = fontIdRef.element;
                    if (fontId == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    if (!MainActivity.hasFontId(file, (String) fontId)) {
                        cacheHit.element = false;
                    }
                }
                Log.i("xyhone", "读缓存 " + (System.currentTimeMillis() - startTime) + " ms  " + label);
                if (!loadGuard.isCurrent(sessionKey)) {
                    return Unit.INSTANCE;
                }
                // A rejected or unloadable cache file is deleted, so the next load rebuilds it
                // instead of retrying it.
                if (!cacheHit.element) {
                    file.delete();
                }
            }
            String content;
            // On a hit Native already holds the model, so no parse happens and content stays
            // empty.
            if (cacheHit.element) {
                content = "";
            } else {
                if (!loadGuard.isCurrent(sessionKey)) {
                    return Unit.INSTANCE;
                }
                // A load that was not fresh reads its bytes only here, posting progress step 1
                // when remember is set.
                if (rawBytes == null) {
                    if (this.$remember) {
                        MainActivity.postIfCurrent(mainActivity, sessionKey, new ToolTask(mainActivity, 1));
                    }
                    try {
                        rawBytes = (byte[]) this.$source.invoke();
                    } catch (OutOfMemoryError unused2) {
                        MainActivity.postIfCurrent(mainActivity, sessionKey, new LoadDoneTask(mainActivity, false, callback, label + " 太大，这台手机的内存装不下"));
                        return Unit.INSTANCE;
                    } catch (Exception unused3) {
                    }
                }
                if (!loadGuard.isCurrent(sessionKey)) {
                    return Unit.INSTANCE;
                }
                if (rawBytes == null || rawBytes.length == 0) {
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new LoadDoneTask(mainActivity, true, callback, "读不到 " + label + " 的内容"));
                    return Unit.INSTANCE;
                }
                long startTime = System.currentTimeMillis();
                // header "AC10" marks a 2D drawing; otherwise let MainActivity inspect the bytes
                boolean isDrawingFile;
                // Requires at least six bytes even though only the first four are compared.
                if (rawBytes.length >= 6 && rawBytes[0] == 65 && rawBytes[1] == 67 && rawBytes[2] == 49 && rawBytes[3] == 48) {
                    isDrawingFile = true;
                } else {
                    isDrawingFile = MainActivity.isDxfBytes(rawBytes);
                }
                // Step 2 is always posted for drawings; step 3 is posted for 3D models only when
                // remember is set.
                if (isDrawingFile) {
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new ToolTask(mainActivity, 2));
                } else if (this.$remember) {
                    MainActivity.postIfCurrent(mainActivity, sessionKey, new ToolTask(mainActivity, 3));
                }
                if (isDrawingFile) {
                    content = Native.INSTANCE.loadDrawing(rawBytes, ((File) mainActivity.drawingWorkDir.getValue()).getPath());
                } else {
                    content = Native.INSTANCE.loadStep(rawBytes, 0.05d);
                }
                String step = isDrawingFile ? "读取二维图纸" : "解析+三角化";
                Log.i("xyhone", step + " " + (System.currentTimeMillis() - startTime) + " ms  " + label);
            }
            if (!loadGuard.isCurrent(sessionKey)) {
                return Unit.INSTANCE;
            }
            // On a cache hit content is empty, so cacheHit.element alone marks the model as present.
            boolean hasModel = cacheHit.element || StringsKt.startsWith(content, "文件", false);
            String noticeText;
            // Only fresh parses ask Native for the notice; a cache hit reads it from the sidecar
            // file further down.
            if (hasModel && !cacheHit.element) {
                noticeText = Native.INSTANCE.loadNotice();
            } else {
                noticeText = "";
            }
            // Captured once and given to both ModelReady and AnalysisTask so they refer to the
            // same native mesh.
            long meshGeneration = Native.INSTANCE.meshGeneration();
            boolean isDrawing = hasModel && Native.INSTANCE.isDrawing();
            String[] unloadedReferenceNotice;
            // Reference lists apply only to 3D models; a null answer from Native is normalised to
            // an empty array, and the reference notice below gets the same treatment.
            if (hasModel && !isDrawing) {
                unloadedReferenceNotice = Native.INSTANCE.unloadedReferences();
                if (unloadedReferenceNotice == null) {
                    unloadedReferenceNotice = new String[0];
                }
            } else {
                unloadedReferenceNotice = new String[0];
            }
            String referenceNotice;
            if (hasModel && !isDrawing) {
                referenceNotice = Native.INSTANCE.referenceNotice();
                if (referenceNotice == null) {
                    referenceNotice = "";
                }
            } else {
                referenceNotice = "";
            }
            // A drawing needs a font identity in fontIdRef by the time AnalysisTask receives it.
            if (isDrawing && fontIdRef.element == null) {
                fontIdRef.element = SystemFontLoader.INSTANCE.getSystemFonts(mainActivity).identity;
            }
            SceneData drawingScene;
            if (isDrawing) {
                MainActivity.postIfCurrent(mainActivity, sessionKey, new ToolTask(mainActivity, 4));
                long startTime = System.currentTimeMillis();
                int measureMode = DrawingView.MEASURE_OFF;
                byte[] drawingData = Native.INSTANCE.drawingData();
                // Missing drawing data throws, and the outer catch posts this text as the failure
                // message.
                if (drawingData == null) {
                    throw new IllegalStateException("无法读取二维显示数据");
                }
                drawingScene = DrawingBuilder.build(mainActivity, drawingData);
                Log.i("xyhone", "二维画布准备 " + (System.currentTimeMillis() - startTime) + " ms  " + label + "  绘制批次=" + drawingScene.entities.size());
            } else {
                drawingScene = null;
            }
            if (!loadGuard.isCurrent(sessionKey)) {
                return Unit.INSTANCE;
            }
            // Fresh loads hand the bytes to saveModelCache, which returns the mesh file to use
            // from here on. When nothing loaded, meshFile is cleared, so no sidecar is touched and
            // ModelReady receives null.
            if (this.$fresh) {
                if (hasModel && rawBytes != null) {
                    meshFile = mainActivity.saveModelCache(contentKey, rawBytes, name, meshFile, cacheHit.element);
                } else {
                    meshFile = null;
                }
            }
            if (cacheHit.element) {
                // a cached mesh brings its notice from the small text file beside it
                noticeText = "";
                try {
                    File sidecarPath = meshFile != null ? MainActivity.sidecarPath(meshFile) : null;
                    // Only a sidecar of at most 4096 bytes is read; a larger, missing or
                    // unreadable one leaves the notice empty.
                    if (sidecarPath != null && sidecarPath.isFile() && sidecarPath.length() <= 4096L) {
                        noticeText = FilesKt.readText(sidecarPath, Charsets.UTF_8);
                    }
                } catch (Exception unused) {
                }
            } else if (meshFile != null) {
                try {
                    // An empty notice deletes the sidecar so an older notice cannot come back on a
                    // later cache hit. A non-empty one is written for the next hit to read.
                    if (noticeText.length() == 0) {
                        MainActivity.sidecarPath(meshFile).delete();
                    } else {
                        FilesKt.writeText(MainActivity.sidecarPath(meshFile), noticeText, Charsets.UTF_8);
                    }
                } catch (Exception unused) {
                }
            }
            if (noticeText.length() > 0) {
                Log.i("xyhone", "读取提示  " + label + "  " + noticeText);
            }
            if (!loadGuard.isCurrent(sessionKey)) {
                return Unit.INSTANCE;
            }
            // Only 3D models are uploaded and reset to view 0; drawings go through drawingScene
            // instead.
            if (hasModel && !isDrawing) {
                Native.INSTANCE.uploadMesh();
                Native.INSTANCE.setView(0);
            }
            String loadToolpath = "";
            if (hasModel && !isDrawing) {
                // After a cache hit there are no bytes yet, so the toolpath parse uses the recent
                // copy. A read failure is wrapped in Result.Failure and ends up as null.
                if (rawBytes == null) {
                    File recentCopy = new File(mainActivity.recentDir(), name);
                    if (recentCopy.exists()) {
                        Object result;
                        try {
                            result = FilesKt.readBytes(recentCopy);
                        } catch (Throwable t) {
                            result = new Result.Failure(t);
                        }
                        rawBytes = (byte[]) (result instanceof Result.Failure ? null : result);
                    }
                }
                long startTime = System.currentTimeMillis();
                String parsedToolpath = null;
                if (rawBytes != null) {
                    Object result;
                    try {
                        // Any Throwable from toolpathLoad leaves loadToolpath empty rather than
                        // failing the whole load.
                        result = Native.INSTANCE.toolpathLoad(rawBytes);
                    } catch (Throwable t) {
                        result = new Result.Failure(t);
                    }
                    parsedToolpath = (String) (result instanceof Result.Failure ? null : result);
                }
                if (parsedToolpath != null) {
                    loadToolpath = parsedToolpath;
                }
                if (loadToolpath.length() > 0) {
                    Log.i("xyhone", "刀轨解析 " + (System.currentTimeMillis() - startTime) + " ms  " + label);
                }
            }
            if (!loadGuard.isCurrent(sessionKey)) {
                return Unit.INSTANCE;
            }
            // ModelReady is posted even when hasModel is false, so the outcome text in content
            // still reaches the UI.
            MainActivity.postIfCurrent(mainActivity, sessionKey, new ModelReady(meshGeneration, mainActivity, loadToolpath, hasModel, isDrawing, drawingScene, label, name, meshFile, noticeText, content, unloadedReferenceNotice, referenceNotice, sessionKey, contentKey));
            if (hasModel && loadGuard.isCurrent(sessionKey)) {
                // Analysis starts only for a loaded model in a still-current session. cacheHit and
                // fontIdRef are passed as Refs, so the thread sees their final values.
                Closer.startNamedThread("model-analysis", new AnalysisTask(mainActivity, sessionKey, meshGeneration, cacheHit, isDrawing, label, name, meshFile, fontIdRef), 23);
            }
        } catch (Exception exception) {
            Log.w("xyhone", "模型加载失败 " + label, exception);
            String detail = exception.getMessage();
            MainActivity.postIfCurrent(mainActivity, sessionKey, new LoadDoneTask(mainActivity, false, callback, label + "：" + (detail == null ? "加载失败" : detail)));
        }
        return Unit.INSTANCE;
    }
}
