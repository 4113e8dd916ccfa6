// Stands in for Realm's generated accessor interface of KCSale (in-memory object store, no native code).
package io.realm;

public interface KCSaleRealmProxyInterface {
    public boolean realmGet$automaticRenew();
    public void realmSet$automaticRenew(boolean value);
    public java.util.Date realmGet$expirationDate();
    public void realmSet$expirationDate(java.util.Date value);
    public com.evdarix.lib.mlkc.model.KCMember realmGet$member();
    public void realmSet$member(com.evdarix.lib.mlkc.model.KCMember value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public String realmGet$rawInfo();
    public void realmSet$rawInfo(String value);
    public com.evdarix.lib.mlkc.model.KCTerm realmGet$term();
    public void realmSet$term(com.evdarix.lib.mlkc.model.KCTerm value);
}
