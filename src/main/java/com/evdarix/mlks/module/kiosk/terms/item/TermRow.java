/*
 * Shows one subscription term as a horizontal row: the term name on the left and a price button on
 * the right that starts the purchase. Tapping the button takes the kiosk core from the activity
 * and calls LibraryActions.purchaseTerm, either at once or after an alert. The issue is captured
 * by the click listener only to decide whether that alert is shown.
 */
package com.evdarix.mlks.module.kiosk.terms.item;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;

@SuppressLint("ViewConstructor")
public final class TermRow extends LinearLayout {

    private final KCTerm term;

    public TermRow(final BaseKioskActivity activity, final KCTerm term, final KCIssue issue) {
        super(activity);

        this.term = term;

        setOrientation(HORIZONTAL);

        final TextView nameView = new TextView(activity);
        nameView.setText(term.getName());
        // Width 0 with weight 1 gives the name all the width left after the fixed-width button, so
        // long names wrap instead of pushing the button out.
        final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        nameParams.weight = 1;
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        nameView.setLayoutParams(nameParams);
        addView(nameView);

        // The button is 120 dp wide, converted to pixels and rounded: at a density of 2.0 that is
        // 240 px, at 1.5 it is 180 px.
        final int actionPxWidth = Math.round(120 * getResources().getDisplayMetrics().density);
        final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(actionPxWidth, LayoutParams.WRAP_CONTENT);
        final FormTextView actionButton = new FormTextView(activity);
        final KCProduct product = KCTerm.getProduct(this.term);
        // With no product for the term, the button shows no price text but still gets the click
        // listener below.
        if (product != null) {
            actionButton.setText(product.getLocalizedPrice());
        }
        actionButton.setLayoutParams(actionParams);
        addView(actionButton);

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The kiosk core is the one given to the purchase.
                final KioskCore mliCore = activity.getMlkc().getKioskCore();

                // Ask for confirmation when subscribing from an issue that is not the most recent one
                if (activity.getKioskConfig().isIssueFavoriteEnabled() && !KCIssue.isTheMostRecentIssue(issue)) {
                    activity.showAlert(R.string.ks_core_popup_confirm_subscription_title, R.string.ks_core_popup_confirm_subscription_text, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener passed to showAlert dismisses the dialog first and then
                            // starts the purchase.
                            dialog.dismiss();
                            LibraryActions.purchaseTerm(mliCore, term);
                        }

                    });
                } else {
                    LibraryActions.purchaseTerm(mliCore, term);
                }
            }
        });
    }

}
