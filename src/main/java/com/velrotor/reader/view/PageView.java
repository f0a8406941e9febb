/*
 * Renders a reader page as a bitmap with vector glyph paths drawn on top. pageLoaded starts a
 * LoadVectorDataTask, whose addGlyphs callbacks fill the shared CachedGlyphs list. setBackdrop
 * later receives the background bitmap. When glyphs are present, a DrawCache thread paints them
 * onto a copy of the background and posts the result to the activity's handler; otherwise the
 * background is shown alone. The glyph list is synchronized on the list itself, and the background
 * bitmap is copied and recycled under the view's own lock. cleanup marks the view unused, so
 * drawing and pending results stop until reInitialize.
 */
package com.velrotor.reader.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.helpers.LoadVectorDataTask;

import java.util.List;

public class PageView extends AbstractPageView implements LoadVectorDataTask.LoadVectorDataTaskCallback {

    private static final String TAG = PageView.class.toString();

    private Matrix vectorMatrix = new Matrix();
    private Matrix canvasMatrix = new Matrix();
    /**
     * Scale from glyph path coordinates to bitmap pixels: 1/16 by default, or 1/32 when the loader
     * asks for scaled vectors. A path point at 1600 lands at 100 or 50 respectively.
     */
    private float preScaleFactor = 1 / 16f;

    /**
     * Render thread started by setBackdrop; stop clears this reference and interrupts the thread.
     */
    private DrawCache drawCacheThread;

    /**
     * Background bitmap from setBackdrop. It is kept after a vector render so onDraw can repaint
     * the vectors over it, and preOutAnimationCleanup recycles it.
     */
    private Bitmap backgroundImage = null;

    /**
     * Set to true only when setImage installs a rendered bitmap with backgroundLoaded true; it
     * selects the direct drawing path in onDraw.
     */
    private boolean backgroundBitmapLoaded = false;

    /**
     * Set by cleanup and cleared by reInitialize; while set, onDraw draws nothing and results
     * posted by the render thread are discarded.
     */
    private boolean notUsed = false;
    /**
     * Set after a click highlight is drawn so the next frame takes the super.onDraw path, then
     * cleared in that frame.
     */
    private boolean drawCache = false;

    private LoadVectorDataTask loadVectorDataTask = null;

    public PageView(SpreadActivity activity, SpreadLoader spreadLoader) {
        super(activity, spreadLoader);
        setFocusableInTouchMode(true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!notUsed) {
            // All of these must hold to draw the background and live vectors directly. A pending
            // click highlight, or the frame right after one, goes through super.onDraw instead.
            boolean canDrawCache = hasBounds() && backgroundBitmapLoaded && !useCached && clickedZones == null && !drawCache;
            if (canDrawCache) {

                canvas.save();
                // The image matrix maps bitmap pixels to the view, and the vectors add
                // vectorMatrix on top of it, so both layers stay aligned.
                canvas.concat(getImageMatrix());
                canvas.drawBitmap(backgroundImage, 0, 0, BACKGROUND_IMAGE_PAINT);
                drawVectorsOnCanvas(canvas);

                canvas.restore();
            } else {
                super.onDraw(canvas);
            }

            if (startAnimation && getAnimation() != null && !getAnimation().hasStarted()) {
                startAnimation = false;
            }

            Resources resources = getResources();

            if (resources.getBoolean(R.bool.show_hit_zones)) {
                drawHitZones(canvas);
            }

            if (spreadActivity != null && spreadActivity.showHitzoneIndicator()) {
                drawHitZoneIndicators(canvas);
            }

            if (clickedZones != null && resources.getBoolean(R.bool.show_hit_zone_click)) {
                drawClickedHitZone(canvas);
            } else if (drawCache) {
                drawCache = false;
            }

            if (resources.getBoolean(R.bool.archive_search_enabled) || resources.getBoolean(R.bool.extended_search_enabled)) {
                drawSearchHighlight(canvas);
            }
        }
    }

    private boolean hasBounds() {
        // Forced software mode counts as having bounds; useBackgroundImageAsStandAlone sets it
        // before installing the plain background.
        return isForceSoftwareAcc() || (getDrawable() != null && !getDrawable().getBounds().isEmpty());
    }

    @Override
    public void cleanup() {
        super.cleanup();
        preOutAnimationCleanup();
        // Set last, so from here until reInitialize onDraw draws nothing and posted render results
        // are skipped.
        notUsed = true;
    }

    @Override
    public void stop() {
        super.stop();
        stopVectorTask();
        if (drawCacheThread != null) {
            // The field is cleared before the interrupt. The render thread sees the interrupt at
            // the start of each copy attempt and while sleeping between attempts.
            Thread tempThread = drawCacheThread;
            drawCacheThread = null;
            tempThread.interrupt();
        }
    }

