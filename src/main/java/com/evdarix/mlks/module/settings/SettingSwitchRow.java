/*
 * Settings row that shows a one-line title with a switch to its right, inside a FrameLayout.
 * onMeasure measures the switch at its natural width, gives the title the remaining width, gives
 * both the height of the taller one, and shifts the switch by X so it sits after the title. The
 * public setters pass text, state and listener straight to the two children.
 */
package com.evdarix.mlks.module.settings;

import android.annotation.SuppressLint;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;

/**
 * The only constructor takes a BaseKioskActivity to read KioskConfig styling, so the row cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class SettingSwitchRow extends FrameLayout {

    private final TextView titleView;
    private final SwitchCompat switchView;

    public SettingSwitchRow(BaseKioskActivity activity) {
        super(activity);

        final KioskConfig kioskConfig = activity.getKioskConfig();
        final int defaultPadding = kioskConfig.getDefaultPadding(activity);

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleView.setTypeface(kioskConfig.getHeadingTypeface(activity));
        titleView.setTextColor(kioskConfig.getTitleColor());
        titleView.setTextSize(kioskConfig.getTitleTextSize());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        addView(titleView);

        switchView = new SwitchCompat(activity);
        switchView.setGravity(Gravity.CENTER_VERTICAL);
        // No left padding, because the title's right padding already separates the two.
        switchView.setPadding(0, defaultPadding, defaultPadding, defaultPadding);
        addView(switchView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both children are measured before the layout params are written, and super.onMeasure
        // then measures them again using those params.
        final int exactWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);

        // the switch keeps its natural width, the title takes the remaining space
        switchView.measure(MeasureSpec.UNSPECIFIED, heightMeasureSpec);
        titleView.measure(MeasureSpec.makeMeasureSpec(exactWidthSpec - switchView.getMeasuredWidth(),
                MeasureSpec.EXACTLY), heightMeasureSpec);

        final int max = Math.max(switchView.getMeasuredHeight(), titleView.getMeasuredHeight());

        // addView gave both children default FrameLayout params, so these are never null; the
        // values written here become exact sizes in the final pass.
        switchView.getLayoutParams().width = switchView.getMeasuredWidth();
        switchView.getLayoutParams().height = max;

        titleView.getLayoutParams().width = titleView.getMeasuredWidth();
        titleView.getLayoutParams().height = max;

        // FrameLayout puts every child at the top left, so this horizontal offset is what places
        // the switch right after the title.
        switchView.setX(titleView.getMeasuredWidth());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setName(String name) {
        titleView.setText(name);
    }

    public void setSwitchChecked(boolean checked) {
        // Any listener already attached to the switch fires when this changes its state.
        switchView.setChecked(checked);
    }

    public void setOnSwitchCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }
}
