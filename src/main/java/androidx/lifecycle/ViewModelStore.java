package androidx.lifecycle;

import java.util.HashMap;

/** The view models of one owner, by key. */
public final class ViewModelStore {
    private final HashMap<String, Object> models = new HashMap<>();

    public final Object get(String key) {
        return models.get(key);
    }

    public final void put(String key, Object model) {
        models.put(key, model);
    }
}
