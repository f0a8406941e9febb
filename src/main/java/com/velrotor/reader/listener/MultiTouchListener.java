/*
 * Handles touches on the spread view. When the first finger goes down it saves the image matrix
 * and the start point; a second finger switches to zoom around the midpoint of the two fingers.
 * Each move applies either a scale or a translation to a copy of the saved matrix, so the change
 * is always measured from the start of the gesture. The zoom is clamped between the view's fit
 * scale and maxScaleFactor times that scale. Every event also goes to the gesture detector, and
 * toggleZoom plus the Geometry methods read the same image matrix.
 */
package com.velrotor.reader.listener;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.listener.helpers.GeometryHelper;
import com.velrotor.reader.view.AbstractSpreadView;

/**
 * Zooms the spread view with two fingers and pans it with one while it is zoomed in, between the
 * fitted size and max_scale_factor times it. Taps, double taps and flings go on to the gesture
 * detector.
 */
public class MultiTouchListener implements View.OnTouchListener, Geometry {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final SpreadActivity spreadActivity;
    private final GestureDetector gestureDetector;
    /**
     * The image matrix at the start of the gesture; each move rebuilds from it, so offsets and
     * ratios never add up from one move to the next.
     */
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private final float maxScaleFactor;
    private final float doubleClickZoomLevel;
    /**
     * Finger spacing when the second finger went down. ZOOM is set only when it is above 0, so the
     * division in ACTION_MOVE never divides by 0.
     */
    private float startDistance = 1;
    private int mode = NONE;

    public MultiTouchListener(SpreadActivity spreadActivity, GestureDetector gestureDetector) {
        this.spreadActivity = spreadActivity;
        this.gestureDetector = gestureDetector;
        // getFraction with base 1 returns the fraction as a plain factor; for example, a resource
        // of 250% gives 2.5.
        maxScaleFactor = spreadActivity.getResources().getFraction(R.dimen.max_scale_factor, 1, 1);
        doubleClickZoomLevel = spreadActivity.getResources().getFraction(R.dimen.default_double_click_max_zoom_level, 1, 1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AbstractSpreadView view = (AbstractSpreadView) v;
        // Without a drawable the view is not transformed, but the event still reaches the gesture
        // detector below.
        if (view.getDrawable() != null) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(view.getImageMatrix());
                start.set(event.getX(), event.getY());
                mode = DRAG;
                view.setFingerUp(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = GeometryHelper.spacing(event);
                // With zero spacing (both fingers on one point) the mode stays DRAG.
                if (startDistance > 0) {
                    savedMatrix.set(view.getImageMatrix());
                    GeometryHelper.midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Matrix matrix = new Matrix(savedMatrix);
                if (mode == ZOOM && event.getPointerCount() > 1) {
                    // The ratio of current to starting spacing; for example, 200 px at the start
                    // and 300 px now gives 1.5, applied around the saved midpoint.
                    float scale = GeometryHelper.spacing(event) / startDistance;
                    matrix.postScale(scale, scale, mid.x, mid.y);
                    view.setTransformationMatrix(limitZoom(matrix, mid.x, mid.y));
                } else if (mode == DRAG && isZoomed()) {
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    view.setTransformationMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // ACTION_DOWN comes only for the first finger, so after a pinch the remaining
                // finger does not pan until all fingers have lifted.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                view.setFingerUp(true);
                view.setTransformationMatrix(view.getImageMatrix());
                break;
            default:
                break;
            }
        }
        // Every event is passed on, and returning true claims the whole gesture for this listener.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Zooms in around the point to the double-click level, or back to the fitted size when zoomed.
     */
    public void toggleZoom(float x, float y) {
        AbstractSpreadView view = spreadActivity.getSpreadView();
        if (view != null && view.getDrawable() != null) {
            float target = isZoomed() ? getMinZoomFactor() : getMinZoomFactor() * doubleClickZoomLevel;
            Matrix matrix = new Matrix(view.getImageMatrix());
            // For example, with a fit scale of 0.5, a double-click level of 2 and a current scale
            // of 0.5, the target is 1 and the view is scaled by 2 around (x, y).
            float scale = target / getScale(matrix);
            matrix.postScale(scale, scale, x, y);
            view.setImageMatrix(matrix);
            view.repositionView();
        }
    }

    /**
     * @return true if the spread is drawn larger than the fitted size.
     */
    public boolean isZoomed() {
        AbstractSpreadView view = spreadActivity.getSpreadView();
        // The 1 % margin keeps rounding near the fit scale from counting as zoomed; with a fit
        // scale of 0.5, only scales above 0.505 count.
        return view != null && view.getDrawable() != null && getScale(view.getImageMatrix()) > getMinZoomFactor() * 1.01f;
    }

    @Override
    public float getMinZoomFactor() {
        AbstractSpreadView view = spreadActivity.getSpreadView();
        return view == null || view.getDrawable() == null ? 1 : view.getFitScale();
    }

    @Override
    public float calculateCurrentWidth() {
        AbstractSpreadView view = spreadActivity.getSpreadView();
        return view == null || view.getDrawable() == null ? 0 : view.getBitmapWidth() * getScale(view.getImageMatrix());
    }

    private Matrix limitZoom(Matrix matrix, float x, float y) {
        float scale = getScale(matrix);
        float min = getMinZoomFactor();
        // With a minimum of 0.5 and a maxScaleFactor of 3, the allowed range is 0.5 to 1.5; a
        // scale of 2 becomes 1.5 through an extra postScale of 0.75 around the same point.
        float limited = Math.max(min, Math.min(min * maxScaleFactor, scale));
        if (limited != scale) {
            matrix.postScale(limited / scale, limited / scale, x, y);
        }
        return matrix;
    }

    private static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read; the scales this class applies are uniform, so it stands for
        // both axes.
        return values[Matrix.MSCALE_X];
    }
}
