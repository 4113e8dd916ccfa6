/*
 * Reads one file through the native CLayer driver. The constructor gets the product's cached
 * driver and opens the path for a handle. Every read passes driver and handle to mlu_driver_read.
 * close releases the handle and then purges the native driver cache.
 */
package com.evdarix.foundation;

import java.io.IOException;
import java.io.InputStream;

public class DriverInputStream extends InputStream {

    /**
     * Static, so driver creation and opening are serialized across all streams.
     */
    private static final Object lock = new Object();
    private long driver;
    private long handle;
    private boolean closed = false;

    public DriverInputStream(ManifestProduct product, String path, String pathInfo, byte[] key, byte[] iv) {

        synchronized (lock) {
            this.driver = product.getOrCreateDriver(path, pathInfo, key, iv);
            this.handle = CLayer.mlu_driver_open(this.driver, path);
        }
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        // Only a result of exactly 1 yields a byte, masked to 0 to 255; anything else ends the
        // stream.
        if (CLayer.mlu_driver_read(this.driver, this.handle, buffer, 1) == 1) {
            return (int) (buffer[0] & 0xFF);
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] data, int position, int length) throws IOException {
        byte[] d = new byte[length];
        int r = (int) CLayer.mlu_driver_read(this.driver, this.handle, d, length);
        System.arraycopy(d, 0, data, position, length);
        return r == 0 ? -1 : r;
    }

    @Override
    public int read(byte[] data) throws IOException {
        int r = (int) CLayer.mlu_driver_read(this.driver, this.handle, data, data.length);
        return r == 0 ? -1 : r;
    }

    @Override
    public synchronized void close() throws IOException {
        // The flag keeps close from running twice when both an explicit close and finalize reach
        // it.
        if (!this.closed) {
            this.closed = true;
            CLayer.mlu_driver_close(this.driver, this.handle);
            CLayer.mlu_purge_drivers_cache();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
}
