package it.pelsarex.sst.android.ui;

/**
 * This interface should give other fragments convenience API for filtering.
 */
public interface FilterableFragment {

    /**
     * Can be called to let a fragment handle filter changes.
     *
     * @param filterStatus
     */
    public void setFilter(String[] filterStatus);
}
