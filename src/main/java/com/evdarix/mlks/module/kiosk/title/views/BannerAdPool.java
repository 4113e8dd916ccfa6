/*
 * Keeps a process-wide pool of BannerAdHolder objects, three when built through getInstance, and
 * hands out the first holder that is not in use.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.ArrayList;

public class BannerAdPool {

    private static BannerAdPool instance;
    private ArrayList<BannerAdHolder> pool;

    public static BannerAdPool getInstance(BaseKioskActivity activity) {
        if (instance == null) {
            // The first caller's config and context build the pool; later calls return it
            // unchanged until clear resets the instance.
            instance = new BannerAdPool(3, activity.getKioskConfig(), activity);
        }
        return instance;
    }

    public BannerAdPool(int size, KioskConfig config, Context context) {
        pool = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            addAd(config, context);
        }
    }

    private void addAd(KioskConfig config, Context context) {
        pool.add(new BannerAdHolder(config, context));
    }

    /**
     * Only finds a free holder and does not mark it; the holder's own acquire sets the flag.
     * Returns null when every holder is in use.
     */
    public BannerAdHolder acquire() {
        for (BannerAdHolder bannerAd : pool) {
            if (!bannerAd.isInUse()) {
                return bannerAd;
            }
        }
        return null;
    }

    public void clear() {
        for (BannerAdHolder bannerAdHolder : pool) {
            bannerAdHolder.destroy();
        }
        pool.clear();
        instance = null;
    }

}
