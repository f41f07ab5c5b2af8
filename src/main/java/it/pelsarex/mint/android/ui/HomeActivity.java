/*
 * Fills the navigation drawer of the HomeActivityMain base with this app's entries and chooses
 * which entry opens first. setupMenuDrawerItems rebuilds the shared mAdapter from scratch, and
 * getInitialItemIndex returns a position in that adapter, so the two must agree on the order of
 * the items.
 */
package it.pelsarex.mint.android.ui;

import it.pelsarex.mint.android.AboutFragment;
import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.ui.EventListFragment;
import it.pelsarex.sst.android.ui.HomeActivityMain;
import it.pelsarex.sst.android.ui.KioskListFragment;
import it.pelsarex.sst.android.ui.NewsListFragment;
import it.pelsarex.sst.android.ui.PressListFragment;

/**
 * 
 * Activity that manages the drawer navigation
 *
 */
public class HomeActivity extends HomeActivityMain {

    @Override
    protected void setupMenuDrawerItems() {
        // Clearing first keeps repeated calls from adding the entries a second time.
        mAdapter.clear();
        // Each entry takes a fragment class name, the same string resource for both text
        // arguments, an icon and the FRAGMENT type; the order of the add calls fixes each entry's
        // adapter index.
        mAdapter.add(new DrawerItem(AboutFragment.class.getName(),
                getString(R.string.drawer_title_about),
                getString(R.string.drawer_title_about),
                R.drawable.menu_ic_about,
                ItemType.FRAGMENT));

        mAdapter.add(new DrawerItem(NewsListFragment.class.getName(),
                getString(R.string.drawer_title_news),
                getString(R.string.drawer_title_news),
                R.drawable.menu_ic_news,
                ItemType.FRAGMENT));

        mAdapter.add(new DrawerItem(EventListFragment.class.getName(),
                getString(R.string.drawer_title_event),
                getString(R.string.drawer_title_event),
                R.drawable.menu_ic_events,
                ItemType.FRAGMENT));

        mAdapter.add(new DrawerItem(PressListFragment.class.getName(),
                getString(R.string.drawer_title_press),
                getString(R.string.drawer_title_press),
                R.drawable.menu_ic_press,
                ItemType.FRAGMENT));

        mAdapter.add(new DrawerItem(KioskListFragment.class.getName(),
                getString(R.string.drawer_title_kiosk),
                getString(R.string.drawer_title_kiosk),
                R.drawable.menu_ic_kiosk,
                ItemType.FRAGMENT));

        mAdapter.add(new DrawerItem(PartnerListFragment.class.getName(),
                getString(R.string.title_partner_list),
                getString(R.string.title_partner_list),
                R.drawable.menu_ic_partners,
                ItemType.FRAGMENT));

        // The settings section header is added after the six fragment entries, and no entries
        // follow it in this list.
        mAdapter.add(new DrawerSection(getString(R.string.drawer_title_settings)));

        // Tells the drawer list to redraw now that its contents have been replaced.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getInitialItemIndex() {
        // Index 1 is the second entry added above, NewsListFragment, so the drawer opens on news
        // rather than on About at index 0; reordering the add calls changes which screen opens.
        return 1;
    }
}
