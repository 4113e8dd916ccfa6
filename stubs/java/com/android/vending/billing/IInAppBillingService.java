// Stand-in for the Play store's in-app billing service, version 3: the IInAppBillingService interface that the store
// app "com.android.vending" serves to the intent action "com.android.vending.billing.InAppBillingService.BIND", and
// the binding to it. That store cannot be had here, so by default there is no service: Binding.bind finds none, the
// billing setup reports billing unavailable and nothing is ever sold (it answers unpaid). Only a test's own call to
// Binding.register puts a store behind the binding (e.g. an InAppBillingStore, which sells).
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Stands in for binding the service with Context.bindService.
     */
    final class Binding {

        private static IInAppBillingService store;

        private Binding() {
        }

        /**
         * Puts a store behind the billing service's binding; null takes it away again. For tests only.
         */
        public static synchronized void register(IInAppBillingService registered) {
            store = registered;
        }

        /**
         * The registered store for the store's bind intent (its action and package), else null: no service.
         */
        public static synchronized IInAppBillingService bind(Intent intent) {
            if (!"com.android.vending.billing.InAppBillingService.BIND".equals(intent.getAction())
                    || !"com.android.vending".equals(intent.getPackage())) {
                return null;
            }
            // Unlike Context.bindService, which answers later through a ServiceConnection, this
            // returns the service, or null, at once on the caller's thread.
            return store;
        }
    }
}
