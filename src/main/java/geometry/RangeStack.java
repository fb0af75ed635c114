package geometry;

import kotlin.jvm.internal.Ref;

/** Helpers of DrawingView's contour simplification. */
public final class RangeStack {
    private RangeStack() {
    }

    /**
     * Pushes the index range (start, end) onto the int[] stack held in stack, doubling the array
     * when it is full; size counts the ints in use.
     */
    public static void pushRange(Ref.IntRef size, Ref.ObjectRef stack, int start, int end) {
        int[] values = (int[]) stack.element;
        if (size.element + 2 > values.length) {
            values = java.util.Arrays.copyOf(values, values.length * 2);
            stack.element = values;
        }
        values[size.element] = start;
        values[size.element + 1] = end;
        size.element += 2;
    }
}
