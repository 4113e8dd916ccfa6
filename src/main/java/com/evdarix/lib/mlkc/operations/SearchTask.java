/*
 * Runs a catalog search request and turns each hit into local Realm data before handing the
 * response to listeners. execute sends the search parameters through an ApiRequest. On success,
 * the JSON value is parsed into a SearchResponse, and missing KCIssue rows and default releases
 * are created in one transaction. A PriceFetcher then runs for new paid products, followed by a
 * CompileRights task, and only after that is the response delivered. SearchListener instances are
 * told on the main thread when the search starts, and from onFinished get either the results or
 * onPageRequested with the page.
 */
package com.evdarix.lib.mlkc.operations;

import com.google.gson.Gson;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SearchTask extends Task<SearchTask, SearchTask.SearchResultHolder> {

    private static final Gson GSON = new Gson();

    /**
     * Formats the optional begin date as year-month-day with US digits; it is a static instance
     * shared by every SearchTask.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Defaults to a fresh SearchParams so execute can read it even when setSearchParams is never
     * called; setting it to null would make execute throw on the first getter.
     */
    private SearchParams searchParams;

    public SearchTask(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);

        searchParams = new SearchParams();
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    @Override
    protected void execute() {
        // The listener list is captured once here, and that same list is iterated later on the
        // main thread.
        final List<KioskListener> listeners = app.getListeners();
        if (!listeners.isEmpty()) {
            Single.just(new Object())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object arg0) throws Exception {
                            for (KioskListener listener : listeners) {
                                // Cancellation is checked per listener at delivery time, so a task
                                // cancelled before the main thread runs this sends no
                                // onSearchStarting.
                                if (listener instanceof SearchListener && !isCancelled()) {
                                    ((SearchListener) listener).onSearchStarting();
                                }
                            }
                        }
                    });
        }

        ApiRequest request = new ApiRequest(app, "search", "search");

        request.addParam("filters", searchParams.getFilters());
        // The date param is added only when a begin date is set; every other param is always sent,
        // whatever its value.
        if (searchParams.getBeginDate() != null)
            request.addParam("date", (Object) DATE_FORMAT.format(searchParams.getBeginDate()));
        request.addParam("fields", searchParams.getFields());
        request.addParam("phrase", searchParams.isPhrase());
        request.addParam("search_text", (Object) searchParams.getSearchText());
        request.addParam("only_main_versions", searchParams.isIsOnlyMainVersion());
        request.addParam("page", searchParams.getPage());
        request.addParam("sort_by", (Object) searchParams.getSortBy());

        // We add our own payment service provider
        request.addParam("payment_service_provider", (Object) "google-play");

        // We add the point of sale
        request.addParam("point_of_sale", (Object) app.getSettings().getPointOfSale());

        // The callback runs once the request posted at the end of execute finishes; if the task is
        // cancelled by the time the response arrives, it neither delivers nor fails.
        request.setCallback(new Callback() {
            @Override
            public void onSuccess(Task task, Object result) {
                handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
            }

            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }

            public void handleSuccess(ApiRequest task, ApiRequest.Result result) {
                // The payload sits under the value key; it is re-serialised to JSON with JsonUtils
                // so Gson can map it onto SearchResponse.
                Object jsonSearchResult = result.value.get("value");
                SearchResponse searchResponse;
                if (jsonSearchResult != null) {
                    searchResponse = GSON.fromJson(JsonUtils.toJson(jsonSearchResult), SearchResponse.class);
                    if (searchResponse != null && !isCancelled()) {
                        // The response is tagged with the requested page, since onFinished and
                        // listeners pair results with that page.
                        searchResponse.setPage(searchParams.getPage());
                        searchResponse.checkSuggestions();

                        // when search response is empty, we deliver it right now
                        if (searchResponse.getResults().isEmpty()) {
                            deliverResult(new SearchResultHolder(searchResponse));
                            return;
                        }

                        // we create for every result, if not exist, a new issue
                        final Realm r = RealmManager.getRealm();
                        // One Calendar is reused for every new issue; set changes only year, month
                        // and day, so the time of day in each stored date is the one taken from
                        // getInstance.
                        Calendar c = Calendar.getInstance();
                        // Both sets are filled only for issues created in this pass; issues
                        // already in Realm add nothing, so they trigger no price fetch and play no
                        // part in choosing a parent version for rights.
                        final Set<String> newVersionMids = new HashSet<>();
                        final Set<String> pids = new HashSet<>();
                        r.beginTransaction();
                        for (SearchResult sr : searchResponse.getResults()) {
                            // Issues are matched by mid, so a result whose issue already exists
                            // keeps its fields untouched and only gets a release check and a
                            // status recompute.
                            KCIssue issue = r.where(KCIssue.class)
                                    .equalTo("mid", sr.getIssueMid())
                                    .findFirst();
                            if (issue == null) {
                                issue = RealmHelper.createObject(r, KCIssue.class);
                                // Calendar months start at zero, so the API month is reduced by
                                // one; a result with month 3 is stored as Calendar month 2 in the
                                // date, while setMonth keeps 3.
                                c.set(sr.getYear(), sr.getMonth() - 1, sr.getDay());
                                issue.setYear(sr.getYear());
                                issue.setMonth(sr.getMonth());
                                issue.setDay(sr.getDay());
                                issue.setDate(c.getTime());
                                issue.setMid(sr.getIssueMid());
                                issue.setIsFree(sr.isFree());

                                // findFirst returns null when no KCVersion with that mid is
                                // stored, which leaves the issue without a parent version.
                                issue.setParentVersion(
                                        r.where(KCVersion.class)
                                                .equalTo("mid", sr.getVersionMid())
                                                .findFirst());
                                issue.setInCatalog(true);
                                issue.setProductIdentifier(sr.getProductId());

                                // any free content result in a free right
                                if (issue.getIsFree()) {
                                    issue.setHasRight(true);
                                    issue.setHasRightFromCatalog(true);
                                }

                                // save all versions and products needed
                                // Next calls fetch prices and rights for them
                                newVersionMids.add(sr.getVersionMid());
                                // Only new paid issues add their product id, so a page of free or
                                // already known results skips the price fetch entirely.
                                if (!issue.getIsFree()) pids.add(sr.getProductId());
                            }

                            // Create an issue_release if none exists
                            KCIssueRelease release = KCIssue.getDefaultRelease(app, issue);
                            if (release == null) {
                                release = RealmHelper.createObject(r, KCIssueRelease.class);
                                release.setFormat("x-ml-pdf");
                                release.setParentIssue(issue);
                            }

                            // Status is recomputed for every result after its rights and release
                            // are set, within the same transaction.
                            KCIssue.computeStatus(issue);
                        }
                        r.commitTransaction();

                        // Delivery is left to the price and rights tasks, and the return keeps
                        // control from reaching the failure path below.
                        fetchPricesThenDeliver(pids, newVersionMids, searchResponse);
                        return;
                    }
                }

                // The task has been canceled
                // OR search response is null
                // OR the value is missing
                if (!isCancelled()) {
                    // Reached when the value key is missing or parsing yields null; both cases are
                    // reported the same way as a request failure.
                    failUnknown();
                }
            }

            public void handleFailure(ApiRequest task, TaskError error) {
                if (!isCancelled()) {
                    failUnknown();
                }
            }
        });

        app.postToMain(request);
    }

    /**
     * Fetches prices for all collected product ids in a single PriceFetcher and moves on to rights
     * only when it succeeds; a price failure fails the search with an unknown error, even though
     * the issues are already stored.
     */
    private void fetchPricesThenDeliver(Set<String> pids, final Set<String> vids, final SearchResponse searchResponse) {
        // fetch prices in batch mode
        if (!pids.isEmpty()) {
            PriceFetcher priceFetcher = new PriceFetcher(app);
            priceFetcher.setProductIds(pids);
            priceFetcher.setCallback(new Callback() {
                @Override
                public void onSuccess(Task task, Object o) {
                    handleSuccess((PriceFetcher) task, (PriceFetcher.PriceResult) o);
                }

                @Override
                public void onFailure(Task task, TaskError error) {
                    handleFailure((PriceFetcher) task, error);
                }

                public void handleSuccess(PriceFetcher task, PriceFetcher.PriceResult result) {
                    deliverSearchResults(vids, searchResponse);
                }

                public void handleFailure(PriceFetcher task, TaskError error) {
                    failUnknown();
                }
            });
            app.postToMain(priceFetcher);
        } else
            deliverSearchResults(vids, searchResponse);
    }

    /**
     * CompileRights gets a parent version only when exactly one new version was seen; with zero or
     * several, it runs without one. The search result is delivered only when that task succeeds.
     */
    private void deliverSearchResults(final Set<String> vids, final SearchResponse searchResponse) {
        // compile rights, for a single version only when there is just one
        CompileRights compileRights = new CompileRights(app);
        if (vids.size() == 1)
            compileRights.setParentVersionId(vids.iterator().next());
        compileRights.setCallback(new Callback() {
            @Override
            public void onSuccess(Task task, Object o) {
                handleSuccess((CompileRights) task, (CompileRights.CompileRightsResult) o);
            }

            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((CompileRights) task, error);
            }

            public void handleSuccess(CompileRights task, CompileRights.CompileRightsResult result) {
                deliverResult(new SearchResultHolder(searchResponse));
            }

            public void handleFailure(CompileRights task, TaskError error) {
                failUnknown();
            }
        });
        app.postToMain(compileRights);
    }

    /**
     * Runs on the main thread for each SearchListener while the task is not cancelled: a stored
     * result goes to onResultsReceived with the requested page, and a task without a result gets
     * onPageRequested with that page instead.
     */
    @Override
    protected void onFinished() {
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object arg0) throws Exception {
                        for (KioskListener listener : app.getListeners()) {
                            if (listener instanceof SearchListener && !isCancelled()) {
                                if (getResult() != null) {
                                    ((SearchListener) listener).onResultsReceived(getResult().getResponse(), searchParams.getPage());
                                } else {
                                    ((SearchListener) listener).onPageRequested(searchParams.getPage());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Immutable wrapper that lets the parsed response be delivered as the task result.
     */
    public static class SearchResultHolder {

        private final SearchResponse response;

        public SearchResultHolder(SearchResponse response) {
            this.response = response;
        }

        public SearchResponse getResponse() {
            return response;
        }
    }

    /**
     * Callbacks are invoked on the main thread and are skipped once the task is cancelled.
     */
    public interface SearchListener extends KioskListener {
        void onSearchStarting();

        void onPageRequested(int page);

        void onResultsReceived(SearchResponse response, int requestedPage);
    }
}
