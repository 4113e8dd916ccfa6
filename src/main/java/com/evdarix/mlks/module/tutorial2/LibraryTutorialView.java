/*
 * Builds the library tutorial screen on TutorialView with three numbered steps and a subtitle
 * chosen by whether purchases are enabled. Once the base constructor has created the animation,
 * the constructor adds number markers 1 to 3, one for each step id, at positions that differ
 * between tablets and other devices.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class LibraryTutorialView extends TutorialView {
    public LibraryTutorialView(final BaseKioskActivity activity) {
        super(activity, activity.getString(R.string.tutorial_library_title),
                activity.getString(activity.getKioskConfig().isPurchaseEnabled() ? R.string.tutorial_library_subtitle : R.string.tutorial_library_subtitle_no_purchases),
                R.drawable.tutorial_library,
                new ArrayList<TutorialItem>() {{
                    add(new TutorialItem(1, activity.getString(R.string.tutorial_library_item1), false));
                    add(new TutorialItem(2, activity.getString(R.string.tutorial_library_item2), false));
                    add(new TutorialItem(3, activity.getString(R.string.tutorial_library_item3), false));
                }}
        );

        // On tablets the three markers form one row at y 0.22. Other devices use two columns:
        // markers 1 and 2 sit at y 0.38, and marker 3 sits below marker 1 at y 0.7.
        if (IssueUiUtils.isTablet(activity)) {
            addHint(1, 0.15F, 0.22F);
            addHint(2, 0.45F, 0.22F);
            addHint(3, 0.75F, 0.22F);
        } else {
            addHint(1, 0.14F, 0.38F);
            addHint(2, 0.62F, 0.38F);
            addHint(3, 0.14F, 0.7F);
        }
    }
}
