/*
 * Downloads one issue release archive and tracks its state in Realm. execute() validates the
 * release id on the background handler, loads the release and its parent issue, rejects a second
 * concurrent operation for that release, counts the attempt and marks the release QUEUED.
 * requestTicket() then renews, creates or previews an access ticket, stores it, and
 * dispatchByFormat() hands supported formats to startArchiveDownload(). That method resolves and
 * persists a destination folder and runs a DownloadTask whose progress is relayed to callbacks and
 * listeners. onFinished() sets PAUSED and reports cancel or error on failure; on success it marks
 * tickets used, sets DOWNLOADED, reports completion and schedules installation. setReleaseId()
 * must be called before execution.
 */
package com.evdarix.lib.mlkc.operations;

import android.os.Looper;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.operations.download.DownloadTask;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCIssueRelease.Status;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;

import io.realm.Realm;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IssueReleaseDownloadOperation extends Task<IssueReleaseDownloadOperation,IssueReleaseDownloadOperation.DownloadResult> {
    private static final String TAG = IssueReleaseDownloadOperation.class.getSimpleName();

    public String getReleaseId() {
        return this.releaseId;
    }

    /**
     * Passed unchanged to every listener callback and to KCIssueRelease.install().
     */
    private final com.evdarix.lib.mlkc.core.Status downloadPolicy;
    /**
     * Child task created by startArchiveDownload() and cleared in onFinished(). cancel() and
     * pause() forward to it while it exists.
     */
    private DownloadTask archiveDownload;
    /**
     * Set by both cancel() and pause(). When the operation ends with an error, onFinished uses it
     * to choose between onCancelled and onError.
     */
    private boolean userCancelled = false;

    public static class DownloadResult {
    }

    /**
     * When the task's own callback implements this interface, notifyProgress() also posts
     * onProgress to it on the main thread, alongside the KioskListener notifications.
     */
    public interface ProgressListener extends Task.Callback<IssueReleaseDownloadOperation, IssueReleaseDownloadOperation.DownloadResult> {
        void onProgress(IssueReleaseDownloadOperation task, long progress, long total);
    }

    public IssueReleaseDownloadOperation(KioskCore app, com.evdarix.lib.mlkc.core.Status downloadPolicy) {
        super(app, ExecutionThread.BACKGROUND);
        this.downloadPolicy = downloadPolicy;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Realm objectId of the KCIssueRelease to download. A null or empty value makes execute() fail
     * before touching Realm.
     */
    private String releaseId;

    @Override
    protected void execute() {
        // All checks and Realm writes run on the background handler. Each failed precondition
        // calls fail() and returns before any status change.
        this.app.getBackgroundHandler().post(new Runnable() {
            public void run() {
                if (IssueReleaseDownloadOperation.this.isCancelled()) {
                    IssueReleaseDownloadOperation.this.fail("Download operation was cancelled.");
                    return;
                }
                if (!SafeValues.isNonEmptyString(IssueReleaseDownloadOperation.this.releaseId)) {
                    IssueReleaseDownloadOperation.this.fail("Missing valid release object id");
                    return;
                }
                Realm realm = RealmManager.getRealm();
                final KCIssueRelease release = (KCIssueRelease) realm.where(KCIssueRelease.class).equalTo("objectId", IssueReleaseDownloadOperation.this.releaseId).findFirst();
                if (release == null) {
                    IssueReleaseDownloadOperation.this.fail("Cannot download issue release because the release could not be found.");
                    return;
                }
                final KCIssue issue = release.getParentIssue();
                if (issue == null) {
                    IssueReleaseDownloadOperation.this.fail("Cannot download issue release because the parent issue could not be found.");
                    return;
                }
                // Only one operation may download a release. If the operation already registered
                // for the release is this one, it may continue.
                IssueReleaseDownloadOperation currentDownloads = KCIssueRelease.getCurrentDownloadOperation(release);
                if (currentDownloads != null && currentDownloads != IssueReleaseDownloadOperation.this) {
                    IssueReleaseDownloadOperation.this.fail("Cannot download issue release because a download operation is already running for it.");
                    return;
                }
                final List<KioskListener> listeners = IssueReleaseDownloadOperation.this.app.getListeners();
                if (listeners.size() > 0) {
                    // Listeners get a release re-fetched by id on the main thread's Realm, because
                    // Realm objects are confined to the thread that loaded them.
                    IssueReleaseDownloadOperation.this.app.getMainHandler().post(new Runnable() {
                        public void run() {
                            KCIssueRelease release = null;
                            if (IssueReleaseDownloadOperation.this.releaseId != null) {
                                release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                            }
                            for (KioskListener listener : listeners) {
                                if (listener instanceof IssueReleaseDownloadListener) {
                                    ((IssueReleaseDownloadListener) listener).onStarted(IssueReleaseDownloadOperation.this, release != null ? release.getParentIssue() : null, release, IssueReleaseDownloadOperation.this.downloadPolicy);
                                }
                            }
                        }
                    });
                }
                realm.beginTransaction();
                // The attempt counter grows on every run that passes the checks, including runs
                // that later fail. For example, 2 becomes 3.
                release.setDownloadAttempts(Integer.valueOf(release.getDownloadAttempts().intValue() + 1));
                Status status = KCIssueRelease.getStatus(release);
                // Only a DOWNLOADABLE, PAUSED or already QUEUED release is moved to QUEUED and its
                // issue put in the library. Other statuses are left unchanged.
                if (status == Status.DOWNLOADABLE || status == Status.PAUSED || status == Status.QUEUED) {
                    issue.setInLibrary(true);
                    KCIssueRelease.setStatus(release, Status.QUEUED);
                }
                realm.commitTransaction();
                // Passes the background thread's Realm on, so later writes to the release and
                // tickets use the same instance.
                IssueReleaseDownloadOperation.this.requestTicket(realm, issue, release);
            }
        });
    }

    protected void requestTicket(Realm realm,final KCIssue issue,final KCIssueRelease release) {
        ApiRequest request;
        // Cancellation is checked again here. A cancel between execute() and this point leaves the
        // release PAUSED rather than QUEUED.
        if (isCancelled()) {
            setReleaseStatus(release, Status.PAUSED);
            fail("Download operation was cancelled.");
            return;
        }
        // Reuse the first unused ticket of a non-preview release.
        KCTicket existingTicket = null;
        if (!issue.getIsPreview()) {
            Iterator it = KCIssueRelease.getTickets(release).iterator();
            while (it.hasNext()) {
                KCTicket oldTicket = (KCTicket) it.next();
                if (!oldTicket.getIsUsed()) {
                    existingTicket = oldTicket;
                    break;
                }
            }
        }
        // Request choice: an existing unused ticket is renewed, a preview issue gets a preview
        // ticket, and anything else gets a new ticket bound to this device. Preview issues never
        // reuse tickets, because the search above is skipped for them.
        if (existingTicket != null) {
            request = new ApiRequest(this.app, "ticket", "renew");
            request.addParam("ticket", existingTicket.getMid());
            // The stored lifetime is sent only when it is positive; otherwise the server's default
            // applies.
            if (existingTicket.getLifetime() != null && existingTicket.getLifetime() > 0) {
                request.addParam("lifetime", existingTicket.getLifetime());
            }
        } else if (issue.getIsPreview()) {
            request = new ApiRequest(this.app, "ticket", "create_for_preview");
            request.addParam("preview", issue.getMid());
            request.addParam("format", release.getFormat());
        } else {
            request = new ApiRequest(this.app, "ticket", "create");
            request.addParam("issue", issue.getMid());
            request.addParam("format", release.getFormat());
            request.addParam("device_id", this.app.getSettings().getDeviceId(this.app));
            // The main authenticated member is attached only when one exists and has a non-empty
            // mid.
            KCMember member = KCMember.getMainAuthenticatedMember();
            if (member != null && SafeValues.isNonEmptyString(member.getMid())) {
                request.addParam("members", Collections.singletonList(member.getMid()));
            }
        }
        request.setCallback(new Task.Callback() {
            @Override
            public void onSuccess(Task task, Object result) {
                ApiRequest request = (ApiRequest) task;
                onTicketSuccess(request, (ApiRequest.Result) result);
            }

            public void onTicketSuccess(ApiRequest task, ApiRequest.Result result) {
                // The response's "value" must be a map holding the ticket. Anything else pauses
                // the release and fails the operation.
                final Map<String, Object> map = JsonPaths.getMap(result.value, "value");
                if (map == null) {
                    IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.PAUSED);
                    IssueReleaseDownloadOperation.this.fail("Expecting an array of titles, instead of: " + JsonPaths.getValue(result.value, "value"));
                    return;
                }
                // Taken when the response arrives, before the hop to the background thread, so the
                // expiry is measured from the reply.
                final Date now = new Date();
                IssueReleaseDownloadOperation.this.app.getBackgroundHandler().post(new Runnable() {
                    public void run() {
                        String ticketMid = JsonPaths.getNonEmptyString(map, "mid");
                        if (ticketMid != null) {
                            realm.beginTransaction();
                            // Upserts the ticket by its mid, so a renewed ticket updates the same
                            // record instead of duplicating it.
                            KCTicket ticket = (KCTicket) realm.where(KCTicket.class).equalTo("mid", ticketMid).findFirst();
                            if (ticket == null) {
                                ticket = (KCTicket) RealmHelper.createObject(realm, KCTicket.class);
                                ticket.setMid(ticketMid);
                            }
                            long lifetime = JsonPaths.getLong(map, "lifetime");
                            if (lifetime > 0) {
                                ticket.setLifetime(Long.valueOf(lifetime));
                            }
                            // The expiry is now plus lifetime seconds. For example, a lifetime of
                            // 3600 gives now + 3,600,000 ms, and a lifetime of 0 gives an expiry
                            // equal to now.
                            ticket.setExpirationDate(new Date((1000 * lifetime) + now.getTime()));
                            ticket.setIssueRelease(release);
                            // This flag later selects the download host in startArchiveDownload().
                            ticket.setDownloadLimitExceeded(JsonPaths.getBoolean(map, "download_limit_exceeded"));
                            realm.commitTransaction();
                            IssueReleaseDownloadOperation.this.dispatchByFormat(realm, ticket, issue, release);
                            return;
                        }
                        IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.PAUSED);
                        IssueReleaseDownloadOperation.this.fail(JsonPaths.getNonEmptyString(map, "mid") + " is not a valid ticket mid");
                    }
                });
            }

            @Override
            public void onFailure(Task task, TaskError error) {
                IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.PAUSED);
                IssueReleaseDownloadOperation.this.fail(error);
            }
        });
        // The API request runs as its own task posted to the main handler. Its callback continues
        // the chain.
        this.app.postToMain(request);
    }

    private void dispatchByFormat(Realm realm, KCTicket ticket, KCIssue issue, KCIssueRelease release) {
        // Only these two formats lead to an archive download. Any other format pauses the release
        // and fails.
        switch (release.getFormat()) {
            case "iosv3":
            case "x-ml-pdf":
                startArchiveDownload(realm, ticket, issue, release);
                return;
            default:
                setReleaseStatus(release, Status.PAUSED);
                fail("Unhandled release format: " + release.getFormat());
                return;
        }
    }

    // Tickets over their download limit use the capped content host.
    private String getBaseUrl(boolean useBackupUrl){
        if(useBackupUrl){
            return "https://content-cap.kiosk.example";
        } else {
            return "https://content.kiosk.example";
        }
    }

    private void startArchiveDownload(final Realm realm, KCTicket ticket, final KCIssue issue, final KCIssueRelease release) {
        AppLog.info(TAG, "startTGZArchiveDownload with issue: " + issue.toString() + " and release: " + release.toString());

        // The ticket's download-limit flag picks the host. The archive URL is the host followed by
        // /access/<ticket mid>/download.complete.
        String baseUrl = getBaseUrl(ticket.isDownloadLimitExceeded());
        String archiveUrl = baseUrl + "/access/" + ticket.getMid() + "/download.complete";
        // Relative folder: format/[add-in parent mid-addins/][preview parent mid-previews/]issue
        // mid. For example, format "x-ml-pdf", an add-in whose parent mid is "P1", and issue mid
        // "I9" give "x-ml-pdf/P1-addins/I9".
        String localFolderPath = release.getFormat();
        localFolderPath += "/";
        localFolderPath += (issue.getIsAddIn() && issue.getAddInParentIssue() != null ? issue.getAddInParentIssue().getMid() + "-addins/" : "");
        localFolderPath += (issue.getIsPreview() && issue.getPreviewParentIssue() != null ? issue.getPreviewParentIssue().getMid() + "-previews/" : "");
        localFolderPath += issue.getMid();

        // A saved temporary path is reused, so a restarted download writes to the same folder.
        // Only the first attempt queries the remote size and chooses a storage directory.
        String downloadDestinationPath = release.getTemporaryDownloadPath();
        if (downloadDestinationPath == null) {
            int fileSize = StorageUtils.getRemoteFileSize(archiveUrl);
            // A size of -1 means the size could not be read. The operation is cancelled and failed
            // with no path saved.
            if (fileSize == -1) {
                cancel();
                fail("Unable to retrieve file size");
                return;
            }
            // The directory choice gets the remote size and the setting that enables external
            // storage. A null result means no usable storage.
            File destinationDirectory = StorageUtils.getStorageDir(this.app.getContext(), fileSize, this.app.getSettings().isExternalStorageEnabled());
            if (destinationDirectory == null) {
                cancel();
                fail("Unable to find good storage");
                return;
            }
            downloadDestinationPath = new File(destinationDirectory.getAbsolutePath(), localFolderPath).getAbsolutePath();
        }
        // The folder is persisted before the download starts, so a later attempt can find it
        // through getTemporaryDownloadPath().
        realm.beginTransaction();
        release.setTemporaryDownloadPath(downloadDestinationPath);
        realm.commitTransaction();

        // The file name is appended only after saving, so the stored path stays the folder, not
        // the file.
        downloadDestinationPath += "/download.complete";

        this.archiveDownload = new DownloadTask(this.app);
        this.archiveDownload.setDownloadUrl(archiveUrl);
        this.archiveDownload.setDestinationPath(downloadDestinationPath);
        this.archiveDownload.setCallback(new DownloadTask.DownloadListener() {
            @Override
            public void onSuccess(DownloadTask task, DownloadTask.DownloadResult result) {
                DownloadTask download = (DownloadTask) task;
                onDownloadSuccess(download, (DownloadTask.DownloadResult) result);
            }

            @Override
            public void onFailure(DownloadTask task, TaskError error) {
                DownloadTask download = (DownloadTask) task;
                onDownloadFailure(download, error);
            }

            @Override
            public void onProgress(DownloadTask task, long current, long total) {
                AppLog.debug(TAG, "Download progress " + current + " / " + total);
                IssueReleaseDownloadOperation.this.app.getBackgroundHandler().post(new Runnable() {
                    public void run() {
                        IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.DOWNLOADING);
                        IssueReleaseDownloadOperation.this.notifyProgress(current, total);
                    }
                });
            }

            // Marks the release DOWNLOADED on the background thread, then delivers the result that
            // completes this operation successfully.
            public void onDownloadSuccess(DownloadTask task, DownloadTask.DownloadResult result) {
                IssueReleaseDownloadOperation.this.app.getBackgroundHandler().post(new Runnable() {
                    public void run() {
                        IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.DOWNLOADED);
                        IssueReleaseDownloadOperation.this.deliverResult(new DownloadResult());
                    }
                });
            }

            // A failed or cancelled archive download pauses the release and fails the operation
            // with the child's error.
            public void onDownloadFailure(DownloadTask task, TaskError error) {
                IssueReleaseDownloadOperation.this.app.getBackgroundHandler().post(new Runnable() {
                    public void run() {
                        IssueReleaseDownloadOperation.this.setReleaseStatus(release, Status.PAUSED);
                        IssueReleaseDownloadOperation.this.fail(error);
                    }
                });
            }
        });
        this.app.postToMain(this.archiveDownload);
    }

    /**
     * Progress goes out on two channels: the task's own ProgressListener callback, if any, and
     * every IssueReleaseDownloadListener. The main-thread runnable also stores the progress on the
     * release, re-fetched by id.
     */
    private void notifyProgress(final long current, final long total) {
        if (getCallback() != null && getCallback() instanceof ProgressListener) {
            final ProgressListener progressCallback = (ProgressListener) getCallback();
            this.app.getMainHandler().post(new Runnable() {
                public void run() {
                    progressCallback.onProgress(IssueReleaseDownloadOperation.this, current, total);
                }
            });
        }
        final List<KioskListener> listeners = this.app.getListeners();
        this.app.getMainHandler().post(new Runnable() {
            public void run() {
                KCIssueRelease release = null;
                if (IssueReleaseDownloadOperation.this.releaseId != null) {
                    release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                }
                if (release != null) {
                    KCIssueRelease.setDownloadProgress(IssueReleaseDownloadOperation.this.app, release, current, total);
                }
                for (KioskListener listener : listeners) {
                    if (listener instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) listener).onProgress(IssueReleaseDownloadOperation.this, release != null ? release.getParentIssue() : null, release, current, total, IssueReleaseDownloadOperation.this.downloadPolicy);
                    }
                }
            }
        });
    }

    // Status changes are always applied on the background handler's thread.
    private void setReleaseStatus(final KCIssueRelease release, final Status status) {
        // When called from another thread, the method reposts itself to the background handler and
        // returns at once, so the change happens later.
        if (this.app.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            this.app.getBackgroundHandler().post(new Runnable() {
                public void run() {
                    IssueReleaseDownloadOperation.this.setReleaseStatus(release, status);
                }
            });
            return;
        }
        Realm realm = RealmManager.getRealm();
        // The write is skipped when the status already matches, which avoids a transaction on
        // every progress event.
        if (KCIssueRelease.getStatus(release) != status) {
            // When alreadyInWriteTransaction is true, realm.beginTransaction() and realm.commitTransaction() are skipped and the
            // status is set inside the caller's pair. This lets the method run between the
            // caller's own beginTransaction() and commitTransaction().
            boolean alreadyInWriteTransaction = realm.isInTransaction();
            if (!alreadyInWriteTransaction) {
                realm.beginTransaction();
            }
            KCIssueRelease.setStatus(release, status);
            if (!alreadyInWriteTransaction) {
                realm.commitTransaction();
            }
        }
    }

    @Override
    public void cancel() {
        // Sets the flag first, so a failure that follows is reported as onCancelled. The child
        // download is cancelled before this task.
        this.userCancelled = true;
        if (this.archiveDownload != null) {
            this.archiveDownload.cancel();
        }
        super.cancel();
    }

    /**
     * Same as cancel(), except that the child download is paused instead of cancelled. The
     * operation itself is still cancelled through super.cancel().
     */
    public void pause() {
        this.userCancelled = true;
        if (this.archiveDownload != null) {
            this.archiveDownload.pause();
        }
        super.cancel();
    }

    @Override
    protected void onFinished() {
        // Drops the child task reference so later cancel() or pause() calls do not reach a
        // finished download.
        this.archiveDownload = null;
        Realm realm = RealmManager.getRealm();
        KCIssueRelease release = null;
        if (this.releaseId != null) {
            release = (KCIssueRelease) RealmHelper.findByObjectId(realm, KCIssueRelease.class, this.releaseId);
        }
        // On failure the release is set to PAUSED. userCancelled then chooses onCancelled over
        // onError, and neither the tickets nor the install step are touched.
        if (getError() != null) {
            if (release != null) {
                setReleaseStatus(release, Status.PAUSED);
            }
            final List<KioskListener> listeners = this.app.getListeners();
            if (this.userCancelled) {
                if (listeners.size() > 0) {
                    this.app.getMainHandler().post(new Runnable() {
                        public void run() {
                            KCIssueRelease release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                            for (KioskListener listener : listeners) {
                                if (listener instanceof IssueReleaseDownloadListener) {
                                    ((IssueReleaseDownloadListener) listener).onCancelled(IssueReleaseDownloadOperation.this, release != null ? release.getParentIssue() : null, release, IssueReleaseDownloadOperation.this.downloadPolicy);
                                }
                            }
                        }
                    });
                    return;
                }
                return;
            } else if (listeners.size() > 0) {
                this.app.getMainHandler().post(new Runnable() {
                    public void run() {
                        KCIssueRelease release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                        for (KioskListener listener : listeners) {
                            if (listener instanceof IssueReleaseDownloadListener) {
                                ((IssueReleaseDownloadListener) listener).onError(IssueReleaseDownloadOperation.this, release != null ? release.getParentIssue() : null, release, IssueReleaseDownloadOperation.this.downloadPolicy);
                            }
                        }
                    }
                });
                return;
            } else {
                return;
            }
        }
        // On success every ticket of the release is marked used, so a later requestTicket() will
        // not renew any of them.
        if (release != null) {
            realm.beginTransaction();
            for (KCTicket ticket : KCIssueRelease.getTickets(release)) {
                ticket.setIsUsed(true);
            }
            realm.commitTransaction();
        }
        if (release != null) {
            setReleaseStatus(release, Status.DOWNLOADED);
        }
        final List<KioskListener> listeners = this.app.getListeners();
        if (listeners.size() > 0) {
            this.app.getMainHandler().post(new Runnable() {
                public void run() {
                    KCIssueRelease release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                    for (KioskListener listener : listeners) {
                        if (listener instanceof IssueReleaseDownloadListener) {
                            ((IssueReleaseDownloadListener) listener).onCompleted(IssueReleaseDownloadOperation.this, release != null ? release.getParentIssue() : null, release, IssueReleaseDownloadOperation.this.downloadPolicy);
                        }
                    }
                }
            });
        }
        // Installation is posted to the background handler 100 ms later and re-fetches the release
        // by id there. It only logs an error if the release no longer exists.
        this.app.getBackgroundHandler().postDelayed(new Runnable() {
            public void run() {
                KCIssueRelease release = (KCIssueRelease) RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, IssueReleaseDownloadOperation.this.releaseId);
                if (release != null) {
                    KCIssueRelease.install(app, release, IssueReleaseDownloadOperation.this.downloadPolicy);
                } else {
                    AppLog.error(IssueReleaseDownloadOperation.TAG, "Failed to install downloaded release because it was not found.");
                }
            }
        }, 100);
    }

    /**
     * Every callback is posted on the main thread. Each receives the release re-fetched there by
     * id and its parent issue; both may be null.
     */
    public interface IssueReleaseDownloadListener extends KioskListener {
        void onCancelled(IssueReleaseDownloadOperation issueReleaseDownloadTask, KCIssue kcIssue, KCIssueRelease kcIssueRelease, com.evdarix.lib.mlkc.core.Status downloadPolicy);

        void onCompleted(IssueReleaseDownloadOperation issueReleaseDownloadTask, KCIssue kcIssue, KCIssueRelease kcIssueRelease, com.evdarix.lib.mlkc.core.Status downloadPolicy);

        void onError(IssueReleaseDownloadOperation issueReleaseDownloadTask, KCIssue kcIssue, KCIssueRelease kcIssueRelease, com.evdarix.lib.mlkc.core.Status downloadPolicy);

        void onProgress(IssueReleaseDownloadOperation issueReleaseDownloadTask, KCIssue kcIssue, KCIssueRelease kcIssueRelease, long progress, long total, com.evdarix.lib.mlkc.core.Status downloadPolicy);

        void onStarted(IssueReleaseDownloadOperation issueReleaseDownloadTask, KCIssue kcIssue, KCIssueRelease kcIssueRelease, com.evdarix.lib.mlkc.core.Status downloadPolicy);
    }
}
