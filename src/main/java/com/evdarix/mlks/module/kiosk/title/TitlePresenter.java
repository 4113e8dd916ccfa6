/*
 * Drives a kiosk title screen: it resolves a title's current version, loads that version's first
 * issue, then the sibling issues and then the add-ins, and pushes each result to a weakly held
 * view. Data flows from loadTitle or selectVersion into showVersion, whose loader result calls
 * switchIssue and starts the selection loader, whose result in turn starts the add-in loader. The
 * current issue, its preview, the preview subscription and the pendingLoads counter are shared by
 * all these steps. Purchase and consume callbacks reopen the current issue when an operation
 * concerns it. release cancels work while the presenter stays usable, whereas detach also drops
 * the session and view.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.operations.ConsumeConsumable;
import com.evdarix.lib.mlkc.operations.FetchSummaryOperation;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.catalog.VersionUtils;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.issues.IssueRepository;
import com.evdarix.mlks.module.kiosk.issuedetail.IssueSummaryFragment;
import com.evdarix.mlks.module.kiosk.title.download.TitleDownloadListener;
import com.evdarix.mlks.module.kiosk.title.loader.ParentIssueLoader;
import com.evdarix.mlks.module.kiosk.title.loader.Loader;
import com.evdarix.mlks.module.kiosk.title.loader.IssuesLoader;
import com.evdarix.mlks.module.kiosk.title.loader.FirstIssueLoader;
import com.evdarix.mlks.module.kiosk.title.status.IssueStateObservable;

import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registered as a purchase listener in the constructor and unregistered in detach, so purchase and
 * consume callbacks arrive only between those two calls.
 */
public class TitlePresenter implements TitleContract.TitlePresenter, ConsumeConsumable.ConsumeConsumableListener, PurchaseOperation.PurchaseListener {
    private static final String TAG = TitlePresenter.class.getSimpleName();

    /**
     * Every callback re-reads this reference and skips view work when it is null, so a destroyed
     * view is never touched.
     */
    private final WeakReference<TitleContract.TitleView> viewRef;
    /**
     * Shares viewRef with the presenter and is attached to the dispatcher only for the current
     * preview issue, never for the main issue.
     */
    private final TitleDownloadListener issueObserver;

    private io.reactivex.subjects.PublishSubject<AnalyticsEvent> eventBus;
    private BaseKioskActivity session;
    private KioskConfig settings;

    /**
     * The three loaders form a chain: this one's result starts selectionPresenter, whose result
     * starts issuePresenter.
     */
    private final FirstIssueLoader versionPresenter;
    private final ParentIssueLoader issuePresenter;
    private final IssuesLoader selectionPresenter;

    private KCIssue issue;
    private KCIssue preview;
    /**
     * Number of loads believed in flight; the view shows its loading indicator whenever it is
     * non-zero.
     */
    private int pendingLoads = 0;
    /**
     * Disposed on each issue switch and on release so status updates for an old preview stop
     * reaching the view.
     */
    private io.reactivex.disposables.Disposable previewSubscription;

    /**
     * Live Realm query built when the presenter is created; an empty result means no authenticated
     * main member, which is passed to showConnection as true.
     */
    private final RealmResults<KCMember> mainMembers = RealmManager.getRealm()
            .where(KCMember.class)
            .equalTo("isMainMember", true)
            .equalTo("isAuthenticated", true)
            .findAll();

