/*
 * Shows a pull-to-refresh list of news entries fetched by one background loader, narrowed to the
 * selected partner domains and an optional text search. The fragment keeps the filter (saved in
 * the default shared preferences) and the search query. Each refresh path re-initialises the
 * loader with them and forces a load. onLoadFinished then swaps the loader's list into the adapter
 * and picks the content, empty or error status. The loader keeps an unfiltered copy of the last
 * server list, so a filter or search change can be reapplied without a network call. The host
 * activity must implement Callbacks: it receives row clicks and supplies the image loader that
 * draws thumbnails.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.util.LogUtils.LOGD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import edu.dorrira.ictutils.library.network.ImageLoaderManager;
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

public class NewsListFragment extends BaseRefreshableListFragment
        implements LoaderManager.LoaderCallbacks<AsyncResult<List<WebEntry>>>,
        RefreshableFragment, FilterableFragment {

    /**
     * Contract the host activity must implement; onAttach enforces it and stores the activity in
     * mCallbacks.
     */
    public static interface Callbacks {
        public void onNewsSelected(WebEntry news);

        /**
         * Returns the ImageLoaderManager instance.
         */
        public ImageLoaderManager getImageLoaderManager();
    }

    /**
     * Loader ID of the news list.
     */
    private static final int NEWS_LIST_LOADER_ID = 1;

    /**
     * Bundle key for the search query; onSaveInstanceState writes it and onCreateView reads it
     * back.
     */
    private static final String STATE_SEARCH_QUERY = "search_query";
    private static final String TAG = LogUtils.makeLogTag(NewsListFragment.class);
    /**
     * This flag indicates whether the fragment should refresh its list as soon
     * as possible. It is checked in onResume.
     */
    private boolean mRefreshOnStart = false;

    /**
     * Backing list of the adapter; onLoadFinished replaces it with the loader's result list rather
     * than copying items into it.
     */
    private List<WebEntry> mNewsList = new ArrayList<>();
    private NewsListAdapter mNewsListAdapter = new NewsListAdapter();

    private Callbacks mCallbacks;
    private MenuItem mFilterMenuItem;
    /**
     * Selected partner tags, null until onCreateView reads them; a selection as long as the full
     * partner list counts as unfiltered in setupFilterMenuItem.
     */
    private String[] mFilter;
    private String mSearchQuery;

    /**
     * No-op placeholder used before onAttach and after onDetach, so mCallbacks is never null; it
     * returns null for the image loader.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onNewsSelected(WebEntry news) {
        }

        @Override
        public ImageLoaderManager getImageLoaderManager() {
            return null;
        }
    };

    public NewsListFragment() {
        // Set here so callbacks fired before attachment reach the placeholder.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");
        super.onCreate(savedInstanceState);
        //Set the custom adapter
        setListAdapter(mNewsListAdapter);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGD(TAG, "onCreateView(" + (savedInstanceState != null) + ")");
        //TODO understand why I have to do this
        if(savedInstanceState != null ) {
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
        }
        // The stored filter string defaults to all partner tags joined together, so on first run
        // every partner is selected; it must be set before initLoader in onActivityCreated passes
        // it to the loader.
        mFilter = StringFormatters.arrayFromString(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("filter_list_news_list", StringFormatters.stringFromList(((App)getActivity().getApplication()).getPartnersManager().getPartnersTags(false))));
        // Does nothing while the menu item is still null; onCreateOptionsMenu calls it again once
        // the item exists.
        setupFilterMenuItem();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGD(TAG, "onActivityCreated(" + (savedInstanceState != null) + ")");
        super.onActivityCreated(savedInstanceState);
        // On first call this builds the loader through onCreateLoader with the current filter and
        // query; after a configuration change it reconnects to the existing loader instead.
        getLoaderManager().initLoader(NEWS_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        LOGD(TAG, "onAttach");
        super.onAttach(activity);

        // Fails at attach time rather than at the first callback.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        LOGD(TAG, "onDetach");
        super.onDetach();
        // Back to the no-op callbacks so nothing reaches a detached activity.
        mCallbacks = sDummyCallbacks;
        // Tells the list its data is no longer valid now that the host is gone.
        mNewsListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGD(TAG, "onViewCreated(" + (savedInstanceState != null) + ")");
        super.onViewCreated(view, savedInstanceState);
        // Set the background color of the whole View
        view.setBackgroundColor(Color.WHITE);
        // Set the cache color hint of the ListView to match the background
        ListView listView = getListView();
        listView.setCacheColorHint(Color.WHITE);
        // getDimension returns pixels as a float; the cast truncates it.
        int dividerThickness = (int) getResources().getDimension(R.dimen.divider_thickness_slim);
        listView.setDividerHeight(dividerThickness);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_news_list);
    }

    @Override
    public void onResume() {
        LOGD(TAG, "onResume");
        super.onResume();

        // The flag is consumed once: a forced reload with force true fetches from the server, then
        // the flag is cleared.
        if (mRefreshOnStart) {
            // Refresh if mRefreshOnStart has been set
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
        inflater.inflate(R.menu.news_list, menu);
        setupSearchMenuItem(menu);
        // Kept so setupFilterMenuItem can switch the icon whenever the filter changes.
        mFilterMenuItem = menu.findItem(R.id.menu_filter);
        setupFilterMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                // Builds parallel arrays, index by index: label x is partner x's name and value x
                // its tag. The current selection is passed so the dialog opens preselected.
                List<WSPartner> items = ((App) getActivity().getApplication()).getPartnersManager().getPartnersOrdered(true);
                String[] filterLabels = new String[items.size()];
                String[] filterValues = new String[items.size()];
                int x = 0;
                for(WSPartner p : items) {
                    filterLabels[x] = p.name;
                    filterValues[x] = p.tag;
                    x++;
                }
                FilterDialogFragment.newInstance(filterLabels, filterValues, mFilter, true)
                        .show(getActivity().getSupportFragmentManager(), "filter_ dialog");
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only written while attached; otherwise the bundle has no query and onCreateView leaves
        // mSearchQuery null.
        if(isAdded()){
            outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Force the fragment to update its state
     * (hit the servers to update the list)
     */
    @Override
    public void setRefreshOnStart(boolean refreshOnStart) {
        // Read and cleared in onResume.
        mRefreshOnStart = refreshOnStart;
    }

    /**
     * Triggers a refresh of the content.
     */
    @Override
    public void refresh() {
        // shouldForce true, so this runs even while a load is in flight; force true goes to the
        // server.
        refresh(true, true, true);
    }

    /**
     * Triggers a refresh of the content.
     */
    public void refresh(boolean hideList, boolean force) {
        // shouldForce false, so the call is dropped while isNewsListLoading reports busy.
        refresh(false, hideList, force);
    }

    /**
     * Triggers a refresh of the content.
     */
    public void refresh(boolean shouldForce, boolean hideList, boolean force) {
        // Unless forced, this is skipped when the loader is loading, missing, or the fragment is
        // detached. init pushes the current filter and query into the loader and chooses server
        // (force true) or cache (force false); loadResults then starts the load. Example:
        // setFilter calls refresh(true, true, false), which passes the busy check and re-filters
        // the cached list with the new domains.
        if (!isNewsListLoading() || shouldForce) {
            if (isAdded()) {
                // Restart the newsList in background
                // Specify in the argument force whether to refresh or load data
                Loader loader = getLoaderManager().getLoader(NEWS_LIST_LOADER_ID);
                ((NewsListLoader) loader).init(getActivity(), force, mFilter, mSearchQuery);
            }

            // Call the loader
            loadResults();
        }
    }

    @Override
    public void setFilter(String[] filter) {
        // Saves the tags under the same preference key that onCreateView reads, updates the filter
        // icon and re-filters from the loader's cache without a server call.
        mFilter = filter;

        //TODO resolve this to avoid using magic values
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("filter_list_news_list", StringFormatters.stringFromArray(mFilter)).commit();
        setupFilterMenuItem();
        refresh(true, true, false);
    }

    public void setSearchQuery(String searchQuery) {
        // A null query disables searching, since the loader's search step skips on null; the
        // reload uses the cache.
        mSearchQuery = searchQuery;
        refresh(true, true, false);
    }

    /**
     * Requests the NewsListLoader to load results in background.
     */
    public void loadResults() {
        // A no-op when detached or when the loader does not exist yet.
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(NEWS_LIST_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }

    /**
     * PullToRefresh action, called when the list is pulled down.
     */
    @Override
    public void onRefresh() {
        // Not forced past the busy check, so a pull during a running load is ignored; force true
        // fetches from the server.
        refresh(true, true);
    }

    /**
     * Event fired when an item is clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stop any pending activity before to leave this fragment
        if (isNewsListLoading()) {
            // Cuts short a running load before the host handles the selection.
            stopLoading();
        }

        // Reads the entry through the ListView, so the adapter's current list decides which entry
        // was clicked.
        WebEntry news = (WebEntry) l.getItemAtPosition(position);

        // Notify the host activity that a news has been selected
        if (news != null) {
            mCallbacks.onNewsSelected(news);
        }
    }

    private void stopLoading() {
        getLoaderManager().getLoader(NEWS_LIST_LOADER_ID).stopLoading();
        // A stopped loader drops every later result, so it is started again at once; a load cut
        // short this way runs again.
        getLoaderManager().getLoader(NEWS_LIST_LOADER_ID).startLoading();
        // The interrupted load will not report back, so the status is set to content here.
        setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
    }

    /**
     * Called when a new Loader must be created.
     */
    @Override
    public Loader<AsyncResult<List<WebEntry>>> onCreateLoader(int id, Bundle args) {
        // Created with forceRefresh true, so the first load always goes to the server, since no
        // cache exists yet.
        return new NewsListLoader(getActivity(), true, mFilter, mSearchQuery);
    }

    /**
     * This is the Loader Callback executed when the Loader has finished
     * loading the newsList from the server.
     *
     * @param listLoader - The loader
     */
    @Override
    public void onLoadFinished(Loader<AsyncResult<List<WebEntry>>> listLoader,
                               AsyncResult<List<WebEntry>> result) {

        LOGD(TAG, "onLoadFinished");

        // Checks the loader's error flag, not the result, and keeps the previous list on screen
        // behind the error view.
        if (newsListHasError()) {
            // Error retrieving the newsList from the server
            setFragmentStatus(FragmentStatus.ERROR_GENERAL, null);
        } else {
            // update newsList data
            if (result.getData() != null) {
                // Null data leaves the previous list in place.
                mNewsList = result.getData();
                mNewsListAdapter.notifyDataSetChanged();
            }
            // The newsList list view is always visible
            setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
            // Set after SHOWING_CONTENT, so an empty list ends on the empty status.
            if (mNewsList.isEmpty()) {
                setFragmentStatus(FragmentStatus.ERROR_EMPTY, null);
            }
            updateSwipeContainerStatus();
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<List<WebEntry>>> listLoader) {
    }

    @Override
    protected ListView getList(LayoutInflater inflater) {
        // A plain ListView for the base class, created with the activity as context.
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
        // Inflated without attaching; the base class decides where the empty view goes.
        View v = inflater.inflate(R.layout.layout_emtpy, container, false);
        TextView emptyTxt = (TextView) v.findViewById(R.id.txt_base_emptymsg);
        emptyTxt.setText(R.string.empty_news_list);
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
        // Compares counts only: with 5 partners and 3 tags selected the active-filter icon is
        // shown; with all 5 selected, the plain icon.
        if (mFilter != null && mFilterMenuItem != null) {
            String[] resourceDomainLabels = StringFormatters.stringArrayFromList(((App) getActivity().getApplication()).getPartnersManager().getPartnersNames(false));
            int resourcesLength = resourceDomainLabels.length;
            //check if the user have filtered the list
            mFilterMenuItem.setIcon(mFilter.length == resourcesLength ? R.drawable.abc_ic_filter_white : R.drawable.abc_ic_filter_active_white);
        }
    }

    private void setupSearchMenuItem(Menu menu) {
        // Wires expand and collapse, text colour, restoring a saved query and submit handling for
        // the search item.
        MenuItem searchMenuItem = menu.findItem(R.id.menu_news_search);
        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Switches to the title-only theme while search is open and back to the main
                    // theme on collapse.
                    getActivity().setTheme(R.style.MainThemeTitleOnly);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    getActivity().setTheme(R.style.MainTheme);
                    // Collapsing clears the query and reloads from the cache.
                    setSearchQuery(null);
                    return true;
                }
            });

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            SearchView.SearchAutoComplete searchSrcTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchSrcTextView.setTextColor(getResources().getColor(android.R.color.white));

            if (searchView != null) {
                // Restores a query saved before recreation; passing false to setQuery fills the
                // box without submitting, so no extra load is started.
                if(mSearchQuery != null){
                    MenuItemCompat.expandActionView(searchMenuItem);
                    searchView.setQuery(mSearchQuery, false);
                }
                // Only a submit changes the query; typing alone does not filter.
                searchView.setOnQueryTextListener(onQuerySubmit());
            }
        }
    }

    /**
     * Returns true if the news list loader is loading or not available, false otherwise.
     */
    private boolean isNewsListLoading() {
        //Check if the fragment is alive
        if (isAdded()) {
            // If the News List Loader is working
            // don't allow to make a new request
            Loader loader = getLoaderManager().getLoader(NEWS_LIST_LOADER_ID);
            // The flag is true from init until deliverResult or onStopLoading; a missing loader or
            // a detached fragment also counts as busy, so unforced refreshes do nothing then.
            if (loader != null) {
                return ((NewsListLoader) loader).isLoading();
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Reports false when detached or when no loader exists, so onLoadFinished then takes the
     * normal path.
     */
    private boolean newsListHasError() {
        //Check if the fragment is alive
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(NEWS_LIST_LOADER_ID);
            if (loader != null) {
                return ((NewsListLoader) loader).hasError();
            }
        }
        return false;
    }

    private SearchView.OnQueryTextListener onQuerySubmit() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        };
    }

    /**
     * Row view references, stored in each row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView title;
        private ImageView icon;
        private TextView subtitle;
        private TextView validFrom;
        private TextView domain;
    }

    private static class NewsListRowViewBinder {
        /**
         * Sets the partner's local image first as a placeholder, then asks the image loader to
         * replace it with the entry's thumbnail; the listener ignores every loading event.
         */
        private static void bindNewsView(Activity activity, ViewHolder viewHolder, WebEntry news, ImageLoaderManager imageLoaderManager) {
            viewHolder.title.setText(UIUtils.toUpperCase(news.title));
            viewHolder.icon.setImageResource(((App) activity.getApplication()).getPartnersManager().findPartnerByTag(news.domain).imageId);
            imageLoaderManager.displayImage(news.getThumbnailImageUrl(), viewHolder.icon, ImageLoaderManager.getDefaultDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            viewHolder.subtitle.setText(news.subtitle);
            viewHolder.validFrom.setText(StringFormatters.dateToString(news.validFrom));
            // The domain label comes from UIUtils using the partner manager and the entry's domain
            // tag.
            viewHolder.domain.setText(UIUtils.getInstance().getLocalizedDomain(((App) activity.getApplication()).getPartnersManager(), news.domain));
        }
    }

    private class NewsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNewsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNewsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the entry's id field, so two entries whose ids hash alike get
            // the same row id.
            return mNewsList.get(position).id.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final WebEntry news = (WebEntry) getItem(position);

            if (convertView == null) {
                // Inflates a new row and caches its holder only when no recycled view is offered.
                convertView = getLayoutInflater(null).inflate(
                        R.layout.list_item_news, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.news_title);
                holder.icon = (ImageView) convertView.findViewById(R.id.news_icon);
                holder.subtitle = (TextView) convertView.findViewById(R.id.news_subtitle);
                holder.validFrom = (TextView) convertView.findViewById(R.id.news_valid_from);
                holder.domain = (TextView) convertView.findViewById(R.id.news_domain);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NewsListRowViewBinder.bindNewsView(getActivity(), holder, news, mCallbacks.getImageLoaderManager());
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the fragment passes its parameters in
     * through init. It fetches from the server or copies its cache, then filters and searches in
     * place.
     */
    private static class NewsListLoader extends AsyncTaskLoader<AsyncResult<List<WebEntry>>> {

        // The application context: a loader kept across a configuration change must not hold the
        // activity.
        Context mContext;
        /**
         * True fetches from the server; false reuses mNewsListCache when it exists.
         */
        boolean mRefreshData;

        /**
         * The news are passed to the Activity as an AsyncResult object
         */
        AsyncResult<List<WebEntry>> mResult;

        List<WebEntry> mNewsList;
        String mSearchQuery;

        /**
         * Unfiltered copy of the last successful server list; each cache load works on a fresh
         * copy so filtering never shrinks the cache.
         */
        List<WebEntry> mNewsListCache;
        String[] mDomains;
        private boolean mHasError;
        private boolean mIsLoading;

        /**
         * Credential failures in the current attempt; it allows exactly one re-login retry.
         */
        private int mNumAuthExceptions;

        public NewsListLoader(Activity activity, boolean forceRefresh, String[] domains, String searchQuery) {
            super(activity);

            init(activity, forceRefresh, domains, searchQuery);
        }

        private void init(Activity activity, boolean refreshData, String[] domains, String searchQuery) {
            mContext = activity.getApplicationContext();
            mHasError = false;
            // Set at once so isNewsListLoading reports busy between refresh and the end of the
            // load.
            mIsLoading = true;
            mRefreshData = refreshData;
            mDomains = domains;
            mSearchQuery = searchQuery;
            // A new request gets a fresh retry allowance.
            mNumAuthExceptions = 0;
        }

        /**
         * This method is where all the work is done.
         * Do not call this method directly: call loader.forceLoad() instead.
         */
        @Override
        public AsyncResult<List<WebEntry>> loadInBackground() {
            LOGD(TAG, "loadInBackground");
            mIsLoading = true;
            // Reset here and not only in init, which may run while an earlier load still sets it.
            mHasError = false;
            // Create the AsyncResult object that will be returned to the
            // Activity
            mResult = new AsyncResult<List<WebEntry>>();

            // Example: after a filter change init sets mRefreshData false; with a cache present
            // the list is copied from it and no request is made.
            if (!mRefreshData && mNewsListCache != null) {
                mNewsList = new ArrayList<>(mNewsListCache);
            } else {
                try {
                    // The application context is cast to App for its API client and settings.
                    App app = (App) mContext;
                    String tgt = null;
                    // The ticket stays null when not signed in. When signed in but no ticket is
                    // stored, a new one is requested with the saved domain, username and password.
                    if (AccountUtils.isAuthenticated(mContext)) {
                        tgt = AccountUtils.getTgt(mContext);
                        if(TextUtils.isEmpty(tgt)) {
                            String domain = AccountUtils.getDomain(mContext);
                            String username = AccountUtils.getUsername(mContext);
                            String password = AccountUtils.getPassword(mContext);
                            tgt = AccountUtils.getTicketGrantingTicket(mContext, domain, username, password);
                        }
                    }

                    // Requests news for the language code and the app's date window, with both
                    // bounds formatted as "yyyy-MM-dd'T'HH:mm:ss".
                    mNewsList = app.getSSTHttpApi().newsList(tgt, app.getPartnersManager(), app.getLanguageCode(),
                            StringFormatters.dateToString(app.getNewsMinDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                            StringFormatters.dateToString(app.getNewsMaxDate(), "yyyy-MM-dd'T'HH:mm:ss")
                    );
                    // The cache copy is taken before filter and search remove entries.
                    mNewsListCache = new ArrayList<>(mNewsList);
                    mHasError = false;
                    mNumAuthExceptions = 0;
                } catch (SSTCredentialsException e) {
                    e.printStackTrace();
                    // On the first credential failure the stored ticket is dropped and a new one
                    // requested. An empty ticket signs the user out and broadcasts a logout
                    // intent, adding a reason only when all credentials were filled. The count is
                    // then raised and the whole load runs again. A second failure in the same
                    // chain records the exception and sets the error flag instead.
                    if(mNumAuthExceptions == 0) {
                        AccountUtils.invalidateTgt(mContext);
                        String domain = AccountUtils.getDomain(mContext);
                        String username = AccountUtils.getUsername(mContext);
                        String password = AccountUtils.getPassword(mContext);
                        String tgt = AccountUtils.getTicketGrantingTicket(mContext, domain, username, password);
                        if ("".equals(tgt)) {
                            Intent intent = new Intent("it.pelsarex.sns.android.action.LOGGED_OUT");
                            if(AccountUtils.credentialsAreFilled(domain, username, password)) {
                                intent.putExtra("it.pelsarex.sst.android.extra.LOGOUT_REASON", mContext.getString(R.string.login_error));
                            }
                            AccountUtils.signOut(mContext);
                            mContext.sendBroadcast(intent);
                        }
                        mNumAuthExceptions++;
                        // The retry's result is returned as it stands; filter and search run
                        // inside the retry, so they are not applied twice.
                        return loadInBackground();
                    } else {
                        mResult.setException(e);
                        mHasError = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    mResult.setException(e);
                    mHasError = true;
                }
            }
            // Domain filtering runs first, then the text search, both in place on mNewsList.
            filter();
            search();

            mResult.setData(mNewsList);
            LOGD(TAG, "Exiting loadInBackground");
            return mResult;
        }

        private void filter() {
            if (mNewsList != null && mDomains != null) {//filter result set
                boolean include;
                // Walks backwards so removing index i does not shift entries not yet visited. An
                // entry stays only if its domain equals a selected tag other than the "all" value,
                // which never matches. A null mDomains skips filtering; an empty array removes
                // every entry.
                for (int i = mNewsList.size() - 1; i >= 0; i--) {
                    WebEntry news = mNewsList.get(i);
                    include = false;
                    for (String d : mDomains) {
                        if (!d.equals(mContext.getString(R.string.all_item_value)) && news.domain.equals(d)) {
                            include = true;
                            break;
                        }
                    }
                    if (!include) {
                        mNewsList.remove(i);
                    }
                }
            }
        }

        private void search() {
            if(mNewsList != null && mSearchQuery != null) {
                // Case-insensitive using the default locale: an entry stays if its title, teaser
                // or body contains the query, and null fields count as no match. Example: the
                // query "Rain" keeps an entry whose teaser reads "heavy rain".
                String needle = mSearchQuery.toLowerCase(Locale.getDefault());
                for(int i = mNewsList.size() - 1; i >= 0; i--) {
                    WebEntry news = mNewsList.get(i);
                    String title = news.title;
                    String teaser = news.teaser;
                    String body = news.body;
                    if(
                            (title == null || !title.toLowerCase(Locale.getDefault()).contains(needle)) &&
                            (teaser == null || !teaser.toLowerCase(Locale.getDefault()).contains(needle)) &&
                            (body == null || !body.toLowerCase(Locale.getDefault()).contains(needle))
                    ) {
                        mNewsList.remove(i);
                    }
                }
            }
        }

        /**
         * Called when the background thread has finished loading the newsList
         * objects.
         */
        @Override
        public void deliverResult(AsyncResult<List<WebEntry>> result) {
            LOGD(TAG, "deliverResult");
            // The flag is cleared even when the result is dropped because the loader is stopped.
            mIsLoading = false;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        /**
         * Called when the Loader starts.
         */
        @Override
        protected void onStartLoading() {
            LOGD(TAG, "onStartLoading");

            // Redelivers the last result on restart instead of fetching again, once its load has
            // finished (it holds data or an error); a load cut short by a stop runs again.
            if (mResult != null && (mResult.getData() != null || mResult.hasError())) {
                deliverResult(mResult);
            } else {
                forceLoad();
            }
        }

        /**
         * Called when the we want to stop the loader.
         */
        @Override
        protected void onStopLoading() {
            LOGD(TAG, "onStopLoading");
            // Cleared before cancelling, so the fragment no longer sees a load in progress.
            mIsLoading = false;
            // Cancel the loading
            cancelLoad();
        }

        @Override
        protected void onReset() {
            LOGD(TAG, "onReset");
            // After the base reset, any running load is cancelled and the result list reference is
            // dropped.
            super.onReset();

            // Cancel the loading
            onStopLoading();
            // Remove any reference
            mNewsList = null;
        }

        public boolean isLoading() {
            return mIsLoading;
        }

        public boolean hasError() {
            return mHasError;
        }
    }
}
