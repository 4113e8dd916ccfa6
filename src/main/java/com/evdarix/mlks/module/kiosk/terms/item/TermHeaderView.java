/*
 * Provides a section header for the terms list: a bold title over a smaller secondary line, both
 * styled from the activity's KioskConfig. The two TextViews are created once in the constructor
 * and filled later through setTitle and setText, so one header can be rebound to new content.
 * HeaderHolder wraps a header as a RecyclerView item and returns it through getHeader for binding.
 */
package com.evdarix.mlks.module.kiosk.terms.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;

@SuppressLint("ViewConstructor")
public final class TermHeaderView extends LinearLayout {

    private final TextView titleView;
    private final TextView textView;

    public TermHeaderView(final BaseKioskActivity activity) {
        super(activity);

        final KioskConfig config = activity.getKioskConfig();
        final int padding = config.getDefaultPadding(activity);
        final Context context = activity.getApplicationContext();

        setOrientation(VERTICAL);
        // Dividers at the beginning, middle and end put the default spacing above the title,
        // between the two lines and below the text, which is why the vertical padding set below is
        // zero.
        setShowDividers(SHOW_DIVIDER_BEGINNING | SHOW_DIVIDER_MIDDLE | SHOW_DIVIDER_END);
        setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {

            @Override
            public int getIntrinsicHeight() {
                return config.getDefaultSpacing(activity);
            }

            @Override
            public int getIntrinsicWidth() {
                return 1;
            }

        });
        // Horizontal padding is uneven: with a default padding of 16 px, the left inset is 16 and
        // the right is 8. Integer division rounds odd values down, so 15 gives 7.
        setPadding(padding, 0, padding / 2, 0);

        titleView = new TextView(activity);
        titleView.setTextSize(config.getSectionHeaderSize());
        titleView.setTextColor(config.getSectionHeaderColor());
        titleView.setTypeface(config.getSectionHeaderFont(activity), Typeface.BOLD);
        addView(titleView);

        textView = new TextView(activity);
        textView.setTextSize(config.getSmallTextSize(context));
        textView.setTextColor(config.getDividerColor());
        textView.setTypeface(config.getButtonTypeface(activity));
        addView(textView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {

        private final TermHeaderView header;

        public HeaderHolder(final TermHeaderView header) {
            super(header);
            this.header = header;
        }

        public TermHeaderView getHeader() {
            return this.header;
        }

    }

}
