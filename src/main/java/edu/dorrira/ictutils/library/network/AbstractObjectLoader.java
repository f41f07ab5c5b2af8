/*
 * Loads one object on a background thread and returns it in an AsyncResult with any error.
 * loadInBackground reuses the cached object unless a refresh was requested through init or nothing
 * is cached yet. Otherwise it calls onLoadStart and then the subclass's getRemoteData.
 */
package edu.dorrira.ictutils.library.network;

import android.app.Activity;
import android.support.v4.content.AsyncTaskLoader;

import edu.dorrira.ictutils.exception.NetworkRequestException;

public abstract class AbstractObjectLoader<T> extends
		AsyncTaskLoader<AsyncResult<T>> {

	private T mData;

	private T mDataCache;

	private int mNumAuthExceptions;

	private boolean mRefreshData;

	private AsyncResult<T> mResult;

	private boolean mIsLoading;

	protected Activity mActivity;

	public AbstractObjectLoader(Activity activity) {
		super(activity);

	}

	@Override
	public void deliverResult(AsyncResult<T> data) {
		mIsLoading = false;
		super.deliverResult(data);
	}

	public void init(Activity activity, boolean refreshData) {

		mActivity = activity;
		mRefreshData = refreshData;
		mIsLoading = true;
	}

	@Override
	public AsyncResult<T> loadInBackground() {

		mIsLoading = true;
		mResult = new AsyncResult<T>();

		// The cache holds the same reference, not a copy. A null from getRemoteData leaves the
		// cache null, so the next load fetches again even without a refresh.
		if (!mRefreshData && mDataCache != null) {
			mData = mDataCache;
		} else {

			try {
				onLoadStart();

				T data = getRemoteData();
				mDataCache = data;

				mData = mDataCache;

				mNumAuthExceptions = 0;

			} catch (NetworkRequestException e) {
				e.printStackTrace();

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
				mResult.setException(new NetworkRequestException(
						"General request error."));

				mNumAuthExceptions = 0;
			}

		}

		// After a failure mData keeps its earlier value, so the result can carry both an error and
		// older data.
		mResult.setData(mData);
		return mResult;
	}

	protected void onLoadStart() throws NetworkRequestException {
		// Do nothing
	}

	protected abstract String getRemoteUrl();

	protected abstract T getRemoteData() throws NetworkRequestException;

	protected abstract boolean onNetworkRequestException(NetworkRequestException e);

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
		super.onStartLoading();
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
