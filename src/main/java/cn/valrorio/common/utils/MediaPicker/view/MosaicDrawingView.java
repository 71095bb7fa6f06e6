/*
 * Draws a pixelated-block or blurred mosaic over a source ImageView's bitmap as an overlay view,
 * wherever the user drags a finger. Touch input builds strokes of evenly spaced points in this
 * view's coordinates. Strokes live in an undo list and a redo list, and onDraw replays every
 * stroke on each frame, clipped to the image's on-screen rectangle. That rectangle comes from the
 * ImageView's image matrix plus its left, top and padding, so it lines up only when both views
 * share one coordinate origin. A caller must set the source ImageView and enable drawing before
 * touches are accepted, and may register a listener that hears about each finished stroke.
 */
package cn.valrorio.common.utils.MediaPicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片像素打码工具
 * <p>
 * 职责边界：
 * - 仅负责覆盖在图片预览上方：绘制局部色块马赛克/局部模糊。
 */
public class MosaicDrawingView extends View {

    /**
     * Stroke types; setMosaicType maps any value other than TYPE_BLUR to TYPE_BLOCK.
     */
    public static final int TYPE_BLOCK = 1;
    public static final int TYPE_BLUR = 2;

    /**
     * Sizes in dp, turned into pixels once in the constructor and later divided by the ancestors'
     * zoom scale when a stroke starts.
     */
    private static final float MIN_POINT_DISTANCE_DP = 5f;
    private static final float BLOCK_BRUSH_RADIUS_DP = 9f;
    private static final float BLUR_BRUSH_RADIUS_DP = 15f;
    private static final float BLOCK_SIZE_DP = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Bitmap bounds in view pixels, recomputed by updateImageRect before each draw and each
     * touch-down; every drawing and bitmap-mapping method reads it.
     */
    private final RectF imageRect = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final Path clipPath = new Path();

    /**
     * Only a BitmapDrawable in this view is used; any other drawable makes getSourceBitmap return
     * null, which stops both drawing and touch handling.
     */
    private ImageView sourceImageView;
    /**
     * Blurred full-size copy of lastSourceBitmap, rebuilt only when a different source bitmap
     * object appears.
     */
    private Bitmap blurBitmap;
    private Bitmap lastSourceBitmap;
    private final float minPointDistance;
    private final float blockBrushRadius;
    private final float blurBrushRadius;
    private final float blockSize;

    /**
     * Strokes that are drawn, oldest first; undo moves the last one to redoStrokes and redo moves
     * it back.
     */
    private final List<MosaicStroke> strokes = new ArrayList<>();
    private final List<MosaicStroke> redoStrokes = new ArrayList<>();
    /**
     * Stroke under the finger, already present in strokes, or null when no gesture is active.
     */
    private MosaicStroke currentStroke;
    private OnMosaicStrokeListener strokeListener;
    private int mosaicType = TYPE_BLOCK;
    private boolean drawingEnabled;

    public interface OnMosaicStrokeListener {
        void onMosaicStrokeAdded();
    }

    public MosaicDrawingView(Context context) {
        this(context, null);
    }

