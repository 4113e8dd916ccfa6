/*
 * Encrypts and decrypts short strings with AES in CBC mode under one 128-bit key, created on first
 * use and held in a static field. encrypt puts a fresh random 16-byte IV in front of the cipher
 * text and Base64-encodes the whole, and decrypt splits that layout apart again. Text sealed by
 * one process can be opened only by that same process.
 */
package com.evdarix.lib.mlkc.utilities.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps the member password encrypted at rest: AES/CBC with a key made on the device for this
 * process (the store it protects lives as long), a random IV in front of the cipher text, Base64.
 */
public final class AesUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Null until key() first runs. The key lives only in this field, so text sealed by an earlier
     * process cannot be decrypted, and decrypt returns null for it.
     */
    private static SecretKey key;

    private AesUtils() {
    }

    /**
     * Synchronized so that concurrent first callers share one key instead of each making their
     * own.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey();
        }
        return key;
    }

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes equal plain texts encrypt to different output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is 16 IV bytes, then the cipher text. For example, 5 plain bytes pad to 16,
            // giving 32 bytes and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // These failures come from the crypto provider rather than from the input, so they are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when the text was not sealed with this process's key
     */
    public static String decrypt(String sealed) {
        try {
            byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException. A
            // wrong key usually fails on padding. Both end in null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
