/*
 * Builds a centered label of at most two lines in the kiosk's accent color, framed by a thin
 * rounded outline of that same color, with font, text size and padding taken from the activity's
 * KioskConfig.
 */
package com.evdarix.mlks.core.ui.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class FormLabelView extends TextView {
    public FormLabelView(BaseKioskActivity activity) {
        super(activity);

        KioskConfig config = activity.getKioskConfig();
        float density = activity.getResources().getDisplayMetrics().density;
        // Vertical padding is half the horizontal padding, rounded: a default padding of 15 px
        // gives 8 px top and bottom and 15 px left and right.
        int padV = Math.round(config.getDefaultPadding(activity) / 2f);
        int padH = config.getDefaultPadding(activity);
        Context context = activity.getApplicationContext();

        // Each array holds an x and a y radius for all four corners; at density 2 the outer
        // corners get 6 px, the inset is 3 px and the inner corners get 2 px, so the painted ring
        // is 3 px thick.
        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii, 3 * density);

        float[] innerRadii = new float[8];
        Arrays.fill(innerRadii, density);

        float inset = density * 1.5f;

        // Rounded outline: the inner rect leaves only a thin border painted
        RoundRectShape shape = new RoundRectShape(outerRadii, new RectF(inset, inset, inset, inset), innerRadii);

        PaintDrawable paintDrawable = new PaintDrawable(config.getAccentTintColor(context));
        paintDrawable.setShape(shape);

        this.setBackground(paintDrawable);

        this.setTextColor(config.getAccentTintColor(context));
        this.setTextSize(config.getLinkTextSize());
        this.setTypeface(config.getLinkTypeface(activity));
        this.setGravity(Gravity.CENTER);
        this.setMaxLines(2);
        this.setEllipsize(TextUtils.TruncateAt.END);
        this.setPadding(padH, padV, padH, padV);
    }
}
