// Stands in for Realm's generated accessor interface of KCProduct (in-memory object store, no native code).
package io.realm;

public interface KCProductRealmProxyInterface {
    public String realmGet$localizedPrice();
    public void realmSet$localizedPrice(String value);
    public String realmGet$objectId();
    public void realmSet$objectId(String value);
    public String realmGet$priceCurrency();
    public void realmSet$priceCurrency(String value);
    public Float realmGet$priceValue();
    public void realmSet$priceValue(Float value);
    public String realmGet$productIdentifier();
    public void realmSet$productIdentifier(String value);
    public Integer realmGet$rawStatus();
    public void realmSet$rawStatus(Integer value);
}
