package com.evdarix.lib.mlkc.utilities.purchase.billing;

import java.util.Map;

/**
 * Listener for the events of a billing manager.
 */
public interface PurchaseListener
{

    /*
	If called, the purchase has succeeded and the notifier indicates that you should
	grant the user the product. But, this is not the end of the story: you should then
	call <code>confirmPurchase</code> to confirm the purchase.

    @param productId A unique identifier for this product.
    @param productMarketId Identifier of the product in the store.
    @param status The status code, 0 for success or 2 if the item was already purchased.
    @param data Human-readable message and receipt.
	*/

    public void onPurchaseResult(String productId, String productMarketId, int status, Map<String, ?> data);

    /*
        If called, the confirmation has succeeded and the notifier indicates that you
        can now remove this purchase from the list of purchases waiting for confirmation.

    @param productId Identifier of the product whose confirmation has been requested.
    @param data Information containing method results.
     */
    public void onConfirmSuccess(String productId, String productMarketId, Map<String, ?> data);

    /*
        The purchase has been successfully initiate.

        @param data Information containing method results.
     */
    public void onInitSuccess(Map<String,?> data);

    /*
        The purchase has failed, the notifier indicates that you should
        display a failure message to the user.

    @param productId A unique identifier for this product.
    @param status The failure status code.
    @param data Human-readable message. Mostly useful for debugging purposes.
                    */
    public void onPurchaseFailed(String productId, String productMarketId, int status, Map<String,?> data);

    /*
        If called, the confirmation of the purchase has failed.

    @param productId Identifier of the product whose confirmation has been requested.
    @param data Information containing method results. */
    public void onConfirmFailed(String productId, String productMarketId, Map<String,?> data);

    /*
        If called, the purchase cannot be initiated.
     */
    public void onInitFailed(Map<String,?> data);

    /*
        This method is called in response to queryPrices.
     */
    public void onPricesReceived(Map<String, BillingManager.PriceInfo> prices);

    /*
        This method is called in response to restorePurchases.
        The code is 0 on success, 1 on failure and 2 when there is nothing to restore.
     */
    public void onRestoreResult(int code);
}
