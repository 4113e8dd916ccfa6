/*
 * Builds the list of terms a user can buy for an issue. It copies the issue's scoped terms into a
 * mutable list, sorts them by their product's price from lowest to highest, and then keeps only
 * the terms whose status is PURCHASABLE, preserving the sorted order.
 */
package com.evdarix.mlks.core.catalog;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TermUtils {

    /**
     * Returns the purchasable terms of the issue, ordered by ascending product price.
     */
    public static List<KCTerm> getPurchasableTerms(KCIssue issue) {
        RealmResults<KCTerm> termResult = KCTerm.getTermsForScopedIssue(issue);
        // The Realm results are copied into an ArrayList so Collections.sort can reorder them.
        List<KCTerm> terms = new ArrayList<>(termResult);

        Collections.sort(terms, new Comparator<KCTerm>() {
            @Override
            public int compare(KCTerm o1, KCTerm o2) {
                return compareByPrice(o1, o2);
            }

            public int compareByPrice(KCTerm o1, KCTerm o2) {
                KCProduct p1 = KCTerm.getProduct(o1);
                KCProduct p2 = KCTerm.getProduct(o2);

                // A term with no product or no price compares as equal to its partner, so it is
                // not moved by price.
                if (p1 == null || p2 == null || p1.getPriceValue() == null || p2.getPriceValue() == null) {
                    return 0;
                }

                // For example, products priced 4.99 and 1.99 compare positive, which puts the 1.99
                // term first.
                return p1.getPriceValue().compareTo(p2.getPriceValue());
            }
        });

        List<KCTerm> result = new ArrayList<>();

        // Filtering happens after sorting, so the result stays in ascending price order.
        for (KCTerm term : terms) {
            if (KCTerm.getStatus(term) == KCTerm.Status.PURCHASABLE) {
                result.add(term);
            }
        }

        return result;
    }
}
