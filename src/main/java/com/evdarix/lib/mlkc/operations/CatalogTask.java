/*
 * Synchronises the local Realm with the remote catalog. execute() notifies listeners and sends a
 * catalog "retrieve" request. On success it walks the returned titles, their versions and, at
 * issue depth, their issues, along with each issue's releases, preview and add-ins, updating or
 * creating Realm objects inside one transaction. Stored objects missing from the response are
 * marked out of the catalog; releases that are still in NONE or DOWNLOADABLE status are deleted
 * instead. loadExisting() fills the lookup maps and the four position counters are reset before
 * the walk, and the private sync helpers share both. Non-free product ids go to a PriceFetcher, a
 * CompileRights run may follow, and onFinished() reports the outcome to CatalogListener instances
 * on the main handler.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.CatalogIndex;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the catalog from the remote service and stores its titles, versions,
 * issues, previews, add-ins and releases in the local Realm.
 * <p>
 * When enabled, a CompileRights subtask is run afterwards. The product ids of
 * the non-free issues are handed to a PriceFetcher.
 *
 */
public class CatalogTask extends Task<CatalogTask, CatalogTask.CatalogResult> {

    // Receives updates to the catalog
    public interface CatalogListener extends KioskListener {
        /**
         * Called when starting to fetch the catalog.
         */
        void onCatalogStarted(CatalogTask task);
        /**
         * Called when the catalog has been successfully updated.
         * @param syncTask The task started to fetch the prices, or null if none was started.
         */
        void onCatalogSynced(CatalogTask task, PriceFetcher syncTask);
        /**
         * Called when fetching the catalog failed.
         */
        void onCatalogError(CatalogTask task);
    }

    /**
     * Tag for every log line of this class, read directly in the helpers and through logTag()
     * inside the request callback.
     */
    private static final String TAG = CatalogTask.class.getSimpleName();

    /**
     * Package-visible accessor that lets code in this package log under the same tag.
     */
    static String logTag()
    {
        return TAG;
    }

    /**
     * Filled with the product id of each non-free issue that has one, and handed to the
     * PriceFetcher started by fetchPrices().
     */
    private Set<String> productIdentifiers = new HashSet<>();
    /**
     * Existing titles keyed by mid, filled by loadExisting(). The callback reads it as
     * CatalogTask.this.titles because a local list named titles shadows it there.
     */
    private Map<String, KCTitle> titles;
    /**
     * Existing versions looked up with the key versionMid + "." + title objectId; versionsByTitle
     * is derived from it in loadExisting().
     */
    private Map<String, Map<String, KCVersion>> versionsByKey;
    /**
     * Versions per title objectId. After a title's versions are walked, these are checked to flag
     * any not seen again as out of the catalog.
     */
    private Map<String, List<KCVersion>> versionsByTitle;
    /**
     * Issues per version objectId, used to flag issues of a version that were not seen again.
     */
    private Map<String, List<KCIssue>> issuesByVersion;
    /**
     * Derived from issuesByMidKey in loadExisting(). It is consulted first with the key version
     * objectId + "." + issueMid, and issuesByMidKey is tried next with the same key.
     */
    private Map<String, Map<String, KCIssue>> issuesByVersionKey;
    private Map<String, Map<String, KCIssue>> issuesByMidKey;
    /**
     * Releases per issue objectId, then per key. Lookups use issue objectId + "." + format, while
     * pruning compares the inner keys with plain format strings.
     */
    private Map<String, Map<String, KCIssueRelease>> releasesByIssue;
    /**
     * Existing previews, looked up with preview mid + "." + parent issue objectId.
     */
    private Map<String, Map<String, KCIssue>> previewsByKey;
    /**
     * Previews per parent issue objectId, used to flag previews no longer in the response.
     */
    private Map<String, List<KCIssue>> previewsByIssue;
    /**
     * Existing add-ins, looked up with add-in mid + "." + parent issue objectId.
     */
    private Map<String, Map<String, KCIssue>> addInsByKey;
    /**
     * Add-ins per parent issue objectId, used to flag add-ins no longer in the response.
     */
    private Map<String, List<KCIssue>> addInsByIssue;
    /**
     * Order counters are reset to zero before each walk and count across the whole catalog, not
     * per parent. issuePosition is shared by issues, previews and add-ins: an issue at 0 with a
     * preview and two add-ins gives the preview 1 and the add-ins 2 and 3, so the next issue gets
     * 4.
     */
    private int titlePosition;
    private int versionPosition;
    private int issuePosition;
    private int releasePosition;
    /**
     * The PriceFetcher started by fetchPrices(). It stays null when no product id was collected
     * and is passed as is to onCatalogSynced.
     */
    private PriceFetcher syncTask;

