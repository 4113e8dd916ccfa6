/*
 * Fans out kiosk core callbacks to listeners registered per issue and per release format. The
 * single instance registers itself with the KioskCore when created, then receives download,
 * install, prepare, remove and status-change events. Each release event goes first to listeners
 * added with addIssueListener whose runtime type matches the event, then to listeners added
 * through addReleaseListener or addFormatListener for the same issue and release format. An
 * issue's own status change instead reaches, in its second stage, every listener added through
 * those two methods for that issue, whatever the format.
 */
package com.evdarix.mlks.core.util.listeners;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.PrepareReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.RemoveIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation.IssueReleaseDownloadListener;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation.InstallListener;
import com.evdarix.lib.mlkc.operations.PrepareReleaseForReadingOperation.PrepareListener;
import com.evdarix.lib.mlkc.operations.RemoveIssueReleaseOperation.RemoveReleaseListener;
import com.evdarix.lib.mlkc.util.collections.ListenerSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue events dispatcher
 */
public final class IssueEventDispatcher implements KioskListener, IssueReleaseDownloadOperation.IssueReleaseDownloadListener, InstallIssueReleaseOperation.InstallListener, PrepareReleaseForReadingOperation.PrepareListener, RemoveIssueReleaseOperation.RemoveReleaseListener, KCIssue.ContextListener, KCIssueRelease.ContextListener {

    private final static String TAG = IssueEventDispatcher.class.getSimpleName();

    /**
     * Set lazily by getInstance; being private and never reset in this class, it lasts as long as
     * the class stays loaded.
     */
    private static IssueEventDispatcher instance;

    /**
     * Keyed by issue object id, an underscore and the release format, so id "42" with format "pdf"
     * gives key "42_pdf"; only the release-scoped events read it.
     */
    private final Map<String, ListenerSet<KioskListener>> releaseListeners = new HashMap<>();
    /**
     * Keyed by issue object id; a plain list, so adding the same listener twice makes it receive
     * each matching event twice, and one removeIssueListener call drops only one copy.
     */
    private final Map<String, List<KioskListener>> issueListeners = new HashMap<>();
    /**
     * Register all kind of listeners per issue
     */
    private final Map<String, ListenerSet<KioskListener>> allIssueListeners = new HashMap<>();

    /**
     * Registering with the kiosk is what makes the core call the event methods below.
     */
    private IssueEventDispatcher(KioskCore kiosk) {
        kiosk.addListener(this);
    }

    /**
     * The kiosk argument matters only on the first call; later calls return the existing instance
     * even when given a different KioskCore.
     */
    public static IssueEventDispatcher getInstance(KioskCore kiosk) {
        if (instance == null) {
            instance = new IssueEventDispatcher(kiosk);
        }
        return instance;
    }

    /**
     * Creates the issue's list on first registration; lists stay in the map even after removals
     * empty them.
     */
    public void addIssueListener(KCIssue issue, KioskListener listener) {
        List<KioskListener> listeners = issueListeners.get(issue.getObjectId());
        if (listeners != null) {
            listeners.add(listener);
        } else {
            listeners = new ArrayList<>();
            listeners.add(listener);
            issueListeners.put(issue.getObjectId(), listeners);
        }
    }

