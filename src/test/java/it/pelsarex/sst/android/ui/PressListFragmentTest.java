/*
 * Checks the press list served by StandInRule. Items arrive in order, and a row shows its source
 * or an empty source text. Search matches title and source but not the body, and the partner
 * filter narrows the results of the search still in force.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.ui.ListScreens.EMPTY;
import static it.pelsarex.sst.android.ui.ListScreens.PRESS;
import static it.pelsarex.sst.android.ui.ListScreens.awaitIds;
import static it.pelsarex.sst.android.ui.ListScreens.day;
import static it.pelsarex.sst.android.ui.ListScreens.filter;
import static it.pelsarex.sst.android.ui.ListScreens.open;
import static it.pelsarex.sst.android.ui.ListScreens.row;
import static it.pelsarex.sst.android.ui.ListScreens.search;
import static it.pelsarex.sst.android.ui.ListScreens.shows;
import static it.pelsarex.sst.android.ui.ListScreens.start;
import static it.pelsarex.sst.android.ui.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.view.View;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6, the list: press items, against the SST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PressListFragmentTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void pressItemsArriveNewestFirstAndAreSearchedInTitleAndSourceOnly() {
        HomeActivity activity = start();
        ListFragment press = open(activity, PRESS);
        awaitIds(press, "press-natur-1", "press-pi-1", "press-dorrira-1", "press-pelsarex-1",
                "press-wifo-1", "press-itbr-1", "press-labr-1", "press-prov40-1");

        // Row 0 is an item with a source and row 1 one without; day(-2) is the date two days
        // before today.
        View withSource = row(press, 0);
        assertEquals(Arrays.asList("NATURE MUSEUM IN THE REGIONAL PRESS", "Regional Daily", day(-2), "Nature Museum"),
                Arrays.asList(text(withSource, R.id.press_item_title), text(withSource, R.id.press_item_source),
                        text(withSource, R.id.press_item_valid_from), text(withSource, R.id.press_item_domain)));
        // A missing source is shown as empty text.
        assertEquals("", text(row(press, 1), R.id.press_item_source));

        // Matches words from press-pi-1's title.
        search(activity, "pi in the");
        awaitIds(press, "press-pi-1");
        // Matches the source of two items, so the search reaches the source field.
        search(activity, "regional daily");
        awaitIds(press, "press-natur-1", "press-pelsarex-1");
        // The filter applies on top of the search, leaving one of the two matches.
        filter(activity, "all", "Pelsarex");
        awaitIds(press, "press-pelsarex-1");
        // Only the body holds this word: not searched.
        search(activity, "summary");
        // No ids must remain, and the empty container is the visible state.
        awaitIds(press);
        assertTrue(shows(press, EMPTY));
    }
}
