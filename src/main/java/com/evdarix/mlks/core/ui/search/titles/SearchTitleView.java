/*
 * Shows title search results as a list inside a FrameLayout that serves as one SearchPage. Each
 * query callback runs updateQuery, which asks SearchManager for matching KCTitle records, switches
 * between the list and the no-results panel, and hands the results to TitleAdapter. Touches
 * anywhere except text fields are reported to the TitleListener. release must be called when the
 * page goes away, to drop the listener and the activity.
 */
package com.evdarix.mlks.core.ui.search.titles;

import android.graphics.Color;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.SearchPage;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;

import io.realm.RealmResults;

public class SearchTitleView extends FrameLayout implements SearchPage {

    private BaseKioskActivity activity;
    private SearchManager searchRepository;

    /**
     * Indexed by the values passed to setCurrentView: 0 has no view of its own and hides the
     * others, 1 is the result list, and 2 is the no-results panel.
     */
    private View[] views = new View[3];

    private TextView noResultsText;
    private View newSearchButton;

    private TitleAdapter adapter;

    /**
     * -1 matches no index, so the first setCurrentView call always applies visibility.
     */
    private int currentView = -1;

    private String query;

    public SearchTitleView(BaseKioskActivity activity, final TitleAdapter.TitleListener listener) {
        super(activity);

        this.activity = activity;
        searchRepository = SearchManager.getInstance();

        LayoutInflater.from(activity)
                .inflate(R.layout.search_title_view, this, true);

        setBackgroundColor(Color.parseColor("#f4f4f4"));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new TitleAdapter(listener);
        recyclerView.setAdapter(adapter);

        View viewNoResults = findViewById(R.id.viewNoResults);
        noResultsText = (TextView) viewNoResults.findViewById(R.id.textView);
        newSearchButton = viewNoResults.findViewById(R.id.buttonNewSearch);

        views[0] = null;
        views[1] = recyclerView;
        views[2] = viewNoResults;

        setCurrentView(0);

        // query is still null here, so the empty string differs from it and the initial result set
        // is loaded at once.
        updateQuery("");

        // Must run after inflation so the recursive walk reaches every child that exists now;
        // views added later get no listener.
        attachTouchListener(this, listener);

        newSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewSearch();
            }
        });
    }

    protected void attachTouchListener(View view, final TitleAdapter.TitleListener listener) {
        // EditText is skipped so taps in a text field don't count as outside touches. Returning
        // false leaves each event to the view's normal handling, so buttons and the list still
        // work.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener != null) {
                        listener.onOutsideTouch();
                    }

                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchListener(innerView, listener);
            }
        }
    }

    public void setCurrentView(int index) {
        // The no-results text is refreshed even when panel 2 is already showing, since the search
        // text changes between queries.
        if (index == 2) {
            noResultsText.setText(activity.getString(R.string.search_no_results, searchRepository.getSearchText()));
        }

        if (currentView != index) {
            currentView = index;
            for (int i = 0; i < views.length; ++i) {
                if (views[i] == null)
                    continue;
                views[i].setVisibility(index == i ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void search(String query) {
        updateQuery(query);
    }

    @Override
    public void onQueryChanged(String query) {
        updateQuery(query);
    }

    @Override
    public void onQuerySubmitted(String query) {
        updateQuery(query);
    }

    private void updateQuery(String title) {
        // A repeated identical query is ignored. An empty result picks panel 2 and any result
        // picks the list; the adapter gets the results either way.
        if (!title.equals(query)) {
            query = title;

            RealmResults<KCTitle> result = searchRepository.queryTitles(title);

            int newView;

            if (result.size() > 0) {
                newView = 1;
            } else {
                newView = 2;
            }

            setCurrentView(newView);
            adapter.updateData(result);
        }
    }

    @Override
    public void release() {
        // Clears the adapter's listener so row clicks stop being reported, and drops the activity
        // reference.
        adapter.detach();
        activity = null;
    }
}
