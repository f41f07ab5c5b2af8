/*
 * Checks that FilterDialogFragment, built with a preset value, shows that value checked. A tap on
 * another row moves the single check to it, and OK hands the chosen value through HomeActivity to
 * the fragment the activity is showing. Choosing is a minimal CheckableFragment that keeps
 * whatever value it receives.
 */
package it.pelsarex.sst.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.ListView;

import it.pelsarex.mint.android.ui.HomeActivity;
import it.pelsarex.sst.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the single-choice filter dialog reports the chosen value, through the activity, to a CheckableFragment. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogSingleChoiceTest {

    /** A caller's screen that takes one value. */
    public static class Choosing extends Fragment implements CheckableFragment {
        /**
         * The last value passed to setFilter; it stays null until the dialog reports one.
         */
        String checked;

        /**
         * Receives the value from the arrays' second list, not the label.
         */
        @Override public void setFilter(String checkedItem) { checked = checkedItem; }
    }

    @Test
    public void chosenValueReachesTheCurrentFragment() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Adds Choosing by class name under the tag "choosing"; the looper must run before
        // findFragmentByTag can return it.
        activity.showFragment(Choosing.class.getName(), "choosing");
        idle();
        Choosing fragment = (Choosing) activity.getSupportFragmentManager().findFragmentByTag("choosing");

        // The arguments are labels, their values, and the preset value "natur", which belongs to
        // row 1, "Natur".
        FilterDialogFragment.newInstance(new String[] {"All", "Natur", "WIFO"},
                new String[] {"all", "natur", "wifo"}, "natur", true, R.layout.search_filter_dialog)
                .show(activity.getSupportFragmentManager(), "filter");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Row 1 is checked because its value "natur" is the preset.
        assertTrue(((CheckedTextView) list.getChildAt(1)).isChecked());

        // Taps row 2, "WIFO", passing 2 both as position and as id.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertTrue(((CheckedTextView) list.getChildAt(2)).isChecked());
        // After the tap, row 1 has lost its check: only one row is checked at a time.
        assertFalse(((CheckedTextView) list.getChildAt(1)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The fragment receives "wifo", the value of the tapped row, only after OK is pressed.
        assertEquals("wifo", fragment.checked);
    }

    /**
     * Runs every task queued on the main looper, since fragment transactions and dialog showing
     * complete there before their views can be read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
