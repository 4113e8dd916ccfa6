/*
 * Imports data from a legacy kiosk app into the Realm database, then records that the import has
 * run so later runs stop early. On a background thread, execute first copies the legacy stored
 * login into a Realm member when no authenticated member exists. It then collects the distinct
 * mids of legacy issues that are "available" and have a local directory. fetchIssueInfo asks the
 * server about those mids one at a time, and computeFetchedIssueInfo turns the answers into title,
 * version, issue and release records in a single transaction, flattening any "gen" content
 * directory. onFinished reports the outcome to MigrationListener instances on the main handler
 * and, on success, sets the did_migrate_451v1_app setting. setContext must be called before the
 * task runs, or execute fails at once.
 */
package com.evdarix.lib.mlkc.operations;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.library.Issue;
import com.evdarix.lib.mlkc.library.IssueLibrary;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSetting;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.FileUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operation in charge of migrating issues and releases from a legacy 451-v1 based app.
 */
public final class LegacyMigrationOperation extends Task<LegacyMigrationOperation, LegacyMigrationOperation.MigrationResult> {

    /**
     * Tag derived from the simple class name, so every log line from this operation carries
     * "LegacyMigrationOperation".
     */
    private static final String LOG_TAG = LegacyMigrationOperation.class.getSimpleName();

    /**
     * Listener interface.
     */
    public interface MigrationListener extends KioskListener {

        /**
         * Posted on the main handler only after at least one legacy mid qualifies and just before
         * the server fetches begin.
         */
        public void onMigrationStarted(LegacyMigrationOperation operation);

        /**
         * Posted from onFinished whenever the task ends with an error, including a single failed
         * server request.
         */
        public void onMigrationFailed(LegacyMigrationOperation operation);

        /**
         * Posted only when the task succeeds while the did_migrate_451v1_app setting is not yet
         * "true", so a run that stops early on that flag does not fire it.
         */
        public void onMigrationCompleted(LegacyMigrationOperation operation);
    }

    /**
     * Carries no data; the migration's outcome lives in Realm records and the moved files, so this
     * only signals success.
     */
    public static class MigrationResult {}

    /**
     * Context of current app.
     * Used to read the legacy settings and the legacy library paths.
     */
    private Context context;

    /**
     * Map of legacy library issue information (retrieved from server).
     * Keys are the legacy issue MIDs and values are the maps that were returned by the server.
     */
    private final Map<String, Map<String, Object>> legacyIssueInfo = new HashMap<>();

    /**
     * Create a new migration operation on the specified core instance.
     *
     * @param app Platform where the operation is performed.
     */
    public LegacyMigrationOperation(KioskCore app) {
        // Runs on the background thread, because execute reads preferences, walks directories and
        // opens a Realm.
        super(app, ExecutionThread.BACKGROUND);
    }

