/*
 * Turns download and install progress for an issue into preview updates on a title view, and opens
 * the issue once installation finishes. The view is held through a weak reference, so each
 * callback reads it once and skips the update if it has been collected. Every callback calls
 * showPreview with true as the first argument. The second argument is true when work starts or
 * progresses (onStarted, onProgress, onInstallStarted) and false when it ends by error,
 * cancellation, completion or install failure or success. Only onInstallCompleted does more than
 * update the view.
 */
package com.evdarix.mlks.module.kiosk.title.download;

import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.kiosk.title.TitleContract;

import java.lang.ref.WeakReference;

public class TitleDownloadListener implements IssueReleaseDownloadOperation.IssueReleaseDownloadListener, InstallIssueReleaseOperation.InstallListener {
    /**
     * Strong reference, unlike the view; it is used only to open the issue after installation
     * completes.
     */
    private final BaseKioskActivity activity;
    /**
     * May be cleared at any time, so every callback reads it into a local once and checks that
     * local for null.
     */
    private final WeakReference<TitleContract.TitleView> viewRef;

    public TitleDownloadListener(BaseKioskActivity activity, WeakReference<TitleContract.TitleView> viewRef) {
        this.activity = activity;
        this.viewRef = viewRef;
    }

    @Override
    public void onStarted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, true);
        }
    }

    @Override
    public void onProgress(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, long content, long resource, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, true);
        }
    }

    @Override
    public void onError(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, false);
        }
    }

    @Override
    public void onCancelled(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, false);
        }
    }

    @Override
    public void onCompleted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, false);
        }
    }

    @Override
    public void onInstallStarted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, true);
        }
    }

    @Override
    public void onInstallFailed(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, false);
        }
    }

    @Override
    public void onInstallCompleted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        TitleContract.TitleView view = viewRef.get();
        if (view != null) {
            view.showPreview(true, false);
        }

        // Open the installed issue
        if (issue != null) {
            // Runs even if the view is gone, since it needs only the activity and issue; a null
            // issue skips opening.
            LibraryActions.openIssue(activity, issue, Status.getEmpty());
        }

    }

}
