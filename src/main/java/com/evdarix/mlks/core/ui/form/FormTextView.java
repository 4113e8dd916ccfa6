/*
 * Filled, rounded text view whose styling depends on its context. When the context is a
 * BaseKioskActivity, it takes the accent color as its background, the highlight color for its
 * text, and its font, size and padding from KioskConfig. With any other context it stays a plain
 * TextView. The first two constructors only chain to the three-argument one, so creation from XML
 * and from code share one setup.
 */
package com.evdarix.mlks.core.ui.form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

public final class FormTextView extends TextView {
    public FormTextView(Context ctx) {
        this(ctx, (AttributeSet) null);
    }

    public FormTextView(Context ctx, AttributeSet set) {
        this(ctx, set, 0);
    }

    public FormTextView(Context ctx, AttributeSet set, int defStyleAttr) {
        super(ctx, set, defStyleAttr);

        int padV;
        int padH;
        Context context = this.getContext();
        // The instanceof check leaves activity null for any other context, so styling is skipped
        // instead of a cast failing.
        BaseKioskActivity activity = (BaseKioskActivity) (context instanceof BaseKioskActivity ? context : null);
        if (activity != null) {
            KioskConfig config = activity.getKioskConfig();
            // Vertical padding is half the horizontal, rounded; a default padding of 15 px gives 8
            // px vertically and 15 px horizontally.
            padV = Math.round(config.getDefaultPadding(activity) / 2f);
            padH = config.getDefaultPadding(activity);


            PaintDrawable paintDrawable = new PaintDrawable(config.getAccentTintColor(this.getContext()));

            Resources resources = this.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            float density = displayMetrics.density;
            // The corner radius is 3 dp, for example 6 px at density 2.
            paintDrawable.setCornerRadius(density * 3);

            this.setBackground(paintDrawable);
            this.setTextSize(config.getLinkTextSize());
            this.setTypeface(config.getLinkTypeface(activity));
            this.setTextColor(config.getHighlightColor());
            this.setMaxLines(2);
            this.setEllipsize(TextUtils.TruncateAt.END);
            this.setGravity(Gravity.CENTER);
            this.setPadding(padH, padV, padH, padV);

        }
    }
}
