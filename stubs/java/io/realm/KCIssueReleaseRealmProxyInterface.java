// Stands in for Realm's generated accessor interface of KCIssueRelease (in-memory object store, no native code).
package io.realm;

public interface KCIssueReleaseRealmProxyInterface {
    public String realmGet$contentPath();
    public void realmSet$contentPath(String value);
    public String realmGet$coverLargePath();
    public void realmSet$coverLargePath(String value);
    public String realmGet$coverPath();
    public void realmSet$coverPath(String value);
    public String realmGet$coverThumbnailPath();
    public void realmSet$coverThumbnailPath(String value);
    public Integer realmGet$downloadAttempts();
    public void realmSet$downloadAttempts(Integer value);
    public String realmGet$format();
    public void realmSet$format(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public com.evdarix.lib.mlkc.model.KCIssue realmGet$parentIssue();
    public void realmSet$parentIssue(com.evdarix.lib.mlkc.model.KCIssue value);
    public Integer realmGet$position();
    public void realmSet$position(Integer value);
    public String realmGet$rawKey();
    public void realmSet$rawKey(String value);
    public Integer realmGet$rawStatus();
    public void realmSet$rawStatus(Integer value);
    public Long realmGet$size();
    public void realmSet$size(Long value);
    public String realmGet$temporaryDownloadPath();
    public void realmSet$temporaryDownloadPath(String value);
}