    public TitlePresenter(TitleContract.TitleView view, BaseKioskActivity session) {
        session.getPurchaseManager().addListener(this);

        viewRef = new WeakReference<>(view);

        // The listener gets the same weak reference, so it also stops updating once detach clears
        // it.
        issueObserver = new TitleDownloadListener(session, viewRef);

        this.session = session;

        eventBus = session.getEventBus();

        settings = session.getKioskConfig();

        // One repository instance backs all three loaders.
        IssueRepository repository = IssueRepository.getInstance(settings, session.getPurchaseManager());
        /*
         * VERSIONS presenter, hook it up to event to change current issue
         */
        versionPresenter = new FirstIssueLoader(repository);
        versionPresenter.setCallback(new Loader.Callback<FirstIssueLoader.Result>() {
            @Override
            public void onResult(FirstIssueLoader.Result result) {
                // The selection load is keyed by the loaded issue's parent version id and excludes
                // nothing but passes the issue id, so sibling issues are listed for the same
                // version.
                switchIssue(result.issue());
                selectionPresenter.load(new IssuesLoader.Params(result.issue().getParentVersion().getObjectId(), result.issue().getObjectId()));
            }

            @Override
            public void onComplete() {
                // Balances the increment made in showVersion when this loader was started.
                updateLoading(-1);
            }
        });

        /*
         * ISSUE presenter, hook it up to event to show add-ins
         */
        issuePresenter = new ParentIssueLoader(repository);
        issuePresenter.setCallback(new Loader.Callback<ParentIssueLoader.Result>() {
            @Override
            public void onResult(ParentIssueLoader.Result result) {
                // This loader decrements the counter both here and in onComplete.
                updateLoading(-1);
                TitleContract.TitleView view = viewRef.get();
                if (view != null) {
                    view.showAddins(result.issues());
                }
            }

            @Override
            public void onComplete() {
                updateLoading(-1);
            }
        });

        /*
         * SELECTION presenter
         */
        selectionPresenter = new IssuesLoader(repository);
        selectionPresenter.setCallback(new Loader.Callback<IssuesLoader.Result>() {
            @Override
            public void onResult(IssuesLoader.Result item) {
                TitleContract.TitleView view = viewRef.get();
                if (view != null) {
                    view.showOtherIssues(item.issues());
                }
                // Uses the selection result's key and the current issue; an empty string stands in
                // for the id when no issue is set yet.
                issuePresenter.load(new ParentIssueLoader.Params(item.key(), issue != null ? issue.getObjectId() : "", issue));
            }

            @Override
            public void onComplete() {
                updateLoading(-1);
            }
        });
    }

    @Override
    public void loadTitle(String objectId) {
        // Each change to the member query refreshes the connection prompt, for example after a
        // sign-in makes the query non-empty.
        mainMembers.addChangeListener(new RealmChangeListener<RealmResults<KCMember>>() {
            @Override
            public void onChange(RealmResults<KCMember> kcMembers) {
                TitleContract.TitleView view = viewRef.get();
                if (view != null) {
                    view.showConnection(mainMembers.isEmpty());
                }
            }
        });

        // A null or empty id leaves the screen empty apart from the connection listener.
        if (!TextUtils.isEmpty(objectId)) {
            KCTitle title = RealmManager.getRealm()
                    .where(KCTitle.class)
                    .equalTo("objectId", objectId)
                    .findFirst();
            if (title != null) {
                // If no current version can be found for the title, nothing is loaded.
                KCVersion version = VersionUtils.findCurrentVersion(session, title);
                if (version != null) {
                    showVersion(version);
                }
            }
        }
    }

