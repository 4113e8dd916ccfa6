/*
 * Web screen that shows the first source URL from KioskConfig, loaded once the base web view
 * exists and only when the host activity is present.
 */
package com.evdarix.mlks.module.news;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.web.WebFragment;

public final class NewsFragment extends WebFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (coreActivity != null) {
            // Must come after super.onViewCreated, which sets up the web view that loadUrl uses.
            loadUrl(coreActivity.getKioskConfig().getFirstSourceUrl());
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_news_title);
    }
}
