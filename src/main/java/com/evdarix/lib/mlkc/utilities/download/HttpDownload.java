/*
 * Fetches one HTTPS resource into directory plus fileName on worker threads and can resume a
 * partly written file. run optionally sends a HEAD request to learn totalSize. On the first run it
 * creates a single part starting at the existing file length; on a rerun it restarts the
 * unfinished parts. It then waits on each part and sets status 2 if status is still 0. Each part
 * sends a Range request and writes through a RandomAccessFile from its offset, reporting bytes
 * through addProgress. Errors go through logError, which sets the shared status to 4, and every
 * read loop checks that status.
 */
package com.evdarix.lib.mlkc.utilities.download;

import android.os.Build;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpDownload extends DownloadItem {

    /**
     * Gates the HEAD request at the start of run.
     */
    private boolean httpsEnabled = false;
    private static final String TAG = HttpDownload.class.getSimpleName();
    /**
     * When set, a HEAD response with a content length below 1 is treated as an error.
     */
    private boolean strict;

    /**
     * Fetches one byte range of the shared target file; offset advances with each write, so a
     * restarted part continues from where it stopped.
     */
    private class HttpDownloadPart extends DownloadPart {
        public HttpDownloadPart(int index, URL url, String filePath, long offset, long length) {
            super(index, url, filePath, offset, length);
        }

        public void run() {
            BufferedInputStream bufferedInputStream = null;
            RandomAccessFile randomAccessFile = null;
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) this.url.openConnection();
                // Below API 21 the connection gets TlsSocketFactory so that TLS 1.1 and 1.2 are
                // enabled.
                if (Build.VERSION.SDK_INT < 21) {
                    urlConnection.setSSLSocketFactory(new TlsSocketFactory());
                }
                // A length of 0 requests everything from the offset on
                String str = this.offset + "-" + this.length;
                // For example, offset 1000 with length 5000 sends "bytes=1000-5000", while offset
                // 1000 with length 0 sends "bytes=1000-".
                if (this.length == 0L) {
                    str = this.offset + "-";
                }
                urlConnection.setRequestProperty("Range", "bytes=" + str);
                AppLog.debug(TAG, "Bytes: " + str);
                urlConnection.connect();
                // logError does not return, so the steps below still run, but the read loop is
                // skipped because status is no longer 0.
                if (urlConnection.getResponseCode() / 100 != 2) {
                    logError("download response: " + urlConnection.getResponseCode());
                } else if (this.offset > 0L && urlConnection.getResponseCode() != 206) {
                    // The server sent the whole file instead of a range, so writing starts at byte 0.
                    HttpDownload.this.downloadedBytes -= this.offset;
                    // For example, with offset 1000 and downloadedBytes 1000, both drop to 0, so
                    // progress counts the full body once.
                    this.offset = 0L;
                }
                // getContentLength gives -1 when the length is unknown, which is logged as an
                // error below.
                int contentLength = urlConnection.getContentLength();
                File file = new File(HttpDownload.this.directory);
                if (contentLength < 1) {
                    logError("contentLength: " + contentLength);
                } else if (((long) contentLength) > file.getFreeSpace()) {
                    if (StorageUtils.isRemovable(file) && StorageUtils.isWritableStorage(file)) {
                        abort();
                    } else {
                        waitForStorage();
                    }
                }
                if (HttpDownload.this.totalSize == -1) {
                    // For example, a 206 response from offset 1000 with Content-Length 4000 gives
                    // totalSize 5000.
                    HttpDownload.this.totalSize = this.offset + ((long) contentLength);
                    notifyChanged();
                    AppLog.debug(TAG, "File size: " + HttpDownload.this.totalSize);
                }
                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                AppLog.debug(TAG, "Download start byte: " + this.offset);
                // Mode "rw" creates the file if needed and does not truncate it, so bytes before
                // offset are kept.
                randomAccessFile = new RandomAccessFile(this.filePath, "rw");
                randomAccessFile.seek(this.offset);
                byte[] bytes = new byte[4096];
                // Status is rechecked after every chunk of up to 4096 bytes, so a change made by
                // another thread stops this part after its current read.
                while (HttpDownload.this.status == 0) {
                    int read = bufferedInputStream.read(bytes, 0, 4096);
                    if (read == -1) {
                        break;
                    }
                    randomAccessFile.write(bytes, 0, read);
                    this.offset += (long) read;
                    HttpDownload.this.addProgress(read);
                }
                // A part counts as finished only when the stream ended while status was still 0.
                if (HttpDownload.this.status == 0) {
                    this.finished = true;
                }
            } catch (Exception e) {
                logError(e.getLocalizedMessage());
            } finally {
                // Both streams are closed here even after an error, and a failure to close is only
                // logged.
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        AppLog.verbose(TAG, e.getLocalizedMessage());
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        AppLog.debug(TAG, e.getLocalizedMessage());
                    }
                }
            }
            AppLog.debug(TAG, "End thread " + this.index);
        }
    }

    /**
     * strict is unboxed and must not be null. startThread comes last so that run sees strict
     * already set.
     */
    public HttpDownload(KioskCore context, URL url, String directory, int partCount, String fileName, Boolean strict) {
        super(context, url, directory, partCount, fileName);
        this.strict = strict.booleanValue();
        startThread();
    }

    public void run() {
        HttpsURLConnection urlConnection = null;
        try {
            AppLog.debug(TAG, "Download url: " + this.url.toString());
            int contentLength = 0;
            // Optional HEAD request to learn the file size first
            if (this.httpsEnabled) {
                urlConnection = (HttpsURLConnection) this.url.openConnection();
                if (Build.VERSION.SDK_INT < 21) {
                    urlConnection.setSSLSocketFactory(new TlsSocketFactory());
                }
                urlConnection.setRequestMethod("HEAD");
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();
                // A non-2xx HEAD response sets status 4, so the part handling below is skipped.
                if (urlConnection.getResponseCode() / 100 != 2) {
                    logError("response code: " + urlConnection.getResponseCode());
                }
                contentLength = urlConnection.getContentLength();
                if (this.strict && contentLength < 1) {
                    logError("contentLength: " + contentLength);
                }
                urlConnection.disconnect();
                // totalSize is filled only while it is still -1, so a part that later sees the
                // real length can still set it.
                if (this.totalSize == -1) {
                    this.totalSize = (long) contentLength;
                    notifyChanged();
                    AppLog.debug(TAG, "File size: " + this.totalSize);
                }
            }
            if (this.status == 0) {
                int i;
                if (this.parts.size() == 0) {
                    i = 0;
                    File file = new File(this.directory + this.fileName);
                    // Resume from an existing file unless it has to be downloaded again
                    if (file.exists()) {
                        i = (int) file.length();
                        // For example, an existing file of 4096 bytes, or one equal to
                        // getTotalSize(), is deleted and fetched from byte 0; a 3000-byte file
                        // resumes with downloadedBytes 3000 and range "bytes=3000-".
                        if (i == 4096) {
                            i = 0;
                        } else if (((long) i) == getTotalSize()) {
                            i = 0;
                        }
                        if (i == 0) {
                            FileUtils.deleteRecursively(this.context, file);
                        }
                        this.downloadedBytes = (long) i;
                    }
                    AppLog.debug(TAG, "startFirstByte: " + i);
                    // Length 0 makes this part request everything from the start byte to the end.
                    DownloadPart httpDownloadPart = new HttpDownloadPart(1, this.url, this.directory + this.fileName, (long) i, 0);
                    this.parts.add(httpDownloadPart);
                } else {
                    // On a rerun only unfinished parts start again, each from its already advanced
                    // offset.
                    for (i = 0; i < this.parts.size(); i++) {
                        if (!this.parts.get(i).isFinished()) {
                            this.parts.get(i).start();
                        }
                    }
                }
                // Every part is awaited before status is checked, so the result reflects all
                // threads.
                for (i = 0; i < this.parts.size(); i++) {
                    this.parts.get(i).await();
                }
                if (this.status == 0) {
                    setStatus(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sets status 4, which ends the loops of running parts and blocks the completion status.
     */
    private void logError(String str) {
        AppLog.error(TAG, "Error " + str);
        setStatus(4);
    }
}
