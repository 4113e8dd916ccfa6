/*
 * Answers issue queries from the local Realm database, first waiting for a remote fetch when
 * sign-in is required. getIssues returns a lazy Single. Without sign-in it emits buildQuery at
 * once. With sign-in it either chains onto the callback of a running FetchRemoteIssuesOperation
 * for the same version, also waiting for its price fetcher, or goes through fetchIssuesIfNeeded,
 * which fetches only once the configured sync interval has passed. Each path ends by emitting
 * buildQuery's results or an error. One shared instance comes from getInstance.
 */
package com.evdarix.mlks.issues;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.FetchRemoteIssuesOperation;
import com.evdarix.lib.mlkc.operations.PriceFetcher;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.drawer.KioskConfig;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiConsumer;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.Iterator;

/**
 * Permet d’interroger les entrées d’issues dans la base de données, et charge également de nouvelles
 *
 */
public class IssueRepository implements IssueQuery {

    /**
     * Assigned once by getInstance. The arguments of later getInstance calls are ignored.
     */
    private static IssueRepository instance;

    private final KioskCore kioskCore;

    /**
     * Double-checked creation: the lock is taken only while no instance exists. The inner check
     * stops a second thread that waited on the lock from creating another instance. Every later
     * call returns the first instance, whatever config and core it passes.
     */
    public static IssueRepository getInstance(KioskConfig kioskConfig, KioskCore kioskCore) {
        if (instance == null) {
            synchronized (IssueRepository.class) {
                if (instance == null) {
                    instance = new IssueRepository(kioskConfig, kioskCore);
                }
            }
        }
        return instance;
    }


    /**
     * Supplies isSignInRequired, which chooses the path in getIssues, and getSyncIntervalMillis,
     * which decides whether fetchIssuesIfNeeded fetches.
     */
    private final KioskConfig config;

    private IssueRepository(
            KioskConfig config,
            KioskCore kioskCore
    ) {
        this.config = config;
        this.kioskCore = kioskCore;
    }

