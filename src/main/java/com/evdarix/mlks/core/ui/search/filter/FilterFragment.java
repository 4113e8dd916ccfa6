/*
 * Screen where the user picks search filters. Building its content fills a FilterAdapter with
 * items from the shared SearchManager, reflecting the filters currently stored. The adapter edits
 * the selection in place, and onPause hands those same items back to SearchManager.applyFilters.
 */
package com.evdarix.mlks.core.ui.search.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.module.web.BaseFragment;

/**
 * Displays the filter list in a RecyclerView.
 *
 * Uses {@link FilterAdapter} as adapter.
 */
public class FilterFragment extends BaseFragment {

    private SearchManager searchManager;
    private FilterAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public boolean hasBackNavigation() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.search_title);
    }

    @Override
    protected View createContentView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        if (coreActivity == null) {
            // With no activity, no adapter or manager is set, which is why onPause checks both for
            // null.
            return null;
        }
        searchManager = SearchManager.getInstance();

        recyclerView = (RecyclerView) li.inflate(R.layout.search_article_filters_fragment, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(coreActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FilterAdapter();
        // buildFilterItems reads the manager's Realm field, so SearchManager.init must have run
        // first.
        adapter.setItems(searchManager.buildFilterItems());
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onPause() {
        // When we leave this fragment, save the filters
        if (searchManager != null && adapter != null) {
            // applyFilters clears the stored titles and adds the mid of each selected title. It
            // replaces the date filter only if a date row is selected.
            searchManager.applyFilters(adapter.getItems());
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
