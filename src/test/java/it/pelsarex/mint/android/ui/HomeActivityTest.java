/*
 * Builds HomeActivity and reads the label of each drawer adapter row, then checks the seven labels
 * in order and that the news list is the first screen shown. Next it clicks Partners and checks
 * that the fragment container now holds PartnerListFragment. Last, it sends the home menu item
 * twice and checks that the drawer opens and then closes, calling settle after each toggle so the
 * slide finishes.
 */
package it.pelsarex.mint.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.ui.NewsListFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 1: the home screen, its drawer and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void drawerListsTheScreensAndOpensThem() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView text = (TextView) row.findViewById(R.id.text1);
            // Rows without a text1 view are left out, so the expected list holds only labelled
            // rows.
            if (text != null) {
                labels.add(text.getText().toString());
            }
        }
        assertEquals(Arrays.asList("About", "News", "Events", "Press", "Kiosk", "Partners", "Settings"),
                labels);
        // Nothing has been clicked yet, so this proves the news list is the start screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof NewsListFragment);

        // Partners: adapter item 5, one header row above it.
        drawer.performItemClick(null, 5 + drawer.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof PartnerListFragment);

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The same home item toggles the drawer: this first call must open it and the second must
        // close it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
    }

    /** Lets the drawer's slide animation run to its end (Robolectric draws no frames). */
    private static void settle(DrawerLayout drawerLayout) {
        // Two seconds of clock time run the animation callbacks. computeScroll then drives the
        // drawer's pending settle, which would otherwise wait for a drawn frame, and the final
        // idle runs whatever that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
