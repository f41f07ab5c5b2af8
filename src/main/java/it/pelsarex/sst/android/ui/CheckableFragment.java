package it.pelsarex.sst.android.ui;

/**
 * Implemented by fragments that take the single value chosen in a single-choice filter dialog.
 */
public interface CheckableFragment {
    void setFilter(String checkedItem);
}
