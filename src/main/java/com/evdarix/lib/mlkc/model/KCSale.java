/*
 * Stores a sale as a Realm object that links a KCMember to a KCTerm and records its mid, expiry
 * date, renewal flag and raw info text.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;
import io.realm.KCSaleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Public accessors only forward to the realmGet$/realmSet$ pairs. Unlike KCMember, no helper here
 * parses rawInfo, so it is read and written as plain text.
 */
public class KCSale extends RealmObject implements KCSaleRealmProxyInterface {
    /**
     * A primitive boolean, so automaticRenew is false when never set, whereas expirationDate stays
     * null.
     */
    private boolean automaticRenew;
    private Date expirationDate;
    /**
     * Links to KCMember and KCTerm; both start null, since the constructor sets only objectId and
     * mid.
     */
    private KCMember member;
    private String mid;
    private String objectId;
    private String rawInfo;
    private KCTerm term;

    public KCSale() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Only the identifiers get defaults, as empty strings; every other field keeps its Java
        // default until a setter runs.
        realmSet$objectId("");
        realmSet$mid("");
    }

    public String getRawInfo() {
        return realmGet$rawInfo();
    }

    public void setRawInfo(String rawInfo) {
        realmSet$rawInfo(rawInfo);
    }

    /**
     * objectId has no public setter, so unless realmSet$objectId writes it, it keeps the
     * constructor's empty string.
     */
    public String getObjectId() {
        return realmGet$objectId();
    }

    public Date getExpirationDate() {
        return realmGet$expirationDate();
    }

    public void setExpirationDate(Date expirationDate) {
        realmSet$expirationDate(expirationDate);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    /**
     * Named getAutomaticRenew rather than isAutomaticRenew, and returns the primitive, so it never
     * yields null.
     */
    public boolean getAutomaticRenew() {
        return realmGet$automaticRenew();
    }

    public void setAutomaticRenew(boolean automaticRenew) {
        realmSet$automaticRenew(automaticRenew);
    }

    public KCMember getMember() {
        return realmGet$member();
    }

    public void setMember(KCMember member) {
        realmSet$member(member);
    }

    public KCTerm getTerm() {
        return realmGet$term();
    }

    public void setTerm(KCTerm term) {
        realmSet$term(term);
    }

    @Override
    public boolean realmGet$automaticRenew() {
        return this.automaticRenew;
    }

    @Override
    public Date realmGet$expirationDate() {
        return this.expirationDate;
    }

    @Override
    public KCMember realmGet$member() {
        return this.member;
    }

    @Override
    public String realmGet$mid() {
        return this.mid;
    }

    @Override
    public String realmGet$objectId() {
        return this.objectId;
    }

    @Override
    public String realmGet$rawInfo() {
        return this.rawInfo;
    }

    @Override
    public KCTerm realmGet$term() {
        return this.term;
    }

    @Override
    public void realmSet$automaticRenew(boolean value) {
        this.automaticRenew = value;
    }

    @Override
    public void realmSet$expirationDate(Date value) {
        this.expirationDate = value;
    }

    @Override
    public void realmSet$member(KCMember value) {
        this.member = value;
    }

    @Override
    public void realmSet$mid(String value) {
        this.mid = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        this.objectId = value;
    }

    @Override
    public void realmSet$rawInfo(String value) {
        this.rawInfo = value;
    }

    @Override
    public void realmSet$term(KCTerm value) {
        this.term = value;
    }
}
