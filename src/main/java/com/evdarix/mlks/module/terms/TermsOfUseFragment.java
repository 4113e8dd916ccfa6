/*
 * Shows the terms of use in a web fragment by loading the terms link from the activity's kiosk
 * configuration once the view exists.
 */
package com.evdarix.mlks.module.terms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.web.WebFragment;

public final class TermsOfUseFragment extends WebFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an attached activity there is no configuration to read, so nothing is loaded.
        if (coreActivity != null) {
            loadUrl(coreActivity.getKioskConfig().getTermsLink());
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_terms_of_use_title);
    }
}
