/*
 * Shows a centered block with a bold title, a subtitle filled with the kiosk title, and a login
 * button that removes the drawer panel and opens the account page. The constructor builds the
 * block as a vertical LinearLayout held in container. onMeasure sizes that block and moves it to
 * the middle of this view before the normal LinearLayout measuring runs. The theme field keeps the
 * KioskConfig so onMeasure can read the default padding.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.Locale;

@SuppressLint("ViewConstructor")
public class LoginTutorialView extends LinearLayout {
    private final KioskConfig theme;
    /**
     * This holds title, subtitle and button, and it is positioned by hand in onMeasure rather than
     * by gravity.
     */
    private final LinearLayout container;

    public LoginTutorialView(final BaseKioskActivity activity) {
        super(activity);
        this.theme = activity.getKioskConfig();

        final float density = this.getResources().getDisplayMetrics().density;
        // A transparent divider whose intrinsic height sets a 20dp gap between the children, for
        // example Math.round(20 * 2.0) = 40 pixels at density 2.0; density is captured as a final
        // local so the anonymous class can read it.
        ColorDrawable divider = new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public int getIntrinsicWidth() {
                return 1;
            }

            @Override
            public int getIntrinsicHeight() {
                return Math.round(20 * density);
            }
        };

        container = new LinearLayout(activity);
        container.setDividerDrawable(divider);
        // SHOW_DIVIDER_MIDDLE puts the gap only between children, never above the title or below
        // the button.
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        container.setOrientation(LinearLayout.VERTICAL);
        this.addView(container);

        // Title and subtitle share this params object; the button gets its own.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView title = new TextView(activity);
        title.setTextSize(30f);
        title.setTypeface(this.theme.getLargeTypeface(activity), Typeface.BOLD);
        title.setTextColor(this.theme.getTutorialTextColor());
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.tutorial_action_title);
        title.setLayoutParams(params);
        container.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setTextSize(this.theme.getMediumTextSize());
        subtitle.setTypeface(this.theme.getMediumTypeface(activity));
        subtitle.setTextColor(this.theme.getTutorialTextColor());
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setText(String.format((Locale) null, activity.getString(R.string.tutorial_action_subtitle_login), this.theme.getKioskTitle(activity)));
        subtitle.setLayoutParams(params);
        container.addView(subtitle);

        FormTextView button = new FormTextView(activity);
        button.setText(R.string.tutorial_action_button_login);
        button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeDrawerPanel();
                IssueUiUtils.showAccountPage(activity, false);
            }
        });
        container.addView(button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = this.getContext();
        int containerSpec;
        final boolean isHorizontal = IssueUiUtils.isTablet(context) || !IssueUiUtils.isPortrait(context);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Tablets and landscape screens give the block half the width, so a 1200-pixel width gives
        // 600. Portrait phones use the full width less the theme padding on each side, so 1080
        // with padding 32 gives 1016.
        if (isHorizontal) {
            containerSpec = MeasureSpec.makeMeasureSpec(Math.round(width / 2), MeasureSpec.EXACTLY);
        } else {
            containerSpec = MeasureSpec.makeMeasureSpec(width - (this.theme.getDefaultPadding(context) * 2), MeasureSpec.EXACTLY);
        }

        // Center the content block inside this view
        container.measure(containerSpec, MeasureSpec.UNSPECIFIED);
        // Storing the measured size in the container's layout params makes the final
        // super.onMeasure measure it at exactly this size instead of wrap content.
        container.getLayoutParams().width = container.getMeasuredWidth();
        container.getLayoutParams().height = container.getMeasuredHeight();
        // With a 1200 by 800 view and a 600 by 300 block, the block lands at x 300 and y 250. The
        // subtraction is integer division before Math.round, so odd remainders are dropped.
        container.setX(Math.round((width - container.getMeasuredWidth()) / 2));
        container.setY(Math.round((height - container.getMeasuredHeight()) / 2));

        // This runs last so that this view's own size comes from the incoming specs after the
        // block has been sized and placed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
