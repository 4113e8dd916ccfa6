/*
 * Central coordinator of the kiosk. It owns handlers for the main thread and two worker threads,
 * the listener list, the settings and the purchase manager, and it runs each Task by posting its
 * start call to the main thread. initialize opens the Realm database, resets purchase and download
 * states a previous run left in progress, and schedules the legacy migration. Boolean change flags
 * record what needs refreshing: mark methods raise them, scheduleSync turns them into a
 * RefreshOperation, and the public setters let other code clear them. Permission results, activity
 * results and the current activity are forwarded to the Google device-id operation or the billing
 * backend.
 */
package com.evdarix.lib.mlkc.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCSetting;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.operations.GoogleDeviceId;
import com.evdarix.lib.mlkc.operations.LegacyMigrationOperation;
import com.evdarix.lib.mlkc.operations.RefreshOperation;
import com.evdarix.lib.mlkc.operations.RightsSyncTask;
import com.evdarix.lib.mlkc.operations.SearchTask;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.purchase.PurchaseManager;
import com.evdarix.lib.mlkc.utilities.purchase.billing.BillingManager;
import com.evdarix.lib.mlkc.utilities.purchase.billing.google.GooglePlayBilling;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KioskCore {
    private static final String TAG = KioskCore.class.getSimpleName();

    /**
     * Bound to the main looper; postToMain uses it, so every Task passed there starts on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looper of the KCBackgroundThread started in the constructor; checkBackgroundThread compares
     * against it.
     */
    private final Handler backgroundHandler;
    private final Handler longTaskHandler;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while another thread iterates;
     * getListeners returns this live list, not a copy.
     */
    private final List<KioskListener> listeners = new CopyOnWriteArrayList<>();
    private final KioskSettings settings;
    private final Context context;

    /**
     * The refresh running now, or null. While it is set, scheduleSync queues later work on its
     * parent instead of starting a second operation.
     */
    private RefreshOperation currentSync;
    private Activity currentActivity;
    private ActivityProvider activityProvider;
    /**
     * Holds the PurchaseManager built by setBillingManager; null before that call and after
     * releaseActivity.
     */
    private PurchaseManager activityHelper;

    /**
     * Change flags read by hasPendingChanges and scheduleSync. Each starts false, the mark methods
     * set it true, and the matching setters are what reset it.
     */
    private boolean catalogChanged;
    private boolean productsChanged;
    private boolean issuesChanged;
    private boolean releasesChanged;
    private boolean categoriesChanged;
    private boolean downloadsChanged;
    private boolean bookmarksChanged;
    private boolean purchasesChanged;
    private boolean deviceChanged;
    private boolean settingsChanged;
    private boolean updatesChanged;

    public KioskCore(Context context, ActivityProvider activityProvider) {
        // Keeps the application context, so the core does not hold on to an Activity passed in as
        // the context.
        this.context = context.getApplicationContext();
        this.activityProvider = activityProvider;

        // Each worker thread gets its own HandlerThread, so long tasks do not delay work posted to
        // the background handler.
        HandlerThread handlerThread = new HandlerThread("KCBackgroundThread");
        handlerThread.start();
        this.backgroundHandler = new Handler(handlerThread.getLooper());

        // Realm.init has to run before initialize calls Realm.getInstance.
        Realm.init(this.context);

        HandlerThread longTaskThread = new HandlerThread("KCLongTaskThread");
        longTaskThread.start();
        this.longTaskHandler = new Handler(longTaskThread.getLooper());

        // Receives the caller's context as given, not the application context stored above.
        this.settings = new KioskSettings(context);
    }

    public void initialize(final Context context) {
        AppLog.debug(TAG, "Initialize MLKioskCore...");

        RealmConfiguration realmConfiguration = RealmManager.getRealmConfiguration();
        boolean realmMigrated;
        Realm tempRealm;

        // If Realm reports that a migration is needed, the file is deleted and recreated empty
        // rather than migrated, so all stored issues, releases and products are lost.
        try {
            tempRealm = Realm.getInstance(realmConfiguration);
            realmMigrated = false;
        } catch (RealmMigrationNeededException e) {
            AppLog.verbose(TAG, "Failed to migrate Realm db: " + e.getMessage());
            AppLog.verbose(TAG, "Delete db and create a new one.");

            Realm.deleteRealm(realmConfiguration);
            tempRealm = Realm.getInstance(realmConfiguration);
            realmMigrated = true;
        }

        CookieHandler.setDefault(new CookieManager());
        // The post runs after initialize returns, on the main thread, so both the flags and
        // scheduleSync run there.
        if (realmMigrated) {
            // The database was recreated, so everything has to be synced again.
            this.getMainHandler().post(new Runnable() {
                public void run() {
                    KioskCore.this.applyPendingChanges();
                    KioskCore.this.scheduleSync();
                }
            });
        }

        // Called for its side effect: it loads the stored device id, or creates and saves one,
        // before any task needs it.
        this.getSettings().getDeviceId(this);
        if (tempRealm != null) {
            // One transaction resets every in-progress state: issues in PURCHASING go back to
            // PURCHASABLE, and releases in DOWNLOADING, INSTALLING, QUEUED or DOWNLOADED all
            // become PAUSED.
            tempRealm.beginTransaction();
            // Matches on the stored rawStatus field, using each status's int form.
            for (KCIssue issue : tempRealm.where(KCIssue.class).equalTo("rawStatus", KCIssue.Status.PURCHASING.toInt()).findAll()) {
                KCIssue.setStatus(issue, KCIssue.Status.PURCHASABLE);
            }

            for (KCIssueRelease release : tempRealm.where(KCIssueRelease.class).equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt()).findAll()) {
                KCIssueRelease.setStatus(release, KCIssueRelease.Status.PAUSED);
            }

            for (KCIssueRelease release : tempRealm.where(KCIssueRelease.class).equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt()).findAll()) {
                KCIssueRelease.setStatus(release, KCIssueRelease.Status.PAUSED);
            }

            for (KCIssueRelease release : tempRealm.where(KCIssueRelease.class).equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt()).findAll()) {
                KCIssueRelease.setStatus(release, KCIssueRelease.Status.PAUSED);
            }

            for (KCIssueRelease release : tempRealm.where(KCIssueRelease.class).equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADED.toInt()).findAll()) {
                KCIssueRelease.setStatus(release, KCIssueRelease.Status.PAUSED);
            }

            // tempRealm is not closed, because Realm only notifies listeners registered on an open
            // instance.
            tempRealm.commitTransaction();
            // The RealmChangeListener callback given here runs the onMainRealmChange hooks for issues, releases and
            // products, and it keeps a reference to this core.
            tempRealm.addChangeListener(new RealmChangeListener<Realm>() {
                public void onChange(Realm realm) {
                    KCIssue.onMainRealmChange(KioskCore.this);
                    KCIssueRelease.onMainRealmChange(KioskCore.this);
                    KCProduct.onMainRealmChange(KioskCore.this);
                }
            });
        }

        // The operation gets the context passed to initialize in addition to the core.
        LegacyMigrationOperation migrationOperation = new LegacyMigrationOperation(this);
        migrationOperation.setContext(context);

        // Waits one second on the background handler, which then posts the operation to the main
        // thread to start.
        this.postToBackground(migrationOperation, 1000L);
    }

    /**
     * Starts a RightsSyncTask on the main thread without checking or clearing any change flag.
     */
    public void refreshCatalog() {
        RightsSyncTask operation = new RightsSyncTask(this);
        this.postToMain(operation);
    }

    public KioskSettings getSettings() {
        return this.settings;
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * Asks the provider, so the result can differ from the activity stored by setCurrentActivity.
     */
    public Activity getActivity() {
        return this.activityProvider.getActivity();
    }

    public Context getContext() {
        return this.context;
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    public Handler getBackgroundHandler() {
        return this.backgroundHandler;
    }

    public Handler getLongTaskHandler() {
        return this.longTaskHandler;
    }

    /**
     * Guard for code that must run on the background thread. Calling it from the main or long-task
     * thread throws IllegalStateException.
     */
    public void checkBackgroundThread() {
        if (this.backgroundHandler.getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Current worker is not allowed here. Expected background worker.");
        }
    }

    public List<KioskListener> getListeners() {
        return this.listeners;
    }

    public void addListener(KioskListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(KioskListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * The task starts on the main thread even when this is called from a worker thread.
     */
    public void postToMain(final Task task) {
        this.getMainHandler().post(new Runnable() {
            public void run() {
                task.start();
            }
        });
    }

    /**
     * The delay is clamped to at least 1 ms, e.g. 0 or -5 becomes 1. When it fires, the background
     * thread only re-posts the task, so the task itself starts on the main thread.
     */
    public void postToBackground(final Task operation, long delay) {
        this.getBackgroundHandler().postDelayed(new Runnable() {
            public void run() {
                KioskCore.this.postToMain(operation);
            }
        }, Math.max(1L, delay));
    }

    /**
     * Marks catalog, products, releases, issues (which also raises deviceChanged) and categories
     * every time. Settings, purchases, downloads and updates are marked only when disabled
     * features exist, offline mode is on, test mode is on, or a session token is set. It does not
     * start a sync; scheduleSync does that.
     */
    public void applyPendingChanges() {
        this.markCatalogChanged();
        this.markProductsChanged();
        this.markReleasesChanged();
        this.markIssuesChanged();
        this.markCategoriesChanged();
        if (!this.getSettings().getDisabledFeatures().isEmpty()) {
            this.markSettingsChanged();
        }

        if (this.getSettings().isOfflineMode()) {
            this.markPurchasesChanged();
        }

        if (this.getSettings().isTestMode()) {
            this.markDownloadsChanged();
        }

        // getSessionToken must be non-null here because isEmpty is called on it.
        if (!this.getSettings().getSessionToken().isEmpty()) {
            this.markUpdatesChanged();
        }

    }

    public void markCatalogChanged() {
        this.catalogChanged = true;
    }

    public void markProductsChanged() {
        this.productsChanged = true;
    }

    /**
     * Also raises deviceChanged, so the issue-related step fires in either rights mode:
     * hasPendingChanges reads issuesChanged in raw-rights mode and deviceChanged otherwise.
     */
    public void markIssuesChanged() {
        this.issuesChanged = true;
        this.deviceChanged = true;
    }

    public void markCategoriesChanged() {
        this.categoriesChanged = true;
    }

    public void markSettingsChanged() {
        this.settingsChanged = true;
    }

    public void markPurchasesChanged() {
        this.purchasesChanged = true;
    }

    public void markReleasesChanged() {
        this.releasesChanged = true;
    }

    public void markDownloadsChanged() {
        this.downloadsChanged = true;
    }

    /**
     * hasPendingChanges does not read this flag, so it only takes effect when another change leads
     * scheduleSync to build an operation.
     */
    public void markBookmarksChanged() {
        this.bookmarksChanged = true;
    }

    public void markUpdatesChanged() {
        this.updatesChanged = true;
    }

    /**
     * Starts a refresh operation for the pending changes, or merges them into the
     * operation queued after the running one.
     */
    public RefreshOperation scheduleSync() {
        RefreshOperation operation;
        // With nothing pending, it returns null and schedules nothing.
        if (this.hasPendingChanges()) {
            boolean isNew;
            // At most two operations exist: the running one in currentSync and one parent queued
            // after it. Only a new operation is posted here; a parent waits, and later calls fold
            // more flags into that same parent.
            if (this.currentSync == null) {
                operation = this.currentSync = new RefreshOperation(this);
                isNew = true;
            } else {
                operation = this.currentSync.getParent();
                if (operation == null) {
                    operation = new RefreshOperation(this);
                    this.currentSync.setParent(operation);
                }
                isNew = false;
            }

            // Flags are OR-ed in, so a reused parent never loses a step already set, and no change
            // flag is cleared here. Each change flag feeds the operation step on its own line, not
            // one of the same name; e.g. catalogChanged sets syncNotifications and productsChanged
            // sets syncIssues.
            operation.setSyncNotifications(operation.isSyncNotifications() || this.catalogChanged);
            operation.setSyncIssues(operation.isSyncIssues() || this.productsChanged);
            // This branch matches hasPendingChanges: raw-rights mode drives syncAccount from
            // issuesChanged, and otherwise syncTickets follows deviceChanged.
            if (this.getSettings().isRawRights()) {
                operation.setSyncAccount(operation.isSyncAccount() || this.issuesChanged);
            } else {
                operation.setSyncTickets(operation.isSyncTickets() || this.deviceChanged);
            }
            operation.setSyncCollections(operation.isSyncCollections() || this.categoriesChanged);
            operation.setSyncPurchases(operation.isSyncPurchases() || this.updatesChanged);
            operation.setSyncSales(operation.isSyncSales() || this.settingsChanged);
            operation.setSyncMemberSales(operation.isSyncMemberSales() || this.purchasesChanged);
            operation.setSyncAnnouncements(operation.isSyncAnnouncements() || this.releasesChanged);
            operation.setSyncDownloads(operation.isSyncDownloads() || this.downloadsChanged);
            operation.setSyncTags(operation.isSyncTags() || this.bookmarksChanged);
            if (isNew) {
                this.postToMain(operation);
            }
        } else {
            operation = null;
        }

        return operation;
    }

    public boolean hasPendingChanges() {
        // In raw-rights mode issuesChanged counts; otherwise deviceChanged counts.
        boolean issuesPending = this.settings.isRawRights() ? this.issuesChanged : this.deviceChanged;
        // && binds tighter than ||, so downloadsChanged counts only in test mode. settingsChanged,
        // updatesChanged and bookmarksChanged are not checked, so on their own they never start a
        // sync.
        return this.productsChanged || this.catalogChanged || this.purchasesChanged || issuesPending
                || this.categoriesChanged || this.releasesChanged || this.settings.isTestMode() && this.downloadsChanged;
    }

    /**
     * Until this is reset to null, scheduleSync keeps queuing behind the stored operation instead
     * of posting a new one.
     */
    public void setCurrentSync(RefreshOperation currentSync) {
        this.currentSync = currentSync;
    }

    public void setDeviceChanged(boolean deviceChanged) {
        this.deviceChanged = deviceChanged;
    }

    public void setReleasesChanged(boolean releasesChanged) {
        this.releasesChanged = releasesChanged;
    }

    public void setPurchasesChanged(boolean purchasesChanged) {
        this.purchasesChanged = purchasesChanged;
    }

    public void setCategoriesChanged(boolean categoriesChanged) {
        this.categoriesChanged = categoriesChanged;
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    public void setUpdatesChanged(boolean updatesChanged) {
        this.updatesChanged = updatesChanged;
    }

    public void setIssuesChanged(boolean issuesChanged) {
        this.issuesChanged = issuesChanged;
    }

    public void setProductsChanged(boolean productsChanged) {
        this.productsChanged = productsChanged;
    }

    public void setCatalogChanged(boolean catalogChanged) {
        this.catalogChanged = catalogChanged;
    }

    public void setDownloadsChanged(boolean downloadsChanged) {
        this.downloadsChanged = downloadsChanged;
    }

    public void updateDeviceIdFromGoogleAccount() {
        AppLog.error(TAG, "UPDATE DEVICE ID FROM GOOGLE ACCOUNT");
        // The GoogleDeviceId operation starts on the main thread.
        this.postToMain(new GoogleDeviceId(this));
    }

    public void requestGoogleAccountOnce() {
        // The flag is stored through KCSetting before the request starts, so later calls read
        // "true" and do nothing.
        if (!"true".equals(KCSetting.getSetting(this, "has_requested_google_account"))) {
            KCSetting.setSetting(this.context, "has_requested_google_account", "true");
            this.updateDeviceIdFromGoogleAccount();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 4012 is forwarded; any other code is ignored.
        switch (requestCode) {
            case 4012:
                GoogleDeviceId.onPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 goes to GoogleDeviceId. Any other code reaches the billing backend, and only
        // when a purchase manager exists and its backend is GooglePlayBilling.
        switch (requestCode) {
            case 101:
                GoogleDeviceId.onActivityResult(this, requestCode, resultCode, data);
                break;
            default:
                if (this.getPurchaseManager() != null) {
                    BillingManager billingManager = this.getPurchaseManager().getBackend();
                    if (billingManager instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) billingManager).handleActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        // The backend only receives the activity if a purchase manager already exists. Creating
        // one later through setBillingManager does not pass the activity along, so call this again
        // afterwards.
        if (this.getPurchaseManager() != null) {
            this.getPurchaseManager().getBackend().setActivity(this.currentActivity);
        }
    }

    public void releaseActivity() {
        this.currentActivity = null;
        // Disposes the billing backend and drops the manager. isPurchaseManagerReady then returns
        // false until setBillingManager is called again.
        if (this.activityHelper != null) {
            this.activityHelper.getBackend().dispose();
            this.activityHelper = null;
        }
    }

    public boolean isPurchaseManagerReady() {
        return this.activityHelper != null && this.activityHelper.isInitialized();
    }

    public void setBillingManager(BillingManager billingManager) {
        // Each call builds a new PurchaseManager around the given backend.
        this.activityHelper = new PurchaseManager(this, billingManager);
    }

    public PurchaseManager getPurchaseManager() {
        return this.activityHelper;
    }

    /**
     * Supplies the Activity returned by getActivity.
     */
    public interface ActivityProvider {
        Activity getActivity();
    }

    public Single<SearchResponse> search(final SearchParams params) {
        // Nothing runs until something subscribes. Each subscription builds a fresh SearchTask,
        // starts it on the main thread, and completes the Single from the task callback with the
        // response or an error.
        return Single.create(new SingleOnSubscribe<SearchResponse>() {
            @Override
            public void subscribe(final SingleEmitter<SearchResponse> emitter) throws Exception {
                SearchTask searchTask = new SearchTask(KioskCore.this);
                searchTask.setSearchParams(params);
                searchTask.setCallback(new Task.Callback() {
                    @Override
                    public void onFailure(Task task, Task.TaskError failure) {
                        handleFailure((SearchTask) task, failure);
                    }

                    @Override
                    public void onSuccess(Task task, Object result) {
                        handleSuccess((SearchTask) task, (SearchTask.SearchResultHolder) result);
                    }

                    public void handleSuccess(SearchTask task, SearchTask.SearchResultHolder result) {
                        emitter.onSuccess(result.getResponse());
                    }

                    public void handleFailure(SearchTask task, Task.TaskError failure) {
                        // Subscribers receive a plain Throwable; the TaskError stays inside this
                        // callback.
                        emitter.onError(new Throwable());
                    }
                });
                KioskCore.this.postToMain(searchTask);
            }
        });
    }
}
