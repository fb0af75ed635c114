package androidx.lifecycle;

/** Owns a view-model store. */
public interface l0_2 {
    k0_2 c();
}
