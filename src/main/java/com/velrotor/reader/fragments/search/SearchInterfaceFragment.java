/*
 * Drives an archive search screen: the user types a query, may pick a date range in an advanced
 * panel, and then either the hosting SearchActivity filters locally or a background thread fetches
 * and parses a remote result page. Lifecycle callbacks build the views, restore the query, dates
 * and simple/advanced choice from preferences, and re-run a pending search. onActivityCreated must
 * run before any search, because it assigns the activity field that searching, the spinner and
 * result delivery all use. Remote results come back on the activity's handler, which updates the
 * activity, the row counter text and the spinner. onPause interrupts a running search and onResume
 * restarts it at the same offset.
 */
package com.velrotor.reader.fragments.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SearchActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.RequestArchiveSearchResults;
import com.velrotor.reader.listener.OnDateChosenListener;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateChooserFactory;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.List;

/**
 * Also acts as the RequestArchiveSearchResults callback, through which later result pages are
 * requested by offset.
 */
public class SearchInterfaceFragment extends Fragment implements RequestArchiveSearchResults {

    private static final String TAG = SearchInterfaceFragment.class.toString();

    /**
     * A query must be longer than this, so it needs at least four characters: "cats" enables the
     * search button, "cat" does not. The same test gates local searches in notifyObservers.
     */
    private static final int MIN_QUERY_LENGTH_SEARCH = 3;

    /**
     * Lower bound for the date pickers. It is today until setEarliestSearchDate replaces it with
     * the first archive date or the background lookup overwrites it.
     */
    private Calendar searchEarliest;
    /**
     * Assigned only in onActivityCreated; every method that calls into the activity assumes it is
     * already set.
     */
    private SearchActivity activity;
    /**
     * Query taken from the field by the button or the keyboard action. It is written back to the
     * activity on save only in local mode.
     */
    private String queryText;

    /**
     * Mirrors whether the row/result text is visible, so it can be restored after recreation.
     */
    boolean showSearchResult = false;
    boolean showAdvancedOptions = false;
    /**
     * True after recreation when the saved search button was disabled; onStart then re-runs the
     * search from offset 0.
     */
    boolean showSpinner = false;

    private CatalogID catalogID;
    private SearchResultSet resultSet;
    private EditText query;
    private Button search;
	private TextView rowResults;
	private Button simpleSearch;
	private Button advancedSearch;
	private TextView dateTo;
	private TextView dateFrom;
	private View advancedOptions;

