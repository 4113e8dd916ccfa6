// Stands in for Realm's generated accessor interface of KCRight (in-memory object store, no native code).
package io.realm;

public interface KCRightRealmProxyInterface {
    public String realmGet$accountMid();
    public void realmSet$accountMid(String value);
    public java.util.Date realmGet$issueDate();
    public void realmSet$issueDate(java.util.Date value);
    public java.util.Date realmGet$issueDateEnd();
    public void realmSet$issueDateEnd(java.util.Date value);
    public java.util.Date realmGet$issueDateStart();
    public void realmSet$issueDateStart(java.util.Date value);
    public String realmGet$issueMid();
    public void realmSet$issueMid(String value);
    public Integer realmGet$issueNumber();
    public void realmSet$issueNumber(Integer value);
    public Integer realmGet$issueNumberEnd();
    public void realmSet$issueNumberEnd(Integer value);
    public Integer realmGet$issueNumberStart();
    public void realmSet$issueNumberStart(Integer value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public String realmGet$termMid();
    public void realmSet$termMid(String value);
    public String realmGet$titleMid();
    public void realmSet$titleMid(String value);
    public String realmGet$versionMid();
    public void realmSet$versionMid(String value);
}
