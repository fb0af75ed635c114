/*
 * Gives each thread its own java.util.Random, created on that thread's first call.
 */
package random;

import java.util.Random;

public final class ThreadRandomSource extends AbstractRandomSource {
    public final ThreadLocal<Random> holder = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random random() {
        return this.holder.get();
    }
}
