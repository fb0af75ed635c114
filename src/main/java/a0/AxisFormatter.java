package a0;

import android.graphics.fonts.FontVariationAxis;

import kotlin.jvm.functions.Function1;

/**
 * Axis text of SystemFontLoader. Kind 12 turns a FontVariationAxis into "tag=value"; kind 13 turns
 * such a "tag=value" item into a font-variation-settings entry "'tag' value".
 */
public final class AxisFormatter implements Function1 {
    public final int kind;

    public AxisFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object item) {
        if (kind == 12) {
            FontVariationAxis axis = (FontVariationAxis) item;
            return axis.getTag() + "=" + axis.getStyleValue();
        }
        String text = (String) item;
        int split = text.indexOf('=');
        return "'" + text.substring(0, split) + "' " + text.substring(split + 1);
    }
}
