/*
 * Builds a fragment that shows one of four panels (progress, error, empty, or a sticky-header list
 * inside a ListSwipeRefreshLayout) and switches between them through setFragmentStatus.
 * onCreateView inflates the layout, finds the containers, then runs the setup steps in a fixed
 * order. Subclasses supply the error and empty views, the StickyListHeadersListView, its adapter
 * and the reload logic through abstract hooks. A pull gesture, or a tap on the error or empty
 * panel, calls refresh. The result is shown by calling setFragmentStatus, which stops the swipe
 * spinner for every state except LOADING.
 */
package edu.dorrira.ictutils.library.pulltorefresh;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.dorrira.ictutils.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static edu.dorrira.ictutils.library.logging.LogUtils.LOGE;
import static edu.dorrira.ictutils.library.logging.LogUtils.LOGW;
import static edu.dorrira.ictutils.library.logging.LogUtils.makeLogTag;

public abstract class BaseRefreshableStickyHeadersListFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = makeLogTag(
            BaseRefreshableStickyHeadersListFragment.class);
    /**
     * Bundle keys under which onSaveInstanceState stores the first visible list position and that
     * row's pixel offset from the top.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";
    private LinearLayout mLayoutProgress;
    private LinearLayout mLayoutError;
    private TextView mErrorTextView;
    private TextView mEmptyTextView;
    private LinearLayout mLayoutEmpty;
    private LinearLayout mLayoutMain;
    /**
     * Typed as ListSwipeRefreshLayout so that setupMainSwipeContent can hand it the list and
     * header through setView and setHeaderView, which its scroll check reads.
     */
    private ListSwipeRefreshLayout mLayoutMainSwipe;
    private ViewGroup mLayoutMainSwipeContent;
    /**
     * The list wrapped by the StickyListHeadersListView from getContent. It stays null when
     * getContent returns null, which onSaveInstanceState checks for.
     */
    private ListView mListView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(R.layout.ictutils__fragment_refreshable_sticky_headers_listview,
                                 container,
                                 false);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                  LayoutParams.MATCH_PARENT));
        RelativeLayout layoutRoot = (RelativeLayout)
                rootView.findViewById(R.id.p_base_root_container);
        FrameLayout layoutRootHeader = (FrameLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_root_header);
        mLayoutProgress = (LinearLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_progress);
        mLayoutError = (LinearLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_error);
        mLayoutEmpty = (LinearLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_empty);
        mLayoutMain = (LinearLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_main);
        mLayoutMainSwipe = (ListSwipeRefreshLayout)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_swipe);
        mLayoutMainSwipeContent = (ViewGroup)
                rootView.findViewById(R.id
                        .ictutils__fragment_refreshable_sticky_headers_listview__container_swipeable_linearlayout);
        // Every hook below reads the container fields found above, so the lookups must come first.
        // The protected hooks can be overridden, while the private ones wire up the error, empty
        // and swipe behaviour.
        setupRootLayout(inflater, container, layoutRoot);
        setupRootHeaderLayout(inflater, container, layoutRootHeader);
        setupProgressLayout(inflater, container, mLayoutProgress);
        setupErrorLayout(inflater, container);
        setupEmptyLayout(inflater, container);
        setupMainLayout(inflater, container, mLayoutMain);
        setupMainSwipeLayout(inflater, container);
        setupMainSwipeContent(inflater, container);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Records the scroll state only while the fragment is added and the list exists; otherwise
        // the bundle gets neither key. top is the pixel offset of the first visible child: a row
        // scrolled 30 px above the edge gives -30, and a list with no children gives 0.
        int top = 0;
        if (isAdded()) {
            if (mListView != null) {
                View v = mListView.getChildAt(0);
                top = (v == null) ? 0 : v.getTop();
                outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
                outState.putInt(STATE_TOP, top);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // Called by the swipe layout on a pull. It turns the spinner on before delegating to
        // refresh, and the spinner keeps turning until setFragmentStatus is called with a state
        // other than LOADING.
        mLayoutMainSwipe.setRefreshing(true);
        refresh();
    }

    /**
     * Makes one of the progress, empty, error or main panels visible, with the swipe layout shown
     * together with the main panel. errorText replaces the message in the empty or error TextView,
     * and null falls back to getEmptyMessage or getErrorMessage. No text is set when that TextView
     * was not found. LOADING leaves the spinner state as it is. The method must run after
     * onCreateView, since it dereferences the container fields.
     */
    protected final void setFragmentStatus(final FragmentStatus
                                                   status, final String errorText) {
        switch (status) {
            case LOADING:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mLayoutError.setVisibility(View.GONE);
                mLayoutEmpty.setVisibility(View.GONE);
                mLayoutMainSwipe.setVisibility(View.GONE);
                mLayoutMain.setVisibility(View.GONE);
                break;
            case ERROR_EMPTY:
                mLayoutMainSwipe.setRefreshing(false);
                mLayoutEmpty.setVisibility(View.VISIBLE);
                if (mEmptyTextView != null) {
                    if (errorText == null) {
                        mEmptyTextView.setText(getEmptyMessage());
                    } else {
                        mEmptyTextView.setText(errorText);
                    }
                }
                mLayoutProgress.setVisibility(View.GONE);
                mLayoutError.setVisibility(View.GONE);
                mLayoutMainSwipe.setVisibility(View.GONE);
                mLayoutMain.setVisibility(View.GONE);
                break;
            case ERROR_GENERAL:
                mLayoutMainSwipe.setRefreshing(false);
                mLayoutError.setVisibility(View.VISIBLE);
                if (mErrorTextView != null) {
                    if (errorText == null) {
                        mErrorTextView.setText(getErrorMessage());
                    } else {
                        mErrorTextView.setText(errorText);
                    }
                }
                mLayoutEmpty.setVisibility(View.GONE);
                mLayoutProgress.setVisibility(View.GONE);
                mLayoutMainSwipe.setVisibility(View.GONE);
                mLayoutMain.setVisibility(View.GONE);
                break;
            // SHOWING_CONTENT is handled here.
            default:
                // Hide the swipe layout progress view.
                mLayoutMainSwipe.setRefreshing(false);
                mLayoutMainSwipe.setVisibility(View.VISIBLE);
                mLayoutMain.setVisibility(View.VISIBLE);
                mLayoutError.setVisibility(View.GONE);
                mLayoutEmpty.setVisibility(View.GONE);
                mLayoutProgress.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Passed to ListView.setDivider; the default null means no divider is drawn.
     */
    protected Drawable getDivider() { return null; }

    /**
     * By default paints the root container white; override to change the background.
     */
    protected void setupRootLayout(
            final LayoutInflater inflater,
            final ViewGroup parent,
            final RelativeLayout layoutRoot) {
        layoutRoot.setBackgroundColor(getResources().getColor(
                android.R.color.white));
    }

    /**
     * Hook for the root header container; by default it is left empty.
     */
    protected void setupRootHeaderLayout(
            final LayoutInflater inflater,
            final ViewGroup parent,
            final FrameLayout layoutRootHeader) {

    }

    /**
     * Hook for the progress container shown during LOADING; by default nothing is added.
     */
    protected void setupProgressLayout(
            final LayoutInflater inflater,
            final ViewGroup parent,
            final LinearLayout layoutProgress) {

    }


    /**
     * Adds the subclass's error view so it fills the error container, makes the whole container a
     * tap-to-retry target, and looks up the message TextView inside that view by
     * getErrorTextViewId. When getErrorView returns null, no view, listener or TextView is set, so
     * the panel stays blank and setFragmentStatus writes no text.
     */
    private void setupErrorLayout(
            final LayoutInflater inflater,
            final ViewGroup parent) {
        View v = getErrorView(inflater, parent);
        if (v != null) {
            mLayoutError.addView(v, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mLayoutError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClick();
                }
            });
            mErrorTextView = (TextView) v.findViewById(getErrorTextViewId());
            if (mErrorTextView == null) {
                LOGW(TAG, "ErrorTextView is empty. You can set it in " +
                        "getErrorTextViewId.");
            }
        }
    }

    /**
     * Same steps as setupErrorLayout, for the empty panel, using getEmptyView and
     * getEmptyTextViewId.
     */
    private void setupEmptyLayout(
            final LayoutInflater inflater,
            final ViewGroup parent) {

        View v = getEmptyView(inflater, parent);
        if (v != null) {
            mLayoutEmpty.addView(v, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mLayoutEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClick();
                }
            });
            mEmptyTextView = (TextView) v.findViewById(getEmptyTextViewId());
            if (mEmptyTextView == null) {
                LOGW(TAG, "EmptyTextView is empty. You can set it in " +
                        "getEmptyTextViewId.");
            }
        }
    }

    /**
     * Hook for extra views in the main container; by default nothing is added.
     */
    protected void setupMainLayout(final LayoutInflater inflater,
                                   final ViewGroup parent, final LinearLayout layoutMain) {

    }

    /**
     * Registers this fragment as the pull listener and applies the colour scheme. Scheme entries
     * are colour resource ids, resolved with getResources().getColor, not colour values. A null
     * scheme uses the default from SwipeRefreshLayoutUtils, and any length other than four throws
     * during view creation.
     */
    private void setupMainSwipeLayout(final LayoutInflater inflater, final ViewGroup parent) {
        mLayoutMainSwipe.setOnRefreshListener(this);
        int[] scheme = getColorScheme();
        if (scheme == null) {
            scheme = SwipeRefreshLayoutUtils.getDefaultColorScheme();
        }
        if (scheme.length != 4) {
            throw new RuntimeException("You must supply four colors in the scheme");
        }
        mLayoutMainSwipe.setColorSchemeColors(
                getResources().getColor(scheme[0]),
                getResources().getColor(scheme[1]),
                getResources().getColor(scheme[2]),
                getResources().getColor(scheme[3])
        );
    }

    /**
     * Wires the subclass's sticky-header list into the swipe layout. The wrapped ListView gets the
     * id android.R.id.list, an optional header, an optional item click listener and the divider.
     * The swipe layout receives both the list and the header, so that its canChildScrollUp can
     * check them.
     */
    private void setupMainSwipeContent(final LayoutInflater inflater, final ViewGroup container) {

        StickyListHeadersListView content = getContent(inflater, container);
        if (content != null) {
            content.getWrappedList().setId(android.R.id.list);
            mListView = content.getWrappedList();
            ViewGroup header = getListHeader(inflater);
            if (header != null) {
                // The header is added before setListAdapter because ListView on older Android
                // versions rejects addHeaderView once an adapter is set.
                mListView.addHeaderView(header);
                mLayoutMainSwipe.setHeaderView(header);
            }
            setListAdapter(content);
            AdapterView.OnItemClickListener customListener = getCustomOnItemClickListener();
            if (customListener != null) {
                mListView.setOnItemClickListener(customListener);
            }
            mListView.setDivider(getDivider());
            mLayoutMainSwipe.setView(mListView);
            mLayoutMainSwipeContent.addView(content, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        } else {
            // The swipe layout is left without a list and mListView stays null, so the swipe
            // layout's canChildScrollUp throws once it is called.
            LOGE(TAG, "Supplied content has no StickyListHeadersListView");
        }
    }

    /**
     * Four colour resource ids for the spinner; null selects the default scheme.
     */
    protected int[] getColorScheme() {
        return null;
    }

    /**
     * Listener set on the wrapped ListView; null leaves item clicks unhandled by this class.
     */
    protected AdapterView.OnItemClickListener getCustomOnItemClickListener() {
        return null;
    }

    /**
     * Optional header, added to the wrapped list and also used by the swipe layout's scroll check.
     */
    protected ViewGroup getListHeader(final LayoutInflater inflater) {
        return null;
    }

    /**
     * Called once per view creation, with the content from getContent, to attach its adapter.
     */
    protected abstract void setListAdapter(StickyListHeadersListView content);

    /**
     * Supplies the sticky-header list for the main panel. Returning null leaves the panel empty
     * and only logs an error.
     */
    protected abstract StickyListHeadersListView getContent(LayoutInflater inflater, ViewGroup
            container);

    /**
     * Id of the message TextView inside the view returned by getErrorView.
     */
    protected abstract int getErrorTextViewId();
    /**
     * Reloads the data; called from a pull and from taps on the error or empty panel.
     */
    protected abstract void refresh();
    /**
     * Default text for the error panel when setFragmentStatus gets null text.
     */
    protected String getErrorMessage() {
        return getString(R.string.ictutils_general_error_message);
    }

    /**
     * Id of the message TextView inside the view returned by getEmptyView.
     */
    protected abstract int getEmptyTextViewId();

    /**
     * Builds the empty-state view; null leaves the empty panel with no content and no retry tap.
     */
    protected abstract View getEmptyView(final LayoutInflater inflater,
                                         final ViewGroup parent);

    /**
     * Setup the error view (the error shown when data is not available).
     *
     * @return the error view.
     */
    protected abstract View getErrorView(final LayoutInflater inflater,
                                         final ViewGroup parent);

    /**
     * Default text for the empty panel when setFragmentStatus gets null text.
     */
    protected String getEmptyMessage() {
        return getString(R.string.ictutils_general_empty_message);
    }

    /**
     * Nested in this class and separate from BaseRefreshableListFragment.FragmentStatus, so the
     * two types are not interchangeable.
     */
    public enum FragmentStatus {
        LOADING, ERROR_EMPTY, ERROR_GENERAL, SHOWING_CONTENT
    }

    /**
     * Tap-to-retry path: shows the progress panel rather than the swipe spinner, then reloads.
     */
    private void onRefreshClick() {
        setFragmentStatus(FragmentStatus.LOADING, null);
        refresh();
    }

}
