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
        // Flag 1 is ANTI_ALIAS_FLAG.
        Paint paint = new Paint(1);
        paint.setColor(Color.parseColor("#141A20"));
        // scaledDensity makes label text follow the user's font scale. The padding uses density
        // and ignores that scale.
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(Color.parseColor("#99FFFFFF"));
        this.backgroundPaint = paint2;
        this.padding = getResources().getDisplayMetrics().density * 5.0f;
        Paint paint3 = new Paint(1);
        paint3.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10.5f);
        paint3.setTextAlign(Paint.Align.CENTER);
        paint3.setTypeface(Typeface.DEFAULT);
        this.outlinePaint = paint3;
        // Starts empty, so drawing before items are assigned paints nothing.
        this.items = CollectionsKt.emptyList();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Paint paint = this.textPaint;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        for (LabelItem labelItem : (List<LabelItem>) this.items) {
            Integer num = labelItem.color;
            float f6 = labelItem.x;
            float f7 = labelItem.y;
            String str = labelItem.text;
            // Uncoloured labels are dark text on a translucent white rounded box. The box runs
            // from the font's top to bottom around baseline y.
            if (num == null) {
                // Half the width, because the text is centred on x. An 80px text at x=200 with
                // padding 10 gives a box from 150 to 250.
                float measureText = paint.measureText(str) / 2;
                float f8 = this.padding;
                canvas.drawRoundRect(new RectF((f6 - measureText) - f8, (fontMetrics.top + f7) - f8, f6 + measureText + f8, f7 + fontMetrics.bottom + f8), f8, f8, this.backgroundPaint);
                canvas.drawText(str, f6, f7, paint);
            } else {
                // Coloured labels are drawn twice, dark stroke first and then fill in the label
                // colour on top, which gives an outline. This paint is shared across items, so
                // colour and style are set each time.
                Paint paint2 = this.outlinePaint;
                paint2.setColor(Color.parseColor("#0B1017"));
                paint2.setStyle(Paint.Style.STROKE);
                canvas.drawText(str, f6, f7, paint2);
                paint2.setColor(labelItem.color.intValue());
                paint2.setStyle(Paint.Style.FILL);
                canvas.drawText(str, f6, f7, paint2);
            }
        }
    }
}
