/*
 * Confirm handler for the dialog that sets rapid speed and stock margin. The speed must be a
 * finite number from 0.1 to 1,000,000 and the margin a finite number from 0 to 1000. On success it
 * stores both on the activity, bumps the toolpath serial, resets stockDistance and pendingStock,
 * applies the margin natively, saves both values to the "toolpath" preferences, re-seeks the
 * toolpath and closes the dialog. On failure a toast is shown and the dialog stays open.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.text.StringsKt;

/**
 * 快速移动速度与毛坯余量对话框的确认监听器。
 */
public final class RapidMarginConfirmListener implements View.OnClickListener {
    public final EditText rapidField;
    public final EditText marginField;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public RapidMarginConfirmListener(AlertDialog dialog, EditText rapidField, EditText marginField, MainActivity activity) {
        this.rapidField = rapidField;
        this.marginField = marginField;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Double rapid = StringsKt.toDoubleOrNull(this.rapidField.getText().toString());
        Double margin = StringsKt.toDoubleOrNull(this.marginField.getText().toString());
        MainActivity activity = this.activity;
        // The abs check rejects NaN and infinite values as well as empty or unparsable text. A
        // speed such as "0.05" also fails, so the speed toast appears even when the margin is
        // valid.
        if (rapid != null && Math.abs(rapid.doubleValue()) <= Double.MAX_VALUE) {
            double rapidValue = rapid.doubleValue();
            if (rapidValue >= 0.1d && rapidValue <= 1000000.0d) {
                if (margin != null && Math.abs(margin.doubleValue()) <= Double.MAX_VALUE) {
                    double marginValue = margin.doubleValue();
                    if (marginValue >= 0.0d && marginValue <= 1000.0d) {
                        activity.rapidSpeed = rapid;
                        activity.stockMargin = margin;
                        activity.toolpathSerial.incrementAndGet();
                        activity.stockDistance = 0.0f;
                        activity.pendingStock.set(null);
                        Native.applyStock(activity.stockMargin);
                        activity.lastSeekTime = 0L;
                        SharedPreferences.Editor editPrefs = activity.getSharedPreferences("toolpath", Context.MODE_PRIVATE).edit();
                        // The preferences store floats, so the saved values may be rounded, while
                        // the activity keeps the full Double values.
                        editPrefs.putFloat("rapid", (float) rapid.doubleValue()).putFloat("margin", (float) margin.doubleValue()).apply();
                        MainActivity.seekToolpathDefault(activity, activity.toolpathPos, 6);
                        this.dialog.dismiss();
                        return;
                    }
                }
                // This toast is reached only when the speed passed, so it names only the margin
                // range.
                activity.showToast("毛坯余量请输入 0～1000 mm");
                return;
            }
        }
        activity.showToast("请输入 0.1～1000000 mm/min 的速度");
    }
}
