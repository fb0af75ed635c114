package defaultrandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import random.AbstractRandomSource;

/**
 * The random source used from API level 34 on: the platform's per-thread generator.
 */
public final class DefaultRandomSource extends AbstractRandomSource {
    @Override
    public final Random random() {
        return ThreadLocalRandom.current();
    }
}
