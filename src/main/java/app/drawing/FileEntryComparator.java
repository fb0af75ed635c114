package app.drawing;

import java.util.Comparator;

/** 内层比较结果相等时，按路径（kind 0）或序号（其他）继续比较。 */
public final class FileEntryComparator implements Comparator {

    public final int kind;
    public final Comparator inner;

    public FileEntryComparator(Comparator inner, int kind) {
        this.kind = kind;
        this.inner = inner;
    }

    /**
     * When inner reports a tie, the path (kind 0) or index (other kinds) decides the order. Both
     * arguments must be Choice, or the cast throws.
     */
    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                int diff = inner.compare(first, second);
                if (diff == 0)
                    return Closer.compareNullable(((Choice) first).file.getPath(), ((Choice) second).file.getPath());
                return diff;
            default:
                int diff2 = inner.compare(first, second);
                if (diff2 == 0)
                    return Closer.compareNullable(((Choice) first).index, ((Choice) second).index);
                return diff2;
        }
    }

}
