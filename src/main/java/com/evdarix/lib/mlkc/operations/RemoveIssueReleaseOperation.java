package com.evdarix.lib.mlkc.operations;

import android.os.Looper;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;

import java.util.List;

/**
 * This operation is able to remove the local content of an issue release.
 */
public final class RemoveIssueReleaseOperation extends Task<RemoveIssueReleaseOperation, Object> {

    private static final String TAG = RemoveIssueReleaseOperation.class.getSimpleName();

    /**
     * The listener interface that is able to reply to the release content remove
     * operation.
     */
    public interface RemoveReleaseListener extends KioskListener {

        /**
         * Triggered when the remove operation starts.
         * @param operation the remove operation being executed
         * @param issue the issue affected, can be null
         * @param release the release affected, can be null
         */
        void onContentRemoved(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);

        /**
         * Triggered when the release asset content is removed unsuccessfully.
         * @param operation the remove operation that failed
         * @param issue the issue affected
         * @param release the release affected
         */
        void onRemoveFailed(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);

        /**
         * Triggered when the release asset content is removed successfully.
         * @param operation the remove operation that is successful
         * @param issue the issue affected
         * @param release the release affected
         */
        void onRemoveSucceeded(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release);

    }

    /**
     * The release Id.
     */
    private String releaseId;

    /**
     * Returns the release Id to update.
     * @return the release Id, null if nothing
     */
    public String getReleaseId() {
        return releaseId;
    }

    /**
     * Defines the release Id to update.
     * @param releaseId the release Id to update
     */
    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Creates an asynchronous task.
     *
     * @param app  the application instance used to mange multithreading
     */
    public RemoveIssueReleaseOperation(KioskCore app) {
        // Runs on the background execution thread.
        super(app, ExecutionThread.BACKGROUND);
    }

    /**
     * Asynchronously removes the content asset from the local filesystem
     * and updates items the model.
     */
    @Override
    protected void execute() {
        // Notifies the listeners
        final List<KioskListener> listeners = app.getListeners();
        // onContentRemoved is posted at the start, before any file is deleted. The issue and
        // release passed are null when releaseId is null or no release matches.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    KCIssueRelease release = null;
                    if (releaseId != null) {
                        release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseId);
                    }

