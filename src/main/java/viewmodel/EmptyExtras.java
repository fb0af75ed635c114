package viewmodel;

/** No creation extras. */
public final class EmptyExtras extends MutableExtras {
    public static final MutableExtras instance = new EmptyExtras();

    private EmptyExtras() {
    }
}
