/*
 * Converts drawer-level settings into the library's KioskConfig and then copies a KioskConfig into
 * the KioskCore's settings. buildLibraryConfig takes most values from the drawer KioskConfig, but
 * reads external storage and offline mode from default shared preferences and Wi-Fi-only from the
 * kiosk setting, so changes stored there carry over when the config is rebuilt. applyLibraryConfig
 * writes each value into KioskSettings, leaves locale and server URL unchanged when null, and may
 * request a Google account.
 */
package com.evdarix.mlks.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evdarix.lib.mlkc.KioskConfig;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskSettings;
import com.evdarix.mlks.core.catalog.SettingUtils;

public final class LibraryConfigurator {

    // region Core Compliant Configuration

    public static KioskConfig buildLibraryConfig(
            @NonNull KioskCore kioskCore,
            @NonNull Context context,
            @NonNull com.evdarix.mlks.drawer.KioskConfig librarySettings) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Each setter's value is taken as given by the drawer getter on the same line; the three
        // persistent values below override nothing else.
        return new KioskConfig()
                .setApplicationId(librarySettings.getHeaderUrl())
                .setDebugEnabled(librarySettings.isDebugMode())
                .setServerUrl(librarySettings.getServerUrl())
                .setClientSecret(librarySettings.getTermsUrl())
                .setClientId(librarySettings.getMemberId())
                .setLoggingEnabled(librarySettings.isLoggingEnabled())
                .setStoreType(librarySettings.getStoreType())
                .setAnalyticsEnabled(librarySettings.isAnalyticsEnabled())
                .setPushEnabled(librarySettings.isNotificationsEnabled())
                .setLocale(librarySettings.getLocale())
                .setMaxConcurrentDownloads(librarySettings.getMaxConcurrentDownloads())
                .setSubscriptionsEnabled(librarySettings.isSubscriptionsEnabled())
                .setGoogleAccountRequired(librarySettings.isGoogleAccountRequired())
                .setConsumablesEnabled(librarySettings.isConsumableEnabled())
                .setTagUrl(librarySettings.getEmptyMessage())
                .setPressReviewUrl(librarySettings.getEmptyTitle())
                // Persistent settings
                .setUseExternalStorage(defaultSharedPreferences.getBoolean("SP_USE_EXTERNAL_STORAGE", librarySettings.usesExternalStorage()))
                .setOfflineModeEnabled(defaultSharedPreferences.getBoolean("SP_OFFLINE_MODE_ENABLED", false))
                .setWifiOnlyDownload(SettingUtils.getBooleanSetting(kioskCore, "WIFI_ONLY", false));
    }

    public static void applyLibraryConfig(
            @NonNull KioskCore kioskCore,
            @NonNull KioskConfig kioskConfig) {
        // All values below are written into this settings object held by the kiosk core, so they
        // apply to every later library call.
        KioskSettings kioskSettings = kioskCore.getSettings();

        kioskSettings.setApplicationId(kioskConfig.getApplicationId());

        // The application id is the point of sale the API requests name, and the member database
        // that logins are checked against.
        kioskSettings.setPointOfSaleMid(kioskConfig.getApplicationId());
        kioskSettings.setUserDatabaseMid(kioskConfig.getApplicationId());

        kioskSettings.setDebugLogging(kioskConfig.isDebugEnabled());

        // A null locale keeps the language code already in the settings instead of clearing it.
        if (kioskConfig.getLocale() != null) {
            kioskSettings.setLanguageCode(kioskConfig.getLocale());
        }

        // The client secret and client id fill the auth info fields in place on the object the
        // settings return.
        kioskSettings.getAuthInfo().basicAuth = kioskConfig.getClientSecret();
        kioskSettings.getAuthInfo().businessMid = kioskConfig.getClientId();

        // As with the locale, a null server URL leaves the current one unchanged.
        if (kioskConfig.getServerUrl() != null) {
            kioskSettings.setServerUrl(kioskConfig.getServerUrl());
        }

        kioskSettings.setLoggingEnabled(kioskConfig.isLoggingEnabled());

        kioskSettings.setUseExternalStorage(kioskConfig.usesExternalStorage());

        kioskSettings.setOfflineMode(kioskConfig.isOfflineModeEnabled());

        kioskSettings.setWifiOnlyDownload(kioskConfig.isWifiOnlyDownload());

        kioskSettings.setStoreType(kioskConfig.getStoreType());

        kioskSettings.setAnalyticsEnabled(kioskConfig.isAnalyticsEnabled());

        kioskSettings.setPushEnabled(kioskConfig.isPushEnabled());

        kioskSettings.setSubscriptionsEnabled(kioskConfig.isSubscriptionsEnabled());

        kioskSettings.setConsumablesEnabled(kioskConfig.isConsumablesEnabled());

        kioskSettings.setMaxConcurrentDownloads(kioskConfig.getMaxConcurrentDownloads());

        // buildLibraryConfig sets neither the download timeout nor the carousel URLs, so these
        // carry whatever the KioskConfig holds otherwise.
        kioskSettings.setDownloadTimeout(kioskConfig.getDownloadTimeout());

        kioskSettings.setCarouselUrls(kioskConfig.getCarouselSourceUrls());

        kioskSettings.setTagsUrl(kioskConfig.getTagUrl());

        kioskSettings.setCollections(kioskConfig.getPressReviewUrl());

        // The Google account request is made only when the configuration requires one.
        if (kioskConfig.isGoogleAccountRequired()) {
            kioskCore.requestGoogleAccountOnce();
        }
    }

    // endregion

}
