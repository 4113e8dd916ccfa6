/*
 * A WebView set up for a video player page: JavaScript on, links kept inside the view, and back
 * navigation taken from the view's own history.
 */
package com.evdarix.lib.pdfreader.player.dailymotion;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a Dailymotion video in a web view over the reader. Loading an empty URL stops it.
 */
public class DailymotionView extends WebView {

    public DailymotionView(Context context) {
        super(context);

        // The player page needs JavaScript to run.
        getSettings().setJavaScriptEnabled(true);
        // Links of the player page open here rather than in a browser.
        setWebViewClient(new WebViewClient());
    }

    /**
     * True while the player went to another page it can go back from.
     */
    public boolean canHandleBack() {
        return canGoBack();
    }

    public void handleBack() {
        goBack();
    }
}
