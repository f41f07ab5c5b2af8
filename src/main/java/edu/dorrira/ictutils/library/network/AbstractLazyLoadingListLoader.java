/*
 * Loads a list page by page. The first successful load replaces the list and each later one
 * appends to it. After every successful fetch, the start index moves on by the page size. init
 * restarts paging, and canLoadMore reports whether another page may exist.
 */
package edu.dorrira.ictutils.library.network;

import android.app.Activity;

import edu.dorrira.ictutils.library.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLazyLoadingListLoader<T> extends
		AbstractListLoader<T> {

	public AbstractLazyLoadingListLoader(Activity activity, boolean refreshData) {
		super(activity);
		LogUtils.LOGD(
				TAG,
				String.format(
						"Lazy Loader created. Start index: %d, items loaded at each request: %d",
						START_INDEX, ITEMS_TO_LOAD));
		init(activity, refreshData);
	}

	private static final String TAG = LogUtils
			.makeLogTag(AbstractLazyLoadingListLoader.class);

	private final int START_INDEX;

	protected int getDefaultStartIndex() {
		return 0;
	}

	protected int getDefaultItemsToLoadPerRequest() {
		return 10;
	}

	protected final int ITEMS_TO_LOAD;

	private int mItemsLoadedInLastRequest;

	private int mStartIndex;

	{
		// This runs before the constructor body, so overrides of these getters must not use fields
		// of the subclass, whose initializers have not run yet.
		this.START_INDEX = getDefaultStartIndex();
		this.ITEMS_TO_LOAD = getDefaultItemsToLoadPerRequest();
	}

	@Override
	public void init(Activity activity, boolean refreshData) {
		super.init(activity, refreshData);
		mStartIndex = START_INDEX;
		mItemsLoadedInLastRequest = -1;
	}

	protected int getStartIndex() {
		return mStartIndex;
	}

	@Override
	protected void wrapData(Group<T> group) {

		mItemsLoadedInLastRequest = group.getCollection().size();

		// With defaults 0 and 10, the first load sees index 0 and replaces the list; onLoadEnd
		// then sets the index to 10, so the next load appends.
		if (isLazyLoaded()) {
			mList.addAll(group.getCollection());
		} else
			mList = new ArrayList<T>(group.getCollection());

		mListCache = new ArrayList<T>(mList);
	}

	@Override
	protected void onLoadEnd(List<T> rawData) {
		mStartIndex += ITEMS_TO_LOAD;
	}

	@Override
	protected void onLoadError(Exception exception) {
		mItemsLoadedInLastRequest = -1;
	}
	
	public boolean isLazyLoaded()
	{
		return mStartIndex != START_INDEX;
	}

	public boolean canLoadMore() {
		// With defaults 0 and 10, a full page of 10 gives true, as does the -1 left by init or an
		// error; a short page such as 7 gives false.
		boolean canLoad = (mItemsLoadedInLastRequest + START_INDEX) != ITEMS_TO_LOAD ? (mItemsLoadedInLastRequest == -1 ? true
				: false)
				: true;
		
		LogUtils.LOGD(
				TAG,  String.format("Can load more: %s (Loaded: %d, Threshold: %d)",
						Boolean.toString(canLoad), mItemsLoadedInLastRequest
								+ START_INDEX, ITEMS_TO_LOAD));

		return canLoad;
	}

}
