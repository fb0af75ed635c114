package common;

import androidx.lifecycle.k0_2;

import viewmodel.MutableExtras;

/** Gives the view model kept in a store under a key, creating and storing it the first time. */
public final class ModelProvider {
    private final k0_2 store;
    private final InitializerFactory factory;
    private final MutableExtras extras;

    public ModelProvider(k0_2 store, InitializerFactory factory, MutableExtras extras) {
        this.store = store;
        this.factory = factory;
        this.extras = extras;
    }

    public final Object get(String key, Class<?> modelClass) {
        Object model = store.get(key);
        if (modelClass.isInstance(model)) {
            return model;
        }
        model = factory.create(modelClass, extras);
        store.put(key, model);
        return model;
    }
}
