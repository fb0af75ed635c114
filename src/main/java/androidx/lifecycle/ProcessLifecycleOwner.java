package androidx.lifecycle;

/**
 * The lifecycle of the whole process: a counts the started activities, b the resumed ones; c and d
 * tell whether ON_PAUSE and ON_STOP were sent.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return f;
    }
}
