/*
 * Observer that records analytics events as small timestamped tag maps in an in-memory list and
 * uploads the list in batches through a StatsTask. onSubscribe sets enabled and starts a flush
 * timer, and APP_STOP also forces a flush. onError and onComplete clear enabled and dispose the
 * timer. A flush is attempted only when the list is non-empty and the device is online. The list
 * is cleared only after the task reports success, so failed or skipped uploads keep their entries
 * for the next attempt.
 */
package com.evdarix.mlks.core.events.listeners;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.StatsTask;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.Observer;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class StatsCollector implements Observer {

    private static final String LOG_TAG = StatsCollector.class.getSimpleName();

    private final BaseKioskActivity core;

    /**
     * Minute precision in UTC, with the timezone set in the constructor; the trailing Z is a
     * literal, so an entry logged at 14:05:59 UTC ends in T14:05Z with the seconds dropped.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);

    /**
     * Pending entries, each with optional tag1 to tag4 keys and a time key; shared by addEntry,
     * the timer flush and the success callback that clears it.
     */
    private final ArrayList<Map<String,Object>> entries = new ArrayList<>();

    /**
     * Set on subscribe and cleared on error or completion; read only by the flush timer's
     * repeatUntil.
     */
    private boolean enabled = false;

    private Disposable flushTimer;

    public StatsCollector(BaseKioskActivity core) {
        this.core = core;
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.enabled = true;
        // Flush the collected entries every five minutes while subscribed
        disposeFlushTimer();
        flushTimer = Flowable.interval(300000L, 300000L, TimeUnit.MILLISECONDS)
                .repeatUntil(new BooleanSupplier() {
                    @Override
                    public boolean getAsBoolean() throws Exception {
                        return enabled;
                    }
                })
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        flushEntries();
                    }
                });
    }

    @Override
    public void onNext(Object o) {
        handleEvent((AnalyticsEvent) o);
    }

    /**
     * Only the listed event types produce entries; reader events take their release from the event
     * info map and are ignored when it has no parent issue.
     */
    public void handleEvent(AnalyticsEvent event) {
        KCIssueRelease release;
        KCIssue issue;
        switch (event.getType()) {
            case APP_START:
                addEntry("APP_START", null, null, null);
                break;

            case APP_FIRST_START:
                addEntry("APP_FIRST_START", null, null, null);
                break;

            case APP_STOP:
                // Stopping the app sends what has been collected instead of waiting for the next
                // timer tick.
                flushEntries();
                break;

            case CORE_PRESENT_READER:
                 // The release info is required here; its parent issue's mid becomes tag2 and the
                 // release format becomes tag3.
                 release = (KCIssueRelease) event.getInfo().get("release");
                 issue = release.getParentIssue();
                if (issue != null) {
                    addEntry("APP_START_READER", issue.getMid(), release.getFormat(), null);
                }
                break;

            case READER_MOVE_TO_PAGE:
                release = (KCIssueRelease) event.getInfo().get("release");
                issue = release.getParentIssue();
                if (issue != null) {
                    // The page number becomes tag3 as text, so page 12 is stored as 12.
                    addEntry("READER_READ_PAGE", issue.getMid(), String.valueOf(((Integer) event.getInfo().get("page")).intValue()), null);
                }
                break;

            case READER_OPEN_ARTICLE:
                release = (KCIssueRelease) event.getInfo().get("release");
                issue = release.getParentIssue();
                if (issue != null) {
                    // The article map's mid value becomes tag3.
                    Map<String,Object> article = (Map<String,Object>) event.getInfo().get("article");
                    addEntry("READER_READ_ARTICLE", issue.getMid(), (String) article.get("mid"), null);
                }
                break;

            case READER_OPEN_LINK:
                release = (KCIssueRelease) event.getInfo().get("release");
                issue = release.getParentIssue();
                if (issue != null) {
                    String link = (String) event.getInfo().get("link");
                    addEntry("READER_OPEN_LINK", issue.getMid(), link, null);
                }
                break;

            case READER_OPEN_SLIDESHOW:
                release = (KCIssueRelease) event.getInfo().get("release");
                issue = release.getParentIssue();
                if (issue != null) {
                    String slideshowId = (String) event.getInfo().get("slideshow");
                    addEntry("READER_OPEN_SLIDESHOW", issue.getMid(), slideshowId, null);
                }
                break;

            case READER_OPEN_VIDEO:
                release = (KCIssueRelease) event.getInfo().get("release");
                issue = release.getParentIssue();
                if (issue != null) {
                    String videoId = (String) event.getInfo().get("video");
                    addEntry("READER_OPEN_VIDEO", issue.getMid(), videoId, null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {
        this.enabled= false;
        disposeFlushTimer();
    }

    @Override
    public void onComplete() {
        this.enabled = false;
        disposeFlushTimer();
    }

    private void disposeFlushTimer() {
        if (flushTimer != null) {
            flushTimer.dispose();
            flushTimer = null;
        }
    }

    /**
     * Null tags are omitted rather than stored as null, so APP_START yields a map holding only
     * tag1 and time.
     */
    private void addEntry(String tag1, String tag2, String tag3, String tag4) {
        Map<String,Object> entry = new HashMap<>();
        if (tag1 != null) {
            entry.put("tag1", tag1);
        }
        if (tag2 != null) {
            entry.put("tag2", tag2);
        }
        if (tag3 != null) {
            entry.put("tag3", tag3);
        }
        if (tag4 != null) {
            entry.put("tag4", tag4);
        }
        entry.put("time", dateFormat.format(new Date()));
        entries.add(entry);
    }

    private void flushEntries() {
        // Skipped flushes leave entries untouched; they are retried at the next tick or stop.
        if (!entries.isEmpty() && IssueUiUtils.isOnlineAvailable(this.core)) {
            KioskCore kioskCore = this.core.getPurchaseManager();
            StatsTask task = new StatsTask(kioskCore);
            // The whole pending list is handed to the task as its tags; entries are removed only
            // in onSuccess.
            task.setTags(entries);
            task.setCallback(new Task.Callback<StatsTask,StatsTask.StatsResult>() {
                @Override
                public void onSuccess(StatsTask task, StatsTask.StatsResult result) {
                    entries.clear();
                }

                @Override
                public void onFailure(StatsTask task, Task.TaskError error) {
                    // On failure the entries stay queued and are resent, together with any newer
                    // ones, on the next flush.
                    AppLog.error(LOG_TAG, "Error during stats aggregation.");
                }
            });
            kioskCore.postToMain(task);
        }
    }

}
