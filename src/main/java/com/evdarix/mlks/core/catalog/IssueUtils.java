/*
 * Looks up issues in the local Realm store. resolveBestIssue scans every stored issue with the
 * reference issue's mid and keeps the one whose default release has the highest status.
 * findLatestIssue uses VersionUtils.findCurrentVersion to pick the title's current version, then
 * returns that version's newest issue that is neither a preview nor an add-in. Both methods read
 * through RealmManager.getRealm().
 */
package com.evdarix.mlks.core.catalog;

import android.content.Context;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;
import io.realm.OrderedRealmCollection;
import io.realm.RealmResults;
import io.realm.Sort;

public final class IssueUtils {

    /**
     * Among the issues sharing the reference issue's mid, returns the one whose default
     * release has the highest status, or the reference issue when none is stored.
     */
    public static KCIssue resolveBestIssue(KioskCore core, KCIssue referenceIssue) {
        Realm realm = RealmManager.getRealm();

        // The sort is by position, highest first. So all.first() is the highest-positioned issue,
        // and it also wins any tie below.
        RealmResults<KCIssue> all = realm.where(KCIssue.class)
                .equalTo("mid", referenceIssue.getMid())
                .findAllSorted("position", Sort.DESCENDING);

        // With no stored match, the caller's own issue is returned unchanged rather than null.
        if (all.size() == 0) {
            return referenceIssue;
        }

        KCIssue bestIssue = all.first();
        // -1 is a floor. An issue without a default release also scores -1 and so never replaces
        // the pick. If no issue has a release, the highest-positioned issue is returned.
        int bestStatus = -1;

        for (KCIssue currentIssue : all) {
            int currentStatus = -1;

            KCIssueRelease defaultIssueRelease = KCIssue.getDefaultRelease(core, currentIssue);

            if (defaultIssueRelease != null) {
                currentStatus = KCIssueRelease.getStatus(defaultIssueRelease).toInt();
            }

            // The comparison is strict, so on equal statuses the earlier, higher-positioned issue
            // is kept. For example, statuses 2, 3, 3 in loop order select the second issue.
            if (currentStatus > bestStatus) {
                bestIssue = currentIssue;
                bestStatus = currentStatus;
            }
        }

        return bestIssue;
    }

    public static KCIssue findLatestIssue(Context context, KCTitle title) {
        // With no current version for the title, the method skips the query and returns null.
        KCVersion version = VersionUtils.findCurrentVersion(context, title);
        KCIssue latestIssue = null;

        if (version != null) {
            OrderedRealmCollection<KCIssue> issues = RealmManager.getRealm()
                    .where(KCIssue.class)
                    .equalTo("isPreview", false)
                    .equalTo("isAddIn", false)
                    .equalTo("parentVersion.objectId", version.getObjectId())
                    .findAll();

            // Newest date first, so first() is the latest regular issue; an empty result leaves
            // null.
            RealmResults<KCIssue> sortedIssues = issues.sort("date", Sort.DESCENDING);

            if (sortedIssues.size() > 0) {
                latestIssue = sortedIssues.first();
            }
        }

        return latestIssue;
    }
}
