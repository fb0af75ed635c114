package tracing;

/** Trace state that the emoji font loader reads around its trace sections; nothing sets it. */
public final class TraceSupport {
    public static int value;

    private TraceSupport() {
    }
}
