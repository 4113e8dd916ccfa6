/*
 * Builds the header strip for a catalog row: a bold title pinned to the left and a "view all"
 * caption pinned to the right and centred vertically, both styled from the activity's KioskConfig.
 * Owners set the text with setTitle and recolour the title per category with setCategory. They
 * also attach their own click handling to the caption obtained from getButtonViewAll.
 */
package com.evdarix.mlks.module.kiosk.catalog2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

@SuppressLint("ViewConstructor")
public final class CategoryHeaderView extends RelativeLayout {
    private final TextView titleView;
    private final TextView viewAllView;
    private final KioskConfig styles;

    public CategoryHeaderView(BaseKioskActivity activity) {
        super(activity);
        styles = activity.getKioskConfig();

        Context context = activity.getApplicationContext();
        LayoutParams params;

        titleView = new TextView(activity);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleView.setLayoutParams(params);
        // Starts with the colour for no category; setCategory replaces it once a real category is
        // known.
        titleView.setTextColor(styles.getCategoryBackgroundColor(context, null));
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setTextSize(styles.getCategoryTextSize());
        addView(titleView);

        viewAllView = new TextView(activity);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        viewAllView.setLayoutParams(params);
        viewAllView.setTextColor(styles.getCaptionColor());
        viewAllView.setTypeface(styles.getSecondaryTypeface(context));
        viewAllView.setTextSize(styles.getSmallTextSize(context));
        viewAllView.setText(activity.getString(R.string.ks_catalog_category_header_all));
        // INVISIBLE rather than GONE, so with guest login enabled the caption still takes its
        // space and the header height stays the same.
        viewAllView.setVisibility(styles.isGuestLoginEnabled() ? INVISIBLE : VISIBLE);
        addView(viewAllView);
    }

    public void setCategory(KCCategory category) {
        titleView.setTextColor(styles.getCategoryBackgroundColor(getContext(), category));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Returned so the owning row can set the click listener; the header itself attaches none.
     */
    public TextView getButtonViewAll() {
        return viewAllView;
    }
}
