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

  public final Ref.IntRef counter;

  public final Spinner spinner;

  public final long generation;

  public final TextView label;

  public final Ref.ObjectRef holder;

  public final String text;

  public final EditText input;

  public final SharedPreferences prefs;

  public WeightUpdateTask(Ref.BooleanRef dialogState, Activity dialog, int expected,
      Ref.IntRef counter, Spinner spinner,
      long generation, TextView label, Ref.ObjectRef holder, String text,
      EditText input, SharedPreferences prefs) {
    this.dialogState = dialogState;
    this.dialog = dialog;
    this.expected = expected;
    this.counter = counter;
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
    // still equals counter.element. A stale result is dropped without touching any view.
    if (dialogState.element && !dialog.isDestroyed() && expected == counter.element) {
      spinner.setEnabled(true);
      // generation is the mesh generation the weight was computed for. A different meshGeneration() means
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
      // Only a finite positive number counts as a volume, and the Math.abs check excludes NaN and
      // infinities. Anything else, such as "0", "-3" or an error message, is shown verbatim and
      // stores null in info.element.
      boolean valid =
          parsed != null
              && Math.abs(v) <= Double.MAX_VALUE
              && v > 0.0;
      Number volume = null;
      if (valid) {
        volume = parsed;
      }
      Ref.ObjectRef info = holder;
      info.element = volume;
      if (volume == null) {
        label.setText(s);
      } else {
        Closer.updateWeightSummary(info, input, label, prefs);
      }
    }

  }
}
