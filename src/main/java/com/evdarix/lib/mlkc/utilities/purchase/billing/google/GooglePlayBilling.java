/*
 * Sets up in-app billing with an IabHelper on the main thread and reports the outcome of each
 * billing request to a PurchaseListener. Initialization posts helper creation, waits for setup,
 * registers a purchases-updated receiver and runs a first inventory query; only its success sets
 * setupDone and replays the price and restore requests queued in pendingActions. Purchase,
 * confirm, price and restore requests each start with an inventory query and branch on the
 * returned ProductCatalog, while restore also sends owned receipts to the backend. Callbacks check
 * iabHelper first, so after dispose nulls it, late results are dropped.
 */
package com.evdarix.lib.mlkc.utilities.purchase.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.purchase.billing.BillingManager;
import com.evdarix.lib.mlkc.utilities.purchase.billing.PurchaseListener;
import com.evdarix.lib.mlkc.utilities.billing.core.CallbackReceiver;
import com.evdarix.lib.mlkc.utilities.billing.core.ErrorResponse;
import com.evdarix.lib.mlkc.utilities.billing.core.IabHelper;
import com.evdarix.lib.mlkc.utilities.billing.core.Product;
import com.evdarix.lib.mlkc.utilities.billing.core.ProductCatalog;
import com.evdarix.lib.mlkc.utilities.billing.core.Purchase;
import com.evdarix.lib.mlkc.utilities.billing.model.PurchaseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play in-app billing implementation of {@link BillingManager}.
 * Results are reported to the {@link PurchaseListener}.
 */
public final class GooglePlayBilling implements BillingManager
{
	private static final String TAG = GooglePlayBilling.class.getSimpleName();

	/**
	 * Bound to the main looper: helper calls and the notify methods post through it, so they run
	 * on the main thread whatever thread the caller is on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String publicKey;
	private Activity activity;
	private PurchaseListener listener;
	private IabHelper iabHelper;
	private CallbackReceiver purchaseReceiver;
	/**
	 * Becomes true only in notifyInitSucceeded, after the first full inventory query succeeds, and
	 * false again in dispose; queryPrices and restorePurchases read it to choose between queuing
	 * and running.
	 */
	private boolean setupDone = false;

	/**
	 * Requests made before setup completes; guarded by locking this instance, swapped out and run
	 * once after the initial query succeeds. If setup or that query fails, they stay queued.
	 */
	private List<Runnable> pendingActions = new ArrayList<Runnable>();
	private final KioskCore clientContext;

	/**
	 * Only stores its arguments; no helper exists until initialize has run and its posted task has
	 * executed.
	 */
	public GooglePlayBilling(KioskCore clientContext, Activity activity, String publicKey)
	{
        this.clientContext = clientContext;
		AppLog.debug(TAG, "Init with public key: " + publicKey);
		this.publicKey = publicKey;
		this.activity = activity;
	}

	@Override
	public void setListener(PurchaseListener l)
	{
		this.listener = l;
	}

