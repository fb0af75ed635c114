/*
 * Handles a menu click by running the branch picked by the action code fixed at construction,
 * acting on the held MainActivity and the shared Native singleton. Most branches finish by asking
 * the 3D surface to redraw. The part-selection branches copy the selected index, face and
 * generation, clear the selection, and act only if that generation still equals Native's mesh
 * generation, so a selection made on an earlier mesh is dropped. When the activity's explodeBar,
 * view3d or treeAdapter is unset, a branch that needs it throws an uninitialized-property
 * exception.
 */
package app.drawing;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class MenuActionListener implements View.OnClickListener {
    /**
     * Picks the onClick branch: 0 to 14 each have their own case, and any other value runs the
     * section reset in the default branch.
     */
    public final int action;
    /**
     * The activity whose fields and methods every branch reads or changes.
     */
    public final MainActivity ctx;

    public MenuActionListener(MainActivity context, int action) {
        this.action = action;
        this.ctx = context;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                UpdateManager.checkForUpdates(ctx, true);
                return;
            // Collapses the explode slider to 0 and switches Native to view 0; unlike action 2,
            // this runs even when the slider is disabled.
            case 1:
                ProgressBar progressBar = ctx.explodeBar;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("explodeBar");
                    throw null;
                }
                progressBar.setProgress(0);
                Native.INSTANCE.setView(0);
                TouchSurfaceView renderSurface = ctx.view3d;
                if (renderSurface != null) {
                    renderSurface.requestRender();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
            // Works only while the explode slider is enabled: it shows every part, moves the
            // slider to its maximum and switches Native to view 1. A disabled slider makes the
            // click do nothing.
            case 2:
                View explodeBar = ctx.explodeBar;
                if (explodeBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("explodeBar");
                    throw null;
                } else if (explodeBar.isEnabled()) {
                    Native instance = Native.INSTANCE;
                    instance.setAllPartsVisible(true);
                    ProgressBar progressBar2 = ctx.explodeBar;
                    if (progressBar2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("explodeBar");
                        throw null;
                    }
                    progressBar2.setProgress(progressBar2.getMax());
                    instance.setView(1);
                    TouchSurfaceView renderSurface2 = ctx.view3d;
                    if (renderSurface2 != null) {
                        renderSurface2.requestRender();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("view3d");
                        throw null;
                    }
                } else {
                    return;
                }
            // An empty list returns before any dialog opens.
            case 3:
                if (ctx.cutItems.isEmpty()) {
                    return;
                }
                List<CutItem> list = ctx.cutItems;
                int partCount;
                if (list != null && list.isEmpty()) {
                    partCount = 0;
                } else {
                    Iterator it = list.iterator();
                    partCount = 0;
                    while (it.hasNext()) {
                        // Only items with the operation flag are counted for the title, while the
                        // dialog lists the whole list; 5 items with 3 flagged give a title count
                        // of 3. The counter throws instead of wrapping past Integer.MAX_VALUE.
                        if (((CutItem) it.next()).operation && ++partCount < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
                new AlertDialog.Builder(ctx).setTitle("刀轨工序（" + partCount + " 条）").setAdapter(new CutListAdapter(ctx, list), new ListItemClickListener(ctx, 0)).setNegativeButton("取消", null).show();
                return;
            case 4:
                // The same action toggles playback, chosen by the activity's toolpathPlaying flag.
                if (ctx.toolpathPlaying) {
                    ctx.pausePlayback();
                    return;
                } else {
                    ctx.playToolpath();
                    return;
                }
            case 5:
                ctx.showToolpathDialog();
                return;
            case 6:
                // The selection is copied into locals first, and only these copies are used after
                // clearPartSelection runs.
                MainActivity activity = ctx;
                int partIndex = activity.selectedPartIndex;
                long generation = activity.selectionGeneration;
                boolean hasSelection = activity.partIsolated;
                activity.clearPartSelection();
                // A negative index or a stale generation leaves only the cleared selection.
                if (partIndex >= 0) {
                    Native instance2 = Native.INSTANCE;
                    if (generation == instance2.meshGeneration()) {
                        // This toggles isolation: when a part is already isolated, all parts are
                        // shown again; otherwise every part is hidden except the selected one and
                        // a hint toast is shown.
                        if (hasSelection) {
                            instance2.setAllPartsVisible(true);
                            instance2.setView(0);
                            TouchSurfaceView renderSurface3 = ctx.view3d;
                            if (renderSurface3 != null) {
                                renderSurface3.requestRender();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                                throw null;
                            }
                        } else {
                            instance2.setAllPartsVisible(false);
                            instance2.setPartVisible(partIndex, true);
                            instance2.setView(0);
                            TouchSurfaceView renderSurface4 = ctx.view3d;
                            if (renderSurface4 != null) {
                                renderSurface4.requestRender();
                                ctx.showToast("只显示这一个零件，长按零件可返回");
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                                throw null;
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 7:
                MainActivity activity2 = ctx;
                int hiddenIndex = activity2.selectedPartIndex;
                long hiddenGeneration = activity2.selectionGeneration;
                activity2.clearPartSelection();
                Native instance3 = Native.INSTANCE;
                // Besides the generation check, the index must lie within Native's current part
                // count, so an out-of-range part is never hidden.
                if (hiddenGeneration != instance3.meshGeneration() || hiddenIndex < 0 || hiddenIndex >= instance3.partCount()) {
                    return;
                }
                // The tree is invalidated before the part is hidden, and its visible rows are
                // refreshed afterwards, so the model tree matches the new visibility.
                ctx.invalidateTree();
                instance3.setPartVisible(hiddenIndex, false);
                TreeAdapter adapter = ctx.treeAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("treeAdapter");
                    throw null;
                }
                adapter.refreshVisibleViews();
                TouchSurfaceView renderSurface5 = ctx.view3d;
                if (renderSurface5 != null) {
                    renderSurface5.requestRender();
                    ctx.showToast("已隐藏，可在模型树中恢复显示");
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
            case 8:
                MainActivity activity3 = ctx;
                int colorPartIndex = activity3.selectedPartIndex;
                int faceIndex = activity3.selectedFace;
                long colorGeneration = activity3.selectionGeneration;
                activity3.clearPartSelection();
                // The colour dialog opens only for a valid selection on the current mesh; the
                // generation and part index are passed on with the face index.
                if (colorPartIndex < 0 || colorGeneration != Native.INSTANCE.meshGeneration()) {
                    return;
                }
                // With faceIndex 0 only the whole-solid item is offered, so item positions depend
                // on faceIndex. That is why the listener receives it.
                new AlertDialog.Builder(ctx).setTitle("修改颜色").setItems((faceIndex > 0 ? new String[]{"当前面颜色", "整个实体颜色"} : new String[]{"整个实体颜色"}), new ColorPickerClickListener(ctx, colorGeneration, colorPartIndex, faceIndex, 0)).setNegativeButton("取消", null).show();
                return;
            case 9:
                // The device code shown is computed by Native from the activity's device id. The
                // second line shows lastOpenedName, or a fixed placeholder when it is empty.
                String deviceCode = Native.INSTANCE.licenseDeviceCode(ctx.deviceId());
                // The positive and neutral buttons share ListItemClickListener and are told apart
                // only by codes 1 and 2.
                new AlertDialog.Builder(ctx).setTitle("序元3D · 联网授权").setMessage("设备码：" + deviceCode + "\n" + (ctx.lastOpenedName.length() == 0 ? "尚未激活" : ctx.lastOpenedName) + "\n\n首次联网自动试用六个月，成功联网后最长可离线使用七天。续期请联系客服：10000000000。\n\n更新会保留现有授权和最近文件。").setPositiveButton("检查更新", new ListItemClickListener(ctx, 1)).setNeutralButton("刷新授权", new ListItemClickListener(ctx, 2)).setNegativeButton("关闭", null).show();
                return;
            // Actions 10 and 11 show or hide every part through the activity rather than directly
            // through Native.
            case 10:
                ctx.setAllPartsVisible(true);
                return;
            case 11:
                ctx.setAllPartsVisible(false);
                return;
            case 12:
                ctx.setToolMode(2);
                return;
            // Actions 13 and 14 switch the tree panel to tab 0 or tab 1.
            case 13:
                ctx.setTreeTab(0);
                return;
            case 14:
                ctx.setTreeTab(1);
                return;
            default:
                ctx.clearPartSelection();
                Native.INSTANCE.sectionReset();
                // Unlike the other fields, a missing section bar is skipped instead of throwing;
                // when present it is set to 500.
                ProgressBar sectionBarField = ctx.sectionBar;
                if (sectionBarField != null) {
                    sectionBarField.setProgress(500);
                }
                // Toolpath status is refreshed after the section reset so it reflects the reset
                // state before the redraw.
                ctx.refreshToolpathStatus();
                TouchSurfaceView renderSurface6 = ctx.view3d;
                if (renderSurface6 != null) {
                    renderSurface6.requestRender();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("view3d");
                    throw null;
                }
        }
    }
}
