/*
 * Fetches the member's rights from the remote "right"/"retrieve" API and merges them into the
 * local Realm store of titles, versions, issues, releases and add-in issues. execute posts a
 * started notification to RightsListener instances on the main handler, then builds the request on
 * the background handler and hands it to app.postToMain. The success callback hops back to the
 * background handler, reloads the lookup caches with loadCaches and walks the payload inside one
 * Realm transaction, calling syncReleases and syncAddIns for each issue. The cache fields are
 * shared by these methods and reflect the store as it was when loadCaches ran. onFinished reports
 * success or failure to listeners depending on whether a result was delivered.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.CatalogIndex;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asynchronous task to fetch online rights
 */
@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda", "ConstantConditions"})
public final class RightsSyncTask extends Task<RightsSyncTask, RightsSyncTask.RightsResult> {

    // LOG TAG
    private static final String TAG = RightsSyncTask.class.getSimpleName();

    /**
     * Listener for RightsSyncTask
     */
    public interface RightsListener extends KioskListener {

        /**
         * Called when RightsSyncTask started
         *
         * @param task RightsSyncTask
         */
        void onSyncStarted(final RightsSyncTask task);

        /**
         * Called when RightsSyncTask succeeded
         *
         * @param task RightsSyncTask
         */
        void onSyncSucceeded(final RightsSyncTask task);

        /**
         * Called when RightsSyncTask failed
         *
         * @param task RightsSyncTask
         */
        void onSyncFailed(final RightsSyncTask task);
    }

    /**
     * Class to represent result of RightsSyncTask
     */
    public static class RightsResult {

    }

    // Caches
    private Map<String, KCTitle> titlesByMid = Collections.emptyMap();
    // Versions are read with the dotted key versionMid + "." + parent title objectId, so mid "v1"
    // under title object "t9" is looked up as "v1.t9".
    private Map<String, Map<String, KCVersion>> versionsByKey = Collections.emptyMap();
    // Issues grouped by parent version objectId; after a version's issue loop this tells which
    // locally stored issues the payload no longer lists.
    private Map<String, List<KCIssue>> issuesByVersionId = Collections.emptyMap();
    // Subset of catalogIssuesByKey produced by CatalogIndex.filterInCatalogIssues; tried first,
    // with the key version objectId + "." + issue mid.
    private Map<String, Map<String, KCIssue>> issuesByKey = Collections.emptyMap();
    // Unfiltered issue index with the same key shape as issuesByKey; it is the fallback before a
    // new KCIssue is created.
    private Map<String, Map<String, KCIssue>> catalogIssuesByKey = Collections.emptyMap();
    // Releases read with issue objectId + "." + format; the per-issue inner map, keyed by format,
    // is what pruning compares against the payload formats.
    private Map<String, Map<String, KCIssueRelease>> releasesByIssueId = Collections.emptyMap();
    // Add-in issues read with add-in mid + "." + parent issue objectId, mid first, the reverse
    // order of the issue keys.
    private Map<String, Map<String, KCIssue>> addInIssuesByKey = Collections.emptyMap();
    // Add-in issues per parent issue objectId, derived from addInIssuesByKey; entries missing from
    // a payload are flagged out of catalog.
    private Map<String, List<KCIssue>> addInIssuesByParentId = Collections.emptyMap();

    /**
     * Constructor
     *
     * @param app KioskCore
     */
    public RightsSyncTask(KioskCore app) {
        // Runs with ExecutionThread.BACKGROUND; the API call made inside execute is still handed
        // to app.postToMain.
        super(app, ExecutionThread.BACKGROUND);
    }

