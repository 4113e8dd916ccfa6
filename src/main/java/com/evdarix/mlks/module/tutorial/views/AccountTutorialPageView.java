package com.evdarix.mlks.module.tutorial.views;

import android.annotation.SuppressLint;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial2.LoginTutorialView;

/**
 * Last tutorial page, added for members: the sign-in invitation.
 */
@SuppressLint("ViewConstructor")
public final class AccountTutorialPageView extends LoginTutorialView {
    public AccountTutorialPageView(final BaseKioskActivity activity) {
        super(activity);
    }
}
