/*
 * Comparator offering two orderings, chosen by kind at construction.
 */
package app.drawing;

import android.graphics.fonts.FontVariationAxis;

import java.util.Comparator;

public final class FontSortComparator implements Comparator {
    public final int kind;

    public FontSortComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Kind 0 orders font variation axes by their tag through Closer.compareNullable.
                return Closer.compareNullable(((FontVariationAxis) obj).getTag(), ((FontVariationAxis) obj2).getTag());
            default:
                // Any other kind passes the arguments swapped, so choices sort by descending
                // SystemFontLoader.score.
                return Closer.compareNullable(SystemFontLoader.score((Choice) obj2), SystemFontLoader.score((Choice) obj));
        }
    }
}
