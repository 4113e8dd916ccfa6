package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.WelcomeTutorialView;

/**
 * First tutorial page: the welcome page.
 */
@SuppressLint("ViewConstructor")
public final class FirstTutorialPageView extends WelcomeTutorialView {
    public FirstTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
