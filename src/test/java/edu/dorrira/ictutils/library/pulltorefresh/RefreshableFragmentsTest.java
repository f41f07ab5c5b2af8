/*
 * Hosts subclasses of the refreshable fragment bases in a FragmentActivity. It checks which of the
 * progress, content, empty and error views show for each FragmentStatus, that tapping the empty or
 * error container calls refresh, and how swipe-to-refresh behaves. Each subclass counts its
 * refresh calls and supplies plain views with the ids the base looks up for its texts. host
 * commits the fragment at once and drains the main looper, so the views exist before a test
 * touches them. The last test replaces the fragment and pops it back, to check that a ListView
 * kept by the subclass ends up in the rebuilt view.
 */
package edu.dorrira.ictutils.library.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.dorrira.ictutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 12: the refreshable screens' states, tap to retry and swipe to refresh. */
@RunWith(RobolectricTestRunner.class)
public class RefreshableFragmentsTest {

    /** A caller's screen: its content, empty and error views are text views. */
    public static class Plain extends BaseRefreshableFragment {
        /**
         * Counts refresh calls that come from taps and swipes.
         */
        int refreshes;
        TextView content, empty, error;

        @Override protected View getContent(LayoutInflater inflater, ViewGroup parent) {
            // Each returned view is also kept in a field so the test can check which one is shown.
            return content = text(android.R.id.content);
        }
        @Override protected View getErrorView(LayoutInflater inflater, ViewGroup parent) {
            return error = text(android.R.id.text1);
        }
        /**
         * These ids must match the ids given to the error and empty views, because the base finds
         * those views by id to set their texts.
         */
        @Override protected int getErrorTextViewId() { return android.R.id.text1; }
        @Override protected View getEmptyView(LayoutInflater inflater, ViewGroup parent) {
            return empty = text(android.R.id.text2);
        }
        @Override protected int getEmptyTextViewId() { return android.R.id.text2; }
        @Override protected void refresh() { refreshes++; }

        /**
         * Gives the test access to the protected status setter.
         */
        void show(FragmentStatus status, String text) { setFragmentStatus(status, text); }

        TextView text(int id) {
            TextView view = new TextView(getActivity());
            view.setId(id);
            return view;
        }
    }

    /** A caller's sticky-headers list of 100 rows, ten under each header. */
    public static class Sticky extends BaseRefreshableStickyHeadersListFragment {
        int refreshes;

        @Override protected void setListAdapter(StickyListHeadersListView content) {
            // One hundred rows, grouped ten to a header by Rows, are enough for the list to
            // scroll.
            String[] rows = new String[100];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = "row " + i;
            }
            content.setAdapter(new Rows(getActivity(), rows));
        }
        @Override protected StickyListHeadersListView getContent(LayoutInflater inflater, ViewGroup container) {
            return new StickyListHeadersListView(getActivity());
        }
        @Override protected int getErrorTextViewId() { return android.R.id.text1; }
        @Override protected int getEmptyTextViewId() { return android.R.id.text2; }
        @Override protected View getEmptyView(LayoutInflater inflater, ViewGroup parent) {
            return new TextView(getActivity());
        }
        @Override protected View getErrorView(LayoutInflater inflater, ViewGroup parent) {
            TextView error = new TextView(getActivity());
            error.setId(android.R.id.text1);
            return error;
        }
        @Override protected void refresh() { refreshes++; }

