/*
 * Lets two fingers pinch-zoom and pan the first child between 1x and 4x, while single-finger
 * touches still reach the child. A second pointer going down is intercepted and records the span
 * and midpoint of pointers 0 and 1 as a baseline. Each later move scales by the span ratio, pans
 * by the midpoint shift, clamps so the content covers the layout, and writes the result to the
 * child. Lifting any pointer ends the gesture, and scale and translation persist until reset.
 */
package cn.valrorio.common.utils.MediaPicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class EditorZoomFrameLayout extends FrameLayout {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    /**
     * Smallest distance between pointers, in pixels, accepted as a ratio baseline.
     */
    private static final float MIN_SPAN = 24f;

    private View targetView;
    private boolean zoomEnabled;
    /**
     * Set from the baseline until the next pointer up, up or cancel; while set, interception keeps
     * claiming the stream.
     */
    private boolean zooming;
    private float scale = 1.0f;
    private float translationX;
    private float translationY;
    /**
     * Baseline from the previous move or gesture start, used for the next ratio and pan delta.
     */
    private float lastSpan;
    private float lastFocusX;
    private float lastFocusY;

    public EditorZoomFrameLayout(Context context) {
        this(context, null);
    }

    public EditorZoomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditorZoomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clipping keeps the enlarged child drawn within this layout's bounds.
        setClipChildren(true);
        setClipToPadding(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Zoom the first child around its top-left corner; translation handles the focus point.
            targetView = getChildAt(0);
            targetView.setPivotX(0f);
            targetView.setPivotY(0f);
        }
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        if (!enabled) {
            zooming = false;
            resetZoom();
        }
    }

    public void resetZoom() {
        scale = 1.0f;
        translationX = 0f;
        translationY = 0f;
        applyTransform();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!zoomEnabled || targetView == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() >= 2) {
            // Stops ancestor views from intercepting the rest of this two-finger gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            startZoom(ev);
            return true;
        }
        // Single-finger events pass to the child unless a zoom is already running.
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled || targetView == null) {
            return false;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            finishZoom();
            return true;
        }
        // Lifting any pointer ends the gesture, even if two fingers remain down.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            finishZoom();
            return true;
        }

        int pointerCount = event.getPointerCount();
        // Claiming ACTION_DOWN keeps delivering the rest of a touch that landed on the layout
        // itself.
        boolean handled = zooming || action == MotionEvent.ACTION_DOWN;
        if (pointerCount < 2) {
            return handled;
        }
        if (zooming && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                updateZoom(event);
            }
            return true;
        }

        // A new pointer or down event re-records the baseline so scale and pan don't jump.
        startZoom(event);
        return true;
    }

    private void startZoom(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }
        zooming = true;
        lastSpan = getSpan(event);
        lastFocusX = getFocusX(event);
        lastFocusY = getFocusY(event);
    }

    private void updateZoom(MotionEvent event) {
        float span = getSpan(event);
        // Fingers too close together give unstable ratios; restart the gesture baseline instead.
        if (span < MIN_SPAN || lastSpan < MIN_SPAN) {
            startZoom(event);
            return;
        }

        float focusX = getFocusX(event);
        float focusY = getFocusY(event);
        // Example: scale 2 with span growing from 100 to 150 gives 3, capped at 4; the 0.001 floor
        // guards the division.
        float newScale = clamp(scale * (span / lastSpan), MIN_SCALE, MAX_SCALE);
        float ratio = newScale / Math.max(scale, 0.001f);

        // Apply the pan first, then scale around the current focus point so it stays under the fingers.
        float newTranslationX = (translationX + focusX - lastFocusX);
        float newTranslationY = (translationY + focusY - lastFocusY);

        scale = newScale;
        // With a top-left pivot this keeps the focus point fixed: focus 100, pan 0, ratio 2 gives
        // 100 - 100 * 2 = -100.
        translationX = focusX - (focusX - newTranslationX) * ratio;
        translationY = focusY - (focusY - newTranslationY) * ratio;
        clampTranslation();
        applyTransform();

        lastSpan = span;
        lastFocusX = focusX;
        lastFocusY = focusY;
    }

    private void finishZoom() {
        zooming = false;
        // Lets ancestors intercept again once the gesture ends.
        getParent().requestDisallowInterceptTouchEvent(false);
        // Snap back when the content is barely zoomed.
        if (scale <= MIN_SCALE + 0.02f) {
            resetZoom();
        }
    }

    /**
     * Reads only pointer indices 0 and 1, so extra fingers are ignored.
     */
    private float getSpan(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float getFocusX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) * 0.5f;
    }

    private float getFocusY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) * 0.5f;
    }

    // Keeps the scaled content covering the whole layout.
    private void clampTranslation() {
        if (scale <= MIN_SCALE) {
            translationX = 0f;
            translationY = 0f;
            return;
        }
        // Example: width 1000 at scale 2 gives minX -1000, so the scaled 2000-pixel child always
        // spans the full width.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        translationX = clamp(translationX, minX, 0f);
        translationY = clamp(translationY, minY, 0f);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void applyTransform() {
        // A layout inflated without children has no target, so there is nothing to transform.
        if (targetView == null) {
            return;
        }
        targetView.setScaleX(scale);
        targetView.setScaleY(scale);
        targetView.setTranslationX(translationX);
        targetView.setTranslationY(translationY);
    }
}
