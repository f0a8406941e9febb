package com.velrotor.reader.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;

import com.velrotor.reader.ArticlesActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.SpreadModel;

import java.util.Collections;
import java.util.List;

/**
 * A spread of one or two catalog pages. It first shows the pages' thumbnail, then
 * {@link #pageLoaded()} loads the full page. On top it draws the zones of the shown pages: hit
 * zones, the tapped zone and search hits. Zone paths are polygons of "x,y" pairs in the page's
 * pixel space.
 */
public abstract class AbstractPageView extends AbstractSpreadView {

    protected static final Paint BACKGROUND_IMAGE_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    protected final SpreadLoader spreadLoader;
    /**
     * The zones the user just tapped, drawn once as a flash.
     */
    protected Iterable<Zone> clickedZones = null;
    /**
     * True while the image is moved by a finger: the cached bitmap is drawn instead of the vectors.
     */
    protected boolean useCached = false;
    protected boolean startAnimation = false;
    protected boolean doingAnimation = false;
    protected final float[] values = new float[9];
    protected float oldScale = 1;
    protected final float[] matrixValues = new float[9];

    private boolean forceSoftwareAcc = false;
    private boolean loaded = false;
    private final Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractPageView(SpreadActivity spreadActivity, SpreadLoader spreadLoader) {
        super(spreadActivity);
        this.spreadLoader = spreadLoader;
        zonePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts loading the full page once its thumbnail is shown.
     */
    public abstract void pageLoaded();

    /**
     * Frees what the page holds before it is animated out.
     */
    public abstract void preOutAnimationCleanup();

    @Override
    public int getNumberOfPages() {
        return spreadLoader.getNumberOfPagesToShow();
    }

    @Override
    public void cleanup() {
        stop();
        clearDrawable();
    }

    @Override
    public void stop() {
        // The page is loaded again when it is shown again.
        loaded = false;
    }

    @Override
    public void reInitialize() {
        loaded = false;
        clickedZones = null;
    }

    @Override
    public void setTransformationMatrix(Matrix matrix) {
        useCached = !fingerUp;
        super.setTransformationMatrix(matrix);
    }

    /**
     * Shows the thumbnail of the spread fitted to the view, then loads the page unless the screen
     * is off (the receiver loads it when the screen comes on).
     */
    public void setPageThumbnail(Bitmap bitmap, BitmapFactory.Options options, ScreenReceiver receiver) {
        calculateBitmapMatrix(options);
        setImageBitmap(bitmap);
        if (receiver == null || receiver.isScreenOn()) {
            loadPage();
        }
    }

    /**
     * Loads the full page once; does nothing before the thumbnail is shown.
     */
    public void loadPage() {
        if (!loaded && getDrawable() != null) {
            loaded = true;
            pageLoaded();
        }
    }

    /**
     * Keeps the zoom and position of the shown image for a new image of the given size: the scale
     * changes by the ratio of the old to the new width. The result is in {@link #values} and is
     * applied to the view.
     */
    protected void calculateBitmapMatrix(BitmapFactory.Options options, float[] temporaryValues) {
        System.arraycopy(temporaryValues, 0, values, 0, values.length);
        float newWidth = options.outWidth * getNumberOfPages();
        if (getDrawable() != null && newWidth > 0) {
            float ratio = getDrawable().getIntrinsicWidth() / newWidth;
            values[Matrix.MSCALE_X] *= ratio;
            values[Matrix.MSCALE_Y] *= ratio;
        }
        oldScale = values[Matrix.MSCALE_X];
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        applyMatrix(matrix);
    }

    public boolean isForceSoftwareAcc() {
        return forceSoftwareAcc;
    }

    public void setForceSoftwareAcc(boolean forceSoftwareAcc) {
        this.forceSoftwareAcc = forceSoftwareAcc;
    }

    /**
     * Cancels a task of this view, if it still runs.
     */
    protected void stopTask(AsyncTask<?, ?, ?> task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    public void invalidateView() {
        postInvalidate();
    }

    /**
     * Every zone of the shown pages, as the show_hit_zones setting asks.
     */
    protected void drawHitZones(Canvas canvas) {
        drawZones(canvas, getShownZones(), getResources().getColor(R.color.hitzone_overlay));
    }

    /**
     * The clickable zones of the shown pages, while the user has the indicator on.
     */
    protected void drawHitZoneIndicators(Canvas canvas) {
        drawZones(canvas, getShownZones(), getResources().getColor(R.color.hitzone_indicator));
    }

    /**
     * The search hits on the shown pages.
     */
    protected void drawSearchHighlight(Canvas canvas) {
        SpreadModel spreadModel = getSpreadModel();
        if (spreadModel != null && spreadModel.getSearchHandler() != null) {
            drawZones(canvas, spreadModel.getSearchHandler().getSearchHits(), getResources().getColor(R.color.selected));
        }
    }

    /**
     * Fills a zone's polygon, mapped from its page onto the shown image.
     */
    protected void drawZone(Canvas canvas, Zone zone, int color) {
        float[] points = parsePath(zone.getPath());
        if (points.length < 6 || getDrawable() == null) {
            return;
        }
        int pageOffset = zone.getPage() - spreadLoader.getCurrentPageNumber();
        float pageWidth = spreadLoader.getWidth();
        Path path = new Path();
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i] + pageOffset * pageWidth;
            if (i == 0) {
                path.moveTo(x, points[i + 1]);
            } else {
                path.lineTo(x, points[i + 1]);
            }
        }
        path.close();
        // Page pixels to bitmap pixels, then the image matrix to the screen.
        Matrix matrix = new Matrix(getImageMatrix());
        float scale = getBitmapWidth() / (pageWidth * getNumberOfPages());
        matrix.preScale(scale, scale);
        path.transform(matrix);
        zonePaint.setColor(color);
        canvas.drawPath(path, zonePaint);
    }

