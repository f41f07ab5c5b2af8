package it.pelsarex.sst.android.ui;

/**
 * Implemented by fragments whose selected list items can be deleted once the user confirms.
 */
public interface DeleteableListItemsFragment {
    void onDeleteConfirmed();
}
