package com.evdarix.mlks.core.ui.search.manager;

import android.text.TextUtils;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.api.search.request.SearchFilter;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.filter.DateFilter;
import com.evdarix.mlks.core.ui.search.filter.FilterItem;

import io.reactivex.Single;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The Search Manager is the central class for the search service.
 *
 * It is use by the search fragments to :
 *  - initiate and release the connection (init(), reset())
 *  - request for Titles (queryTitles())
 *  - read the selected filters (getDateFilter(), getFilterTitles())
 *  - search articles with filters (search())
 *  - open the issue of an article (openIssue())
 *
 * After the search request is done, the result is stored in results.
 */
public class SearchManager {

    /**
     * There is one shared instance, so filters, search text and results persist across fragments
     * until reset() is called.
     */
    private static final SearchManager INSTANCE = new SearchManager();

    private List<SearchResult> results = new ArrayList<>();
    /**
     * The paging of these results: the last page received and the size of the first one.
     */
    private int currentPage = 1;
    private int resultCount = 0;
    private Realm realm;
    private String searchText = "";
    private DateFilter dateFilter = DateFilter.DATE_FILTER_ANY_TIME;
    private List<String> filterTitles = new ArrayList<>();
    private KioskCore searchService;
    private BaseKioskActivity activity;
    private boolean initialized = false;

    public static SearchManager getInstance() {
        return INSTANCE;
    }

    /**
     * Store the new selected filters.
     *
     * @param filters   The list of new selected filters.
     */
    public void applyFilters(List<FilterItem> filters) {
        // Only the title list is cleared. dateFilter changes only when a selected date item is
        // present; otherwise the previous date stays.
        filterTitles.clear();
        for (FilterItem item : filters) {
            if (item.selected) {
                if (item.kind == FilterItem.KIND_DATE) {
                    dateFilter = item.dateFilter;
                } else if (item.kind == FilterItem.KIND_TITLE) {
                    // The 'All Titles' item has a null mid and is skipped. An empty filterTitles
                    // means no title restriction.
                    if (item.mid != null) {
                        filterTitles.add(item.mid);
                    }
                }
            }
        }
    }

    /**
     * Initialize the SearchManager. The init is done only once.
     *
     * @param activity  The activity used for the Manager to be called.
     * @param searchService The service for searching articles.
     */
    public void init(BaseKioskActivity activity, KioskCore searchService) {
        // Later calls are ignored until reset(), even when they pass a different activity or
        // service.
        if (!initialized) {
            initialized = true;
            this.activity = activity;
            this.searchService = searchService;
            this.realm = RealmManager.getRealm();
        }
    }

    /**
     * Reset the manager: closes the Realm and clears the filters, results and references.
     */
    public void reset() {
        this.initialized = false;

        // processResults and buildFilterItems use this realm field, so after reset they need init
        // again.
        if (realm != null) {
            realm.close();
            realm = null;
        }
        dateFilter = DateFilter.DATE_FILTER_ANY_TIME;
        filterTitles.clear();
        clearResults();
        activity = null;
        searchService = null;
        searchText = "";
    }

    /**
     * Remove previous results.
     */
    public void clearResults() {
        results.clear();
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchedText) {
        this.searchText = searchedText;
    }

    /**
     * Queries the catalog titles, optionally matched by name (case insensitive).
     *
     * @param titlePrefix   the text to match title names against, ignored when empty.
     * @return the list of possible titles
     */
    public RealmResults<KCTitle> queryTitles(String titlePrefix) {
        // This method does not read the realm field, so it does not require init.
        RealmQuery query = RealmManager.getRealm().where(KCTitle.class)
            .equalTo("inCatalog", true)
            .isNotEmpty("categories");
        // A null or empty titlePrefix skips the name condition.
        if (! TextUtils.isEmpty(titlePrefix)) {
            query = query.beginsWith("name", titlePrefix, Case.INSENSITIVE);
        }
        return query.findAllSorted("name");
    }

    /**
     * Launch a search with selected parameters.
     *
     * The search use filters stored with applyFilters().
     *
     * @param text   the text to look for
     * @param pageIndex the index of the list results
     * @return an observable for the Fragment to subscribe
     */
    public Single<SearchResponse> search(String text, int pageIndex) {
        // searchService is set only by init and cleared by reset, so search requires an
        // initialized manager.
        SearchParams searchParams = new SearchParams();
        searchParams.setSearchText(text);
        searchParams.setPage(pageIndex);
        // For ANY_TIME the begin date is null, and it is passed through as is.
        searchParams.setBeginDate(getBeginDate());
        searchParams.setFilters(buildFilters());

        return searchService.search(searchParams);
    }

    /**
     * Build the filter array for the searchParams.
     *
     * @return the filter array with titles.
     */
    private SearchFilter[] buildFilters() {
        // Each selected title mid produces one "title_mid" term filter. No selected titles gives a
        // zero-length array, not null.
        SearchFilter[] filters = new SearchFilter[this.filterTitles.size()];
        for (int i=0; i<filterTitles.size(); i++) {
            String filterTitleId = filterTitles.get(i);
            SearchFilter filter = new SearchFilter("title_mid", "term", filterTitleId);
            filters[i] = filter;
        }
        return filters;
    }

    public DateFilter getDateFilter() {
        return dateFilter;
    }

    public List<String> getFilterTitles() {
        return filterTitles;
    }

