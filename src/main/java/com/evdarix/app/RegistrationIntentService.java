/*
 * Background service that fetches the Firebase push token, registers it with the kiosk backend and
 * subscribes the app to fixed topics, then sends a local "registrationComplete" broadcast.
 * onCreate caches the MlkcClient from the application. onHandleIntent then runs sendTokenToServer
 * followed by subscribeToTopics on the service's worker thread. The "sentTokenToServer" preference
 * records the outcome: the backend's success callback stores true, and any exception in
 * onHandleIntent stores false.
 */
package com.evdarix.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.KioskConfig;
import com.evdarix.lib.mlkc.MlkcClient;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.mlks.actions.LibraryConfigurator;
import com.evdarix.mlks.core.BaseApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This {@link IntentService} does the actual handling of the GCM token.
 */
public class RegistrationIntentService extends IntentService {

    private static final String logTag = RegistrationIntentService.class.getSimpleName();
    /**
     * subscribeToTopics subscribes to each name here in turn.
     */
    private static final String[] topics = { "global", "mlkc" };

    /**
     * Set in onCreate from the application. If it stays null, sendTokenToServer returns early and
     * the backend is never called.
     */
    private MlkcClient kioskClient;

    /**
     * IntentService receives this name for its worker thread.
     */
    public RegistrationIntentService() {
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // We access the KC for Push api calls in sendTokenToServer
        kioskClient = ((BaseApplication) getApplication()).getMlkcClient();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.debug(logTag, "On handle intent");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            AppLog.info(logTag, "GCM Registration Token received.");

            // Topics are subscribed only if this call returns without throwing; an exception in
            // either step skips the rest.
            sendTokenToServer(token);

            // Subscribe to topic channels
            subscribeToTopics(token);
        } catch (Exception e) {
            AppLog.error(logTag, "Failed to complete token refresh", e);
            // Any failure marks the token as not sent, even if an earlier run stored true.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify listeners that registration has finished.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent whether or not registration succeeded. The backend result comes back through a
        // callback, so the preference may not be updated yet when listeners receive this.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Registers the push token with the kiosk backend.
     *
     * @param token The new token.
     */
    protected void sendTokenToServer(String token) {
        if(kioskClient == null) {
            AppLog.error(logTag, "KC is null.");
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Configure the library before the push register call
        AppSettings appSettings = new AppSettings();
        // Stays empty when the settings give no carousel URL, so no null entry reaches the config.
        Set<String> carouselUrls = new HashSet<>();
        if(appSettings.getCarouselSourceUrl() != null) {
            carouselUrls.add(appSettings.getCarouselSourceUrl());
        }
        KioskConfig kioskConfig = LibraryConfigurator.buildLibraryConfig(kioskClient.getKioskCore(), getApplicationContext(), appSettings)
                .setCarouselSourceUrls(carouselUrls);
        LibraryConfigurator.applyLibraryConfig(kioskClient.getKioskCore(), kioskConfig);

        ApiRequest apiRequest = new ApiRequest(kioskClient.getKioskCore(), "push", "register");
        // The provider and device id are top-level params; the token, the package name and sandbox
        // false travel inside a nested "params" map.
        apiRequest.addParam("push_provider", (Object) "google_play");
        apiRequest.addParam("device_id", (Object) kioskClient.getSettings().getDeviceId(kioskClient.getKioskCore()));
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("app_id", getApplicationContext().getPackageName());
        params.put("sandbox", false);
        apiRequest.addParam("params", params);
        apiRequest.setCallback(new Task.Callback() {
            @Override
            public void onSuccess(Task task, Object result) {
                onRequestSuccess((ApiRequest) task, (ApiRequest.Result) result);
            }

            @Override
            public void onFailure(Task task, Task.TaskError error) {
                onRequestFailure((ApiRequest) task, error);
            }

            // Only a successful response stores true; the failure handler leaves the preference as
            // it was.
            public void onRequestSuccess(ApiRequest apiRequest, ApiRequest.Result result) {
                // Request was a success.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }

            public void onRequestFailure(ApiRequest apiRequest, Task.TaskError error) {
                // Failure.
            }
        });
        // The outcome is reported only through the callback above, not to this method.
        kioskClient.getKioskCore().postToMain(apiRequest);
    }

    /**
     * Subscribes to the push topics listed in {@code topics}.
     *
     * @param token GCM token
     */
    private void subscribeToTopics(String token) throws IOException {
        com.google.firebase.messaging.FirebaseMessaging pubSub = com.google.firebase.messaging.FirebaseMessaging.getInstance();
        for (String topic : topics) {
            pubSub.subscribeToTopic(topic);
        }
    }

}
