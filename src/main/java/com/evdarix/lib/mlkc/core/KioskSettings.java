/*
 * Runtime settings shared with KioskCore, which reads raw rights, test mode, offline mode,
 * disabled features and the session token to decide which changes to mark and sync. Setters for
 * identifiers and catalog options also persist their value through KCSetting, and several getters
 * fill in a default on first read through those setters, so a read can write to storage. The
 * Google-account flag uses default SharedPreferences and is read back in the constructor. Apart
 * from that flag and the device id, which getDeviceId loads, the shown code never loads stored
 * values back into the fields.
 */
package com.evdarix.lib.mlkc.core;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCSetting;
import com.evdarix.lib.mlkc.api.AuthInfo;
import com.evdarix.foundation.Md5Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class KioskSettings {
    public static final String TAG = KioskSettings.class.getSimpleName();
    private final Context context;
    /**
     * Created by getAuthInfo on first use with two null arguments, so callers never get null.
     */
    private AuthInfo apiClient;
    private boolean initialized = false;

    private String pointOfSaleMid;
    private String userDatabaseMid;

    /**
     * Null until getDeviceId loads it or creates one.
     */
    private String deviceId;
    /**
     * Mirrors the SP_IS_GOOGLE_ACCOUNT_DEVICE_ID preference, which is read once in the
     * constructor.
     */
    private boolean googleAccountDeviceId = false;

    private List<String> releaseFormats;
    private String paymentServiceProvider;
    /**
     * 0 or less counts as unset; getIssuesByVersion replaces such a value with 30.
     */
    private int issuesByVersionFromRemoteCatalog;
    /**
     * 0 or less counts as unset; getCategoryDepth replaces such a value with 1.
     */
    private int nestedCategoriesDepth;
    private boolean lazyLoading;
    /**
     * Decides which flag KioskCore treats as the issue change: issuesChanged when true,
     * deviceChanged when false.
     */
    private boolean rawRights = false;
    private String languageCode = "";
    /**
     * productsEnabled, categoriesEnabled and bookmarksEnabled have getters but no setters here, so
     * they stay true.
     */
    private boolean productsEnabled = true;
    private boolean searchEnabled = true;
    private boolean categoriesEnabled = true;
    private boolean downloadsEnabled = true;
    private boolean bookmarksEnabled = true;
    private boolean updatesEnabled = true;
    /**
     * When true, downloadsChanged counts as pending in KioskCore, and applyPendingChanges and
     * setDeviceId mark downloads.
     */
    private boolean testMode = false;
    private boolean offlineMode = false;
    private boolean debugLogging = false;
    private boolean cacheEnabled = false;
    private boolean secureConnection = true;
    /**
     * A non-empty set makes applyPendingChanges mark settings changed; the entries themselves are
     * not read here.
     */
    private Set<String> disabledFeatures = new HashSet<>();
    /**
     * Starts empty rather than null because KioskCore calls isEmpty on it.
     */
    private String sessionToken = "";
    private boolean analyticsEnabled = true;
    /**
     * The flags from here through purchasesEnabled have getters but no setters in this class, so
     * each keeps its initial true.
     */
    private boolean memberSyncEnabled = true;
    private boolean purchasesSyncEnabled = true;
    private boolean downloadsSyncEnabled = true;
    private boolean refreshRightsEnabled = true;
    private boolean accountSyncEnabled = true;
    private boolean syncEnabled = true;
    private boolean purchasesEnabled = true;
    private boolean subscriptionsEnabled = true;
    private boolean consumablesEnabled = true;
    private boolean useExternalStorage = false;
    private boolean wifiOnlyDownload = false;
    private boolean loggingEnabled = false;
    private boolean pushEnabled = false;
    private String applicationId;
    private String serverUrl;
    private String storeType;
    private int maxConcurrentDownloads;
    private int downloadTimeout;
    private Set<String> carouselUrls = new HashSet<>();
    private String tagsUrl = "";
    private String collections = "";

    public KioskSettings(Context context) {
        this.context = context;
        // Reads the preference once; later changes go through setGoogleAccountDeviceId.
        this.googleAccountDeviceId = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("SP_IS_GOOGLE_ACCOUNT_DEVICE_ID", false);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public AuthInfo getAuthInfo() {
        if (this.apiClient == null) {
            this.apiClient = new AuthInfo(null, null);
        }

        return this.apiClient;
    }

    /**
     * Returns the value last given to setPointOfSaleMid; the stored point_of_sale_mid setting is
     * not read back.
     */
    public String getPointOfSale() {
        return this.pointOfSaleMid;
    }

    public void setPointOfSaleMid(String pointOfSaleMid) {
        this.pointOfSaleMid = pointOfSaleMid;
        KCSetting.setSetting(this.context, "point_of_sale_mid", this.pointOfSaleMid);
    }

    public String getDatabase() {
        return this.userDatabaseMid;
    }

    public void setUserDatabaseMid(String userDatabaseMid) {
        this.userDatabaseMid = userDatabaseMid;
        KCSetting.setSetting(this.context, "user_database_mid", this.userDatabaseMid);
    }

    /**
     * Lookup order is the cached field, then the stored device_id setting, then a new id. A new id
     * is a random UUID with the dashes removed, hashed by Md5Util.md5Hex and saved, so later runs
     * reuse it.
     */
    public String getDeviceId(KioskCore core) {
        if (this.deviceId == null) {
            this.deviceId = KCSetting.getSetting(core, "device_id");
            if (this.deviceId == null) {
                this.deviceId = Md5Util.md5Hex(UUID.randomUUID().toString().replace("-", ""));
                KCSetting.setSetting(this.context, "device_id", this.deviceId);
            }
        }

        return this.deviceId;
    }

    public void setDeviceId(KioskCore core, String deviceId) {
        // didChange is false when no id was cached yet or when the id is the same, so such calls
        // mark nothing. Example: cached "a", new "b" marks issues and therefore deviceChanged,
        // plus purchases in offline mode and downloads in test mode. No sync is started here.
        boolean didChange = this.deviceId != null && !this.deviceId.equals(deviceId);
        this.deviceId = deviceId;
        KCSetting.setSetting(this.context, "device_id", this.deviceId);

        if (didChange) {
            AppLog.debug(TAG, "Update device id: " + this.deviceId);
            core.markIssuesChanged();
            if (core.getSettings().isOfflineMode()) {
                core.markPurchasesChanged();
            }

            if (core.getSettings().isTestMode()) {
                core.markDownloadsChanged();
            }
        }


    }

    public List<String> getPreferredFormats() {
        // On first read, the default list x-ml-pdf, iosv3 is stored and persisted. The live list
        // is returned, so later edits by callers are not persisted.
        if (this.releaseFormats == null) {
            List<String> flist = new ArrayList<>();
            flist.add("x-ml-pdf");
            flist.add("iosv3");
            this.setReleaseFormats(flist);
        }

        return this.releaseFormats;
    }

    public void setReleaseFormats(List<String> formats) {
        this.releaseFormats = formats;
        // Persisted as one string joined with ", ", e.g. "x-ml-pdf, iosv3".
        KCSetting.setSetting(this.context, "release_formats", TextUtils.join(", ", this.releaseFormats));
    }

    public String getPaymentServiceProvider() {
        // Defaults to google-play on first read and persists it.
        if (this.paymentServiceProvider == null) {
            setPaymentServiceProvider("google-play");
        }

        return this.paymentServiceProvider;
    }

    public void setPaymentServiceProvider(String paymentServiceProvider) {
        this.paymentServiceProvider = paymentServiceProvider;
        KCSetting.setSetting(this.context, "payment_service_provider", this.paymentServiceProvider);
    }

    public int getIssuesByVersion() {
        // Example: after setIssuesByVersionFromRemoteCatalog(-2), the next read stores, persists
        // and returns 30.
        if (this.issuesByVersionFromRemoteCatalog <= 0) {
            setIssuesByVersionFromRemoteCatalog(30);
        }

        return this.issuesByVersionFromRemoteCatalog;
    }

    public void setIssuesByVersionFromRemoteCatalog(int value) {
        this.issuesByVersionFromRemoteCatalog = value;
        KCSetting.setSetting(this.context, "issues_by_version_from_remote_catalog", String.valueOf(this.issuesByVersionFromRemoteCatalog));
    }

    public int getCategoryDepth() {
        // Any value of 0 or below becomes 1, and that 1 is persisted on the next read.
        if (this.nestedCategoriesDepth <= 0) {
            setNestedCategoriesDepth(1);
        }

        return this.nestedCategoriesDepth;
    }

    public void setNestedCategoriesDepth(int nestedCategoriesDepth) {
        this.nestedCategoriesDepth = nestedCategoriesDepth;
        KCSetting.setSetting(this.context, "nested_categories_depth", String.valueOf(this.nestedCategoriesDepth));
    }

    /**
     * Returns the lazyLoading flag written by setLazyLoading.
     */
    public boolean isVersionDepth() {
        return this.lazyLoading;
    }

    public void setLazyLoading(boolean lazyLoading) {
        this.lazyLoading = lazyLoading;
        // Booleans are persisted as the strings "true" or "false".
        KCSetting.setSetting(this.context, "lazy_loading", lazyLoading ? "true" : "false");
    }

    public boolean isRawRights() {
        return this.rawRights;
    }

    public void setRawRights(boolean rawRights) {
        this.rawRights = rawRights;
        KCSetting.setSetting(this.context, "raw_rights", rawRights ? "true" : "false");
    }

    public boolean isProductsEnabled() {
        return this.productsEnabled;
    }

    public boolean isCategoriesEnabled() {
        return this.categoriesEnabled;
    }

    public boolean isBookmarksEnabled() {
        return this.bookmarksEnabled;
    }

    public boolean isTestMode() {
        return this.testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isOfflineMode() {
        return this.offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isDebugLogging() {
        return this.debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isSecureConnection() {
        return this.secureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        this.secureConnection = secureConnection;
    }

    /**
     * Returns the live set, so additions by callers are seen by applyPendingChanges.
     */
    public Set<String> getDisabledFeatures() {
        return this.disabledFeatures;
    }

    public void setDisabledFeatures(Set<String> disabledFeatures) {
        this.disabledFeatures = disabledFeatures;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * Must not be null, because applyPendingChanges calls isEmpty on the token.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isAnalyticsEnabled() {
        return this.analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public boolean isGoogleAccountDeviceId() {
        return this.googleAccountDeviceId;
    }

    public void setGoogleAccountDeviceId(boolean googleAccountDeviceId) {
        this.googleAccountDeviceId = googleAccountDeviceId;
        // apply saves the preference in the background, while the field changes at once.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit()
                .putBoolean("SP_IS_GOOGLE_ACCOUNT_DEVICE_ID", googleAccountDeviceId).apply();
    }

    /**
     * Member sync: the member's login and password go with member.authenticate and with the
     * member entries of right.retrieve, so that the backend can check them.
     */
    public boolean isMemberSyncEnabled() {
        return this.memberSyncEnabled;
    }

    /**
     * Returns the same flag as isMemberSyncEnabled.
     */
    public boolean needsSync() {
        return this.memberSyncEnabled;
    }

    /**
     * The three flags below decide what is marked changed after a login or a purchase, and whether
     * a refresh runs then.
     */
    public boolean isPurchasesSyncEnabled() {
        return this.purchasesSyncEnabled;
    }

    public boolean isDownloadsSyncEnabled() {
        return this.downloadsSyncEnabled;
    }

    public boolean isRefreshRightsEnabled() {
        return this.refreshRightsEnabled;
    }

    public boolean isAccountSyncEnabled() {
        return this.accountSyncEnabled;
    }

    public boolean isSyncEnabled() {
        return this.syncEnabled;
    }

    public boolean isPurchasesEnabled() {
        return this.purchasesEnabled;
    }

    public boolean isSubscriptionsEnabled() {
        return this.subscriptionsEnabled;
    }

    public void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
    }

    public boolean isConsumablesEnabled() {
        return this.consumablesEnabled;
    }

    public void setConsumablesEnabled(boolean consumablesEnabled) {
        this.consumablesEnabled = consumablesEnabled;
    }

    /**
     * Reads the flag written by setUseExternalStorage.
     */
    public boolean isExternalStorageEnabled() {
        return this.useExternalStorage;
    }

    public void setUseExternalStorage(boolean useExternalStorage) {
        this.useExternalStorage = useExternalStorage;
    }

    /**
     * Reads the flag written by setWifiOnlyDownload.
     */
    public boolean isWifiOnlySync() {
        return this.wifiOnlyDownload;
    }

    public void setWifiOnlyDownload(boolean wifiOnlyDownload) {
        this.wifiOnlyDownload = wifiOnlyDownload;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * When set, API requests go to this server instead of the default one.
     */
    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        this.maxConcurrentDownloads = maxConcurrentDownloads;
    }

    public void setDownloadTimeout(int downloadTimeout) {
        this.downloadTimeout = downloadTimeout;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getCarouselUrls() {
        return this.carouselUrls;
    }

    public void setCarouselUrls(Set<String> carouselUrls) {
        this.carouselUrls = carouselUrls;
    }

    public String getTagsUrl() {
        return this.tagsUrl;
    }

    public void setTagsUrl(String tagsUrl) {
        this.tagsUrl = tagsUrl;
    }

    /**
     * The press review sections URL.
     */
    public String getCollections() {
        return this.collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }
}