	/**
	 * Number of result pages received since the last new search; updateResultText multiplies it by
	 * 40 to place the current page.
	 */
	private int counter;
    /**
     * Thread of the latest remote search, kept so onPause can interrupt it.
     */
    private Thread searchThread;
    /**
     * Offset of the latest remote search, which onResume reuses when that search was interrupted.
     */
    private int searchOffset;
    /**
     * Set by onPause when it interrupts a live search; cleared when a search starts or posts its
     * result.
     */
    private boolean searchInterrupted;
    /**
     * Last displayed row count and total result count, saved and restored with the instance state.
     */
    private int row;
    private int result;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_interface, container, false);

        query = (EditText) view.findViewById(R.id.search_query);
        query.setOnEditorActionListener(new SendEditorListener(this));
        query.addTextChangedListener(new QueryTextWatcher(this));
        search = (Button) view.findViewById(R.id.search);
		rowResults = (TextView) view.findViewById(R.id.rows_and_results);
		simpleSearch = (Button) view.findViewById(R.id.simple_search_button);
		advancedSearch = (Button) view.findViewById(R.id.advanced_search_button);
		dateTo = (TextView) view.findViewById(R.id.date_to);
		dateFrom = (TextView) view.findViewById(R.id.date_from);
		advancedOptions = view.findViewById(R.id.advanced_options);

		// Simple mode is the default look: the panel is hidden, the simple button is white and the
		// advanced button is grey.
		advancedOptions.setVisibility(View.GONE);
		simpleSearch.setTextColor(getResources().getColor(R.color.white));
		advancedSearch.setTextColor(getResources().getColor(R.color.grey));

		// Only the stored preference is read here; the panel is shown from it below just when
		// restoring from saved state.
		boolean showAdvancedSettings = ReaderPreferenceUtilities.getPreferenceBoolean(getActivity(), "com.velrotor.reader.archive_search_advanced");

		if (!showAdvancedSettings) {
			showAdvancedOptions = false;
		} else {
			showAdvancedOptions = true;
		}

		// Restores the counters and the result text written in onSaveInstanceState.
		if(savedInstanceState != null) {
			showSearchResult = savedInstanceState.getBoolean("show_search_result");
			row = savedInstanceState.getInt("row_found");
			result = savedInstanceState.getInt("result_found");
			counter = savedInstanceState.getInt("result_count");

			if (showSearchResult) {
				rowResults.setVisibility(View.VISIBLE);
				String resultString = getString(R.string.rows_of_results, row, result);
				rowResults.setText(resultString);
			}
			if (showAdvancedOptions) {
				advancedOptions.setVisibility(View.VISIBLE);
				simpleSearch.setTextColor(getResources().getColor(R.color.grey));
				advancedSearch.setTextColor(getResources().getColor(R.color.white));
			}
		}
        return view;
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// Restores the query saved in onPause before the button state is evaluated.
		String searchQuery = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_search_query");
		query.setText(searchQuery);
		queryText = searchQuery;
		// Makes sure that Search button status is OK at start
		enableDisableQuery();

		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Makes sure that the keyboard is not automatically shown
		if (savedInstanceState != null) {
			mgr.hideSoftInputFromWindow(query.getWindowToken(), 0);
		}

        // Catalog and result set must be loaded before setupAdvancedOptionsLayout, which hides the
        // advanced panel when a catalog is set.
        handleArguments(savedInstanceState);
        setupSearchButton();
        setupSimpleAndAdvancedButtons();
        setupAdvancedOptionsLayout();
        setupClearDateButtons(view);
        setupDatePickerFields();
        setupHintToTextViews();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (SearchActivity) getActivity();
		if (resultSet != null) {
		    activity.update(resultSet);
        }
        setEarliestSearchDate();

        // The saved flag is the inverse of the search button's enabled state, which is false both
        // while a search runs and while the query is too short. No intent is passed here, only the
        // saved bundle.
        showSpinner = ActivityUtility.get(null, savedInstanceState,"com.velrotor.reader.showing_spinner", false);
	}

	@Override
	public void onStart() {
		super.onStart();

        // A query held by the activity, or a search that was running when state was saved, starts
        // a fresh search from the first page.
        String searchQuery = activity.getQuery();
        if (showSpinner) {
            counter = 0;
            search(0);
        } else if (searchQuery != null) {
		    query.setText(searchQuery);
		    queryText = searchQuery;
            counter = 0;
            search(0);
		}
        // When no remote search was started here (local mode, or nothing to run), the spinner is
        // turned off and the button is re-evaluated from the query length.
        if (activity.searchLocal() || (!showSpinner && searchQuery == null)) {
            setSpinnerState(false);
            enableDisableQuery();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// A search interrupted by onPause never posts its result, so it is started again here.
		if (searchInterrupted) {
			search(searchOffset);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save data for next start of the search
		String queryString = query.getText().toString();
		// The query and both date texts stored here are read back in onViewCreated and
		// setupDatePickerFields.
		ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_search_query", queryString);
		String dateToText = (String) dateTo.getText();
		ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_date_to", dateToText);
		String dateFromText = (String) dateFrom.getText();
		ReaderPreferenceUtilities.setPreferenceValue(activity, "com.velrotor.reader.archive_date_from", dateFromText);

        // Interrupting makes the Search runnable drop its result, and the flag lets onResume
        // re-run the search at searchOffset.
        if (searchThread != null && searchThread.isAlive()) {
            searchThread.interrupt();
            searchInterrupted = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // resultSet and catalogID are read back through handleBundle on recreation.
        outState.putSerializable("com.velrotor.reader.search_result_set", resultSet);
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);
        outState.putSerializable("com.velrotor.reader.showing_spinner", !search.isEnabled());
        outState.putBoolean("show_search_result", showSearchResult);
        outState.putInt("row_found", row);
        outState.putInt("result_found", result);
        outState.putInt("result_count", counter);
		// Only a local search keeps its query in the activity; there a query means searching locally.
		if (activity.searchLocal()) {
			activity.setQuery(queryText);
		}
    }

	@Override
	public void requestArchiveSearchResults(int offset) {
		search(offset);
	}
	
	private void handleArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the fragment arguments.
        if (savedInstanceState != null) {
            handleBundle(savedInstanceState);
        } else {
            handleBundle(getArguments());
        }
    }
	
	private void handleBundle(Bundle bundle) {
        // Both values go through ActivityUtility.get with the activity's intent and the chosen
        // bundle.
        Intent intent = getActivity().getIntent();
        catalogID = ActivityUtility.get(intent, bundle, "com.velrotor.reader.catalog");
        resultSet = ActivityUtility.get(intent, bundle, "com.velrotor.reader.search_result_set");
    }

    /**
     * Shows or hides the activity's progress spinner and disables the search button while it
     * spins, so the button cannot start a second search.
     */
    private void setSpinnerState(boolean status) {
        activity.setSpinnerState(status);
        search.setEnabled(!status);
    }

	private void setupHintToTextViews() {
		// The dateTo hint shows today's date, adding one to the zero-based Calendar month; the
		// dateFrom hint shows the configured date picker start.
		Calendar today = Calendar.getInstance();
		String dateToHint = getString(R.string.date_hint_from, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		dateTo.setHint(dateToHint);

		int startYear = getResources().getInteger(R.integer.date_picker_start_year);
		int startMonth = getResources().getInteger(R.integer.date_picker_start_month);
		int startDate = getResources().getInteger(R.integer.date_picker_start_date);
		String dateFromHint = getString(R.string.date_hint_to, startYear, startMonth, startDate);
		dateFrom.setHint(dateFromHint);

	}

	private void setupDatePickerFields() {

		// Both texts come from the preferences written in onPause. dateTo opens the picker on
		// focus and on click, dateFrom only on click.
		String dateToText = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_date_to");
		dateTo.setText(dateToText);
		dateTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openDatePicker(dateTo);
				}
			}
		});
		dateTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePicker(dateTo);
			}
		});

		String dateFromText = ReaderPreferenceUtilities.getPreferencesString(getActivity(), "com.velrotor.reader.archive_date_from");
		dateFrom.setText(dateFromText);
		dateFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDatePicker(dateFrom);
			}
		});
	}

	private void setupSimpleAndAdvancedButtons() {
		// Each button switches the panel, highlights itself in white and stores the choice, which
		// onCreateView and setupAdvancedOptionsLayout read back.
		simpleSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				advancedOptions.setVisibility(View.GONE);
				simpleSearch.setTextColor(getResources().getColor(R.color.white));
				advancedSearch.setTextColor(getResources().getColor(R.color.grey));
				ReaderPreferenceUtilities.setPreferenceValue(getActivity(), "com.velrotor.reader.archive_search_advanced", false);
			}
		});

		advancedSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				advancedOptions.setVisibility(View.VISIBLE);
				simpleSearch.setTextColor(getResources().getColor(R.color.grey));
				advancedSearch.setTextColor(getResources().getColor(R.color.white));
				ReaderPreferenceUtilities.setPreferenceValue(getActivity(), "com.velrotor.reader.archive_search_advanced", true);
			}
		});
	}

	private void openDatePicker(final TextView textView) {
		Resources resources = getResources();
		// Get the date from the field
		Calendar chosen = createChosenCalendar(textView);
		// The picker opens on the field's current date, or on today when the field is empty, and
		// is bounded from searchEarliest to today.
		Calendar toDayCalendar = Calendar.getInstance();

		boolean useDateSlider = resources.getBoolean(R.bool.use_date_slider);
		DialogFragment datePicker = DateChooserFactory.getDateChooser(useDateSlider, searchEarliest, toDayCalendar, chosen, new OnDateChosenListener() {

			@Override
			public void onDateChosen(final int year, final int month,final int dayOfMonth) {
				// Month and day are zero-padded before being formatted into the field with the
				// mysql_date pattern, so month 3 becomes "03".
				String monthString = StringHelper.addLeadingZero(month);
				String dayString = StringHelper.addLeadingZero(dayOfMonth);
				textView.setText(getString(R.string.mysql_date, year, monthString, dayString));
			}
		});
		
		FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
		datePicker.show(supportFragmentManager,"ARCHIVE_DATE_CHOOSER");
	}

	private Calendar createChosenCalendar(final TextView textView) {
		Calendar chosen;
		// Non-empty text is parsed by DateHelper.convertMySQLDate2Date, so the field must hold
		// text in the picker's mysql_date form.
		String previousDateString = textView.getText().toString();
		// Get the date from the field or todays date
		if (previousDateString == null || previousDateString.length() == 0) {
			chosen = Calendar.getInstance();
		} else {
			chosen = DateHelper.convertMySQLDate2Date(previousDateString);
		}
		return chosen;
	}

	private void setEarliestSearchDate() {
		// Today serves as the lower bound until the extended lookup thread finishes. Without
		// extended search, the first archive date is used at once.
		searchEarliest = Calendar.getInstance();
		if (getResources().getBoolean(R.bool.extended_search_enabled)) {
			new Thread(new GetExtendedSearchEarliestDate(this)).start();
		} else {
			searchEarliest = DateHelper.createFirstArchiveCalendar(getResources());
		}
	}

	private void setupSearchButton() {
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryText = query.getText().toString();
				// A new search from the button or the keyboard starts row counting again. Paging
				// through requestArchiveSearchResults does not reset it.
				counter = 0;
				search(0);
			}
		});
	}
	private void search(int offset) {
		// Hides the keyboard and lowercases the query before either branch runs.
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(query.getWindowToken(), 0);

		String queryString = query.getText().toString().toLowerCase();
		if (this.activity.searchLocal()) {
			// Local mode hands the query to the activity directly: no spinner, no thread, no
			// offset.
			notifyObservers(queryString);
		} else {
			// The spinner keeps the button disabled until the posted result turns it off.
			setSpinnerState(true);
			searchOffset = offset;
			searchInterrupted = false;
			// Encoded so spaces and reserved characters survive inside the URL.
			queryString = Uri.encode(queryString);
			String dateToText = dateTo.getText().toString();
			// An empty from-date is filled in whenever a to-date is given.
			String dateFromText = createDateFromString(dateToText);
			String catalogId = "";
			// A search within a catalog sends its id and drops both dates.
			if (this.catalogID != null) {
				catalogId = String.valueOf(this.catalogID.getCatalog());
				dateToText = "";
				dateFromText = "";
			}
			String sortAttribute = "";
			// Arguments go to the url_search format in the order query, dateTo, dateFrom, catalog
			// id, sort attribute (always empty here), offset.
			String url = getString(R.string.url_search, queryString, dateToText, dateFromText, catalogId, sortAttribute, offset);
			if (getResources().getBoolean(R.bool.debug)) {
				Log.d(TAG, getString(R.string.log_debug_url, url));
			}
			// Network access and parsing run off the main thread; the result is posted back
			// through the activity's handler.
			searchThread = new Thread(new Search(this, url));
            searchThread.start();
		}
	}

	/**
	 * Returns the dateFrom text unchanged unless dateTo is set and dateFrom is empty. In that case
	 * it formats the first archive day with mysql_date, zero-padding day and month. Empty dateTo
	 * with empty dateFrom yields an empty string.
	 */
	private String createDateFromString(final String dateToText) {
		String dateFromText = dateFrom.getText().toString();
		if (dateToText != null && dateToText.length() != 0) {
			if (dateFromText == null || dateFromText.length() == 0) {
				Calendar firstArchiveDate = DateHelper.createFirstArchiveCalendar(getResources());
				int firstYear = firstArchiveDate.get(Calendar.YEAR);
				String firstDay = StringHelper.addLeadingZero(firstArchiveDate.get(Calendar.DATE));
				// Calendar months are zero-based
				String firstMonth = StringHelper.addLeadingZero(firstArchiveDate.get(Calendar.MONTH) + 1);
				dateFromText = getString(R.string.mysql_date, firstYear, firstMonth, firstDay);
			}
		}
		return dateFromText;
	}

	private void setupAdvancedOptionsLayout() {
		// Within a catalog the advanced panel is hidden, matching search(), which drops dates for
		// catalog searches. Otherwise only the flag is refreshed from preferences, defaulting to
		// false, and visibility is left unchanged.
		if (catalogID != null) {
			advancedOptions.setVisibility(View.GONE);
		} else {
			showAdvancedOptions = ReaderPreferenceUtilities.getPreferenceBoolean(getActivity(), "com.velrotor.reader.archive_search_advanced", false);
		}
	}

	public void updateResultText(ArchiveSearchParser finalParser) {

		// Rows shown so far are this page's rows plus 40 for each earlier page. For example, on
		// the third page (counter 2) with 15 rows and 95 results, row is 15 + 80 = 95. With fewer
		// than 40 results there is a single page, and row is just the total.
		row = finalParser.getResultSet().getRows() + counter * 40;
		result = finalParser.getResultSet().getResults();

		if (result < 40) {
			row = result;
		}

		String resultRowString = getString(R.string.rows_of_results, row, result);
		rowResults.setText(resultRowString);

		if (finalParser.getResultSet().getResults() > 0) {
			rowResults.setVisibility(View.VISIBLE);
			showSearchResult = true;
		} else {
			rowResults.setVisibility(View.GONE);
			showSearchResult = false;
		}

		// Incremented after every received page and reset to 0 by a new search from the button or
		// the keyboard, so paged requests keep adding to the row count.
		counter++;
	}

	private void setupClearDateButtons(View view) {
		// Clearing dateFrom while dateTo is set makes createDateFromString use the first archive
		// date on the next search.
		View clearDateTo = view.findViewById(R.id.clear_date_to);
		clearDateTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateTo.setText(null);
			}
		});
		View clearDateFrom = view.findViewById(R.id.clear_date_from);
		clearDateFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateFrom.setText(null);
			}
		});
	}

    /**
     * Runs on the handler's thread with the Search result. A null parser means fetching or parsing
     * failed, and only a toast is shown.
     */
    private void notifyObservers(ArchiveSearchParser finalParser) {
		// Notify all observers
		if (finalParser != null) {
			ArchiveSearchResultSet resultSet = finalParser.getResultSet();
			// Tags the result set with the field's current text, neither lowercased nor encoded.
			resultSet.setQuery(query.getText().toString());
            activity.update(resultSet);
		} else {
			Toast.makeText(activity.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Local search path: queries of three characters or fewer are ignored without any message.
     */
    private void notifyObservers(String query) {
        if (query != null && query.length() > MIN_QUERY_LENGTH_SEARCH) {
            activity.update(query);
        }
    }

	/**
	 * Runs on the search thread. An IOException from fetching or parsing is logged and becomes a
	 * null return, which notifyObservers reports as a network error.
	 */
	private ArchiveSearchParser parseSearchResult(String urlString) {
		ArchiveSearchParser parser = null;
		try {
			InputStream input = URLHelper.getInputStream(urlString);
			parser = new ArchiveSearchParser(input, activity.getApplicationContext());
		} catch (IOException e) {
			Log.w(TAG, "Error getting search data and parsing this", e);
		}
		return parser;
	}

	/**
	 * Called at start and by QueryTextWatcher after every edit, so the button follows the query
	 * length.
	 */
	private void enableDisableQuery() {
		if (query.getText().length() > MIN_QUERY_LENGTH_SEARCH) {
			search.setEnabled(true);
		} else {
			search.setEnabled(false);
		}
	}
	
	/**
	 * Holds the fragment through a SoftReference; if the fragment has been reclaimed, the search
	 * ends without touching the UI.
	 */
	private static class Search implements Runnable {

		private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;
        private final String url;

		public Search(final SearchInterfaceFragment fragment, final String url) {
			fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
            this.url = url;
		}

		@Override
		public void run() {
			final SearchInterfaceFragment fragment = fragmentSoftReference.get();
			if (fragment != null) {
                final AbstractServerActivity activity = fragment.activity;
				final ArchiveSearchParser finalParser = fragment.parseSearchResult(url);
				// Thread.interrupted() is true when onPause interrupted this search, and it also
				// clears the interrupt flag. The result is then dropped, and searchInterrupted
				// stays set so onResume can retry.
				if (!Thread.interrupted()) {
	                activity.getHandler().post(new Runnable() {

	                	@Override
	                	public void run() {
	                		// Clears the retry flag, delivers the result, updates the row text on
	                		// success and always stops the spinner.
	                		fragment.searchInterrupted = false;
	                		fragment.notifyObservers(finalParser);
	                		if (finalParser != null) {
	                			fragment.updateResultText(finalParser);
	                		}
	            			fragment.setSpinnerState(false);
	            		}
	                });
				}
			}
		}
	}
	
    /**
     * Re-evaluates the search button after each change; the other two callbacks are left empty.
     */
    private static class QueryTextWatcher implements TextWatcher {
		
		private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;		
		
		public QueryTextWatcher(final SearchInterfaceFragment fragment) {
			fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);			
		}
		
		@Override
		public void afterTextChanged(final Editable s) {
			final SearchInterfaceFragment fragment = fragmentSoftReference.get();
			if (fragment != null) {				
				fragment.enableDisableQuery();
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {			
		}

		@Override
		public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
		}
	}
	
    /**
     * Runs on the thread started by setEarliestSearchDate and writes fragment.searchEarliest from
     * there.
     */
    private static class GetExtendedSearchEarliestDate implements Runnable {
		
		private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;	
			
		
	    public GetExtendedSearchEarliestDate(final SearchInterfaceFragment fragment) {
            fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);
        }
		
		@Override
		public void run() {
			final SearchInterfaceFragment fragment = fragmentSoftReference.get();
			if (fragment != null) {
			
				try {
					List<Provisional> provisionals = Provisional.getProvisionals(fragment.activity);
					String provisionalDate = null;

					// Find the earliest published date
					for (Provisional provisional : provisionals) {
						// The first entry seeds the minimum, and later entries replace it when
						// their string compares lexicographically smaller.
						if (provisionalDate == null) {
							provisionalDate = provisional.getPublished();
						} else if (provisionalDate.compareTo(provisional.getPublished()) > 0) {
							provisionalDate = provisional.getPublished();
						}
					}
					fragment.searchEarliest = DateHelper.convertMySQLDate2Date(provisionalDate);
				} catch (IOException e) {
					Log.w(TAG, fragment.getString(R.string.log_io_exception_caught_while_loading_data));
				}
			}
		}
	}
	
    /**
     * Handles the keyboard action key of the query field.
     */
    private static class SendEditorListener implements TextView.OnEditorActionListener {
		
		private final SoftReference<SearchInterfaceFragment> fragmentSoftReference;		
		
		public SendEditorListener(final SearchInterfaceFragment fragment) {
			fragmentSoftReference = new SoftReference<SearchInterfaceFragment>(fragment);			
		}
		
		@Override
		public boolean onEditorAction(final TextView textView, final int actionID, final KeyEvent event) {
            boolean result = false;
            final SearchInterfaceFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                // Every editor action records the text. Only the search action starts a new search
                // from the first page and consumes the event; other actions return false.
                fragment.queryText = textView.getText().toString();
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    fragment.counter = 0;
                    fragment.search(0);
                    result = true;
                }
            }
            return result;
        }
	}
}
