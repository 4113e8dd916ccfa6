/*
 * Builds a tutorial page with a single item numbered 3, showing the tutorial_kiosk_badge_3 string,
 * plus a hint for item 3 placed at 0.45 and 0.53.
 */
package com.evdarix.app.tutorial;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;
import com.evdarix.mlks.module.tutorial2.KioskTutorialView;
import com.evdarix.app.R;

public final class KioskBadgeStep extends KioskTutorialView {

    public KioskBadgeStep(BaseKioskActivity activity) {
        super(activity);

        addItem(new TutorialItem(3,
                activity.getString(R.string.tutorial_kiosk_badge_3), false));
        addHint(3, .45f, .53f);
    }
}
