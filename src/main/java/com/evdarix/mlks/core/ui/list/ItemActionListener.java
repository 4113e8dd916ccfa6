package com.evdarix.mlks.core.ui.list;

/**
 * A view built from a ViewDescriptor: set up once, then loaded when bound and unloaded when
 * recycled.
 */
public interface ItemActionListener {

    void setup(ListItem item, String action);

    void load(ListItem item, String action);

    void unload();

    boolean isLoaded();
}
