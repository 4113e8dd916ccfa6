/*
 * Starts a purchase restore and shows its outcome as a long toast. Results 0 to 3 each select
 * their own message string. No restore is started, and nothing is shown, when the purchase manager
 * is null.
 */
package com.evdarix.mlks.actions;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.evdarix.lib.mlkc.utilities.purchase.PurchaseManager;
import com.evdarix.mlks.R;

public final class RestorePurchasesNotifier {

    public static void showRestoreResult(final Context context,
                                          @Nullable PurchaseManager purchaseManager) {
        if (purchaseManager != null) {
            // The listener runs once the restore ends and is the only place feedback is given.
            purchaseManager.restoreTransactions2(new PurchaseManager.RestoreListener() {
                @Override
                public void onRestoreFinished(int result) {
                    int messageId = 0;
                    switch (result) {
                        case 0:
                            messageId = R.string.ks_popup_restore_purchases_success;
                            break;
                        case 1:
                            messageId = R.string.ks_popup_restore_purchases_failure;
                            break;
                        case 2:
                            messageId = R.string.ks_popup_restore_purchases_no_purchases;
                            break;
                        case 3:
                            messageId = R.string.ks_popup_restore_purchases_restore_already_running;
                            break;
                    }
                    // The toast uses the context captured when the restore started.
                    Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
