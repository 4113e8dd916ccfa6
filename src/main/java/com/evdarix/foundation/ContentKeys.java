/*
 * Holds key and IV bytes decoded from hex once at construction, keeping the context only weakly so
 * it can still be collected.
 */
package com.evdarix.foundation;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContentKeys {

    private final byte[] keyBytes;
    private final byte[] ivBytes;
    private WeakReference<Context> contextRef;

    protected ContentKeys(Context context, String aesKey, String aesIv) {

        // Assertions run only when enabled; HexUtil makes one byte per two characters.
        assert aesKey.length() == 34;
        assert aesIv.length() == 32;

        this.contextRef = new WeakReference<>(context);
        this.keyBytes = HexUtil.decode(aesKey);
        this.ivBytes = HexUtil.decode(aesIv);
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public byte[] getIvBytes() {
        return ivBytes;
    }
}
