package androidx.lifecycle;

/** Keys of the creation extras: the saved-state owner, the view-model store owner and the default arguments. */
public final class CreationExtrasKey {
    public static final CreationExtrasKey SAVED_STATE_REGISTRY_OWNER_KEY = new CreationExtrasKey();
    public static final CreationExtrasKey VIEW_MODEL_STORE_OWNER_KEY = new CreationExtrasKey();
    public static final CreationExtrasKey DEFAULT_ARGS_KEY = new CreationExtrasKey();

    private CreationExtrasKey() {
    }
}
