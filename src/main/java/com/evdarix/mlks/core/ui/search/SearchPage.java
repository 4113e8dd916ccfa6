/*
 * Contract the pager and fragment use to drive each search tab.
 */
package com.evdarix.mlks.core.ui.search;

public interface SearchPage {
    void search(String query);
    void release();
    int getType();

    void onQuerySubmitted(String query);
    void onQueryChanged(String query);
}