    /**
     * Envoie une query sous forme d'un Single retournant une liste cohérente d'issues
     * selon la configuration
     *
     * @param query Une query contenant des informations sur la version et des plages de tris
     * @return un Single émettant les issues
     */
    public Single<RealmResults<KCIssue>> getIssues(final Query query) {
        // Single.create defers everything below until subscription, and each new subscription runs
        // the version lookup and fetch logic again.
        return Single.create(new SingleOnSubscribe<RealmResults<KCIssue>>() {
            @Override
            public void subscribe(final SingleEmitter<RealmResults<KCIssue>> emitter)
                    throws Exception {


                boolean hasToSignIn = config.isSignInRequired();

                if (hasToSignIn) {

                    // Looks up the parent version by its objectId. Without it neither the fetch
                    // state nor a fetch can be determined, so the Single fails.
                    KCVersion version = RealmManager.getRealm()
                            .where(KCVersion.class)
                            .equalTo("objectId", query.getVersionId())
                            .findFirst();

                    if (version == null) {
                        emitter.onError(new Throwable("getIssues() : version is null"));
                        return;
                    }

                    KCVersion.FetchingState fetchingState = KCVersion.getFetchingstate(kioskCore, version);

                    // The states are compared by their integer values, not by identity.
                    if (fetchingState.getValue() == KCVersion.FetchingState.FETCHING.getValue()) {

                        boolean foundVersion = false;

                        Iterator iterator =
                                FetchRemoteIssuesOperation.findAllTasks(FetchRemoteIssuesOperation.class).iterator();

                        while (iterator.hasNext()) {
                            FetchRemoteIssuesOperation operation = (FetchRemoteIssuesOperation) iterator.next();
                            // Only the first running operation whose version objectId matches is
                            // used, because of the break below.
                            if (query.getVersionId().equals(operation.getVersionObjectId())) {
                                foundVersion = true;
                                // May be null. That selects the second callback variant, which
                                // emits as soon as the issue fetch finishes.
                                PriceFetcher priceFetcher = operation.getProductsOperation();
                                // The callback set before, by the fetch itself or an earlier
                                // subscriber, is still called first.
                                final Task.Callback previousCallback = operation.getCallback();
                                if (priceFetcher != null) {
                                    // Replaces the operation's callback. The wrapper calls the
                                    // previous callback first and then this subscriber's handling,
                                    // so a second subscriber stacks another layer on top.
                                    operation.setCallback(new Task.Callback() {
                                        @Override
                                        public void onFailure(Task task, Task.TaskError taskError) {
                                            if (previousCallback != null) previousCallback.onFailure(task, taskError);
                                            onOperationFinishedFailure((FetchRemoteIssuesOperation) task,
                                                    taskError);
                                        }

                                        @Override
                                        public void onSuccess(Task task, Object o) {
                                            if (previousCallback != null) previousCallback.onSuccess(task, o);
                                            onOperationFinished(
                                                    (FetchRemoteIssuesOperation) task,
                                                    (FetchRemoteIssuesOperation.FetchIssuesResult) o
                                            );
                                        }

                                        public void onOperationFinished(
                                                FetchRemoteIssuesOperation operation,
                                                FetchRemoteIssuesOperation.FetchIssuesResult result
                                        ) {
                                            // If prices have already arrived, the issues are
                                            // emitted at once. Otherwise emission waits on the
                                            // price fetcher's own callback, which is chained the
                                            // same way.
                                            if (priceFetcher.isDone()) {
                                                emitter.onSuccess(buildQuery(query));
                                            } else {
                                                final Task.Callback previousPriceCallback = priceFetcher.getCallback();
                                                priceFetcher.setCallback(new Task.Callback() {
                                                    @Override
                                                    public void onFailure(Task task, Task.TaskError taskError) {
                                                        if (previousPriceCallback != null) previousPriceCallback.onFailure(task, taskError);
                                                        onPriceFailed((PriceFetcher) task, taskError);
                                                    }

                                                    @Override
                                                    public void onSuccess(Task task, Object o) {
                                                        if (previousPriceCallback != null) previousPriceCallback.onSuccess(task, o);
                                                        onPriceFetched((PriceFetcher) task, (PriceFetcher.PriceResult) o);
                                                    }

                                                    public void onPriceFetched(
                                                            PriceFetcher priceFetcher,
                                                            PriceFetcher.PriceResult result
                                                    ) {
                                                        emitter.onSuccess(buildQuery(query));
                                                    }

                                                    public void onPriceFailed(
                                                            PriceFetcher priceFetcher,
                                                            Task.TaskError taskError
                                                    ) {
                                                        // A failed price fetch is not turned into an error.
                                                        // The issues are emitted just as on price success.
                                                        emitter.onSuccess(buildQuery(query));
                                                    }
                                                });
                                            }
                                        }

                                        public void onOperationFinishedFailure(
                                                FetchRemoteIssuesOperation operation,
                                                Task.TaskError error
                                        ) {
                                            // A failed issue fetch turns into an error for this
                                            // subscriber, after the previous callback has been
                                            // told.
                                            emitter.onError(new Exception("KCFetchRemoteIssuesForVersion failed"));
                                        }
                                    });
                                } else {
                                    operation.setCallback(new Task.Callback() {
                                        @Override
                                        public void onFailure(Task task, Task.TaskError taskError) {
                                            if (previousCallback != null) previousCallback.onFailure(task, taskError);
                                            onOperationFailed((FetchRemoteIssuesOperation) task, taskError);
                                        }

                                        @Override
                                        public void onSuccess(Task task, Object o) {
                                            if (previousCallback != null) previousCallback.onSuccess(task, o);
                                            onOperationFinished(
                                                    (FetchRemoteIssuesOperation) task,
                                                    (FetchRemoteIssuesOperation.FetchIssuesResult) o
                                            );
                                        }

                                        public void onOperationFinished(
                                                FetchRemoteIssuesOperation operation,
                                                FetchRemoteIssuesOperation.FetchIssuesResult result
                                        ) {
                                            emitter.onSuccess(buildQuery(query));
                                        }

                                        public void onOperationFailed(
                                                FetchRemoteIssuesOperation operation,
                                                Task.TaskError error
                                        ) {
                                            emitter.onError(new Exception("Fetching operation failed"));
                                        }
                                    });
                                }
                                break;
                            }
                        }

                        // The version reported FETCHING but no running operation matched it, so
                        // this falls back to the time-based fetch path.
                        if (!foundVersion) {
                            fetchIssuesIfNeeded(version).subscribe(createIssuesCallback(emitter, query));
                        }

                    } else {
                        // Not currently fetching: fetchIssuesIfNeeded decides from the elapsed
                        // time whether a network fetch happens before the database read.
                        fetchIssuesIfNeeded(version).subscribe(createIssuesCallback(emitter, query));
                    }

                } else {
                    // Sign-in not required: the issues come straight from the local database with
                    // no network step.
                    emitter.onSuccess(buildQuery(query));
                }
            }

        });
    }

    /**
     * Receives (value, null) on success or (null, throwable) on error. A success of false means no
     * fetch was needed, and it still emits the database results because only null is treated as
     * failure. The original throwable is replaced by a generic exception.
     */
    private BiConsumer<Boolean, Throwable> createIssuesCallback(final SingleEmitter<RealmResults<KCIssue>> emitter, final Query query) {
        return new BiConsumer<Boolean, Throwable>() {
            @Override
            public void accept(Boolean success, Throwable throwable)
                    throws Exception {
                if (success != null) {
                    emitter.onSuccess(buildQuery(query));
                } else {
                    emitter.onError(new Exception("fetchIssuesIfNeeded failure."));
                }
            }
        };
    }