    /**
     * Calculate the beginDate according to the Date filter.
     * @return the beginDate to apply.
     */
    private Date getBeginDate() {
        // Null means no lower bound. The day offset is applied before the month offset. For
        // example, PAST_WEEK on the 10th gives the 3rd. PAST_MONTH on the 31st, when the previous
        // month has 30 days, gives the 30th, because Calendar keeps the day within the month.
        Date result = null;
        if (dateFilter != DateFilter.DATE_FILTER_ANY_TIME) {
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);

            calendar.add(Calendar.DAY_OF_MONTH, dateFilter.dayOffset);
            calendar.add(Calendar.MONTH, dateFilter.monthOffset);

            result = calendar.getTime();
        }

        return result;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public void setResults(List<SearchResult> results) {
        this.results = results;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    /**
     * Process the result list before it goes to the adapter.
     *
     * If a result does not have highlight, remove it from results.
     * Sets the main title name of each result from its title mid.
     *
     * @param searchResultList  the list of results to process
     */
    public void processResults(List<SearchResult> searchResultList) {
        // An iterator is used so entries can be removed during the walk. The caller's list is
        // modified in place.
        Iterator<SearchResult> iterator = searchResultList.iterator();
        while (iterator.hasNext()) {
            SearchResult result = iterator.next();
            if (result.getHighlights() == null || result.getHighlights().isEmpty()) {
                iterator.remove();
            }
            // This reads the realm field, so the manager must be initialized first.
            KCTitle title = (KCTitle) realm.where(KCTitle.class)
                .equalTo("mid", result.getTitleMid())
                .findFirst();
            // A result whose title mid has no stored title keeps its main title unchanged.
            if (title != null) {
                result.setMainTitle(title.getName());
            }
        }
    }

    /**
     * Opens the issue specified with mid.
     *
     * @param activity  the parent Kiosk activity which triggers the opening.
     * @param mid the issue mid to find the issue to open
     */
    public void openIssue(BaseKioskActivity activity, String mid) {
       this.openIssue(activity, mid, null);
    }

    /**
     * Opens the issue and States the parent.
     *
     * @param activity  the parent Kiosk activity which triggers the opening.
     * @param mid the issue mid to find the issue to open.
     * @param parent the state parent.
     */
    public void openIssue(BaseKioskActivity activity, String mid, String parent) {
        KCIssue issue = (KCIssue) RealmManager.getRealm()
            .where(KCIssue.class)
            .equalTo("mid", mid)
            .findFirst();

        // An unknown mid does nothing.
        if (issue != null) {
            KCMember member = KCMember.getMainAuthenticatedMember();
            // User is not authenticated and the corresponding Issue is NONE
            // We display the account page
            if (member == null && issue.getRawStatus().intValue() == KCIssue.Status.NONE.toInt()) {
                // The account page uses the activity stored by init, not the parameter, and is
                // skipped when the manager has not been initialized.
                if (this.activity != null) {
                    IssueUiUtils.showAccountPage(this.activity, false);
                }
            } else {
                if (IssueUiUtils.isConsumableUsable(activity.getKioskConfig(), issue)) {
                    // get(0) requires that list to be non-empty whenever isConsumableUsable
                    // returns true.
                    KCConsumable consumable = Consumables.getUnexpiredUnusedConsumables().get(0);
                    IssueUiUtils.showConsumableUsePopup(activity, issue, consumable);
                } else {
                    LibraryActions.openIssue(activity, issue, new Status(0, parent, -1, null));
                }
            }

        }
    }

    /**
     * Build the List of FilterItems to be displayed in the filter fragment.
     *
     * @return the list of FilterItems.
     */
    public List<FilterItem> buildFilterItems() {
        // The adapter depends on this order: date header, one item per DateFilter value, title
        // header, the optional 'All Titles' item, then one item per stored title.
        List<FilterItem> filters = new ArrayList<>();

        RealmResults<KCTitle> allTitles =
            realm.where(KCTitle.class).findAllSorted("name", Sort.ASCENDING);

        // Add Date header
        filters.add(new FilterItem(R.string.search_filter_date_header));
        for (DateFilter filter : DateFilter.values()) {
            FilterItem item = null;
            switch (filter) {
                case DATE_FILTER_ANY_TIME :
                    item = new FilterItem(R.string.search_filter_date_any, DateFilter.DATE_FILTER_ANY_TIME);
                    break;
                case DATE_FILTER_PAST_24_HOURS :
                    item = new FilterItem(R.string.search_filter_date_24_hours, DateFilter.DATE_FILTER_PAST_24_HOURS);
                    break;
                case DATE_FILTER_PAST_MONTH :
                    item = new FilterItem(R.string.search_filter_date_1_week, DateFilter.DATE_FILTER_PAST_WEEK);
                    break;
                case DATE_FILTER_PAST_WEEK :
                    item = new FilterItem(R.string.search_filter_date_1_month, DateFilter.DATE_FILTER_PAST_MONTH);
                    break;
            }

            // A date item shows as checked when its dateFilter equals the stored one.
            item.selected = this.dateFilter == item.dateFilter;
            if (item != null) {
                filters.add(item);
            }
        }

        // Add Title header
        filters.add(new FilterItem(R.string.search_filter_title_header));
        // The 'All Titles' label needs the activity, so the item is omitted when the manager has
        // not been initialized. It is checked when no title filter is stored.
        if (activity != null) {
            filters.add(new FilterItem(activity.getString(R.string.search_filter_title_any), null, filterTitles.isEmpty(), true));
        }
        for (KCTitle title : allTitles) {
            // Each title is checked when its mid is in filterTitles.
            filters.add(new FilterItem(title.getName(), title.getMid(), filterTitles.contains(title.getMid()), false));
        }
        return filters;
    }
}
