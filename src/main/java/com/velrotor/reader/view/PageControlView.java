/*
 * Draws a row of circles centred across the view, one per item, filling the circle at selectedItem
 * and outlining the rest; each setter calls invalidate so the row is redrawn.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.R;

/**
 * A row of dots, one per item, with the selected item's dot filled.
 */
public class PageControlView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numberOfItems = 0;
    private int selectedItem = 0;

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
        invalidate();
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Circles are half the view's height and their centres sit two diameters apart. For
        // example, with height 20, width 200 and 3 items: radius 5, step 20, and the first centre
        // at (200 - 40) / 2 = 80, then 100 and 120.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (numberOfItems - 1)) / 2f;
        paint.setColor(getResources().getColor(R.color.page_control_circle_color));
        // With zero items nothing is drawn, and a selectedItem outside 0 to numberOfItems - 1
        // leaves every circle outlined.
        for (int i = 0; i < numberOfItems; i++) {
            paint.setStyle(i == selectedItem ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
