/*
 * Pairs a package directory URI with its manifest, which either constructor parses immediately.
 */
package com.evdarix.foundation;

import android.net.Uri;

public class ContentPackage {

    private final Uri uri;
    private final ContentManifest manifest;

    public ContentPackage(ContentKeys keys, Uri uri) {
        this.uri = uri;
        this.manifest = new ContentManifest(keys, this.uri);
    }

    public ContentPackage(ContentKeys keys, String path) {
        this.uri = Uri.parse("file://" + path);
        this.manifest = new ContentManifest(keys, this.uri);
    }

    public ContentManifest getManifest() {
        return manifest;
    }
}