    @Override
    protected void execute() {
        // Both the preferences lookup and the legacy library need a Context, so a task started
        // without setContext ends in failure.
        if (context == null) {
            fail("Context is null. Cannot run this method");
            return;
        }

        // The flag is compared to the literal "true", so a missing setting or any other value lets
        // the migration run again.
        if ("true".equals(KCSetting.getSetting(app, "did_migrate_451v1_app"))) {
            AppLog.debug(LOG_TAG, "No need to migrate from 451v1 based app");
            deliverResult(new MigrationResult());
            return;
        }

        // This Realm serves the credential import on this thread; computeFetchedIssueInfo later
        // gets its own instance because it runs in a separate background post.
        final Realm realm = RealmManager.getRealm();
        AppLog.debug(LOG_TAG, "Migrate from 451v1 based app (if needed)");

        try {
            // else we go migrate the legacy library
            KCMember member = KCMember.getMainAuthenticatedMember();
            // Credentials are imported only when no main authenticated member exists, so an
            // already signed-in user is left untouched.
            if (member == null) {
                // Import credentials used in 451-v1 based app to a Realm object.

                final String KEY_STANDARD = "standard";
                final String KEY_LOGIN = "login";
                final String KEY_PASSWORD = "password";

                // Legacy credentials sit under "UserCredentials" as JSON, in a private preferences
                // file named "ml451internal".
                SharedPreferences pref = context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE);
                String json = pref.getString("UserCredentials", null);
                if (json != null) {
                    // the stored json holds a map under the key "standard" with the login and password entries.
                    Map<String, Object> map = JsonUtils.parseMap(json);
                    Map<String, Object> standard = JsonPaths.getNonEmptyMap(map, KEY_STANDARD);

                    String login = JsonPaths.getNonEmptyString(standard, KEY_LOGIN);
                    // The login must be non-empty to proceed, while the password uses the plain
                    // getter and skips the non-empty filter applied to the login.
                    String password = JsonPaths.getString(standard, KEY_PASSWORD);

                    if (login != null) {
                        realm.beginTransaction();
                        // The lookup runs inside the transaction, so an existing member with the
                        // same login is updated instead of duplicated.
                        member = realm.where(KCMember.class).equalTo("login", login).findFirst();
                        if (member == null) {
                            // could not find a matching member on database
                            member = RealmHelper.createObject(realm, KCMember.class);
                            member.setLogin(login);
                        }

                        // got the member, set the password and authenticate it
                        KCMember.setPassword(member, password);
                        realm.commitTransaction();
                        // Authentication happens after the commit, so the member it receives is
                        // already stored with its password.
                        KCMember.authenticate(app, member);
                    }
                }
            }

            // if member is still null, whatever the reason, there is no member
            if (member == null) {
                AppLog.verbose(LOG_TAG, "Could not find any previous authenticated/main member from legacy settings.");
                // we continue anyway for best effort
            }

            final IssueLibrary library = IssueLibrary.getInstance(context);
            if (library == null) {
                fail(LOG_TAG, "LegacyLibrary is null.");
            }
            else {
                // Distinct mids of legacy issues worth migrating; the contains check keeps each
                // mid once even if the library lists it twice.
                final List<String> mids = new ArrayList<>();
                List<Issue> issues = library.getIssues();

                for (Issue issue : issues) {
                    AppLog.error(LOG_TAG, "  " + issue);
                    String localPath = issue.getLocalPath(context);
                    // An issue qualifies only when its status is "available", its local path is
                    // non-null and that path is an existing directory.
                    if ("available".equals(issue.getStatus()) && localPath != null && new File(localPath).isDirectory()) {
                        String mid = SafeValues.toNonEmptyString(issue.getMid());
                        // Empty mids become null through toNonEmptyString and are dropped; two
                        // issues sharing mid "A" produce one entry.
                        if (mid != null && !mids.contains(mid))
                            mids.add(mid);
                    }
                }

                // With no qualifying issues, the result is delivered at once, so onFinished can
                // set the flag without any server call.
                if (mids.size() > 0) {
                    AppLog.debug(LOG_TAG, "Issues to migrate: " + mids);
                    // The listener list is read here and used later inside the posted Runnable.
                    final List<KioskListener> listeners = app.getListeners();

                    if (listeners.size() > 0) {
                        // Callbacks go through the main handler, so listeners run on the main
                        // thread while the migration continues in the background.
                        app.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (KioskListener listener : listeners) {
                                    if (listener instanceof MigrationListener)
                                        ((MigrationListener) listener).onMigrationStarted(LegacyMigrationOperation.this);
                                }
                            }
                        });
                    }

