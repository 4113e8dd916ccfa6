/*
 * Downloads the device's rights from the server and mirrors them into the local Realm store, then
 * recompiles them. execute tells RightsListener instances on the main handler that the task has
 * started. It then builds a right/retrieve request on the background handler and posts that
 * request to the main thread through the app. On a valid reply, a second background step upserts
 * each right by mid inside one Realm transaction and deletes indexed rights that are missing from
 * the reply. It then runs CompileRights, whose outcome decides whether the task delivers a result
 * or fails. onFinished reports that outcome to the same listeners.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.CatalogIndex;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.utilities.data.SafeValues;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operation fetching rights from the server and merge them with already saved rights into realm.
 */
public final class FetchRightsOperation extends Task<FetchRightsOperation, FetchRightsOperation.RightsResult> {
    //region Static Constants

    private static final String TAG = FetchRightsOperation.class.getSimpleName();

    /**
     * Package-level accessor so the anonymous callbacks below can log under this class's simple
     * name.
     */
    static String getTag() {
        return TAG;
    }

    //endregion Static Constants

    //region Construction

    public FetchRightsOperation(KioskCore app) {
        // Declares that the task runs on the background execution thread; all later hops go
        // through the app's handlers.
        super(app, ExecutionThread.BACKGROUND);
    }

    //endregion Construction

    //region Task

