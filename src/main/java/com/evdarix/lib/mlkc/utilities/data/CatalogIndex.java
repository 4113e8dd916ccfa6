/*
 * Builds in-memory HashMap indexes over Realm catalog objects so callers can look things up by mid
 * or by a parent object's objectId without querying again. Methods that take a Realm run one query
 * and fold the results into flat or two-level maps. Methods that take a map reduce those nested
 * maps to their inCatalog members. versionsByMidAndTitle feeds inCatalogVersionsByTitle,
 * issuesByParentVersionAndMid feeds filterInCatalogIssues, and the preview and add-in indexes feed
 * collectInCatalogIssues and collectInCatalogAddIns. Map values are the objects returned by the
 * Realm queries themselves.
 */
package com.evdarix.lib.mlkc.utilities.data;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to produce HashMaps on different data types (most things are mid-indexed)
 */

public final class CatalogIndex {

    /**
     * Keyed by mid. If two titles share a mid, put overwrites, so the one iterated last wins.
     */
    public static Map<String, KCTitle> titlesByMid(Realm realm) {

        RealmResults<KCTitle> titles = realm.where(KCTitle.class).findAll();
        Map<String, KCTitle> titlesByMid = new HashMap<String, KCTitle>();

        for (KCTitle title : titles) {
            titlesByMid.put(title.getMid(), title);
        }

        return titlesByMid;
    }

    /**
     * Two-level index: the outer key is the version's mid and the inner key is the objectId of its
     * parent title. Example: V1 (mid m1, title T1) and V2 (mid m1, title T2) give {m1: {T1: V1,
     * T2: V2}}. A version with no parent title still creates an empty inner map for its mid but is
     * not itself stored.
     */
    public static Map<String, Map<String, KCVersion>> versionsByMidAndTitle(Realm realm) {

        Map<String, Map<String, KCVersion>> versionsByMidAndTitle = new HashMap<String, Map<String, KCVersion>>();

        RealmResults<KCVersion> versions = realm.where(KCVersion.class).findAll();

        for (KCVersion title : versions) {

            String mid = title.getMid();

            Map<String, KCVersion> byTitleAndMid = versionsByMidAndTitle.get(mid);
            if (byTitleAndMid == null) {
                byTitleAndMid = new HashMap<String, KCVersion>();
                versionsByMidAndTitle.put(mid, byTitleAndMid);
            }

            KCTitle parentTitle = title.getParentTitle();
            if (parentTitle != null) {
                byTitleAndMid.put(parentTitle.getObjectId(), title);
            }
        }

        return versionsByMidAndTitle;
    }

    /**
     * Drops the mid level of versionsByMidAndTitle and groups in-catalog versions by parent title
     * objectId. From {m1: {T1: V1, T2: V2}, m2: {T1: V3}} with all in catalog, the result is {T1:
     * [V1, V3], T2: [V2]}. List order follows HashMap iteration, so it is not defined. A title
     * with no in-catalog version gets no key at all.
     */
    public static Map<String, List<KCVersion>> inCatalogVersionsByTitle(Map<String, Map<String, KCVersion>> versionsByMidAndTitle) {

        Map<String, List<KCVersion>> inCatalogVersionsByTitle = new HashMap<String, List<KCVersion>>();

        for (Map<String, KCVersion> versionsByTitle : versionsByMidAndTitle.values()) {
            Set<String> titleIds = versionsByTitle.keySet();
            for (String titleId : titleIds) {
                KCVersion version = versionsByTitle.get(titleId);
                if (version.getInCatalog()) {
                    List<KCVersion> inCatalog = inCatalogVersionsByTitle.get(titleId);
                    if (inCatalog == null) {
                        inCatalog = new ArrayList<KCVersion>();
                        inCatalogVersionsByTitle.put(titleId, inCatalog);
                    }
                    inCatalog.add(version);
                }
            }
        }

        return inCatalogVersionsByTitle;
    }