                    // Now notify the listener for this value
                    for (KioskListener currentListener : listeners) {
                        if (currentListener instanceof RemoveReleaseListener) {
                            // Signals the content remove operation first
                            ((RemoveReleaseListener)currentListener).onContentRemoved(
                                    RemoveIssueReleaseOperation.this, (release == null ? null : release.getParentIssue()),
                                    release);
                        }
                    }
                }
            });
        }

        Realm realm = RealmManager.getRealm();

        // Tries to find a release by its ID in the model.
        KCIssueRelease release = realm
                .where(KCIssueRelease.class)
                .equalTo("objectId", releaseId)
                .findFirst();

        // Now checks the release is found
        if (release == null) {
            fail("Cannot remove issue release content because the release cannot be found.");

        } else {
            // Fetches the parent issue
            KCIssue issue = release.getParentIssue();
            // A release without a parent issue is refused, since the issue's in-library flag is
            // updated below.
            if (issue == null) {
                fail("Cannot remove issue release content because the parent issue cannot be found.");

            } else {
                RemoveIssueReleaseOperation otherOperation = KCIssueRelease.getCurrentRemoveOperation(release);
                // Refused when another remove operation is already tied to this release; finding
                // this same operation is allowed.
                if (otherOperation != null && otherOperation != this) {
                    fail("Cannot remove issue release content because an remove operation is already running for it.");
                } else {
                    // Deletes the download flag of a paused download.
                    if (release.getTemporaryDownloadPath() != null && KCIssueRelease.Status.fromInt(release.getRawStatus()) == KCIssueRelease.Status.PAUSED) {
                        // Only a paused download that has a temporary path gets its marker file
                        // removed, e.g. "<tmp>/download.complete.tmp".
                        FileUtils.deletePath(app, release.getTemporaryDownloadPath() + "/download.complete.tmp");
                    }

                    if (release.getContentPath() != null) {
                        // Deletes the folder holding the content by dropping "/content" from the
                        // path, e.g. "/files/r1/content" becomes "/files/r1". Every occurrence of
                        // "/content" is removed, not only the last segment.
                        FileUtils.deletePath(app, release.getContentPath().replace("/content", ""));
                    }

                    // Updates the KCIssue model to reflect changes.
                    realm.beginTransaction();
                    // The status is changed in place only when this thread is the background
                    // handler's looper. Otherwise the change is posted and happens after realm.commitTransaction()
                    // below.
                    updateReleaseStatus(release, KCIssueRelease.Status.NONE);
                    release.setContentPath(null);
                    issue.setInLibrary(false);

                    realm.commitTransaction();
                    deliverResult(null);
                }
            }
        }
    }

    /**
     * Updates the status of the release.
     *
     * @param release the release to update
     * @param status the status to set
     */
    private void updateReleaseStatus(final KCIssueRelease release, final KCIssueRelease.Status status) {
        // Status changes always run on the background handler's looper. From any other thread the
        // call is reposted there and returns before the status changes.
        if (app.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            app.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateReleaseStatus(release, status);
                }
            });
        } else {
            Realm realm = RealmManager.getRealm();

            KCIssueRelease.Status currentStatus = KCIssueRelease.getStatus(release);
            // A no-op when the release already has this status.
            if (currentStatus != status) {
                // realm.beginTransaction() and realm.commitTransaction() are skipped when realm.isInTransaction() returns true, so this method
                // can run inside the pair opened in execute.
                boolean fromListener = realm.isInTransaction();
                if (!fromListener) {
                    realm.beginTransaction();
                }

                KCIssueRelease.setStatus(release, status);

                if (!fromListener) {
                    realm.commitTransaction();
                }
            }
        }
    }

    /**
     * Called after the operation was completed.
     */
    @Override
    protected void onFinished() {
        // Fetches the release to get back all information
        Realm realm = RealmManager.getRealm();
        KCIssueRelease release = null;
        // With a null releaseId no release is found, and the status reset below is skipped.
        if (releaseId != null) {
            release = RealmHelper.findByObjectId(realm, KCIssueRelease.class, releaseId);
        }

        // Delivers the result to the subscribers
        if (getError() != null) {
            // Both outcomes leave the release in NONE, including after an early fail in execute.
            if (release != null) {
                updateReleaseStatus(release, KCIssueRelease.Status.NONE);
            }

            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                // The release is looked up again inside the runnable rather than reusing the one
                // above, so the lookup happens on the thread that runs the listeners.
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches data again
                        KCIssueRelease release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseId);

                        // Now notify the listener for this value
                        for (KioskListener currentListener : listeners) {
                            if (currentListener instanceof RemoveReleaseListener) {
                                ((RemoveReleaseListener)currentListener).onRemoveFailed(
                                        RemoveIssueReleaseOperation.this, (release != null ? release.getParentIssue() : null),
                                        release);
                            }
                        }
                    }
                });
            }
        } else {
            // Update the release status to NONE knowing that there is not any errors.
            if (release != null) {
                updateReleaseStatus(release, KCIssueRelease.Status.NONE);
            }

            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                // Same re-lookup as in the failure branch before onRemoveSucceeded is sent.
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches data again
                        KCIssueRelease release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseId);

                        // Now notify the listener for this value
                        for (KioskListener currentListener : listeners) {
                            if (currentListener instanceof RemoveReleaseListener) {
                                ((RemoveReleaseListener)currentListener).onRemoveSucceeded(
                                        RemoveIssueReleaseOperation.this, (release != null ? release.getParentIssue() : null),
                                        release);
                            }
                        }
                    }
                });
            }
        }
    }
}
