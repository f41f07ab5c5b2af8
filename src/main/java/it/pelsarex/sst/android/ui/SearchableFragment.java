/*
 * Contract for fragments that accept a text query to narrow their content.
 */
package it.pelsarex.sst.android.ui;

public interface SearchableFragment {
    void setSearchQuery(String query);
}