    @Override
    public void reInitialize() {
        super.reInitialize();
        stopVectorTask();
        // Glyphs from the previous page are dropped, so the next LoadVectorDataTask starts from an
        // empty list.
        CachedGlyphs.clearCached();
        notUsed = false;
    }

    @Override
    public final boolean isDoingWork() {
        // && binds tighter than ||, so an animation in progress is enough on its own.
        return doingAnimation || spreadActivity != null && spreadActivity.isFlipInProcess();
    }

    @Override
    protected void calculateBitmapMatrix(BitmapFactory.Options options, float[] temporaryValues) {
        super.calculateBitmapMatrix(options, temporaryValues);
        // Replaces the base scale with oldScale times preScaleFactor; for example, oldScale 2 with
        // 1/16 gives 0.125.
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = oldScale * preScaleFactor;
        canvasMatrix.setValues(values);
    }

    @Override
    public float getBitmapWidth() {
        return getDrawable().getIntrinsicWidth();
    }

    @Override
    public float getBitmapHeight() {
        return getDrawable().getIntrinsicHeight();
    }

    @Override
    public void preOutAnimationCleanup() {
        // Uses the same lock as the copy in drawCache, so the bitmap is never recycled while the
        // render thread is copying it.
        synchronized (this) {
            if ((backgroundImage != null) && !backgroundImage.isRecycled()) {
                backgroundBitmapLoaded = false;
                backgroundImage.recycle();
                backgroundImage = null;
            }
        }
    }

    @Override
    public void setPageThumbnail(Bitmap bitmap, BitmapFactory.Options options, ScreenReceiver reciever) {
        // Cleared so onDraw uses super.onDraw for the thumbnail until a vector render is
        // installed.
        backgroundBitmapLoaded = false;
        super.setPageThumbnail(bitmap, options, reciever);
    }

    @Override
    public void pageLoaded() {
        loadVectorDataTask = new LoadVectorDataTask(spreadActivity);
        Compatibility.get().startTask(loadVectorDataTask, (Void) null);
        Compatibility.get().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
    }

    @Override
    public void setBackdrop(Bitmap result, BitmapFactory.Options options) {
        Log.d(TAG, getContext().getResources().getString(R.string.log_vector_format_drawn));
        backgroundImage = result;

        if (backgroundImage == null) {
            backgroundBitmapLoaded = false;
            Log.w(TAG, getContext().getString(R.string.log_warn_background_is_null));
        } else {
            int glyphsSize;
            // The count decides the path once. With no glyphs yet, the background is shown alone
            // even if glyphs arrive afterwards.
            synchronized (CachedGlyphs.getGlyphs()) {
                glyphsSize = CachedGlyphs.getGlyphs().size();
            }
            if (glyphsSize > 0) {
                drawCacheThread = new DrawCache(this, options);
                drawCacheThread.start();
            } else {
                useBackgroundImageAsStandAlone(options);
            }
        }
    }

    private void useBackgroundImageAsStandAlone(BitmapFactory.Options options) {
        // Forcing software mode makes hasBounds true. Passing false keeps onDraw on the super
        // path, and the field is nulled because the view's drawable now holds the bitmap.
        setForceSoftwareAcc(true);
        setImage(backgroundImage, options, false);
        backgroundBitmapLoaded = false;
        backgroundImage = null;
    }

    @Override
    public void addGlyphs(List<Glyph> glyphs) {
        synchronized (CachedGlyphs.getGlyphs()) {
            CachedGlyphs.getGlyphs().addAll(glyphs);
        }
    }

    private void stopVectorTask() {
        stopTask(loadVectorDataTask);
        loadVectorDataTask = null;
    }

    private void setImage(Bitmap bmp, BitmapFactory.Options options, boolean backgroundLoaded) {

        if (bmp == null) {
            // Reached when the render thread posts no copy, for example when the retry count
            // resource is zero and the loop never runs.
            useBackgroundImageAsStandAlone(options);//fail safe
        } else {
            float[] temporaryValues = new float[9];
            // The current view matrix values seed calculateBitmapMatrix before the old drawable is
            // cleared.
            getImageMatrix().getValues(temporaryValues);
            calculateBitmapMatrix(options, temporaryValues);
            clearDrawable();

            backgroundBitmapLoaded = backgroundLoaded;
            setImageBitmap(bmp);
            invalidate();

        }
    }

    private void drawClickedHitZone(Canvas canvas) {
        for (Zone zone : clickedZones) {
            drawZone(canvas, zone, getResources().getColor(R.color.hit_zone_click));
        }
        // Clearing the zones and setting drawCache makes the next frame redraw without the
        // highlight.
        clickedZones = null;
        drawCache = true;
        invalidateView();
    }

