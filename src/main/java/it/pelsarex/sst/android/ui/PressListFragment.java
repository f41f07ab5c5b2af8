/*
 * Shows a pull-to-refresh list of press entries that a background loader fetches, narrows by
 * partner domain and search text, and hands to an adapter. The fragment holds the domain filter,
 * which is stored in the default shared preferences, and the search query, which is kept in the
 * saved instance state. Each change to either one re-initializes the single loader with the new
 * values and forces a load. The loader caches the last fetched list, so a filter or search change
 * can run again without a network call. It also exposes loading and error flags, which the
 * fragment reads to decide whether to refresh and which status to show, and taps are passed to the
 * hosting activity through Callbacks.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.util.LogUtils.LOGD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.dorrira.ictutils.library.pulltorefresh.BaseRefreshableListFragment;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.util.AccountUtils;
import it.pelsarex.sst.android.util.AsyncResult;
import it.pelsarex.sst.android.util.LogUtils;
import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.android.util.UIUtils;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.model.WSPartner;
import it.pelsarex.sst.model.WebEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PressListFragment extends BaseRefreshableListFragment
        implements LoaderManager.LoaderCallbacks<AsyncResult<List<WebEntry>>>,
        RefreshableFragment, FilterableFragment {
    private static final String TAG = LogUtils.makeLogTag(PressListFragment.class);

    /**
     * Only one loader is used: every lookup through getLoaderManager uses this id, and refresh and
     * the status checks cast the returned loader to PressItemListLoader.
     */
    private static final int PRESS_ITEM_LIST_LOADER_ID = 0;
    private static final String STATE_SEARCH_QUERY = "search_query";
    /**
     * Set through setRefreshOnStart; when it is true, onResume performs one non-forced data
     * refresh and then clears it.
     */
    private boolean mRefreshOnStart = false;

    /**
     * Starts empty so the adapter and the emptiness check in onLoadFinished work before the first
     * result arrives; after that it is the list object the loader delivered.
     */
    private List<WebEntry> mPressItemList = new ArrayList<WebEntry>();
    /**
     * Domain tags to keep. Null means the loader does no domain filtering, while an empty array
     * removes every item.
     */
    private String[] mFilter;
    /**
     * Null means no search. It is restored from saved state in onCreateView, set when a query is
     * submitted, and cleared when the search view collapses.
     */
    private String mSearchQuery;

    private PressItemListAdapter mPressItemListAdapter = new PressItemListAdapter();
    /**
     * Null until onCreateOptionsMenu runs, so setupFilterMenuItem does nothing before the menu
     * exists.
     */
    private MenuItem mFilterMenuItem;

    /**
     * Never null: it holds the attached activity between onAttach and onDetach and the no-op
     * implementation otherwise, so onListItemClick can call it without checks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when a PressItem has been selected.
         */
        public void onPressItemSelected(WebEntry press_item);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPressItemSelected(WebEntry press_item) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Log fragment creation
        LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");
        super.onCreate(savedInstanceState);
        // Set the adapter
        setListAdapter(mPressItemListAdapter);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGD(TAG, "onCreateView(" + (savedInstanceState != null) + ")");
        String defaultFilter;
        // The query is restored here, before onActivityCreated creates the loader with it.
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
        }
        // Setting the filter
        defaultFilter = StringFormatters.stringFromList(
                ((App) getActivity().getApplication()).getPartnersManager().getPartnersTags(false)
        );
        // A stored filter takes precedence. When nothing is stored, the default is the partner
        // tags from the partners manager, joined by StringFormatters.
        mFilter = StringFormatters.arrayFromString(
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("filter_list_press_item_list", defaultFilter)
        );

        // Does nothing on first creation because the menu item is not set yet; when the view is
        // rebuilt while the menu exists, it updates the filter icon.
        setupFilterMenuItem();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGD(TAG, "onActivityCreated("+(savedInstanceState != null)+")");
        super.onActivityCreated(savedInstanceState);
        // Either creates the loader through onCreateLoader with the filter and query read above,
        // or reconnects to an existing one. An existing loader keeps its own settings until
        // refresh re-initializes it.
        getLoaderManager().initLoader(PRESS_ITEM_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        LOGD(TAG, "onAttach");
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time rather than at the first item click.
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        LOGD(TAG, "onDetach");
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;

        // Tells the list that its data is no longer valid once the fragment has no activity.
        mPressItemListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGD(TAG, "onViewCreated("+(savedInstanceState != null)+")");
        super.onViewCreated(view, savedInstanceState);
        ListView lv = getListView();
        lv.setBackgroundResource(R.drawable.background_press);
        // getDimension returns pixels as a float; the cast drops the fraction.
        lv.setDividerHeight((int)getResources().getDimension(R.dimen.divider_thickness_slim));
        // Set the title and navigation mode (no tabs)
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_press_list);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onResume() {
        LOGD(TAG, "onResume");
        super.onResume();
        // The refresh is non-forced, so it is skipped while the loader is still loading; the flag
        // is cleared in either case.
        if (mRefreshOnStart) {
            refresh(true, true);
            mRefreshOnStart = false;
        }
    }

    @Override
    public void onStop() {
        LOGD(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.press_item_list, menu);

        setupSearchMenuItem(menu);

        // Store the top level filter MenuItem for later value changes
        mFilterMenuItem = menu.findItem(R.id.menu_filter);
        // Now that the menu item exists, sets its icon from the filter read in onCreateView.
        setupFilterMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // Builds parallel arrays in the manager's order: entries[i] is the display name and
            // entryValues[i] the tag of the same partner. The current filter is passed along with
            // them.
            case R.id.menu_filter:
                List<WSPartner> partnersList = ((App) getActivity().getApplication()).getPartnersManager().getPartnersOrdered(true);
                String[] entries = new String[partnersList.size()];
                String[] entryValues = new String[partnersList.size()];
                int x = 0;
                for (WSPartner listPartner : partnersList) {
                    entries[x] = listPartner.name;
                    entryValues[x] = listPartner.tag;
                    x++;
                }
                FilterDialogFragment.newInstance(entries, entryValues, mFilter, true)
                        .show(getActivity().getSupportFragmentManager(), "filter_dialog");
                // Returning true marks the item as handled.
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Saves the current search query so that it can be restored.
     *
     * @param outState Bundle in which to place a saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only while attached; otherwise the query is not written and comes back null on
        // restore.
        if (isAdded()) {
            outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
        }
        super.onSaveInstanceState(outState);
    }

    // Interface RefreshableFragment

    @Override
    public void setRefreshOnStart(boolean refreshOnStart) {
        mRefreshOnStart = refreshOnStart;
    }

    // Interface RefreshableFragment

    @Override
    public void refresh() {
        // Forced, so it runs even while a load is in progress, and it refetches data rather than
        // reusing the cache.
        refresh(true, true, true);
    }

    public void refresh(boolean hideList, boolean refreshData) {
        // Non-forced variant. It does nothing while isPressListLoading reports a load, which also
        // includes the case where the fragment is detached or has no loader yet.
        refresh(false, hideList, refreshData);
    }

    public void refresh(boolean forceRefresh, boolean hideList, boolean refreshData) {
        // Proceeds when forced or when no load is running. The loader is re-initialized with the
        // fragment's current filter and query before a load is forced, because otherwise it keeps
        // the values it was built with.
        if (forceRefresh || !isPressListLoading()) {
            if (isAdded()) {
                // Perform a refresh only if necessary
                Loader loader = getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID);
                ((PressItemListLoader)loader).init(getActivity(), refreshData, mFilter, mSearchQuery);
            }
            // Called even when the fragment is not attached, in which case loadResults itself does
            // nothing.
            loadResults();
        }
    }

    // Interface FilterableFragment

    @Override
    public void setFilter(String[] filter) {
        // The array is kept by reference and also written to preferences as a joined string with
        // commit, so the next onCreateView reads it back.
        mFilter = filter;
        PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .edit()
                .putString(
                        "filter_list_press_item_list",
                        StringFormatters.stringFromArray(mFilter)
                ).commit();
        setupFilterMenuItem();
        // With refreshData false, the loader applies the new filter to its cached list instead of
        // calling the API, unless nothing is cached yet. The refresh is forced so a running load
        // does not block it.
        refresh(true, true, false);
    }

    public void setSearchQuery(String query) {
        // Null clears the search. As in setFilter, the loader runs again on its cached list with
        // the new query.
        mSearchQuery = query;
        refresh(true, true, false);
    }

    public void loadResults() {
        if (isAdded()) {
            // When the loader has already been initialized,
            // this method will force it to start loading.
            Loader loader = getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID);
            // Null before onActivityCreated has created the loader.
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh path: a non-forced refetch, ignored while a load is already running.
        refresh(true, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        WebEntry press_item = (WebEntry) l.getItemAtPosition(position);
        if (press_item != null) {
            mCallbacks.onPressItemSelected(press_item);
        }
        // Selecting an item stops any running load and shows the current content; stopLoading
        // starts the loader again at once.
        if (isPressListLoading()) {
            stopLoading();
        }
    }

    private void stopLoading() {
        // The loader's onStopLoading clears its loading flag and cancels the running task.
        getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID).stopLoading();
        // A stopped loader drops every later result, so it is started again at once; a load cut
        // short this way runs again.
        getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID).startLoading();
        // Shows whatever list the adapter already holds while the restarted load runs.
        setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
    }

    /**
     * Reads the outer fragment's mPressItemList directly, so onLoadFinished only needs to replace
     * that field and call notifyDataSetChanged.
     */
    private class PressItemListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPressItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPressItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads that change the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WebEntry press_item = (WebEntry) getItem(position);
            if (convertView == null) {
                // Inflates only when no recycled row is offered; recycled rows already carry their
                // ViewHolder tag from the binder.
                convertView = getLayoutInflater(null).inflate(R.layout.list_item_press_item, parent, false);
            }
            PressListRowViewBinder.bindPressItemView(getActivity(), convertView, press_item);
            return convertView;
        }

    }

    /**
     * Uses the view-holder pattern: the child views of each row view are looked up once and cached
     * in its tag.
     */
    private static class PressListRowViewBinder {

        private static class ViewHolder {
            private TextView title;
            private TextView validFrom;
            private TextView source;
            private TextView domain;
        }

        private static void bindPressItemView(Activity activity, View rowView, WebEntry pressItem) {
            // A null tag means a freshly inflated row, so its TextViews are found and stored
            // before binding.
            ViewHolder views = (ViewHolder) rowView.getTag();
            if (views == null) {
                views = new ViewHolder();
                rowView.setTag(views);
                // Cache the children.
                views.title = (TextView) rowView.findViewById(R.id.press_item_title);
                views.validFrom = (TextView) rowView.findViewById(R.id.press_item_valid_from);
                views.source = (TextView) rowView.findViewById(R.id.press_item_source);
                views.domain = (TextView) rowView.findViewById(R.id.press_item_domain);
            }
            // The title is shown in upper case, and the domain tag is turned into display text
            // through the partners manager.
            views.title.setText(UIUtils.toUpperCase(pressItem.title));
            views.validFrom.setText(StringFormatters.dateToString(pressItem.validFrom));
            views.source.setText(pressItem.source);
            views.domain.setText(UIUtils.getInstance().getLocalizedDomain(
                            ((App) activity.getApplication()).getPartnersManager(),
                            pressItem.domain)
            );
        }
    }

    /**
     * These overrides of the base list fragment supply the views and ids it uses for the error
     * state, the empty state, the list and its divider.
     */
    @Override
    protected int getErrorTextViewId() {
        return R.id.txt_base_errormsg;
    }

    @Override
    protected View getErrorView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_error, container, false);
    }

    @Override
    protected int getEmptyTextViewId() {
        return R.id.txt_base_emptymsg;
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater, ViewGroup container) {
        // The shared empty layout receives the press-list message here.
        View v = inflater.inflate(R.layout.layout_emtpy, container, false);
        // Set text for emtpy view
        TextView emtpyView = (TextView) (v.findViewById(R.id.txt_base_emptymsg));
        emtpyView.setText(R.string.empty_press_item_list);
        return v;
    }

    @Override
    protected ListView getList(LayoutInflater inflater) {
        return new ListView(getActivity());
    }

    @Override
    protected Drawable getDivider() {
        return getResources().getDrawable(R.drawable.list_item_divider);
    }

    @Override
    public Loader<AsyncResult<List<WebEntry>>> onCreateLoader(int id, Bundle args) {
        // refreshData is true, so the first load calls the API. The filter and query are whatever
        // the fragment holds when the loader is first created.
        return new PressItemListLoader(getActivity(), true, mFilter, mSearchQuery);
    }

    /**
     * Loads the press items from the API (or from the cache),
     * then applies the domain filter and the search query.
     */

    private static class PressItemListLoader extends AsyncTaskLoader<AsyncResult<List<WebEntry>>> {
        /**
         * Working list: replaced by each load, then narrowed in place by filter and search, and
         * delivered as the result data.
         */
        List<WebEntry> mPressItemList;
        /**
         * Unfiltered copy of the last successful API result. It is reused when mRefreshData is
         * false, so filter or search changes need no network call, and it is kept after onReset.
         */
        List<WebEntry> mPressItemListCache;
        String[] mDomains;
        String mSearchQuery;
        /**
         * Result of the latest load; onStartLoading delivers it again when it holds data or an
         * error.
         */
        AsyncResult<List<WebEntry>> mResult;
        boolean mRefreshData;
        /**
         * The fragment reads these flags on the UI thread through isLoading and hasError, while
         * loadInBackground writes them on the worker thread.
         */
        private boolean mIsLoading, mHasError;
        // The application context: a loader kept across a configuration change must not hold the
        // activity.
        private Context mContext;
        /**
         * Counts credential failures in the current load; only the first one triggers a ticket
         * reset and a retry.
         */
        private int mNumAuthExceptions;

        public PressItemListLoader(Activity activity, boolean refreshData, String[] filter, String search) {
            super(activity);
            // The fragment's refresh reuses the same init, so constructing the loader and
            // re-initializing it set the same state.
            init(activity, refreshData, filter, search);
        }

        private void init(Activity activity, boolean refreshData, String[] filter, String search) {
            mContext = activity.getApplicationContext();
            mHasError = false;
            // Set here so the fragment sees a load as pending from the moment it asks for one.
            mIsLoading = true;
            mRefreshData = refreshData;
            mDomains = filter;
            mSearchQuery = search;
            // Reset so that each new refresh gets a fresh credentials retry.
            mNumAuthExceptions = 0;
        }

        @Override
        public AsyncResult<List<WebEntry>> loadInBackground() {
            // Load the entire list, filter, and search functions will later be performed
            mIsLoading = true;
            // Reset here and not only in init, which may run while an earlier load still sets it.
            mHasError = false;
            mResult = new AsyncResult<List<WebEntry>>();
            // Fetches when asked to, or when nothing has been cached yet; the second case covers
            // the first load even if a caller passed refreshData false.
            if (mRefreshData || mPressItemListCache == null) {
                try {
                    App app = (App) mContext;
                    String tgt = null;
                    // Without authentication, tgt stays null and is passed to the API call as
                    // null.
                    if (AccountUtils.isAuthenticated(mContext)) {
                        tgt = AccountUtils.getTgt(mContext);
                        // A tgt has not been requested yet, try to obtain one
                        if (TextUtils.isEmpty(tgt)) {
                            tgt = AccountUtils.getTicketGrantingTicket(
                                    mContext,
                                    AccountUtils.getDomain(mContext),
                                    AccountUtils.getUsername(mContext),
                                    AccountUtils.getPassword(mContext)
                            );
                        }
                    }
                    // The date bounds come from the App and are sent as text in the
                    // yyyy-MM-dd'T'HH:mm:ss form.
                    mPressItemList = app.getSSTHttpApi().pressItemList(
                            tgt,
                            app.getPartnersManager(),
                            app.getLanguageCode(),
                            StringFormatters.dateToString(app.getPressItemMinDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                            StringFormatters.dateToString(app.getPressItemMaxDate(), "yyyy-MM-dd'T'HH:mm:ss")
                    );
                    // Copied before filter and search remove entries in place from mPressItemList,
                    // so the cache keeps the full list.
                    mPressItemListCache = new ArrayList<WebEntry>(mPressItemList);
                    mHasError = false;
                    mNumAuthExceptions = 0;
                }
                catch (SSTCredentialsException e) {
                    e.printStackTrace();
                    // On the first credentials failure, the stored ticket is dropped and a new one
                    // is requested with the stored domain, username and password.
                    if (mNumAuthExceptions == 0) {
                        // Try to invalidate a tgt
                        // Only once and broadcast the logged out status
                        // in case of invalid credentials
                        AccountUtils.invalidateTgt(mContext);
                        String tgt = AccountUtils.getTicketGrantingTicket(
                                mContext,
                                AccountUtils.getDomain(mContext),
                                AccountUtils.getUsername(mContext),
                                AccountUtils.getPassword(mContext)
                        );
                        // An empty ticket means the new request failed. The user is then signed
                        // out and a logged-out broadcast is sent, carrying a reason only when the
                        // credentials were filled in.
                        if ("".equals(tgt)) {
                            Intent logoutIntent = new Intent("it.pelsarex.sns.android.action.LOGGED_OUT");
                            if (AccountUtils.credentialsAreFilled(
                                    AccountUtils.getDomain(mContext),
                                    AccountUtils.getUsername(mContext),
                                    AccountUtils.getPassword(mContext))
                                    ) {
                                logoutIntent.putExtra("it.pelsarex.sst.android.extra.LOGOUT_REASON", mContext.getString(R.string.login_error));
                            }
                            AccountUtils.signOut(mContext);
                            mContext.sendBroadcast(logoutIntent);
                        }
                        // Store the exception number to prevent recursion.
                        // Redo the call after an invalid tgt attempt
                        mNumAuthExceptions++;
                        // The retry runs the whole method again, including filter and search, so
                        // its result is returned directly. With the counter now at 1, a second
                        // credentials failure goes to the error branch instead of recursing again.
                        return loadInBackground();
                    }
                    else {
                        // Reached on a further credentials failure within the same load; the error
                        // is reported instead of retrying.
                        mResult.setException(e);
                        mHasError = true;
                    }
                }
                catch (Exception e) {
                    // Any other failure sets the error flag. mPressItemList keeps whatever it held
                    // before and is still filtered and set as data, but onLoadFinished checks the
                    // flag first.
                    mResult.setException(e);
                    e.printStackTrace();
                    mHasError = true;
                }
            }
            else {
                // Reuse a copy of the cached list
                mPressItemList = new ArrayList<WebEntry>(mPressItemListCache);
            }
            // Filter runs before search on the same list; the order does not change the outcome,
            // since each one only removes items.
            filter();
            search();
            mResult.setData(mPressItemList);
            return mResult;
        }

        private void filter() {
            // A null domain array skips filtering and keeps every item.
            if (mPressItemList == null || mDomains == null) {
                return;
            }
            // Iterates backward so that remove(i) does not shift the items still to be checked.
            for (int i = mPressItemList.size() - 1; i >= 0; i--) {
                boolean include = false;
                for (String currentDomain : mDomains) {
                    // An item stays only if its domain equals a filter entry, and entries equal to
                    // the all_item_value string never match. Example: filter {"a","b"} applied to
                    // domains a, c, b keeps the a and b items; an empty filter removes every item.
                    if (!currentDomain.equals(mContext.getString(R.string.all_item_value))
                            && mPressItemList.get(i).domain.equals(currentDomain)) {
                        include = true;
                        break;
                    }
                }
                if (!include) {
                    mPressItemList.remove(i);
                }
            }
        }

        private void search() {
            // A null query keeps every item; an empty query keeps every item with a non-null title
            // or source, since contains("") is true.
            if (mPressItemList == null || mSearchQuery == null) {
                return;
            }
            // Matching ignores case using the default locale. Example: query "Rome" keeps an item
            // titled "Meeting in ROME", or one whose source contains "rome".
            final String query = mSearchQuery.toLowerCase(Locale.getDefault());
            WebEntry pressItem;
            for (int i = mPressItemList.size() - 1; i >= 0; i--) {
                pressItem = mPressItemList.get(i);
                // An item is removed only when neither its title nor its source contains the
                // query; a null field counts as no match.
                if ((pressItem.title == null || !pressItem.title.toLowerCase(Locale.getDefault()).contains(query)) &&
                    (pressItem.source == null || !pressItem.source.toLowerCase(Locale.getDefault()).contains(query))) {
                    mPressItemList.remove(i);
                }
            }
        }

        @Override
        public void deliverResult(AsyncResult<List<WebEntry>> data) {
            LOGD(TAG, "deliverResult");
            // Cleared even when the result is not passed on, so a stopped loader no longer reports
            // that it is loading.
            mIsLoading = false;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        /**
         * Starts an asynchronous load of the press items. When the result is ready the callbacks
         * will be called on the UI thread. If a previous load has been completed
         * the result is passed to the callbacks immediately.
         * <p/>
         * Must be called from the UI thread
         */
        @Override
        protected void onStartLoading() {
            LOGD(TAG, "onStartLoading");
            // Re-delivers the last result instead of reloading, for example after a configuration
            // change, once its load has finished (it holds data or an error); a load cut short by
            // a stop runs again.
            if (mResult != null && (mResult.getData() != null || mResult.hasError())) {
                deliverResult(mResult);
            } else {
                forceLoad();
            }
        }

        /**
         * Must be called from the UI thread
         */
        @Override
        protected void onStopLoading() {
            LOGD(TAG, "onStopLoading");
            // Attempt to cancel the current load task if possible.
            mIsLoading = false;
            cancelLoad();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            LOGD(TAG, "onReset");
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Only the working list is cleared; the cache and mResult are kept.
            mPressItemList = null;
        }

        public boolean isLoading() {
            return mIsLoading;
        }

        public boolean hasError() {
            return mHasError;
        }
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<List<WebEntry>>> loader, AsyncResult<List<WebEntry>> data) {
        LOGD(TAG, "onLoadFinished");
        // The error state comes from the loader's flag rather than from the delivered result,
        // because an error result can still carry list data.
        if (pressListHasError()) {
            setFragmentStatus(FragmentStatus.ERROR_GENERAL, null);
        }
        else {
            // Data has changed, notify the adapter
            if (data.getData() != null) {
                // Null data leaves the previous list in place.
                mPressItemList = data.getData();
                mPressItemListAdapter.notifyDataSetChanged();
            }
            setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
            // The content state is set first, then replaced by the empty state when nothing
            // remains after filtering and search.
            if (mPressItemList.isEmpty()) {
                setFragmentStatus(FragmentStatus.ERROR_EMPTY, null);
            }
            updateSwipeContainerStatus();
        }
    }

    /**
     * Nothing to release here; the adapter keeps showing the last list.
     */
    @Override
    public void onLoaderReset(Loader<AsyncResult<List<WebEntry>>> loader) {
    }

    private void setupFilterMenuItem() {
        // Skipped until both the filter and the menu item exist.
        if (mFilter == null || mFilterMenuItem == null) {
            return;
        }
        // Compares counts only: the plain icon is used when the filter has as many entries as
        // there are partner names, and the active icon otherwise. Example: 3 partners and a filter
        // of 2 tags give the active icon.
        mFilterMenuItem.setIcon(
                mFilter.length ==
                StringFormatters.stringArrayFromList(
                        ((App) getActivity().getApplication())
                                .getPartnersManager()
                                .getPartnersNames(false)
                ).length ? R.drawable.abc_ic_filter_white : R.drawable.abc_ic_filter_active_white);
    }

    private void setupSearchMenuItem(Menu menu) {
        // Searchable setup
        MenuItem searchMenuItem = menu.findItem(R.id.menu_press_item_search);
        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(
                    searchMenuItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true; // Return true to expand action view
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Clear the search when collapsed
                            setSearchQuery(null);
                            return true; // Return true to collapse action view
                        }
                    }
            );
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            SearchView.SearchAutoComplete editText = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
            editText.setTextColor(getResources().getColor(android.R.color.white));
            if (searchView != null) {
                // A query restored from saved state reopens the search view and shows the text
                // without submitting it.
                if (mSearchQuery != null) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                    searchView.setQuery(mSearchQuery, false);
                }
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        setSearchQuery(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the SearchView's default handling; only
                        // a submit changes the list.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Reports loading when the fragment is detached or has no loader, so non-forced refreshes are
     * skipped in those cases.
     */
    private boolean isPressListLoading() {
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID);
            if (loader != null) {
                return ((PressItemListLoader)loader).isLoading();
            }
        }
        return true;
    }

    private boolean pressListHasError() {
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(PRESS_ITEM_LIST_LOADER_ID);
            if (loader != null) {
                return ((PressItemListLoader)loader).hasError();
            }
        }
        // When the fragment is detached or has no loader, no error is reported.
        return false;
    }
}