        void show(FragmentStatus status) { setFragmentStatus(status, null); }
    }

    /** A caller's list screen that keeps its ListView, as getList's documentation shows. */
    public static class Cached extends BaseRefreshableListFragment {
        ListView mListView;

        @Override protected ListView getList(LayoutInflater inflater) {
            // The ListView is created once and returned on every call. The last test relies on
            // this, since the rebuilt view must contain this same ListView.
            if (mListView == null) {
                mListView = new ListView(getActivity());
            }
            return mListView;
        }
        @Override protected int getErrorTextViewId() { return android.R.id.text1; }
        @Override protected int getEmptyTextViewId() { return android.R.id.text2; }
        @Override protected View getEmptyView(LayoutInflater inflater, ViewGroup parent) {
            return new TextView(getActivity());
        }
        @Override protected View getErrorView(LayoutInflater inflater, ViewGroup parent) {
            return new TextView(getActivity());
        }
        @Override protected void refresh() {}
    }

    /**
     * The header id is position / 10, so position 37 gets header 3, labelled "group 3".
     */
    static class Rows extends ArrayAdapter<String> implements StickyListHeadersAdapter {
        Rows(FragmentActivity activity, String[] rows) {
            super(activity, android.R.layout.simple_list_item_1, rows);
        }
        @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView header = new TextView(getContext());
            header.setText("group " + position / 10);
            return header;
        }
        @Override public long getHeaderId(int position) { return position / 10; }
    }

    private static <T extends Fragment> T host(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so getView is not null once host returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    @Test
    public void refreshableFragmentShowsItsStatesRetriesOnTapAndRefreshesOnSwipe() {
        Plain f = host(new Plain());
        View progress = f.getView().findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_progress);
        // LOADING shows only the progress view.
        f.show(BaseRefreshableFragment.FragmentStatus.LOADING, null);
        assertTrue(progress.isShown());
        assertFalse(f.content.isShown() || f.empty.isShown() || f.error.isShown());

        f.show(BaseRefreshableFragment.FragmentStatus.ERROR_EMPTY, null);
        assertTrue(f.empty.isShown());
        assertFalse(progress.isShown() || f.content.isShown() || f.error.isShown());
        // With null text, the empty view shows its default message, and tapping its container
        // calls refresh.
        assertEquals("Nothing to show. Tap to reload.", f.empty.getText().toString());
        ((View) f.empty.getParent()).performClick();
        assertEquals(1, f.refreshes);

        f.show(BaseRefreshableFragment.FragmentStatus.ERROR_GENERAL, "Offline");
        assertTrue(f.error.isShown());
        assertFalse(progress.isShown() || f.content.isShown() || f.empty.isShown());
        assertEquals("Offline", f.error.getText().toString());
        ((View) f.error.getParent()).performClick();
        assertEquals(2, f.refreshes);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.getView()
                .findViewById(R.id.ictutils__fragment_refreshable_framelayout__container_swipe);
        f.show(BaseRefreshableFragment.FragmentStatus.SHOWING_CONTENT, null);
        // onRefresh shows the swipe spinner and calls refresh. Setting SHOWING_CONTENT again stops
        // the spinner.
        f.onRefresh();
        assertTrue(swipe.isRefreshing());
        assertEquals(3, f.refreshes);
        f.show(BaseRefreshableFragment.FragmentStatus.SHOWING_CONTENT, null);
        assertFalse(swipe.isRefreshing());
        assertTrue(f.content.isShown());
        assertFalse(progress.isShown() || f.empty.isShown() || f.error.isShown());
    }

    @Test
    public void stickyListRetriesOnTapAndRefreshesOnlyFromTheTop() {
        Sticky f = host(new Sticky());
        View root = f.getView();
        TextView error = (TextView) root.findViewById(android.R.id.text1);
        // With null text, the error view shows its default retry message.
        f.show(BaseRefreshableStickyHeadersListFragment.FragmentStatus.ERROR_GENERAL);
        assertTrue(error.isShown());
        assertEquals("The content could not be loaded. Tap to retry.", error.getText().toString());
        ((View) error.getParent()).performClick();
        assertEquals(1, f.refreshes);
        // After the tap the progress view shows, so a retry puts the screen back into loading.
        assertTrue(root.findViewById(
                R.id.ictutils__fragment_refreshable_sticky_headers_listview__container_progress).isShown());

        f.show(BaseRefreshableStickyHeadersListFragment.FragmentStatus.SHOWING_CONTENT);
        // Idling lets the list lay out its rows before scroll positions are read.
        idle();
        ListSwipeRefreshLayout swipe = (ListSwipeRefreshLayout) root.findViewById(
                R.id.ictutils__fragment_refreshable_sticky_headers_listview__container_swipe);
        ListView list = (ListView) root.findViewById(android.R.id.list);
        assertTrue(list.isShown());
        assertFalse(error.isShown());
        // At the top the list cannot scroll up, so a swipe there may start a refresh.
        assertFalse(swipe.canChildScrollUp());
        f.onRefresh();
        assertTrue(swipe.isRefreshing());
        assertEquals(2, f.refreshes);

        // Selecting row 20, or scrolling 5 pixels down from row 0, both leave the list able to
        // scroll up, which stops the swipe from refreshing.
        list.setSelection(20);
        idle();
        assertEquals(20, list.getFirstVisiblePosition());
        assertTrue(swipe.canChildScrollUp());
        list.setSelection(0);
        idle();
        list.scrollListBy(5);
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void listKeptByTheSubclassMovesIntoTheRecreatedView() {
        Cached f = host(new Cached());
        FragmentActivity activity = f.getActivity();
        // Replacing the fragment with addToBackStack destroys its view, and popping the back stack
        // builds it again.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        idle();
        assertTrue(activity.getSupportFragmentManager().popBackStackImmediate());
        idle();
        assertSame(f.mListView, f.getView().findViewById(android.R.id.list));
    }

    private static void idle() {
        // Runs every task queued on Robolectric's paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
