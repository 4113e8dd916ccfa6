/*
 * Authenticates a member with the "member/authenticate" API and records the result in Realm.
 * execute tells listeners the task has started on the main handler, builds the request on the
 * background handler, and posts the request to the main thread. The request callback reads the
 * returned mid and info. A further background step then creates or updates the KCMember by login
 * and raises the issues, purchases, downloads and catalog change flags. It then either delivers
 * the result at once or waits for a rights refresh. Login, password and additional params must be
 * set before execute, because every step reads those fields when it runs.
 */
package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs on the BACKGROUND execution thread. The result type is an empty marker, so callers learn
 * only success or failure, through the Task callback or the listener methods.
 */
public class AuthenticateMember extends Task<AuthenticateMember, AuthenticateMember.AuthenticateResult>
{
    private static final String TAG = AuthenticateMember.class.getSimpleName();

    /**
     * Required only when member sync is enabled. It is also the key used to find or create the
     * stored KCMember, so authenticating the same login twice updates one record.
     */
    private String login;
    /**
     * Sent to the server only when non-null, but always passed to KCMember.setPassword when the
     * member is stored, so a null password reaches the model too.
     */
    private String password;
    /**
     * Merged into the sync params after login and password, so a "login" or "password" key in this
     * map overrides the field value. The map is stored on the member when non-empty; otherwise the
     * member's stored params are cleared to null.
     */
    private Map<String, Object> additionalParams;
    /**
     * Read only to decide whether a rights refresh follows the member update: when true, the
     * refresh is skipped and the result is delivered at once. Only setAuthenticated changes it.
     */
    private boolean authenticated;

    public AuthenticateMember(final KioskCore app)
    {
        super(app, ExecutionThread.BACKGROUND);
    }

    public void setAdditionalParams(Map<String, Object> additionalParams) {
        this.additionalParams = additionalParams;
    }