    /**
     * A tap opens the topmost zone under it: an article (or the article of a hit zone) in the
     * article view, an enrichment's address in the web page view.
     */
    @Override
    public boolean onClick(float x, float y, int page) {
        SpreadModel spreadModel = getSpreadModel();
        if (spreadModel == null || (getResources().getBoolean(R.bool.spread_all_hitzone_are_only_clickable_with_hitzone_indicator)
                && !spreadActivity.showHitzoneIndicator())) {
            return false;
        }
        for (Zone zone : spreadModel.getZoneHandler().getHitZones(page)) {
            if (contains(parsePath(zone.getPath()), x, y)) {
                clickedZones = Collections.singletonList(zone);
                invalidate();
                openZone(spreadModel, zone);
                return true;
            }
        }
        return false;
    }

    private void openZone(SpreadModel spreadModel, Zone zone) {
        if (zone instanceof Enrichment) {
            WebPageActivity.startWebPageActivity(spreadActivity, ((Enrichment) zone).getUrl());
            return;
        }
        Article article = zone instanceof HitZone ? spreadModel.getZoneHandler().getArticleZone((HitZone) zone)
                : zone instanceof Article ? (Article) zone : null;
        if (article != null) {
            ArticlesActivity.startArticlesActivity(spreadActivity, spreadModel.getCatalogID(), article,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    private List<Zone> getShownZones() {
        SpreadModel spreadModel = getSpreadModel();
        return spreadModel == null ? Collections.<Zone>emptyList() : spreadModel.getZoneHandler().getHitZones();
    }

    private void drawZones(Canvas canvas, Iterable<? extends Zone> zones, int color) {
        for (Zone zone : zones) {
            drawZone(canvas, zone, color);
        }
    }

    private SpreadModel getSpreadModel() {
        return spreadActivity == null ? null : spreadActivity.getSpreadModel();
    }

    /**
     * @return the polygon "x1,y1 x2,y2 ..." as x, y pairs; empty if the path is missing or broken.
     */
    static float[] parsePath(String path) {
        if (path == null || path.trim().length() == 0) {
            return new float[0];
        }
        String[] pairs = path.trim().split("\\s+");
        float[] points = new float[pairs.length * 2];
        try {
            for (int i = 0; i < pairs.length; i++) {
                String[] xy = pairs[i].split(",");
                points[2 * i] = Float.parseFloat(xy[0]);
                points[2 * i + 1] = Float.parseFloat(xy[1]);
            }
        } catch (RuntimeException e) {
            return new float[0];
        }
        return points;
    }

    /**
     * Even-odd test of a point against a polygon of x, y pairs.
     */
    static boolean contains(float[] points, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = points.length - 2; i < points.length; j = i, i += 2) {
            float xi = points[i], yi = points[i + 1], xj = points[j], yj = points[j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
