/*
 * Builds a static bounding-box tree over a list of axis-aligned rectangles and answers rectangle
 * overlap queries with sorted item indices. The constructor first validates the boxes and copies
 * them into bounds. It then sorts item indices into order by a key built from quantized box
 * centers. Runs of up to 16 consecutive order entries become leaf nodes, and runs of up to 8
 * consecutive nodes become each parent level, until one root remains. All node data lives in
 * parallel arrays indexed by node number, with leaves first and the root last, and query walks
 * them depth-first from the root.
 */
package app.drawing;

import core.Numbers;
import java.util.ArrayList;
import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class DrawingIndex {
    public final int count;
    public final double[] bounds; // minX,minY,maxX,maxY
    /**
     * Item indices in key order. Each leaf covers a contiguous run of this array, so every item
     * sits in exactly one leaf.
     */
    public final int[] order;
    public final double[] nodeBounds;
    /**
     * For a leaf this is the first position in order; for an internal node it is the node number
     * of its first child, since children are consecutive.
     */
    public final int[] nodeStart;
    public final int[] nodeCount;
    public final boolean[] nodeLeaf;
    /**
     * Node number of the root, which is always the last node built, or -1 when there are no items.
     */
    public final int root;

    public DrawingIndex(final ArrayList<double[]> boundingBoxes) {
        count = boundingBoxes.size();
        // multiplyExact throws on overflow instead of allocating an array with a wrapped size.
        bounds = new double[Math.multiplyExact(count, 4)];
        order = new int[count];
        for (int index = 0; index < count; index++) order[index] = index;
        int index = 0;
        for (final double[] value : boundingBoxes) {
            // Each box must have exactly four finite values, with min not above max on both axes.
            // The first bad box aborts construction and reports its list position; for example
            // {5,0,3,1} fails because 5 > 3.
            boolean valid = value.length == 4;
            if (valid) {
                for (final double coordinate : value) {
                    // rejects NaN and infinite coordinates
                    if (!(Math.abs(coordinate) <= Double.MAX_VALUE)) {
                        valid = false;
                        break;
                    }
                }
            }
            if (!valid || value[0] > value[2] || value[1] > value[3]) {
                throw new IllegalArgumentException("Invalid drawing item bounds at " + index);
            }
            System.arraycopy(value, 0, bounds, index * 4, value.length);
            index++;
        }
        // Node count is computed before allocating: ceil(count/16) leaves, then ceil(n/8) nodes
        // per level until one is left. For 1000 items that gives 63 leaves, 8 parents and 1 root,
        // so 72 nodes.
        final long leafCount = (count + 15L) / 16L;
        int levelCount = Math.toIntExact(leafCount);
        long totalNodeCount = leafCount;
        while (levelCount > 1) {
            levelCount = Math.toIntExact((levelCount + 7L) / 8L);
            totalNodeCount += levelCount;
        }
        // The cap keeps totalNodeCount*4, the nodeBounds length, within int range: 536870911*4 =
        // 2147483644.
        if (totalNodeCount > 536_870_911L) {
            Intrinsics.throwIllegalState("Drawing index is too large");
            throw null;
        }
        nodeBounds = new double[Math.toIntExact(totalNodeCount * 4L)];
        nodeStart = new int[Math.toIntExact(totalNodeCount)];
        nodeCount = new int[nodeStart.length];
        nodeLeaf = new boolean[nodeStart.length];
        int level = 0;
        // With no items, every node array is empty and root is -1, which query treats as an empty
        // index.
        if (count == 0) {
            root = -1;
            return;
        }
        // The range of box centers, not of box corners, is what quantize receives below.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (index = 0; index < count; index++) {
            final double centerX = boundsCenter(index, 0);
            final double centerY = boundsCenter(index, 1);
            minX = Math.min(minX, centerX);
            maxX = Math.max(maxX, centerX);
            minY = Math.min(minY, centerY);
            maxY = Math.max(maxY, centerY);
        }
        final int[] keys = new int[count];
        for (index = 0; index < keys.length; index++) {
            // The key ORs the spreadBits result for the X center with the one for the Y center
            // shifted left by one bit.
            keys[index] = Numbers.spreadBits(Numbers.quantize(boundsCenter(index, 0), minX, maxX))
                    | Numbers.spreadBits(Numbers.quantize(boundsCenter(index, 1), minY, maxY)) << 1;
        }
        // Heap sort of order. It first heapifies into a max-heap by (key, item index), then
        // repeatedly moves the maximum to the end. This leaves order ascending by key, with ties
        // in ascending item index, so the layout is deterministic.
        for (index = keys.length / 2 - 1; index >= 0; index--) siftDown(this, keys, index, keys.length);
        for (index = keys.length - 1; index > 0; index--) {
            final int last = order[0];
            order[0] = order[index];
            order[index] = last;
            siftDown(this, keys, 0, index);
        }
        index = 0;
        // Leaf pass. Node numbers start at 0 and level counts them; the last leaf may hold fewer
        // than 16 items.
        while (index < count) {
            final int childCount = Math.min(16, count - index);
            nodeStart[level] = index;
            nodeCount[level] = childCount;
            nodeLeaf[level] = true;
            computeNodeBounds(level, index, childCount, true);
            level++;
            index += childCount;
        }
        int previousCount = level;
        int nextNode = level;
        int previousStart = 0;
        // Each pass groups the previous level's nodes, which are consecutive from previousStart,
        // into parents appended after them, and stops when a level has one node. With 16 or fewer
        // items there is a single leaf, the loop never runs, and root is 0.
        while (previousCount > 1) {
            int node = nextNode;
            int childCount;
            for (int offset = 0; offset < previousCount; offset += childCount) {
                childCount = Math.min(8, previousCount - offset);
                final int start = previousStart + offset;
                nodeStart[node] = start;
                nodeCount[node] = childCount;
                computeNodeBounds(node, start, childCount, false);
                node++;
            }
            previousCount = node - nextNode;
            previousStart = nextNode;
            nextNode = node;
        }
        root = nextNode - 1;
    }

    /**
     * Restores the heap below position node within the first length entries of index.order. Items
     * are compared by keys[item] and then by item number; keys is indexed by item, not by heap
     * position.
     */
    public static void siftDown(final DrawingIndex index, final int[] keys, int node, final int length) {
        while (node < length / 2) {
            int child = node * 2 + 1;
            if (child + 1 < length) {
                final int left = index.order[child];
                final int right = index.order[child + 1];
                // Takes the child with the larger (key, item) pair.
                if (keys[left] < keys[right] || keys[left] == keys[right] && left < right) child++;
            }
            final int parent = index.order[node];
            final int selected = index.order[child];
            // Stops once the parent is at least the chosen child in that order. Equal pairs would
            // mean the same item, because item numbers are distinct.
            if (keys[parent] >= keys[selected] && (keys[parent] != keys[selected] || parent >= selected)) return;
            index.order[node] = selected;
            index.order[child] = parent;
            node = child;
        }
    }

    public double boundsCenter(final int index, final int axis) {
        final int offset = index * 4 + axis;
        // Halving each end before adding keeps large finite coordinates from overflowing: two ends
        // at Double.MAX_VALUE give MAX_VALUE instead of infinity.
        return bounds[offset] * .5 + bounds[offset + 2] * .5;
    }

    public void computeNodeBounds(final int node, final int start, final int length, final boolean leaf) {
        // Leaves read item boxes through order. Internal nodes read their children's entries in
        // nodeBounds, which are already filled because children always have lower node numbers.
        final double[] source = leaf ? bounds : nodeBounds;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int offset = start; offset < start + length; offset++) {
            final int base = (leaf ? order[offset] : offset) * 4;
            minX = Math.min(minX, source[base]);
            minY = Math.min(minY, source[base + 1]);
            maxX = Math.max(maxX, source[base + 2]);
            maxY = Math.max(maxY, source[base + 3]);
        }
        final int base = node * 4;
        nodeBounds[base] = minX;
        nodeBounds[base + 1] = minY;
        nodeBounds[base + 2] = maxX;
        nodeBounds[base + 3] = maxY;
    }

    public int[] query(final double minX, final double minY, final double maxX, final double maxY) {
        // A NaN coordinate, an inverted rectangle or an empty index yields an empty array.
        if (root < 0 || Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(maxX) || Double.isNaN(maxY) || minX > maxX || minY > maxY) {
            return new int[0];
        }
        if (!Numbers.intersects(nodeBounds, root, minX, minY, maxX, maxY)) return new int[0];
        // When the query rectangle contains the whole root box, every item index from 0 to count-1
        // is returned in ascending order without any traversal.
        if (minX <= nodeBounds[root * 4] && minY <= nodeBounds[root * 4 + 1] &&
            maxX >= nodeBounds[root * 4 + 2] && maxY >= nodeBounds[root * 4 + 3]) {
            final int[] all = new int[count];
            for (int index = 0; index < all.length; index++) all[index] = index;
            return all;
        }
        int stackLength = 1;
        // Explicit stack of node numbers. One doubling always makes enough room, because a node
        // has at most 8 children and the stack starts at 64 entries.
        int[] stack = new int[64];
        stack[0] = root;
        int resultLength = 0;
        int[] result = new int[Math.min(count, 64)];
        while (stackLength != 0) {
            final int node = stack[--stackLength];
            if (!Numbers.intersects(nodeBounds, node, minX, minY, maxX, maxY)) continue;
            final int start = nodeStart[node];
            final int end = start + nodeCount[node];
            if (nodeLeaf[node]) {
                for (int offset = start; offset < end; offset++) {
                    final int itemIndex = order[offset];
                    if (Numbers.intersects(bounds, itemIndex, minX, minY, maxX, maxY)) {
                        // The result array doubles but never grows past count, and the size is
                        // computed in long. No item is added twice, since each item lives in one
                        // leaf and that leaf is reached once.
                        if (resultLength == result.length) result = Arrays.copyOf(result, (int)Math.min(count, (long)result.length * 2));
                        result[resultLength++] = itemIndex;
                    }
                }
            } else {
                if (stackLength + end - start > stack.length) stack = Arrays.copyOf(stack, stack.length * 2);
                for (int offset = nodeStart[node]; offset < end; offset++) stack[stackLength++] = offset;
            }
        }
        // Sorting gives ascending item indices, matching the all-items shortcut; the array is then
        // trimmed to the hits.
        Arrays.sort(result, 0, resultLength);
        return Arrays.copyOf(result, resultLength);
    }

}
