/*
 * Checks HomeActivity's kiosk screen against the server that StandInRule runs. The first test
 * checks that issues arrive in order and that the first row shows title, date and partner. It also
 * checks that an 8dp date strip sits above the list with the first row below it, and that the
 * filter narrows the list to two partners. The second test pulls to refresh, taps an issue before
 * the refresh ends, and then expects a filter change to reload the list.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.ui.ListScreens.KIOSK;
import static it.pelsarex.sst.android.ui.ListScreens.awaitIds;
import static it.pelsarex.sst.android.ui.ListScreens.day;
import static it.pelsarex.sst.android.ui.ListScreens.filter;
import static it.pelsarex.sst.android.ui.ListScreens.open;
import static it.pelsarex.sst.android.ui.ListScreens.row;
import static it.pelsarex.sst.android.ui.ListScreens.start;
import static it.pelsarex.sst.android.ui.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7, the list: kiosk issues, against the SST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskListFragmentTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void issuesArriveNewestFirstAndNarrowByPartner() {
        HomeActivity activity = start();
        ListFragment kiosk = open(activity, KIOSK);
        awaitIds(kiosk, "kiosk-natur-1", "kiosk-pi-1", "kiosk-dorrira-1", "kiosk-pelsarex-1",
                "kiosk-wifo-1", "kiosk-itbr-1", "kiosk-labr-1", "kiosk-prov40-1");

        // Builds the first row's view from the adapter. The expected title is upper case and
        // day(-5) is the date five days before today.
        View row = row(kiosk, 0);
        assertEquals(Arrays.asList("NATURE MUSEUM MAGAZINE NO. 1", day(-5), "Nature Museum"),
                Arrays.asList(text(row, R.id.kiosk_title), text(row, R.id.kiosk_valid_from),
                        text(row, R.id.kiosk_domain)));

        // The fixed date strip over the list is 8dp high and the first row shows below it.
        ViewGroup headerParent = (ViewGroup) kiosk.getView().findViewById(
                R.id.ictutils__fragment_refreshable_listview__container_swipeable_linearlayout_header)
                .getParent();
        // The strip is taken to be the last child of the container that holds the header view.
        View strip = headerParent.getChildAt(headerParent.getChildCount() - 1);
        ListView list = kiosk.getListView();
        // The first issue row comes right after any header views the ListView has.
        View firstRow = list.getChildAt(list.getHeaderViewsCount());
        // 8dp is converted to pixels with the display density and rounded: a density of 1.5 gives
        // 12 px and a density of 2 gives 16 px.
        assertEquals(Math.round(8 * activity.getResources().getDisplayMetrics().density),
                strip.getHeight());
        // The first row's top must be no higher than the strip's bottom and must lie inside the
        // list, so the row is neither under the strip nor pushed off screen.
        assertTrue(firstRow.getTop() >= strip.getHeight() && firstRow.getTop() < list.getHeight());

        // Only the ITBR and LABR issues may remain, in the same relative order as before.
        filter(activity, "all", "ITBR", "LABR");
        awaitIds(kiosk, "kiosk-itbr-1", "kiosk-labr-1");
    }

    @Test
    public void anIssueTappedDuringARefreshLeavesLaterFilterChangesWorking() {
        HomeActivity activity = start();
        KioskListFragment kiosk = (KioskListFragment) open(activity, KIOSK);
        awaitIds(kiosk, "kiosk-natur-1", "kiosk-pi-1", "kiosk-dorrira-1", "kiosk-pelsarex-1",
                "kiosk-wifo-1", "kiosk-itbr-1", "kiosk-labr-1", "kiosk-prov40-1");

        // Pulled to refresh, then an issue tapped before the refresh ends; the screen stays started.
        kiosk.onRefresh();
        // Taps the first row after the headers, with a null view and id 0, as a user tap during
        // the running refresh.
        kiosk.getListView().performItemClick(null, kiosk.getListView().getHeaderViewsCount(), 0);
        // Waits until the tap has started another activity. The test never moves the kiosk screen
        // through its lifecycle, so it stays started.
        StandInRule.waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);

        // The filter change must still reload the list after the refresh and tap above.
        filter(activity, "all", "ITBR", "LABR");
        awaitIds(kiosk, "kiosk-itbr-1", "kiosk-labr-1");
    }
}
