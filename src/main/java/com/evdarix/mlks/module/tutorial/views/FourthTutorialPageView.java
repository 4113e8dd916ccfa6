package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.ReaderPdfTutorialView;

/**
 * Fourth tutorial page: the page reader.
 */
@SuppressLint("ViewConstructor")
public final class FourthTutorialPageView extends ReaderPdfTutorialView {
    public FourthTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
