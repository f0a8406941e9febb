/*
 * Turns RSSListItem entries into list rows. Items whose category is exactly "CATEGORY" or
 * "CATEGORY-NAV" become heading rows that show only the title. All other items become item rows
 * with a time label, headline and subheadline. getView inflates a fresh row from one of three
 * layouts on every call. An item row's time label depends on whether the published date prefix
 * matches the current date.
 */
package no.lanbefen.areader.fragments.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import no.lanbefen.areader.R;
import no.lanbefen.areader.model.content.RSSListItem;

public class RSSListAdapter extends ArrayAdapter<RSSListItem> {

	/** Used for logging. */
	@SuppressWarnings("unused")
	private static final String TAG = RSSListAdapter.class.toString();
	/**
	 * Fetched once from the context's system service and used for every row.
	 */
	private final LayoutInflater inflater;
	private int catLayout = R.layout.full_rss_list_category;
	private int catNavLayout = R.layout.full_rss_list_category_nav;
	/**
	 * Default item-row layout. setItemLayout can replace it, and only rows built after that use
	 * the new one.
	 */
	private int itemLayout = com.velrotor.reader.R.layout.full_rss_list_item;
	
	public RSSListAdapter(Context context, int textViewResourceId, List<RSSListItem> objects) {
		super(context, textViewResourceId, objects);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		RSSListItem item = getItem(position);
		
		// The category must be non-null, and the match is exact and case-sensitive. Any other
		// value, including lowercase "category", yields an item row.
		if(item.getCategory().equals("CATEGORY") || item.getCategory().equals("CATEGORY-NAV")) {
			RSSListItemHolder holder = new RSSListItemHolder();
			if(item.getCategory().equals("CATEGORY-NAV")) {
				v = inflater.inflate(catNavLayout, parent, false);
				holder.headline = (TextView) v.findViewById(R.id.rss_category_title_nav);
			}
			else {
				v = inflater.inflate(catLayout, parent, false);
				holder.headline = (TextView) v.findViewById(R.id.rss_category_title);
			}		
			v.setTag(holder);
			
			holder.headline.setText(item.getTitle());
		}
		else {
			v = inflater.inflate(itemLayout, parent, false);
			RSSListItemHolder holder = new RSSListItemHolder();
			holder.time = (TextView) v.findViewById(com.velrotor.reader.R.id.time);
			holder.headline = (TextView) v.findViewById(com.velrotor.reader.R.id.headline);
			holder.subheadline = (TextView) v.findViewById(R.id.sub_headline);
			v.setTag(holder);
			
			// Today's date as yyyy-MM-dd; items from today show the time, others month and day
			Calendar cal = new GregorianCalendar(new Locale("no", "NO"));
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, matching how the month is
			// written in the published text.
			month += 1;
			int year = cal.get(Calendar.YEAR);
			String today = "";
			
			// Zero-padding keeps the yyyy-MM-dd shape of the published prefix: month 3 gives "-03"
			// and month 11 gives "-11". The day is padded the same way.
			if(month < 10) {
				today = year + "-0" + month;
			}
			else {
				today = year + "-" + month;
			}
			
			if(day < 10) {
				today += "-0" + day;
			}
			else {
				today += "-" + day;
			}
			
			// The published text must start with a 10-character date. A shorter string makes
			// substring throw StringIndexOutOfBoundsException.
			String itemDate = item.getPublished().substring(0, 10);
			String showTime = null;

			if (itemDate.equals(today)) {
				showTime = item.getPublishedTime();
			}
			else {
				// Characters 5 to 7 hold the month and 8 to 10 the day, so a prefix with month
				// "03" and day "14" shows "Mar 14".
				if(itemDate.substring(5, 7).equals("01")) {
					showTime = "Jan ";
				}
				else if(itemDate.substring(5, 7).equals("02")) {
					showTime = "Feb ";
				}
				else if(itemDate.substring(5, 7).equals("03")) {
					showTime = "Mar ";
				}
				else if(itemDate.substring(5, 7).equals("04")) {
					showTime = "Apr ";
				}
				else if(itemDate.substring(5, 7).equals("05")) {
					showTime = "May ";
				}
				else if(itemDate.substring(5, 7).equals("06")) {
					showTime = "Jun ";
				}
				else if(itemDate.substring(5, 7).equals("07")) {
					showTime = "Jul ";
				}
				else if(itemDate.substring(5, 7).equals("08")) {
					showTime = "Aug ";
				}
				else if(itemDate.substring(5, 7).equals("09")) {
					showTime = "Sep ";
				}
				else if(itemDate.substring(5, 7).equals("10")) {
					showTime = "Okt ";
				}
				else if(itemDate.substring(5, 7).equals("11")) {
					showTime = "Nov ";
				}
				else if(itemDate.substring(5, 7).equals("12")) {
					showTime = "Dec ";
				}
				
				showTime += itemDate.substring(8, 10);
			}			

			holder.time.setText(showTime);
			holder.headline.setText(item.getTitle());
			holder.subheadline.setText(item.getSubTitle());
		}
		
		return v;
	}
	
	/**
	 * Heading rows fill only headline, so time and subheadline stay null for them.
	 */
	private class RSSListItemHolder {
		TextView time;
		TextView headline;
		TextView subheadline;
	}

	/**
	 * Zero is ignored, so the current layout stays in place.
	 */
	public void setItemLayout(int itemLayout) {
		if(!(itemLayout == 0))
			this.itemLayout = itemLayout;
	}
}
