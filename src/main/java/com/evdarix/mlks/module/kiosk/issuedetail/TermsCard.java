/*
 * Builds a card that stacks one TermRow per purchasable term of the given issue, styled from the
 * activity's KioskConfig. The rows sit in a vertical LinearLayout that is the card's only child,
 * and transparent dividers add the default padding as a gap between rows. If the issue has no
 * purchasable terms, the card holds an empty layout inside its padding.
 */
package com.evdarix.mlks.module.kiosk.issuedetail;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.catalog.TermUtils;
import com.evdarix.mlks.module.kiosk.terms.item.TermRow;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public final class TermsCard extends CardView {

    public TermsCard(final BaseKioskActivity activity, final KCIssue issue) {
        super(activity);
        final KioskConfig config = activity.getKioskConfig();

        setMaxCardElevation(10);
        setContentPadding(config.getDefaultPadding(activity), config.getDefaultPadding(activity), config.getDefaultPadding(activity), config.getDefaultPadding(activity));

        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Transparent divider used as spacing between the term rows
        layout.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {

            @Override
            public int getIntrinsicHeight() {
                // ColorDrawable reports no intrinsic size of its own, so this override is what
                // gives each divider its height.
                return config.getDefaultPadding(activity);
            }

        });
        // Middle-only dividers put gaps between rows but none above the first or below the last,
        // so the card's content padding alone frames the list.
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        for (final KCTerm term : new ArrayList<>(TermUtils.getPurchasableTerms(issue))) {
            final TermRow termRow = new TermRow(activity, term, issue);
            layout.addView(termRow);
        }

        addView(layout);
    }

}
