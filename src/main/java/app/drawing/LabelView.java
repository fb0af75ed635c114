/*
 * Custom view that draws a list of text labels at given positions. Callers assign items a list of
 * LabelItem values, and onDraw paints each one centered on its x and baseline y. A label without a
 * color gets a translucent rounded box behind dark text. A colored label is drawn in smaller text
 * as a dark stroke with its own color filled over it.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LabelView extends View {
    public final Paint backgroundPaint;
    public final float padding;
    public List items;
    public final Paint outlinePaint;
    public final Paint textPaint;

    public LabelView(MainActivity mainActivity) {
        super(mainActivity);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#141A20"));
        // Text sizes scale by scaledDensity, so they follow the user's font-size setting, while
        // padding uses density only; at scaledDensity 2 the main text is 26 px and the colored
        // text 21 px.
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = paint;
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.parseColor("#99FFFFFF"));
        this.backgroundPaint = paint2;
        this.padding = getResources().getDisplayMetrics().density * 5.0f;
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10.5f);
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setTypeface(Typeface.DEFAULT);
        this.outlinePaint = paint3;
        this.items = CollectionsKt.emptyList();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Paint paint = this.textPaint;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // items starts as an empty list, so drawing before any assignment paints nothing; its
        // elements must be LabelItem or the loop's cast fails.
        for (LabelItem labelItem : (List<LabelItem>) this.items) {
            Integer color = labelItem.color;
            float x = labelItem.x;
            float y = labelItem.y;
            String text = labelItem.text;
            if (color == null) {
                float halfWidth = paint.measureText(text) / 2;
                float pad = this.padding;
                // The box spans the measured text width plus padding on each side, and vertically
                // from the font's top to bottom extent around baseline y plus padding, with corner
                // radius equal to the padding.
                canvas.drawRoundRect(new RectF((x - halfWidth) - pad, (fontMetrics.top + y) - pad, x + halfWidth + pad, y + fontMetrics.bottom + pad), pad, pad, this.backgroundPaint);
                canvas.drawText(text, x, y, paint);
            } else {
                Paint paint2 = this.outlinePaint;
                // The stroke is drawn first and the fill second, so the fill sits on top and the
                // dark stroke shows only as an outline; both set color and style each time because
                // outlinePaint is shared across labels.
                paint2.setColor(Color.parseColor("#0B1017"));
                paint2.setStyle(Paint.Style.STROKE);
                canvas.drawText(text, x, y, paint2);
                paint2.setColor(labelItem.color.intValue());
                paint2.setStyle(Paint.Style.FILL);
                canvas.drawText(text, x, y, paint2);
            }
        }
    }
}
