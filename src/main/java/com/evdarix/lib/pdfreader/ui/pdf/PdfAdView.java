/*
 * Contract for an ad page placed in the reader's pagers: load it with a targeting string, hand
 * over its view, and destroy it to free it.
 */
package com.evdarix.lib.pdfreader.ui.pdf;

import android.view.View;

/**
 * An ad page of the reader's pagers, made by the configuration.
 */
public interface PdfAdView {

    /**
     * Loads the ad for the given targeting, e.g. "titre=" and the issue title.
     */
    void load(String targeting);

    /**
     * The view added to the pager. The pager matches its pages to this object itself, so an ad
     * view returns itself.
     */
    View getView();

    void destroy();
}
