// Stands in for Realm's generated accessor interface of RealmPressReviewSection (in-memory object store, no native code).
package io.realm;

public interface RealmPressReviewSectionRealmProxyInterface {
    public String realmGet$mid();
    public void realmSet$mid(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public boolean realmGet$active();
    public void realmSet$active(boolean value);
    public String realmGet$href();
    public void realmSet$href(String value);
    public int realmGet$position();
    public void realmSet$position(int value);
}
