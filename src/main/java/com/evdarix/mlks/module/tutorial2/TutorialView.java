/*
 * Lays out a scrolling tutorial page holding an animation frame, a bold title, a subtitle and a
 * vertical list of step rows. The constructor creates these four views inside an anonymous
 * FrameLayout. That FrameLayout's onMeasure sizes each view to a shared width and places it with
 * setX/setY: side by side on tablets and landscape screens, or stacked on portrait phones.
 * Subclasses pass their steps to the constructor and then add markers through addHint,
 * addHintDefault or addHintScaled, all of which forward to the animation frame.
 */
package com.evdarix.mlks.module.tutorial2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.tutorial.indicator.StepItemView;
import com.evdarix.mlks.module.tutorial.indicator.TutorialFrameView;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;

import java.util.List;

public abstract class TutorialView extends ScrollView {
    private final BaseKioskActivity host;
    /**
     * The frame that shows the animation drawable; every marker method draws on it.
     */
    private final TutorialFrameView animation;
    private final TextView title;
    private final TextView subtitle;
    /**
     * A vertical list of StepItemView rows, one per TutorialItem, separated by 8dp transparent
     * dividers.
     */
    private final LinearLayout items;

    public TutorialView(final BaseKioskActivity activity, String title, String subtitle, int animationResId, List<TutorialItem> tutorialItems) {
        super(activity);
        this.host = activity;
        final KioskConfig config = this.host.getKioskConfig();
        // This is computed once in the constructor, so this view keeps its arrangement and text
        // gravity even if the orientation changes later.
        final boolean sideBySide = IssueUiUtils.isTablet(this.host) || !IssueUiUtils.isPortrait(this.host);

        // The anonymous FrameLayout does not use FrameLayout gravity: it fixes each child's layout
        // params to its measured size and moves the child with setX/setY from the top-left corner.
        FrameLayout layout = new FrameLayout(this.host) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int padding = config.getDefaultPadding(host);
                int spacing = config.getDefaultSpacing(host);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int targetWidthMeasureSpec;
                float density = getResources().getDisplayMetrics().density;
                int contentHeight;
                int height;

                if (sideBySide) {
                    // Side by side, each column gets half the width less three paddings, so 1200
                    // with padding 24 gives 600 - 72 = 528. Stacked, the content gets the full
                    // width less one padding on each side, so 1200 - 48 = 1152.
                    targetWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width / 2) - (padding * 3), MeasureSpec.EXACTLY);
                } else {
                    targetWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width - (padding * 2), MeasureSpec.EXACTLY);
                }

                // The animation has a fixed height of 500dp side by side or 250dp stacked, which
                // at density 2.0 is 1000 or 500 pixels.
                animation.measure(targetWidthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.round((sideBySide ? 500 : 250) * density), MeasureSpec.EXACTLY));
                // Copying measured sizes into the layout params makes the final super.onMeasure
                // measure each child at exactly these sizes.
                animation.getLayoutParams().width = animation.getMeasuredWidth();
                animation.getLayoutParams().height = animation.getMeasuredHeight();
                // Title, subtitle and items get unlimited height, so each reports the height its
                // text or rows need at the column width.
                TutorialView.this.title.measure(targetWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
                TutorialView.this.title.getLayoutParams().width = TutorialView.this.title.getMeasuredWidth();
                TutorialView.this.title.getLayoutParams().height = TutorialView.this.title.getMeasuredHeight();
                TutorialView.this.subtitle.measure(targetWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
                TutorialView.this.subtitle.getLayoutParams().width = TutorialView.this.subtitle.getMeasuredWidth();
                TutorialView.this.subtitle.getLayoutParams().height = TutorialView.this.subtitle.getMeasuredHeight();
                TutorialView.this.items.measure(targetWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
                TutorialView.this.items.getLayoutParams().width = TutorialView.this.items.getMeasuredWidth();
                TutorialView.this.items.getLayoutParams().height = TutorialView.this.items.getMeasuredHeight();

                if (sideBySide) {
                    // Animation on the left, texts and items stacked on the right
                    contentHeight = TutorialView.this.title.getMeasuredHeight() + TutorialView.this.subtitle.getMeasuredHeight() + spacing;
                    contentHeight += TutorialView.this.items.getMeasuredHeight();
                    // The page is at least as tall as the height the ScrollView last measured, so
                    // short content can be centered in it, and it grows past that when the content
                    // is taller, which lets the ScrollView scroll. For example, an animation of
                    // 1000, title 80, subtitle 120, spacing 16 and items 400 give a contentHeight
                    // of 616 and a height of max(last height, 1000).
                    height = Math.max(TutorialView.this.getMeasuredHeight(),
                            Math.max(TutorialView.this.animation.getMeasuredHeight(), contentHeight));

                    animation.setX(padding);
                    animation.setY(Math.round((height - animation.getMeasuredHeight()) / 2));

                    // This vertically centers the text column: with height 1000 and contentHeight
                    // 616, y is 192. The integer division happens before the float conversion.
                    float y = (height - contentHeight) / 2;
                    // The column starts one padding right of the animation's right edge, for
                    // example 24 + (24 + 528) = 576.
                    float x = padding + (animation.getX() + animation.getMeasuredWidth());
                    TutorialView.this.title.setX(x);
                    TutorialView.this.title.setY(y);
                    y += TutorialView.this.title.getMeasuredHeight();
                    TutorialView.this.subtitle.setX(x);
                    TutorialView.this.subtitle.setY(y);
                    // Spacing separates the subtitle from the item list only; title and subtitle
                    // touch.
                    y += TutorialView.this.subtitle.getMeasuredHeight() + spacing;
                    items.setX(x);
                    items.setY(y);
                } else {
                    // Everything stacked vertically: title, subtitle, animation, items
                    height = Math.max(TutorialView.this.getMeasuredHeight(),
                            TutorialView.this.title.getMeasuredHeight() + spacing + spacing +
                                    TutorialView.this.subtitle.getMeasuredHeight() + spacing +
                                    TutorialView.this.animation.getMeasuredHeight() + spacing +
                                    TutorialView.this.items.getMeasuredHeight());

                    // The title starts one spacing from the top, and the subtitle starts at title
                    // height plus two spacings, which leaves one spacing between them. With
                    // spacing 16 and a title of 80, the subtitle starts at y 112. The height
                    // summed above equals the bottom edge of the item list, so nothing is added
                    // below it.
                    TutorialView.this.title.setX(padding);
                    TutorialView.this.title.setY(spacing);
                    int offset = TutorialView.this.title.getMeasuredHeight();
                    offset += spacing + spacing;
                    TutorialView.this.subtitle.setX(padding);
                    TutorialView.this.subtitle.setY(offset);
                    offset += TutorialView.this.subtitle.getMeasuredHeight() + spacing;
                    TutorialView.this.animation.setX(padding);
                    TutorialView.this.animation.setY(offset);
                    offset += TutorialView.this.animation.getMeasuredHeight() + spacing;
                    TutorialView.this.items.setX(padding);
                    TutorialView.this.items.setY(offset);
                }

                // The page is measured with the exact computed height, so the ScrollView sees
                // content of that height and scrolls when it exceeds the visible area.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };

        this.addView(layout);

        animation = new TutorialFrameView(this.host, animationResId);
        layout.addView(animation);
        this.title = new TextView(this.host);

        // Text is centered only in the stacked arrangement; side by side it keeps the default
        // start alignment next to the animation.
        if (!sideBySide) {
            this.title.setGravity(Gravity.CENTER);
        }

        this.title.setText(title);
        this.title.setTextSize(30f);
        this.title.setTypeface(config.getLargeTypeface(this.host), Typeface.BOLD);
        this.title.setTextColor(config.getTutorialTextColor());
        layout.addView(this.title);

        this.subtitle = new TextView(this.host);

        if (!sideBySide) {
            this.subtitle.setGravity(Gravity.CENTER);
        }

        this.subtitle.setText(subtitle);
        this.subtitle.setTextSize(config.getMediumTextSize());
        this.subtitle.setTypeface(config.getMediumTypeface(this.host));
        this.subtitle.setTextColor(config.getTutorialTextColor());
        layout.addView(this.subtitle);

        ColorDrawable divider = new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public int getIntrinsicWidth() {
                return 1;
            }

            @Override
            public int getIntrinsicHeight() {
                // Gives an 8dp gap between step rows, computed from the current density each time
                // it is asked.
                return Math.round(8 * TutorialView.this.getResources().getDisplayMetrics().density);
            }
        };

        this.items = new LinearLayout(this.host);
        this.items.setOrientation(LinearLayout.VERTICAL);
        this.items.setDividerDrawable(divider);
        this.items.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        for (TutorialItem item : tutorialItems) {
            items.addView(new StepItemView(this.host, item));
        }

        layout.addView(items);
    }

    /**
     * Adds a number marker with this id to the animation; subclasses pass the same id they gave a
     * numbered TutorialItem.
     */
    public void addHint(int id, float x, float y) {
        animation.addNumberMarker(id, x, y);
    }

    /**
     * Places an image marker at normal size by delegating to addHintScaled with scale 1f.
     */
    public void addHintDefault(int appearance, float xRatio, float yRatio) {
        addHintScaled(appearance, xRatio, yRatio, 1f);
    }

    public void addHintScaled(int appearance, float xRatio, float yRatio, float scale) {
        animation.addImageMarker(appearance, xRatio, yRatio, scale);
    }

    /**
     * Appends a step row after construction; adding the view asks for a new layout, so the next
     * measure pass sizes and places it with the other rows.
     */
    public void addItem(TutorialItem item) {
        items.addView(new StepItemView(this.host, item));
    }
}
