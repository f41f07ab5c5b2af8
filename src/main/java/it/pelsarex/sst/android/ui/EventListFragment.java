/*
 * Shows a pull-to-refresh list of web entries fetched through the application's HTTP API, narrowed
 * to the selected partner domains and to an optional text search. The fragment owns one
 * AsyncTaskLoader under a fixed id: refresh, filter and search calls first re-initialise that
 * loader through init and then call forceLoad. onLoadFinished points the adapter at the delivered
 * list and switches the base class between content, empty and error states. The domain filter is
 * read from and written to the default shared preferences, and the search query is kept across
 * recreation in the saved-instance bundle.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.util.LogUtils.LOGD;
import static it.pelsarex.sst.android.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.Html;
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
import it.pelsarex.sst.android.util.Comparators;
import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.android.util.UIUtils;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.model.WSPartner;
import it.pelsarex.sst.model.WebEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host must be an ActionBarActivity that implements Callbacks: onAttach checks for Callbacks,
 * and onViewCreated casts to ActionBarActivity.
 */
public class EventListFragment extends BaseRefreshableListFragment implements
        LoaderManager.LoaderCallbacks<AsyncResult<List<WebEntry>>>, RefreshableFragment, FilterableFragment {

    private static final String TAG = makeLogTag(EventListFragment.class);

    /**
     * Every loader lookup in this class uses this id, and the casts to EventListLoader rely on
     * onCreateLoader being what builds the loader for it.
     */
    private static final int EVENT_LIST_LOADER_ID = 0;
    private static final String STATE_SEARCH_QUERY = "search_query";

    /**
     * Read once in onResume, which calls refresh(true, true) and then clears the flag, so the
     * refresh happens only on the next resume.
     */
    private boolean mRefreshOnStart = false;
    /**
     * Partner tags selected for display. It stays null until onCreateView reads it from
     * preferences, and it is handed to the loader as its domains.
     */
    private String[] mFilter;
    private MenuItem mFilterMenuItem;
    /**
     * Null means no search; a non-null value also makes setupSearchMenuItem open the search view
     * again when the menu is rebuilt.
     */
    private String mSearchQuery;
    /**
     * The adapter reads this list directly, so each replacement must be followed by
     * notifyDataSetChanged, as onLoadFinished does.
     */
    private List<WebEntry> mEventList = new ArrayList<WebEntry>();
    private EventListAdapter mEventListAdapter = new EventListAdapter();

    /**
     * While detached this holds the no-op callbacks, so a late item click never calls through a
     * null reference.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Implemented by the host activity to receive the entry the user tapped.
     */
    public interface Callbacks {

        public void onEventSelected(WebEntry event);

    }

    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onEventSelected(WebEntry event) {
        }

    };

    public EventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");
        super.onCreate(savedInstanceState);
        // The adapter is set before any view exists; it reads the empty initial list, so nothing
        // shows until the first load delivers.
        setListAdapter(mEventListAdapter);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        LOGD(TAG, "onCreateView(" + (savedInstanceState != null) + ")");
        // The query is restored here, before the options menu is built, so setupSearchMenuItem can
        // open the search view again with the same text.
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
        }
        // The preference holds one string that StringFormatters turns into an array. With no
        // stored value, the default joins every tag from getPartnersTags(false), so a first run
        // shows all domains.
        mFilter = StringFormatters.arrayFromString(
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        "filter_list_event_list",
                        StringFormatters.stringFromList(((App) getActivity().getApplication())
                                .getPartnersManager().getPartnersTags(false))));
        // On first creation the menu item does not exist yet and this call does nothing;
        // onCreateOptionsMenu calls it again once the item is found.
        setupFilterMenuItem();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGD(TAG, "onActivityCreated(" + (savedInstanceState != null) + ")");
        super.onActivityCreated(savedInstanceState);
        // initLoader calls onCreateLoader only when no loader exists for this id, so after a
        // configuration change the existing loader and its last result are reused.
        getLoaderManager().initLoader(EVENT_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        LOGD(TAG, "onAttach");
        super.onAttach(activity);
        // Fails at attach time rather than at the first item click.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        LOGD(TAG, "onDetach");
        super.onDetach();
        // Drops the reference to the departing activity and marks the adapter's data invalid.
        mCallbacks = sDummyCallbacks;
        mEventListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGD(TAG, "onViewCreated(" + (savedInstanceState != null) + ")");
        super.onViewCreated(view, savedInstanceState);
        // The list's cache colour hint matches the white background, so scrolling draws over the
        // same colour.
        view.setBackgroundColor(Color.WHITE);
        ListView listView = getListView();
        listView.setCacheColorHint(Color.WHITE);
        // getDimension returns pixels as a float, and the cast truncates toward zero. The action
        // bar calls that follow cast the activity, so a host of another type throws
        // ClassCastException here.
        listView.setDividerHeight((int) getResources().getDimension(R.dimen.divider_thickness_slim));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_STANDARD);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.title_event_list);
    }

    @Override
    public void onResume() {
        LOGD(TAG, "onResume");
        super.onResume();
        // Maps to refresh(false, true, true): not forced, so it is skipped while a load runs, and
        // it fetches fresh data from the API.
        if (mRefreshOnStart) {
            refresh(true, true);
            mRefreshOnStart = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_list, menu);
        setupSearchMenuItem(menu);
        // The icon can only be set once the item exists; this makes it reflect the filter already
        // read in onCreateView.
        mFilterMenuItem = menu.findItem(R.id.menu_filter);
        setupFilterMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                // Builds parallel arrays from the ordered partners: index i holds the name shown
                // in the dialog and the tag that is stored in mFilter. Example: partners [Alpha/a,
                // Beta/b] give labels [Alpha, Beta] and values [a, b].
                List<WSPartner> partners = ((App) getActivity().getApplication())
                        .getPartnersManager().getPartnersOrdered(true);
                String[] labels = new String[partners.size()];
                String[] values = new String[partners.size()];
                int pos = 0;
                for (WSPartner p : partners) {
                    labels[pos] = p.name;
                    values[pos] = p.tag;
                    pos++;
                }
                // The dialog gets the current mFilter along with the labels and values.
                FilterDialogFragment
                        .newInstance(labels, values, mFilter, true).show(
                                getActivity().getSupportFragmentManager(),
                                "filter_dialog");
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The query is written only while attached. A null query is restored as null, which means
        // no search.
        if (isAdded())
            outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setRefreshOnStart(boolean refreshOnStart) {
        mRefreshOnStart = refreshOnStart;
    }

    @Override
    public void setFilter(String[] filter) {
        // The selection is stored under the same key that onCreateView reads, so it survives a
        // restart; commit writes synchronously.
        mFilter = filter;
        PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("filter_list_event_list",
                        StringFormatters.stringFromArray(mFilter)).commit();
        setupFilterMenuItem();
        // Forced, with refreshData false: the loader re-applies filter and search to its cached
        // copy of the last fetch without calling the API, provided a cache exists.
        refresh(true, true, false);
    }

    @Override
    public void refresh() {
        // Forced, and fetches fresh data from the API.
        refresh(true, true, true);
    }

    /**
     * Non-forced variant, so it does nothing while a load is running.
     */
    public void refresh(boolean hideList, boolean refreshData) {
        refresh(false, hideList, refreshData);
    }

    public void refresh(boolean forceRefresh, boolean hideList, boolean refreshData) {
        // Runs when no load is in progress or when forced. Example: refresh(false, true, true)
        // during a load finds isEventListLoading true and forceRefresh false, so nothing happens.
        if (!isEventListLoading() || forceRefresh) {
            if (isAdded()) {
                // init hands the current filter, query and refreshData to the existing loader and
                // marks it loading before forceLoad starts the work.
                Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager().getLoader(
                        EVENT_LIST_LOADER_ID);
                ((EventListLoader) loader).init(getActivity(), refreshData, mFilter, mSearchQuery);
            }
            loadResults();
        }
    }

    public void setSearchQuery(String searchQuery) {
        // Null clears the search. Either way the loader reapplies filter and search to its cache
        // instead of fetching again.
        mSearchQuery = searchQuery;
        refresh(true, true, false);
    }

    /**
     * forceLoad starts a new background load even when a result is already held. Nothing happens
     * while detached or before the loader exists.
     */
    public void loadResults() {
        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager().getLoader(
                    EVENT_LIST_LOADER_ID);
            if (loader != null)
                loader.forceLoad();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh while a load is running is ignored, because this is the non-forced
        // variant.
        refresh(true, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition goes through the adapter; the null check keeps a null item from
        // reaching the callback.
        WebEntry e = (WebEntry) l.getItemAtPosition(position);
        if (e != null)
            mCallbacks.onEventSelected(e);
        // Selecting an item stops a load in progress and shows the current content; stopLoading
        // starts the loader again at once.
        if (isEventListLoading())
            stopLoading();
    }

    private void stopLoading() {
        getLoaderManager().getLoader(EVENT_LIST_LOADER_ID).stopLoading();
        // A stopped loader drops every later result, so it is started again at once; a load cut
        // short this way runs again.
        getLoaderManager().getLoader(EVENT_LIST_LOADER_ID).startLoading();
        setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
    }

    @Override
    public Loader<AsyncResult<List<WebEntry>>> onCreateLoader(int id, Bundle args) {
        // Created with refreshData true, so the first load always calls the API. It captures
        // mFilter and mSearchQuery as they are when onActivityCreated runs.
        return new EventListLoader(getActivity(), true, mFilter, mSearchQuery);
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<List<WebEntry>>> listLoader,
            AsyncResult<List<WebEntry>> result) {
        LOGD(TAG, "onLoadFinished");

        // The error flag comes from the loader, not from result. On error the adapter keeps the
        // previous mEventList and only the status changes.
        if (eventListHasError()) {
            setFragmentStatus(FragmentStatus.ERROR_GENERAL, null);
        } else {
            // Null data leaves the previous list in place.
            if (result.getData() != null) {
                mEventList = result.getData();
                mEventListAdapter.notifyDataSetChanged();
            }
            setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
            // The empty state replaces the content state when no entry passed filter and search.
            // Example: a filter whose tags match no entry's domain leaves an empty list and shows
            // ERROR_EMPTY.
            if (mEventList.isEmpty()) {
                setFragmentStatus(FragmentStatus.ERROR_EMPTY, null);
            }
            updateSwipeContainerStatus();
        }
    }

    /**
     * Nothing is released here; the fragment's mEventList keeps the last delivered list object.
     */
    @Override
    public void onLoaderReset(Loader<AsyncResult<List<WebEntry>>> loader) {
    }

    /**
     * Reads the fragment's mEventList directly, without a copy.
     */
    private class EventListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEventList.size();
        }

        @Override
        public Object getItem(int position) {
            return mEventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the hashCode of the entry's id field, so it follows the entry
            // rather than its position.
            return mEventList.get(position).id.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WebEntry e = (WebEntry) getItem(position);
            // Recycled rows are reused as they are; the binder caches a ViewHolder in the view's
            // tag, so findViewById runs once per inflated row.
            if (convertView == null)
                convertView = getLayoutInflater(null)
                        .inflate(R.layout.list_item_event, parent, false);
            EventListRowViewBinder.bindEventView(getActivity(), convertView, e);
            return convertView;
        }

    }

    /**
     * Hooks the base refreshable list fragment uses to build its list, divider, empty and error
     * views.
     */
    @Override
    protected ListView getList(LayoutInflater inflater) {
        return new ListView(getActivity());
    }

    @Override
    protected Drawable getDivider() {
        return getResources().getDrawable(R.drawable.list_item_divider);
    }

    @Override
    protected int getEmptyTextViewId() {
        return R.id.txt_base_emptymsg;
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater, ViewGroup container) {
        // The empty message is set here on the same TextView id that getEmptyTextViewId returns.
        View v = inflater.inflate(R.layout.layout_emtpy, container, false);
        ((TextView) v.findViewById(R.id.txt_base_emptymsg)).setText(R.string.empty_event_list);
        return v;
    }

    @Override
    protected int getErrorTextViewId() {
        return R.id.txt_base_errormsg;
    }

    @Override
    protected View getErrorView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_error, container, false);
    }

    private void setupFilterMenuItem() {
        // Only counts are compared: selected tags against the names from getPartnersNames(false).
        // Equal counts show the plain filter icon; any other count shows the active one. Example:
        // with 5 partners, 5 selected gives plain and 3 selected gives active.
        if (mFilter != null && mFilterMenuItem != null)
            mFilterMenuItem
                    .setIcon(mFilter.length == StringFormatters
                            .stringArrayFromList(
                                    ((App) getActivity().getApplication()).getPartnersManager()
                                            .getPartnersNames(false)).length ? R.drawable.abc_ic_filter_white
                            : R.drawable.abc_ic_filter_active_white);
    }

    private void setupSearchMenuItem(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_event_search);
        if (searchItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchItem, new OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding the search switches the activity theme; collapsing restores
                    // MainTheme.
                    getActivity().setTheme(R.style.MainThemeTitleOnly);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clearing the query triggers a refresh from the cache, which shows every
                    // entry that passes the current filter.
                    getActivity().setTheme(R.style.MainTheme);
                    setSearchQuery(null);
                    return true;
                }
            });
            // The support SearchView's inner text field gets white text.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            ((SearchView.SearchAutoComplete) searchView
                    .findViewById(R.id.search_src_text))
                    .setTextColor(getResources().getColor(android.R.color.white));
            if (searchView != null) {
                // A restored query opens the view and fills in the text without submitting it
                // (false), so no extra load starts here.
                if (mSearchQuery != null) {
                    MenuItemCompat.expandActionView(searchItem);
                    searchView.setQuery(mSearchQuery, false);
                }
                searchView.setOnQueryTextListener(new OnQueryTextListener() {

                    // Only submitting runs a search. onQueryTextChange returns false, so typing
                    // leaves default handling in place and does not filter on each keystroke.
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        setSearchQuery(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Reports loading while detached or before the loader exists.
     */
    private boolean isEventListLoading() {
        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager().getLoader(
                    EVENT_LIST_LOADER_ID);
            if (loader != null)
                return ((EventListLoader) loader).isLoading();
        }
        // Example: a non-forced refresh before attach sees true and is skipped. A forced one also
        // does nothing, because init and loadResults both require isAdded.
        return true;
    }

    /**
     * Reports no error while detached or before the loader exists.
     */
    private boolean eventListHasError() {
        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager().getLoader(
                    EVENT_LIST_LOADER_ID);
            if (loader != null) {
                return ((EventListLoader) loader).hasError();
            }
        }
        return false;
    }

    /**
     * Static, so it holds no reference to the fragment. It keeps an unfiltered copy of the last
     * fetch, so filter and search changes can be reapplied without a network call.
     */
    private static class EventListLoader extends
            AsyncTaskLoader<AsyncResult<List<WebEntry>>> {

        // The application context: a loader kept across a configuration change must not hold the
        // activity.
        private Context mContext;
        /**
         * mIsLoading is set true by init and loadInBackground and false by deliverResult and
         * onStopLoading; the fragment reads it to skip non-forced refreshes.
         */
        private boolean mHasError, mIsLoading;
        String[] mDomains;
        String mSearchQuery;
        boolean mRefreshData;
        /**
         * mEventList is the working list, filtered in place and handed out as the result data.
         * mEventListCache is a separate copy of the last successful fetch that the filtering never
         * touches.
         */
        List<WebEntry> mEventList, mEventListCache;
        AsyncResult<List<WebEntry>> mResult;
        /**
         * Counts credential failures within one load; one retry is allowed.
         */
        private int mNumAuthExceptions;

        public EventListLoader(Activity activity, boolean refreshData, String[] domains,
                String searchQuery) {
            super(activity);
            init(activity, refreshData, domains, searchQuery);
        }

        private void init(Activity activity, boolean refreshData, String[] domains,
                String searchQuery) {
            // init resets the error flag and retry count and marks loading true, so isLoading
            // reports true from the moment refresh calls it.
            mContext = activity.getApplicationContext();
            mHasError = false;
            mIsLoading = true;
            mRefreshData = refreshData;
            mDomains = domains;
            mSearchQuery = searchQuery;
            mNumAuthExceptions = 0;
        }

        @Override
        public AsyncResult<List<WebEntry>> loadInBackground() {
            LOGD(TAG, "loadInBackground");
            mIsLoading = true;
            // Reset here and not only in init, which may run while an earlier load still sets it.
            mHasError = false;
            mResult = new AsyncResult<List<WebEntry>>();
            // With refreshData false and a cache present, a copy of the cache is filtered.
            // Example: a cache of 10 entries, of which the filter keeps 4, returns 4 and leaves 10
            // in the cache for the next change. Without a cache it fetches even when refreshData
            // is false.
            if (!mRefreshData && mEventListCache != null) {
                mEventList = new ArrayList<WebEntry>(mEventListCache);
            } else {
                try {
                    App app = (App) mContext;

                    String tgt = null;
                    // Stays null when the account is not authenticated, and the API is then called
                    // with null. When authenticated but the stored value is empty, a new one is
                    // requested with the stored domain, username and password.
                    if (AccountUtils.isAuthenticated(mContext)) {
                        tgt = AccountUtils.getTgt(mContext);
                        if (TextUtils.isEmpty(tgt)) {
                            tgt = AccountUtils.getTicketGrantingTicket(mContext,
                                    AccountUtils.getDomain(mContext),
                                    AccountUtils.getUsername(mContext),
                                    AccountUtils.getPassword(mContext));
                        }
                    }
                    // The application's minimum and maximum event dates bound the fetch and are
                    // sent in the given date-time pattern.
                    mEventList = app
                            .getSSTHttpApi()
                            .eventList(
                                    tgt,
                                    app.getPartnersManager(),
                                    app.getLanguageCode(),
                                    StringFormatters.dateToString(
                                            app.getEventMinDate(),
                                            "yyyy-MM-dd'T'HH:mm:ss"),
                                    StringFormatters.dateToString(
                                            app.getEventMaxDate(),
                                            "yyyy-MM-dd'T'HH:mm:ss"));
                    // The copy is taken before filter and search remove entries from mEventList.
                    mEventListCache = new ArrayList<WebEntry>(mEventList);
                    mHasError = false;
                    mNumAuthExceptions = 0;
                } catch (SSTCredentialsException e) {
                    e.printStackTrace();
                    // On the first credential failure the stored value is invalidated, a new one
                    // is requested, and the whole load runs again recursively. A second failure in
                    // the same load records the exception and the error flag. Example: a stale
                    // stored value throws once, the retry succeeds, and the count returns to 0.
                    if (mNumAuthExceptions == 0) {
                        AccountUtils.invalidateTgt(mContext);
                        String tgt = AccountUtils
                                .getTicketGrantingTicket(mContext,
                                        AccountUtils.getDomain(mContext),
                                        AccountUtils.getUsername(mContext),
                                        AccountUtils.getPassword(mContext));
                        if (tgt == "") {
                            // In this branch the account is signed out and a logged-out broadcast
                            // is sent. The reason extra is added only when all three credentials
                            // are filled.
                            Intent logOutIntent = new Intent("it.pelsarex.sns.android.action.LOGGED_OUT");
                            if (AccountUtils.credentialsAreFilled(
                                    AccountUtils.getDomain(mContext),
                                    AccountUtils.getUsername(mContext),
                                    AccountUtils.getPassword(mContext))) {
                                logOutIntent.putExtra("it.pelsarex.sst.android.extra.LOGOUT_REASON",
                                        mContext.getString(R.string.login_error));
                            }
                            AccountUtils.signOut(mContext);
                            mContext.sendBroadcast(logOutIntent);
                        }
                        mNumAuthExceptions++;
                        // The nested call already ran filter and search, so its result is returned
                        // as is and this frame skips them.
                        return loadInBackground();
                    } else {
                        mResult.setException(e);
                        mHasError = true;
                    }
                } catch (Exception e) {
                    // mEventList still holds the previous load's list, or null, which is filtered
                    // and returned together with the exception.
                    mResult.setException(e);
                    e.printStackTrace();
                    mHasError = true;
                }
            }
            // Filter runs before search; both remove entries from mEventList in place.
            filter();
            search();
            mResult.setData(mEventList);
            return mResult;
        }

        private void filter() {
            if (mEventList != null && mDomains != null) {
                // Walking backward means a removal never shifts an index still to be visited.
                for (int i = mEventList.size() - 1; i >= 0; i--) {
                    boolean include = false;
                    for (String d : mDomains) {
                        // An entry is kept only when its domain equals a selected tag. The
                        // all-item value never matches, so a selection of only that value removes
                        // every entry; a null mDomains keeps them all.
                        if (!d.equals(mContext.getString(R.string.all_item_value))
                                && mEventList.get(i).domain.equals(d)) {
                            include = true;
                            break;
                        }
                    }
                    if (!include)
                        mEventList.remove(i);
                }
            }
        }

        private void search() {
            if (mEventList != null && mSearchQuery != null) {
                // The match ignores case in the default locale. Example: the query Jazz becomes
                // jazz and keeps an entry titled Summer jazz night.
                String query = mSearchQuery.toLowerCase(Locale.getDefault());
                for (int i = mEventList.size() - 1; i >= 0; i--) {
                    WebEntry e = mEventList.get(i);
                    String title = e.title, teaser = e.teaser, body = e.body;
                    // An entry is removed only when none of title, teaser or body contains the
                    // query; a null field counts as no match.
                    if ((title == null || !title.toLowerCase(Locale.getDefault()).contains(query))
                            && (teaser == null || !teaser.toLowerCase(Locale.getDefault()).contains(query))
                            && (body == null || !body.toLowerCase(Locale.getDefault()).contains(query)))
                        mEventList.remove(i);
                }
            }
        }

        @Override
        public void deliverResult(AsyncResult<List<WebEntry>> result) {
            // The loading flag is cleared even when the loader is stopped; such a result is
            // dropped but the fragment still sees the load as finished.
            mIsLoading = false;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        @Override
        protected void onStartLoading() {
            // On restart the last result is delivered again instead of reloading, once its load has
            // finished (it holds data or an error); a load cut short by a stop runs again.
            if (mResult != null && (mResult.getData() != null || mResult.hasError())) {
                deliverResult(mResult);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Clears the flag before cancelling, so a cancelled load never leaves isLoading true.
            mIsLoading = false;
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Stops any running load and drops the working list; the cache and the last result are
            // kept.
            onStopLoading();
            mEventList = null;
        }

        public boolean isLoading() {
            return mIsLoading;
        }

        public boolean hasError() {
            return mHasError;
        }
    }

    private static class EventListRowViewBinder {

        private static class ViewHolder {

            private TextView title, subtitle, validFrom, validTo, domain;

        }

        private static void bindEventView(Activity activity, View rootView, WebEntry event) {
            // The holder is created on the first bind of each inflated row and stored in its tag.
            ViewHolder views = (ViewHolder) rootView.getTag();
            if (views == null) {
                views = new ViewHolder();
                rootView.setTag(views);
                views.title = (TextView) rootView.findViewById(R.id.event_title);
                views.subtitle = (TextView) rootView.findViewById(R.id.event_subtitle);
                views.validFrom = (TextView) rootView.findViewById(R.id.event_valid_from);
                views.validTo = (TextView) rootView.findViewById(R.id.event_valid_to);
                views.domain = (TextView) rootView.findViewById(R.id.event_domain);
            }
            views.title.setText(event.title);
            // The subtitle comes from the teaser, else the body, else an empty string, and is
            // rendered as HTML.
            String subtitle = "";
            if (event.teaser != null)
                subtitle = event.teaser;
            else if (event.body != null)
                subtitle = event.body;
            views.subtitle.setText(Html.fromHtml(subtitle));
            views.validFrom.setText(StringFormatters.dateToString(event.validFrom));
            // The end date is hidden when the comparator from getTimeIgnoringComparator reports
            // the two dates equal. Visibility is set in both branches because a recycled row may
            // carry the other state.
            if (Comparators.getTimeIgnoringComparator().compare(event.validFrom, event.validTo) == 0)
                views.validTo.setVisibility(View.GONE);
            else {
                views.validTo.setText(StringFormatters.dateToString(event.validTo));
                views.validTo.setVisibility(View.VISIBLE);
            }
            // The domain label comes from UIUtils, given the partners manager and the entry's
            // domain.
            views.domain.setText(UIUtils.getInstance().getLocalizedDomain(
                    ((App) activity.getApplication()).getPartnersManager(), event.domain));
        }
    }

}
