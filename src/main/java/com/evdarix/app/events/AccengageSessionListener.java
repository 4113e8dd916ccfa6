/*
 * Listens for AnalyticsEvent values and reacts to a finished login, logout or download. It stores
 * the current time under a per-event key in the default SharedPreferences. It then pushes all
 * three stored times plus the member's login to A4S.updateDeviceInfo. The write must come before
 * the push so the bundle carries the new time.
 */
package com.evdarix.app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ad4screen.sdk.A4S;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.core.events.AnalyticsEvent;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccengageSessionListener implements Observer<AnalyticsEvent> {

    private final Context context;
    /**
     * Locale.US keeps digits and separators fixed whatever the device locale; one formatter is
     * reused for every event.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public AccengageSessionListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(AnalyticsEvent analyticsEvent) {
        handleEvent(analyticsEvent);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    public void handleEvent(AnalyticsEvent event) {
        // Events of any other type fall through with no write and no push.
        switch (event.getType()) {
            case CORE_FINISH_LOGIN:
                saveTimestamp("SP_LAST_LOGIN_DATE_TIME");
                sendDeviceInfo();
                break;
            case CORE_FINISH_LOGOUT:
                saveTimestamp("SP_LAST_LOGOUT_DATE_TIME");
                sendDeviceInfo();
                break;
            case CORE_FINISH_DOWNLOAD:
                saveTimestamp("SP_LAST_DOWNLOAD_DATE_TIME");
                sendDeviceInfo();
                break;
        }
    }

    private void sendDeviceInfo() {
        Bundle bundle = new Bundle();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final KCMember member = KCMember.getMainAuthenticatedMember();
        // With no authenticated member the user id is the literal "NONE", the same default used
        // for a timestamp never written.
        String userId = member != null ? member.getLogin() : "NONE";
        String lastDownload = preferences.getString("SP_LAST_DOWNLOAD_DATE_TIME", "NONE");
        String lastLogin = preferences.getString("SP_LAST_LOGIN_DATE_TIME", "NONE");
        String lastLogout = preferences.getString("SP_LAST_LOGOUT_DATE_TIME", "NONE");

        bundle.putString("lastDownload", lastDownload);
        bundle.putString("lastLogin", lastLogin);
        bundle.putString("lastLogout", lastLogout);
        bundle.putString("userId", userId);

        A4S.get(context).updateDeviceInfo(bundle);
    }

    private void saveTimestamp(String spName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(spName, dateFormat.format(new Date()));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the read in sendDeviceInfo right after already sees this value.
        editor.apply();
    }
}
