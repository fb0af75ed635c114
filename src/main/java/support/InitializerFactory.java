package support;

/** An activity result known without launching anything. */
public final class InitializerFactory {
    public final Object value;

    public InitializerFactory(Object value) {
        this.value = value;
    }
}