    // RightsSyncTask Execution
    @Override
    protected void execute() {
        // Tells the listeners that the sync is starting
        final List<KioskListener> listeners = this.app.getListeners();
        // No Runnable is posted when nobody is registered; otherwise the fetched list is iterated
        // on the main handler, so callbacks always run there.
        if (listeners.size() > 0) {
            this.app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        // Only RightsListener implementations receive onSyncStarted; other
                        // KioskListener types in the shared list are skipped.
                        if (listener instanceof RightsListener) {
                            ((RightsListener) listener).onSyncStarted(RightsSyncTask.this);
                        }
                    }
                }
            });
        }
        // Request building here and payload processing later both run through the background
        // handler, which matters because the realm opened below is captured and reused by the
        // response Runnable.
        this.app.getBackgroundHandler().post(new Runnable() {
            public void run() {
                // Realm instances are confined to the thread that opened them, which is why the
                // response handling below is posted back to this same background handler instead
                // of running on the callback's thread.
                final Realm realm = RealmManager.getRealm();
                // The duration logged at the end is measured from here, so it covers the network
                // round trip as well as the Realm merge.
                final long startTime = new Date().getTime();
                // Call API
                final ApiRequest request = new ApiRequest(app, "right", "retrieve");
                request.addParam("device_id", (Object) app.getSettings().getDeviceId(app));
                // Only the "x-ml-pdf" format is requested, passed as a one-element immutable set.
                request.addParam("accept_formats", Collections.singleton("x-ml-pdf"));
                request.addParam("with_release_format", true);
                request.addParam("with_add_ins", true);
                // Member parameters
                final KCMember member = KCMember.getMainAuthenticatedMember();
                // Member parameters are sent only for a main authenticated member with a non-empty
                // mid; without one the request carries the device parameters alone.
                if (member != null && SafeValues.isNonEmptyString(member.getMid())) {
                    Map<String, Object> memberParams = new HashMap<>();
                    memberParams.put("mid", member.getMid());
                    // The sync block with login credentials is added only when the settings report
                    // that a sync is needed.
                    if (app.getSettings().needsSync()) {
                        Map<String, Object> syncParams = new HashMap<>();
                        // cache_time is 60 * 60, that is 3600.
                        syncParams.put("cache_time", 60 * 60);
                        // authParams is put into syncParams before it is filled; the map is held
                        // by reference, so the puts below still reach the request.
                        final Map<String, Object> authParams = new HashMap<>();
                        syncParams.put("params", authParams);
                        authParams.put("login", member.getLogin());
                        // Password and additional params are put only when non-null, so absent
                        // values are left out of the map rather than sent as null.
                        if (KCMember.getPassword(member) != null) {
                            authParams.put("password", KCMember.getPassword(member));
                        }
                        if (KCMember.getAdditionalSyncParams(member) != null) {
                            authParams.put("params", KCMember.getAdditionalSyncParams(member));
                        }
                        memberParams.put("sync", syncParams);
                    }
                    // members is a list even though only the main member's entry is ever added.
                    List<Object> membersParams = new ArrayList<>();
                    membersParams.add(memberParams);
                    request.addParam("members", membersParams);
                }
                request.setCallback(new Callback() {
                    // Both callbacks cast the task to ApiRequest, the task type this callback is
                    // attached to.
                    public void onSuccess(Task task, Object result) {
                        handleResponse((ApiRequest) task, (ApiRequest.Result) result);
                    }
                    public void onFailure(Task task, TaskError result) {
                        handleError((ApiRequest) task, result);
                    }
                    public void handleResponse(final ApiRequest apiRequest, final ApiRequest.Result apiRequestResult) {
                        // Processing is posted back to the background handler so the captured
                        // realm is used on the thread that opened it.
                        app.getBackgroundHandler().post(new Runnable() {
                            public void run() {
                                // Load caches
                                loadCaches(realm);
                                // Begin realm transaction
                                realm.beginTransaction();
                                // Rights loop
                                @SuppressWarnings("unchecked") final List<Map<String, Object>> titleList = JsonPaths.getListOfMaps(apiRequestResult.value, "value");
                                // Caches are reloaded and the transaction opened before this
                                // check; when "value" yields no list, nothing is merged but the
                                // transaction is still committed and an empty RightsResult
                                // delivered, so listeners see success.
                                if(titleList != null ) {
                                    for (Map<String, Object> titleDict : titleList) {
                                        // Get title mid
                                        final String titleMid = JsonPaths.getNonEmptyString(titleDict, "mid");
                                        // An entry without a non-empty mid is logged with its raw
                                        // value and skipped; the rest of the list still syncs.
                                        if (titleMid == null) {
                                            AppLog.error(TAG, JsonPaths.getValue(titleDict, "mid") + " is not a valid title mid");
                                            continue;
                                        }
                                        // Get title
                                        KCTitle title = titlesByMid.get(titleMid);
                                        // Lookup order is cache, then a Realm query by mid, then
                                        // creation; the query also finds titles created earlier in
                                        // this same transaction, which the cache, built before it,
                                        // does not hold.
                                        if (title == null) {
                                            title = realm.where(KCTitle.class).equalTo("mid", titleMid).findFirst();
                                            if (title == null) {
                                                title = RealmHelper.createObject(realm, KCTitle.class);
                                                title.setMid(titleMid);
                                            }
                                        }
                                        // Fill up title data from payload
                                        if (titleDict.containsKey("title")) {
                                            // Each title field is written only when its key is
                                            // present, so a payload omitting "title" keeps the
                                            // stored name.
                                            title.setName(JsonPaths.getString(titleDict, "title"));
                                        }
                                        if (titleDict.containsKey("description")) {
                                            title.setInfo(JsonPaths.getNonEmptyString(titleDict, "description"));
                                        }
                                        if (titleDict.containsKey("periodicity")) {
                                            title.setPeriodicity(JsonPaths.getNonEmptyString(titleDict, "periodicity"));
                                        }
                                        // Versions loop
                                        @SuppressWarnings("unchecked") final List<Map<String, Object>> versionList = JsonPaths.getListOfMaps(titleDict, "versions");
                                        if(versionList != null) {
                                            for(Map<String, Object> versionDict : versionList) {
                                                // Get version mid
                                                final String versionMid = JsonPaths.getNonEmptyString(versionDict, "mid");
                                                if (versionMid == null) {
                                                    AppLog.error(TAG, JsonPaths.getValue(versionDict, "mid") + " is not a valid version mid");
                                                    continue;
                                                }
                                                // Get version
                                                KCVersion version = JsonPaths.getTyped(versionsByKey, versionMid + "." + title.getObjectId(), KCVersion.class);
                                                if (version == null) {
                                                    version = realm.where(KCVersion.class).equalTo("mid", versionMid).findFirst();
                                                    if (version == null) {
                                                        version = RealmHelper.createObject(realm, KCVersion.class);
                                                        version.setMid(versionMid);
                                                    }
                                                }
                                                // Fill up version data from payload
                                                if (versionDict.containsKey("name")) {
                                                    version.setName(JsonPaths.getNonEmptyString(versionDict, "name"));
                                                }
                                                // The parent is set on every pass, whether the
                                                // version came from the cache, the query or
                                                // creation.
                                                version.setParentTitle(title);
                                                // Mids of the issues found in the payload
                                                Set<String> remoteIssueIds = new HashSet<>();
                                                // Issues loop
                                                @SuppressWarnings("unchecked") final List<Map<String, Object>> issueList = JsonPaths.getListOfMaps(versionDict, "issues");
                                                // remoteIssueIds, filled at the end of each
                                                // successful iteration, is what the clean-up after
                                                // this loop compares against.
                                                if (issueList != null) {
                                                    for (Map<String, Object> issueDict : issueList) {
                                                        // Get issue mid
                                                        final String issueMid = JsonPaths.getNonEmptyString(issueDict, "mid");
                                                        if (issueMid == null) {
                                                            AppLog.error(TAG, JsonPaths.getValue(issueDict, "mid") + " is not a valid issue mid");
                                                            continue;
                                                        }
                                                        // Get issue
                                                        KCIssue issue = JsonPaths.getTyped(issuesByKey, version.getObjectId() + "." + issueMid, KCIssue.class);
                                                        if (issue == null) {
                                                            issue = JsonPaths.getTyped(catalogIssuesByKey, version.getObjectId() + "." + issueMid, KCIssue.class);
                                                            if (issue == null) {
                                                                issue = RealmHelper.createObject(realm, KCIssue.class);
                                                                issue.setMid(issueMid);
                                                            }
                                                        }
                                                        // Fill up issue data from payload
                                                        issue.setParentVersion(version);
                                                        // Being listed in the rights payload is what grants
                                                        // the right; issues of this version absent from it
                                                        // are revoked in the clean-up below.
                                                        issue.setHasRight(true);
                                                        if (issueDict.containsKey("name")) {
                                                            issue.setName(JsonPaths.getNonEmptyString(issueDict, "name"));
                                                        }
                                                        // The date is overwritten on every sync with
                                                        // whatever DateUtils.parse returns, even when the
                                                        // "date" key is absent.
                                                        final Date issueDate = DateUtils.parse(JsonPaths.getNonEmptyString(issueDict, "date"));
                                                        issue.setDate(issueDate);
                                                        final Number year = JsonPaths.getNumber(issueDict, "year");
                                                        final Number month = JsonPaths.getNumber(issueDict, "month");
                                                        final Number day = JsonPaths.getNumber(issueDict, "day");
                                                        // Explicit parts win only when all three are
                                                        // present; otherwise they come from the parsed date,
                                                        // and with neither they are cleared. With year 2021,
                                                        // month 3 and no day, the date branch is taken.
                                                        if (year != null && month != null && day != null) {
                                                            issue.setYear(year.intValue());
                                                            issue.setMonth(month.intValue());
                                                            issue.setDay(day.intValue());
                                                        } else if (issueDate != null) {
                                                            // Update y/m/d from date
                                                            int[] dateParts = DateUtils.toYmdParts(issueDate);
                                                            // dateParts holds year, month and day at indexes 0,
                                                            // 1 and 2.
                                                            issue.setYear(dateParts[0]);
                                                            issue.setMonth(dateParts[1]);
                                                            issue.setDay(dateParts[2]);
                                                        } else {
                                                            // Reset y/m/d
                                                            issue.setYear(null);
                                                            issue.setMonth(null);
                                                            issue.setDay(null);
                                                        }
                                                        issue.setNumber(JsonPaths.getInteger(issueDict, "number"));
                                                        // Number and is_free are written unconditionally,
                                                        // unlike name; releases and add-ins are then
                                                        // reconciled before computeStatus runs on the issue.
                                                        issue.setIsFree(JsonPaths.getBoolean(issueDict, "is_free"));
                                                        // Releases loop
                                                        syncReleases(realm, issue, issueDict);
                                                        // Add ins loop
                                                        syncAddIns(realm, issue, issueDict);
                                                        // Compute issue status
                                                        KCIssue.computeStatus(issue);
                                                        // Add the issue to the valid remote issues
                                                        remoteIssueIds.add(issueMid);
                                                    }
                                                }
                                                // Clean up
                                                if (issuesByVersionId.containsKey(version.getObjectId())) {
                                                    // Only issues indexed under this version when the
                                                    // caches were loaded are checked; issues created
                                                    // during this pass are in remoteIssueIds anyway.
                                                    for (KCIssue issue : issuesByVersionId.get(version.getObjectId())) {
                                                        if (!remoteIssueIds.contains(issue.getMid())) {
                                                            // Do not clean up issue that were not set in remote sync payload but set in catalog sync payload
                                                            if (!issue.getHasRightFromCatalog()) {
                                                                // An issue missing from the payload loses its right
                                                                // only when getHasRightFromCatalog is false, and its
                                                                // status is recomputed only in that case.
                                                                issue.setHasRight(false);
                                                                // Compute issue status
                                                                KCIssue.computeStatus(issue);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Commit realm transaction
                                realm.commitTransaction();
                                // Deliver
                                deliverResult(new RightsResult());
                                // Elapsed milliseconds are scaled by 0.001 for the log, so 2500 ms
                                // is reported as 2.5s.
                                final long endTime = new Date().getTime();
                                AppLog.info(TAG, "Fetched remote rights in " + (endTime - startTime) * 0.001 + "s");
                            }
                        });
                    }
                    public void handleError(ApiRequest apiRequest, TaskError taskError) {
                        // fail passes the TaskError to the Task base class; no caches were loaded
                        // and no transaction was opened on this path.
                        fail(taskError);
                    }
                });
                // The request is dispatched through the main thread; its callback then sends the
                // processing back to the background handler.
                app.postToMain(request);
            }
        });
    }

    // Reconciles an issue's releases with its "releases" list: listed formats are created or
    // updated, and cached formats not listed are deleted when their status is NONE or
    // DOWNLOADABLE. With no list at all, every cached release of the issue becomes a pruning
    // candidate. Used for regular issues and for add-in issues alike.
    private void syncReleases(final Realm realm, final KCIssue issue, final Map<String, Object> issueDict) {
        @SuppressWarnings("unchecked") final List<Map<String, Object>> releaseList = JsonPaths.getListOfMaps(issueDict, "releases");
        if(releaseList != null) {
            // releaseFormats holds the formats kept this pass; a preview's package-451 entry is
            // never added, so a stored one becomes a pruning candidate.
            final Set<String> releaseFormats = new HashSet<>();
            for(Map<String, Object> releaseDict : releaseList) {
                final String format = JsonPaths.getNonEmptyString(releaseDict, "format");
                // Entries without a non-empty format are logged and ignored.
                if(format == null) {
                    AppLog.error(TAG, "Release data is not a dictionary with valid format: " + releaseDict);
                } else {
                    // Previews skip the package-451 release
                    if (issue.getIsPreview() && "package-451".equals(format)) {
                        // Do nothing
                    } else {
                        // Get or create release
                        KCIssueRelease release = JsonPaths.getTyped(releasesByIssueId, issue.getObjectId() + "." + format, KCIssueRelease.class);
                        // Key is issue objectId + "." + format; a new release is linked to the
                        // issue and given the format straight away.
                        if (release == null) {
                            release = RealmHelper.createObject(realm, KCIssueRelease.class);
                            release.setParentIssue(issue);
                            release.setFormat(format);
                        }
                        // Fill up or correct release size
                        final Number sizeNumber = JsonPaths.getPositiveNumber(releaseDict, "size");
                        // Sizes are applied only for non-preview issues and only when
                        // getPositiveNumber returned a value.
                        if (!issue.getIsPreview() && sizeNumber != null) {
                            // For package-451 the smaller size is kept: stored 1200 with payload
                            // 1000 becomes 1000, stored 800 stays 800, and a null or non-positive
                            // stored size is replaced. The null test comes first so the later
                            // comparisons never unbox null.
                            if (!"package-451".equals(format) || release.getSize() == null || release.getSize() > sizeNumber.longValue() || release.getSize() <= 0) {
                                // Always set for other formats; for package-451 only when unset, larger or not positive
                                release.setSize(sizeNumber.longValue());
                            }
                        }
                        // Recorded for found and new releases alike so that this format survives
                        // the pruning below.
                        releaseFormats.add(release.getFormat());
                    }
                }
            }
            // Clean up outdated releases
            if (releasesByIssueId.get(issue.getObjectId()) != null) {
                for (Map.Entry<String, KCIssueRelease> outdatedReleaseEntry : releasesByIssueId.get(issue.getObjectId()).entrySet()) {
                    KCIssueRelease outdatedRelease = outdatedReleaseEntry.getValue();
                    // Inner map keys are compared with the recorded formats, matching the format
                    // half of the lookup key above.
                    if (!releaseFormats.contains(outdatedReleaseEntry.getKey())) {
                        // Prune releases that are not downloaded or being downloaded
                        if (KCIssueRelease.getStatus(outdatedRelease) == KCIssueRelease.Status.NONE
                                || KCIssueRelease.getStatus(outdatedRelease) == KCIssueRelease.Status.DOWNLOADABLE) {
                            // Releases with any other status are kept even when the payload no
                            // longer lists their format.
                            RealmHelper.deleteObject(app, realm, outdatedRelease);
                        }
                    }
                }
            }
        }
        else {
            // Clean up outdated releases
            if (releasesByIssueId.get(issue.getObjectId()) != null) {
                // Without a "releases" list, every cached release of the issue in NONE or
                // DOWNLOADABLE status is deleted.
                for (Map.Entry<String, KCIssueRelease> outdatedReleaseEntry : releasesByIssueId.get(issue.getObjectId()).entrySet()) {
                    KCIssueRelease outdatedRelease = outdatedReleaseEntry.getValue();
                    // Prune releases that are not downloaded or being downloaded
                    if (KCIssueRelease.getStatus(outdatedRelease) == KCIssueRelease.Status.NONE
                            || KCIssueRelease.getStatus(outdatedRelease) == KCIssueRelease.Status.DOWNLOADABLE) {
                        RealmHelper.deleteObject(app, realm, outdatedRelease);
                    }
                }
            }
        }
    }

    // Reconciles add-in issues under the given parent with its "add_ins" list: each listed add-in
    // is found or created, marked in catalog and as an add-in, filled from the payload, has its
    // releases synced and its status computed. Cached add-ins not listed, or all of them when the
    // list is absent, are only flagged out of catalog and not deleted.
    private void syncAddIns(final Realm realm, final KCIssue issue, final Map<String, Object> issueDict) {
        @SuppressWarnings("unchecked") final List<Map<String, Object>> addInList = JsonPaths.getListOfMaps(issueDict, "add_ins");
        if (addInList != null) {
            final Set<String> managedAddInIssueMids = new HashSet<>();
            for (Map<String, Object> addInIssueDict : addInList) {
                // Get add in mid
                final String addInIssueMid = JsonPaths.getNonEmptyString(addInIssueDict, "mid");
                if (addInIssueMid == null) {
                    AppLog.error(TAG, JsonPaths.getValue(addInIssueDict, "mid") + " is not a valid mid");
                } else {
                    // Lookup order is cache, then a Realm query on parent objectId and mid, then
                    // creation; the query also finds add-ins created earlier in this transaction.
                    KCIssue addInIssue = JsonPaths.getTyped(addInIssuesByKey, addInIssueMid + "." + issue.getObjectId(), KCIssue.class);
                    if (addInIssue == null) {
                        addInIssue = realm.where(KCIssue.class).equalTo("addInParentIssue.objectId", issue.getObjectId()).equalTo("mid", addInIssueMid).findFirst();
                        if (addInIssue == null) {
                            addInIssue = RealmHelper.createObject(realm, KCIssue.class);
                            addInIssue.setAddInParentIssue(issue);
                            addInIssue.setMid(addInIssueMid);
                        }
                    }
                    // Fill up add in data from payload
                    addInIssue.setInCatalog(true);
                    // Unlike regular issues, number and name are written whether or not their keys
                    // are present.
                    addInIssue.setIsAddIn(true);
                    addInIssue.setNumber(JsonPaths.getInteger(addInIssueDict, "number"));
                    addInIssue.setName(JsonPaths.getNonEmptyString(addInIssueDict, "name"));
                    final Date addInIssueDate = DateUtils.parse(JsonPaths.getNonEmptyString(addInIssueDict, "date"));
                    addInIssue.setDate(addInIssueDate);
                    final Number year = JsonPaths.getNumber(addInIssueDict, "year");
                    final Number month = JsonPaths.getNumber(addInIssueDict, "month");
                    final Number day = JsonPaths.getNumber(addInIssueDict, "day");
                    // Same precedence as for issues: all three explicit parts, else parts from the
                    // parsed date, else null.
                    if (year != null && month != null && day != null) {
                        addInIssue.setYear(year.intValue());
                        addInIssue.setMonth(month.intValue());
                        addInIssue.setDay(day.intValue());
                    } else if (addInIssueDate != null) {
                        // Compute y/m/d from date
                        int[] dateParts = DateUtils.toYmdParts(addInIssueDate);
                        addInIssue.setYear(dateParts[0]);
                        addInIssue.setMonth(dateParts[1]);
                        addInIssue.setDay(dateParts[2]);
                    } else {
                        // Reset y/m/d
                        addInIssue.setYear(null);
                        addInIssue.setMonth(null);
                        addInIssue.setDay(null);
                    }
                    // Releases loop
                    syncReleases(realm, addInIssue, addInIssueDict);
                    // Compute add in issue status
                    KCIssue.computeStatus(addInIssue);
                    // Add add in issue to seen add ins
                    managedAddInIssueMids.add(addInIssueMid);
                }
            }
            // Only add-ins cached at load time are considered; those not seen are flagged out of
            // catalog but keep their data and releases.
            if (addInIssuesByParentId.get(issue.getObjectId()) != null) {
                for (KCIssue outdatedAddInIssue : addInIssuesByParentId.get(issue.getObjectId())) {
                    if (!managedAddInIssueMids.contains(outdatedAddInIssue.getMid())) {
                        outdatedAddInIssue.setInCatalog(false);
                    }
                }
            }
        } else if (addInIssuesByParentId.get(issue.getObjectId()) != null) {
            for (KCIssue outdatedAddInIssue : addInIssuesByParentId.get(issue.getObjectId())) {
                outdatedAddInIssue.setInCatalog(false);
            }
        }
    }

    // Rebuilds every lookup map from the Realm just before the transaction opens; issuesByKey and
    // addInIssuesByParentId are derived from the maps loaded right before them, which fixes this
    // order.
    private void loadCaches(Realm realm) {
        titlesByMid = CatalogIndex.titlesByMid(realm);
        versionsByKey = CatalogIndex.versionsByMidAndTitle(realm);
        issuesByVersionId = CatalogIndex.issuesByParentVersion(realm);
        catalogIssuesByKey = CatalogIndex.issuesByParentVersionAndMid(realm);
        issuesByKey = CatalogIndex.filterInCatalogIssues(catalogIssuesByKey);
        addInIssuesByKey = CatalogIndex.addInIssuesByParent(realm);
        addInIssuesByParentId = CatalogIndex.collectInCatalogAddIns(addInIssuesByKey);
        releasesByIssueId = CatalogIndex.releasesByParentIssue(realm);
    }

    // Notifies RightsListener instances on the main handler: success when a result is present, as
    // set by deliverResult in the response handler, failure otherwise.
    @Override
    protected void onFinished() {
        if (this.getResult() != null) {
            // Tells the listeners that the sync succeeded
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0) {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RightsSyncTask.RightsListener) {
                                ((RightsListener) listener).onSyncSucceeded(RightsSyncTask.this);
                            }
                        }
                    }
                });
            }
        } else {
            // Tells the listeners that the sync failed
            final List<KioskListener> listeners = this.app.getListeners();
            if (listeners.size() > 0) {
                this.app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RightsSyncTask.RightsListener) {
                                ((RightsListener) listener).onSyncFailed(RightsSyncTask.this);
                            }
                        }
                    }
                });
            }
        }
    }
}
