package edu.dorrira.ictutils.library.pulltorefresh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.dorrira.ictutils.R;
import edu.dorrira.ictutils.library.logging.LogUtils;

/**
 * A base Fragment allows to define a custom Layout for the content of the
 * actual Fragment instance. The Fragment can assume four different status: -
 * LOADING: will show a Progress bar, - ERROR_EMPTY: will show an empty view, -
 * ERROR_GENERAL: will show an error view, - SHOWING_CONTENT: will show a
 * content view with swipe-to-refresh functionality. You can control or change
 * the current status with method
 * {@link #setFragmentStatus(FragmentStatus, String)}.
 * 
 * You have to implement methods: {@link #getContent(LayoutInflater, ViewGroup)}
 * , {@link #getErrorView(LayoutInflater, ViewGroup)},
 * {@link #getEmptyView(LayoutInflater, ViewGroup)} to set the content of the
 * fragments in different statuses of the fragment.
 * 
 * And you should implement method {@link #refresh()}, which defines the
 * refreshing action.
 * 
 * If you want to change the colors of refreshing action you can overwrite
 * {@link #getColorScheme()} method.
 * 
 */
public abstract class BaseRefreshableFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = LogUtils.makeLogTag(BaseRefreshableFragment.class);

	/**
	 * The different status of a BaseRefreshableFragment.
	 * 
	 */
	public static enum FragmentStatus {
		LOADING, ERROR_EMPTY, ERROR_GENERAL, SHOWING_CONTENT
	}

	private SwipeRefreshLayout mLayoutMainSwipe;
	private FrameLayout mLayoutMainSwipeContent;
	private LinearLayout mLayoutMain, mLayoutEmpty, mLayoutError,
			mLayoutProgress;
	private TextView mEmptyTextView, mErrorTextView;

	public BaseRefreshableFragment() {
		// empty
	}

	/**
	 * Inflates the shared template and looks up every container before the subclass hooks run.
	 * setFragmentStatus relies on these fields, so it must not be called before onCreateView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.ictutils__fragment_refreshable_framelayout, container,
				false);
		// Forces the root to fill its parent as a FrameLayout child, whatever LayoutParams the
		// inflater produced.
		rootView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout layoutRoot = (RelativeLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_root);
		FrameLayout layoutRootHeader = (FrameLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_root_header);
		mLayoutProgress = (LinearLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_progress);
		mLayoutError = (LinearLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_error);
		mLayoutEmpty = (LinearLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_empty);
		mLayoutMain = (LinearLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_main);
		mLayoutMainSwipe = (SwipeRefreshLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_swipe);
		FrameLayout layoutMainSwipeHeader = (FrameLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_swipeable_linearlayout_header);
		mLayoutMainSwipeContent = (FrameLayout) rootView
				.findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_swipeable_linearlayout);

		/* set real content in template layout */

		/**
		 * Create content of the FrameLayout
		 */
		setupRootLayout(inflater, container, layoutRoot);
		// Hooks run in this order: root, header, progress, error, empty, main, then swipe. The
		// text views are found during the error and empty steps, so they stay null if those views
		// are null.
		setupRootHeaderLayout(inflater, container, layoutRootHeader);
		setupProgressLayout(inflater, container, mLayoutProgress);
		// Error view
		setupErrorLayout(inflater, container);
		// Empty view
		setupEmptyLayout(inflater, container);
		// Main content view
		setupMainLayout(inflater, container, mLayoutMain);

		/**
		 * Create content of the swipe-to-refresh Layout
		 */
		// Swipe view
		setupMainSwipeLayout(inflater, container);
		// swipe-to-refresh header view
		setupMainSwipeHeaderLayout(inflater, container, layoutMainSwipeHeader);
		// Runs last, after the listener and color scheme are set on the swipe layout.
		setupMainSwipeContent(inflater, container);

		return rootView;
	}

	@Override
	public void onRefresh() {
		// Start showing the refresh animation
		mLayoutMainSwipe.setRefreshing(true);
		// The subclass must finish by calling setFragmentStatus with a non-LOADING status, since
		// that is the only place the refresh animation is stopped.
		this.refresh();
	}

	/**
	 * Changes the current Fragment's status. If {@link FragmentStatus} is:
	 * <ul>
	 * <li>LOADING a progress bar will be shown,</li>
	 * <li>ERROR_EMPTY an empty view will be shown,</li>
	 * <li>ERROR_GENERAL an error view will be shown,</li>
	 * <li>SHOWING_CONTENT the actual fragment content will be shown.</li>
	 * </ul>
	 * All statuses except LOADING stop the refresh animation.
	 * 
	 * @param status
	 *            the fragment status
	 * @param errorText
	 *            the text to be displayed when the status is ERROR_EMPTY or
	 *            ERROR_GENERAL. Set null if you want to display a default
	 *            message.
	 */
	protected final void setFragmentStatus(FragmentStatus status,
			String errorText) {
		switch (status) {
		// LOADING does not stop the swipe animation, so a pull refresh followed by LOADING keeps
		// the spinner running, hidden.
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
			// The text is set only when getEmptyTextViewId resolved to a view inside the empty
			// view. A null errorText falls back to getEmptyMessage().
			if (mEmptyTextView != null)
				if (errorText == null) {
					mEmptyTextView.setText(getEmptyMessage());
				} else {
					mEmptyTextView.setText(errorText);
				}
			mLayoutProgress.setVisibility(View.GONE);
			mLayoutError.setVisibility(View.GONE);
			mLayoutMainSwipe.setVisibility(View.GONE);
			mLayoutMain.setVisibility(View.GONE);
			break;

		case ERROR_GENERAL:
			mLayoutMainSwipe.setRefreshing(false);

			mLayoutError.setVisibility(View.VISIBLE);
			if (mErrorTextView != null)
				if (errorText == null) {
					mErrorTextView.setText(getErrorMessage());
				} else {
					mErrorTextView.setText(errorText);
				}
			mLayoutEmpty.setVisibility(View.GONE);
			mLayoutProgress.setVisibility(View.GONE);
			mLayoutMainSwipe.setVisibility(View.GONE);
			mLayoutMain.setVisibility(View.GONE);
			break;

		case SHOWING_CONTENT:
		// Any other status falls through here and shows the content. The main and swipe layouts
		// are both made visible.
		default:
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
	 * Define this method to set up the root layout. By default it sets a white
	 * background.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 * @param layoutRoot
	 *            the {@link RelativeLayout} object to which you can add custom
	 *            sublayouts, convenient for add the fab button for example.
	 */
	protected void setupRootLayout(LayoutInflater inflater, ViewGroup parent,
			RelativeLayout layoutRoot) {
		layoutRoot
				.setBackgroundColor(getResources().getColor(android.R.color.white));
	}

	/**
	 * Define this method to set up the root header layout.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 * @param layoutRootHeader
	 *            the {@link FrameLayout} object to which you can add custom
	 *            sublayouts, convenient for add header views for example.
	 */
	protected void setupRootHeaderLayout(LayoutInflater inflater,
			ViewGroup parent, FrameLayout layoutRootHeader) {
		// empty
	}

	/**
	 * Define this method to set up the Progress layout, which will be shown
	 * when the status of the fragment changes to LOADING.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 * @param layoutProgress
	 *            the {@link LinearLayout} object to which you can add custom
	 *            sublayouts.
	 */
	protected void setupProgressLayout(LayoutInflater inflater,
			ViewGroup parent, LinearLayout layoutProgress) {
		// empty
	}

	/**
	 * Sets up the Error view returned by
	 * {@link #getErrorView(LayoutInflater, ViewGroup)}.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	private void setupErrorLayout(LayoutInflater inflater, ViewGroup parent) {
		View v = getErrorView(inflater, parent);

		if (v != null) {
			// The error container is tappable as a whole and triggers refresh(), the same as a
			// swipe but without starting the animation.
			mLayoutError.addView(v, new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// Item click
			mLayoutError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRefreshClick();
				}
			});
			// Searched only inside the subclass view. A missing id leaves this field null, and the
			// error text is then never updated.
			mErrorTextView = (TextView) v.findViewById(getErrorTextViewId());
			if (mErrorTextView == null)
				LogUtils.LOGW(TAG,
						"ErrorTextView is empty. You can set it in getErrorTextViewId.");
		}
	}

	/**
	 * Sets up the Empty view returned by
	 * {@link #getEmptyView(LayoutInflater, ViewGroup)}.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	private void setupEmptyLayout(LayoutInflater inflater, ViewGroup parent) {
		View v = getEmptyView(inflater, parent);

		if (v != null) {
			// The empty container is tappable as a whole and triggers refresh(), the same as a
			// swipe but without starting the animation.
			mLayoutEmpty.addView(v, new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// Item click
			mLayoutEmpty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRefreshClick();
				}
			});
			// Searched only inside the subclass view. A missing id leaves this field null, and the
			// empty text is then never updated.
			mEmptyTextView = (TextView) v.findViewById(getEmptyTextViewId());
			if (mEmptyTextView == null)
				LogUtils.LOGW(TAG,
						"EmptyTextView is empty. You can set it in getEmptyTextViewId.");
		}
	}

	/**
	 * Define this method to set up the main layout, which will be shown when
	 * the status of the fragment changes to SHOWING_CONTENT.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 * @param layoutMain
	 *            the {@link LinearLayout} object to which you can add custom
	 *            sublayouts.
	 */
	protected void setupMainLayout(LayoutInflater inflater, ViewGroup parent,
			LinearLayout layoutMain) {
		// empty
	}

	/**
	 * Sets up the swipe-to-refresh layout: registers the refresh listener and
	 * applies the color scheme.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	private void setupMainSwipeLayout(LayoutInflater inflater, ViewGroup parent) {
		mLayoutMainSwipe.setOnRefreshListener(this);
		int[] scheme = getColorScheme();
		if (scheme == null) {
			scheme = SwipeRefreshLayoutUtils.getDefaultColorScheme();
		}
		// Exactly four color resource ids are required, for a null override and a custom one
		// alike. Any other length throws while the view is being created.
		if (scheme.length != 4)
			throw new RuntimeException("You must supply four colors in the scheme");
		else
			mLayoutMainSwipe.setColorSchemeColors(getResources()
					.getColor(scheme[0]), getResources().getColor(scheme[1]),
					getResources().getColor(scheme[2]), getResources()
							.getColor(scheme[3]));
	}

	/**
	 * Adds the view returned by {@link #getContent(LayoutInflater, ViewGroup)}
	 * to the main content view.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param container
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	private void setupMainSwipeContent(LayoutInflater inflater,
			ViewGroup container) {
		View v = getContent(inflater, container);

		if (v != null) {
			// A null content view leaves the swipe area empty without any warning.
			mLayoutMainSwipeContent.addView(v, new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Define this method to set up the header of the swipe-to-refresh layout.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 * @param layoutMainSwipeHeader
	 *            the {@link FrameLayout} object to which you can add custom
	 *            sublayouts, convenient to put a header for the Swipe Layout.
	 */
	protected void setupMainSwipeHeaderLayout(LayoutInflater inflater,
			ViewGroup parent, FrameLayout layoutMainSwipeHeader) {
		// empty
	}

	/**
	 * Method called on setupMainSwipeLayout to know which color scheme must use
	 * for the refresh animation. If this method is not overridden and returns
	 * null the default scheme of {@link SwipeRefreshLayoutUtils} will be used.
	 * 
	 * @return An array with four color resource ids
	 */
	protected int[] getColorScheme() {
		return null;
	}

	/**
	 * Method to get the main content.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	protected abstract View getContent(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Method to get the error view.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	protected abstract View getErrorView(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Method to define an error message.
	 * 
	 * @return A string with a default error message. If this method is not
	 *         overridden, the string resource "ictutils_general_error_message" is used.
	 */
	protected String getErrorMessage() {
		return getString(R.string.ictutils_general_error_message);
	}

	/**
	 * Method to get the resource id for the error text view, which is contained
	 * in the content layout for which you defined the Error view in method {@link #getErrorView(LayoutInflater, ViewGroup)}.
	 * 
	 * @return the resource id for the error text view.
	 */
	protected abstract int getErrorTextViewId();

	/**
	 * Method to get the empty view.
	 * 
	 * @param inflater
	 *            the LayoutInflater used to inflate this Fragment's views
	 * @param parent
	 *            the parent Layout in which this Fragment should put its own
	 *            content
	 */
	protected abstract View getEmptyView(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Method to define an empty message.
	 * 
	 * @return A string with a default empty message. If this method is not
	 *         overridden, the string resource "ictutils_general_empty_message" is used.
	 */
	protected String getEmptyMessage() {
		return getString(R.string.ictutils_general_empty_message);
	}

	/**
	 * Method to get the resource id for the empty text view, which is contained
	 * in the content layout for which you defined the Empty view in method {@link #getEmptyView(LayoutInflater, ViewGroup)}.
	 * 
	 * @return the resource id for the empty text view.
	 */
	protected abstract int getEmptyTextViewId();

	/**
	 * A tap starts refresh() without setRefreshing(true), so no spinner is shown for tap-triggered
	 * reloads.
	 */
	private void onRefreshClick() {
		this.refresh();
	}

	/**
	 * Defines what kind of data must be update when swipe-to-refresh occurs or
	 * when the user taps on empty or error view.
	 */
	protected abstract void refresh();
}
