/*
 * Stores a tag as a Realm object with three string values: a mid, a numeo and a title mid. Public
 * getters and setters route through the realmGet$/realmSet$ pairs that Realm's generated proxy
 * overrides for managed objects.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;
import io.realm.TagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Tag extends RealmObject implements TagRealmProxyInterface {

    private String mMid;
    private String mNumeo;
    private String mTitleMid;

    /**
     * All three values start as empty strings, so a fresh tag returns no null from its getters
     * unless a caller sets null.
     */
    public Tag() {
        // Realm proxies need their object context before any field is set
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setMid("");
        setTitleMid("");
        setNumeo("");
    }

    /**
     * Writing through realmSet$mMid rather than the field lets a managed proxy store the value in
     * the database.
     */
    public void setMid(String mid) {
        this.realmSet$mMid(mid);
    }

    public String getMid() {
        return this.realmGet$mMid();
    }

    public void setTitleMid(String titleMid) {
        this.realmSet$mTitleMid(titleMid);
    }

    public String getTitleMid() {
        return this.realmGet$mTitleMid();
    }

    public void setNumeo(String numeo) {
        this.realmSet$mNumeo(numeo);
    }

    public String getNumeo() {
        return this.realmGet$mNumeo();
    }

    /**
     * GETTERS AND SETTERS
     */

    @Override
    public String realmGet$mMid() {
        return mMid;
    }

    @Override
    public String realmGet$mNumeo() {
        return mNumeo;
    }

    @Override
    public String realmGet$mTitleMid() {
        return mTitleMid;
    }

    @Override
    public void realmSet$mMid(String mMid) {
        this.mMid = mMid;
    }

    @Override
    public void realmSet$mNumeo(String mNumeo) {
        this.mNumeo = mNumeo;
    }

    @Override
    public void realmSet$mTitleMid(String mTitleMid) {
        this.mTitleMid = mTitleMid;
    }
}
