/*
 * Shows a dialog listing labels whose matching values the user can check, and reports the result
 * to the hosting activity when OK is pressed. It runs as a multi-select filter, or as a single
 * choice when a checked-view resource other than -1 is supplied. The check state lives in
 * mIndices, one flag per value. It is seeded from the newInstance arguments, or restored from the
 * saved state after recreation. Row clicks change it, the adapter reads it to draw each row, and
 * the OK button reads it to build the result. With the "all" option, index 0 stands for every
 * other entry and is kept in step with them.
 */
package it.pelsarex.sst.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(FilterDialogFragment.class);

    /**
     * One flag per entry of filterValues, at the same index as the label shown in that adapter
     * row; null until onCreateDialog fills it.
     */
    protected boolean[] mIndices;

    /**
     * Starts as the no-op callbacks, so an OK click while no activity is attached goes nowhere.
     */
    protected Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks; any other activity makes attaching fail.
        if(!(activity instanceof Callbacks))
            throw new ClassCastException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset so a late dialog click no longer reaches the activity that was just left.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the user's current toggles, so onCreateDialog restores them instead of recomputing
        // them from the arguments.
        outState.putBooleanArray("indices", mIndices);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callbacks {
        /**
         * Multi-select result: every checked value, never including the "all" entry.
         */
        public void onFilterPositiveButtonClicked(String[] checkedItems);
        /**
         * Single-choice result: the value at the first checked index.
         */
        public void onCheckPositiveButtonClicked(String checkedItem);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFilterPositiveButtonClicked(String[] checkedItems) {
            /* ignore */
        }

        @Override
        public void onCheckPositiveButtonClicked(String checkedItem) {
            /* ignore */
        }
    };

    /**
     * Multi-select factory. No checked-view resource is stored, so onCreateDialog reads its
     * default of -1 and uses multi-select mode. Values equal to an entry of checkedValues start
     * checked, and hasAllItem makes index 0 the "all" entry.
     */
    public static FilterDialogFragment newInstance(String[] filterLabels,
                                                   String[] filterValues,
                                                   String[] checkedValues,
                                                   boolean hasAllItem) {
        FilterDialogFragment f = new FilterDialogFragment();

        // Supply filterLabels input as an argument.
        Bundle args = new Bundle();
        args.putStringArray("filterlabels", filterLabels);
        args.putStringArray("filtervalues", filterValues);
        args.putStringArray("checkedvalues", checkedValues);
        args.putBoolean("hasallitem", hasAllItem);
        f.setArguments(args);

        return f;
    }

    /**
     * Single-choice factory. The resource is only compared against -1: any other value selects
     * single-choice mode and the search_filter_dialog layout.
     */
    public static FilterDialogFragment newInstance(String[] filterLabels,
                                                   String[] filterValues,
                                                   String checkedValue,
                                                   boolean hasAllItem,
                                                   int checkedViewResource) {
        FilterDialogFragment f = new FilterDialogFragment();

        // Supply filterLabels input as an argument.
        Bundle args = new Bundle();
        args.putStringArray("filterlabels", filterLabels);
        args.putStringArray("filtervalues", filterValues);
        args.putString("checkedvalue", checkedValue);
        args.putBoolean("hasallitem", hasAllItem);
        args.putInt("checkedviewresource", checkedViewResource);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreateDialog");
        final boolean hasAllItem = getArguments().getBoolean("hasallitem");
        final String[] filterLabels = getArguments().getStringArray("filterlabels");
        final String[] filterValues = getArguments().getStringArray("filtervalues");
        // A missing key yields -1, which marks an instance made by the multi-select factory.
        final int checkedViewResource = getArguments().getInt("checkedviewresource", -1);
        final String[] checkedValues;
        if (checkedViewResource != -1) {
            // Wraps the single preset value in a one-element array, so the same matching loop
            // serves both modes.
            checkedValues = new String[1];
            checkedValues[0] = getArguments().getString("checkedvalue");
        } else {
            checkedValues = getArguments().getStringArray("checkedvalues");
        }

        /*
         * Instantiate the indices if they are not already defined.
         * If they are defined, we are recreating a destroyed instance.
         */
        if (savedInstanceState == null) {
            /*
             * Iterate over each filter value to initialize the checked initial state (can be preset).
             * Check for each filter value if it is in the pre-set checked values.
             */
            mIndices = new boolean[filterValues.length];

            // Each value is compared against every preset value. For example, values
            // {"all","a","b"} with checked {"b"} give {false,false,true}.
            for (int i=0; i < filterValues.length; i++) {
                boolean checkedValue = false;
                for (int j=0; j < checkedValues.length; j++) {
                    if (filterValues[i].equals(checkedValues[j])) {
                        checkedValue = true;
                        break;
                    }
                }
                mIndices[i] = checkedValue;
            }

            /*
             * If we have an "all" item, we have to check if all other items are also true.
             * This can be the case if they were pre-set by the previous state.
             * If so, we also need to mark the "all" item as checked!
             */
            if (hasAllItem) {
                // This must run after the loop above, because it reads the filled flags. For
                // example, values {"all","a","b"} with checked {"a","b"} set indices 1 and 2, so
                // index 0 is set too.
                if (hasAllItem && shouldAllItemBeChecked()) {
                    mIndices[0] = true;
                }
            }
        }
        // recreate destroyed instance
        else {
            // Recreation keeps the user's toggles rather than the presets from the arguments.
            mIndices = savedInstanceState.getBooleanArray("indices");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With hasAllItem, index 0 is skipped, so "all" is never reported. For example,
                // flags {true,true,false} over {"all","a","b"} yield ["a"].
                List<String> checkedValues = new ArrayList<>();
                for (int i = 0; i <mIndices.length; i++) {
                    if (mIndices[i]) {
                        if (!hasAllItem || i != 0) {
                            checkedValues.add(filterValues[i]);
                        }
                    }
                }
                // In single-choice mode the first checked index is reported; if nothing is
                // checked, no callback is made.
                if (checkedViewResource != -1) {
                    for (int i = 0; i <mIndices.length; i++) {
                        if (mIndices[i]) {
                            mCallbacks.onCheckPositiveButtonClicked(filterValues[i]);
                            break;
                        }
                    }
                } else {
                    mCallbacks.onFilterPositiveButtonClicked(checkedValues.toArray(new String[checkedValues.size()]));
                }
            }
        });

        // Rows show the labels, and the layout depends on the mode. Both layouts must hold a
        // CheckedTextView with id text1, because getView casts to it.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                checkedViewResource != -1 ? R.layout.search_filter_dialog : R.layout.filter_dialog,
                android.R.id.text1,
                    filterLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (mIndices != null) {
                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
                    // The position indexes mIndices, so filterLabels and filterValues must have
                    // the same length.
                    final boolean checked = mIndices[position];
                    checkedTextView.setChecked(checked);
                    // Colours are ARGB: checked rows are opaque black, unchecked rows light grey.
                    checkedTextView.setTextColor(checked ? 0xff000000 : 0xffc5c5c5);
                }
                return view;
            }
        };

        // No click listener is passed here; row clicks are handled by the listener installed in
        // onShow.
        builder.setAdapter(adapter, null);

        final AlertDialog dlg = builder.create();

        // The list view already exists after create(), so its background can be set before the
        // dialog is shown.
        dlg.getListView().setBackgroundColor(Color.WHITE);

        // the list's item click listener is set once the dialog is shown
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // This listener only changes mIndices and redraws the rows. Nothing in it
                // dismisses the dialog, so several rows can be toggled before OK.
                dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (mIndices != null) {
                            if (checkedViewResource != -1) {
                                // Single choice works like radio buttons: every flag is cleared,
                                // then only the clicked row is set.
                                for (int i = 0; i < mIndices.length; i++) {
                                    mIndices[i] = false;
                                }
                                mIndices[position] = true;
                            } else {
                                // The toggled state is computed once. Clicking "all" copies it to
                                // every other row, and clicking any other row clears "all".
                                boolean newSelected = !mIndices[position];
                                if (hasAllItem) {
                                    if (position == 0) {
                                        // "all" has been clicked - iterate over all other elements
                                        for (int i = 1; i < mIndices.length; i++)
                                            mIndices[i] = newSelected;
                                    } else {
                                        // no "all" anymore!
                                        mIndices[0] = false;
                                    }
                                }
                                mIndices[position] = newSelected;
                            }

                            // Re-checks "all" after each click. For example, over {"all","a","b"}
                            // with "a" checked, clicking "b" makes indices 1 and 2 true, so index
                            // 0 becomes true.
                            if (hasAllItem && shouldAllItemBeChecked())
                                mIndices[0] = true;

                            // Redraws every row so getView picks up the changed flags.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * Returns true only when every flag from index 1 on is set; index 0 is ignored. With one entry
     * or none, the loop never runs and the result is true.
     */
    private boolean shouldAllItemBeChecked() {
        boolean allChecked = true;
        // check if all others are already set, then just set all!
        for (int j = 1; j< mIndices.length; j++) {
            if (!mIndices[j]) {
                allChecked = false;
                break;
            }
        }
        return allChecked;
    }
}
