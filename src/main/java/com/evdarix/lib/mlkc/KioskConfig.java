/*
 * Mutable holder of kiosk options. Each setter stores one value and returns this, and a matching
 * getter reads it back; there is no validation and no build step. Defaults come from the field
 * initialisers, and fields without one start as null, false or 0. Only the setters for the
 * carousel URL set, the tag URL and the press review URL reject null, through Kotlin's parameter
 * checks. Several accessors are named differently from the field they touch, so go by the
 * accessor's body when tracing a value.
 */
package com.evdarix.lib.mlkc;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

/**
 * Configuration builder.
 */
public final class KioskConfig {
    /**
     * Starts false, like every boolean option here that has no initializer.
     */
    private boolean autoDownload;
    /**
     * Null until setApplicationId is called; read through getApplicationId.
     */
    private String appId;
    private String serverUrl;
    /**
     * Read and written through getClientSecret and setClientSecret, not through accessors named
     * after this field.
     */
    private String apiKey;
    /**
     * Read and written through getClientId and setClientId.
     */
    private String publisherId;
    /**
     * One of five options that start true: sharing, lazy images, analytics, subscriptions and
     * consumables.
     */
    private boolean sharingEnabled = true;
    /**
     * Defaults to 30; setCacheDurationDays stores any int as given, including 0 or negative
     * values.
     */
    private int cacheDurationDays = 30;
    private boolean pdfDownloadEnabled;
    private boolean landscapeOnly;
    private boolean pushEnabled;
    private boolean lazyImages = true;
    private boolean carouselEnabled;
    /**
     * tagUrl and pressReviewUrl start as empty strings rather than null, and their setters reject
     * null, so their getters never return null.
     */
    private String tagUrl = "";
    private String pressReviewUrl = "";
    private boolean searchEnabled;
    /**
     * Kotlin's shared read-only empty set. To hold URLs, pass your own set to
     * setCarouselSourceUrls, which keeps that reference rather than a copy, so later changes to
     * that set show through the getter.
     */
    private Set<String> carouselSourceUrls = SetsKt.emptySet();
    /**
     * Exposed as isDebugEnabled and setDebugEnabled.
     */
    private boolean debugMode;
    private boolean rtlLayout;
    private boolean loggingEnabled;
    /**
     * Null until setStoreType is called; locale below behaves the same way.
     */
    private String storeType;
    private boolean analyticsEnabled = true;
    private String locale;
    /**
     * 0 until set; no lower or upper bound is enforced.
     */
    private int maxConcurrentDownloads;
    private boolean subscriptionsEnabled = true;
    private boolean googleAccountRequired;
    private boolean consumablesEnabled = true;
    /**
     * Read through usesExternalStorage and written through setUseExternalStorage.
     */
    private boolean useExternalStorage;
    private boolean offlineModeEnabled;
    private boolean wifiOnlyDownload;
    /**
     * Starts at 30000, and this class has no setter for it, so getDownloadTimeout returns that
     * value.
     */
    private int downloadTimeout = 30000;

    public final boolean isAutoDownload() {
        return this.autoDownload;
    }

    public final String getApplicationId() {
        return this.appId;
    }

    public final String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Returns the apiKey field.
     */
    public final String getClientSecret() {
        return this.apiKey;
    }

    /**
     * Returns the publisherId field.
     */
    public final String getClientId() {
        return this.publisherId;
    }

    public final boolean isSharingEnabled() {
        return this.sharingEnabled;
    }

    public final int getCacheDurationDays() {
        return this.cacheDurationDays;
    }

    public final boolean isPdfDownloadEnabled() {
        return this.pdfDownloadEnabled;
    }

    public final boolean isLandscapeOnly() {
        return this.landscapeOnly;
    }

    public final boolean isPushEnabled() {
        return this.pushEnabled;
    }

    public final boolean isLazyImages() {
        return this.lazyImages;
    }

    public final boolean isCarouselEnabled() {
        return this.carouselEnabled;
    }

    public final String getTagUrl() {
        return this.tagUrl;
    }

    public final String getPressReviewUrl() {
        return this.pressReviewUrl;
    }

    public final boolean isSearchEnabled() {
        return this.searchEnabled;
    }

    /**
     * Returns the stored set itself, so callers see and share the same instance.
     */
    public final Set<String> getCarouselSourceUrls() {
        return this.carouselSourceUrls;
    }

    public final boolean isDebugEnabled() {
        return this.debugMode;
    }

    public final boolean isRtlLayout() {
        return this.rtlLayout;
    }

