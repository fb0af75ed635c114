/*
 * Forwards to RandomSource.active, so every user of shared gets the source chosen at class load.
 */
package random;

import java.io.Serializable;

public final class SharedRandomSource extends RandomSource implements Serializable {
    @Override
    public final int nextBits(int bits) {
        return active.nextBits(bits);
    }

    public final int nextNonNegativeInt() {
        // Returns a value from 0 to 2147418111.
        return active.random().nextInt(2147418112);
    }

    @Override
    public final float nextFloat() {
        throw null;
    }

    public SharedRandomSource() {
        super(0);
    }
}
