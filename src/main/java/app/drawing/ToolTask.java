/*
 * A Function0 that carries a MainActivity and a fixed kind, and runs one activity action when
 * invoked: loading messages, tool button clicks, building the 2D measure toolbar, native tool or
 * section commands followed by a 3D re-render, preparing the mesh cache directory, or opening the
 * weight-estimate dialog. The measure toolbar built here creates another ToolTask of kind 16 for
 * its clear button. Branches that read late-initialized activity views such as toolRow,
 * loadingBar, view3d or labelOverlay throw an uninitialized-property exception if those views are
 * not set yet. The weight dialog passes shared Ref holders to WeightSpinnerListener,
 * PrefsTextWatcher and DismissListener, which compute and show the result.
 */
package app.drawing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.TargetArgumentRunnable;

import app.text.LabelLineParser;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one activity action chosen by kind. Kind 15 returns the system font list and kind 18
 * returns the mesh cache directory; every other branch returns Unit.INSTANCE. Any kind above 21
 * falls into the default branch.
 */
public final class ToolTask implements Function0 {
    /**
     * Chooses the switch branch in invoke and is fixed at construction. Negative values also reach
     * the default branch.
     */
    public final int kind;
    public final MainActivity activity;

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                activity.showLoading(R.string.drawing_reading_cache);
                return Unit.INSTANCE;
            }
            case 1: {
                activity.showLoading(R.string.drawing_reading_file);
                return Unit.INSTANCE;
            }
            case 2: {
                activity.showLoading(R.string.drawing_reading_objects);
                return Unit.INSTANCE;
            }
            case 3: {
                // Kind 3 clears the loading text and switches the bar from an indeterminate
                // spinner to determinate progress.
                activity.loadingText = null;
                ProgressBar progressBar = activity.loadingBar;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bar");
                    throw null;
                }
                progressBar.setIndeterminate(false);
                return Unit.INSTANCE;
            }
            case 4: {
                activity.showLoading(R.string.drawing_preparing_display);
                return Unit.INSTANCE;
            }
            case 5: {
                activity.onToolButtonClick(1);
                return Unit.INSTANCE;
            }
            case 6: {
                activity.onToolButtonClick(2);
                return Unit.INSTANCE;
            }
            case 7: {
                // Kind 7 builds the measure toolbar only in 2D. In 3D the same tap becomes tool
                // button 3.
                if (activity.is2D) {
                    HashMap buttons = activity.modeButtons;
                    // Measuring needs a 2D view with a loaded model and a drawing. Without them
                    // only the toast is shown and no state changes.
                    boolean open = activity.is2D && activity.hasModel;
                    if (open) {
                        DrawingView drawingView = activity.view2d;
                        if (drawingView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("view2d");
                            throw null;
                        }
                        open = drawingView.getDrawing() != null;
                    }
                    if (!open) {
                        activity.showToast(activity.getString(R.string.drawing_measure_open_first));
                        return Unit.INSTANCE;
                    }
                    // The measuring state is read before resetView runs, so the decision uses the
                    // state from before the reset. If tab 3 was already measuring, the tap only
                    // resets the view and refreshes the buttons, which turns measuring off instead
                    // of rebuilding the toolbar.
                    boolean wasMeasuring = activity.activeTab == 3 && activity.measureMode != 0;
                    activity.resetView();
                    if (wasMeasuring) {
                        activity.updateToolButtons();
                        return Unit.INSTANCE;
                    }
                    activity.activeTab = 3;
                    LinearLayout toolRow = activity.toolRow;
                    if (toolRow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolRow");
                        throw null;
                    }
                    // Both rows are emptied before new buttons are added, so repeated taps do not
                    // stack up duplicate buttons.
                    toolRow.removeAllViews();
                    LinearLayout toolRow2 = activity.toolRow2;
                    if (toolRow2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolRow2");
                        throw null;
                    }
                    toolRow2.removeAllViews();
                    // Clearing modeButtons drops entries from any earlier toolbar, so the map
                    // holds only the four measure buttons added below, keyed by mode.
                    buttons.clear();
                    // Button order is point distance (mode 1), line distance (4), angle (2) and
                    // diameter (3). The map keys are mode numbers, not positions, so key 4 is the
                    // second button.
                    for (Pair entry : (List<Pair>) CollectionsKt.listOf(new Pair[]{new Pair(1, Integer.valueOf(R.string.drawing_measure_point_distance)), new Pair(4, Integer.valueOf(R.string.drawing_measure_line_distance)), new Pair(2, Integer.valueOf(R.string.drawing_measure_angle_short)), new Pair(3, Integer.valueOf(R.string.drawing_measure_diameter_short))})) {
                        int mode = ((Number) entry.getFirst()).intValue();
                        int labelRes = ((Number) entry.getSecond()).intValue();
                        Integer key = Integer.valueOf(mode);
                        LinearLayout buttonRow = activity.toolRow;
                        if (buttonRow == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("toolRow");
                            throw null;
                        }
                        buttons.put(key, MainActivity.addResourceButton(activity, buttonRow, labelRes, new ToolOrSectionTask(activity, mode, 1)));
                    }
                    LinearLayout clearRow = activity.toolRow2;
                    if (clearRow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolRow2");
                        throw null;
                    }
                    // The clear button gets its own row and uses kind 16, which applies the
                    // current measure mode again.
                    MainActivity.addResourceButton(activity, clearRow, R.string.drawing_measure_clear, new ToolTask(activity, 16));
                    View rowView = activity.toolRow;
                    if (rowView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolRow");
                        throw null;
                    }
                    rowView.setVisibility(View.VISIBLE);
                    View rowView2 = activity.toolRow2;
                    if (rowView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolRow2");
                        throw null;
                    }
                    rowView2.setVisibility(View.VISIBLE);
                    // The toolbar starts in mode 1, point distance, and the tool buttons are then
                    // refreshed against that mode.
                    activity.setMeasureMode(1);
                    activity.updateToolButtons();
                } else {
                    activity.onToolButtonClick(3);
                }
                return Unit.INSTANCE;
            }
            case 8: {
                activity.onToolButtonClick(4);
                return Unit.INSTANCE;
            }
            case 9: {
                activity.onToolButtonClick(5);
                return Unit.INSTANCE;
            }
            case 10: {
                activity.checkActivation(true);
                return Unit.INSTANCE;
            }
            case 11: {
                activity.updateRecentText();
                return Unit.INSTANCE;
            }
            case 12: {
                View labels = activity.labelOverlay;
                if (labels != null) {
                    // Labels come from native toolLabels, mapped through LabelLineParser. The update
                    // is posted to the overlay's message queue rather than applied directly.
                    labels.post(new TargetArgumentRunnable(labels, 5, SequencesKt.toList(SequencesKt.mapNotNull(StringsKt.lineSequence(Native.instance.toolLabels()), new LabelLineParser(16)))));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("labels");
                throw null;
            }
            case 13: {
                // Kinds 13 and 14 do no work themselves. They post MainBackgroundTask variants 4
                // and 1 to the UI thread, so they can be invoked from any thread.
                activity.runOnUiThread(new MainBackgroundTask(activity, 4));
                return Unit.INSTANCE;
            }
            case 14: {
                activity.runOnUiThread(new MainBackgroundTask(activity, 1));
                return Unit.INSTANCE;
            }
            case 15: {
                return SystemFontLoader.INSTANCE.getSystemFonts(activity).directory;
            }
            case 16: {
                // Setting the measure mode to its current value. The measure toolbar's clear
                // button uses this kind.
                activity.setMeasureMode(activity.measureMode);
                return Unit.INSTANCE;
            }
            case 17: {
                activity.scheduleTreeRefresh();
                return Unit.INSTANCE;
            }
            case 18: {
                // The cache key is the app's last update time written as a decimal string. If the
                // package lookup throws, the key stays "0".
                String version = "0";
                try {
                    version = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime);
                } catch (Exception e) {
                    // 取不到更新时间时沿用 "0"
                }
                File file = new File(activity.getFilesDir(), "mesh");
                // mkdirs makes sure the "mesh" parent exists and changes nothing if it is already
                // there. listFiles returns null if the path is not a readable directory, and the
                // cleanup is then skipped.
                file.mkdirs();
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        // 删除其他版本留下的网格缓存
                        if (!Intrinsics.areEqual(child.getName(), version)) {
                            // walkBottomUp visits children before their parent, so each directory
                            // is already empty when its own delete runs.
                            Iterator it = FilesKt.walkBottomUp(child).iterator();
                            boolean deleted = true;
                            while (it.hasNext()) {
                                File entry = (File) it.next();
                                deleted = (entry.delete() || !entry.exists()) && deleted;
                            }
                        }
                    }
                }
                // Only the "mesh" parent has been created. The returned versioned subdirectory may
                // not exist yet.
                return new File(file, version);
            }
            case 19: {
                // Kind 19 sets sub-mode 2 on the activity and on the native side, and fetches the
                // tool box with argument true. Kind 21 checks this sub-mode and keeps that box.
                activity.toolSubMode = 2;
                Native.instance.toolSub(2);
                activity.toolBox = Native.instance.toolBox(true);
                activity.refreshToolpathStatus();
                TouchSurfaceView view3d = activity.view3d;
                if (view3d != null) {
                    view3d.requestRender();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                throw null;
            }
            case 20: {
                // The mesh generation and the list of visible parts are captured when the dialog
                // opens. They go to the spinner listener, so later calculations use this snapshot.
                long meshGeneration = Native.instance.meshGeneration();
                int[] partTriangleCounts = Native.instance.partTriangleCounts();
                // Example: counts {120, 0, 50} with part 2 hidden leave only index 0. An empty
                // count array gives the range 0..-1, which yields no indices.
                IntRange range = new IntRange(0, partTriangleCounts.length - 1);
                ArrayList visibleParts = new ArrayList<>();
                Iterator iterator = range.iterator();
                // 只保留有三角面且当前可见的零件
                while (true) {
                    IntIterator rangeIterator = (IntIterator) iterator;
                    if (!rangeIterator.hasNext()) {
                        break;
                    }
                    // The range iterator yields boxed Integers, so visibleParts holds Integer part
                    // indices.
                    Object part = rangeIterator.next();
                    int index = ((Number) part).intValue();
                    if (partTriangleCounts[index] > 0 && Native.instance.isPartVisible(index)) {
                        visibleParts.add(part);
                    }
                }
                if (visibleParts.isEmpty()) {
                    Toast.makeText(activity, "没有可见的三维零件", Toast.LENGTH_SHORT).show();
                    return Unit.INSTANCE;
                }
                // The private "weight" preferences supply the last density under key "density",
                // with "7.85" used when none is saved. The same preferences go to the text watcher
                // and the spinner listener.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("weight", Context.MODE_PRIVATE);
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                int padH = Closer.dpToPx(activity, 22);
                int padV = Closer.dpToPx(activity, 12);
                content.setPadding(padH, padV, padH, padV);
                scrollView.addView(content);
                Closer.addTextRow(activity, content, "计算范围（按打开面板时的可见状态）");
                Spinner spinner = new Spinner(activity);
                // Spinner position 0 is the entry for all visible parts. Position p from 1 upward
                // maps to visibleParts[p-1].
                List list = Closer.singletonListOf("全部当前可见零件（" + visibleParts.size() + " 个）");
                ArrayList partLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(visibleParts, 10));
                int count = visibleParts.size();
                for (int i = 0; i < count; i++) {
                    int index = ((Number) visibleParts.get(i)).intValue();
                    // Labels show the index plus one, so part index 0 appears as "1 · name".
                    partLabels.add((1 + index) + " · " + Native.instance.partName(index));
                }
                spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, CollectionsKt.plus(list, (Iterable) partLabels)));
                content.addView(spinner);
                Closer.addTextRow(activity, content, "材料预设（点击填入，也可自行修改）");
                LinearLayout presetRow = new LinearLayout(activity);
                content.addView(presetRow);
                Closer.addTextRow(activity, content, "密度（g/cm³）");
                final EditText editText = new EditText(activity);
                // The field accepts decimal numbers. Each preset button writes its value into it
                // through ActionClickListener, and the custom preset writes an empty string.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setSingleLine(true);
                editText.setHint("输入材料密度");
                editText.setText(sharedPreferences.getString("density", "7.85"));
                content.addView(editText);
                // Preset buttons are created after the EditText so each listener can hold a
                // reference to it. The row still appears above the field because presetRow was
                // added to the layout first.
                for (final Pair preset : (List<Pair>) CollectionsKt.listOf(new Pair[]{new Pair("钢 7.85", "7.85"), new Pair("铝合金 2.70", "2.70"), new Pair("自定义", "")})) {
                    String label = (String) preset.getFirst();
                    final String value = (String) preset.getSecond();
                    Button button = new Button(activity);
                    button.setText(label);
                    button.setTextSize(12.0f);
                    button.setOnClickListener(new ActionClickListener(editText, 2, value));
                    // Width 0 with weight 1 gives the three buttons equal widths across the row,
                    // each 48 dp tall.
                    presetRow.addView(button, new LinearLayout.LayoutParams(0, Closer.dpToPx(activity, 48), 1.0f));
                }
                // The status row first shows the checking message. The listeners that receive it
                // write the later results into it.
                final TextView status = Closer.addTextRow(activity, content, "正在检查网格并计算体积…");
                status.setTextSize(18.0f);
                Closer.addTextRow(activity, content, "测试版 · 网格估算\n参考密度不代表具体材料牌号。按所选零件分别计算后相加，重叠部分不扣除；剖切和爆炸显示不改变计算体积。\n仅统计已加载的所选零件，未加载的关联零件不计入。结果未达到 NX 精度认证，请用于对比测试。");
                // The same volume, dialogState and counter objects go to the text watcher, the
                // dismiss listener and the spinner listener, so all three share one state.
                final Ref.ObjectRef volume = new Ref.ObjectRef();
                final Ref.BooleanRef dialogState = new Ref.BooleanRef();
                // dialogState starts true. The dismiss listener and the spinner listener receive
                // the same holder.
                dialogState.element = true;
                // The counter starts at 0. Each spinner selection increments it and passes the new
                // value to its calculation as a token.
                final Ref.IntRef counter = new Ref.IntRef();
                editText.addTextChangedListener(new PrefsTextWatcher(volume, editText, status, sharedPreferences));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("重量估算");
                builder.setView(scrollView);
                // A positive button with a null listener still dismisses the dialog, which runs
                // the dismiss listener.
                builder.setPositiveButton("关闭", null);
                final Dialog dialog = builder.create();
                dialog.setOnDismissListener(new DismissListener(dialogState, 1, counter));
                // The listener is attached after the adapter. Spinner reports its initial position
                // 0 after layout, which starts the first calculation for all visible parts.
                spinner.setOnItemSelectedListener(new WeightSpinnerListener(visibleParts, counter, volume, spinner, status, activity, meshGeneration, dialogState, editText, sharedPreferences));
                dialog.show();
                return Unit.INSTANCE;
            }
            case 21: {
                // toolClear runs first. In sub-mode 2 the box fetched by kind 19 is kept rather
                // than fetched again.
                Native.instance.toolClear();
                if (activity.toolSubMode != 2) {
                    activity.toolBox = Native.instance.toolBox(false);
                }
                // After clearing, the toolpath status is refreshed and the 3D view redrawn, the
                // same steps kinds 19 and the default branch finish with.
                activity.refreshToolpathStatus();
                TouchSurfaceView view3d = activity.view3d;
                if (view3d != null) {
                    view3d.requestRender();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                throw null;
            }
            default: {
                // The default branch toggles the activity's flipped flag and the native section
                // side together, so the two stay in step.
                activity.flipped ^= true;
                Native.instance.sectionFlip();
                activity.refreshToolpathStatus();
                TouchSurfaceView view3d = activity.view3d;
                if (view3d != null) {
                    view3d.requestRender();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("view3d");
                throw null;
            }
        }
    }

    public ToolTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        activity = mainActivity;
    }
}
