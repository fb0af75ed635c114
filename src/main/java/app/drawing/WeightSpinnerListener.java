/*
 * Handles selections in the weight-estimate spinner. Each selection is turned into part indices,
 * any earlier result is cleared, the spinner is disabled and a named background thread is started
 * that runs WeightCalcTask. Each selection increments the shared counter, and both the new value
 * as a token and the counter holder go to the task, together with the shared result and
 * dialog-state holders.
 */
package app.drawing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class WeightSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final ArrayList parts;
    public final Ref.IntRef counter;
    public final Ref.ObjectRef result;
    public final Spinner spinner;
    public final TextView label;
    /**
     * Holds the Activity passed in; ToolTask passes its MainActivity here.
     */
    public final Activity dialog;
    public final long generation;
    public final Ref.BooleanRef dialogState;
    public final EditText input;
    public final SharedPreferences prefs;

    public WeightSpinnerListener(ArrayList arrayList, Ref.IntRef counter, Ref.ObjectRef keyHolder, Spinner spinner, TextView textView, Activity activityRef, long generation, Ref.BooleanRef dialogState, EditText editText, SharedPreferences sharedPreferences) {
        parts = arrayList;
        this.counter = counter;
        result = keyHolder;
        this.spinner = spinner;
        label = textView;
        dialog = activityRef;
        this.generation = generation;
        this.dialogState = dialogState;
        input = editText;
        prefs = sharedPreferences;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // 第 0 项表示全部可见零件
        final int[] selected = position == 0 ? CollectionsKt.toIntArray(parts) : new int[]{((Number) parts.get(position - 1)).intValue()};
        Ref.IntRef counter = this.counter;
        int next = counter.element + 1;
        counter.element = next;
        int token = next;
        // The result is cleared before the thread starts, so the volume from the previous
        // selection is no longer available to the other holders.
        result.element = null;
        // The spinner stays disabled until the task enables it again. This class never re-enables
        // it.
        this.spinner.setEnabled(false);
        this.label.setText("正在检查网格并计算体积…");
        Closer.startNamedThread("weight-estimate", new WeightCalcTask(this, dialog, generation, selected, dialogState, token, counter, this.spinner, this.label, result, input, prefs), 23);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
