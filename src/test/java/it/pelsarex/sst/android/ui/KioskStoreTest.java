/*
 * Follows one kiosk issue through the device store. A tap downloads its PDF into a "static_files"
 * directory, saves its WebEntry through SerializationUtils and starts a PDF viewer; the row then
 * shows the file size and the stored icon. Choosing navigation item 1 lists stored issues only. A
 * long press selects an issue, and delete, once confirmed through DeleteItemsDialogFragment,
 * removes both file and entry. The second test confirms the delete question after the activity has
 * been left and resumed, and expects the question to close.
 */
package it.pelsarex.sst.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;
import it.pelsarex.sst.android.util.SerializationUtils;
import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 7: a kiosk issue is downloaded into the device store, listed there, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class KioskStoreTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void issueIsStoredListedOnThisDeviceAndDeleted() {
        HomeActivity home = ListScreens.start();
        KioskListFragment kiosk = (KioskListFragment) ListScreens.open(home, ListScreens.KIOSK);
        ListView list = kiosk.getListView();
        // A count above 1 means issues have arrived. With one stored issue the stored list counts
        // 2, with the issue at position 1, so position 0 holds something other than an issue and
        // the search below starts at 1.
        StandInRule.waitUntil(() -> list.getAdapter().getCount() > 1);
        int row = 1;
        // Walks the adapter positions until the entry with this id is found, casting each item to
        // WebEntry.
        while (!"kiosk-natur-1".equals(((WebEntry) list.getAdapter().getItem(row)).id)) {
            row++;
        }

        // tap: the PDF is downloaded into the store, the entry kept, the viewer opened
        list.performItemClick(null, row, 0);
        // A one-element array lets the lambda store the intent, because locals captured by a
        // lambda must be effectively final.
        Intent[] viewer = new Intent[1];
        // Robolectric's getNextStartedActivity takes the intent off its queue, so the intent is
        // kept on the first poll that returns one.
        StandInRule.waitUntil(() -> (viewer[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The downloaded file is located from the path of the intent's data URI.
        File pdf = new File(viewer[0].getData().getPath());
        assertEquals("static_files", pdf.getParentFile().getName());
        assertTrue(pdf.getName().contains("kiosk-natur-1"));
        // The saved entries now begin with this issue.
        assertEquals("kiosk-natur-1", SerializationUtils.loadWebEntries(home).get(0).id);
        // The row view is built again from the adapter, so it shows the issue's stored state after
        // the download.
        View rowView = list.getAdapter().getView(row, null, list);
        // The size text must equal StringFormatters.formatFileSize applied to the downloaded
        // file's actual length.
        assertEquals(StringFormatters.formatFileSize(pdf.length()),
                ((TextView) rowView.findViewById(R.id.kiosk_storage_size)).getText().toString());
        assertEquals(R.drawable.ic_storage_stored, shadowOf(((ImageView) rowView
                .findViewById(R.id.kiosk_storage_icon)).getDrawable()).getCreatedFromResId());

        // "on this device" lists only the stored issue
        home.getSupportActionBar().setSelectedNavigationItem(1);
        // 2 means position 0 plus the one stored issue.
        StandInRule.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("kiosk-natur-1", ((WebEntry) list.getAdapter().getItem(1)).id);

        // long press selects it, delete asks, confirming removes file and entry
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Lets the contextual action bar appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBarContextView bar = (ActionBarContextView) home.findViewById(R.id.action_context_bar);
        // The bar title is the selection count, a space, then the "one selected" string.
        assertEquals("1 " + home.getString(R.string.multiple_selection_one_selected), bar.getTitle());
        home.findViewById(R.id.cab_action_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DeleteItemsDialogFragment) home
                .getSupportFragmentManager().findFragmentByTag("delete_dialog")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only position 0 remains once the deletion has finished.
        StandInRule.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertFalse(pdf.exists());
        // The saved entries are emptied along with the file.
        assertTrue(SerializationUtils.loadWebEntries(home).isEmpty());
    }

    @Test
    public void deleteConfirmedAfterTheAppWasLeftAndTakenUpAgain() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ListView list = ListScreens.open(home, ListScreens.KIOSK).getListView();
        StandInRule.waitUntil(() -> list.getAdapter().getCount() > 1);
        // Taps whatever issue is at position 1, downloading it so that the stored list has one
        // entry.
        list.performItemClick(null, 1, 0);
        // The viewer starting shows the download has finished.
        StandInRule.waitUntil(() -> shadowOf(home).getNextStartedActivity() != null);
        home.getSupportActionBar().setSelectedNavigationItem(1);
        StandInRule.waitUntil(() -> list.getAdapter().getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.cab_action_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The app is left while the question is open (which ends the selection mode) and taken up
        // again; the question is then confirmed.
        controller.pause().stop();
        // Runs the work queued by pause and stop before the restart.
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        // The dialog is taken again from the fragment still registered under "delete_dialog" after
        // the resume.
        AlertDialog confirm = (AlertDialog) ((DeleteItemsDialogFragment) home
                .getSupportFragmentManager().findFragmentByTag("delete_dialog")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming must close the question even though the selection mode ended while it was
        // open.
        assertFalse(confirm.isShowing());
    }
}
