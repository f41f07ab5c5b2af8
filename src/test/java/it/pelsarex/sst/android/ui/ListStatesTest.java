/*
 * Runs the list screens against a server holding the data in src/test/data/two-news. The first
 * test checks that the news search finds text in title, teaser and body. The second checks that
 * events and press show their empty view, and that tapping the kiosk's empty view shows progress
 * and then the empty view again. The last points every query at a path answered with 404 and
 * expects each list to show its error view.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.ui.ListScreens.EMPTY;
import static it.pelsarex.sst.android.ui.ListScreens.ERROR;
import static it.pelsarex.sst.android.ui.ListScreens.EVENTS;
import static it.pelsarex.sst.android.ui.ListScreens.KIOSK;
import static it.pelsarex.sst.android.ui.ListScreens.PRESS;
import static it.pelsarex.sst.android.ui.ListScreens.PROGRESS;
import static it.pelsarex.sst.android.ui.ListScreens.await;
import static it.pelsarex.sst.android.ui.ListScreens.awaitIds;
import static it.pelsarex.sst.android.ui.ListScreens.current;
import static it.pelsarex.sst.android.ui.ListScreens.open;
import static it.pelsarex.sst.android.ui.ListScreens.search;
import static it.pelsarex.sst.android.ui.ListScreens.shows;
import static it.pelsarex.sst.android.ui.ListScreens.start;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;

import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lists' search fields and their empty and error views, on a stand-in holding two news. */
@RunWith(RobolectricTestRunner.class)
public class ListStatesTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule(new File("src/test/data/two-news"));

    @Test
    public void newsSearchLooksInTitleTeaserAndBody() {
        HomeActivity activity = start();
        ListFragment news = current(activity);
        // The news list is the one shown at start, so no drawer tap is needed.
        awaitIds(news, "news-a", "news-b");
        // The upper-case query finds news-a, and each of the four queries leaves a different
        // result.
        search(activity, "ALPHA");
        awaitIds(news, "news-a");
        search(activity, "epsilon");
        awaitIds(news, "news-b");
        search(activity, "gamma");
        awaitIds(news, "news-a");
        search(activity, "omega");
        // No ids: the list must end up empty, and then the empty container must be the visible
        // one.
        awaitIds(news);
        assertTrue(shows(news, EMPTY));
    }

    @Test
    public void listsWithNothingMatchingShowTheirEmptyViewWhichReloadsWhenTapped() {
        HomeActivity activity = start();
        // With this data both lists end up empty.
        for (int item : new int[] {EVENTS, PRESS}) {
            ListFragment list = open(activity, item);
            await(true, () -> shows(list, EMPTY));
        }
        ListFragment kiosk = open(activity, KIOSK);
        await(true, () -> shows(kiosk, EMPTY));
        kiosk.getView().findViewById(EMPTY).performClick();
        // Checked right after the click with no wait: the tap switches to the progress view at
        // once.
        assertTrue(shows(kiosk, PROGRESS));
        // The reload also finds nothing, so the empty view comes back.
        await(true, () -> shows(kiosk, EMPTY));
    }

    @Test
    public void everyListShowsItsErrorViewWhenTheServerFails() {
        // Every query goes to an address the stand-in answers with 404.
        System.setProperty("sst.server", mStandIn.getServer().getBaseUrl() + "/down");
        HomeActivity activity = start();
        ListFragment news = current(activity);
        await(true, () -> shows(news, ERROR));
        // Each other list, opened from the drawer, must also fail.
        for (int item : new int[] {EVENTS, PRESS, KIOSK}) {
            ListFragment list = open(activity, item);
            await(true, () -> shows(list, ERROR));
        }
    }
}
