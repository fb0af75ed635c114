/*
 * Immutable record of one bound model-tree row: the group, its views, and the adapter generation
 * and position taken at bind time. Every field is final, so binding the row again needs a new
 * instance.
 */
package app.drawing;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 模型树中已绑定的一行：部件组、缩略图、复选框和行视图，以及绑定时的适配器版本和位置。
 */
public final class TreeRowBinding {
    public final IdGroup group;
    public final ImageView icon;
    public final CheckBox checkBox;
    public final LinearLayout row;
    public final long generation;
    public final int index;

    public TreeRowBinding(IdGroup group, ImageView icon, CheckBox checkBox, LinearLayout row, long generation, int index) {
        this.group = group;
        this.icon = icon;
        this.checkBox = checkBox;
        this.row = row;
        this.generation = generation;
        this.index = index;
    }
}
