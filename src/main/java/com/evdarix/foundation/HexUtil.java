/*
 * Turns a hex string into bytes, two characters at a time.
 */
package com.evdarix.foundation;

import java.io.ByteArrayOutputStream;

public class HexUtil {

    public static byte[] decode(String hexHash) {

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        for (int i = 0; i < hexHash.length(); i += 2) {
            // For "0aff" the result is {10, -1}; odd length or non-hex text throws.
            data.write(Integer.parseInt(hexHash.substring(i, i + 2), 16));
        }

        return data.toByteArray();
    }
}