    /**
     * Empty result delivered on success; the synced data lives in the Realm, not here.
     */
    public static class CatalogResult {
    }

    /**
     * Runs execute() on the background execution thread.
     */
    public CatalogTask(KioskCore app) {
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // Listener callbacks are posted to the main handler, so they run there while this method
        // carries on in the background. Only CatalogListener instances are told.
        final List<KioskListener> listeners = app.getListeners();
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for(KioskListener listener : listeners) {
                        if (listener instanceof CatalogListener) {
                            ((CatalogListener) listener).onCatalogStarted(CatalogTask.this);
                        }
                    }
                }
            });
        }

        // Asks for the single accepted format, previews, sizes, title descriptions, add-ins and
        // product ids for the configured payment provider. Depth follows the settings, and
        // issues_by_version is only sent at issue depth.
        ApiRequest request = new ApiRequest(app, "catalog", "retrieve");
        request.addParam("accept_formats", Collections.singleton("x-ml-pdf"));
        if (app.getSettings().isVersionDepth()) {
            request.addParam("depth", (Object) "version");
        } else {
            request.addParam("depth", (Object) "issue");
            request.addParam("issues_by_version", app.getSettings().getIssuesByVersion());
        }
        request.addParam("with_previews", true);
        request.addParam("with_size", true);
        request.addParam("with_description", Collections.singletonList("title"));
        request.addParam("with_add_ins", true);
        request.addParam("with_product_ids", Collections.singletonList(app.getSettings().getPaymentServiceProvider()));
        // Once the request completes, a failure becomes the CatalogTask's failure and a success
        // hands the parsed response to handleSuccess.
        request.setCallback(new Callback()
        {
            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }
            @Override
            public void onSuccess(Task task, Object result) {
                handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
            }

            public void handleFailure(ApiRequest request, TaskError error) {
                fail(error);
            }
            @SuppressWarnings("unchecked")
            public void handleSuccess(ApiRequest request, ApiRequest.Result result) {
                // Local list that shadows the titles field. When "value" is not a list of maps it
                // is null, and the CatalogTask fails with the offending value before the Realm is
                // touched.
                final List<Map<String, Object>> titles = JsonPaths.getListOfMaps(result.value, "value");
                if (titles == null) {
                    fail("Expecting an array of titles, instead of: " + JsonPaths.getValue(result.value, "value"));
                    return;
                }
                // Taken before posting, so the logged duration also includes time spent waiting in
                // the background handler's queue.
                final long startTime = new Date().getTime();

                // The Realm work is posted to the background handler, and the Realm instance is
                // obtained inside this runnable.
                app.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        Realm realm = RealmManager.getRealm();

                        // Every write below, including the out-of-catalog flags and release
                        // deletions, happens in this one transaction, which is committed after the
                        // title loop.
                        realm.beginTransaction();
                        final Set<String> seenTitleMids = new HashSet<>();
                        // Titles that were in the catalog before this sync, queried up front.
                        // After the loop, any whose mid was not seen is flagged out.
                        final RealmResults<KCTitle> allTitles = realm.where(KCTitle.class).equalTo("inCatalog", true).findAll();

                        // The lookups below read these maps, so they must be filled first. They
                        // reflect the Realm as it was at this point, before any change from the
                        // walk.
                        loadExisting(realm);

                        // Reset so positions for this walk start at zero.
                        titlePosition = 0;
                        versionPosition = 0;
                        issuePosition = 0;
                        releasePosition = 0;

                       for(final Map<String, Object> titleData : titles) {

                            // A title without a usable mid is logged and skipped, together with
                            // its whole versions subtree.
                            final String mid = JsonPaths.getNonEmptyString(titleData, "mid");
                            if (mid == null) {
                                AppLog.error(logTag(), JsonPaths.getValue(titleData, "mid") + " is not a valid mid");
                                continue;
                            }
                            // Lookup order: in-memory map, then a Realm query by mid, then a new
                            // object. Versions, issues, previews and add-ins use the same pattern.
                            KCTitle title = CatalogTask.this.titles != null ? CatalogTask.this.titles.get(mid) : null;
                            if (title == null) {
                                title = realm.where(KCTitle.class).equalTo("mid", mid).findFirst();
                                if (title == null) {
                                    title = RealmHelper.createObject(realm, KCTitle.class);
                                    title.setMid(mid);
                                }
                            }

                            // Each title seen takes the next catalog-wide position and is marked
                            // as in the catalog.
                            title.setPosition(titlePosition++);
                            title.setInCatalog(true);

                            // These fields are overwritten only when the key is present. An absent
                            // key keeps the stored value, while a present key stores whatever the
                            // getter returns, which may be null.
                            if (titleData.containsKey("title")) {
                                title.setName(JsonPaths.getString(titleData, "title"));
                            }

                            if (titleData.containsKey("periodicity")) {
                                title.setPeriodicity(JsonPaths.getNonEmptyString(titleData, "periodicity"));
                            }
                            if (titleData.containsKey("description")) {
                                title.setInfo(JsonPaths.getNonEmptyString(titleData, "description"));
                            }

                            // If the versions list is missing or not a list of maps, the else
                            // branch below flags every version of this title out of the catalog.
                            final List<Map<String, Object>> versions = JsonPaths.getListOfMaps(titleData, "versions");
                            if (versions != null) {
                                final Set<String> seenVersionMids = new HashSet<>();
                                for (final Map<String, Object> versionData : versions) {
                                    final String versionMid = JsonPaths.getNonEmptyString(versionData, "mid");
                                    if (versionMid == null) {
                                        AppLog.error(logTag(), JsonPaths.getValue(versionData, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // The key is versionMid + "." + title objectId. On a miss, the
                                    // Realm is queried by version mid alone.
                                    KCVersion version = JsonPaths.getTyped(versionsByKey, versionMid + "." + title.getObjectId(), KCVersion.class);
                                    if (version == null) {
                                        version = realm.where(KCVersion.class).equalTo("mid", versionMid).findFirst();
                                        if (version == null) {
                                            version = RealmHelper.createObject(realm, KCVersion.class);
                                            version.setMid(versionMid);
                                        }
                                    }
                                    version.setInCatalog(true);
                                    version.setPosition(versionPosition++);
                                    if (versionData.containsKey("name")) {
                                        version.setName(JsonPaths.getNonEmptyString(versionData, "name"));
                                    }

                                    // The parent title and the main flag are rewritten from the
                                    // response on every sync.
                                    version.setParentTitle(title);
                                    version.setIsMainVersion(JsonPaths.getBoolean(versionData, "is_main"));

                                    // Issues are synced only at issue depth, matching the depth
                                    // sent in the request. At version depth, stored issues are
                                    // left as they are.
                                    if (!app.getSettings().isVersionDepth()) {
                                        final List<Map<String, Object>> issues = JsonPaths.getListOfMaps(versionData, "issues");
                                        if (issues != null) {
                                            Set<String> seenIssueMids = new HashSet<>();
                                            for (Map<String, Object> issueData : issues) {
                                                final String issueMid = JsonPaths.getNonEmptyString(issueData, "mid");
                                                if (issueMid == null) {
                                                    AppLog.error(logTag(), JsonPaths.getValue(issueData, "mid") + " is not a valid mid");
                                                    continue;
                                                }
                                                // Two map lookups share the same key. The Realm
                                                // fallback excludes previews, add-ins and issues
                                                // without a parent version, and a new issue is
                                                // created only when all three miss.
                                                KCIssue issue = JsonPaths.getTyped(issuesByVersionKey, version.getObjectId() + "." + issueMid, KCIssue.class);
                                                if (issue == null) {
                                                    issue = JsonPaths.getTyped(issuesByMidKey, version.getObjectId() + "." + issueMid, KCIssue.class);
                                                    if (issue == null) {
                                                        issue = realm
                                                                .where(KCIssue.class)
                                                                .equalTo("mid", issueMid)
                                                                .isNotNull("parentVersion")
                                                                .equalTo("isPreview", false)
                                                                .equalTo("isAddIn", false)
                                                                .findFirst();
                                                        if (issue == null) {
                                                            issue = RealmHelper.createObject(realm, KCIssue.class);
                                                            issue.setMid(issueMid);
                                                        }
                                                    }
                                                }
                                                issue.setParentVersion(version);
                                                issue.setPosition(issuePosition++);
                                                issue.setInCatalog(true);
                                                issue.setName(JsonPaths.getNonEmptyString(issueData, "name"));
                                                // Explicit year, month and day are used only when
                                                // all three are present. Otherwise the parts come
                                                // from the parsed date, and with no date all three
                                                // are cleared. For example, a response with year and
                                                // month but no day takes all three parts from the
                                                // date.
                                                Date date = DateUtils.parse(JsonPaths.getNonEmptyString(issueData, "date"));
                                                issue.setDate(date);
                                                Number year = JsonPaths.getNumber(issueData, "year");
                                                Number month = JsonPaths.getNumber(issueData, "month");
                                                Number mday = JsonPaths.getNumber(issueData, "day");
                                                if (year != null && month != null && mday != null) {
                                                    issue.setYear(year.intValue());
                                                    issue.setMonth(month.intValue());
                                                    issue.setDay(mday.intValue());
                                                } else if (date != null) {
                                                    int[] ymd = DateUtils.toYmdParts(date);
                                                    issue.setYear(ymd[0]);
                                                    issue.setMonth(ymd[1]);
                                                    issue.setDay(ymd[2]);
                                                } else {
                                                    issue.setYear(null);
                                                    issue.setMonth(null);
                                                    issue.setDay(null);
                                                }
                                                issue.setNumber(JsonPaths.getInteger(issueData, "number"));
                                                issue.setIsFree(JsonPaths.getBoolean(issueData, "is_free"));
                                                // hasRight is only ever raised here, never cleared,
                                                // so a right set elsewhere survives a catalog that
                                                // reports none.
                                                issue.setHasRightFromCatalog(JsonPaths.getBoolean(issueData, "has_right"));
                                                if (issue.getHasRightFromCatalog()) {
                                                    issue.setHasRight(true);
                                                }

                                                // Only the first entry of product_ids is kept.
                                                String productIdentifier = JsonPaths.getNonEmptyString(issueData, "product_ids.0");
                                                issue.setProductIdentifier(productIdentifier);

                                                // The issue already holds its position, so its
                                                // preview and then its add-ins take the next issue
                                                // positions.
                                                syncReleases(realm, issue, issueData);
                                                syncPreviews(realm, issue, issueData);
                                                syncAddIns(realm, issue, issueData);

                                                // Only non-free issues with a product id feed the
                                                // price fetch; the set drops duplicate ids.
                                                if (productIdentifier != null && !issue.getIsFree()) {
                                                    productIdentifiers.add(productIdentifier);
                                                }

                                                // Runs after the issue's releases, preview and
                                                // add-ins have been written.
                                                KCIssue.computeStatus(issue);
                                                seenIssueMids.add(issueMid);
                                            }
                                            // Issues of this version that existed before the sync
                                            // but whose mid was not in the response are flagged
                                            // out of the catalog rather than deleted.
                                            if (issuesByVersion != null && issuesByVersion.get(version.getObjectId()) != null) {
                                                // Filter out any issues in this version that was not seen again
                                                for(KCIssue issue : issuesByVersion.get(version.getObjectId())) {
                                                    if (!seenIssueMids.contains(issue.getMid())) {
                                                        issue.setInCatalog(false);
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            // If there are no issues for this version then mark any we have as out of the catalog
                                            RealmResults<KCIssue> issues2 = realm
                                                    .where(KCIssue.class)
                                                    .equalTo("parentVersion.objectId", version.getObjectId())
                                                    .findAll();
                                            // With no issues list, every stored issue of this
                                            // version is flagged out, whatever its earlier state.
                                            for(KCIssue issue : issues2) {
                                                issue.setInCatalog(false);
                                            }
                                        }
                                    }


                                    // Recorded only after the version has been fully written;
                                    // versions skipped for an invalid mid never get here.
                                    seenVersionMids.add(versionMid);

                                }

                                // Unseen versions lose both the in-catalog flag and the main flag.
                                if (versionsByTitle != null && versionsByTitle.get(title.getObjectId()) != null) {
                                    // Filter out any versions that was not seen again
                                    for(KCVersion version : versionsByTitle.get(title.getObjectId())) {
                                        if (!seenVersionMids.contains(version.getMid())) {
                                            version.setInCatalog(false);
                                            version.setIsMainVersion(false);
                                        }
                                    }
                                }
                            } else {
                                // If there are no versions for this title then mark any versions we have as out of the catalog
                                RealmResults<KCVersion> versions2 = realm
                                        .where(KCVersion.class)
                                        .equalTo("parentTitle.objectId", title.getObjectId())
                                        .findAll();
                                // Only the in-catalog flag is cleared here; the main flag is kept,
                                // unlike the unseen-version case above.
                                for(KCVersion version : versions2) {
                                    version.setInCatalog(false);
                                }
                            }
                            seenTitleMids.add(title.getMid());
                        }

                        // Runs after every title has been walked; stored titles absent from the
                        // response leave the catalog.
                        for (KCTitle title : allTitles) {
                            if (!seenTitleMids.contains(title.getMid())) {
                                title.setInCatalog(false);
                            }
                        }

                        // The price fetch is posted before the transaction commits, with the full
                        // set collected over the walk.
                        if (productIdentifiers.size() > 0) {
                            fetchPrices();
                        }
                        realm.commitTransaction();

                        long endTime = new Date().getTime();
                        // Milliseconds times 0.001 gives seconds; for example, 1500 ms logs as
                        // 1.5s.
                        AppLog.info(logTag(), "Fetched remote catalog in " + ((endTime - startTime) * 0.001) + "s");

                        // CompileRights runs only at issue depth with raw rights enabled. In that
                        // case the result is delivered only when it succeeds, and its failure
                        // fails the CatalogTask.
                        if (!app.getSettings().isVersionDepth() && app.getSettings().isRawRights()) {
                            CompileRights compileRightsTask = new CompileRights(app);
                            compileRightsTask.setFallbackCallback(new Task.Callback() {
                                @Override
                                public void onFailure(Task task, TaskError error) {
                                    handleFailure((CompileRights) task, error);
                                }

                                @Override
                                public void onSuccess(Task task, Object result) {
                                    handleSuccess((CompileRights) task, (CompileRights.CompileRightsResult) result);
                                }

                                public void handleFailure(CompileRights compileRights, TaskError error) {
                                    fail(error);
                                }

                                public void handleSuccess(CompileRights compileRights, CompileRights.CompileRightsResult result) {
                                    deliverResult(new CatalogResult());
                                }
                            });
                            // Posted to the main thread; the fallback callback reports back
                            // whichever way it ends.
                            app.postToMain(compileRightsTask);
                        } else {
                            // Without CompileRights, the result is delivered right after the
                            // commit.
                            deliverResult(new CatalogResult());
                        }
                    }
                });
            }
        });

        // The request is posted to the main thread; everything in the callbacks above runs only
        // after it completes.
        app.postToMain(request);
    }

    /**
     * Upserts the releases listed under "releases" in data for one issue and prunes the stored
     * ones not listed. Releases are keyed by issue and format, so each format exists once per
     * issue. A stored release missing from the response is deleted only when its status is NONE or
     * DOWNLOADABLE; releases in any other status are kept.
     */
    @SuppressWarnings({ "unchecked" })
    private void syncReleases(Realm realm, KCIssue issue, final Map<String, Object> data)
    {
        final List<Map<String,Object>> releases = JsonPaths.getListOfMaps(data, "releases");
        if (releases != null) {
            Set<String> seenFormats = new HashSet<>();
            for(Map<String, Object> releaseData : releases) {
                String format = JsonPaths.getNonEmptyString(releaseData, "format");
                if (format == null) {
                    AppLog.error(TAG, "Release data is not a dictionary with valid format: " + releaseData);
                    continue;
                }

                // Previews skip the package-451 format, so it is also left out of seenFormats, and
                // a stored preview release of that format is pruned under the status rule below.
                if (issue.getIsPreview() && "package-451".equals(format)) {
                    continue;
                }

                // On a miss, a new release is created directly, without a Realm query.
                KCIssueRelease release = JsonPaths.getTyped(releasesByIssue, issue.getObjectId() + "." + format, KCIssueRelease.class);
                if (release == null) {
                    release = RealmHelper.createObject(realm, KCIssueRelease.class);
                    release.setParentIssue(issue);
                    release.setFormat(format);
                }

                // Uses the catalog-wide release counter shared by issues, previews and add-ins.
                release.setPosition(releasePosition++);

                // Sizes are never set on previews. For package-451, the stored size is replaced
                // only when it is missing, not positive, or larger than the new one: stored 5000
                // with incoming 4000 gives 4000, while stored 3000 with incoming 4000 keeps 3000.
                // Other formats always take the new size.
                Number size = JsonPaths.getPositiveNumber(releaseData, "size");
                if (!issue.getIsPreview() && size != null) {
                    if (!"package-451".equals(format) ||
                            release.getSize() == null ||
                            (release.getSize() > size.longValue()) ||
                            release.getSize() <= 0) {
                        release.setSize(size.longValue());
                    }
                }
                seenFormats.add(release.getFormat());
            }

            // Unseen formats are deleted only in NONE or DOWNLOADABLE status, even though the
            // response no longer lists them.
            if (releasesByIssue != null && releasesByIssue.get(issue.getObjectId()) != null) {
                // Delete any releases we have that were not seen again and whose status is NONE or DOWNLOADABLE
                for(Map.Entry<String, KCIssueRelease> entry : releasesByIssue.get(issue.getObjectId()).entrySet()) {
                    KCIssueRelease release = entry.getValue();
                    if (!seenFormats.contains(entry.getKey())) {
                        if (KCIssueRelease.getStatus(release) == KCIssueRelease.Status.NONE ||
                            KCIssueRelease.getStatus(release) == KCIssueRelease.Status.DOWNLOADABLE) {
                            RealmHelper.deleteObject(app, realm, release);
                        }
                    }
                }
            }
        } else {
            // With no releases list, every stored release of the issue in NONE or DOWNLOADABLE
            // status is deleted.
            if (releasesByIssue != null && releasesByIssue.get(issue.getObjectId()) != null) {
                // Delete any releases we have whose status is NONE or DOWNLOADABLE
                for(Map.Entry<String, KCIssueRelease> entry : releasesByIssue.get(issue.getObjectId()).entrySet()) {
                    KCIssueRelease release = entry.getValue();
                    if (KCIssueRelease.getStatus(release) == KCIssueRelease.Status.NONE ||
                        KCIssueRelease.getStatus(release) == KCIssueRelease.Status.DOWNLOADABLE) {
                        RealmHelper.deleteObject(app, realm, release);
                    }
                }
            }

        }

    }
    /**
     * Syncs the single preview described by an issue's "preview" object. The preview copies the
     * parent's name, date, date parts and number. Its releases are read from the parent issue's
     * own data, so it mirrors the parent's release list without the package-451 format.
     * seenPreviewMids holds at most one mid, so every other stored preview of the issue is flagged
     * out.
     */
    private void syncPreviews(Realm realm, KCIssue issue, final Map<String, Object> data)
    {
        final Map<String, Object> previewDict = JsonPaths.getMap(data, "preview");
        if (previewDict != null) {
            Set<String> seenPreviewMids = new HashSet<>();
            String mid = JsonPaths.getNonEmptyString(previewDict, "mid");
            if (mid == null) {
                AppLog.error(TAG, JsonPaths.getValue(previewDict, "mid") + " is not a valid mid");
            } else {
                KCIssue preview = JsonPaths.getTyped(previewsByKey, mid + "." + issue.getObjectId(), KCIssue.class);
                if (preview == null) {
                    // The Realm fallback is limited to previews of this parent issue.
                    preview = realm.where(KCIssue.class).equalTo("previewParentIssue.objectId", issue.getObjectId()).equalTo("mid", mid).findFirst();
                    if (preview == null) {
                        preview = RealmHelper.createObject(realm, KCIssue.class);
                        preview.setPreviewParentIssue(issue);
                        preview.setMid(mid);
                    }
                }
                preview.setInCatalog(true);
                preview.setIsPreview(true);
                // Takes the issue position right after its parent issue's.
                preview.setPosition(issuePosition++);
                preview.setName(issue.getName());
                preview.setDate(issue.getDate());
                preview.setYear(issue.getYear());
                preview.setMonth(issue.getMonth());
                preview.setDay(issue.getDay());
                preview.setNumber(issue.getNumber());

                // hasRight is not set on previews.

                syncReleases(realm, preview, data);

                KCIssue.computeStatus(preview);
                seenPreviewMids.add(mid);
            }

            // If the mid was invalid, the set is empty and every stored preview of the issue is
            // flagged out.
            if (previewsByIssue != null && previewsByIssue.get(issue.getObjectId()) != null) {
                // Filter out any previews we have that were not seen again
                for(KCIssue preview : previewsByIssue.get(issue.getObjectId())) {
                    if (!seenPreviewMids.contains(preview.getMid())) {
                        preview.setInCatalog(false);
                    }
                }
            }
        } else {
            // With no preview object, all stored previews of this issue leave the catalog.
            if (previewsByIssue != null && previewsByIssue.get(issue.getObjectId()) != null) {
                // Filter out all the previews we have
                for(KCIssue preview : previewsByIssue.get(issue.getObjectId())) {
                    preview.setInCatalog(false);
                }
            }
        }
    }
    /**
     * Syncs the add-ins listed under an issue's "add_ins", each matched by mid within its parent
     * issue. Unlike the preview, each add-in takes its name, number and date parts from its own
     * entry, and its releases from that entry too. Stored add-ins whose mid was not listed are
     * flagged out of the catalog.
     */
    private void syncAddIns(Realm realm, KCIssue issue, final Map<String, Object> data)
    {
        final List<Map<String,Object>> addIns = JsonPaths.getListOfMaps(data, "add_ins");
        if (addIns != null) {
            Set<String> seenAddInMids = new HashSet<>();
            for(Map<String, Object> addInsData : addIns) {
                String mid = JsonPaths.getNonEmptyString(addInsData, "mid");
                if (mid == null) {
                    AppLog.error(TAG, JsonPaths.getValue(addInsData, "mid") + " is not a valid mid");
                    continue;
                }
                KCIssue addIn = JsonPaths.getTyped(addInsByKey, mid + "." + issue.getObjectId(), KCIssue.class);
                if (addIn == null) {
                    // The Realm fallback is limited to add-ins of this parent issue.
                    addIn = realm.where(KCIssue.class).equalTo("addInParentIssue.objectId", issue.getObjectId()).equalTo("mid",mid).findFirst();
                    if (addIn == null) {
                        addIn = RealmHelper.createObject(realm, KCIssue.class);
                        addIn.setAddInParentIssue(issue);
                        addIn.setMid(mid);
                    }
                }
                addIn.setInCatalog(true);
                addIn.setIsAddIn(true);
                // Add-ins take issue positions after the parent's preview.
                addIn.setPosition(issuePosition++);

                addIn.setNumber(JsonPaths.getInteger(addInsData, "number"));
                addIn.setName(JsonPaths.getNonEmptyString(addInsData, "name"));
                Date date = DateUtils.parse(JsonPaths.getNonEmptyString(addInsData, "date"));
                addIn.setDate(date);
                // Same rule as for issues: all three explicit parts, else the parsed date's parts,
                // else all cleared.
                Number year = JsonPaths.getNumber(addInsData, "year");
                Number month = JsonPaths.getNumber(addInsData, "month");
                Number mday = JsonPaths.getNumber(addInsData, "day");
                if (year != null && month != null && mday != null) {
                    addIn.setYear(year.intValue());
                    addIn.setMonth(month.intValue());
                    addIn.setDay(mday.intValue());
                } else if (date != null) {
                    int[] ymd = DateUtils.toYmdParts(date);
                    addIn.setYear(ymd[0]);
                    addIn.setMonth(ymd[1]);
                    addIn.setDay(ymd[2]);
                } else {
                    addIn.setYear(null);
                    addIn.setMonth(null);
                    addIn.setDay(null);
                }

                // Neither hasRight nor the product identifier is set on add-ins.

                syncReleases(realm, addIn, addInsData);

                KCIssue.computeStatus(addIn);
                seenAddInMids.add(mid);
            }

            // Stored add-ins of this issue whose mid was not listed this time leave the catalog.
            if (addInsByIssue != null && addInsByIssue.get(issue.getObjectId()) != null) {
                // Filter out any add-ins we have that were not seen again
                for(KCIssue addIn : addInsByIssue.get(issue.getObjectId())) {
                    if (!seenAddInMids.contains(addIn.getMid())) {
                        addIn.setInCatalog(false);
                    }
                }
            }
        } else {
            // With no add_ins list, every stored add-in of this issue leaves the catalog.
            if (addInsByIssue != null && addInsByIssue.get(issue.getObjectId()) != null) {
                // Filter out all the add-ins we have
                for(KCIssue addIn : addInsByIssue.get(issue.getObjectId())) {
                    addIn.setInCatalog(false);
                }
            }
        }
    }

    /**
     * Builds every lookup map from the Realm in one pass. versionsByTitle, issuesByVersionKey,
     * previewsByIssue and addInsByIssue are computed from maps loaded just before them, so each
     * must stay after its source. The maps are snapshots, so objects created during the walk are
     * not in them.
     */
    @SuppressWarnings({ "unchecked" })
    private void loadExisting(Realm realm) {

        titles = CatalogIndex.titlesByMid(realm);

        versionsByKey = CatalogIndex.versionsByMidAndTitle(realm);
        versionsByTitle = CatalogIndex.inCatalogVersionsByTitle(versionsByKey);

        issuesByVersion = CatalogIndex.issuesByParentVersion(realm);
        issuesByMidKey = CatalogIndex.issuesByParentVersionAndMid(realm);
        issuesByVersionKey = CatalogIndex.filterInCatalogIssues(issuesByMidKey);

        previewsByKey = CatalogIndex.previewIssuesByParent(realm);
        previewsByIssue = CatalogIndex.collectInCatalogIssues(previewsByKey);

        addInsByKey = CatalogIndex.addInIssuesByParent(realm);
        addInsByIssue = CatalogIndex.collectInCatalogAddIns(addInsByKey);

        releasesByIssue = CatalogIndex.releasesByParentIssue(realm);
    }

    /**
     * Starts the price fetch on the main thread with the collected product ids, and keeps the task
     * so onCatalogSynced can pass it on.
     */
    private void fetchPrices()
    {
        syncTask = new PriceFetcher(app);
        syncTask.setProductIds(productIdentifiers);
        app.postToMain(syncTask);
    }

    /**
     * Reports the outcome to CatalogListener instances on the main handler: onCatalogError when
     * getError() is non-null, otherwise onCatalogSynced with the price task, which is null when no
     * prices were requested.
     */
    @Override
    protected void onFinished() {
        if (getError() != null) {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for(KioskListener listener : listeners) {
                            if (listener instanceof CatalogListener) {
                                ((CatalogListener) listener).onCatalogError(CatalogTask.this);
                            }
                        }
                    }
                });
            }
        } else {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for(KioskListener listener : listeners) {
                            if (listener instanceof CatalogListener) {
                                ((CatalogListener) listener).onCatalogSynced(CatalogTask.this, syncTask);
                            }
                        }
                    }
                });
            }
        }
    }

}
