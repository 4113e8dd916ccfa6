/*
 * JNI bindings into the native mlclayer library, loaded when the class initializes. A driver
 * handle from mlu_get_or_create_driver feeds the open, read and close calls.
 */
package com.evdarix.foundation;

public class CLayer {

    static {
        System.loadLibrary("mlclayer");
    }

    protected static native long mlu_get_or_create_driver(String path, byte[] key, byte[] iv);

    protected static native void mlu_purge_drivers_cache();

    protected static native long mlu_driver_open(long context, String path);

    protected static native long mlu_driver_read(long context, long identifier, byte[] buffer, long size);

    protected static native void mlu_driver_close(long context, long identifier);
}
