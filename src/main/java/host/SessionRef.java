package host;

/** An action that TargetRunnable (kind 1) runs when it is posted. */
public final class SessionRef {
    public final Runnable action;

    public SessionRef(Runnable action) {
        this.action = action;
    }

    public static void handle(SessionRef ref) {
        ref.action.run();
    }
}
