package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.ReaderArticleTutorialView;

/**
 * Optional tutorial page (KioskConfig.hasExtraTutorialPage): the article reader.
 */
@SuppressLint("ViewConstructor")
public final class OptionalTutorialPageView extends ReaderArticleTutorialView {
    public OptionalTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