                    // execute returns without delivering a result; the fetch chain finishes the
                    // task later, through computeFetchedIssueInfo or a failure.
                    fetchIssueInfo(mids);
                }
                else
                    deliverResult(new MigrationResult());
            }

        }
        catch (Throwable ex) {
            // Any Throwable, including one from the credential import or the library scan, ends
            // the task with an empty result rather than a failure.
            AppLog.debug(LOG_TAG, "There seem to be no library to migrate");
            deliverResult(new MigrationResult());
        }
    }

    /**
     * Fetches server info for one legacy mid per request and starts the next one from the
     * callback, so requests never overlap. The list must be non-empty on entry because its head is
     * removed. It shrinks by one per step, and computeFetchedIssueInfo runs once it is empty.
     */
    private void fetchIssueInfo(List<String> mids) {
        // The head is removed from the same list that the callback below checks, so each step
        // consumes exactly one mid.
        final String mid = mids.remove(0);

        ApiRequest request = new ApiRequest(app, "issue", "retrieve");
        // computeFetchedIssueInfo reads version, title and first-release size from this response.
        request.addParam("accept_formats", Collections.singleton("x-ml-pdf"));
        request.addParam("with_parents", Boolean.valueOf(true));
        request.addParam("with_size", Boolean.valueOf(true));
        // With max_issues at 1, only the first map of the response "value" list is used later.
        request.addParam("max_issues", Integer.valueOf(1));
        // The cast to Object selects the addParam overload that takes a general value for the mid
        // string.
        request.addParam("issue", (Object) mid);
        request.setCallback(new Callback() {
            @Override
            public void onFailure(Task task, TaskError error) {
                handleFailure((ApiRequest) task, error);
            }

            @Override
            public void onSuccess(Task task, Object result) {
                handleResult((ApiRequest) task, (ApiRequest.Result) result);
            }

            public void handleFailure(ApiRequest task, TaskError error) {
                // One failed request fails the whole migration, and the remaining mids are never
                // fetched.
                LegacyMigrationOperation.this.fail(error);
            }

            public void handleResult(ApiRequest task, final ApiRequest.Result result) {
                // The response is handled on the background handler, so the next request and the
                // Realm work in computeFetchedIssueInfo stay off the main thread.
                app.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        List<Map<String, Object>> maps = JsonPaths.getListOfMaps(result.value, "value");
                        if (maps != null && maps.size() > 0)  {

                            // asNonEmptyMap can yield null here; such an entry is stored anyway
                            // and later skipped by the issueMap check in computeFetchedIssueInfo.
                            Map<String, Object> issueMap = SafeValues.asNonEmptyMap(maps.get(0));
                            // The key is the legacy mid, but computeFetchedIssueInfo uses the mid inside the
                            // returned map, not this key, to find the legacy issue.
                            legacyIssueInfo.put(mid, issueMap);

                            // The chain continues with the shrunken list, and once the last mid
                            // has been consumed the collected info is processed.
                            if (mids.size() > 0)
                                fetchIssueInfo(mids);
                            else
                                computeFetchedIssueInfo();

                        }
                        else if (maps != null) {
                            // nothing was found for this id
                            if (mids.size() > 0)
                                fetchIssueInfo(mids);
                            else
                                computeFetchedIssueInfo();
                        }
                        else {
                            // A missing "value" list fails the task, while an empty list only
                            // skips this mid and the chain goes on.
                            fail("Could not find any issue for legacy MID " + mid);
                        }
                    }
                });
            }
        });
        // The request is posted through the core's main-thread path, and its callback then moves
        // the work back to the background handler.
        app.postToMain(request);
    }

    /**
     * Writes every collected server entry to Realm inside one transaction, then delivers the
     * result. An entry with missing or invalid data is skipped with continue and does not abort
     * the others.
     */
    private void computeFetchedIssueInfo() {
        if (context == null) {
            fail(LOG_TAG, "Context is null.");
        }
        else {
            // The legacy library is fetched again because this runs in a later background post
            // than execute.
            IssueLibrary legacyLibrary = IssueLibrary.getInstance(context);

            if (legacyLibrary == null)
                fail(LOG_TAG, "LegacyLibrary is null in computeFetchedIssueInfo().");
            else {
                final Realm realm = RealmManager.getRealm();
                realm.beginTransaction();

                // HashMap order is unspecified; entries sharing a title or version mid update the
                // same record, and the last one processed sets its fields.
                for (String mid : legacyIssueInfo.keySet()) {
                    Map<String, Object> issueMap = legacyIssueInfo.get(mid);

                    // The mid inside the server response locates the legacy issue, not the map key
                    // used when the entry was stored.
                    String issueMid = JsonPaths.getNonEmptyString(issueMap, "mid");
                    if (issueMap == null || issueMid == null) {
                        AppLog.error(LOG_TAG, "Invalid issue info");
                        continue;
                    }
                    
                    // issue found, retrieve it from the legacy library
                    Issue legacyIssue = legacyLibrary.getIssueByMid(issueMid);
                    if (legacyIssue == null) {
                        AppLog.error(LOG_TAG, "Invalid legacy library issue for mid " + issueMid);
                        continue;
                    }

                    String contentPath = legacyIssue.getLocalPath(context);
                    if (contentPath == null) {
                        AppLog.error(LOG_TAG, "Invalid product path for issue mid " + issueMid);
                        continue;
                    }

                    File downloadsContent = new File(contentPath);

                    // 451-v1 content keeps its files in a "gen/" directory inside the product directory.
                    File downloadsContentGen = new File(contentPath, "gen");
                    // When a "gen" directory exists, its contents become the product directory's
                    // content, e.g. contentPath/gen/page1.pdf ends up at contentPath/page1.pdf.
                    if (downloadsContentGen.isDirectory()) {
                        AppLog.debug(LOG_TAG, "Convert 451-v1 content (with 'gen' directory)");

                        // first remove everything with exception of "gen".
                        for (String fileName : downloadsContent.list()) {
                            // Every sibling of "gen" is deleted first, so files moved up from
                            // "gen" do not clash with old files of the same name.
                            if (!"gen".equals(fileName))
                                FileUtils.deleteRecursively(app, new File(contentPath, fileName));
                        }

                        // second, bring everything from "gen" to the root
                        try {
                            File[] genChildren = downloadsContentGen.listFiles();
                            // listFiles returns null on an I/O error, which is turned into an
                            // IOException and handled by the catch below.
                            if (genChildren == null)
                                throw new IOException("null return on listFiles()");
                            // createDestDir is false because the destination is the product
                            // directory, which already exists.
                            for (File child : genChildren)
                                org.apache.commons.io.FileUtils.moveToDirectory(child, downloadsContent, false);
                        }
                        catch (IOException ex) {
                            // A failed move is only printed; the entry is still recorded below
                            // with whatever files remain.
                            ex.printStackTrace();
                        }
                    }


                    // Entries are skipped here only after the file rearrangement above, so a
                    // skipped issue keeps its flattened directory.
                    Map<String, Object> versionMap = JsonPaths.getNonEmptyMap(issueMap, "version");
                    String versionMid = JsonPaths.getNonEmptyString(versionMap, "mid");
                    if (versionMap == null || versionMid == null) {
                        AppLog.error(LOG_TAG, "Invalid version info ");
                        continue;
                    }

                    // The title sits inside the version map, and both mids are required before any
                    // record is written.
                    Map<String, Object> titleMap = JsonPaths.getNonEmptyMap(versionMap, "title");
                    String titleMid = JsonPaths.getNonEmptyString(titleMap, "mid");
                    if (titleMap == null || titleMid == null) {
                        AppLog.error(LOG_TAG, "Invalid title info ");
                        continue;
                    }

                    // "releases.0" addresses the first element of the releases list; if it is
                    // absent, no size is taken from the server.
                    Map<String, Object> firstReleaseMap = JsonPaths.getNonEmptyMap(issueMap, "releases.0");

                    // Titles are found or created by mid, so running the migration again updates
                    // the same record.
                    KCTitle title = realm.where(KCTitle.class).equalTo("mid", titleMid).findFirst();
                    if (title == null) {
                        title = RealmHelper.createObject(realm, KCTitle.class);
                        title.setMid(titleMid);
                    }

                    // Only keys present in the response overwrite stored title fields, so absent
                    // keys keep earlier values.
                    if (titleMap.containsKey("title"))
                        title.setName(JsonPaths.getString(titleMap, "title"));
                    if (titleMap.containsKey("description"))
                        title.setInfo(JsonPaths.getNonEmptyString(titleMap, "description"));
                    if (titleMap.containsKey("periodicity"))
                        title.setPeriodicity(JsonPaths.getNonEmptyString(titleMap, "periodicity"));


                    // Versions follow the same find-or-create-by-mid rule, and the parent title is
                    // linked on every run.
                    KCVersion version = realm.where(KCVersion.class).equalTo("mid", versionMid).findFirst();
                    if (version == null) {
                        version = RealmHelper.createObject(realm, KCVersion.class);
                        version.setMid(versionMid);
                    }

                    if (versionMap.containsKey("name"))
                        version.setName(JsonPaths.getNonEmptyString(versionMap, "name"));
                    version.setParentTitle(title);


                    // Only the regular issue record is matched; add-in or preview records with the
                    // same mid are not touched.
                    KCIssue issue = realm
                            .where(KCIssue.class)
                            .equalTo("mid", issueMid)
                            .equalTo("isAddIn", false)
                            .equalTo("isPreview", false)
                            .findFirst();

                    if (issue == null) {
                        issue = RealmHelper.createObject(realm, KCIssue.class);
                        issue.setMid(issueMid);
                        issue.setIsAddIn(false);
                        issue.setIsPreview(false);
                    }

                    // update the parent version of the issue
                    issue.setParentVersion(version);

                    if (issueMap.containsKey("name"))
                        issue.setName(JsonPaths.getNonEmptyString(issueMap, "name"));

                    // date, year, month, and day
                    {

                        Date date = DateUtils.parse(JsonPaths.getNonEmptyString(issueMap, "date"));
                        issue.setDate(date);

                        Number year = JsonPaths.getNumber(issueMap, "year");
                        Number month = JsonPaths.getNumber(issueMap, "month");
                        Number day = JsonPaths.getNumber(issueMap, "day");

                        // Explicit numbers win; when any of year, month or day is missing, all
                        // three come from the parsed date instead.
                        if (year != null && month != null && day != null) {
                            // the whole numeric date is available on the map
                            issue.setYear(year.intValue());
                            issue.setMonth(month.intValue());
                            issue.setDay(day.intValue());
                        }
                        else {
                            // we could not find all values for the numeric date,
                            // check if we got the date and we get the values from the date itself
                            if (date != null) {
                                // toYmdParts returns year, month and day in positions 0, 1 and 2
                                // of the array.
                                int[] ymd = DateUtils.toYmdParts(date);
                                issue.setYear(ymd[0]);
                                issue.setMonth(ymd[1]);
                                issue.setDay(ymd[2]);
                            }
                            else {
                                // ok, this is not possible to find values, set to null
                                issue.setYear(null);
                                issue.setMonth(null);
                                issue.setDay(null);
                            }
                        }

                    }

                    // number
                    issue.setNumber(JsonPaths.getInteger(issueMap, "number"));

                    // free
                    issue.setIsFree(JsonPaths.getBoolean(issueMap, "is_free"));

                    // create the release
                    {
                        // An existing release of this issue in either "iosv3" or "x-ml-pdf" format
                        // is reused; a new one is created only as "x-ml-pdf".
                        KCIssueRelease release = realm.where(KCIssueRelease.class)
                                .equalTo("parentIssue.mid", issueMid).beginGroup().equalTo("format", "iosv3").or().equalTo("format", "x-ml-pdf")
                                .endGroup().findFirst();

                        if (release == null) {
                            release = RealmHelper.createObject(realm, KCIssueRelease.class);
                            release.setParentIssue(issue);
                            release.setFormat("x-ml-pdf");
                        }

                        // size
                        Number size = JsonPaths.getPositiveNumber(firstReleaseMap, "size");
                        // The issue here was selected or created with isPreview false. The server
                        // size is stored when none is stored, the stored one is non-positive, or
                        // the stored one is larger: stored 5000 with server 4000 becomes 4000,
                        // while stored 3000 stays 3000.
                        if (!issue.getIsPreview() && size != null &&
                                (release.getSize() == null || release.getSize() > size.longValue() || release.getSize() <= 0)) {
                            release.setSize(size.longValue());
                        }

                        // update release's status
                        KCIssueRelease.setStatus(release, KCIssueRelease.Status.AVAILABLE);
                        // The issue status is computed after the release is marked AVAILABLE, so
                        // it takes the new release status into account.
                        KCIssue.computeStatus(issue);

                        // set issue in library flag
                        issue.setInLibrary(true);

                        // The content path comes from the legacy download directory, not from the
                        // local path checked in execute.
                        release.setContentPath(legacyIssue.getDownloadDir(context));
                    }
                }

                // One commit covers every migrated entry, and the result is delivered only after
                // it.
                realm.commitTransaction();
                deliverResult(new MigrationResult());
            }
        }
    }

    /**
     * Runs after a result or a failure. It sends one notification per MigrationListener through
     * the main handler and sets the flag only on success.
     */
    @Override
    protected void onFinished() {

        if (getError() != null) {
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof MigrationListener)
                                ((MigrationListener) listener).onMigrationFailed(LegacyMigrationOperation.this);
                        }
                    }
                });
            }
        }
        else {
            // A run that stopped early because the flag was already "true" skips both the setting
            // write and onMigrationCompleted.
            if (!"true".equals(KCSetting.getSetting(app, "did_migrate_451v1_app"))) {
                // Without a context the flag is not stored, so the next run migrates again.
                if (context != null)
                    KCSetting.setSetting(context, "did_migrate_451v1_app", "true");

                final List<KioskListener> listeners = app.getListeners();
                if (listeners.size() > 0) {
                    app.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            for (KioskListener listener : listeners) {
                                if (listener instanceof MigrationListener)
                                    ((MigrationListener) listener).onMigrationCompleted(LegacyMigrationOperation.this);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets the current context that will be use in this operation.
     * This context is used to read legacy settings and paths on the system.
     *
     * @param context The non null context.
     */
    public void setContext(Context context) {
        // Must be called before the task runs, because execute fails when context is null.
        this.context = context;
    }

}
