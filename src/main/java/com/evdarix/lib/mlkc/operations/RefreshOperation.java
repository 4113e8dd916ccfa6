package com.evdarix.lib.mlkc.operations;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This operation refreshes all parts of information.
 *
 * This includes all operations in asynchronous mode.
 */
public final class RefreshOperation extends Task<RefreshOperation, RefreshOperation.RefreshResult> {

    /**
     * Tag passed to AppLog for every message of this operation.
     */
    private static final String TAG = RefreshOperation.class.getSimpleName();

    /**
     * Carries no data: success is signalled by delivering an instance, and failure goes through
     * fail().
     */
    public static class RefreshResult {
    }

    /**
     * The listener which is able to reply to the different phases of the refresh process.
     */
    public interface RefreshListener extends KioskListener {

        /**
         * Triggered when the refresh operation actually started.
         * @param operation the operation being executed
         */
        void onRefreshStarted(RefreshOperation operation);

        /**
         * Triggered when the refresh operation failed.
         * @param operation the finished operation that failed
         */
        void onRefreshFailed(RefreshOperation operation);

        /**
         * Triggered when the refresh operation succeeded.
         * @param operation the finished operation that was successful
         */
        void onRefreshSucceeded(RefreshOperation operation);

    }

    /**
     * Should the account be sync with server?
     */
    private boolean syncAccount;

    /**
     * Should the issues be downloaded?
     */
    private boolean syncIssues;

    /**
     * Should the user purchases be downloaded?
     */
    private boolean syncPurchases;

    /**
     * Should the download list be downloaded?
     */
    private boolean syncDownloads;

    /**
     * Should the sales be downloaded?
     */
    private boolean syncSales;

    /**
     * Should the notifications be downloaded
     */
    private boolean syncNotifications;

    /**
     * Should the announcements be downloaded?
     */
    private boolean syncAnnouncements;

    /**
     * Should the tickets be downloaded?
     */
    private boolean syncTickets;

    /**
     * Should the collections be refreshed?
     */
    private boolean syncCollections;

    /**
     * Should the member sales be refresh?
     */
    private boolean syncMemberSales;

    /**
     * Should the tags be refreshed?
     */
    private boolean syncTags;

    /**
     * The next operation to be executed after the completion of this one (if not finished)
     */
    private RefreshOperation parent;

    /**
     * The operations to make the required tasks
     */
    private final Set<Task> operations = new HashSet<>();

    /**
     * The started operation at the beginning.
     */
    private final Set<Task> startedOperations = new HashSet<>();

    /**
     * The results for the background stage.
     */
    private final Set<Object> results = new HashSet<>();

    /**
     * The background errors
     */
    private final Set<TaskError> errors = new HashSet<>();

    /**
     * Creates a new refresh operation. This operation does nothing until the fields
     * contain at least one 'TRUE' value.
     * @param app the core application
     */
    public RefreshOperation(KioskCore app) {
        // Every refresh flag starts false, so a fresh instance has nothing to refresh until a
        // setter enables one, and execute then fails with "There is nothing to refresh".
        super(app, ExecutionThread.BACKGROUND);
    }

