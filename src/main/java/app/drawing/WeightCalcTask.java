package app.drawing;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantavan.xyhonecad.Native;

/**
 * Runs the native weight calculation and then always posts a WeightUpdateTask to the UI thread
 * with the text to show.
 */
public final class WeightCalcTask implements z0.a_2 {

  public final f.k_2 dialog;

  public final long volumeHandle;

  public final int[] ids;

  public final a1.g state;

  public final int count;

  public final a1.i_2 units;

  public final Spinner spinner;

  public final TextView label;

  public final a1.k_2 info;

  public final EditText input;

  public final SharedPreferences prefs;

  public WeightCalcTask(WeightPanelListener listener, f.k_2 dialog, long volumeHandle, int[] ids,
      a1.g state, int count, a1.i_2 units, Spinner spinner,
      TextView label, a1.k_2 info, EditText input, SharedPreferences prefs) {
    this.dialog = dialog;
    this.volumeHandle = volumeHandle;
    this.ids = ids;
    this.state = state;
    this.count = count;
    this.units = units;
    this.spinner = spinner;
    this.label = label;
    this.info = info;
    this.input = input;
    this.prefs = prefs;
  }

  @Override
  public Object a() {
    Object result;
    long handle = volumeHandle;
    int[] idArray = ids;
    // Throwable, not just Exception, is caught so the UI update below is posted even when the
    // native call fails with an Error.
    try {
      result = Native.INSTANCE.weightVolume(handle, idArray);
    } catch (Throwable throwable) {
      result = new q0.b_2(throwable);
    }
    String text = (String) (q0.c.a(result) != null
        ? "计算失败，请重新打开面板" : result);
    // handle is passed as the generation, and WeightUpdateTask compares it with meshGeneration()
    // to detect a model switch.
    dialog.runOnUiThread(
        new WeightUpdateTask(state, dialog, count, units, spinner,
            handle, label, info, text, input, prefs));
    return q0.f_2.c;
  }
}
