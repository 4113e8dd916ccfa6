/*
 * Marker interface with no methods; KioskCore stores its implementations in the listener list.
 */
package com.evdarix.lib.mlkc.core;

public interface KioskListener {
}
