/*
 * Observer that keeps the kiosk's member session consistent with app start and stop events. On
 * APP_START it prompts for login through the auth web view when no authenticated main member
 * exists. When a member exists, it parses the member's stored JSON and logs the member out if its
 * expireDate has passed, prompting again after a successful logout. On APP_STOP it closes the auth
 * web view held in AuthWebHelper's shared reference. isLoginRequired reads that same reference to
 * decide whether a prompt is needed.
 */
package com.evdarix.mlks.core.events.listeners;

import com.google.gson.JsonSyntaxException;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.LogoutMemberOperation;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.mlks.actions.AuthWebHelper;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.Map;

public final class MemberSessionChecker implements Observer {


    private static final String LOG_TAG = MemberSessionChecker.class.getSimpleName();

    private final BaseKioskActivity core;

    public MemberSessionChecker(BaseKioskActivity core) {
        this.core = core;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        handleEvent((AnalyticsEvent) o);
    }

    public void handleEvent(AnalyticsEvent event) {
        switch (event.getType()) {
            case APP_START:
                // When the activity is waiting for a result, the start check is skipped entirely
                // for this event.
                if(core.isActivityResultPending()){
                    break;
                }

                KCMember mainMember = KCMember.getMainAuthenticatedMember();
                // A member without raw info is treated like no member at all.
                if (mainMember == null || mainMember.getRawInfo() == null) {
                    if (isLoginRequired()) {
                        AuthWebHelper.showAuthWebView(core, false);
                    }
                } else {
                    Map<String, Object> memberMap = null;
                    try {
                        memberMap = JsonUtils.parseMap(mainMember.getRawInfo());
                    } catch (com.google.gson.stream.MalformedJsonException | JsonSyntaxException e) {
                        AppLog.error(LOG_TAG, e.getMessage());
                    }
                    if (memberMap != null) {
                        // Log out a member whose subscription has expired
                        Date expireDate = DateUtils.parse((String) memberMap.get("expireDate"));
                        // If the parsed date is null the session is kept; only a date strictly
                        // before the current time triggers logout.
                        if (expireDate != null && expireDate.before(new Date())) {
                            KCMember.logout(this.core.getPurchaseManager(), mainMember, new Task.Callback<LogoutMemberOperation, LogoutMemberOperation.LogoutResult>() {

                                // Re-prompts after logout only when isLoginRequired still holds at
                                // callback time.
                                public void handleLogoutSuccess(LogoutMemberOperation task, LogoutMemberOperation.LogoutResult result) {
                                    if (isLoginRequired()) {
                                        AuthWebHelper.showAuthWebView(core, false);
                                    }
                                }

                                public void handleLogoutFailure(LogoutMemberOperation task, Task.TaskError error) {
                                    AppLog.error(LOG_TAG, "Unable to logout member.");
                                }

                                @Override
                                public void onFailure(LogoutMemberOperation task, Task.TaskError error) {
                                    handleLogoutFailure(task, error);
                                }

                                @Override public void onSuccess(LogoutMemberOperation task, LogoutMemberOperation.LogoutResult result) {
                                    handleLogoutSuccess(task, result);
                                }
                            });
                        }
                    }
                }
                break;
            case APP_STOP:
                // The shared reference may be empty when no auth view was opened, so close is
                // called only when it holds one.
                if(AuthWebHelper.authWebViewRef.get() != null){
                    AuthWebHelper.authWebViewRef.get().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when no auth web view is referenced, or when one is and it either demands login or
     * reports no logged-in user. It is false only for a referenced view with optional login and a
     * logged-in user.
     */
    private boolean isLoginRequired() {
        return (AuthWebHelper.authWebViewRef.get() != null &&
                (AuthWebHelper.authWebViewRef.get().isLoginMandatory() ||
                        !AuthWebHelper.authWebViewRef.get().isLoggedIn())) || AuthWebHelper.authWebViewRef.get() == null;
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }
}
