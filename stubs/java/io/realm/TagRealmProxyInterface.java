// Stands in for Realm's generated accessor interface of Tag (in-memory object store, no native code).
package io.realm;

public interface TagRealmProxyInterface {
    public String realmGet$mMid();
    public void realmSet$mMid(String value);
    public String realmGet$mNumeo();
    public void realmSet$mNumeo(String value);
    public String realmGet$mTitleMid();
    public void realmSet$mTitleMid(String value);
}
