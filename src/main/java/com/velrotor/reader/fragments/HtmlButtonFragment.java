/*
 * A fragment declared in a layout that inflates a layout named by its XML attributes and, when a
 * button id is given, makes that button open a URL. The URL opens either in an external viewer
 * through an ACTION_VIEW intent or in WebPageActivity. All settings come from onInflate, which
 * must run before onCreateView because the layout id is read there.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;

import java.lang.ref.SoftReference;

public class HtmlButtonFragment extends DialogFragment {

    /**
     * Clicks do nothing once this reference has been cleared.
     */
    private SoftReference<Activity> activitySoftReference;
    private String url;
    private boolean openExternal;
    private int resourceId;
    private int buttonResourceId;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        activitySoftReference = new SoftReference<>(activity);
        // Attributes are read by index: 0 the URL text, 1 the external flag (default false), 2 the
        // layout id and 3 the button id, with 0 when an id is absent.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.HtmlButtonArguments);
        url = (String) a.getText(0);
        openExternal = a.getBoolean(1, false);
        resourceId = a.getResourceId(2, 0);
        buttonResourceId = a.getResourceId(3, 0);
        a.recycle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared in a layout: shown in place (support r7 gives layout fragments no container, which makes a dialog)
        setShowsDialog(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a non-null container, inflate attaches the layout and returns the container, so the
        // button lookup searches the container.
        View view = inflater.inflate(resourceId, container);
        // A button id of 0 means no button, and no listener is set.
        if (buttonResourceId > 0) {
            View button = view.findViewById(buttonResourceId);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Activity activity = activitySoftReference.get();
                    if (activity != null) {
                        // Without a URL the click is ignored.
                        if (url != null) {
                            if (openExternal) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                            } else {
                                WebPageActivity.startWebPageActivity(activity, url);
                            }
                        }
                    }
                }
            });
        }
        return view;
    }
}
