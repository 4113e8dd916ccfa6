package com.evdarix.mlks.core.ui.list;

/**
 * Receives primary and secondary actions on list items, plus cancellation.
 */
public interface ItemActionListener {

    void onItemAction(ListItem item, String action);

    void onItemSecondaryAction(ListItem item, String action);

    void onCancel();

    boolean isActive();
}
