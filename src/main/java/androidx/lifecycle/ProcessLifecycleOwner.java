package androidx.lifecycle;

/**
 * The lifecycle of the whole process: the started and resumed activities are counted;
 * pauseSent and stopSent tell whether ON_PAUSE and ON_STOP were sent.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
