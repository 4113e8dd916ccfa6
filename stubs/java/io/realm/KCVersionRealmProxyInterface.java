// Stands in for Realm's generated accessor interface of KCVersion (in-memory object store, no native code).
package io.realm;

public interface KCVersionRealmProxyInterface {
    public Boolean realmGet$inCatalog();
    public void realmSet$inCatalog(Boolean value);
    public Boolean realmGet$isMainVersion();
    public void realmSet$isMainVersion(Boolean value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public com.evdarix.lib.mlkc.model.KCTitle realmGet$parentTitle();
    public void realmSet$parentTitle(com.evdarix.lib.mlkc.model.KCTitle value);
    public Integer realmGet$position();
    public void realmSet$position(Integer value);
    public String realmGet$rawUserInfo();
    public void realmSet$rawUserInfo(String value);
}
