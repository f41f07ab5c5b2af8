/*
 * Hosts a navigation drawer whose entries come from setupMenuDrawerItems, and shows one content
 * fragment at a time in fragment_container, tracked in mCurrentFragment. A drawer click goes
 * through DrawerItemClickListener, selectItem and onMenuItemSelected to showFragment, which swaps
 * the visible fragment. The activity also receives callbacks from the list fragments and dialogs.
 * Entries open detail activities or start an OpenPdfTask, and dialog results go to the current
 * fragment when it implements the matching interface. One OpenPdfTask at a time is held in
 * mCurrentTask; it is carried across configuration changes and cleared when it finishes or is
 * cancelled.
 */
package it.pelsarex.sst.android.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.dorrira.ictutils.library.logging.LogUtils;
import edu.dorrira.ictutils.library.network.ImageLoaderManager;

import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.util.ITaskLoaderListener;
import it.pelsarex.sst.android.util.OpenPdfTask;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;

/**
 * The main activity class.
 */
public class HomeActivityMain extends ActionBarActivity implements NewsListFragment.Callbacks,
        EventListFragment.Callbacks, PressListFragment.Callbacks, FilterDialogFragment.Callbacks,
        DeleteItemsDialogFragment.Callbacks, KioskListFragment.Callbacks, ITaskLoaderListener {

    public static final String TAG = LogUtils.makeLogTag(HomeActivityMain.class);

    /**
     * Kind of a drawer menu item.
     */
    public static enum ItemType {
        ACTION,
        FRAGMENT
    }

    /**
     * Drawer adapter: DrawerSection rows are headings that cannot be clicked, and DrawerItem rows
     * show an icon and a label.
     */
    public class SideMenuAdapter extends ArrayAdapter<GeneralItem> {

        public SideMenuAdapter(Context context) {
            super(context, 0);
        }
        
        @Override
        public boolean isEnabled(int position) {
            GeneralItem menuItem = getItem(position);
            return !(menuItem instanceof DrawerSection);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, which keeps section
            // headings unclickable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GeneralItem menuItem = getItem(position);

            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (menuItem instanceof DrawerSection) {
                // A fresh row is inflated on every call instead of reusing convertView; section
                // and item rows use different layouts.
                convertView = vi.inflate(R.layout.list_item_menu_section_item, null);
                ((TextView) convertView.findViewById(R.id.text1)).setText(menuItem.label);
            }
            else if (menuItem instanceof DrawerItem) {
                DrawerItem fragmentMenuItem = (DrawerItem) menuItem;

                convertView = vi.inflate(R.layout.list_item_menu_item, null);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon1);
                icon.setImageResource(fragmentMenuItem.icon);

                TextView label = (TextView) convertView.findViewById(R.id.text1);
                label.setText(fragmentMenuItem.label);
            }
            return convertView;
        }
    }

    /**
     * name holds the fragment class name passed to showFragment, and tag is the fragment-manager
     * tag for that fragment.
     */
    public abstract class GeneralItem {
        public String label;
        public String name;
        public String tag;
    }
    
    public class DrawerSection extends GeneralItem {

        /**
         * Sections show their tag as the label and have an empty name.
         */
        public DrawerSection(String tag) {
            this.name = "";
            this.label = tag;
            this.tag = tag;
        }
    }
    
    public class DrawerItem extends GeneralItem {

        /**
         * Drawable resource id shown in the row's icon.
         */
        public int icon;
        // triggered action (static) or show fragment (dynamic)
        public ItemType type;

        public DrawerItem(String name, String tag, String label, int icon, ItemType type) {
            this.name = name;
            this.tag = tag;
            this.label = label;
            this.icon = icon;
            this.type = type;
        }
    }
    
    protected SideMenuAdapter mAdapter;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * The fragment last chosen by showFragment or restored in onCreate; the dialog callbacks and
     * onPrepareOptionsMenu act on it.
     */
    protected Fragment mCurrentFragment;
    protected ImageLoaderManager mImageLoaderManager;
    protected View headerView;
    /**
     * The running PDF task, or null when none is running; while it is set, new press and kiosk
     * selections are ignored.
     */
    protected OpenPdfTask mCurrentTask;

    /**
     * Works on the mAdapter, mDrawerList and mDrawerLayout fields, so onCreate assigns them before
     * calling it.
     */
    @SuppressLint("NewApi")
    protected void initMenuDrawer(DrawerLayout drawerLayout, ListView drawerList,
                                  SideMenuAdapter adapter) {
        setupMenuDrawerItems();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.menu_header, null);
        // The header and footer are not selectable, but the header shifts every list position.
        // selectItem and DrawerItemClickListener correct for that shift.
        mDrawerList.addHeaderView(headerView, null, false);
        mDrawerList.addFooterView(inflater.inflate(R.layout.menu_footer, null), null, false);

        mDrawerList.setDivider(getResources().getDrawable(R.drawable.drawer_divider));
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                // Invalidating the menu makes onPrepareOptionsMenu run again, so action items hide
                // or show with the drawer.
                supportInvalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * This method is to be overwritten by subclasses to modify the menu items
     * list.
     */
    protected void setupMenuDrawerItems() {
        // The base drawer is empty; subclasses override this to add entries.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /* Checks the item at the given position, closes the drawer and handles the selection */
    protected void selectItem(int position) {
        // update selected item, then close the drawer; the list's positions count the header rows
        mDrawerList.setItemChecked(position + mDrawerList.getHeaderViewsCount(), true);
        // The position is an adapter index. For example, with one header, adapter item 2 is list
        // row 3.
        mDrawerLayout.closeDrawer(mDrawerList);
        onMenuItemSelected(mAdapter.getItem(position));
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Fetches the shared image loader and initialises it with this activity.
        mImageLoaderManager = ImageLoaderManager.getInstance(this);
        mImageLoaderManager.init(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mAdapter = new SideMenuAdapter(this);
        initMenuDrawer(mDrawerLayout, mDrawerList, mAdapter);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A task kept from the previous instance is re-attached, so its result reaches this
        // activity.
        mCurrentTask = (OpenPdfTask) getLastCustomNonConfigurationInstance();
        if (mCurrentTask != null) {
            mCurrentTask.attach(this);
        }

        // Only a first start selects the initial item. After recreation the fragment manager
        // restores the fragments, so only the reference to the visible one is read back.
        if (savedInstanceState == null) {
            selectItem(getInitialItemIndex());
        }
        else {
            mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    /**
     * Determines which the first selected item in the drawer menu is.
     *
     * @return int
     */
    protected int getInitialItemIndex() {
        // Adapter index of the item selected on first start; subclasses may override it.
        return 0;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home button opens the drawer when it is closed and closes it when it is
                // open.
                if (mDrawerLayout.isDrawerOpen(mDrawerList))
                    mDrawerLayout.closeDrawer(mDrawerList);
                else
                    mDrawerLayout.openDrawer(mDrawerList);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles selected menu items.
     *
     * @param selectedItem
     */
    protected void onMenuItemSelected(GeneralItem selectedItem) {
        if (selectedItem instanceof DrawerItem) {
            DrawerItem menuItem = (DrawerItem) selectedItem;
            // ACTION items have no handling here; only FRAGMENT items change the content.
            if (menuItem.type.equals(ItemType.ACTION)) {

            }
            else if (menuItem.type.equals(ItemType.FRAGMENT)) {
                showFragment(menuItem.name, menuItem.tag);
            }
        }
    }

    @Override
    public void onNewsSelected(WebEntry news) {
        Intent intent = new Intent(HomeActivityMain.this, NewsDetailActivity.class);
        intent.putExtra(NewsDetailActivity.EXTRA_NEWS, news);
        startActivity(intent);
    }

    @Override
    public void onPressItemSelected(WebEntry pressItem) {
        // Ignored while a PDF task is running. An entry with a non-empty source starts an
        // OpenPdfTask; any other entry opens the detail screen.
        if (mCurrentTask == null) {
            if (!TextUtils.isEmpty(pressItem.source)) {
                mCurrentTask = new OpenPdfTask(this, this, pressItem, false, false);
            }
            else {
                Intent intent = new Intent(HomeActivityMain.this, PressItemDetailActivity.class);
                intent.putExtra(PressItemDetailActivity.EXTRA_PRESS_ITEM, pressItem);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onEventSelected(WebEntry event) {
        Intent intent = new Intent(HomeActivityMain.this, EventDetailActivity.class);
        intent.putExtra(EventDetailActivity.EXTRA_EVENT, event);
        startActivity(intent);
    }

    /**
     * Filter results are dropped unless the current fragment implements FilterableFragment.
     */
    @Override
    public void onFilterPositiveButtonClicked(String[] checkedItems) {
        // check if current fragment implements the FilterableFragment interface
        if (mCurrentFragment instanceof FilterableFragment) {
            ((FilterableFragment) mCurrentFragment).setFilter(checkedItems);
        }
    }

    @Override
    public void onCheckPositiveButtonClicked(String checkedItem) {
        // The single-choice result goes only to a fragment implementing CheckableFragment.
        if (mCurrentFragment instanceof CheckableFragment) {
            ((CheckableFragment) mCurrentFragment).setFilter(checkedItem);
        }
    }

    @Override
    public void onDeleteItemsPositiveButtonClicked() {
        // The delete confirmation is acted on only by a fragment implementing
        // DeleteableListItemsFragment.
        if (mCurrentFragment instanceof DeleteableListItemsFragment) {
            ((DeleteableListItemsFragment) mCurrentFragment).onDeleteConfirmed();
        }
    }

    protected class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts the list position back to an adapter index by subtracting the header rows.
            selectItem(position - mDrawerList.getHeaderViewsCount());
        }
    }

    /**
     * Shows the fragment with the given class name and tag in the fragment
     * container, detaching the current one. An existing fragment with the tag
     * is attached again, except for the lecture fragment, which is always
     * created anew.
     *
     * @param fragmentName
     * @param fragmentTag
     */
    protected void showFragment(String fragmentName, String fragmentTag) {
        // Committing after the activity state has been saved throws IllegalStateException; that is
        // logged, and the shown fragment stays unchanged.
        try {
            if (fragmentName != null && fragmentTag != null) {
                LogUtils.LOGD(TAG, String.format("showFragment(%s, %s)", fragmentName, fragmentTag));

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Detaching keeps the old fragment in the manager, so it can be attached again
                // later under its tag.
                Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
                if (currentFragment != null) {
                    ft.detach(currentFragment);
                }

                Fragment fragment = fm.findFragmentByTag(fragmentTag);
                // The lecture entry always gets a new instance, added under the same tag; the one
                // previously stored under that tag is removed.
                if (fragment == null || fragmentTag.equals(getString(R.string.drawer_title_lecture))) {
                    if (fragment != null) {
                        ft.remove(fragment);
                    }
                    fragment = Fragment.instantiate(this, fragmentName);
                    ft.add(R.id.fragment_container, fragment, fragmentTag);
                }
                else {
                    ft.attach(fragment);
                }

                // The commit runs later, but mCurrentFragment is updated at once, so callbacks
                // target the new fragment.
                ft.commit();

                mCurrentFragment = fragment;
            }
        }
        catch (IllegalStateException ex) {
            LogUtils.LOGE(TAG, ex.toString());
        }
    }

    @Override
    public void onKioskItemSelected(WebEntry kioskItem) {
        if (mCurrentTask == null) {
            // Kiosk entries always go through an OpenPdfTask, and only when no task is running.
            mCurrentTask = new OpenPdfTask(this, this, kioskItem, true, true);
        }
    }

    @Override
    public void onLoadFinished(Object data) {
        // Cleared first, so the next selection can start a new task whatever the outcome.
        mCurrentTask = null;

        // A null result means the task failed, which is shown as a network error.
        if (data == null) {
            Toast.makeText(this, getString(R.string.dialog_general_network_error),
                    Toast.LENGTH_LONG).show();
        }

        // A String result is a local file path. The kiosk list is refreshed, then the file is
        // offered to any app that views PDFs; if no such app exists, an error toast is shown.
        if (data instanceof String) {
            if (mCurrentFragment != null
                    && mCurrentFragment instanceof KioskListFragment) {
                KioskListFragment f = (KioskListFragment) mCurrentFragment;
                if (f != null) {
                    f.refreshViews();
                }
            }

            LogUtils.LOGD(TAG, "opening file " + data);
            File file = new File((String) data);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/pdf");

            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.dialog_open_pdf_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelLoad() {
        LogUtils.LOGD(TAG, "task canceled");
        mCurrentTask = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The running task is detached from this activity and handed over, so the next instance
        // picks it up in onCreate.
        if (mCurrentTask != null) {
            mCurrentTask.detach();
            return (mCurrentTask);
        }
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * While the drawer is open, every action item is hidden. The current fragment may then adjust
     * the menu, so mCurrentFragment must not be null here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content
        // view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        for (int location = 0; location < menu.size(); location++) {
            menu.getItem(location).setVisible(!drawerOpen);
        }

        // give the current fragment an opportunity to add some items
        mCurrentFragment.onPrepareOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public ImageLoaderManager getImageLoaderManager() {
        return mImageLoaderManager;
    }
}
