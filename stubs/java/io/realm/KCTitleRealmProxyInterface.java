// Stands in for Realm's generated accessor interface of KCTitle (in-memory object store, no native code).
package io.realm;

public interface KCTitleRealmProxyInterface {
    public RealmList<com.evdarix.lib.mlkc.model.KCCategory> realmGet$categories();
    public void realmSet$categories(RealmList<com.evdarix.lib.mlkc.model.KCCategory> value);
    public Boolean realmGet$inCatalog();
    public void realmSet$inCatalog(Boolean value);
    public String realmGet$info();
    public void realmSet$info(String value);
    public boolean realmGet$mIsFavorite();
    public void realmSet$mIsFavorite(boolean value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$periodicity();
    public void realmSet$periodicity(String value);
    public Integer realmGet$position();
    public void realmSet$position(Integer value);
    public String realmGet$rawUserInfo();
    public void realmSet$rawUserInfo(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
}
