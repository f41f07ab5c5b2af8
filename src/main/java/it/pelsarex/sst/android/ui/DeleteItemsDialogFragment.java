/*
 * Shows a confirmation dialog whose text is pluralised by the number of selected items and, on OK,
 * calls the hosting activity, which must implement Callbacks. The count travels in the fragment
 * arguments, so the dialog can be rebuilt after the activity is recreated.
 */
package it.pelsarex.sst.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import it.pelsarex.sst.android.R;

/**
 * Asks the user to confirm the deletion of the selected items and tells the activity when it is
 * confirmed.
 */
public class DeleteItemsDialogFragment extends DialogFragment {

    private static final String ARG_COUNT = "count";

    public interface Callbacks {
        void onDeleteItemsPositiveButtonClicked();
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onDeleteItemsPositiveButtonClicked() {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    public static DeleteItemsDialogFragment newInstance(int count) {
        DeleteItemsDialogFragment f = new DeleteItemsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNT, count);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails when the fragment attaches rather than when OK is tapped.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = getArguments().getInt(ARG_COUNT);
        // getQuantityString picks the plural form for count and fills it with count, so 1 gives
        // the singular message and 3 the plural one. Cancel has no listener and only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete_items_title)
                .setMessage(getResources().getQuantityString(R.plurals.dialog_delete_items_message,
                        count, count))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallbacks.onDeleteItemsPositiveButtonClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
