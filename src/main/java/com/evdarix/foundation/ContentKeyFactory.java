/*
 * Builds the ContentKeys that ManifestProduct hands to the native driver, from the given context
 * and two fixed hex strings.
 */
package com.evdarix.foundation;

import android.content.Context;

public class ContentKeyFactory {

    private static boolean enabled = false;

    public static ContentKeys create(Context context) {
        return new ContentKeys(
                context,
                "0000000000000000000000000000000000",
                "00000000000000000000000000000000"
        );
    }
}
