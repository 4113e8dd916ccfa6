/*
 * Reads unused consumables from the shared Realm, sorted by expiry date, and keeps only those
 * whose expiry is strictly later than now. The count method reruns the same query and filter, so
 * each call queries Realm again.
 */
package com.evdarix.lib.mlkc.utilities.consumable;

import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Consumables {

    public static List<KCConsumable> getUnexpiredUnusedConsumables() {
        Realm realm = RealmManager.getRealm();
        RealmResults<KCConsumable> consumables = realm.where(KCConsumable.class).equalTo("isUsed", false).findAllSorted("expiresDate");

        List<KCConsumable> unexpired = new ArrayList<KCConsumable>();
        Date now = new Date();
        for (KCConsumable consumable : consumables) {
            // A consumable with no expiry date is dropped rather than treated as never expiring.
            if (consumable.getExpiresDate() != null && consumable.getExpiresDate().after(now)) {
                unexpired.add(consumable);
            }
        }

        return unexpired;
    }

    public static int countUnexpiredUnusedConsumables() {
        return getUnexpiredUnusedConsumables().size();
    }
}
