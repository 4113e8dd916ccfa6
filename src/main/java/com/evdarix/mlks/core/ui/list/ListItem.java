/*
 * Marker interface with no members, used as the type of list entries.
 */
package com.evdarix.mlks.core.ui.list;

public interface ListItem {
}
