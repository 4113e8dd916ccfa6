/*
 * Checks a store signature over purchase data. verifyPurchase rejects empty input, turns the
 * base64 key into an RSA PublicKey, and checks the base64-decoded signature against the data's
 * bytes. Bad signature text, a mismatch or a provider failure yields false. Only a malformed key
 * or a missing RSA algorithm leaves as an exception.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import android.text.TextUtils;
import android.util.Base64;

import com.evdarix.foundation.log.AppLog;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store, with the app's base64 public key
 * (X.509-encoded RSA key, SHA1withRSA signature).
 */
class Security {

    private static final String TAG = "IABUtil/Security";

    private Security() {
    }

    /**
     * False when any argument is empty or the signature does not match. A key that is not valid
     * base64 X.509 RSA throws IllegalArgumentException.
     */
    static boolean verifyPurchase(final String base64PublicKey, final String signedData, final String signature) {
        // All three values are checked before the key is decoded, so an empty key never reaches
        // generatePublicKey.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            AppLog.error(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // The key is decoded again on every call; nothing is cached between purchases.
        return verify(generatePublicKey(base64PublicKey), signedData, signature);
    }

    private static PublicKey generatePublicKey(final String encodedPublicKey) {
        try {
            final byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            // Base64.decode throws IllegalArgumentException on bad base64, and that is caught
            // below together with a key spec the RSA factory rejects.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (final NoSuchAlgorithmException e) {
            // RSA is a standard JCA algorithm, so its absence is rethrown unchecked rather than
            // reported as a failed check.
            throw new RuntimeException(e);
        } catch (final InvalidKeySpecException | IllegalArgumentException e) {
            AppLog.error(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean verify(final PublicKey publicKey, final String signedData, final String signature) {
        final byte[] signatureBytes;
        try {
            // Signature text that is not valid base64 counts as a failed check, not an exception,
            // unlike a bad key.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (final IllegalArgumentException e) {
            AppLog.error(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // String.getBytes() with no argument encodes with the platform default charset (UTF-8
            // on Android), so the signed bytes must be that encoding of signedData.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                AppLog.error(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (final NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // After logging, control falls through to the final return false.
            AppLog.error(TAG, "Signature verification failed: " + e);
        }
        return false;
    }

}
