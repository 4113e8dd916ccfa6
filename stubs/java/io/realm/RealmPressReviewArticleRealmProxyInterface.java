// Stands in for Realm's generated accessor interface of RealmPressReviewArticle (in-memory object store, no native code).
package io.realm;

public interface RealmPressReviewArticleRealmProxyInterface {
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
    public String realmGet$backgroundImage();
    public void realmSet$backgroundImage(String value);
    public String realmGet$logoImage();
    public void realmSet$logoImage(String value);
    public java.util.Date realmGet$hideBefore();
    public void realmSet$hideBefore(java.util.Date value);
    public java.util.Date realmGet$hideAfter();
    public void realmSet$hideAfter(java.util.Date value);
    public boolean realmGet$active();
    public void realmSet$active(boolean value);
    public java.util.Date realmGet$date();
    public void realmSet$date(java.util.Date value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$issueMid();
    public void realmSet$issueMid(String value);
    public String realmGet$articleMid();
    public void realmSet$articleMid(String value);
    public int realmGet$page();
    public void realmSet$page(int value);
    public com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection realmGet$section();
    public void realmSet$section(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection value);
}
