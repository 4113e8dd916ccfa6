/*
 * Persists one version of a title as a Realm object and keeps its fetch bookkeeping in a JSON
 * string field instead of separate columns. getUserInfo parses that string into a map and
 * setUserInfo serializes a map back. The fetching-state and last-fetch-date helpers read through
 * the first and write through a copy of it on the background handler. fetchIssuesWithDates runs a
 * FetchRemoteIssuesOperation and moves the stored state from FETCHING to FINISHED, with a new
 * fetch date, on success, or back to NONE on failure. Every write finds the record again by
 * objectId on the thread that performs it.
 */
package com.evdarix.lib.mlkc.model;

import com.google.gson.JsonSyntaxException;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.operations.FetchRemoteIssuesOperation;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.KCVersionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Version model class
 *
 */
public class KCVersion extends RealmObject implements KCVersionRealmProxyInterface {

    /// Tag for logger
    private static final String TAG = KCVersion.class.getSimpleName();

    /**
     * All states to describe a Version.
     * Values are used to save in the User Info Dictionnary.
     */
    public enum FetchingState {

        /**
         * The int values are what gets stored under the "fetchingState" key, so changing them
         * would misread records already saved; the strings are only returned by toString.
         */
        NONE(0, "none"), FETCHING(1, "fetching"), FINISHED(2, "finished");

        private final int value;
        private final String description;

        FetchingState(int value, String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Maps a stored int back to a state; anything other than 1 or 2, for example 0 or 7, falls
         * to NONE, so unknown or absent data reads as not fetching.
         */
        public static FetchingState fromInt(int value) {
            switch (value) {
                case 1 :
                    return FETCHING;
                case 2 :
                    return FINISHED;
                default :
                    return NONE;
            }
        }

        @Override
        public String toString() {
            return description;
        }

        public int getValue() {
            return value;
        }
    }

    /// Specific Version identifier
    private String objectId;
    /// Indicates if the version is in Catalog
    private Boolean inCatalog;
    /// Indicates if the version is the main one for the title
    private Boolean isMainVersion;
    /// Version identifier
    private String mid;
    /// Name
    private String name;
    /// Version position in title
    private Integer position;
    /// Raw data such as LastFetchDate and FetchingState
    private String rawUserInfo;

    /// Parent title
    private KCTitle parentTitle;

    /**
     * A new version starts with an empty objectId and mid and both flags false; name, position,
     * rawUserInfo and parentTitle stay null until set.
     */
    public KCVersion() {
        // Realm proxies need their object context before any field is set
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$objectId("");
        this.realmSet$inCatalog(false);
        this.realmSet$isMainVersion(false);
        this.realmSet$mid("");
    }

    /**
     * Get fetching status of a KCVersion
     */
    public static FetchingState getFetchingstate(KioskCore KCCtx, KCVersion version) {

        // getUserInfo yields an empty map for missing or unparsable JSON; the int under
        // "fetchingState" is then converted by FetchingState.fromInt.
        Map<String, Object> userInfo = KCVersion.getUserInfo(KCCtx, version);
        int fetchingState = JsonPaths.getInt(userInfo, "fetchingState");

        return FetchingState.fromInt(fetchingState);
    }

