package it.pelsarex.sst.android.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;
import it.pelsarex.sst.model.WebEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void newsArriveNewestFirst() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NewsListFragment f = (NewsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = f.getListView();
        StandInRule.waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(8, list.getAdapter().getCount());
        WebEntry first = (WebEntry) list.getAdapter().getItem(0);
        assertEquals("news-natur-1", first.id);
    }
}
