/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, 32 characters long, or an empty result
 * when MD5 is unavailable.
 */
package com.evdarix.foundation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5Hex(String string) {

        String md5Hash = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try {
                digest.update(string.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset.
                digest.update(string.getBytes());
            }
            StringBuilder hexString = new StringBuilder();
            for (byte digitByte : digest.digest()) {

                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff". The value 5 becomes "5" and is padded to "05".
                String hashHex = Integer.toHexString((digitByte & 0xFF));
                while (hashHex.length() < 2) hashHex = "0" + hashHex;

                hexString.append(hashHex);
            }
            md5Hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5Hash;
    }
}
