/*
 * Holds one shared creation-extras object that starts empty.
 */
package viewmodel;

/** No creation extras. */
public final class EmptyExtras extends CreationExtras {
    public static final CreationExtras instance = new EmptyExtras();

    private EmptyExtras() {
    }
}
