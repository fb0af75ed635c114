package androidx.lifecycle;

/** An owner that gives view models creation extras of its own. */
public interface HasDefaultViewModelProviderFactory {
}
