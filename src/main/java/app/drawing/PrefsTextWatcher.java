/*
 * Sends every finished edit of the density field to Closer.updateWeightSummary, along with the
 * volume holder, the field, the summary view and the preferences it was built with. The two other
 * TextWatcher callbacks do nothing, so work runs only once the Editable has settled.
 */
package app.drawing;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/**
 * 重量面板的密度输入框：文字改动后按已算出的体积重算重量摘要，有效密度写入偏好设置。
 */
public final class PrefsTextWatcher implements TextWatcher {
    /**
     * The volume sits in a mutable Ref holder rather than as a plain value, so a volume set after
     * this watcher exists is still seen on later edits.
     */
    public final Ref.ObjectRef volume;
    public final EditText densityInput;
    public final TextView summary;
    public final SharedPreferences prefs;

    public PrefsTextWatcher(Ref.ObjectRef volume, EditText densityInput, TextView summary, SharedPreferences prefs) {
        this.volume = volume;
        this.densityInput = densityInput;
        this.summary = summary;
        this.prefs = prefs;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Nothing is shown until a volume has been computed; updateWeightSummary checks that.
        Closer.updateWeightSummary(this.volume, this.densityInput, this.summary, this.prefs);
    }
}
