package core;

/** Helpers of DrawingIndex's spatial index. */
public final class Numbers {
    private Numbers() {
    }

    /** Spreads the low 16 bits of value to the even bit positions, for a Morton (Z-order) key. */
    public static int spreadBits(int value) {
        int bits = value & 0xFFFF;
        bits = (bits | (bits << 8)) & 0x00FF00FF;
        bits = (bits | (bits << 4)) & 0x0F0F0F0F;
        bits = (bits | (bits << 2)) & 0x33333333;
        bits = (bits | (bits << 1)) & 0x55555555;
        return bits;
    }

    /**
     * Maps value within [min, max] to 0..32767, so that the interleaved key of two axes stays a
     * non-negative int. An empty or non-finite range gives 0.
     */
    public static int quantize(double value, double min, double max) {
        double t = (value - min) / (max - min);
        if (!(t > 0.0)) {
            return 0;
        }
        return t >= 1.0 ? 32767 : (int) (t * 32767.0);
    }

    /** True when box index of boxes (minX, minY, maxX, maxY per box) meets the query rectangle. */
    public static boolean intersects(double[] boxes, int index, double minX, double minY, double maxX, double maxY) {
        int base = index * 4;
        return !(boxes[base + 2] < minX || boxes[base] > maxX || boxes[base + 3] < minY || boxes[base + 1] > maxY);
    }
}
