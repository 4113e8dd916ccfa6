package com.evdarix.mlks.module.web;

/**
 * Marker interface for fragments.
 */
public interface Marker {

}
