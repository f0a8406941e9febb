/*
 * Provides static geometry for pinch zoom and panning: the distance and midpoint of the first two
 * pointers, the rectangle an image covers after translation and scale, the margins that center an
 * image smaller than the view, and the correction that keeps the drawn rectangle inside the view
 * with those margins.
 */
package com.velrotor.reader.listener.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

public final class GeometryHelper {

    private GeometryHelper() {}
    
    /**
     * Determine the distance between the first and the second pair of coordinates on the screen
     */
    public static float spacing(final MotionEvent event) {
        // The event needs at least two pointers, since indices 0 and 1 are read.
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Determine the mid point of the first and the second coordinates represented by the event and sets the given point
     */
    public static void midPoint(final PointF point, final MotionEvent event) {
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        // The result is written into the caller's point rather than returned.
        point.set(x / 2, y / 2);
    }
    
    
    public static RectF calculateDrawingRect(
            final float transX, 
            final float transY, 
            final float scale, 
            final float width, 
            final float height, 
            final float dx, 
            final float dy) {

        // The rectangle starts at the translation plus the pending move and spans the scaled size;
        // for example trans 10, dx 5, width 100 and scale 2 give left 15 and right 215.
        final float currentWidth = width * scale;
        final float currentHeight = height * scale;
        
        final float newX = transX + dx;
        final float newY = transY + dy;
        
        RectF drawingRect = new RectF();
        
        drawingRect.left = newX; 
        drawingRect.top = newY; 
        drawingRect.right = newX + currentWidth; 
        drawingRect.bottom = newY + currentHeight;
        
        return drawingRect;
    }
    
    public static PointF calculateMovement(
            final float width, 
            final float height,
            final RectF viewRect,
            final PointF translation,
            final RectF drawnRect,
            final float marginLeftRight,
            final float marginTopBottom) {
        
        // Are there moving in the vertical axis?
        final float diffUp = Math.min(viewRect.bottom - marginTopBottom - drawnRect.bottom, viewRect.top + marginTopBottom - drawnRect.top);
        // Each gap is how far an edge must move to meet its allowed position. With the view
        // 0..1000, no margin and a drawn rect 50..1550, the gaps are -550 and -50, so diffUp is
        // -550, diffDown is -50, and the correction below is -50, which puts the top back at 0.
        final float diffDown = Math.max(viewRect.bottom - marginTopBottom - drawnRect.bottom, viewRect.top + marginTopBottom - drawnRect.top);
            
        // Are there moving in the horizontal axis?
        final float diffLeft = Math.min(viewRect.left + marginLeftRight - drawnRect.left, viewRect.right - marginLeftRight - drawnRect.right);
        // Same rule across the width: a positive smaller gap pushes right, a negative larger gap
        // pushes left.
        final float diffRight = Math.max(viewRect.left + marginLeftRight - drawnRect.left, viewRect.right - marginLeftRight - drawnRect.right);

        // Both components start at zero, so a rectangle already within bounds gets no correction.
        PointF delta = new PointF();
        if (diffUp > 0) {
            // Prevent view moving down
            delta.y += diffUp;
        }
        if (diffDown < 0) {
            // Prevent view moving up
            delta.y += diffDown;
        }
        if (diffLeft > 0) {
            // Prevent view moving right
            delta.x += diffLeft;
        }
        if (diffRight < 0) {
            // Prevent view moving left
            delta.x += diffRight;
        }
        return delta;
    }
    
    /**
     * Half the spare width when the view is wider than the drawing, otherwise zero; for example
     * view 1000 and drawn 600 give 200.
     */
    public static float calculateMarginLeftRight(final RectF drawingRect, final RectF viewRect) {
        
        float marginLeftRight = 0; 
        final float drawnWidth = drawingRect.right - drawingRect.left; 
        final float viewWidth = viewRect.right - viewRect.left;
        if(viewWidth > drawnWidth){
            marginLeftRight = (viewWidth - drawnWidth)/2;
        } 
        return marginLeftRight;
    }
    
    public static float calculateMarginTopBottom(final RectF drawingRect, final RectF viewRect) {
        
        float marginTopBottom = 0; 

        final float drawnHeight = drawingRect.bottom - drawingRect.top; 
        final float viewHeight = viewRect.bottom - viewRect.top;
        // Same rule for height; an equal height yields zero either way.
        if(viewHeight >= drawnHeight){
            marginTopBottom = (viewHeight - drawnHeight) / 2;
        }
        return marginTopBottom;
    }
}