    private void updateLoading(int delta) {
        // Example: two loads started give 2 and one completion leaves 1, so loading stays visible;
        // release passes the negated count to bring it back to 0.
        pendingLoads += delta;
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showLoading(pendingLoads != 0);
        }
    }

    private void showVersion(KCVersion version) {
        checkStorageWarning();

        // Counted before the version list is shown; the loader's onComplete takes it back off.
        versionPresenter.load(new FirstIssueLoader.Params(version.getObjectId()));
        updateLoading(1);

        KCTitle parentTitle = version.getParentTitle();

        if (parentTitle != null) {
            RealmResults<KCVersion> versions = RealmManager.getRealm()
                    .where(KCVersion.class)
                    .equalTo("parentTitle.objectId", parentTitle.getObjectId())
                    .findAll();

            // Finds the selected version's position; for versions [A, B, C] with B selected the
            // loop breaks with i = 1, and when no id matches, i ends equal to the list size.
            int i = 0;
            for (Iterator iterator = versions.iterator(); iterator.hasNext(); i++) {
                if (((KCVersion) iterator.next()).getObjectId().equals(version.getObjectId())) {
                    break;
                }
            }

            TitleContract.TitleView view = viewRef.get();
            if (view != null) {
                view.showVersions(versions, i);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(session);
            // Remembers the chosen version per title under a key built from the title mid; apply
            // writes asynchronously.
            preferences.edit().putString("version_" + parentTitle.getMid(), version.getMid()).apply();
        } else {
            AppLog.error(TAG, "Unable to store currentVersion in sharedPreferences " +
                    "because parentTitle is null.");
        }
    }

    /**
     * Switch to the specified issue and refresh the view for it
     *
     * @param newIssue the newly selected issue
     */
    private void switchIssue(KCIssue newIssue) {
        // Listeners and subscriptions of the previous issue and preview are torn down before the
        // fields are reassigned, so old objects stop driving the view.
        if (issue != null) {
            issue.removeAllChangeListeners();
        }
        if (previewSubscription != null) {
            previewSubscription.dispose();
        }
        IssueEventDispatcher.getInstance(session.getPurchaseManager())
                .removeIssueListener(preview, issueObserver);

        issue = newIssue;

        if (issue != null) {
            // The preview is derived from the new issue and may be null, which skips the whole
            // preview block below.
            this.preview = KCIssue.getPreview(newIssue);

            KCVersion parentVersion = issue.getParentVersion();

            // Fires when the Realm object changes, for example once a summary fetch fills in
            // article data, and then switches the view to article mode.
            issue.addChangeListener(new RealmChangeListener<KCIssue>() {
                @Override
                public void onChange(KCIssue kcIssue) {
                    if (kcIssue.getNumberOfArticles() > 0) {
                        TitleContract.TitleView view = viewRef.get();
                        if (view != null) {
                            if (settings.isPreviewAllowed()) {
                                view.showSummaryButton();
                            }

                            view.showArticleMode();
                        }
                    }
                }
            });
            // Either shows article mode now or starts a fetch whose result reaches the view
            // through the change listener above.
            ensureIssueDownloaded();

            /*
             * PREVIEW
             */
            if (preview != null && settings.canDownloadIssue(issue)) {
                // Registered only when a preview exists and the settings allow downloading this
                // issue; switchIssue and release remove it again.
                IssueEventDispatcher.getInstance(session.getPurchaseManager())
                        .addIssueListener(preview, issueObserver);

                previewSubscription = observeIssueStatus(preview.getObjectId())
                        .subscribe(new io.reactivex.functions.Consumer<TitleContract.IssueStatus>() {
                            @Override
                            public void accept(TitleContract.IssueStatus issueStatus) throws Exception {
                                TitleContract.TitleView view = viewRef.get();
                                if (view != null) {
                                    // Status code 2 sets the second flag of showPreview to true;
                                    // every other code sets it to false, while the preview stays
                                    // shown either way.
                                    switch (issueStatus.getStatus()) {
                                        case 2:
                                            view.showPreview(true, true);
                                            break;
                                        default:
                                            view.showPreview(true, false);
                                            break;
                                    }
                                }
                            }
                        });
            }

            boolean favorite = false;

            TitleContract.TitleView view = viewRef.get();
            // Only issues that are not add-ins get the favourite button; for add-ins favourite
            // stays false.
            if (issue.getAddInParentIssue() == null) {
                if (view != null) {
                    view.showFavoriteButton();
                }

                if (parentVersion != null) {
                    KCTitle parentTitle = parentVersion.getParentTitle();
                    if (parentTitle != null) {
                        favorite = parentTitle.isFavorite();
                    }
                }
            }

            if (view != null) {
                view.showIssue(issue, favorite);
                // Refreshes the connection prompt with each issue switch as well as on member
                // changes.
                view.showConnection(mainMembers.isEmpty());
            }
        }
    }

    /**
     * Ensure that current issue has some article information, download it is it is not available
     */
    private void ensureIssueDownloaded() {
        if (issue != null) {
            // Summary and article mode appear only once the issue has at least one article.
            if (issue.getNumberOfArticles() > 0) {
                TitleContract.TitleView view = viewRef.get();
                if (view != null) {
                    if (settings.isPreviewAllowed()) {
                        view.showSummaryButton();
                    }

                    view.showArticleMode();
                }
            } else {
                // The fetch is posted through the purchase manager; no result is read here, the
                // issue change listener handles it.
                FetchSummaryOperation operation = new FetchSummaryOperation(session.getPurchaseManager());

                operation.setIssueObjectId(issue.getObjectId());

                session.getPurchaseManager().postToMain(operation);
            }
        }
    }

    @Override
    public void toggleFavorite() {
        if (issue != null) {
            KCVersion version = null;

            // An add-in's favourite state belongs to the title of its parent issue's version, not
            // to the add-in's own version.
            if (issue.getIsAddIn()) {
                if (issue.getAddInParentIssue() != null) {
                    version = issue.getAddInParentIssue().getParentVersion();
                }
            } else {
                version = issue.getParentVersion();
            }

            if (version != null) {
                KCTitle parentTitle = version.getParentTitle();

                if (parentTitle != null) {
                    Realm realm = RealmManager.getRealm();

                    // Realm writes must run inside a transaction; the flag is flipped between
                    // begin and commit.
                    realm.beginTransaction();
                    parentTitle.setIsFavorite(!parentTitle.isFavorite());
                    realm.commitTransaction();

                    TitleContract.TitleView view = viewRef.get();
                    if (view != null) {
                        // The analytics event and view update are sent only while a view is
                        // attached, although the favourite flag has already been saved.
                        Map<String, Object> info = new HashMap<>(1);
                        info.put("isAdded", parentTitle.isFavorite());
                        info.put("titleMid", parentTitle.getMid());
                        info.put("titleName", TextUtils.isEmpty(parentTitle.getName()) ? "" : parentTitle.getName());
                        eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_V2_ON_CLICK_FAVORITE, info));

                        view.onFavoriteChanged(parentTitle.isFavorite());
                    }
                }
            }
        }
    }

    private void checkStorageWarning() {
        // Shows the offline notice only when debug mode and offline mode are both on.
        if (settings.isDebugMode() && IssueUiUtils.isOfflineModeEnabled(session.getApplicationContext())) {
            TitleContract.TitleView view = viewRef.get();
            if (view != null) {
                view.showOfflineMessage();
            }
        }
    }

    @Override
    public void onMainAction() {
        checkStorageWarning();

        if (issue != null) {
            // When a consumable can be used, the first unexpired unused consumable is offered
            // instead of opening the issue directly.
            if (IssueUiUtils.isConsumableUsable(settings, issue)) {
                IssueUiUtils.showConsumableUsePopup(session, issue, Consumables.getUnexpiredUnusedConsumables().get(0));
            } else {
                LibraryActions.openIssue(session, issue, new Status(2));
            }
        }
    }

    @Override
    public void selectVersion(KCVersion version) {
        showVersion(version);
    }

    @Override
    public void openSummary() {
        checkStorageWarning();

        if (issue != null) {
            session.addFragment(IssueSummaryFragment.newInstance(issue.getMid(), issue.getObjectId()));

            Map<String, Object> info = new HashMap<>(1);
            info.put("issueMid", issue.getMid());
            info.put("issueName", issue.getName());
            eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_SUMMARY, info));
        }
    }

    @Override
    public void openPreview() {
        checkStorageWarning();

        if (preview != null) {
            // The preview opens only if it has a default release that is not currently
            // downloading, yet the analytics event is sent in every case.
            KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(session.getPurchaseManager(), preview);
            if (defaultRelease != null && KCIssueRelease.getStatus(defaultRelease) != KCIssueRelease.Status.DOWNLOADING) {
                LibraryActions.openIssue(session, preview, Status.getEmpty());
            }

            Map<String, Object> info = new HashMap<>();
            info.put("issueMid", preview.getMid());
            info.put("issueName", preview.getName());
            eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_PREVIEW, info));
        }
    }

    @Override
    public void openIssue(KCIssue issue) {
        checkStorageWarning();

        // Sibling issues are reloaded only for add-ins, using the parent issue's version; a plain
        // issue just becomes current.
        switchIssue(issue);

        KCIssue addInParentIssue = issue.getAddInParentIssue();
        if (addInParentIssue != null) {
            KCVersion parentVersion = addInParentIssue.getParentVersion();
            if (parentVersion != null) {
                selectionPresenter.load(new IssuesLoader.Params(parentVersion.getObjectId(), issue.getObjectId()));
                updateLoading(1);
            }
        }
    }

    @Override
    public void openOtherIssue(KCIssue issue) {
        checkStorageWarning();

        switchIssue(issue);

        KCVersion parentVersion = issue.getParentVersion();
        if (parentVersion != null) {
            // Unlike openIssue, the issue's own parent version keys the reload.
            selectionPresenter.load(new IssuesLoader.Params(parentVersion.getObjectId(), issue.getObjectId()));
            updateLoading(1);
        }

        Map<String, Object> info = new HashMap<>(1);
        info.put("issueMid", issue.getMid());
        info.put("issueName", issue.getName());
        eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_V2_OTHER_ISSUE, info));
    }

    @Override
    public void detach() {
        // release must run before session is cleared because it reads the purchase manager from
        // session.
        session.getPurchaseManager().removeListener(this);

        release();

        session = null;
        viewRef.clear();

        /*
         * Release listeners from other presenters
         */
        versionPresenter.setCallback(null);
        issuePresenter.setCallback(null);
        selectionPresenter.setCallback(null);

       mainMembers.removeAllChangeListeners();

       if (issue != null) {
           issue.removeAllChangeListeners();
       }
    }

    @Override
    public void release() {
        // Loaders are cancelled before the counter is zeroed, so the view ends up showing no
        // loading state.
        versionPresenter.cancel();
        issuePresenter.cancel();
        selectionPresenter.cancel();

        updateLoading(-pendingLoads);

        mainMembers.removeAllChangeListeners();

        if (previewSubscription != null) {
            previewSubscription.dispose();
        }
        // Uses the stored preview, so the listener added in switchIssue is the one removed.
        IssueEventDispatcher.getInstance(session.getPurchaseManager()).removeIssueListener(preview, issueObserver);
    }

    @Override
    public void signIn() {
        IssueUiUtils.showAccountPage(session, false);
    }

    @Override
    public Observable<TitleContract.IssueStatus> observeIssueStatus(String issueObjectId) {
        // Status stream for any issue id; switchIssue subscribes to it for the preview.
        return IssueStateObservable.observeState(session, settings, issueObjectId);
    }

    @Override
    public void onConsumeStart(ConsumeConsumable operation, KCConsumable consumable, KCIssue issueToOpen) {}

    @Override
    public void onConsumeSuccess(ConsumeConsumable operation, KCConsumable consumable, KCIssue issueToOpen) {}

    @Override
    public void onConsumeFailure(ConsumeConsumable operation, KCConsumable consumable, KCIssue issueToOpen) {
        // A failed consumption still opens the issue, with an empty status, but only when it is
        // the issue currently shown.
        if (issueToOpen != null && issue != null && issue.getObjectId().equals(issueToOpen.getObjectId())) {
            LibraryActions.openIssue(session, issueToOpen, Status.getEmpty());
        }
    }

    @Override
    public void onPurchaseStarted(PurchaseOperation operation, Status status) {}

    @Override
    public void onPurchaseResult(PurchaseOperation operation, int result, Status status) {}

    @Override
    public void onPurchaseStateChanged(PurchaseOperation operation, int purchaseState, Status status) {
        // Resolves the operation's issue id to a stored issue; any state change for the current
        // issue reopens it with an empty status.
        KCIssue issueToOpen = RealmManager.getRealm()
                .where(KCIssue.class)
                .equalTo("objectId", operation.getIssueObjectId())
                .findFirst();

        if (issueToOpen != null && issue != null && issue.getObjectId().equals(issueToOpen.getObjectId())) {
            LibraryActions.openIssue(session, issueToOpen, Status.getEmpty());
        }
    }
}
