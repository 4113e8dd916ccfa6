package com.evdarix.mlks.view;

import android.view.View;

import com.evdarix.mlks.core.ui.list.ListItem;

/**
 * Une vue assurant la représentation d'un item de donnée
 *
 */

public interface ItemView {

    /**
     * Cette méthode assurera dans l'implémentation le binding
     * entre une donnée et la vue
     *
     * @param listItem une donnée à représenter
     * @param color    une couleur
     */
    void bind(ListItem listItem, String color);

    /**
     * Nettoyer la vue avant réutilisation
     */
    void clear();

    /**
     * Returns the Android view that shows the item passed to bind.
     */
    View getView();

}
