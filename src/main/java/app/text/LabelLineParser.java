package app.text;

import android.graphics.Color;

import app.drawing.LabelItem;

import kotlin.jvm.functions.Function1;

/**
 * Kind 16 turns one line of Native.toolLabels() into a LabelItem. A line is
 * "x TAB y TAB text", optionally followed by "TAB colour" ("#RRGGBB" or "#AARRGGBB");
 * x and y are screen pixels of the text's baseline centre, and without a colour the label is
 * drawn as dark text on a white box. A line that is not in this form gives no label (null).
 */
public final class LabelLineParser implements Function1 {
    public final int kind;

    public LabelLineParser(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object line) {
        String[] fields = ((String) line).split("\t", -1);
        if (fields.length < 3) {
            return null;
        }
        try {
            float x = Float.parseFloat(fields[0]);
            float y = Float.parseFloat(fields[1]);
            Integer color = fields.length > 3 && fields[3].length() > 0 ? Integer.valueOf(Color.parseColor(fields[3])) : null;
            return new LabelItem(x, y, fields[2], color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
