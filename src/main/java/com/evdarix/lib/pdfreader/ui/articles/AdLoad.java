/*
 * Three-step ad contract for an article page, in which preparation is asynchronous and its end is
 * signalled through a listener.
 */
package com.evdarix.lib.pdfreader.ui.articles;

/**
 * Loading of the ads shown in an article page: preLoadAd prepares the page and calls back, then
 * loadAd shows the ads and unloadAd removes them.
 */
public interface AdLoad {

    interface PreloadListener {
        void onPreloaded();
    }

    /**
     * onPreloaded is the only signal that loadAd may now be called.
     */
    void preLoadAd(PreloadListener listener);

    void loadAd();

    void unloadAd();
}
