package com.velrotor.reader.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.helpers.GeometryHelper;

/**
 * The view that fills the reader: an image drawn through its image matrix, so that it can be fitted
 * to the screen, zoomed and panned. Pages and interstitial ads are shown by its subclasses.
 */
public abstract class AbstractSpreadView extends ImageView {

    protected SpreadActivity spreadActivity;

    /**
     * The left and top margins of the drawn image when it is narrower or lower than the view.
     */
    protected float offsetX;
    protected float offsetY;

    /**
     * False while a finger is on the view. The image then follows the finger and is put back
     * inside the view when the finger is lifted.
     */
    protected boolean fingerUp = true;

    public AbstractSpreadView(SpreadActivity spreadActivity) {
        super(spreadActivity);
        this.spreadActivity = spreadActivity;
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * @return the number of pages shown side by side.
     */
    public abstract int getNumberOfPages();

    /**
     * A tap on the shown image.
     *
     * @param x    the x coordinate in the page's pixel space.
     * @param y    the y coordinate in the page's pixel space.
     * @param page the tapped page.
     * @return true if the tap was handled.
     */
    public abstract boolean onClick(float x, float y, int page);

    public abstract float getBitmapWidth();

    public abstract float getBitmapHeight();

    /**
     * @return true while the view loads or animates and should not be flipped away.
     */
    public abstract boolean isDoingWork();

    /**
     * Releases everything the view holds; it is not shown again.
     */
    public abstract void cleanup();

    /**
     * Stops the work the view runs in the background.
     */
    public abstract void stop();

    /**
     * Prepares the view to show its content (again).
     */
    public abstract void reInitialize();

    public DisplayMetrics getDisplayMetrics() {
        return spreadActivity == null ? null : spreadActivity.getDisplayMetrics();
    }

    public void setFingerUp(boolean fingerUp) {
        this.fingerUp = fingerUp;
    }

    /**
     * While a finger is down the given matrix is applied as it is; after release the view puts the
     * image back inside its bounds.
     */
    public void setTransformationMatrix(Matrix matrix) {
        if (fingerUp) {
            repositionView();
        } else {
            setImageMatrix(matrix);
        }
    }

    /**
     * Moves the image so that it covers the view where it is big enough, and centres it on the
     * axes where it is smaller than the view.
     */
    public void repositionView() {
        if (getDrawable() == null) {
            return;
        }
        float[] values = new float[9];
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.getValues(values);
        RectF viewRect = new RectF(0, 0, getViewWidth(), getViewHeight());
        RectF drawnRect = GeometryHelper.calculateDrawingRect(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
                values[Matrix.MSCALE_X], getBitmapWidth(), getBitmapHeight(), 0, 0);
        offsetX = GeometryHelper.calculateMarginLeftRight(drawnRect, viewRect);
        offsetY = GeometryHelper.calculateMarginTopBottom(drawnRect, viewRect);
        PointF delta = GeometryHelper.calculateMovement(getBitmapWidth(), getBitmapHeight(), viewRect,
                new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]), drawnRect, offsetX, offsetY);
        matrix.postTranslate(delta.x, delta.y);
        setImageMatrix(matrix);
    }

    /**
     * Removes the shown image and frees its bitmap.
     */
    public void clearDrawable() {
        Drawable drawable = getDrawable();
        setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Fits an image of the given size (times the number of pages side by side) into the view and
     * centres it. It may be called off the main thread; the matrix is then applied on it.
     */
    protected void calculateBitmapMatrix(BitmapFactory.Options options) {
        fitBitmap(options.outWidth * getNumberOfPages(), options.outHeight);
    }

    /**
     * An image fitted before the view had its size is fitted again to the size it gets.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getDrawable() != null) {
            fitBitmap(getBitmapWidth(), getBitmapHeight());
        }
    }

    private void fitBitmap(float width, float height) {
        final Matrix matrix = new Matrix();
        if (width > 0 && height > 0) {
            float scale = Math.min(getViewWidth() / width, getViewHeight() / height);
            offsetX = (getViewWidth() - width * scale) / 2;
            offsetY = (getViewHeight() - height * scale) / 2;
            matrix.setScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
        }
        applyMatrix(matrix);
    }

    /**
     * @return the image matrix scale at which the whole image fits the view.
     */
    public float getFitScale() {
        return Math.min(getViewWidth() / getBitmapWidth(), getViewHeight() / getBitmapHeight());
    }

    protected final void applyMatrix(final Matrix matrix) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            setImageMatrix(matrix);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setImageMatrix(matrix);
                }
            });
        }
    }

    protected float getViewWidth() {
        DisplayMetrics metrics = getDisplayMetrics();
        return getWidth() > 0 || metrics == null ? getWidth() : metrics.widthPixels;
    }

    protected float getViewHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return getHeight() > 0 || metrics == null ? getHeight() : metrics.heightPixels;
    }
}
