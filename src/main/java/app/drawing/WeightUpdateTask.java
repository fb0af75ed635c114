package app.drawing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantavan.xyhonecad.Native;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class WeightUpdateTask implements Runnable {

  public final Ref.BooleanRef dialogState;

  public final Activity dialog;

  public final int expected;

  public final Ref.IntRef selectedUnit;

  public final Spinner spinner;

  public final long generation;

  public final TextView label;

  public final Ref.ObjectRef holder;

  public final String text;

  public final EditText input;

  public final SharedPreferences prefs;

  public WeightUpdateTask(Ref.BooleanRef dialogState, Activity dialog, int expected,
      Ref.IntRef selectedUnit, Spinner spinner,
      long generation, TextView label, Ref.ObjectRef holder, String text,
      EditText input, SharedPreferences prefs) {
    this.dialogState = dialogState;
    this.dialog = dialog;
    this.expected = expected;
    this.selectedUnit = selectedUnit;
    this.spinner = spinner;
    this.generation = generation;
    this.label = label;
    this.holder = holder;
    this.text = text;
    this.input = input;
    this.prefs = prefs;
  }

  @Override
  public void run() {
    // The result applies only while the flag is set, the dialog is not destroyed and expected
    // still equals selectedUnit.element. A stale result is dropped without touching any view.
    if (dialogState.element && !dialog.isDestroyed() && expected == selectedUnit.element) {
      spinner.setEnabled(true);
      // generation is the handle the weight was computed for. A different meshGeneration() means
      // the model changed meanwhile.
      if (Native.INSTANCE.meshGeneration() != generation) {
        label.setText("模型已切换，请重新打开重量面板");
        return;
      }
      String s = text;
      Number parsed = StringsKt.toDoubleOrNull(s);
      double v = 0.0;
      if (parsed != null) {
        v = parsed.doubleValue();
      }
      // Only a finite positive number counts as a mass, and the Math.abs check excludes NaN and
      // infinities. Anything else, such as "0", "-3" or an error message, is shown verbatim and
      // stores null in info.element.
      boolean result =
          parsed != null
              && Math.abs(v) <= Double.MAX_VALUE
              && v > 0.0;
      Number mass = null;
      if (result) {
        mass = parsed;
      }
      Ref.ObjectRef info = holder;
      info.element = mass;
      if (mass == null) {
        label.setText(s);
      } else {
        Closer.updateWeightSummary(info, input, label, prefs);
      }
    }

  }
}
