/*
 * Plain data holder for a menu item: a title and icon plus either a Fragment class to show or a
 * Runnable to run, where each constructor sets one of the two and leaves the other null.
 */
package com.evdarix.mlks.core.util;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public class MenuEntry {
    public String title;
    public Drawable icon;
    public Class<? extends Fragment> fragmentClass;
    public Runnable action;

    public MenuEntry(final String title, final Drawable icon, final Class<? extends Fragment> fragmentClass) {
        this.title = title;
        this.icon = icon;
        this.fragmentClass = fragmentClass;
    }

    public MenuEntry(final String title, final Drawable icon, Runnable action)  {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }
}
