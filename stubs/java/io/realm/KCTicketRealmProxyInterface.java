// Stands in for Realm's generated accessor interface of KCTicket (in-memory object store, no native code).
package io.realm;

public interface KCTicketRealmProxyInterface {
    public java.util.Date realmGet$expirationDate();
    public void realmSet$expirationDate(java.util.Date value);
    public Boolean realmGet$isDownloadLimitExceeded();
    public void realmSet$isDownloadLimitExceeded(Boolean value);
    public Boolean realmGet$isUsed();
    public void realmSet$isUsed(Boolean value);
    public com.evdarix.lib.mlkc.model.KCIssueRelease realmGet$issueRelease();
    public void realmSet$issueRelease(com.evdarix.lib.mlkc.model.KCIssueRelease value);
    public Long realmGet$lifetime();
    public void realmSet$lifetime(Long value);
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
}
