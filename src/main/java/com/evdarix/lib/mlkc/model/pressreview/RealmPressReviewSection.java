/*
 * Realm-stored press review section with an id, a name, an active flag, an href and a position. A
 * new instance gets a random UUID string as its mid and empty strings for name and href, all
 * written through realmSet$. Active starts false and position starts at 0. The public getters and
 * setters read and assign the fields directly. The realmGet$ and realmSet$ pairs from the proxy
 * interface work on those same fields, so either path sees the other's writes on an instance.
 */
package com.evdarix.lib.mlkc.model.pressreview;

import io.realm.RealmObject;
import io.realm.RealmPressReviewSectionRealmProxyInterface;

import java.util.UUID;

public class RealmPressReviewSection extends RealmObject implements RealmPressReviewSectionRealmProxyInterface {

    private String mid;

    private String name;

    private boolean active;

    private String href;

    private int position;

    /**
     * Only mid, name and href get explicit defaults. The UUID keeps each new section's mid
     * distinct until setMid replaces it.
     */
    public RealmPressReviewSection() {
        realmSet$mid(UUID.randomUUID().toString());
        realmSet$name("");
        realmSet$href("");
    }

    public final String getMid() {
        return mid;
    }

    public final void setMid(String str) {
        this.mid = str;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final boolean getActive() {
        return active;
    }

    public final void setActive(boolean z) {
        this.active = z;
    }

    public final String getHref() {
        return href;
    }

    public final void setHref(String str) {
        this.href = str;
    }

    /**
     * Position is a plain int with no range or uniqueness check and defaults to 0.
     */
    public final int getPosition() {
        return position;
    }

    public final void setPosition(int i) {
        this.position = i;
    }

    /**
     * Proxy-interface accessors: each realmGet$ returns, and each realmSet$ assigns, the same
     * field the public accessors use.
     */
    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public String realmGet$mid() {
        return this.mid;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public void realmSet$mid(String str) {
        this.mid = str;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public String realmGet$name() {
        return this.name;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public void realmSet$name(String str) {
        this.name = str;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public boolean realmGet$active() {
        return this.active;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public void realmSet$active(boolean z) {
        this.active = z;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public String realmGet$href() {
        return this.href;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public void realmSet$href(String str) {
        this.href = str;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public int realmGet$position() {
        return this.position;
    }

    @Override // io.realm.RealmPressReviewSectionRealmProxyInterface
    public void realmSet$position(int i) {
        this.position = i;
    }
}