    /**
     * A null issue or listener is ignored; only the issue-level list is touched, not the sets
     * filled by addReleaseListener or addFormatListener.
     */
    public void removeIssueListener(KCIssue issue, KioskListener listener) {
        if (issue == null || listener == null) {
            return;
        }
        List<KioskListener> listeners = issueListeners.get(issue.getObjectId());
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A null release yields a null format, so the listener joins only the per-issue set and hears
     * issue status changes but no release events.
     */
    public void addReleaseListener(KCIssue issue, KCIssueRelease release, KioskListener listener) {
        final String format = (release != null) ? release.getFormat() : null;
        addFormatListener(issue, format, listener);
    }

    public void addFormatListener(KCIssue issue, String format, KioskListener listener) {
        // With a format, the listener joins the set for this issue and format, which the release
        // events find by rebuilding the same key.
        if (format != null) {
            ListenerSet<KioskListener> listeners = releaseListeners.get(issue.getObjectId() + "_" + format);
            if (listeners == null) {
                listeners = new ListenerSet<>();
                releaseListeners.put(issue.getObjectId() + "_" + format, listeners);
            }
            listeners.add(listener);
        }
        // This per-issue set, allIssueListeners, is filled whether or not a format was given, and
        // only contextDidChangeStatusOfIssue reads it.
        ListenerSet<KioskListener> listeners = allIssueListeners.get(issue.getObjectId());
        if (listeners == null) {
            listeners = new ListenerSet<>();
            allIssueListeners.put(issue.getObjectId(), listeners);
        }
        listeners.add(listener);
    }

    /**
     * Runs cleanUp, then copies the set so callbacks may add or remove listeners without
     * disturbing the caller's loop; a null set, or any Throwable from cleanUp or the copy, gives
     * null, which callers treat as no listeners.
     */
    private List<KioskListener> snapshotListeners(ListenerSet<KioskListener> listeners) {
        List<KioskListener> listenersForEvent = null;
        if (listeners != null) {
            try {
                listeners.cleanUp();
                listenersForEvent = new ArrayList<>(listeners);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return listenersForEvent;
    }

    /**
     * Filters the issue-level list by runtime type into a new list, or returns the shared empty
     * list for a null issue or one with no registrations; because the result is a copy, callbacks
     * may change issue registrations mid-loop.
     */
    private <L extends KioskListener> List<L> getListenersOfType(KCIssue issue, Class<L> listenerClass) {
        final List<L> results;
        if (issue != null) {
            List<KioskListener> listeners = issueListeners.get(issue.getObjectId());
            if (listeners != null) {
                results = new ArrayList<>();
                for (KioskListener listener : listeners) {
                    if (listenerClass.isInstance(listener)) {
                        results.add(listenerClass.cast(listener));
                    }
                }
            } else {
                results = Collections.emptyList();
            }
        } else {
            results = Collections.emptyList();
        }
        return results;
    }

    /////////////////
    /// KIOSKCORE EVENTS
    /////////////////

    @Override
    public void onStarted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        // Issue-level listeners are told first; a listener registered both by issue and by format
        // receives this call twice.
        for (IssueReleaseDownloadListener listener : getListenersOfType(issue, IssueReleaseDownloadListener.class)) {
            listener.onStarted(operation, issue, release, status);
        }
        // The format-keyed stage needs both objects because its key joins issue.getObjectId() with
        // release.getFormat(); with a null release only issue-level listeners hear the event, and
        // with a null issue nobody does.
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    // The set may hold any kind of KioskListener, so the type check skips those
                    // that do not handle downloads.
                    if (l != null && l instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) l).onStarted(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Passes total and loaded through as given; no percentage is computed here, so loaded 512 of
     * total 2048 reaches listeners as those two numbers.
     */
    @Override
    public void onProgress(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, long total, long loaded, Status status) {
        for (IssueReleaseDownloadListener listener : getListenersOfType(issue, IssueReleaseDownloadListener.class)) {
            listener.onProgress(operation, issue, release, total, loaded, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) l).onProgress(operation, issue, release, total, loaded, status);
                    }
                }
            }
        }
    }

    /**
     * Exceptions from listener callbacks are not caught in either stage, so one throwing listener
     * stops delivery to the ones after it and propagates to the caller.
     */
    @Override
    public void onError(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (IssueReleaseDownloadListener listener : getListenersOfType(issue, IssueReleaseDownloadListener.class)) {
            listener.onError(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) l).onError(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Cancellation follows the same two stages, with every listener called synchronously on the
     * calling thread.
     */
    @Override
    public void onCancelled(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (IssueReleaseDownloadListener listener : getListenersOfType(issue, IssueReleaseDownloadListener.class)) {
            listener.onCancelled(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) l).onCancelled(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Release listeners are matched by issue and format, not by release identity, so a listener
     * added for one release hears completion of any release of that issue sharing its format.
     */
    @Override
    public void onCompleted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (IssueReleaseDownloadListener listener : getListenersOfType(issue, IssueReleaseDownloadListener.class)) {
            listener.onCompleted(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof IssueReleaseDownloadListener) {
                        ((IssueReleaseDownloadListener) l).onCompleted(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Removal events reach only RemoveReleaseListener implementations; download or install
     * listeners in the same lists are skipped by the type checks.
     */
    @Override
    public void onContentRemoved(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release) {
        for (RemoveReleaseListener listener : getListenersOfType(issue, RemoveReleaseListener.class)) {
            listener.onContentRemoved(operation, issue, release);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof RemoveReleaseListener) {
                        ((RemoveReleaseListener) l).onContentRemoved(operation, issue, release);
                    }
                }
            }
        }
    }

    /**
     * Called in the same two stages as onContentRemoved; the dispatcher keeps no record of earlier
     * events and forwards each call as it arrives.
     */
    @Override
    public void onRemoveSucceeded(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release) {
        for (RemoveReleaseListener listener : getListenersOfType(issue, RemoveReleaseListener.class)) {
            listener.onRemoveSucceeded(operation, issue, release);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof RemoveReleaseListener) {
                        ((RemoveReleaseListener) l).onRemoveSucceeded(operation, issue, release);
                    }
                }
            }
        }
    }

    /**
     * A failed removal goes to the same listeners as a success and likewise carries no Status,
     * since the remove callbacks take none.
     */
    @Override
    public void onRemoveFailed(RemoveIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release) {
        for (RemoveReleaseListener listener : getListenersOfType(issue, RemoveReleaseListener.class)) {
            listener.onRemoveFailed(operation, issue, release);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof RemoveReleaseListener) {
                        ((RemoveReleaseListener) l).onRemoveFailed(operation, issue, release);
                    }
                }
            }
        }
    }

    /**
     * Prepare events hand the core's Status object unchanged to PrepareListener implementations,
     * first issue-level, then format-level.
     */
    @Override
    public void onPrepareStarted(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (PrepareListener listener : getListenersOfType(issue, PrepareListener.class)) {
            listener.onPrepareStarted(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof PrepareListener) {
                        ((PrepareListener) l).onPrepareStarted(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Registrations are looked up afresh on each event, so a listener added after onPrepareStarted
     * still hears this success.
     */
    @Override
    public void onPrepareSucceeded(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (PrepareListener listener : getListenersOfType(issue, PrepareListener.class)) {
            listener.onPrepareSucceeded(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof PrepareListener) {
                        ((PrepareListener) l).onPrepareSucceeded(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * The release key is rebuilt from release.getFormat() at dispatch time, so a listener
     * registered for this issue under a different format string does not hear this failure.
     */
    @Override
    public void onPrepareFailed(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (PrepareListener listener : getListenersOfType(issue, PrepareListener.class)) {
            listener.onPrepareFailed(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof PrepareListener) {
                        ((PrepareListener) l).onPrepareFailed(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Install events go to InstallListener implementations, issue-level first, then those in the
     * set for this issue and format.
     */
    @Override
    public void onInstallStarted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (InstallListener listener : getListenersOfType(issue, InstallListener.class)) {
            listener.onInstallStarted(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof InstallListener) {
                        ((InstallListener) l).onInstallStarted(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Install failures carry the core's Status, and issue-level and format-level listeners receive
     * the same arguments.
     */
    @Override
    public void onInstallFailed(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (InstallListener listener : getListenersOfType(issue, InstallListener.class)) {
            listener.onInstallFailed(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            final List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof InstallListener) {
                        ((InstallListener) l).onInstallFailed(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Listeners stay registered after completion, since no event method removes entries from any
     * map.
     */
    @Override
    public void onInstallCompleted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        for (InstallListener listener : getListenersOfType(issue, InstallListener.class)) {
            listener.onInstallCompleted(operation, issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof InstallListener) {
                        ((InstallListener) l).onInstallCompleted(operation, issue, release, status);
                    }
                }
            }
        }
    }

    /////////////////
    /// ISSUE AND RELEASE EVENTS
    /////////////////

    @Override
    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease release, KCIssueRelease.Status status) {
        // Release status changes go to KCIssueRelease.ContextListener implementations registered
        // for the issue, then to those in the set for this issue and format.
        for (KCIssueRelease.ContextListener listener : getListenersOfType(issue, KCIssueRelease.ContextListener.class)) {
            listener.contextDidChangeStatusOfIssueRelease(issue, release, status);
        }
        if (issue != null && release != null) {
            List<KioskListener> listeners = snapshotListeners(releaseListeners.get(issue.getObjectId() + "_" + release.getFormat()));
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof KCIssueRelease.ContextListener) {
                        ((KCIssueRelease.ContextListener) l).contextDidChangeStatusOfIssueRelease(issue, release, status);
                    }
                }
            }
        }
    }

    /**
     * Unlike the release events, the second stage reads allIssueListeners, so every listener added
     * through addReleaseListener or addFormatListener for this issue, including those with a null
     * format, hears issue status changes.
     */
    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        for (KCIssue.ContextListener listener : getListenersOfType(issue, KCIssue.ContextListener.class)) {
            listener.contextDidChangeStatusOfIssue(issue, status);
        }
        if (issue != null) {
            // An issue with no such registrations gives a null set, which snapshotListeners turns
            // into null, so the loop is skipped.
            final ListenerSet<KioskListener> listenerSet = allIssueListeners.get(issue.getObjectId());
            final List<KioskListener> listeners = snapshotListeners(listenerSet);
            if (listeners != null) {
                for (KioskListener l : listeners) {
                    if (l != null && l instanceof KCIssue.ContextListener) {
                        ((KCIssue.ContextListener) l).contextDidChangeStatusOfIssue(issue, status);
                    }
                }
            }
        }
    }
}
