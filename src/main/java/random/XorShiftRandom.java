/*
 * Produces ints from five state words moved along like a queue, plus a counter that grows by
 * 362437 each step.
 */
package random;

import java.io.Serializable;

public final class XorShiftRandom extends RandomSource implements Serializable {
    public int state0;
    public int state1;
    public int state2;
    public int state3;
    public int state4;
    public int counter;

    @Override
    public final int nextBits(int bits) {
        int negativeBit = -bits;
        // Keeps the top bits of step(); the mask zeroes the result only when bits is 0.
        return (this.step() >>> (32 - bits)) & (negativeBit >> 31);
    }

    public final int step() {
        int s = this.state0;
        int t = s ^ (s >>> 2);
        this.state0 = this.state1;
        this.state1 = this.state2;
        this.state2 = this.state3;
        int v = this.state4;
        this.state3 = v;
        // The new word mixes the newest word with the oldest one dropped from the queue.
        int w = (v ^ (v << 4)) ^ (t ^ (t << 1));
        this.state4 = w;
        int nextCounter = this.counter + 362437;
        this.counter = nextCounter;
        return w + nextCounter;
    }

    public XorShiftRandom() {
        super(0);
    }
}
