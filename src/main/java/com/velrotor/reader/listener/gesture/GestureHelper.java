/*
 * Turns touch input on a spread view into page flips and into points on the spread model. Flings
 * go through pageFlipCalculator, which waits out a minimum interval since the last shift and then
 * classifies the gesture with calculateSwipe; taps near the screen edges go through
 * calculateMarginClick. calculateClickPoint maps a view coordinate back onto the model using the
 * view's image matrix and the centering offsets from calculateOffsets, and calculateShownPages
 * applies it to the view center to tell which page of a two-page spread is showing. All methods
 * are static; results go to return values or to the caller's point and array.
 */
package com.velrotor.reader.listener.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AbstractSpreadView;

/**
 * This is a helper class containing methods for calculating gestures
 * like swipe or click. Specialized methods are added here as needed
 */
public final class GestureHelper {
    /**
     * Class.toString() gives "class " followed by the full class name, so that is the log tag.
     */
    private static final String TAG = GestureHelper.class.toString();

    private GestureHelper() {
        // It is a helper class
    }

    /**
     * param velocityX the initial velocity of fling (in px/s) 
     */
    public static boolean pageFlipCalculator(
            final Context context, 
            final SpreadModel spreadModel, 
            final MotionEvent e1, 
            final MotionEvent e2, 
            final float velocityX, 
            final long lastPageShift) {
        
        // Stays false when the interval has not passed, when the gesture is not a swipe, or when
        // the model refuses the flip.
        boolean pageFlipped = false;
        // The resource value is in milliseconds and is added to the caller's last shift time; for
        // example with 500 and a last shift at time 1000, a flip is possible only from time 1500
        // on.
        final int minTimeBetweenPageShift = context.getResources().getInteger(R.integer.minimum_time_between_page_shift);
        // A page shift is only allowed when the minimum time since the last shift has passed
        if ((minTimeBetweenPageShift + lastPageShift) <= System.currentTimeMillis()) {
            
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The width passed in is the full display width, which sets the half-width shortcut
            // inside calculateSwipe.
            switch (calculateSwipe(context, e1, e2, velocityX, displayMetrics.widthPixels)) {
                // A swipe to the left (finger moving right to left) advances to the next page.
                case LEFT:
                    pageFlipped = spreadModel.onPageFlip(Direction.NEXT);
                    break;
                // A swipe to the right goes back to the previous page.
                case RIGHT:
                    pageFlipped = spreadModel.onPageFlip(Direction.PREVIOUS);
                    break;
                default:
                    break;
            }
        }
        return pageFlipped;
    }

