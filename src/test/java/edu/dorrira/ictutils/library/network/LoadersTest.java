/*
 * Drives the library's loaders with subclasses whose getRemoteData pops the next scripted answer,
 * so each test can line up successes and failures in order. Pages serves 15 rows a page at a time.
 * Items and Thing take their answers from a queue, and rethrow turns a queued exception back into
 * a throw. Most tests call init and loadInBackground directly on the test thread; one runs the
 * paged loader through the support LoaderManager to check delivery. Counting the answers left in
 * the queue shows which calls used cached data and which retried.
 */
package edu.dorrira.ictutils.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import edu.dorrira.ictutils.exception.NetworkRequestException;

import it.pelsarex.mint.android.StandInRule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the loaders' load, cache, one retry, paging and canLoadMore. */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    /** A caller's paged list of 15 rows; a scripted failure is thrown before the next fetch. */
    static class Pages extends AbstractLazyLoadingListLoader<String> {
        /**
         * When the queue is empty, poll returns null, which rethrow ignores, so the fetch goes
         * ahead normally.
         */
        final Deque<Exception> failures = new ArrayDeque<>();

        Pages(Activity activity, boolean refreshData) { super(activity, refreshData); }

        @Override protected String getRemoteUrl() { return "pages"; }
        @Override protected Group<String> getRemoteData() throws NetworkRequestException {
            rethrow(failures.poll());
            List<String> page = new ArrayList<>();
            // Rows run from getStartIndex to the smaller of 15 and the end of the page. With the
            // ten-row first page checked below, the second page is rows 10 to 14.
            for (int i = getStartIndex(); i < Math.min(15, getStartIndex() + ITEMS_TO_LOAD); i++) {
                page.add("row " + i);
            }
            return new Group<String>().setCollectionReturn(page);
        }
        /**
         * Returning true marks every failure as handled, which the tests below show leads to a
         * single retry.
         */
        @Override protected boolean onNetworkRequestException(NetworkRequestException e) { return true; }
    }

    /** A caller's list loader: each fetch takes the next scripted answer. */
    static class Items extends AbstractListLoader<String> {
        final Deque<Object> answers;
        boolean handles = true;
        boolean loadingWhileFetching;

        Items(Activity activity, Object... answers) {
            super(activity);
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        @Override protected String getRemoteUrl() { return "items"; }
        @Override protected Group<String> getRemoteData() throws NetworkRequestException {
            // Records whether the loader reports itself as loading while a fetch is in progress.
            loadingWhileFetching = isLoading();
            // remove throws once the queue is empty, so a fetch the test did not script makes the
            // test fail.
            Object answer = answers.remove();
            rethrow(answer);
            // A comma-separated answer becomes the list, so "a,b" gives [a, b].
            return new Group<String>().setCollectionReturn(Arrays.asList(((String) answer).split(",")));
        }
        @Override protected boolean onNetworkRequestException(NetworkRequestException e) { return handles; }
    }

    /** A caller's object loader: each fetch takes the next scripted answer. */
    static class Thing extends AbstractObjectLoader<String> {
        final Deque<Object> answers;

        Thing(Activity activity, Object... answers) {
            super(activity);
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        @Override protected String getRemoteUrl() { return "thing"; }
        @Override protected String getRemoteData() throws NetworkRequestException {
            Object answer = answers.remove();
            rethrow(answer);
            return (String) answer;
        }
        @Override protected boolean onNetworkRequestException(NetworkRequestException e) { return true; }
    }

    /**
     * A value that is not an exception returns normally and is used as data.
     */
    static void rethrow(Object answer) throws NetworkRequestException {
        if (answer instanceof NetworkRequestException) throw (NetworkRequestException) answer;
        if (answer instanceof RuntimeException) throw (RuntimeException) answer;
    }

    private static Activity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void lazyLoaderPagesThroughTheLoaderManager() {
        FragmentActivity activity = (FragmentActivity) activity();
        final Pages loader = new Pages(activity, true);
        final List<AsyncResult<List<String>>> delivered = new ArrayList<>();
        activity.getSupportLoaderManager().initLoader(0, null,
                new LoaderManager.LoaderCallbacks<AsyncResult<List<String>>>() {
                    @Override public Loader<AsyncResult<List<String>>> onCreateLoader(int id, Bundle args) {
                        return loader;
                    }
                    @Override public void onLoadFinished(Loader<AsyncResult<List<String>>> l,
                                                         AsyncResult<List<String>> data) {
                        delivered.add(data);
                    }
                    @Override public void onLoaderReset(Loader<AsyncResult<List<String>>> l) {}
                });
        // The test polls because the LoaderManager runs the load off the main thread.
        StandInRule.waitUntil(() -> delivered.size() == 1);
        assertEquals(10, delivered.get(0).getData().size());
        assertTrue(loader.canLoadMore());

        // forceLoad fetches the next page. The delivered list then holds both pages, rows 0 to 14,
        // and no more rows can load.
        loader.forceLoad();
        StandInRule.waitUntil(() -> delivered.size() == 2);
        List<String> rows = delivered.get(1).getData();
        assertEquals(15, rows.size());
        assertEquals("row 0", rows.get(0));
        assertEquals("row 14", rows.get(14));
        assertFalse(loader.canLoadMore());
        assertFalse(loader.hasError());
    }

    @Test
    public void lazyLoaderCanLoadMoreBeforeAnyPageAndAfterAFailure() {
        Pages loader = new Pages(activity(), true);
        assertTrue(loader.canLoadMore());
        // Two failures are queued, and together they use up the retry, so an error is reported.
        // canLoadMore stays true after that error, and the next call loads the first ten rows.
        loader.failures.add(new NetworkRequestException("down"));
        loader.failures.add(new NetworkRequestException("still down"));
        AsyncResult<List<String>> result = loader.loadInBackground();
        assertTrue(result.hasError());
        assertTrue(loader.canLoadMore());
        assertEquals(10, loader.loadInBackground().getData().size());
    }

    @Test
    public void listLoaderCachesAndRetriesOnceAfterAHandledFailure() {
        Activity activity = activity();
        NetworkRequestException down = new NetworkRequestException("down");
        NetworkRequestException expired = new NetworkRequestException("expired");
        // The answers are consumed in this order: the first load, an expired failure retried into
        // "c", an expired failure retried into a reported "down", an expired failure left
        // unhandled, and finally a runtime exception.
        Items loader = new Items(activity, "a,b", expired, "c", expired, down, expired,
                new IllegalStateException("bad answer"));

        // init with true asks for fresh data; init with false lets the next load return the cached
        // list without fetching.
        loader.init(activity, true);
        assertEquals(Arrays.asList("a", "b"), loader.loadInBackground().getData());
        assertTrue(loader.loadingWhileFetching);
        loader.init(activity, false);
        assertEquals(Arrays.asList("a", "b"), loader.loadInBackground().getData());
        // Six of the seven answers remain: only "a,b" was taken, so the second load came from the
        // cache.
        assertEquals(6, loader.answers.size());

        loader.init(activity, true);
        // The expired failure is handled and the one retry takes "c", so no error reaches the
        // result.
        AsyncResult<List<String>> result = loader.loadInBackground();
        assertFalse(result.hasError());
        assertEquals(Arrays.asList("c"), result.getData());

        // A second failure after the retry is reported; the data stays the last loaded.
        result = loader.loadInBackground();
        // The retry after "expired" hits "down", and that second failure is reported while the
        // data stays "c".
        assertSame(down, result.getException());
        assertEquals(Arrays.asList("c"), result.getData());

        // With handles false, the expired failure is reported without a retry. It takes one answer
        // and leaves only the IllegalStateException in the queue.
        loader.handles = false;
        assertSame(expired, loader.loadInBackground().getException());
        assertEquals(1, loader.answers.size());

        // The runtime exception is reported as a general request error, and the last loaded data
        // is kept.
        result = loader.loadInBackground();
        assertEquals("General request error.", result.getException().getMessage());
        assertEquals(Arrays.asList("c"), result.getData());
    }

    @Test
    public void objectLoaderCachesAndRetriesOnceAfterAHandledFailure() {
        Activity activity = activity();
        NetworkRequestException down = new NetworkRequestException("down");
        Thing loader = new Thing(activity, "first", new NetworkRequestException("expired"), "second",
                new NetworkRequestException("expired"), down);

        // Thing follows the same sequence as Items: a fresh load, then a cached one, then a
        // handled failure and its retry.
        loader.init(activity, true);
        assertEquals("first", loader.loadInBackground().getData());
        loader.init(activity, false);
        assertEquals("first", loader.loadInBackground().getData());

        loader.init(activity, true);
        AsyncResult<String> result = loader.loadInBackground();
        assertNull(result.getException());
        assertEquals("second", result.getData());

        result = loader.loadInBackground();
        assertSame(down, result.getException());
        assertEquals("second", result.getData());
        // hasError reflects the last load, which failed.
        assertTrue(loader.hasError());
    }
}
