/*
 * Downloads a URL to a destination path through the shared DownloadManager, writing into the
 * destination path plus ".tmp" and renaming that file once the download finishes. execute checks
 * the parameters, builds an Observer that passes every DownloadItem status change to
 * onStatusChanged, then startDownload reuses a matching manager item or creates one. Status
 * changes decide the outcome: progress is throttled to listeners, errors restart the download up
 * to three times, and the other statuses end the task. A once-a-second stall check on the main
 * handler fails the task after 30 seconds without a progress notification, and onFinished stops
 * that check and detaches the item.
 */
package com.evdarix.lib.mlkc.operations.download;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.download.DownloadItem;
import com.evdarix.lib.mlkc.utilities.download.DownloadManager;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class DownloadTask extends Task<DownloadTask, DownloadTask.DownloadResult> {
    private static final String TAG = DownloadTask.class.getSimpleName();

    private String                                downloadUrl;
    private String                                destinationPath;
    /**
     * Time in ms of the last progress notification, used both for the 100 ms throttle and for the
     * 30 s stall check; starting at 0 makes the first downloading update always notify.
     */
    private long                                  lastProgressTime = 0;
    /**
     * Each error status uses one retry, so a download gets at most four attempts before the task
     * fails.
     */
    private int                                   retriesLeft      = 3;
    private DownloadItem                          downloadItem;
    /**
     * Keeps a single stall-check chain running; onFinished clears it to end the chain.
     */
    private boolean                               monitoring       = false;
    private boolean                               resumable        = true;

    private Observer                              downloadObserver;

    /**
     * Reposts itself through checkStall, which either fails the task or schedules this runnable
     * again.
     */
    private Runnable                              stallChecker     = new Runnable() {
                                                                       @Override
                                                                       public void run () {
                                                                           checkStall();
                                                                       }
                                                                   };

    public interface DownloadListener extends Task.Callback<DownloadTask, DownloadTask.DownloadResult> {

        void onProgress (DownloadTask task, long currentBytes, long totalBytes);
    }

    public DownloadTask(KioskCore app) {
        super(app, ExecutionThread.MAIN);
    }

    /*-*********************************/
    /*-			Getters/Setters 	-*/
    /*-*********************************/

    public void setDownloadUrl (String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDestinationPath (String destinationPath) {
        this.destinationPath = destinationPath;
    }

    /**
     * Only passed to createDownload, so it has no effect when an existing manager item is reused.
     */
    public void setResumable (boolean resumable) {
        this.resumable = resumable;
    }

    /*-*********************************/
    /*-				Start			-*/
    /*-*********************************/
    @Override
    protected void execute () {
        // Each check fails before the observer exists, so an invalid task never touches the
        // DownloadManager.
        if (downloadUrl == null) {
            fail("Missing downloadUrl parameter.");
        } else if (DownloadManager.parseHttpUrl(downloadUrl) == null) {
            fail("Invalid downloadUrl: " + downloadUrl);
        } else if (destinationPath == null) {
            fail("Missing destinationPath parameter.");
        } else {
            downloadObserver = new Observer() {

                @Override
                public void update (Observable observable, Object data) {
                    DownloadItem dl = (DownloadItem) observable;
                    int status = dl.getStatus();
                    onStatusChanged(dl, status);
                }
            };
            startDownload();
        }
    }

    @Override
    public void cancel () {
        super.cancel();

        if (downloadItem != null) {
            downloadItem.cancel();
        }
    }

    /**
     * Ends the task through the base cancel but pauses rather than cancels the item, so the
     * cancelled branch that deletes the .tmp file is not reached through this call.
     */
    public void pause () {
        super.cancel();

        if (downloadItem != null) {
            downloadItem.pause();
        }
    }

    private void startDownload () {
        AppLog.info(TAG, String.format((Locale) null, "Download started. URL=%s Path=%s", downloadUrl, destinationPath));

        if (downloadItem == null && destinationPath != null) {
            // destinationPath must contain '/', or lastIndexOf returns -1 and substring throws;
            // for "/data/files/a.zip" this gives directory "/data/files" and filename "a.zip.tmp",
            // matching the temp path checked on finish.
            String downloadDirectory = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
            String downloadFilename = destinationPath.substring(destinationPath.lastIndexOf('/') + 1) + ".tmp";

            // Reuse a matching download item if the download manager already has one
            for (DownloadItem dl : DownloadManager.getInstance().getDownloads()) {
                // Matching on URL, directory and temp filename lets a download already known to
                // the manager for the same target continue instead of starting a second one.
                if (dl.getUrl().equals(downloadUrl) && dl.getDirectory().equals(downloadDirectory) && dl.getFilename().equals(downloadFilename)) {
                    downloadItem = dl;
                    break;
                }
            }

            if (downloadItem == null) {
                try {
                    // The URL is parsed again here; execute has already rejected a null parse, and
                    // any exception fails the task with downloadItem left null.
                    downloadItem = DownloadManager.getInstance().createDownload(app, DownloadManager.parseHttpUrl(downloadUrl), downloadDirectory,
                            downloadFilename, Boolean.valueOf(resumable));
                    downloadItem.addObserver(downloadObserver);
                } catch (Exception e) {
                    fail(e);
                }
            } else {
                // Status 0: downloading
                if (downloadItem.getStatus() != 0) {
                    downloadItem.resume();
                }
                downloadItem.addObserver(downloadObserver);
            }
        } else {
            // Reached when an item is still held, resuming it unless it already reports
            // downloading.
            if (downloadItem != null) {
                if (downloadItem.getStatus() != 0) {
                    downloadItem.resume();
                }
                downloadItem.addObserver(downloadObserver);
            }
        }
    }

    private void onStatusChanged (DownloadItem dl, int status) {
        switch (status) {
            case 1: // paused
                fail("Download paused.");
                releaseItem();
                break;

            case 4: // error
                releaseItem();
                // releaseItem() nulls downloadItem and removes it from the manager, so the retry
                // in startDownload() creates a new item.
                if (retriesLeft > 0) {
                    // For example, with retriesLeft at 1 an error drops it to 0 and restarts; the
                    // next error then fails the task.
                    retriesLeft--;
                    AppLog.verbose(TAG, "Download stopped in the middle. Try to resume it (attemps left: " + retriesLeft + ")");
                    startDownload();
                } else {
                    fail(String.format((Locale) null, "Error on download. URL=%s Path=%s", downloadUrl, destinationPath));
                }
                break;

            case 0: // downloading
                long currentBytes = dl.getDownloadedSize();
                long totalBytes = dl.getTotalSize();

                // Notify the callback for the current progression
                if (currentBytes == totalBytes && currentBytes != 0 || new Date().getTime() - lastProgressTime > 100) {
                    lastProgressTime = new Date().getTime();
                    notifyProgress(currentBytes, totalBytes);
                }

                // Runs on every downloading update, but the monitoring flag lets only the first
                // one start the stall check.
                startMonitoring();
                break;

            case 2: // finished
                File tmpFile = new File(destinationPath + ".tmp");
                // The temp file counts as complete only when its length equals the size the item
                // reports; any other length fails the task.
                if (destinationPath != null && tmpFile.isFile() && dl.getTotalSize() == tmpFile.length()) {
                    File finalFile = new File(destinationPath);

                    // First delete the path if already exist
                    if (finalFile.isFile()) {
                        // Clears an earlier copy so the rename does not collide with it.
                        FileUtils.deleteRecursively(app, finalFile);
                    }

                    // The rename's return value is ignored; success is judged by whether the final
                    // file exists afterwards.
                    tmpFile.renameTo(finalFile);

                    if (finalFile.isFile()) {
                        deliverResult(new DownloadResult(destinationPath));
                    } else {
                        fail("Final file doesn't exist after download");
                    }
                } else {
                    fail("Temporary file doesn't exist after download");
                }

                releaseItem();
                break;

            case 3: // cancelled
                fail("Download cancelled");
                releaseItem();

                // Delete the file
                if (destinationPath != null) {
                    // Removing the partial temp file means a later task for the same target
                    // downloads from the start.
                    FileUtils.deletePath(app, destinationPath + ".tmp");
                }
                break;

            case 5: // no free space
                releaseItem();
                fail(42, "No free space for download. URL=" + downloadUrl + " Path=" + destinationPath);
                break;

            case 6: // external storage not mounted
                releaseItem();
                fail(43, "External storage is not mounted at " + destinationPath);
                break;
        }
    }

    /**
     * Detaching and removing the item keeps it from being reused by the matching loop, and nulling
     * the field sends the next startDownload into the create branch.
     */
    private void releaseItem () {
        if (downloadItem != null) {
            downloadItem.deleteObserver(downloadObserver);
            DownloadManager.getInstance().getDownloads().remove(downloadItem);
            downloadItem = null;
        }
    }

    private void notifyProgress (final long downloaded, final long total) {
        // Only callbacks implementing DownloadListener get progress; the call is posted to the
        // main handler, so it runs later than the status update.
        if (getCallback() != null && getCallback() instanceof DownloadListener) {
            final DownloadListener listener = (DownloadListener) getCallback();
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run () {
                    listener.onProgress(DownloadTask.this, downloaded, total);
                }
            });
        }
    }

    private void startMonitoring () {
        if (!monitoring && stallChecker != null) {
            monitoring = true;
            checkStall();
        }
    }

    private void checkStall () {
        if (monitoring && stallChecker != null) {
            // Fails only when more than 30000 ms have passed since the last progress notification
            // while the item still reports downloading; otherwise it checks again in 1000 ms.
            if (new Date().getTime() - lastProgressTime > 30000 && downloadItem != null && downloadItem.getStatus() == 0) {
                fail("Download seems to have stopped (no data for 30s)");
            } else {
                app.getMainHandler().postDelayed(stallChecker, 1000);
            }
        }
    }

    @Override
    protected void onFinished () {
        // Clearing the flag makes any stall check already posted return without reposting.
        monitoring = false;

        if (downloadItem != null) {
            downloadItem.deleteObserver(downloadObserver);
            int index = DownloadManager.getInstance().getDownloads().indexOf(downloadItem);
            // Removal is by index with a bounds check, so an item already removed by releaseItem
            // is simply skipped.
            if (index > -1 && index < DownloadManager.getInstance().getDownloads().size()) {
                DownloadManager.getInstance().getDownloads().remove(index);
            }
            downloadItem = null;
        }
    }

    /*-*********************************/
    /*-		Internal Classes		-*/
    /*-*********************************/

    public static class DownloadResult {
        /**
         * The final destination path, set only after the temp file has been renamed to it.
         */
        public final String path;

        public DownloadResult(String path){
            this.path = path;
        }
    }
}