    /**
     * Si le délais nécessaire pour rafraîchir la version selon la configuration est atteint, on demande à kioskCore de charger les issues de la version
     *
     * @param version la version à rafraîchir
     * @return Single vrai si un chargement a eu lieu, faux sinon
     */
    private Single<Boolean> fetchIssuesIfNeeded(final KCVersion version) {

        // A fetch happens only when the elapsed time is strictly greater than the interval. With
        // an interval of 3,600,000 ms and 1,800,000 ms since the last fetch, it emits false and
        // does not fetch. With 3,601,000 ms elapsed it fetches. An elapsed time exactly equal to
        // the interval does not fetch.
        Single<Boolean> single = Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> emitter)
                    throws Exception {
                if (config.getSyncIntervalMillis() < (new Date().getTime() - KCVersion.getLastFetchTime(kioskCore, version))) {
                    KCVersion.fetchIssues(kioskCore, version, new Task.Callback() {
                        @Override
                        public void onFailure(Task task, Task.TaskError taskError) {
                            onFetchIssuesFailed((FetchRemoteIssuesOperation) task, taskError);
                        }

                        @Override
                        public void onSuccess(Task task, Object o) {
                            onFetchIssuesFinished((FetchRemoteIssuesOperation) task, (FetchRemoteIssuesOperation.FetchIssuesResult) o);
                        }

                        public void onFetchIssuesFinished(FetchRemoteIssuesOperation operation, FetchRemoteIssuesOperation.FetchIssuesResult result) {
                            PriceFetcher priceFetcher = operation.getProductsOperation();
                            // Waits only when a price fetcher exists and has not finished. A
                            // missing or finished fetcher counts as success straight away.
                            if (priceFetcher != null && priceFetcher.isDone() == false) {
                                // A callback that another subscriber set before is still called.
                                final Task.Callback previousPriceCallback = priceFetcher.getCallback();
                                priceFetcher.setCallback(new Task.Callback() {
                                    @Override
                                    public void onFailure(Task task, Task.TaskError taskError) {
                                        if (previousPriceCallback != null) previousPriceCallback.onFailure(task, taskError);
                                        // Unlike the running-operation path in getIssues, a price
                                        // failure here fails the Single. createIssuesCallback then
                                        // turns that failure into an error.
                                        emitter.onError(new Exception("Product retrieve failure."));
                                    }

                                    @Override
                                    public void onSuccess(Task task, Object o) {
                                        if (previousPriceCallback != null) previousPriceCallback.onSuccess(task, o);
                                        emitter.onSuccess(true);
                                    }
                                });
                            } else {
                                emitter.onSuccess(true);
                            }
                        }

                        public void onFetchIssuesFailed(FetchRemoteIssuesOperation operation, Task.TaskError error) {
                            emitter.onError(new Exception("fetchIssues failed"));
                        }
                    });
                } else {
                    emitter.onSuccess(false);
                }
            }
        });
        return single;
    }

    /**
     * Construit la query pour récupérer les issues en base
     *
     * @param query Un object contenant plusieurs paramètres
     * @return RealmResults un container pour iterer sur le résultat
     */
    private RealmResults<KCIssue> buildQuery(Query query) {
        // Stays null, and is returned as null, for any Query subclass other than the two handled
        // below.
        RealmResults<KCIssue> issues = null;

        final RealmQuery<KCIssue> realmQuery = RealmManager.getRealm().where(KCIssue.class);
        if (query instanceof IssueQuery.ParentQuery) {
            IssueQuery.ParentQuery parentQuery = (IssueQuery.ParentQuery) query;

            KCIssue parentIssue = parentQuery.getParentIssue();

            // Issues that point to the given parent through addInParentIssue, newest date first.
            // parentIssue must be non-null, or getObjectId throws.
            issues = realmQuery
                    .equalTo("addInParentIssue.objectId", parentIssue.getObjectId())
                    .findAllSorted("date", Sort.DESCENDING);

        } else if (query instanceof IssueQuery.VersionQuery) {
            IssueQuery.VersionQuery versionQuery = (IssueQuery.VersionQuery) query;

            // Issues of the version with a matching inCatalog flag, excluding the issue whose
            // objectId made the request. The sort uses the caller's field and order, so sortField
            // must name a KCIssue field.
            issues = realmQuery
                    .equalTo("parentVersion.objectId", versionQuery.getVersionId())
                    .equalTo("inCatalog", versionQuery.isInCatalog())
                    .notEqualTo("objectId", IssueQuery.VersionQuery.class.cast(query).getObjectId())
                    .findAllSorted(versionQuery.getSortField(), versionQuery.getSortOrder());
        }
        return issues;
    }
}
