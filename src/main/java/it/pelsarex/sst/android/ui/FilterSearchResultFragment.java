package it.pelsarex.sst.android.ui;

/**
 * This interface should give other fragments convenience API for filtering search
 * results.
 */
public interface FilterSearchResultFragment {

    /**
     * Can be called to filter the results of search loader.
     *
     * @param checkedValues
     */
    public void callLoaderForFilter(String[] checkedValues);

}
