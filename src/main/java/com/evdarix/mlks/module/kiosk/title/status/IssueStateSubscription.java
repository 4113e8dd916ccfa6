/*
 * Holds the three listeners one subscriber registered for an issue and removes them from the
 * dispatcher when RxJava disposes the stream. After dispose every reference is dropped and
 * isDisposed reports true.
 */
package com.evdarix.mlks.module.kiosk.title.status;

import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;

import io.reactivex.disposables.Disposable;

public class IssueStateSubscription implements Disposable {

    private KCIssue issue;
    private IssueEventDispatcher dispatcher;
    private KCIssue.ContextListener issueListener;
    private IssueReleaseDownloadOperation.IssueReleaseDownloadListener downloadListener;
    private KCIssueRelease.ContextListener releaseListener;
    /**
     * Starts from the constructor argument and only turns true inside dispose.
     */
    private boolean disposed;

    public IssueStateSubscription(KCIssue issue,
                                  IssueEventDispatcher dispatcher,
                                  KCIssue.ContextListener issueListener,
                                  IssueReleaseDownloadOperation.IssueReleaseDownloadListener downloadListener,
                                  KCIssueRelease.ContextListener releaseListener,
                                  boolean disposed) {

        this.issue = issue;
        this.dispatcher = dispatcher;
        this.issueListener = issueListener;
        this.downloadListener = downloadListener;
        this.releaseListener = releaseListener;
        this.disposed = disposed;

    }

    // Unregisters all listeners and drops the references
    @Override
    public void dispose() {

        // A null dispatcher means dispose already ran, so a second call returns at once instead of
        // removing listeners twice or dereferencing the cleared fields.
        if (dispatcher == null) {
            return;
        }

        dispatcher.removeIssueListener(issue, issueListener);
        dispatcher.removeIssueListener(issue, downloadListener);
        dispatcher.removeIssueListener(issue, releaseListener);

        disposed = true;

        // Clearing the fields releases the issue, the dispatcher and the listeners, which capture
        // the emitter and the activity, even while this disposable is still referenced.
        issue = null;
        dispatcher = null;
        issueListener = null;
        downloadListener = null;
        releaseListener = null;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

}
