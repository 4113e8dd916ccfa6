package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.LibraryTutorialView;

/**
 * Third tutorial page: the library.
 */
@SuppressLint("ViewConstructor")
public final class ThirdTutorialPageView extends LibraryTutorialView {
    public ThirdTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