    private void calculatePreScaleFactorMatrix() {
        preScaleFactor = 1 / 16f;
        if (spreadLoader.shouldScaleVector()) {
            preScaleFactor = 1 / 32f;
        }
        vectorMatrix.setScale(preScaleFactor, preScaleFactor);
    }

    /**
     * Draws the cached glyph paths onto the canvas, skipping paths outside the clip where possible.
     *
     * @param canvas Canvas to draw on.
     */
    private void drawVectorsOnCanvas(Canvas canvas) {
        long start = System.nanoTime();
        Path pathDestination = new Path();
        int rejectCount = 0;
        synchronized (CachedGlyphs.getGlyphs()) {
            for (Glyph glyph : CachedGlyphs.getGlyphs()) {
                // One Path is reused for every glyph; transform overwrites it with the scaled
                // copy.
                glyph.path.transform(vectorMatrix, pathDestination);
                try {
                    // Paths entirely outside the clip are counted and skipped. Canvases that do
                    // not support quickReject draw every path.
                    if (!canvas.quickReject(pathDestination, Canvas.EdgeType.AA)) {
                        canvas.drawPath(pathDestination, glyph.paint);
                    } else {
                        rejectCount++;
                    }
                } catch (UnsupportedOperationException ex) {
                    canvas.drawPath(pathDestination, glyph.paint);
                }
            }
        }

        int nano = getContext().getResources().getInteger(R.integer.nano_seconds_in_milliseconds);
        // The division is done on whole numbers, so the fraction is dropped before the float
        // conversion.
        float drawingTime = (System.nanoTime() - start) / nano;

        Log.d(TAG, getContext().getString(R.string.log_debug_drawing_time, drawingTime, rejectCount));
    }

    private void drawCache(BitmapFactory.Options options) {
        calculatePreScaleFactorMatrix();
        final Path pathDestination = new Path();

        if (backgroundImage == null) {
            backgroundBitmapLoaded = false;
        } else {
            Canvas temporaryCanvas = null;
            Bitmap imageBitmap = null;

            // A copy attempt that runs out of memory is retried after a sleep. On the last failure
            // the background is recycled and nothing is posted.
            final int maxNumberOfTries = getResources().getInteger(R.integer.number_of_times_to_load_background_image);
            int sleep = getResources().getInteger(R.integer.thread_sleep_long);

            for (int i = 0; i < maxNumberOfTries; i++) {
                try {
                    // interrupted() also clears the flag; this check is how stop ends the thread
                    // before a copy.
                    if (Thread.interrupted()) {
                        return;
                    }

                    synchronized (this) {
                        if (backgroundImage == null || backgroundImage.isRecycled()) {
                            return;
                        }
                        // A mutable copy is needed because a Canvas can only draw into a mutable
                        // bitmap, and the original stays available for onDraw.
                        imageBitmap = backgroundImage.copy(backgroundImage.getConfig(), true);
                    }
                    temporaryCanvas = new Canvas(imageBitmap);
                    break;
                } catch (OutOfMemoryError oe) {
                    try {
                        if (i == maxNumberOfTries - 1) {
                            Bitmap tmp = backgroundImage;
                            if (tmp != null) {
                                tmp.recycle();
                            }
                            return;
                        }
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        Log.d(TAG, getResources().getString(R.string.log_thread_interrupted));
                        return;
                    }
                }
            }

            getImageMatrix().getValues(matrixValues);
            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X] * preScaleFactor;

            Matrix matrix = new Matrix();
            matrix.setValues(matrixValues);

            if (temporaryCanvas != null) {
                synchronized (CachedGlyphs.getGlyphs()) {
                    for (Glyph glyph : CachedGlyphs.getGlyphs()) {
                        if (glyph != null) {
                            // Glyphs are drawn in bitmap pixel coordinates using only
                            // vectorMatrix, so the copy holds the background and the vectors at
                            // the same scale.
                            glyph.path.transform(vectorMatrix, pathDestination);
                            temporaryCanvas.drawPath(pathDestination, glyph.paint);
                        }
                    }
                }
            }

            // setImage changes the view, so it is posted to the activity's handler. With no
            // activity or handler, or once the view is cleaned up, the rendered bitmap is dropped.
            if (spreadActivity != null) {
                final Bitmap finalImageBitmap = imageBitmap;
                Handler handler = spreadActivity.getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the handler thread, so a view cleaned up during rendering
                            // does not install the bitmap.
                            if (!notUsed) {
                                setImage(finalImageBitmap, options, true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs drawCache off the UI thread with the options from setBackdrop, and holds a strong
     * reference to the view until it ends.
     */
    private static class DrawCache extends Thread {
        private BitmapFactory.Options options;
        private final PageView pageView;

        public DrawCache(PageView pageView, BitmapFactory.Options options) {
            this.pageView = pageView;
            this.options = options;
        }

        @Override
        public void run() {
            pageView.drawCache(options);
        }
    }
}
