/*
 * Builds a new instance of a requested class only when some entry names exactly that class, which
 * lets ModelProvider fill its store after a miss.
 */
package common;

import viewmodel.InitializerEntry;
import viewmodel.CreationExtras;

/** Creates the view models of the classes it lists by their no-argument constructors. */
public final class InitializerFactory {
    public final int kind;
    public final InitializerEntry[] entries;

    public InitializerFactory(int kind, InitializerEntry[] entries) {
        this.kind = kind;
        this.entries = entries;
    }

    public final Object create(Class<?> modelClass, CreationExtras extras) {
        for (InitializerEntry entry : entries) {
            // The comparison is by reference, so a subclass or superclass of a listed class does
            // not match.
            if (entry.clazz == modelClass) {
                try {
                    return modelClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // Failures such as a missing no-argument constructor, or one that throws, are
                    // wrapped in an unchecked exception.
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
            }
        }
        // This is also reached when entries is empty.
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
