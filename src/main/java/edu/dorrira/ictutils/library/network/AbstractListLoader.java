/*
 * Fetches a list on a background thread and returns it in an AsyncResult together with any error.
 * loadInBackground either copies the cached list or calls the hooks onLoadStart, getRemoteData,
 * wrapData and onLoadEnd in that order, which subclasses override. It takes the hook path when a
 * refresh was requested through init or nothing is cached. mIsLoading is set by init and each
 * load, and cleared on delivery or stop.
 */
package edu.dorrira.ictutils.library.network;

import android.app.Activity;
import android.support.v4.content.AsyncTaskLoader;

import edu.dorrira.ictutils.exception.NetworkRequestException;
import edu.dorrira.ictutils.library.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListLoader<T> extends
		AsyncTaskLoader<AsyncResult<List<T>>> {
	private static final String TAG = LogUtils
			.makeLogTag(AbstractListLoader.class);

	protected Activity mActivity;

	protected List<T> mList;

	protected List<T> mListCache;


	private int mNumAuthExceptions;

	private boolean mRefreshData;

	private AsyncResult<List<T>> mResult;

	private boolean mIsLoading;

	public AbstractListLoader(Activity activity) {
		super(activity);

	}

	@Override
	public void deliverResult(AsyncResult<List<T>> data) {
		mIsLoading = false;
		super.deliverResult(data);
	}

	public void init(Activity activity, boolean refreshData) {

		mActivity = activity;
		mRefreshData = refreshData;
		mIsLoading = true;
	}

	protected void search(List<T> originalData) {
	}

	@Override
	public AsyncResult<List<T>> loadInBackground() {
		LogUtils.LOGD(TAG, "loadInBackground");
		mIsLoading = true;
		mResult = new AsyncResult<List<T>>();

		// The refresh flag lasts for the loader's life, so with false only loads before the first
		// successful fetch reach the network, and later ones reuse the cache.
		if (!mRefreshData && mListCache != null) {
			mList =new ArrayList<T>(mListCache);
		} else {

			try {
				onLoadStart();

				Group<T> group = getRemoteData();

				wrapData(group);

				mNumAuthExceptions = 0;

				onLoadEnd(mList);

			} catch (NetworkRequestException e) {
				e.printStackTrace();
				onLoadError(e);

				// Retry once if the subclass handled the exception
				if (mNumAuthExceptions == 0 && onNetworkRequestException(e)) {
					mNumAuthExceptions++;
					return loadInBackground();
				} else {
					mResult.setException(e);
				}

				mNumAuthExceptions = 0;

			} catch (Exception e) {
				e.printStackTrace();
				onLoadError(e);
				mResult.setException(new NetworkRequestException(
						"General request error."));

				mNumAuthExceptions = 0;
			}

		}

		// After a failure mList still holds the list from before the request, so the result
		// carries both the error and that older list.
		search(mList);

		mResult.setData(mList);
		return mResult;
	}

	protected void onLoadStart() throws NetworkRequestException {
		// Do nothing
	}

	protected void onLoadEnd(List<T> rawData) {
		// Do nothing
	}

	protected void onLoadError(Exception exception) {
		// Do nothing
	}
	
	/**
	 * Wrap Data in mList
	 */
	protected void wrapData(Group<T> group) {
		this.mList = new ArrayList<T>(group.getCollection());
		this.mListCache = new ArrayList<T>(group.getCollection());
	}

	protected abstract String getRemoteUrl();

	protected abstract Group<T> getRemoteData()
			throws NetworkRequestException;

	protected abstract boolean onNetworkRequestException(
			NetworkRequestException e);

	public Activity getActivity() {
		return mActivity;
	}

	public boolean isLoading() {
		return this.mIsLoading;
	}

	public void refresh() {
		reset();
		startLoading();
	}

	public boolean hasError() {
		return mResult == null ? false : mResult.hasError();
	}

	@Override
	protected void onStartLoading() {
		// Every start forces a new background load; loadInBackground then decides whether the
		// network is used.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		mIsLoading = false;
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
	}
}
