package androidx.lifecycle;

/** Key of the creation extras that holds the Application. */
public final class ApplicationKey {
    public static final ApplicationKey APPLICATION_KEY = new ApplicationKey();

    private ApplicationKey() {
    }
}
