/*
 * Shows a list of RSS items and passes clicks to a delegate. onInflate picks the feed URL, and
 * onActivityCreated builds an adapter over the items list. Each onResume turns on the activity
 * spinner and starts a thread that loads full-RSS or plain RSS items, depending on
 * full_rss_enabled. The thread's result is posted to the handler, which replaces items, refreshes
 * the adapter and turns the spinner off. onPause interrupts the running thread.
 */
package no.lanbefen.areader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.lanbefen.areader.fragments.helper.RSSListAdapter;
import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSItem;
import no.lanbefen.areader.model.content.RSSListItem;

public class RSSListFragment extends ListFragment {
    private static final String TAG = RSSListFragment.class.toString();

    /**
     * Created in the constructor, so posted updates run on the looper of the thread that
     * constructed the fragment.
     */
    protected final Handler handler;
    protected final List<RSSListItem> items;
    protected final List<RSSListItem> allItems;
    protected RSSListAdapter adapter;
    protected Context context;
    protected Thread loadRssThread;
    protected String url;
    protected int itemLayout;

	protected int selectedPosition;

	private RSSListFragmentDelegate rssListFragmentDelegate;

    public RSSListFragment() {
    	this.handler = new Handler();
        this.items = new ArrayList<RSSListItem>();
        this.allItems = new ArrayList<RSSListItem>();
        itemLayout = 0;
        selectedPosition = 0;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    	super.onInflate(activity, attrs, savedInstanceState);

    	// The URL comes from the rss_url XML attribute, then the intent's URL extra, then the
    	// url_full_rss string; null or empty values fall through to the next source.
    	TypedArray arguments = activity.obtainStyledAttributes(attrs, R.styleable.RSSListFragmentArguments);
    	String fragmentArgumentURL = (String) arguments.getText(R.styleable.RSSListFragmentArguments_rss_url);

    	if(fragmentArgumentURL != null && !"".equals(fragmentArgumentURL))
    		url = fragmentArgumentURL;

    	arguments.recycle();
    	if(url == null)	{
    		String intentURL = activity.getIntent().getStringExtra("com.velrotor.reader.url");

    		if(intentURL != null && !"".equals(intentURL))
    			url = intentURL;
    	}

    	if(url == null)
    		url = activity.getString(R.string.url_full_rss);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.context = getActivity().getApplicationContext();

    	// The adapter is given the items list itself, so update's clear and addAll change what it
    	// shows once notifyDataSetChanged is called.
    	this.adapter = new RSSListAdapter(getActivity(), 1, items);
    	this.adapter.setItemLayout(itemLayout);

        setListAdapter(adapter);

        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));

    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadRssThread != null) {
            // The field is cleared before the interrupt, so it no longer refers to the stopped
            // thread.
            Thread moribund = loadRssThread;
            loadRssThread = null;

        	moribund.interrupt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    	// The spinner stays on until update runs on the handler.
    	setSpinnerState(true);

        createLoadRssThread();
    	loadRssThread.start();
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // The delegate must have been set through setRSSListFragmentDelegate before the first
        // click.
        rssListFragmentDelegate.showDetails(adapter.getItem(position));
    }

    protected void createLoadRssThread() {
        loadRssThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Starts empty, so an IOException leads to an empty list and still turns the
                // spinner off.
                List<? extends RSSListItem> temp = Collections.emptyList();

				try {

					if(context.getResources().getBoolean(R.bool.full_rss_enabled))
						temp = FullRSS.getFullRSSItems(context, url).getFullRSSItems();
					else
						temp = RSSItem.getRSSItems(context);

				} catch (IOException e1) {
					Log.d(TAG, "error");
				}

				update(temp);
            }
        });
    }

    protected void update(final List<? extends RSSListItem> updatedItems) {
        handler.post(new Runnable() {

            @Override
            public void run() {
            	// Runs on the handler thread, so the adapter's list is changed only there.
            	RSSListFragment.this.items.clear();
            	RSSListFragment.this.items.addAll(updatedItems);
                adapter.notifyDataSetChanged();
                setSpinnerState(false);
            }
        });
    }

    protected void setSpinnerState(boolean enable) {
        if (getActivity() != null && getActivity() instanceof AbstractServerActivity) {
            ((AbstractServerActivity) getActivity()).setSpinnerState(enable);
        }
    }

    /**
     * Before the adapter exists, the id is only stored and later applied in onActivityCreated;
     * afterwards it is also passed to the adapter.
     */
    public void setItemLayout(int id) {
        itemLayout = id;

        if (adapter != null) {
            adapter.setItemLayout(id);
        }
    }

    public void updateList() {

    }

	public void setRSSListFragmentDelegate(RSSListFragmentDelegate rssListFragmentDelegate) {
		this.rssListFragmentDelegate = rssListFragmentDelegate;
	}
}
