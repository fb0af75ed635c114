package androidx.lifecycle;

/** The view model that an owner's saved-state handles are kept in. */
public final class SavedStateHandlesVM {
}
