/*
 * In-memory lookup of products keyed by product id and of subscription purchases keyed by SKU.
 * Only same-package code can create and fill it; the public methods only read. Adding a second
 * entry with an existing key replaces the first.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ProductCatalog {

    private final Map<String, Product> products = new HashMap<>();

    private final Map<String, Purchase> subscriptions = new HashMap<>();

    ProductCatalog() {
    }

    public Product getProduct(final String productId) {
        return this.products.get(productId);
    }

    public Purchase getSubscription(final String productId) {
        return this.subscriptions.get(productId);
    }

    public boolean hasSubscription(final String productId) {
        return this.subscriptions.containsKey(productId);
    }

    /**
     * Collects the SKUs of subscriptions whose item type equals kind, in the map's unordered
     * iteration order, and returns an empty list when none match.
     */
    public List<String> getNamesForKind(final String kind) {
        final List<String> names = new ArrayList<>();
        for (final Purchase subscription : this.subscriptions.values()) {
            if (subscription.getItemType().equals(kind)) {
                names.add(subscription.getSku());
            }
        }
        return names;
    }

    public List<Purchase> getSubscriptions() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(this.subscriptions.values());
    }

    void addProduct(final Product product) {
        this.products.put(product.getProductId(), product);
    }

    void addSubscription(final Purchase subscription) {
        this.subscriptions.put(subscription.getSku(), subscription);
    }

    @Override
    public String toString() {
        // Only the products map is printed; subscriptions are left out.
        return "" + this.products;
    }

}
