/*
 * Downloads a set of carousel JSON feeds into the app cache and, once all have arrived, creates or
 * updates one KCCarousel per source URL in Realm. execute() notifies listeners, starts one
 * non-resumable DownloadTask per URL and tracks each in pendingDownloads. Each download's callback
 * removes its task, and the callback that empties the list chooses between saveToDatabase() and
 * failure. saveToDatabase() runs on the background handler, parses each file into its carousel and
 * then delivers the result. onFinished() reports success or failure to listeners on the main
 * thread. setCarouselUrls() must be called before execution; otherwise the operation delivers an
 * empty result at once.
 */
package com.evdarix.lib.mlkc.operations;

import android.support.v4.util.Pair;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.operations.download.DownloadTask;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CarouselSyncOperation extends Task<CarouselSyncOperation,CarouselSyncOperation.CarouselSyncResult> {
    private static final String TAG = CarouselSyncOperation.class.getSimpleName();

    /**
     * Returns the class simple name. It serves as the log tag inside saveToDatabase().
     */
    static String logTag() {
        return TAG;
    }

    /**
     * Starts as an empty set, so an operation whose URLs were never set downloads nothing and
     * finishes immediately in execute().
     */
    private Set<String> carouselUrls = Collections.emptySet();
    /**
     * Downloads still in flight. Each task is added before it is posted, and each success or
     * failure callback removes it. The callback that leaves the list empty runs the final step.
     */
    private final List<DownloadTask> pendingDownloads = new ArrayList<>();
    // Each entry pairs a downloaded file path with its source URL.
    private final List<Pair<String,String>> downloadedFiles = new ArrayList<>();
    /**
     * Set by any failed download. Once the last download ends, a true value makes the operation
     * fail instead of saving the files that did arrive.
     */
    private boolean hadFailure = false;

    /**
     * Carries no data; delivering it only marks success.
     */
    public static class CarouselSyncResult {
    }

    /**
     * Listeners registered on KioskCore that implement this interface get start, failure and
     * finish events, each posted to the main thread.
     */
    public interface CarouselSyncListener extends KioskListener {
        void onStarted(CarouselSyncOperation task);

        void onFailed(CarouselSyncOperation task);

        void onFinished(CarouselSyncOperation task);
    }

    public CarouselSyncOperation(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // onStarted is posted to the main handler only when at least one listener is registered;
        // non-carousel listeners are skipped by the instanceof check.
        final List<KioskListener> listeners = this.app.getListeners();
        if (listeners.size() > 0) {
            this.app.getMainHandler().post(new Runnable() {
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof CarouselSyncListener) {
                            ((CarouselSyncListener) listener).onStarted(CarouselSyncOperation.this);
                        }
                    }
                }
            });
        }
        for (final String url : this.carouselUrls) {
            DownloadTask download = new DownloadTask(this.app);
            // Not resumable, so each sync fetches every feed in full.
            download.setResumable(false);
            download.setDownloadUrl(url);
            // The cache file name comes from the URL's hash code. For example, a URL hashing to
            // -42 is written to "<cacheDir>/carousel_-42.json". A null Locale keeps the number
            // unlocalized.
            download.setDestinationPath(String.format((Locale) null, "%s/carousel_%d.json", new Object[]{this.app.getContext().getCacheDir().getAbsolutePath(), Integer.valueOf(url.hashCode())}));
            download.setFallbackCallback(new Task.Callback() {
                @Override
                public void onSuccess(Task task, Object result) {
                    DownloadTask download = (DownloadTask) task;
                    onDownloadSuccess(download, (DownloadTask.DownloadResult) result);
                }

                @Override
                public void onFailure(Task task, TaskError error) {
                    DownloadTask download = (DownloadTask) task;
                    onDownloadFailure(download, error);
                }

                public void onDownloadSuccess(DownloadTask task, DownloadTask.DownloadResult result) {
                    // Pairs the downloaded path with the loop's URL captured by this callback, so
                    // saveToDatabase() can find the carousel by its source URL.
                    CarouselSyncOperation.this.downloadedFiles.add(new Pair(result.path, url));
                    CarouselSyncOperation.this.pendingDownloads.remove(task);
                    if (CarouselSyncOperation.this.pendingDownloads.size() == 0) {
                        if (!CarouselSyncOperation.this.hadFailure) {
                            CarouselSyncOperation.this.saveToDatabase();
                        } else {
                            CarouselSyncOperation.this.failUnknown();
                        }
                    }
                }

                public void onDownloadFailure(DownloadTask task, TaskError error) {
                    CarouselSyncOperation.this.hadFailure = true;
                    CarouselSyncOperation.this.pendingDownloads.remove(task);
                    if (CarouselSyncOperation.this.pendingDownloads.size() == 0) {
                        CarouselSyncOperation.this.failUnknown();
                    }
                }
            });
            this.pendingDownloads.add(download);
            this.app.postToMain(download);
        }
        // With no URLs the loop starts nothing and no callback will ever fire, so the result must
        // be delivered here.
        if (this.carouselUrls.size() == 0) {
            deliverResult(new CarouselSyncResult());
        }
    }

    /**
     * Posted to the background handler, where it reads downloadedFiles and writes Realm. One
     * transaction is used per file.
     */
    private void saveToDatabase() {
        this.app.getBackgroundHandler().post(new Runnable() {
            public void run() {
                Realm realm = RealmManager.getRealm();
                for (int i = 0; i < CarouselSyncOperation.this.downloadedFiles.size(); i++) {
                    Pair<String, String> filePathAndSourceUrl = (Pair) CarouselSyncOperation.this.downloadedFiles.get(i);
                    if (filePathAndSourceUrl.first == null || filePathAndSourceUrl.second == null) {
                        AppLog.error(CarouselSyncOperation.logTag(), "saveToDatabase() : filePathAndSourceUrl. first || second is null");
                        CarouselSyncOperation.this.failUnknown();
                    } else {
                        File filePath = new File((String) filePathAndSourceUrl.first);
                        String sourceUrl = (String) filePathAndSourceUrl.second;
                        realm.beginTransaction();
                        // Looks up the carousel by its source URL field, creating and tagging a
                        // new one if none exists. This gives one record per feed URL.
                        KCCarousel carousel = (KCCarousel) realm.where(KCCarousel.class).equalTo("mSourceUrl", sourceUrl).findFirst();
                        if (carousel == null) {
                            carousel = (KCCarousel) RealmHelper.createObject(realm, KCCarousel.class);
                            carousel.setSourceUrl(sourceUrl);
                        }
                        try {
                            // Reads the whole file with the platform default charset, parses it
                            // with JsonUtils.parseMap() and lets the carousel update itself inside
                            // the open transaction.
                            carousel.update(realm, JsonUtils.parseMap(org.apache.commons.io.IOUtils.toString(new FileInputStream(filePath), Charset.defaultCharset())));
                        } catch (IOException | com.google.gson.JsonSyntaxException exception) {
                            AppLog.error(CarouselSyncOperation.logTag(), exception.getLocalizedMessage());
                            CarouselSyncOperation.this.failUnknown();
                        }
                        realm.commitTransaction();
                    }
                }
                CarouselSyncOperation.this.deliverResult(new CarouselSyncResult());
            }
        });
    }

    @Override
    protected void onFinished() {
        final List<KioskListener> listeners = this.app.getListeners();
        if (listeners.size() > 0) {
            this.app.getMainHandler().post(new Runnable() {
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof CarouselSyncListener) {
                            // The presence of a task error decides whether each carousel listener
                            // receives onFailed or onFinished.
                            if (CarouselSyncOperation.this.getError() != null) {
                                ((CarouselSyncListener) listener).onFailed(CarouselSyncOperation.this);
                            } else {
                                ((CarouselSyncListener) listener).onFinished(CarouselSyncOperation.this);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the URL set used by execute(). It must be called before the task runs.
     */
    public void setCarouselUrls(Set<String> carouselUrls) {
        this.carouselUrls = carouselUrls;
    }
}
