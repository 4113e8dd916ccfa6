/*
 * Lays out files and preferences in the form LegacyMigrationOperation reads, then builds the core
 * and waits for the migration. A fully downloaded issue must come back into the library with its
 * title, version and content path. An issue still downloading must not be carried over. The saved
 * credentials must yield an authenticated member.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.operations.LegacyMigrationOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskLegacyTest {

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent directories and replaces an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theOldAppsIssuesAndMemberComeBackIntoTheLibrary() throws Exception {
        // the old app's files and preferences, laid out as it left them
        Context context = RuntimeEnvironment.getApplication();
        File external = context.getExternalFilesDir(null);
        // The folder name is "issue" followed by the mid; the migrated release must point at this
        // path.
        File downloaded = new File(external, "downloadedIssues/issueI-WEEKEND-0504");
        write(new File(downloaded, "manifest.xml"), "<manifest><product href=\"issue\" readername=\"pdfreader\" readerversion=\"2\""
                + " type=\"x-ml-pdf\" encrypted=\"0\" title=\"Weekend Review\" subtitle=\"Issue 18\"/></manifest>");
        // An empty issue content directory beside the manifest.
        new File(downloaded, "issue").mkdirs();
        // Two issues: one available at progress 1, one still downloading at 0.5.
        write(new File(external, "library.data"), "{\"issues\": ["
                + "{\"mid\": \"I-WEEKEND-0504\", \"product_id\": \"com.evdarix.weekend.18\", \"status\": \"available\", \"progress\": 1, \"is_preview\": false},"
                + "{\"mid\": \"I-TECH-0601\", \"product_id\": \"com.evdarix.tech.42\", \"status\": \"downloading\", \"progress\": 0.5, \"is_preview\": false}]}");
        // commit writes synchronously, so the stored credentials are in place before the core
        // starts.
        context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE).edit()
                .putString("UserCredentials", "{\"standard\": {\"login\": \"reader@newspaper.example\", \"password\": \"harbour-42\"}}").commit();

        // Started only after everything is written, so the migration finds it.
        KioskCore core = Kiosk.start();
        Kiosk.Heard heard = Kiosk.listen(core, LegacyMigrationOperation.MigrationListener.class);
        // The member is waited for alongside the migration event rather than assumed present when
        // it fires.
        Kiosk.await(core, () -> heard.names.contains("onMigrationCompleted") && KCMember.getMainAuthenticatedMember() != null);

        KCIssue issue = RealmManager.getRealm().where(KCIssue.class).equalTo("mid", "I-WEEKEND-0504").findFirst();
        assertTrue(issue.getInLibrary());
        assertEquals("V-WEEKEND", issue.getParentVersion().getMid());
        assertEquals("Weekend Review", issue.getParentVersion().getParentTitle().getName());
        assertEquals("Weekly", issue.getParentVersion().getParentTitle().getPeriodicity());
        KCIssueRelease release = KCIssue.getReleaseWithFormat(issue, "x-ml-pdf");
        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(release));
        assertEquals(downloaded.getPath(), release.getContentPath());
        // The issue that was still downloading is not migrated.
        assertNull(RealmManager.getRealm().where(KCIssue.class).equalTo("mid", "I-TECH-0601").findFirst());
        // The saved login yields the authenticated member M-1001.
        assertEquals("M-1001", KCMember.getMainAuthenticatedMember().getMid());
    }
}
