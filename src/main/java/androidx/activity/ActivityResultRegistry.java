package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import result.CallbackEntry;

/**
 * Activity results by key: request codes map to keys; launchedKeys holds the keys launched and not
 * yet answered, keyToCallback the callbacks, parsedPendingResults the results waiting for a callback
 * and pendingResults those kept in saved state.
 */
public class ActivityResultRegistry {
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Map<String, CallbackEntry> keyToCallback = new HashMap<>();
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    public final Bundle pendingResults = new Bundle();

    /**
     * Hands the result of requestCode (the returned Intent, or null when the activity did not
     * answer OK) to its callback, or keeps it in pendingResults when none is waiting. False for an unknown code.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        Intent result = resultCode == Activity.RESULT_OK ? data : null;
        CallbackEntry entry = keyToCallback.get(key);
        if (entry != null && entry.callback != null && launchedKeys.remove(key)) {
            entry.callback.onResult(result);
        } else {
            parsedPendingResults.remove(key);
            pendingResults.putParcelable(key, result);
        }
        return true;
    }
}
