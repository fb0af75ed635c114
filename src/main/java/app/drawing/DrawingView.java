/*
 * Displays a CAD drawing and measures it on screen. A background worker draws the visible entities
 * of the current SceneData into a bitmap for one camera, which is a scale in pixels per world unit
 * and a world centre read from Native. onDraw stretches the last finished bitmap to the current
 * camera, so panning and zooming respond at once while the next frame renders. Touches are
 * forwarded to Native. A short, still tap in a measure mode is stored as pendingTouch with a
 * delayed task. measureAt snaps it to a vertex, edge, line or circle and asks Native for a
 * distance, angle or diameter. frameCounter, layerVersion and drawingVersion are counters that
 * make outdated raster requests, cached frames and taps detectable.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.TargetArgumentRunnable;
import androidx.emoji2.text.RasterWorker;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;
import com.lantavan.xyhonecad.R;

import geometry.RangeStack;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class DrawingView extends View {
    /**
     * Draws dimension lines, markers, arrows and the scale bar. onDraw resets its width every
     * frame to 1.25 dp, bounded to 1–3 px, so the 2 dp set in the constructor only lasts until the
     * first overlay.
     */
    public final Paint strokePaint;
    /**
     * Draws all overlay labels in white. It is also measured to size label boxes and to decide
     * whether dimension arrows fit inside.
     */
    public final Paint textPaint;
    /**
     * Fills the dark rounded box behind every label, in the same colour as the view background, so
     * labels stay readable over the drawing.
     */
    public final Paint labelPaint;
    /**
     * Strokes the highlighted outline of each picked measure object in world coordinates. onDraw
     * sets its width to 3/scale so that, after the canvas is scaled by scale, the stroke is about
     * 3 px wide at any zoom.
     */
    public final Paint highlightPaint;
    /**
     * Raster results and delayed taps are posted here so they touch view state only on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id of the newest raster request. onDraw and cancelRaster increment it, and isRasterCancelled
     * and isCacheValid reject any request whose id no longer matches, so stale frames are dropped.
     */
    public final AtomicLong frameCounter = new AtomicLong(0L);
    public final Object lock = new Object();
    /**
     * Smooths the cached bitmap when onDraw stretches it to a camera different from the one it was
     * rendered with.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every onDraw as the destination rectangle of the cached bitmap, instead of
     * allocating a new one each frame.
     */
    public final RectF dstRect = new RectF();
    /**
     * Maps a layer id to a Boolean visibility. setDrawing fills it from the scene's layers.
     * setLayerVisible only changes ids already present. Picking and rastering treat a layer as
     * visible only when it maps to TRUE.
     */
    public final HashMap layerVisibility = new HashMap<>();

    /**
     * Created on attach and shut down on detach. Its fields: executor is the ExecutorService,
     * pending holds the next RenderRequest, running is the flag claimed in submitRaster, and
     * cancelled is the flag that onDetachedFromWindow sets.
     */
    public RasterWorker rasterWorker;
    /**
     * Last finished raster frame, with the FrameKey it was drawn for. Changes of scene or layers
     * clear it so old pixels are not stretched over new content.
     */
    public FrameEntry cachedFrame;
    /**
     * Key of the most recent raster request. onDraw compares the current camera against it so that
     * redraws with an unchanged camera queue no new work; null forces a new request.
     */
    public FrameKey lastParams;
    public SceneData drawing;
    /**
     * Mirrors drawing != null; onSizeChanged reads it before refitting the camera.
     */
    public boolean hasDrawing;
    /**
     * Incremented on every real layer visibility change and stored in each FrameKey, so frames
     * rendered with the old layer set are rejected.
     */
    public long layerVersion;
    public Function1 onFrameReady;
    public Function2 onFrameError;
    public Function1 onMeasureStatus;
    /**
     * 0 means measuring is off, 1 point-to-point distance, 2 angle between two lines, 3 circle
     * diameter, 4 distance between two lines. These follow the status strings chosen in
     * updateStatus.
     */
    public int measureMode;
    /**
     * Picked world points as double[2], in tap order. onDraw numbers them from 1.
     */
    public final ArrayList freePoints = new ArrayList<>(3);
    /**
     * Parallel to freePoints: TRUE when the point snapped to geometry, FALSE when it is the raw
     * tap position. updateStatus uses it to add a hint about free points.
     */
    public final ArrayList freeNotes = new ArrayList<>(3);
    /**
     * MeasureObjects picked so far: lines, circles, or the snapped contour in point mode. A free
     * point adds no object, so this list is not always parallel to freePoints.
     */
    public final ArrayList measurements = new ArrayList<>(2);
    /**
     * Native result, null until a measurement is complete. Layout by mode: [distance], [angle in
     * radians], [diameter, centre x, centre y], or [distance, x1, y1, x2, y2].
     */
    public double[] measureValues;
    /**
     * Incremented by clearMeasure. Each MeasureTap records it, so a tap queued before a reset is
     * ignored by measureAt.
     */
    public long drawingVersion;
    /**
     * Last tap waiting out the double-tap window, together with the task posted for it in
     * pendingTap. cancelPendingTap clears both.
     */
    public MeasureTap pendingTouch;
    public TargetArgumentRunnable pendingTap;
    /**
     * Position and time of the last ACTION_DOWN, used to tell taps from drags and to compare a
     * second tap with the pending one.
     */
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    /**
     * Becomes true once the gesture has more than one pointer, is cancelled, or strays more than 8
     * px from the down point; a moved gesture never counts as a tap.
     */
    public boolean touchMoved;
    /**
     * Passed to setMeasureMode by setDrawing to switch measuring off.
     */
    public static final int MEASURE_OFF;

    static {
        MEASURE_OFF = 0;
    }

    /**
     * Sizes the paints from display density so strokes and text keep their physical size. The
     * background colour equals the colour the raster clears its bitmap to, so areas the stretched
     * bitmap does not cover look the same. The content description is set for accessibility
     * services.
     */
    public DrawingView(MainActivity activity) {
        super(activity);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(Color.rgb(90, 218, 255));
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(getResources().getDisplayMetrics().density * 2.0f);
        this.strokePaint = stroke;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13.0f);
        this.textPaint = text;
        Paint label = new Paint();
        label.setColor(Color.argb(220, 21, 29, 38));
        this.labelPaint = label;
        Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlight.setColor(Color.rgb(255, 209, 77));
        highlight.setStyle(Paint.Style.STROKE);
        highlight.setStrokeJoin(Paint.Join.ROUND);
        highlight.setStrokeCap(Paint.Cap.ROUND);
        this.highlightPaint = highlight;
        setBackgroundColor(Color.rgb(21, 29, 38));
        setFocusable(true);
        setContentDescription("二维图纸，单指平移，双指缩放，双击适应窗口");
    }

    /**
     * Builds the highlight geometry for a picked object. A non-negative index means a straight
     * segment, whose four endpoint values become the outline; otherwise the whole contour is used.
     * It returns null when the outline has more than 8192 values (4096 points) or when an offset
     * does not fit in a float, and callers report either case as too dense. Otherwise the result
     * holds the path, the outline and world bounds that onDraw uses for culling.
     */
    public static MeasureObject createMeasure(Contour contour, double[] point, double[] endpoints, double[] circle, int index) {
        double[] outline;
        if (index >= 0) {
            outline = endpoints;
        } else {
            outline = contour.points;
        }
        if (outline.length <= 8192) {
            // Bounds start at the first point as minX, minY, maxX, maxY and grow over every point.
            double[] bounds = {outline[0], outline[1], outline[0], outline[1]};
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            // Path is stored relative to the first outline point
            for (int i = 0; i < outline.length; i += 2) {
                float x = (float) (outline[i] - outline[0]);
                float y = (float) (outline[i + 1] - outline[1]);
                // Written as a negated comparison so NaN offsets also end the build, not only
                // infinities.
                if (!(Math.abs(x) <= Float.MAX_VALUE) || !(Math.abs(y) <= Float.MAX_VALUE)) {
                    return null;
                }
                bounds[0] = Math.min(bounds[0], outline[i]);
                bounds[1] = Math.min(bounds[1], outline[i + 1]);
                bounds[2] = Math.max(bounds[2], outline[i]);
                bounds[3] = Math.max(bounds[3], outline[i + 1]);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            // Only a whole closed contour gets a closing edge; a single picked segment stays open.
            if (index < 0 && contour.closed) {
                path.close();
            }
            return new MeasureObject(contour, point, endpoints, circle, path, index, outline, bounds);
        }
        return null;
    }

    /**
     * Updates best, bestPoint and bestContour when segment (x1,y1)-(x2,y2) is nearer to the tap
     * than any earlier edge. A first box test in world units with the tolerance margin rejects far
     * segments cheaply. The projection is then done in screen pixels (world times tap.scale), so
     * distances are in px² and comparable with the pixel tolerance. Example: segment (0,0)-(10,0),
     * tap (4,3), scale 1 gives t = 0.4, offset (0,3), distSq 9 and nearest point (4,0).
     */
    public static final void nearestSegment(MeasureTap tap, double tolerance, Ref.DoubleRef best, Ref.ObjectRef bestPoint,
            Ref.ObjectRef bestContour, double x1, double y1, double x2, double y2, Contour contour) {
        double maxX = Math.max(x1, x2);
        double tapX = tap.x;
        double scale = tap.scale;
        double tapY = tap.y;
        if (!(maxX < tapX - tolerance) && !(Math.min(x1, x2) > tapX + tolerance) && !(Math.max(y1, y2) < tapY - tolerance)
                && !(Math.min(y1, y2) > tapY + tolerance)) {
            double dx = x2 - x1;
            double scaledDx = dx * scale;
            double dy = y2 - y1;
            double scaledDy = dy * scale;
            double lengthSq = scaledDy * scaledDy + scaledDx * scaledDx;
            // Zero-length or overflowing segments cannot be projected onto and are skipped.
            if (Math.abs(lengthSq) <= Double.MAX_VALUE && !(lengthSq <= 0.0)) {
                double relX = (tapX - x1) * scale;
                double relY = (tapY - y1) * scale;
                // t is clamped to [0,1] so the nearest point stays on the segment rather than on
                // its infinite line.
                double t = RangesKt.coerceIn((relY * scaledDy + relX * scaledDx) / lengthSq, 0.0, 1.0);
                double offX = relX - scaledDx * t;
                double offY = relY - scaledDy * t;
                double distSq = offY * offY + offX * offX;
                if (distSq < best.element) {
                    best.element = distSq;
                    bestPoint.element = new double[]{dx * t + x1, dy * t + y1};
                    bestContour.element = contour;
                }
            }
        }
    }

    /**
     * Turns every contour of a segment into one even-odd Path, relative to the segment's origin.
     * With a null tolerance the points are used as they are. Otherwise each contour is simplified
     * first, and any contour the simplifier refuses is used unchanged. It throws
     * IllegalArgumentException on an odd coordinate count or a coordinate that does not fit in a float.
     */
    public static Path buildPath(ToolpathSegment segment, Double tolerance) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        ArrayList contours = segment.contours;
        int size = contours.size();
        int contourIndex = 0;
        while (contourIndex < size) {
            Contour contour = (Contour) contours.get(contourIndex);
            contourIndex++;
            double[] points = contour.points;
            // Douglas-Peucker simplification; closed contours only when they turn once around in one direction
            simplify: {
                if (tolerance != null) {
                    boolean closed = contour.closed;
                    double limit = tolerance;
                    if (points.length % 2 != 0) {
                        Intrinsics.throwIllegalArgument("Incomplete drawing coordinate pair");
                        return null;
                    }
                    // Contours of two points or fewer, and a tolerance that is zero, negative or
                    // not finite, skip simplification.
                    if (points.length > 4 && (Math.abs(limit) <= Double.MAX_VALUE && !(limit <= 0.0))) {
                        // A single non-finite coordinate disables simplification for the contour,
                        // because distances involving it would be meaningless.
                        for (double value : points) {
                            if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                                break simplify;
                            }
                        }
                        int pointCount = points.length / 2;
                        int repeatsFirst;
                        // A closed contour that repeats its first point at the end has that copy
                        // dropped from the working set; it is appended again after simplification.
                        if (closed && points[0] == points[(pointCount - 1) * 2]
                                && points[1] == points[(pointCount - 1) * 2 + 1]) {
                            repeatsFirst = 1;
                        } else {
                            repeatsFirst = 0;
                        }
                        int count = pointCount - repeatsFirst;
                        if (closed) {
                            // A closed contour with three or fewer distinct points is already
                            // minimal.
                            if (count <= 3) {
                                break simplify;
                            }
                            // Adds the signed turn at each vertex while walking the closed ring.
                            // All turns must share one sign, and nearly straight turns under 1e-12
                            // are ignored. The total must equal one full turn of 2π within 1e-8,
                            // which means the ring is convex. Example: a square turns π/2 four
                            // times, giving 2π.
                            double turning = 0.0;
                            int direction = 0;
                            for (int p = 0; p < count; p++) {
                                int next = (p + 1) % count;
                                int afterNext = (p + 2) % count;
                                double nextX = points[next * 2];
                                double ax = nextX - points[p * 2];
                                double nextY = points[next * 2 + 1];
                                double ay = nextY - points[p * 2 + 1];
                                double bx = points[afterNext * 2] - nextX;
                                double by = points[afterNext * 2 + 1] - nextY;
                                double lengthA = Math.hypot(ax, ay);
                                double lengthB = Math.hypot(bx, by);
                                // A zero-length edge has no direction, so the turning test and the
                                // simplification are abandoned.
                                if (lengthA == 0.0 || lengthB == 0.0 || !(Math.abs(lengthA) <= Double.MAX_VALUE)
                                        || !(Math.abs(lengthB) <= Double.MAX_VALUE)) {
                                    break simplify;
                                }
                                double unitAx = ax / lengthA;
                                double unitBy = by / lengthB;
                                double unitAy = ay / lengthA;
                                double unitBx = bx / lengthB;
                                // atan2 of the cross and dot products of the two unit edges gives
                                // the signed turn between them, in (-π, π].
                                double angle = Math.atan2(unitAx * unitBy - unitAy * unitBx, unitAy * unitBy + unitAx * unitBx);
                                if (!(Math.abs(angle) <= Double.MAX_VALUE)) {
                                    break simplify;
                                }
                                if (Math.abs(angle) > 1e-12) {
                                    int sign = angle > 0.0 ? 1 : -1;
                                    if (direction != 0 && sign != direction) {
                                        break simplify;
                                    }
                                    direction = sign;
                                }
                                turning += angle;
                            }
                            if (direction == 0 || !(Math.abs(Math.abs(turning) - 6.283185307179586) < 1e-08)) {
                                break simplify;
                            }
                        }
                        // keep marks the points that survive; the first point always does.
                        boolean[] keep = new boolean[count];
                        keep[0] = true;
                        // Ranges waiting to be checked are kept as (start, end) index pairs on an
                        // explicit int stack, driven by RangeStack.pushRange, instead of by
                        // recursion.
                        Ref.ObjectRef stackHolder = new Ref.ObjectRef();
                        stackHolder.element = new int[64];
                        Ref.IntRef stackSize = new Ref.IntRef();
                        if (closed) {
                            double farthest = 0.0;
                            int farIndex = 0;
                            for (int p = 1; p < count; p++) {
                                double distance = Math.hypot(points[p * 2] - points[0], points[p * 2 + 1] - points[1]);
                                if (!(Math.abs(distance) <= Double.MAX_VALUE)) {
                                    break simplify;
                                }
                                if (distance > farthest) {
                                    farIndex = p;
                                    farthest = distance;
                                }
                            }
                            // Every point coincides with the first, so there is nothing to split
                            // on.
                            if (farIndex == 0) {
                                break simplify;
                            }
                            keep[farIndex] = true;
                            RangeStack.pushRange(stackSize, stackHolder, 0, farIndex);
                            RangeStack.pushRange(stackSize, stackHolder, farIndex, count);
                        } else {
                            int last = count - 1;
                            // An open contour always keeps both of its end points.
                            keep[last] = true;
                            RangeStack.pushRange(stackSize, stackHolder, 0, last);
                        }
                        // Allows 32 point-to-segment evaluations per point. Once the budget is
                        // spent, the contour is drawn unsimplified, so a pathological contour
                        // cannot stall the raster thread.
                        long budget = (long) count * 32;
                        while (true) {
                            int top = stackSize.element;
                            if (top != 0) {
                                int[] stack = (int[]) stackHolder.element;
                                // Pairs are popped end first and then start, matching the order in
                                // which pushRange is used here.
                                int end = stack[top - 1];
                                int start = stack[top - 2];
                                stackSize.element = top - 2;
                                // An end equal to count stands for point 0 of a closed ring; see
                                // the split above.
                                int endPoint = end == count ? 0 : end;
                                int farIndex = -1;
                                // Starting the maximum at the tolerance means only points strictly
                                // farther than the tolerance can split a range.
                                double maxDistance = limit;
                                for (int p = start + 1; p < end; p++) {
                                    budget--;
                                    if (budget < 0L) {
                                        break simplify;
                                    }
                                    int endOffset = endPoint * 2;
                                    int startOffset = start * 2;
                                    double startX = points[startOffset];
                                    double startY = points[startOffset + 1];
                                    double segmentX = points[endOffset] - startX;
                                    double segmentY = points[endOffset + 1] - startY;
                                    int pointOffset = p * 2;
                                    double relX = points[pointOffset] - startX;
                                    double relY = points[pointOffset + 1] - startY;
                                    double segmentLength = Math.hypot(segmentX, segmentY);
                                    double distance;
                                    // Measures distance to the segment, not to its infinite line:
                                    // before the start it is measured to the start, past the end
                                    // to the end, and otherwise it is the perpendicular distance.
                                    // Example: start (0,0), end (10,0), point (5,2) gives along =
                                    // 5 and distance |5·0 − 2·1| = 2.
                                    if (segmentLength == 0.0) {
                                        distance = Math.hypot(relX, relY);
                                    } else if (Math.abs(segmentLength) <= Double.MAX_VALUE) {
                                        double unitX = segmentX / segmentLength;
                                        double unitY = segmentY / segmentLength;
                                        double along = relY * unitY + relX * unitX;
                                        if (Math.abs(along) <= Double.MAX_VALUE) {
                                            if (along <= 0.0) {
                                                distance = Math.hypot(relX, relY);
                                            } else if (along >= segmentLength) {
                                                distance = Math.hypot(points[pointOffset] - points[endOffset],
                                                        points[pointOffset + 1] - points[endOffset + 1]);
                                            } else {
                                                distance = Math.abs(relX * unitY - relY * unitX);
                                            }
                                        } else {
                                            distance = Double.POSITIVE_INFINITY;
                                        }
                                    } else {
                                        distance = Double.POSITIVE_INFINITY;
                                    }
                                    if (!(Math.abs(distance) <= Double.MAX_VALUE)) {
                                        break simplify;
                                    }
                                    if (distance > maxDistance) {
                                        maxDistance = distance;
                                        farIndex = p;
                                    }
                                }
                                // If no point exceeds the tolerance, the range collapses to its
                                // two ends. Otherwise the farthest point is kept and both halves
                                // are queued.
                                if (farIndex >= 0) {
                                    keep[farIndex] = true;
                                    // The shorter sub-range is pushed last, so it is popped and
                                    // handled next.
                                    if (farIndex - start > end - farIndex) {
                                        RangeStack.pushRange(stackSize, stackHolder, start, farIndex);
                                        RangeStack.pushRange(stackSize, stackHolder, farIndex, end);
                                    } else {
                                        RangeStack.pushRange(stackSize, stackHolder, farIndex, end);
                                        RangeStack.pushRange(stackSize, stackHolder, start, farIndex);
                                    }
                                }
                                continue;
                            }
                            int kept = 0;
                            for (int p = 0; p < count; p++) {
                                if (keep[p]) {
                                    kept++;
                                }
                            }
                            // The contour is replaced only when points were actually dropped, and
                            // a closed ring must still keep at least three.
                            if (kept != count && (!closed || kept >= 3)) {
                                double[] simplified = new double[(kept + repeatsFirst) * 2];
                                int out = 0;
                                for (int p = 0; p < count; p++) {
                                    if (keep[p]) {
                                        simplified[out] = points[p * 2];
                                        simplified[out + 1] = points[p * 2 + 1];
                                        out += 2;
                                    }
                                }
                                // Puts back the repeated closing point that was dropped before
                                // simplification.
                                if (repeatsFirst != 0) {
                                    simplified[out] = points[points.length - 2];
                                    if (points.length == 0) {
                                        throw new NoSuchElementException("Array is empty.");
                                    }
                                    simplified[out + 1] = points[points.length - 1];
                                }
                                points = simplified;
                            }
                            break;
                        }
                    }
                }
            }
            // Coordinates are offset by the segment origin so that large world values keep their
            // precision as floats. A single overflowing point fails the whole path, and with it the
            // frame.
            for (int i = 0; i < points.length; i += 2) {
                float x = (float) (points[i] - segment.originX);
                float y = (float) (points[i + 1] - segment.originY);
                if (Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE) {
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                } else {
                    Intrinsics.throwIllegalArgument("图纸坐标超出显示范围");
                    return null;
                }
            }
            if (contour.closed) {
                path.close();
            }
        }
        return path;
    }

    /**
     * Draws a two-stroke arrowhead with its point at tip. (dirX, dirY) is a unit vector from the
     * tip toward the back of the arrow. The wings end at tip + dir·size, spread by ±0.36·size
     * along the normal (-dirY, dirX). Nothing is drawn when the tip is more than size pixels
     * outside the view or the direction is not finite.
     */
    public static void drawArrowWings(double size, DrawingView view, Canvas canvas, double density, Point tip, double dirX,
            double dirY) {
        if (isOnScreen(view, tip, size) && Math.abs(dirX) <= Double.MAX_VALUE && Math.abs(dirY) <= Double.MAX_VALUE) {
            Point base = offsetPoint(tip, dirX, dirY, size);
            double normalX = -dirY;
            drawSegment(canvas, view, density, tip, offsetPoint(base, normalX, dirX, size * 0.36));
            drawSegment(canvas, view, density, tip, offsetPoint(base, normalX, dirX, -size * 0.36));
        }
    }

    /**
     * Clips a screen segment to the view, expanded by 4 dp on each side, using the parametric form
     * start + t·(end − start) with t in [0,1], and returns the clipped ends as first and second.
     * It returns null when the segment misses the area or has non-finite values. Example: width
     * 100, margin 4, x from −50 to 50: the left edge gives t = 46/100, so the start moves to x =
     * −4.
     */
    public static final Pair clipSegment(double density, DrawingView view, Point start, Point end) {
        double endX = end.x;
        double startX = start.x;
        double startY = start.y;
        if (Math.abs(startX) <= Double.MAX_VALUE && Math.abs(startY) <= Double.MAX_VALUE) {
            double endY = end.y;
            if (Math.abs(endX) <= Double.MAX_VALUE && Math.abs(endY) <= Double.MAX_VALUE) {
                double dx = endX - startX;
                double dy = endY - startY;
                if (Math.abs(dx) <= Double.MAX_VALUE && Math.abs(dy) <= Double.MAX_VALUE) {
                    Ref.DoubleRef tMin = new Ref.DoubleRef();
                    Ref.DoubleRef tMax = new Ref.DoubleRef();
                    tMax.element = 1.0;
                    double margin = 4.0 * density;
                    if (clipEdge(tMax, tMin, -dx, startX + margin)
                            && clipEdge(tMax, tMin, dx, view.getWidth() + margin - startX)
                            && clipEdge(tMax, tMin, -dy, startY + margin)
                            && clipEdge(tMax, tMin, dy, view.getHeight() + margin - startY)) {
                        // The clamps absorb floating-point rounding, so the clipped ends never
                        // land just outside the expanded area.
                        double low = -margin;
                        return new Pair(
                                new Point(RangesKt.coerceIn(tMin.element * dx + startX, low, view.getWidth() + margin),
                                        RangesKt.coerceIn(tMin.element * dy + startY, low, view.getHeight() + margin)),
                                new Point(RangesKt.coerceIn(tMax.element * dx + startX, low, view.getWidth() + margin),
                                        RangesKt.coerceIn(tMax.element * dy + startY, low, view.getHeight() + margin)));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies one edge of the clip. delta is the segment's change along the edge normal and
     * distance is how far inside the start lies. When delta is 0 the segment is parallel to the
     * edge and survives only if it starts inside. A negative delta enters the area and raises
     * tMin; a positive delta leaves it and lowers tMax. It returns false once tMin would exceed
     * tMax, which means nothing is visible.
     */
    public static final boolean clipEdge(Ref.DoubleRef tMax, Ref.DoubleRef tMin, double delta, double distance) {
        if (delta == 0.0) {
            if (distance >= 0.0) {
                return true;
            }
        } else {
            double t = distance / delta;
            if (delta < 0.0) {
                if (!(t > tMax.element)) {
                    tMin.element = Math.max(tMin.element, t);
                    return true;
                }
            } else if (!(t < tMin.element)) {
                tMax.element = Math.min(tMax.element, t);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a dimension line for the screen points start and end, offset by offset pixels and
     * labelled with text. A zero-length distance instead gets a leader to a label 22 dp up and to
     * the right, with arrows pointing left and right at the point.
     */
    public static final void drawDimension(double density, double arrowSize, DrawingView view, Canvas canvas, Point start,
            Point end, String text, double offset) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        if (Math.abs(length) <= Double.MAX_VALUE) {
            if (length == 0.0) {
                Point label = labelPosition(density, view, text, offsetPoint(start, 1.0, -1.0, density * 22.0));
                drawSegment(canvas, view, density, start, new Point(label.x, density * 5.0 + label.y));
                drawArrowWings(arrowSize, view, canvas, density, start, 1.0, 0.0);
                drawArrowWings(arrowSize, view, canvas, density, start, -1.0, 0.0);
                drawLabel(density, view, canvas, text, label);
                return;
            }
            double unitX = dx / length;
            double unitY = dy / length;
            double negUnitY = -unitY;
            double normalX;
            double normalY;
            // Picks the perpendicular so that the dimension lands on the same side whichever way
            // start and end are ordered. For (1,0) and for (−1,0) alike the normal is (0,−1),
            // which points up on screen.
            if (!(unitX > 0.0) && (unitX != 0.0 || !(negUnitY < 0.0))) {
                normalY = unitX;
                normalX = negUnitY;
            } else {
                normalX = -negUnitY;
                normalY = -unitX;
            }
            Point mid = midpoint(start, end);
            Point sideA = offsetPoint(mid, normalX, normalY, offset);
            Point sideB = offsetPoint(mid, normalX, normalY, -offset);
            double inset = density * -12.0;
            // When the preferred side is not at least 12 dp inside the view but the other side is,
            // the offset flips so the dimension stays visible.
            if (!isOnScreen(view, sideA, inset) && isOnScreen(view, sideB, inset)) {
                normalY = -normalY;
                normalX = -normalX;
            }
            Point lineStart = offsetPoint(start, normalX, normalY, offset);
            Point lineEnd = offsetPoint(end, normalX, normalY, offset);
            // A non-zero offset gets extension lines from 3 dp off the measured points to 5 dp
            // beyond the dimension line. With offset 0, as for a diameter, the line runs through
            // the points themselves.
            if (offset != 0.0) {
                double gap = 3.0 * density;
                double overshoot = density * 5.0;
                drawSegment(canvas, view, density, offsetPoint(start, normalX, normalY, gap),
                        offsetPoint(lineStart, normalX, normalY, overshoot));
                drawSegment(canvas, view, density, offsetPoint(end, normalX, normalY, gap),
                        offsetPoint(lineEnd, normalX, normalY, overshoot));
            }
            // Too short for arrows and text inside: arrows point inward from outside
            boolean arrowsOutside = length < 12.0 * density + (2.0 * arrowSize + view.textPaint.measureText(text));
            // When the arrows go outside, the dimension line is extended by 1.6 arrow lengths past
            // each end to carry them.
            double extension = arrowsOutside ? 1.6 * arrowSize : 0.0;
            drawSegment(canvas, view, density, offsetPoint(lineStart, unitX, unitY, -extension),
                    offsetPoint(lineEnd, unitX, unitY, extension));
            double direction = arrowsOutside ? -1.0 : 1.0;
            drawArrowWings(arrowSize, view, canvas, density, lineStart, unitX * direction, unitY * direction);
            drawArrowWings(arrowSize, view, canvas, density, lineEnd, -unitX * direction, negUnitY * direction);
            // The label sits at the middle of the visible part of the dimension line, 9 dp along
            // the normal, so it stays on screen when the line is partly off it.
            Pair visible = clipSegment(density, view, lineStart, lineEnd);
            drawLabel(density, view, canvas, text,
                    offsetPoint(visible != null ? midpoint((Point) visible.getFirst(), (Point) visible.getSecond())
                            : midpoint(lineStart, lineEnd), normalX, normalY, density * 9.0));
        }
    }

    /**
     * Draws text centred horizontally on anchor, with anchor.y as the baseline, over a rounded box
     * padded by 4 dp. labelPosition clamps the position first, so the box stays inside the view.
     */
    public static final void drawLabel(double density, DrawingView view, Canvas canvas, String text, Point anchor) {
        if (Math.abs(anchor.x) <= Double.MAX_VALUE && Math.abs(anchor.y) <= Double.MAX_VALUE) {
            Point position = labelPosition(density, view, text, anchor);
            Paint paint = view.textPaint;
            float padding = (float) (density * 4.0);
            float textWidth = paint.measureText(text);
            float left = (float) position.x - 0.5F * textWidth;
            float baseline = (float) position.y;
            canvas.drawRoundRect(left - padding, baseline - paint.getTextSize() - padding, textWidth + left + padding,
                    baseline + padding, padding, padding, view.labelPaint);
            canvas.drawText(text, left, baseline, paint);
        }
    }

    /**
     * Keeps a label of the current textPaint inside the view with a 4 dp margin. The left edge is
     * clamped, and so is the baseline, which stays at least one text height plus the margin from
     * the top. It returns the centre x and the baseline. In a view narrower than the text, the
     * left edge sits at the margin.
     */
    public static final Point labelPosition(double density, DrawingView view, String text, Point anchor) {
        double margin = density * 4.0;
        Paint paint = view.textPaint;
        double textWidth = paint.measureText(text);
        double halfWidth = 0.5 * textWidth;
        double left = RangesKt.coerceIn(anchor.x - halfWidth, margin,
                Math.max(margin, view.getWidth() - textWidth - margin));
        double baseline = RangesKt.coerceIn(anchor.y, paint.getTextSize() + margin,
                Math.max(paint.getTextSize() + margin, view.getHeight() - margin));
        return new Point(left + halfWidth, baseline);
    }

    /**
     * Draws a leader from start to end with an arrowhead pointing at start. Lengths under 1 px are
     * skipped because they have no stable direction.
     */
    public static final void drawDimensionLine(Canvas canvas, DrawingView view, double density, double arrowSize, Point start,
            Point end) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        if (Math.abs(length) <= Double.MAX_VALUE && !(length < 1.0)) {
            drawSegment(canvas, view, density, start, end);
            drawArrowWings(arrowSize, view, canvas, density, start, dx / length, dy / length);
        }
    }

    /**
     * Every overlay line goes through clipSegment first, so endpoints far off screen are never
     * passed to Canvas as huge floats.
     */
    public static final void drawSegment(Canvas canvas, DrawingView view, double density, Point start, Point end) {
        Pair clipped = clipSegment(density, view, start, end);
        if (clipped != null) {
            Point from = (Point) clipped.getFirst();
            Point to = (Point) clipped.getSecond();
            if (Math.abs(from.x) <= Double.MAX_VALUE && Math.abs(from.y) <= Double.MAX_VALUE
                    && Math.abs(to.x) <= Double.MAX_VALUE && Math.abs(to.y) <= Double.MAX_VALUE) {
                canvas.drawLine((float) from.x, (float) from.y, (float) to.x, (float) to.y, view.strokePaint);
            }
        }
    }

    public static final Point midpoint(Point point, Point point2) {
        return new Point(point2.x * 0.5 + point.x * 0.5, point2.y * 0.5 + point.y * 0.5);
    }

    /**
     * margin grows the view rectangle; a negative margin shrinks it, which requires the point to
     * lie that far inside.
     */
    public static final boolean isOnScreen(DrawingView view, Point point, double margin) {
        double low = -margin;
        double right = view.getWidth() + margin;
        if (low <= point.x && point.x <= right) {
            double bottom = view.getHeight() + margin;
            if (low <= point.y && point.y <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a world point to view pixels around the view centre, flipping y because world y
     * points up. It returns null when the result is not finite.
     */
    public static final Point toScreen(double centerX, double scale, DrawingView view, double centerY, double[] world) {
        double x = view.getWidth() * 0.5 + (world[0] - centerX) * scale;
        double y = view.getHeight() * 0.5 + (centerY - world[1]) * scale;
        if (Math.abs(x) <= Double.MAX_VALUE && Math.abs(y) <= Double.MAX_VALUE) {
            return new Point(x, y);
        }
        return null;
    }

    public static final Point offsetPoint(Point point, double dx, double dy, double distance) {
        return new Point(dx * distance + point.x, dy * distance + point.y);
    }

    /**
     * Zero and magnitudes in [1e-4, 1e8) are shown plainly: up to six decimals below 1, otherwise
     * up to three. Anything else is shown in scientific form. Examples: 0.5 → "0.5", 1234.56789 →
     * "1234.568", 0.00002 → "2E-5".
     */
    public static String formatValue(double value) {
        double abs = Math.abs(value);
        String pattern = abs == 0.0 || !(abs < 0.0001) && !(abs >= 1E08) ? abs < 1.0 ? "0.######" : "0.###" : "0.###E0";
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * Returns the path to raster for a segment. Only stroked, undashed segments with at least one
     * contour of more than two points are simplified. That path is cached on the segment together
     * with its tolerance and reused only for an exactly equal tolerance, so each zoom change
     * rebuilds it. All other segments use the unsimplified path, built once and kept in
     * segment.path.
     */
    public static Path getPath(ToolpathSegment segment, double tolerance) {
        if (!segment.filled && segment.dashPattern == null) {
            ArrayList contours = segment.contours;
            if (!contours.isEmpty()) {
                int size = contours.size();
                for (int i = 0; i < size; i++) {
                    if (((Contour) contours.get(i)).points.length <= 4) {
                        continue;
                    }
                    if (segment.simplifiedTolerance == tolerance) {
                        Path cached = segment.simplifiedPath;
                        if (cached != null) {
                            return cached;
                        }
                    }
                    Path path = buildPath(segment, tolerance);
                    segment.simplifiedTolerance = tolerance;
                    segment.simplifiedPath = path;
                    return path;
                }
            }
        }
        Path path = segment.path;
        if (path == null) {
            path = buildPath(segment, null);
            segment.path = path;
        }
        return path;
    }

    /**
     * Finds the nearest point on a polyline to the tap, closing it back to its first point when
     * closed. The search is seeded with best, so it returns a SegmentHit (distance in px² and the
     * world point) only when it improves on the best so far. When the shared step budget runs out
     * it sets aborted and returns null.
     */
    public static final SegmentHit findHit(Ref.DoubleRef best, Ref.BooleanRef aborted, Ref.IntRef counter, long deadline,
            MeasureTap tap, double[] points, boolean closed) {
        Ref.DoubleRef distance = new Ref.DoubleRef();
        distance.element = best.element;
        Ref.ObjectRef nearest = new Ref.ObjectRef();
        for (int i = 2; i < points.length; i += 2) {
            if (isOverBudget(counter, deadline)) {
                aborted.element = true;
                return null;
            }
            checkSegment(points, tap, distance, nearest, i - 2, i);
        }
        if (closed && points.length >= 4) {
            checkSegment(points, tap, distance, nearest, points.length - 2, 0);
        }
        double[] point = (double[]) nearest.element;
        if (point != null) {
            return new SegmentHit(distance.element, point);
        }
        return null;
    }

    /**
     * Same projection as nearestSegment, without the box test, applied to the points at offsets
     * from and to. Distances are in scaled pixels squared and replace best only when strictly
     * smaller.
     */
    public static final void checkSegment(double[] points, MeasureTap tap, Ref.DoubleRef best, Ref.ObjectRef nearest, int from,
            int to) {
        double scale = tap.scale;
        double scaledDx = (points[to] - points[from]) * scale;
        double scaledDy = (points[to + 1] - points[from + 1]) * scale;
        double lengthSq = scaledDy * scaledDy + scaledDx * scaledDx;
        if (Math.abs(lengthSq) <= Double.MAX_VALUE && !(lengthSq <= 0.0)) {
            double relX = (tap.x - points[from]) * tap.scale;
            double relY = (tap.y - points[from + 1]) * tap.scale;
            double t = RangesKt.coerceIn((relY * scaledDy + relX * scaledDx) / lengthSq, 0.0, 1.0);
            double offX = relX - scaledDx * t;
            double offY = relY - scaledDy * t;
            double distSq = offY * offY + offX * offX;
            if (distSq < best.element) {
                best.element = distSq;
                double fromX = points[from];
                double fromY = points[from + 1];
                nearest.element = new double[]{(points[to] - fromX) * t + fromX, (points[to + 1] - fromY) * t + fromY};
            }
        }
    }

    /**
     * Counts one step on the shared counter. It returns true past 100000 steps, or when the
     * deadline has passed; the clock is read only on every 256th step to keep the check cheap.
     */
    public static final boolean isOverBudget(Ref.IntRef counter, long deadline) {
        int count = counter.element + 1;
        counter.element = count;
        return count > 100000 || count % 256 == 0 && SystemClock.uptimeMillis() > deadline;
    }

    /**
     * Bumping drawingVersion first makes any tap already queued stale. Clearing all three lists
     * and the result together keeps them consistent before the status and the view are refreshed.
     */
    public final void clearMeasure() {
        drawingVersion += 1L;
        cancelPendingTap();
        freePoints.clear();
        freeNotes.clear();
        measurements.clear();
        measureValues = null;
        updateStatus();
        invalidate();
    }

    /**
     * Does nothing for unknown ids or when the visibility is unchanged. Otherwise it clears any
     * measurement, which could reference a now hidden object, cancels rastering, drops the cached
     * frame, bumps layerVersion so in-flight frames fail their key check, and informs Native.
     */
    public final void setLayerVisible(int id, boolean visible) {
        Integer boxInt = Integer.valueOf(id);
        if (this.layerVisibility.containsKey(boxInt) && !Intrinsics.areEqual(this.layerVisibility.get(boxInt), Boolean.valueOf(visible))) {
            this.layerVisibility.put(boxInt, Boolean.valueOf(visible));
            this.layerVersion++;
            clearMeasure();
            cancelRaster();
            this.cachedFrame = null;
            Native.INSTANCE.drawingLayerVisible(id, visible);
            invalidate();
        }
    }

    /**
     * Raster work and measuring are stopped before the scene is swapped, so nothing keeps working
     * on the old scene. The camera is refitted here only when the view already has a size;
     * otherwise onSizeChanged does it.
     */
    public final void setDrawing(SceneData sceneData) {
        cancelRaster();
        setMeasureMode(MEASURE_OFF);
        this.cachedFrame = null;
        this.drawing = sceneData;
        this.hasDrawing = sceneData != null;
        this.layerVisibility.clear();
        if (sceneData != null) {
            // Every entry of strokes is treated as a Layer; its id and initial visibility seed
            // layerVisibility.
            for (Object item : sceneData.strokes) {
                Layer layer = (Layer) item;
                this.layerVisibility.put(layer.id, layer.visible);
            }
        }
        if (sceneData != null && getWidth() > 0 && getHeight() > 0) {
            Native.INSTANCE.drawingResize(getWidth(), getHeight());
            Native.INSTANCE.drawingFit();
        }
        invalidate();
    }

    /**
     * Builds the status line for the listener. With a result, it shows the formatted value,
     * converting the angle from radians to degrees. While picking, it prompts for the next pick by
     * its 1-based number. Anything other than modes 1, 2 and 4 gets the circle prompt. A hint is
     * appended after a result when any point was free, or during picking when the last point was
     * free.
     */
    public final void updateStatus() {
        double[] values = this.measureValues;
        int mode = this.measureMode;
        String hint = "";
        String status;
        if (mode == 0) {
            status = "";
        } else if (values != null) {
            double value = mode == 2 ? Math.toDegrees(values[0]) : values[0];
            // Result string by mode: 1 distance, 2 angle, 4 line distance, any other value
            // diameter.
            int resId = mode != 1
                    ? mode != 2
                    ? mode != 4 ? R.string.drawing_measure_diameter_result : R.string.drawing_measure_line_distance_result
                    : R.string.drawing_measure_angle_result : R.string.drawing_measure_distance_result;
            status = getContext().getString(resId, formatValue(value));
        } else if (mode == 1) {
            status = getContext().getString(R.string.drawing_measure_distance_pick, Integer.valueOf(freePoints.size() + 1));
        } else if (mode == 2) {
            status = getContext().getString(R.string.drawing_measure_angle_lines_pick,
                    Integer.valueOf(measurements.size() + 1));
        } else if (mode == 4) {
            status = getContext().getString(R.string.drawing_measure_line_distance_pick,
                    Integer.valueOf(measurements.size() + 1));
        } else {
            status = getContext().getString(R.string.drawing_measure_circle_pick);
        }
        if (this.measureMode != 0) {
            ArrayList notes = freeNotes;
            if (values != null) {
                for (Object note : notes) {
                    if (!(Boolean) note) {
                        hint = getContext().getString(R.string.drawing_measure_free_note);
                        break;
                    }
                }
            } else if (Intrinsics.areEqual(notes.isEmpty() ? null : notes.get(notes.size() - 1), Boolean.FALSE)) {
                hint = getContext().getString(R.string.drawing_measure_free_pick);
            }
        }
        Function1 listener = this.onMeasureStatus;
        if (listener != null) {
            listener.invoke(status.concat(hint));
        }
    }

    /**
     * Removes the delayed task from the handler and forgets the stored tap, so neither can run
     * later.
     */
    public final void cancelPendingTap() {
        TargetArgumentRunnable dispatchRunnable = this.pendingTap;
        if (dispatchRunnable != null) {
            this.mainHandler.removeCallbacks(dispatchRunnable);
        }
        this.pendingTap = null;
        this.pendingTouch = null;
    }

    /**
     * Incrementing frameCounter invalidates whatever request is running, and emptying the worker's
     * pending slot drops the one not yet taken. Clearing lastParams makes the next onDraw request a
     * fresh frame.
     */
    public final void cancelRaster() {
        this.frameCounter.incrementAndGet();
        RasterWorker rasterWorker = this.rasterWorker;
        if (rasterWorker != null) {
            AtomicReference pending = rasterWorker.pending;
            if (pending != null) {
                pending.set(null);
            }
        }
        this.lastParams = null;
    }

    /**
     * Checked repeatedly on the raster thread; a detached worker, a newer request id or thread
     * interruption all stop the current raster.
     */
    public final boolean isRasterCancelled(RasterWorker rasterWorker, RenderRequest renderRequest) {
        return rasterWorker.cancelled.get() || this.frameCounter.get() != renderRequest.id
                || Thread.currentThread().isInterrupted();
    }

    /**
     * Resolves one tap into a measurement step. Modes 2, 3 and 4 search for a whole line or circle
     * near the tap. Mode 1 snaps to the nearest vertex or edge point, or else keeps the raw point.
     * Each search shares a 16 ms and 100000-step budget, and running out is reported as too dense.
     * On success the pick is added, and once enough picks exist Native computes measureValues.
     */
    public final void measureAt(MeasureTap tap) {
        if (!isAttachedToWindow()) {
            return;
        }
        SceneData scene = tap.scene;
        double tapY = tap.y;
        double tapX = tap.x;
        int mode = tap.mode;
        double scale = tap.scale;
        // The tap is ignored when the scene, the mode or drawingVersion changed since it was
        // queued, or when its world position is not finite.
        if (this.drawing != scene || this.measureMode != mode || this.drawingVersion != tap.revision
                || !(Math.abs(tapX) <= Double.MAX_VALUE) || !(Math.abs(tapY) <= Double.MAX_VALUE)) {
            return;
        }
        ArrayList objects = this.measurements;
        ArrayList notes = this.freeNotes;
        ArrayList points = this.freePoints;
        // A tap after a finished result starts a new measurement instead of adding a third pick.
        if (this.measureValues != null) {
            points.clear();
            notes.clear();
            objects.clear();
            this.measureValues = null;
        }
        HashMap visibility = this.layerVisibility;
        // Object modes search for a whole line or circle here; point mode 1 is handled after this
        // block.
        if (this.measureMode != 1) {
            // The pick runs on the main thread, so it is limited to about one frame of time.
            long deadline = SystemClock.uptimeMillis() + 16;
            // The pixel tolerance comes from 12 dp passed through DrawingBuilder.clampPx with 24
            // and 48. Dividing by scale turns it into world units for the bounding-box queries.
            double tolerancePx = RangesKt.coerceIn(getResources().getDisplayMetrics().density * 12.0F, 24.0F, 48.0F);
            double tolerance = tolerancePx / scale;
            double minX = tapX - tolerance;
            double minY = tapY - tolerance;
            double maxX = tapX + tolerance;
            double maxY = tapY + tolerance;
            // The scene's lookup returns candidate entity indices whose bounds may meet the
            // tolerance box around the tap.
            int[] candidates = scene.lookup.query(minX, minY, maxX, maxY);
            Ref.IntRef counter = new Ref.IntRef();
            Ref.BooleanRef aborted = new Ref.BooleanRef();
            Ref.DoubleRef best = new Ref.DoubleRef();
            // Distances are compared in squared pixels, so only hits within the pixel tolerance
            // can win.
            best.element = tolerancePx * tolerancePx;
            double[] segment = null;
            double[] circle = null;
            int segmentIndex = -1;
            Contour found = null;
            double[] nearest = null;
            ObjectSearch search;
            int i = 0;
            scan:
            while (true) {
                if (i >= candidates.length) {
                    // Reaching the end within budget yields the best object found, or none.
                    // Finishing over budget is reported as dense rather than as no hit.
                    if (counter.element <= 100000 && SystemClock.uptimeMillis() <= deadline) {
                        if (found == null) {
                            search = new ObjectSearch(null, false);
                        } else {
                            search = new ObjectSearch(createMeasure(found, nearest, segment, circle, segmentIndex), false);
                        }
                    } else {
                        search = new ObjectSearch(null, true);
                    }
                    break;
                }
                int entityIndex = candidates[i];
                // Reads the clock on every 256th candidate only, to keep the check cheap.
                if (i % 256 == 0 && SystemClock.uptimeMillis() > deadline) {
                    search = new ObjectSearch(null, true);
                    break;
                }
                Object entity = scene.entities.get(entityIndex);
                ToolpathSegment toolpath = entity instanceof ToolpathSegment ? (ToolpathSegment) entity : null;
                // Only pickable toolpath segments count. Their layer and every parent id listed in
                // scene.sections for the entity must map to TRUE, so nothing hidden can be
                // measured.
                if (toolpath != null && toolpath.pickable) {
                    hidden: {
                        if (Intrinsics.areEqual(visibility.get(toolpath.layerId), Boolean.TRUE)) {
                            int[] parents = (int[]) CollectionsKt.getOrNull(scene.sections, entityIndex);
                            if (parents != null) {
                                for (int parent : parents) {
                                    if (!Intrinsics.areEqual(visibility.get(parent), Boolean.TRUE)) {
                                        break hidden;
                                    }
                                }
                            }
                            ArrayList contours = toolpath.contours;
                            int size = contours.size();
                            for (int c = 0; c < size; c++) {
                                Contour contour = (Contour) contours.get(c);
                                if (isOverBudget(counter, deadline)) {
                                    search = new ObjectSearch(null, true);
                                    break scan;
                                }
                                double[] bounds = contour.bounds;
                                // Contours whose bounds miss the tolerance box are skipped before
                                // any distance work.
                                if (bounds[2] < minX || bounds[0] > maxX || bounds[3] < minY || bounds[1] > maxY) {
                                    continue;
                                }
                                // Line modes test each straight segment, stored as x1, y1, x2, y2,
                                // as a two-point polyline. The segment's index is kept with the
                                // hit, so createMeasure can highlight just that segment and a
                                // repeated pick of the same line can be recognised.
                                if (mode != 3) {
                                    Iterator iterator = contour.straightSegments.iterator();
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        int nextIndex = index + 1;
                                        double[] candidate = (double[]) iterator.next();
                                        if (isOverBudget(counter, deadline)) {
                                            search = new ObjectSearch(null, true);
                                            break scan;
                                        }
                                        if (!(Math.max(candidate[0], candidate[2]) < minX)
                                                && !(Math.min(candidate[0], candidate[2]) > maxX)
                                                && !(Math.max(candidate[1], candidate[3]) < minY)
                                                && !(Math.min(candidate[1], candidate[3]) > maxY)) {
                                            SegmentHit hit = findHit(best, aborted, counter, deadline, tap, candidate, false);
                                            if (aborted.element) {
                                                search = new ObjectSearch(null, true);
                                                break scan;
                                            }
                                            if (hit != null) {
                                                best.element = hit.distance;
                                                nearest = hit.point;
                                                segment = candidate;
                                                segmentIndex = index;
                                                found = contour;
                                                circle = null;
                                            }
                                        }
                                        index = nextIndex;
                                    }
                                } else {
                                    // Circle mode considers only contours with a circleSource and
                                    // tests the tap against their outline. Outlines over 8192
                                    // values end the search as dense.
                                    CircleSource source = contour.circleSource;
                                    if (source == null) {
                                        continue;
                                    }
                                    double[] contourPoints = contour.points;
                                    if (contourPoints.length > 8192) {
                                        search = new ObjectSearch(null, true);
                                        break scan;
                                    }
                                    SegmentHit hit = findHit(best, aborted, counter, deadline, tap, contourPoints,
                                            contour.closed);
                                    if (aborted.element) {
                                        search = new ObjectSearch(null, true);
                                        break scan;
                                    }
                                    if (hit != null) {
                                        // Native is asked once per contour (operation 5 with
                                        // centre and radius). The result is kept in contour.cache,
                                        // with dirty set to record that it was computed, even when
                                        // the result is rejected.
                                        if (!contour.dirty) {
                                            double[] center = source.center;
                                            double[] result = Native.INSTANCE.drawingMeasure(5,
                                                    new double[]{center[0], center[1], source.radius});
                                            boolean valid = result != null && result.length == 3;
                                            if (valid) {
                                                for (double value : result) {
                                                    if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                                                        valid = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            // A result is kept only when it has three finite
                                            // values and a positive first value; otherwise the
                                            // cache is null.
                                            if (!valid || !(result[0] > 0.0)) {
                                                result = null;
                                            }
                                            contour.cache = result;
                                            contour.dirty = true;
                                        }
                                        double[] cached = contour.cache;
                                        // An outline without a valid circle result cannot win,
                                        // even if it is nearer.
                                        if (cached != null) {
                                            best.element = hit.distance;
                                            nearest = hit.point;
                                            circle = cached;
                                            found = contour;
                                            segment = null;
                                            segmentIndex = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                i++;
            }
            // Without a pick, the message says either too dense (budget exhausted) or no circle or
            // line found for the mode.
            MeasureObject picked = search.selected;
            if (picked == null) {
                int resId = search.dense ? R.string.drawing_measure_dense
                        : this.measureMode == 3 ? R.string.drawing_measure_no_circle : R.string.drawing_measure_no_line;
                Function1 listener = this.onMeasureStatus;
                if (listener != null) {
                    listener.invoke(getContext().getString(resId));
                }
                invalidate();
                return;
            }
            for (Object item : objects) {
                MeasureObject existing = (MeasureObject) item;
                // Picking the same contour and segment index twice is refused, because two
                // identical lines give no angle or distance.
                if (existing.contour == picked.contour && existing.segmentIndex == picked.segmentIndex) {
                    Function1 listener = this.onMeasureStatus;
                    if (listener != null) {
                        listener.invoke(getContext().getString(R.string.drawing_measure_same_object));
                    }
                    return;
                }
            }
            objects.add(picked);
            points.add(picked.nearest);
            notes.add(Boolean.TRUE);
            // A circle completes with one pick; its cached values are diameter, centre x and
            // centre y.
            if (this.measureMode == 3) {
                this.measureValues = picked.circle;
            } else if (objects.size() == 2) {
                double[] first = ((MeasureObject) objects.get(0)).endpoints;
                double[] second = ((MeasureObject) objects.get(1)).endpoints;
                int operation = this.measureMode == 2 ? 4 : 6;
                double[] input = Arrays.copyOf(first, first.length + second.length);
                System.arraycopy(second, 0, input, first.length, second.length);
                double[] result = Native.INSTANCE.drawingMeasure(operation, input);
                boolean valid = result != null && result.length == (this.measureMode == 2 ? 1 : 5);
                if (valid) {
                    for (double value : result) {
                        if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid) {
                    this.measureValues = result;
                    updateStatus();
                    invalidate();
                    return;
                }
                // A rejected result discards both picks, so the user starts the measurement over.
                points.clear();
                notes.clear();
                objects.clear();
                Function1 listener = this.onMeasureStatus;
                if (listener != null) {
                    listener.invoke(getContext().getString(R.string.drawing_measure_invalid));
                }
                invalidate();
                return;
            }
            updateStatus();
            invalidate();
            return;
        }
        // Point mode (1) uses the same tolerance and time budget as the object search above.
        long deadline = SystemClock.uptimeMillis() + 16;
        double tolerancePx = RangesKt.coerceIn(getResources().getDisplayMetrics().density * 12.0F, 24.0F, 48.0F);
        double tolerance = tolerancePx / scale;
        double minX = tapX - tolerance;
        double minY = tapY - tolerance;
        double maxX = tapX + tolerance;
        double maxY = tapY + tolerance;
        int[] candidates = scene.lookup.query(minX, minY, maxX, maxY);
        MeasurePick pick = null;
        search: {
            if (SystemClock.uptimeMillis() > deadline) {
                break search;
            }
            // The nearest vertex and the nearest edge point are tracked separately, both starting
            // at the squared pixel tolerance.
            double bestVertex = tolerancePx * tolerancePx;
            Ref.DoubleRef bestEdge = new Ref.DoubleRef();
            bestEdge.element = bestVertex;
            Ref.ObjectRef edgePoint = new Ref.ObjectRef();
            Ref.ObjectRef edgeContour = new Ref.ObjectRef();
            int steps = 0;
            double[] vertex = null;
            Contour vertexContour = null;
            for (int i = 0; i < candidates.length; i++) {
                int entityIndex = candidates[i];
                if (i % 256 == 0 && SystemClock.uptimeMillis() > deadline) {
                    break search;
                }
                Object entity = scene.entities.get(entityIndex);
                ToolpathSegment toolpath = entity instanceof ToolpathSegment ? (ToolpathSegment) entity : null;
                if (toolpath == null || !toolpath.pickable) {
                    continue;
                }
                hidden: {
                    if (Intrinsics.areEqual(visibility.get(toolpath.layerId), Boolean.TRUE)) {
                        int[] parents = (int[]) CollectionsKt.getOrNull(scene.sections, entityIndex);
                        if (parents != null) {
                            for (int parent : parents) {
                                if (!Intrinsics.areEqual(visibility.get(parent), Boolean.TRUE)) {
                                    break hidden;
                                }
                            }
                        }
                        ArrayList contours = toolpath.contours;
                        int size = contours.size();
                        for (int c = 0; c < size; c++) {
                            Contour contour = (Contour) contours.get(c);
                            double[] bounds = contour.bounds;
                            if (bounds[2] < minX || bounds[0] > maxX || bounds[3] < minY || bounds[1] > maxY) {
                                continue;
                            }
                            double[] contourPoints = contour.points;
                            int p = 0;
                            while (p < contourPoints.length) {
                                int nextSteps = steps + 1;
                                // Every 256 vertices, the step count and the clock are checked;
                                // exceeding either leaves pick null, which is reported as dense.
                                if (steps % 256 == 0 && (nextSteps > 100000 || SystemClock.uptimeMillis() > deadline)) {
                                    break search;
                                }
                                double px = contourPoints[p];
                                // Vertex distance is measured in screen pixels, the same as the
                                // edge distances.
                                double dx = (px - tapX) * scale;
                                double dy = (contourPoints[p + 1] - tapY) * scale;
                                double distSq = dy * dy + dx * dx;
                                if (distSq < bestVertex) {
                                    vertex = new double[]{px, contourPoints[p + 1]};
                                    vertexContour = contour;
                                    bestVertex = distSq;
                                }
                                // Each vertex after the first closes the edge from the previous
                                // vertex; the closing edge of a closed contour is tested after the
                                // loop.
                                if (p >= 2) {
                                    nearestSegment(tap, tolerance, bestEdge, edgePoint, edgeContour, contourPoints[p - 2],
                                            contourPoints[p - 1], contourPoints[p], contourPoints[p + 1], contour);
                                }
                                p += 2;
                                steps = nextSteps;
                            }
                            if (contour.closed && contourPoints.length >= 4) {
                                nearestSegment(tap, tolerance, bestEdge, edgePoint, edgeContour,
                                        contourPoints[contourPoints.length - 2], contourPoints[contourPoints.length - 1],
                                        contourPoints[0], contourPoints[1], contour);
                            }
                        }
                    }
                }
            }
            if (steps <= 100000 && SystemClock.uptimeMillis() <= deadline) {
                // Prefer a vertex when it is close enough or nearer than any edge
                if (vertex != null && (mode == 3 || bestVertex <= 144.0 || bestVertex <= bestEdge.element)) {
                    pick = new MeasurePick(vertex, true, vertexContour);
                } else if (edgePoint.element != null) {
                    pick = new MeasurePick((double[]) edgePoint.element, true, (Contour) edgeContour.element);
                } else if (vertex != null) {
                    pick = new MeasurePick(vertex, true, vertexContour);
                } else {
                    // Nothing within tolerance: the raw tap position is used as a free, unsnapped
                    // point with no contour.
                    pick = new MeasurePick(new double[]{tapX, tapY}, false, null);
                }
            }
        }
        if (pick == null) {
            Function1 listener = this.onMeasureStatus;
            if (listener != null) {
                listener.invoke(getContext().getString(R.string.drawing_measure_dense));
            }
            invalidate();
            return;
        }
        Contour pickedContour = pick.contour;
        double[] point = pick.points;
        for (Object item : points) {
            double[] existing = (double[]) item;
            // Points closer than 1 px on screen to an existing point are refused, because they
            // would measure nothing visible.
            if (Math.hypot((existing[0] - point[0]) * scale, (existing[1] - point[1]) * scale) < 1.0) {
                Function1 listener = this.onMeasureStatus;
                if (listener != null) {
                    listener.invoke(getContext().getString(R.string.drawing_measure_distinct));
                }
                invalidate();
                return;
            }
        }
        // A snapped point also highlights its whole contour. A contour too large for createMeasure
        // is reported as dense, and the point is not added.
        MeasureObject object = pickedContour != null ? createMeasure(pickedContour, point, null, null, -1) : null;
        if (pickedContour != null && object == null) {
            Function1 listener = this.onMeasureStatus;
            if (listener != null) {
                listener.invoke(getContext().getString(R.string.drawing_measure_dense));
            }
            invalidate();
            return;
        }
        if (object != null) {
            objects.add(object);
        }
        points.add(point);
        notes.add(Boolean.valueOf(pick.snapped));
        // Two points complete the measurement: their coordinates are flattened to x1, y1, x2, y2,
        // and Native operation 1 must return one finite distance.
        if (points.size() == 2) {
            double[] input = new double[4];
            for (int i = 0; i < 4; i++) {
                input[i] = ((double[]) points.get(i / 2))[i % 2];
            }
            double[] result = Native.INSTANCE.drawingMeasure(1, input);
            boolean valid = result != null && result.length == 1;
            if (valid) {
                for (double value : result) {
                    if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                this.measureValues = result;
            } else {
                points.clear();
                notes.clear();
                objects.clear();
                this.measureValues = null;
                Function1 listener = this.onMeasureStatus;
                if (listener != null) {
                    listener.invoke(getContext().getString(R.string.drawing_measure_invalid));
                }
                invalidate();
                return;
            }
        }
        updateStatus();
        invalidate();
    }

    /**
     * True only when a finished frame still matches current state: the worker is live and current,
     * the view is attached, the request is the newest, and the scene, size and layerVersion equal
     * those the frame was made for. The camera is not compared, since onDraw can stretch a frame
     * to a new camera.
     */
    public final boolean isCacheValid(RasterWorker rasterWorker, RenderRequest renderRequest) {
        return !rasterWorker.cancelled.get() && this.rasterWorker == rasterWorker && isAttachedToWindow()
                && this.frameCounter.get() == renderRequest.id && this.drawing == renderRequest.key.scene
                && getWidth() == renderRequest.key.width && getHeight() == renderRequest.key.height
                && layerVersion == renderRequest.key.visibility;
    }

    public final SceneData getDrawing() {
        return this.drawing;
    }

    public final Function2 getOnFrameError() {
        return this.onFrameError;
    }

    public final Function1 getOnFrameReady() {
        return this.onFrameReady;
    }

    public final Function1 getOnMeasureStatus() {
        return this.onMeasureStatus;
    }

    /**
     * Clearing lastParams makes the next onDraw request a frame for the new window, even if the
     * camera did not change while detached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.rasterWorker == null) {
            this.rasterWorker = new RasterWorker(3);
        }
        this.lastParams = null;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        cancelRaster();
        cancelPendingTap();
        RasterWorker worker = this.rasterWorker;
        if (worker != null) {
            worker.cancelled.set(true);
            worker.pending.set(null);
            worker.executor.shutdownNow();
        }
        this.rasterWorker = null;
        this.cachedFrame = null;
        super.onDetachedFromWindow();
    }

    /**
     * Draws in layers: the cached raster bitmap stretched to the current camera, then, in measure
     * modes only, the picked highlights, the numbered points, the mode's dimension graphics and
     * the scale bar. A new raster is requested whenever the camera, size, scene or layer version
     * differs from the last request.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SceneData scene = this.drawing;
        if (scene == null) {
            return;
        }
        double[] camera = Native.INSTANCE.drawingCamera();
        // Nothing is drawn without a valid three-value camera: scale, centre x and centre y, all
        // finite, with a positive scale.
        if (camera == null || camera.length != 3) {
            return;
        }
        for (double value : camera) {
            if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                return;
            }
        }
        double scale = camera[0];
        if (scale <= 0.0) {
            return;
        }
        double centerX = camera[1];
        double centerY = camera[2];
        float scaleF = (float) scale;
        if (!(Math.abs(scaleF) <= Float.MAX_VALUE) || scaleF <= 0.0F || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (isAttachedToWindow()) {
            FrameKey key = lastParams;
            // Any change of scene, size, scale, centre or layerVersion since the last request
            // queues a new one; identical redraws reuse the pending or finished frame.
            if (key == null || key.scene != scene || key.width != getWidth() || key.height != getHeight() || key.scale != scale
                    || key.centerX != centerX || key.centerY != centerY || key.visibility != layerVersion) {
                RasterWorker worker = this.rasterWorker;
                if (worker != null) {
                    FrameKey next = lastParams = new FrameKey(scene, getWidth(), getHeight(), scale, centerX, centerY,
                            layerVersion);
                    long id = frameCounter.incrementAndGet();
                    // The visible layer ids are collected into a new map, so toggles made while
                    // the worker runs do not change this request's layer set.
                    LinkedHashMap visible = new LinkedHashMap<>();
                    for (Map.Entry entry : (Set<Map.Entry>) this.layerVisibility.entrySet()) {
                        if ((Boolean) entry.getValue()) {
                            visible.put(entry.getKey(), entry.getValue());
                        }
                    }
                    Set layers = CollectionsKt.toSet(visible.keySet());
                    RenderRequest request = new RenderRequest(id, next, layers);
                    worker.pending.set(request);
                    submitRaster(worker);
                }
            }
        }
        // The old frame keeps being shown, stretched, until its replacement arrives.
        FrameEntry frame = cachedFrame;
        if (frame == null) {
            return;
        }
        FrameKey frameKey = frame.key;
        int frameWidth = frameKey.width;
        // A frame rendered for another scene or another layer state is never stretched over the
        // current one.
        if (frameKey.scene != scene || frameKey.visibility != layerVersion) {
            return;
        }
        // Place the cached bitmap according to the camera change since it was rendered
        Double[] corners = new Double[4];
        // Example: a frame rendered at scale 2 with centre (0,0), now shown at scale 4 with the
        // same centre in a 100×100 view, gives zoom 2 and left = 50 − 100·2·0.5 = −50, right =
        // 150. The bitmap is drawn at twice its size, still centred.
        double zoom = scale / frameKey.scale;
        double left = getWidth() * 0.5 + (frameKey.centerX - centerX) * scale - frameWidth * zoom * 0.5;
        double scaledHeight = frameKey.height * zoom;
        double top = getHeight() * 0.5 + (centerY - frameKey.centerY) * scale - scaledHeight * 0.5;
        double right = frameWidth * zoom + left;
        double bottom = scaledHeight + top;
        corners[0] = left;
        corners[1] = top;
        corners[2] = right;
        corners[3] = bottom;
        List cornerList = Arrays.asList(corners);
        for (Object corner : cornerList) {
            double value = ((Number) corner).doubleValue();
            // Corners must fit in both double and float, because RectF holds floats.
            if (!(Math.abs(value) <= Double.MAX_VALUE) || !(Math.abs((float) value) <= Float.MAX_VALUE)) {
                return;
            }
        }
        dstRect.set((float) left, (float) top, (float) right, (float) bottom);
        canvas.drawBitmap(frame.bitmap, null, dstRect, bitmapPaint);
        // Without a measure mode the overlays and the scale bar are skipped.
        if (this.measureMode == 0) {
            return;
        }
        double density = getResources().getDisplayMetrics().density;
        double markerOffset = density * 7.0;
        // Arrows are 7 dp long, bounded to 6–20 px; markerOffset is also the offset of point
        // numbers from their circle.
        double arrowSize = RangesKt.coerceIn(markerOffset, 6.0, 20.0);
        float strokeWidth = (float) RangesKt.coerceIn(density * 1.25, 1.0, 3.0);
        Paint stroke = this.strokePaint;
        stroke.setStrokeWidth(strokeWidth);
        // Screen positions are computed once per frame; entries may be null when toScreen
        // overflows.
        ArrayList screenPoints = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(freePoints, 10));
        int pointCount = freePoints.size();
        for (int i = 0; i < pointCount; i++) {
            screenPoints.add(toScreen(centerX, scale, this, centerY, (double[]) freePoints.get(i)));
        }
        Paint highlight = highlightPaint;
        highlight.setStrokeWidth((float) (3.0 / scale));
        ArrayList objects = this.measurements;
        Iterator iterator = objects.iterator();
        int objectIndex = 0;
        while (iterator.hasNext()) {
            MeasureObject object = (MeasureObject) iterator.next();
            // An object whose contour and index match an earlier entry in the list is skipped, so
            // the same outline is not stroked twice.
            IntRange previous = RangesKt.until(0, objectIndex);
            duplicate: {
                if (!((Object) previous instanceof Collection) || !((Collection) (Object) previous).isEmpty()) {
                    IntIterator others = (IntIterator) previous.iterator();
                    while (others.hasNext()) {
                        MeasureObject other = (MeasureObject) objects.get(others.nextInt());
                        if (other.contour == object.contour && other.segmentIndex == object.segmentIndex) {
                            break duplicate;
                        }
                    }
                }
                double[] bounds = object.bounds;
                double pad = 4.0 / scale;
                double twiceScale = 2 * scale;
                // The object's world bounds are tested against the visible world rectangle (half
                // the view size divided by scale, plus a 4 px pad) before any drawing.
                if (!(bounds[2] < centerX - getWidth() / twiceScale - pad) && !(bounds[0] > getWidth() / twiceScale + centerX + pad)
                        && !(bounds[3] < centerY - getHeight() / twiceScale - pad)
                        && !(bounds[1] > getHeight() / twiceScale + centerY + pad)) {
                    double[] origin = object.geometry;
                    float x = (float) (getWidth() * 0.5 + (origin[0] - centerX) * scale);
                    float y = (float) (getHeight() * 0.5 + (centerY - origin[1]) * scale);
                    if (Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE
                            && Math.abs(highlight.getStrokeWidth()) <= Float.MAX_VALUE) {
                        int save = canvas.save();
                        canvas.translate(x, y);
                        try {
                            // Maps world units to pixels with y flipped; the path was stored
                            // relative to outline[0..1], which the translate above places on
                            // screen.
                            canvas.scale(scaleF, -scaleF);
                            canvas.drawPath(object.path, highlight);
                        } finally {
                            canvas.restoreToCount(save);
                        }
                    }
                }
            }
            objectIndex++;
        }
        // Points are numbered from 1 in pick order; an off-screen or null point is skipped but
        // still uses its number.
        int number = 0;
        for (Object item : screenPoints) {
            number++;
            Point point = (Point) item;
            if (point != null && isOnScreen(this, point, 20.0)) {
                canvas.drawCircle((float) point.x, (float) point.y, (float) (density * 4.0), stroke);
                canvas.drawText(String.valueOf(number), (float) (point.x + markerOffset), (float) (point.y - markerOffset),
                        this.textPaint);
            }
        }
        double[] values = this.measureValues;
        if (values != null) {
            int mode = this.measureMode;
            if (mode == 1) {
                // Point distance is dimensioned between the two picked points with a 24 dp offset.
                if (screenPoints.size() == 2 && screenPoints.get(0) != null && screenPoints.get(1) != null) {
                    String text = getContext().getString(R.string.drawing_measure_mm, formatValue(values[0]));
                    drawDimension(density, arrowSize, this, canvas, (Point) screenPoints.get(0), (Point) screenPoints.get(1),
                            text, density * 24.0);
                }
            } else if (mode == 2) {
                String text = getContext().getString(R.string.drawing_measure_degrees,
                        formatValue(Math.toDegrees(values[0])));
                double angle = values[0];
                MeasureObject first = (MeasureObject) CollectionsKt.getOrNull(objects, 0);
                // The angle graphic needs both objects to be line picks with endpoints.
                MeasureObject second = first != null && first.endpoints != null
                        ? (MeasureObject) CollectionsKt.getOrNull(objects, 1) : null;
                if (second != null && second.endpoints != null) {
                    double[] lineA = first.endpoints;
                    double[] lineB = second.endpoints;
                    // Each conversion depends on the previous one, so the chain stops at the first
                    // point that overflows.
                    Point lineAStart = toScreen(centerX, scale, this, centerY, lineA);
                    Point lineAEnd = lineAStart != null
                            ? toScreen(centerX, scale, this, centerY, new double[]{lineA[2], lineA[3]}) : null;
                    Point lineBStart = lineAEnd != null ? toScreen(centerX, scale, this, centerY, lineB) : null;
                    Point lineBEnd = lineBStart != null
                            ? toScreen(centerX, scale, this, centerY, new double[]{lineB[2], lineB[3]}) : null;
                    Point pickA = lineBEnd != null
                            ? toScreen(centerX, scale, this, centerY, ((MeasureObject) objects.get(0)).nearest) : null;
                    Point pickB = pickA != null
                            ? toScreen(centerX, scale, this, centerY, ((MeasureObject) objects.get(1)).nearest) : null;
                    if (pickB != null) {
                        double dirAx = lineAEnd.x - lineAStart.x;
                        double dirAy = lineAEnd.y - lineAStart.y;
                        double lengthA = Math.hypot(dirAx, dirAy);
                        double dirBx = lineBEnd.x - lineBStart.x;
                        double dirBy = lineBEnd.y - lineBStart.y;
                        double lengthB = Math.hypot(dirBx, dirBy);
                        if (Math.abs(lengthA) <= Double.MAX_VALUE && Math.abs(lengthB) <= Double.MAX_VALUE
                                && !(lengthA <= 0.0) && !(lengthB <= 0.0)) {
                            double unitAx = dirAx / lengthA;
                            double unitAy = dirAy / lengthA;
                            double unitBx = dirBx / lengthB;
                            double unitBy = dirBy / lengthB;
                            double cross = unitAx * unitBy - unitAy * unitBx;
                            // Intersection of the two lines in screen space
                            Point vertex = offsetPoint(lineAStart, unitAx, unitAy, cross == 0.0 ? Double.NaN
                                    : ((lineBStart.x - lineAStart.x) * unitBy - (lineBStart.y - lineAStart.y) * unitBx)
                                    / cross);
                            // When the two lines are parallel, cross is 0 and the intersection is
                            // NaN; the failed finite check then leads to the remote label below. A
                            // zero angle also avoids drawing an arc of no size.
                            if (!(angle < 1e-12) && Math.abs(vertex.x) <= Double.MAX_VALUE
                                    && Math.abs(vertex.y) <= Double.MAX_VALUE && isOnScreen(this, vertex, density * 16.0)) {
                                double toPickAx = pickA.x - vertex.x;
                                double toPickAy = pickA.y - vertex.y;
                                double armAx = unitAx;
                                double armAy = unitAy;
                                // Arm A is turned to point from the intersection toward pick A,
                                // and arm B is flipped to lie on the same side as arm A. The sign
                                // of their cross product gives the direction the arc sweeps.
                                if (toPickAy * armAy + toPickAx * armAx < 0.0) {
                                    armAx = -armAx;
                                    armAy = -armAy;
                                }
                                double armBx = unitBx;
                                double armBy = unitBy;
                                if (armAy * armBy + armAx * armBx < 0.0) {
                                    armBx = -armBx;
                                    armBy = -armBy;
                                }
                                double sweepSign = armAx * armBy - armAy * armBx < 0.0 ? -1.0 : 1.0;
                                // Arc radius is 45% of the nearer pick's distance from the vertex,
                                // bounded to 28–72 dp. The arc itself is drawn as 48 clipped
                                // chords.
                                double radius = RangesKt.coerceIn(Math.min(Math.hypot(toPickAx, toPickAy),
                                        Math.hypot(pickB.x - vertex.x, pickB.y - vertex.y)) * 0.45, density * 28.0,
                                        density * 72.0);
                                double startAngle = Math.atan2(armAy, armAx);
                                double sweep = angle * sweepSign;
                                Point arcStart = offsetPoint(vertex, armAx, armAy, radius);
                                Point arcEnd = offsetPoint(vertex, armBx, armBy, radius);
                                double tick = density * 6.0;
                                drawSegment(canvas, this, density, vertex, offsetPoint(arcStart, armAx, armAy, tick));
                                drawSegment(canvas, this, density, vertex, offsetPoint(arcEnd, armBx, armBy, tick));
                                Point previousPoint = arcStart;
                                for (int step = 1; step <= 48; step++) {
                                    double stepAngle = step * sweep / 48 + startAngle;
                                    Point nextPoint = offsetPoint(vertex, Math.cos(stepAngle), Math.sin(stepAngle), radius);
                                    drawSegment(canvas, this, density, previousPoint, nextPoint);
                                    previousPoint = nextPoint;
                                }
                                // When the arc is shorter than 2.5 arrow lengths, the arrows are
                                // reversed to point inward from outside. Example: radius 84 px and
                                // angle 0.1 give 8.4 px, under 52.5 for 21 px arrows.
                                double arrowDirection = radius * angle < 2.5 * arrowSize ? -1.0 : 1.0;
                                drawArrowWings(arrowSize, this, canvas, density, arcStart, -armAy * sweepSign * arrowDirection,
                                        armAx * sweepSign * arrowDirection);
                                drawArrowWings(arrowSize, this, canvas, density, arcEnd, armBy * sweepSign * arrowDirection,
                                        -armBx * sweepSign * arrowDirection);
                                double labelAngle = sweep * 0.5 + startAngle;
                                drawLabel(density, this, canvas, text, offsetPoint(vertex, Math.cos(labelAngle),
                                        Math.sin(labelAngle), density * 14.0 + radius));
                            } else {
                                // An intersection off screen gets the remote angle text; a zero
                                // angle keeps the plain text. The label is placed 26 dp above the
                                // midpoint of the picks, with leaders from both picks.
                                String label;
                                if (angle < 1e-12) {
                                    label = text;
                                } else {
                                    label = getContext().getString(R.string.drawing_measure_angle_remote, text);
                                }
                                Point labelPoint = labelPosition(density, this, label,
                                        offsetPoint(midpoint(pickA, pickB), 0.0, -1.0, density * 26.0));
                                Point leaderEnd = new Point(labelPoint.x, density * 6.0 + labelPoint.y);
                                drawDimensionLine(canvas, this, density, arrowSize, pickA, leaderEnd);
                                drawDimensionLine(canvas, this, density, arrowSize, pickB, leaderEnd);
                                drawLabel(density, this, canvas, label, labelPoint);
                            }
                        }
                    }
                }
            } else if (mode == 3) {
                // values[0] is a diameter, so the on-screen radius is half of it times scale.
                Point center = toScreen(centerX, scale, this, centerY, new double[]{values[1], values[2]});
                Point picked = (Point) (screenPoints.isEmpty() ? null : screenPoints.get(0));
                double radius = values[0] * scale * 0.5;
                if (center != null && picked != null && Math.abs(radius) <= Double.MAX_VALUE && radius > 0.0) {
                    double dx = picked.x - center.x;
                    double dy = picked.y - center.y;
                    double length = Math.hypot(dx, dy);
                    boolean usable = Math.abs(length) <= Double.MAX_VALUE && length > 0.0;
                    // The diameter is drawn through the centre toward the picked point. If the
                    // pick sits exactly on the centre, the diameter is drawn horizontally.
                    double dirX = usable ? dx / length : 1.0;
                    double dirY = usable ? dy / length : 0.0;
                    Point from = offsetPoint(center, dirX, dirY, -radius);
                    Point to = offsetPoint(center, dirX, dirY, radius);
                    String text = "\u03a6" + getContext().getString(R.string.drawing_measure_mm, formatValue(values[0]));
                    // An offset of 0 draws the dimension through the circle itself, without
                    // extension lines, labelled with the diameter sign Φ.
                    drawDimension(density, arrowSize, this, canvas, from, to, text, 0.0);
                    // A small centre cross is drawn only when the centre is near the view.
                    if (isOnScreen(this, center, arrowSize)) {
                        double crossSize = density * 4.0;
                        drawSegment(canvas, this, density, offsetPoint(center, 1.0, 0.0, -crossSize),
                                offsetPoint(center, 1.0, 0.0, crossSize));
                        drawSegment(canvas, this, density, offsetPoint(center, 0.0, 1.0, -crossSize),
                                offsetPoint(center, 0.0, 1.0, crossSize));
                    }
                }
            } else if (mode == 4) {
                // values[1..4] are the two points Native returned for the line distance; the
                // dimension joins them with a 24 dp offset.
                Point from = toScreen(centerX, scale, this, centerY, new double[]{values[1], values[2]});
                Point to = toScreen(centerX, scale, this, centerY, new double[]{values[3], values[4]});
                if (from != null && to != null) {
                    String text = getContext().getString(R.string.drawing_measure_mm, formatValue(values[0]));
                    drawDimension(density, arrowSize, this, canvas, from, to, text, density * 24.0);
                }
            }
        }
        // Scale bar with a 1/2/5 step length
        double target = Math.min(density * 120.0, getWidth() * 0.25) / scale;
        if (Math.abs(target) <= Double.MAX_VALUE && target > 0.0) {
            double magnitude = Math.pow(10.0, Math.floor(Math.log10(target)));
            double ratio = target / magnitude;
            double step;
            if (ratio >= 5.0) {
                step = 5.0;
            } else if (ratio >= 2.0) {
                step = 2.0;
            } else {
                step = 1.0;
            }
            double barValue = magnitude * step;
            double barLength = barValue * scale;
            if (Math.abs(barLength) <= Double.MAX_VALUE && barLength > 0.0) {
                double barX = density * 18.0;
                double barY = getHeight() - density * 24.0;
                double barEnd = barX + barLength;
                drawSegment(canvas, this, density, new Point(barX, barY), new Point(barEnd, barY));
                double tickSize = density * 4.0;
                double tickTop = barY - tickSize;
                double tickBottom = barY + tickSize;
                drawSegment(canvas, this, density, new Point(barX, tickTop), new Point(barX, tickBottom));
                drawSegment(canvas, this, density, new Point(barEnd, tickTop), new Point(barEnd, tickBottom));
                String text = getContext().getString(R.string.drawing_measure_mm, formatValue(barValue));
                drawLabel(density, this, canvas, text, new Point(barLength * 0.5 + barX, barY - density * 9.0));
            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        cancelRaster();
        if (width > 0 && height > 0) {
            Native.INSTANCE.drawingResize(width, height);
            if (this.hasDrawing && this.drawing != null) {
                Native.INSTANCE.drawingFit();
            }
        }
        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (this.drawing == null) {
            return true;
        }
        int actionMasked = event.getActionMasked();
        // Phase passed to native code: 0 down, 1 move, 2 up, 3 cancel
        int phase;
        if (actionMasked == 0) {
            phase = 0;
        } else if (actionMasked == 1) {
            phase = 2;
        } else if (actionMasked == 2) {
            phase = 1;
        } else if (actionMasked == 3) {
            phase = 3;
        } else if (actionMasked == 5) {
            phase = 0;
        } else if (actionMasked == 6) {
            phase = 2;
        } else {
            // Any other action is consumed without being passed on.
            return true;
        }
        if (event.getActionMasked() == 0) {
            this.touchDownX = event.getX();
            this.touchDownY = event.getY();
            this.touchDownTime = event.getEventTime();
            this.touchMoved = false;
        }
        if (event.getPointerCount() > 1 || event.getActionMasked() == 3
                || Math.hypot(event.getX() - this.touchDownX, event.getY() - this.touchDownY) > 8.0) {
            this.touchMoved = true;
            cancelPendingTap();
        }
        // On a pointer-up, the lifting finger is left out, so Native sees only the fingers that
        // remain. At most two pointers are sent, and up or cancel sends none.
        int liftedIndex = event.getActionMasked() == 6 ? event.getActionIndex() : -1;
        List pointers;
        if (event.getActionMasked() != 1 && phase != 3) {
            IntRange range = RangesKt.until(0, event.getPointerCount());
            ArrayList remaining = new ArrayList<>();
            IntIterator iterator = (IntIterator) range.iterator();
            while (iterator.hasNext()) {
                Object index = iterator.next();
                if (((Number) index).intValue() != liftedIndex) {
                    remaining.add(index);
                }
            }
            pointers = CollectionsKt.take(remaining, 2);
        } else {
            pointers = CollectionsKt.emptyList();
        }
        int size = pointers.size();
        float[] xs = new float[size];
        for (int i = 0; i < size; i++) {
            xs[i] = event.getX(((Number) pointers.get(i)).intValue());
        }
        float[] ys = new float[size];
        for (int i = 0; i < size; i++) {
            ys[i] = event.getY(((Number) pointers.get(i)).intValue());
        }
        Native.INSTANCE.drawingTouch(xs, ys, phase, event.getEventTime());
        // A tap is an up of a gesture that never moved, within 300 ms of its down.
        if (event.getActionMasked() == 1 && !this.touchMoved) {
            long duration = event.getEventTime() - this.touchDownTime;
            if (0L <= duration && duration < 301L) {
                super.performClick();
                float x = event.getX();
                float y = event.getY();
                long eventTime = event.getEventTime();
                SceneData scene = this.drawing;
                if (scene != null && this.measureMode != 0) {
                    MeasureTap pending = this.pendingTouch;
                    if (pending != null) {
                        long sincePrevious = eventTime - pending.time;
                        // A second tap close in time and place cancels the pending measurement
                        if (0L <= sincePrevious && sincePrevious < 351L
                                && Math.hypot(this.touchDownX - pending.screenX, this.touchDownY - pending.screenY) < 36.0) {
                            cancelPendingTap();
                            getParent().requestDisallowInterceptTouchEvent(phase != 2 && phase != 3);
                            invalidate();
                            return true;
                        }
                    }
                    // A different tap resolves the pending one immediately before queuing itself,
                    // so no pick is lost.
                    if (pending != null) {
                        cancelPendingTap();
                        measureAt(pending);
                    }
                    double[] camera = Native.INSTANCE.drawingCamera();
                    if (camera != null && camera.length == 3) {
                        for (double value : camera) {
                            if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                                getParent().requestDisallowInterceptTouchEvent(phase != 2 && phase != 3);
                                invalidate();
                                return true;
                            }
                        }
                        // Inverts toScreen with the current camera. Example: width 200, x 150,
                        // scale 2, centre x 10 gives world x 50/2 + 10 = 35.
                        if (!(camera[0] <= 0.0)) {
                            double worldX = (x - getWidth() * 0.5) / camera[0] + camera[1];
                            double worldY = camera[2] - (y - getHeight() * 0.5) / camera[0];
                            MeasureTap tap = this.pendingTouch = new MeasureTap(scene, this.measureMode, this.drawingVersion,
                                    worldX, worldY, camera[0], this.touchDownX, this.touchDownY, eventTime);
                            // The new tap is stored and a task is posted after 350 ms, slightly
                            // longer than the double-tap window checked above.
                            TargetArgumentRunnable task = this.pendingTap = new TargetArgumentRunnable(this, 3, tap);
                            this.mainHandler.postDelayed(task, 350L);
                        }
                    }
                }
            }
        }
        // The parent may not intercept the gesture until it ends with up or cancel.
        getParent().requestDisallowInterceptTouchEvent(phase != 2 && phase != 3);
        invalidate();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Sets each known layer in turn. Each actual change bumps layerVersion, clears measurements
     * and notifies Native separately.
     */
    public final void setAllLayers(boolean visible) {
        Iterator<Object> it = CollectionsKt.toList(this.layerVisibility.keySet()).iterator();
        while (it.hasNext()) {
            setLayerVisible(((Number) it.next()).intValue(), visible);
        }
    }

    /**
     * Any value outside 1–4 turns measuring off. The measurement is cleared, and Native receives
     * the cancel phase (3) with no pointers.
     */
    public final void setMeasureMode(int mode) {
        Integer value = mode;
        int intValue = value.intValue();
        if (1 > intValue || intValue >= 5) {
            value = null;
        }
        this.measureMode = value != null ? value.intValue() : 0;
        clearMeasure();
        Native.INSTANCE.drawingTouch(new float[0], new float[0], 3, SystemClock.uptimeMillis());
    }

    public final void setOnFrameError(Function2 errorListener) {
        this.onFrameError = errorListener;
    }

    public final void setOnFrameReady(Function1 listener) {
        this.onFrameReady = listener;
    }

    public final void setOnMeasureStatus(Function1 listener) {
        this.onMeasureStatus = listener;
    }

    /**
     * The running flag in c is claimed with compareAndSet, so at most one raster task is handed to
     * the executor at a time. If the executor refuses the task, the flag is released so a later
     * call can try again. A worker marked in d gets no new tasks.
     */
    public final void submitRaster(RasterWorker rasterWorker) {
        AtomicBoolean cancelled = rasterWorker.cancelled;
        AtomicBoolean running = rasterWorker.running;
        if (!cancelled.get() && running.compareAndSet(false, true)) {
            try {
                rasterWorker.executor.execute(new TargetArgumentRunnable(rasterWorker, 4, this));
            } catch (RejectedExecutionException e) {
                running.set(false);
            }
        }
    }

    /**
     * Renders the request's camera into a new bitmap off the main thread: culled, visible
     * entities, each drawn in world coordinates under a per-entity transform. If still current at
     * the end, the bitmap is handed to the main thread in a FrameReadyTask together with timing
     * and counts. Cancellation is checked before starting, every 256 candidates and once more
     * before posting.
     */
    public final void rasterize(RasterWorker worker, RenderRequest request) {
        if (isRasterCancelled(worker, request)) {
            return;
        }
        FrameKey key = request.key;
        Set visibleLayers = request.visibleLayers;
        long startTime = SystemClock.elapsedRealtime();
        int widthPx = key.width;
        double centerY = key.centerY;
        double centerX = key.centerX;
        SceneData scene = key.scene;
        double scale = key.scale;
        double height = key.height;
        double width = widthPx;
        // Cap the bitmap at about four million pixels
        double factor = Math.min(1.0, Math.sqrt(4E06 / (widthPx * height)));
        // Example: a 2000×3000 view is 6e6 pixels, so factor = sqrt(4e6/6e6) ≈ 0.816 and the
        // bitmap is 1632×2449. The height limit of 4000000 / bitmapWidth keeps the product at the
        // cap.
        int bitmapWidth = RangesKt.coerceIn((int) (width * factor), 1, 4000000);
        int bitmapHeight = RangesKt.coerceIn((int) (factor * height), 1, 4000000 / bitmapWidth);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        cancelled: {
            boolean posted;
            try {
                Canvas canvas = new Canvas(bitmap);
                // Cleared to the view background colour, so the frame matches the area around a
                // stretched bitmap.
                canvas.drawColor(Color.rgb(21, 29, 38));
                // These ratios map view pixels to bitmap pixels; they are below 1 only when the
                // bitmap was capped.
                double bitmapScaleX = bitmapWidth / width;
                double bitmapScaleY = bitmapHeight / height;
                double twiceScale = 2 * scale;
                double halfWidth = width / twiceScale;
                double halfHeight = height / twiceScale;
                Ref.IntRef drawn = new Ref.IntRef();
                // Tracks paints already given a dash effect this frame, so a paint shared by many
                // segments is set up once.
                IdentityHashMap dashedPaints = new IdentityHashMap<>();
                float dashTarget = getResources().getDisplayMetrics().density * 16.0F;
                // The culling rectangle is the visible world area plus a 4 px margin, so strokes
                // just off the edge still reach it.
                double margin = 4 / scale;
                ArrayList entities = scene.entities;
                double minY = centerY - halfHeight - margin;
                double maxX = halfWidth + centerX + margin;
                double maxY = halfHeight + centerY + margin;
                double minX = centerX - halfWidth - margin;
                int[] candidates = scene.lookup.query(minX, minY, maxX, maxY);
                int builtPaths = 0;
                int subpixel = 0;
                int culled = 0;
                int i = 0;
                while (true) {
                    if (i >= candidates.length) {
                        if (isRasterCancelled(worker, request)) {
                            break cancelled;
                        }
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        Log.i("DrawingRaster",
                                "frame=" + request.id + " raster_ms=" + elapsed + " candidates=" + candidates.length
                                + " drawn=" + drawn.element + " subpixel=" + subpixel + " culled=" + culled + " total="
                                + entities.size() + " bitmap=" + bitmapWidth + "x" + bitmapHeight + " built_paths="
                                + builtPaths);
                        posted = mainHandler.post(new PublishFrameTask(this, worker, request, key, bitmap, elapsed, drawn));
                        break;
                    }
                    int entityIndex = candidates[i];
                    if (i % 256 == 0 && isRasterCancelled(worker, request)) {
                        break cancelled;
                    }
                    DrawEntity entity = (DrawEntity) entities.get(entityIndex);
                    hidden: {
                        if (visibleLayers.contains(entity.layerId)) {
                            int[] parents = (int[]) CollectionsKt.getOrNull(scene.sections, entityIndex);
                            if (parents != null) {
                                for (int parent : parents) {
                                    if (!visibleLayers.contains(parent)) {
                                        break hidden;
                                    }
                                }
                            }
                            double[] bounds = entity.bounds;
                            double boundsMaxX = bounds[2];
                            double boundsMinX;
                            double boundsMaxY;
                            double boundsMinY;
                            if (!(boundsMaxX < minX) && !((boundsMinX = bounds[0]) > maxX)
                                    && !((boundsMaxY = bounds[3]) < minY) && !((boundsMinY = bounds[1]) > maxY)) {
                                // Skip text and unfilled outlines too small to be visible
                                if ((!(entity instanceof ShapeSegment) || !(((ShapeSegment) entity).source.height * scale < 1.5))
                                        && (!(entity instanceof ToolpathSegment) || ((ToolpathSegment) entity).filled
                                        || !((boundsMaxX - boundsMinX) * scale < 0.75)
                                        || !((boundsMaxY - boundsMinY) * scale < 0.75))) {
                                    // The entity origin is placed in bitmap pixels; the canvas
                                    // then scales world units by scale times the bitmap ratio,
                                    // with y negated so world y points up.
                                    float x = (float) ((width * 0.5 + (entity.originX - centerX) * scale) * bitmapScaleX);
                                    float y = (float) ((height * 0.5 + (centerY - entity.originY) * scale) * bitmapScaleY);
                                    if (Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE) {
                                        int save = canvas.save();
                                        canvas.translate(x, y);
                                        float scaleX = (float) (scale * bitmapScaleX);
                                        float scaleY = (float) (-scale * bitmapScaleY);
                                        try {
                                            canvas.scale(scaleX, scaleY);
                                            if (entity instanceof ToolpathSegment) {
                                                ToolpathSegment toolpath = (ToolpathSegment) entity;
                                                if (!toolpath.filled) {
                                                    // Stroke width is stored in pixels, so dividing by
                                                    // scale keeps it constant on screen after the world
                                                    // scaling.
                                                    toolpath.paint.setStrokeWidth((float) (toolpath.strokeWidth / scale));
                                                }
                                                float[] dash = toolpath.dashPattern;
                                                if (dash != null && dashedPaints.put(toolpath.paint, Boolean.TRUE) == null) {
                                                    Paint paint = toolpath.paint;
                                                    double target = dashTarget;
                                                    float total = 0.0F;
                                                    for (float part : dash) {
                                                        total += part;
                                                    }
                                                    double cycle = total;
                                                    // Stretch the dash pattern so it stays readable on screen
                                                    if (scale > 0.0 && (Math.abs(scale) <= Double.MAX_VALUE
                                                            && !(cycle <= 0.0))) {
                                                        double stretch = target / (cycle * scale);
                                                        if (stretch < 1.0) {
                                                            stretch = 1.0;
                                                        }
                                                        double minDash = 1.5 / scale;
                                                        float[] scaled = new float[dash.length];
                                                        for (int k = 0; k < dash.length; k++) {
                                                            double length = dash[k] * stretch;
                                                            if (k % 2 == 0) {
                                                                if (length < minDash) {
                                                                    length = minDash;
                                                                }
                                                            } else {
                                                                double minGap = minDash * 0.5;
                                                                if (length < minGap) {
                                                                    length = minGap;
                                                                }
                                                            }
                                                            scaled[k] = (float) length;
                                                        }
                                                        dash = scaled;
                                                    }
                                                    paint.setPathEffect(new DashPathEffect(dash, 0.0F));
                                                }
                                                Path plainPath = toolpath.path;
                                                Path simplifiedPath = toolpath.simplifiedPath;
                                                // Simplifies to 0.6 px at the current scale.
                                                // builtPaths counts paths newly built this frame,
                                                // for the log line.
                                                Path path = getPath(toolpath, 0.6 / scale);
                                                if (path != plainPath && path != simplifiedPath) {
                                                    builtPaths++;
                                                }
                                                canvas.drawPath(path, toolpath.paint);
                                            } else {
                                                if (!(entity instanceof ShapeSegment)) {
                                                    throw new NoWhenBranchMatchedException();
                                                }
                                                ShapeSegment text = (ShapeSegment) entity;
                                                // Text is rotated, then scaled by width factor and
                                                // text scale, with y negated again so glyphs are
                                                // upright, then skewed by the oblique angle. Each
                                                // line goes down by lineSpacing from the baseline.
                                                canvas.rotate((float) Math.toDegrees(text.source.rotation));
                                                canvas.scale((float) (text.radius * text.strokeWidth),
                                                        (float) -text.strokeWidth);
                                                canvas.skew(-(float) Math.tan(text.source.oblique), 0.0F);
                                                Iterator lines = text.points.iterator();
                                                int line = 0;
                                                while (lines.hasNext()) {
                                                    Object lineText = lines.next();
                                                    int nextLine = line + 1;
                                                    if (line < 0) {
                                                        throw new ArithmeticException("Index overflow has happened.");
                                                    }
                                                    canvas.drawText((String) lineText, 0.0F,
                                                            line * text.offsetX + text.offsetY, text.paint);
                                                    line = nextLine;
                                                }
                                            }
                                        } finally {
                                            canvas.restoreToCount(save);
                                        }
                                        // Counts entities actually drawn; culled and subpixel
                                        // counts are kept separately for the log.
                                        drawn.element++;
                                    }
                                } else {
                                    subpixel++;
                                }
                            } else {
                                culled++;
                            }
                        }
                    }
                    i++;
                }
            } catch (Throwable e) {
                // On any failure the bitmap is recycled here before the error propagates, because
                // nothing else holds it.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                throw e;
            }
            // Once the post succeeds, the bitmap belongs to the posted task and must not be
            // recycled here; if posting fails, it is.
            if (posted) {
                bitmap = null;
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        // Cancelled renders never reach the main thread, so their bitmap is released here.
        bitmap.recycle();
    }

    /**
     * Logs the failure with the frame id on the raster thread, then posts the rest of the handling
     * to the main thread.
     */
    public final void onRasterFailed(RasterWorker rasterWorker, RenderRequest renderRequest, String message, Throwable th) {
        Log.e("DrawingRaster", "frame=" + renderRequest.id + " failed", th);
        this.mainHandler.post(new DeferredTask(this, rasterWorker, renderRequest, message, 0));
    }
}
