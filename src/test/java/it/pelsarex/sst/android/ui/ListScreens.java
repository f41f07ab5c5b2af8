/*
 * Gives the list tests helpers that work HomeActivity through its UI as a user would. start builds
 * a fully set-up activity, open taps a drawer row and returns the fragment in the container, and
 * filter and search act through the toolbar menu. Every action ends by idling the main looper, so
 * fragment transactions and dialogs have settled before the caller reads views. await and awaitIds
 * poll through StandInRule.waitUntil and, on timeout, fail with the expected and actual values.
 * Rows are read by building fresh views from the list adapter, and ids casts every adapter item to
 * WebEntry.
 */
package it.pelsarex.sst.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;
import it.pelsarex.sst.model.WebEntry;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;

/** Drives HomeActivity's lists as a user does: drawer, filter dialog, search, states. */
final class ListScreens {
    /**
     * Drawer positions counted after the drawer's header views; open adds the header count to
     * them.
     */
    static final int EVENTS = 2, PRESS = 3, KIOSK = 4;
    /**
     * The containers of the refreshable list layout, one per state; shows reports whether one of
     * them is visible.
     */
    static final int ERROR = R.id.ictutils__fragment_refreshable_listview__container_error,
            EMPTY = R.id.ictutils__fragment_refreshable_listview__container_empty,
            PROGRESS = R.id.ictutils__fragment_refreshable_listview__container_progress,
            CONTENT = R.id.ictutils__fragment_refreshable_listview__container_main;

    static HomeActivity start() {
        // Robolectric's setup() carries the activity through create, start and resume and makes it
        // visible before it is returned.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static ListFragment current(HomeActivity activity) {
        // The fragment in fragment_container, cast to ListFragment; a screen there that is no
        // ListFragment throws ClassCastException.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Chooses the drawer item and returns the list it shows. */
    static ListFragment open(HomeActivity activity, int item) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The position is shifted by the header count, so EVENTS (2) becomes 3 when the drawer has
        // one header.
        drawer.performItemClick(null, item + drawer.getHeaderViewsCount(), 0);
        // Idling commits the fragment replacement, so current sees the new list and not the old
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return current(activity);
    }

    static List<String> ids(ListFragment list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        // A null adapter gives an empty list, so awaitIds with no ids is met both before the
        // adapter exists and when it holds nothing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((WebEntry) adapter.getItem(i)).id);
        }
        return ids;
    }

    /** Waits (running the main looper) until the list holds these entries, in this order. */
    static void awaitIds(ListFragment list, String... ids) {
        // Compares with List.equals, so ids, their order and their count must all match.
        await(Arrays.asList(ids), () -> ids(list));
    }

    static <T> void await(T expected, Supplier<T> actual) {
        try {
            // Stops waiting as soon as the supplied value equals the expected one.
            StandInRule.waitUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            // On timeout the value is read once more so the failure shows expected against actual.
            // If it has matched by now, the original timeout is thrown anyway.
            assertEquals(expected, actual.get());
            throw timedOut;
        }
    }

    /** Opens the filter dialog from the menu, taps the rows with these labels and presses OK. */
    static void filter(HomeActivity activity, String... labels) {
        // Opens the filter dialog through the menu item, as a tap on it would.
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        shadowOf(Looper.getMainLooper()).idle();
        FilterDialogFragment dialogFragment = null;
        // The last added FilterDialogFragment in the manager's list is the one used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FilterDialogFragment && f.isAdded()) {
                dialogFragment = (FilterDialogFragment) f;
            }
        }
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ListView rows = dialog.getListView();
        for (String label : labels) {
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row whose item equals the label is tapped, one label at a time in the order
                // given, so for a multi-choice dialog the order can matter.
                if (label.equals(rows.getItemAtPosition(i))) {
                    rows.performItemClick(null, i, i);
                }
            }
        }
        // Nothing is applied until OK is pressed and the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the action bar's search icon, types the query and submits it. */
    static void search(HomeActivity activity, String query) {
        // Uses the first Toolbar in a depth-first walk of the window's views.
        Menu menu = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Each item whose action view is a SearchView is expanded and given the query with
            // submit set to true, as pressing enter would.
            if (MenuItemCompat.getActionView(menu.getItem(i)) instanceof SearchView) {
                MenuItemCompat.expandActionView(menu.getItem(i));
                ((SearchView) MenuItemCompat.getActionView(menu.getItem(i))).setQuery(query, true);
            }
        }
    }

    static View row(ListFragment list, int position) {
        // A null convertView makes the adapter build a new view, independent of what the ListView
        // shows.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A date as the rows show it, days from today. */
    static String day(int days) {
        // Uses today's local date: day(-2) is the day before yesterday, written dd/MM/yyyy.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Whether the list screen shows the given state container (error, empty, progress, main). */
    static boolean shows(ListFragment list, int containerId) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return list.getView().findViewById(containerId).getVisibility() == View.VISIBLE;
    }

    /**
     * Searches depth-first, checking each view before its children, and returns the first match,
     * or null when there is none.
     */
    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
