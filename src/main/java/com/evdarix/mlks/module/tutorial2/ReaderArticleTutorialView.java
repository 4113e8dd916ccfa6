/*
 * Builds the article reader tutorial on TutorialView. It has a horizontal-swipe step with a
 * matching image marker, plus numbered steps whose ids match the number markers placed afterwards.
 * Tablets get numbered steps and markers 1 to 3; other devices get only step and marker 1, and
 * that marker sits at a different spot.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class ReaderArticleTutorialView extends TutorialView {
    public ReaderArticleTutorialView(final BaseKioskActivity activity) {
        super(activity, activity.getString(R.string.tutorial_readerArticle_title),
                activity.getString(R.string.tutorial_readerArticle_subtitle),
                R.drawable.tutorial_reader_article,
                new ArrayList<TutorialItem>() {{
                    add(new TutorialItem(R.drawable.swipe_horizontal, activity.getString(R.string.tutorial_readerArticle_item1), true));
                    add(new TutorialItem(1, activity.getString(R.string.tutorial_readerArticle_item2), false));

                    // Steps 2 and 3 are added only on tablets, which matches markers 2 and 3 being
                    // added under the same isTablet check after the base constructor.
                    if (IssueUiUtils.isTablet(activity)) {
                        add(new TutorialItem(2, activity.getString(R.string.tutorial_readerArticle_item3), false));
                        add(new TutorialItem(3, activity.getString(R.string.tutorial_readerArticle_item4), false));
                    }
                }});

        // The swipe marker sits near the middle of the animation, at 0.45 and 0.45, on every
        // device.
        addHintDefault(R.drawable.swipe_horizontal, 0.45F, 0.45F);

        if (IssueUiUtils.isTablet(activity)) {
            addHint(1, 0.2F, 0F);
            addHint(2, 0.1F, 0.45F);
            addHint(3, 0.85F, 0.05F);
        } else {
            // Without the tablet-only steps, marker 1 moves to the far left edge at x 0.01.
            addHint(1, 0.01F, 0.1F);
        }
    }
}