    @Override
    protected void execute()
    {
        // The start notice goes to the main handler, separately from the request work posted next
        // on the background handler.
        app.getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                for (final KioskListener listener : app.getListeners())
                    if (listener instanceof AuthenticateMemberListener)
                        ((AuthenticateMemberListener) listener).onAuthenticationStart(AuthenticateMember.this);
            }
        });

        app.getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                final ApiRequest request = new ApiRequest(app, "member", "authenticate");

                // A missing database fails the task before any param is added, so no request is
                // sent.
                if (app.getSettings().getDatabase() == null)
                {
                    fail("Unable to authenticate member with null database");
                    return;
                }

                request.addParam("database", app.getSettings().getDatabase());


                // The sync block is added only when member sync is enabled. Otherwise the request
                // carries just the database, and a null login does not fail the task.
                if(app.getSettings().isMemberSyncEnabled()) {
                    final Map<String, Object> memberParams = new HashMap<>();
                    if(login == null) {
                        fail("Member login is required");
                        return;
                    } else {
                        memberParams.put("login", login);
                    }
                    if(password != null) {
                        memberParams.put("password", password);
                    }
                    if(additionalParams != null) {
                        memberParams.putAll(additionalParams);
                    }

                    final Map<String, Object> sync = new HashMap<>();
                    // A fixed cache_time of 3600 goes in the sync map alongside the member params.
                    sync.put("cache_time", 3600);
                    sync.put("params", memberParams);

                    request.addParam("sync", sync);
                }

                request.setCallback(new Task.Callback<ApiRequest, ApiRequest.Result>()
                {
                    @Override
                    public void onSuccess(final ApiRequest request, ApiRequest.Result r)
                    {
                        processResult(request, r);
                    }

                    @Override
                    public void onFailure(ApiRequest task, TaskError error)
                    {
                        processError(task, error);
                    }

                    protected void processResult(ApiRequest request, ApiRequest.Result r)
                    {
                        // The response's "value" map must yield a mid through JsonPaths.getString.
                        // When it yields null, the task fails, and the message embeds whatever raw
                        // value sits under "mid", which may itself be null.
                        Map<String, Object> map = JsonPaths.getMap(r.value, "value");

                        final String mid = JsonPaths.getString(map, "mid");
                        if (mid == null) {
                            fail(JsonPaths.getValue(map, "mid") + " is not a valid mid");
                            return;
                        }

                        final Map<String, Object> infoMap = JsonPaths.getNonEmptyMap(map, "info");

                        // The Realm write is posted back to the background handler, so the
                        // transaction is opened there and not on the callback's thread.
                        app.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                final Realm realm = RealmManager.getRealm();
                                realm.beginTransaction();
                                // Looking up by login inside the transaction makes this an upsert:
                                // an existing member is updated, otherwise a new one is created
                                // with this login.
                                KCMember member = realm.where(KCMember.class).equalTo("login", login).findFirst();
                                if(member == null) {
                                    member = RealmHelper.createObject(realm, KCMember.class);
                                    member.setLogin(login);
                                }

                                KCMember.setPassword(member, password);
                                member.setMid(mid);
                                member.setIsAuthenticated(true);
                                KCMember.setInfo(member, infoMap);

                                if(additionalParams != null && !additionalParams.isEmpty()) {
                                    KCMember.setAdditionalSyncParams(member, additionalParams);
                                } else {
                                    KCMember.setAdditionalSyncParams(member, null);
                                }

                                // Only the first authenticated member becomes the main member.
                                // Later logins with other accounts leave the main member
                                // unchanged.
                                if(KCMember.getMainAuthenticatedMember() == null) {
                                    KCMember.useAsMainMember(app, member);
                                }
                                // The commit comes before the change flags are raised, so anything
                                // reacting to those flags reads the updated member.
                                realm.commitTransaction();

                                app.markIssuesChanged();

                                if(app.getSettings().isPurchasesSyncEnabled()) {
                                    app.markPurchasesChanged();
                                }

                                if(app.getSettings().isDownloadsSyncEnabled()) {
                                    app.markDownloadsChanged();
                                }

                                app.setCatalogChanged(true);

                                // With refresh enabled and the task not flagged authenticated, the
                                // result waits for the refresh returned by scheduleSync. A failed
                                // refresh fails this task with an unknown error, even though the
                                // member is already committed.
                                if(app.getSettings().isRefreshRightsEnabled() && !isAuthenticated()) {
                                    AppLog.info(TAG, "Finished updating member. Refresh rights and consumables...");
                                    RefreshOperation refreshOperation = app.scheduleSync();
                                    if(refreshOperation != null) {
                                        // scheduleSync has already posted the refresh (or queued it behind
                                        // the running one); the callback is in place before it completes.
                                        refreshOperation.setFallbackCallback(new Task.Callback<RefreshOperation, RefreshOperation.RefreshResult>() {
                                            @Override
                                            public void onSuccess(RefreshOperation task, RefreshOperation.RefreshResult refreshResult) {
                                                processRefreshResult(task, refreshResult);
                                            }

                                            @Override
                                            public void onFailure(RefreshOperation task, TaskError error) {
                                                processRefreshFailure(task, error);
                                            }

                                            protected void processRefreshResult(RefreshOperation task, RefreshOperation.RefreshResult refreshResult) {
                                                deliverResult(new AuthenticateResult());
                                            }

                                            protected void processRefreshFailure(RefreshOperation task, TaskError error) {
                                                AppLog.info(TAG, "Error when refreshing invalidated contents after updating member");
                                                failUnknown();
                                            }
                                        });
                                    } else {
                                        // A null operation from scheduleSync also fails the task
                                        // after the member has been committed.
                                        fail("Error durn");
                                    }
                                } else {
                                    AppLog.info(TAG, "Finished updating member model from authentication.");
                                    // Without a refresh, the result is delivered straight after
                                    // the model update and the change flags.
                                    deliverResult(new AuthenticateResult());
                                }

                            }
                        });
                    }

                    protected void processError(ApiRequest request, TaskError error)
                    {
                        fail(error);
                    }
                });

                // The request itself is posted to the main thread. Its callback then returns to
                // the background handler for the database work.
                app.postToMain(request);
            }
        });
    }

    /**
     * Listeners are called on the main thread, as onAuthenticationStart is: the account page shows
     * the result.
     */
    @Override
    protected void onFinished()
    {
        app.getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyListeners();
            }
        });
    }

    /**
     * Picks the callback from getError(): null means success, anything else means failure. Each
     * AuthenticateMemberListener gets exactly one of the two calls.
     */
    private void notifyListeners()
    {
        if (getError() == null) {
            for (final KioskListener listener : app.getListeners())
                if (listener instanceof AuthenticateMemberListener)
                    ((AuthenticateMemberListener) listener).onAuthenticationSuccess(this);
        } else {
            for (final KioskListener listener : app.getListeners())
                if (listener instanceof AuthenticateMemberListener)
                    ((AuthenticateMemberListener) listener).onAuthenticationFailure(this);
        }
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public static class AuthenticateResult
    {
    }

    public static interface AuthenticateMemberListener extends KioskListener
    {
        void onAuthenticationStart(AuthenticateMember operation);
        void onAuthenticationSuccess(AuthenticateMember operation);
        void onAuthenticationFailure(AuthenticateMember operation);
    }
}