    // issues by parent version id
    // does not filter out inCatalog issues
    public static Map<String, List<KCIssue>> issuesByParentVersion(Realm realm) {

        Map<String, List<KCIssue>> issuesByParentVersion = new HashMap<String, List<KCIssue>>();

        // The query already excludes issues without a parent version, so the null checks below
        // guard the same case. The lookup-then-create steps act as get-or-create of one list per
        // parent objectId.
        RealmResults<KCIssue> issues = realm.where(KCIssue.class).isNotNull("parentVersion").findAll();

        for (KCIssue issue : issues) {

            List<KCIssue> byParentVersion = (issue.getParentVersion() != null) ? issuesByParentVersion.get(issue.getParentVersion().getObjectId()) : null;
            if (byParentVersion == null) {
                byParentVersion = new ArrayList<KCIssue>();
                if (issue.getParentVersion() != null) {
                    issuesByParentVersion.put(issue.getParentVersion().getObjectId(), byParentVersion);
                }
            }

            byParentVersion.add(issue);
        }

        return issuesByParentVersion;
    }

    /**
     * Same grouping as issuesByParentVersion, but the inner level is a map keyed by issue mid. Two
     * issues with the same mid under one version therefore collapse to whichever is iterated last.
     */
    public static Map<String, Map<String, KCIssue>> issuesByParentVersionAndMid(Realm realm) {

        Map<String, Map<String, KCIssue>> issuesByParentVersionAndMid = new HashMap<String, Map<String, KCIssue>>();

        RealmResults<KCIssue> issues = realm.where(KCIssue.class).isNotNull("parentVersion").findAll();

        for (KCIssue issue : issues) {

            Map<String, KCIssue> byParentVersionAndMid = (issue.getParentVersion() != null) ? issuesByParentVersionAndMid.get(issue.getParentVersion().getObjectId()) : null;
            if (byParentVersionAndMid == null) {
                byParentVersionAndMid = new HashMap<String, KCIssue>();
                if (issue.getParentVersion() != null) {
                    issuesByParentVersionAndMid.put(issue.getParentVersion().getObjectId(), byParentVersionAndMid);
                }
            }

            byParentVersionAndMid.put(issue.getMid(), issue);
        }

        return issuesByParentVersionAndMid;
    }

    /**
     * Keeps the version-then-mid shape but holds only in-catalog issues. The inner map is created
     * lazily on the first match, so a version whose issues are all out of catalog is left out
     * entirely rather than mapped to an empty map.
     */
    public static Map<String, Map<String, KCIssue>> filterInCatalogIssues(Map<String, Map<String, KCIssue>> items) {

        Map<String, Map<String, KCIssue>> inCatalogItems = new HashMap<String, Map<String, KCIssue>>();

        for (String versionId : items.keySet()) {
            Map<String, KCIssue> byMid = items.get(versionId);
            Map<String, KCIssue> newByMid = null;
            for (KCIssue item : byMid.values()) {
                if (item.getInCatalog()) {
                    if (newByMid == null) {
                        newByMid = new HashMap<String, KCIssue>();
                        inCatalogItems.put(versionId, newByMid);
                    }
                    newByMid.put(item.getMid(), item);
                }
            }
        }

        return inCatalogItems;
    }

    // Indexes mid, preview issues by their parent issue
    public static Map<String, Map<String, KCIssue>> previewIssuesByParent(Realm realm) {

        Map<String, Map<String, KCIssue>> previewIssuesByParent = new HashMap<String, Map<String, KCIssue>>();

        // Outer key is the objectId of previewParentIssue and inner key is the preview issue's own
        // mid. Only issues flagged isPreview that have a non-null previewParentIssue are read.
        RealmResults<KCIssue> issues = realm.where(KCIssue.class).equalTo("isPreview", true).isNotNull("previewParentIssue").findAll();
        for (KCIssue issue : issues) {
            Map<String, KCIssue> byMid = (issue.getPreviewParentIssue() != null) ? previewIssuesByParent.get(issue.getPreviewParentIssue().getObjectId()) : null;
            if (byMid == null) {
                byMid = new HashMap<String, KCIssue>();
                if (issue.getPreviewParentIssue() != null) {
                    previewIssuesByParent.put(issue.getPreviewParentIssue().getObjectId(), byMid);
                }
            }
            byMid.put(issue.getMid(), issue);
        }

        return previewIssuesByParent;
    }

