package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.PrepareReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.RemoveIssueReleaseOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskReleaseTest {

    private static KCIssue issue(String mid) {
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private static KCIssueRelease.Status status(KCIssue issue) {
        return KCIssueRelease.getStatus(KCIssue.getReleaseWithFormat(issue, "x-ml-pdf"));
    }

    /** Installed: the release is available and its downloaded archive deleted. */
    private static boolean installed(KCIssue issue) {
        KCIssueRelease release = KCIssue.getReleaseWithFormat(issue, "x-ml-pdf");
        return KCIssueRelease.getStatus(release) == KCIssueRelease.Status.AVAILABLE
                && !new File(release.getTemporaryDownloadPath(), "download.complete").exists();
    }

    private static Kiosk.Heard listen(KioskCore core) {
        return Kiosk.listen(core, IssueReleaseDownloadOperation.IssueReleaseDownloadListener.class, InstallIssueReleaseOperation.InstallListener.class,
                PrepareReleaseForReadingOperation.PrepareListener.class, RemoveIssueReleaseOperation.RemoveReleaseListener.class);
    }

    @Test
    public void aFreeIssueIsDownloadedInstalledOpenedAndRemoved() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        Kiosk.Heard heard = listen(core);
        KCIssue issue = issue("I-COURIER-0501");
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue));
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, status(issue));

        KCIssue.requestContent(core, issue, null, Status.getEmpty());
        Kiosk.await(core, () -> installed(issue));

        KCIssueRelease release = KCIssue.getDefaultRelease(core, issue);
        assertTrue(heard.names.contains("onCompleted"));
        assertTrue(issue.getInLibrary());
        assertEquals("x-ml-pdf", KioskServer.recorded("ticket.create").get(0).get("format"));
        assertTrue(new File(release.getContentPath(), "manifest.xml").isFile());

        KCIssue.requestContent(core, issue, null, Status.getEmpty());
        Kiosk.await(core, () -> heard.names.contains("onPrepareSucceeded"));
        PrepareReleaseForReadingOperation prepare = (PrepareReleaseForReadingOperation) heard.args.get("onPrepareSucceeded")[0];
        assertEquals(release.getContentPath(), prepare.getResult().contentPath);

        String content = release.getContentPath();
        KCIssue.removeContent(core, issue, null);
        Kiosk.await(core, () -> heard.names.contains("onRemoveSucceeded"));
        assertFalse(new File(content).exists());
        assertNull(release.getContentPath());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(release));
        assertFalse(issue.getInLibrary());
    }

    @Test
    public void aQueuedDownloadPausesAndResumes() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        Kiosk.Heard heard = listen(core);
        KCIssue issue = issue("I-COURIER-0501");

        KCIssue.requestContent(core, issue, null, Status.getEmpty());
        shadowOf(core.getBackgroundHandler().getLooper()).idle();
        assertEquals(KCIssueRelease.Status.QUEUED, status(issue));
        KCIssue.requestContent(core, issue, null, Status.getEmpty());
        Kiosk.await(core, () -> heard.names.contains("onCancelled"));
        assertEquals(KCIssueRelease.Status.PAUSED, status(issue));
        assertTrue(KioskServer.recorded("ticket.create").isEmpty());

        KCIssue.requestContent(core, issue, null, Status.getEmpty());
        Kiosk.await(core, () -> installed(issue));
    }

    @Test
    public void aPaidIssueWithoutARightGetsNoTicket() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        Kiosk.Heard heard = listen(core);
        KCIssue issue = issue("I-TECH-0601");
        // owned on this device only, as a right the server no longer knows would leave it
        Realm realm = RealmManager.getRealm();
        realm.beginTransaction();
        issue.setHasRight(true);
        KCIssue.computeStatus(issue);
        realm.commitTransaction();

        KCIssueRelease.download(core, KCIssue.getDefaultRelease(core, issue), Status.getEmpty());
        Kiosk.await(core, () -> heard.names.contains("onError"));

        assertEquals(KCIssueRelease.Status.PAUSED, status(issue));
        assertEquals(403, ((IssueReleaseDownloadOperation) heard.args.get("onError")[0]).getError().code);
    }
}
