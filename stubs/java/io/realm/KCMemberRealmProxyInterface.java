// Stands in for Realm's generated accessor interface of KCMember (in-memory object store, no native code).
package io.realm;

public interface KCMemberRealmProxyInterface {
    public Boolean realmGet$isAuthenticated();
    public void realmSet$isAuthenticated(Boolean value);
    public Boolean realmGet$isMainMember();
    public void realmSet$isMainMember(Boolean value);
    public String realmGet$login();
    public void realmSet$login(String value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public String realmGet$rawAdditionalSyncParams();
    public void realmSet$rawAdditionalSyncParams(String value);
    public String realmGet$rawInfo();
    public void realmSet$rawInfo(String value);
    public String realmGet$rawPassword();
    public void realmSet$rawPassword(String value);
    public String realmGet$rawUserInfo();
    public void realmSet$rawUserInfo(String value);
}