    /**
     * Every setter returns this so options can be chained, e.g. new
     * KioskConfig().setApplicationId(id).setAutoDownload(true).setCacheDurationDays(7).
     */
    public final KioskConfig setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
        return this;
    }

    public final KioskConfig setApplicationId(String appId) {
        this.appId = appId;
        return this;
    }

    public final KioskConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public final KioskConfig setClientSecret(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public final KioskConfig setClientId(String publisherId) {
        this.publisherId = publisherId;
        return this;
    }

    public final KioskConfig setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
        return this;
    }

    public final KioskConfig setCacheDurationDays(int cacheDurationDays) {
        this.cacheDurationDays = cacheDurationDays;
        return this;
    }

    public final KioskConfig setPdfDownloadEnabled(boolean pdfDownloadEnabled) {
        this.pdfDownloadEnabled = pdfDownloadEnabled;
        return this;
    }

    public final KioskConfig setLandscapeOnly(boolean landscapeOnly) {
        this.landscapeOnly = landscapeOnly;
        return this;
    }

    public final KioskConfig setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
        return this;
    }

    public final KioskConfig setLazyImages(boolean lazyImages) {
        this.lazyImages = lazyImages;
        return this;
    }

    public final KioskConfig setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
        return this;
    }

    public final KioskConfig setCarouselSourceUrls(Set<String> carouselSourceUrls) {
        // Throws when given null, before the field changes, so the field keeps its non-null
        // invariant.
        Intrinsics.checkParameterIsNotNull(carouselSourceUrls, "carouselSourceUrls");
        this.carouselSourceUrls = carouselSourceUrls;
        return this;
    }

    public final KioskConfig setDebugEnabled(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public final KioskConfig setRtlLayout(boolean rtlLayout) {
        this.rtlLayout = rtlLayout;
        return this;
    }

    public final KioskConfig setCarouselEnabled(boolean carouselEnabled) {
        this.carouselEnabled = carouselEnabled;
        return this;
    }

    public final KioskConfig setTagUrl(String tagUrl) {
        // Same null check as setCarouselSourceUrls, so tagUrl never becomes null.
        Intrinsics.checkParameterIsNotNull(tagUrl, "tagUrl");
        this.tagUrl = tagUrl;
        return this;
    }

    public final KioskConfig setPressReviewUrl(String pressReviewUrl) {
        // Same null check, so pressReviewUrl never becomes null.
        Intrinsics.checkParameterIsNotNull(pressReviewUrl, "pressReviewUrl");
        this.pressReviewUrl = pressReviewUrl;
        return this;
    }

    public final boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }

    public final String getStoreType() {
        return this.storeType;
    }

    public final boolean isAnalyticsEnabled() {
        return this.analyticsEnabled;
    }

    public final String getLocale() {
        return this.locale;
    }

    public final int getMaxConcurrentDownloads() {
        return this.maxConcurrentDownloads;
    }

    public final boolean isSubscriptionsEnabled() {
        return this.subscriptionsEnabled;
    }

    public final boolean isGoogleAccountRequired() {
        return this.googleAccountRequired;
    }

    public final boolean isConsumablesEnabled() {
        return this.consumablesEnabled;
    }

    /**
     * Reads useExternalStorage, which is false unless set.
     */
    public final boolean usesExternalStorage() {
        return this.useExternalStorage;
    }

    public final boolean isOfflineModeEnabled() {
        return this.offlineModeEnabled;
    }

    public final boolean isWifiOnlyDownload() {
        return this.wifiOnlyDownload;
    }

    public final int getDownloadTimeout() {
        return this.downloadTimeout;
    }

    public final KioskConfig setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public final KioskConfig setStoreType(String storeType) {
        this.storeType = storeType;
        return this;
    }

    public final KioskConfig setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
        return this;
    }

    public final KioskConfig setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public final KioskConfig setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        this.maxConcurrentDownloads = maxConcurrentDownloads;
        return this;
    }

    public final KioskConfig setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
        return this;
    }

    public final KioskConfig setGoogleAccountRequired(boolean googleAccountRequired) {
        this.googleAccountRequired = googleAccountRequired;
        return this;
    }

    public final KioskConfig setConsumablesEnabled(boolean consumablesEnabled) {
        this.consumablesEnabled = consumablesEnabled;
        return this;
    }

    public final KioskConfig setUseExternalStorage(boolean useExternalStorage) {
        this.useExternalStorage = useExternalStorage;
        return this;
    }

    public final KioskConfig setOfflineModeEnabled(boolean offlineModeEnabled) {
        this.offlineModeEnabled = offlineModeEnabled;
        return this;
    }

    public final KioskConfig setWifiOnlyDownload(boolean wifiOnlyDownload) {
        this.wifiOnlyDownload = wifiOnlyDownload;
        return this;
    }
}
