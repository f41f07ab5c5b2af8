/*
 * Checks the news list shown at start, served by StandInRule. The first test checks the order, the
 * first row's text and icons, and the partner filter with its toolbar icon. It then checks that
 * the filter survives into a new HomeActivity and that tapping "all" there lifts it. The second
 * test makes a pull-to-refresh fail against a 404 path, then restores the address and taps the
 * error view. That tap must bring back the content and the full list.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.ui.ListScreens.CONTENT;
import static it.pelsarex.sst.android.ui.ListScreens.ERROR;
import static it.pelsarex.sst.android.ui.ListScreens.await;
import static it.pelsarex.sst.android.ui.ListScreens.awaitIds;
import static it.pelsarex.sst.android.ui.ListScreens.current;
import static it.pelsarex.sst.android.ui.ListScreens.day;
import static it.pelsarex.sst.android.ui.ListScreens.filter;
import static it.pelsarex.sst.android.ui.ListScreens.find;
import static it.pelsarex.sst.android.ui.ListScreens.row;
import static it.pelsarex.sst.android.ui.ListScreens.shows;
import static it.pelsarex.sst.android.ui.ListScreens.start;
import static it.pelsarex.sst.android.ui.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the news list, against the SST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {
    /**
     * The full news list in its expected order, newest first.
     */
    private static final String[] ALL = {"news-natur-1", "news-pi-1", "news-dorrira-1",
            "news-pelsarex-1", "news-wifo-1", "news-itbr-1", "news-labr-1", "news-prov40-1"};

    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void newsArriveNewestFirstAndThePartnerFilterIsKeptAcrossStarts() {
        HomeActivity activity = start();
        ListFragment news = current(activity);
        awaitIds(news, ALL);

        // day(-1) is yesterday; the subtitle is trimmed before comparing.
        View row = row(news, 0);
        assertEquals(Arrays.asList("A NIGHT AT THE MUSEUM FOR YOUNG EXPLORERS",
                        "Nature Museum reports: a night at the museum for young explorers.", day(-1),
                        "Nature Museum"),
                Arrays.asList(text(row, R.id.news_title), text(row, R.id.news_subtitle).trim(),
                        text(row, R.id.news_valid_from), text(row, R.id.news_domain)));
        // The partner's picture, replaced by the entry's thumbnail where the stand-in has one.
        await(-1, () -> iconResource(news, 0));
        // Row 4 is news-wifo-1, which keeps its partner's drawable.
        assertEquals(R.drawable.partners_wifo, iconResource(news, 4));

        filter(activity, "all", "PI");
        awaitIds(news, "news-pi-1");
        // A set filter switches the toolbar icon to its active variant.
        assertEquals(R.drawable.abc_ic_filter_active_white, filterIcon(activity));

        // A second activity starts with the filter already set, so the choice is kept outside the
        // first activity.
        HomeActivity again = start();
        awaitIds(current(again), "news-pi-1");
        // Tapping only "all" clears the partner filter and brings back every entry.
        filter(again, "all");
        awaitIds(current(again), ALL);
        assertEquals(R.drawable.abc_ic_filter_white, filterIcon(again));
    }

    @Test
    public void pullToRefreshAsksTheServerAndTheErrorViewRetriesWhenTapped() {
        ListFragment news = current(start());
        awaitIds(news, ALL);
        // Keeps the address from the rule to put it back before the retry.
        String standIn = System.getProperty("sst.server");

        // The server fails: it answers 404 to every query.
        System.setProperty("sst.server", standIn + "/down");
        ((NewsListFragment) news).onRefresh();
        // The refresh fails, so the error container becomes the visible one.
        await(true, () -> shows(news, ERROR));

        // The address is restored first, so the retry triggered by the tap can succeed.
        System.setProperty("sst.server", standIn);
        news.getView().findViewById(ERROR).performClick();
        await(true, () -> shows(news, CONTENT));
        awaitIds(news, ALL);
    }

    /**
     * Robolectric reports the resource the drawable came from, or -1 when it did not come from a
     * resource. The wait for -1 on row 0 therefore means its thumbnail has replaced the partner
     * picture.
     */
    private static int iconResource(ListFragment news, int position) {
        return shadowOf(((ImageView) row(news, position).findViewById(R.id.news_icon)).getDrawable())
                .getCreatedFromResId();
    }

    /**
     * Reads the resource behind the filter item's icon in the first Toolbar found in the window.
     */
    private static int filterIcon(HomeActivity activity) {
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        return shadowOf(bar.getMenu().findItem(R.id.menu_filter).getIcon()).getCreatedFromResId();
    }
}
