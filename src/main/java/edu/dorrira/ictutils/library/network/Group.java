package edu.dorrira.ictutils.library.network;

import java.util.Collection;

/**
 * A page of results: mCollection holds the loaded items, while mCount may be a larger total.
 */
public class Group<T> {

	// Total number of elements
	private long mCount;
	private Collection<T> mCollection;

	public Group() {
	}

	
	/**
	 * @return the mCount
	 */
	public long getCount() {
		return mCount;
	}

	/**
	 * @param mCount the mCount to set
	 */
	public void setCount(long mCount) {
		this.mCount = mCount;
	}

	/**
	 * @return the mCollection
	 */
	public Collection<T> getCollection() {
		return mCollection;
	}

	/**
	 * @param mCollection the mCollection to set
	 */
	public void setCollection(Collection<T> mCollection) {
		this.mCollection = mCollection;
	}
	
	/**
	 * Same as setCollection but returns this, so it can be chained.
	 */
	public Group<T> setCollectionReturn(Collection<T> mCollection)
	{
		setCollection(mCollection);
		return this;
	}
	
}
