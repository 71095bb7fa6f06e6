/*
 * A crop view that shows the whole image centred, dims everything outside a rectangular or oval
 * hole, and lets touch move or resize that hole. Before each draw, touch and crop, imageRect is
 * rebuilt from the drawable and the image matrix, and ensureFrame fills an empty frame with it, so
 * a new bitmap or a reset shows the whole picture. On a press, findCorner picks a corner or the
 * inside, and drag keeps the frame inside imageRect and no smaller than minSize. getCropBitmap
 * maps the frame from view coordinates back to bitmap pixels.
 */
package cn.valrorio.common.utils.MediaPicker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import cn.valrorio.common.R;

/**
 * 裁剪视图：图片居中完整显示，上面一个裁剪框；拖四角改变大小，拖框内移动，框始终在图片范围内。
 */
public class CropImageView extends AppCompatImageView {

    /**
     * With this cropStyle the hole and the border are an oval inscribed in frame; any other value
     * draws a rectangle.
     */
    private static final int STYLE_CIRCLE = 1;

    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cropStyle;
    /**
     * Smallest frame side in pixels, and also the side of the square touch zone centred on each
     * corner.
     */
    private final float minSize;
    /**
     * Crop frame in view coordinates; empty means not chosen yet.
     */
    private final RectF frame = new RectF();
    /**
     * Bounds of the drawn image in view coordinates, padding included.
     */
    private final RectF imageRect = new RectF();
    private Bitmap bitmap;
    /**
     * -1 means the current gesture drags nothing.
     */
    private int dragCorner = -1;   // 0 左上 1 右上 2 左下 3 右下，4 整体移动
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
        maskPaint.setColor(a.getColor(R.styleable.CropImageView_cropMaskColor, 0xAF000000));
        borderPaint.setColor(a.getColor(R.styleable.CropImageView_cropBorderColor, 0xAAFFFFFF));
        borderPaint.setStrokeWidth(a.getDimension(R.styleable.CropImageView_cropBorderWidth, 2 * getResources().getDisplayMetrics().density));
        cropStyle = a.getInt(R.styleable.CropImageView_cropStyle, 0);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        // 48 dp, so at density 3 the frame never gets smaller than 144 px per side.
        minSize = 48 * getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        // Emptying frame makes the next draw or touch start from the whole new image.
        frame.setEmpty();
        requestLayout();
        invalidate();
    }

    /**
     * 图片顺时针转90度，裁剪框回到整张图。
     */
    public void rotate() {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // A 90 degree matrix makes the new bitmap's width the old height; going through
        // setImageBitmap also clears the frame.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * 裁剪框回到整张图。
     */
    public void reset() {
        frame.setEmpty();
        invalidate();
    }

    /**
     * 裁剪框所框住的原图像素。
     */
    public Bitmap getCropBitmap() {
        if (bitmap == null || !updateImageRect()) {
            return null;
        }
        ensureFrame();
        // Bitmap pixels per view pixel: a 1000 px wide bitmap shown 500 px wide gives 2, so a
        // frame starting 50 px inside the image starts at bitmap x 100.
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((frame.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((frame.top - imageRect.top) * scale));
        // The cap keeps left + width inside the bitmap after rounding, and the floor of 1 is there
        // because createBitmap rejects a zero size.
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(frame.width() * scale)));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(frame.height() * scale)));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private boolean updateImageRect() {
        // Before layout or without a drawable there is no image area, so drawing the mask, touch
        // handling and cropping all stop.
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // The image matrix holds the FIT_CENTER scale and offset, and padding is added because
        // that matrix works inside the padded area.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        return imageRect.width() > 0 && imageRect.height() > 0;
    }

    private void ensureFrame() {
        if (frame.isEmpty()) {
            frame.set(imageRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateImageRect()) {
            return;
        }
        ensureFrame();
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Path hole = new Path();
        if (cropStyle == STYLE_CIRCLE) {
            hole.addOval(frame, Path.Direction.CCW);
        } else {
            hole.addRect(frame, Path.Direction.CCW);
        }
        // The outer rect is clockwise and the hole counter-clockwise, so under WINDING the hole's
        // winding number cancels to zero and it stays unmasked.
        outside.addPath(hole);
        outside.setFillType(Path.FillType.WINDING);
        canvas.drawPath(outside, maskPaint);
        canvas.drawPath(hole, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!updateImageRect()) {
            return false;
        }
        ensureFrame();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the frame and its corners returns false, so the rest of that
                // gesture is not delivered here.
                dragCorner = findCorner(x, y);
                lastX = x;
                lastY = y;
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner < 0) {
                    return true;
                }
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragCorner = -1;
                return true;
        }
    }

    private int findCorner(float x, float y) {
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // A press within minSize/2 of a corner on both axes picks that corner; a press inside
            // the frame away from the corners means move (4).
            if (Math.abs(x - corners[i][0]) < minSize / 2 && Math.abs(y - corners[i][1]) < minSize / 2) {
                return i;
            }
        }
        return frame.contains(x, y) ? 4 : -1;
    }

    private void drag(float dx, float dy) {
        if (dragCorner == 4) {
            // For a move, dx is clamped so the frame stays inside imageRect: with frame.left 10 px
            // right of imageRect.left, a dx of -30 becomes -10.
            dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
            dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
            frame.offset(dx, dy);
            return;
        }
        if (dragCorner == 0 || dragCorner == 2) {
            // Corners 0 and 2 move the left edge and 1 and 3 the right; either edge stays inside
            // imageRect and at least minSize from the other.
            frame.left = Math.max(imageRect.left, Math.min(frame.right - minSize, frame.left + dx));
        } else {
            frame.right = Math.min(imageRect.right, Math.max(frame.left + minSize, frame.right + dx));
        }
        if (dragCorner == 0 || dragCorner == 1) {
            // Corners 0 and 1 move the top edge and 2 and 3 the bottom, under the same limits.
            frame.top = Math.max(imageRect.top, Math.min(frame.bottom - minSize, frame.top + dy));
        } else {
            frame.bottom = Math.min(imageRect.bottom, Math.max(frame.top + minSize, frame.bottom + dy));
        }
    }
}