    /**
     * param velocityX the initial velocity of fling (in px/s) 
     */
    public static Swipe calculateSwipe(
            final Context context, 
            final MotionEvent e1, 
            final MotionEvent e2, 
            final float velocityX, 
            final int viewWidth) {
        
        // Returned unchanged when either event is null or no rule below matches.
        Swipe swipe = Swipe.NO_SWIPE;
        if ((e1 != null) && (e2 != null)) {
            
            // Each limit is read from the preferences first, and the integer resource is the
            // default when the key is absent.
            SharedPreferences sp = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
            Resources resources = context.getResources();
            int SWIPE_MAX_OFF_PATH = sp.getInt("swipe_max_path_key", resources.getInteger(R.integer.swipe_max_off_path));
            int SWIPE_MIN_DISTANCE = sp.getInt("swipe_min_distance_key", resources.getInteger(R.integer.swipe_min_distance));
            int SWIPE_THRESHOLD_VELOCITY = sp.getInt("swipe_threshold_velocity_key", resources.getInteger(R.integer.swipe_threshold_velocity));
            
            // Positive when the finger moved left; rightMovement is its negation, so at most one
            // of them is positive.
            final float leftMovement = e1.getX() - e2.getX(); 
            final float rightMovement = e2.getX() - e1.getX();
            // Too much vertical drift rules out any swipe, however far or fast the horizontal move
            // was.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                // The swipe is made too much out of the horizontal axis
                // Probably the user intended to scroll the zoomed picture vertical
            } else if ((leftMovement > SWIPE_MIN_DISTANCE && velocityX < -SWIPE_THRESHOLD_VELOCITY) 
                    || (leftMovement > (viewWidth / 2))) {

                // Reached when the move is long enough and fast enough to the left, or when it
                // covers more than half the width at any speed. With min distance 120, threshold
                // 200 and width 1080: 150 px at velocity -300 qualifies, and so does 600 px at
                // velocity 0 because 600 > 540 (viewWidth / 2 is integer division).
                swipe = Swipe.LEFT;
                
            } else if ((rightMovement > SWIPE_MIN_DISTANCE && velocityX > SWIPE_THRESHOLD_VELOCITY)
                    || (rightMovement > (viewWidth / 2))) {

                // Mirror of the left case: positive velocity beyond the threshold, or a move of
                // more than half the width.
                swipe = Swipe.RIGHT;
            }
        }
        return swipe;
    }

    /**
     * Flips a page when a tap lands in a side zone, but only on screens whose size in inches is
     * above a configured limit.
     */
    public static boolean calculateMarginClick(
            final AbstractSpreadView view, 
            final SpreadModel spreadModel, 
            final MotionEvent event) {
        
        boolean pageFlipped = false;
        
        // Null metrics mean no zones are checked and false is returned.
        final DisplayMetrics displayMetrics = view.getDisplayMetrics();
        if (displayMetrics != null) {
            // getFraction with base and pbase of 1 returns the plain fraction value of the
            // resource.
            final float sizeForSideClick = view.getContext().getResources().getFraction(R.dimen.size_for_side_click, 1, 1);
            final float percentageClickable = view.getContext().getResources().getFraction(R.dimen.percentage_clickable, 1, 1);
            if (Screen.getScreenSizeInInches(displayMetrics) > sizeForSideClick) {
                
                Log.d(TAG, view.getContext().getString(R.string.log_debug_we_have_click_zones));
                // The zone width is a share of the display width; for example 1200 px at 0.1 gives
                // 120, so x < 120 goes back, x > 1080 goes forward, and taps in between do
                // nothing.
                final float margin = displayMetrics.widthPixels * percentageClickable;
                if (event.getX() < margin){
                    pageFlipped = spreadModel.onPageFlip(Direction.PREVIOUS);
                }
                else if (event.getX() > (displayMetrics.widthPixels - margin)){
                    pageFlipped = spreadModel.onPageFlip(Direction.NEXT);
                }
            }
        }
        return pageFlipped;
    }
    
    /**
     * Returns the point on the given spread based on the display coordinates and the zoomed factor applied to the view
     */
    public static void calculateClickPoint(
            final AbstractSpreadView view, 
            final float[] matrixValues, 
            final SpreadModel spreadModel, 
            final float xCoordinate, 
            final float yCoordinate,
            final Geometry geometry,
            final PointF point) {
        
        // The caller's array is overwritten with the view's current matrix values.
        final Matrix matrix = view.getImageMatrix();
        matrix.getValues(matrixValues);
        float modelWidth = spreadModel.getWidth();
        // A two-page spread is laid out as two model widths side by side.
        if (!spreadModel.showingOnePage()) {
            modelWidth *= 2;
        }
        float scale = 0;
        final Pair<Float, Float> offsets = calculateOffsets(view, spreadModel, modelWidth);
        // Zoomed beyond the fit-to-view factor, the matrix translation and the current drawn width
        // define the mapping.
        if (matrixValues[Matrix.MSCALE_X] > geometry.getMinZoomFactor()) {
            
            // The image is zoomed in more than one page will occupies
            final float currentY = -1 * matrixValues[Matrix.MTRANS_Y];
            // The translation is negative when content is scrolled, so negating it gives the
            // scroll position in view pixels.
            final float currentX = -1 * matrixValues[Matrix.MTRANS_X];
            // View pixels per model pixel at the current zoom.
            scale = geometry.calculateCurrentWidth() / modelWidth;
            // The tap plus the scroll gives a position in drawn pixels, the offset is removed, and
            // dividing by scale gives model units; for example x 100, scroll 300, offset 0 and
            // scale 2 give 200.
            point.x = ((xCoordinate + currentX) / scale) - (offsets.first.floatValue() / scale);
            point.y = ((yCoordinate + currentY) / scale) - (offsets.second.floatValue() / scale);
            
        } else {
            
            // The spread or page is shown at minZoomFactor
            final float scaleX = modelWidth / (view.getMeasuredWidth());
            // The cast makes this a floating-point division.
            final float scaleY = (float) spreadModel.getHeight() / (view.getMeasuredHeight()); // Cast to float!!
            // At the fitting zoom the model fills the view along its limiting axis, whose ratio is
            // the larger one. For a 2000x1400 spread in a 1000x1000 view, scaleX is 2 and scaleY
            // 1.4, so scale is 2; with offsets (0, 150) a tap at (500, 500) maps to (1000, 700),
            // the spread's center.
            scale = Math.max(scaleX, scaleY);
            // Taps in the empty band give coordinates below zero or beyond the model size; nothing
            // here clamps them.
            point.x = (xCoordinate - offsets.first.floatValue()) * scale;
            point.y = (yCoordinate - offsets.second.floatValue()) * scale;
        }
        Log.d(TAG, "Click point (" + xCoordinate + ", " + yCoordinate + ") scale factor " + scale + " calculated point ( " + point.x + ", " + point.y + ")");
        
    }
    
    /**
     * Calculate the offset of a spread or archive page in the horizontal(left) and vertical(top) direction
     */
    public static Pair<Float, Float> calculateOffsets(final AbstractSpreadView view, final SpreadModel spreadModel, final float modelWidth) {
        // Factors for fitting the model to the view's width and to its height.
        final float xFactor = (view.getMeasuredWidth()) / (modelWidth);
        final float yFactor = (float) (view.getMeasuredHeight()) / (spreadModel.getHeight()); // Cast to float!
        // Each empty space is what would be left on one axis if the model were scaled to fit the
        // other axis.
        final float emptySpaceX = (view.getMeasuredWidth()) - (modelWidth * yFactor);
        final float emptySpaceY = (view.getMeasuredHeight()) - (spreadModel.getHeight() * xFactor);
        // Half the empty space on each side centers the content.
        float offsetActualViewLeft = emptySpaceX / 2;
        float offsetActualViewTop = emptySpaceY / 2;

        // A negative value means this axis is the limiting one and the content touches both edges,
        // so the offset is zero. In the 2000x1400 in 1000x1000 example, the left space is -1000
        // and becomes 0, and the top space 300 gives 150.
        if(offsetActualViewLeft < 0) {
            offsetActualViewLeft = 0;
        }
        if(offsetActualViewTop < 0) {
            offsetActualViewTop = 0;
        }
        
        Log.d(TAG, view.getContext().getString(R.string.log_debug_offset, offsetActualViewLeft, offsetActualViewTop));
        return new Pair<Float, Float> (offsetActualViewLeft, offsetActualViewTop);
    }
    
    /**
     * Uses the same one-page or double-width rule as calculateClickPoint.
     */
    public static Pair<Float, Float> calculateOffsets(final AbstractSpreadView view, final SpreadModel spreadModel) {
        float modelWidth = spreadModel.getWidth();
        if (!spreadModel.showingOnePage()) {
            modelWidth *= 2;
        }
        return calculateOffsets(view, spreadModel, modelWidth);
    }
    
    /**
     * MotionEvent.getX() and getY() read the first pointer of the event.
     */
    public static void calculateClickPoint(
            final AbstractSpreadView view, 
            final float[] matrixValues, 
            final SpreadModel spreadModel, 
            final MotionEvent event, 
            final Geometry geometry, 
            final PointF point) {
        calculateClickPoint(view, matrixValues, spreadModel, event.getX(), event.getY(), geometry, point);
    }
    
    /**
     * Returns the current visible number of pages. This depends on which of the pages that are mostly on the center of the view
     */
    public static int calculateShownPages(
            final AbstractSpreadView view, 
            final Matrix matrix, 
            final SpreadModel spreadModel,
            final Geometry geometry) {
        
        // A single page needs no check and its number is returned as is.
        int page = spreadModel.getCurrentPageNumber();
        if ( !spreadModel.showingOnePage() ) {
            final PointF point = new PointF(0.0f, 0.0f);
            // Matrix.getValues needs an array of nine floats.
            final float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            // getWidth() / 2 is integer division on the view size, so the center is rounded down.
            final float x = view.getWidth()/2;
            final float y = view.getHeight()/2;
            // Maps the view center into model coordinates with the same rules as a tap.
            GestureHelper.calculateClickPoint(view, matrixValues, spreadModel, x, y, geometry, point);
            // A center beyond one page width lies on the right-hand page, so the number after the
            // current one is returned.
            if (point.x > spreadModel.getWidth() ) {
                page++;
            }
        }
        return page;
    }
    
    /**
     * LEFT means the finger moved toward the left edge, RIGHT toward the right edge.
     */
    public enum Swipe {LEFT, RIGHT, NO_SWIPE};
}
