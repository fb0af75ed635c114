package app.drawing;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import callback.ResultCallback;
import collections.CollectionUtil;
import collections.ListUtil;
import collections.MapUtil;
import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;
import core.InsetsListener;
import core.Numbers;
import core.WindowInsetsHolder;
import function.ErrorListener;
import function.Job;
import lang.Arguments;
import result.Done;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One class serves several callbacks. kind picks the behavior in each method, and kinds without
 * their own case fall to default.
 */
public final class ResultHandler implements Job, ErrorListener, InsetsListener, ResultCallback {

    public final int kind;

    public final MainActivity activity;

    public ResultHandler(final MainActivity win, final int op) {
        this.kind = op; this.activity = win;
     }

    /**
     * Padding is recomputed from the base value plus the top inset, so repeated inset dispatches
     * do not accumulate.
     */
    @Override public WindowInsetsHolder applyInsets(final View view, final WindowInsetsHolder insets) {
        final MainActivity self = activity;
        switch (kind) {
            // This kind also zeroes left, right and bottom padding. The others keep the view's
            // existing values.
            case 5 -> {
                final int top = insets.impl.getInsets(1).top;
                view.setPadding(0, self.dpToPx(4) + top, 0, 0);
                return insets;
            }
            case 6 -> {
                final int top = insets.impl.getInsets(1).top;
                view.setPadding(view.getPaddingLeft(), self.dpToPx(12) + top, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
            default -> {
                final int top = insets.impl.getInsets(1).top;
                view.setPadding(view.getPaddingLeft(), self.dpToPx(12) + top, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override public Object invoke(final Object partSj) {
        final MainActivity self = activity;
        switch (kind) {
            case 0 -> {
                final float dy = (Float) partSj;
                // While paused, a drag scrubs the toolpath by 0.1 per unit of dy. While playing,
                // it scales speed instead.
                if (!self.toolpathPlaying) {
                    MainActivity.seekToolpathDefault(self, self.toolpathPos + 0.1f * dy, 2);
                } else {
                    // Speed is scaled by 1.02^dy, so dy = 10 multiplies it by about 1.22. The
                    // result is clamped to [0.5, 20000].
                    self.playSpeed = Numbers.clamp(self.playSpeed * (float) Math.pow(1.02, dy), 0.5f, 20000.0f);
                    self.refreshToolpathStatus();
                }
                return Done.INSTANCE;
            }
            case 1 -> {
                final SceneData key = (SceneData) partSj;
                final DrawingFrameLoad ui = self.cachedDrawingView(key);
                // The ready flag makes this run once per frame view. Later calls for the same view
                // do nothing.
                if (ui != null && !ui.ready) {
                    ui.ready = true;
                    self.hasModel = true;
                    self.loadingText = null;
                    self.cancelPendingFrame();
                    ProgressBar bar = self.loadingBar;
                    if (bar == null) { Arguments.throwUninitialized("bar"); throw null; }
                    bar.setIndeterminate(false);
                    ProgressBar bar2 = self.loadingBar;
                    if (bar2 == null) { Arguments.throwUninitialized("bar"); throw null; }
                    bar2.setProgress(bar2.getMax());
                    View loading = self.loadingPanel;
                    if (loading == null) { Arguments.throwUninitialized("loading"); throw null; }
                    // 8 is View.GONE.
                    loading.setVisibility(8);
                    Log.i("xyhone", self.getString(R.string.drawing_frame_ready_log, ui.name));
                    if (ui.saveThumbnail) self.saveThumbnail(ui.storageName, ui.generation);
                }
                return Done.INSTANCE;
            }
            case 3 -> {
                final String ok = (String) partSj;
                self.statusText = ok;
                if (self.is2D && self.toolStatus != null) self.updateToolStatus();
                return Done.INSTANCE;
            }
            case 9 -> {
                // Shows only the listed parts and hides all others. Ids outside [0, partCount) are
                // ignored.
                final List<Number> ids = (List<Number>) partSj;
                self.clearPartSelection();
                self.clearTree();
                final int total = Native.instance.partCount();
                final boolean[] show = new boolean[total];
                for (final Number number : ids) {
                    final int id = number.intValue();
                    if (id >= 0 && id < total) show[id] = true;
                }
                Native.instance.setPartVisibility(show);
                self.activeTab = 0;
                self.updateToolButtons();
                Native.instance.setView(0);
                RenderSurface surface = self.view3d;
                if (surface == null) { Arguments.throwUninitialized("view3d"); throw null; }
                surface.requestRender();
                self.showToast("只显示这一个零件，长按零件可返回");
                return Done.INSTANCE;
            }
            case 10 -> {
                final String ok = (String) partSj;
                return self.partThumbnailFile(ok);
            }
            case 13 -> {
                final FontItem layer = (FontItem) partSj;
                final int layerId = layer.id;
                final MainActivity self2 = activity;
                // The revealing flag blocks a second reveal while one is running. It is set before
                // the worker thread starts.
                if (self2.revealing) {
                    self2.showToast("正在加载，请稍候");
                } else {
                    final File sourceFile = new File(self2.recentDir(), self2.fileKey);
                    // The empty fileKey check comes first, because an empty name resolves to the
                    // directory itself.
                    if (self2.fileKey.length() == 0 || !sourceFile.exists()) {
                        self2.showToast("找不到原始档案，请重新打开这个文件");
                    } else {
                        Iterable<BodyState> objects = MainActivity.loadObjects();
                        List<BodyState> pending = new ArrayList<>();
                        for (final BodyState state : objects) {
                            // Collects bodies not yet shown that are either on this layer or
                            // already loaded.
                            if ((state.layer == layerId && !state.savedShown) || (state.loaded && !state.savedShown)) {
                                pending.add(state);
                            }
                        }
                        List<Integer> sectionIds = new ArrayList<>(ListUtil.sizeOrDefault(pending));
                        for (final BodyState state : pending) {
                            sectionIds.add(state.section);
                        }
                        // LinkedHashSet drops duplicate section ids and keeps first-seen order.
                        final int[] visible = CollectionUtil.toIntArray(CollectionUtil.toList(new LinkedHashSet<>(sectionIds)));
                        if (visible.length != 0) {
                            Iterable<FontItem> fonts = (Iterable<FontItem>) MainActivity.loadLayers().first;
                            List<FontItem> visibleLayers = new ArrayList<>();
                            for (final FontItem font : fonts) {
                                if (font.visible) visibleLayers.add(font);
                            }
                            List<Integer> visibleLayerIds = new ArrayList<>(ListUtil.sizeOrDefault(visibleLayers));
                            for (final FontItem font : visibleLayers) {
                                visibleLayerIds.add(font.id);
                            }
                            final Set<Integer> hidden = CollectionUtil.toSet(visibleLayerIds);
                            // Holds the ids of every currently visible layer plus this layer.
                            Set<Integer> hideIds = new LinkedHashSet<>(MapUtil.capacity(hidden.size() + 1));
                            hideIds.addAll(hidden);
                            hideIds.add(layerId);
                            self2.revealing = true;
                            self2.showToast("正在解算 " + (layer.entityCount - layer.solvedCount) + " 个实体…");
                            // The mesh generation at launch is handed to the task together with
                            // the sections.
                            final long generation = Native.instance.meshGeneration();
                            StdLangKt.startNamedThread("nx-reveal", new SectionsLoadTask(sourceFile, visible, hideIds, self2, generation), 23);
                        }
                    }
                }
                return Done.INSTANCE;
            }
            default -> {
                final String ok = (String) partSj;
                self.runOnUiThread(new androidx.activity.p_2(self, 6, ok));
                return Done.INSTANCE;
            }
        }
    }

    @Override public void onResult(final Object uri) {
        final MainActivity self = activity;
        final Uri toOpen = (Uri) uri;
        // A null uri means nothing was picked, so nothing is opened.
        if (toOpen == null) return;
        try {
            // Flag 1 requests persistent read access. A failure is ignored and the uri is still
            // opened for this session.
            self.getContentResolver().takePersistableUriPermission(toOpen, 1);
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
                final String ok = (String) b;
                final DrawingFrameLoad ui = self.cachedDrawingView(key);
                if (ui != null) {
                    self.loadingText = null;
                    self.cancelPendingFrame();
                    ProgressBar bar = self.loadingBar;
                    if (bar == null) { Arguments.throwUninitialized("bar"); throw null; }
                    bar.setIndeterminate(false);
                    View loading = self.loadingPanel;
                    if (loading == null) { Arguments.throwUninitialized("loading"); throw null; }
                    loading.setVisibility(8);
                    // hasModel is cleared only when this view never reached ready.
                    if (!ui.ready) self.hasModel = false;
                    // errorReported limits the log and toast to once per frame view.
                    if (!ui.errorReported) {
                        ui.errorReported = true;
                        final String msg = self.getString(R.string.drawing_frame_failed, ui.name, ok);
                        Log.w("xyhone", msg);
                        self.showToast(msg);
                    }
                }
                return Done.INSTANCE;
            }
            // Arrow cases do not fall through. Every kind returns Done.INSTANCE after the switch.
            case 4 -> {
                final float dx = (Float) a, dy = (Float) b;
                self.runOnUiThread(new ShowPartActionsTask(self, dx, dy));
            }
            case 8 -> {
                final Iterable<Number> ids = (List<Number>) a;
                final boolean show = (Boolean) b;
                self.invalidateTree();
                final int total = Native.instance.partCount();
                // Starts from each part's current visibility, so only the listed ids change.
                // Out-of-range ids are ignored.
                final boolean[] flags = new boolean[total];
                for (idx = 0; idx < total; idx++) flags[idx] = Native.instance.isPartShown(idx);
                for (final Number n : ids) {
                    final int id = n.intValue();
                    if (id >= 0 && id < total) flags[id] = show;
                }
                Native.instance.setPartVisibility(flags);
                TreeAdapter tree = self.treeAdapter;
                if (tree == null) { Arguments.throwUninitialized("treeAdapter"); throw null; }
                tree.refreshVisibleViews();
                RenderSurface surface = self.view3d;
                if (surface == null) { Arguments.throwUninitialized("view3d"); throw null; }
                surface.requestRender();
            }
            default -> {
                final FontItem layer = (FontItem) a;
                final boolean visible = (Boolean) b;
                Native.instance.setLayerVisible(layer.id, visible);
                RenderSurface surface = self.view3d;
                if (surface == null) { Arguments.throwUninitialized("view3d"); throw null; }
                surface.requestRender();
                self.refreshLayerPanel();
            }
        }
        return Done.INSTANCE;
    }
}