    /**
     * Discards the parent level and groups in-catalog issues by their own mid. The same mid under
     * several parents yields one list entry per parent. Example: {P1: {a: I1}, P2: {a: I2, b: I3}}
     * with all in catalog gives {a: [I1, I2], b: [I3]}.
     */
    public static Map<String, List<KCIssue>> collectInCatalogIssues(Map<String, Map<String, KCIssue>> items) {

        Map<String, List<KCIssue>> inCatalogItems = new HashMap<String, List<KCIssue>>();

        for (Map<String, KCIssue> byMidAndParent : items.values()) {
            Set<String> mids = byMidAndParent.keySet();
            for (String mid : mids) {
                KCIssue item = byMidAndParent.get(mid);
                if (item.getInCatalog()) {
                    List<KCIssue> inCatalog = inCatalogItems.get(mid);
                    if (inCatalog == null) {
                        inCatalog = new ArrayList<KCIssue>();
                        inCatalogItems.put(mid, inCatalog);
                    }
                    inCatalog.add(item);
                }
            }
        }

        return inCatalogItems;
    }

    // Indexes mid, add-in issues by their parent issue
    public static Map<String, Map<String, KCIssue>> addInIssuesByParent(Realm realm) {

        Map<String, Map<String, KCIssue>> addInIssuesByParent = new HashMap<String, Map<String, KCIssue>>();

        // Outer key is the addInParentIssue objectId and inner key is the add-in's mid. Only
        // issues flagged isAddIn that have a non-null addInParentIssue are read.
        RealmResults<KCIssue> addInIssues = realm.where(KCIssue.class).equalTo("isAddIn", true).isNotNull("addInParentIssue").findAll();
        for (KCIssue addInIssue : addInIssues) {
            Map<String, KCIssue> byMid = (addInIssue.getAddInParentIssue() != null) ? addInIssuesByParent.get(addInIssue.getAddInParentIssue().getObjectId()) : null;
            if (byMid == null) {
                byMid = new HashMap<String, KCIssue>();
                if (addInIssue.getAddInParentIssue() != null) {
                    addInIssuesByParent.put(addInIssue.getAddInParentIssue().getObjectId(), byMid);
                }
            }
            byMid.put(addInIssue.getMid(), addInIssue);
        }

        return addInIssuesByParent;
    }

    /**
     * Same grouping as collectInCatalogIssues, applied to the add-in index from
     * addInIssuesByParent. Each result list holds one issue per parent that has that mid in
     * catalog.
     */
    public static Map<String, List<KCIssue>> collectInCatalogAddIns(Map<String, Map<String, KCIssue>> items) {

        Map<String, List<KCIssue>> inCatalogItems = new HashMap<>();

        for (Map<String, KCIssue> byMidAndParent : items.values()) {
            Set<String> mids = byMidAndParent.keySet();
            for (String mid : mids) {
                KCIssue item = byMidAndParent.get(mid);
                if (item.getInCatalog()) {
                    List<KCIssue> inCatalog = inCatalogItems.get(mid);
                    if (inCatalog == null) {
                        inCatalog = new ArrayList<>();
                        inCatalogItems.put(mid, inCatalog);
                    }
                    inCatalog.add(item);
                }
            }
        }

        return inCatalogItems;
    }

    /**
     * The inner key is the release format, so each parent issue maps to at most one release per
     * format. A later release with the same format replaces an earlier one in query iteration
     * order.
     */
    public static Map<String, Map<String, KCIssueRelease>> releasesByParentIssue(Realm realm) {

        Map<String, Map<String, KCIssueRelease>> byParentIssue = new HashMap<>();

        RealmResults<KCIssueRelease> issues = realm.where(KCIssueRelease.class).isNotNull("parentIssue").findAll();

        for (KCIssueRelease release : issues) {

            KCIssue parent = release.getParentIssue();

            Map<String, KCIssueRelease> byFormat = (parent != null) ? byParentIssue.get(parent.getObjectId()) : null;
            if (byFormat == null) {
                byFormat = new HashMap<String, KCIssueRelease>();
                if (parent != null) {
                    byParentIssue.put(parent.getObjectId(), byFormat);
                }
            }

            byFormat.put(release.getFormat(), release);
        }

        return byParentIssue;
    }

    /**
     * Keyed by mid. Rights sharing a mid resolve to the last one iterated.
     */
    public static Map<String, KCRight> rightsByMid(Realm realm) {

        RealmResults<KCRight> rights = realm.where(KCRight.class).findAll();
        Map<String, KCRight> indexed = new HashMap<>();

        for (KCRight right : rights) {
            indexed.put(right.getMid(), right);
        }

        return indexed;
    }

}