    /**
     * Set the fetching state of a KCVersion
     */
    public static void setFetchingState(final KioskCore KCCtx, final KCVersion version, final FetchingState state) {

        // Only the id is captured because Realm objects are confined to the thread that loaded
        // them; the background task looks the record up again with its own Realm.
        final String versionObjectId = version.getObjectId();

        KCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Realm realm = RealmManager.getRealm();

                // If no version with that objectId exists in the background Realm, nothing is
                // written.
                KCVersion tx = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                if (tx != null) {
                    realm.beginTransaction();

                    // Copied into a HashMap because getUserInfo can return the immutable
                    // Collections.emptyMap(); other keys such as "lastFetchDate" are kept.
                    // Example: {"fetchingState":1,"lastFetchDate":N} with FINISHED becomes
                    // {"fetchingState":2,"lastFetchDate":N}.
                    Map<String, Object> userInfo = new HashMap<>(KCVersion.getUserInfo(KCCtx, tx));
                    userInfo.put("fetchingState", state.getValue());

                    // setUserInfo writes to the managed object, so it has to run between
                    // beginTransaction and commitTransaction.
                    KCVersion.setUserInfo(tx, userInfo);

                    realm.commitTransaction();
                }
            }
        });
    }

    /**
     * Returns the number stored under "lastFetchDate", which setLastFetchDate writes as
     * Date.getTime() milliseconds; that write is queued, so a read made right after
     * setLastFetchDate may still see the old value.
     */
    public static long getLastFetchTime(KioskCore KCCtx, KCVersion version) {

        // Fetch user info of version
        Map<String, Object> userInfo = KCVersion.getUserInfo(KCCtx, version);
        // get the last fetch time stored under the key "lastFetchDate"
        return JsonPaths.getLong(userInfo, "lastFetchDate");
    }

    /**
     * Add or update LastFetch Date in KCVersion user info
     */
    public static void setLastFetchDate(final KioskCore KCCtx, final KCVersion version, final Date lastFetchDate) {

        // Same thread handoff as setFetchingState: capture the id, post, find the record again and
        // write inside a transaction.
        final String versionObjectId = version.getObjectId();

        KCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Realm realm = RealmManager.getRealm();

                KCVersion tx = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                if (tx != null) {
                    realm.beginTransaction();

                    Map<String, Object> userInfo = new HashMap<>(KCVersion.getUserInfo(KCCtx, tx));
                    // Stored as epoch milliseconds, so a date one second after the epoch is saved
                    // as 1000; getLastFetchTime reads this number back.
                    userInfo.put("lastFetchDate", lastFetchDate.getTime());

                    KCVersion.setUserInfo(tx, userInfo);

                    realm.commitTransaction();
                }
            }
        });
    }

    /**
     * Fetches with both dates null and no caller callback.
     */
    public static void fetchIssues(KioskCore KCCtx, KCVersion version) {
        fetchIssuesWithDates(KCCtx, version, null, null, null);
    }

    /**
     * Like the two-argument form, but also reports the operation's outcome to callback.
     */
    public static void fetchIssues(KioskCore KCCtx, KCVersion version, Task.Callback<FetchRemoteIssuesOperation, FetchRemoteIssuesOperation.FetchIssuesResult> callback) {
        fetchIssuesWithDates(KCCtx, version, null, null, callback);
    }

    /**
     * Null dates are passed straight to setStartDate and setEndDate, and a null callback means
     * only the stored state is updated.
     */
    public static void fetchIssuesWithDates(final KioskCore KCCtx, final KCVersion version, Date beginDate, Date endDate, Task.Callback<FetchRemoteIssuesOperation, FetchRemoteIssuesOperation.FetchIssuesResult> callback) {

        AppLog.info("KCersion", "fetching issues:" + version.getName() + "(" + version.getMid() + ")");

        final String versionObjectId = version.getObjectId();
        final Task.Callback<FetchRemoteIssuesOperation, FetchRemoteIssuesOperation.FetchIssuesResult> listener = callback;

        FetchRemoteIssuesOperation operation = new FetchRemoteIssuesOperation(KCCtx);
        operation.setVersionObjectId(versionObjectId);
        operation.setStartDate(beginDate);
        operation.setEndDate(endDate);

        // FETCHING is queued before the operation is posted, and the write itself happens later on
        // the background handler.
        KCVersion.setFetchingState(KCCtx, version, KCVersion.FetchingState.FETCHING);

        operation.setCallback(new Task.Callback<FetchRemoteIssuesOperation, FetchRemoteIssuesOperation.FetchIssuesResult>() {
            @Override
            public void onSuccess(FetchRemoteIssuesOperation operation, FetchRemoteIssuesOperation.FetchIssuesResult result) {
                // The success path finds the version again on the background thread, then queues
                // FINISHED and the current date as two more background tasks.
                KCCtx.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = RealmManager.getRealm();
                        KCVersion version = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                        if (version != null) {
                            KCVersion.setFetchingState(KCCtx, version, KCVersion.FetchingState.FINISHED);
                            KCVersion.setLastFetchDate(KCCtx, version, new Date());
                        }
                    }
                });
                // The listener runs right after posting, without waiting, so the stored state and
                // date may not yet show this result when it is called.
                if (listener != null)
                    listener.onSuccess(operation, result);
            }

            @Override
            public void onFailure(FetchRemoteIssuesOperation operation, Task.TaskError error) {
                // On failure the state goes back to NONE rather than FINISHED, and the last fetch
                // date is left as it was.
                KCCtx.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Realm realm = RealmManager.getRealm();
                        KCVersion version = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                        if (version != null)
                            KCVersion.setFetchingState(KCCtx, version, KCVersion.FetchingState.NONE);
                    }
                });
                if (listener != null)
                    listener.onFailure(operation, error);
            }
        });
        // The operation, with the id, dates and wrapping callback set above, is only handed to
        // KCCtx here.
        KCCtx.postToMain(operation);
    }

    /**
     * Get User Info of a KCVersion from json stored in Realm
     *
     * @param version KCVersion to get UserInfo from.
     * @return Empty map if there is no user info.
     */
    public static Map<String, Object> getUserInfo(KioskCore KCCtx, KCVersion version) {

        Map<String, Object> result;

        // A null rawUserInfo, a parse that returns null and malformed JSON all give the immutable
        // empty map, so callers may read keys freely but must copy the map before putting.
        if (version.getRawUserInfo() == null) {
            result = Collections.emptyMap();
        } else {
            try {
                result = JsonUtils.parseMap(version.getRawUserInfo());
                if (result == null) {
                    result = Collections.emptyMap();
                }
            } catch (com.google.gson.stream.MalformedJsonException | JsonSyntaxException e) {
                // The parse error is logged and swallowed, so a corrupt value reads as if no user
                // info existed, and the next state or date write replaces it.
                AppLog.error(TAG, e.getMessage());
                result = Collections.emptyMap();
            }
        }
        return result;
    }

    /**
     * Set User Info of a KCVersion to Realm.
     *
     * @param version KCVersion to set UserInfo to.
     * @param userInfo Dictionnary to set.
     */
    public static void setUserInfo(KCVersion version, Map<String, Object> userInfo) {

        // A null map clears the stored JSON instead of writing a "null" string.
        if (userInfo == null) {
            version.setRawUserInfo(null);
        } else {
            version.setRawUserInfo(JsonUtils.toJson(userInfo));
        }
    }

    ///region Getters/Setters

    public String getObjectId() {
        // Public accessors go through the realmGet$/realmSet$ methods so a Realm proxy subclass
        // can override them and use the database; the plain fields only hold values on an
        // unmanaged instance. objectId has no public setter other than realmSet$objectId.
        return realmGet$objectId();
    }

    public Boolean getInCatalog() {
        return realmGet$inCatalog();
    }

    public void setInCatalog(Boolean inCatalog) {
        this.realmSet$inCatalog(inCatalog);
    }

    public Boolean isMainVersion() {
        return realmGet$isMainVersion();
    }

    public void setIsMainVersion(Boolean isMainVersion) {
        this.realmSet$isMainVersion(isMainVersion);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        this.realmSet$mid(mid);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public Integer getPosition() {
        return realmGet$position();
    }

    public void setPosition(Integer position) {
        this.realmSet$position(position);
    }

    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo(String rawUserInfo) {
        this.realmSet$rawUserInfo(rawUserInfo);
    }

    public KCTitle getParentTitle() {
        return realmGet$parentTitle();
    }

    public void setParentTitle(KCTitle parentTitle) {
        this.realmSet$parentTitle(parentTitle);
    }

    ///endregion

    ///region Realm accessors

    @Override
    public Boolean realmGet$inCatalog() {
        return inCatalog;
    }

    @Override
    public Boolean realmGet$isMainVersion() {
        return isMainVersion;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public KCTitle realmGet$parentTitle() {
        return parentTitle;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return rawUserInfo;
    }

    @Override
    public void realmSet$inCatalog(Boolean inCatalog) {
        this.inCatalog = inCatalog;
    }

    @Override
    public void realmSet$isMainVersion(Boolean isMainVersion) {
        this.isMainVersion = isMainVersion;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void realmSet$parentTitle(KCTitle parentTitle) {
        this.parentTitle = parentTitle;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public void realmSet$rawUserInfo(String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    ///endregion
}
