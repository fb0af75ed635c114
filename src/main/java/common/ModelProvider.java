package common;

import androidx.lifecycle.ViewModelStore;

import viewmodel.CreationExtras;

/** Gives the view model kept in a store under a key, creating and storing it the first time. */
public final class ModelProvider {
    private final ViewModelStore store;
    private final InitializerFactory factory;
    private final CreationExtras extras;

    public ModelProvider(ViewModelStore store, InitializerFactory factory, CreationExtras extras) {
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