	@Override
	public void initialize()
	{
		// Posting means initialize returns before the helper exists; requests made in between find
		// iabHelper null or setupDone false.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setupBilling();
			}
		});
	}

	private void setupBilling()
	{
		AppLog.debug(TAG, "Creating IAB helper.");
		this.iabHelper = new IabHelper(activity, publicKey);

		// debug logging disabled
		iabHelper.enableDebugLogging(false, TAG);

		AppLog.debug(TAG, "Start in-app setup");
		iabHelper.startSetup(new IabHelper.OnSetupFinishedListener()
		{
			public void onSetupFinished(ErrorResponse result)
			{
				AppLog.debug(TAG, "Setup finished.");
				// On a setup error no receiver is registered and setupDone stays false, so queued
				// price and restore requests are not run.
				if (!result.isSuccess())
				{
					notifyInitFailed("Problem setting up in-app billing: " + result);
				}
				else
				{
					// dispose may have run while setup was pending; without this check a receiver
					// would be registered for a discarded helper.
					if (iabHelper != null)
					{
						// A purchases-updated broadcast triggers refreshInventory.
						purchaseReceiver = new CallbackReceiver(new CallbackReceiver.Callback()
						{
							@Override
							public void onCompleted()
							{
								refreshInventory();
							}
						});
						final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						// Registered on the current activity; setActivity and dispose are where it
						// is unregistered.
						activity.registerReceiver(purchaseReceiver, filter);

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						AppLog.debug(TAG, "Setup successful. Querying inventory.");
						queryInventory();
					}
				}
			}
		});
	}

	private void queryInventory()
	{
		if (iabHelper != null)
		{
			try
			{
				// Null SKU lists ask for the whole owned inventory rather than details of chosen
				// products.
				iabHelper.queryInventoryAsync(true, null, null,
					new IabHelper.OnQueryInventoryListener()
					{
						public void onQueryInventoryFinished(ErrorResponse result,
																 ProductCatalog inventory)
						{
							AppLog.debug(TAG, "Query inventory finished.");
							if (iabHelper != null)
							{
								if (result.isFailure())
								{
									notifyInitFailed("Failed to query inventory: " + result);
								}
								else
								{
									notifyInitSucceeded("Query inventory was successful / " + result + " / " + inventory);

									// Execute pending actions (prices, restorePurchases) ...
									synchronized (GooglePlayBilling.this)
									{
										List<Runnable> actions = pendingActions;
										pendingActions = new ArrayList<Runnable>();

										for (Runnable r : actions)
										{
											r.run();
										}
									}
								}
							}
						}
					}
				);
			}
			catch (final IabHelper.IabAsyncInProgressException ex)
			{
				// The helper rejects a second asynchronous operation while one is running; the
				// query is retried every 500 ms until it can start.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						queryInventory();
					}
				}, 500);
			}
		}
	}

	@Override
	public void dispose()
	{
		// A second call finds iabHelper null and does nothing.
		if (iabHelper != null)
		{
			iabHelper.dispose();

			try
			{
				// unregisterReceiver throws if the receiver is not registered on this activity,
				// for example after setActivity has unregistered it; catching lets the fields
				// below still be reset.
				activity.unregisterReceiver(purchaseReceiver);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}

			// Nulling the helper makes every pending callback skip its listener call.
			iabHelper = null;
			setupDone = false;
			purchaseReceiver = null;
		}
	}

	@Override
	public void purchase(final String productId, final String productMarketId)
	{
		AppLog.debug(TAG, "Backend.purchase(" + productId + ", " + productMarketId + ") ...");
		// A one-element list limits the detail lookup to this product.
		List<String> skuList = new ArrayList<String>();
		skuList.add(productMarketId);

		queryInventoryAsync(skuList, new IabHelper.OnQueryInventoryListener()
		{
			@Override
			public void onQueryInventoryFinished(ErrorResponse result,
												 ProductCatalog inventory)
			{
				if (iabHelper != null)
				{
					// Failure codes used here: 1 for a failed query or purchase error, 3 for an
					// unknown product; 2 means already owned and 0 a completed purchase.
					if (inventory == null)
					{
						AppLog.error(TAG, "Unable to query Google Play inventory.");

						if (listener != null)
						{
							listener.onPurchaseFailed(productId, productMarketId, 1, Collections.singletonMap("message", "Unable to query Google Play inventory."));
						}
					}
					else
					{
						Product skuDetails = inventory.getProduct(productMarketId);
						if (skuDetails == null)
						{
							AppLog.error(TAG, "Product not found in Google Play inventory.");

							if (listener != null)
							{
								listener.onPurchaseFailed(productId, productMarketId, 3, Collections.singletonMap("message", "Product not found in Google Play inventory."));
							}
						}
						else
						{
							// A non-null purchase for the SKU counts as already owned, so the
							// store flow is skipped and the receipt is sent with status 2.
							Purchase purchase = inventory.getSubscription(productMarketId);
							if (purchase != null)
							{
								AppLog.verbose(TAG, "Item already purchased.");

								final Map purchaseInfo = new HashMap();
								purchaseInfo.put("receipt", purchase.getOriginalJson());
								purchaseInfo.put("message", "Item already purchased.");
								if (listener != null)
								{
									listener.onPurchaseResult(productId, productMarketId, 2, purchaseInfo);
								}

							}
							else
							{
								// Request code 10001 is passed to the helper's flow and the
								// productId travels as its extra data.
								launchPurchaseFlowAsync(activity, productMarketId, skuDetails.getType(),
									null, 10001, new IabHelper.OnPurchaseFinishedListener()
									{
										public void onPurchaseFinished(ErrorResponse result,
																	   Purchase purchase)
										{
											if (iabHelper != null)
											{
												// A null result, a failed result and a missing
												// purchase all collapse into status 1.
												if (result == null || !result.isSuccess() || purchase == null)
												{
													final String message = "Google Play purchase error: " + result;
													AppLog.error(TAG, message);
													if (listener != null)
													{
														listener.onPurchaseFailed(productId, productMarketId, 1, Collections.singletonMap("message", message));
													}
												}
												else
												{
													// A purchase for a different SKU is treated as a
													// failure, so the product is never granted for
													// someone else's receipt.
													if (!productMarketId.equals(purchase.getSku()))
													{
														final String message = "Google Play returned wrong sku: " + purchase.getSku() + " should be " + productMarketId;
														AppLog.error(TAG, message);
														if (listener != null)
														{
															listener.onPurchaseFailed(productId, productMarketId, 1, Collections.singletonMap("message", message));
														}
													}
													else
													{
														final String message = "Google Play purchase success: " + purchase;
														AppLog.info(TAG, message);
														final Map purchaseInfo = new HashMap();
														// The receipt is the purchase's original JSON; the
														// listener grants the product and is expected to
														// call confirmPurchase next.
														purchaseInfo.put("receipt", purchase.getOriginalJson());
														purchaseInfo.put("message", message);
														if (listener != null)
														{
															listener.onPurchaseResult(productId, productMarketId, 0, purchaseInfo);
														}
													}
												}

											}
										}
									},
									productId
								);
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void confirmPurchase(final String productId, final String productMarketId)
	{
		AppLog.debug(TAG, "Manager.confirmPurchase(" + productId + ", " + productMarketId + ") ...");

		List<String> skuList = new ArrayList<String>();
		skuList.add(productMarketId);

		// Confirmation is decided by a chain: query failed, unknown product, non-inapp type, not
		// owned, no purchase object, consumption disabled, and only then an actual consume.
		queryInventoryAsync(skuList, new IabHelper.OnQueryInventoryListener()
		{
			@Override
			public void onQueryInventoryFinished(ErrorResponse result,
												 ProductCatalog inventory)
			{
				if (iabHelper != null)
				{
					if (inventory==null)
					{
						AppLog.error(TAG, "Unable to query Google Play inventory.");

						if (listener != null)
						{
							listener.onConfirmFailed(productId, productMarketId, Collections.singletonMap("message", "Unable to query Google Play inventory."));
						}
					}
					else
					{
						Product skuDetails = inventory.getProduct(productMarketId);
						if (skuDetails == null)
						{
							AppLog.error(TAG, "Product not found in Google Play inventory.");

							if (listener != null)
							{
								listener.onConfirmFailed(productId, productMarketId, Collections.singletonMap("message", "Product not found in Google Play inventory."));
							}
						}
						else if (!"inapp".equals(skuDetails.getType()))
						{
							AppLog.debug(TAG, "No need to consume a subscription (or any non `in-app` product).");

							if (listener != null)
							{
								listener.onConfirmSuccess(productId, productMarketId, Collections.singletonMap("message", "No need to consume a subscription (or any non `in-app` product)."));
							}
						}
						else if (!inventory.hasSubscription(productMarketId))
						{
							AppLog.error(TAG, "Item not owned cannot be consumed to confirm purchase.");

							if (listener != null)
							{
								listener.onConfirmFailed(productId, productMarketId, Collections.singletonMap("message", "Item not owned cannot be consumed to confirm purchase."));
							}

						}
						else
						{
							Purchase purchase = inventory.getSubscription(productMarketId);
							if (purchase ==null)
							{
								AppLog.error(TAG, "Could not find purchased item in inventory");
								if (listener != null)
								{
									listener.onConfirmFailed(productId, productMarketId, Collections.singletonMap("message", "Could not find purchased item in inventory"));
								}
							}
							else if (!clientContext.getSettings().isConsumablesEnabled())
							{
								AppLog.info(TAG, "Consume for inApp purchases is disable. Skipping it.");
								if (listener != null)
								{
									listener.onConfirmSuccess(productId, productMarketId, Collections.singletonMap("message", "Consume for inApp purchases is disable. Skipping it."));
								}
							}
							else
							{
								// Consuming removes ownership, which is what lets the same product
								// be bought again.
								consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
								{
									public void onConsumeFinished(final Purchase purchase,
																  ErrorResponse result)
									{
										if(iabHelper != null)
										{
											if (result.isSuccess())
											{
												final String message = "Purchase confirm success: " + result;
												AppLog.debug(TAG, message);
												if (listener != null)
												{
													listener.onConfirmSuccess(productId, productMarketId, Collections.singletonMap("message", message));
												}
											}
											else
											{
												final String message = "Error when confirming purchase: " + result;
												AppLog.error(TAG, message);
												if (listener != null)
												{
													listener.onConfirmFailed(productId, productMarketId, Collections.singletonMap("message", message));
												}
											}
										}
									}
								});
							}
						}
					}
				}
			}
		});
	}

    @Override
    public void queryPrices(final Collection<String> productMarketIds)
	{
		// Before setup completes the call is queued with the same ids and replayed after the
		// initial inventory query succeeds.
		if (!setupDone)
		{
			synchronized(GooglePlayBilling.this)
			{
				pendingActions.add(new Runnable()
				{
					@Override
					public void run()
					{
						queryPrices(productMarketIds);
					}
				});
			}

		}
		else
		{
			// Copied into a List because the helper's query takes lists.
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.addAll(productMarketIds);
			AppLog.debug(TAG, "Querying inventory to retrieve prices of: " + skuList + ".");
			queryInventoryAsync(skuList, new IabHelper.OnQueryInventoryListener()
			{
				@Override
				public void onQueryInventoryFinished(ErrorResponse result,
													 ProductCatalog inventory)
				{
					if (iabHelper != null)
					{
						Map<String, PriceInfo> prices = new HashMap<String, PriceInfo>();

						// On a failed query the listener gets an empty map, not placeholder
						// entries.
						if (result.isFailure())
						{
							notifyPricesReceived(prices);
						}
						else
						{
							for (String productId : productMarketIds)
							{
								Product skuDetails = inventory.getProduct(productId);
								if (skuDetails != null)
								{
									PriceInfo pi = new PriceInfo();
									pi.priceCurrency = skuDetails.getPriceCurrencyCode();
									pi.priceString = skuDetails.getPrice();
									// Micros are millionths of the currency unit: 1990000 micros
									// times 1e-6 gives 1.99.
									pi.priceValue = (double)skuDetails.getPriceAmountMicros() * 1e-6;
									pi.valid = true;

									prices.put(productId, pi);
								}
							}

							// Ids missing from the catalog get an invalid entry with priceString
							// "?" and priceValue -1.0, so on a successful query every requested id
							// has a key.
							for (String productId : productMarketIds)
							{
								if (!prices.containsKey(productId))
								{
									PriceInfo pi = new PriceInfo();
									pi.priceCurrency = null;
									pi.priceString = "?";
									pi.priceValue = -1.0;
									pi.valid = false;
									prices.put(productId, pi);
								}
							}

							notifyPricesReceived(prices);
						}
					}
				}
			});
		}
    }

    @Override
    public void restorePurchases()
	{
		if (!setupDone)
		{
			synchronized(GooglePlayBilling.this)
			{
				pendingActions.add(new Runnable()
				{
					@Override
					public void run()
					{
						restorePurchases();
					}
				});
			}

		}
		else
		{
			// Null lists query the whole owned inventory.
			queryInventoryAsync(null, new IabHelper.OnQueryInventoryListener()
			{
				@Override
				public void onQueryInventoryFinished(ErrorResponse result,
													 ProductCatalog inventory)
				{
					if (iabHelper != null)
					{
						// Restore codes follow PurchaseListener: 1 on failure, 2 when nothing
						// qualifies, 0 after the backend accepts the receipts.
						if (!result.isSuccess())
						{
							String message = "Error when restoring transactions: " + result;
							AppLog.error(TAG, message);

							if (listener != null)
							{
								listener.onRestoreResult(1);
							}
						}
						else
						{
							// With no listener, nothing is collected and no backend request is
							// sent.
							if (listener != null)
							{
								final List<PurchaseData> purchaseData = new ArrayList<PurchaseData>();

								for (Purchase p : inventory.getSubscriptions())
								{
									// Type "inapp" maps to "item", every other type to
									// "subscription", so the default branch is never reached.
									final String type = p.getItemType().equals("inapp") ? "item" : "subscription";
									switch (type)
									{
										// With consumables enabled, an inventory holding only
										// items yields an empty list and code 2.
										case "item":
											// consumed items are only restored when consumption is disabled
											if (!clientContext.getSettings().isConsumablesEnabled())
											{
												purchaseData.add(new PurchaseData(type, p.getOriginalJson(), p.getSku()));
											}
											break;
										case "subscription":
											purchaseData.add(new PurchaseData(type, p.getOriginalJson(), p.getSku()));
											break;
										default:
											break;
									}
								}

								if (purchaseData.isEmpty())
								{
									listener.onRestoreResult(2);
								}
								else
								{
									// The list is serialized to JSON and Base64-encoded;
									// Base64.DEFAULT inserts line breaks into long output.
									final String purchaseJson = Base64.encodeToString(JsonUtils.toJson(purchaseData).getBytes(), Base64.DEFAULT);

									// The backend receives the payment provider, device id and
									// encoded receipts; only success or failure of the request
									// reaches the listener, never its result body.
									final ApiRequest request = new ApiRequest(clientContext, "purchase", "restore");
									request.addParam("payment_service_provider", (Object) clientContext.getSettings().getPaymentServiceProvider());
									request.addParam("device_id", (Object) clientContext.getSettings().getDeviceId(clientContext));
									request.addParam("receipt", (Object) purchaseJson);
									request.setCallback(new Task.Callback()
									{
										@Override
										public void onFailure(Task thisTask, Task.TaskError error)
										{
											handleRestoreFailure((ApiRequest) thisTask, error);
                                        }

										@Override
										public void onSuccess(Task thisTask, Object taskResult)
										{
											handleRestoreSuccess((ApiRequest) thisTask, (ApiRequest.Result) taskResult);

										}

										public void handleRestoreSuccess(ApiRequest thisTask, ApiRequest.Result taskResult)
										{
                                            listener.onRestoreResult(0);
                                        }

                                        public void handleRestoreFailure(ApiRequest thisTask, Task.TaskError error)
										{
                                            listener.onRestoreResult(1);
                                        }

									});

									clientContext.postToMain(request);
								}
							}
						}
					}
				}
			});
		}
    }

    @Override
	public void setActivity(Activity currentActivity)
	{
		// Only unregistration happens here; passing the same activity again, or calling before
		// setup registered a receiver, changes nothing but the field.
		if (activity != currentActivity && purchaseReceiver != null)
		{
			try {
				activity.unregisterReceiver(purchaseReceiver);
			}
			catch (final Throwable e)
			{
				// ignored
			}
		}
		// Later purchase flows read this field when their inventory query finishes, so they start
		// from the new activity.
		this.activity = currentActivity;
	}

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when no helper exists; otherwise the helper's answer says whether it
		// handled this result.
		return iabHelper == null ? false : iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

    private void notifyPricesReceived(final Map<String, PriceInfo> prices)
	{
		AppLog.info(TAG, "Prices retrieved: " + prices);

		// Posted so the listener runs on the main thread even if the query callback did not.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onPricesReceived(prices);
				}
			}
		});
	}

	private void notifyInitFailed(final String message)
	{
		AppLog.error(TAG, "Initialize failure: " + message);

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
                if(listener != null)
                {
                    listener.onInitFailed(Collections.singletonMap("message", message));
                }
			}
		});
	}

	private void notifyInitSucceeded(final String message)
	{
		AppLog.info(TAG, "Initialize success: " + message);
		// Set before posting, so the pending-action replay that follows sees setup as complete.
		setupDone = true;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
                if(listener != null)
                {
                    listener.onInitSuccess(Collections.singletonMap("message", message));
                }
			}
		});
	}

	private void refreshInventory()
	{
		queryInventoryAsync(null, new IabHelper.OnQueryInventoryListener()
		{
			@Override
			public void onQueryInventoryFinished(ErrorResponse result,
												 ProductCatalog inventory)
			{
				// only the helper's inventory is refreshed
			}
		});
	}

	/**
	 * All store queries after setup go through here; the same list is passed as both detail lists,
	 * and if the helper is gone when the task runs, the callback is never called.
	 */
	private void queryInventoryAsync(final List<String> skuList, final IabHelper.OnQueryInventoryListener callback)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (iabHelper != null)
				{
					try
					{
						iabHelper.queryInventoryAsync(true, skuList, skuList,
							new IabHelper.OnQueryInventoryListener()
							{
								@Override
								public void onQueryInventoryFinished(ErrorResponse result, ProductCatalog inventory)
								{
									AppLog.debug(TAG, "Query inventory finished (refresh).");
									// A failure is only logged; the caller's callback still runs
									// with the failing result and possibly a null inventory, which
									// each caller checks in its own way.
									if (result.isFailure())
									{
										AppLog.error(TAG, "Failed to query inventory (refresh): " + result);
									}

									callback.onQueryInventoryFinished(result, inventory);
								}
							}
						);
					}
					catch (final IabHelper.IabAsyncInProgressException ex)
					{
						// Retries every 500 ms while another helper operation is running, with no
						// limit on attempts.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								queryInventoryAsync(skuList, callback);
							}
						}, 500);
					}
				}
			}
		});
	}

	/**
	 * Defers the purchase flow to the main thread and retries it every 500 ms while the helper is
	 * busy; nothing happens if the helper has been disposed.
	 */
	private void launchPurchaseFlowAsync(final Activity activity, final String sku, final String itemType,
										 final List<String> oldSkus, final int requestCode,
										 final IabHelper.OnPurchaseFinishedListener purchaseListener,
										 final String extraData)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (iabHelper != null)
				{
					try
					{
						iabHelper.launchPurchaseFlow(activity, sku, itemType, oldSkus, requestCode, purchaseListener,
							extraData);
					}
					catch (final IabHelper.IabAsyncInProgressException ex)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								launchPurchaseFlowAsync(activity, sku, itemType, oldSkus, requestCode, purchaseListener, extraData);
							}
						}, 500);
					}
				}
			}
		});
	}

	/**
	 * Same deferral and 500 ms retry as the flow wrapper; without a helper the consume callback
	 * never fires, so no confirm result reaches the listener.
	 */
	private void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener callback)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (iabHelper != null)
				{
					try
					{
						iabHelper.consumeAsync(purchase, callback);
					}
					catch (IabHelper.IabAsyncInProgressException ex)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								consumeAsync(purchase, callback);
							}
						}, 500);
					}
				}
			}
		});
	}
}
