// Stands in for Realm's generated accessor interface of KCTerm (in-memory object store, no native code).
package io.realm;

public interface KCTermRealmProxyInterface {
    public Boolean realmGet$isAvailable();
    public void realmSet$isAvailable(Boolean value);
    public String realmGet$kind();
    public void realmSet$kind(String value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public Integer realmGet$position();
    public void realmSet$position(Integer value);
    public String realmGet$productIdentifier();
    public void realmSet$productIdentifier(String value);
    public Integer realmGet$purchaseAttempts();
    public void realmSet$purchaseAttempts(Integer value);
    public Integer realmGet$purchaseSuccesses();
    public void realmSet$purchaseSuccesses(Integer value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public String realmGet$rawInfo();
    public void realmSet$rawInfo(String value);
    public String realmGet$rawScopeIssue();
    public void realmSet$rawScopeIssue(String value);
    public String realmGet$rawScopeTitle();
    public void realmSet$rawScopeTitle(String value);
    public String realmGet$rawScopeVersion();
    public void realmSet$rawScopeVersion(String value);
    public Integer realmGet$rawStatus();
    public void realmSet$rawStatus(Integer value);
    public String realmGet$rawUserInfo();
    public void realmSet$rawUserInfo(String value);
}
