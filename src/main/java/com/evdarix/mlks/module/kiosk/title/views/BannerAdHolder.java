/*
 * Wraps one native ad view so it can be lent to one list row at a time: acquire hands out the view
 * and marks it in use, release detaches it from its parent, and destroy frees the ad.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.core.ui.list.ListItem;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.title.TitleFragment2;
import com.evdarix.mlks.view.ItemView;

public class BannerAdHolder {

    private static final String TAG = TitleFragment2.class.getSimpleName();

    private View adView;
    private ItemView nativeAd;
    private boolean inUse;

    public BannerAdHolder(KioskConfig config, Context context) {

        inUse = false;
        // If available then creates the ad view
        nativeAd = config.getViewFactory(context);
        // adView stays null when the factory returns no ad or getView throws; the exception is
        // only logged, so construction always completes.
        if (nativeAd != null) {
            try {
                adView = nativeAd.getView();
            } catch (Exception ex) {
                AppLog.error(TAG, "Error loading banner native ad", ex);
            }
        }
    }

    public void render(ListItem item) {
        if (nativeAd != null) {
            nativeAd.bind(item, "");
        }
    }

    /**
     * Returns null while the view is lent out; if ad creation failed, it still marks the holder in
     * use and returns a null view.
     */
    public View acquire() {
        if (inUse) {
            return null;
        } else {
            inUse = true;
            return adView;
        }
    }

    public boolean isInUse() {
        return inUse;
    }

    public void release() {
        if (inUse) {
            inUse = false;
            if (adView != null) {
                // An Android view can have only one parent, so the ad is removed from its old row
                // before another row can add it.
                ViewGroup parent = ((ViewGroup) adView.getParent());
                if (parent != null) {
                    parent.removeView(adView);
                }
            }
        }
    }

    /**
     * inUse is left unchanged, so a destroyed holder that was never released still counts as in
     * use.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.clear();
            nativeAd = null;
            adView = null;
        }
    }

}
