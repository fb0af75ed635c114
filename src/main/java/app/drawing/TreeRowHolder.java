/*
 * Holds the views of one tree list row: the row layout, checkbox, icon and label. It also holds an
 * item binding that starts null and is set after construction.
 */
package app.drawing;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 树列表行的视图持有者。
 */
public final class TreeRowHolder {
    /**
     * item is the only field that is not final, so it can be rebound whenever the row is reused.
     */
    public TreeRowBinding item;
    public final LinearLayout row;
    public final CheckBox checkBox;
    public final ImageView icon;
    public final TextView label;

    public TreeRowHolder(LinearLayout row, CheckBox checkBox, ImageView icon, TextView label) {
        this.row = row;
        this.checkBox = checkBox;
        this.icon = icon;
        this.label = label;
        this.item = null;
    }
}
