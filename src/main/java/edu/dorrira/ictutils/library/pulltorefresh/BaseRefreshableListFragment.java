package edu.dorrira.ictutils.library.pulltorefresh;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.dorrira.ictutils.R;

import static edu.dorrira.ictutils.library.logging.LogUtils.LOGW;
import static edu.dorrira.ictutils.library.logging.LogUtils.makeLogTag;

/**
 * Base Fragment to create fragments with pull-to-refresh support on ListView.
 */
public abstract class BaseRefreshableListFragment extends ListFragment
        implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = makeLogTag(BaseRefreshableListFragment.class);

    /**
     * Enum used to manage UI status.
     *
     * @see #setFragmentStatus(edu.dorrira.ictutils.library.pulltorefresh
     * .BaseRefreshableListFragment.FragmentStatus, String)
     */
    public enum FragmentStatus {
        /**
         * When you need to show progress while waiting for the first loading.
         */
        LOADING,
        /** When content is empty. */
        ERROR_EMPTY,
        /** When an error occurs. */
        ERROR_GENERAL,
        /** When you have data to show. */
        SHOWING_CONTENT
    }

    private LinearLayout mLayoutProgress;
    private LinearLayout mLayoutError;
    private TextView mErrorTextView;
    private TextView mEmptyTextView;
    private LinearLayout mLayoutEmpty;
    private LinearLayout mLayoutMain;
    private SwipeRefreshLayout mLayoutMainSwipe;
    private FrameLayout mLayoutMainSwipeContent;
    private ListView mListView;


    /**
     * Inflates the fixed layout and runs the setup hooks in a fixed order; every mLayout* field is
     * assigned here, so setFragmentStatus and onRefresh must not be called before this returns.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.ictutils__fragment_refreshable_listview,
                container, false);
        // Forces the root to fill its parent whatever the layout file declares, since the view is
        // inflated without attaching to the container.
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        RelativeLayout layoutRoot = (RelativeLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_root);
        FrameLayout layoutRootHeader = (FrameLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_root_header);
        mLayoutProgress = (LinearLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_progress);
        mLayoutError = (LinearLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_error);
        mLayoutEmpty = (LinearLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_empty);
        mLayoutMain = (LinearLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_main);
        mLayoutMainSwipe = (SwipeRefreshLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_swipe);
        FrameLayout layoutMainSwipeHeader = (FrameLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_swipeable_linearlayout_header);
        mLayoutMainSwipeContent = (FrameLayout) rootView
                .findViewById(R.id
                        .ictutils__fragment_refreshable_listview__container_swipeable_linearlayout);

        // Order matters: the error and empty hooks fill mErrorTextView and mEmptyTextView, and
        // setupMainSwipeLayout must run before any status change reaches mLayoutMainSwipe.
        setupRootLayout(inflater, container, layoutRoot);
        setupRootHeaderLayout(inflater, container, layoutRootHeader);
        setupProgressLayout(inflater, container, mLayoutProgress);
        setupErrorLayout(inflater, container);
        setupEmptyLayout(inflater, container);
        setupMainLayout(inflater, container, mLayoutMain);
        setupMainSwipeLayout(inflater, container);
        setupMainSwipeHeaderLayout(inflater, container,
                layoutMainSwipeHeader);
        // Runs last so the list is added only after the swipe container has its listener and
        // colors.
        setupMainSwipeContent(inflater, container);

        return rootView;
    }

    /**
     * Shows the spinner before calling refresh so a subclass that finishes synchronously can still
     * clear it through setFragmentStatus.
     */
    @Override
    public void onRefresh() {
        mLayoutMainSwipe.setRefreshing(true);
        refresh();
    }

    /**
     * Set the status of the fragment. Here we manage the visibility of various
     * containers of the layout.
     *
     * @param status one of {@link edu.dorrira.ictutils.library.pulltorefresh
     *               .BaseRefreshableListFragment.FragmentStatus}.
     * @param errorText The text to show in the error or empty {@link
     *                  android.widget.TextView}; null uses the default message
     */
    protected final void setFragmentStatus(final FragmentStatus
                                                   status, final String errorText) {
        // Exactly one container is visible after each branch. mLayoutMain and mLayoutMainSwipe are
        // shown and hidden together.
        switch (status) {
            // LOADING leaves the swipe refreshing flag as it was; the swipe view is hidden anyway.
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
                // The text view is null when the subclass returned no empty view or no view with
                // getEmptyTextViewId, in which case only visibility changes.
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
            // Covers SHOWING_CONTENT, and any value added later to the enum.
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
     * Null is passed straight to ListView.setDivider; override to supply a divider drawable.
     */
    protected Drawable getDivider() {
        return null;
    }

    /**
     * Override this method to setup the root view of the layout. Default sets
     * a white background.
     */
    protected void setupRootLayout(final LayoutInflater inflater,
                                   final ViewGroup parent, final RelativeLayout layoutRoot) {
        layoutRoot.setBackgroundColor(getResources()
                .getColor(android.R.color.white));
    }

    /**
     * Override this method to setup the root view header layout. Default does
     * nothing.
     */
    protected void setupRootHeaderLayout(final LayoutInflater inflater,
                                         final ViewGroup parent,
                                         final FrameLayout layoutRootHeader) {

    }

    /**
     * Override this method to setup the initial progress view.
     */
    protected void setupProgressLayout(final LayoutInflater inflater,
                                       final ViewGroup parent,
                                       final LinearLayout layoutProgress) {

    }

    /**
     * Set the error view.
     * <p/>
     * The error view is a custom view returned by {@link #getErrorView
     * (android.view.LayoutInflater, android.view.ViewGroup)} method.
     *
     * @param inflater the inflater
     * @param parent   the parent layout
     */
    private void setupErrorLayout(final LayoutInflater inflater,
                                  final ViewGroup parent) {
        // A null view leaves the error container empty and not clickable, and mErrorTextView stays
        // null.
        View v = getErrorView(inflater, parent);
        if (v != null) {
            mLayoutError.addView(v, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            // Tapping anywhere in the error container reloads, going back to LOADING first.
            mLayoutError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClick();
                }
            });
            // Looked up inside the supplied view only, not the whole fragment layout.
            mErrorTextView = (TextView) v.findViewById(getErrorTextViewId());
            if (mErrorTextView == null) {
                LOGW(TAG, "ErrorTextView is empty. You can set it in " +
                        "getErrorTextViewId.");
            }
        }
    }

    /**
     * Set the empty view.
     * <p/>
     * The empty view is a custom view returned by
     * {@link #getEmptyView(android.view.LayoutInflater, android.view.ViewGroup)}
     * method.
     *
     * @param inflater the inflater
     * @param parent   the parent layout
     */
    private void setupEmptyLayout(final LayoutInflater inflater,
                                  final ViewGroup parent) {
        // A null view leaves the empty container without content or click handling, and
        // mEmptyTextView stays null.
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
     * Override this method if you need to add objects to the main layout.
     * Default does nothing.
     */
    protected void setupMainLayout(final LayoutInflater inflater,
                                   final ViewGroup parent,
                                   final LinearLayout layoutMain) {


    }

    /**
     * Set the swipe layout and set on refresh listener.
     *
     * @param inflater the inflater
     * @param parent   the parent layout
     */
    private void setupMainSwipeLayout(final LayoutInflater inflater,
                                      final ViewGroup parent) {
        mLayoutMainSwipe.setOnRefreshListener(this);
        // The scheme holds color resource ids, not color values; each is resolved with
        // getResources().getColor.
        int[] scheme = getColorScheme();
        if (scheme == null) {
            scheme = SwipeRefreshLayoutUtils.getDefaultColorScheme();
        }
        // Exactly four ids are required; any other length fails view creation, because the
        // resolved colors are passed as four fixed arguments.
        if (scheme.length != 4) {
            throw new RuntimeException("You must supply four colors in the " +
                    "scheme");
        }
        mLayoutMainSwipe.setColorSchemeColors(
                getResources().getColor(scheme[0]),
                getResources().getColor(scheme[1]),
                getResources().getColor(scheme[2]),
                getResources().getColor(scheme[3])
        );
    }

    /**
     * Set main content. The View content is an instance of {@link
     * android.widget.ListView}.
     */
    private void setupMainSwipeContent(final LayoutInflater inflater,
                                       final ViewGroup container) {
        // A null list leaves the swipe content empty, and mListView stays null;
        // updateSwipeContainerStatus would then throw.
        mListView = getList(inflater);
        if (mListView == null) {
            LOGW(TAG, "ListView is null. You can set it in getList.");
        } else {
            mListView.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            // ListFragment looks up its list by android.R.id.list, so this id lets getListView and
            // setListAdapter work on the supplied list.
            mListView.setId(android.R.id.list);
            mListView.setDivider(getDivider());
            ViewGroup header = getListHeader(inflater);
            if (header != null) {
                // Added before any adapter is set, as older ListView versions require for header
                // views.
                mListView.addHeaderView(header);
            }
            mListView.setOnScrollListener(
                    new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(
                                final AbsListView view,
                                final int scrollState) {

                            // Re-checks when scrolling stops, so the swipe state is correct after
                            // a fling ends.
                            if (scrollState == AbsListView.OnScrollListener
                                    .SCROLL_STATE_IDLE) {
                                updateSwipeContainerStatus();
                            }
                        }

                        @Override
                        public void onScroll(
                                final AbsListView absListView,
                                final int firstVisibleItem,
                                final int visibleItemCount,
                                final int totalItemCount) {

                            // Runs on every scroll frame so pull-to-refresh is enabled only while
                            // the list sits at its very top.
                            updateSwipeContainerStatus();
                        }
                    }
            );
            // A list kept by the subclass across view recreations still sits in the old layout.
            if (mListView.getParent() != null) {
                ((ViewGroup) mListView.getParent()).removeView(mListView);
            }
            mLayoutMainSwipeContent.addView(mListView);
        }
    }

    /**
     * Override this method if you need to add objects in the swipe
     * container header. Default does nothing.
     */
    protected void setupMainSwipeHeaderLayout(final LayoutInflater inflater,
                                              final ViewGroup parent,
                                              final FrameLayout
                                                      layoutMainSwipeHeader) {

    }

    /**
     * Override this method if you want to change fragment color scheme.
     * <p/>
     * The scheme is composed by 4 colors. When null, the default scheme of
     * {@link SwipeRefreshLayoutUtils} is used.
     *
     * @return the scheme.
     */
    protected int[] getColorScheme() {
        return null;
    }

    /**
     * Override this method to supply a {@link android.view.ViewGroup} header
     * to the ListView. This customization happens in
     * {@link #setupMainSwipeContent(android.view.LayoutInflater,
     * android.view.ViewGroup)} method.
     *
     * @param inflater the inflater
     * @return the supplied header. null by default.
     */
    protected ViewGroup getListHeader(final LayoutInflater inflater) {
        return null;
    }

    protected abstract int getErrorTextViewId();

    protected abstract int getEmptyTextViewId();

    /**
     * Setup the empty view (the view shown when data is empty).
     *
     * @return the empty view.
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
     * Should be implemented like in case below:
     * <pre><code>
     *  protected ListView getList(LayoutInflater inflater) {
     *      if (mListView==null) {
     *          mListView=new ListView(getActivity());
     *      }
     *      return mListView;
     *  }
     * </code></pre>
     *
     * @param inflater LayoutInflater
     *
     * @return the ListView
     */
    protected abstract ListView getList(LayoutInflater inflater);

    /**
     * Called to reload the content.
     */
    protected abstract void refresh();

    /**
     * Override this method to supply the error message to be shown by error
     * TextView.
     *
     * @return the error message
     */
    protected String getErrorMessage() {
        return getString(R.string.ictutils_general_error_message);
    }

    /**
     * Override this method to supply the error message to be shown by empty
     * TextView.
     *
     * @return the error message
     */
    protected String getEmptyMessage() {
        return getString(R.string.ictutils_general_empty_message);
    }

    /**
     * Update visibility of SwipeRefreshLayout based on the position of ListView.
     */
    protected final void updateSwipeContainerStatus() {
        // The list is at the top only when position 0 is the first visible row and its top edge is
        // at offset 0. A list with no children counts as not at top, so swiping stays disabled
        // until rows appear.
        boolean isTop = false;
        if (mListView.getFirstVisiblePosition() == 0) {
            if (mListView.getChildAt(0) != null) {
                isTop = mListView.getChildAt(0).getTop()==0;
            }
        }
        mLayoutMainSwipe.setEnabled(isTop);
    }

    /**
     * Shared by the error and empty containers: shows progress, then reloads.
     */
    private void onRefreshClick() {
        setFragmentStatus(FragmentStatus.LOADING, null);
        refresh();

    }

}
