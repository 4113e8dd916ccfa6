/*
 * Builds the article reader tutorial screen by passing a title, a subtitle, an illustration and
 * two TutorialItem rows to the TutorialView constructor, then overlays one scaled hint image.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.indicator.TutorialItem;
import com.evdarix.mlks.module.tutorial2.TutorialView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class TutorialReaderPdfView extends TutorialView {

    public TutorialReaderPdfView(final BaseKioskActivity activity) {
        // The strings come from the activity inside the super call's arguments, so the item list
        // is built inline as an anonymous ArrayList with an initializer block.
        super(activity, activity.getString(R.string.title_v2_tuto_mode_article_title),
                activity.getString(R.string.tutorial_readerPDF_subtitle),
                R.drawable.tutorial_reader_pdf, new ArrayList<TutorialItem>() {{
            add(new TutorialItem(R.drawable.tap_hold, activity.getString(R.string.title_v2_tuto_mode_article_text1), true));
            add(new TutorialItem(-1, activity.getString(R.string.title_v2_tuto_mode_article_text2), false));
        }});
        addHintScaled(R.drawable.tap_hold_black, 0.35f, 0.62f, 1.6f);
    }
}
