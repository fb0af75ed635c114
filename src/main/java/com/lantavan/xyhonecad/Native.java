/*
 * Binds a native library to Java through one shared object. The first use of the class loads the
 * xyhone_core library and switches on its logging, and every instance method after that is a JNI
 * entry point into that library. The Java side keeps no fields beyond the two references to that
 * object, so any state carried from one call to the next lives in native code. The two static
 * methods are plain wrappers that fill in fixed arguments for toolpathStock.
 */
package com.lantavan.xyhonecad;

import android.content.Context;
import android.view.Surface;

public final class Native {
    /**
     * Assigned before the static block runs, because static initializers execute in textual order,
     * so INSTANCE is already non-null when initLogging is called on it.
     */
    public static final Native INSTANCE = new Native();
    /**
     * Another reference to the same object, not a second instance.
     */
    public static final Native instance = INSTANCE;

    static {
        // Has to run before any native method is invoked, since the JVM cannot link them until the
        // library is loaded and would throw UnsatisfiedLinkError. Putting it in the static
        // initializer ties loading to the class's first use, including a plain read of INSTANCE.
        System.loadLibrary("xyhone_core");
        // Runs while the class is still initializing, so logging is set up before other callers
        // can use the class.
        INSTANCE.initLogging();
    }

    // Calls toolpathStock for index -1 with all other inputs cleared.
    public static void setToolpathStock(double amount) {
        // The String that toolpathStock returns is discarded here, so callers of this wrapper
        // never see it.
        INSTANCE.toolpathStock(-1, 0.0F, amount, 0L, false, 0L, false);
    }

    public static void applyStock(double amount) {
        // Only forwards, so both static entry points have the same effect.
        setToolpathStock(amount);
    }

    public final native boolean displayColor(long target, int red, int green, int blue, boolean enabled);

    public final native double[] drawingCamera();

    public final native byte[] drawingData();

    public final native void drawingFit();

    public final native void drawingLayerVisible(int layer, boolean visible);

    public final native double[] drawingMeasure(int mode, double[] points);

    public final native void drawingResize(int width, int height);

    public final native void drawingTouch(float[] xs, float[] ys, int action, long timeMillis);

    public final native int effectivePartCount();

    public final native boolean explodeCompute(long generation);

    public final native void explodeMode(int mode);

    public final native void explodePrepare();

    public final native boolean explodeReady(long generation);

    public final native void explodeSet(float amount);

    public final native String explodeStatus();

    public final native boolean hasPivot();

    public final native int[] indices();

    public final native void initLogging();

    public final native boolean isDrawing();

    public final native boolean isPartShown(int part);

    public final native boolean isPartVisible(int part);

    public final native String licenseAuthorize(Context context, String code, long now);

    public final native String licenseCheck(String license, String deviceCode, long now);

    public final native String licenseDeviceCode(String seed);

    public final native void licenseRevoke();

    public final native long licenseToday(long now);

    public final native String loadDrawing(byte[] data, String name);

    public final native boolean loadMeshCache(String path);

    public final native String loadNotice();

    public final native String loadStep(byte[] data, double tolerance);

    public final native int longPressedFace();

    public final native long meshGeneration();

    public final native float[] normals();

    public final native int partCount();

    public final native int[] partGeometryCounts();

    public final native int[] partLayers();

    public final native String partName(int part);

    public final native int[] partTriangleCounts();

    public final native int partTriangles(int part);

    public final native float[] positions();

    public final native int progressPermille();

    public final native String progressStage();

    public final native String prtDebugState();

    public final native String prtLayers();

    public final native String prtObjects();

    public final native long prtPreloadHidden(byte[] data, double tolerance, long limit);

    public final native String prtShowSections(byte[] data, double tolerance, int[] sections);

    public final native byte[] rarExtract(String archivePath, String entryName);

    public final native String rarList(String archivePath);

    public final native String referenceNotice();

    public final native void release();

    public final native boolean render();

    public final native boolean saveMeshCache(String path, long generation);

    public final native void sectionFlip();

    public final native void sectionPosition(float position);

    public final native void sectionReset();

    public final native void sectionSelect(int axis);

    public final native void setAllPartsVisible(boolean visible);

    public final native void setEdges(boolean enabled);

    public final native void setHighlight(int part);

    public final native void setLayerVisible(int layer, boolean visible);

    public final native void setPartVisibility(boolean[] visibility);

    public final native void setPartVisible(int part, boolean visible);

    public final native void setView(int view);

    public final native void surfaceChanged(int width, int height);

    /**
     * Hands the android.view.Surface object itself across JNI together with its size, and, unlike
     * surfaceChanged, returns a String to the caller.
     */
    public final native String surfaceCreated(Surface surface, int width, int height);

    public final native void surfaceDestroyed();

    public final native int takeLongPressedPart();

    public final native String toolBox(boolean enabled);

    public final native void toolClear();

    public final native String toolLabels();

    public final native void toolSetMode(int mode);

    public final native String toolStatus();

    public final native void toolSub(int subMode);

    public final native int toolTouch(float x, float y, int action, long timeMillis);

    public final native float toolpathLength();

    public final native String toolpathLoad(byte[] data);

    public final native String toolpathSeek(float position, String mode);

    public final native void toolpathShow(int index, boolean visible);

    /**
     * The arguments come in a fixed order. setToolpathStock shows the neutral form: index -1,
     * position 0, both long values 0 and both flags false, with only amount varying.
     */
    public final native String toolpathStock(int index, float position, double amount, long firstValue,
            boolean firstEnabled, long secondValue, boolean secondEnabled);

    public final native long toolpathStockEpoch();

    public final native void toolpathStockTarget(long epoch);

    public final native void toolpathVisible(boolean visible);

    public final native int touch(float[] xs, float[] ys, int action, long timeMillis);

    public final native int triangleCount();

    public final native String[] unloadedReferences();

    public final native boolean uploadMesh();

    public final native String version();

    public final native String weightSummary(double density, double scale);

    public final native String weightVolume(long generation, int[] parts);
}