    public MosaicDrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A plain View skips onDraw by default; this flag makes it run.
        setWillNotDraw(false);
        minPointDistance = dp(MIN_POINT_DISTANCE_DP);
        blockBrushRadius = dp(BLOCK_BRUSH_RADIUS_DP);
        blurBrushRadius = dp(BLUR_BRUSH_RADIUS_DP);
        blockSize = dp(BLOCK_SIZE_DP);
    }

    public void setSourceImageView(ImageView sourceImageView) {
        this.sourceImageView = sourceImageView;
        invalidate();
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
        setEnabled(drawingEnabled);
    }

    public void setMosaicType(int mosaicType) {
        this.mosaicType = mosaicType == TYPE_BLUR ? TYPE_BLUR : TYPE_BLOCK;
    }

    public int getMosaicType() {
        return mosaicType;
    }

    /**
     * Returns false when nothing could be undone, and otherwise whether more strokes remain to
     * undo: with two strokes the first call returns true and the second false.
     */
    public boolean undo() {
        if (strokes.isEmpty()) {
            return false;
        }
        redoStrokes.add(strokes.remove(strokes.size() - 1));
        invalidate();
        return !strokes.isEmpty();
    }

    /**
     * Mirrors undo: returns whether more strokes remain in the redo list after this one is
     * restored.
     */
    public boolean redo() {
        if (redoStrokes.isEmpty()) {
            return false;
        }
        strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        invalidate();
        return !redoStrokes.isEmpty();
    }

    /**
     * Also drops the active stroke, so a later ACTION_UP sees no stroke and does not notify the
     * listener.
     */
    public void clearAll() {
        strokes.clear();
        redoStrokes.clear();
        currentStroke = null;
        invalidate();
    }

    public void setOnMosaicStrokeListener(OnMosaicStrokeListener strokeListener) {
        this.strokeListener = strokeListener;
    }

    /**
     * Nothing is drawn without a bitmap, at least one stroke and a non-empty image rectangle. The
     * blur copy is refreshed before strokes are replayed so blur points have a source to copy
     * from.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap sourceBitmap = getSourceBitmap();
        if (sourceBitmap == null || strokes.isEmpty() || !updateImageRect(sourceBitmap)) {
            return;
        }
        updateBlurBitmap(sourceBitmap);

        int saveCount = canvas.save();
        // Block cells near the image edge can start outside it; this clip keeps every stroke
        // inside the bitmap's on-screen area.
        canvas.clipRect(imageRect);
        for (MosaicStroke stroke : strokes) {
            drawStroke(canvas, sourceBitmap, stroke);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Multi-touch, disabled drawing or a missing bitmap cancels any active stroke and declines the
     * event. A gesture is accepted only if it starts inside the image rectangle; after that MOVE
     * adds points, UP finalizes the stroke, clears redo history and notifies the listener, and
     * CANCEL discards it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled || getSourceBitmap() == null || event.getPointerCount() > 1) {
            cancelCurrentStroke();
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!updateImageRect(getSourceBitmap()) || !imageRect.contains(x, y)) {
                    return false;
                }
                // Sizes are divided by the ancestors' zoom so the brush keeps its on-screen size:
                // with a parent scaled 2x, a 9 dp block brush is stored as 4.5 dp worth of pixels
                // in this view's unscaled coordinates.
                float zoomScale = getEffectiveZoomScale();
                currentStroke = new MosaicStroke(mosaicType, getBrushRadiusForType(mosaicType) / zoomScale,
                        blockSize / zoomScale, minPointDistance / zoomScale);
                currentStroke.addPoint(x, y);
                // The stroke is added to the list at once so it renders live; a completed stroke
                // makes any redo history invalid.
                strokes.add(currentStroke);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null && addMovePoints(currentStroke, x, y)) {
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Read before clearing so the listener fires only for a gesture that actually
                // started a stroke.
                boolean hasStroke = currentStroke != null;
                currentStroke = null;
                if (hasStroke) {
                    redoStrokes.clear();
                }
                invalidate();
                if (hasStroke && strokeListener != null) {
                    strokeListener.onMosaicStrokeAdded();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Removes the partial stroke entirely rather than keeping what was drawn so far.
                cancelCurrentStroke();
                return true;

            default:
                return true;
        }
    }

    /**
     * Each stored point is redrawn with the type and sizes captured when its stroke began, not the
     * current mosaic type.
     */
    private void drawStroke(Canvas canvas, Bitmap bitmap, MosaicStroke stroke) {
        for (Point point : stroke.points) {
            if (stroke.type == TYPE_BLUR) {
                drawBlurPoint(canvas, bitmap, point.x, point.y, stroke.brushRadius);
            } else {
                drawBlockPoint(canvas, bitmap, point.x, point.y, stroke.brushRadius, stroke.blockSize);
            }
        }
    }

    private void cancelCurrentStroke() {
        if (currentStroke != null) {
            // The stroke was added to strokes on ACTION_DOWN, so it must be taken out again here.
            strokes.remove(currentStroke);
            currentStroke = null;
            invalidate();
        }
    }

    /**
     * Tiles the brush's bounding square into blockSize cells from its top-left corner, and fills
     * each cell whose center lies inside both the image and the brush circle with the source pixel
     * at that center. Example: radius 9 and block 6 give a 3x3 grid whose centers sit at offsets
     * -6, 0 and 6 from the touch; the corner centers are 8.49 away, under 9, so all nine cells are
     * filled.
     */
    private void drawBlockPoint(Canvas canvas, Bitmap bitmap, float touchX, float touchY, float brushRadius,
            float blockSize) {
        float left = touchX - brushRadius;
        float right = touchX + brushRadius;
        float top = touchY - brushRadius;
        float bottom = touchY + brushRadius;

        for (float blockY = top; blockY < bottom; blockY += blockSize) {
            for (float blockX = left; blockX < right; blockX += blockSize) {
                float sampleX = blockX + blockSize / 2f;
                float sampleY = blockY + blockSize / 2f;
                if (!imageRect.contains(sampleX, sampleY)) {
                    continue;
                }
                if (distance(sampleX, sampleY, touchX, touchY) > brushRadius) {
                    continue;
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sampleBitmapColor(bitmap, sampleX, sampleY));
                // The cell is trimmed at the image's right and bottom edges; the left and top
                // edges are handled by the canvas clip.
                canvas.drawRect(blockX, blockY, Math.min(blockX + blockSize, imageRect.right),
                        Math.min(blockY + blockSize, imageRect.bottom), paint);
            }
        }
    }

    /**
     * Copies the matching region of blurBitmap, limited to the brush square intersected with the
     * image rectangle, and clips it to the brush circle.
     */
    private void drawBlurPoint(Canvas canvas, Bitmap bitmap, float touchX, float touchY, float brushRadius) {
        if (blurBitmap == null) {
            return;
        }

        float clipLeft = Math.max(imageRect.left, touchX - brushRadius);
        float clipTop = Math.max(imageRect.top, touchY - brushRadius);
        float clipRight = Math.min(imageRect.right, touchX + brushRadius);
        float clipBottom = Math.min(imageRect.bottom, touchY + brushRadius);
        // Clamping in viewToBitmapX/Y can collapse a tiny region to zero width or height, which
        // the next check skips.
        int sourceLeft = viewToBitmapX(bitmap, clipLeft);
        int sourceTop = viewToBitmapY(bitmap, clipTop);
        int sourceRight = viewToBitmapX(bitmap, clipRight);
        int sourceBottom = viewToBitmapY(bitmap, clipBottom);
        if (sourceRight <= sourceLeft || sourceBottom <= sourceTop) {
            return;
        }

        srcRect.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
        dstRect.set(clipLeft, clipTop, clipRight, clipBottom);
        int saveCount = canvas.save();
        clipPath.reset();
        clipPath.addCircle(touchX, touchY, brushRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawBitmap(blurBitmap, srcRect, dstRect, bitmapPaint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Maps a view point to a bitmap pixel and reads its color; an index outside the bitmap yields
     * a transparent fill.
     */
    private int sampleBitmapColor(Bitmap bitmap, float viewX, float viewY) {
        int bitmapX = viewToBitmapX(bitmap, viewX);
        int bitmapY = viewToBitmapY(bitmap, viewY);
        if (bitmapX < 0 || bitmapX >= bitmap.getWidth() || bitmapY < 0 || bitmapY >= bitmap.getHeight()) {
            return Color.TRANSPARENT;
        }
        return bitmap.getPixel(bitmapX, bitmapY);
    }

    /**
     * Fills the gap from the last point to (x, y) with evenly spaced points, so fast moves leave
     * no holes. Moves shorter than minPointDistance are ignored and return false, so no redraw
     * happens. Example: spacing 10 and a 35-pixel move give stepCount 3, adding points at one, two
     * and three thirds of the way, 11.67 apart.
     */
    private boolean addMovePoints(MosaicStroke stroke, float x, float y) {
        Point lastPoint = stroke.lastPoint();
        if (lastPoint == null) {
            stroke.addPoint(x, y);
            return true;
        }

        float distance = distance(lastPoint.x, lastPoint.y, x, y);
        if (distance < stroke.minPointDistance) {
            return false;
        }

        int stepCount = Math.max(1, (int) (distance / stroke.minPointDistance));
        for (int i = 1; i <= stepCount; i++) {
            float progress = i / (float) stepCount;
            stroke.addPoint(lastPoint.x + (x - lastPoint.x) * progress,
                    lastPoint.y + (y - lastPoint.y) * progress);
        }
        return true;
    }

    private float getBrushRadiusForType(int type) {
        return type == TYPE_BLUR ? blurBrushRadius : blockBrushRadius;
    }

    /**
     * Multiplies the larger absolute scale of every ancestor View and never returns less than 1,
     * so zooming out never enlarges brushes.
     */
    private float getEffectiveZoomScale() {
        float scale = 1f;
        ViewParent parent = getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            scale *= Math.max(Math.abs(parentView.getScaleX()), Math.abs(parentView.getScaleY()));
            parent = parentView.getParent();
        }
        return Math.max(1f, scale);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Linear map from the image rectangle to bitmap columns, clamped to a valid index; left 100,
     * width 500 and a 1000-pixel-wide bitmap send view x 350 to column 500. The 1-pixel floor on
     * width avoids division by zero.
     */
    private int viewToBitmapX(Bitmap bitmap, float viewX) {
        float ratio = (viewX - imageRect.left) / Math.max(1f, imageRect.width());
        return clamp((int) (ratio * bitmap.getWidth()), 0, bitmap.getWidth() - 1);
    }

    private int viewToBitmapY(Bitmap bitmap, float viewY) {
        float ratio = (viewY - imageRect.top) / Math.max(1f, imageRect.height());
        return clamp((int) (ratio * bitmap.getHeight()), 0, bitmap.getHeight() - 1);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private Bitmap getSourceBitmap() {
        if (sourceImageView == null) {
            return null;
        }
        Drawable drawable = sourceImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Maps the bitmap bounds through the ImageView's image matrix, then shifts them by the
     * ImageView's position and padding; returns false if the ImageView has no size yet or the
     * mapped rectangle is empty.
     */
    private boolean updateImageRect(Bitmap bitmap) {
        if (sourceImageView == null || bitmap == null || sourceImageView.getWidth() <= 0
                || sourceImageView.getHeight() <= 0) {
            return false;
        }

        Matrix matrix = sourceImageView.getImageMatrix();
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);
        imageRect.offset(sourceImageView.getLeft() + sourceImageView.getPaddingLeft(),
                sourceImageView.getTop() + sourceImageView.getPaddingTop());
        return imageRect.width() > 0 && imageRect.height() > 0;
    }

    // 先缩小再放大回原尺寸，得到模糊图
    private void updateBlurBitmap(Bitmap sourceBitmap) {
        // The cache is keyed on bitmap identity, so showing the same bitmap object again reuses
        // the existing blur.
        if (sourceBitmap == lastSourceBitmap && blurBitmap != null && !blurBitmap.isRecycled()) {
            return;
        }

        lastSourceBitmap = sourceBitmap;
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
        }
        // Dividing by 28 sets the blur strength: a 1000x700 bitmap shrinks to 35x25 before being
        // scaled back up, and the 1-pixel floor keeps tiny images valid.
        int smallWidth = Math.max(1, sourceBitmap.getWidth() / 28);
        int smallHeight = Math.max(1, sourceBitmap.getHeight() / 28);
        Bitmap downScaled = Bitmap.createScaledBitmap(sourceBitmap, smallWidth, smallHeight, true);
        blurBitmap = Bitmap.createScaledBitmap(downScaled, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
        // createScaledBitmap may return its input when the sizes match, so the intermediate is
        // recycled only if it is neither the source nor the result.
        if (downScaled != sourceBitmap && downScaled != blurBitmap && !downScaled.isRecycled()) {
            downScaled.recycle();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * One gesture's points plus the sizes fixed at touch-down, so later zoom or type changes do
     * not alter finished strokes.
     */
    private static class MosaicStroke {
        final List<Point> points = new ArrayList<>();
        final int type;
        final float brushRadius;
        final float blockSize;
        final float minPointDistance;

        MosaicStroke(int type, float brushRadius, float blockSize, float minPointDistance) {
            this.type = type;
            this.brushRadius = brushRadius;
            this.blockSize = blockSize;
            this.minPointDistance = minPointDistance;
        }

        void addPoint(float x, float y) {
            points.add(new Point(x, y));
        }

        Point lastPoint() {
            return points.isEmpty() ? null : points.get(points.size() - 1);
        }
    }

    private static class Point {
        final float x;
        final float y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
