package com.evdarix.lib.mlkc.operations;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;

import java.io.File;

/**
 * Operation in charge of preparing a release for reading, i.e. checking that
 * the release's content exists at its content path.
 */
public final class PrepareReleaseForReadingOperation extends Task<PrepareReleaseForReadingOperation, PrepareReleaseForReadingOperation.PreparedContent> {

    /**
     * Listener interface.
     */
    public interface PrepareListener extends KioskListener {

        public void onPrepareStarted(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status);

        public void onPrepareFailed(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status);

        public void onPrepareSucceeded(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease release, Status status);
    }

    /**
     * Data object that contains the properties relative to the prepared content.
     */
    public static class PreparedContent {

        /**
         * Content path of the release.
         */
        public final String contentPath;

        /**
         * Creates a new prepared content with the specified content path.
         *
         * @param contentPath The path that must be stored in this object.
         */
        public PreparedContent(String contentPath) {
            this.contentPath = contentPath;
        }
    }


    /**
     * Internal state.
     */
    private String releaseId;
    private final Status listener;


    /**
     * Creates a new prepare release for reading operation on the specified core instance.
     *
     * @param app The instance on which the operation must be performed.
     */
    public PrepareReleaseForReadingOperation(KioskCore app, Status listener) {
        // Listeners are called inline here, without posting to a handler.
        super(app, ExecutionThread.MAIN);
        // The Status given here is handed unchanged to every listener callback as the last
        // argument.
        this.listener = listener;
    }

    /**
     * Returns the KIOSK object-id of the release to prepare for reading.
     *
     * @return The KIOSK object-id of the release on which the preparation for reading will happen.
     */
    public String getReleaseId() {
        return releaseId;
    }

    /**
     * Sets the KIOSK object-id of the release that must be prepared for reading.
     *
     * @param releaseId The KIOSK object-id  of the release to prepare for reading.
     */
    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    @Override
    protected void execute() {
        Realm realm = RealmManager.getRealm();
        KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("objectId", releaseId).findFirst();
        if (release == null) {
            // onPrepareStarted is sent before every failure, with a null issue and release when
            // they cannot be resolved, so listeners always see a start before onPrepareFailed.
            notifyListenersStarted(null, null);
            fail("Cannot prepare issue release for reading because the release could not be found.");
            return;
        }

        final KCIssue issue = release.getParentIssue();
        if (issue == null) {
            notifyListenersStarted(null, release);
            fail("Cannot prepare issue release for reading because the parent issue could not be found.");
            return;
        }

        notifyListenersStarted(issue, release);

        // check if another preparing operation for the same release is running
        PrepareReleaseForReadingOperation otherOperation = KCIssueRelease.getCurrentPrepareForReadingOperation(release);
        // Another operation registered for the same release makes this one fail. Finding itself
        // registered is allowed.
        if (otherOperation != null && otherOperation != this) {
            fail("Cannot prepare issue release for reading because a prepare operation is already running for it.");
            return;
        }

        if (release.getContentPath() == null) {
            fail("The release doesn't have a content path.");
            return;
        }

        // Either a directory or a single file at the content path counts as ready; its contents
        // are not checked.
        if (new File(release.getContentPath()).isDirectory() || new File(release.getContentPath()).isFile()) {
            deliverResult(new PreparedContent(release.getContentPath()));
        }
        else {
            fail("No file exist at release content path: " + release.getContentPath());
        }
    }

    private void notifyListenersStarted(KCIssue issue, KCIssueRelease release) {
        for (KioskListener listener : app.getListeners())
            if (listener instanceof PrepareListener)
                ((PrepareListener) listener).onPrepareStarted(this, issue, release, this.listener);
    }

    @Override
    protected void onFinished() {

        // The release is looked up again by id, so listeners may get a null issue and release when
        // the lookup also failed in execute.
        Realm realm = RealmManager.getRealm();
        KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("objectId", releaseId).findFirst();
        KCIssue issue = (release != null) ? release.getParentIssue() : null;

        if (getError() != null) {
            for (KioskListener listener : app.getListeners())
                if (listener instanceof PrepareListener)
                    ((PrepareListener) listener).onPrepareFailed(this, issue, release, this.listener);
        }
        else {
            for (KioskListener listener : app.getListeners())
                if (listener instanceof PrepareListener)
                    ((PrepareListener) listener).onPrepareSucceeded(this, issue, release, this.listener);
        }
    }
}
