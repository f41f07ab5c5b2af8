/*
 * Contract for fragments that can refresh now or the next time they are shown.
 */
package it.pelsarex.sst.android.ui;

public interface RefreshableFragment {
    void setRefreshOnStart(boolean refreshOnStart);
    void refresh();
}
