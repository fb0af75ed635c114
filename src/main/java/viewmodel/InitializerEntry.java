package viewmodel;

/** A view-model class that InitializerFactory may create. */
public final class InitializerEntry {
    public final Class<?> clazz;

    public InitializerEntry(Class<?> clazz) {
        this.clazz = clazz;
    }
}
