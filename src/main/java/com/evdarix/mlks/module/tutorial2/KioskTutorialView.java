/*
 * Builds the kiosk tutorial screen. The constructor hands TutorialView a title, a subtitle, an
 * animation drawable and a list of steps, then places markers on that animation. The subtitle
 * resource depends on whether purchases are enabled and is filled with the kiosk title. The
 * horizontal-swipe step and its image marker depend on the same catalog query, which runs twice,
 * so both appear only when more than one title is in the catalog.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class KioskTutorialView extends TutorialView {
    public KioskTutorialView(final BaseKioskActivity activity) {
        // The chosen subtitle resource is a format pattern taking the kiosk title, and a null
        // Locale makes String.format apply no localization.
        super(activity, activity.getString(R.string.tutorial_kiosk_title),
                String.format((Locale) null, activity.getString(activity.getKioskConfig().isPurchaseEnabled() ? R.string.tutorial_kiosk_subtitle : R.string.tutorial_kiosk_subtitle_no_purchases), activity.getKioskConfig().getKioskTitle(activity)),
                R.drawable.tutorial_kiosk,
                new ArrayList<TutorialItem>() {{
                    // Horizontal swipe is only relevant when several titles are in the catalog
                    if (RealmManager.getRealm().where(KCTitle.class).equalTo("inCatalog", true).findAll().size() > 1) {
                        add(new TutorialItem(R.drawable.swipe_horizontal, activity.getString(R.string.tutorial_kiosk_item1), true));
                    }

                    add(new TutorialItem(R.drawable.swipe_vertical, activity.getString(R.string.tutorial_kiosk_item2), true));

                    // The numbers 1 and 2 given to these two steps are the ids later passed to
                    // addHint, which links each step to a number marker on the animation.
                    add(new TutorialItem(1, activity.getString(R.string.tutorial_kiosk_item3), false));
                    add(new TutorialItem(2, activity.getString(R.string.tutorial_kiosk_item4), false));
                }}
        );

        // This repeats the catalog count from the step list, so the horizontal-swipe marker is
        // added only when its step was added.
        if (RealmManager.getRealm().where(KCTitle.class).equalTo("inCatalog", true).findAll().size() > 1) {
            addHintDefault(R.drawable.swipe_horizontal, 0.35F, 0.25F);
        }

        // Marker positions are the xRatio and yRatio values taken by addImageMarker, here 0.45 of
        // the width and 0.45 of the height.
        addHintDefault(R.drawable.swipe_vertical, 0.45F, 0.45F);

        addHint(1, 0F, 0.1F);
        // Marker 2 sits further left on tablets (0.2) than on other devices (0.45), and its y of
        // 0.33 is the same on both.
        addHint(2, IssueUiUtils.isTablet(activity.getApplicationContext()) ? 0.2F : 0.45F, 0.33F);
    }
}
