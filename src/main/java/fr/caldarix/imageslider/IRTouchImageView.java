package fr.caldarix.imageslider;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image that can be zoomed with two fingers (up to MAX_SCALE times its laid out size) and moved
 * with one finger while zoomed. A tap still counts as a click. resetZoom goes back to the scale
 * type given in the layout.
 */
public class IRTouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private ScaleType baseScaleType;
    private final Matrix matrix = new Matrix();
    // Zoom relative to the laid out image; 1 means not zoomed.
    private float saveScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean tap;

    public IRTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public IRTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IRTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void resetZoom() {
        saveScale = 1f;
        matrix.reset();
        setScaleType(baseScaleType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    tap = false;
                }
                if (saveScale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (tap) {
                    performClick();
                }
                break;
        }

        // While zoomed, a drag moves the image instead of the enclosing pager.
        if (saveScale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * An image smaller than the view is centred; a larger one leaves no empty band at its edges.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(fixTrans(rect.left, rect.right, getWidth()), fixTrans(rect.top, rect.bottom, getHeight()));
    }

    private static float fixTrans(float start, float end, float size) {
        float content = end - start;
        if (content <= size) {
            return (size - content) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getDrawable() == null) {
                return false;
            }
            // The zoom starts from the matrix the layout's scale type gives the image.
            if (getScaleType() != ScaleType.MATRIX) {
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
            float factor = newScale / saveScale;
            saveScale = newScale;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (saveScale <= 1f) {
                resetZoom();
            }
        }
    }
}
