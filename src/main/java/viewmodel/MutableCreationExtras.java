package viewmodel;

/** Creation extras that start as a copy of initial and take more values. */
public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras(CreationExtras initial) {
        map.putAll(initial.map);
    }
}
