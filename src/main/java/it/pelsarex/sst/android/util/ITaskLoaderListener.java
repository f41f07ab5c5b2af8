/*
 * Callbacks a loader invokes with its result or on cancellation.
 */
package it.pelsarex.sst.android.util;

public interface ITaskLoaderListener {
	void onLoadFinished(Object args);
	void onCancelLoad();
}
