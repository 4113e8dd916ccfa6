/*
 * One product entry of a manifest. It keeps the element's attributes, resolves its URI under the
 * manifest's base, and opens files inside it as DriverInputStreams. Their native driver is created
 * on first use and cached here.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.AppLog;

import java.io.InputStream;

public class ManifestProduct {

    private ContentManifest manifest;
    private ContentKeys keys;
    private String key;
    private Uri uri;
    private String path;
    private String readerName;
    private String readerVersion;
    private String type;
    private boolean encrypted;
    private String overridePath;
    /**
     * -1 means no driver yet; after the first creation the stored handle is reused, whatever
     * arguments later calls pass.
     */
    private long driverHandle = -1;
    private String title;
    private String subtitle;

    public ManifestProduct(ContentManifest manifest, String path, String readerName, String readerVersion, String type, Boolean encrypted, String key, ContentKeys keys, String title, String subtitle) {

        this.manifest = manifest;
        this.path = path;
        this.uri = Uri.withAppendedPath(manifest.getBaseUri(), this.path);
        this.readerName = readerName;
        this.readerVersion = readerVersion;
        this.type = type;
        this.encrypted = encrypted;
        this.key = key;
        this.overridePath = null;
        this.keys = keys;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getPath() {
        return this.path;
    }

    public Uri getUri() {
        return this.uri;
    }

    /**
     * Override path first, otherwise base path plus key: base /a and key k give /a/k. With
     * neither, the result is null.
     */
    private String resolveBasePath() {
        if (this.overridePath == null) {
            if (this.key != null) {
                return this.manifest.getBaseUri().getPath() + '/' + this.key;
            } else {
                return null;
            }
        } else {
            return this.overridePath;
        }

    }

    public InputStream openStream(String path) {

        InputStream inputStream = null;

        try {
            // The file path is the product URI's path plus the given name. Any exception is logged
            // and null is returned, so callers must check for null.
            inputStream = new DriverInputStream(this, this.uri.getPath() + '/' + path, this.resolveBasePath(), keys.getKeyBytes(), keys.getIvBytes());
        } catch (Exception e) {
            AppLog.error("MLFoundation", e.toString(), e);
        }

        return inputStream;
    }

    protected long getOrCreateDriver(String path, String pathInfo, byte[] key, byte[] iv) {
        if (this.driverHandle == -1) {
            this.driverHandle = CLayer.mlu_get_or_create_driver(pathInfo, key, iv);
        }
        return this.driverHandle;
    }
}