    /**
     * Starts the refresh operation.
     */
    @Override
    protected void execute() {
        // Notifies the refresh start
        final List<KioskListener> listeners = app.getListeners();
        // Only listeners implementing RefreshListener are called, on the main handler. This post
        // and the background post below go to different handlers, so no order between
        // onRefreshStarted and the start of the work is guaranteed.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof RefreshListener) {
                            ((RefreshListener)listener).onRefreshStarted(RefreshOperation.this);
                        }
                    }
                }
            });
        }

        // Now starts all operations.
        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Each enabled branch builds a task and records it in both operations and
                // startedOperations, but enqueues nothing. The set of started tasks is therefore
                // final before any task can report, which the counting in checkCompletion relies
                // on.
                if (syncIssues) {
                    // Fetches the current release catalog
                    CatalogTask catalogTask = new CatalogTask(app);
                    // The same callback shape repeats for every task. On success the matching
                    // changed flag on app is cleared and the result counted. On failure the flag
                    // is left untouched here and the error counted. Both paths call
                    // checkCompletion, so each started task must report exactly once.
                    catalogTask.setCallback(new Callback<CatalogTask, CatalogTask.CatalogResult>() {

                        @Override
                        public void onSuccess(CatalogTask task, CatalogTask.CatalogResult result) {
                            app.setProductsChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(CatalogTask task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(catalogTask);
                    startedOperations.add(catalogTask);
                }

                if (syncPurchases) {
                    // Fetch all rights
                    FetchRightsOperation rightsOperation = new FetchRightsOperation(app);
                    rightsOperation.setCallback(new Callback<FetchRightsOperation, FetchRightsOperation.RightsResult>() {
                        @Override
                        public void onSuccess(FetchRightsOperation task, FetchRightsOperation.RightsResult result) {
                            // A purchases success clears the updates-changed flag.
                            app.setUpdatesChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(FetchRightsOperation task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(rightsOperation);
                    startedOperations.add(rightsOperation);
                }

                if (syncTickets) {
                    // Fetch all tickets from the server
                    RightsSyncTask syncTickets = new RightsSyncTask(app);
                    syncTickets.setCallback(new Callback<RightsSyncTask, RightsSyncTask.RightsResult>() {

                        @Override
                        public void onSuccess(RightsSyncTask task, RightsSyncTask.RightsResult result) {
                            // A tickets success clears the device-changed flag.
                            app.setDeviceChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(RightsSyncTask task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(syncTickets);
                    startedOperations.add(syncTickets);
                }

                if (syncAnnouncements) {
                    // Fetch announcements
                    CategorySyncTask syncAnnouncements = new CategorySyncTask(app);
                    syncAnnouncements.setCallback(new Callback<CategorySyncTask, CategorySyncTask.CompletionEvent>() {

                        @Override
                        public void onSuccess(CategorySyncTask task, CategorySyncTask.CompletionEvent result) {
                            // An announcements success clears the releases-changed flag.
                            app.setReleasesChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(CategorySyncTask task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(syncAnnouncements);
                    startedOperations.add(syncAnnouncements);
                }

                if (syncDownloads) {
                    // Now fetches the terms
                    TermsLoader termsLoader = new TermsLoader(app);
                    termsLoader.setCallback(new Callback<TermsLoader, TermsLoader.TermsResult>() {

                        @Override
                        public void onSuccess(TermsLoader task, TermsLoader.TermsResult result) {
                            app.setDownloadsChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(TermsLoader task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(termsLoader);
                    startedOperations.add(termsLoader);
                }

                // Sales sync needs at least one carousel URL in the settings. With none, no task
                // is started and the settings-changed flag is not cleared.
                if (syncSales && app.getSettings().getCarouselUrls().size() > 0) {
                    CarouselSyncOperation carouselSyncOperation = new CarouselSyncOperation(app);
                    // The URL list is handed over now, before the task is enqueued in
                    // startOperations.
                    carouselSyncOperation.setCarouselUrls(app.getSettings().getCarouselUrls());
                    carouselSyncOperation.setCallback(new Callback<CarouselSyncOperation, CarouselSyncOperation.CarouselSyncResult>() {

                        @Override
                        public void onSuccess(CarouselSyncOperation task, CarouselSyncOperation.CarouselSyncResult result) {
                            // A carousel success clears the settings-changed flag.
                            app.setSettingsChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(CarouselSyncOperation task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }

                    });

                    operations.add(carouselSyncOperation);
                    startedOperations.add(carouselSyncOperation);
                }

                // Collections sync needs a non-empty collection list in the settings. Otherwise no
                // task is started and the collections-changed flag is not cleared.
                if (syncCollections && !app.getSettings().getCollections().isEmpty()) {
                    PressReviewPresenter presenter = new PressReviewPresenter(app);
                    // The sections URL is handed to the presenter here, before it is enqueued.
                    presenter.setSourceUrl(app.getSettings().getCollections());
                    presenter.setCallback(new Callback<PressReviewPresenter, PressReviewPresenter.Completed>() {
                        @Override
                        public void onSuccess(PressReviewPresenter task, PressReviewPresenter.Completed result) {
                            app.setCategoriesChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(PressReviewPresenter task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(presenter);
                    startedOperations.add(presenter);
                }

                if (syncNotifications) {
                    // Fetches all notifications from the server
                    ConsumableSyncTask syncNotifications = new ConsumableSyncTask(app);
                    syncNotifications.setCallback(new Callback<ConsumableSyncTask, ConsumableSyncTask.SyncResult>() {
                        @Override
                        public void onSuccess(ConsumableSyncTask task, ConsumableSyncTask.SyncResult result) {
                            // A notifications success clears the catalog-changed flag.
                            app.setCatalogChanged(false);
                            results.add(result);
                            checkCompletion();
                        }

                        @Override
                        public void onFailure(ConsumableSyncTask task, TaskError error) {
                            errors.add(error);
                            checkCompletion();
                        }
                    });

                    operations.add(syncNotifications);
                    startedOperations.add(syncNotifications);
                }

                if (syncMemberSales) {
                    // Should a main authenticated member can be found?
                    KCMember member = KCMember.getMainAuthenticatedMember();
                    // With no main authenticated member the sales task is skipped, yet the
                    // member-sales flag is still cleared in the else branch.
                    if (member != null) {
                        // Now fetches all member sales too
                        FetchSalesOperation fetchSalesOperation = new FetchSalesOperation(app);
                        fetchSalesOperation.setMemberMid(member.getMid());
                        fetchSalesOperation.setCallback(new Callback<FetchSalesOperation, FetchSalesOperation.SalesResult>() {

                            @Override
                            public void onSuccess(FetchSalesOperation task, FetchSalesOperation.SalesResult result) {
                                app.setPurchasesChanged(false);
                                results.add(result);
                                checkCompletion();
                            }

                            @Override
                            public void onFailure(FetchSalesOperation task, TaskError error) {
                                errors.add(error);
                                checkCompletion();
                            }
                        });

                        operations.add(fetchSalesOperation);
                        startedOperations.add(fetchSalesOperation);
                    } else {
                        AppLog.info(TAG, "Not member connected. No sales to refresh");
                        app.setPurchasesChanged(false);
                    }
                }

                // The tags request goes straight to a new Volley queue and is never added to
                // startedOperations. Its outcome therefore neither delays nor fails this refresh,
                // and it is still sent when startOperations later reports nothing to refresh.
                if (syncTags) {
                    // Creates a request to get all tags from the system
                    final RequestQueue tagsQueue = Volley.newRequestQueue(app.getContext());
                    JsonObjectRequest tagsRequest = new JsonObjectRequest(app.getSettings().getTagsUrl(), null, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            tagsQueue.stop();
                            Realm realm = RealmManager.getRealm();
                            try {
                                // A missing "tags" key, or a missing "mid", "titleMid" or "numeo"
                                // on an entry, throws JSONException, which is only logged.
                                final JSONArray tagsReturned = response.getJSONArray("tags");

                                // Now update the tags in realm
                                realm.beginTransaction();

                                // Syncs all tags now
                                Set<Tag> oldTags = new HashSet<>(realm.where(Tag.class).findAll());
                                for (int i = 0 ; i < tagsReturned.length(); i++) {
                                    // Gets the tag here
                                    Object obj = tagsReturned.get(i);
                                    // Array entries that are not JSON objects are skipped.
                                    if (obj instanceof JSONObject) {
                                        JSONObject jsonTag = (JSONObject) obj;
                                        String mid = jsonTag.getString("mid");
                                        String titleMid = jsonTag.getString("titleMid");
                                        String numEO = jsonTag.getString("numeo");
                                        Tag oldTag = null;
                                        // Linear search by mid. The match is removed so it
                                        // survives the deletion pass, and breaking right after
                                        // remove keeps the for-each from continuing over the
                                        // modified set.
                                        for (Tag t :  oldTags) {
                                            if (t.getMid().equals(mid)) {
                                                oldTag = t;
                                                oldTags.remove(t);
                                                break;
                                            }
                                        }
                                        // No stored tag with this mid was left in oldTags.
                                        if (oldTag == null) {
                                            oldTag = realm.createObject(Tag.class, mid);
                                        }

                                        // Syncs values
                                        oldTag.setTitleMid(titleMid);
                                        oldTag.setNumeo(numEO);
                                    }
                                }

                                // Non syncronised tags
                                for (Tag tag : oldTags) {
                                    tag.deleteFromRealm();
                                }

                                realm.commitTransaction();
                            } catch (JSONException exception) {
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                AppLog.error(TAG, exception.getMessage());
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            tagsQueue.stop();
                            // A VolleyError may carry no message; only a non-null one is logged.
                            if (error.getMessage() != null) {
                                AppLog.error(TAG, error.getMessage());
                            }
                        }
                    });

                    // Starts tags synchronization process
                    tagsQueue.add(tagsRequest);
                }

                // Account sync needs both this flag and the account-sync setting. The member is
                // looked up by the isMainMember field only.
                if (syncAccount && app.getSettings().isAccountSyncEnabled()) {
                    // Tries to retrieve an authentication information
                    KCMember member = RealmManager.getRealm().where(KCMember.class)
                            .equalTo("isMainMember", true)
                            .findFirst();

                    // The authenticate task is counted in startedOperations but not put in
                    // operations, and is enqueued directly here instead of through
                    // startOperations.
                    if (member != null) {
                        // Executes the authenticate member here
                        final AuthenticateMember authenticateMember = new AuthenticateMember(app);
                        authenticateMember.setLogin(member.getLogin());
                        authenticateMember.setPassword(KCMember.getPassword(member));
                        authenticateMember.setAdditionalParams(KCMember.getAdditionalSyncParams(member));
                        authenticateMember.setAuthenticated(true);
                        authenticateMember.setCallback(new Callback<AuthenticateMember, AuthenticateMember.AuthenticateResult>() {
                            @Override
                            public void onSuccess(AuthenticateMember task, AuthenticateMember.AuthenticateResult result) {
                                app.setIssuesChanged(false);
                                results.add(result);
                                checkCompletion();
                                startOperations();
                            }

                            @Override
                            public void onFailure(AuthenticateMember task, TaskError error) {
                                errors.add(error);
                                checkCompletion();
                                startOperations();
                            }
                        });

                        // Enqueues here the operation and delays the further process
                        startedOperations.add(authenticateMember);
                        app.postToMain(authenticateMember);
                    } else {
                        // No main member: the refresh continues as if account sync were off.
                        startOperations();
                    }
                } else {
                    // Now starts the operation now, because there is no
                    // account to authenticate.
                    startOperations();
                }
            }
        });
    }

    /**
     * Starts all operations.
     */
    private void startOperations() {
        // Nothing has been enqueued yet, so results and errors are normally empty. With no task
        // started this is 0 > 0 and the refresh fails. Example: three enabled tasks give 3 > 0,
        // and all three are enqueued.
        if (startedOperations.size() > errors.size() + results.size()) {
            for (Task operation : operations) {
                app.postToMain(operation);
            }
        } else if (startedOperations.isEmpty()) {
            fail("There is nothing to refresh");
        }
    }

    /**
     * Checks if the operation is completed
     */
    private void checkCompletion() {
        // Completes only once every started task has reported. Example: four started, three
        // results and one error give 4 == 4, and the refresh fails with "Refresh finished with 1
        // error". Any single error fails the whole refresh.
        if (startedOperations.size() == results.size() + errors.size()) {
            if (errors.size() > 0) {
                fail("Refresh finished with " + errors.size() + (errors.size() > 1 ? " errors" : " error"));
            } else {
                deliverResult(new RefreshResult());
            }
        }
    }

    /**
     * Returns the next operation in queue by this one.
     * @return the next operation after this one, null if nothing
     */
    public RefreshOperation getParent() {
        return parent;
    }

    /**
     * Sets the next operation after this one, or null if nothing.
     * @param operation can be null if nothing to execute
     */
    public void setParent(RefreshOperation operation) {
        parent = operation;
    }

    /**
     * Checks if the account of the authenticated member has to be updated.
     * @return true if the account must be refreshed, otherwise false.
     */
    public boolean isSyncAccount() {
        return syncAccount;
    }

    /**
     * Defines if the account of the authenticated member has to be updated.
     * @param sync should we refresh account?
     */
    public void setSyncAccount(boolean sync) {
        // Has effect only when the settings enable account sync and a main member is stored.
        this.syncAccount = sync;
    }

    /**
     * Checks if the issue catalog has to be refreshed.
     * @return true if catalog must be refreshed, otherwise false.
     */
    public boolean isSyncIssues() {
        return syncIssues;
    }

    /**
     * Defines if the issue catalog has to be refreshed.
     * @param syncCatalog true if catalog must be refresh, otherwise false.
     */
    public void setSyncIssues(boolean syncCatalog) {
        this.syncIssues = syncCatalog;
    }

    /**
     * Checks if the user purchases have to be refresh.
     * @return true if purchases has to be refresh, otherwise false.
     */
    public boolean isSyncPurchases() {
        return syncPurchases;
    }

    /**
     * Defines if the user purchases have to be refresh.
     * @param syncPurchases true if purchases has to be refresh, otherwise false.
     */
    public void setSyncPurchases(boolean syncPurchases) {
        this.syncPurchases = syncPurchases;
    }

    /**
     * Checks if the downloades have to be refresh.
     * @return true if downloades has to be refresh, otherwise false.
     */
    public boolean isSyncDownloads() {
        return syncDownloads;
    }

    /**
     * Defines if the downloads have to be refresh.
     * @param syncDownloads true if downloads has to be refresh, otherwise false.
     */
    public void setSyncDownloads(boolean syncDownloads) {
        this.syncDownloads = syncDownloads;
    }

    /**
     * Checks if the sales have to be refresh.
     * @return true if sales has to be refresh, otherwise false.
     */
    public boolean isSyncSales() {
        return syncSales;
    }

    /**
     * Defines if the carousel manager must be triggered.
     * @param syncSales true if sales has to be refresh, otherwise false.
     */
    public void setSyncSales(boolean syncSales) {
        // Has effect only when the settings list at least one carousel URL.
        this.syncSales = syncSales;
    }

    /**
     * Should the collections be refreshed?
     *
     * @return true if collections must be refreshed, otherwise false.
     */
    public boolean isSyncCollections() {
        return syncCollections;
    }

    /**
     * Defines if collections have to be refreshed.
     *
     * @param syncCollections true if collections must be refreshed, otherwise false.
     */
    public void setSyncCollections(boolean syncCollections) {
        // Has effect only when the settings hold at least one collection.
        this.syncCollections = syncCollections;
    }

    /**
     * Checks if the notifications have to be refresh.
     * @return true if notifications has to be refresh, otherwise false.
     */
    public boolean isSyncNotifications() {
        return syncNotifications;
    }

    /**
     * Defines if the notifications have to be refresh.
     * @param syncNotifications true if notifications has to be refresh, otherwise false.
     */
    public void setSyncNotifications(boolean syncNotifications) {
        this.syncNotifications = syncNotifications;
    }

    /**
     * Checks if the announcements have to be refresh.
     * @return true if announcements has to be refresh, otherwise false.
     */
    public boolean isSyncAnnouncements() {
        return syncAnnouncements;
    }

    /**
     * Defines if the announcements have to be refresh.
     * @param syncAnnouncements true if announcements has to be refresh, otherwise false.
     */
    public void setSyncAnnouncements(boolean syncAnnouncements) {
        this.syncAnnouncements = syncAnnouncements;
    }

    /**
     * Should the tickets be refreshed?
     * @return true if tickets can be refreshed, otherwise false.
     */
    public boolean isSyncTickets() {
        return syncTickets;
    }

    /**
     * Defines if the tickets have to be refreshed.
     * @param syncTickets true if tickets have to be refreshed, otherwise false.
     */
    public void setSyncTickets(boolean syncTickets) {
        this.syncTickets = syncTickets;
    }

    /**
     * Should the member sales be refresh?
     * @return true if sales have to be refresh, otherwise false.
     */
    public boolean isSyncMemberSales() {
        return syncMemberSales;
    }

    /**
     * Defines if the member sales have to be refresh.
     * @param syncMemberSales true if member sales must be refreshed, otherwise false.
     */
    public void setSyncMemberSales(boolean syncMemberSales) {
        // Has effect only when a main authenticated member exists. Without one, the member-sales
        // flag is cleared and no task is started.
        this.syncMemberSales = syncMemberSales;
    }

    /**
     * Should the tags be refreshed?
     * @return true if tags have to be refreshed, otherwise false.
     */
    public boolean isSyncTags() {
        return syncTags;
    }

    /**
     * Defines if the tags have to be refreshed
     * @param syncTags true if tags have to be refreshed, otherwise false.
     */
    public void setSyncTags(boolean syncTags) {
        // The tags outcome is never part of this operation's result; errors are only logged.
        this.syncTags = syncTags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinished() {
        // Exactly one of onRefreshFailed or onRefreshSucceeded is sent, chosen by whether an error
        // was recorded, and only to RefreshListener implementations.
        if (getError() != null) {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RefreshListener) {
                                ((RefreshListener)listener).onRefreshFailed(RefreshOperation.this);
                            }
                        }
                    }
                });
            }
        } else {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RefreshListener) {
                                ((RefreshListener)listener).onRefreshSucceeded(RefreshOperation.this);
                            }
                        }
                    }
                });
            }
        }

        // Starts back the queue if there is something to do
        app.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs for both outcomes, on the main handler. A chained parent is enqueued and
                // becomes the current sync; otherwise the current sync is cleared.
                if (getParent() != null) {
                    // Executes here the next operation on device
                    app.postToMain(getParent());
                    app.setCurrentSync(getParent());
                } else {
                    app.setCurrentSync(null);
                }
            }
        });
    }
}
