/*
 * Base for a download split into parts, each fetched on its own thread. The item is itself a
 * Runnable whose run, in a subclass, drives the parts. The status code, the byte counter and the
 * part list are shared between these threads. Observers are notified after every status change and
 * every progress increment, on whichever thread made it. The constructor makes sure the target
 * directory exists, removing a plain file that stands in its place.
 */
package com.evdarix.lib.mlkc.utilities.download;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;

/**
 * Status values set here: 0 running, 1 paused, 3 cancelled, 5 waiting for storage, 6 aborted. HttpDownload
 * adds 2 complete and 4 error; DownloadTask reads them all.
 * Observers are notified on every status or progress change.
 */
public abstract class DownloadItem extends Observable implements Runnable {

    protected final KioskCore context;
    protected String directory;
    /**
     * Total bytes received across all parts, increased only through addProgress.
     */
    protected long downloadedBytes;
    protected final String fileName;
    protected final URL url;
    protected int status;
    protected long totalSize;

    protected final int partCount;
    protected final ArrayList<DownloadPart> parts = new ArrayList<>();

    protected DownloadItem(KioskCore context, URL url, String directory, int partCount, String fileName) {
        this.context = context;
        this.url = url;
        this.directory = directory;

        // Kept with a trailing slash so that directory + fileName forms a path.
        if (!this.directory.endsWith("/")) {
            this.directory += "/";
        }

        this.partCount = partCount;

        // Built from the argument, which may lack the slash, but File treats both spellings as the
        // same path.
        File directoryFile = new File(directory);

        if (!directoryFile.isDirectory()) {
            // A plain file is in the way of the download directory
            if (directoryFile.isFile()) {
                // The slash added above does not matter here, because File drops a trailing
                // separator, so the blocking file itself is deleted.
                FileUtils.deletePath(this.context, this.directory);
            }

            // mkdirs also creates any missing parent folders.
            directoryFile.mkdirs();
        }

        this.fileName = fileName;
        // -1 means the size is not known yet.
        this.totalSize = -1;
        status = 0;
        this.downloadedBytes = 0L;
    }

    /**
     * One byte range of the file. offset is where the next byte goes and length is how many bytes
     * to fetch; finished stays false until the part's run marks it done.
     */
    protected abstract class DownloadPart implements Runnable {
        protected final int index;

        protected boolean finished;
        protected long offset;

        protected final String filePath;
        protected final long length;

        protected Thread thread;
        protected final URL url;

        /**
         * The thread starts from this constructor, so a subclass's run() must not depend on fields
         * the subclass sets itself.
         */
        public DownloadPart(int index, URL url, String filePath, long offset, long length) {
            this.index = index;
            this.url = url;
            this.filePath = filePath;
            this.offset = offset;
            this.length = length;
            this.finished = false;
            start();
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * Each call starts a fresh thread; run() continues from offset, which advances as bytes
         * are written.
         */
        public void start() {
            // The reference is replaced, so await joins only the thread started most recently.
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void await() throws InterruptedException {
            if (this.thread != null) {
                // Blocks until this part's current thread ends; interrupting the waiting thread
                // throws InterruptedException.
                this.thread.join();
            }
        }
    }

    public void pause() {
        // Only the status changes; nothing here stops threads that are running.
        setStatus(1);
    }

    /**
     * Status must be 0 before the thread starts, because run() only downloads while it is 0.
     */
    public void resume() {
        setStatus(0);
        // Starts a new thread for the item's run, not for the individual parts.
        startThread();
    }

    protected void waitForStorage() {
        setStatus(5);
    }

    protected void abort() {
        setStatus(6);
    }

    public void cancel() {
        // Only the status is recorded and observers notified; no file is deleted here.
        setStatus(3);
    }

    public String getUrl() {
        return this.url.toString();
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public String getFilename() {
        return this.fileName;
    }

    public String getDirectory() {
        return this.directory;
    }

    public long getDownloadedSize() {
        return this.downloadedBytes;
    }

    public int getStatus() {
        return this.status;
    }

    protected void setStatus(int status) {
        this.status = status;
        // Observers are notified on every call, even when the value stays the same.
        notifyChanged();
    }

    protected void startThread() {
        // Each call starts one more thread running this item's run.
        new Thread(this).start();
    }

    /**
     * Called from part threads, hence synchronized.
     */
    protected synchronized void addProgress(int progress) {
        // The total is a long, so files past 2 GB do not overflow, although each increment is an
        // int.
        this.downloadedBytes += (long) progress;
        notifyChanged();
    }

    protected void notifyChanged() {
        // Observable only notifies observers after setChanged().
        setChanged();
        // Observers run on the calling thread, often a download thread, so observers that touch
        // the UI must switch threads.
        notifyObservers();
    }
}
