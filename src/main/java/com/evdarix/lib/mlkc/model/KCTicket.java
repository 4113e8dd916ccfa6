/*
 * Persists a ticket in Realm: an expiration date, used and download-limit flags, a lifetime, a mid
 * and a link to one KCIssueRelease. Each public getter and setter forwards to the matching
 * realmGet$ or realmSet$ method. On a managed object the proxy's overrides answer those calls, and
 * on an unmanaged one the fields do.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;
import io.realm.KCTicketRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class KCTicket extends RealmObject implements KCTicketRealmProxyInterface {

    private Date expirationDate;
    private Boolean isDownloadLimitExceeded;
    private Boolean isUsed;
    /**
     * A single link to the release this ticket belongs to. It stays null until set.
     */
    private KCIssueRelease issueRelease;
    private Long lifetime;
    private String mid;
    private String objectId;

    /**
     * Lifetime and issueRelease start out null.
     */
    public KCTicket() {
        super();
        // Lets a managed proxy set up its state before the fields below are written
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$objectId("");
        // The expiration date defaults to the moment of construction, not to null, so a ticket
        // built without an explicit date already carries a past time by the time it is read.
        this.setExpirationDate(new Date());
        this.setIsUsed(false);
        this.setDownloadLimitExceeded(false);
        this.setMid("");
    }

    /**
     * This getter uses the "is" form, unlike the other getters. It returns the boxed flag, which
     * is null if null was set.
     */
    public Boolean isDownloadLimitExceeded() {
        return realmGet$isDownloadLimitExceeded();
    }

    public void setDownloadLimitExceeded(Boolean downloadLimitExceeded) {
        realmSet$isDownloadLimitExceeded(downloadLimitExceeded);
    }

    public String getObjectId() {
        return realmGet$objectId();
    }

    public Date getExpirationDate() {
        return realmGet$expirationDate();
    }

    public void setExpirationDate(Date value) {
        realmSet$expirationDate(value);
    }

    public Boolean getIsUsed() {
        return realmGet$isUsed();
    }

    public void setIsUsed(Boolean value) {
        realmSet$isUsed(value);
    }

    public Long getLifetime() {
        return realmGet$lifetime();
    }

    public void setLifetime(Long value) {
        realmSet$lifetime(value);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String value) {
        realmSet$mid(value);
    }

    public KCIssueRelease getIssueRelease() {
        return realmGet$issueRelease();
    }

    public void setIssueRelease(KCIssueRelease value) {
        realmSet$issueRelease(value);
    }

    /**
     * These bodies hold the values only for unmanaged instances.
     */
    @Override
    public Date realmGet$expirationDate() {
        return expirationDate;
    }

    @Override
    public Boolean realmGet$isDownloadLimitExceeded() {
        return isDownloadLimitExceeded;
    }

    @Override
    public Boolean realmGet$isUsed() {
        return isUsed;
    }

    @Override
    public KCIssueRelease realmGet$issueRelease() {
        return issueRelease;
    }

    @Override
    public Long realmGet$lifetime() {
        return lifetime;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public void realmSet$expirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public void realmSet$isDownloadLimitExceeded(Boolean isDownloadLimitExceeded) {
        this.isDownloadLimitExceeded = isDownloadLimitExceeded;
    }

    @Override
    public void realmSet$isUsed(Boolean isUsed) {
        this.isUsed = isUsed;
    }

    @Override
    public void realmSet$issueRelease(KCIssueRelease issueRelease) {
        this.issueRelease = issueRelease;
    }

    @Override
    public void realmSet$lifetime(Long lifetime) {
        this.lifetime = lifetime;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }
}
