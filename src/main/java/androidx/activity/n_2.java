package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import result.CallbackEntry;

/**
 * Activity results by key: a maps request codes to keys, d holds the keys launched and not yet
 * answered, e the callbacks, f the results waiting for a callback and g those kept in saved state.
 */
public class n_2 {
    public final Map<Integer, String> a = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    public final Map<String, CallbackEntry> e = new HashMap<>();
    public final Map<String, Object> f = new HashMap<>();
    public final Bundle g = new Bundle();

    /**
     * Hands the result of requestCode (the returned Intent, or null when the activity did not
     * answer OK) to its callback, or keeps it in g when none is waiting. False for an unknown code.
     */
    public final boolean a(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        Intent result = resultCode == Activity.RESULT_OK ? data : null;
        CallbackEntry entry = e.get(key);
        if (entry != null && entry.callback != null && d.remove(key)) {
            entry.callback.onResult(result);
        } else {
            f.remove(key);
            g.putParcelable(key, result);
        }
        return true;
    }
}
