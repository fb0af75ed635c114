package androidx.lifecycle;

/** Key of the creation extras that holds the Application. */
public final class i0_2 {
    public static final i0_2 a = new i0_2();

    private i0_2() {
    }
}
