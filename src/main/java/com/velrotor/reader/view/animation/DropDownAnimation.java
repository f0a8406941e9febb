package com.velrotor.reader.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a view by animating its height between its closed and its open height.
 */
public class DropDownAnimation extends Animation {

    private final View view;
    private final int openHeight;
    private final int closedHeight;
    private final boolean down;

    /**
     * @param view         the view to open or close.
     * @param openHeight   the height of the open view.
     * @param closedHeight the height of the closed view.
     * @param down         true to open the view, false to close it.
     */
    public DropDownAnimation(View view, int openHeight, int closedHeight, boolean down) {
        this.view = view;
        this.openHeight = openHeight;
        this.closedHeight = closedHeight;
        this.down = down;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float opened = down ? interpolatedTime : 1 - interpolatedTime;
        view.getLayoutParams().height = (int) (closedHeight + (openHeight - closedHeight) * opened);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
