/*
 * Shows kiosk web entries in a pull-to-refresh list, loaded by one AsyncTaskLoader that fetches
 * entries from the web API, merges in locally stored entries, sorts them and filters them by
 * partner tag and, optionally, by whether a cached file exists. The action bar list navigation
 * switches between all entries and only locally stored ones. In the local view, long clicks (and
 * clicks once a mode is open) toggle a selection that drives a contextual action mode, whose
 * delete action opens a confirmation dialog; deletion itself runs in onDeleteConfirmed. The
 * fragment and the loader share the filter array and the local-only flag: refresh pushes both into
 * the existing loader through init before forcing a load. The selection is a sparse boolean map
 * keyed by adapter index and is saved and restored with the instance state.
 */
package it.pelsarex.sst.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import edu.dorrira.ictutils.library.network.ImageLoaderManager;
import edu.dorrira.ictutils.library.pulltorefresh.BaseRefreshableListFragment;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.util.AccountUtils;
import it.pelsarex.sst.android.util.AsyncResult;
import it.pelsarex.sst.android.util.SparseBooleanArrayParcelable;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.model.WSPartner;
import it.pelsarex.sst.model.WebEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static edu.dorrira.ictutils.library.network.ImageLoaderManager.getDefaultDisplayImageOptions;
import static it.pelsarex.sst.android.util.Comparators.getWebEntryValidFromDescComparator;
import static it.pelsarex.sst.android.util.LogUtils.LOGD;
import static it.pelsarex.sst.android.util.LogUtils.LOGE;
import static it.pelsarex.sst.android.util.LogUtils.makeLogTag;
import static it.pelsarex.sst.android.util.SerializationUtils.loadWebEntries;
import static it.pelsarex.sst.android.util.SerializationUtils.removeLocalWebEntry;
import static it.pelsarex.sst.android.util.StringFormatters.arrayFromString;
import static it.pelsarex.sst.android.util.StringFormatters.dateToString;
import static it.pelsarex.sst.android.util.StringFormatters.stringArrayFromList;
import static it.pelsarex.sst.android.util.StringFormatters.stringFromArray;
import static it.pelsarex.sst.android.util.StringFormatters.stringFromList;
import static it.pelsarex.sst.android.util.UIUtils.getInstance;
import static it.pelsarex.sst.android.util.UIUtils.toUpperCase;

/**
 * Fragment displaying the list of kiosk items.
 */
