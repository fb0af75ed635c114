/*
 * Adapts a java.util.Random supplied by the subclass to RandomSource.
 */
package random;

import java.util.Random;

public abstract class AbstractRandomSource extends RandomSource {
    public abstract Random random();

    @Override
    public final int nextBits(int bits) {
        int negativeBit = -bits;
        // The mask is all ones for bits above 0; for 0 it zeroes the result, since >>> 32 would
        // not shift.
        return (random().nextInt() >>> (32 - bits)) & (negativeBit >> 31);
    }

    @Override
    public final float nextFloat() {
        return random().nextFloat();
    }

    public AbstractRandomSource() {
        super(0);
    }
}
