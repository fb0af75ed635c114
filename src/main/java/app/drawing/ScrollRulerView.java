/*
 * Custom view drawing a dark ruler strip with speckled particles, tick marks that slide with the
 * finger, and a fixed centre cursor. onSizeChanged builds the height-dependent gradients and the
 * particle array. onDraw reads those together with scrollOffset. onTouchEvent updates scrollOffset
 * and reports boosted horizontal deltas to the scroll listener. Until the first size change the
 * particle array is empty, so no particles are drawn.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.lantavan.xyhonecad.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import random.XorShiftRandom;

// 滚动标尺视图。
// 拖拽时按速度把滚动量放大 1～24 倍；粒子数量按面积计算并限定在 400～6000。
public final class ScrollRulerView extends View {
    /**
     * Receives the boosted horizontal delta in pixels on each move; may be null, in which case
     * moves only redraw the view.
     */
    public Function1 scrollListener;

    public final Paint backgroundPaint;

    public final Paint glowPaint;

    public final Paint highlightPaint;

    public final Paint particlePaint;

    public final Paint gridPaint;

    public final Paint outlinePaint;

    public final Paint cursorPaint;

    /**
     * Pixels per dp, used to scale stroke widths, tick spacing and particle size.
     */
    public final float density;

    /**
     * Packed triples of x, y and a brightness in [0,1); the length is three times the particle
     * count.
     */
    public float[] particles;

    /**
     * Accumulated raw drag distance in pixels; only its remainder modulo the tick step affects
     * drawing.
     */
    public float scrollOffset;

    public float lastX;

    public long lastEventTime;

    public boolean dragging;

    public ScrollRulerView(MainActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        particlePaint = new Paint();
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1.0F);
        paint.setColor(Color.parseColor("#05070A"));
        this.outlinePaint = paint;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#35C6F4"));
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.cursorPaint = paint;
        this.particles = new float[0];
    }

    public final Function1 getOnScroll() {
        return this.scrollListener;
    }

    public final void setOnScroll(Function1 listener) {
        this.scrollListener = listener;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        float height = (float)h;
        Shader.TileMode mode = Shader.TileMode.CLAMP;
        LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, height, new int[]{Color.parseColor("#05070A"), Color.parseColor("#171C22"), Color.parseColor("#2B3239"), Color.parseColor("#1B2027"), Color.parseColor("#0A0D11"), Color.parseColor("#14181D")}, new float[]{0.0F, 0.1F, 0.34F, 0.62F, 0.86F, 1.0F}, mode);
        this.backgroundPaint.setShader(gradient);
        gradient = new LinearGradient(0.0F, height * 0.12F, 0.0F, height * 0.5F, new int[]{Color.parseColor("#26FFFFFF"), Color.TRANSPARENT}, null, mode);
        this.glowPaint.setShader(gradient);
        gradient = new LinearGradient(0.0F, height * 0.8F, 0.0F, height, new int[]{Color.TRANSPARENT, Color.parseColor("#1AFFFFFF")}, null, mode);
        this.highlightPaint.setShader(gradient);
        // E.g. a 1080×120 view gives 129600/40 = 3240 particles; a tiny view still gets 400, and a
        // large one at most 6000.
        int count = RangesKt.coerceIn(h * w / 40, 400, 6000);
        // 固定种子，粒子分布每次一致
        XorShiftRandom rng = new XorShiftRandom();
        rng.state0 = 20260911;
        rng.state1 = 0;
        rng.state2 = 0;
        rng.state3 = 0;
        rng.state4 = -20260912;
        rng.counter = -727663616;
        // A warm-up of 64 steps discards the generator's first outputs from the fixed state before
        // any position is drawn.
        for (int i = 0; i < 64; i++) {
            rng.step();
        }
        this.particles = new float[count * 3];

        for (int i = 0; i < count; ++i) {
            int base = i * 3;
            // x spans the width and y the height; the third value later scales the particle's
            // alpha.
            this.particles[base] = rng.nextFloat() * w;
            this.particles[base + 1] = rng.nextFloat() * height;
            this.particles[base + 2] = rng.nextFloat();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = (float)this.getWidth();
        float height = (float)this.getHeight();
        float radius = height * 0.26F;
        RectF rect = new RectF(0.0F, 0.0F, width, height);
        // Clips the body to the view rectangle; the clip is restored before the cursor and outline
        // are drawn.
        int saved = canvas.save();
        canvas.clipRect(rect);
        canvas.drawRoundRect(rect, radius, radius, this.backgroundPaint);

        for (int i = 0; i < this.particles.length; i += 3) {
            float x = this.particles[i];
            float y = this.particles[i + 1];
            float brightness = this.particles[i + 2];
            // Particles are brightest at 34% of the height and fade linearly, so they are visible
            // only where y/h is below about 0.795; e.g. y/h = 0.5 gives fade 1 - 0.16*2.2 = 0.648.
            float fade = 1.0F - Math.abs(y / height - 0.34F) * 2.2F;
            if (fade > 0.0F) {
                // Alpha peaks at 46, which keeps the particles faint.
                int alpha = RangesKt.coerceIn((int)(brightness * 46.0F * fade), 0, 255);
                this.particlePaint.setColor(Color.argb(alpha, 255, 255, 255));
                canvas.drawRect(x, y, this.density * 0.8F + x, this.density * 0.8F + y, this.particlePaint);
            }
        }

        canvas.drawRoundRect(rect, radius, radius, this.glowPaint);
        canvas.drawRoundRect(rect, radius, radius, this.highlightPaint);
        float center = width / 2.0F;
        float step = this.density * 13.0F;

        // Starting one step left of the wrapped offset and ending one step past the width keeps
        // ticks across the whole strip while they slide; e.g. a step of 39 with an offset of 100
        // starts at 22 - 39 = -17.
        for (float x = this.scrollOffset % step - step; x <= width + step; x += step) {
            // Weight is 1 at the centre and falls to 0 at either edge, so ticks shrink and fade
            // away from the cursor; ticks with a weight of 0.02 or less are skipped.
            float weight = RangesKt.coerceIn(1.0F - Math.abs(x - center) / center, 0.0F, 1.0F);
            if (weight > 0.02F) {
                // Half-length runs from 0.165·h at weight 0 to 0.3·h at weight 1.
                float halfLength = (0.45F * weight + 0.55F) * (0.3F * height);
                this.gridPaint.setStrokeWidth(this.density * 1.1F);
                this.gridPaint.setColor(Color.argb(RangesKt.coerceIn((int)(150 * weight), 0, 255), 0, 2, 5));
                float middle = height / 2;
                float top = middle - halfLength;
                float bottom = middle + halfLength;
                canvas.drawLine(x, top, x, bottom, this.gridPaint);
                this.gridPaint.setStrokeWidth(this.density * 0.9F);
                this.gridPaint.setColor(Color.argb(RangesKt.coerceIn((int)(60 * weight), 0, 255), 200, 212, 224));
                canvas.drawLine(this.density * 1.1F + x, top, this.density * 1.1F + x, bottom, this.gridPaint);
            }
        }

        canvas.restoreToCount(saved);
        this.cursorPaint.setStrokeWidth(this.density * 2.2F);
        // The cursor spans 10%–90% of the height at the horizontal centre.
        canvas.drawLine(center, height * 0.1F, center, height * 0.9F, this.cursorPaint);
        canvas.drawRoundRect(rect, radius, radius, this.outlinePaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // ACTION_DOWN starts a drag and stops ancestors from intercepting the rest of the gesture.
        if (action == 0) {
            this.lastX = event.getX();
            this.lastEventTime = event.getEventTime();
            this.dragging = true;
            ViewParent parent = this.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        // ACTION_MOVE is consumed even when no drag is active or the finger has not moved.
        if (action == 2) {
            if (this.dragging) {
                float delta = event.getX() - this.lastX;
                long dt = event.getEventTime() - this.lastEventTime;
                // Elapsed time is held to at least 1 ms, so two events with the same timestamp do
                // not divide by zero.
                if (dt < 1L) {
                    dt = 1L;
                }

                this.lastX = event.getX();
                this.lastEventTime = event.getEventTime();
                if (Math.abs(delta) > 0.0F && this.getWidth() > 0) {
                    // 拖拽速度（像素/秒）换算为 1～24 倍的放大系数
                    float boost = RangesKt.coerceIn(Math.abs(delta) / dt * 1000.0F / 900.0F, 1.0F, 24.0F);
                    // scrollOffset moves by the raw delta while the listener gets the boosted one;
                    // e.g. 30 px in 10 ms is 3000 px/s, the boost is 3000/900 ≈ 3.33, so the
                    // listener receives about 100 px.
                    this.scrollOffset += delta;
                    Function1 listener = this.scrollListener;
                    if (listener != null) {
                        listener.invoke(delta * boost);
                    }

                    this.invalidate();
                    return true;
                }
            }
            return true;
        }

        // Only ACTION_UP and ACTION_CANCEL end the drag; any other action is left unconsumed.
        if (action != 1 && action != 3) {
            return false;
        }

        // Ending the drag hands interception back to the parent.
        this.dragging = false;
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            return true;
        }

        return true;
    }
}
