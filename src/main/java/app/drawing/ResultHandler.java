/*
 * Single callback class whose behaviour is chosen by kind; it serves as a window-insets listener
 * and as one- and two-argument function callbacks for the main activity. Each branch casts its
 * arguments to the types that kind expects and reads or updates state on the activity. For part
 * and layer visibility it calls into Native.instance and then asks the 3D surface to render again.
 * Kinds 1 and 2 close the success and failure ends of a pending drawing-frame load, kind 13 starts
 * a background section load for a layer, and onResult opens a picked document.
 */
package app.drawing;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ProgressBar;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultHandler implements Function1, Function2, View.OnApplyWindowInsetsListener {

    /**
     * Selects the branch in every callback. A kind without its own case falls to the default
     * branch of whichever callback is invoked.
     */
    public final int kind;

    public final MainActivity activity;

    public ResultHandler(final MainActivity activity, final int kind) {
        this.kind = kind; this.activity = activity;
     }

    @Override public WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        final MainActivity self = activity;
        switch (kind) {
            case 5 -> {
                // The top inset for type mask 1 is added to a fixed margin. Kind 5 also zeroes the
                // other three paddings, while the other kinds keep them.
                final int top = insets.getInsets(1).top;
                view.setPadding(0, self.dpToPx(4) + top, 0, 0);
                return insets;
            }
            case 6 -> {
                final int top = insets.getInsets(1).top;
                view.setPadding(view.getPaddingLeft(), self.dpToPx(12) + top, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
            // Behaves the same as kind 6.
            default -> {
                final int top = insets.getInsets(1).top;
                view.setPadding(view.getPaddingLeft(), self.dpToPx(12) + top, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override public Object invoke(final Object arg) {
        final MainActivity self = activity;
        switch (kind) {
            case 0 -> {
                final float dy = (Float) arg;
                // When paused, dy scrubs the toolpath by a tenth per unit, so dy 10 moves it by 1.
                // When playing, dy scales the speed exponentially: speed 1 with dy 10 becomes
                // about 1.22, and the result is clamped to 0.5..20000.
                if (!self.toolpathPlaying) {
                    MainActivity.seekToolpathDefault(self, self.toolpathPos + 0.1f * dy, 2);
                } else {
                    self.playSpeed = RangesKt.coerceIn(self.playSpeed * (float) Math.pow(1.02, dy), 0.5f, 20000.0f);
                    self.refreshToolpathStatus();
                }
                return Unit.INSTANCE;
            }
            case 1 -> {
                final SceneData key = (SceneData) arg;
                final DrawingFrameLoad ui = self.pendingFrameFor(key);
                // A null result means no load is pending for this scene, so nothing changes. The
                // ready flag makes the rest run only once per pending load, even if the callback
                // fires again.
                if (ui != null && !ui.ready) {
                    ui.ready = true;
                    self.hasModel = true;
                    self.loadingText = null;
                    self.stopProgressLoop();
                    ProgressBar bar = self.loadingBar;
                    // Each view field is checked first; an uninitialized-property exception is
                    // thrown if it is still null.
                    if (bar == null) { Intrinsics.throwUninitializedPropertyAccessException("bar"); throw null; }
                    bar.setIndeterminate(false);
                    ProgressBar bar2 = self.loadingBar;
                    if (bar2 == null) { Intrinsics.throwUninitializedPropertyAccessException("bar"); throw null; }
                    bar2.setProgress(bar2.getMax());
                    View loading = self.loadingPanel;
                    if (loading == null) { Intrinsics.throwUninitializedPropertyAccessException("loading"); throw null; }
                    loading.setVisibility(View.GONE);
                    Log.i("xyhone", self.getString(R.string.drawing_frame_ready_log, ui.name));
                    // The thumbnail is saved under the load's storage name and generation, and
                    // only when the load asked for one.
                    if (ui.saveThumbnail) self.saveThumbnail(ui.storageName, ui.generation);
                }
                return Unit.INSTANCE;
            }
            case 3 -> {
                final String text = (String) arg;
                self.statusText = text;
                // The status text is always stored, but the tool status view is refreshed only in
                // 2D mode and only once it exists.
                if (self.is2D && self.toolStatus != null) self.updateToolStatus();
                return Unit.INSTANCE;
            }
            case 9 -> {
                final List<Number> ids = (List<Number>) arg;
                self.clearPartSelection();
                self.clearTree();
                final int total = Native.instance.partCount();
                // Only listed ids inside 0..total-1 become visible; others are ignored and repeats
                // are harmless, so an empty list hides every part.
                final boolean[] show = new boolean[total];
                for (final Number number : ids) {
                    final int id = number.intValue();
                    if (id >= 0 && id < total) show[id] = true;
                }
                Native.instance.setPartVisibility(show);
                self.activeTab = 0;
                self.updateToolButtons();
                Native.instance.setView(0);
                TouchSurfaceView surface = self.view3d;
                if (surface == null) { Intrinsics.throwUninitializedPropertyAccessException("view3d"); throw null; }
                surface.requestRender();
                self.showToast("只显示这一个零件，长按零件可返回");
                return Unit.INSTANCE;
            }
            case 10 -> {
                final String text = (String) arg;
                return self.partThumbnailFile(text);
            }
            case 13 -> {
                final LayerState layer = (LayerState) arg;
                final int layerId = layer.id;
                final MainActivity self2 = activity;
                // The revealing flag blocks a second reveal while one is running; it is set just
                // before the thread starts.
                if (self2.revealing) {
                    self2.showToast("正在加载，请稍候");
                } else {
                    final File sourceFile = new File(self2.recentDir(), self2.currentFileKey);
                    // An empty key would name the directory itself, so it is rejected together
                    // with a missing file.
                    if (self2.currentFileKey.length() == 0 || !sourceFile.exists()) {
                        self2.showToast("找不到原始档案，请重新打开这个文件");
                    } else {
                        Iterable<BodyState> objects = MainActivity.bodyStates();
                        List<BodyState> pending = new ArrayList<>();
                        for (final BodyState state : objects) {
                            // Takes bodies not shown in the saved state when they belong to this
                            // layer or are already loaded.
                            if ((state.layer == layerId && !state.savedShown) || (state.loaded && !state.savedShown)) {
                                pending.add(state);
                            }
                        }
                        List<Integer> sectionIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pending, 10));
                        for (final BodyState state : pending) {
                            sectionIds.add(state.section);
                        }
                        // The LinkedHashSet removes repeated sections but keeps first-seen order;
                        // for example 4,2,4 becomes 4,2.
                        final int[] sections = CollectionsKt.toIntArray(CollectionsKt.toList(new LinkedHashSet<>(sectionIds)));
                        // With no sections nothing happens: no toast is shown and revealing stays
                        // unchanged.
                        if (sections.length != 0) {
                            Iterable<LayerState> layers = (Iterable<LayerState>) MainActivity.loadLayers().getFirst();
                            List<LayerState> visibleLayers = new ArrayList<>();
                            for (final LayerState layerState : layers) {
                                // The layers collected here are those with the locked flag set.
                                // Their ids plus the chosen layer form the set to show, and the
                                // set keeps the chosen id only once if it is already present.
                                if (layerState.locked) visibleLayers.add(layerState);
                            }
                            List<Integer> visibleLayerIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(visibleLayers, 10));
                            for (final LayerState layerState : visibleLayers) {
                                visibleLayerIds.add(layerState.id);
                            }
                            final Set<Integer> visibleIdSet = CollectionsKt.toSet(visibleLayerIds);
                            LinkedHashSet<Integer> showIds = new LinkedHashSet<>(MapsKt.mapCapacity(visibleIdSet.size() + 1));
                            showIds.addAll(visibleIdSet);
                            showIds.add(layerId);
                            self2.revealing = true;
                            // The count in the message is the layer's objects minus its loaded
                            // ones.
                            self2.showToast("正在解算 " + (layer.objects - layer.loaded) + " 个实体…");
                            // The current mesh generation is captured here and passed, along with
                            // the source file, sections and layer ids, to SectionsLoadTask on a
                            // new named thread.
                            final long generation = Native.instance.meshGeneration();
                            Closer.startNamedThread("nx-reveal", new SectionsLoadTask(sourceFile, sections, showIds, self2, generation), 23);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default -> {
                final String text = (String) arg;
                // Any other kind posts the text to the UI thread, wrapped in a runnable of kind 6.
                self.runOnUiThread(new androidx.activity.TargetArgumentRunnable(self, 6, text));
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * A null URI returns without any action.
     */
    public void onResult(final Object uri) {
        final MainActivity self = activity;
        final Uri toOpen = (Uri) uri;
        if (toOpen == null) return;
        try {
            // Tries to keep read access to the URI after restarts. Any failure is ignored, and the
            // URI is still opened.
            self.getContentResolver().takePersistableUriPermission(toOpen, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        self.openUri(toOpen);
    }

    @SuppressWarnings("unchecked")
    @Override public Object invoke(final Object a, final Object b) {
        final MainActivity self = activity;
        int idx;
        switch (kind) {
            case 2 -> {
                final SceneData key = (SceneData) a;
                final String error = (String) b;
                final DrawingFrameLoad ui = self.pendingFrameFor(key);
                if (ui != null) {
                    // Failure hides the loading UI the same way success does, but leaves the bar's
                    // progress value as it is.
                    self.loadingText = null;
                    self.stopProgressLoop();
                    ProgressBar bar = self.loadingBar;
                    if (bar == null) { Intrinsics.throwUninitializedPropertyAccessException("bar"); throw null; }
                    bar.setIndeterminate(false);
                    View loading = self.loadingPanel;
                    if (loading == null) { Intrinsics.throwUninitializedPropertyAccessException("loading"); throw null; }
                    loading.setVisibility(View.GONE);
                    // hasModel is cleared only if this load never reached ready, so an error after
                    // success leaves it set.
                    if (!ui.ready) self.hasModel = false;
                    // errorReported limits the log entry and toast to once per load.
                    if (!ui.errorReported) {
                        ui.errorReported = true;
                        final String msg = self.getString(R.string.drawing_frame_failed, ui.name, error);
                        Log.w("xyhone", msg);
                        self.showToast(msg);
                    }
                }
                return Unit.INSTANCE;
            }
            // Arrow cases do not fall through. Every kind returns Unit.INSTANCE after the switch.
            case 4 -> {
                final float dx = (Float) a, dy = (Float) b;
                // Posts a ShowPartActionsTask carrying dx and dy to the UI thread.
                self.runOnUiThread(new ShowPartActionsTask(self, dx, dy));
            }
            case 8 -> {
                final Iterable<Number> ids = (List<Number>) a;
                final boolean show = (Boolean) b;
                self.invalidateTree();
                final int total = Native.instance.partCount();
                final boolean[] flags = new boolean[total];
                // Starts from every part's current shown state, so parts not in ids keep theirs;
                // listed in-range ids take the new value.
                for (idx = 0; idx < total; idx++) flags[idx] = Native.instance.isPartShown(idx);
                for (final Number n : ids) {
                    final int id = n.intValue();
                    if (id >= 0 && id < total) flags[id] = show;
                }
                Native.instance.setPartVisibility(flags);
                TreeAdapter tree = self.treeAdapter;
                if (tree == null) { Intrinsics.throwUninitializedPropertyAccessException("treeAdapter"); throw null; }
                // Tree rows are refreshed so they reflect the new visibility flags.
                tree.refreshVisibleViews();
                TouchSurfaceView surface = self.view3d;
                if (surface == null) { Intrinsics.throwUninitializedPropertyAccessException("view3d"); throw null; }
                surface.requestRender();
            }
            default -> {
                final LayerState layer = (LayerState) a;
                final boolean visible = (Boolean) b;
                // Any other kind sets one layer's visibility in Native.instance, then re-renders
                // and refreshes the layer panel.
                Native.instance.setLayerVisible(layer.id, visible);
                TouchSurfaceView surface = self.view3d;
                if (surface == null) { Intrinsics.throwUninitializedPropertyAccessException("view3d"); throw null; }
                surface.requestRender();
                self.refreshLayerPanel();
            }
        }
        return Unit.INSTANCE;
    }
}
