package com.evdarix.mlks.view;

import android.view.View;

import com.evdarix.mlks.core.ui.list.ItemActionListener;

/**
 * Le descriptif de la vue pour construire celle-ci dynamiquement
 *
 */

public final class ViewDescriptor<T extends View & ItemActionListener> {

    /**
     * The view class must be both an Android View and an ItemActionListener.
     */
    private Class<T> viewClass;
    // le type de la vue
    private int viewType;

    public int getGridType() {
        return viewType;
    }

    public Class<T> getViewClass() {
        return viewClass;
    }
}
