/*
 * Shows a dialog with one button per region or edition, loading the choices on a background thread
 * while the dialog is created. onCreate starts the parse and a main-thread Handler; when parsing
 * ends, regionsReady marks the list ready and builds the buttons if a view already exists,
 * otherwise onCreateView builds them when it inflates the layout. The shared list and the
 * regionsLoaded flag link these two paths. A click saves the item's prefix, may set a folder id on
 * the host activity, starts a download there and removes this fragment.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import no.lanbefen.areader.KioskActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.RegionItem;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.utilities.Compatibility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegionSelectorFragment extends DialogFragment {
    private static final String TAG = RegionSelectorFragment.class.toString();

    protected int mLayoutID;

    private Context context;
    /**
     * Written only by the parser thread and read by loadImages only after regionsReady has run on
     * the main thread.
     */
    private List<KioskSelectable> list = new ArrayList<KioskSelectable>();
    private transient volatile boolean regionsLoaded = false;

    /**
     * Items are sorted through the raw Comparable, so every item in the list must accept each of
     * the others in compareTo, or Collections.sort fails.
     */
    public interface KioskSelectable extends Comparable{
        public int getFolderId();
        public String getName();
        public String getPrefix();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Dialog;
        } else {
            // Zero lets setStyle pick the default theme for the no-title style on older platforms.
            theme = 0;
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, theme);

        final Activity activity = getActivity();
        context = activity.getApplicationContext();

        // Parsing runs off the main thread. regionsLoaded is set on the main thread once parsing
        // has ended; the buttons are then added here, or by onCreateView if the view comes later.
        final Handler handler = new Handler();
        final Runnable regionsReady = new Runnable() {
            @Override
            public void run() {
                regionsLoaded = true;
                if (getView() != null) {
                    // Passes null as the parent, which loadImages does not use.
                    loadImages(getView(), null);
                }
            }
        };
        Thread regionParserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    list.clear();

                    // A boolean resource picks the source: editions from the structure parser or
                    // region items.
                    if (context.getResources().getBoolean(R.bool.use_structure_slider)) {
                        Edition edition = StructureParser.getStructure(activity);
                        list.addAll(edition.getEditions());
                    } else {
                        list.addAll(RegionItem.getRegionItems(activity));
                    }

                    Collections.sort(list);
                    handler.post(regionsReady);

                } catch (IOException e) {
                    // On IOException the list stays empty, since addAll runs only after the parser
                    // returns, so posting regionsReady still leads to no buttons; other exceptions
                    // are not caught, and then nothing is posted.
                    Log.d(TAG, "FAIL: " + e.getMessage());
                    handler.post(regionsReady);
                }
            }
        });
        regionParserThread.start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view;
        view = inflater.inflate(R.layout.vertical_region_slider, container, false);
        // Until the background parser has filled the list, it adds the buttons itself
        if (regionsLoaded) {
            loadImages(view, container);
        }
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.velrotor.reader.layout_value", mLayoutID);
    }

    private void loadImages(View view, final ViewGroup parent) {
        // getDimension returns pixels already scaled for the screen, which is why setTextSize
        // below uses COMPLEX_UNIT_PX instead of scaling again.
        float buttonSize = context.getResources().getDimension(R.dimen.text_size_medium);
        ViewGroup regionsGroup = (ViewGroup) view.findViewById(R.id.region_group);
        Button button;

        final RegionSelectorFragment fragment= this;

        for(KioskSelectable item : list){
            final int folderId = item.getFolderId();
            button = new Button(context);
            Compatibility.get().setViewBackgroundDrawable(button, getResources().getDrawable(R.drawable.white_border_button));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
            button.setTextColor(context.getResources().getColor(R.color.white));
            button.setText(item.getName());
            regionsGroup.addView(button);
            final String prefix = item.getPrefix();

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The prefix is saved before the activity check, so it is stored even when the
                    // fragment is no longer attached.
                    Provisional.saveCustomerPrefix(context, prefix);
                    // The cast requires the host to be a KioskActivity.
                    KioskActivity activity = (KioskActivity)RegionSelectorFragment.this.getActivity();

                    // Only items with a positive folder id set one
                    if (folderId > 0 && activity != null) {
                        activity.setFolderID("" + folderId);
                    }

                    if (activity != null) {
                        activity.triggerProvisionalDownload();
                        // Removing the fragment closes the dialog once the download is triggered.
                        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();

                    }
                }
            });

        }

        regionsGroup.setVisibility(1);
    }
}
