/*
 * A tab bar fragment declared in a layout. onInflate reads its name, icon, item layout and line
 * count from XML attributes, falling back to no icon, tab_bar_item and one line. onCreateView then
 * inflates that layout, fills the optional tab_bar_button text view and makes the whole view
 * clickable.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * One item of the tab bar, declared in a layout with its name, icon, item layout and number of
 * text lines (TabBarFragmentArguments). Its view is a clickable tab; subclasses say where it
 * leads.
 */
public class VelrotorTabBarItem extends Fragment {
    private String name;
    /**
     * 0 means no drawable, so the button is shown without an icon.
     */
    private int icon = 0;
    private int layout = R.layout.tab_bar_item;
    private int maxLines = 1;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.TabBarFragmentArguments);
        name = a.getString(R.styleable.TabBarFragmentArguments_name);
        // The current value is the default, so a missing attribute keeps the field's initial
        // value.
        icon = a.getResourceId(R.styleable.TabBarFragmentArguments_icon, icon);
        layout = a.getResourceId(R.styleable.TabBarFragmentArguments_layout, layout);
        maxLines = a.getInt(R.styleable.TabBarFragmentArguments_max_lines, maxLines);
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(layout, viewGroup, false);
        TextView button = (TextView) view.findViewById(R.id.tab_bar_button);
        // A layout without tab_bar_button still works; it becomes a clickable view with no text.
        if (button != null) {
            button.setText(name);
            button.setMaxLines(maxLines);
            // The only non-zero position is the top, so the icon is drawn above the text.
            button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        }
        view.setClickable(true);
        return view;
    }
}
