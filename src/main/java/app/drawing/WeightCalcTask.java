/*
 * Computes a volume on the calling thread through Native.weightVolume for the given ids and
 * generation, and turns any thrown failure into a fixed error message. It then posts a
 * WeightUpdateTask to the UI thread with the text and the views to update. token becomes the value
 * WeightUpdateTask expects the shared counter to still hold.
 */
package app.drawing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantavan.xyhonecad.Native;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class WeightCalcTask implements Function0 {

  public final Activity dialog;

  public final long generation;

  public final int[] ids;

  public final Ref.BooleanRef state;

  public final int token;

  public final Ref.IntRef counter;

  public final Spinner spinner;

  public final TextView label;

  public final Ref.ObjectRef info;

  public final EditText input;

  public final SharedPreferences prefs;

  public WeightCalcTask(WeightSpinnerListener listener, Activity dialog, long generation, int[] ids,
      Ref.BooleanRef state, int token, Ref.IntRef counter, Spinner spinner,
      TextView label, Ref.ObjectRef info, EditText input, SharedPreferences prefs) {
    this.dialog = dialog;
    this.generation = generation;
    this.ids = ids;
    this.state = state;
    this.token = token;
    this.counter = counter;
    this.spinner = spinner;
    this.label = label;
    this.info = info;
    this.input = input;
    this.prefs = prefs;
  }

  @Override
  public Object invoke() {
    Object result;
    long generation = this.generation;
    int[] idArray = ids;
    try {
      // Any Throwable, including errors from the native side, becomes a Result.Failure instead of
      // escaping the task.
      result = Native.INSTANCE.weightVolume(generation, idArray);
    } catch (Throwable throwable) {
      result = new Result.Failure(throwable);
    }
    // A failure yields the retry message; otherwise the native result is used as the display text
    // as is.
    String text = (String) (result instanceof Result.Failure
        ? "计算失败，请重新打开面板" : result);
    // generation is passed as the generation, and WeightUpdateTask compares it with meshGeneration()
    // to detect a model switch.
    dialog.runOnUiThread(
        new WeightUpdateTask(state, dialog, token, counter, spinner,
            generation, label, info, text, input, prefs));
    return Unit.INSTANCE;
  }
}
