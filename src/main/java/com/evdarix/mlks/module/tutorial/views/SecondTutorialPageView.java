package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.KioskTutorialView;

/**
 * Second tutorial page: the kiosk. A brand may put its own KioskTutorialView in this place.
 */
@SuppressLint("ViewConstructor")
public final class SecondTutorialPageView extends KioskTutorialView {
    public SecondTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
