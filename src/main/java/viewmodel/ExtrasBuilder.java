package viewmodel;

/** Creation extras that start as a copy of initial and take more values. */
public final class ExtrasBuilder extends MutableExtras {
    public ExtrasBuilder(MutableExtras initial) {
        map.putAll(initial.map);
    }
}
