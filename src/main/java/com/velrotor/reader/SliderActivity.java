/*
 * LinearLayout subclass that, when inflated from XML, reads the first SliderContainer styleable
 * attribute as a boolean flag and lets a caller register an image-change listener.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SliderActivity extends LinearLayout {

  private boolean independent = false;

  public SliderActivity(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SliderContainer, 0, 0);
    // Defaults to false when the attribute is absent; recycle releases the TypedArray after
    // reading.
    independent = ta.getBoolean(0, false);
    ta.recycle();
  }

  private OnImageChangeListener mOnImageChangeListener;

  public interface OnImageChangeListener {
    void onImageChange();
  }

  public void setOnImageChangeListener(OnImageChangeListener imagelistener) {
    mOnImageChangeListener = imagelistener;
  }
}