public class KioskListFragment extends BaseRefreshableListFragment
        implements LoaderManager.LoaderCallbacks<AsyncResult<List<WebEntry>>>,
        DeleteableListItemsFragment, RefreshableFragment,
        ActionBar.OnNavigationListener, AdapterView.OnItemLongClickListener,
        FilterableFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_SHOW_ONLY_LOCAL_ITEMS =
            "list_show_only_local_items";
    private static final String STATE_ACTION_MODE_ENABLED =
            "action_mode_enabled";
    private static final String STATE_SELECTED_ITEMS = "selected_items";

    /**
     * The fragment uses only this loader; every getLoader lookup below uses this id.
     */
    private static final int KIOSK_LOADER_ID = 0;

    /**
     * One-shot flag: set through setRefreshOnStart and cleared after the refresh it triggers in
     * onResume.
     */
    private boolean mRefreshOnStart = false;
    /**
     * Rows the adapter reads directly; replaced by each loader result whose data is not null.
     */
    private List<WebEntry> mKioskList = new ArrayList<>();

    private KioskListAdapter mKioskAdapter = new KioskListAdapter();
    /**
     * Selected rows keyed by adapter index (the header row is not counted); only true values are
     * stored, so size() is the selection count.
     */
    private SparseBooleanArrayParcelable mSelectedItemsIds =
            new SparseBooleanArrayParcelable();

    /**
     * False shows all entries (navigation item 0); true shows only entries whose file is stored
     * locally.
     */
    private boolean mShowOnlyLocalItems;

    /**
     * Non-null while the contextual action mode is open; onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    /**
     * Partner tags to show; read from a preference in onCreateView and replaced by setFilter.
     */
    private String[] mFilter;

    /**
     * Stays null until onCreateOptionsMenu runs, and setupFilterMenuItem does nothing while it is
     * null.
     */
    private MenuItem mFilterMenuItem;

    private static final String TAG =
            makeLogTag(KioskListFragment.class);

    /**
     * The host activity must implement these; onAttach throws otherwise.
     */
    public interface Callbacks {
        void onKioskItemSelected(WebEntry webEntry);
        ImageLoaderManager getImageLoaderManager();
    }

    /**
     * No-op callbacks used before attach and after detach, so mCallbacks itself is never null;
     * this version's getImageLoaderManager returns null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onKioskItemSelected(WebEntry webEntry) {
        }

        @Override
        public ImageLoaderManager getImageLoaderManager() {
            return null;
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the filter menu item is never set
        // up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGD(TAG, "onCreateView(" + (savedInstanceState != null) + ")");
        if (savedInstanceState != null) {
            /* UI state restoration */
            mShowOnlyLocalItems = savedInstanceState.
                    getBoolean(STATE_SHOW_ONLY_LOCAL_ITEMS, false) ;
            // Reopens the contextual action mode only if one was open when the state was saved.
            mActionMode = savedInstanceState
                    .getBoolean(STATE_ACTION_MODE_ENABLED) ?
                    ((ActionBarActivity) getActivity())
                            .startSupportActionMode(new ActionModeCallback()) :
                    null;
            if (mActionMode != null) {
                // The selection is read back only with the action mode, because ending the mode
                // clears the selection anyway.
                mSelectedItemsIds = savedInstanceState
                        .getParcelable(STATE_SELECTED_ITEMS);
                // The title is the selected count plus a singular or plural label, e.g. 1 gives "1
                // " with the one-selected string and 3 gives "3 " with the multiple string; the
                // count is read from the selection restored just above.
                mActionMode.setTitle(
                        String.valueOf(mKioskAdapter.getSelectedCount()) +
                                " " +
                                ((mKioskAdapter.getSelectedCount() > 1) ?
                                        getString(R.string
                                                .multiple_selection_multiple_selected) :
                                        getString(R.string
                                                .multiple_selection_one_selected)));
            }
        } else {
            // A fresh start always opens on the all-entries view.
            mShowOnlyLocalItems = false;
        }
        // The filter is stored as one string; the default joins every partner tag, so on first use
        // every partner is shown.
        mFilter = arrayFromString(
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("filter_list_kiosk_list",
                                stringFromList(((App) getActivity()
                                        .getApplication())
                                        .getPartnersManager()
                                        .getPartnersTags(false))));

        // This call may run before the menu exists, in which case it does nothing;
        // onCreateOptionsMenu calls it again.
        setupFilterMenuItem();

        // The real adapter is set in onViewCreated, after the header row has been added to the
        // list.
        setListAdapter(null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGD(TAG, "onActivityCreated(" + (savedInstanceState != null) + ")");
        super.onActivityCreated(savedInstanceState);
        // Creates the KioskLoader through onCreateLoader with the current filter and view mode, or
        // reconnects to the one kept across a configuration change.
        getLoaderManager().initLoader(KIOSK_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        LOGD(TAG, "onAttach");
        super.onAttach(activity);
        // Fails fast at attach so later mCallbacks calls can always be cast-free.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        LOGD(TAG, "onDetach");
        super.onDetach();
        // Swapping back to the no-op callbacks keeps later adapter calls from reaching the
        // detached activity.
        mCallbacks = sDummyCallbacks;
        mKioskAdapter.notifyDataSetInvalidated();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGD(TAG, "onViewCreated(" + (savedInstanceState != null) + ")");
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        // An invisible copy of the header layout added by setupMainSwipeHeaderLayout reserves that
        // header's height at the top of the list; it also shifts every list position one above the
        // adapter index.
        View dateDropDown = getLayoutInflater(null)
                .inflate(R.layout.kiosk_skirt, null);
        dateDropDown.setVisibility(View.INVISIBLE);
        listView.addHeaderView(dateDropDown);
        listView.setHeaderDividersEnabled(false);
        listView.setDividerHeight((int) getResources()
                .getDimension(R.dimen.divider_thickness_slim));

        // Row highlighting comes from mSelectedItemsIds in getView, not from the list's own
        // checked state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(this);
        // The adapter is set only after addHeaderView so the header row is in place before any
        // rows are bound.
        setListAdapter(mKioskAdapter);

        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setTitle("");

        setupNavigationMenuItem();
    }

    @Override
    public void onResume() {
        LOGD(TAG, "onResume");
        super.onResume();
        // Runs a non-forced refresh that fetches from the web, then clears the flag so it happens
        // once.
        if (mRefreshOnStart) {
            refresh(true, true);
            mRefreshOnStart = false;
        }
    }

    @Override
    public void onStop() {
        LOGD(TAG, "onStop()");
        if (mActionMode != null) {
            // End all opened ActionModes on Stop to avoid having them around
            // when we return to the application
            mActionMode.finish();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Spinner entries for the action bar list navigation; position 0 means all entries and any
        // other position means local only, as onNavigationItemSelected reads it.
        final ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.two_lines_spinner_item,
                android.R.id.text1,
                getResources().getStringArray(R.array.kiosk_nav_list));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);

        inflater.inflate(R.menu.kiosk_list, menu);
        // Now that the menu item exists, its icon can reflect the current filter.
        mFilterMenuItem = menu.findItem(R.id.menu_filter);
        setupFilterMenuItem();
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setListNavigationCallbacks(spinnerAdapter, this);
        // Re-selects the item matching mShowOnlyLocalItems only while list navigation is active,
        // since the navigation callbacks were just replaced.
        if (((ActionBarActivity) getActivity()).getSupportActionBar()
                .getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            setupNavigationMenuItem();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The dialog gets two parallel arrays, partner names as labels and tags as values at
            // the same index, plus the current filter as the preselection.
            case R.id.menu_filter:
                /* Extract list of partners */
                List<WSPartner> partnersOrdered =
                        ((App) getActivity().getApplication())
                                .getPartnersManager().getPartnersOrdered(true);

                String[] filterLabels = new String[partnersOrdered.size()];
                String[] filterValues = new String[partnersOrdered.size()];

                int x = 0;
                for (WSPartner partner : partnersOrdered) {
                    filterLabels[x] = partner.name;
                    filterValues[x] = partner.tag;
                    ++x;
                }

                FilterDialogFragment
                        .newInstance(filterLabels, filterValues, mFilter, true)
                        .show(getActivity().getSupportFragmentManager(),
                                "filter_dialog");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When not attached nothing is written, so a restore falls back to the all-entries view
        // with no action mode.
        if (isAdded()) {
            outState.putBoolean(STATE_SHOW_ONLY_LOCAL_ITEMS,
                    mShowOnlyLocalItems);
            // Save UI state changes to the savedInstanceState.
            // This bundle will be passed to onCreate on next call.
            outState.putBoolean(STATE_ACTION_MODE_ENABLED,
                    mActionMode != null);
            // The selection is saved even with no action mode open, but onCreateView reads it back
            // only when the mode flag is true.
            outState.putParcelable(STATE_SELECTED_ITEMS,
                    new SparseBooleanArrayParcelable(mSelectedItemsIds));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Forced refresh that fetches from the web, run even while a load is in progress.
     */
    @Override
    public void refresh() {
        refresh(true, true, true);
    }

    /**
     * Non-forced form: it does nothing while the loader reports a load in progress.
     */
    public void refresh(boolean hideList, boolean fetchFromWeb) {
        refresh(false, hideList, fetchFromWeb);
    }

    /**
     * Order matters: init pushes the current filter and view mode into the existing loader, resets
     * its error flag and marks it loading, and only then does loadResults force the load;
     * isKioskLoading reports true when not attached, so a non-forced call does nothing then.
     */
    public void refresh(boolean forceRefresh, boolean hideList,
                        boolean fetchFromWeb) {
        if (!isKioskLoading() || forceRefresh) {
            if (isAdded()) {
                Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager()
                        .getLoader(KIOSK_LOADER_ID);
                ((KioskLoader) loader).init(getActivity(), fetchFromWeb,
                        mFilter, mShowOnlyLocalItems);
            }
            loadResults();
        }
    }

    /**
     * forceLoad runs loadInBackground again even if the loader already holds a result; it is
     * skipped when no loader exists yet.
     */
    public void loadResults() {
        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager()
                    .getLoader(KIOSK_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh: a non-forced web fetch, ignored if a load is already running.
        refresh(true, true);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Any position other than 0 selects the local-only view; the refresh that follows is
        // forced but skips the web, so the loader reuses its cached server list when it has one.
        mShowOnlyLocalItems = (itemPosition != 0);
        setupNavigationMenuItem();
        refresh(true, true, false);
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With no action mode a click opens the entry; with a mode open it only changes the
        // selection, and only in the local view.
        if (mActionMode == null) {
            WebEntry kioskItem = (WebEntry) l.getItemAtPosition(position);
            if (kioskItem != null) {
                mCallbacks.onKioskItemSelected(kioskItem);
            }
            // Opening an item stops a load in progress and shows the current content instead of
            // the loading state; stopLoading starts the loader again at once.
            if (isKioskLoading()) {
                /* A kiosk item has been selected while the loader was still
                loading. We therefore stop the loading.  */
                stopLoading();
            }
        } else if (mShowOnlyLocalItems) {
            onListItemCheck(position);
        }
    }

    private void stopLoading() {
        // Stopping alone would leave the loader in the stopped state; restarting it lets
        // onStartLoading redeliver a finished result or load again.
        getLoaderManager().getLoader(KIOSK_LOADER_ID)
                .stopLoading();
        // A stopped loader drops every later result, so it is started again at once; a load cut
        // short this way runs again.
        getLoaderManager().getLoader(KIOSK_LOADER_ID).startLoading();
        // Switches the fragment out of its loading state right away, whatever the restarted loader
        // does.
        setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int position, long id) {
        boolean handled;
        // Selection is only possible in the local view; returning false elsewhere leaves the long
        // press unconsumed.
        if (mShowOnlyLocalItems) {
            onListItemCheck(position);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public Loader<AsyncResult<List<WebEntry>>> onCreateLoader(int id,
                                                              Bundle args) {
        // The first load always fetches from the web, using the filter and view mode current at
        // creation.
        return new KioskLoader(getActivity(), true, mFilter,
                mShowOnlyLocalItems);
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<List<WebEntry>>> listLoader,
                               AsyncResult<List<WebEntry>> result) {
        LOGD(TAG, "onLoadFinished");

        // The error state is read from the loader's flag, not from the result; on error the
        // previous list stays in the adapter.
        if (kioskListHasError()) {
            setFragmentStatus(FragmentStatus.ERROR_GENERAL, null);
        } else {
            // A result with null data keeps the previous list.
            if (result.getData() != null) {
                mKioskList = result.getData();
                mKioskAdapter.notifyDataSetChanged();
            }

            // Content is shown first and then replaced by the empty state when no entry survived
            // the filters.
            setFragmentStatus(FragmentStatus.SHOWING_CONTENT, null);

            if (mKioskList.isEmpty()) {
                setFragmentStatus(FragmentStatus.ERROR_EMPTY, null);
            }
            updateSwipeContainerStatus();
        }
    }

    /**
     * Nothing to release: the list the adapter reads is held by the fragment.
     */
    @Override
    public void onLoaderReset(
            Loader<AsyncResult<List<WebEntry>>> listLoader) {
    }

    @Override
    public void setFilter(String[] filter) {
        // The filter is persisted under the key onCreateView reads, then applied with a forced
        // refresh that skips the web so the loader refilters its cached list.
        mFilter = filter;
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("filter_list_kiosk_list",
                        stringFromArray(mFilter)).commit();
        setupFilterMenuItem();
        refresh(true, true, false);
    }

    @Override
    public void setRefreshOnStart(boolean refreshOnStart) {
        mRefreshOnStart = refreshOnStart;
    }

    /**
     * Both notifications run so rows are rebound and the adapter is treated as invalid.
     */
    public void refreshViews() {
        mKioskAdapter.notifyDataSetChanged();
        mKioskAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void setupRootLayout(LayoutInflater inflater, ViewGroup parent,
                                   RelativeLayout layoutRoot) {
        super.setupRootLayout(inflater, parent, layoutRoot);
        layoutRoot.setBackgroundResource(R.drawable.kiosk_bg);
    }

    @Override
    protected void setupMainSwipeHeaderLayout(LayoutInflater inflater,
                                              ViewGroup parent,
                                              FrameLayout mainSwipeHeaderLayout) {
        // This inflation is the visible header; it is added to the RelativeLayout that holds the
        // swipe header layout, not to that layout itself, and the invisible list row from
        // onViewCreated leaves room for it.
        View dateDropDown = getLayoutInflater(null)
                .inflate(R.layout.kiosk_skirt, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout headerParent = (RelativeLayout) mainSwipeHeaderLayout
                .getParent();
        headerParent.addView(dateDropDown, params);
    }

    @Override
    protected Drawable getDivider() {
        return getResources().getDrawable(R.drawable.list_item_divider);
    }

    @Override
    protected ListView getList(LayoutInflater inflater) {
        // A plain ListView; the inflater is not needed.
        return new ListView(getActivity());
    }

    @Override
    protected int getEmptyTextViewId() {
        return R.id.txt_base_emptymsg;
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater, ViewGroup container) {
        // The empty message is set in code, so the shared empty layout can carry the
        // kiosk-specific text.
        View v = inflater.inflate(R.layout.layout_emtpy, container, false);
        ((TextView) v.findViewById(getEmptyTextViewId()))
                .setText(R.string.empty_kiosk_list);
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

    /**
     * Private methods.
     */
    private void setupNavigationMenuItem() {
        ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setSelectedNavigationItem((!mShowOnlyLocalItems) ? 0 : 1);
    }

    /**
     * The plain filter icon shows when the filter holds as many tags as there are partners and the
     * active icon otherwise; e.g. with five partners a five-tag filter is plain and a two-tag one
     * is active; only the counts are compared.
     */
    private void setupFilterMenuItem() {
        if (mFilter != null && mFilterMenuItem != null) {
            mFilterMenuItem.setIcon(mFilter.length ==
                    stringArrayFromList(((App) getActivity().getApplication())
                            .getPartnersManager().getPartnersTags(false)).length
                    ?
                    R.drawable.abc_ic_filter_white :
                    R.drawable.abc_ic_filter_active_white);
        }
    }

    /**
     * The list position counts the header row, so one is subtracted to get the adapter index; e.g.
     * tapping the first entry gives position 1 and selection key 0.
     */
    private void onListItemCheck(int position) {
        mKioskAdapter.toggleSelection(position - 1);
        boolean hasCheckedItems = mKioskAdapter.getSelectedCount() > 0;

        // The first selected item opens the action mode; removing the last one finishes it, and
        // onDestroyActionMode then clears the selection and mActionMode.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            ActionModeCallback callback = new ActionModeCallback();
            mActionMode = activity.startSupportActionMode(callback);
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        // The title shows the count and a singular or plural label, as in onCreateView.
        if (mActionMode != null) {
            mActionMode.setTitle(
                    String.valueOf(mKioskAdapter.getSelectedCount()) +
                            " " +
                            ((mKioskAdapter.getSelectedCount() > 1) ?
                                    getString(
                                            R.string
                                                    .multiple_selection_multiple_selected) :
                                    getString(
                                            R.string
                                                    .multiple_selection_one_selected)));
        }
    }

    /**
     * Defaults to true when not attached or when no loader exists yet, so non-forced refreshes do
     * nothing in those cases.
     */
    private boolean isKioskLoading() {
        boolean result = true;

        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager()
                    .getLoader(KIOSK_LOADER_ID);
            if (loader != null) {
                result = ((KioskLoader) loader).isLoading();
            }
        }
        return result;
    }

    /**
     * Defaults to false when not attached or when there is no loader, so onLoadFinished then takes
     * the content path.
     */
    private boolean kioskListHasError() {
        boolean result = false;

        if (isAdded()) {
            Loader<AsyncResult<List<WebEntry>>> loader = getLoaderManager()
                    .getLoader(KIOSK_LOADER_ID);
            if (loader != null) {
                result = ((KioskLoader) loader).hasError();
            }
        }
        return result;
    }

    @Override
    public void onDeleteConfirmed() {
        // Keys are adapter indices. For each selected entry the cached file is deleted and, only
        // when that call returns true, the stored entry record is removed too; only an IOException
        // counts as a failure.
        SparseBooleanArray selected = mKioskAdapter.getSelectedIds();
        boolean successfullyDeletedEverything = true;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                WebEntry selectedEntry = (WebEntry) mKioskAdapter
                        .getItem(selected.keyAt(i));
                try {
                    if (getInstance()
                            .deleteStaticFile(getActivity(),
                                    selectedEntry
                                            .getInfoLinkForFileCache())) {
                        LOGD(TAG,
                                selectedEntry
                                        .getInfoLinkForFileCache() +
                                        " deleted");
                        removeLocalWebEntry(getActivity(), selectedEntry);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LOGE(TAG,
                            "Unable to delete file " + selectedEntry
                                    .getInfoLinkForFileCache());
                    successfullyDeletedEverything = false;
                }
            }
        }
        // After the deletions a non-forced web refresh rebuilds the list; it does nothing if a
        // load is already running.
        mKioskAdapter.notifyDataSetChanged();
        mKioskAdapter.notifyDataSetInvalidated();
        refresh(true, true);
        // On full success the action mode ends and its selection is cleared; after a failure the
        // mode and selection stay, so the delete can be tried again.
        if (successfullyDeletedEverything) {
            // The mode may already be over, e.g. finished in onStop while the dialog was open.
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            Toast.makeText(getActivity(),
                    "There was an error while deleting some files. Please try again.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drives the contextual mode opened by onListItemCheck or restored in onCreateView.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.kiosk_list_contextual, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;
            switch (item.getItemId()) {
                // The selected count fills the confirmation dialog; nothing is deleted here.
                case R.id.cab_action_delete:
                    /* Confirm the deletion */
                    DeleteItemsDialogFragment
                            .newInstance(mKioskAdapter.getSelectedCount())
                            .show(getActivity()
                                    .getSupportFragmentManager(),
                                    "delete_dialog");
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and resets mActionMode, so the next selected item opens a new
            // mode.
            mKioskAdapter.removeSelection();
            mActionMode = null;
        }
    }

    /**
     * Holds the 'views' to be loaded from the layout only once, during the
     * creation of the View, and search them only once ({@link
     * #bindKioskView(android.app.Activity, View, it.pelsarex.sst.model
     * .WebEntry, edu.dorrira.ictutils.library.network.ImageLoaderManager,
     * boolean)}
     */
    private static class KioskListRowViewBinder {

        /**
         * All data comes in as arguments, so this static binder holds no state of its own. The
         * ViewHolder is kept in the row's tag; the first bind runs findViewById once and recycled
         * rows reuse the cached views.
         */
        private static void bindKioskView(Activity activity, View rootView,
                                          WebEntry kiosk, ImageLoaderManager
                                                  imageLoaderManager,
                                          boolean showOnlyLocalFiles) {
            ViewHolder views = (ViewHolder) rootView.getTag();
            if (views == null) {
                /* initialize the views and cache them */
                views = new ViewHolder();
                rootView.setTag(views);
                views.title = (TextView) rootView.findViewById(R.id.kiosk_title);
                views.icon = (ImageView) rootView.findViewById(R.id.kiosk_icon);
                views.storageIcon = (ImageView) rootView
                        .findViewById(R.id.kiosk_storage_icon);
                views.storageSize = (TextView) rootView
                        .findViewById(R.id.kiosk_storage_size);
                views.validFrom = (TextView) rootView
                        .findViewById(R.id.kiosk_valid_from);
                views.domain = (TextView) rootView
                        .findViewById(R.id.kiosk_domain);
            }

            views.title.setText(toUpperCase(kiosk.title));
            // The partner's bundled image is set first, so the icon shows it until the image
            // loader puts the entry's thumbnail in its place; all listener methods are empty.
            views.icon.setImageResource(
                    ((App) activity
                            .getApplication())
                            .getPartnersManager()
                            .findPartnerByTag(kiosk.domain).imageId);
            imageLoaderManager
                    .displayImage(kiosk
                                    .getKioskThumbnailImageUrl(),
                            views.icon,
                            getDefaultDisplayImageOptions(),
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(
                                        String imageUri,
                                        View view) {
                                }

                                @Override
                                public void onLoadingFailed(
                                        String imageUri,
                                        View view,
                                        FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(
                                        String imageUri,
                                        View view,
                                        Bitmap loadedImage) {
                                }

                                @Override
                                public void onLoadingCancelled(
                                        String imageUri,
                                        View view) {
                                }
                            });
            // The valid-from date uses the default date format of dateToString.
            views.validFrom.setText(dateToString(kiosk.validFrom));

            // The domain tag is shown as a localized partner name rather than as the raw tag.
            views.domain.setText(getInstance()
                    .getLocalizedDomain(
                            ((App) activity
                                    .getApplication())
                                    .getPartnersManager(),
                            kiosk.domain));

            // In the local-only view every row shown has a stored file, so the storage icon is
            // hidden; otherwise it reflects the stored state of the cached file.
            if (showOnlyLocalFiles) {
                views.storageIcon.setVisibility(View.GONE);
            } else {
                views.storageIcon.setVisibility(View.VISIBLE);
                views.storageIcon.setImageDrawable(
                        getInstance()
                                .getStorageIcon(
                                        rootView.getContext(),
                                        kiosk.getInfoLinkForFileCache()));
            }
            // The size of the cached file is shown in both views.
            views.storageSize.setText(getInstance()
                    .getStoredFileSize(rootView.getContext(),
                            kiosk.getInfoLinkForFileCache()));
        }

        private static class ViewHolder {
            private TextView title;
            private ImageView icon;
            private ImageView storageIcon;
            private TextView storageSize;
            private TextView validFrom;
            private TextView domain;
        }
    }

    /**
     * Reads the fragment's mKioskList and mSelectedItemsIds directly, so reassigning either field
     * changes what it shows.
     */
    private class KioskListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mKioskList.size();
        }

        @Override
        public Object getItem(int position) {
            return mKioskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is derived from the hash code of the entry's string id.
            return mKioskList.get(position).id.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WebEntry kioskItem = (WebEntry) getItem(position);

            if (convertView == null) {
                convertView = getLayoutInflater(null)
                        .inflate(R.layout.list_item_kiosk, parent, false);
            }

            KioskListRowViewBinder.bindKioskView(getActivity(), convertView,
                    kioskItem, mCallbacks.getImageLoaderManager(),
                    mShowOnlyLocalItems);

            // The position here is already an adapter index, the same key space onListItemCheck
            // uses after subtracting the header row; selected rows get a highlight color and the
            // rest are transparent.
            boolean isSelected = mSelectedItemsIds.get(position);
            convertView.setBackgroundColor(isSelected ? 0x9934B5E4 : 0);
            return convertView;
        }

        public void toggleSelection(int position) {
            // Flips the stored state of one index and refreshes the rows.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        public void removeSelection() {
            // Starts a new empty map and refreshes the rows so highlights disappear.
            mSelectedItemsIds = new SparseBooleanArrayParcelable();
            notifyDataSetChanged();
        }

        /**
         * A deselected index is deleted rather than stored as false, which keeps getSelectedCount
         * equal to the number of selected rows.
         */
        public void selectView(int position, boolean value) {
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else {
                mSelectedItemsIds.delete(position);
            }
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        /**
         * Returns the live map, so onDeleteConfirmed must iterate it before the action mode ends
         * and clears it.
         */
        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

    }

    /**
     * Simple {@link android.support.v4.content.AsyncTaskLoader} that
     * loads the {@link it.pelsarex.sst.model.WebEntry} by calling the
     * {@link #loadInBackground()}.
     */
    private static class KioskLoader
            extends AsyncTaskLoader<AsyncResult<List<WebEntry>>> {

        // The application context: a loader kept across a configuration change must not hold the
        // activity.
        Context mContext;
        /**
         * Last list fetched from the server; reused when a load does not ask for fresh data.
         */
        List<WebEntry> mKioskListCache;
        String[] mDomains;
        /**
         * When true the next load calls the web API; otherwise it copies mKioskListCache.
         */
        boolean mRefreshData;
        boolean mShowOnlyLocalItems;
        /**
         * Last result, redelivered by onStartLoading instead of loading again.
         */
        AsyncResult<List<WebEntry>> mResult;
        private boolean mHasError;
        /**
         * True from init or the start of a load until deliverResult or a stop; polled by the
         * fragment through isLoading.
         */
        private boolean mIsLoading;
        /**
         * Working list: replaced by merge, sorted and filtered in place, then handed out as the
         * result data, so the fragment ends up holding this same list object.
         */
        List<WebEntry> mKioskList = new ArrayList<>();
        /**
         * Credential failures during the current load; the first one triggers a single retry.
         */
        private int mNumAuthExceptions;

        public KioskLoader(Activity activity, boolean refreshData,
                           String[] domains, boolean showOnlyLocalItems) {
            super(activity);
            // The constructor and every refresh share init, so a refreshed loader starts from the
            // same flags as a new one.
            init(activity, refreshData, domains, showOnlyLocalItems);
        }

        private void init(Activity activity, boolean refreshData,
                          String[] domains, boolean showOnlyLocalItems) {
            // Only the application context is kept, and loadInBackground casts it to App.
            mContext = activity.getApplicationContext();
            mHasError = false;
            mIsLoading = true;
            mRefreshData = refreshData;
            mNumAuthExceptions = 0;
            mDomains = domains;
            mShowOnlyLocalItems = showOnlyLocalItems;
        }

        @Override
        public AsyncResult<List<WebEntry>> loadInBackground() {
            LOGD(TAG, "loadInBackground");
            List<WebEntry> storedEntries;

            // Marks the load as running even when it was started by the loader framework rather
            // than by init.
            mIsLoading = true;
            // Reset here and not only in init, which may run while an earlier load still sets it.
            mHasError = false;
            // A new result per load keeps an exception from an earlier load from carrying over.
            mResult = new AsyncResult<>();

            // The web is called when fresh data is asked for or no cache exists yet; in the
            // local-only view the call is skipped and mKioskList keeps its previous contents
            // before the stored entries are merged in.
            if (mRefreshData || mKioskListCache == null) {
                try {
                    if (!mShowOnlyLocalItems) {
                        App app = (App) mContext;

                        // The kiosk date bounds are sent formatted as ISO-style local date-times.
                        mKioskList = app.getSSTHttpApi().kioskList(
                                null, app.getPartnersManager(),
                                app.getLanguageCode(),
                                dateToString(app.getKioskMinDate(),
                                        "yyyy-MM-dd'T'HH:mm:ss"),
                                dateToString(app.getKioskMaxDate(),
                                        "yyyy-MM-dd'T'HH:mm:ss"));

                        // Clone the list, to avoid side effect during manipulation
                        mKioskListCache = new ArrayList<>(mKioskList);
                    }
                    // A successful fetch clears the error flag and the retry counter.
                    mHasError = false;
                    mNumAuthExceptions = 0;
                } catch (SSTCredentialsException e) {
                    e.printStackTrace();
                    /* invalidate token and start over */
                    if (mNumAuthExceptions == 0) {
                        AccountUtils.invalidateTgt(mContext);
                        String tgt = AccountUtils.getTicketGrantingTicket(
                                mContext, AccountUtils.getDomain(mContext),
                                AccountUtils.getUsername(mContext),
                                AccountUtils.getPassword(mContext));
                        if ("".equals(tgt)) {
                            Intent logoutIntent = new Intent(
                                    "it.pelsarex.sns.android.action.LOGGED_OUT");
                            if (AccountUtils.credentialsAreFilled(
                                    AccountUtils.getDomain(mContext),
                                    AccountUtils.getUsername(mContext),
                                    AccountUtils.getPassword(mContext))) {
                                logoutIntent
                                        .putExtra("it.pelsarex.sst.android.extra.LOGOUT_REASON",
                                                mContext
                                                        .getString(
                                                                R.string.login_error));
                            }
                            AccountUtils.signOut(mContext);
                            mContext.sendBroadcast(logoutIntent);
                        }
                        mNumAuthExceptions++;
                        // The recursive call starts a new result and resets the error flag, but
                        // keeps the incremented counter.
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
            } else {
                // A copy of the cache is worked on, so sorting and filtering never change the
                // cached list.
                mKioskList = new ArrayList<>(mKioskListCache);
            }

            storedEntries = loadWebEntries(mContext);
            // merge writes the combined list straight into mKioskList.
            merge(mKioskList, storedEntries);

            // The merge loses order, so the sort gives the list its order, using the valid-from
            // descending comparator.
            Collections.sort(mKioskList, getWebEntryValidFromDescComparator());

            // Both filters remove in place, walking from the end so that removals do not shift
            // indices still to be visited.
            filterLocalItems();
            filter();

            mResult.setData(mKioskList);

            LOGD(TAG, "Exiting loadInBackground");
            return mResult;
        }

        /** Merge the list of local web entries with the list of Web Entries
         * obtained from the server. Local entries replace server entries
         * with the same id. */
        private void merge(List<WebEntry> webEntryList,
                           List<WebEntry> localWebEntryList) {
            // Keyed by id with later puts winning: server entries go in first and local ones
            // second, so a local entry replaces a server entry with the same id; duplicates within
            // one list keep the last one.
            HashMap<String, WebEntry> map = new HashMap<>();
            for(WebEntry e : webEntryList) {
        		map.put(e.id, e);
        	}
        	for(WebEntry e : localWebEntryList) {
        		map.put(e.id, e);
        	}
        	mKioskList = new ArrayList<>(map.values());
        }

        /**
         * An entry is kept when its domain equals any filter tag other than the all-items value,
         * which itself matches nothing; e.g. tags a and b keep entries of domain a or b. A null
         * filter keeps everything and an empty array removes everything.
         */
        private void filter() {
            if (mKioskList != null && mDomains != null) {
                for (int i = mKioskList.size() - 1; i >= 0; --i) {
                    boolean include = false;
                    for (String domain : mDomains) {
                        if (!domain.equals(mContext
                                .getString(R.string.all_item_value))) {
                            if (mKioskList.get(i).domain.equals(domain)) {
                                include = true;
                                break;
                            }
                        }
                    }
                    if (!include) {
                        /* Remove the item from the list */
                        mKioskList.remove(i);
                    }
                }
            }
        }

        /**
         * In the local-only view only entries whose cached static file exists are kept; otherwise
         * nothing is removed.
         */
        private void filterLocalItems() {
            if (mKioskList != null && mShowOnlyLocalItems) {
                for (int i = mKioskList.size() - 1; i >= 0; --i) {
                    boolean include = false;
                    if (getInstance()
                            .staticFileExists(mContext,
                                    mKioskList.get(i)
                                            .getInfoLinkForFileCache())) {
                        include = true;
                    }
                    if (!include) {
                        /* Remove the item from the list */
                        mKioskList.remove(i);
                    }
                }
            }
        }

        /**
         * The loading flag is cleared even when the loader is stopped; the result reaches the
         * fragment only while the loader is started.
         */
        @Override
        public void deliverResult(
                AsyncResult<List<WebEntry>> result) {
            LOGD(TAG, "deliverResult");
            mIsLoading = false;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        @Override
        protected void onStartLoading() {
            LOGD(TAG, "onStartLoading");
            // A loader restart redelivers the last result instead of reloading, once its load has
            // finished (it holds data or an error); a load cut short by a stop runs again.
            if (mResult != null && (mResult.getData() != null || mResult.hasError())) {
                deliverResult(mResult);
            } else {
                forceLoad();
            }
        }

        /**
         * Clearing the flag makes isKioskLoading report idle, so a non-forced refresh is allowed
         * after a stop.
         */
        @Override
        protected void onStopLoading() {
            LOGD(TAG, "onStopLoading");
            mIsLoading = false;
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Stops any running load and drops the working list, so nothing from the reset loader is
         * kept.
         */
        @Override
        protected void onReset() {
            LOGD(TAG, "onReset");
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            mKioskList = null;
        }

        /**
         * Read by the fragment's isKioskLoading to decide whether a non-forced refresh may start.
         */
        public boolean isLoading() {
            return mIsLoading;
        }

        /**
         * Read by the fragment's kioskListHasError in onLoadFinished.
         */
        public boolean hasError() {
            return mHasError;
        }
    }

}
