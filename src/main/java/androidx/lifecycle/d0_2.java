package androidx.lifecycle;

/** Keys of the creation extras: a the saved-state owner, b the view-model store owner, c the default arguments. */
public final class d0_2 {
    public static final d0_2 a = new d0_2();
    public static final d0_2 b = new d0_2();
    public static final d0_2 c = new d0_2();

    private d0_2() {
    }
}
