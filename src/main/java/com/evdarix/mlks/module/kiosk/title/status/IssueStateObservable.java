/*
 * Turns one stored issue into a stream of TitleContract.IssueStatus values for the title screen.
 * The issue is looked up once by object id when observeState is called. Each subscriber then
 * registers three listeners with the IssueEventDispatcher and gets an IssueStateSubscription that
 * removes them on dispose, then receives an initial status. Issue and release status changes
 * re-derive the status from the issue, its default release and its product price. Download events
 * emit codes directly, with a percentage during progress.
 */
package com.evdarix.mlks.module.kiosk.title.status;

import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.title.TitleContract;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class IssueStateObservable {

    public static Observable<TitleContract.IssueStatus> observeState(BaseKioskActivity activity,
                                                              KioskConfig kioskConfig,
                                                              String issueObjectId) {

        // The Realm query runs eagerly, at observeState time rather than per subscription, so
        // every subscriber shares this one issue object; findFirst returns null when no row has
        // the given objectId.
        KCIssue issue = (KCIssue) RealmManager.getRealm()
                .where(KCIssue.class)
                .equalTo("objectId", issueObjectId)
                .findFirst();

        if (issue == null) {

            // No stored issue: nothing is emitted

            return Observable.empty();

        }

        // Observable.create runs subscribe once per subscriber, so two subscribers register two
        // separate sets of listeners, each removed by its own disposable.
        return Observable.create(new ObservableOnSubscribe<TitleContract.IssueStatus>() {

            @Override
            public void subscribe(ObservableEmitter<TitleContract.IssueStatus> emitter) throws Exception {

                // The dispatcher is obtained through the activity's purchase manager, and all
                // three listeners below are registered in it against the same issue.
                IssueEventDispatcher dispatcher = IssueEventDispatcher.getInstance(activity.getPurchaseManager());
                KCIssue.ContextListener issueListener;
                IssueReleaseDownloadOperation.IssueReleaseDownloadListener downloadListener;
                KCIssueRelease.ContextListener releaseListener;

                // Issue and release status changes carry no code of their own: both listeners just
                // re-run updateStatus, which reads the current state again.
                issueListener = new KCIssue.ContextListener() {

                    @Override
                    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
                        updateStatus(emitter);
                    }
                };

                downloadListener = new IssueReleaseDownloadOperation.IssueReleaseDownloadListener() {

                    @Override
                    public void onStarted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                        // Download start emits code 2 with no progress, the same code updateStatus
                        // gives a QUEUED or DOWNLOADING release.
                        emitter.onNext(new TitleContract.IssueStatus(2, null, 0));
                    }

                    @Override
                    public void onProgress(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, long bytesDownloaded, long totalBytes, Status status) {
                        // Progress is a whole percentage truncated by the int cast: 512 of 2048
                        // bytes gives 0.25 * 100 = 25, and 2047 of 2048 gives 99, so 100 comes
                        // only when both counts match.
                        emitter.onNext(new TitleContract.IssueStatus(
                                2,
                                null,
                                (int) (((double) bytesDownloaded / (double) totalBytes) * 100d)
                        ));
                    }

                    @Override
                    public void onError(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                        // A failed download emits code 1, the code updateStatus uses for a
                        // DOWNLOADABLE release.
                        emitter.onNext(new TitleContract.IssueStatus(
                                1,
                                null,
                                0
                        ));
                    }

                    @Override
                    public void onCancelled(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                        // Cancelling emits code 3, matching a PAUSED release in updateStatus.
                        emitter.onNext(new TitleContract.IssueStatus(
                                3,
                                null,
                                0
                        ));
                    }

                    @Override
                    public void onCompleted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                        // Completion emits code 4, which updateStatus never produces; a later
                        // status change re-derives the value, for example 5 for an AVAILABLE
                        // release.
                        emitter.onNext(new TitleContract.IssueStatus(
                                4,
                                null,
                                0
                        ));
                    }
                };

                releaseListener = new KCIssueRelease.ContextListener() {
                    @Override
                    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease release, KCIssueRelease.Status status) {
                        updateStatus(emitter);
                    }
                };

                // Listeners are added before the first updateStatus, so a change that lands after
                // that initial read still reaches the emitter.
                dispatcher.addIssueListener(issue, issueListener);
                dispatcher.addIssueListener(issue, downloadListener);
                dispatcher.addIssueListener(issue, releaseListener);

                // The disposable is set before the first emission, so if the subscriber disposes
                // while handling that value, all three listeners are still removed. The last
                // argument starts the subscription as not disposed.
                emitter.setDisposable(new IssueStateSubscription(
                        issue,
                        dispatcher,
                        issueListener,
                        downloadListener,
                        releaseListener,
                        false
                ));

                updateStatus(emitter);
            }

            // Derives one status, checking the issue status first and the default release status
            // second; several paths emit nothing, so a subscriber may get no value until an event
            // arrives.
            private void updateStatus(ObservableEmitter<TitleContract.IssueStatus> emitter) {

                KCIssue.Status issueStatus = KCIssue.getStatus(issue);
                KCIssueRelease release = KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue);
                // With no default release, releaseStatus stays null, which skips the release
                // mapping below.
                KCIssueRelease.Status releaseStatus = (release != null ? KCIssueRelease.getStatus(release) : null);

                switch (issueStatus) {

                    case NONE:
                    case OWNED:

                        // A usable consumable wins over any release state and emits code 0 with
                        // the use label instead of a price.
                        if (IssueUiUtils.isConsumableUsable(activity.getKioskConfig(), issue)) {
                            emitter.onNext(new TitleContract.IssueStatus(
                                    0,
                                    activity.getString(R.string.ks_core_consumable_use),
                                    0
                            ));
                        } else if (releaseStatus != null) {

                            // Release statuses map to codes: QUEUED and DOWNLOADING give 2,
                            // DOWNLOADABLE 1, PAUSED 3 and AVAILABLE 5; any other release status
                            // emits nothing.
                            switch (releaseStatus) {

                                case QUEUED:
                                case DOWNLOADING:

                                    emitter.onNext(new TitleContract.IssueStatus(
                                            2,
                                            null,
                                            0
                                    ));

                                    break;

                                case DOWNLOADABLE:

                                    emitter.onNext(new TitleContract.IssueStatus(
                                            1,
                                            null,
                                            0
                                    ));

                                    break;

                                case PAUSED:

                                    emitter.onNext(new TitleContract.IssueStatus(
                                            3,
                                            null,
                                            0
                                    ));

                                    break;

                                case AVAILABLE:

                                    emitter.onNext(new TitleContract.IssueStatus(
                                            5,
                                            null,
                                            0
                                    ));

                                    break;

                                default:
                            }
                        }

                        break;

                    case PURCHASING:
                    case PURCHASABLE:
                        String priceText;

                        // For an issue being bought or still purchasable, the label is the
                        // consumable use text when the consumable is usable, otherwise the
                        // product's localized price.
                        if (IssueUiUtils.isConsumableUsable(kioskConfig, issue)) {
                            priceText = activity.getString(R.string.ks_core_consumable_use);
                        } else {
                            priceText = IssueStateObservable.getPriceText(issue);
                        }

                        // An empty label, from a missing product or unknown price, means this
                        // update emits nothing.
                        if (!priceText.isEmpty()) {
                            emitter.onNext(new TitleContract.IssueStatus(
                                    0,
                                    priceText,
                                    0
                            ));
                        }

                        break;

                    // Other issue statuses emit nothing.
                    default:
                }
            }

        });
    }

    /**
     * Returns the product's localized price, or an empty string when the issue has no product or
     * the price is null or exactly "?"; updateStatus treats empty as nothing to emit.
     */
    private static String getPriceText(KCIssue issue) {

        KCProduct product = KCIssue.getProduct(issue);

        if (product != null) {

            String localizedPrice = product.getLocalizedPrice();

            if (localizedPrice == null || localizedPrice.equals("?")) {
                return "";
            }

            return localizedPrice;
        }

        return "";
    }

}
