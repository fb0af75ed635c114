package app.drawing;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantavan.xyhonecad.Native;

public final class WeightUpdateTask implements Runnable {

  public final a1.g dialogState;

  public final f.k_2 dialog;

  public final int expected;

  public final a1.i_2 selectedUnit;

  public final Spinner spinner;

  public final long generation;

  public final TextView label;

  public final a1.k_2 holder;

  public final String text;

  public final EditText input;

  public final SharedPreferences prefs;

  public WeightUpdateTask(a1.g dialogState, f.k_2 dialog, int expected,
      a1.i_2 selectedUnit, Spinner spinner,
      long generation, TextView label, a1.k_2 holder, String text,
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
    // still equals selectedUnit.a. A stale result is dropped without touching any view.
    if (dialogState.a && !dialog.isDestroyed() && expected == selectedUnit.a) {
      spinner.setEnabled(true);
      // generation is the handle the weight was computed for. A different meshGeneration() means
      // the model changed meanwhile.
      if (Native.INSTANCE.meshGeneration() != generation) {
        label.setText("模型已切换，请重新打开重量面板");
        return;
      }
      String s = text;
      Number parsed = h1.j_2.d0(s);
      double v = 0.0;
      if (parsed != null) {
        v = parsed.doubleValue();
      }
      // Only a finite positive number counts as a mass, and the Math.abs check excludes NaN and
      // infinities. Anything else, such as "0", "-3" or an error message, is shown verbatim and
      // stores null in info.b.
      boolean result =
          parsed != null
              && Math.abs(v) <= Double.MAX_VALUE
              && v > 0.0;
      Number mass = null;
      if (result) {
        mass = parsed;
      }
      a1.k_2 info = holder;
      info.b = mass;
      if (mass == null) {
        label.setText(s);
      } else {
        TypefaceCompatUtil.updateWeightSummary(info, input, label, prefs);
      }
    }

  }
}
