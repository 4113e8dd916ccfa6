/*
 * Installs a downloaded issue release by unpacking its completed archive into a content folder and
 * recording that folder and an AVAILABLE status on the release in Realm. execute runs on the
 * background thread. It first queues an onInstallStarted notice for the main thread, then checks
 * the release id, the stored release, its temporary download path, its parent issue, whether
 * another install owns it, and its format, and fails at the first check that does not pass.
 * unpackRelease extracts the archive on the long-task handler, then hops back to the background
 * handler to write the results and deliver an InstallResult. onFinished uses getError() to choose
 * between a failure path (pause the release and remove its content) and a success path (mark it
 * available and delete the archive), and tells every InstallListener on the main thread.
 */
package com.evdarix.lib.mlkc.operations;

import android.os.Looper;

import com.evdarix.foundation.ArchiveExtractor;
import com.evdarix.foundation.ContentKeyFactory;
import com.evdarix.foundation.ContentKeys;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.reactivex.functions.BiConsumer;
import io.reactivex.Single;
import io.realm.Realm;

import java.io.File;

public final class InstallIssueReleaseOperation
        extends Task<InstallIssueReleaseOperation, InstallIssueReleaseOperation.InstallResult> {

    private static final String TAG = InstallIssueReleaseOperation.class.getSimpleName();

    /**
     * Passed unchanged as the last argument of every InstallListener callback this operation
     * makes.
     */
    private final Status                 callbackContext;
    /**
     * Must be set before execute runs; a null id makes the operation fail and gives listeners null
     * issue and release.
     */
    private       String                 releaseObjectId;

    public InstallIssueReleaseOperation(KioskCore app, Status callbackContext) {
        // Declares the background execution thread, which is the thread whose Realm
        // setReleaseStatus and the write step in unpackRelease expect.
        super(app, ExecutionThread.BACKGROUND);
        this.callbackContext = callbackContext;
    }

    public String getReleaseObjectId() {
        return this.releaseObjectId;
    }

    public void setReleaseObjectId(String id) {
        this.releaseObjectId = id;
    }

    @Override
    protected void execute() {

        // Moves the start notice to the main thread and looks the release up again through that
        // thread's Realm, because Realm objects cannot be shared across threads.
        Single
                .just(new Object())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object type, Throwable throwable) {
                        if (throwable == null) {
                            KCIssueRelease release = releaseObjectId != null
                                    ? RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseObjectId)
                                    : null;
                            for (KioskListener listener : app.getListeners()) {
                                if (listener instanceof InstallListener) {
                                    ((InstallListener) listener).onInstallStarted(InstallIssueReleaseOperation.this, release == null ? null : release.getParentIssue(), release, callbackContext);
                                }
                            }
                        }
                    }
                });

        // The start notice above is queued before this check, so listeners are told the install
        // started even when it aborts here.
        if (this.releaseObjectId == null) {
            // Nothing to do, this operation is aborted.
            this.fail("KCInstallIssueReleaseOperation: mReleaseObjectId null. Unable to execute operation.");
            return;
        }
        // Find release at its current status.
        KCIssueRelease release = RealmManager.getRealm()
                .where(KCIssueRelease.class)
                .equalTo("objectId", releaseObjectId)
                .findFirst();
        if (release == null) {
            this.fail("Cannot install issue release because the release could not be found.");
            return;
        }

        if (release.getTemporaryDownloadPath() == null) {
            this.fail(TAG, "Unable to install release because tempory download path is null.");
            return; // Abort.
        }

        // Find the parent issue.
        KCIssue issue = release.getParentIssue();
        if (issue == null) {
            this.fail("Cannot install issue release because the parent issue could not be found.");
            return;
        }

        // Verify if it already is being installed.
        InstallIssueReleaseOperation pendingTask = KCIssueRelease.getCurrentInstallOperation(release);
        // Only a different registered operation blocks the install; finding this same operation is
        // allowed, so re-running it does not fail itself.
        if (pendingTask != null && pendingTask != this) {
            this.fail("Cannot install issue release because an install operation is already running for it.");
            return;
        }
        // Only the "iosv3" and "x-ml-pdf" formats are unpacked; any other format leaves the
        // release PAUSED and then fails.
        if (!(release.getFormat().equals("iosv3") || release.getFormat().equals("x-ml-pdf"))) {
            // We don't know how to unpack this.
            this.setReleaseStatus(release, KCIssueRelease.Status.PAUSED);
            this.fail("Unhandled release format: " + release.getFormat());
            return;
        }
        this.unpackRelease(issue, release);
    }

    private void setReleaseStatus(final KCIssueRelease release, final KCIssueRelease.Status status) {

        // Off the background handler's thread, the method reposts itself and returns at once, so
        // the status change happens later and the caller cannot rely on it having been applied.
        if (app.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            app.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    setReleaseStatus(release, status);
                }
            });
            return; // ABORT
        }
        Realm realm = RealmManager.getRealm();
        // Writes only when the status actually changes, so a repeated call with the same status
        // opens no transaction.
        if (KCIssueRelease.getStatus(release) != status) {
            // Begin and commit run only when this flag is false. That lets the method be called
            // inside a caller's own beginTransaction()/commitTransaction() block, as unpackRelease does.
            boolean inTransaction = realm.isInTransaction();
            if (!inTransaction)
                realm.beginTransaction();

            KCIssueRelease.setStatus(release, status);

            if (!inTransaction)
                realm.commitTransaction();
        }

    }

    private void unpackRelease(final KCIssue issue, final KCIssueRelease release) {
        // Example: format "iosv3", an add-in issue whose add-in parent has mid "A1", own mid "B2",
        // not a preview, gives "iosv3/A1-addins/B2"; if both add-in and preview segments apply,
        // the add-in segment comes first.
        final String fileOutputPath = new StringBuilder()
                .append(release.getFormat())
                .append("/")
                .append(issue.getIsAddIn() && issue.getAddInParentIssue() != null ? issue.getAddInParentIssue().getMid() + "-addins/" : "")
                .append(issue.getIsPreview() && issue.getPreviewParentIssue() != null ? issue.getPreviewParentIssue().getMid() + "-previews/" : "")
                .append(issue.getMid())
                .toString();
        final String pathToUnpack = release.getTemporaryDownloadPath();
        // The downloader is expected to leave the finished archive under this name inside the
        // temporary download folder; onFinished deletes the same path on success.
        final String archivePath = pathToUnpack + "/download.complete";
        // Extraction runs on the long-task handler so the background thread stays free during the
        // unpack.
        app.getLongTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: pathToUnpack "/tmp/r1" and fileOutputPath "iosv3/B2" give
                // "/tmp/r1/iosv3/B2/content".
                final String contentPath = (new File(pathToUnpack, fileOutputPath)).getAbsolutePath() + "/content";
                ContentKeys contentKeys = ContentKeyFactory.create(app.getContext());
                // Any Throwable from key creation being used or extraction fails the operation and
                // returns before any Realm write, so the release keeps its previous content path.
                try {
                    new ArchiveExtractor(contentKeys, new File(archivePath))
                            .openFile(new File(contentPath));
                } catch (Throwable t) {
                    t.printStackTrace();
                    fail("Error when unpacking complete archive: " + t.getMessage());
                    return;
                }
                // Realm writes go back to the background handler because the release object
                // belongs to that thread's Realm.
                app.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = RealmManager.getRealm();
                        realm.beginTransaction();
                        // The content path and the AVAILABLE status are written in one beginTransaction()/commitTransaction()
                        // block before the result is delivered.
                        release.setContentPath(contentPath); // associate the unpacked content.
                        // This runs on the background thread inside an open transaction, so
                        // setReleaseStatus writes inline and skips its own begin and commit.
                        setReleaseStatus(release, KCIssueRelease.Status.AVAILABLE);
                        realm.commitTransaction();
                        // The result is delivered only after the commit, so the stored content
                        // path and status are in place before anyone reacts to it.
                        deliverResult(new InstallResult(contentPath));
                    }
                });
            }
        });
    }

    @Override
    protected void onFinished() {
        Realm realm = RealmManager.getRealm();
        KCIssueRelease release = this.releaseObjectId != null ? RealmHelper.findByObjectId(realm, KCIssueRelease.class, this.releaseObjectId) : null;
        if (this.getError() != null) {
            InstallIssueReleaseOperation currentInstall = release != null ? KCIssueRelease.getCurrentInstallOperation(release) : null;
            // The failure cleanup applies only when no other operation owns the release, or this
            // one does, so a concurrent install's status and content are left alone.
            if (release != null && (currentInstall == null || currentInstall == this)) {

                this.setReleaseStatus(release, KCIssueRelease.Status.PAUSED);

                // Also remove content.
                KCIssueRelease.removeContent(this.app, release);
            }
            Single
                    .just(new Object())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new BiConsumer<Object, Throwable>() {
                        @Override
                        public void accept(Object type, Throwable throwable) {
                            if (throwable == null) {
                                KCIssueRelease release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseObjectId);

                                for (KioskListener listener : app.getListeners()) {
                                    if (listener instanceof InstallListener) {
                                        ((InstallListener) listener).onInstallFailed(InstallIssueReleaseOperation.this, release != null ? release.getParentIssue() : null, release, callbackContext);
                                    }
                                }
                            }
                        }
                    });
        } else {
            if (release != null) {
                // On success the status is usually already AVAILABLE from unpackRelease, in which
                // case setReleaseStatus writes nothing.
                setReleaseStatus(release, KCIssueRelease.Status.AVAILABLE);
                // Also remove complete archive (/download.complete)
                FileUtils.deletePath(this.app, release.getTemporaryDownloadPath() + "/download.complete");
            }
            Single
                    .just(new Object())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new BiConsumer<Object, Throwable>() {
                        @Override
                        public void accept(Object type, Throwable throwable) {
                            if (throwable == null) {
                                KCIssueRelease release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseObjectId);
                                for (KioskListener listener : app.getListeners()) {
                                    if (listener instanceof InstallListener) {
                                        ((InstallListener) listener).onInstallCompleted(InstallIssueReleaseOperation.this, release != null ? release.getParentIssue() : null, release, callbackContext);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Listeners registered with the app that implement this interface receive each call on the
     * main thread, with the issue and release looked up again there.
     */
    public interface InstallListener extends KioskListener {
        void onInstallStarted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status callbackContext);

        /**
         * Called when the install operation has failed.
         */
        void onInstallFailed(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status callbackContext);

        void onInstallCompleted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status callbackContext);
    }

    /**
     * Carries the absolute path of the unpacked content folder, the same value stored on the
     * release.
     */
    public static class InstallResult {
        public final String contentPath;

        public InstallResult(String path) {
            contentPath = path;
        }
    }
}
