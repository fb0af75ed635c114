/*
 * Base for bit generators; the static block picks the process-wide source, DefaultRandomSource
 * from API level 34 and ThreadRandomSource below it, while shared delegates to that choice.
 */
package random;

import defaultrandom.DefaultRandomSource;

import android.os.Build;

public abstract class RandomSource {
    public static final SharedRandomSource shared;
    public static final AbstractRandomSource active;

    public RandomSource() {}

    public abstract int nextBits(int bits);

    public float nextFloat() {
        // 24 random bits divided by 2^24 give a float in [0, 1); the largest is 16777215 /
        // 16777216.
        return ((float) nextBits(24)) / 1.6777216E7f;
    }

    // Constructor used by the subclasses; the argument is ignored.
    public RandomSource(int marker) {}

    static {
        SharedRandomSource sharedSource = new SharedRandomSource();
        shared = sharedSource;
        // Below API level 34 the thread-bound source is used.
        Integer level = Build.VERSION.SDK_INT;
        AbstractRandomSource activeRandomSource;
        if (level == null || level.intValue() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activeRandomSource = new DefaultRandomSource();
        } else {
            activeRandomSource = new ThreadRandomSource();
        }
        active = activeRandomSource;
    }

}
