/*
 * Builds the PDF reader tutorial on TutorialView with a horizontal-swipe step, an optional
 * tap-and-hold step and one numbered step, then places a tap-hold image marker and number marker 1
 * on the animation.
 */
package com.evdarix.mlks.module.tutorial2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class ReaderPdfTutorialView extends TutorialView {
    public ReaderPdfTutorialView(final BaseKioskActivity activity) {
        super(activity, activity.getString(R.string.tutorial_readerPDF_title),
                activity.getString(R.string.tutorial_readerPDF_subtitle),
                R.drawable.tutorial_reader_pdf,
                new ArrayList<TutorialItem>() {{
                    add(new TutorialItem(R.drawable.swipe_horizontal, activity.getString(R.string.tutorial_readerPDF_item1), true));

                    // The tap-and-hold step is left out when its string resource is null or has
                    // length zero; TextUtils.isEmpty checks both.
                    if (!TextUtils.isEmpty(activity.getString(R.string.tutorial_readerPDF_item2))) {
                        add(new TutorialItem(R.drawable.tap_hold, activity.getString(R.string.tutorial_readerPDF_item2), true));
                    }

                    add(new TutorialItem(1, activity.getString(R.string.tutorial_readerPDF_item3), false));
                }});

        // This image marker is added whether or not the tap-and-hold step was kept, and no marker
        // is added for the horizontal-swipe drawable.
        addHintDefault(R.drawable.tap_hold, 0.45F, 0.45F);
        addHint(1, 0.18F, 0.15F);
    }
}