    /**
     * Called on a background thread when this task is executed.
     */
    @Override
    protected void execute() {
        // Notify listeners.
        final List<KioskListener> listeners = app.getListeners();
        // The listener list is captured here, so only listeners registered at this moment receive
        // onStarted; the loop itself runs later on the main handler.
        if (listeners.size() > 0) {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KioskListener listener : listeners) {
                        if (listener instanceof RightsListener) {
                            ((RightsListener) listener).onStarted(FetchRightsOperation.this);
                        }
                    }
                }
            });
        }

        // Request building is posted to the background handler rather than done inline, so execute
        // returns before the member lookup and settings reads happen.
        app.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Fetch server rights.
                ApiRequest request = new ApiRequest(app, "right", "retrieve");
                // The device id is always sent; the cast to Object picks the addParam overload
                // used for plain values.
                request.addParam("device_id", (Object) app.getSettings().getDeviceId(app));
                request.addParam("raw", true);

                KCMember member = KCMember.getMainAuthenticatedMember();
                // Without an authenticated member that has a non-empty mid, no members parameter
                // is sent and the request asks only for device-level rights.
                if (member != null && SafeValues.isNonEmptyString(member.getMid())) {
                    Map<String, Object> account = new HashMap<>();
                    account.put("mid", member.getMid());
                    // Sync credentials are added only when the settings report that a sync is
                    // needed; otherwise the account entry carries just the mid.
                    if(app.getSettings().needsSync()) {
                        Map<String, Object> syncParams = new HashMap<>();
                        syncParams.put("login", member.getLogin());

                        // Password and extra sync params are optional: a null value leaves the key
                        // out instead of sending an explicit null.
                        if (KCMember.getPassword(member) != null) {
                            syncParams.put("password", KCMember.getPassword(member));
                        }

                        if (KCMember.getAdditionalSyncParams(member) != null) {
                            syncParams.put("params", KCMember.getAdditionalSyncParams(member));
                        }

                        // Wraps the credentials with a fixed cache_time of 3600, giving the nested
                        // shape members[0].sync.params.login.
                        Map<String, Object> sync = new HashMap<>();
                        sync.put("cache_time", 3600);
                        sync.put("params", syncParams);
                        account.put("sync", sync);
                    }

                    // The server expects a list of accounts even though at most one member is ever
                    // added here.
                    List<Map<String, Object>> members = new ArrayList<>();
                    members.add(account);
                    request.addParam("members", members);
                }

                // Both outcomes are routed to the typed handleSuccess and handleError methods
                // declared inside this anonymous callback.
                request.setCallback(new Callback() {
                    @Override
                    public void onFailure(Task task, TaskError error) {
                        handleError((ApiRequest) task, error);
                    }

                    @Override
                    public void onSuccess(Task task, Object result) {
                        handleSuccess((ApiRequest) task, (ApiRequest.Result) result);
                    }

                    public void handleSuccess(ApiRequest apiRequest, ApiRequest.Result result) {
                        // The reply must hold a list of maps under "value"; anything else fails
                        // the task with the offending value in the message, and nothing in Realm
                        // is touched.
                        final List<Map<String, Object>> rights = JsonPaths.getListOfMaps(result.value, "value");
                        if (rights == null) {
                            fail("Expecting an array of rights, instead of: " + JsonPaths.getValue(result.value, "value"));
                            return;
                        }

                        // The Realm merge is posted back to the background handler, so the
                        // callback thread does none of the database work.
                        app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Save rights.
                                Realm realm = RealmManager.getRealm();
                                // Every upsert and deletion below happens in this single
                                // transaction, which is committed once after the delete loop.
                                realm.beginTransaction();

                                // Snapshot of the locally known rights keyed by mid; only these
                                // entries are candidates for deletion after the merge.
                                Map<String, KCRight> existingRights = CatalogIndex.rightsByMid(realm);
                                Set<String> receivedRights = new HashSet<>();

                                for (Map<String, Object> data : rights) {
                                    String mid = JsonPaths.getNonEmptyString(data, "mid");
                                    // Entries without a usable mid are logged and skipped, and
                                    // their missing mid is never added to receivedRights.
                                    if (mid == null) {
                                        AppLog.error(getTag(), JsonPaths.getValue(data, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // Lookup order is the index first, then a direct Realm query
                                    // by mid, and a new object only if both miss. A duplicate mid
                                    // in the same reply therefore finds the object created earlier
                                    // in the loop.
                                    KCRight r = existingRights.get(mid);
                                    if (r == null) {
                                        r = realm.where(KCRight.class).equalTo("mid", mid).findFirst();
                                        if (r == null) {
                                            r = RealmHelper.createObject(realm, KCRight.class);
                                            r.setMid(mid);
                                        }
                                    }

                                    // Records the mid as seen so that the delete pass keeps this
                                    // right.
                                    receivedRights.add(r.getMid());

                                    // Each field is written only when its key is present, so an
                                    // omitted key keeps the stored value. A present key
                                    // overwrites: for example, {"mid":"a","title_mid":null}
                                    // replaces titleMid with whatever getString returns for null.
                                    if (data.containsKey("title_mid")) {
                                        r.setTitleMid(JsonPaths.getString(data, "title_mid"));
                                    }

                                    if (data.containsKey("version_mid")) {
                                        r.setVersionMid(JsonPaths.getString(data, "version_mid"));
                                    }

                                    if (data.containsKey("issue_mid")) {
                                        r.setIssueMid(JsonPaths.getString(data, "issue_mid"));
                                    }

                                    // A present but empty date string reaches DateUtils.parse as
                                    // null from getNonEmptyString, and whatever that returns is
                                    // stored.
                                    if (data.containsKey("issue_date")) {
                                        String issueDate = JsonPaths.getNonEmptyString(data, "issue_date");
                                        r.setIssueDate(DateUtils.parse(issueDate));
                                    }

                                    if (data.containsKey("issue_date_start")) {
                                        String issueDateStart = JsonPaths.getNonEmptyString(data, "issue_date_start");
                                        r.setIssueDateStart(DateUtils.parse(issueDateStart));
                                    }

                                    if (data.containsKey("issue_date_end")) {
                                        String issueDateEnd = JsonPaths.getNonEmptyString(data, "issue_date_end");
                                        r.setIssueDateEnd(DateUtils.parse(issueDateEnd));
                                    }

                                    // Issue numbers are stored as boxed Integer, so the value from
                                    // getInteger is passed through unchanged, null included.
                                    if (data.containsKey("issue_number")) {
                                        Integer issueNumber = JsonPaths.getInteger(data, "issue_number");
                                        r.setIssueNumber(issueNumber);
                                    }

                                    if (data.containsKey("issue_number_start")) {
                                        Integer issueNumberStart = JsonPaths.getInteger(data, "issue_number_start");
                                        r.setIssueNumberStart(issueNumberStart);
                                    }

                                    if (data.containsKey("issue_number_end")) {
                                        Integer issueNumberEnd = JsonPaths.getInteger(data, "issue_number_end");
                                        r.setIssueNumberEnd(issueNumberEnd);
                                    }

                                    if (data.containsKey("term_mid")) {
                                        r.setTermMid(JsonPaths.getString(data, "term_mid"));
                                    }

                                    if (data.containsKey("account_mid")) {
                                        r.setAccountMid(JsonPaths.getString(data, "account_mid"));
                                    }
                                }

                                // Delete obsolete rights.
                                for (KCRight r : existingRights.values()) {
                                    // An indexed right is removed only when its mid did not appear
                                    // in this reply. For example, local rights {a, b} with a reply
                                    // of [a, c] delete b, keep a, and create c.
                                    if (receivedRights.contains(r.getMid())) continue;
                                    RealmHelper.deleteObject(app, realm, r);
                                }

                                // The transaction is committed before CompileRights is started, so
                                // compilation reads the merged rights.
                                realm.commitTransaction();

                                // Compile.
                                CompileRights compileRights = new CompileRights(app);
                                // The outcome of this task is tied to CompileRights: its failure
                                // fails the task with the same error.
                                compileRights.setCallback(new Callback() {
                                    @Override
                                    public void onFailure(Task task, TaskError error) {
                                        handleError((CompileRights) task, error);
                                    }

                                    @Override
                                    public void onSuccess(Task task, Object result) {
                                        handleSuccess((CompileRights) task, (CompileRights.CompileRightsResult) result);
                                    }

                                    // Delivers an empty RightsResult; listeners learn of success
                                    // through onFinished rather than through any data.
                                    public void handleSuccess(CompileRights task, CompileRights.CompileRightsResult result) {
                                        // Operation succeeded.
                                        deliverResult(new RightsResult());
                                    }

                                    public void handleError(CompileRights task, TaskError error) {
                                        fail(error);
                                    }
                                });

                                // CompileRights is scheduled on the main thread through the app,
                                // the same way as the API request.
                                app.postToMain(compileRights);
                            }
                        });
                    }

                    public void handleError(ApiRequest apiRequest, TaskError error) {
                        fail(error);
                    }
                });

                // Schedule the request.
                app.postToMain(request);
            }
        });
    }

    /**
     * Called when this task is finished.
     */
    @Override
    protected void onFinished() {
        // Notify listeners.
        if (getError() != null) {
            // On failure, every RightsListener registered at finish time receives onFailed on the
            // main handler.
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RightsListener) {
                                ((RightsListener) listener).onFailed(FetchRightsOperation.this);
                            }
                        }
                    }
                });
            }
        } else {
            // On success the same capture-and-post pattern delivers onSucceeded.
            final List<KioskListener> listeners = app.getListeners();
            if (listeners.size() > 0) {
                app.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskListener listener : listeners) {
                            if (listener instanceof RightsListener) {
                                ((RightsListener) listener).onSucceeded(FetchRightsOperation.this);
                            }
                        }
                    }
                });
            }
        }
    }

    //endregion Task

    //region Interfaces

    public interface RightsListener extends KioskListener {
        /**
         * Callbacks are matched by instanceof against the app's general listener list, so a
         * listener implements this interface to receive rights events.
         */
        void onStarted(FetchRightsOperation task);
        void onFailed(FetchRightsOperation task);
        void onSucceeded(FetchRightsOperation task);
    }

    //endregion Interfaces

    //region Data type

    /**
     * An object encapsulating the result of this operation.
     */
    public static class RightsResult
    {}

    //endregion Data type
}
