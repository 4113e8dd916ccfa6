/*
 * Supplies a text line for the terms list, styled like a section footer from KioskConfig.
 * TermTextHolder wraps it as a RecyclerView item so an adapter can reach it through getItem.
 */
package com.evdarix.mlks.module.kiosk.terms.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;

@SuppressLint("ViewConstructor")
public class TermTextView extends TextView {

    public TermTextView(final BaseKioskActivity activity) {
        super(activity);

        KioskConfig config = activity.getKioskConfig();
        Context context = activity.getApplicationContext();
        int padding = config.getDefaultPadding(context);

        setTextSize(config.getSectionFooterSize());
        setTextColor(config.getSectionHeaderTint(context));
        setTypeface(config.getSectionFooterFont(context));
        // Padding goes on the left, top and right but not the bottom, so no gap is added below the
        // text.
        setPadding(padding, padding, padding, 0);
    }

    public static final class TermTextHolder extends RecyclerView.ViewHolder {

        private final TermTextView item;

        public TermTextHolder(TermTextView item) {
            super(item);
            this.item = item;
        }

        public TermTextView getItem() {
            return item;
        }

    }

}
