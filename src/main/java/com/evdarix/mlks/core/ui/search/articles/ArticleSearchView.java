/*
 * Runs article searches for the article tab and shows one of five states: empty, results, no
 * results, connection error or loading. performSearch starts a first-page or next-page request
 * through SearchManager, and accept routes each response or error to the list, the no-result view
 * or the error view. Page number, result count and results are also written to SearchManager, and
 * a newly built view restores them from there without a request. Filters are read from the manager
 * and copied locally, so searching the same text again still runs when the filters have changed.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.model.api.search.response.SearchSuggestion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.SearchPage;
import com.evdarix.mlks.core.ui.search.filter.DateFilter;
import com.evdarix.mlks.core.ui.search.filter.FilterFragment;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.views.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;

public class ArticleSearchView extends ConstraintLayout implements SearchPage, ArticleAdapter.LoadMoreListener,
        BiConsumer<SearchResponse,Throwable> {
    /**
     * One view per state constant, indexed by that constant; the empty state has no view, so in it
     * every state view is hidden.
     */
    private final View[] stateViews = new View[5];
    private BaseKioskActivity hostActivity;
    private ArticleAdapter.ArticleListener listener;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    /**
     * -1 matches no state, so the first setCurrentView call always applies the visibilities.
     */
    private int currentState = -1;
    /**
     * Last page number received; loadMore asks for the one after it.
     */
    private int currentPage = 1;
    /**
     * Cleared when a first page is empty or a later page is shorter than the first.
     */
    private boolean hasMore = true;
    /**
     * Size of the first page, used as the page size to tell whether a later page was full.
     */
    private int resultCount = 0;
    /**
     * Tells handleError whether the failed request was a first page, which shows the error view,
     * or a later one, which only hides the footer.
     */
    private boolean firstPage = true;
    /**
     * Cleared before each first-page request, which also drops any pending next-page request for
     * the old query.
     */
    private CompositeDisposable searchDisposable = new CompositeDisposable();
    private SearchManager searchManager;
    /**
     * Copies of the manager's filters as of the last first-page search; hasFilterChanged compares
     * against them.
     */
    private DateFilter dateFilter = DateFilter.DATE_FILTER_ANY_TIME;
    private List<String> titleFilters = new ArrayList<>();
    private View newSearchButton;
    public View suggestionsView;
    private FlowLayout suggestionsLayout;
    private TextView noResultsText;
    private String currentQuery;

    private View.OnClickListener onFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hostActivity.addFragment(new FilterFragment());
        }
    };
    private OnClickListener onRetryClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // refresh forces a first-page request even when the query and the filters are
            // unchanged.
            performSearch(currentQuery, 1, true);
        }
    };

    public ArticleSearchView(BaseKioskActivity hostActivity, ArticleAdapter.ArticleListener listener) {
        super(hostActivity);
        this.hostActivity = hostActivity;
        this.listener = listener;
        this.searchManager = SearchManager.getInstance();

        LayoutInflater.from(hostActivity).inflate(R.layout.search_article_view, this, true);
        setBackgroundColor(Color.parseColor("#f4f4f4"));

        recyclerView = this.findViewById(R.id.recyclerViewArticles);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ArticleAdapter(this.hostActivity, listener, this);
        recyclerView.setAdapter(adapter);

        noResultsText = findViewById(R.id.textViewNoResult);

        newSearchButton = findViewById(R.id.buttonNewSearch);

        View connectionView = findViewById(R.id.viewPbConnection);
        connectionView.findViewById(R.id.buttonRefresh).setOnClickListener(onRetryClick);

        findViewById(R.id.floatingButton).setOnClickListener(onFilterClick);

        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        ViewUtils.tintIndeterminateDrawable(progressBar, Color.BLACK);

        View noResultsView = findViewById(R.id.viewNoResults);
        suggestionsView = noResultsView.findViewById(R.id.viewSuggestions);
        suggestionsLayout = suggestionsView.findViewById(R.id.layoutSuggestions);

        stateViews[SEARCH_STATE_EMPTY] = null;
        stateViews[SEARCH_STATE_RESULTS] = recyclerView;
        stateViews[SEARCH_STATE_NO_RESULT] = noResultsView;
        stateViews[SEARCH_STATE_CONNECTION_ERROR] = connectionView;
        stateViews[SEARCH_STATE_LOADING] = progressBar;

        // Restores from the manager when the pager rebuilds this tab, without a new request.
        // currentQuery is set so that searching the same text is skipped, unless the manager's
        // filters differ from the defaults here. Paging goes on from the last page received.
        if (!TextUtils.isEmpty(searchManager.getSearchText())) {
            this.currentQuery = searchManager.getSearchText();
            // An empty stored list is shown as the no-result state.
            if (!searchManager.getResults().isEmpty()) {
                currentPage = searchManager.getCurrentPage();
                resultCount = searchManager.getResultCount();
                adapter.setResults(searchManager.getResults());
                setCurrentView(SEARCH_STATE_RESULTS);
            } else {
                setCurrentView(SEARCH_STATE_NO_RESULT);
            }
        } else {
            setCurrentView(SEARCH_STATE_EMPTY);
        }

        newSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener clears the field; dropping currentQuery lets the same text be
                // searched again from scratch.
                listener.onNewSearch2();
                currentQuery = null;
                setCurrentView(SEARCH_STATE_EMPTY);
            }
        });

        // Touches anywhere in this page report to the listener, which hides the keyboard in
        // SearchFragment; the listeners capture the parameter, so release clearing the field does
        // not remove them.
        attachTouchListeners(this, listener);
    }

    /**
     * Each view that is not an EditText reports touches without consuming them, since the listener
     * returns false.
     */
    protected void attachTouchListeners(View rootView, final ArticleAdapter.ArticleListener listener) {
        if (!(rootView instanceof EditText)) {
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener != null) {
                        listener.onOutsideTouch();
                    }
                    return false;
                }
            });
        }

        // If a layout container, iterate over children
        if (rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                View innerView = ((ViewGroup) rootView).getChildAt(i);

                attachTouchListeners(innerView, listener);
            }
        }
    }

    /**
     * The date filter is compared by reference and the title filters by list equality; any
     * difference forces a new first-page search.
     */
    private boolean hasFilterChanged() {
        return this.dateFilter != this.searchManager.getDateFilter()
                || !this.titleFilters.equals(this.searchManager.getFilterTitles());
    }

    public void syncFilters() {
        this.dateFilter = searchManager.getDateFilter();
        this.titleFilters.clear();
        this.titleFilters.addAll(searchManager.getFilterTitles());
    }

    public void setCurrentView(int state) {
        // The message is refreshed on every call with this state, since the stored text may differ
        // from the last time.
        if (state == SEARCH_STATE_NO_RESULT) {
            noResultsText.setText(hostActivity.getString(R.string.search_no_results, searchManager.getSearchText()));
        }

        // Visibilities are only changed when the state actually changes.
        if (currentState != state) {
            currentState = state;
            for (int i = 0; i < stateViews.length; i++) {
                View view = stateViews[i];
                if (view != null) {
                    view.setVisibility(state == i ? VISIBLE : INVISIBLE);
                }
            }
        }
    }

    @Override
    public void search(String query) {
        performSearch(query, 1, false);
    }

    @Override
    public void release() {
        // Clearing disposes pending requests, so no response arrives after the references below
        // are dropped.
        searchDisposable.clear();

        hostActivity = null;
        newSearchButton.setOnClickListener(null);
        adapter.release();
        recyclerView.setAdapter(null);
        listener = null;
    }

    @Override
    public int getType() {
        // SearchFragment sends text changes only to type-0 pages, so this page searches on submit,
        // through onQueryChanged.
        return 1;
    }

    @Override
    public void loadMore() {
        // Example: after page 3 arrived this asks for page 4; performSearch drops the request when
        // there are no more pages or no current query.
        performSearch(currentQuery, this.currentPage + 1, false);
    }

    @Override
    public void onQueryChanged(String query) {
        performSearch(query, 1, false);
    }
    @Override
    public void onQuerySubmitted(String query) {
        // nothing
    }

    private void performSearch(String query, int page, boolean refresh) {
        if (!TextUtils.isEmpty(query)) {
            // A first page is fetched for new text, changed filters, a retry after a connection
            // error or an explicit refresh; otherwise the same text keeps the shown results.
            // Example: searching "cars" twice with unchanged filters sends one request.
            if (page == 1 && (!query.equals(this.currentQuery) || hasFilterChanged() || currentState == SEARCH_STATE_CONNECTION_ERROR || refresh)) {
                this.currentQuery = query;
                setCurrentView(SEARCH_STATE_LOADING);
                // Synced before the request, so the next comparison is against the filters this
                // search used.
                syncFilters();
                searchDisposable.clear(); // cancel last request
                firstPage = true;

                searchDisposable.add(
                        searchManager.search(query, page)
                                .subscribe(this));
            } else if (page > 1 && hasMore && query.equals(this.currentQuery)) {
                firstPage = false;

                searchDisposable.add(
                        searchManager.search(query, page)
                                .subscribe(this));
            }
        }
    }

    @Override
    public void accept(SearchResponse response, Throwable throwable) throws Exception {
        // The response is routed by whether an error came with it.
        if (throwable != null) {
            handleError(response);
        } else {
            handleResponse(response);
        }
    }

    private void handleError(SearchResponse response) {
        if (firstPage) {
            setCurrentView(SEARCH_STATE_CONNECTION_ERROR);
        } else {
            // A failed later page keeps the shown results and only hides the footer spinner;
            // hasMore is left as it was.
            adapter.setFooterVisible(false);
        }
    }

    /**
     * Example: a first page of 20 results sets resultCount to 20; a later page of 20 keeps hasMore
     * true, while a page of 7 or of none ends paging and hides the footer.
     */
    private void handleResponse(SearchResponse response) {
        if (response != null) {
            // The page number comes from the response, not from the request.
            currentPage = response.getPage();
            searchManager.setCurrentPage(currentPage);
            List<SearchResult> newResults = response.getResults();

            // Suggestions are hidden on every response and shown again only for an empty first
            // page that comes with some.
            ViewUtils.setViewVisibility(suggestionsView, View.INVISIBLE);

            if (response.getPage() == 1) {
                if (newResults.isEmpty()) {
                    hasMore = false;
                    searchManager.clearResults();
                    setCurrentView(SEARCH_STATE_NO_RESULT);
                    if (response.getSuggestions() != null && !response.getSuggestions().isEmpty()) {
                        showSuggestions(response.getSuggestions());
                        ViewUtils.setViewVisibility(suggestionsView, View.VISIBLE);
                    }
                } else {
                    // The first page's size becomes the page size for the check on later pages.
                    resultCount = newResults.size();
                    searchManager.setResultCount(resultCount);
                    hasMore = true;
                    searchManager.processResults(newResults);
                    adapter.setResults(newResults);
                    // The manager gets the adapter's live list, so a rebuilt view can restore
                    // every page loaded so far.
                    searchManager.setResults(adapter.getResults());
                    setCurrentView(SEARCH_STATE_RESULTS);
                }
            } else {
                // a page shorter than the first one is the last page
                hasMore = !newResults.isEmpty() && resultCount == newResults.size();
                searchManager.processResults(newResults);
                adapter.appendResults(newResults);
                searchManager.setResults(adapter.getResults());
            }

            // After every successful response the footer spinner follows hasMore.
            adapter.setFooterVisible(hasMore);
        }
    }

    private void showSuggestions(List<SearchSuggestion> suggestions) {
        suggestionsLayout.removeAllViews();
        // Shows at most getMaxSuggestionCount suggestions, each as tappable text; a tap goes to
        // the listener, which in SearchFragment fills the field and submits it.
        for (int i = 0; i < suggestions.size() && i < hostActivity.getKioskConfig().getMaxSuggestionCount(); i++) {
            final SearchSuggestion suggestion = suggestions.get(i);
            TextView tv = new TextView(hostActivity);
            tv.setText(suggestion.getText());
            tv.setPadding(40, 40, 40, 40);
            tv.setLayoutParams(new FlowLayout.FlowLayoutParams(50, 40));
            tv.setTextColor(Color.BLUE);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, hostActivity.getResources().getDimension(R.dimen.search_text_size_default));

            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuggestionSelected(suggestion.getText());
                    }
                }
            });
            suggestionsLayout.addView(tv);
        }
    }

    /**
     * These values index stateViews and must stay within 0 to 4 to fit the five-slot array.
     */
    private static final int SEARCH_STATE_EMPTY = 0;
    private static final int SEARCH_STATE_RESULTS = 1;
    private static final int SEARCH_STATE_NO_RESULT = 2;
    private static final int SEARCH_STATE_CONNECTION_ERROR = 3;
    private static final int SEARCH_STATE_LOADING = 4;
}
