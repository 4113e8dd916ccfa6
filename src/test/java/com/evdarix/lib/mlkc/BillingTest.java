/*
 * Each test calls start first. It snapshots the live tasks, starts the core through Kiosk.start,
 * and for a selling store registers an InAppBillingStore holding a fresh private key, handing
 * GooglePlayBilling the matching public key. It then sets up a bare activity and syncs. Listener
 * writes purchase and price callbacks into heard as short strings that the tests wait for. end
 * unregisters the store and waits until no task from the test remains.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStore;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.PriceFetcher;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.purchase.billing.google.GooglePlayBilling;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Purchases, restores and prices through KioskCore and GooglePlayBilling as the app creates them, against the
 * store's billing service stand-in (unpaid unless a test registers a selling store) and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingTest {

    /**
     * Product identifiers the selling store offers, one in-app and one subscription; product looks
     * them up in the Realm store by productIdentifier.
     */
    private static final String ISSUE_SKU = "com.evdarix.courier.1202";
    private static final String TERM_SKU = "com.evdarix.weekend.month";

    /**
     * Listener's records in arrival order: "result N", "changed N", "refreshed" or "failed".
     */
    private final List<String> heard = new ArrayList<>();
    private KioskCore core;
    private Activity activity;
    private InAppBillingStore store;
    private List<Task> earlier;

    /** Waits for the tasks the test set going (e.g. the sync after a term purchase), so that none is left behind. */
    @After
    public void end() throws Exception {
        // Registering null drops this test's store, so a later test that starts unpaid does not
        // sell through it.
        IInAppBillingService.Binding.register(null);
        Kiosk.await(core, () -> earlier.containsAll(Task.getAllTasks()));
    }

    /** Billing as the kiosk activity sets it up, then a catalog refresh (which asks the store for prices). */
    private void start(boolean selling) throws Exception {
        earlier = Task.getAllTasks();
        core = Kiosk.start();
        String publicKey = "";
        if (selling) {
            // A 1024-bit RSA pair is made for each selling test. The public half goes to
            // GooglePlayBilling as Base64 of its X.509 encoding; the private half goes to the
            // store.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
            // Prices are given as a display string, micro-units and currency. 4990000 micros is
            // 4.99, which pricesOfTheStoreReachTheProducts checks against the product's price
            // value.
            store = new InAppBillingStore(RuntimeEnvironment.getApplication(), keys.getPrivate())
                    .addProduct(ISSUE_SKU, "inapp", "4,99 €", 4990000, "EUR")
                    .addProduct(TERM_SKU, "subs", "9,99 €", 9990000, "EUR");
            IInAppBillingService.Binding.register(store);
        }
        // A plain Activity taken through setup, from which the purchase flow launches the store's
        // purchase screen; shadowOf(activity) records that launch.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        core.addListener(new Listener());
        core.setBillingManager(new GooglePlayBilling(core, activity, publicKey));
        core.setCurrentActivity(activity);
        Kiosk.await(core, () -> true);
        sync();
    }

    /**
     * The sync ends only when every live task was already alive before start, so the sync and
     * everything it set going have finished.
     */
    private void sync() throws Exception {
        core.applyPendingChanges();
        core.markDownloadsChanged();
        core.scheduleSync();
        Kiosk.await(core, () -> earlier.containsAll(Task.getAllTasks()));
    }

    /**
     * Returns the first KCIssue with that mid, or null if there is none. The store is queried
     * again on every call, so status checks see the latest stored state.
     */
    private static KCIssue issue(String mid) {
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private static KCProduct product(String sku) {
        return RealmManager.getRealm().where(KCProduct.class).equalTo("productIdentifier", sku).findFirst();
    }

    /**
     * Entries recorded earlier also match, since heard is never cleared during a test.
     */
    private void await(String event) throws Exception {
        Kiosk.await(core, () -> heard.contains(event));
    }

    /** The store's purchase screen, opened by the purchase flow, ends: paid, or cancelled; its result reaches the core. */
    private void payOrCancel(boolean pay) throws Exception {
        // Waits until the activity has been asked to start an IntentSender, then answers with that
        // request's code so that the core can match it. Paying passes the data from store.pay;
        // cancelling passes null.
        Kiosk.await(core, () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        core.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, pay ? store.pay() : null);
    }

    /** An earlier purchase at the store (another install), owned but not consumed. */
    private void bought(String sku, String type) {
        // Uses billing API version 3 to get a buy intent for this package, then pay completes it
        // at once. The product is left owned at the store without the core taking part.
        store.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), sku, type, null);
        store.pay();
    }

    // Buy an issue

    @Test
    public void unpaidStoreFailsTheIssuePurchase() throws Exception {
        start(false);

        KCIssue.purchase(core, issue("I-COURIER-0502"), Status.getEmpty());

        // With no selling store, the purchase must end with result code 1 and never reach
        // purchase.purchase_issue.
        await("result 1");
        assertTrue(KioskServer.recorded("purchase.purchase_issue").isEmpty());
    }

    @Test
    public void paidIssueIsRegisteredWithTheBackendAndCanBeDownloaded() throws Exception {
        start(true);
        // The prices fetched during start make the issue purchasable before anything is bought.
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue("I-COURIER-0502")));

        KCIssue.purchase(core, issue("I-COURIER-0502"), Status.getEmpty());
        payOrCancel(true);

        await("changed 0");
        Map<String, Object> registered = KioskServer.recorded("purchase.purchase_issue").get(0);
        assertEquals(ISSUE_SKU, registered.get("product_id"));
        assertTrue(String.valueOf(registered.get("receipt")).contains(ISSUE_SKU));
        // The price is sent as "4.99EUR", built from the store's 4990000 micros and its currency.
        assertEquals("4.99EUR", registered.get("price"));
        // External storage is marked mounted so that the content request can store the release,
        // which must reach AVAILABLE.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        KCIssue.requestContent(core, issue("I-COURIER-0502"), null, Status.getEmpty());
        Kiosk.await(core, () -> KCIssueRelease.getStatus(KCIssue.getReleases(issue("I-COURIER-0502")).first())
                == KCIssueRelease.Status.AVAILABLE);
    }

    @Test
    public void cancelledPaymentFailsAndTheIssueStaysForSale() throws Exception {
        start(true);

        KCIssue.purchase(core, issue("I-COURIER-0502"), Status.getEmpty());
        payOrCancel(false);

        await("result 1");
        assertTrue(KioskServer.recorded("purchase.purchase_issue").isEmpty());
        Kiosk.await(core, () -> KCIssue.getStatus(issue("I-COURIER-0502")) == KCIssue.Status.PURCHASABLE);
        // The cancelled payment is counted as exactly one purchase attempt.
        assertEquals(1, (int) issue("I-COURIER-0502").getPurchaseAttempts());
    }

    @Test
    public void issueOwnedAtTheStoreIsRegisteredWithoutPayingAgain() throws Exception {
        start(true);
        bought(ISSUE_SKU, "inapp");

        KCIssue.purchase(core, issue("I-COURIER-0502"), Status.getEmpty());

        await("changed 0");
        // No purchase screen was requested; the owned product was registered straight away.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(ISSUE_SKU, KioskServer.recorded("purchase.purchase_issue").get(0).get("product_id"));
        assertTrue(issue("I-COURIER-0502").getHasRight());
    }

    // Buy a term

    @Test
    public void paidTermIsRegisteredAndItsRightsReachTheIssues() throws Exception {
        start(true);
        KCTerm term = RealmManager.getRealm().where(KCTerm.class).equalTo("mid", "TERM-WEEKEND-MONTH").findFirst();

        KCTerm.purchase(core, term);
        payOrCancel(true);

        await("changed 0");
        assertEquals("TERM-WEEKEND-MONTH", KioskServer.recorded("purchase.purchase_with_term").get(0).get("term"));
        // The right from the term must reach I-WEEKEND-0504.
        assertTrue(issue("I-WEEKEND-0504").getHasRight());
    }

    // Restore purchases

    @Test
    public void restoreSendsTheStoresPurchasesAndTheirRightsComeBack() throws Exception {
        start(true);
        bought(TERM_SKU, "subs");
        // A one-element array lets the lambda write the result code; -1 means there is no answer
        // yet.
        final int[] status = {-1};

        core.getPurchaseManager().restoreTransactions2(code -> status[0] = code);
        Kiosk.await(core, () -> status[0] != -1);

        assertEquals(0, status[0]);
        assertNotNull(KioskServer.recorded("purchase.restore").get(0).get("receipt"));
        Kiosk.await(core, () -> issue("I-WEEKEND-0504").getHasRight());
    }

    @Test
    public void restoreWithTheUnpaidStoreFails() throws Exception {
        start(false);
        final int[] status = {-1};

        core.getPurchaseManager().restoreTransactions2(code -> status[0] = code);
        Kiosk.await(core, () -> status[0] != -1);

        // With no selling store, restore answers 1 and sends nothing to purchase.restore.
        assertEquals(1, status[0]);
        assertTrue(KioskServer.recorded("purchase.restore").isEmpty());
    }

    // Prices for product ids

    @Test
    public void pricesOfTheStoreReachTheProducts() throws Exception {
        start(true);

        KCProduct sold = product(ISSUE_SKU);
        assertEquals(KCProduct.Status.VALID, KCProduct.getStatus(sold));
        assertEquals("4,99 €", sold.getLocalizedPrice());
        assertEquals(4.99f, sold.getPriceValue(), 0.0001f);
        assertEquals("EUR", sold.getPriceCurrency());
        // A product id that the store does not sell is marked INVALID.
        assertEquals(KCProduct.Status.INVALID, KCProduct.getStatus(product("com.evdarix.tech.42")));
        // Exactly two price callbacks are expected from start, and both must be refreshed.
        Kiosk.await(core, () -> heard.size() == 2);
        assertEquals(Arrays.asList("refreshed", "refreshed"), heard);
    }

    @Test
    public void unpaidStoreGivesNoPrices() throws Exception {
        start(false);

        // Without a selling store, the product's status stays PENDING and both price callbacks
        // report failure.
        assertEquals(KCProduct.Status.PENDING, KCProduct.getStatus(product(ISSUE_SKU)));
        Kiosk.await(core, () -> heard.size() == 2);
        assertEquals(Arrays.asList("failed", "failed"), heard);
    }

    /**
     * Records only purchase results, state changes and the refreshed and failed price events; the
     * started and loaded callbacks are ignored.
     */
    private final class Listener implements PurchaseOperation.PurchaseListener, PriceFetcher.PriceListener {
        @Override
        public void onPurchaseResult(PurchaseOperation task, int resultCode, Status source) {
            heard.add("result " + resultCode);
        }

        @Override
        public void onPurchaseStarted(PurchaseOperation task, Status source) {
        }

        @Override
        public void onPurchaseStateChanged(PurchaseOperation task, int newPurchaseState, Status source) {
            heard.add("changed " + newPurchaseState);
        }

        @Override
        public void onPricesLoaded(PriceFetcher fetcher, Collection<String> productIds) {
        }

        @Override
        public void onPricesRefreshed(PriceFetcher fetcher, Collection<String> productIds) {
            heard.add("refreshed");
        }

        @Override
        public void onPricesFailed(PriceFetcher fetcher, Collection<String> productIds) {
            heard.add("failed");
        }
    }
}
