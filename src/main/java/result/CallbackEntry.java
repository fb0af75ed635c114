package result;

/** The callback registered for one activity-result key. */
public final class CallbackEntry {
    public final ResultCallback callback;

    public CallbackEntry(ResultCallback callback) {
        this.callback = callback;
    }
}
