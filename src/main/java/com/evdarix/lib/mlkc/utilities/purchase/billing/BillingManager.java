package com.evdarix.lib.mlkc.utilities.purchase.billing;

import android.app.Activity;

import java.util.Collection;

/**
 * Results of every operation arrive through the PurchaseListener given to setListener.
 */
public interface BillingManager
{
    /**
     * Price of one product as reported to onPricesReceived. valid stays false, and the other
     * fields keep their defaults, until an implementation fills them from the store.
     */
    class PriceInfo
    {
        public String priceString = null;
        /**
         * Amount in currency units, not micros: 4.99 rather than 4990000.
         */
        public double priceValue = 0;
        public String priceCurrency = null;
        public boolean valid = false;

        @Override
        public String toString()
        {
            return "PriceInfo(valid=" + valid + ", priceString=" + priceString + ", priceValue=" + priceValue + ", priceCurrency=" + priceCurrency + ")";
        }
    }

	/*
	Set the listener notified of the billing events
	 */
	public void setListener(PurchaseListener l);

	/*
	Set up the billing helper on the main thread
	 */
    public void initialize();

	/*
	This method should query each prices of the productIds
	and trigger listener onPricesReceived(Map)
	 */
	public void queryPrices(Collection<String> productIds);

	/*
	Try to retrieve the list of already purchased item
	This method should trigger onRestoreResult(int)
	 */
	public void restorePurchases();

	/*
	Launch the purchase of a product.
	@String productMarketId identifier of the product in the store
	 */
    public void purchase(String productId, String productMarketId);

	/*
	Confirm the payment at the user end, this consumes the payment of the product.
	Call this method after passing a purchase on the google play, otherwise
	the user will not be able to purchase again the same product.
	@String productMarketId identifier of the purchased product in the store
	 */
    public void confirmPurchase(String productId, String productMarketId);

	//Set the current instance activity
    public void setActivity(Activity currentActivity);

	//Dispose the current manager.
    public void dispose();
}
